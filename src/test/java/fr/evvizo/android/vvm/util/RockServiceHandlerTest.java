/*
 * Feeds RockServiceHandler rock_event intents by calling onHandleIntent directly, and checks the
 * services it starts in reply. RS_START gets an RS_OK answer sent to the companion package. After
 * RS_NOK, the next started service is RockService, started by RS_OK, so RS_NOK started nothing. A
 * second RS_START is answered with RS_NOK, so the reply depends on what the handler kept from the
 * earlier events.
 */
package fr.evvizo.android.vvm.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import fr.evvizo.android.rock.services.RockService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The handshake with the companion app over "rock_event". */
@RunWith(RobolectricTestRunner.class)
public class RockServiceHandlerTest {

    @Test
    public void answersRsStartAndStartsRockServiceOnRsOk() {
        Application app = RuntimeEnvironment.getApplication();
        RockServiceHandler handler = Robolectric.buildService(RockServiceHandler.class).create().get();

        handler.onHandleIntent(new Intent("rock_event").putExtra(Intent.EXTRA_TEXT, "RS_START"));
        Intent answer = shadowOf(app).getNextStartedService();
        assertEquals("fr.evvizo.android.mobilecompagnon", answer.getPackage());
        assertEquals("rock_event", answer.getAction());
        assertEquals("RS_OK", answer.getStringExtra(Intent.EXTRA_TEXT));

        handler.onHandleIntent(new Intent("rock_event").putExtra(Intent.EXTRA_TEXT, "RS_NOK"));
        handler.onHandleIntent(new Intent("rock_event").putExtra(Intent.EXTRA_TEXT, "RS_OK"));
        assertEquals(RockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        handler.onHandleIntent(new Intent("rock_event").putExtra(Intent.EXTRA_TEXT, "RS_START"));
        assertEquals("RS_NOK", shadowOf(app).getNextStartedService().getStringExtra(Intent.EXTRA_TEXT));
    }
}
