// Stand-in for the INFOnline measurement library (not served): hands a listener this
// installation's measurement id, made once at random.
package de.infonline.lib;

import java.util.UUID;

public final class d {

    public interface a_2 {
        void a(String id);
    }

    private static String id;

    public static synchronized void a(a_2 listener) {
        if (id == null) {
            id = UUID.randomUUID().toString();
        }
        listener.a(id);
    }
}
