/*
 * The one action a progress display offers: cancelling it.
 */
package org.renvaren.app.lib.common.model;

public enum ProgressAction
{
	CANCEL
}
