/*
 * Matches extracted mail fields against policy rules. A request is flagged when any one rule in
 * the CX_PARAMS array passes: every mail field must satisfy that rule's value and condition, and
 * its attachment check must pass. getMailDetailsFromSession builds the field object from
 * FIXED_PARAMS markers for the marker-based controls.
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
	/**
	 * Rules are tried in array order and the first full match wins. For example, if rule 0 fails
	 * on subject and rule 1 passes, the result is TRUE. An empty array gives FALSE.
	 */
	public static Boolean checkCXInputMatchesSessionMailDetails( JSONObject mailDetails, Map< String, String > actionParamsMap, String reqContent ) throws Exception
	{
		String value = actionParamsMap.get( ActionParams.CX_PARAMS.name() );
		JSONArray cx_params = new JSONArray( value );
		
		for ( int i=0; i< cx_params.length(); i++ )
		{
			JSONObject cx_param = cx_params.getJSONObject( i );
			if ( mailInputsMatchesSession( cx_param, mailDetails, reqContent ) )
				return Boolean.TRUE;
		}
		
		return Boolean.FALSE;
	}
	
	private static boolean mailInputsMatchesSession( JSONObject cx_param, JSONObject mailDetails, String reqContent ) throws Exception
	{
		String[] mailEntities = { "from", "cc", "bcc", "to", "subject", "body" };
		for ( String mailEntity: mailEntities )
		{	
			// A field the rule leaves out is passed on as the value Anyone with an empty
			// condition. ControlUtils decides what that means.
			String input = cx_param.optJSONObject( mailEntity, new JSONObject() ).optString( "value", "Anyone" );
			String input_cond = cx_param.optJSONObject( mailEntity + "_cond_type", new JSONObject() ).optString( "value" );
			
			// mailDetails keys must be these exact lowercase names to be compared. A missing field
			// is compared as an empty string, and the first failing field ends the check.
			String session_value = mailDetails.optString( mailEntity, "" );
			if ( !ControlUtils.evaluateSessionVsUserInputs( session_value, input, input_cond ) )
			{
				return Boolean.FALSE;
			}
		}
		
		return checkMailAttachment( cx_param, mailDetails, reqContent );
	}
	
	private static boolean checkMailAttachment( JSONObject cxParam, JSONObject mailDetails, String reqContent )
	{
		JSONObject attachmentJSON = cxParam.optJSONObject( ActionParams.ActionParamsValueName.ATTACHMENT_COND_TYPE.name().toLowerCase(), new JSONObject() );
		String attachment_cond_type = attachmentJSON.optString( "value" );
		
		// Only is_present, in any letter case, is enforced. Any other or absent condition passes.
		if( attachment_cond_type.equalsIgnoreCase( "is_present" ) )
		{
			// This is a plain substring test with String.contains, not a regex match.
			if ( ! reqContent.contains( mailDetails.optString( "attachmentRegex", "!@#$%^&*()_+" ) ) )
			{
				return Boolean.FALSE;
			}
		}
		
		return Boolean.TRUE;
	}

	public static JSONObject getMailDetailsFromSession( String reqContent, Map< String, String > actionParamsMap )
	{
		JSONObject mailDetails = new JSONObject();
		String value = actionParamsMap.get( ActionParams.FIXED_PARAMS.name() ).toString();
		JSONObject fixedParamsJSON = new JSONObject( value );
		Iterator< String > keys = fixedParamsJSON.keys();
		while ( keys.hasNext() ) {
			String key = keys.next();
			// Object values carry start and end markers for one field. Among plain values only
			// attachmentRegex is kept, under its original key, and all other keys are dropped.
			if ( fixedParamsJSON.get( key ) instanceof JSONObject ) {
				String mailEntryValue = retreiveMailEntry( fixedParamsJSON.getJSONObject( key ), reqContent );
				mailDetails.put( key, mailEntryValue );
			} else if ( key.equalsIgnoreCase("attachmentRegex")) {
				mailDetails.put( key, fixedParamsJSON.optString( key ));
			}
		}
		return mailDetails;
	}
	
	public static String retreiveMailEntry( JSONObject jsonObject, String reqContent )
	{
		return StringEx.stringBetween( jsonObject.optString( "start" ), jsonObject.optString( "end" ), reqContent );
	}
}
