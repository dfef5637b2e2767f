package lib.shared.app.scripture.model.passage;

// Something a layout pane can show, listed by name.
public class Passage
{
	private final String id;
	private final String name;

	public Passage(String id, String name)
	{
		this.id = id;
		this.name = name;
	}

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}
}
