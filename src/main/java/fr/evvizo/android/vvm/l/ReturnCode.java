package fr.evvizo.android.vvm.l;

/**
 * Return code of the OMTP STATUS message (rc=). The first eight are the OMTP codes; the others
 * are the operator's own codes.
 */
public enum ReturnCode implements CodeValue {
    SUCCESS("0"),
    SYSTEM_ERROR("1"),
    SUBSCRIBER_ERROR("2"),
    MAILBOX_UNKNOWN("3"),
    VVM_NOT_ACTIVATED("4"),
    VVM_NOT_PROVISIONED("5"),
    VVM_CLIENT_UKNOWN("6"),
    VVM_MAILBOX_NOT_INITIALIZED("7"),
    VVM_DEVICE_UNKWNON("8"),
    RC_VVM_UNKWNON_OR_DISABLED("9"),
    RC_VVM_INTIAL_ACTIVATION_DELAY("10"),
    RC_VVM_2EUROS("11"),
    RC_VVM_ALREADY_ACTIVATED("12"),
    RC_VVM_ACTIVATION_DELAY("13"),
    RC_VVM_2EUROS_NO_DATA("14");
    private final String code;

    ReturnCode(String code) {
        this.code = code;
    }

    @Override
    public String getCode() {
        return this.code;
    }
}
