/*
 * Ties each of eighteen provisioning parameters to a fixed key string returned by getKey. All
 * eighteen keys differ, so a key string matches at most one constant. Some keys share stems, such
 * as pw, pw_len and smtp_pw, so only a whole-string comparison tells them apart.
 */
package fr.evvizo.android.vvm.l;

public enum ProvisioningParameter implements KeyValue {
    PROVISIONING_STATUS("st"),
    RETURN_CODE("rc"),
    SUBSCRIPTION_URL("rs"),
    SERVER_ADDRESS("srv"),
    TUI_ACCESS_NUMBER("tui"),
    CLIENT_SMS_DESTINATION_NUMBER("dn"),
    IMAP_PORT("ipt"),
    IMAP_USER_NAME("u"),
    IMAP_PASSWORD("pw"),
    SMTP_PORT("spt"),
    SMTP_USER_NAME("smtp_u"),
    SMTP_PASSWORD("smtp_pw"),
    SUPPORTED_LANGUAGES("lang"),
    MAX_GREETINGS_LENGTH("g_len"),
    MAX_VOICE_SIGNATURE_LENGTH("vs_len"),
    TUI_PASSWORD_LENGTH_RANGE("pw_len"),
    RESET_PIN_ON_ACTIVATION("pm"),
    RESET_GREETINGS_ON_ACTIVATION("gm");
    private final String key;

    ProvisioningParameter(String key) {
        this.key = key;
    }

    @Override
    public String getKey() {
        return this.key;
    }
}
