/**
 * Mutable position, frame and type counters plus a pending flag; the constructor ignores its
 * BattleState, leaving every field zero or false.
 */
public final class Counters {
    int x;
    int y;
    int worldX;
    int altitude;
    int frame;
    int frameCount;
    int type;
    boolean pending;

    public Counters(BattleState game) {
    }
}
