/*
 * Ties each of five service types to a one-letter code string returned by getCode.
 */
package fr.evvizo.android.vvm.l;

public enum ServiceType implements CodeValue {
    VOICE("v"),
    VIDEO("o"),
    FAX("f"),
    INFOTAINMENT("i"),
    ECC("e");
    private final String code;

    ServiceType(String code) {
        this.code = code;
    }

    @Override
    public String getCode() {
        return this.code;
    }
}
