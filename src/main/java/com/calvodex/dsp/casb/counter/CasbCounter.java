/*
 * Holds one Long count for a CasbCounterEnum key and remembers its starting value so it can go
 * back to it. Increments run under a private lock. The reset methods check outside the lock, then
 * check again inside it, and skip locking when nothing would change.
 */
package com.calvodex.dsp.casb.counter;

import com.calvodex.dsp.casb.constants.enumeration.CasbCounterEnum;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * For Storing local counters
 */
public class CasbCounter {
    private static final Logger LOGGER = Logger.getLogger(CasbCounter.class.getSimpleName());

    private Object lockObj = new Object();
    private CasbCounterEnum counterEnum = null;
    /**
     * Starting value given to the constructor; reset returns the count to this value.
     */
    private Long initital = 0L;
    private Long value = 0L;
    
    public CasbCounter(CasbCounterEnum counterEnum) {
        this(counterEnum, 0L);
    }
    
    public CasbCounter(CasbCounterEnum counterEnum, Long value) {
        this.counterEnum = counterEnum;
        this.initital = value;
        this.value = value;
        
        LOGGER.log(Level.INFO, "Casb - Counter - New :: {0} :: {1}",new Object[]{counterEnum.name(), value});
    }
    
    /**
     * Pre-increment: from 5 it stores 6 and returns 6.
     */
    public Long count() {
        Long ret = 0L;
        synchronized (lockObj) {
            ret = ++this.value;
        }
        
        return ret;
    }

    /**
     * Post-increment: from 5 it returns 5 and leaves 6 stored.
     */
    public Long get_and_count(){
        Long ret = 0L;
        synchronized (lockObj) {
            ret = this.value;
            this.value++;
        }

        return ret;
    }
    
    public String getName() {
        return counterEnum.name();
    }
    
    /**
     * Reads the count without taking the lock.
     */
    public Long getValue() {
        return value;
    }

    /**
     * Compares unboxed longs because != on two Long objects would test identity; a null resetTo
     * throws NullPointerException.
     */
    public CasbCounter resetTo(Long resetTo) {
        if(value.longValue() != resetTo.longValue()) {
            synchronized (lockObj) {
                if(value.longValue() != resetTo.longValue()) {
                    LOGGER.log(Level.INFO, "Casb - Counter - :-> {0} temporary reset from {1} to {2}",new Object[]{counterEnum.name(), value, resetTo});
                    value = resetTo;
                }
            }
        }
        return this;
    }
    
    /**
     * Only moves the count down: with initial 0 and value 7 it returns to 0, but a value below
     * initial, such as after resetTo(-3), is left alone.
     */
    public CasbCounter reset() {
        if(value > initital) {
            synchronized (lockObj) {
                if(value > initital) {
                    LOGGER.log(Level.INFO, "Casb - Counter - :-> {0} reset to initial state from {1} to {2}",new Object[]{counterEnum.name(), value, initital});
                    value = initital;
                }
            }
        }
        return this;
    }
}
