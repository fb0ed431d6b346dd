package util;

public final class BuilderAppender
{
    /** Appends the decimal value and the suffix, and returns the builder. */
    public static StringBuilder appendInt(int value, StringBuilder builder, String suffix)
    {
        return builder.append(value).append(suffix);
    }
}
