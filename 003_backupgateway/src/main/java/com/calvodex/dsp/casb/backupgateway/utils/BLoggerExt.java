package com.calvodex.dsp.casb.backupgateway.utils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Sets up java.util.logging for the backup gateway, as utils.LoggerExt does for the agent: one
 * rotating serverout log in BCasbPath.logsDir, System.out and System.err routed into it, level
 * from the LogLevel system property.
 */
public class BLoggerExt {

    /**
     * Arguments of SimpleFormatter: 1 date, 2 source, 5 message, 6 stack trace.
     */
    private static final String LOGGER_LINE_FORMAT = "[%1$tF] [%1$tH:%1$tM:%1$tS:%1$tL] [%2$-35s] %5$s%6$s %n";

    public void initializeLogging(Boolean enableLogging) throws Exception {

        System.setProperty("java.util.logging.SimpleFormatter.format", LOGGER_LINE_FORMAT);
        Logger serveroutLogger = Logger.getLogger("");

        if (enableLogging) {
            LogManager.getLogManager().reset();
            System.setOut(new PrintStream(new LoggerStream(serveroutLogger), true));
            System.setErr(new PrintStream(new LoggerStream(serveroutLogger), true));

            // nothing else creates the logs folder of the backup gateway
            new File(BCasbPath.logsDir).mkdirs();
            // 20 files of up to 200 MB each, appended to on restart
            Handler serveroutHandler = new FileHandler(BCasbPath.logsDir + "serverout_%u_%g.log", 200 * 1024 * 1024, 20, true);
            serveroutHandler.setFormatter(new SimpleFormatter());
            serveroutLogger.addHandler(serveroutHandler);
        }

        Level loggerLevel = Level.parse(System.getProperty("LogLevel", "INFO"));
        serveroutLogger.setLevel(loggerLevel);
        for (Handler h : serveroutLogger.getHandlers()) {
            h.setLevel(loggerLevel);
        }
        serveroutLogger.info("========================================");
        serveroutLogger.info("================STARTING================");
        serveroutLogger.info("========================================");
        serveroutLogger.info("Logger Initialized. LogLevel : " + loggerLevel.getName());

        // proxy-vole logging (PAC download): INFO and ERROR at INFO, the rest at FINE
        com.github.markusbernhardt.proxy.util.Logger.setBackend((clazz, logLevel, msg, params) ->
            Logger.getLogger(clazz.getName()).log(
                logLevel == com.github.markusbernhardt.proxy.util.Logger.LogLevel.INFO
                    || logLevel == com.github.markusbernhardt.proxy.util.Logger.LogLevel.ERROR ? Level.INFO : Level.FINE,
                msg, params));
    }

    /**
     * Emits one INFO record per written line.
     */
    private static class LoggerStream extends OutputStream {

        private final Logger logger;
        private final StringBuilder sbBuffer = new StringBuilder();

        LoggerStream(Logger logger) {
            this.logger = logger;
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) throws IOException {
            sbBuffer.append(new String(b, off, len));
            if (sbBuffer.length() > 0 && sbBuffer.charAt(sbBuffer.length() - 1) == '\n') {
                logger.info(sbBuffer.toString().stripTrailing());
                sbBuffer.setLength(0);
            }
        }
    }

}
