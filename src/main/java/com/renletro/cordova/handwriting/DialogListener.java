/*
 * Callback through which a dialog hands a result object back to its host.
 */
package com.renletro.cordova.handwriting;

public interface DialogListener {
	public void refreshActivity(Object object);
}
