/*
 * Stores the device id from a push service registration reply in the private gcmPreferences file,
 * and forwards every other broadcast inside the app as a push-message-event with its receiver,
 * type and message extras.
 */
package net.talrilor.mobile.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/* Receives the device id and the push messages of the device's push service */
public class GcmBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
			Log.d("GcmBroadcastReceiver", "Device id received");
			context.getSharedPreferences("gcmPreferences", Context.MODE_PRIVATE).edit()
				.putString("gcm_registration_id", intent.getStringExtra("registration_id"))
				.commit();
		} else {
			// Extras missing from the incoming intent are forwarded as null.
			Intent pushIntent = new Intent("push-message-event");
			pushIntent.putExtra("receiver", intent.getStringExtra("receiver"));
			pushIntent.putExtra("type", intent.getStringExtra("type"));
			pushIntent.putExtra("message", intent.getStringExtra("message"));
			LocalBroadcastManager.getInstance(context).sendBroadcast(pushIntent);
		}
	}
}
