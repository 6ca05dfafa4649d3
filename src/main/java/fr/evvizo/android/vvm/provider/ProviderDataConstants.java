/*
 * Holds an action string made from VoicemailImpl's fully qualified class name plus .PROVIDER_DATA.
 * The private constructor blocks instances.
 */
package fr.evvizo.android.vvm.provider;

import app.log.AppLogger;

import fr.evvizo.android.vvm.storage.VoicemailImpl;

public class ProviderDataConstants {

    public static final String PROVIDER_DATA_ACTION = VoicemailImpl.class.getName()
            + ".PROVIDER_DATA";

    private ProviderDataConstants() {
    }

    private static final AppLogger logger = AppLogger
            .forClass(ProviderDataConstants.class);


}
