/*
 * Collects every filename="…" value from multipart request content, records the joined names as
 * the upload and marks it as multi-file. Unlike the Box and O365 parsers, it leaves the
 * request-content policy in place.
 */
package com.calvodex.dsp.casb.gateway.parser;

import com.calvodex.dsp.casb.gateway.db.Session;

import java.util.HashMap;
import java.util.Map;

public class MultipartContentParser extends FileNameParser {

    @Override
    public Map<String, Object> parse(Session flow, Map<String, String> actionParamsMap) {
        String reqContent = flow.get_request_content();
        Map<String, Object> result = parse(reqContent);
        // An empty result occurs when filename=" is present but no closing quote follows it. Both
        // "" and "/" skip recording.
        if (!result.get("filePath").toString().equals("/") && !result.get("filePath").toString().isEmpty()) {
            setResult(flow, (String) result.get("filePath"));
            flow.uploadedFileDetails().enableMultiFileUpload();
        }
        return result;
    }

    public static Map<String, Object> parse(String reqContent) {
		Map<String, Object> result = new HashMap<>();
		String filePath = "/";
        String res = null;
        try {
			// Every filename="…" value is joined with "CP_DELIMITER". Without one the path stays "/".
			if (reqContent.contains("filename=\"")) {
				filePath = getMultipleFileNamesFromHttpContent("filename=\"", "\"", reqContent);
            }
			result.put("filePath", filePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
    }

}
