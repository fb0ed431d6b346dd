package app.audio;

/**
 * Playback of a call's audio: decodes G.711 u-law and writes PCM to an AudioTrack.
 */
public class AudioDevice
{
    public ApiServer client;
    public AudioSession session;
    public boolean active = false;
    public MediaChannel channel;

    public AudioDevice(ApiServer client, AudioSession session)
    {
        this.client = client;
        this.session = session;
    }

    public boolean decode(byte[] data, int length, int sequence, long timestamp, int frames, int tag, int extra)
    {
        return false; // placeholder until the audio issue
    }

    public void play(byte[] data, int length, int tag)
    {
    }

    public void log(int level, String message)
    {
        client.log(level, message);
    }

    public void close()
    {
    }
}
