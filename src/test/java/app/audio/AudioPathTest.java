/*
 * Robolectric tests of the audio path: u-law packets decoded through AudioDevice's queues to the
 * AudioTrack, recorded PCM leaving AudioSink as u-law RTP on a local UDP socket, voice detection
 * on played audio, audio focus or stream solo taken on first play, AudioQueue trimming and
 * dropping, and VadDetector thresholds, auto gain and odd lengths. A listener registered around
 * each test collects every byte written to any shadow AudioTrack. ShadowSystemClock advances time
 * so VadTimer intervals expire without real waiting.
 */
package app.audio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class AudioPathTest
{
    /**
     * JUnit builds a new instance per test, so each test gets its own ApiServer and an empty
     * played buffer.
     */
    private final ApiServer api = new ApiServer(RuntimeEnvironment.getApplication());
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
        // Synchronized on played so that the copy taken in awaitPlayed never sees a half-written
        // buffer.
        synchronized(played)
        {
            played.write(data, 0, data.length);
        }
    };

    @Before
    public void listen()
    {
        ShadowAudioTrack.addAudioDataListener(listener);
    }

    @After
    public void unlisten()
    {
        ShadowAudioTrack.removeAudioDataListener(listener);
    }

    /** PCM frames of 80 samples alternating +amplitude and -amplitude. */
    private static byte[] tone(int frames, int amplitude)
    {
        // 160 bytes per frame. Bit 1 of the byte offset picks the sign, so offsets 0, 2 and 4 give
        // +a, -a and +a.
        byte[] pcm = new byte[frames * 160];
        for(int i = 0; i < pcm.length; i += 2)
            PcmSamples.writeSample((short) ((i & 2) == 0 ? amplitude : -amplitude), pcm, i);
        return pcm;
    }

    /**
     * The value fills every sample and also becomes the sequence, so a surviving packet can be
     * identified either by its place in the queue or by its played PCM.
     */
    private static AudioPacket packet(int value, int length)
    {
        byte[] data = new byte[length];
        for(int i = 0; i < length; i += 2)
            PcmSamples.writeSample((short) value, data, i);
        AudioPacket packet = new AudioPacket(data, length);
        packet.sequence = value;
        return packet;
    }

    private byte[] awaitPlayed(int size) throws InterruptedException
    {
        // Polls for up to 10 s in 10 ms steps. The exact-size check that follows fails both on too
        // few bytes and on extra played bytes.
        for(int i = 0; i < 1000 && played.size() < size; i++)
            Thread.sleep(10);
        synchronized(played)
        {
            assertEquals(size, played.size());
            return played.toByteArray();
        }
    }

    @Test
    public void ulawPacketsPlayAsPcmInOrder() throws Exception
    {
        AudioDevice device = new AudioDevice(api, new AudioSession());
        int[] codes = {0xFF, 0x80, 0x00, 0xCE};
        // Decode trace: 0xFF inverts to 0, giving 132 - 132 = 0. 0x80 inverts to 0x7F, giving ((15
        // << 3) + 132) << 7 = 32256, minus 132 = 32124. 0x00 inverts to 0xFF, the same magnitude
        // with the sign bit, giving -32124. 0xCE inverts to 0x31, giving ((1 << 3) + 132) << 3 =
        // 1120, minus 132 = 988.
        int[] pcm = {0, 32124, -32124, 988};
        for(int i = 0; i < 4; i++)
        {
            byte[] ulaw = new byte[160];
            Arrays.fill(ulaw, (byte) codes[i]);
            AudioPacket packet = new AudioPacket(ulaw, 160);
            packet.sequence = i;
            device.decodeQueue.addPacket(packet);
        }
        // Each 160-byte u-law packet becomes 320 PCM bytes. The index i / 320 maps every sample
        // back to its packet, so a lost or reordered packet fails.
        byte[] out = awaitPlayed(4 * 320);
        for(int i = 0; i < out.length; i += 2)
            assertEquals(pcm[i / 320], PcmSamples.readSample(out, i));
        device.close();
    }

    @Test
    public void pcmLeavesSinkAsUlawRtp() throws Exception
    {
        try(DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1")))
        {
            peer.setSoTimeout(10000);
            AudioSession session = new AudioSession();
            AudioDevice device = new AudioDevice(api, session);
            device.channel = new MediaChannel(api);
            // AudioSink.send finds its target through session.device.channel, so the sink must
            // share this session with the device.
            device.channel.sendAddress = "127.0.0.1:" + peer.getLocalPort();
            AudioSink sink = new AudioSink(api, session);
            short[] values = {0, 32767, -32768, 1000};
            // Encode trace: 0 becomes 132, exponent 0, mantissa 0, inverted 0xFF. 32767 is capped
            // at 32635 and becomes 32767, exponent 7, mantissa 15, code 0x7F, inverted 0x80.
            // -32768 gives the same with the sign, which inverts to 0x00. 1000 becomes 1132,
            // exponent 3, mantissa 1, code 0x31, inverted 0xCE, which decodes back to 988 rather
            // than 1000.
            int[] codes = {0xFF, 0x80, 0x00, 0xCE};
            for(int n = 0; n < 2; n++)
            {
                byte[] pcm = new byte[320];
                for(int i = 0; i < 320; i += 2)
                    PcmSamples.writeSample(values[(i / 2) % 4], pcm, i);
                sink.preprocessQueue.addPacket(new AudioPacket(pcm, 320));
            }
            byte[][] rtp = new byte[2][];
            for(int n = 0; n < 2; n++)
            {
                DatagramPacket datagram = new DatagramPacket(new byte[400], 400);
                peer.receive(datagram);
                // A 12-byte RTP header plus one u-law byte per 16-bit sample: 320 / 2 = 160.
                assertEquals(12 + 160, datagram.getLength());
                rtp[n] = datagram.getData();
            }
            assertEquals(0x80, rtp[0][0] & 0xff);
            // Byte 1 is 0: the marker is clear and the payload type is 0.
            assertEquals(0, rtp[0][1]);
            for(int i = 0; i < 160; i++)
                assertEquals(codes[i % 4], rtp[1][12 + i] & 0xff);
            ByteBuffer first = ByteBuffer.wrap(rtp[0]), second = ByteBuffer.wrap(rtp[1]);
            // The mask undoes getShort's sign extension, so the sequence still compares correctly
            // when it wraps at 65535. The timestamp rises by the 160 samples of the payload, and
            // the SSRC stays the same.
            assertEquals((first.getShort(2) + 1) & 0xffff, second.getShort(2) & 0xffff);
            assertEquals(first.getInt(4) + 160, second.getInt(4));
            assertEquals(first.getInt(8), second.getInt(8));
            sink.close();
            device.close();
        }
    }

    @Test
    public void loudToneThenSilenceTurnsTalkToSilence()
    {
        AudioDevice device = new AudioDevice(api, new AudioSession());
        device.channel = new MediaChannel(api);
        // Two loud frames 200 ms apart must put the inbound detector into the talk state. The
        // first play also opens the track.
        device.play(tone(2, 10000), 320, 0);
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        device.play(tone(2, 10000), 320, 0);
        assertTrue(device.vad.isTalking());
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        // Thirty silent 320-byte buffers after another 200 ms must end the talk state with result
        // -2. Silence must also be counted both in ApiServer and on the channel.
        for(int i = 0; i < 30; i++)
            device.play(new byte[320], 320, 0);
        assertFalse(device.vad.isTalking());
        assertEquals(-2, device.vad.getVadResult());
        assertTrue(api.silenceSampleCount > 0 && device.channel.sampleCount > 0);
        device.close();
    }

    @Test
    public void firstPlayTakesFocusAndCloseAbandonsIt()
    {
        ShadowAudioManager manager = shadowOf((AudioManager) api.getContext().getSystemService(Context.AUDIO_SERVICE));
        AudioDevice device = new AudioDevice(api, new AudioSession());
        // The shadow records focus requests, so none may exist before the first play.
        assertNull(manager.getLastAudioFocusRequest());
        device.play(new byte[320], 320, 0);
        assertEquals(AudioManager.STREAM_VOICE_CALL, manager.getLastAudioFocusRequest().streamType);
        device.close();
        // The cast only holds when play picked AudioFocusController, which happens at the default
        // sdkVersion of 8 or more.
        assertSame(((AudioFocusController) device.backend).focusListener, manager.getLastAbandonedAudioFocusListener());
        int sdkVersion = ApiServer.sdkVersion;
        // Below 8, play picks StreamSoloController instead. sdkVersion is static, so the finally
        // block restores it for later tests.
        ApiServer.sdkVersion = 7;
        try
        {
            AudioDevice old = new AudioDevice(api, new AudioSession());
            old.play(new byte[320], 320, 0);
            StreamSoloController solo = (StreamSoloController) old.backend;
            assertTrue(solo.soloHeld);
            assertEquals(AudioManager.STREAM_VOICE_CALL, solo.streamType);
            old.close();
            assertFalse(solo.soloHeld);
        }
        finally
        {
            ApiServer.sdkVersion = sdkVersion;
        }
    }

    @Test
    public void queueTrimsOverflowAndCountsClearAndDrop() throws Exception
    {
        AudioDevice device = new AudioDevice(api, null);
        AudioQueue idle = new AudioQueue(device, null, 1);
        // Neither queue is started here, so the packets stay in place and the contents can be read
        // directly.
        AudioQueue live = new AudioQueue(new AudioDevice(api, new AudioSession()), null, 1);
        for(int i = 0; i < 32; i++)
        {
            idle.addPacket(packet(i, 2));
            live.addPacket(packet(i, 2));
        }
        // without a session a third of 31 goes, a session below state 12 keeps the newest 4
        assertEquals(22, idle.queue.size());
        assertEquals(10, ((AudioPacket) idle.queue.get(0)).sequence);
        assertEquals(5, live.queue.size());
        assertEquals(27, ((AudioPacket) live.queue.get(0)).sequence);
        // clearAll empties the queue entirely, leaving a count of 0.
        live.clearAll(0);
        assertEquals(0, live.getPacketCount());

        AudioQueue drop = new AudioQueue(device, null, 1);
        for(int i = 0; i < 6; i++)
            drop.addPacket(packet(i, 320));
        // Six queued 320-byte packets drop to three before the queue is started.
        drop.requestDrop(0);
        assertEquals(3, drop.getPacketCount());
        drop.start();
        // the taken packet, the head and the middle one go
        byte[] out = awaitPlayed(3 * 320);
        // The survivors are packets 2, 3 and 5, whose first samples sit at byte offsets 0, 320 and
        // 640.
        assertEquals(2, PcmSamples.readSample(out, 0));
        assertEquals(3, PcmSamples.readSample(out, 320));
        assertEquals(5, PcmSamples.readSample(out, 640));
        drop.finish();
        device.close();
    }

    @Test
    public void vadThresholdStartAutoGainAndInvalidLength()
    {
        api.pendingCalls = 1;
        VadDetector vad = new VadDetector(false, api, 5, "in");
        vad.processBuffer(new byte[160], 160);
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        // silence sets no threshold and the talk of the masked start is held, weakly
        assertTrue(vad.processBuffer(new byte[160], 160));
        assertEquals(0, vad.threshold);
        assertEquals(1, vad.vadResult);
        // level (10000 + 14142 + 10000) / 25 = 1365 sets two thirds of it
        assertTrue(vad.processBuffer(tone(1, 10000), 160));
        // 1365 × 2 / 3 = 910.
        assertEquals(910, vad.threshold);
        assertEquals(1, vad.vadResult);
        // the first 3 s window sets the reference level, the next louder one lowers the gain
        ShadowSystemClock.advanceBy(Duration.ofMillis(3000));
        // 480 bytes are three 160-byte frames.
        vad.processBuffer(tone(3, 10000), 480);
        ShadowSystemClock.advanceBy(Duration.ofMillis(3100));
        byte[] scaled = tone(1, 10000);
        vad.processBuffer(scaled, 160);
        // The sample was scaled in place from 10000 to 8000, a gain of 0.8.
        assertEquals(8000, PcmSamples.readSample(scaled, 0));

        VadDetector odd = new VadDetector(true, api, 1, "out");
        // A 100-byte buffer is rejected and counted as one invalid frame. The same buffer 20 ms
        // later is accepted with result 1.
        assertFalse(odd.processBuffer(new byte[100], 100));
        assertEquals(1, odd.invalidFrames);
        ShadowSystemClock.advanceBy(Duration.ofMillis(20));
        assertTrue(odd.processBuffer(new byte[100], 100));
        assertEquals(1, odd.getVadResult());

        StringBuilder text = new StringBuilder("level ");
        // appendAndLog appends 42 and the suffix to the builder and logs the text under the
        // ApiServer tag. The newest entry is the one checked.
        LogHelper.appendAndLog(42, text, " dB", api, 1, false);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ApiServer");
        assertEquals("level 42 dB", logs.get(logs.size() - 1).msg);
    }
}
