/*
 * Stores AccountInfo rows in the accounts table and encrypts the IMAP credentials on write
 * whenever a user name is present. The user name column holds Base64 of a 16-byte IV followed by
 * ciphertext. The password column holds Base64 of ciphertext alone, and it is decrypted with that
 * same IV. A read therefore runs readIv, builds a VoicemailCrypt with that IV in the crypto field,
 * then calls decryptColumn for each credential. The crypto field is shared mutable state:
 * getAccountInfo and updateAccountInfo replace it, and the encrypt methods create it when it is
 * missing. Each update ends with an in-app local broadcast.
 */
package fr.evvizo.android.vvm.m;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.log.AppLogger;

import fr.evvizo.android.vvm.VoicemailApp;
import fr.evvizo.android.vvm.database.VoicemailDatabaseHelper;
import fr.evvizo.android.vvm.exception.FetchException;
import fr.evvizo.android.vvm.util.FileLogger;
import fr.evvizo.android.vvm.util.StringConstants;
import fr.evvizo.android.vvm.util.TelephonyUtils;
import fr.evvizo.android.vvm.util.VoicemailCrypt;

import java.io.ByteArrayOutputStream;

public class AccountsDatabase implements AccountStore {
    /**
     * Debug and error messages go to log; update records go to auditLog, a file logger; the static
     * block at the end sets both.
     */
    private static final AppLogger log;
    private static final FileLogger auditLog;
    private final VoicemailDatabaseHelper dbHelper;
    private Context context;
    /**
     * Null until getAccountInfo finds an IV, updateAccountInfo runs or an encrypt method is
     * called; decryptColumn dereferences it, so it must be set first.
     */
    private VoicemailCrypt crypto;

    public AccountsDatabase(final Context context) {
        this.dbHelper = VoicemailDatabaseHelper.getInstance(context);
        this.context = context;
    }

    /**
     * Returns the column's decrypted text, or the stored text unchanged when crypto has no IV or
     * the column is null or empty. The value is Base64-decoded, and for the user name the first 16
     * bytes are dropped before crypto.process. Example: a user name that decodes to 48 bytes
     * leaves 32 bytes of ciphertext. A failed decryption is logged and yields null, not an
     * exception.
     */
    private String decryptColumn(final Cursor cursor, final AccountColumn accountColumn) throws FetchException {
        String value = null;
        final String stored = cursor.getString(cursor.getColumnIndexOrThrow(accountColumn.getColumnName()));
        if (this.crypto.getIv() != null && stored != null && stored.length() > 0) {
            byte[] decoded = Base64.decode(stored, Base64.DEFAULT);
            if (accountColumn == AccountColumn.IMAP_USER_NAME) {
                // The user name is stored with its 16-byte IV in front
                final int cipherLength = decoded.length - 16;
                // Sixteen or fewer decoded bytes leave no ciphertext after the IV; for example, 16
                // bytes give cipherLength = 0.
                if (cipherLength <= 0) {
                    final StringBuilder message = new StringBuilder("data: <");
                    message.append(TelephonyUtils.bytesToHex(decoded));
                    message.append("> (");
                    message.append(decoded.length);
                    message.append(" bytes)");
                    AccountsDatabase.log.debug(message.toString());
                    throw new FetchException("Bad b64 data");
                }
                // Copies bytes 16 onward, so crypto.process sees ciphertext only; getAccountInfo
                // has already built crypto with the IV.
                final byte[] cipherText = new byte[cipherLength];
                System.arraycopy(decoded, 16, cipherText, 0, cipherLength);
                decoded = cipherText;
            }
            // Guards the password path, which skips the length check above.
            if (decoded == null || decoded.length == 0) {
                throw new FetchException("null binary data");
            }
            final byte[] decrypted = this.crypto.process(decoded);
            if (decrypted != null) {
                // Turns the bytes into text with the platform default charset, the same one
                // getBytes uses when encrypting.
                value = new String(decrypted);
            } else {
                final StringBuilder message = new StringBuilder("data: <");
                message.append(TelephonyUtils.bytesToHex(decoded));
                message.append("> (");
                message.append(decoded.length);
                message.append(" bytes)");
                AccountsDatabase.log.debug(message.toString());
            }
        } else {
            value = stored;
        }
        return value;
    }

    /**
     * Returns the first 16 decoded bytes of the user name column, or null when that column is null
     * or empty; on null, getAccountInfo keeps the row's values as stored. The length check runs on
     * the stored Base64 text before decoding, and a value of 16 bytes or fewer throws
     * FetchException.
     */
    private byte[] readIv(final Cursor cursor) throws FetchException {
        byte[] iv = null;
        final String stored = cursor.getString(cursor.getColumnIndexOrThrow(AccountColumn.IMAP_USER_NAME.getColumnName()));
        if (stored != null && stored.length() > 0) {
            final byte[] bytes = stored.getBytes();
            if (bytes.length <= 16) {
                final StringBuilder message = new StringBuilder("Can't get IV! (data len: ");
                message.append(bytes.length);
                message.append(" bytes)");
                throw new FetchException(message.toString());
            }
            iv = new byte[16];
            System.arraycopy(Base64.decode(bytes, Base64.DEFAULT), 0, iv, 0, 16);
        }
        return iv;
    }

    /**
     * Encrypts with the current crypto instance, creating one without a given IV only when none
     * exists. Returns the ciphertext as Base64 without the IV, or null when crypto.process returns
     * null. In updateAccountInfo it runs after encryptWithIv, so the password uses the same
     * instance as the user name.
     */
    public String encrypt(final String plainText) {
        if (this.crypto == null) {
            this.crypto = new VoicemailCrypt(this.context);
        }
        final byte[] encrypted = this.crypto.process(plainText.getBytes());
        String encoded;
        if (encrypted != null) {
            encoded = Base64.encodeToString(encrypted, Base64.DEFAULT);
        } else {
            encoded = null;
        }
        return encoded;
    }

    /**
     * Returns Base64 of the IV followed by the ciphertext, the layout that readIv and
     * decryptColumn expect for the user name. Example: a 16-byte IV plus 32 bytes of ciphertext
     * gives 48 bytes, which Base64 turns into 64 characters. Returns null when crypto.process
     * returns null.
     */
    public String encryptWithIv(final String plainText) {
        if (this.crypto == null) {
            this.crypto = new VoicemailCrypt(this.context);
        }
        final byte[] encrypted = this.crypto.process(plainText.getBytes());
        String encoded = null;
        byte[] ivAndCipherText = null;
        if (encrypted != null) {
            // Read after process, so it is the IV of the instance that produced encrypted.
            final byte[] iv = this.crypto.getIv();
            try {
                final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                outputStream.write(iv);
                outputStream.write(encrypted);
                ivAndCipherText = outputStream.toByteArray();
            } catch (Exception e) {
                e.printStackTrace();
            }
            encoded = Base64.encodeToString(ivAndCipherText, Base64.DEFAULT);
        }
        return encoded;
    }

    /**
     * Returns the account for accountId, or null when no row matches or any exception is thrown,
     * because exceptions are logged and swallowed. Only the first matching row is read, and the
     * finally block closes the cursor on every path.
     */
    public AccountInfo getAccountInfo(final String accountId) {
        AccountInfo accountInfo = null;
        final String selection = TelephonyUtils.buildSqlEqualsClause(AccountColumn.ACCOUNT_ID, accountId);
        final SQLiteDatabase readableDatabase = this.dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = readableDatabase.query(StringConstants.ACCOUNTS_TABLE, null, selection, null, null, null, null);
            AccountsDatabase.log.debug("cursor: " + cursor);
            if (cursor != null && cursor.moveToFirst()) {
                final byte[] iv = this.readIv(cursor);
                // No IV means the user name column was null or empty, so every column is used as
                // stored.
                if (iv != null) {
                    // Replaces any earlier crypto, so decryptColumn works with this row's IV.
                    this.crypto = new VoicemailCrypt(this.context, iv);
                    final String imapUserName = this.decryptColumn(cursor, AccountColumn.IMAP_USER_NAME);
                    final String imapPassword = this.decryptColumn(cursor, AccountColumn.IMAP_PASSWORD);
                    accountInfo = new AccountInfo.Builder().setAccountId(accountId).readFromCursor(cursor).setImapUserName(imapUserName).setImapPassword(imapPassword).build();
                }
                else {
                    accountInfo = new AccountInfo.Builder().setAccountId(accountId).readFromCursor(cursor).build();
                }
                AccountsDatabase.log.debug("getAccountInfo for accountId=" + accountId + ", accountInfo: " + accountInfo);
            }
        }
        catch (Exception ex) {
            AccountsDatabase.log.error("Exception on getAccountInfo " + accountId, ex);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return accountInfo;
    }

    /**
     * Writes the present fields of accountInfo as one row. SQLiteDatabase.replace inserts the row
     * or, on a uniqueness conflict, deletes the old row first. A column left out of contentValues
     * therefore does not carry over its old value.
     */
    public void updateAccountInfo(final AccountInfo accountInfo) {
        AccountsDatabase.auditLog.debug("AccountsDatabase - updateAccountInfo: " + accountInfo);
        final SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
        final ContentValues contentValues = new ContentValues();
        contentValues.put(AccountColumn.ACCOUNT_ID.getColumnName(), accountInfo.getAccountId());
        if (accountInfo.hasImapUserName()) {
            contentValues.put(AccountColumn.IMAP_USER_NAME.getColumnName(), accountInfo.getImapUserName());
        }
        if (accountInfo.hasImapPassword()) {
            contentValues.put(AccountColumn.IMAP_PASSWORD.getColumnName(), accountInfo.getImapPassword());
        }
        if (accountInfo.hasImapPort()) {
            contentValues.put(AccountColumn.IMAP_PORT.getColumnName(), accountInfo.getImapPort());
        }
        if (accountInfo.hasServerAddress()) {
            contentValues.put(AccountColumn.SERVER_ADDRESS.getColumnName(), accountInfo.getServerAddress());
        }
        if (accountInfo.hasSubscriptionUrl()) {
            contentValues.put(AccountColumn.SUBSCRIPTION_URL.getColumnName(), accountInfo.getSubscriptionUrl());
        }
        if (accountInfo.hasTuiAccessNumber()) {
            contentValues.put(AccountColumn.TUI_NUMBER.getColumnName(), accountInfo.getTuiAccessNumber());
        }
        if (accountInfo.hasClientSmsDestinationNumber()) {
            contentValues.put(AccountColumn.CLIENT_SMS_NUMBER.getColumnName(), accountInfo.getClientSmsDestinationNumber());
        }
        if (accountInfo.hasProvisioningStatus()) {
            // Stored as the enum's code so that readFromCursor can map it back.
            contentValues.put(AccountColumn.PROVISIONING_STATUS.getColumnName(), accountInfo.getProvisioningStatus().getCode());
        }
        // Encryption happens whenever the user name, which carries the IV, is present; the
        // password is encrypted only with it. These puts replace the plain values added above, and
        // one crypto instance serves both calls.
        if (accountInfo.hasImapUserName()) {
            // A new instance is made here, so the IV written with the user name comes from this
            // call and not from an earlier read.
            this.crypto = new VoicemailCrypt(this.context);
            final String encryptedUserName = this.encryptWithIv(accountInfo.getImapUserName());
            contentValues.put(AccountColumn.IMAP_USER_NAME.getColumnName(), encryptedUserName);
            if (accountInfo.hasImapPassword()) {
                final String encryptedPassword = this.encrypt(accountInfo.getImapPassword());
                contentValues.put(AccountColumn.IMAP_PASSWORD.getColumnName(), encryptedPassword);
            }
        }
        writableDatabase.replace(StringConstants.ACCOUNTS_TABLE, null, contentValues);
        AccountsDatabase.auditLog.debug("AccountsDatabase - SEND BROADCAST: " + accountInfo);
        // Other parts of the app hear of the change through this local broadcast, sent with the
        // application context after the write.
        final Intent intent = new Intent("it.iliad.android.vvm.account.updated");
        LocalBroadcastManager.getInstance(VoicemailApp.getContext()).sendBroadcast(intent);
    }

    static {
        log = AppLogger.forClass(AccountsDatabase.class);
        auditLog = FileLogger.forClass(AccountsDatabase.class);
    }
}
