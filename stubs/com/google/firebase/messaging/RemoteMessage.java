// Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase.messaging), built by
// the stand-in FirebaseMessagingService from the delivering intent's extras:
// - getData(): every String extra except the reserved keys starting with "gcm." or "google.";
// - getNotification(): a Notification when "gcm.notification.title" or "gcm.notification.body" is
//   present (getTitle/getBody return them, null when absent), otherwise null.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private static final String KEY_TITLE = "gcm.notification.title";
    private static final String KEY_BODY = "gcm.notification.body";

    private final Map<String, String> mData;
    private final Notification mNotification;

    @SuppressWarnings("deprecation")
    public RemoteMessage(Bundle extras) {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String && !key.startsWith("gcm.") && !key.startsWith("google.")) {
                data.put(key, (String) value);
            }
        }
        mData = Collections.unmodifiableMap(data);
        String title = extras.getString(KEY_TITLE);
        String body = extras.getString(KEY_BODY);
        mNotification = (title != null || body != null) ? new Notification(title, body) : null;
    }

    public Map<String, String> getData() {
        return mData;
    }

    public Notification getNotification() {
        return mNotification;
    }

    public static class Notification {

        private final String mTitle;
        private final String mBody;

        private Notification(String title, String body) {
            mTitle = title;
            mBody = body;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
        }
    }
}
