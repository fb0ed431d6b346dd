package app.audio;

import java.util.HashMap;
import java.util.Map;

/**
 * The configured values of ApiServer.settings, by numeric key. 5343 is the SIP server address.
 */
public final class EngineSettings
{
    public long changeTime = 0L;
    public final Map<Integer, String> values = new HashMap<Integer, String>();

    public final String get(int key)
    {
        String value = values.get(key);
        return value == null ? "" : value;
    }

    public final void set(int key, String value)
    {
        values.put(key, value);
        changeTime = ApiServer.currentTime();
    }
}
