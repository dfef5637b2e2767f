/*
 * The two kinds of media a file can be: audio or video.
 */
package lib.app.core.shared.common.media;

public enum MediaType
{
	AUDIO,
	VIDEO
}
