/*
 * Runs every test once for each of the two activities and checks what they tell Unity about
 * headset plugs, volume keys and dialog buttons. Unity's messages are read back from the log lines
 * that the UnityPlayer stub writes under the tag "Unity". The start method must run first in each
 * test, because it sets controller, activity and audio. The plug, press and call helpers then
 * drive the activity. The plug helper sleeps on the real clock, so timings in milliseconds shape
 * which events the activity forwards.
 */
package jp.co.cyroRia.FPTsukuren1419;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.melvinor.android.iamgod.AndroidInterfaceCapTsukuren1419;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLog;

/** Each feature of both activities, started from their launcher intents, with Unity's messages read from the stand-in's log. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AndroidInterfaceTest {
	/**
	 * These are the log form gameObject.method(message) that the stub's UnitySendMessage writes.
	 */
	private static final String OUT = "SoundEnvInterface.OnHeadPhonePluggedOut()";
	private static final String IN = "SoundEnvInterface.OnHeadPhonePluggedIn()";
	private static final String PRESSED = "SoundEnvInterface.OnVolumeButtonPressed()";

	/**
	 * The name pattern {0} puts the activity class into each test's name.
	 */
	@Parameters(name = "{0}")
	public static List<Object[]> activities() {
		return Arrays.asList(new Object[][] {{AndroidInterface1419.class}, {AndroidInterfaceCapTsukuren1419.class}});
	}

	private final Class<? extends Activity> type;
	/**
	 * The controller, activity and audio fields stay null until start sets them.
	 */
	private ActivityController<? extends Activity> controller;
	private Activity activity;
	private AudioManager audio;

	public AndroidInterfaceTest(Class<? extends Activity> type) {
		this.type = type;
	}

	/** Starts the activity as Android does, from its launcher intent, through to window focus. */
	private void start(boolean wiredHeadsetOn) {
		Context app = RuntimeEnvironment.getApplication();
		// The headset state is set before the activity is built, so anything the activity reads at
		// creation already sees it.
		app.getSystemService(AudioManager.class).setWiredHeadsetOn(wiredHeadsetOn);
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// Only activities that the manifest exposes to the launcher are returned. A class without
		// that filter falls through to the AssertionError below.
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
			if (info.activityInfo.name.equals(type.getName())) {
				controller = Robolectric.buildActivity(type, main.setClassName(info.activityInfo.packageName, info.activityInfo.name));
				// setup runs create, start and resume. Window focus is given as well, because the
				// second test shows that headset events are forwarded only while the activity has
				// focus.
				activity = controller.setup().windowFocusChanged(true).get();
				audio = activity.getSystemService(AudioManager.class);
				return;
			}
		}
		throw new AssertionError("no launcher intent for " + type.getName());
	}

	/** Plugs the headset in or out after a real pause: the activities time events by the real clock. */
	private void plug(long afterMillis, boolean in) throws InterruptedException {
		Thread.sleep(afterMillis);
		audio.setWiredHeadsetOn(in);
		// The state extra is 1 for plugged in and 0 for out.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", in ? 1 : 0));
		// Idling the main looper delivers the queued broadcast before the helper returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void press(int keyCode) {
		// Only a key-down event is dispatched, with no matching key-up.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	/** Calls a public method by name, as Unity does. */
	private void call(String method, String... args) throws Exception {
		// Every parameter is typed String, so only public methods whose parameters are all strings
		// can be found. A failure inside the method surfaces as InvocationTargetException.
		Class<?>[] types = new Class<?>[args.length];
		Arrays.fill(types, String.class);
		type.getMethod(method, types).invoke(activity, (Object[]) args);
	}

	private static List<String> logged(String tag) {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	@Test
	public void launchedActivityTellsUnityOfHeadsetPlugs() throws Exception {
		start(true);
		plug(60, false);
		// Pausing and resuming between plugs checks that events still arrive after a resume.
		controller.pause().resume();
		plug(60, true);
		// The plug state at launch is not reported; only the later changes are.
		assertEquals(Arrays.asList(OUT, IN), logged("Unity"));
	}

	@Test
	public void headsetEventsSendTheirStateDropCloseOnesAndAreSentOnlyWithFocus() throws Exception {
		start(false);
		plug(60, true);
		// This unplug comes 0 ms after the last event, so it is dropped. The next plug-in is still
		// reported even though its state equals the last one sent.
		plug(0, false);
		plug(60, true);
		controller.windowFocusChanged(false);
		// This event happens without focus and sends nothing, which gives three INs in total.
		plug(60, false);
		controller.windowFocusChanged(true);
		plug(60, true);
		assertEquals(Arrays.asList(IN, IN, IN), logged("Unity"));
	}

	@Test
	public void volumeKeysRaiseTheMusicVolumeAndAreSentToUnity() {
		start(false);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		press(KeyEvent.KEYCODE_VOLUME_UP);
		// The volume goes from 3 to 4, so the up key raised the music stream by exactly one step.
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		press(KeyEvent.KEYCODE_VOLUME_DOWN);
		// A non-volume key sends nothing, so only the two volume presses are logged.
		press(KeyEvent.KEYCODE_A);
		assertEquals(Arrays.asList(PRESSED, PRESSED), logged("Unity"));
	}

	@Test
	public void audioFocusIsRequestedForMusicAndAbandoned() throws Exception {
		start(false);
		ShadowAudioManager shadow = shadowOf(audio);
		call("setAudioFocus");
		assertEquals(AudioManager.STREAM_MUSIC, shadow.getLastAudioFocusRequest().streamType);
		assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadow.getLastAudioFocusRequest().durationHint);
		// Abandoning first with a real listener makes the null check below meaningful. Otherwise
		// null could also mean nothing was abandoned.
		audio.abandonAudioFocus(focusChange -> {});
		call("restoreAudioFocus");
		assertNull(shadow.getLastAbandonedAudioFocusListener());
	}

	@Test
	public void setMuteOffUnmutesMusic() throws Exception {
		start(false);
		// The stream starts muted so that the assertion proves SetMuteOFF changed it.
		shadowOf(audio).setIsStreamMute(AudioManager.STREAM_MUSIC, true);
		call("SetMuteOFF");
		assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void generatePopShowsThreeButtonsThatEachSendTheirResult() throws Exception {
		start(false);
		call("GeneratePop", "Title", "Message", "Yes", "No", "Next");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		ShadowAlertDialog shadow = shadowOf(dialog);
		assertEquals("Title", shadow.getTitle().toString());
		assertEquals("Message", shadow.getMessage().toString());
		assertFalse(shadow.isCancelable());
		assertFalse(shadow.isCancelableOnTouchOutside());
		// Positive, neutral and negative buttons carry the three labels in order and send results
		// 0, 1 and 2.
		int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE};
		String[] labels = {"Yes", "No", "Next"};
		for (int i = 0; i < buttons.length; i++) {
			assertEquals(labels[i], dialog.getButton(buttons[i]).getText().toString());
			dialog.getButton(buttons[i]).performClick();
			// Idling after each click lets the click's message be delivered before the next button
			// is pressed.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(Arrays.asList("SoundEnvInterface.SetResult(0)", "SoundEnvInterface.SetResult(1)",
				"SoundEnvInterface.SetResult(2)"), logged("Unity"));
	}

	@Test
	public void onlyAndroidInterface1419LogsItsState() throws Exception {
		start(true);
		plug(60, false);
		plug(0, true);
		press(KeyEvent.KEYCODE_A);
		// Only AndroidInterface1419 writes under the tag "AndroidInterface"; the other activity is
		// expected to log nothing there.
		List<String> expected = type == AndroidInterface1419.class
				? Arrays.asList("first false", "Resume!!", "first false", "isHeadPhonePluggedOut false", "Button isHeadPhonePluggedOut true")
				: Arrays.asList();
		assertEquals(expected, logged("AndroidInterface"));
	}
}
