/*
 * Applies one IMAP flag change to a set of voicemails in INBOX. It opens the folder read-write,
 * sets the flags on messages identified only by UID, and reports the result to the callback. When
 * deleting and the user setting allows it, it also expunges. The folder is closed in every case.
 * Each instance runs at most one operation. Real-delete is read through DependencyResolver, which
 * must be initialized before construction.
 */
package fr.evvizo.android.vvm.fetch;

import android.content.Context;

import c.a.a.f.Flag;
import c.a.a.f.Folder;
import c.a.a.f.Message;
import c.a.a.f.MessagingException;
import c.a.a.f.q.ImapStore;

import fr.evvizo.android.vvm.callback.ResultCallback;
import fr.evvizo.android.vvm.dependency.DependencyResolver;
import fr.evvizo.android.vvm.store.MailStore;
import fr.evvizo.android.vvm.store.StoreProxy;
import fr.evvizo.android.vvm.util.AccountStoreWrapper;
import fr.evvizo.android.vvm.util.FileLogger;
import fr.evvizo.android.vvm.util.ImapAccount;
import fr.evvizo.android.vvm.storage.VoicemailImpl;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Helper class for executing a oneshot operation on an IMAP server.
 */
public class OneshotSyncImapHelper implements ImapVoicemailOperations {
  private final static app.log.AppLogger LOG = app.log.AppLogger.forClass(OneshotSyncImapHelper.class);
  private static final FileLogger logger = FileLogger.forClass(OneshotSyncImapHelper.class);

  private final Context context;
  private final AccountStoreWrapper accountInfo;
  /**
   * Volatile because applyOperation sets it and closeFolder reads it; it is not reset to null
   * after closing.
   */
  private volatile MailStore imapFolder;
  /**
   * Flips to true on the first applyOperation call, even when that call then throws because the
   * list is empty.
   */
  private final AtomicBoolean used;
  
  private DependencyResolver dependencyResolver;
  
  public OneshotSyncImapHelper(Context context, AccountStoreWrapper accountInfo) {
    this.context = context;
    this.accountInfo = accountInfo;
    this.used = new AtomicBoolean(false);
    this.imapFolder = null;
    // getInstance throws IllegalStateException if the resolver is not initialized, so construction
    // fails in that case.
    dependencyResolver = DependencyResolver.getInstance();
  }
  
  private void closeFolder() {
	  // Still null if openFolder threw, in which case there is nothing to close.
	  if (imapFolder != null) {
		  try {
			  ((StoreProxy)imapFolder).close(true);
		  } catch (MessagingException e) {
			  // Close errors are only logged; they never reach the callback.
			  LOG.error("Failed to close imap folder.", e);
		  }
	  }
  }
  
  private MailStore openFolder(Folder.OpenMode mode) throws MessagingException {
	  ImapAccount imapAccount = ImapAccount.fromAccountStore(accountInfo);
	  // Every open builds a new ImapStore from the account URL and always uses the INBOX folder.
	  StoreProxy folder = new StoreProxy(ImapStore.newInstance(imapAccount.toImapUrl(), context)
		.getFolder("INBOX"));
	  folder.open(mode, null);
	  return folder;
  }
  
  private Message[] toImapMessages(VoicemailImpl[] voicemails) {
	  Message[] msg = new Message[voicemails.length];
	  for (int i=0; i<voicemails.length; i++) {
		  // Each entry is an empty MimeMessage that holds only the UID taken from the voicemail's
		  // provider data. For example, two voicemails give an array of two UID-only messages.
		  msg[i] = new c.a.a.f.p.MimeMessage();
		  msg[i].setUid(voicemails[i].getProviderData());
	  }
	  return msg;
  }

  private void applyOperation(final VoicemailImpl[] voicemails,
		  ResultCallback<Void> callback, Flag... flags) {
    // getAndSet checks and marks the instance in one atomic step, so a second call throws even if
    // it comes from another thread.
    if (this.used.getAndSet(true)) {
      throw new IllegalStateException("Already been used for a previous operation.");
    }
    // The empty case is rejected after the used flag is set, so this instance cannot be used
    // afterwards.
    if (voicemails.length == 0) {
      throw new IllegalArgumentException("No voicemails to apply operation on.");
    }
    
    try {
      imapFolder = openFolder(Folder.OpenMode.READ_WRITE);
      ((StoreProxy) imapFolder).setFlags(toImapMessages(voicemails), flags, true);
      // Expunge runs only when the real-delete setting is on and the flags include DELETED; a
      // SEEN-only call never expunges.
      if (dependencyResolver.getPreferences().isRealDelete()) {
    	  for (Flag flag : flags) {
    		  // If we are deleting the messages, we expunge
    		  if (flag.equals(Flag.DELETED)) {
    			  LOG.debug("EXPUNGE DONE");
    			  ((StoreProxy) imapFolder).expunge();
    			  // The loop stops after the first DELETED, so expunge runs at most once even if
    			  // DELETED appears twice.
    			  break;
    		  }
    	  }
      }
      // Success is reported only after setFlags and any expunge finish without throwing.
      callback.onSuccess(null);
    } catch (MessagingException e) {
      LOG.error("MessagingException", e);
      // Only MessagingException and IOException reach onFailure; other exceptions pass to the
      // caller, and the folder is still closed.
      callback.onFailure(e);
    } catch (IOException e) {
      LOG.error("IOException", e);
      callback.onFailure(e);
    } finally {
      // Runs on success, on failure and on any exception that escapes.
      closeFolder();
    }
  }

  public void markMessagesAsDeleted(ResultCallback<Void> callback, VoicemailImpl... voicemails) {
    LOG.info("Mark messages as markMessagesAsDeleted");
    logger.debug("OneshotSyncImapHelper:markMessagesAsDeleted start ");
    logger.flush();
    applyOperation(voicemails, callback, Flag.DELETED);
    logger.debug("OneshotSyncImapHelper:markMessagesAsDeleted end ");
    logger.flush();
  }

  public void markMessagesAsRead(ResultCallback<Void> callback, VoicemailImpl... voicemails) {
    LOG.info("Mark messages as read");
    logger.debug("OneshotSyncImapHelper:markMessagesAsRead start ");
    logger.flush();
    applyOperation(voicemails, callback, Flag.SEEN);
    logger.debug("OneshotSyncImapHelper:markMessagesAsRead end ");
    logger.flush();
  }
}
