/*
 * Stand-in for the Localytics SDK's session, which no registry here serves. It keeps the events
 * tagged while the session is open, and upload writes them to the log; nothing leaves the machine.
 */
package com.localytics.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LocalyticsSession {
    private static final String TAG = "LocalyticsSession";

    private final List<String> events = new ArrayList<String>();
    private boolean open;

    /**
     * The context is ignored here; the real session stores its data through it.
     */
    public LocalyticsSession(Context context) {
    }

    public void open() {
        open = true;
    }

    public void close() {
        open = false;
    }

    public void tagEvent(String event) {
        tagEvent(event, null);
    }

    public void tagEvent(String event, Map<String, String> attributes) {
        if (open) {
            events.add(attributes == null ? event : event + " " + attributes);
        }
    }

    /** Writes the events tagged so far to the log and forgets them. */
    public void upload() {
        for (String event : events) {
            Log.i(TAG, event);
        }
        events.clear();
    }
}
