/*
 * Solos one audio stream through AudioManager and unsolos it on release, with soloHeld stopping
 * repeat calls from acting twice. The platform calls are not wrapped, so an exception propagates
 * and leaves soloHeld unchanged.
 */
package app.audio;

import android.media.AudioManager;

/**
 * Solos one stream while held. attach must supply the AudioManager before acquire or
 * release is called.
 */
public final class StreamSoloController extends AudioBackend
{
    public boolean soloHeld = false;
    public int   streamType =    0;
    public AudioManager audioManager;

    @Override
    public final void acquire( int streamtype )
    {
        if ( !soloHeld ) {
            // Stored so release unsolos the same stream it soloed.
            streamType = streamtype;
            audioManager.setStreamSolo( streamtype, true );
            soloHeld = true;
        }
    }
    
    @Override
    public final void attach( ApiServer session, AudioManager mgr)
    {
        // The session argument is ignored; only the manager is kept.
        this.audioManager = mgr;        
    }

    @Override
    public final void release()
    {
        if ( soloHeld ) {
            audioManager.setStreamSolo( streamType, false );
            soloHeld = false;
        }
    }    
}
