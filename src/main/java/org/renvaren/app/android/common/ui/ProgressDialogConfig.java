/*
 * Holds what a progress dialog shows and whom its buttons tell. The title and message are fixed at
 * construction; the style, the actions and the listener can be changed later through setters.
 */
package org.renvaren.app.android.common.ui;

import org.renvaren.app.lib.common.model.ProgressAction;
import org.renvaren.app.lib.common.model.ProgressStyle;

import java.util.EnumSet;

// What a progress dialog shows (BaseFragment.showProgress) and whom its buttons tell.
public class ProgressDialogConfig
{
	private final String title;
	private final String message;
	/**
	 * Until setStyle is called, the dialog has no measured progress.
	 */
	private ProgressStyle style = ProgressStyle.INDETERMINATE;
	/**
	 * Starts as an empty set, so a config with no setActions call offers no action buttons.
	 */
	private EnumSet<ProgressAction> actions = EnumSet.noneOf(ProgressAction.class);
	private ProgressListener listener;

	public ProgressDialogConfig(String title, String message)
	{
		this.title = title;
		this.message = message;
	}

	public String getTitle()
	{
		return title;
	}

	public String getMessage()
	{
		return message;
	}

	public ProgressStyle getStyle()
	{
		return style;
	}

	public void setStyle(ProgressStyle style)
	{
		this.style = style;
	}

	public EnumSet<ProgressAction> getActions()
	{
		return actions;
	}

	public void setActions(EnumSet<ProgressAction> actions)
	{
		// Keeps the given set itself; later changes to that set reach this config.
		this.actions = actions;
	}

	public ProgressListener getListener()
	{
		// Null until setListener is called.
		return listener;
	}

	public void setListener(ProgressListener listener)
	{
		this.listener = listener;
	}
}
