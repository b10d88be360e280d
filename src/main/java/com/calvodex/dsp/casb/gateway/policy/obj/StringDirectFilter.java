/*
 * Compares a named string field against a configured string value with a STRING_OPERATORS
 * operator; applyWith casts both the looked-up value and the stored value to String before
 * delegating to operator.apply.
 */
package com.calvodex.dsp.casb.gateway.policy.obj;

import com.calvodex.dsp.casb.gateway.utils.operators.STRING_OPERATORS;

public class StringDirectFilter extends DirectFilter {

	STRING_OPERATORS operator;

	public StringDirectFilter(String key, STRING_OPERATORS operator, String value, Boolean isNullAllowed) {
		super(key, value, isNullAllowed);
		this.operator = operator;
	}

	@Override
	public Object operator() {

		return operator;
	}

	@Override
	public Object castValueToOperatorType(Object value) {
		return STRING_OPERATORS.convertIfNeeded(value);
	}

	@Override
	public boolean applyWith(Object resOfKey) throws Exception {
		return operator.apply((String) resOfKey, (String) value);
	}

}
