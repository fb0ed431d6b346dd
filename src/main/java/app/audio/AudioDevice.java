package app.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Playback of a call's audio: decodes G.711 u-law and writes PCM to an AudioTrack.
 */
public class AudioDevice
{
    public ApiServer client;
    public AudioSession session;
    public boolean active = false;
    public MediaChannel channel;
    public AudioQueue decodeQueue;
    public AudioQueue playQueue;
    public VadDetector vad;
    public AudioTrack track = null;
    public AudioBackend backend = null;

    /**
     * Starts the PlayDecode and PlayIO queues and becomes the session's device.
     */
    public AudioDevice(ApiServer client, AudioSession session)
    {
        this.client = client;
        this.session = session;
        if(session != null)
            session.device = this;
        client.linkCount++;
        vad = new VadDetector(false, client, 1, "in");
        vad.link = this;
        decodeQueue = new AudioQueue(this, null, 0);
        playQueue = new AudioQueue(this, null, 1);
        decodeQueue.start();
        playQueue.start();
    }

    /**
     * G.711 u-law payload to 16-bit PCM, handed to the PlayIO queue.
     */
    public final boolean decode(byte[] data, int length, int sequence, long timestamp, int frames, int tag, int extra)
    {
        if(data == null || length < 1)
            return false;
        byte[] pcm = new byte[length * 2];
        for(int i = 0; i < length; i++)
        {
            int u = ~data[i] & 0xff;
            int value = (((u & 0x0f) << 3) + 0x84) << ((u & 0x70) >> 4);
            PcmSamples.writeSample((short) ((u & 0x80) != 0 ? 0x84 - value : value - 0x84), pcm, i * 2);
        }
        AudioPacket packet = new AudioPacket(pcm, pcm.length);
        packet.sequence = sequence;
        packet.timestamp = timestamp;
        packet.frames = frames;
        packet.tag = tag;
        packet.extra = extra;
        return playQueue.addPacket(packet);
    }

    /**
     * Runs the inbound detection, then writes the PCM to the track. The first call opens the
     * track and takes the audio output.
     */
    public final synchronized void play(byte[] data, int length, int tag)
    {
        if(playQueue.stopped)
            return;
        vad.processBuffer(data, length);
        if(track == null)
        {
            backend = ApiServer.sdkVersion < 8 ? new StreamSoloController() : new AudioFocusController();
            backend.attach(client, (AudioManager) client.getContext().getSystemService(Context.AUDIO_SERVICE));
            backend.acquire(AudioManager.STREAM_VOICE_CALL);
            int size = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 3200), AudioTrack.MODE_STREAM);
            track.play();
            active = true;
            log(5, "EVENT,audio device playing");
        }
        track.write(data, 0, length);
    }

    public final void log(int level, String message)
    {
        client.log(level, message);
    }

    /**
     * Finishes the queues, releases the track and the audio output.
     */
    public final synchronized void close()
    {
        if(playQueue.stopped)
            return;
        decodeQueue.finish();
        playQueue.finish();
        if(track != null)
        {
            track.stop();
            track.release();
            track = null;
            backend.release();
        }
        client.linkCount--;
        active = false;
    }
}
