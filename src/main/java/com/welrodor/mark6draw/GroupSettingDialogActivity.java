/*
 * Shows a grid of the 49 numbered balls plus extra control cells in one of three modes, chosen by
 * the title string in the launching intent: marking forbidden numbers, picking one contiguous
 * group range, or entering a bet made of legs and bankers. onCreate checks the intent's int array
 * length and other parameters, then runs the matching mode method. That method copies the array
 * into a working array, binds ImageAdapter to it, and installs a click listener that changes the
 * array and asks the adapter to redraw. The save menu item sends the working array, plus the group
 * bounds in group mode, back through setResult under the same extra keys it was received with. Bad
 * or unknown input ends with RESULT_CANCELED, and a banner ad is created and tied to the pause,
 * resume and destroy callbacks.
 */
package com.welrodor.mark6draw;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.lang.reflect.Method;
import java.util.Arrays;

/* Group selection dialog, including forbidden ball selection dialog */
public class GroupSettingDialogActivity extends AppCompatActivity {

    /** Forbidden numbers selection UI: mark forbidden numbers,
     * group selection UI: mark the start num and the end num of the selected group,
     * input bet UI: mark the numbers you want to append your bet,
     * and the selected bankers
     */
    private static final int STATE_BALL_UNSELECTED = 0;
    /**
     * Per-cell states stored in the int arrays exchanged with the caller: 1 marks a ball inside
     * the chosen group range, 2 a forbidden ball or active control button, 3 a leg and 4 a banker.
     * The adapter draws a mark for each of these non-zero values.
     */
    private static final int STATE_BALL_GROUP_SELECTED = 1;
    private static final int STATE_BALL_FORBIDDEN_SELECTED = 2;
    private static final int STATE_BALL_LEG_SELECTED = 3;
    private static final int STATE_BALL_BANKER_SELECTED = 4;

    /**
     * MIN_DRAW is the least number of legs plus bankers that lets an input bet be saved.
     * MAX_NUM_OF_BANKERS caps banker cells, so a click that would create a sixth banker is
     * refused.
     */
    private static final int MIN_DRAW = 6,
                            MAX_NUM_OF_BANKERS = 5;

    /**
     * Forbidden array layout: cells 0..48 hold balls 1..49 (ball n at index n-1), cells 49..53 the
     * odd, even, red, green and blue buttons, and cell 54 the clear button.
     */
    private static final int TOTAL_NUMBERS = 49;
    private static final int POSITION_ODD = 49;
    private static final int POSITION_EVEN = 50;
    private static final int POSITION_RED = 51;
    private static final int POSITION_GREEN = 52;
    private static final int POSITION_BLUE = 53;


    /* Forbidden numbers selection UI: 49 numbers, Odd, even, red, green and blue, and clear button(reset), total 55 */
    private static final int FORBIDDEN_SELECTION_BALLS_TOTAL = TOTAL_NUMBERS + 1 + 5;
    /**
     * Group and bet arrays hold the 49 balls plus one trailing control cell at index 49. Both
     * totals are 50, so the adapter cannot tell these two modes apart by array length and checks
     * the title instead.
     */
    private static final int GROUP_SELECTION_BALLS_TOTAL = TOTAL_NUMBERS + 1;
    private static final int INPUT_BET_BALLS_TOTAL = TOTAL_NUMBERS + 1;

    private AdView adView = null;
    /**
     * Mode selector compared against string resources in onCreate, saveBallSelection,
     * onOptionsItemSelected and the adapter; it is replaced by the intent's title extra.
     */
    private String title = "";
    /**
     * Caller's array; each mode copies it, so edits never touch this array until the copy is
     * returned on save.
     */
    private int[] inBalls = null;
    /**
     * Pre-sized so that its length fixes the copy length in ForbiddenBallSelection; the copy then
     * replaces this array.
     */
    private int[] newForbiddenSelBalls = new int[FORBIDDEN_SELECTION_BALLS_TOTAL];
    /**
     * Bound to whichever working array the current mode uses; each click listener calls
     * notifyDataSetChanged on it after changing that array.
     */
    private ImageAdapter BallsAdapter = null;
    /**
     * Set by drawBallsBackground to a fifth of the usable screen width; the adapter uses it as the
     * cell height only once it is above zero.
     */
    private float cellWidth = 0.00f;
    private int[] groupSelBalls = new int[GROUP_SELECTION_BALLS_TOTAL];
    private int[] inputBetBalls = new int[INPUT_BET_BALLS_TOTAL];
    /**
     * 1-based ball numbers bounding the group range, with 0 (equal to STATE_BALL_UNSELECTED)
     * meaning no selection. groupId is only used to format the title and is returned unchanged.
     */
    private int groupstartnum,
                groupendnum,
                groupId;
    private ActionBar actionbar = null;

    /*** Activity callback & class methods ***/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_setting_dialog);

        // Set toolbar to replace the default support action bar
        Toolbar actionBarToolbar = (Toolbar) findViewById(R.id.group_setting_dialog_toolbar);
        // Without the toolbar there is no support action bar, so the title setting and the close
        // icon below are skipped.
        if (actionBarToolbar != null) {
            // Remove drop shadow below the toolbar
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                // View.setElevation exists only from API 21.
                actionBarToolbar.setElevation(0);
            }
            setSupportActionBar(actionBarToolbar);

            /* Get the support action bar after setSupportActionBar */
            actionbar = getSupportActionBar();
            // Gives the up button a close icon; onOptionsItemSelected treats it as back, which
            // dismisses without saving.
            if (actionbar != null) {
                actionbar.setDisplayHomeAsUpEnabled(true);
                actionbar.setHomeAsUpIndicator(R.drawable.ic_menu_close_clear_cancel);
            }
        }
        /**************************************************************************************************
         *                               The following code selected group balls dialog                   *
         **************************************************************************************************/

        Intent inIntent = getIntent();
        // Every failure branch below calls setResult(RESULT_CANCELED) before finish, so the caller
        // can tell an aborted dialog from a saved one.
        if (inIntent != null) {
            // The mode is chosen by exact equality with localized string resources, so the caller
            // must pass the very same resource string as the title.
            title = inIntent.getStringExtra("GROUP_BALLS_DIALOG_TITLE");
            // TextUtils.isEmpty guards a missing title, which would be null and fall through to
            // the final cancel branch.
            if (!TextUtils.isEmpty(title) && title.equals(getResources().getString(R.string.select_forbid_num))) {   // Forbidden numbers selection dialog

                // Get parameters from activity that calls this activity
                inBalls = inIntent.getIntArrayExtra("GROUP_BALLS_DIALOG_PARAM1");

                // The forbidden array must have exactly 55 cells; any other length cancels,
                // because the click handler indexes up to cell 54 directly.
                if (inBalls != null && inBalls.length == FORBIDDEN_SELECTION_BALLS_TOTAL) {

                    /* Set action bar title */
                    if (actionbar != null) {
                        actionbar.setTitle(title);
                    }

                    /* Forbidden selection ball selection UI handling */
                    ForbiddenBallSelection();
                }
                else {
                    // finish only schedules the close, so execution continues below and the ad
                    // view is still created.
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
            else if (!TextUtils.isEmpty(title) && title.equals(getResources().getString(R.string.sel_group_numbers))) {  // Group evaluation selection dialog

                // Get parameters from activity that calls this activity
                inBalls = inIntent.getIntArrayExtra("GROUP_BALLS_DIALOG_PARAM1");
                // Missing extras default to -1, which fails the non-negative check below and
                // cancels the dialog.
                groupstartnum = inIntent.getIntExtra("GROUP_BALLS_DIALOG_PARAM2", -1);
                groupendnum = inIntent.getIntExtra("GROUP_BALLS_DIALOG_PARAM3", -1);
                groupId = inIntent.getIntExtra("GROUP_BALLS_DIALOG_PARAM4", -1);

                // Start and end of 0 are accepted and mean that no group is selected yet.
                if (inBalls != null && inBalls.length == GROUP_SELECTION_BALLS_TOTAL && groupId >= 0 && groupstartnum >= 0 && groupendnum >= 0) {

                    /* Set action bar title */
                    if (actionbar != null) {
                        // The group title resource serves as a format string, with groupId filling
                        // its placeholder.
                        actionbar.setTitle(String.format(title, groupId));
                    }

                    /* Group selection UI handling */
                    GroupSelection();
                }
                else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
            else if (!TextUtils.isEmpty(title) && title.equals(getResources().getString(R.string.input_bet))) {  // Input bet dialog

                // Get parameters from activity that calls this activity
                inBalls = inIntent.getIntArrayExtra("GROUP_BALLS_DIALOG_PARAM1");

                if (inBalls != null && inBalls.length == INPUT_BET_BALLS_TOTAL) {

                    /* Set action bar title */
                    if (actionbar != null) {
                        actionbar.setTitle(title);
                    }

                    // Bet mode needs only the 50-cell array; the legs and bankers come from its
                    // cell values.
                    InputBet();
                }
                else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
            else {
                // An unknown title cancels the dialog.
                setResult(RESULT_CANCELED);
                finish();
            }


            // Create the banner ad view
            adView = new AdView(this);

            if (adView != null) {
                // The container is shown only from onAdLoaded, so no blank space is taken when no
                // ad arrives.
                final LinearLayout adLayout = (LinearLayout)findViewById(R.id.AdViewGpSettingDlg);

                // Set the ad unit ID
                adView.setAdUnitId(getResources().getString(R.string.ad_unit_id_std));
                adView.setAdSize(AdSize.BANNER);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        // Runs on the ad load callback, after the request below completes.
                        adLayout.setVisibility(View.VISIBLE);
                    }
                });
                // The view must be attached before loadAd so the loaded banner has a parent to
                // display in.
                adLayout.addView(adView);

                AdRequest adRequest = new AdRequest.Builder().build();
                // An empty builder requests a default banner with no targeting.
                adView.loadAd(adRequest);
            }
        }
        else {
            // With no intent there is no mode to show.
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Forbidden-mode setup. Copies the caller's 55 cells and keeps the control buttons consistent
     * with the balls: un-forbidding a ball clears the buttons covering it, and toggling a group
     * button sets every ball it covers to the button's new state.
     */
    private void ForbiddenBallSelection() {

        // Copy forbidden numbers array
        newForbiddenSelBalls = Arrays.copyOf(inBalls, newForbiddenSelBalls.length);

        /* Set up gridview for balls selection */
        ExpandableHeightGridView gridview = (ExpandableHeightGridView) findViewById(R.id.GpSetDialogGridView);
        // The adapter keeps a reference to newForbiddenSelBalls itself, so changes made by the
        // listener show after notifyDataSetChanged.
        BallsAdapter = new ImageAdapter(R.layout.manual_draw_balls_gridview, newForbiddenSelBalls);

        // Drawing round corner filled balls background
        Util.setBackgroudCompat(gridview, drawBallsBackground());

        // Expand
        gridview.setExpanded(true);

        // The background is set just before this, because drawBallsBackground sets cellWidth,
        // which the adapter reads when it binds cells.
        gridview.setAdapter(BallsAdapter);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // Ball cells: index position stands for ball position+1.
                if (position < TOTAL_NUMBERS) {
                    // Flip forbidden status
                    newForbiddenSelBalls[position] = newForbiddenSelBalls[position] != STATE_BALL_UNSELECTED ? STATE_BALL_UNSELECTED : STATE_BALL_FORBIDDEN_SELECTED;

                    // Only clearing a ball affects buttons; forbidding one never turns a button
                    // on. Parity uses the ball number: clearing index 9 (ball 10) gives
                    // (9+1)%2==0, so the even button is cleared. The colour lookups use
                    // binarySearch, which requires Util's colour arrays to be sorted ascending.
                    if (newForbiddenSelBalls[position] == STATE_BALL_UNSELECTED) {
                        // Unselect odd and even
                        if ((position + 1) % 2 == 0) {
                            newForbiddenSelBalls[POSITION_EVEN] = STATE_BALL_UNSELECTED;
                        }
                        else {
                            newForbiddenSelBalls[POSITION_ODD] = STATE_BALL_UNSELECTED;
                        }

                        // Unselect color
                        if (Arrays.binarySearch(Util.RED_BALL_NUMS, position + 1) >= 0) {            // Red balls
                            newForbiddenSelBalls[POSITION_RED] = STATE_BALL_UNSELECTED;
                        }
                        else if (Arrays.binarySearch(Util.GREEN_BALL_NUMS, position + 1) >= 0) {     // Green balls
                            newForbiddenSelBalls[POSITION_GREEN] = STATE_BALL_UNSELECTED;
                        }
                        else if (Arrays.binarySearch(Util.BLUE_BALL_NUMS, position + 1) >= 0) {      // Blue balls
                            newForbiddenSelBalls[POSITION_BLUE] = STATE_BALL_UNSELECTED;
                        }
                    }
                }
                else if (position == POSITION_ODD) { // Odd button
                    // Flip odd and even status, and also flip all odd number's status accordingly
                    newForbiddenSelBalls[position] = newForbiddenSelBalls[position] != STATE_BALL_UNSELECTED ? STATE_BALL_UNSELECTED : STATE_BALL_FORBIDDEN_SELECTED;

                    // Odd balls 1,3,…,49 sit at even indexes 0,2,…,48, so the loop starts at 0
                    // with step 2. All 25 take the button's new state, overwriting any marks set
                    // on them one by one.
                    for (int i = 0; i < TOTAL_NUMBERS; i+=2) {
                        newForbiddenSelBalls[i] = newForbiddenSelBalls[position];
                    }

                    // Turning the odd button off clears all three colour buttons without checking
                    // which balls each colour covers.
                    if (newForbiddenSelBalls[position] == STATE_BALL_UNSELECTED) {
                        // Unselect color button
                        newForbiddenSelBalls[POSITION_RED] = STATE_BALL_UNSELECTED;
                        newForbiddenSelBalls[POSITION_GREEN] = STATE_BALL_UNSELECTED;
                        newForbiddenSelBalls[POSITION_BLUE] = STATE_BALL_UNSELECTED;
                    }
                }
                else if (position == POSITION_EVEN) {    // Even button
                    // Flip odd and even status, and also flip all even number's status accordingly
                    newForbiddenSelBalls[position] = newForbiddenSelBalls[position] != STATE_BALL_UNSELECTED ? STATE_BALL_UNSELECTED : STATE_BALL_FORBIDDEN_SELECTED;

                    // Even balls 2,4,…,48 sit at odd indexes 1,3,…,47, which gives 24 cells.
                    for (int i = 1; i < TOTAL_NUMBERS; i+=2) {
                        newForbiddenSelBalls[i] = newForbiddenSelBalls[position];
                    }

                    if (newForbiddenSelBalls[position] == STATE_BALL_UNSELECTED) {
                        // Unselect color button
                        newForbiddenSelBalls[POSITION_RED] = STATE_BALL_UNSELECTED;
                        newForbiddenSelBalls[POSITION_GREEN] = STATE_BALL_UNSELECTED;
                        newForbiddenSelBalls[POSITION_BLUE] = STATE_BALL_UNSELECTED;
                    }
                }
                else if (position == POSITION_RED) {    // Red button
                    // Flip red button status, and also flip all red number's status accordingly
                    newForbiddenSelBalls[position] = newForbiddenSelBalls[position] != STATE_BALL_UNSELECTED ? STATE_BALL_UNSELECTED : STATE_BALL_FORBIDDEN_SELECTED;

                    // Colour arrays hold 1-based ball numbers, hence the -1 to get the cell index.
                    for (int i = 0; i < Util.RED_BALL_NUMS.length; i++) {
                        newForbiddenSelBalls[Util.RED_BALL_NUMS[i] - 1] = newForbiddenSelBalls[position];
                    }

                    // Clearing a colour drops both parity buttons, since the cleared balls may
                    // belong to either one.
                    if (newForbiddenSelBalls[position] == STATE_BALL_UNSELECTED) {
                        // Unselect odd and even button
                        newForbiddenSelBalls[POSITION_ODD] = STATE_BALL_UNSELECTED;
                        newForbiddenSelBalls[POSITION_EVEN] = STATE_BALL_UNSELECTED;
                    }
                }
                else if (position == POSITION_GREEN) {  // Green button
                    // Flip green button status, and also flip all green number's status accordingly
                    newForbiddenSelBalls[position] = newForbiddenSelBalls[position] != STATE_BALL_UNSELECTED ? STATE_BALL_UNSELECTED : STATE_BALL_FORBIDDEN_SELECTED;

                    for (int i = 0; i < Util.GREEN_BALL_NUMS.length; i++) {
                        newForbiddenSelBalls[Util.GREEN_BALL_NUMS[i] - 1] = newForbiddenSelBalls[position];
                    }

                    if (newForbiddenSelBalls[position] == STATE_BALL_UNSELECTED) {
                        // Unselect odd and even button
                        newForbiddenSelBalls[POSITION_ODD] = STATE_BALL_UNSELECTED;
                        newForbiddenSelBalls[POSITION_EVEN] = STATE_BALL_UNSELECTED;
                    }
                }
                else if (position == POSITION_BLUE) {   // Blue button
                    // Flip blue button status, and also flip all blue number's status accordingly
                    newForbiddenSelBalls[position] = newForbiddenSelBalls[position] != STATE_BALL_UNSELECTED ? STATE_BALL_UNSELECTED : STATE_BALL_FORBIDDEN_SELECTED;

                    for (int i = 0; i < Util.BLUE_BALL_NUMS.length; i++) {
                        newForbiddenSelBalls[Util.BLUE_BALL_NUMS[i] - 1] = newForbiddenSelBalls[position];
                    }

                    if (newForbiddenSelBalls[position] == STATE_BALL_UNSELECTED) {
                        // Unselect odd and even button
                        newForbiddenSelBalls[POSITION_ODD] = STATE_BALL_UNSELECTED;
                        newForbiddenSelBalls[POSITION_EVEN] = STATE_BALL_UNSELECTED;
                    }
                }
                else {  // Clear button, unselect everything
                    // Any remaining position (cell 54, the clear button) resets every cell, the
                    // buttons included.
                    for (int i = 0; i < newForbiddenSelBalls.length; i++) {
                        newForbiddenSelBalls[i] = STATE_BALL_UNSELECTED;
                    }
                }

                // Redraws all cells, since one click can change many of them.
                BallsAdapter.notifyDataSetChanged();
            }
        });

        // Set the instruction string
        TextView gpSelContent = (TextView) findViewById(R.id.GpSetDialogContentHeader);
        String gpSelStr = getResources().getString(R.string.forbid_num_dialog_instruction);
        // The text size scales inline images drawn by ResourceImageGetter and is halved for
        // StringTagHandler.
        float textSize = gpSelContent.getTextSize();
        // Html.fromHtml with a flags argument exists only from API 24 (N); older devices use the
        // two-argument getter form.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            gpSelContent.setText(Html.fromHtml(gpSelStr, Html.FROM_HTML_MODE_COMPACT,
                    new Util.ResourceImageGetter(GroupSettingDialogActivity.this, textSize),
                    new Util.StringTagHandler(textSize / 2)));
        }
        else {
            gpSelContent.setText(Html.fromHtml(gpSelStr,
                    new Util.ResourceImageGetter(GroupSettingDialogActivity.this, textSize),
                    new Util.StringTagHandler(textSize / 2)));
        }

        ScrollView scrollView = (ScrollView) findViewById(R.id.GpSetDialogScrollContent);
        // Starts the dialog scrolled to the top so the instruction text is visible.
        scrollView.smoothScrollTo(0, 0);
    }

    /**
     * Caches one grid cell's subviews in the view's tag, so a recycled cell is rebound without new
     * lookups.
     */
    private class ViewHolder
    {
        ImageView balls;
        ImageView selected_mark;
        RelativeLayout balls_layout;
    }

    /**
     * Group-mode setup. The listener keeps one contiguous run of selected cells between
     * groupstartnum and groupendnum, and rebuilds the marks from those bounds after each range
     * change.
     */
    private void GroupSelection() {

        // Copy group selection array
        groupSelBalls = Arrays.copyOf(inBalls, groupSelBalls.length);

        /* Set up gridview for balls selection */
        ExpandableHeightGridView gridview = (ExpandableHeightGridView) findViewById(R.id.GpSetDialogGridView);
        BallsAdapter = new ImageAdapter(R.layout.manual_draw_balls_gridview, groupSelBalls);

        // Drawing round corner filled balls background
        Util.setBackgroudCompat(gridview, drawBallsBackground());

        // Expand
        gridview.setExpanded(true);

        gridview.setAdapter(BallsAdapter);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // The last cell (index 49) is the clear button; it empties both the marks and the
                // bounds.
                if (position == groupSelBalls.length - 1) { // Clear button, unselect everything
                    for (int i = 0; i < groupSelBalls.length; i++) {
                        groupSelBalls[i] = STATE_BALL_UNSELECTED;
                    }
                    groupstartnum = groupendnum = STATE_BALL_UNSELECTED;
                }
                else if (groupstartnum == 0 && groupendnum == 0) {
                    // First pick selects a single ball: clicking index 9 sets start = end = 10.
                    groupSelBalls[position] = STATE_BALL_GROUP_SELECTED;
                    groupstartnum = position + 1;
                    groupendnum = groupstartnum;
                }
                else if (groupendnum == groupstartnum && groupstartnum > 0) {
                    // Clicking the lone selected ball again deselects it.
                    if (position == groupstartnum - 1) {
                        groupSelBalls[position] = STATE_BALL_UNSELECTED;
                        groupstartnum = groupendnum = STATE_BALL_UNSELECTED;
                    }
                    else {
                        // A click after the single ball extends the end, and a click before it
                        // moves the start. From start=end=10, clicking index 14 gives end 15, and
                        // the loop below marks cells 9..14.
                        if (position > groupstartnum - 1)
                            groupendnum = position + 1;
                        else
                            groupstartnum = position + 1;

                        // Ball numbers are 1-based and cells 0-based, so the range check subtracts
                        // 1 from each bound.
                        for (int i = 0; i < groupSelBalls.length; i++) {
                            if (i >= groupstartnum - 1 && i <= groupendnum - 1)
                                groupSelBalls[i] = STATE_BALL_GROUP_SELECTED;
                            else
                                groupSelBalls[i] = STATE_BALL_UNSELECTED;
                        }
                    }
                }
                else if (groupendnum != groupstartnum && groupendnum > 0 && groupstartnum > 0) {
                    // With a wider range, clicking the start endpoint collapses the range to the
                    // end ball, and clicking the end endpoint collapses it to the start ball. From
                    // 10..15, clicking index 9 leaves only index 14 marked. Clicks elsewhere leave
                    // the bounds unchanged.
                    if (position == groupstartnum - 1) {
                        groupstartnum = groupendnum;
                    }
                    else if (position == groupendnum - 1) {
                        groupendnum = groupstartnum;
                    }
                    // End is at most 49 here, so the clear cell at index 49 is always unmarked by
                    // this loop.
                    for (int i = 0; i < groupSelBalls.length; i++) {
                        if (i >= groupstartnum - 1 && i <= groupendnum - 1)
                            groupSelBalls[i] = STATE_BALL_GROUP_SELECTED;
                        else
                            groupSelBalls[i] = STATE_BALL_UNSELECTED;
                    }
                }

                // Redraws the whole grid, because a range change can touch every cell.
                BallsAdapter.notifyDataSetChanged();
            }
        });

        // Set the instruction string
        TextView gpSelContent = (TextView) findViewById(R.id.GpSetDialogContentHeader);
        String gpSelStr = getResources().getString(R.string.gp_set_dialog_instruction);
        float textSize = gpSelContent.getTextSize();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            gpSelContent.setText(Html.fromHtml(gpSelStr, Html.FROM_HTML_MODE_COMPACT,
                    new Util.ResourceImageGetter(GroupSettingDialogActivity.this, textSize),
                    new Util.StringTagHandler(textSize / 2)));
        }
        else {
            gpSelContent.setText(Html.fromHtml(gpSelStr,
                    new Util.ResourceImageGetter(GroupSettingDialogActivity.this, textSize),
                    new Util.StringTagHandler(textSize / 2)));
        }

        ScrollView scrollView = (ScrollView) findViewById(R.id.GpSetDialogScrollContent);
        scrollView.smoothScrollTo(0, 0);
    }


    /**
     * Bet-mode setup. Each ball click cycles its cell from unselected to leg to banker and back to
     * unselected; the trailing cell selects all or clears all.
     */
    private void InputBet() {

        // Copy input bet array
        inputBetBalls = Arrays.copyOf(inBalls, inputBetBalls.length);

        /* Set up gridview for balls selection */
        ExpandableHeightGridView gridview = (ExpandableHeightGridView) findViewById(R.id.GpSetDialogGridView);
        BallsAdapter = new ImageAdapter(R.layout.manual_draw_balls_gridview, inputBetBalls);

        // Drawing round corner filled balls background
        Util.setBackgroudCompat(gridview, drawBallsBackground());

        // Expand
        gridview.setExpanded(true);

        gridview.setAdapter(BallsAdapter);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // Only ball cells, indexes 0..48, take part in the cycle.
                if (position >= 0 && position < inputBetBalls.length - 1) {
                    switch (inputBetBalls[position]) {
                        case STATE_BALL_UNSELECTED: // Toggle to leg
                            inputBetBalls[position] = STATE_BALL_LEG_SELECTED;
                            break;

                        case STATE_BALL_LEG_SELECTED:   // Toggle to banker
                            // Check excess of max banker selection
                            int bankerCounter=0;

                            // Counts bankers among the 49 ball cells only. With 5 already set, the
                            // clicked ball stays a leg and an error dialog is shown.
                            for (int i = 0; i < inputBetBalls.length - 1; i++) {
                                bankerCounter += inputBetBalls[i] == STATE_BALL_BANKER_SELECTED ? 1 : 0;
                            }

                            // Check banker num exceeds the maximun of MAX_NUM_OF_BANKERS
                            if (bankerCounter >= MAX_NUM_OF_BANKERS) {    // Banker exceed
                                bankerExceedDialog();
                            }
                            else {   // Legal banker
                                inputBetBalls[position] = STATE_BALL_BANKER_SELECTED;
                            }
                            break;

                        case STATE_BALL_BANKER_SELECTED:    // Toggle to unselected
                            inputBetBalls[position] = STATE_BALL_UNSELECTED;
                            break;

                        default:
                            break;
                    }
                }
                else if (position == inputBetBalls.length - 1) { // Select all or clear all
                    // While the control cell is unselected it acts as select all: every unselected
                    // cell, itself included, becomes a leg and existing bankers are kept. The
                    // control cell is then non-zero, so the next click clears everything, bankers
                    // included.
                    if (inputBetBalls[position] == STATE_BALL_UNSELECTED) { // Select all
                        for (int i = 0; i < inputBetBalls.length; i++) {
                            inputBetBalls[i] = inputBetBalls[i] == STATE_BALL_UNSELECTED ? STATE_BALL_LEG_SELECTED : inputBetBalls[i];
                        }
                    }
                    else {  // Clear all
                        for (int i = 0; i < inputBetBalls.length; i++) {
                            inputBetBalls[i] = STATE_BALL_UNSELECTED;
                        }
                    }
                }

                // Redraws after any change, including a refused banker, which leaves the data as
                // it was.
                BallsAdapter.notifyDataSetChanged();
            }
        });

        // Set the instruction string
        TextView gpSelContent = (TextView) findViewById(R.id.GpSetDialogContentHeader);
        String gpSelStr = getResources().getString(R.string.manual_draw_instruction);
        float textSize = gpSelContent.getTextSize();
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            gpSelContent.setText(Html.fromHtml(gpSelStr, Html.FROM_HTML_MODE_COMPACT,
                    new Util.ResourceImageGetter(GroupSettingDialogActivity.this, textSize),
                    new Util.StringTagHandler(textSize / 2)));
        }
        else {
            gpSelContent.setText(Html.fromHtml(gpSelStr,
                    new Util.ResourceImageGetter(GroupSettingDialogActivity.this, textSize),
                    new Util.StringTagHandler(textSize / 2)));
        }

        ScrollView scrollView = (ScrollView) findViewById(R.id.GpSetDialogScrollContent);
        scrollView.smoothScrollTo(0, 0);
    }

    /**
     * Returns the active mode's working array under the same extra keys the intent used, then
     * closes. A title that matches no mode returns RESULT_CANCELED.
     */
    private void saveBallSelection() {

        if (title.equals(getResources().getString(R.string.select_forbid_num))) {
            /* Forbidden selection dialog */

            // Notify the activity that calls this dialog with new forbidden numbers array
            Intent outIntent = new Intent();
            outIntent.putExtra("GROUP_BALLS_DIALOG_TITLE", title);
            outIntent.putExtra("GROUP_BALLS_DIALOG_PARAM1", newForbiddenSelBalls);
            setResult(RESULT_OK, outIntent);
        }
        else if (title.equals(getResources().getString(R.string.sel_group_numbers))) {
            /* group selection dialog */

            // Notify the activity that calls this dialog with updated group array
            Intent outIntent = new Intent();
            outIntent.putExtra("GROUP_BALLS_DIALOG_TITLE", title);
            outIntent.putExtra("GROUP_BALLS_DIALOG_PARAM1", groupSelBalls);
            // Bounds go back as 1-based ball numbers, with 0 when nothing is selected.
            outIntent.putExtra("GROUP_BALLS_DIALOG_PARAM2", groupstartnum);
            outIntent.putExtra("GROUP_BALLS_DIALOG_PARAM3", groupendnum);
            outIntent.putExtra("GROUP_BALLS_DIALOG_PARAM4", groupId);
            setResult(RESULT_OK, outIntent);
        }
        else if (title.equals(getResources().getString(R.string.input_bet))) {
            /* Input bet dialog */
            // Notify the activity that calls this dialog with the input bet array
            Intent outIntent = new Intent();
            outIntent.putExtra("GROUP_BALLS_DIALOG_TITLE", title);
            outIntent.putExtra("GROUP_BALLS_DIALOG_PARAM1", inputBetBalls);
            setResult(RESULT_OK, outIntent);
        }
        else {
            // Reached only when the title matches no mode.
            setResult(RESULT_CANCELED);
        }

        finish();
    }

    /**
     * Sets cellWidth as a side effect: (screen width − 2 × (outer + inner margin)) / 5. For a 1080
     * px screen with margins summing to 48 px this gives (1080 − 96) / 5 = 196.8. Returns a filled
     * rectangle whose corner radius is half that width.
     */
    private GradientDrawable drawBallsBackground() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        cellWidth = (metrics.widthPixels - (getResources().getDimension(R.dimen.general_horizontal_ext_margin) +
                getResources().getDimension(R.dimen.dialogcontent_horizontal_int_margin)) * 2) / 5.00f;

        // A radius of half a cell rounds the grid background's corners to the cell scale.
        float cornerRadius = cellWidth / 2;
        GradientDrawable drawable = new GradientDrawable();   // For round corner background
        drawable.setColor(ResourcesCompat.getColor(getResources(), R.color.balls_background, null));
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(cornerRadius);

        return drawable;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_group_setting_dialog, menu);
        return true;
    }

    /**
     * The support MenuBuilder hides icons in the overflow by default. The hidden
     * setOptionalIconsVisible method is called through reflection to show them, and any failure is
     * ignored, leaving the menu without icons.
     */
    @Override
    protected boolean onPrepareOptionsPanel(View view, Menu menu) {
        if (menu != null) {
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                try {
                    Method m = menu.getClass().getDeclaredMethod(
                            "setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                }
                catch (Exception e) {}
            }
        }

        return super.onPrepareOptionsPanel(view, menu);
    }

    /**
     * Home acts as back and sets no result here, so the caller receives RESULT_CANCELED.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                super.onBackPressed();
                break;

            case R.id.save_ball_selection:

                // Bet mode counts legs and bankers over the 49 ball cells, leaving out the
                // select-all cell. For example, 5 legs and 1 banker make 6 and pass, while 5 in
                // total shows the minimum-selection dialog and keeps the dialog open.
                if (title.equals(getResources().getString(R.string.input_bet))) {
                    int selectionNum=0;

                    for (int i = 0; i < inputBetBalls.length - 1; i++) {
                        if (inputBetBalls[i] == STATE_BALL_LEG_SELECTED || inputBetBalls[i] == STATE_BALL_BANKER_SELECTED) {
                            selectionNum++;
                        }
                    }

                    // Check selection num >= MIN_DRAW.
                    if (selectionNum >= MIN_DRAW) {
                        saveBallSelection();
                    }
                    else {
                        minSelectedNumDialog();
                    }
                } else {
                    // The forbidden and group modes save with no count check.
                    saveBallSelection();
                }
                break;

            default:
                // Other items go to the default handling.
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the hardware menu key keeps it from opening the options panel.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        // Releases the ad's resources before the activity is torn down.
        if (adView != null) {
            adView.destroy();   // Destroy the AdView.
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (adView != null) {
            // Restarts ad refresh paused in onPause.
            adView.resume();
        }
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }

        super.onPause();
        // Zero animations remove the transition when this activity leaves the screen.
        overridePendingTransition(0, 0);
    }

    /*** Adapter class ***/
    public class ImageAdapter extends BaseAdapter
    {
        /**
         * mBalls is the mode's working array itself, not a copy, so every listener change reaches
         * getView.
         */
        LayoutInflater    mInflater;
        int[]             mBalls;
        int               mViewResourceId;

        ImageAdapter(int viewResourceId, int[] balls)
        {
            mBalls = balls;
            mViewResourceId = viewResourceId;
            mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // One cell per array entry: 55 in forbidden mode and 50 in the other two modes.
            return mBalls.length;
        }

        @Override
        public Object getItem(int position) {
            // No item objects or ids are provided; the click listeners use only the position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            int drawable = 0;
            ViewHolder holder;


            // If it's not recycled, initialize some attributes
            if (convertView == null) {

                // Use inflator to inflate xml file
                v = mInflater.inflate(mViewResourceId, parent, false);
                holder  =   new ViewHolder();

                // get subviews
                holder.balls_layout = (RelativeLayout) v.findViewById(R.id.ManualDrawBallsLayout);
                holder.balls = (ImageView) v.findViewById(R.id.ManualDrawBalls);
                holder.selected_mark = (ImageView) v.findViewById(R.id.ManualDrawMarkedLeg);

                // Store the holder with the view.
                v.setTag(holder);
            }
            else {
                v = convertView;
                holder = (ViewHolder) v.getTag();
            }

            // Cell height follows the computed fifth of usable width once drawBallsBackground has
            // run.
            if (cellWidth > 0) {
                holder.balls_layout.getLayoutParams().height = (int)cellWidth;
            }

            if (position >= 0 && position < mBalls.length) {
                try {
                    // A 50-cell array is either group or bet mode, and only the trailing cell's
                    // image differs, chosen by title.
                    if (mBalls.length == GROUP_SELECTION_BALLS_TOTAL) {
                        if (position < TOTAL_NUMBERS) {
                            // Ball images are looked up by name, such as ball_10 for index 9. Any
                            // exception in the lookup or in setImageResource falls back to
                            // R.drawable.dummy.
                            drawable = getResources().getIdentifier("ball_" + Integer.toString(position + 1), "drawable", getPackageName());
                        }
                        else {
                            if (title.equals(getResources().getString(R.string.input_bet))) // Input bet
                                drawable = getResources().getIdentifier("ball_all", "drawable", getPackageName());
                            else // Clear button
                                drawable = getResources().getIdentifier("group_selection_clear", "drawable", getPackageName());
                        }
                    }
                    else if (mBalls.length == FORBIDDEN_SELECTION_BALLS_TOTAL) {
                        if (position < TOTAL_NUMBERS) {
                            drawable = getResources().getIdentifier("ball_" + Integer.toString(position + 1), "drawable", getPackageName());
                        }
                        else if (position == POSITION_ODD) { // Extra odd button
                            drawable = getResources().getIdentifier("ball_oddeven_1", "drawable", getPackageName());
                        }
                        else if (position == POSITION_EVEN) { // Extra even button
                            drawable = getResources().getIdentifier("ball_oddeven_2", "drawable", getPackageName());
                        }
                        else if (position == POSITION_RED) {   // Extra red button
                            drawable = getResources().getIdentifier("ball_color_1", "drawable", getPackageName());
                        }
                        else if (position == POSITION_GREEN) { // Extra green button
                            drawable = getResources().getIdentifier("ball_color_2", "drawable", getPackageName());
                        }
                        else if (position == POSITION_BLUE) { // Extra blue button
                            drawable = getResources().getIdentifier("ball_color_3", "drawable", getPackageName());
                        }
                        else {
                            drawable = getResources().getIdentifier("group_selection_clear", "drawable", getPackageName());
                        }
                    }

                    holder.balls.setImageResource(drawable);
                } catch (Exception e) {
                    holder.balls.setImageResource(R.drawable.dummy);
                }

                // Each branch resets visibility, alpha and the mark, because recycled cells keep
                // settings from earlier positions. Marked cells are dimmed to alpha 60 of 255;
                // forbidden cells get the forbid mark, group and leg cells a green tick, and
                // bankers a red tick.
                if (mBalls[position] == STATE_BALL_FORBIDDEN_SELECTED) {
                    holder.balls.setVisibility(View.VISIBLE);
                    Util.setAlphaCompat(holder.balls, 60);   // Set ball's transparency
                    holder.selected_mark.setImageResource(R.drawable.forbid);
                    holder.selected_mark.setVisibility(View.VISIBLE);
                }
                else if (mBalls[position] == STATE_BALL_GROUP_SELECTED) {
                    holder.balls.setVisibility(View.VISIBLE);
                    Util.setAlphaCompat(holder.balls, 60);   // Set ball's transparency
                    holder.selected_mark.setImageResource(R.drawable.tick_green);
                    holder.selected_mark.setVisibility(View.VISIBLE);
                }
                else if (mBalls[position] == STATE_BALL_LEG_SELECTED) {
                    holder.balls.setVisibility(View.VISIBLE);
                    Util.setAlphaCompat(holder.balls, 60);   // Set ball's transparency
                    holder.selected_mark.setImageResource(R.drawable.tick_green);
                    holder.selected_mark.setVisibility(View.VISIBLE);
                }
                else if (mBalls[position] == STATE_BALL_BANKER_SELECTED) {
                    holder.balls.setVisibility(View.VISIBLE);
                    Util.setAlphaCompat(holder.balls, 60);   // Set ball's transparency
                    holder.selected_mark.setImageResource(R.drawable.tick_red);
                    holder.selected_mark.setVisibility(View.VISIBLE);
                }
                else {
                    // Unmarked cells return to full opacity with the mark hidden.
                    holder.balls.setVisibility(View.VISIBLE);
                    Util.setAlphaCompat(holder.balls, 255);   // Set ball's transparency
                    holder.selected_mark.setVisibility(View.GONE);
                }
            }

            return v;
        }
    }

    /**
     * Error dialog for a refused sixth banker; the cancel button's action is empty, so dismissing
     * changes nothing.
     */
    private void bankerExceedDialog() {

        AlertDialog alertDialog = (new AlertDialog.Builder(this, R.style.DialogStyle)).create();
        DialogUtil dialog = new DialogUtil(this);

        // Display maximum number of bankers exceeded dialog.
        dialog.displayDialog(alertDialog, ResourcesCompat.getDrawable(getResources(), R.drawable.error_icon, null),
                getString(R.string.error), getString(R.string.max_num_bankers), getString(R.string.cancel),
                null, new Runnable() {
                    @Override
                    public void run() {
                    }
                }, null);
    }

    /**
     * Error dialog shown when a bet has fewer than MIN_DRAW selections; dismissing keeps the
     * current selection for more editing.
     */
    private void minSelectedNumDialog() {

        AlertDialog alertDialog = (new AlertDialog.Builder(this, R.style.DialogStyle)).create();
        DialogUtil dialog = new DialogUtil(this);

        // Display not enough numbers selected dialog.
        dialog.displayDialog(alertDialog, ResourcesCompat.getDrawable(getResources(), R.drawable.error_icon, null),
                getString(R.string.error), getString(R.string.min_selected_num_msg), getString(R.string.cancel),
                null, new Runnable() {
                    @Override
                    public void run() {
                    }
                }, null);
    }
}
