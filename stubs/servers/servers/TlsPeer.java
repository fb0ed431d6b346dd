// Stand-in for the SIP server reached over TLS, its tunnel server and an HTTP CONNECT proxy in
// front of them. On 127.0.0.1 it listens with TLS (tlsPort) and in clear (plainPort: the tunnel
// framing only, the target a proxy tunnel leads to). It answers each SIP request with a response
// built from it (Content-Length framed), speaks the tunnel framing back (key packets, "Da6A" and
// masked separators, 'g' media frames echoed), and when a connection opens with CONNECT it asks for
// Basic or Digest credentials (407), checks them, computing the digest itself, then tunnels on.
package servers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.*;

public final class TlsPeer
{
    public String user = "";
    public String password = "";
    public boolean digest = true;
    /** Connections accepted on the TLS port, and the subjects of the client certificates shown. */
    public volatile int connections = 0;
    public final List<String> clientCertificates = Collections.synchronizedList(new ArrayList<String>());
    public final int tlsPort;
    public final int plainPort;
    private final ServerSocket tls;
    private final ServerSocket plain;
    private final List<Socket> clients = new ArrayList<Socket>();
    private final List<String> nonces = Collections.synchronizedList(new ArrayList<String>());
    private final Random random = new Random();

    public TlsPeer() throws Exception
    {
        KeyStore store = TestCerts.load();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, TestCerts.PASSWORD.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        InetAddress local = InetAddress.getByName("127.0.0.1");
        tls = context.getServerSocketFactory().createServerSocket(0, 50, local);
        ((SSLServerSocket) tls).setWantClientAuth(true);
        plain = new ServerSocket(0, 50, local);
        tlsPort = tls.getLocalPort();
        plainPort = plain.getLocalPort();
        accept(tls);
        accept(plain);
    }

    private void accept(ServerSocket server)
    {
        thread(() -> {
            while(!server.isClosed())
            {
                Socket socket = server.accept();
                synchronized(clients)
                {
                    clients.add(socket);
                    connections += server == tls ? 1 : 0;
                }
                thread(() -> serve(socket));
            }
        });
    }

    private interface Job { void run() throws Exception; }

    private static void thread(Job job)
    {
        Thread thread = new Thread(() -> { try { job.run(); } catch(Exception ignored) { } });
        thread.setDaemon(true);
        thread.start();
    }

    /** Closes the client connections, as a server that drops them. */
    public void dropClients() throws Exception
    {
        synchronized(clients)
        {
            for(Socket socket : clients)
                socket.close();
            clients.clear();
        }
    }

    public void close() throws Exception
    {
        tls.close();
        plain.close();
        dropClients();
    }

    private void serve(Socket socket) throws Exception
    {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        if(socket instanceof SSLSocket)
        {
            ((SSLSocket) socket).startHandshake();
            try
            {
                X509Certificate cert = (X509Certificate) ((SSLSocket) socket).getSession().getPeerCertificates()[0];
                clientCertificates.add(cert.getSubjectX500Principal().getName());
            }
            catch(Exception noCertificate) { }
        }
        byte[] chunk = new byte[20000];
        StringBuilder buffer = new StringBuilder();
        int clientKey = 0;
        int ownKey = 0;
        boolean tunnel = !(socket instanceof SSLSocket);
        int len;
        while((len = in.read(chunk)) > 0)
        {
            String text = new String(chunk, 0, len, StandardCharsets.ISO_8859_1);
            if(buffer.length() == 0 && !tunnel && text.startsWith("CONNECT "))
            {
                proxy(socket, text);
                return;
            }
            for(int i = 0; i < len; i++)
            {
                if(i + 7 <= len && text.startsWith("\0KEY", i + 1))
                {
                    // a key packet: the key, less 7 when marked '3'; '?' asks for ours
                    tunnel = true;
                    clientKey = (chunk[i] + (chunk[i + 5] == '3' ? 7 : 0)) & 0xff;
                    if(chunk[i + 6] == '?' && ownKey == 0)
                    {
                        ownKey = 1 + random.nextInt(127);
                        out.write(latin((char) ((ownKey - 7) & 0xff) + "\0KEY3."));
                        out.flush();
                    }
                    i += 6;
                }
                else
                    buffer.append((char) ((chunk[i] ^ clientKey) & 0xff));
            }
            if(buffer.length() == 0)
                continue;
            tunnel |= buffer.charAt(0) == 'g' || separator(buffer.toString())[0] >= 0;
            StringBuilder reply = new StringBuilder();
            if(tunnel)
            {
                for(int[] sep = separator(buffer.toString()); sep[0] >= 0; sep = separator(buffer.toString()))
                {
                    String frame = buffer.substring(0, sep[0]);
                    buffer.delete(0, sep[0] + sep[1]);
                    if(frame.startsWith("g"))
                    {
                        int mask = random.nextInt(256);
                        reply.append(frame).append('.').append((char) mask).append(xor("Da6A", mask));
                    }
                    else if(frame.length() > 0)
                        reply.append(answer(frame)).append("Da6A");
                }
            }
            else
            {
                // Content-Length framing ("Content-Length:" or the compact "l:")
                Matcher m;
                int end;
                while((end = buffer.indexOf("\r\n\r\n")) >= 0
                        && (m = Pattern.compile("(?im)^(content-length|l)\\s*:\\s*(\\d+)").matcher(buffer.substring(0, end))).find()
                        && buffer.length() >= end + 4 + Integer.parseInt(m.group(2)))
                {
                    int total = end + 4 + Integer.parseInt(m.group(2));
                    reply.append(answer(buffer.substring(0, total)));
                    buffer.delete(0, total);
                }
            }
            byte[] bytes = latin(reply.toString());
            for(int i = 0; i < bytes.length; i++)
                bytes[i] ^= ownKey;
            out.write(bytes);
            out.flush();
        }
        socket.close();
    }

    /** The first "Da6A" or masked separator: its position (-1 when none) and length. */
    private static int[] separator(String buffer)
    {
        for(int i = 0; i + 4 <= buffer.length(); i++)
        {
            if(buffer.startsWith("Da6A", i))
                return new int[] { i, 4 };
            if(i + 6 <= buffer.length() && buffer.charAt(i) == '.' && buffer.startsWith(xor("Da6A", buffer.charAt(i + 1)), i + 2))
                return new int[] { i, 6 };
        }
        return new int[] { -1, 0 };
    }

    private static String xor(String text, int mask)
    {
        StringBuilder result = new StringBuilder();
        for(char c : text.toCharArray())
            result.append((char) (c ^ mask));
        return result.toString();
    }

    /** "SIP/2.0 200 OK" with the request's Via, From, To, Call-ID and CSeq; responses get no answer. */
    private static String answer(String request)
    {
        // Any request gets a 200 OK here, ACK included, while SIP sends no response to an ACK;
        // only text starting with "SIP/2.0" (a response) is left unanswered.
        if(request.startsWith("SIP/2.0"))
            return "";
        StringBuilder response = new StringBuilder("SIP/2.0 200 OK\r\n");
        for(String line : request.substring(0, request.indexOf("\r\n\r\n") + 2).split("\r\n"))
        {
            String name = line.split(":", 2)[0].trim().toLowerCase();
            // The To header is copied as it stands, so the 200 OK carries no To tag when the
            // request had none, unlike a SIP server, which adds one.
            if(name.matches("via|v|from|f|to|t|call-id|i|cseq"))
                response.append(line).append("\r\n");
        }
        return response.append("Content-Length: 0\r\n\r\n").toString();
    }

    private void proxy(Socket socket, String request) throws Exception
    {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        byte[] chunk = new byte[4096];
        int len;
        while(!request.contains("\r\n\r\n") && (len = in.read(chunk)) > 0)
            request += new String(chunk, 0, len, StandardCharsets.ISO_8859_1);
        String target = request.split(" ")[1];
        Matcher header = Pattern.compile("(?im)^proxy-authorization:\\s*(\\S+)\\s+(.*)$").matcher(request);
        boolean ok = false;
        if(header.find() && !digest && header.group(1).equalsIgnoreCase("Basic"))
            ok = header.group(2).trim().equals(Base64.getEncoder().encodeToString(latin(user + ":" + password)));
        else if(header.reset().find() && digest && header.group(1).equalsIgnoreCase("Digest"))
        {
            HashMap<String, String> p = new HashMap<String, String>();
            Matcher m = Pattern.compile("([\\w-]+)=(\"([^\"]*)\"|[^\\s,]+)").matcher(header.group(2));
            while(m.find())
                p.put(m.group(1).toLowerCase(), m.group(3) != null ? m.group(3) : m.group(2));
            String ha1 = md5(user + ":" + p.get("realm") + ":" + password);
            String ha2 = md5("CONNECT:" + target);
            String expected = p.containsKey("qop")
                    ? md5(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + p.get("qop") + ":" + ha2)
                    : md5(ha1 + ":" + p.get("nonce") + ":" + ha2);
            ok = nonces.contains(p.get("nonce")) && user.equals(p.get("username")) && target.equals(p.get("uri")) && expected.equals(p.get("response"));
        }
        if(!ok)
        {
            String nonce = Long.toHexString(random.nextLong());
            nonces.add(nonce);
            out.write(latin("HTTP/1.0 407 Proxy Authentication Required\r\nProxy-Authenticate: "
                    + (digest ? "Digest realm=\"peer\", nonce=\"" + nonce + "\", qop=\"auth\"" : "Basic realm=\"peer\"")
                    + "\r\nContent-Length: 0\r\n\r\n"));
            out.flush();
            socket.close();
            return;
        }
        int colon = target.lastIndexOf(':');
        Socket next = new Socket(target.substring(0, colon), Integer.parseInt(target.substring(colon + 1)));
        out.write(latin("HTTP/1.0 200 Connection established\r\n\r\n"));
        out.flush();
        thread(() -> next.getInputStream().transferTo(out));
        in.transferTo(next.getOutputStream());
        next.close();
    }

    private static byte[] latin(String text)
    {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String md5(String text) throws Exception
    {
        return String.format("%032x", new java.math.BigInteger(1, MessageDigest.getInstance("MD5").digest(latin(text))));
    }
}
