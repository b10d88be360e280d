package com.calvodex.dsp.casb.gateway.policy.obj;

import com.calvodex.dsp.casb.gateway.db.Session;

/**
 * Condition tested against one session; true means the flow passes.
 */
public interface Filter {

	/**
	 * evaluating the flow with the specific filter
	 * 
	 * @param flow
	 *            - current flow
	 * @return if flow is passed or failed
	 */
	boolean evaluate(final Session flow);
}
