/*
 * Applies a login-name policy to a session: it extracts the user's login name through
 * LoginControlUtil, checks it against the policy's username rule, and on a match blocks the
 * session and tags it with the matched policy name. Subclasses supply only the log prefix.
 */
package com.calvodex.dsp.casb.gateway.dlp.control.logincontrol;

import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.gateway.dlp.engine.ControlEngine;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class DefaultLoginControl extends ControlEngine
{

	private static final Logger LOGGER = Logger.getLogger(DefaultLoginControl.class.getName());

	public abstract String getLogName();

	@Override
	public Boolean checkAndControl(Session flow, Map<String, String> actionParamsMap)
	{
		try
		{
			String loginName = LoginControlUtil.getLoginName(actionParamsMap, flow);
			if (loginName != null)
			{
				String policyName;
				if ((policyName = LoginControlUtil.unameMatchesRegex(actionParamsMap, loginName)) != null)
				{
					block(flow);
					// For a policy named "P1" the tag is "_cppolicy_cpblock_P1".
					flow.tagFilter("_cppolicy_cpblock_" + policyName);
				}
			}
			else
			{
				LOGGER.log(Level.INFO, getLogName().concat(" :: checkAndControl - Couldn't get username from request"));
			}

		}
		catch (Exception ex)
		{
			LOGGER.log(Level.INFO, getLogName().concat(" :: Exception - {0}"), new Object[] { ex.getMessage() });
			// Failures return false, while a missing name or no match still returns true.
			return false;
		}

		return true;
	}

}
