/**
 * The animation data Hero reads. An anim row is {state, heading, next state, frame ids...}
 * (Hero.followPath); a frames table maps a frame id to a row {sx, sy, w, h} of its sheet, drawn
 * with Renderer.draw. Towers idle in 0x09 facing up; enemies walk in 0x15, are slowed in 0x19 and
 * react to a hit in 0x26, on every heading. boxes hold 8 bytes a frame id (Hero.computeBox).
 */
public class EffectPlayer {
    /** Walk frame ids by heading 1-4: up, right (mirrored for left), down. */
    static final byte[][] HEADING_FRAMES = { { 0, 1 }, { 2, 3 }, { 4, 5 }, { 2, 3 } };

    public static short[][] anim20Level1 = towerAnim(0), anim20Level2 = towerAnim(2),
            anim20Level3 = towerAnim(4), anim20Level4 = towerAnim(6), anim20Level5 = towerAnim(8);
    public static short[][] anim21Level1 = anim20Level1, anim21Level2 = anim20Level2,
            anim21Level3 = anim20Level3, anim21Level4 = anim20Level4, anim21Level5 = anim20Level5;
    public static short[][] anim22Level1 = anim20Level1, anim22Level2 = anim20Level2,
            anim22Level3 = anim20Level3, anim22Level4 = anim20Level4, anim22Level5 = anim20Level5;
    public static short[][] anim23Level1 = anim20Level1, anim23Level2 = anim20Level2,
            anim23Level3 = anim20Level3, anim23Level4 = anim20Level4, anim23Level5 = anim20Level5;
    /** Kind 24 has a sheet of two frames for each level. */
    public static short[][] anim24Level1 = towerAnim(0), anim24Level2 = anim24Level1,
            anim24Level3 = anim24Level1, anim24Level4 = anim24Level1, anim24Level5 = anim24Level1;

    public static short[][] sheet20 = strip(10, 24, 24, 0), sheet21 = sheet20, sheet22 = sheet20,
            sheet23 = sheet20;
    public static byte[] frames20 = ids(10), frames21 = frames20, frames22 = frames20,
            frames23 = frames20;
    public static short[][] sheet24Level1 = strip(2, 24, 24, 0), sheet24Level2 = sheet24Level1,
            sheet24Level3 = sheet24Level1, sheet24Level4 = sheet24Level1,
            sheet24Level5 = sheet24Level1;
    public static byte[] frames24Level1 = ids(2), frames24Level2 = frames24Level1,
            frames24Level3 = frames24Level1, frames24Level4 = frames24Level1,
            frames24Level5 = frames24Level1;

    public static byte[][] anim50 = enemyAnim(), anim51 = anim50, anim52 = anim50,
            anim53 = anim50, anim54 = anim50, anim55 = anim50, anim56 = anim50, anim57 = anim50;
    /** Body box then weapon box of each of the six frame ids. */
    public static byte[] boxes50 = enemyBoxes(), boxes51 = boxes50, boxes52 = boxes50,
            boxes53 = boxes50, boxes54 = boxes50, boxes55 = boxes50, boxes56 = boxes50,
            boxes57 = boxes50;

    /** Enemy sheets: one 18 px row of six frames a kind in images 22-25. */
    public static byte[] walkFrames50 = ids(6), walkFrames51 = walkFrames50,
            walkFrames52 = walkFrames50, walkFrames53 = walkFrames50, walkFrames54 = walkFrames50,
            walkFrames55 = walkFrames50, walkFrames56 = walkFrames50, walkFrames57 = walkFrames50;
    public static byte[] slowFrames50 = walkFrames50, slowFrames51 = walkFrames50,
            slowFrames52 = walkFrames50, slowFrames53 = walkFrames50, slowFrames54 = walkFrames50,
            slowFrames55 = walkFrames50, slowFrames56 = walkFrames50, slowFrames57 = walkFrames50;
    public static short[][] walkSheet50 = strip(6, 18, 18, 0), walkSheet51 = strip(6, 18, 18, 18),
            walkSheet52 = strip(6, 18, 18, 36), walkSheet53 = strip(6, 18, 18, 54),
            walkSheet54 = strip(6, 18, 18, 72), walkSheet55 = strip(6, 18, 18, 90),
            walkSheet56 = strip(6, 18, 18, 108), walkSheet57 = strip(6, 18, 18, 126);
    public static short[][] slowSheet50 = walkSheet50, slowSheet51 = walkSheet51,
            slowSheet52 = walkSheet52, slowSheet53 = walkSheet53, slowSheet54 = walkSheet54,
            slowSheet55 = walkSheet55, slowSheet56 = walkSheet56, slowSheet57 = walkSheet57;

    public static short[][] stunSheet = strip(8, 16, 16, 0);
    public static byte[] stunFrames = ids(8);
    /** One trail frame for each of the twelve directions of Hero.angleToDirection. */
    public static short[][] trailSheet = strip(12, 8, 8, 0);
    public static byte[] trailFrames = ids(12);

    /** Loads the numbered art before play. */
    public static void load() {
        for (int n = 15; n <= 82; n++) {
            if (GameCanvas.class.getResourceAsStream("/img/" + n + ".png") != null) {
                Renderer.image(n);
            }
        }
    }

    static short[][] towerAnim(int first) {
        return new short[][] { { 0x09, Hero.FACE_UP, 0x09, (short) first, (short) first,
                (short) (first + 1), (short) (first + 1) } };
    }

    /** Walk rows loop; a slowed row lasts 16 frames and a hit reaction 2, then walking goes on. */
    static byte[][] enemyAnim() {
        byte[][] rows = new byte[12][];
        for (int d = 1; d <= 4; d++) {
            byte a = HEADING_FRAMES[d - 1][0];
            byte b = HEADING_FRAMES[d - 1][1];
            rows[d - 1] = new byte[] { 0x15, (byte) d, 0x15, a, a, b, b };
            byte[] slow = new byte[19];
            slow[0] = 0x19;
            slow[1] = (byte) d;
            slow[2] = 0x15;
            for (int i = 3; i < slow.length; i++) {
                slow[i] = i < 11 ? a : b;
            }
            rows[3 + d] = slow;
            rows[7 + d] = new byte[] { 0x26, (byte) d, 0x15, a, b };
        }
        return rows;
    }

    static byte[] enemyBoxes() {
        byte[] boxes = new byte[6 * 8];
        for (int i = 0; i < 6; i++) {
            System.arraycopy(new byte[] { -9, -18, 9, 0, -4, -14, 4, -4 }, 0, boxes, i * 8, 8);
        }
        return boxes;
    }

    /** n frames of w x h side by side at row y. */
    static short[][] strip(int n, int w, int h, int y) {
        short[][] rows = new short[n][];
        for (int i = 0; i < n; i++) {
            rows[i] = new short[] { (short) (i * w), (short) y, (short) w, (short) h };
        }
        return rows;
    }

    static byte[] ids(int n) {
        byte[] ids = new byte[n];
        for (int i = 0; i < n; i++) {
            ids[i] = (byte) i;
        }
        return ids;
    }
}
