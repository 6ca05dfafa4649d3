/*
 * Holds one voicemail message's data and derives display and storage values from it. The
 * constructor picks a date format from the language setting and looks up the caller's contact
 * once. formatDate, getAudioFileName and getAudioMessagesRootPath then compute text and file
 * locations from the stored fields. The read, archived and has-content flags are public ints, and
 * only the value 1 counts as true.
 */
package fr.evvizo.android.vvm.customui.activities.contract.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import fr.evvizo.android.vvm.customui.ContactDto;
import fr.evvizo.android.vvm.customui.MessageProvider;
import fr.evvizo.android.vvm.customui.activities.CustomUiActionBarActivity;
import fr.evvizo.android.vvm.util.TelephonyUtils;
import fr.evvizo.android.vvm.util.UserSettings;

import it.iliad.android.vvm.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MessageInfo {
    /**
     * Set by the constructor; isRead, isArchived and hasContent treat only 1 as true, so 2 or -1
     * read as false.
     */
    public int msgIsRead;
    public int msgIsArchived;
    public int msgHasContent;
    /**
     * Kept for the files-directory and archive-path lookup in getAudioMessagesRootPath.
     */
    private final Context context;
    private final String userId;
    private final long msgId;
    private String callerNumber;
    private long msgDate;
    private long msgDuration;
    private String msgSourceData;
    private ContactDto contact;
    /**
     * Fixed at construction, so later language changes do not affect an existing instance.
     */
    private final java.text.SimpleDateFormat dateFormat;

    public MessageInfo(Context context, String userId, long msgId, String callerNumber, long msgDate, long msgDuration, int msgIsRead, int msgIsArchived, String msgSourceData, int msgHasContent) {
        this.context = context;
        this.userId = userId;
        this.msgId = msgId;
        this.callerNumber = callerNumber;
        this.msgDate = msgDate;
        this.msgDuration = msgDuration;
        this.msgIsRead = msgIsRead;
        this.msgIsArchived = msgIsArchived;
        this.msgSourceData = msgSourceData;
        this.msgHasContent = msgHasContent;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        UserSettings userSettings = new UserSettings(sharedPref, context);
        // Only the supported languages use the locale chosen in the settings
        if (userSettings.getLanguage() == null || userSettings.getLanguage().isEmpty()) {
            // With no language set, the pattern is used with the default locale.
            this.dateFormat = new SimpleDateFormat(context.getString(R.string.player_dateformat));
        } else if (userSettings.getLanguage().equals("en_US") || userSettings.getLanguage().equals("fr") ||
                userSettings.getLanguage().equals("it") || userSettings.getLanguage().equals("AUTO")) {
            // For the listed codes, the locale comes from resolveLocale, which receives the user
            // settings.
            Locale locale = CustomUiActionBarActivity.resolveLocale(context, userSettings);
            this.dateFormat = new SimpleDateFormat(context.getString(R.string.player_dateformat), locale);
        } else {
            // Any other non-empty code falls back to the default locale, as in the empty case.
            this.dateFormat = new SimpleDateFormat(context.getString(R.string.player_dateformat));
        }

        // The contact is resolved once here and is not refreshed when setCallerNumber later
        // changes the number.
        this.contact = MessageProvider.lookupContact(context, callerNumber);
    }

    public String formatDate() {
        // msgDate is taken as epoch milliseconds, the unit Date expects.
        return this.dateFormat.format(new Date(this.msgDate));
    }

    public String formatDuration() {
        return TelephonyUtils.formatDuration(this.msgDuration);
    }

    public String getAudioFileName() {
        // Example: user id 42 and source data abc give 42_abc.
        return this.userId + "_" + this.msgSourceData;
    }

    public String getAudioMessagesRootPath() {
        // Only 0 selects the app's messages directory; any other value, 1 or not, selects the
        // archive path.
        if (this.msgIsArchived == 0) {
            // The File from getFilesDir is concatenated as its path, followed by /messages/.
            return this.context.getFilesDir() + "/messages/";
        } else {
            return TelephonyUtils.getArchivesPath(this.context);
        }
    }

    public String getCallerNumber() {
        return this.callerNumber;
    }

    public ContactDto getContact() {
        return this.contact;
    }

    public long getMsgDate() {
        return this.msgDate;
    }

    public long getMsgDuration() {
        return this.msgDuration;
    }

    public long getMsgId() {
        return this.msgId;
    }

    public String getMsgSourceData() {
        return this.msgSourceData;
    }

    public String getUserId() {
        return this.userId;
    }

    public boolean hasContent() {
        return this.msgHasContent == 1;
    }

    public boolean isArchived() {
        return this.msgIsArchived == 1;
    }

    public boolean isRead() {
        return this.msgIsRead == 1;
    }

    public void setCallerNumber(String callerNumber) {
        this.callerNumber = callerNumber;
    }

    public void setMsgDate(long msg_date) {
        this.msgDate = msg_date;
    }

    public void setMsgDuration(long msg_duration) {
        this.msgDuration = msg_duration;
    }

    public void setMsgSourceData(String msg_source_data) {
        this.msgSourceData = msg_source_data;
    }

    @Override
    public String toString() {
        // Calls formatDate and getAudioMessagesRootPath, so logging an instance formats the date
        // and resolves the files or archive path.
        return "MessageInfo{" +
                "userId='" + this.userId + '\'' +
                ", msgId=" + this.msgId +
                ", callerNumber='" + this.callerNumber + '\'' +
                ", msgDate=" + formatDate() +
                ", msgDuration=" + this.msgDuration +
                ", msgIsRead=" + isRead() +
                ", msgIsArchived=" + isArchived() +
                ", msgSourceData='" + this.msgSourceData + '\'' +
                ", msgHasContent=" + hasContent() +
                ", AudioMessageFileName=" + getAudioFileName() +
                ", AudioMessagesRootPath=" + getAudioMessagesRootPath() +
                '}';
    }
}
