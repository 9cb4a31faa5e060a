/*
 * Background service, started by the web-app activity, that keeps Wi-Fi awake while it runs. On
 * create it records the current Wi-Fi sleep policy, sets it to never on devices below API 17, and
 * acquires a high-performance Wi-Fi lock. On destroy it releases the lock and writes the recorded
 * policy back. It does not accept binding.
 */
package net.talrilor.mobile.client;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

public class LzmService extends Service {

	public WifiManager.WifiLock wifiLock;
	public WifiManager wm;
	/**
	 * Labels for sleep policy values 0 to 2, used only in log messages.
	 */
	public String[] sleepModeArray = new String[3];
	/**
	 * Saved by setWifiSleepModeNever and written back by setWifiSleepModeBack, so the first must
	 * run before the second.
	 */
	public Integer currentWifiSleepMode;
	
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public void onCreate() {
        
        Log.d("LifeCycle - LzmService", "Starting the service");

		// Filled before setWifiSleepModeNever because that method uses the labels in its log.
		sleepModeArray[0] = "default";
		sleepModeArray[1] = "never while plugged in";
		sleepModeArray[2] = "never";
		
		setWifiSleepModeNever();
		
        wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);   
    	// Held from creation until onDestroy.
    	wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "My wifiLock");
        if(!wifiLock.isHeld()) {
            wifiLock.acquire();
            Log.d("LzmService", "Wifi lock acquired");
        }	
	}
    
    @Override
    public void onDestroy() {
        
        Log.d("LifeCycle - LzmService", "Stoping the service");
        
        if(wifiLock.isHeld()) {
        	wifiLock.release();
        	Log.d("LzmService", "Wifi lock released");
        }

		setWifiSleepModeBack();
	}
    
    @SuppressLint("NewApi")
    public void setWifiSleepModeNever() {
        ContentResolver cr = getContentResolver();

        Integer newWifiSleepMode;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
        	// If the setting is absent, NEVER is assumed. The value is then written and read back
        	// to confirm it.
        	currentWifiSleepMode = Settings.System.getInt(cr, Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER);
        	Settings.System.putInt(cr, Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER);
        	newWifiSleepMode = Settings.System.getInt(cr, Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER);
        } else {
        	// On API 17 and above the global setting is only read, so the current and new values
        	// are the same.
        	currentWifiSleepMode = Settings.Global.getInt(cr, Settings.Global.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER);
        	newWifiSleepMode = Settings.Global.getInt(cr, Settings.Global.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER);
        	Log.d("LzmService", "TODO: Reset the wifi sleep mode as soon as I find out how to set it in API >= 17");
        }
        
        try {
            // The stored value indexes the labels. A value outside 0 to 2 is caught, and the
            // numbers are logged instead.
            Log.d("LzmService", "Current wifi sleep mode was '" + sleepModeArray[currentWifiSleepMode] + "', set sleep mode to '" + sleepModeArray[newWifiSleepMode] + "'.");
        } catch (ArrayIndexOutOfBoundsException e) {
        	Log.d("LzmService", "Old sleep mode: " + currentWifiSleepMode + ", new sleep mode: " + newWifiSleepMode);
        }
    }
    
    @SuppressLint("NewApi")
    public void setWifiSleepModeBack() {
        ContentResolver cr = getContentResolver();

        Integer tmpWifiSleepMode;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
        	tmpWifiSleepMode = Settings.System.getInt(cr, Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER);
        	// Writes the saved policy back, below API 17 only.
        	Settings.System.putInt(cr, Settings.System.WIFI_SLEEP_POLICY, currentWifiSleepMode);
        } else {
        	tmpWifiSleepMode = Settings.Global.getInt(cr, Settings.Global.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER);
        	Log.d("LzmService", "TODO: Reset the wifi sleep mode as soon as I find out how to set it in API >= 17");
        }
        
        Log.d("LzmService", "Tmp sleep mode was '" + sleepModeArray[tmpWifiSleepMode] + "', set wifi sleep mode back to '" + sleepModeArray[currentWifiSleepMode] + "'.");
    }
    
    /**
     * Sends a broadcast whose action is the given text, with no extras.
     */
    private void sendMessage(String message) {
        Intent intent = new Intent();
        intent.setAction(message);
        sendBroadcast(intent);    
    }
   
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

}
