/*
 * Runs background tasks one at a time on a single shared thread, whose name is set by the first
 * task submitted.
 */
package com.calvodex.dsp.casb.gateway.utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class AsyncWorker {

	public static ThreadPoolExecutor asyncWorker;

	static {
		asyncWorker = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
		asyncWorker.execute(new ThreadNameSetter());
	}

	public static void executeIfDoesntExist(Runnable runnable) {
		// Only waiting tasks are checked, so a task equal to the one currently running is still
		// queued again.
		if (!asyncWorker.getQueue().contains(runnable)) {
			asyncWorker.execute(runnable);
		}
	}

	static class ThreadNameSetter implements Runnable {
		String name = "AsyncWorker";

		ThreadNameSetter() {
		}

		ThreadNameSetter(String name) {
			this.name = name;
		}

		@Override
		public void run() {
			Thread.currentThread().setName(name);
		}
	}
}
