public final class TrackState {
    int frame;
    long time;
    int counter;
    boolean playing;

    public TrackState(BattleState game) {
    }
}
