import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The menu's second item (STATE_73): right soft returns to the menu, left soft quits. */
public class PromptTest {
    @Test
    public void promptReturnsOrQuitsWithExitModeZero() {
        Phone.bootToMenu(Phone.SOFT_RIGHT);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertEquals(GameCanvas.STATE_73, GameCanvas.gameStatus);
        assertTrue(Phone.paint().contains("\u66F4\u591A\u6E38\u620F"));
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(GameCanvas.STATE_2, GameCanvas.gameStatus);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertEquals(GameCanvas.STATE_73, GameCanvas.gameStatus);
        GameMIDlet.exitMode = 5;
        // No frames follow the quit, so the key is sent without Phone.key's frame wait.
        Phone.display().keyPressed(Phone.SOFT_LEFT);
        Phone.waitFor(() -> !GameMIDlet.running, 20000);
        assertEquals(0, GameMIDlet.exitMode);
    }
}
