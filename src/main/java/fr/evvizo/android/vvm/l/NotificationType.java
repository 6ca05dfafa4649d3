/*
 * Ties each of three notification types to a short fixed code string returned by getCode.
 */
package fr.evvizo.android.vvm.l;

public enum NotificationType implements CodeValue {
    NEW_MESSAGE("NM"),
    MAILBOX_UPDATE("MBU"),
    GREETINGS_UPDATE("GU");
    private final String code;

    NotificationType(String code) {
        this.code = code;
    }

    @Override
    public String getCode() {
        return this.code;
    }
}
