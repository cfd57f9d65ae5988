/*
 * Replaces each "{}" in a pattern with the next argument in turn, rendering null as "null",
 * primitive arrays element by element and object arrays recursively with cycle protection. format
 * walks the pattern once, and appendValue sends each argument to an array helper or to
 * appendSafely, which guards against toString failures.
 */
package com.renletro.trace;

import java.util.HashMap;
import java.util.Map;

final class MessageFormatter
{
    /**
     * Returns null for a null pattern and the pattern itself for null arguments. Example: "a={}
     * b={}" with [1, 2] gives "a=1 b=2"; spare arguments are ignored once no "{}" remains, and
     * placeholders beyond the argument count stay literal.
     */
    public static final String format(String messagePattern, Object[] arguments)
    {
        if (messagePattern == null)
        {
            return null;
        }
        if (arguments == null)
        {
            return messagePattern;
        }

        // Index in the pattern up to which text has already been copied into sb.
        int lastMatch = 0;

        StringBuilder sb = new StringBuilder(messagePattern.length() + 50);

        for (int i = 0; i < arguments.length; i++)
        {
            int indexOf = messagePattern.indexOf("{}", lastMatch);
            if (indexOf == -1)
            {
                // lastMatch still 0 means no placeholder was found at all, so the pattern comes
                // back unchanged.
                if (lastMatch == 0)
                    return messagePattern;
                return sb.append(messagePattern.substring(lastMatch, messagePattern.length())).toString();
            }
            if (isEscaped(messagePattern, indexOf))
            {
                // Two backslashes before "{}" leave one literal backslash and then the argument:
                // for x\\{} with 5, copying stops before the second backslash, giving x\5.
                if (isDoubleEscaped(messagePattern, indexOf))
                {
                    sb.append(messagePattern.substring(lastMatch, indexOf - 1));
                    appendValue(sb, arguments[i], new HashMap());
                    lastMatch = indexOf + 2;
                }
                else
                {
                    // One backslash escapes the placeholder: the backslash is dropped, "{" is
                    // written and scanning resumes at "}", while i-- keeps the argument for the
                    // next placeholder. Example: a\{} {} with 7 gives a{} 7.
                    i--;
                    sb.append(messagePattern.substring(lastMatch, indexOf - 1));
                    sb.append('{');
                    lastMatch = indexOf + 1;
                }
            }
            else
            {
                sb.append(messagePattern.substring(lastMatch, indexOf));
                appendValue(sb, arguments[i], new HashMap());
                lastMatch = indexOf + 2;
            }

        }

        // Copies the text after the last consumed placeholder, including any unfilled "{}".
        sb.append(messagePattern.substring(lastMatch, messagePattern.length()));
        if (1 < arguments.length - 1)
        {
            return sb.toString();
        }

        return sb.toString();
    }

    /**
     * When toString throws, prints the error and writes "[FAILED toString()]" so the rest of the
     * message is still built.
     */
    private static void appendSafely(StringBuilder buf, Object o)
    {
        try
        {
            buf.append(o.toString()); } catch (Throwable t) {
            System.err.println("Failed toString() invocation on an object of type [" + o.getClass().getName() + "]");
            t.printStackTrace();
            buf.append("[FAILED toString()]");
        }
    }

    /**
     * seenMap holds the object arrays being printed along the current recursion path; format
     * starts each argument with a new map.
     */
    private static void appendValue(StringBuilder buf, Object o, Map seenMap)
    {
        if (o == null)
        {
            buf.append("null");
            return;
        }if (!o.getClass().isArray())
        {
            appendSafely(buf, o);
        }
        else
        {
            if ((o instanceof boolean[])) {
                appendBooleans(buf, (boolean[])o);
                return;
            }if ((o instanceof byte[])) {
                appendBytes(buf, (byte[])o);
                return;
            }if ((o instanceof char[])) {
                appendChars(buf, (char[])o);
                return;
            }if ((o instanceof short[])) {
                appendShorts(buf, (short[])o);
                return;
            }if ((o instanceof int[])) {
                appendInts(buf, (int[])o);
                return;
            }if ((o instanceof long[])) {
                appendLongs(buf, (long[])o);
                return;
            }if ((o instanceof float[])) {
                appendFloats(buf, (float[])o);
                return;
            }if ((o instanceof double[])) {
                appendDoubles(buf, (double[])o);
                return;
            }

            // Reached only for arrays of references, since each of the eight primitive array types
            // returned above, so the cast to Object[] holds.
            appendObjects(buf, (Object[])o, seenMap);
        }
    }

    /**
     * Prints as [1, 2, 3], with ", " after every element but the last; an empty array gives [].
     * The other primitive helpers follow the same layout.
     */
    private static void appendBytes(StringBuilder buf, byte[] a)
    {
        buf.append('[');
        int len = a.length;
        for (int i = 0; i < len; i++)
        {
            buf.append(a[i]);
            if (i != len - 1)
                buf.append(", ");
        }
        buf.append(']');
    }

    private static void appendChars(StringBuilder buf, char[] a)
    {
        buf.append('[');
        int len = a.length;
        for (int i = 0; i < len; i++)
        {
            buf.append(a[i]);
            if (i != len - 1)
                buf.append(", ");
        }
        buf.append(']');
    }

    private static void appendDoubles(StringBuilder buf, double[] a)
    {
        buf.append('[');
        int len = a.length;
        for (int i = 0; i < len; i++)
        {
            buf.append(a[i]);
            if (i != len - 1)
                buf.append(", ");
        }
        buf.append(']');
    }

    private static void appendFloats(StringBuilder buf, float[] a)
    {
        buf.append('[');
        int len = a.length;
        for (int i = 0; i < len; i++)
        {
            buf.append(a[i]);
            if (i != len - 1)
                buf.append(", ");
        }
        buf.append(']');
    }

    private static void appendInts(StringBuilder buf, int[] a)
    {
        buf.append('[');
        int len = a.length;
        for (int i = 0; i < len; i++)
        {
            buf.append(a[i]);
            if (i != len - 1)
                buf.append(", ");
        }
        buf.append(']');
    }

    private static void appendLongs(StringBuilder buf, long[] a)
    {
        buf.append('[');
        int len = a.length;
        for (int i = 0; i < len; i++)
        {
            buf.append(a[i]);
            if (i != len - 1)
                buf.append(", ");
        }
        buf.append(']');
    }

    /**
     * The array is marked before its elements and unmarked after, so an array nested inside itself
     * prints as [...] while the same array appearing twice side by side prints fully both times.
     * Arrays compare by identity, so only that same object counts as seen.
     */
    private static void appendObjects(StringBuilder buf, Object[] a, Map seenMap)
    {
        buf.append('[');
        if (!seenMap.containsKey(a))
        {
            seenMap.put(a, null);
            int len = a.length;
            for (int i = 0; i < len; i++)
            {
                appendValue(buf, a[i], seenMap);
                if (i != len - 1)
                    buf.append(", ");
            }
            seenMap.remove(a);
        }
        else
        {
            buf.append("...");
        }
        buf.append(']');
    }

    private static void appendShorts(StringBuilder buf, short[] a)
    {
        buf.append('[');
        int len = a.length;
        for (int i = 0; i < len; i++)
        {
            buf.append(a[i]);
            if (i != len - 1)
                buf.append(", ");
        }
        buf.append(']');
    }

    private static void appendBooleans(StringBuilder buf, boolean[] a)
    {
        buf.append('[');
        int len = a.length;
        for (int i = 0; i < len; i++)
        {
            buf.append(a[i]);
            if (i != len - 1)
                buf.append(", ");
        }
        buf.append(']');
    }
    /**
     * True when the character just before index is a backslash; index 0 is never escaped.
     */
    static final boolean isEscaped(String messagePattern, int index) {
        return (index != 0) && (messagePattern.charAt(index - 1) == '\\');
    }
    /**
     * Looks only two characters back; format calls it only after isEscaped is true, so together
     * they detect two backslashes.
     */
    static final boolean isDoubleEscaped(String messagePattern, int index) {
        return (index >= 2) && (messagePattern.charAt(index - 2) == '\\');
    }
}
