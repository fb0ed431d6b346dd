package app.audio;

import android.media.AudioManager;

/**
 * How a playback device claims the audio output: audio focus, or a soloed stream.
 */
public abstract class AudioBackend
{
    public abstract void acquire(int streamType);

    public abstract void attach(ApiServer session, AudioManager mgr);

    public abstract void release();
}
