/*
 * Starts the app on the bundled login page in a JavaScript-enabled web view, with WebAppInterface
 * exposed to the page as lzm_deviceInterface. Start data of LOGOUT hands the orientation after $$$
 * to that bridge, and TIMEOUT shows the loading error dialog. With no stored device id, the push
 * service is asked for one.
 */
package net.talrilor.mobile.client;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.regex.Pattern;

public class MainActivity extends Activity {

	LzmLog lzmLog;
	
	private WebView webView;
	private WebAppInterface myWebAppInterface;
	final Activity activity = this;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// a notification brings the running web app back to the front
		if (!isTaskRoot()) {
			// Returning here skips the layout and web view, so nothing else is set up.
			finish();
			return;
		}
		setContentView(R.layout.activity_main);
		
		lzmLog = new LzmLog(this);
		
		webView = findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		
		myWebAppInterface = new WebAppInterface(this);
		webView.addJavascriptInterface(myWebAppInterface, "lzm_deviceInterface");
		
		// Null data becomes the text null, which matches neither branch; LOGOUT$$$horizontal
		// splits into LOGOUT and horizontal.
		String[] startData = String.valueOf(getIntent().getDataString()).split(Pattern.quote("$$$"));
		if (startData[0].equals("LOGOUT")) {
			myWebAppInterface.setOrientation(startData[1]);
		} else if (startData[0].equals("TIMEOUT")) {
			DisplayErrorPage.showErrorDialog(activity, lzmLog);
		}
		
		webView.loadUrl("file:///android_asset/www/index.html");
		
		if (myWebAppInterface.loadDeviceId().isEmpty()) {
			// ask the push service for a device id; GcmBroadcastReceiver stores its answer
			Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
			registrationIntent.setPackage("com.google.android.gms");
			registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
			registrationIntent.putExtra("sender", getString(R.string.gcm_sender_id));
			startService(registrationIntent);
		}
	}

}
