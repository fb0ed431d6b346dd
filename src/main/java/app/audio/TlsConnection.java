/*
 * Keeps one client TLS socket on its own thread and carries signaling and media packets between it
 * and a SignalingSession and MediaChannel handlers. connect runs a retry schedule that chooses
 * between proxied, default and explicit-address setups, and each one goes through connectToSocket,
 * which builds an SSLSocketFactory from a chain of fallbacks and sets the socket options. run
 * reads the stream, answers key-exchange and probe messages, and passes data to receiveHttp
 * (tlsMode below 3) or receiveFramed (tlsMode 3 and above), which cut it into messages for
 * transport or rtpHandler. send writes outbound packets, XOR-masking them in modes 4 and 5. When
 * it cannot use the current socket it stores a target in tempAddressHost/tempAddressPort, and the
 * run loop later reconnects there. Buffers, keys, streams and connection flags are public fields
 * that these methods share.
 */
package app.audio;

import android.os.SystemClock;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import util.BuilderAppender;
import util.Logger;
import util.TextBuilder;

/**
 * Extends Thread so that startAndSend can start run(), which first does the connect and send that
 * startAndSend deferred, then owns the read loop until stopConnection sets stopped.
 */
public final class TlsConnection extends Thread
{
    /**
     * Local port of the connected socket, or 8888 when the socket reports a value below 1. destroy
     * sets it to 0 and a validation failure in connect sets it to -1; send treats any value below
     * 1 as not connected.
     */
    public int localPort = 0;

    public SSLSocket tlsSocket = null;
    public SSLSocketFactory socketFactory = null;
    /**
     * Identifier from ctx.getSessionId for the current destination; resolveSessionId returns the
     * values 1 and 2 unchanged and looks the id up again for anything else.
     */
    public int sessionId = 0;

    /**
     * setHandler always updates packetHandler to the latest channel, but rtpHandler, which
     * receives media frames, changes only under the state rule in setHandler.
     */
    public MediaChannel packetHandler = null;
    public MediaChannel rtpHandler = null;

    /**
     * Receives every non-media message through handleReceived, with this connection passed as the
     * last argument.
     */
    public SignalingSession transport = null;
    public ServerEngine config = null;

    /**
     * connected becomes true only after connect has obtained both streams. stopped ends the run
     * loop and the retry loop in connect, and nothing here clears it after stopConnection sets it.
     */
    public boolean connected = false;
    public boolean stopped = false;

    public ApiServer ctx = null;

    /**
     * Streams of tlsSocket. closeAll and destroy set them to null, and any read or write
     * afterwards fails into the surrounding catch.
     */
    public InputStream is = null;
    public OutputStream os = null;

    /**
     * key masks outgoing bytes and dataKey unmasks incoming bytes in modes 4 and 5. Any value
     * below 1, including negative bytes, counts as unset, so key is taken again from ctx.sendKey
     * and dataKey leaves input unmasked.
     */
    public byte key = 0;
    public byte dataKey = 0;
    /**
     * While true, the next masked send first writes a key packet. connect sets it back to true for
     * each new socket.
     */
    public boolean firstSend = true;
    /**
     * Becomes true after any write or received data. While it is false, failures call
     * ctx.resetHost, and connect may resolve the host to another address.
     */
    public boolean sent = false;

    /**
     * Current destination. connect fills these from its arguments, and they fall back to
     * defaultHost/defaultPort when both the arguments and the current values are empty.
     */
    public String host = "";
    public int port = 1;
    /**
     * Set by connect while defaultPort is below 9. Starting at 1 means the first connect fills
     * them, and a later connect replaces them only while the stored port stays below 9.
     */
    public String defaultHost = "";
    public int defaultPort = 1;

    /**
     * Largest accepted chunk and limit for buffered data. The 10350-byte buffers below leave room
     * past this limit, for example the zero that receiveHttp writes at buff[currBuffLen] when
     * currBuffLen is at most 9999.
     */
    public int maxBufferSize = 10000;

    /**
     * Pending reconnect target. A positive tempAddressPort whose host or port differs from
     * host/port makes the run loop reconnect there; tempLocalPort records the local port at the
     * time the target was stored.
     */
    public String tempAddressHost = "";
    public int tempAddressPort = 0;
    public int tempLocalPort = 0;
    /**
     * lastMode records which setup path the current attempt used (0 proxied call, 1 default call,
     * 2 explicit address). After a successful connect it becomes preferredMode, and from then on
     * every connect uses only that path.
     */
    public int lastMode = -1;
    public int preferredMode = -1;
    /**
     * Set when a connect attempt throws and before run reconnects. After the next successful
     * connect it may send the transport a "tls reconnect" event, and it is then cleared.
     */
    public boolean needReconnect = false;
    /**
     * tcpConnectProtocol is the SSLContext protocol name currently tried. Once a connect succeeds
     * it is copied into tcpConnectProtocolName, which stops connect from switching between TLS and
     * TLSv1.2.
     */
    public String tcpConnectProtocol = "";
    public String tcpConnectProtocolName = "";
    /**
     * Host name passed to the TLS layer in place of an IP destination when validation level is 4
     * or higher; connectWithServerName sets it.
     */
    public String tlsServerName = "";
    /**
     * Limits the address-change warnings in send to one per 5 seconds, and the change counter
     * moves only when a warning is logged.
     */
    public long lastTcpStartTime = 0L;
    /**
     * Counts logged address changes in send. From the fifth one on, modes other than 3 no longer
     * refuse a send to a new destination.
     */
    public int addressChangeCount = 0;

    /**
     * Arguments that startAndSend stores so that checkThreadedInit can connect and send on this
     * thread.
     */
    public String reconnectHost = "";
    public int reconnectPort = 0;
    public byte[] reconnectData = null;
    public int reconnectLen = 0;
    public MediaChannel reconnectSender = null;
    public boolean reconnectDirect = false;
    public int reconnectPhase = 0;
    /**
     * Set whenever a signaling message is handed to transport. The run loop needs it before moving
     * ctx to the hold or idle state, and clears it when ctx becomes active.
     */
    public boolean reconnectFollow = false;
    /**
     * Set on end of stream, after repeated read timeouts or on a read error. The run loop
     * reconnects to host/port when it sees it and then clears it.
     */
    public boolean eofFlag = false;

    /**
     * Number of consecutive read timeouts; each received chunk resets it to 0.
     */
    public int readTimeoutCount = 0;
    /**
     * Receive accumulation buffer, with currBuffLen valid bytes starting at index 0.
     */
    public byte[] buff = new byte[10350];
    public int currBuffLen = 0;
    /**
     * Holds the single message that parseHttpPacket extracts, packetLen bytes long.
     */
    public byte[] packetBuff = new byte[10350];
    public int packetLen = 0;
    /**
     * Scratch copy of one framed segment from receiveFramed; segments are below 3000 bytes, so
     * they fit.
     */
    public byte[] udpBuff = new byte[3200];
    /**
     * Time of the last append. Data buffered more than 8 seconds earlier is discarded as a stale
     * partial message.
     */
    public long lastBuffTime = 0L;
    /**
     * Output buffer for ctx.decode, whose result is copied back over the source.
     */
    public byte[] decodeBuff = new byte[10350];

    /**
     * Performs the deferred connect and optional first send from startAndSend. It returns true
     * when the connect succeeded and either no data was stored (tlsFailScore drops by 1) or the
     * send worked (drops by 3). A failed connect or failed send raises the score by 1. When no
     * target was stored, or stop was requested, it returns false and leaves the score unchanged.
     */
    public final boolean checkThreadedInit()
    {
        try
        {
            if(stopped)
                return false;

            if(ctx.logLevel>5)
                ctx.log(5, "EVENT, tls init from thread", false);

            // Only when startAndSend stored a host or a port; otherwise nothing is attempted.
            if(reconnectPort>0 || reconnectHost.length()>0)
            {
                // connect returns the local port, which is positive, on success and -1 on failure.
                if(connect(reconnectHost, reconnectPort)>0)
                {
                    if(stopped)
                        return false;

                    int len=reconnectLen;
                    // A stored length below 1 means startAndSend had no data to send.
                    if(len<1)
                    {
                        ctx.tlsFailScore--;
                        return true;
                    }

                    if(send(reconnectHost, reconnectPort, reconnectData, len, reconnectSender, reconnectDirect))
                    {
                        ctx.tlsFailScore-=3;
                        return true;
                    }
                }
                ctx.tlsFailScore++;
            }
        } catch (Throwable e)
        {
            ctx.logException(2, "tls CheckThreadedInit", e);
        }
        return false;
    }

    /**
     * Appends a chunk to buff and extracts as many length-headed messages as parseHttpPacket
     * finds. It returns true only when fewer than 20 bytes are buffered; every other path returns
     * false, so the result does not signal success. Chunks that are empty or at least
     * maxBufferSize bytes long are ignored.
     */
    public final boolean receiveHttp(byte[] data, int len)
    {
        int step=1;
        if(len>=1)
        {
            try
            {
                if(len<maxBufferSize)
                {
                    // A partial message left idle for more than 8 seconds cannot be completed by
                    // this chunk, so parsing starts over.
                    if(SystemClock.elapsedRealtime()-lastBuffTime>8000L)
                        currBuffLen=0;

                    lastBuffTime=SystemClock.elapsedRealtime();

                    // Overflow drops the old data, not the new chunk. With currBuffLen 9000 and
                    // len 1500 the sum 10500 reaches the limit, so the buffer restarts with just
                    // those 1500 bytes.
                    if(currBuffLen+len>=maxBufferSize)
                        currBuffLen=0;

                    System.arraycopy(data, 0, buff, currBuffLen, len);
                    currBuffLen+=len;
                    // Terminating zero; it stays in bounds because currBuffLen is below
                    // maxBufferSize.
                    buff[currBuffLen]=0;

                    // At least 20 bytes are needed before a header can be found.
                    if(currBuffLen<20)
                        return true;

                    long startTime=0L;
                    if(ctx.logLevel>4)
                        startTime=SystemClock.elapsedRealtime();

                    step=6;
                    int loops=0;
                    // parseHttpPacket returns 0 when the buffer was unusable (cleared here), 1
                    // when it needs more bytes (stop), and 2 or 3 when a message was consumed and
                    // another may follow. Because n reaches 60 first, loops ends at 60 or less.
                    for(int n=0; n<60 && ++loops<=80; n++)
                    {
                        int ret=parseHttpPacket();
                        if(ret==0)
                            currBuffLen=0;
                        if(ret<2)
                            break;
                    }

                    // More than 50 extractions from one chunk is treated as runaway input, and the
                    // rest of the buffer is discarded.
                    if(loops>50)
                    {
                        ctx.log(4, "WARNING, (tls) recv too many loops", false);
                        currBuffLen=0;
                    }

                    // startTime stays 0 unless logLevel is above 4, and the same check comes first
                    // here, so the elapsed time is measured only when it was recorded.
                    if(ctx.logLevel>4 && SystemClock.elapsedRealtime()-startTime>180L)
                        ctx.log(4, "WARNING, (tls) parsing time was "+Long.toString(SystemClock.elapsedRealtime()-startTime)+" msec", false);

                    return false;
                }
            } catch (Throwable e)
            {
                Logger.logFailure(step, TextBuilder.create("tls parse received"), ctx, 2, e);
            }
        }
        return false;
    }

    /**
     * Takes one message from the front of buff into packetBuff, decodes it in mode 3, and passes
     * it to rtpHandler or transport. It returns 0 when the buffer was dropped or an error
     * occurred, 1 when more bytes are needed, 2 when a message was removed but not accepted or
     * decoded to nothing, and 3 when a handler accepted it.
     */
    public final int parseHttpPacket()
    {
        int step=0;
        try
        {
            packetLen=0;
            step=1;

            int mode=ctx.tlsMode;
            // A buffer starting with this fixed four-byte signature switches modes 0, 4 and 5 to
            // mode 3, which the log calls the http transport. From then on only bodies are
            // extracted, and they are decoded.
            if((mode==0 || mode==4 || mode==5) && buff[0]==72 && buff[1]==84 && buff[2]==84 && buff[3]==80)
            {
                ctx.log(3, "EVENT,tls transport set to http", false);
                ctx.tlsMode=3;
            }

            step=3;

            // find the length header ("l:" compact form or "Content-Length:")
            int contentLength=-1;
            int pos=-1;
            // Starts at 1 because the short form checks the previous byte for a line feed, and
            // stops 4 bytes before the end so the lookahead stays inside the data.
            int scan=1;
            while(scan<currBuffLen-4)
            {
                byte b=buff[scan];
                // Short form: 'l' directly after a line feed and directly before a colon.
                boolean shortForm=b==108 && buff[scan-1]==10 && buff[scan+1]==58;
                boolean longForm=false;
                // Long form needs 17 bytes left and matches each letter in either case, since an
                // uppercase ASCII letter is the lowercase value minus 32. "Content-Length:"
                // matches this way.
                if(!shortForm && scan<currBuffLen-17)
                {
                    String name="content-length:";
                    longForm=true;
                    for(int n=0; n<name.length() && longForm; n++)
                    {
                        int expected=name.charAt(n);
                        int actual=buff[scan+n];
                        longForm=actual==expected || (expected>='a' && expected<='z' && actual==expected-32);
                    }
                }

                if(!shortForm && !longForm)
                {
                    scan++;
                    continue;
                }

                // The value starts after the two-byte short name or the fifteen-byte long name.
                int valueStart=scan+(b==108 ? 2 : 15);
                pos=valueStart;
                int count=0;
                step=4;
                boolean parsed=false;
                // The value ends at CR or LF, or at the seventh byte read even without a line
                // break. For "Content-Length: 123\r\n" the value " 123" is trimmed and parsed as
                // 123.
                while(pos<currBuffLen)
                {
                    count++;
                    byte c=buff[pos];
                    if(c!=13 && c!=10 && count<=6)
                    {
                        pos++;
                        continue;
                    }

                    step=5;
                    String value=ApiServer.bytesToString(buff, valueStart, pos-valueStart).trim();
                    if(value.length()>0)
                        contentLength=ApiServer.parseInt(value, -1);
                    else
                        contentLength=-1;

                    // A missing, unparsable (-1) or oversized length means the stream cannot be
                    // followed, so the whole buffer is discarded.
                    if(contentLength<0 || contentLength>=maxBufferSize)
                    {
                        currBuffLen=0;
                        contentLength=-1;
                    }
                    parsed=true;
                    break;
                }
                // If the data ends inside the value, no length is used; the caller waits for more
                // bytes, or drops the buffer once it grows past 1500.
                if(!parsed)
                    pos=-1;
                // Only the first matching header is examined; the scan ends after it whether or
                // not its value was complete.
                break;
            }

            // A zero-length body is accepted only below mode 3, because mode 3 keeps only the body
            // and an empty body would give no packet.
            if(contentLength>0 || contentLength==0 && ctx.tlsMode<3)
            {
                if(pos<0)
                    pos=0;

                // Searches forward from the header value for the blank line that ends the headers,
                // for at most 1500 steps.
                int loops=0;
                while(true)
                {
                    step=6;
                    int len=currBuffLen;
                    if(pos>=len-3 || ++loops>1500)
                        break;

                    if(buff[pos]==13 && buff[pos+1]==10 && buff[pos+2]==13 && buff[pos+3]==10)
                    {
                        step=7;
                        int bodyStart=pos+4;
                        // Checks that the whole body is present. With bodyStart 100, contentLength
                        // 50 and currBuffLen 160, 60 bytes are available, so the message is taken
                        // and the 10 bytes after offset 150 move to the front for the next
                        // message.
                        if(len-bodyStart>=contentLength)
                        {
                            // Mode 3 passes on the body only; lower modes pass the headers and the
                            // body together.
                            if(ctx.tlsMode==3)
                            {
                                System.arraycopy(buff, bodyStart, packetBuff, 0, contentLength);
                                packetLen=contentLength;
                            }
                            else
                            {
                                int total=contentLength+bodyStart;
                                System.arraycopy(buff, 0, packetBuff, 0, total);
                                packetLen=total;
                            }

                            int end=bodyStart+contentLength;
                            int remaining=currBuffLen-end;
                            if(remaining<0)
                            {
                                ctx.log(3, "ERROR, tls minus remainings ("+Integer.toString(remaining)+")", false);
                                remaining=0;
                            }
                            if(remaining>0)
                                System.arraycopy(buff, end, buff, 0, remaining);
                            currBuffLen=remaining;
                        }
                        // The blank line was found but the body is incomplete, so buff is left
                        // unchanged for the next chunk to complete.
                        break;
                    }
                    pos++;
                }
            }

            // Nothing was extracted. More than 1500 buffered bytes without a complete message
            // counts as unreadable and is dropped.
            if(packetLen<1)
            {
                if(currBuffLen>1500)
                {
                    if(ctx.logLevel>=3)
                        ctx.log(3, "ERROR, tls no valid packet found ("+Integer.toString(currBuffLen)+" "+Integer.toString(packetLen)+" "+Integer.toString(contentLength)+" "+Integer.toString(ctx.tlsMode)+")", false);
                    currBuffLen=0;
                    return 0;
                }

                if(ctx.logLevel>=9)
                    ctx.log(9, "EVENT,tls wait for more data ("+Integer.toString(currBuffLen)+" "+Integer.toString(packetLen)+" "+Integer.toString(contentLength)+" "+Integer.toString(ctx.tlsMode)+")", false);
                return 1;
            }

            if(ctx.tlsMode==3)
            {
                step=9;
                // Decodes into decodeBuff and copies the result back, so packetLen becomes the
                // decoded length. A result below 1 returns 2 even though the raw bytes have
                // already left buff.
                packetLen=ctx.decode(decodeBuff, 0, packetBuff, packetLen);
                System.arraycopy(decodeBuff, 0, packetBuff, 0, packetLen);
                if(packetLen<1)
                    return 2;
            }

            step=11;
            if(packetLen<1)
            {
                currBuffLen=0;
                ctx.log(3, "ERROR, tls no currbufflen", false);
                return 0;
            }

            // a leading 'g' marks a media packet
            boolean isRtp=false;
            // The marker byte is removed by shifting the packet one byte left.
            if(ctx.tlsMode==3 && packetBuff[0]==103)
            {
                step=12;
                System.arraycopy(packetBuff, 1, packetBuff, 0, packetLen-1);
                packetLen--;
                isRtp=true;
            }

            boolean handled;
            step=13;
            if(isRtp)
            {
                if(rtpHandler!=null)
                    handled=rtpHandler.handlePacket(host, port, packetBuff, packetLen, -1, null, false);
                else
                    handled=false;
            }
            else
            {
                if(transport!=null)
                {
                    // A nonzero lastInitTime keeps connect from stamping it with the current time.
                    ctx.lastInitTime=1L;
                    handled=transport.handleReceived(host, port, packetBuff, packetLen, localPort, 2, null, null, this);
                    // Lets the run loop move ctx to hold or idle now that signaling has arrived.
                    reconnectFollow=true;
                }
                else
                    handled=false;
            }

            if(handled)
                return 3;
            return 2;
        } catch (Throwable e)
        {
            Logger.logFailure(step, TextBuilder.create("tls parse received inner"), ctx, 2, e);
            return 0;
        }
    }

    /**
     * Sends an HTTP CONNECT for host and ctx.localPort to the configured proxy and returns true
     * when an accepted status line appears at the start of the reply. When the reply carries a
     * Proxy-Authenticate or WWW-Authenticate header and credentials exist, it makes up to 3
     * answered attempts, using digest when the challenge mentions digest and basic otherwise. A
     * working answer is kept in ctx.authHeader and sent with later first requests. It returns
     * false when no proxy is configured or the exchange fails.
     */
    public final boolean proxyConnect()
    {
        try
        {
            String url = ctx.formatAddress(host, ctx.localPort);
            String proxyHost = ctx.pickHost(ctx.proxyHostSetting, url);
            int proxyPort = ctx.findPort(ctx.proxyPortSetting, url);

            // A proxy counts as configured only with a port of at least 1 and a host of at least 2
            // characters.
            if(proxyPort>=1 && proxyHost.length()>=2)
            {
                String request = "CONNECT "+url+" HTTP/1.0\r\n";
                if(ctx.authHeader.length()>0)
                    request+=ctx.authHeader + "\r\n";
                request+="User-agent: httpswebphone\r\n";

                String result=httpRequest(proxyHost, proxyPort, request+"\r\n");

                // A 200 or 202 under HTTP/1.0 or HTTP/1.1 counts only if it starts within the
                // first six characters, so a status string deeper in the reply is ignored.
                int statusPos = result.indexOf("HTTP/1.0 200");
                if (statusPos < 0 || statusPos>5)
                    statusPos = result.indexOf("HTTP/1.1 200");
                if (statusPos < 0 || statusPos>5)
                    statusPos = result.indexOf("HTTP/1.0 202");
                if (statusPos < 0 || statusPos>5)
                    statusPos = result.indexOf("HTTP/1.1 202");
                if(statusPos<0 || statusPos>5)
                    statusPos = result.indexOf("HTTP/1.0 200");

                boolean connected=false;
                if (statusPos >= 0 && statusPos<=5)
                {
                    // Success caps ctx.authRetries at 10.
                    if(ctx.authRetries>10)
                        ctx.authRetries=10;
                    ctx.log(3, "WARNING,tls proxyconnect connect capability succeeed without auth", false);
                    connected=true;
                }

                if(!connected)
                {
                    int authTries=0;
                    while(authTries<3 && !stopped)
                    {
                        // The header must follow a line feed and is searched case-insensitively; a
                        // match at index 0 cannot happen because of that line feed.
                        int authPos = result.toLowerCase(ApiServer.LOCALE).indexOf("\nproxy-authenticate:");
                        if (authPos < 1)
                            authPos = result.toLowerCase(ApiServer.LOCALE).indexOf("\nwww-authenticate:");
                        if(authPos<1)
                        {
                            ctx.log(3, "WARNING,tls proxyconnect no ok and no auth request", false);
                            break;
                        }

                        ctx.log(3, "WARNING,tls proxyconnect auth try", false);

                        if(ctx.userName.length()<1 || ctx.password.length()<1)
                        {
                            ctx.log(3, "WARNING,tls proxyconnect auth done but no result", false);
                            break;
                        }

                        // The challenge is the header line from its name up to the next CR found
                        // after it. If no CR follows, substring throws, and the outer catch closes
                        // the socket and returns false.
                        String challenge=result.substring(authPos+1, result.indexOf('\r', authPos+10)).trim();
                        String authResp;
                        if(challenge.toLowerCase(ApiServer.LOCALE).indexOf("digest")>=0)
                            authResp= ctx.digestAuth(challenge, ctx.password, ctx.userName);
                        else
                            authResp= ctx.basicAuth(challenge, ctx.password, ctx.userName);

                        if(authResp.length()<=0)
                        {
                            ctx.log(3, "WARNING,tls proxyconnect auth alg ret null", false);
                            break;
                        }

                        request = "CONNECT "+url+" HTTP/1.0\r\n";
                        request+=authResp + "\r\n";
                        request+="User-agent: httpswebphone\r\n";
                        request+="\r\n";

                        // Closes the socket first, so httpRequest finds no stream and opens a new
                        // connection for the retry.
                        closeAll();
                        result=httpRequest(proxyHost, proxyPort, request);

                        statusPos = result.indexOf("HTTP/1.0 200");
                        if (statusPos < 0 || statusPos>5)
                            statusPos = result.indexOf("HTTP/1.1 200");
                        if (statusPos < 0 || statusPos>5)
                            statusPos = result.indexOf("HTTP/1.0 202");
                        if (statusPos < 0 || statusPos>5)
                            statusPos = result.indexOf("HTTP/1.1 202");
                        if(statusPos<0 || statusPos>5)
                            statusPos = result.indexOf("HTTP/1.0 200");
                        if (statusPos >= 0 && statusPos<=5)
                        {
                            ctx.authHeader = authResp;
                            if(ctx.authRetries>10)
                                ctx.authRetries=10;
                            ctx.log(3, "WARNING,tls proxyconnect connect capability succeeed with auth", false);
                            connected=true;
                            break;
                        }

                        ctx.log(3, "WARNING,tls proxyconnect auth failed "+Integer.toString(authTries), false);
                        authTries++;
                    }
                }

                if(!connected)
                {
                    closeAll();
                    ctx.log(3, "WARNING,tls proxyconnect connect not connected", false);
                    return false;
                }

                ctx.log(3, "EVENT,tls proxyconnect connect succeed", false);
                return true;
            }

            ctx.log(5, "EVENT,tls proxyconnect no proxy address found", false);
            return false;
        } catch (Throwable e)
        {
            ctx.logError(3, "TCPProxyConnectDetect", e);
            closeAll();
            return false;
        }
    }

    /**
     * Closes any existing socket and makes up to 30 attempts to open a TLS connection. It returns
     * the local port on success and -1 when all attempts fail, stop is requested, or validation
     * level 4 or higher rejects an attempt. Each attempt takes its setup path from preferredMode
     * or, when that is unset, from a schedule based on the retry number, proxy settings and
     * tlsMode. Failed attempts back off for longer as the retry number grows.
     */
    public final int connect(String address, int dstPortParam)
    {
        String dsthost=address;
        destroy();

        // ctx.localPort overrides the argument only in modes 4 and 5. With ctx.localPort 443 and
        // argument 5061, mode 4 connects to 443 and mode 3 to 5061.
        int dstport=ctx.localPort;
        if(dstport>0)
        {
            if(ctx.tlsMode!=4 && ctx.tlsMode!=5)
                dstport=dstPortParam;
        }
        else
            dstport=dstPortParam;

        if(ctx.lastInitTime==0L)
            ctx.lastInitTime=ApiServer.now();

        if(address!=null && address.length()>1 && address.charAt(0)=='[')
            dsthost=ctx.stripBrackets(address);

        // Fallback order for each part: argument, then current host/port, then defaults.
        if(dstport<1)
            dstport=port;

        if(dsthost.length()<1)
            dsthost=host;

        if(dstport<1)
            dstport=defaultPort;

        if(dsthost.length()<1)
            dsthost=defaultHost;

        host=dsthost;
        port=dstport;

        String newdsthost;
        // On a reconnect of a connection that never carried data, the name is resolved again. A
        // non-empty result is used for the defaults, the session id and the final error log, while
        // host keeps the name.
        if(!sent && connected && (newdsthost=ctx.resolveIp(dsthost)).length()>0)
            ctx.logEvent(3, "EVENT,change connect ip from "+dsthost+" to "+newdsthost);
        else
            newdsthost=dsthost;

        if(defaultPort<9)
        {
            defaultHost=newdsthost;
            defaultPort=dstport;
        }

        // A new socket must negotiate masking again, so keys and the first-send flag are reset.
        tempAddressPort=0;
        key=0;
        dataKey=0;
        firstSend=true;
        eofFlag=false;

        String connHost=host;
        int connPort=port;
        // Mode 5 connects to the configured proxy and uses the real target only when no proxy
        // address is found.
        if(ctx.tlsMode==5)
        {
            connHost=ctx.pickHost(ctx.proxyHostSetting, connHost);
            connPort=ctx.findPort(ctx.proxyPortSetting, host);
            if(connPort<1 || connHost.length()<1)
            {
                connHost=host;
                connPort=port;
            }
        }

        int openProxyMode=0;
        int openProxyRetry=0;
        // z goes 0, 2, ..., 58, so the loop runs 30 times and openProxyRetry counts 1 to 30.
        for(int z=0;z<60;z=z+2)
        {
            openProxyRetry++;
            int step=104;
            try
            {
                if(stopped)
                    break;

                // On even retries while nothing has been sent, the connect host is re-resolved.
                if(!sent && openProxyRetry>1 && (openProxyRetry % 2)==0)
                {
                    String resolved=ctx.resolveIp(connHost);
                    if(resolved.length()>0)
                        connHost=resolved;
                }

                // Every third retry switches between TLS and TLSv1.2 until one has worked, except
                // at validation level 3 or higher with a configured protocol name.
                if(tcpConnectProtocolName.length()<1 && openProxyRetry>1 && (openProxyRetry % 3)==0)
                {
                    if(ctx.validationLevel<3 || ctx.tlsProtocolName.length()<1)
                        tcpConnectProtocol= tcpConnectProtocol.equalsIgnoreCase("TLSv1.2")?"TLS":"TLSv1.2";
                }

                // On the third retry mode 5 gives up the proxy: ctx.tlsMode becomes 4 and the real
                // target is used for this and later connects.
                if(ctx.tlsMode==5 && openProxyRetry==3)
                {
                    step=105;
                    ctx.logEvent(3, "EVENT,tls proxy switch to direct tls");
                    ctx.tlsMode=4;
                    connHost=host;
                    connPort=port;
                }

                step=106;
                closeAll();

                // Ports below 7 are replaced by 5061.
                if(connPort<7)
                {
                    if(ctx.logLevel>=5)
                        ctx.logEvent(5, "EVENT,auto set tls port to 5061");
                    connPort=5061;
                }

                if(ctx.logLevel>=5)
                    ctx.logEvent(3, "EVENT,tls connecting to "+ctx.formatAddress(connHost, connPort)+" "+tlsServerName+" from "+ApiServer.str(0)+" (retry: "+ApiServer.str(openProxyRetry)+", allowmultiple: "+ApiServer.str(ctx.allowMultiple)+")");

                step=107;
                // Reset, so paths that leave it unset (the preferred paths and the system-proxy
                // and no-proxy cases) do not change preferredMode.
                lastMode=-1;
                boolean ok;
                // Once a path has worked, preferredMode pins it, and the retry schedule below is
                // skipped.
                if(preferredMode==0)
                {
                    openProxyMode=51;
                    ok=connectDirect(Proxy.NO_PROXY);
                }
                else if(preferredMode==1)
                {
                    openProxyMode=52;
                    ok=connectDefault();
                }
                else if(preferredMode==2)
                {
                    openProxyMode=53;
                    ok=connectPlain(connHost, connPort);
                }
                else if(ctx.tlsMode!=5 || openProxyRetry%2!=0)
                {
                    // With no proxy configured or disabled: retry 1 uses the proxied call unless
                    // directFirst is set, retry 3 uses it again, retries 5-10 and 13-20 use the
                    // explicit address, and retries 2, 4, 11 and 12 use the default call. From
                    // retry 21, multiples of 5 use the proxied call, multiples of 3 the default
                    // call, and the rest the explicit address.
                    if(!ctx.proxyDisabled && ctx.proxyAddress.length()<=0 && ctx.systemProxy==null)
                    {
                        if(!ctx.directFirst && openProxyRetry<2)
                        {
                            openProxyMode=14;
                            ok=connectDirect(Proxy.NO_PROXY);
                            lastMode=0;
                        }
                        else if(openProxyRetry==3)
                        {
                            openProxyMode=15;
                            ok=connectDirect(Proxy.NO_PROXY);
                            lastMode=0;
                        }
                        else if(openProxyRetry>=5 && openProxyRetry<=10 || openProxyRetry>=13)
                        {
                            if(openProxyRetry>14 && openProxyRetry<17)
                            {
                                openProxyMode=17;
                                ok=connectPlain(connHost, connPort);
                                lastMode=2;
                            }
                            else if(openProxyRetry>30 && (openProxyRetry % 7)==0)
                            {
                                openProxyMode=41;
                                ok=connectPlain(connHost, connPort);
                                lastMode=2;
                            }
                            else if(openProxyRetry>20 && (openProxyRetry % 5)==0)
                            {
                                openProxyMode=21;
                                ok=connectDirect(Proxy.NO_PROXY);
                                lastMode=0;
                            }
                            else if(openProxyRetry>20 && (openProxyRetry % 3)==0)
                            {
                                openProxyMode=20;
                                ok=connectDefault();
                                lastMode=1;
                            }
                            else
                            {
                                openProxyMode=18;
                                ok=connectPlain(connHost, connPort);
                                lastMode=2;
                            }
                        }
                        else
                        {
                            openProxyMode=16;
                            ok=connectDefault();
                            lastMode=1;
                        }
                    }
                    else if(openProxyRetry<2)
                    {
                        // First retry with a proxy configured: the system proxy is tunnelled
                        // through. With neither a system proxy nor an address (only proxyDisabled
                        // set) no socket is made, and the attempt is skipped.
                        Proxy systemProxy=ctx.systemProxy;
                        if(systemProxy!=null)
                        {
                            openProxyMode=7;
                            ok=connectDirect(systemProxy);
                        }
                        else if(ctx.proxyAddress.length()<=0)
                        {
                            ok=false;
                            openProxyMode=9;
                        }
                        else
                        {
                            openProxyMode=8;
                            ok=connectDefault();
                            lastMode=1;
                        }
                    }
                    else
                    {
                        // Later retries with a proxy: retry 3 uses the proxied call, 2, 4, 11 and
                        // 12 the default call, 14, 15 and 30 the explicit address, 25 the proxied
                        // call, 24 and 28 the default call, and all others the explicit address.
                        if(openProxyRetry==3)
                        {
                            openProxyMode=10;
                            ok=connectDirect(Proxy.NO_PROXY);
                            lastMode=0;
                        }
                        else if((openProxyRetry<5 || openProxyRetry>10) && openProxyRetry<13)
                        {
                            openProxyMode=11;
                            ok=connectDefault();
                            lastMode=1;
                        }
                        else if(openProxyRetry>13 && openProxyRetry<16)
                        {
                            openProxyMode=12;
                            ok=connectPlain(connHost, connPort);
                            lastMode=2;
                        }
                        else if(openProxyRetry>25 && (openProxyRetry % 5)==0)
                        {
                            openProxyMode=30;
                            ok=connectPlain(connHost, connPort);
                            lastMode=2;
                        }
                        else if(openProxyRetry>20 && (openProxyRetry % 5)==0)
                        {
                            openProxyMode=23;
                            ok=connectDirect(Proxy.NO_PROXY);
                            lastMode=0;
                        }
                        else if(openProxyRetry>20 && (openProxyRetry % 4)==0)
                        {
                            openProxyMode=24;
                            ok=connectDefault();
                            lastMode=1;
                        }
                        else
                        {
                            openProxyMode=13;
                            ok=connectPlain(connHost, connPort);
                            lastMode=2;
                        }
                    }
                }
                else
                {
                    // Even retries in mode 5 make a plain attempt to connHost with no proxy.
                    openProxyMode=1;
                    ok=connectDirect(Proxy.NO_PROXY);
                    lastMode=0;
                }

                step=108;
                SSLSocket socket=tlsSocket;
                // No socket was created, so the next retry starts.
                if(socket==null)
                    continue;

                // At validation level 4 or higher a failed setup aborts the whole connect instead
                // of retrying.
                if(!ok && ctx.validationLevel>=4)
                {
                    ctx.logEvent(1, "ERROR,tls failed to init with domain validation to "+ctx.formatAddress(connHost, connPort)+" ("+ApiServer.str(preferredMode)+" "+ApiServer.str(openProxyMode)+")");
                    localPort=-1;
                    ctx.resetHost(connHost);
                    return -1;
                }

                // The socket is already connected when connectToSocket connected a plain socket
                // first (proxy or validation path). A connected socket whose setup still failed is
                // only logged.
                if(socket.isConnected())
                {
                    if(!ok)
                        ctx.logEvent(4, "EVENT,tls socket connected with noinit to "+ctx.formatAddress(connHost, connPort)+" ("+ApiServer.str(preferredMode)+")");
                }
                else
                {
                    if(ctx.validationLevel>=4)
                    {
                        ctx.logEvent(1, "ERROR,tls failed to connect with domain validation to "+ctx.formatAddress(connHost, connPort)+" ("+ApiServer.str(preferredMode)+" "+ApiServer.str(openProxyMode)+")");
                        localPort=-1;
                        ctx.resetHost(connHost);
                        return -1;
                    }

                    // Connect timeout is 12 seconds, or 4.5 seconds for an address not marked
                    // trusted on an unknown network.
                    int timeout=12000;
                    step=109;

                    if(ctx.isNetworkUnknown() && !ctx.isTrusted(ctx.formatAddress(connHost, connPort)))
                        timeout=4500;

                    ctx.logEvent(4, "EVENT,tls socket connecting to "+ctx.formatAddress(connHost, connPort)+" "+ApiServer.boolString(ok)+" "+ApiServer.str(timeout)+"...");

                    // Connecting an unconnected SSLSocket does not run the handshake; that happens
                    // on the first session or stream access.
                    tlsSocket.connect(new InetSocketAddress(connHost, connPort), timeout);
                    step=110;

                    if(!tlsSocket.isConnected())
                    {
                        ctx.logEvent(5, "WARNING,tls failed to connect to "+ctx.formatAddress(connHost, connPort)+" ("+ApiServer.str(preferredMode)+" "+ApiServer.str(openProxyMode)+")");
                        ctx.reconnectAll();
                        continue;
                    }
                }

                step=104520;
                ctx.logEvent(4, "EVENT,tls socket connected to "+ctx.formatAddress(connHost, connPort)+" (proxy: "+ApiServer.str(openProxyMode)+" "+ApiServer.str(preferredMode)+" "+ApiServer.str(lastMode)+" "+ApiServer.str(ctx.tlsMode)+")");

                if(ctx.validationLevel>1)
                {
                    step=104521;
                    // getSession runs the handshake if none has happened and returns an invalid
                    // session when it fails, so above level 1 handshake failures show up here.
                    SSLSession sslsession = tlsSocket.getSession();
                    step=104522;
                    if(sslsession.isValid())
                        ctx.logEvent(4, "EVENT,tls session is secured");
                    else
                    {
                        if(ctx.validationLevel>=2)
                        {
                            ctx.logEvent(2, "ERROR,TLS session securing failed");
                            step=104523;
                            localPort=-1;
                            tlsSocket.close();
                            ctx.resetHost(connHost);
                            return -1;
                        }

                        ctx.logEvent(4, "WARNING,TLS session securing failed");
                    }
                }

                step=111;
                is = tlsSocket.getInputStream();
                step=1111;
                os = tlsSocket.getOutputStream();
                step=112;

                // In mode 5 the CONNECT exchange runs over the new stream; if it fails, the host
                // is reset and the next retry starts.
                if(ctx.tlsMode==5)
                {
                    step=113;
                    if(!proxyConnect() || tlsSocket==null)
                    {
                        ctx.resetHost(connHost);
                        continue;
                    }
                }

                if(is==null || os==null)
                {
                    ctx.resetHost(connHost);
                    continue;
                }

                step=114;
                // A positive local port is needed because callers treat the return value as
                // success only when it is above 0.
                if((localPort = tlsSocket.getLocalPort())<1)
                    localPort=8888;

                sessionId = ctx.getSessionId(newdsthost, sessionId);

                key = 0;
                dataKey = 0;
                // The protocol that just worked stays fixed for later connects.
                if(tcpConnectProtocol.length()>0)
                    tcpConnectProtocolName=tcpConnectProtocol;
                firstSend = true;
                this.connected = true;
                tempAddressPort = 0;

                step=11435;
                // The path that worked becomes the only one used later.
                if(lastMode>=0)
                    preferredMode=lastMode;

                step=11436;
                // After a reconnect the transport is told, at most once per 6 seconds since
                // ctx.lastReconnect, and only while registered with no pending requests.
                if(needReconnect && transport!=null && ctx.notifyReconnect)
                {
                    if(ApiServer.now() - ctx.lastReconnect>6000L && ctx.canReconnect())
                    {
                        if(transport.registered && ctx.pendingRequests<1)
                        {
                            step=11437;
                            transport.sendEvent(5, null, -2, "", "tls reconnect");
                        }
                    }
                }

                needReconnect=false;

                step=115;
                if(ctx.logLevel>=5)
                    ctx.logEvent(5, "EVENT,tls connected and initialized ok");
                return localPort;
            } catch (Throwable e)
            {
                // step in the log shows how far the attempt got before it threw.
                ctx.logError(3, TextBuilder.create("tls init (proxy: ").append(ApiServer.str(openProxyMode)).append(" ").append(ApiServer.str(preferredMode)).append(" ")
                        .append(ApiServer.str(lastMode)).append(" ").append(ApiServer.str(ctx.tlsMode)).append(" oop: ").append(ApiServer.str(step))
                        .append(" rtry: ").append(ApiServer.str(openProxyRetry)).append(")").toString(), e);
                ctx.resetHost(connHost);
                needReconnect=true;

                try
                {
                    // A stop request ends the retry loop even in the middle of a failed attempt.
                    if(stopped)
                        break;

                    // Retry 1 and every multiple of 5 call ctx.reconnectAll. Retries 8-15 pause
                    // briefly, and 16-30 sleep retry times 100 ms, for example 2 seconds after
                    // retry 20.
                    if(openProxyRetry<2 || (openProxyRetry % 5)==0)
                        ctx.reconnectAll();

                    if(openProxyRetry>30)
                        Thread.sleep(12000L);
                    else if(openProxyRetry>15)
                        ApiServer.sleepMs(openProxyRetry*100);
                    else if(openProxyRetry>7)
                        Thread.sleep(0L, 1);
                } catch (Throwable e1)
                {
                    ctx.logError(3, TextBuilder.create("tls init sleep (").append(ApiServer.str(116)).append(")").toString(), e1);
                }
            }
        }

        ctx.logEvent(1, TextBuilder.create("ERROR,tls cannot connect to ").append(ctx.formatAddress(newdsthost, dstport)).append(" from ").append(ApiServer.str(0)).toString());
        tempAddressPort=0;
        return -1;
    }

    /**
     * Builds a new SSLSocket for address and portNumber, falling back to host/port, and stores it
     * in tlsSocket. It returns true when setup finished without an exception and false otherwise.
     * The factory comes from the first source that works: ctx.sslContext, a context with
     * TrustAllCertificates below level 3, a context with default trust when a protocol name is
     * configured, and finally the platform default. Below level 4 with no proxy the socket is left
     * unconnected for connect; otherwise a plain socket is connected first and wrapped, and the
     * handshake happens here.
     */
    public final boolean connectToSocket(Proxy proxy, String address, int portNumber)
    {
        String dst=address;
        int step=1;
        Socket plainSocket=null;
        try
        {
            SSLSocket old=tlsSocket;
            if(old!=null)
            {
                try
                {
                    old.close();
                } catch (Throwable ignored) { }
            }
            tlsSocket=null;
            socketFactory=null;

            step=2;
            if(address!=null && address.length()>1 && address.charAt(0)=='[')
                dst=ctx.stripBrackets(address);

            // An empty address or a port below 1 means the current host/port is used.
            if(dst.length()<1 || portNumber<1)
            {
                step=3;
                dst=host;
                portNumber=port;
            }

            if(ctx.logLevel>=5)
                ctx.log(5, "EVENT, TLS connect to "+ctx.formatAddress(dst, portNumber)+" "+tlsServerName, false);

            step=5;
            KeyManager[] keyManagers=null;
            // A client certificate is loaded only when a path is configured; loading errors are
            // logged and the setup continues without key managers.
            if(ctx.clientCertPath.length()>0)
            {
                step=411;
                try
                {
                    if(ctx.keyStoreType.length()<1)
                    {
                        step=4111;
                        // Uses the platform keystore type, or pkcs12 if that name is empty.
                        ctx.keyStoreType=KeyStore.getDefaultType();
                        if(ctx.keyStoreType.length()<1)
                            ctx.keyStoreType="pkcs12";
                    }
                    step=4112;
                    KeyStore store=KeyStore.getInstance(ctx.keyStoreType);
                    step=412;
                    store.load(new FileInputStream(ctx.clientCertPath), ctx.keyStorePassword.toCharArray());
                    step=413;
                    KeyManagerFactory factory=KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                    step=414;
                    factory.init(store, ctx.keyStorePassword.toCharArray());
                    step=415;
                    keyManagers=factory.getKeyManagers();
                } catch (Throwable e)
                {
                    ctx.logError(5, "Cannot load specified TLS client certificate ("+Integer.toString(step)+")", e);
                    socketFactory=null;
                    keyManagers=null;
                }
            }

            step=416;
            if(ctx.sslContext!=null)
            {
                try
                {
                    // Below level 2, ctx.relaxCertificateChecks runs before the shared context is
                    // used.
                    if(ctx.validationLevel<2)
                        ctx.relaxCertificateChecks();
                    step=417;
                    socketFactory=ctx.sslContext.getSocketFactory();
                } catch (Throwable e)
                {
                    ctx.logError(5, "SSLInstallTrustedCert0", e);
                    socketFactory=null;
                }
            }

            step=418;
            // This chain runs only when no factory came from ctx.sslContext and the validation
            // level is below 3.
            if(socketFactory==null && ctx.validationLevel<3)
            {
                try
                {
                    ctx.relaxCertificateChecks();
                    TrustManager[] managers;
                    try
                    {
                        // TrustAllCertificates is the only trust manager handed to the contexts
                        // below.
                        managers=new TrustManager[]{new TrustAllCertificates()};
                    } catch (Throwable e)
                    {
                        ctx.logError(5, "GettrustAllCerts", e);
                        managers=null;
                    }

                    try
                    {
                        // Protocol order: the one that worked before, then the configured name,
                        // then the current value, then "TLS".
                        if(tcpConnectProtocolName.length()>0)
                            tcpConnectProtocol=tcpConnectProtocolName;
                        else if(ctx.tlsProtocolName.length()>0)
                            tcpConnectProtocol=ctx.tlsProtocolName;
                        else if(tcpConnectProtocol.length()<1)
                            tcpConnectProtocol="TLS";

                        SSLContext context=SSLContext.getInstance(tcpConnectProtocol);
                        context.init(keyManagers, managers, new SecureRandom());
                        socketFactory=context.getSocketFactory();
                    } catch (Throwable e)
                    {
                        ctx.logError(5, "SSLInstallTrustedCert1", e);
                        socketFactory=null;
                    }

                    // Second try uses the other of TLS and TLSv1.2 and the platform default random
                    // source.
                    if(socketFactory==null && (ctx.validationLevel<3 || ctx.tlsProtocolName.length()<1))
                    {
                        try
                        {
                            tcpConnectProtocol=tcpConnectProtocol.equalsIgnoreCase("TLSv1.2")?"TLS":"TLSv1.2";
                            SSLContext context=SSLContext.getInstance(tcpConnectProtocol);
                            context.init(keyManagers, managers, null);
                            socketFactory=context.getSocketFactory();
                        } catch (Throwable e)
                        {
                            ctx.logError(5, "SSLInstallTrustedCert1b", e);
                            socketFactory=null;
                        }
                    }
                } catch (Throwable e)
                {
                    ctx.logError(5, "SSLInstallTrustedCert2", e);
                }
            }

            step=10;
            if(socketFactory==null)
            {
                // Reached when the earlier chain gave no factory. Below level 3 with a configured
                // protocol it tries contexts with the platform default trust managers.
                if(ctx.tlsProtocolName.length()>0 && ctx.validationLevel<3)
                {
                    try
                    {
                        if(tcpConnectProtocolName.length()>0)
                            tcpConnectProtocol=tcpConnectProtocolName;
                        else if(ctx.tlsProtocolName.length()>0)
                            tcpConnectProtocol=ctx.tlsProtocolName;
                        else if(tcpConnectProtocol.length()<1)
                            tcpConnectProtocol="TLS";

                        SSLContext context=SSLContext.getInstance(tcpConnectProtocol);
                        context.init(keyManagers, null, new SecureRandom());
                        socketFactory=context.getSocketFactory();
                    } catch (Throwable e)
                    {
                        socketFactory=null;
                        ctx.logError(5, "SSLInstallTrustedCert2x1", e);
                    }

                    if(socketFactory==null)
                    {
                        try
                        {
                            tcpConnectProtocol=tcpConnectProtocol.equalsIgnoreCase("TLSv1.2")?"TLS":"TLSv1.2";
                            SSLContext context=SSLContext.getInstance(tcpConnectProtocol);
                            context.init(keyManagers, null, null);
                            socketFactory=context.getSocketFactory();
                        } catch (Throwable e)
                        {
                            socketFactory=null;
                            ctx.logError(5, "SSLInstallTrustedCert2x2", e);
                        }
                    }

                    // Last explicit try leaves out the client key managers, for the case where
                    // they caused the earlier failures.
                    if(socketFactory==null && keyManagers!=null && ctx.validationLevel<3)
                    {
                        try
                        {
                            SSLContext context=SSLContext.getInstance("TLS");
                            context.init(null, null, null);
                            socketFactory=context.getSocketFactory();
                        } catch (Throwable e)
                        {
                            socketFactory=null;
                            ctx.logError(5, "SSLInstallTrustedCert2x3", e);
                        }
                    }
                }

                // The platform default factory is the final fallback; it is also what level 3 and
                // above use when ctx.sslContext gives none.
                if(socketFactory==null)
                    socketFactory=(SSLSocketFactory) SSLSocketFactory.getDefault();
            }

            step=11;
            Socket created;
            // Unconnected socket: connect opens it later with its own timeout.
            if(ctx.validationLevel<4 && (proxy==null || proxy==Proxy.NO_PROXY))
            {
                step=1111;
                created=socketFactory.createSocket();
            }
            else
            {
                step=1112;
                String serverName;
                int serverPort;
                // Through a proxy, the TLS layer is given the proxy's host and port as peer, or
                // the destination when the proxy address is missing or incomplete.
                if(proxy!=null && proxy!=Proxy.NO_PROXY)
                {
                    ctx.log(5, "EVENT, TLS using proxy for "+ctx.formatAddress(dst, portNumber), false);
                    step=1113;
                    plainSocket=new Socket(proxy);
                    step=1114;
                    InetSocketAddress proxyAddress=(InetSocketAddress) proxy.address();
                    step=1115;
                    if(proxyAddress!=null)
                    {
                        step=1116;
                        serverName=ctx.hostOf(proxyAddress);
                        serverPort=proxyAddress.getPort();
                        if(serverPort<1 || serverName.length()<1)
                        {
                            serverPort=portNumber;
                            serverName=dst;
                        }
                    }
                    else
                    {
                        serverPort=portNumber;
                        serverName=dst;
                    }
                }
                else
                {
                    ctx.log(5, "EVENT, TLS using domain validation for "+ctx.formatAddress(dst, portNumber)+" ("+tlsServerName+")", false);
                    plainSocket=new Socket();
                    serverPort=portNumber;
                    // For an IP destination the peer name is tlsServerName, or the IP itself. If
                    // that is an IP ctx does not allow, ctx.getTlsServerName(443, true) supplies
                    // one, and the destination is kept if that is an IP too.
                    if(ctx.isIpAddress(dst))
                    {
                        if(tlsServerName.length()>0)
                            serverName=tlsServerName;
                        else
                            serverName=dst;

                        if(ctx.isIpAddress(serverName) && !ctx.isAllowedIpHost(serverName))
                        {
                            serverName=ctx.getTlsServerName(443, true);
                            if(ctx.isIpAddress(serverName))
                                serverName=dst;
                        }
                    }
                    else
                        serverName=dst;
                }

                // The plain connect uses a random timeout between 6 and 25 seconds.
                plainSocket.connect(new InetSocketAddress(dst, portNumber), ctx.randomBetween(6000, 25000));
                // autoClose is true, so closing the TLS socket also closes plainSocket.
                created=socketFactory.createSocket(plainSocket, serverName, serverPort, true);
            }

            tlsSocket=(SSLSocket) created;

            // At level 4 and above the HTTPS endpoint identification algorithm is set through
            // reflection, so the handshake checks the peer name against the certificate. If that
            // fails, both sockets are closed and the setup fails.
            if(ctx.validationLevel>=4)
            {
                try
                {
                    ctx.log(5, "EVENT, domain validation init", false);
                    Class paramsClass=Class.forName("javax.net.ssl.SSLParameters");
                    Object params=paramsClass.newInstance();
                    paramsClass.getDeclaredMethod("setEndpointIdentificationAlgorithm", String.class).invoke(params, "HTTPS");
                    Method setter=Class.forName("javax.net.ssl.SSLSocket").getDeclaredMethod("setSSLParameters", paramsClass);
                    setter.invoke(tlsSocket, new Object[]{params});
                    ctx.log(5, "EVENT, domain validation successfully set", false);
                } catch (Throwable e)
                {
                    step=3427;
                    ctx.logError(3, "tlssetdomainverify ("+Integer.toString(3427)+")", e);

                    try
                    {
                        tlsSocket.close();
                    } catch (Throwable ignored) { }

                    if(plainSocket!=null)
                    {
                        try
                        {
                            plainSocket.close();
                        } catch (Throwable ignored) { }
                    }
                    return false;
                }
            }

            // Option failures are only logged; the socket is still used.
            try
            {
                step=51141;
                tlsSocket.setUseClientMode(true);
                step=51142;
                tlsSocket.setNeedClientAuth(false);
                step=51143;
                tlsSocket.setWantClientAuth(false);
                step=51144;
                tlsSocket.setEnableSessionCreation(true);

                step=51145;
                // Below mode 3 the configured traffic class applies: 1 becomes 4, larger values
                // are used as is, and 0 leaves the default.
                if(ctx.tlsMode<3)
                {
                    int trafficClass=ctx.trafficClass;
                    if(trafficClass==1)
                        tlsSocket.setTrafficClass(4);
                    else if(trafficClass>1)
                        tlsSocket.setTrafficClass(trafficClass);
                }
                else
                {
                    step=51146;
                    // In mode 3 and above the class 16 is set, but with randomization on, a draw
                    // of 15 or less leaves the default.
                    if(!ctx.randomizeTrafficClass || ctx.randomBetween(0, 100)>15)
                        tlsSocket.setTrafficClass(16);
                }

                step=51147;
                // The arguments rank latency above connection time and bandwidth.
                tlsSocket.setPerformancePreferences(1, 5, 1);
                step=51148;
                if(ctx.tcpNoDelay!=0)
                {
                    step=51149;
                    tlsSocket.setTcpNoDelay(true);
                }
                step=51150;
                // A 60-second read timeout; run reconnects after more than 5 in a row, so a silent
                // link lasts about six minutes.
                tlsSocket.setSoTimeout(60000);
                step=51151;
                tlsSocket.setReceiveBufferSize(ctx.getReceiveBufferSize());
                step=51152;
                tlsSocket.setSendBufferSize(ctx.getSendBufferSize());
            } catch (Throwable e)
            {
                ctx.logError(3, "tlssetparams ("+Integer.toString(step)+")", e);
            }

            step=51190;
            // Only the pre-connected path handshakes here; an unconnected socket handshakes after
            // connect.
            if(tlsSocket.isConnected())
            {
                step=51191;
                tlsSocket.startHandshake();
            }

            step=12;
            // The session id is looked up by the raw destination here, and connect looks it up
            // again by the resolved name on success.
            sessionId=ctx.getSessionId(dst, sessionId);
            return true;
        } catch (Throwable e)
        {
            ctx.logError(3, TextBuilder.create("InitTLSSocket (").append(Integer.toString(step)).append(")").toString(), e);
            return false;
        }
    }

    /**
     * Handles input in mode 3 and above. It decodes each chunk onto the end of buff and cuts buff
     * into frames at separators. A separator is either the four-byte marker or a six-byte masked
     * marker whose bytes 2-5 equal byte 1 XORed with the ctx separator masks. Each frame of 2 to
     * 2999 bytes goes to handleFrame, and the bytes after the last separator stay in buff. It
     * returns true for a one-byte keep-alive and after processing, and false for bad lengths, a
     * failed decode or an exception.
     */
    public final boolean receiveFramed(byte[] data, int len)
    {
        try
        {
            // single 'T' is a keep-alive
            if(len==1 && data[0]==84)
                return true;

            if(ctx.logLevel>5)
            {
                String text=ApiServer.bytesToString(data, 0, len);
                ctx.log(6, "EVENT, tls rec "+Integer.toString(len)+" ("+Integer.toString(currBuffLen)+") bytes\r\n"+text, false);
            }

            if(len>=1 && len<maxBufferSize)
            {
                long now=SystemClock.elapsedRealtime();
                long last=lastBuffTime;
                // Unlike receiveHttp, data is not dropped while lastBuffTime is still 0.
                if(now-last>8000L && last!=0L)
                    currBuffLen=0;

                lastBuffTime=SystemClock.elapsedRealtime();

                if(currBuffLen+len>=maxBufferSize)
                {
                    ctx.log(4, "WARNING, tls dropping 110 "+Integer.toString(len)+" "+Integer.toString(currBuffLen), false);
                    currBuffLen=0;
                }

                // ctx.decode appends at currBuffLen and returns the new total. A result below 1 is
                // stored as is, which empties the buffer.
                if((currBuffLen=ctx.decode(buff, currBuffLen, data, len))<1)
                    return false;

                // split the stream at "Da6A" or at masked separators
                int pos=0;
                int start=0;
                int total;
                while(true)
                {
                    total=currBuffLen;
                    // Scanning stops when fewer than four bytes remain to test.
                    if(pos>total-4)
                        break;

                    boolean separator;
                    if(buff[pos]==68 && buff[pos+1]==97 && buff[pos+2]==54 && buff[pos+3]==65)
                        separator=true;
                    else
                    {
                        byte first=buff[pos];
                        byte mask=buff[pos+1];
                        // Example: with separatorMask1 equal to 0x21 and mask byte 0x05, the third
                        // byte must be 0x24; the other masks constrain bytes 4 to 6 in the same
                        // way.
                        separator=(first==46 || first==ctx.separatorByte) && pos+6<=total
                                && buff[pos+2]==(mask ^ ctx.separatorMask1)
                                && buff[pos+3]==(mask ^ ctx.separatorMask2)
                                && buff[pos+4]==(mask ^ ctx.separatorMask3)
                                && buff[pos+5]==(mask ^ ctx.separatorMask4);
                    }

                    if(separator)
                    {
                        // The separator type decides how many bytes to skip: 6 for the masked form
                        // and 4 for the marker.
                        boolean masked=buff[pos]!=68;
                        int segLen=pos-start;
                        // Segments of 0 or 1 bytes, or of 3000 bytes or more, are dropped without
                        // notice.
                        if(segLen<3000 && segLen>1)
                        {
                            if(buff[start]==103)
                            {
                                start++;
                                segLen--;
                                System.arraycopy(buff, start, udpBuff, 0, segLen);
                                handleFrame(udpBuff, segLen, true);
                            }
                            else
                            {
                                System.arraycopy(buff, start, udpBuff, 0, segLen);
                                handleFrame(udpBuff, segLen, false);
                            }
                        }

                        // pos is left on the separator's last byte, and the pos++ below moves past
                        // it. A masked separator at 40 starts the next frame and the scan at 46.
                        if(masked)
                        {
                            start=pos+6;
                            pos+=5;
                        }
                        else
                        {
                            start=pos+4;
                            pos+=3;
                        }
                    }
                    pos++;
                }

                // The unconsumed tail moves to the front. When no separator was found, start stays
                // 0 and everything is kept for the next chunk.
                if(start>0 && total>=start)
                {
                    System.arraycopy(buff, start, buff, 0, total-start);
                    currBuffLen-=start;
                }
                else if(start>0)
                    currBuffLen=0;
                return true;
            }

            ctx.log(4, "WARNING, tls dropping 10 "+Integer.toString(len), false);
            return false;
        } catch (Throwable e)
        {
            Logger.logFailure(1, TextBuilder.create("tls parse received "), ctx, 2, e);
            return false;
        }
    }

    /**
     * Decodes one frame and copies the result over data, then sends media frames to rtpHandler and
     * other frames to transport. It returns 3 when a handler accepted the frame or the frame is
     * consumed without being passed on. It returns 2 when decoding yields nothing, no media
     * handler exists, no transport exists, or a handler declines. It returns 0 on an exception.
     */
    public final int handleFrame(byte[] data, int length, boolean isRtp)
    {
        boolean handled=false;
        int step=13;
        try
        {
            // ctx.decode writes into decodeBuff, so the copy back puts the decoded bytes where the
            // rest of the method reads them.
            int len=ctx.decode(decodeBuff, 0, data, length);
            System.arraycopy(decodeBuff, 0, data, 0, len);
            if(len<1)
                return 2;

            if(isRtp)
            {
                if(rtpHandler==null)
                {
                    step=16;
                    if(ctx.logLevel>=4)
                        ctx.log(4, "ERROR, no lastrtpep found5", false);
                    return 2;
                }

                step=14;
                int first=data[0];
                // Frames with this fixed three-byte prefix are consumed without being passed on.
                if(first==67 && data[1]==67 && data[2]==58)
                    return 3;

                // "JU" prefixed frames carry an encoded payload after the first comma
                if(first==74 && data[1]==85)
                {
                    // The bytes after the first comma are decoded again. With len 20 and the comma
                    // at 5, payloadLen is 14, starting at index 6. A frame without a comma is
                    // dropped with 3.
                    for(int pos=2; pos<len; pos++)
                    {
                        if(data[pos]==44)
                        {
                            if(ctx.logLevel>5)
                                ctx.log(6, "EVENT, tls rtp rec8 "+Integer.toString(len)+" bytes", false);

                            int payloadLen=len-pos-1;
                            pos++;
                            System.arraycopy(data, pos, decodeBuff, 0, payloadLen);
                            int decoded=ctx.decode(data, 0, decodeBuff, payloadLen);
                            // A second-stage payload with the same three-byte prefix is consumed
                            // too.
                            if(data[0]==67 && data[1]==67 && data[2]==58)
                                return 3;
                            if(rtpHandler.handlePacket(host, port, data, decoded, -1, null, false))
                                return 3;
                            return 2;
                        }
                    }
                    return 3;
                }

                step=15;
                if(ctx.logLevel>5)
                    ctx.log(6, "EVENT, tls rtp rec3 "+Integer.toString(len)+" bytes", false);
                // Media handlers get the sender as host/port, -1 in place of a local port, and no
                // extra context.
                handled=rtpHandler.handlePacket(host, port, data, len, -1, null, false);
            }
            else
            {
                if(transport!=null)
                {
                    step=17;
                    ctx.lastInitTime=1L;
                    handled=transport.handleReceived(host, port, data, len, localPort, 2, null, null, this);
                    reconnectFollow=true;
                }
            }
        } catch (Throwable e)
        {
            Logger.logFailure(step, TextBuilder.create("tls parse received innerseconf "), ctx, 2, e);
            return 0;
        }

        if(handled)
            return 3;
        return 2;
    }

    /**
     * Writes one outbound packet over the connected socket and returns true once the bytes reach
     * the stream. With no usable socket, or a destination that counts as changed, it stores the
     * destination in tempAddressHost/tempAddressPort and returns false so that the run loop
     * reconnects. An exception is logged, network-state flags in ctx are updated, and the current
     * host is stored as the pending target.
     */
    public final boolean send(String address, int dstPortParam, byte[] data, int len, MediaChannel sender, boolean direct)
    {
        String dst=address;
        int dstPort=dstPortParam;
        int step=1;
        try
        {
            // Same port rule as connect: ctx.localPort wins only in modes 4 and 5.
            dstPort=ctx.localPort;
            if(dstPort>0)
            {
                if(ctx.tlsMode!=4 && ctx.tlsMode!=5)
                    dstPort=dstPortParam;
            }
            else
                dstPort=dstPortParam;

            // A packet exactly maxBufferSize long is accepted; longer, empty or null ones are
            // refused.
            if(len<1 || len>maxBufferSize || data==null || dstPort<1)
            {
                ctx.log(3, "WARNING,invalid tls packet on send", false);
                return false;
            }

            if(address!=null && address.length()>1 && address.charAt(0)=='[')
                dst=ctx.stripBrackets(address);

            if(localPort>=1 && connected && tlsSocket!=null)
            {
                if(ctx.tlsMode!=5 && dstPort>0 && dst!=null && dst.length()>0)
                {
                    // Outside mode 3, a different host or port refuses the send until 5 changes
                    // have been counted, and never when keepConnection is set. In mode 3 only a
                    // different host counts, and only for non-direct sends, with no cap from the
                    // counter.
                    if(addressChangeCount<5 && !ctx.keepConnection && (dstPort!=port || !dst.equals(host)) && ctx.tlsMode!=3
                            || !dst.equals(host) && ctx.tlsMode==3 && !direct)
                    {
                        step=2;
                        // The counter moves only when a warning is logged, so repeated sends
                        // within 5 seconds count once.
                        if(lastTcpStartTime==0L || SystemClock.elapsedRealtime()-lastTcpStartTime>5000L)
                        {
                            addressChangeCount++;
                            lastTcpStartTime=SystemClock.elapsedRealtime();
                            ctx.log(3, "WARNING,tls need to connect from "+ctx.formatAddress(host, port)+" to "+ctx.formatAddress(dst, dstPort)
                                    +" old addr: "+dst+", old port: "+Integer.toString(dstPort), false);
                        }
                        tempAddressHost=dst;
                        tempAddressPort=dstPort;
                        tempLocalPort=localPort;
                        return false;
                    }

                    if(ctx.logLevel>=5 && ctx.tlsMode!=3 && !direct && (dstPort!=port || !dst.equals(host)))
                        ctx.log(5, "EVENT,(warn) tls should connect from "+ctx.formatAddress(host, port)+" to "+ctx.formatAddress(dst, dstPort)
                                +" old addr: "+dst+", old port: "+Integer.toString(dstPort)+" "+Integer.toString(addressChangeCount)+" "
                                +ApiServer.boolString(ctx.keepConnection), false);
                }

                step=3;
                // The sending channel becomes the handler for replies, subject to setHandler's
                // rules.
                setHandler(sender);

                int mode=ctx.tlsMode;
                // Masking needs ApiServer.encryptionVersion of at least 1.
                if((mode==4 || mode==5) && ApiServer.encryptionVersion>=1)
                {
                    if(key<1)
                    {
                        key=ctx.sendKey;
                        ctx.log(5, "EVENT,sendk0 "+Integer.toString(key), false);
                    }

                    // The first masked send writes an unmasked key packet from ctx.buildKeyPacket
                    // ahead of the data.
                    if(firstSend)
                    {
                        firstSend=false;
                        byte[] first=new byte[1024];
                        int firstLen=ctx.buildKeyPacket(first, ctx.sendKey, false, true);
                        ctx.log(5, "EVENT,tls send first packet "+Integer.toString(firstLen), false);
                        os.write(first, 0, firstLen);
                        sent=true;
                        os.flush();
                        ApiServer.sleepMs(0L);
                        ApiServer.sleepMs(1L);
                    }

                    // Masks the caller's array in place, so after this call data holds the masked
                    // bytes.
                    for(int n=0; n<len; n++)
                        data[n]^=key;
                }

                step=14;
                os.write(data, 0, len);
                step=15;
                sent=true;

                int id=sessionId;
                // The session id is fetched on the first write that finds it still 0.
                if(id==0)
                    sessionId=ctx.getSessionId(dst, id);

                if(ctx.logLevel>7)
                    ctx.log(8, "EVENT,tls write "+Integer.toString(len), false);
                return true;
            }

            step=2888;
            // Same 5-second limit on warnings as above.
            if(lastTcpStartTime==0L || SystemClock.elapsedRealtime()-lastTcpStartTime>5000L)
            {
                lastTcpStartTime=SystemClock.elapsedRealtime();
                ctx.log(3, "WARNING,tls need first connect from "+ctx.formatAddress(host, port)+" to "+ctx.formatAddress(dst, dstPort), false);
            }

            // Non-direct targets with ports below 7 are stored as 5061, matching connect.
            if(dstPort<7 && !direct)
                dstPort=5061;

            if(dstPort>0 && dst!=null && dst.length()>0)
            {
                tempAddressHost=dst;
                tempAddressPort=dstPort;
            }
            // localPort is 0 or -1 on this path, so that is the value recorded.
            tempLocalPort=localPort;
            return false;
        } catch (Throwable e)
        {
            Logger.logFailure(step, BuilderAppender.appendInt(len, TextBuilder.create("tls send buff ("), ") to ").append(ctx.formatAddress(dst, dstPort)).append("  "), ctx, 2, e);
            ctx.lastSendErrorTime=SystemClock.elapsedRealtime();

            // A connection that never carried data and fails toward its own host makes ctx reset
            // that host.
            if(!sent && dst.equalsIgnoreCase(host))
                ctx.resetHost(host);

            // A send state of 1 becomes 2 after a failure.
            if(ctx.sendState==1)
                ctx.sendState=2;

            String message;
            if(e.getMessage()!=null)
                message=e.getMessage();
            else
                message="";

            // The substring matches "Network" and "network" alike. An unreachable network sets the
            // flag to 1. Otherwise, on SDK 26 and up, an EPERM-type message sets
            // operationNotPermitted, except on connection type 2 or in restricted mode.
            if(!message.contains("etwork is unreachable") && !message.contains("ENETUNREACH"))
            {
                if(!ApiServer.operationNotPermitted && ApiServer.sdkVersion>=26 && (message.contains("peration not permitte") || message.contains("EPERM"))
                        && ctx.getConnectionType()!=2 && !ctx.restrictedMode)
                    ApiServer.operationNotPermitted=true;
            }
            else
            {
                if(ctx.networkUnreachable<1)
                    ctx.networkUnreachable=1;
            }

            try
            {
                ctx.log(4, "WARNING, tls need reconnect because cannot send", false);
                // Marks ctx disconnected and records the current host, port and ctx.localSipPort
                // as the pending target.
                ctx.setConnectionState(false);
                tempAddressHost=host;
                tempAddressPort=port;
                tempLocalPort=ctx.localSipPort;
            } catch (Throwable e1)
            {
                ctx.logException(2, "tls reconnect", e1);
            }
            return false;
        }
    }

    /**
     * Sends request over tlsSocket, opening a socket first when none is usable, and gathers the
     * reply as text for up to 100 reads or about 7 seconds. It returns the text, or an empty
     * string when nothing arrived; an empty result also marks ctx disconnected. When the reply
     * contains "Connection: close", the socket is closed after reading.
     */
    public final String httpRequest(String address, int portNumber, String request)
    {
        String result="";
        try
        {
            byte[] requestBytes=ApiServer.toBytes(request);
            boolean closeRequested=false;
            try
            {
                if(ctx.logLevel>3)
                    ctx.log(4, "EVENT, tls tls req "+Integer.toString(request.length())+" bytes", false);

                // Reads are capped at 8997 bytes, so the zero written at response[read] stays
                // inside the 9000-byte array.
                byte[] response=new byte[9000];
                Socket socket=tlsSocket;
                if(socket==null || is==null || os==null || !socket.isConnected())
                {
                    // Ports below 7 become 5061, as in connect.
                    if(portNumber<7)
                        portNumber=5061;

                    // The socket is built for the current host/port fields. It is then connected
                    // to address unless connectToSocket already connected it. If no socket was
                    // made, the null access below ends up in the inner catch and the result stays
                    // empty.
                    connectDirect(Proxy.NO_PROXY);

                    try
                    {
                        // A 7-second read timeout for the setup phase; the 60-second value below
                        // replaces it.
                        tlsSocket.setSoTimeout(7000);
                    } catch (Throwable ignored) { }

                    if(ctx.logLevel>=5)
                        ctx.log(5, "EVENT,tls connecting to "+ctx.formatAddress(address, portNumber)+" "+tlsServerName+" (allowmultiple: "+Integer.toString(ctx.allowMultiple)+")", false);

                    // The connect uses a 7-second timeout, and the handshake happens on first
                    // stream use.
                    if(!tlsSocket.isConnected())
                        tlsSocket.connect(new InetSocketAddress(address, portNumber), 7000);

                    is=tlsSocket.getInputStream();
                    os=tlsSocket.getOutputStream();

                    if(ctx.logLevel>=5)
                        ctx.log(5, "EVENT,tls connected", false);

                    if(ctx.tlsMode>=3)
                    {
                        if(!ctx.randomizeTrafficClass || ctx.randomBetween(0, 100)>15)
                            tlsSocket.setTrafficClass(16);
                    }
                    else
                    {
                        int trafficClass=ctx.trafficClass;
                        if(trafficClass==1)
                            tlsSocket.setTrafficClass(4);
                        else if(trafficClass>1)
                            tlsSocket.setTrafficClass(trafficClass);
                    }

                    tlsSocket.setPerformancePreferences(1, 5, 1);
                    if(ctx.tcpNoDelay!=0)
                        tlsSocket.setTcpNoDelay(true);
                    tlsSocket.setSoTimeout(60000);
                    tlsSocket.setReceiveBufferSize(ctx.getReceiveBufferSize());
                    tlsSocket.setSendBufferSize(ctx.getSendBufferSize());
                }

                OutputStream out;
                if(is==null || (out=os)==null)
                {
                    ctx.log(4, "WARNING, tls tls no input/output", false);
                    ctx.setConnectionState(false);
                    closeAll();
                    return "";
                }

                out.write(requestBytes, 0, requestBytes.length);
                sent=true;

                int id=sessionId;
                if(id==0)
                    sessionId=ctx.getSessionId(address, id);

                long startTime=SystemClock.elapsedRealtime();
                int loops=0;
                closeRequested=false;
                // After each chunk: if a close was already requested, stop. Otherwise wait 100 ms
                // and stop when nothing more is available, or keep reading while under 7 seconds.
                // A read of 0, or passing 7 seconds with data in hand, also stops.
                while(loops<100 && !stopped)
                {
                    int read=is.read(response, 0, 8997);
                    String message;
                    if(read==-1)
                        message="EVENT, tls tcp read eof j";
                    else if(read>0)
                    {
                        response[read]=0;
                        ctx.lastReceiveTime=SystemClock.elapsedRealtime();
                        ctx.networkUnreachable=0;
                        result=result+ApiServer.toText(response, read);

                        if(closeRequested)
                            message="EVENT, tls tls close request2";
                        else
                        {
                            // indexOf above 0 requires the header to appear after the first
                            // character, which holds for any reply that begins with a status line.
                            if(result.indexOf("Connection: close")>0)
                                closeRequested=true;

                            // The short pause gives the peer time to deliver the rest before
                            // available() is checked.
                            ApiServer.sleepMs(100L);

                            if(is.available()<1)
                                message="EVENT, tls tls close request1";
                            else
                            {
                                if(SystemClock.elapsedRealtime()-startTime<=7000)
                                {
                                    loops++;
                                    continue;
                                }
                                if(result.length()>=1)
                                    break;
                                message="EVENT, tls tls read timeout";
                            }
                        }
                    }
                    else
                    {
                        if(result.length()>=1)
                            break;
                        message="EVENT, tls tls read eof";
                    }

                    ctx.log(4, message, false);
                    break;
                }
            } catch (Throwable e)
            {
                ctx.logError(4, "TTLSTLSRequest1", e);
            }

            // An empty reply, from a timeout or an error, marks ctx disconnected.
            if(result.length()<1)
                ctx.setConnectionState(false);

            // The socket is closed only after the whole reply has been read.
            if(closeRequested)
                closeAll();

            if(ctx.logLevel>3)
            {
                if(result.length()<1)
                    ctx.log(4, "EVENT, tls tls nothing received", false);
                else
                    ctx.log(4, "EVENT, tls tls rec "+Integer.toString(result.length())+" bytes\r\n"+result, false);
            }
        } catch (Throwable e)
        {
            ctx.logError(3, "TLSTLSRequest2", e);
        }
        return result;
    }

    /**
     * Created from a media channel: the channel becomes the handler, its session the transport,
     * and its api the context.
     */
    public TlsConnection(MediaChannel channel)
    {
        setName("TTLSep");
        localPort = 0;
        setHandler(channel);
        transport = channel.session;
        connected = false;
        stopped = false;
        config = (ctx = channel.api).sipEngine;
        init0();
    }

    /**
     * Created from a signaling session; media handlers stay null until setHandler supplies one.
     */
    public TlsConnection(SignalingSession session)
    {
        setName("TTLSmain");
        localPort = 0;
        this.transport = session;
        connected = false;
        stopped = false;
        config = (ctx = session.api).sipEngine;
        init0();
    }

    /**
     * previousPort is ignored; this behaves the same as connect.
     */
    public final int reconnect(String address, int portNumber, int previousPort)
    {
        return connect(address, portNumber);
    }

    /**
     * Stores the name used for IP destinations under domain validation, then connects.
     */
    public final int connectWithServerName(String address, int portNumber, int previousPort, String serverName)
    {
        tlsServerName = serverName;
        return connect(address, portNumber);
    }

    /**
     * Returns a stored id of 1 or 2 as is. Otherwise it looks one up for the pending target, then
     * host, then defaultHost, and returns 0 when none is set or skipDefault rules out the default.
     */
    public final int resolveSessionId(boolean skipDefault)
    {
        int id=sessionId;
        if(id!=1 && id!=2)
        {
            String target;
            if(tempAddressHost.length()>0)
                target=tempAddressHost;
            else if(host.length()>0)
                target=host;
            else
            {
                if(skipDefault || defaultHost.length()<=0)
                    return 0;
                target=defaultHost;
            }
            return ctx.getSessionId(target, 0);
        }
        return id;
    }

    /**
     * A null channel is ignored. packetHandler always follows the new channel, while an existing
     * rtpHandler is replaced only by a channel whose state is 7 to 14. With a current handler set,
     * a new channel in state 10 takes over, and one in state 15 does not.
     */
    public final void setHandler(MediaChannel channel)
    {
        if(channel==null)
            return;

        if(packetHandler!=channel)
            packetHandler=channel;

        // An unset rtpHandler takes any channel, whatever its state.
        MediaChannel current=rtpHandler;
        if(current!=null)
        {
            if(current==channel)
                return;
            int state=channel.state;
            if(state<7 || state>=15)
                return;
        }
        rtpHandler=channel;
    }

    /**
     * Stores the target and a copy of the data, then starts the thread, which does the connect and
     * send in checkThreadedInit. A second call on a started thread throws from start(), which is
     * caught and returns false. With len 0 the earlier stored data is kept.
     */
    public final boolean startAndSend(String address, int portNumber, byte[] data, int len, MediaChannel sender, boolean direct, int phase)
    {
        try
        {
            reconnectHost=address;
            reconnectPort=portNumber;
            if(len>0)
            {
                // The copy leaves 256 bytes of room past len.
                System.arraycopy(data, 0, reconnectData=new byte[len+256], 0, len);
                reconnectLen=len;
            }
            reconnectSender=sender;
            reconnectDirect=direct;
            reconnectPhase=phase;
            // Thread.start runs once per instance.
            start();
            return true;
        } catch (Throwable e)
        {
            ctx.logException(2, "tls InitStartAndSend", e);
            return false;
        }
    }

    /**
     * Passes an empty address and port 0, so connectToSocket uses host/port; with Proxy.NO_PROXY
     * the socket stays unconnected below level 4.
     */
    public final boolean connectDirect(Proxy proxy)
    {
        return connectToSocket(proxy, "", 0);
    }

    /**
     * Closes streams and socket and clears them, and also resets localPort to 0 and connected to
     * false, which closeAll leaves unchanged.
     */
    public final void destroy()
    {
        try
        {
            localPort=0;

            InputStream input=is;
            if(input!=null)
            {
                try
                {
                    input.close();
                } catch (Throwable ignored) { }
            }

            OutputStream output=os;
            if(output!=null)
            {
                try
                {
                    output.close();
                } catch (Throwable ignored) { }
            }

            SSLSocket socket=tlsSocket;
            if(socket!=null)
            {
                try
                {
                    socket.close();
                } catch (Throwable ignored) { }
            }

            tlsSocket=null;
            socketFactory=null;
            is=null;
            os=null;
            connected=false;
        } catch (Throwable e)
        {
            ctx.logException(3, "tls destroy", e);
        }
    }

    /**
     * Passes an explicit address with no proxy, which matters when that address differs from host,
     * such as a resolved IP or a proxy in mode 5.
     */
    public final boolean connectPlain(String address, int portNumber)
    {
        return connectToSocket(null, address, portNumber);
    }

    public final void init0()
    {
        try
        {
            if(config.serverAddress.length()>0 && config.host.length()>0 && config.lastHost.length()>0)
            {
                if(config.host.equalsIgnoreCase(config.lastHost) && config.port==config.lastPort)
                    return;
            }
        } catch (Throwable e)
        {
            ctx.logException(3, "tls Init0", e);
        }
    }

    /**
     * No proxy and an empty address, so the current host/port is used.
     */
    public final boolean connectDefault()
    {
        return connectToSocket(null, "", 0);
    }

    /**
     * Closes and clears the streams and the socket but leaves connected and localPort as they
     * were.
     */
    public final void closeAll()
    {
        try
        {
            InputStream input=is;
            if(input!=null)
            {
                try
                {
                    input.close();
                } catch (Throwable ignored) { }
            }

            OutputStream output=os;
            if(output!=null)
            {
                try
                {
                    output.close();
                } catch (Throwable ignored) { }
            }

            SSLSocket socket=tlsSocket;
            if(socket!=null)
            {
                try
                {
                    socket.close();
                } catch (Throwable ignored) { }
            }

            is=null;
            os=null;
            tlsSocket=null;
            socketFactory=null;
        } catch (Throwable ignored) { }
    }

    /**
     * stopped is set before closing, so loops woken by the closed socket see it and exit.
     */
    public final void stopConnection()
    {
        stopped=true;
        destroy();
    }

    /**
     * Thread body: does the deferred connect, then loops until stopped. Each pass reconnects when
     * needed, updates ctx's active/hold/idle state, reads a chunk, handles key and probe messages,
     * and passes other data to the parser for the current mode.
     */
    @Override
    public final void run()
    {
        try
        {
            if(stopped)
                return;

            ctx.threadStarted("TTLS");
            // Room for a read of maxBufferSize bytes plus slack.
            byte[] data=new byte[maxBufferSize+350];
            ctx.setIdleState("tcp333");
            // Must run before the loop, since a stored startAndSend target is connected here.
            checkThreadedInit();

            int retries=0;
            int state=0;
            while(!stopped)
            {
                try
                {
                    // Not connected: the first two retries go at once, and later ones wait retries
                    // times 100 ms, capped at 4 seconds (retry 3 waits 300 ms). The reconnect uses
                    // the pending target, or host/port when that target is empty.
                    if(!connected)
                    {
                        if(ctx.logLevel>4)
                            ctx.logEvent(4, "WARNING, tls need init "+ApiServer.str(retries));
                        Thread.sleep(0L, 1);
                        // The same capped backoff is used in each reconnect branch of this loop,
                        // and any chunk read successfully resets retries to 0.
                        if(++retries>2)
                        {
                            if(retries>40)
                                retries=40;
                            ApiServer.sleepMs(retries*100);
                        }
                        if(!stopped)
                            reconnect(tempAddressHost, tempAddressPort, 0);
                        continue;
                    }

                    int targetPort=tempAddressPort;
                    // A pending target that differs from the current one takes priority over
                    // reading.
                    if(targetPort>0 && (targetPort!=port || !tempAddressHost.equals(host)))
                    {
                        ctx.logEvent(4, "WARNING, tls need reconnect to "+ctx.formatAddress(tempAddressHost, tempAddressPort)+" from "+ctx.formatAddress(host, port)+" ("+ApiServer.str(retries)+")");
                        if(++retries>2)
                        {
                            if(retries>40)
                                retries=40;
                            ApiServer.sleepMs(retries*100);
                        }
                        if(stopped)
                            continue;
                        reconnect(tempAddressHost, tempAddressPort, tempLocalPort);
                        continue;
                    }

                    SSLSocket socket=tlsSocket;
                    // A null socket with connected still true reaches the read below, which fails
                    // into the generic catch and leads to a reconnect.
                    if(socket!=null && !socket.isConnected())
                    {
                        ctx.logEvent(4, "WARNING, tls need reconnect because disconnect detected "+ApiServer.str(retries));
                        Thread.sleep(0L, 1);
                        if(++retries>2)
                        {
                            if(retries>40)
                                retries=40;
                            ApiServer.sleepMs(retries*100);
                        }
                        if(stopped)
                            continue;
                        reconnect(tempAddressHost, tempAddressPort, tempLocalPort);
                        continue;
                    }

                    // State 1 follows ctx being active and clears reconnectFollow. Hold (3) in
                    // modes 3 to 5 with keepConnection, and idle (2) after active, need a
                    // signaling message to have arrived since then.
                    if(state!=1 && ctx.isActive())
                    {
                        state=1;
                        ctx.setActiveState("tcp1");
                        reconnectFollow=false;
                        state=1;
                    }
                    else if(state!=3 && ctx.isHolding() && reconnectFollow && ctx.keepConnection
                            && (ctx.tlsMode==3 || ctx.tlsMode==4 || ctx.tlsMode==5))
                    {
                        state=3;
                        ctx.setHoldState("tcp2");
                        state=3;
                    }
                    else if(state==1 && reconnectFollow && !ctx.isActive())
                    {
                        state=2;
                        ctx.setIdleState("tcp3");
                        state=2;
                    }

                    // Blocks for up to the 60-second socket timeout.
                    int read=is.read(data, 0, maxBufferSize);
                    if(read==-1)
                    {
                        Thread.sleep(0L, 1);
                        eofFlag=true;
                        ctx.logEvent(4, "EVENT, tls tcp read eof c");
                        throw new java.io.EOFException();
                    }

                    // A zero-byte read is skipped without counting as data.
                    if(read<1)
                    {
                        Thread.sleep(0L, 1);
                        continue;
                    }

                    sent=true;
                    ctx.lastReceiveTime=ApiServer.now();
                    ctx.networkUnreachable=0;

                    int max=maxBufferSize;
                    if(read>max && read<max+400)
                        read=max-20;

                    if(read>max)
                    {
                        Thread.sleep(0L, 1);
                        continue;
                    }

                    readTimeoutCount=0;

                    // A key packet from the peer, checked before unmasking, sets dataKey in modes
                    // 4 and 5 and is answered with our own key packet; the chunk is not parsed
                    // further.
                    if(read>6 && dataKey<1 && ctx.detectKeyPacket(data, read)>0)
                    {
                        int mode=ctx.tlsMode;
                        if(mode==4 || mode==5)
                        {
                            byte receivedKey;
                            if(ctx.detectKeyPacket(data, read)==3)
                            {
                                int offset=ApiServer.keyOffset;
                                // With detection result 3 the key is the first byte plus
                                // ApiServer.keyOffset, using 7 when the offset is 1 or less: a
                                // first byte of 10 with offset 0 gives 17.
                                receivedKey = offset<=1 ? (byte)(data[0]+7) : (byte)(data[0]+offset);
                            }
                            else
                                receivedKey=data[0];
                            dataKey=receivedKey;
                            ctx.logEvent(5, "EVENT,reckk = "+ApiServer.str(dataKey));
                        }

                        if(key<1)
                        {
                            key=ctx.sendKey;
                            ctx.logEvent(5, "EVENT,sendk2 "+ApiServer.str(key));
                        }

                        // The reply overwrites data, which is fine because this chunk is finished.
                        int replyLen=ctx.buildKeyPacket(data, ctx.sendKey, false, true);
                        os.write(data, 0, replyLen);
                        continue;
                    }

                    // Incoming bytes are unmasked in place with the peer's key.
                    if(dataKey>0)
                    {
                        int mode=ctx.tlsMode;
                        if(mode==4 || mode==5)
                        {
                            for(int n=0; n<read; n++)
                                data[n]=(byte)(dataKey ^ data[n]);
                        }
                    }

                    // Chunks starting with three zero bytes are dropped.
                    if(data[0]!=0 || data[1]!=0 || data[2]!=0)
                    {
                        if(read>6 && dataKey<1 && ctx.detectKeyPacket(data, read)>0)
                        {
                            int mode=ctx.tlsMode;
                            if(mode==4 || mode==5)
                            {
                                byte receivedKey;
                                if(ctx.detectKeyPacket(data, read)==3)
                                {
                                    int offset=ApiServer.keyOffset;
                                    receivedKey = offset<=1 ? (byte)(data[0]+7) : (byte)(data[0]+offset);
                                }
                                else
                                    receivedKey=data[0];
                                dataKey=receivedKey;
                                ctx.logEvent(5, "EVENT,reckk2 = "+ApiServer.str(dataKey));
                            }

                            if(key<1)
                            {
                                key=ctx.sendKey;
                                ctx.logEvent(5, "EVENT,sendk3 "+ApiServer.str(key));
                            }

                            int replyLen=ctx.buildKeyPacket(data, ctx.sendKey, false, true);
                            os.write(data, 0, replyLen);
                        }
                        else if(read==11 && data[4]==32 && data[5]==13 && data[6]==10
                                && data[0]==68 && data[1]==97 && data[2]==54 && data[3]==65
                                && data[7]==68 && data[8]==97 && data[9]==54 && data[10]==65)
                        {
                            // These short probes get a fixed whitespace reply instead of being
                            // parsed: the 11-byte double marker and the 3-byte form get two spaces
                            // plus CRLF, and the 4-byte blank line gets CRLF.
                            byte[] reply=ApiServer.toBytes("  \r\n");
                            os.write(reply, 0, reply.length);
                        }
                        else if(read==3 && (ctx.tlsMode==4 || ctx.tlsMode==5)
                                && data[0]==32 && data[1]==13 && data[2]==10)
                        {
                            byte[] reply=ApiServer.toBytes("  \r\n");
                            os.write(reply, 0, reply.length);
                        }
                        else if(read==4 && (ctx.tlsMode==4 || ctx.tlsMode==5)
                                && data[0]==13 && data[1]==10 && data[2]==13 && data[3]==10)
                        {
                            byte[] reply=ApiServer.toBytes("\r\n");
                            os.write(reply, 0, reply.length);
                        }
                        else if(read>0)
                        {
                            // Modes below 3 use the length-header parser; others use the separator
                            // framing.
                            if(ctx.tlsMode<3)
                                receiveHttp(data, read);
                            else
                                receiveFramed(data, read);
                        }
                    }

                    // A successful chunk resets the backoff; eofFlag is false here, so the loop
                    // continues.
                    retries=0;
                    if(!eofFlag)
                        continue;
                } catch (SocketTimeoutException e)
                {
                    // Isolated timeouts are ignored; the sixth in a row triggers a reconnect.
                    if(++readTimeoutCount>5)
                    {
                        ctx.logEvent(5, "WARNING, tls read timeout");
                        eofFlag=true;
                        readTimeoutCount=0;
                    }
                } catch (Throwable e)
                {
                    eofFlag=true;
                    ctx.lastSendErrorTime=ApiServer.now();
                    if(!ctx.quietErrors)
                        ctx.logDebugError(5, "tls rec ", e);

                    // indexOf above 0 needs the text after the start of the message, so "Network
                    // is unreachable" at index 0 is not matched.
                    if(e.getMessage()!=null && e.getMessage().indexOf("etwork is unreachable")>0)
                    {
                        if(ctx.networkUnreachable<1)
                            ctx.networkUnreachable=1;
                    }
                    else if(!sent)
                        ctx.resetHost(host);
                }

                try
                {
                    if(!stopped)
                        Thread.sleep(0L, 1);

                    // Reconnects only after end of stream, repeated timeouts or an error.
                    if(stopped || !eofFlag)
                        continue;

                    eofFlag=false;
                    ctx.logEvent(3, "WARNING, tls reconnecting");
                    if(++retries>2)
                    {
                        if(retries>40)
                            retries=40;
                        ApiServer.sleepMs(retries*100);
                    }

                    if(stopped)
                        continue;

                    // needReconnect lets the next successful connect notify the transport.
                    needReconnect=true;
                    reconnect(host, port, 0);
                } catch (Throwable e)
                {
                    ctx.logException(2, "tls reconnect", e);
                    if(!stopped)
                        Thread.sleep(0L, 1);
                }
            }

            // Closes the socket once the loop ends, whether or not stopConnection was called from
            // outside.
            stopConnection();
        } catch (Throwable e)
        {
            ApiServer.logFatal("FATALCATCH: jredffdsd");
        }

        try
        {
            ctx.logEvent(3, "EVENT, tls terminated");
        } catch (Throwable ignored) { }
    }
}
