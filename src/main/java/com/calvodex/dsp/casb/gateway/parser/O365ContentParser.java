/*
 * Finds an upload file name in a request body by trying, in order: a RelationshipName element, a
 * multipart FileName field, every filename=" value (joined), and then the JSON keys name, files,
 * value and itemPath. The first match wins and "/" means none. A name other than "/" or "" is
 * stored through setResult, and the session is marked as a multi-file upload when the URI contains
 * upload.aspx.
 */
package com.calvodex.dsp.casb.gateway.parser;

import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.gateway.utils.operators.StringEx;

import java.util.HashMap;
import java.util.Map;

public class O365ContentParser extends FileNameParser {

	@Override
	public Map<String, Object> parse(Session flow, Map<String,String> actionParamsMap) {
		String reqContent = flow.get_request_content();
		String reqUri = flow.get_request_uri();
		Map<String, Object> result = parse(reqContent);
		if (!result.get("filePath").toString().equals("/") && !result.get("filePath").toString().isEmpty()) {
			setResult(flow, (String) result.get("filePath"));
			if(reqUri.contains("upload.aspx")) {
				flow.uploadedFileDetails().enableMultiFileUpload();
			}
		}
		return result;

	}

	private Map<String, Object> parse(String reqContent) {
		Map<String, Object> result = new HashMap<String, Object>();
		String filePath = "/";
		String res = null;
		try {
			while (true) {
				// The loop runs at most once; each break ends the ordered first-match chain.
				if((res = StringEx.stringBetween("<RelationshipName>", "</RelationshipName>", reqContent)) != null) {
					filePath = res;
					break;
				}
				// The text between name="FileName" and the next dashes holds the line breaks
				// around the field value, so trim leaves only the value.
				if ((res = StringEx.stringBetween("name=\"FileName\"", "-----", reqContent)) != null) {
					filePath = res.trim();
					break;
				}
				if(reqContent.contains("filename=\"")) {
					// Every filename=" value in the body is collected and joined with
					// CP_DELIMITER.
					filePath = getMultipleFileNamesFromHttpContent("filename=\"", "\"", reqContent);
		    		
					  break;
		    	}
				if ((res = StringEx.stringBetween("\"name\":\"", "\"", reqContent)) != null) {
					filePath = res;
					break;
				}
				if ((res = StringEx.stringBetween("\"files\":[\"", "\"", reqContent)) != null) {
					filePath = res;
					break;
				}
				if ((res = StringEx.stringBetween("\"value\":\"", "\"", reqContent)) != null) {
					filePath = res;
					break;
				}
				if ((res = StringEx.stringBetween("\"itemPath\":\"", "\"", reqContent)) != null) {
					filePath = res;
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
