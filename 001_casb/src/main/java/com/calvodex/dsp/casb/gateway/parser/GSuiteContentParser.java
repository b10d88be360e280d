/*
 * Finds upload names in Google request content and records them on the session. The static parse
 * tries a "filename" value, then a "name" value, then all "title" values and finally all
 * "originalFilename" values, and keeps "/" when none is present. When a name is found, a request
 * whose URI contains batch? is marked as a multi-file upload. Any other request has the current
 * policy's request-content check removed.
 */
package com.calvodex.dsp.casb.gateway.parser;

import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.gateway.utils.operators.StringEx;

import java.util.HashMap;
import java.util.Map;

public class GSuiteContentParser extends FileNameParser {

    @Override
    public Map<String, Object> parse(Session flow, Map<String, String> actionParamsMap) {
        String reqContent = flow.get_request_content();
        String reqUri = flow.get_request_uri();
        Map<String, Object> result = parse(reqContent);
        // "/" is the not-found marker that the static parse leaves in place.
        if (!result.get("filePath").toString().equals("/")) {
            setResult(flow, (String) result.get("filePath"));
            if (!reqUri.contains("batch?")) {
                flow.removeReqConPolicy(flow.policy().policyId());
            } else {
                flow.uploadedFileDetails().enableMultiFileUpload();
            }
        }
        return result;
    }

    public static Map<String, Object> parse(String reqContent) {
        Map<String, Object> result = new HashMap<>();
        String filePath = "/";
        String res = null;
        try {
            // The first two keys yield a single value through StringEx.stringBetween. The title
            // and originalFilename keys use getMultipleFileNamesFromHttpContent, which gathers
            // every occurrence joined by ", ".
            if ((res = StringEx.stringBetween("\"filename\":\"", "\"", reqContent)) != null) {
                filePath = res;
            } else if ((res = StringEx.stringBetween("\"name\":\"", "\"", reqContent)) != null) {
                filePath = res;
            } else if (reqContent.contains("\"title\":\"")) {
                filePath = getMultipleFileNamesFromHttpContent("\"title\":\"", "\"", reqContent);
            } else if (reqContent.contains("\"originalFilename\":\"")) {
                filePath = getMultipleFileNamesFromHttpContent("\"originalFilename\":\"", "\"", reqContent);
            }
            result.put("filePath", filePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
