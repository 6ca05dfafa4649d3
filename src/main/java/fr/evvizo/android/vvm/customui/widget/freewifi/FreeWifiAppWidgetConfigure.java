/*
 * Configuration screen for the older FreeWifi widget. The activity sets a canceled result first,
 * adds the tutorial fragment, and copies the widget id from the launch intent into a static field.
 * The fragment then warns about firmware or dual-SIM problems. When the tutorial is tapped, it
 * runs the SIM-operator, firmware and dual-SIM checks in that order. The widget is drawn, and the
 * id is returned with RESULT_OK, only if every check passes; any other outcome finishes with the
 * canceled result.
 */
package fr.evvizo.android.vvm.customui.widget.freewifi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.Toast;

import fr.evvizo.android.vvm.customui.launchscreens.TestReport;
import fr.evvizo.android.vvm.customui.launchscreens.devicechecks.SimOperatorTest;
import fr.evvizo.android.vvm.util.DialogBuilder;
import fr.evvizo.android.vvm.util.TelephonyUtils;
import fr.evvizo.android.vvm.util.WifiConfigHelper;

import it.iliad.android.vvm.R;

/**
 * The configuration screen for the {@link FreeWifiAppWidgetProviderOld FreeWifiAppWidgetProviderOld} AppWidget.
 */
public class FreeWifiAppWidgetConfigure extends Activity {

    /**
     * Static so that the nested static fragment's click handler can read it without an activity
     * reference. It is only written when the launch intent carries extras, so otherwise it keeps
     * whatever value it already held.
     */
    public static int widgetId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.app_widget_freewifi_configure);
        // Canceled is the default result: backing out, or any finish() before the click handler
        // sets RESULT_OK, tells the widget host that configuration did not complete.
        setResult(RESULT_CANCELED);
        // The fragment is added only on first creation. After a configuration change, the fragment
        // manager restores the existing fragment, so adding it again would stack a second copy.
        if(null == savedInstanceState)
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new ConfigureFragment())
                    .commit();

        // Retrieve the App Widget ID from the intent
        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();
        // On a first launch without extras, the field still holds its default int value. That
        // value equals AppWidgetManager.INVALID_APPWIDGET_ID, so the check below finishes the
        // activity.
        if (extras != null)
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        //If they gave us an intent without the widget id, just bail.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
            finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_free_wifi_app_widget_configure, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here but triggers no action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fragment showing the widget tutorial and confirming the widget configuration on click.
     */
    public static class ConfigureFragment extends Fragment {

        /**
         * A public no-argument constructor is required so the framework can re-instantiate the
         * fragment after the activity is recreated.
         */
        public ConfigureFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // attachToRoot is false because the fragment manager attaches the returned view to the
            // container itself.
            View rootView = inflater.inflate(R.layout.app_widget_freewifi_fragment_configure, container, false);

            AlertDialog alertDialog;
            WifiConfigHelper wh = new WifiConfigHelper();
            RelativeLayout layout = rootView.findViewById(R.id.tuto_widget_freewifi_layout);
            // The two warnings never appear together: the dual-SIM check only runs when the
            // firmware is not reported as incompatible.
            if(wh.detectFirmwareCompat() == WifiConfigHelper.FirmwareCompat.FW_COMPAT_NO) {
                alertDialog = new DialogBuilder(getActivity(), false, "Information importante".toUpperCase()).createAlertDialog();
                alertDialog.setMessage("Le widget peut ne pas fonctionner correctement ! Votre appareil n'est pas pas compatible.");
                // Continue dismisses the dialog and finishes the activity with the canceled
                // result, so the user cannot reach the tutorial click.
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Continuer", new FinishOnDismissAltListener(this));
                alertDialog.show();
            } else {

                // Only DUAL_SIM_FREE shows a dialog here. The click handler below also rejects
                // DUAL_SIM_MAYBE_FREE, but silently.
                if (TelephonyUtils.getDualSimStatus(getActivity().getApplicationContext()) == TelephonyUtils.DualSimStatus.DUAL_SIM_FREE) {
                    alertDialog = new DialogBuilder(getActivity(), false, "Information importante".toUpperCase()).createAlertDialog();
                    alertDialog.setMessage(
                                    "Le widget peut ne pas fonctionner correctement !" +
                                    "\n\nVotre téléphone " + "semble être" + " \'Dual SIM\'." +
                                    "\n\nSi vous avez 2 cartes SIM dans votre téléphone, la carte SIM Calypso doit être en position n°1 et les appels, sms et données doivent être configurés sur la SIM Calypso par défaut.");
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Continuer", new FinishOnDismissListener(this));
                    alertDialog.show();
                }
            }

            // This tap is the only path that can set RESULT_OK. Each failed check finishes the
            // activity and leaves the canceled result in place.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WifiConfigHelper wh = new WifiConfigHelper();
                    // step 0 check sim operator
                    SimOperatorTest mSimOperatorTest = new SimOperatorTest(getActivity());
                    TestReport.TestStatus test = mSimOperatorTest.getStatus();
                    // Any status other than OK, including an unknown one, shows the toast and ends
                    // configuration.
                    if (test != TestReport.TestStatus.OK) {
                        Toast.makeText(getActivity(), getString(R.string.no_operator_sim_card,"Nexora"), Toast.LENGTH_LONG).show();
                        getActivity().finish();
                    } else if (wh.detectFirmwareCompat() == WifiConfigHelper.FirmwareCompat.FW_COMPAT_NO) {
                        getActivity().finish();
                    } else {
                        TelephonyUtils.DualSimStatus dss = TelephonyUtils.getDualSimStatus(getActivity().getApplicationContext());
                        // Example: a phone reported as DUAL_SIM_MAYBE_FREE fails this test, so it
                        // reaches the else branch and finishes canceled, with no message.
                        if ((dss != TelephonyUtils.DualSimStatus.DUAL_SIM_FREE) &&
                                (dss != TelephonyUtils.DualSimStatus.DUAL_SIM_MAYBE_FREE)) {

                            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getActivity().getApplicationContext());
                            // The configuration activity has to draw the widget for the first time
                            // itself. This call also applies the stored Wi-Fi mode's side effects
                            // on the service.
                            FreeWifiAppWidgetProviderOld.updateAppWidget(getActivity(), appWidgetManager, widgetId);

                            Intent resultValue = new Intent();
                            // The result must carry the same widget id that the host passed in, so
                            // the host can match it to the pending widget.
                            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                            getActivity().setResult(Activity.RESULT_OK, resultValue);
                            getActivity().finish();
                        } else {
                            getActivity().finish();
                        }
                    }
                }
            });

            return rootView;
        }
    }
}
