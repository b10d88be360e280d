package com.calvodex.dsp.casb.gateway.handlers.server;

import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

/**
 * Logs the raw traffic of a browser connection; put at the head of the pipeline when the log
 * level is ALL.
 */
public class LogHandler extends LoggingHandler {

    public LogHandler() {
        super("ProxyLogger", LogLevel.DEBUG);
    }
}
