/*
 * Invokes the wrapper's private static native callbacks by reflection and checks that they reach
 * the registered RecordingListener. It also checks that the presence note is read from settings.
 * Finally, opening and registering an account must report account and registration events in
 * order.
 */
package com.jalvatra.pjsipwrapper;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import unique.packagename.TestSupport;
import unique.packagename.VippieApplication;

@RunWith(RobolectricTestRunner.class)
public class PJSIPWrapperTest {

    private final RecordingListener listener = new RecordingListener();

    @Before
    public void setUp() {
        // Closing the SIP manager first drops state left by an earlier test before the fresh
        // listener is set.
        VippieApplication.getSipManager().close();
        PJSIPWrapper.setListener(listener);
    }

    @After
    public void tearDown() {
        PJSIPWrapper.setListener(null);
    }

    @Test
    public void nativeCallbacksReachTheListenerAndPresenceNoteReadsTheProfile() throws Exception {
        // The body is passed as UTF-8 bytes. The expected line shows them arriving decoded as the
        // listener's contact argument, and b does not appear in it.
        ReflectionHelpers.callStaticMethod(PJSIPWrapper.class, "messageBytesReceivedCallback",
                ClassParameter.from(String.class, "a"), ClassParameter.from(String.class, "b"),
                ClassParameter.from(byte[].class, "żółw".getBytes(StandardCharsets.UTF_8)),
                ClassParameter.from(String.class, "hi"));
        VippieApplication.getSettings().getEditor().get("settings_key_presence_text").setValue("on a call").commit();
        String note = ReflectionHelpers.callStaticMethod(PJSIPWrapper.class, "presenceNoteCallback");
        // With no listener set, the incoming-call callback has to be dropped without error, so no
        // incoming line is expected.
        PJSIPWrapper.setListener(null);
        ReflectionHelpers.callStaticMethod(PJSIPWrapper.class, "callIncomingCallback",
                ClassParameter.from(int.class, 0), ClassParameter.from(String.class, "x"),
                ClassParameter.from(boolean.class, false));

        assertEquals(Arrays.asList("pager a żółw hi"), listener.events);
        assertEquals("on a call", note);
    }

    @Test
    public void openCreatesTheAccountAndRegisterReportsItsState() throws Exception {
        TestSupport.logIn("alice", "sip.dialer.example", "http://127.0.0.1:1");
        VippieApplication.getSipManager().open(false);
        VippieApplication.register();
        // With an empty SIP server, the re-created account's registration is expected to report
        // 403 Forbidden instead of 200 OK.
        VippieApplication.getSettings().setSipServer("");
        VippieApplication.getSipManager().createOrModifyAccount();
        VippieApplication.register();

        assertEquals(Arrays.asList("accounts", "regstate 0 200 OK", "accounts", "regstate 0 403 Forbidden"),
                listener.events);
    }
}
