/*
 * Ties each of three client parameters to a short fixed key string returned by getKey.
 */
package fr.evvizo.android.vvm.l;

public enum ClientParameter implements KeyValue {
    CLIENT_TYPE("ct"),
    APPLICATION_PORT("pt"),
    PROTOCOL_VERSION("pv");
    private final String key;

    ClientParameter(String key) {
        this.key = key;
    }

    @Override
    public String getKey() {
        return this.key;
    }
}
