import java.io.ByteArrayInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * A sprite sheet, animation set or bitmap font, built from one bundle entry. The entry (read
 * whole with GameHelper.readBlock; its lead byte is not used) holds GameHelper.readObject values:
 * <pre>
 * short[]   modules   w0, h0, w1, h1, ...    module m is a w x h box
 * short[][] frames    frame f: (module, x, y) triples, parts placed from the draw point
 * short[][] anims     anim a: (frame, time) pairs, time in clock units (setSpeed, 50 ms)
 * int[]     palettes  one 0xRRGGBB colour per palette
 * fonts only:
 * byte[]    glyphs    glyphs[m] is the character drawn by module m (its width and height)
 * short[]   metrics   space width, line height, letter spacing
 * </pre>
 * Images are placeholders: a module is drawn as one filled box in the palette colour. Flip 1
 * mirrors a part about the draw point (x becomes -x - w). Font anchors: 16 left, 1 or 32
 * centred, 64 right, 2 centred vertically (otherwise top), 8 measure only.
 */
final class Sprite {
    // Self-running animations count clock units: start + elapsed ms / unitMs + ticks.
    static int clockStart;
    static int unitMs = 50;

    short[] modules;
    short[][] frames;
    short[][] anims;
    int[] palettes;
    byte[] glyphs;
    int spaceWidth, lineH, spacing, textX, glyphHeight;
    int palette;
    boolean built;
    boolean[] hidden;
    int anim;
    long animStart;
    int ticks;

    /**
     * Reads entry from the open bundle. build false leaves the sheet unbuilt (nothing drawn)
     * until load(), so a palette can be made with recolor first.
     */
    Sprite(int entry, boolean build) {
        // The whole entry is read through readBlock, which keeps the bundle position counted.
        ByteArrayInputStream in = new ByteArrayInputStream(GameHelper.readBlock(entry));
        modules = (short[]) GameHelper.readObject(in);
        frames = (short[][]) GameHelper.readObject(in);
        anims = (short[][]) GameHelper.readObject(in);
        palettes = (int[]) GameHelper.readObject(in);
        if (in.available() > 0) {
            glyphs = (byte[]) GameHelper.readObject(in);
            short[] metrics = (short[]) GameHelper.readObject(in);
            spaceWidth = metrics[0];
            lineH = metrics[1];
            spacing = metrics[2];
            for (int m = 0; m < glyphs.length; m++) {
                glyphHeight = Math.max(glyphHeight, modules[2 * m + 1]);
            }
        }
        hidden = new boolean[frames.length];
        animStart = System.currentTimeMillis();
        if (build) {
            load();
        }
    }

    void load() {
        built = true;
    }

    // Placeholder frames need no decoding; building the sheet covers every frame.
    void unpack(int frame) {
        load();
    }

    void dispose() {
        built = false;
    }

    boolean isLoaded() {
        return built;
    }

    void setPalette(int p) {
        palette = p;
    }

    /**
     * Palette dst becomes palette src with colour from replaced by to; from -1 changes any
     * colour, to -1 gives the inverse colour.
     */
    void recolor(int dst, int src, int from, int to) {
        int c = palettes[src];
        if (from == -1 || c == from) {
            c = to == -1 ? c ^ 0xFFFFFF : to;
        }
        palettes[dst] = c;
    }

    void setVisible(int frame, boolean on) {
        hidden[frame] = !on;
    }

    // ---- modules, frames and animations

    int getPartWidth(int m) {
        return modules[2 * m];
    }

    int getPartHeight(int m) {
        return modules[2 * m + 1];
    }

    int countBoxes(int f) {
        return frames[f].length / 3;
    }

    int getBox(int f, int i) {
        return frames[f][3 * i];
    }

    int getPartX(int f, int i) {
        return frames[f][3 * i + 1];
    }

    int getPartY(int f, int i) {
        return frames[f][3 * i + 2];
    }

    /**
     * Number of frames in anim a.
     */
    int frameCount(int a) {
        return anims[a].length / 2;
    }

    /**
     * Frame shown at step fr of anim a; steps past the end show the last frame.
     */
    int getFrame(int a, int fr) {
        int n = frameCount(a);
        return n == 0 ? 0 : anims[a][2 * Math.min(Math.max(fr, 0), n - 1)];
    }

    /**
     * out = {x, y, w, h}: the box around frame f's parts drawn at (dx, dy) with flip.
     */
    void getBounds(int[] out, int f, int flip, int dx, int dy) {
        int x0 = 0, y0 = 0, x1 = 0, y1 = 0;
        for (int i = 0; i < countBoxes(f); i++) {
            int w = getPartWidth(getBox(f, i));
            int h = getPartHeight(getBox(f, i));
            int x = (flip & 1) != 0 ? -getPartX(f, i) - w : getPartX(f, i);
            int y = getPartY(f, i);
            x0 = i == 0 ? x : Math.min(x0, x);
            y0 = i == 0 ? y : Math.min(y0, y);
            x1 = i == 0 ? x + w : Math.max(x1, x + w);
            y1 = i == 0 ? y + h : Math.max(y1, y + h);
        }
        out[0] = dx + x0;
        out[1] = dy + y0;
        out[2] = x1 - x0;
        out[3] = y1 - y0;
    }

    int getWidth(int f) {
        int[] r = new int[4];
        getBounds(r, f, 0, 0, 0);
        return r[2];
    }

    int getHeight(int f) {
        int[] r = new int[4];
        getBounds(r, f, 0, 0, 0);
        return r[3];
    }

    // Size of step fr of anim a; flip and offset do not change it.
    int getWidth(int a, int fr, int flip, int dx) {
        return getWidth(getFrame(a, fr));
    }

    int getHeight(int a, int fr, int flip, int dy) {
        return getHeight(getFrame(a, fr));
    }

    // ---- drawing

    /**
     * Draws module m with its top-left corner at (x, y); flip 1 puts it left of x.
     */
    void drawPart(Graphics g, int m, int x, int y, int flip) {
        if (!built) {
            return;
        }
        g.setColor(palettes[palette < palettes.length ? palette : 0]);
        g.fillRect((flip & 1) != 0 ? x - getPartWidth(m) : x, y, getPartWidth(m), getPartHeight(m));
    }

    /**
     * Draws frame f at (x + dx, y + dy).
     */
    void draw(Graphics g, int f, int x, int y, int flip, int dx, int dy) {
        if (f < 0 || f >= frames.length || hidden[f]) {
            return;
        }
        for (int i = 0; i < countBoxes(f); i++) {
            int px = (flip & 1) != 0 ? -getPartX(f, i) : getPartX(f, i);
            drawPart(g, getBox(f, i), x + dx + px, y + dy + getPartY(f, i), flip);
        }
    }

    void draw(Graphics g, int f, int x, int y, int flip) {
        draw(g, f, x, y, flip, 0, 0);
    }

    /**
     * Draws step fr of anim a.
     */
    void draw(Graphics g, int a, int fr, int x, int y, int flip, int dx, int dy) {
        draw(g, getFrame(a, fr), x, y, flip, dx, dy);
    }

    /**
     * Draws anim a as a self-running animation at the sprite's clock; loop false holds the last
     * frame.
     */
    void draw(Graphics g, int a, boolean loop, int x, int y, int flip, int dx, int dy) {
        int total = 0;
        for (int i = 1; i < anims[a].length; i += 2) {
            total += anims[a][i];
        }
        int t = clockStart + (int) ((System.currentTimeMillis() - animStart) / unitMs) + ticks;
        t = total == 0 ? 0 : loop ? t % total : Math.min(t, total - 1);
        int step = 0;
        while (step < frameCount(a) - 1 && t >= anims[a][2 * step + 1]) {
            t -= anims[a][2 * step + 1];
            step++;
        }
        draw(g, a, step, x, y, flip, dx, dy);
    }

    void draw(Graphics g, int a, boolean loop, int x, int y, int flip) {
        draw(g, a, loop, x, y, flip, 0, 0);
    }

    /**
     * Restarts the sprite's clock with anim a.
     */
    void setAnimation(int a) {
        anim = a;
        animStart = System.currentTimeMillis();
        ticks = 0;
    }

    /**
     * Steps anim a one clock unit on by hand (another anim restarts the clock first).
     */
    void tick(int a) {
        if (a != anim) {
            setAnimation(a);
        }
        ticks++;
    }

    static void setSpeed(int start, int ms) {
        clockStart = start;
        unitMs = ms;
    }

    // ---- bitmap font

    private int glyph(char c) {
        for (int m = 0; m < glyphs.length; m++) {
            if ((glyphs[m] & 255) == c) {
                return m;
            }
        }
        return -1;
    }

    int stringWidth(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            int m = glyph(s.charAt(i));
            w += (m < 0 ? spaceWidth : getPartWidth(m)) + spacing;
        }
        return w > 0 ? w - spacing : 0;
    }

    int lineHeight() {
        return lineH;
    }

    // Line height used by wrapping and lineHeight().
    void setLineHeight(int h) {
        lineH = h;
    }

    // Pixels between characters.
    void setSpacing(int n) {
        spacing = n;
    }

    // Shift added to the x of all text drawn.
    void setX(int dx) {
        textX = dx;
    }

    /**
     * Draws one line; glyphs stand on the baseline of the tallest glyph.
     */
    void drawString(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & 33) != 0) {
            x -= stringWidth(s) / 2;
        } else if ((anchor & 64) != 0) {
            x -= stringWidth(s);
        }
        if ((anchor & 2) != 0) {
            y -= glyphHeight / 2;
        }
        x += textX;
        for (int i = 0; i < s.length(); i++) {
            int m = glyph(s.charAt(i));
            if (m >= 0) {
                drawPart(g, m, x, y + glyphHeight - getPartHeight(m), 0);
            }
            x += (m < 0 ? spaceWidth : getPartWidth(m)) + spacing;
        }
    }

    /**
     * Draws s in lines no wider than width, breaking at spaces and at '\n', and returns the
     * height used (lines x lineHeight). Anchor 2 centres the block on y; 8 only measures.
     */
    int drawWrapped(Graphics g, String s, int x, int y, int width, int anchor) {
        Vector lines = new Vector();
        String line = "";
        int i = 0;
        while (i <= s.length()) {
            int j = i;
            while (j < s.length() && s.charAt(j) != ' ' && s.charAt(j) != '\n') {
                j++;
            }
            String word = s.substring(i, j);
            String joined = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && stringWidth(joined) > width) {
                lines.addElement(line);
                line = word;
            } else {
                line = joined;
            }
            if (j == s.length() || s.charAt(j) == '\n') {
                lines.addElement(line);
                line = "";
            }
            i = j + 1;
        }
        int h = lines.size() * lineH;
        if ((anchor & 8) != 0) {
            return h;
        }
        if ((anchor & 2) != 0) {
            y -= h / 2;
        }
        for (int k = 0; k < lines.size(); k++) {
            drawString(g, (String) lines.elementAt(k), x, y + k * lineH, anchor & ~2);
        }
        return h;
    }

    int measureWrapped(String s, int width) {
        return drawWrapped(null, s, 0, 0, width, 8);
    }
}
