/*
 * Maps comparison operator names to the LongEx static methods that share those names, so a
 * comparison can be picked at runtime from a string. getLongOperator finds the constant by name.
 * apply turns both operands into Long and calls the matching LongEx method through reflection.
 * Each constant looks up its Method on first use and keeps it.
 */
package com.calvodex.dsp.casb.gateway.utils.operators;

import java.lang.reflect.Method;

public enum LONG_OPERATORS {
    EQUALS(0, "equals"), NOT_EQUALS(3, "not_equals"),
    LESS_THAN(1, "less_than"), GREATER_THAN(2, "greater_than");

    private int operator_id = 0;
    private String operator_method_name = "";

    private LONG_OPERATORS(int operator_id, String operator_method_name) {
        this.operator_id = operator_id;
        this.operator_method_name = operator_method_name;
    }

    public int operator_id() {
        return this.operator_id;
    }

    public String operator_method_name() {
        return this.operator_method_name;
    }

    private Method execution_method = null;

    /**
     * The lookup waits for the first call because enum constants are built before the static block
     * below sets baseClass and argTypes.
     */
    private Method execution_method() throws Exception {
        if (execution_method == null) {
            execution_method = baseClass.getMethod(operator_method_name(), argTypes);
        }
        return execution_method;
    }

    //prepare execution methods
    private static Class<?> baseClass;
    private static Class<?>[] argTypes;

    static {
        try {
            baseClass = Class.forName("com.calvodex.dsp.casb.gateway.utils.operators.LongEx");
            argTypes = new Class[]{Long.class, Long.class};
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean apply(Object key, Object value) throws Exception {
        Long cmp1 = convertIfNeeded(key);
        Long cmp2 = convertIfNeeded(value);
        return apply(cmp1,cmp2);
    }

    public boolean apply(Long key, Long value) throws Exception {
        // A null target works because the LongEx methods are static, and the Boolean result is
        // unboxed.
        return (boolean) execution_method().invoke(null, key,value);
    }

    public static Long convertIfNeeded(Object obj)
    {
        if(obj instanceof Long)
            return (Long)obj;
        else{
            // Other values go through their string form, so Integer 7 becomes 7L, while null or
            // "1.5" makes Long.valueOf throw NumberFormatException.
            return Long.valueOf(String.valueOf(obj));
        }
    }

    /**
     * Matching ignores case, so "LESS_THAN" finds LESS_THAN, and an unknown name throws.
     */
    public static LONG_OPERATORS getLongOperator(String operator_method_name) throws Exception {
        for (LONG_OPERATORS operator : LONG_OPERATORS.values()) {
            if (operator.operator_method_name.equalsIgnoreCase(operator_method_name)) {
                return operator;
            }
        }
        throw new Exception("Invalid Long Operator Method name- " + operator_method_name);
    }
}
