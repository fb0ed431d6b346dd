/*
 * Robolectric tests that run Worker tasks against local servers and check what ApiServer records:
 * HTTP request answers as notifications, a contacts request split into existing and missing names,
 * and the local TCP and TLS API servers each answering a request. Each test gets a fresh ApiServer
 * and HttpReceiver. tearDown closes the receiver and any API server a test started, so their ports
 * are freed before the next test.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servers.HttpReceiver;
import servers.TestCerts;

@RunWith(RobolectricTestRunner.class)
public class ApiTasksTest
{
    private ApiServer api;
    private HttpReceiver receiver;

    @Before
    public void setUp() throws Exception
    {
        api = new ApiServer(RuntimeEnvironment.getApplication());
        receiver = new HttpReceiver();
    }

    @After
    public void tearDown() throws Exception
    {
        receiver.close();
        WebPhoneApi web = api.sipEngine.webApi;
        if(web.tcpServer != null)
            web.tcpServer.close();
        if(web.tlsServer != null)
            web.tlsServer.close();
    }

    /**
     * Waits at most 20 s for the worker, then fails if it has not finished, so a hung task fails
     * the test instead of blocking the run.
     */
    private void run(Worker worker) throws Exception
    {
        worker.join(20000);
        assertTrue(worker.isFinished());
    }

    @Test
    public void httpRequestAnswerIsNotified() throws Exception
    {
        String url = "http://127.0.0.1:" + receiver.port + "/api?q=1";
        run(new Worker(api, Worker.MATASK_HTTPREQ, url, "x=2"));
        // The receiver echoes method, path and body after OK, and the answer notification wraps
        // that result with the request URL.
        assertEquals("ANSWER,RESULT:OK POST /api?q=1 x=2, REQUEST:" + url + ",EOFANSWER", api.notifications.get(0));

        // With a 500 status the same request reports an error result in place of the echoed body,
        // as the second notification.
        receiver.status = 500;
        run(new Worker(api, Worker.MATASK_HTTPREQ, url, ""));
        assertEquals("ANSWER,RESULT:ERROR: no answers, REQUEST:" + url + ",EOFANSWER", api.notifications.get(1));
    }

    @Test
    public void contactsAnswerSortsContacts() throws Exception
    {
        // cy stands past the first 100 characters of the answer
        receiver.users.put("ann", "1".repeat(100));
        receiver.users.put("cy", "2");
        api.contactsToCheck = "ann,bob,cy";
        String url = "http://127.0.0.1:" + receiver.port + "/contacts";
        run(new Worker(api, Worker.MATASK_APIREQ, url));

        // Only names the receiver knows come back, each with its value. Both name lists are
        // comma-wrapped, so a lookup for ",name," cannot match part of another name.
        assertEquals("SERVERCONTACTS:ann:" + "1".repeat(100) + ",cy:2", api.notifications.get(0));
        assertEquals(url, api.contactRequest);
        assertEquals(",ann,cy,", api.existingContacts);
        assertEquals(",bob,", api.missingContacts);
        // One signaling event is expected after the contacts answer; its exact text is checked.
        assertEquals("notify 27 -1  ", api.signaling.events.get(0));
    }

    private String ask(Socket socket) throws Exception
    {
        try(Socket s = socket)
        {
            OutputStream out = s.getOutputStream();
            out.write("GET /status?line=1 HTTP/1.1\r\nHost: x\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            InputStream in = s.getInputStream();
            String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Returns only the body: the text after the blank line that ends the HTTP headers.
            return answer.substring(answer.indexOf("\r\n\r\n") + 4);
        }
    }

    @Test
    public void localApiServerAnswersClients() throws Exception
    {
        WebPhoneApi web = api.sipEngine.webApi;
        api.sslContext = TestCerts.serverContext();
        new Worker(api, Worker.MATASK_WPAPI_TCPSERVER);
        new Worker(api, Worker.MATASK_WPAPI_TLSSERVER);
        // Polls for up to 10 s (200 × 50 ms) until both servers exist, since the workers are not
        // joined here.
        for(int i = 0; i < 200 && (web.tcpServer == null || web.tlsServer == null); i++)
            Thread.sleep(50);

        // The number after OK goes from 1 to 2 across the two connections, one plain and one over
        // TLS.
        assertEquals("OK 1 GET /status?line=1 HTTP/1.1", ask(new Socket("127.0.0.1", web.tcpPort)));
        Socket tls = TestCerts.clientContext().getSocketFactory().createSocket("127.0.0.1", web.tlsPort);
        assertEquals("OK 2 GET /status?line=1 HTTP/1.1", ask(tls));
    }
}
