package org.renvaren.app.android.scripture;

// The ids of the views the layout screens look up (the aapt-generated R values).
public final class ResourceIds
{
	public static final int lblTitle = R.id.lblTitle;
	public static final int lblCollection1 = R.id.lblCollection1;
	public static final int lblCollection2 = R.id.lblCollection2;
	public static final int lblCollection3 = R.id.lblCollection3;
	public static final int spnCollection1 = R.id.spnCollection1;
	public static final int spnCollection2 = R.id.spnCollection2;
	public static final int spnCollection3 = R.id.spnCollection3;
	public static final int listView = R.id.listView;
}
