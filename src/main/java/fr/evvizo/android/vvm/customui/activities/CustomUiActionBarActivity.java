/*
 * Main screen activity with a navigation drawer whose NavController covers seven top-level
 * destinations. It applies the stored language before inflating, then shows a progress dialog
 * while a LaunchSequencer runs start-up checks, which report back through the callback methods
 * here. Fragments reach it as a PlayerView: it opens messages in the player and shows snackbars.
 * It also enqueues one-shot WorkManager jobs for the PIN change, the greeting and usage requests,
 * and observes each job's WorkInfo to post Counter or StatusCode events on the default EventBus.
 * The account, usage and sync stores are fetched only once READ_PHONE_STATE is granted, and
 * getProvisioningStatus derives the subscriber state from the account store.
 */
package fr.evvizo.android.vvm.customui.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.Observer;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import app.log.AppLogger;

import fr.evvizo.android.vvm.m.AccountInfo;
import fr.evvizo.android.vvm.customui.activities.contract.model.MessageInfo;
import fr.evvizo.android.vvm.customui.fragments.options.pin.PinValidationResult;
import fr.evvizo.android.vvm.customui.launchscreens.LaunchScreenCallback;
import fr.evvizo.android.vvm.customui.launchscreens.LaunchSequencer;
import fr.evvizo.android.vvm.customui.launchscreens.TestReport;
import fr.evvizo.android.vvm.dependency.DependencyResolver;
import fr.evvizo.android.vvm.model.Counter;
import fr.evvizo.android.vvm.model.StatusCode;
import fr.evvizo.android.vvm.model.StatusMessages;
import fr.evvizo.android.vvm.l.ProvisioningStatus;
import fr.evvizo.android.vvm.scheduling.UsageWorkScheduler;
import fr.evvizo.android.vvm.store.UsageStore;
import fr.evvizo.android.vvm.sync.SyncManager;
import fr.evvizo.android.vvm.util.AccountStoreWrapper;
import fr.evvizo.android.vvm.util.DialogBuilder;
import fr.evvizo.android.vvm.util.FileLogger;
import fr.evvizo.android.vvm.util.UserSettings;
import fr.evvizo.android.vvm.work.sms.usage.ChangePINWorker;
import fr.evvizo.android.vvm.work.sms.usage.GreetingWorker;

import it.iliad.android.vvm.R;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The activity is passed as the callback to the launch sequencer and to the usage scheduler.
 * Drawer taps are routed by NavigationUI's own listener, installed in onCreate, so
 * onNavigationItemSelected below only returns false.
 */
public class CustomUiActionBarActivity extends AppCompatActivity
        implements LaunchScreenCallback, NavigationView.OnNavigationItemSelectedListener, PlayerView {

    private static final AppLogger logger = AppLogger.forClass(CustomUiActionBarActivity.class);
    private static final FileLogger debugLogger = FileLogger.forClass(CustomUiActionBarActivity.class);

    private NavController navController;
    /**
     * Created and shown in onCreate before the sequencer starts. addTestLine rewrites its message
     * and onTestsCompleted dismisses it.
     */
    private ProgressDialog progressDialog;
    /**
     * Lists the seven drawer destinations as top level, so on them the up button opens the drawer
     * instead of popping the back stack.
     */
    private androidx.navigation.ui.AppBarConfiguration appBarConfiguration;
    private LaunchSequencer launchScreenController;
    private TextView titleView;
    /**
     * Anchors every snackbar shown by this activity.
     */
    private CoordinatorLayout coordinatorLayout;

    /**
     * The three stores stay null until READ_PHONE_STATE is granted. onCreate fills them, and
     * showMessage can also fill accountStore later.
     */
    private UsageStore usageStore = null;
    private AccountStoreWrapper accountStore = null;
    private SyncManager syncManager = null;
    /**
     * Default preferences, assigned first in onCreate. setLocale reads them and onActivityResult
     * writes the ringtone choice.
     */
    private SharedPreferences sharedPreferences;

    /**
     * Returns the locale for the stored language. "AUTO" follows the device: on API 24 and later
     * it uses the first entry of the system's locale list, and on older releases its single
     * legacy locale (the app's own configuration may hold an earlier choice). Any other value is
     * read as language_country, so "fr" gives language fr with no country and "en_US" gives en
     * with country US. getLanguage() must not be null, because compareTo is called on it.
     */
    public static Locale resolveLocale(Context context, UserSettings userSettings) {
        Locale locale;
        if(userSettings.getLanguage().compareTo("AUTO") == 0){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                locale = Resources.getSystem().getConfiguration().getLocales().get(0);
                debugLogger.debug("[Cas AUTO > N, locale] = " + locale + " Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
            } else {
                locale = Resources.getSystem().getConfiguration().locale;
                debugLogger.debug("[Cas AUTO < N, locale] = " + locale + " Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
            }
        }else {
            locale = Locale.forLanguageTag(userSettings.getLanguage().replace('_', '-'));
            debugLogger.debug("[Cas userSettings.getLanguage() != null & !=AUTO] set Locale, locale = " + locale + " Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
        }
        return locale;
    }

    /**
     * Only en_US, fr, it and AUTO are applied. Any other value, or a null or empty one, is logged
     * and leaves the locale unchanged. It sets the JVM default and the base context's resources.
     * With isNeedRefresh it then starts a fresh instance and finishes this one, so views that were
     * already inflated are rebuilt with the new strings.
     */
    @Override
    public void setLocale(boolean isNeedRefresh) {
        debugLogger.debug("setLocale isNeedRefresh=" + isNeedRefresh);

        Locale locale;

        UserSettings userSettings = new UserSettings(sharedPreferences,getApplication());
        debugLogger.debug("userSettings.getLanguage() =" + userSettings.getLanguage() + " sharedPreferences=" + sharedPreferences.getString(getString(R.string.prefkey_language),null));

        if ((userSettings.getLanguage() != null) && (!userSettings.getLanguage().isEmpty())) {
            // The whitelist stops resolveLocale from being handed arbitrary text. For example, a
            // stored "de" only logs as unknown.
            if ((userSettings.getLanguage().equals("en_US")) ||
                    (userSettings.getLanguage().equals("fr")) ||
                    (userSettings.getLanguage().equals("it")) ||
                    (userSettings.getLanguage().equals("AUTO"))) {
                debugLogger.debug("Known userSettings.getLanguage()=" + userSettings.getLanguage());
                locale = resolveLocale(getApplicationContext(), userSettings);

                // A copy of the current configuration is edited, so the live object is not changed
                // before updateConfiguration applies it.
                Configuration config = new Configuration(getResources().getConfiguration());
                DisplayMetrics metrics = getBaseContext().getResources().getDisplayMetrics();
                // Code that formats with the default locale, such as String.format or date
                // formatting, follows the chosen language from here on.
                Locale.setDefault(locale);

                // On API 17 and later, setLocale also sets the layout direction. Older releases
                // only have the public locale field.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    config.setLocale(locale);
                } else {
                    config.locale = locale;
                }

                // This changes the base context's Resources in place. Strings fetched afterwards
                // use the new locale, including the layout inflated next in onCreate, but views
                // already on screen keep their old text.
                getBaseContext().getResources().updateConfiguration(config, metrics);

                // Restart the activity so the new locale is applied
                if (isNeedRefresh) {
                    Intent refresh = new Intent(this, CustomUiActionBarActivity.class);
                    // The relaunched instance stays in the back stack, so Back from the player
                    // returns to it. finish() then closes the current instance.
                    startActivity(refresh);
                    finish();
                }
            } else {
                debugLogger.debug("Unknown userSettings.getLanguage()=" + userSettings.getLanguage());
            }
        } else {
            debugLogger.debug("User settings not set or isEmpty, do nothing");
        }
    }

 /**
  * Called when the launch checks end. It dismisses the progress dialog unless the activity is
  * already gone, so the code never touches a dialog whose window has been torn down. isDestroyed
  * needs API 17, so older releases fall back to isFinishing.
  */
 @Override
    public void onTestsCompleted() {
        logger.debug("CALLBACKEND");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (isDestroyed()) {
                return;
            }
        } else {
            if (isFinishing()) {
                return;
            }
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Hands the usage request to UsageWorkScheduler, with this activity as both arguments, and
     * reacts to each WorkInfo update through the observer. Only FAILED and SUCCEEDED show a
     * snackbar.
     */
    @Override
    public void requestUsageRefresh() {
        UsageWorkScheduler.enqueueAskUsageWorker(this, this, new Observer() {
            @Override
            public void onChanged(Object o) {
                WorkInfo workStatus = (WorkInfo) o;
                logger.debug("onChanged refresh usage " + workStatus.toString());
                switch (workStatus.getState()) {
                    case ENQUEUED:
                        break;
                    case FAILED:
                        // A failed job must put WAIT in its output, because compareTo is called on
                        // it. The text "max_attempt_by_day" selects the daily-limit message. Any
                        // other value is formatted into R.string.wait.
                        String waitValue = workStatus.getOutputData().getString("WAIT");
                        if (waitValue.compareTo("max_attempt_by_day") == 0) {
                            showSnackBar(getString(R.string.wait_max_attempt_by_day));
                        } else {
                            showSnackBar(getString(R.string.wait, waitValue));
                        }
                        break;
                    case RUNNING:
                        break;
                    case SUCCEEDED:
                        showSnackBar(getString(R.string.ask_in_progress));
                        break;
                    case BLOCKED:
                        break;
                    case CANCELLED:
                        break;
                }
            }
        });
    }

    @Override
    public void onTestResult(TestReport.TestStatus status) {
        logger.debug("CALLBACKUIRESULT " + status);
    }

    /**
     * NavigationUI opens the drawer on a top-level destination and pops the back stack elsewhere.
     * The default up handling runs only when NavigationUI returns false. The log line expects a
     * current destination to exist.
     */
    @Override
    public boolean onSupportNavigateUp() {
        logger.debug("NAV CONTROLER LABEL = "+ navController.getCurrentDestination().getLabel() + " ID="+navController.getCurrentDestination().getId() );
        return androidx.navigation.ui.NavigationUI.navigateUp(navController, appBarConfiguration)
                || super.onSupportNavigateUp();
    }

    /**
     * The snackbar is LENGTH_INDEFINITE, so it stays until its action is tapped or it is
     * dismissed. onEvent uses it with an OK action.
     */
    @Override
    public void showSnackBarWithAction(String message, String action, View.OnClickListener listener) {
        logger.debug("Snack it !"+message);
        Snackbar snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(action, listener);
        snackbar.show();
    }

    /**
     * Opens CustomUiPlayerActivity for one message, with its fields as extras and OPENER set to
     * LIST. The player starts only when the account is known and has an IMAP user name, which is
     * passed as USERID. Otherwise a generic error toast is shown and nothing opens.
     */
    @Override
    public void showMessage(MessageInfo message) {
        logger.debug("clique sur un objet de la liste " + message.toString());
        Intent intent = new Intent(getApplicationContext(), CustomUiPlayerActivity.class);
        intent.putExtra("_id", message.getMsgId());
        intent.putExtra("userid", message.getUserId());
        intent.putExtra("number", message.getCallerNumber().replace("'", ""));
        intent.putExtra("date", message.getMsgDate());
        intent.putExtra("duration", message.getMsgDuration());
        intent.putExtra("is_read", message.msgIsRead);
        intent.putExtra("is_archived", message.msgIsArchived);
        intent.putExtra("has_content", message.msgHasContent);
        intent.putExtra("source_data", message.getMsgSourceData());
        intent.putExtra("OPENER", "LIST");

        // READ_PHONE_STATE may have been granted after onCreate, during the launch checks.
        if (accountStore == null) {
            accountStore = DependencyResolver.getInstance().getAccountStore();
        }
        AccountInfo accountInfo = accountStore.getAccount();

        if (accountInfo != null && accountInfo.getImapUserName() != null) {
            intent.putExtra("USERID", accountInfo.getImapUserName());
            startActivity(intent);
            logger.debug("startActivity Player !");
        } else {
            Toast.makeText(this, R.string.toast_unknown_problem, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A null dialog is ignored. An IllegalStateException from show() is logged to both loggers and
     * swallowed, so the caller carries on.
     */
    @Override
    public void onShowInformation(androidx.appcompat.app.AppCompatDialog dialog) {
        logger.debug("CALLBACKUIINFO ");
        if (dialog != null) {
            try {
                dialog.show();
            } catch (IllegalStateException e) {
                debugLogger.debug("IllegalSateXception customUiACtionBarActivity " + e.getMessage());
                logger.error("IllegalStateException CustomUiActionBarActivity", e);
            }
        }

    }

    /**
     * Short snackbar on the coordinator layout. Each WorkInfo observer in this activity reports
     * through it.
     */
    @Override
    public void showSnackBar(final String message) {
        logger.debug("Snack it !"+message);
        Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Runs the PIN change as a ChangePINWorker tagged MANAGE_CHANGE_PIN_WORKER_TAG, with a
     * 2-second initial delay. Jobs with that tag are cancelled first, so this path keeps at most
     * one change pending. An earlier job still observed here will then report CANCELLED. The
     * observer is tied to this activity's lifecycle. Counter events report the state: 0 when
     * queued, 2 on success, and 1 when failed, blocked or cancelled.
     */
    @Override
    public void changeSecretCode(final String oldPassword, final String newPassword) {
        String TAG = "MANAGE_CHANGE_PIN_WORKER_TAG";
        WorkManagerImpl mWorkManager = WorkManagerImpl.getInstance(this);
        mWorkManager.cancelAllWorkByTag(TAG);

        Data.Builder actionBuilder = new Data.Builder();
        actionBuilder.putString("OLD_PIN", oldPassword);
        actionBuilder.putString("NEW_PIN", newPassword);

        OneTimeWorkRequest changeSecretCode = new OneTimeWorkRequest.Builder(ChangePINWorker.class).
                addTag(TAG).
                setInputData(actionBuilder.build()).
                setInitialDelay(2, TimeUnit.SECONDS).
                build();
        WorkManagerImpl.getInstance(this).enqueue(changeSecretCode);

        WorkManagerImpl.getInstance(this)
                .getWorkInfoByIdLiveData(changeSecretCode.getId())
                .observe(this, new Observer() {
                    @Override
                    public void onChanged(Object o) {
                        WorkInfo workStatus = (WorkInfo) o;
                        logger.debug("onChanged " + workStatus.toString());
                        switch (workStatus.getState()) {
                            case ENQUEUED:
                                showSnackBar(getString(R.string.code_queued));
                                org.greenrobot.eventbus.EventBus.getDefault().post(new Counter(0));
                                break;
                            case RUNNING:
                                break;
                            case SUCCEEDED:
                                showSnackBar(getString(R.string.code_done));
                                org.greenrobot.eventbus.EventBus.getDefault().post(new Counter(2));
                                break;
                            case FAILED:
                                org.greenrobot.eventbus.EventBus.getDefault().post(new Counter(1));
                                // RESULT is matched by substring in a fixed order, and the first
                                // match wins. For example, "pin too short" maps to TOO_SHORT.
                                // Unmatched text maps to MESSAGE_NULL. A missing RESULT maps to
                                // OK, whose message is still shown inside code_failed.
                                String resultValue = workStatus.getOutputData().getString("RESULT");
                                PinValidationResult result;
                                if (resultValue == null) {
                                    result = PinValidationResult.OK;
                                } else if (resultValue.contains("too short")) {
                                    result = PinValidationResult.TOO_SHORT;
                                } else if (resultValue.contains("too long")) {
                                    result = PinValidationResult.TOO_LONG;
                                } else if (resultValue.contains("too weak")) {
                                    result = PinValidationResult.TOO_WEAK;
                                } else if (resultValue.contains("old password mismatch")) {
                                    result = PinValidationResult.OLD_PASSWORD_MISMATCH;
                                } else if (resultValue.contains("password contains invalid characters")) {
                                    result = PinValidationResult.INVALID_CHARACTERS;
                                } else if (resultValue.contains("NO system error")) {
                                    result = PinValidationResult.NO_SYSTEM_ERROR;
                                } else {
                                    result = PinValidationResult.MESSAGE_NULL;
                                }

                                String reason = getString(result.getMessageResId());
                                logger.info("Fail to change secret code : " + reason);
                                showSnackBar(getString(R.string.code_failed, reason));
                                break;
                            case BLOCKED:
                                showSnackBar(getString(R.string.code_blocked));
                                org.greenrobot.eventbus.EventBus.getDefault().post(new Counter(1));
                                break;
                            case CANCELLED:
                                showSnackBar(getString(R.string.code_canceled));
                                org.greenrobot.eventbus.EventBus.getDefault().post(new Counter(1));
                                break;
                        }
                    }
                });
    }

    /**
     * onCreate turns off the action bar's own title, so this custom TextView is the only title
     * shown. It must not be called before onCreate has found it.
     */
    @Override
    public void setToolbarTitle(String title) {
        // Sets the toolbar title to the given text.
        titleView.setText(title);
    }

    @Override
    public void scrollToBottom(int step) {
        logger.debug("CALLBACKSTEP " + step);
    }

    /**
     * Same pattern as changeSecretCode, using GreetingWorker tagged GREETING_WORKER_TAG. Earlier
     * jobs are cancelled, ACTION_TO_DO carries stateGreeting, and the job runs after 2 seconds.
     * StatusCode events use the same codes: 0 when enqueued, 2 on success, and 1 when failed,
     * blocked or cancelled.
     */
    @Override
    public void manageGreeting(int stateGreeting) {
        String TAG = "GREETING_WORKER_TAG";
        WorkManagerImpl mWorkManager = WorkManagerImpl.getInstance(this);
        mWorkManager.cancelAllWorkByTag(TAG);

        Data.Builder actionBuilder = new Data.Builder();
        actionBuilder.putInt("ACTION_TO_DO", stateGreeting);
        logger.debug("GreetingWorker actionToDo="+stateGreeting);

        OneTimeWorkRequest mGreetingWorker = new OneTimeWorkRequest.Builder(GreetingWorker.class).
                addTag(TAG).
                setInputData(actionBuilder.build()).
                setInitialDelay(2, TimeUnit.SECONDS).
                build();

        WorkManagerImpl.getInstance(this).enqueue(mGreetingWorker);
        WorkManagerImpl.getInstance(this).getWorkInfoByIdLiveData(mGreetingWorker.getId()).observe(this, new Observer() {
            @Override
            public void onChanged(Object o) {
                WorkInfo workStatus = (WorkInfo) o;
                // Used only for the log line. WorkManager fills output data only once the job has
                // finished, so earlier states log -1.
                int actionToDo = workStatus.getOutputData().getInt("ACTION_TO_DO", -1);

                logger.debug("onChanged manage greeting " + workStatus.toString() + " action =" + actionToDo);

                switch (workStatus.getState()) {
                    case ENQUEUED:
                        debugLogger.debug("Enqueued " + workStatus);
                        org.greenrobot.eventbus.EventBus.getDefault().post(new StatusCode(0));
                        break;
                    case RUNNING:
                        break;
                    case SUCCEEDED:
                        debugLogger.debug("Succeeded " + workStatus);
                        org.greenrobot.eventbus.EventBus.getDefault().post(new StatusCode(2));
                        // EXISTING_GREETING_STATE is shown as the worker wrote it, both on success
                        // and on failure.
                        showSnackBar(workStatus.getOutputData().getString("EXISTING_GREETING_STATE"));
                        break;
                    case FAILED:
                        debugLogger.debug("Failed " + workStatus);
                        showSnackBar(workStatus.getOutputData().getString("EXISTING_GREETING_STATE"));
                        org.greenrobot.eventbus.EventBus.getDefault().post(new StatusCode(1));
                        break;
                    case BLOCKED:
                        debugLogger.debug("Blocked " + workStatus);
                        org.greenrobot.eventbus.EventBus.getDefault().post(new StatusCode(1));
                        break;
                    case CANCELLED:
                        debugLogger.debug("Cancelled " + workStatus);
                        org.greenrobot.eventbus.EventBus.getDefault().post(new StatusCode(1));
                        break;
                }
            }
        });
    }

    /**
     * Request code 5 carries the ringtone picker's result. The picked URI is stored as text under
     * notif_sound. RingtoneManager returns a null URI when Silent is picked, so null is stored in
     * that case. commit() writes synchronously, and any failure is only logged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        logger.debug("ACTIVITY RESULT !" + resultCode + " - " +requestCode);

        if(resultCode == RESULT_OK) {
            if (requestCode == 5) {
                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                String ringtone = (uri != null) ? uri.toString() : null;
                try {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("notif_sound", ringtone);
                    editor.commit();
                } catch (Exception e) {
                    logger.error("Catch that : " + e.getMessage(), e);
                }
                logger.debug("RINGTONE :" + ringtone);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be loaded first, because setLocale reads them. The
        // language is applied before setContentView so the layout inflates with the chosen
        // strings. false avoids a relaunch here.
        sharedPreferences  = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Adapt language only
        setLocale(false);
        setContentView(R.layout.activity_main);

        // Set Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        getDelegate().setSupportActionBar(toolbar);

        // Set Drawer
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);

        coordinatorLayout = findViewById(R.id.coordinator);

        //  appBarConfiguration bar
        androidx.navigation.ui.AppBarConfiguration.Builder appBarBuilder = new androidx.navigation.ui.AppBarConfiguration.Builder(
                R.id.fragment_nav_messages, R.id.fragment_nav_archived, R.id.fragment_nav_account,
                R.id.fragment_nav_usage, R.id.fragment_nav_options, R.id.fragment_nav_greeting,
                R.id.fragment_nav_about);
        // Passing the drawer lets the up button show the drawer icon on the top-level destinations
        // and open the drawer there.
        appBarBuilder.setDrawerLayout(drawer);
        appBarConfiguration = appBarBuilder.build();

        // Nav
        navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        androidx.navigation.ui.NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        // The destination's title is shown by toolbarTextViewTitle only.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Installs NavigationUI's own item listener on the drawer, which navigates to the
        // destination whose id matches the tapped menu item.
        androidx.navigation.ui.NavigationUI.setupWithNavController(navigationView, navController);

        // Set title
        titleView = findViewById(R.id.toolbarTextViewTitle);

        logger.debug("STARTING TEST SEQUENCE");
        logger.debug("STARTING TEST SEQUENCE");

        progressDialog = new DialogBuilder(this, false, getString(R.string.app_name)).createProgressDialog();
        progressDialog.setMessage(getString(R.string.checking));
        progressDialog.show();

        // This activity is the sequencer's callback. The callback methods here update or dismiss
        // the progress dialog shown just above.
        launchScreenController = new LaunchSequencer(this,this,LaunchSequencer.LaunchMode.CUSTOMUI);
        launchScreenController.start();

        // The stores are resolved only when READ_PHONE_STATE is granted. Without it they stay
        // null, and getProvisioningStatus returns SUBSCRIBER_BLOCKED before it reaches them. The null checks
        // keep instances that are already set.
        if (androidx.core.content.ContextCompat.checkSelfPermission(getApplicationContext(),android.Manifest.permission.READ_PHONE_STATE) ==  PackageManager.PERMISSION_GRANTED) {
            DependencyResolver resolver = DependencyResolver.getInstance();

            if (accountStore == null) {
                accountStore = resolver.getAccountStore();
            }
            if (usageStore == null) {
                usageStore = resolver.createOneshotSyncHelper();
            }
            if (syncManager == null) {
                syncManager = resolver.createSyncTask();
            }
        }
    }

    /**
     * EventBus calls this only between onStart and onStop. A status with no message text is
     * dropped. Any other status shows an indefinite snackbar whose OK action only logs.
     */
    @org.greenrobot.eventbus.Subscribe
    public void onEvent(StatusMessages status) {
         final String message = StatusMessages.getStatusMessage(this, status.status);

         if (message!= null) {
             showSnackBarWithAction(message, getString(R.string.ok), new View.OnClickListener() {
                 @Override
                 public void onClick(View view) {
                     logger.debug("OK");
                 }
             });
         }
    }

    /**
     * Keeping the new intent lets onResume, which runs after onNewIntent, read the TAB extra when
     * an intent reaches this running instance.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        logger.debug("onNewIntent intent="+intent);
    }

    /**
     * The TAB extra selects the usage or messages destination. Any other value, or a missing TAB
     * (getInt gives 0), stays on the current screen. Afterwards the intent is set to null, so a
     * later resume takes the "do nothing" branch instead of navigating again.
     */
    @Override
    public void onResume() {
        super.onResume();
        logger.debug("ON RESUME");
        if (getIntent() == null) {
            logger.debug("do nothing");
        } else {
            logger.debug("incoming intent from AppWidget");
            Bundle bundle = getIntent().getExtras();
            logger.debug("extras =" + bundle);

            if (bundle == null) {
                logger.debug("extras are null, display default");
            } else {
                int myTab = bundle.getInt("TAB");
                logger.debug("myTab=" + myTab);
                if (myTab == R.id.fragment_nav_usage) {
                    logger.debug("my tab not null, display usage");
                    navController.navigate(R.id.fragment_nav_usage, null, null);
                }
                if (myTab == R.id.fragment_nav_messages) {
                    logger.debug("my tab not null, display messages");
                    navController.navigate(R.id.fragment_nav_messages, null, null);
                }
                setIntent(null);
            }

        }
    }

    /**
     * Paired with onStop: EventBus rejects a second registration of the same subscriber, so
     * register and unregister must stay balanced.
     */
    @Override
    public void onStart() {
        super.onStart();
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        return false;
    }


    /**
     * There are three outcomes before the account's own status. Without READ_PHONE_STATE the
     * result is SUBSCRIBER_BLOCKED. With the permission but no store yet, it is
     * SUBSCRIBER_UNKNOWN, which also happens when the permission was granted after onCreate. With
     * a store but no account, it is SUBSCRIBER_NEW.
     */
    @Override
    public ProvisioningStatus getProvisioningStatus() {

        if (androidx.core.content.ContextCompat.checkSelfPermission(getApplicationContext(),android.Manifest.permission.READ_PHONE_STATE) !=  PackageManager.PERMISSION_GRANTED) {

            logger.debug("READPHONESTATE not granted !");
            return ProvisioningStatus.SUBSCRIBER_BLOCKED;
        }

        logger.debug("mAccountStore = " + accountStore);

        // The field is read once, so the null check and the getAccount call use the same instance.
        AccountStoreWrapper accountStore = this.accountStore;

        if (accountStore != null) {
            AccountInfo accountInfo = accountStore.getAccount();

            return accountInfo != null ? accountInfo.getProvisioningStatus() : ProvisioningStatus.SUBSCRIBER_NEW;
        }
        return ProvisioningStatus.SUBSCRIBER_UNKNOWN;
    }

    /**
     * Writes dialog_running_checks followed by the check's string as the dialog message.
     * progressDialog must already exist, and onCreate creates it before starting the sequencer.
     */
    @Override
    public void addTestLine(int stringRessourceId) {
        progressDialog.setMessage(getString(R.string.dialog_running_checks) + getString(stringRessourceId));
        logger.debug("CALLBACKUINEWTEST " + getString(stringRessourceId));
    }

    @Override
    public void showProgressDialog(ProgressDialog dialog) {
        logger.debug( "CALLBACKUIRUNNING");

    }


}
