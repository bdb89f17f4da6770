public final class Timer
{
	int kind, x, y, spread, speed;
	/**
	 * Fields stay zero until assigned elsewhere; the engine argument is unused.
	 */
	long startTime;
	
	public Timer(BattleState engine)
	{
	}
}
