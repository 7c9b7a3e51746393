/*
 * Sleeps for the given milliseconds when positive; an interruption ends the sleep early and is
 * swallowed.
 */
package com.dalterex.libs.comnutils.utils;

public class VThreadUtil {
		public static void sleep(long millis){
			if (millis > 0) {
				try {
					Thread.sleep(millis);
				} catch (InterruptedException ex) {

				}
			}
		}
}
