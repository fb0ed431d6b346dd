/*
 * Runs a single UDP NAT probe on its own thread. It binds an even local port and, if enabled,
 * waits for Mediaench to initialise. It then sends one probe packet to one or two servers per
 * round and reads text answers that give the public address and port seen for the socket. The
 * answers are compared with each other, with the bound port and with the session's known external
 * address. From this it sets natMatch, the external address fields and natFlag, and reports
 * progress through natPhase, natStatus and step-numbered error logs.
 */
package app.audio;

import android.os.SystemClock;

import com.mizuvoip.mizudroid.sipstack.Mediaench;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import util.Keys;

public final class NatChecker extends Thread
{
 
    /**
     * Shared ApiServer that receives every result and log line; the thread only reads and writes
     * its fields and never owns it.
     */
    public ApiServer session=null;
    /**
     * Set by terminate from another thread; detectNat reads it between binds, sends and receives
     * so it can stop early.
     */
    public boolean stopped=false;
    /**
     * Also used by terminate, which closes it so that a receive blocked for up to 1200 ms returns
     * at once.
     */
    public DatagramSocket socket=null;

    /**
     * Forwards a log line when the level is 0 or 1, or at most session.logLevel, with a fixed
     * suffix added through Keys.addSuffix; when there is no session, nothing is logged.
     */
    public final void log(int level, String event)
    {
        if(session!=null && (level<=1 || level<=session.logLevel))
        {
            session.log(level, Keys.addSuffix(event, " [stun natcheck]"), false);
        }
    }            

    /**
     * Does one full detection pass. natStartTime holds the elapsed-realtime start while detectNat
     * runs and is set to 1 afterwards. natThread is cleared so the session can start a new
     * checker; any throwable is swallowed, so the thread always ends quietly.
     */
    @Override
    public final void run()
    {
        try
        {
            session.setNatState("natcheck");
            if(session!=null) session.natStartTime=SystemClock.elapsedRealtime();
            detectNat();
            if(session!=null) {
                session.natStartTime=1;
                session.natThread=null;
            }
        }
        catch(Throwable ex)
        {
        }
    }

    /**
     * Only names the thread and keeps the session; nothing runs until start() calls run.
     */
    public NatChecker(ApiServer ses)
    {
        setName("Natcheck");
        session=ses;
    }
    
    /**
     * Binds the socket, does the optional Mediaench wait, then runs up to five send/receive
     * rounds. Each stage writes step first, so the catch log shows where a throwable came from.
     * The finally block always closes the socket, and ok decides at the end whether natStatus is
     * reset to -12.
     */
    public final void detectNat()
    {
        int portMode=0;
        int port = 0;
    // false while a failure has to reset the nat status
    boolean ok = true;
    int step=0;  
    try
    {
    DatagramPacket receivePacket = null;
    byte sendBuf[]= null;
    String preHost="";
    String preExt="";
    InetAddress ia=null;
    long stime=0;
    String resp="";
    String eip="";
    int pt=0;
    
        
        
        socket=null;
        step=1;
        // natPhase is 1 while probing, 3 if no port could be bound and 2 when the rounds end
        // normally.
        session.natPhase=1;
        
        // pick the local port to bind; portMode tells where it came from
        if(session.useFixedPort==true)
        {
            port=session.randomPort(10000,20000);
            portMode=1;
        }
        else
        {
            port=session.localPort;
            // Falls back through localPortAlt, savedPort, localPort again, mappedPort and
            // externalPort, then a random port. portMode records which source won, from 1 to 10,
            // and is only used in the bind log lines.
            if(port<=70 || port==16100) 
            {
                port=session.localPortAlt;
                if(port>70)
                {
                    portMode=3;
                }
                else
                {
                    port=session.savedPort;
                    if(port>1024) 
                    {
                        portMode=4;
                    }
                    else
                    {
                        port=session.localPort;
                        if(port<=0 || port==16100) 
                        {
                            port=session.localPortAlt;
                            if(port<=0)
                            {
                                port=session.mappedPort;
                                if(port<=0) 
                                {
                                    port=session.externalPort;
                                    if(port<=0)
                                    {
                                        port=session.randomPort(session.useHighPortRange==false && ApiServer.restrictedPorts==false?10000:10000,session.useHighPortRange==false && ApiServer.restrictedPorts==false?20000:63000);if(port%2!=0) port++;
                                        portMode=session.useHighPortRange==false && ApiServer.restrictedPorts==false?10:9;
                                    }
                                    else
                                    {
                                        portMode=8;
                                    }
                                }
                                else
                                {
                                    portMode=7;
                                }
                            }
                            else
                            {
                                portMode=6;
                            }
                        }
                        else
                        {
                            portMode=5;
                        }
                    }
                }                    
            }
            else
            {
                portMode=2;
            }
        }
        
        // RTP-style even ports are kept: an odd candidate is raised by one, so for example 10001
        // becomes 10002.
        if(port%2!=0) port++;
        
        step=2;  
        session.natStatus=-12;
        
        boolean bound=false;
        boolean retried=false;
        // Tries up to 15 even ports starting at port. For a start of 10002, it tries 10002, 10004
        // and so on up to 10030, and keeps the first that binds. During the attempt natStatus
        // holds the port being tried.
        for(int i=port;i<port+30;i+=2)
        {
            try
            {
                session.natStatus=i;
                socket=new DatagramSocket(i);
                if(i==port) socket.setReuseAddress(true);
                if(session.logLevel>=3) log(3, "EVENT,udp nat bind to port "+ApiServer.toText(i)+" (byf: "+ApiServer.toText(portMode)+")" );
                port=i;
                bound=true;
                break;
            }
            catch(final Throwable se)
            {
                if(session.logLevel>=3) session.log(3,"udp nat bind ("+ApiServer.toText(i)+"/"+ApiServer.toText(portMode)+")", se);
                retried=true;
                // terminate during a bind failure stops the search; bound stays false and the
                // method returns below.
                if(stopped)
                {
                    break;
                }                    
            }
        }
        if(retried && bound && session.logLevel>=3)
        {
            log(3, "EVENT,udp nat bind succ to port "+ApiServer.toText(port)+" (byf: "+ApiServer.toText(portMode)+")" );
        }
        
        // No port could be bound: the socket is dropped and natPhase 3 marks the failure before
        // any probe is sent.
        if(bound==false)
        {
            socket=null;
            session.natPhase=3;
            session.natStatus=-12;
            return;
        }
                
        // The bound port becomes the session's active port and is saved, so the savedPort fallback
        // can reuse it next time.
        if(port>0)
        {
            session.activePort=port;
            session.savedPort=port;
        }
        ok=false;
        
        step=4;    

        try
        {
            // The optional Mediaench step is inside its own try; any failure is logged with its
            // step number and probing goes on.
            if(ApiServer.mediaenchMode>0 && session.canUseMediaench())
            {
                step=5;
                long waitStart;
                int lastCount = 0, waitTimeout = 0;

                waitStart=ApiServer.now();
                if(session.mediaench==null) session.mediaench=new Mediaench(session,0,true);
                // Stored fail count: 0 resets after a good result, and it rises by one per failure
                // but stops at 7. A value of 17 or more clears mediaenchTimeout and skips the
                // wait.
                lastCount=session.getStoredInt("stat_mediaenchfailcount", 0);
                if(lastCount>=17)
                {
                    session.mediaenchTimeout=0;
                }
                waitTimeout=session.mediaenchTimeout;
    
                step=6;
                if(waitTimeout>0)
                {
                    // Waits only while fewer than 4 failures are stored. The loop polls every 100
                    // ms for waitTimeout/100 rounds; for example, 3000 ms gives 30 rounds. It ends
                    // early when the elapsed time passes mediaenchTimeout, when mediaench.c
                    // reaches 2, or when pause returns false.
                    if(lastCount<4)
                    {
                        int i=0;
                        boolean logWait=true;
                        
                        for(i=0;i<waitTimeout/100;i++)
                        {                           
    
                            if(ApiServer.now()-waitStart>session.mediaenchTimeout) break;
                            
                            if(session.mediaench.c>=2)
                            {
                                break;
                            }    
                            if(logWait==true)
                            {
                                if(session.logLevel>=4)
                                {
                                    log(4, "EVENT,waiting for mediaench to load and init" );
                                }
                                logWait=false;
                            }    
                            if(!ApiServer.pause(100)) break;
                        }
                    }
                }    
                
                step=7;
                // A value of 5 or more counts as success and clears the stored fail count;
                // anything lower adds one to it, while the count is below 7.
                if(session.mediaench.c>=5)
                {
                    if(session.logLevel>=4)
                    {
                        log(4, "EVENT,mediaench upnp ok "+ApiServer.toText(session.mediaench.c)+" "+ApiServer.toText(-1) );
                    }
                    if(lastCount>0)
                    {
                        session.putStoredInt("stat_mediaenchfailcount", 0);
                    }    
                }        
                else
                {
                    if(session.logLevel>=4)
                    {
                        log(4, "EVENT,mediaench upnp fail "+ApiServer.toText(session.mediaench.c)+" "+ApiServer.toText(-1) );
                    }
                    if(lastCount<7)
                    {
                        session.putStoredInt("stat_mediaenchfailcount", lastCount+1);
                    }    
                }    
            }
        }
        catch(final Throwable se)
        {
            session.log(2,"upnp nat inin ("+ApiServer.toText(step)+")", se);
        }
                
        step=8;    
        
        // a failed probe setup leaves the nat status as it is
        ok=true;
        // A single probe buffer is built once and reused for every send; the 1600-byte receive
        // buffer is allowed 1200 ms per receive.
        sendBuf=ApiServer.buildProbe("GG2");
        receivePacket=new DatagramPacket(new byte[1600],1600);
        // stime marks the start of probing for the 5 s and 10 s limits checked after each receive.
        stime=ApiServer.now();
        socket.setSoTimeout(1200);
        ok=false;
        
        // With no configured server, the name is built from regionCode and resolved; if that gives
        // no valid IP, a fixed literal address is used instead.
        if(session.stunServer.length()<1)
        {
            session.stunServer=session.resolveHost("mnt."+session.regionCode);
            
            if(session.isValidIp(session.stunServer)==false)
            {
                session.stunServer="203.0.113.180";
            }    
        }

        step=9;
        preHost="";
        preExt="";
        
        // At most five rounds. Each round sends the probe and then waits for one answer, which may
        // confirm, replace or reject the previous round's answer.
        for(int i=0;i<5;i++)
        {
            step=10;
            if(stopped) break;
            
            boolean srvSent=false;
            // Explicit servers are used when stunHost1 is set. A host:port value is split once,
            // and the static fields are overwritten, so later rounds and later checkers send to
            // the plain host and the resolved port.
            if(ApiServer.stunHost1.length()>1)
            {
                step=11;
                if(session.isHostName(ApiServer.stunHost1)) {
                  ApiServer.stunPort1 = session.resolveHostPort(ApiServer.stunHost1, ApiServer.stunPort1);
                  ApiServer.stunHost1 = session.hostOnly(ApiServer.stunHost1);
                }
                
                socket.send(new DatagramPacket(sendBuf, sendBuf.length, InetAddress.getByName(ApiServer.stunHost1), ApiServer.stunPort1));
                step=12;
                if(ApiServer.stunHost2.length()>1)
                {
                    if(session.isHostName(ApiServer.stunHost2)){
                      ApiServer.stunPort2 = session.resolveHostPort(ApiServer.stunHost2, ApiServer.stunPort2);
                      ApiServer.stunHost2 = session.hostOnly(ApiServer.stunHost2);
                    }
                    socket.send(new DatagramPacket(sendBuf, sendBuf.length, InetAddress.getByName(ApiServer.stunHost2), ApiServer.stunPort2));
                    step=13;
                }
            }
            else
            {
                step=14;
                eip=session.stunServer;
                eip = session.resolveHost(eip);
                if(stopped) break;
                step=1401;
                if(session.isValidIp(eip)==false)
                {
                    eip="203.0.113.180";
                }
                    
                step=1402;
                srvSent=false;
                // Sends to the primary server on stunPort1 unless preHost already equals the
                // session's stunServer value.
                if(!preHost.equals(session.stunServer))
                {
                    step=1408;
                    ia=InetAddress.getByName(eip);
                    if(ia!=null)
                    {
                        step=1409;
                        socket.send(new DatagramPacket(sendBuf, sendBuf.length, ia, ApiServer.stunPort1));
                        srvSent=true;
                    }    
                    else
                    {
                        step=1423;
                    }
                }
                step=1403;
                String stun2Ip=session.resolveHost("stun2.server.example");
                if(stopped) break;
                step=1404;
                if(session.isValidIp(stun2Ip)==false)
                {
                    stun2Ip="203.0.113.179";
                }
                step=1405;
                // Sends to the second server on stunPort2 unless preHost equals its fallback
                // literal. In that case, from the third round on (i > 1), the primary address is
                // probed again on stunPort2.
                if(!preHost.equals("203.0.113.179"))
                {
                    step=1406;
                    ia=InetAddress.getByName(stun2Ip);
                    if(ia!=null)
                    {
                        step=1410;
                        socket.send(new DatagramPacket(sendBuf, sendBuf.length, ia, ApiServer.stunPort2));
                        srvSent=true;
                    }
                    else
                    {
                        step=1421;
                    }        
                }   
                else
                {
                    if(i>1)
                    {
                        if(!preHost.equals("203.0.113.180"))
                        {
                            step=1407;
                            ia=InetAddress.getByName(eip);
                            if(ia!=null)
                            {
                                step=1411;
                                socket.send(new DatagramPacket(sendBuf, sendBuf.length, ia, ApiServer.stunPort2));
                                srvSent=true;
                            } 
                            else
                            {
                                step=1422;
                            }        
                        }
                    }    
                }
                    
                step=15;
                // Nothing was sent this round, so waiting for an answer would be pointless and the
                // rounds end.
                if(srvSent==false) break;
            }

            if(stopped) break;
            DatagramPacket rpack=null;
            // A timeout or a close by terminate only ends this receive. The packet then keeps its
            // full 1600-byte length, which the length check below skips as too long.
            try
            {
                rpack=new DatagramPacket(receivePacket.getData(), receivePacket.getLength());
                socket.receive(rpack);
            }
            catch(Throwable e0)
            {
            }
            
            step=16;
            if(stopped) break;
            // abortNat from the session, or 10 s since the first send, ends all rounds whatever
            // was received.
            if(session.abortNat==true || ApiServer.now()-stime>10000) break;
            if(rpack!=null)
            {
                step=17;
                if(rpack.getLength()>0)
                {
                    session.lastPacketTime=ApiServer.now();
                    session.missedCount=0;
                }    
                // Over 1550 bytes covers both oversized datagrams and receives that got no data;
                // the round is skipped without parsing.
                if(rpack.getLength()>1550) continue;
                // An empty datagram is retried after 1 ms until 5 s have passed since the first
                // send.
                if(rpack.getLength()<1)
                {
                    if(ApiServer.now()-stime>5000) break;
                    ApiServer.pause(1);
                    continue;
                }
                
                step=18;
                // Any non-empty answer counts as a reply, so natStatus is not reset at the end
                // even if the answer is rejected later.
                ok=true;
                String srvIp=session.ipOf(rpack.getAddress());
                int srvPort=rpack.getPort();
                resp=ApiServer.bytesToString(rpack.getData(),0,rpack.getLength());
                
                step=19;
                int pos=resp.indexOf(" is ");
                if(pos>0)
                {
                    step=20;
                    resp=resp.substring(pos+4);
                    eip=resp.substring(0,resp.indexOf(':'));
                    String ptText=resp.substring(resp.indexOf(':')+1,resp.indexOf(';'));
                    
                    step=21;
                    // An optional part between ";k1= " and ";k2=" is decrypted and split at '-'. A
                    // year strictly between 2020 and 2070 and a month from 0 to 13 update
                    // serverYear and serverMonth, and set nextTime 5 to 186 seconds ahead. A
                    // missing month defaults to 99, which fails the check; any parsing error is
                    // ignored.
                    int p2=resp.indexOf(";k1= ");
                    if(p2>0)
                    {
                        try
                        {
                            String t=resp.substring(p2+5,resp.indexOf(";k2="));
                            t=session.decryptPayload(t);
                            
                            int new_serverYear=ApiServer.parseInt(t.substring(0,t.indexOf('-')),0);
                            int new_serverMonth=ApiServer.parseInt(t.substring(t.indexOf('-')+1),99);
                            if(new_serverYear>2020 && new_serverYear<2070 && new_serverMonth>=0 && new_serverMonth<14)
                            {
                                session.serverYear=new_serverYear;
                                session.serverMonth=new_serverMonth;
                                
                                try {
                                    session.nextTime=ApiServer.now()+session.randomSeconds(5,186)*1000;
                                }
                                catch(Throwable e)
                                {
                                }
                            }
                        }
                        catch(Throwable e3)
                        {
                        }
                    }

                    step=22;
                    eip=session.getIpPart(eip,10);
                    pt=ApiServer.parseInt(ptText,0);
                    
                    step=23;
                    // Answers with no port, a short, invalid, private or reserved address are
                    // ignored and the next round is tried.
                    if(pt<=0 || eip.length()<=3 || session.isValidIp(eip)==false || session.isPrivate(eip)==true || session.isReserved(eip)==true) continue;
                    step=24;
                    session.stunExternalIp=eip;
                    session.stunExternalPort=pt;
                    session.setExternal(eip);
                    if(session.logLevel>=6)
                    {
                        log(6, "EVENT,stun answer received for local: "+session.formatAddr(session.getLocalAddress(), port)+" as extern: "+session.formatAddr(eip,pt)+" from server: "+session.formatAddr(srvIp, srvPort));
                    }
                    else if(session.logLevel>=5)
                    {
                        log(5, "EVENT,stun answer received for local: "+session.formatAddr(session.getLocalAddress(), port)+" as extern: "+session.formatAddr(eip,pt)+" from server port: "+ApiServer.toText(srvPort));
                    }

                    step=25;
                    // With natType 0 or less, or natType 1 or 3 and a mapped port that differs
                    // from the bound port, detection stops here. A changed port clears natMatch
                    // and lowers natFlag from 1 to 0; an unchanged port under natType 0 or less
                    // just logs the skip.
                    if(ApiServer.natType<=0 || (ApiServer.natType!=2 && ApiServer.natType<4 && pt!=port))
                    {
                        if(pt!=port)
                        {
                            if(session.logLevel>=3)
                            {
                                log(3, "EVENT,udp nat not simmetric. local: "+session.formatAddr(session.getLocalAddress(), port)+" public: "+session.formatAddr(eip,pt)+" oldchanged: "+session.formatAddr(session.externalIp,session.externalPort));
                            }
                            session.natMatch=0;
                            if(ApiServer.natFlag==1) ApiServer.natFlag=0;
                            break;
                        }
                        if(session.logLevel>=3)
                        {
                            log(3, "EVENT,udp nat skip stun detect");
                        }
                        break;
                    }

                    step=26;
                    // The answer repeats the known external address. natMatch becomes 2 if a
                    // different earlier server gave the same mapping and either the port is kept
                    // or natType is 2; it becomes 2 if natType is 3 with the port kept, and 1 if
                    // natType is 4 or more. The rounds go on.
                    if((pt==session.externalPort) && eip.equalsIgnoreCase(session.externalIp))
                    {
                        if((pt==port && preHost.length()>0 && !preHost.equals(srvIp) && preExt.equals(session.formatAddr(eip,pt))) || (ApiServer.natType==2 && preHost.length()>0 && !preHost.equals(srvIp) && preExt.equals(session.formatAddr(eip,pt))))
                        {
                            session.natMatch=2;
                        }
                        else if(ApiServer.natType==3 && pt==port)
                        {
                            session.natMatch=2;
                        }
                        else if(ApiServer.natType>=4)
                        {
                            session.natMatch=1;
                        }
                        if(session.logLevel>=3)
                        {
                            log(3, "EVENT,stun addr is same as already changed addr: "+session.formatAddr(session.externalIp,session.externalPort)+" match: "+ApiServer.toText(session.natMatch));
                        }
                    }
                    else if(ApiServer.natType>=3 || (preHost.length()>0 && !preHost.equals(srvIp) && preExt.equals(session.formatAddr(eip,pt))))
                    {
                        // Reached for natType 3 or more, or when a second, different server
                        // confirmed the same mapping. The external IP and port are filled only
                        // while they look unset (shorter than 3 characters, or below 3). The
                        // rounds end with natMatch 1, or 2 when confirmed.
                        step=27;
                        if(session.externalIp.length()<3)
                        {
                            session.natPublicIp=eip;
                            session.externalIp=eip;
                        }
                        if(session.externalPort<3 && (ApiServer.natType==2 || ApiServer.natType>=4 || port==session.localPort))                      
                        {                                       
                            session.natPublicPort=pt;
                            session.externalPort=pt;                                             
                        }    
                        
                        if(eip.equalsIgnoreCase(session.externalIp))
                        {
                            session.natMatch=1;
                            if((pt==port || session.externalPort==pt) && preHost.length()>0 && !preHost.equals(srvIp) && preExt.equals(session.formatAddr(eip,pt)))
                            {
                                session.natMatch=2;
                            }
                        }
                        // Without a fixed port, the bound port is remembered as mappedPort, which
                        // the port fallback chain tries before externalPort.
                        if(!session.useFixedPort) session.mappedPort=port;
                        step=28;
                        // setExternal is called first with the bare IP and then with ip:port.
                        session.setExternal(eip);           
                        session.setExternal(session.formatAddr(eip,pt));           

                        if(session.logLevel>=3)
                        {
                            log(3, "EVENT,udp nat detected public: "+session.formatAddr(eip,pt)+" match: "+ApiServer.toText(session.natMatch)+" private: "+session.formatAddr(session.getLocalAddress(), port)+" public: "+session.formatAddr(session.externalIp,session.externalPort) );
                        }
                        break;
                    }
                    else if(ApiServer.natType>=4)
                    {
                        step=29;
                        if(session.externalIp.length()<4)
                        {
                            session.natPublicIp=eip;
                            session.externalIp=eip;
                            session.setExternal(eip);
                        }
                        if(ApiServer.natType>=5)
                        {
                            if(session.externalPort<4)
                            {
                                session.natPublicPort=pt;
                                session.externalPort=pt;
                            }
                        }
                        if(eip.equalsIgnoreCase(session.externalIp))
                        {
                            session.natMatch=1;
                        }
                    }
                    else if(preExt.length()>0 && !preExt.equals(session.formatAddr(eip,pt)))
                    {
                        step=30;
                        if(session.logLevel>=3)
                        {
                            log(3, "EVENT,udp nat not stable. local: "+session.formatAddr(session.getLocalAddress(), port)+" public: "+session.formatAddr(eip,pt)+" oldchanged: "+session.formatAddr(session.externalIp,session.externalPort) );
                        }
                        session.natMatch=0;
                        if(ApiServer.natFlag==1) ApiServer.natFlag=0;
                        break;
                    }

                    // remember this answer to compare it with the next server's one
                    step=31;
                    // preExt is in the formatAddr form used by every comparison above, and preHost
                    // holds the answering IP, so the next answer can be checked as coming from
                    // another server.
                    preExt=session.formatAddr(eip,pt);
                    if(session.logLevel>=3)
                    {
                        log(3, "EVENT,udp nat from first server "+preExt);
                    }
                    preHost=srvIp;
                }        
            }
        } 
        
        // Reached after five rounds or any break: natPhase 2 marks the end and natStatus goes back
        // to -12.
        session.natPhase=2;
        session.natStatus=-12;
            
    }
    catch(final Throwable se)
    {
        // The step value shows which stage threw. If the error did not come from terminate and its
        // message contains that fragment, the session's accessDenied flag is set.
        if(session!=null) session.log(2,"udp nat in ("+ApiServer.toText(step)+") ", se);
        if(stopped==false && session!=null) {
         if(se.getMessage()!=null && se.getMessage().indexOf("cess deni")>0){ session.accessDenied=true; }
        }
    }               
    finally
    {                        
        // Always closes and clears the socket, so terminate called later finds null and does
        // nothing.
        try
        {
            if (socket!=null)
            {
                socket.close();
                socket=null;
            }
        } 
        catch(final Throwable se)
        {     
            if(session!=null) session.log(2,"udp nat ex ", se);
        }
    }    
    // ok is false only when binding succeeded and then no non-empty answer arrived, or the probe
    // setup threw; in those cases natStatus is forced back to -12.
    if(!ok)
    {
        try 
        {
         if(session!=null) session.natStatus=-12;
        } 
        catch(Throwable e2) 
        {
        }
    }
    }
    
    /**
     * Can be called from any thread. Setting stopped before closing the socket makes a blocked
     * receive return with the stop already visible, and every exception is swallowed.
     */
    public final void terminate()
    {
        try
        {
            stopped=true;        
            if(socket!=null)
            {
                log(5, "EVENT,udp nat terminated" );
                try {socket.close();} catch (Throwable e) {}
                socket=null;
            }
        } 
        catch(Throwable e0)
        {
        }
    }
    
}
