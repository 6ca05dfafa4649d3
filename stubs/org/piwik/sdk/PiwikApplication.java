package org.piwik.sdk;

import android.app.Application;

/**
 * Stand-in for the analytics SDK's Application base (the SDK is not served by any registry).
 * Only the members the app calls: getTracker() gives the tracker, getSiteId() the site id.
 * Nothing is recorded or sent.
 */
public abstract class PiwikApplication extends Application {

    private Tracker tracker;

    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = new Tracker(getSiteId());
        }
        return tracker;
    }

    public abstract Integer getSiteId();
}
