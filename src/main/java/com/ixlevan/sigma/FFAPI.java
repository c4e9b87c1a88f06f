/*
 * Gives its callers one static gateway to Android: device, memory and storage queries,
 * network-type and VPN checks, clipboard, sharing, permission dialogs, in-app review and
 * traceroute. Synchronous calls return plain values or Gson JSON strings. Asynchronous ones answer
 * later through FFMainActivity.FFSendToUnity to the object named by
 * UnitySendMessageGameObjectName. Most methods dereference the static MainActivity, so it has to
 * be set before they are called. Network callbacks store the current Wi-Fi and cellular Network
 * objects, which bindSocket then uses to pin a native socket to one transport; a monitor mode and
 * a request mode share those callbacks under two flags.
 */
package com.ixlevan.sigma;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Process;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.Gson;
import com.ixlevan.sigma.FFNetCommand.TraceRoute.Traceroute;
import com.ixlevan.sigma.FFNetCommand.TraceRoute.TracerouteCallback;
import com.ixlevan.sigma.FFNetCommand.TraceRoute.TracerouteResult;
import com.ixlevan.sigma.FFNetCommand.UCommandStatus;
import com.ixlevan.sigma.variant.SigmaBuildVariant;

import java.io.File;
import java.io.FileDescriptor;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * All members are static, so MainActivity, the stored Network objects, the monitoring flags and
 * the battery and Wi-Fi readings are shared by the whole process rather than kept per instance.
 */
public class FFAPI  {
    private static Gson GsonInstance = null;
    /**
     * Lazily creates one Gson and reuses it for every JSON string this class produces or parses;
     * callers go through gson() rather than the field so that the first use creates it.
     */
    private static Gson gson()
    {
        if( GsonInstance == null )
        {
            GsonInstance = new Gson();
        }
        return GsonInstance;
    }

    public static final String LOG_TAG = "Sigma";

    /**
     * Set by toggleBatteryReport; while false, updateBattery still refreshes BatteryLevel and
     * BatteryStatus but sends no messages.
     */
    private static boolean shouldReportBattery = false;

    /**
     * Constant answer: it depends neither on SDK level nor on whether any network has been seen,
     * so a following bindSocket call may still fail with NO_NET.
     */
    public static boolean supportBindSocket() {
        return true;
    }
    /**
     * Transport codes accepted by bindSocket(int, int); any other value matches no case, leaves
     * network null and so returns NO_NET.
     */
    private static final int BIND_SOCKET_WIFI = 0;
    private static final int BIND_SOCKET_CELLULAR = 1;
    /**
     * Fixed codes returned by bindSocket. An empty string is the success value, and other failures
     * return the exception message itself.
     */
    private static final String BIND_SOCKET_ERROR_EPERM = "EPERM";
    private static final String BIND_SOCKET_ERROR_NO_FD = "NO_FD";
    private static final String BIND_SOCKET_ERROR_NO_NET = "NO_NET";
    private static final String BIND_SOCKET_ERROR_SDK_INT = "SDK_INT";
    /**
     * Filled by the Wi-Fi and cellular network callbacks in onAvailable and cleared in onLost and
     * onUnavailable. They stay null until startMonitoringNetworks or requestNetworks has
     * registered those callbacks and the system has reported a network.
     */
    private static Network _WifiNetwork = null;
    private static Network _CellularNetwork = null;
    /**
     * The accessors are synchronized because the callbacks that write these fields and the
     * bindSocket calls that read them can run on different threads.
     */
    static private synchronized Network get_WifiNetwork() { return _WifiNetwork; }
    static private synchronized void set_WifiNetwork(Network network) { _WifiNetwork = network; }
    static private synchronized Network get_CellularNetwork() { return _CellularNetwork; }
    static private synchronized void set_CellularNetwork(Network network) { _CellularNetwork = network; }
    /**
     * Selects the last Network reported for the requested transport and binds the descriptor to
     * it. For example, type 1 while no cellular network has been reported returns NO_NET without
     * touching fd. Type 0 with a stored Wi-Fi network continues into the private overload, whose
     * result is returned unchanged.
     */
    public static String bindSocket(int fd, int type){
        Network network = null;
        switch(type)
        {
            case BIND_SOCKET_WIFI:
                network = get_WifiNetwork();
                break;
            case BIND_SOCKET_CELLULAR:
                network = get_CellularNetwork();
                break;
        }
        if (network==null)
        {
            return BIND_SOCKET_ERROR_NO_NET;
        }
        return bindSocket(fd, network);
    }

    /**
     * Wraps the raw descriptor with getFD, then lets Network.bindSocket route that socket's
     * traffic over the given network. Returns "" on success and NO_FD when no FileDescriptor could
     * be built. It returns EPERM for permission refusals and otherwise the exception message,
     * which may be null.
     */
    private static String bindSocket(int fd, Network network){
        FileDescriptor fileDescriptor = getFD(fd);
        if (fileDescriptor == null){
            nativeLog("bindSocket(), fail, no fd=" + fd);
            return BIND_SOCKET_ERROR_NO_FD;
        }

        // Bind socket to this network
        try {
            // Network.bindSocket expects a socket that is not yet connected; a refusal from the
            // system surfaces as the SocketException handled below.
            network.bindSocket(fileDescriptor);
        }
        catch (SocketException e)
        {
            String strSupress = "EPERM";
            // String.valueOf turns a null message into "null", so the contains check cannot throw
            // and a null message is returned as the text "null".
            String message = String.valueOf(e.getMessage());
            // EPERM is mapped to a fixed code so the native side can match it without parsing
            // message text; any other socket error returns its message.
            if (message.contains(strSupress))
            {
                return BIND_SOCKET_ERROR_EPERM;
            }
            return message;
        }
        catch(Exception e) {
            // Any other failure returns its message as is. A null message therefore reaches the
            // caller as null rather than as an empty string, which would read as success.
            nativeLog("bindSocket() fd: " + fd );
            return e.getMessage();
        }

        // Reaching here means the bind succeeded; the empty string is the success signal that the
        // int overload passes back.
        return "";
    }

    /**
     * Builds a java.io.FileDescriptor around an existing int descriptor by writing it into the
     * class's private "descriptor" field through reflection, since no public constructor takes an
     * int. No new descriptor is opened or duplicated here. Each failure is passed to nativeLog and
     * ends in null, which bindSocket reports as NO_FD.
     */
    public static FileDescriptor getFD(int usInt) {
            try {
                FileDescriptor fileDescriptor = new FileDescriptor();
                Field filed = FileDescriptor.class.getDeclaredField("descriptor");
                filed.setAccessible(true);
                filed.setInt(fileDescriptor, usInt);
                return fileDescriptor;
            } catch (NoSuchFieldException e) {
                nativeLog("bindSocket(), fetch fd fail, no such field: " + e.getMessage());
            } catch (NullPointerException e) {
                nativeLog("bindSocket(), fetch fd fail, null pointer: " + e.getMessage());
            } catch (IllegalAccessException e)
            {
                nativeLog("bindSocket(), fetch fd fail, no access: " + e.getMessage());
            }
            catch (IllegalArgumentException e) {
                nativeLog("bindSocket(), fetch fd fail, ill arg: " + e.getMessage());
            }
            catch (Exception e) {
                nativeLog("bindSocket(), fetch fd fail, ex: " + e.getMessage());
            }
        return null;
    }

    /**
     * Battery charge as a fraction from 0 to 1, or -1 when unknown; written by updateBattery, e.g.
     * level 57 on scale 100 gives 0.57.
     */
    static public float BatteryLevel = -1;
    /**
     * Last BatteryManager status from updateBattery. isBatteryCharging is true only for
     * BATTERY_STATUS_CHARGING, so FULL or NOT_CHARGING read as not charging.
     */
    static public int BatteryStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
    public static float getBatteryLevel() { return BatteryLevel; }
    public static boolean isBatteryCharging(){ return (BatteryStatus == BatteryManager.BATTERY_STATUS_CHARGING); }

    /**
     * Maps a permission name to the name of the string resource holding its explanation, resolved
     * through R_string_toString; both storage permissions share one text. A permission missing
     * from this table makes showRequestPermissionRationaleAlertDialog send the negative-button
     * message at once.
     */
    private static final Hashtable<String, String> PermissionRationales = new Hashtable<String, String>();
    static
    {
        PermissionRationales.put(Manifest.permission.READ_EXTERNAL_STORAGE, "permission_rationale_external_storage");
        PermissionRationales.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, "permission_rationale_external_storage");
        PermissionRationales.put(Manifest.permission.READ_PHONE_STATE, "permission_rationale_phone_state");
        PermissionRationales.put(Manifest.permission.RECORD_AUDIO, "permission_rationale_record_audio");
        PermissionRationales.put(Manifest.permission.BLUETOOTH_CONNECT, "permission_rationale_bluetooth_connect");
    }

    /**
     * Shared activity reference used as the Context by most methods. Many of them dereference it
     * without a null check, so a call before it is set ends in an exception or, where one is
     * caught, in the method's fallback value.
     */
    public static FFMainActivity MainActivity = null;
    /**
     * Receiver name passed to FFMainActivity.FFSendToUnity for asynchronous results; set through
     * setUnitySendMessageGameObjectName.
     */
    public static String UnitySendMessageGameObjectName;

    /**
     * Launch details reported as JSON by getOpenedWith; clearOpenedWith empties the map and
     * restores NotifyType -1 and Url "".
     */
    public static HashMap<String, String> OpenedWithParams = new HashMap<String, String>();

    public static int OpenedByNotifyType = -1;
    public static String OpenedByUrl = "";

    public static String MetaDataGarenaAppId = null;

    public static void setUnitySendMessageGameObjectName(String name) { UnitySendMessageGameObjectName = name; }

    /**
     * Created during class initialization, so it is bound to the Looper of the thread that first
     * touches FFAPI; saveImageToAlbum posts its work to that thread.
     */
    private static Handler handler = new Handler();

    /**
     * Asynchronous. Each outcome sends one ON_GET_ADVERTISING_ID message whose JSON is a
     * GetAdvertisingIdResult. When no provider is available, or setup or retrieval throws, only
     * the Exception field is filled, e.g. "!FFAPI.isAdvertisingIdProviderAvailable()" in the first
     * case.
     */
    public static void getAdvertisingId(){
        if (!isAdvertisingIdProviderAvailable()){
            GetAdvertisingIdResult result = new GetAdvertisingIdResult();
            result.Exception = "!FFAPI.isAdvertisingIdProviderAvailable()";
            FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, ON_GET_ADVERTISING_ID, gson().toJson(result));
            return;
        }

        try {
            // The listener is attached with the main-thread executor, so the result message is
            // built and sent on the main thread after the future completes.
            ListenableFuture<h.c_2> future = h.a_2.a(MainActivity.getApplicationContext());
            future.addListener(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The future is already complete when the listener runs, so get() does not
                        // wait. A failed future throws here, and its message goes out in Exception
                        // instead.
                        h.c_2 adIdInfo = (h.c_2) future.get();
                        GetAdvertisingIdResult result = new GetAdvertisingIdResult();
                        result.AdvertisingId = adIdInfo.b();
                        result.ProviderPackageName = adIdInfo.c();
                        result.IsLimitAdTrackingEnabled = adIdInfo.d();
                        FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, ON_GET_ADVERTISING_ID, gson().toJson(result));
                    }catch (Exception e){
                        GetAdvertisingIdResult result = new GetAdvertisingIdResult();
                        result.Exception = e.getMessage();
                        FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, ON_GET_ADVERTISING_ID, gson().toJson(result));
                    }
                }
            }, ContextCompat.getMainExecutor(MainActivity));
        }catch (Exception e){
            GetAdvertisingIdResult result = new GetAdvertisingIdResult();
            result.Exception = e.getMessage();
            FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, ON_GET_ADVERTISING_ID, gson().toJson(result));
        }
    }

    /**
     * Catches Throwable rather than Exception so that errors such as a missing class also yield
     * false instead of reaching the caller. A null MainActivity returns false before the check.
     */
    public static boolean isAdvertisingIdProviderAvailable(){
        if (MainActivity == null)
            return false;

        try{
            return h.a_2.d(MainActivity);
        }catch (Throwable e){
            return false;
        }
    }

    /**
     * Reads the JVM's os.arch property. The result is "" only if reading it throws, while a
     * missing property would give null.
     */
    public static String getCpuArchitecture(){
        try
        {
            return System.getProperty("os.arch");
        }catch (Exception e)
        {
            return "";
        }
    }

    /**
     * Reads an integer meta-data entry from the manifest of the package named appid. Every miss
     * yields 0: no activity, an unknown package (NameNotFoundException), no meta-data bundle, or
     * no such key, since Bundle.getInt falls back to the default 0. A stored 0 therefore cannot be
     * told apart from a missing key.
     */
    public static int getAndroidManifestMetaData_Int(final String appid, final String key){
        if (MainActivity == null)
                return 0;

        PackageManager packageManager = MainActivity.getPackageManager();
        ApplicationInfo ai;
        try {
            ai = packageManager.getApplicationInfo(appid, PackageManager.GET_META_DATA);
            if (ai == null) {
                return 0;
            }

            if (ai.metaData == null){
                return 0;
            }

            return ai.metaData.getInt(key, 0);
        } catch (PackageManager.NameNotFoundException nameNotFound) {

        }

        return 0;
    }

    /**
     * String counterpart of the integer lookup. A missing activity, an unknown package or absent
     * meta-data give "". An absent key gives null, because Bundle.getString is called without a
     * default, and a non-string value under the key also returns null.
     */
    public static String getAndroidManifestMetaData_String(final String appid, final String key){
        if (MainActivity == null)
            return "";

        PackageManager packageManager = MainActivity.getPackageManager();
        ApplicationInfo ai;
        try {
            ai = packageManager.getApplicationInfo(appid, PackageManager.GET_META_DATA);
            if (ai == null) {
                return "";
            }

            if (ai.metaData == null){
                return "";
            }

            return ai.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException nameNotFound) {

        }

        return "";
    }

    /**
     * True when FLAG_DEBUGGABLE is set in this application's own ApplicationInfo, which follows
     * the android:debuggable manifest attribute; false without an activity.
     */
    public static boolean isDebuggable(){
        if (MainActivity == null)
            return false;

        return (0 != (MainActivity.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE));
    }

    /**
     * Puts value on the primary clip as plain text under label. Every exception, including one
     * from a null MainActivity, is swallowed, so the caller gets no failure signal.
     */
    public static void copyStringToClipboard(String label, String value){
        try
        {
            ClipboardManager clipboard = (ClipboardManager) MainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(label, value);
            clipboard.setPrimaryClip(clip);
        }catch (Exception e){

        }
    }

    /**
     * Returns the text of the first clip item that has non-empty text and skips items without
     * text, e.g. a clip of a URI-only item followed by "abc" yields "abc". An empty clipboard, a
     * clip with no text, or any exception gives "". From Android 10 the system hands no clip to an
     * app without input focus, which also ends in "".
     */
    public static String copyStringFromClipboard(){
        try
        {
            ClipboardManager clipboard =
                    (ClipboardManager) MainActivity.getSystemService(Context.CLIPBOARD_SERVICE);

            if (!clipboard.hasPrimaryClip()){
                return "";
            }

            ClipData clipData = clipboard.getPrimaryClip();
            if (clipData == null || clipData.getItemCount() <= 0){
                return "";
            }

            for (int i = 0; i < clipData.getItemCount(); ++i){
                ClipData.Item item = clipData.getItemAt(i);
                if (item == null){
                    continue;
                }

                CharSequence charSequence = item.getText();
                if (charSequence == null || charSequence.length() <= 0){
                    continue;
                }

                return charSequence.toString();
            }
        }catch (Exception e){

        }

        return "";
    }

    /**
     * Null or empty paths are false without touching the file system; otherwise File.exists
     * decides, which is also false when the path cannot be accessed.
     */
    public static boolean checkFileExists(String path){
        if (path== null || path.length()==0)
            return false;

        File file = new File(path);
        return file.exists();
    }

    /**
     * Returns the full path of the installed package file from getPackageResourcePath, or "" when
     * that fails, e.g. with no MainActivity.
     */
    public static String getNativeDir(){
        try
        {
            return MainActivity.getApplicationContext().getPackageResourcePath();
        }
        catch(Exception e)
        {
            nativeLog("@FFAPI.getNativeDir(): " + e.getMessage());
        }

        return "";
    }

    /**
     * Directory from which the app's native libraries are loaded, taken from
     * ApplicationInfo.nativeLibraryDir; "" on failure.
     */
    public static String getNativeLibraryDir(){
        try
        {
            return MainActivity.getApplicationInfo().nativeLibraryDir;
        }
        catch (Exception e)
        {
            nativeLog( "@FFAPI.getNativeLibraryDir(): " + e.getMessage()  );
        }
        return "";
    }

    /**
     * JSON StorageDeviceSpace with Free and Total in bytes for the volume holding the app's
     * external files directory. getExternalFilesDir(null) returns null when shared storage is
     * unavailable. The exception that follows is caught and "" is returned, as for any Exception
     * or Error.
     */
    public static String getExternalStorageDeviceSpace() {
        String data = "";
        try {
            String externalDir = MainActivity.getExternalFilesDir(null).toString();
            File externalDirF = new File(externalDir);
            StorageDeviceSpace deviceSpace = new StorageDeviceSpace();
            deviceSpace.Free = externalDirF.getFreeSpace();
            deviceSpace.Total = externalDirF.getTotalSpace();
            data = gson().toJson(deviceSpace);
        } catch (Exception | Error e) {

        }
        return data;
    }

    /**
     * Same JSON shape as getExternalStorageDeviceSpace, for the volume holding the app's private
     * files directory; "" on any Exception or Error.
     */
    public static String getInternalStorageDeviceSpace() {
        String data = "";
        try {
            String internalDir = MainActivity.getApplicationContext().getFilesDir().getAbsolutePath();
            File internalDirF = new File(internalDir);
            StorageDeviceSpace deviceSpace = new StorageDeviceSpace();
            deviceSpace.Free = internalDirF.getFreeSpace();
            deviceSpace.Total = internalDirF.getTotalSpace();
            data = gson().toJson(deviceSpace);
        } catch (Exception | Error e) {

        }
        return data;
    }

    /**
     * Absolute path of the app's private files directory, or "" with no activity or on failure.
     */
    public static String getInternalStorageAbsolutePath() {
        String result = "";
        try {
            if (MainActivity != null) {
                result = MainActivity.getApplicationContext().getFilesDir().getAbsolutePath();
            }
        } catch (Exception | Error e) {
        }
        return result;
    }

    /**
     * Free system memory in KiB. availMem is a long, so the division by 1024 truncates before the
     * float conversion, e.g. 1,048,575 bytes gives 1023 rather than 1023.999. Returns -1 on any
     * exception.
     */
    public static float getAvailMemory() {
        float result = -1;
        try {
            ActivityManager activityManager = (ActivityManager) MainActivity.getSystemService(Context.ACTIVITY_SERVICE);
            MemoryInfo outInfo = new MemoryInfo();
            activityManager.getMemoryInfo(outInfo);
            result = outInfo.availMem / 1024;
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * System low-memory threshold in KiB, truncated the same way as getAvailMemory; -1 on failure.
     */
    public static float getLowMemoryThreshold() {
        float result = -1;
        try {
            ActivityManager activityManager = (ActivityManager) MainActivity.getSystemService(Context.ACTIVITY_SERVICE);
            MemoryInfo outInfo = new MemoryInfo();
            activityManager.getMemoryInfo(outInfo);
            result = outInfo.threshold / 1024;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * This process's total private dirty memory in MiB. Debug.MemoryInfo reports kB, and the float
     * division keeps fractions, e.g. 51,712 kB gives 50.5. Returns -1 on failure.
     */
    public static float getAppMemory(){
        float result = -1;
        try
        {
            int appMemoryPid = Process.myPid();
            int[] pids = new int[1];
            pids[0] = appMemoryPid;
            ActivityManager activityManager = (ActivityManager) MainActivity.getSystemService(Context.ACTIVITY_SERVICE);
            Debug.MemoryInfo[] memoryInfoArray = activityManager.getProcessMemoryInfo(pids);
            Debug.MemoryInfo selfMemoryInfo = memoryInfoArray[0];
            int appPrivateDirty = selfMemoryInfo.getTotalPrivateDirty();
            result = (float)appPrivateDirty / 1024;
        }catch (Exception e){

        }
        return result;
    }

    /**
     * Serializes the whole ActivityManager.MemoryInfo through Gson's field reflection, so every
     * non-transient field Gson finds appears, with sizes in bytes; "" on failure.
     */
    public static String getMemoryInfo(){
        String result = "";
        try
        {
            ActivityManager activityManager = (ActivityManager)MainActivity.getSystemService(Context.ACTIVITY_SERVICE);
            MemoryInfo outInfo = new MemoryInfo();
            activityManager.getMemoryInfo(outInfo);
            result = gson().toJson(outInfo);
        }catch (Exception e){

        }
        return result;
    }

    /**
     * Plain copy of a Debug.MemoryInfo snapshot for Gson. There the totals are only available
     * through getter methods, and Gson serializes fields, so they are copied into fields here; all
     * values are in kB.
     */
    private static class ProcessMemoryInfo{
        public int dalvikPrivateDirty;
        public int dalvikPss;
        public int dalvikSharedDirty;
        public int nativePrivateDirty;
        public int nativePss;
        public int nativeSharedDirty;
        public int otherPrivateDirty;
        public int otherPss;
        public int otherSharedDirty;
        public int totalPrivateDirty;
        public int totalPss;
        public int totalSharedDirty;
        public int totalPrivateClean;
        public int totalSharedClean;
        public int totalSwappablePss;
    }

    /**
     * Fills ProcessMemoryInfo from the single entry that getProcessMemoryInfo returns for this
     * process's pid and returns it as JSON, e.g. {"totalPss":123456,...}; "" on failure.
     */
    public static String getProcessMemoryInfo(){
        String result = "";
        try
        {
            int appMemoryPid = Process.myPid();
            int[] pids = new int[1];
            pids[0] = appMemoryPid;
            ActivityManager activityManager = (ActivityManager)MainActivity.getSystemService(Context.ACTIVITY_SERVICE);
            Debug.MemoryInfo[] currentMemoryInfoArray = activityManager.getProcessMemoryInfo(pids);
            ProcessMemoryInfo processMemoryInfo = new ProcessMemoryInfo();
            processMemoryInfo.dalvikPrivateDirty = currentMemoryInfoArray[0].dalvikPrivateDirty;
            processMemoryInfo.dalvikPss = currentMemoryInfoArray[0].dalvikPss;
            processMemoryInfo.dalvikSharedDirty = currentMemoryInfoArray[0].dalvikSharedDirty;
            processMemoryInfo.nativePrivateDirty = currentMemoryInfoArray[0].nativePrivateDirty;
            processMemoryInfo.nativePss = currentMemoryInfoArray[0].nativePss;
            processMemoryInfo.nativeSharedDirty = currentMemoryInfoArray[0].nativeSharedDirty;
            processMemoryInfo.otherPrivateDirty = currentMemoryInfoArray[0].otherPrivateDirty;
            processMemoryInfo.otherPss = currentMemoryInfoArray[0].otherPss;
            processMemoryInfo.otherSharedDirty = currentMemoryInfoArray[0].otherSharedDirty;
            processMemoryInfo.totalPrivateDirty = currentMemoryInfoArray[0].getTotalPrivateDirty();
            processMemoryInfo.totalPss = currentMemoryInfoArray[0].getTotalPss();
            processMemoryInfo.totalSharedDirty = currentMemoryInfoArray[0].getTotalSharedDirty();
            processMemoryInfo.totalPrivateClean = currentMemoryInfoArray[0].getTotalPrivateClean();
            processMemoryInfo.totalSharedClean = currentMemoryInfoArray[0].getTotalSharedClean();
            processMemoryInfo.totalSwappablePss = currentMemoryInfoArray[0].getTotalSwappablePss();
            result = gson().toJson(processMemoryInfo);
        }catch (Exception e){

        }
        return result;
    }

    /**
     * Free bytes on the file system holding path, as block size times available blocks, e.g. 4096
     * × 1,000 = 4,096,000. There is no try block, so an exception from StatFs for a bad path
     * reaches the caller.
     */
    public static long getAvailbleStorageByPath(String path){
        long result = 0;
        StatFs statFs = new StatFs(path);
        result = statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();
        return result;
    }

    /**
     * Total size of that file system as block size times block count, e.g. 4096 × 250,000 =
     * 1,024,000,000 bytes; StatFs exceptions also reach the caller.
     */
    public static long getTotalStorageByPath(String path){
        long result = 0;
        StatFs statFs = new StatFs(path);
        result = statFs.getBlockSizeLong() * statFs.getBlockCountLong();
        return result;
    }

    /**
     * Free bytes on primary shared storage. The result is 0 when its state is anything but
     * MEDIA_MOUNTED, read-only mounts included.
     */
    public static long getSDCardAvailStorage(){
        long result = 0;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File dirF = Environment.getExternalStorageDirectory();
            StatFs statFs = new StatFs(dirF.getPath());
            long blocSize = statFs.getBlockSizeLong();
            long availableBlocks = statFs.getAvailableBlocksLong();
            result = availableBlocks * blocSize;
        }

        return result;
    }

    /**
     * Total bytes of primary shared storage, under the same mounted-only rule.
     */
    public static long getSDCardTotalStorage(){
        long result = 0;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File dirF = Environment.getExternalStorageDirectory();
            StatFs statFs = new StatFs(dirF.getPath());
            long blocSize = statFs.getBlockSizeLong();
            long blockCount = statFs.getBlockCountLong();
            result = blockCount * blocSize;
        }

        return result;
    }

    /**
     * Free bytes on the file system of Environment.getRootDirectory(); 0 on failure.
     */
    public static long getSystemInnerAvailStorage(){
        long result = 0;

        try {
            StatFs statFs = new StatFs( Environment.getRootDirectory().getPath() );
            long blocSize = statFs.getBlockSizeLong();
            long availableBlocks = statFs.getAvailableBlocksLong();
            result = availableBlocks * blocSize;
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Total bytes of that system file system; 0 on failure.
     */
    public static long getSystemInnerTotalStorage(){
        long result = 0;

        try {
            StatFs statFs = new StatFs(Environment.getRootDirectory().getPath());
            long blocSize = statFs.getBlockSizeLong();
            long blockCount = statFs.getBlockCountLong();
            result = blockCount * blocSize;
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Build values are returned as the platform reports them, without checks; Build string fields
     * hold "unknown" when the underlying property is missing.
     */
    public static int getBuild_VERSION_SDK_INT(){
        return Build.VERSION.SDK_INT;
    }

    public static String getBuildBoard(){
        return Build.BOARD;
    }

    public static String getBuildBootloader(){
        return Build.BOOTLOADER;
    }

    public static String getBuildBrand(){
        return Build.BRAND;
    }

    public static String getBuildDevice(){
        return Build.DEVICE;
    }

    public static String getBuildFingerPrint(){
        return Build.FINGERPRINT;
    }

    public static String getBuildHardware(){
        return Build.HARDWARE;
    }

    public static String getBuildManufacturer(){
        return Build.MANUFACTURER;
    }

    public static String getBuildModel(){
        return Build.MODEL;
    }

    public static String getBuildProduct(){
        return Build.PRODUCT;
    }

    /**
     * Returns a constant empty string, and no serial number is read; the three telephony
     * identifier methods below follow the same rule.
     */
    public static String getBuildSerial(){
        return "";
    }

    public static String getTelephonyManagerIMEI(){
        return "";
    }

    public static String getTelephonyManagerSubscriberId(){
        return "";
    }

    public static String getTelephonyManagerMEID(){
        return "";
    }

    /**
     * Classifies the active connection as "WIFI", a cellular generation ("2G" to "5G"), "Cellular"
     * or "Unknown". Connected means a Wi-Fi, cellular or VPN transport from Android 10, or
     * NetworkInfo.isConnected before. A connected non-Wi-Fi network is named by the telephony data
     * network type, which needs READ_PHONE_STATE; e.g. LTE with that permission gives "4G", and
     * without it "Cellular".
     */
    public static String getNetworkType() {
        String result = "Unknown";
        // MainActivity is dereferenced here without a null check.
        Context context = MainActivity.getApplicationContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if( connectivityManager == null )
        {
            return result;
        }
        boolean hasConnected = false;
        boolean isOnWifi = false;

        // From Android 10 the capabilities of the active network decide. With no active network
        // the result stays "Unknown" either way, through null capabilities or through the catch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            NetworkCapabilities networkCapabilities = null;
            try {
                networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            }
            catch (Throwable e) {
                return result;
            }
            if (networkCapabilities != null){
                try {
                    isOnWifi = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                } catch (Throwable e) {
                }
                boolean isOnVPN = false;
                try {
                    isOnVPN = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                } catch (Throwable e) {
                }
                try {
                    hasConnected = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                } catch (Throwable e) {
                }
                // A VPN counts as connected even when neither the Wi-Fi nor the cellular transport
                // is reported for it.
                hasConnected = hasConnected || isOnWifi || isOnVPN;
            }
        } else {
            // Before Android 10 the deprecated NetworkInfo of the active network is used:
            // isConnected decides connectivity and TYPE_WIFI decides Wi-Fi.
            NetworkInfo networkInfo = null;
            try {
                networkInfo = connectivityManager.getActiveNetworkInfo();
            } catch (Throwable e) {
                return result;
            }
            if (networkInfo != null) {
                try {
                    hasConnected = networkInfo.isConnected();
                } catch (Throwable e) {
                }

                try {
                    isOnWifi = (networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
                } catch (Throwable e) {
                }

                try {
                    networkInfo.getType();
                } catch (Throwable e) {
                }

                try {
                    networkInfo.getType();
                } catch (Throwable e) {
                }
            }
        }

        // Wi-Fi takes precedence over every other transport; otherwise the cellular generation is
        // tried before falling back to "Cellular".
        if (hasConnected) {
            if (isOnWifi) {
                result = "WIFI";
            } else {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // getDataNetworkType requires READ_PHONE_STATE and throws SecurityException
                // without it, so without the permission the lookup is skipped.
                if (ContextCompat.checkSelfPermission(MainActivity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    // getDataNetworkType exists from Android 7, and earlier releases use
                    // getNetworkType. A type with no mapping, such as NETWORK_TYPE_UNKNOWN, yields
                    // null and falls through to "Cellular".
                    result = getDataNetworkTypeString(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? telephonyManager.getDataNetworkType() : telephonyManager.getNetworkType());
                    if (result != null && result.length() > 0)
                        return result;
                }

                result = "Cellular";
            }
        }

        return result;
    }

    /**
     * Carrier name from TelephonyManager, or "" when there is no TelephonyManager; on devices
     * without telephony the name itself may be empty.
     */
    public static String getNetworkOperatorName(){
        TelephonyManager telephonyManager = (TelephonyManager) MainActivity.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            return telephonyManager.getNetworkOperatorName();
        }else
            return "";
    }

    /**
     * Runs on the handler's thread and reports through ON_SAVE_IMAGE_TO_ALBUM_RESULT: "" on
     * success, the exception message on failure. From Android 10 the bytes are written unchanged
     * to a MediaStore entry under DCIM/Sigma labelled image/png, and description is not used.
     * Earlier releases decode the bytes to a Bitmap and pass title and description to insertImage.
     */
    public static void saveImageToAlbum(final byte[] imgData, final String title, final String description){
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                        ContentResolver localContentResolver = MainActivity.getContentResolver();
                        ContentValues localContentValues = new ContentValues();

                        localContentValues.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, title);
                        localContentValues.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
                        localContentValues.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, "DCIM/Sigma");
                        Uri uri = localContentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, localContentValues);
                        OutputStream outputStream = localContentResolver.openOutputStream(uri);
                        outputStream.write(imgData);
                        //Write it
                        outputStream.flush();
                        //Close
                        outputStream.close();
                    }else {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
                        MediaStore.Images.Media.insertImage(MainActivity.getContentResolver(), bitmap, title, description);
                    }
                    FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, ON_SAVE_IMAGE_TO_ALBUM_RESULT, "");
                } catch (Exception e) {
                    FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, ON_SAVE_IMAGE_TO_ALBUM_RESULT, e.getMessage());
                }
            }
        });
    }

    /**
     * Maps a TelephonyManager network type to a generation label, e.g. NETWORK_TYPE_HSPAP gives
     * "3G" and NETWORK_TYPE_NR gives "5G". Every other value, including NETWORK_TYPE_UNKNOWN and
     * NETWORK_TYPE_IWLAN, returns null. getNetworkType then falls back to "Cellular", and the
     * listeners print it as "null".
     */
    private static String getDataNetworkTypeString(int dataNetworkType) {
        switch (dataNetworkType) {
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                return null;
        }
    }

    /**
     * Listener for releases before Android 12. Each change sends DATA_CONNECTION_STATE_CHANGED as
     * "<generation>|<state>", e.g. LTE and DATA_CONNECTED give "4G|connected". Unmapped values
     * appear as the text "null" through string concatenation.
     */
    private static class FFPhoneStateListener extends PhoneStateListener {
        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, DATA_CONNECTION_STATE_CHANGED, getDataNetworkTypeString(networkType) + "|" + getDataNetworkStateString(state));
        }
    }

    /**
     * Android 12 replacement for the deprecated PhoneStateListener. It sends the same message in
     * the same format, delivered on the main executor passed at registration.
     */
    @RequiresApi(api = Build.VERSION_CODES.S)
    private static class FFTelephonyCallback extends TelephonyCallback implements TelephonyCallback.DataConnectionStateListener {
        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, DATA_CONNECTION_STATE_CHANGED, getDataNetworkTypeString(networkType) + "|" + getDataNetworkStateString(state));
        }
    }

    /**
     * Kept after creation so that stopMonitoringDataConnectionState can unregister the exact
     * instance that was registered, and a later start reuses it.
     */
    private static FFPhoneStateListener _PhoneStateListener = null;
    private static FFTelephonyCallback _TelephonyCallback = null;

    /**
     * Registers the listener or callback that suits the SDK level. Any registration failure is
     * swallowed, so the caller only notices it by never receiving messages. MainActivity must be
     * set, since the TelephonyManager comes from it.
     */
    static public synchronized void startMonitoringDataConnectionState() {
        TelephonyManager telephonyManager = (TelephonyManager) MainActivity.getSystemService(Context.TELEPHONY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (_TelephonyCallback == null) {
                _TelephonyCallback = new FFTelephonyCallback();
            }
            try {
                telephonyManager.registerTelephonyCallback(MainActivity.getMainExecutor(), _TelephonyCallback);
            } catch (Throwable t) {

            }
        } else {
            if (_PhoneStateListener == null) {
                _PhoneStateListener = new FFPhoneStateListener();
            }
            try {
                telephonyManager.listen(_PhoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
            } catch (Throwable t) {

            }
        }
    }

    /**
     * Maps TelephonyManager data states to lower-case words; any other value, such as
     * DATA_UNKNOWN, returns null.
     */
    static private String getDataNetworkStateString(int networkState) {
        switch (networkState) {
            case TelephonyManager.DATA_DISCONNECTED:
                return "disconnected";
            case TelephonyManager.DATA_CONNECTING:
                return "connecting";
            case TelephonyManager.DATA_CONNECTED:
                return "connected";
            case TelephonyManager.DATA_SUSPENDED:
                return "suspended";
        }
        return null;
    }

    /**
     * Unregisters whichever object the current SDK level would have registered, and only if it
     * exists; errors are swallowed. The objects are kept, so a later start reuses them.
     */
    static public synchronized void stopMonitoringDataConnectionState() {
        TelephonyManager telephonyManager = (TelephonyManager) MainActivity.getSystemService(Context.TELEPHONY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (_TelephonyCallback != null) {
                try {
                    telephonyManager.unregisterTelephonyCallback(_TelephonyCallback);
                } catch (Throwable t) {
                }
            }
        } else {
            if (_PhoneStateListener != null) {
                try {
                    telephonyManager.listen(_PhoneStateListener, PhoneStateListener.LISTEN_NONE);
                } catch (Throwable t) {
                }
            }
        }
    }

    /**
     * Convenience overload that leaves the target open, so the chooser lists every matching app.
     */
    public static boolean sendIntent(String title, String mime, String extraName, boolean isExtraName2Uri, String extraName2){
        return sendIntent(title, mime, extraName, isExtraName2Uri, extraName2, null, null);
    }

    /**
     * Builds an ACTION_SEND intent with one extra and wraps it in a chooser titled title. With
     * isExtraName2Uri the value is parsed as a Uri and read access is granted, e.g. a URI from
     * convertFilePathToUri under Intent.EXTRA_STREAM; otherwise it is put as a plain string, e.g.
     * under Intent.EXTRA_TEXT. A non-empty packageName plus componentName targets one activity
     * directly. Returns false when nothing can handle the chooser.
     */
    public static boolean sendIntent(String title, String mime, String extraName, boolean isExtraName2Uri, String extraName2, String packageName, String componentName)
    {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(mime);

        if (isExtraName2Uri) {
            shareIntent.putExtra(extraName, Uri.parse(extraName2));
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            shareIntent.putExtra(extraName, extraName2);
        }
        if (packageName != null && packageName.length() > 0 && componentName != null && componentName.length() > 0) {
            ComponentName cn = new ComponentName(packageName, componentName);
            shareIntent.setComponent(cn);
        }
        Intent chooserIntent = Intent.createChooser(shareIntent, title);

        // The new-task flag is added to the chooser's existing flags instead of replacing them,
        // which keeps the flags the chooser set itself.
        chooserIntent.setFlags(chooserIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Checking resolveActivity first turns a missing handler into false instead of an
        // ActivityNotFoundException from startActivity.
        if (chooserIntent.resolveActivity(MainActivity.getPackageManager()) != null) {
            MainActivity.startActivity(chooserIntent);
            return true;
        }
        return false;
    }

    // json is an optional flat object whose entries are added as string extras
    public static void sendBroadcast(final String packageName, final String actionName, final String json){
        // Built and sent on the UI thread; an empty packageName leaves the broadcast implicit.
        MainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setAction(actionName);
                if (packageName != null && packageName.length() > 0) {
                    intent.setPackage(packageName);
                }
                if (json != null && json.length() > 0) {
                    try {
                        Hashtable<String, String> extras = new Hashtable<String, String>(0);
                        // Gson parses into a raw Hashtable, so each value keeps Gson's default
                        // type, and only strings survive the cast below. A numeric value, e.g.
                        // {"id":1}, arrives as a Double and the cast throws. Parsing then stops,
                        // the exception is logged, and the broadcast still goes out with whatever
                        // extras were already added.
                        Hashtable parsedExtras = gson().fromJson(json, extras.getClass());
                        if (parsedExtras != null) {
                            for (Map.Entry entry : (Set<Map.Entry>) parsedExtras.entrySet()) {
                                intent.putExtra((String) entry.getKey(), (String) entry.getValue());
                            }
                        }
                    } catch (Exception e) {
                        nativeLog("@FFAPI.sendBroadcast() exception while parsing JSON: " + e.getMessage() + ": " + json);
                    }
                }
                MainActivity.sendBroadcast(intent);
            }
        });
    }

    public static String convertFilePathToUri(String filePath, String authority){
        File file = new File(filePath);
        Uri uri = FileProvider.getUriForFile(MainActivity, authority, file);
        if (uri == null)
            return "";
        return uri.toString();
    }

    /**
     * Loads className through the app's class loader, finds its public method methodName taking
     * one String, and invokes it with args as the argument list. The lookup is fixed to one String
     * parameter, so args needs exactly one element. Any other count, a missing class or method, or
     * any other exception returns "". A null return from the target is passed through as null.
     */
    public static String getString(String className, String methodName, String[] args){
        String result = "";
        try {
            Class clazz = MainActivity.getApplicationContext().getClassLoader().loadClass(className);
            Method method = clazz.getMethod(methodName, String.class);
            String[] jargs = null;
            if (args != null){
                jargs = new String[args.length];
                for (int i = 0; i < args.length; ++i){
                    jargs[i] = (String)args[i];
                }
            }
            // Passing the Class object as the receiver works for static methods, whose receiver is
            // ignored; an instance method throws here and ends in "".
            result = (String)method.invoke(clazz, (Object[]) jargs);
        }catch (Exception e){

        }
        return result;
    }

    /**
     * Reads a system property through the static SystemProperties.get(String). An unset key gives
     * that method's empty default, and a failed reflective call also gives "".
     */
    public static String getSystemProperty(String key){
        return getString("android.os.SystemProperties", "get", new String[]{key});
    }

    public static boolean hasDisplayCutout(){ return DisplayCutoutAPI.HasDisplayCutout(); }

    /**
     * False for a null or empty name, with no activity, or while FFMainActivity.FFDestroying()
     * reports true; otherwise PackageManager.hasSystemFeature decides, e.g. for
     * "android.hardware.telephony". Any Throwable also yields false.
     */
    public static boolean hasSystemFeature(String featureName){
        boolean result = false;
        try
        {
            if (featureName != null && featureName.length() > 0 && MainActivity != null && !FFMainActivity.FFDestroying())
                result = MainActivity.getPackageManager().hasSystemFeature(featureName);
        } catch (Throwable t) {
        }
        return result;
    }

    // the returning String[] is a list of codec names (e. g. "OMX.qcom.audio.decoder.aacpaidnative").
    // if mimeType == "", then all names are returned.
    // if encoder is TRUE then scan for encoders, otherwise scan for decoders.
    // is verbose is TRUE, it logs the list of codecs to native logging.
    public static String[] getCodecsForMediaFormat_MimeType(String mimeType, boolean encoder, boolean verbose)
    {
        // A null mimeType is treated like "", which matches every type.
        if (mimeType == null)
            mimeType = "";
        ArrayList<String> codecs = new ArrayList<String>();
        // ALL_CODECS also lists codecs not meant for regular playback, unlike REGULAR_CODECS.
        MediaCodecList mediaCodec = new MediaCodecList(MediaCodecList.ALL_CODECS);
        MediaCodecInfo[] infos = mediaCodec.getCodecInfos();
        if (verbose)
        {
            String info = "infos: ";
            if (infos != null)
                info += String.format("%d", infos.length);
            else
                info += "null";
            nativeLog(String.format("@FFAPI.supportMediaFormat_MimeType: %s", info));
        }
        for (MediaCodecInfo info : infos)
        {
            // Decoders are skipped when encoders are wanted, and the other way round.
            if (encoder != info.isEncoder())
                continue;
            String[] types = info.getSupportedTypes();
            if (verbose)
            {
                String info2 = String.format("%d types", info.getSupportedTypes().length);
                nativeLog(String.format("@FFAPI.supportMediaFormat_MimeType: info: %s supports %s", info.getName(), info2));
            }
            for (String type : types)
            {
                if (verbose)
                    nativeLog(String.format("@FFAPI.supportMediaFormat_MimeType: type: %s", type));
                // Matching is exact and case-sensitive. With mimeType "", a codec's name is added
                // once per supported type, so a decoder with three types appears three times. With
                // a concrete type, each codec appears once unless it lists that type twice.
                if (mimeType.equals("") || type.equals(mimeType))
                    codecs.add(info.getName());
            }
        }

        String[] res = new String[codecs.size()];
        codecs.toArray(res);
        return res;
    }

    /**
     * Returns 1 when the package is visible to this app, -1 when PackageManager reports it
     * unknown, and 0 for a null name or any other runtime failure. From Android 11, packages
     * hidden by package-visibility rules also report -1. MainActivity is dereferenced before the
     * try block.
     */
    public static int isPackageInstalled(String packagename) {
        if (packagename == null) {
            return 0;
        }
        PackageManager pm = MainActivity.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(packagename, PackageManager.GET_META_DATA);
            return 1;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * Returns the encoded bytes of the first signing certificate of the package named by
     * SigmaBuildVariant.GetPackageName(), read with the GET_SIGNATURES flag. No activity, no
     * package manager, no signatures or any Throwable returns null.
     */
    public static byte[] getSignature(){
        byte[] result = null;
        try
        {
            if (MainActivity == null)
                return null;

            PackageManager packageManager = MainActivity.getPackageManager();
            if (packageManager == null)
                return null;

            PackageInfo pi = packageManager.getPackageInfo(SigmaBuildVariant.GetPackageName(), PackageManager.GET_SIGNATURES);
            if (pi == null)
                return null;
            if (pi.signatures == null || pi.signatures.length <= 0)
                return null;
            result = pi.signatures[0].toByteArray();
        }
        catch(Throwable t)
        {

        }
        return result;
    }

    /**
     * True only when GoogleApiAvailability reports SUCCESS. Any other status, such as missing or
     * outdated Play services, and any Throwable give false.
     */
    public static boolean IsGooglePlayServicesAvailable(){

        boolean result = false;
        try{
            result = (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(MainActivity) == ConnectionResult.SUCCESS) ? true : false;
        }catch (Throwable t){
        }
        return result;
    }

    /**
     * Synchronous variant of getAdvertisingId that returns the JSON directly.
     * AdvertisingIdClient.getAdvertisingIdInfo blocks and refuses to run on the main thread, so a
     * main-thread call returns JSON with only Exception set. Only a missing activity returns "".
     */
    public static String getGoogleAdvertisingId()
    {
        if( MainActivity == null )
        {
            return "";
        }
        else
        {
            GetAdvertisingIdResult result = new GetAdvertisingIdResult();
            try
            {
                AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo( MainActivity );
                result.AdvertisingId = advertisingIdInfo.getId();
                result.IsLimitAdTrackingEnabled = advertisingIdInfo.isLimitAdTrackingEnabled();
            }
            catch(Exception e)
            {
                result.Exception = e.getMessage();
            }
            return gson().toJson(result);
        }
    }

    /**
     * JSON of the default display's real metrics, whose size includes the areas taken by system
     * bars; "" without an activity.
     */
    public static String getDefaultDisplayRealMetrics()
    {
        if( MainActivity == null )
        {
            return "";
        }

        DisplayMetrics info = new DisplayMetrics();
        MainActivity.getWindowManager().getDefaultDisplay().getRealMetrics( info );

        return gson().toJson( info );
    }

    /**
     * True when the active network carries the VPN transport (Android 10 and later) or its
     * NetworkInfo type is TYPE_VPN (earlier). It is false when there is no active network or on
     * any Throwable. MainActivity is dereferenced without a check.
     */
    public static boolean isVPN() {
        Context context = MainActivity.getApplicationContext();

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            NetworkCapabilities networkCapabilities = null;
            try {
                networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            } catch (Throwable t) {
                return false;
            }
            if (networkCapabilities != null) {
                try {
                    return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                } catch (Throwable t) {
                }
            }
        } else {
            try {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_VPN) {
                    return true;
                }
            } catch (Throwable t) {
            }
        }
        return false;
    }

    /**
     * Schedules this activity's current launch intent to start again delayMS after the current
     * wall-clock time, then finishes the activity. It returns true as soon as the work is posted
     * to the UI thread, before the alarm exists. It returns false only with no activity, package
     * manager or AlarmManager, or on an exception while posting.
     */
    static public boolean relaunch(final long delayMS) {
        try {
            if (MainActivity == null) {
                return false;
            }
            PackageManager packageManager = MainActivity.getPackageManager();
            if (packageManager != null) {
                final AlarmManager am = (AlarmManager) MainActivity.getSystemService(Context.ALARM_SERVICE);
                if (am != null) {
                    MainActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                Intent intent = MainActivity.getIntent();
                                // PendingIntents must declare mutability when targeting Android
                                // 12. Request code 0 with the same intent makes getActivity return
                                // any matching PendingIntent that already exists.
                                final int flags = PendingIntent.FLAG_IMMUTABLE;
                                PendingIntent pendingIntent = PendingIntent.getActivity(MainActivity, 0, intent, flags);
                                // RTC uses wall-clock time and does not wake the device, and set()
                                // is inexact from Android 4.4, so the relaunch may come later than
                                // a requested 500 ms.
                                am.set(AlarmManager.RTC, System.currentTimeMillis() + delayMS, pendingIntent);
                            } catch (Exception e) {

                            } finally {
                                // In finally, so the activity finishes even if building the
                                // PendingIntent or setting the alarm failed.
                                if (MainActivity != null)
                                    MainActivity.finish();
                            }
                        }
                    });
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Restores the launch details to their defaults, so a later getOpenedWith returns an empty
     * map, -1 and "".
     */
    static public void clearOpenedWith(){
        OpenedWithParams.clear();
        OpenedByNotifyType = -1;
        OpenedByUrl = "";
    }

    /**
     * Serialized immediately, so the JSON reflects the launch details at call time; the map is
     * shared by reference, not copied.
     */
    public static String getOpenedWith(){
        OpenedWith openedWith = new OpenedWith();
        openedWith.Params = OpenedWithParams;
        openedWith.NotifyType = OpenedByNotifyType;
        openedWith.Url = OpenedByUrl;
        return gson().toJson(openedWith);
    }

    static public String getBuildVariantPackageName() { return SigmaBuildVariant.GetPackageName(); }

    /**
     * Opens the system settings page for this package, in a new task.
     */
    public static void gotoApplicationDetailsSettings(){
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromParts("package", MainActivity.getPackageName(), null);
        intent.setData(uri);
        MainActivity.startActivity(intent);
    }

    /**
     * Asks the system to show its permission prompt; the answer arrives in the activity's
     * onRequestPermissionsResult with requestCode, not through this method.
     */
    public static void requestPermissions(final String[] permissions, final int requestCode){
        ActivityCompat.requestPermissions(MainActivity, permissions, requestCode);
    }

    /**
     * Inside FFAPI the flag is only stored and read back; it starts false.
     */
    public static boolean getCanHandleLowMemory(){
        return canHandleLowMemroy;
    }

    public static void setCanHandleLowMemory(boolean canHandleLowMemroy){
        FFAPI.canHandleLowMemroy = canHandleLowMemroy;
    }

    /**
     * Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this app, as judged
     * against MainActivity.
     */
    public static int checkPermission(final String permission){
        // BLUETOOTH_CONNECT is only a runtime permission from Android 12 on
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
        {
            if (Manifest.permission.BLUETOOTH_CONNECT.equals(permission))
                return PackageManager.PERMISSION_GRANTED;
        }

        return ContextCompat.checkSelfPermission(MainActivity, permission);
    }

    /**
     * True when the system advises showing an explanation first, typically after an earlier denial
     * that did not block further prompts; false otherwise.
     */
    public static boolean shouldShowRequestPermissionRationale(String permission){
        // BLUETOOTH_CONNECT is only a runtime permission from Android 12 on
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
        {
            if (Manifest.permission.BLUETOOTH_CONNECT.equals(permission))
                return false;
        }

        return ActivityCompat.shouldShowRequestPermissionRationale(MainActivity, permission);
    }

    /**
     * Shows the explanation for one permission, with buttons that report through showAlertDialog's
     * click messages carrying identifier. With yesno the dialog has positive and negative buttons
     * whose labels depend on critical; otherwise it has one neutral button. A permission missing
     * from PermissionRationales sends the negative-click message at once, with no dialog. A null
     * identifier is sent as the text "null".
     */
    public static void showRequestPermissionRationaleAlertDialog(final String permission, boolean critical, final String identifier, boolean yesno){
        if (!PermissionRationales.containsKey(permission)){
            FFMainActivity.FFSendToUnity(FFAPI.UnitySendMessageGameObjectName, ON_ALERT_DIALOG_NEGATIVE_BUTTON_CLICK, identifier + "");
            return;
        }

        if (yesno) {
            FFAPI.showAlertDialog(
                    R_string_toString(MainActivity, "permission_rationale_title"),
                    R_string_toString(MainActivity, PermissionRationales.get(permission)),
                    R_string_toString(MainActivity, (critical ? "permission_rationale_critical_yes" : "permission_rationale_trivial_yes")),
                    R_string_toString(MainActivity, (critical ? "permission_rationale_critical_no" : "permission_rationale_trivial_no")),
                    null,
                    identifier);
        } else {
            FFAPI.showAlertDialog(
                    R_string_toString(MainActivity, "permission_rationale_title"),
                    R_string_toString(MainActivity, PermissionRationales.get(permission)),
                    R_string_toString(MainActivity, "permission_rationale_neutral"),
                    null,
                    null,
                    identifier);
        }
    }

    /**
     * Shows the general explanation text with a single neutral button; its click message carries
     * identifier.
     */
    public static void showRequestPermissionRationalesAlertDialog(final String identifier) {
        FFAPI.showAlertDialog(
                R_string_toString(MainActivity, "permission_rationale_title"),
                R_string_toString(MainActivity, "permission_rationales"),
                R_string_toString(MainActivity, "permission_rationale_neutral"),
                null,
                null,
                identifier);
    }

    /**
     * Asks the user to change the permission in the app's settings. With yesno, the permission's
     * display name is formatted into the message: from its own label on Android 10 and later, or
     * from its group's label earlier, and "?" when either lookup fails. Otherwise fixed resource
     * texts are used. Both forms have yes and no buttons.
     */
    public static void showGotoApplicationDetailsSettingsAlertDialog(final String permission, final String identifier, boolean yesno){
        if (yesno) {
            String permission_name = "?";
            try{
                PermissionInfo permissionInfo = MainActivity.getPackageManager().getPermissionInfo(permission, 0);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                    permission_name = permissionInfo.loadLabel(MainActivity.getPackageManager()).toString();
                }else{
                    // Before Android 10, a permission without a group has a null group; the group
                    // lookup then fails and the name stays "?".
                    String permissionGroup = permissionInfo.group;
                    PermissionGroupInfo permissionGroupInfo = MainActivity.getPackageManager().getPermissionGroupInfo(permissionGroup, 0);
                    permission_name = permissionGroupInfo.loadLabel(MainActivity.getPackageManager()).toString();
                }
            }
            catch(Exception e){
            }
            // The label is the single argument to String.format over the resource text.
            String message = String.format(R_string_toString(MainActivity, "permission_goto_application_details_settings"), permission_name);
            FFAPI.showAlertDialog(
                    R_string_toString(MainActivity, "permission_goto_application_details_settings_title"),
                    message,
                    R_string_toString(MainActivity, "permission_goto_application_details_settings_yes"),
                    R_string_toString(MainActivity, "permission_goto_application_details_settings_no"),
                    null,
                    identifier);
        }
        else {
            FFAPI.showAlertDialog(
                    R_string_toString(MainActivity, "permission_goto_application_details_settings_title"),
                    R_string_toString(MainActivity, "permission_goto_application_details_settings_or_later"),
                    R_string_toString(MainActivity, "permission_goto_application_details_settings_or_later_yes"),
                    R_string_toString(MainActivity, "permission_goto_application_details_settings_or_later_no"),
                    null,
                    identifier);
        }
    }

    // @param title "" or null to hide title, "..." to set title
    // @param message "" or null to hide message, "..." to set message
    // @param positive_text "" or null to hide positive button, "..." to set positive button text
    // @param negative_text "" or null to hide negative button, "..." to set negative button text
    // @param neutral_text "" or null to hide neutral button, "..." to set neutral button text
    //
    public static void showAlertDialog(
        final String title, // "" or null to hide, "..." to set
        final String message, // "" or null to hide, "..." to set
        final String positive_text, // "" or null to hide, "..." to set
        final String negative_text, // "" or null to hide, "..." to set
        final String neutral_text, // "" or null to hide, "..." to set
        final String identifier) {
        // The builder is filled on the calling thread, and only show() is posted to the UI thread.
        // Empty or null texts omit their element, e.g. a null negative_text leaves only the
        // positive and neutral buttons.
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity);
        if (title != null && title.length() > 0) {
            builder.setTitle(title);
        }
        if (message != null && message.length() > 0) {
            builder.setMessage(message);
        }
        // The same alert icon is used on every dialog, whatever its content.
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        if (positive_text != null && positive_text.length() > 0) {
            builder.setPositiveButton(positive_text, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, ON_ALERT_DIALOG_POSITIVE_BUTTON_CLICK, identifier + "");
                }
            });
        }
        if (negative_text != null && negative_text.length() > 0) {
            builder.setNegativeButton(negative_text, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, ON_ALERT_DIALOG_NEGATIVE_BUTTON_CLICK, identifier + "");
                }
            });
        }
        if (neutral_text != null && neutral_text.length() > 0) {
            builder.setNeutralButton(neutral_text, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, ON_ALERT_DIALOG_NEUTRAL_BUTTON_CLICK, identifier + "");
                }
            });
        }
        // Not cancelable, so back presses and outside taps do not close it. It closes through a
        // button, whose click sends one positive, negative or neutral message with identifier.
        builder.setCancelable(false);
        // Shown on the UI thread: the caller (Unity's thread) has no Looper for a dialog.
        MainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.show();
            }
        });
    }

    // Resource ids are looked up by name in the build variant's package
    static int R(Context context, String type, String name) {
        // getIdentifier returns 0 when type or name is unknown, e.g. for a misspelt string name.
        // R_string_toString then throws Resources.NotFoundException, and the calling dialog method
        // aborts before showing anything.
        return context.getResources().getIdentifier(name, type, SigmaBuildVariant.GetPackageName());
    }

    static int R_string(Context context, String name) {
        return R(context, "string", name);
    }

    static String R_string_toString(Context context, String name) {
        return context.getResources().getString(R_string(context, name));
    }

    static int R_drawable(Context context, String name) {
        return R(context, "drawable", name);
    }

    /**
     * _NetworkCallbacksForMonitor records that startMonitoringNetworks is active, and
     * _NetworkCallbacksForRequest that requestNetworks is active. Both modes share the same two
     * callback objects, and a NetworkCallback can be registered only once at a time. The request
     * mode therefore takes precedence, and a monitor registration waits until releaseNetworks.
     */
    static private volatile boolean _NetworkCallbacksForMonitor = false;
    static private volatile boolean _NetworkCallbacksForRequest = false;

    /**
     * Created once by _createNetworkCallbacks or startMonitoringVPN and never cleared, so
     * unregistering and registering again reuse the same objects.
     */
    private static ConnectivityManager.NetworkCallback _NetworkCallbackWifi = null;
    private static ConnectivityManager.NetworkCallback _NetworkCallbackCellular = null;
    private static ConnectivityManager.NetworkCallback _NetworkCallbackVPN = null;

    /**
     * Message name and Type values used in the NetworkCallbackEvent JSON; each Event value names
     * the callback that fired.
     */
    private static final String NETWORK_CALLBACK = "OnNetworkCallback";
    private static final String NETWORK_CALLBACK_WIFI = "OnNetworkCallbackWifi";
    private static final String NETWORK_CALLBACK_CELLULAR = "OnNetworkCallbackCellular";
    private static final String NETWORK_CALLBACK_VPN = "OnNetworkCallbackVPN";
    private static final String NETWORK_CALLBACK_LEGACY = "OnNetworkCallbackLegacy";
    private static final String NETWORK_CALLBACK_TYPE_WIFI = "WIFI";
    private static final String NETWORK_CALLBACK_TYPE_CELLULAR = "Cellular";
    private static final String NETWORK_CALLBACK_TYPE_VPN = "VPN";
    private static final String NETWORK_CALLBACK_EVENT_AVAILABLE = "available";
    private static final String NETWORK_CALLBACK_EVENT_LOST = "lost";
    private static final String NETWORK_CALLBACK_EVENT_LOSING = "losing";
    private static final String NETWORK_CALLBACK_EVENT_CAPABILITIES_CHANGED = "capabilities_changed";
    private static final String NETWORK_CALLBACK_EVENT_BLOCKED = "blocked";
    private static final String NETWORK_CALLBACK_EVENT_UNBLOCKED = "unblocked";
    private static final String NETWORK_CALLBACK_EVENT_UNAVAILABLE = "unavailable";

    /**
     * JSON payload of NETWORK_CALLBACK messages. Capability and transport fields are 1 for
     * present, -1 for absent and 0 when not reported, and only capabilities_changed events fill
     * them. For example, a Wi-Fi onAvailable sends
     * {"Type":"WIFI","Event":"available","Capability_Internet":0,...}.
     */
    static private class NetworkCallbackEvent
    {
        public String Type;
        public String Event;
        public int Capability_Internet;
        public int Capability_Validated;
        public int Transport_Wifi;
        public int Transport_Cellular;
        public int Transport_VPN;
        public NetworkCallbackEvent(String type, String event) { this(type, event, 0, 0, 0, 0, 0); }
        public NetworkCallbackEvent(String type, String event, int capability_internet, int capability_validated,
                                    int transport_wifi, int transport_cellular, int transport_vpn)
        {
            Type = type;
            Event = event;
            Capability_Internet = capability_internet;
            Capability_Validated = capability_validated;
            Transport_Wifi = transport_wifi;
            Transport_Cellular = transport_cellular;
            Transport_VPN = transport_vpn;
        }
    };

    /**
     * Creates the Wi-Fi and cellular callbacks once. Besides sending NETWORK_CALLBACK messages,
     * they keep the stored Network objects for bindSocket current: onAvailable stores the network,
     * and onLost and onUnavailable clear it. The Wi-Fi callback also refreshes WifiSignalLevel
     * when capabilities change.
     */
    static private synchronized void _createNetworkCallbacks()
    {
        if( _NetworkCallbackWifi == null ) {
            _NetworkCallbackWifi = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(@NonNull Network network) {
                    super.onAvailable(network);
                    // With several matching networks, each onAvailable overwrites the stored one,
                    // so bindSocket uses the one reported last.
                    set_WifiNetwork(network);
                    FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, NETWORK_CALLBACK, gson().toJson(new NetworkCallbackEvent(NETWORK_CALLBACK_TYPE_WIFI, NETWORK_CALLBACK_EVENT_AVAILABLE)));
                }

                @Override
                public void onBlockedStatusChanged(@NonNull Network network, boolean blocked) {
                    super.onBlockedStatusChanged(network, blocked);
                    FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, NETWORK_CALLBACK, gson().toJson(new NetworkCallbackEvent(NETWORK_CALLBACK_TYPE_WIFI, blocked ? NETWORK_CALLBACK_EVENT_BLOCKED : NETWORK_CALLBACK_EVENT_UNBLOCKED)));
                }

                @Override
                public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
                    if (null == networkCapabilities) {
                        return;
                    }

                    // From Android 10 the capabilities carry a WifiInfo that supplies the RSSI.
                    // Before Android 11, the static calculateSignalLevel on a 100-step scale is
                    // divided by 100, e.g. level 80 gives 0.8. From Android 11, the instance
                    // method's level is divided by getMaxSignalLevel, e.g. 3 of 4 gives 0.75. A
                    // missing or non-WifiInfo transport info throws and is ignored, leaving the
                    // previous value.
                    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q )
                    {
                        try {
                            final WifiInfo wifiInfo = (WifiInfo) networkCapabilities.getTransportInfo();
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                WifiSignalLevel = (float) WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 100) / 100;
                            } else {
                                if (_WifiManager == null)
                                    _WifiManager = (WifiManager) MainActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                WifiSignalLevel = (float) _WifiManager.calculateSignalLevel(wifiInfo.getRssi()) / _WifiManager.getMaxSignalLevel();
                            }
                        }
                        catch(Throwable t)
                        {
                        }
                    }

                    FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, NETWORK_CALLBACK, gson().toJson(new NetworkCallbackEvent(
                        NETWORK_CALLBACK_TYPE_WIFI, NETWORK_CALLBACK_EVENT_CAPABILITIES_CHANGED,
                        networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ? 1 : -1,
                        networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ? 1 : -1,
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? 1 : -1,
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? 1 : -1,
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ? 1 : -1)));
                }

                @Override
                public void onLosing(@NonNull Network network, int maxMsToLive) {
                    super.onLosing(network, maxMsToLive);
                    FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, NETWORK_CALLBACK, gson().toJson(new NetworkCallbackEvent(NETWORK_CALLBACK_TYPE_WIFI, NETWORK_CALLBACK_EVENT_LOSING)));
                }

                @Override
                public void onLost(@NonNull Network network) {
                    super.onLost(network);
                    // Clearing here makes later bindSocket calls with type 0 return NO_NET until
                    // Wi-Fi is reported available again.
                    set_WifiNetwork(null);
                    FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, NETWORK_CALLBACK, gson().toJson(new NetworkCallbackEvent(NETWORK_CALLBACK_TYPE_WIFI, NETWORK_CALLBACK_EVENT_LOST)));
                }

                @Override
                public void onUnavailable() {
                    super.onUnavailable();
                    set_WifiNetwork(null);
                    FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, NETWORK_CALLBACK, gson().toJson(new NetworkCallbackEvent(NETWORK_CALLBACK_TYPE_WIFI, NETWORK_CALLBACK_EVENT_UNAVAILABLE)));
                }
            };
        }

        if( _NetworkCallbackCellular == null ) {
            _NetworkCallbackCellular = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(@NonNull Network network) {
                    super.onAvailable(network);
                    // Same bookkeeping for the cellular network that bindSocket uses for type 1.
                    set_CellularNetwork(network);
                    FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, NETWORK_CALLBACK, gson().toJson(new NetworkCallbackEvent(NETWORK_CALLBACK_TYPE_CELLULAR, NETWORK_CALLBACK_EVENT_AVAILABLE)));
                }

                @Override
                public void onBlockedStatusChanged(@NonNull Network network, boolean blocked) {
                    super.onBlockedStatusChanged(network, blocked);
                    FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, NETWORK_CALLBACK, gson().toJson(new NetworkCallbackEvent(NETWORK_CALLBACK_TYPE_CELLULAR, blocked ? NETWORK_CALLBACK_EVENT_BLOCKED : NETWORK_CALLBACK_EVENT_UNBLOCKED)));
                }

                @Override
                public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
                    super.onCapabilitiesChanged(network, networkCapabilities);
                    FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, NETWORK_CALLBACK, gson().toJson(new NetworkCallbackEvent(
                        NETWORK_CALLBACK_TYPE_CELLULAR, NETWORK_CALLBACK_EVENT_CAPABILITIES_CHANGED,
                        networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ? 1 : -1,
                        networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ? 1 : -1,
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? 1 : -1,
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? 1 : -1,
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ? 1 : -1)));
                }

                @Override
                public void onLosing(@NonNull Network network, int maxMsToLive) {
                    super.onLosing(network, maxMsToLive);
                    FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, NETWORK_CALLBACK, gson().toJson(new NetworkCallbackEvent(NETWORK_CALLBACK_TYPE_CELLULAR, NETWORK_CALLBACK_EVENT_LOSING)));
                }

                @Override
                public void onLost(@NonNull Network network) {
                    super.onLost(network);
                    set_CellularNetwork(null);
                    FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, NETWORK_CALLBACK, gson().toJson(new NetworkCallbackEvent(NETWORK_CALLBACK_TYPE_CELLULAR, NETWORK_CALLBACK_EVENT_LOST)));
                }

                @Override
                public void onUnavailable() {
                    super.onUnavailable();
                    set_CellularNetwork(null);
                    FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, NETWORK_CALLBACK, gson().toJson(new NetworkCallbackEvent(NETWORK_CALLBACK_TYPE_CELLULAR, NETWORK_CALLBACK_EVENT_UNAVAILABLE)));
                }
            };
        }
    }

    static private boolean _ConnectivityAction_WifiCellular = false;
    static private boolean _ConnectivityAction_VPN = false;

    /**
     * Obtained from the application context on first use, by either the Wi-Fi callback or
     * updateWifi, and then reused.
     */
    private static WifiManager _WifiManager = null;

    private static BroadcastReceiver _ConnectivityActionWatcher = null;

    /**
     * Registers a receiver for the deprecated CONNECTIVITY_ACTION broadcast once. On each
     * broadcast it counts connected networks per type and sends NETWORK_CALLBACK_LEGACY as
     * "vpn|wifi|cellular", e.g. "0|1|0" when only Wi-Fi is connected. Other types are not counted,
     * and registration failures are swallowed.
     */
    static private synchronized void _registerConnectivityAction()
    {
        if( _ConnectivityActionWatcher == null ) {
            _ConnectivityActionWatcher = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    int wifi_count = 0;
                    int cellular_count = 0;
                    int vpn_count = 0;
                    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfos[] = connectivityManager.getAllNetworkInfo();
                    if (networkInfos != null) {
                        for (int n = 0, infoCount = networkInfos.length; n < infoCount; ++n) {
                            NetworkInfo networkInfo = networkInfos[n];
                            if (networkInfo == null)
                                continue;
                            if (!networkInfo.isConnected())
                                continue;
                            switch (networkInfo.getType()) {
                                case ConnectivityManager.TYPE_WIFI:
                                    ++wifi_count;
                                    break;
                                case ConnectivityManager.TYPE_MOBILE:
                                    ++cellular_count;
                                    break;
                                case ConnectivityManager.TYPE_VPN:
                                    ++vpn_count;
                                    break;
                            }
                        }
                    }

                    FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, NETWORK_CALLBACK_LEGACY, vpn_count + "|" + wifi_count + "|" + cellular_count);

                }
            };

            try {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                MainActivity.registerReceiver(_ConnectivityActionWatcher, intentFilter);
            } catch (Throwable t) { }
        }
    }

    /**
     * Both requests require INTERNET plus one transport. Each registration has its own try, so a
     * failure for one transport does not stop the other. The callbacks must exist first, which is
     * why callers run _createNetworkCallbacks beforehand.
     */
    static private synchronized void _registerNetworkCallbacks()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) MainActivity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if( connectivityManager == null ) {
            return;
        }

        try {
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            connectivityManager.registerNetworkCallback(builder.build(), _NetworkCallbackWifi);
        }
        catch(Throwable t)
        {
        }

        try {
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
            connectivityManager.registerNetworkCallback(builder.build(), _NetworkCallbackCellular);
        }
        catch(Throwable t)
        {
        }
    }

    /**
     * Clearing the field lets a later registration build and register a fresh receiver; an
     * exception from unregistering is ignored.
     */
    static private synchronized void _unregisterConnectivityAction()
    {
        if( _ConnectivityActionWatcher != null ) {
            try {
                MainActivity.unregisterReceiver(_ConnectivityActionWatcher);
            }
            catch (Throwable t)
            {
            }
            _ConnectivityActionWatcher = null;
        }
    }

    /**
     * Unregisters both callbacks but keeps the objects. ConnectivityManager throws for a callback
     * that is not registered, and that is swallowed, so a second call has no effect beyond the
     * ignored exceptions.
     */
    static private synchronized void _unregisterNetworkCallbacks()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) MainActivity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if( _NetworkCallbackWifi != null )
        {
            try {
                connectivityManager.unregisterNetworkCallback(_NetworkCallbackWifi);
            }
            catch(Throwable t)
            {
            }
        }

        if( _NetworkCallbackCellular != null )
        {
            try {
                connectivityManager.unregisterNetworkCallback(_NetworkCallbackCellular);
            }
            catch(Throwable t)
            {
            }
        }
    }

    /**
     * Starts passive observation of Wi-Fi and cellular networks, and a repeated call does nothing.
     * While requestNetworks is active the callbacks are already held by the request, so only the
     * flag is set, and releaseNetworks registers them later.
     */
    static public synchronized void startMonitoringNetworks()
    {
        if( !_NetworkCallbacksForMonitor )
        {
            _NetworkCallbacksForMonitor = true;
            if( !_NetworkCallbacksForRequest ) {
                _createNetworkCallbacks();
                _registerNetworkCallbacks();
            }
        }
    }

    /**
     * Unregisters only when no request holds the callbacks. During a request only the flag
     * changes, so releaseNetworks will not register them again.
     */
    static public synchronized void stopMonitoringNetworks()
    {
        if( _NetworkCallbacksForMonitor )
        {
            _NetworkCallbacksForMonitor = false;
            if( !_NetworkCallbacksForMonitor && !_NetworkCallbacksForRequest ) {
                _unregisterNetworkCallbacks();
            }
        }
    }

    /**
     * Creates the VPN callback once and registers it for networks with INTERNET and the VPN
     * transport. Its events carry Type "VPN" and do not touch the Network objects stored for
     * bindSocket. Calling it again while registered ends in a swallowed exception.
     */
    static public synchronized void startMonitoringVPN()
    {
        if( _NetworkCallbackVPN == null ) {
            _NetworkCallbackVPN = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(@NonNull Network network) {
                    super.onAvailable(network);
                    FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, NETWORK_CALLBACK, gson().toJson(new NetworkCallbackEvent(NETWORK_CALLBACK_TYPE_VPN, NETWORK_CALLBACK_EVENT_AVAILABLE)));
                }

                @Override
                public void onBlockedStatusChanged(@NonNull Network network, boolean blocked) {
                    super.onBlockedStatusChanged(network, blocked);
                    FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, NETWORK_CALLBACK, gson().toJson(new NetworkCallbackEvent(NETWORK_CALLBACK_TYPE_VPN, blocked ? NETWORK_CALLBACK_EVENT_BLOCKED : NETWORK_CALLBACK_EVENT_UNBLOCKED)));
                }

                @Override
                public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
                    super.onCapabilitiesChanged(network, networkCapabilities);
                    FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, NETWORK_CALLBACK, gson().toJson(new NetworkCallbackEvent(
                        NETWORK_CALLBACK_TYPE_VPN, NETWORK_CALLBACK_EVENT_CAPABILITIES_CHANGED,
                        networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ? 1 : -1,
                        networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ? 1 : -1,
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? 1 : -1,
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? 1 : -1,
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ? 1 : -1)));
                }

                @Override
                public void onLosing(@NonNull Network network, int maxMsToLive) {
                    super.onLosing(network, maxMsToLive);
                    FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, NETWORK_CALLBACK, gson().toJson(new NetworkCallbackEvent(NETWORK_CALLBACK_TYPE_VPN, NETWORK_CALLBACK_EVENT_LOSING)));
                }

                @Override
                public void onLost(@NonNull Network network) {
                    super.onLost(network);
                    FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, NETWORK_CALLBACK, gson().toJson(new NetworkCallbackEvent(NETWORK_CALLBACK_TYPE_VPN, NETWORK_CALLBACK_EVENT_LOST)));
                }

                @Override
                public void onUnavailable() {
                    super.onUnavailable();
                    FFMainActivity.FFSendToUnity(UnitySendMessageGameObjectName, NETWORK_CALLBACK, gson().toJson(new NetworkCallbackEvent(NETWORK_CALLBACK_TYPE_VPN, NETWORK_CALLBACK_EVENT_UNAVAILABLE)));
                }
            };
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) MainActivity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return;
        }

        try {
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            builder.addTransportType(NetworkCapabilities.TRANSPORT_VPN);
            // A new request carries NOT_VPN by default, which no VPN network has.
            builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
            connectivityManager.registerNetworkCallback(builder.build(), _NetworkCallbackVPN);
        } catch (Throwable t) {
        }
    }

    /**
     * Unregisters the VPN callback but keeps the object, so startMonitoringVPN can register it
     * again.
     */
    static public synchronized void stopMonitoringVPN()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) MainActivity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if( _NetworkCallbackVPN != null )
        {
            try {
                connectivityManager.unregisterNetworkCallback(_NetworkCallbackVPN);
            }
            catch(Throwable t)
            {
            }
        }
    }

    /**
     * Unlike registration, requestNetwork asks the system to bring up and keep each matching
     * network, so Wi-Fi and cellular can be available at once and bindSocket can choose either.
     * Callbacks registered for monitoring are unregistered first, because one callback object
     * cannot be registered twice. Returns false only without a ConnectivityManager; failed
     * requests still return true.
     */
    static public synchronized boolean requestNetworks()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) MainActivity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if( connectivityManager == null )
        {
            return false;
        }

        if( !_NetworkCallbacksForRequest ) {
            if (_NetworkCallbacksForMonitor)
            {
                _unregisterNetworkCallbacks();
            }
            _NetworkCallbacksForRequest = true;
            _createNetworkCallbacks();
            try {
                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                connectivityManager.requestNetwork(builder.build(), _NetworkCallbackWifi);
            }
            catch(Throwable t)
            {
            }
            try {
                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
                connectivityManager.requestNetwork(builder.build(), _NetworkCallbackCellular);
            }
            catch(Throwable t)
            {
            }
        }
        return true;
    }

    /**
     * Drops both requests, which lets the system tear down networks kept only for them. It
     * registers the passive callbacks again when monitoring is still on.
     */
    static public synchronized void releaseNetworks()
    {
        if( _NetworkCallbacksForRequest ) {
            _NetworkCallbacksForRequest = false;
            _unregisterNetworkCallbacks();
            if (_NetworkCallbacksForMonitor) {
                _registerNetworkCallbacks();
            }
        }
    }

    /**
     * Wi-Fi signal as a fraction of the maximum level, or -1 when Wi-Fi is off or no connection
     * info is available; written by the Wi-Fi callback and by updateWifi.
     */
    static public float WifiSignalLevel = -1;
    public static float getWifiSignalLevel() { return WifiSignalLevel; }

    /**
     * Controls whether updateBattery sends its two battery messages.
     */
    static public void toggleBatteryReport(boolean shouldReport){
        shouldReportBattery = shouldReport;
    }

    /**
     * Reads status, level and scale from a battery-status intent, and the stored level is level
     * divided by scale, e.g. 57 of 100 gives 0.57. A missing value or a level of 0 gives -1. When
     * reporting is on, it sends the charging state as "true" or "false" and the level as a float
     * string such as "0.57".
     */
    static void updateBattery(final Intent batteryStatus) {
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        BatteryStatus = status;
        if (level > 0 && scale > 0) {
            BatteryLevel = ((float) level) / scale;
        } else
            BatteryLevel = -1;

        if (shouldReportBattery) {
            FFMainActivity.FFSendToUnity(FFAPI.UnitySendMessageGameObjectName, ON_BATTERY_CHARGING_CHANGED, isBatteryCharging()+"");
            FFMainActivity.FFSendToUnity(FFAPI.UnitySendMessageGameObjectName, ON_BATTERY_LEVEL_CHANGED, getBatteryLevel()+"");
        }
    }

    /**
     * Recomputes WifiSignalLevel from the current connection's RSSI on a 100-step scale divided by
     * 100, e.g. level 62 gives 0.62. The value is -1 when Wi-Fi is disabled or there is no
     * connection info.
     */
    static void updateWifi(final Intent wifiStatus) {
        if( _WifiManager == null )
            _WifiManager = (WifiManager) MainActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if( !_WifiManager.isWifiEnabled() )
        {
            WifiSignalLevel = -1;
        }
        else
        {
            WifiInfo wifiInfo = _WifiManager.getConnectionInfo();
            if (wifiInfo == null) {
                WifiSignalLevel = -1;
            } else {
                WifiSignalLevel = (float) WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 100) / 100;
            }
        }
    }

    /**
     * Requests review info from Play, then launches the review flow. A failed request sends one
     * IN_APP_REVIEW_CALLBACK message with RequestFailure set, and a failed launch sends one with
     * LaunchFailure set; either carries the exception's type and message when there is one. A
     * finished flow sends an InAppReviewResult with neither flag set.
     */
    public static void doInAppReview(){
        if (MainActivity == null)
            return;

        ReviewManager manager = ReviewManagerFactory.create(MainActivity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(@NonNull Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    // We can get the ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();

                    Task<Void> flow = manager.launchReviewFlow(MainActivity, reviewInfo);
                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            // The flow has finished. The API does not indicate whether the user
                            // reviewed or not, or even whether the review dialog was shown. Thus, no
                            // matter the result, we continue our app flow.
                            if (task.isSuccessful()){
                                InAppReviewResult result = new InAppReviewResult();
                                FFMainActivity.FFSendToUnity(FFAPI.UnitySendMessageGameObjectName, IN_APP_REVIEW_CALLBACK, gson().toJson(result));
                            }
                            else {
                                InAppReviewResult result = new InAppReviewResult();
                                result.LaunchFailure = true;
                                if (task.getException()!=null) {
                                    result.ExceptionType = task.getException().getClass().getCanonicalName();
                                    result.ExceptionMessage = task.getException().getMessage();
                                }
                                FFMainActivity.FFSendToUnity(FFAPI.UnitySendMessageGameObjectName, IN_APP_REVIEW_CALLBACK, gson().toJson(result));
                            }
                        }
                    });
                }
                else {
                    InAppReviewResult result = new InAppReviewResult();
                    result.RequestFailure = true;
                    if (task.getException()!=null) {
                        result.ExceptionType = task.getException().getClass().getCanonicalName();
                        result.ExceptionMessage = task.getException().getMessage();
                    }
                    FFMainActivity.FFSendToUnity(FFAPI.UnitySendMessageGameObjectName, IN_APP_REVIEW_CALLBACK, gson().toJson(result));
                }
            }
        });
    }
    /**
     * Message names passed to FFSendToUnity, one for each kind of asynchronous result.
     */
    private static final String DATA_CONNECTION_STATE_CHANGED = "OnDataConnectionStateChanged";
    private static final String IN_APP_REVIEW_CALLBACK = "onInAppReviewCallback";
    private static final String ON_GET_ADVERTISING_ID = "onGetAdvertisingId";
    private static final String ON_SAVE_IMAGE_TO_ALBUM_RESULT= "onSaveImageToAlbumResult";
    private static final String ON_BATTERY_CHARGING_CHANGED = "OnBatteryChargingChanged";
    private static final String ON_BATTERY_LEVEL_CHANGED = "OnBatteryLevelChanged";
    private static final String ON_ALERT_DIALOG_POSITIVE_BUTTON_CLICK = "onAlertDialogPositiveButtonClick";
    private static final String ON_ALERT_DIALOG_NEGATIVE_BUTTON_CLICK = "onAlertDialogNegativeButtonClick";
    private static final String ON_ALERT_DIALOG_NEUTRAL_BUTTON_CLICK = "onAlertDialogNeutralButtonClick";
    private static final String ON_TRACEROUTE_COMPLETED = "OnTraceRouteCompleted";

    /**
     * Starts false; read and written through getCanHandleLowMemory and setCanHandleLowMemory.
     */
    private static boolean canHandleLowMemroy = false;

    // Logging is disabled in this build
    public static void nativeLog(final String message) {}

    /**
     * Keeps a second traceroute from starting while one runs. It is set after the Traceroute is
     * built and cleared when its callback fires.
     */
    static private boolean _IsRunningTraceRoute = false;
    /**
     * Runs a traceroute to TargetIp on AsyncTask's default executor and reports to the fixed
     * receiver "__NetworkDetection__", not to UnitySendMessageGameObjectName. Success sends the
     * result's toString. A null result or a non-success status sends
     * "ErrorCode:<ordinal>|TargetIP:<ip>", using CMD_STATUS_ERROE_NULL_RESULT's ordinal for a null
     * result. A call while one is running returns without sending a message.
     */
    static public void traceRoute(String TargetIp, int threadSize) {
        if(_IsRunningTraceRoute) return;
        try {
            TracerouteCallback tracerouteCallback = new TracerouteCallback() {
                public void onTracerouteFinish(final TracerouteResult tracerouteResult, final UCommandStatus cmdStatus) {
                    _IsRunningTraceRoute = false;
                    if(tracerouteResult != null) {
                        tracerouteResult.getTracerouteNodeResults().size();
                    }
                    if (tracerouteResult == null || cmdStatus != UCommandStatus.CMD_STATUS_SUCCESSFUL) {
                        FFMainActivity.FFSendToUnity("__NetworkDetection__",ON_TRACEROUTE_COMPLETED,"ErrorCode:"+ (tracerouteResult == null ? UCommandStatus.CMD_STATUS_ERROE_NULL_RESULT.ordinal() : cmdStatus.ordinal())+"|TargetIP:"+TargetIp);
                    } else {
                        FFMainActivity.FFSendToUnity("__NetworkDetection__",ON_TRACEROUTE_COMPLETED,tracerouteResult.toString());
                    }

                }
            };
            Traceroute tracert = new Traceroute(new Traceroute.Config(TargetIp).setThreadSize(threadSize), tracerouteCallback);
            // The flag is set only after construction succeeds, so an exception from the
            // constructor leaves later calls free to start.
            _IsRunningTraceRoute = true;
            AsyncTask.execute(tracert);
        }catch (Exception e) {
            String strE = "<Tracert> TraceRoute With Exception " + e;
        }
    }
}
