/*
 * Binds the generic deregistration step of the group switcher to the client side of one
 * connection. Each hook resolves through the ClientGroupSwitcher singleton, keyed by the shared
 * ServerPipeLineCache. The channel is the client's outbound channel, and the next listener it
 * supplies is a ClientGroupReRegister for the same cache.
 */
package com.calvodex.dsp.casb.gateway.handlers.switcher.client;

import com.calvodex.dsp.casb.gateway.handlers.server.ServerPipeLineCache;
import com.calvodex.dsp.casb.gateway.handlers.switcher.GroupDeRegister;
import com.calvodex.dsp.casb.gateway.handlers.switcher.GroupSwitcher;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.EventLoopGroup;

public class ClientGroupDeRegister extends GroupDeRegister {

    public static ClientGroupDeRegister newListener(ServerPipeLineCache serverPipeLineCache) {
        return new ClientGroupDeRegister(serverPipeLineCache);
    }

    public ClientGroupDeRegister(ServerPipeLineCache serverPipeLineCache) {
        super(serverPipeLineCache);
    }

    @Override
    protected StringBuilder logPrefix() {
        return ClientGroupSwitcher.getInstance().logPrefix(serverPipeLineCache);
    }

    @Override
    protected EventLoopGroup currentEventloopGroup() {
        return ClientGroupSwitcher.getInstance().currentEventloopGroup(serverPipeLineCache);
    }

    /**
     * Returns the client's channel rather than the server context's channel, so the base class
     * acts on the outbound side.
     */
    @Override
    protected Channel channel() {
        return serverPipeLineCache.getClient().channel();
    }

    @Override
    protected void toggleSwitch(GroupSwitcher.SwitcherState switcherState) {
        ClientGroupSwitcher.getInstance().toggleSwitch(serverPipeLineCache, switcherState);
    }

    @Override
    protected ChannelFutureListener nextSwitchListener() {
        return ClientGroupReRegister.newListener(serverPipeLineCache);
    }
}
