/*
 * Walks the level-0 guide on a fresh boot through its four hints, each shown in STATE_25 with
 * guideStep 0 to 3. Each step is done at cell (3, 3): fire on the cell, build there, upgrade, then
 * start the battle, after which enemies appear in STATE_7.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GuideTest {
    static GameCanvas2 model() {
        return GameCanvas.model;
    }

    /**
     * Waits for the given step's hint, then checks that it is drawn and that play is still held,
     * with the battle not started and no enemies.
     */
    static void awaitHint(int step) {
        Phone.waitFor(() -> GameCanvas.gameStatus == GameCanvas.STATE_25
                && GameCanvas.instance.guideStep == step, 20000);
        assertTrue(Phone.paint().contains("img:82"));
        assertFalse(model().battleStarted);
        assertEquals(0, model().enemies.size());
    }

    @Test
    public void levelZeroGuidesFourStepsAtCellThreeThree() {
        Phone.bootToMenu(Phone.SOFT_RIGHT);
        // On a fresh boot the guide is not done, so fire on the menu's first item leads to hint 0.
        Phone.key(Phone.FIRE);
        awaitHint(0);
        // The cursor moves on the hint screen; fire off (3, 3) does not complete the step.
        Phone.press(Phone.RIGHT);
        Phone.waitFor(() -> GameCanvas2.player.posX > 3, 5000);
        Phone.release(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        assertEquals(GameCanvas.STATE_25, GameCanvas.gameStatus);
        Phone.press(Phone.LEFT);
        Phone.waitFor(() -> GameCanvas2.player.posX == 3, 5000);
        Phone.release(Phone.LEFT);
        Phone.key(Phone.FIRE);
        assertEquals(2, GameCanvas.guideSteps[0]);

        awaitHint(1);
        Phone.key(Phone.FIRE);
        assertEquals(GameCanvas.STATE_23, GameCanvas.gameStatus);
        assertEquals(0, SaveMenu.page);
        Phone.key(Phone.SOFT_RIGHT);
        // Soft right, which closes the build panel in normal play, leaves it open during the
        // guide.
        assertEquals(GameCanvas.STATE_23, GameCanvas.gameStatus);
        Phone.key(Phone.FIRE);
        assertEquals(0, model().findActorAt(3, 3));

        awaitHint(2);
        Phone.key(Phone.FIRE);
        assertEquals(7, SaveMenu.page);
        Phone.key(Phone.SOFT_RIGHT);
        // Left, which selects mode 0 (sell) in normal play, leaves mode 1 here, so fire upgrades
        // the tower to level 2.
        Phone.key(Phone.LEFT);
        assertEquals(GameCanvas.STATE_23, GameCanvas.gameStatus);
        assertEquals(1, SaveMenu.mode);
        Phone.key(Phone.FIRE);
        assertEquals(2, ((Hero) model().actors.elementAt(0)).level);

        awaitHint(3);
        Phone.key(Phone.FIRE);
        assertTrue(model().battleStarted);
        Phone.waitFor(() -> model().enemies.size() > 0, 20000);
        assertEquals(GameCanvas.STATE_7, GameCanvas.gameStatus);
    }
}
