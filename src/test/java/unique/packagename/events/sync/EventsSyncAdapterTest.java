/*
 * Runs the events sync adapter against WebStub or a local HttpServer and checks the results. These
 * cover stored events and threads, command events that change the blocked list, notifications, and
 * the POSTs that send local changes. They also cover paged download of long histories with
 * retries, and matching of local unsynced rows. Results are read back as space-joined row strings.
 */
package unique.packagename.events.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unique.packagename.events.sync.SyncSupport.insert;
import static unique.packagename.events.sync.SyncSupport.rows;
import static unique.packagename.events.sync.SyncSupport.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SyncResult;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import unique.packagename.TestSupport;
import unique.packagename.VippieApplication;
import unique.packagename.events.EventsContract;
import unique.packagename.events.ThreadsContract;
import webstub.WebStub;

@RunWith(RobolectricTestRunner.class)
public class EventsSyncAdapterTest {

    /**
     * Columns read for event rows, so each row string reads source_id number starred state sync.
     */
    private static final String[] EVENT = {"source_id", "number", "starred", "state", "sync"};
    private WebStub stub;
    private HttpServer server;

    @After
    public void tearDown() {
        if (stub != null) {
            stub.stop();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    private Account logInTo(String data) throws Exception {
        // Test data is written with single quotes and turned into JSON here.
        stub = new WebStub(data.replace('\'', '"'), 0);
        return TestSupport.logIn("alice", "sip.example", stub.getUrl());
    }

    /**
     * Builds one server event dated id * 1000, so event(3, ...) is dated 3000. more is appended
     * verbatim and must start with a comma.
     */
    private static String event(int id, String number, int type, int direction, int state, String more) {
        return "{'id': " + id + ", 'number': '" + number + "', 'date': " + id * 1000 + ", 'type': " + type
                + ", 'direction': " + direction + ", 'state': " + state + more + "}";
    }

    @Test
    public void aSyncStoresEventsAppliesCommandsAndSendsLocalChanges() throws Exception {
        // Events 1 and 2 arrive new, 3 carries a blocked command in data1, and 50 and 51 mirror
        // local rows that have pending changes.
        Account account = logInTo("{'events': [" + event(1, "48600100200", 1, 1, 1, ", 'name': 'Anna'") + ","
                + event(2, "bob", 2, 1, 1, ", 'name': 'Bob', 'data1': 'Hi'") + ","
                + event(3, "server", 3, 0, 0, ", 'data1': 'blocked:{\\'blocked\\':\\'48700800900\\'}'") + ","
                + event(50, "bob", 2, 2, 2, "") + "," + event(51, "bob", 2, 2, 2, "") + "],"
                + " 'threads': [{'number': 'bob', 'type': 2, 'name': 'Bob', 'archived': 1}]}");
        // Row 50 is starred and flagged for sync, 51 and dave are marked deleted, erin has no
        // source id, and carol is a thread flagged for sync.
        insert(EventsContract.DataColumns.CONTENT_URI, "source_id", 50, "number", "bob", "type", 2, "state", 2, "starred", 1, "sync", 1);
        insert(EventsContract.DataColumns.CONTENT_URI, "source_id", 51, "number", "bob", "type", 2, "deleted", 1);
        insert(EventsContract.DataColumns.CONTENT_URI, "number", "dave", "type", 2, "deleted", 1);
        insert(EventsContract.DataColumns.CONTENT_URI, "number", "erin", "type", 2);
        insert(ThreadsContract.DataColumns.CONTENT_URI, "th_number", "carol", "th_type", 2, "th_archived", 1, "th_sync", 1);

        assertFalse(sync(account).hasError());

        // After sync, 50 keeps its star with the sync flag cleared and 51 is gone. dave and erin
        // stay with source id -1, the command event is not stored, and 1 and 2 are added with
        // state 1.
        assertEquals(Arrays.asList("50 bob 1 2 0", "-1 dave 0 0 0", "-1 erin 0 0 0", "1 48600100200 0 1 0", "2 bob 0 1 0"),
                rows(EventsContract.DataColumns.CONTENT_URI, EVENT));
        // Threads are compared as sets, ignoring order. carol is kept with th_sync cleared, bob
        // takes the server's archived flag, and event 1's number gets a thread named Anna.
        assertEquals(new HashSet<>(Arrays.asList("carol 2 null 1 0", "48600100200 1 Anna 0 0", "bob 2 Bob 1 0")),
                new HashSet<>(rows(ThreadsContract.DataColumns.CONTENT_URI, "th_number", "th_type", "th_name", "th_archived", "th_sync")));
        assertEquals(new HashSet<>(Arrays.asList("48700800900")), VippieApplication.getSettings().getBlockedNumbers());
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Two notifications are expected, the count of new events that arrive with state 1.
        assertEquals(2, notifications.getActiveNotifications().length);
        assertTrue(stub.log.contains("POST /events/setRead"));

        // The second sync is expected to find events 1 and 2 at state 2.
        sync(account);
        assertEquals(Arrays.asList("50 bob 1 2 0", "-1 dave 0 0 0", "-1 erin 0 0 0", "1 48600100200 0 2 0", "2 bob 0 2 0"),
                rows(EventsContract.DataColumns.CONTENT_URI, EVENT));
        sync(account);
        // Across all three syncs exactly one update POST and one setRead POST are expected, so
        // later syncs send neither again.
        assertEquals(Arrays.asList("/events/update", "/events/setRead"), stub.log.stream()
                .filter(line -> line.startsWith("POST")).map(line -> line.substring(5)).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void fiveHundredOrMoreEventsComeInPagesFromTheTop() throws Exception {
        StringBuilder events = new StringBuilder();
        for (int id = 1; id <= 1234; id++) {
            // Numbers cycle through n0 to n6 by id % 7, which gives the seven threads asserted
            // below.
            events.append(id > 1 ? "," : "").append(event(id, "n" + id % 7, 1, 2, 2, ""));
        }
        Account account = logInTo("{'events': [" + events + "]}");

        assertFalse(sync(account).hasError());

        assertEquals(1234, rows(EventsContract.DataColumns.CONTENT_URI, "_id").size());
        assertEquals(7, rows(ThreadsContract.DataColumns.CONTENT_URI, "_id").size());
        // The first page is 0 to 500. With 1234 events the rest is fetched from the top in windows
        // of 500: 734-1234, 234-734, then the remaining 0-234.
        assertEquals(Arrays.asList("0 500", "734 1234", "234 734", "0 234"), stub.log.stream()
                .filter(line -> line.startsWith("GET /events")).map(line -> line.replaceAll("GET /events\\?from=(\\d+)&to=(\\d+).*", "$1 $2")).collect(java.util.stream.Collectors.toList()));
        assertEquals("1234", AccountManager.get(RuntimeEnvironment.getApplication()).getUserData(account, EventsSyncAdapter.SYNC_LAST_DATE));
    }

    @Test
    public void aPageThatKeepsFailingIsTriedThreeTimesAndTheDateIsNotStored() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getQuery());
            // Every answer claims 600 events but lists none, and only the first request gets
            // status 200.
            byte[] body = "{\"count\": 600, \"events\": []}".getBytes();
            exchange.getResponseHeaders().set("Last-Modified", "99");
            exchange.sendResponseHeaders(requests.size() == 1 ? 200 : 500, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Account account = TestSupport.logIn("alice", "sip.example", "http://127.0.0.1:" + server.getAddress().getPort());

        SyncResult result = sync(account);

        assertTrue(result.hasError());
        // After the first page the next window is 100 to 600, the top 500 of 600, and it is tried
        // three times before the sync reports an error.
        assertEquals(Arrays.asList("from=0&to=500&first=1", "from=100&to=600&first=1", "from=100&to=600&first=1",
                "from=100&to=600&first=1"), requests);
        assertNull(AccountManager.get(RuntimeEnvironment.getApplication()).getUserData(account, EventsSyncAdapter.SYNC_LAST_DATE));
    }

    @Test
    public void nothingChangedIsNotAnError() throws Exception {
        Account account = logInTo("{'events': [" + event(1, "bob", 1, 2, 2, "") + "]}");
        sync(account);

        assertFalse(sync(account).hasError());

        // The second sync's request carries a since parameter, and the single event is not stored
        // twice.
        assertTrue(stub.log.get(stub.log.size() - 1).startsWith("GET /events?from=0&to=500&since=1"));
        assertEquals(1, rows(EventsContract.DataColumns.CONTENT_URI, "_id").size());
    }

    @Test
    public void localUnsyncedEventsAreMatchedOrDropped() throws Exception {
        Account account = logInTo("{'events': [" + event(130, "111", 1, 2, 2, "") + ","
                + event(6, "bob", 2, 2, 2, ", 'guid': 'g-7'") + "]}");
        // 111 shares number, type and direction with server event 130 but has an earlier date. 222
        // matches no server event, and bob shares guid g-7 with server event 6.
        insert(EventsContract.DataColumns.CONTENT_URI, "number", "111", "type", 1, "direction", 2, "date", 100000);
        insert(EventsContract.DataColumns.CONTENT_URI, "number", "222", "type", 1, "direction", 2, "date", 100000);
        insert(EventsContract.DataColumns.CONTENT_URI, "number", "bob", "type", 2, "direction", 2, "guid", "g-7");

        sync(account);

        // Expected: 111 takes source id 130, bob takes 6 through the guid, and the 222 row is
        // removed.
        assertEquals(Arrays.asList("130 111", "6 bob"), rows(EventsContract.DataColumns.CONTENT_URI, "source_id", "number"));
    }

    @Test
    public void eventsDeletedOnTheServerGoAndAreNotAdded() throws Exception {
        Account account = logInTo("{'events': [" + event(7, "bob", 1, 2, 2, ", 'deleted': 1") + ","
                + event(8, "bob", 1, 2, 2, ", 'deleted': 1") + "," + event(9, "bob", 1, 2, 2, "") + "]}");
        // Marks the first full sync as done before this sync runs.
        AccountManager.get(RuntimeEnvironment.getApplication()).setUserData(account, EventsSyncAdapter.EVENTS_FIRST_TIME_SYNC_FINISHED, "true");
        insert(EventsContract.DataColumns.CONTENT_URI, "source_id", 7, "number", "bob", "type", 1);

        sync(account);

        // Server-deleted event 7 removes the local row, deleted event 8 is not inserted, and only
        // 9 remains.
        assertEquals(Arrays.asList("9"), rows(EventsContract.DataColumns.CONTENT_URI, "source_id"));
    }

    @Test
    public void theLastBlockCommandForANumberWins() throws Exception {
        // Template for a command event's data1, filled by String.format with the command name, key
        // and number.
        String command = ", 'data1': '%s:{\\'%s\\':\\'%s\\'}'";
        Account account = logInTo("{'events': [" + event(10, "s", 3, 0, 0, String.format(command, "blocked", "blocked", "111")) + ","
                + event(11, "s", 3, 0, 0, String.format(command, "unblocked", "unblocked", "111")) + ","
                + event(12, "s", 3, 0, 0, String.format(command, "blocked", "blocked", "222")) + "]}");

        sync(account);

        // 111 is blocked and then unblocked, so only 222 stays blocked, and no command event is
        // stored as a row.
        assertEquals(new HashSet<>(Arrays.asList("222")), VippieApplication.getSettings().getBlockedNumbers());
        assertEquals(0, rows(EventsContract.DataColumns.CONTENT_URI, "_id").size());
    }
}
