/*
 * Pairs a byte buffer with an index; the no-argument constructor gives null data and index -1.
 */
package app.audio;

public final class AudioFrame
{
    public byte[] data;
    public int    index;

    public AudioFrame()
    {
        data  = null;
        index = -1;
    }

    public AudioFrame( final byte[] data, int index )
    {
        this.data = data;
        this.index   = index;
    }    
}
