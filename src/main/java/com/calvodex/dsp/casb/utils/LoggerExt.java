/*
 * Configures java.util.logging for the agent. With logging enabled it resets the LogManager,
 * routes System.out and System.err into the root logger through LoggerStream, and gives each named
 * logger its own rotating file formatted by CustomLogFormatter. Otherwise it only sets the
 * SimpleFormatter line format, and the loggers share the root's console handler. The static block
 * keeps a stream on the real stdout for consoleOut and UninitializeLogging, and the logger fields
 * stay null until an initialize method runs.
 */
package com.calvodex.dsp.casb.utils;

import com.calvodex.dsp.casb.constants.CasbPath;

import java.io.BufferedOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class LoggerExt {
	
	/**
	 * Opened on the raw stdout descriptor, so it keeps reaching the console after System.setOut
	 * redirects; it autoflushes on println.
	 */
	public static PrintStream out;
	/**
	 * Set true only when the LogLevel property parses to ALL; nothing here resets it.
	 */
	public static Boolean isLogLevelAll = false;
			
	static {
		FileOutputStream fdOut = new FileOutputStream(FileDescriptor.out);
		out = new PrintStream(new BufferedOutputStream(fdOut, 128), true);
		Thread.setDefaultUncaughtExceptionHandler(new CustomUncaughtExceptionHandler ());
	}

	static Logger serveroutLogger = null;
	static Logger reportLogger = null;
	static Logger proxyLogger = null;
	static Logger commLogger = null;
	static Logger dmsLogger = null;
	static Logger perfLogger = null;
	static Logger policyLogger = null;
	static Logger pSettingsLogger = null;
	
    /**
     * Argument indexes follow the order passed in CustomLogFormatter: 1 time, 2 shortened source
     * padded to 35 columns, 5 message, 6 stack trace, 7 thread id; 3 and 4 are passed but not
     * shown.
     */
    private static final String LOGGER_LINE_FORMAT = "[%1$tF] [%1$tH:%1$tM:%1$tS:%1$tL] [%2$-35s] [%7$s] %5$s%6$s %n";
	
	/**
	 * Undoes the stream redirection: stdout goes back to the stream captured at class load, and
	 * stderr to a fresh stream on the error descriptor.
	 */
	public void UninitializeLogging() throws Exception {
		System.setOut( out );
		System.setErr( new PrintStream(new FileOutputStream(FileDescriptor.err), true) );
	}
	
	public void initializeLogging(String logFormat) throws Exception {
		initializeLogging(false, logFormat);
	}

	public void initializeLogging(Boolean enableLogging) throws Exception {
		// The regex strips " [%2$-35s]" and " [%7$s]", leaving "[%1$tF] [%1$tH:%1$tM:%1$tS:%1$tL]
		// %5$s%6$s %n". SimpleFormatter supplies only six arguments, so index 7 cannot stay. The
		// string takes effect only when enableLogging is false.
		initializeLogging(enableLogging, LOGGER_LINE_FORMAT.replaceAll(" \\[(%2|%7).*?\\]", ""));// NO I18N
	}
	
	/**
	 * Separate setup that writes to psettingslog files only: pSettingsLogger does not pass records
	 * to parent handlers, and the parsed level is applied to its file handler.
	 */
	public void initializeLoggingForProxySettings() throws Exception {
		LogManager.getLogManager().reset();
		System.setOut(new PrintStream(new LoggerStream(Logger.getLogger("")), true)); // NO I18N
		System.setErr(new PrintStream(new LoggerStream(Logger.getLogger("")), true)); // NO I18N
		
		pSettingsLogger = Logger.getLogger("pSettingsLogger");
		pSettingsLogger.setUseParentHandlers(false);
		
		// %u and %g become a unique number and the rotation generation; each file holds up to 200
		// MiB, 20 files rotate, and existing files are appended to.
		Handler pSettingsLogHandler = new FileHandler(CasbPath.logsDir+"psettingslog_%u_%g.log", 200*1024*1024, 20, true);
		pSettingsLogHandler.setFormatter(new CustomLogFormatter());
		pSettingsLogger.addHandler(pSettingsLogHandler);
		
		Level loggerLvl = Level.parse(System.getProperty("LogLevel", "INFO"));
		pSettingsLogHandler.setLevel(loggerLvl);  //setting pSettingsLogFileHandler level
		
		startUpLog(pSettingsLogger, loggerLvl);
	}
	
	/**
	 * Turning enableLogging on detaches every named logger from the root's handlers, so each
	 * writes only to its own file; turning it off leaves them forwarding to the root.
	 */
	private void initializeLogging(Boolean enableLogging, String logFormat ) throws Exception {
		
		if(enableLogging) {
			LogManager.getLogManager().reset();
			System.setOut(new PrintStream(new LoggerStream(Logger.getLogger("")), true)); // NO I18N
			System.setErr(new PrintStream(new LoggerStream(Logger.getLogger("")), true)); // NO I18N
		
		}else {
			System.setProperty("java.util.logging.SimpleFormatter.format", logFormat);
		}
		
		serveroutLogger = Logger.getLogger("");
		serveroutLogger.setUseParentHandlers(!enableLogging);
		
		reportLogger = Logger.getLogger("ReportLogger");//NO I18N
		reportLogger.setUseParentHandlers(!enableLogging);
		
		proxyLogger = Logger.getLogger("ProxyLogger");//NO I18N
		proxyLogger.setUseParentHandlers(!enableLogging);
		
		commLogger = Logger.getLogger("CommLogger");//NO I18N
		commLogger.setUseParentHandlers(!enableLogging);
		
		dmsLogger = Logger.getLogger("DMSLogger");//NO I18N
		dmsLogger.setUseParentHandlers(!enableLogging);

		perfLogger = Logger.getLogger("PerfLogger");//NO I18N
		perfLogger.setUseParentHandlers(!enableLogging);

		policyLogger = Logger.getLogger("PolicyLogger");//NO I18N
		policyLogger.setUseParentHandlers(!enableLogging);

		// All handlers are built before any is attached. One failing FileHandler, for example on
		// an unwritable logs directory, therefore leaves every logger without a file, and the
		// error goes to the original console.
		try {
		    
		    if(enableLogging) {
		  	  Handler serveroutHandler = new FileHandler(CasbPath.logsDir+"serverout_%u_%g.log", 200*1024*1024, 20, true);
		  	  serveroutHandler.setFormatter(new CustomLogFormatter());
		  	  
		  	  Handler reportLogHandler = new FileHandler(CasbPath.logsDir+"reportlog_%u_%g.log", 200*1024*1024, 20, true);
		  	  reportLogHandler.setFormatter(new CustomLogFormatter());
		  	  
		  	  Handler proxyLogHandler = new FileHandler(CasbPath.logsDir+"proxylog_%u_%g.log", 200*1024*1024, 20, true);
		  	  proxyLogHandler.setFormatter(new CustomLogFormatter());
		  	  
		  	  Handler commLogHandler = new FileHandler(CasbPath.logsDir+"commlog_%u_%g.log", 200*1024*1024, 20, true);
		  	  commLogHandler.setFormatter(new CustomLogFormatter());

		  	Handler dmsLogHandler = new FileHandler(CasbPath.logsDir+"dmslog_%u_%g.log", 200*1024*1024, 20, true);
		  	dmsLogHandler.setFormatter(new CustomLogFormatter());

		  	Handler perfLogHandler = new FileHandler(CasbPath.logsDir+"perflog_%u_%g.log", 200*1024*1024, 20, true);
		  	perfLogHandler.setFormatter(new CustomLogFormatter());

		  	Handler policyLogHandler = new FileHandler(CasbPath.logsDir+"policyLog_%u_%g.log", 200*1024*1024, 20, true);
		  	policyLogHandler.setFormatter(new CustomLogFormatter());

		  	serveroutLogger.addHandler(serveroutHandler);
		  	reportLogger.addHandler(reportLogHandler);
		  	proxyLogger.addHandler(proxyLogHandler);
		  	commLogger.addHandler(commLogHandler);
		  	dmsLogger.addHandler(dmsLogHandler);
		  	perfLogger.addHandler(perfLogHandler);
		  	policyLogger.addHandler(policyLogHandler);
		    }
		} catch (Exception e) {
			consoleOut(e.toString());
		}
		
		Level loggerLevel = Level.parse(System.getProperty("LogLevel","INFO")); // NO I18N
		if (loggerLevel.intValue() == Level.ALL.intValue()) {
			isLogLevelAll=true;
		}
		// The level is set on the root logger and its handlers; none is set on the named loggers
		// here, so unless configured elsewhere they inherit it.
		Logger rootLogger = LogManager.getLogManager().getLogger("");
		Handler[] handlers = rootLogger.getHandlers();
		rootLogger.setLevel(loggerLevel);
		for (Handler h : handlers) {
			h.setLevel(loggerLevel);
		}
		startUpLog(serveroutLogger, loggerLevel);
		startUpLog(reportLogger, loggerLevel);
		startUpLog(proxyLogger, loggerLevel);
		startUpLog(commLogger, loggerLevel);
		startUpLog(dmsLogger, loggerLevel);
		startUpLog(perfLogger, loggerLevel);
		startUpLog(policyLogger, loggerLevel);
		com.github.markusbernhardt.proxy.util.Logger.setBackend(new ProxyVoleLogger());
	}

	
	/**
	 * Four INFO banner lines mark a restart in each log; a level above INFO filters them out.
	 */
	private void startUpLog(Logger logger, Level loggerLevel) {
		logger.info("========================================");
		logger.info("================STARTING================");
		logger.info("========================================");
		logger.info("Logger Initialized. LogLevel : "+loggerLevel.getName());
	}
	
	
	/**
	 * Turns written bytes into log records: text is buffered until a chunk ends with a newline,
	 * then the buffered line is logged at INFO on the wrapped logger.
	 */
	public static class LoggerStream extends OutputStream {

		private final Logger logger;
		private StringBuilder sbBuffer;

		public LoggerStream(Logger logger) {
			this.logger = logger;
			sbBuffer = new StringBuilder();
		}

		@Override
		public void write(byte[] b) throws IOException {
			doWrite(new String(b));
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			doWrite(new String(b, off, len));
		}

		@Override
		public void write(int b) throws IOException {
			doWrite(String.valueOf((char) b));
		}

		private void doWrite(String str) throws IOException {

			sbBuffer.append(str);

			// Only a trailing newline flushes, so a chunk like "a\nb\n" becomes one record "a\nb",
			// and text without a newline waits for later writes.
			if (sbBuffer.length() > 0 && sbBuffer.charAt(sbBuffer.length() - 1) == '\n') {

				// Truncate trailing newline
				sbBuffer.setLength(sbBuffer.length() - 1);

				if (sbBuffer.length() > 0 && sbBuffer.charAt(sbBuffer.length() - 1) == '\r') {

					// Truncate trailing carriage-rtn for win-32
					sbBuffer.setLength(sbBuffer.length() - 1);
				}

				String buf = sbBuffer.toString();
				sbBuffer.setLength(0);  // # Clear buffer
				logger.info(buf);
			}
		}
	}

	/**
	 * Synchronized because the single Date field is reused for every record.
	 */
	public class CustomLogFormatter extends Formatter {

		private final Date dat = new Date();

		@Override
		public synchronized String format(LogRecord record) {
			dat.setTime(record.getMillis());
			String source;
			// Falls back to the logger name when no source class is recorded; the root logger's
			// empty name yields an empty source.
			if (record.getSourceClassName() != null) {
				source = record.getSourceClassName();
			} else {
				source = record.getLoggerName();
			}

			// Shortens package names to their initials, e.g.
			// "com.calvodex.dsp.casb.utils.LoggerExt" becomes "c.m.d.c.u.LoggerExt".
			String[] sourceSp = source.split("\\.");
			source = sourceSp[sourceSp.length - 1];
			for (int i = sourceSp.length - 2; i >= 0; i--) {
				source = sourceSp[i].charAt(0) + "." + source;
			}

			String message = formatMessage(record);
			String throwable = ""; // NO I18N
			// The trace starts on a new line and is appended right after the message through %6$s.
			if (record.getThrown() != null) {
		      StringWriter sw = new StringWriter();
		      PrintWriter pw = new PrintWriter(sw);
		      pw.println();
		      record.getThrown().printStackTrace(pw);
		      pw.close();
		      throwable = sw.toString();
			}
			return String.format(LOGGER_LINE_FORMAT,
					dat,
					source,
					record.getLoggerName(),
					record.getLevel().getName(),
					message,
					throwable,
					record.getThreadID());
			
			
		}
	}

	
	/**
	 * Writes through the captured stdout, bypassing any redirection into loggers.
	 */
	public static void consoleOut(String msg) {
		out.println(msg);
	}
	
	/**
	 * Parameters are appended as " : value" rather than substituted, e.g. "x" with [1, 2] becomes
	 * "ProxyVoleLogger - x : 1 : 2". INFO and ERROR log at info and DEBUG, TRACE and WARNING at
	 * fine, all on the root logger.
	 */
	public class ProxyVoleLogger implements com.github.markusbernhardt.proxy.util.Logger.LogBackEnd {

		@Override
		public void log(Class<?> clazz, com.github.markusbernhardt.proxy.util.Logger.LogLevel loglevel, String msg, Object... params) {

			msg=ProxyVoleLogger.class.getSimpleName()+" - "+msg;
			for (int i = 0; i < params.length; i++) {
				msg+=" : "+params[i];
			}
			
			if(loglevel.equals(com.github.markusbernhardt.proxy.util.Logger.LogLevel.INFO) ){
				serveroutLogger.info(msg);
			}else if(loglevel.equals(com.github.markusbernhardt.proxy.util.Logger.LogLevel.DEBUG) ){
				serveroutLogger.fine(msg);
			}else if(loglevel.equals(com.github.markusbernhardt.proxy.util.Logger.LogLevel.ERROR) ){
				serveroutLogger.info(msg);
			}else if(loglevel.equals(com.github.markusbernhardt.proxy.util.Logger.LogLevel.TRACE) ){
				serveroutLogger.fine(msg);
			}else if(loglevel.equals(com.github.markusbernhardt.proxy.util.Logger.LogLevel.WARNING) ){
				serveroutLogger.fine(msg);
			}
		}

		/**
		 * Reports every level as enabled; filtering is left to the logger levels.
		 */
		public boolean isLogginEnabled(com.github.markusbernhardt.proxy.util.Logger.LogLevel logLevel) {
			return true;
		}
		
		
	}


	
	
	
	
}
