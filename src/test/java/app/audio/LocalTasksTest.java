/*
 * Runs Worker tasks on an ApiServer built over the Robolectric application and checks what each
 * task leaves behind. Covered are file writes that clear names from a comma-separated pending
 * list, call and engine tasks, process shutdown with a grace time and one protected process, and
 * cancelling a waiting task. Each test creates Workers from a task constant plus parameters, then
 * blocks on awaitTask with a timeout before asserting. Static fields such as ringState and
 * fullStopRequested are reset right after they are checked, so later tests start from the same
 * values.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mizuvoip.jvoip.SipStack;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalTasksTest
{
    /**
     * JUnit makes a new instance for each test method, so every test gets a fresh ApiServer and
     * its own pending lists.
     */
    private final ApiServer api = new ApiServer(RuntimeEnvironment.getApplication());

    @Test
    public void writtenFilesLeavePendingFiles()
    {
        // The pending list keeps names between commas and may contain empty entries. Writing
        // notes.txt is expected to reduce ",notes.txt,,voice.bin," to ",voice.bin,", and writing
        // voice.bin then empties the list.
        api.pendingFiles = ",notes.txt,,voice.bin,";
        // This constructor form is awaited without a start() call, while the one-argument form
        // below is started by hand after its fields are set.
        new Worker(api, Worker.MATASK_WRITETEXTFILE, "first line", "notes.txt").awaitTask(5000);
        assertEquals("first line", api.readFile("notes.txt"));
        assertEquals(",voice.bin,", api.pendingFiles);

        Worker binary = new Worker(api);
        binary.task = Worker.MATASK_WRITEBINARYFILE;
        binary.data = new byte[] { 1, 2, 3, 4 };
        // Only three of the four bytes are expected on disk, so intParam1 acts as the byte count
        // for the binary write.
        binary.intParam1 = 3;
        binary.param1 = "voice.bin";
        binary.start();
        binary.awaitTask(5000);
        assertEquals(3, api.fileSize("voice.bin"));
        assertEquals("", api.pendingFiles);
        assertNull(api.currentFileTask);
    }

    @Test
    public void callSideTasksReachTheEngine() throws Exception
    {
        // Created first but awaited last with the longest timeout; its count of 13 engine actions
        // and final "hangup -2" are checked only after every other task has finished.
        Worker test = new Worker(api, Worker.MATASK_TEST);
        MediaChannel channel = new MediaChannel(api);
        Worker media = new Worker(api, Worker.MATASK_STARTMEDIA, channel, "answer");
        Worker config = new Worker(api, Worker.MATASK_GETAUDIOCFG);
        // Set before the ring task runs, and ringState is then expected to be 0.
        api.ringDisabled = true;
        Worker ring = new Worker(api);
        ring.task = Worker.MATASK_PLAYRINGTONE;
        ring.boolParam = true;
        ring.start();
        Worker player = new Worker(api, Worker.MATASK_AUDICLOSE_PLAYER, new AudioSink(api, new AudioSession()));
        Worker recorder = new Worker(api, Worker.MATASK_AUDICLOSE_RECORDER, new AudioDevice(api, new AudioSession()));
        SipStack[] stacks = new SipStack[4];
        int[] tasks = { Worker.MATASK_API_Stop, Worker.MATASK_API_FullStop, Worker.MATASK_API_Exit, Worker.MATASK_API_ExitEx };
        // Each of the four stop and exit tasks gets its own SipStack and engine and is awaited
        // inside the loop, so the tasks never overlap.
        for(int i = 0; i < 4; i++)
        {
            stacks[i] = new SipStack(new ServerEngine(api));
            new Worker(api, tasks[i], stacks[i]).awaitTask(5000);
        }
        for(Worker w : new Worker[] { media, config, ring, player, recorder })
            w.awaitTask(5000);
        assertEquals(1, channel.mediaStarts);
        assertEquals(1, media.result);
        assertEquals(999, config.result);
        assertEquals(0, Worker.ringState);
        // ringState is static, so it is put back to -1 here for any test that runs later.
        Worker.ringState = -1;
        assertNull(player.payload);
        assertNull(recorder.payload);
        assertEquals("stop 0", stacks[0].phone.lastAction);
        assertEquals("0,,,", stacks[1].pushSettings);
        assertTrue(ApiServer.fullStopRequested);
        ApiServer.fullStopRequested = false;
        assertEquals("exit", stacks[2].phone.lastAction);
        assertNull(stacks[2].common);
        assertEquals("exitforced", stacks[3].phone.lastAction);
        // Each of the four stop and exit variants is expected to remove video exactly once.
        for(SipStack stack : stacks)
            assertEquals(1, stack.videoRemoved);

        test.awaitTask(30000);
        assertEquals(13, api.sipEngine.actionCount);
        assertEquals("hangup -2", api.sipEngine.lastAction);
    }

    @Test
    public void processesEndAfterTheirGraceTimeExceptTheProtectedOne() throws Exception
    {
        // These are real OS processes, so the test needs a sleep command on the host.
        Process plain = new ProcessBuilder("sleep", "60").start();
        Process late = new ProcessBuilder("sleep", "60").start();
        Process kept = new ProcessBuilder("sleep", "60").start();
        // A reader on kept's output; after STOPBUFFEREDREADER, read() must throw IOException, as
        // checked further down.
        BufferedReader reader = new BufferedReader(new InputStreamReader(kept.getInputStream()));
        // Marking kept as protected means DESTROY2 must leave it running and clear this field.
        api.protectedProcess = kept;
        new Worker(api, Worker.MATASK_PROCESSDESTROY, plain).awaitTask(5000);
        Worker spare = new Worker(api, Worker.MATASK_PROCESSDESTROY2, kept, "");
        Worker destroy = new Worker(api, Worker.MATASK_PROCESSDESTROY2, late, "");
        new Worker(api, Worker.MATASK_STOPBUFFEREDREADER, reader).awaitTask(5000);
        assertTrue(plain.waitFor(5, java.util.concurrent.TimeUnit.SECONDS));
        // A second later, late is still alive: DESTROY2 waits out a grace time before ending the
        // process, which is why its await allows up to 15 s.
        Thread.sleep(1000);
        assertTrue(late.isAlive());
        destroy.awaitTask(15000);
        spare.awaitTask(5000);
        assertTrue(late.waitFor(5, java.util.concurrent.TimeUnit.SECONDS));
        assertTrue(kept.isAlive());
        assertNull(api.protectedProcess);
        try
        {
            reader.read();
            fail("reader still open");
        }
        catch(IOException e) { }
        // The worker is expected to spare kept, so the test must end it itself.
        kept.destroyForcibly();
    }

    @Test
    public void awaitTaskReturnsOnceTheTaskIsCancelled() throws Exception
    {
        final Worker delayed = new Worker(api, Worker.MATASK_DELAYEDSTARTUPTASKS);
        // An argument of -1 returns the worker's own task name; an unknown number is given as
        // MATASK_UNKNOWN_ followed by that number.
        assertEquals("MATASK_DELAYEDSTARTUPTASKS", delayed.getTaskName(-1));
        assertEquals("MATASK_UNKNOWN_47", delayed.getTaskName(47));
        assertFalse(delayed.isFinished());
        // Cancels after 300 ms from another thread; awaitTask must then return true in under 2000
        // ms instead of waiting out its 20 s timeout.
        new Thread(() -> { ApiServer.sleepMs(300); delayed.cancel(); }).start();
        long start = System.nanoTime();
        assertTrue(delayed.awaitTask(20000));
        assertTrue((System.nanoTime() - start) / 1000000 < 2000);
        assertTrue(delayed.isFinished());
        delayed.join(2000);
        // A cancelled delayed-startup task leaves result 0, whereas a full run in StartupTasksTest
        // yields 2.
        assertEquals(0, delayed.result);

        Worker stopped = new Worker(api, Worker.MATASK_DELAYEDSTARTUPTASKS);
        // requestStop right after construction must mark the task finished at once and let its
        // thread end within the 2 s join.
        stopped.requestStop();
        assertTrue(stopped.isFinished());
        stopped.join(2000);
        assertFalse(stopped.isAlive());
        assertEquals(0, stopped.result);
    }
}
