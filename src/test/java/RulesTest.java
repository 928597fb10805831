/*
 * Checks the combat and economy rules directly on the model, each check inside one Phone.run. It
 * covers reach, damage raised by kind 23 towers in reach, the jammer's slowing, missile splash and
 * flash, sell refunds, leaks, kill credits and per-shot landing. Each test starts from level 0
 * with the waves held back. Towers come from tower() and enemies from enemyAt(), and land() plays
 * each pending shot to its end as drawing would.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules play rests on; each check runs in one Phone.run, so no frame comes in between. */
public class RulesTest {
    @BeforeClass
    public static void boot() {
        Phone.bootToMenu(Phone.SOFT_RIGHT);
    }

    /** Level 0 with the waves held back and nothing on the map. */
    @Before
    public void quietLevel() {
        Phone.startLevel(0);
        Phone.run(() -> {
            model().battleStarted = false;
            model().enemies.removeAllElements();
        });
    }

    static GameCanvas2 model() {
        return GameCanvas.model;
    }

    /**
     * Sets the level before applyUpgrade, which sets the tower's stats for that level.
     */
    static Hero tower(int col, int row, int kind, int level) {
        Hero t = new Hero(col, row, (byte) kind);
        t.level = level;
        t.applyUpgrade();
        return t;
    }

    /** A tough enemy (it never dies here) standing at pixel (x, y), heading right. */
    static Hero enemyAt(int kind, int x, int y) {
        Hero e = new Hero((byte) kind);
        e.posX = x;
        e.posY = y;
        e.setDirection(Hero.FACE_RIGHT);
        // A million hp keeps every check's damage readable as maxHp - hp without a kill.
        e.maxHp = e.hp = 1000000;
        return e;
    }

    /** Lets every shot on e land, as drawing does frame by frame. */
    static void land(Hero e) {
        // Runs at most 40 updates; each shot leaves effects when it lands, and the assert fails if
        // any is still in flight.
        for (int i = 0; i < 40 && !e.effects.isEmpty(); i++) {
            e.updateCombatEffects(e.effects);
        }
        assertTrue(e.effects.isEmpty());
    }

    /** Whether tower fires at a lone enemy at tower centre + (dx, dy). */
    static boolean fires(Hero tower, int dx, int dy) {
        model().enemies.removeAllElements();
        // The enemy stands 3 px above posY + dy, which the tower() comments treat as the centre,
        // so dy is measured from the centre.
        model().enemies.addElement(enemyAt(Hero.TYPE_A, tower.posX + dx, tower.posY - 3 + dy));
        // Cooldown is cleared so that fire can shoot; a cooldown above 0 afterwards is taken as
        // the sign of a shot.
        tower.cooldown = 0;
        model().fire(tower);
        return tower.cooldown > 0;
    }

    @Test
    public void rangeCircleIncludesItsEdgeOnly() {
        Phone.run(() -> {
            // Each row is a kind and its reach in pixels at level 1.
            int[][] kindReach = { { 20, 40 }, { 21, 62 }, { 22, 40 }, { 24, 155 } };
            for (int[] kr : kindReach) {
                Hero t = tower(7, 10, kr[0], 1); // centre (120, 168)
                int r = kr[1];
                // Exactly r away fires and r + 1 does not, both across and up.
                assertTrue(fires(t, r, 0));
                assertTrue(!fires(t, r + 1, 0));
                assertTrue(fires(t, 0, -r));
                assertTrue(!fires(t, 0, -r - 1));
                int a = r * 3 / 5, b = r * 4 / 5; // on the circle for 40 and 155, just in for 62
                // For r = 40: a = 24 and b = 32, and 24² + 32² = 1600 = 40². With b + 1 = 33, the
                // sum is 1665, which is outside. For r = 62, b + 1 = 50 gives 1369 + 2500 = 3869 >
                // 3844, also outside.
                assertTrue(fires(t, -a, b));
                assertTrue(!fires(t, -a, b + 1));
            }
        });
    }

    @Test
    public void damageIsTheTimerOfKindAndLevelRaisedByPlanesInReach() {
        Phone.run(() -> {
            // Each row is {kind, per level, offset}. One landed shot takes 2 * (per level * level
            // + offset); for example, kind 21 at level 2 takes 2 * (200 - 25) = 350.
            int[][] perLevel = { { 20, 100, 0 }, { 21, 100, -25 }, { 22, 25, 0 }, { 24, 150, 50 } };
            for (int[] k : perLevel) {
                for (int level = 1; level <= 5; level++) {
                    Hero t = tower(7, 10, k[0], level);
                    Hero e = enemyAt(Hero.TYPE_A, t.posX, t.posY);
                    model().enemies.removeAllElements();
                    model().enemies.addElement(e);
                    model().fire(t);
                    land(e);
                    assertEquals(k[0] + " level " + level, 2 * (k[1] * level + k[2]),
                            e.maxHp - e.hp);
                }
            }
            Hero t = tower(7, 10, 20, 1);
            model().actors.addElement(t);
            model().actors.addElement(tower(9, 10, 23, 2)); // 32 px away: +100
            model().actors.addElement(tower(7, 6, 23, 3)); // 64 px, past its 62 px reach
            model().actors.addElement(tower(10, 8, 23, 1)); // 48 x 32: 57.7 px, +50: 250 in all
            Hero e = enemyAt(Hero.TYPE_A, t.posX, t.posY);
            model().enemies.removeAllElements();
            model().enemies.addElement(e);
            model().fire(t);
            land(e);
            // The landed shot is twice the 250 total, as with the single towers above.
            assertEquals(500, e.maxHp - e.hp);
            model().actors.removeAllElements();
        });
    }

    @Test
    public void jammerSlowsToHalfStepForSixteenFrames() {
        Phone.run(() -> {
            // Each row is an enemy kind and its pixels per step.
            int[][] kindStep = { { Hero.TYPE_A, 3 }, { Hero.TYPE_C, 4 }, { Hero.TYPE_D, 2 } };
            for (int[] ks : kindStep) {
                Hero e = enemyAt(ks[0], 72, 104); // row 6 of map 0 heads right
                model().enemies.removeAllElements();
                model().enemies.addElement(e);
                model().fire(tower(4, 8, 21, 1)); // 21 is the jammer
                land(e);
                // A jammer hit leaves state 0x19. Sixteen updates then move half the step, rounded
                // down (3 gives 1), after which state 0x15 and the full step return.
                assertEquals(0x19, e.state);
                for (int f = 0; f < 16; f++) {
                    int x = e.posX;
                    e.updateByState();
                    assertEquals(ks[1] / 2, e.posX - x);
                }
                assertEquals(0x15, e.state);
                int x = e.posX;
                e.updateByState();
                assertEquals(ks[1], e.posX - x);
            }
        });
    }

    @Test
    public void missileHitsEveryEnemyAroundItsLandingAndFlashes() {
        Phone.run(() -> {
            // target and near are 8 px apart on the row at y 104, and far is 48 px from target.
            Hero target = enemyAt(Hero.TYPE_A, 56, 104);
            Hero near = enemyAt(Hero.TYPE_A, 48, 104);
            Hero far = enemyAt(Hero.TYPE_A, 104, 104);
            model().enemies.addElement(target);
            model().enemies.addElement(near);
            model().enemies.addElement(far);
            ScreenLayout.flashTimer = 0;
            model().fire(tower(3, 8, 24, 2)); // 350
            // Firing alone does not start the flash.
            assertEquals(0, ScreenLayout.flashTimer);
            for (Hero e : new Hero[] { target, near, far }) {
                land(e);
            }
            // Each enemy hit takes 2 * 350 = 700 and far takes none; the landing sets flashTimer
            // to 6.
            assertEquals(700, target.maxHp - target.hp);
            assertEquals(700, near.maxHp - near.hp);
            assertEquals(0, far.maxHp - far.hp);
            assertEquals(6, ScreenLayout.flashTimer);
        });
    }

    @Test
    public void sellRefundsByKindAndLevel() {
        Phone.run(() -> {
            // Indexed as refund[kind - 20][level - 1]; for example, kind 20 at level 5 refunds
            // 110, as in PlayTest's sale.
            int[][] refund = { { 20, 50, 75, 95, 110 }, { 30, 60, 80, 100, 120 },
                    { 30, 60, 80, 100, 120 }, { 10, 15, 25, 40, 55 }, { 60, 100, 130, 150, 180 } };
            // The sale acts on the cursor cell, so the cursor, a lone tower and its tile are all
            // put at (3, 3), index 48.
            GameCanvas2.player.posX = 3;
            GameCanvas2.player.posY = 3;
            for (int kind = 20; kind <= 24; kind++) {
                for (int level = 1; level <= 5; level++) {
                    model().actors.addElement(tower(3, 3, kind, level));
                    GameCanvas2.layout.tiles[3 * 15 + 3] = (byte) kind;
                    model().money = 0;
                    SaveMenu.mode = 0;
                    // Mode 0 with fire sells.
                    GameCanvas.saveMenu.handleUpgradeKey(Phone.FIRE);
                    assertEquals(kind + " level " + level, refund[kind - 20][level - 1],
                            model().money);
                    assertTrue(model().actors.isEmpty());
                    assertEquals(-1, GameCanvas2.layout.tiles[3 * 15 + 3]);
                }
            }
        });
    }

    @Test
    public void eachLeakCostsExactlyOneLife() {
        Phone.run(() -> {
            // Covers every enemy kind from TYPE_A to TYPE_G.
            for (int kind = Hero.TYPE_A; kind <= Hero.TYPE_G; kind++) {
                int lives = GameCanvas2.player.lives;
                Hero e = new Hero((byte) kind);
                e.posX = 40; // (2, 18), one cell above the end (2, 19)
                e.posY = 296;
                e.setDirection(Hero.FACE_DOWN);
                model().enemies.addElement(e);
                // Twenty updates take each of these kinds from the row above into the end cell and
                // off the map.
                for (int f = 0; f < 20; f++) {
                    model().update();
                }
                assertTrue(model().enemies.isEmpty());
                assertEquals(lives - 1, GameCanvas2.player.lives);
            }
        });
    }

    @Test
    public void killCreditByKindPaysTenEach() {
        Phone.run(() -> {
            // Kill credit for each kind from TYPE_A to TYPE_H; money rises by 10 per credit.
            int[] credit = { 1, 1, 1, 2, 2, 2, 2, 3 };
            for (int kind = Hero.TYPE_A; kind <= Hero.TYPE_H; kind++) {
                Hero e = new Hero((byte) kind);
                e.kind = (byte) kind; // the constructor turns 0x39 into 0x36
                model().enemies.addElement(e);
                int kills = model().kills;
                int money = model().money;
                // The extra hit after hp reaches 0 must not count the kill twice.
                e.takeDamage(e.hp, 0);
                e.takeDamage(1, 0); // a second shot landing in the same frame
                model().update();
                assertTrue(model().enemies.isEmpty());
                assertEquals(credit[kind - Hero.TYPE_A], model().kills - kills);
                assertEquals(10 * credit[kind - Hero.TYPE_A], model().money - money);
            }
        });
    }

    @Test
    public void eachShotLandsOnlyWhenItsOwnFlightEnds() {
        Phone.run(() -> {
            Hero e = enemyAt(Hero.TYPE_A, 56, 104);
            e.addEffect(0, 0, 0, -1, 0, 0, 0, 10, 0); // just fired
            e.addEffect(0, 0, 0, -1, 0, 0, 0, 10, 4); // lands on the next frame
            // One update lands only the second shot, leaving the first in flight.
            e.updateCombatEffects(e.effects);
            assertEquals(1, e.effects.size());
            int first = e.maxHp - e.hp;
            assertTrue(first > 0);
            land(e);
            // The first shot, landed by land(), does the same damage again.
            assertEquals(2 * first, e.maxHp - e.hp);
        });
    }
}
