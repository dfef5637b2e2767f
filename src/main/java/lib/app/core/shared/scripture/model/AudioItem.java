/*
 * One chapter's audio entry: its reference, chapter number, file details, timings and length, all
 * fixed at construction.
 */
package lib.app.core.shared.scripture.model;

import lib.app.core.shared.common.media.AudioFileInfo;

// The audio of one chapter.
public class AudioItem
{
	private final String reference;
	private final int chapter;
	/**
	 * May be null, and hasAudio checks for that.
	 */
	private final AudioFileInfo fileInfo;
	private final TimingList timings;
	private final double duration;

	public AudioItem(String reference, int chapter, AudioFileInfo fileInfo,
		TimingList timings, double duration)
	{
		this.reference = reference;
		this.chapter = chapter;
		this.fileInfo = fileInfo;
		this.timings = timings;
		this.duration = duration;
	}

	// e.g. "JHN 3"
	public String getReference()
	{
		return reference;
	}

	public int getChapter()
	{
		return chapter;
	}

	public AudioFileInfo getFileInfo()
	{
		return fileInfo;
	}

	public boolean hasAudio()
	{
		// False for a missing file record or a null or empty file name, so a chapter can carry
		// timings and still report no audio.
		return (fileInfo != null) && (fileInfo.getFilename() != null) &&
			!fileInfo.getFilename().isEmpty();
	}

	public TimingList getTimings()
	{
		return timings;
	}

	// The length of the file in seconds
	public double getDuration()
	{
		return duration;
	}
}
