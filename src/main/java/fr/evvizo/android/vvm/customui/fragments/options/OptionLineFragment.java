/*
 * Shows a line options screen where the user turns two line services on or off by dialing a
 * service code. onCreateView builds the two option labels and wires each row to showActivateDialog
 * with its own code: 43 for the double-call row and 31 for the hide-number row.
 * activateSelectedListener passes the tapped index and that code to dialActivationCode.
 * dialActivationCode turns index 0 into a deactivation string and any other index into an
 * activation string, then starts a call with it.
 */
package fr.evvizo.android.vvm.customui.fragments.options;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import it.iliad.android.vvm.R;

public class OptionLineFragment extends Fragment {

    static final app.log.AppLogger LOG = app.log.AppLogger.forClass(OptionLineFragment.class);

    private LinearLayout doubleCallLayout;
    /**
     * Index-aligned with activateOptions: 0 is deactivate and 1 is activate.
     */
    int[] activateValues;
    private String[] activateOptions;
    int activationState;
    private LinearLayout hideNumberLayout;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final View rootView =  inflater.inflate(R.layout.fragment_option_line, container, false);


        // Built here rather than in onCreate, so the labels are fetched again for each new view.
        activateOptions = new String[]{getString(R.string.deactivate), getString(R.string.activate)};
        activateValues = new int[]{0, 1};

        doubleCallLayout = rootView.findViewById(R.id.doubleCallLayout);
        doubleCallLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showActivateDialog(OptionLineFragment.this, getString(R.string.ask_double_calls), activateOptions, 43);
            }
        });
        hideNumberLayout = rootView.findViewById(R.id.hideNumberLayout);
        hideNumberLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showActivateDialog(OptionLineFragment.this, getString(R.string.ask_hide_number), activateOptions, 31);
            }
        });

        return rootView;
    }

    /**
     * Show dialog to activate or deactivate a line service
     * @param fragment the fragment of the containing activity
     * @param title the title of the dialog
     * @param texts values to choose
     * @param actionCode the service code to dial
     */
    static void showActivateDialog(final OptionLineFragment fragment, String title, String[] texts, final int actionCode) {
        LOG.debug("showActivateDialog");
        // Reset to 0 at each opening, before any choice is made.
        fragment.activationState = 0;
        final Context context = fragment.getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setNegativeButton(fragment.getString(R.string.dialog_button_cancel), new OptionLineCloseListener(fragment));
        // actionCode is captured by the choice listener, so one dialog builder serves both rows.
        builder.setItems(texts, new OptionLineChoiceListener(fragment, actionCode));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Click on "cancel" in dialog.
     */
    private static class cancelListener implements DialogInterface.OnClickListener {

        private final OptionLineFragment fragment;

        private cancelListener(OptionLineFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(DialogInterface dialog, int id) {
            // nothing to do
        }
    }

    /**
     * Click on dialog item : activation state.
     */
    private static class activateSelectedListener implements DialogInterface.OnClickListener {

        private final OptionLineFragment fragment;
        private final int actionCode;

        private activateSelectedListener(OptionLineFragment fragment, int actionCode) {
            this.fragment = fragment;
            this.actionCode = actionCode;
        }

        @Override
        public void onClick(DialogInterface dialog, int id) {
            // id is the tapped item index: 0 for deactivate and 1 for activate, in the order of
            // activateOptions.
            fragment.dialActivationCode(fragment, id, actionCode);
        }
    }

    /**
     * Builds a tel: URI and starts it with ACTION_CALL, which places the call at once and needs
     * the call permission.
     */
    static void dialActivationCode(OptionLineFragment fragment, int id, int actionCode) {
        Intent call = null;
        if (id==0) {
            LOG.debug("deactivate");
            // The hash is URI-encoded because a raw # would start the URI fragment and be cut from
            // the number, e.g. code 43 gives "tel: %2343%23".
            final String encodedHash = Uri.encode("#");

            call = new Intent(Intent.ACTION_CALL, Uri.parse("tel: " + encodedHash + actionCode + encodedHash));
        } else {
            LOG.debug("activate");

            // Any other id activates the service, e.g. code 31 gives "tel: *31%23", with the hash
            // taken from the shared constant in OptionVoicemailForwardFragment.
            call = new Intent(Intent.ACTION_CALL, Uri.parse("tel: *" + actionCode + OptionVoicemailForwardFragment.encodedHash));
        }

        fragment.startActivity(call);
    }
}
