/*
 * Drives ManualDrawActivity's 49-number grid with the tap helper and reads each cell's state back
 * from the visibility of its leg and banker mark views. Taps step a number through leg, banker and
 * unmarked, and a sixth banker is refused with an error dialog. Saving needs six numbers and opens
 * a save dialog, read back as bankers, then legs in ascending order. Picks persist across
 * recreate, clearing asks for confirmation first, and tapping 50 marks or unmarks every number at
 * once.
 */
package com.welrodor.mark6draw;

import android.app.Dialog;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static com.welrodor.mark6draw.TestSupport.click;
import static com.welrodor.mark6draw.TestSupport.dialog;
import static com.welrodor.mark6draw.TestSupport.follow;
import static com.welrodor.mark6draw.TestSupport.shownBet;
import static com.welrodor.mark6draw.TestSupport.tap;
import static com.welrodor.mark6draw.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: the manual draw, numbers tapped as legs or bankers, saved, cleared, kept. */
@RunWith(RobolectricTestRunner.class)
public class ManualDrawTest {

    /** From the main screen: legs and a banker tapped, "save" shows them in the save dialog. */
    @Test
    public void pickFromMainScreenAndSave() throws Exception {
        Mark6DrawActivity main = TestSupport.startMain(null);
        ManualDrawActivity manual = follow(main, R.id.main_manual_draw, ManualDrawActivity.class).get();
        // 41, 3, 27, 15 and 33 are tapped once and become legs; 8 is tapped twice and becomes the
        // banker, so the dialog shows [8] before the sorted legs.
        for (int n : new int[]{41, 3, 27, 15, 33, 8, 8}) tap(manual, n);
        shadowOf(manual).clickMenuItem(R.id.save_manualdraw);
        Dialog d = dialog();
        assertTrue(texts(d).startsWith(manual.getString(R.string.save_bet_dialog_title) + "\n"
                + manual.getString(R.string.manual_draw_save_hint, manual.getString(R.string.banker_entry))));
        assertEquals(List.of(List.of(8), List.of(3, 15, 27, 33, 41)), shownBet(d));
        // Cancelling closes the dialog but must leave the manual draw screen open.
        click(d, R.id.NegativeButton);
        assertFalse(d.isShowing());
        assertFalse(manual.isFinishing());
    }

    /** A tap cycles none, leg, banker, none; a sixth banker is refused and stays a leg. */
    @Test
    public void tapsCycleAndSixthBankerIsRefused() {
        ManualDrawActivity manual = Robolectric.buildActivity(ManualDrawActivity.class).setup().get();
        // Three taps on 7 give leg (1), banker (2), then unmarked (0).
        assertEquals(1, mark(tap(manual, 7)));
        assertEquals(2, mark(tap(manual, 7)));
        assertEquals(0, mark(tap(manual, 7)));
        // Each of 1 to 5 is tapped twice, which makes five bankers.
        for (int n = 1; n <= 5; n++) {
            tap(manual, n);
            assertEquals(2, mark(tap(manual, n)));
        }
        // 6 becomes a leg; its second tap would make a sixth banker, so it stays a leg and an
        // error dialog shows its title, message and cancel texts.
        tap(manual, 6);
        assertEquals(1, mark(tap(manual, 6)));
        assertEquals(manual.getString(R.string.error) + "\n" + manual.getString(R.string.max_num_bankers) + "\n"
                + manual.getString(R.string.cancel) + "\n", texts(dialog()));
        // Dismisses the error before saving.
        click(dialog(), R.id.DialogPosButton);
        shadowOf(manual).clickMenuItem(R.id.save_manualdraw);
        assertEquals(List.of(List.of(1, 2, 3, 4, 5), List.of(6)), shownBet(dialog()));
    }

    /** Saving needs six numbers, bankers and legs together. */
    @Test
    public void saveNeedsSixNumbers() {
        ManualDrawActivity manual = Robolectric.buildActivity(ManualDrawActivity.class).setup().get();
        // 10 tapped twice is a banker and 20, 30, 40, 49 are legs: five numbers in all, one short,
        // so saving shows the minimum-count message.
        for (int n : new int[]{10, 10, 20, 30, 40, 49}) tap(manual, n);
        shadowOf(manual).clickMenuItem(R.id.save_manualdraw);
        assertTrue(texts(dialog()).contains(manual.getString(R.string.min_selected_num_msg)));
        click(dialog(), R.id.DialogPosButton);
        // Adding 1 as a leg makes six, and the save dialog then lists [10] followed by the five
        // legs.
        tap(manual, 1);
        shadowOf(manual).clickMenuItem(R.id.save_manualdraw);
        assertEquals(List.of(List.of(10), List.of(1, 20, 30, 40, 49)), shownBet(dialog()));
    }

    /** Picks survive a restart; "clear" asks first and clears only when confirmed; select-all. */
    @Test
    public void picksKeptAcrossRestartAndClearedAfterConfirmation() {
        // The controller is kept so recreate can rebuild the activity; ctl.get() returns the new
        // instance afterwards.
        ActivityController<ManualDrawActivity> ctl = Robolectric.buildActivity(ManualDrawActivity.class).setup();
        // 2 ends as a banker, 9 and 44 as legs.
        for (int n : new int[]{2, 2, 9, 44}) tap(ctl.get(), n);
        ctl.recreate();
        ManualDrawActivity manual = ctl.get();
        assertEquals(2, mark(cell(manual, 2)));
        assertEquals(1, mark(cell(manual, 9)));
        assertEquals(1, mark(cell(manual, 44)));
        assertEquals(0, mark(cell(manual, 3)));

        shadowOf(manual).clickMenuItem(R.id.clear_manualdraw);
        assertTrue(texts(dialog()).contains(manual.getString(R.string.clear_manual_sel_confirm_msg)));
        // Declining must leave the picks in place, which is checked on 9.
        click(dialog(), R.id.DialogNegButton);
        assertEquals(1, mark(cell(manual, 9)));
        shadowOf(manual).clickMenuItem(R.id.clear_manualdraw);
        click(dialog(), R.id.DialogPosButton);
        for (int n = 1; n <= 49; n++) assertEquals(0, mark(cell(manual, n)));

        // 50 lies past the 49 numbers and acts as select-all: every cell becomes a leg.
        tap(manual, 50);
        for (int n = 1; n <= 49; n++) assertEquals(1, mark(cell(manual, n)));
        // A second tap on 50 unmarks every cell, and the recreate checks that this empty state is
        // the one kept.
        tap(manual, 50);
        ctl.recreate();
        for (int n = 1; n <= 49; n++) assertEquals(0, mark(cell(ctl.get(), n)));
    }

    /**
     * Grid children exist only for laid-out cells, so the index is offset by the first visible
     * position; for n = 9 with position 0 visible first, this gives child 8. A cell that is not
     * laid out gives null, and mark then fails.
     */
    private static View cell(ManualDrawActivity a, int n) {
        GridView grid = a.findViewById(R.id.ManualDrawGridView);
        return grid.getChildAt(n - 1 - grid.getFirstVisiblePosition());
    }

    /** 0 no mark, 1 leg mark, 2 banker mark shown on a cell. */
    private static int mark(View cell) {
        boolean leg = cell.findViewById(R.id.ManualDrawMarkedLeg).getVisibility() == View.VISIBLE;
        boolean banker = cell.findViewById(R.id.ManualDrawMarkedBanker).getVisibility() == View.VISIBLE;
        // A cell showing both marks at once fails the test.
        assertFalse(leg && banker);
        return leg ? 1 : banker ? 2 : 0;
    }
}
