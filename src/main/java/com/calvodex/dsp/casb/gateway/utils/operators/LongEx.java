/*
 * Static comparisons of two Long values that LONG_OPERATORS finds by name and calls reflectively,
 * each one unboxing both arguments.
 */
package com.calvodex.dsp.casb.gateway.utils.operators;

public class LongEx {

    public static boolean equals(Long val1, Long val2) {
        // Comparing longValue avoids == on two Long objects, which would check identity.
        return val1.longValue() == val2.longValue();
    }

    public static boolean not_equals(Long val1, Long val2) {
        return val1.longValue() != val2.longValue();
    }

    public static boolean less_than(Long val1, Long val2) {
        return val1 < val2;
    }

    public static boolean greater_than(Long val1, Long val2) {
        return val1 > val2;
    }

}
