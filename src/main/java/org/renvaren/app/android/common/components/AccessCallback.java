/*
 * Receives the outcome of an access check as one boolean.
 */
package org.renvaren.app.android.common.components;

public interface AccessCallback
{
	void onAccessChecked(boolean granted);
}
