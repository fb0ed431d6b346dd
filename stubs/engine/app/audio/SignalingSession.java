package app.audio;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the SIP signalling layer, which is not part of this library: it keeps what the
 * transports hand it and counts the events sent to it.
 */
public class SignalingSession
{
    public ApiServer api;
    public boolean registered = false;
    public final List<String> received = new ArrayList<String>();
    public final List<String> events = new ArrayList<String>();
    public int preInitCount = 0;
    public int startCount = 0;
    public int restartCount = 0;

    public SignalingSession(ApiServer api)
    {
        this.api = api;
    }

    public boolean handleReceived(String host, int port, byte[] data, int length, int localPort, int transport, Object a, Object b, TlsConnection connection)
    {
        synchronized(received)
        {
            received.add(new String(data, 0, length, java.nio.charset.StandardCharsets.ISO_8859_1));
            received.notifyAll();
        }
        return true;
    }

    public void sendEvent(int type, Object target, int line, String a, String b)
    {
        events.add("send " + type + " " + line + " " + a + " " + b);
    }

    public void notifyEvent(int type, Object target, int line, String a, String b)
    {
        events.add("notify " + type + " " + line + " " + a + " " + b);
    }

    public void preInit()
    {
        preInitCount++;
    }

    public void startDelayed()
    {
        startCount++;
    }

    public void restart(boolean force)
    {
        restartCount++;
    }
}
