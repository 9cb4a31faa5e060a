package net.talrilor.mobile.client;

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

	static final String ADDRESS = "http://localhost/talrilor/mobile/index.php?acid=1";

	static MainActivity launch() {
		return Robolectric.setupActivity(MainActivity.class);
	}

	static ActivityController<DisplayWebApp> login(String serverVersion) {
		MainActivity main = launch();
		bridge(main).openChatView(ADDRESS, serverVersion);
		Intent started = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(DisplayWebApp.class, started).setup();
	}

	static ShadowWebView webView(Activity activity) {
		return shadowOf((WebView) activity.findViewById(R.id.webview));
	}

	static Object field(Object owner, String name) throws ReflectiveOperationException {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	static WebAppInterface bridge(Activity activity) {
		return (WebAppInterface) webView(activity).getJavascriptInterface("lzm_deviceInterface");
	}
}
