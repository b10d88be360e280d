/*
 * Holds string key/value pairs in a map, filled by chained append calls and read back with get or
 * tested with notContains.
 */
package com.calvodex.dsp.casb.encdec;

import java.util.HashMap;
import java.util.Map;

public class DecryptedValues {
	private Map<String,String> confInputs =new HashMap<>();
	/**
	 * Adds or replaces the value for key, then returns this instance so calls can be chained.
	 */
	public DecryptedValues append(String key,String value) {
		confInputs.put(key, value);
		return this;
	}
	public boolean notContains(String key) {
		return (!confInputs.containsKey(key));
	}
	public String get(String key) {
		return confInputs.get(key);
	}
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("DecryptedValues [confInputs=");
		builder.append(confInputs);
		builder.append("]");
		return builder.toString();
	}
}
