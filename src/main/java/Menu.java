/**
 * Every constructor leaves all fields null or zero.
 */
public class Menu
{
	TextBuffer[] items;
	int count, rowCount, colCount, depth;

	public Menu(Engine engine)
	{
	}

	public Menu()
	{
	}
}
