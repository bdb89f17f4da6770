/**
 * Holds a frame, position, altitude, speed and start time. The constructor leaves them all at
 * zero.
 */
public final class Timer
{
	int frame, x, y, altitude, speed;
	long startTime;
	
	public Timer(BattleState engine)
	{
	}
}
