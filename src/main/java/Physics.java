import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The draw queue behind Renderer. Each entry has a type (0 round rect, 1 rect, 2 arc, 3 image
 * region, 4 text) and a depth; GameCanvas sorts order[] by depth and draws each entry once a
 * frame.
 */
public class Physics {
    static final int MAX = 1024;
    public static int count = 0;
    public static int[] order = new int[MAX];
    public static int[] depth = new int[MAX];
    static byte[] type = new byte[MAX];
    static Image[] image = new Image[MAX];
    static String[] text = new String[MAX];
    /** x, y, w, h, sx or arc a, sy or arc b, anchor, transform or fill, color. */
    static int[][] args = new int[MAX][9];

    /** Queues an entry and returns its index, or -1 when the queue is full. */
    static int add(byte kind, int d, int x, int y, int w, int h, int a, int b, int anchor,
            int flag, int color) {
        if (count >= MAX) {
            return -1;
        }
        int i = count++;
        order[i] = i;
        depth[i] = d;
        type[i] = kind;
        int[] e = args[i];
        e[0] = x;
        e[1] = y;
        e[2] = w;
        e[3] = h;
        e[4] = a;
        e[5] = b;
        e[6] = anchor;
        e[7] = flag;
        e[8] = color;
        image[i] = null;
        text[i] = null;
        return i;
    }

    public static void drawEntry(Graphics g, int i) {
        int[] e = args[i];
        switch (type[i]) {
        case 0:
        case 1:
        case 2: {
            g.setColor(e[8]);
            int x = left(e[0], e[2], e[6]);
            int y = top(e[1], e[3], e[6]);
            if (type[i] == 1) {
                if (e[7] != 0) {
                    g.fillRect(x, y, e[2], e[3]);
                } else {
                    g.drawRect(x, y, e[2], e[3]);
                }
            } else if (type[i] == 0) {
                if (e[7] != 0) {
                    g.fillRoundRect(x, y, e[2], e[3], e[4], e[5]);
                } else {
                    g.drawRoundRect(x, y, e[2], e[3], e[4], e[5]);
                }
            } else if (e[7] != 0) {
                g.fillArc(x, y, e[2], e[3], e[4], e[5]);
            } else {
                g.drawArc(x, y, e[2], e[3], e[4], e[5]);
            }
            break;
        }
        case 3:
            if (image[i] != null) {
                g.drawRegion(image[i], e[4], e[5], e[2], e[3],
                        e[7] == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, e[0], e[1], e[6]);
            }
            break;
        case 4:
            drawString(g, text[i], e[0], e[1], e[6], e[8]);
            break;
        }
    }

    static int left(int x, int w, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return x - w / 2;
        }
        return (anchor & Graphics.RIGHT) != 0 ? x - w : x;
    }

    static int top(int y, int h, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - h / 2;
        }
        return (anchor & Graphics.BOTTOM) != 0 ? y - h : y;
    }

    public static void clear() {
        count = 0;
    }

    /** Draws a string at once, outside the queue. */
    public static void drawString(Graphics g, String s, int x, int y, int anchor, int color) {
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /** True when the w x h box anchored at (x, y) overlaps a queued rect or image this frame. */
    public static boolean collides(int x, int y, int w, int h, int anchor) {
        int bx = left(x, w, anchor);
        int by = top(y, h, anchor);
        for (int i = 0; i < count; i++) {
            int[] e = args[i];
            if (type[i] == 1 || type[i] == 3) {
                int ex = left(e[0], e[2], e[6]);
                int ey = top(e[1], e[3], e[6]);
                if (bx < ex + e[2] && ex < bx + w && by < ey + e[3] && ey < by + h) {
                    return true;
                }
            }
        }
        return false;
    }
}
