/*
 * Finds a file name in a request body by trying an ordered list of markers; the first match wins,
 * and "/" remains when none matches. A found name is recorded on the session. Outside the
 * attachments URI pattern the current policy is then removed from the session's request-content
 * policies, while attachment requests keep it and switch on multi-file upload.
 */
package com.calvodex.dsp.casb.gateway.parser;

import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.gateway.utils.operators.StringEx;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Class for parsing file names in Zoho
 * 
 *
 */
public class ZohoContentParser extends FileNameParser
{

	@Override
	public Map<String, Object> parse(Session flow, Map<String, String> actionParamsMap)
	{

		String reqContent = flow.get_request_content();
		String reqUri = flow.get_request_uri();
		Map<String, Object> result = parse(reqContent);
		// Null, "/" and the empty string all count as not found.
		if (result.get("filePath") != null && !result.get("filePath").toString().equals("/") && !result.get("filePath").toString().isEmpty())
		{
			setResult(flow, (String) result.get("filePath"));
			if(! StringEx.contains(reqUri, "/api/*/portal/*/attachments"))
				flow.removeReqConPolicy(flow.policy().policyId());
			else
					flow.uploadedFileDetails().enableMultiFileUpload();
			
		}
		return result;
	}

	public static Map<String, Object> parse(String reqContent)
	{
		Map<String, Object> result = new HashMap<>();
		String filePath = "/";
		String res = null;
		try
		{
			// Quoted multipart filename headers are checked first and may yield several names; the
			// case-sensitive fileName variants follow.
			if (reqContent.contains("filename=\""))
			{
				filePath = getMultipleFileNamesFromHttpContent("filename=\"", "\"", reqContent);
			}
			else if ((res = StringEx.stringBetween("fileName=\"", "\"", reqContent)) != null)
			{
				filePath = res;
			}
			else if ((res = StringEx.stringBetween("cloudpicker_docname", "rid", reqContent)) != null)
			{
				// e.g. "cloudpicker_docname":"proto.html", followed by the download link
				filePath = URLDecoder.decode(res, "UTF-8");
				filePath = StringEx.stringBetween("\":\"", "\"", filePath);
			}
			else if ((res = StringEx.stringBetween("fileName=", "&folderId", reqContent)) != null)
			{
				filePath = res;
			}
			else if ((res = StringEx.stringBetween("fileName\":\"", "\"", reqContent)) != null)
			{
				filePath = res;
			}
			else if ((res = StringEx.stringBetween("gadgeturl=", "&zsreqcsr", reqContent)) != null)
			{
				filePath = res;
				// Two decoding passes undo double percent-encoding, e.g. %253D becomes %3D and
				// then =, before docName is cut out.
				filePath = URLDecoder.decode(URLDecoder.decode(filePath, "UTF-8"), "UTF-8");
				filePath = StringEx.stringBetween("docName=", "&zservice", filePath);
			}
			else if (reqContent.contains("docName"))
			{
				// The whole body is decoded, then every "docName":"…", value is collected.
				filePath = URLDecoder.decode(reqContent, "UTF-8");
				filePath = getMultipleFileNamesFromHttpContent("\"docName\":\"", "\",", filePath);
			}
			else if (reqContent.contains("name=\"attachments\"") && ((res = StringEx.stringBetween("\"name\":\"", "\"", reqContent)) != null))
			{
				filePath = res;
			}
			else if ((res = StringEx.stringBetween("name=\"filename\"", "-----", reqContent)) != null)
			{
				// Takes the form field's value up to the next boundary dashes, trimming the
				// surrounding line breaks.
				filePath = res.trim();
			}

			result.put("filePath", filePath);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
}
