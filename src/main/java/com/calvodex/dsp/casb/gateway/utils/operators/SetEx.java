/*
 * Static targets that SET_OPERATORS invokes by reflection: in is true when the sets share any
 * element, and not_in when they share none, so an empty first set gives false and true
 * respectively.
 */
package com.calvodex.dsp.casb.gateway.utils.operators;

import java.util.Set;

public class SetEx {
    public static boolean in(Set<Integer> val1, Set<Integer> val2){
        for(int i:val1){
            if(val2.contains(i))
                return true;
        }
        return false;
    }

    public static boolean not_in(Set<Integer> val1, Set<Integer> val2){
        for(int i:val1){
            if(val2.contains(i))
                return false;
        }
        return true;
    }
}
