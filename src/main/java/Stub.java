/**
 * Empty class whose constructor takes a BattleState and does nothing with it.
 */
public final class Stub {
    public Stub(BattleState game) {}
}
