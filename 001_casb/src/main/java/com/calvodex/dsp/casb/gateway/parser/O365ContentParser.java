/*
 * Finds an upload name in Microsoft request content by trying six patterns in a fixed order. It
 * keeps the first one for which StringEx.stringBetween returns a value: a RelationshipName
 * element, a quoted filename=, and then the JSON keys name, files (first array entry), value and
 * itemPath. A found name is recorded and the current policy's request-content check is removed.
 * Otherwise the path stays "/" and the session is left unchanged.
 */
package com.calvodex.dsp.casb.gateway.parser;

import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.gateway.utils.operators.StringEx;

import java.util.HashMap;
import java.util.Map;

public class O365ContentParser extends FileNameParser {

    @Override
    public Map<String, Object> parse(Session flow, Map<String, String> actionParamsMap) {
        String reqContent = flow.get_request_content();
        Map<String, Object> result = parse(reqContent);
        if (!result.get("filePath").toString().equals("/")) {
            setResult(flow, (String) result.get("filePath"));
            flow.removeReqConPolicy(flow.policy().policyId());
        }
        return result;
    }
    
    /**
     * This method is private, so unlike the Box and GSuite static parsers it cannot be called on
     * raw content from other classes.
     */
    private Map<String, Object> parse(String reqContent) {
		Map<String, Object> result = new HashMap<>();
		String filePath = "/";
        String res = null;
        try {
            // The order decides which value wins when the content holds several keys. For example,
            // content with both filename=" and "value":" yields the filename.
            if ((res = StringEx.stringBetween("<RelationshipName>", "</RelationshipName>", reqContent)) != null) {
				filePath = res;
            }
            else if ((res = StringEx.stringBetween("filename=\"", "\"", reqContent)) != null) {
				filePath = res;
            }
            else if ((res = StringEx.stringBetween("\"name\":\"", "\"", reqContent)) != null) {
				filePath = res;
            }
            else if ((res = StringEx.stringBetween("\"files\":[\"", "\"", reqContent)) != null) {
				filePath = res;
			}
			else if ((res = StringEx.stringBetween("\"value\":\"", "\"", reqContent)) != null) {
				filePath = res;
			}
			else if ((res = StringEx.stringBetween("\"itemPath\":\"", "\"", reqContent)) != null) {
				filePath = res;
			}
			result.put("filePath", filePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
    }

}
