package lib.app.core.shared.common.util;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

public class StringUtils
{
	public static boolean isNotEmpty(String text)
	{
		return (text != null) && !text.isEmpty();
	}

	public static boolean isBlank(String text)
	{
		return (text == null) || text.trim().isEmpty();
	}

	public static boolean isNotBlank(String text)
	{
		return !isBlank(text);
	}

	// Splits at each separator; an empty or null text gives an empty list
	public static List<String> split(String text, char separator)
	{
		List<String> parts = new ArrayList<>();
		if (isNotEmpty(text))
		{
			int start = 0;
			int index;
			while ((index = text.indexOf(separator, start)) >= 0)
			{
				parts.add(text.substring(start, index));
				start = index + 1;
			}
			parts.add(text.substring(start));
		}
		return parts;
	}

	// "abcdefg", 2 gives "ab cd ef g"
	public static String groupCharacters(String text, int size)
	{
		StringBuilder sb = new StringBuilder();
		for (int index = 0; index < text.length(); index += size)
		{
			if (index > 0)
			{
				sb.append(' ');
			}
			sb.append(text, index, Math.min(text.length(), index + size));
		}
		return sb.toString();
	}

	// Repeats the text until it is the given length
	public static String repeatToLength(String text, int length)
	{
		StringBuilder sb = new StringBuilder();
		while (!text.isEmpty() && sb.length() < length)
		{
			sb.append(text);
		}
		return sb.length() > length ? sb.substring(0, length) : sb.toString();
	}

	public static String normalize(String text)
	{
		return (text != null) ? Normalizer.normalize(text, Normalizer.Form.NFC) : null;
	}

	// The number in the text, or 0 if there is none
	public static int parseInt(String text)
	{
		try
		{
			return Integer.parseInt(text.trim());
		}
		catch (NullPointerException | NumberFormatException e)
		{
			return 0;
		}
	}

	// The last part of a path or URL
	public static String getFileName(String path)
	{
		return (path != null) ? path.substring(path.lastIndexOf('/') + 1) : null;
	}
}
