/*
 * Applies mail policies to a compose request whose body is a nested JSON array instead of
 * marker-delimited text. It URL-decodes the body, walks a fixed index path to the message array,
 * copies sender, recipients, subject and body into a mail-details object, and passes it to
 * MailControlUtil; a match blocks and tags the session. The return value tells whether a policy
 * matched.
 */
package com.calvodex.dsp.casb.gateway.dlp.control.mailcontrol;

import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.gateway.dlp.engine.ControlEngine;
import com.calvodex.dsp.casb.gateway.policy.ActionParams;

import java.net.URLDecoder;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class GsuiteMailControl extends ControlEngine
{

	private static final Logger LOGGER = Logger.getLogger(GsuiteMailControl.class.getName());

	@Override
	public Boolean checkAndControl(Session flow, Map<String, String> actionParamsMap)
	{

		String reqContent = flow.get_request_content();
		String policyName = null;
		try
		{
			JSONObject mailDetails = new JSONObject();
			reqContent = URLDecoder.decode(reqContent, "UTF-8");

			// Removing escaped quotes lets strings nested inside the array parse, and the stripped
			// text is also what the attachment check searches.
			reqContent = reqContent.replaceAll("\\\\\"", "");

			// Any missing level or wrong element type along this path throws, and the method then
			// returns false.
			JSONArray baseJsonArray = new JSONArray(reqContent).getJSONArray(1).getJSONArray(0).getJSONArray(0).getJSONArray(1).getJSONArray(1).getJSONArray(13).getJSONArray(0);
			mailDetails.put(ActionParams.ActionParamsValueName.FROM.name().toLowerCase(), baseJsonArray.optString(1));
			mailDetails.put(ActionParams.ActionParamsValueName.TO.name().toLowerCase(), baseJsonArray.optString(2));
			mailDetails.put(ActionParams.ActionParamsValueName.CC.name().toLowerCase(), baseJsonArray.optString(3));
			mailDetails.put(ActionParams.ActionParamsValueName.BCC.name().toLowerCase(), baseJsonArray.optString(4));
			mailDetails.put(ActionParams.ActionParamsValueName.SUBJECT.name().toLowerCase(), baseJsonArray.optString(7));
			mailDetails.put(ActionParams.ActionParamsValueName.BODY.name().toLowerCase(), baseJsonArray.optString(8));
			// Searched for as a plain substring only when a policy requires an attachment.
			mailDetails.put("attachmentRegex", "/gmail/att/");

			policyName = MailControlUtil.checkCXInputMatchesSessionMailDetails(mailDetails, actionParamsMap, reqContent);
			if (policyName != null)
			{
				block(flow);
				flow.tagFilter(policyName);
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "GsuiteMailControl :: Exception - ", e);
		}

		return policyName != null;
	}
}
