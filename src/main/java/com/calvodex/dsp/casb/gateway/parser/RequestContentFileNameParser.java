/*
 * Collects file names from the request body between the start and end markers given in the action
 * parameters, and records them on the session.
 */
package com.calvodex.dsp.casb.gateway.parser;

import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.gateway.policy.ActionParams;

import java.util.Map;

public class RequestContentFileNameParser extends FileNameParser
{

	@Override
	public Map<String, Object> parse(Session flow, Map<String, String> actionParamsMap) 
	{
		String filePath = null;
		String reqContent = flow.get_request_content();
		String startsWith =  actionParamsMap.get(ActionParams.STARTSWITH.name());
		String endsWith =  actionParamsMap.get(ActionParams.ENDSWITH.name());
		filePath = getMultipleFileNamesFromHttpContent(startsWith, endsWith, reqContent);
		setResult(flow,filePath);
		// Always returns null; the result reaches callers only through setResult.
		return null;
	}

}
