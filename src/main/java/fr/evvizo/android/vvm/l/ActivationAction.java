/*
 * Ties each of three activation actions to a fixed code string returned by getCode.
 */
package fr.evvizo.android.vvm.l;

public enum ActivationAction implements CodeValue {
    ACTIVATE("Activate"),
    DEACTIVATE("Deactivate"),
    STATUS("STATUS");
    private final String code;

    ActivationAction(String code) {
        this.code = code;
    }

    @Override
    public String getCode() {
        return this.code;
    }
}
