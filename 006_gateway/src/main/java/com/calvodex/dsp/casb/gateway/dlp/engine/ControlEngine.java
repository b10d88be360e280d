/*
 * Base for policy controls. A subclass decides whether a session matches, and block marks that
 * session with the policy block tag and a blocked-page failure reason.
 */
package com.calvodex.dsp.casb.gateway.dlp.engine;

import com.calvodex.dsp.casb.constants.enumeration.BlockTags;
import com.calvodex.dsp.casb.constants.enumeration.CPErrorPageDetails;
import com.calvodex.dsp.casb.gateway.db.Session;

import java.util.Map;

public abstract class ControlEngine
{		
	public abstract Boolean checkAndControl( Session flow, Map< String, String > aciontParamMap );
	
	public void block( Session flow )
	{
		flow.tagFilter( BlockTags.BLOCK_POLICY.tag() );
		flow.failureReason( CPErrorPageDetails.WEBPAGE_BLOCKED, "Blocked by Policy" );
	}
}
