package com.welrodor.mark6draw;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Small helpers shared by the random draw, manual draw and save-a-bet tests. */
final class DrawSaveHelp {

    static final ZoneId HK = ZoneId.of("GMT+08:00");
    static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    private DrawSaveHelp() {
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.welrodor.mark6draw_preferences", Context.MODE_PRIVATE);
    }

    static String key(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Writes a stand-in data file holding one past draw and the next draw given. */
    static Path siteData(Path file, String nextNum, LocalDate nextDate, String stop) throws Exception {
        Files.write(file, ("draw | 12/12/2026 | 26/130 | 5 14 21 30 39 47 26\n"
                + "next | " + nextNum + " | " + nextDate.format(DMY) + " | " + stop + " | $18,000,000\n")
                .getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Starts the main screen; with a draw number given, waits until it has fetched that next draw. */
    static Mark6DrawActivity startMain(String expectNum) throws Exception {
        Mark6DrawActivity main = Robolectric.buildActivity(Mark6DrawActivity.class).setup().get();
        long deadline = System.currentTimeMillis() + 10000;
        while (expectNum != null && !expectNum.equals(prefs().getString(key(R.string.next_draw_num_key), ""))
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Clicks a button of the main screen and starts the screen it asked for. */
    static <T extends Activity> T open(Activity main, int buttonId, Class<T> cls) {
        main.findViewById(buttonId).performClick();
        android.content.Intent started = shadowOf(main).getNextStartedActivity();
        assertNotNull(started);
        assertTrue(started.getComponent().getClassName().equals(cls.getName()));
        return Robolectric.buildActivity(cls, started).setup().get();
    }

    static Dialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** All shown texts of a view tree, joined by newlines. */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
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

    static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Numbers shown by the visible ball views whose id names are prefix1..prefix49. */
    static List<Integer> balls(Dialog d, String prefix, int count) {
        Context c = RuntimeEnvironment.getApplication();
        List<Integer> out = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            int id = c.getResources().getIdentifier(prefix + i, "id", c.getPackageName());
            ImageView iv = d.findViewById(id);
            if (iv.isShown()) {
                int res = shadowOf(iv.getDrawable()).getCreatedFromResId();
                out.add(Integer.valueOf(c.getResources().getResourceEntryName(res).substring(5)));
            }
        }
        return out;
    }

    /** Numbers of the save dialog: [0] the bankers, [1] the other numbers (legs). */
    static List<List<Integer>> shownBet(Dialog d) {
        List<List<Integer>> bet = new ArrayList<>();
        bet.add(balls(d, "Drawout1Line1Ball", 7));
        List<Integer> rest = new ArrayList<>();
        for (int line = 1; line <= 7; line++) {
            rest.addAll(balls(d, "Drawout2Line" + line + "Ball", 7));
        }
        bet.add(rest);
        return bet;
    }

    /** Taps number n's cell (or the select-all cell, 50) in a manual draw grid. */
    static View tap(Activity a, int n) {
        GridView grid = a.findViewById(R.id.ManualDrawGridView);
        View cell = grid.getChildAt(n - 1 - grid.getFirstVisiblePosition());
        grid.performItemClick(cell, n - 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return cell;
    }
}
