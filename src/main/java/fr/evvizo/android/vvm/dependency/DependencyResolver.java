/*
 * A process-wide holder that builds the app's shared services from one Context and caches them.
 * initialize must run exactly once before any getInstance call. Each synchronized getter creates
 * its object on the first call and returns that same object afterwards. The create methods build a
 * new handler, sync manager or one-shot helper on every call and wire it to those cached services.
 * The fetcher factory calls back into this resolver for the executor and the account store, and
 * the one-shot store depends on that factory.
 */
package fr.evvizo.android.vvm.dependency;

import android.content.Context;
import android.preference.PreferenceManager;

import fr.evvizo.android.vvm.m.AccountInfo;
import fr.evvizo.android.vvm.message.MessageParser;
import fr.evvizo.android.vvm.message.OneshotSyncHelper;
import fr.evvizo.android.vvm.message.SmsMessageHandler;
import fr.evvizo.android.vvm.l.ProvisioningStatus;
import fr.evvizo.android.vvm.l.ServerConfig;
import fr.evvizo.android.vvm.l.ServerConfigs;
import fr.evvizo.android.vvm.sms.SmsSender;
import fr.evvizo.android.vvm.sync.ImapVoicemailStore;
import fr.evvizo.android.vvm.sync.OneshotVoicemailStore;
import fr.evvizo.android.vvm.sync.SyncManager;
import fr.evvizo.android.vvm.sync.SyncMessage;
import fr.evvizo.android.vvm.sync.VoicemailFetcher;
import fr.evvizo.android.vvm.sync.VoicemailStore;
import fr.evvizo.android.vvm.util.AccountStoreWrapper;
import fr.evvizo.android.vvm.util.UserSettings;
import fr.evvizo.android.vvm.storage.ControllerFactory;
import fr.evvizo.android.vvm.voicemail.VoicemailController;

import java.text.SimpleDateFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Resolve dependencies of the objects in the app.
 *
 */
public final class DependencyResolver {
  private final static app.log.AppLogger logger = app.log.AppLogger.forClass(DependencyResolver.class);

  final Context context;
  /**
   * Set once by initialize and never cleared; both static methods lock on the class, so the null
   * check and the assignment happen together.
   */
  private static DependencyResolver instance;
  
  /**
   * These start null and are filled in on first use, so read them through their synchronized
   * getters rather than directly.
   */
  private ExecutorService executorService; 
  private VoicemailFetcher fetcherFactory;
  private VoicemailStore imapStore;
  /**
   * Unlike the other cached fields, this one has no getter and is created inside createSyncTask.
   */
  private VoicemailStore oneshotVoicemailStore;
  private UserSettings preferences;
  private AccountStoreWrapper accountHelper;

  /**
   * @param context The Context to use.
   */
  private DependencyResolver(Context context) {
    this.context = context;
  }

  /**
   * Return the instance of the DependendencyResolverImpl.
   */
  public synchronized static DependencyResolver getInstance() {
    // A getInstance call made before initialize fails fast here instead of returning null.
    if (instance == null) {
      throw new IllegalStateException("DependencyResolverImpl not yet intialized." +
        "Call DependencyResolverImpl.initialize()");
    }
    return instance;
  }

  /**
   * Initializes this using the provided Context.
   *
   * @param context The Context to use.
   */
  public synchronized static void initialize(Context context) {
    // A second initialize is rejected, so the Context given on the first call stays in use for the
    // life of the process.
    if (instance != null) {
      throw new IllegalStateException("DependencyResolverImpl already initialized");
    }
    instance = new DependencyResolver(context);
    logger.debug("Dependency resolver created for " + context.getPackageName());
  }

  public SmsMessageHandler createOmtpMessageHandler() {
	logger.debug("createOmtpMessageHandler");
	// Every handler shares the cached IMAP store and account wrapper, but gets its own SyncManager
	// and parser.
	VoicemailStore imapStore = this.getImapStore();
	AccountStoreWrapper accountHelper = this.getAccountStore();
	SyncManager sync = this.createSyncTask();
	ServerConfig config = ServerConfigs.getConfig("Iliad");
	String datePattern = config.getDateFormat();
	// The pattern comes from the "Iliad" server config; an invalid pattern makes SimpleDateFormat
	// throw IllegalArgumentException here. Each handler gets its own formatter.
	SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
    MessageParser smsParser = new MessageParser(sdf);

    return new SmsMessageHandler(imapStore, accountHelper, sync,
    		smsParser);
  }

  public OneshotSyncHelper createOneshotSyncHelper() {
	ServerConfig config = ServerConfigs.getConfig("Iliad"); 
    // Builds a new SmsSender and a new helper on every call, but the account store is the shared
    // one.
    return new OneshotSyncHelper(new SmsSender(context), getAccountStore(),
    		config);
  }

  /** @return A new OneshotSyncHelper, which sends the activation, deactivation and status SMS */
  public OneshotSyncHelper getVvmRequestManager() {
    // Despite the name, nothing is cached here: every call returns a new helper.
    return createOneshotSyncHelper();
  }
  
  public SyncManager createSyncTask() {
	  // The callback and listener are new for every task, while both stores are shared between
	  // tasks.
	  SyncMessage callback = new SyncMessage();
	  SyncMessage.Listener listener = new SyncMessage.Listener();
	  VoicemailStore oneshotStore;
	  // This uses the same lock as the synchronized getters, which can be re-entered from inside.
	  // So if tasks are built concurrently, only one OneshotVoicemailStore is ever created.
	  synchronized (this) {
		  if (oneshotVoicemailStore == null) {
			  VoicemailController controller = ControllerFactory.getVoicemailStore(getContext());
			  oneshotVoicemailStore = new OneshotVoicemailStore(
					  getFetcherFactory(), getExecutorService(), 
					  getContext(), controller);
		  }
		  // The reference is copied while the lock is held and passed out afterwards.
		  oneshotStore = oneshotVoicemailStore;
	  }
	  // getImapStore takes the lock itself, so it can be called outside the block.
	  return new SyncManager(callback, listener,
			  oneshotStore, getImapStore());
  }
  
  public synchronized ProvisioningStatus getSubscriberStatus() {
  	AccountInfo accountInfo = getAccountStore().getAccount();
  	// When no account is stored yet, the subscriber is treated as new.
  	if (accountInfo != null) {
  		return accountInfo.getProvisioningStatus();
  	} else {
  		return ProvisioningStatus.SUBSCRIBER_NEW;
  	}
  }
  
  /** @return The AccountStoreWrapper singleton */
  public synchronized AccountStoreWrapper getAccountStore() {
	  if (accountHelper == null) {
		  accountHelper = new AccountStoreWrapper(getContext());
	  }
	  return accountHelper;
  }

  /** @return What ControllerFactory.getInstance needs: the Context */
  public Context getControllerDependency() {
    return context;
  }

  /** @return The Context */
  public Context getContext() {
    return context;
  }

  /** @return The ExecutorService singleton */
  public synchronized ExecutorService getExecutorService() {
    if (executorService == null) {
      // A cached pool creates threads on demand and reuses idle ones; all the stores and fetchers
      // share it.
      executorService = Executors.newCachedThreadPool();
    }
    return executorService;
  }

  /** @return The {@link VoicemailStore} singleton */
  public synchronized VoicemailStore getImapStore() {
    if (imapStore == null) {
      // The IMAP store and the one-shot store each ask ControllerFactory for a controller when
      // they are created.
      VoicemailController controller = ControllerFactory.getVoicemailStore(getContext());
      imapStore = new ImapVoicemailStore(getExecutorService(),
          controller, getContext());
    }
    return imapStore;
  }
  
  /**
   * Return the user settings, backed by the app's default SharedPreferences.
   *
   * @return This app's UserSettings.
   */
  public synchronized UserSettings getPreferences() {
    if (preferences == null) {
      // Backed by the app's default SharedPreferences.
      preferences = new UserSettings(
    		  PreferenceManager.getDefaultSharedPreferences(getContext()),
    		  getContext());
    }
    return preferences;
  }
  
  /** @return The {@link VoicemailFetcher} factory singleton */
  public synchronized VoicemailFetcher getFetcherFactory() {
	  if (fetcherFactory == null) {
		  logger.debug("VoicemailFetcherFactory instantiate");
		  // The factory holds this resolver, not the services themselves, so it looks them up on
		  // every createFetcher call.
		  fetcherFactory = new VoicemailFetcherFactoryImpl(this);
	  }
	  return fetcherFactory;
  }

}
