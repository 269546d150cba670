/*
 * Runs the app's settings screen: a draw-sound toggle, a result-notification toggle, the alert
 * sound for those notifications and a shortcut to battery optimization settings, with a banner ad
 * below. onStart decides whether the device needs READ_EXTERNAL_STORAGE (only between Jelly Bean
 * and Oreo), asks for it if needed, and then calls createSettingMenu, which reads
 * SharedPreferences into the views and wires their click handlers. Below Oreo the alert sound is
 * picked in a custom dialog from the notification ringtones that getRingtoneList collects; from
 * Oreo on it belongs to the "com.welrodor.mark6draw.drawresultch" notification channel and is
 * changed in system settings. The fields sound_on, result_noti_on and rdExtStorgaePermission hold
 * the current state, which onResume uses for the battery row and onDestroy logs as an analytics
 * event.
 */
package com.welrodor.mark6draw;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

public class Mark6DrawSysSetting extends AppCompatActivity {
    /**
     * Created in onCreate and paused, resumed and destroyed alongside the activity's lifecycle
     * callbacks.
     */
    private AdView adView = null;
    private PowerManager powerMgr;
    /**
     * In-memory copies of the two persisted toggles; each click handler flips one and writes it
     * back, and onDestroy and onResume read them.
     */
    private boolean sound_on = true, result_noti_on = false;
    /**
     * Assigned only inside createSettingMenu, so it stays null while the permission dialog from
     * onStart is still open.
     */
    private LinearLayout batOptimizationBtn;
    private SharedPreferences sp;
    /**
     * Parallel to ringtoneTitleList: the same index gives a title and its Uri, and index 0 is
     * always the silent entry with an empty Uri.
     */
    private ArrayList<Uri> ringtoneUriList = new ArrayList<Uri>();
    private ArrayList<String> ringtoneTitleList = new ArrayList<String>();
    /**
     * The ringtone being previewed in the selection dialog; it is stopped on each new pick, on
     * cancel, confirm or negative button, and in onPause.
     */
    private Ringtone ringtonePlay = null;
    /**
     * usingRingtone is the list index of the saved sound, and newRingtone the index picked in the
     * open dialog, copied to usingRingtone only on confirm.
     */
    private int usingRingtone, newRingtone;
    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private int read_ext_storage_permission_reqcode = 11;
    /**
     * Loaded from preferences in onStart; true once the storage permission has been requested at
     * least once.
     */
    private boolean already_requested = false;
    /**
     * Label sent in the analytics event from onDestroy; the code sets it to "Not_applicable",
     * "Allowed" or "Denied".
     */
    private String rdExtStorgaePermission =
            "Not_applicable";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sys_pref);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.syspref_toolbar);
        if (myToolbar != null) {
            if (Build.VERSION.SDK_INT >= 21) {
                // Toolbar elevation can only be set from API 21 on, so older devices keep the
                // layout's look.
                myToolbar.setElevation(0);
            }
            setSupportActionBar(myToolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        // Mode 0 is Context.MODE_PRIVATE; every key read or written on this screen lives in this
        // one preferences file.
        sp =getSharedPreferences("com.welrodor.mark6draw_preferences", 0);
        powerMgr = (PowerManager)getSystemService(Context.POWER_SERVICE);
        adView = new AdView(this);
        if (adView != null) {
            // The ad container is made visible only from onAdLoaded, so no empty banner space
            // shows when loading fails.
            final LinearLayout adLayout = ((LinearLayout)findViewById(R.id.AdViewSysPref));
            adView.setAdUnitId(getResources().getString(R.string.ad_unit_id_std));
            adView.setAdSize(AdSize.BANNER);
            AdListener adListener = new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adLayout.setVisibility(View.VISIBLE);
                }
            };
            adView.setAdListener(adListener);
            adLayout.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    /**
     * Binds all setting rows to the stored values and sets their listeners.
     * disable_ringtone_selection is true when storage access was denied: the alert-sound row is
     * then hidden, and turning result notifications on stores the system default notification
     * sound instead. onStart can call it on every start, so each call rereads preferences and
     * replaces the earlier listeners.
     */
    private void createSettingMenu(boolean disable_ringtone_selection) {
        final TextView soundSummary = ((TextView)findViewById(R.id.sound_summary));
        final ImageView soundSwitch = ((ImageView)findViewById(R.id.sound_switch));
        final LinearLayout layout = ((LinearLayout)findViewById(R.id.sound_setting));
        // The sound toggle defaults to on when nothing has been stored yet.
        sound_on = sp.getBoolean(
                getResources().getString(R.string.sound_sw_key), true);
        soundSummary.setText(sound_on ?
                R.string.turned_on : R.string.turned_off);
        soundSwitch.setImageResource(sound_on ?
                R.drawable.toggle_sw_on : R.drawable.toggle_sw_off);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sound_on = !sound_on;
                soundSummary.setText(sound_on ?
                        R.string.turned_on : R.string.turned_off);
                soundSwitch.setImageResource(sound_on ?
                        R.drawable.toggle_sw_on : R.drawable.toggle_sw_off);
                // commit writes synchronously, so the new value is on disk before the click
                // handler returns.
                sp.edit().putBoolean(
                        getResources().getString(R.string.sound_sw_key), sound_on).commit();
            }
        });
        final TextView notiAlertSummary = ((TextView)findViewById(R.id.noti_alert_summary));
        final LinearLayout notiAlertSetting = ((LinearLayout) findViewById(R.id.noti_alert_setting));
        if (!disable_ringtone_selection) {
            // Before Oreo the chosen sound is kept in this app's preferences; from Oreo on it is a
            // property of the notification channel handled in the else branch.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                String ringtoneStr = sp.getString(getResources().getString
                        (R.string.ringtone_sw_key), "");
                String sStatus;
                // An empty stored string means silent, which is what the confirm button saves for
                // list index 0.
                if (TextUtils.isEmpty(ringtoneStr))
                    sStatus = getResources().getString(R.string.silent);
                else {
                    // A stored Uri that cannot be resolved, either by throwing or by returning
                    // null, is shown as silent.
                    try {
                        Ringtone ringtone = RingtoneManager.getRingtone
                                (this, Uri.parse(ringtoneStr));
                        if (ringtone != null)
                            sStatus = ringtone.getTitle(this);
                        else
                            sStatus = getResources().getString(R.string.silent);
                    } catch (Exception ex) {
                        sStatus = getResources().getString(R.string.silent);
                    }
                }
                notiAlertSummary.setText(sStatus);
                // The lists must be rebuilt before the saved title is looked up in them.
                getRingtoneList();
                // The saved sound is matched by title, not Uri: if its title sits at list index 3
                // the result is 3, the silent title gives 0, and an unknown title gives -1, which
                // is clamped to 0 (silent). With duplicate titles the first match wins.
                usingRingtone = ringtoneTitleList.indexOf(sStatus);
                if (usingRingtone < 0)
                    usingRingtone = 0;
                notiAlertSetting.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A new dialog and view tree are built on each click, so nothing carries
                        // over from an earlier opening except usingRingtone.
                        final AlertDialog ringtoneSelDialog =
                                new AlertDialog.Builder(
                                        Mark6DrawSysSetting.this,
                                        R.style.DialogStyle).create();
                        View dialogView = getLayoutInflater().inflate(R.layout.dialog, null);
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        WindowManager wm =
                                (WindowManager)getSystemService(Context.WINDOW_SERVICE);
                        wm.getDefaultDisplay().getMetrics(displayMetrics);
                        float widthRatio = getResources().getBoolean(R.bool.is_tablet) ? DialogUtil.DIALOG_WIDTH_FACTOR_TABLET : DialogUtil.DIALOG_WIDTH_FACTOR_PHONE;
                        // Horizontal margin so the dialog fills widthRatio of the screen: with a
                        // 1080 px width and a ratio of 0.9, the margin is 1080 × 0.1 / 2 = 54 px
                        // on each side. The same value is used for the top and bottom margins too.
                        int viewMargin = (int)(displayMetrics.widthPixels
                                * (1.f - widthRatio) / 2.f);
                        LinearLayout lLayout = new LinearLayout(Mark6DrawSysSetting.this);
                        lLayout.setOrientation(LinearLayout.VERTICAL);
                        lLayout.setBackgroundColor(Color.TRANSPARENT);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.setMargins(viewMargin, viewMargin, viewMargin, viewMargin);
                        lLayout.addView(dialogView, params);
                        final TextView contentText = (TextView) dialogView.findViewById(R.id.DialogTextContent);
                        contentText.setVisibility(View.GONE);
                        ExpandableHeightListView ringtoneListView =
                                (ExpandableHeightListView) dialogView.findViewById(R.id.DialogList);
                        ringtoneListView.setAdapter(new ArrayAdapter<String>(Mark6DrawSysSetting.this,
                                android.R.layout.simple_list_item_single_choice, ringtoneTitleList) {
                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                // Reuses the default single-choice row and only restyles its text
                                // size and colour.
                                View view = super.getView(position, convertView, parent);
                                TextView textView = (TextView) view.findViewById(android.R.id.text1);
                                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                        Mark6DrawSysSetting.this.getResources()
                                                .getDimension(R.dimen.textsize_dialog_content));
                                textView.setTextColor(ResourcesCompat.getColor(
                                        Mark6DrawSysSetting.this.getResources(),
                                        R.color.dark_textcolor_normal, null));
                                return view;
                            }
                        });
                        ringtoneListView.setExpanded(true);
                        ringtoneListView.setVisibility(View.VISIBLE);
                        // Resetting the pending choice means cancelling leaves the saved index
                        // unchanged.
                        newRingtone = usingRingtone;
                        ringtoneListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Picking index 0 (silent) stops any preview and plays nothing.
                                newRingtone = position;
                                if (ringtonePlay != null && ringtonePlay.isPlaying())
                                    ringtonePlay.stop();
                                if (position > 0) {
                                    ringtonePlay = RingtoneManager.getRingtone(
                                            Mark6DrawSysSetting.this, ringtoneUriList.get(position));
                                    if (ringtonePlay != null)
                                        ringtonePlay.play();
                                }
                            }
                        });
                        // Pre-checks the saved sound so the dialog opens on the current choice.
                        ringtoneListView.setItemChecked(usingRingtone, true);
                        ringtoneSelDialog.show();
                        // The content is set after show because showing runs the dialog's
                        // onCreate, which would otherwise install the builder's default layout
                        // over this one.
                        ringtoneSelDialog.setContentView(lLayout);
                        // Back or tapping outside cancels the dialog; the preview must be stopped
                        // here as well as on the buttons.
                        ringtoneSelDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                if (ringtonePlay != null && ringtonePlay.isPlaying())
                                    ringtonePlay.stop();
                            }
                        });
                        Button posBtn = (Button)dialogView.findViewById(R.id.DialogPosButton);
                        posBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Saves the Uri string of the picked entry; for index 0 that
                                // string is empty, which the start of this method reads back as
                                // silent.
                                usingRingtone = newRingtone;
                                notiAlertSummary.setText(ringtoneTitleList.get(usingRingtone));
                                Uri selUri = ringtoneUriList.get(usingRingtone);
                                sp.edit().putString(getResources()
                                        .getString(R.string.ringtone_sw_key),
                                        selUri.toString()).commit();
                                if (ringtonePlay != null && ringtonePlay.isPlaying())
                                    ringtonePlay.stop();
                                ringtoneSelDialog.dismiss();
                            }
                        });
                        posBtn.setText(R.string.confirm);
                        Button negBtn = (Button)dialogView.findViewById(R.id.DialogNegButton);
                        negBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (ringtonePlay != null && ringtonePlay.isPlaying())
                                    ringtonePlay.stop();
                                ringtoneSelDialog.dismiss();
                            }
                        });
                        negBtn.setText(R.string.cancel);
                        TextView titleTextView =
                                (TextView) dialogView.findViewById(R.id.DialogTitleText);
                        titleTextView.setText(R.string.ringtone_sel_title);
                        ((ImageView) dialogView.findViewById(R.id.DialogTitleIcon)).
                                setImageResource(R.drawable.ic_ringtone);
                        // The window is stretched to full width, and lLayout's margins then make
                        // the visible dialog narrower.
                        Window dialogWindow = ringtoneSelDialog.getWindow();
                        if (dialogWindow != null) {
                            WindowManager.LayoutParams dLayoutparams =
                                    new WindowManager.LayoutParams();
                            dLayoutparams.copyFrom(dialogWindow.getAttributes());
                            dLayoutparams.width = WindowManager.LayoutParams.MATCH_PARENT;
                            dLayoutparams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                            dialogWindow.setAttributes(dLayoutparams);
                        }
                        final ScrollView contentLayout =
                                (ScrollView) dialogView.findViewById(R.id.DialogScrollContent);
                        // Opens the dialog scrolled to the top of its content.
                        contentLayout.smoothScrollTo(0, 0);
                    }
                });
            } else {
                NotificationManager notiMgr =
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                NotificationChannel currNotiCh =
                        notiMgr.getNotificationChannel("com.welrodor.mark6draw.drawresultch");
                if (currNotiCh != null) {
                    Ringtone ringtone = RingtoneManager.getRingtone
                            (this, currNotiCh.getSound());
                    notiAlertSummary.setText(
                            ringtone != null ? ringtone.getTitle(this)
                                    : getResources().getString(R.string.silent));
                    notiAlertSetting.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The sound is changed in the system's channel settings; the summary
                            // is refreshed when onStart calls createSettingMenu again on return.
                            Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                            intent.putExtra(Settings.EXTRA_CHANNEL_ID, "com.welrodor.mark6draw.drawresultch");
                            startActivity(intent);
                        }
                    });
                }
            }
        }
        batOptimizationBtn = ((LinearLayout)findViewById(R.id.battery_optimization));
        final LinearLayout result_noti_prop = (LinearLayout)findViewById(R.id.result_noti_prop);
        final TextView resultNotiSummary = (TextView)findViewById(R.id.result_noti_summary);
        final ImageView resultNotiSwitch = ((ImageView)findViewById(R.id.result_noti_switch));
        final LinearLayout resultNotiSetting = (LinearLayout)findViewById(R.id.result_noti_setting);
        // Result notifications default to off.
        result_noti_on = sp.getBoolean(getResources().
                getString(R.string.autocheck_sw_key), false);
        resultNotiSummary.setText(result_noti_on ?
                R.string.turned_on : R.string.turned_off);
        resultNotiSwitch.setImageResource(result_noti_on ?
                R.drawable.toggle_sw_on : R.drawable.toggle_sw_off);
        // The alert-sound row is shown only when result notifications are on and ringtone
        // selection is allowed.
        if (!disable_ringtone_selection) {
            notiAlertSetting.setVisibility(result_noti_on ?
                    View.VISIBLE : View.GONE);
            notiAlertSetting.setEnabled(result_noti_on);
        } else {
            notiAlertSetting.setVisibility(View.GONE);
            notiAlertSetting.setEnabled(false);
        }
        // Order on each toggle: flip the flag, update the views, adjust the alert-sound and
        // battery rows, animate the container, persist the flag, then create or delete the channel
        // on Oreo and later.
        resultNotiSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                result_noti_on = !result_noti_on;
                resultNotiSummary.setText(result_noti_on ?
                        R.string.turned_on : R.string.turned_off);
                resultNotiSwitch.setImageResource(result_noti_on ?
                        R.drawable.toggle_sw_on : R.drawable.toggle_sw_off);
                if (!disable_ringtone_selection) {
                    // Visibility stays VISIBLE here and only the enabled state follows the toggle;
                    // showing or hiding is left to the expand or collapse of result_noti_prop
                    // below.
                    notiAlertSetting.setVisibility(View.VISIBLE);
                    notiAlertSetting.setEnabled(result_noti_on);
                } else {
                    // With selection disabled, each toggle stores the system default notification
                    // sound as the alert sound.
                    Uri defaultRingtoneUri = Settings.System.DEFAULT_NOTIFICATION_URI;
                    sp.edit().putString(getResources()
                            .getString(R.string.ringtone_sw_key),
                            defaultRingtoneUri.toString()).commit();
                }
                // Battery exemption exists from Marshmallow on; the row is offered only while this
                // package is not yet exempt.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && !powerMgr.isIgnoringBatteryOptimizations(getPackageName())) {
                    batOptimizationBtn.setVisibility(View.VISIBLE);
                    batOptimizationBtn.setEnabled(result_noti_on);
                } else {
                    batOptimizationBtn.setVisibility(View.GONE);
                    batOptimizationBtn.setEnabled(false);
                }
                // The container is animated only when it has a visible row inside it; otherwise
                // there is nothing to expand.
                if (notiAlertSetting.getVisibility() == View.VISIBLE ||
                        batOptimizationBtn.getVisibility() == View.VISIBLE) {
                    if (result_noti_on)
                        AnimUtil.expandAnim(result_noti_prop);
                    else
                        AnimUtil.collapseAnim(result_noti_prop);
                }
                sp.edit().putBoolean(getResources().getString(R.string.autocheck_sw_key),
                        result_noti_on).commit();
                // From Oreo on, the toggle creates the channel when turned on and deletes it when
                // turned off.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationManager notiMgr =
                            (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                    if (result_noti_on) {
                        NotificationChannel drawResultCh = new NotificationChannel(
                                "com.welrodor.mark6draw.drawresultch",
                                getString(R.string.noti_ch_draw_result),
                                NotificationManager.IMPORTANCE_DEFAULT);
                        notiMgr.createNotificationChannel(drawResultCh);
                        // Read from the locally built channel object, so this is its default sound
                        // rather than any sound the user set on a channel that already existed.
                        Uri defaultSoundUri = drawResultCh.getSound();
                        Ringtone ringtone = RingtoneManager.getRingtone
                                (Mark6DrawSysSetting.this, defaultSoundUri);
                        String soundTitle = ringtone != null ? ringtone.getTitle(Mark6DrawSysSetting.this) :
                                getResources().getString(R.string.silent);
                        notiAlertSummary.setText(soundTitle);
                        // Set here because the channel may not have existed when the menu was
                        // built, leaving the row without a listener.
                        notiAlertSetting.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                                intent.putExtra(Settings.EXTRA_CHANNEL_ID, "com.welrodor.mark6draw.drawresultch");
                                startActivity(intent);
                            }
                        });
                    } else
                        notiMgr.deleteNotificationChannel("com.welrodor.mark6draw.drawresultch");
                }
            }
        });
        // Opens the system list of battery optimization exemptions; onResume rechecks the
        // exemption when the user comes back.
        batOptimizationBtn.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                startActivity(intent);
            }
        });
        // Initial battery row state: shown and enabled only on Marshmallow or later, when the app
        // is not exempt and result notifications are on.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
                !powerMgr.isIgnoringBatteryOptimizations(getPackageName())) {
            batOptimizationBtn.setVisibility(result_noti_on ? View.VISIBLE : View.GONE);
            batOptimizationBtn.setEnabled(result_noti_on);
        } else {
            batOptimizationBtn.setVisibility(View.GONE);
            batOptimizationBtn.setEnabled(false);
        }
    }

    /**
     * Rebuilds both parallel lists from scratch, putting the silent entry first. Rows whose title
     * is empty or cannot be read are skipped in both lists, so each title keeps the same index as
     * its Uri.
     */
    private void getRingtoneList() {
        ringtoneTitleList.clear();
        ringtoneUriList.clear();
        ringtoneTitleList.add(getResources().getString(R.string.silent));
        ringtoneUriList.add(Uri.parse(""));
        RingtoneManager rMgr = new RingtoneManager(this);
        rMgr.setType(RingtoneManager.TYPE_NOTIFICATION);
        Cursor rCursor = rMgr.getCursor();
        while (rCursor.moveToNext()) {
            String title;
            try {
                title = rCursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            } catch (Exception ex) {
                title = "";
            }
            if (!TextUtils.isEmpty(title)) {
                ringtoneTitleList.add(title);
                // The Uri is taken for the cursor's current position, which is the row whose title
                // was just added.
                ringtoneUriList.add(rMgr.getRingtoneUri(rCursor.getPosition()));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {
            // The toolbar's up arrow behaves like the back button.
            case android.R.id.home:
                super.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        if (adView != null)
            adView.destroy();
        // Logs the final state of the screen as one analytics event with three string parameters.
        Bundle params = new Bundle();
        params.putString("Rd_extstorage_permission",
                rdExtStorgaePermission);
        params.putString("Draw_sound",
                sound_on ?
                        "Enabled" :
                        "Disabled");
        params.putString("Notifi_enabled",
                result_noti_on ?
                        "Enabled" :
                        "Disabled");
        FirebaseAnalytics.getInstance(this).logEvent(
                "A_System_settings",
                params);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // From Oreo on the ringtone list is not read, so no storage permission is checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            rdExtStorgaePermission = "Not_applicable";
            createSettingMenu(false);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            int grantedResult = ContextCompat.
                    checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE);
            if (grantedResult == PackageManager.PERMISSION_GRANTED) {
                rdExtStorgaePermission = "Allowed";
                createSettingMenu(false);
            } else {
                already_requested = sp.getBoolean(getResources().
                        getString(R.string.read_ext_storage_permission_requested_key), false);
                // Requested before and no rationale to show means the system will not prompt
                // again, so the menu is built with ringtone selection disabled without asking.
                if (already_requested &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(this,
                                android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    rdExtStorgaePermission = "Denied";
                    createSettingMenu(true);
                } else {
                    // An explanation dialog comes first. Continue requests the permission and the
                    // menu is built later in onRequestPermissionsResult; the deny button builds it
                    // at once with selection disabled. Until one is chosen the menu is not built.
                    AlertDialog permissionDialog = new AlertDialog.
                            Builder(this, R.style.DialogStyle).create();
                    DialogUtil dialogUtil = new DialogUtil(this);
                    dialogUtil.displayDialog(permissionDialog,
                            ResourcesCompat.getDrawable
                                    (getResources(), R.drawable.ic_menu_permission, null),
                            getString(R.string.read_ext_storage_permission_dialog_title),
                            getString(R.string.read_ext_storage_permission_dialog_content),
                            getString(R.string.permission_continue),
                            getString(R.string.permission_denied),
                            new Runnable() {
                                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                                @Override
                                public void run() {
                                    ActivityCompat.requestPermissions
                                            (Mark6DrawSysSetting.this, new String[]{
                                                    android.Manifest.permission.
                                                            READ_EXTERNAL_STORAGE},
                                                    read_ext_storage_permission_reqcode);
                                    // The requested flag only needs writing the first time; later
                                    // requests leave it true.
                                    if (!already_requested)
                                        sp.edit().putBoolean(getResources().
                                                getString(R.string.read_ext_storage_permission_requested_key),
                                                true).commit();
                                }
                            },
                            new Runnable() {
                                @Override
                                public void run() {
                                    rdExtStorgaePermission = "Denied";
                                    createSettingMenu(true);
                                }
                            });
                }
            }
        } else {
            // Below Jelly Bean no run-time storage permission exists, so selection is always
            // enabled.
            rdExtStorgaePermission = "Not_applicable";
            createSettingMenu(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Null until createSettingMenu has run, such as while the permission dialog is still open.
        // Coming back from the battery settings screen lands here and refreshes the row.
        if (batOptimizationBtn != null) {
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
                    !powerMgr.isIgnoringBatteryOptimizations(getPackageName()) && result_noti_on) {
                batOptimizationBtn.setVisibility(View.VISIBLE);
                batOptimizationBtn.setEnabled(true);
            } else {
                batOptimizationBtn.setVisibility(View.GONE);
                batOptimizationBtn.setEnabled(false);
            }
        }
        if (adView != null)
            adView.resume();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        // Leaving the screen stops any ringtone preview still playing.
        if (ringtonePlay != null && ringtonePlay.isPlaying())
            ringtonePlay.stop();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult
            (int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == read_ext_storage_permission_reqcode) {
            // An empty or missing grantResults, such as from an interrupted request, is treated
            // like a denial.
            if (grantResults != null && grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                rdExtStorgaePermission = "Allowed";
                createSettingMenu(false);
            } else {
                rdExtStorgaePermission = "Denied";
                createSettingMenu(true);
            }
        }
    }
}
