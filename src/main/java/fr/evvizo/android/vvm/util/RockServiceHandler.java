/*
 * Handles "rock_event" intents that decide whether this process may start RockService, with the
 * command carried in the EXTRA_TEXT string. RS_OK starts RockService and RS_NOK records a refusal.
 * RS_START is answered with RS_OK or RS_NOK through sendShareIntent. The static launchState keeps
 * the outcome from one intent to the next.
 */
package fr.evvizo.android.vvm.util;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import app.log.AppLogger;

import fr.evvizo.android.rock.services.RockService;

public class RockServiceHandler extends IntentService {
    private static final AppLogger log = AppLogger.forClass(RockServiceHandler.class);
    /**
     * -1 until a decision, 1 once RockService has been started here, -2 after RS_NOK. Being
     * static, it lasts as long as the process rather than one service instance.
     */
    private static int launchState = -1;

    /**
     * Sends the reply as a service intent with action "rock_event", limited to one fixed package;
     * startService returns null when no matching service exists there.
     */
    private ComponentName sendShareIntent(Context context, String message) {
        final Intent shareIntent = new Intent("rock_event");
        shareIntent.setPackage("fr.evvizo.android.mobilecompagnon");
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        log.debug("shareIntent :"+shareIntent);
        return context.startService(shareIntent);
    }

    // Constructeur par défaut
    public RockServiceHandler() {
        super("RockServiceHandler");
        log.debug("Constructor 2");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        log.debug("ON HANDLE INTENT !");
        String action = intent.getAction();
        String type = intent.getType();
        String data = intent.getStringExtra(Intent.EXTRA_TEXT);
        String packagein = intent.getPackage();
        log.debug("RECEIVED : "+action+" / "+type + " - "+data + " - "+packagein);
        if ("rock_event".equals(action)) {
            String command = intent.getStringExtra(Intent.EXTRA_TEXT);
            log.debug("RECEIVED : "+command+" / "+type);
            // RS_OK only starts RockService while the state is negative. The state is set to 1 before
            // startService, so a repeated RS_OK does not start it again.
            if (command.equals("RS_OK") && launchState < 0) {
                Context context = getApplicationContext();
                launchState = 1;
                log.debug("RockService started");
                context.startService(new Intent(context, RockService.class));
                log.debug("fr.evvizo.android.mobilecompagnon allowed us to launch rs");
            }
            if (command.equals("RS_NOK")) {
                // -2 is still negative, so a later RS_OK can still start RockService.
                launchState = -2;
                log.debug("fr.evvizo.android.mobilecompagnon refused us to launch rs");
            }
            if (command.equals("RS_START")) {
                // Grants the request only when RockService is not running and this side has not
                // started it itself; otherwise it replies RS_NOK.
                if (!RockService.isRunning() && launchState < 0) {
                    sendShareIntent(getApplicationContext(), "RS_OK");
                    log.debug("Allowed fr.evvizo.android.mobilecompagnon to launch rs");
                } else {
                    sendShareIntent(getApplicationContext(), "RS_NOK");
                    log.debug("Disallowed fr.evvizo.android.mobilecompagnon to launch rs");
                }
            }
        }
    }
}
