/*
 * Notified when a message is closed, with no data passed.
 */
package org.renvaren.app.android.common.components;

public interface MessageCallback
{
	void onClosed();
}
