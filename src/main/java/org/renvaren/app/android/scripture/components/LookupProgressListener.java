package org.renvaren.app.android.scripture.components;

// Told when a file search starts its slow part (the device search).
// It is called off the UI thread; the listener posts to it.
public interface LookupProgressListener
{
	void onProgress();
}
