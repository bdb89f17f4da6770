// Stand-in for the outside promotion service behind main-menu entries 2 and 3 (screens 42 and 44):
// it answers that nothing is available, so those entries stay hidden.
final class Unlocks {
    static boolean hasExtraMode() {
        return false;
    }

    static boolean hasBonusMode() {
        return false;
    }

}
