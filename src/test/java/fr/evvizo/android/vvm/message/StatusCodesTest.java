/*
 * Robolectric tests check how fields of a status SMS map to enum constants, and which return codes
 * give the user a message. The data helper builds a WrappedMessageData from alternating key and
 * value arguments with a fixed date pattern. getEnumValue finds a field by its provisioning
 * parameter and maps its code to a constant of the given enum class.
 */
package fr.evvizo.android.vvm.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;

import fr.evvizo.android.vvm.l.ProvisioningParameter;
import fr.evvizo.android.vvm.l.ProvisioningStatus;
import fr.evvizo.android.vvm.l.ReturnCode;
import fr.evvizo.android.vvm.model.StatusMessages;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatusCodesTest {

    private static WrappedMessageData data(String... keyValues) {
        Map<String, String> fields = new HashMap<>();
        // Arguments are read in pairs, so ("st", "R", "rc", "13") gives st=R and rc=13; an odd
        // count throws ArrayIndexOutOfBoundsException when the last key is reached.
        for (int i = 0; i < keyValues.length; i += 2) {
            fields.put(keyValues[i], keyValues[i + 1]);
        }
        return new WrappedMessageData(fields, new SimpleDateFormat("dd/MM/yyyy HH:mm zz"));
    }

    @Test
    public void codesMapToTheirEnumAndUnknownCodesAreRefused() throws Exception {
        WrappedMessageData status = data("st", "R", "rc", "13");
        assertEquals(ProvisioningStatus.SUBSCRIBER_READY, status.getEnumValue(ProvisioningParameter.PROVISIONING_STATUS, ProvisioningStatus.class));
        assertEquals(ReturnCode.RC_VVM_ACTIVATION_DELAY, status.getEnumValue(ProvisioningParameter.RETURN_CODE, ReturnCode.class));
        // A field that is not in the map gives null rather than an exception.
        assertNull(status.getEnumValue(ProvisioningParameter.SERVER_ADDRESS, ReturnCode.class));
        try {
            // A code with no matching constant throws SmsParseException instead of returning null.
            data("rc", "99").getEnumValue(ProvisioningParameter.RETURN_CODE, ReturnCode.class);
            fail("unknown rc accepted");
        } catch (SmsParseException expected) {
        }
    }

    @Test
    public void onlyDeactivationCodesGiveAMessage() {
        Context context = RuntimeEnvironment.getApplication();
        // SUCCESS gives no message; the activation delay maps to deactivate_wait, and
        // RC_VVM_2EUROS gets deactivate_unknown filled in with the constant's name.
        assertNull(StatusMessages.getStatusMessage(context, ReturnCode.SUCCESS));
        assertEquals(context.getString(it.iliad.android.vvm.R.string.deactivate_wait),
                StatusMessages.getStatusMessage(context, ReturnCode.RC_VVM_ACTIVATION_DELAY));
        assertEquals(context.getString(it.iliad.android.vvm.R.string.deactivate_unknown, "RC_VVM_2EUROS"),
                StatusMessages.getStatusMessage(context, ReturnCode.RC_VVM_2EUROS));
    }
}
