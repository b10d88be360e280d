/*
 * Defines the policy filter kinds. Each converts to a lowercase string, and text parses back to a
 * kind ignoring case.
 */
package com.calvodex.dsp.casb.constants.enumeration;

public enum PolicyFilterType {
	
	REQUEST_FILTER,
	REQUEST_CONTENT_FILTER,
	RESPONSE_FILTER,
	RESPONSE_CONTENT_FILTER,
	DOMAIN_FILTER
	;
	
	public String filterType()
	{
		return this.name().toLowerCase();
	}
	public static PolicyFilterType getFilterType(String filterType) throws Exception
	{
		for(PolicyFilterType enumValue:PolicyFilterType.values())
		{
			// A match ignores case, so "Request_Filter" returns REQUEST_FILTER. A null argument
			// matches nothing.
			if(enumValue.name().equalsIgnoreCase(filterType))
				return enumValue;
		}
		// Reached only when no constant matches, so callers must handle a checked exception rather
		// than a null.
		throw new Exception("Invalid Policy Filter Type : "+filterType);
	}
}
