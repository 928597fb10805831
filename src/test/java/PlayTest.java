/*
 * Plays levels through the running MIDlet and checks model fields and recorded frames. It covers
 * resuming a save, cursor movement, building, upgrading and selling, waves walking the path on all
 * 15 maps, firing, kills, leaks, losing and winning. One boot serves every test, so each test
 * resets what it needs through quietLevel or Phone.startLevel. Keys go through Phone, which waits
 * two frames after each press and each release. stepUntil instead runs frames itself inside one
 * Phone.run, so no emulator frame comes between a frame and its check.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

/** A level played through the MIDlet: keys in, model state and drawn frames checked. */
public class PlayTest {
    /**
     * Filled as money, lives and then two wave numbers, the order the assertions below use.
     */
    static final String HUD = "\u91D1\u94B1:%d \u751F\u547D:%d \u6CE2\u6B21:%d/%d";

    @BeforeClass
    public static void boot() {
        Phone.bootToMenu(Phone.SOFT_RIGHT);
    }

    static GameCanvas2 model() {
        return GameCanvas.model;
    }

    static Hero cursor() {
        return GameCanvas2.player;
    }

    /**
     * The tiles are row-major with 15 columns, so (3, 3) is index 48. In these tests -1 is free
     * ground, 20 to 24 is a tower kind, 1 to 4 is a path heading and 0 is the path's last cell.
     */
    static int tile(int col, int row) {
        return GameCanvas2.layout.tiles[row * 15 + col];
    }

    /**
     * Runs real frames (GameCanvas.paint: update and draw) back to back on the event thread until
     * cond holds, so no other frame slips in; returns what the last frame drew.
     */
    static List<String> stepUntil(BooleanSupplier cond, int max) {
        List<String> last = new ArrayList<>();
        boolean[] ok = { false };
        Phone.run(() -> {
            // cond is checked before each frame and its result is kept in ok. A condition that
            // already holds runs no frame and returns an empty list, and at most max frames run.
            for (int i = 0; !(ok[0] = cond.getAsBoolean()) && i < max; i++) {
                Phone.Recorder g = new Phone.Recorder();
                GameCanvas.instance.paint(g);
                last.clear();
                last.addAll(g.drawn);
            }
        });
        assertTrue("not reached in " + max + " frames, status " + GameCanvas.gameStatus, ok[0]);
        return last;
    }

    /**
     * n counts checks, so the check before frame k sees k. With frames = 3, the checks for 0, 1
     * and 2 fail and three frames run; the fourth check sees 3 and stops.
     */
    static List<String> step(int frames) {
        int[] n = { 0 };
        return stepUntil(() -> n[0]++ == frames, frames);
    }

    /** A level with the waves held back and the cursor on (col, row). */
    static void quietLevel(int level, int col, int row) {
        Phone.startLevel(level);
        Phone.run(() -> {
            // Clearing battleStarted and the enemies after the start keeps the waves out, so only
            // enemies a test adds appear.
            model().battleStarted = false;
            model().enemies.removeAllElements();
            cursor().posX = col;
            cursor().posY = row;
        });
    }

    /** Adds an enemy of kind k at the map's start, or at pixel (x, y) heading dir when dir > 0. */
    static Hero enemy(int k, int x, int y, int dir) {
        Hero[] e = new Hero[1];
        Phone.run(() -> {
            e[0] = new Hero((byte) k);
            // Without a direction the constructor's own placement is kept; the wave test checks
            // that this is the path's first cell.
            if (dir > 0) {
                e[0].posX = x;
                e[0].posY = y;
                e[0].setDirection((byte) dir);
            }
            model().enemies.addElement(e[0]);
        });
        return e[0];
    }

    /** The cells of the path in the order enemies walk them, start first, end last. */
    static List<Integer> path() {
        byte[] t = GameCanvas2.layout.tiles;
        List<Integer> cells = new ArrayList<>();
        for (int i = 0; i < t.length; i++) {
            boolean entered = false;
            // A cell is the start when it holds a heading 1 to 4 and no heading cell's next cell
            // is that cell.
            for (int j = 0; j < t.length && t[i] >= 0 && t[i] <= 4; j++) {
                entered |= t[j] > 0 && t[j] <= 4 && next(j, t[j]) == i;
            }
            if (t[i] > 0 && t[i] <= 4 && !entered) {
                // Follows each cell's heading to the next cell; the first tile 0 is added and ends
                // the walk as the path's end.
                for (int c = i; c >= 0; c = t[c] == 0 ? -1 : next(c, t[c])) {
                    cells.add(c);
                }
                return cells;
            }
        }
        throw new AssertionError("no path start");
    }

    static int next(int cell, int heading) {
        int[][] d = { { 0, -1 }, { 1, 0 }, { 0, 1 }, { -1, 0 } };
        // Headings 1 to 4 mean up, right, down and left. For example, cell 48 (3, 3) with heading
        // 3 gives 48 + 15 = 63, which is (3, 4).
        return cell + d[heading - 1][1] * 15 + d[heading - 1][0];
    }

    /**
     * Opens the build panel on the cursor cell, presses right once for each kind above 20 and
     * confirms. This relies on the panel opening on kind 20 with enough money to pay.
     */
    static void build(int kind) {
        Phone.key(Phone.FIRE);
        for (int i = 20; i < kind; i++) {
            Phone.key(Phone.RIGHT);
        }
        Phone.key(Phone.FIRE);
    }

    @Test
    public void newGameResumesSavedLevelThroughLoadScreen() {
        Phone.toMenu();
        // Saves level 4 as unlocked, then clears both fields in memory, so only loading the save
        // can bring them back.
        Phone.run(() -> {
            model().level = 4;
            GameCanvas.instance.unlocked[4] = true;
            GameCanvas.instance.saveGame();
            model().level = 0;
            GameCanvas.instance.unlocked[4] = false;
        });
        GameMIDlet.frameDelay = 80; // the load screen lasts 21 frames: long enough to look at it
        try {
            // Fire on the menu's first item goes to the load screen.
            Phone.key(Phone.FIRE);
            assertEquals(GameCanvas.STATE_1, GameCanvas.gameStatus);
            Phone.run(() -> {
                model().money = 7; // the menu resets these too: spoil them on the load screen
                cursor().lives = 3;
            });
            List<String> drawn = Phone.paint();
            boolean line = false;
            // The check passes if any textLines entry has its first ten characters, or the whole
            // of a shorter line, drawn as one string.
            for (String text : GameCanvas.textLines) {
                line |= drawn.contains(text.substring(0, Math.min(10, text.length())));
            }
            assertTrue(drawn.toString(), line);
        } finally {
            GameMIDlet.frameDelay = 10;
        }
        Phone.waitFor(() -> GameCanvas.gameStatus == GameCanvas.STATE_7
                && !GameCanvas.instance.inTransition, 20000);
        assertEquals(4, model().level);
        assertTrue(GameCanvas.instance.unlocked[4]);
        assertEquals(3, tile(3, 3)); // map 4 turns down at (3, 3); map 0 there is free ground
        // The 20 lives and 200 money come back despite the 3 and 7 set during the load screen.
        assertEquals(20, cursor().lives);
        assertEquals(200, model().money);
        // Level 4's wave numbers read 1 of 5, where level 0's read 1 of 4.
        assertTrue(Phone.paint().contains(String.format(HUD, 200, 20, 1, 5)));
    }

    @Test
    public void cursorMovesWhileHeldStaysOnMapAndShowsGround() {
        quietLevel(0, 3, 3);
        Phone.press(Phone.RIGHT);
        // The cursor keeps moving while the key is held; six frames must carry it past column 3.
        Phone.frames(6);
        Phone.release(Phone.RIGHT);
        int x = cursor().posX;
        assertTrue("moved " + x, x > 3);
        // Ten frames after release it has not moved, so movement stops on release.
        Phone.frames(10);
        assertEquals(x, cursor().posX);
        assertEquals(3, cursor().posY);
        // Each row holds a key and the corner (col, row) it must reach and then hold for eight
        // more frames. The map spans columns 0 to 14 and rows 0 to 19.
        int[][] walls = { { Phone.LEFT, 0, 3 }, { Phone.UP, 0, 0 }, { Phone.RIGHT, 14, 0 },
                { Phone.DOWN, 14, 19 } };
        for (int[] w : walls) {
            Phone.press(w[0]);
            Phone.waitFor(() -> cursor().posX == w[1] && cursor().posY == w[2], 5000);
            Phone.frames(8);
            Phone.release(w[0]);
            assertEquals(w[1], cursor().posX);
            assertEquals(w[2], cursor().posY);
        }
        assertTrue(Phone.paint().contains("img:15")); // (14, 19) is free ground
        Phone.run(() -> cursor().posX = 2); // (2, 19): the path's end
        List<String> drawn = Phone.paint();
        // Image 16 is drawn on the path's end and image 15 is not.
        assertTrue(drawn.contains("img:16"));
        assertFalse(drawn.contains("img:15"));
    }

    @Test
    public void buildPanelChoosesKindAndBuildsWhenMoneyCovers() {
        quietLevel(0, 2, 3);
        Phone.key(Phone.FIRE); // (2, 3) is path
        assertEquals(GameCanvas.STATE_7, GameCanvas.gameStatus);
        Phone.run(() -> cursor().posX = 3);
        Phone.key(Phone.FIRE);
        // A free cell opens the build panel on page 0.
        assertEquals(GameCanvas.STATE_23, GameCanvas.gameStatus);
        assertEquals(0, SaveMenu.page);
        // slotCounts[1] tracks the chosen kind. Six presses of right leave it at 4 and one left
        // gives 3, so the choice stops at the fifth kind rather than wrapping.
        for (int i = 0; i < 6; i++) {
            Phone.key(Phone.RIGHT);
        }
        assertEquals(4, SaveMenu.slotCounts[1]);
        Phone.key(Phone.LEFT);
        assertEquals(3, SaveMenu.slotCounts[1]);
        // Soft right closes the panel without building.
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(GameCanvas.STATE_7, GameCanvas.gameStatus);
        assertTrue(model().actors.isEmpty());
        // Build costs of kinds 20 to 24; k presses of right choose kind 20 + k.
        int[] cost = { 35, 45, 45, 15, 80 };
        for (int k = 0; k < 5; k++) {
            int col = 3 + k;
            Phone.run(() -> {
                cursor().posX = col;
                // One short of the cost: fire keeps the panel open and builds nothing.
                model().money = cost[col - 3] - 1;
            });
            Phone.key(Phone.FIRE);
            for (int i = 0; i < k; i++) {
                Phone.key(Phone.RIGHT);
            }
            Phone.key(Phone.FIRE);
            assertEquals(GameCanvas.STATE_23, GameCanvas.gameStatus);
            assertEquals(-1, model().findActorAt(col, 3));
            // Exactly the cost builds, leaving money at 0 and writing the kind into the tile.
            Phone.run(() -> model().money = cost[col - 3]);
            Phone.key(Phone.FIRE);
            assertEquals(GameCanvas.STATE_7, GameCanvas.gameStatus);
            assertEquals(0, model().money);
            int at = model().findActorAt(col, 3);
            assertTrue(at >= 0);
            assertEquals(20 + k, ((Hero) model().actors.elementAt(at)).kind);
            assertEquals(20 + k, tile(col, 3));
        }
    }

    @Test
    public void upgradeToFiveThenSellForRefund() {
        quietLevel(0, 3, 3);
        build(20);
        // Level 0 starts with 200 money and kind 20 costs 35, so 200 - 35 = 165.
        assertEquals(165, model().money);
        Hero tower = (Hero) model().actors.elementAt(model().findActorAt(3, 3));
        // Fire on a tower opens page 7. There, left gives mode 0, which sells, and right gives
        // mode 1, which upgrades.
        Phone.key(Phone.FIRE);
        assertEquals(GameCanvas.STATE_23, GameCanvas.gameStatus);
        assertEquals(7, SaveMenu.page);
        Phone.key(Phone.LEFT);
        assertEquals(0, SaveMenu.mode);
        Phone.key(Phone.RIGHT);
        assertEquals(1, SaveMenu.mode);
        Phone.key(Phone.FIRE);
        assertEquals(GameCanvas.STATE_7, GameCanvas.gameStatus);
        // Damage is 100 per level, and level 2 cost 35 (165 to 130).
        assertEquals(2, tower.level);
        assertEquals(200, tower.damage);
        assertEquals(130, model().money);
        // Each pass opens the panel and confirms with mode 1 still chosen. Four passes end at
        // level 5 with money down from 130 to 25, so one pass upgrades nothing.
        for (int level = 3; level <= 6; level++) {
            Phone.key(Phone.FIRE);
            Phone.key(Phone.FIRE);
        }
        assertEquals(5, tower.level);
        assertEquals(500, tower.damage);
        assertEquals(25, model().money);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.FIRE);
        assertEquals(GameCanvas.STATE_7, GameCanvas.gameStatus);
        // Selling a level-5 kind-20 tower refunds 110 (25 + 110 = 135) and sets the tile back to
        // -1.
        assertEquals(135, model().money);
        assertEquals(-1, model().findActorAt(3, 3));
        assertEquals(-1, tile(3, 3));
    }

    @Test
    public void wavesEnterAtStartOneByOneAndWalkThePath() {
        Phone.startLevel(0);
        Map<Hero, List<Integer>> seen = new HashMap<>();
        List<Hero> order = new ArrayList<>();
        List<Integer> firstFrame = new ArrayList<>();
        int[] frame = { 0 };
        // With no enemies and waveTimer and spawned at 0, arrivals are counted from a known point.
        Phone.run(() -> {
            model().enemies.removeAllElements();
            model().waveTimer = 0;
            model().spawned = 0;
        });
        // track is given the frame number, so firstFrame records the frame each enemy first
        // appears; stepping stops once three are on the map.
        stepUntil(() -> track(seen, order, firstFrame, ++frame[0]) >= 3, 200);
        for (Hero e : order) {
            assertEquals(path().get(0), seen.get(e).get(0));
        }
        // Enemies enter 15 frames apart.
        assertEquals(15, firstFrame.get(1) - firstFrame.get(0));
        assertEquals(15, firstFrame.get(2) - firstFrame.get(1));
        // Then one TYPE_C enemy walks each of the 15 maps alone until it leaves.
        for (int level = 0; level < 15; level++) {
            int n = level;
            Phone.run(() -> {
                model().level = n; // what the load screen does
                model().refresh(true);
                model().battleStarted = false;
                // The lives go back to 20 so that each leak can be checked as exactly 19.
                cursor().lives = 20;
            });
            List<Integer> path = path();
            Hero e = enemy(Hero.TYPE_C, 0, 0, 0);
            seen.clear();
            stepUntil(() -> track(seen, order, firstFrame, 0) == 0, 1000);
            List<Integer> cells = seen.get(e);
            assertEquals("level " + n, path.get(0), cells.get(0));
            for (int i = 1; i < cells.size(); i++) {
                // Between two checks an enemy stays in its cell or moves one path cell forward,
                // never skipping or going back.
                int step = path.indexOf(cells.get(i)) - path.indexOf(cells.get(i - 1));
                assertTrue("level " + n + " cell " + cells.get(i), step == 0 || step == 1);
            }
            // The last cell seen is the path's end, and leaving from there costs one life.
            assertEquals(path.size() - 1, path.indexOf(cells.get(cells.size() - 1)));
            assertEquals(19, cursor().lives);
        }
    }

    /** Notes the cell of every enemy on the map; returns how many there are. */
    static int track(Map<Hero, List<Integer>> seen, List<Hero> order, List<Integer> first, int f) {
        // cellIndex turns a pixel position into a tile index. Each call records one cell per
        // enemy, so a cell repeats while the enemy stays in it.
        for (Object o : model().enemies) {
            Hero e = (Hero) o;
            if (!seen.containsKey(e)) {
                seen.put(e, new ArrayList<>());
                order.add(e);
                first.add(f);
            }
            seen.get(e).add(GameCanvas2.layout.cellIndex(e.posX, e.posY));
        }
        return model().enemies.size();
    }

    @Test
    public void towerFiresOnceEnemyIsInRangeAndDamageShows() {
        quietLevel(0, 3, 3);
        build(20); // centre (56, 56), reach 40 px; the path enters at (8, 56)
        Hero tower = (Hero) model().actors.elementAt(0);
        Hero e = enemy(Hero.TYPE_D, 0, 0, 0); // 500 hp, 2 px a step
        int[] xAtShot = { -1 };
        // xAtShot keeps the enemy's x in the first frame the tower's cooldown is set, which marks
        // the shot; stepping goes on until the shot lands.
        List<String> drawn = stepUntil(() -> {
            if (xAtShot[0] < 0 && tower.cooldown > 0) {
                xAtShot[0] = e.posX;
            }
            return e.hp < e.maxHp;
        }, 100);
        // The enemy moves 8, 10, 12, 14, 16, and at 16 it is 56 - 16 = 40 px from the centre,
        // exactly the reach.
        assertEquals(16, xAtShot[0]);
        // One landed shot takes 200 of the 500.
        assertEquals(300, e.hp);
        assertTrue(drawn.toString(), drawn.contains("img:26"));
    }

    @Test
    public void killedEnemyLeavesAndPaysTenPerCredit() {
        quietLevel(0, 3, 3);
        build(20);
        Hero e = enemy(Hero.TYPE_A, 0, 0, 0); // 200 hp: one shot of 100 kills
        List<String> drawn = stepUntil(() -> model().enemies.isEmpty(), 200);
        // The kill leaves the enemy's state at 0x08.
        assertEquals(0x08, e.state);
        assertEquals(1, model().kills);
        // TYPE_A earns one kill credit worth 10, so 165 + 10 = 175.
        assertEquals(175, model().money);
        assertFalse(drawn.contains("img:22"));
        assertTrue(drawn.contains(String.format(HUD, 175, 20, 1, 4)));
        assertEquals(20, cursor().lives);
    }

    @Test
    public void leakAtPathEndCostsOneLifeShownInHud() {
        quietLevel(0, 3, 3);
        enemy(Hero.TYPE_A, 0, 0, 0);
        // With no tower in place, the enemy walks to the path's end and is removed there.
        List<String> drawn = stepUntil(() -> model().enemies.isEmpty(), 1000);
        assertEquals(19, cursor().lives);
        assertTrue(drawn.toString(), drawn.contains(String.format(HUD, 200, 19, 1, 4)));
        // Thirty more frames take no further life, so each leak counts once.
        step(30);
        assertEquals(19, cursor().lives);
    }

    @Test
    public void losingOffersRetryOrMenu() {
        quietLevel(0, 3, 3);
        build(20);
        Phone.run(() -> cursor().lives = 1);
        enemy(Hero.TYPE_A, 40, 296, 3); // one cell above the end
        // With one life, the leak brings lives to 0 and the game to STATE_8 within 20 frames.
        stepUntil(() -> GameCanvas.gameStatus == GameCanvas.STATE_8, 20);
        assertEquals(0, cursor().lives);
        assertTrue(Phone.paint().contains("img:38"));
        // Fire on the first choice restarts level 0 with 20 lives and 200 money, and the tower and
        // its tile cleared.
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> GameCanvas.gameStatus == GameCanvas.STATE_7, 20000);
        assertEquals(0, model().level);
        assertEquals(20, cursor().lives);
        assertEquals(200, model().money);
        assertTrue(model().actors.isEmpty());
        assertEquals(-1, tile(3, 3));
        // Holds the waves again and sets one life for the second loss.
        Phone.run(() -> {
            model().battleStarted = false;
            cursor().lives = 1;
        });
        enemy(Hero.TYPE_A, 40, 296, 3);
        stepUntil(() -> GameCanvas.gameStatus == GameCanvas.STATE_8, 20);
        // Down selects the second choice, which does not leave STATE_8 until fire sends it to the
        // menu.
        Phone.key(Phone.DOWN);
        assertEquals(GameCanvas.STATE_8, GameCanvas.gameStatus);
        Phone.key(Phone.FIRE);
        assertEquals(GameCanvas.STATE_2, GameCanvas.gameStatus);
    }

    @Test
    public void winningGoesToNextLevelUnlocksAndSaves() {
        quietLevel(0, 3, 3);
        Phone.run(() -> {
            // Four level-5 kind-20 towers next to map 0's path; the 20 lives checked afterwards
            // show that no wave leaks past them.
            for (int[] c : new int[][] { { 1, 4 }, { 3, 5 }, { 3, 7 }, { 8, 7 } }) {
                Hero t = new Hero(c[0], c[1], (byte) 20);
                t.level = 5;
                t.applyUpgrade();
                model().actors.addElement(t);
            }
            // Lets the waves come, unlike quietLevel.
            model().battleStarted = true;
        });
        // Winning level 0 reaches STATE_19 with wave at 4, the last value its wave numbers show.
        stepUntil(() -> GameCanvas.gameStatus == GameCanvas.STATE_19, 5000);
        assertEquals(4, cursor().wave);
        assertEquals(20, cursor().lives);
        List<String> drawn = Phone.paint();
        assertTrue(drawn.contains("img:80") || drawn.contains("img:81"));
        // Locking level 1 again here shows that the step to level 1 unlocks it.
        Phone.run(() -> GameCanvas.instance.unlocked[1] = false);
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> GameCanvas.gameStatus == GameCanvas.STATE_7
                && !GameCanvas.instance.inTransition, 20000);
        assertEquals(1, model().level);
        assertTrue(GameCanvas.instance.unlocked[1]);
        assertEquals(3, tile(2, 0)); // map 1 starts heading down at (2, 0)
        assertTrue(model().actors.isEmpty());
        // loadGame brings back level 1 and its unlock over the 9 and false set here, so the win
        // also saved.
        Phone.run(() -> {
            model().level = 9;
            GameCanvas.instance.unlocked[1] = false;
            GameCanvas.instance.loadGame();
        });
        assertEquals(1, model().level);
        assertTrue(GameCanvas.instance.unlocked[1]);

        // Level 14 is the last map: winning it returns to the menu and keeps level 14.
        quietLevel(14, 3, 3);
        Phone.run(() -> {
            // Setting wave to the count and spawned to the last wave's length marks every enemy as
            // sent, so with the map empty the level ends within two frames.
            cursor().wave = model().waves.length;
            model().spawned = model().waves[model().waves.length - 1].length();
        });
        stepUntil(() -> GameCanvas.gameStatus == GameCanvas.STATE_19, 2);
        Phone.key(Phone.FIRE);
        assertEquals(GameCanvas.STATE_2, GameCanvas.gameStatus);
        assertEquals(14, model().level);
    }
}
