/**
 * Holds a key, a long time, a counter and a playing flag; the constructor ignores its BattleState
 * argument.
 */
public final class TrackState {
    int fightKey;
    long time;
    int counter;
    boolean playing;

    public TrackState(BattleState game) {
    }
}
