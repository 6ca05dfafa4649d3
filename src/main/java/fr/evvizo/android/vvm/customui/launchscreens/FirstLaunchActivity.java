/*
 * Runs the first-launch setup wizard: an ordered list of steps (welcome, permissions, dual SIM,
 * mobile checks, voicemail option, exit) shown one at a time and advanced by the Next button or
 * automatically. showStep renders the step at testScreensPosition; a step that does not apply is
 * removed from the list and the switch falls through to the next case, so the following step
 * renders at the same index. The check steps hand this activity to a LaunchSequencer as its
 * LaunchScreenCallback, and through those callbacks addTestLine adds a table row, onTestResult
 * marks it and onTestsCompleted chooses between auto-advance and Retry. The EXIT step saves the
 * app version code in shared preferences, and onCreate skips the wizard when that value is
 * non-zero, the permissions are granted and no forced run was requested.
 */
package fr.evvizo.android.vvm.customui.launchscreens;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;

import app.log.AppLogger;

import fr.evvizo.android.vvm.VoicemailApp;
import fr.evvizo.android.vvm.customui.activities.CustomUiActionBarActivity;
import fr.evvizo.android.vvm.exception.VvmRuntimeException;
import fr.evvizo.android.vvm.util.FileLogger;
import fr.evvizo.android.vvm.util.PermissionHelper;
import fr.evvizo.android.vvm.util.TelephonyUtils;

import it.iliad.android.vvm.R;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class FirstLaunchActivity extends AppCompatActivity implements LaunchScreenCallback, View.OnClickListener {
    /**
     * Package-visible so that StepLinkSpan logs through it.
     */
    final static AppLogger LOG = AppLogger.forClass(FirstLaunchActivity.class);
    private final static FileLogger APP_LOG = FileLogger.forClass(FirstLaunchActivity.class);

    private ScrollView sv = null;
    private ArrayList<TestLine> testLines;
    private TableLayout tableLayout = null;
    /**
     * Index into testScreens of the step on screen; removing the element at this index shifts the
     * next step into it.
     */
    private int testScreensPosition;
    private int testScreensNok;
    /**
     * Each runner is non-null once its checks have started; showStep starts one only while its
     * field is null, and Retry nulls both.
     */
    private LaunchSequencer mobileTestRunner = null;
    private LaunchSequencer vvmTestRunner = null;
    /**
     * Steps still in play, filled in onCreate from LaunchStep.values(); steps that do not apply
     * are removed as they are reached.
     */
    private ArrayList<LaunchStep> testScreens;
    private Button next_button = null;
    private Button retry_button = null;
    /**
     * iconView and linkText point to the views of the most recent row from addTestLine, so results
     * and information links always go to that row.
     */
    private ImageView iconView = null;
    private TextView linkText = null;
    private TextView title_text = null;
    private TextView text_description = null;
    /**
     * Cleared by a KO_BLOCKING result; while false, onTestsCompleted leaves Next disabled.
     */
    private boolean canGoNext = true;
    /**
     * Cleared by any result other than OK; decides between auto-advance and showing Retry.
     */
    private boolean allTestGOOD = true;
    /**
     * Set from the FORCED_TEST intent extra; makes the wizard run even after a completed run.
     */
    private boolean forcedLaunch = false;
    /**
     * Version code saved by the EXIT step, 0 when the wizard has never completed.
     */
    private int alreadyLaunched = 0;
    /**
     * Progress dialog from showProgressDialog, dismissed and cleared by the next onTestResult.
     */
    private ProgressDialog dialog;
    private final PermissionHelper permissionHelper = new PermissionHelper();
    private SharedPreferences prefs;

    /**
     * Permet d'aller directement à l'étape suivante
     */
    private void goToNextAuto()
    {
        // callOnClick needs API 15; it calls onClick with the Next button, the same path as a tap,
        // and older devices wait for a manual tap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            LOG.debug("goToNextAuto");
            next_button.callOnClick();
        } else {
            LOG.debug("can't goToNextAuto");
        }


    }
    /**
     * Linkify les infos techniques
     * @param text texte analyse
     * @param spanString reference sur le texte
     */
    private void linkifyWords(String text, Spannable spanString, String[] listOfWords )
    {

        // Boundaries are computed on the plain text of the HTML, the same conversion that filled
        // the TextView, so offsets line up with spanString; for "Open settings now" with
        // "settings" listed, the segment 5 to 13 gets a StepLinkSpan. Only list entries that form
        // a single word segment can match.
        BreakIterator breakIterator = BreakIterator.getWordInstance(Locale.FRENCH);
        breakIterator.setText(Html.fromHtml(text).toString());
        int start = breakIterator.first();
        for (int end = breakIterator.next();
             end != BreakIterator.DONE;
             start = end, end = breakIterator.next()) {
            String word = Html.fromHtml(text).toString().substring(start,end);
            for (String theWord: listOfWords)
            {
                if (word.equals(theWord))
                    spanString.setSpan( new StepLinkSpan(this, word), start , end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Declaration order is the wizard order; onCreate copies values() into testScreens.
     */
    private enum LaunchStep {
        WELCOME,
        PERMISSIONS_SHOW,
        PERMISSIONS_ASK,
        DUAL_SIM,
        UNIT,
        VVM_OPTION,
        EXIT
    }

    /**
     * Tints the current row's icon with the given colour and shows or hides its information link;
     * onTestResult hides the link only for OK.
     */
    private void setResultIcon(int iconId, int colorId,int visibility) {
        iconView.setImageResource(iconId);
        iconView.setColorFilter(TelephonyUtils.getColorCompat(this, colorId), PorterDuff.Mode.SRC_IN);
        linkText.setVisibility(visibility);
    }
    /**
     * Affiche les etapes une à une,
     */
    private void showStep(){
        final TelephonyUtils.DualSimStatus dualSimStatus;
        LOG.debug("***** Setup step *****");
        LOG.debug("testScreensPosition = " + testScreensPosition+" testscreens_nok = "+testScreensNok+" cangonext="+canGoNext);
        // testScreensPosition must be a valid index; onClick never moves it past the last step.
        LaunchStep curStep = testScreens.get(testScreensPosition);
        LOG.debug("curStep = " + curStep);
        switch(curStep)
        {
            case WELCOME:
                LOG.verbose("[STEP "+curStep+"] - WELCOME");
                // On a forced run or any run after a completed one, the welcome text is skipped:
                // the step is removed and control falls through to PERMISSIONS_SHOW, which now
                // sits at this index.
                if(forcedLaunch || alreadyLaunched != 0)
                {
                    testScreensNok += 1;
                    testScreens.remove(testScreensPosition);
                }
                else {
                    LOG.debug("startFirstLaunch");
                    title_text.setText(R.string.fl_first_launch);
                    next_button.setEnabled(true);
                    String description = this.getString(R.string.fl_first_launchtext1) + "<br/><br/>";
                    description += this.getString(R.string.fl_first_launchtext2, "Exampletel") +"<br/><br/>";
                    description += getResources().getString(R.string.fl_click_next);
                    this.text_description.setText(Html.fromHtml(description), TextView.BufferType.SPANNABLE);
                    break;
                }
            case PERMISSIONS_SHOW:
                LOG.verbose("[STEP "+curStep+"] - PERMISSIONS_SHOW");
                // Runtime permissions start at API 23; below it the explanation step is removed
                // and control falls through to PERMISSIONS_ASK.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    LOG.debug("Build.VERSION.SDK_INT >= 23, startPermissionsSuite");
                    LOG.debug("[PERMISSIONS] showPermissions");
                    this.title_text.setText(getString(R.string.fl_mobile_permissions));
                    next_button.setEnabled(true);
                    final String description = this.getString(R.string.fl_permissions_without_rock);
                    // LinkMovementMethod is needed for the StepLinkSpans added by linkifyWords to
                    // receive taps.
                    text_description.setMovementMethod(LinkMovementMethod.getInstance());
                    text_description.setText(Html.fromHtml(description), TextView.BufferType.SPANNABLE);
                    linkifyWords(description,(Spannable)text_description.getText(),new String[] {getString(R.string.fl_selected_configure),getString(R.string.fl_selected_manually)});
                    break;
                }
                else {
                    LOG.debug("Build.VERSION.SDK_INT < 23, remove test Permissions");
                    testScreensNok += 1;
                    testScreens.remove(testScreensPosition);
                }
            case PERMISSIONS_ASK:
                LOG.verbose("[STEP "+curStep+"] - PERMISSIONS_ASK");
                // Asks for missing permissions, then checkPermissions enables Next and
                // auto-advances once all are granted; the dialog's answer comes back through
                // onRequestPermissionsResult, and returning from settings re-runs this case
                // through onResume.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    LOG.debug("Build.VERSION.SDK_INT >= 23, startPermissionsSuite");
                    LOG.debug("[PERMISSIONS] startPermissionsSuite");
                    LOG.debug("[PERMISSIONS]  askForPermissions");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        LOG.debug("Permissions needed");
                        if (!permissionHelper.checkPermission(FirstLaunchActivity.this, 0)) {
                            permissionHelper.showPermissionDialog(0, this);
                        }
                    }
                    checkPermissions();
                    break;
                }
                else {
                    LOG.debug("Build.VERSION.SDK_INT < 23, remove test Permissions");
                    testScreensNok += 1;
                    testScreens.remove(testScreensPosition);
                }
            case DUAL_SIM:
                LOG.verbose("[STEP "+curStep+"] - DUAL_SIM and Carrier privileges");
                // Not forced and already completed means onCreate kept the wizard open only
                // because permissions were missing, so past them the main screen opens directly.
                if (!forcedLaunch && alreadyLaunched != 0) {
                    startActivity(new Intent(FirstLaunchActivity.this, CustomUiActionBarActivity.class));
                    finish();
                    return;
                }
                // On API 23 and above the status is fixed to SINGLE_SIM_FREE, so the dual-SIM
                // screen can appear only on older versions.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    dualSimStatus = TelephonyUtils.getDualSimStatus(getApplicationContext());
                } else {
                    dualSimStatus = TelephonyUtils.DualSimStatus.SINGLE_SIM_FREE;
                }
                LOG.debug("DUALSIMSTATE = " + dualSimStatus);

                // Shown only below API 22 when the status is neither single-SIM value; Next stays
                // disabled until the countdown ends.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1 && !(dualSimStatus == TelephonyUtils.DualSimStatus.SINGLE_SIM_NO_FREE || dualSimStatus == TelephonyUtils.DualSimStatus.SINGLE_SIM_FREE)) {
                    LOG.debug("DUALSIM");
                    LOG.debug("startDualSIM");
                    this.title_text.setText("Dual SIM");
                    next_button.setEnabled(false);
                    // Countdown in seconds; the skip_control resource shortens it to 5.
                    int timeToWait = 20;
                    if (getResources().getBoolean(R.bool.skip_control))
                        timeToWait = 5;
                    final String description = getString(R.string.fl_dualsimtext, "Exampletel") + "<b>" + getResources().getString(R.string.fl_click_next) + "</b>";
                    text_description.setMovementMethod(LinkMovementMethod.getInstance());
                    text_description.setText(Html.fromHtml(description), TextView.BufferType.SPANNABLE);
                    linkifyWords(description, (Spannable) text_description.getText(), new String[]{
                            getString(R.string.fl_selected_configured)
                    });
                    LOG.debug("descriptionTest = " + text_description.getText());
                    Timer timer = new Timer();
                    TimerTask task = new ButtonCountdownTask(next_button, timeToWait, timer);
                    // First tick runs at once, then every 1000 ms; with 20 the label goes from 20
                    // down to 1 and Next is enabled about 20 seconds after.
                    timer.schedule(task, 0, 1000);
                    break;
                }


                // No dual-SIM screen needed: remove the step and fall through to UNIT at the same
                // index.
                testScreensNok += 1;
                testScreens.remove(testScreensPosition);
            case UNIT:
                LOG.verbose("[STEP "+curStep+"] - UNIT, mobileTestSuite ="+mobileTestRunner);
                // Starts the mobile checks only while no runner exists, so a resume leaves the
                // results already shown in place.
                if(mobileTestRunner == null) {
                    LOG.debug("startTestSuite");
                    this.title_text.setText(getString(R.string.fl_mobile_title));
                    text_description.setText("");
                    if (mobileTestRunner == null) {
                        next_button.setEnabled(false);
                        // Flags and rows are reset so that results from an earlier sequence do not
                        // block Next or suppress auto-advance.
                        canGoNext = true;
                        allTestGOOD = true;
                        testLines = new ArrayList<>();
                        mobileTestRunner = new LaunchSequencer(this, this, LaunchSequencer.LaunchMode.MOBILE);
                        mobileTestRunner.start();
                    }
                }
                break;
            case VVM_OPTION:
                LOG.verbose("[STEP "+curStep+"] - VVM_OPTION");
                LOG.debug("startVVMOption");
                text_description.setText("");
                this.title_text.setText(getString(R.string.fl_vvm_option));
                // Same single-start rule as UNIT, for the voicemail-option checks.
                if (vvmTestRunner == null) {
                    next_button.setEnabled(false);
                    canGoNext = true;
                    allTestGOOD = true;
                    testLines = new ArrayList<>();
                    vvmTestRunner = new LaunchSequencer(this, this, LaunchSequencer.LaunchMode.VVM_STATUS);
                    vvmTestRunner.start();
                }
                break;
            case EXIT:
                // Paramètres à appliquer pour ne plus avoir à exécuter les premiers tests
                int versionCode = 0;
                try {
                    versionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
                } catch (Exception e) {
                    LOG.error("", e);
                }
                VoicemailApp.createAppFileTree(this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(getString(R.string.sharedpref_firstlaunchdisplayed), versionCode);
                editor.apply();

                Intent myIntent = new Intent(FirstLaunchActivity.this, CustomUiActionBarActivity.class);
                startActivity(myIntent);
                finish();
            // EXIT falls through into this break.
            default:
                break;
        }

    }


    private void checkPermissions() {
        // Next is enabled only when every permission of group 0 is granted, and then the wizard
        // moves on without a tap.
        final boolean ok = permissionHelper.areAllPermissionsGranted(getApplicationContext(), 0);
        LOG.debug("testPermissions, permissions are granted ? permOk = " + ok);
        next_button.setEnabled(ok);
        if (ok) {
            goToNextAuto();
        }
    }

    /**
     * Callback qui doit être exécute lorsque les tests sont terminés
     */
    @Override
    public void onTestsCompleted () {
        LOG.debug("CALLBACKEND");
        // Auto-advances only when every result was OK; otherwise Retry appears and the user
        // decides.
        if (allTestGOOD) {
            LOG.debug("============> ALL TEST OK :) go to next auto");
            retry_button.setVisibility(View.GONE);
            goToNextAuto();
        }
        else{
            LOG.debug("============> NOT ALL TEST OK :( ");
            retry_button.setVisibility(View.VISIBLE);
        }
        // Next follows canGoNext, so a KO_BLOCKING result keeps it disabled until a Retry run
        // resets the flag.
        if(canGoNext)
            next_button.setEnabled(true);
        else
            next_button.setEnabled(false);




    }

    /**
     * Callback qui doit être exécutée pour ajouter le résultat d'un test
     *
     * @param result Le résultat du test
     */
    @Override
    public void onTestResult(TestReport.TestStatus result) {
        LOG.debug("callbackUIResult result=" + result);
        // Needs a prior addTestLine: on an empty list get(size - 1) throws
        // IndexOutOfBoundsException.
        TestLine testLine = this.testLines.get(this.testLines.size() - 1);
        // A progress dialog shown through showProgressDialog is dismissed once a result arrives.
        if (dialog == null) {
            LOG.debug("Dialog is null, don't have to dismiss");
        }
        else {
            dialog.dismiss();
            this.dialog = null;
            LOG.debug("Dismiss dialog");
        }

        // One non-OK result clears allTestGOOD for the rest of the sequence.
        if(result != TestReport.TestStatus.OK)
            allTestGOOD = false;


        iconView.setVisibility(View.VISIBLE);
        switch(result)
        {
            case OK:
                setResultIcon(R.drawable.ic_check_black_24dp, R.color.blue_duck,View.GONE);
                break;
            case KO_BLOCKING:
                // Besides the red icon, blocks Next for this sequence through canGoNext.
                canGoNext = false;
                setResultIcon(R.drawable.ic_error_black_24dp, R.color.free_red,View.VISIBLE);
                break;
            case INFORMATION:
                setResultIcon(R.drawable.ic_info_black_24dp, R.color.free_mid_grey,View.VISIBLE);
                break;
            case KO_NON_BLOCKING:
                setResultIcon(R.drawable.ic_warning_black_24dp, R.color.holo_orange_light,View.VISIBLE);
                break;
            // Covers UNKOWN, with a neutral icon.
            default:
                setResultIcon(R.drawable.ic_sentiment_neutral_black_24dp, R.color.free_mid_grey,View.VISIBLE);
        }
    }

    @Override
    public void onShowInformation(AppCompatDialog dialog) {
        // A dialog turns the current row's link into underlined information text, opens the dialog
        // at once and reopens it on each tap of the link; a null dialog blanks the link.
        if (dialog != null) {
            try {
                // Afficher le lien cliquable pour afficher la popup
                SpannableString ss = new SpannableString(getResources().getString(R.string.fl_vvm_information));
                ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
                linkText.setText(ss);

                dialog.show();
                // Looked up after show(), and skipped when the dialog has no message view, so
                // links in the message become tappable.
                TextView textView = dialog.findViewById(android.R.id.message);
                if (textView != null) {
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                }

                // Listener de click
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.show();
                        TextView textView = dialog.findViewById(android.R.id.message);
                        if (textView != null) {
                            textView.setMovementMethod(LinkMovementMethod.getInstance());
                        }
                    }
                };

                // Assigner le listener au lien
                linkText.setOnClickListener(listener);
            }
            catch (IllegalStateException e) {
                // A failure while showing is only logged; the link text set above stays.
                APP_LOG.debug("IllegalStateException FirstLaunchActivity " + e.getMessage());
            }
        } else {
            linkText.setText("");
        }
    }


    @Override
    public void scrollToBottom(int pos) {
        // pos is ignored; the view always scrolls to its end.
        sv.fullScroll(ScrollView.FOCUS_DOWN);
    }

    @Override
    public void onClick(View v) {
        // Only Next and Retry use this listener; any other view id throws VvmRuntimeException.
        switch (v.getId()) {
            case R.id.buttonNext:
                LOG.debug("NEXT... " + testScreensPosition);
                LOG.debug("removeLayout");
                // Clears the previous step's test rows before the next step is shown.
                tableLayout.removeAllViews();
                next_button.setEnabled(false);
                // The index stops at the last step, so a Next while on EXIT runs EXIT again
                // instead of going out of range.
                if(testScreensPosition < (testScreens.size()-1))
                    testScreensPosition += 1;
                if(testScreensPosition > 0)
                    next_button.setVisibility(View.VISIBLE);
                showStep();
                break;
            case R.id.buttonRetry:
                LOG.debug("RETRY... " + testScreensPosition);
                // Nulling both runners lets showStep start the current step's checks again.
                mobileTestRunner = null;
                vvmTestRunner = null;
                showStep();
                break;
            default:
                throw new VvmRuntimeException("Unknown id" + v.getId());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LOG.debug("ON CREATE " + String.format(Locale.US, "Running %s flavor on %s build type.",
                "italyPlaystore", "release"));
        this.setTitle(this.getString(R.string.fl_vvm_configuration));

        Intent intent = this.getIntent();
        Bundle data = null;
        if (intent != null) {
            // Determine si les tests doivent etre rejoués
            data = intent.getExtras();

        }
        // False when the extra is absent or the intent has no extras.
        this.forcedLaunch = data != null && data.getBoolean("FORCED_TEST");

        this.prefs = PreferenceManager.getDefaultSharedPreferences(FirstLaunchActivity.this);
        // Defaults to 0, meaning the wizard never completed.
        this.alreadyLaunched = prefs.getInt(getString(R.string.sharedpref_firstlaunchdisplayed), 0);
        LOG.debug("forcedLaunch =" + forcedLaunch + " alreadyLaunched=" + alreadyLaunched);

        // The wizard is skipped only when permission group 0 is granted, the run is not forced and
        // a version code has been saved.
        if (permissionHelper.checkPermission(FirstLaunchActivity.this, 0) && !forcedLaunch && alreadyLaunched != 0) {
            LOG.debug("Tests already passed, exit to main activity.");
            Intent myIntent = new Intent(FirstLaunchActivity.this, CustomUiActionBarActivity.class);
            startActivity(myIntent);
            finish();
            return;
        } else {
            LOG.debug("LET'S DO SOME TESTS");
        }

        this.setContentView(R.layout.first_launch_activity);

        this.sv = findViewById(R.id.scrollDetails);
        this.title_text = findViewById(R.id.title_section);
        TextView appOverlineText = findViewById(R.id.app_overline);

        this.next_button = findViewById(R.id.buttonNext);
        this.next_button.setOnClickListener(this);
        this.retry_button = findViewById(R.id.buttonRetry);
        this.retry_button.setOnClickListener(this);

        this.tableLayout = findViewById(R.id.tableLayout);
        this.text_description = findViewById(R.id.descriptionTest);
        // Display app version
        appOverlineText.setText(getString(R.string.app_name) + " 4.2.3");
        // The list starts with every step in declaration order at index 0; showStep first runs
        // from onResume, after these views are bound.
        testScreens = new ArrayList<>();
        Collections.addAll(testScreens, LaunchStep.values());
        testScreensPosition = 0;
        testScreensNok = 0;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        LOG.debug("dialog onRequestPermissionsResult " + requestCode);
        // Only request code 0 is handled: each result is logged, then checkPermissions decides on
        // Next and auto-advance.
        switch (requestCode) {
            case 0: {
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    boolean isGranted = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
                    LOG.debug(permission + " isGranted=" + isGranted + " grantResults[i]=" + grantResults[i]);
                }

                checkPermissions();
                return;
            }
        }
    }

    /**
     * Counts down on Next. With 20 the label shows "(20)" down to "(1)", then at 0 it shows the
     * plain label, the button is enabled and the timer, with its thread, is cancelled.
     */
    private class ButtonCountdownTask extends TimerTask {
        private final Button button;
        private int secondsLeft;
        private final Timer timer;
        ButtonCountdownTask(Button button, int secondsLeft, Timer timer) {
            this.button = button;
            this.secondsLeft = secondsLeft;
            this.timer = timer;
        }
        @Override
        public void run() {
            // Button changes, the decrement and the stop run on the UI thread, because run() is
            // called on the Timer thread.
            FirstLaunchActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    button.setText(FirstLaunchActivity.this.getString(R.string.fl_next) + " (" + secondsLeft + ")");
                    if (secondsLeft == 0) {
                        button.setText(R.string.fl_next);
                        button.setEnabled(true);
                        timer.cancel();
                    }
                    // Decremented after the check, so the value shown and tested is the one before
                    // this tick.
                    secondsLeft--;
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate and returns from settings
        // or permission screens; the runner checks in showStep keep running checks from
        // restarting.
        this.showStep();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Ajoute une ligne de test (libellé + icône de résultat) au tableau des tests
     *
     * @param stringId Identifiant du libellé du test
     */
    @Override
    public void addTestLine(int stringId) {
        LOG.debug("addTestLine text=" + stringId);

        // Inflated without a parent, then appended to the table; the tag holds the label id.
        TableRow tableRow = (TableRow) View.inflate(this, R.layout.first_launch_table_row, null);
        tableRow.setTag(stringId);

        // Libellé de test
        TextView stepText = tableRow.findViewById(R.id.textStep);
        stepText.setText(stringId);

        // Icône de résultat
        iconView = tableRow.findViewById(R.id.resultStep);
        // A grey check marks the test as pending until onTestResult recolours it.
        iconView.setImageResource(R.drawable.ic_check_black_24dp);
        iconView.setColorFilter(TelephonyUtils.getColorCompat(this, R.color.free_grey), PorterDuff.Mode.SRC_IN);

        // Texte
        TextView textView = tableRow.findViewById(R.id.linkStep);
        textView.setText("");
        linkText = textView;

        this.tableLayout.addView(tableRow);

        // Récupérer la référence sur le dernier testLine
        TestLine testLine = new TestLine(tableRow, TestReport.TestStatus.UNKOWN);
        // testLines is created by the UNIT or VVM_OPTION step before its sequencer starts, so it
        // is non-null here.
        this.testLines.add(testLine);
    }

    /**
     * Affiche la boîte de dialogue de progression (si non nulle)
     *
     * @param progressDialog La boîte de dialogue de progression
     */
    @Override
    public void showProgressDialog(ProgressDialog progressDialog) {

            // Showing a dialog for a destroyed or finishing activity can fail, so it is dropped
            // then; isDestroyed needs API 17, and older versions fall back to isFinishing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (isDestroyed()) {
                    return;
                }
            } else {
                if (isFinishing()) {
                    return;
                }
            }
            if (progressDialog != null) {
                // Kept so the next onTestResult can dismiss it.
                this.dialog = progressDialog;
                this.dialog.show();
            }


    }


}
