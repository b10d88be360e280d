package com.calvodex.dsp.casb.gateway.handlers.server;

import com.calvodex.dsp.casb.gateway.utils.ProxyUtils;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * This handler will catch exception if a valid User's Handler is send an unknown object and provides
 * What to do with that exception
 */
public class ServerExceptionHandler extends ChannelInboundHandlerAdapter {
    
    private static final Logger LOGGER = Logger.getLogger("ProxyLogger");
    private ServerPipeLineCache serverPipeLineCache;

    public ServerExceptionHandler(ServerPipeLineCache pipeLineCache) {
        this.serverPipeLineCache = pipeLineCache;
    }
    
    /**
     * Last stop in the pipeline. The object is logged and released, and not forwarded anywhere.
     */
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object obj) throws Exception {
        // This means unknown object is read using after all valid handlers
        LOGGER.log(Level.INFO, "Proxy Server Exception : {0} Received after all valid handlers {1}", new Object[]{serverPipeLineCache.getServerChannelId(), obj});
        ProxyUtils.free(obj);
    }

    /**
     * Stores the failure reason in the cache and then closes the channel. Any exception from these
     * steps is caught, so nothing escapes exceptionCaught.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext serverCtx, Throwable cause){
        try {
            ProxyUtils.logExceptionCaught("Proxy Server", serverPipeLineCache.getHostAndPort(), cause);
            // With an empty prefix, the stored reason is just the exception's log text.
            serverPipeLineCache.setServerFailureReason("", cause);
            ProxyUtils.closeChannel(serverCtx.channel(), false, true);
        } catch (Exception e) {
            LOGGER.log(Level.INFO,"Proxy Server : {0} by a user handler's exceptionCaught()",e.getClass().getSimpleName());
            e.printStackTrace();
        }
    }
}
