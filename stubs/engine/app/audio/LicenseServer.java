package app.audio;

/**
 * Stand-in for the licence server, which cannot be had here: it refuses every key. It keeps the
 * last key it was asked about and counts the requests.
 */
public final class LicenseServer
{
    public String lastKey = "";
    public int requests = 0;

    /** Always false: no key is accepted. */
    public boolean check(String key)
    {
        lastKey = key;
        requests++;
        return false;
    }
}
