/*
 * Pulls attachment part names out of a JSON request body. Once a name is found, it records the
 * name and removes the current policy from the session's request-content policies.
 */
package com.calvodex.dsp.casb.gateway.parser;

import com.calvodex.dsp.casb.gateway.db.Session;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * 
 * Class For parsing file names in YahooMail.
 *
 */
public class YahooContentParser extends FileNameParser
{

	@Override
	public Map<String, Object> parse(Session flow, Map<String, String> actionParamsMap) 
	{
		String reqContent = flow.get_request_content();
		Map<String, Object> result = parse(reqContent);
		// Both the "/" default and the empty string mean no name was found.
		if(!result.get("filePath").toString().equals("/") && !result.get("filePath").toString().isEmpty()){
			setResult(flow, (String) result.get("filePath"));
			flow.removeReqConPolicy(flow.policy().policyId());
		}
		
		return result;
	}

	public static Map<String, Object> parse(String reqContent)
	{
		Map<String, Object> result = new HashMap<>();
		String filePath = "/";
		try {
			if(reqContent.contains("}}},{\"partName\"") && reqContent.contains(",\"filters")){
				// Only text after the first "}}}," is searched, so partName entries before it are
				// skipped.
				filePath = getMultipleFileNamesFromHttpContent("\"partName\":\"", "\"", reqContent.substring(reqContent.indexOf("}}},") + "}}},".length()));
			}
			result.put("filePath", filePath);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
}
