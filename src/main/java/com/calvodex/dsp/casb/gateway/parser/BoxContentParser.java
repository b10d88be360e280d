/*
 * Finds an upload name in Box request content as the text after a name":" pattern up to the next
 * quote. When a name is found, it is recorded and the current policy's request-content check is
 * removed.
 */
package com.calvodex.dsp.casb.gateway.parser;

import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.gateway.utils.operators.StringEx;

import java.util.HashMap;
import java.util.Map;

public class BoxContentParser extends FileNameParser {

    @Override
    public Map<String, Object> parse(Session flow, Map<String, String> actionParamsMap) {
        String reqContent = flow.get_request_content();
        Map<String, Object> result = parse(reqContent);
        // "/" is the not-found marker that the static parse leaves in place.
        if (!result.get("filePath").toString().equals("/")) {
            setResult(flow, (String) result.get("filePath"));
            flow.removeReqConPolicy(flow.policy().policyId());
        }
        return result;
    }

    public static Map<String, Object> parse(String reqContent) {
		Map<String, Object> result = new HashMap<>();
		String filePath = "/";
        String res = null;
        try {
			// The pattern has no leading quote, so it also appears inside keys such as
			// "filename":" or "display_name":".
			if ((res = StringEx.stringBetween("name\":\"", "\"", reqContent)) != null) {
				filePath = res;
			}
			result.put("filePath", filePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
    }

}
