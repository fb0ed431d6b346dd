package app.audio;

/**
 * Stand-in for the SIP engine core, which is not part of this library: it holds the server
 * address fields that the transports read and records the calls made to it.
 */
public class ServerEngine
{
    public ApiServer api;
    public String host = "";
    public int port = 0;
    public String lastHost = "";
    public int lastPort = 0;
    public String serverAddress = "";
    public int initState = 1;
    public WebPhoneApi webApi;
    /** The last call made to this stand-in, for example "call -1 testivr3" or "stop 0". */
    public String lastAction = "";
    public int actionCount = 0;

    public ServerEngine(ApiServer api)
    {
        this.api = api;
        webApi = new WebPhoneApi(api);
    }

    public final void record(String action)
    {
        lastAction = action;
        actionCount++;
    }

    public void call(int line, String number)
    {
        record("call " + line + " " + number);
    }

    public void hangup(int line)
    {
        record("hangup " + line);
    }

    public void exit()
    {
        record("exit");
    }

    public void exitForced()
    {
        record("exitforced");
    }

    public void stop(int mode)
    {
        record("stop " + mode);
    }
}
