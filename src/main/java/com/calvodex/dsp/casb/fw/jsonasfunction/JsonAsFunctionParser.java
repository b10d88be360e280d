/*
 * Builds JsonAsFunction nodes from a function name and a JSON body, handing argument parsing to
 * JsonAsFunctionParamParser, which calls back here for nested calls. Each instance collects one
 * node's action and parameters. The storage passed down is shared by all nodes of one tree, and a
 * root call with no storage gets a fresh one. IF bodies take a separate path that assembles the
 * condition, then and else parts.
 */
package com.calvodex.dsp.casb.fw.jsonasfunction;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonAsFunctionParser {
	
	private ArrayList<Object>		params	= new ArrayList();
	private JsonAsFunctionSchema.Actions		action;
	private JsonAsFunctionStorage	jsonStore	= new JsonAsFunctionStorage();
	private String					returnType;
	
	private JsonAsFunctionParser(String functionName, JsonAsFunctionStorage jsonStore) {
		this.jsonStore = jsonStore == null ? this.jsonStore : jsonStore;
		// The lookup ignores case, so "@StringCompare" selects stringCompare; a name matching no
		// constant leaves action null.
		this.action = JsonAsFunctionSchema.Actions.getEnumFromValue(functionName);
	}
	
	private void addParam(Object param) {
		this.params.add(param);
	}
	
	private JsonAsFunction functionGenerator() {
		return new JsonAsFunction(this.action, this.params, this.jsonStore);
	}
	
	protected static JsonAsFunction parseFunction(String functionName, Object functionBody, JsonAsFunctionStorage jsonStore) {
		JsonAsFunctionParser function = new JsonAsFunctionParser(functionName, jsonStore);
		// This is handled before the null check, so a bare "@IF" with no body also goes to
		// parseIfBlock and yields null.
		if (function.action == JsonAsFunctionSchema.Actions.IF) {
			return parseIfBlock(functionBody, function.jsonStore);
		}
		if (functionBody == null) {
			return function.functionGenerator();
		}
		// Either way the node gets exactly one parameter: a dummyReturn of the parsed elements,
		// which execute splices into the real argument list.
		if (functionBody instanceof JSONArray) {
			JsonAsFunctionParamParser paramParser = new JsonAsFunctionParamParser(functionBody);
			function.addParam(paramParser.parseParam(function.jsonStore));
		}
		else {
			JsonAsFunctionParamParser paramParser = new JsonAsFunctionParamParser(new JSONArray().put(functionBody));
			function.addParam(paramParser.parseParam(function.jsonStore));
		}
		return function.functionGenerator();
	}
	
	/**
	 * Returns null unless the body is an object with "$condition". In that case "$then" and
	 * "$else" must also be present; a single value counts as a one-element array.
	 */
	private static JsonAsFunction parseIfBlock(Object functionBody, JsonAsFunctionStorage jsonStore) {
		JsonAsFunction condition = null;
		if (functionBody instanceof JSONObject) {
			JSONObject jsonBody = (JSONObject) functionBody;
			if (jsonBody.has(JsonAsFunctionSchema.Constants.CONDITION.key)) {
				// Conditions are wrapped in booleanAnd, so every element must be true; for example
				// ["@isRequest","@isMultiPartUpload"] is false when the upload is not multipart.
				condition = parseFunction(JsonAsFunctionSchema.Actions.booleanAnd.name(), jsonBody.get(JsonAsFunctionSchema.Constants.CONDITION.key), jsonStore);
				JsonAsFunction thenFlow = new JsonAsFunctionParamParser(jsonBody.get(JsonAsFunctionSchema.Constants.THEN.key)).parseParam(jsonStore);
				JsonAsFunction elseFlow = new JsonAsFunctionParamParser(jsonBody.get(JsonAsFunctionSchema.Constants.ELSE.key)).parseParam(jsonStore);
				ArrayList<Object> paramsList = new ArrayList<>();
				paramsList.add(condition);
				paramsList.add(thenFlow);
				paramsList.add(elseFlow);
				return new JsonAsFunction(JsonAsFunctionSchema.Actions.IF, paramsList, jsonStore);
			}
		}
		return condition;
	}
	
	protected static JsonAsFunctionStorage parseVariables(JSONObject mainJson, JsonAsFunctionStorage jsonStore) {
		// Each "*name" key stores its parsed value under name as a node, and getFromStorage
		// evaluates that node again each time it runs.
		for (String key : mainJson.keySet()) {
			if (key.startsWith(JsonAsFunctionSchema.Constants.STORAGE_ID.key)) {
				String varName = key.substring(1);
				Object varValue = mainJson.get(key);
				JsonAsFunctionParamParser param = new JsonAsFunctionParamParser(varValue);
				jsonStore.addVariable(varName, param.parseParam(jsonStore), JsonAsFunctionStorage.StorageConstants.StorageTypes.DYNAMIC);
			}
			
		}
		return jsonStore;
		
	}
	
}
