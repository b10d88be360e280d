/*
 * A worker thread wakes every five seconds, or sooner when interrupted, and drains its collector
 * in batches. It writes each batch to a temp file named from tmpDir, the log type's temp prefix, a
 * fresh counter number and the temp format. The number being written is held in
 * currentWritingFile, and numbers being renamed are held in a static list; both can be queried
 * through isWriting and isRenaming. Setting shutDown ends the loop, and whatever is still queued
 * is then flushed.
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

public class FlowRequestToFile extends Thread {

	private static final Logger LOGGER = java.util.logging.Logger.getLogger(FlowRequestToFile.class.getSimpleName());

	/**
	 * Static, so it is shared by every instance and by moveToTrailingEnd.
	 */
	private static final List<Long> CURRENT_RENAMEING_FILES = Collections.synchronizedList(new ArrayList<>());

	public static boolean isRenaming(long longValue) {
		return !CURRENT_RENAMEING_FILES.isEmpty() && CURRENT_RENAMEING_FILES.contains(longValue);
	}

	private FlowRequestCollector flowRequestCollector = null;

	public FlowRequestToFile(FlowRequestCollector flowRequestCollector) {
		super(FlowRequestToFile.class.getSimpleName() + "_" + flowRequestCollector.logType());
		this.flowRequestCollector = flowRequestCollector;
	}

	/**
	 * When set true, the loop exits after its current pass, and then the final flush in run runs.
	 */
	public boolean shutDown = false;

	private boolean dummyTemp = false;
	/**
	 * 0 means no write is in progress, and dumpToTemp sets a real number only for the duration of
	 * one write.
	 */
	private Long currentWritingFile = 0L;

	private Boolean dumpToFile(String filePath, String filePrefix, String fileFormat, JSONArray dataArray) {
		StringBuilder fileName = new StringBuilder(filePath);
		fileName.append(filePrefix);
		fileName.append(currentWritingFile());
		fileName.append(fileFormat);
		return FileHandler.writeFlowRequestToFile(fileName.toString(), dataArray);
	}

	public static void moveToTrailingEnd(String tempFileName) throws IOException {
		File tempFile = new File(tempFileName);
		String tempFilePrefix = tempFile.getName();
		// Keeps the name up to and including the first underscore, so "abc_12.tmp" gives "abc_". A
		// name with no underscore gives an empty prefix.
		tempFilePrefix = tempFilePrefix.substring(0, tempFilePrefix.indexOf("_") + 1);
		// Takes the next number from the same counter that dumpToTemp uses, so the renamed file is
		// numbered after files already written.
		Long currentRenamingFile = CasbCounterUtil.get_and_count(CasbCounterEnum.TEMP_FILE_WRITER);
		try {
			CURRENT_RENAMEING_FILES.add(currentRenamingFile);
			StringBuilder newFileName = new StringBuilder(tempFilePrefix);
			newFileName.append(currentRenamingFile);
			newFileName.append(CasbPath.tmpFileFormat);
			FileHandler.rename(tempFile.toPath(), newFileName.toString());
		} finally {
			// Runs even if the rename throws, so a failed rename does not leave its number marked
			// as renaming.
			CURRENT_RENAMEING_FILES.remove(currentRenamingFile);
		}
	}

	public Boolean dumpToTemp(CasbLogType logType, JSONArray dataArray) {
		// Each batch gets a new counter number, so successive dumps never reuse a file name.
		currentWritingFile = CasbCounterUtil.get_and_count(CasbCounterEnum.TEMP_FILE_WRITER);
		try {
			return dumpToFile(CasbPath.tmpDir, logType.tempPrefix(), CasbPath.tmpFileFormat, dataArray);
		} finally {
			// Reset in finally, so the number is cleared even when the write fails or throws.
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
	 * The flag is checked right after waitForUpdate returns, and then one file is written with an
	 * empty array.
	 */
	public void dummyTemp() {
		dummyTemp = Boolean.TRUE;
		// wake the worker from its sleep so the empty temp file is written promptly
		this.interrupt();
	}

	@Override
	public void run() {

		while (!shutDown) {
			try {
				waitForUpdate(5000L);
				if (dummyTemp) {
					dumpToTemp(flowRequestCollector.logType(), new JSONArray());
					dummyTemp = Boolean.FALSE;
				}
				// Drains every batch before sleeping again, and checks shutDown between batches.
				while (!shutDown && flowRequestCollector.isNotEmpty()) {
					JSONArray dataArray = flowRequestCollector
							.getFlowRequestASArray(100);
					if (dataArray.length() != 0) {
						dumpToTemp(flowRequestCollector.logType(), dataArray);
					} else {
						LOGGER.log(Level.FINE, "Skipping dumpToTemp :: Empty flowRequest object");
					}
				}
			} catch (Exception e) {
				// The exception is logged and the loop continues, so one failed write does not
				// stop the worker.
				LOGGER.log(Level.WARNING, "casb - {0} - Error while dumping flowRequest data to file - Reason : {1}", new Object[] { FlowRequestToFile.class.getSimpleName(), CasbCommonUtils.getExceptionLogMessage(e) });
				e.printStackTrace();
			}
		}
		try {
			// Flushes the rest without checking shutDown, and any exception abandons the remaining
			// batches.
			while (flowRequestCollector.isNotEmpty()) {
				JSONArray dataArray = flowRequestCollector.getFlowRequestASArray(100);
				dumpToTemp(flowRequestCollector.logType(), dataArray);
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "casb - {0} - Error while dumping flowRequest data to file - Reason : {1}", new Object[] { FlowRequestToFile.class.getSimpleName(), CasbCommonUtils.getExceptionLogMessage(e) });
			e.printStackTrace();
		}

	}

	public void waitForUpdate(long time) {
		try {
			// An interrupt only ends the sleep early, and catching it clears the interrupt status,
			// so the next sleep runs in full.
			Thread.sleep(time);
		} catch (InterruptedException e) {
		}
	}
}
