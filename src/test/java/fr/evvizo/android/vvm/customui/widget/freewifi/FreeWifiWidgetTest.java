/*
 * Robolectric tests drive the older widget through its placed views and through its configure
 * activity. setUp grants READ_PHONE_STATE and sets a subscriber ID, and the ON tap builds the
 * configured network's identity from that ID. The tap helper clicks a widget view, idles the main
 * looper so the click's work is done, then returns the next started service. button and text read
 * the redrawn widget again, so each assertion sees the state left by the last click.
 */
package fr.evvizo.android.vvm.customui.widget.freewifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import fr.evvizo.android.vvm.customui.FreeWifiSecureService;
import fr.evvizo.android.vvm.customui.activities.CustomUiActionBarActivity;
import it.iliad.android.vvm.R;

@RunWith(RobolectricTestRunner.class)
public class FreeWifiWidgetTest {
    private Application app;
    private ShadowApplication shadowApp;
    private AppWidgetManager widgets;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        // Both steps must come before any tap that turns the widget ON, since the identity
        // asserted later contains this subscriber ID.
        shadowApp.grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId("208150000000001");
        widgets = AppWidgetManager.getInstance(app);
    }

    /**
     * OFF -> ON (network configured, service started; the service stores the joined SSID the
     * widget shows) -> AUTO (service started) -> OFF (network removed, service stopped); the
     * head opens the Wi-Fi settings, the second row the app on its usage screen.
     */
    @Test
    public void cyclesOnAutoOffAndOpensShortcuts() {
        // Placing the widget already starts the provider's update service, so that entry is taken
        // from the queue here; otherwise the first tap would return it instead of the service
        // started by the click.
        int id = shadowOf(widgets).createWidget(FreeWifiAppWidgetProviderOld.class, R.layout.app_widget_freewifi_layout);
        assertEquals(FreeWifiAppWidgetProviderOld.UpdateFreeWifiService.class.getName(),
                shadowApp.getNextStartedService().getComponent().getClassName());
        WifiManager wm = app.getSystemService(WifiManager.class);

        Intent service = tap(id, R.id.second_row_lib_layout);
        assertEquals("ON", button(id));
        // The expected identity is the subscriber ID from setUp with a leading 1, followed by a
        // realm whose mnc015 and mcc208 match that ID's first five digits.
        assertEquals("1208150000000001@wlan.mnc015.mcc208.3gppnetwork.org",
                wm.getConfiguredNetworks().get(0).enterpriseConfig.getIdentity());
        assertEquals(FreeWifiSecureService.class.getName(), service.getComponent().getClassName());
        // The service's command is run here, so it stores the joined SSID that the AUTO state
        // shows in the head text below.
        Robolectric.buildService(FreeWifiSecureService.class, service).create().startCommand(0, 1);

        service = tap(id, R.id.second_row_lib_layout);
        assertEquals("AUTO", button(id));
        assertEquals("FreeWifi_secure", text(id, R.id.wifi_head_textView));
        assertEquals(FreeWifiSecureService.class.getName(), service.getComponent().getClassName());

        tap(id, R.id.second_row_lib_layout);
        assertEquals("OFF", button(id));
        // Leaving AUTO removes the configured network, so the list is empty again, and stops the
        // service rather than starting it.
        assertTrue(wm.getConfiguredNetworks().isEmpty());
        assertEquals(FreeWifiSecureService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());

        tap(id, R.id.wifi_first_row_layout);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowApp.getNextStartedActivity().getAction());
        tap(id, R.id.second_row_layout);
        Intent open = shadowApp.getNextStartedActivity();
        assertEquals(CustomUiActionBarActivity.class.getName(), open.getComponent().getClassName());
        // TAB carries the id of the fragment to open; with 0 as the default, a missing extra fails
        // the assertion.
        assertEquals(R.id.fragment_nav_usage, open.getIntExtra("TAB", 0));
    }

    /** Configure screen: one operator SIM, tap the tutorial: the widget is drawn and placed. */
    @Test
    public void configureScreenConfirmsWidget() {
        // Gives the configure screen exactly one active subscription, the single-SIM case this
        // test covers.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo());
        int id = shadowOf(widgets).createWidget(FreeWifiAppWidgetProviderOld.class, R.layout.app_widget_freewifi_layout);
        ActivityController<FreeWifiAppWidgetConfigure> controller = Robolectric.buildActivity(FreeWifiAppWidgetConfigure.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
        FreeWifiAppWidgetConfigure activity = controller.get();

        activity.findViewById(R.id.tuto_widget_freewifi_layout).performClick();

        // Confirming finishes the activity with RESULT_OK and hands back the same widget id; with
        // -1 as the default, a missing extra cannot match a real id.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // Confirming also draws the widget, and it starts OFF.
        assertEquals("OFF", button(id));
    }

    /** Clicks a view of the placed widget and returns the next service started, if any. */
    private Intent tap(int id, int viewId) {
        shadowOf(widgets).getViewFor(id).findViewById(viewId).performClick();
        // Runs the work the click posted to the main looper before the caller reads the widget or
        // the started-service queue.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowApp.getNextStartedService();
    }

    private String button(int id) {
        return text(id, R.id.freewifi_button);
    }

    private String text(int id, int viewId) {
        View view = shadowOf(widgets).getViewFor(id);
        return ((TextView) view.findViewById(viewId)).getText().toString();
    }
}
