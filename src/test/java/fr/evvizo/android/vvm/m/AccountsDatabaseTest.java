/*
 * Robolectric tests write accounts through AccountsDatabase, read them back, and check the stored
 * form in the raw accounts table. A new AccountsDatabase is made for each write and each read, so
 * a value read back must have gone through the database. The tests show that a second update with
 * the same account id replaces the row, and that the stored IMAP credentials are Base64 text that
 * does not decode to the plain values. They also show that a missing password reads back as null,
 * and that an unknown stored status code gives no account.
 */
package fr.evvizo.android.vvm.m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import fr.evvizo.android.vvm.database.VoicemailDatabaseHelper;
import fr.evvizo.android.vvm.l.ProvisioningStatus;
import fr.evvizo.android.vvm.util.StringConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountsDatabaseTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void accountIsStoredEncryptedAndReadBack() {
        new AccountsDatabase(context).updateAccountInfo(new AccountInfo.Builder().setAccountId("7")
                .setProvisioningStatus(ProvisioningStatus.SUBSCRIBER_NEW).setImapUserName("old").setImapPassword("old").build());
        // This uses the same id 7 with a new status and new credentials; the row count of one
        // below shows it replaced the first row rather than adding one.
        new AccountsDatabase(context).updateAccountInfo(new AccountInfo.Builder().setAccountId("7")
                .setProvisioningStatus(ProvisioningStatus.SUBSCRIBER_READY).setServerAddress("127.0.0.1").setImapPort("3993")
                .setImapUserName("0612345678@vvm").setImapPassword("s3cret-pw").build());

        // at rest: one row for the account (replaced), credentials not in clear
        SQLiteDatabase db = VoicemailDatabaseHelper.getInstance(context).getReadableDatabase();
        try (Cursor c = db.query(StringConstants.ACCOUNTS_TABLE, null, null, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // Decoding the stored Base64 shows only that the plain value is not underneath; flag 0
            // is Base64.DEFAULT.
            String user = new String(Base64.decode(c.getString(c.getColumnIndexOrThrow(AccountColumn.IMAP_USER_NAME.getColumnName())), 0));
            String password = new String(Base64.decode(c.getString(c.getColumnIndexOrThrow(AccountColumn.IMAP_PASSWORD.getColumnName())), 0));
            assertFalse(user.contains("0612345678"));
            assertFalse(password.contains("s3cret"));
        }

        AccountInfo read = new AccountsDatabase(context).getAccountInfo("7");
        assertEquals("0612345678@vvm", read.getImapUserName());
        assertEquals("s3cret-pw", read.getImapPassword());
        assertEquals(ProvisioningStatus.SUBSCRIBER_READY, read.getProvisioningStatus());
        assertEquals("127.0.0.1", read.getServerAddress());
        assertEquals("3993", read.getImapPort());
        // An id that was never written gives null, not an empty account.
        assertNull(new AccountsDatabase(context).getAccountInfo("8"));
    }

    @Test
    public void userNameWithoutPasswordIsReadBack() {
        new AccountsDatabase(context).updateAccountInfo(new AccountInfo.Builder().setAccountId("6")
                .setProvisioningStatus(ProvisioningStatus.SUBSCRIBER_NEW).setImapUserName("0612345678@vvm").build());
        AccountInfo read = new AccountsDatabase(context).getAccountInfo("6");
        assertEquals("0612345678@vvm", read.getImapUserName());
        // No password was set, and the read gives null rather than an empty string.
        assertNull(read.getImapPassword());
    }

    @Test
    public void unknownStoredStatusCodeIsRefused() {
        ContentValues row = new ContentValues();
        row.put(AccountColumn.ACCOUNT_ID.getColumnName(), "9");
        // The row goes straight into the table, bypassing AccountsDatabase, so the status column
        // holds Z, which matches no ProvisioningStatus here; reading it then gives null for the
        // whole account.
        row.put(AccountColumn.PROVISIONING_STATUS.getColumnName(), "Z");
        VoicemailDatabaseHelper.getInstance(context).getWritableDatabase().insert(StringConstants.ACCOUNTS_TABLE, null, row);
        assertNull(new AccountsDatabase(context).getAccountInfo("9"));
    }
}
