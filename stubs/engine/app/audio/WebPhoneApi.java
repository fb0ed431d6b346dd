package app.audio;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the engine's local API server. startServer listens on 127.0.0.1 (mode 4 plain
 * TCP, mode 2 TLS with ApiServer.sslContext, else the JVM's default key store) and hands each
 * client to a SRVTCPCLIENT Worker; handleClient reads a request line and its headers and answers
 * "OK n line" in a short HTTP response. The TCP client and TCP/UDP bridge only record that they
 * were called.
 */
public class WebPhoneApi
{
    public ApiServer api;
    /** The ports to listen on; 0 picks a free one, and the port bound is written back. */
    public int tcpPort = 0;
    public int tlsPort = 0;
    public volatile ServerSocket tcpServer = null;
    public volatile ServerSocket tlsServer = null;
    public int clientCount = 0;
    public volatile String lastRequest = "";
    public String lastAction = "";

    public WebPhoneApi(ApiServer api)
    {
        this.api = api;
    }

    public void startServer(int mode)
    {
        try
        {
            ServerSocket server;
            if(mode == 2)
            {
                SSLContext context = api.sslContext != null ? api.sslContext : SSLContext.getDefault();
                server = context.getServerSocketFactory().createServerSocket(tlsPort, 50, InetAddress.getLoopbackAddress());
                tlsPort = server.getLocalPort();
                tlsServer = server;
            }
            else
            {
                server = new ServerSocket(tcpPort, 50, InetAddress.getLoopbackAddress());
                tcpPort = server.getLocalPort();
                tcpServer = server;
            }
            api.log(5, "EVENT,local api server listening on " + server.getLocalPort());
            while(!server.isClosed() && !api.stopping && !ApiServer.exiting)
                new Worker(api, server.accept(), ++clientCount);
        }
        catch(Exception e)
        {
            api.log(5, "EVENT,local api server ended " + e);
        }
    }

    public void handleClient(Worker worker, int number, Socket socket)
    {
        try(Socket client = socket)
        {
            client.setSoTimeout(10000);
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            String request = in.readLine();
            for(String line = in.readLine(); line != null && line.length() > 0; line = in.readLine())
            {
            }
            lastRequest = request;
            byte[] body = ("OK " + number + " " + request).getBytes(StandardCharsets.UTF_8);
            OutputStream out = client.getOutputStream();
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
            out.flush();
        }
        catch(Exception e)
        {
            api.log(5, "EVENT,local api client " + number + " " + e);
        }
    }

    public void startTcpClient()
    {
        lastAction = "tcpclient";
    }

    public void startTcpUdp()
    {
        lastAction = "tcpudp";
    }
}
