package app.audio;

/**
 * Stand-in for the SDP media description of the SIP engine: the SDP text it was given.
 */
public class MediaInfo
{
    public String sdpFormat = "";
    public String sdp = "";

    /** The a=rtpmap line of the payload type, or "". */
    public String getCodecLine(int payloadType)
    {
        for(String line : sdp.split("\r?\n"))
        {
            if(line.startsWith("a=rtpmap:" + payloadType + " "))
                return line;
        }
        return "";
    }
}
