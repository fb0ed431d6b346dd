/*
 * Robolectric tests for the Worker DNS tasks, answered by a local DnsServer. A and SRV lookups
 * fill the worker's resultText and ApiServer's last result, and a failure gives "-". The general
 * lookup task replaces a changed server address and restarts signaling only outside the back-off
 * and outside a call. setUp points dnsjava at the local server through the dns.server property and
 * refreshes its resolver config and default lookup. tearDown undoes this and resets the static
 * serverAddressChanged flag so that tests cannot leak into each other.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.ResolverConfig;

import servers.DnsServer;

@RunWith(RobolectricTestRunner.class)
public class DnsTasksTest
{
    private ApiServer api;
    private DnsServer dns;

    @Before
    public void setUp() throws Exception
    {
        dns = new DnsServer();
        System.setProperty("dns.server", "127.0.0.1:" + dns.port);
        ResolverConfig.refresh();
        Lookup.refreshDefault();
        api = new ApiServer(RuntimeEnvironment.getApplication());
        api.dnsMode = 1;
    }

    @After
    public void tearDown()
    {
        dns.close();
        System.clearProperty("dns.server");
        ResolverConfig.refresh();
        Lookup.refreshDefault();
        ApiServer.serverAddressChanged = false;
    }

    private Worker run(int task, String name, String text) throws InterruptedException
    {
        // Every task uses port 5060. The join waits at most 20 s, and the worker is returned
        // unchecked so each test can read its result.
        Worker worker = new Worker(api, task, name, text, 5060);
        worker.join(20000);
        return worker;
    }

    @Test
    public void aLookupFillsTheResult() throws Exception
    {
        dns.addA("sip.test", "192.0.2.10");
        Worker worker = run(Worker.MATASK_DNSLOOKUP_A, "sip.test", "");
        assertEquals("192.0.2.10", worker.resultText);
        assertEquals("192.0.2.10", api.lastAResult);
        // A finished lookup leaves no name pending.
        assertEquals("", api.pendingLookups);
    }

    @Test
    public void srvLookupGivesTheBestRecord() throws Exception
    {
        dns.addSrv("_sip._udp.sip.test", 20, 90, 5070, "backup.sip.test");
        dns.addSrv("_sip._udp.sip.test", 10, 5, 5080, "low.sip.test");
        dns.addSrv("_sip._udp.sip.test", 10, 60, 5060, "main.sip.test");
        // Priority 10 beats 20, and between the two priority-10 records weight 60 wins over weight
        // 5, so main.sip.test:5060 is expected.
        Worker worker = run(Worker.MATASK_DNSLOOKUP_SRV, "_sip._udp.sip.test", "");
        assertEquals("main.sip.test:5060", worker.resultText);
        assertEquals("main.sip.test:5060", api.lastSrvResult);
    }

    @Test
    public void failedLookupGivesDash() throws Exception
    {
        // A name the server doesn't know gives "-" for both lookup kinds, even with the "forced"
        // text.
        assertEquals("-", run(Worker.MATASK_DNSLOOKUP_A, "missing.test", "forced").resultText);
        assertEquals("-", api.lastAResult);
        run(Worker.MATASK_DNSLOOKUP_SRV, "_sip._udp.missing.test", "");
        assertEquals("-", api.lastSrvResult);
    }

    @Test
    public void changedAnswerSwapsTheServerAndRestartsOnce() throws Exception
    {
        dns.addA("sip.test", "192.0.2.20");
        api.sipEngine.host = "sip.test";
        api.sipEngine.serverAddress = "192.0.2.10:5060";
        api.registered = true;
        api.setConnectionState(true);
        run(Worker.MATASK_DNSLOOKUP_G, "sip.test", "a");
        assertEquals("192.0.2.20:5060", api.sipEngine.serverAddress);
        assertFalse(api.connected);
        assertEquals(1, api.signaling.restartCount);
        // the same answer again changes nothing
        run(Worker.MATASK_DNSLOOKUP_G, "sip.test", "a");
        assertEquals(1, api.signaling.restartCount);
        // ApiServer's own restart count agrees with the single restart.
        assertEquals(1L, api.restartCount);
    }

    @Test
    public void noRestartInsideTheBackOffOrDuringACall() throws Exception
    {
        dns.addA("sip.test", "192.0.2.20");
        api.sipEngine.host = "sip.test";
        api.registered = true;
        // after one restart the next one waits more than 60 s
        long[] since = { 30000L, 61000L, 61000L };
        for(int i = 0; i < 3; i++)
        {
            if(i == 1)
                api.setActiveState("call");
            if(i == 2)
                api.setIdleState("");
            api.restartCount = 1;
            // Only the time since the last restart varies between passes. The restart count and
            // server address are reset each time so that each pass starts from the same state.
            api.lastRestartTime = ApiServer.now() - since[i];
            api.sipEngine.serverAddress = "192.0.2.10:5060";
            run(Worker.MATASK_DNSLOOKUP_G, "sip.test", "a");
            assertEquals("192.0.2.20:5060", api.sipEngine.serverAddress);
            // Trace: in pass 0 the last restart was 30 s ago, inside the back-off, so the address
            // swaps but nothing restarts. Pass 1 is past 60 s but in a call, so again nothing
            // restarts. Pass 2 is idle and past 60 s, so one restart.
            assertEquals(i < 2 ? 0 : 1, api.signaling.restartCount);
        }
    }
}
