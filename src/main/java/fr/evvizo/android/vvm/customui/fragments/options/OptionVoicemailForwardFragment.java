/*
 * Lets the user check, set and reset call forwarding to a voicemail number by dialing service
 * codes. onCreate fills three label arrays and their index-aligned value arrays; in each, 100 is
 * paired with the deactivate label. onCreateView wires the reset button and six chips to static
 * helpers. Check chips go to checkForward, and set chips open showForwardDialog, whose choice
 * forwardSelectedListener turns into a value for activateForward. Both activateForward and
 * checkForward build a tel: URI and start a call with ACTION_CALL. Code 61 is used for the
 * no-response forward, 67 for busy and 62 for out of network.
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
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.chip.Chip;

import it.iliad.android.vvm.R;

public class OptionVoicemailForwardFragment extends Fragment {

    static final app.log.AppLogger LOG = app.log.AppLogger.forClass(OptionVoicemailForwardFragment.class);


    /**
     * Last no-response delay chosen. It starts at 100 and changes only when a no-response choice
     * other than 100 is picked, e.g. 15 after the "15 s." item.
     */
    int noResponseDelay = 100;
    /**
     * Delays in seconds, matched to noResponseOptions by index; index 0 holds 100, paired with the
     * deactivate label.
     */
    int[]  noResponseValues;
    private String[] noResponseOptions;

    /**
     * Index 0 holds 100 for the deactivate label and index 1 holds 1 for forwarding without a
     * delay; outOfNetworkValues uses the same layout.
     */
    int[]  busyValues;
    private String[] busyOptions;

    int[]  outOfNetworkValues;
    private String[] outOfNetworkOptions;

    /**
     * Uri.encode turns "#" into "%23". The field is public so OptionLineFragment builds its codes
     * with the same value.
     */
    static final public String encodedHash = Uri.encode("#");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set again on each creation, so a recreated fragment starts from 100.
        noResponseDelay = 100;

        noResponseOptions = new String[]{getString(R.string.deactivate_forward_no_response), "0 s.", "5 s.", "10 s.", "15 s.", "20 s.", "25 s.", "30 s."};
        noResponseValues = new int[]{100, 0, 5, 10, 15, 20, 25, 30};

        busyOptions = new String[]{getString(R.string.deactivate_forward_busy), getString(R.string.activate_forward_voicemail)};
        busyValues = new int[]{100, 1};

        outOfNetworkOptions = new String[]{getString(R.string.deactivate_forward_out_of_network), getString(R.string.activate_forward_voicemail)};
        outOfNetworkValues = new int[]{100, 1};
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final View rootView =  inflater.inflate(R.layout.fragment_option_voicemail_forward, container, false);

        Button buttonReset = rootView.findViewById(R.id.buttonReset);
        buttonReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showResetDialog(OptionVoicemailForwardFragment.this);
            }
        });
        // Each forward type has a check chip and a set chip, and both pass the same code.
        Chip chipNoResponse = rootView.findViewById(R.id.chip_action_check_noResponse);
        chipNoResponse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkNoResponse(OptionVoicemailForwardFragment.this);
            }
        });
        Chip chipSetNoResponse = rootView.findViewById(R.id.chip_action_set_no_response);
        chipSetNoResponse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showForwardDialog(OptionVoicemailForwardFragment.this,getString(R.string.ask_forward_no_response), noResponseOptions, 61);
            }
        });


        Chip chipBusy = rootView.findViewById(R.id.chip_action_check_busy);
        chipBusy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkBusy(OptionVoicemailForwardFragment.this);
            }
        });

        Chip chipSetBusy = rootView.findViewById(R.id.chip_action_set_busy);
        chipSetBusy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showForwardDialog(OptionVoicemailForwardFragment.this, getString(R.string.ask_forward_busy), busyOptions, 67);
            }
        });

        Chip chipOutOfNetwork = rootView.findViewById(R.id.chip_action_check_outOfNetwork);
        chipOutOfNetwork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkOutOfNetwork(OptionVoicemailForwardFragment.this);
            }
        });

        Chip chipSetOutOfNetwork = rootView.findViewById(R.id.chip_action_set_check_outOfNetwork);
        chipSetOutOfNetwork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showForwardDialog(OptionVoicemailForwardFragment.this, getString(R.string.ask_forward_out_of_network), outOfNetworkOptions, 62);
            }
        });

        return rootView;
    }


    /**
     * Ask whether call forwards should be reset
     * @param fragment the fragment of the containing activity
     */
    static void showResetDialog(final OptionVoicemailForwardFragment fragment) {
        LOG.debug("showResetDialog");
        final Context context = fragment.getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(fragment.getString(R.string.ask_reset_forward));
        builder.setPositiveButton(fragment.getString(R.string.dialog_button_yes), new OptionVoicemailForwardConfirmListener(fragment));
        builder.setNegativeButton(fragment.getString(R.string.dialog_button_no), new OptionVoicemailForwardDismissListener(fragment));
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    static void checkNoResponse(OptionVoicemailForwardFragment fragment) {
        LOG.debug("Check no response");
        fragment.checkForward(61);
    }

    /**
     * Ask for a forward setting
     * @param fragment the fragment of the containing activity
     * @param title the text for the title bar
     * @param texts the possible values for dialog choice
     * @param actionCode the forward code
     */
    static void showForwardDialog(final OptionVoicemailForwardFragment fragment, String title, String[] texts, final int actionCode) {
        LOG.debug("showForwardDialog");
        final Context context = fragment.getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setNegativeButton(fragment.getString(R.string.dialog_button_cancel), new OptionVoicemailForwardCancelListener(fragment));
        // actionCode is captured by the choice listener, so the tapped index is looked up in the
        // value array for that code.
        builder.setItems(texts, new OptionVoicemailForwardChoiceListener(fragment, actionCode));
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    static void checkBusy(OptionVoicemailForwardFragment fragment) {
        LOG.debug("Check busy");
        fragment.checkForward(67);
    }

    static void checkOutOfNetwork(OptionVoicemailForwardFragment fragment) {
        LOG.debug("Check out of network");
        fragment.checkForward(62);
    }

    /**
     * Reset call forwards to their defaults
     * @param fragment the fragment of the containing activity
     */
    static void resetForwards(OptionVoicemailForwardFragment fragment) {
        LOG.debug("reset");
        // Three calls are started one after another: no-response after 20 s., then busy and out of
        // network with no delay. The first builds "tel: **61*" + vboxNumber + "**20%23".
        fragment.activateForward(20, 61);//voicemail after 20 s.
        fragment.activateForward(1, 67);//voicemail
        fragment.activateForward(1, 62);//voicemail
    }

    /**
     * Called on yes (to reset call forwards)
     */
    private static class resetYesListener implements DialogInterface.OnClickListener{

        private final OptionVoicemailForwardFragment fragment;

        private resetYesListener(OptionVoicemailForwardFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(DialogInterface dialog, int id) {
            resetForwards(fragment);
        }
    }

    /**
     * Called on no (to abandon reset)
     */
    private static class resetNoListener implements DialogInterface.OnClickListener {

        private final OptionVoicemailForwardFragment fragment;

        private resetNoListener(OptionVoicemailForwardFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(DialogInterface dialog, int id) {
        }
    }

    /**
     * Click on dialog item : choose value to forward.
     */
    private static class forwardSelectedListener implements DialogInterface.OnClickListener {

        private final OptionVoicemailForwardFragment fragment;
        private final int actionCode;

        private forwardSelectedListener(OptionVoicemailForwardFragment fragment, int actionCode) {
            this.fragment = fragment;
            this.actionCode = actionCode;
        }

        @Override
        public void onClick(DialogInterface dialog, int id) {
            // Stays -1 if actionCode is none of 61, 67 or 62.
            int sValue = -1;
            // actionCode picks the value array and id is the tapped index in it, e.g. busy index 1
            // gives 1.
            switch (actionCode) {
                //"no_response" case
                case 61:
                    sValue = fragment.noResponseValues[id];
                    break;
                //"busy" case
                case 67:
                    sValue = fragment.busyValues[id];
                    break;
                //"out of reach" case
                case 62:
                    sValue = fragment.outOfNetworkValues[id];
                    break;
            }
            fragment.activateForward(sValue, actionCode);
            // Only no-response choices other than 100 update noResponseDelay, e.g. index 3 gives
            // 10.
            if (actionCode==61) {
                if (sValue!= 100) {
                    fragment.noResponseDelay = sValue;
                }
            }
        }
    }

    /**
     * Click on "cancel" in dialog.
     */
    private static class cancelListener implements DialogInterface.OnClickListener {

        private final OptionVoicemailForwardFragment fragment;

        private cancelListener(OptionVoicemailForwardFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(DialogInterface dialog, int id) {
            // nothing to do
        }
    }

    /**
     * Builds the dial string for one forward code and starts a call with it. sValue picks the
     * form, and forwardNumber is the forward code, such as 61.
     */
    void activateForward(int sValue,  int forwardNumber) {
        LOG.debug("activateForward sValue="+sValue+", forwardNumber="+forwardNumber);
        final String encodedHash = Uri.encode("#");
        final String vboxNumber = "+390000000000";

        String uri = "";
        // 100 gives "tel: %23%2361%23" for code 61, and 1 gives "tel: **67*" + vboxNumber + "%23"
        // for code 67. Any other value is appended as a delay after "**", e.g. 25 for code 61
        // gives "tel: **61*" + vboxNumber + "**25%23".
        if (sValue == 100) {
            uri = "tel: " + encodedHash + encodedHash + forwardNumber + encodedHash;
        } else if (sValue==1) {
            uri = "tel: **" + forwardNumber + "*" + vboxNumber + encodedHash;
        }else {
            uri = "tel: **" + forwardNumber + "*" + vboxNumber + "**" + sValue + encodedHash;
        }
        LOG.debug("uri="+uri);

        // Started from the fragment, so it must be attached to a host activity; ACTION_CALL dials
        // without showing the dialer.
        Intent call = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
        startActivity(call);
    }

    /**
     * Queries one forward by dialing its code framed by "*#" and "#", e.g. 67 gives "tel:
     * *%2367%23".
     */
    private void checkForward(int forwardNumber) {
        LOG.debug("checkForward number="+forwardNumber);

        Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel: *"+encodedHash+forwardNumber+encodedHash));
        startActivity(call);
    }
}
