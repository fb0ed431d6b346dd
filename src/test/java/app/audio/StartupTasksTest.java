/*
 * Runs the startup worker tasks against a local TLS server and a telephony shadow that reports
 * country DE. It checks the lowercased region code, the local address, a single pre-init and a
 * single signalling start, and a delayed result of 2. It also checks that the stale stderr log is
 * deleted and that the certificate the tasks fetch makes a later handshake with that server
 * succeed.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servers.TestCerts;

@RunWith(RobolectricTestRunner.class)
public class StartupTasksTest
{
    @Test
    public void startupTasksRun() throws Exception
    {
        ApiServer api = new ApiServer(RuntimeEnvironment.getApplication());
        shadowOf((TelephonyManager) api.getContext().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("DE");
        // Listens on a free loopback port with a backlog of 5.
        SSLServerSocket server = (SSLServerSocket) TestCerts.serverContext().getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // Accepts and handshakes each connection until the socket closes; errors are swallowed so
        // that one failed probe doesn't end the loop, and the daemon flag keeps this thread from
        // holding the JVM open.
        Thread peer = new Thread(() -> {
            while(!server.isClosed())
            {
                try(Socket socket = server.accept())
                {
                    ((SSLSocket) socket).startHandshake();
                }
                catch(Exception e)
                {
                }
            }
        });
        peer.setDaemon(true);
        peer.start();
        api.settings.set(5343, "127.0.0.1:" + server.getLocalPort());
        api.sipEngine.initState = 0;
        // Pre-creates the stderr log, which the startup tasks are then expected to delete.
        api.writeFile("log", "webphone_lin.bin.stderr.log");
        // Started first but joined last, after each of the four tasks below has been joined in
        // turn for up to 20 s.
        Worker delayed = new Worker(api, Worker.MATASK_DELAYEDSTARTUPTASKS);
        int[] tasks = { Worker.MATASK_CHECKGEO, Worker.MATASK_LOCALIPFROMGOO, Worker.MATASK_TLSCERTDOWNLOAD, Worker.MATASK_MAINLOGICPREINIT };
        for(int task : tasks)
            new Worker(api, task).join(20000);
        delayed.join(20000);
        assertEquals("de", api.regionCode);
        assertEquals("127.0.0.1", api.localAddress);
        assertEquals(1, api.signaling.preInitCount);
        assertEquals(2, delayed.result);
        assertEquals(1, api.signaling.startCount);
        assertFalse(api.fileExists("webphone_lin.bin.stderr.log"));
        // the downloaded certificate is trusted: a handshake with the self-signed server succeeds
        try(SSLSocket client = (SSLSocket) api.sslContext.getSocketFactory().createSocket("127.0.0.1", server.getLocalPort()))
        {
            client.startHandshake();
        }
        // Closing makes the pending accept() throw, and the peer loop then exits because
        // isClosed() is true.
        server.close();
    }
}
