/*
 * Lists voicemails from one of two providers in a ListView backed by a CursorAdapter. onCreateView
 * picks the source from the arguments and builds the adapter without data. onResume queries again
 * each time the screen returns and swaps the new cursor in, and onDestroyView releases the last
 * one. toMessageInfo turns the row under the cursor into a MessageInfo. The adapter displays that
 * object, and the PlayerView host opens it on a tap.
 */
package fr.evvizo.android.vvm.customui.fragments.messages;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.log.AppLogger;
import fr.evvizo.android.vvm.customui.ArchiveStore;
import fr.evvizo.android.vvm.customui.ContactDto;
import fr.evvizo.android.vvm.customui.MessageUris;
import fr.evvizo.android.vvm.customui.activities.contract.model.MessageInfo;
import fr.evvizo.android.vvm.customui.fragments.base.InteractionFragment;
import it.iliad.android.vvm.R;

/**
 * List of the voicemails, or of the archived ones when the navigation argument "archived" is
 * true. A tap opens the message through the host.
 */
public class MessageFragment extends InteractionFragment implements AdapterView.OnItemClickListener {

    private static final AppLogger logger = AppLogger.forClass(MessageFragment.class);

    /**
     * Columns known to both the message and the archive providers; the player loads its message
     * with them too.
     */
    public static final String[] PROJECTION = new String[]{
            "_id", "userid", "number", "date", "duration", "has_content",
            "is_archived", "is_deleted", "is_read", "source_data"
    };

    private boolean archived;
    private MessageAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_messages, container, false);
        // Missing arguments, or an argument set to false, mean the inbox.
        archived = getArguments() != null && getArguments().getBoolean("archived");
        // The adapter starts without a cursor, so rows appear only after the first onResume.
        adapter = new MessageAdapter(getContext());
        ListView list = view.findViewById(R.id.messages_list);
        // The empty view also shows while the cursor is null, because the adapter then reports no
        // rows.
        list.setEmptyView(view.findViewById(R.id.messages_empty));
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // getListener returns the host set in onAttach, which always runs before onResume.
        getListener().setToolbarTitle(getString(archived ? R.string.nav_archived : R.string.nav_messages));
        // The inbox keeps deleted rows (soft delete), the archives keep no such flag.
        Cursor cursor = archived
                ? getContext().getContentResolver().query(ArchiveStore.ARCHIVES_URI, PROJECTION, null, null, null)
                : getContext().getContentResolver().query(MessageUris.VOICEMAILS_URI, PROJECTION, "is_deleted = 0", null, "date DESC");
        logger.debug("messages archived=" + archived + " count=" + (cursor != null ? cursor.getCount() : "null"));
        // changeCursor closes the cursor from the previous onResume, so repeated resumes do not
        // leave cursors open.
        adapter.changeCursor(cursor);
    }

    @Override
    public void onDestroyView() {
        // Closes the current cursor together with the view. The next onCreateView builds a new
        // adapter.
        adapter.changeCursor(null);
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItem returns the adapter's cursor moved to the tapped position, so toMessageInfo
        // reads that row.
        getListener().showMessage(toMessageInfo(getContext(), (Cursor) adapter.getItem(position)));
    }

    static MessageInfo toMessageInfo(Context context, Cursor c) {
        // Columns are looked up by name with getColumnIndex. Each name read here must be in
        // PROJECTION, or the lookup gives -1 and the read fails.
        return new MessageInfo(context,
                c.getString(c.getColumnIndex("userid")),
                c.getLong(c.getColumnIndex("_id")),
                c.getString(c.getColumnIndex("number")),
                c.getLong(c.getColumnIndex("date")),
                c.getLong(c.getColumnIndex("duration")),
                c.getInt(c.getColumnIndex("is_read")),
                c.getInt(c.getColumnIndex("is_archived")),
                c.getString(c.getColumnIndex("source_data")),
                c.getInt(c.getColumnIndex("has_content")));
    }

    /**
     * One row per message: contact name (or number), date, duration and an unread mark.
     */
    static class MessageAdapter extends CursorAdapter {

        MessageAdapter(Context context) {
            // With a null cursor and flags 0, no content observer is registered, so provider
            // changes appear only at the next onResume.
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.item_message, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // A new MessageInfo is built for every bound row, from the cursor's current position.
            MessageInfo info = toMessageInfo(context, cursor);
            ContactDto contact = info.getContact();
            // When the contact name equals the unknown_calling text, the row shows the number
            // instead.
            String name = contact.getName();
            ((TextView) view.findViewById(R.id.message_item_name)).setText(
                    name.equals(context.getString(R.string.unknown_calling)) ? contact.getNumber() : name);
            ((TextView) view.findViewById(R.id.message_item_date)).setText(info.formatDate());
            ((TextView) view.findViewById(R.id.message_item_duration)).setText(info.formatDuration());
            // Rows are recycled, so the unread mark is set to visible or gone on every bind.
            view.findViewById(R.id.message_item_state).setVisibility(info.isRead() ? View.GONE : View.VISIBLE);
        }
    }
}
