/*
 * Checks the system settings screen opened from the main screen: the draw sound switch and the
 * result notification switch, each stored in shared preferences and read back when the screen is
 * reopened. Turning notifications on creates the draw result notification channel and folds out
 * the rows for that channel's sound and for battery optimisation, whose clicks start the matching
 * system settings screens. Turning them off deletes the channel and hides the rows again.
 */
package com.welrodor.mark6draw;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static com.welrodor.mark6draw.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: the system settings, opened from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SysSettingTest {

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Each call starts a fresh main screen and settings activity, so a reopened screen shows only
     * what was stored.
     */
    private static ActivityController<Mark6DrawSysSetting> open() throws Exception {
        return follow(startMain(null), R.id.main_sys_settings, Mark6DrawSysSetting.class);
    }

    /**
     * Returns View.VISIBLE, INVISIBLE or GONE for the row with that id.
     */
    private static int shown(Mark6DrawSysSetting s, int id) {
        return s.findViewById(id).getVisibility();
    }

    @Test
    public void drawSoundToggleIsStored() throws Exception {
        Mark6DrawSysSetting s = open().get();
        // Sound starts on; one click flips the summary and stores false.
        assertEquals(key(R.string.turned_on), text(s, R.id.sound_summary));

        s.findViewById(R.id.sound_setting).performClick();
        assertEquals(key(R.string.turned_off), text(s, R.id.sound_summary));
        assertFalse(prefs().getBoolean(key(R.string.sound_sw_key), true));

        s = open().get();
        assertEquals(key(R.string.turned_off), text(s, R.id.sound_summary));
        s.findViewById(R.id.sound_setting).performClick();
        assertTrue(prefs().getBoolean(key(R.string.sound_sw_key), false));
    }

    @Test
    public void resultNotificationsOwnTheirChannelAndFoldOutTheirRows() throws Exception {
        Mark6DrawSysSetting s = open().get();
        assertEquals(key(R.string.turned_off), text(s, R.id.result_noti_summary));
        assertEquals(View.GONE, shown(s, R.id.noti_alert_setting));

        s.findViewById(R.id.result_noti_setting).performClick();
        // Runs a second of the main looper so the fold-out finishes; the height check below needs
        // the laid-out row.
        settle();
        assertTrue(prefs().getBoolean(key(R.string.autocheck_sw_key), false));
        NotificationChannel channel = notifications().getNotificationChannel(Util.NOTI_CH_DRAW_RESULT_CH_ID);
        assertEquals(key(R.string.noti_ch_draw_result), channel.getName().toString());
        assertEquals(View.VISIBLE, shown(s, R.id.noti_alert_setting));
        assertEquals(View.VISIBLE, shown(s, R.id.battery_optimization));
        assertTrue(s.findViewById(R.id.result_noti_prop).getHeight() > 0);

        // The sound row opens the system settings of this app's draw result channel, passing the
        // channel id.
        s.findViewById(R.id.noti_alert_setting).performClick();
        Intent sound = shadowOf(s).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, sound.getAction());
        assertEquals(Util.NOTI_CH_DRAW_RESULT_CH_ID, sound.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        s.findViewById(R.id.battery_optimization).performClick();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(s).getNextStartedActivity().getAction());

        // A second click turns notifications off, deletes the channel and hides the whole section.
        s.findViewById(R.id.result_noti_setting).performClick();
        settle();
        assertFalse(prefs().getBoolean(key(R.string.autocheck_sw_key), true));
        assertNull(notifications().getNotificationChannel(Util.NOTI_CH_DRAW_RESULT_CH_ID));
        assertEquals(View.GONE, shown(s, R.id.result_noti_prop));
    }

    @Test
    public void reopenedWithNotificationsOnTheSoundRowOpensTheChannel() throws Exception {
        // Turns notifications on in a screen that is then dropped, so the reopened one must rely
        // on the stored flag.
        open().get().findViewById(R.id.result_noti_setting).performClick();
        ActivityController<Mark6DrawSysSetting> ctl = open();
        Mark6DrawSysSetting s = ctl.get();
        assertEquals(key(R.string.turned_on), text(s, R.id.result_noti_summary));
        assertEquals(View.VISIBLE, shown(s, R.id.noti_alert_setting));

        s.findViewById(R.id.noti_alert_setting).performClick();
        assertEquals(Util.NOTI_CH_DRAW_RESULT_CH_ID,
                shadowOf(s).getNextStartedActivity().getStringExtra(Settings.EXTRA_CHANNEL_ID));

        // once the app is exempted from battery optimisation, its row goes
        PowerManager power = (PowerManager) s.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIgnoringBatteryOptimizations(s.getPackageName(), true);
        // Pauses and resumes the same activity; after that the battery optimisation row is
        // expected to be gone.
        ctl.pause().resume();
        assertEquals(View.GONE, shown(s, R.id.battery_optimization));
    }
}
