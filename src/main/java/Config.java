public final class Config {
    // Sound is on; the sound option (menu 1, item 2) mutes events before they are queued.
    public static boolean soundEnabled = true;
    // Off: a clip counts as playing while the device says so (durations are never filled in).
    public static boolean timedPlayback = false;
    // The worker thread drains the sound queue.
    public static boolean useSoundThread = true;
    // Milliseconds waited before each play or stop.
    public static int soundDelay = 0;
    // The worker polls the queue once per game frame (BattleState.FRAME_MS 62, 16 per second).
    public static int frameRate = 16;
}
