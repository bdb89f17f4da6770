public final class Stats
{
	int x, y, targetX, duration;
	/**
	 * Fixed at five slots; visible starts false.
	 */
	int bounds[] = new int[5];
	int phase, sprite, delay, width;
	byte kind;
	byte direction;
	// Frame shown, or 127 while no projectile is out.
	int visible;
	boolean hit = false;
	
	public Stats(BattleState engine)
	{
	}
}
