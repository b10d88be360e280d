package com.calvodex.dsp.casb.backupgateway.utils;

import com.calvodex.dsp.casb.utils.LoggerExt;

import java.io.File;
import java.io.PrintStream;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Sets up java.util.logging for the backup gateway, as utils.LoggerExt does for the agent: one
 * rotating serverout log in BCasbPath.logsDir, System.out and System.err routed into it (one
 * record per line, through the agent's LoggerExt.LoggerStream), level from the LogLevel system
 * property.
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
            System.setOut(new PrintStream(new LoggerExt.LoggerStream(serveroutLogger), true));
            System.setErr(new PrintStream(new LoggerExt.LoggerStream(serveroutLogger), true));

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
}
