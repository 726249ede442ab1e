/*
 * Drives APPenDetectorActivity's static hooks under Robolectric and checks what they send to
 * Unity, read back from the log lines that UnityPlayer.UnitySendMessage writes as
 * Object.Method(message). setUp fixes the Build values and the external-storage stats, installs a
 * built activity as UnityPlayer.currentActivity and calls onCreate, so every test starts after
 * onCreate's four messages. tearDown calls onDestroy unless a test already did. Headset broadcasts
 * go through that activity, and the main looper is idled so the receiver runs before any
 * assertion.
 */
package com.Ixtatix.APPen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import com.unity3d.player.UnityPlayer;

/**
 * Plays the game as it calls the hooks: Unity's activity first, then onCreate, onDestroy last.
 */
@RunWith(RobolectricTestRunner.class)
public class APPenDetectorActivityTest {

	private AudioManager audioManager;
	/**
	 * Set by a test that calls onDestroy itself, so tearDown does not call it a second time.
	 */
	private boolean destroyed = false;

	@Before
	public void setUp() {
		ShadowBuild.setDevice("pen_device");
		ShadowBuild.setManufacturer("Ixtatix");
		ShadowBuild.setModel("APPen One");
		// 1,000,000 available 4096-byte blocks: 4,096,000,000 bytes, past the int range.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000000, 1000000, 1000000);
		// Assigned before onCreate, matching the order of hooks the class comment gives.
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		audioManager = (AudioManager) UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);
		APPenDetectorActivity.onCreate(null);
	}

	@After
	public void tearDown() {
		if (!destroyed) {
			APPenDetectorActivity.onDestroy();
		}
	}

	/** What reached Unity's game objects, in order. */
	private static List<String> sentToUnity() {
		List<String> messages = new ArrayList<String>();
		// ShadowLog keeps every Log call made during the test; only the UnityPlayer tag carries
		// game messages.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
			messages.add(item.msg);
		}
		return messages;
	}

	private static void plug(Intent intent) {
		UnityPlayer.currentActivity.sendBroadcast(intent);
		// The broadcast is delivered on the main looper, so idling it runs the receiver before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent headsetPlug(int state, int microphone) {
		return new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state).putExtra("microphone", microphone);
	}

	@Test
	public void onCreateReportsDeviceAndDiskSpace() {
		assertEquals(Arrays.asList(
				"APPenDetector.SetDeviceModelNumber(pen_device)",
				"APPenDetector.SetDeviceManufacturer(Ixtatix)",
				"APPenDetector.SetDeviceModel(APPen One)",
				"APPenDetector.SetDiskSpace(3906.0)"), sentToUnity());
	}

	@Test
	public void gettersAnswerBuildValuesAndLogThem() {
		assertEquals("pen_device", APPenDetectorActivity.GetDeviceModelNumber());
		assertEquals("Ixtatix", APPenDetectorActivity.GetDeviceManufacturer());
		assertEquals("APPen One", APPenDetectorActivity.GetDeviceModel());
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("APPen");
		// Each getter logs once under this tag and onCreate adds nothing to it, so the third entry
		// belongs to GetDeviceModel.
		assertEquals(3, logs.size());
		assertEquals("GetDeviceModel: APPen One", logs.get(2).msg);
	}

	@Test
	public void freeSpaceIsWholeMegabytesWithoutIntOverflow() {
		// 4,096,000,000 / 1,048,576 = 3906.25, truncated to 3906 whole megabytes.
		assertEquals(3906, APPenDetectorActivity.GetFreeSpace());
	}

	@Test
	public void penInSendsTrueAndMaxesMusicVolume() {
		// Volume starts at zero, so reaching the maximum shows that the plug raised it.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		plug(headsetPlug(1, 1));
		assertTrue(sentToUnity().contains("APPenDetector.APPenConnectionStatusChanged(true)"));
		assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
				audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void headsetWithoutMicrophoneSendsFalseAndLeavesVolume() {
		// A nonzero level makes an unchanged volume detectable.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		plug(headsetPlug(1, 0));
		assertTrue(sentToUnity().contains("APPenDetector.APPenConnectionStatusChanged(false)"));
		assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void plugLackingAnExtraLogsErrorAndSendsNothing() {
		// The microphone extra is left out.
		plug(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		// Four is just onCreate's messages, so the broadcast added none.
		assertEquals(4, sentToUnity().size());
		assertEquals(Log.ERROR, ShadowLog.getLogsForTag("APPenDetectorActivity").get(0).type);
	}

	@Test
	public void afterOnDestroyPlugSendsNothing() {
		APPenDetectorActivity.onDestroy();
		destroyed = true;
		plug(headsetPlug(1, 1));
		assertEquals(4, sentToUnity().size());
	}
}
