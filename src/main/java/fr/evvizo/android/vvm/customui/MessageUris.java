/*
 * Holds the voicemails content URI and builds variants of it filtered by source package. The
 * private constructor keeps the class from being instantiated.
 */
package fr.evvizo.android.vvm.customui;

import android.net.Uri;

import app.log.AppLogger;

public class MessageUris {
	private final static AppLogger log = AppLogger.forClass(MessageUris.class);
	public final static Uri VOICEMAILS_URI = Uri.parse("content://it.iliad.vvm.provider.messages/voicemails");

    private MessageUris() {
    }

    /**
     * For example, "pkg" yields the base URI followed by "?source_package=pkg". A null argument
     * returns the base URI unchanged.
     */
    public static Uri buildSourcePackageUri(String sourcePackage) {
        return Uri.parse(
                VOICEMAILS_URI.toString() + (
                        sourcePackage != null ?
                                "?source_package=" + sourcePackage : ""
                )
        );
    }
    
    @Override
    public String toString() {
    	// Returns the same fixed text on every call, with each listed field shown as null.
    	return "MessageMetaData: " 
    					+ "_id=null "
    					+ "userid=null "
    					+ "has_content=null "
    					+ "mime_type=null "
    					+ "number=null "
    					+ "duration=null "
    					+ "date=null "
    					+ "source_package=null "
    					+ "source_data=null "
    					+ "is_read=null "
    					+ "is_deleted=null "
    					+ "is_archived=null " ;
    }
}
