package org.renvaren.app.android.scripture.components;

import org.renvaren.app.android.scripture.audio.MediaRequest;

// Hears how a media lookup ended.
public interface MediaResultListener
{
	void onResolved(MediaRequest request);

	void onDownloadRequired(MediaRequest request);

	void onMissing(MediaRequest request);
}
