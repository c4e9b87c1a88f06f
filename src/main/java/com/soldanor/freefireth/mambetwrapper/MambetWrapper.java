/*
 * Bridges a game engine to the Mambet SDK through static state. setActivity must come first, since
 * nearly every entry point returns silently while _Activity is null. Most SDK and voice calls are
 * wrapped in Runnables posted with runOnUiThread, and failures are swallowed. init runs _init on
 * the UI thread, which initializes the SDK once, sets _inited and delivers an intent saved earlier
 * by handleintent. pushEvent and setAccountID run only after that. The voice-sender methods create
 * the sender lazily and report audio sends and status changes back as named string messages
 * through the messenger.
 */
package com.soldanor.freefireth.mambetwrapper;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.google.gson.Gson;
import com.obriren.gamesdk.MambetInfo;
import com.obriren.gamesdk.MambetSdkLibrary;
import com.obriren.gamesdk.VoiceDataSender;

public class MambetWrapper {
    /**
     * Both the callback and the sender are created once, in the first VoiceDataSender_Start run,
     * and reused afterward. Until then the send and mic methods do nothing.
     */
    private static FFStatusCallback _StatusCallback;
    private static VoiceDataSender _VoiceDataSender;

    private static IUnityMessenger _Messenger;
	public static String UnitySendMessageGameObjectName;

	/**
	 * _init and the after-init branch of handleintent use this without a null check, so they rely
	 * on setActivity having run.
	 */
	private static Activity _Activity;

	/**
	 * Set only on the UI thread, after MambetSdkLibrary.init returns normally. If init throws, it
	 * stays false and a later init call tries again.
	 */
	private static boolean _inited;

	/**
	 * Holds at most one pending intent result and is cleared once _init hands it to the SDK.
	 */
	private static MambetInfo _info;

	/**
	 * Before init the intent is parsed and held in _info, so _init can pass it on once the SDK is
	 * running. After init it goes to the live instance on the UI thread. A second intent before init
	 * replaces the first.
	 */
	public static void handleintent(final Intent intent){
		if(!_inited){
			_info = MambetSdkLibrary.parseIntent(intent);
		}else if(MambetSdkLibrary.getInstance()!=null){
			// handleIntent must run on the main thread, as _init does.
			_Activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try{
						// Any Throwable from the SDK is swallowed, so a bad intent never reaches
						// the caller.
						MambetSdkLibrary.getInstance().handleIntent(intent);
					}catch(Throwable x){

					}
				}
			});
		}
	}

	/**
	 * The Gson instances are created on first use. The two AudioDataSent objects are reused and
	 * overwritten on every call, so each JSON message carries only the current id and length, and
	 * one object per path keeps the byte and float reports apart.
	 */
	private static Gson gsonUnity; 
	private static Gson gsonExternal;
	private static AudioDataSent unityAudioDataSent = new AudioDataSent();
	private static AudioDataSent externalAudioDataSent = new AudioDataSent();




	/**
	 * Runs on the calling thread rather than the UI thread. The report is sent even if
	 * sendAudioData threw, and length is the whole array size regardless of offset, so a 4096-byte
	 * array sent from offset 1024 reports 4096.
	 */
	public static void VoiceDataSender_SendAudioData(int channels, int rate, int bits, byte[] data, int offset, int id)
	{
		if(_VoiceDataSender == null)
			return;
		
		try
		{
			_VoiceDataSender.sendAudioData(channels, rate, bits, data, offset);
		}
		catch(Throwable ignored){}

		if(gsonExternal == null){
			gsonExternal = new Gson();
		}
		externalAudioDataSent.id = id;
		externalAudioDataSent.length = data.length;
		String str = gsonExternal.toJson(externalAudioDataSent);

		if(_Messenger != null){
			_Messenger.Send(UnitySendMessageGameObjectName,"ExternalAudioDataSent",str);
		}

	}
	/**
	 * Here length counts float samples rather than bytes, and the report uses the
	 * "UnityAudioDataSent" method name.
	 */
	public static void VoiceDataSender_SendUnityAudioData(int channels, int rate, float[] data, int id)
	{
		if(_VoiceDataSender==null)
			return;
		
		try
		{
			_VoiceDataSender.sendUnityAudioData(channels, rate, data);
		}
		catch(Throwable ignored){}

		if(gsonUnity == null){
			gsonUnity = new Gson();
		}
		unityAudioDataSent.id = id;
		unityAudioDataSent.length = data.length;
		String str = gsonUnity.toJson(unityAudioDataSent);

		if(_Messenger != null){
			_Messenger.Send(UnitySendMessageGameObjectName,"UnityAudioDataSent",str);
		}
	}
	
	/**
	 * debug_mode takes effect only on the call that creates the sender, because later starts reuse
	 * the existing instance.
	 */
	public static void VoiceDataSender_Start(final boolean debug_mode)
	{
		if(_Activity == null)
			return;
		
		_Activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(_StatusCallback == null)
					_StatusCallback = new FFStatusCallback();
				
				if(_VoiceDataSender == null)
					_VoiceDataSender = new VoiceDataSender(_StatusCallback, debug_mode);
				
				try
				{
					_VoiceDataSender.start(_Activity);
				}
				catch(Throwable ignored){}
			}
		});
	}
	
	/**
	 * The sender instance is kept after stopping, so a later start reuses it.
	 */
	public static void VoiceDataSender_Stop()
	{
		if(_Activity == null)
			return;
		
		_Activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					if(_VoiceDataSender != null)
						_VoiceDataSender.stop();
				}
				catch(Throwable ignored){}
			}
		});
	}
	
	/**
	 * Does nothing before VoiceDataSender_Start has created the sender.
	 */
	public static void VoiceDataSender_RequestMic()
	{
		if(_Activity == null)
			return;
		
		_Activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(_VoiceDataSender == null)
					return;
				
				try
				{
					_VoiceDataSender.requestMic();
				}
				catch(Throwable ignored){}
			}
		});
	}
	public static void VoiceDataSender_ReleaseMic()
	{
		if(_Activity == null)
			return;
		
		_Activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(_VoiceDataSender == null)
					return;
				
				try
				{
					_VoiceDataSender.releaseMic();
				}
				catch(Throwable ignored){}
			}
		});
	}

	/**
	 * _init is also posted with runOnUiThread, so an event pushed after init is handled after the
	 * init attempt and sees its _inited value.
	 */
	public static void pushEvent(String event, String event_id)
	{
		if(_Activity == null)
			return;

		_Activity.runOnUiThread(_pushEvent(event, event_id));
	}
	public static void setAccountID(String accountID)
	{
		if(_Activity == null)
			return;

		_Activity.runOnUiThread(_setAccountID(accountID));
	}
	public static void setActivity(final Activity activity)
	{
		_Activity = activity;
	}
	
	/**
	 * Passes the activity's Application to the SDK rather than the activity itself.
	 */
	public static void init(final int game_id, final boolean debug)
	{
		if(_Activity == null)
			return;

		_init(_Activity.getApplication(), game_id, debug);
	}

	public static boolean inited(){
		return _inited;
	}
	
	public static void setUnityMessenger(IUnityMessenger messenger)
	{
		_Messenger = messenger;
	}
	
	public static void setUnitySendMessageGameObjectName(String name)
	{
		UnitySendMessageGameObjectName = name;
	}

	public static void onConnectChanged(final boolean connected)
	{
		if(_Activity == null)
		{
			return;
		}
		
		_Activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(_Messenger == null)
					return;
				// The flag is sent as the lowercase text "true" or "false".
				_Messenger.Send(UnitySendMessageGameObjectName, "onConnectChanged", ("" + connected).toLowerCase());
			}
		});
	}
	
	public static void onMicFocusChanged(final boolean hasFocus)
	{
		if(_Activity == null)
		{
			return;
		}
		
		_Activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(_Messenger == null)
					return;
				_Messenger.Send(UnitySendMessageGameObjectName, "onMicFocusChanged", ("" + hasFocus).toLowerCase());
				
			}
		});
	}
	/**
	 * The pending _info is cleared after delivery even if handleMambetInfo throws, so it is
	 * delivered at most once.
	 */
	public static void _init(final Application application, final int game_id, final boolean debug)
	{
		_Activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(application == null)
					return;
				if(_inited){
					return;
				}
				try
				{
					MambetSdkLibrary.init(application, game_id, debug);
					_inited = true;
					if(_info!=null && MambetSdkLibrary.getInstance() != null){
						try{
							MambetSdkLibrary.getInstance().handleMambetInfo(_info);
						}catch(Throwable ignored){}
						_info = null;
					}
				}
				catch(Throwable ignored){}
			}
		});
	}
	/**
	 * Returns a Runnable so that the _inited check runs on the UI thread when the task executes,
	 * not when pushEvent is called.
	 */
	private static Runnable _pushEvent(final String event, final String event_id){
		return new Runnable(){
			public void run(){
				if(!_inited){
					return;
				}
				if(MambetSdkLibrary.getInstance() != null)
				{
					try
					{
						MambetSdkLibrary.getInstance()
							.pushEvent(event, event_id);
					}
					catch(Throwable ignored){}
				}
			}
		};
	}

	/**
	 * This uses the same deferred check as _pushEvent, so an account ID set before a successful
	 * init is dropped rather than queued.
	 */
	private static Runnable _setAccountID(final String accountID){
		return new Runnable(){
			public void run(){
				if(!_inited){
					return;
				}
				if(MambetSdkLibrary.getInstance() != null)
				{
					try
					{
						MambetSdkLibrary.getInstance()
							.setCurrentAccountID(accountID);
					}
					catch(Throwable ignored){}
				}
			}
		};
	}
}
