/*
 * Finds an upload file name in a request body by trying JSON keys in a fixed order: filename, then
 * name, each giving one value, then title and then originalFilename, each giving every match
 * joined. A name other than "/" or "" is stored through setResult. The session is marked as a
 * multi-file upload when the URI contains batch?.
 */
package com.calvodex.dsp.casb.gateway.parser;

import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.gateway.utils.operators.StringEx;

import java.util.HashMap;
import java.util.Map;

public class GSuiteContentParser extends FileNameParser {

	@Override
	public Map<String, Object> parse(Session flow, Map<String,String> actionParamsMap) {
		String reqContent = flow.get_request_content();
		String reqUri = flow.get_request_uri();
		Map<String, Object> result = parse(reqContent);
		// "/" is the default when no key matched, and "" comes from the multi-name helper when no
		// closing quote followed; both mean no name was found.
		if (!result.get("filePath").toString().equals("/") && !result.get("filePath").toString().isEmpty()) {
			setResult(flow, (String) result.get("filePath"));
			if(reqUri.contains("batch?")) {
				flow.uploadedFileDetails().enableMultiFileUpload();
			}
		}
		return result;

	}
	
	public static Map<String, Object> parse(String reqContent) {
		Map<String, Object> result = new HashMap<String, Object>();
		String filePath = "/";
		String res = null;
		try {
			// The loop runs at most once; each break ends an ordered first-match chain, so an
			// earlier key wins over a later one.
			while (true) {
				
				if ((res = StringEx.stringBetween("\"filename\":\"", "\"", reqContent)) != null) {
					filePath = res;
					break;
				}
				
				if ((res = StringEx.stringBetween("\"name\":\"", "\"", reqContent)) != null) {
					filePath = res;
					break;
				}
				
				if(reqContent.contains("\"title\":\"")) {
					// Every title value is collected, so several files in one body give one string
					// joined by CP_DELIMITER.
					filePath = getMultipleFileNamesFromHttpContent("\"title\":\"", "\"", reqContent);
		    		
					  break;
		    	}
				
				if(reqContent.contains("\"originalFilename\":\"")) {
					filePath = getMultipleFileNamesFromHttpContent("\"originalFilename\":\"", "\"", reqContent);
		    		
					  break;
		    	}
				
				break;
			}
			
			result.put("filePath", filePath);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
}
