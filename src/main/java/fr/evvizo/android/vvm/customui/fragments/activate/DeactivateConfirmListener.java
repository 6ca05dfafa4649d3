/*
 * Runs when the user confirms deactivation: it replaces any earlier deactivation request with a
 * new one-time DeactivationWorker request, watches that request's state, enqueues it, and stores
 * the time of the request in shared preferences. Until a FAILED state arrives, or the fragment
 * redraws its buttons, the deactivate button stays disabled and the spinner stays visible.
 */
package fr.evvizo.android.vvm.customui.fragments.activate;

import static fr.evvizo.android.vvm.customui.fragments.activate.ActivateFragment.appLogger;
import static fr.evvizo.android.vvm.customui.fragments.activate.ActivateFragment.logger;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;

import androidx.lifecycle.Observer;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;

import fr.evvizo.android.vvm.work.state.DeactivationWorker;

import it.iliad.android.vvm.R;

import java.util.concurrent.TimeUnit;

class DeactivateConfirmListener implements DialogInterface.OnClickListener {
    /**
     * Gives access to the context, views, listener and preferences of the fragment that built the
     * dialog.
     */
    final ActivateFragment fragment;

    DeactivateConfirmListener(ActivateFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        appLogger.debug("deactivateVVM");

        WorkManagerImpl workManager = WorkManagerImpl.getInstance(fragment.getContext());
        // Cancels every earlier request carrying this tag, so the KEEP policy below does not keep
        // an older request instead of the new one.
        workManager.cancelAllWorkByTag("TAG_DEACTIVATION_WORKER");
        final OneTimeWorkRequest deactivateRequest = new OneTimeWorkRequest.Builder(DeactivationWorker.class)
                .addTag("TAG_DEACTIVATION_WORKER")
                .setInitialDelay(1, TimeUnit.SECONDS)
                .build();
        // The observer is tied to the fragment's view lifecycle, so updates stop once that view is
        // destroyed.
        workManager.getWorkInfoByIdLiveData(deactivateRequest.getId())
                .observe(fragment.getViewLifecycleOwner(), new Observer<WorkInfo>() {
                    @Override
                    public void onChanged(WorkInfo workInfo) {
                        logger.debug("onChanged workInfo" + workInfo);

                        // Before the request is enqueued, no work with this id exists, so the
                        // LiveData may first deliver null.
                        if (workInfo == null)
                            logger.debug("workInfo is null");
                        else {
                            logger.debug("ELSE workInfo.getState()" + workInfo.getState());
                            // Only FAILED is handled. Other states leave the button disabled and
                            // the spinner showing.
                            switch (workInfo.getState()) {
                                case FAILED:
                                    logger.debug("case FAILED");
                                    // When present, this worker output fills the
                                    // too_recent_activation snack. In either case the button and
                                    // spinner are restored afterwards.
                                    String wait = workInfo.getOutputData().getString("WAIT_DEACTIVATE_MVV");
                                    if (wait == null) {
                                        logger.debug("wait is null, other failed than too refresh");
                                    } else {
                                        logger.debug("snack time to wait");
                                        fragment.getListener().showSnackBar(fragment.getString(R.string.too_recent_activation, wait));
                                    }
                                    fragment.deactivateButton.setEnabled(true);
                                    fragment.progressBar.setVisibility(View.GONE);
                                    break;
                            }
                        }

                    }
                });

        // The unique work name is the same string as the tag that is cancelled above.
        workManager.enqueueUniqueWork("TAG_DEACTIVATION_WORKER", ExistingWorkPolicy.KEEP, deactivateRequest);
        fragment.deactivateButton.setEnabled(false);
        fragment.progressBar.setVisibility(View.VISIBLE);
        SharedPreferences.Editor editor = fragment.preferences.edit();
        fragment.getListener().showSnackBar(fragment.getString(R.string.deactivate_run));
        // Stored in whole seconds: integer division drops the milliseconds, so 12,345 ms is saved
        // as 12.
        editor.putLong("desactivation_ts", System.currentTimeMillis() / 1000);
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();
    }
}
