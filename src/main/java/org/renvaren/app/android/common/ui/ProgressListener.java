/*
 * Callbacks that get a handle to the dialog, so a listener can dismiss it.
 */
package org.renvaren.app.android.common.ui;

import org.renvaren.app.lib.common.model.ProgressAction;

public interface ProgressListener
{
	void onAction(ProgressDialogHandle progressDialog, ProgressAction action);

	void onProgress(ProgressDialogHandle progressDialog, int rows, boolean isComplete);
}
