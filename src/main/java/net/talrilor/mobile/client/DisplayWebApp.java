/*
 * Hosts the main web app in a WebView and ties it to the device. It holds a partial wake lock and
 * a background service, bridges JavaScript through a device interface object, and turns push
 * broadcasts and lifecycle changes into JavaScript calls. onCreate builds the address from the
 * intent data, clears the WebView cache when the stored server or app version changed, wires the
 * clients and loads the page. After each finished page an injected alert reports whether the page
 * defines app; a page that fails this check, or is still loading after three minutes, sends the
 * user elsewhere. When the activity stops, a timer releases the wake lock and stops polling three
 * minutes later unless the activity starts again first.
 */
package net.talrilor.mobile.client;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class DisplayWebApp extends Activity {

	public long starttime = 0;
	public Timer debugTimer;
	
	private WebView webView;
	
	private final Activity activity = this;
	private String orientation = "vertical";
	private String addressToLoad;
	private String serverVersion;
	public Context mContext;
	public boolean vibrateOnNotifications = true;
	private WebAppInterface myWebAppInterface;
	
	public String alertStatus = "-1";
	
	private String appVersionName = "";
	/**
	 * Stays 0 if the package lookup fails. It is compared with the stored clientVersionCode to
	 * decide on cache clearing.
	 */
	private Integer appVersionCode = 0;
	
	private PowerManager pm;
	/**
	 * Acquired in onCreate, released by WakelockTimerTask or onDestroy, and acquired again by
	 * handleWakelock(false).
	 */
	private PowerManager.WakeLock wakeLock;
	/**
	 * A new Timer is made for each stop, because a cancelled Timer cannot schedule again. It is
	 * null until the first stop.
	 */
	private Timer wakelockTimer;
	/**
	 * Shared by every loading-timeout task and cancelled only in onDestroy.
	 */
	private final Timer appTimer = new Timer();
	
	// notification 
	private Intent serviceIntent;
	private NotificationManager notificationManager;
	
	// app background status
	private boolean appIsInBackground;
	
	// app os name
	private String appOs = "android";
	
	// LzmLog
	private LzmLog lzmLog;
	
	// Page has finished
	private boolean pageHasFinished = false;
	
	/**
	 * Posts an ongoing notification that does not cancel itself, under id 1, the same id
	 * cancelNotification removes. Tapping it brings MainActivity forward.
	 */
	private void showNotification() {
		Intent notificationIntent = new Intent(mContext.getApplicationContext(), MainActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext.getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Notification.Builder builder = new Notification.Builder(mContext)
	        .setContentTitle("TalriLor")
	        .setContentText("")
	        .setContentIntent(pendingIntent)
	        .setAutoCancel(false)
	        .setOngoing(true)
	        .setPriority(Notification.PRIORITY_DEFAULT);
		
		// The operator status from the web interface is passed as the icon level, so a level-list
		// drawable can show a different icon for each status.
		builder.setSmallIcon(R.drawable.icon, myWebAppInterface.getOperatorStatus());

		Notification notification = builder.build();
		
		notificationManager.notify(1, notification);
	}
	
	private void cancelNotification() {
		notificationManager.cancel(1);
	}
		
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_display_web_app);
		
		mContext = this;
		notificationManager = 
			(NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		
		lzmLog = new LzmLog(this);

		pm = (PowerManager) getSystemService(POWER_SERVICE);
		// A partial lock keeps the CPU running with the screen off so the page can keep polling.
		// It is held from creation onward.
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My wakelock");
        if(!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        
		Context context = getApplicationContext();
		PackageManager packageManager = context.getPackageManager();
		String packageName = context.getPackageName();
		
		try {
			appVersionCode = packageManager.getPackageInfo(packageName, 0).versionCode;
			appVersionName = packageManager.getPackageInfo(packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// start the background service
		serviceIntent = new Intent(this, LzmService.class);
		// The service runs for the life of this activity and is stopped in onDestroy.
		this.startService(serviceIntent);
		
        Intent intent = getIntent();
        // split off the server version and add the app os parameters
        String[] serverResponse = intent.getDataString().split(Pattern.quote("$$$"));
        addressToLoad = serverResponse[0] + "&appOs=" + appOs + "&&pps=" + appOs;
        // The key drops the query part, so each server path keeps its own stored version.
        String domStorageKey = addressToLoad.split(Pattern.quote("?"))[0];
        serverVersion = serverResponse[1];
        
        Log.d("DisplayWebApp", "The server version is " + serverVersion);
            
        SharedPreferences domStorageStatus = 
        		getSharedPreferences("domStorageFile", Context.MODE_PRIVATE);
        
        // The old value is read before the new one overwrites it. It is empty on the first visit,
        // which never matches, so the cache is cleared that first time.
        String version = domStorageStatus.getString(domStorageKey, "");
        	
    	SharedPreferences.Editor editor = domStorageStatus.edit();
    	editor.putString(domStorageKey, serverVersion);
    	editor.commit();
        
    	// Read before this build's code is stored; it is 0 when nothing was stored yet.
    	Integer clientVersion = domStorageStatus.getInt("clientVersionCode", 0);
        
        editor.putInt("clientVersionCode", appVersionCode);
    	editor.commit();
		        
		webView = findViewById(R.id.webview);

		WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
            webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        }
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
        	webSettings.setEnableSmoothTransition(true);
		}

        if ( serverVersion.equals(version) && clientVersion.equals(appVersionCode))
        	Log.d("DisplayWebApp", "Version matches, not clearing the cache");
        else {
            webView.clearCache(true);
            Log.d("DisplayWebApp", "Clearing cache due to version mismatch");
            Log.d("DisplayWebApp", "Server version: " + serverVersion + " - " + version);
            Log.d("DisplayWebApp", "Client Version: " + appVersionCode + " - " + clientVersion);
        }     
                
        myWebAppInterface = new WebAppInterface(this);
        myWebAppInterface.setActivityMode("foreground");
        // The page reaches this object as the global lzm_deviceInterface.
        webView.addJavascriptInterface(myWebAppInterface, "lzm_deviceInterface");
        
        webView.setWebChromeClient(new WebChromeClient() {
        	
        	@Override
            public boolean onConsoleMessage(ConsoleMessage cmsg)
            {
                // Page console output goes through logToFile, which writes to disk only in debug
                // builds. Returning true marks the message as handled.
                lzmLog.logToFile("jsConsole",
                     cmsg.message() + " -- From line "
                                         + cmsg.lineNumber() + " of "
                                         + cmsg.sourceId() );
                return true;
            }
        	
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
            {
            	// "number" and "undefined" are the answers to the alert(typeof app) call injected
            	// in onPageFinished. They are confirmed silently, while any other text is a real
            	// page alert and gets a dialog.
            	if (message.equals("number")) {
            		Log.d("DisplayWebApp", "Page loaded correctly");
	            	result.confirm();
            	} else if (message.equals("undefined")) { 
            		Log.d("DisplayWebApp", "Page did not load correctly");
	            	result.confirm();
	        		// DisplayErrorPage gets the full built address, loads it again and shows its
	        		// error dialog. Finishing here removes this activity.
	        		Intent intent = new Intent(activity, DisplayErrorPage.class);
	        		intent.setData(Uri.parse(addressToLoad));
	        		activity.startActivity(intent);
	        		activity.finish();

            	} else {
		            AlertDialog alertDialog = new AlertDialog.Builder(activity)
		                    .setTitle("TalriLor Mobile")
		                    .setMessage(message)
		                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		                        @Override
		                        public void onClick(DialogInterface dialog, int which)
		                        {
		                            // A JavaScript alert blocks until its result is confirmed, so
		                            // this happens only on OK. setCancelable(false) leaves OK as
		                            // the only way out.
		                            result.confirm();
		                        }
		                    })
			                .setCancelable(false)
		                    .create();
            		try {
            			alertDialog.show();
	                } catch (WindowManager.BadTokenException e) {
	                	lzmLog.logToFile("EXCEPTION", e.getMessage());
	                }
            	}

                return true;
            }
            
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
            {
	            // In the page, OK makes confirm() return true and Cancel makes it return false.
	            AlertDialog alertDialog = new AlertDialog.Builder(activity)
	                    .setTitle("TalriLor Mobile")
	                    .setMessage(message)
	                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog, int which)
	                        {
	                            result.confirm();
	                        }
	                    })
	                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog, int which)
	                        {
	                        	result.cancel();
	                        }
	                    })
	                    .create();
        		try {
        			alertDialog.show();
	            } catch (WindowManager.BadTokenException e) {
	            	lzmLog.logToFile("EXCEPTION", e.getMessage());
	            }

                return true;
            }
        });
        
        webView.setWebViewClient(new WebViewClient() {
        	@Override
    		public void onReceivedError(WebView view, int errorCode,
    				String description, String failingUrl) {
    			Log.d("DisplayWebApp", "An error occured (" + errorCode + "): " + description);
    			super.onReceivedError(view, errorCode, description, failingUrl);
    		}
            
        	@Override
        	public void onPageStarted(WebView view, String url, Bitmap favicon) {
        		// onDestroy loads logout.html. Skipping it here stops the teardown page from
        		// starting a load timeout.
        		if (!url.contains("logout.html")) {
		        	TimerTask timerTask = new LoadingTimerTask();
		        	Log.d("DisplayWebApp", "Start the loading timer");
		        	
		        	// 180000 ms is three minutes. Every page start schedules its own task on the
		        	// shared timer, and nothing cancels it when the page finishes; the task itself
		        	// checks progress.
		        	appTimer.schedule(timerTask, 180000);
        		}
        	}
        	
            @Override
            public void onPageFinished(WebView view, String url) {
            	// Skipping logout.html keeps the teardown page from running the version checks or
            	// setting pageHasFinished.
            	if (!url.contains("logout.html")) {
	                findViewById(R.id.splash).setVisibility(View.GONE);
	                findViewById(R.id.webview).setVisibility(View.VISIBLE);
	                // Check if window.app is defined and pass the app version
	                webView.loadUrl("javascript:alert(typeof app)");
	                webView.loadUrl("javascript:setAppVersion('" + appVersionName + "')");
	                
	                pageHasFinished = true;
            	}
            }
        });
        
		lzmLog.logDebug("DisplayWebApp", "Address to load : " + addressToLoad);
        // The page loads only after both clients are set, so the first load already goes through
        // them.
        webView.loadUrl(addressToLoad);
        
        // registering the BroadcastReceiver to receive push notifications while the activity is running
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("push-message-event"));

	}

	/**
	 * Receives local "push-message-event" broadcasts while the activity exists; it is registered
	 * in onCreate and unregistered in onDestroy. It records the type and receiver so onResume can
	 * open the matching view, then shows a notification through the interface.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get extra data included in the Intent
			String pushReceiver = intent.getStringExtra("receiver");
			String notificationType = intent.getStringExtra("type");
			String pushMessage = intent.getStringExtra("message");

			Log.d("mMessageReceiver", "Push message receiver: " + pushReceiver);
			
			myWebAppInterface.setNotificationSent(notificationType, pushReceiver);
			myWebAppInterface.showNotification("TalriLor", pushMessage, "DEFAULT", pushReceiver, pushReceiver, notificationType);
		}
	};
	
	class DebugTimerTask extends TimerTask {
		@Override
		public void run() {
			ConnectivityManager conMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			Log.d("Timer", "Network state: " + (conMgr.getActiveNetworkInfo() != null ? conMgr.getActiveNetworkInfo().getState().toString() : "No active connection"));
		}
	}
	
	/**
	 * Runs on the timer thread and moves to the UI thread before touching the WebView. If progress
	 * is below 100 after three minutes, it starts MainActivity with data "TIMEOUT" and finishes.
	 */
	class LoadingTimerTask extends TimerTask {
		@Override
		public void run() {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (webView.getProgress() != 100) {
						Log.d("Timer", "Stopped loading of web app due to timeout");
						Intent intent = new Intent(activity, MainActivity.class);
						intent.setData(Uri.parse("TIMEOUT"));
						activity.startActivity(intent);
						activity.finish();
					} else 
						Log.d("Timer", "Loading of the web app finished");
				}
			});

		}
	}

	/**
	 * Created during field setup on the main thread, so its messages are handled there. This is
	 * how WakelockTimerTask reaches the WebView from its timer thread.
	 */
	@SuppressLint("HandlerLeak")
	protected Handler threadMessageHandler = new Handler() {
		@Override
        public void handleMessage(android.os.Message msg) {
        	// msg.obj must be non-null. Only "stopPolling" is acted on.
        	if (msg.obj.toString().equals("stopPolling")) {
                webView.loadUrl("javascript:stopPolling()");
                Log.d("ThreadMessageHandler", "Stop polling now");
        	}
        }
    };
    
	/**
	 * start=true runs on stop and schedules the wake lock release three minutes later. start=false
	 * runs on start, cancels that timer and acquires the lock again if it was released.
	 */
	private void handleWakelock(boolean start) {
		
		Log.d("SERVER VERSION", serverVersion);
		
        // the server must be at least version 5.1.1.0
        boolean serverSupported = true;

		String[] serverVersionSplit = serverVersion.split("\\.");
		String[] minServerVersionSplit = "5.1.1.0".split("\\.");

		for (int i = 0; i < 4; i++) {
			if (Integer.parseInt(serverVersionSplit[i]) < Integer.parseInt(minServerVersionSplit[i])) {
				         
				serverSupported = false;
			    
			} else if (Integer.parseInt(serverVersionSplit[i]) != Integer.parseInt(minServerVersionSplit[i])) {
			       break;
			}
		}
		
		if (!serverSupported) {
			Log.d("DisplayWebApp", "Not handling wakelock because server is too old.");
			return;
		}

		SharedPreferences gcmPreferences = getSharedPreferences(
			    "gcmPreferences", Context.MODE_PRIVATE);		
		String regId = gcmPreferences.getString("gcm_registration_id", "");
		
		// With no stored push registration id, the wake lock and polling are left as they are.
		if (regId.isEmpty()) {
			return;
		}
		
        if (start) {
        	
        	TimerTask timerTask = new WakelockTimerTask();
        	wakelockTimer = new Timer();
        	Log.d("DisplayWebApp", "Start the wakelock timer");
        	
        	wakelockTimer.schedule(timerTask, 180000);
        } else {
        	try {
        		Log.d("DisplayWebApp", "Cancel wakelock timer");
        		// The timer is still null on the first onStart, which runs right after onCreate,
        		// so the NullPointerException is expected there.
        		wakelockTimer.cancel();
        	} catch (NullPointerException e) {
        		Log.d("DisplayWebApp", "No wakelock timer running");
        	}
        	// On the first start the lock is already held from onCreate, so startPolling is sent
        	// only after the timer task has released it.
        	if (!wakeLock.isHeld()) {
        		Log.d("DisplayWebApp", "Acquire wakelock and start polling now");
        		wakeLock.acquire();
        		webView.loadUrl("javascript:startPolling()");
        	}
        }
	}
	
	/**
	 * Releases the lock only if it is still held. It hands the stop to threadMessageHandler,
	 * because this runs on the timer thread.
	 */
	class WakelockTimerTask extends TimerTask {
		@Override
		public void run() {
			if (wakeLock.isHeld()) {
				Log.d("WakelockTimer", "Release wakelock and stop polling now");
				wakeLock.release();
                Message msg = threadMessageHandler.obtainMessage();
                msg.obj = "stopPolling";
                threadMessageHandler.sendMessage(msg);
			}
		}
	}	
	
	@Override
	public void onBackPressed() {
		// Back does not leave the activity. It asks the page to log out.
		webView.loadUrl("javascript:logout(true, true)");
	}
	
	@Override
    public void onPause() {
		super.onPause();

		myWebAppInterface.setActivityMode("background");
	    
	    Log.d("LifeCycle - DisplayWebApp", "Pausing the activity");
    }
	
	@Override
    public void onResume() {
	    super.onResume();

		myWebAppInterface.setActivityMode("foreground");
		myWebAppInterface.cancelNotification();

		// Index 0 holds the notification type and index 1 the serialised intent.
		String notificationSentSettings[] = myWebAppInterface.getNotificationSent();
		
		String notificationType = notificationSentSettings[0];
		String serialisedIntent = notificationSentSettings[1];

		// Types "2" and "3" open the tickets view. Types "0" and "1" open a chat, but only when an
		// intent was recorded.
		if (notificationType.equals("2") || notificationType.equals("3")) {
			webView.loadUrl("javascript:selectView('tickets')");
		} else if ((notificationType.equals("0") || notificationType.equals("1")) && !serialisedIntent.equals("")) {
			webView.loadUrl("javascript:openChatFromNotification('" + escapeJsString(serialisedIntent) + "')");			
		}
		
		// Resetting to "-1" and "" makes each notification act only on the next resume.
		myWebAppInterface.setNotificationSent("-1", "");
		
	    Log.d("LifeCycle - DisplayWebApp", "Resuming the activity");
    }
	
	private static String escapeJsString(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
				sb.append(c);
			} else {
				String hex = Integer.toHexString(c);
				sb.append("\\u");
				for (int j = hex.length(); j < 4; j++) {
					sb.append('0');
				}
				sb.append(hex);
			}
		}
		return sb.toString();
	}
	
	@Override
    public void onStop() {
	    super.onStop();
	    
		// pageHasFinished keeps this call from running before the page has loaded at least once.
		if (pageHasFinished)
			webView.loadUrl("javascript:setAppBackground(true)");
	    
	    Log.d("LifeCycle - DisplayWebApp", "Stopping the activity");
	    
	    // Stopping schedules the lock release and shows the status notification. onStart does the
	    // reverse.
	    handleWakelock(true);
	    showNotification();
    }
	
	@Override
    public void onRestart() {
	    super.onRestart();
	    Log.d("LifeCycle - DisplayWebApp", "Restarting the activity");
    }
	
	@Override
	@SuppressLint("Wakelock")
	public void onDestroy() {
		// Unregisters first so no push broadcast reaches the receiver during teardown.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

		super.onDestroy();
		
		Log.d("LifeCycle - DisplayWebApp", "Destroying the activity");
		// The logout page is skipped by both page-start and page-finish checks, so it starts no
		// timeout and triggers no alert.
		webView.loadUrl("file:///android_asset/www/logout.html");
		
		stopService(serviceIntent);
		// Cancelling the timer drops pending load timeouts, so they cannot start MainActivity
		// after the activity is destroyed.
		appTimer.cancel();
		if(wakeLock.isHeld()) {
			wakeLock.release();
		}
		cancelNotification();

	}
	
	@Override
    public void onStart() {
	    super.onStart();
	    
		if (pageHasFinished)
			webView.loadUrl("javascript:setAppBackground(false)");

	    Log.d("LifeCycle - DisplayWebApp", "Starting the activity");

	    handleWakelock(false);
	    cancelNotification();
    }
}
