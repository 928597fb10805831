/*
 * Boots the MIDlet and answers the sound question with the right soft key, leaving soundOn false.
 * It then waits through STATE_34 and STATE_17 to the menu, checking a first cost of 35 and image
 * 56 on the way.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {
    @Test
    public void bootsThroughSoundQuestionAndLoadingToMenu() {
        Phone.boot();
        assertTrue(Phone.paint().contains("\u662F\u5426\u5F00\u542F\u97F3\u4E50"));
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(GameCanvas.STATE_34, GameCanvas.gameStatus);
        assertTrue(!GameCanvas.soundOn);
        Phone.waitFor(() -> GameCanvas.gameStatus == GameCanvas.STATE_17, 10000);
        assertEquals(35, SaveMenu.costs[0]);
        assertTrue(Phone.paint().contains("img:56"));
        Phone.waitFor(() -> GameCanvas.gameStatus == GameCanvas.STATE_2, 10000);
    }
}
