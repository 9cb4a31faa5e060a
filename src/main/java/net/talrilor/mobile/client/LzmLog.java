/*
 * Wraps logcat logging and, only for builds whose version name contains "debug", also appends
 * messages to lzmLogs/debug.log on external storage. The constructor decides the build type and
 * creates the log directory when the storage root is writable. It also moves a log larger than 1
 * MB to debug.log.1, once per construction. logToFile checks the directory again on every call.
 */
package net.talrilor.mobile.client;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class LzmLog {
	
	private File logFile;
	private File dir;
	private Boolean isDebugBuild = false;
	
	public LzmLog(Context context) {
		Context appContext = context.getApplicationContext();
		
		PackageManager packageManager = appContext.getPackageManager();
		String packageName = appContext.getPackageName();

		String appVersionName = "not available";
		try {
			appVersionName = packageManager.getPackageInfo(packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		logDebug(appVersionName);
		
		// Example: "1.0-debug" gives true, while the fallback "not available" gives false.
		isDebugBuild = appVersionName.contains("debug");
		
		logDebug("LzmLog", "This is a debug build: " + isDebugBuild);
		
		if (isDebugBuild) {
			// Only debug builds will log to the file system.
			
			File root = Environment.getExternalStorageDirectory();
	
			if (root.canWrite()) {
				dir = new File(root.toString() + "/lzmLogs");
			    logDebug(dir.toString());
	
				dir.mkdirs();
			} else {
				logDebug("Can't write to root dir");
			}
			
			// dir is null here when the root could not be written. The File object is still built,
			// but the checks below and in logToFile keep it unused.
			logFile = new File(dir, "debug.log");
	
			if (dir != null && dir.canWrite()) {
				if (logFile.exists()) {
					// 1048576 bytes is 1 MB. Rotation happens only here, so the file can grow past
					// that during one run.
					if (logFile.length() > 1048576) {
						// Rename if log > 1MB
						File saveLog = new File(dir, "debug.log.1");
						logFile.renameTo(saveLog);
						logDebug("Log file size exceeded 1MB, saved and recreated...");
					} 
				}
			} else {
				logDebug("Can't write to log dir");
			}
		}
	}
	
	public void logToFile(String tag, String message) {
		logDebug(tag, message);
		
		// Every message reaches logcat first; only then is the file path checked.
		if (!isDebugBuild || dir == null || !dir.canWrite()) {
			logDebug("No debug build or can't write to log dir");
			return;
		}
		
		logFile = new File(dir, "debug.log");
		
		try {
			// The writer opens in append mode and is closed in finally even if the write fails.
			// Only the message is written, not the tag.
			BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true));
			try {
				writer.write(message + "\n");
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			logError("Could not write file " + e.getMessage());
		}
	}
	
	private void logToFile(String message) {
		logToFile("LzmLog", message);		
	}
	
	public void logDebug(String tag, String message) {
        Log.d(tag, message);    
	}

	private void logDebug(String message) {
		logDebug("LzmLog", message);
	}

	public void logError(String tag, String message) {
        Log.e(tag, message);   
	}
	
	private void logError(String message) {
        logError("LzmLog", message);
	}
}
