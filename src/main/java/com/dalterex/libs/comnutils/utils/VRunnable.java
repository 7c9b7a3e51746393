/*
 * Base for tasks run on VThreadPool. run() logs start and end, passes any Exception thrown by vrun
 * to onException, and then calls onEnd. A null taskName yields the text null from getName.
 */
package com.dalterex.libs.comnutils.utils;

public  abstract  class VRunnable  implements Runnable {
	

	public String taskName = "VRunnable";

	public VRunnable(String taskName) {
		this.taskName = taskName;
	}

	public String getName() {
		return "" + taskName;
	}

	public abstract void vrun();

	public void start() {
		
		VThreadPool.start(this);
	}

	public void onException(Exception  ex){
		
	}
	
	public void onEnd(){
		
	}
	
	@Override
	public void run() {
		VLog.v(taskName, "runnable  is start.");
		try {
			vrun();
		} catch (Exception ex) {
			VLog.e(taskName, ex);
			this.onException(ex);
		}
		this.onEnd();
		VLog.v(taskName, "runnable  is end.");
	}
	
}
