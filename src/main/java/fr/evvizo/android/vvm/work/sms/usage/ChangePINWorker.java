package fr.evvizo.android.vvm.work.sms.usage;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.log.AppLogger;

import c.a.a.f.MessagingException;
import c.a.a.f.q.ImapStore;

import fr.evvizo.android.vvm.dependency.DependencyResolver;
import fr.evvizo.android.vvm.util.ImapAccount;
import fr.evvizo.android.vvm.util.MobileNetworkSwitcher;

/**
 * Changes the voicemail PIN (the OMTP TUI password) of the provisioned account, from the
 * "OLD_PIN" and "NEW_PIN" inputs, with the XCHANGE_TUI_PWD command on an IMAP session. Succeeds
 * when the server answers OK; otherwise fails with the server's answer (e.g. "NO password too
 * short") as "RESULT".
 */
public class ChangePINWorker extends Worker {
    private static final AppLogger LOG = AppLogger.forClass(ChangePINWorker.class);

    public ChangePINWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        String oldPin = getInputData().getString("OLD_PIN");
        String newPin = getInputData().getString("NEW_PIN");
        ImapAccount imapAccount = ImapAccount.fromAccountStore(DependencyResolver.getInstance().getAccountStore());
        MobileNetworkSwitcher networkSwitch = new MobileNetworkSwitcher(getApplicationContext());
        String answer = "LOST CONNECTION";
        if (networkSwitch.forceMobileConnectionForAddress(imapAccount.getHost() + ":" + imapAccount.getPort())) {
            try {
                answer = ImapStore.newInstance(imapAccount.toImapUrl(), getApplicationContext())
                        .executeSimpleCommand("XCHANGE_TUI_PWD PWD=" + newPin + " OLD_PWD=" + oldPin);
            } catch (MessagingException e) {
                LOG.info(e.getMessage());
            } finally {
                networkSwitch.cancelMobileConnection();
            }
        }
        LOG.debug("XCHANGE_TUI_PWD answer=" + answer);
        if (answer.startsWith("OK")) {
            return ListenableWorker.Result.success();
        }
        return ListenableWorker.Result.failure(new Data.Builder().putString("RESULT", answer).build());
    }
}
