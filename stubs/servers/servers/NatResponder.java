// Stand-in for the NAT probe server that NatChecker asks for its public address. It answers each
// datagram with " is <ip>:<port>;" for the source address it saw. Setting reportHost (and
// reportPort) makes it report that address instead, as a NAT box in front of it would.
package servers;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public final class NatResponder extends Thread
{
    public final DatagramSocket socket;
    public final int port;
    // When set, reported instead of the host the probe came from.
    public volatile String reportHost=null;
    // When above 0, reported instead of the port the probe came from.
    public volatile int reportPort=0;
    // Number of datagrams received.
    public volatile int probes=0;

    /** Binds an ephemeral UDP port on 127.0.0.1 and starts answering. */
    public NatResponder() throws IOException
    {
        this(InetAddress.getLoopbackAddress().getHostAddress());
    }

    /** Binds an ephemeral UDP port on a loopback address, for example 127.0.0.2 for a second server. */
    public NatResponder(String host) throws IOException
    {
        socket=new DatagramSocket(0, InetAddress.getByName(host));
        port=socket.getLocalPort();
        setName("NatResponder");
        setDaemon(true);
        start();
    }

    @Override
    public final void run()
    {
        byte[] buf=new byte[1600];
        while(!socket.isClosed())
        {
            try
            {
                DatagramPacket packet=new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                probes++;
                String host=reportHost!=null?reportHost:packet.getAddress().getHostAddress();
                int seenPort=reportPort>0?reportPort:packet.getPort();
                byte[] answer=("NAT answer: your address is "+host+":"+seenPort+";").getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(answer, answer.length, packet.getAddress(), packet.getPort()));
            }
            catch(IOException e)
            {
                // a closed socket ends the loop; other errors skip the datagram
            }
        }
    }

    public final void close()
    {
        socket.close();
    }
}
