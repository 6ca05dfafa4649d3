/*
 * Ties each of seven sync parameters to a short key string returned by getKey; all seven keys are
 * distinct.
 */
package fr.evvizo.android.vvm.l;

public enum SyncParameter implements KeyValue {
    SYNC_TRIGGER_EVENT("ev"),
    MESSAGE_UID("id"),
    MESSAGE_LENGTH("l"),
    NUM_MESSAGE_COUNT("c"),
    CONTENT_TYPE("t"),
    SENDER("s"),
    TIME("dt");
    private final String key;

    SyncParameter(String key) {
        this.key = key;
    }

    @Override
    public String getKey() {
        return this.key;
    }
}
