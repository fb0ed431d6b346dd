// Stand-in for a DNS server, used by the DNS lookup tasks through dnsjava. It answers A and SRV
// queries (and ANY) on 127.0.0.1 from the records given to addA and addSrv; a name it holds no
// record for gets NXDOMAIN, a name it holds but not of the asked type gets an empty answer.
package servers;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.Address;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

public final class DnsServer extends UdpServer
{
    private final List<Record> records=new CopyOnWriteArrayList<>();

    /** Binds an ephemeral UDP port on 127.0.0.1 and starts answering. */
    public DnsServer() throws IOException
    {
        super(InetAddress.getLoopbackAddress().getHostAddress(), "DnsServer");
        start();
    }

    public final void addA(String name, String ip) throws IOException
    {
        records.add(new ARecord(Name.fromString(name, Name.root), DClass.IN, 60, Address.getByAddress(ip)));
    }

    public final void addSrv(String name, int priority, int weight, int port, String target) throws IOException
    {
        records.add(new SRVRecord(Name.fromString(name, Name.root), DClass.IN, 60, priority, weight, port, Name.fromString(target, Name.root)));
    }

    @Override
    protected byte[] answer(byte[] data, int length, DatagramPacket from) throws IOException
    {
        return answer(new Message(Arrays.copyOf(data, length))).toWire();
    }

    private Message answer(Message query)
    {
        Message response=new Message(query.getHeader().getID());
        response.getHeader().setFlag(Flags.QR);
        response.getHeader().setFlag(Flags.AA);
        if(query.getHeader().getFlag(Flags.RD)) response.getHeader().setFlag(Flags.RD);
        Record question=query.getQuestion();
        if(question==null)
        {
            response.getHeader().setRcode(Rcode.FORMERR);
            return response;
        }
        response.addRecord(question, Section.QUESTION);
        boolean known=false;
        for(Record record : records)
        {
            if(!record.getName().equals(question.getName())) continue;
            known=true;
            if(question.getType()==record.getType() || question.getType()==Type.ANY) response.addRecord(record, Section.ANSWER);
        }
        if(!known) response.getHeader().setRcode(Rcode.NXDOMAIN);
        return response;
    }
}
