/*
 * Shared contract for enums that expose a fixed code string.
 */
package fr.evvizo.android.vvm.l;

public interface CodeValue {
    String getCode();
}
