package example;

import android.content.Context;

import app.audio.ApiServer;
import app.audio.AudioDevice;
import app.audio.AudioPacket;
import app.audio.AudioSession;
import app.audio.HttpFileUploadThread;
import app.audio.Worker;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.ResolverConfig;

import servers.DnsServer;
import servers.HttpReceiver;
import servers.NatResponder;

/**
 * An example of the library's use: an app creates the engine context and runs a few jobs against
 * the stand-in servers on 127.0.0.1. It runs under Robolectric, Android's stand-in here.
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
    @Test
    public void run() throws Exception
    {
        // The Robolectric application gives ApiServer a real files directory, which becomes its
        // workDir and holds the recording written below.
        Context context = RuntimeEnvironment.getApplication();
        ApiServer api = new ApiServer(context);

        // Play path: G.711 u-law packets in, 16-bit PCM out of the AudioTrack.
        AtomicInteger played = new AtomicInteger();
        // The listener adds up the bytes of each AudioTrack write that the shadow receives, so
        // played audio can be counted without a sound device.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        AudioDevice device = new AudioDevice(api, new AudioSession());
        for(int i = 0; i < 5; i++)
        {
            // G.711 u-law uses one byte per sample, so each packet holds 160 samples, which is 20
            // ms at 8 kHz.
            byte[] ulaw = new byte[160];
            Arrays.fill(ulaw, (byte) 0xCE);
            device.decodeQueue.addPacket(new AudioPacket(ulaw, 160));
        }
        // Polls for at most 200 × 10 ms = 2 s, until 5 packets × 160 samples × 2 bytes = 1600 PCM
        // bytes have arrived. close runs either way, and the printed count shows how much actually
        // played.
        for(int i = 0; i < 200 && played.get() < 1600; i++)
            Thread.sleep(10);
        device.close();
        System.out.println("play: 5 u-law packets of 160 bytes played as " + played.get() + " bytes of PCM");

        // DNS lookup task through the stand-in DNS server.
        DnsServer dns = new DnsServer();
        dns.addA("sip.example.test", "192.0.2.10");
        dns.addSrv("_sip._udp.example.test", 10, 50, 5080, "sip.example.test");
        // dnsjava reads the dns.server property when ResolverConfig.refresh runs, and
        // Lookup.refreshDefault rebuilds its default resolver and cache, so both calls must follow
        // the property for queries to reach the local server.
        System.setProperty("dns.server", "127.0.0.1:" + dns.port);
        ResolverConfig.refresh();
        Lookup.refreshDefault();
        // A nonzero dnsMode makes ApiServer.resolveServer go through dnsjava
        // (resolveHostAlternative) instead of the system resolver, which does not read dns.server.
        api.dnsMode = 1;
        Worker lookup = new Worker(api, Worker.MATASK_DNSLOOKUP_A, "sip.example.test", "", 5060);
        // join waits at most 10 s; resultText is printed even if the lookup has not finished by
        // then.
        lookup.join(10000);
        System.out.println("dns A sip.example.test: " + lookup.resultText);
        lookup = new Worker(api, Worker.MATASK_DNSLOOKUP_SRV, "_sip._udp.example.test", "", 5060);
        lookup.join(10000);
        System.out.println("dns SRV _sip._udp.example.test: " + lookup.resultText);
        dns.close();

        // Recording upload to the stand-in HTTP receiver.
        HttpReceiver receiver = new HttpReceiver();
        // The upload reads a 4000-byte file of zeros from the app files directory.
        File recording = new File(context.getFilesDir(), "call1.wav");
        try(FileOutputStream out = new FileOutputStream(recording))
        {
            out.write(new byte[4000]);
        }
        api.recordUploadUrl = "http://127.0.0.1:" + receiver.port + "/records/FILENAME";
        HttpFileUploadThread upload = new HttpFileUploadThread(recording.getPath(), "CALLER-CALLED.wav", api, 0, "call1", "user1", "alice", "bob");
        upload.start();
        upload.join(30000);
        // The newest notification is printed as the upload's outcome, since sendNotification
        // appends in order.
        System.out.println("upload: " + api.notifications.get(api.notifications.size() - 1));
        System.out.println("upload: receiver holds " + receiver.files.keySet() + " at " + receiver.lastPath);
        receiver.close();

        // NAT check against the stand-in probe responder, which reports a public address.
        NatResponder nat = new NatResponder();
        nat.reportHost = "198.51.100.7";
        // stunHost1 and natType are static, so they apply to every ApiServer in the process and
        // not just to api.
        ApiServer.stunHost1 = "127.0.0.1:" + nat.port;
        ApiServer.natType = 4;
        api.stunServer = "127.0.0.1";
        new Worker(api, Worker.MATASK_COMMONINIT2).join(5000);
        // Waits up to 300 × 50 ms = 15 s for natStartTime to become 1, then prints natPhase and
        // the public address that formatAddress builds from externalIp and externalPort.
        for(int i = 0; i < 300 && api.natStartTime != 1; i++)
            Thread.sleep(50);
        System.out.println("nat: phase " + api.natPhase + ", public address " + api.formatAddress(api.externalIp, api.externalPort));
        nat.close();
    }
}
