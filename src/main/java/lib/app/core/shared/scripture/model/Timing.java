package lib.app.core.shared.scripture.model;

// A labelled part of an audio file (e.g. a verse), in seconds.
public class Timing
{
	private final String label;
	private final double start;
	private double end;

	// A negative end means that the part runs to the end of the file
	public Timing(String label, double start, double end)
	{
		this.label = label;
		this.start = start;
		this.end = end;
	}

	public String getLabel()
	{
		return label;
	}

	public double getStart()
	{
		return start;
	}

	public double getEnd()
	{
		return end;
	}

	public boolean hasEnd()
	{
		return end >= 0;
	}

	public void setEnd(double end)
	{
		this.end = end;
	}
}
