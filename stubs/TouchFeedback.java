// Stand-in for the outside promotion service's pointer handlers (its screen 42): they take the
// pointer and do nothing.
final class TouchFeedback {
    static void drag(int x, int y) {
    }

    static void press(int x, int y) {
    }

    static void release(int x, int y) {
    }
}
