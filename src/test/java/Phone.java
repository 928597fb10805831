import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts GameMIDlet in MicroEmulator without a window, sends keys through the
 * emulator's event queue and records what a frame draws.
 */
public class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7;

    /** Starts the game and waits for the sound question (STATE_33). */
    public static void boot() {
        System.setProperty("java.awt.headless", "true");
        Thread t = new Thread(() -> Headless.main(new String[] { "--rms", "memory",
                "--resizableDevice", "240", "320", "--appclassloader", "system", "GameMIDlet" }));
        t.setDaemon(true);
        t.start();
        waitFor(() -> GameCanvas.gameStatus == GameCanvas.STATE_33, 20000);
        GameMIDlet.frameDelay = 10;
    }

    /** Boots, answers the sound question with the given soft key and waits for the main menu. */
    public static void bootToMenu(int soundKey) {
        boot();
        key(soundKey);
        waitFor(() -> GameCanvas.gameStatus == GameCanvas.STATE_2, 20000);
    }

    /**
     * Runs r on the emulator's event thread, between two frames, and waits for it; a failure in
     * r is handed to the caller (it would end the event thread).
     */
    public static void run(Runnable r) {
        boolean[] done = { false };
        Throwable[] err = { null };
        display().getDisplay().callSerially(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                err[0] = t;
            }
            done[0] = true;
        });
        waitFor(() -> done[0], 20000);
        if (err[0] instanceof Error) {
            throw (Error) err[0];
        } else if (err[0] != null) {
            throw new RuntimeException(err[0]);
        }
    }

    /** Goes to the main menu from any screen. */
    public static void toMenu() {
        run(() -> GameCanvas.setStatus(GameCanvas.STATE_2));
        waitFor(() -> GameCanvas.gameStatus == GameCanvas.STATE_2, 20000);
        frames(2);
    }

    /**
     * Starts level n the way the game does (the level-load screen, then the level's intro) and
     * waits until play takes keys. The level-0 guide is taken as done.
     */
    public static void startLevel(int n) {
        run(() -> {
            for (int i = 0; i < GameCanvas.guideSteps.length; i++) {
                GameCanvas.guideSteps[i] = 2;
            }
            GameCanvas.model.level = n;
            GameCanvas.instance.inTransition = true;
            GameCanvas.setStatus(GameCanvas.STATE_1);
        });
        waitFor(() -> GameCanvas.gameStatus == GameCanvas.STATE_7 && !GameCanvas.instance.inTransition,
                20000);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, then lets two frames pass. */
    public static void key(int code) {
        press(code);
        release(code);
    }

    public static void press(int code) {
        display().keyPressed(code);
        frames(2);
    }

    public static void release(int code) {
        display().keyReleased(code);
        frames(2);
    }

    public static void frames(int n) {
        int end = GameCanvas.frameCount + n;
        waitFor(() -> GameCanvas.frameCount >= end, 20000);
    }

    public static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; gameStatus " + GameCanvas.gameStatus);
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** What one frame drew: its strings, and its images as "img:<number>". */
    public static List<String> paint() {
        Recorder g = new Recorder();
        run(() -> GameCanvas.instance.paint(g));
        return g.drawn;
    }

    static class Recorder extends Graphics {
        final List<String> drawn = new ArrayList<>();

        public void drawString(String s, int x, int y, int anchor) {
            drawn.add(s);
        }

        public void setFont(Font f) {
        }

        public void setColor(int c) {
        }

        public void fillRect(int x, int y, int w, int h) {
        }

        public void drawRect(int x, int y, int w, int h) {
        }

        public void fillRoundRect(int x, int y, int w, int h, int a, int b) {
        }

        public void drawRoundRect(int x, int y, int w, int h, int a, int b) {
        }

        public void fillArc(int x, int y, int w, int h, int a, int b) {
        }

        public void drawArc(int x, int y, int w, int h, int a, int b) {
        }

        public void drawImage(Image img, int x, int y, int anchor) {
        }

        public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y,
                int anchor) {
            for (int n = 0; n < Renderer.images.length; n++) {
                if (Renderer.images[n] == img) {
                    drawn.add("img:" + n);
                }
            }
        }
    }
}
