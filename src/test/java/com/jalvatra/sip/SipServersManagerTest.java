/*
 * Starts the app against a WebStub that serves a prefix-to-server list and an optional TURN host.
 * The tests check the SIP server chosen for the login, the TURN and STUN settings that follow, and
 * which SIP callbacks arrive. They also check that a truncated answer leaves the saved list in
 * force.
 */
package com.jalvatra.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.pjsipwrapper.RecordingListener;
import com.jalvatra.settings.Settings;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.Arrays;

import unique.packagename.TestSupport;
import unique.packagename.VippieApplication;
import webstub.WebStub;

@RunWith(RobolectricTestRunner.class)
public class SipServersManagerTest {

    /**
     * The two prefixes overlap: a login starting with 4860 should pick mobile.example as the
     * longer match, and other 48 logins pl.example.
     */
    private static final String SERVERS = "\"servers\": [{\"prefix\": \"48\", \"dns\": \"pl.example\"},"
            + " {\"prefix\": \"4860\", \"dns\": \"mobile.example\"}]";

    private final RecordingListener listener = new RecordingListener();
    private WebStub stub;

    @Before
    public void setUp() {
        // Resets the shared singletons so servers and account state from a previous test cannot
        // leak in.
        VippieApplication.getSipManager().close();
        SipServersManager.getInstance().clearServersList();
        PJSIPWrapper.setListener(listener);
    }

    @After
    public void tearDown() {
        PJSIPWrapper.setListener(null);
        stub.stop();
    }

    private void startAs(String json, String user) throws Exception {
        stub = new WebStub(json, 0);
        // The login is written before onCreate runs again, so the relaunched app reads this user
        // and the stub's URL.
        TestSupport.logIn(user, "default.example", stub.getUrl());
        ((VippieApplication) RuntimeEnvironment.getApplication()).onCreate();
    }

    private void awaitCallbacks(int count) throws InterruptedException {
        // Polls every 50 ms for at most 200 rounds, about 10 seconds. It returns without failing
        // when fewer callbacks came, and the assertions then catch the shortfall.
        for (int i = 0; i < 200 && listener.events.size() < count; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void startBalancesWritesTurnAndReregisters() throws Exception {
        startAs("{" + SERVERS + ", \"turn\": \"turn.example\"}", "48601234567");
        awaitCallbacks(4);
        Settings settings = VippieApplication.getSettings();
        assertEquals("mobile.example", settings.getSipServer());
        assertEquals("turn.example:3490", settings.getTurnServer());
        assertTrue(settings.isTurnEnabled());
        assertEquals(0, settings.getStunMode());
        // Two account setups and two registrations are expected, one before the server list is
        // applied and one after.
        assertEquals(Arrays.asList("accounts", "regstate 0 200 OK", "accounts", "regstate 0 200 OK"), listener.events);

        SipServersManager.getInstance().clearServersList();
        // With the list cleared, the lookup falls back to the SIP server in settings, as the next
        // two lines show by changing that setting.
        assertEquals("mobile.example", SipServersManager.getInstance().getHostForLogin("48601"));
        settings.setSipServer("default.example");
        assertEquals("default.example", SipServersManager.getInstance().getHostForLogin("48601"));
        // After init(true) the list is back, and a 48221 login matches only the 48 prefix.
        SipServersManager.getInstance().init(true);
        assertEquals("pl.example", SipServersManager.getInstance().getHostForLogin("48221"));
    }

    @Test
    public void withoutTurnOnlyTheAccountChanges() throws Exception {
        startAs("{" + SERVERS + "}", "48221234567");
        awaitCallbacks(3);
        Settings settings = VippieApplication.getSettings();
        assertEquals("pl.example", settings.getSipServer());
        assertEquals("", settings.getTurnServer());
        assertFalse(settings.isTurnEnabled());
        assertEquals(1, settings.getStunMode());
        // Without a TURN entry the account is set up again but not re-registered, so there is no
        // second regstate.
        assertEquals(Arrays.asList("accounts", "regstate 0 200 OK", "accounts"), listener.events);
    }

    @Test
    public void aShortAnswerFallsBackToTheSavedList() throws Exception {
        startAs("{" + SERVERS + ", \"turn\": \"turn.example\"}", "48601234567");
        awaitCallbacks(4);
        HttpServer shortAnswer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        shortAnswer.createContext("/", exchange -> {
            // The declared length of 2 matches the body {}, so the client gets a complete answer
            // that lists nothing.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        shortAnswer.start();
        // Points the update at the short answer and plants old.example as the TURN server, so the
        // assertions can tell whether the saved list was reapplied.
        VippieApplication.getSettings().getEditor()
                .get("settings_key_web_server").setValue("http://127.0.0.1:" + shortAnswer.getAddress().getPort())
                .get("settings_key_turn_server").setValue("old.example")
                .commit();
        SipServersManager.getInstance().init(false);
        // Waits for two callbacks beyond the four recorded at start-up.
        awaitCallbacks(6);
        shortAnswer.stop(0);
        // The planted old.example is expected to be replaced by the TURN host from the saved list.
        assertEquals("turn.example:3490", VippieApplication.getSettings().getTurnServer());
        assertEquals("mobile.example", VippieApplication.getSettings().getSipServer());
    }
}
