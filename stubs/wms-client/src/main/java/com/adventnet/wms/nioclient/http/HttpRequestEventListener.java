/*
 * Stand-in for the WMS client library's listener interface (com.adventnet.wms.nioclient.http),
 * written from DMSEventHandler, which implements it.
 */
package com.adventnet.wms.nioclient.http;

public interface HttpRequestEventListener {

    void onConnectError(HttpRequestWrapper req);

    void onReadTimeout(HttpRequestWrapper req);

    void onConnect(HttpRequestWrapper req);

    void onSubmit(HttpRequestWrapper req);

    void onSubmitError(HttpRequestWrapper req);

    void onResponse(HttpRequestWrapper req);

    void onResponseError(HttpRequestWrapper req);

    void onWriteRefill(HttpRequestWrapper req);

    void onDisconnect(HttpRequestWrapper req);

    void onPingSent(HttpRequestWrapper req);

    void onPongReceived(HttpRequestWrapper req, byte[] data);
}
