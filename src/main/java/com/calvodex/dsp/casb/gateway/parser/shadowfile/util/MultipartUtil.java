/*
 * Reads multipart boundaries from Content-Type values, finds the first Content-Type line in a
 * file, and checks part headers for an application/http body, all through
 * ShadowFileUtil.getStringBetween.
 */
package com.calvodex.dsp.casb.gateway.parser.shadowfile.util;

import com.calvodex.dsp.casb.gateway.utils.Pair;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.logging.Logger;

public class MultipartUtil {

    private static final Logger LOGGER = Logger.getLogger(MultipartUtil.class.getSimpleName());


    private static final Pair<String, String> DELIMITER_WITH_QUOTES = new Pair<>("boundary=\"", "\"");
    private static final Pair<String, String> DELIMITER_WITHOUT_QUOTES = new Pair<>("boundary=", null);

    /**
     * Takes everything after "boundary=" up to the end of the string; a value that starts with a
     * quote loses its first and last characters, so 'boundary="abc"' gives abc.
     */
    public static String getDelimiterFromContentType(String contentType){
        String delimiter = ShadowFileUtil.getStringBetween(DELIMITER_WITHOUT_QUOTES.getKey(), DELIMITER_WITHOUT_QUOTES.getValue(), contentType);
        if(delimiter.startsWith("\"")){
            delimiter = delimiter.substring(1, delimiter.length() - 1);
        }
        return delimiter;
    }

    /**
     * Only a quoted boundary matches, and the value runs to the next quote, so 'boundary="abc";
     * x=1' gives abc; an unquoted boundary gives null.
     */
    public static String getNestedDelimiterFromContentType(String contentType) {
        Pair<String, String> delimiterIdentifier = DELIMITER_WITH_QUOTES;
        return ShadowFileUtil.getStringBetween(delimiterIdentifier.getKey(), delimiterIdentifier.getValue(), contentType);
    }

    /**
     * Returns the whole first line that starts with Content-Type in any case, header name
     * included, or null if there is none; Scanner hides read errors, which end the scan like end
     * of file.
     */
    public static String getNestedContentTypeFromFile(File tempFile) throws IOException {
        try (InputStream fileStream = new FileInputStream(tempFile)) {
            try (BufferedInputStream bufferIn = new BufferedInputStream(fileStream)) {
                Scanner sc = new Scanner(bufferIn);
                try {
                    while (sc.hasNextLine()) {
                        String line = sc.nextLine();
                        boolean match = line.regionMatches(true, 0, "Content-Type", 0, "Content-Type".length());
                        if (match){
                            return line;
                        }
                    }
                } finally {
                    sc.close();
                }
            }
        }
        return null;
    }

    public static Boolean isNestedMultipartPresent(String multipartHeaders){
        // The headers are lower-cased first, so the name matches in any case; the result runs to
        // the next newline, and no newline gives false.
        String line = ShadowFileUtil.getStringBetween("content-type", "\n", multipartHeaders.toLowerCase(java.util.Locale.ROOT));
        if(line == null){
            return false;
        }
        ArrayList<String> possibleNestedMultipartIdentifiers = new ArrayList<>();
        possibleNestedMultipartIdentifiers.add("application/http");
        // Only application/http counts as nested, found by a substring test on the text after the
        // header name, e.g. ': application/http' gives true.
        return possibleNestedMultipartIdentifiers.stream().anyMatch(identifier -> line.contains(identifier));
    }
}
