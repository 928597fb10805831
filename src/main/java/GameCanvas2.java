import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The game model: the cursor, the map in play, the towers (actors), the enemies and their waves,
 * money, lives and kills. GameCanvas calls update and drawScene every frame of play.
 */
public class GameCanvas2 {
    /** The cursor (kind 0); its posX and posY count cells. */
    static Hero player;
    static ScreenLayout layout = new ScreenLayout();
    /** The map in play, 0-14. */
    static int mapIndex = 0;
    static int stageCode = 0;
    static byte stage = 0;
    static GameCanvas saveData;
    static Vector effectList = new Vector();
    static Random rnd = new Random();
    /** The waves of each level: one line a level, waves split by spaces, a digit an enemy. */
    static String[] waveLines;

    static final int SPAWN_GAP = 15;//同一波敌人出场间隔
    static final int WAVE_PAUSE = 60;//波次之间的间隔
    static final int KILL_REWARD = 10;//每个击杀获得的金钱
    static final int BLAST = 24;//导弹爆炸范围
    /** Frames between two shots, by tower kind 20-24 (23 gives no shot). */
    static final byte[] RELOAD = { 12, 16, 20, 0, 40 };
    /** The shot type of each tower kind: 0 plain, 2 slows, 1 heavy, 3 missile. */
    static final int[] SHOT = { 0, 2, 1, -1, 3 };

    public int tick;
    public int money;
    public int level;
    public int nextLevel;
    public boolean battleStarted;
    public int waveTimer;
    public GameCanvas guide;
    public Vector actors = new Vector();
    Vector enemies = new Vector();
    String[] waves;
    int spawned;
    public int kills;
    int paidKills;
    public boolean gameOver;
    public int stageLevel;
    public int cursorY;
    public int popupCount;
    public Object cache;
    int lastKey;

    public GameCanvas2() {
        new Hero(this);
        saveData = GameCanvas.instance;
        guide = GameCanvas.instance;
        player = new Hero((byte) 0);
        player.resetState(0);
    }

    public static void spawnEffect(int x, int y, byte type, int facing, int a, int b) {
        effectList.addElement(new int[] { x, y, type, facing, 0 });
    }

    /** One step of speed px from (x, y) toward (tx, ty), or the whole way when nearer. */
    public static int[] moveToward(int x, int y, int tx, int ty, int speed) {
        int dx = tx - x;
        int dy = ty - y;
        int dist = (int) Math.sqrt(dx * dx + dy * dy);
        if (dist <= speed) {
            return new int[] { dx, dy };
        }
        return new int[] { dx * speed / dist, dy * speed / dist };
    }

    /** min to max, both included. */
    public static int randomInt(int min, int max) {
        return min + rnd.nextInt(max - min + 1);
    }

    public int random(int n) {
        return rnd.nextInt(n);
    }

    /** One of eight 45-degree sectors, 1 to 8, counter-clockwise from the east. */
    public int bearingToDir(int angle) {
        return 1 + ((angle + 22) % 360) / 45;
    }

    /** Index in actors of the tower on cell (col, row), or -1. */
    public int findActorAt(int col, int row) {
        for (int i = 0; i < actors.size(); i++) {
            Hero a = (Hero) actors.elementAt(i);
            if (a.posX / ScreenLayout.tileW == col && a.posY / ScreenLayout.tileH == row) {
                return i;
            }
        }
        return -1;
    }

    public void handleKey(int key) {
        lastKey = key;
    }

    /** Each frame of the level-load screen; the first one sets up the level. */
    public void animateIntro(int frame) {
        if (frame == 0) {
            refresh(true);
        }
    }

    /**
     * Sets up level `level` on its map with the cursor at (3, 3) and the first wave waiting; with
     * clear, the towers are removed too. The battle waits for the guide on level 0 until the guide
     * is done.
     */
    public void refresh(boolean clear) {
        mapIndex = level;
        stageLevel = level / 5;
        layout.load(mapIndex);
        if (clear) {
            actors.removeAllElements();
        }
        enemies.removeAllElements();
        effectList.removeAllElements();
        if (waveLines == null) {
            waveLines = GameCanvas.splitLines(GameCanvas.loadText("waves.txt"), "\n");
        }
        // splitLines skips its first character, so the line is given after a space.
        waves = GameCanvas.splitLines(" " + waveLines[level], " ");
        player.resetState(0);
        player.wave = 1;
        spawned = 0;
        waveTimer = 0;
        kills = 0;
        paidKills = 0;
        gameOver = false;
        battleStarted = level != 0 || GameCanvas.guideSteps[3] == 2;
        ScreenLayout.flashTimer = 0;
    }

    public void update() {
        tick++;
        player.updateByState();
        for (int i = 0; i < actors.size(); i++) {
            ((Hero) actors.elementAt(i)).updateByState();
        }
        if (battleStarted) {
            spawnWaves();
        }
        for (int i = enemies.size() - 1; i >= 0; i--) {
            Hero e = (Hero) enemies.elementAt(i);
            if (e.state == 0x08) {//被消灭
                enemies.removeElementAt(i);
                continue;
            }
            e.updateByState();
            if (e.moveDir == 0) {//到达终点
                enemies.removeElementAt(i);
                player.lives--;
            }
        }
        money += (kills - paidKills) * KILL_REWARD;
        paidKills = kills;
        for (int i = 0; i < actors.size(); i++) {
            fire((Hero) actors.elementAt(i));
        }
        if (ScreenLayout.flashTimer > 0) {
            ScreenLayout.flashTimer--;
        }
        for (int i = effectList.size() - 1; i >= 0; i--) {
            if (++((int[]) effectList.elementAt(i))[4] > 6) {
                effectList.removeElementAt(i);
            }
        }
        if (player.lives <= 0) {
            gameOver = true;
            GameCanvas.setStatus(GameCanvas.STATE_8);
        } else if (player.wave == waves.length && spawned == waves[waves.length - 1].length()
                && enemies.isEmpty()) {
            GameCanvas.setStatus(GameCanvas.STATE_19);
        }
    }

    /** Each wave waits WAVE_PAUSE frames, then sends its enemies SPAWN_GAP frames apart. */
    void spawnWaves() {
        waveTimer++;
        String wave = waves[player.wave - 1];
        if (spawned < wave.length()) {
            if (waveTimer >= WAVE_PAUSE && (waveTimer - WAVE_PAUSE) % SPAWN_GAP == 0) {
                enemies.addElement(new Hero((byte) (Hero.TYPE_A + wave.charAt(spawned) - '0')));
                spawned++;
            }
        } else if (enemies.isEmpty() && player.wave < waves.length) {
            player.wave++;
            spawned = 0;
            waveTimer = 0;
        }
    }

    static int centreX(Hero tower) {
        return tower.drawX + tower.drawWidth;
    }

    static int centreY(Hero tower) {
        return tower.drawY + Hero.rangeShapes[tower.shapeIndex][3] / 2;
    }

    /** True when (x, y) lies inside the tower's range circle (Hero.rangeShapes). */
    static boolean inRange(Hero tower, int x, int y) {
        int r = Hero.rangeShapes[tower.shapeIndex][2];
        int dx = x - centreX(tower);
        int dy = y - centreY(tower);
        return dx * dx + dy * dy <= r * r;
    }

    /** The tower's damage, raised by every command plane (23) whose range holds it. */
    int damageOf(Hero tower) {
        int damage = tower.damage;
        for (int i = 0; i < actors.size(); i++) {
            Hero plane = (Hero) actors.elementAt(i);
            if (plane.kind == 23 && plane != tower && inRange(plane, centreX(tower), centreY(tower))) {
                damage += plane.damage;
            }
        }
        return damage;
    }

    /** A loaded tower shoots the first enemy in its range; a missile hits all around its landing. */
    void fire(Hero tower) {
        int shot = SHOT[tower.kind - 20];
        if (shot < 0 || tower.cooldown > 0) {
            return;
        }
        for (int i = 0; i < enemies.size(); i++) {
            Hero target = (Hero) enemies.elementAt(i);
            if (target.state == 0x08 || !inRange(tower, target.posX, target.posY)) {
                continue;
            }
            int x = centreX(tower);
            int y = centreY(tower);
            if (shot == 3) {
                int delay = target.estimateSteps(x, target.posX);
                int[] land = target.predictPosition(4 + delay);
                for (int j = 0; j < enemies.size(); j++) {
                    Hero e = (Hero) enemies.elementAt(j);
                    int[] at = e.predictPosition(4 + delay);
                    if (e.state != 0x08 && e.isWithin(at[0], land[0], BLAST)
                            && e.isWithin(at[1], land[1], BLAST)) {
                        e.addEffect(x, y, shot, -1, 0, 0, delay, damageOf(tower), 0);
                        int[] effect = (int[]) e.effects.lastElement();
                        effect[9] = at[0];
                        effect[10] = at[1];
                    }
                }
            } else {
                target.addEffect(x, y, shot, -1, 0, 0, 0, damageOf(tower), 0);
            }
            tower.cooldown = RELOAD[tower.kind - 20];
            return;
        }
    }

    /** The map, the towers, the enemies, the effects and the money, lives and wave. */
    public void drawScene(Graphics g, boolean withCursor) {
        Renderer.drawRect((byte) 1, 0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT, true,
                20, 0x3A6B35, -2);
        for (int i = 0; i < layout.tiles.length; i++) {
            if (layout.tiles[i] >= 0 && layout.tiles[i] <= 4) {
                Renderer.drawRect((byte) 1, i % ScreenLayout.mapSize[0] * ScreenLayout.tileW,
                        i / ScreenLayout.mapSize[0] * ScreenLayout.tileH, ScreenLayout.tileW,
                        ScreenLayout.tileH, true, 20, layout.tiles[i] == 0 ? 0x5A1010 : 0xA07840,
                        -1);
            }
        }
        for (int i = 0; i < actors.size(); i++) {
            ((Hero) actors.elementAt(i)).renderSelf();
        }
        for (int i = 0; i < enemies.size(); i++) {
            ((Hero) enemies.elementAt(i)).renderSelf();
        }
        for (int i = 0; i < effectList.size(); i++) {
            int[] e = (int[]) effectList.elementAt(i);
            Renderer.drawShape((byte) 2, e[0], e[1], 4 + e[4] * 2, 4 + e[4] * 2, 0, 360, true, 3,
                    e[2] == 8 || e[2] == 40 ? 0xFF8000 : 0xFFFF00, e[1]);
        }
        if (ScreenLayout.flashTimer % 2 == 1) {
            Renderer.drawRect((byte) 1, 0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT,
                    false, 20, 0xFFFFFF, 999);
        }
        if (withCursor) {
            player.renderSelf();
        }
        Renderer.drawText((byte) 4, "\u91D1\u94B1:" + money + " \u751F\u547D:" + player.lives
                + " \u6CE2\u6B21:" + player.wave + "/" + waves.length, 2, 2,
                Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 1100);
    }
}
