/*
 * Reads the file name from the request URI's query parameter named by the FILENAME_PARAM action
 * parameter and records it.
 */
package com.calvodex.dsp.casb.gateway.parser;

import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.gateway.policy.ActionParams;

import io.netty.handler.codec.http.QueryStringDecoder;

import java.util.List;
import java.util.Map;

public class RequestParameterFileNameParser extends FileNameParser
{

	@Override
	public Map<String, Object> parse(Session flow, Map<String, String> actionParamsMap) 
	{
		String filePath="";
		String reqUri = flow.get_request_uri();
		List<String> parameters = new QueryStringDecoder(reqUri).parameters().get(actionParamsMap.get(ActionParams.FILENAME_PARAM.name()));
		if(parameters!=null){
			// Only the first value counts when the parameter repeats; when it is absent the empty
			// string is recorded.
			filePath = parameters.get(0);
		}
		setResult(flow,filePath);
		return null;
	}

}
