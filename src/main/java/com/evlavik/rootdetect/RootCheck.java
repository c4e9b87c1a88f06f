/*
 * Runs independent device probes, each returning a simple value, mostly a boolean or string, and
 * never throwing to the caller. File probes test fixed paths for an su binary or a Superuser
 * package, and command probes start external programs through executeCommand, readCpuInfo or the
 * su process. Build tags, sensors and the Bluetooth adapter are also checked. checkAccessRootData
 * depends on writeFile and readFile, and checkIsRealPhone depends on readCpuInfo. Four probes are
 * synchronized on the class, so those four never run at the same time.
 */
package com.evlavik.rootdetect;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class RootCheck
{
	/**
	 * Builds a three-character flag string, with one digit per sensor in the order light,
	 * pressure, proximity, where "1" means a default sensor exists. For example, a device with
	 * light and proximity sensors but no pressure sensor yields "101".
	 */
	public static String GetSensorInfo(Activity context)
	{
		StringBuilder buffer = new StringBuilder();
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		
		if(sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT) == null)
			buffer.append("0");
		else
			buffer.append("1");
		if(sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) == null)
			buffer.append("0");
		else
			buffer.append("1");
		if(sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) == null)
			buffer.append("0");
		else
			buffer.append("1");
		
		return buffer.toString();
	}
    /**
     * Writes "test_ok" to a file under /data and reads it back, returning true only when the
     * contents match exactly. The result of writeFile is not checked, so the read-back alone
     * decides the outcome, and a null from readFile fails the equals test.
     */
    synchronized public static boolean checkAccessRootData()
    {
			try {
				boolean ret_val = true;
				//获取root目录访问权限 
				writeFile("/data/su_test","test_ok");
				if("test_ok".equals(readFile("/data/su_test")))
					ret_val = true;
				else
					return false;

				return ret_val;
			} catch (Exception e) {				
				return false;
			}
	}
    /**
     * Returns true whenever the busybox process can be started, whatever it prints, because
     * executeCommand returns null only when exec itself fails.
     */
    synchronized public static boolean checkBusybox()
    {
		ArrayList<String> ret;
		try {
			ret = executeCommand(new String[]{"busybox", "df"});
			if(null != ret){
				return true;
			} else {
				return false;
			}
		} catch(Exception e) {
				return false;
		}	
    }

    /**
     * True when Build.TAGS contains "test-keys".
     */
    public static boolean checkDeviceDebuggable()
    {
        String buildTags = android.os.Build.TAGS;
		if(buildTags != null && buildTags.contains("test-keys")){
			return true;
		}
		return false;
	}


	/**
	 * Starts su, tells it to exit and waits, so the result is true only when su exits with code 0.
	 * If su is missing, exec throws and the probe returns false. The finally block closes the
	 * stream and destroys the process in both cases.
	 */
	synchronized public static boolean  checkGetRootAuth(){
		Process process = null;
		DataOutputStream os = null;
		try {
			boolean ret_val = true;		
			process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());
			os.writeBytes("exit\n");
			os.flush();
			int exitValue = process.waitFor();
			if (exitValue != 0) {
				ret_val = false;
			}
			return ret_val;
		} catch (Exception e) {
			return false;
		}finally{
			try {
				if (os != null) {
					os.close();
				}
				process.destroy();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	//判断设备是不是模拟器或者PC云手机 
	public static boolean checkIsRealPhone()
	{
		String cpuInfo = readCpuInfo();
		// readCpuInfo joins the lines and lowercases them, so "vendor_id : GenuineIntel" becomes
		// "vendor_id : genuineintel" and matches "intel". An empty result, produced on an
		// IOException, matches neither string.
		if ((cpuInfo.contains("intel") || cpuInfo.contains("amd"))) {
			return true;
		}
		return false;
	}

	/**
	 * Looks for a file named su in five fixed directories and returns on the first one found.
	 */
	public static boolean checkRootPathSU(){
		String[] paths = {"/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/", "/vendor/bin/"};
		int i;
		try{
			for(i=0; i<paths.length; i++){
				File su_file = new File(paths[i]+"su");
				if(su_file.exists()){
					return true;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		return false;
	}
    public static boolean checkRootWhichSU()
    {
        boolean ret_val = true;
		// False when the process cannot start or which prints nothing.
		ArrayList<String> ret = executeCommand(new String[]{"/system/xbin/which", "su"});
		if (ret == null || ret.isEmpty()) {
			return false;
		}

		return ret_val;
    }

    /**
     * Only the presence of this single fixed path is tested.
     */
    public static boolean checkSuperuserApk()
    {
        try {
			File file = new File("/system/app/Superuser.apk");
			if (file.exists()) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
    }


    /**
     * Returns null only when the process cannot be started. Otherwise it returns every stdout line
     * in order, which may be an empty list. It blocks until the process closes its output, and a
     * read error keeps the lines gathered so far.
     */
    public static ArrayList<String> executeCommand(String[] shellCmd) 
	{
		String line = null;
		ArrayList<String> fullResponse = new ArrayList<String>();
		Process localProcess = null;
		try {
			localProcess = Runtime.getRuntime().exec(shellCmd);
		} catch (Exception e) {
			return null;
		}

		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(localProcess.getOutputStream()));
		BufferedReader in = new BufferedReader(new InputStreamReader(localProcess.getInputStream()));

		try{
			while ((line = in.readLine()) != null) {fullResponse.add(line);}
		}catch (Exception e){
			e.printStackTrace();
		}

		return fullResponse;
	}

	/**
	 * Runs cat on /proc/cpuinfo and concatenates the lines with no separator, then lowercases the
	 * text. It returns "" if starting or reading fails.
	 */
	public static String readCpuInfo() {
		String result = "";
		try {
			String[] args = {"/system/bin/cat", "/proc/cpuinfo"};
			ProcessBuilder cmd = new ProcessBuilder(args);
			Process process = cmd.start();
			StringBuffer sb = new StringBuffer();
			String readLine = "";
			BufferedReader responseReader = new BufferedReader(new InputStreamReader(process.getInputStream(), "utf-8"));
			while ((readLine = responseReader.readLine()) != null) {
				sb.append(readLine);
			}
			responseReader.close();
			result = sb.toString().toLowerCase();
		} catch (IOException e) {}
		return result;
	}

	/**
	 * Overwrites the file with data encoded in the platform charset. It returns false on any
	 * exception, for example when the directory is not writable.
	 */
	public static Boolean writeFile(String path, String data){
		Boolean ret_val = true;
		try{
			FileOutputStream fos = new FileOutputStream(path);
			fos.write(data.getBytes());
			fos.close();
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		return ret_val;
	}

	/**
	 * Reads in 1024-byte chunks until read returns 0 or -1, then decodes with the platform
	 * charset. It returns null on any exception, such as a missing file.
	 */
	public static String readFile(String path){
		File file = new File(path);
		try {
			FileInputStream input = new FileInputStream(file);
			byte[] temp = new byte[1024];
			int len = 0;
			//读取文件内容:
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			while ((len = input.read(temp)) > 0) {
				bout.write(temp, 0, len);
			}
			return new String(bout.toByteArray());
		}catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public String getProvidersName(TelephonyManager manager, Activity activity) 
	{
		 TelephonyManager telManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
		 return null;
	}
	
	/**
	 * True only when an adapter exists and reports a non-empty name, so a null or empty name gives
	 * false.
	 */
	public  boolean hasBlueTooth() 
	{
	        boolean flags = false;
	        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	        if (adapter == null) {
	            // Device does not support Bluetooth
	            flags = false;
	        } else {
	            String bluetoothName = adapter.getName();

	            if (!TextUtils.isEmpty(bluetoothName)) {
	                flags = true;
	            }
	        }
	        return flags;
    }
}
