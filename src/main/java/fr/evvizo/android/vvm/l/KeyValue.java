/*
 * Shared contract for enums that expose a fixed key string.
 */
package fr.evvizo.android.vvm.l;

public interface KeyValue {
    String getKey();
}
