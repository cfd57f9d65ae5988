package torrator.ccid;

import android.util.Log;

/**
 * Utility class for debugging support.
 */
public class Debug {
	public static final int DBG_NONE = 0;	// Debug out level
	public static final int DBG_ERROR = 1; 	// Error message 
	public static final int DBG_WARN = 1<<1; // Warning info
	public static final int DBG_INFO = 1<<2; // Verbose message
	public static final int DBG_DBG = 1<<3; // Debug message
	
	public static final String TAG = "ASC-Debug";
	
	// Output level mask
	private int level = DBG_ERROR; // By default, only print error
	
	public void setLevel(int l){ level = l;}
	
	public void logError(String msg) {
		// Each level is a separate bit, so the mask passed to setLevel can combine them; a message
		// prints only when its own bit is set.
		if((level & DBG_ERROR) != 0)
			Log.e(TAG, msg);
	}

	public void logDebug(String msg) {
		if((level & DBG_DBG) != 0)
			Log.d(TAG, msg);
	}
	
}
