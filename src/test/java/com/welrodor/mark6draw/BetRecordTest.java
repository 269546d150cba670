/*
 * Robolectric tests of the bet records screen, which reads bets that TestSupport.saveBet stores in
 * shared preferences, the draw results that storeResults writes, and the next draw served by a
 * local ResultsSiteServer. main() points that server at the next draw and its closing day before
 * the main screen starts; each test then saves bets, follows the menu item to the records screen
 * and checks tab pages, dialogs and the stored keys. The records screen shows one tab per kind of
 * bet: tab 0 six-number bets, tab 1 bets of more numbers, tab 2 banker bets, tab 3 the draw
 * results.
 */
package com.welrodor.mark6draw;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import resultsite.ResultsSiteServer;

import static com.welrodor.mark6draw.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: the bet records screen, opened from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class BetRecordTest {

    /**
     * The site's data file lives in a per-test temporary folder.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ResultsSiteServer site;
    private Path data;

    /**
     * Only a test that called main has a server to stop.
     */
    @After
    public void stopSite() {
        if (site != null) {
            site.stop();
        }
    }

    /** The main screen after it read next draw `num`, closing `days` from today, from the site. */
    private Mark6DrawActivity main(String num, int days) throws Exception {
        // The first call makes a new temporary file; later calls in the same test hand the same
        // path back to siteData, and the server started by the first call is kept, so one server
        // serves the whole test.
        data = siteData(data == null ? tmp.newFile().toPath() : data, num, LocalDate.now(HK).plusDays(days));
        site = site == null ? TestSite.start(data) : site;
        return startMain(num);
    }

    /** Stores a draw's results as BetResultService does. */
    private static void storeResults(String drawNum) {
        prefs().edit().putString(key(R.string.results_draw_num_key), drawNum)
                .putString(key(R.string.results_draw_results_key), "1 2 3 4 5 10 7")
                .putString(key(R.string.results_1stprize_dollar_key), "-")
                .putString(key(R.string.results_2ndprize_dollar_key), "$912,460")
                .putString(key(R.string.results_3rdprize_win_unit_key), "188.0").commit();
    }

    /** Selects tab `i` and returns the page it shows. */
    private static View page(BetRecordActivity rec, int i) {
        ((TabLayout) rec.findViewById(R.id.BetRecordPageIndicator)).getTabAt(i).select();
        settle();
        ViewPager pager = rec.findViewById(R.id.BetRecordPager);
        for (int c = 0; c < pager.getChildCount(); c++) {
            // The pager lays pages side by side, each one pager width wide, so the page for tab i
            // is the child whose left edge is i times that width; a page not laid out yet fails
            // the test.
            if (pager.getChildAt(c).getLeft() == i * pager.getWidth()) {
                return pager.getChildAt(c);
            }
        }
        throw new AssertionError("page " + i + " not shown");
    }

    private static List<View> rows(View page) {
        ListView list = page.findViewById(R.id.BetRecordList);
        List<View> out = new ArrayList<>();
        // A hidden list yields no rows, and any child without a BetNumber view is skipped, so only
        // bet rows are counted.
        for (int c = 0; list.isShown() && c < list.getChildCount(); c++) {
            if (list.getChildAt(c).findViewById(R.id.BetNumber) != null) {
                out.add(list.getChildAt(c));
            }
        }
        return out;
    }

    private static List<String> titles(View page) {
        List<String> out = new ArrayList<>();
        for (View row : rows(page)) {
            out.add(text(row.findViewById(R.id.BetNumber)));
        }
        return out;
    }

    private static String message(View page) {
        View msg = page.findViewById(R.id.NoBetRecordMsg);
        // A hidden message reads as an empty string, so a page with records compares equal to "".
        return msg.isShown() ? text(msg) : "";
    }

    private static void delete(View page, int row) {
        rows(page).get(row).findViewById(R.id.BetDeleteButton).performClick();
    }

    private static void confirm() {
        // Clicks the positive button of the dialog now showing and lets the main looper run the
        // work it posts.
        dialog().findViewById(R.id.DialogPosButton).performClick();
        idle();
    }

    @Test
    public void savedBetsShowOnTheirPagesWithWinsAndResults() throws Exception {
        Mark6DrawActivity main = main("26/131", 2);
        saveBet(main, true, null, new int[]{1, 2, 3, 4, 5, 7});
        saveBet(main, false, null, new int[]{40, 41, 42, 43, 44, 45});
        saveBet(main, true, null, new int[]{1, 2, 3, 20, 21, 22, 23, 24});
        saveBet(main, false, new int[]{1, 2}, new int[]{3, 4, 30, 31, 32});
        // The results are 1 2 3 4 5 10 with 7 as the last number and the same draw as the saved
        // bets. The first bet hits 1 to 5 and the 7, the 8-number bet at best three, the banker
        // bet 1 and 2 plus legs 3 and 4, so four; these give the win titles asserted below.
        storeResults("26/131");

        BetRecordActivity rec = follow(main, R.id.main_bet_record, BetRecordActivity.class).get();

        assertEquals("攪珠期數：26/131", rec.getSupportActionBar().getSubtitle().toString());
        // Both six-number bets land on tab 0, in the order they were saved, whatever the boolean
        // passed to saveBet.
        assertEquals(Arrays.asList("第1注  |  已中二獎", "第2注  |  未有中獎"), titles(page(rec, 0)));
        assertEquals(Arrays.asList("第1注  |  已中七獎"), titles(page(rec, 1)));
        assertEquals(Arrays.asList("第1注  |  已中五獎"), titles(page(rec, 2)));
        View results = page(rec, 3);
        assertEquals("$912,460", text(results.findViewById(R.id.SecondPrizeDollars)));
        assertEquals("188.0", text(results.findViewById(R.id.ThirdPrizeWinUnits)));
    }

    @Test
    public void scoresFollowThePrizeLevelsAndOnlyTheBetsOwnDraw() throws Exception {
        Mark6DrawActivity main = main("26/131", 2);
        // Against 1 2 3 4 5 10 with 7 last: this bet hits all six, the next four plus 7, the third
        // three plus 7.
        saveBet(main, true, null, new int[]{1, 2, 3, 4, 5, 10});
        saveBet(main, true, null, new int[]{1, 2, 3, 4, 7, 40});
        saveBet(main, true, null, new int[]{1, 2, 3, 7, 40, 41});
        // banker 40 missed: at most four legs count, so five numbers, not six
        saveBet(main, true, new int[]{1, 40}, new int[]{2, 3, 4, 5, 10, 7});
        storeResults("26/131");

        BetRecordActivity rec = follow(main, R.id.main_bet_record, BetRecordActivity.class).get();
        assertEquals(Arrays.asList("第1注  |  已中頭獎", "第2注  |  已中四獎", "第3注  |  已中六獎"), titles(page(rec, 0)));
        // The banker bet's title follows the five-number case that the comment above traces.
        assertEquals(Arrays.asList("第1注  |  已中三獎"), titles(page(rec, 2)));

        // With results stored for another draw the titles carry no win status and the results tab
        // shows the no-result message, so scoring uses only results for the bets' own draw.
        storeResults("26/130");
        rec = follow(main, R.id.main_bet_record, BetRecordActivity.class).get();
        assertEquals(Arrays.asList("第1注", "第2注", "第3注"), titles(page(rec, 0)));
        assertEquals(key(R.string.no_draw_result), message(page(rec, 3)));
    }

    @Test
    public void deleteRemovesTheRecordFromThePageAndTheStore() throws Exception {
        Mark6DrawActivity main = main("26/131", 2);
        saveBet(main, true, null, new int[]{1, 2, 3, 4, 5, 6});
        saveBet(main, false, null, new int[]{11, 12, 13, 14, 15, 16});
        saveBet(main, true, null, new int[]{21, 22, 23, 24, 25, 26});
        saveBet(main, false, new int[]{1}, new int[]{2, 3, 4, 5, 6});
        BetRecordActivity rec = follow(main, R.id.main_bet_record, BetRecordActivity.class).get();

        // The delete menu item shows a delete button on each row; row 1 of tab 0 is the bet 11 to
        // 16.
        shadowOf(rec).clickMenuItem(R.id.delete_record);
        delete(page(rec, 0), 1);
        assertEquals("確定要刪除單式第2注嗎？", dialogText());
        confirm();
        assertEquals(2, titles(page(rec, 0)).size());
        // After deleting the second single bet the count drops to 2 and the third bet moves from
        // index 2 down to index 1, leaving index 2 empty.
        assertEquals(2, prefs().getInt(key(R.string.num_of_save_single_key), 0));
        assertEquals("DRAWTYPE=M21 22 23 24 25 26", prefs().getString(key(R.string.save_single_key) + 1, null));
        assertNull(prefs().getString(key(R.string.save_single_key) + 2, null));

        // Tab 2 held only the banker bet, so deleting it leaves the empty-records message.
        delete(page(rec, 2), 0);
        assertEquals("確定要刪除膽拖第1注嗎？", dialogText());
        confirm();
        assertEquals(key(R.string.no_bet_record_msg), message(page(rec, 2)));

        // Reopening the screen shows the same two bets, so the deletions were stored and not only
        // shown.
        rec = follow(main, R.id.main_bet_record, BetRecordActivity.class).get();
        assertEquals(Arrays.asList("第1注", "第2注"), titles(page(rec, 0)));
        assertEquals(key(R.string.no_bet_record_msg), message(page(rec, 2)));
    }

    @Test
    public void betsMoveToTheNextDrawWhileItIsOpen() throws Exception {
        // The bets are saved while the site offers draw 26/130; the second main call moves the
        // site to draw 26/131, closing in three days.
        saveBet(main("26/130", 1), true, null, new int[]{1, 2, 3, 4, 5, 6});
        Mark6DrawActivity main = main("26/131", 3);
        Application app = RuntimeEnvironment.getApplication();
        // Clears services started so far, so the next started service read below is the one the
        // confirm starts.
        shadowOf(app).clearStartedServices();
        BetRecordActivity rec = follow(main, R.id.main_bet_record, BetRecordActivity.class).get();

        shadowOf(rec).clickMenuItem(R.id.goto_next_draw);
        assertEquals("把所有注項由第26/130期轉至第26/131期？", dialogText());
        confirm();

        // The expected time is 21:35 Hong Kong time on the closing day three days from now, in
        // epoch milliseconds; both the stored results time and the alarm service's extra must
        // equal it.
        long closes = LocalDate.now(HK).plusDays(3).atTime(21, 35).atZone(HK).toInstant().toEpochMilli();
        assertEquals("26/131", prefs().getString(key(R.string.savebet_draw_num_key), ""));
        assertEquals(closes, prefs().getLong(key(R.string.get_results_time_key), 0));
        Intent alarm = shadowOf(app).getNextStartedService();
        assertEquals(SetRtcAlarmMgrSrv.class.getName(), alarm.getComponent().getClassName());
        assertEquals(closes, alarm.getLongExtra(SaveBetRecordUtil.RTC_SCHEDULE_TIME_KEY, 0));
        // Confirming finishes this screen and starts a fresh one, which startedBy builds from the
        // started intent.
        assertTrue(rec.isFinishing());

        rec = startedBy(rec, BetRecordActivity.class).get();
        assertEquals("攪珠期數：26/131", rec.getSupportActionBar().getSubtitle().toString());
        shadowOf(rec).clickMenuItem(R.id.goto_next_draw);
        // Asked again once the bets already belong to the newest draw, it only tells the user so.
        assertEquals(key(R.string.saved_drawnum_already_new), dialogText());
    }

    @Test
    public void betsStayOnceTheNextDrawHasClosed() throws Exception {
        saveBet(main("26/130", 0), true, null, new int[]{1, 2, 3, 4, 5, 6});
        // The site's next draw closed yesterday, so the move is refused and the saved draw number
        // stays 26/130.
        BetRecordActivity rec = follow(main("26/131", -1), R.id.main_bet_record, BetRecordActivity.class).get();

        shadowOf(rec).clickMenuItem(R.id.goto_next_draw);
        assertEquals(key(R.string.refresh_drawnum_error), dialogText());
        assertEquals("26/130", prefs().getString(key(R.string.savebet_draw_num_key), ""));
    }

    @Test
    public void recordsAreAddedByManualOrRandomDrawAndShownOnReturn() throws Exception {
        Mark6DrawActivity main = main("26/131", 2);
        saveBet(main, true, null, new int[]{1, 2, 3, 4, 5, 6});
        ActivityController<BetRecordActivity> ctl = follow(main, R.id.main_bet_record, BetRecordActivity.class);
        BetRecordActivity rec = ctl.get();

        rec.findViewById(R.id.fab).performClick();
        Dialog options = dialog();
        assertEquals(key(R.string.add_record_option), text(options.findViewById(R.id.DialogTitleText)));
        // Item 1 of the add options opens manual drawing and item 0 random drawing; picking either
        // closes the dialog.
        tap((AdapterView<?>) options.findViewById(R.id.DialogList), 1);
        assertFalse(options.isShowing());
        assertEquals(ManualDrawActivity.class.getName(), shadowOf(rec).getNextStartedActivity().getComponent().getClassName());

        // a bet saved meanwhile shows once the screen is back
        saveBet(main, true, null, new int[]{7, 8, 9, 10, 11, 12});
        // Coming back to the screen makes it finish and restart itself, so the bet saved meanwhile
        // shows as a second row.
        ctl.pause().resume();
        assertTrue(rec.isFinishing());
        ctl = startedBy(rec, BetRecordActivity.class);
        rec = ctl.get();
        assertEquals(Arrays.asList("第1注", "第2注"), titles(page(rec, 0)));

        rec.findViewById(R.id.fab).performClick();
        tap((AdapterView<?>) dialog().findViewById(R.id.DialogList), 0);
        assertEquals(RandomDrawActivity.class.getName(), shadowOf(rec).getNextStartedActivity().getComponent().getClassName());
        ctl.pause().resume();
        assertTrue(rec.isFinishing());

        // opened from a results notification, it offers no adding
        Intent fromNotification = new Intent(main, BetRecordActivity.class).putExtra("ORIGIN_NOTIFICATION", true);
        // Built straight from an intent carrying the notification extra, without the main screen.
        rec = Robolectric.buildActivity(BetRecordActivity.class, fromNotification).setup().get();
        assertEquals(View.GONE, rec.findViewById(R.id.fab).getVisibility());
    }
}
