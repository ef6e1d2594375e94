/*
 * Drives GreetingManager against a WebStub server: uploading a greeting, streaming it back,
 * deleting it, and the error and listener-removal paths. setUp starts an empty stub and logs a
 * user in against its URL, so every manager request reaches the stub; tearDown stops the server.
 * Statuses are delivered asynchronously to a queue, so each step polls with a timeout instead of
 * reading a result directly.
 */
package unique.packagename.voicemail.greeting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import unique.packagename.TestSupport;
import unique.packagename.http.FastPostHttp;
import webstub.WebStub;

@RunWith(RobolectricTestRunner.class)
public class GreetingManagerTest {

    /**
     * poll with a timeout returns null when nothing was reported, which the removed-listener check
     * depends on.
     */
    private final BlockingQueue<GreetingManager.Status> statuses = new LinkedBlockingQueue<>();
    private final GreetingManager manager = new GreetingManager();
    private WebStub stub;

    @Before
    public void setUp() throws Exception {
        // Empty data and port 0: the OS picks a free port, and the stub starts with no greeting
        // stored.
        stub = new WebStub("{}", 0);
        TestSupport.logIn("alice", "sip.example", stub.getUrl());
        manager.setGreetingManagerListener(statuses::add);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    @Test
    public void anUploadedGreetingStreamsBackAndIsDeletedOnce() throws Exception {
        byte[] greeting = new byte[3000];
        for (int i = 0; i < greeting.length; i++) {
            // A varying byte pattern (wrapping every 256/7 steps) makes a truncated or shifted
            // stream fail assertArrayEquals, which a constant fill would not.
            greeting[i] = (byte) (i * 7);
        }
        File file = File.createTempFile("greeting", ".wav");
        Files.write(file.toPath(), greeting);

        manager.sendFile(file, null);
        assertEquals(GreetingManager.Status.UPLOAD_OK, statuses.poll(10, TimeUnit.SECONDS));
        HttpURLConnection stream = FastPostHttp.open(manager.getUriToStreaming().toString());
        // The stub answers 401 to any request other than balancing that lacks an Authorization
        // header, so the stream needs credentials set.
        FastPostHttp.setUserAuth(stream, "alice", "secret");
        assertEquals("audio/wav", stream.getContentType());
        assertArrayEquals(greeting, stream.getInputStream().readAllBytes());

        manager.sendDeleteFile();
        assertEquals(GreetingManager.Status.DELETE_OK, statuses.poll(10, TimeUnit.SECONDS));
        // The second delete finds nothing stored. The stub answers 404, and the manager reports
        // that as DELETE_ERROR.
        manager.sendDeleteFile();
        assertEquals(GreetingManager.Status.DELETE_ERROR, statuses.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void aFailedUploadIsReportedTheStreamIsOnTheWebServerAndARemovedListenerHearsNothing() throws Exception {
        assertEquals(stub.getUrl() + "/voicemail/greeting", manager.getUriToStreaming().toString());
        // A file that doesn't exist can't be uploaded, so the first status is UPLOAD_ERROR.
        manager.sendFile(new File("no-such-greeting.wav"), null);
        assertEquals(GreetingManager.Status.UPLOAD_ERROR, statuses.poll(10, TimeUnit.SECONDS));
        manager.removeGreetingManagerListener();
        manager.sendDeleteFile();
        // A second with no status shows the removed listener was not called. The log check below
        // shows the DELETE still reached the server.
        assertNull(statuses.poll(1, TimeUnit.SECONDS));
        assertEquals("DELETE /voicemail/greeting", stub.log.get(stub.log.size() - 1));
    }
}
