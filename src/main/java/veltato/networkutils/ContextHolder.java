/*
 * Keeps one process-wide Context in a volatile static field for static helpers.
 */
package veltato.networkutils;

import android.content.Context;

public class ContextHolder {

	private volatile static Context context = null;
	
	public static Context getContext() {
		return context;
	}	
	
	public static void setContext(Context cn) {
		context = cn;
	}	
	
}
