/*
 * Maps the subtype of a multipart Content-Type, or a constant's name, to a MultipartType.
 * getFromContentType compares case-insensitively against each constant's typeString, while
 * getByValue needs the exact constant name.
 */
package com.calvodex.dsp.casb.gateway.parser.shadowfile.multipart.parser;

import com.calvodex.dsp.casb.gateway.parser.shadowfile.util.ShadowFileUtil;

public enum MultipartType {

    FORM_DATA("form-data"),
    RELATED("related"),
    MIXED("mixed"),
    /**
     * Has no typeString, so only getByValue can return it.
     */
    MIXED_RELATED;

    private static final String ENCLOSURE_START = "multipart/";
    private static final String ENCLOSURE_END = ";";

    public String typeString=null;

    MultipartType() {
        typeString=null;
    }

    MultipartType(String type) {
        typeString=type;
    }
    public static MultipartType getFromContentType(String contentType){
        // For a value whose text between "multipart/" and ";" is "Related", RELATED matches
        // despite the case; no match returns null.
        String multipartType = ShadowFileUtil.getStringBetween(ENCLOSURE_START,ENCLOSURE_END,contentType);
        for (MultipartType type : values()){
            if(multipartType.equalsIgnoreCase(type.typeString)){
                return type;
            }
        }
        return null;
    }
    public static MultipartType getByValue(String type){
        for (MultipartType partType: values()){
            if (partType.name().equals(type)){
                return partType;
            }
        }
        return null;
    }

}
