package com.calvodex.dsp.casb.gateway.parser;

import com.calvodex.dsp.casb.gateway.db.Session;

import java.util.HashMap;
import java.util.Map;

public class DropBoxContentParser extends FileNameParser{

    @Override
    public Map<String, Object> parse(Session flow, Map<String, String> actionParamsMap) {
        String reqContent = flow.get_request_content();
        // "/" or "" means no path was found. Otherwise every path found is recorded and the
        // request-content policy is removed.
        Map<String, Object> result = parse(reqContent);
        if (!result.get("filePath").toString().equals("/") && !result.get("filePath").toString().isEmpty()) {
            setResult(flow, (String) result.get("filePath"));
            flow.removeReqConPolicy(flow.policy().policyId());
        }
        return result;
    }

    // sample http request content {"path":"/Screenshot.png","autorename"
    public static Map<String, Object> parse(String reqContent) {
        Map<String, Object> result = new HashMap<String, Object>();
        String filePath = "/";
        try {
            // Collects every "path" value ending in "}, joined by "CP_DELIMITER". With no match the helper
            // returns "", not "/".
            filePath = getMultipleFileNamesFromHttpContent("\"path\":\"", "\"}", reqContent);    
            result.put("filePath", filePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
		return result;
    }
    
}
