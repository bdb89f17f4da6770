public final class Timer
{
	int left, right, top, bottom, level;
	/**
	 * Fields stay zero until assigned elsewhere; the engine argument is unused.
	 */
	long elapsedMillis;
	
	public Timer(Engine engine)
	{
	}
}
