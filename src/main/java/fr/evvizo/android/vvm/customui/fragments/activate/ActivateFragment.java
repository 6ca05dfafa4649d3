/*
 * Screen that shows whether the line is activated and lets the user start activation or
 * deactivation. setupActivationButton derives that state from the stored account: no account, or
 * one without an IMAP user name, counts as not activated. Each button opens a confirmation dialog
 * whose yes listener enqueues background work and changes this fragment's package-private button,
 * progress bar and preferences fields. A local REFRESH_UI broadcast, received only while the
 * fragment is resumed, re-runs setupActivationButton so the buttons follow later changes to the
 * account.
 */
package fr.evvizo.android.vvm.customui.fragments.activate;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.log.AppLogger;
import fr.evvizo.android.vvm.VoicemailApp;
import fr.evvizo.android.vvm.customui.fragments.base.InteractionFragment;
import fr.evvizo.android.vvm.dependency.DependencyResolver;
import fr.evvizo.android.vvm.m.AccountInfo;
import fr.evvizo.android.vvm.util.AccountStoreWrapper;
import fr.evvizo.android.vvm.util.FileLogger;
import it.iliad.android.vvm.R;

public class ActivateFragment extends InteractionFragment implements View.OnClickListener {

    /**
     * Package-private so the confirm listeners can import both loggers statically.
     */
    static final AppLogger logger = AppLogger.forClass(ActivateFragment.class);
    static final FileLogger appLogger = FileLogger.forClass(VoicemailApp.class);
    private TextView activationTextView;
    /**
     * These four fields are package-private because the confirm listeners read and change them
     * after the dialog closes.
     */
    SharedPreferences preferences;
    Button activateButton;
    Button deactivateButton;
    ProgressBar progressBar;
    /**
     * Set in onCreateView before setupActivationButton first runs, since that method dereferences
     * it on every call.
     */
    private AccountStoreWrapper accountRepository = null;
    private BroadcastReceiver uiRefreshReceiver;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scoped to the hosting activity, so fragments of that activity asking the same provider
        // share one instance.
        ActivateViewModel viewModel = new ViewModelProvider(requireActivity()).get(ActivateViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activate_fragment, container, false);

        // Default shared preferences of the application. DeactivateConfirmListener writes its
        // timestamp here.
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        activationTextView = view.findViewById(R.id.TextViewActivationText);
        activateButton = view.findViewById(R.id.activate_mvv);
        deactivateButton = view.findViewById(R.id.deactivate_mvv);
        activateButton.setOnClickListener(this);
        deactivateButton.setOnClickListener(this);
        progressBar = view.findViewById(R.id.indeterminateBar);

        accountRepository = DependencyResolver.getInstance().getAccountStore();

        // Without READ_PHONE_STATE the buttons keep their layout state until a REFRESH_UI
        // broadcast calls setupActivationButton.
        if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
            setupActivationButton();


        // Created once per view. It is registered in onResume and unregistered in onPause with
        // LocalBroadcastManager, so only broadcasts sent within this app's process reach it.
        uiRefreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                logger.debug("broadcastReceiverUI RECEIVE !");
                setupActivationButton();
            }
        };
        return view;
    }

    /**
     * Reads the account again on each call, so the buttons reflect the store at the moment of the
     * call. An account that has no IMAP user name takes the not-activated branch exactly as a
     * missing account does.
     */
    public void setupActivationButton() {


        logger.debug("setupActivationButton");
        AccountInfo account = accountRepository.getAccount();

        // For example, a stored account whose IMAP user name is null still shows the activate
        // button and hides the deactivate button.
        if (account == null || account.getImapUserName() == null) {
            // Line state is "not activated"
            logger.debug("no account");
            // activate button is visible
            activateButton.setVisibility(View.VISIBLE);
            // deactivate button is invisible
            deactivateButton.setVisibility(View.GONE);
            // set text to "activate" message
            activationTextView.setText(R.string.customui_option_activation_on_text);


            // The tag string must match the tag and unique work name that ActivateConfirmListener
            // gives its request.
            if (VoicemailApp.isActivationPending("TAG_ACTIVATION_WORKER")) {
                // An activation work is scheduled
                logger.debug("work scheduled");
                // disable activate button while the work is pending
                activateButton.setEnabled(false);
                // set spinner visible
                progressBar.setVisibility(View.VISIBLE);

            } else {
                //Line state is "not activated" and activateWork is finished
                logger.debug("no work scheduled");
                // set activate button to "enabled"
                activateButton.setEnabled(true);
                // set spinner invisible
                progressBar.setVisibility(View.GONE);

            }

        } else {
            // We have an account info so we deduct Line state is "activated"
            logger.debug("account");
            // set spinner invisible
            progressBar.setVisibility(View.GONE);
            // activate button is invisible because line already activated
            activateButton.setVisibility(View.GONE);
            // deactivate button is enabled
            deactivateButton.setEnabled(true);
            // It is now visible
            deactivateButton.setVisibility(View.VISIBLE);
            // set text to deactivation message
            activationTextView.setText(getString(R.string.customui_option_activation_off_text, "401"));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must pair with the registration in onResume, and the same receiver instance is passed to
        // both.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(uiRefreshReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(uiRefreshReceiver, new IntentFilter("REFRESH_UI"));
    }

    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder;
        // Each click builds a fresh dialog. The yes listeners keep this fragment so they can
        // update its controls once the work reports back.
        switch (v.getId()) {
            case R.id.activate_mvv:
                builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getContext().getString(R.string.activate_ask));
                builder.setMessage(getContext().getString(R.string.customui_option_activation_on_text));
                builder.setPositiveButton(getContext().getString(R.string.dialog_button_yes), new ActivateConfirmListener(this));
                builder.setNegativeButton(getContext().getString(R.string.dialog_button_no), new ActivateCancelListener(this));
                builder.create()
                        .show();
                break;
            case R.id.deactivate_mvv:
                builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getContext().getString(R.string.deactivate_ask));
                // Uses the same fixed argument "401" as the activated-state text in
                // setupActivationButton, so the two texts stay matched only if both calls are
                // edited together.
                builder.setMessage(getContext().getString(R.string.customui_option_activation_off_text, "401"));
                builder.setPositiveButton(getContext().getString(R.string.dialog_button_yes), new DeactivateConfirmListener(this));
                builder.setNegativeButton(getContext().getString(R.string.dialog_button_no), new DeactivateCancelListener(this));
                builder.create()
                        .show();
                break;
        }
    }

}
