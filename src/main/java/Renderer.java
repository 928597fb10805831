import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * The drawing calls. Each queues one Physics entry with a depth (the last argument); GameCanvas
 * draws the queue sorted by depth after the state's paint. Images are numbered and loaded from
 * /img/<n>.png once.
 */
public class Renderer {
    static Image[] images = new Image[100];

    public static Image image(int n) {
        if (images[n] == null) {
            try {
                images[n] = Image.createImage("/img/" + n + ".png");
            } catch (IOException e) {
                System.out.println("image load error:" + n);
            }
        }
        return images[n];
    }

    public static void drawImage(int img, int x, int y, int anchor, byte transform, int depth) {
        Image im = image(img);
        if (im != null) {
            drawRegion(img, x, y, 0, 0, im.getWidth(), im.getHeight(), anchor, transform, depth);
        }
    }

    public static void drawRegion(int img, int x, int y, int sx, int sy, int w, int h,
            int anchor, byte transform, int depth) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int i = Physics.add((byte) 3, depth, x, y, w, h, sx, sy, anchor, transform, 0);
        if (i >= 0) {
            Physics.image[i] = image(img);
        }
    }

    /** r is {sx, sy, w, h}. */
    public static void drawClip(int img, int x, int y, int[] r, int anchor, byte transform,
            int depth) {
        drawRegion(img, x, y, r[0], r[1], r[2], r[3], anchor, transform, depth);
    }

    public static void drawText(byte type, String text, int x, int y, int anchor, int color,
            int depth) {
        int i = Physics.add(type, depth, x, y, 0, 0, 0, 0, anchor, 0, color);
        if (i >= 0) {
            Physics.text[i] = text;
        }
    }

    public static void drawRect(byte type, int x, int y, int w, int h, boolean fill, int anchor,
            int color, int depth) {
        Physics.add(type, depth, x, y, w, h, 0, 0, anchor, fill ? 1 : 0, color);
    }

    /** Type 0 is a round rect with arc sizes a, b; type 2 an arc from angle a over b degrees. */
    public static void drawShape(byte type, int x, int y, int w, int h, int a, int b,
            boolean fill, int anchor, int color, int depth) {
        Physics.add(type, depth, x, y, w, h, a, b, anchor, fill ? 1 : 0, color);
    }

    /**
     * Draws value with digits of a w x h strip (digit d at x = d * w, y = sy), gap px apart, the
     * whole number anchored at (x, y).
     */
    public static void drawNumber(int img, int value, int x, int y, int w, int gap, int anchor,
            int depth, int h, int sy) {
        String digits = String.valueOf(Math.abs(value));
        int width = digits.length() * (w + gap) - gap;
        int left = Physics.left(x, width, anchor);
        int top = Physics.top(y, h, anchor);
        for (int i = 0; i < digits.length(); i++) {
            drawRegion(img, left + i * (w + gap), top, (digits.charAt(i) - '0') * w, sy, w, h,
                    20, (byte) 0, depth);
        }
    }

    /**
     * Draws animation frame id of an image: frames[id] picks the sheet row {sx, sy, w, h}, drawn
     * with its bottom centre at (x, y), mirrored when flipX.
     */
    public static void draw(int img, int id, int x, int y, short[][] sheet, byte[] frames,
            boolean flipX, boolean flipY, int depth) {
        if (id < 0 || id >= frames.length) {
            return;
        }
        short[] r = sheet[frames[id]];
        drawRegion(img, x, y, r[0], r[1], r[2], r[3], 33, (byte) (flipX ? 1 : 0), depth);
    }

    /** Angle of (dx, dy) in degrees, 0 to 359, counter-clockwise from the positive x axis. */
    public static int angle(int dx, int dy) {
        int a = (int) Math.round(Math.toDegrees(Math.atan2(dy, dx)));
        return (a + 360) % 360;
    }
}
