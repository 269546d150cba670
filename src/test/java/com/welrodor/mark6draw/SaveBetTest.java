/*
 * Drives the manual draw screen under Robolectric against a local results site server to check how
 * a bet is saved for the next draw the main screen fetched. Each test writes a data file naming
 * the next draw and its date, starts the server, opens the main screen and follows its manual draw
 * button, then taps grid numbers and saves through the menu and the dialog. Assertions read the
 * shared preferences, the latest toast or dialog, and the services the screen started. The server
 * is stopped in finally, so a failed assertion still frees its port for the next test.
 */
package com.welrodor.mark6draw;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;

import resultsite.ResultsSiteServer;

import static com.welrodor.mark6draw.TestSupport.HK;
import static com.welrodor.mark6draw.TestSupport.click;
import static com.welrodor.mark6draw.TestSupport.dialog;
import static com.welrodor.mark6draw.TestSupport.follow;
import static com.welrodor.mark6draw.TestSupport.key;
import static com.welrodor.mark6draw.TestSupport.prefs;
import static com.welrodor.mark6draw.TestSupport.siteData;
import static com.welrodor.mark6draw.TestSupport.startMain;
import static com.welrodor.mark6draw.TestSupport.tap;
import static com.welrodor.mark6draw.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: saving a bet (SaveBetRecordUtil, BetRecordOper) for the next draw the main screen fetched. */
@RunWith(RobolectricTestRunner.class)
public class SaveBetTest {

    /**
     * Gives each test its own data file, so one test's draw lines never reach another test's
     * server.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();

    /** First save: the bet and its draw stored, the results time (stop time + 20 min) stored and armed. */
    @Test
    public void firstSaveStoresBetDrawAndResultsTime() throws Exception {
        // Two days ahead in Hong Kong time, so the draw's 21:15 stop time is still in the future
        // and an alarm gets scheduled.
        LocalDate date = LocalDate.now(HK).plusDays(2);
        ResultsSiteServer site = TestSite.start(siteData(tmp.newFile().toPath(), "26/131", date));
        try {
            ManualDrawActivity manual = follow(startMain("26/131"), R.id.main_manual_draw, ManualDrawActivity.class).get();
            save(manual, 3, 15, 27, 33, 41, 48);
            // The toast uses a custom view, so its text is read from the ToastMessage view inside
            // it.
            assertEquals(app.getString(R.string.save_done),
                    ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.ToastMessage)).getText().toString());
            assertEquals("26/131", prefs().getString(key(R.string.savebet_draw_num_key), null));
            assertEquals(1, prefs().getInt(key(R.string.num_of_save_single_key), 0));
            assertEquals("DRAWTYPE=M3 15 27 33 41 48", prefs().getString(key(R.string.save_single_key) + "0", null));
            // The results time is the stop time plus 20 minutes: 21:15 on that date becomes 21:35
            // at UTC+8, turned into epoch milliseconds.
            long time = date.atTime(LocalTime.of(21, 35)).atZone(HK).toInstant().toEpochMilli();
            assertEquals(time, prefs().getLong(key(R.string.get_results_time_key), -1));
            // The save starts SetRtcAlarmMgrSrv with that same time as an extra, which is how the
            // results alarm is armed.
            Intent alarm = shadowOf(manual).getNextStartedService();
            assertEquals(SetRtcAlarmMgrSrv.class.getName(), alarm.getComponent().getClassName());
            assertEquals(time, alarm.getLongExtra(SaveBetRecordUtil.RTC_SCHEDULE_TIME_KEY, 0));
        } finally {
            site.stop();
        }
    }

    /** The same draw appends (no new alarm); another draw asks first, and clears only when confirmed. */
    @Test
    public void sameDrawAppendsOtherDrawAsksFirst() throws Exception {
        Path data = siteData(tmp.newFile().toPath(), "26/131", LocalDate.now(HK).plusDays(2));
        ResultsSiteServer site = TestSite.start(data);
        try {
            ManualDrawActivity manual = follow(startMain("26/131"), R.id.main_manual_draw, ManualDrawActivity.class).get();
            save(manual, 3, 15, 27, 33, 41, 48);
            // Drains the service started by the first save, so the check below sees only what the
            // second save starts.
            shadowOf(manual).getNextStartedService();
            save(manual, 3, 7); // the leg 3 becomes a banker, 7 is added
            // For the same draw no service is started; the single count stays 1 and the combined
            // bet goes under the banker key at index 0.
            assertNull(shadowOf(manual).getNextStartedService());
            assertEquals(1, prefs().getInt(key(R.string.num_of_save_single_key), 0));
            assertEquals("DRAWTYPE=M3###7 15 27 33 41 48", prefs().getString(key(R.string.save_banker_key) + "0", null));

            // Rewrites the same data file, which the server reads on each request, so a fresh main
            // screen fetches draw 26/132 four days ahead and the manual screen now saves against
            // it.
            LocalDate next = LocalDate.now(HK).plusDays(4);
            siteData(data, "26/132", next);
            startMain("26/132");
            // Two taps on 7 take it back out of the selection, leaving banker 3 with legs 15 27 33
            // 41 48, as the stored bet below shows.
            tap(manual, 7);
            tap(manual, 7);
            shadowOf(manual).clickMenuItem(R.id.save_manualdraw);
            // The stored bets belong to 26/131, so saving now opens a confirmation dialog instead
            // of writing.
            click(dialog(), R.id.PositiveButton);
            assertTrue(texts(dialog()).contains(app.getString(R.string.save_confirmation)));
            // Declining leaves the stored draw number and the banker record as they were.
            click(dialog(), R.id.DialogNegButton);
            assertEquals("26/131", prefs().getString(key(R.string.savebet_draw_num_key), null));
            assertEquals(1, prefs().getInt(key(R.string.num_of_save_banker_key), 0));

            shadowOf(manual).clickMenuItem(R.id.save_manualdraw);
            click(dialog(), R.id.PositiveButton);
            // Confirming clears the old draw's records (single count 0, its key gone), stores the
            // new bet as banker index 0 and recomputes the results time from the new date.
            click(dialog(), R.id.DialogPosButton);
            assertEquals("26/132", prefs().getString(key(R.string.savebet_draw_num_key), null));
            assertEquals(0, prefs().getInt(key(R.string.num_of_save_single_key), -1));
            assertNull(prefs().getString(key(R.string.save_single_key) + "0", null));
            assertEquals("DRAWTYPE=M3###15 27 33 41 48", prefs().getString(key(R.string.save_banker_key) + "0", null));
            assertEquals(next.atTime(LocalTime.of(21, 35)).atZone(HK).toInstant().toEpochMilli(),
                    prefs().getLong(key(R.string.get_results_time_key), -1));
        } finally {
            site.stop();
        }
    }

    /** A full list refuses the bet; a past stop time stores 0 and sets no alarm. */
    @Test
    public void fullListRefusedAndPastStopTimeSetsNoAlarm() throws Exception {
        ResultsSiteServer site = TestSite.start(siteData(tmp.newFile().toPath(), "26/131",
                LocalDate.now(HK).minusDays(1)));
        try {
            ManualDrawActivity manual = follow(startMain("26/131"), R.id.main_manual_draw, ManualDrawActivity.class).get();
            // Seeds a nonzero results time so the 0 asserted below proves the save overwrote it.
            prefs().edit().putLong(key(R.string.get_results_time_key), 1).commit();
            save(manual, 1, 2, 3, 4, 5, 6);
            assertEquals(0, prefs().getLong(key(R.string.get_results_time_key), -1));
            assertNull(shadowOf(manual).getNextStartedService());
            // With no taps, each call saves the six numbers still selected; with the first save
            // that makes MAX_NUM_OF_SAVE_SINGLE records, which the next line pins at 20.
            for (int i = 1; i < BetRecordOper.MAX_NUM_OF_SAVE_SINGLE; i++) save(manual);
            assertEquals(20, prefs().getInt(key(R.string.num_of_save_single_key), 0));
            // The twenty-first single is refused with the memory-full dialog; the count stays 20
            // and no index 20 key is written.
            save(manual);
            assertTrue(texts(dialog()).contains(app.getString(R.string.save_mem_full)));
            assertEquals(20, prefs().getInt(key(R.string.num_of_save_single_key), 0));
            assertNull(prefs().getString(key(R.string.save_single_key) + "20", null));
            click(dialog(), R.id.DialogPosButton);
            save(manual, 7); // a multiple bet still has room
            // Seven numbers make a multiple bet, which has its own list and lands at index 0.
            assertEquals("DRAWTYPE=M1 2 3 4 5 6 7", prefs().getString(key(R.string.save_multi_key) + "0", null));
        } finally {
            site.stop();
        }
    }

    /** No next-draw info yet: an error (with the network hint when offline) and nothing saved. */
    @Test
    public void noDrawInfoShowsErrorAndSavesNothing() throws Exception {
        // Without an expected draw number startMain does not wait, and no server runs here, so the
        // main screen has no next-draw info.
        ManualDrawActivity manual = follow(startMain(null), R.id.main_manual_draw, ManualDrawActivity.class).get();
        save(manual, 1, 2, 3, 4, 5, 6);
        // While a network counts as active, the error text is formatted with an empty hint.
        assertTrue(texts(dialog()).contains(app.getString(R.string.save_error, "")));
        click(dialog(), R.id.DialogPosButton);
        // Clearing the active network makes the same save show the turn-on-network hint.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        save(manual);
        assertTrue(texts(dialog()).contains(app.getString(R.string.save_error, app.getString(R.string.turn_on_network))));
        assertFalse(prefs().contains(key(R.string.savebet_draw_num_key)));
        assertFalse(prefs().contains(key(R.string.num_of_save_single_key)));
    }

    /** Taps the numbers given, then "save" and the save dialog's save button. */
    private static void save(ManualDrawActivity manual, int... taps) {
        for (int n : taps) tap(manual, n);
        shadowOf(manual).clickMenuItem(R.id.save_manualdraw);
        Dialog d = dialog();
        click(d, R.id.PositiveButton);
    }
}
