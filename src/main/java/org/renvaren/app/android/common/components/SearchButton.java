package org.renvaren.app.android.common.components;

import android.content.Context;

import androidx.appcompat.widget.AppCompatTextView;

// A button of the search bar: a styled text the user taps.
public class SearchButton extends AppCompatTextView
{
	public SearchButton(Context context)
	{
		super(context);
		setClickable(true);
	}
}
