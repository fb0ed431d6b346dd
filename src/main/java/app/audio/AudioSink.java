package app.audio;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Random;

/**
 * Recording of a call's audio: preprocesses PCM, encodes G.711 u-law and sends RTP by UDP to the
 * media channel of the session's device.
 */
public class AudioSink
{
    public ApiServer client;
    public AudioSession session;
    public AudioQueue preprocessQueue;
    public AudioQueue encodeQueue;
    public AudioQueue sendQueue;
    public VadDetector vad;
    public DatagramSocket socket = null;
    public int sequence = 0;
    public long timestamp = 0L;
    public int ssrc = new Random().nextInt();

    /**
     * Starts the RecPreprocess, RecEncode and RecSend queues.
     */
    public AudioSink(ApiServer client, AudioSession session)
    {
        this.client = client;
        this.session = session;
        vad = new VadDetector(true, client, 5, "out");
        preprocessQueue = new AudioQueue(null, this, 2);
        encodeQueue = new AudioQueue(null, this, 3);
        sendQueue = new AudioQueue(null, this, 4);
        preprocessQueue.start();
        encodeQueue.start();
        sendQueue.start();
    }

    /**
     * Runs the outbound detection, which applies the auto gain in place, then hands the PCM on.
     */
    public final void preprocess(byte[] data, int length)
    {
        vad.processBuffer(data, length);
        encodeQueue.addPacket(new AudioPacket(data, length));
    }

    /**
     * 16-bit PCM to G.711 u-law, handed to the RecSend queue.
     */
    public final void encode(byte[] data, int length)
    {
        byte[] ulaw = new byte[length / 2];
        for(int i = 0; i < ulaw.length; i++)
        {
            int value = PcmSamples.readSample(data, i * 2);
            int sign = value < 0 ? 0x80 : 0;
            value = Math.min(sign != 0 ? -value : value, 32635) + 0x84;
            int exponent = 7;
            while(exponent > 0 && (value & (0x80 << exponent)) == 0)
                exponent--;
            ulaw[i] = (byte) ~(sign | (exponent << 4) | ((value >> (exponent + 3)) & 0x0f));
        }
        sendQueue.addPacket(new AudioPacket(ulaw, ulaw.length));
    }

    /**
     * One RTP packet (version 2, payload type 0) to the channel's remote media address.
     */
    public final void send(byte[] data, int length)
    {
        AudioDevice device = session != null ? session.device : null;
        String address = device != null && device.channel != null ? device.channel.getSendAddress() : "";
        int port = client.getPort(address, 0);
        if(port < 1)
        {
            log(5, "EVENT,no media address to send to");
            return;
        }
        try
        {
            if(socket == null)
                socket = new DatagramSocket();
            byte[] packet = new byte[12 + length];
            packet[0] = (byte) 0x80;
            packet[2] = (byte) (sequence >> 8);
            packet[3] = (byte) sequence;
            for(int i = 0; i < 4; i++)
            {
                packet[4 + i] = (byte) (timestamp >> (24 - i * 8));
                packet[8 + i] = (byte) (ssrc >> (24 - i * 8));
            }
            System.arraycopy(data, 0, packet, 12, length);
            socket.send(new DatagramPacket(packet, packet.length, InetAddress.getByName(client.hostOnly(address)), port));
            sequence = (sequence + 1) & 0xffff;
            timestamp += length;
        }
        catch(Exception e)
        {
            client.logException(3, "AudioSinkSend", e);
        }
    }

    public final void log(int level, String message)
    {
        client.log(level, message);
    }

    /**
     * Finishes the queues and closes the socket.
     */
    public final void close()
    {
        preprocessQueue.finish();
        encodeQueue.finish();
        sendQueue.finish();
        if(socket != null)
            socket.close();
    }
}
