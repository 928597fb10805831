/*
 * Loops one MIDI resource at a time and keeps at most one live Player. play always calls stop
 * first, which stops, closes and drops the current Player and sets tune to -1. It then loads,
 * loops and starts resource n.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one of the four background tunes (/snd/0.mid to /snd/3.mid) in a loop through
 * javax.microedition.media.
 */
public class SoundPlayer {
    Player player;
    int tune = -1;

    public void play(int n) {
        stop();
        try {
            InputStream is = GameCanvas.class.getResourceAsStream("/snd/" + n + ".mid");
            player = Manager.createPlayer(is, "audio/midi");
            player.setLoopCount(-1);
            player.start();
            // Set only after start returns, so a failed load leaves tune at -1 and player null.
            tune = n;
        } catch (Exception e) {
            System.out.println("sound error:" + n);
            player = null;
        }
    }

    public void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
            player.close();
            player = null;
        }
        tune = -1;
    }
}
