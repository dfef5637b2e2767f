/*
 * The kinds of media source: a folder, a download, FCBH, or assets.
 */
package org.renvaren.app.lib.common.model;

public enum SourceType
{
	FOLDER,
	DOWNLOAD,
	FCBH,
	ASSETS
}
