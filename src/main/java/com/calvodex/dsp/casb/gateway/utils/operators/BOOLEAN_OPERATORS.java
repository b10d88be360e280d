/*
 * Maps AND and OR to the static logicalAnd and logicalOr methods of java.lang.Boolean, found by
 * reflection on first use and cached per constant. Constants are looked up by numeric id or by
 * case-insensitive name, and apply evaluates two operands through the cached method.
 */
package com.calvodex.dsp.casb.gateway.utils.operators;

import java.lang.reflect.Method;

public enum BOOLEAN_OPERATORS {
	AND(100,"logicalAnd", true, null),
	OR(101, "logicalOr", false, null);

	private static Class<?> baseClass;
	private static Class<?>[] argTypes;
	static {
		try{
			baseClass = Class.forName("java.lang.Boolean");
			argTypes = new Class[]{boolean.class, boolean.class};
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	public int operator_id;
	String operator_method_name;
	public boolean default_return_value;
	/**
	 * Starts null and is filled on the first apply, then reused.
	 */
	Method execution_method;
	private BOOLEAN_OPERATORS(int operator_id, String operator_method_name, boolean defaultValue, Method execution_method) {
		this.operator_id = operator_id;
		this.operator_method_name = operator_method_name;
		this.default_return_value = defaultValue;
		this.execution_method = execution_method;
	}

	public static BOOLEAN_OPERATORS fromOperatorId(int operator_id) throws Exception {
		for (BOOLEAN_OPERATORS operator : BOOLEAN_OPERATORS.values()) {
			if (operator.operator_id == operator_id) {
				return operator;
			}
		}
		// An id matching no constant, such as 102, throws instead of returning null.
		throw new Exception("Invalid Boolean Operator ID - " + operator_id);
	}

	public static BOOLEAN_OPERATORS fromOperatorName(String name) throws Exception {
		for (BOOLEAN_OPERATORS operator : BOOLEAN_OPERATORS.values()) {
			// "and" matches AND; a null name matches nothing and throws.
			if (operator.name().equalsIgnoreCase(name)) {
				return operator;
			}
		}
		throw new Exception("Invalid Boolean Operator name - "+ name);
	}

	private Method getExecutionMethod() throws Exception {
		if(execution_method==null){
			execution_method=baseClass.getMethod(this.operator_method_name, argTypes);
		}
		return execution_method;
	}

	public boolean apply(Object key, Object value) {
		// Only text equal to "true", ignoring case, becomes true, so null becomes "null" and then
		// false.
		return apply(Boolean.parseBoolean(String.valueOf(key)),Boolean.parseBoolean(String.valueOf(value)));
	}

	public boolean apply(Boolean key, Boolean value) {
		try {
			Method method= getExecutionMethod();
			// The receiver is null because the method is static.
			return (boolean)method.invoke(null, key, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean canApply(boolean ret){
		// This is true when ret equals the constant's default: AND with true gives true, and OR
		// with true gives false.
		return this.default_return_value == ret;
	} 
}
