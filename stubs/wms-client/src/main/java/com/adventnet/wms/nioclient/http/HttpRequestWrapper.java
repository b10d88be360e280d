/*
 * Stand-in for the WMS client library's request handle (com.adventnet.wms.nioclient.http), written
 * from the calls in DMSEventHandler: the host of the request and the response being delivered.
 */
package com.adventnet.wms.nioclient.http;

public abstract class HttpRequestWrapper {

    public abstract String getCompleteHost();

    public abstract HttpResponse getResponse();
}
