package util;

import app.audio.ApiServer;

public final class Logger
{
    /** Logs the text with the step it failed at and the error. */
    public static void logFailure(int step, StringBuilder builder, ApiServer ctx, int level, Throwable e)
    {
        ctx.logError(level, builder.append(" (step ").append(step).append(")").toString(), e);
    }
}
