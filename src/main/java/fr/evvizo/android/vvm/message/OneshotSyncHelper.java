/*
 * Builds the three client requests through one shared method, which differ only in the action
 * code. The body is encoded as UTF-8 bytes and sent as a data SMS to the server address from the
 * config. The caller's PendingIntent reports the outcome of sending. UsageStore adds no methods
 * here.
 */
package fr.evvizo.android.vvm.message;

import android.app.PendingIntent;

import app.log.AppLogger;

import fr.evvizo.android.vvm.l.ActivationAction;
import fr.evvizo.android.vvm.l.ClientParameter;
import fr.evvizo.android.vvm.l.ServerConfig;
import fr.evvizo.android.vvm.sms.SmsSender;
import fr.evvizo.android.vvm.store.UsageStore;
import fr.evvizo.android.vvm.util.AccountStoreWrapper;
import fr.evvizo.android.vvm.util.FileLogger;

import java.nio.charset.StandardCharsets;

/**
 * Sends the OMTP requests of the client (activate, deactivate, status) as data SMS to the server
 * address and port of the server config, for example "Activate:pv=13;ct=iliad.VVM.11;pt=5500".
 * The platform answers with a STATUS SMS on that same port.
 */
public class OneshotSyncHelper implements UsageStore {
    private static final AppLogger logger = AppLogger.forClass(OneshotSyncHelper.class);
    private static final FileLogger appLogger = FileLogger.forClass(OneshotSyncHelper.class);

    private final SmsSender smsSender;
    private final AccountStoreWrapper accountStore;
    private final ServerConfig config;

    public OneshotSyncHelper(SmsSender smsSender, AccountStoreWrapper accountStore, ServerConfig config) {
        this.smsSender = smsSender;
        this.accountStore = accountStore;
        this.config = config;
    }

    public void requestVVMActivation(PendingIntent sentIntent) {
        sendRequest(ActivationAction.ACTIVATE, sentIntent);
    }

    public void requestVVMDeactivation(PendingIntent sentIntent) {
        sendRequest(ActivationAction.DEACTIVATE, sentIntent);
    }

    public void requestVVMStatus(PendingIntent sentIntent) {
        sendRequest(ActivationAction.STATUS, sentIntent);
    }

    private void sendRequest(ActivationAction action, PendingIntent sentIntent) {
        // The action code comes first, then ':' and the fields pv, ct and pt in this order. Each
        // field is followed by ';' except the last, so the body ends with the port digits.
        StringBuilder sb = new StringBuilder(action.getCode()).append(':');
        sb.append(ClientParameter.PROTOCOL_VERSION.getKey()).append('=').append(config.getProtocolVersion().getCode()).append(';');
        sb.append(ClientParameter.CLIENT_TYPE.getKey()).append('=').append(config.getUserAgent()).append(';');
        // The same config port is both the pt value the server replies to and the destination port
        // of the SMS.
        sb.append(ClientParameter.APPLICATION_PORT.getKey()).append('=').append(config.getPort());
        logger.debug("sendRequest " + sb);
        appLogger.debug("OneshotSyncHelper - " + action + " request");
        // Only the sent intent is passed. Nothing is returned, so a failure to send shows only
        // through that intent.
        smsSender.sendSecureDataMessage(config.getServerAddress(), null, config.getPort(),
                sb.toString().getBytes(StandardCharsets.UTF_8), sentIntent, null);
    }
}
