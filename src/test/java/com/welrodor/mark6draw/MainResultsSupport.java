package com.welrodor.mark6draw;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import resultsite.ResultsSiteServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared helpers of MainScreenTest and ResultsCheckTest (main screen, saving, results check). */
final class MainResultsSupport {

    static final ZoneOffset HK = ZoneOffset.ofHours(8);
    static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    /** Draw 26/130: 5 14 21 30 39 47, extra 26. */
    static final String DRAW_130 = "draw | 12/12/2026 | 26/130 | 5 14 21 30 39 47 26 | $26,571,190 | 1.0 | $912,460 | 4.5 | $59,640 | 188.0";

    private MainResultsSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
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

    static String nextLine(String drawNum, LocalDate date) {
        return "next | " + drawNum + " | " + date.format(DMY) + " | 21:15 | $18,000,000";
    }

    /** (Re)writes the stand-in's data file; the stand-in reads it on each request. */
    static Path write(Path file, String... lines) throws Exception {
        return Files.write(file, Arrays.asList(lines), StandardCharsets.UTF_8);
    }

    static ResultsSiteServer startSite(TemporaryFolder tmp, String... lines) throws Exception {
        return TestSite.start(write(tmp.getRoot().toPath().resolve("draws.txt"), lines));
    }

    /** Polls cond for up to 30 s (background threads), then runs what they posted to the main thread. */
    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 600 && !cond.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue("timed out", cond.getAsBoolean());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the service as the system would for intent and waits until its one pass ends. */
    static void runResultService(Intent intent) throws InterruptedException {
        final BetResultService service = Robolectric.buildService(BetResultService.class, intent).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(service).isStoppedBySelf());
    }
}
