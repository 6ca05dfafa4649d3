/*
 * Exercises the voicemail provider at MessageUris.VOICEMAILS_URI with one active subscription, id
 * 1, set before every test. provision grants phone permission and stores a provisioned account.
 * Inserted rows then take the IMAP user name as their userid. Tests check the stored number and
 * user, deletion by selection on the list uri, and that inserting with no provisioned account
 * returns null instead of a uri.
 */
package fr.evvizo.android.vvm.customui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SubscriptionManager;

import fr.evvizo.android.vvm.dependency.DependencyResolver;
import fr.evvizo.android.vvm.l.ProvisioningStatus;
import fr.evvizo.android.vvm.m.AccountInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager;

@RunWith(RobolectricTestRunner.class)
public class MessageProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Before
    public void setUp() {
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo());
    }

    private void provision() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The IMAP user name 0601020304 is what later appears in the userid column.
        DependencyResolver.getInstance().getAccountStore().updateAccountInfo(new AccountInfo.Builder()
                .setProvisioningStatus(ProvisioningStatus.SUBSCRIBER_PROVISIONED)
                .setImapUserName("0601020304").setImapPassword("1234"));
    }

    /**
     * Only source_data and is_read vary between rows. The returned value is the new row's uri, or
     * null when the insert is refused.
     */
    private Uri insert(String sourceData, int read) {
        ContentValues values = new ContentValues();
        values.put("number", "0611223344");
        values.put("date", 1700000000000L);
        values.put("duration", 7L);
        values.put("source_data", sourceData);
        values.put("is_read", read);
        return resolver.insert(MessageUris.VOICEMAILS_URI, values);
    }

    @Test
    public void numberAndUserAreStoredAsGiven() {
        provision();
        // Queries the item uri returned by insert, so only that row comes back.
        try (Cursor c = resolver.query(insert("1", 0), new String[]{"number", "userid"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("0611223344", c.getString(0));
            assertEquals("0601020304", c.getString(1));
        }
    }

    @Test
    public void deleteFromTheListKeepsItsSelection() {
        provision();
        insert("1", 1);
        insert("2", 0);
        // The ? is bound to 1, so only the row inserted as read is removed and the count is 1.
        assertEquals(1, resolver.delete(MessageUris.VOICEMAILS_URI, "is_read = ?", new String[]{"1"}));
        try (Cursor c = resolver.query(MessageUris.VOICEMAILS_URI, new String[]{"source_data"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getCount());
            assertEquals("2", c.getString(0));
        }
    }

    @Test
    public void insertWithoutAccountGivesNull() {
        // Without provision there is no phone permission and no account, and insert returns null.
        assertNull(insert("1", 0));
    }
}
