package fr.evvizo.android.vvm.store;

/**
 * Marker type with no methods; StoreProxy implements it.
 */
public interface MailStore {
}
