/*
 * Turns incoming Firebase Cloud Messaging messages into status-bar notifications. A data payload
 * is parsed into the instance fields, and sendNotification then reads those fields; a
 * notification-only payload fills just the title and body. Parsing overwrites only the keys that
 * are present, so values from an earlier message handled by the same service instance can carry
 * over. A data message is shown only if its ID is greater than the last shown ID stored in shared
 * preferences, it has not expired and the installed version code is listed; the shown ID is then
 * stored. Custom sound, vibration and lights are applied only below Android O.
 */
package com.welrodor.mark6draw;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class PushNotificationHdlr extends FirebaseMessagingService {
    /**
     * Type codes passed to sendNotification to pick the data or the plain-notification path.
     */
    private static final int MESSAGE_DATA = 2222;
    private static final int NOTIFICATION = 1111;
    /**
     * Also used, cast to int, as the notification ID, so a later notification with the same ID
     * replaces the earlier one.
     */
    private long noti_id = 0;
    /**
     * Expiry in epoch milliseconds. At 0, whether by default or from a failed parse, it never
     * passes the future-time check.
     */
    private long noti_expiry = 0;
    /**
     * Version codes the message targets. While this is empty no version matches, so data messages
     * are not shown.
     */
    private int[] noti_affect_versions = {};
    private String noti_title = "";
    private String noti_message = "";
    private boolean noti_alert_onoff = false;
    /**
     * Holds either a string containing "://" or one of the activity names accepted in
     * parseMsgPayload.
     */
    private String noti_launching_activity = "";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Data takes precedence: if any data key is present, the notification part of the message
        // is ignored.
        if (remoteMessage.getData().size() > 0) {
            parseMsgPayload(remoteMessage.getData());
            sendNotification(MESSAGE_DATA);
        } else if (remoteMessage.getNotification() != null) {
            noti_title = remoteMessage.getNotification().getTitle();
            noti_message = remoteMessage.getNotification().getBody();
            sendNotification(NOTIFICATION);
        }
    }

    public void sendNotification(int type) {
        // Applies to both paths: an empty title or body means nothing is shown.
        if (TextUtils.isEmpty(noti_title) || TextUtils.isEmpty(noti_message)) return;
        boolean show_noti = false;
        SharedPreferences sp = getSharedPreferences("com.welrodor.mark6draw_preferences", Context.MODE_PRIVATE);
        // The default tap action wraps an empty Intent. It is replaced only when a launch target
        // is set and the message is shown.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);
        if (type == MESSAGE_DATA) {
            int current_ver_code = 0;
            PackageInfo packageInfo = null;
            try {
                // If the lookup fails, the version code stays 0, which matches only when 0 is in
                // the list, for example from an unparsable VERSIONS token.
                packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            } catch (Exception ignored) {
            }
            if (packageInfo != null) current_ver_code = packageInfo.versionCode;
            boolean is_affected_ver = false;
            for (int i = 0; i < noti_affect_versions.length; i++) {
                if (noti_affect_versions[i] == current_ver_code) {
                    is_affected_ver = true;
                    break;
                }
            }

            // The default of 0 means the first shown message needs an ID of at least 1.
            long last_noti_id = sp.getLong(getResources().getString(R.string.last_noti_id_key), 0);
            long current_time = System.currentTimeMillis();

            // Example: with a stored last ID of 7, a message with ID 8, a future expiry and a
            // listed version is shown and 8 is stored; a later message with ID 8 or lower is
            // skipped.
            if (noti_id > last_noti_id && noti_expiry > current_time && is_affected_ver) {
                show_noti = true;
                if (!TextUtils.isEmpty(noti_launching_activity)) {
                    Intent intent = new Intent();
                    // A URI target opens with ACTION_VIEW. An activity name is resolved only when
                    // the app is not in the foreground, as getPackageName() + '.' + name;
                    // otherwise the intent stays empty.
                    if (noti_launching_activity.contains("://")) {
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(noti_launching_activity));
                    } else if (!isAppOnForeground()) {
                        String launch_activity_full_path = getPackageName() + '.' + noti_launching_activity;
                        try {
                            Class activity_class = Class.forName(launch_activity_full_path);
                            intent = new Intent(this, activity_class);
                        } catch (Exception ignored) {
                            intent = new Intent();
                        }
                    }
                    contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
                }
                // The ID is stored only for a shown message, so skipped messages do not advance
                // it.
                sp.edit().putLong(getResources().getString(R.string.last_noti_id_key), noti_id).commit();
            }
        } else if (type == NOTIFICATION) {
            noti_alert_onoff = false;
            // A fixed ID of 5 means each plain notification replaces the previous one, and alerts
            // stay off for it.
            noti_id = 5;
            show_noti = true;
        }
        if (show_noti) {
            NotificationCompat.Builder noti_builder = new NotificationCompat.Builder(this,
                    "com.welrodor.mark6draw.pushmsgch").setWhen(System.currentTimeMillis()).setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_launcher).setContentTitle(noti_title).setContentText(noti_message)
                    .setTicker(noti_title).setContentIntent(contentIntent).setPriority(NotificationCompat.PRIORITY_DEFAULT);

            // On O and later the builder's sound, vibration and lights are ignored in favour of
            // the channel settings, so these are set only on older versions.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                if (noti_alert_onoff) {
                    AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    if (am != null) {
                        int rinModeIs = am.getRingerMode();

                        // Normal ringer: use the ringtone from preferences if one is set, and
                        // vibrate only if the system vibrate-when-ringing setting is on. Vibrate
                        // mode: vibrate only. Silent: neither.
                        if (rinModeIs == AudioManager.RINGER_MODE_NORMAL) {
                            String notification_ringtone = sp.getString(getResources().getString(R.string.ringtone_sw_key), "");
                            if (!TextUtils.isEmpty(notification_ringtone)) {
                                Uri rt_uri = Uri.parse(notification_ringtone);
                                if (rt_uri != null) noti_builder.setSound(rt_uri);
                            }
                            if (isVibrateOnRinging(am))
                                noti_builder.setVibrate(Util.NOTIFY_VIBRATE_PATTERN);

                        } else if (rinModeIs == AudioManager.RINGER_MODE_VIBRATE) {
                            noti_builder.setVibrate(Util.NOTIFY_VIBRATE_PATTERN);
                        }
                    }
                    // White light, on for 2000 ms and off for 30000 ms.
                    noti_builder.setLights(0xffffffff, 2000, 30000);
                }
            }
            // will display the notification in the notification bar

            NotificationManagerCompat.from(PushNotificationHdlr.this)
                    .notify((int) noti_id, noti_builder.build());
        }
    }

    private void parseMsgPayload(Map<String, String> messageMap) {
        String temp;
        // An unparsable ID becomes 0, which never exceeds the stored last ID, so such a message is
        // never shown.
        if (messageMap.containsKey("ID")) {
            temp = messageMap.get("ID");
            if (!TextUtils.isEmpty(temp)) {
                long id;
                try {
                    id = Long.valueOf(temp);
                } catch (Exception err) {
                    id = 0;
                }
                noti_id = id;
            }
        }
        if (messageMap.containsKey("VERSIONS")) {
            temp = messageMap.get("VERSIONS");
            if (!TextUtils.isEmpty(temp)) {
                // Whitespace-separated codes. For example, "41 42 x" becomes [41, 42, 0]; a bad
                // token becomes 0 instead of being dropped.
                String[] temp_arr = temp.trim().split("\\s+");
                if (temp_arr != null && temp_arr.length > 0) {
                    noti_affect_versions = new int[temp_arr.length];
                    int index = 0;
                    for (String anAffect_versions : temp_arr) {
                        int ver;
                        try {
                            ver = Integer.valueOf(anAffect_versions);
                        } catch (Exception ignored) {
                            ver = 0;
                        }
                        noti_affect_versions[index++] = ver;
                    }
                }
            }
        }
        if (messageMap.containsKey("EXPIRY")) {
            temp = messageMap.get("EXPIRY");
            if (!TextUtils.isEmpty(temp)) {
                try {
                    // Read as day/month/year with a 1–24 hour clock in GMT+8; any parse failure
                    // gives 0.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy kk:mm");
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT+0800"));    //GMT +8
                    noti_expiry = sdf.parse(temp).getTime();
                } catch (Exception e) {
                    noti_expiry = 0;
                }
            }
        }
        // Present keys overwrite even with an empty value, which then stops sendNotification.
        if (messageMap.containsKey("TITLE")) {
            noti_title = messageMap.get("TITLE");
        }
        if (messageMap.containsKey("MESSAGE")) {
            noti_message = messageMap.get("MESSAGE");
        }
        if (messageMap.containsKey("ALERT")) {
            temp = messageMap.get("ALERT");
            // Only an exact "ON" enables alerts; any other non-empty value disables them; an empty
            // value keeps the previous setting.
            if (!TextUtils.isEmpty(temp)) noti_alert_onoff = temp.equals("ON");
        }
        if (messageMap.containsKey("LAUNCH")) {
            temp = messageMap.get("LAUNCH");
            // Accepted only if the value contains "://" or exactly matches a listed activity name;
            // otherwise the previous target is kept.
            if (!TextUtils.isEmpty(temp) && (temp.contains("://") || temp.equals("AboutActivity") || temp.equals("BetRecordActivity") || temp.equals("ManualDrawActivity")
                    || temp.equals("Mark6DrawActivity") || temp.equals("PastResAnalysisActivity") || temp.equals("Mark6DrawSettings") || temp.equals("Mark6DrawSysSetting")
                    || temp.equals("PastResAnalyAgentActivity"))) noti_launching_activity = temp;
        }
    }


    @SuppressWarnings("deprecation")
    private boolean isVibrateOnRinging(AudioManager am) {
        boolean on;
        // On Jelly Bean and later, reads the system vibrate-when-ringing setting, which counts as
        // off when missing; earlier versions ask AudioManager instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            on = Settings.System.getInt(getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 0) != 0;
        } else {
            on = am.shouldVibrate(AudioManager.VIBRATE_TYPE_NOTIFICATION);
        }
        return on;
    }

    private boolean isAppOnForeground() {
        boolean result = false;
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            if (appProcesses != null) {
                final String package_name = getPackageName();
                for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                    // Counts only a process whose name equals the package name exactly and whose
                    // importance is IMPORTANCE_FOREGROUND.
                    if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                            appProcess.processName.equals(package_name)) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }
}
