package org.piwik.sdk;

import android.app.Application;

/**
 * Stand-in for the analytics SDK's Application base (the SDK is not served by any registry).
 * Only the members the app calls, under the names it calls them: c() gives the tracker,
 * b() the site id. Nothing is recorded or sent.
 */
public abstract class PiwikApplication extends Application {

    private Tracker tracker;

    public synchronized Tracker c() {
        if (tracker == null) {
            tracker = new Tracker(b());
        }
        return tracker;
    }

    public abstract Integer b();
}
