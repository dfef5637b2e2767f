/*
 * Applies its typeface and size to the paint in both the measure and draw passes, so the widths
 * used for line layout match the drawn text. A null typeface or a zero size leaves that property
 * of the paint unchanged.
 */
package org.renvaren.app.android.common.components;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.TypedValue;

// Draws its text in a typeface and, when a size (sp) is given, at that size.
public class CustomTypefaceSpan extends MetricAffectingSpan
{
	private final Typeface typeface;
	private final float textSizePx;

	public CustomTypefaceSpan(Typeface typeface)
	{
		this.typeface = typeface;
		this.textSizePx = 0;
	}

	public CustomTypefaceSpan(Typeface typeface, Context context, float size)
	{
		this.typeface = typeface;
		// Converted once from sp to pixels by the display metrics, and a size of 0 or less keeps
		// the paint's own size.
		this.textSizePx = size > 0 ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
				context.getResources().getDisplayMetrics()) : 0;
	}

	@Override
	public void updateDrawState(TextPaint paint)
	{
		apply(paint);
	}

	@Override
	public void updateMeasureState(TextPaint paint)
	{
		apply(paint);
	}

	private void apply(TextPaint paint)
	{
		if (typeface != null)
		{
			paint.setTypeface(typeface);
		}
		if (textSizePx > 0)
		{
			paint.setTextSize(textSizePx);
		}
	}
}
