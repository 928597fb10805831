/*
 * JUnit tests that drive the game canvas through the Phone helper, which sends key codes, advances
 * frames and records painted strings. After each step the tests check GameCanvas static fields
 * such as gameStatus, menuIndex and stateTimer. That state is static and carries over between
 * tests, so most tests first return to the menu with Phone.toMenu or set the status directly.
 * Covered are menu wrap-around and the screen each item opens, the sound toggle checked against
 * the player, help paging, credit scrolling, the hide pause, painting in the logo states and
 * save-slot bookkeeping.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** The menu screens: main menu, settings, help, about, pause menu and the hide pause. */
public class ScreensTest {
    @BeforeClass
    public static void boot() {
        // Runs once before any test, so whatever state one test leaves is seen by the next.
        Phone.bootToMenu(Phone.SOFT_LEFT);
    }

    /**
     * With times 0 nothing is sent, which the menu loops rely on for item 0.
     */
    static void keys(int code, int times) {
        for (int i = 0; i < times; i++) {
            Phone.key(code);
        }
    }

    /** Sound state matches soundOn: a started player on tune 0..3, or none. */
    static void assertSound() {
        // Checks that the sound player agrees with the soundOn flag: when sound is on, the tune
        // must be 0 to 3 and the player started; when off, the tune is -1 and there is no player.
        SoundPlayer s = GameCanvas.soundPlayer;
        if (GameCanvas.soundOn) {
            assertTrue("tune " + s.tune, s.tune >= 0 && s.tune <= 3);
            assertNotNull(s.player);
            assertEquals(Player.STARTED, s.player.getState());
        } else {
            assertEquals(-1, s.tune);
            assertEquals(null, s.player);
        }
    }

    @Test
    public void mainMenuCyclesAndOpensEachItem() {
        Phone.toMenu();
        // UP from index 0 wraps to 5 and DOWN from 5 wraps back to 0, so the main menu has six
        // items, one per entry in opens.
        Phone.key(Phone.UP);
        assertEquals(5, GameCanvas.menuIndex);
        Phone.key(Phone.DOWN);
        assertEquals(0, GameCanvas.menuIndex);
        // Expected gameStatus after FIRE on each item, indexed by menu position.
        int[] opens = { 1, 73, 4, 5, 6, 70 };
        for (int i = 0; i < opens.length; i++) {
            // FIRE leaves the menu, so each pass returns to it; the check after the DOWN presses
            // relies on toMenu putting the index back at 0.
            Phone.toMenu();
            keys(Phone.DOWN, i);
            assertEquals(i, GameCanvas.menuIndex);
            Phone.key(Phone.FIRE);
            assertEquals("item " + i, opens[i], GameCanvas.gameStatus);
        }
    }

    @Test
    public void settingsToggleSoundAndReturnWhereTheyCameFrom() {
        Phone.toMenu();
        keys(Phone.DOWN, 2);
        Phone.key(Phone.FIRE);
        assertEquals(GameCanvas.STATE_4, GameCanvas.gameStatus);
        // Two passes flip the flag twice, so soundOn ends as it began.
        for (int i = 0; i < 2; i++) {
            boolean was = GameCanvas.soundOn;
            Phone.key(Phone.FIRE);
            assertEquals(!was, GameCanvas.soundOn);
            assertSound();
            assertTrue(Phone.paint().contains("\u58f0\u97f3  " + (was ? "\u5173" : "\u5f00")));
        }
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(GameCanvas.STATE_2, GameCanvas.gameStatus);

        // Enters settings from the pause menu this time, so SOFT_RIGHT must go back to STATE_3
        // rather than to the main menu.
        Phone.startLevel(1);
        Phone.key(Phone.SOFT_LEFT);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertEquals(GameCanvas.STATE_4, GameCanvas.gameStatus);
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(GameCanvas.STATE_3, GameCanvas.gameStatus);
        // Resume: leaving the pause menu any other way leaves selectPending set, and the next
        // main menu would start a new game by itself.
        Phone.key(Phone.FIRE);
        assertEquals(GameCanvas.STATE_7, GameCanvas.gameStatus);
    }

    @Test
    public void helpHasSevenWrappingPages() {
        Phone.toMenu();
        keys(Phone.DOWN, 3);
        Phone.key(Phone.FIRE);
        assertEquals(GameCanvas.STATE_5, GameCanvas.gameStatus);
        Phone.key(Phone.LEFT);
        // LEFT on page 0 wraps to 6, then each RIGHT steps on through 0 to 6 and wraps to 0 again;
        // stateTimer holds the page number.
        for (int page : new int[] { 6, 0, 1, 2, 3, 4, 5, 6, 0 }) {
            assertEquals(page, GameCanvas.stateTimer);
            List<String> drawn = Phone.paint();
            int title = drawn.indexOf("\u6e38\u620f\u5e2e\u52a9");
            assertEquals(Arrays.asList(GameCanvas.helpLines).subList(page * 4, page * 4 + 4),
                    drawn.subList(title + 1, title + 5));
            Phone.key(Phone.RIGHT);
        }
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(GameCanvas.STATE_2, GameCanvas.gameStatus);
    }

    /** Keeps the y of each string drawn. */
    static class YRecorder extends Phone.Recorder {
        /**
         * Filled in step with the recorder's drawn list, so one index finds both the string and
         * its y.
         */
        final List<Integer> ys = new java.util.ArrayList<>();

        public void drawString(String s, int x, int y, int anchor) {
            super.drawString(s, x, y, anchor);
            ys.add(y);
        }
    }

    static int yOf(String line) {
        YRecorder g = new YRecorder();
        Phone.run(() -> GameCanvas.instance.paint(g));
        // If the line is drawn more than once, the first y is returned.
        return g.ys.get(g.drawn.indexOf(line));
    }

    @Test
    public void aboutScrollsTheCreditsUp() {
        Phone.toMenu();
        keys(Phone.DOWN, 4);
        Phone.key(Phone.FIRE);
        assertEquals(GameCanvas.STATE_6, GameCanvas.gameStatus);
        int y1 = yOf("\u6e38\u620f\u540d\u79f0\uff1a");
        // Two frames pass between the measurements, and the credits must move up the screen, so y
        // has to shrink.
        Phone.frames(2);
        int y2 = yOf("\u6e38\u620f\u540d\u79f0\uff1a");
        assertTrue(y1 + " -> " + y2, y2 < y1);
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(GameCanvas.STATE_2, GameCanvas.gameStatus);
    }

    @Test
    public void pauseMenuCyclesAndOpensEachItem() {
        Phone.toMenu();
        Phone.startLevel(1);
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(GameCanvas.STATE_3, GameCanvas.gameStatus);
        // The pause menu keeps its cursor in stateTimer; UP wraps from 0 to 4, so it has five
        // items.
        Phone.key(Phone.UP);
        assertEquals(4, GameCanvas.stateTimer);
        Phone.key(Phone.DOWN);
        assertEquals(0, GameCanvas.stateTimer);
        int[] opens = { 7, 4, 5, 6, 60 };
        for (int i = 0; i < opens.length; i++) {
            // The DOWN count assumes the cursor is back at 0 after each return; item 0 is left
            // with SOFT_LEFT and the rest with SOFT_RIGHT.
            keys(Phone.DOWN, i);
            Phone.key(Phone.FIRE);
            assertEquals("item " + i, opens[i], GameCanvas.gameStatus);
            Phone.key(i == 0 ? Phone.SOFT_LEFT : Phone.SOFT_RIGHT);
            assertEquals(GameCanvas.STATE_3, GameCanvas.gameStatus);
        }
        keys(Phone.DOWN, 4);
        Phone.key(Phone.FIRE);
        assertEquals(GameCanvas.STATE_60, GameCanvas.gameStatus);
        Phone.key(Phone.FIRE);
        assertEquals(GameCanvas.STATE_2, GameCanvas.gameStatus);
    }

    @Test
    public void hideNotifyPausesPlayAndMusicUntilAKey() {
        // Forces sound on so that hideNotify has music to stop.
        Phone.run(() -> GameCanvas.soundOn = true);
        Phone.toMenu();
        Phone.startLevel(1);
        assertSound();
        Phone.run(() -> GameCanvas.instance.hideNotify());
        assertEquals(GameCanvas.STATE_50, GameCanvas.gameStatus);
        // Tune -1 means the music was stopped together with play.
        assertEquals(-1, GameCanvas.soundPlayer.tune);
        Phone.frames(2);
        assertTrue(Phone.paint().contains("\u6682   \u505C"));
        // Any key resumes play and restarts the music.
        Phone.key(Phone.RIGHT);
        assertEquals(GameCanvas.STATE_7, GameCanvas.gameStatus);
        assertSound();
    }

    @Test
    public void logoStatesPaintWithNoLogoImage() {
        Phone.run(() -> {
            // Paints the states -2 to 0 into an off-screen 240 by 320 image; the test passes if no
            // exception is thrown.
            Graphics g = Image.createImage(240, 320).getGraphics();
            for (byte state = -2; state <= 0; state++) {
                GameCanvas.setStatus(state);
                GameCanvas.instance.paint(g);
            }
            // Restores a menu state so that later tests are not left in a logo state.
            GameCanvas.setStatus(GameCanvas.STATE_2);
        });
    }

    @Test
    public void saveSlotsKeepEachSlotToItself() {
        Phone.toMenu();
        Phone.run(() -> GameCanvas.setStatus(GameCanvas.STATE_30));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE); // the first save, into slot 1 of an empty store
        assertTrue(SaveMenu.saveTimes[1][1] != 0);
        for (int slot : new int[] { 0, 2, 3 }) {
            // Loading each other slot succeeds and its time stays 0, showing that the save wrote
            // only slot 1.
            assertTrue(GameCanvas.saveMenu.loadGame(slot, false));
            assertEquals("slot " + slot, 0, SaveMenu.saveTimes[slot][1]);
        }
        Phone.key(Phone.SOFT_RIGHT);
    }

    @Test
    public void flagMovedToSlotsKeepsItsIdAndCounts() {
        Phone.run(() -> {
            // Clears the data; the loop then moves the same flag (id 12, value 3) twice.
            GameCanvas.instance.resetData();
            SaveMenu.slotCounts[2] = 1;
            for (int n = 1; n <= 2; n++) {
                SaveMenu.slotFlags[1][0] = 12;
                SaveMenu.slotFlags[1][1] = 3;
                GameCanvas.saveMenu.moveFlagToSlots();
                // A second move must not add another entry: the one entry keeps id 12 and 3, and
                // its count rises to n, giving 1 and then 2.
                assertEquals(1, SaveMenu.countFilled(SaveMenu.slotData));
                assertEquals(12, SaveMenu.slotData[0][0]);
                assertEquals(3, SaveMenu.slotData[0][1]);
                assertEquals(n, SaveMenu.slotData[0][2]);
            }
        });
    }
}
