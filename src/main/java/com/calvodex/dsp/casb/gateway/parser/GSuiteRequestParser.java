/*
 * Records the x-goog-upload-file-name request header as the upload name and returns null.
 */
package com.calvodex.dsp.casb.gateway.parser;

import com.calvodex.dsp.casb.gateway.db.Session;

import java.util.Map;

public class GSuiteRequestParser extends FileNameParser {

    @Override
    public Map<String, Object> parse(Session flow, Map<String, String> actionParamsMap) {
        String filePath = "-";
        try {
            if (flow.get_request_header("x-goog-upload-file-name") != null) {
                filePath = flow.get_request_header("x-goog-upload-file-name");
            }
            // This runs whether or not the header exists, so "-" is stored when it is absent.
            setResult(flow, filePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
