/*
 * Test helpers whose launch and login return fully set-up activities. login builds DisplayWebApp
 * from the intent that the bridge call started, so each helper depends on MainActivity's bridge
 * being registered first.
 */
package net.talrilor.mobile.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/* Drives the app as Android and the pages would: the launcher, then the login page's openChatView */
class App {

	/**
	 * Server address the tests log in to.
	 */
	static final String ADDRESS = "http://localhost/talrilor/mobile/index.php?acid=1";

	static MainActivity launch() {
		return Robolectric.setupActivity(MainActivity.class);
	}

	static ActivityController<DisplayWebApp> login(String serverVersion) {
		MainActivity main = launch();
		bridge(main).openChatView(ADDRESS, serverVersion);
		// Building from the intent MainActivity started lets DisplayWebApp read the address,
		// server version and orientation that openChatView packed into it.
		return Robolectric.buildActivity(DisplayWebApp.class, startedBy(main, DisplayWebApp.class)).setup();
	}

	/* the activity that the given one started last, which must be of the given class */
	static Intent startedBy(Activity activity, Class<? extends Activity> started) {
		// getNextStartedActivity removes the intent it returns, so successive calls check started
		// activities in order.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(started.getName(), intent.getComponent().getClassName());
		return intent;
	}

	static ShadowWebView webView(Activity activity) {
		return shadowOf((WebView) activity.findViewById(R.id.webview));
	}

	/**
	 * Looks only at fields declared on the object's own class, not inherited ones.
	 */
	static Object field(Object owner, String name) throws ReflectiveOperationException {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	static WebAppInterface bridge(Activity activity) {
		return (WebAppInterface) webView(activity).getJavascriptInterface("lzm_deviceInterface");
	}
}
