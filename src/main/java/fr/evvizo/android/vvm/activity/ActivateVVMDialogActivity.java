/*
 * Shows a yes/no activation dialog over a transparent activity with no title bar. Oui goes to
 * ActivateClickListener, which schedules activation and shows a follow-up warning. Non goes to
 * CancelClickListener, which closes the activity. The dialog exists only between onStart and
 * onStop.
 */
package fr.evvizo.android.vvm.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import fr.evvizo.android.vvm.util.DialogBuilder;

import it.iliad.android.vvm.R;

public class ActivateVVMDialogActivity extends Activity {

    /**
     * Set to this in onCreate. ActivateClickListener reads it as the toast context.
     */
    Activity activity;

    private AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        activity = this;
        super.onCreate(savedInstanceState);

        // requestWindowFeature must be called before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.transparent_dialog);
    }

    @Override
    protected void onStart() {
        // The dialog is built and shown on every onStart, so returning to this activity shows a
        // fresh one. onStop dismisses the previous one.
        super.onStart();

        DialogBuilder dialogBuilder = new DialogBuilder(this, false, "Orbit VVM");
        alertDialog = dialogBuilder.createAlertDialog();

        LayoutInflater inflater = LayoutInflater.from(this);
        View viewCheckbox = inflater.inflate(R.layout.checkbox, null);
        TextView mSetupTextView = viewCheckbox.findViewById(R.id.textViewDialogCB);
        // Html.fromHtml renders the markup in the string resource, and LinkMovementMethod makes
        // its links clickable.
        mSetupTextView.setText(Html.fromHtml(getString(R.string.dialog_setup_fullcontent)));
        mSetupTextView.setMovementMethod(LinkMovementMethod.getInstance());
        CheckBox cb = viewCheckbox.findViewById(R.id.skip);
        // The layout's skip checkbox is left unchecked and hidden; only its text view is used.
        cb.setChecked(false);
        cb.setVisibility(View.GONE);
        alertDialog.setView(viewCheckbox);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Non", new CancelClickListener(
                this));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                "Oui", new ActivateClickListener(this));
        alertDialog.show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismissing the dialog here keeps it from outliving its window when the activity stops.
        alertDialog.dismiss();
    }
}
