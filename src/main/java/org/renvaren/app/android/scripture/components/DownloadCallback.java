package org.renvaren.app.android.scripture.components;

import org.renvaren.app.lib.scripture.download.AudioDownloadRequest;

// Called on the UI thread once a downloaded file is in place.
public interface DownloadCallback
{
	void onReady(AudioDownloadRequest request);
}
