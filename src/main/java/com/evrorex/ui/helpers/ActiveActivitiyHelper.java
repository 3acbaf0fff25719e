/*
 * Counts running activities in one static counter: activityStarted returns true only when the
 * count rises from zero, and activityStopped returns true when it falls back to zero.
 */
package com.evrorex.ui.helpers;

public class ActiveActivitiyHelper {

	private static int sActiveActivities = 0;
	
	public static Boolean activityStarted() {
		
		Boolean started = false;
		if(sActiveActivities == 0) {
			started = true;
		}

		sActiveActivities++;
		
		return started;
	}
	
	public static Boolean activityStopped() {
		
		Boolean stopped = false;
		
    	sActiveActivities--;
    	
    	if(sActiveActivities == 0) {
       		stopped = true;
    	}
    	
    	return stopped;
	}
}
