package org.renvaren.app.android.common.ui;

import android.app.Dialog;

// The progress dialog on screen, as its listener sees it.
public class ProgressDialogHandle
{
	private final Dialog dialog;

	public ProgressDialogHandle(Dialog dialog)
	{
		this.dialog = dialog;
	}

	public void dismiss()
	{
		if (dialog.isShowing())
		{
			dialog.dismiss();
		}
	}
}
