/*
 * Holds the display details of one caller: name, number, contact id, lookup key and a phone-type
 * label. The constructor normalizes these from raw input. An anonymous number gets a placeholder
 * name and empty number and type. Apostrophes are stripped from other numbers. A missing name
 * falls back to a second placeholder with an empty type. The two photo methods query the contacts
 * provider by a numeric contact id that the caller passes in. equals and hashCode use the same
 * five fields, so equal objects hash alike.
 */
package fr.evvizo.android.vvm.customui;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import app.log.AppLogger;

import fr.evvizo.android.vvm.util.RoundedImageView;
import fr.evvizo.android.vvm.util.TelephonyUtils;

import it.iliad.android.vvm.R;

import java.io.IOException;
import java.io.InputStream;

public class ContactDto{

	 private static final AppLogger log = AppLogger.forClass(ContactDto.class);

	 private Context context;
     private String name;
     private String number;
    
     private String contactId = null;
     private String lookupKey = null;
     /**
      * Set only by the anonymous branch of the constructor. No getter is shown, and it is read
      * only by toString.
      */
     private boolean isAnonymous = false;
     private CharSequence phoneType;

     public ContactDto (Context context, String name, String number, String contactId, int phoneType, String lookupKey){
         this.context = context;
    	 // In the anonymous branch, lookupKey stays null, but contactId is still stored.
    	 if (TelephonyUtils.isAnonymousNumber(number)) {
             this.name = context.getString(R.string.unknown_nb);
             this.number = "";
             this.phoneType = "";
             this.isAnonymous = true;
         } else {
             // An empty number leaves the number field null rather than "".
             if (number.length() > 0)
                 this.number = number.replace("'", ""); 
             if (name == null) {
                 this.name = context.getString(R.string.unknown_calling);
                 this.phoneType = "";
             } else {
                 this.name = name;
                 // Maps the integer phone type to a localized label. The empty string is the label
                 // used for a custom type.
                 this.phoneType = ContactsContract.CommonDataKinds.Phone
                         .getTypeLabel(this.context.getResources(), phoneType, "");
             }
             this.lookupKey = lookupKey;
         }
         this.contactId = contactId;
    	
    }
    
    /**
     * Returns true only when the contact row exists with a non-empty id and a non-null, non-empty
     * photo id. aPersonId must be a decimal integer string, since Integer.parseInt throws
     * otherwise.
     */
    public static boolean hasContactPhoto(Context context, String aPersonId) {
    	log.debug("hasContactPhoto context="+context+" contactId="+aPersonId);
    	if (aPersonId == null || context == null)
    		return false;
        String contactId = "";
        String photoId = "";
        Cursor cursor;
        Uri person;

            int contactIdIntValue = Integer.parseInt(aPersonId);
            person = ContentUris
                    .withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactIdIntValue);
            cursor = context.getContentResolver()
                    .query(person, new String[] {
                            ContactsContract.Data._ID,
                            ContactsContract.Data.PHOTO_ID
                    }, null, null, null);
            if (cursor == null)
            	return false;

            if (cursor.moveToFirst()) {
                // Phone._ID and Phone.PHOTO_ID name the same columns as the Data constants used in
                // the projection.
                contactId = cursor.getString(
                        cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                photoId   = cursor.getString(
                        cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID));
            }

            // When the cursor had no row, contactId is still "", so the check below returns false.
            cursor.close();

            if (!contactId.equals("") && photoId != null && !photoId.equals("")) {
                return true;
            }

        
        return false;
    }
    
    public String getContactId() {
        return contactId;
    }

    public String getLookupKey() {
        return lookupKey;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public CharSequence getPhoneType() {
        return phoneType;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ContactDto)) return false;

        ContactDto that = (ContactDto) o;

        // lookupKey and isAnonymous are not compared. Two contacts that differ only in those
        // fields are equal.
        if (contactId != null ? !contactId.equals(that.contactId) : that.contactId != null) return false;
        if (context != null ? !context.equals(that.context) : that.context != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (number != null ? !number.equals(that.number) : that.number != null) return false;
        if (phoneType != null ? !phoneType.equals(that.phoneType) : that.phoneType != null) return false;

        return true;
    }
    
    /**
     * Uses the id passed in, not this contact's field. A null id, an exception while opening the
     * stream, no photo or a photo that cannot be decoded all return the default contact picture.
     * The photo stream is closed once read. The true flag asks for the
     * high-resolution photo when one exists.
     */
    public Bitmap loadPhoto(String contactId) {
        InputStream stream = null;
        if (contactId != null) {
            int contactIdIntValue = Integer.parseInt(contactId);
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactIdIntValue);
            try {
            		stream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri, true);
            	
            } catch (Exception e) {

            }
        }

        Bitmap pic = null;
        if (stream != null) {
            pic = BitmapFactory.decodeStream(stream);
            try {
                stream.close();
            } catch (IOException e) {

            }
        }

        if (pic != null) {
            // The second argument is one less than the photo's width. For example, a 96-pixel-wide
            // photo gives 95.
            return RoundedImageView.getRoundedBitmap(pic, pic.getWidth() - 1);

        }else{
        	return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_contact_picture);
        }

    }
    
    @Override
    public int hashCode() {
        // Folds five fields in a fixed order with the factor 31, counting a null field as 0. These
        // are the same fields equals compares.
        int result = context != null ? context.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (number != null ? number.hashCode() : 0);
        result = 31 * result + (contactId != null ? contactId.hashCode() : 0);
        result = 31 * result + (phoneType != null ? phoneType.hashCode() : 0);
        return result;
    }
    
    @Override
    public String toString() {
        // The printed label reads "ContactDTO". lookupKey is left out.
        return "ContactDTO{" +
                "context=" + context +
                ", name='" + name + '\'' +
                ", number='" + number + '\'' +
                ", contactId='" + contactId + '\'' +
                ", isAnonymous=" + isAnonymous +
                ", phoneType=" + phoneType +
                '}';
    }
}
