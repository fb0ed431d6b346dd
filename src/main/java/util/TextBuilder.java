/*
 * Starts a new StringBuilder holding text; null text throws NullPointerException.
 */
package util;

public final class TextBuilder
{
    public static StringBuilder create(String text)
    {
        return new StringBuilder(text);
    }
}
