/*
 * Builds mail details from request text and tests them against customer policies.
 * checkCXInputMatchesSessionMailDetails walks the CX_PARAMS array in order and returns the name of
 * the first policy whose six field conditions and attachment condition all hold, or null.
 * getMailDetailsFromSession fills the details from start/end markers listed in FIXED_PARAMS.
 */
package com.calvodex.dsp.casb.gateway.dlp.control.mailcontrol;

import com.calvodex.dsp.casb.gateway.dlp.utils.ControlUtils;
import com.calvodex.dsp.casb.gateway.policy.ActionParams;
import com.calvodex.dsp.casb.gateway.utils.operators.StringEx;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MailControlUtil
{

	public static String checkCXInputMatchesSessionMailDetails(JSONObject mailDetails, Map<String, String> actionParamsMap, String reqContent) throws Exception
	{
		String value = actionParamsMap.get(ActionParams.CX_PARAMS.name());
		JSONArray cx_params = new JSONArray(value);

		// When several policies match, the earliest in the array wins.
		for (int i = 0; i < cx_params.length(); i++)
		{
			JSONObject cx_param = cx_params.getJSONObject(i);
			String result;
			if ((result = mailInputsMatchesSession(cx_param, mailDetails, reqContent, ActionParams.ActionParamsValueName.CUSTOMER_POLICY_NAME.name().toLowerCase())) != null)
			{
				return result;
			}
		}
		return null;
	}

	private static String mailInputsMatchesSession(JSONObject cx_param, JSONObject mailDetails, String reqContent, String actionParamResult) throws Exception
	{
		String mailEntities[] =
		{ "from", "cc", "bcc", "to", "subject", "body" };
		for (String mailEntity : mailEntities)
		{
			// A field missing from the policy defaults to "Anyone" with an empty condition type,
			// and a field missing from the details compares as "". The first failing field rejects
			// the policy.
			String input = cx_param.optJSONObject(mailEntity, new JSONObject()).optString("value", "Anyone");
			String input_cond = cx_param.optJSONObject(mailEntity + "_cond_type", new JSONObject()).optString("value");
			String session_value = mailDetails.optString(mailEntity, "");
			if (!ControlUtils.evaluateSessionVsUserInputs(session_value, input, input_cond))
			{
				return null;
			}
		}
		return checkMailAttachment(cx_param, mailDetails, reqContent, actionParamResult);
	}

	private static String checkMailAttachment(JSONObject cxParam, JSONObject mailDetails, String reqContent, String actionParamResult)
	{
		String attachment_cond_type = cxParam.optJSONObject(ActionParams.ActionParamsValueName.ATTACHMENT_COND_TYPE.name().toLowerCase(), new JSONObject()).optString("value");
		// The fallback pattern is a placeholder that is not expected to occur in request content
		if (attachment_cond_type.equalsIgnoreCase("is_present") && !reqContent.contains(mailDetails.optString("attachmentRegex", "!@#$%^&*()_+")))
		{
			return null;
		}
		// A matching policy with no name field returns "", which is still non-null and therefore
		// counts as a match.
		return cxParam.optString(actionParamResult, "");
	}

	public static JSONObject getMailDetailsFromSession(String reqContent, Map<String, String> actionParamsMap)
	{
		JSONObject mailDetails = new JSONObject();
		String value = (actionParamsMap.get(ActionParams.FIXED_PARAMS.name())).toString();
		JSONObject fixedParamsJSON = new JSONObject(value);

		Iterator<String> keys = fixedParamsJSON.keys();

		while (keys.hasNext())
		{
			String key = keys.next();

			// Object values are marker pairs and become extracted fields, the attachmentRegex
			// string is copied unchanged, and other plain values are ignored.
			if (fixedParamsJSON.get(key) instanceof JSONObject)
			{
				String mailEntryValue = retreiveMailEntry(fixedParamsJSON.getJSONObject(key), reqContent);
				mailDetails.put(key, mailEntryValue);
			}
			else if (key.equalsIgnoreCase("attachmentRegex"))
			{
				mailDetails.put(key, fixedParamsJSON.optString(key));
			}
		}
		return mailDetails;
	}

	public static String retreiveMailEntry(JSONObject jsonObject, String reqContent)
	{
		// optString gives "" for a missing start or end, and that value is passed to stringBetween
		// unchanged.
		return StringEx.stringBetween(jsonObject.optString("start"), jsonObject.optString("end"), reqContent);
	}
}
