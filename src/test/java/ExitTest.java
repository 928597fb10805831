import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The exit question (STATE_70): left soft returns to the menu, right soft quits. */
public class ExitTest {
    @Test
    public void exitQuestionReturnsOrQuits() {
        Phone.bootToMenu(Phone.SOFT_RIGHT);
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        assertEquals(GameCanvas.STATE_70, GameCanvas.gameStatus);
        assertTrue(Phone.paint().contains("\u9000\u51FA\u6E38\u620F\uFF1F"));
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(GameCanvas.STATE_2, GameCanvas.gameStatus);
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        assertEquals(GameCanvas.STATE_70, GameCanvas.gameStatus);
        assertTrue(GameMIDlet.running);
        // No frames follow the quit, so the key is sent without Phone.key's frame wait.
        Phone.display().keyPressed(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> !GameMIDlet.running, 20000);
    }
}
