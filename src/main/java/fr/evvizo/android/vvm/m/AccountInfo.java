/*
 * Immutable snapshot of one account's provisioning status, server details and IMAP credentials.
 * The constructor is package-private, so outside this package the object can only be made through
 * the nested Builder. The Builder is filled by setters, by readFromCursor from a row of the
 * accounts table, or by both. AccountsDatabase chains both, setting decrypted credentials after
 * the row is read. A null field means the value is absent; the has methods test for that, and
 * AccountsDatabase.updateAccountInfo writes only the fields they report as present.
 */
package fr.evvizo.android.vvm.m;

import android.database.Cursor;

import app.util.EnumUtils;

import fr.evvizo.android.vvm.l.ProvisioningStatus;

public class AccountInfo {
    private final String imapUserName;
    /**
     * Kept as text, not a number; nothing here parses or range-checks it.
     */
    private final String imapPort;
    private final ProvisioningStatus provisioningStatus;
    private final String imapPassword;
    private final String serverAddress;
    private final String subscriptionUrl;
    private final String tuiAccessNumber;
    /**
     * Key of the row; unlike the other fields it has no has method, and updateAccountInfo writes
     * it even when it is null.
     */
    private final String accountId;
    private final String clientSmsDestinationNumber;

    /**
     * Takes the values as given, with no checks; any argument may be null, which the matching has
     * method then reports as absent.
     */
    AccountInfo(final String accountId, final ProvisioningStatus provisioningStatus, final String subscriptionUrl, final String serverAddress, final String tuiAccessNumber, final String clientSmsDestinationNumber, final String imapPort, final String imapUserName, final String imapPassword) {
        super();
        this.accountId = accountId;
        this.provisioningStatus = provisioningStatus;
        this.subscriptionUrl = subscriptionUrl;
        this.serverAddress = serverAddress;
        this.tuiAccessNumber = tuiAccessNumber;
        this.clientSmsDestinationNumber = clientSmsDestinationNumber;
        this.imapPort = imapPort;
        this.imapUserName = imapUserName;
        this.imapPassword = imapPassword;
    }

    public String getAccountId() {
        return this.accountId;
    }

    public String getClientSmsDestinationNumber() {
        return this.clientSmsDestinationNumber;
    }

    public String getImapPassword() {
        return this.imapPassword;
    }

    public String getImapPort() {
        return this.imapPort;
    }

    public String getImapUserName() {
        return this.imapUserName;
    }

    public ProvisioningStatus getProvisioningStatus() {
        return this.provisioningStatus;
    }

    public String getServerAddress() {
        return this.serverAddress;
    }

    public String getSubscriptionUrl() {
        return this.subscriptionUrl;
    }

    public String getTuiAccessNumber() {
        return this.tuiAccessNumber;
    }

    /**
     * Each has method checks only for null, so an empty string counts as present and
     * updateAccountInfo writes it.
     */
    public boolean hasClientSmsDestinationNumber() {
        return this.clientSmsDestinationNumber != null;
    }

    public boolean hasImapPassword() {
        return this.imapPassword != null;
    }

    public boolean hasImapPort() {
        return this.imapPort != null;
    }

    public boolean hasImapUserName() {
        return this.imapUserName != null;
    }

    public boolean hasProvisioningStatus() {
        return this.provisioningStatus != null;
    }

    public boolean hasServerAddress() {
        return this.serverAddress != null;
    }

    public boolean hasSubscriptionUrl() {
        return this.subscriptionUrl != null;
    }

    public boolean hasTuiAccessNumber() {
        return this.tuiAccessNumber != null;
    }

    /**
     * The labels are prefixed names rather than the field names, and the account id is printed
     * under mAccountPhoneNumber.
     */
    @Override
    public String toString() {
        // The password is masked so that it never reaches the logs
        return "AccountInfo [mAccountPhoneNumber=" + this.accountId + ", mProvisioningStatus=" + this.provisioningStatus + ", mSubscriptionUrl=" + this.subscriptionUrl + ", mServerAddress=" + this.serverAddress + ", mTuiAccessNumber=" + this.tuiAccessNumber + ", mClientSmsDestinationNumber=" + this.clientSmsDestinationNumber + ", mImapPort=" + this.imapPort + ", mImapUserName=" + this.imapUserName + ", mImapPassword=" + (this.imapPassword != null ? "***" : null) + "]";
    }

    /**
     * Mutable builder whose fields all start null; each setter stores one value and returns this
     * for chaining. The builder is never reset, so repeated build calls each yield a new
     * AccountInfo from the values set so far. A later setter or readFromCursor call overwrites an
     * earlier value for the same field. For example, getAccountInfo calls setAccountId,
     * readFromCursor, setImapUserName and setImapPassword in that order, so the decrypted
     * credentials win.
     */
    public static class Builder {
        private String imapUserName;
        private String imapPort;
        private ProvisioningStatus provisioningStatus;
        private String imapPassword;
        private String serverAddress;
        private String subscriptionUrl;
        private String tuiAccessNumber;
        private String accountId;
        private String clientSmsDestinationNumber;

        /**
         * No field is required: a builder with nothing set gives an AccountInfo whose has methods
         * all return false.
         */
        public AccountInfo build() {
            return new AccountInfo(this.accountId, this.provisioningStatus, this.subscriptionUrl, this.serverAddress, this.tuiAccessNumber, this.clientSmsDestinationNumber, this.imapPort, this.imapUserName, this.imapPassword);
        }

        public Builder setAccountId(final String accountId) {
            this.accountId = accountId;
            return this;
        }

        public Builder setClientSmsDestinationNumber(final String clientSmsDestinationNumber) {
            this.clientSmsDestinationNumber = clientSmsDestinationNumber;
            return this;
        }

        /**
         * Overwrites every field except the account id from the cursor's current row. The cursor
         * must already be on a row, and a missing column throws IllegalArgumentException. The IMAP
         * user name and password are copied as stored, so decrypted values must be set after this
         * call.
         */
        public Builder readFromCursor(final Cursor cursor) {
            // The status column holds the enum's code, which updateAccountInfo stores via getCode;
            // EnumUtils.fromCode maps it back here.
            this.provisioningStatus = EnumUtils.fromCode(cursor.getString(cursor.getColumnIndexOrThrow(AccountColumn.PROVISIONING_STATUS.getColumnName())), ProvisioningStatus.class);
            this.subscriptionUrl = cursor.getString(cursor.getColumnIndexOrThrow(AccountColumn.SUBSCRIPTION_URL.getColumnName()));
            this.serverAddress = cursor.getString(cursor.getColumnIndexOrThrow(AccountColumn.SERVER_ADDRESS.getColumnName()));
            this.tuiAccessNumber = cursor.getString(cursor.getColumnIndexOrThrow(AccountColumn.TUI_NUMBER.getColumnName()));
            this.clientSmsDestinationNumber = cursor.getString(cursor.getColumnIndexOrThrow(AccountColumn.CLIENT_SMS_NUMBER.getColumnName()));
            // Read with getString, so the port stays text exactly as written.
            this.imapPort = cursor.getString(cursor.getColumnIndexOrThrow(AccountColumn.IMAP_PORT.getColumnName()));
            this.imapUserName = cursor.getString(cursor.getColumnIndexOrThrow(AccountColumn.IMAP_USER_NAME.getColumnName()));
            this.imapPassword = cursor.getString(cursor.getColumnIndexOrThrow(AccountColumn.IMAP_PASSWORD.getColumnName()));
            return this;
        }

        public Builder setImapPassword(final String imapPassword) {
            this.imapPassword = imapPassword;
            return this;
        }

        public Builder setImapPort(final String imapPort) {
            this.imapPort = imapPort;
            return this;
        }

        public Builder setImapUserName(final String imapUserName) {
            this.imapUserName = imapUserName;
            return this;
        }

        /**
         * A null status leaves hasProvisioningStatus false, so updateAccountInfo omits the status
         * column.
         */
        public Builder setProvisioningStatus(final ProvisioningStatus provisioningStatus) {
            this.provisioningStatus = provisioningStatus;
            return this;
        }

        public Builder setServerAddress(final String serverAddress) {
            this.serverAddress = serverAddress;
            return this;
        }

        public Builder setSubscriptionUrl(final String subscriptionUrl) {
            this.subscriptionUrl = subscriptionUrl;
            return this;
        }

        public Builder setTuiAccessNumber(final String tuiAccessNumber) {
            this.tuiAccessNumber = tuiAccessNumber;
            return this;
        }
    }
}
