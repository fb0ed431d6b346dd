/*
 * Runs the video Worker tasks against the real ffmpeg and ffplay binaries under Robolectric. A
 * 60-second test clip is rendered once for the whole class, and each test builds a new ApiServer
 * aimed at that clip and at a local UDP receiver. The helpers put an SDP on the video channel, run
 * one Worker task and wait for it, and read back the newest notification with a given prefix. Each
 * test starts and then stops its processes in order, checking the process fields, state numbers
 * and START/STOP notifications. Teardown joins this api's leftover Workers before closing the
 * receiver.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Video tasks with the real ffmpeg and ffplay; ffplay runs with SDL's dummy drivers. */
@RunWith(RobolectricTestRunner.class)
public class VideoTasksTest
{
    /**
     * Static and shared by every test, made once by makeInput.
     */
    private static File input;
    private ApiServer api;
    private DatagramSocket receiver;

    @BeforeClass
    public static void makeInput() throws Exception
    {
        input = File.createTempFile("video", ".mp4");
        // The lavfi test source gives a synthetic 320x240 pattern at 10 fps, encoded for 60
        // seconds into the temporary MP4.
        Process maker = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=10", "-t", "60",
                "-pix_fmt", "yuv420p", input.getPath()).inheritIO().start();
        // exitValue is only reached when waitFor returned true, so an ffmpeg that hangs fails the
        // assertion instead of throwing IllegalThreadStateException.
        assertTrue(maker.waitFor(120, TimeUnit.SECONDS) && maker.exitValue() == 0);
    }

    @Before
    public void setUp() throws Exception
    {
        api = new ApiServer(RuntimeEnvironment.getApplication());
        // exiting is static, so a value left by an earlier test would carry over unless it is
        // reset here.
        ApiServer.exiting = false;
        api.logLevel = 6;
        api.videoInputOverride = input.getPath();
        // the RTP target: an even port of this machine whose next port is free too
        while(receiver == null)
        {
            DatagramSocket probe = new DatagramSocket(0);
            // Clearing the low bit makes the port even, for example 50001 becomes 50000, leaving
            // port+1 (50001) for RTCP. The probe is closed first so the port can be bound again.
            int port = probe.getLocalPort() & ~1;
            probe.close();
            // Binding port+1 only proves it is free; it is released at the end of the try. If
            // either bind fails, the exception is swallowed and the loop probes a new random port.
            try(DatagramSocket rtcp = new DatagramSocket(port + 1))
            {
                receiver = new DatagramSocket(port);
            }
            catch(Exception e) { }
        }
        // A missing RTP stream then fails receive with a timeout after 30 s instead of blocking
        // forever.
        receiver.setSoTimeout(30000);
        api.rtpTargetPort = receiver.getLocalPort();
    }

    @After
    public void tearDown() throws Exception
    {
        // the stop tasks' follow-ups end by killing leftovers by name: let them finish here
        for(Thread thread : Thread.getAllStackTraces().keySet())
        {
            // Only this test's api Workers are joined, each for up to 30 s; threads of other
            // engines are left alone.
            if(thread instanceof Worker && ((Worker) thread).engine == api)
                thread.join(30000);
        }
        receiver.close();
    }

    private void channel(String media)
    {
        MediaChannel channel = new MediaChannel(api);
        channel.mediaInfo.sdp = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n" + media;
        api.videoEndpoint = channel;
    }

    private void run(int task, int param1, int param2) throws Exception
    {
        // Waits up to 60 s. After a timeout the test goes on, and its assertions see whatever
        // state exists at that moment.
        new Worker(api, task, param1, param2).join(60000);
    }

    /**
     * Gives the newest matching line in list order, or null. The lock keeps a Worker that adds a
     * notification from disturbing the loop.
     */
    private String last(String prefix)
    {
        String found = null;
        synchronized(api.notifications)
        {
            for(String line : api.notifications)
            {
                if(line.startsWith(prefix))
                    found = line;
            }
        }
        return found;
    }

    @Test
    public void recordingSendsRtpAndStops() throws Exception
    {
        channel("m=video 5004 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=fmtp:96 profile-level-id=42e00c;packetization-mode=1\r\na=framesize:96 320-240\r\n");
        run(Worker.MATASK_START_FFMPEG, 1, 0);
        Process ffmpeg = api.ffmpegProcess;
        assertTrue(api.isProcessAlive(ffmpeg));
        assertEquals(4, api.ffmpegState);
        String start = last("VIDEO,START,3,1,");
        // 42e00c is profile_idc 0x42 (baseline) and level byte 0x0c = 12, so level 1.2.
        assertTrue(start, start.contains(",127.0.0.1," + api.rtpTargetPort + ",H264,96,3,") && start.contains(",320,240,42e00c,baseline,yuv420p,1.2,1,"));
        DatagramPacket packet = new DatagramPacket(new byte[2000], 2000);
        receiver.receive(packet);
        // The top two bits 10 mean RTP version 2. The low seven bits of the second byte are the
        // payload type, with the marker bit masked off.
        assertEquals(0x80, packet.getData()[0] & 0xc0);
        assertEquals(96, packet.getData()[1] & 0x7f);
        run(Worker.MATASK_STOP_FFMPEG, 1, 0);
        assertTrue(ffmpeg.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, api.ffmpegState);
        assertFalse(api.recordingActive);
        assertNotNull(last("VIDEO,STOP,3,1,"));
    }

    @Test
    public void previewStreamPlaysFfmpegStream() throws Exception
    {
        // MPEG-2 repeats its headers every 12 frames, so a player that joins late still decodes
        channel("m=video 5004 RTP/AVP 32\r\na=rtpmap:32 MPV/90000\r\n");
        api.sendCodec = "MPV";
        // Closing the receiver frees the port, so the previewing side can take it as previewPort.
        receiver.close();
        api.previewPort = api.rtpTargetPort;
        run(Worker.MATASK_START_FFMPEG, 1, 0);
        Process ffmpeg = api.ffmpegProcess;
        assertTrue(api.isProcessAlive(ffmpeg));
        File sdp = new File(api.workDir, "video_rec.sdp");
        // Polls up to 300 × 100 ms = 30 s, with no assertion, so the test goes on even if the file
        // never appears.
        for(int i = 0; i < 300 && !sdp.exists(); i++)
            Thread.sleep(100);
        run(Worker.MATASK_START_FFPLAY, 1, 6);
        Process ffplay = api.previewStreamProcess;
        assertTrue(api.isProcessAlive(ffplay));
        assertEquals(4, api.previewStreamState);
        // ffplay's status line shows a clock once frames are shown ("nan" before)
        boolean decoded = false;
        // Rescans the whole log every 100 ms for up to 30 s. The regex needs a number before
        // "M-V:", so status lines that still show "nan" do not match.
        for(int i = 0; i < 300 && !decoded; i++)
        {
            Thread.sleep(100);
            for(ShadowLog.LogItem item : ShadowLog.getLogs())
                decoded |= item.msg.matches("EVENT,ffplay \\(previewstream_e\\): +[0-9.]+ M-V:.*");
        }
        assertTrue(decoded);
        run(Worker.MATASK_STOP_FFPLAY, 1, 6);
        assertTrue(ffplay.waitFor(30, TimeUnit.SECONDS));
        assertNull(api.previewStreamProcess);
        assertEquals(0, api.previewStreamState);
        assertNotNull(last("VIDEO,STOP,6,1,"));
        // Stopping the preview must leave ffmpeg running, so ffmpeg is stopped on its own
        // afterwards.
        assertTrue(api.isProcessAlive(ffmpeg));
        run(Worker.MATASK_STOP_FFMPEG, 1, 0);
        assertTrue(ffmpeg.waitFor(30, TimeUnit.SECONDS));
    }

    @Test
    public void binaryCheckFindsBothAndDevicesAreListed() throws Exception
    {
        // a binary in workDir comes before the PATH
        File local = new File(api.workDir, "ffmpeg");
        // An empty file is enough, because only its presence and its executable flag are checked
        // here.
        assertTrue(local.createNewFile() && local.setExecutable(true));
        run(Worker.MATASK_CHCECKFFMPEGBIN, 0, 0);
        run(Worker.MATASK_CHCECKFFMPEGBINX, 1, 0);
        assertEquals(local.getAbsolutePath(), api.ffmpegPath);
        // No ffplay exists in workDir, so this path must come from elsewhere and still be
        // executable.
        assertTrue(api.ffplayPath, api.ffplayPath.endsWith(File.separator + "ffplay") && new File(api.ffplayPath).canExecute());
        assertTrue(local.delete());
        // With the local file gone, the lookup must resolve to another path that still ends in
        // ffmpeg.
        assertTrue(api.getBinaryPath(true, true).endsWith(File.separator + "ffmpeg") && new File(api.ffmpegPath).canExecute());
        run(Worker.MATASK_GETVIDEODEVICES, 0, 0);
        assertNotNull(last("VIDEO,DEVICES,"));
    }

    @Test
    public void presetsAndProfileLevelIdWithExternalHandler() throws Exception
    {
        api.mediaHandler = 3;
        String[][] cases = {
            // SDP lines, then the START fields from the codec to the level
            { "a=framesize:96 176-144\r\na=fmtp:96 profile-level-id=42e00b", ",H264,96,1,192,0,5,0,176,144,42e00b,baseline,yuv420p,1.1," },
            // the negotiated bandwidth and frame rate lower the preset
            { "b=AS:500\r\na=framerate:12\r\na=framesize:96 640-480\r\na=fmtp:96 profile-level-id=6e0028", ",H264,96,5,500,500,12,12,640,480,6e0028,high10,yuv420p10le,4.0," },
            // an unreadable id keeps the preset's profile
            { "b=AS:4000\r\na=fmtp:96 profile-level-id=zz", ",H264,96,0,2000,4000,24,0,1280,720,zz,high,yuv420p,4.1," },
            { "a=framesize:96 1920-1080\r\na=fmtp:96 profile-level-id=4d0032", ",H264,96,11,5000,0,30,0,1920,1080,4d0032,main,yuv420p,5.0," },
        };
        // Each case replaces the channel and starts again without a stop in between. last() then
        // returns this run's START line because it is the newest.
        for(String[] item : cases)
        {
            channel("m=video 5004 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n" + item[0] + "\r\n");
            run(Worker.MATASK_START_FFMPEG, 1, 0);
            String start = last("VIDEO,START,");
            assertTrue(start, start.contains(item[1]));
        }
        // The last case's channel stays in place; only the quality changes.
        api.videoQuality = 18;
        run(Worker.MATASK_START_FFMPEG, 1, 0);
        assertTrue(last("VIDEO,START,").contains(",18,11000,0,30,0,3840,2160,"));
        // level 1b is level 1 with the extra "b" the command joins to it
        assertTrue(api.parseH264Profile("42f00b"));
        assertEquals("1b", api.h264Level + api.h264Extra);
        // Profile byte 0x2a must be rejected.
        assertFalse(api.parseH264Profile("2a001f"));
        // the external module handles media: no process, only the marks and the notifications
        assertNull(api.ffmpegProcess);
        assertTrue(api.recordingActive);
        run(Worker.MATASK_STOP_FFMPEG, 1, 0);
        assertNotNull(last("VIDEO,STOP,3,1,"));
        assertFalse(api.recordingActive);
        // With the external handler, starting the preview only sets the flag and starts no
        // process.
        run(Worker.MATASK_START_FFPLAY, 1, 5);
        assertTrue(api.previewActive);
        assertNull(api.previewProcess);
    }
}
