package com.welrodor.mark6draw;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Helpers shared by the bet record and settings tests. */
final class RecordsSettingsSupport {

    static final ZoneId HK = ZoneId.of("GMT+8");

    private RecordsSettingsSupport() {
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.welrodor.mark6draw_preferences", Context.MODE_PRIVATE);
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets a second of the main looper's clock pass (animations, page scrolls). */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A results-site data file whose next draw `nextNum` closes at 21:15 HK, `days` days from today. */
    static Path siteData(Path file, String nextNum, int days) throws Exception {
        String date = LocalDate.now(HK).plusDays(days).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        Files.write(file, ("draw | 12/12/2026 | 26/130 | 5 14 21 30 39 47 26\n"
                + "next | " + nextNum + " | " + date + " | 21:15 | $18,000,000\n").getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The main screen, once it has stored the next draw `nextNum` read from the site (null: no wait). */
    static Mark6DrawActivity mainScreen(String nextNum) throws InterruptedException {
        Mark6DrawActivity main = Robolectric.buildActivity(Mark6DrawActivity.class).setup().get();
        for (int i = 0; nextNum != null && i < 100
                && !nextNum.equals(prefs().getString(str(R.string.next_draw_num_key), "")); i++) {
            Thread.sleep(100);
        }
        idle();
        if (nextNum != null) {
            assertEquals(nextNum, Mark6DrawActivity.next_draw_num);
        }
        return main;
    }

    /** Clicks a button of `from` and opens the activity the click started. */
    static <T extends Activity> ActivityController<T> follow(Activity from, int buttonId, Class<T> cls) {
        from.findViewById(buttonId).performClick();
        return startedBy(from, cls);
    }

    static <T extends Activity> ActivityController<T> startedBy(Activity from, Class<T> cls) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(cls, started).setup();
    }

    /** Saves a bet through the save dialog, as the draw screens do. */
    static void saveBet(Activity context, boolean manual, int[] bankers, int[] legs) {
        SaveBetRecordUtil save = new SaveBetRecordUtil(context);
        save.setSavingData(manual, bankers != null, new int[3], bankers, legs);
        assertTrue(save.displaySavingDialog());
        dialog().findViewById(R.id.PositiveButton).performClick();
        idle();
    }

    /** Taps cell `position` of a list or grid. */
    static void tap(AdapterView<?> view, int position) {
        view.performItemClick(view.getChildAt(position - view.getFirstVisiblePosition()), position, position);
        idle();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String dialogText() {
        return text(dialog().findViewById(R.id.DialogTextContent));
    }

    /** Picks row `row` of the list in the latest app dialog and confirms. */
    static void pickInDialog(int row) {
        Dialog d = dialog();
        tap((AdapterView<?>) d.findViewById(R.id.DialogList), row);
        d.findViewById(R.id.DialogPosButton).performClick();
        idle();
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    static String text(Activity a, int id) {
        return text(a.findViewById(id));
    }
}
