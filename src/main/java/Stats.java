public final class Stats
{
	int x, y, worldX, speed;
	/**
	 * Fixed at five slots.
	 */
	int bounds[] = new int[5];
	int phase, animation, delay, width;
	byte kind;
	byte direction;
	// Frame shown, or 127 while no projectile is out.
	int frame;
	boolean charged = false;
	
	public Stats(BattleState engine)
	{
	}
}
