// Stand-in for Urban Airship's push message (not served): the values of a push's data under its keys.
package com.urbanairship.push;

import java.util.Map;

public class PushMessage {

    private final Map<String, String> data;

    public PushMessage(Map<String, String> data) {
        this.data = data;
    }

    public String getCanonicalPushId() {
        return data.get("canonical_push_id");
    }

    public String getRichPushMessageId() {
        return data.get("rich_push_message_id");
    }

    public String getCategory() {
        return data.get("category");
    }

    public String getSendId() {
        return data.get("send_id");
    }
}
