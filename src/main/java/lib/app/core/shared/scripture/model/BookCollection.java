package lib.app.core.shared.scripture.model;

import lib.shared.app.scripture.model.passage.Passage;
import lib.shared.app.scripture.model.selection.Selection;

import java.util.List;

// A version of the scripture: its books and the chosen audio format.
public class BookCollection extends Passage
{
	private final List<Book> books;
	private final Selection selection = new Selection();

	public BookCollection(String id, String name, List<Book> books)
	{
		super(id, name);
		this.books = books;
	}

	public List<Book> getBooks()
	{
		return books;
	}

	public Book getBook(String bookId)
	{
		for (Book book : books)
		{
			if (book.getBookId().equals(bookId))
			{
				return book;
			}
		}
		return null;
	}

	// The audio format chosen for this collection
	public Selection getSelection()
	{
		return selection;
	}
}
