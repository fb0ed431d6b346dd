/*
 * Appends the value and suffix to the builder, then logs the builder's whole text through the
 * given client.
 */
package app.audio;

public final class LogHelper {
    public static void appendAndLog(int value, StringBuilder builder, String suffix, ApiServer appContext, int level, boolean errorFlag) {
        builder.append(Integer.toString(value));
        builder.append(suffix);
        appContext.log(level,builder.toString(),errorFlag);
    }
}
