import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates GameCanvas, shows it and drives the frames (repaint and serviceRepaints
 * every frameDelay ms) until quit.
 */
public class GameMIDlet extends MIDlet implements Runnable {
    static GameMIDlet instance;
    static int frameDelay = 50;
    static int exitMode = 0;
    static boolean running;
    GameCanvas canvas;

    protected void startApp() {
        instance = this;
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
        if (!running) {
            running = true;
            new Thread(this).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
        GameCanvas.soundPlayer.stop();
    }

    public void run() {
        while (running) {
            canvas.repaint();
            canvas.serviceRepaints();
            try {
                Thread.sleep(frameDelay);
            } catch (InterruptedException e) {
            }
        }
    }

    /** How the MIDlet was left: 1 from the exit confirmation, 0 from the menu's prompt. */
    public static void setExitMode(int mode) {
        exitMode = mode;
    }

    public static void quit() {
        if (running) {
            instance.destroyApp(true);
            instance.notifyDestroyed();
        }
    }
}
