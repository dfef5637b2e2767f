package org.renvaren.app.android.common.components;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

// The spinner shown while the app loads or fetches a file.
public class LoadingDialog extends Dialog
{
	private LoadingDialog(Context context)
	{
		super(context);
	}

	public static LoadingDialog create(Context context)
	{
		LoadingDialog dialog = new LoadingDialog(context);
		dialog.setCancelable(false);
		dialog.setContentView(new ProgressBar(context));
		dialog.show();
		return dialog;
	}
}
