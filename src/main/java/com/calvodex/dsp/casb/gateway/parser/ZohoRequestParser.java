/*
 * Gets the file name from the x-filename header, else the file-name header, else from the request
 * URI by one of three query shapes, and "-" means nothing was found. The URI is percent-decoded
 * for the branch tests, while query values come from a decoder built on the undecoded URI.
 */
package com.calvodex.dsp.casb.gateway.parser;

import com.calvodex.dsp.casb.gateway.db.Session;

import io.netty.handler.codec.http.QueryStringDecoder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZohoRequestParser extends FileNameParser
{

	@Override
	public Map<String, Object> parse(Session flow, Map<String, String> actionParamsMap)
	{
		Map<String, Object> result = new HashMap<>();
		String filePath = "-";
		try
		{
			// The URI is parsed only when both headers are absent.
			if( (filePath = flow.get_request_header("x-filename")) == null)
				if( (filePath = flow.get_request_header("file-name")) == null){
					String reqUri = flow.get_request_uri();
					result = parse(reqUri);
					// When parsing failed before filePath was stored, getOrDefault supplies "-".
					filePath =  String.valueOf(result.getOrDefault("filePath", "-"));
				}
			setResult(flow, filePath);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Parses zoho request uri and extracts file name.
	 * @param reqUri
	 * @return Map< String, Object> result which contains keys such as 
	 * "filePath" , "queryStrDec"
	 */
	public static Map< String, Object> parse(String reqUri){
		Map< String, Object> result = new HashMap<String, Object> ();
		String filePath = "-";
		try{
			QueryStringDecoder queryStrDec = new  QueryStringDecoder(reqUri);
			reqUri = QueryStringDecoder.decodeComponent(reqUri);
			// Unlike O365Parser, this entry holds the decoded URI string, not the decoder.
			result.put("queryStrDec",reqUri);
			if(!reqUri.contains("?")) {
				result.put("filePath", filePath);
				return result;
			}
			if(reqUri.contains("cloudpicker?doc") ){
				// The doc parameter holds JSON; the file name is the value of "docName".
				String regex = "\"docName\":\"";
				// Ends one character before the next ," to drop the closing quote:
				// {"docName":"a.txt","x":1} gives a.txt.
				filePath = reqUri.substring(  reqUri.indexOf(regex) + regex.length(),reqUri.indexOf(",\"", reqUri.indexOf(regex)) -1);
			}else if(reqUri.contains("api/v1/upload") ){
				String parentId = queryStrDec.parameters().containsKey("parent_id") ? queryStrDec.parameters().get("parent_id").get(0) : null;
				// A missing filename parameter throws here, leaving filePath unset in the map.
				filePath = queryStrDec.parameters().get("filename").get(0);
			}else if(reqUri.contains("/messages/attachments") ){
				filePath = queryStrDec.parameters().get("fileName").get(0);
			}
			result.put("filePath", filePath);
		}catch(Exception e){
			e.printStackTrace();
		}

		return result;

	}
}
