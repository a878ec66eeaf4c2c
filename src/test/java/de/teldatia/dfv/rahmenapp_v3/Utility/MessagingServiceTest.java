/*
 * Checks the messaging service under Robolectric. The first test checks that the package resolves
 * the Firebase messaging event action to this service class. The others check what the service
 * writes to logcat for incoming messages and refreshed tokens. Each test reads back the log lines
 * of one tag through logged and compares them with the expected text.
 */
package de.teldatia.dfv.rahmenapp_v3.Utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {

    /**
     * A new service is built and created for each test, since JUnit makes a fresh test instance
     * per test method.
     */
    private final MessagingService service = Robolectric.buildService(MessagingService.class).create().get();

    private static String logged(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        // Joins the messages with "|" in log order; a tag with no entries gives "", which the
        // no-push test compares against.
        return String.join("|", lines);
    }

    @Test
    public void serviceIsRegisteredForFirebase() {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(service.getPackageName());
        ResolveInfo info = service.getPackageManager().resolveService(event, 0);
        assertEquals(MessagingService.class.getName(), info.serviceInfo.name);
    }

    @Test
    public void messageWithDataAndNotificationReachesPushLogger() {
        Bundle bundle = new Bundle();
        bundle.putString("from", "sender-1");
        bundle.putString("canonical_push_id", "c-1");
        bundle.putString("rich_push_message_id", "r-1");
        bundle.putString("category", "news");
        bundle.putString("send_id", "s-1");
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.body", "Hello");
        service.onMessageReceived(new RemoteMessage(bundle));

        String lines = logged("MsgFirebaseServ");
        assertTrue(lines.contains("From: sender-1"));
        assertTrue(lines.contains("category=news"));
        assertTrue(lines.contains("Message Notification Body: Hello"));
        // The PushLogger tag must hold exactly one entry: a header line followed by the four push
        // values, each on its own line in this fixed order.
        assertEquals("Application did receive Push:\nCanonicalPushId: c-1\nRichPushMessageId: r-1"
                + "\nCategory: news\nSendId: s-1", logged("PushLogger"));
    }

    @Test
    public void messageWithoutDataLogsNoPush() {
        Bundle bundle = new Bundle();
        bundle.putString("from", "sender-2");
        // Only the sender is set, so the message carries no push values; the sender is still
        // logged, but PushLogger must stay silent.
        service.onMessageReceived(new RemoteMessage(bundle));
        assertTrue(logged("MsgFirebaseServ").contains("From: sender-2"));
        assertEquals("", logged("PushLogger"));
    }

    @Test
    public void newTokenIsLogged() {
        service.onNewToken("token-1");
        assertEquals("Refreshed token: token-1", logged("MsgFirebaseServ"));
    }
}
