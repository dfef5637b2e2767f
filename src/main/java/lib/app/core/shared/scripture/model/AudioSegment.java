package lib.app.core.shared.scripture.model;

// The part of a chapter's audio to play: a timing key ("2") or a range of keys ("2-3").
public class AudioSegment
{
	private final String range;

	public AudioSegment(String range)
	{
		this.range = range;
	}

	public String getRange()
	{
		return range;
	}
}
