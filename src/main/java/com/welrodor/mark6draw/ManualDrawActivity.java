/*
 * Shows a grid of 49 numbered balls plus a final "all" cell, where each tap cycles a number
 * through unmarked, leg and banker states stored in the balls array. That array is restored in
 * onCreate from a preferences string of '0', '1' and '2' digits and written back in onDestroy, so
 * selections persist between visits. A single tap updates its own cell's views directly, while
 * select-all and clear change the array and ask the shared adapter to redraw. The save action
 * splits the marks into banker and leg number lists, requires at least six numbers, and passes the
 * lists to SaveBetRecordUtil's saving dialog. A banner ad is loaded and its pause, resume and
 * destroy follow the activity lifecycle.
 */
package com.welrodor.mark6draw;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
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
import android.view.MenuInflater;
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
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.reflect.Method;
import java.util.Arrays;

public class ManualDrawActivity extends AppCompatActivity {

    /**
     * Number N is kept at index N-1, so indices 0..48 hold the 49 numbers.
     */
    private static final int TOTAL_NUMBERS = 49;
    /**
     * Enforced both when a tap would create a sixth banker and when bankerlist is filled during
     * saving.
     */
    private static final int MAX_NUM_OF_BANKERS = 5;
    /**
     * The sum of bankers and legs must reach this before a bet is handed to the saving dialog.
     */
    private static final int MIN_DRAW = 6;

    /**
     * Set by drawBallsBackground to one fifth of the usable screen width and used by getView as
     * each cell's height; while it is still 0 the inflated height is left alone.
     */
    private float cellWidth = 0.0F;
    private int[] bankerlist = new int[MAX_NUM_OF_BANKERS];
    /**
     * Sized for all 49 numbers so that every number can be a leg at once.
     */
    private int[] leglist = new int[TOTAL_NUMBERS];
    /**
     * One state per number plus a last element for the "all" cell: 0 unmarked, 1 leg, 2 banker. A
     * nonzero last element means select-all is currently on.
     */
    private int[] balls = new int[TOTAL_NUMBERS + 1];
    private ImageAdapter AllBallsAdapter = null;
    /**
     * Incremented each time a save passes the minimum check, then reported in the analytics event
     * logged in onDestroy.
     */
    private int savedEntries = 0;
    private AdView adView = null;

    public void onCreate(Bundle savedInstanceState) {
        // onDestroy writes the selections to this same preferences file under the same key.
        SharedPreferences sharedPreference = getSharedPreferences("com.welrodor.mark6draw_preferences", Context.MODE_PRIVATE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manual_draw_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.manualdraw_toolbar);
        if (toolbar != null) {
            if (Build.VERSION.SDK_INT >= 21)
                toolbar.setElevation(0.0F);
            setSupportActionBar(toolbar);
            ActionBar actionbar = getSupportActionBar();
            if (actionbar != null) {
                actionbar.setDisplayHomeAsUpEnabled(true);
            }
        }

        String num_buffer_string = sharedPreference.getString(getResources().getString(R.string.manual_draw_num_buffer_key), "");
        // A stored string is used only when it has exactly one character per element (50);
        // anything else, including the empty default on first launch, resets every cell to 0.
        if (TextUtils.isEmpty(num_buffer_string) || num_buffer_string.length() != balls.length) {
            Arrays.fill(balls, 0);
        } else {
            for (int i = 0; i < balls.length; i++) {
                // Any character other than '2' or '1' is read as 0, so a damaged string cannot
                // create an out-of-range state.
                if (num_buffer_string.charAt(i) == '2')
                    balls[i] = 2;
                else if (num_buffer_string.charAt(i) == '1')
                    balls[i] = 1;
                else
                    balls[i] = 0;
            }
        }

        // The adapter holds the same array instance, so any later change to balls appears on the
        // next redraw.
        AllBallsAdapter = new ImageAdapter(R.layout.manual_draw_balls_gridview, balls);
        ExpandableHeightGridView gridView = (ExpandableHeightGridView) findViewById(R.id.ManualDrawGridView);
        // drawBallsBackground also sets cellWidth, so this call must come before the adapter is
        // attached for getView to size cells square.
        Util.setBackgroudCompat(gridView, drawBallsBackground());
        gridView.setExpanded(true);
        gridView.setAdapter(AllBallsAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                // n is used only by the select-all and clear-all loops below.
                int n = 0;
                // Positions 0..48 are number cells; position 49 is the "all" cell handled in the
                // next branch.
                if (position >= 0 && position < balls.length - 1) {
                    ImageView image = (ImageView) v.findViewById(R.id.ManualDrawBalls);
                    ImageView leg_mark = (ImageView) v.findViewById(R.id.ManualDrawMarkedLeg);
                    ImageView banker_mark = (ImageView) v.findViewById(R.id.ManualDrawMarkedBanker);
                    balls[position]++;
                    // Wraps the count so a cell cycles 0 → 1 → 2 → 0.
                    balls[position] = (balls[position] > 2) ? 0 : balls[position];
                    if (balls[position] == 1) {
                        Util.setAlphaCompat(image, 60);
                        image.setVisibility(View.VISIBLE);
                        leg_mark.setVisibility(View.VISIBLE);
                        banker_mark.setVisibility(View.GONE);
                    } else if (balls[position] == 2) {
                        // The count includes the ball just raised to 2. With five bankers already
                        // set, a sixth gives total 6 > 5, so that ball goes back to 1 and an error
                        // shows; its views are not touched and still show the leg mark it had.
                        int total = 0;
                        for (int i = 0; i < balls.length - 1; i++) {
                            if (balls[i] == 2)
                                total++;
                        }
                        if (total > MAX_NUM_OF_BANKERS) {
                            balls[position] = 1;
                            bankerExceedDialog();
                        } else {
                            Util.setAlphaCompat(image, 60);
                            image.setVisibility(View.VISIBLE);
                            leg_mark.setVisibility(View.GONE);
                            banker_mark.setVisibility(View.VISIBLE);
                        }
                    } else {
                        Util.setAlphaCompat(image, 255);
                        image.setVisibility(View.VISIBLE);
                        leg_mark.setVisibility(View.GONE);
                        banker_mark.setVisibility(View.GONE);
                    }
                } else if (position == balls.length - 1) {
                    if (balls[position] == 0) {
                        for (; n < balls.length; n++) {
                            balls[n] = (balls[n] == 0) ? 1 : balls[n];
                        }
                    } else {
                        for (; n < balls.length; n++) {
                            balls[n] = 0;
                        }
                    }
                    // A bulk change can touch every cell, so the whole grid is redrawn through the
                    // adapter instead of updating one view.
                    AllBallsAdapter.notifyDataSetChanged();
                }
            }
        });

        TextView instruction = (TextView) findViewById(R.id.ManualDrawInstruction);
        String html_text = getResources().getString(R.string.manual_draw_instruction);
        // The text size scales the inline images, and half of it is passed to the tag handler.
        float instruction_size = instruction.getTextSize();
        // The overload taking a flags argument exists only from API 24, so older devices use the
        // older overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            instruction.setText(Html.fromHtml(html_text, Html.FROM_HTML_MODE_COMPACT, new Util.ResourceImageGetter(this, instruction_size), new Util.StringTagHandler(instruction_size / 2)));
        } else {
            instruction.setText(Html.fromHtml(html_text, new Util.ResourceImageGetter(this, instruction_size), new Util.StringTagHandler(instruction_size / 2)));
        }
        adView = new AdView(this);
        if (adView != null) {
            final LinearLayout adLayout = (LinearLayout) findViewById(R.id.AdViewManualDraw);
            adView.setAdUnitId(getResources().getString(R.string.ad_unit_id_std));
            adView.setAdSize(AdSize.BANNER);
            // The ad container is shown only once an ad has actually loaded.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adLayout.setVisibility(View.VISIBLE);
                }
            });
            adLayout.addView(adView);
            adView.loadAd(new AdRequest.Builder().build());
        }

        final ScrollView scrollView = (ScrollView) findViewById(R.id.ManualDrawScrollView);
        // Starts the page at the top.
        scrollView.smoothScrollTo(0, 0);
    }

    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }

        String nums_string = "";

        // Produces one digit per element, 50 in total, which matches the length check in onCreate.
        for (int i = 0; i < balls.length; i++) {
            if (balls[i] == 2)
                nums_string += "2";
            else if (balls[i] == 1)
                nums_string += "1";
            else
                nums_string += "0";
        }
        SharedPreferences sharedPreference = getSharedPreferences("com.welrodor.mark6draw_preferences", Context.MODE_PRIVATE);
        // commit writes synchronously, so the selections are stored before the activity finishes.
        sharedPreference.edit().putString(getResources().getString(R.string.manual_draw_num_buffer_key), nums_string).commit();

        Bundle bundle = new Bundle();
        bundle.putString("Saved_entries", Integer.toString(savedEntries));
        FirebaseAnalytics.getInstance(this).logEvent("A_Manual_draw", bundle);

        super.onDestroy();
    }

    public void onResume() {
        super.onResume();
        if (adView != null)
            adView.resume();
    }

    public void onPause() {
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_manualdraw, menu);
        return true;
    }

    /**
     * Uses reflection to call the menu's hidden setOptionalIconsVisible so overflow items show
     * their icons. Any failure is swallowed and the menu simply shows without icons.
     */
    protected boolean onPrepareOptionsPanel(View view, Menu menu) {
        if (menu != null) {
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                try {
                    Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                } catch (Exception e) {
                }
            }
        }

        return super.onPrepareOptionsPanel(view, menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow behaves the same as the back button.
                super.onBackPressed();
                return true;
            case R.id.save_manualdraw:
                saveManualDrawNums();
                return true;
            case R.id.clear_manualdraw:
                clearManualDrawNums();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Returning true consumes the hardware menu key, so pressing it does nothing.
            case KeyEvent.KEYCODE_MENU:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    //Adapter that displays the balls grid
    public class ImageAdapter extends BaseAdapter {

        /**
         * getCount uses this array's length, giving 50 cells: the 49 numbers and the "all" cell.
         */
        int[] mBalls;
        int mViewResourceId;
        LayoutInflater mInflater;

        ImageAdapter(int view_id, int[] balls) {
            mBalls = balls;
            mViewResourceId = view_id;
            mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mBalls.length;
        }

        @Override
        public Object getItem(int arg0)
        {
            // Items carry no data objects; the click listener works from the position alone.
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            // Ids are not used by the grid's click handling, so every item reports 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Views are inflated once and their children cached in a ViewHolder tag, so recycled
            // cells skip the findViewById lookups.
            if (convertView == null) {
                convertView = mInflater.inflate(mViewResourceId, parent, false);
                holder = new ViewHolder();
                holder.balls_layout = (RelativeLayout) convertView.findViewById(R.id.ManualDrawBallsLayout);
                holder.balls = (ImageView) convertView.findViewById(R.id.ManualDrawBalls);
                holder.leg_mark = (ImageView) convertView.findViewById(R.id.ManualDrawMarkedLeg);
                holder.banker_mark = (ImageView) convertView.findViewById(R.id.ManualDrawMarkedBanker);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Setting the height equal to the column width makes each cell square.
            if (cellWidth > 0) {
                holder.balls_layout.getLayoutParams().height = (int) cellWidth;
            }

            if (!(position < 0 || position >= mBalls.length)) {
                try {
                    // Position p shows drawable "ball_" + (p + 1), for example position 0 →
                    // ball_1; the last position shows ball_all. If the lookup or setImageResource
                    // throws, the catch falls back to the dummy drawable.
                    int id = (position != (mBalls.length - 1)) ? getResources().getIdentifier("ball_" + Integer.toString(position + 1), "drawable", getPackageName()) :
                            getResources().getIdentifier("ball_all", "drawable", getPackageName());
                    holder.balls.setImageResource(id);
                } catch (Exception e) {
                    holder.balls.setImageResource(R.drawable.dummy);
                }

                // Uses the same appearance as the tap handler: a marked ball is faded to alpha 60
                // with its leg or banker mark shown, and an unmarked ball is fully opaque with
                // both marks hidden.
                if (balls[position] == 2) {
                    holder.balls.setVisibility(View.VISIBLE);
                    Util.setAlphaCompat(holder.balls, 60);
                    holder.leg_mark.setVisibility(View.GONE);
                    holder.banker_mark.setVisibility(View.VISIBLE);
                } else if (balls[position] == 1) {
                    holder.balls.setVisibility(View.VISIBLE);
                    Util.setAlphaCompat(holder.balls, 60);
                    holder.leg_mark.setVisibility(View.VISIBLE);
                    holder.banker_mark.setVisibility(View.GONE);
                } else {
                    holder.balls.setVisibility(View.VISIBLE);
                    Util.setAlphaCompat(holder.balls, 255);
                    holder.leg_mark.setVisibility(View.GONE);
                    holder.banker_mark.setVisibility(View.GONE);
                }
            }

            return convertView;
        }
    }

    private class ViewHolder {
        RelativeLayout balls_layout;
        ImageView balls;
        ImageView leg_mark;
        ImageView banker_mark;
    }

    /**
     * Builds the grid's background and, as a side effect, sets cellWidth used by getView.
     */
    private GradientDrawable drawBallsBackground() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Subtracts the outer and inner horizontal margins on both sides. For example, a 1080 px
        // screen with 32 px and 16 px margins gives 1080 − 2 × 48 = 984, so cellWidth is 196.8 and
        // the corner radius is 98.4, which gives round ends.
        float width = metrics.widthPixels - 2 * (getResources().getDimension(R.dimen.general_horizontal_ext_margin) + getResources().getDimension(R.dimen.general_horizontal_int_margin));
        cellWidth = width / 5;
        float corner_radius = cellWidth / 2;

        GradientDrawable gd = new GradientDrawable();
        gd.setColor(ResourcesCompat.getColor(getResources(), R.color.balls_background, null));
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setCornerRadius(corner_radius);
        return gd;
    }

    private void clearManualDrawNums() {
        // Only the confirm runnable changes anything; cancel leaves the selections as they are.
        final AlertDialog confirmDialog = new AlertDialog.Builder(ManualDrawActivity.this, R.style.DialogStyle).create();
        DialogUtil confirm = new DialogUtil(ManualDrawActivity.this);
        confirm.displayDialog(confirmDialog, ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu_close_clear_cancel, null),
                getString(R.string.clear_manual_selections), getString(R.string.clear_manual_sel_confirm_msg),
                getString(R.string.confirm), getString(R.string.cancel), new Runnable() {
                    @Override
                    public void run() {
                        // Also resets the "all" cell, so its next tap selects every number again.
                        Arrays.fill(balls, 0);
                        AllBallsAdapter.notifyDataSetChanged();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                    }
                });
    }

    /**
     * One-button error shown when a tap would create more than five bankers.
     */
    private void bankerExceedDialog() {
        final AlertDialog confirmDialog = new AlertDialog.Builder(ManualDrawActivity.this, R.style.DialogStyle).create();
        DialogUtil confirm = new DialogUtil(ManualDrawActivity.this);
        confirm.displayDialog(confirmDialog, ResourcesCompat.getDrawable(getResources(), R.drawable.error_icon, null),
                getString(R.string.error), getString(R.string.max_num_bankers),
                getString(R.string.cancel), null, new Runnable() {
                    @Override
                    public void run() {
                    }
                }, null);
    }

    /**
     * One-button error shown when fewer than MIN_DRAW numbers are marked at save time.
     */
    private void minSelectedNumDialog() {
        final AlertDialog confirmDialog = new AlertDialog.Builder(ManualDrawActivity.this, R.style.DialogStyle).create();
        DialogUtil confirm = new DialogUtil(ManualDrawActivity.this);
        confirm.displayDialog(confirmDialog, ResourcesCompat.getDrawable(getResources(), R.drawable.error_icon, null),
                getString(R.string.error), getString(R.string.min_selected_num_msg),
                getString(R.string.cancel), null, new Runnable() {
                    @Override
                    public void run() {
                    }
                }, null);
    }

    private void saveManualDrawNums() {
        int bankerCount = 0;
        int legCount = 0;
        Arrays.fill(bankerlist, 0);
        Arrays.fill(leglist, 0);

        // Stops before the last element, so the "all" cell never becomes a number.
        for (int i = 0; i < balls.length - 1; i++) {
            if (balls[i] == 1) {
                // The stored value is the ball number, index + 1.
                leglist[legCount] = i + 1;
                legCount++;
            }
            if (balls[i] == 2) {
                // Caps the list at five bankers even if the restored preferences string held more
                // 2s; any bankers beyond five are silently left out.
                if (bankerCount < bankerlist.length) {
                    bankerlist[bankerCount] = i + 1;
                    bankerCount++;
                }
            }
        }
        // For example, 2 bankers and 3 legs give 5, which is below 6, so the error dialog shows
        // and nothing is saved.
        if ( (bankerCount + legCount) < MIN_DRAW) {
            minSelectedNumDialog();
        } else {
            boolean bankerBet = false;
            // A bet counts as a banker bet whenever at least one banker was marked.
            if (bankerCount > 0)
                bankerBet = true;

            // All three elements are 0; only the first is set explicitly, and the others keep
            // Java's default of zero.
            int[] smallLargeData = new int[3];
            smallLargeData[0] = 0;
            // Copies only the filled prefixes, so the saved lists have no trailing zeros.
            int[] br = new int[bankerCount];
            System.arraycopy(bankerlist, 0, br, 0, bankerCount);
            int[] lg = new int[legCount];
            System.arraycopy(leglist, 0, lg, 0, legCount);

            final SaveBetRecordUtil saveBetRecord = new SaveBetRecordUtil(ManualDrawActivity.this);
            saveBetRecord.setSavingData(true, bankerBet, smallLargeData, br, lg);
            saveBetRecord.displaySavingDialog();
            // Counted as soon as the saving dialog is shown, whatever the user then does in it.
            savedEntries++;
        }
    }
}
