/*
 * Parser subclass that extracts nothing: parse ignores both its arguments.
 */
package com.calvodex.dsp.casb.gateway.parser;

import com.calvodex.dsp.casb.gateway.db.Session;

import java.util.Map;

public class DummyParser extends FileNameParser{

	@Override
	public Map<String, Object> parse(Session flow, Map<String, String> actionParamsMap) {

		// Yields null, not an empty map, for every input.
		return null;
	}

}
