/*
 * Checks, under Robolectric, how the main screen handles the next draw. It should fetch the next
 * draw's number, date, stop time and prize fund from a local results site, then show them both in
 * its static fields and in its text views. When no site is running it should keep the values
 * already stored in preferences. A bet entered through the input grid should be stored under the
 * next draw number, with a results alarm scheduled through a started service. The site is started
 * before the activity is built, so the activity's fetch can reach it, and it is stopped after each
 * test.
 */
package com.welrodor.mark6draw;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAdapterView;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

import resultsite.ResultsSiteServer;

import static com.welrodor.mark6draw.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 and 4: the main screen's next-draw info, and a bet input and saved from it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Holds the site's data files; JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Two days after today in Hong Kong time; used both as the served next-draw date and to work
     * out the expected alarm time.
     */
    private final LocalDate nextDate = hkToday().plusDays(2);
    /**
     * Stays null in tests that start no site, which is why stopSite checks it.
     */
    private ResultsSiteServer site;

    @After
    public void stopSite() {
        if (site != null) site.stop();
    }

    /**
     * Serves draw 130's results plus a next-draw line for 26/131, builds the activity through full
     * setup, then waits until the prize-fund value is in the preferences, so the assertions run
     * only after the fetch has written its results.
     */
    private Mark6DrawActivity startMainWithSite() throws Exception {
        site = startSite(tmp, DRAW_130, nextLine("26/131", nextDate));
        Mark6DrawActivity main = Robolectric.buildActivity(Mark6DrawActivity.class).setup().get();
        waitFor(() -> prefs().contains(key(R.string.next_draw_prizefund_key)));
        return main;
    }

    /**
     * A ClassCastException here means the id does not name a TextView.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsNextDrawFetchedFromResultsSite() throws Exception {
        Mark6DrawActivity main = startMainWithSite();
        // Only the prefix up to the weekday label is checked, so the weekday text itself is not
        // asserted.
        String date = nextDate.format(DMY) + " (星期";
        // The static fields hold the raw values; the text views show them through the format
        // strings, so each is checked separately.
        assertEquals("26/131", Mark6DrawActivity.next_draw_num);
        assertTrue(Mark6DrawActivity.next_draw_date, Mark6DrawActivity.next_draw_date.startsWith(date));
        assertEquals("晚上 9:15", Mark6DrawActivity.next_draw_stoptime);
        assertEquals(main.getString(R.string.main_next_draw_num, "26/131"), text(main, R.id.main_next_draw_num));
        assertTrue(text(main, R.id.main_next_draw_date).contains(date));
        assertEquals(main.getString(R.string.main_next_draw_stoptime, "晚上 9:15"), text(main, R.id.main_next_draw_stoptime));
        assertEquals(main.getString(R.string.main_next_draw_prizefund, "$18,000,000"), text(main, R.id.main_next_draw_prizefund));
    }

    @Test
    public void offlineKeepsStoredNextDraw() throws Exception {
        // No site is started, so the activity's fetch fails and these preset values must survive
        // it; commit writes them before the activity reads them.
        prefs().edit().putString(key(R.string.next_draw_num_key), "26/120")
                .putString(key(R.string.next_draw_date_key), "10/11/2026 (星期二)")
                .putString(key(R.string.next_draw_stoptime_key), "晚上 9:15")
                .putString(key(R.string.next_draw_prizefund_key), "$8,000,000").commit();
        Mark6DrawActivity main = Robolectric.buildActivity(Mark6DrawActivity.class).setup().get();
        Thread.sleep(1000); // the refused fetch ends at once
        // Runs the main-thread work posted after the failed fetch, so the views show its outcome.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("26/120", Mark6DrawActivity.next_draw_num);
        assertEquals("10/11/2026 (星期二)", Mark6DrawActivity.next_draw_date);
        assertEquals("晚上 9:15", Mark6DrawActivity.next_draw_stoptime);
        assertEquals(main.getString(R.string.main_next_draw_num, "26/120"), text(main, R.id.main_next_draw_num));
        assertEquals(main.getString(R.string.main_next_draw_prizefund, "$8,000,000"), text(main, R.id.main_next_draw_prizefund));
    }

    @Test
    public void inputBetSavedFromMainScreenIsStoredAndSetsResultsAlarm() throws Exception {
        Mark6DrawActivity main = startMainWithSite();
        // The input button starts GroupSettingDialogActivity for a result; the test builds that
        // activity itself from the recorded intent, since Robolectric only records the start.
        main.findViewById(R.id.main_input_bet).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        GroupSettingDialogActivity input = Robolectric.buildActivity(GroupSettingDialogActivity.class, started.intent).setup().get();
        ShadowAdapterView<?> grid = shadowOf((GridView) input.findViewById(R.id.GpSetDialogGridView));
        for (int position : new int[] {0, 1, 2, 3, 4, 5, 6, 6}) {
            grid.performItemClick(position); // balls 1..7 as legs, 7 tapped again: banker
        }
        shadowOf(input).clickMenuItem(R.id.save_ball_selection);
        assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());
        // Hands the input screen's result back to main, as onActivityResult would receive it; this
        // opens a confirmation dialog whose positive button performs the save.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(input).getResultIntent());
        ShadowDialog.getLatestDialog().findViewById(R.id.PositiveButton).performClick();

        BetRecordOper records = new BetRecordOper(main);
        assertEquals("26/131", records.getBet(BetRecordOper.GET_DRAW_NUMBER));
        // Compared as one whole string, so any change to the stored record format fails here.
        assertEquals("DRAWTYPE=M7###1 2 3 4 5 6", records.getBet(BetRecordOper.GET_BANKER_RECORD));
        // The next draw date at 21:35 in the HK zone, in epoch milliseconds; the default of 0
        // makes a missing key fail rather than match.
        long alarmAt = nextDate.atTime(21, 35).toInstant(HK).toEpochMilli(); // 20 minutes after the stop time
        assertEquals(alarmAt, prefs().getLong(key(R.string.get_results_time_key), 0));
        // Main asks SetRtcAlarmMgrSrv to set the alarm; the service is created and started by
        // hand, and only then does the alarm manager hold an alarm to check.
        Intent setAlarm = shadowOf(app()).getNextStartedService();
        Robolectric.buildService(SetRtcAlarmMgrSrv.class, setAlarm).create().startCommand(0, 1);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).getNextScheduledAlarm();
        assertEquals(alarmAt, alarm.getTriggerAtMs());
        // The alarm's PendingIntent must name BetResultServiceEntry as its target component.
        assertEquals(BetResultServiceEntry.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
