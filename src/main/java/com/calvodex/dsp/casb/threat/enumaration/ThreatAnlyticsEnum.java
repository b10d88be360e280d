/*
 * Declares nine constants, in a fixed order, as the only values this enum type can take.
 */
package com.calvodex.dsp.casb.threat.enumaration;

/**
 * Reordering constants changes their ordinal() values.
 */
public enum ThreatAnlyticsEnum {
    URL_HASH,
    ORIGINAL_URL,
    TRIMMED_URL,
    DOMAIN_REPUTATION,
    DOMAIN_PRIMARY_CATEGORY,
    URL_CATEGORY,
    DOMAIN_CATEGORIES,
    IS_FOUND_DATA,
    /**
     * The trailing comma after the last constant is legal Java and adds no constant.
     */
    DOMAIN_CATEGORY_AS_SET,
}
