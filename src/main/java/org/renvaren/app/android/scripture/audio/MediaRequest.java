/*
 * Describes a request for either an audio or a video file, and the constructor used fixes
 * mediaType. The audio form carries the book, file info, playback track and force-refresh flag.
 * The video form carries only the source and VideoInfo, leaving the audio fields null and
 * forceRefresh false. getMediaType or hasVideoInfo tells which set of fields is filled.
 */
package org.renvaren.app.android.scripture.audio;

import lib.app.core.shared.common.media.AudioFileInfo;
import lib.app.core.shared.common.media.MediaSource;
import lib.app.core.shared.common.media.MediaType;
import lib.app.core.shared.common.video.VideoInfo;
import lib.app.core.shared.scripture.model.Book;

public class MediaRequest
{
	private Book book;
	private final MediaSource source;
	private AudioFileInfo fileInfo;
	private VideoInfo videoInfo;
	private PlaybackItem track;
	private final MediaType mediaType;
	private boolean forceRefresh = false;

	public MediaRequest(Book book, MediaSource source, AudioFileInfo fileInfo, PlaybackItem track, boolean forceRefresh)
	{
		this.mediaType = MediaType.AUDIO;
		this.book = book;
		this.source = source;
		this.fileInfo = fileInfo;
		this.track = track;
		this.forceRefresh = forceRefresh;
	}

	public MediaRequest(MediaSource source, VideoInfo videoInfo)
	{
		this.mediaType = MediaType.VIDEO;
		this.source = source;
		this.videoInfo = videoInfo;
	}

	public AudioFileInfo getFileInfo()
	{
		return fileInfo;
	}

	public Book getBook()
	{
		return book;
	}

	public PlaybackItem getTrack()
	{
		return track;
	}

	public MediaSource getSource()
	{
		return source;
	}

	public MediaType getMediaType() {return mediaType;}

	public VideoInfo getVideoInfo()
	{
		return this.videoInfo;
	}

	public boolean hasVideoInfo()
	{
		return this.videoInfo != null;
	}

	public boolean isForceRefresh()
	{
		return this.forceRefresh;
	}
}
