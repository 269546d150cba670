/*
 * Drives RandomDrawActivity under Robolectric and checks what it draws, shows and saves. Each test
 * first commits its draw settings to shared preferences and only then builds the activity, so the
 * commit must come before the build. It then advances the main looper until the result dialog
 * appears and reads the drawn numbers from it. The group and gkey helpers build the per-group
 * preference keys. The reveal helper runs one draw from start to dialog. The checkDrawn and
 * assertSorted helpers check count, distinctness, range and order.
 */
package com.welrodor.mark6draw;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import resultsite.ResultsSiteServer;

import static com.welrodor.mark6draw.TestSupport.HK;
import static com.welrodor.mark6draw.TestSupport.click;
import static com.welrodor.mark6draw.TestSupport.dialog;
import static com.welrodor.mark6draw.TestSupport.follow;
import static com.welrodor.mark6draw.TestSupport.key;
import static com.welrodor.mark6draw.TestSupport.prefs;
import static com.welrodor.mark6draw.TestSupport.shownBet;
import static com.welrodor.mark6draw.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: the random draw by the draw settings, with sound, then the save dialog. */
@RunWith(RobolectricTestRunner.class)
public class RandomDrawTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** From the main screen: sound and progress, six numbers revealed after 6.2 s, saved on "save". */
    @Test
    public void drawFromMainScreenPlaysSoundRevealsAndSaves() throws Exception {
        // The results site is stopped in the finally block, so a failed assertion does not leave
        // it running for later tests.
        ResultsSiteServer site = TestSite.start(TestSupport.siteData(tmp.newFile().toPath(), "26/131",
                LocalDate.now(HK).plusDays(2)));
        try {
            Mark6DrawActivity main = TestSupport.startMain("26/131");
            // The draw audio is reported as loaded on the shared static pool before the button is
            // followed, so the later wasResourcePlayed check has a loaded sound to look for.
            SoundPool pool = ReflectionHelpers.getStaticField(SoundUtil.class, "soundPool");
            shadowOf(pool).notifyResourceLoaded(R.raw.drawaudio, true);
            RandomDrawActivity draw = follow(main, R.id.main_random_draw, RandomDrawActivity.class).get();
            assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.drawaudio));
            assertTrue(draw.findViewById(R.id.draw_progressing).isShown());
            // 6100 ms shows no dialog yet, and 200 ms more (6300 ms in all) shows one, which
            // places the reveal between the two, near 6.2 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6100));
            assertNull(ShadowDialog.getLatestDialog());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Dialog d = dialog();
            assertFalse(draw.findViewById(R.id.draw_progressing).isShown());
            assertTrue(texts(d).startsWith(draw.getString(R.string.fat_choi_num) + "\n"
                    + draw.getString(R.string.random_draw_save_hint, draw.getString(R.string.single_entry))));
            // The first list holds the bankers and the second holds the other drawn numbers; with
            // no bankers set, the first is empty.
            List<List<Integer>> bet = shownBet(d);
            assertEquals(0, bet.get(0).size());
            checkDrawn(bet.get(1), 6, 1, 49);
            assertSorted(bet.get(1));

            click(d, R.id.PositiveButton);
            // The expected value is "DRAWTYPE=R" followed directly by each number and a space,
            // then trimmed; for example, 3 and 17 give "DRAWTYPE=R3 17". It is stored under the
            // single-entry key with the suffix "0".
            StringBuilder saved = new StringBuilder("DRAWTYPE=R");
            for (int n : bet.get(1)) saved.append(n).append(' ');
            assertEquals(saved.toString().trim(), prefs().getString(key(R.string.save_single_key) + "0", null));
            assertTrue(draw.isFinishing());
        } finally {
            site.stop();
        }
    }

    /** Groups' ranges and counts, forbidden numbers and bankers; a disabled group is not read. */
    @Test
    public void groupsForbiddenNumbersAndBankersShapeTheDraw() {
        StringBuilder forbid = new StringBuilder();
        // 55 characters, where character n-1 is '1' when n is forbidden: 1 to 7, 25 and 46 to 55,
        // which leaves 8 to 45 without 25.
        for (int n = 1; n <= 55; n++) forbid.append(n <= 7 || n == 25 || n >= 46 ? '1' : '0');
        SharedPreferences.Editor ed = prefs().edit().putBoolean(key(R.string.sound_sw_key), false);
        // With 1 to 7 forbidden, group 1 keeps only 8, 9 and 10, so all three must be drawn, as
        // checked below.
        group(ed, 1, true, 1, 10, 3);
        // Group 2 is disabled with 9 numbers asked from a range of 2; if it were read, the draw
        // would fail.
        group(ed, 2, false, 1, 2, 9);
        group(ed, 3, true, 20, 30, 4);
        // Only 44 and 45 survive the forbidden numbers in 44 to 49, so exactly one of them is
        // drawn. Group counts are 3 + 4 + 1 = 8, which is the 2 bankers plus 6 others.
        group(ed, 5, true, 44, 49, 1);
        ed.putBoolean(key(R.string.forbidden_num_ena_key), true).putString(key(R.string.forbidden_num_key), forbid.toString())
                .putBoolean(key(R.string.banker_ena_key), true).putString(key(R.string.banker_num_key), "2").commit();
        // The draw is random, so ten runs are used to catch a rule that holds only by chance.
        for (int run = 0; run < 10; run++) {
            // Sound is off here, and 3100 ms of idling is enough for the dialog in this test.
            List<List<Integer>> bet = shownBet(reveal(3100));
            assertEquals(2, bet.get(0).size());
            assertEquals(6, bet.get(1).size());
            assertSorted(bet.get(0));
            assertSorted(bet.get(1));
            List<Integer> all = new ArrayList<>(bet.get(0));
            all.addAll(bet.get(1));
            checkDrawn(all, 8, 8, 45);
            assertTrue(all.containsAll(List.of(8, 9, 10)));
            assertEquals(4, all.stream().filter(n -> n >= 20 && n <= 30).count());
            assertEquals(1, all.stream().filter(n -> n == 44 || n == 45).count());
            assertFalse(all.contains(25));
        }
    }

    /** Small (sum under 25 per number) or large (at least that); the remark names both sums. */
    @Test
    public void sumFilterKeepsSmallOrLargeDraws() {
        // "0" selects small and "1" selects large; the limit is 25 × 6 = 150 over the six numbers.
        for (String sel : new String[]{"0", "1"}) {
            prefs().edit().putBoolean(key(R.string.sound_sw_key), false).putBoolean(key(R.string.draw_sum_enable_key), true)
                    .putString(key(R.string.draw_sum_sel_key), sel).commit();
            for (int run = 0; run < 5; run++) {
                Dialog d = reveal(3100);
                int sum = shownBet(d).get(1).stream().mapToInt(Integer::intValue).sum();
                assertEquals(sel.equals("0"), sum < 150);
                // The remark is formatted with the actual sum and the 150 limit, so it must match
                // that draw's own sum.
                String remark = d.getContext().getString(sel.equals("0") ? R.string.remark_small_num : R.string.remark_large_num, sum, 150);
                assertTrue(texts(d).contains(remark));
            }
        }
    }

    /** Settings that cannot be drawn give an error dialog leading to the draw settings, and finish. */
    @Test
    public void impossibleSettingsShowErrorDialog() {
        // Group 4 covers 10 to 15, which is six numbers, and is asked for 7.
        String r = "第4組的號碼範圍不足以抽出7個號碼，請修改設定。";
        SharedPreferences.Editor ed = prefs().edit();
        group(ed, 4, true, 10, 15, 7).commit();
        RandomDrawActivity draw = Robolectric.buildActivity(RandomDrawActivity.class).setup().get();
        Dialog d = dialog();
        assertTrue(texts(d).contains(r));
        assertFalse(draw.findViewById(R.id.draw_progressing).isShown());
        // The dialog's positive button must start the draw settings screen and also finish the
        // draw.
        click(d, R.id.DialogPosButton);
        assertEquals(Mark6DrawSettings.class.getName(), shadowOf(draw).getNextStartedActivity().getComponent().getClassName());
        assertTrue(draw.isFinishing());

        // Settings persist across the assertError calls, because each editor only adds keys. Group
        // 4 is set back to 6 so that the following errors come from the other settings.
        group(prefs().edit(), 4, true, 10, 15, 6).commit();
        // With group 4 still drawing 6, a group 1 count of 44 brings the total to 50.
        assertError(R.string.draw_num_error_over, prefs().edit().putString(key(R.string.group1_drawnum_key), "44"));
        // Group 4 is switched off, which leaves only group 1's count of 5.
        assertError(R.string.draw_num_error_under, prefs().edit().putBoolean(key(R.string.group4_key), false)
                .putString(key(R.string.group1_drawnum_key), "5"));
        // too few numbers left by the forbidden ones; a sum that can never be small
        assertError(R.string.draw_error, group(prefs().edit(), 1, true, 1, 10, 6)
                .putBoolean(key(R.string.forbidden_num_ena_key), true).putString(key(R.string.forbidden_num_key), "11111"));
        // The six numbers 44 to 49 add up to 279, which can never be under the 150 that "0"
        // (small) needs.
        assertError(R.string.draw_error, group(prefs().edit(), 1, true, 44, 49, 6)
                .putBoolean(key(R.string.forbidden_num_ena_key), false).putBoolean(key(R.string.draw_sum_enable_key), true)
                .putString(key(R.string.draw_sum_sel_key), "0"));
    }

    /**
     * Commits the given settings, then builds a fresh activity, so each case sees every key
     * written so far in the test.
     */
    private static void assertError(int msg, SharedPreferences.Editor settings) {
        settings.commit();
        RandomDrawActivity draw = Robolectric.buildActivity(RandomDrawActivity.class).setup().get();
        assertTrue(texts(dialog()).contains(draw.getString(msg)));
        assertFalse(draw.findViewById(R.id.draw_progressing).isShown());
    }

    /**
     * Writes the enable flag and the start, end and count, with the numbers stored as strings. It
     * returns the editor for chaining, and the caller must commit.
     */
    private static SharedPreferences.Editor group(SharedPreferences.Editor ed, int g, boolean on, int head, int tail, int draw) {
        return ed.putBoolean(gkey(g, ""), on).putString(gkey(g, "_startnum"), "" + head)
                .putString(gkey(g, "_endnum"), "" + tail).putString(gkey(g, "_drawnum"), "" + draw);
    }

    /**
     * Looks up the string resource named "group" + g + name + "_key", for example
     * group3_startnum_key, and uses its value as the preference key. If no such resource exists,
     * getIdentifier gives 0 and getString throws.
     */
    private static String gkey(int g, String name) {
        Context c = RuntimeEnvironment.getApplication();
        return c.getString(c.getResources().getIdentifier("group" + g + name + "_key", "string", c.getPackageName()));
    }

    /**
     * Starts a new draw screen and idles the main looper for ms, then returns the dialog.
     */
    private static Dialog reveal(long ms) {
        Robolectric.buildActivity(RandomDrawActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        return dialog();
    }

    private static void checkDrawn(List<Integer> nums, int count, int min, int max) {
        assertEquals(count, nums.size());
        // A HashSet of the same size shows the numbers are distinct.
        assertEquals(count, new HashSet<>(nums).size());
        assertTrue(nums.toString(), Collections.min(nums) >= min && Collections.max(nums) <= max);
    }

    /**
     * Sorts a copy, so the check fails if the list as drawn is out of ascending order.
     */
    private static void assertSorted(List<Integer> nums) {
        List<Integer> sorted = new ArrayList<>(nums);
        Collections.sort(sorted);
        assertEquals(sorted, nums);
    }
}
