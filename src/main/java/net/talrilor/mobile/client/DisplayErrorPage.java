/*
 * Shows a web-app address that failed to load again in a WebView, together with a blocking error
 * dialog and a button back to the start screen. The address arrives as the launching intent's
 * data. The splash view stays up until the WebView reports that a page finished, and then the
 * WebView container is shown. showErrorDialog is static, so any activity can use it with its own
 * logger.
 */
package net.talrilor.mobile.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

public class DisplayErrorPage extends Activity {

	LzmLog lzmLog;
	
	private WebView webView;
	final Activity activity = this;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_display_error_page);
		
		lzmLog = new LzmLog(this);
		
		Intent intent = getIntent();
		String addressToLoad = intent.getDataString();
			
		webView = findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                findViewById(R.id.splash).setVisibility(View.GONE);
                findViewById(R.id.webviewContainer).setVisibility(View.VISIBLE);
            }
        });
		lzmLog.logDebug("DisplayErrorPage", "Address to load : " + addressToLoad);
        webView.loadUrl(addressToLoad);
        
		// The dialog opens at once, before the page has loaded. It has only an OK button and
		// cannot be dismissed with back.
		showErrorDialog(activity, lzmLog);

		Button backToIndexButton = findViewById(R.id.backToIndexButton);
		backToIndexButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        		// Finishing after starting MainActivity keeps this error page off the back stack.
        		Intent intent = new Intent(activity, MainActivity.class);
        		activity.startActivity(intent);
        		activity.finish();
            }
        });
	}

	static void showErrorDialog(Activity activity, LzmLog lzmLog) {
		AlertDialog alertDialog = new AlertDialog.Builder(activity)
        .setTitle("TalriLor Mobile")
        .setMessage(R.string.error_while_loading)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        })
        .setCancelable(false)
        .create();
		// show() throws BadTokenException when the activity's window is no longer valid, for
		// example while it is finishing. The message then goes to the log instead of crashing the
		// app.
		try {
			alertDialog.show();
		} catch (WindowManager.BadTokenException e) {
			lzmLog.logToFile("EXCEPTION", e.getMessage());
		}
	}

}
