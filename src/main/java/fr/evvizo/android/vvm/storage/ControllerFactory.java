package fr.evvizo.android.vvm.storage;

import android.content.Context;

import fr.evvizo.android.vvm.customui.MessageUris;
import fr.evvizo.android.vvm.voicemail.VoicemailController;

/**
 * Gives the local voicemail store (the MessageProvider rows of the current account).
 */
public class ControllerFactory {
    private final Context context;

    private ControllerFactory(Context context) {
        this.context = context;
    }

    /** @param dependency the Context (DependencyResolver.getControllerDependency()) */
    public static ControllerFactory getInstance(Object dependency) {
        return new ControllerFactory((Context) dependency);
    }

    public static VoicemailController getVoicemailStore(Context context) {
        return new ProviderVoicemailController(context);
    }

    public static VoicemailStore createVoicemailStore(Context context) {
        return getVoicemailStore(context);
    }

    /** Removes every voicemail row of the account (and the files behind them). */
    public void deleteAll() {
        context.getContentResolver().delete(MessageUris.VOICEMAILS_URI, null, null);
    }
}
