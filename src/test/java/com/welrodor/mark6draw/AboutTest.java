/*
 * Robolectric tests that open the about screen from a freshly started main screen and drive it
 * with clicks, using TestSupport helpers for starting, following and reading text. One test folds
 * each of the three sections open and shut, checking visibility, height and the icon beside the
 * title; the other checks the intents that the share and rate titles start.
 */
package com.welrodor.mark6draw;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.welrodor.mark6draw.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: the about screen, opened from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    /**
     * Each row lists, in this order, a section's clickable title, its folding content and its
     * icon; the test reads them by index 0, 1 and 2.
     */
    private static final int[][] SECTIONS = {
            {R.id.AboutIntroTitle, R.id.AboutIntroContent, R.id.AboutIntroTitleIcon},
            {R.id.AboutChangeHistTitle, R.id.AboutChangeHistContent, R.id.AboutChangeHistTitleIcon},
            {R.id.AboutDisclaimerTitle, R.id.AboutDisclaimerContent, R.id.AboutDisclaimerTitleIcon}};

    private static AboutActivity open() throws Exception {
        return follow(startMain(null), R.id.main_about, AboutActivity.class).get();
    }

    /**
     * Finds which drawable resource the icon's current image was built from, through Robolectric's
     * drawable shadow, so the expand and collapse images can be compared by resource id.
     */
    private static int icon(AboutActivity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void sectionsFoldOpenAndClosed() throws Exception {
        AboutActivity a = open();
        for (int[] section : SECTIONS) {
            View content = a.findViewById(section[1]);
            assertEquals(View.GONE, content.getVisibility());

            a.findViewById(section[0]).performClick();
            settle();
            assertEquals(View.VISIBLE, content.getVisibility());
            // Besides being visible, the opened content must be sized to its content and laid out
            // with a real height once settle has run.
            assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, content.getLayoutParams().height);
            assertTrue(content.getHeight() > 0);
            assertEquals(R.drawable.ic_menu_collapselist, icon(a, section[2]));

            a.findViewById(section[0]).performClick();
            settle();
            assertEquals(View.GONE, content.getVisibility());
            assertEquals(R.drawable.ic_menu_expandlist, icon(a, section[2]));
        }
        // The intro text must have had its placeholder replaced after the screen opened.
        assertFalse(text(a, R.id.AboutIntroContentText).contains("[VersionName]"));
    }

    @Test
    public void shareAndRateStartTheirIntents() throws Exception {
        AboutActivity a = open();
        a.findViewById(R.id.AboutShareTitle).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent travels inside the chooser as its EXTRA_INTENT extra.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(key(R.string.share_content), share.getStringExtra(Intent.EXTRA_TEXT));

        a.findViewById(R.id.AboutRatingTitle).performClick();
        Intent rate = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(Uri.parse(key(R.string.market_path)), rate.getData());
    }
}
