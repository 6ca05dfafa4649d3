package fr.evvizo.android.vvm.store;

/**
 * Marker type with no methods; OneshotSyncHelper implements it.
 */
public interface UsageStore {
}
