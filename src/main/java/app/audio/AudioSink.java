package app.audio;

/**
 * Recording of a call's audio: preprocesses PCM, encodes G.711 u-law and sends RTP by UDP.
 */
public class AudioSink
{
    public ApiServer client;
    public AudioSession session;

    public AudioSink(ApiServer client, AudioSession session)
    {
        this.client = client;
        this.session = session;
    }

    public void preprocess(byte[] data, int length)
    {
    }

    public void encode(byte[] data, int length)
    {
    }

    public void send(byte[] data, int length)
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
