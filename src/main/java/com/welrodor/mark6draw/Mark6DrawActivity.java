package com.welrodor.mark6draw;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.welrodor.mark6draw.Util.STATE_BALL_BANKER_SELECTED;
import static com.welrodor.mark6draw.Util.STATE_BALL_LEG_SELECTED;
import static com.welrodor.mark6draw.Util.TOTAL_NUMBERS;

/**
 * The main screen: shows the next draw's info, stored and refreshed from the results page, and
 * leads into every other screen.
 */
public class Mark6DrawActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Static so that other screens read the last shown values. They are empty strings when nothing
     * is stored.
     */
    public static String next_draw_num = "";
    public static String next_draw_date = "";
    public static String next_draw_stoptime = "";
    public static String next_draw_prizefund = "";

    /**
     * Request codes, told apart in onActivityResult.
     */
    private static final int RC_SCAN_BET = 1;
    private static final int RC_INPUT_BET = 2;

    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mark6draw_main);
        setSupportActionBar((Toolbar) findViewById(R.id.main_toolbar));

        int[] buttonIds = {R.id.main_random_draw, R.id.main_manual_draw, R.id.main_input_bet,
                R.id.main_scan_bet, R.id.main_bet_record, R.id.main_past_results,
                R.id.main_draw_settings, R.id.main_sys_settings, R.id.main_about};
        for (int id : buttonIds) {
            // One listener serves every button; onClick dispatches on the view id.
            findViewById(id).setOnClickListener(this);
        }

        // Paired with releaseDrawingSound in onDestroy.
        SoundUtil.initDrawingSound(this);

        // Notification channels exist only from Android O, so older versions skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notiMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notiMgr.createNotificationChannel(new NotificationChannel(Util.NOTI_CH_PUSH_MESSAGE_CH_ID,
                    getString(R.string.main_push_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }

        sp = getSharedPreferences("com.welrodor.mark6draw_preferences", MODE_PRIVATE);
        // Stored values are shown at once. The fetch below redraws only when it stored new info.
        showNextDrawInfo();
        // The network work runs off the main thread, and the result is shown back on it through
        // runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (fetchNextDrawInfo()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showNextDrawInfo();
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        SoundUtil.releaseDrawingSound();
        super.onDestroy();
    }

    /**
     * Reads the stored next-draw info into the statics that SaveBetRecordUtil reads, and shows it.
     */
    private void showNextDrawInfo() {
        next_draw_num = sp.getString(getString(R.string.next_draw_num_key), "");
        next_draw_date = sp.getString(getString(R.string.next_draw_date_key), "");
        next_draw_stoptime = sp.getString(getString(R.string.next_draw_stoptime_key), "");
        next_draw_prizefund = sp.getString(getString(R.string.next_draw_prizefund_key), "");
        ((TextView) findViewById(R.id.main_next_draw_num)).setText(getString(R.string.main_next_draw_num, next_draw_num));
        ((TextView) findViewById(R.id.main_next_draw_date)).setText(getString(R.string.main_next_draw_date, next_draw_date));
        ((TextView) findViewById(R.id.main_next_draw_stoptime)).setText(getString(R.string.main_next_draw_stoptime, next_draw_stoptime));
        ((TextView) findViewById(R.id.main_next_draw_prizefund)).setText(getString(R.string.main_next_draw_prizefund, next_draw_prizefund));
    }

    /**
     * Fetches the results page and stores the next draw's info, read with the same markers as
     * BetResultService. Returns false when the page can't be read; the stored info then stays.
     */
    private boolean fetchNextDrawInfo() {
        String html;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(getString(R.string.results_page_url)).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined with no separator, so a marker broken across a line break still
                // matches as one string.
                sb.append(line);
            }
            reader.close();
            connection.disconnect();
            html = sb.toString();
        } catch (Exception e) {
            return false;
        }
        String panel = getSubHtml(html, "\u4e0b\u671f\u652a\u73e0\u671f\u6578</td>", "</table>");
        // A missing panel gives null here too, because getSubHtml treats a null or empty source as
        // not found.
        String drawNum = getSubHtml(panel, "<td class=\"content\">", "</td>");
        // Only the first word is checked and stored, and it must read digits/digits, for example
        // 18/046. Otherwise nothing is stored and the old info stays.
        if (drawNum == null || !drawNum.trim().split("\\s+")[0].matches("\\d+(/)\\d+")) {
            return false;
        }
        SharedPreferences.Editor ed = sp.edit();
        ed.putString(getString(R.string.next_draw_num_key), drawNum.trim().split("\\s+")[0]);
        ed.putString(getString(R.string.next_draw_date_key), getPanelField(panel, "\u652a\u73e0\u65e5\u671f</td>"));
        ed.putString(getString(R.string.next_draw_stoptime_key), getPanelField(panel, "\u622a\u6b62\u552e\u7968\u6642\u9593</td>"));
        String prizefund = getPanelField(panel, "\u4f30\u8a08\u982d\u734e\u57fa\u91d1</td>");
        // The text from the first "$" on is kept, so "about $28,000,000" becomes "$28,000,000".
        // Without a "$" the whole text is kept.
        ed.putString(getString(R.string.next_draw_prizefund_key), prizefund.contains("$") ? prizefund.substring(prizefund.indexOf("$")) : prizefund);
        // commit returns after writing, so showNextDrawInfo, posted after this, reads the new
        // values.
        ed.commit();
        return true;
    }

    private static String getPanelField(String panel, String label) {
        String text = getSubHtml(panel, label, "</td>");
        // Label and value sit in separate cells. The value cell's opening tag becomes a space that
        // trim removes. A missing label gives "".
        return text == null ? "" : text.replace("<td class=\"content\">", " ").trim();
    }

    private static String getSubHtml(String source, String startText, String endText) {
        // The end marker is searched only after the start marker. A null or empty source, or a
        // missing marker, gives null.
        int start = TextUtils.isEmpty(source) ? -1 : source.indexOf(startText);
        int end = start < 0 ? -1 : source.indexOf(endText, start + startText.length());
        return end < 0 ? null : source.substring(start + startText.length(), end);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.main_random_draw) {
            startActivity(new Intent(this, RandomDrawActivity.class));
        } else if (id == R.id.main_manual_draw) {
            startActivity(new Intent(this, ManualDrawActivity.class));
        } else if (id == R.id.main_input_bet) {
            // A fresh array with every slot 0, for manual input.
            startInputBet(new int[TOTAL_NUMBERS + 1]);
        } else if (id == R.id.main_scan_bet) {
            startActivityForResult(new Intent(this, OcrCaptureActivity.class), RC_SCAN_BET);
        } else if (id == R.id.main_bet_record) {
            startActivity(new Intent(this, BetRecordActivity.class));
        } else if (id == R.id.main_past_results) {
            startActivity(new Intent(this, PastResAnalyAgentActivity.class));
        } else if (id == R.id.main_draw_settings) {
            startActivity(new Intent(this, Mark6DrawSettings.class));
        } else if (id == R.id.main_sys_settings) {
            startActivity(new Intent(this, Mark6DrawSysSetting.class));
        } else if (id == R.id.main_about) {
            startActivity(new Intent(this, AboutActivity.class));
        }
    }

    private void startInputBet(int[] balls) {
        Intent intent = new Intent(this, GroupSettingDialogActivity.class);
        intent.putExtra(Util.GROUP_BALLS_DIALOG_TITLE, getString(R.string.input_bet));
        intent.putExtra(Util.GROUP_BALLS_DIALOG_PARAM1, balls);
        startActivityForResult(intent, RC_INPUT_BET);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan or dialog, or one with no data, ends here.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == RC_SCAN_BET) {
            // The numbers 1 to 49 read from the slip become the legs of the input bet grid.
            int[] balls = new int[TOTAL_NUMBERS + 1];
            String bet = data.getStringExtra(OcrCaptureActivity.TextBlockObject);
            // Every digit run in the scanned text counts, and runs outside 1..TOTAL_NUMBERS are
            // skipped. "05 12 50" marks 5 and 12; a repeated number marks the same slot again.
            Matcher m = Pattern.compile("\\d+").matcher(bet == null ? "" : bet);
            while (m.find()) {
                int num = Integer.parseInt(m.group());
                if (num >= 1 && num <= TOTAL_NUMBERS) {
                    // The slot index is the number minus one.
                    balls[num - 1] = STATE_BALL_LEG_SELECTED;
                }
            }
            startInputBet(balls);
        } else if (requestCode == RC_INPUT_BET) {
            int[] balls = data.getIntArrayExtra(Util.GROUP_BALLS_DIALOG_PARAM1);
            int[] bankers = new int[TOTAL_NUMBERS];
            int[] legs = new int[TOTAL_NUMBERS];
            int bankerCount = 0;
            int legCount = 0;
            // Only the first TOTAL_NUMBERS slots are read. A null array leaves both lists empty.
            for (int i = 0; balls != null && i < TOTAL_NUMBERS; i++) {
                if (balls[i] == STATE_BALL_BANKER_SELECTED) {
                    bankers[bankerCount++] = i + 1;
                } else if (balls[i] == STATE_BALL_LEG_SELECTED) {
                    legs[legCount++] = i + 1;
                }
            }
            // Trimmed to their counts, in ascending number order.
            int[] br = new int[bankerCount];
            System.arraycopy(bankers, 0, br, 0, bankerCount);
            int[] lg = new int[legCount];
            System.arraycopy(legs, 0, lg, 0, legCount);
            SaveBetRecordUtil saveBetRecord = new SaveBetRecordUtil(this);
            saveBetRecord.setSavingData(true, bankerCount > 0, null, br, lg);
            saveBetRecord.displaySavingDialog();
        }
    }
}
