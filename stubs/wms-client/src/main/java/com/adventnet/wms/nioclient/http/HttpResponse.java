/*
 * Stand-in for the WMS client library's response (com.adventnet.wms.nioclient.http), written from
 * the call in DMSEventHandler: the text of one received frame.
 */
package com.adventnet.wms.nioclient.http;

public class HttpResponse {

    private final String responseString;

    public HttpResponse(String responseString) {
        this.responseString = responseString;
    }

    public String getResponseString() {
        return responseString;
    }
}
