/*
 * Runs the detector once end to end for a person to watch. ShadowLog.stream sends every log line,
 * including the messages for Unity, to standard output, and this machine's disk sizes are
 * registered as the device's external storage before onCreate. It then prints each getter's
 * answer, plugs a pen in and out, and calls onDestroy.
 */
package com.Ixtatix.APPen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import com.unity3d.player.UnityPlayer;

/**
 * The start: plays the game's C# and the device, as Unity would, with this machine's disk as the
 * device's storage. Run it with mvn -q test -Dtest=UnityHostExample; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run() {
		ShadowLog.stream = System.out;
		File disk = new File(".");
		// registerStats takes counts of 4096-byte blocks, so each byte total is divided down and
		// cast to int.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(),
				(int) (disk.getTotalSpace() / 4096), (int) (disk.getFreeSpace() / 4096), (int) (disk.getUsableSpace() / 4096));
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();

		APPenDetectorActivity.onCreate(null);
		System.out.println("GetDeviceModelNumber: " + APPenDetectorActivity.GetDeviceModelNumber());
		System.out.println("GetDeviceManufacturer: " + APPenDetectorActivity.GetDeviceManufacturer());
		System.out.println("GetDeviceModel: " + APPenDetectorActivity.GetDeviceModel());
		System.out.println("GetFreeSpace: " + APPenDetectorActivity.GetFreeSpace() + " MB");

		plug(1, 1);
		// State 0 pulls the pen back out, so the run also prints the receiver's response to a
		// removal.
		plug(0, 1);
		APPenDetectorActivity.onDestroy();
	}

	private static void plug(int state, int microphone) {
		UnityPlayer.currentActivity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG)
				.putExtra("state", state).putExtra("microphone", microphone));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
