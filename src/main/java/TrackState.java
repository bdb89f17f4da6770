public final class TrackState {
    int track;
    long startTime;
    int loops;
    boolean playing;

    public TrackState(Game game) {
    }
}
