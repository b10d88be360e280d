/*
 * Keeps one shared CasbCounter per enum constant in a static map, creates it on first use, and
 * routes each static call to it. newForLocalCache builds a separate counter that the map never
 * holds.
 */
package com.calvodex.dsp.casb.counter;

import com.calvodex.dsp.casb.constants.enumeration.CasbCounterEnum;

import java.util.EnumMap;
import java.util.Map;

public class CasbCounterUtil {
    /**
     * Entries are only ever added, never removed or replaced.
     */
    private static final Map<CasbCounterEnum,CasbCounter> COUNTERS_MAP = new EnumMap<>(CasbCounterEnum.class);

    public static Long count(CasbCounterEnum counterEnum) {
        return get(counterEnum).count();
    }
    
    /**
     * Synchronized on the class, unlike count, so these calls also queue on the class lock before
     * the counter's own lock.
     */
    public static synchronized Long get_and_count(CasbCounterEnum counterEnum) {
        return get(counterEnum).get_and_count();
    }
    
    /**
     * Rechecks the key while holding the map lock so that two first callers do not both build and
     * log a new counter.
     */
    public static CasbCounter get(CasbCounterEnum counterEnum) {
        if(!COUNTERS_MAP.containsKey(counterEnum)){
            synchronized (COUNTERS_MAP) {
                if(!COUNTERS_MAP.containsKey(counterEnum)){
                    CasbCounter casbCounter = new CasbCounter(counterEnum);
                    COUNTERS_MAP.put(counterEnum, casbCounter);
                }
            }
        }
        return COUNTERS_MAP.get(counterEnum);
    }
    
    public static CasbCounter newForLocalCache(CasbCounterEnum counterEnum){
        return new CasbCounter(counterEnum);
    }
    
    public static Long getValue(CasbCounterEnum counterEnum) {
        return get(counterEnum).getValue();
    }

    /**
     * Only calls resetTo; the counter's remembered initial value stays as first built.
     */
    public static CasbCounter init(CasbCounterEnum counterEnum, Long value) {
        return get(counterEnum).resetTo(value);
    }

    public static CasbCounter reset(CasbCounterEnum counterEnum) {
        return get(counterEnum).reset();
    }

    public static CasbCounter resetTo(CasbCounterEnum counterEnum, Long resetTo) {
        return get(counterEnum).resetTo(resetTo);
    }

    /**
     * Private, so the class is used only through its static methods.
     */
    private CasbCounterUtil() {}
}
