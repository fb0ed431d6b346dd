// Stand-in for the NAT probe server that NatChecker asks for its public address. It answers each
// datagram with " is <ip>:<port>;" for the source address it saw. Setting reportHost (and
// reportPort) makes it report that address instead, as a NAT box in front of it would.
package servers;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public final class NatResponder extends UdpServer
{
    // When set, reported instead of the host the probe came from.
    public volatile String reportHost=null;
    // When above 0, reported instead of the port the probe came from.
    public volatile int reportPort=0;

    /** Binds an ephemeral UDP port on 127.0.0.1 and starts answering. */
    public NatResponder() throws IOException
    {
        this(InetAddress.getLoopbackAddress().getHostAddress());
    }

    /** Binds an ephemeral UDP port on a loopback address, for example 127.0.0.2 for a second server. */
    public NatResponder(String host) throws IOException
    {
        super(host, "NatResponder");
        start();
    }

    @Override
    protected byte[] answer(byte[] data, int length, DatagramPacket from)
    {
        String host=reportHost!=null?reportHost:from.getAddress().getHostAddress();
        int seenPort=reportPort>0?reportPort:from.getPort();
        return ("NAT answer: your address is "+host+":"+seenPort+";").getBytes(StandardCharsets.UTF_8);
    }
}
