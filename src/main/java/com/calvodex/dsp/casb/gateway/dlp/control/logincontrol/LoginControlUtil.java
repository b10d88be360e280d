/*
 * Extracts a login name from a session and matches it against a policy's username rule. In the
 * FIXED_PARAMS JSON, "switch" names a session key whose value selects an entry under "case". That
 * entry names the session key holding the raw data and lists "rawdata_parse_rules", which are
 * applied in order, each working on the previous result. A null name means it could not be found.
 */
package com.calvodex.dsp.casb.gateway.dlp.control.logincontrol;

import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.gateway.dlp.utils.ControlUtils;
import com.calvodex.dsp.casb.gateway.policy.ActionParams;
import com.calvodex.dsp.casb.gateway.utils.operators.StringEx;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginControlUtil
{

	private static final Logger LOGGER = Logger.getLogger(LoginControlUtil.class.getName());

	public static String unameMatchesRegex(Map<String, String> actionParamsMap, String loginName) throws Exception
	{
		// Returns the matching policy's name, or null, which DefaultLoginControl uses to decide
		// whether to block.
		return ControlUtils.actionParamMatchesSessionValue(actionParamsMap, ActionParams.ActionParamsValueName.USERNAME.name(), ActionParams.ActionParamsValueName.USERNAME_COND_TYPE.name(), ActionParams.ActionParamsValueName.CUSTOMER_POLICY_NAME.name(), loginName);

	}

	public static String getLoginName(Map<String, String> actionParamsMap, Session flow) throws Exception
	{
		String loginName = null;
		String caseKey = null;

		String value = actionParamsMap.get(ActionParams.FIXED_PARAMS.name());
		JSONObject fixedParamsJSON = new JSONObject(value);
		String switchVal = fixedParamsJSON.getString("switch");
		// The literal switch value "dummy" skips the session lookup, so the case keyed "dummy" is
		// always used.
		if (switchVal.equalsIgnoreCase("dummy"))
		{
			caseKey = "dummy";
		}
		else
		{
			Object switchObj = flow.get(switchVal);
			// A missing switch key or an unlisted case returns null instead of throwing.
			if (switchObj == null)
			{
				return loginName;
			}
			caseKey = switchObj.toString();
		}

		JSONObject caseJSON = fixedParamsJSON.getJSONObject("case");
		JSONObject caseValue = caseJSON.optJSONObject(caseKey);
		if (caseValue == null)
		{
			return loginName;
		}
		String rawDataIn = caseValue.getString("rawdata_in");
		// When this session key is absent, no rule runs and the result is null.
		Object rawDataObj = flow.get(rawDataIn);
		String rawData = rawDataObj == null ? null : rawDataObj.toString();

		JSONArray rawDataParseRules = caseValue.getJSONArray("rawdata_parse_rules");
		if (rawData != null)
		{
			// Each rule overwrites loginName, so order matters: ["substring_startend","decode"]
			// cuts the name out and then URL-decodes it, but putting "decode" first decodes null
			// and yields null.
			for (Object parseRuleObj : rawDataParseRules)
			{
				String parseRule = parseRuleObj.toString();
				switch (parseRule)
				{
				// Takes the raw data as the login name.
				case "fullstring":
					loginName = rawData;
					break;
				case "substring_startend":
					JSONArray loginNameLocArr = caseValue.getJSONArray(parseRule);
					loginName = getSubstringFromRaw(rawData, loginNameLocArr, loginName);
					break;
				case "decode":
					loginName = getDecodeString(loginName);
					break;
				case "customMethod":
					JSONObject customMethodObj = caseValue.getJSONObject(parseRule);
					loginName = getLoginNameUsingCustomFunc(flow, customMethodObj, loginName);
					break;
				// Unknown rule names are skipped and leave loginName unchanged.
				default:
				}
			}
		}
		return loginName;
	}

	/**
	 * URL-decodes as UTF-8; any failure, including a null input, yields null.
	 */
	private static String getDecodeString(String loginName)
	{
		try
		{
			loginName = URLDecoder.decode(loginName, StandardCharsets.UTF_8.name());
		}
		catch (Exception e)
		{
			loginName = null;
			LOGGER.log(Level.INFO, "LoginControl :: Exception while decoding loginname - {0}", new Object[] { e.getMessage() });
		}
		return loginName;
	}

	/**
	 * Tries each {start, end} entry in order and keeps the first non-null extraction; a missing
	 * end is passed as null. If nothing matches the result is null, and an empty list returns the
	 * incoming name unchanged.
	 */
	private static String getSubstringFromRaw(String rawData, JSONArray loginNameLocArr, String loginName)
	{
		for (Object loginNameLocObj : loginNameLocArr)
		{
			JSONObject loginNameLoc = (JSONObject) loginNameLocObj;
			String start = loginNameLoc.getString("start");
			String end = loginNameLoc.optString("end", null);
			if ((loginName = StringEx.stringBetween(start, end, rawData)) != null)
			{
				break;
			}
		}
		return loginName;
	}

	private static String getLoginNameUsingCustomFunc(Session flow, JSONObject customMethodObj, String loginName)
	{
		try
		{
			String customMethodName = customMethodObj.getString("customMethodName");
			JSONArray customMethodParams = customMethodObj.getJSONArray("customMethodParams");
			int customMethodParamsCount = customMethodParams.length();
			Class<?>[] parameterTypes = new Class[customMethodParamsCount + 1];
			Object[] parameters = new Object[customMethodParamsCount + 1];
			// Params starting with '@' are session keys; the current login name is passed as the last argument
			for (int i = 0; i < customMethodParamsCount; i++)
			{
				Object param = customMethodParams.get(i);
				// The declared type comes from the JSON literal before '@' substitution, so
				// session-key params always count as String. For example ["@a","@b"] gives
				// (String, String, String), which matches getLoginNameForGsuiteApp.
				parameterTypes[i] = param.getClass();
				if (param.toString().startsWith("@"))
				{
					param = flow.get(param.toString().substring(1));
				}
				parameters[i] = param;
			}
			parameterTypes[customMethodParamsCount] = String.class;
			parameters[customMethodParamsCount] = loginName;
			LoginControlCustomMethods customLoginControl = new LoginControlCustomMethods();
			Class<?> customLoginControlClass = customLoginControl.getClass();
			// Only public methods are found, and a name or signature mismatch falls into the catch
			// below and yields null.
			Method method = customLoginControlClass.getMethod(customMethodName, parameterTypes);
			loginName = (String) method.invoke(customLoginControl, parameters);
		}
		catch (InvocationTargetException e)
		{
			loginName = null;
			LOGGER.log(Level.INFO, "LoginControl :: InvocationTargetException while getting loginname from custom function");
			LOGGER.log(Level.INFO, "LoginControl :: InvocationTargetException Cause :: ", e.getCause());
		}
		catch (Exception e)
		{
			loginName = null;
			LOGGER.log(Level.INFO, "LoginControl :: Exception while getting loginname from custom function", e);
		}
		return loginName;
	}
}
