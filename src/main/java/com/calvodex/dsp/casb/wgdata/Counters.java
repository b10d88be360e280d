/*
 * Keeps a process-wide set of named Long counters in a shared concurrent map, creating each one on
 * first use with a starting value of zero. The static methods all go through get, so reading,
 * setting or incrementing an unknown name first registers it; the nested Counter then guards
 * writes to its value with its own lock object.
 */
package com.calvodex.dsp.casb.wgdata;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Counters {
    /**
     * Counter Name-Object Map
     */
    private static final Map<String, Counter> COUNTERS_MAP = new ConcurrentHashMap<>();
    private static final Logger LOGGER = Logger.getLogger(Counters.class.getSimpleName());
    
    /**
     * Increments the Counter.
     * @param name
     * @return
     */
    public static Long count(String name) {
        // Increments before returning, so a brand-new counter returns 1 on its first call.
        return get(name).count();
    }
    
    public static Counter get(String name) {
        // Checks again inside the lock so two threads asking for the same new name at once cannot
        // each put a Counter, the later one replacing a counter the other already handed out.
        if (!COUNTERS_MAP.containsKey(name)) {
            synchronized(COUNTERS_MAP) {
                if (!COUNTERS_MAP.containsKey(name)) {
                    Counter counter = new Counter(name);
                    COUNTERS_MAP.put(name, counter);
                }
            }
        }
        
        return COUNTERS_MAP.get(name);
    }
    
    /**
     * Reads the Counter current value.
     * @param name
     */
    public static Long getValue(String name) {
        return get(name).getValue();
    }
    
    public static Counter init(String name, Long value) {
        // Goes through get, so a new name is first created (and logged) at zero and then
        // overwritten; the starting value used by reset stays zero.
        return get(name).setValue(value);
    }
    
    public static Counter reset(String name) {
        return get(name).reset();
    }
    
    public static Counter resetTo(String name, Long resetTo) {
        return get(name).resetTo(resetTo);
    }
    
    private Counters() {
        
    }

    public static class Counter {
        private Object lockObj  = new Object();
        private String name = null;
        /**
         * Only the constructor sets this; counters made through Counters.get always start it at
         * zero, and reset returns the value here.
         */
        private Long initital   = 0L;
        private Long value      = 0L;
        
        public Counter(String name) {
            this(name, 0L);
        }

        public Counter(String name, Long value) {
            this.name       = name;
            this.initital   = value;
            this.value      = value;
            
            LOGGER.log(Level.INFO, "New Counter :: {0} :: {1}", new Object[]{name, value});
        }
        
        /**
         * counter. The counter value will be incremented by 1.
         * @return new counter value.
         */
        public Long count() {
            synchronized (lockObj) {
                this.value++;
                return this.value;
            }
        }
        
        public String getName() {
            return this.name;
        }
        
        /**
         * Reads current Counter Value.
         * @return counter value.
         */
        public Long getValue() {
            // Read without taking the lock, while writers hold it.
            return this.value;
        }
        
        /**
         * Does not change the starting value, so a later reset still returns to the value the
         * counter was created with.
         */
        public Counter resetTo(Long resetTo) {
            synchronized (lockObj) {
                LOGGER.log(Level.INFO, "Counter :-> {0} temporary reset from {1} to {2}", new Object[]{name, this.value, resetTo});
                this.value = resetTo;
            }
            
            return this;
        }
        
        /**
         * Reset to Initial Value.
         * @return this Counter.
         */
        public Counter reset() {
            // Example: starting value 0 and value 5 resets to 0; a value at or below the starting
            // value is left unchanged.
            if(this.value > this.initital) { // Reset Required
                synchronized(lockObj) {
                    // The locked check compares with zero, not the starting value, so with a
                    // starting value of 0 a counter at 0 or below is never reset.
                    if (this.value > 0) {
                        LOGGER.log(Level.INFO, "Counter :-> {0} resets from {1} to {2}", new Object[]{name, this.value, this.initital});
                        this.value  = this.initital;
                        
                    }
                }
            }
            
            return this;
        }
        
        /**
         * Updates the Current Counter Value.
         * @param value
         */
        public Counter setValue(Long value) {
            synchronized (lockObj) {
                this.value = value;
            }

            return this;
        }
    }
}
