package fr.evvizo.android.vvm.customui.fragments.options.pin;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.log.AppLogger;
import fr.evvizo.android.vvm.customui.fragments.base.InteractionFragment;
import fr.evvizo.android.vvm.model.Counter;
import it.iliad.android.vvm.R;

/**
 * Fragment class for the personal voicemail PIN configuration
 */
public class PINFragment extends InteractionFragment {
    private static final AppLogger logger = AppLogger.forClass(PINFragment.class);

    private TextInputEditText oldSecretCodeEdit;
    private TextInputEditText newSecretCodeEdit;
    private TextInputEditText newSecretCodeVerifyEdit;
    private TextInputLayout newSecretCodeLayout;
    private TextInputLayout newSecretCodeVerifyLayout;
    private Button submitButton;
    private View progressLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                                      Bundle savedInstanceState) {
        logger.debug("Create view");

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_pin, container, false);

        // Initialize variable
        oldSecretCodeEdit = rootView.findViewById(R.id.oldSecretCode);
        newSecretCodeEdit = rootView.findViewById(R.id.newSecretCode);
        newSecretCodeVerifyEdit = rootView.findViewById(R.id.newSecretCodeVerify);

        submitButton = rootView.findViewById(R.id.buttonSetSecretCode);

        newSecretCodeLayout = rootView.findViewById(R.id.newSecretCodeLayout);
        newSecretCodeVerifyLayout = rootView.findViewById(R.id.newSecretCodeVerifyLayout);
        progressLayout = rootView.findViewById(R.id.pinProgressBarLayout);

        // Set button enabled
        submitButton.setEnabled(true);
        // Submits only when both new-code fields hold identical text. Two empty fields also match.
        // No length or character check happens here.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Verify PIN confirmation
                if (newSecretCodeEdit.getText().toString().compareTo(newSecretCodeVerifyEdit.getText().toString()) != 0) {
                    // Not the same PIN !
                    newSecretCodeLayout.setError(getString(R.string.not_the_same));
                    // The mismatch error goes on both new-code fields, since either may hold the
                    // wrong entry.
                    newSecretCodeVerifyLayout.setError(getString(R.string.not_the_same));
                } else {
                    // Hide keyboard
                    InputMethodManager imm = (InputMethodManager)getContext()
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                    // After the request, the button stays disabled and the progress layout visible
                    // until a Counter event with value 1 or 2 arrives.
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    // Request the change
                    getListener().changeSecretCode(oldSecretCodeEdit.getText().toString(), newSecretCodeEdit.getText().toString());

                    // Display progress bar
                    progressLayout.setVisibility(View.VISIBLE);
                    // Disable the button
                    submitButton.setEnabled(false);
                }
            }
        });
        // Display HTML in textView
        TextView secretcodeLost = rootView.findViewById(R.id.textViewSecretCodeLost);
        String text = "<a href='https://carrier.example/account/messagerie-vocale/mot-de-passe'>" + getString(R.string.secret_code_lost) + "</a>";
        // The flagged fromHtml overload exists only from API 24 (N). Older versions use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            secretcodeLost.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT));
        } else {
            secretcodeLost.setText(Html.fromHtml(text));
        }
        secretcodeLost.setClickable(true);
        // Without LinkMovementMethod the anchor is displayed but does not open when tapped.
        secretcodeLost.setMovementMethod(LinkMovementMethod.getInstance());
        return rootView;
    }

    // Called on the main thread when a Counter event is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Counter counter) {
        // Events arrive only while the fragment is registered, between onStart and onStop.
        logger.debug("event.getState=" + counter.getValue());
        updateDisplay(counter.getValue());
    }

    /**
     * Value 0 only disables the button. Values 1 and 2 hide the progress layout and re-enable the
     * button. Any other value leaves the screen unchanged.
     */
    private void updateDisplay(int state) {
        logger.debug("updateDisplay=" + state);
        switch(state) {
            // With 0 the progress layout is left as it is.
            case 0:
                // Disable the button
                submitButton.setEnabled(false);
                break;
            case 1:
            case 2:
                // Hide progress bar
                progressLayout.setVisibility(View.GONE);
                // Enable the button
                submitButton.setEnabled(true);
                break;
        }
    }

    /**
     * Registers this fragment to the event bus
     */
    @Override
    public void onStart() {
        super.onStart();
        // Must stay paired with the unregister in onStop on the same bus. Otherwise events keep
        // reaching this fragment after it stops.
        EventBus.getDefault().register(this);
    }

    /**
     * Unregisters this fragment from the event bus
     */
    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

}
