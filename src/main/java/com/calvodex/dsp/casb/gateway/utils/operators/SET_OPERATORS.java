/*
 * Evaluates set-membership conditions between two comma-separated lists of integers. Each constant
 * names a static method on SetEx, which is looked up by reflection with two Set parameters the
 * first time the constant is applied, then cached on the constant. apply parses both strings into
 * integer sets and passes them to that method, and getSetOperator resolves a constant from its
 * method name.
 */
package com.calvodex.dsp.casb.gateway.utils.operators;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

public enum SET_OPERATORS
{
    IN(0,"in"),
    NOT_IN(1,"not_in");

    private static Class<?> baseClass;
    private static Class<?>[] argTypes;

    static {
        try{
            baseClass = Class.forName("com.calvodex.dsp.casb.gateway.utils.operators.SetEx");
            argTypes = new Class<?>[]{Set.class, Set.class};
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int operator_id;
    private String operator_method_name;
    private Method execution_method = null;

    SET_OPERATORS(int operator_id, String operator_method_name){
        this.operator_id = operator_id;
        this.operator_method_name = operator_method_name;
    }

    public int operator_id() {return operator_id;}
    public String operator_method_name() {return operator_method_name;}

    private Method execution_method() throws Exception {
        if(execution_method == null){
            execution_method = baseClass.getMethod(operator_method_name(), argTypes);
        }
        return execution_method;
    }

    public boolean apply(Object key, Object value) throws Exception {
        Set<Integer> cmp1 = convertIfNeeded(key);
        Set<Integer> cmp2 = convertIfNeeded(value);
        return apply(cmp1,cmp2);
    }

    public boolean apply(Set<Integer> key, Set<Integer> value) throws Exception {
        // The target method is static, so the receiver is null. With IN, the sets {1,2} and {2,3}
        // give true.
        return (Boolean) execution_method().invoke(null,key, value);
    }


    public static Set<Integer> convertIfNeeded(Object obj) {
        String commaSeparatedString = (String) obj;
        // An empty string has to return here, because splitting it yields one empty entry that
        // parseInt would reject.
        if ("".equals(commaSeparatedString)) {
            return new HashSet<>();
        }
        // Each entry must be a plain integer, so "1, 2" fails with NumberFormatException on the
        // space. Duplicates collapse, so "3,3" gives {3}.
        return Arrays.stream(commaSeparatedString.split(","))
                .map(Integer::parseInt)
                .collect(Collectors.toCollection(HashSet::new));

    }

    public static SET_OPERATORS getSetOperator(String operator_method_name) throws Exception {
        for(SET_OPERATORS operator: SET_OPERATORS.values()){
            // Matching ignores case, so "NOT_IN" returns NOT_IN.
            if(operator.operator_method_name.equalsIgnoreCase(operator_method_name)){
                return operator;
            }
        }
        throw new Exception("Invalid Set Operator Method name- " + operator_method_name);
    }
}
