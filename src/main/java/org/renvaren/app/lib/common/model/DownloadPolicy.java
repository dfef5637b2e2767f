/*
 * Three download policies: manual, automatic, or automatic only on Wi-Fi.
 */
package org.renvaren.app.lib.common.model;

public enum DownloadPolicy
{
	MANUAL,
	AUTOMATIC,
	AUTOMATIC_IF_WIFI
}
