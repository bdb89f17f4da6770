/**
 * Holds only constant per-character tables; each six-row table is indexed by Fighter.kind 0-5, and
 * large values use Fighter's world units of 256 to a pixel.
 */
public final class FighterData {
    public static final byte[] spriteWidth = {41, 49, 46, 41, 56, 41};
    public static final byte[] labelOffset = {0, -4, 0, 0, 0, 0};
    /**
     * For kinds 0, 1, 3 and 5 the first entry equals spriteWidth times 256 (41 x 256 = 10496);
     * kinds 2 and 4 differ slightly (46 x 256 = 11776, not 11770).
     */
    public static final int[][] bodySize = {{10496, 76185}, {12544, 71268}, {11770, 79458}, {10496, 77006}, {14340, 97480}, {10496, 81922}};
    public static final int[] fighterHeights = {10752, 10496, 12032, 11008, 15746, 11264};
    public static final int[][] advanceOffsets = {{0, 0, 44408}, {6400, 6400, 48048}, {0, 0, 50960}, {0, 0, 49504}, {0, 0, 66976}, {0, 0, 44408}};
    public static final int[][] retreatOffsets = {{4608, 5888, 26208}, {5632, 10240, 33488}, {5120, 5888, 30576}, {6144, 6400, 24752}, {5120, 7424, 23296}, {4608, 5888, 26208}};
    public static final int[] bodyInset = {5376, 7168, 6912, 6912, 5888, 5376};
    // Dizzy-marker x shift in px; no table of these values exists, so none is shifted.
    public static final byte[] dizzyMarkerShift = {0, 0, 0, 0, 0, 0};
    public static final short[][] moveTable = {{1562, -1016, 1406, -1562, 16000, 2000}, {1800, -1200, 1406, -1562, 16000, 2000}, {1600, -1200, 1406, -1562, 16000, 2000}, {1562, -1016, 1406, -1562, 16000, 2000}, {1200, -1000, 1300, -1400, 15000, 2000}, {1562, -1016, 1406, -1562, 16000, 2000}};
    /**
     * Holds 28 rows of four values, more than the six characters, so its index is not limited to
     * 0-5.
     */
    public static final int[][] projectileInfo = {{4, 64000, 316, 1}, {4, 16000, 0, 0}, {4, 64000, 316, 1}, {4, 16000, 0, 0}, {6, 64000, 316, 1}, {4, 16000, 0, 0}, {4, 32000, 0, 0}, {2, 64000, 322, 1}, {4, 16000, 0, 0}, {4, 16000, 0, 0}, {4, 16000, 0, 0}, {3, 16000, 0, 0}, {2, 16000, 0, 0}, {2, 32000, 0, 0}, {2, 64000, 0, 0}, {2, 32000, 316, 1}, {4, 16000, 0, 0}, {2, 64000, 0, 0}, {4, 16000, 0, 0}, {2, 64000, 316, 1}, {2, 16000, 0, 0}, {4, 64000, 316, 1}, {3, 16000, 0, 0}, {4, 64000, 316, 1}, {4, 16000, 0, 0}, {2, 64000, 0, 0}, {3, 64000, 320, 0}, {4, 64000, 316, 1}};
    public static final short[] damageScale = {128, 256, 512};
    /**
     * Holds 17 entries, as guardChance does; cooldown rises from 0 to 1600 while guardChance falls
     * from 100 to 50.
     */
    public static final short[] cooldown = {0, 300, 300, 500, 500, 700, 800, 900, 1000, 1100, 1200, 1300, 1500, 1500, 1500, 1600, 1600};
    public static final short[] guardChance = {100, 75, 75, 70, 70, 65, 65, 60, 60, 55, 55, 50, 50, 50, 50, 50, 50};
    public static final int[] difficultyLimits = {8, 6, 4};
}
