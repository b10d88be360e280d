/*
 * Shared mail check for providers whose request body can be cut into fields with start and end
 * markers. It URL-decodes the body, pulls the mail fields out through MailControlUtil, tests them
 * against the policy rules, and blocks the session on a match. Subclasses only supply the log
 * prefix.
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
	private static final Logger LOGGER = Logger.getLogger( DefaultMailControl.class.getName() );
	
	@Override
	public Boolean checkAndControl( Session flow, Map< String, String > actionParamsMap )
	{
		String reqContent = flow.get_request_content();
		Boolean canBlock = Boolean.FALSE;
		
		try
		{
			// Decoding runs before extraction, so FIXED_PARAMS markers must match the decoded
			// text. A null body or a bad escape throws into the catch below, which logs it and
			// leaves canBlock false.
			reqContent = URLDecoder.decode(reqContent, "UTF-8");
			JSONObject mailDetails = MailControlUtil.getMailDetailsFromSession( reqContent, actionParamsMap );

			if ( ! mailDetails.isEmpty() )
			{
				canBlock = MailControlUtil.checkCXInputMatchesSessionMailDetails( mailDetails, actionParamsMap, reqContent );
				
				if ( canBlock )
				{
					block( flow );
				}
			}
			else
			{
				LOGGER.log( Level.INFO, getLogName().concat( " :: checkAndControl - MailDetails is Empty" ) );
			}
		}
		catch ( Exception e )
		{
			LOGGER.log( Level.SEVERE, getLogName().concat( " :: Exception - {0}" ), new Object[]{e.getMessage()});
		}
		return canBlock;
	}
	
	public abstract String getLogName();
}
