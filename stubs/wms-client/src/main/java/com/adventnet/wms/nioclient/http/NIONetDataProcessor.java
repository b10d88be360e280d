/*
 * Stand-in for the WMS client library's data processor (com.adventnet.wms.nioclient.http), written
 * from the calls in DMSClient: the received frames (responses, pongs) and the pings are handed to
 * the listener on these threads, in order for each request, never on the selector threads.
 */
package com.adventnet.wms.nioclient.http;

import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.DefaultThreadFactory;
import io.netty.util.concurrent.EventExecutorGroup;

public class NIONetDataProcessor {

    private static volatile EventExecutorGroup processors;

    /**
     * The second value sizes the original's write processors; writes go out on the selector
     * thread here, so only the processor count is used.
     */
    public static synchronized void initialize(int processorCount, int writeProcessorCount) {
        if (processors == null) {
            processors = new DefaultEventExecutorGroup(Math.max(1, processorCount), new DefaultThreadFactory("wms-data", true));
        }
    }

    public static EventExecutorGroup getProcessors() {
        initialize(1, 1);
        return processors;
    }
}
