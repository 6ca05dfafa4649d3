package fr.evvizo.android.vvm.customui.launchscreens;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;

import app.log.AppLogger;

import fr.evvizo.android.vvm.customui.launchscreens.devicechecks.BatteryOptimisationCheck;
import fr.evvizo.android.vvm.customui.launchscreens.devicechecks.ExternalStorageTest;
import fr.evvizo.android.vvm.customui.launchscreens.devicechecks.MobileDataCheck;
import fr.evvizo.android.vvm.customui.launchscreens.devicechecks.NetworkSelectionCheck;
import fr.evvizo.android.vvm.customui.launchscreens.devicechecks.PermissionsCheck;
import fr.evvizo.android.vvm.customui.launchscreens.devicechecks.SimOperatorTest;
import fr.evvizo.android.vvm.customui.launchscreens.devicechecks.WriteSettingsCheck;
import fr.evvizo.android.vvm.customui.launchscreens.devicechecks.CleanMasterTest;
import fr.evvizo.android.vvm.customui.launchscreens.vvmchecks.VvmOptionTest;
import fr.evvizo.android.vvm.customui.launchscreens.vvmchecks.VvmStatusTest;

import it.iliad.android.vvm.R;

import java.util.ArrayList;

/**
 * Performs a series of checks and report the state.
 */
public class LaunchSequencer {

    private static final AppLogger log = AppLogger.forClass(LaunchSequencer.class);

    private LaunchScreenCallback listener;
    private Activity activity;

    /**
     * Index of the next check to start. Only onPostExecute advances it, on the UI thread; setting
     * it to checks.size() ends the sequence.
     */
    private int currentIndex = 0;
    private int delayMillis = 1000;
    private LaunchMode mode = null;

    private Handler handler;
    private ArrayList<TestReport> checks;

    /**
     * Runs every delayMillis on the handler's thread and re-posts itself while checks remain. An
     * AsyncTask keeps status RUNNING until its onPostExecute has returned, so a new task is
     * created only after currentIndex has moved on.
     */
    private Runnable pollTask = new Runnable() {
        CheckStepTask task = null;

        // A new check only starts once the previous one is no longer running.
        @Override
        public void run() {
            if (currentIndex < checks.size() && ((task == null) || (task.getStatus() != AsyncTask.Status.RUNNING))) {
                listener.scrollToBottom(currentIndex);
                task = new CheckStepTask(currentIndex);
                task.execute();
            }
            // Polling stops once currentIndex reaches checks.size(). With an empty list, as for
            // VVM_GREETINGS, no task runs and onTestsCompleted is never called.
            if (currentIndex < checks.size())
                handler.postDelayed(pollTask, delayMillis);
        }
    };

    /**
     * Create an instance
     *
     * @param activity The activity used to build the checks.
     * @param listener Receives events for each step. As long as these events
     *                 are received, the UI can be updated in real time or
     *                 the steps logged.
     * @param mode     Selects the checks to perform.
     */
    public LaunchSequencer(final Activity activity, LaunchScreenCallback listener, LaunchMode mode) {
        this.mode = mode;
        this.listener = listener;
        this.activity = activity;

        if (!activity.getResources().getBoolean(R.bool.skip_control)) {
            delayMillis = 10;
        } else {
            delayMillis = 10;
        }

        // Handler() binds to the calling thread's looper, so pollTask runs on the thread that
        // built the sequencer, which must have a looper.
        handler = new Handler();

        // Create a list for the checks to perform
        checks = new ArrayList<>();
        // The order in the list is the order in which the checks run.
        switch (this.mode) {
            case MOBILE:
                checks.add(new PermissionsCheck(activity));
                checks.add(new WriteSettingsCheck(activity));
                // Constructed here but appended last, so battery optimisation is checked after
                // network selection.
                BatteryOptimisationCheck batteryOptimisationCheck = new BatteryOptimisationCheck(activity);
                checks.add(new SimOperatorTest(activity));

                checks.add(new MobileDataCheck(activity));

                checks.add(new ExternalStorageTest(activity));
                checks.add(new NetworkSelectionCheck(activity));
                checks.add(batteryOptimisationCheck);
                break;
            case VVM_GREETINGS:
                break;
            case VVM_STATUS:
                checks.add(new VvmStatusTest(activity));
                checks.add(new VvmOptionTest(activity));
                break;
            case CUSTOMUI:
                checks.add(new PermissionsCheck(activity));
                checks.add(new WriteSettingsCheck(activity));
                checks.add(new SimOperatorTest(activity));

                checks.add(new MobileDataCheck(activity));

                checks.add(new ExternalStorageTest(activity));
                checks.add(new NetworkSelectionCheck(activity));
                checks.add(new VvmStatusTest(activity));
                checks.add(new CleanMasterTest(activity));
                checks.add(new BatteryOptimisationCheck(activity));
                break;
        }
    }

    /**
     * Schedule the sequence to run until completed.
     */
    public void start() {
        handler.post(pollTask);
    }

    /**
     * A check task realizes each check sequentially
     */
    private class CheckStepTask extends AsyncTask {

        int index;

        public CheckStepTask(int index) {
            this.index = index;
        }

        /**
         * Override this method to perform a computation on a background thread. The
         * specified parameters are the parameters passed to {@link #execute}
         * by the caller of this task.
         * <p/>
         * This method can call {@link #publishProgress} to publish updates
         * on the UI thread.
         *
         * @param params The parameters of the task.
         * @return A result, defined by the subclass of this task.
         * @see #onPreExecute()
         * @see #onPostExecute
         * @see #publishProgress
         */
        @Override
        protected TestReport.TestStatus doInBackground(Object[] params) {
            // Runs off the UI thread, so a blocking check such as the wait of up to 10 seconds in
            // NetworkSelectionCheck does not freeze the screen.
            log.info("DIB " + index);

            // A check advised NO_GO is skipped and reported as OK
            if (checks.get(index).getAdvice() == TestReport.TestAdvice.NO_GO)
                return TestReport.TestStatus.OK;

            return checks.get(index).getStatus();
        }

        /**
         * Runs on the UI thread after {@link #doInBackground}. The
         * specified result is the value returned by {@link #doInBackground}.
         * <p/>
         * This method won't be invoked if the task was cancelled.
         *
         * @param result The result of the operation computed by {@link #doInBackground}.
         * @see #onPreExecute
         * @see #doInBackground
         * @see #onCancelled(Object)
         */
        @Override
        protected void onPostExecute(Object result) {

            // A check advised NO_GO always arrives here as OK.
            TestReport.TestStatus tResult = (TestReport.TestStatus) result;

            log.debug("ONPOSTEXEC : " + index + " / " + checks.size());

            // A check advised NO_GO only reports its result, without information dialog
            if (checks.get(index).getAdvice() == TestReport.TestAdvice.NO_GO)
                listener.onTestResult(tResult);
            else {
                listener.onTestResult(tResult);

                switch (tResult) {
                    case OK:
                        listener.onShowInformation(null);
                        break;

                    case KO_NON_BLOCKING:
                    case KO_BLOCKING:
                    case UNKOWN:
                        // If the check returns one of these we show a dialog with some info
                        listener.onShowInformation(checks.get(index).getInformationDialog());
                        break;

                    default:
                        listener.onShowInformation(null);
                        break;
                }
            }

            // Bump to next check
            currentIndex++;

            // A blocking failure jumps to the end. For example, with 8 checks and a failure at
            // index 2, currentIndex becomes 8, pollTask stops re-posting and onTestsCompleted
            // still fires once.
            if (tResult == TestReport.TestStatus.KO_BLOCKING) {
                // Early exit if the check is of blocking type
                currentIndex = checks.size();
            }

            // Notify the listener when the sequence is completed
            if (currentIndex == checks.size())
                listener.onTestsCompleted();
        }

        /**
         * Runs on the UI thread before {@link #doInBackground}.
         *
         * @see #onPostExecute
         * @see #doInBackground
         */
        @Override
        protected void onPreExecute() {
            log.debug("ONPREEXEC : " + index + " - " + activity.getString(checks.get(index).getTestStringId()));
            // Runs on the UI thread before doInBackground, so the check's line appears, and a
            // GO_LONG progress dialog is shown, before its status is computed.
            TestReport.TestAdvice tAdvice = checks.get(index).getAdvice();

            log.info("onPreExecute : " + listener + " - " + checks + " - " + index);
            listener.addTestLine(checks.get(index).getTestStringId());

            if (tAdvice == TestReport.TestAdvice.GO_LONG) {
                listener.showProgressDialog(checks.get(index).getDialog());
            }
        }
    }

    public enum LaunchMode {
        MOBILE,
        VVM_STATUS,
        VVM_GREETINGS,
        CUSTOMUI
    }
}
