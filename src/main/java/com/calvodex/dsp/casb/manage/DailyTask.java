/*
 * Holds a public no-argument method that is looked up by class and method name when the task is
 * built, so that a scheduler can call it later and record when each run started.
 */
package com.calvodex.dsp.casb.manage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DailyTask {
	
	private String taskName,className,methodName;
	private Class<?> classObj;
	private Method executionMthod;
	private long runTime = 0L;

	public DailyTask(String taskName, String className, String methodName) throws Exception{
		this.taskName = taskName;
		this.className = className;
		this.methodName = methodName;
		
		// The lookup happens here, so an unknown class or method makes the constructor throw
		// instead of failing at run time.
		this.classObj = Class.forName(this.className);
		this.executionMthod = this.classObj.getMethod(this.methodName); 
	}

	public String getTaskName() {
		return this.taskName;
	}

	public String getClassName() {
		return this.className;
	}

	public long getRunTime() {
		return this.runTime;
	}

	private Method getExecutionMethod(){
		return this.executionMthod;
	}

	protected Object invoke()
			throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		// A null target works only for a static method; an instance method would throw here.
		return getExecutionMethod().invoke(null);
	}

	protected void updateRunTime() {
		this.runTime = System.currentTimeMillis();
	}
}
