/*
 * Lets the user set a banker count, a draw-sum choice, up to five number groups and a set of
 * forbidden numbers, each shown as a summary row and persisted in one private SharedPreferences
 * file. onCreate reads every saved value into fields and summary texts, then wires each row either
 * to an in-activity single-choice dialog (banker, draw sum) or to GroupSettingDialogActivity for
 * picking balls. Group editing is a chain: a row click fills shared scratch fields and launches
 * the picker, onActivityResult reads the returned range, and GroupDrawNumDialogHdlr then asks for
 * the draw count and commits it. Forbidden picks come back on the same request code and are told
 * apart by the returned title extra. A banner ad is loaded into its own container and follows the
 * activity's pause, resume and destroy.
 */
package com.welrodor.mark6draw;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Every change is committed to preferences at the moment it is accepted, either in a dialog's
 * confirm handler or in onActivityResult. The matching in-memory field is updated at the same
 * time, so the next dialog opens on the value just saved without rereading preferences.
 */
public class Mark6DrawSettings extends AppCompatActivity {

    /**
     * Created in onCreate; onPause, onResume and onDestroy forward to it when it is non-null.
     */
    private AdView adView = null;

    /**
     * Count of numbers that appear in summaries: ball-state indexes 0 to 48 map to numbers 1 to
     * 49, and higher indexes are stored but never listed.
     */
    private final static int TOTAL_NUMBERS = 49;
    /**
     * Highest banker count offered. The banker list holds 0 through this value, and a larger saved
     * count is reset to 1 on load.
     */
    private final static int MAX_NUM_OF_BANKERS = 5;
    /**
     * Length of groupSelBalls; a group picker result whose array has any other length is ignored
     * in onActivityResult.
     */
    private final static int GROUP_SELECTION_BALLS_TOTAL = 50;
    /**
     * Length of forbiddenSelBalls and of the '0'/'1' string saved for it; a forbidden picker
     * result of any other length is ignored.
     */
    private final static int FORBIDDEN_SELECTION_BALLS_TOTAL = 55;
    /**
     * Fallback when no forbidden string is saved. The load loop reads it one character per ball
     * and treats any position past its end as unselected.
     */
    private static final String DEF_FORBID_NUM_PREF = "000000000000000000000000000000000000000000000000000000";

    /**
     * Choices for the banker dialog, the strings "0" to MAX_NUM_OF_BANKERS in order, so a list
     * position equals the banker count it shows.
     */
    private ArrayList<String> bankerNumList = new ArrayList<>();

    /**
     * Labels from the draw_sum_msg_array resource. Positions 0 and 1 are the two enabled choices,
     * and any other confirmed position turns the draw sum option off.
     */
    private String[] drawSumSelArray;
    private SharedPreferences sp;

    /**
     * Margin in pixels placed on all four sides of every custom dialog, computed once from the
     * screen width in onCreate.
     */
    private int dialogPadding = 0;
    /**
     * oldBankerNum mirrors the saved count, with 0 meaning disabled; newBankerNum holds the
     * pending pick while the banker dialog is open.
     */
    private int newBankerNum = 1, oldBankerNum = 1; // 1 banker by default
    /**
     * Same pair for the draw sum dialog, where 0 and 1 are the enabled choices and 2 marks the
     * option as not used.
     */
    private int newDrawSumSetting = 0, oldDrawSumSetting = 0;
    /**
     * Kept as fields because onActivityResult and GroupDrawNumDialogHdlr rewrite these summaries
     * after onCreate has returned.
     */
    private TextView group1Summary, group2Summary, group3Summary, group4Summary, group5Summary;
    /**
     * Saved range and draw count per group; all three are 0 while the group is disabled. A row
     * click copies one group's values into the scratch fields below.
     */
    private int group1startnum, group2startnum, group3startnum, group4startnum, group5startnum;
    private int group1endnum, group2endnum, group3endnum, group4endnum, group5endnum;
    private int group1drawnum, group2drawnum, group3drawnum, group4drawnum, group5drawnum;

    /**
     * One request code serves both the group picker and the forbidden picker; onActivityResult
     * tells the two apart by the title extra, not by this code.
     */
    private int request_code = 88;
    /**
     * Scratch values for the group being edited, shared by the row click handlers,
     * GroupSetDialoghdlr, onActivityResult and GroupDrawNumDialogHdlr. Only the draw-count confirm
     * handler copies them into a groupN field.
     */
    private int groupstartnum, groupendnum, groupdrawnum;
    /**
     * Per-ball state for the group picker, where index i stands for number i+1. It is rebuilt from
     * the clicked group's range before each launch, then replaced by the picker's returned array.
     */
    private int[] groupSelBalls = new int[GROUP_SELECTION_BALLS_TOTAL];
    /**
     * Per-ball state for the forbidden picker, loaded from the saved '0'/'1' string in onCreate
     * and replaced by each accepted picker result.
     */
    private int[] forbiddenSelBalls = new int[FORBIDDEN_SELECTION_BALLS_TOTAL];
    /**
     * Ball states passed to and from the picker. In the saved forbidden string, 0 is written as
     * '0' and any other state as '1', and a '1' reads back as STATE_BALL_FORBIDDEN_SELECTED.
     */
    private final static int STATE_BALL_UNSELECTED = 0;
    private final static int STATE_BALL_GROUP_SELECTED = 1;
    private final static int STATE_BALL_FORBIDDEN_SELECTED = 2;

    /**
     * Restores every setting from preferences into fields and summary rows, then attaches a click
     * handler to each row. All dialogs and pickers are opened from those handlers, never directly
     * here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.draw_pref);

        Toolbar DrawPrefToolbar = (Toolbar)findViewById(R.id.DrawPrefToolbar);
        if (DrawPrefToolbar != null) {
            // Elevation can only be set from API 21, so on older devices the toolbar is left as it
            // is.
            if (Build.VERSION.SDK_INT >= 21)
                DrawPrefToolbar.setElevation(0.0f);
            setSupportActionBar(DrawPrefToolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        // All settings live in this one private file; every read below and every commit in the
        // handlers goes through this same instance.
        sp = getSharedPreferences("com.welrodor.mark6draw_preferences", MODE_PRIVATE);

        // calculate proper padding of dialog
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Each side gets half of the unused width: 10% per side on tablets, 5% on phones. For a
        // 1080 px wide phone, (1 - 0.9) * 1080 / 2 gives 54 px; for a 1600 px wide tablet, (1 -
        // 0.8) * 1600 / 2 gives 160 px.
        if (getResources().getBoolean(R.bool.is_tablet))
            dialogPadding = (int) ((1 - 0.8f)* (displayMetrics.widthPixels)/2);
        else
            dialogPadding = (int) ((1 - 0.9f)* (displayMetrics.widthPixels)/2);

        bankerNumList.clear();
        // The loop bound is inclusive, giving MAX_NUM_OF_BANKERS + 1 entries, so 0 (disabled) can
        // be picked too.
        for (int i=0; i<=MAX_NUM_OF_BANKERS; i++) {
            bankerNumList.add(Integer.toString(i));
        }

        // banker setting
        LinearLayout bankerSetting = (LinearLayout) findViewById(R.id.BankerSetting);
        final TextView bankerSummary = (TextView) findViewById(R.id.BankerSummary);
        // load saved setting from SharedPreference
        if (sp.getBoolean(getResources().getString(R.string.banker_ena_key), false)) {
            // The count is stored as a string and is read only when the enable flag is true. A
            // disabled banker shows the not-used text and counts as 0, which also pre-checks the
            // "0" row in the dialog.
            String bankerNumStr = sp.getString(getResources().getString(R.string.banker_num_key), getResources().getString(R.string.value_1));
            bankerSummary.setText(bankerNumStr + getResources().getString(R.string.draw_setting_banker_summary));
            oldBankerNum = Integer.valueOf(bankerNumStr);
            // Keeps the later list lookup and pre-check inside the six rows; for example, a saved
            // "7" becomes 1.
            if (oldBankerNum > MAX_NUM_OF_BANKERS) {
                oldBankerNum = 1;   // reset to 1
            }
        } else {
            bankerSummary.setText(R.string.not_used);
            oldBankerNum = 0;
        }

        // Each click builds a fresh dialog and fresh views, so no list or button state carries
        // over from an earlier opening.
        bankerSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog bankerNumDialog = new AlertDialog.Builder(Mark6DrawSettings.this, R.style.DialogStyle).create();
                // The pending pick starts from the saved count, so a pick left by a cancelled dialog is not saved.
                newBankerNum = oldBankerNum;
                View dialogView = getLayoutInflater().inflate(R.layout.dialog, null);
                // The inflated dialog layout is wrapped in a transparent vertical container, so
                // dialogPadding acts as a margin around it inside the full-width window set
                // further down.
                LinearLayout linearLayout = new LinearLayout(Mark6DrawSettings.this);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setBackgroundColor(Color.TRANSPARENT);
                LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                linearLayoutParams.setMargins( dialogPadding, dialogPadding, dialogPadding, dialogPadding);
                linearLayout.addView(dialogView, linearLayoutParams);

                TextView textContent = (TextView) dialogView.findViewById(R.id.DialogTextContent);
                textContent.setVisibility(View.GONE);
                final ExpandableHeightListView mListView = (ExpandableHeightListView) dialogView.findViewById(R.id.DialogList);
                // getView is overridden only to restyle the stock single-choice row text with the
                // app's dialog text size and color. The row data and checked state still come from
                // ArrayAdapter and the list.
                ListAdapter adapter = new ArrayAdapter<String>(Mark6DrawSettings.this, android.R.layout.simple_list_item_single_choice, bankerNumList) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        TextView textView = (TextView) view.findViewById(android.R.id.text1);
                        // getDimension already returns pixels, which is why the size is applied as
                        // COMPLEX_UNIT_PX rather than as scaled units.
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize_dialog_content));
                        textView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.dark_textcolor_normal, null));
                        return view;
                    }
                };
                mListView.setAdapter(adapter);
                mListView.setExpanded(true);
                mListView.setVisibility(View.VISIBLE);
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Only records the pending pick; nothing is saved until the confirm button
                        // is pressed.
                        newBankerNum = position;
                    }
                });
                // Pre-checks the row for the saved count; position and count coincide because of
                // how bankerNumList is built.
                mListView.setItemChecked(oldBankerNum, true);

                // show() comes first because showing an AlertDialog installs its own layout, which
                // would replace any content set earlier. setContentView afterwards swaps in the
                // custom container.
                bankerNumDialog.show();
                bankerNumDialog.setContentView(linearLayout);

                Button dialogPosButton = (Button) dialogView.findViewById(R.id.DialogPosButton);
                dialogPosButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SharedPreferences.Editor editor = sp.edit();
                        // Positions 1 to 5 enable the banker and store its string. Position 0
                        // falls to the else branch, which clears only the enable flag and leaves
                        // the old count string stored.
                        if (newBankerNum > 0 && newBankerNum <= MAX_NUM_OF_BANKERS) {
                            String selBankerNum = bankerNumList.get(newBankerNum);
                            bankerSummary.setText(selBankerNum + getResources().getString(R.string.draw_setting_banker_summary));
                            editor.putString(getResources().getString(R.string.banker_num_key), selBankerNum);
                            // The single commit() writes both the count and the flag, because both
                            // were put on this same editor.
                            editor.putBoolean(getResources().getString(R.string.banker_ena_key), true).commit();
                            // Updating oldBankerNum makes the next opening start from this value.
                            // Cancel leaves it unchanged, so the next opening discards the
                            // unconfirmed pick.
                            oldBankerNum = newBankerNum;
                        } else {
                            bankerSummary.setText(R.string.not_used);
                            editor.putBoolean(getResources().getString(R.string.banker_ena_key), false).commit();
                            oldBankerNum = 0;
                        }
                        bankerNumDialog.dismiss();
                    }
                });
                dialogPosButton.setText(R.string.confirm);

                Button dialogNegButton = (Button) dialogView.findViewById(R.id.DialogNegButton);
                dialogNegButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bankerNumDialog.dismiss();
                    }
                });
                dialogNegButton.setText(R.string.cancel);

                TextView titleText = (TextView) dialogView.findViewById(R.id.DialogTitleText);
                titleText.setText(R.string.select_banker);
                ImageView titleIcon = (ImageView) dialogView.findViewById(R.id.DialogTitleIcon);
                titleIcon.setVisibility(View.GONE);

                // The window spans the full width; the side gap comes from the container margins
                // set above, not from the window.
                Window window = bankerNumDialog.getWindow();
                if (window != null) {
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(window.getAttributes());
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    window.setAttributes(lp);
                }

                // Starts the dialog content scrolled to its top.
                final ScrollView scrollView = (ScrollView) dialogView.findViewById(R.id.DialogScrollContent);
                scrollView.smoothScrollTo(0, 0);
            }
        });

        // Draw Sum bet selection
        drawSumSelArray = getResources().getStringArray(R.array.draw_sum_msg_array);
        LinearLayout drawSumSetting = (LinearLayout) findViewById(R.id.DrawSumSetting);
        final TextView drawSumSummary = (TextView) findViewById(R.id.DrawSumSummary);
        // Only two enabled states exist: a saved selection string equal to value_0 maps to
        // position 0, and any other string maps to position 1. A disabled option maps to position
        // 2.
        if (sp.getBoolean(getResources().getString(R.string.draw_sum_enable_key), false)) {
            String drawSumSelStr = sp.getString(getResources().getString(R.string.draw_sum_sel_key), getResources().getString(R.string.value_0));
            if (!drawSumSelStr.equalsIgnoreCase(getResources().getString(R.string.value_0))) {
                oldDrawSumSetting = 1;
            } else {
                oldDrawSumSetting = 0;
            }
            // The summary is the chosen label, a space and the draw_sum_setting_msg text; for
            // example, setting 1 shows drawSumSelArray[1] followed by that text.
            drawSumSummary.setText(drawSumSelArray[oldDrawSumSetting] + " " + getResources().getString(R.string.draw_sum_setting_msg));
        } else {
            drawSumSummary.setText(getResources().getString(R.string.not_used) + " " + getResources().getString(R.string.draw_sum_setting_msg));
            oldDrawSumSetting = 2;
        }
        drawSumSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final AlertDialog drawSumDialog = new AlertDialog.Builder(Mark6DrawSettings.this, R.style.DialogStyle).create();
                // The pending pick restarts from the saved setting on each opening, as in the
                // banker dialog, so a cancelled pick is dropped.
                newDrawSumSetting = oldDrawSumSetting;
                View dialogView = getLayoutInflater().inflate(R.layout.dialog, null);
                LinearLayout linearLayout = new LinearLayout(Mark6DrawSettings.this);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setBackgroundColor(Color.TRANSPARENT);
                LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                linearLayoutParams.setMargins( dialogPadding, dialogPadding, dialogPadding, dialogPadding);
                linearLayout.addView(dialogView, linearLayoutParams);

                TextView textContent = (TextView) dialogView.findViewById(R.id.DialogTextContent);
                textContent.setVisibility(View.GONE);
                final ExpandableHeightListView mListView = (ExpandableHeightListView) dialogView.findViewById(R.id.DialogList);
                // Uses the same restyled single-choice rows as the banker dialog, this time
                // listing the draw sum labels.
                ListAdapter adapter = new ArrayAdapter<String>(Mark6DrawSettings.this, android.R.layout.simple_list_item_single_choice, drawSumSelArray) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        TextView textView = (TextView) view.findViewById(android.R.id.text1);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize_dialog_content));
                        textView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.dark_textcolor_normal, null));
                        return view;
                    }
                };
                mListView.setAdapter(adapter);
                mListView.setExpanded(true);
                mListView.setVisibility(View.VISIBLE);
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Records the pending pick only; the confirm handler decides what is
                        // saved.
                        newDrawSumSetting = position;
                    }
                });
                mListView.setItemChecked(oldDrawSumSetting, true);

                drawSumDialog.show();
                drawSumDialog.setContentView(linearLayout);

                Button dialogPosButton = (Button) dialogView.findViewById(R.id.DialogPosButton);
                dialogPosButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SharedPreferences.Editor editor = sp.edit();
                        // Positions 0 and 1 are stored as "0" or "1" with the enable flag set. Any
                        // other position clears only the flag and leaves the last selection string
                        // stored.
                        if ((newDrawSumSetting == 0) || (newDrawSumSetting == 1)) {
                            drawSumSummary.setText(drawSumSelArray[newDrawSumSetting] + " "
                                    + getResources().getString(R.string.draw_sum_setting_msg));
                            editor.putString(getResources().getString(R.string.draw_sum_sel_key), Integer.toString(newDrawSumSetting));
                            editor.putBoolean(getResources().getString(R.string.draw_sum_enable_key), true).commit();
                            oldDrawSumSetting = newDrawSumSetting;
                        } else {
                            drawSumSummary.setText(getResources().getString(R.string.not_used) + " "
                                    + getResources().getString(R.string.draw_sum_setting_msg));
                            editor.putBoolean(getResources().getString(R.string.draw_sum_enable_key), false).commit();
                            // 2 is the same disabled marker used on load, so the dialog reopens
                            // with position 2 checked.
                            oldDrawSumSetting = 2;
                        }
                        drawSumDialog.dismiss();
                    }
                });
                dialogPosButton.setText(R.string.confirm);

                Button dialogNegButton = (Button) dialogView.findViewById(R.id.DialogNegButton);
                dialogNegButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        drawSumDialog.dismiss();
                    }
                });
                dialogNegButton.setText(R.string.cancel);

                TextView titleText = (TextView) dialogView.findViewById(R.id.DialogTitleText);
                titleText.setText(R.string.sel_draw_sum);
                ImageView titleIcon = (ImageView) dialogView.findViewById(R.id.DialogTitleIcon);
                titleIcon.setVisibility(View.GONE);

                Window window = drawSumDialog.getWindow();
                if (window != null) {
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(window.getAttributes());
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    window.setAttributes(lp);
                }

                final ScrollView scrollView = (ScrollView) dialogView.findViewById(R.id.DialogScrollContent);
                scrollView.smoothScrollTo(0, 0);
            }
        });

        // select Group 1 Bet Numbers
        LinearLayout group1Setting = (LinearLayout) findViewById(R.id.Group1Setting);
        group1Summary = (TextView) findViewById(R.id.Group1Summary);
        // load saved setting from SharedPreference
        if (sp.getBoolean(getResources().getString(R.string.group1_key), true)) {
            // Group 1 counts as enabled when no flag is saved, unlike groups 2 to 5. It falls back
            // to the value_1, value_49 and value_6 resource strings for start, end and draw count;
            // the other groups use value_0 for the draw count.
            String group1startnumstr = sp.getString(getResources().getString(R.string.group1_startnum_key), getResources().getString(R.string.value_1));
            String group1endnumstr = sp.getString(getResources().getString(R.string.group1_endnum_key), getResources().getString(R.string.value_49));
            String group1drawnumstr = sp.getString(getResources().getString(R.string.group1_drawnum_key), getResources().getString(R.string.value_6));
            group1startnum = Integer.valueOf(group1startnumstr);
            group1endnum = Integer.valueOf(group1endnumstr);
            group1drawnum = Integer.valueOf(group1drawnumstr);
            // group_setting_summary is filled with start, end and draw count, in that order.
            group1Summary.setText(String.format(getResources().getString(R.string.group_setting_summary), group1startnum, group1endnum, group1drawnum));
        } else {
            group1Summary.setText(R.string.not_used);
            group1startnum = 0;
            group1endnum = 0;
            group1drawnum = 0;
        }

        group1Setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks balls from start to end as group-selected, shifted by one because index i
                // is number i+1. For start 10 and end 20, indexes 9 to 19 are set. A disabled
                // group has 0 and 0, so i <= -1 never holds and every ball starts unselected.
                for(int i=0;i<groupSelBalls.length;i++) {
                    if ((i >= (group1startnum - 1)) && (i <= (group1endnum - 1)))
                        groupSelBalls[i] = STATE_BALL_GROUP_SELECTED;
                    else
                        groupSelBalls[i] = STATE_BALL_UNSELECTED;
                }
                // The scratch fields must be filled before GroupSetDialoghdlr runs, because it
                // sends them to the picker. groupdrawnum is not sent but is kept for the
                // draw-count dialog that follows.
                groupstartnum = group1startnum;
                groupendnum = group1endnum;
                groupdrawnum = group1drawnum;
                GroupSetDialoghdlr(1);
            }
        });

        // select Group 2 Bet Numbers
        LinearLayout group2Setting = (LinearLayout) findViewById(R.id.Group2Setting);
        group2Summary = (TextView) findViewById(R.id.Group2Summary);
        // load saved setting from SharedPreference
        if (sp.getBoolean(getResources().getString(R.string.group2_key), false)) {
            // Groups 2 to 5 repeat the group 1 load and click pattern, but they default to
            // disabled and to a draw count of value_0.
            String group2startnumstr = sp.getString(getResources().getString(R.string.group2_startnum_key), getResources().getString(R.string.value_1));
            String group2endnumstr = sp.getString(getResources().getString(R.string.group2_endnum_key), getResources().getString(R.string.value_49));
            String group2drawnumstr = sp.getString(getResources().getString(R.string.group2_drawnum_key), getResources().getString(R.string.value_0));
            group2startnum = Integer.valueOf(group2startnumstr);
            group2endnum = Integer.valueOf(group2endnumstr);
            group2drawnum = Integer.valueOf(group2drawnumstr);
            group2Summary.setText(String.format(getResources().getString(R.string.group_setting_summary), group2startnum, group2endnum, group2drawnum));
        } else {
            group2Summary.setText(R.string.not_used);
            group2startnum = 0;
            group2endnum = 0;
            group2drawnum = 0;
        }

        group2Setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(int i=0;i<groupSelBalls.length;i++) {
                    if ((i >= (group2startnum - 1)) && (i <= (group2endnum - 1)))
                        groupSelBalls[i] = STATE_BALL_GROUP_SELECTED;
                    else
                        groupSelBalls[i] = STATE_BALL_UNSELECTED;
                }
                groupstartnum = group2startnum;
                groupendnum = group2endnum;
                groupdrawnum = group2drawnum;
                GroupSetDialoghdlr(2);
            }
        });

        // select Group 3 Bet Numbers
        LinearLayout group3Setting = (LinearLayout) findViewById(R.id.Group3Setting);
        group3Summary = (TextView) findViewById(R.id.Group3Summary);
        // load saved setting from SharedPreference
        if (sp.getBoolean(getResources().getString(R.string.group3_key), false)) {
            String group3startnumstr = sp.getString(getResources().getString(R.string.group3_startnum_key), getResources().getString(R.string.value_1));
            String group3endnumstr = sp.getString(getResources().getString(R.string.group3_endnum_key), getResources().getString(R.string.value_49));
            String group3drawnumstr = sp.getString(getResources().getString(R.string.group3_drawnum_key), getResources().getString(R.string.value_0));
            group3startnum = Integer.valueOf(group3startnumstr);
            group3endnum = Integer.valueOf(group3endnumstr);
            group3drawnum = Integer.valueOf(group3drawnumstr);
            group3Summary.setText(String.format(getResources().getString(R.string.group_setting_summary), group3startnum, group3endnum, group3drawnum));
        } else {
            group3Summary.setText(R.string.not_used);
            group3startnum = 0;
            group3endnum = 0;
            group3drawnum = 0;
        }

        group3Setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(int i=0;i<groupSelBalls.length;i++) {
                    if ((i >= (group3startnum - 1)) && (i <= (group3endnum - 1)))
                        groupSelBalls[i] = STATE_BALL_GROUP_SELECTED;
                    else
                        groupSelBalls[i] = STATE_BALL_UNSELECTED;
                }
                groupstartnum = group3startnum;
                groupendnum = group3endnum;
                groupdrawnum = group3drawnum;
                GroupSetDialoghdlr(3);
            }
        });

        // select Group 4 Bet Numbers
        LinearLayout group4Setting = (LinearLayout) findViewById(R.id.Group4Setting);
        group4Summary = (TextView) findViewById(R.id.Group4Summary);
        // load saved setting from SharedPreference
        if (sp.getBoolean(getResources().getString(R.string.group4_key), false)) {
            String group4startnumstr = sp.getString(getResources().getString(R.string.group4_startnum_key), getResources().getString(R.string.value_1));
            String group4endnumstr = sp.getString(getResources().getString(R.string.group4_endnum_key), getResources().getString(R.string.value_49));
            String group4drawnumstr = sp.getString(getResources().getString(R.string.group4_drawnum_key), getResources().getString(R.string.value_0));
            group4startnum = Integer.valueOf(group4startnumstr);
            group4endnum = Integer.valueOf(group4endnumstr);
            group4drawnum = Integer.valueOf(group4drawnumstr);
            group4Summary.setText(String.format(getResources().getString(R.string.group_setting_summary), group4startnum, group4endnum, group4drawnum));
        } else {
            group4Summary.setText(R.string.not_used);
            group4startnum = 0;
            group4endnum = 0;
            group4drawnum = 0;
        }

        group4Setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(int i=0;i<groupSelBalls.length;i++) {
                    if ((i >= (group4startnum - 1)) && (i <= (group4endnum - 1)))
                        groupSelBalls[i] = STATE_BALL_GROUP_SELECTED;
                    else
                        groupSelBalls[i] = STATE_BALL_UNSELECTED;
                }
                groupstartnum = group4startnum;
                groupendnum = group4endnum;
                groupdrawnum = group4drawnum;
                GroupSetDialoghdlr(4);
            }
        });

        // select Group 5 Bet Numbers
        LinearLayout group5Setting = (LinearLayout) findViewById(R.id.Group5Setting);
        group5Summary = (TextView) findViewById(R.id.Group5Summary);
        // load saved setting from SharedPreference
        if (sp.getBoolean(getResources().getString(R.string.group5_key), false)) {
            String group5startnumstr = sp.getString(getResources().getString(R.string.group5_startnum_key), getResources().getString(R.string.value_1));
            String group5endnumstr = sp.getString(getResources().getString(R.string.group5_endnum_key), getResources().getString(R.string.value_49));
            String group5drawnumstr = sp.getString(getResources().getString(R.string.group5_drawnum_key), getResources().getString(R.string.value_0));
            group5startnum = Integer.valueOf(group5startnumstr);
            group5endnum = Integer.valueOf(group5endnumstr);
            group5drawnum = Integer.valueOf(group5drawnumstr);
            group5Summary.setText(String.format(getResources().getString(R.string.group_setting_summary), group5startnum, group5endnum, group5drawnum));
        } else {
            group5Summary.setText(R.string.not_used);
            group5startnum = 0;
            group5endnum = 0;
            group5drawnum = 0;
        }

        group5Setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(int i=0;i<groupSelBalls.length;i++) {
                    if ((i >= (group5startnum - 1)) && (i <= (group5endnum - 1)))
                        groupSelBalls[i] = STATE_BALL_GROUP_SELECTED;
                    else
                        groupSelBalls[i] = STATE_BALL_UNSELECTED;
                }
                groupstartnum = group5startnum;
                groupendnum = group5endnum;
                groupdrawnum = group5drawnum;
                GroupSetDialoghdlr(5);
            }
        });


        // select forbidden bet numbers
        LinearLayout forbiddenNumSetting = (LinearLayout) findViewById(R.id.ForbiddenNumSetting);
        TextView forbiddenSummary = (TextView) findViewById(R.id.ForbiddenNumSummary);

        if (sp.getBoolean(getResources().getString(R.string.forbidden_num_ena_key), false)) {
            // Decodes the saved string one character per ball: '1' means forbidden, and any other
            // character means unselected. Positions past the string's end also become unselected,
            // so a shorter string still fills all 55 states.
            String selForbiddenNums = sp.getString(getResources().getString(R.string.forbidden_num_key), DEF_FORBID_NUM_PREF);
            String selForbiddenNumsStr = "";
            for (int i=0; i< forbiddenSelBalls.length; i++) {
                if (i < selForbiddenNums.length()) {
                    forbiddenSelBalls[i] = (selForbiddenNums.charAt(i) == '1')? STATE_BALL_FORBIDDEN_SELECTED: STATE_BALL_UNSELECTED;
                    // Only the first TOTAL_NUMBERS states feed the summary, one number plus a
                    // space each; for example, '1' at indexes 0 and 9 builds "1 10 ".
                    if ((forbiddenSelBalls[i] == STATE_BALL_FORBIDDEN_SELECTED) && (i < TOTAL_NUMBERS)) {
                        selForbiddenNumsStr += Integer.toString(i + 1) + " ";
                    }
                } else {
                    forbiddenSelBalls[i] = STATE_BALL_UNSELECTED;
                }
            }

            // trim() drops the trailing space before each inner space becomes ", ", so "1 10 "
            // turns into "1, 10". An enabled flag with no '1' among the first 49 positions still
            // shows the not-used text.
            if (selForbiddenNumsStr.length() > 0) {
                // forbidden selection exists
                forbiddenSummary.setText(selForbiddenNumsStr.trim().replace(" ", ", "));
            } else {
                // no forbidden numbers selected
                forbiddenSummary.setText(R.string.not_used);
            }
        } else {
            forbiddenSummary.setText(R.string.not_used);
            // With the flag off, the stored string is ignored and every state is reset, so the
            // picker opens with nothing marked.
            for(int i=0;i<forbiddenSelBalls.length;i++) {
                forbiddenSelBalls[i] = STATE_BALL_UNSELECTED;
            }
        }

        forbiddenNumSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the group launch, only the state array and a title are sent, with no
                // range or group number; onActivityResult recognises this result by its title
                // alone.
                Intent intent = new Intent(Mark6DrawSettings.this, GroupSettingDialogActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // Sends the current states so that the picker opens with the saved forbidden
                // numbers already marked.
                intent.putExtra("GROUP_BALLS_DIALOG_PARAM1", forbiddenSelBalls);
                intent.putExtra("GROUP_BALLS_DIALOG_TITLE", getResources().getString(R.string.select_forbid_num));
                startActivityForResult(intent, request_code);
                // disable any animation
                overridePendingTransition(0, 0);
            }
        });

        // admob
        adView= new AdView(this);
        if (adView != null) {
            final LinearLayout adLayout = (LinearLayout)findViewById(R.id.AdViewDrawPref);
            adView.setAdUnitId(getResources().getString(R.string.ad_unit_id_std));
            adView.setAdSize(AdSize.BANNER);
            // The container is made visible only from onAdLoaded; nothing here shows it if loading
            // fails.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adLayout.setVisibility(View.VISIBLE);
                }
            });
            adLayout.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    /**
     * Opens the ball picker for the given group. It passes the preset ball states and the current
     * range. The group number is passed too so the result can be routed back to that group.
     */
    private void GroupSetDialoghdlr(int group){

        // Reads the scratch fields, so callers must set groupSelBalls, groupstartnum and
        // groupendnum first.
        Intent intent = new Intent(Mark6DrawSettings.this, GroupSettingDialogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // This title is also the routing key: onActivityResult compares the returned title with
        // this same string resource to pick the group branch.
        intent.putExtra("GROUP_BALLS_DIALOG_TITLE", getResources().getString(R.string.sel_group_numbers));
        intent.putExtra("GROUP_BALLS_DIALOG_PARAM1", groupSelBalls);
        intent.putExtra("GROUP_BALLS_DIALOG_PARAM2", groupstartnum);
        intent.putExtra("GROUP_BALLS_DIALOG_PARAM3", groupendnum);
        intent.putExtra("GROUP_BALLS_DIALOG_PARAM4", group);
        startActivityForResult(intent, request_code);
        // disable any animation
        overridePendingTransition(0, 0);
    }

    /**
     * Runs after the picker returns a non-empty range into groupstartnum and groupendnum. It
     * offers draw counts from 0 to the range size; confirm saves range and count for the given
     * group, or disables the group when 0 is chosen.
     */
    private void GroupDrawNumDialogHdlr(final int group) {
        // One entry per possible count: end - start + 1 numbers plus the 0 entry. For 1..49 the
        // list has 50 entries, "0" to "49"; for 10..12 it has 4, "0" to "3", and the clamp below
        // turns a saved count of 6 into 3.
        final String[] drawNumList = new String[groupendnum-groupstartnum+1+1];

        for (int i=0; i<drawNumList.length; i++) {
            drawNumList[i] = Integer.toString(i);
        }
        // A saved count larger than the new range holds is cut to the range's size.
        groupdrawnum = Math.min(groupdrawnum, drawNumList.length - 1);

        final AlertDialog groupDrawNumDialog = new AlertDialog.Builder(Mark6DrawSettings.this, R.style.DialogStyle).create();
        View dialogView = getLayoutInflater().inflate(R.layout.dialog, null);
        LinearLayout linearLayout = new LinearLayout(Mark6DrawSettings.this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setBackgroundColor(Color.TRANSPARENT);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutParams.setMargins( dialogPadding, dialogPadding, dialogPadding, dialogPadding);
        linearLayout.addView(dialogView, linearLayoutParams);

        TextView textContent = (TextView) dialogView.findViewById(R.id.DialogTextContent);
        textContent.setVisibility(View.GONE);
        final ExpandableHeightListView mListView = (ExpandableHeightListView) dialogView.findViewById(R.id.DialogList);
        ListAdapter adapter = new ArrayAdapter<String>(Mark6DrawSettings.this, android.R.layout.simple_list_item_single_choice, drawNumList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view.findViewById(android.R.id.text1);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize_dialog_content));
                textView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.dark_textcolor_normal, null));
                return view;
            }
        };
        mListView.setAdapter(adapter);
        mListView.setExpanded(true);
        mListView.setVisibility(View.VISIBLE);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Unlike the banker and draw sum dialogs, the pick goes straight into
                // groupdrawnum. Cancel leaves it changed in memory, but the groupN fields and
                // preferences are untouched, and the next row click reloads groupdrawnum from
                // them.
                groupdrawnum = position;
            }
        });
        // Pre-checks the saved count, which the clamp above keeps inside the list.
        mListView.setItemChecked(groupdrawnum, true);

        groupDrawNumDialog.show();
        groupDrawNumDialog.setContentView(linearLayout);

        Button dialogPosButton = (Button) dialogView.findViewById(R.id.DialogPosButton);
        dialogPosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = sp.edit();
                // A count above 0 saves start, end and count as strings and sets the group's flag.
                // A count of 0 disables the group and zeroes its fields, leaving its stored
                // strings as they were.
                if (groupdrawnum > 0) {
                    // A group number outside 1 to 5 matches no case, so nothing is saved or shown
                    // for it.
                    switch (group) {
                        case 1:
                            editor.putString(getResources().getString(R.string.group1_startnum_key), Integer.toString(groupstartnum));
                            editor.putString(getResources().getString(R.string.group1_endnum_key), Integer.toString(groupendnum));
                            editor.putString(getResources().getString(R.string.group1_drawnum_key), Integer.toString(groupdrawnum));
                            // The single commit() writes all four values put on this editor.
                            editor.putBoolean(getResources().getString(R.string.group1_key), true).commit();
                            // The in-memory copy is updated too, so the next click on this row
                            // rebuilds the ball states from the range just confirmed.
                            group1startnum = groupstartnum;
                            group1endnum = groupendnum;
                            group1drawnum = groupdrawnum;
                            group1Summary.setText(String.format(getResources().getString(R.string.group_setting_summary), group1startnum, group1endnum, group1drawnum));
                            break;
                        case 2:
                            editor.putString(getResources().getString(R.string.group2_startnum_key), Integer.toString(groupstartnum));
                            editor.putString(getResources().getString(R.string.group2_endnum_key), Integer.toString(groupendnum));
                            editor.putString(getResources().getString(R.string.group2_drawnum_key), Integer.toString(groupdrawnum));
                            editor.putBoolean(getResources().getString(R.string.group2_key), true).commit();
                            group2startnum = groupstartnum;
                            group2endnum = groupendnum;
                            group2drawnum = groupdrawnum;
                            group2Summary.setText(String.format(getResources().getString(R.string.group_setting_summary), group2startnum, group2endnum, group2drawnum));
                            break;
                        case 3:
                            editor.putString(getResources().getString(R.string.group3_startnum_key), Integer.toString(groupstartnum));
                            editor.putString(getResources().getString(R.string.group3_endnum_key), Integer.toString(groupendnum));
                            editor.putString(getResources().getString(R.string.group3_drawnum_key), Integer.toString(groupdrawnum));
                            editor.putBoolean(getResources().getString(R.string.group3_key), true).commit();
                            group3startnum = groupstartnum;
                            group3endnum = groupendnum;
                            group3drawnum = groupdrawnum;
                            group3Summary.setText(String.format(getResources().getString(R.string.group_setting_summary), group3startnum, group3endnum, group3drawnum));
                            break;
                        case 4:
                            editor.putString(getResources().getString(R.string.group4_startnum_key), Integer.toString(groupstartnum));
                            editor.putString(getResources().getString(R.string.group4_endnum_key), Integer.toString(groupendnum));
                            editor.putString(getResources().getString(R.string.group4_drawnum_key), Integer.toString(groupdrawnum));
                            editor.putBoolean(getResources().getString(R.string.group4_key), true).commit();
                            group4startnum = groupstartnum;
                            group4endnum = groupendnum;
                            group4drawnum = groupdrawnum;
                            group4Summary.setText(String.format(getResources().getString(R.string.group_setting_summary), group4startnum, group4endnum, group4drawnum));
                            break;
                        case 5:
                            editor.putString(getResources().getString(R.string.group5_startnum_key), Integer.toString(groupstartnum));
                            editor.putString(getResources().getString(R.string.group5_endnum_key), Integer.toString(groupendnum));
                            editor.putString(getResources().getString(R.string.group5_drawnum_key), Integer.toString(groupdrawnum));
                            editor.putBoolean(getResources().getString(R.string.group5_key), true).commit();
                            group5startnum = groupstartnum;
                            group5endnum = groupendnum;
                            group5drawnum = groupdrawnum;
                            group5Summary.setText(String.format(getResources().getString(R.string.group_setting_summary), group5startnum, group5endnum, group5drawnum));
                            break;
                    }
                } else {
                    switch (group) {
                        case 1:
                            editor.putBoolean(getResources().getString(R.string.group1_key), false).commit();
                            group1Summary.setText(R.string.not_used);
                            group1startnum = 0;
                            group1endnum = 0;
                            group1drawnum = 0;
                            break;
                        case 2:
                            editor.putBoolean(getResources().getString(R.string.group2_key), false).commit();
                            group2Summary.setText(R.string.not_used);
                            group2startnum = 0;
                            group2endnum = 0;
                            group2drawnum = 0;
                            break;
                        case 3:
                            editor.putBoolean(getResources().getString(R.string.group3_key), false).commit();
                            group3Summary.setText(R.string.not_used);
                            group3startnum = 0;
                            group3endnum = 0;
                            group3drawnum = 0;
                            break;
                        case 4:
                            editor.putBoolean(getResources().getString(R.string.group4_key), false).commit();
                            group4Summary.setText(R.string.not_used);
                            group4startnum = 0;
                            group4endnum = 0;
                            group4drawnum = 0;
                            break;
                        case 5:
                            editor.putBoolean(getResources().getString(R.string.group5_key), false).commit();
                            group5Summary.setText(R.string.not_used);
                            group5startnum = 0;
                            group5endnum = 0;
                            group5drawnum = 0;
                            break;
                    }
                }
                groupDrawNumDialog.dismiss();
            }
        });
        dialogPosButton.setText(R.string.confirm);

        Button dialogNegButton = (Button) dialogView.findViewById(R.id.DialogNegButton);
        dialogNegButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                groupDrawNumDialog.dismiss();
            }
        });
        dialogNegButton.setText(R.string.cancel);

        TextView titleText = (TextView) dialogView.findViewById(R.id.DialogTitleText);
        // The title names the group by number through the sel_group_drawnum format.
        titleText.setText(String.format(getResources().getString(R.string.sel_group_drawnum), group));
        ImageView titleIcon = (ImageView) dialogView.findViewById(R.id.DialogTitleIcon);
        titleIcon.setVisibility(View.GONE);

        Window window = groupDrawNumDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(window.getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }

        final ScrollView scrollView = (ScrollView) dialogView.findViewById(R.id.DialogScrollContent);
        scrollView.smoothScrollTo(0, 0);
    }

    /**
     * Handles results from both pickers on the shared request code, choosing the branch by the
     * returned title. Any other result code or request code, or a title that matches neither
     * string, is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled picker returns a code other than RESULT_OK, so every setting stays as it
        // was.
        if (resultCode == RESULT_OK && requestCode == request_code) {
            String dialogTitle = intent.getStringExtra("GROUP_BALLS_DIALOG_TITLE");
            // TextUtils.isEmpty also covers a missing title extra, which comes back as null.
            if (!TextUtils.isEmpty(dialogTitle) && dialogTitle.equals(getResources().getString(R.string.select_forbid_num))) {
                int[] resultBalls = intent.getIntArrayExtra("GROUP_BALLS_DIALOG_PARAM1");
                // A missing array, or one of the wrong length, is dropped without saving anything.
                if ((resultBalls != null) && (resultBalls.length == FORBIDDEN_SELECTION_BALLS_TOTAL)) {
                    // copyOf with the current length yields a new array of exactly
                    // FORBIDDEN_SELECTION_BALLS_TOTAL entries.
                    forbiddenSelBalls = Arrays.copyOf(resultBalls, forbiddenSelBalls.length);
                    // save forbidden selection
                    String forbidden_num_sel_str = "";
                    String forbidden_num_summary_str = "";
                    for (int i=0; i<forbiddenSelBalls.length; i++) {
                        // Encodes all 55 states, including those past number 49, in the format the
                        // onCreate load loop reads. Any nonzero state is stored as '1' and reads
                        // back as forbidden-selected.
                        forbidden_num_sel_str += forbiddenSelBalls[i] == 0? "0": "1";
                        // Only forbidden-selected states among the first 49 reach the summary; for
                        // example, that state at indexes 4 and 48 gives "5 49 ".
                        if ((forbiddenSelBalls[i] == STATE_BALL_FORBIDDEN_SELECTED) && (i < TOTAL_NUMBERS)) {
                            forbidden_num_summary_str += Integer.toString(i+1) + " ";
                        }
                    }

                    // The string is saved even when no number is forbidden; the enable flag set
                    // below decides whether it is read at the next load.
                    sp.edit().putString(getResources().getString(R.string.forbidden_num_key), forbidden_num_sel_str).commit();

                    TextView forbiddenSummary = (TextView) findViewById(R.id.ForbiddenNumSummary);
                    // The enable flag follows the summary: it is true only when some number from 1
                    // to 49 is forbidden, even if higher indexes hold selections.
                    if (forbidden_num_summary_str.length() > 0) {
                        forbiddenSummary.setText(forbidden_num_summary_str.trim().replace(" ", ", "));
                        sp.edit().putBoolean(getResources().getString(R.string.forbidden_num_ena_key), true).commit();
                    } else {
                        forbiddenSummary.setText(R.string.not_used);
                        sp.edit().putBoolean(getResources().getString(R.string.forbidden_num_ena_key), false).commit();
                    }
                }
            } else if (!TextUtils.isEmpty(dialogTitle) && dialogTitle.equals(getResources().getString(R.string.sel_group_numbers))) {
                int[] resultBalls = intent.getIntArrayExtra("GROUP_BALLS_DIALOG_PARAM1");
                // Missing extras default to -1, so the >= 0 checks below reject an incomplete
                // result.
                int resultStartNum = intent.getIntExtra("GROUP_BALLS_DIALOG_PARAM2", -1);
                int resultEndNum = intent.getIntExtra("GROUP_BALLS_DIALOG_PARAM3", -1);
                int group = intent.getIntExtra("GROUP_BALLS_DIALOG_PARAM4", -1);
                if ((resultBalls != null) && (resultBalls.length == GROUP_SELECTION_BALLS_TOTAL) && (resultStartNum >= 0) && (resultEndNum >= 0) && (group >= 0)) {
                    // The result replaces the scratch state. The range goes into the scratch
                    // fields because GroupDrawNumDialogHdlr reads it from there.
                    groupSelBalls = Arrays.copyOf(resultBalls, groupSelBalls.length);
                    groupstartnum = resultStartNum;
                    groupendnum = resultEndNum;
                    // A 0..0 range means the picker returned no numbers, so the group is disabled
                    // at once and no draw-count dialog opens. Any other range, for example 5..30,
                    // goes on to the draw-count dialog.
                    if ((groupstartnum == 0) && (groupendnum == 0)) {
                        // group with no numbers selected
                        SharedPreferences.Editor editor = sp.edit();
                        switch (group) {
                            case 1:
                                editor.putBoolean(getResources().getString(R.string.group1_key), false).commit();
                                group1Summary.setText(R.string.not_used);
                                group1startnum = 0;
                                group1endnum = 0;
                                group1drawnum = 0;
                                break;
                            case 2:
                                editor.putBoolean(getResources().getString(R.string.group2_key), false).commit();
                                group2Summary.setText(R.string.not_used);
                                group2startnum = 0;
                                group2endnum = 0;
                                group2drawnum = 0;
                                break;
                            case 3:
                                editor.putBoolean(getResources().getString(R.string.group3_key), false).commit();
                                group3Summary.setText(R.string.not_used);
                                group3startnum = 0;
                                group3endnum = 0;
                                group3drawnum = 0;
                                break;
                            case 4:
                                editor.putBoolean(getResources().getString(R.string.group4_key), false).commit();
                                group4Summary.setText(R.string.not_used);
                                group4startnum = 0;
                                group4endnum = 0;
                                group4drawnum = 0;
                                break;
                            case 5:
                                editor.putBoolean(getResources().getString(R.string.group5_key), false).commit();
                                group5Summary.setText(R.string.not_used);
                                group5startnum = 0;
                                group5endnum = 0;
                                group5drawnum = 0;
                                break;
                        }
                    } else {
                        GroupDrawNumDialogHdlr(group);
                    }
                }
            }
        }
    }

    /**
     * The toolbar's home arrow behaves like the back key; every other item goes to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Releases the banner and logs an analytics event with an empty bundle each time this screen
     * is destroyed, before the superclass teardown.
     */
    @Override
    public void onDestroy(){
        if (adView != null) {
            adView.destroy();
        }
        Bundle params = new Bundle();
        FirebaseAnalytics FBA =  FirebaseAnalytics.getInstance(this);
        FBA.logEvent("A_Draw_settings", params);

        super.onDestroy();
    }

    /**
     * Banner activity is resumed here and paused in onPause, so it runs only while the activity is
     * in the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * The banner is paused before the superclass pause, the reverse of the order used in onResume.
     */
    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }
}
