package com.calvodex.dsp.casb.gateway.utils.operators;

import java.lang.reflect.Method;

/**
 * Each id maps to a static (String, String) method of StringEx with the same name, looked up on
 * first use and cached.
 */
public enum STRING_OPERATORS {

	EQUALS(0, "equals", null), NOT_EQUALS(1, "not_equals", null), CONTAINS(2,
			"contains", null), NOT_CONTAINS(3, "not_contains", null), STARTS_WITH(
			4, "starts_With", null), NOT_STARTS_WITH(5,
			"not_starts_With", null), ENDS_WITH(6, "ends_With", null), NOT_ENDS_WITH(
			7, "not_ends_With", null), REGEX(8,
			"regex", null),;

	private static Class<?> baseClass;
	private static Class<?>[] argTypes; 
	static {
		try {
			baseClass = Class.forName("com.calvodex.dsp.casb.gateway.utils.operators.StringEx");
			argTypes = new Class<?>[] { String.class, String.class };
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int operator_id;
	String operator_method_name;
	Method execution_method;

	private STRING_OPERATORS(int operator_id, String operator_method_name,
			Method execution_method) {
		this.operator_id = operator_id;
		this.operator_method_name = operator_method_name;
		this.execution_method = execution_method;
	}

	/**
	 * Returns null for an unknown id.
	 */
	public static STRING_OPERATORS fromOperatorId(int operator_id) {
		for (STRING_OPERATORS operator : values()) {
			if (operator.operator_id == operator_id) {
				return operator;
			}
		}
		return null;
	}

	/**
	 * The match ignores case, so "CONTAINS" finds contains. An unknown name throws.
	 */
	public static STRING_OPERATORS getStrOperator(String operator_method_name) throws Exception {
		for (STRING_OPERATORS operator : values()) {
			if (operator.operator_method_name.equalsIgnoreCase(operator_method_name)) {
				return operator;
			}
		}
		throw new Exception("Invalid String Operator Method name- " + operator_method_name);
	}

	/**
	 * Null stays null; any other value is compared through its string form.
	 */
	public static String convertIfNeeded(Object obj) {
		return (obj == null) ? null : String.valueOf(obj);
	}

	private Method getExecutionMethod() throws Exception {
		if (this.execution_method == null) {
			this.execution_method = baseClass.getMethod(this.operator_method_name,
					argTypes);
		}
		return this.execution_method;
	}

	public boolean apply(Object lhs, Object rhs) throws Exception {
		// A null operand becomes the text "null" here, so it is compared as that literal string.
		return apply(String.valueOf(lhs), String.valueOf(rhs));
	}

	public boolean apply(String str1, String str2) throws Exception {
		// Exceptions thrown inside the target, such as a bad REGEX pattern, arrive wrapped in
		// InvocationTargetException.
		return (boolean) getExecutionMethod().invoke(null, str1, str2);

	}
}
