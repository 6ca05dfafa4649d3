/*
 * Builds one preference screen, picked by the "category" argument, and ties its entries to
 * actions. In the forwarding and line categories, changing a list value or clicking a check entry
 * fires an ACTION_CALL intent that dials a code built from the chosen value. The player category
 * keeps a checkbox summary and a dependent checkbox in step. The other-settings category builds
 * one device info text in onCreate, which the debug toggle, the share button and the clipboard
 * copy all reuse. Listeners capture locals and fields set in onCreate. onRequestPermissionsResult
 * can only uncheck betterEvvizoPref, which is set only for the other-settings category.
 */
package fr.evvizo.android.vvm.customui.fragments.settings;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.log.AppLogger;

import fr.evvizo.android.vvm.VoicemailApp;
import fr.evvizo.android.vvm.customui.launchscreens.FirstLaunchActivity;
import fr.evvizo.android.vvm.util.TelephonyUtils;
import fr.evvizo.android.vvm.util.FileLogger;

import it.iliad.android.vvm.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Define a settings fragment category
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SettingsFragment extends PreferenceFragment {
    public final static int NO_ACTION_CODE      = 0;
    private static final AppLogger LOG          = AppLogger.forClass(SettingsFragment.class);
    private static final FileLogger FILE_LOG    = FileLogger.forClass(SettingsFragment.class);
    /**
     * Formats the moment the other-settings screen is built, year first with 24-hour time, and
     * that text goes into the shared log message after "NOW:".
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    /**
     * Set from getActivity() in onCreate and read later by the share listener when it asks
     * FileProvider for a content URI.
     */
    private Context context;
    /**
     * Set only in the other-settings branch and then removed from the screen. The reference is
     * kept so the permission callback can uncheck it, and it stays null for every other category,
     * hence the null check there.
     */
    private CheckBoxPreference betterEvvizoPref;
    /**
     * A field rather than a local because the anonymous change listener below reads it.
     */
    private CheckBoxPreference realDeletePref;

    /**
     * Inflates the XML resource that matches the category, then attaches listeners to keys looked
     * up in that resource. A key missing from the inflated XML makes findPreference return null,
     * so each lookup must match its branch's resource.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // getArguments() must be non-null. A missing "category" key gives null, and then nothing
        // is inflated and the screen stays empty.
        String category = getArguments().getString("category");
        LOG.debug("Category : " + category);

        if (category != null) {
            // Categories are matched against string resources, so whoever opens this fragment must
            // pass exactly the same header string. A value that matches no branch also leaves the
            // screen empty.
            if(category.equals(getString(R.string.pref_header_renvois))){
                addPreferencesFromResource(R.xml.vvmpreferences_renvois);

                ((ListPreference)findPreference(getString(R.string.prefkey_renvoi_noresponse))).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        Intent mIntent;
                        // The ListPreference entry values must be integer strings, because
                        // parseInt throws NumberFormatException on anything else.
                        String desiredValue = newValue.toString();
                        // Uri.encode turns "#" into "%23". A raw "#" would be parsed as the start
                        // of a URI fragment and cut off the end of the dial string.
                        String hash=Uri.encode("#");
                        // a value of 100 cancels the forwarding
                        if(Integer.parseInt(desiredValue) == 100) {
                            mIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel: " + hash+hash+"61"+hash));
                        }else {
                            // Any value other than 100 is put between the fixed number and the
                            // closing hash. For example, "20" gives a dial string ending in
                            // "**20%23".
                            mIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel: **61*+395550001234**" + desiredValue + hash));
                        }
                        // ACTION_CALL places the call without a confirmation step and needs the
                        // CALL_PHONE permission, otherwise startActivity throws SecurityException.
                        startActivity(mIntent);
                        // Returning true lets the list store the new value, whatever the outcome
                        // of the call.
                        return true;
                    }
                });
                // The check entries hold no value of their own. A click only dials a "*#NN#" style
                // string for its case.
                Preference noResponseCheckPref=findPreference(getString(R.string.prefkey_renvoi_noresponse_verif));
                noResponseCheckPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        Intent mIntent;
                        String hash=Uri.encode("#");
                        mIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel: *"+hash + "61"+hash));
                        startActivity(mIntent);
                        return true;
                    }
                });
                Preference busyCheckPref=findPreference(getString(R.string.prefkey_renvoi_oqp_verif));
                busyCheckPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        Intent mIntent;
                        String hash=Uri.encode("#");
                        mIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel: *"+hash + "67"+hash));
                        startActivity(mIntent);
                        return true;
                    }
                });
                ((ListPreference)findPreference(getString(R.string.prefkey_renvoi_oqp))).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        Intent mIntent;
                        String desiredValue = newValue.toString();
                        String hash=Uri.encode("#");
                        // Unlike the no-response list, this list treats 0 as the off value. Every
                        // nonzero entry dials the same string, since the value is not appended.
                        if(Integer.parseInt(desiredValue) == 0) {
                            mIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel: " + hash+hash+"67"+hash));
                        }else {
                            mIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel: **67*+395550001234" + hash));
                        }
                        startActivity(mIntent);
                        return true;
                    }
                });
                Preference outOfNetworkCheckPref=findPreference(getString(R.string.prefkey_renvoi_oon_verif));
                outOfNetworkCheckPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        Intent mIntent;
                        String hash=Uri.encode("#");
                        mIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel: *"+hash + "62"+hash));
                        startActivity(mIntent);
                        return true;
                    }
                });
                ((ListPreference)findPreference(getString(R.string.prefkey_renvoi_oon))).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        Intent mIntent;
                        String desiredValue = newValue.toString();
                        String hash=Uri.encode("#");
                        // Same scheme as the busy list: 0 dials the "##62#" form, and any other
                        // value dials one fixed string.
                        if(Integer.parseInt(desiredValue) == 0) {
                            mIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel: " + hash+hash+"62"+hash));
                        }else {
                            mIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel: **62*+395550001234" + hash));
                        }
                        startActivity(mIntent);
                        return true;
                    }
                });
                // Fires three ACTION_CALL intents back to back without waiting for any of them.
                // The last one re-registers the no-response case with a fixed value of 20, in the
                // same shape the no-response list builds.
                Preference resetForwardsPref = findPreference(getString(R.string.prefkey_renvoi_raz));
                resetForwardsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        Toast.makeText(getActivity(), R.string.toast_please_wait, Toast.LENGTH_SHORT).show();
                        Intent mIntent;
                        String hash=Uri.encode("#");
                        mIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel: **62*+395550001234"+hash));
                        startActivity(mIntent);
                        Toast.makeText(getActivity(), R.string.toast_please_wait, Toast.LENGTH_SHORT).show();
                        mIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel: **67*+395550001234"+hash));
                        startActivity(mIntent);
                        Toast.makeText(getActivity(), R.string.toast_please_wait, Toast.LENGTH_SHORT).show();
                        mIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel: **61*+395550001234**20"+hash));
                        startActivity(mIntent);
                        // Shown as soon as the third intent is handed off, not when the calls
                        // finish.
                        Toast.makeText(getActivity(), R.string.toast_reset_done,Toast.LENGTH_LONG).show();
                        return true;
                    }
                });
            }else if(category.equals(getString(R.string.pref_header_line))){
                addPreferencesFromResource(R.xml.vvmpreferences_ligne);

                ((ListPreference)findPreference(getString(R.string.prefkey_double_appel))).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        Intent mIntent;
                        String desiredValue = newValue.toString();
                        String hash=Uri.encode("#");
                        // Entry value 0 dials "#43#", and any other value dials "*43#".
                        if(Integer.parseInt(desiredValue) == 0) {
                            mIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel: " + hash+"43"+hash));
                        }else {
                            mIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel: *43"+hash));
                        }
                        startActivity(mIntent);
                        return true;
                    }
                });

                ((ListPreference)findPreference(getString(R.string.prefkey_displaymocnb))).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        Intent mIntent;
                        String desiredValue = newValue.toString();String hash=Uri.encode("#");
                        // Same on/off pattern as the previous list, using 31 in place of 43.
                        if(Integer.parseInt(desiredValue) == 0) {
                            mIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel: " + hash+"31"+hash));
                        }else {
                            mIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel: *31"+hash));
                        }
                        startActivity(mIntent);
                        return true;
                    }
                });
            }else if(category.equals(getString(R.string.pref_header_player))){
                addPreferencesFromResource(R.xml.vvmpreferences_messages);
                realDeletePref = (CheckBoxPreference)findPreference(getString(R.string.prefkey_realdelete));
                // On load only the off summary is set, with "401" formatted into the string
                // resource. The on summary is set only once the box is toggled on.
                if(!realDeletePref.isChecked())
                    realDeletePref.setSummaryOff(getString(R.string.pref_realdelete_off_summary, "401"));
                realDeletePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // newValue is the state the checkbox is about to take, so the summary for
                        // that state is set before it is stored.
                        if((Boolean)newValue)
                            realDeletePref.setSummaryOn(getString(R.string.pref_realdelete_on_summary));
                        else{
                            String summaryOff = getString(R.string.pref_realdelete_off_summary, "401");
                            realDeletePref.setSummaryOff(summaryOff);
                        }

                        return true;
                    }
                });

                ((CheckBoxPreference)findPreference(getString(R.string.prefkey_proxsensor))).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Looked up on each change, so it must exist in the same messages
                        // resource.
                        CheckBoxPreference speakerPref = (CheckBoxPreference)findPreference(getString(R.string.prefkey_autospeaker));
                        // Unchecking this box also unchecks and disables the speaker box, so that
                        // one cannot stay on. Checking it again only re-enables the speaker box
                        // and leaves it unchecked.
                        if(!(Boolean)newValue){
                            speakerPref.setChecked(false);
                            speakerPref.setEnabled(false);
                        }else{
                            speakerPref.setEnabled(true);
                        }
                        return true;
                    }
                });
            }else if(category.equals(getString(R.string.pref_header_othersettings))){

                addPreferencesFromResource(R.xml.vvmpreferences_other);
                betterEvvizoPref = (CheckBoxPreference) findPreference(getString(R.string.prefkey_betterfreemobile));

                // Removed from the visible screen only; the field still holds the object for
                // onRequestPermissionsResult.
                getPreferenceScreen().removePreference(betterEvvizoPref);

                final PackageManager pm = getActivity().getPackageManager();

                String version;
                try {
                    final PackageInfo packageInfo = pm.getPackageInfo(getActivity().getPackageName(), 0);
                    // For example, version name "3.1" with code 42 gives "3.1 - 42".
                    version = packageInfo.versionName + " - " + packageInfo.versionCode;
                } catch (PackageManager.NameNotFoundException e){
                    LOG.error("NameNotFound ! ", e);
                    // When the package can't be found, the info text shows "0" as the version.
                    version = "0";
                }
                String sdkVersion = String.valueOf(Build.VERSION.SDK_INT);
                // String.valueOf turns a null Build field into the text "null" rather than
                // failing.
                final String manufacturer = String.valueOf(Build.MANUFACTURER);
                final String brand = String.valueOf(Build.BRAND);
                final String model = String.valueOf(Build.MODEL);
                final String product = String.valueOf(Build.PRODUCT);
                final String device = String.valueOf(Build.DEVICE);
                final String buildId = String.valueOf(Build.ID);

                TelephonyManager mTelephonyMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                // getLine1Number may return null, which then shows as "null" both in the info text
                // and in the share body. Reading it needs the phone-state permission, otherwise it
                // throws SecurityException.
                final String msisdn = mTelephonyMgr.getLine1Number();


                // Builds one "Label [value]" line per item, for example "Model [X]", with the
                // MSISDN line written in the "MSISDN:value" form.
                StringBuilder sb = new StringBuilder();
                sb.append("Version VVM [");
                sb.append(version);
                sb.append("]\n");
                sb.append("Version Android [");
                sb.append(sdkVersion);
                sb.append("]\n");
                sb.append("Manufacturer [");
                sb.append(manufacturer);
                sb.append("]\n");
                sb.append("Brand [");
                sb.append(brand);
                sb.append("]\n");
                sb.append("Model [");
                sb.append(model);
                sb.append("]\n");
                sb.append("Product [");
                sb.append(product);
                sb.append("]\n");
                sb.append("Device [");
                sb.append(device);
                sb.append("]\n");
                sb.append("BuildID [");
                sb.append(buildId);
                sb.append("]\n");
                sb.append("MSISDN:");
                sb.append(msisdn);

                String syncDate = TelephonyUtils.getSyncTime();
                LOG.debug("syncDate =  " + syncDate);
                // The last-sync line is added only when a sync time exists.
                if(syncDate != null) {
                    sb.append("\n");
                    sb.append(getString(R.string.last_synchro, syncDate));
                }

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VoicemailApp.getContext());
                // If no value was ever stored, the default 0 gives the epoch, and Date.toString
                // prints that instead of an empty value.
                Date lastSms = new Date(prefs.getLong("LAST_OMTP_SMS_RECEIVED", 0));
                sb.append("\n");
                sb.append("Last :");
                sb.append(lastSms);
                // Final so every listener below can capture it. It is computed once when the
                // screen is built and is not refreshed while the screen stays open.
                final String info = sb.toString();

                // enabling debug creates the log file, disabling it deletes the file
                CheckBoxPreference debug = (CheckBoxPreference)findPreference(getString(R.string.prefkey_debug));
                debug.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        Boolean isDebugOn = ((Boolean)newValue);

                        // A relative path, resolved against the process working directory. The
                        // share listener uses the same path.
                        final File file = new File("sdcard/6292_Iliad_VVM.log");
                        if (isDebugOn){
                            // The file is created, and info is logged through FILE_LOG, only when
                            // no regular file exists yet. An existing file is kept and gets no new
                            // header.
                            if (!file.exists() || file.isDirectory()){
                                try {
                                    file.createNewFile();
                                    FILE_LOG.debug(info);
                                } catch (Exception e){
                                    // A failure is only logged, and the toggle is still accepted
                                    // because the method returns true.
                                    LOG.info(e.getMessage());
                                }
                            }
                        } else {
                            // Switching debug off deletes the file only when it is a regular file;
                            // a directory at that path is left alone.
                            if (file.exists() && !file.isDirectory()) {
                                file.delete();
                            }
                        }
                        return true;
                    }
                });

                // Copies version into a final local so the anonymous listener can capture it.
                final String versionInfo = version;
                Preference btnSend=findPreference(getString(R.string.prefkey_acra_report));
                // Taken when the screen is built, so every share from this screen shows that same
                // time, not the moment of the tap.
                final String now = DATE_FORMAT.format(new Date(System.currentTimeMillis()));
                btnSend.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        final File file = new File("sdcard/6292_Iliad_VVM.log");
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Logs VVM " + versionInfo);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, "NOW:"+ now + "\nMSISDN:"+msisdn+"\n"+info);

                        // The file must sit under a path that the provider with this authority
                        // declares, or getUriForFile throws IllegalArgumentException.
                        Uri uri = FileProvider.getUriForFile(context, "it.iliad.vvm.provider.files", file);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        // The chooser lets the user pick the sending app; the subject, the text
                        // body and the file attachment all travel in the wrapped intent.
                        startActivity(Intent.createChooser(shareIntent, "Send email..."));
                        return true;
                    }
                });

                Preference replayTestsPref=findPreference(getString(R.string.prefkey_replay_tests));
                replayTestsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(getActivity(), FirstLaunchActivity.class);
                        // Starts FirstLaunchActivity with the boolean extra FORCED_TEST set to
                        // true.
                        intent.putExtra("FORCED_TEST", true);
                        startActivity(intent);
                        return true;
                    }
                });

                ((ListPreference)findPreference(getString(R.string.prefkey_language))).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        LOG.debug("Language change !" + newValue);
                        final Context actContext =  getActivity();
                        Toast.makeText(actContext, R.string.toast_restart_app, Toast.LENGTH_LONG).show();
                        // schedule a relaunch of the app, then kill the process so the new language applies
                        new Thread(new Runnable() {
                            public void run() {
                                // Reads getActivity() on the worker thread, so it depends on the
                                // fragment still being attached when the thread runs.
                                Context ctx = getActivity().getApplicationContext();
                                PackageManager pm = ctx.getPackageManager();
                                if (pm != null) {
                                    // If there is no launch intent, no relaunch is scheduled, but
                                    // the process is still ended below.
                                    Intent mStartActivity = pm.getLaunchIntentForPackage(ctx.getPackageName());
                                    if (mStartActivity != null) {
                                        // CLEAR_TOP together with CLEAR_TASK makes the relaunch
                                        // start on a fresh task instead of returning to the old
                                        // back stack.
                                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        int mPendingIntentId = 12342;
                                        // With FLAG_CANCEL_CURRENT, any earlier pending intent
                                        // with this request code is cancelled and replaced, so
                                        // repeated language changes leave only one relaunch
                                        // pending.
                                        PendingIntent mPendingIntent = PendingIntent.getActivity(ctx, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                                        AlarmManager mgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
                                        // Fires one second from now on wall-clock time; the RTC
                                        // type does not wake a sleeping device.
                                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
                                    }
                                }
                                try {
                                    // Waits 100 ms before ending the process. An interruption is
                                    // only logged, and exit still follows.
                                    Thread.sleep(100);
                                } catch (InterruptedException e){
                                    LOG.info(e.toString());
                                }
                                System.exit(0);
                                Process.killProcess(Process.myPid());
                            }
                        }).start();
                        // Returning true lets the list store the new language on the main thread,
                        // while the worker thread ends the process about 100 ms later.
                        return true;
                    }
                });


                Preference myMobilePref=findPreference(getString(R.string.prefkey_my_mobile));
                // Shows the same info text that is shared and copied.
                myMobilePref.setSummary(info);
                myMobilePref.setSelectable(true);
                myMobilePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        // Copies the full info text to the clipboard under the label "text".
                        ClipData clip = ClipData.newPlainText("text", info);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(getActivity(), R.string.toast_copied,Toast.LENGTH_SHORT).show();
                        return true;
                    }
                });
                findPreference(getString(R.string.prefkey_rc)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        LOG.debug("download rc !");
                        DownloadManager manager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                        DownloadManager.Request request = new DownloadManager.Request(
                                Uri.parse("https://www.vvm.example/docs/Informativa_sul_trattamento_dei_dati_personali_degli_utenti_segreteria_visiva.pdf"));
                        // The system notification stays visible after the download completes.
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        // enqueue returns the download id, which is only logged and never tracked
                        // afterwards.
                        long idDownLoad = manager.enqueue(request);
                        LOG.debug("download rc enqueue idDownLoad=" + idDownLoad);
                        return false;
                    }
                });
            }
        }

    }

    /**
     * Handles only request code 212. A grant only logs, while a denial unchecks betterEvvizoPref
     * when the other-settings branch has set it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        LOG.debug("onRequestPermissionsResult");
        switch (requestCode){
            case 212 : {
                // An empty grantResults array, for example when the request is cancelled, takes
                // the denial path.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LOG.debug("start rock");
                } else {
                    LOG.debug("don't start RockService");
                    if(betterEvvizoPref!=null) betterEvvizoPref.setChecked(false);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }
}
