/*
 * Static string tests, each paired with a negated form, plus helpers that extract text between
 * markers and convert list text of the form "[a, b]". The source argument is dereferenced
 * directly, so a null source throws NullPointerException.
 */
package com.calvodex.dsp.casb.gateway.utils.operators;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class StringEx {

    public static boolean equals(String source, String target)
    {
        return source.equals(target);
    }

    public static boolean not_equals(String source, String target)
    {
        return !equals(source, target);
    }

    /**
     * With '*', the pieces must appear in order, and each search starts after the previous match.
     * For "abcXdef", "ab*de" is true and "de*ab" is false. A leading "*" gives an empty first
     * piece, which always matches. A target of just "*" splits to no pieces and returns true.
     */
    public static boolean contains(String source, String target)
    {
        if (target.contains("*"))
        {
            String[] targetStrings = target.split("\\*");
            for (String piece : targetStrings)
            {
                if (source.contains(piece))
                {
                    source = source.substring(source.indexOf(piece) + piece.length());
                }
                else
                {
                    return false;
                }
            }
            return true;
        }
        else
        {
            return source.contains(target);
        }
    }

    public static boolean not_contains(String source, String target)
    {
        return !contains(source, target);
    }

    public static boolean starts_With(String source, String target)
    {
        return source.startsWith(target);
    }

    public static boolean not_starts_With(String source, String target)
    {
        return !starts_With(source, target);
    }

    public static boolean ends_With(String source, String target)
    {
        return source.endsWith(target);
    }

    public static boolean not_ends_With(String source, String target)
    {
        return !ends_With(source, target);
    }

    public static boolean regex(String source, String regexStr)
    {
        // The whole source must match, because matches() is used and not find(); a null pattern
        // gives false, and the pattern is compiled on every call.
        return regexStr != null && Pattern.compile(regexStr).matcher(source).matches();
    }

    /**
     * Example: content "id=42;x" with markers "id=" and ";" gives "42". A null endsWith takes the
     * rest of the content. The result is null when the start marker is missing or the end marker
     * is not found after it.
     */
    public static String stringBetween(String startsWith, String endsWith, String content)
    {
        int index = -1;
        if ((index = content.indexOf(startsWith)) != -1)
        {
            try
            {
                int startIndex = index + startsWith.length();
                int endIndex = (endsWith == null) ? content.length() : content.indexOf(endsWith, startIndex);
                if (endIndex == -1)
                {
                    return null;
                }
                return content.substring(startIndex, endIndex);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return "Error finding Substring";
            }
        }
        return null;
    }

    /**
     * "[a, b]" gives ["a", "b"] and "[]" gives an empty list. Input without both brackets is
     * printed as an exception and yields an empty list. Every bracket is removed, and items are
     * split on exactly ", ".
     */
    public static List convertStringToArrayList(String value)
    {
        List myList = new ArrayList();
        try
        {
            if (value == null || !value.contains("[") || !value.contains("]"))
            {
                throw new Exception("Invalid String fromat of ArrayList");
            }
            value = value.replace("[", "").replace("]", "");
            if (!value.trim().isEmpty())
            {
                myList = new ArrayList(Arrays.asList(value.split(", ")));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return myList;
    }

    /**
     * Drops the first and last characters without checking that they are brackets; for example,
     * "[a, b]" becomes "a, b".
     */
    public static String convertListToCommaSepString(String value)
    {
        if (value != null)
        {
            return value.substring(1, value.length() - 1);
        }
        return null;
    }
}
