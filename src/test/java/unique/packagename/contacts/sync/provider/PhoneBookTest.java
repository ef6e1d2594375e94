/*
 * Checks the phone-book side of sync. Add and del commands in synced events create and remove the
 * app's own phone rows. The collector groups numbers per contact and filters raw contacts, and
 * delta parsing reads phones and emails. Each test registers ContactsStub as the contacts
 * provider, and the helpers insert raw contacts and Data rows into it.
 */
package unique.packagename.contacts.sync.provider;

import static org.junit.Assert.assertEquals;

import android.accounts.Account;
import android.provider.ContactsContract;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import contactsstub.ContactsStub;
import unique.packagename.TestSupport;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.events.sync.SyncSupport;
import webstub.WebStub;

@RunWith(RobolectricTestRunner.class)
public class PhoneBookTest {

    private WebStub stub;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(ContactsStub.class, ContactsContract.AUTHORITY);
    }

    @After
    public void tearDown() {
        if (stub != null) {
            stub.stop();
        }
    }

    /**
     * Creates a raw contact for an aggregate contactId, named c plus the id (c5 for 5).
     * aggregationMode lets a test mark a contact as not aggregated.
     */
    private static long rawContact(int contactId, String accountType, int aggregationMode) {
        return SyncSupport.insert(ContactsContract.RawContacts.CONTENT_URI, "contact_id", contactId,
                "account_type", accountType, "aggregation_mode", aggregationMode, "display_name", "c" + contactId);
    }

    /**
     * Adds one Data row of the given mimetype, with the number in data1 and the label in data3.
     */
    private static void data(long rawContactId, String mimetype, String number, String label) {
        SyncSupport.insert(ContactsContract.Data.CONTENT_URI, "raw_contact_id", rawContactId, "mimetype", mimetype,
                "data1", number, "data3", label);
    }

    private static List<Long> ids(List<PhoneBookContact> contacts) {
        List<Long> ids = new ArrayList<>();
        for (PhoneBookContact contact : contacts) {
            ids.add(contact.getContactId());
        }
        return ids;
    }

    @Test
    public void phonesCommandsFromASyncAddAndRemoveTheAppsRows() throws Exception {
        // Two command events: add gives contact 1 the number +48600100200 labelled anna, and del
        // removes contact 2's 48700800900. Single quotes become JSON double quotes.
        stub = new WebStub(("{'events': [{'id': 1, 'type': 3, 'number': 's', 'data1': 'add:{\\'phones\\':[{\\'id\\':1,\\'n\\':\\'+48600100200\\',\\'l\\':\\'anna\\'}]}'},"
                + " {'id': 2, 'type': 3, 'number': 's', 'data1': 'del:{\\'phones\\':[{\\'id\\':2,\\'n\\':\\'48700800900\\'}]}'}]}").replace('\'', '"'), 0);
        Account account = TestSupport.logIn("alice", "sip.example", stub.getUrl());
        long anna = rawContact(1, "com.google", 0);
        long bob = rawContact(2, "com.google", 0);
        data(anna, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+48 600 100 200", null);
        data(bob, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "48700800900", null);
        // bob has the number both as an ordinary phone row and as the app's own row, so the del
        // must remove only the latter.
        data(bob, PhoneBookUpdater.MIMETYPE_PHONE, "48700800900", null);

        SyncSupport.sync(account);

        // The expected rows show the ordinary phone rows untouched, bob's app row gone, and a new
        // app row for anna carrying the label in data2.
        assertEquals(Arrays.asList(anna + " +48 600 100 200 null", bob + " 48700800900 null", anna + " +48600100200 anna"),
                SyncSupport.rows(ContactsContract.Data.CONTENT_URI, "raw_contact_id", "data1", "data2"));
    }

    @Test
    public void theCollectorGroupsNumbersAndSkipsSimAndSeparatedContacts() throws Exception {
        Account account = TestSupport.logIn("alice", "sip.example", "http://127.0.0.1:1");
        String phone = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
        long eve = rawContact(5, "com.google", 0);
        data(eve, phone, "+44 20 7946 0000", null);
        // A SIM raw contact under the same contact 5, whose 111 must not join eve's numbers.
        data(rawContact(5, "vnd.sec.contact.sim", 0), phone, "111", null);
        // The same number in another notation: both normalize to 442079460000, so contact 5 keeps
        // one entry holding the first original text.
        data(eve, phone, "0044 20 7946 0000", null);
        data(rawContact(1, "com.google", 0), phone, "222", null);
        // Aggregation is disabled for this one, so contact 3 is expected in neither list.
        data(rawContact(3, "com.google", ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED), phone, "333", null);
        data(rawContact(4, Authenticator.ACCOUNT_TYPE, 0), phone, "444", "AfriMobile:pbx");
        // A null account type still counts as native, as the expected lists show for contact 2.
        data(rawContact(2, null, 0), phone, "555", null);

        PhoneBookContactsCollector collector = PhoneBookContactsCollector.newInstanceWithAllContact(RuntimeEnvironment.getApplication(), account);

        // All contacts include contact 4 with the app's own account type, while the native list
        // leaves it out. Both lists come ordered by contact id.
        assertEquals(Arrays.asList(1L, 2L, 4L, 5L), ids(collector.getAllContacts()));
        assertEquals(Arrays.asList(1L, 2L, 5L), ids(collector.getAllNativeContacts()));
        assertEquals(Arrays.asList("442079460000"), new ArrayList<>(collector.getContactById(5).getPhonesMap().keySet()));
        assertEquals("+44 20 7946 0000", collector.getContactById(5).getPhonesMap().get("442079460000").getOriginalNumber());
    }

    @Test
    public void aDeltaWithoutLoginGetsAnEmptyOne() throws Exception {
        List<PhoneBookContact.PhoneDelta> deltas = PhoneBookContact.parseDeltaContacts(PhoneBookContact.PhoneDelta.Type.DEL,
                new JSONObject("{\"emails\": [{\"id\": 2, \"e\": \"a@b.example\", \"l\": \"x\"}], \"phones\": [{\"id\": 1, \"n\": \"123\"}]}"));
        // Phones come before emails. A phone without l gets an empty login, and an email's address
        // fills the number field while its l fills the login.
        assertEquals("[PhoneDelta{type=DEL, contactId=1, number='123', login=''}, "
                + "PhoneDelta{type=DEL, contactId=2, number='a@b.example', login='x'}]", deltas.toString());
    }
}
