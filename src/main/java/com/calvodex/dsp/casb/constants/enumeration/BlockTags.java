/*
 * Lists block kinds, each with a lowercase name tag and an optional fixed tag value.
 */
package com.calvodex.dsp.casb.constants.enumeration;

public enum  BlockTags
{
	/**
	 * Has no tag value, so getTagValue returns null.
	 */
	BLOCK_DOMAIN(null),
	BLOCK_POLICY("_cppolicy_cpblock_");

	
	
	String tag_value;
	BlockTags(String tag_value)
	{
		this.tag_value = tag_value;
	}
	
    /**
     * For example, BLOCK_POLICY gives "block_policy".
     */
    public String tag() {
        return name().toLowerCase();
    }
    
    public String getTagValue(){
    	return tag_value;
    }
}
