public final class TextBuffer
{
	/**
	 * Always allocated with room for 30 characters; lines stays null.
	 */
	char[] chars;
	char[][] lines;
	byte state, flags, mode;
	
	public TextBuffer(Engine engine)
	{
		chars = new char[30];
	}
}
