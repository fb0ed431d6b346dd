package app.audio;

/**
 * 16-bit little-endian PCM samples in a byte buffer.
 */
public final class PcmSamples
{
    public static short readSample(byte[] data, int offset)
    {
        return (short) ((data[offset] & 0xff) | (data[offset + 1] << 8));
    }

    public static void writeSample(short value, byte[] data, int offset)
    {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
    }
}
