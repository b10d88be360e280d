/*
 * Combines child filters under one boolean operator: evaluate runs them in order on a session
 * until the operator rejects the running result, and toString joins them with the operator in
 * parentheses.
 */
package com.calvodex.dsp.casb.gateway.policy.obj;

import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.gateway.utils.operators.BOOLEAN_OPERATORS;

public class GroupFilter implements Filter {

	Filter[] filters;
	BOOLEAN_OPERATORS operator;

	public GroupFilter(final Filter[] filters,
			final BOOLEAN_OPERATORS operator) {
		this.filters = filters;
		this.operator = operator;
	}

	@Override
	public boolean evaluate(final Session flow) {
		// initializing as default
		boolean ret = operator.default_return_value;
		try {
			for (int i = 0; i < filters.length
					&& operator.canApply(ret); i++) {
				// Each child's result replaces the previous one, so the value returned is that of
				// the last filter evaluated.
				ret = filters[i].evaluate(flow);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	@Override
	public String toString() {
		final StringBuilder strBldr = new StringBuilder();
		for (int i = 0; i < filters.length; i++) {
			if (strBldr.length() > 0) {
				strBldr.append(" ").append(operator).append(" ");
			}

			strBldr.append(filters[i]);
		}
		return "( " + strBldr + " )";
	}
}
