/*
 * Tests the path from the push service through GcmBroadcastReceiver. A registration broadcast
 * stores the device id that the page then reads, and a message arriving while the web app is
 * stopped becomes a notification that opens the chat on resume.
 */
package net.talrilor.mobile.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/* as the push service sends it */
	private void push(Intent intent) {
		// Idling the main looper delivers the broadcast, and the local rebroadcast it causes,
		// before the test asserts.
		context.sendBroadcast(intent.addCategory("net.talrilor.mobile.client"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void registrationGivesDeviceIdToPage() {
		WebAppInterface bridge = App.bridge(App.launch());
		// Nothing is stored yet, so the page reads empty text.
		assertEquals("", bridge.loadDeviceId());

		push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "device-1"));

		assertEquals("device-1", bridge.loadDeviceId());
	}

	@Test
	public void pushMessageInBackgroundBecomesNotificationThatOpensChat() {
		ActivityController<DisplayWebApp> controller = App.login("5.2.0.1").pause().stop();

		push(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("receiver", "v1").putExtra("type", "1").putExtra("message", "Hello operator"));

		NotificationManager notifications = controller.get().getSystemService(NotificationManager.class);
		assertEquals("Hello operator",
				shadowOf(notifications).getNotification(0).extras.getString("android.text"));
		controller.restart().start().resume();
		// The message's receiver extra, v1, is expected to reach the page on resume.
		assertEquals("javascript:openChatFromNotification('v1')", App.webView(controller.get()).getLastLoadedUrl());
	}
}
