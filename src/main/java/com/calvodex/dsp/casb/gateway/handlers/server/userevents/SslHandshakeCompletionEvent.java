/*
 * User event reporting a TLS handshake outcome, built by SslHandshakeCompletionListener. A false
 * flag passed to the boolean constructor means failure with a null cause.
 */
package com.calvodex.dsp.casb.gateway.handlers.server.userevents;

public class SslHandshakeCompletionEvent implements UserEvent {

    private boolean isSuccess = false ;

    private Throwable cause = null;

    public SslHandshakeCompletionEvent(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    public SslHandshakeCompletionEvent(Throwable cause) {
        this.cause = cause;
        this.isSuccess = false;
    }

    @Override
    public boolean isSuccess() {
        return isSuccess;
    }

    @Override
    public Throwable getFailureCause() {
        return cause;
    }
}
