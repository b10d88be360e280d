/*
 * Carries a CONNECT outcome as a pipeline user event, read by ServerHttpConnectHandler. The
 * Throwable constructor always marks failure, while the boolean one leaves the cause null.
 */
package com.calvodex.dsp.casb.gateway.handlers.server.userevents;

public class ProxyHttpConnectCompletionEvent implements UserEvent {

    boolean isSuccess = false ;
    Throwable failureCause = null;

    public ProxyHttpConnectCompletionEvent(boolean isConnectSuccess) {
        this.isSuccess = isConnectSuccess;
    }

    public ProxyHttpConnectCompletionEvent(Throwable cause) {
        this.isSuccess = false;
        this.failureCause = cause;
    }

    @Override
    public boolean isSuccess() {
        return isSuccess;
    }
    @Override
    public Throwable getFailureCause() {
        return failureCause;
    }

}
