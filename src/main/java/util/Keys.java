/*
 * Joins text and suffix; a null argument becomes "null".
 */
package util;

public final class Keys
{
    public static String addSuffix(String text, String suffix)
    {
        return text + suffix;
    }
}
