package org.piwik.sdk;

/**
 * Stand-in for the analytics SDK's tracker: holds the site id, sends nothing.
 */
public class Tracker {

    private final Integer siteId;

    Tracker(Integer siteId) {
        this.siteId = siteId;
    }

    @Override
    public String toString() {
        return "Tracker{siteId=" + siteId + ", sends nothing}";
    }
}
