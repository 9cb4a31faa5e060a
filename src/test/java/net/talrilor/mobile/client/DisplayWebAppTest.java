/*
 * Robolectric tests of the logged-in web app screen. Each test starts from App.login, so
 * DisplayWebApp is built from the intent that MainActivity started. The tests cover the loaded URL
 * and cache clearing, the page-finished and timeout paths, and answers to JavaScript dialogs and
 * console messages. They also cover the back and logout round trip, background notifications,
 * cleanup on destroy, and wake lock release. Preferences persist within a test, so later logins
 * see what earlier ones stored.
 */
package net.talrilor.mobile.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class DisplayWebAppTest {

	/**
	 * URL DisplayWebApp is expected to load: the login address followed by the appOs and pps
	 * parameters, joined exactly as written here.
	 */
	private static final String WEB_APP = App.ADDRESS + "&appOs=android&&pps=android";

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Preferences file where the tests expect the server version under the address without its
	 * query, and the app version code under clientVersionCode.
	 */
	private final SharedPreferences domStorage = context.getSharedPreferences("domStorageFile", 0);

	private static WebView webView(DisplayWebApp activity) {
		return (WebView) activity.findViewById(R.id.webview);
	}

	private static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling the main looper runs the button's click handling before the test checks the
		// result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The one-element array lets the anonymous receiver record the result; tests reuse the same
	 * array across calls.
	 */
	private static JsResult jsResult(final boolean[] confirmed) {
		return new JsResult(new JsResult.ResultReceiver() {
			@Override
			public void onJsResultComplete(JsResult result) {
				confirmed[0] = result.getResult();
			}
		});
	}

	@Test
	public void loginOpensWebAppAndKeepsServerVersion() {
		DisplayWebApp activity = App.login("5.2.0.1").get();

		ShadowWebView shadowWebView = App.webView(activity);
		assertEquals(WEB_APP, shadowWebView.getLastLoadedUrl());
		// A first login finds no stored server version, so the cache is cleared.
		assertTrue(shadowWebView.wasClearCacheCalled());
		assertEquals("5.2.0.1", domStorage.getString("http://localhost/talrilor/mobile/index.php", ""));
		List<Intent> services = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
		// Only the last started service is checked, since MainActivity may already have started a
		// registration request.
		assertEquals(LzmService.class.getName(), services.get(services.size() - 1).getComponent().getClassName());
	}

	@Test
	public void cacheIsClearedOnlyWhenServerOrAppVersionChanges() {
		App.login("5.2.0.1");

		assertFalse(App.webView(App.login("5.2.0.1").get()).wasClearCacheCalled());
		assertTrue(App.webView(App.login("5.2.0.2").get()).wasClearCacheCalled());
		// A stored app version code that differs from the installed one forces a clear even with
		// an unchanged server version.
		domStorage.edit().putInt("clientVersionCode", 99).commit();
		assertTrue(App.webView(App.login("5.2.0.2").get()).wasClearCacheCalled());

		// With version code 200 installed, the next login clears once and stores 200; only the
		// login after that sees no change.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionCode = 200;
		App.login("5.2.0.2");
		assertFalse(App.webView(App.login("5.2.0.2").get()).wasClearCacheCalled());
	}

	@Test
	public void finishedPageIsShownAndCheckedForTheWebApp() {
		DisplayWebApp activity = App.login("5.2.0.1").get();
		WebView webView = webView(activity);

		// The shadow web view runs no page, so the test calls onPageFinished itself.
		App.webView(activity).getWebViewClient().onPageFinished(webView, WEB_APP);

		assertEquals(View.GONE, activity.findViewById(R.id.splash).getVisibility());
		assertEquals(View.VISIBLE, webView.getVisibility());
		// After the page finishes, the activity is expected to pass the app version, here 1.0,
		// into the page.
		assertEquals("javascript:setAppVersion('1.0')", App.webView(activity).getLastLoadedUrl());

		boolean[] confirmed = {false};
		// An alert with the text number is confirmed and keeps the activity; the text undefined
		// below instead opens the error page with the web app address and finishes.
		App.webView(activity).getWebChromeClient().onJsAlert(webView, WEB_APP, "number", jsResult(confirmed));
		assertTrue(confirmed[0]);
		assertFalse(activity.isFinishing());

		App.webView(activity).getWebChromeClient().onJsAlert(webView, WEB_APP, "undefined", jsResult(confirmed));
		assertEquals(WEB_APP, App.startedBy(activity, DisplayErrorPage.class).getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void errorPageExplainsAndLeadsBackToLogin() {
		// Built directly with the web app address as data, the way DisplayWebApp starts it.
		DisplayErrorPage errorPage = Robolectric.buildActivity(DisplayErrorPage.class,
				new Intent(context, DisplayErrorPage.class).setData(Uri.parse(WEB_APP))).setup().get();

		assertEquals(WEB_APP, shadowOf((WebView) errorPage.findViewById(R.id.webview)).getLastLoadedUrl());
		assertEquals(context.getString(R.string.error_while_loading),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		errorPage.findViewById(R.id.backToIndexButton).performClick();

		App.startedBy(errorPage, MainActivity.class);
		assertTrue(errorPage.isFinishing());
	}

	@Test
	public void loadingTimeoutReturnsToLoginWithError() {
		DisplayWebApp activity = App.login("5.2.0.1").get();

		// Runs the loading timer's task at once instead of waiting for it to fire.
		activity.new LoadingTimerTask().run();

		// TIMEOUT start data makes MainActivity show the error dialog, as MainActivityTest checks.
		assertEquals("TIMEOUT", App.startedBy(activity, MainActivity.class).getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pageDialogsAnswerAsTheUserChoosesAndConsoleIsLogged() {
		DisplayWebApp activity = App.login("5.2.0.1").get();
		WebView webView = webView(activity);
		boolean[] confirmed = {false};

		App.webView(activity).getWebChromeClient().onJsAlert(webView, WEB_APP, "Hello", jsResult(confirmed));
		assertEquals("Hello", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(confirmed[0]);

		confirmed[0] = false;
		App.webView(activity).getWebChromeClient().onJsConfirm(webView, WEB_APP, "Sure?", jsResult(confirmed));
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(confirmed[0]);

		JsResult cancelled = jsResult(confirmed);
		App.webView(activity).getWebChromeClient().onJsConfirm(webView, WEB_APP, "Sure?", cancelled);
		// The negative button cancels the result rather than confirming false, so the shadow's
		// cancelled flag is checked.
		click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(((ShadowJsResult) Shadow.extract(cancelled)).wasCancelled());

		App.webView(activity).getWebChromeClient().onConsoleMessage(
				new ConsoleMessage("page says hi", "app.js", 7, ConsoleMessage.MessageLevel.LOG));
		// Only the first entry under the jsConsole tag is checked.
		assertEquals("page says hi -- From line 7 of app.js", ShadowLog.getLogsForTag("jsConsole").get(0).msg);
	}

	@Test
	public void backLogsOutAndLoginViewReturnsToLoginPage() {
		DisplayWebApp activity = App.login("5.2.0.1").get();

		activity.onBackPressed();
		// Back is expected to ask the page to log out rather than leave. The page's later
		// openLoginView call returns to MainActivity with LOGOUT and the orientation, here
		// vertical.
		assertEquals("javascript:logout(true, true)", App.webView(activity).getLastLoadedUrl());

		App.bridge(activity).openLoginView();
		assertEquals("LOGOUT$$$vertical", App.startedBy(activity, MainActivity.class).getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pageStorageKeepsValues() {
		WebAppInterface bridge = App.bridge(App.login("5.2.0.1").get());

		bridge.saveStorageItem("lzm_user", "operator1");

		assertEquals("operator1", bridge.loadStorageItem("lzm_user"));
		assertEquals("", bridge.loadStorageItem("never_saved"));
		// LZM_LOAD is expected to read as NOW though nothing saved it, while unsaved keys read as
		// empty text.
		assertEquals("NOW", bridge.loadStorageItem("LZM_LOAD"));
	}

	@Test
	public void backgroundShowsOngoingNotificationAndDestroyCleansUp() {
		ActivityController<DisplayWebApp> controller = App.login("5.2.0.1");
		DisplayWebApp activity = controller.get();
		App.webView(activity).getWebViewClient().onPageFinished(webView(activity), WEB_APP);
		// Status 2 is expected to show as the icon level of notification 1.
		App.bridge(activity).setOperatorStatus(2);
		NotificationManager notifications = context.getSystemService(NotificationManager.class);

		controller.pause().stop();
		// Stopping tells the page it is in the background and posts notification 1; coming back
		// tells the page and removes that notification.
		assertEquals("javascript:setAppBackground(true)", App.webView(activity).getLastLoadedUrl());
		assertEquals(2, shadowOf(notifications).getNotification(1).iconLevel);

		controller.restart().start().resume();
		assertEquals("javascript:setAppBackground(false)", App.webView(activity).getLastLoadedUrl());
		assertNull(shadowOf(notifications).getNotification(1));

		controller.pause().stop().destroy();
		// Destroy is expected to load the logout page, stop LzmService, release the wake lock and
		// cancel every notification.
		assertEquals("file:///android_asset/www/logout.html", App.webView(activity).getLastLoadedUrl());
		assertEquals(LzmService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void wakelockIsLetGoInBackgroundOnlyWithDeviceIdAndNewServer() throws Exception {
		// A stored device id is one of the two conditions the test name gives for letting the wake
		// lock go.
		context.getSharedPreferences("gcmPreferences", Context.MODE_PRIVATE).edit()
				.putString("gcm_registration_id", "device-1").commit();

		ActivityController<DisplayWebApp> old = App.login("5.1.0.9").pause().stop();
		assertNull(App.field(old.get(), "wakelockTimer"));

		ActivityController<DisplayWebApp> controller = App.login("5.1.1.0");
		DisplayWebApp activity = controller.get();
		// Captured before stop, so the same lock object is checked after the timer runs and after
		// the restart.
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		controller.pause().stop();
		assertNotNull(App.field(activity, "wakelockTimer"));

		// Running the task and idling is expected to release the lock and stop the page's polling;
		// restarting takes the lock again and resumes polling.
		activity.new WakelockTimerTask().run();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(wakeLock.isHeld());
		assertEquals("javascript:stopPolling()", App.webView(activity).getLastLoadedUrl());

		controller.restart().start();
		assertTrue(wakeLock.isHeld());
		assertEquals("javascript:startPolling()", App.webView(activity).getLastLoadedUrl());
	}
}
