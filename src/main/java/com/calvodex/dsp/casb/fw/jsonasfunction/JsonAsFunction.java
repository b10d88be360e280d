/*
 * Evaluates a parsed expression tree against a session; each node holds an action, its raw
 * parameters and the variable storage it shares with the rest of the tree. Nested nodes are
 * evaluated first, and any list they return is spliced into the caller's arguments, so dummyReturn
 * lists flatten away. An IF node instead receives its branches unevaluated. A non-IF action that
 * throws, or that gets the wrong argument count, yields null.
 */
package com.calvodex.dsp.casb.fw.jsonasfunction;

import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;

import java.util.ArrayList;
import java.util.function.UnaryOperator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class JsonAsFunction {
	public static final Logger LOGGER = Logger.getLogger(JsonAsFunction.class.getName());
	JsonAsFunctionSchema.Actions	action;
	ArrayList<Object>				paramList;
	JsonAsFunctionStorage			storage;
	
	// ------- Static method used for initialization of JsonAsFunction -------
	public static JsonAsFunction build(JSONArray json) {
		// With null storage the parser creates a fresh store, so each built tree gets its own
		// variables.
		return JsonAsFunctionParser.parseFunction(JsonAsFunctionSchema.Actions.ROOTFUCTION.name(), json, null);
	}
	
	// ------------------------------------------------------------
	
	public JsonAsFunction(JsonAsFunctionSchema.Actions actionName, ArrayList<Object> paramList, JsonAsFunctionStorage storage) {
		this.action = actionName;
		this.storage = storage;
		this.paramList = paramList;
	}
	
	/**
	 * executes the JsonAsFunction object
	 * 
	 * @param flow
	 *        session passed to each function
	 * 
	 * @return
	 *         execution result
	 */
	public Object execute(Session flow) {
		if (action == JsonAsFunctionSchema.Actions.IF) {
			// The branches are passed unevaluated, so only the chosen one runs; this call is
			// outside the try, so its exceptions reach the caller.
			return action.callFunction(paramList, action.returnTypeClass, flow);
		}
		ArrayList<Object> newParamList = new ArrayList();
		UnaryOperator<Object> replaceAction = param -> param instanceof JsonAsFunction ? ((JsonAsFunction) param).execute(flow) : param;
		for (Object param : paramList) {
			Object result = replaceAction.apply(param);
			// Example: the literal "abc" parses to dummyReturn["abc"], which returns a one-element
			// list here, so the argument added is "abc" itself.
			if (result instanceof ArrayList) {
				newParamList.addAll((ArrayList) result);
			}
			else {
				newParamList.add(result);
			}
		}
		try {
			if (action == JsonAsFunctionSchema.Actions.getFromStorage) {
				// getFromStorage is built with only the variable name, so appending the store here
				// gives the two arguments it expects.
				newParamList.add(getStorage());
			}
			return action.callFunction(newParamList, action.returnTypeClass, flow);
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in executing JsonAsFunction : {0} - Reason = {1}", new Object[] {action.name(), CasbCommonUtils.getExceptionLogMessage(e)});
		}
		return null;
	}
	
	public JsonAsFunctionStorage getStorage() {
		return storage;
	}
}
