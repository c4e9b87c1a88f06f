/*
 * Singleton SDK that batches game events and posts them to a stream service while a channel check
 * reports the stream as live. init builds the instance on the main thread. The stream key and
 * device id arrive from an Intent or an info object and are persisted in SharedPreferences, and
 * activity resume and pause start and stop a 30-second channel check poll. pushEvent fills a batch
 * under a shared lock; a finished batch is either uploaded at once or waits in a bounded queue,
 * and each upload's callback starts the next queued batch. A 401 or 403 reply clears the stored
 * key, which stops both polling and event collection.
 */
package com.obriren.gamesdk;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * SDK入口
 */
public class MambetSdkLibrary implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "MambetSDK";
    /**
     * Cap on batches waiting in dataCacheQueue; when an 11th batch is added, the oldest is
     * dropped.
     */
    private static final int MAX_QUEUE_SIZE = 10;
    /**
     * Number of retries allowed for one batch before retrySend gives up and drops it.
     */
    private static final int MAX_RETRY_COUNT = 10;

    /**
     * Intent extra names read by parseIntent and handleIntent.
     */
    private static final String KEY_STREAM_KEY = "MAMBET_STREAM_KEY";
    private static final String KEY_DEVICE_ID = "MAMBET_DEVICE_ID";

    /**
     * SharedPreferences file and keys that persist the stream key and device id across restarts;
     * the constructor reloads them.
     */
    private static final String PREF_NAME = "mambet_sdk";
    private static final String PREF_KEY_STREAM_KEY = "stream_key";
    private static final String PREF_KEY_DEVICE_ID = "device_id";
    private static final String SERVER_URL = "https://stream-service.example/api/v3";
    private static final String TEST_SERVER_URL = "https://test.stream-service.example/api/v3";
    /**
     * Formatted with gameId, so gameId 7 gives /reports/gameevents/7/reports, which is appended to
     * the server URL.
     */
    private static final String EVENT_PATH = "/reports/gameevents/%d/reports";
    private static final String POLLING_PATH = "/channel/check";

    /**
     * Delay in milliseconds (30000) between channel checks run by scheduleTask.
     */
    private static final int POLLING_INTERVAL = 30 * 1000;

    final Context context;
    final Gson gson;
    final OkHttpClient okHttpClient;
    private final Handler mainHandler;

    private int gameId;
    private String streamId;
    private String streamKey;
    private String gameAccountId = "";
    private String deviceId;
    private String packageVersion;

    /**
     * Partial batch that pushEvent fills; it is read and replaced only while lock is held, and is
     * null when no events are pending.
     */
    private SdkEventBuilder currentEventBuilder;
    private final Object lock = new Object();
    /**
     * True from the moment a batch is sent until its chain of callbacks finds the queue empty,
     * gives up, or gets an auth error; while it is set, finished batches are queued instead of
     * sent.
     */
    private volatile Boolean uploading = false;

    /**
     * The retry delay is a 1 s base, plus 0 to 3 s at random, plus 5 s for each earlier retry.
     */
    private static final int RETRY_INTERVAL = 5;//seconds
    private static final int RETRY_INTERVAL_RANDOM = 3;//seconds

    /**
     * Set only from a channel check reply and cleared when the key is emptied; pushEvent drops
     * events while it is false.
     */
    private boolean isStreaming = false;
    private int retryCount = 0;
    /**
     * Number of activities currently resumed; 0 means the app is in the background, where polling
     * is stopped.
     */
    private int resumedCount = 0;

    /**
     * Records the stream key each in-flight request was sent with, so that an auth failure clears
     * the key only if it has not been replaced since.
     */
    private ConcurrentHashMap<Request, String> requestStreamKeyMap = new ConcurrentHashMap<>();

    /**
     * Finished batches waiting for the current upload chain to reach them.
     */
    private final ConcurrentLinkedQueue<SdkEventBuilder> dataCacheQueue = new ConcurrentLinkedQueue<>();
    private boolean debugEnv;

    /**
     * Drops both queued and partial batches; its only caller holds lock.
     */
    private void clearCache() {
        dataCacheQueue.clear();
        currentEventBuilder = null;
    }

    /**
     * The account id is copied into each batch created after this call; a batch already started
     * keeps the old value.
     */
    public void setCurrentAccountID(String accountID) {
        gameAccountId = accountID;
    }

    /**
     * Returns the saved device id, or an empty string if none was stored.
     */
    private String getDeviceId() {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sp.getString(PREF_KEY_DEVICE_ID, "");
    }

    /**
     * When set, used instead of both server URLs (a local service in tests and the console).
     */
    private static String serverUrl;

    /**
     * Static, so it can be set before init and applies to every later request; passing null
     * restores the default choice.
     */
    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    private String getServerUrl() {
        // The override wins; otherwise debugEnv picks the test URL, and the production URL is used
        // in all other cases.
        return serverUrl != null ? serverUrl : debugEnv ? TEST_SERVER_URL : SERVER_URL;
    }

    private String getStreamKey() {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sp.getString(PREF_KEY_STREAM_KEY, "");
    }

    /**
     * Written once by init under the class lock; volatile, so getInstance on other threads sees
     * the fully built object.
     */
    private volatile static MambetSdkLibrary instance = null;

    /**
     * Returns null until init has run.
     */
    public static MambetSdkLibrary getInstance() {
        return instance;
    }

    /**
     * Registers for lifecycle callbacks so that resume and pause drive polling, and reloads the
     * persisted key and device id. packageVersion stays null if the package lookup fails. No check
     * is sent here; one is sent only when an activity resumes or a new key arrives.
     */
    private MambetSdkLibrary(Application app, int gameId, boolean debugEnv) {
        this.context = app;
        this.gameId = gameId;
        this.debugEnv = debugEnv;
        this.gson = new Gson();
        app.registerActivityLifecycleCallbacks(this);
        okHttpClient = new OkHttpClient.Builder().build();
        mainHandler = new Handler(context.getMainLooper());
        try {
            packageVersion = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        streamKey = getStreamKey();
        deviceId = getDeviceId();
    }

    /**
     * @param app    app
     * @param gameId 游戏id
     */
    public static void init(Application app, int gameId, boolean debugEnv) {
        // This check runs before the instance check, so calling init from a background thread
        // fails even when the instance already exists.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new AssertionError("should call init method on mainThread");
        }
        // Double-checked locking: later calls keep the first instance and ignore their own gameId
        // and debugEnv.
        if (instance == null) {
            synchronized (MambetSdkLibrary.class) {
                if (instance == null) {
                    instance = new MambetSdkLibrary(app, gameId, debugEnv);
                }
            }
        }
    }

    /**
     * 从intent中获取mambet信息，intent中包含mambet信息时使用
     *
     * @return mambet info
     */
    public static MambetInfo parseIntent(Intent intent) {
        // Missing extras come back as null; nothing is stored or applied until handleMambetInfo is
        // called.
        String token = intent.getStringExtra(KEY_STREAM_KEY);
        String deviceId = intent.getStringExtra(KEY_DEVICE_ID);
        return new MambetInfo(token, deviceId);
    }

    /**
     * 处理从intent中获取到的mambet信息
     *
     * @param intent 包含mambet信息的intent
     */
    public void handleIntent(Intent intent) {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new AssertionError("should call handle intent method on mainThread");
        }
        String token = intent.getStringExtra(KEY_STREAM_KEY);
        // An empty or absent key leaves the stored state untouched, so an ordinary launch intent
        // does not clear a saved key.
        if (!TextUtils.isEmpty(token)) {
            // The device id is assigned before setStreamKey, so the channel check that
            // setStreamKey sends at once carries the new id.
            deviceId = intent.getStringExtra(KEY_DEVICE_ID);
            SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            sp.edit().putString(PREF_KEY_DEVICE_ID, deviceId).apply();
            setStreamKey(token);
        }
    }

    /**
     * 处理从intent中获取到的mambet信息
     * 可以手动使用MambetSdkLibrary.parseIntent获取MambetInfo然后调用这个接口传入
     *
     * @param info MambetSdkLibrary.parseIntent得到的MambetInfo
     */
    public void handleMambetInfo(MambetInfo info) {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new AssertionError("should call handle intent method on mainThread");
        }
        // Same flow as handleIntent, with the values taken from the info object instead of intent
        // extras.
        String token = info.getStreamKey();
        if (!TextUtils.isEmpty(token)) {
            deviceId = info.getDeviceId();
            SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            sp.edit().putString(PREF_KEY_DEVICE_ID, deviceId).apply();
            setStreamKey(token);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Only the first resumed activity restarts polling. Removing the task first keeps a single
        // scheduleTask pending, and the immediate check refreshes isStreaming before the first
        // 30-second tick.
        if (resumedCount == 0 && !TextUtils.isEmpty(streamKey)) {
            mainHandler.removeCallbacks(scheduleTask);
            updateChannelStatus();
            mainHandler.postDelayed(scheduleTask, POLLING_INTERVAL);
        }
        resumedCount++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // When the last resumed activity pauses, polling stops and the partial batch is sent if
        // nothing is uploading. Otherwise the batch is kept for later. init usually runs while an
        // activity is already resumed and uncounted, so the count stops at 0.
        resumedCount = Math.max(resumedCount - 1, 0);
        synchronized (lock) {
            if (resumedCount == 0) {
                mainHandler.removeCallbacks(scheduleTask);
                if (currentEventBuilder != null && !uploading) {
                    uploadingAsync(currentEventBuilder.toString());
                    currentEventBuilder = null;
                }
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    /**
     * 上报自定义事件，数据会以json形式上报
     */
    public void pushEvent(String eventName, Parcelable data) {
        // Gson turns the payload into a JSON string, which then goes through the string overload.
        pushEvent(eventName, gson.toJson(data));
    }

    /**
     * 上报自定义事件，多个事件会拼装在一个请求中一起上报
     */
    public void pushEvent(String eventName, String eventValue) {
        // Events are dropped, not buffered, while there is no key or the last check did not report
        // streaming.
        if (TextUtils.isEmpty(streamKey) || !isStreaming) {
            return;
        }

        // The event is serialized with the current wall-clock time in milliseconds before the lock
        // is taken.
        String gameEvent = new GameEventBuilder(eventName, System.currentTimeMillis(), eventValue).toString();
        synchronized (lock) {
            // A new batch captures the package, stream id, version, account id and device id at
            // the moment its first event arrives.
            if (currentEventBuilder == null) {
                currentEventBuilder = new SdkEventBuilder(context.getPackageName(), streamId, streamKey, packageVersion, gameAccountId, deviceId);
            }
            // A true return is treated as the batch being complete: it is sent now if nothing is
            // uploading, otherwise it is queued, and the next event starts a fresh batch.
            if (currentEventBuilder.addEvent(gameEvent)) {
                if (!uploading) {
                    uploadingAsync(currentEventBuilder.toString());
                } else {
                    dataCacheQueue.add(currentEventBuilder);
                    // Once the cap is passed, the oldest queued batch is discarded so that the
                    // newest batches survive.
                    if (dataCacheQueue.size() > MAX_QUEUE_SIZE) {
                        dataCacheQueue.poll();
                    }
                    if (!uploading) {
                        SdkEventBuilder builder = dataCacheQueue.poll();
                        if (builder != null)
                            uploadingAsync(builder.toString());
                    }
                }
                currentEventBuilder = null;
            }
        }
    }

    private void setStreamKey(String streamKey) {
        synchronized (lock) {
            // The key swap and the cache clear share the lock, so no batch built under the old key
            // survives the change.
            this.streamKey = streamKey;
            clearCache();
        }
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        sp.edit().putString(PREF_KEY_STREAM_KEY, streamKey).apply();
        // Any pending poll is cancelled. An empty key stops streaming; any other key restarts
        // polling with an immediate check.
        mainHandler.removeCallbacks(scheduleTask);
        if (TextUtils.isEmpty(this.streamKey)) {
            isStreaming = false;
        } else {
            updateChannelStatus();
            mainHandler.postDelayed(scheduleTask, POLLING_INTERVAL);
        }
    }

    private void updateChannelStatus() {
        if (TextUtils.isEmpty(streamKey)) {
            return;
        }
        // Posts the key and the device id as JSON to the channel check path.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=UTF-8"), gson.toJson(new CheckChannelRequest(streamKey, deviceId)));
        final Request request = new Request.Builder().url(getServerUrl() + POLLING_PATH).post(body).build();
        final Call call = okHttpClient.newCall(request);
        requestStreamKeyMap.put(request, streamKey);
        call.enqueue(new Callback() {
            // A network failure leaves isStreaming and streamId as they were; the next poll tries
            // again.
            @Override
            public void onFailure(Call call, IOException e) {
                requestStreamKeyMap.remove(call.request());
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    if (null == response.body()) {
                        return;
                    }
                    try {
                        String content = response.body().string();
                        CheckChannelResponse checkResponse = gson.fromJson(content, CheckChannelResponse.class);
                        // OkHttp runs this callback on its own thread, so streamId and isStreaming
                        // are written off the main thread. Status 0 means not streaming, and any
                        // other value means streaming.
                        streamId = checkResponse.getStreamId();
                        isStreaming = checkResponse.getStatus() != 0;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (response.code() == 403 || response.code() == 401) {//403和401表示token失效了
                    //避免clear了一个新的点token
                    if (TextUtils.equals(requestStreamKeyMap.get(call.request()), streamKey))
                        setStreamKey("");
                }
                response.close();
                requestStreamKeyMap.remove(call.request());
            }
        });
    }

    /**
     * Sends one serialized batch. Its callback either retries the batch or, once it is done, sends
     * the next queued batch, so uploading stays true across the whole chain. With no key it resets
     * the flags and sends nothing, which also ends a pending retry after the key has been cleared.
     */
    private void uploadingAsync(final String sdkEventString) {
        if (TextUtils.isEmpty(streamKey)) {
            uploading = false;
            retryCount = 0;
            return;
        }

        uploading = true;
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=UTF-8"), sdkEventString);
        final Request request = new Request.Builder().url(getServerUrl() + String.format(EVENT_PATH, gameId)).post(body).build();
        Call call = okHttpClient.newCall(request);
        requestStreamKeyMap.put(request, streamKey);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // An IOException retries the same batch string with backoff.
                retrySend(sdkEventString);
                requestStreamKeyMap.remove(call.request());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The body is closed at once because the reply content is never read.
                if (response.body() != null) {
                    response.body().close();
                }
                if (response.isSuccessful()) {
                    // Success resets the retry counter for the next batch.
                    retryCount = 0;
                } else {
                    // An auth failure ends the chain without draining the queue.
                    if (response.code() == 403 || response.code() == 401) {//403和401表示token失效了
                        //避免clear了一个新的点token
                        if (TextUtils.equals(requestStreamKeyMap.get(call.request()), streamKey))
                            setStreamKey("");
                        uploading = false;
                        retryCount = 0;
                        return;
                    }
                    // Only these server errors are retried; any other failure drops the batch and
                    // moves on to the next one.
                    if (response.code() == 500 || response.code() == 502 || response.code() == 503 || response.code() == 504) {
                        retrySend(sdkEventString);
                        return;
                    } else
                        retryCount = 0;
                }
                // The chain continues with the oldest queued batch, and uploading stays true until
                // the queue is empty.
                if (!dataCacheQueue.isEmpty()) {
                    SdkEventBuilder builder = dataCacheQueue.poll();
                    if (builder != null)
                        uploadingAsync(builder.toString());
                } else {
                    uploading = false;
                }
                requestStreamKeyMap.remove(call.request());
            }
        });
    }

    /**
     * Schedules another attempt on the main thread; after 10 retries the batch is dropped and
     * uploading is cleared.
     */
    private void retrySend(final String sdkEventString) {
        if (retryCount >= MAX_RETRY_COUNT) {
            uploading = false;
            retryCount = 0;
            return;
        }
        // 随机1~4秒，再加上按重试次数递增的间隔，单位毫秒
        long retryTime = (long) ((Math.random() * RETRY_INTERVAL_RANDOM + 1 + retryCount * RETRY_INTERVAL) * 1000);
        // Example: for the third retry (retryCount 2) the delay is 1 to 4 s plus 10 s, giving
        // 11000 to just under 14000 ms.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The counter is raised when the retry fires, not when it is scheduled.
                retryCount++;
                uploadingAsync(sdkEventString);
            }
        }, retryTime);
    }

    /**
     * Poll tick on the main thread: it checks the channel, sends a partial batch if nothing is
     * uploading, and reposts itself every 30 s until onActivityPaused or setStreamKey removes it.
     */
    private final Runnable scheduleTask = new Runnable() {
        @Override
        public void run() {
            synchronized (lock) {
                updateChannelStatus();
                // Sending here delivers events from a batch that did not fill up within the
                // interval.
                if (currentEventBuilder != null && !uploading) {
                    uploadingAsync(currentEventBuilder.toString());
                    currentEventBuilder = null;
                }
            }
            mainHandler.postDelayed(scheduleTask, POLLING_INTERVAL);
        }
    };
}
