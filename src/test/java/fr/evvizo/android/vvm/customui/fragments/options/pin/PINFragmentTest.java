/*
 * Runs a PIN change from the options screen end to end against a local GreenMail IMAP server,
 * reached through the proxy that ChangePINWorkerTest.startTuiProxy opens. The test checks that a
 * too-short new code is refused, that the server's reason shows in a snackbar, and that the stored
 * password stays unchanged. The setup order matters: server and proxy first, then permissions, a
 * SIM and mobile data, then the account pointing at the proxy's port, and only then the activity.
 * mobileDataUp and waitFor are public helpers. The first keeps network callbacks answered from
 * another thread, and the second drives the main looper while the work runs elsewhere.
 */
package fr.evvizo.android.vvm.customui.fragments.options.pin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.widget.TextView;

import androidx.navigation.Navigation;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import fr.evvizo.android.vvm.customui.activities.CustomUiActionBarActivity;
import fr.evvizo.android.vvm.dependency.DependencyResolver;
import fr.evvizo.android.vvm.l.ProvisioningStatus;
import fr.evvizo.android.vvm.m.AccountInfo;
import fr.evvizo.android.vvm.work.sms.usage.ChangePINWorkerTest;

import it.iliad.android.vvm.R;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowSubscriptionManager;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * The PIN screen in the voicemail options of the main screen, against GreenMail behind the
 * XCHANGE_TUI_PWD stand-in: a refused new code shows the server's reason.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PINFragmentTest {
    /**
     * One address serves as the GreenMail login, email and user id, and as the app's IMAP user
     * name.
     */
    private static final String USER = "0601020304@vvm.test";

    private GreenMail greenMail;
    private ServerSocket listener;

    /**
     * Releases the proxy port and the mail server, which run on their own threads and would
     * otherwise outlive the test.
     */
    @After
    public void tearDown() throws Exception {
        listener.close();
        greenMail.stop();
    }

    @Test
    public void refusedCodeShowsTheServerReason() throws Exception {
        // Lets the JavaMail IMAPS client connect to the local test server by accepting its
        // certificate and skipping the host name check.
        System.setProperty("mail.imaps.ssl.trust", "*");
        System.setProperty("mail.imaps.ssl.checkserveridentity", "false");
        // dynamicPort picks a free port, so repeated runs do not clash over a fixed one.
        greenMail = new GreenMail(ServerSetupTest.IMAP.dynamicPort());
        greenMail.start();
        // The current password 1234 matches the old code typed into the screen and the password in
        // the account info below.
        greenMail.setUser(USER, USER, "1234");
        // The app is pointed at this listener's port, not at GreenMail directly.
        listener = ChangePINWorkerTest.startTuiProxy(greenMail);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CHANGE_NETWORK_STATE);
        // One active subscription with id 1 gives the app a SIM to work on.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo());
        // Keeps answering network requests until it is interrupted after the result appears.
        Thread network = mobileDataUp(app);
        // A ready account on the loopback address and the proxy's port, with the same user and
        // password as the GreenMail account.
        DependencyResolver.getInstance().getAccountStore().updateAccountInfo(new AccountInfo.Builder()
                .setProvisioningStatus(ProvisioningStatus.SUBSCRIBER_READY).setServerAddress("127.0.0.1")
                .setImapPort(String.valueOf(listener.getLocalPort())).setImapUserName(USER).setImapPassword("1234"));

        org.robolectric.android.controller.ActivityController<CustomUiActionBarActivity> screen =
                Robolectric.buildActivity(CustomUiActionBarActivity.class).setup();
        CustomUiActionBarActivity activity = screen.get();
        Navigation.findNavController(activity, R.id.nav_host_fragment).navigate(R.id.fragment_nav_options);
        // Finishes navigation so the PIN fields exist before their text is set.
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) activity.findViewById(R.id.oldSecretCode)).setText("1234");
        ((TextView) activity.findViewById(R.id.newSecretCode)).setText("12");
        ((TextView) activity.findViewById(R.id.newSecretCodeVerify)).setText("12");
        // The old code matches 1234 and the two new entries agree, so the request goes past the
        // screen's own checks. The two-digit code is then refused by the server.
        activity.findViewById(R.id.buttonSetSecretCode).performClick();

        // The expected text is the code_failed format filled with the too-short reason, built from
        // resources so it follows the test locale.
        String shown = activity.getString(R.string.code_failed, activity.getString(R.string.passwordmanager_too_short));
        // Polls because the request runs off the main thread; waitFor advances the looper between
        // checks.
        waitFor(() -> shown.equals(snackbarText(activity)));
        // Stops the callback thread once the result is in.
        network.interrupt();
        // The button is enabled again after the failure, so the user can retry.
        assertTrue(activity.findViewById(R.id.buttonSetSecretCode).isEnabled());
        // The server must still hold the old password.
        assertEquals("1234", greenMail.getUserManager().getUser(USER).getPassword());
        // Destroyed here because this activity was not added to OptionsTestHost.OPEN.
        screen.pause().stop().destroy();
    }

    private static String snackbarText(CustomUiActionBarActivity activity) {
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        // Returns null while no snackbar is shown, so the waitFor condition simply stays false
        // until it appears.
        return text == null ? null : text.getText().toString();
    }

    /** Mobile data comes up, from another thread, for every network request made meanwhile. */
    public static Thread mobileDataUp(Application app) {
        android.net.ConnectivityManager connectivity = app.getSystemService(android.net.ConnectivityManager.class);
        // Every 200 ms the thread calls onAvailable with the active network on each registered
        // callback, so a request registered at any time is answered within one round.
        Thread network = new Thread(() -> {
            while (true) {
                try {
                    // A copy of the shadow's callback list is iterated, so the app may add or
                    // remove callbacks while the loop runs.
                    for (android.net.ConnectivityManager.NetworkCallback callback
                            : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
                        callback.onAvailable(connectivity.getActiveNetwork());
                    }
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    // An interrupt is the only way out of the loop.
                    return;
                } catch (RuntimeException e) {
                    // the callbacks changed meanwhile: next round
                }
            }
        });
        // A daemon thread cannot keep the JVM alive if a test ends without interrupting it.
        network.setDaemon(true);
        network.start();
        return network;
    }

    /** Runs the main looper (the host delays the work by 2 s) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 300 rounds, each advancing the looper clock by 100 ms and sleeping 50 ms of real
        // time for the other threads. That gives at most 30 s of looper time and about 15 s of
        // wall time.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // Checks once more after the loop, so a condition that became true in the last round still
        // passes.
        assertTrue("timed out", condition.getAsBoolean());
    }
}
