/*
 * Runs one stage of an audio playback or recording pipeline as its own thread: producers append
 * packets to a synchronized list, and the thread takes them oldest first and passes each to the
 * device (decode, play) or the sink (preprocess, encode, send), depending on the type code.
 * addPacket keeps a running packet-size average and trims the list when it outgrows the client's
 * maxQueueSize, then wakes the thread, which loops on takePacket and processPacket until stopped
 * is set. clearAll and requestDrop only set flags that run acts on in a later pass, and finish
 * sets stopped and wakes the waiting thread. getPacketCount and getBufferSize estimate what is
 * still queued.
 */
package app.audio;

import android.os.SystemClock;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class AudioQueue
  extends Thread
{
    /**
     * Shared by every queue; each constructor increments it and takes the new value as its id, so
     * ids start at 1.
     */
    public static int count;

    public List queue = null;
    public boolean stopped = false;
    public ApiServer client = null;
    public AudioDevice device = null;
    public AudioSink sink = null;
    public int id = 0;
    /**
     * run resets this to 0. addPacket raises it to 3 after its report and run raises it to 4 after
     * its own, so each report is sent at most once per run, and none from addPacket once run has
     * reported first.
     */
    public int recoveryState = 0;
    /**
     * Set by clearAll and consumed by run, which empties the list; while it is set getPacketCount
     * reports 0.
     */
    public boolean clearPending = false;
    /**
     * Set by requestDrop, or by run when a clear finds the list already empty; the next pass
     * discards the taken packet and up to two queued ones.
     */
    public boolean dropPending = false;
    /**
     * Time of the last clear, drop or trim request, read by isRecent.
     */
    public long lastActivity = 0L;
    /**
     * statsCount, sizeSum and timeSum grow only in processPacket at log level 5 or more, for
     * packets of at least 10 bytes, and flushStats resets them.
     */
    public long statsCount = 0L;
    public long sizeSum = 0L;
    public long timeSum = 0L;
    public long processStart = 0L;
    public long lastProcessTime = 0L;
    /**
     * 0 before any packet is processed, 1 after the first process log, 2 after the first timing
     * log; it limits those logs to the first packet unless the log level is 11 or more.
     */
    public int statsLevel = 0;
    /**
     * Stays 64 until the first non-empty packet, then becomes a moving average that weights the
     * old value 4 to 1.
     */
    public int packetSize = 64;
    public boolean packetSizeSet = false;
    /**
     * Set on every wait in takePacket while the list is empty; 0 means the consumer has never
     * waited. The overflow logic uses it to judge how long ago the consumer caught up.
     */
    public long idleSince = 0L;
    /**
     * Count of hard overflows; it decays depending on how recently the consumer was idle.
     */
    public int overflowCount = 0;
    /**
     * Pressure score that rises while the list holds more than a third of maxQueueSize and is
     * reset to 0 whenever takePacket waits.
     */
    public int overflowScore = 0;
    /**
     * Limits the add log to the first packet unless the log level is 11 or more.
     */
    public boolean firstRun = true;
    public int type;

    /**
     * Labels used in the thread name, logs and reports; per processPacket, codes 0 and 1 are
     * device stages and 2 to 4 are sink stages.
     */
    public static String typeName(int type)
    {
        switch (type)
        {
            case 0:
                return "PlayDecode";
            case 1:
                return "PlayIO";
            case 2:
                return "RecPreprocess";
            case 3:
                return "RecEncode";
            case 4:
                return "RecSend";
            default:
                return "Unknown";
        }
    }

    public AudioQueue(AudioDevice device, AudioSink sink, int type)
    {
        try
        {
            this.type = type;
            ApiServer client;
            // When a device is given, the sink argument is never stored, so types 2 to 4 on such a
            // queue return false in processPacket.
            if (device != null)
            {
                this.device = device;
                client = device.client;
            }
            else
            {
                this.sink = sink;
                // throws when neither a device nor a sink is given
                client = sink.client;
            }
            this.client = client;
            // Single calls are locked by the list itself; compound steps below synchronize on the
            // same object, which is also the monitor for wait and notifyAll.
            this.queue = Collections.synchronizedList(new LinkedList<>());
            this.id = ++count;
            if (this.client.logLevel >= 5)
                log(5, "EVENT, create new audio queue " + ApiServer.formatId(this.id));
        }
        catch (Throwable e)
        {
            // Any failure leaves queue null, which addPacket and takePacket check before using it.
            ApiServer.logFatal("FATALCATCH: gh45ftttwff");
        }
    }

    /**
     * Sets a flag and wakes the worker thread, which empties the list on its next pass.
     */
    public final void clearAll(int from)
    {
        try
        {
            if (this.client.logLevel >= 9)
                log(9, "EVENT, audio queue clear all a from: " + Integer.toString(from));
            this.clearPending = true;
            this.lastActivity = SystemClock.elapsedRealtime();
            synchronized (this.queue)
            {
                // takePacket keeps waiting while the list is empty, so run acts on the flag only
                // once a packet arrives or the queue stops.
                this.queue.notifyAll();
            }
        }
        catch (Throwable e)
        {
        }
    }

    /**
     * Neither locks nor notifies; run reads the flag after its next takePacket, and getPacketCount
     * already subtracts what that pass will discard.
     */
    public final void requestDrop(int from)
    {
        if (this.client.logLevel >= 9)
            log(9, "EVENT, audio queue dropp a from: " + Integer.toString(from));
        this.dropPending = true;
        this.lastActivity = SystemClock.elapsedRealtime();
    }

    /**
     * Removes the oldest packets until at most keep remain; for example, 10 queued with keep 4
     * removes the 6 oldest. When nothing needs removing it returns early, skipping the second
     * timestamp.
     */
    public final void trimTo(int keep)
    {
        try
        {
            if (this.client.logLevel >= 9)
                log(9, "EVENT, audio queue dropp keep: " + Integer.toString(keep));
            this.lastActivity = SystemClock.elapsedRealtime();
            synchronized (this.queue)
            {
                int excess = this.queue.size() - keep;
                if (excess < 1)
                    return;
                for (int i = 0; i < excess; i++)
                    this.queue.remove(0);
            }
            this.lastActivity = SystemClock.elapsedRealtime();
        }
        catch (Throwable e)
        {
        }
    }

    public final boolean addPacket(AudioPacket packet)
    {
        boolean added = false;
        try
        {
            // The queue is null only when the constructor failed.
            if (this.queue == null)
                return false;
            int level = this.client.logLevel;
            if (level >= 5 && (this.firstRun || level >= 11))
                log(5, "EVENT, AudioQueue add " + packet.describe());
            this.firstRun = false;
            int length = packet.length;
            if (length > 0)
            {
                // Example: first packets of 100 and then 200 bytes give 100, then (400 + 200) / 5
                // = 120.
                if (!this.packetSizeSet)
                {
                    this.packetSize = length;
                    this.packetSizeSet = true;
                }
                else
                {
                    this.packetSize = (this.packetSize * 4 + length) / 5;
                }
            }
            synchronized (this.queue)
            {
                int size = this.queue.size();
                ApiServer client = this.client;
                int maxSize = client.maxQueueSize;
                // Thresholds relative to maxSize, for example 30: size 11 adds 1 to the score,
                // size 16 adds 3 in total, and size 31 also drops packets. The else branch runs
                // whenever the queue is stopped or the client is closing, whatever the size.
                if (size * 3 > maxSize && !this.stopped && !client.closing)
                {
                    int score = ++this.overflowScore;
                    if (size * 2 > maxSize)
                    {
                        this.overflowScore = score + 2;
                        if (size > maxSize)
                        {
                            try
                            {
                                // Overflow count decay: if the consumer was idle under 10 s ago
                                // the count resets to 0; at 10 to 30 s it is capped at 3 and then
                                // reduced by one; at 30 to 60 s it is reduced by one; older idle
                                // times leave it unchanged. It is then incremented for this
                                // overflow.
                                if (this.overflowCount > 0 && this.idleSince != 0L)
                                {
                                    if (SystemClock.elapsedRealtime() - this.idleSince < 10000L)
                                    {
                                        this.overflowCount = 0;
                                    }
                                    else if (SystemClock.elapsedRealtime() - this.idleSince < 30000L)
                                    {
                                        if (this.overflowCount > 3)
                                            this.overflowCount = 3;
                                        this.overflowCount--;
                                    }
                                    else if (SystemClock.elapsedRealtime() - this.idleSince < 60000L)
                                    {
                                        this.overflowCount--;
                                    }
                                }
                                int overflows = ++this.overflowCount;
                                this.overflowScore = 150;
                                AudioSink sink = this.sink;
                                AudioSession session;
                                int dropCount;
                                // Keeps only the 4 newest packets when the sink's or the device's
                                // session has a state below 12, or when a recording-stage queue's
                                // sink session has an active device. Otherwise the drop grows with
                                // repeated overflows: two thirds on the third or later overflow,
                                // half on the second, and a third by default, with the larger
                                // drops requiring no idle in the last 40 s or 20 s. Example, size
                                // 31: 27, 20, 15 or 10 packets dropped.
                                if (sink == null || (session = sink.session) == null || session.state >= 12)
                                {
                                    AudioDevice device = this.device;
                                    AudioDevice sessionDevice;
                                    if (device != null && (session = device.session) != null && session.state < 12)
                                    {
                                        dropCount = size - 4;
                                    }
                                    else if ((this.type == 2 || this.type == 3 || this.type == 4) && sink != null
                                            && (session = sink.session) != null
                                            && (sessionDevice = session.device) != null && sessionDevice.active)
                                    {
                                        dropCount = size - 4;
                                    }
                                    else if (overflows > 2
                                            && (this.idleSince == 0L || SystemClock.elapsedRealtime() - this.idleSince > 40000L))
                                    {
                                        dropCount = (size * 2) / 3;
                                    }
                                    else if (this.overflowCount > 1
                                            && (this.idleSince == 0L || SystemClock.elapsedRealtime() - this.idleSince > 20000L))
                                    {
                                        dropCount = size / 2;
                                    }
                                    else
                                    {
                                        dropCount = size / 3;
                                    }
                                }
                                else
                                {
                                    dropCount = size - 4;
                                }
                                if (this.client.logLevel >= 3)
                                    log(3, "WARNING," + typeName(this.type) + " queue size overflow " + Integer.toString(this.queue.size()) + " (" + Integer.toString(getPacketSize()) + "). dropp " + Integer.toString(dropCount) + " packets");
                                // If the removals did not bring the list down to the expected
                                // size, the whole list is cleared instead.
                                int expected = this.queue.size() - dropCount;
                                for (int i = 0; i < dropCount; i++)
                                    this.queue.remove(0);
                                if (this.queue.size() > expected)
                                {
                                    if (this.client.logLevel >= 3)
                                        log(3, "WARNING," + typeName(this.type) + " queue remove failed (" + Integer.toString(this.queue.size()) + "/" + Integer.toString(expected) + ")");
                                    this.queue.clear();
                                }
                            }
                            catch (Throwable e)
                            {
                                this.client.logException(3, "AudioQueueAddDataOverflow", e);
                                try
                                {
                                    // Any failure during trimming also empties the list, so the
                                    // new packet is still appended to a short list.
                                    this.queue.clear();
                                }
                                catch (Throwable ignored)
                                {
                                }
                            }
                        }
                    }
                    // Sustained pressure without idle in the last 20 s drops just the oldest
                    // packet and resets the score to 150; starting from 150 and adding 3 per add
                    // while above half, this takes about 17 adds.
                    if (this.overflowScore > 200
                            && (this.idleSince == 0L || SystemClock.elapsedRealtime() - this.idleSince > 20000L))
                    {
                        if (this.client.logLevel >= 5)
                            log(5, "EVENT," + typeName(this.type) + " queue size is " + Integer.toString(this.queue.size()) + " (" + Integer.toString(getPacketSize()) + "). dropp one packet on subshigh " + Integer.toString(this.overflowScore));
                        this.overflowScore = 150;
                        try
                        {
                            this.queue.remove(0);
                        }
                        catch (Throwable ignored)
                        {
                        }
                    }
                }
                else
                {
                    // Below a third, the score decays: an empty list resets it to 0; under 4
                    // packets it is capped at 100 and halved; under a fifth of maxSize it is
                    // capped at 160 and reduced by 1; between a fifth and a third it is unchanged.
                    int score = this.overflowScore;
                    if (score > 0)
                    {
                        if (size < 1)
                        {
                            this.overflowScore = 0;
                        }
                        else if (size < 4)
                        {
                            if (score > 100)
                                this.overflowScore = 100;
                            this.overflowScore = this.overflowScore / 2;
                        }
                        else if (size < maxSize / 5)
                        {
                            if (score > 160)
                                this.overflowScore = 160;
                            this.overflowScore = this.overflowScore - 1;
                        }
                    }
                }
                // The packet is appended after any trimming, and notifyAll, which needs the lock
                // held here, wakes takePacket.
                this.queue.add(packet);
                added = true;
                this.queue.notifyAll();
            }
            // Reports once to the client when the device's or else the sink's session state is 11
            // to 14, the device being checked first.
            if (this.recoveryState < 3 && !this.stopped)
            {
                ApiServer client = this.client;
                if (!client.closing)
                {
                    AudioDevice device = this.device;
                    AudioSession session;
                    int state;
                    if (device != null && (session = device.session) != null && (state = session.state) >= 11 && state < 15)
                    {
                        this.recoveryState = 3;
                        client.reportQueue(this, "audioqueue02 " + typeName(this.type));
                    }
                    else
                    {
                        AudioSink sink = this.sink;
                        if (sink != null && (session = sink.session) != null && (state = session.state) >= 11 && state < 15)
                        {
                            this.recoveryState = 3;
                            client.reportQueue(this, "audioqueue03 " + typeName(this.type));
                        }
                    }
                }
            }
            return true;
        }
        catch (Throwable e)
        {
            // Returns whether the packet had already been appended before the failure.
            this.client.logException(3, "AudioQueueAddData", e);
            return added;
        }
    }

    /**
     * Averages the measured mean length with the running packetSize, falling back to packetSize
     * and then 64. Example: sizeSum 1000 over 10 packets gives 100; with packetSize 120 the result
     * is 110.
     */
    public final int getPacketSize()
    {
        try
        {
            long count = this.statsCount;
            int size;
            if (count > 0L)
                size = (int) (this.sizeSum / count + this.packetSize) / 2;
            else
                size = 0;
            if (size < 1)
            {
                size = this.packetSize;
                if (size < 1)
                    size = 64;
            }
            return size;
        }
        catch (Throwable e)
        {
            return this.packetSize;
        }
    }

    /**
     * flushStats runs only on the first call; setting stopped ends takePacket's wait loop and
     * run's main loop.
     */
    public final void finish()
    {
        try
        {
            if (!this.stopped)
                flushStats();
            this.stopped = true;
            try
            {
                List queue = this.queue;
                if (queue != null)
                    queue.notifyAll();
            }
            catch (Throwable e)
            {
                // notifyAll without holding the lock fails; a marker packet wakes the consumer instead
                AudioPacket wakeup = new AudioPacket();
                wakeup.tag = 98222;
                // takePacket discards this marker instead of returning it.
                addPacket(wakeup);
            }
        }
        catch (Throwable e)
        {
        }
    }

    /**
     * Estimated queued bytes: remaining packet count times the average packet size.
     */
    public final int getBufferSize()
    {
        int count = getPacketCount();
        return getPacketSize() * count;
    }

    /**
     * Returns 0 while a clear is pending and 1 if the list cannot be read. With a drop pending it
     * subtracts what run's drop pass will remove: for example, 6 packets report 3, matching take,
     * remove-oldest and remove-middle, and 2 packets report 0.
     */
    public final int getPacketCount()
    {
        int size;
        boolean drop;
        try
        {
            if (this.clearPending)
                return 0;
            size = this.queue.size();
            drop = this.dropPending;
        }
        catch (Throwable e)
        {
            return 1;
        }
        if (drop && size > 0)
        {
            if (--size > 0)
                size--;
            if (size > 3)
                size--;
        }
        return size;
    }

    /**
     * True only within 100 ms after the last clear, drop or trim; a negative difference counts as
     * not recent.
     */
    public final boolean isRecent()
    {
        if (this.lastActivity == 0L)
            return false;
        return SystemClock.elapsedRealtime() - this.lastActivity < 100L
                && SystemClock.elapsedRealtime() - this.lastActivity >= 0L;
    }

    @Override
    public final void run()
    {
        try
        {
            this.client.setThreadName("AudioQueue_" + typeName(this.type));
            if (this.client.logLevel >= 5)
                log(5, "EVENT, start audio queue");
            // Reset so each run of the thread can send its session reports again.
            this.recoveryState = 0;
        }
        catch (Throwable e)
        {
            ApiServer.logFatal("FATALCATCH: gh45fff");
            return;
        }
        try
        {
            while (!this.stopped)
            {
                // stage reported when the loop body fails
                int stage = 17;
                try
                {
                    int dropped = 1;
                    if (this.clearPending)
                    {
                        this.clearPending = false;
                        if (this.client.logLevel >= 9)
                            log(9, "EVENT, audio queue clear all b");
                        stage = 101;
                        // A clear on an empty list becomes a drop, so the next packet taken is
                        // discarded as well.
                        if (this.queue.isEmpty())
                        {
                            this.dropPending = true;
                        }
                        else
                        {
                            stage = 102;
                            synchronized (this.queue)
                            {
                                this.queue.clear();
                            }
                        }
                        this.lastActivity = SystemClock.elapsedRealtime();
                        if (this.stopped)
                            break;
                    }
                    // Blocks until a packet arrives or the queue stops; null means stopped, a
                    // failure, or the marker packet.
                    AudioPacket packet = takePacket();
                    stage = 18;
                    // Discards the taken packet, the oldest queued one and, if more than 3 then
                    // remain, the middle one; dropped counts the packets discarded (1 when the
                    // list was empty).
                    if (this.dropPending || this.clearPending)
                    {
                        this.lastActivity = SystemClock.elapsedRealtime();
                        packet = null;
                        if (!this.queue.isEmpty())
                        {
                            stage = 102;
                            synchronized (this.queue)
                            {
                                if (this.queue.size() > 0)
                                {
                                    this.queue.remove(0);
                                    if (this.queue.size() > 3)
                                    {
                                        List queue = this.queue;
                                        queue.remove(queue.size() / 2);
                                        dropped = 3;
                                    }
                                    else
                                    {
                                        dropped = 2;
                                    }
                                }
                            }
                        }
                        this.dropPending = false;
                        this.lastActivity = SystemClock.elapsedRealtime();
                        if (this.client.logLevel >= 9)
                            log(9, "EVENT, audio queue dropp b " + Integer.toString(dropped));
                    }
                    // A null packet starts the next pass, where the loop condition rechecks
                    // stopped.
                    if (packet == null)
                        continue;
                    if (this.stopped)
                        break;
                    if (this.recoveryState < 4)
                    {
                        AudioDevice device = this.device;
                        AudioSink sink = this.sink;
                        AudioSession session;
                        int state;
                        // Same state window as in addPacket; the device is checked first, and the
                        // report goes through reportEvent rather than reportQueue.
                        if (device != null && (session = device.session) != null && (state = session.state) >= 11 && state < 15)
                        {
                            this.recoveryState = 4;
                            stage = 104;
                            this.client.reportEvent("audioqueue2 " + typeName(this.type));
                        }
                        else if (sink != null && (session = sink.session) != null && (state = session.state) >= 11 && state < 15)
                        {
                            this.recoveryState = 4;
                            stage = 104;
                            this.client.reportEvent("audioqueue3 " + typeName(this.type));
                        }
                    }
                    stage = 19;
                    processPacket(packet);
                }
                catch (Throwable e)
                {
                    this.client.logException(3, "AudioQueuethread " + Integer.toString(stage), e);
                    // The short sleep keeps a body that fails repeatedly from spinning the loop.
                    if (!this.stopped)
                        ApiServer.sleep(20L);
                }
            }
            ApiServer client = this.client;
            if (!client.closing && client.logLevel >= 5)
                log(5, "EVENT, stop audio queue " + Integer.toString(this.id));
            // Reached only with stopped already set, so finish only wakes other waiters.
            finish();
        }
        catch (Throwable e)
        {
            ApiServer.logFatal("FATALCATCH: gh45fff");
        }
    }

    /**
     * Returns false when stopped, when the needed device or sink is missing, or on failure; type 0
     * returns the decode result, and other types, including unknown ones that only log a warning,
     * return true.
     */
    public final boolean processPacket(AudioPacket packet)
    {
        try
        {
            if (this.stopped)
                return false;
            this.processStart = SystemClock.elapsedRealtime();
            int level = this.client.logLevel;
            boolean result = true;
            if (level >= 5 && (this.statsLevel < 1 || level >= 11))
                log(5, "EVENT, AudioQueue process " + packet.describe());
            if (this.statsLevel < 1)
                this.statsLevel = 1;
            switch (this.type)
            {
                case 0:
                    if (this.device == null)
                        return false;
                    result = this.device.decode(packet.data, packet.length, packet.sequence, packet.timestamp, packet.frames, packet.tag, packet.extra);
                    break;
                case 1:
                    if (this.device == null)
                        return false;
                    this.device.play(packet.data, packet.length, packet.tag);
                    break;
                case 2:
                    if (this.sink == null)
                        return false;
                    this.sink.preprocess(packet.data, packet.length);
                    break;
                case 3:
                    if (this.sink == null)
                        return false;
                    this.sink.encode(packet.data, packet.length);
                    break;
                case 4:
                    if (this.sink == null)
                        return false;
                    this.sink.send(packet.data, packet.length);
                    break;
                default:
                    log(3, "WARNING, invalid audioqueue type " + Integer.toString(this.type));
                    break;
            }
            // Timing and statistics are measured only at log level 5 or more, so lastProcessTime
            // and the averages stay unchanged below that.
            if (this.client.logLevel >= 5)
            {
                long took = SystemClock.elapsedRealtime() - this.processStart;
                this.lastProcessTime = took;
                int current = this.client.logLevel;
                // Runs over 800 ms always warn; otherwise the timing is logged once, or for every
                // run over 10 ms at level 11 or more.
                if (current >= 3 && took > 800L)
                    log(3, "WARNING, AudioQueue process took " + Long.toString(this.lastProcessTime) + " msec for " + packet.describe());
                else if (current >= 5 && (this.statsLevel < 2 || took > 10L && current >= 11))
                    log(3, "EVENT, AudioQueue process took " + Long.toString(this.lastProcessTime) + " msec for " + packet.describe());
                if (this.statsLevel < 2)
                    this.statsLevel = 2;
                int length = packet.length;
                // Packets under 10 bytes are left out of the averages.
                if (length >= 10)
                {
                    this.sizeSum += length;
                    this.statsCount += 1L;
                    this.timeSum += this.lastProcessTime;
                }
            }
            return result;
        }
        catch (Throwable e)
        {
            this.client.logException(3, "AudioQueueProcess", e);
            return false;
        }
    }

    /**
     * Messages above the client's log level are dropped except for levels 0 and 1. Those levels go
     * straight to the client without the suffix while the client level is 5 or lower. At level 5
     * or more, other messages go through the device's or else the sink's log, and otherwise
     * through the client, each with the queue's count and size appended.
     */
    public final void log(int level, String message)
    {
        ApiServer client = this.client;
        if (client == null || (level > 1 && level > client.logLevel))
            return;
        if (level < 2 && client.logLevel <= 5)
        {
            client.log(level, message, false);
            return;
        }
        if (client.logLevel >= 5)
        {
            if (this.device != null)
            {
                this.device.log(level, message + " [audioqueue " + typeName(this.type) + " packetcount: " + Integer.toString(getPacketCount()) + " packetsize: " + Integer.toString(getPacketSize()) + "]");
                return;
            }
            if (this.sink != null)
            {
                this.sink.log(level, message + " [audioqueue " + typeName(this.type) + " packetcount: " + Integer.toString(getPacketCount()) + " packetsize: " + Integer.toString(getPacketSize()) + "]");
                return;
            }
        }
        client.log(level, message + " [audioqueue " + typeName(this.type) + " packetcount: " + Integer.toString(getPacketCount()) + " packetsize: " + Integer.toString(getPacketSize()) + "]", false);
    }

    /**
     * Stores this type's mean process time in the client's shared five-slot array, where -1 marks
     * a type with no value yet, then resets the counters for the next period.
     */
    public final void flushStats()
    {
        try
        {
            ApiServer client = this.client;
            if (client.logLevel >= 5 && this.statsCount > 0L)
            {
                if (client.queueTimes == null)
                {
                    client.queueTimes = new int[5];
                    for (int i = 0; i < 5; i++)
                        this.client.queueTimes[i] = -1;
                }
                this.client.queueTimes[this.type] = (int) (this.timeSum / this.statsCount);
                if (this.client.logLevel >= 5)
                    log(5, "EVENT, audio queue stats avglength: " + Long.toString(this.sizeSum / this.statsCount) + " avgtime: " + Long.toString(this.timeSum / this.statsCount) + " allpackets: " + Long.toString(this.statsCount));
                this.statsCount = 0L;
                this.sizeSum = 0L;
                this.timeSum = 0L;
            }
        }
        catch (Throwable e)
        {
        }
    }

    public final AudioPacket takePacket()
    {
        try
        {
            List queue = this.queue;
            if (queue == null)
                return null;
            synchronized (queue)
            {
                // Waits in 100 ms steps, or 10 ms while the client closes, so stopped and closing
                // are rechecked even without a notify; each wait records idleSince and clears the
                // overflow score.
                while (this.queue != null && this.queue.isEmpty() && !this.stopped)
                {
                    this.idleSince = SystemClock.elapsedRealtime();
                    this.overflowScore = 0;
                    if (this.client.closing)
                        this.queue.wait(10L);
                    else
                        this.queue.wait(100L);
                }
                if (this.queue != null && !this.queue.isEmpty())
                {
                    AudioPacket packet = (AudioPacket) this.queue.remove(0);
                    // the empty marker packet from finish() is not handed out
                    if (packet == null || packet.tag != 98222 || packet.data != null)
                        return packet;
                }
                return null;
            }
        }
        catch (Throwable e)
        {
            // Failures during shutdown are not logged.
            ApiServer client = this.client;
            if (!client.closing)
                client.logException(3, "AudioQueueGetData", e);
            return null;
        }
    }
}
