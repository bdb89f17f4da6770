/**
 * Holds a label of 30 characters plus option strings; only the label is allocated here.
 */
public final class TextBuffer
{
	char[] label;
	char[][] options;
	byte value, optionCount, targetMenu;
	
	public TextBuffer(BattleState engine)
	{
		label = new char[30];
	}
}
