/*
 * One Robolectric test places two usage widgets fed by a stored SMS report and shrinks both to the
 * small layout. It then checks that taps on one widget's row arrow and on its national header
 * change only that widget, and that its second row opens the app on the usage tab. The report
 * bytes are stored hex-encoded under last_sms_pdu before the widgets are created. The provider's
 * static infoConso is set to null so the report stored here is the one read. The tap helper
 * clicks, idles the main looper and reads the text of the given row from the redrawn widget.
 */
package fr.evvizo.android.vvm.customui.widget.usage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import fr.evvizo.android.vvm.TestWork;
import fr.evvizo.android.vvm.UsageSms;
import fr.evvizo.android.vvm.customui.activities.CustomUiActionBarActivity;
import it.iliad.android.vvm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UsageAppWidgetProviderTest {

    private String tap(ShadowAppWidgetManager widgets, int id, int view, int row) {
        widgets.getViewFor(id).findViewById(view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) widgets.getViewFor(id).findViewById(row)).getText().toString();
    }

    @Test
    public void smallWidgetCyclesRowsTogglesNationalAndOpensTheUsageTab() {
        Application app = RuntimeEnvironment.getApplication();
        TestWork.init(app);
        ReflectionHelpers.setStaticField(UsageAppWidgetProvider.class, "infoConso", null);
        StringBuilder hex = new StringBuilder();
        // Each byte becomes two upper-case hex digits, so a byte 0x0A is written as 0A in the
        // stored string.
        for (byte b : UsageSms.report()) hex.append(String.format("%02X", b));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("last_sms_pdu", hex.toString()).apply();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(UsageAppWidgetProvider.class, R.layout.app_widget_conso_large_layout);
        int other = widgets.createWidget(UsageAppWidgetProvider.class, R.layout.app_widget_conso_large_layout);

        // the home screen shrinks both widgets below 112 dp: small layout, voice row first; the
        // other widget is drawn last, and the taps on the first must still reach the first
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 100);
        for (int widget : new int[] {id, other}) {
            // The explicit class sends the broadcast to this provider only, and the looper is
            // idled after each one, so the two widgets are redrawn in turn with the other one
            // last.
            app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setClass(app, UsageAppWidgetProvider.class)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
            shadowOf(Looper.getMainLooper()).idle();
        }
        View small = widgets.getViewFor(id);
        assertEquals("00:02:05", ((TextView) small.findViewById(R.id.conso2)).getText().toString());
        assertEquals("Italy", ((TextView) small.findViewById(R.id.conso_national_textView_next)).getText().toString());

        // Each tap on next3 moves the small widget's single row along: the voice time first, then
        // SMS, then MMS.
        assertEquals("15 SMS", tap(widgets, id, R.id.next3, R.id.conso2));
        assertEquals("4 MMS", tap(widgets, id, R.id.next3, R.id.conso2));
        // The header switches the national figures to the international ones; the row stays on MMS
        // but now shows the international count, 5 instead of 4.
        assertEquals(app.getString(R.string.international), tap(widgets, id, R.id.head_text_layout_nat, R.id.conso_national_textView_next));
        assertEquals("5 MMS", ((TextView) widgets.getViewFor(id).findViewById(R.id.conso2)).getText().toString());
        // The second widget was not tapped, so it still shows the voice row and the national
        // label.
        assertEquals("00:02:05", ((TextView) widgets.getViewFor(other).findViewById(R.id.conso2)).getText().toString());
        assertEquals("Italy", ((TextView) widgets.getViewFor(other).findViewById(R.id.conso_national_textView_next)).getText().toString());
        // now the first widget was drawn last: the other widget's header still toggles the other one
        assertEquals(app.getString(R.string.international), tap(widgets, other, R.id.head_text_layout_nat, R.id.conso_national_textView_next));
        // The first widget keeps the international setting from its own earlier header tap.
        assertEquals(app.getString(R.string.international), ((TextView) widgets.getViewFor(id).findViewById(R.id.conso_national_textView_next)).getText().toString());

        widgets.getViewFor(id).findViewById(R.id.second_row_lib_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CustomUiActionBarActivity.class.getName(), started.getComponent().getClassName());
        // TAB holds the id of the usage fragment; with 0 as the default, a missing extra fails the
        // check.
        assertEquals(R.id.fragment_nav_usage, started.getIntExtra("TAB", 0));
    }
}
