/*
 * Collects helpers and shared constants for the lottery drawing screens. Two methods choose
 * between API-16 and older view setters. Two nested handlers plug into Html parsing: one turns li
 * items into bulleted, indented spans, and the other resolves img sources to drawable resources
 * scaled to a given height. The remaining members are ball states, draw sizes, colour groups for
 * the numbers 1 to 49, vibration patterns, a process-wide past-result status, and string names
 * used for analytics.
 */
package com.welrodor.mark6draw;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.LeadingMarginSpan;
import android.view.View;
import android.widget.ImageView;

import org.xml.sax.XMLReader;

class Util {

    /*
        Static helper functions
     */
    static void setAlphaCompat(ImageView img, int alpha) {
        // setImageAlpha exists from API 16; older releases take the same 0 to 255 value through
        // the older setAlpha(int).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            img.setImageAlpha(alpha);
        } else {
            img.setAlpha(alpha);
        }
    }


    static void setBackgroudCompat(View view, Drawable drawable) {
        // setBackground was added in API 16; the older setBackgroundDrawable does the same job on
        // earlier releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        }
        else {
            view.setBackgroundDrawable(drawable);
        }
    }


    static final String GROUP_BALLS_DIALOG_TITLE = "GROUP_BALLS_DIALOG_TITLE";
    static final String GROUP_BALLS_DIALOG_PARAM1 = "GROUP_BALLS_DIALOG_PARAM1";
    static final String GROUP_BALLS_DIALOG_PARAM2 = "GROUP_BALLS_DIALOG_PARAM2";
    static final String GROUP_BALLS_DIALOG_PARAM3 = "GROUP_BALLS_DIALOG_PARAM3";
    static final String GROUP_BALLS_DIALOG_PARAM4 = "GROUP_BALLS_DIALOG_PARAM4";

    /**
     * Marker text meant to be paired with one of the two single-letter codes that follow.
     */
    static final String BETRECTYPE_INDICATOR = "DRAWTYPE=";
    static final String BETRECTYPE_RANDOMDRAW = "R";
    static final String BETRECTYPE_MANUALDRAW = "M";

    /**
     * Both separators contain the characters [ and ], so regex-based splitting on them needs the
     * text quoted.
     */
    static final String INTRA_RESULT_SEPARATOR = "[&&&]";
    static final String INTER_RESULT_SEPARATOR = "[%%%]";

    /**
     * Group name for push messages sent to every device.
     */
    static final String FCM_PUSH_MMESSAGE_GROUP_ALL = "all-devices";

    /**
     * Channel ids are prefixed with the app package name, which keeps the two channels distinct.
     */
    static final String NOTI_CH_PUSH_MESSAGE_CH_ID = "com.welrodor.mark6draw.pushmsgch";

    static final String NOTI_CH_DRAW_RESULT_CH_ID = "com.welrodor.mark6draw.drawresultch";


    /**
     * Handles only li tags during Html parsing. An opening tag records where the item text starts,
     * and the closing tag spans that range with an indent and a bullet, both sized by mSize
     * truncated to int, for example 24.7 becomes 24 px.
     */
    static class StringTagHandler implements Html.TagHandler {

        private float mSize = 0;
        /**
         * Holds one start offset, so only one open item is tracked at a time.
         */
        private int startpos=0;

        StringTagHandler(float size) {
            mSize = size;
        }


        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
            // Matching ignores case, so LI and li behave the same; all other tags are left
            // untouched.
            if(tag.equalsIgnoreCase("li")) {
                processListBullet(opening, output);
            }
        }


        private void processListBullet(boolean opening, Editable output) {
            if(opening)
            {
                startpos = output.length();
            }
            else
            {
                // INCLUSIVE_EXCLUSIVE makes text inserted at the item's start join the span, while
                // text appended after its end does not.
                output.setSpan(new LeadingMarginSpan.Standard((int)mSize),
                        startpos, output.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                output.setSpan(new BulletSpan((int)mSize),startpos,
                        output.length(),Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
    }


    /**
     * Resolves an img source as a drawable resource name in the app package, falling back to
     * R.drawable.dummy, and returns it scaled to mSize pixels high with its aspect ratio kept.
     */
    static class ResourceImageGetter implements Html.ImageGetter {

        private Context mContext;
        private float mSize = 0;

        ResourceImageGetter(Context context, float size) {
            mContext = context;
            mSize = size;
        }


        /**
         * The cast further down expects a BitmapDrawable. With size 48, a 200x100 bitmap gives
         * ratio 2.0 and bounds 96x48, while a zero height falls back to ratio 1, giving 48x48.
         */
        @Override
        public Drawable getDrawable(String source) {
            Drawable drawable = null;
            Resources resources = mContext.getResources();

            do {
                // Get the drawable from resources
                try {
                    // An unknown name yields id 0, and loading id 0 throws, so control lands in
                    // the fallback below.
                    int drawableId = resources.getIdentifier(source, "drawable",
                            mContext.getPackageName());
                    drawable = ResourcesCompat.getDrawable(resources, drawableId, null);
                } catch (Exception e) {
                    drawable = ResourcesCompat.getDrawable(resources, R.drawable.dummy, null);
                }

                // A null drawable is returned as is, with no bounds set.
                if (null == drawable) {
                    break;
                }

                // Get the height and width of the drawable
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

                // Get the aspect ratio of the drawable
                float aspectRatio = null == bitmap || 0 >= bitmap.getHeight() ? 1 :
                        (float) bitmap.getWidth() / bitmap.getHeight();

                // Sets the size of the drawable as per the aspect ratio
                drawable.setBounds(0, 0, (int) (mSize * aspectRatio), (int) mSize);
            } while (false);

            return drawable;
        }
    }

    /**
     * Selection states a ball can be in, numbered 0 to 4.
     */
    final static int STATE_BALL_UNSELECTED = 0;
    final static int STATE_BALL_GROUP_SELECTED = 1;
    final static int STATE_BALL_FORBIDDEN_SELECTED = 2;
    final static int STATE_BALL_LEG_SELECTED = 3;
    final static int STATE_BALL_BANKER_SELECTED = 4;

    final static int FORBIDDEN_SELECTION_BALLS_TOTAL = 55;
    final static int GROUP_SELECTION_BALLS_TOTAL = 50;

    /**
     * With MIN_DRAW at 6, NUM_OF_BALLS_DRAW is 6 + 1 = 7.
     */
    final static int MAX_NUM_OF_BANKERS = 5;
    final static int MIN_DRAW = 6;
    final static int NUM_OF_BALLS_DRAW = MIN_DRAW + 1;
    final static int TOTAL_NUMBERS = 49;

    /**
     * Each colour array is sorted ascending, and together the three (17 + 16 + 16 = 49 entries)
     * contain every number from 1 to TOTAL_NUMBERS exactly once.
     */
    static final int[] RED_BALL_NUMS = {1, 2, 7, 8, 12, 13, 18, 19, 23, 24, 29, 30, 34,
            35, 40, 45, 46};
    static final int[] GREEN_BALL_NUMS = {5, 6, 11, 16, 17, 21, 22, 27, 28, 32, 33, 38,
            39, 43, 44, 49};
    static final int[] BLUE_BALL_NUMS = {3, 4, 9, 10, 14, 15, 20, 25, 26, 31, 36, 37,
            41, 42, 47, 48};

    /**
     * In Android's vibration pattern layout (initial delay, then alternating on and off
     * milliseconds), this starts at once and buzzes 500 ms, pauses 500 ms, then buzzes 500 ms.
     */
    static final long[] NOTIFY_VIBRATE_PATTERN = {0, 500, 500, 500};
    /**
     * Same layout with 150 ms steps, giving a shorter, quicker double buzz.
     */
    static final long[] OCR_VIBRATE_PATTERN = {0, 150, 150, 150};


    /*
        Keeps track of the update status of the past results.
     */
    static class PastResultStatus {
        static final String PAST_RESULT_UPDATED = "past-result-updated";

        /**
         * The status is static and not persisted, so it starts at NOT_READY each time the process
         * starts.
         */
        static final int NOT_READY = 0;
        static final int ALREADY_LATEST = 1;
        static final int JUST_UPDATED = 2;
        private static int status = NOT_READY;

        /**
         * Stores any int without checking it against the three states and returns the value just
         * stored.
         */
        static int setPastResultStatus(int status) {
            PastResultStatus.status = status;
            return PastResultStatus.status;
        }

        static int getPastResultStatus() {
            return status;
        }
    }

    /**
     * Groups the string names used when logging analytics: values, parameter names and event
     * names.
     */
    static class Analytics {
        /**
         * Value, Parameter and Event are inner classes, but their members are compile-time
         * constants, so they are read through the class name without any instance.
         */
        class Value {
            static final String TRUE = "True";
            static final String FALSE = "False";
            static final String ALLOWED = "Allowed";
            static final String DENIED = "Denied";
            static final String ENABLED = "Enabled";
            static final String DISABLED = "Disabled";
            static final String NOT_APPLICABLE = "Not_applicable";
            static final String PHONE = "Phone";
            static final String TABLET = "Tablet";
            static final String UNKNOWN = "Unknown";
            static final String BANKER = "Banker";
            static final String LARGE_NUM = "Large";
            static final String MLUTIPLE = "Multiple";
            static final String NO_NETWORK = "No_network";
            static final String SINGLE = "Single";
            static final String SMALL_NUM = "Small";
            static final String MANUAL_DRAW = "Manual_draw";
            static final String RANDOM_DRAW = "Random_draw";
            static final String BET_SAVE_SUCCESS = "Save_success";
            static final String BET_SAVE_CANCELLED = "Save_cancelled";
            static final String BET_SAVE_MEM_FULL = "Memory_full";
        }


        class Parameter {
            static final String DRAW_TYPE = "Draw_type";

            static final String INTRO_READ = "Intro_read";
            static final String SHORT_TERM_STAT_USED = "Short_term_stat_used";
            static final String MID_TERM_STAT_USED = "Mid_term_stat_used";
            static final String RATING_USED = "Rating_used";
            static final String SHARING_USED = "Sharing_used";

            static final String CAMERA_PERMISSION = "Camera_permission";
            static final String RD_EXT_STORAGE_PERMISSION = "Rd_extstorage_permission";
            static final String DISCLAIMER_READ = "Disclaimer_read";
            static final String HISTORY_READ = "History_read";

            static final String NOTIFICATION_ENABLED = "Notifi_enabled";
            static final String WIN_RESULT_NOTIFY = "Win_results_notifi";

            static final String FORBIDDEN_NUM = "Forbidden_numbers";
            static final String ENABLED_GROUPS = "Enabled_groups";
            static final String BRING_TO_NEXT = "Bring_to_next";

            static final String DRAW_SOUND = "Draw_sound";
            static final String SMALL_LARGE_NUM = "Small_large_numbers";

            static final String PAST_RESULTS_TOTALS = "Total_records";
            static final String MANUAL_CHK_RESULT_TIMES = "Manual_chk_result_times";
            static final String MANUAL_CHK_RESULT_WINS = "Manual_chk_result_wins";
            static final String MANUAL_DARW_SAVED = "Saved_entries";
            static final String NUM_OF_ENTRIES_SINGLE = "Num_of_entries_single";
            static final String NUM_OF_ENTRIES_MULTIPLE = "Num_of_entries_multiple";
            static final String NUM_OF_ENTRIES_BANKER = "Num_of_entries_banker";
            static final String DELETED_ENTRIES = "Deleted_entries";
            static final String BET_TYPE = "Bet_type";
            static final String BET_SAVE_RESULT = "Bet_save_result";

            static final String DEVICE_BRAND = "Device_brand";
            static final String DEVICE_MODEL = "Device_model";
            static final String DEVICE_TYPE = "Device_type";
            static final String SDK_VERSION = "Sdk_version";

            static final String NETWORK_OPERATOR = "Network_operator";
            static final String NETWORK_TYPE = "Network_type";
            static final String SIM_CARD_OPERATOR = "Sim_operator";
        }

        class Event {
            /**
             * Entries begin with A_ for activities, U_ for the save dialog and S_ for the service.
             */
            static final String MAIN_ACTIVITY = "A_Main";
            static final String ABOUT_ACTIVITY = "A_About";
            static final String SAVE_DIALOG_UTIL = "U_Save_dialog";
            /* Screen names to distinguish which kind of activity/service has been used */
            static final String MANUAL_DRAW_ACTIVITY = "A_Manual_draw";
            static final String RANDOM_DRAW_ACTIVITY = "A_Random_draw";
            static final String OCR_SCAN_ACTIVITY = "A_Ocr_scan";
            static final String CHECK_RESULT_ACTIVITY = "A_Manual_check_result";
            static final String PAST_ANALYSIS_ACTIVITY = "A_Past_result_analysis";
            static final String BET_RECORD_ACTIVITY = "A_Bet_record";
            static final String SYS_SETTINGS_ACTIVITY = "A_System_settings";
            static final String DRAW_SETTINGS_ACTIVITY = "A_Draw_settings";
            /**
             * The only entry here with the S_ prefix, naming the win-result service.
             */
            static final String WIN_RESULTS_SRV = "S_Win_result";
        }
    }
}
