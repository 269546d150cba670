/*
 * Robolectric tests of the draw settings screen and the ball picker it opens, driven by tapping
 * grid cells and dialog rows. picker() starts the picker from a settings row and keeps the started
 * intent in request; saveBack must come after it, since it hands the picker's result back to the
 * settings screen with that same intent, which then shows a count dialog or updates summaries and
 * shared preferences. Grid cell i holds ball i + 1, and the cells past ball 49 are buttons. The
 * last test opens the picker from the main screen's input-bet item instead.
 */
package com.welrodor.mark6draw;

import android.content.Intent;
import android.widget.AdapterView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.function.IntPredicate;

import static com.welrodor.mark6draw.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 8, the draw settings, with their ball picker (GroupSettingDialogActivity), and the picker's input-bet grid (job 12). */
@RunWith(RobolectricTestRunner.class)
public class DrawSettingsTest {

    /**
     * Grid positions of the forbidden picker's buttons: odd, even, red and green after the 49
     * balls, with the clear button at 54.
     */
    private static final int ODD = 49, EVEN = 50, RED = 51, GREEN = 52, CLEAR = 54;
    /**
     * Set by picker and read by saveBack, so each saveBack belongs to the picker call before it.
     */
    private Intent request;

    private Mark6DrawSettings settings() throws Exception {
        return follow(startMain(null), R.id.main_draw_settings, Mark6DrawSettings.class).get();
    }

    private GroupSettingDialogActivity picker(Mark6DrawSettings s, int row) {
        s.findViewById(row).performClick();
        request = shadowOf(s).getNextStartedActivity();
        return Robolectric.buildActivity(GroupSettingDialogActivity.class, request).setup().get();
    }

    private void saveBack(Mark6DrawSettings s, GroupSettingDialogActivity p) {
        shadowOf(p).clickMenuItem(R.id.save_ball_selection);
        assertTrue(p.isFinishing());
        // Delivers the picker's result code and intent to the settings screen as the answer to
        // request, then idles so its dialog or summary is in place.
        shadowOf(s).receiveResult(request, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        idle();
    }

    private static void tapBalls(GroupSettingDialogActivity p, int... cells) {
        for (int cell : cells) {
            tap((AdapterView<?>) p.findViewById(R.id.GpSetDialogGridView), cell);
        }
    }

    private static String pref(int key) {
        return prefs().getString(key(key), null);
    }

    private static ListView dialogList() {
        return dialog().findViewById(R.id.DialogList);
    }

    /** The stored forbidden string (no button set) and the summary, for the balls matching `forbidden`. */
    private static String[] forbidden(IntPredicate forbidden) {
        StringBuilder stored = new StringBuilder();
        StringBuilder summary = new StringBuilder();
        // For each ball 1 to 49, one character 1 or 0 and, when forbidden, the number in a
        // comma-separated summary; six zeros for the buttons follow. For odd balls 1 and 3 only:
        // 101 followed by 46 zeros, then "1, 3".
        for (int n = 1; n <= 49; n++) {
            stored.append(forbidden.test(n) ? '1' : '0');
            summary.append(forbidden.test(n) ? (summary.length() > 0 ? ", " : "") + n : "");
        }
        return new String[]{stored + "000000", summary.toString()};
    }

    @Test
    public void groupRangeAndDrawCountAreStoredWhereTheRandomDrawReadsThem() throws Exception {
        Mark6DrawSettings s = settings();
        assertEquals("1 至 49，抽出 6 個號碼", text(s, R.id.Group1Summary));
        assertEquals(key(R.string.not_used), text(s, R.id.Group2Summary));

        GroupSettingDialogActivity p = picker(s, R.id.Group2Setting);
        assertEquals("選擇第2組號碼", p.getSupportActionBar().getTitle().toString());
        // Cells 9 and 19 are balls 10 and 20, giving the range 10 to 20.
        tapBalls(p, 9, 19);
        saveBack(s, p);
        // Eleven balls allow counts 0 to 11, twelve rows in the count dialog.
        assertEquals(12, dialogList().getCount());   // counts 0 to 11 for the balls 10 to 20
        pickInDialog(3);

        assertEquals("10 至 20，抽出 3 個號碼", text(s, R.id.Group2Summary));
        assertTrue(prefs().getBoolean(key(R.string.group2_key), false));
        assertEquals(Arrays.asList("10", "20", "3"), Arrays.asList(pref(R.string.group2_startnum_key),
                pref(R.string.group2_endnum_key), pref(R.string.group2_drawnum_key)));

        // a range narrowed below the saved count: the count shown and confirmed is the range's size
        p = picker(s, R.id.Group2Setting);
        // In 10 to 20, tapping ball 20, the end, leaves 10 to 10; ball 11, higher, then ends the
        // range at 11.
        tapBalls(p, 19, 10);   // 10 to 11
        saveBack(s, p);
        // The saved count 3 exceeds the two-ball range, so row 2 is checked and a confirm stores
        // 2.
        assertEquals(2, dialogList().getCheckedItemPosition());
        dialog().findViewById(R.id.DialogPosButton).performClick();
        assertEquals("10 至 11，抽出 2 個號碼", text(s, R.id.Group2Summary));
        assertEquals("2", pref(R.string.group2_drawnum_key));
    }

    @Test
    public void groupPickerMovesAnEndAndAGroupWithoutBallsOrCountIsOff() throws Exception {
        Mark6DrawSettings s = settings();
        GroupSettingDialogActivity p = picker(s, R.id.Group1Setting);
        // 1..49: tapping the start leaves 49, a lower ball starts the range, an inner ball does nothing,
        // tapping the end leaves the start, a higher ball ends the range
        tapBalls(p, 0, 29, 39, 48, 34);
        saveBack(s, p);
        assertEquals(6, dialogList().getCheckedItemPosition());
        pickInDialog(4);
        assertEquals("30 至 35，抽出 4 個號碼", text(s, R.id.Group1Summary));
        assertEquals("30", pref(R.string.group1_startnum_key));

        p = picker(s, R.id.Group1Setting);
        // The picker is given the saved range end through this extra.
        assertEquals(35, request.getIntExtra(Util.GROUP_BALLS_DIALOG_PARAM3, 0));
        // Clearing the range needs no count, so no dialog appears and group 1 is turned off.
        tapBalls(p, 49);   // the clear cell
        saveBack(s, p);
        assertFalse(dialog().isShowing());
        assertEquals(key(R.string.not_used), text(s, R.id.Group1Summary));
        assertFalse(prefs().getBoolean(key(R.string.group1_key), true));

        p = picker(s, R.id.Group1Setting);
        tapBalls(p, 44, 40);
        saveBack(s, p);
        // Balls 45 then 41 give 41 to 45, five balls, counts 0 to 5; picking count 0 also turns
        // the group off.
        assertEquals(6, dialogList().getCount());   // 41..45
        pickInDialog(0);
        assertEquals(key(R.string.not_used), text(s, R.id.Group1Summary));
        assertFalse(prefs().getBoolean(key(R.string.group1_key), true));
    }

    @Test
    public void forbiddenNumbersFollowTheOddEvenAndColourButtons() throws Exception {
        Mark6DrawSettings s = settings();
        GroupSettingDialogActivity p = picker(s, R.id.ForbiddenNumSetting);
        assertEquals(key(R.string.select_forbid_num), p.getSupportActionBar().getTitle().toString());
        // evens, ball 2 off again (clears "even"), reds, ball 1 off (clears "red")
        tapBalls(p, EVEN, 1, RED, 0);
        saveBack(s, p);
        // Every ball but 1 that is even or red; binarySearch needs Util.RED_BALL_NUMS in ascending
        // order.
        String[] evensAndReds = forbidden(n -> n != 1 && (n % 2 == 0 || Arrays.binarySearch(Util.RED_BALL_NUMS, n) >= 0));
        assertEquals(evensAndReds[0], pref(R.string.forbidden_num_key));
        assertTrue(prefs().getBoolean(key(R.string.forbidden_num_ena_key), false));
        assertEquals(evensAndReds[1], text(s, R.id.ForbiddenNumSummary));

        // A fresh settings screen must show the same summary, so it is read from preferences.
        s = settings();
        assertEquals(evensAndReds[1], text(s, R.id.ForbiddenNumSummary));
        p = picker(s, R.id.ForbiddenNumSetting);
        // greens, odds, odds off again: every odd ball and the colour buttons are cleared
        tapBalls(p, GREEN, ODD, ODD);
        saveBack(s, p);
        // Starting from the saved evens and reds, greens and odds are set and then odds cleared,
        // leaving every even ball and no button set.
        assertEquals(forbidden(n -> n % 2 == 0)[0], pref(R.string.forbidden_num_key));

        p = picker(s, R.id.ForbiddenNumSetting);
        // The clear button empties the selection, and the forbidden filter is turned off with it.
        tapBalls(p, CLEAR);
        saveBack(s, p);
        assertEquals(key(R.string.not_used), text(s, R.id.ForbiddenNumSummary));
        assertFalse(prefs().getBoolean(key(R.string.forbidden_num_ena_key), true));
    }

    @Test
    public void bankersAndSumFilterKeepOnlyAConfirmedPick() throws Exception {
        Mark6DrawSettings s = settings();
        s.findViewById(R.id.BankerSetting).performClick();
        // Row 0, no bankers, is checked at first; confirming it as shown keeps the banker setting
        // off.
        assertEquals(0, dialogList().getCheckedItemPosition());
        dialog().findViewById(R.id.DialogPosButton).performClick();   // confirmed as shown: still off
        assertFalse(prefs().getBoolean(key(R.string.banker_ena_key), false));
        s.findViewById(R.id.BankerSetting).performClick();
        pickInDialog(3);
        assertEquals("3個膽", text(s, R.id.BankerSummary));
        assertEquals("3", pref(R.string.banker_num_key));
        assertTrue(prefs().getBoolean(key(R.string.banker_ena_key), false));

        // a pick that was cancelled is not saved by a later confirm
        s.findViewById(R.id.BankerSetting).performClick();
        // Row 5 is tapped but the dialog is cancelled, so the next open still confirms the stored
        // 3.
        tap(dialogList(), 5);
        dialog().findViewById(R.id.DialogNegButton).performClick();
        s.findViewById(R.id.BankerSetting).performClick();
        dialog().findViewById(R.id.DialogPosButton).performClick();
        assertEquals("3", pref(R.string.banker_num_key));

        s.findViewById(R.id.DrawSumSetting).performClick();
        // For the sum filter row 2 means off; row 1 turns it on with the value 1.
        assertEquals(2, dialogList().getCheckedItemPosition());
        dialog().findViewById(R.id.DialogPosButton).performClick();   // confirmed as shown: still off
        assertFalse(prefs().getBoolean(key(R.string.draw_sum_enable_key), false));
        s.findViewById(R.id.DrawSumSetting).performClick();
        pickInDialog(1);
        assertEquals("總和偏大 （按號碼總和篩選）", text(s, R.id.DrawSumSummary));
        assertEquals("1", pref(R.string.draw_sum_sel_key));
        assertTrue(prefs().getBoolean(key(R.string.draw_sum_enable_key), false));

        s = settings();
        assertEquals("3個膽", text(s, R.id.BankerSummary));
        s.findViewById(R.id.BankerSetting).performClick();
        // On a new settings screen each dialog checks the stored row; rows 0 and 2 turn the two
        // settings off again.
        assertEquals(3, dialogList().getCheckedItemPosition());
        pickInDialog(0);
        s.findViewById(R.id.DrawSumSetting).performClick();
        assertEquals(1, dialogList().getCheckedItemPosition());
        pickInDialog(2);
        assertEquals(key(R.string.not_used), text(s, R.id.BankerSummary));
        assertFalse(prefs().getBoolean(key(R.string.banker_ena_key), true));
        assertFalse(prefs().getBoolean(key(R.string.draw_sum_enable_key), true));
    }

    @Test
    public void inputBetGridCyclesLegBankerAndNeedsSixNumbers() throws Exception {
        Mark6DrawActivity main = startMain(null);
        GroupSettingDialogActivity p = follow(main, R.id.main_input_bet, GroupSettingDialogActivity.class).get();
        // a leg, then all, then none
        tapBalls(p, 0, 49, 49);
        shadowOf(p).clickMenuItem(R.id.save_ball_selection);
        assertEquals(key(R.string.min_selected_num_msg), dialogText());
        assertFalse(p.isFinishing());

        // leg, banker, none; then five bankers; a sixth stays a leg
        tapBalls(p, 0, 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5);
        tapBalls(p, 5);
        // A sixth banker is refused with this message and ball 6 stays a leg.
        assertEquals(key(R.string.max_num_bankers), dialogText());
        tapBalls(p, 49);   // all the others become legs
        shadowOf(p).clickMenuItem(R.id.save_ball_selection);

        assertTrue(p.isFinishing());
        // Fifty entries, one per grid cell: the first five bankers and every other entry, the
        // cell-49 entry too, a leg.
        int[] expected = new int[50];
        Arrays.fill(expected, Util.STATE_BALL_LEG_SELECTED);
        Arrays.fill(expected, 0, 5, Util.STATE_BALL_BANKER_SELECTED);
        assertArrayEquals(expected, shadowOf(p).getResultIntent().getIntArrayExtra(Util.GROUP_BALLS_DIALOG_PARAM1));
    }
}
