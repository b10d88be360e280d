/*
 * Runs a background thread that wakes every five seconds and drains its SessionCollector in
 * batches. Each batch is written to a temp file named by a fresh TEMP_FILE_WRITER counter number.
 * A dummyTemp request makes the next pass write one file with an empty array. Once shutDown is
 * set, the loop ends and a last drain runs. Other code can ask whether a numbered file is being
 * written or renamed through isWriting and isRenaming.
 */
package com.calvodex.dsp.casb.wgdata.obj;

import com.calvodex.dsp.casb.constants.CasbPath;
import com.calvodex.dsp.casb.constants.enumeration.CasbCounterEnum;
import com.calvodex.dsp.casb.constants.enumeration.CasbLogType;
import com.calvodex.dsp.casb.counter.CasbCounterUtil;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;
import com.calvodex.dsp.casb.wgdata.FileHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class SessionToFile extends Thread {
	private static final Logger LOGGER = Logger.getLogger(SessionToFile.class.getSimpleName());
	/**
	 * Holds the counter numbers of files being renamed by moveToTrailingEnd and is shared by all
	 * instances. A number stays listed only while its rename runs.
	 */
	private static final List<Long> CURRENT_RENAMEING_FILES = Collections.synchronizedList(new ArrayList<>());
	public static boolean isRenaming(long longValue) {
		return !CURRENT_RENAMEING_FILES.isEmpty() && CURRENT_RENAMEING_FILES.contains(longValue);
	}
	
	private SessionCollector sessionCollector = null;

	public SessionToFile(SessionCollector sessionCollector) {
		super(SessionToFile.class.getSimpleName()+"_"+sessionCollector.logType());
		this.sessionCollector = sessionCollector;
	}
	
	public boolean shutDown = false;
	private boolean dummyTemp = false;

	/**
	 * Holds the counter number of the temp file being written, or 0 between writes.
	 */
	private Long currentWritingFile = 0L;


	/**
	 * The file name is filePath + filePrefix + current file number + fileFormat, and the result
	 * comes from FileHandler.writeFlowRequestToFile.
	 */
	private Boolean dumpToFile(String filePath, String filePrefix, String fileFormat, JSONArray dataArray) {
		StringBuilder fileName = new StringBuilder(filePath);
		fileName.append(filePrefix);
		fileName.append(currentWritingFile());
		fileName.append(fileFormat);
		return FileHandler.writeFlowRequestToFile(fileName.toString(), dataArray);
	}

	
	/**
	 * Renames the file to its name up through the first underscore, then a fresh counter number,
	 * then tmpFileFormat. For example, "x_12..." becomes "x_" + 40 + format when the counter
	 * yields 40. A name with no "_" gets an empty prefix.
	 */
	public static void moveToTrailingEnd(String tempFileName) throws IOException {
		File tempFile = new File(tempFileName);
		String tempFilePrefix = tempFile.getName();
		tempFilePrefix=tempFilePrefix.substring(0, tempFilePrefix.indexOf("_")+1);
		Long currentRenamingFile = CasbCounterUtil.get_and_count(CasbCounterEnum.TEMP_FILE_WRITER);
		try {
			CURRENT_RENAMEING_FILES.add(currentRenamingFile);
			StringBuilder newFileName = new StringBuilder(tempFilePrefix);
			newFileName.append(currentRenamingFile);
			newFileName.append(CasbPath.tmpFileFormat);
			FileHandler.rename(tempFile.toPath(), newFileName.toString());
		} finally {
			CURRENT_RENAMEING_FILES.remove(currentRenamingFile);
		}
	}

	
	public Boolean  dumpToTemp(CasbLogType logType, JSONArray dataArray) {
		// Each batch gets a new number and so its own file. The finally block resets the number to
		// 0 even when the write throws.
		currentWritingFile = CasbCounterUtil.get_and_count(CasbCounterEnum.TEMP_FILE_WRITER);
		try {
			return dumpToFile(CasbPath.tmpDir, logType.tempPrefix(), CasbPath.tmpFileFormat, dataArray);
		} finally {
			currentWritingFile = 0L;
		}
	}
	
	
	public Long currentWritingFile() {
		return currentWritingFile;
	}


	public boolean isWriting(long fileNumber) {
		return fileNumber == currentWritingFile().longValue();
	}
	
	
	/**
	 * The interrupt cuts the current sleep short so the empty file is written on the next pass. If
	 * the thread is mid-write instead, the pending interrupt makes the next sleep return at once.
	 */
	public void dummyTemp() {
		dummyTemp = Boolean.TRUE;
		interrupt();
	}

	@Override
	public void run() {
		 while(!shutDown) {
			 try {
				 waitForUpdate(5000L);
				 if(dummyTemp) {
					 dumpToTemp(sessionCollector.logType(), new JSONArray());
					 dummyTemp = Boolean.FALSE;
				 }
				 // Drains in batches until the list is empty or shutdown is set. An exception is
				 // logged, and the outer loop resumes after the next wait.
				 while(!shutDown && sessionCollector.isNotEmpty()){
					 JSONArray dataArray = sessionCollector.getSessionASArray(100);
					 dumpToTemp(sessionCollector.logType(), dataArray);
				 }
			 }catch(Exception e) {
				 LOGGER.log(Level.WARNING, "casb - {0} - Error while dumping session data to file - Reason : {1}", new Object[] {SessionToFile.class.getSimpleName(), CasbCommonUtils.getExceptionLogMessage(e)});
				 e.printStackTrace();
			 }
		 }
		 // After shutdown, whatever is still queued is written out without waiting.
		 try {
			 while(sessionCollector.isNotEmpty()){
				 JSONArray dataArray = sessionCollector.getSessionASArray(100);
				 dumpToTemp(sessionCollector.logType(), dataArray);
			 }
		 }catch(Exception e) {
			 LOGGER.log(Level.WARNING, "casb - {0} - Error while dumping session data to file - Reason : {1}", new Object[] {SessionToFile.class.getSimpleName(), CasbCommonUtils.getExceptionLogMessage(e)});
			 e.printStackTrace();
		 }
	}

	
	/**
	 * The interrupt is swallowed, so an early wake just starts the next pass.
	 */
	public void waitForUpdate(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
		}
	}
}
