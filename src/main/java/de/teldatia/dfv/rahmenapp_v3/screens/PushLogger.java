/*
 * Writes one multi-line debug entry for each received push, listing its canonical push id, rich
 * push message id, category and send id. MessagingService calls it for data payloads.
 */
package de.teldatia.dfv.rahmenapp_v3.screens;

import android.util.Log;

import com.urbanairship.push.PushMessage;

public class PushLogger {

    public static void logPushMessage(PushMessage message) {
        String logString = "Application did receive Push:\nCanonicalPushId: " +
                message.getCanonicalPushId() +
                "\nRichPushMessageId: " +
                message.getRichPushMessageId() +
                "\nCategory: " +
                message.getCategory() +
                "\nSendId: " +
                message.getSendId();
        Log.d("PushLogger", logString);
    }
}
