// Test helper for the stand-in UDP servers: binds an ephemeral port and answers each datagram
// with what the subclass computes from it, on a daemon thread.
package servers;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public abstract class UdpServer extends Thread
{
    public final DatagramSocket socket;
    public final int port;
    // Number of datagrams received.
    public volatile int received=0;

    /** Binds an ephemeral UDP port on host; the subclass starts the thread once it is set up. */
    protected UdpServer(String host, String name) throws IOException
    {
        socket=new DatagramSocket(0, InetAddress.getByName(host));
        port=socket.getLocalPort();
        setName(name);
        setDaemon(true);
    }

    /** The answer to one datagram, sent back to where it came from. */
    protected abstract byte[] answer(byte[] data, int length, DatagramPacket from) throws IOException;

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
                received++;
                byte[] answer=answer(buf, packet.getLength(), packet);
                socket.send(new DatagramPacket(answer, answer.length, packet.getAddress(), packet.getPort()));
            }
            catch(IOException e)
            {
                // a closed socket ends the loop; a datagram that can't be answered is skipped
            }
        }
    }

    public final void close()
    {
        socket.close();
    }
}
