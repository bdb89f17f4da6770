public final class Stats
{
	int hp, total, index, limit;
	/**
	 * Fixed at five slots; visible starts false.
	 */
	int values[] = new int[5];
	int low, high, peak, last;
	byte kind;
	boolean visible = false;
	
	public Stats(Engine engine)
	{
	}
}
