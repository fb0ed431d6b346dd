package util;

public final class Formatter
{
    /** Appends the decimal value and returns the whole text. */
    public static String appendAndBuild(int value, StringBuilder builder)
    {
        return BuilderAppender.appendInt(value, builder, "").toString();
    }
}
