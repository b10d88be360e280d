/*
 * Numeric variant of DirectFilter: the constant and the session value are both converted with
 * LONG_OPERATORS.convertIfNeeded, then compared by the stored operator.
 */
package com.calvodex.dsp.casb.gateway.policy.obj;

import com.calvodex.dsp.casb.gateway.utils.operators.LONG_OPERATORS;

public class LongDirectFilter extends DirectFilter
{

	LONG_OPERATORS operator;

	public LongDirectFilter(String key, LONG_OPERATORS operator, String value,Boolean isNullAllowed)
	{
		super(key, value,isNullAllowed);
		this.operator = operator;
	}

	@Override
	public Object operator()
	{
		return operator;
	}

	@Override
	public Long castValueToOperatorType(Object value)
	{
		return LONG_OPERATORS.convertIfNeeded(value);
	}

	/**
	 * The session value is the first operand and the configured constant the second.
	 */
	@Override
	public boolean applyWith(Object resOfKey) throws Exception
	{
		Long resOfKeyLong = castValueToOperatorType(resOfKey);
		return operator.apply(resOfKeyLong, (Long) this.value);
	}
}
