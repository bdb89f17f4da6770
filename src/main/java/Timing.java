final class Timing {
	/**
	 * Read once when SoundPlayer is loaded, so later changes do not alter its frame delay.
	 */
	public static int rate = 15;        // Frames per second

}
