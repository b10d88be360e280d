/*
 * Works out a downloaded file's name, records it with setDownloadResult and returns null. It tries
 * the Content-Disposition response header against fileNamePatterns in order and falls back to the
 * last segment of the request URI. It then decodes the result: Base64 MIME encoded words are
 * joined, other text has its characters reread as UTF-8 bytes, and URL escapes are decoded last.
 * When no name is obtained, "-" is stored.
 */
package com.calvodex.dsp.casb.gateway.parser;

import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.gateway.utils.operators.StringEx;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommonDownloadParser extends FileNameParser {

    /*
     This list contains patterns to find downloaded file name
     startsWith  -  message pattern that starts with preceding filename
     endsWith    -  message pattern that ends with following filename, if endsWith is null then it reads till last
     */
    static List<Map<String, Object>> fileNamePatterns = new ArrayList<>();

    static {
        Map<String, Object> start_end_pattern = new HashMap<>();

        start_end_pattern = new HashMap<>();
        // The order matters. The extended filename* forms come first, so filename="a.txt";
        // filename*=UTF-8''b.txt yields b.txt. The quoted form comes before the bare one, so the
        // quotes are not kept in the name.
        start_end_pattern.put("startsWith", "filename*=UTF-8''");
        start_end_pattern.put("endsWith", null);
        fileNamePatterns.add(start_end_pattern);

        start_end_pattern = new HashMap<>();
        // The lower-case charset label is a separate entry that stops at ";", while the upper-case
        // entry reads to the end of the header.
        start_end_pattern.put("startsWith", "filename*=utf-8''");
        start_end_pattern.put("endsWith", ";");
        fileNamePatterns.add(start_end_pattern);

        start_end_pattern = new HashMap<>();
        start_end_pattern.put("startsWith", "filename=\"");
        start_end_pattern.put("endsWith", "\"");
        fileNamePatterns.add(start_end_pattern);

        start_end_pattern = new HashMap<>();
        start_end_pattern.put("startsWith", "filename=");
        start_end_pattern.put("endsWith", ";");
        fileNamePatterns.add(start_end_pattern);

        start_end_pattern = new HashMap<>();
        start_end_pattern.put("startsWith", "filename=");
        start_end_pattern.put("endsWith", null);
        fileNamePatterns.add(start_end_pattern);

    }

    @Override
    public Map<String, Object> parse(Session flow, Map<String, String> actionParamsMap) {
        String filePath = null, startsWith = null, endsWith = null;
        try {
            String respContentDisp = (String) flow.get("response_headers_content-disposition");
            if (respContentDisp != null) {
                // The loop stops at the first usable result. A result containing "Error finding
                // Substring" counts as no match, and the next pattern is tried.
                for (Map<String, Object> fileNamePattern : fileNamePatterns) {
                    startsWith = fileNamePattern.get("startsWith").toString();
                    endsWith = fileNamePattern.get("endsWith") == null ? null : fileNamePattern.get("endsWith").toString();
                    filePath = StringEx.stringBetween(startsWith, endsWith, respContentDisp);
                    if (filePath != null && !filePath.contains("Error finding Substring")) {
                        break;
                    }
                }
            }
            // The URI fallback runs only while filePath is null, for example when the header is
            // absent. For /d/report.pdf?dl=1, lastIndex is 13 at '?', the '/' before it is at 2,
            // and the name is report.pdf. The '#' character is used only when there is no '?', and
            // a URI without '/' is read from index 0.
            if (filePath == null) {
                String reqUri = flow.get_request_uri();
                int lastIndex = reqUri.length();
                if (reqUri.contains("?")) {
                    lastIndex = reqUri.indexOf('?');
                } else if (reqUri.contains("#")) {
                    lastIndex = reqUri.indexOf('#');
                }
                int startIndex = reqUri.lastIndexOf('/', lastIndex - 1);
                filePath = flow.get_request_uri().substring(startIndex + 1, lastIndex);
            }
            
            if (filePath != null) {
                // MIME encoded words, one Base64 part per space-separated word
                if (filePath.startsWith("=?UTF-8?")) {
                    String[] filePathSubStr = filePath.split(" ");
                    String decodedPath = "";
                    for (String subStr : filePathSubStr) {
                        // Each word loses its first 10 characters (the length of =?UTF-8?B?) and
                        // its last 2 (?=), leaving the Base64 payload. The decoded words are
                        // joined with no separator.
                        byte[] decodedBytes = Base64.getDecoder().decode(subStr.substring(10, subStr.length() - 2));
                        String decodedSubStr = new String(decodedBytes, StandardCharsets.UTF_8);
                        decodedPath += decodedSubStr;
                    }
                    filePath = decodedPath;
                }else{
                    // Reinterpret each char as a raw byte and decode them as UTF-8
                    char[] charArray = filePath.toCharArray();
                    // For example, é sent as the UTF-8 bytes C3 A9 but read as the two characters
                    // Ã© becomes é again. ASCII text is unchanged.
                    byte[] utf8Bytes = new byte[charArray.length];
                    for (int i = 0; i < charArray.length; i++) {
                        utf8Bytes[i] = (byte) charArray[i];
                    }
                    filePath = new String(utf8Bytes, "UTF-8");
                }
                // This runs after either branch, so %20 and + both become spaces in the final
                // name.
                filePath = URLDecoder.decode(filePath, StandardCharsets.UTF_8.name());
            }

        } catch (Exception e) {
            // A failure such as bad Base64 or a bad % escape is printed, and whatever filePath
            // holds at that point is still recorded below.
            e.printStackTrace();
        }
        setDownloadResult(flow, filePath == null ? "-" : filePath);
        return null;
    }

}
