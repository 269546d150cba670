package com.welrodor.mark6draw;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 13: push messages delivered to PushNotificationHdlr become notifications. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager shadowNm = shadowOf(nm);

    /** A new data message posts on the main screen's channel, the same ID again posts nothing; a plain one posts. */
    @Test
    public void dataMessageOnceAndPlainNotificationPost() {
        // Setting up the main screen first is what creates the channel the data message posts on;
        // the channel check below depends on it.
        Robolectric.buildActivity(Mark6DrawActivity.class).setup();
        // EXPIRY is one day ahead (86400000 ms = 24 h); VERSIONS is a space-separated list, and
        // the other tests show "1" posting while "2 3" posts nothing.
        String[] message = {"ID", "20", "EXPIRY", expiry(86400000L), "VERSIONS", "45 1",
                "TITLE", "新功能", "MESSAGE", "掃描彩票"};
        deliver(message);
        assertEquals(1, shadowNm.size());
        Notification n = shadowNm.getAllNotifications().get(0);
        assertEquals("新功能", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("掃描彩票", n.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull("no such channel", nm.getNotificationChannel(n.getChannelId()));

        // Clearing first means any repost of ID 20 would show as one notification, not be hidden
        // among the earlier one.
        nm.cancelAll();
        deliver(message);
        assertEquals(0, shadowNm.size());

        // Keys under gcm.notification carry a plain notification with no ID, so no repeat check
        // applies.
        deliver("gcm.notification.title", "攪珠結果", "gcm.notification.body", "今期結果已公布");
        assertEquals(1, shadowNm.size());
        assertEquals("今期結果已公布", shadowNm.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    /** An expired message, or one for other versions, posts nothing, nor does it use up its ID. */
    @Test
    public void expiredOrOtherVersionPostsNothing() {
        // EXPIRY is 60 s in the past, so this message must be dropped.
        deliver("ID", "30", "EXPIRY", expiry(-60000L), "VERSIONS", "1", "TITLE", "t", "MESSAGE", "m");
        // This build is not among versions 2 and 3, so this message must be dropped.
        deliver("ID", "31", "EXPIRY", expiry(86400000L), "VERSIONS", "2 3", "TITLE", "t", "MESSAGE", "m");
        assertEquals(0, shadowNm.size());
        // ID 30 posts now, which shows the dropped expired message did not record its ID as used.
        deliver("ID", "30", "EXPIRY", expiry(86400000L), "VERSIONS", "1", "TITLE", "t", "MESSAGE", "m");
        assertEquals(1, shadowNm.size());
    }

    /** LAUNCH: a listed screen opens on a tap while the app is in the background, a URL opens a
     *  viewer, an unlisted class name opens nothing. */
    @Test
    public void launchTargetDecidesWhatTapOpens() {
        // An empty list of running processes makes the app count as being in the background.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.<ActivityManager.RunningAppProcessInfo>emptyList());
        assertEquals(BetRecordActivity.class.getName(), launchIntent(40, "BetRecordActivity").getComponent().getClassName());
        Intent view = launchIntent(41, "https://example.com/news");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/news", view.getDataString());
        // OcrCaptureActivity is not a listed target, so the tap intent has no component.
        assertNull(launchIntent(42, "OcrCaptureActivity").getComponent());
    }

    private Intent launchIntent(int id, String launch) {
        // Clearing leaves this message's notification as the only one at index 0. Distinct IDs
        // keep each call from being refused as a repeat.
        nm.cancelAll();
        deliver("ID", String.valueOf(id), "EXPIRY", expiry(86400000L), "VERSIONS", "1",
                "TITLE", "t", "MESSAGE", "m", "LAUNCH", launch);
        return shadowOf(shadowNm.getAllNotifications().get(0).contentIntent).getSavedIntent();
    }

    /** Delivers a message, given as key, value pairs, the way the messaging service starts the handler. */
    private static void deliver(String... keyValues) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        // Arguments must come in pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) intent.putExtra(keyValues[i], keyValues[i + 1]);
        // Flags 0 and start ID 1, as for a first start.
        Robolectric.buildService(PushNotificationHdlr.class, intent).create().startCommand(0, 1);
    }

    /** An EXPIRY value (Hong Kong wall time) the given milliseconds from now. */
    private static String expiry(long fromNow) {
        // "kk" gives hours 1 to 24, so a time just after midnight formats as 24:xx.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy kk:mm");
        // A fixed +08:00 offset, which has no daylight saving.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+0800"));
        return sdf.format(new Date(System.currentTimeMillis() + fromNow));
    }
}
