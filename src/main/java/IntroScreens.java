import javax.microedition.lcdui.Graphics;

/**
 * The screens around the menu that GameCanvas hands over: the boot screen (STATE_M3), the exit
 * question (STATE_70), the exit confirmation (STATE_71) and the prompt of the menu's second item
 * (STATE_73).
 */
public class IntroScreens {
    static final int BOOT_FRAMES = 20;
    static String title;

    public static void init() {
        title = "\u5766\u514B\u5927\u51B3\u6218";
    }

    /** The boot screen; it goes on to the sound question after BOOT_FRAMES or on any key. */
    public static void paintLogo(Graphics g) {
        GameCanvas.fillScreen(g, 0x0);
        Renderer.drawText((byte) 4, title, GameCanvas.SCREEN_WIDTH / 2, 150,
                Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 1);
        if (GameCanvas.stateTimer >= BOOT_FRAMES) {
            GameCanvas.setStatus(GameCanvas.STATE_33);
        }
    }

    public static void keyPressed(int key) {
        GameCanvas.setStatus(GameCanvas.STATE_33);
    }

    /** Left returns to where it came from, right quits. */
    public static void paintExit(Graphics g) {
        GameCanvas.fillScreen(g, 0x0);
        Renderer.drawText((byte) 4, "\u9000\u51FA\u6E38\u620F\uFF1F", 120, 150,
                Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 1);
        GameCanvas.drawSoftKeys("\u8FD4\u56DE", "\u9000\u51FA");
    }

    public static void paintConfirm(Graphics g) {
        GameCanvas.fillScreen(g, 0x0);
        Renderer.drawText((byte) 4, "\u786E\u5B9A\u9000\u51FA", 120, 150,
                Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 1);
        GameCanvas.drawSoftKeys("\u662F", "\u5426");
    }

    /** Left quits the game (exit mode 0), right returns to the menu. */
    public static void paintPrompt(Graphics g) {
        GameCanvas.fillScreen(g, 0x0);
        Renderer.drawText((byte) 4, "\u66F4\u591A\u6E38\u620F", 120, 130,
                Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 1);
        Renderer.drawText((byte) 4, "\u9700\u9000\u51FA\u6E38\u620F", 120, 160,
                Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 1);
        GameCanvas.drawSoftKeys("\u786E\u5B9A", "\u8FD4\u56DE");
    }
}
