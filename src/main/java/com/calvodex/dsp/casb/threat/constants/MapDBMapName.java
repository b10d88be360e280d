package com.calvodex.dsp.casb.threat.constants;

/*
    This enum provides the information on the different types of maps present
    in the mapdb.
 */
public enum MapDBMapName {

    /**
     * The first two maps are keyed by URL hash; CATEGORY_MAPPINGS is looked up by category ID.
     */
    URLHASH_REPUTATION,
    URLHASH_CATEGORY_IDS,
    CATEGORY_MAPPINGS;
}
