/*
 * Runs the greeting screen against an in-process GreenMail IMAPS server and, in a second test, a
 * shadow media player. The first test provisions an account on that server and brings mobile data
 * up. It then opens the screen, waits for the fetch to show that there is no greeting, writes a
 * recording file and uploads it, and checks the Greetings folder. After that it resets the
 * greeting and checks for the deletion flag and the removed local file. The second test uses no
 * server: it stubs the existing greeting file, ends the fetch by posting on the event bus, plays
 * the greeting and leaves the screen to check that the player is released.
 */
package fr.evvizo.android.vvm.customui.fragments.greeting;

import static fr.evvizo.android.vvm.customui.fragments.options.pin.PINFragmentTest.mobileDataUp;
import static fr.evvizo.android.vvm.customui.fragments.options.pin.PINFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import fr.evvizo.android.vvm.customui.activities.CustomUiActionBarActivity;
import fr.evvizo.android.vvm.model.StatusCode;
import fr.evvizo.android.vvm.work.sms.usage.GreetingWorker;
import fr.evvizo.android.vvm.work.sms.usage.GreetingWorkerTest;

import it.iliad.android.vvm.R;

import jakarta.mail.Flags;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The greeting screen of the main screen against GreenMail IMAPS: the current greeting is
 * fetched on opening, a recorded one is uploaded, then reset.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GreetingScreenTest {
    /**
     * The same string is used below as both the mailbox login and the email address.
     */
    private static final String USER = "0601020304@vvm.test";

    /**
     * Kept in a field so tearDown can stop the server even when an assertion fails.
     */
    private GreenMail greenMail;

    @After
    public void tearDown() {
        // The second test starts no server, so this field may still be null.
        if (greenMail != null) {
            greenMail.stop();
        }
    }

    @Test
    public void recordedGreetingUploadedShownThenReset() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // startHost grants the listed permissions to the app and returns the running server.
        greenMail = GreetingWorkerTest.startHost(ServerSetupTest.IMAPS, app, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CHANGE_NETWORK_STATE, Manifest.permission.RECORD_AUDIO);
        GreenMailUser mailbox = greenMail.setUser(USER, USER, "1234");
        // The Greetings folder is created on the server before the screen opens, so the upload has
        // a target and its message count can be checked.
        MailFolder greetings = greenMail.getManagers().getImapHostManager().createMailbox(mailbox, "Greetings");
        // The returned thread keeps mobile data up, and it is interrupted at the end of the test.
        Thread network = mobileDataUp(app);
        // Points the account at the server's IMAPS port on the local machine, with this user and
        // password.
        GreetingWorkerTest.provision("127.0.0.1", greenMail.getImaps().getPort(), USER, "1234");

        org.robolectric.android.controller.ActivityController<CustomUiActionBarActivity> screen =
                Robolectric.buildActivity(CustomUiActionBarActivity.class).setup();
        CustomUiActionBarActivity activity = screen.get();
        Navigation.findNavController(activity, R.id.nav_host_fragment).navigate(R.id.fragment_nav_greeting);
        // Opening the screen fetches the current greeting, and the empty server gives the
        // no-greeting state.
        waitFor(() -> shows(activity, R.string.no_personalized_greeting));

        // the recorder's output (MediaRecorder writes no file here)
        Files.write(new File(GreetingWorker.getGreetingsFilePath(app)).toPath(), "#!AMR\n<recorded".getBytes());
        // Upload sends the file written above, since no recording takes place.
        activity.findViewById(R.id.recorder_button_upload).performClick();
        waitFor(() -> shows(activity, R.string.personalized_greeting));
        // The upload stored exactly one message in the server's Greetings folder.
        assertEquals(1, greetings.getMessageCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play_existing).getVisibility());

        activity.findViewById(R.id.resetGreeting).performClick();
        waitFor(() -> shows(activity, R.string.no_personalized_greeting));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_existing_greeting).getVisibility());
        // Reset flags the stored message as deleted rather than removing it from the folder.
        assertTrue(greetings.getMessages().get(0).isSet(Flags.Flag.DELETED));
        // Reset also removes the local copy of the existing greeting.
        assertFalse(new File(GreetingWorker.getExistsFilePath(app)).exists());
        // Stops the mobile data thread started by mobileDataUp.
        network.interrupt();
        screen.pause().stop().destroy();
    }

    /** Leaving the screen while the current greeting plays stops it and frees the player. */
    @Test
    public void leavingWhileTheGreetingPlaysFreesThePlayer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Writes a fake existing greeting directly, so no server is needed.
        String greeting = GreetingWorker.getExistsFilePath(app);
        Files.write(new File(greeting).toPath(), "#!AMR\n<greeting".getBytes());
        // A 5000 ms duration keeps the greeting playing while the test leaves the screen.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(greeting), new ShadowMediaPlayer.MediaInfo(5000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of each player as it is created, so the test can check its state
        // later.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        org.robolectric.android.controller.ActivityController<CustomUiActionBarActivity> screen =
                Robolectric.buildActivity(CustomUiActionBarActivity.class).setup();
        CustomUiActionBarActivity activity = screen.get();
        NavController nav = Navigation.findNavController(activity, R.id.nav_host_fragment);
        nav.navigate(R.id.fragment_nav_greeting);
        // Lets the screen start its fetch before the end of that fetch is posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // the fetch is done (the host's observer posts its end)
        EventBus.getDefault().post(new StatusCode(2));
        // Runs the event bus delivery, so the screen shows that a greeting exists.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(activity, R.string.personalized_greeting));

        activity.findViewById(R.id.play_existing).performClick();
        // Clicking the existing greeting starts the first player created.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        nav.popBackStack();
        shadowOf(Looper.getMainLooper()).idle();
        // END means the player was released when the fragment left.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        screen.pause().stop().destroy();
    }

    /** The existing-greeting page (made once the pager is laid out) shows this state. */
    private static boolean shows(CustomUiActionBarActivity activity, int text) {
        // The view is null until the pager has built this page, so a null counts as not showing
        // the state.
        TextView state = activity.findViewById(R.id.textViewExistingGreeting);
        return state != null && activity.getString(text).equals(state.getText().toString());
    }
}
