/*
 * Uploads a local file to an HTTP or HTTPS address as a multipart form body on its own thread,
 * then reports the outcome and tidies up; audio extensions get their own content types. A
 * constructor records the job on the shared ApiServer and may add it to the pendingUploads retry
 * list. run() then builds the target URL and file name by filling in placeholders, opens a
 * connection through an escalating retry loop, streams a header part, the file bytes and a closing
 * boundary, and reads the response code. The static TLS fields carry the protocol choice from one
 * upload thread to the next. On success the job is removed from pendingUploads, and the final
 * block deletes or keeps the local file according to cleanupMode and the retry settings.
 */
package app.audio;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public final class HttpFileUploadThread extends Thread {
    /**
     * Protocol list that last produced a successful upload. It is static, so later upload threads
     * start with it, and while it is set the retry loop skips its TLS-switch step. It stays empty
     * until the first success.
     */
    public static String lastGoodTls = "";
    /**
     * Protocol list currently written to the JVM-wide https.protocols property and shared by all
     * upload threads. run() picks it at start, and the retry loop may switch it between TLS and
     * TLSv1.2.
     */
    public static String activeTls = "";
    /**
     * Local path of the file to send. run() falls back to shortFileName when this is empty and
     * gives up when both are empty.
     */
    public String filePath = "";
    /**
     * Name sent as the multipart filename and the X-filename header, and put in place of FILENAME
     * or THEFILE in the URL. run() rewrites it with its own placeholder expansions.
     */
    public String shortFileName = "";
    /**
     * Only the value 2 lets run() delete the local file afterwards; the default 3 and any other
     * value keep it.
     */
    public int cleanupMode = 3;
    /**
     * True for the constructors that take cleanupMode. Only then can the URL fall back to the
     * app's record or upload URL, and only then can the local file be deleted.
     */
    public boolean isFileUpload = false;
    /**
     * Marks a retry run. The constructor that sets it does so before the pendingUploads check, so
     * a retry is not queued again, and it also changes the deletion rule after a failure.
     */
    public boolean retryFlag = false;
    /**
     * Explicit target URL. When it is empty, file uploads fall back to the app settings; the
     * three-argument constructor leaves it empty and sets isFileUpload false, so for that
     * constructor the URL comes only from this public field.
     */
    public String uploadUrl = "";
    /**
     * Call details, together with the three fields below, used to expand the CALLID, USER, CALLER
     * and CALLED placeholders and sent as X- headers. An empty value leaves its placeholder
     * untouched but is still sent as an empty header.
     */
    public String callId = "";
    public String userName = "";
    public String callerId = "";
    public String calledId = "";
    public ApiServer app = null;

    /**
     * Sets up a transfer that is not a file upload: isFileUpload stays false, so the local file is
     * never deleted. Because retryFlag is still false here, an enabled uploadRetry queues the job
     * on pendingUploads.
     */
    public HttpFileUploadThread(String filePath, String shortFileName, ApiServer app) {
        try {
            this.app = app;
            setName("HTTPUp2");
            this.isFileUpload = false;
            this.uploadUrl = "";
            this.filePath = filePath;
            this.shortFileName = shortFileName;
            app.lastUploadTime = ApiServer.currentTime();
            // remember the upload so that it can be retried later
            if ((this.app.uploadRetry > 0) && (!this.retryFlag)) {
                // Entries are appended as short name, path pairs, each part followed by a comma,
                // and a successful run strips both parts again; changeTime is stamped alongside
                // each change to the list.
                this.app.pendingUploads = this.app.pendingUploads + this.shortFileName + "," + this.filePath + ",";
                this.app.settings.changeTime = ApiServer.currentTime();
            }
        } catch (Throwable e) {
            this.app.logError(2, "HTTPUpload ctor2", e);
        }

    }

    /**
     * Retry-run constructor: retryFlag is set true before the pendingUploads check, so that check
     * never passes and a retried job is not appended a second time.
     */
    public HttpFileUploadThread(String filePath, String shortFileName, ApiServer app, int cleanupMode) {
        try {
            this.app = app;
            setName("HTTPUp");
            this.isFileUpload = true;
            this.retryFlag = true;
            this.filePath = filePath;
            this.shortFileName = shortFileName;
            this.cleanupMode = cleanupMode;
            this.app.lastUploadTime = ApiServer.currentTime();
            if ((this.app.uploadRetry > 0) && (!this.retryFlag)) {
                this.app.pendingUploads = this.app.pendingUploads + this.shortFileName + "," + this.filePath + ",";
                this.app.settings.changeTime = ApiServer.currentTime();
            }
        } catch (Throwable e) {
            this.app.logError(2, "HTTPFileUpload ctor", e);
        }

    }

    /**
     * Full file upload with call details. retryFlag stays false, so with uploadRetry above zero
     * the job is queued on pendingUploads before the thread starts and stays there until a
     * successful run removes it.
     */
    public HttpFileUploadThread(String filePath, String shortFileName, ApiServer app, int cleanupMode, String callId, String userName, String callerId, String calledId) {
        try {
            this.app = app;
            setName("HTTPU4p");
            this.isFileUpload = true;
            this.filePath = filePath;
            this.shortFileName = shortFileName;
            this.cleanupMode = cleanupMode;
            this.callId = callId;
            this.userName = userName;
            this.callerId = callerId;
            this.calledId = calledId;
            this.app.lastUploadTime = ApiServer.currentTime();
            if ((this.app.uploadRetry > 0) && (!this.retryFlag)) {
                this.app.pendingUploads = this.app.pendingUploads + this.shortFileName + "," + this.filePath + ",";
                this.app.settings.changeTime = ApiServer.currentTime();
            }
        } catch (Throwable e) {
            this.app.logError(2, "HTTPFileUpload ctor", e);
        }

    }

    /**
     * Failures are caught and reported through sendRecordStatus and logError rather than thrown.
     * The cleanup block at the end runs whether or not the upload succeeded, except after the
     * early return for an empty path or after a failure in reporting itself.
     */
    @Override
    public final void run() {
        boolean success = false;
        // Progress marker written into the error logs so a failure can be located; the code uses
        // it for nothing else.
        int step = 3;
        String URLOut = "";
        OutputStream outputStream = null;
        PrintWriter writer = null;
        BufferedInputStream inputStream = null;
        URLConnection connection = null;
        // Set when the retry loop rewrote https to http, so the path-cleanup retry can restore
        // https.
        boolean changedToHttp = false;
        // Escalation level of the retry loop: 0 is the TLS switch, 1 a pass-through, 2 the http
        // fallback and 3 the path cleanup; reaching 4 ends the retries.
        int retryLevel = 0;
        try {
            this.app.threadStart("HTTPFileUpload");
            if (this.filePath.length() < 1) {
                this.filePath = this.shortFileName;
            }

            if (this.filePath.length() < 1) {
                // Nothing to send; returning here also skips the file cleanup at the end.
                return;
            }

            this.app.checkpoint("http9");
            // Order of preference: the protocol proven by an earlier success, then the configured
            // tlsProtocols, then whatever activeTls already holds, and TLSv1.2 only when all of
            // these are empty.
            if (HttpFileUploadThread.lastGoodTls.length() > 0) {
                activeTls = lastGoodTls;
            } else if (this.app.tlsProtocols.length() > 0) {
                activeTls = this.app.tlsProtocols;
            } else if (activeTls.length() < 1) {
                activeTls = "TLSv1.2";
            }

            // This is a JVM-wide property, so it also affects other HTTPS traffic and upload
            // threads running at the same time.
            ApiServer.setSystemProperty("https.protocols", activeTls);
            String boundary = Long.toHexString(System.currentTimeMillis());
            String LINE_FEED = "\r\n";
            // Starts as 200 and is overwritten by the real response code before it is checked.
            int statusCode = 200;
            try {
                URLOut = this.uploadUrl;
                int pos;
                // URL source order: the explicit uploadUrl, then recordUploadUrl, then
                // httpUploadUrl; the app fallbacks apply only to file uploads.
                if (URLOut.length() < 1) {
                    if (this.isFileUpload) {
                        URLOut = this.app.recordUploadUrl;
                    }
                }
                if (URLOut.length() < 1) {
                    if (this.isFileUpload) {
                        URLOut = this.app.httpUploadUrl;
                    }
                }
                // Reduces the given name, or the path when no name was given, through
                // app.fileName, and uses app.shortName of the path if that yields nothing.
                if (this.shortFileName.length() < 1) {
                    this.shortFileName = this.app.fileName(this.filePath);
                } else {
                    this.shortFileName = this.app.fileName(this.shortFileName);
                }
                if (this.shortFileName.length() < 1) {
                    this.shortFileName = this.app.shortName(this.filePath);
                }
                // add all parameters from input url
                step = 4;
                // Only the first FILENAME is replaced, and THEFILE is looked for only when
                // FILENAME is absent. The name inserted is the one from before the file-name
                // placeholder passes below, so a COUNTER token in it stays literal in the URL.
                final int fileNameIdx = URLOut.indexOf("FILENAME");
                if (fileNameIdx >= 0) {
                    step = 5;
                    URLOut = URLOut.substring(0, fileNameIdx) + this.shortFileName + URLOut.substring(fileNameIdx + "FILENAME".length());
                } else {
                    pos = URLOut.indexOf("THEFILE");
                    if (pos >= 0) {
                        step = 5;
                        URLOut = URLOut.substring(0, pos) + this.shortFileName + URLOut.substring(pos + "THEFILE".length());
                    }
                }
                // DATETIME and DATE_TIME must be handled before DATE and TIME, since those are
                // substrings of them. Replacing DATE first would turn DATETIME into the date
                // followed by a TIME token, which would then get the time instead of the combined
                // stamp.
                if (URLOut.indexOf("DATETIME") >= 0) {
                    URLOut = this.app.replaceText(URLOut, "DATETIME", ApiServer.dateTimeString());
                }
                if (URLOut.indexOf("DATE_TIME") >= 0) {
                    URLOut = this.app.replaceText(URLOut, "DATE_TIME", ApiServer.dateTimeString());
                }
                if (URLOut.indexOf("DATE") >= 0) {
                    URLOut = this.app.replaceText(URLOut, "DATE", ApiServer.dateString());
                }
                if (URLOut.indexOf("TIME") >= 0) {
                    URLOut = this.app.replaceText(URLOut, "TIME", ApiServer.timeString());
                }
                if (URLOut.indexOf("SERVER") >= 0) {
                    URLOut = this.app.replaceText(URLOut, "SERVER", this.app.cleanString(this.app.getConfig(5343)));
                }
                // A second DATE pass after SERVER: a DATE token still present here, such as one
                // brought in by the server value, gets the full date-time string rather than the
                // date alone.
                if (URLOut.indexOf("DATE") >= 0) {
                    URLOut = this.app.replaceText(URLOut, "DATE", ApiServer.dateTimeString());
                }
                // CALLID is handled before CALLER and CALLED. The guards on empty values leave a
                // placeholder in place when its detail was not provided.
                if ((this.callId.length() > 0) && (URLOut.indexOf("CALLID") >= 0)) {
                    URLOut = this.app.replaceText(URLOut, "CALLID", this.callId);
                }
                if ((this.userName.length() > 0) && (URLOut.indexOf("USER") >= 0)) {
                    URLOut = this.app.replaceText(URLOut, "USER", this.userName);
                }
                if ((this.callerId.length() > 0) && (URLOut.indexOf("CALLER") >= 0)) {
                    URLOut = this.app.replaceText(URLOut, "CALLER", this.callerId);
                }
                if ((this.calledId.length() > 0) && (URLOut.indexOf("CALLED") >= 0)) {
                    URLOut = this.app.replaceText(URLOut, "CALLED", this.calledId);
                }

                // parameters from file name
                final int counter;
                // A class-wide lock, so concurrent upload threads of this class each take a
                // distinct value from the shared ApiServer.uploadCounter.
                synchronized (HttpFileUploadThread.class) {
                    counter = ++ApiServer.uploadCounter;
                }
                // The same substitutions as for the URL, applied to the multipart file name, plus
                // COUNTER, which only the name gets.
                if (this.shortFileName.indexOf("COUNTER") >= 0) {
                    this.shortFileName = this.app.replaceText(this.shortFileName, "COUNTER", ApiServer.intToString(counter));
                }
                if (this.shortFileName.indexOf("DATETIME") >= 0) {
                    this.shortFileName = this.app.replaceText(this.shortFileName, "DATETIME", ApiServer.dateTimeString());
                }
                if (this.shortFileName.indexOf("DATE_TIME") >= 0) {
                    this.shortFileName = this.app.replaceText(this.shortFileName, "DATE_TIME", ApiServer.dateTimeString());
                }
                if (this.shortFileName.indexOf("DATE") >= 0) {
                    this.shortFileName = this.app.replaceText(this.shortFileName, "DATE", ApiServer.dateString());
                }
                if (this.shortFileName.indexOf("TIME") >= 0) {
                    this.shortFileName = this.app.replaceText(this.shortFileName, "TIME", ApiServer.timeString());
                }
                if (this.shortFileName.indexOf("SERVER") >= 0) {
                    this.shortFileName = this.app.replaceText(this.shortFileName, "SERVER", this.app.cleanString(this.app.getConfig(5343)));
                }
                if (this.shortFileName.indexOf("DATE") >= 0) {
                    this.shortFileName = this.app.replaceText(this.shortFileName, "DATE", ApiServer.dateTimeString());
                }
                if ((this.callId.length() > 0) && (this.shortFileName.indexOf("CALLID") >= 0)) {
                    this.shortFileName = this.app.replaceText(this.shortFileName, "CALLID", this.callId);
                }
                if ((this.userName.length() > 0) && (this.shortFileName.indexOf("USER") >= 0)) {
                    this.shortFileName = this.app.replaceText(this.shortFileName, "USER", this.userName);
                }
                if ((this.callerId.length() > 0) && (this.shortFileName.indexOf("CALLER") >= 0)) {
                    this.shortFileName = this.app.replaceText(this.shortFileName, "CALLER", this.callerId);
                }
                if ((this.calledId.length() > 0) && (this.shortFileName.indexOf("CALLED") >= 0)) {
                    this.shortFileName = this.app.replaceText(this.shortFileName, "CALLED", this.calledId);
                }
                // Backslashes become slashes and quote characters become underscores in the URL
                // before the first attempt; the file name keeps them.
                if (URLOut.contains("\\")) {
                    URLOut = this.app.replaceText(URLOut, "\\", "/");
                }
                if (URLOut.contains("'")) {
                    URLOut = this.app.replaceText(URLOut, "'", "_");
                }
                if (URLOut.contains("\"")) {
                    URLOut = this.app.replaceText(URLOut, "\"", "_");
                }
                this.app.log(this.app.eventLogLevel, "EVENT, http upload to: " + URLOut + " from file: " + this.filePath + " (" + this.shortFileName + ")");
                step = 6;
                // Only an all-lowercase or all-uppercase scheme triggers setupHttps; a mixed-case
                // one such as Https does not.
                if ((URLOut.indexOf("https") == 0) || (URLOut.indexOf("HTTPS") == 0)) {
                    this.app.setupHttps();
                }
                // The content type comes from the extension in shortFileName. indexOf > 0 lets the
                // extension appear anywhere after the first character, so rec.wav.bak still counts
                // as audio/x-wav.
                final File uploadFile = new File(this.filePath);
                String contentType = "";
                if (this.shortFileName.indexOf(".wav") > 0) {
                    contentType = "audio/x-wav";
                } else if (this.shortFileName.indexOf(".mp3") > 0) {
                    contentType = "audio/mpeg";
                } else if (this.shortFileName.indexOf(".gsm") > 0) {
                    contentType = "audio/x-gsm";
                } else if (this.shortFileName.indexOf(".ogg") > 0) {
                    contentType = "audio/ogg";
                }
                // Other names fall back to the JDK's guess from the local file's own name rather
                // than from shortFileName, then to application/octet-stream; a guess of one
                // character or less is ignored.
                if (contentType.length() < 1) {
                    String mimeType = null;
                    try {
                        mimeType = URLConnection.guessContentTypeFromName(uploadFile.getName());
                    } catch (Throwable e) {
                        mimeType = null;
                    }
                    if ((mimeType != null) && (mimeType.length() > 1)) {
                        contentType = mimeType;
                    }
                }
                if (contentType.length() < 1) {
                    contentType = "application/octet-stream";
                }
                // the multipart body around the file, known before connecting so that a fixed length counts it
                final String head = "--" + boundary + LINE_FEED + "Content-Disposition: form-data; name=\"param\"" + LINE_FEED + "Content-Type: text/plain; charset=" + "UTF-8" + LINE_FEED
                        + LINE_FEED + "filename" + LINE_FEED + "--" + boundary + LINE_FEED + "Content-Disposition: form-data; name=\"file\"; filename=\"" + this.shortFileName + "\"" + LINE_FEED
                        + "Content-Type: " + contentType + LINE_FEED + "Content-Transfer-Encoding: binary" + LINE_FEED + LINE_FEED;
                // Closes the file part and the whole body. head declares a text field named param
                // holding the literal word filename, ahead of the file part.
                final String tail = LINE_FEED + "--" + boundary + "--" + LINE_FEED;
                retryLevel = 0;
                // Set once the TLS version was switched, so the path-cleanup retry knows to toggle
                // it again.
                boolean changeTls = false;
                // each retry escalates: other TLS version, then plain http where httpUploadFallback allows it, then a cleaned-up path
                for (int i = 0; i <= 4; i++) {
                    if (connection != null) {
                        connection = null;
                    }
                    step = 64000;
                    try {
                        if (i > 0) {
                            // Level 0 is skipped when an earlier upload proved a protocol.
                            // Otherwise a value such as TLSv1.2 becomes the generic TLS, while
                            // TLS, TLSv1.1, TLSv1.0 or an empty value becomes TLSv1.2. If the
                            // property cannot be set, the level is passed over.
                            if (retryLevel == 0) {
                                if (lastGoodTls.length() >= 1) {
                                    retryLevel++;
                                } else {
                                    step = 64001;
                                    String oldTls = activeTls;
                                    if ((oldTls.length() >= 1) && (!activeTls.equalsIgnoreCase("TLS")) && (!activeTls.equalsIgnoreCase("TLSv1.1")) && (!activeTls.equalsIgnoreCase("TLSv1.0"))) {
                                        activeTls = "TLS";
                                    } else {
                                        activeTls = "TLSv1.2";
                                    }

                                    if (ApiServer.setSystemProperty("https.protocols", activeTls)) {
                                        this.app.log(5, "EVENT, retry with TLS version: " + activeTls + " (old was: " + oldTls + ")");
                                        changeTls = true;
                                    } else {
                                        retryLevel++;
                                    }
                                }
                            }
                            // Level 1 has no action of its own and hands straight over to level 2
                            // within the same attempt.
                            if (retryLevel == 1) {
                                retryLevel++;
                            }
                            if (retryLevel == 2) {
                                step = 64002;
                                if ((URLOut.indexOf("https") == 0) && (this.app.httpUploadFallback)) {
                                    step = 64003;
                                    URLOut = "http" + URLOut.substring("https".length());
                                    changedToHttp = true;
                                    this.app.log(5, "EVENT, retry with http instead of https: " + URLOut);
                                } else {
                                    retryLevel++;
                                }
                            }
                            // Level 3 runs only if the URL holds a query mark, one of the listed
                            // special characters, or ends in an audio extension. It first undoes
                            // the http downgrade and toggles TLS again, then cuts at the question
                            // mark through app.cutAt, turns backslashes into slashes and turns the
                            // other characters into underscores.
                            if (retryLevel == 3) {
                                step = 64004;
                                if ((URLOut.contains("?")) || (URLOut.contains("|")) || (URLOut.contains("{")) || (URLOut.contains("}")) || (URLOut.contains("<")) || (URLOut.contains(">")) || (URLOut.contains("^")) || (URLOut.contains("'")) || (URLOut.contains("\"")) || (URLOut.contains("\\")) || (URLOut.contains("[")) || (URLOut.contains("]")) || (URLOut.endsWith(".wav")) || (URLOut.endsWith(".mp3")) || (URLOut.endsWith(".gsm")) || (URLOut.endsWith(".ogg"))) {
                                    step = 64005;
                                    if (changedToHttp) {
                                        URLOut = "https" + URLOut.substring("http".length());
                                    }
                                    // Toggling again does not always restore the first value:
                                    // TLSv1.2 goes to TLS and back to TLSv1.2, while TLSv1.3 goes
                                    // to TLS and then to TLSv1.2.
                                    if (changeTls) {
                                        if ((activeTls.length() >= 1) && (!activeTls.equalsIgnoreCase("TLS")) && (!activeTls.equalsIgnoreCase("TLSv1.1")) && (!activeTls.equalsIgnoreCase("TLSv1.0"))) {
                                            activeTls = "TLS";
                                        } else {
                                            activeTls = "TLSv1.2";
                                        }

                                        ApiServer.setSystemProperty("https.protocols", activeTls);
                                    }
                                    if (URLOut.contains("?")) {
                                        URLOut = this.app.cutAt(URLOut, "?", true);
                                    }
                                    if (URLOut.contains("\\")) {
                                        URLOut = this.app.replaceChars(URLOut, "\\", "/", true);
                                    }
                                    if (URLOut.contains("[")) {
                                        URLOut = this.app.replaceChars(URLOut, "[", "_", true);
                                    }
                                    if (URLOut.contains("]")) {
                                        URLOut = this.app.replaceChars(URLOut, "]", "_", true);
                                    }
                                    if (URLOut.contains("|")) {
                                        URLOut = this.app.replaceChars(URLOut, "|", "_", true);
                                    }
                                    if (URLOut.contains("{")) {
                                        URLOut = this.app.replaceChars(URLOut, "{", "_", true);
                                    }
                                    if (URLOut.contains("}")) {
                                        URLOut = this.app.replaceChars(URLOut, "}", "_", true);
                                    }
                                    if (URLOut.contains("<")) {
                                        URLOut = this.app.replaceChars(URLOut, "<", "_", true);
                                    }
                                    if (URLOut.contains(">")) {
                                        URLOut = this.app.replaceChars(URLOut, ">", "_", true);
                                    }
                                    if (URLOut.contains("'")) {
                                        URLOut = this.app.replaceChars(URLOut, "'", "_", true);
                                    }
                                    if (URLOut.contains("\"")) {
                                        URLOut = this.app.replaceChars(URLOut, "\"", "_", true);
                                    }
                                    if (URLOut.contains("^")) {
                                        URLOut = this.app.replaceChars(URLOut, "^", "_", true);
                                    }
                                    if ((URLOut.endsWith(".wav")) || (URLOut.endsWith(".mp3")) || (URLOut.endsWith(".gsm")) || (URLOut.endsWith(".ogg"))) {
                                        pos = URLOut.lastIndexOf("/");
                                        if (pos > 9) {
                                            URLOut = URLOut.substring(0, pos);
                                        }
                                    }
                                    this.app.log(5, "EVENT, retry with changed http path: " + URLOut);
                                }
                            }
                            // Each retry advances at least one level on top of any pass-through
                            // above, so retryLevel reaches 4 by the fourth attempt at the latest.
                            retryLevel++;
                        }

                        step = 65000;
                        // openConnection does not contact the server yet; the request goes out
                        // when getOutputStream is called below.
                        connection = (new URL(URLOut)).openConnection();
                        step = 65001;
                        connection.setDoOutput(true);
                        step = 65002;
                        // 10 s to connect and 20 s for each read, including the wait for the
                        // response code.
                        connection.setConnectTimeout(10000);
                        connection.setAllowUserInteraction(false);
                        connection.setReadTimeout(20000);
                        connection.setRequestProperty("X-type", "fileupload");
                        connection.setRequestProperty("X-filename", this.shortFileName);
                        connection.setRequestProperty("X-user", this.userName);
                        connection.setRequestProperty("X-caller", this.callerId);
                        connection.setRequestProperty("X-called", this.calledId);
                        connection.setRequestProperty("X-callid", this.callId);
                        connection.setRequestProperty("X-server", this.app.cleanString(this.app.getConfig(5343)));
                        // This boundary must match the one written in head and tail.
                        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                        step = 65007;
                        try {
                            // httpUploadMode 0, or 5 and above, keeps the default, where
                            // HttpURLConnection buffers the whole body in memory to learn its
                            // length. Mode 3 chunks files of 5 MiB (5242880 bytes) or more, and
                            // mode 4 always chunks, in 1 MiB pieces.
                            if ((this.app.httpUploadMode == 0) || (this.app.httpUploadMode >= 3)) {
                                if ((this.app.httpUploadMode == 3) || (this.app.httpUploadMode == 4)) {
                                    boolean chunkedHttp = false;
                                    // The value -2 shows up only in the mode 4 log line, where the
                                    // size is never measured.
                                    long fileSize = -2L;
                                    if (this.app.httpUploadMode == 3) {
                                        fileSize = this.app.fileSize(this.filePath);
                                        if (fileSize >= 5242880L) {
                                            chunkedHttp = true;
                                        }
                                    } else {
                                        chunkedHttp = true;
                                    }
                                    if (chunkedHttp) {
                                        this.app.log(5, "EVENT, http set chuned streaming " + ApiServer.longToString(fileSize));
                                        ((HttpURLConnection) connection).setChunkedStreamingMode(1048576);
                                    } else {
                                        this.app.log(5, "EVENT, http (warn) not set chuned streaming " + ApiServer.longToString(fileSize));
                                    }
                                }
                            } else { // set precalculate to e.g. enforce fix length streaming
                                // Modes 1 and 2 set a fixed Content-Length equal to the file size
                                // plus the UTF-8 length of head and tail. Mode 2 always sets it
                                // and mode 1 only above 5 MiB; a size that is not positive, or not
                                // below 2147483646, keeps the default. The bytes written
                                // afterwards must total exactly this figure.
                                final long fileSize = this.app.fileSize(this.filePath);
                                if ((fileSize > 0) && (fileSize < 2147483646)) {
                                    if ((this.app.httpUploadMode == 2) || (fileSize > 5242880L)) {
                                        this.app.log(5, "EVENT, http set precalculated content length " + ApiServer.longToString(fileSize));
                                        ((HttpURLConnection) connection).setFixedLengthStreamingMode(fileSize + (head + tail).getBytes("UTF-8").length);
                                    }
                                } else {
                                    this.app.log(5, "EVENT, http (warn) content length was not preset " + ApiServer.longToString(fileSize));
                                }
                            }
                        } catch (Throwable e) {
                            // A failure here, such as a connection that is not an
                            // HttpURLConnection, is only logged, and the attempt goes on in the
                            // default mode.
                            this.app.logException(5, "http apply httpuploadmode", e);
                        }
                        step = 65003;
                        // Getting the output stream is what connects; reaching break means the
                        // attempt succeeded and outputStream is live.
                        outputStream = connection.getOutputStream();
                        break;
                    } catch (Throwable e) {
                        this.app.logException(5, "upload error cannot open url oop: " + ApiServer.intToString(step) + " at trycount: " + ApiServer.intToString(i) + " url: " + URLOut + " short: " + this.shortFileName, e);
                        // Gives up by rethrowing to the outer catch after the last attempt, once
                        // all levels are used, or when ApiServer.exiting or app.stopping is set.
                        if ((i >= 4) || (retryLevel >= 4) || (ApiServer.exiting) || (this.app.stopping)) {
                            throw e;
                        }
                    }
                }

                int writeLen;
                step = 6003;
                // PrintWriter autoflush acts only on println, so head and tail are flushed
                // explicitly. The head must be flushed before raw file bytes go straight to
                // outputStream, or the encoder could still be holding it when the file data
                // arrives.
                writer = new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"), true);
                step = 6004;
                writer.append(head).flush();
                // Waits on the file with a 40000 limit after the head was sent, so the connection
                // is already open during the wait.
                this.app.waitForFile(this.filePath, 40000L);
                inputStream = new BufferedInputStream(new FileInputStream(this.filePath));
                byte[] buffer = new byte[2048];
                // Counts file bytes only, without head and tail, so zero here means an empty file
                // even if the server replied.
                int uploadedBytes = 0;
                while (true) {
                    step = 11;
                    if ((writeLen=inputStream.read(buffer)) == -1) {
                        break;
                    }
                    outputStream.write(buffer, 0, writeLen);
                    uploadedBytes += writeLen;
                }
                step = 6009;
                try {
                    outputStream.flush();
                } catch (Throwable e) {
                    this.app.logException(5, "http upload flush a", e);
                }
                // The tail goes through the writer so it is encoded like the head. Each flush
                // below is guarded so that a flush error is logged without abandoning the response
                // check.
                writer.append(tail).flush();
                step = 6010;
                try {
                    writer.flush();
                } catch (Throwable e) {
                    this.app.logException(5, "http upload flush b", e);
                }
                try {
                    outputStream.flush();
                } catch (Throwable e) {
                    this.app.logException(5, "http upload flush c", e);
                }
                try {
                    // Reading the response code completes the request. A failure here is rethrown
                    // so it is reported as an upload error.
                    statusCode = ((HttpURLConnection) connection).getResponseCode();
                    this.app.log(5, "EVENT, http response: " + ApiServer.intToString(statusCode));
                } catch (Throwable e) {
                    this.app.logException(4, "http upload cannot obtain response code", e);
                    throw e;
                }
                step = 6011;
                // Codes 400 to 699 count as failure; any other code, such as 302, counts as
                // success once at least one file byte was sent. The status lines differ in their
                // third field: 4 on failure and 3 on success.
                if ((statusCode >= 400) && (statusCode < 700)) {
                    this.app.sendRecordStatus("VREC,-1,4,3," + URLOut + ",server response code " + ApiServer.intToString(statusCode) + ",AUTO");
                    this.app.log(this.app.eventLogLevel, "WARNING, http upload server response code is " + ApiServer.intToString(statusCode) + " with data uploaded " + ApiServer.intToString(uploadedBytes) + " bytes for http upload to: " + URLOut + " from file: " + this.filePath + " (" + this.shortFileName + ")");
                } else if (uploadedBytes > 0) {
                    success = true;
                    // Stores the protocol for the next upload thread, which then starts with it
                    // and skips the TLS-switch retry.
                    if (activeTls.length() > 0) {
                        lastGoodTls = activeTls;
                    }
                    // drop this upload from the retry list
                    if ((this.app.uploadRetry > 0) && (this.app.pendingUploads.length() > 0)) {
                        // Removes each occurrence of the current path and of the current name,
                        // each with its trailing comma, which strips both parts of a queued pair.
                        this.app.pendingUploads = this.app.pendingUploads.replace(this.filePath + ",", "");
                        this.app.pendingUploads = this.app.pendingUploads.replace(this.shortFileName + ",", "");
                        this.app.pendingUploads = this.app.pendingUploads.replace(this.filePath + ",", "");
                        this.app.pendingUploads = this.app.pendingUploads.replace(this.shortFileName + ",", "");
                        this.app.settings.changeTime = ApiServer.currentTime();
                    }
                    this.app.sendRecordStatus("VREC,-1,3,3," + URLOut + ",uploaded " + ApiServer.intToString(uploadedBytes) + " bytes,AUTO");
                    this.app.log(this.app.eventLogLevel, "EVENT, http upload finished successfully " + ApiServer.intToString(uploadedBytes) + " bytes for http upload to: " + URLOut + " from file: " + this.filePath + " (" + this.shortFileName + ")");
                } else {
                    this.app.sendRecordStatus("VREC,-1,4,3," + URLOut + ",no upload data,AUTO");
                    this.app.log(this.app.eventLogLevel, "WARNING, http no data uploaded " + ApiServer.intToString(uploadedBytes) + " bytes for http upload to: " + URLOut + " from file: " + this.filePath + " (" + this.shortFileName + ") to " + URLOut);
                }

            } catch (Throwable e) {
                // Reports using the uploadUrl field, which is empty when the address came from the
                // app settings; the resolved URL and the step value go to the error log.
                this.app.sendRecordStatus("VREC,-1,4,3," + this.app.escapeField(this.uploadUrl) + "," + this.app.escapeField("upload error7 " + e.getMessage()) + ",AUTO");
                this.app.logError(2, "http upload error1 to " + URLOut + " (" + this.shortFileName + " " + ApiServer.intToString(step) + ")", e);
            }
            // Streams are closed after either outcome of the inner try, and each close is guarded
            // so one failure does not skip the others.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable e) {
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Throwable e) {
                }
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (Throwable e) {
                }
            }
        } catch (Throwable e) {
            try {
                this.app.sendRecordStatus("VREC,-1,4,3," + this.app.escapeField(this.uploadUrl) + "," + this.app.escapeField("upload error x " + e.getMessage()) + ",AUTO");
                this.app.logError(2, "http upload error4 " + this.shortFileName, e);
            } catch (Throwable e2) {
                // Last resort when even reporting fails; returning here skips the file cleanup.
                ApiServer.printFatal("FATALCATCH: hv564ddsdhhh");
                return;
            }
        }

        try {
            // Deletes only file uploads with cleanupMode 2, and then only when the upload
            // succeeded, when retries are off, or when this is a retry run and uploadRetry is
            // below 2. With uploadRetry 1, a failed first run keeps the file while a failed retry
            // run deletes it; with uploadRetry 2, a failed retry keeps it.
            if ((this.isFileUpload) && (this.cleanupMode == 2) && ((success) || (this.app.uploadRetry < 1) || ((this.retryFlag) && (this.app.uploadRetry < 2)))) {
                this.app.log(5, "EVENT, removing local file " + this.filePath);
                this.app.deleteFile(this.filePath);
                // Files with the same base name and the other audio extensions are removed too,
                // whichever format was uploaded.
                this.app.deleteFile(this.app.changeExtension(this.filePath, "wav"));
                this.app.deleteFile(this.app.changeExtension(this.filePath, "mp3"));
                this.app.deleteFile(this.app.changeExtension(this.filePath, "ogg"));
                this.app.deleteFile(this.app.changeExtension(this.filePath, "gsm"));
                this.app.lastRecordingFile = "";
            } else {
                // A failed first run keeps the file and makes sure its pair is on pendingUploads;
                // the contains check avoids duplicating an entry the constructor already added.
                if ((!success) && (this.app.uploadRetry > 0) && (!this.retryFlag)) {
                    this.app.log(5, "EVENT, not removing local file h on fail and later retry: " + this.filePath);
                    if (!this.app.pendingUploads.contains(this.shortFileName + "," + this.filePath + ",")) {
                        this.app.pendingUploads = this.app.pendingUploads + this.shortFileName + "," + this.filePath + ",";
                        this.app.settings.changeTime = ApiServer.currentTime();
                    }
                } else {
                    this.app.log(5, "EVENT, not removing local file i on cfg keep (" + ApiServer.intToString(this.cleanupMode) + " / " + ApiServer.intToString(this.app.recordKeepMode) + ") " + this.filePath);
                }
            }
        } catch (Throwable e) {
            try {
                this.app.logError(2, "http upload error5 " + this.shortFileName, e);
            } catch (Throwable e2) {
                ApiServer.printFatal("FATALCATCH: hv564ddsdhhh");
            }
        }

    }
}
