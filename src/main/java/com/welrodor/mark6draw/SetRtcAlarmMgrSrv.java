/*
 * Schedules one wake-up alarm that starts BetResultServiceEntry at the wall-clock time, in epoch
 * milliseconds, carried by the start intent, then stops itself. Each start is handled on its own:
 * read the time, build the pending service intent, and use the alarm call that the running API
 * level supports.
 */
package com.welrodor.mark6draw;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/*
  Service to create scheduled alarms for triggering service for execution of a task
 */
public class SetRtcAlarmMgrSrv extends Service {
    @Override
    public int onStartCommand(Intent rtcTaskIntent, int flags, int startId) {
        do {
            if (rtcTaskIntent == null) {
                break;
            }

            // A missing extra defaults to 0, so an absent key and a non-positive time both skip
            // scheduling and go straight to stopSelf.
            long reqTimeInMillis = rtcTaskIntent.getLongExtra(
                    "com.welrodor.mark6draw.Rtc_Schedule_Time_Key", 0);
            if (reqTimeInMillis <= 0) {
                break;
            }

            Intent alarmReceiverIntent = new Intent(this, BetResultServiceEntry.class);
            // Request code 1 with FLAG_UPDATE_CURRENT gives back the same PendingIntent on every
            // call, so a new schedule replaces the alarm already pending instead of adding a
            // second one.
            PendingIntent pendingIntent = PendingIntent.getService(this, 1,
                    alarmReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From API 23, this call still fires while the device is idle in Doze.
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reqTimeInMillis,
                        pendingIntent);
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // A window of 5*60*1000 = 300000 ms lets the system deliver the alarm at any point
                // in the five minutes starting at the requested time.
                alarmManager.setWindow(AlarmManager.RTC_WAKEUP, reqTimeInMillis,
                        5*60*1000, pendingIntent);
            }
            else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, reqTimeInMillis, pendingIntent);
            }
         } while (false);

        // Reached on every path, skipped ones included, so the service does not keep running;
        // START_NOT_STICKY keeps it from being restarted after it is killed.
        stopSelf();
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Used only in case of bound services.
        return null;
    }
}
