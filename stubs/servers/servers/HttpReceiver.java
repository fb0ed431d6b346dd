// Stand-in for the recording-upload and API web server that HttpFileUploadThread and the HTTP
// tasks talk to. A multipart/form-data POST has each file part stored in files under the
// filename it was sent with, and is answered "OK stored" plus " <filename> <bytes>" per file.
// A request whose query or body holds contacts=a,b,c is answered with "name:status" entries,
// comma separated, for the names found in users (for example "a:1,c:1"; empty when none is
// known). Any other request is answered "OK <method> <path?query>", followed by " <body>" when
// it has one. When status is above 0 every answer carries that status instead of 200 (uploads
// are still stored); below 0, the connection is closed unanswered. Plain HTTP, or HTTPS when
// built with an SSLContext. Bodies may come with Content-Length or chunked.
package servers;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

public final class HttpReceiver extends Thread
{
    public final ServerSocket server;
    public final int port;
    // uploaded files by the filename of their part
    public final Map<String, byte[]> files=new ConcurrentHashMap<>();
    // names the server knows, with the status text reported for each
    public final Map<String, String> users=new ConcurrentHashMap<>();
    // headers of the last request, names in lower case
    public volatile Map<String, String> headers=new ConcurrentHashMap<>();
    // request target (path and query) of the last request
    public volatile String lastPath="";
    // when above 0, answered instead of 200; below 0, no answer
    public volatile int status=0;

    public HttpReceiver() throws IOException
    {
        this(null);
    }

    /** Listens on an ephemeral port of 127.0.0.1, with TLS when ssl is not null. */
    public HttpReceiver(SSLContext ssl) throws IOException
    {
        InetAddress local=InetAddress.getLoopbackAddress();
        server=ssl==null?new ServerSocket(0, 50, local):ssl.getServerSocketFactory().createServerSocket(0, 50, local);
        port=server.getLocalPort();
        setName("HttpReceiver");
        setDaemon(true);
        start();
    }

    @Override
    public final void run()
    {
        while(!server.isClosed())
        {
            try(Socket s=server.accept())
            {
                s.setSoTimeout(10000);
                handle(new BufferedInputStream(s.getInputStream()), s.getOutputStream());
            }
            catch(IOException e)
            {
                // a failed connection is dropped; a closed server ends the loop
            }
        }
    }

    private void handle(InputStream in, OutputStream out) throws IOException
    {
        in.mark(1);
        int first=in.read();
        // not an HTTP request line (for example a TLS hello on the plain port): close at once
        if(first<'A' || first>'Z') return;
        in.reset();
        String[] request=readLine(in).split(" ");
        if(request.length<3) return;
        Map<String, String> head=new ConcurrentHashMap<>();
        for(String line=readLine(in);line.length()>0;line=readLine(in))
        {
            int colon=line.indexOf(':');
            if(colon>0) head.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon+1).trim());
        }
        byte[] body;
        if("chunked".equalsIgnoreCase(head.get("transfer-encoding")))
        {
            ByteArrayOutputStream data=new ByteArrayOutputStream();
            for(int size=chunkSize(in);size>0;size=chunkSize(in))
            {
                data.write(in.readNBytes(size));
                readLine(in);
            }
            while(readLine(in).length()>0) { }
            body=data.toByteArray();
        }
        else
        {
            body=in.readNBytes(Integer.parseInt(head.getOrDefault("content-length", "0")));
        }
        headers=head;
        lastPath=request[1];

        String text=new String(body, StandardCharsets.ISO_8859_1);
        String type=head.getOrDefault("content-type", "");
        String answer;
        if(type.startsWith("multipart/form-data") && type.contains("boundary="))
        {
            answer=storeParts(text, "--"+type.substring(type.indexOf("boundary=")+9).replace("\"", ""));
        }
        else if((request[1]+"&"+text).contains("contacts="))
        {
            answer=contacts(request[1]+"&"+text);
        }
        else
        {
            answer="OK "+request[0]+" "+request[1]+(body.length>0?" "+new String(body, StandardCharsets.UTF_8):"");
        }
        if(status<0) return;
        int code=status>0?status:200;
        byte[] payload=answer.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 "+code+(code==200?" OK":" Error")+"\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Length: "
            +payload.length+"\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(payload);
        out.flush();
    }

    /** Stores each part that has a filename; the body text is ISO-8859-1, one char per byte. */
    private String storeParts(String body, String delimiter)
    {
        StringBuilder answer=new StringBuilder("OK stored");
        for(int start=body.indexOf(delimiter);start>=0;)
        {
            int next=body.indexOf("\r\n"+delimiter, start+delimiter.length());
            if(next<0) break;
            String part=body.substring(start+delimiter.length()+2, next);
            int split=part.indexOf("\r\n\r\n");
            int name=part.indexOf("filename=\"");
            if(split>0 && name>=0 && name<split)
            {
                String fileName=part.substring(name+10, part.indexOf('"', name+10));
                byte[] data=part.substring(split+4).getBytes(StandardCharsets.ISO_8859_1);
                files.put(fileName, data);
                answer.append(' ').append(fileName).append(' ').append(data.length);
            }
            start=next+2;
        }
        return answer.toString();
    }

    /** "name:status" for each listed name that users holds, comma separated. */
    private String contacts(String text)
    {
        String list=text.substring(text.indexOf("contacts=")+9);
        if(list.indexOf('&')>=0) list=list.substring(0, list.indexOf('&'));
        StringBuilder answer=new StringBuilder();
        for(String name : URLDecoder.decode(list, StandardCharsets.UTF_8).split(","))
        {
            name=name.trim();
            if(name.length()>0 && users.containsKey(name)) answer.append(answer.length()>0?",":"").append(name).append(':').append(users.get(name));
        }
        return answer.toString();
    }

    private static int chunkSize(InputStream in) throws IOException
    {
        return Integer.parseInt(readLine(in).split(";")[0].trim(), 16);
    }

    private static String readLine(InputStream in) throws IOException
    {
        ByteArrayOutputStream line=new ByteArrayOutputStream();
        for(int c=in.read();c>=0 && c!='\n';c=in.read())
        {
            if(c!='\r') line.write(c);
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    public final void close()
    {
        try
        {
            server.close();
        }
        catch(IOException e)
        {
        }
    }
}
