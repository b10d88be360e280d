/*
 * Routes finished sessions into per-log-type collectors and runs the threads that dump them to
 * temp files. A static map holds one SessionCollector per CasbLogType, built once at class load.
 * notify sends upload sessions to the UPLOAD collector and other sessions to RAW unless audit is
 * skipped. Starting the dumpers first seeds the temp-file reader and writer counters from the temp
 * directory, then starts or restarts each collector's SessionToFile thread; stopping sets each
 * thread's shutdown flag and interrupts it.
 */
package com.calvodex.dsp.casb.wgdata;

import com.calvodex.dsp.casb.conf.CasbConstant;
import com.calvodex.dsp.casb.constants.CasbPath;
import com.calvodex.dsp.casb.constants.enumeration.CasbCounterEnum;
import com.calvodex.dsp.casb.constants.enumeration.CasbLogType;
import com.calvodex.dsp.casb.counter.CasbCounterUtil;
import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.wgdata.obj.SessionCollector;
import com.calvodex.dsp.casb.wgdata.obj.SessionToFile;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SessionManager {

	private static final Logger LOGGER = Logger.getLogger(SessionManager.class.getSimpleName());
	/**
	 * Filled for every CasbLogType constant in the static block below and not modified afterwards,
	 * so lookups by any log type return a collector.
	 */
	private static final Map<CasbLogType, SessionCollector> SESSION_COLLECTORS;

	static {
		SESSION_COLLECTORS = new HashMap<>();
		for(CasbLogType casbLogType : CasbLogType.values()) {
			SESSION_COLLECTORS.put(casbLogType, new SessionCollector(casbLogType));
		}
	}

	/**
	 * 
	 * @param casbLogType
	 * @return SessionCollector of the given log type
	 */
	public static SessionCollector getSessionCollector(CasbLogType casbLogType) {
		return SESSION_COLLECTORS.get(casbLogType);
	}

	/**
	 * 
	 * @return Raw Session Data Cache
	 */
	public static SessionCollector getRawSessionCollector() {
		return getSessionCollector(CasbLogType.RAW);
	}

	/**
	 * 
	 * @return Upload Session Data Cache
	 */
	public static SessionCollector getUploadSessionCollector() {
		return getSessionCollector(CasbLogType.UPLOAD);
	}

	/**
	 * Add/Notify session
	 * 
	 * @param session
	 */
	public static void notify(Session session) {
		// Any exception, such as one from a null session, is printed and swallowed so the caller
		// continues.
		try {
			if(session.serverPipeLineCache().isFileUpload()) {
				getUploadSessionCollector().notify(session);
			} else {
				// Non-upload sessions are dropped entirely when audit is skipped.
				if(!CasbConstant.skipAudit()) {
					getRawSessionCollector().notify(session);
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Starts the Session data dumper thread.
	 */
	private static synchronized void startSessionFileDumper(CasbLogType casbLogType) {
		SessionCollector sessionManager = getSessionCollector(casbLogType);

		SessionToFile sessionToFile = sessionManager.sessionToFile();
		// A terminated Java thread cannot be started again, so a fresh SessionToFile is created in
		// that case.
		if(sessionToFile == null || sessionToFile.getState().equals(Thread.State.TERMINATED)) {
			sessionManager.initSessionToFile();
			sessionToFile = sessionManager.sessionToFile();
		}
		// Clears a flag left set by a previous stop; start is called only for a NEW thread, so an
		// already running one is left alone.
		sessionManager.sessionToFile().shutDown = false;
		if(sessionManager.sessionToFile().getState().equals(Thread.State.NEW)) {
			sessionManager.sessionToFile().start();
		}
	}

	private static synchronized void stopSessionFileDumper(CasbLogType casbLogType) {
		SessionCollector sessionManager = getSessionCollector(casbLogType);

		SessionToFile sessionToFile = sessionManager.sessionToFile();

		if(sessionToFile != null) {
			// The flag is set before the interrupt so the woken thread can see it.
			sessionToFile.shutDown = true;
			sessionToFile.interrupt();
		}
	}

	private static void fetchFileCouter(File[] fileList) {
		Long max = 0L;
		Long min = 0L;

		for(int i=0; i < fileList.length; i++) {

			String currFile = fileList[i].getName();
			if(currFile.startsWith(CasbLogType.RAW.tempPrefix()) || currFile.startsWith(CasbLogType.UPLOAD.tempPrefix())) {

				// The counter is the text between the last '_' and the last '.', e.g. a name
				// ending "_7.tmp" gives 7.
				String baseName = currFile.substring(currFile.lastIndexOf('_')+1, currFile.lastIndexOf('.'));
				Long currVal = Long.parseLong(baseName);

				if((currVal >= max) || (max == 0L)) {
					max = currVal;
				}

				if((min >= currVal) || (min == 0L)) {
					min = currVal;
				}

			}
		}

		// Zero means no matching file was found. Files numbered 3 and 7 give reader 3 and writer
		// 8; with no files both start at 1.
		min = (min == 0) ? 1 : min;

		//Reader to start with min value, Writer to start with max + 1 val
		CasbCounterUtil.init(CasbCounterEnum.TEMP_FILE_READER, min);
		CasbCounterUtil.init(CasbCounterEnum.TEMP_FILE_WRITER, (max + 1));
	}

	private static void initFileState() {

		File directory = new File(CasbPath.tmpDir);
		if(directory.exists()) {
			File[] fileList = directory.listFiles();
			fetchFileCouter(fileList);
		} else {
			LOGGER.log(Level.INFO, "Folder Not Exists :: {0}", CasbPath.tmpDir);
			// A missing directory is created and both counters start at 1, as for an empty one.
			directory.mkdirs();
			CasbCounterUtil.init(CasbCounterEnum.TEMP_FILE_READER, 1L);
			CasbCounterUtil.init(CasbCounterEnum.TEMP_FILE_WRITER, 1L);
			LOGGER.log(Level.INFO, "Folder Created :: {0}", CasbPath.tmpDir);
		}
	}

	/**
	 * Starts the Session data dumper thread.
	 */
	public static synchronized void startSessionFileDumper() {
		// Counters are seeded before any dumper thread starts.
		initFileState();

		for(CasbLogType casbLogType : CasbLogType.values()) {
			startSessionFileDumper(casbLogType);
		}
	}

	public static synchronized void stopSessionFileDumper() {
		for(CasbLogType casbLogType : CasbLogType.values()) {
			stopSessionFileDumper(casbLogType);
		}
	}

	private SessionManager() {};
}
