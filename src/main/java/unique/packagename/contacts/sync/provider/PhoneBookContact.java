/*
 * Holds one phone-book contact built from contact data rows and turns server JSON into add or
 * delete entries. addPhone files each row under its number after normalizeNumber, in a PhoneIds
 * entry. The entry keeps the row id of the sync account's own phone or email row and the id, raw
 * contact, type and label of a row from any other account. It also keeps the ids of the rows under
 * the app's five custom mime types. An own row whose label starts with a fixed prefix sets
 * isPbxContact. Each id stays -1 until a matching row is seen.
 */
package unique.packagename.contacts.sync.provider;

import android.accounts.Account;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.sip.PhoneNumberVippie;

public class PhoneBookContact {
	private long contactId = -1;
	/**
	 * Set only by addPhone, from a phone or email row under the sync account's type, so it stays
	 * -1 for a contact that has only foreign or custom rows.
	 */
	private long rawContactId = -1;

	private String displayName = "";

	private boolean isPbxContact = false;
	/**
	 * Keyed by the normalized number, so rows whose numbers normalize to the same string share one
	 * PhoneIds; email addresses go through the same normalizer.
	 */
	private Map<String, PhoneIds> phones = new HashMap<String, PhoneIds>();

	PhoneBookContact(long contactId, String displayName) {
		this.contactId = contactId;
		this.displayName = displayName;
	}

	/**
	 * The PhoneIds entry is created before the mime type is checked, so a row of an unlisted mime
	 * type still adds an empty entry. originalNumber keeps the raw text of the first row seen for
	 * that key.
	 */
	public void addPhone(Account account, String phoneNumber, int phoneType,
						 String phoneLabel, String mimeType, String accountType, long id, long rawContactId) {
		String normalizeVippieNumber = PhoneNumberVippie
				.normalizeNumber(phoneNumber);
		PhoneIds pIds = phones.get(normalizeVippieNumber);
		if (pIds == null) {
			pIds = new PhoneIds();
			pIds.setOriginalNumber(phoneNumber);
			phones.put(normalizeVippieNumber, pIds);
		}
		// A string switch, so a null mimeType throws NullPointerException here instead of being
		// ignored.
		switch (mimeType) {
			case "vnd.android.cursor.item/vnd.com.voip.afrimobile.phone": {
				pIds.setOurMimeTypedAudioId(id);
				break;
			}
			case "vnd.android.cursor.item/vnd.com.voip.afrimobile.phone.out": {
				pIds.setOurMimeTypedAudioOutId(id);
				break;
			}
			case "vnd.android.cursor.item/vnd.com.voip.afrimobile.video": {
				pIds.setOurMimeTypedVideoId(id);
				break;
			}
			case "vnd.android.cursor.item/vnd.com.voip.afrimobile.message": {
				pIds.setOurMimeTypedMessageId(id);
				break;
			}
			case "vnd.android.cursor.item/vnd.com.voip.afrimobile.message.out": {
				pIds.setOurMimeTypedMessageOutId(id);
				break;
			}
			case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
			case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE: {
				// Rows stored under the sync account's type count as ours and all others, also
				// those with no account, as foreign. A later row for the same number overwrites
				// the id recorded by an earlier one.
				if (TextUtils.equals(accountType, account.type)) {
					this.rawContactId = rawContactId;
					pIds.setOurId(id);
					// Only an own-account row can flag the contact, and the flag never returns to
					// false once set.
					if(!TextUtils.isEmpty(phoneLabel) && phoneLabel.startsWith("AfriMobile:")) {
						isPbxContact = true;
					}
				} else {
					pIds.setForeignId(id);
					pIds.setRawContactId(rawContactId);
					pIds.setPhoneType(phoneType);
					pIds.setPhoneLabel(phoneLabel);
				}
				break;
			}
		}
	}

	/**
	 * Returns the map field itself, so changes made through it change this contact.
	 */
	public Map<String, PhoneIds> getPhonesMap() {
		return phones;
	}

	public long getContactId() {
		return contactId;
	}

	public long getRawContactId() {
		return rawContactId;
	}

	public String getDisplayName() {
		return displayName;
	}

	@Override
	public String toString() {
		return "PhoneBookContact{" +
				"contactId=" + contactId +
				", rawContactId=" + rawContactId +
				", isPbxContact=" + isPbxContact +
				", displayName='" + displayName + '\'' +
				", phones=" + phones +
				'}';
	}

	public boolean isPbxContact() {
		return isPbxContact;
	}

	/**
	 * Row ids for one normalized number, each -1 until addPhone records a row of that kind.
	 * phoneType, phoneLabel and rawContactId are set only from foreign rows, so with no foreign
	 * row phoneType stays 0 and phoneLabel stays null.
	 */
	static class PhoneIds {
		private long foreignId = -1;
		private long rawContactId = -1;

		private long ourId = -1;
		private long ourMimeTypedAudioId = -1;
		private long ourMimeTypedAudioOutId = -1;
		private long ourMimeTypedVideoId = -1;
		private long ourMimeTypedMessageId = -1;
		private long ourMimeTypedMessageOutId = -1;

		private int phoneType;
		private String phoneLabel;
		private String originalNumber;

		public int getPhoneType() {
			return phoneType;
		}

		public void setPhoneType(int phoneType) {
			this.phoneType = phoneType;
		}

		public String getPhoneLabel() {
			return phoneLabel;
		}

		public void setPhoneLabel(String phoneLabel) {
			this.phoneLabel = phoneLabel;
		}

		public String getOriginalNumber() {
			return originalNumber;
		}

		public long getForeignId() {
			return foreignId;
		}

		public void setForeignId(long foreignId) {
			this.foreignId = foreignId;
		}

		public long getOurId() {
			return ourId;
		}

		public void setOurId(long ourId) {
			this.ourId = ourId;
		}

		public long getOurMimeTypedAudioId() {
			return ourMimeTypedAudioId;
		}

		public void setOurMimeTypedAudioId(long ourMimeTypedAudioId) {
			this.ourMimeTypedAudioId = ourMimeTypedAudioId;
		}

		public long getOurMimeTypedVideoId() {
			return ourMimeTypedVideoId;
		}

		public void setOurMimeTypedVideoId(long ourMimeTypedVideoId) {
			this.ourMimeTypedVideoId = ourMimeTypedVideoId;
		}

		public long getOurMimeTypedMessageId() {
			return ourMimeTypedMessageId;
		}

		public void setOurMimeTypedMessageId(long ourMimeTypedMessageId) {
			this.ourMimeTypedMessageId = ourMimeTypedMessageId;
		}

		public void setOriginalNumber(String originalNumber) {
			this.originalNumber = originalNumber;
		}

		public void setRawContactId(long rawContactId) {
			this.rawContactId = rawContactId;
		}

		public long getRawContactId() {
			return rawContactId;
		}

		/**
		 * rawContactId and originalNumber are left out of this text.
		 */
		@Override
		public String toString() {
			return "PhoneIds{" +
					"foreignId=" + foreignId +
					", ourId=" + ourId +
					", ourMimeTypedAudioId=" + ourMimeTypedAudioId +
					", ourMimeTypedAudioOutId=" + ourMimeTypedAudioOutId +
					", ourMimeTypedVideoId=" + ourMimeTypedVideoId +
					", ourMimeTypedMessageId=" + ourMimeTypedMessageId +
					", ourMimeTypedMessageOutId=" + ourMimeTypedMessageOutId +
					", phoneType=" + phoneType +
					", phoneLabel='" + phoneLabel + '\'' +
					'}';
		}

		public void setOurMimeTypedAudioOutId(long ourMimeTypedAudioOutId) {
			this.ourMimeTypedAudioOutId = ourMimeTypedAudioOutId;
		}

		public long getOurMimeTypedAudioOutId() {
			return ourMimeTypedAudioOutId;
		}

		public void setOurMimeTypedMessageOutId(long ourMimeTypedMessageOutId) {
			this.ourMimeTypedMessageOutId = ourMimeTypedMessageOutId;
		}

		public long getOurMimeTypedMessageOutId() {
			return ourMimeTypedMessageOutId;
		}
	}

	/***
	 * Contact delta
	 */
	public static class PhoneDelta {
		/**
		 * The caller chooses which kind applies to the whole message; the JSON itself does not
		 * carry it.
		 */
		public enum Type {
			ADD, DEL
		}

		private final Type type;
		private final int contactId;
		private final String number;
		/**
		 * Taken from the optional "l" key, so it is an empty string when the key is missing.
		 */
		private final String login;

		public PhoneDelta(Type type, int contactId, String number, String login) {
			this.type = type;
			this.contactId = contactId;
			this.number = number;
			this.login = login;
		}

		public Type getType() {
			return type;
		}

		public int getContactId() {
			return contactId;
		}

		public String getNumber() {
			return number;
		}

		public String getLogin() {
			return login;
		}

		@Override
		public String toString() {
			return "PhoneDelta{" +
					"type=" + type +
					", contactId=" + contactId +
					", number='" + number + '\'' +
					", login='" + login + '\'' +
					'}';
		}
	}

	/**
	 * Reads the "phones" array and then the "emails" array, so all phone deltas come before any
	 * email delta in the result. A missing array is skipped, and a message with neither gives an
	 * empty list. A missing "id", "n" or "e" key throws JSONException and no list is returned.
	 * Example: {"phones":[{"id":5,"n":"123"}]} with ADD gives one delta (ADD, 5, "123", "").
	 */
	public static List<PhoneDelta> parseDeltaContacts(PhoneDelta.Type type, JSONObject jsonMessage) throws JSONException {
		List<PhoneDelta> result = new ArrayList<PhoneDelta>();

		JSONArray phones = jsonMessage.optJSONArray("phones");
		if (phones != null) {
			for (int i = 0; i < phones.length(); i++) {
				JSONObject pho = phones.getJSONObject(i);
				result.add(new PhoneDelta(type, pho.getInt("id"), pho
						.getString("n"), pho.optString("l")));
			}
		}

		JSONArray emails = jsonMessage.optJSONArray("emails");
		if (emails != null) {
			for (int i = 0; i < emails.length(); i++) {
				// An email delta stores the address from "e" in the number field.
				JSONObject pho = emails.getJSONObject(i);
				result.add(new PhoneDelta(type, pho.getInt("id"), pho
						.getString("e"), pho.optString("l")));
			}
		}

		return result;
	}

}
