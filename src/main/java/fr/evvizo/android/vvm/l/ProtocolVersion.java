/*
 * Ties each protocol version to a two-digit code string, for example V1_3 to "13".
 */
package fr.evvizo.android.vvm.l;

public enum ProtocolVersion implements CodeValue {
    V1_1("11"),
    V1_2("12"),
    V1_3("13");
    private final String code;

    ProtocolVersion(String code) {
        this.code = code;
    }

    @Override
    public String getCode() {
        return this.code;
    }
}
