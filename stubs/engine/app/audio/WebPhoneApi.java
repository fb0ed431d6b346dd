package app.audio;

import java.net.Socket;

/**
 * Stand-in for the engine's local API server. startServer and handleClient are filled by the
 * local API server issue.
 */
public class WebPhoneApi
{
    public ApiServer api;

    public WebPhoneApi(ApiServer api)
    {
        this.api = api;
    }

    public void startServer(int mode)
    {
    }

    public void handleClient(Worker worker, int number, Socket socket)
    {
    }

    public void startTcpClient()
    {
    }

    public void startTcpUdp()
    {
    }
}
