package fr.evvizo.android.vvm.customui.fragments.options;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

import it.iliad.android.vvm.R;

/** Test host for one option sub-screen (the app theme, the screen in the content view). */
public class OptionsTestHost extends AppCompatActivity {

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
    }

    /** Activities opened by a test; closeAll() destroys them, so a later night-mode change does not recreate them. */
    public static final java.util.List<ActivityController<?>> OPEN = new java.util.ArrayList<>();

    public static void closeAll() {
        for (ActivityController<?> controller : OPEN) {
            controller.pause().stop().destroy();
        }
        OPEN.clear();
    }

    public static OptionsTestHost show(Fragment fragment) {
        ActivityController<OptionsTestHost> controller = Robolectric.buildActivity(OptionsTestHost.class).setup();
        OPEN.add(controller);
        OptionsTestHost host = controller.get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return host;
    }

    /** Clicks a view, then the given item of the list dialog it opens. */
    public static void pick(View view, int item) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialled code of the next ACTION_CALL started from this host. */
    public String nextCall() {
        Intent call = shadowOf(this).getNextStartedActivity();
        return call.getAction().equals(Intent.ACTION_CALL) ? call.getData().getSchemeSpecificPart() : call.toString();
    }
}
