package net.talrilor.mobile.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Vibrator;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class WebAppInterfaceTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private NotificationManager notifications;
	private AudioManager audio;
	private final File soundsDir = new File(Environment.getExternalStorageDirectory(), "TalriLor/Custom_Sounds");
	private ActivityController<DisplayWebApp> controller;
	private DisplayWebApp activity;
	private WebAppInterface bridge;

	@Before
	public void logIn() {
		controller = App.login("5.2.0.1");
		activity = controller.get();
		bridge = App.bridge(activity);
		notifications = activity.getSystemService(NotificationManager.class);
		audio = activity.getSystemService(AudioManager.class);
	}

	private float playedVolume(int sound) throws ReflectiveOperationException {
		ShadowSoundPool soundPool = shadowOf((SoundPool) App.field(bridge, "soundPool"));
		return soundPool.getResourcePlaybacks(sound).get(0).leftVolume;
	}

	@Test
	public void ticketNotificationInBackgroundOpensTicketsOnResume() {
		controller.pause().stop();

		bridge.showNotification("TalriLor", "New ticket", "DEFAULT", "ticket", "t-1", "2");

		Notification notification = shadowOf(notifications).getNotification(0);
		assertEquals("talrilor", notification.getChannelId());
		assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("talrilor").getImportance());
		assertEquals(R.drawable.lz_ticket_transparent, notification.getSmallIcon().getResId());
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, notification.defaults);
		assertArrayEquals(bridge.vibratePattern, notification.vibrate);
		assertNull(shadowOf(notifications).getNotification(1));

		controller.restart().start().resume();

		assertNull(shadowOf(notifications).getNotification(0));
		assertEquals("javascript:selectView('tickets')", App.webView(activity).getLastLoadedUrl());
	}

	@Test
	public void chatNotificationOpensChatWithEscapedReference() {
		controller.pause().stop();
		bridge.setVibrateOnNotifications(0);

		bridge.showNotification("TalriLor", "Hi", "NONE", "chat", "visitor's chat");

		Notification notification = shadowOf(notifications).getNotification(0);
		assertEquals(R.drawable.lz_chat_transparent, notification.getSmallIcon().getResId());
		assertEquals(0, notification.defaults);
		assertNull(notification.vibrate);

		controller.restart().start().resume();

		assertEquals("javascript:openChatFromNotification('visitor\\u0027s\\u0020chat')",
				App.webView(activity).getLastLoadedUrl());
	}

	@Test
	public void noNotificationInForeground() {
		bridge.showNotification("TalriLor", "Hi", "DEFAULT", "chat", "v-1", "0");

		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void bundledSoundsPlayAtStreamVolume() throws Exception {
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0);
		float expected = (float) audio.getStreamVolume(AudioManager.STREAM_MUSIC)
				/ audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.8f;

		bridge.playSound("ticket", 0.8);
		bridge.playSound("beep", 0.8);

		assertEquals(expected, playedVolume(R.raw.ticket), 0.001);
		ShadowSoundPool soundPool = shadowOf((SoundPool) App.field(bridge, "soundPool"));
		assertTrue(soundPool.getResourcePlaybacks(R.raw.message).isEmpty());
		assertTrue(soundPool.getResourcePlaybacks(R.raw.ringtone).isEmpty());
	}

	@Test
	public void customSoundIsDownloadedPlayedAndRemovedThenBundledSoundAtSameVolume() throws Exception {
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0);
		String name = "7_---_bell.mp3";
		File custom = new File(soundsDir, name);

		bridge.downloadCustomSoundFile("http://localhost/sounds/bell.mp3", name);
		DownloadManager downloads = activity.getSystemService(DownloadManager.class);
		assertEquals("file://" + custom.getPath(), shadowOf(shadowOf(downloads).getRequest(0)).getDestination().toString());

		assertTrue(custom.createNewFile());
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(custom.getPath()), new ShadowMediaPlayer.MediaInfo());
		final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer mediaPlayer, ShadowMediaPlayer shadow) {
				player[0] = shadow;
			}
		});
		bridge.playCustomSoundFile(name, "ringtone", 0.8);
		assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
		player[0].invokeCompletionListener();
		assertEquals(ShadowMediaPlayer.State.END, player[0].getState());

		bridge.removeCustomSoundFile(name);
		assertFalse(custom.exists());
		bridge.playCustomSoundFile(name, "ringtone", 0.8);
		assertEquals(player[0].getLeftVolume(), playedVolume(R.raw.ringtone), 0.001);
	}

	@Test
	public void customSoundNamesLeavingTheirFolderAreRefused() throws Exception {
		File outside = new File(soundsDir.getParentFile(), "x_---_keep.mp3");
		assertTrue(outside.createNewFile());

		bridge.downloadCustomSoundFile("http://localhost/sounds/x.mp3", "../x_---_keep.mp3");
		bridge.removeCustomSoundFile("../x_---_keep.mp3");

		assertEquals(0, shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount());
		assertTrue(outside.exists());
	}

	@Test
	public void deviceActionsVibrateToastAndOpenLinks() {
		bridge.vibrateDevice();
		assertArrayEquals(bridge.vibratePattern, shadowOf(activity.getSystemService(Vibrator.class)).getPattern());

		bridge.showToast("Saved");
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());

		bridge.openExternalBrowser("http://localhost/help");
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://localhost/help", browser.getDataString());

		bridge.openFile("http://localhost/files/a.pdf");
		assertEquals("http://localhost/files/a.pdf", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void silentRingerModeDoesNotVibrate() {
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);

		bridge.vibrateDevice();

		assertFalse(shadowOf(activity.getSystemService(Vibrator.class)).isVibrating());
	}

	@Test
	public void phoneCallsDialOrUseSkype() {
		bridge.startPhoneCall("tel:", "12345");
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:12345", dial.getDataString());

		bridge.startPhoneCall("skype:", "operator1");
		assertEquals("market://details?id=com.skype.raider", shadowOf(activity).getNextStartedActivity().getDataString());

		PackageInfo skype = new PackageInfo();
		skype.packageName = "com.skype.raider";
		shadowOf(context.getPackageManager()).installPackage(skype);
		bridge.startPhoneCall("skype:", "operator1");
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals("skype:operator1?call", call.getDataString());
		assertEquals("com.skype.raider", call.getComponent().getPackageName());
	}
}
