/*
 * Supplies the client-side hooks for the generic toggle step of the group switcher. The log
 * prefix, current event loop group, switch state and secondary group are all looked up through the
 * ClientGroupSwitcher singleton using the connection's ServerPipeLineCache. As a result, the
 * toggle and deregistration listeners for one connection share the same switcher state.
 */
package com.calvodex.dsp.casb.gateway.handlers.switcher.client;

import com.calvodex.dsp.casb.gateway.handlers.server.ServerPipeLineCache;
import com.calvodex.dsp.casb.gateway.handlers.switcher.GroupSwitchToggle;
import com.calvodex.dsp.casb.gateway.handlers.switcher.GroupSwitcher;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

public class ClientGroupSwitchToggle extends GroupSwitchToggle {

    public static ClientGroupSwitchToggle newListener(ServerPipeLineCache serverPipeLineCache) {
        return new ClientGroupSwitchToggle(serverPipeLineCache);
    }

    public ClientGroupSwitchToggle(ServerPipeLineCache serverPipeLineCache) {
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

    @Override
    protected void toggleSwitch(GroupSwitcher.SwitcherState switcherState) {
        ClientGroupSwitcher.getInstance().toggleSwitch(serverPipeLineCache, switcherState);
    }

    /**
     * Delegates to the switcher, so the secondary group is chosen per cache rather than fixed in
     * this listener.
     */
    @Override
    protected NioEventLoopGroup secodaryEventGroup() {
        return ClientGroupSwitcher.getInstance().secodaryEventGroup(serverPipeLineCache);
    }

}
