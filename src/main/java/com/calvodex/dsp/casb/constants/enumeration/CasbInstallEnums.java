/*
 * Pairs each install failure with a numeric error code and a user-facing message. Codes group by
 * hundreds: 1xx for arguments, 2xx for the API key, 3xx for the URL, 4xx for connection failures
 * and 901 for anything unhandled.
 */
package com.calvodex.dsp.casb.constants.enumeration;

public enum CasbInstallEnums {

    INVALID_ARG_COUNT(101, "Invalid number of arguments"),
    /**
     * The leading space in this message is part of the text that getMessage returns.
     */
    INVALID_API_LENGTH(201, " EncApiKey length exceeded limit"),
    INVALID_API_ZCP(202, "Invalid Api Key. Access Key can contain alphabet, numbers, '+', '#', '.', ':', '?' and '/'"),
    INVALID_API_DSP(203,"Invalid Api Key. Access Key can contain alphabet, numbers and '_'"),
    INVALID_API(204, "Invalid Api Key"),
    INVALID_URL(301, "Invalid URL"),
    INVALID_URL_LENGTH(302, "Dsp Url length exceeded limit"),
    CONNECTION_ERROR_401(401, "Invalid access key. Authentication failed"),
    CONNECTION_ERROR_ZCP(498, "Unable to connect to Log360 Cloud Server"),
    CONNECTION_ERROR_DSP(499,"Unable to connect to Data Security Plus Server"),
    UNHANDLED_EXCEPTION(901,"Unhandled Exception");


    private int errCode;
    private String message;

    CasbInstallEnums(int errCode, String message) {
        this.errCode = errCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errCode;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Matches the exact constant name, case-sensitively, and falls back to UNHANDLED_EXCEPTION
     * (901) for anything else, including null, so it never returns null.
     */
    public static CasbInstallEnums getValue(String name){
        for(CasbInstallEnums value : CasbInstallEnums.values()){
            if(value.name().equals(name)){
                return value;
            }
        }
        return UNHANDLED_EXCEPTION;
    }

}
