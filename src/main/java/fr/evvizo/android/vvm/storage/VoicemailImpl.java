package fr.evvizo.android.vvm.storage;

import android.net.Uri;

import app.log.AppLogger;

/**
 * Represents a stored voicemail.
 */
public final class VoicemailImpl {
	private static final AppLogger logger = AppLogger.forClass(VoicemailImpl.class);
    /**
     * Boxed fields stay null until set, so the has*() methods can tell unset from 0 or false.
     * hasContent is primitive and has no unset state.
     */
    private final Long timestamp;
    private final String number;
    private final Long id;
    private final Long duration;
    private final String source;
    private final String providerData;
    private final Uri uri;
    private final Boolean read;
    private final boolean hasContent;
    private final Boolean deleted;

    /** Creates a builder for this class. */
    public static Builder builder() {
        return new Builder();
    }

    /** Creates a builder for this class, initialized to the given timestamp and number. */
    public static Builder create(long timestamp, String number) {
        // Sets the number, then the timestamp. All other fields stay unset until set on the
        // returned builder.
        return builder().setNumber(number).setTimestamp(timestamp);
    }

    /**
     * Create a new <code>VoicemailImpl</code> value object.
     *
     * @param timestamp When the voicemail was received.
     * @param number Number of the caller, or <code>null</code> if not present.
     * @param id Id of the entry in the content provider.
     * @param duration Duration of the voicemail, or <code>null</code> if not present.
     * @param source Source to which this message belongs.
     * @param providerData Data linking the entry to the server.
     * @param uri URI to fetch the content of the voicemail.
     * @param isRead <code>true</code> if the voicemail has been read, <code>false</code> otherwise.
     * @param hasContent <code>true</code> if the voicemail content is already cached locally.
     * @param isDeleted <code>true</code> if we know this voicemail has been deleted.
     */
    private VoicemailImpl(
            Long timestamp,
            String number,
            Long id,
            Long duration,
            String source,
            String providerData,
            Uri uri,
            Boolean isRead,
            boolean hasContent,
            Boolean isDeleted) {
        // The constructor is private, so instances come only from Builder.build(). Values are
        // stored as given, with no checks.
        this.id = id;
        this.number = number;
        this.duration = duration;
        this.timestamp = timestamp;
        this.source = source;
        this.providerData = providerData;
        this.uri = uri;
        this.read = isRead;
        this.hasContent = hasContent;
        this.deleted = isDeleted;
    }

    /**
     * Returns the duration of the call. If this field is not set
     * then 0 will be returned instead.
     */
    public long getDuration() {
        // Unboxes only when set, which avoids a NullPointerException. An unset duration and a set
        // duration of 0 both return 0, so use hasDuration() to tell them apart.
        return hasDuration() ? duration : 0;
    }

    /** Returns the phone number of the caller, or null if not set. */
    public String getNumber() {
        return number;
    }

    /** Returns the provider data string, or null if not set. */
    public String getProviderData() {
        return providerData;
    }

    /** Returns the source string, or null if not set. */
    public String getSource() {
        return source;
    }

    /**
     * Returns the time at which the call began.
     * If this field is not set then 0 will be returned instead.
     */
    public long getTimestamp() {
        // Same rule as getDuration(): unset reads as 0, and hasTimestamp() tells the cases apart.
        return hasTimestamp() ? timestamp : 0;
    }
    
    /** Returns the uri of the voicemail, or null if not set. */
    public Uri getUri() {
        return uri;
    }

    /** Returns true if the voicemail's content has been fetched locally. **/
    public boolean hasContent() {
        return hasContent;
    }

    /** Returns true if the duration is set. */
    public boolean hasDuration() {
        return duration != null;
    }

    /** Returns true if the id is set. */
    public boolean hasId() {
        return id != null;
    }

    /** Returns true if the number is set. */
    public boolean hasNumber() {
        return number != null;
    }

    /** Returns true if the read state is set. */
    public boolean hasRead() {
        return read != null;
    }

    /** Returns true if the provider data is set. */
    public boolean hasProviderData() {
        return providerData != null;
    }

    /** Returns true if the source is set. */
    public boolean hasSource() {
        return source != null;
    }

    /** Returns true if the timestamp is set. */
    public boolean hasTimestamp() {
        return timestamp != null;
    }

    /** Returns true if the uri is set. */
    public boolean hasUri() {
        return uri != null;
    }

    /** Returns the state of deleted field. */
    public boolean isDeleted() {
        // Null reads as false, so this cannot tell an unset deleted state from false.
        return deleted != null ? deleted : false;
    }

    /** Returns true if the call has been marked as read. */
    public boolean isRead() {
        // Null reads as false; use hasRead() to see whether the read state was ever set.
        return read != null ? read : false;
    }

    /** @see Object#toString() */
    @Override
    public String toString() {
        // Prints the raw fields, so unset values show as null, not as the 0 or false the getters
        // return.
        return "VoicemailImpl [mTimestamp=" + timestamp + ", mNumber=" + number + ", mId="
                + id + ", mDuration=" + duration + ", mSource=" + source
                + ", mProviderData=" + providerData + ", mUri=" + uri + ", mIsRead="
                + read + ", mHasContent=" + hasContent + ", mIsDeleted=" + deleted
                + "]";
    }

    /** Builder class for {@link VoicemailImpl} objects. */
    public static class Builder {

        private Long timestamp;
        private String number;
        private Long id;
        private Long duration;
        private String source;
        private String providerData;
        private Uri uri;
        private Boolean read;
        private boolean hasContent;
        private Boolean deleted;

        /**
         * Package-private, so code outside this package gets a builder through builder() or
         * create().
         */
        Builder() {
            // Just for constructing.
        }

        /** Creates a new <code>VoicemailImpl</code> object with the fields from this builder. */
        public VoicemailImpl build() {
            // Each call makes a new object from the builder's current fields. The builder can be
            // reused, and later setter calls do not change objects already built.
            return new VoicemailImpl(
                    timestamp,
                    number,
                    id,
                    duration,
                    source,
                    providerData,
                    uri,
                    read,
                    hasContent,
                    deleted);
        }

        /**
         * Sets the duration of the call.
         * @param duration The duration of the call.
         */
        public Builder setDuration(long duration) {
            // Autoboxed. Once set, the duration cannot return to unset through this builder,
            // because the parameter is a primitive.
            this.duration = duration;
            return this;
        }

        /**
         * Sets whether the voicemail content has been loaded.
         * @param hasContent Set to <code>true</code> to indicate that the content of
         * the voicemail has been retrieved locally.
         */
        public Builder setHasContent(boolean hasContent) {
            this.hasContent = hasContent;
            return this;
        }

        /**
         * Sets the provider ID of the voicemail.
         * @param id The call ID.
         */
        public Builder setId(long id) {
            this.id = id;
            return this;
        }

        /**
         * Sets whether the voicemail has been deleted.
         * @param isDeleted Whether the voicemail has been deleted.
         */
        public Builder setDeleted(Boolean isDeleted) {
            // Takes a Boolean, unlike setRead, so passing null puts the deleted state back to
            // unset.
            this.deleted = isDeleted;
            return this;
        }

        /**
         * Sets whether the voicemail is marked as read.
         * @param isRead Set to <code>true</code> to indicate that the voicemail has been
         * read.
         */
        public Builder setRead(boolean isRead) {
            this.read = isRead;
            return this;
        }

        /**
         * Sets the phone number of the caller.
         * @param number The phone number associated with the voicemail.
         */
        public Builder setNumber(String number) {
            this.number = number;
            return this;
        }

        /**
         * Sets the provider data field.
         * @param providerData The provider data.
         */
        public Builder setProviderData(String providerData) {
            this.providerData = providerData;
            return this;
        }

        /**
         * Sets the source of the voicemail.
         * @param source The source.
         */
        public Builder setSource(String source) {
            this.source = source;
            return this;
        }

        /**
         * Sets the time at which the call started.
         * @param timestamp The start time.
         */
        public Builder setTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        /**
         * Sets the URI to fetch the voicemail contents.
         * @param uri URI for this voicemail.
         */
        public Builder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }
    }
}
