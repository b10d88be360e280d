/*
 * Stand-in for the WMS client library's event dispatcher (com.adventnet.wms.nioclient.http),
 * written from the calls in DMSClient: connection events (connect, submit, errors, disconnect)
 * reach the listener on these threads, in order for each request.
 */
package com.adventnet.wms.nioclient.http;

import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.DefaultThreadFactory;
import io.netty.util.concurrent.EventExecutorGroup;

public class EventDispatcher {

    private static volatile EventExecutorGroup dispatchers;

    public static synchronized void initialize(int dispatcherCount) {
        if (dispatchers == null) {
            dispatchers = new DefaultEventExecutorGroup(Math.max(1, dispatcherCount), new DefaultThreadFactory("wms-event", true));
        }
    }

    public static EventExecutorGroup getDispatchers() {
        initialize(1);
        return dispatchers;
    }
}
