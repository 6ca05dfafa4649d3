/*
 * Marker for sync notification messages that accept a visitor.
 */
package fr.evvizo.android.vvm.message;

public interface SyncMessage extends Visitable {

}
