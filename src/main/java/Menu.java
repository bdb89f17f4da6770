/**
 * Holds text items, a count, a cursor, a scroll top and a page size. Neither constructor sets any
 * of them.
 */
public class Menu
{
	TextBuffer[] items;
	int size, cursor, top, pageSize;

	public Menu(BattleState engine)
	{
	}

	public Menu()
	{
	}
}
