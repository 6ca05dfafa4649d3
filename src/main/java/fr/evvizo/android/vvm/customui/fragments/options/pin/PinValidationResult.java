/*
 * Lists the outcomes of a PIN change request. Each constant pairs a short text with a string
 * resource id for the message shown to the user.
 */
package fr.evvizo.android.vvm.customui.fragments.options.pin;

import it.iliad.android.vvm.R;

/**
 * Enumerate possible PIN codes update validation result
 */
public enum PinValidationResult {
    /**
     * ordinal() and values() follow the declaration order, so reordering the constants changes
     * both.
     */
    TOO_SHORT("too short", R.string.passwordmanager_too_short),
    TOO_LONG("too long", R.string.passwordmanager_too_long),
    TOO_WEAK("too weak", R.string.passwordmanager_too_weak),
    OLD_PASSWORD_MISMATCH("old password mismatch", R.string.passwordmanager_mismatch),
    INVALID_CHARACTERS("password contains invalid characters", R.string.passwordmanager_invalid_chars),
    NO_SYSTEM_ERROR("NO system error", R.string.passwordmanager_system_error),
    LOST_CONNECTION("LOST CONNECTION", R.string.passwordmanager_lost_connection),
    OK("OK", R.string.passwordmanager_updated),
    MESSAGE_NULL("NULL", R.string.passwordmanager_msg_null);

    private final String message;
    private final int messageResId;

    PinValidationResult(String message, int messageResId) {
        this.message = message;
        this.messageResId = messageResId;
    }

    /**
     * Returns the resource id given to the constant, so OK yields
     * R.string.passwordmanager_updated; pass it to getString to get the displayable text.
     */
    public int getMessageResId() {
        return messageResId;
    }
}
