/*
 * Runs when the user confirms activation: it asks the app to schedule activation, replaces any
 * earlier activation request with a new one-time ActivationWorker request, watches that request's
 * state, and enqueues it. Until a FAILED state arrives, or the fragment redraws its buttons, the
 * activate button stays disabled and the spinner stays visible. It reaches into the fragment's
 * package-private button, progress bar and listener.
 */
package fr.evvizo.android.vvm.customui.fragments.activate;

import static fr.evvizo.android.vvm.customui.fragments.activate.ActivateFragment.logger;

import android.content.DialogInterface;
import android.view.View;

import androidx.lifecycle.Observer;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;

import fr.evvizo.android.vvm.VoicemailApp;
import fr.evvizo.android.vvm.work.state.ActivationWorker;

import it.iliad.android.vvm.R;

import java.util.concurrent.TimeUnit;

class ActivateConfirmListener implements DialogInterface.OnClickListener {
    /**
     * Gives access to the context, views and listener of the fragment that built the dialog.
     */
    final ActivateFragment fragment;

    ActivateConfirmListener(ActivateFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        VoicemailApp.scheduleActivation();

        WorkManagerImpl workManager = WorkManagerImpl.getInstance(fragment.getContext());
        // Cancels every earlier request carrying this tag, so the KEEP policy below does not keep
        // an older request in place of the new one.
        workManager.cancelAllWorkByTag("TAG_ACTIVATION_WORKER");

        // The worker starts no sooner than one second after the request is enqueued. The tag
        // matches the unique work name used when enqueueing.
        final OneTimeWorkRequest activateRequest = new OneTimeWorkRequest.Builder(ActivationWorker.class)
                .addTag("TAG_ACTIVATION_WORKER")
                .setInitialDelay(1, TimeUnit.SECONDS)
                .build();

        // The observer follows the fragment's view lifecycle. Only FAILED is handled: it restores
        // the button and spinner, and if the worker output has WAIT_ACTIVATE_MVV it shows that wait.
        workManager.getWorkInfoByIdLiveData(activateRequest.getId())
                .observe(fragment.getViewLifecycleOwner(), new Observer<WorkInfo>() {
                    @Override
                    public void onChanged(WorkInfo workInfo) {
                        logger.debug("onChanged workInfo" + workInfo);

                        // The LiveData is observed before the request is enqueued, so it can first
                        // deliver null while no work with this id exists yet.
                        if (workInfo == null)
                            logger.debug("workInfo is null");
                        else {
                            logger.debug("ELSE workInfo.getState()" + workInfo.getState());

                            switch (workInfo.getState()) {
                                case FAILED:
                                    fragment.activateButton.setEnabled(true);
                                    fragment.progressBar.setVisibility(View.GONE);
                                    // For example, if the worker puts "3" under this key,
                                    // too_recent_deactivation is formatted with "3". Without the
                                    // key, only the button and spinner are restored.
                                    String wait = workInfo.getOutputData().getString("WAIT_ACTIVATE_MVV");
                                    if (wait == null) {
                                        logger.debug("wait is null, other failed than too refresh");
                                    } else {
                                        logger.debug("snack time to wait");
                                        fragment.getListener().showSnackBar(fragment.getString(R.string.too_recent_deactivation, wait));
                                    }
                                    break;
                            }
                        }
                    }
                });

        workManager.enqueueUniqueWork("TAG_ACTIVATION_WORKER", ExistingWorkPolicy.KEEP, activateRequest);
        fragment.activateButton.setEnabled(false);
        fragment.progressBar.setVisibility(View.VISIBLE);
        fragment.getListener().showSnackBar(fragment.getString(R.string.activate_run));
    }
}
