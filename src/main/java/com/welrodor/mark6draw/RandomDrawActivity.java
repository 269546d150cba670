/*
 * Runs one random number draw: onCreate reads and checks the saved settings in getSetting, fills
 * drawnumlist (and, with bankers on, bankerlist and leglist) in draw, sorts them in sort, then
 * shows a progress view and posts showDrawResult after a delay. The draw settings live in instance
 * fields that getSetting writes and that draw, sort and showDrawResult read, so getSetting must
 * run first and return true. A bad setting or a failed draw ends in an error dialog whose
 * dismissal finishes the activity and whose action opens Mark6DrawSettings. showDrawResult hands
 * the sorted numbers to SaveBetRecordUtil and logs an analytics event, while onPause and onDestroy
 * stop a draw that is still pending.
 */
package com.welrodor.mark6draw;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Arrays;
import java.util.Random;

public class RandomDrawActivity extends AppCompatActivity {

    /**
     * Numbers run from 1 to 49; this also sizes forbid_num, leglist and drawnumlist, which is
     * enough because getSetting rejects any total above 49.
     */
    private static final int TOTAL_NUMBERS = 49;
    /**
     * Smallest allowed total; getSetting rejects fewer, and showDrawResult labels a non-banker
     * draw of more than this many numbers as Multiple.
     */
    private static final int MIN_DRAW = 6;
    /**
     * Upper clamp for num_of_banker and the length of bankerlist.
     */
    private static final int MAX_NUM_OF_BANKERS = 5;
    /**
     * Delay in milliseconds before showDrawResult runs when sound is on; with sound off onCreate
     * halves it to 3100.
     */
    private static final int DRAW_DURATION = 6200;
    /**
     * Attempt limit used in three places: redraws of one slot, whole-draw attempts under the sum
     * filter, and banker position picks.
     */
    private static final int DRAW_RETRY = 300;

    /**
     * Enable flags, inclusive ranges [head, tail] and draw counts for five groups; getSetting
     * overwrites only the values of enabled groups, and draw reads only those.
     */
    private boolean Group1Enabled = true;
    private boolean Group2Enabled = false;
    private boolean Group3Enabled = false;
    private boolean Group4Enabled = false;
    private boolean Group5Enabled = false;
    private int Group1head = 1;
    private int Group1tail = TOTAL_NUMBERS;
    private int Group1draw = MIN_DRAW;
    private int Group2head = 1;
    private int Group2tail = TOTAL_NUMBERS;
    private int Group2draw = 0;
    private int Group3head = 1;
    private int Group3tail = TOTAL_NUMBERS;
    private int Group3draw = 0;
    private int Group4head = 1;
    private int Group4tail = TOTAL_NUMBERS;
    private int Group4draw = 0;
    private int Group5head = 1;
    private int Group5tail = TOTAL_NUMBERS;
    private int Group5draw = 0;
    /**
     * Both counters are reset to zero at the start of getSetting and then built up with each
     * enabled group.
     */
    private int num_of_enabled_groups = 0;
    private int totaldraw = 0;
    /**
     * Default for the forbidden-number preference when none is stored; getSetting parses it the
     * same way as a stored value.
     */
    private static final String DEF_FORBID_NUM_PREF = "000000000000000000000000000000000000000000000000000000";
    private boolean forbid_num_enabled = false;
    /**
     * Indexed by number minus one; a true entry makes draw reject that number in every group.
     */
    private boolean[] forbid_num = new boolean[TOTAL_NUMBERS];
    private boolean banker_enabled = false;
    private int num_of_banker = 1;
    /**
     * After draw, only the first num_of_banker entries are meaningful.
     */
    private int[] bankerlist = new int[MAX_NUM_OF_BANKERS];
    /**
     * Drawn numbers not picked as bankers, in draw order until sort runs; holds totaldraw -
     * num_of_banker entries when bankers are on.
     */
    private int[] leglist = new int[TOTAL_NUMBERS];
    /**
     * Created with the activity on the main thread, so the posted showDrawResult runs on the UI
     * thread and only after onCreate has returned.
     */
    private Handler mHandler = new Handler();
    private boolean soundon = true;
    private boolean small_large_num_enabled = false;
    /**
     * 0 asks for a small sum (below median); any other value asks for a large sum (at least
     * median).
     */
    private int small_large_sel = 0;
    /**
     * Sum of the accepted draw, kept so showDrawResult can store it with the record.
     */
    private int draw_output_sum = 0;
    /**
     * Threshold for the sum filter; getSetting replaces it with totaldraw * 25 when the filter is
     * on, e.g. 8 numbers give 200.
     */
    private int median = MIN_DRAW * 25;
    /**
     * Every drawn number in group order, each group filling the next block of slots; only indices
     * below totaldraw are used.
     */
    private int[] drawnumlist = new int[TOTAL_NUMBERS];
    /**
     * Shown while the draw animation runs; its visibility is also how onPause tells a pending draw
     * from a shown one.
     */
    private LinearLayout progress_view = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.random_draw);

        progress_view = findViewById(R.id.draw_progressing);
        // Kept hidden until a draw succeeds, so onPause does not finish the activity while an
        // error dialog is on screen.
        progress_view.setVisibility(View.GONE);
        // When getSetting returns false it has already shown its own error dialog, so nothing more
        // happens here.
        if(getSetting()) {
            // draw returns false when a slot or banker position cannot be filled within the retry
            // limit or the sum filter never accepts a draw.
            if(draw()) {
                if(soundon)
                    SoundUtil.playDrawingSound(getApplicationContext());
                progress_view.setVisibility(View.VISIBLE);
                // Clears any pending result before posting, so only one showDrawResult is queued.
                mHandler.removeCallbacks(showDrawResult);
                mHandler.postDelayed(showDrawResult, soundon?DRAW_DURATION:DRAW_DURATION/2);
                // Sorting after posting still comes before the result is shown, because the posted
                // Runnable cannot run until onCreate returns on the same thread.
                sort();
            } else {
                // Any dismissal of this dialog finishes the activity, since there is no draw to
                // show.
                AlertDialog dialog = new AlertDialog.Builder(this, R.style.DialogStyle).create();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
                DialogUtil dialogUtil = new DialogUtil(this);
                // The Runnable given here opens the settings screen; exceptions from startActivity
                // are caught and dropped, and the dismiss listener above still ends this activity.
                dialogUtil.displayDialog(dialog, ResourcesCompat.getDrawable(getResources(), R.drawable.error_icon, null),
                        getString(R.string.error), getString(R.string.draw_error), getString(R.string.fix_setting),
                        null, new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    startActivity(new Intent(RandomDrawActivity.this, Mark6DrawSettings.class));
                                } catch (Exception e) {

                                }
                            }
                        }, null);
            }
        }
    }

    /**
     * Loads the draw settings into the fields, returning false after showing an error dialog at
     * the first invalid value. Groups are checked in order 1 to 5 and a failing group returns at
     * once, so later groups stay unread. Group 1 defaults to enabled with 1..49 and 6 numbers; the
     * others default to disabled with 0 numbers. Numeric settings are stored as strings and parsed
     * with Integer.valueOf.
     */
    private boolean getSetting() {
        // Reset on each call because the totals below are built with increments and +=.
        totaldraw = 0;
        num_of_enabled_groups = 0;
        // The name is the package name plus _preferences, the file that PreferenceManager's
        // default preferences use, so values saved by a standard settings screen are read here.
        SharedPreferences settings = getSharedPreferences("com.welrodor.mark6draw_preferences", MODE_PRIVATE);
        Group1Enabled = settings.getBoolean(getResources().getString(R.string.group1_key), true);
        if (Group1Enabled) {
            num_of_enabled_groups++;
            String sp1head = settings.getString(getResources().getString(R.string.group1_startnum_key), "1");
            String sp1tail = settings.getString(getResources().getString(R.string.group1_endnum_key), Integer.toString(TOTAL_NUMBERS));
            String sp1draw = settings.getString(getResources().getString(R.string.group1_drawnum_key), Integer.toString(MIN_DRAW));
            // Parsed values are taken as given; the only range test on them is the size check
            // below.
            Group1head = Integer.valueOf(sp1head);
            Group1tail = Integer.valueOf(sp1tail);
            Group1draw = Integer.valueOf(sp1draw);
            totaldraw += Group1draw;
            // The inclusive range holds tail - head + 1 numbers; e.g. head 40 and tail 45 give 6,
            // so asking for 7 fails here.
            if ((Group1tail - Group1head + 1) < Group1draw) {
                // The message is three resource strings placed around the group number and the raw
                // draw-count text.
                String err_msg = getResources().getString(R.string.group_size_error_1) + "1" + getResources().getString(R.string.group_size_error_2) + sp1draw + getResources().getString(R.string.group_size_error_3);
                AlertDialog dialog = new AlertDialog.Builder(this, R.style.DialogStyle).create();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
                DialogUtil dialogUtil = new DialogUtil(this);
                dialogUtil.displayDialog(dialog, ResourcesCompat.getDrawable(getResources(), R.drawable.error_icon, null),
                        getString(R.string.error), err_msg, getString(R.string.fix_setting),
                        null, new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    startActivity(new Intent(RandomDrawActivity.this, Mark6DrawSettings.class));
                                } catch (Exception e) {

                                }
                            }
                        }, null);
                return false;
            }
        }
        Group2Enabled = settings.getBoolean(getResources().getString(R.string.group2_key), false);
        // Groups 2 to 5 repeat the steps of group 1 with their own keys; only the defaults differ
        // (disabled, 0 numbers).
        if (Group2Enabled) {
            num_of_enabled_groups++;
            String sp2head = settings.getString(getResources().getString(R.string.group2_startnum_key), "1");
            String sp2tail = settings.getString(getResources().getString(R.string.group2_endnum_key), Integer.toString(TOTAL_NUMBERS));
            String sp2draw = settings.getString(getResources().getString(R.string.group2_drawnum_key), "0");
            Group2head = Integer.valueOf(sp2head);
            Group2tail = Integer.valueOf(sp2tail);
            Group2draw = Integer.valueOf(sp2draw);
            totaldraw += Group2draw;
            if ((Group2tail - Group2head + 1) < Group2draw) {
                String err_msg = getResources().getString(R.string.group_size_error_1) + "2" + getResources().getString(R.string.group_size_error_2) + sp2draw + getResources().getString(R.string.group_size_error_3);
                AlertDialog dialog = new AlertDialog.Builder(this, R.style.DialogStyle).create();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
                DialogUtil dialogUtil = new DialogUtil(this);
                dialogUtil.displayDialog(dialog, ResourcesCompat.getDrawable(getResources(), R.drawable.error_icon, null),
                        getString(R.string.error), err_msg, getString(R.string.fix_setting),
                        null, new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    startActivity(new Intent(RandomDrawActivity.this, Mark6DrawSettings.class));
                                } catch (Exception e) {

                                }
                            }
                        }, null);
                return false;
            }
        }
        Group3Enabled = settings.getBoolean(getResources().getString(R.string.group3_key), false);
        if (Group3Enabled) {
            num_of_enabled_groups++;
            String sp3head = settings.getString(getResources().getString(R.string.group3_startnum_key), "1");
            String sp3tail = settings.getString(getResources().getString(R.string.group3_endnum_key), Integer.toString(TOTAL_NUMBERS));
            String sp3draw = settings.getString(getResources().getString(R.string.group3_drawnum_key), "0");
            Group3head = Integer.valueOf(sp3head);
            Group3tail = Integer.valueOf(sp3tail);
            Group3draw = Integer.valueOf(sp3draw);
            totaldraw += Group3draw;
            if ((Group3tail - Group3head + 1) < Group3draw) {
                String err_msg = getResources().getString(R.string.group_size_error_1) + "3" + getResources().getString(R.string.group_size_error_2) + sp3draw + getResources().getString(R.string.group_size_error_3);
                AlertDialog dialog = new AlertDialog.Builder(this, R.style.DialogStyle).create();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
                DialogUtil dialogUtil = new DialogUtil(this);
                dialogUtil.displayDialog(dialog, ResourcesCompat.getDrawable(getResources(), R.drawable.error_icon, null),
                        getString(R.string.error), err_msg, getString(R.string.fix_setting),
                        null, new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    startActivity(new Intent(RandomDrawActivity.this, Mark6DrawSettings.class));
                                } catch (Exception e) {

                                }
                            }
                        }, null);
                return false;
            }
        }
        Group4Enabled = settings.getBoolean(getResources().getString(R.string.group4_key), false);
        if (Group4Enabled) {
            num_of_enabled_groups++;
            String sp4head = settings.getString(getResources().getString(R.string.group4_startnum_key), "1");
            String sp4tail = settings.getString(getResources().getString(R.string.group4_endnum_key), Integer.toString(TOTAL_NUMBERS));
            String sp4draw = settings.getString(getResources().getString(R.string.group4_drawnum_key), "0");
            Group4head = Integer.valueOf(sp4head);
            Group4tail = Integer.valueOf(sp4tail);
            Group4draw = Integer.valueOf(sp4draw);
            totaldraw += Group4draw;
            if ((Group4tail - Group4head + 1) < Group4draw) {
                String err_msg = getResources().getString(R.string.group_size_error_1) + "4" + getResources().getString(R.string.group_size_error_2) + sp4draw + getResources().getString(R.string.group_size_error_3);
                AlertDialog dialog = new AlertDialog.Builder(this, R.style.DialogStyle).create();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
                DialogUtil dialogUtil = new DialogUtil(this);
                dialogUtil.displayDialog(dialog, ResourcesCompat.getDrawable(getResources(), R.drawable.error_icon, null),
                        getString(R.string.error), err_msg, getString(R.string.fix_setting),
                        null, new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    startActivity(new Intent(RandomDrawActivity.this, Mark6DrawSettings.class));
                                } catch (Exception e) {

                                }
                            }
                        }, null);
                return false;
            }
        }
        Group5Enabled = settings.getBoolean(getResources().getString(R.string.group5_key), false);
        if (Group5Enabled) {

            num_of_enabled_groups++;
            String sp5head = settings.getString(getResources().getString(R.string.group5_startnum_key), "1");
            String sp5tail = settings.getString(getResources().getString(R.string.group5_endnum_key), Integer.toString(TOTAL_NUMBERS));
            String sp5draw = settings.getString(getResources().getString(R.string.group5_drawnum_key), "0");
            Group5head = Integer.valueOf(sp5head);
            Group5tail = Integer.valueOf(sp5tail);
            Group5draw = Integer.valueOf(sp5draw);
            totaldraw += Group5draw;
            if ((Group5tail - Group5head + 1) < Group5draw) {
                String err_msg = getResources().getString(R.string.group_size_error_1) + "5" + getResources().getString(R.string.group_size_error_2) + sp5draw + getResources().getString(R.string.group_size_error_3);
                AlertDialog dialog = new AlertDialog.Builder(this, R.style.DialogStyle).create();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
                DialogUtil dialogUtil = new DialogUtil(this);
                dialogUtil.displayDialog(dialog, ResourcesCompat.getDrawable(getResources(), R.drawable.error_icon, null),
                        getString(R.string.error), err_msg, getString(R.string.fix_setting),
                        null, new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    startActivity(new Intent(RandomDrawActivity.this, Mark6DrawSettings.class));
                                } catch (Exception e) {

                                }
                            }
                        }, null);
                return false;
            }
        }

        // Reached only after every enabled group passed its own size check; the total must be 6 to
        // 49, e.g. groups drawing 3 and 2 give 5 and fail as under.
        if((totaldraw < MIN_DRAW)||(totaldraw > TOTAL_NUMBERS)) {
            int err_msg = 0;
            AlertDialog dialog = new AlertDialog.Builder(this, R.style.DialogStyle).create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            // Exactly one branch matches, because the outer test already proved that one bound is
            // broken.
            if(totaldraw < MIN_DRAW) {
                err_msg = R.string.draw_num_error_under;
            } else if(totaldraw > TOTAL_NUMBERS) {
                err_msg = R.string.draw_num_error_over;
            }
            DialogUtil dialogUtil = new DialogUtil(this);
            dialogUtil.displayDialog(dialog, ResourcesCompat.getDrawable(getResources(), R.drawable.error_icon, null),
                    getString(R.string.error), getString(err_msg), getString(R.string.fix_setting),
                    null, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                startActivity(new Intent(RandomDrawActivity.this, Mark6DrawSettings.class));
                            } catch (Exception e) {

                            }
                        }
                    }, null);
            return false;
        }

        // Forbidden numbers come from a string of flags where position k stands for number k+1 and
        // only the character '1' marks it forbidden.
        forbid_num_enabled = settings.getBoolean(getResources().getString(R.string.forbidden_num_ena_key), false);
        if(forbid_num_enabled) {
            String forbidden_num_pref = settings.getString(getResources().getString(R.string.forbidden_num_key), DEF_FORBID_NUM_PREF);
            int len = forbidden_num_pref.length();
            int i;
            // Longer strings are cut to 49 flags; shorter ones leave the rest false, e.g. a
            // 10-character string sets flags 0..9 from its characters and clears 10..48.
            if(len >= TOTAL_NUMBERS) {
                len = TOTAL_NUMBERS;
                i = TOTAL_NUMBERS;
            } else {
                i = forbidden_num_pref.length();
            }
            for(int k = 0; k < len; k++) {
                forbid_num[k] = forbidden_num_pref.charAt(k)=='1'?true:false;
            }
            if(i < TOTAL_NUMBERS) {
                for(; i < TOTAL_NUMBERS; i++) {
                    forbid_num[i] = false;
                }
            }
        } else { //initialized to false
            // Cleared explicitly because forbid_num is a field kept between calls and draw
            // consults it on every pick.
            for(int i = 0; i < TOTAL_NUMBERS; i++) {
                forbid_num[i] = false;
            }
        }

        banker_enabled = settings.getBoolean(getResources().getString(R.string.banker_ena_key), false);
        if(banker_enabled) {
            // The banker count is clamped to 1..5, e.g. a stored 7 becomes 5 and a stored 0
            // becomes 1.
            String banker_pref = settings.getString(getResources().getString(R.string.banker_num_key), "1");
            num_of_banker = Integer.valueOf(banker_pref);
            if(num_of_banker > MAX_NUM_OF_BANKERS) {
                num_of_banker = MAX_NUM_OF_BANKERS;
            } else if(num_of_banker <= 0){
                num_of_banker = 1;
            }
        }

        // The filter direction is read here; draw applies the filter only to totals below 24.
        small_large_num_enabled = settings.getBoolean(getResources().getString(R.string.draw_sum_enable_key), false);
        if(small_large_num_enabled) {
            String draw_sum_sel_pref = settings.getString(getResources().getString(R.string.draw_sum_sel_key), "0");
            small_large_sel = Integer.valueOf(draw_sum_sel_pref);
            // expected sum of the drawn numbers, 25 being the mean of 1..49
            median = totaldraw * 25;
        }

        // Controls both whether the drawing sound plays and the length of the result delay in
        // onCreate.
        soundon = settings.getBoolean(getResources().getString(R.string.sound_sw_key), true);

        return true;
    }

    /**
     * Fills drawnumlist with totaldraw distinct, non-forbidden numbers, each group drawing
     * uniformly from its own range into the next block of slots, then optionally splits them into
     * bankers and legs. A whole draw is repeated while the sum filter rejects it, up to DRAW_RETRY
     * times. Returns false as soon as one slot cannot be filled within DRAW_RETRY picks, or when
     * no draw passes the filter.
     */
    private boolean draw() {
        // One Random serves every pick in this call, including the banker positions.
        Random r = new Random();
        boolean is_valid = false;
        int retry = 0;

        while((!is_valid)&&(retry < DRAW_RETRY)) {
            // All three arrays are zeroed at each attempt so values from a rejected draw do not
            // carry into the next one.
            Arrays.fill(drawnumlist, 0);
            Arrays.fill(bankerlist, 0);
            Arrays.fill(leglist, 0);
            // Index of the first free slot; each enabled group starts where the previous one
            // ended.
            int fillcount = 0;
            boolean redraw = false;
            // draw group 1
            if (Group1Enabled) {
                for (int i = 0; i < Group1draw; i++) {
                    int retry_group = 0;
                    do {
                        retry_group++;
                        // nextInt(n) returns 0..n-1, so adding head gives head..tail; e.g. head 10
                        // and tail 20 give nextInt(11) + 10, i.e. 10..20.
                        drawnumlist[i] = r.nextInt(Group1tail - Group1head + 1) + Group1head;
                        // redraw is set when the number is forbidden or already taken.
                        // The duplicate scan covers every earlier slot, including slots
                        // from other groups, so groups with overlapping ranges never repeat a
                        // number.
                        redraw = forbid_num[drawnumlist[i] - 1];
                        for (int j = 0; j < i; j++) {
                            if (drawnumlist[j] == drawnumlist[i]) {
                                redraw = true;
                                break;
                            }
                        }
                    } while (redraw && (retry_group < DRAW_RETRY));
                    // A slot with no valid number after DRAW_RETRY picks ends the whole method
                    // without another outer attempt; this is how ranges where forbidden and
                    // already drawn numbers cover most values surface as errors.
                    if (retry_group >= DRAW_RETRY) {
                        return false;
                    }
                }
                fillcount += Group1draw;
            }
            // draw group 2
            if (Group2Enabled) {
                // Slots continue from fillcount, e.g. when group 1 draws 6, group 2 starts at
                // index 6.
                for (int i = fillcount; i < (fillcount + Group2draw); i++) {
                    int retry_group = 0;
                    do {
                        retry_group++;
                        drawnumlist[i] = r.nextInt(Group2tail - Group2head + 1) + Group2head;
                        redraw = forbid_num[drawnumlist[i] - 1];
                        for (int j = 0; j < i; j++) {
                            if (drawnumlist[j] == drawnumlist[i]) {
                                redraw = true;
                                break;
                            }
                        }
                    } while (redraw && (retry_group < DRAW_RETRY));
                    if (retry_group >= DRAW_RETRY) {
                        return false;
                    }
                }
                fillcount += Group2draw;
            }
            // draw group 3
            if (Group3Enabled) {
                for (int i = fillcount; i < (fillcount + Group3draw); i++) {
                    int retry_group = 0;
                    do {
                        retry_group++;
                        drawnumlist[i] = r.nextInt(Group3tail - Group3head + 1) + Group3head;
                        redraw = forbid_num[drawnumlist[i] - 1];
                        for (int j = 0; j < i; j++) {
                            if (drawnumlist[j] == drawnumlist[i]) {
                                redraw = true;
                                break;
                            }
                        }
                    } while (redraw && (retry_group < DRAW_RETRY));
                    if (retry_group >= DRAW_RETRY) {
                        return false;
                    }
                }
                fillcount += Group3draw;
            }
            // draw group 4
            if (Group4Enabled) {
                for (int i = fillcount; i < (fillcount + Group4draw); i++) {
                    int retry_group = 0;
                    do {
                        retry_group++;
                        drawnumlist[i] = r.nextInt(Group4tail - Group4head + 1) + Group4head;
                        redraw = forbid_num[drawnumlist[i] - 1];
                        for (int j = 0; j < i; j++) {
                            if (drawnumlist[j] == drawnumlist[i]) {
                                redraw = true;
                                break;
                            }
                        }
                    } while (redraw && (retry_group < DRAW_RETRY));
                    if (retry_group >= DRAW_RETRY) {
                        return false;
                    }
                }
                fillcount += Group4draw;
            }
            // draw group 5
            if (Group5Enabled) {
                for (int i = fillcount; i < (fillcount + Group5draw); i++) {
                    int retry_group = 0;
                    do {
                        retry_group++;
                        drawnumlist[i] = r.nextInt(Group5tail - Group5head + 1) + Group5head;
                        redraw = forbid_num[drawnumlist[i] - 1];
                        for (int j = 0; j < i; j++) {
                            if (drawnumlist[j] == drawnumlist[i]) {
                                redraw = true;
                                break;
                            }
                        }
                    } while (redraw && (retry_group < DRAW_RETRY));
                    if (retry_group >= DRAW_RETRY) {
                        return false;
                    }
                }
                fillcount += Group5draw;
            }

            // The filter applies only when fewer than 24 numbers are drawn (49 / 2 in integer
            // math); for larger totals every draw is accepted.
            if(small_large_num_enabled) {
                if(totaldraw < (TOTAL_NUMBERS / 2)) {
                    draw_output_sum = 0;
                    // fillcount equals totaldraw here, since both sum the draw counts of the
                    // enabled groups.
                    for(int j = 0; j < fillcount; j++) {
                        draw_output_sum += drawnumlist[j];
                    }
                    // Example with 6 numbers and median 150: for small, a sum of 149 passes and
                    // 150 fails; for large, 150 passes and 149 fails.
                    if(small_large_sel == 0) {
                        if(draw_output_sum >= median) {
                            is_valid = false;
                        } else {
                            is_valid = true;
                        }
                    } else {
                        if(draw_output_sum < median) {
                            is_valid = false;
                        } else {
                            is_valid = true;
                        }
                    }
                } else {
                    is_valid = true;
                }
            } else {
                is_valid = true;
            }
            // The outer retry counts whole-draw attempts; it reaches DRAW_RETRY only if the sum
            // filter kept rejecting, and a draw accepted on the last attempt still counts.
            retry++;
        }


        // Only the sum filter can leave is_valid false after the loop, because a slot failure has
        // already returned.
        if(!is_valid) {
            return false;
        }


        if(banker_enabled) {
            // Picks num_of_banker distinct positions in 0..totaldraw-1; the numbers at those
            // positions become bankers, so which drawn numbers become bankers is random and not
            // tied to a group.
            int[] bankerseq = new int[MAX_NUM_OF_BANKERS];
            for(int i = 0; i < num_of_banker; i++) {
                int count = 0;
                boolean bankerdup;
                do{
                    count++;
                    bankerdup = false;
                    bankerseq[i] = r.nextInt(totaldraw);
                    for(int j = 0; j < i; j++) {
                        if(bankerseq[j] == bankerseq[i]) {
                            bankerdup = true;
                            break;
                        }
                    }
                } while(bankerdup&&(count < DRAW_RETRY));
                if(count > DRAW_RETRY) {
                    return false;
                }
            }
            int bankerindex = 0;
            int legindex = 0;
            // Walks the draw in order and routes each number by position, e.g. 7 numbers with
            // positions 3 and 0 chosen send drawnumlist[0] and [3] to bankerlist and the other
            // five, in order, to leglist.
            for(int i = 0; i < totaldraw; i++) {
                int j;
                for(j = 0; j < num_of_banker; j++) {
                    if(i == bankerseq[j]) {
                        break;
                    }
                }
                if(j < num_of_banker) {
                    bankerlist[bankerindex] = drawnumlist[i];
                    bankerindex++;
                } else {
                    leglist[legindex] = drawnumlist[i];
                    legindex++;
                }
            }
        }
        return true;
    }

    /**
     * Builds the saved record from the sorted arrays. draw_info[0] is 0 when the sum filter is
     * off or not applied (24 or more numbers), 1 for small and 2 for large; [1] is the actual sum
     * and [2] is the median it was compared against. The activity finishes here only when the
     * save dialog is not shown.
     */
    private Runnable showDrawResult = new Runnable() {
        @Override
        public void run() {
            // Hiding the progress view first means a later onPause no longer finishes the activity
            // while the save dialog is up.
            if(progress_view != null)
                progress_view.setVisibility(View.GONE);
            int[] draw_info = new int[3];
            // Same condition that draw used, so the record marks the filter only when it was
            // applied.
            if(small_large_num_enabled && totaldraw < (TOTAL_NUMBERS / 2)) {
                draw_info[0] = (small_large_sel==0)?1:2;
                draw_info[1] = draw_output_sum;
                draw_info[2] = median;
            } else {
                draw_info[0] = 0;
            }
            int[] bankerarray;
            int[] legarray;
            if(banker_enabled) {
                // Copies just the used prefixes, e.g. 8 numbers with 2 bankers give a 2-element
                // banker array and a 6-element leg array.
                bankerarray = new int[num_of_banker];
                System.arraycopy(bankerlist, 0, bankerarray, 0, num_of_banker);
                legarray = new int[totaldraw - num_of_banker];
                System.arraycopy(leglist, 0, legarray, 0, totaldraw - num_of_banker);
            } else {
                // Without bankers the whole sorted draw becomes the leg array and the banker array
                // is empty.
                bankerarray = new int[0];
                legarray = new int[totaldraw];
                System.arraycopy(drawnumlist, 0, legarray, 0, totaldraw);
            }
            SaveBetRecordUtil saveRecord = new SaveBetRecordUtil(RandomDrawActivity.this);
            saveRecord.setSavingData(false, banker_enabled, draw_info, bankerarray, legarray);
            saveRecord.setFinishActivity(true);
            // Its return value decides below whether this activity finishes itself.
            boolean is_showing_dialog = saveRecord.displaySavingDialog();
            String ss_feature_state;
            if(small_large_num_enabled) {
                ss_feature_state = (small_large_sel==0)?"Small":"Large";
            } else {
                ss_feature_state = "Disabled";
            }
            String bet_type;
            if(!banker_enabled) {
                // Without bankers, more than 6 numbers is reported as Multiple and exactly 6 as
                // Single, since getSetting already rules out fewer.
                bet_type = (totaldraw > MIN_DRAW)?"Multiple":"Single";
            } else {
                bet_type = "Banker";
            }
            Bundle eventbundle = new Bundle();
            // The analytics event carries only setting states and the group count, not the drawn
            // numbers.
            eventbundle.putString("Enabled_groups", Integer.toString(num_of_enabled_groups));
            eventbundle.putString("Bet_type", bet_type);
            eventbundle.putString("Forbidden_numbers", forbid_num_enabled?"Enabled":"Disabled");
            eventbundle.putString("Small_large_numbers", ss_feature_state);
            eventbundle.putString("Draw_sound", soundon?"Enabled":"Disabled");
            FirebaseAnalytics.getInstance(RandomDrawActivity.this).logEvent("A_Random_draw", eventbundle);
            if(!is_showing_dialog) {
                finish();
            }
        }
    };

    /**
     * Sorts ascending in place with a simple exchange sort: each position i is compared with every
     * later position and swapped when larger, so after pass i it holds the smallest remaining
     * value. With bankers on, bankers and legs are sorted separately over their used lengths;
     * otherwise the first totaldraw entries of drawnumlist. At most 49 numbers are sorted, so the
     * quadratic cost stays small.
     */
    private void sort() {
        if(banker_enabled) {
            for(int i = 0; i < num_of_banker - 1; i++) {
                for(int j = i+1; j < num_of_banker; j++) {
                    if(bankerlist[i] > bankerlist[j]) {
                        int temp = bankerlist[j];
                        bankerlist[j] = bankerlist[i];
                        bankerlist[i] =  temp;
                    }
                }
            }
            // Legs hold totaldraw - num_of_banker values, e.g. 8 - 2 = 6, so the bounds stop
            // before the unused zeroed tail.
            for(int i = 0; i < totaldraw - num_of_banker - 1; i++) {
                for(int j = i+1; j < totaldraw - num_of_banker; j++) {
                    if(leglist[i] > leglist[j]) {
                        int temp = leglist[j];
                        leglist[j] = leglist[i];
                        leglist[i] =  temp;
                    }
                }
            }
        } else {
            for(int i = 0; i < totaldraw - 1; i++) {
                for(int j = i+1; j < totaldraw; j++) {
                    if(drawnumlist[i] > drawnumlist[j]) {
                        int temp = drawnumlist[j];
                        drawnumlist[j] = drawnumlist[i];
                        drawnumlist[i] =  temp;
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the pending callback keeps showDrawResult from saving and logging a draw after
        // the activity is gone; the drawing sound is stopped for the same reason.
        mHandler.removeCallbacks(showDrawResult);
        SoundUtil.stopDrawingSound();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // A visible progress view means the result has not been shown yet, so leaving during the
        // animation abandons the draw; onDestroy then drops the posted callback.
        if(progress_view.getVisibility() == View.VISIBLE) {
            finish();
        }
        super.onPause();
        // Passing 0, 0 turns off the transition animation for this change.
        overridePendingTransition(0, 0);
    }
}
