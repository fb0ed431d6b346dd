package app.audio;

/**
 * A call's audio: its state (12 and above while it ends) and its playback device.
 */
public final class AudioSession
{
    public int state = 0;
    public AudioDevice device = null;
}
