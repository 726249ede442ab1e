/*
 * Bridges a Unity game to Android. onCreate, which reads Unity's current activity, copies the
 * device's build identifiers and its free external storage into static fields, sends each one to
 * the Unity object "APPenDetector", and registers a receiver for headset plug broadcasts. That
 * receiver counts a plug event as the pen being connected only when it reports a plugged state
 * with a microphone. It then posts that status to Unity. onDestroy unregisters the receiver that
 * onCreate registered.
 */
package com.Ixtatix.APPen;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.util.Log;

import java.io.File;

import com.unity3d.player.UnityPlayer;

public class APPenDetectorActivity {
 
	/**
	 * These three fields hold their own names as text until onCreate overwrites them with Build
	 * values, so a getter called earlier returns that name.
	 */
	private static               String     DeviceModelNumber  = "DeviceModelNumber";
	private static               String     DeviceManufacturer = "DeviceManufacturer";
	private static               String     DeviceModel        = "DeviceModel";
	/**
	 * Stays -1 until onCreate runs, and it stores the whole megabyte count from GetFreeSpace as a
	 * float.
	 */
	private static               float      FreeSpace          = -1;
			
	public static String GetDeviceModelNumber () 
	{
		Log.w ("APPen", "GetDeviceModelNumber: " + DeviceModelNumber);
		return DeviceModelNumber;
	} 
	
	public static String GetDeviceManufacturer() {
		Log.w ("APPen", "GetDeviceManufacturer: " + DeviceManufacturer);
		return DeviceManufacturer;
	}
	
	public static String GetDeviceModel() {
		Log.w ("APPen", "GetDeviceModel: " + DeviceModel);
		return DeviceModel;
	}
	
	// Free space on external storage, in megabytes
	public static long GetFreeSpace() {
		File externalDir = Environment.getExternalStorageDirectory();
	    StatFs stat = new StatFs(externalDir.getPath());
	    // The cast to long happens before the multiply so the product cannot overflow int. For
	    // example, 4096-byte blocks times 262144 blocks gives 1073741824 bytes, and dividing by
	    // 1048576 gives 1024 MB, rounded down.
	    long bytesAvailable = (long)stat.getBlockSize() * stat.getAvailableBlocks();
	    return bytesAvailable / 1048576;
	}
	
	private static final String TAG = "APPenDetectorActivity";
	private static Context appContext;
	private static Activity activity;

	public static void onCreate (Bundle savedInstanceState) {
		activity = UnityPlayer.currentActivity;
		appContext = activity.getApplicationContext();
		// The receiver is created even when the context is null, but it is only registered when
		// the context is present.
		mHeadsetReceiver = new HeadsetReceiver();
		if (appContext != null) {
			mHeadsetReceiver.SetAudioManager((AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE));
			IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
			appContext.registerReceiver(mHeadsetReceiver, filter);
		} else {
			Log.w("APPen",  "Context is null");
		}
		DeviceModelNumber  = android.os.Build.DEVICE;
		DeviceManufacturer = android.os.Build.MANUFACTURER;
		DeviceModel        = android.os.Build.MODEL;
		FreeSpace          = GetFreeSpace();
		UnityPlayer.UnitySendMessage ("APPenDetector", "SetDeviceModelNumber", DeviceModelNumber);
		UnityPlayer.UnitySendMessage ("APPenDetector", "SetDeviceManufacturer", DeviceManufacturer);
		UnityPlayer.UnitySendMessage ("APPenDetector", "SetDeviceModel", DeviceModel);
		// String concatenation of the float sends text such as "1024.0".
		UnityPlayer.UnitySendMessage ("APPenDetector", "SetDiskSpace", "" + FreeSpace);
	}

	protected static void onDestroy() {
		if (appContext != null) {
			// Unregister our HeadSetReceiver
			appContext.unregisterReceiver(mHeadsetReceiver);
		} else {
			Log.w("APPen", "Context is null");
		}
		mHeadsetReceiver = null;
	}
	
	private static HeadsetReceiver  	mHeadsetReceiver = null;

	static class HeadsetReceiver extends BroadcastReceiver {
		
		private AudioManager m_AudioManager = null ;

		private HeadsetReceiver() {}

		public void SetAudioManager(AudioManager audioM)
		{
			m_AudioManager = audioM;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Integer state = null;
			Integer microphone = null;

			if (intent.hasExtra("state")) {
				state = intent.getIntExtra("state", 0);
			}

			if (intent.hasExtra("microphone")) {
				microphone = intent.getIntExtra("microphone", 0);
			}

			// Both extras must be present. If either one is missing, only the error is logged and
			// Unity is not told.
			if (state != null && microphone != null) {
				// Unplugging (state 0) gives false, which is also reported to Unity.
				final Boolean connected = state.equals(1) && microphone.equals(1);
				Log.v(TAG, "APPen is connected: " + connected);

				// Set the music stream volume to its maximum while the pen is plugged in
				if (connected){
			        // Flag 0 asks for no volume UI to be shown.
			        m_AudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, m_AudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
				}
				// The send is queued on the main looper. Since connected is final, the Runnable
				// can capture it, and Boolean.toString gives "true" or "false".
				new Handler(Looper.getMainLooper()).post(new Runnable() { 
					  @Override
					  public void run() {
						  UnityPlayer.UnitySendMessage ("APPenDetector", "APPenConnectionStatusChanged", connected.toString());
					  }
				});
			}
			else
			{
				Log.e(TAG, "Error: ACTION_HEADSET_PLUG intent did not provide enough informations");
			}
			
		}
	}
}
