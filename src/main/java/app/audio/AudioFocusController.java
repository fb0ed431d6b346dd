/*
 * Takes transient audio focus for a stream, solos that stream and registers a media button
 * receiver, then undoes those steps on release. The focusHeld flag means repeated acquire calls do
 * nothing until release clears it, and release does nothing unless acquire ran. Each platform call
 * sits in its own try block, so one failing step does not stop the later ones. The inner listener
 * only writes focus changes to the session log.
 */
package app.audio;

import android.content.ComponentName;
import android.media.AudioManager;

/**
 * Takes audio focus, solos the stream and claims media buttons while held. attach must run
 * first to set the manager and session.
 */
public final class AudioFocusController extends AudioBackend
{
    public AudioManager audioManager;
    public boolean focusHeld = false;
    /**
     * Optional: when null, acquire and the focus listener skip logging.
     */
    public ApiServer session    = null;     
    /**
     * Recorded by acquire because release takes no argument and must unsolo the same stream.
     */
    public int   streamType =    0;
    
    /**
     * One instance is created and reused, so abandonAudioFocus in release receives the same
     * listener that requestAudioFocus registered.
     */
    public FocusChangeListener      focusListener    = new FocusChangeListener();

////////
//
// acquire
//
////////

    @Override
    public final void acquire( int streamtype )
    {
        if ( !focusHeld ) {
            // The field is copied to a local so that the null check and the call see the same
            // reference.
            ApiServer session = this.session;
            if ( session != null ) {
                session.logEvent( 5, "EVENT,set audio focus 8", false );
            }

            try { audioManager.registerMediaButtonEventReceiver( (ComponentName) null ); }
            catch ( Exception ex ) {}

            // streamType is stored before the solo call, so release still targets this stream even
            // if the solo call throws.
            try { streamType = streamtype; audioManager.setStreamSolo( streamtype, true ); }
            catch ( Exception ex ) {}

            try { audioManager.requestAudioFocus( focusListener, streamtype, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT ); }
            catch ( Exception ex ) {}

            // Set even when any of the calls above threw, so a later release still runs its undo
            // steps.
            focusHeld = true;
        }
    }

////////
//
//  attach
//
////////

    @Override
    public final void attach( ApiServer session, AudioManager mgr)
    {
        this.session = session;
        this.audioManager = mgr;        
    }

////////
//
//  release
//
////////

    @Override
    public final void release()
    {
        // Undoes acquire's steps, using the stream type recorded there.
        if ( focusHeld ) {
            try { audioManager.unregisterMediaButtonEventReceiver( (ComponentName) null ); }
            catch ( Exception ex ) {}

            try { audioManager.setStreamSolo( streamType, false ); }
            catch ( Exception ex ) {}

            try { audioManager.abandonAudioFocus( focusListener ); }
            catch ( Exception ex ) {}

            try { focusHeld = false; }
            catch ( Exception ex ) {}
        }
    }
    
    public final class FocusChangeListener implements AudioManager.OnAudioFocusChangeListener
    {
        @Override
        public final void onAudioFocusChange( int focusChange )
        {
            try
            {
                // The outer instance's session is read on each callback, so a later attach takes
                // effect here.
                ApiServer session = AudioFocusController.this.session;
                if ( session != null ) {
                    session.logEvent( 5, "EVENT, Focus changed", false );
                }
            }
            catch ( Exception ex ) {}
        }
    }    
}
