package lib.app.core.shared.scripture.model;

public class ChapterNumber
{
	private final int number;

	public ChapterNumber(int number)
	{
		this.number = number;
	}

	// The number padded with zeros to the given number of digits
	public String format(int digits)
	{
		StringBuilder sb = new StringBuilder(Integer.toString(number));
		while (sb.length() < digits)
		{
			sb.insert(0, '0');
		}
		return sb.toString();
	}
}
