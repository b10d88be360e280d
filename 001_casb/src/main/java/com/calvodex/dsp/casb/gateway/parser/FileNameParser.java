/*
 * Base for parsers that pull a file name out of a captured HTTP exchange and record it on the
 * Session. Each subclass implements parse. It reads the session's request content, headers or URI
 * and then passes the name to setResult for uploads, which URL-decodes it, or to setDownloadResult
 * for downloads, which stores it as given. The static helper gathers every value found between a
 * start marker and an end marker.
 */
package com.calvodex.dsp.casb.gateway.parser;

import com.calvodex.dsp.casb.constants.enumeration.FileNameParserType;
import com.calvodex.dsp.casb.gateway.db.Session;

import io.netty.handler.codec.http.QueryStringDecoder;

import java.net.URLDecoder;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class  FileNameParser {
    private static final Logger LOGGER = Logger.getLogger("FileNameParser");

    /**
     * Adds a single quote only at an end that lacks one, so abc becomes 'abc'. A lone ' is
     * returned unchanged because it both starts and ends with a quote, and null or "" is returned
     * as is.
     */
    public String checkAndQuote(String value) {
        if (value != null && !value.isEmpty()){
            if (value.charAt(0) != '\'') {
                value = "'" + value;
            }
            if (value.charAt(value.length() - 1) != '\'') {
                value = value + "'";
            }
        }
        return value;
    }

    /**
     * Strips any number of leading and trailing single or double quotes, so "'a'" becomes a. A
     * value made only of quotes becomes the empty string.
     */
    public String trimQuotes(String value) {
        if (value != null && !value.isEmpty()){
            while (!value.isEmpty() && (value.charAt(0) == '\'' || value.charAt(0) == '"')) {
                value = value.substring(1);
            }
            while (!value.isEmpty() && (value.charAt(value.length() - 1) == '\'' || value.charAt(value.length() - 1) == '\"')) {
                value = value.substring(0, value.length() - 1);
            }
        }
        return value;
    }

    /**
     * Returns "" for a null name or an absent or empty parameter. Otherwise it returns only the
     * first value, so ?n=a&n=b yields a.
     */
    public String getQueryValue(QueryStringDecoder queryStrDec, String queryParam, boolean trimQoutes) {
        if (queryParam == null) {
            return "";
        }
        List<String> values = queryStrDec.parameters().get(queryParam);
        String value = (values == null || values.isEmpty()) ? "" : values.get(0);
        if (trimQoutes) {
            value = trimQuotes(value);
        }
        return value;
    }

    private FileNameParserType parserType = null;

    public FileNameParserType parserType() {
        return parserType;
    }

    public abstract Map<String, Object> parse(Session flow, Map<String, String> actionParamsMap);

    /**
     * Decoding turns %XX escapes and + into characters, so a+b%20c becomes "a b c". If decoding
     * throws, the undecoded name is still stored by the finally block. A null name is never
     * stored.
     */
    public void setResult(Session flow, String filePath) {
        try {
            filePath = URLDecoder.decode(filePath, "UTF-8");
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Unable to Decode Filename");
        } finally {
            if (filePath != null) {
                flow.uploadedFileDetails().setUploadFileName(filePath);
            }
        }
    }
    /**
     * Unlike setResult, this stores the name without URL decoding.
     */
    public void setDownloadResult(Session flow, String filePath) {
        flow.uploadedFileDetails().setDownloadFileName(filePath);
    }
    /**
     * Each pass takes the text between the next start marker and the end marker after it, then
     * cuts the content at that end marker so the same match is not found again. With start
     * "title":" and end ", the content {"title":"a"},{"title":"b"} gives a, b. The loop stops at a
     * start marker that has no end marker after it, and the result is "" when no start marker is
     * found.
     */
    public static String getMultipleFileNamesFromHttpContent(String startsWith, String endsWith, String reqContent) {
        String filename = "";
        int index, endIndex;
        while ((index = reqContent.indexOf(startsWith)) != -1) {
            index += startsWith.length();
            endIndex = reqContent.indexOf(endsWith, index);
            if (endIndex == -1) {
                break ;
            }
            if (filename.isEmpty()) {
                filename = reqContent.substring(index, endIndex);
            }
            else {
                filename += ", "+reqContent.substring(index, endIndex);
            }
            reqContent = reqContent.substring(endIndex);
        }
        return filename;
    }

}
