package fr.evvizo.android.vvm.message;

/**
 * StatusMessageImpl implements it; readers cast to that class for fields.
 */
public interface StatusMessage extends Visitable {
}
