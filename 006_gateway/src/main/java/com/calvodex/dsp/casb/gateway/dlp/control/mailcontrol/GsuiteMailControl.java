/*
 * Blocks a send request whose mail fields meet a policy rule. The fields are read from fixed
 * positions in a nested JSON array rather than cut out by markers. The decoded body becomes a
 * mail-details object, which goes with the body to MailControlUtil for rule and attachment checks.
 * Unlike DefaultMailControl, there is no empty-details shortcut, so the rules always run.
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
	private static final Logger LOGGER = Logger.getLogger( GsuiteMailControl.class.getName() );
	
	@Override
	public Boolean checkAndControl( Session flow, Map< String, String > actionParamsMap )
	{
		String reqContent = flow.get_request_content();
		Boolean canBlock = Boolean.FALSE;
		
		try
		{
			JSONObject mailDetails = new JSONObject();
			reqContent = URLDecoder.decode(reqContent, "UTF-8");
			// Removes every backslash that is directly followed by a quote, together with that
			// quote, before parsing.
			reqContent = reqContent.replaceAll("\\\\\"", "");
			// Walks indices 1,0,0,1,1,13,0 in turn. A missing or non-array level throws
			// JSONException, which is caught and logged and leaves canBlock false.
			JSONArray baseJsonArray = new JSONArray( reqContent ).getJSONArray( 1 ).getJSONArray( 0 ).getJSONArray( 0 )
			.getJSONArray(1).getJSONArray( 1 ).getJSONArray( 13 ).getJSONArray(0);
			// Slots 1 to 4 fill from, to, cc and bcc, and slots 7 and 8 fill subject and body.
			// optString gives an empty string for an absent slot.
			mailDetails.put( ActionParams.ActionParamsValueName.FROM.name().toLowerCase(), baseJsonArray.optString( 1 ) );
			mailDetails.put( ActionParams.ActionParamsValueName.TO.name().toLowerCase(), baseJsonArray.optString( 2 ) );
			mailDetails.put( ActionParams.ActionParamsValueName.CC.name().toLowerCase(), baseJsonArray.optString( 3 ) );
			mailDetails.put( ActionParams.ActionParamsValueName.BCC.name().toLowerCase(), baseJsonArray.optString( 4 ) );
			mailDetails.put( ActionParams.ActionParamsValueName.SUBJECT.name().toLowerCase(), baseJsonArray.optString( 7 ) );
			mailDetails.put( ActionParams.ActionParamsValueName.BODY.name().toLowerCase(), baseJsonArray.optString( 8 ) );
			// Attachments are then detected by finding this literal path anywhere in the request
			// body.
			mailDetails.put( "attachmentRegex", "/gmail/att/" );
			
			canBlock = MailControlUtil.checkCXInputMatchesSessionMailDetails( mailDetails, actionParamsMap, reqContent );
			
			if ( canBlock )
			{
				block( flow );
			}
		}
		catch ( Exception e )
		{
			LOGGER.log( Level.SEVERE, "GsuiteMailControl :: Exception - ", e );
		}
		return canBlock;
	}
}
