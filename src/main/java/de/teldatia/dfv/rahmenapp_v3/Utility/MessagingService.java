/*
 * Receives Firebase Cloud Messaging callbacks. It logs the sender and any notification body to
 * logcat. A non-empty data payload is wrapped as an Urban Airship PushMessage and passed to
 * PushLogger. Token refreshes are logged and handed to sendRegistrationToServer.
 */
package de.teldatia.dfv.rahmenapp_v3.Utility;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.urbanairship.push.PushMessage;

import de.teldatia.dfv.rahmenapp_v3.screens.PushLogger;

public class MessagingService extends FirebaseMessagingService {


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.d("MsgFirebaseServ", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("MsgFirebaseServ", "Message data payload: " + remoteMessage.getData());

            // Only messages with at least one data key reach PushLogger. Notification-only
            // messages are just logged.
            handleDataPayload(remoteMessage);

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("MsgFirebaseServ", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }


    @Override
    public void onNewToken(String token) {
        Log.d("MsgFirebaseServ", "Refreshed token: " + token);

        sendRegistrationToServer(token);
    }

    private void handleDataPayload(RemoteMessage remoteMessage){
        // The data map is wrapped so that PushLogger can read it through PushMessage's getters.
        PushLogger.logPushMessage(new PushMessage(remoteMessage.getData()));
    }

    private void sendRegistrationToServer(String token) {
    }
}
