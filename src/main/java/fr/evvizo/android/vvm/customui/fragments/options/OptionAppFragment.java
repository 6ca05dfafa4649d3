/*
 * Builds the app options screen, where the user picks a language, a night mode and a notification
 * sound, and holds the ringtone setup steps. onCreate fills the label arrays and their
 * index-aligned value arrays. onCreateView inflates the layout, stores the default preferences and
 * wires clicks to static helpers; each helper takes the fragment and builds an AlertDialog. The
 * choice listeners read the fragment's arrays by the tapped index, so the arrays must be filled
 * before any dialog opens. Settings are built lazily from the stored preferences. installRingtone
 * asks for the write-settings permission with request code 211, and onRequestPermissionsResult
 * calls installRingtone again once it is granted.
 */
package fr.evvizo.android.vvm.customui.fragments.options;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import fr.evvizo.android.vvm.customui.fragments.base.InteractionFragment;
import fr.evvizo.android.vvm.util.UserSettings;
import it.iliad.android.vvm.R;

import java.io.File;
import java.util.Locale;

public class OptionAppFragment extends InteractionFragment implements CompoundButton.OnCheckedChangeListener {

    static final app.log.AppLogger LOG = app.log.AppLogger.forClass(OptionAppFragment.class);

    /**
     * Default shared preferences of the application, assigned in onCreateView. ensureSettings and
     * openRingtonePicker both read it, so neither may run before the view is created.
     */
    private SharedPreferences prefs;
    /**
     * Null until ensureSettings runs; onResume and onCheckedChanged call ensureSettings before
     * they use it.
     */
    UserSettings settings;

    private View nightModeLayout;
    private View voicemailNotificationView;
    private View languageLayout;
    /**
     * Labels shown in the language dialog, e.g. index 2 is "Français", which pairs with "fr" in
     * languageCodes.
     */
    private String[] languageNames;
    /**
     * Locale codes read at the tapped index by the language listener; entry i pairs with
     * languageNames[i], so both arrays must keep the same order and length.
     */
    public String[] languageCodes;

    private View ringtoneLayout;
    /**
     * Code of the last language chosen in this fragment instance. It starts at "en_US", so picking
     * English first shows no restart dialog, while picking Français compares "fr" with "en_US" and
     * does show it.
     */
    String currentLanguage = "en_US";
    /**
     * Index-aligned with nightModeNames: OptionAppNightModeListener takes the value at the tapped
     * item's index.
     */
    int[] nightModeValues;
    /**
     * Dialog labels taken from string resources in onCreate, so they follow the locale in force
     * when the fragment was created.
     */
    private String[] nightModeNames;

    /**
     * Ensure that {@link #settings} is not null.
     */
    final void ensureSettings() {
        // Relies on prefs, which onCreateView assigns, so it must be called only after the view
        // exists; the first instance built is then reused by every later call.
        if (this.settings==null) {
            this.settings = new UserSettings(prefs, getContext());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The language names are fixed text rather than resources, so they read the same in every
        // locale.
        languageNames = new String[] {"Auto", "English", "Français", "Italiano"};
        languageCodes = new String[] {"AUTO", "en_US", "fr", "it"};

        nightModeNames = new String[] {getContext().getString(R.string.follow_system),
                getContext().getString(R.string.day), getContext().getString(R.string.night)};
        // Order must match nightModeNames: 0 follows the system, 1 forces day, 2 forces night.
        nightModeValues   = new int[] {AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.MODE_NIGHT_NO,
                AppCompatDelegate.MODE_NIGHT_YES};
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_option_app, container, false);

        Context context = getActivity();
        // The application context yields the same default preferences file whichever activity
        // hosts this fragment.
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        voicemailNotificationView = rootView.findViewById(R.id.voicemailNotification);
        nightModeLayout = rootView.findViewById(R.id.nightMode);
        // The night mode labels are read at click time, after onCreate has filled them.
        nightModeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNightModeDialog(OptionAppFragment.this,
                        getContext().getString(R.string.night_mode), nightModeNames);
            }
        });

        // Hidden each time the view is built, whatever the layout sets; the ringtone row below is
        // hidden the same way.
        rootView.findViewById(R.id.rockServiceLayout).setVisibility(View.GONE);

        ringtoneLayout = rootView.findViewById(R.id.ringtoneLayout);
        ringtoneLayout.setVisibility(View.GONE);

        //LANGUE
        languageLayout = rootView.findViewById(R.id.languageLayout);
        languageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLanguageDialog(OptionAppFragment.this,"Choose language", languageNames);
            }
        });

        // Tapping the voicemail notification row opens the system sound picker with the saved
        // sound preselected.
        voicemailNotificationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openRingtonePicker(OptionAppFragment.this);
            }
        });

        return rootView;
    }

    /**
     * Show dialog to choose the application language
     * @param fragment the fragment of the containing activity
     * @param title the title of the dialog
     * @param texts values to choose
     */
   static void showLanguageDialog(final OptionAppFragment fragment, String title, String[] texts) {
        // The method is static and takes the fragment, so the listeners built here hold that
        // fragment explicitly. The dialog uses the activity as its context, so the fragment must
        // be attached when this is called.
        LOG.debug("showLanguageDialog");
        final Context context = fragment.getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setNegativeButton(fragment.getString(R.string.dialog_button_cancel), new OptionAppCancelListener(fragment));
        // The tapped item index goes to the choice listener, so texts must stay aligned with
        // languageCodes.
        builder.setItems(texts, new OptionAppChoiceListener(fragment));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Click on dialog item : change language.
     */
    private static class languageSelectedListener implements DialogInterface.OnClickListener {

        /**
         * Held so onClick can read languageCodes and currentLanguage and open the restart dialog
         * from this fragment.
         */
        private final OptionAppFragment fragment;

        private languageSelectedListener(OptionAppFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(DialogInterface dialog, int id) {
            // id is the tapped item index into languageCodes, e.g. 3 gives "it" and a Locale for
            // that language.
            Resources res = fragment.getContext().getResources();
            // Change locale settings in the app.
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();

            // The locale is set on the shared Resources configuration at once. Views already
            // inflated keep their old text until they are rebuilt, which is why a restart is
            // offered.
            // "AUTO" is no language: it follows the system locale.
            conf.setLocale("AUTO".equals(fragment.languageCodes[id]) ? Resources.getSystem().getConfiguration().locale
                    : new Locale(fragment.languageCodes[id]));

            res.updateConfiguration(conf, dm);

            // The comparison runs before currentLanguage is overwritten below. With the two steps
            // swapped, the codes would always be equal and no restart would ever be offered.
            if (!fragment.currentLanguage.equals(fragment.languageCodes[id])) {
                showRestartDialog(fragment);
            }

            fragment.currentLanguage= fragment.languageCodes[id];
        }
    }

    /**
     * Opens the system picker for notification sounds with the current choice preselected. The
     * host activity starts it with request code 5, so the result goes to that activity's
     * onActivityResult and not to this fragment.
     */
    static void openRingtonePicker(OptionAppFragment fragment) {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, R.string.customui_option_notifsound_select);
        // A null "notif_sound" means nothing has been saved yet, so the system's default
        // notification sound is preselected; otherwise the stored string is parsed back into a
        // Uri.
        String uriStr = fragment.prefs.getString("notif_sound", null);
        if (uriStr == null) {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, RingtoneManager.getActualDefaultRingtoneUri(fragment.getActivity(), RingtoneManager.TYPE_NOTIFICATION));
        }
        else {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(uriStr));
        }


        fragment.getActivity().startActivityForResult(intent, 5);
    }
    /**
     * Shows the night mode chooser; the tapped item index goes to OptionAppNightModeListener.
     */
    static void showNightModeDialog(final OptionAppFragment fragment, String title, String[] texts) {
        // Built the same way as the language dialog, but with its own cancel and choice listeners;
        // texts must stay aligned with nightModeValues.
        LOG.debug("showModeNightDialog");
        final Context context = fragment.getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setNegativeButton(fragment.getString(R.string.dialog_button_cancel), new OptionAppCloseListener(fragment));
        builder.setItems(texts,new OptionAppNightModeListener(fragment));

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Maps item index 0, 1 and 2 to follow-system, day and night through setDefaultNightMode,
     * which applies to the whole app. Any other index changes nothing.
     */
    private static class modeNightSelectedListener implements DialogInterface.OnClickListener {
        private final OptionAppFragment fragment;
        private modeNightSelectedListener(OptionAppFragment fragment) {
            this.fragment = fragment;
        }
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {

            switch(i) {
                case 0: {AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);break;}
                case 1: {AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);break;}
                case 2: {AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);break;}
                default:break;
            }
        }
    }
    /**
     * Click on "cancel" in dialog.
     */
    private static class cancelListener implements DialogInterface.OnClickListener {

        private final OptionAppFragment fragment;

        private cancelListener(OptionAppFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * Does nothing itself; an AlertDialog button closes the dialog after its listener runs.
         */
        @Override
        public void onClick(DialogInterface dialog, int id) {
            // nothing to do
        }
    }

    /**
     * Offered after a language change. OK asks the host to restart (setLocale(true)) so views are rebuilt with the
     * new locale; cancel keeps the current views.
     */
    static void showRestartDialog(OptionAppFragment fragment) {
        LOG.debug("showLanguageDialog");
        final Context context = fragment.getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(fragment.getContext().getString(R.string.restart_app));
        builder.setMessage(fragment.getContext().getString(R.string.need_restart_app));
        builder.setPositiveButton(fragment.getString(R.string.dialog_button_ok), new OptionAppRestartListener(fragment));
        builder.setNegativeButton(fragment.getString(R.string.dialog_button_cancel), new OptionAppDismissListener(fragment));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Recreates the host activity so every view is inflated again under the locale that the
     * language listener has set.
     */
    private static class restartListener implements DialogInterface.OnClickListener {
        private final OptionAppFragment fragment;
        private restartListener(OptionAppFragment fragment) {
            this.fragment = fragment;
        }
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            fragment.getActivity().recreate();
        }
    }

    /**
     * Click on "cancel" in dialog.
     */
    private static class cancelRestartListener implements DialogInterface.OnClickListener {

        private final OptionAppFragment fragment;

        private cancelRestartListener(OptionAppFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * Leaves the views in the old language until the activity is next rebuilt.
         */
        @Override
        public void onClick(DialogInterface dialog, int id) {
            // nothing to do
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Builds settings before any switch change can reach onCheckedChanged; that method also
        // calls ensureSettings in case it fires first.
        ensureSettings();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, final boolean isChecked) {
        ensureSettings();
        // Only rockservice_switch is handled; changes from any other button are ignored.
        switch (compoundButton.getId()) {
            case R.id.rockservice_switch: {
                LOG.debug("setRockService b=" + isChecked);
                // The checked state is stored unchanged through UserSettings.
                settings.setBetterEvviZo(isChecked);
                break;
            }
            default:
                break;
        }
    }
    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        LOG.debug("onRequestPermissionsResult requestCode = "+requestCode+" grantResult.lengths="+grantResults.length);
        // Only request code 211, the one installRingtone uses, is handled; any other code throws
        // IllegalArgumentException.
        switch(requestCode) {
            case 211: {
                if (grantResults.length>0) {
                    LOG.debug("grantResults[0]="+grantResults[0]);
                }

                // An empty result array, which the system delivers when the request is
                // interrupted, is treated as a refusal.
                if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {

                    LOG.debug("PERMISSION_GRANTED, install ringtone");

                    // Runs the whole check again; with the permission now granted, it takes the
                    // canWrite branch.
                    installRingtone();

                } else {
                    LOG.debug("PERMISSION_NOT_GRANTED");
                    Toast.makeText(getContext(),getString(R.string.ringtone_permission), Toast.LENGTH_SHORT).show();

                }

                break;
            }
            default:
                throw new IllegalArgumentException("unknown requestCode for this fragment, requectCode = "+requestCode);

        }
    }

    /**
     * Sets the named mp3 file in the public Ringtones folder as the default phone ringtone if the
     * app may write system settings. Otherwise it starts the step that grants that right.
     */
    private void installRingtone() {
        LOG.debug("installRingtone");

        boolean canWrite=false;
        // On vérifie la permission d'écrire les paramètres système
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite= Settings.System.canWrite(getContext());
        } else {
            int permission = androidx.core.content.ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.WRITE_SETTINGS);
            if (permission == PackageManager.PERMISSION_GRANTED) {
                canWrite=true;
            }
        }
        LOG.debug("canWrite = "+canWrite);

        if (canWrite) {
            Uri uri = null;

            File defaultRingtone = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "FreeRevolution.mp3");

            // The media store row is found by its DATA column matching the file's absolute path.
            // Appending that row's _ID to the content URI gives the ringtone URI, e.g. id 42
            // yields contentUri/42.
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(defaultRingtone.getAbsolutePath());

            Cursor cursor = getActivity().getContentResolver().query(contentUri, null,
                    MediaStore.MediaColumns.DATA + "=?", new String[] {defaultRingtone.getAbsolutePath()}, null);
            // Only the first matching row is used; a null cursor or no matching row leaves uri
            // null.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                uri = Uri.withAppendedPath(contentUri, ""+cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID)));
            }
            // Closed once the id has been read, before any toast is shown.
            if (cursor != null) {
                cursor.close();
            }

            // A null uri means the media store has no row for that file, so only a notice is shown
            // and the default ringtone is left unchanged.
            if (uri == null) {
                Toast.makeText(getActivity(), getString(R.string.toast_ringtone_installing),
                        Toast.LENGTH_SHORT).show();
            } else {
                // le son est déjà présent, on le définit directement comme sonnerie
                try {
                    RingtoneManager.setActualDefaultRingtoneUri(getActivity(),
                            RingtoneManager.TYPE_RINGTONE, uri);

                    Toast.makeText(getActivity(), getString(R.string.toast_ringtone_installed),
                            Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(getActivity(), getString(R.string.toast_ringtone_problem) +e.getMessage()+" "+uri,
                            Toast.LENGTH_SHORT).show();
                    LOG.debug(e.getMessage());
                }
            }

        } else {

            // On M and later this right cannot be asked for in a dialog, so the system screen is
            // opened instead. Nothing here resumes the install when the user comes back; onResume
            // only builds settings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Ouvre le menu systeme par lequel l'utilisateur peut autoriser l'application à écrire les parametres systemes
                LOG.debug("write settings");

                Toast.makeText(getContext(),"Please deactivate and reactivate settings",Toast.LENGTH_LONG).show();


                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package: URI opens the settings screen for this app only.
                intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                startActivity(intent);
            } else {
                // Demande la permission d'écrire les paramètres système
                // la réponse arrive dans onRequestPermissionsResult
                LOG.debug("requestPermissions");
                // Request code 211 sends the answer to onRequestPermissionsResult above.
                requestPermissions(
                        new String[] { Manifest.permission.WRITE_SETTINGS},
                        211);

            }
        }
    }



}
