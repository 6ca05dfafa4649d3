/*
 * Builds an about screen that shows a diagnostic report on the app, device and carrier setup, and
 * offers several actions from it: copying the report to the clipboard, downloading a PDF notice,
 * asking for a fresh subscriber status, e-mailing logs and relaunching the first-launch tests. The
 * PDF download is started through DownloadManager, and its id is kept in a field that a broadcast
 * receiver checks to offer opening the file once it completes. The status action runs a
 * WorkManager job and turns the job's final state into snackbar messages. The last-status label is
 * filled from stored preferences when the view is built, then updated by EventBus events while the
 * fragment is started. The download receiver is registered in onResume and unregistered in
 * onPause, so it only reacts while the fragment is resumed.
 */
package fr.evvizo.android.vvm.customui.fragments.about;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.CarrierConfigManager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.lifecycle.Observer;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;

import app.log.AppLogger;

import fr.evvizo.android.vvm.VoicemailApp;
import fr.evvizo.android.vvm.customui.fragments.base.InteractionFragment;
import fr.evvizo.android.vvm.customui.launchscreens.FirstLaunchActivity;
import fr.evvizo.android.vvm.dependency.DependencyResolver;
import fr.evvizo.android.vvm.model.Label;
import fr.evvizo.android.vvm.util.CarrierPrivilegeChecker;
import fr.evvizo.android.vvm.util.FileLogger;
import fr.evvizo.android.vvm.util.TelephonyUtils;
import fr.evvizo.android.vvm.work.sms.usage.AskUsageWorker;
import fr.evvizo.android.vvm.work.state.StatusWorker;

import it.iliad.android.vvm.R;

import java.io.File;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AboutFragment extends InteractionFragment {

    private SharedPreferences preferences;
    private static final AppLogger logger = AppLogger.forClass(AboutFragment.class);
    /**
     * Second logger, used for carrier configuration details and status-worker traces rather than
     * general UI events.
     */
    private static final FileLogger carrierLogger = FileLogger.forClass(AboutFragment.class);

    /**
     * Holds the report built by getMobileInfos; copyMobileInfos copies whatever text it currently
     * shows.
     */
    private TextView mobileInfoView;
    private TextView lastStatusView;

    /**
     * Created in onCreateView, which runs before onResume registers it, so it is never null when
     * registered.
     */
    private BroadcastReceiver downloadReceiver;

    /**
     * Id returned by DownloadManager.enqueue for the latest PDF request, and 0 before any request.
     * A completion broadcast without the id extra yields -1, so it cannot match the initial 0.
     */
    private long downloadId;

    /**
     * Takes the fragment explicitly and needs it attached to an activity, because the clipboard
     * service and listener come from it.
     */
    static void copyMobileInfos(AboutFragment fragment) {
        logger.debug("copyMobileInfos");
        ClipboardManager clipboard = (ClipboardManager) fragment.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text", fragment.mobileInfoView.getText());
        clipboard.setPrimaryClip(clip);
        fragment.getListener().showSnackBar(fragment.getString(R.string.toast_copied));
    }

    /**
     * Only one id is kept, so a second tap replaces it and the first download's completion no
     * longer triggers the open snackbar.
     */
    static void downloadConfidentialRules(AboutFragment fragment) {
        logger.debug("downloadConfidentialRules");
        DownloadManager mgr = (DownloadManager) fragment.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        Uri downloadUri = Uri.parse("https://www.operator.example/docs/privacy_notice.pdf");
        DownloadManager.Request request = new DownloadManager.Request(downloadUri);
        // Keeps the system notification visible while downloading and after completion.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The receiver's open action rebuilds this same file name from the same resource and
        // argument; both must change together or the opened file will not exist.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fragment.getString(R.string.pref_rc_filename, "Operator"));
        fragment.downloadId = mgr.enqueue(request);
        logger.debug("download rc enqueue idDownLoad=" + fragment.downloadId);
    }

    /**
     * Reopens the first-launch flow with FORCED_TEST set to true, which that activity reads to run
     * its tests again.
     */
    static void replayTests(AboutFragment fragment) {
        logger.debug("replayTests");
        Intent intent = new Intent(fragment.getActivity(), FirstLaunchActivity.class);
        intent.putExtra("FORCED_TEST", true);
        fragment.startActivity(intent);
    }

    /**
     * Assembles the multi-line report used both for the on-screen text and the body of the log
     * e-mail. On Android M and later each call also writes the carrier VVM configuration to
     * carrierLogger, so sending logs records it again.
     */
    private String getMobileInfos() {
        logger.debug("getMobileInfos");
        PackageManager manager = getActivity().getPackageManager();
        // Stays "0" if the package lookup fails; otherwise it becomes name and code, e.g.
        // versionName "1.2" and versionCode 12 give "1.2 - 12".
        String version = "0";
        try {
            PackageInfo info;
            info = manager.getPackageInfo(
                    getActivity().getPackageName(), 0);
            version = info.versionName + " - " + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            logger.error("NameNotFound ! ", e);
        }

        TelephonyManager tMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // getLine1Number may return null, which StringBuilder appends as the text "null".
        String mPhoneNumber = tMgr.getLine1Number();
        StringBuilder mobileInfos = new StringBuilder().append("VVM [").append(version).append("]\n");
        mobileInfos.append("Android [").append(Build.VERSION.SDK_INT).append("]\n");
        mobileInfos.append("Manufacturer [").append(Build.MANUFACTURER).append("]\n");
        mobileInfos.append("Brand [").append(Build.BRAND).append("]\n");
        mobileInfos.append("Model [").append(Build.MODEL).append("]\n");
        mobileInfos.append("Product [").append(Build.PRODUCT).append("]\n");
        mobileInfos.append("Device [").append(Build.DEVICE).append("]\n");
        mobileInfos.append("BuildID [").append(Build.ID).append("]\n");
        mobileInfos.append("MSISDN:").append(mPhoneNumber);
        String syncDate = TelephonyUtils.getSyncTime();
        logger.debug("syncDate =  " + syncDate);
        // The sync line is added only when a sync time has been recorded.
        if (syncDate != null) {
            mobileInfos.append("\n");
            mobileInfos.append(getString(R.string.last_synchro, syncDate));
        }
        final Context context = VoicemailApp.getContext();
        final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Defaults to 0, so with no OMTP SMS ever received the report shows the epoch date rather
        // than leaving the line out.
        long lastOmtpMessageDate = defaultPrefs.getLong("LAST_OMTP_SMS_RECEIVED", 0);
        mobileInfos.append("\n");
        mobileInfos.append("Last :").append(new Date(lastOmtpMessageDate)).append("\n");


        // isIgnoringBatteryOptimizations needs API 23; on older releases the line is skipped,
        // leaving an empty line before the Carrier entry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            boolean ignoringBatteryOptimisations = powerManager.isIgnoringBatteryOptimizations(getActivity().getPackageName());
            mobileInfos.append("isIgnoringBatteryOptimizations=").append(ignoringBatteryOptimisations);
        }
        // Despite its name, this holds whether the app has carrier privileges, printed as
        // Carrier=true or Carrier=false.
        boolean restricted = CarrierPrivilegeChecker.hasCarrierPrivileges(context);
        mobileInfos.append("\n");
        mobileInfos.append("Carrier=").append(restricted);

        // Printed as "left/refresh", e.g. 3 and 7 give "3/7"; with neither preference stored the
        // line reads "0/0".
        int countDayLeft = defaultPrefs.getInt(AskUsageWorker.PREF_COUNT_DAY_LEFT, 0);
        int counterDayRefresh = defaultPrefs.getInt(AskUsageWorker.PREF_COUNTER_DAY_REFRESH, 0);
        mobileInfos.append("\n");
        mobileInfos.append(countDayLeft).append("/").append(counterDayRefresh);


        // Everything in this block goes only to carrierLogger; nothing here is appended to the
        // returned report.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            carrierLogger.debug("WHAT_ABOUT_CARRIER_VVM ?");
            boolean carrierPrivilegesOk = CarrierPrivilegeChecker.hasCarrierPrivileges(getContext());
            if (carrierPrivilegesOk) {
                carrierLogger.debug("[Carrier] Carrier OK");
            } else {
                carrierLogger.debug("[Carrier] Carrier KO");
            }
            CarrierConfigManager carrierConfigManager = (CarrierConfigManager) getContext().getSystemService(Context.CARRIER_CONFIG_SERVICE);
            if (carrierConfigManager == null) {
                carrierLogger.debug("[Carrier] CarrierConfigManager is null");
            } else {
                PersistableBundle carrierConfig = carrierConfigManager.getConfig();
                if (carrierConfig == null) {
                    carrierLogger.debug("[Carrier] CarrierConfig is null");
                } else {
                    String packageName = carrierConfig.getString(CarrierConfigManager.KEY_CARRIER_VVM_PACKAGE_NAME_STRING);
                    boolean isCellularDataRequired = carrierConfig.getBoolean(CarrierConfigManager.KEY_VVM_CELLULAR_DATA_REQUIRED_BOOL);
                    String clientPrefixString = null;
                    // The client prefix and SSL flag keys are only read on Android O and later;
                    // earlier releases log null and false.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        clientPrefixString = carrierConfig.getString(CarrierConfigManager.KEY_VVM_CLIENT_PREFIX_STRING);
                    }
                    String destinationNumber = carrierConfig.getString(CarrierConfigManager.KEY_VVM_DESTINATION_NUMBER_STRING);
                    int port = carrierConfig.getInt(CarrierConfigManager.KEY_VVM_PORT_NUMBER_INT);
                    boolean isSslEnabled = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        isSslEnabled = carrierConfig.getBoolean(CarrierConfigManager.KEY_VVM_SSL_ENABLED_BOOL);
                    }
                    // Read by its literal key name; getInt returns 0 when the carrier config has
                    // no such entry.
                    int sslPortNumber = carrierConfig.getInt("vvm_ssl_port_number_int");
                    String typeOmtp = carrierConfig.getString(CarrierConfigManager.KEY_VVM_TYPE_STRING);
                    carrierLogger.debug("[Carrier] CarrierConfig VVM packageName = " + packageName);
                    carrierLogger.debug("[Carrier] CarrierConfig VVM isCellularDataRequired = " + isCellularDataRequired);
                    carrierLogger.debug("[Carrier] CarrierConfig VVM clientPrefixString = " + clientPrefixString);
                    carrierLogger.debug("[Carrier] CarrierConfig VVM destinationNumber = " + destinationNumber);
                    carrierLogger.debug("[Carrier] CarrierConfig VVM port = " + port);
                    carrierLogger.debug("[Carrier] CarrierConfig VVM isSSEnabledTool = " + isSslEnabled);
                    carrierLogger.debug("[Carrier] CarrierConfig VVM sslPortNumber = " + sslPortNumber);
                    carrierLogger.debug("[Carrier] CarrierConfig VVM typeOmtp = " + typeOmtp);
                    // Warns only when the carrier config names a different, non-empty VVM package;
                    // a null or empty value means none is configured and is not reported.
                    // equals(null) is false, so the null check is what stops a null package here.
                    if (!getContext().getPackageName().equals(packageName) && packageName != null && !packageName.isEmpty()) {
                        carrierLogger.debug("[Carrier] WARNING Bad VVM config ! " + packageName);
                    }
                }
            }
        }

        return mobileInfos.toString();
    }

    /**
     * A null status means nothing was stored or received yet, so the label falls back to the
     * subscriber status from DependencyResolver, passed through String.valueOf so a null status
     * prints "null". Any non-null text is shown as given.
     */
    private void setLastStatus(String status) {
        if (status == null) {
            lastStatusView.setText(getContext().getString(R.string.last_status, String.valueOf(DependencyResolver.getInstance().getSubscriberStatus())));
        } else {
            lastStatusView.setText(status);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_about, container, false);

        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        mobileInfoView = view.findViewById(R.id.myMobileTextView);
        // The report is built once per view creation; copying and the on-screen text use this
        // snapshot until the view is recreated.
        mobileInfoView.setText(getMobileInfos());

        view.findViewById(R.id.myMobile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AboutFragment.copyMobileInfos(AboutFragment.this);
            }
        });

        view.findViewById(R.id.confidential_rules).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logger.debug("download confidential rules...");
                downloadConfidentialRules(AboutFragment.this);

            }
        });

        View statusView = view.findViewById(R.id.status);
        lastStatusView = view.findViewById(R.id.textViewLastStatus);
        // Shows the last status persisted under LAST_STATUS_RECEIVED, or the fallback when that
        // key is missing.
        setLastStatus(preferences.getString("LAST_STATUS_RECEIVED", null));
        statusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                carrierLogger.debug("Click on last status");
                // Any status work with this tag is cancelled before a new request is built, so
                // older requests are not left queued alongside the new one.
                WorkManagerImpl workManager = WorkManagerImpl.getInstance(getContext());
                workManager.cancelAllWorkByTag("TAG_STATUS_WORKER");

                OneTimeWorkRequest statusWorker =
                        new OneTimeWorkRequest.Builder(StatusWorker.class)
                                .addTag("TAG_STATUS_WORKER")
                                .setInitialDelay(1, TimeUnit.SECONDS)
                                .build();

                // Bound to the view lifecycle, so the observer is dropped when the view is
                // destroyed; each tap adds one observer for its own request id. It is attached
                // before enqueueing, and the LiveData can deliver null before the work is known,
                // which the null branch absorbs.
                workManager.getWorkInfoByIdLiveData(statusWorker.getId()).observe(getViewLifecycleOwner(), new Observer() {
                    @Override
                    public void onChanged(Object value) {
                        WorkInfo workInfo = (WorkInfo) value;
                        carrierLogger.debug("onChanged workInfo" + workInfo);
                        if (workInfo == null) {
                            carrierLogger.debug("workInfo is null");
                        } else {
                            carrierLogger.debug("ELSE workInfo.getState()" + workInfo.getState());

                            switch (workInfo.getState()) {
                                // A failure carrying WAIT_STATUS_MVV in its output shows how long
                                // to wait before asking again; any other failure is only logged.
                                case FAILED:
                                    String waitTime = workInfo.getOutputData().getString("WAIT_STATUS_MVV");
                                    if (waitTime == null) {
                                        carrierLogger.debug("wait is null, other failed than too refresh");
                                    } else {
                                        carrierLogger.debug("snack time to wait");
                                        getListener().showSnackBar(getString(R.string.too_recent_status,waitTime));
                                    }
                                    break;
                                // Success only confirms the request was made; the new status text
                                // arrives later through onMessageEvent.
                                case SUCCEEDED:
                                    getListener().showSnackBar(getContext().getString(R.string.ask_status));
                                    break;
                                // Cancelled and still-running states produce no message.
                                case CANCELLED:
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                });
                // Unique work named like the tag with KEEP: if unfinished work of that name still
                // exists, it is kept and this new request is dropped.
                workManager.enqueueUniqueWork("TAG_STATUS_WORKER", ExistingWorkPolicy.KEEP, statusWorker);
                carrierLogger.debug("enqueue StatsWorker");
            }
        });

        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Completions of unrelated downloads also arrive here, so only the id stored by
                // downloadConfidentialRules triggers the snackbar.
                long completedDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (downloadId == completedDownloadId) {
                    getListener().showSnackBarWithAction(getString(R.string.rules_downloaded), getString(R.string.open), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            File pdfFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                                    getString(R.string.pref_rc_filename, "Operator"));
                            // The authority must match a FileProvider declared by the app, and the
                            // file must lie under its configured paths, or getUriForFile throws
                            // IllegalArgumentException.
                            Uri path = FileProvider.getUriForFile(getContext(), "it.iliad.vvm.provider.files", pdfFile);
                            Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                            pdfIntent.setDataAndType(path, "application/pdf");
                            // NO_HISTORY keeps the PDF viewer out of the back stack, and the read
                            // grant lets it open the content URI without storage permission.
                            pdfIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            final Intent intent = Intent.createChooser(pdfIntent, getString(R.string.choose_app));

                            getActivity().startActivity(intent);
                        }
                    });
                }
            }
        };

        // Builds an e-mail with a subject, the support recipient, the log file attached as a
        // content URI and a freshly built report as body, then lets the user pick the sending app.
        view.findViewById(R.id.send_logs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logger.debug("send logs");

                File fileLocation = new File("sdcard/6292_Iliad_VVM.log");
                final String logMailSubject = "Logs it.iliad.android.vvm 4.2.3 6292";
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_SUBJECT, logMailSubject);
                // Calls getMobileInfos again rather than reading mobileInfoView, so the body
                // reflects the state at send time.
                i.putExtra(Intent.EXTRA_TEXT, getMobileInfos());
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@operator.example"});

                Uri uri = FileProvider.getUriForFile(getContext(), "it.iliad.vvm.provider.files", fileLocation);

                i.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(i, "Send email..."));
            }
        });

        view.findViewById(R.id.replay_tests).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logger.debug("replay tests...");
                replayTests(AboutFragment.this);
            }
        });
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registerReceiver in onResume(). unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        getContext().unregisterReceiver(downloadReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set on every resume, so it is restored after returning from another screen.
        getListener().setToolbarTitle(getString(R.string.about));
        // Registered only while resumed; a download that finishes while the fragment is paused
        // shows no snackbar.
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        getContext().registerReceiver(downloadReceiver, intentFilter);
    }

    /**
     * ThreadMode.MAIN delivers the event on the main thread, so setLastStatus can touch the view
     * directly. Events only arrive between onStart and onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Label event) {
        setLastStatus(event.getText());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so the fragment is registered at most once per start.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
