/*
 * Runs one background job per thread for a SIP and RTP phone engine. Each instance carries a task
 * code and loosely typed parameters: two strings, two ints, a flag, a payload object and a byte
 * array. Most constructors start the thread at once, so run() dispatches on the task to one
 * private handler. Handlers read and write shared state on the ApiServer held in engine, such as
 * DNS bookkeeping strings and the ffmpeg and ffplay processes with their stdout and stderr readers
 * and state codes. The video handlers chain work by spawning further Workers: a start spawns
 * reader tasks, a reader whose stream ends spawns a stop, and a stop spawns a delayed second stop
 * and reader-close tasks. pause and awaitTask give cancellable waits, and run() calls cancel()
 * when its task ends, which wakes any thread in awaitTask.
 */
package app.audio;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import com.mizuvoip.jvoip.SipStack;
import com.mizuvoip.mizudroid.sipstack.Mediaench;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

import util.Formatter;
import util.TextBuilder;

/**
 * Extends Thread directly, so each task costs one thread and one start() call. Thread.start throws
 * IllegalThreadStateException on a second call, so a Worker runs exactly one task in its life. The
 * first constructor is the only one that leaves starting to the caller.
 */
public final class Worker extends Thread
{
    /**
     * Static, so it is shared by every Worker rather than held per task. It is -1 before any
     * ringtone task and after a start request that found a SIP engine, 1 while ringing was
     * requested, and 0 when ringing was not requested or the ringer is disabled.
     */
    public static int ringState = -1;
    /**
     * Values 47 and 48 are unassigned.
     */
    public static final int MATASK_NONE = 1;
    public static final int MATASK_CHECKLICENSE = 2;
    public static final int MATASK_CHECKGEO = 3;
    public static final int MATASK_HTTPREQ = 4;
    public static final int MATASK_APIREQ = 5;
    public static final int MATASK_USERLICENSEKEYINPUT = 6;
    public static final int MATASK_DNSLOOKUP_SRV = 7;
    public static final int MATASK_DNSLOOKUP_A = 8;
    public static final int MATASK_COMMONINIT2 = 9;
    public static final int MATASK_API_Stop = 10;
    public static final int MATASK_API_FullStop = 11;
    public static final int MATASK_API_Exit = 12;
    public static final int MATASK_API_ExitEx = 13;
    public static final int MATASK_LOCALIPFROMGOO = 14;
    public static final int MATASK_AUDICLOSE_PLAYER = 15;
    public static final int MATASK_AUDICLOSE_RECORDER = 16;
    public static final int MATASK_STARTMEDIA = 17;
    public static final int MATASK_PLAYRINGTONE = 18;
    public static final int MATASK_GETAUDIOCFG = 19;
    public static final int MATASK_REFRESHMIXERS = 20;
    public static final int MATASK_LCCERRDSPLAY = 21;
    /**
     * run() maps this code to webApi.startServer(4) and MATASK_WPAPI_TLSSERVER to startServer(2).
     */
    public static final int MATASK_WPAPI_TCPSERVER = 22;
    public static final int MATASK_WPAPI_TLSSERVER = 23;
    public static final int MATASK_WPAPI_TCPCLIENT = 24;
    public static final int MATASK_WPAPI_TCPUDP = 25;
    /**
     * Always the task of the (server, value, int) constructor, which passes an accepted Socket as
     * payload together with intParam1.
     */
    public static final int MATASK_WPAPI_SRVTCPCLIENT = 26;
    public static final int MATASK_TLSCERTDOWNLOAD = 27;
    public static final int MATASK_ASKFORWHITELIST = 28;
    public static final int MATASK_WRITETEXTFILE = 29;
    public static final int MATASK_WRITEBINARYFILE = 30;
    public static final int MATASK_START_FFMPEG = 31;
    public static final int MATASK_START_FFPLAY = 32;
    /**
     * MATASK_STOP_FFMPEG does the immediate stop and spawns MATASK_STOP_FFMPEG2 as a delayed
     * follow-up that collects what is left. MATASK_STOP_FFPLAY and MATASK_STOP_FFPLAY2 pair up the
     * same way for the player windows.
     */
    public static final int MATASK_STOP_FFMPEG = 33;
    public static final int MATASK_STOP_FFMPEG2 = 34;
    public static final int MATASK_STOP_FFPLAY = 35;
    public static final int MATASK_STOP_FFPLAY2 = 36;
    /**
     * Reader tasks: each one drains one output stream of a running ffmpeg or ffplay process into
     * the log. The stdout readers also schedule a stop when the process ends by itself.
     */
    public static final int MATASK_FFMPEG_STDOUT = 37;
    public static final int MATASK_FFMPEG_STDERR = 38;
    public static final int MATASK_FFPLAY_STDOUT = 39;
    public static final int MATASK_FFPLAY_STDERR = 40;
    public static final int MATASK_GETVIDEODEVICES = 41;
    public static final int MATASK_CHCECKFFMPEGBIN = 42;
    public static final int MATASK_TEST = 43;
    public static final int MATASK_MAINLOGICPREINIT = 44;
    public static final int MATASK_DNSLOOKUP_G = 45;
    public static final int MATASK_DELAYEDSTARTUPTASKS = 46;
    public static final int MATASK_GETMIXERINFO = 49;
    /**
     * Closes the BufferedReader passed as payload. The stop paths use it so that a close never
     * runs inline on their own thread.
     */
    public static final int MATASK_STOPBUFFEREDREADER = 50;
    /**
     * MATASK_PROCESSDESTROY destroys a Process at once without force. MATASK_PROCESSDESTROY2 waits
     * 5 seconds and then forces the process down unless it is the engine's protectedProcess.
     */
    public static final int MATASK_PROCESSDESTROY = 51;
    public static final int MATASK_PROCESSDESTROY2 = 52;
    /**
     * Runs the same handler as MATASK_CHCECKFFMPEGBIN, but run() registers it as a priority task
     * instead of a blocking one.
     */
    public static final int MATASK_CHCECKFFMPEGBINX = 53;
    public static final int MATASK_STOPAUDIOCLIP = 54;
    /**
     * Shared engine that every handler works on. The SIP stop and exit tasks set it to null once
     * done, which is why run() copies it into a local and null-checks it before its finish log.
     */
    public ApiServer engine = null;
    /**
     * The meaning depends on the task. For the DNS tasks param1 is the host name. For
     * MATASK_WRITEBINARYFILE it is the pendingFiles key. For MATASK_HTTPREQ it is sent to
     * httpRequest and echoed back in the answer notification. For MATASK_PROCESSDESTROY2 it is a
     * process name for killProcessByName.
     */
    public String param1;
    /**
     * For the A and SRV lookups the value "forced" sets the forced flag. For MATASK_DNSLOOKUP_G it
     * goes through parseLookupType. For MATASK_WRITETEXTFILE it is the pendingFiles key.
     */
    public String param2;
    /**
     * For the video tasks this is the line number. For MATASK_COMMONINIT2 it is a delay in ms. For
     * MATASK_ASKFORWHITELIST, 2 selects the general settings screen. For the ffmpeg binary check,
     * a value above 0 selects the ffplay path lookup.
     */
    public int intParam1;
    /**
     * For the ffplay tasks this is the window kind. 5 is the direct local camera preview, 6 is the
     * preview of the stream ffmpeg sends, and any other value is the remote video, which the stop
     * path normalizes to 2.
     */
    public int intParam2;
    /**
     * volatile because other threads set it through cancel() or requestStop(), while this thread
     * polls it in pause, awaitTask and the reader loops. Once true it is never reset.
     */
    public volatile boolean cancelled = false;
    public int task = MATASK_NONE;
    /**
     * Set by only some handlers: the return of channel.startMedia for MATASK_STARTMEDIA, 999 for
     * MATASK_GETAUDIOCFG, and 1 or 2 for the delayed startup tasks. It is logged when run()
     * finishes.
     */
    public int result = 0;
    /**
     * Holds the text outcome: a resolved address or "-" for the DNS tasks, the HTTP answer, at
     * most 100 characters of the contact answer, or the local address.
     */
    public String resultText = "";
    /**
     * For MATASK_PLAYRINGTONE, true requests ringing. For MATASK_WRITETEXTFILE it is passed as the
     * third argument of writeTextFile.
     */
    public boolean boolParam = false;
    /**
     * The task's object, cast by its handler to SipStack, Socket, MediaChannel, Process,
     * BufferedReader, AudioDevice or AudioSink. Handlers set it to null as soon as they take it,
     * so a second call on the same Worker finds nothing to act on.
     */
    public Object payload;
    // lock that awaitTask waits on; created on first use
    public Object waitLock = null;
    /**
     * Bytes written by MATASK_WRITEBINARYFILE. The other tasks leave it null.
     */
    public byte[] data = null;

    /**
     * Only attaches the engine and does not start the thread. task stays MATASK_NONE until the
     * caller sets it, and the caller must call start() itself.
     */
    public Worker(ApiServer server)
    {
        param1 = "";
        param2 = "";
        intParam1 = 0;
        intParam2 = 0;
        payload = null;
        attach(server);
    }

    /**
     * Every field is assigned before attachAndStart, because Thread.start makes all earlier writes
     * visible to the new thread. A field written after start() has no such guarantee.
     */
    public Worker(ApiServer server, int taskType)
    {
        param1 = "";
        param2 = "";
        intParam1 = 0;
        intParam2 = 0;
        payload = null;
        attachAndStart(server, taskType);
    }

    /**
     * Used, for example, to start the ffmpeg reader tasks for one line.
     */
    public Worker(ApiServer server, int taskType, int intValue1)
    {
        param1 = "";
        param2 = "";
        intParam1 = 0;
        intParam2 = 0;
        payload = null;
        intParam1 = intValue1;
        attachAndStart(server, taskType);
    }

    /**
     * Carries a line and a window kind. The ffplay start, stop and reader tasks use it to choose
     * which of the three player slots they act on.
     */
    public Worker(ApiServer server, int taskType, int intValue1, int intValue2)
    {
        param1 = "";
        param2 = "";
        intParam1 = 0;
        intParam2 = 0;
        payload = null;
        intParam1 = intValue1;
        intParam2 = intValue2;
        attachAndStart(server, taskType);
    }

    /**
     * Payload-only form. It is used here to pass a BufferedReader to MATASK_STOPBUFFEREDREADER.
     */
    public Worker(ApiServer server, int taskType, Object value)
    {
        param1 = "";
        param2 = "";
        intParam1 = 0;
        intParam2 = 0;
        payload = null;
        payload = value;
        attachAndStart(server, taskType);
    }

    /**
     * Sets a payload and param1 together. param2 stays empty, so a DNS task built this way is not
     * forced.
     */
    public Worker(ApiServer server, int taskType, Object value, String text1)
    {
        param1 = "";
        param2 = "";
        intParam1 = 0;
        intParam2 = 0;
        payload = null;
        param1 = text1;
        payload = value;
        attachAndStart(server, taskType);
    }

    /**
     * Single-string form. param2 stays "", so the equals("forced") checks in the DNS lookups are
     * false.
     */
    public Worker(ApiServer server, int taskType, String text1)
    {
        param1 = "";
        param2 = "";
        intParam1 = 0;
        intParam2 = 0;
        payload = null;
        param1 = text1;
        attachAndStart(server, taskType);
    }

    /**
     * Two-string form, as used by the HTTP request and the forced DNS lookups.
     */
    public Worker(ApiServer server, int taskType, String text1, String text2)
    {
        param1 = "";
        param2 = "";
        intParam1 = 0;
        intParam2 = 0;
        payload = null;
        param1 = text1;
        param2 = text2;
        attachAndStart(server, taskType);
    }

    /**
     * Two strings plus an int. The DNS tasks, for example, pass intParam1 on to their resolver.
     */
    public Worker(ApiServer server, int taskType, String text1, String text2, int intValue1)
    {
        param1 = "";
        param2 = "";
        intParam1 = 0;
        intParam2 = 0;
        payload = null;
        param1 = text1;
        param2 = text2;
        intParam1 = intValue1;
        attachAndStart(server, taskType);
    }

    /**
     * Fixes the task to MATASK_WPAPI_SRVTCPCLIENT. value is the client Socket, and intValue1 is
     * handed to webApi.handleClient along with it.
     */
    public Worker(ApiServer server, Object value, int intValue1)
    {
        param1 = "";
        param2 = "";
        intParam1 = 0;
        intParam2 = 0;
        payload = null;
        intParam1 = intValue1;
        payload = value;
        attachAndStart(server, MATASK_WPAPI_SRVTCPCLIENT);
    }

    /**
     * Maps a task code to its constant's name for logs and for the engine's task registration. A
     * negative argument means this Worker's own task. A code without a constant, such as 47, gives
     * a name built by Formatter.appendAndBuild from the MATASK_UNKNOWN_ prefix and the number.
     */
    public final String getTaskName(int taskType)
    {
        if(taskType < 0)
            taskType = task;
        switch(taskType)
        {
        case MATASK_NONE:
            return "MATASK_NONE";
        case MATASK_CHECKLICENSE:
            return "MATASK_CHECKLICENSE";
        case MATASK_CHECKGEO:
            return "MATASK_CHECKGEO";
        case MATASK_HTTPREQ:
            return "MATASK_HTTPREQ";
        case MATASK_APIREQ:
            return "MATASK_APIREQ";
        case MATASK_USERLICENSEKEYINPUT:
            return "MATASK_USERLICENSEKEYINPUT";
        case MATASK_DNSLOOKUP_SRV:
            return "MATASK_DNSLOOKUP_SRV";
        case MATASK_DNSLOOKUP_A:
            return "MATASK_DNSLOOKUP_A";
        case MATASK_COMMONINIT2:
            return "MATASK_COMMONINIT2";
        case MATASK_API_Stop:
            return "MATASK_API_Stop";
        case MATASK_API_FullStop:
            return "MATASK_API_FullStop";
        case MATASK_API_Exit:
            return "MATASK_API_Exit";
        case MATASK_API_ExitEx:
            return "MATASK_API_ExitEx";
        case MATASK_LOCALIPFROMGOO:
            return "MATASK_LOCALIPFROMGOO";
        case MATASK_AUDICLOSE_PLAYER:
            return "MATASK_AUDICLOSE_PLAYER";
        case MATASK_AUDICLOSE_RECORDER:
            return "MATASK_AUDICLOSE_RECORDER";
        case MATASK_STARTMEDIA:
            return "MATASK_STARTMEDIA";
        case MATASK_PLAYRINGTONE:
            return "MATASK_PLAYRINGTONE";
        case MATASK_GETAUDIOCFG:
            return "MATASK_GETAUDIOCFG";
        case MATASK_REFRESHMIXERS:
            return "MATASK_REFRESHMIXERS";
        case MATASK_LCCERRDSPLAY:
            return "MATASK_LCCERRDSPLAY";
        case MATASK_WPAPI_TCPSERVER:
            return "MATASK_WPAPI_TCPSERVER";
        case MATASK_WPAPI_TLSSERVER:
            return "MATASK_WPAPI_TLSSERVER";
        case MATASK_WPAPI_TCPCLIENT:
            return "MATASK_WPAPI_TCPCLIENT";
        case MATASK_WPAPI_TCPUDP:
            return "MATASK_WPAPI_TCPUDP";
        case MATASK_WPAPI_SRVTCPCLIENT:
            return "MATASK_WPAPI_SRVTCPCLIENT";
        case MATASK_TLSCERTDOWNLOAD:
            return "MATASK_TLSCERTDOWNLOAD";
        case MATASK_ASKFORWHITELIST:
            return "MATASK_ASKFORWHITELIST";
        case MATASK_WRITETEXTFILE:
            return "MATASK_WRITETEXTFILE";
        case MATASK_WRITEBINARYFILE:
            return "MATASK_WRITEBINARYFILE";
        case MATASK_START_FFMPEG:
            return "MATASK_START_FFMPEG";
        case MATASK_START_FFPLAY:
            return "MATASK_START_FFPLAY";
        case MATASK_STOP_FFMPEG:
            return "MATASK_STOP_FFMPEG";
        case MATASK_STOP_FFMPEG2:
            return "MATASK_STOP_FFMPEG2";
        case MATASK_STOP_FFPLAY:
            return "MATASK_STOP_FFPLAY";
        case MATASK_STOP_FFPLAY2:
            return "MATASK_STOP_FFPLAY2";
        case MATASK_FFMPEG_STDOUT:
            return "MATASK_FFMPEG_STDOUT";
        case MATASK_FFMPEG_STDERR:
            return "MATASK_FFMPEG_STDERR";
        case MATASK_FFPLAY_STDOUT:
            return "MATASK_FFPLAY_STDOUT";
        case MATASK_FFPLAY_STDERR:
            return "MATASK_FFPLAY_STDERR";
        case MATASK_GETVIDEODEVICES:
            return "MATASK_GETVIDEODEVICES";
        case MATASK_CHCECKFFMPEGBIN:
            return "MATASK_CHCECKFFMPEGBIN";
        case MATASK_TEST:
            return "MATASK_TEST";
        case MATASK_MAINLOGICPREINIT:
            return "MATASK_MAINLOGICPREINIT";
        case MATASK_DNSLOOKUP_G:
            return "MATASK_DNSLOOKUP_G";
        case MATASK_DELAYEDSTARTUPTASKS:
            return "MATASK_DELAYEDSTARTUPTASKS";
        case MATASK_GETMIXERINFO:
            return "MATASK_GETMIXERINFO";
        case MATASK_STOPBUFFEREDREADER:
            return "MATASK_STOPBUFFEREDREADER";
        case MATASK_PROCESSDESTROY:
            return "MATASK_PROCESSDESTROY";
        case MATASK_PROCESSDESTROY2:
            return "MATASK_PROCESSDESTROY2";
        case MATASK_CHCECKFFMPEGBINX:
            return "MATASK_CHCECKFFMPEGBINX";
        case MATASK_STOPAUDIOCLIP:
            return "MATASK_STOPAUDIOCLIP";
        default:
            return Formatter.appendAndBuild(taskType, TextBuilder.create("MATASK_UNKNOWN_"));
        }
    }

    /**
     * Blocks for up to timeout ms in rounds of waitLock.wait(100), so that cancel() can wake it
     * early through notifyAll. It returns false at once when the task is already cancelled, the
     * engine is stopping or this thread is not alive. Otherwise it returns true as soon as at
     * least one round began, whether the wait then ended by time, by notify or by cancel. The
     * result therefore does not say whether the task finished.
     */
    public final boolean awaitTask(long timeout)
    {
        boolean waited = false;
        try
        {
            if(cancelled || engine.stopping || !isAlive())
                return false;
            // The cast applies to timeout before the division. So 1000 gives 10 rounds and 250
            // gives 2 rounds. A timeout under 100 gives 0 rounds, no wait at all and a false
            // result.
            int steps = (int)timeout / 100;
            long start = SystemClock.elapsedRealtime();
            // Created lazily here and read by cancel(), which notifies it only if it exists.
            // attach and attachAndStart reset it to null.
            if(waitLock == null)
                waitLock = new Object();
            long count = 0L;
            while(count < steps)
            {
                // Checked before every round, so a cancel that lands between rounds ends the wait
                // with the rounds done so far.
                if(cancelled || engine.stopping || !isAlive())
                    return waited;
                // A clock guard on top of the round count, since a wait can overrun its 100 ms.
                // SystemClock.elapsedRealtime is monotonic, so wall-clock changes do not affect
                // it.
                if(SystemClock.elapsedRealtime() - start > timeout)
                    break;
                // Re-read each round. If it has been cleared, the loop ends instead of
                // synchronizing on null.
                Object lock = waitLock;
                if(lock == null)
                    break;
                synchronized(lock)
                {
                    waited = true;
                    // Object.wait needs the monitor of the object it waits on, hence the
                    // synchronized block. A spurious or early wakeup simply counts as one round.
                    waitLock.wait(100L);
                    count++;
                }
            }
            ApiServer server = engine;
            // The warning is written only when rounds or time ran out while the task is still
            // live. A wake by cancel() is therefore not reported as a timeout.
            if(server != null && server.logLevel >= 3 && (count >= steps || SystemClock.elapsedRealtime() - start > timeout) && !cancelled && !engine.stopping && isAlive())
                engine.logEvent(3, "EVENT,(warn) thread wait timeout " + Long.toString(timeout) + " " + Long.toString(steps) + " for task: " + getTaskName(task), false);
            return waited;
        }
        catch(Throwable throwable)
        {
            // Reached on InterruptedException from wait, or when engine is null. The error is
            // logged if possible, and the rounds already begun decide the result.
            ApiServer server = engine;
            if(server != null)
                server.logError(3, TextBuilder.create("MAsyncTask abrupt termination ").append(getTaskName(task)).toString(), throwable);
            return waited;
        }
    }

    /**
     * Sorts the contacts listed in engine.contactsToCheck into existingContacts or
     * missingContacts, depending on whether the server answer names them. It then notifies the
     * signaling session. Both lists are comma strings with commas on both ends, and a contact is
     * added once. For example, with contactsToCheck "100,200" and answer "100:1", existingContacts
     * becomes ",100," and missingContacts becomes ",200,".
     */
    public final void handleContactlistAnswer(String answer)
    {
        try
        {
            // Both strings get surrounding commas so that lookups of ",100:" or ",100," match
            // whole entries only. ",1100:" does not contain ",100:".
            String answerList = "," + answer + ",";
            String remaining = "," + engine.contactsToCheck + ",";
            // Bounded at 5000 tokens. Each pass reads one token with getFirstToken and shortens
            // remaining with removeFirstToken. The loop also stops once fewer than two characters
            // remain.
            for(int i = 0; i < 5000; i++)
            {
                String contact = engine.getFirstToken(remaining, ",", false, -1);
                remaining = engine.removeFirstToken(remaining, ",", false, -1);
                if(contact.length() > 0)
                {
                    // An answer entry has the form contact:value, so a contact counts as existing
                    // only when the answer has it followed by a colon.
                    if(answerList.contains("," + contact + ":"))
                    {
                        if(!engine.existingContacts.contains("," + contact + ","))
                        {
                            // The first addition turns an empty list into ",". Adding 100 then
                            // makes it ",100,", keeping the leading comma that the contains check
                            // above relies on.
                            if(engine.existingContacts.length() < 1)
                                engine.existingContacts = ",";
                            engine.existingContacts = engine.existingContacts + contact + ",";
                        }
                    } else
                    if(!engine.missingContacts.contains("," + contact + ","))
                    {
                        // Same rule for the missing list. A contact already listed there is not
                        // appended again.
                        if(engine.missingContacts.length() < 1)
                            engine.missingContacts = ",";
                        engine.missingContacts = engine.missingContacts + contact + ",";
                    }
                }
                if(remaining.length() < 2)
                    break;
            }
        }
        catch(Throwable throwable)
        {
            // A failure while sorting is logged, and the notification step below still runs in its
            // own try block.
            engine.logError(3, "HandleContactlistExistAnswera", throwable);
        }
        try
        {
            ApiServer server = engine;
            // Event 27 is sent only when contact notification is on and a request is pending,
            // meaning contactRequest is longer than one character. It is skipped when there is no
            // signaling session.
            if(server.contactNotify && server.contactRequest.length() > 1)
            {
                SignalingSession signaling = engine.signaling;
                if(signaling != null)
                    signaling.notifyEvent(27, null, -1, "", "");
            }
        }
        catch(Throwable throwable1)
        {
            engine.logError(3, "HandleContactlistExistAnswerb", throwable1);
        }
    }

    /**
     * Sleeps for duration ms in 100 ms steps, checking cancel, engine stop and thread liveness
     * before each step. true means the wait ran its course with the task still live. false means
     * it was cut short or threw. Unlike awaitTask it cannot be woken by cancel(), and it notices a
     * cancel only at the next step, up to 100 ms later.
     */
    public final boolean pause(long duration)
    {
        try
        {
            // Short waits use one plain sleep and report whether the task is still live
            // afterwards.
            if(duration < 100L)
            {
                if(!cancelled && !engine.stopping && isAlive())
                {
                    Thread.sleep(duration);
                    if(!cancelled && !engine.stopping && isAlive())
                        return true;
                }
                return false;
            }
            // The step count truncates. 2500 gives 25 sleeps, but 250 gives only 2, so up to 99 ms
            // of a request can be dropped.
            int steps = (int)duration / 100;
            long start = SystemClock.elapsedRealtime();
            for(long count = 0L; count < steps; count++)
            {
                if(cancelled || engine.stopping || !isAlive())
                    return false;
                // Returns true early once the elapsed time passes the request, which can happen
                // when single sleeps overrun.
                if(SystemClock.elapsedRealtime() - start > duration)
                    return true;
                Thread.sleep(100L);
            }
            return !cancelled && !engine.stopping && isAlive();
        }
        catch(Throwable throwable)
        {
            // An interrupt or a null engine ends the wait with false. The error is logged only
            // when the engine is still set.
            ApiServer server = engine;
            if(server != null)
                server.logError(3, "MAsyncTask Wait", throwable);
            return false;
        }
    }

    /**
     * Names the thread and binds the engine without starting it. Resetting waitLock makes the next
     * awaitTask create a fresh lock.
     */
    public final void attach(ApiServer server)
    {
        setName("MAsyncTask");
        engine = server;
        waitLock = null;
    }

    /**
     * task is set before start(), because run() reads it as its first work.
     */
    public final void attachAndStart(ApiServer server, int taskType)
    {
        setName("MAsyncTask");
        engine = server;
        task = taskType;
        waitLock = null;
        start();
    }

    /**
     * Shuts down the SipStack passed as payload for MATASK_API_Exit. Clearing payload first makes
     * a repeat call do nothing. Video is removed before the phone engine exits, and common is
     * nulled only when an engine existed.
     */
    public final void releaseSipStack()
    {
        SipStack sipStack = (SipStack) payload;
        payload = null;
        if(sipStack == null) {
            return;
        }

        sipStack.RemoveVideo();
        ServerEngine phone = sipStack.phone;
        if(phone == null) {
            return;
        }

        phone.exit();
        sipStack.common = null;
    }

    /**
     * Same steps as releaseSipStack, but it calls exitForced for MATASK_API_ExitEx.
     */
    public final void releaseSipStackForced()
    {
        SipStack sipStack = (SipStack) payload;
        payload = null;
        if(sipStack == null) {
            return;
        }

        sipStack.RemoveVideo();
        ServerEngine phone = sipStack.phone;
        if(phone == null) {
            return;
        }

        phone.exitForced();
        sipStack.common = null;
    }

    /**
     * Sets the static fullStopRequested before anything else, so the flag is raised even when
     * payload holds no SipStack. Push notifications are then reset with empty values before the
     * phone stops with the shared stopMode. Failures are logged at level 2.
     */
    public final void fullStop()
    {
        try
        {
            ApiServer.fullStopRequested = true;
            SipStack sipStack = (SipStack) payload;
            payload = null;
            if(sipStack == null) {
                return;
            }

            sipStack.RemoveVideo();
            sipStack.SetPushNotifications(0, "", "", "");
            ServerEngine phone = sipStack.phone;
            if(phone == null) {
                return;
            }

            phone.stop(ApiServer.stopMode);
        }
        catch(Throwable throwable)
        {
            engine.logException(2, "SIPStack FullStop", throwable);
        }
    }

    /**
     * Same as fullStop, without the flag and without the push reset. Failures are logged under
     * SIPStack Stop.
     */
    public final void stopSip()
    {
        try
        {
            SipStack sipStack = (SipStack) payload;
            payload = null;
            if(sipStack == null) {
                return;
            }

            sipStack.RemoveVideo();
            ServerEngine phone = sipStack.phone;
            if(phone == null) {
                return;
            }

            phone.stop(ApiServer.stopMode);
        }
        catch(Throwable throwable)
        {
            engine.logException(2, "SIPStack Stop", throwable);
        }
    }

    /**
     * Marks the task cancelled and wakes any thread blocked in awaitTask through notifyAll on
     * waitLock. On the first cancel of a live task that has a wait lock, it also registers a
     * blocking task name with the engine. run() calls it at the end of every task, and that call
     * is what releases waiters once the work is done. All errors are swallowed.
     */
    public final void cancel()
    {
        try
        {
            // Read before the write, so that only the first cancel registers the blocking task.
            boolean wasCancelled = cancelled;
            cancelled = true;
            Object lock = waitLock;
            if(lock != null)
            {
                // notifyAll needs the monitor held. Waiters are woken before the registration
                // below, so they are not held up by it.
                synchronized(lock)
                {
                    lock.notifyAll();
                }
            }
            if(waitLock != null && !wasCancelled && !engine.stopping && isAlive())
            {
                engine.registerBlockingTask("MAsyncTask_" + getTaskName(task));
                pause(5000L);
            }
        }
        catch(Throwable throwable) { }
    }

    /**
     * Reports finished when the task is cancelled, the engine is stopping or the thread has ended.
     * Any exception also reads as finished, for example from a null engine after the SIP stop
     * tasks.
     */
    public final boolean isFinished()
    {
        boolean finished = true;
        try
        {
            if(!cancelled && !engine.stopping && isAlive())
                finished = false;
        }
        catch(Throwable throwable) { }
        return finished;
    }

    /**
     * Only sets cancelled, without notifying waitLock. A thread in awaitTask notices at the end of
     * its current 100 ms round, and pause notices at its next step.
     */
    public final void requestStop()
    {
        try
        {
            cancelled = true;
            return;
        }
        catch(Throwable throwable)
        {
            return;
        }
    }

    /**
     * Hands the accepted Socket and intParam1 to the web API handler on this thread. payload is
     * cleared afterwards so the Worker no longer references the socket.
     */
    private void handleHttpSrvConnection()
    {
        engine.sipEngine.webApi.handleClient(this, intParam1, (Socket) payload);
        payload = null;
    }

    /**
     * Starts the TCP/UDP listener of the web API on this thread. run() registers the task as a
     * background task.
     */
    private void runTcpUdp()
    {
        engine.sipEngine.webApi.startTcpUdp();
    }

    /**
     * Starts the web API TCP client on this thread. It is also registered as a background task.
     */
    private void runTcpClient()
    {
        engine.sipEngine.webApi.startTcpClient();
    }

    /**
     * mode is 4 for MATASK_WPAPI_TCPSERVER and 2 for MATASK_WPAPI_TLSSERVER, as chosen in run().
     */
    private void runApiServer(int mode)
    {
        WebPhoneApi webApi = engine.sipEngine.webApi;
        webApi.startServer(mode);
    }

    /**
     * Shows the license error through the engine. It is registered with no task class in run().
     */
    private void runLicenseErrorDisplay()
    {
        engine.showLicenseError();
    }

    /**
     * Places ten calls to testivr3 300 ms apart, waits 12 seconds, then calls hangup(-2) three
     * times 100 ms apart. These are plain Thread.sleep calls, so cancel() does not shorten them.
     */
    private void runTest() throws Exception
    {
        for(int i = 0; i < 10; i++)
        {
            engine.log(3, "EVENT, starting call " + ApiServer.intToString(i));
            engine.sipEngine.call(-1, "testivr3");
            Thread.sleep(300L);
        }

        Thread.sleep(12000L);
        for(int i = 0; i < 3; i++)
        {
            engine.sipEngine.hangup(-2);
            Thread.sleep(100L);
        }
    }

    /**
     * Runs signaling preInit when a signaling session exists. Without one it does nothing.
     */
    private void runMainLogicPreInit()
    {
        SignalingSession signaling = engine.signaling;
        if(signaling != null)
            signaling.preInit();
    }

    /**
     * Resolves the server param1. When the address changed for a server in use, it switches to the
     * new address, resets connections and may restart the SIP stack. previous is read before
     * resolving so that a change can be detected. param2 picks the lookup type through
     * parseLookupType, and intParam1 is passed through.
     */
    private void runDnsLookupG() throws Exception
    {
        // An empty host is logged at level 5 and ignored, and resultText stays empty.
        if(param1 == null || param1.length() < 1)
        {
            engine.log(5, "EVENT,async task no dns lookup parameter g");
            return;
        }
        String previous = engine.getServerAddress(param1, false);
        ApiServer server = engine;
        String resolved = server.resolveServer(param1, intParam1, server.parseLookupType(param2), true);
        if(resolved != null)
            resultText = resolved;
        server = engine;
        // The host leaves pendingServerLookups whatever the outcome. ",host," is replaced by ","
        // so that neighbours keep their separators: ",x1,host,x2," becomes ",x1,x2,".
        server.pendingServerLookups = server.replaceText(server.pendingServerLookups, "," + param1 + ",", ",");
        // Only a valid address longer than one character counts. A failed lookup leaves the old
        // address in use and resolvedServers unchanged.
        if(resolved != null && resolved.length() > 1 && engine.isValidAddress(resolved))
        {
            engine.resolvedServers = engine.resolvedServers + param1 + ",";
            // Acts only when there was an earlier address, it differs from the new one, and the
            // server is in use. A first resolution is just recorded.
            if(previous != null && previous.length() > 0 && !previous.equals(resolved) && engine.isServerInUse(param1))
            {
                server = engine;
                // The switch is abandoned during exit or stop, or when there is no signaling
                // session.
                if(server.exiting || server.stopping || server.signaling == null)
                    return;
                if(server.logLevel >= 2)
                    server.log(2, "EVENT,server address changed for " + param1 + " from " + previous + " to " + resolved);
                engine.setServerAddress(param1, resolved, true);
                server = engine;
                // restarts and sinceLastRestart are read before the counters are bumped, so the
                // backoff below uses the history before this change. With no earlier restart,
                // sinceLastRestart keeps 9999999 ms.
                long restarts = server.restartCount;
                long sinceLastRestart = 9999999L;
                if(server.lastRestartTime != 0L)
                    sinceLastRestart = ApiServer.now() - engine.lastRestartTime;
                server = engine;
                server.restartCount += 1L;
                server.lastRestartTime = ApiServer.now();
                engine.resetConnections();
                ApiServer.serverAddressChanged = true;
                server = engine;
                // Registration state 6 is set after the reset. If the engine is neither registered
                // nor registering, the task ends here without a restart.
                server.registerState = 6;
                if(!server.registered && !server.registering)
                    return;
                // Waits for a registration in progress for up to 100 rounds of 100 ms, about 10
                // seconds. The wait stops early on cancel, engine stop or thread end.
                if(server.registering)
                {
                    for(int i = 0; i < 100 && engine.registering && !cancelled && !engine.stopping && isAlive(); i++)
                        Thread.sleep(100L);
                }
                // With no earlier restart the stack restarts at once. With 2 restarts it needs
                // more than 60000 * 8 = 480000 ms since the last one, and with 3 more than 1620000
                // ms. An active call, exit, stop or a missing signaling session also blocks the
                // restart.
                if(!cancelled && isAlive())
                {
                    server = engine;
                    // back off restarts cubically by the number of restarts so far
                    if(!server.exiting && !server.stopping && server.signaling != null && !server.inCall() && (restarts < 1L || sinceLastRestart > 60000L * restarts * restarts * restarts))
                    {
                        if(engine.logLevel >= 2)
                            engine.log(2, "EVENT,restart sipstack on server address change");
                        engine.signaling.restart(true);
                    }
                }
            }
        }
    }

    /**
     * Resolves the host param1. param2 "forced" is passed as a flag and intParam1 is passed
     * through, and a dnsMode other than 0 selects resolveHostAlternative. While the lookup runs,
     * it shows in pendingALookups and as a key in pendingLookups. The outcome is left in
     * lastAHost, lastAResult and aLookupDone on the engine.
     */
    private void runDnsLookupA()
    {
        if(param1 == null || param1.length() < 1)
        {
            engine.log(5, "EVENT,async task no dns lookup parameter a");
            return;
        }
        engine.pendingALookups++;
        boolean forced = param2.equals("forced");
        // The key includes the thread id, so parallel lookups of the same host get separate
        // entries. Thread 42 resolving example.org adds "a+42+example.org;". The contains check
        // looks for the key preceded by a semicolon.
        String key = "a+" + ApiServer.longToString(Thread.currentThread().getId()) + "+" + param1 + ";";
        if(!engine.pendingLookups.contains(";" + key))
            engine.pendingLookups = engine.pendingLookups + key;
        ApiServer server = engine;
        String address;
        if(server.dnsMode != 0)
            address = server.resolveHostAlternative(param1, forced, intParam1);
        else
            address = server.resolveHost(param1, forced, intParam1);
        // A failure is reported as "-", so resultText is never empty after a lookup.
        if(address == null || address.length() < 1)
            address = "-";
        resultText = address;
        int level = engine.logLevel;
        // At levels 5 and 6, one fixed host is left out of this log line. From level 7, every host
        // is logged.
        if(level >= 5 && (level >= 7 || !param1.equalsIgnoreCase("mnt.sipvendor.example")))
            engine.log(5, "EVENT,async task dns a finished for " + param1 + ": " + address);
        // The guarded decrement keeps the counter from dropping below zero.
        if(engine.pendingALookups > 0)
            engine.pendingALookups--;
        engine.lastAHost = param1;
        engine.lastAResult = address;
        server = engine;
        server.aLookupDone = 1;
        // Removes exactly this lookup's key and leaves the entries of other threads in place.
        server.pendingLookups = server.replaceText(server.pendingLookups, key, "");
    }

    /**
     * SRV counterpart of runDnsLookupA. It uses the key prefix "s+" and the fields
     * pendingSrvLookups, lastSrvHost, lastSrvResult and srvLookupDone. There is no dnsMode choice:
     * resolveSrv is always used.
     */
    private void runDnsLookupSrv()
    {
        if(param1 == null || param1.length() < 1)
        {
            engine.log(5, "EVENT,async task no dns lookup parameter a");
            return;
        }
        engine.pendingSrvLookups++;
        boolean forced = param2.equals("forced");
        String key = "s+" + ApiServer.longToString(Thread.currentThread().getId()) + "+" + param1 + ";";
        if(!engine.pendingLookups.contains(";" + key))
            engine.pendingLookups = engine.pendingLookups + key;
        String address = engine.resolveSrv(param1, forced, intParam1);
        if(address == null || address.length() < 1)
            address = "-";
        resultText = address;
        int level = engine.logLevel;
        if(level >= 5 && (level >= 7 || !param1.equalsIgnoreCase("mnt.sipvendor.example")))
            engine.log(5, "EVENT,async task dns srv finished for " + param1 + ": " + address);
        ApiServer server = engine;
        int pending = server.pendingSrvLookups;
        if(pending > 0)
            server.pendingSrvLookups = pending - 1;
        server.lastSrvHost = param1;
        server.lastSrvResult = address;
        server.srvLookupDone = 1;
        server.pendingLookups = server.replaceText(server.pendingLookups, key, "");
    }

    private void runUserLicenseKeyInput()
    {
        engine.userLicenseKeyInput(param1);
    }

    private void runCheckLicense()
    {
        engine.checkLicense(param1);
    }

    /**
     * Sends param1 and param2 to httpRequest and forwards the answer as "ANSWER,RESULT:<answer>,
     * REQUEST:<param1>,EOFANSWER". An empty answer becomes "ERROR: no answers", so the
     * notification never carries an empty result.
     */
    private void runApiRequest()
    {
        String answer = engine.httpRequest(param1, param2);
        if(answer.length() < 1)
            answer = "ERROR: no answers";
        resultText = answer;
        engine.sendNotification("ANSWER,RESULT:" + answer + ", REQUEST:" + param1 + ",EOFANSWER");
        engine.log(5, "EVENT,http async api req answer is " + answer);
    }

    /**
     * The full list goes out in the notification and is sorted. resultText keeps at most the
     * first 100 characters. "noneexists" marks an empty answer.
     */
    private void runApiContacts()
    {
        String contacts = engine.requestServerContacts(param1);
        if(contacts.length() < 1)
            contacts = "noneexists";
        engine.sendNotification("SERVERCONTACTS:" + contacts);
        resultText = contacts.length() > 100 ? contacts.substring(0, 100) : contacts;
        engine.log(5, "EVENT,api req answer is " + resultText);
        // With the noneexists marker, no entry of the form contact: can match, so every contact
        // being checked lands in missingContacts.
        handleContactlistAnswer(contacts);
    }

    /**
     * Runs the engine's geo check with false as its only argument.
     */
    private void runCheckGeo()
    {
        engine.checkGeo(false);
    }

    /**
     * Waits intParam1 ms first when it is positive. pause returns early on cancel or engine stop,
     * and commonInit2 is called either way if the engine is set.
     */
    private void runCommonInit2()
    {
        int delay = intParam1;
        if(delay > 0)
            pause(delay);
        ApiServer server = engine;
        if(server != null)
            server.commonInit2();
    }

    /**
     * localAddressRequests counts lookups in flight around the call. An empty result is stored as
     * "-" in both resultText and engine.localAddress.
     */
    private void runLocalIpLookup()
    {
        engine.localAddressRequests++;
        String address = engine.lookupLocalAddress();
        if(address.length() < 1)
            address = "-";
        resultText = address;
        engine.log(6, "EVENT,async task local addr from google: " + address);
        engine.localAddress = address;
        engine.localAddressRequests--;
    }

    /**
     * Starts media on the MediaChannel in payload with intParam1 and param1, and stores its return
     * in result. payload is cleared first so that the channel is taken only once. This priority
     * registration comes in addition to the one run() makes for this task.
     */
    private void runStartMedia()
    {
        MediaChannel channel = (MediaChannel) payload;
        payload = null;
        if(channel == null)
            return;
        engine.registerPriorityTask("startmedia");
        result = channel.startMedia(intParam1, param1);
    }

    private void runPlayRingtone()
    {
        // A disabled ringer turns a start request into a stop request before ringState is written.
        if(boolParam && engine.ringDisabled)
            boolParam = false;
        if(boolParam)
            ringState = 1;
        else
            ringState = 0;
        if(param2.length() > 0)
            param2.equalsIgnoreCase("outgoingcall");
        ApiServer server = engine;
        // ringState is static, so another ringtone task may have set it to 0 between the write
        // above and this check. That overlap is logged, and the value is then reset to -1.
        if(server.sipEngine != null && boolParam)
        {
            if(ringState == 0 && server.logLevel >= 5)
                server.log(5, "EVENT,ring stopped while start finished. Stopping again");
            ringState = -1;
        }
    }

    /**
     * Waits 3.3 s, then opens an Android battery-optimization screen. intParam1 2 opens the
     * general settings list, and any other value asks for this app through a package: URI.
     * FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is not an Activity, such
     * as an application context.
     */
    private void runAskForWhitelist()
    {
        pause(3300L);
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(intParam1 == 2)
        {
            intent.setAction("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
        } else
        {
            intent.setAction("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
            intent.setData(Uri.parse("package:" + engine.getContext().getPackageName()));
        }
        engine.getContext().startActivity(intent);
    }

    /**
     * Downloads the TLS certificate with false as its flag. run() registers this task as blocking.
     */
    private void runTlsCertDownload()
    {
        engine.downloadTlsCertificate(false);
    }

    /**
     * Closes the BufferedReader passed as payload on this thread. The ffmpeg and ffplay stop paths
     * hand readers here rather than closing them inline. Errors on close are ignored, and payload
     * is cleared only when a reader was given.
     */
    private void runBufferedReaderStop()
    {
        Object reader = payload;
        if(reader != null)
        {
            try
            {
                ((BufferedReader) reader).close();
            }
            catch(Throwable throwable) { }
            payload = null;
        }
    }

    /**
     * Destroys the Process in payload without the force flag. payload is cleared first, so the
     * process is handled only once.
     */
    private void runProcessDestroy()
    {
        Process process = (Process) payload;
        payload = null;
        if(process == null)
            return;
        engine.destroyProcess(process, false);
    }

    /**
     * Gives a Process 5 seconds to end on its own, then forces it. First killProcessByName(param1)
     * runs when a name is given, then destroyProcess with the force flag. A process equal to
     * protectedProcess is never touched, and that check is repeated after the wait in case it
     * became protected meanwhile.
     */
    private void runProcessDestroyAfterTimeout()
    {
        Process process = (Process) payload;
        payload = null;
        if(process != null)
        {
            try
            {
                ApiServer server = engine;
                if(server.protectedProcess != process && server.isProcessAlive(process))
                {
                    pause(5000L);
                    server = engine;
                    if(server.protectedProcess != process && server.isProcessAlive(process))
                    {
                        if(engine.logLevel >= 9)
                            engine.log(9, "EVENT,force terminate process " + param1);
                        if(param1.length() > 0)
                            engine.killProcessByName(param1);
                        engine.destroyProcess(process, true);
                    }
                }
            }
            catch(Throwable throwable) { }
            // Clears protectedProcess if it still points to this process, so the field does not
            // keep a handled process.
            if(engine.protectedProcess == process)
                engine.protectedProcess = null;
        }
    }

    /**
     * Closes the recorder from payload on this worker thread, leaving the caller free to continue.
     */
    private void runStopRecorder()
    {
        AudioDevice recorder = (AudioDevice) payload;
        payload = null;
        if(recorder != null)
            recorder.close();
    }

    /**
     * Same for the player: the AudioSink in payload is closed here and payload is cleared first.
     */
    private void runStopPlayer()
    {
        AudioSink player = (AudioSink) payload;
        payload = null;
        if(player != null)
            player.close();
    }

    /**
     * Asks the engine to list video devices. It is registered with no task class in run().
     */
    private void runGetVideoDevices()
    {
        engine.listVideoDevices();
    }

    /**
     * Looks up a helper binary path. getBinaryPath(true, false) is the path startFfmpeg uses, and
     * getBinaryPath(false, false) is the one startFfplay uses, selected by intParam1 above 0. When
     * the engine has an ffmpegLock, the lookup holds it, so concurrent checks run one at a time.
     */
    private void runCheckFfmpegBinaries()
    {
        ApiServer server = engine;
        Object lock = server.ffmpegLock;
        if(lock != null)
        {
            synchronized(lock)
            {
                if(intParam1 > 0)
                    engine.getBinaryPath(false, false);
                else
                    engine.getBinaryPath(true, false);
            }
            return;
        }
        if(intParam1 > 0)
            server.getBinaryPath(false, false);
        else
            server.getBinaryPath(true, false);
    }

    /**
     * Runs only if the 2.5 s pause was not cut short, and a cancelled pause leaves result at 0. It
     * sets result to 1, starts signaling late when the SIP engine has initState below 1, and
     * deletes leftover stderr logs of six helper binary names. result becomes 2 if any of those
     * logs existed.
     */
    private void runDelayedStartupTasks()
    {
        if(pause(2500L))
        {
            result = 1;
            ApiServer server = engine;
            ServerEngine sipEngine = server.sipEngine;
            if(sipEngine != null && sipEngine.initState < 1)
            {
                SignalingSession signaling = server.signaling;
                if(signaling != null)
                    signaling.startDelayed();
            }
            if(engine.fileExists("webphone_ns_lin64.bin.stderr.log"))
            {
                engine.deleteFile("webphone_ns_lin64.bin.stderr.log");
                result = 2;
            }
            if(engine.fileExists("webphone_lin64.bin.stderr.log"))
            {
                engine.deleteFile("webphone_lin64.bin.stderr.log");
                result = 2;
            }
            if(engine.fileExists("webphone_ns_lin32.bin.stderr.log"))
            {
                engine.deleteFile("webphone_ns_lin32.bin.stderr.log");
                result = 2;
            }
            if(engine.fileExists("webphone_lin32.bin.stderr.log"))
            {
                engine.deleteFile("webphone_lin32.bin.stderr.log");
                result = 2;
            }
            if(engine.fileExists("webphone_ns_lin.bin.stderr.log"))
            {
                engine.deleteFile("webphone_ns_lin.bin.stderr.log");
                result = 2;
            }
            if(engine.fileExists("webphone_lin.bin.stderr.log"))
            {
                engine.deleteFile("webphone_lin.bin.stderr.log");
                result = 2;
            }
            server = engine;
            int handler = server.mediaHandler;
            if(handler == 2)
            {
                int mode = server.deviceMode;
                if(mode != 0 && mode != 1 && mode != 3 && mode != 2 && mode != 5)
                {
                    int buildMode = ApiServer.buildMode;
                }
            }
            if(handler == 2)
            {
                int buildMode = ApiServer.buildMode;
                if(buildMode < 0 || buildMode > 2)
                {
                    boolean flag = ApiServer.buildFlag;
                }
            }
        }
    }

    /**
     * Marks itself as the current file task while writing. Afterwards it removes ",param1," from
     * pendingFiles under the engine's lock.
     */
    private void runWriteBinaryFile()
    {
        ApiServer server = engine;
        server.currentFileTask = this;
        // data is written with intParam1 and param1. param1 is also the pendingFiles key removed
        // below.
        server.writeBinaryFile(data, intParam1, param1);
        synchronized(engine)
        {
            server = engine;
            server.pendingFiles = server.replaceText(server.pendingFiles, "," + param1 + ",", "");
        }
        engine.currentFileTask = null;
    }

    /**
     * Text counterpart of runWriteBinaryFile. writeTextFile gets param1, param2 and boolParam, and
     * param2 is the pendingFiles key. Both write tasks edit pendingFiles under the engine's
     * monitor, so two writers that finish together cannot lose each other's change.
     */
    private void runWriteTextFile()
    {
        ApiServer server = engine;
        server.currentFileTask = this;
        server.writeTextFile(param1, param2, boolParam);
        synchronized(engine)
        {
            server = engine;
            server.pendingFiles = server.replaceText(server.pendingFiles, "," + param2 + ",", "");
        }
        engine.currentFileTask = null;
    }

    /**
     * Starts ffmpeg to capture the local camera or screen and send it as RTP toward the call's
     * video endpoint. It first clears any earlier recorder, then picks the target port, fills a
     * command template from the send codec, a quality preset and SDP-derived limits, and announces
     * the start with a VIDEO,START notification. It then either leaves the work to an external
     * module (mediaHandler 3) or runs the process. ffmpegState is 3 while starting, 4 once the
     * process is alive and 2 on failure.
     */
    private void startFfmpeg() throws Exception
    {
        ApiServer server = engine;
        if(server.logLevel >= 5)
            server.log(5, "EVENT,start ffmpeg on line: " + ApiServer.intToText(intParam1));
        // The old readers are closed and nulled before the old process is destroyed. Reader tasks
        // of the previous run then see null and leave their loops.
        BufferedReader out = engine.ffmpegOut;
        if(out != null)
        {
            try
            {
                out.close();
            }
            catch(Throwable throwable) { }
            engine.ffmpegOut = null;
        }
        BufferedReader err = engine.ffmpegErr;
        if(err != null)
        {
            try
            {
                err.close();
            }
            catch(Throwable throwable) { }
            engine.ffmpegErr = null;
        }
        server = engine;
        Process oldProcess = server.ffmpegProcess;
        if(oldProcess != null)
        {
            try
            {
                if(server.isProcessAlive(oldProcess))
                    engine.destroyProcess(engine.ffmpegProcess, true);
            }
            catch(Throwable throwable) { }
            engine.ffmpegProcess = null;
        }
        server = engine;
        server.ffmpegState = 3;
        // payloadType and codecId both come from the send codec name. codecId selects the encoder
        // below, and payloadType goes into the RTP target and the notification.
        int payloadType = server.getPayloadType(server.sendCodec);
        int codecId = engine.getCodecId(engine.sendCodec);
        server = engine;
        // Below 6 counts as unset. The target port then falls back to rtpPort, then to
        // rtpDefaultPort, and last to a random value from randomRange(15020, 16000).
        if(server.rtpTargetPort < 6)
            server.rtpTargetPort = server.rtpPort;
        if(server.rtpTargetPort < 6)
            server.rtpTargetPort = server.rtpDefaultPort;
        if(server.rtpTargetPort < 6)
        {
            server.rtpTargetPort = server.randomRange(15020, 16000);
            // A random odd port is moved up to even, so 15021 becomes 15022. RTP conventionally
            // uses even ports, with RTCP on the next odd one.
            if(engine.rtpTargetPort % 2 != 0)
                engine.rtpTargetPort = engine.rtpTargetPort + 1;
        }
        server = engine;
        MediaChannel endpoint = server.videoEndpoint;
        // If the video endpoint already uses the engine's rtpPort, the engine's rtpPort is moved
        // up by 22 so the two do not share a port.
        if(endpoint != null && endpoint.rtpPort == server.rtpPort)
            server.rtpPort = server.rtpPort + 22;
        // A final range guard: any target outside 6 to 65530 is replaced by a new random value.
        if(server.rtpTargetPort < 6 || server.rtpTargetPort > 65530)
            server.rtpTargetPort = server.randomRange(15020, 16000);
        server = engine;
        if(server.videoEndpoint == null && server.logLevel > 3)
            server.log(3, "WARNING,video ep is null on recording");
        // This template is filled by the replace chain below. The custom commands for captureType
        // 3 and 4 replace it whole but go through the same chain, so they can use the same
        // placeholders.
        String command = "FFMPEGPATH VGENERAL VDEVICEALL -c:v VCODEC VCODECPARAMS VPROCESSING VSDP VRTP";
        if(engine.captureType == 3 && engine.customFfmpegCmd.length() > 0)
            command = engine.customFfmpegCmd;
        else
        if(engine.captureType == 4 && engine.customFfmpegCmdX11.length() > 0)
            command = engine.customFfmpegCmdX11;
        String general = "-loglevel LOGLEVEL -fflags nobuffer -flags low_delay -fflags discardcorrupt -flags2 fast -rtbufsize 1000k -max_delay 60 -avioflags direct -y -re -an";
        String deviceAll = "-f VDEVICETYPE VDEVICEINPUT";
        String rtp = "-payload_type VPAYLOAD rtp://VTARGETIP:VTARGETPORT";
        String deviceType = "dshow";
        String deviceInput = "-i video=\"VDEVICENAME\"";
        server = engine;
        String deviceName = server.videoDeviceName;
        String targetHost = server.rtpTargetHost;
        int targetPort = server.rtpTargetPort;
        String heightExpression = "-2";
        String codec = "h264";
        String codecParams = "";
        String h264Extra = "";
        // With an external media handler (mediaHandler 3, option 0), the RTP target comes from the
        // endpoint's send address instead of the engine's target host and port. The engine port is
        // the fallback when the address has no port.
        if(server.mediaHandler == 3 && server.mediaHandlerOption == 0)
        {
            MediaChannel sendChannel = server.videoEndpoint;
            if(sendChannel != null)
            {
                String address = sendChannel.getSendAddress();
                targetHost = engine.getHost(address);
                targetPort = engine.getPort(address, targetPort);
            }
        }
        MediaChannel channel = engine.videoEndpoint;
        // The codec line from the endpoint's media info, or empty without an endpoint. It is used
        // only in the notification.
        String codecLine = channel != null ? channel.mediaInfo.getCodecLine(payloadType) : "";
        // ffmpeg writes this SDP file. The stream preview (kind 6) of startFfplay later reads the
        // same workDir + filePrefix + "video_rec.sdp" path.
        String sdpOption = "-f rtp -sdp_file \"" + engine.workDir + engine.filePrefix + "video_rec.sdp\"";
        // videoInputOverride replaces the whole device input. The value "true" selects movie.mkv,
        // and any other value is used as the -i argument.
        if(engine.videoInputOverride.length() > 0)
            deviceAll = engine.videoInputOverride.equalsIgnoreCase("true") ? "-i movie.mkv" : "-i " + engine.videoInputOverride;
        int gop = engine.gopSize;
        // A gopSize of 0 or more appends -g with that size to the general options. A gopSize of -1
        // or below adds nothing.
        if(gop > -1)
        {
            if(gop < 0)
                general = general + " -g 60";
            else
                general = general + " -g " + ApiServer.intToText(engine.gopSize);
        }
        // The negative codec ids pick the encoder and its parameter template. An id not listed
        // keeps h264 with empty parameters. For h264, packetization mode 0 in the SDP adds
        // -rtpflags h264_mode0 before the payload option.
        if(codecId == -1020)
        {
            codec = "h264";
            codecParams = "-profile:v H264_PROFILE -pix_fmt H264_PIXELFORMAT -level:v H264_LEVELH264_EXTRA -crf VCRF -maxrate VBANDWIDTHk -bufsize VBUFFSIZEk -tune zerolatency";
            server = engine;
            if(ApiServer.parseInt(server.getPacketizationMode(server.videoEndpoint, payloadType), 1) == 0)
                rtp = "-rtpflags h264_mode0 " + "-payload_type VPAYLOAD rtp://VTARGETIP:VTARGETPORT";
        } else
        if(codecId == -1029)
        {
            codec = "libx265";
            codecParams = "-profile:v main -crf VCRF -maxrate VBANDWIDTHk -bufsize VBUFFSIZEk -tune zerolatency";
        } else
        if(codecId == -1025)
        {
            codec = "vp8";
            codecParams = "-crf VCRF -b:v VBANDWIDTHk";
        } else
        if(codecId == -1028)
        {
            codec = "vp9";
            codecParams = "-crf VCRF -b:v VBANDWIDTHk";
        } else
        if(codecId == -1022)
        {
            codec = "h263";
            codecParams = "";
        } else
        if(codecId == -1023)
        {
            codec = "h261";
            codecParams = "";
        } else
        if(codecId == -1024)
        {
            codec = "theora";
            codecParams = "";
        } else
        if(codecId == -1021)
        {
            codec = "libxvid";
            codecParams = "-qscale:v VQSCALE";
        } else
        if(codecId == -1027)
        {
            codec = "mpeg2video";
            codecParams = "-qscale:v VQSCALE";
        }
        server = engine;
        // Presets by quality: 1-2 give 176x144 at 5 fps, 3-4 give 320x240 at 10, 5-6 give 640x480
        // at 18, 10 gives 1600x1200 at 25, 11-12 give 1920x1080 at 30, 13-17 give 2560x1440 at 30,
        // and 18 and up give 3840x2160 at 30. The values 7, 8, 9 and anything below 1 fall to
        // 1280x720 at 24 fps with 2000 kbit.
        int quality = server.getVideoQuality(server.videoEndpoint);
        String profile;
        String pixelFormat;
        String level;
        int fps;
        int bandwidth;
        int qscale;
        int width;
        int crf;
        int height;
        // encoder presets by quality: H.264 profile/level, fps, bandwidth (kbit), qscale, size and crf
        if(quality >= 1 && quality != 7 && quality != 8 && quality != 9)
        {
            if(quality <= 2)
            {
                level = "1.1";
                fps = 5;
                bandwidth = 192;
                qscale = 20;
                width = 176;
                crf = 40;
                pixelFormat = "yuv420p";
                profile = "baseline";
                height = 144;
            } else
            if(quality <= 4)
            {
                level = "1.2";
                fps = 10;
                bandwidth = 192;
                qscale = 18;
                width = 320;
                crf = 38;
                pixelFormat = "yuv420p";
                profile = "baseline";
                height = 240;
            } else
            if(quality < 9)
            {
                // Reached only for 5 and 6, since 7 and 8 already went to the default branch.
                crf = 35;
                profile = "baseline";
                pixelFormat = "yuv420p";
                level = "2.2";
                fps = 18;
                bandwidth = 800;
                qscale = 16;
                width = 640;
                height = 480;
            } else
            if(quality <= 10)
            {
                // Reached only for 10, since 9 already went to the default branch.
                fps = 25;
                crf = 24;
                profile = "high";
                qscale = 10;
                bandwidth = 3000;
                width = 1600;
                height = 1200;
                pixelFormat = "yuv420p";
                level = "4.2";
            } else
            if(quality > 12)
            {
                // Above 12: up to 17 is the 1440p preset, and everything higher is 2160p.
                if(quality <= 17)
                {
                    bandwidth = 8000;
                    profile = "high";
                    pixelFormat = "yuv420p";
                    level = "5.1";
                    fps = 30;
                    qscale = 6;
                    width = 2560;
                    crf = 20;
                    height = 1440;
                } else
                {
                    level = "6.2";
                    fps = 30;
                    bandwidth = 11000;
                    qscale = 4;
                    width = 3840;
                    crf = 18;
                    pixelFormat = "yuv420p";
                    profile = "high";
                    height = 2160;
                }
            } else
            {
                // Reached for 11 and 12.
                profile = "high";
                qscale = 8;
                bandwidth = 5000;
                width = 1920;
                fps = 30;
                crf = 22;
                height = 1080;
                pixelFormat = "yuv420p";
                level = "4.2";
            }
        } else
        {
            crf = 28;
            pixelFormat = "yuv420p";
            level = "4.1";
            profile = "high";
            fps = 24;
            bandwidth = 2000;
            qscale = 14;
            width = 1280;
            height = 720;
        }
        // For h264, an SDP profile-level-id that parseH264Profile accepts replaces the preset's
        // profile, pixel format and level and supplies h264Extra. Any non-empty override field
        // wins over both.
        if(codecId == -1020)
        {
            server = engine;
            String profileLevelId = server.getProfileLevelId(server.videoEndpoint, payloadType, false);
            if(engine.parseH264Profile(profileLevelId))
            {
                server = engine;
                profile = server.h264Profile;
                pixelFormat = server.h264PixelFormat;
                level = server.h264Level;
                h264Extra = server.h264Extra;
            }
            if(engine.profileOverride.length() > 0)
                profile = engine.profileOverride;
            if(engine.pixelFormatOverride.length() > 0)
                pixelFormat = engine.pixelFormatOverride;
            if(engine.levelOverride.length() > 0)
                level = engine.levelOverride;
        }
        server = engine;
        int channelBandwidth = server.getBandwidth(server.videoEndpoint, payloadType);
        // The SDP bandwidth can only lower the preset. A preset of 2000 with an SDP value of 512
        // gives 512, while 0 or a higher SDP value keeps 2000.
        if(channelBandwidth > 0 && channelBandwidth < bandwidth)
            bandwidth = channelBandwidth;
        server = engine;
        int channelFramerate = server.getFramerate(server.videoEndpoint, payloadType);
        // Likewise, the SDP frame rate lowers fps only when it is at least 3. A value of 15
        // against a preset of 24 gives 15.
        if(channelFramerate >= 3 && channelFramerate < fps)
            fps = channelFramerate;
        server = engine;
        // An explicit videoWidth or videoHeight replaces the preset. A set height also switches
        // the scale height from -2, which keeps the aspect ratio, to min(height, input height).
        if(server.videoWidth > 0)
            width = server.videoWidth;
        if(server.videoHeight > 0)
        {
            heightExpression = "'min(VHEIGH,ih)'";
            height = server.videoHeight;
        }
        int logLevel = server.logLevel;
        // Maps the engine's log level to ffmpeg's: 5 gives warning, 6 gives info, 9 gives verbose,
        // and 1 or lower gives quiet.
        String logLevelName = logLevel > 10 ? "debug" : logLevel > 8 ? "verbose" : logLevel > 5 ? "info" : logLevel > 3 ? "warning" : logLevel > 1 ? "error" : "quiet";
        server = engine;
        // Screen capture (captureType 4) uses x11grab with a fixed display and offset in place of
        // the device name. An empty or "default" camera name falls back to /dev/video0.
        if(server.captureType == 4)
        {
            deviceType = "x11grab";
            deviceName = ":0.0+100,200";
        } else
        if(deviceName.length() < 1 || deviceName.equalsIgnoreCase("default"))
        {
            deviceInput = "-i /dev/video0";
        }
        // The encoder buffer is twice the bandwidth, so 2000 gives -bufsize 4000k.
        int bufferSize = bandwidth * 2;
        // The order matters. VDEVICEALL, VPROCESSING, VRTP and the codec parameters insert further
        // placeholders that later steps fill in. VCODECPARAMS must go before VCODEC, which is its
        // prefix, and VHEIGHSTR before VHEIGH, because it brings in 'min(VHEIGH,ih)'.
        // "H264_LEVELH264_EXTRA" becomes, for example, "4.1" followed by h264Extra. LOGLEVEL,
        // last, fills the placeholder in the general options.
        String fullCommand = command.replace("FFMPEGPATH", server.getBinaryPath(true, false))
                .replace("VGENERAL", general)
                .replace("VDEVICEALL", deviceAll)
                .replace("VCODECPARAMS", codecParams)
                .replace("VPROCESSING", "-framerate VFPS -r VFPS -vf \"scale='min(VWIDTH,iw)':VHEIGHSTR\" -preset ultrafast -max_muxing_queue_size 0 -bufsize 0 -tcp_nodelay 1 -deadline realtime")
                .replace("VSDP", sdpOption)
                .replace("VRTP", rtp)
                .replace("VDEVICETYPE", deviceType)
                .replace("VDEVICEINPUT", deviceInput)
                .replace("VDEVICENAME", deviceName)
                .replace("VCODECPARAMS", codecParams)
                .replace("VTARGETIP", targetHost)
                .replace("VTARGETPORT", ApiServer.intToString(targetPort))
                .replace("VCODEC", codec)
                .replace("VPAYLOAD", ApiServer.intToString(payloadType))
                .replace("H264_PROFILE", profile)
                .replace("H264_PIXELFORMAT", pixelFormat)
                .replace("H264_LEVEL", level)
                .replace("H264_EXTRA", h264Extra)
                .replace("VFPS", ApiServer.intToString(fps))
                .replace("VCRF", ApiServer.intToString(crf))
                .replace("VQSCALE", ApiServer.intToString(qscale))
                .replace("VBANDWIDTH", ApiServer.intToString(bandwidth))
                .replace("VBUFFSIZE", ApiServer.intToString(bufferSize))
                .replace("VWIDTH", ApiServer.intToString(width))
                .replace("VHEIGHSTR", heightExpression)
                .replace("VHEIGH", ApiServer.intToString(height))
                .replace("LOGLEVEL", logLevelName);
        engine.log(5, "EVENT,ffmpeg video cmd: " + fullCommand);
        int line = intParam1;
        server = engine;
        MediaChannel lineChannel = server.videoEndpoint;
        String endpointMessage;
        if(lineChannel != null)
        {
            // Without an explicit line (intParam1 below 1), the endpoint's line is used for the
            // log and the notification.
            if(line < 1)
                line = lineChannel.line;
            endpointMessage = "EVENT,video endpoint is line: " + ApiServer.intToString(line) + " call-id: " + engine.videoEndpoint.callId;
        } else
        {
            endpointMessage = "EVENT,video endpoint is null";
        }
        server.log(5, endpointMessage);
        int captureType = engine.captureType;
        // The notification type is 3 unless captureType is 3 or 4. It is followed by line,
        // session, target, codec, payload type, quality, then bandwidth and fps as chosen and as
        // found in the SDP, then size, H.264 fields, SDP fields, device and codec line.
        String notification = "VIDEO,START," + ApiServer.intToString(captureType != 3 && captureType != 4 ? 3 : captureType) + ",";
        notification = notification + ApiServer.intToString(line) + ",";
        notification = notification + engine.videoSessionId + ",";
        notification = notification + targetHost + ",";
        notification = notification + ApiServer.intToString(targetPort) + ",";
        notification = notification + engine.getCodecName(codecId) + ",";
        notification = notification + ApiServer.intToString(payloadType) + ",";
        notification = notification + ApiServer.intToString(quality) + ",";
        notification = notification + ApiServer.intToString(bandwidth) + ",";
        notification = notification + ApiServer.intToString(engine.getBandwidth(engine.videoEndpoint, payloadType)) + ",";
        notification = notification + ApiServer.intToString(fps) + ",";
        notification = notification + ApiServer.intToString(engine.getFramerate(engine.videoEndpoint, payloadType)) + ",";
        notification = notification + ApiServer.intToString(width) + ",";
        notification = notification + ApiServer.intToString(height) + ",";
        notification = notification + engine.getProfileLevelId(engine.videoEndpoint, payloadType, false) + ",";
        notification = notification + profile + ",";
        notification = notification + pixelFormat + ",";
        notification = notification + level + ",";
        notification = notification + engine.getPacketizationMode(engine.videoEndpoint, payloadType) + ",";
        String fmtp = engine.getFmtp(engine.videoEndpoint, payloadType);
        // The fmtp value "in-band-parameter-sets=1" is sent as an empty field.
        notification = notification + (fmtp.equals("in-band-parameter-sets=1") ? "" : fmtp) + ",";
        server = engine;
        // The three SDP attribute fields are filled only with an endpoint and mediaHandlerOption
        // below 1. Otherwise three empty fields keep the later fields in their positions.
        if(server.videoEndpoint != null && server.mediaHandlerOption < 1)
        {
            notification = notification + engine.videoEndpoint.sdpAttribute + ",";
            notification = notification + engine.videoEndpoint.sdpAttributeExtra + ",";
            notification = notification + engine.videoEndpoint.mediaInfo.sdpFormat + ",";
        } else
        {
            notification = notification + ",,,";
        }
        notification = notification + deviceName + ",";
        notification = notification + codecLine + ",";
        engine.sendNotification(notification);
        server = engine;
        // With an external media handler, the notification above is the whole start. No process is
        // run, and recordingActive is set anyway.
        if(server.mediaHandler == 3)
        {
            server.recordingActive = true;
            server.log(5, "EVENT,suppressing ffmpeg recording. handled from external module");
            return;
        }
        // Runtime.exec with an array does no shell parsing, so quotes inside fullCommand are
        // handled only by splitCommand.
        String[] arguments = server.splitCommand(fullCommand);
        engine.ffmpegProcess = Runtime.getRuntime().exec(arguments);
        server = engine;
        // recordingEndpoint set here is what the kind 6 preview in startFfplay waits for. The
        // reader tasks are started only when logLevel is at least 5.
        if(server.isProcessAlive(server.ffmpegProcess))
        {
            server = engine;
            server.recordingEndpoint = server.videoEndpoint;
            server.ffmpegState = 4;
            server.recordingActive = true;
            if(server.logLevel >= 5)
            {
                server.log(5, "EVENT,ffmpeg video recording started");
                new Worker(engine, MATASK_FFMPEG_STDOUT, intParam1);
                new Worker(engine, MATASK_FFMPEG_STDERR, intParam1);
            }
            return;
        }
        // A process that is not alive right after exec is destroyed and dropped, and the state
        // becomes 2.
        Process failedProcess = engine.ffmpegProcess;
        if(failedProcess != null)
        {
            try
            {
                failedProcess.destroy();
            }
            catch(Throwable throwable) { }
            engine.ffmpegProcess = null;
        }
        server = engine;
        server.ffmpegState = 2;
        if(server.logLevel < 2)
            return;
        server.log(2, "WARNING,ffmpeg failed to start video record");
    }

    /**
     * Starts ffplay for one of three windows chosen by intParam2. Kind 5 shows the local camera
     * directly, kind 6 plays the stream ffmpeg sends by way of a rewritten copy of its SDP, and
     * other kinds play the remote video from the remote SDP file. Each kind has its own process,
     * readers, state, title and flags on the engine, and any earlier process of that kind is
     * stopped first. The state is 1 while starting, 4 when running and 2 on failure.
     */
    private void startFfplay() throws Exception
    {
        ApiServer server = engine;
        if(server.videoEndpoint == null && server.logLevel > 3)
            server.log(3, "EVENT,video ep is null on playback");
        // Without an explicit line, the video endpoint's line is used and stored back into
        // intParam1, which the reader tasks inherit.
        if(intParam1 < 1)
        {
            MediaChannel channel = engine.videoEndpoint;
            if(channel != null)
                intParam1 = channel.line;
        }
        server = engine;
        if(server.logLevel >= 5)
            server.log(5, "EVENT,start ffplay on line: " + ApiServer.intToText(intParam1) + " type: " + engine.getVideoTypeName(intParam2));
        int kind = intParam2;
        // The earlier process of the same kind is cleared readers first, so its reader tasks leave
        // their loops before the process is destroyed.
        if(kind == 5)
        {
            server = engine;
            server.previewState = 1;
            BufferedReader out = server.previewOut;
            if(out != null)
            {
                try
                {
                    out.close();
                }
                catch(Throwable throwable) { }
                engine.previewOut = null;
            }
            BufferedReader err = engine.previewErr;
            if(err != null)
            {
                try
                {
                    err.close();
                }
                catch(Throwable throwable) { }
                engine.previewErr = null;
            }
            server = engine;
            Process process = server.previewProcess;
            if(process != null)
            {
                try
                {
                    if(server.isProcessAlive(process))
                        engine.destroyProcess(engine.previewProcess, true);
                }
                catch(Throwable throwable) { }
                engine.previewProcess = null;
            }
        } else
        if(kind == 6)
        {
            server = engine;
            server.previewStreamState = 1;
            BufferedReader out = server.previewStreamOut;
            if(out != null)
            {
                try
                {
                    out.close();
                }
                catch(Throwable throwable) { }
                engine.previewStreamOut = null;
            }
            BufferedReader err = engine.previewStreamErr;
            if(err != null)
            {
                try
                {
                    err.close();
                }
                catch(Throwable throwable) { }
                engine.previewStreamErr = null;
            }
            server = engine;
            Process process = server.previewStreamProcess;
            if(process != null)
            {
                try
                {
                    if(server.isProcessAlive(process))
                        engine.destroyProcess(engine.previewStreamProcess, true);
                }
                catch(Throwable throwable) { }
                engine.previewStreamProcess = null;
            }
        } else
        {
            server = engine;
            server.playState = 1;
            BufferedReader out = server.playOut;
            if(out != null)
            {
                try
                {
                    out.close();
                }
                catch(Throwable throwable) { }
                engine.playOut = null;
            }
            BufferedReader err = engine.playErr;
            if(err != null)
            {
                try
                {
                    err.close();
                }
                catch(Throwable throwable) { }
                engine.playErr = null;
            }
            server = engine;
            Process process = server.playProcess;
            if(process != null)
            {
                try
                {
                    if(server.isProcessAlive(process))
                        engine.destroyProcess(engine.playProcess, true);
                }
                catch(Throwable throwable) { }
                engine.playProcess = null;
            }
        }
        server = engine;
        String host = server.rtpTargetHost;
        int port = server.playPort;
        // With an external handler, the remote kinds take host and port from the endpoint's
        // receive address. Kinds 5 and 6 keep the engine's target host and playPort.
        if(server.mediaHandler == 3 && server.mediaHandlerOption == 0)
        {
            MediaChannel channel = server.videoEndpoint;
            if(channel != null && intParam2 < 5)
            {
                String address = channel.getReceiveAddress();
                host = engine.getHost(address);
                port = engine.getPort(address, port);
            }
        }
        server = engine;
        String deviceName = server.videoDeviceName;
        int logLevel = server.logLevel;
        String logLevelName;
        // Same mapping as in startFfmpeg: 5 gives warning, 6 gives info, and 1 or lower gives
        // quiet.
        if(logLevel > 10)
            logLevelName = "debug";
        else
        if(logLevel > 8)
            logLevelName = "verbose";
        else
        if(logLevel > 5)
            logLevelName = "info";
        else
        if(logLevel > 3)
            logLevelName = "warning";
        else
        if(logLevel > 1)
            logLevelName = "error";
        else
            logLevelName = "quiet";
        int playKind = intParam2;
        String source;
        String command;
        if(playKind == 5)
        {
            // VDEVICEALL becomes "VDEVICETYPEVDEVICEINPUT", and VDEVICETYPE is then replaced by
            // nothing. Only the device input is left, so ffplay gets -i video="name" or -i
            // /dev/video0 unless videoInputOverride is set.
            String deviceAllDefault = "VDEVICETYPEVDEVICEINPUT";
            String deviceInput = "-i video=\"VDEVICENAME\"";
            if(deviceName.length() < 1 || deviceName.equalsIgnoreCase("default"))
                deviceInput = "-i /dev/video0";
            String title = engine.getAppTitle() + " -Local video preview direct";
            if(engine.previewTitle.length() > 0)
                title = engine.previewTitle;
            engine.previewWindowTitle = title;
            // EXTRAPARAMS sits directly before -hide_banner, so every extra option built below
            // ends with a space. A non-empty previewCmd replaces this template but keeps the
            // placeholders.
            String defaultCommand = "FFPLAYPATH VDEVICEALL -loglevel LOGLEVEL -flags low_delay -vf setpts=0 -deadline realtime -fflags nobuffer -flags2 fast -max_delay 60 -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct -probesize 32 -sync ext -analyzeduration 0 EXTRAPARAMS-hide_banner -window_title \""
                    + title
                    + "\" -an -preset ultrafast -tune zerolatency";
            command = (engine.previewCmd.length() > 0 ? engine.previewCmd : defaultCommand)
                    .replace("VDEVICEALL", engine.videoInputOverride.length() > 0
                            ? engine.videoInputOverride.equalsIgnoreCase("true") ? "-i movie.mkv" : "-i " + engine.videoInputOverride
                            : deviceAllDefault)
                    .replace("VDEVICETYPE", "")
                    .replace("VDEVICEINPUT", deviceInput)
                    .replace("VDEVICENAME", deviceName);
            source = deviceName;
        } else
        {
            String sdpFile;
            String template;
            if(playKind == 6)
            {
                // The stream preview needs the SDP that ffmpeg wrote for the current video
                // endpoint.
                String recordingSdp = engine.workDir + engine.filePrefix + "video_rec.sdp";
                server = engine;
                if(server.recordingEndpoint != server.videoEndpoint || !server.fileExists(recordingSdp))
                {
                    server = engine;
                    if(server.logLevel >= 9)
                    {
                        if(server.recordingEndpoint != server.videoEndpoint)
                            server.log(9, "EVENT,wait for ffmpeg process A");
                        if(!engine.fileExists(recordingSdp))
                            engine.log(9, "EVENT,wait for ffmpeg process B");
                    }
                    // Waits up to 30 rounds of 100 ms for the recorder to own the current endpoint
                    // and its SDP to exist. If the file is still missing, it waits one more
                    // second.
                    for(int i = 0; i < 30; i++)
                    {
                        pause(100L);
                        server = engine;
                        if(server.recordingEndpoint == server.videoEndpoint && server.fileExists(recordingSdp))
                            break;
                    }
                    if(!engine.fileExists(recordingSdp))
                        pause(1000L);
                    server = engine;
                    if(server.logLevel >= 9)
                        server.log(9, "EVENT,wait for ffmpeg process finished");
                }
                // The SDP is read from workDir, with video_rec.sdp in the current directory as a
                // fallback. Fewer than 10 characters counts as no SDP and ends the start with
                // state still 1.
                String sdpText = "";
                if(engine.fileExists(recordingSdp))
                    sdpText = engine.readFile(recordingSdp);
                else
                if(engine.fileExists("video_rec.sdp"))
                    sdpText = engine.readFile("video_rec.sdp");
                if(sdpText.length() < 10)
                {
                    server = engine;
                    if(server.logLevel >= 5)
                        server.log(5, "WARNING,ffplay preview stream failed because no sdp found: " + recordingSdp);
                    return;
                }
                server = engine;
                // Below 6 counts as unset. The preview port is derived from the target port: 15022
                // gives 15002, which is already even. If the result equals reservedPort or
                // rtpPort, or the endpoint's RTP or RTCP port, it moves down by 22, so a clash at
                // 15002 gives 14980.
                if(server.previewPort < 6)
                {
                    if((server.previewPort = server.rtpTargetPort - 20) < 6)
                        server.previewPort = server.randomRange(13020, 14020);
                    server = engine;
                    int previewPort = server.previewPort;
                    if(previewPort % 2 != 0)
                        server.previewPort = previewPort + 1;
                    int reservedPort = server.reservedPort;
                    int currentPort = server.previewPort;
                    if(reservedPort == currentPort || server.rtpPort == currentPort)
                        server.previewPort = currentPort - 22;
                    MediaChannel channel = server.videoEndpoint;
                    if(channel != null)
                    {
                        int checkedPort = server.previewPort;
                        if(channel.rtpPort == checkedPort || channel.rtcpPort == checkedPort)
                            server.previewPort = checkedPort - 22;
                    }
                    int finalPort = server.previewPort;
                    // A final range guard, as in startFfmpeg, with the preview range 13020 to
                    // 14020.
                    if(finalPort < 6 || finalPort > 65530)
                        server.previewPort = server.randomRange(13020, 14020);
                }
                server = engine;
                // The copy gets previewPort in its m=video line and rtpTargetHost in its c=IN IP4
                // line. It is written as video_preview.sdp, and the start aborts if that file is
                // not there afterwards.
                String portReplaced = server.replaceBetween(sdpText, "\nm=video ", " RTP", ApiServer.intToText(server.previewPort));
                server = engine;
                String hostReplaced = server.replaceBetween(portReplaced, "\nc=IN IP4 ", "\r", server.rtpTargetHost);
                sdpFile = engine.workDir + engine.filePrefix + "video_preview.sdp";
                engine.writeFile(hostReplaced, sdpFile);
                if(!engine.fileExists(sdpFile))
                {
                    engine.log(5, "WARNING,ffplay preview stream failed because no sdp2 found: " + sdpFile);
                    return;
                }
                String title = engine.getAppTitle() + " -Local video preview stream";
                if(engine.previewStreamTitle.length() > 0)
                    title = engine.previewStreamTitle;
                engine.previewStreamWindowTitle = title;
                template = "FFPLAYPATH -vf setpts=0 -loglevel LOGLEVEL -deadline realtime -fflags nobuffer -flags low_delay -flags2 fast -rtbufsize 1000k -max_delay 60 -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct -probesize 32 -sync ext -analyzeduration 0 -noinfbuf EXTRAPARAMS-hide_banner -window_title \""
                        + title
                        + "\" -an -preset ultrafast -tune zerolatency -reorder_queue_size 0 -protocol_whitelist file,rtp,udp -i SDPFILE";
                if(engine.previewStreamCmd.length() > 0)
                    template = engine.previewStreamCmd;
            } else
            {
                // The remote kinds play remoteSdpFile. If it is missing, prepareSdp is asked once
                // to write it before giving up.
                sdpFile = engine.workDir + engine.filePrefix + engine.remoteSdpFile;
                if(sdpFile.length() < 2 || !engine.fileExists(sdpFile))
                {
                    engine.prepareSdp(null, "play_selfcamera");
                    sdpFile = engine.workDir + engine.filePrefix + engine.remoteSdpFile;
                    if(sdpFile.length() < 2 || !engine.fileExists(sdpFile))
                    {
                        engine.log(5, "WARNING,ffplay failed because no sdp found");
                        return;
                    }
                }
                String title = engine.getAppTitle() + " -Remote video";
                if(engine.remotePeer.length() > 0)
                    title = title + " from: " + engine.remotePeer;
                if(engine.playTitle.length() > 0)
                    title = engine.playTitle;
                engine.playWindowTitle = title;
                template = "FFPLAYPATH -vf setpts=0 -loglevel LOGLEVEL -deadline realtime -fflags nobuffer -flags low_delay -flags2 fast -rtbufsize 1000k -max_delay 60 -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct -probesize 32 -sync ext -analyzeduration 0 -noinfbuf EXTRAPARAMS-hide_banner -window_title \""
                        + title
                        + "\" -an -preset ultrafast -tune zerolatency -reorder_queue_size 0 -protocol_whitelist file,rtp,udp -i SDPFILE";
                if(engine.playCmd.length() > 0)
                    template = engine.playCmd;
            }
            // SDPFILE is filled here. EXTRAPARAMS, LOGLEVEL and FFPLAYPATH are filled later for
            // all kinds.
            command = template.replace("SDPFILE", sdpFile);
            source = "rtp";
        }
        String extraParams = "";
        // A windowBorder of 0 asks for a borderless window.
        if(engine.windowBorder == 0)
            extraParams = extraParams + "-noborder ";
        server = engine;
        int width = server.playWidth;
        int height = server.playHeight;
        int playLeft = server.playLeft;
        int playTop = server.playTop;
        int windowKind = intParam2;
        int left;
        int top;
        // The preview kinds use the preview geometry, where -1 means 480 wide and 360 high. The
        // remote kinds use playWidth, playHeight, playLeft and playTop.
        if(windowKind >= 5)
        {
            int previewWidth = server.previewWidth;
            int previewHeight = server.previewHeight;
            if(previewWidth == -1)
                previewWidth = 480;
            if(previewHeight == -1)
                height = 360;
            else
                height = previewHeight;
            left = server.previewLeft;
            top = server.previewTop;
            width = previewWidth;
        } else
        {
            top = playTop;
            left = playLeft;
        }
        // default window positions when none were configured
        if(server.autoPosition != 0)
        {
            // When no position is configured, the preview opens at left 1 and the remote video at
            // 482, so a 480-wide preview and the remote window sit side by side. top is 28 only
            // when neither window has a left or top position.
            if(playLeft == -1 && server.previewLeft == -1)
                left = windowKind >= 5 ? 1 : 482;
            if(playTop == -1 && server.previewTop == -1 && playLeft == -1 && server.previewLeft == -1)
                top = 28;
        }
        // Each of -x, -y, -left and -top is added only for positive values, so 0 and -1 leave the
        // choice to ffplay.
        if(width > 0)
            extraParams = extraParams + "-x " + ApiServer.intToText(width) + " ";
        if(height > 0)
            extraParams = extraParams + "-y " + ApiServer.intToText(height) + " ";
        if(left > 0)
            extraParams = extraParams + "-left " + ApiServer.intToText(left) + " ";
        String fullCommand = command.replace("EXTRAPARAMS", top > 0 ? extraParams + "-top " + ApiServer.intToText(top) + " " : extraParams)
                .replace("LOGLEVEL", logLevelName)
                .replace("FFPLAYPATH", engine.getBinaryPath(false, false));
        server = engine;
        if(server.logLevel >= 5)
            server.log(5, "EVENT,ffplay video cmd: " + fullCommand);
        server = engine;
        // The H.264 fields here come from the receive codec and only feed the notification; they
        // are not part of the ffplay command.
        int payloadType = server.getPayloadType(server.receiveCodec);
        server = engine;
        int codecId = server.getCodecId(server.receiveCodec);
        server = engine;
        int quality = server.getVideoQuality(server.videoEndpoint);
        String profile = "main";
        String pixelFormat = "yuv420p";
        String level = "4.1";
        if(codecId == -1020)
        {
            server = engine;
            String profileLevelId = server.getProfileLevelId(server.videoEndpoint, payloadType, false);
            if(engine.parseH264Profile(profileLevelId))
            {
                server = engine;
                profile = server.h264Profile;
                pixelFormat = server.h264PixelFormat;
                level = server.h264Level;
            } else
            {
                profile = "main";
                pixelFormat = "yuv420p";
            }
            if(engine.profileOverride.length() > 0)
                profile = engine.profileOverride;
            if(engine.pixelFormatOverride.length() > 0)
                pixelFormat = engine.pixelFormatOverride;
            if(engine.levelOverride.length() > 0)
                level = engine.levelOverride;
        }
        MediaChannel channel = engine.videoEndpoint;
        String codecLine = channel != null ? channel.mediaInfo.getCodecLine(payloadType) : "";
        MediaChannel lineChannel = engine.videoEndpoint;
        int line;
        if(lineChannel != null)
            line = lineChannel.line;
        else
            line = -1;
        // Kinds below 5 are reported as type 2, and intParam2 is overwritten. A request with 3
        // therefore continues as 2 here and in the reader tasks started below.
        int type = intParam2;
        if(type < 5)
            type = 2;
        intParam2 = type;
        String notification = "VIDEO,START," + ApiServer.intToString(type) + ",";
        notification = notification + ApiServer.intToString(line) + ",";
        notification = notification + engine.videoSessionId + ",";
        notification = notification + host + ",";
        notification = notification + ApiServer.intToString(port) + ",";
        notification = notification + engine.getCodecName(codecId) + ",";
        notification = notification + ApiServer.intToString(payloadType) + ",";
        notification = notification + ApiServer.intToString(quality) + ",";
        // Unlike startFfmpeg, the chosen bandwidth and fps fields are left empty here, and only
        // the SDP values are sent.
        notification = notification + ApiServer.intToString(engine.getBandwidth(engine.videoEndpoint, payloadType)) + ",";
        notification = notification + ",";
        notification = notification + ApiServer.intToString(engine.getFramerate(engine.videoEndpoint, payloadType)) + ",";
        notification = notification + ",";
        notification = notification + ApiServer.intToString(width) + ",";
        notification = notification + ApiServer.intToString(height) + ",";
        notification = notification + engine.getProfileLevelId(engine.videoEndpoint, payloadType, false) + ",";
        notification = notification + profile + ",";
        notification = notification + pixelFormat + ",";
        notification = notification + level + ",";
        notification = notification + engine.getPacketizationMode(engine.videoEndpoint, payloadType) + ",";
        String fmtp = engine.getFmtp(engine.videoEndpoint, payloadType);
        notification = notification + (fmtp.equals("in-band-parameter-sets=1") ? "" : fmtp) + ",";
        server = engine;
        if(server.videoEndpoint != null && server.mediaHandlerOption < 1)
        {
            notification = notification + engine.videoEndpoint.sdpAttribute + ",";
            notification = notification + engine.videoEndpoint.sdpAttributeExtra + ",";
            notification = notification + engine.videoEndpoint.mediaInfo.sdpFormat + ",";
        } else
        {
            notification = notification + ",,,";
        }
        notification = notification + source + ",";
        notification = notification + codecLine + ",";
        // Only the remote video is announced. The preview kinds start without a VIDEO,START
        // notification.
        if(intParam2 < 5)
            engine.sendNotification(notification);
        server = engine;
        // With an external media handler, only the active flag of the kind is set and no process
        // is started.
        if(server.mediaHandler == 3)
        {
            int handledKind = intParam2;
            if(handledKind == 5)
                server.previewActive = true;
            else
            if(handledKind == 6)
                server.previewStreamActive = true;
            else
                server.playbackActive = true;
            if(server.logLevel >= 5)
                server.log(5, "EVENT,suppressing ffplay playback type " + engine.getVideoTypeName(intParam2) + ". handled from external module");
            return;
        }
        if(server.logLevel >= 7)
            server.log(7, "EVENT,ffplay process starting...");
        String[] arguments = engine.splitCommand(fullCommand);
        Process process = Runtime.getRuntime().exec(arguments);
        // A process that is not alive right after exec sets the kind's state to 2 and is
        // destroyed. Its slot on the engine stays null.
        if(!engine.isProcessAlive(process))
        {
            server = engine;
            if(server.logLevel >= 2)
                server.log(2, "WARNING,ffplay failed to start video play. type: " + engine.getVideoTypeName(intParam2));
            int failedKind = intParam2;
            if(failedKind == 5)
                engine.previewState = 2;
            else
            if(failedKind == 6)
                engine.previewStreamState = 2;
            else
                engine.playState = 2;
            if(process != null)
            {
                try
                {
                    process.destroy();
                }
                catch(Throwable throwable) { }
            }
            return;
        }
        server = engine;
        if(server.logLevel >= 5)
            server.log(5, "EVENT,ffplay video playback started. type: " + engine.getVideoTypeName(intParam2));
        int startedKind = intParam2;
        // Process, state 4 and the active flag are stored per kind. The stop and reader tasks find
        // the process through these fields.
        if(startedKind == 5)
        {
            server = engine;
            server.previewState = 4;
            server.previewProcess = process;
            server.previewActive = true;
        } else
        if(startedKind == 6)
        {
            server = engine;
            server.previewStreamState = 4;
            server.previewStreamProcess = process;
            server.previewStreamActive = true;
        } else
        {
            server = engine;
            server.playState = 4;
            server.playProcess = process;
            server.playbackActive = true;
        }
        // With logging quiet at level 1 or lower, no reader tasks are started.
        if(engine.logLevel <= 1 && logLevelName.equalsIgnoreCase("quiet"))
            return;
        new Worker(engine, MATASK_FFPLAY_STDOUT, intParam1, intParam2);
        new Worker(engine, MATASK_FFPLAY_STDERR, intParam1, intParam2);
    }

    /**
     * Stops the recording. It marks state 1, announces VIDEO,STOP, and for a live process spawns
     * the delayed MATASK_STOP_FFMPEG2 before asking ffmpeg to quit through stdin. The readers are
     * handed to close tasks and the state goes to 0. After a 2 s grace, the process is destroyed
     * only if ffmpegProcess is still set.
     */
    private void stopFfmpeg()
    {
        ApiServer server = engine;
        server.ffmpegState = 1;
        server.ffmpegQuitSent = false;
        server.recordingActive = false;
        int captureType = server.captureType;
        // Type 3 unless captureType is 3 or 4, matching the code used in the start notification.
        String notification = "VIDEO,STOP," + ApiServer.intToString(captureType != 3 && captureType != 4 ? 3 : captureType) + ",";
        notification = notification + ApiServer.intToString(intParam1) + ",";
        notification = notification + engine.videoSessionId + ",";
        engine.sendNotification(notification);
        server = engine;
        Process process = server.ffmpegProcess;
        // With an external media handler there is no process to stop. The notification was the
        // whole stop.
        if(server.mediaHandler == 3)
        {
            if(server.logLevel >= 5)
                server.log(5, "EVENT,video recording stop on line: " + ApiServer.intToText(intParam1));
            return;
        }
        if(server.logLevel >= 5 && process != null)
            server.log(5, "EVENT,ffmpeg video recording stop on line: " + ApiServer.intToText(intParam1));
        server = engine;
        if(server.isProcessAlive(server.ffmpegProcess))
        {
            try
            {
                // The delayed stop is spawned before writing, so it runs even if the write throws.
                new Worker(engine, MATASK_STOP_FFMPEG2);
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(engine.ffmpegProcess.getOutputStream()));
                // "q" asks ffmpeg to quit and finish its output. The control characters 27 and 3
                // follow, each flushed separately.
                writer.write("q");
                server = engine;
                server.ffmpegQuitSent = true;
                if(server.logLevel >= 9)
                    server.log(9, "EVENT,video recording quite on line: " + ApiServer.intToText(intParam1) + " type: " + ApiServer.intToText(intParam2));
                writer.flush();
                writer.write(27);
                writer.flush();
                writer.write(3);
                writer.flush();
                writer.close();
                engine.ffmpegProcess = null;
            }
            catch(Throwable throwable) { }
        }
        server = engine;
        // Each reader field is nulled before its reader goes to a close task, so reader loops see
        // null and end.
        BufferedReader out = server.ffmpegOut;
        server.ffmpegOut = null;
        if(out != null)
            new Worker(server, MATASK_STOPBUFFEREDREADER, out);
        server = engine;
        BufferedReader err = server.ffmpegErr;
        server.ffmpegErr = null;
        if(err != null)
            new Worker(server, MATASK_STOPBUFFEREDREADER, err);
        server = engine;
        server.ffmpegState = 0;
        // The 2 s grace applies only when the quit was written. destroyProcess uses
        // ffmpegForceKill to decide whether to force.
        if(process != null)
        {
            try
            {
                if(server.ffmpegQuitSent)
                    pause(2000L);
                server = engine;
                if(server.ffmpegProcess != null)
                {
                    server.destroyProcess(process, server.ffmpegForceKill);
                    server = engine;
                    if(server.logLevel >= 9)
                        server.log(9, "EVENT,ffmpeg video recording stopped");
                }
            }
            catch(Throwable throwable) { }
        }
    }

    /**
     * Delayed second stop. It waits 700 ms, or 1900 ms after a quit request, then takes the
     * readers and process off the engine, destroys the process if it is still alive, and hands the
     * readers to close tasks.
     */
    private void stopFfmpegDelayed()
    {
        ApiServer server = engine;
        if(server.logLevel >= 5 && server.ffmpegProcess != null)
            server.log(5, "EVENT,ffmpeg video recording stop2");
        pause(700L);
        if(engine.ffmpegQuitSent)
            pause(1200L);
        server = engine;
        BufferedReader out = server.ffmpegOut;
        server.ffmpegOut = null;
        BufferedReader err = server.ffmpegErr;
        server.ffmpegErr = null;
        // Fields are nulled as they are taken, so this task owns the process and readers from here
        // on.
        Process process = server.ffmpegProcess;
        server.ffmpegProcess = null;
        server.ffmpegState = 0;
        if(process != null && server.isProcessAlive(process))
        {
            try
            {
                if(engine.ffmpegQuitSent)
                    pause(1200L);
                server = engine;
                server.destroyProcess(process, server.ffmpegForceKill);
                server = engine;
                if(server.logLevel >= 9)
                    server.log(9, "EVENT,ffmpeg video recording stopped2");
            }
            catch(Throwable throwable) { }
        }
        if(out != null)
            new Worker(engine, MATASK_STOPBUFFEREDREADER, out);
        if(err != null)
            new Worker(engine, MATASK_STOPBUFFEREDREADER, err);
        // If no new recording has started, any remaining ffmpeg process is killed by name after
        // one more second. The check is repeated after the wait because a new start may have set
        // ffmpegProcess in the meantime.
        if(engine.ffmpegProcess == null)
        {
            pause(1000L);
            server = engine;
            if(server.ffmpegProcess == null)
                server.killProcessByName("ffmpeg");
        }
    }

    /**
     * Stops one ffplay window, chosen by intParam2. It mirrors stopFfmpeg with the per-kind
     * fields, a quit request through stdin, a spawned MATASK_STOP_FFPLAY2, close tasks for the
     * readers, and a destroy after a 2.5 s grace when a quit was sent.
     */
    private void runTerminateFfplay()
    {
        // intParam2 is normalized first: 0 takes defaultPlayType, and any kind other than 2, 5 or
        // 6, such as 3, becomes 2.
        if(intParam2 < 1)
            intParam2 = engine.defaultPlayType;
        int requested = intParam2;
        if(requested != 2 && requested != 5 && requested != 6)
            intParam2 = 2;
        int kind = intParam2;
        Process process;
        String windowTitle;
        if(kind == 5)
        {
            ApiServer server = engine;
            server.previewState = 1;
            server.previewQuitSent = false;
            server.previewActive = false;
            process = server.previewProcess;
            windowTitle = server.previewWindowTitle;
        } else
        if(kind == 6)
        {
            ApiServer server = engine;
            server.previewStreamState = 1;
            server.previewStreamQuitSent = false;
            server.previewStreamActive = false;
            process = server.previewStreamProcess;
            windowTitle = server.previewStreamWindowTitle;
        } else
        {
            ApiServer server = engine;
            server.playState = 1;
            server.playQuitSent = false;
            server.playbackActive = false;
            process = server.playProcess;
            windowTitle = server.playWindowTitle;
        }
        // VIDEO,STOP carries the kind, the line and the video session id.
        String notification = "VIDEO,STOP," + ApiServer.intToString(intParam2) + ",";
        notification = notification + ApiServer.intToString(intParam1) + ",";
        notification = notification + engine.videoSessionId + ",";
        engine.sendNotification(notification);
        if(windowTitle.length() > 0)
        {
            Mediaench enhancer = engine.mediaench;
        }
        ApiServer server = engine;
        // With an external media handler there is no process, so the notification is the whole
        // stop.
        if(server.mediaHandler == 3)
        {
            if(server.logLevel >= 5)
                server.log(5, "EVENT,video play stop on line: " + ApiServer.intToText(intParam1) + " type: " + ApiServer.intToText(intParam2));
            return;
        }
        if(server.logLevel >= 5 && process != null)
            server.log(5, "EVENT,ffplay video play stop on line: " + ApiServer.intToText(intParam1) + " type: " + ApiServer.intToText(intParam2));
        if(engine.isProcessAlive(process))
        {
            try
            {
                // The delayed stop is spawned before the quit is written, as in stopFfmpeg. The
                // process slot is nulled only after the writes succeed.
                new Worker(engine, MATASK_STOP_FFPLAY2, intParam1, intParam2);
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
                writer.write("q");
                int quitKind = intParam2;
                if(quitKind == 5)
                    engine.previewQuitSent = true;
                else
                if(quitKind == 6)
                    engine.previewStreamQuitSent = true;
                else
                    engine.playQuitSent = true;
                server = engine;
                if(server.logLevel >= 9)
                    server.log(9, "EVENT,video play quite on line: " + ApiServer.intToText(intParam1) + " type: " + ApiServer.intToText(intParam2));
                writer.flush();
                writer.write(27);
                writer.flush();
                writer.write(3);
                writer.flush();
                writer.close();
                int clearKind = intParam2;
                if(clearKind == 5)
                    engine.previewProcess = null;
                else
                if(clearKind == 6)
                    engine.previewStreamProcess = null;
                else
                    engine.playProcess = null;
            }
            catch(Throwable throwable) { }
        } else
        {
            server = engine;
            if(server.logLevel >= 9)
                server.log(9, "EVENT,video play stop on line: " + ApiServer.intToText(intParam1) + " type: " + ApiServer.intToText(intParam2) + " but process is not alive anymore");
        }
        // Each reader field is nulled before its reader goes to a close task, which ends the
        // reader loops.
        int readerKind = intParam2;
        BufferedReader out;
        BufferedReader err;
        if(readerKind == 5)
        {
            server = engine;
            out = server.previewOut;
            server.previewOut = null;
            err = server.previewErr;
            server.previewErr = null;
        } else
        if(readerKind == 6)
        {
            server = engine;
            out = server.previewStreamOut;
            server.previewStreamOut = null;
            err = server.previewStreamErr;
            server.previewStreamErr = null;
        } else
        {
            server = engine;
            out = server.playOut;
            server.playOut = null;
            err = server.playErr;
            server.playErr = null;
        }
        if(out != null)
            new Worker(engine, MATASK_STOPBUFFEREDREADER, out);
        if(err != null)
            new Worker(engine, MATASK_STOPBUFFEREDREADER, err);
        int stateKind = intParam2;
        if(stateKind == 5)
            engine.previewState = 0;
        else
        if(stateKind == 6)
            engine.previewStreamState = 0;
        else
            engine.playState = 0;
        // The quit flag is cleared before the 2.5 s grace, and the process is then destroyed with
        // ffplayForceKill. The process was captured before the fields were cleared, so it can be
        // destroyed here even though the slot is already null.
        if(process != null)
        {
            try
            {
                if(stateKind == 5)
                {
                    server = engine;
                    if(server.previewQuitSent)
                    {
                        server.previewQuitSent = false;
                        pause(2500L);
                    }
                } else
                if(stateKind == 6)
                {
                    server = engine;
                    if(server.previewStreamQuitSent)
                    {
                        server.previewStreamQuitSent = false;
                        pause(2500L);
                    }
                } else
                {
                    server = engine;
                    if(server.playQuitSent)
                    {
                        server.playQuitSent = false;
                        pause(2500L);
                    }
                }
                server = engine;
                server.destroyProcess(process, server.ffplayForceKill);
                int clearKind = intParam2;
                if(clearKind == 5)
                    engine.previewProcess = null;
                else
                if(clearKind == 6)
                    engine.previewStreamProcess = null;
                else
                    engine.playProcess = null;
                server = engine;
                if(server.logLevel >= 9)
                    server.log(9, "EVENT,video play stopped on line: " + ApiServer.intToText(intParam1) + " type: " + ApiServer.intToText(intParam2));
            }
            catch(Throwable throwable) { }
        }
    }

    /**
     * Delayed second stop for one ffplay kind. It waits 1 s, or 4.2 s after a quit request, then
     * takes the kind's process and readers off the engine. If the process is still alive it is
     * destroyed, after another 2 s grace when the quit flag is still set. The readers are handed
     * to close tasks.
     */
    private void runTerminateFfplayAfterTimeout()
    {
        pause(1000L);
        int kind = intParam2;
        Process process;
        BufferedReader out;
        BufferedReader err;
        // Fields are nulled as they are taken, so this task owns the process and readers from here
        // on.
        if(kind == 5)
        {
            if(engine.previewQuitSent)
                pause(3200L);
            ApiServer server = engine;
            process = server.previewProcess;
            out = server.previewOut;
            err = server.previewErr;
            server.previewProcess = null;
            server.previewOut = null;
            server.previewErr = null;
        } else
        if(kind == 6)
        {
            if(engine.previewStreamQuitSent)
                pause(3200L);
            ApiServer server = engine;
            process = server.previewStreamProcess;
            out = server.previewStreamOut;
            err = server.previewStreamErr;
            server.previewStreamProcess = null;
            server.previewStreamOut = null;
            server.previewStreamErr = null;
        } else
        {
            if(engine.playQuitSent)
                pause(3200L);
            ApiServer server = engine;
            process = server.playProcess;
            out = server.playOut;
            err = server.playErr;
            server.playProcess = null;
            server.playOut = null;
            server.playErr = null;
        }
        ApiServer server = engine;
        int logLevel = server.logLevel;
        if(logLevel >= 5)
        {
            if(process != null)
                server.log(5, "EVENT,ffplay video play stop2 line " + ApiServer.intToText(intParam1) + " type " + engine.getVideoTypeName(intParam2));
            else
            if(logLevel >= 9)
                server.log(9, "EVENT,ffplay video play stop2 line " + ApiServer.intToText(intParam1) + " type " + engine.getVideoTypeName(intParam2) + " but process does not exists anymore");
        }
        if(process != null)
        {
            if(engine.isProcessAlive(process))
            {
                try
                {
                    int quitKind = intParam2;
                    if(quitKind == 5)
                    {
                        server = engine;
                        if(server.previewQuitSent)
                        {
                            server.previewQuitSent = false;
                            pause(2000L);
                        }
                    } else
                    if(quitKind == 6)
                    {
                        server = engine;
                        if(server.previewStreamQuitSent)
                        {
                            server.previewStreamQuitSent = false;
                            pause(2000L);
                        }
                    } else
                    {
                        server = engine;
                        if(server.playQuitSent)
                        {
                            server.playQuitSent = false;
                            pause(2000L);
                        }
                    }
                    int stateKind = intParam2;
                    if(stateKind == 5)
                        engine.previewState = 0;
                    else
                    if(stateKind == 6)
                        engine.previewStreamState = 0;
                    else
                        engine.playState = 0;
                    server = engine;
                    server.destroyProcess(process, server.ffplayForceKill);
                    server = engine;
                    if(server.logLevel >= 9)
                        server.log(9, "EVENT,ffplay video play stopped2 line " + ApiServer.intToText(intParam1) + " type " + engine.getVideoTypeName(intParam2));
                }
                catch(Throwable throwable) { }
            } else
            {
                server = engine;
                if(server.logLevel >= 9)
                    server.log(9, "EVENT,ffplay video play stop2 line " + ApiServer.intToText(intParam1) + " type " + engine.getVideoTypeName(intParam2) + " but process is not alive anymore");
            }
        }
        // The state is set to 0 whether or not a process was found.
        int stateKind = intParam2;
        if(stateKind == 5)
            engine.previewState = 0;
        else
        if(stateKind == 6)
            engine.previewStreamState = 0;
        else
            engine.playState = 0;
        if(out != null)
            new Worker(engine, MATASK_STOPBUFFEREDREADER, out);
        if(err != null)
            new Worker(engine, MATASK_STOPBUFFEREDREADER, err);
        server = engine;
        // Only when none of the three kinds holds a process is any remaining ffplay killed by
        // name. The check is repeated after 1 s in case a new window started meanwhile.
        if(server.playProcess == null && server.previewProcess == null && server.previewStreamProcess == null)
        {
            pause(1000L);
            server = engine;
            if(server.playProcess == null && server.previewProcess == null && server.previewStreamProcess == null)
                server.killProcessByName("ffplay");
        }
        server = engine;
        if(server.logLevel >= 9)
            server.log(9, "EVENT,ffplay video play stop2 done on line " + ApiServer.intToText(intParam1) + " type " + engine.getVideoTypeName(intParam2));
    }

    /**
     * Logs ffmpeg's stdout line by line while the process lives. If the stream ends while the
     * state is still 4 with a process set, ffmpeg stopped without a stop request, so a
     * MATASK_STOP_FFMPEG task is scheduled for the bookkeeping.
     */
    private void readFfmpegStdout()
    {
        ApiServer server = engine;
        if(server.isProcessAlive(server.ffmpegProcess))
        {
            server = engine;
            if(server.logLevel >= 5)
                server.log(5, "EVENT,ffmpeg video start reading stdout on line: " + ApiServer.intToText(intParam1));
            // The reader is stored on the engine so that the stop paths can take and close it. The
            // loop re-reads the field on each pass, so clearing it ends the loop.
            engine.ffmpegOut = new BufferedReader(new InputStreamReader(engine.ffmpegProcess.getInputStream()));
            try
            {
                while(!cancelled && !engine.exiting && isAlive())
                {
                    server = engine;
                    if(server.ffmpegOut == null || !server.isProcessAlive(server.ffmpegProcess))
                        break;
                    // readLine blocks until a line arrives or the stream ends. null means ffmpeg
                    // closed stdout.
                    String line = engine.ffmpegOut.readLine();
                    if(line == null)
                        break;
                    server = engine;
                    if(server.logLevel >= 5)
                        server.log(5, "EVENT,ffmpeg: " + line);
                }
            }
            catch(Throwable throwable)
            {
                server = engine;
                if(server != null)
                    server.logError(3, "MAsyncTask ffmpeg stdout", throwable);
            }
            server = engine;
            BufferedReader out = server.ffmpegOut;
            if(out != null)
            {
                new Worker(server, MATASK_STOPBUFFEREDREADER, out);
                engine.ffmpegOut = null;
            }
            server = engine;
            // The stop paths set the state to 1 or 0 first, so a stop requested through them does
            // not schedule a second one here.
            if(server.ffmpegState == 4 && server.ffmpegProcess != null)
            {
                if(server.logLevel >= 5)
                    server.log(5, "EVENT,stop ffmpeg on stdout close " + ApiServer.intToText(engine.ffmpegState));
                new Worker(engine, MATASK_STOP_FFMPEG, intParam1, intParam2);
            }
            return;
        }
        // Also schedules the stop when the process was already dead before reading began.
        server = engine;
        if(server.ffmpegState == 4 && server.ffmpegProcess != null)
        {
            if(server.logLevel >= 5)
                server.log(5, "EVENT,stop ffmpeg on stdout " + ApiServer.intToText(engine.ffmpegState));
            new Worker(engine, MATASK_STOP_FFMPEG, intParam1, intParam2);
        }
    }

    private void readFfmpegStderr()
    {
        ApiServer server = engine;
        if(server.isProcessAlive(server.ffmpegProcess))
        {
            server = engine;
            if(server.logLevel >= 5)
                server.log(5, "EVENT,ffmpeg video start reading stde on line: " + ApiServer.intToText(intParam1));
            // Unlike the stdout reader, this one closes its own reader and never schedules a stop.
            engine.ffmpegErr = new BufferedReader(new InputStreamReader(engine.ffmpegProcess.getErrorStream()));
            try
            {
                while(!cancelled && !engine.exiting && isAlive())
                {
                    server = engine;
                    if(server.ffmpegErr == null || !server.isProcessAlive(server.ffmpegProcess))
                        break;
                    String line = engine.ffmpegErr.readLine();
                    if(line == null)
                        break;
                    server = engine;
                    if(server.logLevel >= 5)
                        server.log(5, "EVENT,ffmpege: " + line);
                }
            }
            catch(Throwable throwable)
            {
                server = engine;
                if(server != null)
                    server.logError(3, "MAsyncTask ffmpeg stde", throwable);
            }
            BufferedReader err = engine.ffmpegErr;
            if(err != null)
            {
                try
                {
                    err.close();
                }
                catch(Throwable throwable) { }
                engine.ffmpegErr = null;
            }
        }
    }

    /**
     * Logs the stdout of the ffplay process of kind intParam2 (5, 6, or other for remote). When
     * the stream ends while the kind's state is still 4 with a process set, it schedules
     * MATASK_STOP_FFPLAY for that kind.
     */
    private void readFfplayStdout()
    {
        int kind = intParam2;
        Process process;
        if(kind == 5)
            process = engine.previewProcess;
        else
        if(kind == 6)
            process = engine.previewStreamProcess;
        else
            process = engine.playProcess;
        if(engine.isProcessAlive(process))
        {
            ApiServer server = engine;
            if(server.logLevel >= 5)
                server.log(5, "EVENT,ffplay video start reading stdout on line: " + ApiServer.intToText(intParam1) + " type: " + engine.getVideoTypeName(intParam2));
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            try
            {
                // The reader is published in the kind's field, and each pass reloads both the
                // field and the process. A stop that clears either one ends the loop.
                int assignKind = intParam2;
                if(assignKind == 5)
                    engine.previewOut = reader;
                else
                if(assignKind == 6)
                    engine.previewStreamOut = reader;
                else
                    engine.playOut = reader;
                while(!cancelled && !engine.exiting && isAlive())
                {
                    int readKind = intParam2;
                    Process current;
                    if(readKind == 5)
                    {
                        server = engine;
                        current = server.previewProcess;
                        reader = server.previewOut;
                    } else
                    if(readKind == 6)
                    {
                        server = engine;
                        current = server.previewStreamProcess;
                        reader = server.previewStreamOut;
                    } else
                    {
                        server = engine;
                        current = server.playProcess;
                        reader = server.playOut;
                    }
                    if(reader == null || !engine.isProcessAlive(current))
                        break;
                    String line = reader.readLine();
                    if(line == null)
                        break;
                    server = engine;
                    if(server.logLevel >= 5)
                        server.log(5, "EVENT,ffplay (" + engine.getVideoTypeName(intParam2) + "): " + line);
                }
            }
            catch(Throwable throwable)
            {
                server = engine;
                if(server != null)
                    server.logError(3, "MAsyncTask ffplay stdout", throwable);
            }
            // The reader last loaded from the field is closed. After a stop has nulled the field,
            // that variable is null and nothing is closed here.
            if(reader != null)
            {
                try
                {
                    reader.close();
                }
                catch(Throwable throwable) { }
            }
            int doneKind = intParam2;
            int state;
            Process current;
            if(doneKind == 5)
            {
                server = engine;
                server.previewOut = null;
                state = server.previewState;
                current = server.previewProcess;
            } else
            if(doneKind == 6)
            {
                server = engine;
                server.previewStreamOut = null;
                state = server.previewStreamState;
                current = server.previewStreamProcess;
            } else
            {
                server = engine;
                server.playOut = null;
                state = server.playState;
                current = server.playProcess;
            }
            // State 4 with a process still set means ffplay ended without a stop request, so a
            // stop task is scheduled.
            if(state == 4 && current != null)
            {
                server = engine;
                if(server.logLevel >= 5)
                    server.log(5, "EVENT,stop ffplay on stdout close " + ApiServer.intToText(state));
                new Worker(engine, MATASK_STOP_FFPLAY, intParam1, intParam2);
            }
            return;
        }
        // A process that was already dead before reading began still triggers the stop when the
        // state is 4.
        if(process != null)
        {
            int stateKind = intParam2;
            int state;
            if(stateKind == 5)
                state = engine.previewState;
            else
            if(stateKind == 6)
                state = engine.previewStreamState;
            else
                state = engine.playState;
            if(state == 4)
            {
                ApiServer server = engine;
                if(server.logLevel >= 5)
                    server.log(5, "EVENT,stop ffplay on stdout " + ApiServer.intToText(state));
                new Worker(engine, MATASK_STOP_FFPLAY, intParam1, intParam2);
            }
        }
    }

    /**
     * stderr counterpart of readFfplayStdout. It logs with an "_e" suffix on the kind name and
     * clears the kind's error reader field after closing it. It never schedules a stop.
     */
    private void readFfplayStderr()
    {
        int kind = intParam2;
        Process process;
        if(kind == 5)
            process = engine.previewProcess;
        else
        if(kind == 6)
            process = engine.previewStreamProcess;
        else
            process = engine.playProcess;
        if(engine.isProcessAlive(process))
        {
            ApiServer server = engine;
            if(server.logLevel >= 5)
                server.log(5, "EVENT,ffplay video start reading stde on line: " + ApiServer.intToText(intParam1) + " type: " + engine.getVideoTypeName(intParam2));
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            try
            {
                int assignKind = intParam2;
                if(assignKind == 5)
                    engine.previewErr = reader;
                else
                if(assignKind == 6)
                    engine.previewStreamErr = reader;
                else
                    engine.playErr = reader;
                while(!cancelled && !engine.exiting && isAlive())
                {
                    int readKind = intParam2;
                    Process current;
                    if(readKind == 5)
                    {
                        server = engine;
                        current = server.previewProcess;
                        reader = server.previewErr;
                    } else
                    if(readKind == 6)
                    {
                        server = engine;
                        current = server.previewStreamProcess;
                        reader = server.previewStreamErr;
                    } else
                    {
                        server = engine;
                        current = server.playProcess;
                        reader = server.playErr;
                    }
                    if(reader == null || !engine.isProcessAlive(current))
                        break;
                    String line = reader.readLine();
                    if(line == null)
                        break;
                    server = engine;
                    if(server.logLevel >= 5)
                        server.log(5, "EVENT,ffplay (" + engine.getVideoTypeName(intParam2) + "_e): " + line);
                }
            }
            catch(Throwable throwable)
            {
                server = engine;
                if(server != null)
                    server.logError(3, "MAsyncTask ffplay stde", throwable);
            }
            if(reader != null)
            {
                try
                {
                    reader.close();
                }
                catch(Throwable throwable) { }
                int clearKind = intParam2;
                if(clearKind == 5)
                    engine.previewErr = null;
                else
                if(clearKind == 6)
                    engine.previewStreamErr = null;
                else
                    engine.playErr = null;
            }
        }
    }

    /**
     * Thread body. It registers the task with the engine under a priority, blocking or background
     * class, logs the start with the parameters, dispatches on task, logs the elapsed time and
     * result, and finally calls cancel(), which marks the Worker done and wakes any awaitTask
     * waiter. Exceptions from a handler are logged at level 2 and do not skip the final cancel().
     */
    @Override
    public final void run()
    {
        try
        {
            ApiServer server = engine;
            if(server != null)
            {
                server.onTaskStart(getTaskName(task));
                int type = task;
                // Registration class by task: priority for media start and the X binary check,
                // blocking for lookups, license, file and startup work, and background for
                // servers, stops and readers. MATASK_START_FFPLAY counts as background only for
                // kinds 5 and up, and the other tasks are not registered.
                if(type == MATASK_STARTMEDIA || type == MATASK_CHCECKFFMPEGBINX)
                {
                    engine.registerPriorityTask("MAsyncTask_" + getTaskName(task));
                } else
                if(type == MATASK_STOPBUFFEREDREADER || type == MATASK_PROCESSDESTROY2 || type == MATASK_CHECKLICENSE
                        || type == MATASK_CHECKGEO || type == MATASK_HTTPREQ || type == MATASK_APIREQ
                        || type == MATASK_USERLICENSEKEYINPUT || type == MATASK_TLSCERTDOWNLOAD || type == MATASK_WRITETEXTFILE
                        || type == MATASK_CHCECKFFMPEGBIN || type == MATASK_DNSLOOKUP_G || type == MATASK_DELAYEDSTARTUPTASKS)
                {
                    engine.registerBlockingTask("MAsyncTask_" + getTaskName(task));
                } else
                if(type == MATASK_START_FFPLAY && intParam2 >= 5 || type == MATASK_WPAPI_TCPSERVER || type == MATASK_STOPAUDIOCLIP
                        || type == MATASK_WPAPI_TLSSERVER || type == MATASK_WPAPI_TCPCLIENT || type == MATASK_WPAPI_TCPUDP
                        || type == MATASK_STOP_FFMPEG || type == MATASK_STOP_FFMPEG2 || type == MATASK_STOP_FFPLAY2
                        || type == MATASK_FFMPEG_STDOUT || type == MATASK_FFMPEG_STDERR || type == MATASK_FFPLAY_STDOUT
                        || type == MATASK_FFPLAY_STDERR)
                {
                    // START_FFPLAY counts here only for the preview kinds, 5 and up.
                    engine.registerBackgroundTask("MAsyncTask_" + getTaskName(task));
                }
                ApiServer current = engine;
                if(current.logLevel >= 5)
                {
                    String message;
                    // For MATASK_WRITETEXTFILE the start log leaves out param1, while every other
                    // task logs both strings.
                    if(task == MATASK_WRITETEXTFILE)
                        message = "EVENT,async task start " + getTaskName(task) + " (pb: " + ApiServer.boolToString(boolParam) + " pi1: " + ApiServer.intToString(intParam1) + " pi2: " + ApiServer.intToString(intParam2) + " p2: " + param2;
                    else
                        message = "EVENT,async task start " + getTaskName(task) + " (pb: " + ApiServer.boolToString(boolParam) + " pi1: " + ApiServer.intToString(intParam1) + " pi2: " + ApiServer.intToString(intParam2) + " p1: " + param1 + " p2: " + param2;
                    current.log(5, message + ")");
                }
            }
            long startTime = ApiServer.now();
            // A Worker cancelled before its work began skips the task entirely. cancel() still
            // runs to release waiters.
            if(cancelled)
            {
                cancel();
                return;
            }
            switch(task)
            {
            case MATASK_CHECKLICENSE:
                runCheckLicense();
                break;
            case MATASK_CHECKGEO:
                runCheckGeo();
                break;
            case MATASK_HTTPREQ:
                runApiRequest();
                break;
            case MATASK_APIREQ:
                runApiContacts();
                break;
            case MATASK_USERLICENSEKEYINPUT:
                runUserLicenseKeyInput();
                break;
            case MATASK_DNSLOOKUP_SRV:
                runDnsLookupSrv();
                break;
            case MATASK_DNSLOOKUP_A:
                runDnsLookupA();
                break;
            case MATASK_COMMONINIT2:
                runCommonInit2();
                break;
            // The four SIP stop and exit tasks drop the engine afterwards. The finish log is then
            // skipped, and later reads of engine in this Worker find null.
            case MATASK_API_Stop:
                stopSip();
                engine = null;
                break;
            case MATASK_API_FullStop:
                fullStop();
                engine = null;
                break;
            case MATASK_API_Exit:
                releaseSipStack();
                engine = null;
                break;
            case MATASK_API_ExitEx:
                releaseSipStackForced();
                engine = null;
                break;
            case MATASK_LOCALIPFROMGOO:
                runLocalIpLookup();
                break;
            case MATASK_AUDICLOSE_PLAYER:
                runStopPlayer();
                break;
            case MATASK_AUDICLOSE_RECORDER:
                runStopRecorder();
                break;
            case MATASK_STARTMEDIA:
                runStartMedia();
                break;
            case MATASK_PLAYRINGTONE:
                runPlayRingtone();
                break;
            case MATASK_GETAUDIOCFG:
                // MATASK_GETAUDIOCFG does no work here and only reports 999 in result.
                result = 999;
                break;
            case MATASK_LCCERRDSPLAY:
                runLicenseErrorDisplay();
                break;
            case MATASK_WPAPI_TCPSERVER:
                runApiServer(4);
                break;
            case MATASK_WPAPI_TLSSERVER:
                runApiServer(2);
                break;
            case MATASK_WPAPI_TCPCLIENT:
                runTcpClient();
                break;
            case MATASK_WPAPI_TCPUDP:
                runTcpUdp();
                break;
            case MATASK_WPAPI_SRVTCPCLIENT:
                handleHttpSrvConnection();
                break;
            case MATASK_TLSCERTDOWNLOAD:
                runTlsCertDownload();
                break;
            case MATASK_ASKFORWHITELIST:
                runAskForWhitelist();
                break;
            case MATASK_WRITETEXTFILE:
                runWriteTextFile();
                break;
            case MATASK_WRITEBINARYFILE:
                runWriteBinaryFile();
                break;
            case MATASK_START_FFMPEG:
                startFfmpeg();
                break;
            case MATASK_START_FFPLAY:
                startFfplay();
                break;
            case MATASK_STOP_FFMPEG:
                stopFfmpeg();
                break;
            case MATASK_STOP_FFMPEG2:
                stopFfmpegDelayed();
                break;
            case MATASK_STOP_FFPLAY:
                runTerminateFfplay();
                break;
            case MATASK_STOP_FFPLAY2:
                runTerminateFfplayAfterTimeout();
                break;
            case MATASK_FFMPEG_STDOUT:
                readFfmpegStdout();
                break;
            case MATASK_FFMPEG_STDERR:
                readFfmpegStderr();
                break;
            case MATASK_FFPLAY_STDOUT:
                readFfplayStdout();
                break;
            case MATASK_FFPLAY_STDERR:
                readFfplayStderr();
                break;
            case MATASK_GETVIDEODEVICES:
                runGetVideoDevices();
                break;
            case MATASK_CHCECKFFMPEGBIN:
            case MATASK_CHCECKFFMPEGBINX:
                runCheckFfmpegBinaries();
                break;
            case MATASK_TEST:
                runTest();
                break;
            case MATASK_MAINLOGICPREINIT:
                runMainLogicPreInit();
                break;
            case MATASK_DNSLOOKUP_G:
                runDnsLookupG();
                break;
            case MATASK_DELAYEDSTARTUPTASKS:
                runDelayedStartupTasks();
                break;
            case MATASK_STOPBUFFEREDREADER:
                runBufferedReaderStop();
                break;
            case MATASK_PROCESSDESTROY:
                runProcessDestroy();
                break;
            case MATASK_PROCESSDESTROY2:
                runProcessDestroyAfterTimeout();
                break;
            // MATASK_NONE, MATASK_REFRESHMIXERS, MATASK_GETMIXERINFO and MATASK_STOPAUDIOCLIP have
            // no case and finish without work.
            default:
                break;
            }
            // Elapsed time uses ApiServer.now() against the value read before dispatch. The
            // text-file task again leaves param1 out of the log.
            ApiServer finished = engine;
            if(finished != null && finished.logLevel >= 5)
            {
                String message;
                if(task == MATASK_WRITETEXTFILE)
                    message = "EVENT,async task " + getTaskName(task) + " finished in " + ApiServer.longToString(ApiServer.now() - startTime) + " msec with " + ApiServer.intToString(result) + " " + resultText + " (pb: " + ApiServer.boolToString(boolParam) + " pi2: " + ApiServer.intToString(intParam2) + " pi1: " + ApiServer.intToString(intParam1) + " p1: " + param2;
                else
                    message = "EVENT,async task " + getTaskName(task) + " finished in " + ApiServer.longToString(ApiServer.now() - startTime) + " msec with " + ApiServer.intToString(result) + " " + resultText + " (pb: " + ApiServer.boolToString(boolParam) + " pi1: " + ApiServer.intToString(intParam1) + " pi2: " + ApiServer.intToString(intParam2) + " p1: " + param1 + " p2: " + param2;
                finished.log(5, message + ")");
            }
        }
        catch(Throwable throwable)
        {
            try
            {
                // The inner try keeps a failing logger from escaping the thread. In that case
                // run() returns without the final cancel().
                ApiServer server = engine;
                if(server != null)
                    server.logException(2, "MAsyncTask", throwable);
            }
            catch(Throwable throwable1)
            {
                return;
            }
        }
        try
        {
            // Runs after every normal finish and after a logged handler exception. It sets
            // cancelled so that isFinished reports true and any thread in awaitTask wakes.
            cancel();
        }
        catch(Throwable throwable) { }
    }
}
