/*
 * Builds a full app run from one JSON file. The contacts provider is seeded and the SIP listener
 * attached before onCreate, so start-up reads and callbacks are captured. The sync starts only
 * after the server-list update threads end, so it runs on the balanced settings. Results are
 * printed as text rather than asserted.
 */
package unique.packagename;

import android.accounts.Account;
import android.provider.ContactsContract;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.pjsipwrapper.RecordingListener;
import com.jalvatra.settings.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;

import contactsstub.ContactsStub;
import unique.packagename.events.EventsContract;
import unique.packagename.events.ThreadsContract;
import unique.packagename.events.sync.SyncSupport;
import webstub.WebStub;

/**
 * The run command (README): starts the web stand-in with the data file -Ddata names, logs a user
 * in, relaunches the app, runs one sync as the sync framework does and prints what the app stored.
 * The data file's optional "phonebook" ([{"id", "phones": [...]}]) fills the stand-in phone book.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        // The file path comes from the data system property, defaulting to stubs/web/sample.json,
        // and the file is read as UTF-8.
        String json = new String(Files.readAllBytes(Paths.get(System.getProperty("data", "stubs/web/sample.json"))), "UTF-8");
        WebStub stub = new WebStub(json, 0);
        // Registers ContactsStub under the contacts authority, so the inserts below and later
        // queries against that authority go to it.
        Robolectric.setupContentProvider(ContactsStub.class, ContactsContract.AUTHORITY);
        JSONArray phonebook = new JSONObject(json).optJSONArray("phonebook");
        // A file without phonebook leaves the array null, and the loop condition then skips
        // seeding.
        for (int i = 0; phonebook != null && i < phonebook.length(); i++) {
            JSONObject contact = phonebook.getJSONObject(i);
            // Each entry becomes one raw contact with its contact id and an ordinary account type.
            // A missing name is stored as the empty string that optString returns.
            long rawContactId = SyncSupport.insert(ContactsContract.RawContacts.CONTENT_URI, "contact_id", contact.getInt("id"),
                    "account_type", "com.google", "display_name", contact.optString("name"));
            for (int j = 0; j < contact.getJSONArray("phones").length(); j++) {
                // Every number becomes a phone Data row linked to that raw contact through
                // raw_contact_id.
                SyncSupport.insert(ContactsContract.Data.CONTENT_URI, "raw_contact_id", rawContactId,
                        "mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                        "data1", contact.getJSONArray("phones").getString(j));
            }
        }
        // The login defaults to 48601234567 and can be set with the login property.
        Account account = TestSupport.logIn(System.getProperty("login", "48601234567"), "sip.dialer.example", stub.getUrl());
        RecordingListener sip = new RecordingListener();
        PJSIPWrapper.setListener(sip);

        ((VippieApplication) RuntimeEnvironment.getApplication()).onCreate();
        // Joins, for up to 20 seconds each, every live thread whose class name ends in
        // ServersUpdateThread.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().endsWith("ServersUpdateThread")) {
                thread.join(20000);
            }
        }
        // hasError being false counts as success, and the stub is stopped before anything is
        // printed.
        boolean synced = !SyncSupport.sync(account).hasError();
        stub.stop();

        System.out.println("== app log");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println(item.tag + ": " + item.msg);
        }
        Settings settings = VippieApplication.getSettings();
        System.out.println("== SIP server: " + settings.getSipServer() + ", TURN: " + settings.getTurnServer()
                + " (enabled " + settings.isTurnEnabled() + ", stun mode " + settings.getStunMode() + ")");
        System.out.println("== SIP stack callbacks: " + sip.events);
        System.out.println("== sync finished without error: " + synced);
        System.out.println("== events: " + SyncSupport.rows(EventsContract.DataColumns.CONTENT_URI, "source_id", "type", "number", "name", "state", "data1"));
        System.out.println("== threads: " + SyncSupport.rows(ThreadsContract.DataColumns.CONTENT_URI, "th_number", "th_type", "th_name", "th_archived"));
        System.out.println("== blocked numbers: " + settings.getBlockedNumbers());
        System.out.println("== phone book: " + SyncSupport.rows(ContactsContract.Data.CONTENT_URI, "contact_id", "mimetype", "data1", "data2"));
    }
}
