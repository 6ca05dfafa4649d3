/*
 * Shows the caller header in the player: photo badge, name, number, call type, date and duration.
 * onCreateView looks up the six views, and bindCallerInfo fills them from the message and contact
 * data, so it must run only after the view exists. The photo is loaded through Glide with a circle
 * crop, falling back to a default contact picture when the message's contact has no photo.
 */
package fr.evvizo.android.vvm.customui.activities.player.fragment;

import android.content.ContentUris;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.log.AppLogger;
import com.bumptech.glide.Glide;

import fr.evvizo.android.vvm.VoicemailApp;
import fr.evvizo.android.vvm.customui.ContactDto;
import fr.evvizo.android.vvm.customui.activities.contract.model.MessageInfo;
import it.iliad.android.vvm.R;

/**
 * Fragment containing header info about caller displayed in the player.
 */
public class PlayerHeaderFragment extends Fragment {
    private static final AppLogger LOG = AppLogger.forClass(PlayerHeaderFragment.class);

    // UI Components
    private QuickContactBadge contactBadge = null;
    private TextView nameText;
    private TextView callingNumberText;
    private TextView dateText;
    private TextView callTypeText;
    private TextView durationText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_player_header, container, false);

        // Get UI Components
        nameText = v.findViewById(R.id.playerHeaderNamePerson);
        callingNumberText = v.findViewById(R.id.playerHeaderCallingNumber);
        dateText = v.findViewById(R.id.playerHeaderDateCall);
        callTypeText = v.findViewById(R.id.playerHeaderCallType);
        durationText = v.findViewById(R.id.playerHeaderCallDuration);
        contactBadge = v.findViewById(R.id.playerHeaderQuickContactBadge);
        return v;
    }

    /**
     * callTypeVisibility is a View visibility constant applied to the call type text. contactDto
     * must be non-null, since its id and number are both read. The date and duration text come
     * from the message's own formatting methods.
     */
    public void bindCallerInfo(MessageInfo messageInfo, String contactName, int callTypeVisibility, String callingNumber, ContactDto contactDto, String callType) {
        // The photo check uses the contact id from the message's contact, while the URI is
        // built from contactDto's id. Both must refer to the same contact, and that id must be
        // numeric or parseInt throws NumberFormatException.
        if (ContactDto.hasContactPhoto(VoicemailApp.getContext(), messageInfo.getContact().getContactId())) {
            int contactIdImage = Integer.parseInt(contactDto.getContactId());
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactIdImage);
            LOG.debug("contactUri=" + contactUri);
            // A signature keyed on the current time gives each bind a new cache key, so Glide
            // reloads a changed contact photo instead of serving an older cached image.
            Glide.with(this)
                    .load(contactUri)
                    .circleCrop()
                    .signature(new com.bumptech.glide.signature.ObjectKey(System.currentTimeMillis()))
                    .into(contactBadge);
        } else {
            Glide.with(this)
                    .load(R.drawable.ic_contact_picture_big)
                    .circleCrop()
                    .signature(new com.bumptech.glide.signature.ObjectKey(System.currentTimeMillis()))
                    .into(contactBadge);
        }

        // With lazyLookup true, the badge resolves the number to a contact only when it is tapped,
        // not while binding.
        contactBadge.assignContactFromPhone(contactDto.getNumber(), true);
        nameText.setText(contactName);
        callingNumberText.setText(callingNumber);

        callTypeText.setText(callType);
        callTypeText.setVisibility(callTypeVisibility);

        dateText.setText(messageInfo.formatDate());
        durationText.setText(messageInfo.formatDuration());
    }
}
