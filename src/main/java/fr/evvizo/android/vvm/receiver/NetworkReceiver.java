/*
 * Reacts to connectivity broadcasts by starting a voicemail sync when mobile data is connected and
 * the voicemail provider still lists entries without fetched content. A SIM operator check comes
 * first, then the provisioning status of the stored account, if there is one. A count query on the
 * provider decides whether the sync task runs. When that query returns a null cursor, the user is
 * shown a toast instead.
 */
package fr.evvizo.android.vvm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.VoicemailContract.Voicemails;
import android.widget.Toast;

import app.log.AppLogger;

import fr.evvizo.android.vvm.m.AccountInfo;
import fr.evvizo.android.vvm.callback.CallbackUtils;
import fr.evvizo.android.vvm.customui.MessageUris;
import fr.evvizo.android.vvm.customui.launchscreens.TestReport;
import fr.evvizo.android.vvm.customui.launchscreens.devicechecks.SimOperatorTest;
import fr.evvizo.android.vvm.dependency.DependencyResolver;
import fr.evvizo.android.vvm.l.ProvisioningStatus;
import fr.evvizo.android.vvm.util.AccountStoreWrapper;

import it.iliad.android.vvm.R;

/**
 * The NetworkReceiver class receives network changes. When the mobile data
 * connection is up and the subscriber is ready, a voicemail sync is started
 * if some voicemails have no content yet.
 *
 */
public class NetworkReceiver extends BroadcastReceiver {

	private static final AppLogger logger = AppLogger.forClass(NetworkReceiver.class);
	/**
	 * Only HAS_CONTENT is projected because the cursor is used just for its row count, never for
	 * its values.
	 */
	private String[] projection = new String[] {
        Voicemails.HAS_CONTENT,
	};

    @Override
    public void onReceive(Context pContext, Intent intent) {
    	logger.debug("onReceive()");
    	
    	// Any exception from the SIM check, like any status other than OK, ends handling after a
    	// log line, so no sync is attempted.
    	try {
			SimOperatorTest simTest = new SimOperatorTest(pContext);
			
			if (simTest.getStatus() != TestReport.TestStatus.OK) {
				return;
			}
		}
		catch(Exception e) {
			logger.info(e.getMessage());
			return;
		}

    	logger.debug("Action: " + intent.getAction());
        // Broadcasts with any other action do nothing after the SIM check.
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                AccountStoreWrapper accountStore = DependencyResolver.getInstance().getAccountStore();
            // A missing account store or a null account does not block the sync; only a stored
            // account whose status differs from SUBSCRIBER_READY does.
            if (accountStore != null) {
				AccountInfo accountInfo = accountStore.getAccount();
				if (accountInfo != null && accountInfo.getProvisioningStatus() != ProvisioningStatus.SUBSCRIBER_READY) {
					return;
				}
            }

            NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            
            String type = networkInfo.getTypeName();
            String subType = networkInfo.getSubtypeName();
            // Null type names are replaced only for the log line below; they play no part in the
            // sync decision.
            type = (type == null) ? "UNKNOWN" : type;
            subType = (subType == null) ? "UNKNOWN" : subType;
            
            boolean isMobileDataPresent = networkInfo.isAvailable();
            boolean isMobileDataConnected = networkInfo.isConnected();
            logger.debug("Network Type: "+type+", subtype: "+subType+", connected:"+isMobileDataConnected+", available: "+isMobileDataPresent);
            
            // Syncs only when the network is connected and mobile. isAvailable() is logged but
            // never checked.
            if (isMobileDataConnected && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                // Selects rows whose HAS_CONTENT column equals "0", which are voicemails whose
                // content has not been fetched yet.
                Cursor msgCursor = pContext.getContentResolver().query(MessageUris.VOICEMAILS_URI, projection, Voicemails.HAS_CONTENT + "=?", new String[] {"0"}, null);

                //check if there are voicemails whose content has not been retrieved yet
                if (msgCursor != null && msgCursor.getCount() > 0) {
                    logger.debug("DATA MODIFIED, trying to get messages with no content : " + msgCursor.getCount());
                    // One sync task runs for any positive count, so 3 matching rows trigger one
                    // execute, not three; the no-op callback means nothing here acts on the
                    // result.
                    DependencyResolver.getInstance().createSyncTask().execute(CallbackUtils.getNoOpCallback());
                } else {
                    logger.debug("DATA MODIFIED, nothing to do " + "msgCursor:" + msgCursor );

                    // A null cursor means the provider query could not be served at all, which is
                    // shown to the user as a configuration problem.
                    if (msgCursor == null) {

                        Toast.makeText(pContext, pContext.getString(R.string.toast_vvm_configuration_problem),
                                Toast.LENGTH_SHORT).show();
                    }
                }

                // Closes the cursor on both branches above once its count has been read.
                if (msgCursor != null) {
                    msgCursor.close();
                }
            }
            else {
            	logger.debug("NETWORK TYPE & STATE are not ok to try sync.");
            }
        }
    }

}
