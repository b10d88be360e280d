/*
 * Stand-in for the WMS client library's selector pools (com.adventnet.wms.nioclient.http), written
 * from the calls in DMSClient: one Netty event loop group per remote port, with the given number of
 * selector threads. A later init for a port that has a pool keeps the running pool.
 */
package com.adventnet.wms.nioclient.http;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SelectorPoolFactory {

    private static final Map<Integer, EventLoopGroup> POOLS = new ConcurrentHashMap<>();

    public static void init(int port, int selectors) {
        POOLS.computeIfAbsent(port, p -> new NioEventLoopGroup(Math.max(1, selectors), new DefaultThreadFactory("wms-selector-" + p, true)));
    }

    /**
     * The last two values tune the original's read and write selector split; a Netty event loop
     * does both, so only the selector count is used.
     */
    public static void init(int port, int selectors, int readSelectors, int writeSelectors) {
        init(port, selectors);
    }

    public static EventLoopGroup getPool(int port) {
        init(port, 1);
        return POOLS.get(port);
    }
}
