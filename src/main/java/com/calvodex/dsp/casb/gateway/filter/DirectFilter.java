/*
 * Evaluates a single condition: it reads the session value under key and tests it against value
 * with the string operator chosen by operator_id.
 */
package com.calvodex.dsp.casb.gateway.filter;

import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.gateway.utils.operators.STRING_OPERATORS;

public class DirectFilter implements Filter {

    String key;
    Integer operator_id;
    String value;


    public DirectFilter(String key, Integer operator_id, String value) {
        this.key = key;
        this.operator_id = operator_id;
        this.value = value;
    }

    @Override
    public boolean evaluate(Session flow) {
        String resOfKey;
        boolean ret = false;
        try {
            // A missing key gives false; a non-String value throws ClassCastException, which is
            // caught, printed and also yields false.
            resOfKey = (String) flow.get(this.key);
            if (resOfKey != null) {
                ret = STRING_OPERATORS.fromOperatorId(this.operator_id)
                        .apply(resOfKey, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return ret;
    }
}
