/*
 * Plays in-memory sound clips through Mobile Media API Players, one slot per index. setSound
 * stores a clip's bytes and MIME type index and may preload it. load turns those bytes into a
 * prefetched Player, and play restarts that Player from time zero, loading it lazily and reloading
 * once on failure. The arrays are static but allocated in the constructor, so a new instance
 * discards earlier clips for everyone.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer implements Runnable {
	/**
	 * Integer division: a rate of 15 gives 66 ms per frame, not 66.67.
	 */
	private static final int frameDelayMs = 1000 / Timing.rate;
	/**
	 * soundTypes values index this array, so type 0 selects WAV and type 2 selects MIDI.
	 */
	private static String[] mimeTypes = {"audio/x-wav", "audio/amr", "audio/midi", "audio/mp3"};
	private static byte[][] soundData;
	private static byte[] soundTypes;
	private static Player[] players;
	/**
	 * Sets the slot count; every sound index must be below it.
	 */
	private int playerCount = 44;
	private Thread playerThread;
	private int[][] playerStates;
	private int ticks;
	public SoundPlayer(int levelCount, boolean stopAllOnLevelChange) {
		soundData = new byte[playerCount][];
		soundTypes = new byte[playerCount];
		players = new Player[playerCount];
		playerStates = new int[8][4];
	}

	public final void setSound(int soundIndex, byte[] data, byte type, boolean preload) {
		if (data == null)
			throw new IllegalArgumentException();
		soundData[soundIndex] = data;
		soundTypes[soundIndex] = type;
		if (preload)
			load(soundIndex, false);
	}

	public static boolean isLoaded(int soundIndex) {
		if (players[soundIndex] != null)
			return true;
		else
			return false;
	}

	public final void release(int soundIndex) {
		try {

			if (players[soundIndex] != null) {
				players[soundIndex].close();
				// Polls until the Player reports CLOSED before dropping the reference; if close
				// throws, the slot keeps its Player.
				waitForState(soundIndex, Player.CLOSED);
				players[soundIndex] = null;

			}
		} catch (Exception e) {
		}
	}

	public final void load(int soundIndex, boolean synchronous) {
		try {
			Player player;
			// An existing Player is closed first, so each slot holds at most one; the wait for
			// CLOSED happens only in synchronous mode.
			if (players[soundIndex] != null) {
				players[soundIndex].close();
				if (synchronous)
					waitForState(soundIndex, Player.CLOSED);
				players[soundIndex] = null;
			}
			if (soundData[soundIndex] != null) {

				ByteArrayInputStream inputStream = new ByteArrayInputStream(soundData[soundIndex]);
				players[soundIndex] = Manager.createPlayer(inputStream, mimeTypes[soundTypes[soundIndex]]);
				player = players[soundIndex];
				if (player != null) {
					player.realize();
					player.prefetch();
					if (synchronous)
						waitForState(soundIndex, Player.PREFETCHED);
				}
				inputStream.close();
			}

		} catch (Throwable e) {
		}

	}

	/**
	 * If loading fails, every exception is swallowed, the slot stays null and nothing plays.
	 */
	private void playSound(int soundIndex, int loopCount) {
		if (players[soundIndex] == null)
			load(soundIndex, true); // load/synchronous

		if (players[soundIndex] != null) {
			try {
				stop(soundIndex);
				startPlayer(soundIndex, loopCount);
			} catch (Exception e) {
				// reload and retry once
				try {
					// A Player that stop closed after a failed stop throws here, so a fresh
					// synchronous load replaces it before the single retry.
					load(soundIndex, true); // load/synchronous
					startPlayer(soundIndex, loopCount);
				} catch (Exception ee) {
					if (players[soundIndex] != null)
						players[soundIndex].close();
				}
			}
		}
	}

	public final void play(int soundIndex, int loopCount, boolean forceRestart) {
		// Type 0 clips restart on every call; other types restart only when forced or not already
		// playing.
		if (soundTypes[soundIndex] == 0 || forceRestart || !isStarted(soundIndex)) {
			playSound(soundIndex, loopCount);
		}
	}

	public static boolean isStarted(int soundIndex) {
		if (players[soundIndex] != null)
			if (players[soundIndex].getState() == Player.STARTED)
				return true;
		return false;
	}

	public final void stop(int soundIndex) {
		if (isStarted(soundIndex)) {
			try {
				players[soundIndex].stop();
			} catch (Exception e) {
				players[soundIndex].close();
			}
		}
	}

	public final void stopAll() {
		for (int soundIndex = 0; soundIndex < playerCount; soundIndex++) {
			stop(soundIndex);
		}
	}

	private static void startPlayer(int soundIndex, int loopCount) throws Exception {
		// Zero or negative counts become -1, so play(i, 0, false) loops until stopped.
		players[soundIndex].setLoopCount(loopCount > 0 ? loopCount : -1); // -1 loops forever
		players[soundIndex].setMediaTime(0);
		players[soundIndex].start(); 
	}

	private static void waitForState(int soundIndex, int state) {
		try {
			// 100 polls of 5 ms give up after about half a second and return whether or not the
			// state was reached.
			int maxTries = 100;
			while (maxTries > 0) {
				if (players[soundIndex].getState() == state)
					break;
				Thread.sleep(5);
				--maxTries;
			}

		} catch (Throwable e) {
		}

	}

	public final void run() {
		try {
			// Loops only while playerThread is the running thread, resetting ticks once per frame
			// delay.
			while (Thread.currentThread() == playerThread) {
				resetTicks();
				Thread.sleep(frameDelayMs);
			}
		} catch (Throwable e) {
		}
	}

	private synchronized void resetTicks() {
		ticks = 0;

	}

}
