public final class Stub {
    public Stub(Game game) {}
}
