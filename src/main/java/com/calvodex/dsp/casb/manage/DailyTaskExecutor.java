/*
 * Runs the registered static tasks one after another on a single background thread, first at once
 * and then six hours after each pass ends; schedule must be called to start this. The disk check
 * pauses auditing while free space is under two gibibytes.
 */
package com.calvodex.dsp.casb.manage;

import com.calvodex.dsp.casb.conf.CasbConstant;
import com.calvodex.dsp.casb.constants.CasbPath;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class DailyTaskExecutor implements Runnable {

	// 2 GigaBytes
	private static final Long MIN_DRIVE_SPACE = (1024L * 1024 * 1024) * 2;

	private static final Logger LOGGER = Logger.getLogger(DailyTaskExecutor.class.getSimpleName());
	private static final List<DailyTask> TASK_LIST = new ArrayList<>();
	private static final ScheduledExecutorService EXECUTOR = Executors.newScheduledThreadPool(1);

	static {

		try {
			LOGGER.info("Data Audit - Free disk space threshold " + MIN_DRIVE_SPACE + " Bytes");

			// Manage Disk space
			register("Manage Drive space", DailyTaskExecutor.class.getName(), "monitorDiskSpace");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void register(String taskName, String className, String methodName) throws Exception {
		TASK_LIST.add(new DailyTask(taskName, className, methodName));
	}

	public static void monitorDiskSpace() {
		// Keeps the text before the first backslash, so "C:\srv\casb" gives the drive root "C:"
		// plus a separator; a path with no backslash is kept whole.
		String drivePath = CasbPath.serverHome.split("\\\\")[0] + File.separator;
		File driveDir = new File(drivePath);
		Long freeSpace = driveDir.getFreeSpace();

		if (freeSpace < MIN_DRIVE_SPACE) {

			LOGGER.info("Data Audit paused - Drive - " + drivePath + " : Free disk space - " + freeSpace + " Bytes");
			CasbConstant.skipAudit(true);
		} else if (CasbConstant.skipAudit() == null || CasbConstant.skipAudit()) {

			// This branch also runs when the flag was never set, so the first check that finds
			// enough space sets it to false.
			LOGGER.info("Data Audit resumed - Drive - " + drivePath + " : Free disk space - " + freeSpace + " Bytes");
			CasbConstant.skipAudit(false);
		}
	}

	public static void schedule() {
		EXECUTOR.scheduleWithFixedDelay(new DailyTaskExecutor(), 0, 6, TimeUnit.HOURS);
	}

	@Override
	public void run() {
		for (int i = 0; i < TASK_LIST.size(); i++) {
			try {
				DailyTask dailyTask = TASK_LIST.get(i);
				dailyTask.updateRunTime();
				dailyTask.invoke();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
