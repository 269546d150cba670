/*
 * Runs in the background on each start: it reads the saved bet's draw number from shared
 * preferences and fetches a results web page on a worker thread. The worker waits for a network,
 * then retries the download until the page's latest draw equals the saved one. It then parses the
 * winning balls, prize amounts and next-draw details, stores them and, unless results for that
 * draw were already stored, scores the saved bets and may post a notification. When no usable
 * result is found, it sets an alarm that restarts the service five minutes later. onStartCommand,
 * the worker thread and onDestroy share the instance fields; onDestroy stops the worker by setting
 * a flag, interrupting it and closing the open stream and connection, then logs an analytics
 * event.
 */
package com.welrodor.mark6draw;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Pattern;

public class BetResultService extends Service {
	
    /**
     * Preferences file opened in onStartCommand; the worker thread reads and writes it, so a start
     * must happen before the thread runs.
     */
    private SharedPreferences sp;
    /**
     * Winning balls as space-separated numbers without leading zeros, six main balls then the
     * extra ball, e.g. "3 17 22 30 41 45 8"; cleared whenever parsing finds fewer than seven
     * balls.
     */
    private String betResult = "";
    /**
     * Set only when the page's latest draw equals savedDrawNumber, and stored under the results
     * draw number key on success.
     */
    private String betResult_Draw_Num = "";
    /**
     * Prize fields stay empty when the page lacks them or a value fails its pattern; run stores an
     * empty one as "-" and, when all six are empty, also schedules another download.
     */
    private String betResult_1stprize_dollar = "";
    private String betResult_1stprize_winunit = "";
    private String betResult_2ndprize_dollar = "";
    private String betResult_2ndprize_winunit = "";
    private String betResult_3rdprize_dollar = "";
    private String betResult_3rdprize_winunit = "";
	/**
	 * Connection and reader of the current download are kept as fields so onDestroy can close them
	 * from the main thread and end a blocked read.
	 */
	private HttpURLConnection connection = null;
    private BufferedReader reader = null;
    /**
     * Draw number of the saved bet, in "digits/digits" form; the page is parsed further only when
     * its latest draw equals this.
     */
    private String savedDrawNumber = "";
    private downloadThread getResults = null;
    /**
     * Set by onDestroy; the worker checks it between waits and attempts, so it stops retrying and
     * skips storing results.
     */
    private boolean terminated = false;
    /**
     * Reset to true on every start; cleared when the page already shows a later draw than the
     * saved one, which makes setNextDownload do nothing.
     */
    private boolean enable_next_download = true; 
    /**
     * True when the stored results already belong to the saved draw, so showNotification neither
     * scores the bets nor notifies again.
     */
    private boolean results_done = false;
    /**
     * Set when the page names a next draw different from the stored one; only then are the four
     * next-draw values written to preferences.
     */
    private boolean renew_next_draw_info = false;
    private String next_draw_num = "";
    private String next_draw_date = "";
    private String next_draw_stoptime = "";
    private String next_draw_prizefund = "";
    /**
     * This network type name, the notification message and the auto-check setting below are sent
     * as analytics parameters from onDestroy.
     */
    private String networkType = "No_network";
    private String win_result_notify = "";
    private boolean autocheck_on = false;
    
    private static final int NUM_OF_BALLS_DRAW = 7; //the 6 main balls plus the extra ball
    private static final int MIN_DRAW = 6; // number of main balls; the ball after them is the extra ball
    
    /**
     * The service is only started, not bound, so binding returns null.
     */
    @Override
    public IBinder onBind(Intent intent) {
    	return null;
    }
    
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
    	super.onStartCommand(intent, flags, startId);
    	sp = getSharedPreferences("com.welrodor.mark6draw_preferences", Context.MODE_PRIVATE);
    	next_draw_num = sp.getString(getResources().getString(R.string.next_draw_num_key), "");
    	savedDrawNumber = sp.getString(getResources().getString(R.string.savebet_draw_num_key), "");
    	String resultsDrawNum = sp.getString(getResources().getString(R.string.results_draw_num_key), "");
    	// Example: saved "26/130" and stored results "26/130" make results_done true, so this run
    	// still downloads and stores values but does not score or notify again.
    	if (!TextUtils.isEmpty(resultsDrawNum) && resultsDrawNum.equals(savedDrawNumber)) results_done = true;
    	else results_done = false;
    	// Only a previous run that found a newer draw clears this; resetting it here lets each
    	// start schedule retries again.
    	enable_next_download = true;
    	getResults = new downloadThread();
        getResults.start();
    	
        return START_STICKY;
    }
    
    @Override
    public void onDestroy() {
    	if (getResults != null) {
    		terminated = true;
    		// interrupt ends a sleep between attempts early; with terminated already set, the
    		// loops exit instead of retrying.
    		getResults.interrupt();
    		if (reader != null) {
        		try {
        			// Closing the reader makes a readLine that is blocked in the worker fail,
        			// which sends downloadDrawResult into its catch path.
        			reader.close();
        		}
        		catch (Exception ex) {
        			
        		}
        		reader = null;
        	}
    		// A local copy, as the download thread may clear the field between the check and the call.
    		HttpURLConnection conn = connection;
    		if (conn != null) {
        		conn.disconnect();
        		connection = null;
        	}
    	}
    	// Only showNotification sets win_result_notify, so the event is logged only for runs that
    	// scored the bets and produced a message.
    	if (!TextUtils.isEmpty(win_result_notify)) {
    		Bundle bundle = new Bundle();
    		bundle.putString("Network_type", networkType);
    		bundle.putString("Win_results_notifi", win_result_notify);
    		bundle.putString("Notifi_enabled", (autocheck_on ? "Enabled" : "Disabled"));
    		FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
    		firebaseAnalytics.logEvent("S_Win_result", bundle);
    	}
    	super.onDestroy();
	}
    
    /**
     * Worker that does all network and parsing work off the main thread; it reads and writes the
     * service's fields directly.
     */
    private class downloadThread extends Thread {
    	@Override
        public void run() {
    		NetworkInfo netInfo = null;
    		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    		boolean network_on = false;
    		if (cm != null) {
    			// The network is checked up to six times: each of five failed checks waits 3
    			// seconds, and when the count reaches zero the loop ends whatever the state.
    			int networkTries = 5;
    			while (!terminated) {
    				netInfo = cm.getActiveNetworkInfo();
                    if (netInfo != null && netInfo.isConnected()) network_on = true; else network_on = false;
                    if (!network_on && networkTries > 0) {
                    	if (!terminated) {
                            try
                            {
                                sleep(3000);
                            }
                            catch (InterruptedException er)
                            {
                            }
                            networkTries--;
                        }
                    }
                    else break;
    			}
    		}
    		// netInfo is non-null here because network_on is only true for a connected
    		// NetworkInfo. With no network or no ConnectivityManager, a restart alarm is set
    		// instead.
    		if (!terminated && network_on) {
    			networkType = netInfo.getTypeName();
    			if (TextUtils.isEmpty(networkType)) networkType = "Unknown";
    			boolean drawDownloaded = false;
        		// Same pattern as the network wait: up to six download attempts, 3 seconds apart,
        		// ending early on success or termination.
        		int drawTimes = 5;
        		while (!terminated) {
                	drawDownloaded = downloadDrawResult();
                	if (!drawDownloaded && drawTimes > 0) {
                    	if (!terminated) {
                            try
                            {
                                sleep(3000);
                            }
                            catch (InterruptedException er)
                            {
                            }
                            drawTimes--;
                        }
                    }
                    else break;
                }
        		// Results are stored only when a download for the saved draw succeeded; a failed
        		// or terminated run schedules a restart instead.
        		if (!terminated && drawDownloaded) {
	            	SharedPreferences.Editor spEdit = sp.edit();
	                spEdit.putString(getResources().getString(R.string.results_draw_num_key), betResult_Draw_Num);
	                spEdit.putString(getResources().getString(R.string.results_draw_results_key), betResult);
	                // Missing prize values are stored as "-", so every one of these keys gets a
	                // non-empty string.
	                spEdit.putString(getResources().getString(R.string.results_1stprize_dollar_key), (TextUtils.isEmpty(betResult_1stprize_dollar) ? "-" : betResult_1stprize_dollar));
	                spEdit.putString(getResources().getString(R.string.results_1stprize_win_unit_key), (TextUtils.isEmpty(betResult_1stprize_winunit) ? "-" : betResult_1stprize_winunit));
	                spEdit.putString(getResources().getString(R.string.results_2ndprize_dollar_key), (TextUtils.isEmpty(betResult_2ndprize_dollar) ? "-" : betResult_2ndprize_dollar));
	                spEdit.putString(getResources().getString(R.string.results_2ndprize_win_unit_key), (TextUtils.isEmpty(betResult_2ndprize_winunit) ? "-" : betResult_2ndprize_winunit));
	                spEdit.putString(getResources().getString(R.string.results_3rdprize_dollar_key), (TextUtils.isEmpty(betResult_3rdprize_dollar) ? "-" : betResult_3rdprize_dollar));
	                spEdit.putString(getResources().getString(R.string.results_3rdprize_win_unit_key), (TextUtils.isEmpty(betResult_3rdprize_winunit) ? "-" : betResult_3rdprize_winunit));
	                if (renew_next_draw_info) {
	                	spEdit.putString(getResources().getString(R.string.next_draw_num_key), next_draw_num);
	                	spEdit.putString(getResources().getString(R.string.next_draw_date_key), next_draw_date);
	                	spEdit.putString(getResources().getString(R.string.next_draw_stoptime_key), next_draw_stoptime);
	                	spEdit.putString(getResources().getString(R.string.next_draw_prizefund_key), next_draw_prizefund);
	                }
	                // commit writes synchronously on the worker thread, so the stored values are
	                // in place before showNotification runs.
	                spEdit.commit();	                
	                // All six prize values empty means the page listed the balls without prize
	                // details, so a restart is scheduled to fetch them later while the balls are
	                // still stored and scored now.
	                if (TextUtils.isEmpty(betResult_1stprize_dollar) && TextUtils.isEmpty(betResult_1stprize_winunit) 
	                   && TextUtils.isEmpty(betResult_2ndprize_dollar) && TextUtils.isEmpty(betResult_2ndprize_winunit) 
	                   && TextUtils.isEmpty(betResult_3rdprize_dollar) && TextUtils.isEmpty(betResult_3rdprize_winunit) ) {
	                	setNextDownload();
	                }
	                showNotification();
        		}
        		else setNextDownload();
    		}
    		else setNextDownload();
        	// The service stops itself whether or not a result was found; a pending alarm starts
        	// it again.
        	stopSelf();
        }
    	
    	/**
    	 * Fetches and parses the results page; returns true only when the page's latest draw
    	 * equals savedDrawNumber and all seven balls were read. Every other outcome, exceptions
    	 * included, returns false and leaves the retry decision to run.
    	 */
    	private boolean downloadDrawResult() {
        	try
            {
                URL url = new URL(getString(R.string.results_page_url)); //get the latest winning ball numbers
                //start http connection and read the page source
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.connect();
                // The page is read as UTF-8 and its lines are joined without separators, so a
                // marker split across lines still matches in the joined text.
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null)
                {
                    sb.append(line);
                }
                String htmlText = sb.toString();
                // Clearing the fields once done stops onDestroy from closing a stream or
                // connection that no download is using.
                reader.close();
                reader = null;
                connection.disconnect();
                connection = null;
                //find the text of winning ball numbers
                if (!TextUtils.isEmpty(htmlText)) {
                	// The draw panel runs from the marker text to the first closing div after it;
                	// each later lookup for the latest draw searches only inside this panel.
                	String drawPanelHtml = getSubHtml(htmlText,
                             "\u4e0a\u671f\u652a\u73e0</strong></td>",
                             "</div>");
                	if (!TextUtils.isEmpty(drawPanelHtml)) {
	                	String drawNumText = getSubHtml(drawPanelHtml,
	                             "\u652a\u73e0\u671f\u6578 :",
	                             "</td>");
	                	if (!TextUtils.isEmpty(drawNumText)) {
	                		drawNumText = drawNumText.trim();
	                		// Only the first whitespace-separated token is kept, e.g. "26/130
	                		// extra" gives "26/130"; it must then read digits, a slash and digits.
	                		String[] drawNumArray = drawNumText.split("\\s+");
	                		if (!TextUtils.isEmpty(drawNumArray[0])) {
	                			drawNumText = drawNumArray[0].trim();
	                			if (drawNumText.matches("\\d+(/)\\d+")) {
	                				if (drawNumText.equals(savedDrawNumber)) {
	                					betResult_Draw_Num = drawNumText;
	                					// The result row runs from its marker to the end of its
	                					// table; each ball is an image whose file name after "no_"
	                					// is its two-digit number.
	                					String resultText = getSubHtml(drawPanelHtml,
                                                   "\u652a\u73e0\u7d50\u679c : </td>",
                                                   "</td></tr></table>");
	        	                    	if (!TextUtils.isEmpty(resultText)) {
	        	                    		betResult = "";
	        	                    		int i = 0;
	        	                    		String numValue = null;
	        	                    		// Each pass takes the first ball image left in
	        	                    		// resultText and checks that its name is exactly two
	        	                    		// digits. It then cuts resultText after a ".gif" so
	        	                    		// the next pass finds a later ball.
	        	                    		while (i < NUM_OF_BALLS_DRAW) {
	        	                    			numValue = getSubHtml(resultText,
	                                                    "img src=\"/marksix/info/images/icon/no_",
	                                                    ".gif");
	        	                    			if (numValue != null && numValue.length() == 2 && numValue.matches("\\d+")) {
	        	                    				//drop the leading zero of single digit numbers
	        	                    				if (numValue.charAt(0) == '0') numValue = numValue.substring(1);
	        	                    				betResult += numValue + " ";
	        	                    			}
	        	                    			else break;
	        	                    			try
	                                            {
	                                                // The cut goes after the first ".gif" in the text,
	                                                // which exists because getSubHtml has just found
	                                                // one.
	                                                resultText = resultText.substring(resultText.indexOf(".gif") + 4);
	                                            }
	        	                    			catch (Exception e) {
	        	                    				break;
	        	                    			}
	        	                    			i++;
	        	                    		}
	        	                    		// Fewer than seven balls, e.g. a page that shows only
	        	                    		// the six main balls, fails the whole attempt and
	        	                    		// clears any partial string.
	        	                    		if (i < NUM_OF_BALLS_DRAW) {
	        	                    			betResult = "";
	        	                    			return false;
	        	                    		}
	        	                    		betResult = betResult.trim();
	        	                    		// Each prize row runs from its marker to the end of
	        	                    		// its table row. The dollar amount and the win units
	        	                    		// are then taken from cells with set classes, and the
	        	                    		// first prize uses a different amount class from the
	        	                    		// second and third.
	        	                    		String firstPrizeHtml = getSubHtml(drawPanelHtml, "\u982d \u734e</td>", "</tr>"); //get 1st prize info
	        	                    		String secondPrizeHtml = getSubHtml(drawPanelHtml, "\u4e8c \u734e</td>", "</tr>"); //get 2nd prize info
	        	                    		String thirdPrizeHtml = getSubHtml(drawPanelHtml, "\u4e09 \u734e</td>", "</tr>"); //get 3rd prize info
	        	                    		if (!TextUtils.isEmpty(firstPrizeHtml)) {
	        	                    			String prizeText = getSubHtml(firstPrizeHtml,
	                                                          "<td class=\"orangeNum2\" align=\"right\">",
	                                                          "</td>");
	        	                    			if (!TextUtils.isEmpty(prizeText)) {
	        	                    				prizeText = prizeText.trim();
	        	                    				// An amount is kept only when it contains "$"
	        	                    				// followed by a digit or is a lone "-", e.g.
	        	                    				// "$8,000,000" passes because it contains "$8".
	        	                    				if (prizeText.matches(".*\\$\\d+.*") || prizeText.equals("-")) betResult_1stprize_dollar = prizeText;
	        	                    			}
	        	                    			prizeText = getSubHtml(firstPrizeHtml,
                                                              "<td class=\"content\" align=\"right\">",
                                                              "</td>");
	        	                    			if (!TextUtils.isEmpty(prizeText)) {
	        	                    				prizeText = prizeText.trim();
	        	                    				// Win units must be digits, any one character and
	        	                    				// digits, e.g. "1.5" or "12,5", because the group
	        	                    				// matches any single character; a value needs at
	        	                    				// least two digits, so "3" alone is not kept.
	        	                    				if (prizeText.matches("\\d+(.)\\d+") || prizeText.equals("-")) betResult_1stprize_winunit = prizeText;
	        	                    			}
	        	                    		}
	        	                    		if (!TextUtils.isEmpty(secondPrizeHtml)) {
	        	                    			String prizeText = getSubHtml(secondPrizeHtml,
                                                          "<td class=\"orangeNum1\" align=\"right\">",
                                                          "</td>");
	        	                    			if (!TextUtils.isEmpty(prizeText)) {
	        	                    				prizeText = prizeText.trim();
	        	                    				if (prizeText.matches(".*\\$\\d+.*") || prizeText.equals("-")) betResult_2ndprize_dollar = prizeText;
	        	                    			}
	        	                    			prizeText = getSubHtml(secondPrizeHtml,
                                                        "<td class=\"content\" align=\"right\">",
                                                        "</td>");
	        	                    			if (!TextUtils.isEmpty(prizeText)) {
	        	                    				prizeText = prizeText.trim();
	        	                    				if (prizeText.matches("\\d+(.)\\d+") || prizeText.equals("-")) betResult_2ndprize_winunit = prizeText;
	        	                    			}
	        	                    		}
	        	                    		if (!TextUtils.isEmpty(thirdPrizeHtml)) {
	        	                    			String prizeText = getSubHtml(thirdPrizeHtml,
                                                          "<td class=\"orangeNum1\" align=\"right\">",
                                                          "</td>");
	        	                    			if (!TextUtils.isEmpty(prizeText)) {
	        	                    				prizeText = prizeText.trim();
	        	                    				if (prizeText.matches(".*\\$\\d+.*") || prizeText.equals("-")) betResult_3rdprize_dollar = prizeText;
	        	                    			}
	        	                    			prizeText = getSubHtml(thirdPrizeHtml,
                                                        "<td class=\"content\" align=\"right\">",
                                                        "</td>");
	        	                    			if (!TextUtils.isEmpty(prizeText)) {
	        	                    				prizeText = prizeText.trim();
	        	                    				if (prizeText.matches("\\d+(.)\\d+") || prizeText.equals("-")) betResult_3rdprize_winunit = prizeText;
	        	                    			}
	        	                    		}
	        	                    		//get the next draw's info
	        	                    		drawPanelHtml = getSubHtml(htmlText,
                                                         "\u4e0b\u671f\u652a\u73e0\u671f\u6578</td>",
                                                         "</table>");
	        	                    		if (!TextUtils.isEmpty(drawPanelHtml)) {
	        	                    			String drawNumStr = getSubHtml(drawPanelHtml,
                                                          "<td class=\"content\">",
                                                          "</td>");
	        	    	                		if (!TextUtils.isEmpty(drawNumStr)) {
	        	    	                			drawNumArray = drawNumStr.split("\\s+");
	        	    		                		if (!TextUtils.isEmpty(drawNumArray[0])) {
	        	    		                			drawNumArray[0] = drawNumArray[0].trim();
	        	    		                			if (drawNumArray[0].matches("\\d+(/)\\d+")) {
	        	    		                				drawNumText = drawNumArray[0];
	        	    		                				// Only a next draw that differs from the one loaded
	        	    		                				// from preferences is taken; the same number leaves
	        	    		                				// renew_next_draw_info false and nothing below is
	        	    		                				// read.
	        	    		                				if (!next_draw_num.equals(drawNumText)) {
	        	    		                					next_draw_num = drawNumText;
	        	    		                					renew_next_draw_info = true;
	        	    		                					// Each value ends at the first "</td>" after its
	        	    		                					// label, so the text still holds the opening tag of
	        	    		                					// the value cell; that tag is replaced by a space
	        	    		                					// and trimmed away below.
	        	    		                					String nextDrawInfoText = getSubHtml(drawPanelHtml,
                                                                         "\u652a\u73e0\u65e5\u671f</td>",
                                                                         "</td>");
	        	    		                					if (!TextUtils.isEmpty(nextDrawInfoText)) {
	        	    		                						nextDrawInfoText = nextDrawInfoText.trim();
	        	    		                						// The date must contain digits/digits/digits
	        	    		                						// followed by at least one non-digit; otherwise
	        	    		                						// next_draw_date is left unchanged.
	        	    		                						if (nextDrawInfoText.matches(".*\\d+(/)\\d+(/)\\d+\\D+.*")) {
	        	    		                							next_draw_date = (nextDrawInfoText.replace("<td class=\"content\">", " ")).trim();
	        	    		                    				}
	        	    		                    			}
	        	    		                				nextDrawInfoText = getSubHtml(drawPanelHtml,
                                                                        "\u622a\u6b62\u552e\u7968\u6642\u9593</td>",
                                                                        "</td>");
	        	    		                				if (!TextUtils.isEmpty(nextDrawInfoText)) {
	        	    		                					nextDrawInfoText = nextDrawInfoText.trim();
	        	    		                					// The stop time must hold a non-digit followed by
	        	    		                					// digits:digits; otherwise next_draw_stoptime is
	        	    		                					// left unchanged.
	        	    		                					if (nextDrawInfoText.matches(".*\\D+\\d+(:)\\d+.*")) {
	        	    		                						next_draw_stoptime = (nextDrawInfoText.replace("<td class=\"content\">", " ")).trim();
	        	    		                    				}
	        	    		                    			}
	        	    		                				nextDrawInfoText = getSubHtml(drawPanelHtml,
                                                                        "\u4f30\u8a08\u982d\u734e\u57fa\u91d1</td>",
                                                                        "</td>");
	        	    		                				if (!TextUtils.isEmpty(nextDrawInfoText)) {
	        	    		                					nextDrawInfoText = nextDrawInfoText.trim();
	        	    		                					if (nextDrawInfoText.matches(".*\\$\\d+.*")) {
	        	    		                						// The fund keeps the text from the first "$" on,
	        	    		                						// e.g. a cell ending in "$18,000,000" stores just
	        	    		                						// that part.
	        	    		                						next_draw_prizefund = nextDrawInfoText.substring(nextDrawInfoText.indexOf("$"));
	        	    		                						next_draw_prizefund = next_draw_prizefund.trim();
	        	    		                    				}
	        	    		                    			}
	        	    		                				}
	        	    		                			}
	        	    		                		}
	        	                    		}
	        	                    }
	        	                    // Success only needs the balls; missing prize or next-draw
	        	                    // details do not fail the attempt.
	        	                    return true;
	                	            }
	        	                   else {
	        	                   		// No result row for the matching draw, so the attempt
	        	                   		// fails and run retries.
	        	                   		betResult = "";
	        	                   		return false;
	        	                	}
	                			}
	                			else {
	                				try {
	                					// A newer draw on the page than the saved bet's draw means
	                					// the saved bet's draw is already past, so no retry alarm
	                					// is set. Draw numbers read "year/number", e.g. "26/130", so
	                					// the year parts are compared first, then the numbers. A saved
	                					// number that does not read so lands in the catch and leaves
	                					// retries on.
	                					String[] pageNum = drawNumText.split("/"), savedNum = savedDrawNumber.split("/");
	                					int yearDiff = Integer.parseInt(pageNum[0]) - Integer.parseInt(savedNum[0]);
	                					// Example: page "26/131" against saved "26/130" gives a
	                					// year difference of 0 and 131 > 130, so retries stop;
	                					// page "25/200" against saved "26/1" gives -1 and retries
	                					// stay on.
	                					if (yearDiff > 0 || (yearDiff == 0 && Integer.parseInt(pageNum[1]) > Integer.parseInt(savedNum[1]))) enable_next_download = false; // the saved draw num is not valid anymore
	                				}
	                				catch (Exception e) {
	                					return false;
	                				}
	                				// Either way the attempt counts as failed, so run keeps
	                				// retrying within this start, but setNextDownload schedules
	                				// nothing once the flag is cleared.
	                				return false;
	                			}
	                		}
	                	}
	                	// The draw number token is empty or not in digits/digits form.
	                	return false;
                	}
                    // No draw number label in the panel.
                    return false;
                }
        	   // No draw panel in the page.
        	   return false;
        	   }
        	   // Empty page body.
        	   return false;
            }
            catch (Exception e)
            {
                // Timeouts, HTTP error codes that make getInputStream throw, and a stream closed
                // by onDestroy all end here; the reader and connection are released so the next
                // attempt opens new ones.
                if (reader != null)
                {
                    try
                    {
                        reader.close();
                    }
                    catch (Exception er)
                    {
                    }
                    reader = null;
                }
                // A local copy, as onDestroy may clear the field between the check and the call.
                HttpURLConnection conn = connection;
                if (conn != null)
                {
                    conn.disconnect();
                    connection = null;
                }
                return false;
            }
        }
        
        /**
         * Returns the text between the first startText in source and the first endText after it,
         * both markers excluded, or null when source is empty or either marker is missing.
         * Example: source "<td>a</td><td>b</td>", start "<td>", end "</td>" gives "a".
         */
        private String getSubHtml(String source, String startText, String endText) {
            if (TextUtils.isEmpty(source))
                return null;
            int startNum, endNum;
            startNum = source.indexOf(startText);
            if (startNum == -1)
                return null;
            startNum += startText.length();
            endNum = source.indexOf(endText, startNum);
            if (endNum == -1)
                return null;
            try
            {
                // endNum is searched from startNum, so it is never smaller; the catch returns null
                // should substring still throw.
                return source.substring(startNum, endNum);
            }
            catch (IndexOutOfBoundsException iobe)
            {
                return null;
            }
        }
        
        /**
         * Schedules a one-shot restart of this service 300000 ms (five minutes) of elapsed real
         * time from now, waking the device; nothing is scheduled once enable_next_download is
         * cleared.
         */
        private void setNextDownload() {
        	if (enable_next_download) {
        		//set an alarm to start the service again 5 minutes later
                Intent intent = new Intent(BetResultService.this, BetResultService.class);
            	PendingIntent pendIntent = PendingIntent.getService(BetResultService.this, 0,
                                                                intent, PendingIntent.FLAG_ONE_SHOT);
            	AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            	long triggerAtTime = SystemClock.elapsedRealtime() + 300000L;
            	// API 23 and up use setAndAllowWhileIdle so the alarm can fire during Doze. API 19
            	// to 22 use setWindow, so it can fire from 5 to 10 minutes out, and older versions
            	// use set.
            	if (Build.VERSION.SDK_INT >= 23)
            		alarmMgr.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pendIntent);
            	else if (Build.VERSION.SDK_INT >= 19) {
               		alarmMgr.setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, 300000L, pendIntent);
               	}
            	else alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pendIntent);
        	}
        }
        
        /**
         * Runs only when the stored results are not yet for the saved draw; it then always scores
         * the bets, but posts a notification only when the auto-check preference is on.
         */
        private void showNotification() {
        	if (!results_done) {
	        	String msgContent = checkResult();
	        	// Kept for the analytics event logged in onDestroy.
	        	win_result_notify = msgContent;
	        	boolean isAutoCheckEnable = sp.getBoolean(getResources().getString(R.string.autocheck_sw_key), false);
	            autocheck_on = isAutoCheckEnable;
	            if (isAutoCheckEnable) {
                	//show a notification
            		Intent intent = new Intent(BetResultService.this, BetRecordActivity.class);
            		// Marks the activity start as coming from this notification.
            		intent.putExtra("ORIGIN_NOTIFICATION", true);
                    PendingIntent contentIntent = PendingIntent.getActivity(BetResultService.this, 0,
                                                                            intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // Builder with a fixed channel id; auto-cancel removes the notification when
                    // it is tapped.
                    NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(BetResultService.this, "com.welrodor.mark6draw.drawresultch")
                	.setWhen(System.currentTimeMillis())
                	.setAutoCancel(true)
                	.setSmallIcon(R.drawable.ic_launcher)
                	.setContentTitle(getResources().getString(R.string.draw_result))
                    .setContentText(msgContent)
                    .setTicker(msgContent)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setContentIntent(contentIntent);
                    // Sound, vibration and lights are set on the builder only below API 26; from
                    // API 26 the notification channel's settings apply instead.
                    if(Build.VERSION.SDK_INT < 26) {
	            		AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
	                    if (audioManager != null) {
	                    	int ringerMode = audioManager.getRingerMode();
	                    	// Normal ringer: play the saved ringtone if one is set, and vibrate
	                    	// only when the system vibrate-when-ringing setting is on. Vibrate
	                    	// mode: vibrate only. Silent: neither.
	                    	if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
	                    		String ringtonePath = sp.getString(getResources().getString(R.string.ringtone_sw_key), "");
	                	        Uri ringtoneUri = null;
	                	        if (!TextUtils.isEmpty(ringtonePath)) ringtoneUri = Uri.parse(ringtonePath);
	                	        if (ringtoneUri != null) mNotifyBuilder.setSound(ringtoneUri);
	                	        if (isVibrateOnRinging(audioManager)) mNotifyBuilder.setVibrate(Util.NOTIFY_VIBRATE_PATTERN);        	        
	                    	}
	                    	else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) mNotifyBuilder.setVibrate(Util.NOTIFY_VIBRATE_PATTERN);
	                    }
                        // White light, 2000 ms on and 30000 ms off.
                        mNotifyBuilder.setLights(Color.WHITE, 2000, 30000);
                    }
                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(BetResultService.this);
                    // Fixed id 4, so a new result notification replaces an earlier one with that
                    // id.
                    notificationManager.notify(4, mNotifyBuilder.build());
	            }
        	}
        }
        
        @SuppressWarnings("deprecation")
		private boolean isVibrateOnRinging(AudioManager am) {
        	boolean isVibrateOnRing = false;
        	if (Build.VERSION.SDK_INT >= 16) {
        		isVibrateOnRing = Settings.System.getInt(getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 0) != 0;
        	}
        	else {
        		isVibrateOnRing = am.shouldVibrate(AudioManager.VIBRATE_TYPE_NOTIFICATION);
        	}
        	return isVibrateOnRing;
        }
        
        /**
         * Scores every saved bet against the draw and returns the message for the best score, or
         * an empty string when betResult does not hold seven numbers. A main-ball hit counts 1 and
         * an extra-ball hit counts 0.5.
         */
        private String checkResult() {
        	String result_msg = "";
        	BetRecordOper betOper = new BetRecordOper(BetResultService.this);
        	int[] results = betOper.string2IntArray(betResult);
        	if (results.length == NUM_OF_BALLS_DRAW) {
        		float max_match = 0;
        		// Single bets are read by repeated getBet calls of the same type, up to the stored
        		// maximum, stopping at the first null; only bets of exactly six numbers are
        		// scored.
        		for (int i=0; i<BetRecordOper.MAX_NUM_OF_SAVE_SINGLE; i++) {
        			String betText = betOper.getBet(BetRecordOper.GET_SINGLE_RECORD);
        			if (betText == null) break;
        			if (betText.startsWith("DRAWTYPE=")) {
        				// The "DRAWTYPE=" prefix is 9 characters, so substring(10) drops it plus
        				// the character after it.
        				try {
        					betText = betText.substring(10);
        				}
        				catch (Exception ex) {
        					betText = null;
        				}
        			}
        			if (betText != null) {
        				int[] nums = betOper.string2IntArray(betText);
        				if (nums.length == 6) {
        					float match = 0;
        					// Each drawn ball counts at most once, e.g. a bet holding 4 main balls
        					// and the extra ball scores 4.5.
        					for (int j=0; j<NUM_OF_BALLS_DRAW; j++) {
         						for (int k=0; k<nums.length; k++) {
         							if (results[j] == nums[k]) {
         								if (j < MIN_DRAW) match++;
         								else match += 0.5f;
         								break;
         							}
         						}
         					}
         					if (match > max_match) max_match = match;
         				}
        			}
        		}
        		// Multiple bets hold more than six numbers and are scored the same way, so one bet
        		// can hit all six main balls and the extra ball.
        		for (int i=0; i<BetRecordOper.MAX_NUM_OF_SAVE_MULTI; i++) {
        			String betText = betOper.getBet(BetRecordOper.GET_MULTI_RECORD);
        			if (betText == null) break;
        			if (betText.startsWith("DRAWTYPE=")) {
        				try {
        					betText = betText.substring(10);
        				}
        				catch (Exception ex) {
        					betText = null;
        				}
        			}
        			if (betText != null) {
        				int[] nums = betOper.string2IntArray(betText);
        				if (nums.length > 6) {
        					float match = 0;
        					for (int j=0; j<NUM_OF_BALLS_DRAW; j++) {
         						for (int k=0; k<nums.length; k++) {
         							if (results[j] == nums[k]) {
         								if (j < MIN_DRAW) match++;
         								else match += 0.5f;
         								break;
         							}
         						}
         					}
         					if (match > max_match) max_match = match;
         				}
        			}
        		}
        		for (int i=0; i<BetRecordOper.MAX_NUM_OF_SAVE_BANKER; i++) {
        			String betText = betOper.getBet(BetRecordOper.GET_BANKER_RECORD);
        			if (betText == null) break;
        			if (betText.startsWith("DRAWTYPE=")) {
        				try {
        					betText = betText.substring(10);
        				}
        				catch (Exception ex) {
        					betText = null;
        				}
        			}
        			// Banker bets hold the chosen numbers and the other numbers joined by "###";
        			// they need at least one chosen number and at least six numbers in total.
        			if (betText != null && betText.contains("###")) {
        				String[] nums = betText.split(Pattern.quote("###"));
        				if (nums.length == 2 && nums[0] != null && nums[1] != null) {
        					int[] chosenNums = betOper.string2IntArray(nums[0]);
	        				int[] extraNums = betOper.string2IntArray(nums[1]);
	        				if (chosenNums.length >= 1 && (chosenNums.length + extraNums.length) >= 6) {
	        					float chosenMatch = 0;
	         					for (int j=0; j<NUM_OF_BALLS_DRAW; j++) {
	         						for (int k=0; k<chosenNums.length; k++) {
	         							if (results[j] == chosenNums[k]) {
	         								if (j < MIN_DRAW) chosenMatch++;
	         								else chosenMatch += 0.5f;
	         								break;
	         							}
	         						}
	         					}
	         					float extraMatch = 0;
	         					for (int j=0; j<NUM_OF_BALLS_DRAW; j++) {
	         						for (int k=0; k<extraNums.length; k++) {
	         							if (results[j] == extraNums[k]) {
	         								if (j < MIN_DRAW) extraMatch++;
	         								else extraMatch += 0.5f;
	         								break;
	         							}
	         						}
	         					}
	         					// The other numbers can add at most 6 minus the chosen count.
	         					// Example: 2 chosen numbers both drawn score 2, and other numbers
	         					// hitting 4 main balls and the extra ball (4.5) are capped at 4,
	         					// for a score of 6.
	         					int maxExtraMatch = 6 - chosenNums.length;
	         					if (extraMatch > maxExtraMatch) extraMatch = maxExtraMatch;
	         					if (chosenMatch + extraMatch > max_match) max_match = chosenMatch + extraMatch;
	        				}
        				}
        			}
        		}
        		String temp_msg = getResources().getString(R.string.win_message);
        		// Thresholds sit halfway between score steps: above 5.75 (six main) is first
        		// prize, above 5.25 (five plus extra) second, then 5 third, 4.5 fourth, 4 fifth,
        		// 3.5 sixth and 3 seventh; below that there is no win. The fourth to seventh
        		// messages drop the first four characters of the filled message.
        		if (max_match > MIN_DRAW-0.25f) result_msg = temp_msg.replace("x", getResources().getString(R.string.win_msg_first_prize));
        		else if (max_match > MIN_DRAW-0.75f) result_msg = temp_msg.replace("x", getResources().getString(R.string.win_msg_second_prize));
        		else if (max_match > MIN_DRAW-1.25f) result_msg = temp_msg.replace("x", getResources().getString(R.string.win_msg_third_prize));
        		else if (max_match > MIN_DRAW-1.75f) result_msg = (temp_msg.replace("x", getResources().getString(R.string.win_msg_fourth_prize))).substring(4);
        		else if (max_match > MIN_DRAW-2.25f) result_msg = (temp_msg.replace("x", getResources().getString(R.string.win_msg_fifth_prize))).substring(4);
        		else if (max_match > MIN_DRAW-2.75f) result_msg = (temp_msg.replace("x", getResources().getString(R.string.win_msg_sixth_prize))).substring(4);
        		else if (max_match > MIN_DRAW-3.25f) result_msg = (temp_msg.replace("x", getResources().getString(R.string.win_msg_seventh_prize))).substring(4);
        		else result_msg = getResources().getString(R.string.no_win_message);
        	}
        	return result_msg;
        }
    }
}
