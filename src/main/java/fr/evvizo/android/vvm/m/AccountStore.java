package fr.evvizo.android.vvm.m;

/**
 * Marker interface with no methods; AccountsDatabase implements it.
 */
public interface AccountStore
{
}
