/*
 * Loads contact data rows from the Android Contacts provider and groups them by contact id into
 * PhoneBookContact objects. It reads phone and email rows and the app's custom mime type rows.
 * Data rows and raw contacts are both read sorted by contact id and walked forward together. A
 * contact is skipped when the raw contact the walk lands on has aggregation disabled, and rows
 * under one fixed account type string are dropped. The getters then pick contacts by their PBX
 * flag and by which row ids their numbers hold.
 */
package unique.packagename.contacts.sync.provider;

import android.accounts.Account;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class PhoneBookContactsCollector {
	/**
	 * Kept in the order contacts were first met, which follows the ascending contact id sort.
	 * contactsByIdMap gets the same objects, since both are filled only through newContact.
	 */
	List<PhoneBookContact> contactsArray = new ArrayList<PhoneBookContact>();
	Map<Integer, PhoneBookContact> contactsByIdMap = new HashMap<Integer, PhoneBookContact>();

	public static PhoneBookContactsCollector newInstanceWithAllContact(Context context, Account account) {
		PhoneBookContactsCollector instance = new PhoneBookContactsCollector();
		instance.fetchAllNativePhones(context, account);
		return instance;
	}

	private PhoneBookContact newContact(Integer contactId, String displayName) {
		PhoneBookContact contact = new PhoneBookContact(contactId, displayName);
		contactsArray.add(contact);
		contactsByIdMap.put(contactId, contact);
		return contact;
	}

	private void fetchAllNativePhones(Context context, Account account) {
		// Seven placeholders, one per mime type listed in the selection arguments. The sort by
		// contact id lets rows of one contact arrive together and in step with the raw contacts
		// cursor.
		Cursor contactsCursor = context.getContentResolver().query(
				ContactsContract.Data.CONTENT_URI,
				new String[]{
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
						ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
						ContactsContract.CommonDataKinds.Phone.NUMBER,
						ContactsContract.CommonDataKinds.Phone.TYPE,
						ContactsContract.CommonDataKinds.Phone.LABEL,
						ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
						ContactsContract.RawContacts.ACCOUNT_TYPE,
						ContactsContract.Data.MIMETYPE,
						ContactsContract.Data._ID},
				ContactsContract.Data.MIMETYPE + " IN (?,?,?,?,?,?,?)",
				new String[]{
						ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
						ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
						"vnd.android.cursor.item/vnd.com.voip.afrimobile.phone",
						"vnd.android.cursor.item/vnd.com.voip.afrimobile.phone.out",
						"vnd.android.cursor.item/vnd.com.voip.afrimobile.video",
						"vnd.android.cursor.item/vnd.com.voip.afrimobile.message.out",
						"vnd.android.cursor.item/vnd.com.voip.afrimobile.message"},
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID);

		Cursor rawContactsCursor = context.getContentResolver().query(
				ContactsContract.RawContacts.CONTENT_URI,
				new String[]{
						ContactsContract.RawContacts.CONTACT_ID,
						ContactsContract.RawContacts.AGGREGATION_MODE},null,
				null,
				ContactsContract.RawContacts.CONTACT_ID);

		// With no raw contacts cursor, nothing is loaded and the collector stays empty.
		if(rawContactsCursor == null) {
			return;
		}
		// Puts the raw cursor on its first row so the reads below have a current row.
		rawContactsCursor.moveToFirst();

		if (contactsCursor != null) {
			try {
				PhoneBookContact phoneBook = null;
				boolean ignoreContact = false;
				int currentId = -1;

				// To prequery all numbers from phone book
				while (contactsCursor.moveToNext()) {
					// On a new contact id, skip it unless the last raw contact passed has aggregation enabled
					if(currentId == -1){
						currentId =  contactsCursor.getInt(0);

						// The flag ends up reflecting the raw row the cursor lands on, which is
						// the row it is on when it does not move.
						ignoreContact = rawContactsCursor.getInt(1) == ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED;
						// Moves the raw cursor forward until its contact id reaches currentId or
						// rows run out. Example: raw rows for contacts 3 (default) and 7
						// (disabled) with data contact 7 move from 3 to 7, set the flag, and
						// contact 7 is skipped.
						while (rawContactsCursor.getInt(0) < currentId
								&& rawContactsCursor.moveToNext()) {
							ignoreContact = rawContactsCursor.getInt(1) == ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED;
						}
					} else if(currentId < contactsCursor.getInt(0)){
						currentId =  contactsCursor.getInt(0);

						ignoreContact = rawContactsCursor.getInt(1) == ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED;
						while (rawContactsCursor.getInt(0) < currentId
								&& rawContactsCursor.moveToNext()) {
							ignoreContact = rawContactsCursor.getInt(1) == ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED;
						}
					}

					// Skipped contacts get no PhoneBookContact, so getContactById returns null for
					// them.
					if (ignoreContact) {
						currentId = contactsCursor.getInt(0);
						continue;
					}
					// Rows whose account type column equals this fixed string are dropped one by
					// one, without ending the contact.
					if ("vnd.sec.contact.sim"
							.equals(contactsCursor.getString(6))) {
						continue;
					}

					String mimeType = contactsCursor.getString(7);

					if(currentId != contactsCursor.getInt(0)) {
						currentId = contactsCursor.getInt(0);

						phoneBook = newContact(
								currentId,
								contactsCursor.getString(5));
					} else {
						// A contact is started when none exists yet or the held one has an earlier
						// id, which happens after the previous contact was skipped. Later rows
						// with the same id reuse it.
						if(phoneBook == null) {
							phoneBook = newContact(
									contactsCursor.getInt(0),
									contactsCursor.getString(5));
						} else {
							if( phoneBook.getContactId() != currentId) {
								phoneBook = newContact(
										currentId,
										contactsCursor.getString(5));
							}
						}
					}
					// Column 1 is the raw contact id, read as an int and widened to long.
					phoneBook.addPhone(
							account,
							contactsCursor.getString(2),
							contactsCursor.getInt(3),
							contactsCursor.getString(4),
							mimeType,
							contactsCursor.getString(6),
							contactsCursor.getLong(8),
							contactsCursor.getInt(1));
				}
			} finally {
				// Both cursors are closed here even when a row read or addPhone throws.
				contactsCursor.close();
				rawContactsCursor.close();
			}
		}
	}

	@NonNull
	public List<PhoneBookContact> getAllContacts() {
		return contactsArray;
	}

	@NonNull
	public List<PhoneBookContact> getAllNativeContacts() {
		// Builds a new list, so changes to it do not touch the collector.
		List<PhoneBookContact> allContacts = new ArrayList<PhoneBookContact>();
		for (PhoneBookContact contact: contactsArray){
			if(!contact.isPbxContact()) {
				allContacts.add(contact);
			}
		}
		return allContacts;
	}

	@NonNull
	public List<PhoneBookContact> getNoMatchedNativeNumbers() {
		List<PhoneBookContact> notFoundNumbers = new ArrayList<PhoneBookContact>();
		for (PhoneBookContact contact: contactsArray){
			for (Map.Entry<String, PhoneBookContact.PhoneIds> entry : contact.getPhonesMap().entrySet()){
				if (entry.getValue().getForeignId() > -1 && entry.getValue().getOurId() == -1) {
					notFoundNumbers.add(contact);
					break;
				}
			}
		}
		return notFoundNumbers;
	}

	@NonNull
	public List<PhoneBookContact> getNoPairedNativeNumbers() {
		List<PhoneBookContact> notFoundNumbers = new ArrayList<PhoneBookContact>();
		for (PhoneBookContact contact: contactsArray){
			if(!contact.isPbxContact()) {
				for (Map.Entry<String, PhoneBookContact.PhoneIds> entry : contact.getPhonesMap().entrySet()) {
					if (entry.getValue().getForeignId() == -1) {
						notFoundNumbers.add(contact);
						break;
					}
				}
			}
		}
		return notFoundNumbers;
	}

	public boolean isEmpty(){
		return contactsArray.isEmpty();
	}

	/**
	 * Returns null for an id that was never loaded, including contacts skipped for disabled
	 * aggregation or having only dropped rows.
	 */
	public PhoneBookContact getContactById(Integer id) {
		return contactsByIdMap.get(id);
	}
}
