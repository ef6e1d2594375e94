/*
 * Applies a phone-book delta to the device contacts. For each parsed delta it finds the contact
 * and that contact's phone entry by normalized number. An ADD inserts the app's data row on that
 * contact. A DEL deletes every app row recorded for that number.
 */
package unique.packagename.contacts.sync.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.provider.ContactsContract;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.sip.PhoneNumberVippie;

/**
 * Applies the server's "phones" command to the phone book: ADD gives a contact's number the app's
 * row, DEL removes the app's rows of that number.
 */
public class PhoneBookUpdater {

    /**
     * The MIME type of the data rows this class inserts.
     */
    public static final String MIMETYPE_PHONE = "vnd.android.cursor.item/vnd.com.voip.afrimobile.phone";

    /**
     * @param data "add:json" or "del:json", the json as {@link PhoneBookContact#parseDeltaContacts} reads it
     */
    public static void apply(Context context, String data) throws JSONException {
        int colon = data.indexOf(':');
        // Upper-cased with Locale.US so "add" becomes ADD whatever the device locale; an unknown
        // prefix makes valueOf throw IllegalArgumentException.
        PhoneBookContact.PhoneDelta.Type type = PhoneBookContact.PhoneDelta.Type.valueOf(
                data.substring(0, colon).toUpperCase(Locale.US));
        PhoneBookContactsCollector collector = PhoneBookContactsCollector.newInstanceWithAllContact(
                context, Authenticator.getAccount(context));
        ContentResolver resolver = context.getContentResolver();
        for (PhoneBookContact.PhoneDelta delta : PhoneBookContact.parseDeltaContacts(type, new JSONObject(data.substring(colon + 1)))) {
            PhoneBookContact contact = collector.getContactById(delta.getContactId());
            PhoneBookContact.PhoneIds ids = contact == null ? null
                    : contact.getPhonesMap().get(PhoneNumberVippie.normalizeNumber(delta.getNumber()));
            if (ids == null) {
                // A delta whose contact or number is not in the collector is skipped silently.
                continue;
            }
            if (delta.getType() == PhoneBookContact.PhoneDelta.Type.ADD) {
                // A phone entry without its own raw contact, shown as -1, falls back to the
                // contact's raw contact.
                long rawContactId = ids.getRawContactId() > -1 ? ids.getRawContactId() : contact.getRawContactId();
                // The row is inserted only when the app's audio row is absent, so a repeated ADD
                // adds no duplicate.
                if (ids.getOurMimeTypedAudioId() == -1 && rawContactId > -1) {
                    ContentValues values = new ContentValues();
                    values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                    values.put(ContactsContract.Data.MIMETYPE, MIMETYPE_PHONE);
                    // The number is stored as the delta gives it, not normalized, with the login
                    // in DATA2.
                    values.put(ContactsContract.Data.DATA1, delta.getNumber());
                    values.put(ContactsContract.Data.DATA2, delta.getLogin());
                    resolver.insert(ContactsContract.Data.CONTENT_URI, values);
                }
            } else {
                for (long id : new long[]{ids.getOurMimeTypedAudioId(), ids.getOurMimeTypedAudioOutId(),
                        ids.getOurMimeTypedVideoId(), ids.getOurMimeTypedMessageId(), ids.getOurMimeTypedMessageOutId()}) {
                    // -1 marks a row type that does not exist for this number.
                    if (id > -1) {
                        resolver.delete(ContactsContract.Data.CONTENT_URI, ContactsContract.Data._ID + "=?",
                                new String[]{String.valueOf(id)});
                    }
                }
            }
        }
    }
}
