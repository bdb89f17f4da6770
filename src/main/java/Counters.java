public final class Counters {
    int x;
    int y;
    int worldX;
    int altitude;
    int frame;
    int frameCount;
    int type;
    boolean pending;
    // GameHelper reaches this same effect as burst.effect.
    Counters effect = this;

    public Counters(BattleState game) {
    }
}
