/*
 * Manages the voicemail greeting kept as a message in the IMAP folder "Greetings", chosen by the
 * integer input "ACTION_TO_DO": 1 flags every message there deleted, 2 uploads the local
 * greetings.amr as an audio attachment, and 3 saves the audio of the folder's first message to
 * exists.amr. The constructor builds the IMAP account and network switcher only when the stored
 * account has an IMAP user name, and doWork repeats that check before using them. Each remote step
 * first forces the mobile route through connect() and cancels it in a finally block. The outcome
 * returns as output Data holding the action and a text under "EXISTING_GREETING_STATE".
 */
package fr.evvizo.android.vvm.work.sms.usage;

import android.content.Context;
import android.util.Base64;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.log.AppLogger;

import c.a.a.TempDirectory;
import c.a.a.f.Address;
import c.a.a.f.Body;
import c.a.a.f.FetchProfile;
import c.a.a.f.Flag;
import c.a.a.f.Folder;
import c.a.a.f.Message;
import c.a.a.f.MessagingException;
import c.a.a.f.Multipart;
import c.a.a.f.p.MimeBodyPart;
import c.a.a.f.p.MimeMessage;
import c.a.a.f.p.MimeMultipart;
import c.a.a.f.p.MimeUtility;
import c.a.a.f.p.TextBody;
import c.a.a.f.q.ImapStore;

import fr.evvizo.android.vvm.dependency.DependencyResolver;
import fr.evvizo.android.vvm.m.AccountInfo;
import fr.evvizo.android.vvm.storage.IoUtils;
import fr.evvizo.android.vvm.util.AccountStoreWrapper;
import fr.evvizo.android.vvm.util.ImapAccount;
import fr.evvizo.android.vvm.util.MobileNetworkSwitcher;

import it.iliad.android.vvm.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import org.apache.commons.io.output.ByteArrayOutputStream;

public class GreetingWorker extends Worker {
    private static final AppLogger LOG = AppLogger.forClass(GreetingWorker.class);
    /**
     * Both paths sit in the external cache directory and are static, so each construction of a
     * worker overwrites them for all instances; loadGreetingBody, saveGreetingFromMessage and the
     * reset branch read these fields.
     */
    private static String greetingFilePath = null;
    private static String existsFilePath = null;
    /**
     * Shared by all workers; only generateMessageId draws from it.
     */
    private static final Random random = new Random();
    /**
     * Collects the output of one doWork run: the action is put first on every run, and the
     * branches may add the state text.
     */
    private final Data.Builder resultBuilder = new Data.Builder();
    /**
     * imapAccount and networkSwitch stay null unless the constructor found an account with an IMAP
     * user name; connect() and the IMAP calls dereference them, so they must only run behind the
     * matching check in doWork.
     */
    private ImapAccount imapAccount = null;
    private AccountInfo accountInfo = null;
    private Context context = null;
    private MobileNetworkSwitcher networkSwitch;

    /**
     * Outcome of one action. doWork starts at UNKNOWN, which also remains after a caught
     * MessagingException during reset or upload, and maps each value to a result string; the ko
     * strings receive the state as a format argument.
     */
    public enum GreetingState{
        CANTCONNECT,
        NO_GREETING_PRESENT,
        INSTALLED_GREETINGS_PRESENT,
        RESET_OK,
        UPLOAD_OK,
        UNKNOWN
    }

    /**
     * Create instance
     */

    public GreetingWorker(Context context, WorkerParameters params) {
        super(context, params);
        this.context = context;
        greetingFilePath = getGreetingsFilePath(context);
        existsFilePath = getExistsFilePath(context);
        AccountStoreWrapper accountStore = DependencyResolver.getInstance().getAccountStore();
        this.accountInfo = accountStore.getAccount();
        // With no account or no IMAP user name only a debug line is written; doWork then returns
        // failure without touching the network.
        if (this.accountInfo == null || accountInfo.getImapUserName() == null){
            LOG.debug("no account...");
        }
        else {
            this.imapAccount = ImapAccount.fromAccountStore(accountStore);
            this.networkSwitch = new MobileNetworkSwitcher(context);
        }
    }

    /**
     * Reads the greeting file into a Base64 encoded message body
     */

    private Body loadGreetingBody(String greetingsFileName) throws MessagingException {


        final File greetings = new File(greetingsFileName);

        LOG.debug("Read greetings..." + greetingsFileName);
        // The buffer is sized once from the current file length; a missing file gives length 0
        // here and then fails when the stream is opened.
        int size = (int) greetings.length();
        final byte[] data = new byte[size];
        // Read bytes from file
        int offset = 0;
        InputStream in = null;
        try {
            try {
                in = new BufferedInputStream(new FileInputStream(greetings));

                // read may return fewer bytes than requested, so offset advances by each chunk
                // until the whole buffer is filled.
                while (offset < size) {
                    int bytesRead = in.read(data, offset, size - offset);
                    if (bytesRead > 0) {
                        offset += bytesRead;
                    }
                }
            }
            finally {
                // Closing happens in the inner finally, so an IOException from close() is also
                // turned into a MessagingException by the outer catches.
                if (in != null) {
                    in.close();
                }
            }
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            // Both failure kinds become MessagingException, the checked type the upload branch of
            // doWork catches, which leaves its state UNKNOWN.
            throw new MessagingException(e.getMessage(), e);
        } catch (IOException e)
        {
            e.printStackTrace();
            throw new MessagingException(e.getMessage(), e);
        }
        // offset counts the bytes read and size is the file length. A missing file or a failed
        // read has thrown before this line, so the upload fails instead of sending a cut greeting.
        LOG.debug("Greetings size 3gp : " + offset + " amr : " + size);

        // Create body with file
        return new Body() {
            // The anonymous Body keeps the raw bytes and encodes them anew on every writeTo call;
            // the CRLF flag makes the Base64 lines end in CRLF, as MIME text uses.
            @Override
            public void writeTo(OutputStream out) throws IOException {
                out.write(Base64.encode(data, Base64.CRLF));
            }
        };
    }

    /**
     * Generate a random message ID
     */

    private String generateMessageId() {
        StringBuilder sb = new StringBuilder();
        sb.append("<");
        for (int i = 0; i < 24; ++i) {
            // nextInt() & 0x1F keeps the low five bits, an index from 0 to 31 matching the
            // 32-character alphabet; for example 37 gives 37 & 31 = 5, the character '5', and -1
            // gives 31, the character 'v'.
            sb.append("0123456789abcdefghijklmnopqrstuv".charAt(random.nextInt()&0x1F));
        }
        sb.append(".").append(System.currentTimeMillis()).append("@vvm.").append("operator.example").append(">");
        return sb.toString();
    }

    /**
     * Local copy of the greeting on the server: written by saveGreetingFromMessage, overwritten
     * from greetings.amr after an upload, and deleted by a reset.
     */
    public static String getExistsFilePath(Context context){
        return context.getExternalCacheDir().getAbsolutePath() + "/exists.amr";
    }

    /**
     * Saves the audio of the first message in the folder to existsFilePath. Returns CANTCONNECT
     * when connect fails, and UNKNOWN when saving throws. An empty folder or a caught
     * MessagingException gives NO_GREETING_PRESENT. The network is restored only on paths that
     * passed connect().
     */
    private GreetingState getInstalledGreetings() {
        LOG.debug("getInstalledGreetings");
        if (!connect()) {
            LOG.debug("can't connect to GreetingsImap");
            return GreetingState.CANTCONNECT;
        }
        try {
            try {
                LOG.debug("getInstalledGreetings dans try");
                // Opened read-only, since this path only reads the folder.
                Folder remoteFolder = ImapStore.newInstance(imapAccount.toImapUrl(), context).getFolder("Greetings");
                remoteFolder.open(Folder.OpenMode.READ_ONLY, null);
                Message[] messages = remoteFolder.getMessages(null);
                LOG.debug("messages length=" + messages.length);
                if (messages.length > 0) {
                    // Only index 0 of the array getMessages returns is used; any other messages in
                    // the folder are ignored.
                    final Message mostRecentMessage = messages[0];
                    // The BODY item is fetched for this one message so its content is loaded
                    // before saveGreetingFromMessage reads getBody().
                    FetchProfile mfp = new FetchProfile();
                    mfp.add(FetchProfile.Item.BODY);
                    remoteFolder.fetch(new Message[]{mostRecentMessage}, mfp, null);
                    try {
                        LOG.debug("go getVoicemailPayloadFromMessage");
                        saveGreetingFromMessage(mostRecentMessage);
                    } catch (Exception e) {
                        LOG.info(e.getMessage());
                        // Any exception from saving, including a body that is not a Multipart,
                        // ends here as UNKNOWN; the outer finally still cancels the mobile
                        // connection.
                        return GreetingState.UNKNOWN;
                    }

                    remoteFolder.close(false);
                    return GreetingState.INSTALLED_GREETINGS_PRESENT;
                }
            } catch (MessagingException e) {
                // A MessagingException from opening, listing or fetching is only logged and falls
                // through to NO_GREETING_PRESENT.
                LOG.info(e.getMessage());
            }
        } finally {
            // Runs on every exit after a successful connect(), including both early returns inside
            // the try.
            networkSwitch.cancelMobileConnection();
        }

        return GreetingState.NO_GREETING_PRESENT;
    }

    /**
     * Source file of an upload; doWork reads it into the attachment and, after success, copies it
     * onto the exists path.
     */
    public static String getGreetingsFilePath(Context context){
        return context.getExternalCacheDir().getAbsolutePath() + "/greetings.amr";
    }

    /**
     * Writes the first part whose content type starts with "audio/" (any case) to existsFilePath,
     * replacing that file. Later audio parts are ignored. Throws MessagingException when no part
     * matches.
     */
    private void saveGreetingFromMessage(Message message) throws MessagingException, IOException {
        LOG.debug("getVoicemailPayloadFromMessage message=" + message);
        // The cast assumes the fetched body is a Multipart, such as the text-plus-audio message
        // the upload branch builds.
        Multipart viewables = (Multipart) message.getBody();
        for (int i = 0; i < viewables.getCount(); i++) {
            MimeBodyPart part = viewables.getBodyPart(i);
            if (part.getMimeType().toLowerCase()
                    .startsWith("audio/")) {
                LOG.debug("getVoicemailPayloadFromMessage startsWith audio");
                // The part body is written into memory as Base64 text and then decoded, mirroring
                // the encoding loadGreetingBody applies on upload.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                BufferedOutputStream bos = new BufferedOutputStream(out);
                try {
                    part.getBody().writeTo(bos);
                } finally {
                    // Closing the BufferedOutputStream flushes its buffered bytes into out;
                    // reading out before this close could miss the tail of the data.
                    IoUtils.closeQuietly(bos);
                }
                byte[] decodedAttachment = Base64.decode(out.toByteArray(), Base64.DEFAULT);
                LOG.debug("Copy installed greeting mInstalledFileName=" + existsFilePath);
                // FileOutputStream without append replaces any earlier content of exists.amr.
                FileOutputStream virtualFileStream = new FileOutputStream(existsFilePath);
                virtualFileStream.write(decodedAttachment);
                virtualFileStream.close();
                return;
            }
            else {
                LOG.debug("getVoicemailPayloadFromMessage hum");
            }
        }
        throw new MessagingException("No audio attachment found on this voicemail");
    }

    /**
     * Returns whether the switch to the mobile network succeeded for "host:port".
     * TempDirectory.setTempDirectory(context) runs either way. Callers restore the network only
     * after a true result.
     */
    private boolean connect(){
        // Dereferences imapAccount, so it must only run after the account check in doWork.
        LOG.debug("INIT CONNECT START" + " sa:[" + imapAccount.getHost() + "]");
        if (this.accountInfo != null) {
            LOG.debug("mAccountInfo : " + this.accountInfo.toString());
        }

        // The switcher receives the IMAP address as one "host:port" string.
        boolean networkOK = networkSwitch.forceMobileConnectionForAddress(imapAccount.getHost() + ":" + imapAccount.getPort());
        LOG.debug("3G SWITCH FINISHED ? " + networkOK);
        TempDirectory.setTempDirectory(context);
        return networkOK;
    }

    @Override
    public ListenableWorker.Result doWork() {

        // Stays UNKNOWN until a branch reaches a definite outcome or fails to connect.
        GreetingState state = GreetingState.UNKNOWN;
        // -1 marks a missing action; the value is echoed to the output unchanged.
        int action = getInputData().getInt("ACTION_TO_DO", -1);
        resultBuilder.putInt("ACTION_TO_DO", action);
        // Starts true and is cleared by each failure path; it selects Result.success or
        // Result.failure, and both carry the same Data.
        boolean success = true;

        // Same condition as the constructor, so imapAccount and networkSwitch are non-null inside
        // this branch.
        if (null != accountInfo && accountInfo.getImapUserName() != null
        ) {
            LOG.debug("actionToDO=" + action);
            if (action != -1) {
                if (action == 1) {// reset
                    LOG.debug("reset");
                    if (!connect()) {
                        state = GreetingState.CANTCONNECT;
                    }
                    else {
                        LOG.debug("Reset greetings...");
                        try {
                            Folder remoteFolder = ImapStore.newInstance(imapAccount.toImapUrl(), context).getFolder("Greetings");
                            // Opened read-write because each message gets the DELETED flag.
                            remoteFolder.open(Folder.OpenMode.READ_WRITE, null);
                            Message messages[] = remoteFolder.getMessages(null);
                            for (Message message : messages) {
                                // Every message found is flagged, and an empty folder still ends
                                // in RESET_OK.
                                message.setFlag(Flag.DELETED, true);
                            }
                            // delete local copy
                            File file = new File(existsFilePath);
                            file.delete();
                            remoteFolder.close(false);
                            state = GreetingState.RESET_OK;
                        } catch (MessagingException e) {
                            success = false;
                            LOG.info(e.getLocalizedMessage());
                        }
                        finally{
                            networkSwitch.cancelMobileConnection();
                        }
                    }
                    // state is still UNKNOWN when MessagingException was caught. That case ends in the
                    // reset_ko branch below, with success already false.
                    if (state == GreetingState.CANTCONNECT) {
                        success = false;
                        resultBuilder.putString("EXISTING_GREETING_STATE", context.getString(R.string.greeting_reset_ko, state));
                    }
                    else {
                        LOG.debug("state=" + state);
                        // Only RESET_OK reports greeting_reset_ok and removes the local copy if it
                        // still exists.
                        if (state == GreetingState.RESET_OK) {
                            resultBuilder.putString("EXISTING_GREETING_STATE", context.getString(R.string.greeting_reset_ok));
                            // deletefile
                            String greetingsPath = getExistsFilePath(context);
                            File file = new File(greetingsPath);
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                        else {
                            success = false;
                            resultBuilder.putString("EXISTING_GREETING_STATE", context.getString(R.string.greeting_reset_ko, state));
                        }
                    }
                }
                else if (action == 2) {
                    LOG.debug("upload");

                    if (connect()) {
                        LOG.debug("Put greetings...");

                        try {
                            Folder remoteFolder = ImapStore.newInstance(imapAccount.toImapUrl(), context).getFolder("Greetings");
                            remoteFolder.open(Folder.OpenMode.READ_WRITE, null);
                            // The message starts empty; headers, sender, recipient and body are
                            // set on it below before it is appended.
                            Message message = remoteFolder.createMessage("");
                            String messageId = generateMessageId();
                            ((MimeMessage) message).setHeader("Message-ID", messageId);
                            // Sender and recipient are both the account's own email address.
                            message.setFrom(new Address(imapAccount.getEmailAddress()));
                            message.addHeader("X-CNS-Greeting-Type", "normal-greeting");
                            String subject = "uploaded greeting at "
                                    + System.currentTimeMillis();
                            // Encode the subject if needed, then fold it
                            ((MimeMessage) message).setHeader("Subject", MimeUtility.fold(org.apache.james.mime4j.codec.EncoderUtil.hasToBeEncoded(subject, 9)
                                    ? org.apache.james.mime4j.codec.EncoderUtil.encodeEncodedWord(subject, org.apache.james.mime4j.codec.EncoderUtil.Usage.TEXT_TOKEN, 9, null, null)
                                    : subject, 9));
                            message.setRecipients(Message.RecipientType.TO, new Address[] { new Address(imapAccount.getEmailAddress()) });
                            TextBody textPart = new TextBody("Operator VVM Greeting.");

                            // Text part first, audio second; saveGreetingFromMessage skips parts
                            // until the first audio/ type, so a download of this message finds the
                            // attachment.
                            MimeBodyPart bodyPart1 = new MimeBodyPart(textPart, "text/plain");
                            // Create a body with attachment

                            Body body = loadGreetingBody(greetingFilePath);
                            // loadGreetingBody throws MessagingException for a missing or
                            // unreadable file; the catch below then leaves state UNKNOWN and
                            // nothing is appended.
                            MimeBodyPart bodyPart2 = new MimeBodyPart(
                                    body, "audio/amr; name=message.amr");
                            bodyPart2.addHeader("Content-Disposition",
                                    "attachment; filename=message.amr");
                            Multipart msgBody = new MimeMultipart();
                            msgBody.addBodyPart(bodyPart1);
                            msgBody.addBodyPart(bodyPart2);
                            message.setBody(msgBody);
                            Message msgs[] = new Message[] { message };
                            remoteFolder.appendMessages(msgs);
                            remoteFolder.close(false);
                            state = GreetingState.UPLOAD_OK;
                        } catch (MessagingException e) {
                            LOG.info(e.getMessage());
                        }
                        finally {
                            networkSwitch.cancelMobileConnection();
                        }
                        // After a successful upload the greeting is read back from the server into
                        // exists.amr; that call connects and restores the network by itself, and
                        // its returned state is not used.
                        if (state == GreetingState.UPLOAD_OK) {
                            getInstalledGreetings();
                        }
                    }
                    else
                    {
                        state = GreetingState.CANTCONNECT;
                    }

                    if (state == GreetingState.CANTCONNECT) {
                        success = false;
                        resultBuilder.putString("EXISTING_GREETING_STATE", context.getString(R.string.greeting_upload_ko, state));
                    }
                    else {
                        LOG.debug("state=" + state);
                        if (state == GreetingState.UPLOAD_OK) {
                            resultBuilder.putString("EXISTING_GREETING_STATE", context.getString(R.string.greeting_upload_ok));
                            // copy file
                            String sourceLocation = getGreetingsFilePath(context);
                            String targetLocation = getExistsFilePath(context);
                            InputStream in = null;
                            OutputStream out = null;

                            try {

                                File source = new File(sourceLocation);
                                File destination = new File(targetLocation);

                                try {
                                    in = new FileInputStream(source);
                                    out = new FileOutputStream(destination);

                                    byte[] buffer = new byte[1024];
                                    int length;
                                    //copy the file content in bytes
                                    while ((length = in.read(buffer)) > 0) {
                                        out.write(buffer, 0, length);
                                    }
                                } finally {
                                    in.close();
                                    out.close();
                                }
                            } catch (IOException e) {
                                // we can't copy file
                                LOG.debug("can't copy file");
                            }
                        }
                        else {
                            success = false;
                            resultBuilder.putString("EXISTING_GREETING_STATE", context.getString(R.string.greeting_upload_ko, state));
                        }
                    }
                }
                else if (action ==3) {
                    LOG.debug("download");
                    resultBuilder.putInt("ACTION_TO_DO", action);
                    // get greetings

                    state = getInstalledGreetings();
                    // Only CANTCONNECT fails the work; every other state, including
                    // NO_GREETING_PRESENT and UNKNOWN, leaves success true with a matching text.
                    if (state == GreetingState.CANTCONNECT) {
                        success = false;
                        resultBuilder.putString("EXISTING_GREETING_STATE", context.getString(R.string.greeting_upload_ko, state));
                    }
                    else {
                        LOG.debug("state=" + state);
                        if (state == GreetingState.INSTALLED_GREETINGS_PRESENT) {
                            resultBuilder.putString("EXISTING_GREETING_STATE", context.getString(R.string.greeting_download_ok));
                        }
                        else if (state == GreetingState.NO_GREETING_PRESENT) {
                            resultBuilder.putString("EXISTING_GREETING_STATE", context.getString(R.string.greeting_no_existing));
                        }
                        else {
                            resultBuilder.putString("EXISTING_GREETING_STATE", context.getString(R.string.greeting_upload_ko, state));
                        }
                    }
                }
                else {
                    // Any action other than 1, 2 or 3 fails with only the action in the output.
                    success = false;
                }
            } else {
                // A missing action (-1) also fails without a state text.
                success = false;
                LOG.info("Should never happens");
            }
        } else {
            // Without an account the state text is this fixed string rather than a string
            // resource.
            success = false;
            resultBuilder.putString("EXISTING_GREETING_STATE", "MVV non activée");
        }
        Data data = resultBuilder.build();
        if (success) {
            return ListenableWorker.Result.success(data);
        } else {
            return ListenableWorker.Result.failure(data);
        }
    }
}
