package net.talrilor.mobile.client;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

public class WebAppInterface {
    private Context mContext;
    private SoundPool soundPool;
    private int messageSoundID;
    private String activityMode;
    private Notification myNotification;
    private int ringtoneSoundId;
    private int ticketSoundId;
    private String soundsDirPath;
    private File soundsDir;
    private boolean loaded = false;
    public boolean keepActiveInBackground = false;
    public String orientation = "vertical";
    public boolean vibrateOnNotifications = true;
    private long dit = 150;
    private long dah = 300;
    private long gap = 100;
    /**
     * Off 0 ms, on 150, off 100, on 300, off 100, on 150, off 100, on 150. The entries are
     * captured from dit, dah and gap when the field is initialised.
     */
    public long[] vibratePattern = {0,dit,gap,dah,gap,dit,gap,dit};
    private String CHANNEL_ID = "talrilor";

    /* Some statuses which we need to track in this activity */
    private String[] notificationWasSent = {"-1", ""};
    /**
     * Stays 0 until the web code calls setOperatorStatus.
     */
    private int operatorStatus = 0;

    NotificationManager notificationManager;
    /** Instantiate the interface and set the context */
    WebAppInterface(Context c) {
        mContext = c;

        //Set the volume control stream to MUSIC
        ((Activity) mContext).setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Allows up to 10 sounds at once. Loading is asynchronous, and the listener sets loaded
        // when a sample finishes.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                loaded = true;
            }
        });

        messageSoundID = soundPool.load(mContext, R.raw.message, 1);
        ringtoneSoundId = soundPool.load(mContext, R.raw.ringtone, 1);
        ticketSoundId = soundPool.load(mContext, R.raw.ticket, 1);

        /* setup custom sounds directory */
        soundsDirPath = Environment.getExternalStorageDirectory().toString()+"/TalriLor/Custom_Sounds";
        soundsDir = new File(soundsDirPath);
        soundsDir.mkdirs();

        /* Prepare notifications */
        notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Builders that take a channel ID need the channel to exist on Android O and later.
        // Creating it again with the same ID does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    mContext.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        }

        saveStorageItem("LZM_LOAD","NOW");
    }

    public void setNotificationSent(String type, String vid) {
        notificationWasSent[0] = type;
        notificationWasSent[1] = vid;
    }

    public void setActivityMode(String mode) {
        activityMode = mode;
    }

    /**
     * Returns the live array, so callers see later updates and can change its contents. It starts
     * as {"-1", ""} until a notification is posted.
     */
    public String[] getNotificationSent() {
        return notificationWasSent;
    }

    public String getActivityMode() {
        return activityMode;
    }

    public void setOrientation(String screenOrientation) {
        orientation = screenOrientation;
    }

    /** Receive log from JavaScript */
    @JavascriptInterface
    public void jsLog(String logMsg) {
       Log.d("jsLog", logMsg);
    }

    /* Open the TalriLor login screen */
    @JavascriptInterface
    public void openLoginView() {
        Log.d("WebAppInterface", "Open Login");
        Intent intent = new Intent(mContext, MainActivity.class);
        // Parts are joined with "$$$", with the orientation last, e.g. "LOGOUT$$$vertical".
        intent.setData(Uri.parse("LOGOUT" + "$$$" + orientation));
        mContext.startActivity(intent);
        ((Activity) mContext).finish();
    }

   /* Open the TalriLor app view */
    @JavascriptInterface
    public void openChatView(String serverAddress, String viewDetails) {
        Log.d("WebAppInterface", "Open chat uri : " + serverAddress);

        Intent intent = new Intent(mContext, DisplayWebApp.class);
        // Same "$$$" layout: server address, view details, orientation.
        intent.setData(Uri.parse(serverAddress+"$$$"+viewDetails+"$$$" + orientation));
        mContext.startActivity(intent);
        ((Activity) mContext).finish();
    }

    /** Vibrate smartly (and don't vibrate in silent modes) */
    @JavascriptInterface
    public void vibrateDevice() {
        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        if (am.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
           // Repeat index -1 plays the pattern once. Vibrate-only ringer mode still vibrates, and
           // only silent mode skips it.
           vibrator.vibrate(vibratePattern, -1);
        }
    }

    /** A simple android toast for the webapp given a string */
    @JavascriptInterface
    public void showToast(String toast) {
        Toast t = Toast.makeText(mContext, toast, Toast.LENGTH_SHORT);
        t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        t.show();
    }

    /**
     * Load item from Android SharedPreferences
     *
     * @param item_name is the name of the item to load
     * @return value of the SharedPreferences item. Note: if the requested
     * item is not set the empty string is returned
     */
    @JavascriptInterface
    public String loadStorageItem(String item_name) {
        // Uses the same preferences file as saveStorageItem. Unknown keys give "".
        SharedPreferences settings = mContext.getSharedPreferences("domStorageFile", Context.MODE_PRIVATE);
        return settings.getString(item_name, "");
    }

    /**
     * Save a new name-value pair to Android SharedPreferences
     *
     * @param item_name is the name of the item you want to save
     * @param item_value is the value of the item you want to save
     */
    @JavascriptInterface
    public void saveStorageItem(String item_name, String item_value) {
        Log.d("WebAppInterface", "Save : " + item_name + " --- " + item_value);
        SharedPreferences settings = mContext.getSharedPreferences("domStorageFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(item_name, item_value);
        // commit writes synchronously, so a following load sees the value.
        editor.commit();
    }

    /* Return the Android registration id back to the TalriLor client */
    @JavascriptInterface
    public String loadDeviceId() {
        final SharedPreferences prefs = mContext.getSharedPreferences("gcmPreferences", Context.MODE_PRIVATE);
        return prefs.getString("gcm_registration_id", "");
    }

    /**
     * Test call that only writes a log entry.
     */
    @JavascriptInterface
    public void myDeviceCall() {
        Log.d("WebAppInterface", "My Device Call says : Hello ");
    }

    /* Open the given URL in an external browser */
    @JavascriptInterface
    public void openExternalBrowser(String url) {
        Log.d("WebAppInterface", "Open URI in browser : " + url);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(url));
        mContext.startActivity(browserIntent);
    }

    /* Open the given file URL in an external application */
    @JavascriptInterface
    public void openFile(String url) {
        Log.d("WebAppInterface", "Open file in external application : " + url);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        mContext.startActivity(intent);
    }

    @JavascriptInterface
    public void startPhoneCall(String type, String number) {
        Log.d("WebAppInterface", "Call phone number: protocol: " + type + ", number: " + number);
        // Only the exact string "skype:" routes to Skype. Any other type opens the dialer.
        if (type.equals("skype:")) {
            if (!isSkypeClientInstalled(mContext)) {
                getSkypeFromMarket(mContext);
            } else {
                Uri skypeUri = Uri.parse("skype:" + number + "?call");
                Intent activityIntent = new Intent(Intent.ACTION_VIEW, skypeUri);
                activityIntent.setComponent(new ComponentName("com.skype.raider", "com.skype.raider.Main"));
                // NEW_TASK lets the start work from a non-Activity context.
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(activityIntent);
            }
        } else {
            //Default
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + number));
            mContext.startActivity(callIntent);
        }
    }

    private boolean isSkypeClientInstalled(Context myContext) {
        PackageManager myPackageMgr = myContext.getPackageManager();
        try {
            // NameNotFoundException means the package is absent.
            myPackageMgr.getPackageInfo("com.skype.raider", PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return (false);
        }
        return (true);
    }

    private void getSkypeFromMarket(Context context) {
        Uri marketUri = Uri.parse("market://details?id=com.skype.raider");
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(marketIntent);
    }

    /*
     * Play a bundled sound, scaled by the current music stream volume
     */
    @JavascriptInterface
    public void playSound(String sound, double maxVolume) {
        /* Set the actual volume */
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        int actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxedVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Scales the caller's maximum by the music stream level. For example, level 7 of 15 with
        // maxVolume 1.0 gives about 0.47. SoundPool expects 0.0 to 1.0.
        double volume = ((double)  actualVolume / maxedVolume) * maxVolume;

        /* Play the sound with volume */
        Log.d("WebAppInterface", "Play sound "+sound+" at volume "+volume);
        // Only "message", "ringtone" and "ticket" play. Any other name plays nothing.
        if (sound.equals("message")) {
            soundPool.play(messageSoundID, (float) volume, (float) volume, 1, 0, 1f);
        } else if (sound.equals("ringtone")) {
            soundPool.play(ringtoneSoundId, (float) volume, (float) volume, 1, 0, 1f);
        } else if (sound.equals("ticket")) {
            soundPool.play(ticketSoundId, (float) volume, (float) volume, 1, 0, 1f);
        }
    }

    @JavascriptInterface
    public void downloadCustomSoundFile(String url, String object_id_and_custom_sound_name) {
        // The name must contain the literal "_---_" with text after it. Pattern.quote keeps the
        // dashes from being read as regex. For "42_---_bell.mp3" the title is "bell.mp3", and the
        // file is stored under the whole name "42_---_bell.mp3".
        final String[] virtual_name_splitted = object_id_and_custom_sound_name.split(Pattern.quote("_---_"));
        // Rejects names that would land outside the sounds directory before anything is queued.
        if (customSoundFile(object_id_and_custom_sound_name) == null) {
            Log.d("WebAppInterface", "Custom sound name outside sounds directory: " + object_id_and_custom_sound_name);
            return;
        }
        final DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDescription("TalriLor sound file download");
        request.setTitle(virtual_name_splitted[1]);
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationUri(Uri.parse("file://"+soundsDirPath+"/"+object_id_and_custom_sound_name));
        // enqueue file
        downloadManager.enqueue(request);
    }

    /**
     * Removes the custom sound if it exists
     *
     * @param objid
     */
    @JavascriptInterface
    public void removeCustomSoundFile(String objid) {
        final File deletionFile = customSoundFile(objid);
        // Rejected names and missing files are a no-op.
        if (deletionFile != null && deletionFile.exists()) {
            deletionFile.delete();
        }
    }

    /**
     * Resolves the name against the sounds directory and returns it only if its canonical path
     * stays inside that directory. The base ends with a separator, so a sibling such as
     * "Custom_Sounds2/x" does not match, and "../x" resolves outside and yields null. It also
     * returns null when the path cannot be resolved.
     */
    private File customSoundFile(String name) {
        File file = new File(soundsDirPath, name);
        try {
            String base = soundsDir.getCanonicalPath() + File.separator;
            if (file.getCanonicalPath().startsWith(base)) {
                return file;
            }
        } catch (IOException e) {
            Log.d("WebAppInterface", "Cannot resolve custom sound path: " + name);
        }
        return null;
    }

    /**
     * Plays a custom sound (if available), otherwise the given bundled sound
     *
     * @param objid
     * @param sound
     * @param maxVolume
     */
    @JavascriptInterface
    public void playCustomSoundFile(String objid, String sound, double maxVolume) {
        final File soundFile = customSoundFile(objid);
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        int actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxedVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        double calculated_volume = ((double)  actualVolume / maxedVolume) * maxVolume;
        // Falls back to the bundled sound when the name is rejected or no downloaded file exists.
        if (soundFile != null && soundFile.exists()) {
            MediaPlayer mediaPlayer = new MediaPlayer();
            // Each player releases itself when playback ends, or in the catch below if setup
            // fails, so no reference is kept.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            try {
                mediaPlayer.setDataSource(soundsDirPath+"/"+objid);
                mediaPlayer.prepare();
                // Volume is applied after prepare, using the same scaling as playSound.
                mediaPlayer.setVolume((float) calculated_volume, (float)calculated_volume);
                mediaPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
                mediaPlayer.release();
            }
        } else {
            playSound(sound, maxVolume);
        }
    }

    /**
     * Show notification bar notifications while the activity is in the background.
     *
     * @param title           is the title of the notification
     * @param textToShow      is the text which will be shown in the notification
     * @param playSound       "DEFAULT" to use the default sound and vibration
     * @param activityMode    the action that caused the notification (logged only)
     * @param referenceValue  a user of type visitor, operator, group or invitation sent by the user
     */
    @JavascriptInterface
    public void showNotification(String title, String textToShow, String playSound, String activityMode, String referenceValue) {
        showNotification(title, textToShow, playSound, activityMode, referenceValue, "0");
    }

    @JavascriptInterface
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void showNotification(String title, String textToShow, String playSound, String activityMode, String referenceValue, String type) {
        // Posts only while the activity mode is "background". setActivityMode must have been
        // called first, because the mode starts out null. The activityMode parameter is only
        // logged and does not drive this check.
        if(getActivityMode().equals("background")) {
            Intent intent = new Intent(mContext.getApplicationContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent for every
            // notification.
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new Notification.Builder(mContext, CHANNEL_ID)
                        .setTicker(title)
                        .setContentTitle(title)
                        .setContentText(textToShow)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setCategory("msg");
            } else {
                // Before Android O, lights are set on the notification itself. On O and later the
                // channel created in the constructor governs them.
                builder = new Notification.Builder(mContext)
                        .setTicker(title)
                        .setContentTitle(title)
                        .setContentText(textToShow)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setLights(Color.parseColor("green"),500,1500)
                        .setPriority(Notification.PRIORITY_HIGH);
            }

            /* The icon changes depending if it's a ticket notification or a chat notification */
            if (type.equals("2") || type.equals("3")) {
                builder.setSmallIcon(R.drawable.lz_ticket_transparent);
            } else {
                builder.setSmallIcon(R.drawable.lz_chat_transparent);
            }

            if (playSound.equals("DEFAULT")) {
                builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            }

            /* If desired by the user let the device vibrate */
            if(vibrateOnNotifications)
                builder.setVibrate(vibratePattern);

            /* Build the notification */
            myNotification = builder.build();

            /* Cancel the notification with id 1 */
            notificationManager.cancel(1);

            /* Post a new notification */
            notificationManager.notify(0, myNotification);
            setNotificationSent(type, referenceValue);
            Log.d("WebAppInterface", "Notification shown with text: "+textToShow+" --- because of action by "+activityMode);
        } else {
            Log.d("WebAppInterface", "No Notification shown, the activity is in the foreground.");
        }
    }

    @JavascriptInterface
    public void setVibrateOnNotifications(int vibrateOnNotifications)
    {
        // Any nonzero value enables vibration, and only 0 disables it.
        if(vibrateOnNotifications != 0)
        {
            this.vibrateOnNotifications = true;
        }
        else {
            this.vibrateOnNotifications = false;
        }
        Log.d("WebAppInterface", "Set vibrate on: "+ this.vibrateOnNotifications);
    }

    /**
     * Deprecated; the value is ignored.
     *
     * @param keep whether to keep the app active in the background
     */
    @JavascriptInterface
    public void keepActiveInBackgroundMode(boolean keep) {
        Log.d("WebAppInterface", "Keep active in background mode is deprecated and ignored. ");
    }

    @JavascriptInterface
    public void startBackgroundTask() {
    }

    /*
     * Allows the web code to communicate the operator status back to the native android code
     */
    @JavascriptInterface
    public void setOperatorStatus(int opStatus) {
        operatorStatus = opStatus;
        Log.d("WebAppInterface", "New operator status is " + opStatus);
    }

    public int getOperatorStatus() {
        return operatorStatus;
    }

    public void cancelNotification() {
        notificationManager.cancel(0);
    }

    /* Deprecated; the value is ignored */
    @JavascriptInterface
    public void switchOrientation(String orientation) {
       Log.d("WebAppInterface", "Switch Orientation is deprecated and ignored. ");
    }
}
