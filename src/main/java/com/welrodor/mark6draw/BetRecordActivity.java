/*
 * Shows the saved bets for the current draw number on a four-page swipeable view: single bets,
 * multiple bets, banker bets and the draw result, with every number that matches a stored result
 * marked. onCreate loads the records through BetRecordOper into three string arrays, each with a
 * matching array of draw-type characters. It then checks whether a stored result belongs to the
 * same draw, precomputes each record's ball images, match states and title into betRecordDisplay,
 * and gives that data to BetRecordPagerAdapter, whose pages hold lists backed by BetRecordAdapter.
 * checkMatchNums adds to the shared matchNums field while a record is built, and getWinMessage
 * reads it afterwards, so each record must reset it, check every number and only then ask for the
 * message. Deleting a record rewrites the arrays, the display data and the preference keys in
 * place, while adding a record or moving to the next draw restarts the screen so everything is
 * rebuilt from preferences.
 */
package com.welrodor.mark6draw;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Two static fields, newRecAdded and pagerCurrentItem, carry state into the fresh instance that
 * this screen starts when it restarts itself with its own intent.
 */
public class BetRecordActivity extends AppCompatActivity {

    /**
     * Upper bound on how many numbers one record can hold; it sizes the 49 ball slots of the
     * second ball area in a list row and caps the length of a multiple bet.
     */
    private static final int TOTAL_NUMBERS = 49;
    /**
     * A stored result must parse to exactly this many numbers; checkMatchNums treats the last of
     * them as the special number, which counts half a match.
     */
    private static final int NUM_OF_BALLS_DRAW = 7;
    /**
     * A single bet must hold exactly this many numbers, a multiple bet more than this, and a
     * banker bet at least this many bankers and legs combined.
     */
    private static final int MIN_DRAW = 6;
    /**
     * Exactly five characters long, which is the span the build methods colour light gray, from
     * the end of the record title to five characters past it.
     */
    private static final String TITLE_SEPARATOR = "  |  ";
    /**
     * These marker strings are the only content of each list adapter, one per record, so
     * getBetRecordView can tell from the first item which page it is drawing and which row of
     * betRecordDisplay to read.
     */
    private static final String THIS_IS_SINGLE_BET = "This is single bet";
    private static final String THIS_IS_MULTI_BET = "This is multi bet";
    private static final String THIS_IS_BANKER_BET = "This is banker bet";
    private static final String THIS_IS_DRAW_RESULT = "This is draw result";
    /**
     * A one-element list for the result page, so its list shows exactly one row, which
     * getBetRecordView draws as the result table.
     */
    private static final String [] DRAW_RESULTS_INDICATOR = { THIS_IS_DRAW_RESULT };
    /**
     * Used to turn the number of ball slots in use into a count of visible rows.
     */
    private static final int BALL_DISPLAY_PER_ROW = 7;
    /**
     * Id names resolved at run time with getIdentifier; these seven slots make up the banker line
     * of a list row.
     */
    private static final String [] RECORD1_IMAGE_ID = {"BetRecord1Line1Ball1", "BetRecord1Line1Ball2", "BetRecord1Line1Ball3", "BetRecord1Line1Ball4", "BetRecord1Line1Ball5",
            "BetRecord1Line1Ball6", "BetRecord1Line1Ball7"};
    /**
     * Seven row layouts of the second ball area, each shown or hidden depending on how many balls
     * a record fills.
     */
    private static final String [] RECORD2_LAYOUT_ID ={"BetRecord2Line1", "BetRecord2Line2", "BetRecord2Line3", "BetRecord2Line4", "BetRecord2Line5", "BetRecord2Line6", "BetRecord2Line7"};
    /**
     * 49 id names for seven rows of seven balls; the slot for row r and ball b is at index r * 7 +
     * b, so filling slots in order fills rows left to right, top to bottom.
     */
    private static final String [] RECORD2_IMAGE_ID = {"BetRecord2Line1Ball1", "BetRecord2Line1Ball2", "BetRecord2Line1Ball3", "BetRecord2Line1Ball4", "BetRecord2Line1Ball5",
            "BetRecord2Line1Ball6", "BetRecord2Line1Ball7", "BetRecord2Line2Ball1", "BetRecord2Line2Ball2", "BetRecord2Line2Ball3", "BetRecord2Line2Ball4", "BetRecord2Line2Ball5",
            "BetRecord2Line2Ball6", "BetRecord2Line2Ball7", "BetRecord2Line3Ball1", "BetRecord2Line3Ball2", "BetRecord2Line3Ball3", "BetRecord2Line3Ball4", "BetRecord2Line3Ball5",
            "BetRecord2Line3Ball6", "BetRecord2Line3Ball7", "BetRecord2Line4Ball1", "BetRecord2Line4Ball2", "BetRecord2Line4Ball3", "BetRecord2Line4Ball4", "BetRecord2Line4Ball5",
            "BetRecord2Line4Ball6", "BetRecord2Line4Ball7", "BetRecord2Line5Ball1", "BetRecord2Line5Ball2", "BetRecord2Line5Ball3", "BetRecord2Line5Ball4", "BetRecord2Line5Ball5",
            "BetRecord2Line5Ball6", "BetRecord2Line5Ball7", "BetRecord2Line6Ball1", "BetRecord2Line6Ball2", "BetRecord2Line6Ball3", "BetRecord2Line6Ball4", "BetRecord2Line6Ball5",
            "BetRecord2Line6Ball6", "BetRecord2Line6Ball7", "BetRecord2Line7Ball1", "BetRecord2Line7Ball2", "BetRecord2Line7Ball3", "BetRecord2Line7Ball4", "BetRecord2Line7Ball5",
            "BetRecord2Line7Ball6", "BetRecord2Line7Ball7"};
    /**
     * Id names of the seven ball images in the draw result row.
     */
    private static final String [] RESULT_IMAGE_ID = {"DrawResultsNumsBall1", "DrawResultsNumsBall2", "DrawResultsNumsBall3", "DrawResultsNumsBall4", "DrawResultsNumsBall5",
            "DrawResultsNumsBall6", "DrawResultsNumsBall7"};
    /**
     * Seven rows of BALL_DISPLAY_PER_ROW slots give the 49 slots of RECORD2_IMAGE_ID.
     */
    private static final int RECORD2_DISPLAY_TOTAL_ROW = 7;
    /**
     * Set just before the add-record screens are opened; onResume clears it and restarts this
     * screen so the new record appears. Being static, it holds across instances.
     */
    private static boolean newRecAdded = false;
    /**
     * Read from a string array resource in onCreate; its length also sets the page count.
     */
    private String [] page_titles;
    /**
     * Holds only records that passed validation in getAllBetRecords; index i here matches index i
     * of single_bet_record_drawtype and of betRecordDisplay[0].
     */
    private String [] single_bet_record = null;
    private String [] multi_bet_record = null;
    private String [] banker_bet_record = null;
    /**
     * Draw number the saved bets belong to, or "?" when none is stored; isResultReady compares it
     * with the draw number saved along with the results.
     */
    private String draw_number = "";
    private SharedPreferences sp;
    /**
     * Overwritten in onCreate with the number of page titles; instantiateItem builds views only
     * for positions 0 to 3.
     */
    private int num_page_view = 4;
    /**
     * Toggled from the options menu; every row binding reads it to show or hide its animated
     * delete button.
     */
    private boolean deleteMode = false;
    /**
     * Running match score for the record being built: checkMatchNums adds 1.0 for a regular match
     * and 0.5 for the special number, and getWinMessage turns the total into a prize message.
     */
    private float matchNums = 0;
    /**
     * True only when a stored result belongs to draw_number and parses to seven numbers; without
     * it no number is dimmed and no win message is shown.
     */
    private boolean resultReady = false;
    /**
     * The seven result numbers, with the special number last, filled by isResultReady.
     */
    private int [] resultNums = null;
    /**
     * Ball images for the result row, filled by isResultReady and shown on the result page.
     */
    private Drawable [] result_ball_images = new Drawable[NUM_OF_BALLS_DRAW];
    /**
     * Created the first time their page is instantiated and reused after that, so they stay null
     * until then; callers check for null before refreshing or removing items.
     */
    private ArrayAdapter<String> adapter_singleBet = null;
    private ArrayAdapter<String> adapter_multiBet = null;
    private ArrayAdapter<String> adapter_bankerBet = null;
    /**
     * Page views and their list and message views, inflated once and kept so a page that the pager
     * drops and builds again reuses the same views.
     */
    private View layout_pageSingle = null;
    private ExpandableHeightListView betListView_pageSingle = null;
    private TextView betMsgView_pageSingle = null;
    private View layout_pageMulti = null;
    private ExpandableHeightListView betListView_pageMulti = null;
    private TextView betMsgView_pageMulti = null;
    private View layout_pageBanker = null;
    private ExpandableHeightListView betListView_pageBanker = null;
    private TextView betMsgView_pageBanker = null;
    private View layout_pageResult = null;
    private ExpandableHeightListView betListView_pageResult = null;
    private TextView betMsgView_pageResult = null;
    private AdView adView = null;
    private InterstitialAd interstitialAd = null;
    /**
     * One view per list, since a view can have only one parent; each is added to its list as a
     * non-selectable header.
     */
    private View footerSingle = null;
    private View footerMulti = null;
    private View footerBanker = null;
    /**
     * One draw-type character per record at the same index as the record: 'M' shows the manual
     * icon, and any other value, including the space used when a record has no DRAWTYPE tag, shows
     * the auto icon.
     */
    private char [] single_bet_record_drawtype = new char[BetRecordOper.MAX_NUM_OF_SAVE_SINGLE];
    private char [] multi_bet_record_drawtype = new char[BetRecordOper.MAX_NUM_OF_SAVE_MULTI];
    private char [] banker_bet_record_drawtype = new char[BetRecordOper.MAX_NUM_OF_SAVE_BANKER];
    /**
     * Both values are only reported to analytics in onDestroy.
     */
    private boolean bringToNextUsed = false;
    private int deletedEntries = 0;
    /**
     * Margin in pixels around the add-record dialog, computed from the screen width in onCreate.
     */
    private int dialogPadding = 0;
    private static int pagerCurrentItem = 0;
    private int request_code = 844;
    /**
     * Kept so the add-record handler can remember which page was showing before leaving.
     */
    private ViewPager betRecordPager = null;
    /**
     * Precomputed look of one record. betRec1 and displayStatus1 hold the banker numbers and are
     * set only for banker bets; betRec2 and displayStatus2 hold the other numbers. Status values
     * are 0 dimmed, 1 normal and 2 special, as returned by checkMatchNums. When a record fails
     * validation only betTitle is set and the ball arrays stay null.
     */
    private class betRecordDisplayInfo
    {
        public betRecordDisplayInfo() {
            drawTypeIcon = null;
            betTitle = null;
            betRec1 = null;
            displayStatus1 = null;
            betRec2 = null;
            displayStatus2 = null;
        }
        public Drawable drawTypeIcon = null;
        public SpannableString betTitle = null;
        public Drawable [] betRec1 = null;
        public int [] displayStatus1 = null;
        public Drawable [] betRec2 = null;
        public int [] displayStatus2 = null;
    }

    /**
     * Its item list only holds marker strings; the real row content comes from betRecordDisplay,
     * indexed by the page that the first marker names and by the row position.
     */
    private class BetRecordAdapter extends ArrayAdapter<String> {
        ArrayList<String> records;
        LayoutInflater mInflater;
        int mViewResourceId;

        public BetRecordAdapter(Context context, int textViewResourceId, ArrayList<String> _records) {
            super(context, textViewResourceId, _records);
            this.records = _records;
            this.mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.mViewResourceId = textViewResourceId;
        }
        /**
         * Rows are never enabled, so tapping a row does nothing; the delete button inside a row
         * handles its own clicks.
         */
        @Override
        public boolean	isEnabled (int position)
        {
            return false;
        }

        @NonNull
        @Override
        public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
            // Drop-down rows are drawn the same way as normal rows.
            return getBetRecordView(position, convertView, parent);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            return getBetRecordView(position, convertView, parent);
        }

        /**
         * Binds one row: inflates and caches the child views on first use, then shows either the
         * result table or one bet record. Recycled rows keep whatever was set last, so every
         * visibility, image, alpha and background is set on each call.
         */
        View getBetRecordView (final int clicked_item, View convertView, @NonNull ViewGroup parent) {
            View container;
            ViewHolder holder;
            final int showing_page;
            if (convertView == null) {
                // Ids are looked up by name through getIdentifier, so the holder arrays line up
                // with the order of the name arrays.
                container = mInflater.inflate(mViewResourceId, parent, false);
                holder = new ViewHolder();
                holder.recview = (LinearLayout) container.findViewById(R.id.BetRecords);
                holder.drawTypeIcon = (ImageView) container.findViewById(R.id.DrawTypeIcon);
                holder.betNum = (TextView) container.findViewById(R.id.BetNumber);
                holder.betDeleteButton = (ImageButton) container.findViewById(R.id.BetDeleteButton);
                holder.rec1layout = (LinearLayout) container.findViewById(R.id.BetRecord1Line1);
                for (int i=0; i<RECORD1_IMAGE_ID.length; i++) {
                    int resId = getResources().getIdentifier(RECORD1_IMAGE_ID[i], "id", getPackageName());
                    holder.rec1ballimage[i] = (ImageView) container.findViewById(resId);
                }
                for (int i=0; i<RECORD2_LAYOUT_ID.length; i++) {
                    int resId = getResources().getIdentifier(RECORD2_LAYOUT_ID[i], "id", getPackageName());
                    holder.rec2layout[i] = (LinearLayout) container.findViewById(resId);
                }
                for (int i=0; i<RECORD2_IMAGE_ID.length; i++) {
                    int resId = getResources().getIdentifier(RECORD2_IMAGE_ID[i], "id", getPackageName());
                    holder.rec2ballimage[i] = (ImageView) container.findViewById(resId);
                }
                holder.headerleg = (TextView) container.findViewById(R.id.HeaderLeg);
                holder.resultview = (LinearLayout) container.findViewById(R.id.DrawResults);
                for (int i=0; i<RESULT_IMAGE_ID.length; i++) {
                    int resId = getResources().getIdentifier(RESULT_IMAGE_ID[i], "id", getPackageName());
                    holder.resultballimage[i] = (ImageView) container.findViewById(resId);
                }
                holder.c0r0 = (TextView) container.findViewById(R.id.PrizeTitle);
                holder.c1r0 = (TextView) container.findViewById(R.id.PrizeDollars);
                holder.c2r0 = (TextView) container.findViewById(R.id.PrizeWinUnits);
                holder.c0r1 = (TextView) container.findViewById(R.id.FirstPrizeTitle);
                holder.c1r1 = (TextView) container.findViewById(R.id.FirstPrizeDollars);
                holder.c2r1 = (TextView) container.findViewById(R.id.FirstPrizeWinUnits);
                holder.c0r2 = (TextView) container.findViewById(R.id.SecodPrizeTitle);
                holder.c1r2 = (TextView) container.findViewById(R.id.SecondPrizeDollars);
                holder.c2r2 = (TextView) container.findViewById(R.id.SecondPrizeWinUnits);
                holder.c0r3 = (TextView) container.findViewById(R.id.ThirdPrizeTitle);
                holder.c1r3 = (TextView) container.findViewById(R.id.ThirdPrizeDollars);
                holder.c2r3 = (TextView) container.findViewById(R.id.ThirdPrizeWinUnits);
                // The holder is stored on the row so a recycled convertView skips the id lookups.
                container.setTag(holder);
            } else {
                container = convertView;
                holder = (ViewHolder) convertView.getTag();
            }

            // The result page is recognised by its single draw-result marker.
            if ((records.size() == 1) && records.get(0).equals(THIS_IS_DRAW_RESULT)) {
                holder.recview.setVisibility(View.GONE);
                holder.resultview.setVisibility(View.VISIBLE);
                for (int i=0; i<NUM_OF_BALLS_DRAW; i++) {
                    holder.resultballimage[i].setImageDrawable(result_ball_images[i]);
                }
                holder.c0r0.setText(R.string.results_table_prize_title);
                holder.c1r0.setText(R.string.results_table_dollar_title);
                holder.c2r0.setText(R.string.results_table_winunit_title);
                holder.c0r1.setText(R.string.results_table_1stprize);
                // Prize amounts and win units come from preferences and show as empty text when a
                // key is missing.
                String s = sp.getString(getResources().getString(R.string.results_1stprize_dollar_key), "");
                holder.c1r1.setText(s);
                s = sp.getString(getResources().getString(R.string.results_1stprize_win_unit_key), "");
                holder.c2r1.setText(s);
                holder.c0r2.setText(R.string.results_table_2ndprize);
                s = sp.getString(getResources().getString(R.string.results_2ndprize_dollar_key), "");
                holder.c1r2.setText(s);
                s = sp.getString(getResources().getString(R.string.results_2ndprize_win_unit_key), "");
                holder.c2r2.setText(s);
                holder.c0r3.setText(R.string.results_table_3rdprize);
                s = sp.getString(getResources().getString(R.string.results_3rdprize_dollar_key), "");
                holder.c1r3.setText(s);
                s = sp.getString(getResources().getString(R.string.results_3rdprize_win_unit_key), "");
                holder.c2r3.setText(s);
            } else {
                holder.recview.setVisibility(View.VISIBLE);
                holder.resultview.setVisibility(View.GONE);
                // setup bet numbers display
                if (records.get(0).equals(THIS_IS_SINGLE_BET)) {
                    showing_page = 0;
                } else if (records.get(0).equals(THIS_IS_MULTI_BET)) {
                    showing_page = 1;
                } else if (records.get(0).equals(THIS_IS_BANKER_BET)) {
                    showing_page = 2;
                } else {
                    showing_page = 0;
                }
                // clicked_item is the row position, which indexes the record within its page.
                holder.betNum.setText(betRecordDisplay[showing_page][clicked_item].betTitle);
                holder.betNum.setVisibility(View.VISIBLE);
                // Records that failed validation have no icon, so the icon view is removed from
                // the layout.
                if (betRecordDisplay[showing_page][clicked_item].drawTypeIcon == null) {
                    holder.drawTypeIcon.setVisibility(View.GONE);
                } else {
                    holder.drawTypeIcon.setImageDrawable(betRecordDisplay[showing_page][clicked_item].drawTypeIcon);
                    holder.drawTypeIcon.setVisibility(View.VISIBLE);
                }
                // The animated background is set again on each binding, so each row gets its own
                // animation that can be started or stopped.
                holder.betDeleteButton.setBackgroundResource(R.drawable.delete_icon_anim);
                final AnimationDrawable delete_anim = (AnimationDrawable) holder.betDeleteButton.getBackground();
                // The listener captures the page and position at binding time; after a delete the
                // adapter is refreshed, so the rows are bound again and capture their new
                // positions.
                holder.betDeleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (showing_page <= 2) {
                            deleteConfirmDialog(showing_page, clicked_item);
                        }
                    }
                });
                // Turning delete mode on or off only takes effect when the rows are bound again,
                // which onOptionsItemSelected triggers through notifyDataSetChanged.
                if (deleteMode) {
                    delete_anim.start();
                    holder.betDeleteButton.setVisibility(View.VISIBLE);
                    holder.betDeleteButton.setEnabled(true);
                } else {
                    holder.betDeleteButton.setVisibility(View.INVISIBLE);
                    holder.betDeleteButton.setEnabled(false);
                    delete_anim.stop();
                }
                // Banker bets show their bankers on the first line. The first slot of the second
                // area is hidden and the legs start at slot 1, so the legs header label sits where
                // that slot would be.
                if (showing_page == 2) {
                    holder.rec1layout.setVisibility(View.VISIBLE);
                    for (int i=0; i<betRecordDisplay[showing_page][clicked_item].betRec1.length; i++) {
                        holder.rec1ballimage[i].setImageDrawable(betRecordDisplay[showing_page][clicked_item].betRec1[i]);
                        holder.rec1ballimage[i].setVisibility(View.VISIBLE);
                        // Status 0 means a result is known and the number missed, so the ball is
                        // dimmed to alpha 60 of 255; status 2 marks the special number with a
                        // highlight background; anything else shows at full opacity without a
                        // background.
                        if (betRecordDisplay[showing_page][clicked_item].displayStatus1[i] == 0) {
                            Util.setAlphaCompat(holder.rec1ballimage[i], 60);
                            holder.rec1ballimage[i].setBackgroundResource(0);
                        } else if (betRecordDisplay[showing_page][clicked_item].displayStatus1[i] == 2) {
                            Util.setAlphaCompat(holder.rec1ballimage[i], 255);
                            holder.rec1ballimage[i].setBackgroundResource(R.drawable.special_num_bkgnd);
                        } else {
                            holder.rec1ballimage[i].setBackgroundResource(0);
                            Util.setAlphaCompat(holder.rec1ballimage[i], 255);
                        }
                    }
                    // Unused banker slots keep their space so the banker line stays aligned,
                    // except the last slot, which is removed; for example, two bankers leave slots
                    // 2 to 5 invisible and slot 6 gone.
                    for (int i=betRecordDisplay[showing_page][clicked_item].betRec1.length; i<NUM_OF_BALLS_DRAW; i++) {
                        if (i == (NUM_OF_BALLS_DRAW - 1)) {
                            holder.rec1ballimage[i].setVisibility(View.GONE);
                        } else {
                            holder.rec1ballimage[i].setVisibility(View.INVISIBLE);
                        }
                    }
                    holder.headerleg.setVisibility(View.VISIBLE);
                    holder.rec2ballimage[0].setVisibility(View.GONE);
                } else {
                    holder.rec1layout.setVisibility(View.GONE);
                    holder.headerleg.setVisibility(View.GONE);
                }
                // Next free slot in the second area; it starts at 1 for banker bets because slot 0
                // is hidden there, and after the loop it equals the number of slots in use.
                int i = (showing_page == 2) ? 1 : 0;
                int j = 0;
                while (j < betRecordDisplay[showing_page][clicked_item].betRec2.length) {
                    holder.rec2ballimage[i].setImageDrawable(betRecordDisplay[showing_page][clicked_item].betRec2[j]);
                    holder.rec2ballimage[i].setVisibility(View.VISIBLE);
                    if (betRecordDisplay[showing_page][clicked_item].displayStatus2[j] == 0) {
                        Util.setAlphaCompat(holder.rec2ballimage[i], 60);
                        holder.rec2ballimage[i].setBackgroundResource(0);
                    } else if (betRecordDisplay[showing_page][clicked_item].displayStatus2[j] == 2) {
                        Util.setAlphaCompat(holder.rec2ballimage[i], 255);
                        holder.rec2ballimage[i].setBackgroundResource(R.drawable.special_num_bkgnd);
                    } else {
                        Util.setAlphaCompat(holder.rec2ballimage[i], 255);
                        holder.rec2ballimage[i].setBackgroundResource(0);
                    }
                    j++; i++;
                }
                // For single bets the unused slots are removed from the layout; for other pages
                // they stay invisible so partly filled rows keep the seven-slot grid.
                for (int k=i; k<TOTAL_NUMBERS; k++) {
                    if (showing_page == 0) {    // single bet
                        holder.rec2ballimage[k].setVisibility(View.GONE);
                    } else {
                        holder.rec2ballimage[k].setVisibility(View.INVISIBLE);
                    }
                }
                // number of ball rows in use
                int rows = i / BALL_DISPLAY_PER_ROW;
                if ((i % BALL_DISPLAY_PER_ROW) > 0) {
                    rows++;
                }
                for (int k=0; k<RECORD2_DISPLAY_TOTAL_ROW; k++) {
                    if (k < rows) {
                        holder.rec2layout[k].setVisibility(View.VISIBLE);
                    } else {
                        holder.rec2layout[k].setVisibility(View.GONE);
                    }
                }
            }
            return container;
        }
    }

    /**
     * Caches a row's child views, so views are looked up by id only when a row is inflated, not on
     * every binding.
     */
    private class ViewHolder {
        LinearLayout recview;
        ImageView drawTypeIcon;
        TextView betNum;
        ImageButton betDeleteButton;
        LinearLayout rec1layout;
        ImageView [] rec1ballimage = new ImageView[NUM_OF_BALLS_DRAW];
        LinearLayout [] rec2layout = new LinearLayout[RECORD2_DISPLAY_TOTAL_ROW];
        ImageView [] rec2ballimage = new ImageView[TOTAL_NUMBERS];
        TextView headerleg;
        LinearLayout resultview;
        ImageView [] resultballimage = new ImageView[NUM_OF_BALLS_DRAW];
        /**
         * The prize table rows are 0 for the header and 1 to 3 for the first, second and third
         * prizes.
         */
        TextView c0r0;      // c and r stand for the column and row number
        TextView c1r0;
        TextView c2r0;
        TextView c0r1;
        TextView c1r1;
        TextView c2r1;
        TextView c0r2;
        TextView c1r2;
        TextView c2r2;
        TextView c0r3;
        TextView c1r3;
        TextView c2r3;
    }

    /**
     * Indexed first by page (0 single, 1 multiple, 2 banker) and then by record position; onCreate
     * fills every cell with an empty object before the build methods write into them.
     */
    private betRecordDisplayInfo [][] betRecordDisplay = new betRecordDisplayInfo[3][20];

    public BetRecordActivity() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        sp = getSharedPreferences("com.welrodor.mark6draw_preferences", MODE_PRIVATE);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.bet_record_main);

        // Extras are optional; with no bundle the screen acts as if it was not opened from a
        // notification.
        Bundle b = getIntent().getExtras();
        boolean fromNotification = false;

        if (b != null) {
            // When set, the add-record button is hidden at the end of onCreate.
            fromNotification = b.getBoolean("ORIGIN_NOTIFICATION");
        }

        // The page count follows the title array, so it must list four titles, one for each page
        // instantiateItem can build.
        page_titles = getResources().getStringArray(R.array.pager_title_array);
        num_page_view = page_titles.length;
        // Inflated with no parent; they get attached when added as list headers.
        footerSingle = getLayoutInflater().inflate(R.layout.bet_rec_footer, null);
        footerMulti = getLayoutInflater().inflate(R.layout.bet_rec_footer, null);
        footerBanker = getLayoutInflater().inflate(R.layout.bet_rec_footer, null);

        // Records must be loaded first, because isResultReady compares the stored result's draw
        // number with draw_number.
        getAllBetRecords ();

        // Sets resultNums, which the build methods below need when they check each number.
        resultReady = isResultReady();

        // Every cell needs an object, since the build methods assign fields on these objects
        // directly.
        for (int i=0; i<3; i++) {
            for (int j=0; j<20; j++) {
                betRecordDisplay[i][j] = new betRecordDisplayInfo();
            }
        }

        // These build the display data that the list adapters read when they draw rows.
        buildBetRecordDisplay_Single();
        buildBetRecordDisplay_Multi();
        buildBetRecordDisplay_Banker();

        // Instantiate a Pager Adapter
        BetRecordPagerAdapter pagerAdapter = new BetRecordPagerAdapter();

        // Instantiate a View Pager
        betRecordPager = (ViewPager) findViewById(R.id.BetRecordPager);

        // Set the ViewPagerAdapter to the ViewPager
        betRecordPager.setAdapter(pagerAdapter);
        // Restores the page the user was on before leaving to add a record. The page is kept in a
        // static field, like newRecAdded, as the screen comes back as a new instance.
        betRecordPager.setCurrentItem(pagerCurrentItem);
        // Cleared after use, so a later fresh opening starts on the first page unless an
        // add-record choice stores a page again.
        pagerCurrentItem = 0;

        // The subtitle string contains an "x" placeholder that is replaced with the draw number.
        String sub_title = getResources().getString(R.string.draw_rec_draw_num).replace("x", draw_number);
        Toolbar toolbar = (Toolbar) findViewById(R.id.BetRecordToolbar);
        if (toolbar != null) {
            // Elevation exists only from API level 21.
            if (Build.VERSION.SDK_INT >= 21) {
                toolbar.setElevation(0);
            }
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setSubtitle(sub_title);
            }
        }

        TabLayout tabLayout = (TabLayout) findViewById(R.id.BetRecordPageIndicator);
        // Tabs take their labels from getPageTitle.
        tabLayout.setupWithViewPager(betRecordPager);

        // The banner area is made visible only once an ad has loaded.
        adView = new AdView(this);
        if (adView != null) {
            final LinearLayout adLayout = (LinearLayout) findViewById(R.id.AdViewBetRecord);
            adView.setAdUnitId(getResources().getString(R.string.ad_unit_id_std));
            adView.setAdSize(AdSize.BANNER);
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

        // Loaded now so it may be ready to show when the user leaves with back or up.
        interstitialAd = new InterstitialAd(this);
        if (interstitialAd != null) {
            interstitialAd.setAdUnitId(getResources().getString(R.string.ad_unit_id_popup));
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    interstitialAd.isLoaded();
                }
            });
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }

        // compute default padding for popup dialogs to cooperate with different screen size
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        float percent = 0.9f;           // standard 90% from left and right
        if (getResources().getBoolean(R.bool.is_tablet)) {
            percent = 0.8f;        // 80%
        }
        dialogPadding = (int) (displayMetrics.widthPixels * (1.0f - percent) / 2.0f);        // padding from left side or right side in pixel unit

        FloatingActionButton addRec= (FloatingActionButton) findViewById(R.id.fab);
        // Opened from a notification, the screen offers no way to add records.
        if (!fromNotification) {
            addRec.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog gets a custom layout, wrapped in a transparent LinearLayout so
                    // dialogPadding can be applied as margins.
                    final AlertDialog addRecOptionsDialog = new AlertDialog.Builder(BetRecordActivity.this, R.style.DialogStyle).create();

                    final View content = BetRecordActivity.this.getLayoutInflater().inflate(R.layout.dialog, null);

                    LinearLayout ll = new LinearLayout(BetRecordActivity.this);
                    ll.setOrientation(LinearLayout.VERTICAL);
                    ll.setBackgroundColor(Color.TRANSPARENT);
                    LinearLayout.LayoutParams layoutParams1= new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams1.setMargins(dialogPadding, dialogPadding, dialogPadding, dialogPadding);
                    ll.addView(content, layoutParams1);

                    // Choice order matters: position 0 opens the random draw screen and position 1
                    // the manual draw screen.
                    final String[] add_rec_choices = BetRecordActivity.this.getResources().getStringArray(R.array.add_record_options);

                    TextView dialog_msg = (TextView) content.findViewById(R.id.DialogTextContent);
                    dialog_msg.setVisibility(View.GONE);

                    ExpandableHeightListView dialog_list = (ExpandableHeightListView) content.findViewById(R.id.DialogList);
                    // Only restyles the text size and colour of each choice on top of the default
                    // row.
                    final ArrayAdapter<String> adapter = new ArrayAdapter<String>(BetRecordActivity.this, android.R.layout.simple_list_item_1, add_rec_choices) {
                        @SuppressWarnings("deprecation")
                        @NonNull
                        @Override
                        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                            View view = super.getView(position, convertView, parent);
                            TextView tv = (TextView) view.findViewById(android.R.id.text1);
                            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize_dialog_content));
                            tv.setTextColor(ResourcesCompat.getColor(getResources(), R.color.dark_textcolor_normal, null));
                            return view;
                        }
                    };
                    dialog_list.setAdapter(adapter);
                    dialog_list.setExpanded(true);
                    dialog_list.setVisibility(View.VISIBLE);
                    dialog_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
                            switch (position) {
                                case 0: // auto draw
                                    newRecAdded = true;
                                    pagerCurrentItem = betRecordPager.getCurrentItem();
                                    Intent intent = new Intent(BetRecordActivity.this, RandomDrawActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivity(intent);
                                    overridePendingTransition(0, 0);
                                    addRecOptionsDialog.dismiss();
                                    break;
                                case 1: // manual draw
                                    newRecAdded = true;
                                    pagerCurrentItem = betRecordPager.getCurrentItem();
                                    startActivity(new Intent(BetRecordActivity.this, ManualDrawActivity.class));
                                    addRecOptionsDialog.dismiss();
                                    break;
                                default:
                                    break;
                            }
                        }
                    });

                    // setContentView comes after show(), because the dialog builds its default
                    // content when first shown and would replace a view set earlier.
                    addRecOptionsDialog.show();
                    addRecOptionsDialog.setContentView(ll);
                    // The dialog layout has two buttons; only the negative one is used, as Cancel.
                    Button ok = (Button) content.findViewById(R.id.DialogPosButton);
                    ok.setVisibility(View.GONE);
                    Button cancel = (Button) content.findViewById(R.id.DialogNegButton);
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            addRecOptionsDialog.dismiss();
                        }
                    });
                    cancel.setText(R.string.cancel);
                    TextView dialog_title = (TextView) content.findViewById(R.id.DialogTitleText);
                    dialog_title.setText(R.string.add_record_option);
                    ImageView dialog_icon = (ImageView) content.findViewById(R.id.DialogTitleIcon);
                    dialog_icon.setVisibility(View.GONE);
                    // The window is widened after show() so the content can use the full width
                    // minus the margins.
                    Window window = addRecOptionsDialog.getWindow();
                    if (window != null) {
                        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                        layoutParams.copyFrom(window.getAttributes());
                        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        window.setAttributes(layoutParams);
                    }
                    // Starts the dialog scrolled to the top.
                    final ScrollView sv = (ScrollView) content.findViewById(R.id.DialogScrollContent);
                    sv.smoothScrollTo(0, 0);
                }
            });
            addRec.setVisibility(View.VISIBLE);
        } else {
            addRec.setVisibility(View.GONE);
        }
    }

    /**
     * Logs one analytics event per visit: whether the next-draw action was used, how many records
     * were deleted and, when a result was ready, how many records each page held.
     */
    @Override
    public void onDestroy()
    {
        if (adView != null)
            adView.destroy();
        Bundle b = new Bundle();
        b.putString("Bring_to_next", bringToNextUsed?"True":"False");
        b.putString("Deleted_entries", Integer.toString(deletedEntries));
        if (resultReady) {
            b.putString("Num_of_entries_single", (single_bet_record == null)?"0":Integer.toString(single_bet_record.length));
            b.putString("Num_of_entries_multiple", (multi_bet_record == null)?"0":Integer.toString(multi_bet_record.length));
            b.putString("Num_of_entries_banker", (banker_bet_record == null)?"0":Integer.toString(banker_bet_record.length));
        }
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("A_Bet_record", b);
        super.onDestroy();
    }

    /**
     * Restarting with the same intent is how a newly added record appears: the new instance
     * reloads everything from preferences, and pagerCurrentItem brings back the page. The flag is
     * cleared first so the new instance does not restart again.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (newRecAdded) {
            newRecAdded = false;
            finish();
            startActivity(getIntent());
            overridePendingTransition(0, 0);
        } else if (adView != null) {
            adView.resume();
        }
    }

    /**
     * The banner is paused before the base class handles the pause.
     */
    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    /**
     * Reads each kind of record by calling getBet with the same kind up to its maximum count,
     * stopping at the first empty value. A record may start with "DRAWTYPE=" and one character, so
     * "DRAWTYPE=M1 2 3 4 5 6" gives draw type 'M' and the bet "1 2 3 4 5 6"; without the tag the
     * type stays a space.
     */
    private void getAllBetRecords () {
        BetRecordOper brOper = new BetRecordOper(BetRecordActivity.this);
        String [] temp = null;
        String bet = "";
        final String drawTypeTag = "DRAWTYPE=";
        char drawTypeChar;
        int i, j;
        int count;

        temp = new String[BetRecordOper.MAX_NUM_OF_SAVE_SINGLE];
        count = 0;
        for (i=0; i<BetRecordOper.MAX_NUM_OF_SAVE_SINGLE; i++) {
            drawTypeChar = ' ';
            bet = brOper.getBet(BetRecordOper.GET_SINGLE_RECORD);
            if (TextUtils.isEmpty(bet)) {
                break;
            } else if (bet.startsWith(drawTypeTag)) {
                bet = bet.substring(drawTypeTag.length());
                drawTypeChar = bet.charAt(0);
                bet = bet.substring(1);
            }
            // Records that do not parse to exactly six numbers are skipped without advancing
            // count, so the kept records and their draw types stay packed at the same indexes.
            if (brOper.string2IntArray(bet).length == MIN_DRAW) {
                temp[count] = bet;
                single_bet_record_drawtype[count] = drawTypeChar;
                count++;
            }
        }
        // Trimmed to the number of records kept, so the array length is the record count the rest
        // of the screen relies on.
        this.single_bet_record = new String[count];
        System.arraycopy(temp, 0, this.single_bet_record, 0, count);

        temp = new String [BetRecordOper.MAX_NUM_OF_SAVE_MULTI];
        count = 0;
        for (i=0; i<BetRecordOper.MAX_NUM_OF_SAVE_MULTI; i++) {
            drawTypeChar = ' ';
            bet = brOper.getBet(BetRecordOper.GET_MULTI_RECORD);
            if (TextUtils.isEmpty(bet)) {
                break;
            } else if (bet.startsWith(drawTypeTag)) {
                bet = bet.substring(drawTypeTag.length());
                drawTypeChar = bet.charAt(0);
                bet = bet.substring(1);
            }
            // Multiple bets are kept only with more than six numbers.
            if (brOper.string2IntArray(bet).length > MIN_DRAW) {
                temp[count] = bet;
                multi_bet_record_drawtype[count] = drawTypeChar;
                count++;
            }
        }
        this.multi_bet_record = new String[count];
        System.arraycopy(temp, 0, this.multi_bet_record, 0, count);

        temp = new String [BetRecordOper.MAX_NUM_OF_SAVE_BANKER];
        count = 0;
        for (i=0; i<BetRecordOper.MAX_NUM_OF_SAVE_BANKER; i++) {
            drawTypeChar = ' ';
            bet = brOper.getBet(BetRecordOper.GET_BANKER_RECORD);
            if (TextUtils.isEmpty(bet)) {
                break;
            } else if (bet.startsWith(drawTypeTag)) {
                bet = bet.substring(drawTypeTag.length());
                drawTypeChar = bet.charAt(0);
                bet = bet.substring(1);
            }
            // Banker records have the form "bankers###legs"; for example "3 7###12 18 25 31" has
            // two bankers and four legs, six in total, so it is kept.
            String [] db = bet.split(Pattern.quote("###"));
            if ((db.length == 2) && (db[0] != null) && (db[1] != null)) {
                if ((brOper.string2IntArray(db[0])).length + (brOper.string2IntArray(db[1])).length >= MIN_DRAW) {
                    temp[count] = bet;
                    banker_bet_record_drawtype[count] = drawTypeChar;
                    count++;
                }
            }
        }
        this.banker_bet_record = new String[count];
        System.arraycopy(temp, 0, this.banker_bet_record, 0, count);

        // "?" appears in the subtitle when no draw number is stored.
        String event_drawnum = brOper.getBet(BetRecordOper.GET_DRAW_NUMBER);
        this.draw_number = (event_drawnum == null)?"?":event_drawnum;

    }

    /**
     * A result counts only when its saved draw number equals draw_number and it parses to exactly
     * seven numbers. As a side effect it fills resultNums and the result ball images; a number
     * with no matching drawable makes getIdentifier return 0, and the failed load is caught and
     * replaced with the dummy image.
     */
    private boolean isResultReady() {
        String saved_draw_num = sp.getString(getResources().getString(R.string.results_draw_num_key), "");
        if (TextUtils.isEmpty(saved_draw_num) || !saved_draw_num.equals(draw_number)) {
            return false;
        }
        String results = sp.getString(getResources().getString(R.string.results_draw_results_key), "");
        if (TextUtils.isEmpty(results)) {
            return  false;
        } else {
            BetRecordOper brOper = new BetRecordOper(BetRecordActivity.this);
            resultNums = brOper.string2IntArray(results);
            if (resultNums.length != NUM_OF_BALLS_DRAW) {
                return false;
            }
            int resId;
            for (int i=0; i<resultNums.length; i++) {
                try {
                    resId = getResources().getIdentifier("ball_"+resultNums[i], "drawable", getPackageName());
                    result_ball_images[i] = ResourcesCompat.getDrawable(getResources(), resId, null);
                } catch (Exception e) {
                    result_ball_images[i] = ResourcesCompat.getDrawable(getResources(), R.drawable.dummy, null);
                }
            }
        }
        return true;
    }

    /**
     * Clears all 20 single-bet cells first, so cells left over from a longer list before a delete
     * show nothing, then builds one cell per record. The "x" in the title resource is replaced
     * with the 1-based position. Invalid records get only an error title; valid ones get ball
     * images, match states, a win message and a draw-type icon.
     */
    private void buildBetRecordDisplay_Single () {
        Drawable ball_image = null;
        int resId;
        for (int i=0; i<20; i++) {
            betRecordDisplay[0][i].drawTypeIcon = null;
            betRecordDisplay[0][i].betTitle = null;
            betRecordDisplay[0][i].betRec1 = null;
            betRecordDisplay[0][i].displayStatus1 = null;
            betRecordDisplay[0][i].betRec2 = null;
            betRecordDisplay[0][i].displayStatus2 = null;
        }
        int i = 0;
        while (i < single_bet_record.length) {
            String bet_title = getResources().getString(R.string.bet_record_num).replace("x", Integer.toString(i + 1));
            // An empty record shows only the title with the error message.
            if (TextUtils.isEmpty(single_bet_record[i])) {
                String error_msg = getResources().getString(R.string.record_display_error);
                betRecordDisplay[0][i].betTitle = new SpannableString(bet_title+TITLE_SEPARATOR+error_msg);
                betRecordDisplay[0][i].betTitle.setSpan(new ForegroundColorSpan(Color.LTGRAY), bet_title.length(), bet_title.length()+5, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            } else {
                // Numbers are separated by single spaces; a doubled space yields an empty token,
                // so the count is wrong and the record shows the error message.
                String[] num1s = single_bet_record[i].split(Pattern.quote(" "));
                if (num1s.length != MIN_DRAW) {
                    String error_msg = getResources().getString(R.string.record_display_error);
                    betRecordDisplay[0][i].betTitle = new SpannableString(bet_title+TITLE_SEPARATOR+error_msg);
                    betRecordDisplay[0][i].betTitle.setSpan(new ForegroundColorSpan(Color.LTGRAY), bet_title.length(), bet_title.length()+5, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                } else {
                    betRecordDisplay[0][i].betRec2 = new Drawable[num1s.length];
                    betRecordDisplay[0][i].displayStatus2 = new int[num1s.length];
                    // The score is per record, so it starts at zero before this record's numbers
                    // are checked.
                    matchNums = 0;
                    for (int j=0; j<num1s.length; j++) {
                        try {
                            // The drawable name is built from the number text, so "7" looks up
                            // "ball_7"; a failed lookup falls back to the dummy image.
                            resId = getResources().getIdentifier("ball_" + num1s[j], "drawable", getPackageName());
                            ball_image = ResourcesCompat.getDrawable(getResources(), resId, null);
                        } catch (Exception e) {
                            ball_image = ResourcesCompat.getDrawable(getResources(), R.drawable.dummy, null);
                        }
                        betRecordDisplay[0][i].betRec2[j] = ball_image;
                        betRecordDisplay[0][i].displayStatus2[j] = checkMatchNums(num1s[j]);
                    }
                    // An empty message means no result is ready, and then the title is shown
                    // alone.
                    String match_msg = getWinMessage(matchNums);
                    if (TextUtils.isEmpty(match_msg)) {
                        betRecordDisplay[0][i].betTitle = new SpannableString(bet_title);
                    } else {
                        betRecordDisplay[0][i].betTitle = new SpannableString(bet_title+TITLE_SEPARATOR+match_msg);
                        betRecordDisplay[0][i].betTitle.setSpan(new ForegroundColorSpan(Color.LTGRAY), bet_title.length(), bet_title.length()+5, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        // 2.75 is the lowest prize threshold in getWinMessage: three regular
                        // matches give 3.0 and turn the last two characters of the title red,
                        // while two regular matches plus the special number give 2.5 and do not.
                        if (matchNums > 2.75f) {    // win prize
                            int stringLength = betRecordDisplay[0][i].betTitle.length();
                            betRecordDisplay[0][i].betTitle.setSpan(new ForegroundColorSpan(Color.RED), stringLength-2, stringLength, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        }
                    }
                    // Only 'M' selects the manual icon.
                    String s2 = Character.toString(single_bet_record_drawtype[i]);
                    if ("M".equals(s2)) {   // manually selected
                        betRecordDisplay[0][i].drawTypeIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu_manual_draw, null);
                    } else {                // auto selected
                        betRecordDisplay[0][i].drawTypeIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu_android_draw, null);
                    }
                }
            }
            i++;
        }
    }

    /**
     * Same steps as the single-bet build, for page 1, except that a valid record holds 7 to 49
     * numbers.
     */
    private void buildBetRecordDisplay_Multi () {
        Drawable ball_image = null;
        int resId;
        for (int i=0; i<20; i++) {
            betRecordDisplay[1][i].drawTypeIcon = null;
            betRecordDisplay[1][i].betTitle = null;
            betRecordDisplay[1][i].betRec1 = null;
            betRecordDisplay[1][i].displayStatus1 = null;
            betRecordDisplay[1][i].betRec2 = null;
            betRecordDisplay[1][i].displayStatus2 = null;
        }
        int i = 0;
        while (i < multi_bet_record.length) {
            String bet_title = getResources().getString(R.string.bet_record_num).replace("x", Integer.toString(i + 1));
            if (TextUtils.isEmpty(multi_bet_record[i])) {
                String error_msg = getResources().getString(R.string.record_display_error);
                betRecordDisplay[1][i].betTitle = new SpannableString(bet_title+TITLE_SEPARATOR+error_msg);
                betRecordDisplay[1][i].betTitle.setSpan(new ForegroundColorSpan(Color.LTGRAY), bet_title.length(), bet_title.length()+5, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            } else {
                String[] num1s = multi_bet_record[i].split(Pattern.quote(" "));
                // Six or fewer numbers, or more than 49, shows the error message instead of balls.
                if ((num1s.length <= MIN_DRAW) || (num1s.length > TOTAL_NUMBERS)) {
                    String error_msg = getResources().getString(R.string.record_display_error);
                    betRecordDisplay[1][i].betTitle = new SpannableString(bet_title + TITLE_SEPARATOR + error_msg);
                    betRecordDisplay[1][i].betTitle.setSpan(new ForegroundColorSpan(Color.LTGRAY), bet_title.length(), bet_title.length()+5, Spannable.SPAN_INCLUSIVE_EXCLUSIVE); // separator in light gray
                } else {
                    betRecordDisplay[1][i].betRec2 = new Drawable[num1s.length];
                    betRecordDisplay[1][i].displayStatus2 = new int[num1s.length];
                    matchNums = 0;
                    for (int j = 0; j < num1s.length; j++) {
                        try {
                            resId = getResources().getIdentifier("ball_" + num1s[j], "drawable", getPackageName());
                            ball_image = ResourcesCompat.getDrawable(getResources(), resId, null);
                        } catch (Exception e) {
                            ball_image = ResourcesCompat.getDrawable(getResources(), R.drawable.dummy, null);
                        }
                        betRecordDisplay[1][i].betRec2[j] = ball_image;
                        betRecordDisplay[1][i].displayStatus2[j] = checkMatchNums(num1s[j]);
                    }
                    String match_msg = getWinMessage(matchNums);
                    if (TextUtils.isEmpty(match_msg)) {
                        betRecordDisplay[1][i].betTitle = new SpannableString(bet_title);
                    } else {
                        betRecordDisplay[1][i].betTitle = new SpannableString(bet_title+TITLE_SEPARATOR+match_msg);
                        betRecordDisplay[1][i].betTitle.setSpan(new ForegroundColorSpan(Color.LTGRAY), bet_title.length(), bet_title.length()+5, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        if (matchNums > 2.75f) {    // win prize
                            int stringLength = betRecordDisplay[1][i].betTitle.length();
                            betRecordDisplay[1][i].betTitle.setSpan(new ForegroundColorSpan(Color.RED), stringLength-2, stringLength, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        }
                    }
                    String s2 = Character.toString(multi_bet_record_drawtype[i]);
                    if ("M".equals(s2)) {   // manually selected
                        betRecordDisplay[1][i].drawTypeIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu_manual_draw, null);
                    } else {                // auto selected
                        betRecordDisplay[1][i].drawTypeIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu_android_draw, null);
                    }
                }
            }
            i++;
        }
    }

    /**
     * Same steps as the single-bet build, for page 2, with bankers and legs scored separately:
     * bankers go to betRec1 and legs to betRec2. At most five bankers are allowed, and the leg
     * count may not exceed 49 minus the banker count.
     */
    private void buildBetRecordDisplay_Banker () {
        Drawable ball_image = null;
        int resId;
        for (int i=0; i<20; i++) {
            betRecordDisplay[2][i].drawTypeIcon = null;
            betRecordDisplay[2][i].betTitle = null;
            betRecordDisplay[2][i].betRec1 = null;
            betRecordDisplay[2][i].displayStatus1 = null;
            betRecordDisplay[2][i].betRec2 = null;
            betRecordDisplay[2][i].displayStatus2 = null;
        }
        int i = 0;
        while (i < banker_bet_record.length) {
            String bet_title = getResources().getString(R.string.bet_record_num).replace("x", Integer.toString(i + 1));
            if (TextUtils.isEmpty(banker_bet_record[i])) {
                String error_msg = getResources().getString(R.string.record_display_error);
                betRecordDisplay[2][i].betTitle = new SpannableString(bet_title+TITLE_SEPARATOR+error_msg);
                betRecordDisplay[2][i].betTitle.setSpan(new ForegroundColorSpan(Color.LTGRAY), bet_title.length(), bet_title.length()+5, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            } else {
                String[] b_num = banker_bet_record[i].split(Pattern.quote("###"));
                // Both sides of "###" must be present and non-empty.
                if ((b_num.length != 2) || TextUtils.isEmpty(b_num[0]) || TextUtils.isEmpty(b_num[1])) {
                    String error_msg = getResources().getString(R.string.record_display_error);
                    betRecordDisplay[2][i].betTitle = new SpannableString(bet_title+TITLE_SEPARATOR+error_msg);
                    betRecordDisplay[2][i].betTitle.setSpan(new ForegroundColorSpan(Color.LTGRAY), bet_title.length(), bet_title.length()+5, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                } else {
                    String [] num1s = b_num[0].split(Pattern.quote(" "));
                    String [] num2s = b_num[1].split(Pattern.quote(" "));
                    // For example, two bankers allow up to 47 legs; six bankers or 48 legs with
                    // two bankers show the error message.
                    if ((num1s.length > 5) || (num2s.length > (TOTAL_NUMBERS - num1s.length))) {
                        String error_msg = getResources().getString(R.string.record_display_error);
                        betRecordDisplay[2][i].betTitle = new SpannableString(bet_title+TITLE_SEPARATOR+error_msg);
                        betRecordDisplay[2][i].betTitle.setSpan(new ForegroundColorSpan(Color.LTGRAY), bet_title.length(), bet_title.length()+5, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    } else {
                        betRecordDisplay[2][i].betRec1 = new Drawable[num1s.length];
                        betRecordDisplay[2][i].displayStatus1 = new int[num1s.length];
                        betRecordDisplay[2][i].betRec2 = new Drawable[num2s.length];
                        betRecordDisplay[2][i].displayStatus2 = new int[num2s.length];
                        matchNums = 0;
                        for (int j=0; j<num1s.length; j++) {
                            try {
                                resId = getResources().getIdentifier("ball_" + num1s[j], "drawable", getPackageName());
                                ball_image = ResourcesCompat.getDrawable(getResources(), resId, null);
                            } catch (Exception e) {
                                ball_image = ResourcesCompat.getDrawable(getResources(), R.drawable.dummy, null);
                            }
                            betRecordDisplay[2][i].betRec1[j] = ball_image;
                            betRecordDisplay[2][i].displayStatus1[j] = checkMatchNums(num1s[j]);
                        }
                        float num_of_match = matchNums; // banker matches; matchNums is reset below to count the leg matches
                        matchNums = 0;
                        for (int j=0; j<num2s.length; j++) {
                            try {
                                resId = getResources().getIdentifier("ball_" + num2s[j], "drawable", getPackageName());
                                ball_image = ResourcesCompat.getDrawable(getResources(), resId, null);
                            } catch (Exception e) {
                                ball_image = ResourcesCompat.getDrawable(getResources(), R.drawable.dummy, null);
                            }
                            betRecordDisplay[2][i].betRec2[j] = ball_image;
                            betRecordDisplay[2][i].displayStatus2[j] = checkMatchNums(num2s[j]);
                        }
                        // the maximum number of player's numbers that should win prize should not more than 6 - num1s.length
                        matchNums = (matchNums > (6-num1s.length))?(6-num1s.length):matchNums;
                        // Leg matches are capped at six minus the banker count before the banker
                        // matches are added. With two bankers both matched (2.0) and five regular
                        // leg matches (5.0), the legs are capped at 4, so the total is 6.0 and
                        // gives the first prize; with three regular leg matches plus the special
                        // number (3.5) the total is 5.5 and gives the second prize.
                        matchNums += num_of_match;
                        String match_msg = getWinMessage(matchNums);
                        if (TextUtils.isEmpty(match_msg)) {
                            betRecordDisplay[2][i].betTitle = new SpannableString(bet_title);
                        } else {
                            betRecordDisplay[2][i].betTitle = new SpannableString(bet_title+TITLE_SEPARATOR+match_msg);
                            betRecordDisplay[2][i].betTitle.setSpan(new ForegroundColorSpan(Color.LTGRAY), bet_title.length(), bet_title.length()+5, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            if (matchNums > 2.75f) {    // win prize
                                int stringLength = betRecordDisplay[2][i].betTitle.length();
                                betRecordDisplay[2][i].betTitle.setSpan(new ForegroundColorSpan(Color.RED), stringLength-2, stringLength, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            }
                        }
                        // The draw-type character is read at the record's index, which the delete
                        // code keeps in step by shifting it together with the record.
                        String s2 = Character.toString(banker_bet_record_drawtype[i]);
                        if ("M".equals(s2)) {   // manually selected
                            betRecordDisplay[2][i].drawTypeIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu_manual_draw, null);
                        } else {                // auto selected
                            betRecordDisplay[2][i].drawTypeIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu_android_draw, null);
                        }
                    }
                }
            }
            i++;
        }
    }

    /**
     * Returns the display state of one number and adds to matchNums. With no result ready every
     * number is 1, shown normally, and nothing is counted. Otherwise a number that fails to parse
     * or matches nothing is 0 and is dimmed. A match with one of the first six result numbers is 1
     * and adds 1.0, and a match with the last, special number is 2 and adds 0.5.
     */
    private int checkMatchNums (String num_str) {
        int bg_mode = 1;    // 0 = transparent, 1 = normal background, 2 = highlighted background
        if (!resultReady) {
            return bg_mode;
        }
        int num;
        bg_mode = 0;
        try {
            num = Integer.valueOf(num_str);
        } catch (Exception e) {
            return bg_mode;
        }

        for (int k=0; k<resultNums.length; k++) {
            if (num == resultNums[k]) {
                bg_mode = (k < (resultNums.length-1))?1:2;
                // Returns at the first match, so each bet number can add to the score at most
                // once.
                matchNums += (k < (resultNums.length-1))?1.0f:0.5f;
                return bg_mode;
            }
        }
        return bg_mode;
    }

    /**
     * Thresholds sit a quarter between the half-steps the score can take: 6.0 gives the first
     * prize, 5.5 the second, 5.0 the third, 4.5 the fourth, 4.0 the fifth, 3.5 the sixth and 3.0
     * the seventh; anything lower gives the no-win message. It returns an empty string when no
     * result is ready.
     */
    private String getWinMessage (float matches) {
        String winMsg = "";
        if (resultReady) {
            String rec_prefix_msg = getResources().getString(R.string.win_message_rec);
            if (matches > 5.75f) {
                // The "x" in the record message resource is replaced with the prize name.
                winMsg = rec_prefix_msg.replace("x", getResources().getString(R.string.win_msg_first_prize));
            } else if (matches > 5.25f) {
                winMsg = rec_prefix_msg.replace("x", getResources().getString(R.string.win_msg_second_prize));
            } else if (matches > 4.75f) {
                winMsg = rec_prefix_msg.replace("x", getResources().getString(R.string.win_msg_third_prize));
            } else if (matches > 4.25f) {
                winMsg = rec_prefix_msg.replace("x", getResources().getString(R.string.win_msg_fourth_prize));
            } else if (matches > 3.75f) {
                winMsg = rec_prefix_msg.replace("x", getResources().getString(R.string.win_msg_fifth_prize));
            } else if (matches > 3.25f) {
                winMsg = rec_prefix_msg.replace("x", getResources().getString(R.string.win_msg_sixth_prize));
            } else if (matches > 2.75f) {
                winMsg = rec_prefix_msg.replace("x", getResources().getString(R.string.win_msg_seventh_prize));
            } else {
                winMsg = getResources().getString(R.string.no_win_message_rec);
            }
        }
        return winMsg;
    }

    /**
     * The interstitial is shown only if it has already loaded, and the screen then closes as
     * usual.
     */
    @Override
    public void onBackPressed() {
        if (interstitialAd != null) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
        super.onBackPressed();
    }

    // disable overflow menu
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the menu key stops the default menu handling; every other key goes to the base
        // class.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // don't do anything here then the overflow menu is disabled.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Every handled item returns true, including ids not listed in the switch.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Up behaves like back, showing the interstitial first if it has loaded.
            case android.R.id.home: // respond to the action bar's Up/Home button
                if (interstitialAd != null) {
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }
                }
                super.onBackPressed();
                break;
            case R.id.delete_record:
                // invalidateOptionsMenu makes onPrepareOptionsMenu run again and swap the delete
                // icon.
                deleteMode = !deleteMode;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    invalidateOptionsMenu();
                }
                // Refreshing the adapters binds the rows again, which shows or hides each row's
                // delete button; adapters of pages never opened are still null and are skipped.
                if ((single_bet_record.length > 0) && (adapter_singleBet != null)) {
                    adapter_singleBet.notifyDataSetChanged();
                }
                if ((multi_bet_record.length > 0) && (adapter_multiBet != null)) {
                    adapter_multiBet.notifyDataSetChanged();
                }
                if ((banker_bet_record.length > 0) && (adapter_bankerBet != null)) {
                    adapter_bankerBet.notifyDataSetChanged();
                }
                break;
            case R.id.goto_next_draw:
                gotoNextDrawHandler();
                break;
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_betrec, menu);
        return true;
    }

    @Override
    protected boolean onPrepareOptionsPanel(View view, Menu menu) {
        // enable icons in overflow menu through the non-public MenuBuilder API
        if (menu != null) {
            // Reflection is only tried on menus of this class name, and getDeclaredMethod finds
            // only methods declared on that exact class.
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                try {
                    Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                } catch (Exception e) {
                    // icons stay hidden
                }
            }
        }
        return super.onPrepareOptionsPanel(view, menu);
    }

    /**
     * The icon follows deleteMode, so the menu shows whether delete mode is on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.delete_record);
        if (deleteMode) {
            item.setIcon(R.drawable.ic_menu_delete_open);
        } else {
            item.setIcon(R.drawable.ic_menu_delete);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Offers to move the saved bets to the next draw. The stored next draw number, date and stop
     * time must all be valid and the computed time must lie in the future; otherwise an error
     * dialog is shown. If the saved draw number already equals the next one, an information dialog
     * is shown instead.
     */
    private void gotoNextDrawHandler() {
        final AlertDialog dialog = new AlertDialog.Builder(BetRecordActivity.this, R.style.DialogStyle).create();
        final DialogUtil dUtil = new DialogUtil(BetRecordActivity.this);
        final SharedPreferences sp = getSharedPreferences("com.welrodor.mark6draw_preferences", MODE_PRIVATE);
        final String next_draw_num = sp.getString(getResources().getString(R.string.next_draw_num_key), "");
        String next_draw_date = sp.getString(getResources().getString(R.string.next_draw_date_key), "");
        String next_draw_stoptime = sp.getString(getResources().getString(R.string.next_draw_stoptime_key), "");
        boolean isNotAnAvailableTime = false;
        // The next draw number must be two digit groups separated by a slash.
        if ((TextUtils.isEmpty(next_draw_num)) || !next_draw_num.matches("\\d+(/)\\d+")) {
            isNotAnAvailableTime = true;
        }
        final long goalTime;
        // A goalTime of 0 marks the next draw as unusable and leads to the error dialog.
        if (isNotAnAvailableTime || (TextUtils.isEmpty(next_draw_stoptime) || TextUtils.isEmpty(next_draw_date))) {
            goalTime = 0;
        } else {
            // The stop time's first token carries the part of day checked below, and its second
            // token the clock time.
            String [] stoptime_parts = next_draw_stoptime.split("\\s+");
            String [] date_parts = next_draw_date.split("\\s+");
            // The date must be d/M/y digits and the second token of the stop time must be H:mm
            // digits. A string without a space makes stoptime_parts[1] throw here.
            if (TextUtils.isEmpty(date_parts[0]) || TextUtils.isEmpty(stoptime_parts[1]) || !date_parts[0].matches("\\d+(/)\\d+(/)\\d+") || !stoptime_parts[1].matches("\\d+(:)\\d+")) {
                goalTime = 0;
            } else {
                long goalTime_temp;
                try {
                    // A leading zero is added to the clock time, so "9:15" becomes "09:15" to fit
                    // the HH:mm pattern.
                    String date_time = date_parts[0] + " 0" + stoptime_parts[1];
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                    // The date and time are read as local times at a fixed UTC+8 offset,
                    // independent of the device time zone.
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT+0800"));
                    goalTime_temp = sdf.parse(date_time).getTime();
                    // 20 minutes is 1000 * 60 * 20 = 1,200,000 ms added after the stop time.
                    goalTime_temp += (1000 * 20 * 60);            // add 20 minutes margin
                    if (stoptime_parts[0].contains("晚上")) {
                        goalTime_temp += (1000 * 60 * 60 * 12);    // move another 12 hours if it is at 晚上 which is PM
                    }
                } catch (Exception e) {
                    // Any parse failure leaves goalTime at 0, which leads to the error dialog.
                    goalTime_temp = 0;
                }
                goalTime = goalTime_temp;
            }
        }
        // Only a time still in the future allows the move.
        if ((goalTime > 0) && (goalTime > System.currentTimeMillis())) {
            if (draw_number.equals(next_draw_num)) {
                dUtil.displayDialog(dialog,
                        ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu_nextdraw, null),
                        getString(R.string.refresh_draw_num),
                        getString(R.string.saved_drawnum_already_new),
                        getString(R.string.cancel), null,
                        new Runnable() {
                            @Override
                            public void run() {
                                // do nothing
                            }
                        },
                        null);
            } else {
                // The confirmation resource has "x" for the next draw number and "y" for the
                // current one.
                String confirmation_msg = getResources().getString(R.string.refresh_drawnum_confirmation).replace("x", next_draw_num).replace("y", draw_number);
                dUtil.displayDialog(dialog,
                        ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu_nextdraw, null),
                        getString(R.string.refresh_draw_num),
                        confirmation_msg,
                        getString(R.string.confirm), getString(R.string.cancel),
                        new Runnable() {
                            @Override
                            public void run() {
                                // schedule the results alarm through the service
                                Intent i = new Intent(BetRecordActivity.this, SetRtcAlarmMgrSrv.class);
                                i.putExtra("com.welrodor.mark6draw.Rtc_Schedule_Time_Key", goalTime);
                                startService(i);

                                // The new draw number and the results time are saved together with
                                // commit(), which writes them right away, before the restart below
                                // reloads the screen from preferences.
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putString(getResources().getString(R.string.savebet_draw_num_key), next_draw_num);
                                editor.putLong(getResources().getString(R.string.get_results_time_key), goalTime);
                                editor.commit();
                                dUtil.displayToast(
                                        ResourcesCompat.getDrawable(getResources(), R.drawable.tickicon, null),
                                        getString(R.string.refresh_drawnum_done));
                                // Recorded for the analytics event logged in onDestroy.
                                bringToNextUsed = true;
                                finish();
                                startActivity(getIntent());
                                overridePendingTransition(0, 0);
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                // do nothing
                            }
                        });
            }
        } else {
            dUtil.displayDialog(dialog,
                    ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu_nextdraw, null),
                    getString(R.string.refresh_draw_num),
                    getString(R.string.refresh_drawnum_error),
                    getString(R.string.cancel), null,
                    new Runnable() {
                        @Override
                        public void run() {
                            // do nothing
                        }
                    },
                    null);
        }
    }

    /**
     * Asks before deleting. The message resource has "x" for the 1-based record number and "y" for
     * the kind of entry, which is chosen from the page.
     */
    private void deleteConfirmDialog (final int page, final int item) {
        String msg = getString(R.string.delete_confirmation_msg).replace("x", Integer.toString(item+1));
        String entry_name = getString(R.string.single_entry);
        if (page == 2) {
            entry_name = getString(R.string.banker_entry);
        } else if (page == 1) {
            entry_name = getString(R.string.multi_entry);
        }
        msg = msg.replace("y", entry_name);
        final AlertDialog dialog = new AlertDialog.Builder(BetRecordActivity.this, R.style.DialogStyle).create();
        final DialogUtil dUtil = new DialogUtil(BetRecordActivity.this);
        dUtil.displayDialog(dialog,
                ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu_delete, null),
                getString(R.string.delete),
                msg,
                getString(R.string.confirm), getString(R.string.cancel),
                new Runnable() {
                    @Override
                    public void run() {
                        // The counter is only reported in onDestroy.
                        deleteBetRecord (page, item);
                        deletedEntries++;
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        // do nothing
                    }
                });
    }

    /**
     * Removes one record from a page by copying every other record in order into a shorter array;
     * for records A, B and C with target 1 the copy skips B and gives A and C. The draw types are
     * then shifted, the page's display data rebuilt, one adapter item removed and every saved key
     * of that kind rewritten.
     */
    private void deleteBetRecord (int page, int target) {
        int i;
        String [] prev_record = null;
        switch (page) {
            case 0: // single
                prev_record = single_bet_record;
                break;
            case 1: // multi
                prev_record = multi_bet_record;
                break;
            case 2: // banker
                prev_record = banker_bet_record;
                break;
            default:
                break;
        }
        if ((prev_record != null) && (prev_record.length > 0) ) {
            int record_num = prev_record.length - 1;
            int j = 0;
            String [] temp = new String[record_num];
            for (i=0; i<record_num; i++) {
                if (j < prev_record.length) {
                    if (j == target) {
                        j++;
                    }
                    temp[i] = prev_record[j++];
                }
            }

            // Starts at the single-bet maximum; the multiple and banker branches replace it with
            // their own maximum.
            int clearLimit = BetRecordOper.MAX_NUM_OF_SAVE_SINGLE;
            SharedPreferences.Editor editor = sp.edit();
            switch (page) {
                case 0: // single
                    this.single_bet_record = new String[record_num];
                    System.arraycopy(temp, 0, this.single_bet_record, 0, record_num);
                    // Shifts the draw types left from the removed index so each one stays at the
                    // same index as its record.
                    for (i=target; i<(single_bet_record_drawtype.length-1); i++) {
                        single_bet_record_drawtype[i] = single_bet_record_drawtype[i+1];
                    }
                    // The display data is rebuilt before the adapter refresh, so the rows that are
                    // bound again read the shifted records.
                    buildBetRecordDisplay_Single();
                    if (adapter_singleBet != null) {
                        // All items are the same marker string, so removing the one at the target
                        // position just shortens the list by one.
                        adapter_singleBet.remove(adapter_singleBet.getItem(target));
                        adapter_singleBet.notifyDataSetChanged();
                    }
                    // With no records left the list is swapped for the empty-page message.
                    if (record_num == 0) {
                        if ((betMsgView_pageSingle != null) && (betListView_pageSingle != null)) {
                            betMsgView_pageSingle.setText(R.string.no_bet_record_msg);
                            betMsgView_pageSingle.setVisibility(View.VISIBLE);
                            betListView_pageSingle.setVisibility(View.GONE);
                        }
                    }
                    // Each kept record is written back with its DRAWTYPE tag at keys 0 to count-1,
                    // and every higher key up to the maximum is set to null, which removes it, so
                    // getAllBetRecords stops at the new end.
                    for (i=0; i<clearLimit; i++) {
                        if (i < record_num) {
                            editor.putString(getResources().getString(R.string.save_single_key) + Integer.toString(i), "DRAWTYPE=" + Character.toString(single_bet_record_drawtype[i]) + single_bet_record[i]);
                        } else {
                            editor.putString(getResources().getString(R.string.save_single_key) + Integer.toString(i), null);
                        }
                    }
                    // The stored count is updated to match the rewritten keys.
                    editor.putInt(getResources().getString(R.string.num_of_save_single_key), record_num);
                    editor.commit();
                    break;
                case 1: // multi
                    this.multi_bet_record = new String[record_num];
                    System.arraycopy(temp, 0, this.multi_bet_record, 0, record_num);
                    for (i=target; i<(multi_bet_record_drawtype.length-1); i++) {
                        multi_bet_record_drawtype[i] = multi_bet_record_drawtype[i+1];
                    }
                    // Same steps as the single-bet branch, for multiple bets.
                    buildBetRecordDisplay_Multi();
                    if (adapter_multiBet != null) {
                        adapter_multiBet.remove(adapter_multiBet.getItem(target));
                        adapter_multiBet.notifyDataSetChanged();
                    }
                    if (record_num == 0) {
                        if ((betMsgView_pageMulti != null) && (betListView_pageMulti != null)) {
                            betMsgView_pageMulti.setText(R.string.no_bet_record_msg);
                            betMsgView_pageMulti.setVisibility(View.VISIBLE);
                            betListView_pageMulti.setVisibility(View.GONE);
                        }
                    }
                    clearLimit = BetRecordOper.MAX_NUM_OF_SAVE_MULTI;
                    for (i=0; i<clearLimit; i++) {
                        if (i < record_num) {
                            editor.putString(getResources().getString(R.string.save_multi_key) + Integer.toString(i), "DRAWTYPE=" + Character.toString(multi_bet_record_drawtype[i]) + multi_bet_record[i]);
                        } else {
                            editor.putString(getResources().getString(R.string.save_multi_key) + Integer.toString(i), null);
                        }
                    }
                    editor.putInt(getResources().getString(R.string.num_of_save_multi_key), record_num);
                    editor.commit();
                    break;
                case 2: // banker
                    this.banker_bet_record = new String[record_num];
                    System.arraycopy(temp, 0, this.banker_bet_record, 0, record_num);
                    for (i=target; i<(banker_bet_record_drawtype.length-1); i++) {
                        banker_bet_record_drawtype[i] = banker_bet_record_drawtype[i+1];
                    }
                    // Same steps as the single-bet branch, for banker bets.
                    buildBetRecordDisplay_Banker();
                    if (adapter_bankerBet != null) {
                        adapter_bankerBet.remove(adapter_bankerBet.getItem(target));
                        adapter_bankerBet.notifyDataSetChanged();
                    }
                    if (record_num == 0) {
                        if ((betMsgView_pageBanker != null) && (betListView_pageBanker != null)) {
                            betMsgView_pageBanker.setText(R.string.no_bet_record_msg);
                            betMsgView_pageBanker.setVisibility(View.VISIBLE);
                            betListView_pageBanker.setVisibility(View.GONE);
                        }
                    }
                    clearLimit = BetRecordOper.MAX_NUM_OF_SAVE_BANKER;
                    for (i=0; i<clearLimit; i++) {
                        if (i < record_num) {
                            editor.putString(getResources().getString(R.string.save_banker_key) + Integer.toString(i), "DRAWTYPE=" + Character.toString(banker_bet_record_drawtype[i]) + banker_bet_record[i]);
                        } else {
                            editor.putString(getResources().getString(R.string.save_banker_key) + Integer.toString(i), null);
                        }
                    }
                    editor.putInt(getResources().getString(R.string.num_of_save_banker_key), record_num);
                    editor.commit();
                    break;
                default:
                    break;
            }
            // Confirms the delete with a toast.
            final DialogUtil dUtil = new DialogUtil(BetRecordActivity.this);
            dUtil.displayToast(
                    ResourcesCompat.getDrawable(getResources(), R.drawable.tickicon, null),
                    getString(R.string.delete_record_done));
        }
    }

    /**
     * Builds the four pages on demand: three bet lists and the result page. Page views are kept in
     * activity fields, so a page the pager drops is built again from the same views; only the bet
     * list adapters persist, and a new result adapter is made each time.
     */
    private class BetRecordPagerAdapter extends PagerAdapter {

        public BetRecordPagerAdapter(){
            super();
        }

        @Override
        public void startUpdate(ViewGroup container) {
            // do nothing here
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View layout = null;

            switch (position) {
                case 0: // single bet pages
                    // The page is inflated only once; later calls reuse the cached views.
                    if ((betListView_pageSingle == null) || (betMsgView_pageSingle == null)) {
                        layout_pageSingle = getLayoutInflater().inflate(R.layout.bet_record_fragment, null);
                        betListView_pageSingle = (ExpandableHeightListView) layout_pageSingle.findViewById(R.id.BetRecordList);
                        betMsgView_pageSingle = (TextView) layout_pageSingle.findViewById(R.id.NoBetRecordMsg);
                    }
                    // The adapter list gets one marker per record, so the row count equals the
                    // record count.
                    if (single_bet_record.length > 0) {
                        String [] bet_category = new String[single_bet_record.length];
                        Arrays.fill(bet_category, THIS_IS_SINGLE_BET);
                        if (footerSingle != null) {
                            // Removing the header first stops it being added twice when the page
                            // is built again.
                            betListView_pageSingle.removeHeaderView(footerSingle);
                            betListView_pageSingle.addHeaderView(footerSingle, null, false);
                        }
                        if (adapter_singleBet == null) {
                            // Created once; after that the list's contents change only through
                            // deleteBetRecord removing items.
                            adapter_singleBet = new BetRecordAdapter(BetRecordActivity.this, R.layout.bet_record_listview, new ArrayList<>(Arrays.asList(bet_category)));
                        }
                        betListView_pageSingle.setAdapter(adapter_singleBet);
                        betListView_pageSingle.setClickable(false);      // not clickable
                        betListView_pageSingle.setVisibility(View.VISIBLE);
                        betListView_pageSingle.setExpanded(true);
                        betMsgView_pageSingle.setVisibility(View.GONE);
                    } else {
                        // With no records the list is hidden and a message is shown instead.
                        betMsgView_pageSingle.setText(R.string.no_bet_record_msg);
                        betMsgView_pageSingle.setVisibility(View.VISIBLE);
                        betListView_pageSingle.setVisibility(View.GONE);
                    }
                    ((ViewPager) container).addView(layout_pageSingle, 0);
                    layout = layout_pageSingle;
                    break;
                case 1: // multi bet pages
                    if ((betListView_pageMulti == null) || (betMsgView_pageMulti == null)) {
                        layout_pageMulti = getLayoutInflater().inflate(R.layout.bet_record_fragment, null);
                        betListView_pageMulti = (ExpandableHeightListView) layout_pageMulti.findViewById(R.id.BetRecordList);
                        betMsgView_pageMulti = (TextView) layout_pageMulti.findViewById(R.id.NoBetRecordMsg);
                    }
                    // Same steps as the single-bet page, for multiple bets.
                    if (multi_bet_record.length > 0) {
                        String [] bet_category = new String[multi_bet_record.length];
                        Arrays.fill(bet_category, THIS_IS_MULTI_BET);
                        if (footerMulti != null) {
                            betListView_pageMulti.removeHeaderView(footerMulti);
                            betListView_pageMulti.addHeaderView(footerMulti, null, false);
                        }
                        if (adapter_multiBet == null) {
                            adapter_multiBet = new BetRecordAdapter(BetRecordActivity.this, R.layout.bet_record_listview, new ArrayList<>(Arrays.asList(bet_category)));
                        }
                        betListView_pageMulti.setAdapter(adapter_multiBet);
                        betListView_pageMulti.setClickable(false);      // not clickable
                        betListView_pageMulti.setVisibility(View.VISIBLE);
                        betListView_pageMulti.setExpanded(true);
                        betMsgView_pageMulti.setVisibility(View.GONE);
                    } else {
                        betMsgView_pageMulti.setText(R.string.no_bet_record_msg);
                        betMsgView_pageMulti.setVisibility(View.VISIBLE);
                        betListView_pageMulti.setVisibility(View.GONE);
                    }
                    ((ViewPager) container).addView(layout_pageMulti, 0);
                    layout = layout_pageMulti;
                    break;
                case 2: // banker bet pages
                    if ((betListView_pageBanker == null) || (betMsgView_pageBanker == null)) {
                        layout_pageBanker = getLayoutInflater().inflate(R.layout.bet_record_fragment, null);
                        betListView_pageBanker = (ExpandableHeightListView) layout_pageBanker.findViewById(R.id.BetRecordList);
                        betMsgView_pageBanker = (TextView) layout_pageBanker.findViewById(R.id.NoBetRecordMsg);
                    }
                    // Same steps as the single-bet page, for banker bets.
                    if (banker_bet_record.length > 0) {
                        String [] bet_category = new String[banker_bet_record.length];
                        Arrays.fill(bet_category, THIS_IS_BANKER_BET);
                        if (footerBanker != null) {
                            betListView_pageBanker.removeHeaderView(footerBanker);
                            betListView_pageBanker.addHeaderView(footerBanker, null, false);
                        }
                        if (adapter_bankerBet == null) {
                            adapter_bankerBet = new BetRecordAdapter(BetRecordActivity.this, R.layout.bet_record_listview, new ArrayList<>(Arrays.asList(bet_category)));
                        }
                        betListView_pageBanker.setAdapter(adapter_bankerBet);
                        betListView_pageBanker.setClickable(false);      // not clickable
                        betListView_pageBanker.setVisibility(View.VISIBLE);
                        betListView_pageBanker.setExpanded(true);
                        betMsgView_pageBanker.setVisibility(View.GONE);
                    } else {
                        betMsgView_pageBanker.setText(R.string.no_bet_record_msg);
                        betMsgView_pageBanker.setVisibility(View.VISIBLE);
                        betListView_pageBanker.setVisibility(View.GONE);
                    }
                    ((ViewPager) container).addView(layout_pageBanker, 0);
                    layout = layout_pageBanker;
                    break;
                // The result page shows a single row with the result table when a result is ready,
                // or a message when it is not.
                case 3: // draw results
                    if ((betListView_pageResult == null) || (betMsgView_pageResult == null)) {
                        layout_pageResult = getLayoutInflater().inflate(R.layout.bet_record_fragment, null);
                        betListView_pageResult = (ExpandableHeightListView) layout_pageResult.findViewById(R.id.BetRecordList);
                        betMsgView_pageResult = (TextView) layout_pageResult.findViewById(R.id.NoBetRecordMsg);
                    }
                    if (resultReady) {
                        // A new adapter is made each time the page is built; its single marker
                        // makes getBetRecordView draw the result table.
                        ArrayAdapter<String> adapter = new BetRecordAdapter(BetRecordActivity.this, R.layout.bet_record_listview, new ArrayList<>(Arrays.asList(DRAW_RESULTS_INDICATOR)));
                        betListView_pageResult.setAdapter(adapter);
                        betListView_pageResult.setClickable(false);      // not clickable
                        betListView_pageResult.setVisibility(View.VISIBLE);
                        betListView_pageResult.setExpanded(true);
                        betMsgView_pageResult.setVisibility(View.GONE);
                    } else {
                        betMsgView_pageResult.setText(R.string.no_draw_result);
                        betMsgView_pageResult.setVisibility(View.VISIBLE);
                        betListView_pageResult.setVisibility(View.GONE);
                    }
                    ((ViewPager) container).addView(layout_pageResult, 0);
                    layout = layout_pageResult;
                    break;
                default:
                    // do nothing
            }
            // Positions other than 0 to 3 return null.
            return layout;
        }

        /**
         * Only detaches the view; the cached fields keep it for reuse.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // Equals the number of page titles, set in onCreate.
            return num_page_view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is represented by its own view.
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps the index inside the title array.
            return (page_titles[position % num_page_view]);
        }

        @Override
        public Parcelable saveState() {
            // Returns no saved state, so the pages are always built from the activity's current
            // data.
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public void finishUpdate(ViewGroup container) {
        }
    }
}
