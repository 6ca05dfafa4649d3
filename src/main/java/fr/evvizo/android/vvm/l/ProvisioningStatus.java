/*
 * Each constant holds the single letter the server sends as this field's value. getCode returns
 * that letter for matching.
 */
package fr.evvizo.android.vvm.l;

/**
 * Subscriber status of the OMTP STATUS message (st=).
 */
public enum ProvisioningStatus implements CodeValue {
    SUBSCRIBER_NEW("N"),
    SUBSCRIBER_READY("R"),
    SUBSCRIBER_PROVISIONED("P"),
    SUBSCRIBER_UNKNOWN("U"),
    SUBSCRIBER_BLOCKED("B");
    private final String code;

    ProvisioningStatus(String code) {
        this.code = code;
    }

    @Override
    public String getCode() {
        return this.code;
    }
}
