/*
 * Common shape for pipeline user events: a success flag plus an optional failure cause.
 */
package com.calvodex.dsp.casb.gateway.handlers.server.userevents;

public interface UserEvent {

    public boolean isSuccess();
    public Throwable getFailureCause();

}
