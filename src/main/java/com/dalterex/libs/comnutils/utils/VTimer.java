/*
 * Timer that records whether cancel ran, so callers can ask isCancel, which Timer itself does not
 * offer.
 */
package com.dalterex.libs.comnutils.utils;

import java.util.Timer;

public class VTimer extends Timer{

	public boolean cancelled = false;
	public VTimer(String name){
		super(name);
	}
	
	
	@Override
	public void cancel() {
		
		cancelled = true;
		super.cancel();
		super.purge();
	}
	public boolean isCancel(){
		return cancelled;
	}
}
