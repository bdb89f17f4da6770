/**
 * A touch rectangle of TouchKeyHandler: a pointer inside it (edges included) sends keyCode.
 * action is 101 (fires on hold), 102 (fires once, not while pressState is 1), 103 (taps a slot)
 * or -1 (fires once).
 */
final class TouchRegion
{
    int x;
    int y;
    int width;
    int height;
    int keyCode;
    int action;

    TouchRegion(int x, int y, int w, int h, int keyCode, int action)
    {
        this.x = x;
        this.y = y;
        width = w;
        height = h;
        this.keyCode = keyCode;
        this.action = action;
    }
}
