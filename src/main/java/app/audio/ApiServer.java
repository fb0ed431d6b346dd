/*
 * Holds the settings and the shared mutable state that the engine's tasks, transports, audio
 * queues and NAT checker read and write, together with the helpers they call. These are logging
 * filtered by logLevel, notifications appended to a list, text and address parsing, a name-to-IP
 * cache, DNS lookups through dnsjava, files relative to workDir, key-packet and proxy-auth
 * helpers, TLS setup, and SDP parsing for the ffmpeg video path. Only hostCache, serverAddresses
 * and notifications are guarded, each by locking the map or list itself. The constructor sets
 * workDir and creates the ServerEngine and SignalingSession that the server-address methods read.
 */
package app.audio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.mizuvoip.mizudroid.sipstack.Mediaench;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.Type;

/**
 * The engine context: settings, shared state and the helpers that the tasks, the transports and
 * the audio queues call.
 */
public class ApiServer
{
    /**
     * Static fields are shared by every ApiServer in the process. LOCALE fixes dates, hex digests
     * and lowercased names to US rules whatever the device locale.
     */
    public static Locale LOCALE = Locale.US;
    public static boolean buildFlag = false;
    public static int buildMode = 0;
    public static int encryptionVersion = 0;
    /**
     * Read by pause and canReconnect: once true, pause returns false after its sleep and
     * canReconnect returns false, so loops built on them wind down.
     */
    public static boolean exiting = false;
    public static boolean fullStopRequested = false;
    /**
     * Read only by buildKeyPacket when withOffset is set: the key is lowered by this value, or by
     * 7 when it is 0 or 1.
     */
    public static int keyOffset = 0;
    public static int mediaenchMode = 0;
    public static int natFlag = 0;
    public static int natType = 0;
    public static boolean operationNotPermitted = false;
    public static boolean restrictedPorts = false;
    /**
     * Taken once, when the class is loaded, from the platform the code runs on.
     */
    public static int sdkVersion = Build.VERSION.SDK_INT;
    public static boolean serverAddressChanged = false;
    public static int stopMode = 0;
    public static String stunHost1 = "";
    public static String stunHost2 = "";
    public static int stunPort1 = 3478;
    public static int stunPort2 = 3478;
    public static int uploadCounter = 0;

    public final Context context;
    public ServerEngine sipEngine;
    public SignalingSession signaling;
    /**
     * getConfig reads values from here by numeric key; sipServer and isServerInUse both read key
     * 5343.
     */
    public EngineSettings settings = new EngineSettings();
    /** The notifications sent to the app, in order. */
    public final List<String> notifications = new ArrayList<String>();

    // general state
    public int logLevel = 3;
    public int eventLogLevel = 3;
    /**
     * Together with the static exiting flag, this decides canReconnect.
     */
    public boolean stopping = false;
    public boolean closing = false;
    /**
     * The constructor sets this to the app files directory with a trailing separator. file()
     * resolves relative paths against it, getBinaryPath searches it first, and prepareSdp writes
     * its file under it.
     */
    public String workDir = "";
    public String filePrefix = "";
    /**
     * Plain text that isActive and isHolding compare against "active" and "hold"; setState changes
     * it together with stateReason.
     */
    public String state = "idle";
    public String stateReason = "";
    public String natState = "";
    public boolean connected = false;

    // audio
    public int maxQueueSize = 30;
    public int[] queueTimes = null;
    public int linkCount = 0;
    public int pendingCalls = 0;
    public boolean talkFlag = false;
    public long talkLevelSum = 0;
    public int talkSampleCount = 0;
    public int talkPeakLevel = 0;
    public boolean silenceFlag = false;
    public long silenceLevelSum = 0;
    public int silenceSampleCount = 0;
    public int silencePeakLevel = 0;

    /**
     * Must finish before any server-address method runs, because those read sipEngine.host,
     * serverAddress and lastHost from the engine made here.
     */
    public ApiServer(Context context)
    {
        this.context = context;
        File dir = context.getFilesDir();
        // The trailing separator lets prepareSdp join workDir, filePrefix and a name by plain
        // concatenation.
        workDir = dir.getAbsolutePath() + File.separator;
        sipEngine = new ServerEngine(this);
        signaling = new SignalingSession(this);
    }

    // ---------------------------------------------------------------- logging

    public final void log(int level, String message)
    {
        log(level, message, false);
    }

    /**
     * Levels 0 and 1 always pass and go to Log.e. Above 1, a message passes only when its level is
     * at most logLevel. Example with logLevel 3: level 4 is dropped, level 3 goes to Log.i, and
     * level 3 with error set goes to Log.e.
     */
    public final void log(int level, String message, boolean error)
    {
        if(level > 1 && level > logLevel)
            return;
        if(error || level <= 1)
            Log.e("ApiServer", message);
        else
            Log.i("ApiServer", message);
    }

    /**
     * The throwable's toString is appended and the entry is always an error once its level passes.
     */
    public final void log(int level, String message, Throwable e)
    {
        log(level, message + " " + e, true);
    }

    public final void logEvent(int level, String message)
    {
        log(level, message, false);
    }

    public final void logEvent(int level, String message, boolean error)
    {
        log(level, message, error);
    }

    /**
     * logError and logException only add their ERROR prefixes; the filtering is the same as in
     * log.
     */
    public final void logError(int level, String message, Throwable e)
    {
        log(level, "ERROR," + message, e);
    }

    public final void logException(int level, String message, Throwable e)
    {
        log(level, "ERROR,catch " + message, e);
    }

    public final void logDebugError(int level, String message, Throwable e)
    {
        log(level, message, e);
    }

    /**
     * Static and unfiltered: it reaches Log.e whatever logLevel any instance has.
     */
    public static void logFatal(String message)
    {
        Log.e("ApiServer", message);
    }

    public static void printFatal(String message)
    {
        logFatal(message);
    }

    /**
     * These level-6 events appear only when logLevel is raised to 6 or more; at the default of 3
     * they are dropped.
     */
    public final void checkpoint(String name)
    {
        log(6, "EVENT,checkpoint " + name);
    }

    public final void threadStart(String name)
    {
        log(6, "EVENT,thread start " + name);
    }

    public final void threadStarted(String name)
    {
        threadStart(name);
    }

    public final void onTaskStart(String name)
    {
        log(6, "EVENT,task start " + name);
    }

    public final void registerBlockingTask(String name)
    {
        log(6, "EVENT,blocking task " + name);
    }

    public final void registerBackgroundTask(String name)
    {
        log(6, "EVENT,background task " + name);
    }

    public final void registerPriorityTask(String name)
    {
        log(6, "EVENT,priority task " + name);
    }

    /**
     * True from logLevel 5, the level at which state and connection changes are logged.
     */
    public final boolean isVerbose()
    {
        return logLevel >= 5;
    }

    public final void reportEvent(String message)
    {
        log(3, "EVENT," + message);
    }

    /**
     * Logged at level 3, so it shows at the default logLevel.
     */
    public final void reportQueue(AudioQueue queue, String message)
    {
        log(3, "EVENT,queue recovered " + message + " packets: " + queue.getPacketCount());
    }

    /**
     * Renames the thread that calls it, which is the running task's own thread.
     */
    public final void setThreadName(String name)
    {
        Thread.currentThread().setName(name);
    }

    // ---------------------------------------------------------------- notifications

    public final void sendNotification(String line)
    {
        // The list is locked because tasks on several threads append to it. The level-4 log copy
        // is dropped at the default logLevel 3, but the list always keeps the line.
        synchronized(notifications)
        {
            notifications.add(line);
        }
        log(4, "EVENT,notification " + line);
    }

    public final void sendRecordStatus(String line)
    {
        sendNotification(line);
    }

    // ---------------------------------------------------------------- text and numbers

    public static String intToString(int value)
    {
        return Integer.toString(value);
    }

    /**
     * intToText, str and toText all forward to intToString, so they give the same text.
     */
    public static String intToText(int value)
    {
        return intToString(value);
    }

    public static String str(int value)
    {
        return intToString(value);
    }

    public static String toText(int value)
    {
        return intToString(value);
    }

    public static String longToString(long value)
    {
        return Long.toString(value);
    }

    public static String boolString(boolean value)
    {
        return value ? "true" : "false";
    }

    public static String boolToString(boolean value)
    {
        return boolString(value);
    }

    /**
     * For example, 7 gives "#7" and -1 gives "#-1".
     */
    public static String formatId(int id)
    {
        return "#" + intToString(id);
    }

    /**
     * Surrounding spaces are trimmed first. Null, empty or non-numeric text and values outside the
     * int range all fall back to defaultValue: " 42 " gives 42, while "4x" and "99999999999" give
     * the default.
     */
    public static int parseInt(String text, int defaultValue)
    {
        try
        {
            return Integer.parseInt(text.trim());
        }
        catch(Exception e)
        {
            return defaultValue;
        }
    }

    /**
     * ISO-8859-1 maps each byte 0 to 255 to the char with the same code, so toBytes reverses this
     * exactly and binary bytes, such as the zero in a key packet, survive the round trip.
     */
    public static String bytesToString(byte[] data, int offset, int length)
    {
        return new String(data, offset, length, StandardCharsets.ISO_8859_1);
    }

    public static String toText(byte[] data, int length)
    {
        return bytesToString(data, 0, length);
    }

    public static byte[] toBytes(String text)
    {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * A null or empty from returns text unchanged, and a null to deletes every match.
     */
    public final String replaceText(String text, String from, String to)
    {
        if(text == null || from == null || from.length() < 1)
            return text;
        return text.replace(from, to == null ? "" : to);
    }

    /**
     * With all false only the first match changes: ("a,b,c", ",", ";", false) gives "a;b,c".
     */
    public final String replaceChars(String text, String from, String to, boolean all)
    {
        if(text == null || from == null || from.length() < 1)
            return text;
        if(all)
            return replaceText(text, from, to);
        int pos = text.indexOf(from);
        return pos < 0 ? text : text.substring(0, pos) + to + text.substring(pos + from.length());
    }

    /**
     * The markers stay and only the text between the first start and the next end after it is
     * replaced: ("a=1;b", "=", ";", "9") gives "a=9;b". If either marker is missing, text comes
     * back unchanged.
     */
    public final String replaceBetween(String text, String start, String end, String value)
    {
        int begin = text.indexOf(start);
        if(begin < 0)
            return text;
        begin += start.length();
        int stop = text.indexOf(end, begin);
        if(stop < 0)
            return text;
        return text.substring(0, begin) + value + text.substring(stop);
    }

    /** The text before the marker, or the whole text when it has none. */
    public final String cutAt(String text, String marker, boolean first)
    {
        // first picks the first occurrence, else the last: cutAt("640-480", "-", true) gives
        // "640", which getVideoQuality relies on.
        int pos = first ? text.indexOf(marker) : text.lastIndexOf(marker);
        return pos < 0 ? text : text.substring(0, pos);
    }

    /** Makes a value safe inside a comma separated notification. */
    public final String escapeField(String text)
    {
        // Commas become semicolons because notification fields are separated by commas, and line
        // breaks become spaces so one notification stays one line.
        if(text == null)
            return "";
        return text.replace(",", ";").replace("\r", " ").replace("\n", " ");
    }

    /** Makes a value safe inside a URL or a file name. */
    public final String cleanString(String text)
    {
        if(text == null)
            return "";
        // Any char other than a letter, a digit, '.', '-' or '_' becomes '_': "a b/c.wav" gives
        // "a_b_c.wav". Character.isLetterOrDigit accepts non-ASCII letters as well.
        StringBuilder builder = new StringBuilder();
        for(int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            builder.append(Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '_' ? c : '_');
        }
        return builder.toString();
    }

    /** The first entry of a delimited list, leading delimiters skipped. */
    public final String getFirstToken(String text, String delimiter, boolean trim, int max)
    {
        // ",,a,b" split at "," gives "a" because leading delimiters are skipped. A max above 0
        // cuts the entry before trimming, so trim can shorten it further.
        if(text == null)
            return "";
        int start = 0;
        while(text.startsWith(delimiter, start))
            start += delimiter.length();
        int end = text.indexOf(delimiter, start);
        String token = end < 0 ? text.substring(start) : text.substring(start, end);
        if(max > 0 && token.length() > max)
            token = token.substring(0, max);
        return trim ? token.trim() : token;
    }

    /** The delimited list without its first entry. */
    public final String removeFirstToken(String text, String delimiter, boolean trim, int max)
    {
        // The rest keeps the delimiter that ended the first entry: "a,b,c" gives ",b,c", which a
        // following getFirstToken skips over. max is not applied here.
        if(text == null)
            return "";
        int start = 0;
        while(text.startsWith(delimiter, start))
            start += delimiter.length();
        int end = text.indexOf(delimiter, start);
        String rest = end < 0 ? "" : text.substring(end);
        return trim ? rest.trim() : rest;
    }

    public final String stripBrackets(String text)
    {
        // Only text with both brackets changes: "[::1]" gives "::1", while "[::1" stays as it is.
        if(text != null && text.startsWith("[") && text.endsWith("]"))
            return text.substring(1, text.length() - 1);
        return text;
    }

    /** Splits at spaces; a double-quoted part stays whole and loses its quotes. */
    public final String[] splitCommand(String command)
    {
        // A quote flips quoted mode and is dropped, and a space outside quotes ends a part. Runs
        // of spaces give no empty parts, but "" still gives one because it sets any. The command a
        // "b c" "" splits into a, b c and an empty string.
        List<String> parts = new ArrayList<String>();
        StringBuilder part = new StringBuilder();
        boolean quoted = false;
        boolean any = false;
        for(int i = 0; i < command.length(); i++)
        {
            char c = command.charAt(i);
            if(c == '"')
            {
                quoted = !quoted;
                any = true;
            }
            else if(c == ' ' && !quoted)
            {
                if(any)
                    parts.add(part.toString());
                part.setLength(0);
                any = false;
            }
            else
            {
                part.append(c);
                any = true;
            }
        }
        if(any)
            parts.add(part.toString());
        return parts.toArray(new String[0]);
    }

    // ---------------------------------------------------------------- time

    public static long now()
    {
        return System.currentTimeMillis();
    }

    /** The clock VadDetector compares with SystemClock.elapsedRealtime(). */
    public static long nowMillis()
    {
        // Counts from boot, including deep sleep, and is not moved by wall-clock changes, unlike
        // now().
        return SystemClock.elapsedRealtime();
    }

    public static long currentTime()
    {
        return now();
    }

    /**
     * A new formatter is made on each call because a SimpleDateFormat must not be shared between
     * threads. LOCALE keeps the digits ASCII, and the time formats use dashes, not colons, so
     * their results can go into file names.
     */
    public static String dateString()
    {
        return new SimpleDateFormat("yyyy-MM-dd", LOCALE).format(new Date());
    }

    public static String timeString()
    {
        return new SimpleDateFormat("HH-mm-ss", LOCALE).format(new Date());
    }

    public static String dateTimeString()
    {
        return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", LOCALE).format(new Date());
    }

    /**
     * An interrupt ends the sleep early and the interrupt flag is set again, so the caller's loop
     * can still see it.
     */
    public static void sleepMs(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch(InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    public static void sleep(long ms)
    {
        sleepMs(ms);
    }

    /** False when interrupted or the program is exiting. */
    public static boolean pause(int ms)
    {
        // Unlike sleepMs, an interrupt is reported only through the false result; the thread's
        // interrupt flag stays cleared.
        try
        {
            Thread.sleep(ms);
            return !exiting;
        }
        catch(InterruptedException e)
        {
            return false;
        }
    }

    // ---------------------------------------------------------------- random

    public final Random random = new Random();

    /**
     * min is inclusive and max exclusive, and max <= min gives min: (1, 128) gives 1 to 127.
     * sendKey's initializer calls randomBetween, which works because random is declared above it
     * and instance fields are initialized in order.
     */
    public final int randomPort(int min, int max)
    {
        if(max <= min)
            return min;
        return min + random.nextInt(max - min);
    }

    public final int randomRange(int min, int max)
    {
        return randomPort(min, max);
    }

    public final int randomBetween(int min, int max)
    {
        return randomPort(min, max);
    }

    public final int randomSeconds(int min, int max)
    {
        return randomPort(min, max);
    }

    // ---------------------------------------------------------------- files

    public final File file(String path)
    {
        // Relative names resolve against workDir and absolute paths are used as given, so every
        // file helper below accepts both forms.
        File f = new File(path);
        return f.isAbsolute() ? f : new File(workDir, path);
    }

    public final boolean fileExists(String path)
    {
        return file(path).exists();
    }

    public final long fileSize(String path)
    {
        return file(path).length();
    }

    public final boolean deleteFile(String path)
    {
        return file(path).delete();
    }

    public final String readFile(String path)
    {
        // Reads the whole file as UTF-8. A missing or unreadable file gives "", the same result as
        // an empty file.
        try(FileInputStream in = new FileInputStream(file(path)))
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        catch(Exception e)
        {
            return "";
        }
    }

    public final boolean writeFile(String text, String path)
    {
        return writeTextFile(text, path, false);
    }

    public final boolean writeTextFile(String text, String path, boolean append)
    {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        return writeBytes(data, data.length, path, append);
    }

    public final boolean writeBinaryFile(byte[] data, int length, String path)
    {
        return writeBytes(data, length, path, false);
    }

    /**
     * Only the first length bytes of data are written. Failures are logged at level 3 and returned
     * as false, never thrown, so callers must check the result.
     */
    public final boolean writeBytes(byte[] data, int length, String path, boolean append)
    {
        try(FileOutputStream out = new FileOutputStream(file(path), append))
        {
            out.write(data, 0, length);
            return true;
        }
        catch(Exception e)
        {
            logError(3, "write file " + path, e);
            return false;
        }
    }

    /** Waits until the file exists and stops growing, at most the timeout. */
    public final boolean waitForFile(String path, long timeout)
    {
        // Polls every 200 ms and succeeds once two polls in a row see the same size, so a file
        // still being written is not taken too early: sizes 1000, 2000, 2000 return true on the
        // third poll. A missing file reads as -1, which never counts as stable. After the timeout,
        // only existence is reported.
        long start = now();
        long lastSize = -1;
        while(now() - start < timeout)
        {
            long size = fileExists(path) ? fileSize(path) : -1;
            if(size >= 0 && size == lastSize)
                return true;
            lastSize = size;
            sleepMs(200);
        }
        return fileExists(path);
    }

    public final String fileName(String path)
    {
        return file(path).getName();
    }

    public final String shortName(String path)
    {
        String name = fileName(path);
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that starts with a dot, such as ".wav", whole.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public final String changeExtension(String path, String extension)
    {
        // Only a dot after the last slash or backslash counts: ("dir.v1/file", "wav") gives
        // "dir.v1/file.wav", and ("a/b.mp4", "wav") gives "a/b.wav".
        int dot = path.lastIndexOf('.');
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return (dot > slash ? path.substring(0, dot) : path) + "." + extension;
    }

    // ---------------------------------------------------------------- stored ints

    public final int getStoredInt(String name, int defaultValue)
    {
        // Values live in the app's private preferences named engine. putStoredInt uses apply,
        // which writes to disk in the background, but a getStoredInt in the same process sees the
        // new value at once.
        return context.getSharedPreferences("engine", Context.MODE_PRIVATE).getInt(name, defaultValue);
    }

    public final void putStoredInt(String name, int value)
    {
        context.getSharedPreferences("engine", Context.MODE_PRIVATE).edit().putInt(name, value).apply();
    }

    // ---------------------------------------------------------------- processes

    public final boolean isProcessAlive(Process process)
    {
        return process != null && process.isAlive();
    }

    public final void destroyProcess(Process process, boolean force)
    {
        if(process == null)
            return;
        if(force)
            process.destroyForcibly();
        else
            process.destroy();
    }

    /** Ends this program's own child processes whose command has that name. */
    public final void killProcessByName(String name)
    {
        // Only direct children of this process are checked, by the file name of their executable.
        // A child whose command is unknown gives "" and never matches a non-empty name.
        ProcessHandle.current().children().forEach(child -> {
            String command = child.info().command().orElse("");
            if(new File(command).getName().equals(name))
                child.destroyForcibly();
        });
    }

    // ---------------------------------------------------------------- context and states

    public final String getConfig(int key)
    {
        return settings.get(key);
    }

    public final Context getContext()
    {
        return context;
    }

    public final String getAppTitle()
    {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    /**
     * Any name other than "active" or "hold" counts as not in a call for isActive, isHolding and
     * inCall.
     */
    public final void setState(String name, String reason)
    {
        state = name;
        stateReason = reason;
        log(5, "EVENT,state " + name + " (" + reason + ")");
    }

    public final void setActiveState(String reason)
    {
        setState("active", reason);
    }

    public final void setHoldState(String reason)
    {
        setState("hold", reason);
    }

    public final void setIdleState(String reason)
    {
        setState("idle", reason);
    }

    /** The NAT check's state; the call state stays as it is. */
    public final void setNatState(String reason)
    {
        natState = reason;
        log(5, "EVENT,nat state " + reason);
    }

    public final boolean isActive()
    {
        return state.equals("active");
    }

    public final boolean isHolding()
    {
        return state.equals("hold");
    }

    public final boolean inCall()
    {
        return isActive() || isHolding();
    }

    public final void setConnectionState(boolean connected)
    {
        this.connected = connected;
        log(5, "EVENT,connection state " + boolString(connected));
    }

    // ---------------------------------------------------------------- network

    public String localAddress = "";
    public int localAddressRequests = 0;
    public int localPort = 0;
    public int localPortAlt = 0;
    public int localSipPort = 5060;
    /**
     * Nonzero makes resolveServer resolve hosts with dnsjava (resolveHostAlternative) instead of
     * the system resolver and hostCache.
     */
    public int dnsMode = 0;
    public String regionCode = "";
    public boolean restrictedMode = false;
    public boolean keepConnection = true;
    public boolean notifyReconnect = true;
    public boolean quietErrors = false;
    public int allowMultiple = 0;
    public int networkUnreachable = 0;
    public long lastReconnect = 0L;
    public long lastReceiveTime = 0L;
    public long lastSendErrorTime = 0L;
    public long lastInitTime = 0L;
    public int pendingRequests = 0;
    public int sendState = 0;
    public int tlsFailScore = 0;
    public boolean registered = false;
    public boolean registering = false;
    public int registerState = 0;

    /**
     * Filled by resolveHost and read by resolveIp. resetHost removes single names and reconnectAll
     * clears it all. Every access locks the map itself.
     */
    public final HashMap<String, String> hostCache = new HashMap<String, String>();
    /** The address each server name other than the SIP engine's is used at, set by setServerAddress. */
    public final HashMap<String, String> serverAddresses = new HashMap<String, String>();

    /** host:port, with an IPv6 host in brackets. */
    public final String formatAddress(String host, int port)
    {
        if(host != null && host.indexOf(':') >= 0 && !host.startsWith("["))
            host = "[" + host + "]";
        return host + ":" + intToString(port);
    }

    public final String formatAddr(String host, int port)
    {
        return formatAddress(host, port);
    }

    /** The host[:port] part of host:port, [v6]:port or a URL. */
    public final String authority(String address)
    {
        String text = address.trim();
        int scheme = text.indexOf("://");
        if(scheme >= 0)
            text = text.substring(scheme + 3);
        int slash = text.indexOf('/');
        return slash >= 0 ? text.substring(0, slash) : text;
    }

    /** The host of host:port, [v6]:port or a URL. */
    public final String hostOnly(String address)
    {
        // After the bracket case, a single colon separates a port, while two or more mean a bare
        // IPv6 address that is returned whole. "host:5060" gives "host", "[::1]:5060" gives "::1",
        // and "fe80::1" stays as it is.
        if(address == null)
            return "";
        String text = authority(address);
        if(text.startsWith("["))
        {
            int end = text.indexOf(']');
            return end > 0 ? text.substring(1, end) : text;
        }
        int colon = text.indexOf(':');
        if(colon >= 0 && colon == text.lastIndexOf(':'))
            return text.substring(0, colon);
        return text;
    }

    public final String getHost(String address)
    {
        return hostOnly(address);
    }

    /** The port of host:port, [v6]:port or a URL, else the default. */
    public final int getPort(String address, int defaultPort)
    {
        // There is no port when there is no colon, when the last colon lies inside brackets, or
        // when unbracketed text has more than one colon. "[::1]:5080" gives 5080, while "[::1]"
        // and "::1" give the default, and so does "a:x", through parseInt.
        if(address == null)
            return defaultPort;
        String text = authority(address);
        int close = text.lastIndexOf(']');
        int colon = text.lastIndexOf(':');
        if(colon < 0 || colon < close || (close < 0 && colon != text.indexOf(':')))
            return defaultPort;
        return parseInt(text.substring(colon + 1), defaultPort);
    }

    public final int resolveHostPort(String address, int defaultPort)
    {
        return getPort(address, defaultPort);
    }

    /** The preferred host when set, else the host of the address. */
    public final String pickHost(String preferred, String address)
    {
        return preferred != null && preferred.length() > 0 ? preferred : hostOnly(address);
    }

    /** The preferred port when above 0, else the address's port, else 0. */
    public final int findPort(int preferred, String address)
    {
        return preferred > 0 ? preferred : getPort(address, 0);
    }

    public final String ipOf(InetAddress address)
    {
        return address == null ? "" : address.getHostAddress();
    }

    public final String hostOf(InetSocketAddress address)
    {
        return address == null ? "" : address.getHostString();
    }

    /** The address part of an answer: the text up to the first character that no address holds. */
    public final String getIpPart(String text, int minLength)
    {
        if(text == null)
            return "";
        int end = 0;
        while(end < text.length() && "0123456789abcdefABCDEF.:[]".indexOf(text.charAt(end)) >= 0)
            end++;
        return stripBrackets(text.substring(0, end));
    }

    public final boolean isValidIp(String text)
    {
        return isIpAddress(text);
    }

    public final boolean isIpAddress(String text)
    {
        if(text == null || text.length() < 2)
            return false;
        text = stripBrackets(text);
        if(text.indexOf(':') >= 0)
            return text.matches("[0-9a-fA-F:.]+");
        String[] parts = text.split("\\.", -1);
        if(parts.length != 4)
            return false;
        for(String part : parts)
        {
            if(part.length() < 1 || part.length() > 3 || parseInt(part, 256) > 255 || !part.matches("[0-9]+"))
                return false;
        }
        return true;
    }

    /** A host name, or any host followed by a port: the text that NatChecker splits into host and port. */
    public final boolean isHostName(String text)
    {
        String host = hostOnly(text);
        return host.length() > 0 && (!isIpAddress(host) || getPort(text, -1) >= 0) && host.matches("[A-Za-z0-9.:-]+");
    }

    public final boolean isValidAddress(String text)
    {
        String host = hostOnly(text);
        return isIpAddress(host) || isHostName(host);
    }

    public final int[] ipv4(String ip)
    {
        // Returns null for IPv6 text and for anything that is not a valid address, so isPrivate
        // and isReserved can branch on null.
        if(!isIpAddress(ip) || ip.indexOf(':') >= 0)
            return null;
        String[] parts = ip.split("\\.");
        return new int[] { parseInt(parts[0], 0), parseInt(parts[1], 0), parseInt(parts[2], 0), parseInt(parts[3], 0) };
    }

    /** RFC 1918 ranges. */
    public final boolean isPrivate(String ip)
    {
        int[] b = ipv4(ip);
        if(b == null)
            return false;
        return b[0] == 10 || (b[0] == 172 && b[1] >= 16 && b[1] <= 31) || (b[0] == 192 && b[1] == 168);
    }

    /** Loopback, link-local, multicast, 0/8, 100.64/10, 240/4 and other addresses that are never public. */
    public final boolean isReserved(String ip)
    {
        // Text that is not IPv4 is checked as IPv6 by its prefix. For IPv4, b[0] >= 224 covers
        // both multicast and 240/4, and 100.64/10 is 100.64 to 100.127 in the second byte.
        int[] b = ipv4(ip);
        if(b == null)
        {
            String v6 = stripBrackets(ip).toLowerCase(LOCALE);
            return v6.equals("::1") || v6.equals("::") || v6.startsWith("fe80") || v6.startsWith("ff") || v6.startsWith("fc") || v6.startsWith("fd");
        }
        return b[0] == 0 || b[0] == 127 || (b[0] == 169 && b[1] == 254) || b[0] >= 224 || (b[0] == 100 && b[1] >= 64 && b[1] <= 127);
    }

    /** The system resolver with a cache that forced bypasses; "" when it fails. */
    public final String resolveHost(String name)
    {
        return resolveHost(name, false, 0);
    }

    /**
     * An IP literal comes back without a lookup or a cache entry. Otherwise a cached address is
     * returned unless forced is set. A successful lookup always refreshes the cache, while a
     * failure is logged, gives "" and leaves any old entry in place.
     */
    public final String resolveHost(String name, boolean forced, int mode)
    {
        if(name == null || name.length() < 1)
            return "";
        if(isIpAddress(name))
            return stripBrackets(name);
        synchronized(hostCache)
        {
            String cached = hostCache.get(name);
            if(!forced && cached != null)
                return cached;
        }
        // The cache lock is not held during the lookup, so a slow DNS query does not block other
        // callers of the cache.
        try
        {
            String ip = InetAddress.getByName(name).getHostAddress();
            synchronized(hostCache)
            {
                hostCache.put(name, ip);
            }
            return ip;
        }
        catch(Exception e)
        {
            log(3, "EVENT,cannot resolve " + name + " " + e);
            return "";
        }
    }

    /**
     * The next resolveHost of this name then does a real lookup.
     */
    public final void resetHost(String name)
    {
        synchronized(hostCache)
        {
            hostCache.remove(name);
        }
    }

    /** A new address for a host name, "" for an IP or when it stays the same. */
    public final String resolveIp(String host)
    {
        if(host == null || isIpAddress(host))
            return "";
        String old;
        synchronized(hostCache)
        {
            old = hostCache.get(host);
        }
        String ip = resolveHost(host, true, 0);
        return ip.equals(old) ? "" : ip;
    }

    /** The records of one type for name through dnsjava's resolver; forced skips its cache. */
    public final Record[] lookupRecords(String name, int type, boolean forced)
    {
        // A query that fails (run returns null) and any exception both give an empty array, so
        // callers can loop over the result without a null check.
        try
        {
            Lookup lookup = new Lookup(name, type);
            if(forced)
                lookup.setCache(null);
            Record[] records = lookup.run();
            if(records == null)
                log(3, "EVENT,dns lookup failed for " + name + ": " + lookup.getErrorString());
            return records == null ? new Record[0] : records;
        }
        catch(Exception e)
        {
            log(3, "EVENT,dns lookup failed for " + name + " " + e);
            return new Record[0];
        }
    }

    /** The A record of name through dnsjava's resolver; "" when it fails. */
    public final String resolveHostAlternative(String name, boolean forced, int mode)
    {
        // Only the first A record is used when there are several.
        if(name == null || name.length() < 1)
            return "";
        if(isIpAddress(name))
            return stripBrackets(name);
        Record[] records = lookupRecords(name, Type.A, forced);
        return records.length < 1 ? "" : ((ARecord) records[0]).getAddress().getHostAddress();
    }

    /** "host:port" of the best SRV record of name (lowest priority, then highest weight); "" when none. */
    public final String resolveSrv(String name, boolean forced, int mode)
    {
        if(name == null || name.length() < 1)
            return "";
        // With records of (priority 10, weight 50) and (10, 80), the second is kept, and (5, 1)
        // would beat both. toString(true) omits the trailing dot, so target sip.example.test on
        // port 5080 gives "sip.example.test:5080".
        SRVRecord best = null;
        for(Record record : lookupRecords(name, Type.SRV, forced))
        {
            SRVRecord srv = (SRVRecord) record;
            if(best == null || srv.getPriority() < best.getPriority() || (srv.getPriority() == best.getPriority() && srv.getWeight() > best.getWeight()))
                best = srv;
        }
        return best == null ? "" : formatAddress(best.getTarget().toString(true), best.getPort());
    }

    /** 1 for an SRV lookup, else 0 (an A lookup). */
    public final int parseLookupType(String text)
    {
        return text != null && text.equalsIgnoreCase("srv") ? 1 : 0;
    }

    /** The address of server name as "ip:port" (or "ip" with no port), through SRV for type 1; "" when it fails. */
    public final String resolveServer(String name, int port, int type, boolean forced)
    {
        String host = hostOnly(name);
        port = findPort(port, name);
        if(type == 1)
        {
            String srv = resolveSrv(host, forced, 0);
            if(srv.length() < 1)
                return "";
            host = hostOnly(srv);
            port = getPort(srv, port);
        }
        // dnsMode chooses the resolver. The system path may answer from hostCache unless forced is
        // set.
        String ip = dnsMode != 0 ? resolveHostAlternative(host, forced, 0) : resolveHost(host, forced, 0);
        if(ip.length() < 1)
            return "";
        return port > 0 ? formatAddress(ip, port) : ip;
    }

    /** The address server name is used at: the SIP engine's for its server, else the one set for name. */
    public final String getServerAddress(String name, boolean resolve)
    {
        // The map is read under its own lock. When nothing is stored and resolve is set, a plain A
        // lookup of the name is done, and its result is returned but not stored.
        String address;
        synchronized(serverAddresses)
        {
            address = isServerInUse(name) ? sipEngine.serverAddress : serverAddresses.get(name);
        }
        if((address == null || address.length() < 1) && resolve)
            address = resolveServer(name, 0, 0, false);
        return address == null ? "" : address;
    }

    /** Hands the address of server name to the SIP engine when that uses the server, else keeps it for name. */
    public final void setServerAddress(String name, String address, boolean changed)
    {
        // Uses the same lock as getServerAddress, so a reader sees either the old address or the
        // new one, in whichever of the two places isServerInUse selects.
        synchronized(serverAddresses)
        {
            if(isServerInUse(name))
                sipEngine.serverAddress = address;
            else
                serverAddresses.put(name, address);
        }
        // a changed address is looked up anew by the next resolveHost of the name
        if(changed)
            resetHost(hostOnly(name));
    }

    /** True when name is the SIP engine's server or the configured one (5343). */
    public final boolean isServerInUse(String name)
    {
        // Only the host is compared, case-insensitively, so ports and URL parts do not matter. An
        // empty host never matches.
        String host = hostOnly(name);
        return host.length() > 0 && (host.equalsIgnoreCase(sipEngine.host) || host.equalsIgnoreCase(hostOnly(getConfig(5343))));
    }

    /** Forgets the resolved hosts and marks the connection down, so the transports connect anew. */
    public final void resetConnections()
    {
        // The cache is cleared before the connection is marked down, so the reconnect that follows
        // resolves names anew.
        reconnectAll();
        setConnectionState(false);
    }

    /** Forgets the resolved names, so the next connection attempts resolve them again. */
    public final void reconnectAll()
    {
        // Only the name cache is cleared here; the connection state stays as it is.
        synchronized(hostCache)
        {
            hostCache.clear();
        }
        log(4, "EVENT,reconnect all");
    }

    public final boolean canReconnect()
    {
        return !stopping && !exiting;
    }

    /** The SIP server and its last host are trusted. */
    public final boolean isTrusted(String address)
    {
        // An empty host makes getSessionId return 0, which is false here. Every host other than
        // the SIP server and its last host maps to 3 or more.
        int id = getSessionId(hostOnly(address), 0);
        return id == 1 || id == 2;
    }

    /** An IP may stand as the TLS server name when the SIP server is configured by it. */
    public final boolean isAllowedIpHost(String ip)
    {
        return ip.equals(hostOnly(sipEngine.serverAddress));
    }

    /** The name the SIP server's certificate is checked against: its configured address, else its host. */
    public final String getTlsServerName(int port, boolean forced)
    {
        // port and forced do not change the result. An empty serverAddress falls back to
        // sipEngine.host.
        String name = hostOnly(sipEngine.serverAddress);
        return name.length() > 0 ? name : sipEngine.host;
    }

    /** 1 for the SIP server, 2 for its last host, else a stable number from the host; current when no host is given. */
    public final int getSessionId(String host, int current)
    {
        // Other hosts get 3 plus the low 16 bits of the lowercased name's hashCode, so their ids
        // run from 3 to 65538. String.hashCode is fixed by the language, so a name keeps its id
        // across runs, and two names can share one.
        if(host == null || host.length() < 1)
            return current;
        if(host.equalsIgnoreCase(sipEngine.host))
            return 1;
        if(host.equalsIgnoreCase(sipEngine.lastHost))
            return 2;
        return 3 + (host.toLowerCase(LOCALE).hashCode() & 0xffff);
    }

    /** The active network: 0 none or unknown, 1 Wi-Fi, 2 mobile, 3 another (ethernet, VPN...). */
    public final int getConnectionType()
    {
        // Wi-Fi is tested before cellular, so a network that reports both counts as 1. Missing
        // capabilities, or any exception such as a missing permission, give 0.
        try
        {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
            if(capabilities == null)
                return 0;
            if(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                return 1;
            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? 2 : 3;
        }
        catch(Exception e)
        {
            return 0;
        }
    }

    public final boolean isNetworkUnknown()
    {
        return getConnectionType() == 0;
    }

    public final String getLocalAddress()
    {
        // Falls back to the loopback address while nothing has been detected.
        return localAddress.length() > 0 ? localAddress : "127.0.0.1";
    }

    /** The configured SIP server address (5343), else the SIP engine's host. */
    public final String sipServer()
    {
        String server = getConfig(5343);
        return server.length() > 0 ? server : sipEngine.host;
    }

    /** The local address of a UDP socket connected toward the configured server; "" when there is none. */
    public final String lookupLocalAddress()
    {
        // Connecting a UDP socket sends no packet: it only makes the system pick the route and the
        // local address toward the server, which getLocalAddress then reports. The port is 5060
        // unless the address carries one, and a wildcard answer gives "".
        String server = sipServer();
        String host = hostOnly(server);
        if(host.length() < 1)
            return "";
        try(DatagramSocket socket = new DatagramSocket())
        {
            socket.connect(new InetSocketAddress(host, getPort(server, 5060)));
            InetAddress local = socket.getLocalAddress();
            return local == null || local.isAnyLocalAddress() ? "" : ipOf(local);
        }
        catch(Exception e)
        {
            log(3, "EVENT,no local address toward " + server + " " + e);
            return "";
        }
    }

    /** Keeps the public address (bare or with the port) that NAT detection reports. */
    public final void setExternal(String address)
    {
        // Null, empty and unchanged addresses are ignored, so the level-3 log line appears only
        // when the address changes.
        if(address == null || address.length() < 1 || address.equals(externalAddress))
            return;
        externalAddress = address;
        log(3, "EVENT,public address " + address);
    }

    /**
     * Both socket buffer sizes are fixed at 64 KiB.
     */
    public final int getReceiveBufferSize()
    {
        return 65536;
    }

    public final int getSendBufferSize()
    {
        return 65536;
    }

    // ---------------------------------------------------------------- TLS transport

    public int tlsMode = 0;
    /**
     * Set by downloadTlsCertificate; setupHttps uses it when it is not null.
     */
    public SSLContext sslContext = null;
    public String clientCertPath = "";
    public String keyStoreType = "";
    public String keyStorePassword = "";
    public int validationLevel = 1;
    public String tlsProtocolName = "";
    public int trafficClass = 0;
    public boolean randomizeTrafficClass = false;
    public int tcpNoDelay = 1;
    public String proxyAddress = "";
    public boolean proxyDisabled = false;
    public Proxy systemProxy = null;
    public boolean directFirst = true;
    public String proxyHostSetting = "";
    public int proxyPortSetting = 0;
    public String authHeader = "";
    public int authRetries = 0;
    public String userName = "";
    public String password = "";
    /** The key of the tunnel data this side sends (1 to 127). */
    public byte sendKey = (byte) randomBetween(1, 128);
    /** A masked separator: '.' (or separatorByte), a mask byte, then the mask XOR each of the four separator masks. */
    public byte separatorByte = 46;
    public byte separatorMask1 = 'D';
    public byte separatorMask2 = 'a';
    public byte separatorMask3 = '6';
    public byte separatorMask4 = 'A';

    /** Host names of HTTPS connections are no longer checked. */
    public final void relaxCertificateChecks()
    {
        // Sets the process-wide default, so every HttpsURLConnection created later accepts any
        // host name, not only those made through this object.
        HttpsURLConnection.setDefaultHostnameVerifier((name, session) -> true);
    }

    /** Appends src after offset in dst and returns the new length; the key XOR is done by the caller. */
    public final int decode(byte[] dst, int offset, byte[] src, int length)
    {
        // dst must have room for offset + length bytes, or arraycopy throws
        // IndexOutOfBoundsException. Example: offset 10 and length 5 return 15, the offset for the
        // next append.
        System.arraycopy(src, 0, dst, offset, length);
        return offset + length;
    }

    /**
     * A key packet: the key byte (less the key offset, 7 when it is at most 1, when withOffset), a zero,
     * "KEY", '3' when sent with the offset else '1', and '?' when the other side is asked for its key.
     */
    public final int buildKeyPacket(byte[] buffer, byte key, boolean withOffset, boolean askKey)
    {
        // With withOffset set, key 20 is stored as 13 when keyOffset is 0 or 1 (20 - 7), and as 15
        // when keyOffset is 5. The byte arithmetic wraps, so key 3 becomes -4. buffer needs at
        // least 7 bytes.
        buffer[0] = withOffset ? (byte) (key - (keyOffset <= 1 ? 7 : keyOffset)) : key;
        System.arraycopy(toBytes("\0KEY" + (withOffset ? "3" : "1") + (askKey ? "?" : ".")), 0, buffer, 1, 6);
        return 7;
    }

    /** 0 when the data is no key packet, 3 when its key was sent with the key offset, else 1. */
    public final int detectKeyPacket(byte[] data, int length)
    {
        // Bytes 1 to 4 must be "\0KEY", and byte 5 decides the result; byte 0 and byte 6 are not
        // checked. A packet built with withOffset gives 3, one built without gives 1.
        if(length < 7 || !bytesToString(data, 1, 4).equals("\0KEY"))
            return 0;
        return data[5] == '3' ? 3 : 1;
    }

    /** The Proxy-Authorization header line answering a Digest challenge (RFC 2617) for the CONNECT to the SIP server. */
    public final String digestAuth(String challenge, String password, String user)
    {
        HashMap<String, String> params = new HashMap<String, String>();
        // Picks name=value and name="value" pairs in any order. Names are lowercased, quoted
        // values lose their quotes, and a later duplicate name overwrites an earlier one. Without
        // a nonce the result is "".
        Matcher matcher = Pattern.compile("([\\w-]+)=(\"([^\"]*)\"|[^\\s,]+)").matcher(challenge);
        while(matcher.find())
            params.put(matcher.group(1).toLowerCase(LOCALE), matcher.group(3) != null ? matcher.group(3) : matcher.group(2));
        String realm = params.containsKey("realm") ? params.get("realm") : "";
        String nonce = params.get("nonce");
        if(nonce == null)
            return "";
        String uri = formatAddress(sipEngine.host, localPort);
        String cnonce = Long.toHexString(random.nextLong());
        String algorithm = params.containsKey("algorithm") ? params.get("algorithm") : "";
        // HA1 is MD5(user:realm:password). For MD5-sess it is hashed again with the nonce and the
        // random hex cnonce.
        String ha1 = md5Hex(user + ":" + realm + ":" + password);
        if(algorithm.equalsIgnoreCase("MD5-sess"))
            ha1 = md5Hex(ha1 + ":" + nonce + ":" + cnonce);
        boolean qop = params.containsKey("qop") && params.get("qop").contains("auth");
        // With qop auth, response = MD5(HA1:nonce:00000001:cnonce:auth:HA2); without it,
        // MD5(HA1:nonce:HA2). HA2 is MD5 of "CONNECT:" plus the SIP host and localPort, the same
        // uri the header sends back.
        String response = md5Hex(ha1 + ":" + nonce + ":" + (qop ? "00000001:" + cnonce + ":auth:" : "") + md5Hex("CONNECT:" + uri));
        return "Proxy-Authorization: Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri
                + "\", response=\"" + response + "\"" + (algorithm.length() > 0 ? ", algorithm=" + algorithm : "")
                + (params.containsKey("opaque") ? ", opaque=\"" + params.get("opaque") + "\"" : "")
                + (qop ? ", qop=auth, nc=00000001, cnonce=\"" + cnonce + "\"" : "");
    }

    private static String md5Hex(String text)
    {
        try
        {
            // Signum 1 makes BigInteger read the digest as a positive number, and %032x pads with
            // leading zeros, so the result always has 32 lowercase hex digits.
            return String.format(LOCALE, "%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(toBytes(text))));
        }
        catch(Exception e)
        {
            return "";
        }
    }

    /** The Proxy-Authorization header line answering a Basic challenge (RFC 2617). */
    public final String basicAuth(String challenge, String password, String user)
    {
        // The challenge is not parsed. user:password is encoded from its ISO-8859-1 bytes, and
        // NO_WRAP keeps line breaks out of the header.
        return "Proxy-Authorization: Basic " + Base64.encodeToString(toBytes(user + ":" + password), Base64.NO_WRAP);
    }

    // ---------------------------------------------------------------- NAT detection

    public NatChecker natThread = null;
    public long natStartTime = 0L;
    public int natStatus = 0;
    public int natMatch = 0;
    public int natPhase = 0;
    public String natPublicIp = "";
    public int natPublicPort = 0;
    public String stunServer = "";
    public String stunExternalIp = "";
    public int stunExternalPort = 0;
    /**
     * The Example prints these through formatAddress after the NAT task has run.
     */
    public String externalIp = "";
    public int externalPort = 0;
    public boolean abortNat = false;
    public boolean accessDenied = false;
    public int activePort = 0;
    public int savedPort = 0;
    public int mappedPort = 0;
    public boolean useFixedPort = false;
    public boolean useHighPortRange = false;
    public int missedCount = 0;
    public long nextTime = 0L;
    public long lastPacketTime = 0L;
    public int serverYear = 0;
    public int serverMonth = 0;
    public Mediaench mediaench = null;
    public int mediaenchTimeout = 10000;
    public String externalAddress = "";

    public static byte[] buildProbe(String text)
    {
        return toBytes(text);
    }

    public final String decryptPayload(String text)
    {
        return text;
    }

    /** True while mediaenchMode is on and the helper, once made, has loaded. */
    public final boolean canUseMediaench()
    {
        // With mediaenchMode above 0, a helper that has not been made yet still counts as usable.
        return mediaenchMode > 0 && (mediaench == null || mediaench.c > 0);
    }

    // ---------------------------------------------------------------- recording upload

    public long lastUploadTime = 0L;
    public int uploadRetry = 0;
    public String pendingUploads = "";
    public String tlsProtocols = "";
    public String recordUploadUrl = "";
    public String httpUploadUrl = "";
    public int httpUploadMode = 0;
    /** Set by the user to let a failing https upload be retried over plain http. */
    public boolean httpUploadFallback = false;
    public int recordKeepMode = 0;
    public String lastRecordingFile = "";

    /**
     * A SecurityException, a null name or an empty name is caught and reported as false instead of
     * being thrown.
     */
    public static boolean setSystemProperty(String name, String value)
    {
        try
        {
            System.setProperty(name, value);
            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }

    /** HTTPS connections use sslContext when set, else TrustAllCertificates. */
    public final void setupHttps()
    {
        // Sets the process-wide default socket factory, so it applies to every later
        // HttpsURLConnection. httpRequest calls this before each https URL, which picks up an
        // sslContext set in between. Errors are logged and the previous default stays.
        try
        {
            SSLContext context = sslContext;
            if(context == null)
            {
                context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[] { new TrustAllCertificates() }, null);
            }
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        }
        catch(Exception e)
        {
            logError(3, "setup https", e);
        }
    }

    // ---------------------------------------------------------------- tasks

    public String pendingLookups = "";
    public String pendingServerLookups = "";
    public int pendingALookups = 0;
    public int pendingSrvLookups = 0;
    public int aLookupDone = 0;
    public int srvLookupDone = 0;
    public String lastAHost = "";
    public String lastAResult = "";
    public String lastSrvHost = "";
    public String lastSrvResult = "";
    public String resolvedServers = "";
    public long lastRestartTime = 0L;
    public long restartCount = 0L;
    public String contactsToCheck = "";
    public String contactRequest = "";
    public boolean contactNotify = true;
    public String existingContacts = "";
    public String missingContacts = "";
    public Worker currentFileTask = null;
    public String pendingFiles = "";
    public boolean ringDisabled = false;
    public Process protectedProcess = null;

    public final void commonInit2()
    {
        // Starts the NAT checker once per instance; later calls do nothing while natThread is set.
        if(natThread == null)
        {
            natThread = new NatChecker(this);
            natThread.start();
        }
    }

    public final LicenseServer licenseServer = new LicenseServer();

    /** Asks the licence server about the key; a refused key shows the licence error. */
    public final void checkLicense(String key)
    {
        // Only a refusal is reported; the key itself is not kept here.
        if(!licenseServer.check(key))
            showLicenseError();
    }

    /** A key the user typed in is checked like any other. */
    public final void userLicenseKeyInput(String key)
    {
        checkLicense(key);
    }

    /** Shows the licence error to the user (a Toast on the main thread) and to the app. */
    public final void showLicenseError()
    {
        // The notification is sent at once on the calling thread. The Toast is posted to the main
        // Looper so that this method can be called from a worker thread, which has no Looper of
        // its own.
        final String text = "License check failed: the key was refused";
        sendNotification("ERROR," + text);
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text, Toast.LENGTH_LONG).show());
    }

    /** Sets regionCode from the device's country (network, SIM, then locale) when unset or forced. */
    public final void checkGeo(boolean forced)
    {
        // The first non-empty country among network, SIM and locale wins and is lowercased with
        // LOCALE, so "DE" becomes "de". If all are empty, regionCode keeps its old value.
        if(regionCode.length() > 0 && !forced)
            return;
        String country = "";
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if(telephony != null)
        {
            country = telephony.getNetworkCountryIso();
            if(country == null || country.length() < 1)
                country = telephony.getSimCountryIso();
        }
        if(country == null || country.length() < 1)
            country = Locale.getDefault().getCountry();
        if(country != null && country.length() > 0)
        {
            regionCode = country.toLowerCase(LOCALE);
            log(4, "EVENT,region " + regionCode);
        }
    }

    /** Fetches the SIP server's certificate over TLS and sets sslContext to one that trusts it. */
    public final void downloadTlsCertificate(boolean forced)
    {
        // Returns at once if sslContext is set and forced is not. Two steps: a handshake that
        // accepts any chain collects the server's certificates, using port 5061 unless the address
        // has one and 10 s connect and read timeouts. Then a new sslContext is built that accepts
        // chains ending in one of them. Any failure is logged and leaves sslContext unchanged.
        if(sslContext != null && !forced)
            return;
        String server = sipServer();
        String host = hostOnly(server);
        if(host.length() < 1)
            return;
        try
        {
            // the certificate is not known yet, so this one handshake accepts whatever the server shows
            X509TrustManager any = new X509TrustManager()
            {
                public void checkClientTrusted(X509Certificate[] chain, String authType) { }
                public void checkServerTrusted(X509Certificate[] chain, String authType) { }
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            };
            SSLContext fetch = SSLContext.getInstance("TLS");
            fetch.init(null, new TrustManager[] { any }, null);
            Certificate[] chain;
            try(SSLSocket socket = (SSLSocket) fetch.getSocketFactory().createSocket())
            {
                socket.connect(new InetSocketAddress(host, getPort(server, 5061)), 10000);
                socket.setSoTimeout(10000);
                socket.startHandshake();
                chain = socket.getSession().getPeerCertificates();
            }
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) initializes an empty in-memory store; entries cannot be added
            // before it.
            store.load(null, null);
            // Each certificate of the chain becomes an entry named server0, server1 and so on.
            for(int i = 0; i < chain.length; i++)
                store.setCertificateEntry("server" + i, chain[i]);
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(store);
            SSLContext trusting = SSLContext.getInstance("TLS");
            trusting.init(null, factory.getTrustManagers(), null);
            sslContext = trusting;
            log(3, "EVENT,tls certificate of " + server + " trusted");
        }
        catch(Exception e)
        {
            logError(3, "tls certificate download from " + server, e);
        }
    }

    /** GET, or POST when data is given; the answer's body, or "" on failure. */
    public final String httpRequest(String url, String data)
    {
        // Connect timeout 10 s and read timeout 20 s. Data turns the request into a form POST,
        // otherwise it is a GET. A status of 400 or more makes getInputStream throw, so an error
        // reply gives "", the same as a network failure.
        try
        {
            if(url.startsWith("https"))
                setupHttps();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            if(data != null && data.length() > 0)
            {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try(OutputStream out = connection.getOutputStream())
                {
                    out.write(data.getBytes(StandardCharsets.UTF_8));
                }
            }
            try(InputStream in = connection.getInputStream())
            {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        catch(Exception e)
        {
            log(3, "EVENT,http request failed " + url + " " + e);
            return "";
        }
    }

    /** Sends contactsToCheck with the request (the server's URL); the answer holds "name:..." entries. */
    public final String requestServerContacts(String request)
    {
        // URLEncoder encodes commas and turns spaces into '+', so the whole list arrives as the
        // single form field contacts. The URL is kept in contactRequest before the request is
        // sent.
        contactRequest = request;
        return httpRequest(request, "contacts=" + URLEncoder.encode(contactsToCheck, StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- video

    public MediaChannel videoEndpoint = null;
    public MediaChannel recordingEndpoint = null;
    public String videoSessionId = "";
    public String sendCodec = "H264";
    public String receiveCodec = "H264";
    public int mediaHandler = 0;
    public int mediaHandlerOption = 0;
    public int captureType = 0;
    public int deviceMode = 0;
    public String videoDeviceName = "";
    public String videoInputOverride = "";
    public String customFfmpegCmd = "";
    public String customFfmpegCmdX11 = "";
    public String levelOverride = "";
    public String profileOverride = "";
    public String pixelFormatOverride = "";
    public String h264Profile = "";
    public String h264PixelFormat = "";
    public String h264Level = "";
    public String h264Extra = "";
    public int gopSize = -1;
    public int videoWidth = 0;
    public int videoHeight = 0;
    public String rtpTargetHost = "127.0.0.1";
    public int rtpTargetPort = 0;
    public int rtpPort = 0;
    public int rtpDefaultPort = 0;
    public int reservedPort = 0;
    public String remotePeer = "";
    public String remoteSdpFile = "video_play.sdp";
    public int defaultPlayType = 2;
    public int autoPosition = 1;
    public int windowBorder = 1;
    public boolean recordingActive = false;
    public boolean playbackActive = false;
    public boolean previewActive = false;
    public boolean previewStreamActive = false;
    public Object ffmpegLock = new Object();
    public Process ffmpegProcess = null;
    public BufferedReader ffmpegOut = null;
    public BufferedReader ffmpegErr = null;
    public int ffmpegState = 0;
    public boolean ffmpegQuitSent = false;
    public boolean ffmpegForceKill = false;
    public boolean ffplayForceKill = false;
    public String playCmd = "";
    public String playTitle = "";
    public String playWindowTitle = "";
    public Process playProcess = null;
    public BufferedReader playOut = null;
    public BufferedReader playErr = null;
    public int playState = 0;
    public boolean playQuitSent = false;
    public int playPort = 0;
    public int playLeft = -1;
    public int playTop = -1;
    public int playWidth = 0;
    public int playHeight = 0;
    public String previewCmd = "";
    public String previewTitle = "";
    public String previewWindowTitle = "";
    public Process previewProcess = null;
    public BufferedReader previewOut = null;
    public BufferedReader previewErr = null;
    public int previewState = 0;
    public boolean previewQuitSent = false;
    public int previewPort = 0;
    public int previewLeft = -1;
    public int previewTop = -1;
    public int previewWidth = -1;
    public int previewHeight = -1;
    public String previewStreamCmd = "";
    public String previewStreamTitle = "";
    public String previewStreamWindowTitle = "";
    public Process previewStreamProcess = null;
    public BufferedReader previewStreamOut = null;
    public BufferedReader previewStreamErr = null;
    public int previewStreamState = 0;
    public boolean previewStreamQuitSent = false;

    /** The binaries found by getBinaryPath, "" until found. */
    public String ffmpegPath = "";
    /**
     * Both stay "" while a search fails, so getBinaryPath searches again on each call until the
     * binary is found.
     */
    public String ffplayPath = "";
    /** The preset startFfmpeg uses (see getVideoQuality); 0 takes it from the SDP. */
    public int videoQuality = 0;
    /** Codec names by id: -1020 is the first, -1029 the last; -1026 has none. */
    public static final String[] VIDEO_CODECS = { "H264", "MP4V-ES", "H263", "H261", "theora", "VP8", "", "MPV", "VP9", "H265" };

    /**
     * The ffmpeg or ffplay binary: the one in workDir, else the first on the PATH. It is looked up
     * once and kept in ffmpegPath or ffplayPath, again when check is set. Not found gives the bare
     * name.
     */
    public final String getBinaryPath(boolean ffmpeg, boolean check)
    {
        // workDir is searched before the PATH entries, and empty entries are skipped. A failed
        // search stores "" and is logged at level 2 as a warning, which shows at the default
        // logLevel 3.
        String name = ffmpeg ? "ffmpeg" : "ffplay";
        String path = ffmpeg ? ffmpegPath : ffplayPath;
        if(path.length() < 1 || check)
        {
            path = "";
            for(String dir : (workDir + File.pathSeparator + System.getenv("PATH")).split(File.pathSeparator))
            {
                File binary = new File(dir, name);
                if(dir.length() > 0 && binary.isFile() && binary.canExecute())
                {
                    path = binary.getAbsolutePath();
                    break;
                }
            }
            if(ffmpeg)
                ffmpegPath = path;
            else
                ffplayPath = path;
            log(path.length() > 0 ? 5 : 2, (path.length() > 0 ? "EVENT," : "WARNING,") + name + " binary: " + path);
        }
        return path.length() > 0 ? path : name;
    }

    /** Sends the capture devices there are (/dev/video*) as a VIDEO,DEVICES notification. */
    public final void listVideoDevices()
    {
        // Names are sorted and each match gets a trailing comma: video0 and video1 give
        // "VIDEO,DEVICES,/dev/video0,/dev/video1,". If /dev cannot be listed, the notification
        // carries no devices.
        String notification = "VIDEO,DEVICES,";
        String[] names = new File("/dev").list();
        if(names != null)
        {
            Arrays.sort(names);
            for(String name : names)
            {
                if(name.startsWith("video"))
                    notification = notification + "/dev/" + name + ",";
            }
        }
        sendNotification(notification);
    }

    /** The payload type that videoEndpoint's SDP maps to the codec, else its static type, else 96. */
    public final int getPayloadType(String codec)
    {
        // Each rtpmap line is searched for " CODEC/", ignoring case: "a=rtpmap:97 H264/90000"
        // gives 97 for H264. The lines of every media section are searched, not only video.
        MediaChannel channel = videoEndpoint;
        if(channel != null)
        {
            for(String line : channel.mediaInfo.sdp.split("\r?\n"))
            {
                if(line.startsWith("a=rtpmap:") && line.toUpperCase(LOCALE).contains(" " + codec.toUpperCase(LOCALE) + "/"))
                    return parseInt(line.substring(9, line.indexOf(' ')), 96);
            }
        }
        int id = getCodecId(codec);
        // With no mapping, the static RTP types apply: H261 (-1023) is 31, MPV (-1027) is 32, H263
        // (-1022) is 34, and every other codec falls back to 96.
        return id == -1023 ? 31 : id == -1027 ? 32 : id == -1022 ? 34 : 96;
    }

    /** The id of a codec name (see VIDEO_CODECS), 0 when unknown. */
    public final int getCodecId(String codec)
    {
        // Index i maps to -1020 - i, so "h264" gives -1020 and "VP9" gives -1028. The empty name
        // at index 6 is skipped so that an empty codec never matches.
        for(int i = 0; i < VIDEO_CODECS.length; i++)
        {
            if(VIDEO_CODECS[i].length() > 0 && VIDEO_CODECS[i].equalsIgnoreCase(codec))
                return -1020 - i;
        }
        return 0;
    }

    public final String getCodecName(int id)
    {
        // The reverse of getCodecId: -1022 gives "H263", while ids outside -1029 to -1020, and
        // -1026, give "".
        return id <= -1020 && id >= -1029 ? VIDEO_CODECS[-1020 - id] : "";
    }

    /**
     * videoQuality when set, else the smallest preset that holds the width of the SDP's
     * a=framesize (176 gives 1, 320 gives 3, 640 gives 5, 1280 gives 7, 1600 gives 10, 1920 gives
     * 11, 2560 gives 13, wider gives 18), else 0.
     */
    public final int getVideoQuality(MediaChannel channel)
    {
        // Trace for "a=framesize:96 640-480": the text after the space is "640-480", cutAt gives
        // "640", and 640 <= 640 gives 5. A width of 641 gives 7. Without a space the whole value
        // is parsed, because indexOf returns -1.
        if(videoQuality > 0)
            return videoQuality;
        String size = getSdpValue(channel, "a=framesize:");
        int width = parseInt(cutAt(size.substring(size.indexOf(' ') + 1), "-", true), 0);
        int[] widths = { 176, 320, 640, 1280, 1600, 1920, 2560 };
        int[] qualities = { 1, 3, 5, 7, 10, 11, 13 };
        for(int i = 0; i < widths.length; i++)
        {
            if(width > 0 && width <= widths[i])
                return qualities[i];
        }
        return width > 0 ? 18 : 0;
    }

    /** The fmtp profile-level-id of the payload type; when none, "42e01f" if withDefault is set, else "". */
    public final String getProfileLevelId(MediaChannel channel, int payloadType, boolean withDefault)
    {
        // The name is lowercase, as getFmtpValue requires.
        String id = getFmtpValue(channel, payloadType, "profile-level-id");
        return id.length() < 1 && withDefault ? "42e01f" : id;
    }

    /**
     * Reads an H.264 profile-level-id (profile_idc, constraint flags and level_idc, 6 hex digits)
     * into h264Profile, h264PixelFormat, h264Level and h264Extra, the ffmpeg values. Level 1b is
     * level "1" with extra "b", as the command joins them. False for anything else.
     */
    public final boolean parseH264Profile(String id)
    {
        int value;
        try
        {
            value = id.trim().length() == 6 ? Integer.parseInt(id.trim(), 16) : -1;
        }
        catch(Exception e)
        {
            return false;
        }
        // Example "64001f": profile_idc 0x64 = 100 gives high and yuv420p, and level_idc 0x1f = 31
        // gives level "3.1". Text that is not 6 hex digits gives value -1, whose shifted profile
        // -1 matches no profile and returns false.
        int profileIdc = value >> 16;
        int levelIdc = value & 0xff;
        String profile = profileIdc == 66 || profileIdc == 88 ? "baseline" : profileIdc == 77 ? "main" : profileIdc == 100 ? "high" : profileIdc == 110 ? "high10" : profileIdc == 122 ? "high422" : profileIdc == 244 ? "high444" : "";
        if(value < 0 || profile.length() < 1 || levelIdc < 9)
            return false;
        h264Profile = profile;
        h264PixelFormat = profileIdc == 110 ? "yuv420p10le" : profileIdc == 122 ? "yuv422p" : profileIdc == 244 ? "yuv444p" : "yuv420p";
        // level_idc 9, or 11 with constraint_set3 below High, is level 1b
        boolean level1b = levelIdc == 9 || levelIdc == 11 && profileIdc < 100 && (value & 0x1000) != 0;
        // "42f00b" is level 1b: the constraint byte 0xf0 has constraint_set3 (0x1000 in value),
        // profile 66 is below 100, and level_idc is 11. "42e00b" lacks that bit and gives level
        // "1.1".
        h264Level = level1b ? "1" : intToString(levelIdc / 10) + "." + intToString(levelIdc % 10);
        h264Extra = level1b ? "b" : "";
        return true;
    }

    /** The SDP's b=AS in kbit/s, 0 when none. */
    public final int getBandwidth(MediaChannel channel, int payloadType)
    {
        // A b=AS under m=video is preferred over a session-level one, as getSdpValue chooses.
        // payloadType does not change the result.
        return parseInt(getSdpValue(channel, "b=AS:"), 0);
    }

    /** The SDP's a=framerate, whole frames, 0 when none. */
    public final int getFramerate(MediaChannel channel, int payloadType)
    {
        try
        {
            // "29.97" gives 29 because the cast truncates. A missing line gives "", whose parse
            // exception gives 0.
            return (int) Double.parseDouble(getSdpValue(channel, "a=framerate:"));
        }
        catch(Exception e)
        {
            return 0;
        }
    }

    public final String getPacketizationMode(MediaChannel channel, int payloadType)
    {
        return getFmtpValue(channel, payloadType, "packetization-mode");
    }

    /** The a=fmtp parameters of the payload type, "" when none. */
    public final String getFmtp(MediaChannel channel, int payloadType)
    {
        // The prefix includes the payload number and a space, so a request for 9 does not match a
        // line for 97.
        return getSdpValue(channel, "a=fmtp:" + intToString(payloadType) + " ").trim();
    }

    /** One name=value parameter of the payload type's fmtp, "" when none. */
    public final String getFmtpValue(MediaChannel channel, int payloadType, String name)
    {
        // Parameters are split at ';' and only the SDP side is lowercased, so name must be
        // lowercase; the value keeps its case. From "profile-level-id=42E01F;
        // packetization-mode=1", packetization-mode gives "1".
        for(String part : getFmtp(channel, payloadType).split(";"))
        {
            if(part.trim().toLowerCase(LOCALE).startsWith(name + "="))
                return part.trim().substring(name.length() + 1).trim();
        }
        return "";
    }

    /**
     * The rest of the first line of the channel's SDP that starts with prefix: in the video
     * section, else in the session part. "" when none.
     */
    public final String getSdpValue(MediaChannel channel, String prefix)
    {
        // One pass: a match inside an m=video section returns at once, the first match before any
        // m= line is kept as the fallback, and matches in other media sections are ignored. With
        // b=AS:512 at session level and b=AS:256 under m=video, the result is "256".
        String session = "";
        boolean video = false;
        boolean media = false;
        for(String line : channel != null ? channel.mediaInfo.sdp.split("\r?\n") : new String[0])
        {
            if(line.startsWith("m="))
            {
                media = true;
                video = line.startsWith("m=video");
            } else
            if(line.startsWith(prefix) && video)
                return line.substring(prefix.length()).trim();
            else
            if(line.startsWith(prefix) && !media && session.length() < 1)
                session = line.substring(prefix.length()).trim();
        }
        return session;
    }

    /**
     * Writes workDir + filePrefix + remoteSdpFile, which ffplay plays the remote video from: the
     * receiveCodec of the channel (videoEndpoint when null) sent from rtpTargetHost to playPort,
     * else to the channel's RTP port. Nothing is written without a port.
     */
    public final void prepareSdp(MediaChannel channel, String reason)
    {
        // A playPort above 5 takes precedence over the channel's rtpPort, and a port below 6
        // writes nothing after the log line. With playPort 5004 and H264 mapped to 96, the file
        // gets "m=video 5004 RTP/AVP 96" and "a=rtpmap:96 H264/90000", unless mediaInfo supplies
        // its own codec line.
        if(channel == null)
            channel = videoEndpoint;
        int payloadType = getPayloadType(receiveCodec);
        int port = playPort > 5 || channel == null ? playPort : channel.rtpPort;
        String codecLine = channel != null ? channel.mediaInfo.getCodecLine(payloadType) : "";
        if(codecLine.length() < 1)
            codecLine = "a=rtpmap:" + intToString(payloadType) + " " + receiveCodec + "/90000";
        String fmtp = getFmtp(channel, payloadType);
        log(5, "EVENT,prepare sdp (" + reason + ") port: " + intToString(port));
        if(port < 6)
            return;
        // Lines end in CRLF as SDP requires. o= and c= both name rtpTargetHost, and an fmtp line
        // is added only when the source SDP had one for this payload type.
        writeFile("v=0\r\no=- 0 0 IN IP4 " + rtpTargetHost + "\r\ns=" + reason + "\r\nc=IN IP4 " + rtpTargetHost + "\r\nt=0 0\r\nm=video " + intToString(port)
                + " RTP/AVP " + intToString(payloadType) + "\r\n" + codecLine + "\r\n" + (fmtp.length() > 0 ? "a=fmtp:" + intToString(payloadType) + " " + fmtp + "\r\n" : ""), workDir + filePrefix + remoteSdpFile);
    }

    /** The name of a video kind: 2 remote playback, 3 recording, 4 screen recording, 5 preview, 6 preview stream. */
    public final String getVideoTypeName(int type)
    {
        // A kind outside 2 to 6 is returned as its number in text, so unknown kinds stay visible
        // in logs.
        return type == 2 ? "play" : type == 3 ? "record" : type == 4 ? "screen" : type == 5 ? "preview" : type == 6 ? "previewstream" : intToString(type);
    }

}
