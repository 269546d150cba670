package com.welrodor.mark6draw;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the past draws page, stores its draws under past_results_key in the format that
 * PastResAnalysisActivity.readPastResultsRecord reads, newest first, and tells the waiting screen
 * by the local broadcast Util.PastResultStatus.PAST_RESULT_UPDATED. A failed fetch or a page that
 * does not parse stores and sends nothing. The service stops itself after one pass.
 */
public class GetPastResultsSrv extends Service {

    /**
     * A row must carry exactly this many ball images, or the whole page is rejected.
     */
    private static final int NUM_OF_BALLS_DRAW = 7;

    /**
     * Non-greedy with DOTALL, so each match stops at its own row's closing tag, even across the
     * newlines that downloadPage keeps.
     */
    private static final Pattern DRAW_ROW = Pattern.compile("<tr class=\"draw\">(.*?)</tr>", Pattern.DOTALL);
    /**
     * The number is range-checked below: no_07.gif gives 7, while no_00.gif rejects the page.
     */
    private static final Pattern BALL_IMG = Pattern.compile("no_(\\d\\d)\\.gif");
    /**
     * This order is the order of the prize fields in each record.
     */
    private static final String[] PRIZE_CELLS = {"prize1Dollar", "prize1Units", "prize2Dollar",
            "prize2Units", "prize3Dollar", "prize3Units"};

    /** The fetch running now, if any; a second start while it runs waits for its broadcast. */
    private Thread fetchThread = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only touched on the main thread (onStartCommand and the posted runnable), so no lock is
        // needed.
        if (fetchThread == null) {
            fetchThread = new Thread() {
                @Override
                public void run() {
                    final String records = parsePastResults(downloadPage());
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Stored, flagged and announced on the main thread, so the screen's
                            // status check in onResume cannot fall between them.
                            if (records != null) {
                                storeAndAnnounce(records);
                            }
                            // Cleared so that a start arriving after this pass begins a new fetch.
                            fetchThread = null;
                            stopSelf();
                        }
                    });
                }
            };
            fetchThread.start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void storeAndAnnounce(String records) {
        SharedPreferences sp = getSharedPreferences("com.welrodor.mark6draw_preferences", Context.MODE_PRIVATE);
        String key = getString(R.string.past_results_key);
        // If the text matches what is stored, nothing is written and the status says already
        // latest. The broadcast goes out either way.
        if (records.equals(sp.getString(key, ""))) {
            Util.PastResultStatus.setPastResultStatus(Util.PastResultStatus.ALREADY_LATEST);
        }
        else {
            // commit writes synchronously, before the status flag and the broadcast go out.
            sp.edit().putString(key, records).commit();
            Util.PastResultStatus.setPastResultStatus(Util.PastResultStatus.JUST_UPDATED);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(Util.PastResultStatus.PAST_RESULT_UPDATED));
    }

    /**
     * Returns the page text, or null when it can't be read.
     */
    private String downloadPage() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(getString(R.string.past_results_url)).openConnection();
            connection.setRequestMethod("GET");
            // Connect and read each wait up to 15 s. A timeout lands in the catch and yields null.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.connect();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Newlines are kept so that DRAW_ROW can match rows split across lines. Cells are
                // trimmed later.
                sb.append(line).append('\n');
            }
            reader.close();
            return sb.toString();
        }
        catch (Exception e) {
            // Any failure yields null, including an error status that makes getInputStream throw.
            return null;
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Turns the page's draw rows into the stored record text, newest first:
     * date [%%%] draw number [%%%] seven numbers split by spaces [%%%] 1st prize $ [%%%] units
     * [%%%] 2nd prize $ [%%%] units [%%%] 3rd prize $ [%%%] units [&&&], an empty prize field
     * being stored as "-". Returns null when the page has no draws or any row does not parse.
     */
    private static String parsePastResults(String html) {
        if (html == null) {
            return null;
        }
        // Each entry is {year, number, record}, sorted below by year and then number.
        List<String[]> draws = new ArrayList<>();
        Matcher row = DRAW_ROW.matcher(html);
        while (row.find()) {
            String rowHtml = row.group(1);
            String drawNum = cell(rowHtml, "drawNumber");
            String drawDate = cell(rowHtml, "drawDate");
            String balls = cell(rowHtml, "balls");
            // The draw number must read year/number, for example 18/045. Its two parts are the
            // sort keys below.
            if (drawNum == null || !drawNum.matches("\\d{1,4}/\\d{1,6}") || drawDate == null || drawDate.isEmpty()
                    || balls == null) {
                // One bad row fails the whole page, so a partly parsed list never replaces the
                // stored one.
                return null;
            }
            StringBuilder record = new StringBuilder(drawDate).append("[%%%]").append(drawNum).append("[%%%]");
            Matcher ball = BALL_IMG.matcher(balls);
            int count = 0;
            while (ball.find()) {
                int num = Integer.parseInt(ball.group(1));
                if (num < 1 || num > 49) {
                    return null;
                }
                // Numbers are stored without leading zeros, in page order, for example "7 12 23 31
                // 38 45 9".
                record.append(count == 0 ? "" : " ").append(num);
                count++;
            }
            if (count != NUM_OF_BALLS_DRAW) {
                return null;
            }
            for (String name : PRIZE_CELLS) {
                String prize = cell(rowHtml, name);
                if (prize == null) {
                    return null;
                }
                // "-" is stored in place of an empty prize, so no field in the stored text is
                // empty.
                record.append("[%%%]").append(prize.isEmpty() ? "-" : prize);
            }
            record.append("[&&&]");
            // The pattern checked above guarantees two all-digit parts of at most six digits, so
            // parseInt in the comparator always succeeds.
            String[] yearAndNum = drawNum.split("/");
            draws.add(new String[] {yearAndNum[0], yearAndNum[1], record.toString()});
        }
        if (draws.isEmpty()) {
            return null;
        }
        Collections.sort(draws, new Comparator<String[]>() {
            @Override
            public int compare(String[] a, String[] b) {
                // Newest first: the higher year wins, then the higher number. Comparing as ints
                // puts 18/100 before 18/99, and 18/99 before 17/150.
                int byYear = Integer.compare(Integer.parseInt(b[0]), Integer.parseInt(a[0]));
                return byYear != 0 ? byYear : Integer.compare(Integer.parseInt(b[1]), Integer.parseInt(a[1]));
            }
        });
        StringBuilder all = new StringBuilder();
        for (String[] draw : draws) {
            all.append(draw[2]);
        }
        return all.toString();
    }

    /**
     * Returns the trimmed text of the row's cell with the given class, with the page's escapes
     * undone, or null when the row has no such cell.
     */
    private static String cell(String rowHtml, String cellClass) {
        String start = "<td class=\"" + cellClass + "\">";
        // Only the first matching cell counts, and its tag must carry exactly this class and no
        // other attribute.
        int from = rowHtml.indexOf(start);
        int to = (from < 0) ? -1 : rowHtml.indexOf("</td>", from + start.length());
        if (to < 0) {
            return null;
        }
        // &amp; is undone last, so "&amp;lt;" becomes "&lt;", not "<".
        return rowHtml.substring(from + start.length(), to).trim().replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&amp;", "&");
    }
}
