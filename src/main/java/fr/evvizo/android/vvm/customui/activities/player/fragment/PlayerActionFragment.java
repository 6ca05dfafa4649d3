/*
 * Drives the player's action buttons for one voicemail: call back, add the caller as a contact,
 * reply by SMS, share the audio by email, archive and delete. onCreateView binds the six buttons
 * and sends every click to onClick, which mostly reads the current message from the host activity.
 * Archive and delete first show a yes/no AlertDialog, and its positive listener calls back into
 * the static doArchive or deleteMessage. Both write through the ContentResolver and show a
 * snackbar. doArchive always closes the player, while deleteMessage closes it only when a row
 * changed.
 */
package fr.evvizo.android.vvm.customui.activities.player.fragment;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import app.log.AppLogger;
import fr.evvizo.android.vvm.customui.ArchiveStore;
import fr.evvizo.android.vvm.customui.MessageUris;
import fr.evvizo.android.vvm.customui.activities.CustomUiPlayerActivity;
import fr.evvizo.android.vvm.util.TelephonyUtils;
import it.iliad.android.vvm.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment containing action buttons for actions in the player.
 */
public class PlayerActionFragment extends Fragment implements View.OnClickListener {
    private static final AppLogger LOG = AppLogger.forClass(PlayerActionFragment.class);
    /**
     * Interface implemented by activities hosting this Fragment
     */
    public interface PlayerHost {
    }
    /**
     * Set through setHost. The click branches and dialog callbacks cast it to
     * CustomUiPlayerActivity, so it must be that type and be set before any button is clicked or
     * dialog confirmed.
     */
    private PlayerHost host;

    /**
     * Assigned only in onCreateView. The visibility methods below dereference these buttons, so
     * calling them before the view exists throws NullPointerException.
     */
    private Button callButton;
    private Button deleteButton;
    private Button addContactButton;
    private Button sendSmsButton = null;
    private Button shareButton = null;
    private Button archiveButton = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All six button ids must exist in this layout, because each found view is dereferenced at
        // once to register the click listener.
        View v = inflater.inflate(R.layout.fragment_player_action, container, false);

        // Get UI Components
        callButton = v.findViewById(R.id.buttonCallback);
        deleteButton = v.findViewById(R.id.buttonDelete);
        addContactButton = v.findViewById(R.id.buttonAddContact);
        sendSmsButton = v.findViewById(R.id.buttonSendSms);
        shareButton = v.findViewById(R.id.buttonShare);
        archiveButton = v.findViewById(R.id.buttonArchive);

        // register on click listener
        callButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        addContactButton.setOnClickListener(this);
        sendSmsButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        archiveButton.setOnClickListener(this);

        return v;
    }

    /**
     * Hides the callback, add-contact and SMS buttons together; share, archive and delete keep
     * their current visibility.
     */
    public void hideCallAndContactButtons() {
        callButton.setVisibility(View.GONE);
        addContactButton.setVisibility(View.GONE);
        sendSmsButton.setVisibility(View.GONE);
    }

    /**
     * Call and SMS are always shown. Add-contact appears only for a caller who is not yet a
     * contact: isContact false gives VISIBLE, true gives GONE.
     */
    public void showCallAndSmsButtons(boolean isContact) {
        callButton.setVisibility(View.VISIBLE);
        sendSmsButton.setVisibility(View.VISIBLE);
        if (isContact) {
            addContactButton.setVisibility(View.GONE);
        } else {
            addContactButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE and applies it unchanged;
     * setShareVisibility works the same way for the share button.
     */
    public void setArchiveVisibility(int visible) {
        this.archiveButton.setVisibility(visible);
    }

    public void setHost(final PlayerHost host) {
        this.host = host;
    }

    public void setShareVisibility(int visible) {
        this.shareButton.setVisibility(visible);
    }

    /**
     * Dispatches on the clicked view id. Only the six buttons registered in onCreateView are
     * handled, and any other id throws IllegalArgumentException.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        LOG.debug("on click id=" + id);

        switch (id) {
            case R.id.buttonCallback:
                String number = ((CustomUiPlayerActivity) host).getMessageInfo().getCallerNumber();
                LOG.debug("callBack " + number);
                ((CustomUiPlayerActivity) host).pauseMessage();
                // Playback is paused first so the message does not keep playing into the call.
                // ACTION_CALL dials at once, which needs the CALL_PHONE permission or
                // startActivity throws SecurityException.
                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(callIntent);
                break;
            case R.id.buttonAddContact:
                LOG.debug("addContact");
                // INSERT_OR_EDIT lets the user create a new contact or pick an existing one, with
                // the caller number prefilled as its phone.
                Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                intent.putExtra(ContactsContract.Intents.Insert.PHONE,
                        ((CustomUiPlayerActivity) host).getMessageInfo().getCallerNumber());
                startActivity(intent);
                break;
            case R.id.buttonArchive:
                LOG.debug("archive");
                showWarningArchive();
                break;
            case R.id.buttonDelete:
                showWarningDeleting();
                break;
            case R.id.buttonSendSms:
                LOG.debug("sendSms");
                String number2 = ((CustomUiPlayerActivity) host).getMessageInfo().getCallerNumber();
                // The caller number must be non-null here. Single quotes are stripped before
                // building the smsto URI, e.g. '0600000000' becomes 0600000000.
                Uri uri = Uri.parse("smsto:" + number2.replace("'", ""));
                Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
                // sms_body prefills the reply text, and the chooser lets the user pick the
                // messaging app each time.
                smsIntent.putExtra("sms_body", getContext().getString(R.string.sms_reply_message));
                smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(smsIntent, getContext().getString(R.string.chooser_title_sendwith)));
                break;
            case R.id.buttonShare:
                // The audio is copied to the fixed path files path + fwd/fwdMsg.amr, and that
                // copy, not the original, is attached. getFilesPath must end with a separator,
                // because fwd/ is appended by plain concatenation.
                String fwdMessagePath = TelephonyUtils.getFilesPath(getContext()) + "fwd/";
                String fwdMessageFileName = "fwdMsg.amr";
                File audioFile = ((CustomUiPlayerActivity) host).getAudioFile();
                File destFile = new File(fwdMessagePath, fwdMessageFileName);

                // Copy audio file
                ((CustomUiPlayerActivity) host).copyAudioFile(audioFile, destFile);

                // Create mailer Intent
                String date = ((CustomUiPlayerActivity) host).getMessageInfo().formatDate();
                String callerName = ((CustomUiPlayerActivity) host).getCallerName();
                // When the name equals the unknown-caller label and a non-empty number exists, the
                // number is used instead. For example, the unknown label with number 0600000000
                // puts 0600000000 in both the subject and the body.
                if (callerName.equals(getContext().getString(R.string.unknown_calling))) {
                    String callerNumber = ((CustomUiPlayerActivity) host).getMessageInfo().getCallerNumber();
                    if (callerNumber != null && callerNumber.length() != 0) {
                        callerName = callerNumber;
                    }
                }
                // The body is body1 + caller + body2 + date + body3 + duration, followed by a
                // blank line. The subject reuses body1 + caller.
                String text = this.getContext().getString(R.string.player_email_body1) +callerName + getContext().getString(R.string.player_email_body2) +
                        date + getContext().getString(R.string.player_email_body3) + ((CustomUiPlayerActivity) host).getMessageInfo().formatDuration() + "\n\n";
                Context context = getContext();
                String subject = this.getContext().getString(R.string.player_email_body1) + callerName;
                String[] filePaths = new String[] {
                        fwdMessagePath + fwdMessageFileName
                };
                LOG.debug("email");

                Intent mailerIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                mailerIntent.setType("text/plain");
                mailerIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                mailerIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                ArrayList<String> texts = new ArrayList<String>();
                texts.add(text);
                mailerIntent.putExtra(Intent.EXTRA_TEXT, texts);
                // Activities able to handle the send intent are resolved before the chooser opens,
                // so that each can be granted access to the attachment URI below.
                List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(mailerIntent, PackageManager.MATCH_DEFAULT_ONLY);
                LOG.debug("resInfoList.size()=" + resInfoList.size());
                ArrayList<Uri> uris = new ArrayList<Uri>();
                for (String file : filePaths) {
                    LOG.debug("HERE file==" + file);
                    File fileIn = new File(file);
                    // FileProvider turns the file into a content URI. It throws
                    // IllegalArgumentException if the fwd folder is not covered by the paths
                    // configured for this authority.
                    Uri u = FileProvider.getUriForFile(getContext(), "it.iliad.vvm.provider.files", fileIn);
                    uris.add(u);

                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        LOG.debug("packageName=" + packageName + " u=" + u);
                        // Read and write access is granted to every resolved package by name, so
                        // whichever target the user picks in the chooser can open the content URI.
                        context.grantUriPermission(packageName, u, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                }


                mailerIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                context.startActivity(Intent.createChooser(mailerIntent, getContext().getString(R.string.player_send_email)));
                break;
            default:
                throw new IllegalArgumentException("Unknown button id =" + id);
        }
    }

    /**
     * Shows a yes/no dialog. Yes runs deleteMessage through DeleteConfirmListener, and no only
     * closes the dialog.
     */
    private void showWarningDeleting() {
        LOG.debug("showWarningArchive");
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getContext().getString(R.string.dialog_delete_dialog_title));
        builder.setMessage(getContext().getString(R.string.dialog_delete_dialog_message));
        builder.setPositiveButton(getContext().getString(R.string.dialog_button_yes), new DeleteConfirmListener(this));
        builder.setNegativeButton(getContext().getString(R.string.dialog_button_no), new DeleteCancelListener(this));
        AlertDialog deletePopup = builder.create();
        deletePopup.show();
    }

    /**
     * Same dialog pattern as for deleting. Yes runs doArchive through ArchiveConfirmListener, and
     * no only closes the dialog.
     */
    private void showWarningArchive() {
        LOG.debug("showWarningArchive");
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getContext().getString(R.string.dialog_warnarchive_dialog_title));
        builder.setMessage(getContext().getString(R.string.dialog_warnarchive_dialog_message));
        builder.setPositiveButton(getContext().getString(R.string.dialog_button_yes), new ArchiveConfirmListener(this));
        builder.setNegativeButton(getContext().getString(R.string.dialog_button_no), new ArchiveCancelListener(this));
        AlertDialog archivePopup = builder.create();
        archivePopup.show();
    }

    /**
     * Static so the dialog listener can call it with the fragment it holds. It copies the audio
     * into the archives folder, inserts an archive row with is_archived=1 and the caller details,
     * flags the original voicemail as deleted so it leaves the message list, shows a snackbar and
     * closes the player.
     */
    static void doArchive(PlayerActionFragment self) {
        LOG.debug("doArchive");

        // Updating message in archive database
        long currentAudioMessageId = ((CustomUiPlayerActivity) self.host).getMessageInfo().getMsgId();
        ContentValues values = new ContentValues();

        // The source is the message's root path plus its file name, and the destination keeps that
        // name with .amr added, e.g. msg12 becomes archives/msg12.amr.
        File currentAudioFile = new File(((CustomUiPlayerActivity) self.host).getMessageInfo().getAudioMessagesRootPath(), ((CustomUiPlayerActivity) self.host).getMessageInfo().getAudioFileName());
        File audioFile = new File(TelephonyUtils.getArchivesPath(self.getContext()), ((CustomUiPlayerActivity) self.host).getMessageInfo().getAudioFileName() + ".amr");
        ((CustomUiPlayerActivity) self.host).copyAudioFile(currentAudioFile, audioFile);

        values.put("is_archived", 1);
        values.put("userid", ((CustomUiPlayerActivity) self.host).getMessageInfo().getUserId());
        values.put("number", ((CustomUiPlayerActivity) self.host).getMessageInfo().getCallerNumber());
        values.put("date", ((CustomUiPlayerActivity) self.host).getMessageInfo().getMsgDate());
        values.put("duration", ((CustomUiPlayerActivity) self.host).getMessageInfo().getMsgDuration());
        values.put("source_data", ((CustomUiPlayerActivity) self.host).getMessageInfo().getMsgSourceData());

        self.getActivity().getContentResolver().insert(ArchiveStore.ARCHIVES_URI, values);

        // marking messages as deleted/archived in list
        LOG.debug("doArchive - DELETE in message list");
        values.remove("userid");
        values.remove("number");

        // Flagging and finishing come only after the copy and the insert, and the activity is
        // finished whatever update count markMessageDeleted returns.
        self.markMessageDeleted(currentAudioMessageId);
        ((CustomUiPlayerActivity) self.host).showSnackBar(self.getContext().getString(R.string.toast_archived_msg));
        self.getActivity().finish();
    }

    /**
     * The store is chosen from the message. An archived message's row is deleted at
     * ARCHIVES_URI/<id>, e.g. id 42 gives ARCHIVES_URI/42. A live voicemail is only flagged
     * is_deleted by markMessageDeleted.
     */
    static void deleteMessage(PlayerActionFragment self) {
        LOG.debug("deleteMessage");
        long currentAudioMessageId = ((CustomUiPlayerActivity) self.host).getMessageInfo().getMsgId();
        int deleteResult = ((CustomUiPlayerActivity) self.host).getMessageInfo().isArchived() ?
                self.getActivity().getContentResolver().delete(Uri.withAppendedPath(ArchiveStore.ARCHIVES_URI, String.valueOf(currentAudioMessageId)), null, null) :
                self.markMessageDeleted(currentAudioMessageId);
        // A positive count means a row was removed or flagged, and the player then closes. Zero
        // leaves the player open and shows the cannot-delete message.
        if (deleteResult > 0) {
            ((CustomUiPlayerActivity) self.host).showSnackBar(self.getContext().getString(R.string.toast_deleted_msg));
            self.getActivity().finish();
        } else {
            ((CustomUiPlayerActivity) self.host).showSnackBar(self.getContext().getString(R.string.toast_cant_delete));
        }
    }

    /**
     * Soft delete: sets is_deleted=1 on VOICEMAILS_URI/<id> and returns the updated row count,
     * which is 0 when no voicemail has that id.
     */
    private int markMessageDeleted(long currentAudioMessageId) {
        int updateResult;
        ContentValues values = new ContentValues();
        values.put("_id", currentAudioMessageId);
        values.put("is_deleted", 1);
        Uri currentUri = Uri.withAppendedPath(MessageUris.VOICEMAILS_URI, String.valueOf(currentAudioMessageId));
        updateResult = getActivity().getContentResolver().update(currentUri, values, null, null);
        return updateResult;
    }
}
