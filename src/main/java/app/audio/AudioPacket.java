/*
 * Mutable carrier for one audio buffer and its metadata; the constructors set only data and
 * length, and callers such as AudioDevice.decode fill in the other fields before queueing it.
 */
package app.audio;

/**
 * One unit of audio travelling through an AudioQueue.
 */
public final class AudioPacket
{
    public byte[] data = null;
    public int length = 0;
    public int sequence = 0;
    public long timestamp = 0L;
    public int frames = 0;
    public int tag = 0;
    public int extra = 0;

    public AudioPacket()
    {
    }

    public AudioPacket(byte[] data, int length)
    {
        this.data = data;
        this.length = length;
    }

    /**
     * Short log text, for example "packet len: 320 seq: 2 tag: 0".
     */
    public final String describe()
    {
        return "packet len: " + Integer.toString(length) + " seq: " + Integer.toString(sequence) + " tag: " + Integer.toString(tag);
    }
}
