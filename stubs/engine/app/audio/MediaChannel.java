package app.audio;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a call's media channel of the SIP engine, which is not part of this library: plain
 * data fields, the SDP it was given, and the packets handed to it.
 */
public class MediaChannel
{
    public ApiServer api;
    public SignalingSession session;
    public int line = 1;
    public String callId = "";
    public int state = 0;
    public int rtpPort = 0;
    public int rtcpPort = 0;
    public String sdpAttribute = "";
    public String sdpAttributeExtra = "";
    public MediaInfo mediaInfo = new MediaInfo();
    public long levelSum = 0;
    public int sampleCount = 0;
    public int peakLevel = 0;
    public boolean levelFlag = false;
    public String sendAddress = "";
    public String receiveAddress = "";
    public final List<byte[]> packets = new ArrayList<byte[]>();
    public int mediaStarts = 0;

    public MediaChannel(ApiServer api)
    {
        this.api = api;
        this.session = api.signaling;
    }

    public int startMedia(int line, String reason)
    {
        mediaStarts++;
        return 1;
    }

    public boolean handlePacket(String host, int port, byte[] data, int length, int localPort, Object from, boolean direct)
    {
        synchronized(packets)
        {
            byte[] copy = new byte[length];
            System.arraycopy(data, 0, copy, 0, length);
            packets.add(copy);
            packets.notifyAll();
        }
        return true;
    }

    /** The remote media address, "host:port". */
    public String getSendAddress()
    {
        return sendAddress;
    }

    /** The local media address, "host:port". */
    public String getReceiveAddress()
    {
        return receiveAddress;
    }
}
