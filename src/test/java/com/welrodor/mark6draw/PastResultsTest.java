/*
 * Tests the past-results analysis path. A ResultsSiteServer started by TestSite serves a draws
 * file from a temporary folder, and the main screen's past-results button leads to
 * PastResAnalyAgentActivity, which starts GetPastResultsSrv and PastResAnalysisActivity. The test
 * runs that service by hand and polls until it stops itself. The analysis screen is then read from
 * its ViewPager: the results page has a hidden title, statistics pages are found by their
 * formatted title, and ball and bar icons are named by matching their drawables' constant states.
 * Each controller opened is destroyed after the test, and the status in Util.PastResultStatus is
 * reset before each fetch.
 */
package com.welrodor.mark6draw;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import resultsite.ResultsSiteServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 7, past results analysis: from the main screen through PastResAnalyAgentActivity, with
 * GetPastResultsSrv fetching the stand-in's past results page.
 */
@RunWith(RobolectricTestRunner.class)
public class PastResultsTest {

    /*
     * Eight draws, newest first in the file. Number 7 is drawn five times (once as the extra
     * number), 49 four times, 1 three times; 24 and 35 never. Only the newest has prizes.
     * Odd 33, even 23; red 21, green 19, blue 16; 1-9: 15, 10-19: 10, 20-29: 9, 30-39: 9, 40-49: 13.
     */
    private static final String DRAWS =
            "draw | 12/12/2026 | 26/130 | 7 12 23 34 45 49 1 | $8,000,000 | 1.0 | $500,000 | 2.5 | $60,000 | 30.0\n"
            + "draw | 10/12/2026 | 26/129 | 2 7 18 29 40 49 13\n"
            + "draw | 08/12/2026 | 26/128 | 3 14 25 36 47 49 7\n"
            + "draw | 05/12/2026 | 26/127 | 1 7 19 30 41 44 20\n"
            + "draw | 03/12/2026 | 26/126 | 4 15 26 37 48 49 9\n"
            + "draw | 01/12/2026 | 26/125 | 1 7 21 32 43 46 10\n"
            + "draw | 28/11/2026 | 26/124 | 5 16 27 38 42 11 8\n"
            + "draw | 26/11/2026 | 26/123 | 6 17 22 33 39 28 31\n";

    /**
     * Holds the draws file the site serves; deleted after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ResultsSiteServer site;
    /** Screens opened, closed after each test so none keeps its broadcast receivers. */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void closeScreensAndStopSite() {
        for (ActivityController<?> c : screens) {
            // Pause, stop and destroy run in lifecycle order, as on a real close.
            c.pause().stop().destroy();
        }
        if (site != null) {
            site.stop();
        }
    }

    /** The user's path: open the analysis screen, let its fetch run, and see the draws and their counts. */
    @Test
    public void showsFetchedDrawsNewestFirstAndCountsThem() throws Exception {
        PastResAnalysisActivity a = openScreenAndFetch(DRAWS);

        // The subtitle names the draw count, here 8.
        assertEquals("最近8期", a.getSupportActionBar().getSubtitle().toString());
        View results = resultsPage(a);
        assertEquals(Arrays.asList("26/130", "26/129", "26/128", "26/127", "26/126", "26/125", "26/124", "26/123"),
                drawNumbers(results));
        View first = shownResultRows(results).get(0);
        assertEquals("12/12/2026", text(first, R.id.PastResultDate));
        // 171 is the sum of all seven numbers, the extra one included: 7 + 12 + 23 + 34 + 45 + 49
        // + 1.
        assertEquals("171", text(first, R.id.SumBigSmallValue));
        assertEquals("sum_small_icon", name(((ImageView) first.findViewById(R.id.SumBigSmallIcon)).getDrawable()));
        // The six numbers in draw order, then the extra number last.
        assertEquals(Arrays.asList("ball_7", "ball_12", "ball_23", "ball_34", "ball_45", "ball_49", "ball_1"),
                balls(first, 7));
        assertEquals("$8,000,000", text(first, R.id.PastResultFirstPrizeDollars));
        assertEquals("30.0", text(first, R.id.PastResultThirdPrizeWinUnits));
        // A draw whose prizes are not announced is still listed, its cells shown as "-".
        assertEquals("-", text(shownResultRows(results).get(1), R.id.PastResultFirstPrizeDollars));

        // Counts run highest first: 7 drawn five times, 49 four, 1 three.
        assertEquals("[ball_7=5, ball_49=4, ball_1=3]",
                head(bars(page(a, R.string.analysis_num_title, 8)), 3));
        assertEquals("{ball_color_1=21, ball_color_2=19, ball_color_3=16}",
                bars(page(a, R.string.analysis_color_title, 8)).toString());
        assertEquals("{ball_bigsmall_1=15, ball_bigsmall_5=13, ball_bigsmall_2=10, ball_bigsmall_3=9, ball_bigsmall_4=9}",
                bars(page(a, R.string.analysis_bigsmall_title, 8)).toString());
        // ball_oddeven_1 shows 單 (odd) and ball_oddeven_2 雙 (even), as on the draw settings' buttons.
        assertEquals("{ball_oddeven_1=33, ball_oddeven_2=23}",
                bars(page(a, R.string.analysis_oddeven_title, 8)).toString());
        // Draws since each of the 49 numbers last came up: 7 is in the newest draw (0), 2 in the
        // next (1), 3 in the third (2), 44 in the fourth (3), 31 only as the oldest draw's extra
        // (7), and 24 never, which gives the full count of 8.
        Map<String, Integer> sinceLast = bars(page(a, R.string.analysis_last_drawout_title, 8));
        assertEquals(49, sinceLast.size());
        assertEquals("0 1 2 3 7 8", sinceLast.get("ball_7") + " " + sinceLast.get("ball_2") + " " + sinceLast.get("ball_3")
                + " " + sinceLast.get("ball_44") + " " + sinceLast.get("ball_31") + " " + sinceLast.get("ball_24"));
        // First row hot, second cool: 7, 49 and 1 lead on their counts, then come 12, 23 and 34;
        // the never-drawn 24 and 35 open the cool row.
        List<View> coolHot = shownResultRows(page(a, R.string.analysis_cool_hot_title, 8));
        assertEquals(Arrays.asList("ball_7", "ball_49", "ball_1", "ball_12", "ball_23", "ball_34"), balls(coolHot.get(0), 6));
        assertEquals(Arrays.asList("ball_24", "ball_35", "ball_6", "ball_17", "ball_22", "ball_28"), balls(coolHot.get(1), 6));
    }

    /** Short, mid and long term keep the newest quarter, half and all of the draws. */
    @Test
    public void periodMenuCutsTheCount() throws Exception {
        PastResAnalysisActivity a = openScreenAndFetch(DRAWS);
        Menu menu = ((Toolbar) a.findViewById(R.id.resanalysis_toolbar)).getMenu();
        // Each row holds the menu item, the draws kept, the expected count of 7 and the expected
        // count of 49: short keeps 2 (7 and 49 in both), mid keeps 4 (7 in all four, once as the
        // extra; 49 in three), long keeps all 8.
        int[][] periods = {{R.id.short_term_data, 2, 2, 2}, {R.id.mid_term_data, 4, 4, 3}, {R.id.long_term_data, 8, 5, 4}};
        for (int[] p : periods) {
            assertTrue(menu.findItem(p[0]).isVisible());
            menu.performIdentifierAction(p[0], 0);
            // Lets the screen rebuild its pages before they are read.
            settle();
            assertEquals("最近" + p[1] + "期", a.getSupportActionBar().getSubtitle().toString());
            assertEquals(p[1], drawNumbers(resultsPage(a)).size());
            // Every period keeps the newest draw first.
            assertEquals("26/130", drawNumbers(resultsPage(a)).get(0));
            Map<String, Integer> counts = bars(page(a, R.string.analysis_num_title, p[1]));
            assertEquals(p[2], (int) counts.get("ball_7"));
            assertEquals(p[3], (int) counts.get("ball_49"));
        }
    }

    /**
     * A thousand draws, each number scoring over 1000: draw k (newest 0) holds 7k+1 to 7k+7 taken
     * round 49, so 1 to 7 score 143 + 1000 and 43 to 49 score 142 + 994, the lowest.
     */
    @Test
    public void coolSuggestionFromALongHistory() throws Exception {
        StringBuilder draws = new StringBuilder();
        for (int k = 0; k < 1000; k++) {
            // Day k%28+1 and month k/28%12+1 give 336 dates before the year drops; the draw number
            // counts down 150 per year, e.g. k = 0 gives 26/150, k = 149 gives 26/001, k = 150
            // gives 25/150. No prize fields follow.
            draws.append("draw | ").append(String.format("%02d/%02d/%d", k % 28 + 1, k / 28 % 12 + 1, 2026 - k / 336))
                    .append(" | ").append(String.format("%d/%03d", 26 - k / 150, 150 - k % 150)).append(" |");
            // Numbers wrap round at 49: k = 0 holds 1 to 7, k = 6 holds 43 to 49, and k = 7 starts
            // again at 1.
            for (int j = 0; j < 7; j++) draws.append(' ').append((7 * k + j) % 49 + 1);
            draws.append('\n');
        }
        PastResAnalysisActivity a = openScreenAndFetch(draws.toString());
        List<View> coolHot = shownResultRows(page(a, R.string.analysis_cool_hot_title, 1000));
        // Hot shows 1 to 6 from the top-scoring 1 to 7; cool shows 43 to 48 from the
        // lowest-scoring 43 to 49.
        assertEquals(Arrays.asList("ball_1", "ball_2", "ball_3", "ball_4", "ball_5", "ball_6"), balls(coolHot.get(0), 6));
        assertEquals(Arrays.asList("ball_43", "ball_44", "ball_45", "ball_46", "ball_47", "ball_48"), balls(coolHot.get(1), 6));
    }

    /** With the site out of reach the screen keeps waiting and nothing is stored. */
    @Test
    public void failedFetchKeepsWaitingAndStoresNothing() throws Exception {
        // Null starts no site, so the fetch fails.
        PastResAnalysisActivity a = openScreenAndFetch(null);

        TextView message = a.findViewById(R.id.PastResultsNotReadyMsg);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(a.getString(R.string.processing), message.getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.ResAnalysisPager).getVisibility());
        // Nothing reached the preferences, and the status is still the NOT_READY that fetch set
        // before starting the service.
        assertFalse(prefs().contains(a.getString(R.string.past_results_key)));
        assertEquals(Util.PastResultStatus.NOT_READY, Util.PastResultStatus.getPastResultStatus());
    }

    /** JUST_UPDATED only when the stored text changes, ALREADY_LATEST otherwise; each pass is announced. */
    @Test
    public void statusTellsWhetherTheStoredTextChanged() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The site serves this file directly, so rewriting it changes what the next fetch gets.
        Path data = dataFile(DRAWS);
        site = TestSite.start(data);
        // A one-slot array lets the anonymous receiver keep a count.
        final int[] broadcasts = {0};
        BroadcastReceiver counter = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts[0]++;
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(counter, new IntentFilter(Util.PastResultStatus.PAST_RESULT_UPDATED));
        String key = app.getString(R.string.past_results_key);
        try {
            // The first fetch stores text where there was none.
            assertEquals(Util.PastResultStatus.JUST_UPDATED, fetch(new Intent(app, GetPastResultsSrv.class)));
            String stored = prefs().getString(key, "");
            // Stored fields are joined by [%%%] in the order date, draw number, numbers, prizes.
            assertTrue(stored.startsWith("12/12/2026[%%%]26/130[%%%]7 12 23 34 45 49 1[%%%]$8,000,000[%%%]"));
            // Fetching the same page again must leave the stored text as it was.
            assertEquals(Util.PastResultStatus.ALREADY_LATEST, fetch(new Intent(app, GetPastResultsSrv.class)));
            assertEquals(stored, prefs().getString(key, ""));

            // Prepends a newer draw with no prizes to the served file.
            Files.write(data, ("draw | 13/12/2026 | 26/131 | 8 9 10 11 12 13 14\n" + DRAWS).getBytes(StandardCharsets.UTF_8));
            assertEquals(Util.PastResultStatus.JUST_UPDATED, fetch(new Intent(app, GetPastResultsSrv.class)));
            // Missing prizes are stored as -.
            assertTrue(prefs().getString(key, "").startsWith("13/12/2026[%%%]26/131[%%%]8 9 10 11 12 13 14[%%%]-[%%%]"));
            // One broadcast per fetch, whether or not the text changed.
            assertEquals(3, broadcasts[0]);
        } finally {
            // Unregistered in finally, so a failed assertion leaves no receiver behind.
            LocalBroadcastManager.getInstance(app).unregisterReceiver(counter);
        }
    }

    // ---- helpers ----

    /**
     * Opens the main screen (the stand-in serving draws, or not running when draws is null), taps
     * its past results button, follows the agent into the analysis screen and runs the fetch the
     * agent started.
     */
    private PastResAnalysisActivity openScreenAndFetch(String draws) throws Exception {
        if (draws != null) {
            site = TestSite.start(dataFile(draws));
        }
        // Opened through open, so the controller is destroyed after the test.
        Mark6DrawActivity main = open(Robolectric.buildActivity(Mark6DrawActivity.class));
        main.findViewById(R.id.main_past_results).performClick();
        // The button must start the agent, and the agent must start the fetch service and the
        // analysis screen; each is taken from the recorded starts.
        open(Robolectric.buildActivity(PastResAnalyAgentActivity.class, next(false, PastResAnalyAgentActivity.class)));
        Intent fetch = next(true, GetPastResultsSrv.class);
        PastResAnalysisActivity a = open(Robolectric.buildActivity(PastResAnalysisActivity.class,
                next(false, PastResAnalysisActivity.class)));
        // Run only once the analysis screen is up, so the screen is open when the fetch ends.
        fetch(fetch);
        return a;
    }

    private <T extends Activity> T open(ActivityController<T> c) {
        // Recorded for closeScreensAndStopSite.
        screens.add(c);
        return c.setup().get();
    }

    /** The next started activity or service of the given class, skipping others started before it. */
    private static Intent next(boolean service, Class<?> cls) {
        Application app = RuntimeEnvironment.getApplication();
        // Each call pops the next recorded intent, so skipped intents are consumed; a null ends
        // the search and fails.
        for (Intent i; (i = service ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                return i;
            }
        }
        throw new AssertionError(cls.getSimpleName() + " was not started");
    }

    /** Runs the fetch service once, as the agent does (status reset first); returns the status it leaves. */
    private static int fetch(Intent intent) throws Exception {
        Util.PastResultStatus.setPastResultStatus(Util.PastResultStatus.NOT_READY);
        GetPastResultsSrv srv = Robolectric.buildService(GetPastResultsSrv.class, intent).create().startCommand(0, 1).get();
        // Polls up to 200 times, 50 ms apart (about 10 s of real time), idling the main looper
        // each time so posted work runs, until the service has called stopSelf.
        for (int t = 0; t < 200 && !shadowOf(srv).isStoppedBySelf(); t++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue("fetch did not end", shadowOf(srv).isStoppedBySelf());
        // Runs the broadcasts and UI updates posted at the end before the status is read.
        settle();
        return Util.PastResultStatus.getPastResultStatus();
    }

    private static void settle() {
        // Advances the main looper's clock by 200 ms, running every post due in that time.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private Path dataFile(String draws) throws Exception {
        // TemporaryFolder.newFile throws if the name exists, so this is called at most once per
        // test.
        Path data = tmp.newFile("draws.txt").toPath();
        Files.write(data, draws.getBytes(StandardCharsets.UTF_8));
        return data;
    }

    /**
     * The default preferences file for the package, where the fetched results are stored.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.welrodor.mark6draw_preferences",
                Context.MODE_PRIVATE);
    }

    /** The past results page: the only page whose title is hidden. */
    private static View resultsPage(PastResAnalysisActivity a) {
        ViewPager vp = a.findViewById(R.id.ResAnalysisPager);
        // Fails at once if the pager is still hidden, as it is while results are not ready.
        assertEquals(View.VISIBLE, vp.getVisibility());
        for (int i = 0; i < vp.getChildCount(); i++) {
            if (vp.getChildAt(i).findViewById(R.id.ResAnalysisTitle).getVisibility() == View.GONE) {
                return vp.getChildAt(i);
            }
        }
        throw new AssertionError("no past results page");
    }

    /** The statistics page whose title is the given one for n draws. */
    private static View page(PastResAnalysisActivity a, int titleRes, int n) {
        // The title resource is a format string taking the draw count as text, e.g. 8 for DRAWS.
        String title = String.format(a.getString(titleRes), Integer.toString(n));
        ViewPager vp = a.findViewById(R.id.ResAnalysisPager);
        for (int i = 0; i < vp.getChildCount(); i++) {
            TextView t = vp.getChildAt(i).findViewById(R.id.ResAnalysisTitle);
            if (t.getVisibility() == View.VISIBLE && title.equals(t.getText().toString())) {
                return vp.getChildAt(i);
            }
        }
        throw new AssertionError("no page titled " + title);
    }

    /** The shown card rows (past results or hot/cool) of a page. */
    private static List<View> shownResultRows(View page) {
        ViewGroup list = page.findViewById(R.id.PastResultsList);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows without the card view, or with the card hidden, are skipped.
            View card = list.getChildAt(i).findViewById(R.id.PastResultsListItem);
            if (card != null && card.getVisibility() == View.VISIBLE) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    private static List<String> drawNumbers(View page) {
        List<String> nums = new ArrayList<>();
        for (View row : shownResultRows(page)) {
            // Keeps only digits and slashes, dropping any label around the draw number.
            nums.add(text(row, R.id.PastResultNum).replaceAll("[^0-9/]", ""));
        }
        return nums;
    }

    /** The statistics bars of a page, top first: icon name to value. */
    private static Map<String, Integer> bars(View page) {
        ViewGroup list = page.findViewById(R.id.ResAnalysisList);
        // Insertion order keeps the on-screen order, so head and toString show the top bar first.
        Map<String, Integer> bars = new LinkedHashMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.PastResAnalysisListItem).getVisibility() == View.VISIBLE) {
                bars.put(name(((ImageView) row.findViewById(R.id.AnalysisListItemIcon)).getDrawable()),
                        Integer.valueOf(text(row, R.id.AnalysisListItemValue)));
            }
        }
        return bars;
    }

    private static String head(Map<String, Integer> bars, int n) {
        // Throws if the page has fewer than n bars.
        return new ArrayList<>(bars.entrySet()).subList(0, n).toString();
    }

    private static List<String> balls(View row, int n) {
        List<String> names = new ArrayList<>();
        for (int i = 1; i <= n; i++) {
            // Ball views are named PastResultNumsBall1 upward and are found by resource name.
            names.add(name(((ImageView) row.findViewById(row.getResources().getIdentifier(
                    "PastResultNumsBall" + i, "id", row.getContext().getPackageName()))).getDrawable()));
        }
        return names;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Drawable names by their shared constant state, built on first use. */
    private static Map<Drawable.ConstantState, String> names;
    private static Context namesContext;

    /** The drawable's resource name, found by its shared constant state. */
    private static String name(Drawable d) {
        Context c = RuntimeEnvironment.getApplication();
        // Rebuilt whenever the application changes, since each Robolectric test runs with a new
        // application and new drawable states.
        if (namesContext != c) {
            namesContext = c;
            names = new HashMap<>();
            List<String> all = new ArrayList<>(Arrays.asList("sum_big_icon", "sum_small_icon", "ball_oddeven_1",
                    "ball_oddeven_2", "ball_color_1", "ball_color_2", "ball_color_3"));
            for (int i = 1; i <= 49; i++) {
                // For 1 to 5 the big-small icon is added before the plain ball; if two names share
                // a state, the later put wins.
                all.add(i <= 5 ? "ball_bigsmall_" + i : "ball_" + i);
                all.add("ball_" + i);
            }
            for (String n : all) {
                names.put(c.getResources().getDrawable(
                        c.getResources().getIdentifier(n, "drawable", c.getPackageName()), null).getConstantState(), n);
            }
        }
        // An unknown or null drawable yields its string form, so a failing assertion shows it
        // instead of a name.
        String n = d == null ? null : names.get(d.getConstantState());
        return n != null ? n : String.valueOf(d);
    }
}
