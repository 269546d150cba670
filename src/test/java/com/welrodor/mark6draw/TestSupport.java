package com.welrodor.mark6draw;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import resultsite.ResultsSiteServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Helpers shared by the tests: preferences, the results-site stand-in, the main screen, dialogs and views. */
final class TestSupport {

    /**
     * A fixed +8 offset with no daylight saving, used for the draw dates and times.
     */
    static final ZoneOffset HK = ZoneOffset.ofHours(8);
    static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    /** Draw 26/130: 5 14 21 30 39 47, extra 26. */
    static final String DRAW_130 = "draw | 12/12/2026 | 26/130 | 5 14 21 30 39 47 26 | $26,571,190 | 1.0 | $912,460 | 4.5 | $59,640 | 188.0";

    private TestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        // This is the file that the default shared preferences use for this package, so it is the
        // one the app reads and writes.
        return app().getSharedPreferences("com.welrodor.mark6draw_preferences", Context.MODE_PRIVATE);
    }

    static String key(int resId) {
        return app().getString(resId);
    }

    static AlarmManager alarms() {
        return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
    }

    static LocalDate hkToday() {
        return LocalDate.now(HK);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets a second of the main looper's clock pass (animations, page scrolls). */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Polls cond for up to 30 s (background threads), then runs what they posted to the main thread. */
    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // 600 polls of 50 ms make up the 30 s limit.
        for (int i = 0; i < 600 && !cond.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        // Checks again, so a condition that became true during the last sleep still passes.
        assertTrue("timed out", cond.getAsBoolean());
        idle();
    }

    static String nextLine(String drawNum, LocalDate date) {
        // 21:15 is the stop time; the app's results time is 20 min later.
        return "next | " + drawNum + " | " + date.format(DMY) + " | 21:15 | $18,000,000";
    }

    /** (Re)writes the stand-in's data file; the stand-in reads it on each request. */
    static Path write(Path file, String... lines) throws Exception {
        return Files.write(file, Arrays.asList(lines), StandardCharsets.UTF_8);
    }

    /** Writes a stand-in data file holding one past draw and the next draw given, closing at 21:15 HK. */
    static Path siteData(Path file, String nextNum, LocalDate nextDate) throws Exception {
        // The past-draw line has no prize fields, unlike DRAW_130.
        return write(file, "draw | 12/12/2026 | 26/130 | 5 14 21 30 39 47 26", nextLine(nextNum, nextDate));
    }

    static ResultsSiteServer startSite(TemporaryFolder tmp, String... lines) throws Exception {
        // Always the same name in the folder root, so calling this again overwrites the file.
        return TestSite.start(write(tmp.getRoot().toPath().resolve("draws.txt"), lines));
    }

    /** Starts the main screen; with a draw number given, waits until it has fetched and shows that next draw. */
    static Mark6DrawActivity startMain(String expectNum) throws InterruptedException {
        Mark6DrawActivity main = Robolectric.buildActivity(Mark6DrawActivity.class).setup().get();
        // After 10 s the loop gives up, and the assert below fails instead of hanging.
        long deadline = System.currentTimeMillis() + 10000;
        // The empty default never equals a given draw number, so a missing key keeps waiting.
        while (expectNum != null && !expectNum.equals(prefs().getString(key(R.string.next_draw_num_key), ""))
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        // A short sleep and then idle, so the fetch's work posted to the main thread runs before
        // the checks.
        Thread.sleep(100);
        idle();
        if (expectNum != null) {
            // Checks the screen's static field as well as the stored preference.
            assertEquals(expectNum, Mark6DrawActivity.next_draw_num);
        }
        return main;
    }

    /** Clicks a button of `from` and opens the activity the click started. */
    static <T extends Activity> ActivityController<T> follow(Activity from, int buttonId, Class<T> cls) {
        from.findViewById(buttonId).performClick();
        return startedBy(from, cls);
    }

    static <T extends Activity> ActivityController<T> startedBy(Activity from, Class<T> cls) {
        // This consumes the started intent. If nothing was started, it is null and the next line
        // throws.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(cls, started).setup();
    }

    /** Runs the service as the system would for intent and waits until its one pass ends. */
    static void runResultService(Intent intent) throws InterruptedException {
        // Flags 0 and start id 1, as for a single start.
        final BetResultService service = Robolectric.buildService(BetResultService.class, intent).create().startCommand(0, 1).get();
        // Each pass ends with the service stopping itself, which is what this waits for.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    /** Saves a bet through the save dialog, as the draw screens do. */
    static void saveBet(Activity context, boolean manual, int[] bankers, int[] legs) {
        SaveBetRecordUtil save = new SaveBetRecordUtil(context);
        save.setSavingData(manual, bankers != null, new int[3], bankers, legs);
        // False would mean no dialog was shown, and clicking it would fail.
        assertTrue(save.displaySavingDialog());
        click(dialog(), R.id.PositiveButton);
    }

    static Dialog dialog() {
        // Idle first, so a dialog posted by the last click exists before the latest one is
        // fetched.
        idle();
        return ShadowDialog.getLatestDialog();
    }

    static String dialogText() {
        return text(dialog().findViewById(R.id.DialogTextContent));
    }

    /** Picks row `row` of the list in the latest app dialog and confirms. */
    static void pickInDialog(int row) {
        Dialog d = dialog();
        tap((AdapterView<?>) d.findViewById(R.id.DialogList), row);
        click(d, R.id.DialogPosButton);
    }

    static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
        idle();
    }

    /** Taps cell `position` of a list or grid. */
    static void tap(AdapterView<?> view, int position) {
        // The child index is relative to the first visible cell. The position also serves as the
        // item id.
        view.performItemClick(view.getChildAt(position - view.getFirstVisiblePosition()), position, position);
        idle();
    }

    /** Taps number n's cell (or the select-all cell, 50) in a manual draw grid. */
    static View tap(Activity a, int n) {
        GridView grid = a.findViewById(R.id.ManualDrawGridView);
        // Number n is at grid position n - 1, so the select-all cell 50 is position 49.
        View cell = grid.getChildAt(n - 1 - grid.getFirstVisiblePosition());
        tap(grid, n - 1);
        return cell;
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    static String text(Activity a, int id) {
        return text(a.findViewById(id));
    }

    /** All shown texts of a view tree, joined by newlines. */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('\n');
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    static String texts(Dialog d) {
        return texts(d.getWindow().getDecorView());
    }

    /** Numbers shown by the visible ball views whose id names are prefix1..prefix49. */
    static List<Integer> balls(Dialog d, String prefix, int count) {
        Context c = app();
        List<Integer> out = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            // A missing id name gives 0, so findViewById returns null and the next line throws.
            // Every prefix1..count must exist.
            int id = c.getResources().getIdentifier(prefix + i, "id", c.getPackageName());
            ImageView iv = d.findViewById(id);
            if (iv.isShown()) {
                int res = shadowOf(iv.getDrawable()).getCreatedFromResId();
                // Reads the number from the drawable's entry name after its first five characters.
                out.add(Integer.valueOf(c.getResources().getResourceEntryName(res).substring(5)));
            }
        }
        return out;
    }

    /** Numbers of the save dialog: [0] the bankers, [1] the other numbers (legs). */
    static List<List<Integer>> shownBet(Dialog d) {
        List<List<Integer>> bet = new ArrayList<>();
        // Bankers sit on one line of up to 7 balls; the legs fill seven lines, up to 49.
        bet.add(balls(d, "Drawout1Line1Ball", 7));
        List<Integer> rest = new ArrayList<>();
        for (int line = 1; line <= 7; line++) {
            rest.addAll(balls(d, "Drawout2Line" + line + "Ball", 7));
        }
        bet.add(rest);
        return bet;
    }
}
