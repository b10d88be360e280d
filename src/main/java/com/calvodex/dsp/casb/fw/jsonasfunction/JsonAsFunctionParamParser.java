/*
 * Turns the JSON value of a parameter into executable nodes. "$null" becomes null, "@name" strings
 * and objects with an "@name" key become function calls, "*name" strings become storage lookups,
 * and other strings become literals. The results are wrapped in a dummyReturn node, so execution
 * flattens them into the caller's argument list.
 */
package com.calvodex.dsp.casb.fw.jsonasfunction;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonAsFunctionParamParser {
	private Object paramInXml;
	
	protected JsonAsFunctionParamParser(Object param) {
		paramInXml = param;
	}
	
	/**
	 * A wrapped value that is not a JSONArray is taken as a one-element array. Strings, objects
	 * and booleans are converted; any other element, such as a number, becomes a null entry. The
	 * list is wrapped in dummyReturn so it splices into the caller's arguments.
	 */
	protected JsonAsFunction parseParam(JsonAsFunctionStorage varVault) {
		ArrayList<Object> params = new ArrayList();
		for (Object paramIterator : paramInXml instanceof JSONArray ? (JSONArray) paramInXml : new JSONArray().put(paramInXml)) {
			Object parsedParam = null;
			if (paramIterator instanceof String) {
				parsedParam = parseString(varVault, (String) paramIterator);
			}
			else if (paramIterator instanceof JSONObject) {
				parsedParam = parseJsonObject(varVault, (JSONObject) paramIterator);
			}
			else if (paramIterator instanceof Boolean) {
				parsedParam = paramIterator;
			}
			params.add(parsedParam);
		}
		return new JsonAsFunction(JsonAsFunctionSchema.Actions.dummyReturn, params, varVault);
	}
	
	private JsonAsFunction parseString(JsonAsFunctionStorage varVault, String paramString) {
		ArrayList<Object> params = new ArrayList<>();
		// This is checked before the prefixes and ignores case, so "$NULL" also yields a null
		// parameter.
		if (paramString.equalsIgnoreCase(JsonAsFunctionSchema.Constants.NULL.key)) {
			return null;
		}
		if (paramString.startsWith(JsonAsFunctionSchema.Constants.funcHead.key)) {
			// A bare "@name" has no body, so the function is built with no parameters.
			return JsonAsFunctionParser.parseFunction(paramString.substring(1), null, varVault);
		}
		if (paramString.startsWith(JsonAsFunctionSchema.Constants.STORAGE_ID.key)) {
			// The name is resolved at parse time: one that varVault.containsKey does not report at
			// this point yields a null parameter instead of a lookup.
			if (varVault.containsKey(paramString.substring(1))) {
				params.add(paramString.substring(1));
				return new JsonAsFunction(JsonAsFunctionSchema.Actions.getFromStorage, params, varVault);
			}
			else {
				return null;
			}
		}
		else {
			params.add(paramString);
			return new JsonAsFunction(JsonAsFunctionSchema.Actions.dummyReturn, params, varVault);
		}
	}
	
	private JsonAsFunction parseJsonObject(JsonAsFunctionStorage varVault, JSONObject paramJsonObject) {
		// Storage-prefixed keys are registered before the function key is parsed, so the "*name"
		// arguments of that function can find them.
		varVault.putAll(JsonAsFunctionParser.parseVariables(paramJsonObject, varVault));
		for (Object paramObject : paramJsonObject.keySet()) {
			String paramKey = (String) paramObject;
			// Only the first "@" key in the object's key iteration order is used; an object
			// without one parses to null.
			if (paramKey.startsWith(JsonAsFunctionSchema.Constants.funcHead.key)) {
				return JsonAsFunctionParser.parseFunction(paramKey.substring(1), paramJsonObject.get(paramKey), varVault);
			}
		}
		return null;
	}
}
