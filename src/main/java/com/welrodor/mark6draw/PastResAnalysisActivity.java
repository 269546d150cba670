/*
 * Computes and shows statistics over stored draw results in a seven-page tabbed pager: the record
 * list, per-number counts, colour, range-bucket and odd/even totals, draws since each number last
 * appeared, and six-number hot and cool picks. onResume starts the first load through
 * populatePastResults, which parses a shared-preference string with readPastResultsRecord; if that
 * string is empty it starts GetPastResultsSrv and waits for a local broadcast before trying again.
 * After a parse, resultsAnalysis fills sorted arrays held in fields, buildDisplayPages attaches a
 * PagerAdapter whose pages wrap ResAnalysisListAdapter lists that read those arrays by row
 * position, and the banner and interstitial ads load. The options menu changes the period by
 * copying the first quarter, half or all of pastResultsMaster into pastResults and rerunning the
 * analysis from a posted Runnable.
 */
package com.welrodor.mark6draw;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

public class PastResAnalysisActivity extends AppCompatActivity {

    /**
     * Count of numbers in each hot pick and in each cool pick; it is one fewer than
     * NUM_OF_BALLS_DRAW, so the seventh ball image of a suggestion row is hidden.
     */
    private static final int SUGGESTION_TOTAL = 6;
    /**
     * Numbers in each stored result; a record whose number field does not split into exactly this
     * many parts is left unparsed, and it also sizes the nums and balls arrays of every record.
     */
    private static final int NUM_OF_BALLS_DRAW = 7;
    /**
     * Highest number; every per-number array is indexed by number minus 1, so index 0 is number 1
     * and index 48 is number 49.
     */
    private static final int TOTAL_NUMBERS = 49;
    /**
     * Threshold for a result's sum: a sum at or above it gets the big-sum icon, a lower sum gets
     * the small-sum icon.
     */
    private static final int MEDIAN = 175;
    /**
     * Marker strings that fill every item of a list adapter. ResAnalysisListAdapter compares the
     * first item against them to decide which array a row reads, so each value must differ from
     * the others.
     */
    private static final String THIS_IS_COLOR_ANALYSIS = "This is color analysis";
    private static final String THIS_IS_NUM_ANALYSIS = "This is number analysis";
    private static final String THIS_IS_PAST_RESULT = "This is past result";
    private static final String THIS_IS_BIGSMALL_ANALYSIS = "This is big/small analysis";
    private static final String THIS_IS_ODDEVEN_ANALYSIS = "This is odd/even analysis";
    private static final String THIS_IS_LAST_DRAWOUT_ANALYSIS = "This is last drawout analysis";
    private static final String THIS_IS_COOL_HOT_SUGGESTION = "This is cool hot suggestion";
    /**
     * View id names of the seven ball images in a result row, resolved by name when a row is
     * inflated; their order is the order in which a record's numbers are shown.
     */
    private static final String PAST_RESULT_BALL_IMAGE_ID[] = {
            "PastResultNumsBall1",
            "PastResultNumsBall2",
            "PastResultNumsBall3",
            "PastResultNumsBall4",
            "PastResultNumsBall5",
            "PastResultNumsBall6",
            "PastResultNumsBall7"
    };

    /**
     * Loading message, pager and tabs; they switch together, with the message, spinner and
     * progress container shown while loading and the pager and tabs shown once the pages are
     * ready.
     */
    private TextView  tv = null;
    private ViewPager vp = null;
    private TabLayout tpi = null;
    /**
     * Tab titles from a string array; its length becomes num_page_view, and instantiateItem has
     * cases for positions 0 to 6 only.
     */
    private String[]    page_titles = null;
    private int num_page_view = 7;
    /**
     * How many records, counted from index 0 of pastResultsMaster, the current period covers; it
     * sizes pastResults on a period change and appears in the subtitle and page titles.
     */
    private int numOfResults = 0;

    private ResAnalysisPagerAdapter resAnalysisAdapter = null;

    private ProgressBar pb;
    private LinearLayout pv;

    /**
     * One list adapter per page. A null adapter is created again by the next instantiateItem for
     * that page, which is how processResultPeriod gets lists with new item counts for the adapters
     * it clears.
     */
    private ArrayAdapter<String> adapter_pastResults          = null;
    private ArrayAdapter<String> adapter_numAnalysis          = null;
    private ArrayAdapter<String> adapter_colorAnalysis        = null;
    private ArrayAdapter<String> adapter_bigSmallAnalysis     = null;
    private ArrayAdapter<String> adapter_oddEvenAnalysis      = null;
    private ArrayAdapter<String> adapter_lastDrawoutAnalysis  = null;
    private ArrayAdapter<String> adapter_coolHotSuggestion    = null;

    /**
     * Runs processResultPeriod on the main thread; onDestroy removes any pending post so it cannot
     * run after the activity is destroyed.
     */
    private Handler switchPeriodHandler = new Handler();
    private SharedPreferences sp;

    /**
     * Both ads are created only after the pages are first shown; until then they stay null and the
     * lifecycle methods and back handling skip them.
     */
    private AdView adView = null;
    private InterstitialAd interstitialAd = null;

    /**
     * Connectivity listener, registered in onCreate and unregistered in onDestroy; it only changes
     * the loading message and the spinner.
     */
    private BroadcastReceiver networkStateIntentReceiver;

    /**
     * Pixel width shared by a bar and its value text, set by buildDisplayPages before any row is
     * drawn.
     */
    private int analysisBarValueWidth = 0;
    /**
     * Header view for the record list on page 0; inflated once in onCreate and attached again each
     * time that page is built.
     */
    private View past_res_footer = null;

    /*
    Statistics of each analysis page, sorted by their values in descending order.
     */

    private analysisListLayout num_analysis_sorted[] = new analysisListLayout[TOTAL_NUMBERS];         // Numbers 1 to 49
    /**
     * These arrays have fixed sizes set here; resultsAnalysis puts a new object in every slot on
     * each run, sorted so slot 0 holds the largest value, and list rows read them by position.
     */
    private analysisListLayout color_analysis_sorted[] = new analysisListLayout[3];                   // Red, Green, Blue
    private analysisListLayout bigsmall_analysis_sorted[] = new analysisListLayout[5];                // 1-9, 10-19, 20-29, 30-39, 40-49
    private analysisListLayout oddeven_analysis_sorted[] = new analysisListLayout[2];                 // Odd, Even
    private analysisListLayout last_drawout_analysis_sorted[] = new analysisListLayout[TOTAL_NUMBERS];   // Numbers 1 to 49

    /**
     * Records the analysis and the lists currently use: the full parse at first, later the first
     * numOfResults entries copied from pastResultsMaster.
     */
    private pastResultRecord pastResults[] = null;
    /**
     * Full set of parsed records, kept apart from pastResults so a shorter period can be cut from
     * it and the long period restored later.
     */
    private pastResultRecord pastResultsMaster[] = null;

    /**
     * Two pseudo-records after resultsAnalysis: index 0 holds the hot picks and index 1 the cool
     * picks, each with its label in draw_date and six drawables in balls.
     */
    private pastResultRecord cool_hot_suggetion[] = null;

    /**
     * Inflated page views and their child widgets, one entry per pager position, kept so a page
     * instantiated again reuses its view instead of inflating a new one.
     */
    private View[] pageView = null;
    private pageComposition[] pageLayout = null;
    private ActionBar actionbar = null;
    /**
     * Reported in the analytics event from onDestroy; each is set when the short or mid period is
     * chosen and stays set for the rest of the activity's life.
     */
    private boolean midTermStatUsed = false;
    private boolean shortTermStatUsed = false;

    /**
     * Tracks whether onPastResultUpdated is registered, so register and unregister calls stay
     * paired across populatePastResults, onResume, onPause and onDestroy.
     */
    private boolean pastResultReceiverRegistered = false;
    /**
     * Set only once the pages are first built; while it is false, each onResume either tries the
     * load again or waits for the broadcast.
     */
    private boolean populatePastResultsSuccess = false;

    /**
     * Receives the local broadcast sent when the past results are updated and runs the whole load
     * again; if the stored string is still empty, that starts another fetch.
     */
    private BroadcastReceiver onPastResultUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            populatePastResults();
        }
    };

    /**
     * Below here defines the data record format of the analysis list display page content
     */
    private class pastResultRecord {
        /**
         * One parsed draw. Its fields keep their empty defaults when the stored record is
         * malformed, and an empty draw_date is what makes the list hide that record.
         */
        String draw_num;
        String draw_date;
        Drawable sum_big_small_icon;
        /**
         * Sum of the numbers that parsed; a number that fails to parse adds nothing to it.
         */
        int sum;
        /**
         * Numbers in stored order; 0 marks a number that did not parse.
         */
        int nums[];
        Drawable balls[];
        String firstprize_amt;
        String firstprize_win_unit;
        String secondprize_amt;
        String secondprize_win_unit;
        String thirdprize_amt;
        String thirdprize_win_unit;
        pastResultRecord() {
            draw_num = "";
            draw_date = "";
            sum_big_small_icon = null;
            sum = 0;
            nums = new int[NUM_OF_BALLS_DRAW];
            balls = new Drawable[NUM_OF_BALLS_DRAW];
            firstprize_amt = "";
            firstprize_win_unit = "";
            secondprize_amt = "";
            secondprize_win_unit = "";
            thirdprize_amt = "";
            thirdprize_win_unit = "";
        }
    }
    /**
     * One row of an analysis page: the icon, the count shown as text, and the bar length relative
     * to the top row.
     */
    private class analysisListLayout {
        Drawable    ball;
        int         value;
        /**
         * A fraction from 0 to 1; for example a count of 30 under a top count of 40 gives 0.75.
         */
        float       bar_length;
        analysisListLayout() {
            ball = null;
            value = 0;
            bar_length = 0;
        }
    }

    /**
     * Below here defines the component composition of the analysis list display page content
     */
    private class pageComposition {
        /**
         * Widgets of one page, all taken from the same fragment layout. Page 0 and the suggestion
         * page use the pastResults list; the analysis pages use pastResAnalysis inside the card
         * with the title; noRecords replaces them when there is nothing to show.
         */
        TextView                pastResAnalysisTitle;
        ExpandableHeightListView pastResults;
        ExpandableHeightListView pastResAnalysis;
        CardView                pastResAnalysisCardBkgd;
        TextView                noRecords;
        pageComposition() {
            pastResAnalysisTitle = null;
            pastResults = null;
            pastResAnalysis = null;
            pastResAnalysisCardBkgd = null;
            noRecords = null;
        }
    }











    /**
     * Reads the past results stored in the shared preferences through "readPastResultsRecord()".
     * If none are available yet, it waits for GetPastResultsSrv to fetch them; otherwise the
     * results are analyzed by "resultsAnalysis()", the display pages are built by
     * "buildDisplayPages()" and the ads are loaded.
     */
    private void populatePastResults() {

        // Read the previous results (historical records)
        readPastResultsRecord();

        // pastResults stays null only when the stored string is empty, because
        // readPastResultsRecord creates the array whenever it finds any text.
        if (pastResults == null) {
            // Registering here lets the service's completion broadcast call this method again; the
            // flag prevents registering the same receiver twice.
            if (pastResultReceiverRegistered == false) {
                LocalBroadcastManager.getInstance(this).registerReceiver((onPastResultUpdated),
                        new IntentFilter(Util.PastResultStatus.PAST_RESULT_UPDATED));
                pastResultReceiverRegistered = true;
            }

            // NOT_READY is checked in onResume to mean a fetch is still running, so onResume should
            // wait for the broadcast.
            Util.PastResultStatus.setPastResultStatus(Util.PastResultStatus.NOT_READY);
            // The service is started every time the stored string is found empty, including on a
            // retry after a broadcast.
            startService(new Intent(PastResAnalysisActivity.this, GetPastResultsSrv.class));
        }
        else {
            // Analyze the past results for statistic including hot suggestion among the numbers
            resultsAnalysis();

            // Generate the page for display out the results
            buildDisplayPages();

            // At this point resultsAnalysis has filled the arrays that the page adapters read; the
            // loading views give way to the pager and tabs.
            tv.setVisibility(View.GONE);
            pb.setVisibility(View.GONE);
            pv.setVisibility(View.GONE);
            vp.setVisibility(View.VISIBLE);
            tpi.setVisibility(View.VISIBLE);

            // Makes onPrepareOptionsMenu run again; it now finds the pager visible and shows the
            // three period items.
            invalidateOptionsMenu();

            // The subtitle shows the number of records in the current period, which is all records
            // on the first load.
            if(actionbar != null) {
                actionbar.setSubtitle(String.format(getResources().getString(R.string.past_results_subtitle),
                        Integer.toString(this.numOfResults)));
            }

            /**
             * Load the banner ad and the interstitial ad
             */
            adView = new AdView(this);
            // The banner listener makes the ad container visible only after an ad has loaded.
            if (adView != null) {
                final LinearLayout adLayout = (LinearLayout) findViewById(R.id.AdViewPastResult);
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

                AdRequest adRequest = new AdRequest.Builder().build();
                // The banner request is sent once per successful load; onResume and onPause then
                // resume and pause the same AdView.
                adView.loadAd(adRequest);
            }

            // The interstitial is only loaded here; it is shown when the user leaves by back or
            // home, and only if it has finished loading by then.
            interstitialAd = new InterstitialAd(this);
            if (interstitialAd != null) {
                interstitialAd.setAdUnitId(getResources().getString(R.string.ad_unit_id_popup));
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        if (interstitialAd.isLoaded()) {
                        }
                    }
                });
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);
            }

            // Stops later onResume calls from running the load again.
            populatePastResultsSuccess = true;
        }
    }












    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The same preference file is opened again in readPastResultsRecord before each read.
        sp = getSharedPreferences("com.welrodor.mark6draw_preferences", MODE_PRIVATE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.res_analysis_main);

        // Starts in the loading state: message, spinner and container visible, pager and tabs gone
        // until populatePastResults succeeds.
        tv = (TextView) findViewById(R.id.PastResultsNotReadyMsg);
        vp = (ViewPager) findViewById(R.id.ResAnalysisPager);
        tpi = (TabLayout) findViewById(R.id.ResAnalysisPageIndicator);
        pb = (ProgressBar) findViewById(R.id.ProgressingIcon);
        pv = (LinearLayout) findViewById(R.id.ProgressingView);

        tv.setText(R.string.processing);
        pb.setVisibility(View.VISIBLE);
        tv.setVisibility(View.VISIBLE);
        pv.setVisibility(View.VISIBLE);
        vp.setVisibility(View.GONE);
        tpi.setVisibility(View.GONE);

        // With no connected active network the message reads no_network and the spinner is hidden;
        // onResume still runs the load, since results may already be stored.
        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
            if (isConnected == false) {
                tv.setText(R.string.no_network);
                pb.setVisibility(View.GONE);
            }
        }
        else {
            tv.setText(R.string.no_network);
            pb.setVisibility(View.GONE);
        }

        IntentFilter networkStateFilter = new IntentFilter();
        networkStateFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // On each connectivity change this sets the message and spinner to match the new state; it
        // does not start a fetch itself.
        networkStateIntentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Registering for this sticky action delivers the last broadcast at once;
                // isInitialStickyBroadcast filters that one out, so only later changes update the
                // message.
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) &&
                        (!isInitialStickyBroadcast())) {
                    ConnectivityManager cm =
                            (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

                    if (cm != null) {
                        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
                        if (isConnected == false) {
                            tv.setText(R.string.no_network);
                            pb.setVisibility(View.GONE);
                        }
                        else {
                            tv.setText(R.string.processing);
                            pb.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        tv.setText(R.string.no_network);
                        pb.setVisibility(View.GONE);
                    }
                }
            }
        };
        // Registered for the activity's whole life; onDestroy removes it.
        registerReceiver(networkStateIntentReceiver, networkStateFilter);

        // The page count follows the title array.
        page_titles = getResources().getStringArray(R.array.past_results_pager_title_array);
        num_page_view = page_titles.length;

        Toolbar toolbar = (Toolbar) findViewById(R.id.resanalysis_toolbar);
        if (toolbar != null) {
            // Elevation can only be set from Lollipop on; 0 removes the toolbar's shadow.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                toolbar.setElevation(0);
            }
            // After this, actionbar stays null only if the toolbar view is missing, and the
            // subtitle code checks for that.
            setSupportActionBar(toolbar);
            actionbar = getSupportActionBar();
            if(actionbar != null) {
                actionbar.setDisplayHomeAsUpEnabled(true);  // show back button
            }
        }

        // Inflated without a parent because it is later attached to a list as a header.
        past_res_footer = getLayoutInflater().inflate(R.layout.res_pastres_footer,  null);

        midTermStatUsed = false;
        shortTermStatUsed = false;
    }

    @Override
    public void onDestroy() {

        // The network receiver is registered in every onCreate, so it is removed unconditionally;
        // the local receiver is removed only when the flag says it is registered.
        unregisterReceiver(networkStateIntentReceiver);
        if (pastResultReceiverRegistered == true) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(onPastResultUpdated);
            pastResultReceiverRegistered = false;
        }

        // Drops a period switch still waiting in the handler so it cannot touch views after
        // destruction.
        switchPeriodHandler.removeCallbacks(processResultPeriod);

        // Destroy the AdView.
        if (adView != null) {
            adView.destroy();
        }

        // Analytics event with the total record count, 0 when nothing was parsed, and whether the
        // short or mid period was chosen during this activity's life.
        Bundle sfParams = new Bundle();
        sfParams.putString("Total_records", (pastResultsMaster == null) ? "0" :
                Integer.toString(pastResultsMaster.length));
        sfParams.putString("Short_term_stat_used", (shortTermStatUsed == true) ? "True" : "False");
        sfParams.putString("Mid_term_stat_used", (midTermStatUsed == true) ? "True" : "False");
        FirebaseAnalytics.getInstance(this).logEvent("A_Past_result_analysis",  sfParams);

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only needed while the first build has not finished. A status other than NOT_READY means the
        // fetch has ended, so a read is tried at once.
        if (populatePastResultsSuccess == false) {
            if (Util.PastResultStatus.getPastResultStatus() == Util.PastResultStatus.NOT_READY) {
                // onPause unregisters the receiver, so it is registered again on every resume
                // while the fetch is still running; a broadcast then triggers the load.
                LocalBroadcastManager.getInstance(this).registerReceiver((onPastResultUpdated),
                        new IntentFilter(Util.PastResultStatus.PAST_RESULT_UPDATED));
                pastResultReceiverRegistered = true;
            }
            else {
                // The fetch has ended or never started, so the stored string is read now; an empty
                // string starts a new fetch from inside populatePastResults.
                populatePastResults();
            }
        }

        if (adView != null) {
            // Runs on every resume once the banner exists, matching the pause in onPause.
            adView.resume();
        }
    }

    @Override
    public void onPause() {

        // Unregisters while paused; onResume registers again if the fetch is still NOT_READY.
        if (pastResultReceiverRegistered == true) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(onPastResultUpdated);
            pastResultReceiverRegistered = false;
        }

        if (adView != null) {
            adView.pause();
        }

        super.onPause();
    }


    /**
     * Reads the past results back from the shared preference into "pastResults" and keeps a
     * copy of them in "pastResultsMaster".
     */
    private void readPastResultsRecord() {

        sp = getSharedPreferences("com.welrodor.mark6draw_preferences", MODE_PRIVATE);
        // A missing key reads back as an empty string, which skips the parse and leaves
        // pastResults null.
        String pastResultsReadBack = sp.getString(getResources().getString(R.string.past_results_key), "");

        if (TextUtils.isEmpty(pastResultsReadBack) == false) {

            /***
             * The following format is expected for each result stored in the shared preference:
             *
             * <Draw Date> + [%%%] + <Draw Number> + [%%%] + <7 drawn numbers separated by space> + [%%%] +
             * <First prize dollar amount> + [%%%] + <First prize winning units> + [%%%] +
             * <Second prize dollar amount> + [%%%] + <Second prize winning units> + [%%%] +
             * <Third prize dollar amount> + [%%%] + <Third prize winning units> +
             * [&&&]
             */
            String[] pastResRawData = pastResultsReadBack.split(Pattern.quote("[&&&]"));

            // split never returns null, so this is the record count; String.split drops trailing
            // empty strings, so a final [&&&] separator adds no empty record.
            int numberOfPastRecord = (pastResRawData != null) ? (pastResRawData.length) : 0;

            pastResults = new pastResultRecord[numberOfPastRecord];

            /**
             * Instantiate the object first for each row of the historical records found in
             * the shared preference and default the draw date to empty string.
             */

            for (int j = 0; j < numberOfPastRecord; j++) {
                // Every slot gets an object first, so a malformed record still has a non-null
                // entry with an empty draw_date that the list hides.
                pastResults[j] = new pastResultRecord();
                pastResults[j].draw_date = "";
            }


            for (int j = 0; j < numberOfPastRecord; j++) {
                // An empty chunk, as between two adjacent separators, is skipped and its record
                // stays at the defaults.
                if (TextUtils.isEmpty(pastResRawData[j]) == false) {
                    String[] pastRecord = pastResRawData[j].split(Pattern.quote("[%%%]"));
                    // Exactly nine fields are required; because split drops trailing empty fields,
                    // a record whose last prize values are empty yields fewer parts and is
                    // skipped.
                    if ((pastRecord != null) && (pastRecord.length == 9)) {
                        if (TextUtils.isEmpty(pastRecord[2]) == false) {
                            // Numbers are split on single spaces; a double space yields an empty
                            // part, making the count eight instead of seven, so the record is
                            // skipped.
                            String drawnNums[] = pastRecord[2].split(Pattern.quote(" "));
                            if ((drawnNums != null) && (drawnNums.length == NUM_OF_BALLS_DRAW)) {
                                // The sum is reset because it is accumulated in the loop below.
                                pastResults[j].sum = 0;
                                for (int k = 0; k < NUM_OF_BALLS_DRAW; k++) {
                                    // Trimming removes stray whitespace such as tabs so the
                                    // drawable name and the integer parse both see the bare
                                    // number.
                                    drawnNums[k] = drawnNums[k].trim();
                                    int resId = 0;
                                    try {
                                        // Each number selects the drawable named ball_ plus its
                                        // text; when no drawable has that name the lookup fails
                                        // and the dummy drawable is used instead.
                                        resId = getResources().getIdentifier("ball_" + drawnNums[k], "drawable", getPackageName());
                                        pastResults[j].balls[k] = ResourcesCompat.getDrawable(getResources(), resId, null);
                                    } catch (Exception e) {
                                        pastResults[j].balls[k] = ResourcesCompat.getDrawable(getResources(), R.drawable.dummy, null);
                                    }
                                    try {
                                        // A part that does not parse as an integer is stored as 0
                                        // and left out of the sum; resultsAnalysis ignores it
                                        // because 0 minus 1 falls outside the index range.
                                        int drawnNum = Integer.valueOf(drawnNums[k]);
                                        pastResults[j].nums[k] = drawnNum;
                                        pastResults[j].sum += drawnNum;
                                    } catch (Exception e) {
                                        pastResults[j].nums[k] = 0;
                                    }
                                }
                                // The text fields are set only after the checks above pass, so
                                // draw_date stays empty for any record that failed one of them.
                                pastResults[j].draw_date = pastRecord[0];
                                pastResults[j].draw_num = pastRecord[1];
                                pastResults[j].firstprize_amt = pastRecord[3];
                                pastResults[j].firstprize_win_unit = pastRecord[4];
                                pastResults[j].secondprize_amt = pastRecord[5];
                                pastResults[j].secondprize_win_unit = pastRecord[6];
                                pastResults[j].thirdprize_amt = pastRecord[7];
                                pastResults[j].thirdprize_win_unit = pastRecord[8];
                                // Example: 5 12 23 34 40 45 49 sums to 208, which is at least 175,
                                // so the big icon is used; 1 2 3 4 5 6 7 sums to 28 and gets the
                                // small icon.
                                if (pastResults[j].sum >= MEDIAN) {
                                    pastResults[j].sum_big_small_icon = ResourcesCompat.getDrawable(getResources(),
                                            R.drawable.sum_big_icon, null);
                                }
                                else {
                                    pastResults[j].sum_big_small_icon = ResourcesCompat.getDrawable(getResources(),
                                            R.drawable.sum_small_icon, null);
                                }
                            }
                        }
                    }
                }
            }

            // Copies each record into pastResultsMaster; nums and balls get new arrays, while the
            // strings and drawables inside are the same objects.
            pastResultsMaster = new pastResultRecord[numberOfPastRecord];
            for (int m = 0; m < numberOfPastRecord; m++) {
                pastResultsMaster[m] = new pastResultRecord();
                pastResultsMaster[m].draw_num = pastResults[m].draw_num;
                pastResultsMaster[m].draw_date = pastResults[m].draw_date;
                pastResultsMaster[m].firstprize_amt = pastResults[m].firstprize_amt;
                pastResultsMaster[m].firstprize_win_unit = pastResults[m].firstprize_win_unit;
                pastResultsMaster[m].secondprize_amt = pastResults[m].secondprize_amt;
                pastResultsMaster[m].secondprize_win_unit = pastResults[m].secondprize_win_unit;
                pastResultsMaster[m].thirdprize_amt = pastResults[m].thirdprize_amt;
                pastResultsMaster[m].thirdprize_win_unit = pastResults[m].thirdprize_win_unit;
                pastResultsMaster[m].sum = pastResults[m].sum;
                pastResultsMaster[m].sum_big_small_icon = pastResults[m].sum_big_small_icon;
                pastResultsMaster[m].nums = Arrays.copyOf(pastResults[m].nums, pastResults[m].nums.length);
                pastResultsMaster[m].balls = Arrays.copyOf(pastResults[m].balls, pastResults[m].balls.length);
            }

            // The period starts out covering all records.
            numOfResults = numberOfPastRecord;
        }
    }















    /**
     * Builds the pager: it derives the bar width from the screen width and margins, resets the
     * per-page caches and attaches a fresh pager adapter together with the tab strip. It must run
     * after resultsAnalysis, because pages built when the adapter is attached read the analysis
     * arrays and cool_hot_suggetion.
     */
    private void buildDisplayPages() {

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        int screenWidth = displaymetrics.widthPixels;
        // Outer and inner horizontal margins, counted on both sides.
        int listLayoutPad = (int) ((getResources().getDimension(R.dimen.general_horizontal_ext_margin)
                            + getResources().getDimension(R.dimen.general_horizontal_int_margin)) * 2);
        int pixalBetweenTwoMargin = (int) (getResources().getDimension(R.dimen.analysis_bar_interview_margin) * 2);
        // Example: a 1080 px wide screen with 96 px of list padding and 32 px between margins
        // leaves 1080 - 96 - 32 = 952 px.
        int pixalLeftInBarArea = screenWidth - listLayoutPad - pixalBetweenTwoMargin;

        // Multiplying before dividing keeps integer precision: 952 * 5 / 6 = 793 px, whereas 952 /
        // 6 * 5 would give 790.
        analysisBarValueWidth = pixalLeftInBarArea * 5 / 6;          // 5/6 area of the whole bar area

        // Initialize
        pageView = new View[num_page_view];
        // Null views make instantiateItem inflate each page the first time it is asked for.
        Arrays.fill(pageView, null);

        pageLayout = new pageComposition[num_page_view];
        for (int i = 0; i < num_page_view; i++) {
            pageLayout[i] = new pageComposition();
            pageLayout[i].pastResults = null;
            pageLayout[i].pastResAnalysis = null;
            pageLayout[i].pastResAnalysisCardBkgd = null;
            pageLayout[i].noRecords = null;
            pageLayout[i].pastResAnalysisTitle = null;
        }

        // A new adapter each time means pages from an earlier build are not reused through it.
        resAnalysisAdapter = new ResAnalysisPagerAdapter();

        // The locals shadow the fields but are found by the same ids, so they refer to the same
        // pager and tabs.
        ViewPager vp = (ViewPager) findViewById(R.id.ResAnalysisPager);
        vp.setAdapter(resAnalysisAdapter);
        vp.setCurrentItem(0);
        // The limit covers every page, so all pages stay alive while swiping and are not rebuilt
        // until the adapter reports a change.
        vp.setOffscreenPageLimit(num_page_view);

        TabLayout tpi = (TabLayout) findViewById(R.id.ResAnalysisPageIndicator);
        // Tab labels come from the adapter's getPageTitle.
        tpi.setupWithViewPager(vp);
    }












    /**
     * Counts how often each number appears in the past results and builds the statistics, sorted
     * in descending order, for the number, color, big/small, odd/even and last draw-out pages,
     * together with the hot and cool suggestions.
     */
    private void resultsAnalysis() {

        // pastResults must be non-null here; both callers run this only after a parse or after
        // copying from pastResultsMaster.
        int numPastRes = pastResults.length;

        // Appearances per number, indexed by number minus 1; it feeds every statistic below except
        // the last-drawn count.
        int num_appearance_total[] = new int[TOTAL_NUMBERS];
        Arrays.fill(num_appearance_total, 0);

        int lastDrawOutPosition[] = null;

        for (int i = 0; i < numPastRes; i++) {

            for (int j = 0; j < NUM_OF_BALLS_DRAW; j++) {

                int num = pastResults[i].nums[j] - 1;
                // A 0 from an unparsed number, or any value above 49, falls outside the range and
                // is not counted.
                if ((num >= 0) && (num < TOTAL_NUMBERS)) {
                    num_appearance_total[num] += 1;
                }
            }
        }

        //===============================================================================================
        // Count and arrange the order of number appearances by descendant from the global draw-out
        // analysis based on the historical records

        // Populate the statistic in descendant order

        for (int i = 0; i < num_analysis_sorted.length; i++) {
            // Fresh objects each run, so the adapters reading this array see the new values.
            num_analysis_sorted[i] = new analysisListLayout();
        }

        // Works on a copy because each pick overwrites the chosen count with -1.
        int appearance_temp[] = Arrays.copyOf(num_appearance_total, TOTAL_NUMBERS);  // 49
        for (int i = 0; i < TOTAL_NUMBERS; i++) {  // 49

            /**
             * Each iteration picks the number with the highest remaining appearance count.
             */

            int validNumAppearance = appearance_temp[0];
            int validNumIndex = 0;
            // Strict greater-than keeps the lower number on a tie; if numbers 7 and 12 both appear
            // 30 times, 7 is placed first. Counts are never negative, so any number still unpicked
            // beats a -1 left at index 0.
            for (int j = 1; j < TOTAL_NUMBERS; j++) {
                if (appearance_temp[j] > validNumAppearance) {

                    validNumAppearance = appearance_temp[j];
                    validNumIndex = j;

                }
            }

            // Assign to the next available place-holder in descendant order

            int resId = 0;
            try {
                // Ball icon for the chosen number; a missing drawable falls back to the dummy.
                resId = getResources().getIdentifier("ball_" + String.valueOf(validNumIndex+1), "drawable", getPackageName());
                num_analysis_sorted[i].ball = ResourcesCompat.getDrawable(getResources(), resId, null);
            }
            catch (Exception e) {
                num_analysis_sorted[i].ball = ResourcesCompat.getDrawable(getResources(), R.drawable.dummy, null);
            }
            // The count itself, shown as the row's value text.
            num_analysis_sorted[i].value = validNumAppearance;

            // Set -1 in to kill the now processed number

            appearance_temp[validNumIndex] = -1;
        }

        for (int i = 0; i < num_analysis_sorted.length; i++) {
            // Bars are scaled against the top row; if the top count is 0, as when no number
            // parsed, every bar is 0 and no division by zero happens.
            if (num_analysis_sorted[0].value > 0) {
                num_analysis_sorted[i].bar_length = (float)num_analysis_sorted[i].value / (float)num_analysis_sorted[0].value;
            }
            else {
                num_analysis_sorted[i].bar_length = 0;
            }
        }

        //===============================================================================================
        // Count and arrange the order of color appearances by descendant from the global draw-out analysis based on
        // the historical records

        for (int i = 0; i < color_analysis_sorted.length; i++) {
            color_analysis_sorted[i] = new analysisListLayout();
        }
        // A fresh copy, since the one above was overwritten with -1 marks.
        appearance_temp = Arrays.copyOf(num_appearance_total, TOTAL_NUMBERS); // 49

        // Colour totals, in the order the three Util number lists are copied below.
        int[] colorTypes = new int[color_analysis_sorted.length]; // Red, Green, Blue
        Arrays.fill(colorTypes, 0);

        int[][] colorNumbers = new int[color_analysis_sorted.length][];
        colorNumbers[0] = Arrays.copyOf(Util.RED_BALL_NUMS, Util.RED_BALL_NUMS.length);
        colorNumbers[1] = Arrays.copyOf(Util.GREEN_BALL_NUMS, Util.GREEN_BALL_NUMS.length);
        colorNumbers[2] = Arrays.copyOf(Util.BLUE_BALL_NUMS, Util.BLUE_BALL_NUMS.length);

        // Each colour sums the appearances of its member numbers; members outside 1 to 49 are
        // skipped.
        for (int colorIndex = 0; colorIndex < colorTypes.length; colorIndex++) {
            for (int nums = 0; nums < colorNumbers[colorIndex].length; nums++) {
                int num = colorNumbers[colorIndex][nums] - 1;
                if ((num >= 0) && (num < TOTAL_NUMBERS)) {
                    colorTypes[colorIndex] = colorTypes[colorIndex] + appearance_temp[num];
                }
            }
        }

        // Populate the statistic in descendant order
        for (int i = 0; i < colorTypes.length; i++) {
            // The same repeated-maximum selection as for numbers; three passes fill the three
            // rows, and ties keep the lower colour index.
            int validNumAppearance = colorTypes[0];
            int validNumIndex = 0;
            for (int j = 1; j < colorTypes.length; j++) {
                if (colorTypes[j] > validNumAppearance) {

                    validNumAppearance = colorTypes[j];
                    validNumIndex = j;
                }
            }

            // Assign to the next available place-holder in descendant order
            int resId = 0;
            try {
                // Colour icons are named by colour index plus 1, so index 0 uses ball_color_1.
                resId = getResources().getIdentifier("ball_color_" + String.valueOf(validNumIndex+1), "drawable", getPackageName());
                color_analysis_sorted[i].ball = ResourcesCompat.getDrawable(getResources(), resId, null);
            }
            catch (Exception e) {
                color_analysis_sorted[i].ball = ResourcesCompat.getDrawable(getResources(), R.drawable.dummy, null);
            }
            color_analysis_sorted[i].value = validNumAppearance;

            // Removes the picked colour from the next passes; totals are never negative, so -1
            // always loses.
            colorTypes[validNumIndex] = -1;
        }

        for (int i = 0; i < color_analysis_sorted.length; i++) {
            if (color_analysis_sorted[0].value > 0) {
                color_analysis_sorted[i].bar_length = (float)color_analysis_sorted[i].value / (float)color_analysis_sorted[0].value;
            }
            else {
                color_analysis_sorted[i].bar_length = 0;
            }
        }

        //===============================================================================================
        // Count and arrange the order of big/small numbers appearances by descendant from the global
        // draw-out analysis based on the historical records
        for (int i = 0; i < bigsmall_analysis_sorted.length; i++) {
            bigsmall_analysis_sorted[i] = new analysisListLayout();
        }
        appearance_temp = Arrays.copyOf(num_appearance_total, TOTAL_NUMBERS); // 49

        // Five range buckets: bucket i sums the numbers from i*10 to i*10+9.
        int[] bigSmallTypes = new int[bigsmall_analysis_sorted.length];
        Arrays.fill(bigSmallTypes, 0);

        for (int bigSmallIndex = 0; bigSmallIndex < bigSmallTypes.length; bigSmallIndex++) {
            for (int nums = 0; nums < 10; nums++) {
                // Example: bucket 0 tries numbers 0 to 9; number 0 gives index -1 and is skipped,
                // so bucket 0 covers 1 to 9. Bucket 4 covers 40 to 49, indices 39 to 48.
                int num = ((bigSmallIndex * 10) + nums) - 1;
                if ((num >= 0) && (num < TOTAL_NUMBERS)) {
                    bigSmallTypes[bigSmallIndex] = bigSmallTypes[bigSmallIndex] + appearance_temp[num];
                }
            }
        }

        // Populate the statistic in descendant order
        for (int i = 0; i < bigSmallTypes.length; i++) {
            int validNumAppearance = bigSmallTypes[0];
            int validNumIndex = 0;
            for (int j = 1; j < bigSmallTypes.length; j++) {
                if (bigSmallTypes[j] > validNumAppearance) {

                    validNumAppearance = bigSmallTypes[j];
                    validNumIndex = j;
                }
            }

            // Assign to the next available place-holder in descendant order
            int resId = 0;
            try {
                // Bucket icons are named by bucket index plus 1, so the lowest range uses
                // ball_bigsmall_1.
                resId = getResources().getIdentifier("ball_bigsmall_" + String.valueOf(validNumIndex+1), "drawable", getPackageName());
                bigsmall_analysis_sorted[i].ball = ResourcesCompat.getDrawable(getResources(), resId, null);
            }
            catch (Exception e) {
                bigsmall_analysis_sorted[i].ball = ResourcesCompat.getDrawable(getResources(), R.drawable.dummy, null);
            }
            bigsmall_analysis_sorted[i].value = validNumAppearance;

            bigSmallTypes[validNumIndex] = -1;
        }

        for (int i = 0; i < bigsmall_analysis_sorted.length; i++) {
            if (bigsmall_analysis_sorted[0].value > 0) {
                bigsmall_analysis_sorted[i].bar_length = (float)bigsmall_analysis_sorted[i].value / (float)bigsmall_analysis_sorted[0].value;
            }
            else {
                bigsmall_analysis_sorted[i].bar_length = 0;
            }
        }

        //===============================================================================================
        // Count and arrange the order of odd/even numbers appearances by descendant from the global
        // draw-out analysis based on the historical records
        for (int i = 0; i < oddeven_analysis_sorted.length; i++) {
            oddeven_analysis_sorted[i] = new analysisListLayout();
        }
        appearance_temp = Arrays.copyOf(num_appearance_total, TOTAL_NUMBERS); // 49

        int[] oddEvenTypes = new int[oddeven_analysis_sorted.length];
        Arrays.fill(oddEvenTypes, 0);

        // num is zero-based, so an even index is an odd number. Example: index 0 is number 1. Odd
        // numbers add to slot 0 and even numbers to slot 1.
        for (int num = 0; num < TOTAL_NUMBERS; num++) { // 49
            if (num % 2 != 0) {
                oddEvenTypes[1] = oddEvenTypes[1] + appearance_temp[num];
            }
            else {
                oddEvenTypes[0] = oddEvenTypes[0] + appearance_temp[num];
            }
        }

        // Populate the statistic in descendant order
        int firstQ = 0;
        // Defaults put odd first; they are swapped only when even is strictly larger.
        int nextQ  = 1;
        // Only two buckets, so one comparison sorts them. On a tie the odd bucket (slot 0) comes
        // first.
        if (oddEvenTypes[1] > oddEvenTypes[0]) {
            firstQ = 1;
            nextQ  = 0;
        }
        // Icon "ball_oddeven_1" is the odd bucket and "ball_oddeven_2" is the even one, following
        // the slot index plus 1.
        int resId = 0;
        try {
            resId = getResources().getIdentifier("ball_oddeven_" + String.valueOf(firstQ+1),
                    "drawable", getPackageName());
            oddeven_analysis_sorted[0].ball = ResourcesCompat.getDrawable(getResources(), resId, null);
        }
        catch (Exception e) {
            oddeven_analysis_sorted[0].ball = ResourcesCompat.getDrawable(getResources(), R.drawable.dummy, null);
        }
        // The first row holds the larger total, and bar lengths are scaled against it.
        oddeven_analysis_sorted[0].value = oddEvenTypes[firstQ];

        try {
            resId = getResources().getIdentifier("ball_oddeven_" + String.valueOf(nextQ+1),
                    "drawable", getPackageName());
            oddeven_analysis_sorted[1].ball = ResourcesCompat.getDrawable(getResources(), resId, null);
        }
        catch (Exception e) {
            oddeven_analysis_sorted[1].ball = ResourcesCompat.getDrawable(getResources(), R.drawable.dummy, null);
        }
        oddeven_analysis_sorted[1].value = oddEvenTypes[nextQ];

        // The second row's bar is at most 1, since its total never exceeds the first row's.
        for (int i = 0; i < oddeven_analysis_sorted.length; i++) {
            if (oddeven_analysis_sorted[0].value > 0) {
                oddeven_analysis_sorted[i].bar_length = (float)oddeven_analysis_sorted[i].value / (float)oddeven_analysis_sorted[0].value;
            }
            else {
                oddeven_analysis_sorted[i].bar_length = 0;
            }
        }

        //===============================================================================================
        // Count for each number how many draws have passed since it was last drawn and arrange
        // them in descendant order

        for (int i = 0; i < last_drawout_analysis_sorted.length; i++) {
            last_drawout_analysis_sorted[i] = new analysisListLayout();
        }

        // lastDrawOutPosition[i] becomes the number of records, counted from index 0, that come
        // before the first one containing number i+1; a number found in no record gets the full
        // record count.
        lastDrawOutPosition = new int[last_drawout_analysis_sorted.length];
        Arrays.fill(lastDrawOutPosition, 0);

        for (int i = 0; i < lastDrawOutPosition.length; i++) {
            for (int j = 0; j < numPastRes; j++) {
                boolean found = false;
                for (int k = 0; k < pastResults[j].nums.length; k++) {
                    // Example: if number 5 first appears in the record at index 3, records 0, 1
                    // and 2 miss it and its value is 3; a number present in record 0 gets 0.
                    if (pastResults[j].nums[k] == i+1) {
                        found = true;
                        break;
                    }
                }
                if (found == false) {
                    lastDrawOutPosition[i]++;
                }
                else {
                    break;
                }
            }
        }

        // Populate the statistic in descendant order
        int lastPosition_temp[] = Arrays.copyOf(lastDrawOutPosition, lastDrawOutPosition.length);
        // The unsorted positions were copied to lastPosition_temp just before this loop, because
        // the loop overwrites picked entries with -1 and the hot and cool scores below need the
        // original values.
        for (int i = 0; i < last_drawout_analysis_sorted.length; i++) {

            // Starting at -1 lets a value of 0 be picked; ties keep the lower number.
            int validNumAppearance = -1;
            int validNumIndex = 0;
            for (int j = 0; j < lastDrawOutPosition.length; j++) {
                if (lastDrawOutPosition[j] > validNumAppearance) {
                    validNumAppearance = lastDrawOutPosition[j];
                    validNumIndex = j;
                }
            }

            // Marked before the value is stored so the same number cannot be picked again.
            lastDrawOutPosition[validNumIndex] = -1;

            // Assign to the next available place-holder in descendant order

            last_drawout_analysis_sorted[i].value = validNumAppearance;

            try {
                resId = getResources().getIdentifier("ball_" + String.valueOf(validNumIndex+1),
                        "drawable", getPackageName());
                last_drawout_analysis_sorted[i].ball = ResourcesCompat.getDrawable(getResources(), resId, null);
            }
            catch (Exception e) {
                last_drawout_analysis_sorted[i].ball = ResourcesCompat.getDrawable(getResources(), R.drawable.dummy, null);
            }
        }

        for (int i = 0; i < last_drawout_analysis_sorted.length; i++) {
            // With no records every value is 0, so all bars are 0.
            if (last_drawout_analysis_sorted[0].value > 0) {
                last_drawout_analysis_sorted[i].bar_length = (float)last_drawout_analysis_sorted[i].value / (float)last_drawout_analysis_sorted[0].value;
            }
            else {
                last_drawout_analysis_sorted[i].bar_length = 0;
            }
        }

        //===============================================================================================
        // Record and arrange the order of cool and hot numbers of appearances

        // Each number scores its total appearances plus the number of results since it was last
        // drawn counted from the oldest one; the six highest scores are the hot suggestion and
        // the six lowest of the rest are the cool suggestion.

        int coolHotScores[] = new int[num_appearance_total.length];
        Arrays.fill(coolHotScores, 0);

        for (int n = 0; n < num_appearance_total.length; n++) {
            // Example: with 100 records, a number drawn 15 times whose first appearance is at
            // index 3 scores 15 + (100 - 3) = 112; a number never drawn scores 0 + (100 - 100) =
            // 0.
            coolHotScores[n] = num_appearance_total[n] + (numPastRes - lastPosition_temp[n]);
        }

        // Hot and cool picks are stored as two records so the same row layout and adapter path can
        // show them; the labels go in draw_date.
        cool_hot_suggetion = new pastResultRecord[2];
        cool_hot_suggetion[0] = new pastResultRecord();
        cool_hot_suggetion[0].draw_date = getResources().getString(R.string.analysis_6_hot);
        cool_hot_suggetion[1] = new pastResultRecord();
        cool_hot_suggetion[1].draw_date = getResources().getString(R.string.analysis_6_cool);

        // Hot Result

        for (int i = 0; i < SUGGESTION_TOTAL; i++) {
            // Each of six passes takes the highest remaining score, ties going to the lower
            // number, and then sets that score to -1.
            int validNumAppearance = -1;
            int validNumIndex = 0;
            for (int j = 0; j < coolHotScores.length; j++) {
                if (coolHotScores[j] > validNumAppearance) {
                    validNumAppearance = coolHotScores[j];
                    validNumIndex = j;
                }
            }
            coolHotScores[validNumIndex] = -1;

            // Assign to the next available place-holder in descendant order

            try {
                // The i-th highest score goes to ball slot i, so the hot row is in descending
                // score order.
                resId = getResources().getIdentifier("ball_" + String.valueOf(validNumIndex+1), "drawable", getPackageName());
                cool_hot_suggetion[0].balls[i] = ResourcesCompat.getDrawable(getResources(), resId, null);
            }
            catch (Exception e) {
                cool_hot_suggetion[0].balls[i] = ResourcesCompat.getDrawable(getResources(), R.drawable.dummy, null);
            }
        }

        // Cold Result

        for (int i = 0; i < SUGGESTION_TOTAL; i++) {
            // Each of six passes takes the lowest score that is still 0 or above, so numbers
            // already chosen as hot are excluded; ties go to the lower number.
            int validNumAppearance = Integer.MAX_VALUE;
            int validNumIndex = 0;
            for (int j = 0; j < coolHotScores.length; j++) {
                if ((coolHotScores[j] >= 0) && (coolHotScores[j] < validNumAppearance)) {
                    validNumAppearance = coolHotScores[j];
                    validNumIndex = j;
                }
            }
            coolHotScores[validNumIndex] = -1;

            // Assign to the next available place-holder in ascendant order
            try {
                // The cool row is in ascending score order, lowest first.
                resId = getResources().getIdentifier("ball_" + String.valueOf(validNumIndex+1), "drawable", getPackageName());
                cool_hot_suggetion[1].balls[i] = ResourcesCompat.getDrawable(getResources(), resId, null);
            }
            catch (Exception e) {
                cool_hot_suggetion[1].balls[i] = ResourcesCompat.getDrawable(getResources(), R.drawable.dummy, null);
            }

        }
    }












    /**
     * Shows the loading state, hides the period menu items through invalidateOptionsMenu and posts
     * processResultPeriod 100 ms later. Removing any pending post first means that quick repeated
     * choices run the rebuild once, with the last numOfResults. Posting returns to the main loop
     * before the analysis, so the loading views can be drawn first.
     */
    private void switchResultPeroid() {
        tv.setText(R.string.processing);
        tv.setVisibility(View.VISIBLE);
        pb.setVisibility(View.VISIBLE);
        pv.setVisibility(View.VISIBLE);
        vp.setVisibility(View.GONE);
        tpi.setVisibility(View.GONE);

        invalidateOptionsMenu();

        switchPeriodHandler.removeCallbacks(processResultPeriod);
        switchPeriodHandler.postDelayed(processResultPeriod, 100);
    }

    /**
     * Switch the statistic based on simply switching the viewed duration of the historical records
     */
    private Runnable processResultPeriod = new Runnable() {
        // Rebuilds pastResults from the first numOfResults master records, reruns the analysis and
        // asks the pager to rebuild every page.
        public void run() {

            switchPeriodHandler.removeCallbacks(processResultPeriod);

            // Clearing and nulling these adapters makes instantiateItem create new ones whose item
            // counts match the new data; for example the record list has to shrink from all
            // records to a quarter of them.
            if (adapter_pastResults != null) {
                adapter_pastResults.clear();
                adapter_pastResults = null;
            }
            if (adapter_numAnalysis != null) {
                adapter_numAnalysis.clear();
                adapter_numAnalysis = null;
            }
            if (adapter_colorAnalysis != null) {
                adapter_colorAnalysis.clear();
                adapter_colorAnalysis = null;
            }
            if (adapter_bigSmallAnalysis != null) {
                adapter_bigSmallAnalysis.clear();
                adapter_bigSmallAnalysis = null;
            }
            if (adapter_oddEvenAnalysis != null) {
                adapter_oddEvenAnalysis.clear();
                adapter_oddEvenAnalysis = null;
            }

            // numOfResults was set by the menu to a quarter, half or all of
            // pastResultsMaster.length, so indexes 0 to numOfResults-1 are valid; with 10 records
            // the short period gives 2 and the mid period 5.
            pastResults = new pastResultRecord[numOfResults];

            for (int i = 0; i < numOfResults; i++) {
                pastResults[i] = new pastResultRecord();
                pastResults[i].draw_num = pastResultsMaster[i].draw_num;
                pastResults[i].draw_date = pastResultsMaster[i].draw_date;
                pastResults[i].firstprize_amt = pastResultsMaster[i].firstprize_amt;
                pastResults[i].firstprize_win_unit = pastResultsMaster[i].firstprize_win_unit;
                pastResults[i].secondprize_amt = pastResultsMaster[i].secondprize_amt;
                pastResults[i].secondprize_win_unit = pastResultsMaster[i].secondprize_win_unit;
                pastResults[i].thirdprize_amt = pastResultsMaster[i].thirdprize_amt;
                pastResults[i].thirdprize_win_unit = pastResultsMaster[i].thirdprize_win_unit;
                pastResults[i].sum = pastResultsMaster[i].sum;
                pastResults[i].sum_big_small_icon = pastResultsMaster[i].sum_big_small_icon;
                // New arrays per record, so the master's arrays stay separate from the working
                // copy.
                pastResults[i].nums = Arrays.copyOf(pastResultsMaster[i].nums, pastResultsMaster[i].nums.length);
                pastResults[i].balls = Arrays.copyOf(pastResultsMaster[i].balls, pastResultsMaster[i].balls.length);
            }

            // Analyze the selected results for statistic including hot suggestion among the numbers
            resultsAnalysis();

            // getItemPosition returns POSITION_NONE, so this makes the pager destroy and
            // instantiate every page again with the new data.
            resAnalysisAdapter.notifyDataSetChanged();

            // Same visibility swap as after the first load, reversing what switchResultPeroid
            // showed.
            tv.setVisibility(View.GONE);
            pb.setVisibility(View.GONE);
            pv.setVisibility(View.GONE);
            vp.setVisibility(View.VISIBLE);
            tpi.setVisibility(View.VISIBLE);

            // The period items reappear now that the pager is visible again.
            invalidateOptionsMenu();

            // The subtitle now shows the record count of the chosen period.
            if(actionbar != null) {
                actionbar.setSubtitle(String.format(getResources().getString(R.string.past_results_subtitle),
                                                    Integer.toString(numOfResults)));
            }
        }
    };












    /**
     * Holds the child views of one list row so a recycled row skips the findViewById lookups. Each
     * row contains both a result card and an analysis bar; the adapter shows one of them or hides
     * both.
     */
    private class ViewHolder {
        TextView    past_results_drawnum;
        TextView    past_results_drawdate;
        ImageView[]	past_results_ballimage;
        TextView    past_results_c0r0;
        TextView    past_results_c1r0;
        TextView    past_results_c2r0;
        TextView    past_results_c0r1;
        TextView    past_results_c1r1;
        TextView    past_results_c2r1;
        TextView    past_results_c0r2;
        TextView    past_results_c1r2;
        TextView    past_results_c2r2;
        TextView    past_results_c0r3;
        TextView    past_results_c1r3;
        TextView    past_results_c2r3;
        ImageView   past_results_sum_icon;
        TextView    past_results_sum_value;
        ImageView   divider;
        LinearLayout analysis_view; // For stastical analysis portion
        ImageView  analysis_ballimage;
        ImageView  analysis_bar;
        TextView   analysis_value;
        CardView    past_results_view;

        ViewHolder() {
            past_results_drawnum    = null;
            past_results_drawdate   = null;
            // Sized from the id-name table, so there is one slot per ball image.
            past_results_ballimage = new ImageView[PAST_RESULT_BALL_IMAGE_ID.length];
            past_results_c0r0       = null;
            past_results_c1r0       = null;
            past_results_c2r0       = null;
            past_results_c0r1       = null;
            past_results_c1r1       = null;
            past_results_c2r1       = null;
            past_results_c0r2       = null;
            past_results_c1r2       = null;
            past_results_c2r2       = null;
            past_results_c0r3       = null;
            past_results_c1r3       = null;
            past_results_c2r3       = null;
            past_results_sum_icon   = null;
            past_results_sum_value  = null;
            divider                 = null;
            analysis_view           = null;
            analysis_ballimage      = null;
            analysis_bar            = null;
            analysis_value          = null;
        }
    }

    /**
     * Adapter classes for supporting the list style on the pager
     * Definition of the ListView adapter for using the pager page design
     */

    public class ResAnalysisListAdapter extends ArrayAdapter<String> {

        /**
         * Adapter whose items are all the same marker string: only the item count and the first
         * item matter, and each row's data comes from the activity's arrays at the row's position.
         */
        LayoutInflater mInflater;
        int         mViewResourceId;
        ArrayList<String> type;

        ResAnalysisListAdapter(Context context, int mViewResourceId, ArrayList<String> str) {
            super(context, mViewResourceId, str);
            this.type = str;
            // The inflater comes from the activity's system service.
            mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            this.mViewResourceId = mViewResourceId;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getResAnalysisView(position, convertView, parent);
        }

        /**
         * No row is enabled, so rows cannot be selected or clicked.
         */
        @Override
        public boolean isEnabled(int positon) {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getResAnalysisView(position, convertView, parent);
        }

        /**
         * Inflates a row and fills a new holder on first use, otherwise takes the holder from the
         * row's tag, then fills it according to the marker. The position indexes directly into
         * pastResults, cool_hot_suggetion or a sorted analysis array, so each list's item count
         * must match the length of its array.
         */
        View getResAnalysisView(int position, View convertView, ViewGroup parent) {

            View row = convertView;
            ViewHolder holder;

            if (row == null) {
                row = mInflater.inflate(mViewResourceId, parent, false);
                holder = new ViewHolder();
                holder.past_results_view  = (CardView) row.findViewById(R.id.PastResultsListItem);
                holder.past_results_drawnum = (TextView) row.findViewById(R.id.PastResultNum);
                holder.past_results_drawdate = (TextView) row.findViewById(R.id.PastResultDate);
                holder.past_results_sum_icon = (ImageView) row.findViewById(R.id.SumBigSmallIcon);
                holder.past_results_sum_value = (TextView) row.findViewById(R.id.SumBigSmallValue);
                // Ball image ids are resolved by name from the table, in display order.
                for (int i = 0; i < PAST_RESULT_BALL_IMAGE_ID.length; i++) {
                    int resId = getResources().getIdentifier(PAST_RESULT_BALL_IMAGE_ID[i], "id", getPackageName());
                    holder.past_results_ballimage[i] = (ImageView)row.findViewById(resId);
                }
                holder.past_results_c0r0 = (TextView) row.findViewById(R.id.PastResultPrizeTitle);
                holder.past_results_c1r0 = (TextView) row.findViewById(R.id.PastResultPrizeDollars);
                holder.past_results_c2r0 = (TextView) row.findViewById(R.id.PastResultPrizeWinUnits);
                holder.past_results_c0r1 = (TextView) row.findViewById(R.id.PastResultFirstPrizeTitle);
                holder.past_results_c1r1 = (TextView) row.findViewById(R.id.PastResultFirstPrizeDollars);
                holder.past_results_c2r1 = (TextView) row.findViewById(R.id.PastResultFirstPrizeWinUnits);
                holder.past_results_c0r2 = (TextView) row.findViewById(R.id.PastResultSecodPrizeTitle);
                holder.past_results_c1r2 = (TextView) row.findViewById(R.id.PastResultSecondPrizeDollars);
                holder.past_results_c2r2 = (TextView) row.findViewById(R.id.PastResultSecondPrizeWinUnits);
                holder.past_results_c0r3 = (TextView) row.findViewById(R.id.PastResultThirdPrizeTitle);
                holder.past_results_c1r3 = (TextView) row.findViewById(R.id.PastResultThirdPrizeDollars);
                holder.past_results_c2r3 = (TextView) row.findViewById(R.id.PastResultThirdPrizeWinUnits);
                holder.divider = (ImageView)row.findViewById(R.id.divider);

                holder.analysis_view  = (LinearLayout) row.findViewById(R.id.PastResAnalysisListItem);
                holder.analysis_ballimage = (ImageView) row.findViewById(R.id.AnalysisListItemIcon);
                holder.analysis_bar       = (ImageView) row.findViewById(R.id.AnalysisListItemBar);
                holder.analysis_value     = (TextView) row.findViewById(R.id.AnalysisListItemValue);

                // The holder travels with the row, so a recycled row skips the lookups above.
                row.setTag(holder);
            }
            else {
                holder = (ViewHolder) row.getTag();
            }

            // Every item carries the same marker, so the first item decides how all rows of this
            // list are drawn.
            if (type.get(0).equals(THIS_IS_PAST_RESULT)) {

                // A record left with an empty draw_date by a failed parse shows neither the card
                // nor a bar.
                if ((pastResults[position] != null) && (TextUtils.isEmpty(pastResults[position].draw_date) == false)) {

                    holder.analysis_view.setVisibility(View.GONE);
                    holder.past_results_view.setVisibility(View.VISIBLE);

                    // Every x in the resource string is replaced by the draw number.
                    String draw_num = getResources().getString(R.string.draw_rec_draw_num).replace("x", pastResults[position].draw_num);

                    holder.past_results_drawnum.setText(draw_num);
				    holder.past_results_drawdate.setText(pastResults[position].draw_date);
                    // The sum icon was chosen at parse time against MEDIAN.
                    holder.past_results_sum_icon.setImageDrawable(pastResults[position].sum_big_small_icon);
                    holder.past_results_sum_value.setText(Integer.toString(pastResults[position].sum));
                    for (int i = 0; i < NUM_OF_BALLS_DRAW; i++) {
                        holder.past_results_ballimage[i].setImageDrawable(pastResults[position].balls[i]);
                    }

                    holder.past_results_c0r0.setText(R.string.results_table_prize_title);
                    holder.past_results_c1r0.setText(R.string.results_table_dollar_title);
                    holder.past_results_c2r0.setText(R.string.results_table_winunit_title);
                    holder.past_results_c0r1.setText(R.string.results_table_1stprize);
                    holder.past_results_c1r1.setText(pastResults[position].firstprize_amt);
                    holder.past_results_c2r1.setText(pastResults[position].firstprize_win_unit);
                    holder.past_results_c0r2.setText(R.string.results_table_2ndprize);
                    holder.past_results_c1r2.setText(pastResults[position].secondprize_amt);
                    holder.past_results_c2r2.setText(pastResults[position].secondprize_win_unit);
                    holder.past_results_c0r3.setText(R.string.results_table_3rdprize);
                    holder.past_results_c1r3.setText(pastResults[position].thirdprize_amt);
                    holder.past_results_c2r3.setText(pastResults[position].thirdprize_win_unit);
                }
                else {
                    holder.analysis_view.setVisibility(View.GONE);
                    holder.past_results_view.setVisibility(View.GONE);
                }
            }
            else if (type.get(0).equals(THIS_IS_COOL_HOT_SUGGESTION)) {

                // Position 0 is the hot row and position 1 the cool row.
                if (cool_hot_suggetion[position] != null) {

                    holder.analysis_view.setVisibility(View.GONE);
                    holder.past_results_view.setVisibility(View.VISIBLE);

                    // The label stored in draw_date is shown where a record shows its draw number.
                    holder.past_results_drawnum.setText(cool_hot_suggetion[position].draw_date);

                    // The date, sum icon and sum value have no meaning for a suggestion, so they
                    // are hidden.
                    holder.past_results_drawdate.setVisibility(View.GONE);
                    holder.past_results_sum_icon.setVisibility(View.GONE);
                    holder.past_results_sum_value.setVisibility(View.GONE);
                    for (int i = 0; i < SUGGESTION_TOTAL; i++) {
                        holder.past_results_ballimage[i].setImageDrawable(cool_hot_suggetion[position].balls[i]);
                    }

                    // A suggestion has six balls, so the seventh image is hidden.
                    for (int i = SUGGESTION_TOTAL; i < NUM_OF_BALLS_DRAW; i++) {
                        holder.past_results_ballimage[i].setVisibility(View.GONE);
                    }

                    // The prize table and divider are hidden too; rows of this list only ever show
                    // suggestions, so nothing turns these views on again.
                    holder.past_results_c0r0.setVisibility(View.GONE);
                    holder.past_results_c1r0.setVisibility(View.GONE);
                    holder.past_results_c2r0.setVisibility(View.GONE);
                    holder.divider.setVisibility(View.GONE);
                    holder.past_results_c0r1.setVisibility(View.GONE);
                    holder.past_results_c1r1.setVisibility(View.GONE);
                    holder.past_results_c2r1.setVisibility(View.GONE);
                    holder.past_results_c0r2.setVisibility(View.GONE);
                    holder.past_results_c1r2.setVisibility(View.GONE);
                    holder.past_results_c2r2.setVisibility(View.GONE);
                    holder.past_results_c0r3.setVisibility(View.GONE);
                    holder.past_results_c1r3.setVisibility(View.GONE);
                    holder.past_results_c2r3.setVisibility(View.GONE);
                }
                else {
                    holder.analysis_view.setVisibility(View.GONE);
                    holder.past_results_view.setVisibility(View.GONE);
                }
            }
            else {
                // Selects the sorted array that matches the marker; an unknown marker leaves
                // layout null and the row is hidden.
                analysisListLayout[] layout = null;

                if (type.get(0).equals(THIS_IS_NUM_ANALYSIS))  {
                    layout = num_analysis_sorted;
                }
                else if (type.get(0).equals(THIS_IS_COLOR_ANALYSIS))  {
                    layout = color_analysis_sorted;
                }
                else if (type.get(0).equals(THIS_IS_BIGSMALL_ANALYSIS))  {
                    layout = bigsmall_analysis_sorted;
                }
                else if (type.get(0).equals(THIS_IS_ODDEVEN_ANALYSIS))  {
                    layout = oddeven_analysis_sorted;
                }
                else if (type.get(0).equals(THIS_IS_LAST_DRAWOUT_ANALYSIS))  {
                    layout = last_drawout_analysis_sorted;
                }

                // A row is hidden when no array matched or its slot has no icon.
                if ((layout == null) || (layout[position].ball == null)) {

                    holder.analysis_view.setVisibility(View.GONE);
                    holder.past_results_view.setVisibility(View.GONE);
                }
                else {
                    holder.analysis_view.setVisibility(View.VISIBLE);
                    holder.past_results_view.setVisibility(View.GONE);

                    holder.analysis_ballimage.setImageDrawable(layout[position].ball);
                    // The value is the raw count, or the number of records since the last draw on
                    // the last-drawn page.
                    holder.analysis_value.setText(String.valueOf(layout[position].value));
                    // Measuring with zero specs, which means UNSPECIFIED, gives the text's natural
                    // width and height before layout, so the bar can take the remaining space.
                    holder.analysis_value.measure(0,0);

                    int tvWidth = holder.analysis_value.getMeasuredWidth();
                    int tvHeight = holder.analysis_value.getMeasuredHeight();
                    // Get the whole remaining maximum free space to determine how wide for its bar

                    int restWidth = (int)((analysisBarValueWidth - tvWidth) * layout[position].bar_length);
                    // Example: with 793 px available, text 60 px wide and a bar length of 0.75,
                    // the bar is (793 - 60) * 0.75 = 549.75, truncated to 549 px wide, and as tall
                    // as the text.
                    holder.analysis_bar.setLayoutParams(new LinearLayout.LayoutParams(restWidth, tvHeight));
                }
            }

            return row;
        }
    }













    /**
     * Serves the fixed set of pages, each built from the cached view and widgets in pageView and
     * pageLayout. getItemPosition always answers POSITION_NONE, so notifyDataSetChanged rebuilds
     * every page; saveState returns null and restoreState ignores its input, so page state is not
     * kept across recreation.
     */
    private class ResAnalysisPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Follows the title array's length.
            return num_page_view;
        }

        @Override
        public void finishUpdate(ViewGroup container) {
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's view is returned as its own key object, so matching is by identity.
            return (view == object);
        }

        @Override
        public int getItemPosition(Object object)
        {
            return POSITION_NONE;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(ViewGroup container) {
        }

        /**
         * Each case reuses its cached view unless any cached widget is null, then fills it from
         * the current data and adds it to the container. Page 0 shows the record list; pages 1 to
         * 5 show the number, colour, range, odd/even and last-drawn bars with a title holding
         * numOfResults; page 6 shows the hot and cool rows.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            switch (position) {

                case 0:
                    // After buildDisplayPages reset the caches, the first call for this page
                    // inflates a new view and looks up its widgets.
                    if ((pageLayout[0].noRecords == null) ||
                            (pageLayout[0].pastResAnalysis == null) || (pageLayout[0].pastResults == null) ||
                            (pageView[0] == null) || (pageLayout[0].pastResAnalysisCardBkgd == null)||
                            (pageLayout[0].pastResAnalysisTitle == null)) {
                        pageView[0] = getLayoutInflater().inflate(R.layout.res_analysis_fragment, null);
                        pageLayout[0].pastResAnalysisTitle = (TextView)pageView[0].findViewById(R.id.ResAnalysisTitle);
                        pageLayout[0].noRecords = (TextView)pageView[0].findViewById(R.id.NoPastRessultsMsg);
                        pageLayout[0].pastResAnalysis = (ExpandableHeightListView)pageView[0].findViewById(R.id.ResAnalysisList);
                        pageLayout[0].pastResults = (ExpandableHeightListView)pageView[0].findViewById(R.id.PastResultsList);
                        pageLayout[0].pastResAnalysisCardBkgd = (CardView) pageView[0].findViewById(R.id.ResAnalysisListCardBkgd);
                    }

                    // With no records the page shows the no_past_results_record message instead of
                    // the list.
                    if ((pastResults != null) && (pastResults.length > 0)) {


                        // Removing before adding keeps exactly one header when the page is built
                        // again; the header is added as not selectable.
                        if (past_res_footer != null) {
                            pageLayout[0].pastResults.removeHeaderView(past_res_footer);
                            pageLayout[0].pastResults.addHeaderView(past_res_footer, null, false);
                        }

                        // One marker per record, so the list has exactly pastResults.length rows.
                        String contents[] = new String[pastResults.length];
                        Arrays.fill(contents, THIS_IS_PAST_RESULT);
                        // An existing adapter is reused; processResultPeriod nulls this one on a
                        // period change so the new count takes effect.
                        if (adapter_pastResults == null) {
                            adapter_pastResults =
                                    new ResAnalysisListAdapter(
                                            PastResAnalysisActivity.this, R.layout.res_analysis_listview,
                                            new ArrayList<String>(Arrays.asList(contents)));
                        }

                        // The record list is shown while the bar list, its card and the title are
                        // hidden.
                        pageLayout[0].pastResults.setAdapter(adapter_pastResults);
                        pageLayout[0].pastResults.setExpanded(true);
                        pageLayout[0].pastResults.setClickable(false);
                        pageLayout[0].pastResults.setVisibility(View.VISIBLE);

                        pageLayout[0].noRecords.setVisibility(View.GONE);
                        pageLayout[0].pastResAnalysis.setVisibility(View.GONE);
                        pageLayout[0].pastResAnalysisCardBkgd.setVisibility(View.GONE);
                        pageLayout[0].pastResAnalysisTitle.setVisibility(View.GONE);

                    }
                    else {
                        pageLayout[0].pastResAnalysis.setVisibility(View.GONE);
                        pageLayout[0].pastResAnalysisCardBkgd.setVisibility(View.GONE);
                        pageLayout[0].pastResults.setVisibility(View.GONE);
                        pageLayout[0].pastResAnalysisTitle.setVisibility(View.GONE);
                        pageLayout[0].noRecords.setText(R.string.no_past_results_record);
                        pageLayout[0].noRecords.setVisibility(View.VISIBLE);
                    }
                    // Added at index 0 of the container; the same view is returned as the key
                    // object.
                    container.addView(pageView[0], 0);
                    return pageView[0];

                case 1:

                    if ((pageLayout[1].noRecords == null) ||
                            (pageLayout[1].pastResAnalysis == null) || (pageLayout[1].pastResults == null) ||
                            (pageView[1] == null) || (pageLayout[1].pastResAnalysisTitle == null) ||
                            (pageLayout[1].pastResAnalysisCardBkgd == null)) {
                        pageView[1] = getLayoutInflater().inflate(R.layout.res_analysis_fragment, null);
                        pageLayout[1].noRecords = (TextView)pageView[1].findViewById(R.id.NoPastRessultsMsg);
                        pageLayout[1].pastResAnalysis = (ExpandableHeightListView)pageView[1].findViewById(R.id.ResAnalysisList);
                        pageLayout[1].pastResults = (ExpandableHeightListView)pageView[1].findViewById(R.id.PastResultsList);
                        pageLayout[1].pastResAnalysisTitle = (TextView)pageView[1].findViewById(R.id.ResAnalysisTitle);
                        pageLayout[1].pastResAnalysisCardBkgd = (CardView) pageView[1].findViewById(R.id.ResAnalysisListCardBkgd);
                    }

                    // The analysis arrays have fixed sizes from their field declarations: 49 rows
                    // here, 3 for colour, 5 for ranges, 2 for odd/even and 49 for last-drawn.
                    if ((num_analysis_sorted != null) && (num_analysis_sorted.length > 0)) {
                        String numContents[] = new String[num_analysis_sorted.length];
                        Arrays.fill(numContents, THIS_IS_NUM_ANALYSIS);
                        if (adapter_numAnalysis == null) {
                            adapter_numAnalysis =
                                    new ResAnalysisListAdapter(
                                            PastResAnalysisActivity.this, R.layout.res_analysis_listview,
                                            new ArrayList<String>(Arrays.asList(numContents)));
                        }

                        pageLayout[1].pastResAnalysis.setAdapter(adapter_numAnalysis);
                        pageLayout[1].pastResAnalysis.setExpanded(true);
                        pageLayout[1].pastResAnalysis.setClickable(false);
                        pageLayout[1].pastResAnalysis.setVisibility(View.VISIBLE);
                        // The card is the background behind the bar list and is shown with it.
                        pageLayout[1].pastResAnalysisCardBkgd.setVisibility(View.VISIBLE);

                        pageLayout[1].noRecords.setVisibility(View.GONE);
                        pageLayout[1].pastResults.setVisibility(View.GONE);

                        // The title reports how many records the analysis covers.
                        pageLayout[1].pastResAnalysisTitle.setText(String.format(getResources().getString(R.string.analysis_num_title),
                                Integer.toString(numOfResults)));
                        pageLayout[1].pastResAnalysisTitle.setVisibility(View.VISIBLE);

                    }
                    else {
                        pageLayout[1].pastResAnalysis.setVisibility(View.GONE);
                        pageLayout[1].pastResAnalysisCardBkgd.setVisibility(View.GONE);
                        pageLayout[1].pastResults.setVisibility(View.GONE);
                        pageLayout[1].pastResAnalysisTitle.setVisibility(View.GONE);
                        pageLayout[1].noRecords.setText(R.string.cannot_analysis_result);
                        pageLayout[1].noRecords.setVisibility(View.VISIBLE);
                    }
                    container.addView(pageView[1], 0);
                    return pageView[1];

                case 2:
                    if ((pageLayout[2].noRecords == null) ||
                            (pageLayout[2].pastResAnalysis == null) || (pageLayout[2].pastResults == null) ||
                            (pageView[2] == null) || (pageLayout[2].pastResAnalysisTitle == null)||
                            (pageLayout[2].pastResAnalysisCardBkgd == null)) {
                        pageView[2] = getLayoutInflater().inflate(R.layout.res_analysis_fragment, null);
                        pageLayout[2].noRecords = (TextView)pageView[2].findViewById(R.id.NoPastRessultsMsg);
                        pageLayout[2].pastResAnalysis = (ExpandableHeightListView)pageView[2].findViewById(R.id.ResAnalysisList);
                        pageLayout[2].pastResults = (ExpandableHeightListView)pageView[2].findViewById(R.id.PastResultsList);
                        pageLayout[2].pastResAnalysisTitle = (TextView)pageView[2].findViewById(R.id.ResAnalysisTitle);
                        pageLayout[2].pastResAnalysisCardBkgd = (CardView) pageView[2].findViewById(R.id.ResAnalysisListCardBkgd);
                    }

                    if ((color_analysis_sorted != null) && (color_analysis_sorted.length > 0)) {

                        String colorContents[] = new String[color_analysis_sorted.length];
                        Arrays.fill(colorContents, THIS_IS_COLOR_ANALYSIS);
                        if (adapter_colorAnalysis == null) {
                            adapter_colorAnalysis =
                                    new ResAnalysisListAdapter(
                                            PastResAnalysisActivity.this, R.layout.res_analysis_listview,
                                            new ArrayList<String>(Arrays.asList(colorContents)));
                        }

                        // Same pattern as the number page, but three colour rows.
                        pageLayout[2].pastResAnalysis.setAdapter(adapter_colorAnalysis);
                        pageLayout[2].pastResAnalysis.setExpanded(true);
                        pageLayout[2].pastResAnalysis.setClickable(false);
                        pageLayout[2].pastResAnalysis.setVisibility(View.VISIBLE);
                        pageLayout[2].pastResAnalysisCardBkgd.setVisibility(View.VISIBLE);
                        pageLayout[2].pastResAnalysisTitle.setText(String.format(getResources().getString(R.string.analysis_color_title),
                                Integer.toString(numOfResults)));
                        pageLayout[2].pastResAnalysisTitle.setVisibility(View.VISIBLE);

                        pageLayout[2].noRecords.setVisibility(View.GONE);
                        pageLayout[2].pastResults.setVisibility(View.GONE);
                    }
                    else {
                        pageLayout[2].pastResAnalysis.setVisibility(View.GONE);
                        pageLayout[2].pastResAnalysisCardBkgd.setVisibility(View.GONE);
                        pageLayout[2].pastResults.setVisibility(View.GONE);
                        pageLayout[2].pastResAnalysisTitle.setVisibility(View.GONE);
                        pageLayout[2].noRecords.setText(R.string.cannot_analysis_result);
                        pageLayout[2].noRecords.setVisibility(View.VISIBLE);
                    }
                    container.addView(pageView[2], 0);
                    return pageView[2];

                case 3:
                    if ((pageLayout[3].noRecords == null) ||
                            (pageLayout[3].pastResAnalysis == null) || (pageLayout[3].pastResults == null) ||
                            (pageView[3] == null) || (pageLayout[3].pastResAnalysisTitle == null) ||
                            (pageLayout[3].pastResAnalysisCardBkgd == null)) {
                        pageView[3] = getLayoutInflater().inflate(R.layout.res_analysis_fragment, null);
                        pageLayout[3].noRecords = (TextView)pageView[3].findViewById(R.id.NoPastRessultsMsg);
                        pageLayout[3].pastResAnalysis = (ExpandableHeightListView)pageView[3].findViewById(R.id.ResAnalysisList);
                        pageLayout[3].pastResults = (ExpandableHeightListView)pageView[3].findViewById(R.id.PastResultsList);
                        pageLayout[3].pastResAnalysisTitle = (TextView)pageView[3].findViewById(R.id.ResAnalysisTitle);
                        pageLayout[3].pastResAnalysisCardBkgd = (CardView) pageView[3].findViewById(R.id.ResAnalysisListCardBkgd);
                    }

                    if ((bigsmall_analysis_sorted != null) && (bigsmall_analysis_sorted.length > 0)) {

                        String bigSmallContents[] = new String[bigsmall_analysis_sorted.length];
                        Arrays.fill(bigSmallContents, THIS_IS_BIGSMALL_ANALYSIS);
                        if (adapter_bigSmallAnalysis == null) {
                            adapter_bigSmallAnalysis =
                                    new ResAnalysisListAdapter(
                                            PastResAnalysisActivity.this, R.layout.res_analysis_listview,
                                            new ArrayList<String>(Arrays.asList(bigSmallContents)));
                        }

                        // Same pattern with five range rows.
                        pageLayout[3].pastResAnalysis.setAdapter(adapter_bigSmallAnalysis);
                        pageLayout[3].pastResAnalysis.setExpanded(true);
                        pageLayout[3].pastResAnalysis.setClickable(false);
                        pageLayout[3].pastResAnalysis.setVisibility(View.VISIBLE);
                        pageLayout[3].pastResAnalysisCardBkgd.setVisibility(View.VISIBLE);
                        pageLayout[3].pastResAnalysisTitle.setText(String.format(getResources().getString(R.string.analysis_bigsmall_title),
                                Integer.toString(numOfResults)));
                        pageLayout[3].pastResAnalysisTitle.setVisibility(View.VISIBLE);

                        pageLayout[3].noRecords.setVisibility(View.GONE);
                        pageLayout[3].pastResults.setVisibility(View.GONE);
                    }
                    else {
                        pageLayout[3].pastResAnalysis.setVisibility(View.GONE);
                        pageLayout[3].pastResAnalysisCardBkgd.setVisibility(View.GONE);
                        pageLayout[3].pastResults.setVisibility(View.GONE);
                        pageLayout[3].pastResAnalysisTitle.setVisibility(View.GONE);
                        pageLayout[3].noRecords.setText(R.string.cannot_analysis_result);
                        pageLayout[3].noRecords.setVisibility(View.VISIBLE);
                    }
                    container.addView(pageView[3], 0);
                    return pageView[3];

                case 4:
                    if ((pageLayout[4].noRecords == null) ||
                            (pageLayout[4].pastResAnalysis == null) || (pageLayout[4].pastResults == null) ||
                            (pageView[4] == null) || (pageLayout[4].pastResAnalysisTitle == null)||
                            (pageLayout[4].pastResAnalysisCardBkgd == null)) {
                        pageView[4] = getLayoutInflater().inflate(R.layout.res_analysis_fragment, null);
                        pageLayout[4].noRecords = (TextView)pageView[4].findViewById(R.id.NoPastRessultsMsg);
                        pageLayout[4].pastResAnalysis = (ExpandableHeightListView)pageView[4].findViewById(R.id.ResAnalysisList);
                        pageLayout[4].pastResults = (ExpandableHeightListView)pageView[4].findViewById(R.id.PastResultsList);
                        pageLayout[4].pastResAnalysisTitle = (TextView)pageView[4].findViewById(R.id.ResAnalysisTitle);
                        pageLayout[4].pastResAnalysisCardBkgd = (CardView) pageView[4].findViewById(R.id.ResAnalysisListCardBkgd);
                    }

                    if ((oddeven_analysis_sorted != null) && (oddeven_analysis_sorted.length > 0)) {

                        String oddEvenContents[] = new String[oddeven_analysis_sorted.length];
                        Arrays.fill(oddEvenContents, THIS_IS_ODDEVEN_ANALYSIS);
                        if (adapter_oddEvenAnalysis == null) {
                            adapter_oddEvenAnalysis =
                                    new ResAnalysisListAdapter(
                                            PastResAnalysisActivity.this, R.layout.res_analysis_listview,
                                            new ArrayList<String>(Arrays.asList(oddEvenContents)));
                        }

                        // Same pattern with the two odd/even rows.
                        pageLayout[4].pastResAnalysis.setAdapter(adapter_oddEvenAnalysis);
                        pageLayout[4].pastResAnalysis.setExpanded(true);
                        pageLayout[4].pastResAnalysis.setClickable(false);
                        pageLayout[4].pastResAnalysis.setVisibility(View.VISIBLE);
                        pageLayout[4].pastResAnalysisCardBkgd.setVisibility(View.VISIBLE);
                        pageLayout[4].pastResAnalysisTitle.setText(String.format(getResources().getString(R.string.analysis_oddeven_title),
                                Integer.toString(numOfResults)));
                        pageLayout[4].pastResAnalysisTitle.setVisibility(View.VISIBLE);

                        pageLayout[4].noRecords.setVisibility(View.GONE);
                        pageLayout[4].pastResults.setVisibility(View.GONE);
                    }
                    else {
                        pageLayout[4].pastResAnalysis.setVisibility(View.GONE);
                        pageLayout[4].pastResAnalysisCardBkgd.setVisibility(View.GONE);
                        pageLayout[4].pastResults.setVisibility(View.GONE);
                        pageLayout[4].pastResAnalysisTitle.setVisibility(View.GONE);
                        pageLayout[4].noRecords.setText(R.string.cannot_analysis_result);
                        pageLayout[4].noRecords.setVisibility(View.VISIBLE);
                    }
                    container.addView(pageView[4], 0);
                    return pageView[4];

                case 5:
                    if ((pageLayout[5].noRecords == null) ||
                            (pageLayout[5].pastResAnalysis == null) || (pageLayout[5].pastResults == null) ||
                            (pageView[5] == null) || (pageLayout[5].pastResAnalysisTitle == null)||
                            (pageLayout[5].pastResAnalysisCardBkgd == null)) {
                        pageView[5] = getLayoutInflater().inflate(R.layout.res_analysis_fragment, null);
                        pageLayout[5].noRecords = (TextView)pageView[5].findViewById(R.id.NoPastRessultsMsg);
                        pageLayout[5].pastResAnalysis = (ExpandableHeightListView)pageView[5].findViewById(R.id.ResAnalysisList);
                        pageLayout[5].pastResults = (ExpandableHeightListView)pageView[5].findViewById(R.id.PastResultsList);
                        pageLayout[5].pastResAnalysisTitle = (TextView)pageView[5].findViewById(R.id.ResAnalysisTitle);
                        pageLayout[5].pastResAnalysisCardBkgd = (CardView) pageView[5].findViewById(R.id.ResAnalysisListCardBkgd);
                    }

                    if ((last_drawout_analysis_sorted != null) && (last_drawout_analysis_sorted.length > 0)) {
                        String lastContents[] = new String[last_drawout_analysis_sorted.length];
                        Arrays.fill(lastContents, THIS_IS_LAST_DRAWOUT_ANALYSIS);
                        // This adapter is not nulled on a period change; it keeps serving
                        // last_drawout_analysis_sorted, whose length stays 49 and whose slots
                        // resultsAnalysis refills.
                        if (adapter_lastDrawoutAnalysis == null) {
                            adapter_lastDrawoutAnalysis =
                                    new ResAnalysisListAdapter(
                                            PastResAnalysisActivity.this, R.layout.res_analysis_listview,
                                            new ArrayList<String>(Arrays.asList(lastContents)));
                        }

                        pageLayout[5].pastResAnalysis.setAdapter(adapter_lastDrawoutAnalysis);
                        pageLayout[5].pastResAnalysis.setExpanded(true);
                        pageLayout[5].pastResAnalysis.setClickable(false);
                        pageLayout[5].pastResAnalysis.setVisibility(View.VISIBLE);
                        pageLayout[5].pastResAnalysisCardBkgd.setVisibility(View.VISIBLE);
                        pageLayout[5].pastResAnalysisTitle.setText(String.format(getResources().getString(R.string.analysis_last_drawout_title),
                                Integer.toString(numOfResults)));
                        pageLayout[5].pastResAnalysisTitle.setVisibility(View.VISIBLE);

                        pageLayout[5].noRecords.setVisibility(View.GONE);
                        pageLayout[5].pastResults.setVisibility(View.GONE);
                    }
                    else {
                        pageLayout[5].pastResAnalysis.setVisibility(View.GONE);
                        pageLayout[5].pastResAnalysisCardBkgd.setVisibility(View.GONE);
                        pageLayout[5].pastResults.setVisibility(View.GONE);
                        pageLayout[5].pastResAnalysisTitle.setVisibility(View.GONE);
                        pageLayout[5].noRecords.setText(R.string.cannot_analysis_result);
                        pageLayout[5].noRecords.setVisibility(View.VISIBLE);
                    }
                    container.addView(pageView[5], 0);
                    return pageView[5];

                case 6:
                    if ((pageLayout[6].noRecords == null) ||
                            (pageLayout[6].pastResAnalysis == null) || (pageLayout[6].pastResults == null) ||
                            (pageView[6] == null) || (pageLayout[6].pastResAnalysisCardBkgd == null) ||
                            (pageLayout[6].pastResAnalysisTitle == null)) {
                        pageView[6] = getLayoutInflater().inflate(R.layout.res_analysis_fragment, null);
                        pageLayout[6].pastResAnalysisTitle = (TextView) pageView[6].findViewById(R.id.ResAnalysisTitle);
                        pageLayout[6].noRecords = (TextView)pageView[6].findViewById(R.id.NoPastRessultsMsg);
                        pageLayout[6].pastResAnalysis = (ExpandableHeightListView)pageView[6].findViewById(R.id.ResAnalysisList);
                        pageLayout[6].pastResults = (ExpandableHeightListView)pageView[6].findViewById(R.id.PastResultsList);
                        pageLayout[6].pastResAnalysisCardBkgd = (CardView) pageView[6].findViewById(R.id.ResAnalysisListCardBkgd);
                    }

                    // After resultsAnalysis this always has two entries, giving a hot row and a
                    // cool row.
                    if ((cool_hot_suggetion != null) && (cool_hot_suggetion.length > 0)) {

                        String coolHotContents[] = new String[cool_hot_suggetion.length];
                        Arrays.fill(coolHotContents, THIS_IS_COOL_HOT_SUGGESTION);
                        if (adapter_coolHotSuggestion == null) {
                            adapter_coolHotSuggestion =
                                    new ResAnalysisListAdapter(
                                            PastResAnalysisActivity.this, R.layout.res_analysis_listview,
                                            new ArrayList<String>(Arrays.asList(coolHotContents)));
                        }

                        // Suggestions use the record-style list rather than the bar list, with the
                        // title shown above it.
                        pageLayout[6].pastResults.setAdapter(adapter_coolHotSuggestion);
                        pageLayout[6].pastResults.setExpanded(true);
                        pageLayout[6].pastResults.setClickable(false);
                        pageLayout[6].pastResults.setVisibility(View.VISIBLE);

                        pageLayout[6].noRecords.setVisibility(View.GONE);
                        pageLayout[6].pastResAnalysis.setVisibility(View.GONE);
                        pageLayout[6].pastResAnalysisCardBkgd.setVisibility(View.GONE);
                        pageLayout[6].pastResAnalysisTitle.setText(String.format(getResources().getString(R.string.analysis_cool_hot_title),
                                Integer.toString(numOfResults)));
                        pageLayout[6].pastResAnalysisTitle.setVisibility(View.VISIBLE);
                    }
                    else {
                        pageLayout[6].pastResAnalysis.setVisibility(View.GONE);
                        pageLayout[6].pastResAnalysisCardBkgd.setVisibility(View.GONE);
                        pageLayout[6].pastResults.setVisibility(View.GONE);
                        pageLayout[6].pastResAnalysisTitle.setVisibility(View.GONE);
                        pageLayout[6].noRecords.setText(R.string.cannot_analysis_result);
                        pageLayout[6].noRecords.setVisibility(View.VISIBLE);
                    }
                    container.addView(pageView[6], 0);
                    return pageView[6];

                default:
                    break;
            }
            // Positions past the last case fall through to here and get null.
            return null;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; the cached references in pageView and pageLayout remain for
            // the next instantiateItem.
            container.removeView((View)object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps the index inside the title array.
            return page_titles[position % num_page_view];
        }
    }








    /**
     * The three period items set numOfResults to a quarter, half or all of the master records and
     * rebuild through switchResultPeroid; before any records are parsed they do nothing. Example:
     * 120 records give 30, 60 or 120.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.short_term_data:
                if (pastResultsMaster != null) {
                    // Integer division: with fewer than 4 records this is 0, so page 0 shows its
                    // no-records message and every count is 0.
                    numOfResults = pastResultsMaster.length / 4;
                    shortTermStatUsed = true;
                    switchResultPeroid();
                }
                break;
            case R.id.mid_term_data:
                if (pastResultsMaster != null) {
                    numOfResults = pastResultsMaster.length / 2;
                    midTermStatUsed = true;
                    switchResultPeroid();
                }
                break;
            case R.id.long_term_data:
                if (pastResultsMaster != null) {
                    // Choosing the long period sets no analytics flag.
                    numOfResults = pastResultsMaster.length;
                    switchResultPeroid();
                }
                break;
            // Up navigation acts like back: a loaded interstitial is shown first. The superclass
            // onBackPressed is called directly, so this class's override, which would show the ad
            // again, is skipped.
            case android.R.id.home:
                if ((interstitialAd != null) && (interstitialAd.isLoaded())) {
                    interstitialAd.show();
                }
                super.onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {

        // The interstitial is shown only if it has finished loading; leaving never waits for it.
        if ((interstitialAd != null) && (interstitialAd.isLoaded()))          {
            interstitialAd.show();
        }

        super.onBackPressed();
    }

    /**
     * The items start hidden; onPrepareOptionsMenu shows them once the pager is visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        this.getMenuInflater().inflate(R.menu.menu_analysis, menu);
        menu.findItem(R.id.short_term_data).setVisible(false);
        menu.findItem(R.id.mid_term_data).setVisible(false);
        menu.findItem(R.id.long_term_data).setVisible(false);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The pager is visible only while results are shown, so the period items cannot be chosen
        // during the first load or a period switch.
        boolean showMenu = (vp.getVisibility() == View.VISIBLE) ? true : false;

        menu.findItem(R.id.short_term_data).setVisible(showMenu);
        menu.findItem(R.id.mid_term_data).setVisible(showMenu);
        menu.findItem(R.id.long_term_data).setVisible(showMenu);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean onPrepareOptionsPanel(View view, Menu menu) {

        // Show the icons of the overflow menu items
        if ((menu != null) && (menu.getClass().getSimpleName().equals("MenuBuilder"))) {
            try {
                // setOptionalIconsVisible is not public, so it is reached through reflection on
                // the menu's runtime class; any failure is caught and ignored, and the menu then
                // shows without icons.
                Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                m.setAccessible(true);
                m.invoke(menu, true);
            } catch (Exception e) {
            }
        }
        return super.onPrepareOptionsPanel(view, menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Consumes the hardware menu key so it does nothing here; every other key gets the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
