/**
 * Static game-wide settings: two public volume levels that start at zero, and private defaults for
 * lives, combo limit, time scale, frame rate and input windows.
 */
public final class Settings {
    public static int musicVolume;
    public static int effectVolume;

    private static int startLives = 5;
    private static int maxCombo = 10;
    private static int timeScale = 100;

    private static int frameRate = 16;
    private static int comboWindow = 20;
    private static int inputWindow = 20;
}
