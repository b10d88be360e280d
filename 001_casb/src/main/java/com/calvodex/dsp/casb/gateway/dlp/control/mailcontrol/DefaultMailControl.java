/*
 * Applies mail policies to a session's request body: it URL-decodes the body, extracts mail fields
 * using the start/end markers in the fixed parameters, and checks them against each customer
 * policy; a match blocks the session and tags it with that policy's name. Subclasses supply only
 * the log prefix.
 */
package com.calvodex.dsp.casb.gateway.dlp.control.mailcontrol;

import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.gateway.dlp.engine.ControlEngine;

import java.net.URLDecoder;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public abstract class DefaultMailControl extends ControlEngine
{

	private final static Logger LOGGER = Logger.getLogger(DefaultMailControl.class.getName());

	public abstract String getLogName();

	@Override
	public Boolean checkAndControl(Session flow, Map<String, String> actionParamsMap)
	{
		String reqContent = flow.get_request_content();
		Boolean canBlock = Boolean.FALSE;
		try
		{

			// Markers are matched against the decoded text, so they must be written in decoded
			// form; a malformed escape or a null body throws and is logged below, and the session
			// is not blocked.
			reqContent = URLDecoder.decode(reqContent, "UTF-8");
			JSONObject mailDetails = MailControlUtil.getMailDetailsFromSession(reqContent, actionParamsMap);
			if (!mailDetails.isEmpty())
			{
				String policyName = MailControlUtil.checkCXInputMatchesSessionMailDetails(mailDetails, actionParamsMap, reqContent);
				if (policyName != null)
				{
					block(flow);
					flow.tagFilter(policyName);
				}
			}
			else
			{
				LOGGER.log(Level.INFO, getLogName().concat(" :: checkAndControl - MailDetails is Empty"));
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, getLogName().concat(" :: Exception - {0}"), new Object[] { e.getMessage() });
		}
		return canBlock;
	}
}
