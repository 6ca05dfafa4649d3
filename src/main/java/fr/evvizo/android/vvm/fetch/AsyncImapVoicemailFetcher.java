/*
 * Runs IMAP voicemail work off the caller's thread. Each public method queues one Runnable on the
 * executor and returns at once, so results arrive only through the callback. The two fetch methods
 * read credentials on the calling thread and give them to a new ImapFetcher. The two mark methods
 * read credentials inside the task, force a mobile-data route to host:port, and release that route
 * once the helper returns or throws. Every task builds its own OneshotSyncImapHelper, because each
 * helper accepts only one operation.
 */
package fr.evvizo.android.vvm.fetch;

import android.content.Context;

import fr.evvizo.android.vvm.callback.ResultCallback;
import fr.evvizo.android.vvm.provider.ProviderPayload;
import fr.evvizo.android.vvm.util.AccountStoreWrapper;
import fr.evvizo.android.vvm.util.EmptyMarker;
import fr.evvizo.android.vvm.util.FileLogger;
import fr.evvizo.android.vvm.util.ImapAccount;
import fr.evvizo.android.vvm.util.MobileNetworkSwitcher;
import fr.evvizo.android.vvm.storage.VoicemailImpl;

import java.util.List;
import java.util.concurrent.Executor;

public class AsyncImapVoicemailFetcher implements EmptyMarker {

  private final static app.log.AppLogger LOG = app.log.AppLogger.forClass(AsyncImapVoicemailFetcher.class);
  private static final FileLogger logger = FileLogger.forClass(AsyncImapVoicemailFetcher.class);

  private final Context context;
  private final Executor executor;
  private final AccountStoreWrapper accountInfo;

  public AsyncImapVoicemailFetcher(Context context, Executor executor,
		  AccountStoreWrapper accountHelper) {
	LOG.debug("AsyncImapVoicemailFetcher constructor");
    this.context = context;
    this.executor = executor;
    this.accountInfo = accountHelper;
  }

  /**
   * Credentials are read again from the account store on each call, so any account change applies
   * to the next operation.
   */
  private ImapAccount getImapCredentials() {
	  return ImapAccount.fromAccountStore(accountInfo);
  }

  public void fetchAllVoicemails(final ResultCallback<List<VoicemailImpl>> callback) {
  	LOG.debug("fetchAllVoicemails");
	  // Read before queuing, so the task uses the account as it was when this method was called.
	  final ImapAccount account = getImapCredentials();
	  logger.debug("AsyncImapVoicemailFetcher:fetchAllVoicemails start ");
      logger.flush();
    // This returns before the fetch runs, so the "end" log below does not mean the work is
    // finished.
    executor.execute(new Runnable() {
      @Override public void run() {
    	LOG.debug("server addr:" + account.getHost());
      	ImapVoicemailOperations oneshot = createOneshotHelper();
        // A new ImapFetcher is built per task; the request is registered on it and then execute is
        // called.
        ImapFetcher imapFetcher = new ImapFetcher(context, account, oneshot);
        imapFetcher.fetchAll(callback);
        imapFetcher.execute();
      }
    });
    logger.debug("AsyncImapVoicemailFetcher:fetchAllVoicemails end ");
    logger.flush();
  }

  public void fetchVoicemailPayload(final String providerData,
      final ResultCallback<ProviderPayload> callback) {
  	LOG.debug("[VOICEMAIL_PALYLOAD] fetchVoicemailPayload providerData=" + providerData
          + " callback=" + callback);
	  final ImapAccount account = getImapCredentials();
	  logger.debug("[VOICEMAIL_PALYLOAD]  AsyncImapVoicemailFetcher:fetchVoicemailPayload start ");
      logger.flush();
    executor.execute(new Runnable() {
      @Override public void run() {
      	ImapVoicemailOperations oneshot = createOneshotHelper();
        ImapFetcher imapFetcher = new ImapFetcher(context, account, oneshot);
        imapFetcher.fetchPayload(providerData, callback);
        imapFetcher.execute();
      }
    });
    logger.debug("[VOICEMAIL_PALYLOAD] AsyncImapVoicemailFetcher:fetchVoicemailPayload end ");
    logger.flush();
  }
  
  public void markMessagesAsRead(final ResultCallback<Void> callback,
      final VoicemailImpl... voicemails) {
    executor.execute(new Runnable() {
    	public void run() {
    		MobileNetworkSwitcher mobileNetworkSwitcher = new MobileNetworkSwitcher(context);
    		ImapAccount account = getImapCredentials();
    		// The address is built as host plus ":" plus port, so host h and port 993 give
    		// "h:993". If the route cannot be forced, the operation is skipped.
    		if (mobileNetworkSwitcher.forceMobileConnectionForAddress(account.getHost()+":"+account.getPort())) {
    			ImapVoicemailOperations oneshotHelper = createOneshotHelper();
    			try {
    				((OneshotSyncImapHelper) oneshotHelper).markMessagesAsRead(callback, voicemails);
    			} finally {
    				// Reached once the operation returns or throws (an empty voicemail list throws
    				// IllegalArgumentException).
    				mobileNetworkSwitcher.cancelMobileConnection();
    			}
    		} else {
    			// Only a log line is written in this branch; the callback is not called.
    			logger.debug("Can't force 3G to mark as read !");
    		}
    	}
    });
  }
  
  public void markMessagesAsDeleted(final ResultCallback<Void> callback,
		  final VoicemailImpl... voicemails) {
    logger.debug("AsyncImapVoicemailFetcher:markMessagesAsDeleted start ");
    logger.flush();
    executor.execute(new Runnable() {
    	public void run() {
    		MobileNetworkSwitcher mobileNetworkSwitcher = new MobileNetworkSwitcher(context);
    		ImapAccount account = getImapCredentials();
    		if (mobileNetworkSwitcher.forceMobileConnectionForAddress(account.getHost()+":"+account.getPort())) {
    			ImapVoicemailOperations oneshotHelper = createOneshotHelper();
    			try {
    				((OneshotSyncImapHelper) oneshotHelper).markMessagesAsDeleted(callback, voicemails);
    			} finally {
    				mobileNetworkSwitcher.cancelMobileConnection();
    			}
    		} else {
    			// As in the mark-as-read path, the callback is not called when the route cannot be
    			// forced.
    			logger.debug("Can't force 3G to mark as read !");
    		}
    	}
    });
    logger.debug("AsyncImapVoicemailFetcher:markMessagesAsDeleted end ");
    logger.flush();
  }
  
  /**
   * A fresh helper is built each time, because a helper's used flag rejects a second operation.
   */
  private ImapVoicemailOperations createOneshotHelper() {
	  return new OneshotSyncImapHelper(context, accountInfo);
  }
}
