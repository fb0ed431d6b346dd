/*
 * Exercises HttpFileUploadThread against a local HttpReceiver that records request paths, headers
 * and bodies by file name. Each test writes a fixed payload into api.workDir as a recording and
 * runs one upload thread to completion. It then checks the received body, placeholder substitution
 * in the URL and name, the VREC notification, the retry list and which local files remain.
 * tearDown clears the static lastGoodTls, the https.protocols property and the default socket
 * factory so that one test's values don't reach the next.
 */
package app.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servers.HttpReceiver;
import servers.TestCerts;

@RunWith(RobolectricTestRunner.class)
public class RecordingUploadTest
{
    private ApiServer api;
    private HttpReceiver receiver;
    /**
     * Ten bytes, matching "uploaded 10 bytes"; the 0x00, 0xff and CR LF bytes make sure the body
     * is passed through as binary, unchanged.
     */
    private final byte[] audio = { 'R', 'I', 'F', 'F', 0, 1, (byte) 0xff, '\r', '\n', 7 };

    @Before
    public void setUp() throws Exception
    {
        api = new ApiServer(RuntimeEnvironment.getApplication());
        receiver = new HttpReceiver();
    }

    @After
    public void tearDown()
    {
        receiver.close();
        HttpFileUploadThread.lastGoodTls = "";
        System.clearProperty("https.protocols");
        HttpsURLConnection.setDefaultSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
    }

    /**
     * Writes the payload under the given name in workDir, replacing any earlier file, and returns
     * its path.
     */
    private String recording(String name) throws Exception
    {
        File file = new File(api.workDir, name);
        Files.write(file.toPath(), audio);
        return file.getPath();
    }

    /**
     * Waits up to 60 s, then fails if the thread is still running, so a hang shows up as a failure
     * and does not block the suite.
     */
    private void upload(HttpFileUploadThread thread) throws Exception
    {
        thread.start();
        thread.join(60000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void uploadFillsPlaceholdersReportsAndCleansUp() throws Exception
    {
        String path = recording("rec1.wav");
        String mp3 = recording("rec1.mp3");
        api.settings.set(5343, "127.0.0.1:5060");
        api.recordUploadUrl = "http://127.0.0.1:" + receiver.port + "/up/SERVER/USER/FILENAME?id=CALLID&t=DATETIME";
        // CALLER and CALLED come from "alice" and "bob", USER from "user1" and CALLID from
        // "call42". DATE becomes yyyy-mm-dd, and DATETIME becomes that date, an underscore and
        // hh-mm-ss.
        upload(new HttpFileUploadThread(path, "CALLER-CALLED-DATE.wav", api, 2, "call42", "user1", "alice", "bob"));

        String day = "\\d{4}-\\d\\d-\\d\\d";
        String name = receiver.files.keySet().iterator().next();
        assertTrue(name, name.matches("alice-bob-" + day + "\\.wav"));
        assertArrayEquals(audio, receiver.files.get(name));
        assertTrue(receiver.lastPath, receiver.lastPath.matches("/up/127\\.0\\.0\\.1_5060/user1/alice-bob-" + day + "\\.wav\\?id=call42&t=" + day + "_\\d\\d-\\d\\d-\\d\\d"));
        assertEquals("127.0.0.1_5060", receiver.headers.get("x-server"));
        // On success the third field is 3; failed uploads below show 4.
        assertTrue(api.notifications.toString(), api.notifications.get(0).matches("VREC,-1,3,3,http://127\\.0\\.0\\.1:\\d+/up/.*,uploaded 10 bytes,AUTO"));
        // A successful upload removes both the wav and the mp3 that shares its base name.
        assertFalse(new File(path).exists());
        assertFalse(new File(mp3).exists());
    }

    @Test
    public void refusedUploadStaysOnTheRetryList() throws Exception
    {
        String path = recording("rec2.wav");
        receiver.status = 403;
        api.uploadRetry = 1;
        api.recordUploadUrl = "http://127.0.0.1:" + receiver.port + "/up/FILENAME";
        upload(new HttpFileUploadThread(path, "rec2.wav", api, 2, "c", "u", "a", "b"));

        assertTrue(api.notifications.toString(), api.notifications.get(0).endsWith(",server response code 403,AUTO"));
        assertTrue(api.notifications.get(0).startsWith("VREC,-1,4,3,"));
        // A refused upload is appended to pendingUploads as a "name,path," pair, and its file is
        // kept.
        assertEquals("rec2.wav," + path + ",", api.pendingUploads);
        assertTrue(new File(path).exists());

        // a server that takes the body and closes without a status is no success either
        receiver.status = -1;
        String unanswered = recording("rec7.wav");
        upload(new HttpFileUploadThread(unanswered, "rec7.wav", api, 2, "c", "u", "a", "b"));
        assertTrue(api.notifications.toString(), api.notifications.get(1).startsWith("VREC,-1,4,3,"));
        assertEquals("rec2.wav," + path + ",rec7.wav," + unanswered + ",", api.pendingUploads);
        assertTrue(new File(unanswered).exists());
    }

    @Test
    public void streamingModesApplyToTheWholeBody() throws Exception
    {
        api.recordUploadUrl = "http://127.0.0.1:" + receiver.port + "/up/FILENAME";
        // Mode 4 sends the body chunked; mode 2 below sends it with no transfer-encoding header.
        // Both must arrive intact.
        api.httpUploadMode = 4;
        upload(new HttpFileUploadThread(recording("rec5.wav"), "rec5.wav", api, 3, "c", "u", "a", "b"));
        assertEquals("chunked", receiver.headers.get("transfer-encoding"));
        assertArrayEquals(audio, receiver.files.get("rec5.wav"));

        api.httpUploadMode = 2;
        upload(new HttpFileUploadThread(recording("rec6.bin"), "rec6.bin", api, 3, "c", "u", "a", "b"));
        assertEquals(null, receiver.headers.get("transfer-encoding"));
        assertArrayEquals(audio, receiver.files.get("rec6.bin"));
        assertTrue(api.notifications.get(1).startsWith("VREC,-1,3,3,"));
    }

    @Test
    public void httpsUsesSslContextAndFallsBackToHttpOnlyWhenAllowed() throws Exception
    {
        HttpReceiver tls = new HttpReceiver(TestCerts.serverContext());
        // The client context trusts the test certificate that the TLS receiver presents.
        api.sslContext = TestCerts.clientContext();
        api.recordUploadUrl = "https://127.0.0.1:" + tls.port + "/up/FILENAME";
        upload(new HttpFileUploadThread(recording("rec4.wav"), "rec4.wav", api, 3, "c", "u", "a", "b"));
        tls.close();
        assertArrayEquals(audio, tls.files.get("rec4.wav"));

        String path = recording("rec3.wav");
        // An https URL aimed at the plain HTTP receiver fails, so nothing arrives and a failure
        // notification follows.
        api.recordUploadUrl = "https://127.0.0.1:" + receiver.port + "/up/FILENAME";
        upload(new HttpFileUploadThread(path, "rec3.wav", api, 3, "c", "u", "a", "b"));
        assertTrue(receiver.files.isEmpty());
        assertTrue(api.notifications.toString(), api.notifications.get(1).startsWith("VREC,-1,4,3,"));

        // With fallback allowed, the same file goes over plain http, as the notification URL
        // shows. The file stays in place afterwards, unlike in the first test.
        api.httpUploadFallback = true;
        upload(new HttpFileUploadThread(path, "rec3.wav", api, 3, "c", "u", "a", "b"));
        assertArrayEquals(audio, receiver.files.get("rec3.wav"));
        assertTrue(api.notifications.toString(), api.notifications.get(2).startsWith("VREC,-1,3,3,http://127.0.0.1:" + receiver.port + "/up/rec3.wav,"));
        assertTrue(new File(path).exists());
    }
}
