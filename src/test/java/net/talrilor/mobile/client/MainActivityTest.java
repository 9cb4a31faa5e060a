/*
 * Robolectric tests of MainActivity's start paths: the launcher intent, a stored device id,
 * TIMEOUT and LOGOUT start data, and a start that is not the task root. start builds the activity
 * with the given text as its intent data.
 */
package net.talrilor.mobile.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private MainActivity start(String data) {
		return Robolectric.buildActivity(MainActivity.class,
				new Intent(context, MainActivity.class).setData(Uri.parse(data))).setup().get();
	}

	@Test
	public void launcherShowsLoginPageAndAsksForDeviceId() {
		// The intent is resolved from the package, so this also checks that MainActivity is the
		// app's launch activity.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage("net.talrilor.mobile.client");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		assertEquals("file:///android_asset/www/index.html", App.webView(main).getLastLoadedUrl());
		// With no device id stored, the first started service is the registration request, aimed
		// at the push service package and carrying the app and sender extras.
		Intent register = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("com.google.android.gms", register.getPackage());
		assertTrue(register.hasExtra("app") && register.hasExtra("sender"));
	}

	@Test
	public void storedDeviceIdIsNotAskedForAgain() {
		// A stored id makes loadDeviceId non-empty, so no registration is started.
		context.getSharedPreferences("gcmPreferences", Context.MODE_PRIVATE).edit()
				.putString("gcm_registration_id", "device-1").commit();

		App.launch();

		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void timeoutShowsErrorOverLoginPage() {
		MainActivity main = start("TIMEOUT");

		assertEquals("file:///android_asset/www/index.html", App.webView(main).getLastLoadedUrl());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(context.getString(R.string.error_while_loading), shadowOf(dialog).getMessage());
	}

	@Test
	public void logoutKeepsOrientationForNextLogin() {
		MainActivity main = start("LOGOUT$$$horizontal");

		// openChatView joins the address, the server version and the orientation kept from LOGOUT
		// with $$$, then finishes MainActivity.
		App.bridge(main).openChatView(App.ADDRESS, "5.2.0.1");

		assertEquals(App.ADDRESS + "$$$5.2.0.1$$$horizontal", App.startedBy(main, DisplayWebApp.class).getDataString());
		assertTrue(main.isFinishing());
	}

	@Test
	public void notificationOverRunningWebAppFinishesAtOnce() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		// Set before create runs, because onCreate checks isTaskRoot first.
		shadowOf(controller.get()).setIsTaskRoot(false);

		controller.create();

		assertTrue(controller.get().isFinishing());
		// No layout was set, so the web view cannot be found.
		assertNull(controller.get().findViewById(R.id.webview));
	}
}
