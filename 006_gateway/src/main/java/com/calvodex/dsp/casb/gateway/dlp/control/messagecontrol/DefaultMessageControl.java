/*
 * Shared chat check. When the session has request content, it tests that content against the
 * policy's chat rule through MessageControlUtil and blocks the session on a match. Exceptions are
 * logged, not rethrown.
 */
package com.calvodex.dsp.casb.gateway.dlp.control.messagecontrol;

import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.gateway.dlp.engine.ControlEngine;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class DefaultMessageControl extends ControlEngine
{
	private static final Logger LOGGER = Logger.getLogger( DefaultMessageControl.class.getName() );
	
	@Override
	public Boolean checkAndControl( Session flow, Map< String, String > actionParamsMap )
	{
		String chatContent = flow.get_request_content();
		// A null body skips matching and is only logged at INFO.
		if ( chatContent != null )
		{
			try
			{
				if ( MessageControlUtil.chatMatchesRegex( actionParamsMap, chatContent ))
				{
					block( flow );
				}
			}
			catch ( Exception e )
			{
				LOGGER.log( Level.SEVERE, getLogName().concat( " :: Exception - {0}" ), new Object[]{e.getMessage()});
			}
		}
		else
		{
			LOGGER.log( Level.INFO, getLogName().concat( " :: checkAndControl - chat request content is empty" ) );
		}
		// Whether blocking happened shows only in the session's tag and failure reason, not in
		// this return value.
		return false;
	}
	
	public abstract String getLogName();
}
