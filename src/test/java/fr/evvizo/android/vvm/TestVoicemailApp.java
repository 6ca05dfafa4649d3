package fr.evvizo.android.vvm;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import fr.evvizo.android.vvm.database.VoicemailDatabaseHelper;
import fr.evvizo.android.vvm.dependency.DependencyResolver;

/**
 * The app's Application for tests and the start command: the host part a device does before
 * Application.onCreate (WorkManager initialised by the startup provider) is done here, with the
 * synchronous in-memory WorkManager, then the app's own onCreate runs. Robolectric keeps static
 * fields from one test to the next in the same JVM, where a device starts a new process: the
 * app's process-wide singletons are cleared first.
 */
public class TestVoicemailApp extends VoicemailApp {
    @Override
    public void onCreate() {
        clear(DependencyResolver.class, "instance");
        clear(VoicemailDatabaseHelper.class, "instance");
        clear(LocalBroadcastManager.class, "mInstance");
        TestWork.init(this);
        super.onCreate();
    }

    private static void clear(Class<?> type, String field) {
        try {
            java.lang.reflect.Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
