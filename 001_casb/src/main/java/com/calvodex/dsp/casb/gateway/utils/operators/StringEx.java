/*
 * Static string predicates used as operators: equality, containment with a '*' wildcard, prefix,
 * suffix and whole-string regex match, where each negated form just inverts its positive one. Also
 * includes a helper that cuts out the text between two markers and a parser that turns a list's
 * bracketed "[a, b]" text back into a List.
 */
package com.calvodex.dsp.casb.gateway.utils.operators;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class StringEx {

    public static boolean equals(String str1, String str2) {
        return str1.equals(str2);
    }

    public static boolean not_equals(String str1, String str2) {
        return !(equals(str1,str2));
    }

    /**
     * With a '*', str2 is split into pieces that must occur in str1 in order, each search starting
     * after the previous match; e.g. str1="abcdef", str2="b*e": "b" found, str1 becomes "cdef",
     * "e" found, str1 becomes "f", result true. A pattern made only of asterisks splits to an
     * empty array and matches anything.
     */
    public static boolean contains(String str1, String str2) {
        if(str2.contains("*")) {
            String[] strbits = str2.split("\\*");
            for(String strbit: strbits) {
                if(str1.contains(strbit)) {
                    str1 = str1.substring( str1.indexOf(strbit) + strbit.length() );
                }else{
                    return false;
                }
            }
            return true;
        }
        return str1.contains(str2);
    }

    public static boolean not_contains(String str1, String str2) {
        return !(contains(str1,str2) );
    }

    public static boolean starts_With(String str1, String str2) {
        return str1.startsWith(str2);
    }

    public static boolean not_starts_With(String str1, String str2) {
        return !(starts_With(str1,str2) );
    }

    public static boolean ends_With(String str1, String str2) {
        return str1.endsWith(str2);
    }

    public static boolean not_ends_With(String str1, String str2) {
        return !(ends_With(str1,str2) );
    }

    public static boolean regex(String str1, String str2) {
        // matches() needs the whole of str1 to fit the pattern, not just a part; a null pattern
        // gives false instead of throwing.
        return (str2 != null) && Pattern.compile(str2).matcher(str1).matches();
    }

    /**
     * str1 is the start marker, str2 the end marker, str3 the text searched; e.g. ("id=", ";", "x
     * id=42;y") gives startIndex 2, stringLen 5, endIndex 7, result "42". A missing start or end
     * marker returns null.
     */
    public static String stringBetween(String str1, String str2, String str3) {
        int startIndex = -1;
        if ((startIndex = str3.indexOf(str1)) != -1) {
            try {
                int stringLen = startIndex + str1.length();
                // The end marker is searched only after the start marker, and a null end marker
                // takes everything to the end of str3.
                int endIndex = (str2 == null) ? str3.length() : str3.indexOf(str2, stringLen);
                if (endIndex == -1) {
                    return null;
                }
                return str3.substring(stringLen, endIndex);
            } catch (Exception e) {
                e.printStackTrace();
                return "Error finding Substring";
            }
        }
        return null;
    }

    /**
     * "[a, b]" becomes ["a","b"], and "[]" becomes an empty list. Input without both brackets is
     * logged and gives an empty list. Every bracket is removed, nested ones too, and items are
     * split only on ", ".
     */
    public static List convertStringToArrayList(String arrayListStr) {
        List myList = new ArrayList();
        try {
            if (arrayListStr != null && arrayListStr.contains("[") && arrayListStr.contains("]")) {
                arrayListStr = arrayListStr.replace("[", "");
                arrayListStr = arrayListStr.replace("]", "");
                if (!arrayListStr.trim().isEmpty()) {
                    myList = new ArrayList(Arrays.asList(arrayListStr.split(", ")));
                }
            } else {
                throw new Exception("Invalid String fromat of ArrayList");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return myList;
    }
}
