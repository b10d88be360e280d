/*
 * Records as the file name the value of the request header named by the HEADERNAME action
 * parameter.
 */
package com.calvodex.dsp.casb.gateway.parser;

import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.gateway.policy.ActionParams;

import java.util.Map;

public class RequestHeaderFileNameParser extends FileNameParser
{

	@Override
	public Map<String, Object> parse(Session flow, Map<String, String> actionParamsMap) 
	{
		// Any exception is printed and leaves the result unset.
		try	{
			String headerName =actionParamsMap.get(ActionParams.HEADERNAME.name());
			setResult(flow,flow.get_request_header(headerName));
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

}
