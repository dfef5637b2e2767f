package org.renvaren.app.android.scripture;

// The layouts of the layout screens (the aapt-generated R values).
public final class LayoutResources
{
	public static final int layout_interlinear = R.layout.layout_interlinear;
	public static final int layout_single_pane = R.layout.layout_single_pane;
	public static final int layout_two_pane = R.layout.layout_two_pane;
}
