/*
 * Runs the automatic results check end to end. An alarm set by SetRtcAlarmMgrSrv starts
 * BetResultServiceEntry, which clears the saved check time and starts BetResultService.
 * BetResultService reads a local results site, stores the draw and prizes in shared preferences
 * and scores the bets saved through BetRecordOper. It then posts one notification, or arms an
 * ELAPSED_REALTIME_WAKEUP alarm to retry. Robolectric only records started services, so each test
 * takes the next started intent from the shadow application and runs it by hand. A boot broadcast
 * re-arms the alarm only when a nonzero time is saved.
 */
package com.welrodor.mark6draw;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.nio.file.Path;
import java.util.List;

import resultsite.ResultsSiteServer;

import static com.welrodor.mark6draw.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: the automatic results check, from the alarm to the notification, its retries, and the boot re-arm. */
@RunWith(RobolectricTestRunner.class)
public class ResultsCheckTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Started by each test that needs it and stopped after the test.
     */
    private ResultsSiteServer site;
    private final BetRecordOper records = new BetRecordOper(app());
    private final NotificationManager notiMgr = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf(notiMgr);

    /**
     * Runs before each test, so every test starts with the results channel present and the
     * automatic check switched on.
     */
    @Before
    public void autoCheckOn() {
        // as the system settings screen does when result notifications are switched on
        notiMgr.createNotificationChannel(
                new NotificationChannel(Util.NOTI_CH_DRAW_RESULT_CH_ID, "results", NotificationManager.IMPORTANCE_DEFAULT));
        prefs().edit().putBoolean(key(R.string.autocheck_sw_key), true).commit();
    }

    @After
    public void stopSite() {
        // The boot test starts no site, so site can be null here.
        if (site != null) site.stop();
    }

    /**
     * Fails unless exactly one notification was posted, then returns its text.
     */
    private String notifiedText() {
        List<Notification> all = notifications.getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /**
     * Checks that a retry is armed with the elapsed-time wakeup type and that it targets
     * BetResultService directly, not the entry service.
     */
    private ScheduledAlarm retryAlarm() {
        ScheduledAlarm alarm = shadowOf(alarms()).getNextScheduledAlarm();
        assertNotNull("retry alarm", alarm);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(BetResultService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        return alarm;
    }

    @Test
    public void alarmFetchesResultsScoresBetsAndNotifiesWin() throws Exception {
        // The site serves draw 26/130 with its prizes, and 26/131 two days ahead as the next draw.
        site = startSite(tmp, DRAW_130, nextLine("26/131", hkToday().plusDays(2)));
        records.putBet(true, "26/130", false, new int[] {5, 14, 21, 1, 2, 3}, null);            // three main balls
        records.putBet(true, null, true, new int[] {5, 1}, new int[] {14, 21, 30, 39, 47, 26}); // at best five main balls
        // One hour ahead, saved as the pending check time before the alarm is set.
        long at = System.currentTimeMillis() + 3600000L;
        prefs().edit().putLong(key(R.string.get_results_time_key), at).commit();

        Robolectric.buildService(SetRtcAlarmMgrSrv.class,
                new Intent(app(), SetRtcAlarmMgrSrv.class).putExtra(SaveBetRecordUtil.RTC_SCHEDULE_TIME_KEY, at)).create().startCommand(0, 1);
        ScheduledAlarm alarm = shadowOf(alarms()).getNextScheduledAlarm();
        assertEquals(at, alarm.getTriggerAtMs());
        alarm.operation.send(); // the alarm fires
        Intent entry = shadowOf(app()).getNextStartedService();
        assertEquals(BetResultServiceEntry.class.getName(), entry.getComponent().getClassName());
        Robolectric.buildService(BetResultServiceEntry.class, entry).create().startCommand(0, 1);
        // The entry service resets the saved time to 0 before starting the check.
        assertEquals(0, prefs().getLong(key(R.string.get_results_time_key), -1));
        Intent check = shadowOf(app()).getNextStartedService();
        assertEquals(BetResultService.class.getName(), check.getComponent().getClassName());
        runResultService(check);

        assertEquals("26/130", prefs().getString(key(R.string.results_draw_num_key), null));
        // Seven numbers, with the last one, 26, being the extra ball.
        assertEquals("5 14 21 30 39 47 26", prefs().getString(key(R.string.results_draw_results_key), null));
        assertEquals("$26,571,190", prefs().getString(key(R.string.results_1stprize_dollar_key), null));
        assertEquals("188.0", prefs().getString(key(R.string.results_3rdprize_win_unit_key), null));
        assertEquals("26/131", prefs().getString(key(R.string.next_draw_num_key), null));
        // The first bet matches only three main balls, so the third-prize text comes from the
        // banker bet.
        assertEquals("恭喜你！你的注項中了三獎！", notifiedText());
        assertNull(shadowOf(alarms()).peekNextScheduledAlarm()); // prizes are out: no retry
    }

    @Test
    public void noWinIsNotified() throws Exception {
        site = startSite(tmp, DRAW_130);
        records.putBet(true, "26/130", false, new int[] {5, 14, 26, 1, 2, 3}, null); // two main balls and the extra
        // The service is run directly here, without going through the alarm.
        runResultService(new Intent(app(), BetResultService.class));
        assertEquals("很可惜，你的注項今期未有中獎。", notifiedText());
    }

    @Test
    public void prizesNotOutYetRetriesAndTheRetryDoesNotNotifyAgain() throws Exception {
        // The file that the retry step rewrites; the test relies on startSite serving the draw
        // data from it.
        Path data = tmp.getRoot().toPath().resolve("draws.txt");
        // This line has no prize fields, so the first-prize amount is stored as "-" and a retry is
        // armed.
        site = startSite(tmp, "draw | 12/12/2026 | 26/130 | 5 14 21 30 39 47 26");
        records.putBet(true, "26/130", false, new int[] {5, 14, 21, 30, 39, 47}, null);
        runResultService(new Intent(app(), BetResultService.class));
        assertEquals("5 14 21 30 39 47 26", prefs().getString(key(R.string.results_draw_results_key), null));
        assertEquals("-", prefs().getString(key(R.string.results_1stprize_dollar_key), null));
        assertEquals("恭喜你！你的注項中了頭獎！", notifiedText());
        ScheduledAlarm retry = retryAlarm();

        write(data, DRAW_130);
        // Clearing the earlier notification lets the empty check below show that the retry posts
        // nothing new.
        notiMgr.cancelAll();
        retry.operation.send();
        runResultService(shadowOf(app()).getNextStartedService());
        assertEquals("$26,571,190", prefs().getString(key(R.string.results_1stprize_dollar_key), null));
        assertTrue(notifications.getAllNotifications().isEmpty());
        assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
    }

    @Test
    public void retriesWhileSiteDrawIsOlderThanSavedDrawOnly() throws Exception {
        // The site's latest draw is 26/150, with its prizes given.
        site = startSite(tmp, "draw | 31/12/2026 | 26/150 | 5 14 21 30 39 47 26 | - | - | $912,460 | 4.5 | $59,640 | 188.0");
        records.putBet(true, "27/001", false, new int[] {1, 2, 3, 4, 5, 6}, null); // the new year's first draw
        runResultService(new Intent(app(), BetResultService.class));
        retryAlarm();
        // The saved bet is for a newer draw than the site's, so nothing is stored and a retry is
        // armed.
        assertFalse(prefs().contains(key(R.string.results_draw_num_key)));

        // Only the 26/149 bet remains, and the site's 26/150 is not older than it, so there is no
        // retry and no notification.
        records.clearAll();
        records.putBet(true, "26/149", false, new int[] {1, 2, 3, 4, 5, 6}, null); // already drawn
        runResultService(new Intent(app(), BetResultService.class));
        assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    @Test
    public void bootReArmsSavedResultsTimeOnly() {
        long at = System.currentTimeMillis() + 3600000L;
        prefs().edit().putLong(key(R.string.get_results_time_key), at).commit();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName()));
        // Idling delivers the boot broadcast, whose receiver starts the re-arm service.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent rearm = shadowOf(app()).getNextStartedService();
        Robolectric.buildService(SetRtcAlarmMgrSrv.class, rearm).create().startCommand(0, 1);
        ScheduledAlarm alarm = shadowOf(alarms()).getNextScheduledAlarm();
        assertEquals(at, alarm.getTriggerAtMs());
        assertEquals(BetResultServiceEntry.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // A saved time of 0 means nothing is pending, so the boot broadcast starts no service.
        prefs().edit().putLong(key(R.string.get_results_time_key), 0).commit();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(app()).getNextStartedService());
    }
}
