package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servers.TestCerts;
import servers.TlsPeer;

@RunWith(RobolectricTestRunner.class)
public class TlsTransportTest
{
    private static final String REGISTER = "REGISTER sip:127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/TLS 127.0.0.1;branch=z9hG4bK1\r\n"
            + "From: <sip:a@127.0.0.1>;tag=1\r\nTo: <sip:a@127.0.0.1>\r\nCall-ID: abc%d\r\nCSeq: %d REGISTER\r\nContent-Length: 0\r\n\r\n";

    private ApiServer api;
    private TlsPeer peer;
    private TlsConnection connection;

    @Before
    public void setUp() throws Exception
    {
        api = new ApiServer(RuntimeEnvironment.getApplication());
        api.sslContext = TestCerts.clientContext();
        peer = new TlsPeer();
    }

    @After
    public void tearDown() throws Exception
    {
        if(connection != null)
            connection.stopConnection();
        peer.close();
        ApiServer.encryptionVersion = 0;
    }

    private static byte[] bytes(String text)
    {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static void await(BooleanSupplier condition) throws Exception
    {
        for(int i = 0; i < 200 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    private String received(int index)
    {
        synchronized(api.signaling.received)
        {
            return api.signaling.received.get(index);
        }
    }

    @Test
    public void sipRequestInMode0IsAnsweredIntoHandleReceived() throws Exception
    {
        connection = new TlsConnection(api.signaling);
        byte[] request = bytes(String.format(REGISTER, 1, 1));
        assertTrue(connection.startAndSend("127.0.0.1", peer.tlsPort, request, request.length, null, false, 0));
        await(() -> api.signaling.received.size() == 1);
        assertTrue(received(0).startsWith("SIP/2.0 200 OK\r\n"));
        assertTrue(received(0).contains("Call-ID: abc1\r\nCSeq: 1 REGISTER\r\n"));
    }

    @Test
    public void reconnectsAfterThePeerClosesWithAClientCertificate() throws Exception
    {
        // no sslContext: the server is checked by TrustAllCertificates against the platform's trust store
        api.sslContext = null;
        String store = TestCerts.keyStore().getPath();
        System.setProperty("javax.net.ssl.trustStore", store);
        System.setProperty("javax.net.ssl.trustStorePassword", TestCerts.PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        try
        {
            api.clientCertPath = store;
            api.keyStoreType = "PKCS12";
            api.keyStorePassword = TestCerts.PASSWORD;
            connection = new TlsConnection(api.signaling);
            byte[] request = bytes(String.format(REGISTER, 1, 1));
            connection.startAndSend("127.0.0.1", peer.tlsPort, request, request.length, null, false, 0);
            await(() -> api.signaling.received.size() == 1);
            assertEquals("CN=localhost", peer.clientCertificates.get(0));

            peer.dropClients();
            await(() -> peer.connections == 2 && connection.connected);
            request = bytes(String.format(REGISTER, 2, 2));
            assertTrue(connection.send("127.0.0.1", peer.tlsPort, request, request.length, null, false));
            await(() -> api.signaling.received.size() == 2);
            assertTrue(received(1).contains("Call-ID: abc2\r\n"));
        }
        finally
        {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            System.clearProperty("javax.net.ssl.trustStoreType");
        }
    }

    @Test
    public void mediaFrameInMode4ComesBackToHandlePacket() throws Exception
    {
        api.tlsMode = 4;
        ApiServer.encryptionVersion = 1;
        MediaChannel channel = new MediaChannel(api);
        connection = new TlsConnection(channel);
        byte[] frame = bytes("g\u0080\u0000rtp payloadDa6A");
        connection.startAndSend("127.0.0.1", peer.tlsPort, frame, frame.length, channel, false, 0);
        await(() -> channel.packets.size() == 1);
        assertEquals("\u0080\u0000rtp payload", new String(channel.packets.get(0), StandardCharsets.ISO_8859_1));
        assertTrue(connection.dataKey > 0);
    }

    @Test
    public void mode5AnswersTheProxyDigestChallengeAndTunnels() throws Exception
    {
        peer.user = "alice";
        peer.password = "secret";
        api.userName = "alice";
        api.password = "secret";
        api.tlsMode = 5;
        ApiServer.encryptionVersion = 1;
        api.proxyHostSetting = "127.0.0.1";
        api.proxyPortSetting = peer.tlsPort;
        // in modes 4 and 5 the tunnel's far end is the SIP server's host at localPort
        api.sipEngine.host = "127.0.0.1";
        api.localPort = peer.plainPort;
        connection = new TlsConnection(api.signaling);
        byte[] request = bytes(String.format(REGISTER, 5, 5) + "Da6A");
        connection.startAndSend("127.0.0.1", peer.plainPort, request, request.length, null, false, 0);
        await(() -> api.signaling.received.size() == 1);
        assertTrue(received(0).contains("Call-ID: abc5\r\n"));
        assertTrue(api.authHeader.startsWith("Proxy-Authorization: Digest username=\"alice\""));
        assertEquals(5, api.tlsMode);
    }

    @Test
    public void contentLengthFramingAcrossSplitReads()
    {
        connection = new TlsConnection(api.signaling);
        String first = "INVITE sip:b SIP/2.0\r\nCall-ID: x\r\nContent-Length: 5\r\n\r\nhello";
        String second = "BYE sip:b SIP/2.0\r\nCall-ID: y\r\nl: 2\r\n\r\nok";
        connection.receiveHttp(bytes(first.substring(0, 30)), 30);
        byte[] rest = bytes(first.substring(30) + second.substring(0, 40));
        connection.receiveHttp(rest, rest.length);
        assertEquals(1, api.signaling.received.size());
        assertEquals(first, received(0));
        rest = bytes(second.substring(40));
        connection.receiveHttp(rest, rest.length);
        assertEquals(second, received(1));
        assertEquals(0, connection.currBuffLen);
    }

    @Test
    public void separatorsSplitFramesAcrossReads()
    {
        api.tlsMode = 4;
        MediaChannel channel = new MediaChannel(api);
        connection = new TlsConnection(channel);
        String[] reads = { "g111Da6Ag22", "2", "33.\u0001" + "E`7@" + "SIP/2.0 200 OK\r\n\r\n", "Da6A" };
        for(String read : reads)
            connection.receiveFramed(bytes(read), read.length());
        List<byte[]> packets = channel.packets;
        assertEquals(2, packets.size());
        assertEquals("111", new String(packets.get(0), StandardCharsets.ISO_8859_1));
        assertEquals("22233", new String(packets.get(1), StandardCharsets.ISO_8859_1));
        assertEquals(1, api.signaling.received.size());
        assertEquals("SIP/2.0 200 OK\r\n\r\n", received(0));
    }
}
