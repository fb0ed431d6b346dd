/*
 * Checks NAT detection against local NatResponder servers that report a chosen public host. setUp
 * points stunServer and the first STUN host and port at a responder on loopback. The tests
 * overwrite the static STUN hosts, ports and natType, so tearDown closes the responders and
 * restores the values captured in the field initialisers.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servers.NatResponder;

@RunWith(RobolectricTestRunner.class)
public class NatDetectionTest
{
    /**
     * Field initialisers run before setUp, so these hold the static values as they were before any
     * test changed them.
     */
    private final String host1 = ApiServer.stunHost1, host2 = ApiServer.stunHost2;
    private final int port1 = ApiServer.stunPort1, port2 = ApiServer.stunPort2, natType = ApiServer.natType;
    private ApiServer api;
    private NatResponder one;
    private NatResponder two;

    @Before
    public void setUp() throws Exception
    {
        api = new ApiServer(RuntimeEnvironment.getApplication());
        api.stunServer = "127.0.0.1";
        one = new NatResponder();
        ApiServer.stunHost1 = "127.0.0.1";
        ApiServer.stunPort1 = one.port;
    }

    @After
    public void tearDown()
    {
        one.close();
        if(two != null)
            two.close();
        ApiServer.stunHost1 = host1;
        ApiServer.stunHost2 = host2;
        ApiServer.stunPort1 = port1;
        ApiServer.stunPort2 = port2;
        ApiServer.natType = natType;
    }

    @Test
    public void commonInit2DetectsThePublicAddress() throws Exception
    {
        one.reportHost = "198.51.100.7";
        // The port is written into the host string while stunPort1 goes back to its saved value;
        // after detection, stunPort1 must equal the responder's port, so the port is taken from
        // the host string.
        ApiServer.stunHost1 = "127.0.0.1:" + one.port;
        ApiServer.stunPort1 = port1;
        ApiServer.natType = 4;
        new Worker(api, Worker.MATASK_COMMONINIT2).join(5000);
        // Polls up to 300 × 50 ms = 15 s for natStartTime to become 1 after the worker's thread
        // has been joined.
        for(int i = 0; i < 300 && api.natStartTime != 1; i++)
            Thread.sleep(50);
        assertEquals(2, api.natPhase);
        assertEquals("198.51.100.7", api.stunExternalIp);
        assertEquals("198.51.100.7", api.externalIp);
        assertEquals(api.activePort, api.externalPort);
        assertEquals(one.port, ApiServer.stunPort1);
        // Once detection completes, natPhase is 2, both addresses carry the reported host,
        // externalPort equals activePort and natThread is cleared.
        assertNull(api.natThread);
    }

    @Test
    public void loopbackAnswerIsNotTakenAsPublic()
    {
        // The responder has no reportHost here, and its answer must not become an external
        // address: the phase still reaches 2, but both addresses stay empty.
        ApiServer.natType = 4;
        new NatChecker(api).detectNat();
        assertEquals(2, api.natPhase);
        assertEquals("", api.stunExternalIp);
        assertEquals("", api.externalIp);
    }

    @Test
    public void twoServersAgreeingGiveMatch2() throws Exception
    {
        ApiServer.natType = 2;
        one.reportHost = "198.51.100.7";
        // started early, so that it answers as quickly as the first one once it is asked
        two = new NatResponder("127.0.0.2");
        two.reportHost = "198.51.100.7";
        // one server alone, however often it answers, is not enough
        new NatChecker(api).detectNat();
        // With only stunHost1 pointing at a responder, natMatch stays 0 and no external address is
        // set.
        assertEquals(0, api.natMatch);
        assertEquals("", api.externalIp);
        ApiServer.stunHost2 = "127.0.0.2";
        ApiServer.stunPort2 = two.port;
        new NatChecker(api).detectNat();
        // Once both servers report the same host, natMatch is 2 and the address is adopted with
        // externalPort equal to activePort.
        assertEquals(2, api.natMatch);
        assertEquals("198.51.100.7", api.externalIp);
        assertEquals(api.activePort, api.externalPort);
    }

    @Test
    public void portChoiceTakesOnlyEvenPorts() throws Exception
    {
        DatagramSocket taken = new DatagramSocket(0);
        // Reopens ephemeral sockets until an even port is held, so the odd localPort below sits
        // just beneath a taken even port.
        while(taken.getLocalPort() % 2 != 0)
        {
            taken.close();
            taken = new DatagramSocket(0);
        }
        try
        {
            // an odd localPort moves up to the even port above it, which is taken: the next even one follows
            api.localPort = taken.getLocalPort() - 1;
            new NatChecker(api).detectNat();
            assertEquals(0, api.activePort % 2);
            // The chosen port must be even and lie within 30 above the taken one.
            assertTrue(api.activePort > taken.getLocalPort() && api.activePort < taken.getLocalPort() + 30);
        }
        finally
        {
            // Closing in finally frees the port even when an assertion fails.
            taken.close();
        }
    }
}
