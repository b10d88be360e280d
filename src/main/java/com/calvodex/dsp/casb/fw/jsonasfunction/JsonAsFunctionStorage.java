/*
 * Stores named variables in a concurrent map, each holding an inner map of value, CONSTANT or
 * DYNAMIC type tag and processed flag. addVariable builds that inner map, the getters read one
 * field back, and varProcess returns a value while marking CONSTANT entries processed.
 */
package com.calvodex.dsp.casb.fw.jsonasfunction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class JsonAsFunctionStorage extends ConcurrentHashMap<String, HashMap<JsonAsFunctionStorage.StorageConstants, Object>> {

    /**
     * Replaces any entry with the same name, so re-adding a variable resets its processed flag to
     * false.
     */
    public void addVariable(String varName, Object varValue, StorageConstants.StorageTypes varType) {
        HashMap<StorageConstants, Object> innerDetails = new HashMap<>();
        innerDetails.put(StorageConstants.varValue, varValue);
        innerDetails.put(StorageConstants.varType, varType);
        innerDetails.put(StorageConstants.varProcessed, false);
        this.put(varName, innerDetails);
    }

    /**
     * The name must already be present: for an unknown name get returns null and this throws
     * NullPointerException, as do getType and getProcessStatus.
     */
    public Object getValue(String varName) {
        return this.get(varName).get(StorageConstants.varValue);
    }

    public StorageConstants.StorageTypes getType(String varName) {
        return (StorageConstants.StorageTypes)this.get(varName).get(StorageConstants.varType);
    }

    public Boolean getProcessStatus(String varName) {
        return (Boolean)this.get(varName).get(StorageConstants.varProcessed);
    }

    /**
     * Looks only at the first value the iterator yields, which for a ConcurrentHashMap follows
     * hash order, not insertion order; an empty map gives null.
     */
    public Object varProcess() {
        Iterator iterator = this.values().iterator();

        if (iterator.hasNext()) {
            HashMap<StorageConstants, Object> variable = (HashMap)iterator.next();
            StorageConstants.StorageTypes varType = (StorageConstants.StorageTypes)variable.get(StorageConstants.varType);
            switch (varType) {
                case CONSTANT:
                    // Either way the value is returned; only the first read of a CONSTANT flips
                    // its flag to true.
                    if ((Boolean)variable.get(StorageConstants.varProcessed)) {
                        return variable.get(StorageConstants.varValue);
                    }

                    variable.replace(StorageConstants.varProcessed, true);
                    return variable.get(StorageConstants.varValue);

                default:
                    return variable.get(StorageConstants.varValue);
            }
        }

        return null;
    }

    protected static enum  StorageConstants {
        varName,
        varValue,
        varType,
        varProcessed;

        public enum StorageTypes {
            CONSTANT,
            DYNAMIC
        }
    }
}
