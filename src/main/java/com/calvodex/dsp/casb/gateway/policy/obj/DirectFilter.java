/*
 * Compares one session value, fetched by key, with a constant using an operator that a subclass
 * supplies. The constructor converts the constant through the abstract castValueToOperatorType, so
 * that method runs before any subclass field is assigned. evaluate treats the key "dummy" as an
 * automatic match, passes a null lookup only when isNullAllowed is true, and logs any exception
 * and returns false.
 */
package com.calvodex.dsp.casb.gateway.policy.obj;

import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class DirectFilter implements Filter
{

	private static final Logger LOGGER = Logger.getLogger(DirectFilter.class.getSimpleName());

	String key;

	Object value;

	Boolean isNullAllowed;

	public abstract Object operator();

	public abstract Object castValueToOperatorType(Object value);

	public abstract boolean applyWith(Object resOfKey) throws Exception;

	/**
	 * Subclass fields such as the operator are still unset while castValueToOperatorType runs
	 * here.
	 */
	public DirectFilter(String key, String value ,Boolean isNullAllowed)
	{
		this.key = key;
		this.value = castValueToOperatorType(value);
		this.isNullAllowed=isNullAllowed;
	}

	@Override
	public boolean evaluate(Session flow)
	{
		boolean ret = false;

		try
		{
			if (key.equalsIgnoreCase("dummy"))
				return true;

			Object resOfKey = flow.get(key);

			// If isNullAllowed is null and the lookup is null, unboxing throws, the catch logs it
			// and the result is false.
			if (resOfKey != null)
			{
				ret = applyWith(resOfKey);
			}
			else if(isNullAllowed)
			{
				ret=true;
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.INFO, "DirectFilter - evaluate - Error when evaluating the session obj :: " + CasbCommonUtils.getExceptionLogMessage(e));
		}

		return ret;
	}

	@Override
	public String toString()
	{
		StringBuilder strBldr = new StringBuilder();
		strBldr.append("${").append(key).append("}");
		strBldr.append(" ").append(this.operator()).append(" ");

		if (this.value instanceof String)
		{
			strBldr.append("'").append(this.value).append("'");
		}
		else
		{
			strBldr.append(this.value);
		}
		return strBldr.toString();
	}

}
