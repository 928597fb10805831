/*
 * Runs one board piece that plays one of three parts picked by its kind: a keyboard cursor
 * (KIND_CURSOR) that moves over map cells, a tower of kind 20 to 24 placed on a cell with a range
 * shape, or a walker of kind TYPE_A to TYPE_H that follows the tile directions from a per-map
 * start cell. Each tick, updateByState applies the pending state, then followPath picks a frame
 * row by state and moveDir, moves the walker through slideBy and chains to the row's follow-up
 * state. renderSelf then refreshes the boxes, resolves shots in effects through takeDamage, and
 * draws by kind and state. The static game, startCol and startRow are shared by every instance.
 */
import java.util.Vector;

public final class Hero extends Actor {
    /**
     * The kind resetState assigns. For it, updateByState and handleKey treat posX and posY as cell
     * indices clamped to the map, and renderSelf draws a cell marker instead of a sprite.
     */
    public static final byte KIND_CURSOR = 0x0;
    /**
     * 0x14 to 0x18 equal the tower kinds 20 to 24 that the three-argument constructor and
     * renderSelf switch on. STATE_WALK (0x15) is the moving state, handled by advanceFrame and
     * both followPath overloads.
     */
    public static final byte STATE_ATTACK_A = 0x14;
    public static final byte STATE_WALK = 0x15;
    public static final byte STATE_ATTACK_C = 0x16;
    public static final byte STATE_ATTACK_D = 0x17;
    public static final byte STATE_ATTACK_E = 0x18;

    /**
     * The walker kinds 50 to 57 pick the anim50 to anim57 tables in updateByState, the boxes50 to
     * boxes57 data in loadSprites, maxHp in setBaseStats and step size in setStepSize. Kinds below
     * TYPE_A start in 0x09 in the kind constructor.
     */
    public static final byte TYPE_A = 0x32;
    public static final byte TYPE_B = 0x33;
    public static final byte TYPE_C = 0x34;
    public static final byte TYPE_D = 0x35;
    public static final byte TYPE_E = 0x36;
    public static final byte TYPE_F = 0x37;
    public static final byte TYPE_G = 0x38;
    public static final byte TYPE_H = 0x39;
    /**
     * Pixels slideBy moves per followPath call in STATE_WALK and 0x26, halved by integer division
     * in 0x19. setStepSize replaces the default 4, so TYPE_D (2) moves 1 pixel per call while in
     * 0x19.
     */
    public byte stepX = 4;
    public byte stepY = 4;

    /**
     * Shared by every Hero and set only by the GameCanvas2 constructor. The kind constructor reads
     * game.stageLevel through it, so that constructor must run first; kills, findActorAt, gameOver
     * and cursorY are also reached through it.
     */
    public static GameCanvas2 game;

    /**
     * Static, so resetState setting it to true affects every instance at once.
     */
    public static boolean introShown = true;

    public byte direction;//朝向
    public short nextState;//下一个状态
    public byte sideState;//侧身状态

    /**
     * Ticks left in the hit window. takeDamage sets it to 8 and applyHit to 15; applyHit only
     * subtracts hp while it is 0, and drawHpBar draws the bar only while it is above 0.
     */
    public byte cooldown;

    boolean paused = false;//暂停
    /**
     * Frame id taken from the animation row; loadSprites uses it as an index into 8-byte box
     * records, and a value of -1 makes renderSelf return before drawing anything.
     */
    short currentFrame; //当前帧数

    /**
     * Start cell of the most recent kind construction, turned into the pixel centre of that cell
     * by the constructor.
     */
    static int startCol = 0;
    static int startRow = 0;

    /**
     * Cleared by takeDamage on every hit and set again by updateAutoTarget while a left or right
     * key flag is held.
     */
    boolean attackReady = true;//攻击按钮
    boolean needsRedraw = false;
    boolean blocked;//是否被阻挡；

    boolean dead = false;
    /**
     * Destination for the STATE_WALK branch of advanceFrame, which steps towards it through
     * moveTowards at 6 pixels per axis.
     */
    int targetX;

    /**
     * Written by updateSpeedBucket from frame: 4 for frames 0-4, 9 for 5-9, 20 after that.
     */
    public byte speedBucket;
    int targetY;
    /**
     * These three arrays are cleared to null at the start of both advanceFrame and updateByState;
     * only advanceFrame fills frameSeq and extraFrames.
     */
    byte[] overlayFrames = null;
    byte[] extraFrames = null;
    byte[] frameSeq = null;
    int prevX,prevY;

    /**
     * Boxes as {x offset, y, width, height} relative to posX and posY, built by computeBox.
     * loadSprites fills them only for the walker kinds, so drawBoxes needs loadSprites to have run
     * on a walker first, since other kinds leave them null.
     */
    int[] bodyBox = null;
    int[] weaponBox = null;

    int bonusScore;
    int fatigue;
    int delayTicks;
    /**
     * rage grows by rageGain in raiseRage and is capped at 24 there.
     */
    int hitCount, missCount, comboCount, rage;
    int rageGain = 4;      // 每次获得的怒气
    int lastAttackId = -2;
    /**
     * While above 0, slideBy refuses to move and renderSelf draws the stun icon instead of the
     * sprite, counting this down once per render call.
     */
    int stunTimer = 0;
    int stunDuration = 20;   // 眩晕时长（帧）


    /**
     * Each row is passed whole to Renderer.drawClip. Index 2 is the width of one half of the drawn
     * shape and index 3 its height, as the tower constructor, drawRange and drawIfOnCell use them.
     */
    static int[][] rangeShapes = {
            {2, 2, 40, 78},
            {2, 83, 62, 122},
            {69, 4, 155, 311},
    };

    /**
     * Vertical offset added to tower and trail draw positions; followPath resets it to 0 in every
     * moving state.
     */
    int attackOffsetY;
    /**
     * Row of rangeShapes for this tower, chosen from kind in the three-argument constructor.
     */
    int shapeIndex;
    /**
     * Top-left corner for the tower's range shape, computed once in the three-argument constructor
     * from its cell.
     */
    int drawX;
    int drawY;
    int drawWidth;
    int waitCount = 0;
    final byte walkSpeed = 4;
    final byte runSpeed = 9;
    final byte rangeLimit = 20;
    boolean wasHit = false;
    int previousDirection;
    boolean grounded = false;
    int targetIndex = -1;
    int burstCount;
    boolean onLadder;
    /**
     * Replaced by a random value between 15 and 25 in loadFromSpawn.
     */
    int moveSpeed = 20;
    int frameTimer;
    /**
     * Holds int[11] shot records from addEffect: [0],[1] position, [2] type, [3] direction, [6]
     * delay, [7] damage, [8] age, [9],[10] end position. Both update loops walk it from the end so
     * removeElementAt does not skip the next record.
     */
    Vector effects = new Vector();
    public static final byte SIDE_NONE = 0x0;
    public static final byte SIDE_LEFT = 0x1;
    public static final byte SIDE_RIGHT = 0x2;
    /**
     * moveDir codes: 0 none, 1 up, 2 right, 3 down. Left has no constant and is written as 4
     * throughout, and moveDir == 4 also mirrors tower sprites in renderSelf.
     */
    public static final byte FACE_NONE = 0x0;

    public static final byte FACE_UP = 0x1;
    public static final byte FACE_RIGHT = 0x2;
    public static final byte FACE_DOWN = 0x3;
    /**
     * drawLabel is called at posX - LABEL_OFFSET_X and posY + 2.
     */
    static final int LABEL_OFFSET_X = 12;
    static final int LABEL_OFFSET_Y = 10;
    int bonusSlot;

    /**
     * Sets only the shared static game; the instance keeps its field defaults.
     */
    public Hero(GameCanvas2 model) {

        game = model;

    }

    /**
     * TYPE_H is turned into TYPE_E before anything else, so a hero built here never keeps TYPE_H
     * and gets TYPE_E's path table, hp and step size.
     */
    public Hero(byte kind) {
        if (kind == TYPE_H) {
            kind = TYPE_E;
        }
        this.kind = kind;

        // startCol and startRow are static, so a map with no case keeps the cells from the
        // previous construction.
        switch (GameCanvas2.mapIndex) {
            case 0:
                // Every map whose start cell is in column 0 faces right and every one starting in
                // row 0 faces down, so the first step points away from that edge. A map without a
                // case also leaves moveDir as it was.
                setDirection(FACE_RIGHT);
                startCol = 0;
                startRow = 3;
                break;
            case 1:
                setDirection(FACE_DOWN);
                startCol = 2;
                startRow = 0;
                break;
            case 2:
                setDirection(FACE_RIGHT);
                startCol = 0;
                startRow = 2;
                break;
            case 3:
                setDirection(FACE_DOWN);
                startCol = 2;
                startRow = 0;
                break;
            case 4:
                setDirection(FACE_RIGHT);
                startCol = 0;
                startRow = 3;
                break;
            case 5:
                setDirection(FACE_DOWN);
                startCol = 1;
                startRow = 0;
                break;
            case 6:
                setDirection(FACE_RIGHT);
                startCol = 0;
                startRow = 2;
                break;
            case 7:
                setDirection(FACE_DOWN);
                startCol = 2;
                startRow = 0;
                break;
            case 8:
                setDirection(FACE_DOWN);
                startCol = 2;
                startRow = 0;
                break;
            case 9:
                setDirection(FACE_DOWN);
                startCol = 3;
                startRow = 0;
                break;
            case 10:
                setDirection(FACE_DOWN);
                startCol = 3;
                startRow = 0;
                break;
            case 11:
                setDirection(FACE_RIGHT);
                startCol = 0;
                startRow = 11;
                break;
            case 12:
                setDirection(FACE_RIGHT);
                startCol = 0;
                startRow = 2;
                break;
            case 13:
                setDirection(FACE_DOWN);
                startCol = 3;
                startRow = 0;
                break;
            case 14:
                setDirection(FACE_RIGHT);
                startCol = 0;
                startRow = 3;
                break;
            default:
                break;
        }

        // Centre of the start cell in pixels: with a tile width of 32, column 2 gives 2 * 32 + 16
        // = 80. slideBy only snaps and turns at cell centres, so starting there keeps the walker
        // on the centre line.
        posX = startCol * ScreenLayout.tileW + ScreenLayout.tileW / 2;
        posY = startRow * ScreenLayout.tileH + ScreenLayout.tileH / 2;

        // Kinds below TYPE_A start in 0x09. The typed kinds start in STATE_WALK (0x15), which
        // followPath moves a full step per frame.
        if (kind < TYPE_A) {
            setStateId((short) 0x09);
        } else {
            setStateId(STATE_WALK);
        }

        // Max hp comes from kind and the stage level, while step size depends on kind alone;
        // setStepSize ignores its level argument.
        setBaseStats(kind, game.stageLevel);
        setStepSize(kind, game.stageLevel);
    }


    /**
     * A tower: kind also picks shapeIndex. Kinds other than 0x14-0x18 keep shapeIndex 0.
     */
    public Hero(int col, int row, byte kind) {
        this.kind = kind;
        // Unlike a walker, the tower's y sits 5 pixels above the bottom of its cell: row 2 with a
        // tile height of 32 gives 64 + 27 = 91.
        posX = col * ScreenLayout.tileW + ScreenLayout.tileW / 2;
        posY = row * ScreenLayout.tileH + ScreenLayout.tileH - 5;
        setStateId((short) 0x09);
        setDirection(FACE_UP);

        switch (kind) {
            case 0x14:
                shapeIndex = 0;
                break;
            case 0x15:
                shapeIndex = 1;
                break;
            case 0x16:
                shapeIndex = 0;
                break;
            case 0x17:
                shapeIndex = 1;
                break;
            case 0x18:
                shapeIndex = 2;
                break;
        }


        // The shape is drawn as two halves of width rangeShapes[..][2] that meet at the cell
        // centre. This is the left half's start; the mirrored half goes at x + width. Example:
        // shape 0 (width 40) in col 1 with a tile width of 32 has its centre at 48, so drawX is 8.
        drawX = col * ScreenLayout.tileW + ScreenLayout.tileW / 2
                - rangeShapes[shapeIndex][2];
        // Centres the shape vertically on the cell: shape 2 is 311 high, so drawY is the cell
        // centre minus 155.
        drawY = row * ScreenLayout.tileH + ScreenLayout.tileH / 2
                - rangeShapes[shapeIndex][3] / 2;
        drawWidth = rangeShapes[shapeIndex][2];


        // level is not assigned in this constructor, so damage uses whatever level the Actor part
        // already holds; applyUpgrade recomputes it after level changes.
        setDamage(kind, level);
    }

    /**
     * Order matters: spawnY, renderX and renderY take the current position before posX/posY are
     * forced to 3,3. hp and energy end at their maxima on every map. The argument is not read.
     */
    public void resetState(int ignored) {

        nextState = STATE_WALK;
        state = STATE_WALK;
        frame = 0;
        cooldown = 0;
        wasHit = false;

        kind = KIND_CURSOR;
        introShown = true;

        maxHp = 20;
        maxEnergy = 240;
        damage = 60;
        // The map check only chooses when hp and energy are filled before the unconditional fill
        // further down.
        if (GameCanvas2.mapIndex != 0) {
            if (GameCanvas2.mapIndex == 23) {
                hp = maxHp;
                energy = maxEnergy;
            }
        } else {
            hp = maxHp;
            energy = maxEnergy;

        }
        spawnY = (short) posY;
        paused = false;
        renderX = posX;
        renderY = posY;
        hp = maxHp;
        energy = maxEnergy;
        moveDir = 0;

        // For the cursor kind these are cell indices, not pixels: updateByState clamps them to
        // mapSize - 1 and renderSelf multiplies them by the tile size, so this puts the cursor on
        // cell (3, 3).
        posX = 3;
        posY = 3;

    }

    /**
     * Acts only in states 0x0F, 0x07, 0x1D and 0x11. A hero marked wasHit goes to 0x08 with hp
     * zeroed; otherwise it returns to 0x09 and spawns two type-1 effects 10 pixels below posY, one
     * on each side, at offsets -24 and 8 when facing left or -28 and 3 otherwise.
     */
    private void spawnSwing() {
        needsRedraw = false;
        if (state == 0x0F || state == 0x07 || state == 0x1D || state == 0x11) {
            if (wasHit) {
                setStateId((short) 0x08);
                hp = 0;
            } else {
                setStateId((short) 0x09);
                GameCanvas2.spawnEffect(posX + (facingLeft ? -24 : -28), posY + 10, (byte) 1, 0, 0, 0);

                GameCanvas2.spawnEffect(posX + (facingLeft ? 8 : 3), posY + 10, (byte) 1, 1, 0, 0);

            }
        }

    }

    /**
     * Moves along moveDir only, so dx is ignored when going up or down and dy when going sideways.
     * A step that would reach or cross the current cell's centre line from before it snaps onto
     * that line, takes the cell's tile byte as the new moveDir and ends the call without moving
     * further. Example with a tile width of 32 in row 2 (centre 80): moving up from 82 by -4 would
     * give 78, so posY becomes 80 and turns; the next call starts at 80, fails the strict check
     * and moves on to 76.
     */
    public void slideBy(int dx, int dy) {
        if (stunTimer > 0) return;
        int moved = 0;
        int cellIdx = GameCanvas2.layout.cellIndex(posX, posY);
        // Read before moving, so the new direction comes from the cell the walker is in when it
        // reaches the centre. A tile byte of 0 makes moveDir 0, and then no case here moves it.
        byte cellTile = GameCanvas2.layout.tiles[cellIdx];

        int row = cellIdx / ScreenLayout.mapSize[0];
        int col = cellIdx % ScreenLayout.mapSize[0];
        // 越过格子中心时对齐到中心并按格子方向转向
        switch (moveDir) {
            case FACE_UP:
                if (posY + dy <= row * ScreenLayout.tileW + ScreenLayout.tileW / 2) {
                    if (posY > row * ScreenLayout.tileW + ScreenLayout.tileW / 2) {
                        posY = row * ScreenLayout.tileW + ScreenLayout.tileW / 2;
                        setDirection(cellTile);
                        return;
                    }
                }
                posY += dy;
                break;
            case FACE_RIGHT:
                if (posX + dx >= col * ScreenLayout.tileW + ScreenLayout.tileW / 2) {
                    if (posX < col * ScreenLayout.tileW + ScreenLayout.tileW / 2) {
                        posX = col * ScreenLayout.tileW + ScreenLayout.tileW / 2;
                        setDirection(cellTile);
                        return;
                    }
                }
                posX += dx;
                break;
            case FACE_DOWN:
                // This branch reads the tile again after snapping instead of using cellTile; the
                // snap stays inside the same cell, so it reads the same tile.
                if (posY + dy >= row * ScreenLayout.tileW + ScreenLayout.tileW / 2) {
                    if (posY < row * ScreenLayout.tileW + ScreenLayout.tileW / 2) {
                        posY = row * ScreenLayout.tileW + ScreenLayout.tileW / 2;
                        setDirection(GameCanvas2.layout.tiles[GameCanvas2.layout.cellIndex(posX, posY)]);
                        return;
                    }
                }
                posY += dy;
                break;
            case 0x04:
                if (posX + dx <= col * ScreenLayout.tileW + ScreenLayout.tileW / 2) {
                    if (posX > col * ScreenLayout.tileW + ScreenLayout.tileW / 2) {
                        posX = col * ScreenLayout.tileW + ScreenLayout.tileW / 2;
                        setDirection(cellTile);
                        return;
                    }
                }
                posX += dx;
                break;
        }
    }

    /**
     * Alternative to followPath driven by built-in frame sequences. Only 0x09 and STATE_WALK
     * animate; any other state just copies the position into renderX and renderY, which are zeroed
     * first so the final += gives posX and posY exactly.
     */
    public void advanceFrame() {

        overlayFrames = null;
        extraFrames = null;
        frameSeq = null;
        renderX = 0;
        renderY = 0;
        switch (state) {
            case 0x09:
                // Eight entries with each frame doubled, so the pose changes every second call and
                // frame wraps back to 0 after the eighth.
                frameSeq = new byte[]{0, 0, 1, 1, 0, 0, 2, 2};
                currentFrame = frameSeq[frame];
                if (++frame == frameSeq.length) {
                    frame = 0;
                }
                break;
            case STATE_WALK:
                frameSeq = new byte[]{4, 5, 6, 7, 8, 9, 10, 11};
                currentFrame = frameSeq[frame];
                extraFrames = new byte[]{
                        0, -2, 0, 0, 0, -2, 0, 0};
                // moveTowards also increments frame whenever it has not arrived, so in this state
                // frame moves two per call and visits 0, 2, 4, 6; the >= test below catches the
                // step past the end that an odd starting frame would make.
                if (moveTowards(this, targetX, targetY, 6, 6)) {
                    frame = 0;
                    state = 0x09;
                }
                if (++frame >= frameSeq.length) {
                    frame = 0;
                }
                break;
        }
        renderX += posX;
        renderY += posY;
    }

    /**
     * Moves each axis by at most sx or sy towards the target and snaps once within one step.
     * Example: posX 100, tx 110, sx 6 gives 106, then 110 because 4 is not more than 6. Returns
     * true on arrival on both axes, or once frame, which only grows while not arrived, reaches 30.
     */
    public static boolean moveTowards(Hero hero, int tx, int ty, int sx, int sy) {
        if (Math.abs(hero.posX - tx) > sx) {
            if (hero.posX < tx) {
                hero.posX += sx;
            } else {
                hero.posX -= sx;
            }
        } else {
            hero.posX = tx;
        }
        if (Math.abs(hero.posY - ty) > sy) {
            if (hero.posY < ty) {
                hero.posY += sy;
            } else {
                hero.posY -= sy;
            }
        } else {
            hero.posY = ty;
        }
        if (hero.posX == tx && hero.posY == ty) {
            return true;
        }

        if (++hero.frame >= 30) {
            return true;
        }
        return false;
    }

    public void updateByState() {
        overlayFrames = null;
        extraFrames = null;
        frameSeq = null;
        renderX = 0;
        renderY = 0;
        // A state requested through nextState starts here with frame 0. setStateId changes both
        // fields at once, so it never triggers this reset again.
        if (nextState != state) {
            frame = 0;
            state = nextState;
        }
        // cooldown is also decremented in drawHpBar.
        if (cooldown > 0) {
            cooldown--;
        }

        switch (kind) {
            case KIND_CURSOR:
                // The cursor moves one cell on every even frame only, so a held direction advances
                // it every second tick.
                switch (moveDir) {
                    case FACE_UP:
                        if (frame % 2 == 0) posY--;
                        break;
                    case FACE_RIGHT:
                        if (frame % 2 == 0) posX++;
                        break;
                    case FACE_DOWN:
                        if (frame % 2 == 0) posY++;
                        break;
                    case 0x04:
                        if (frame % 2 == 0) posX--;
                        break;
                }

                frame++;
                // Clamps to 0 .. mapSize - 1 on each axis: the cursor counts cells here, so the
                // upper bound is the last cell index, not a pixel.
                this.posX = Math.max(0, posX);
                this.posX = Math.min(posX, GameCanvas2.layout.mapSize[0] - 1);
                this.posY = Math.max(0, posY);
                this.posY = Math.min(posY, GameCanvas2.layout.mapSize[1] - 1);
                break;
            case 20:
                // Tower tables are picked by level 1 to 5; any other level skips followPath and
                // leaves renderX and renderY at 0.
                switch (level) {
                    case 0x01:
                        followPath(EffectPlayer.anim20Level1);
                        // renderY was zeroed at the top of this method, so it ends as posY +
                        // offsetY, while renderX is set straight to posX.
                        renderY += posY + offsetY;
                        renderX = posX;
                        break;
                    case 0x02:
                        followPath(EffectPlayer.anim20Level2);
                        renderY += posY + offsetY;
                        renderX = posX;
                        break;
                    case 0x03:
                        followPath(EffectPlayer.anim20Level3);
                        renderY += posY + offsetY;
                        renderX = posX;
                        break;
                    case 0x04:
                        followPath(EffectPlayer.anim20Level4);
                        renderY += posY + offsetY;
                        renderX = posX;
                        break;
                    case 0x05:
                        followPath(EffectPlayer.anim20Level5);
                        renderY += posY + offsetY;
                        renderX = posX;
                        break;
                }
                break;
            case 21:
                switch (level) {
                    case 0x01:
                        followPath(EffectPlayer.anim21Level1);
                        renderY += posY + offsetY;
                        renderX = posX;
                        break;
                    case 0x02:
                        followPath(EffectPlayer.anim21Level2);
                        renderY += posY + offsetY;
                        renderX = posX;
                        break;
                    case 0x03:
                        followPath(EffectPlayer.anim21Level3);
                        renderY += posY + offsetY;
                        renderX = posX;
                        break;
                    case 0x04:
                        followPath(EffectPlayer.anim21Level4);
                        renderY += posY + offsetY;
                        renderX = posX;
                        break;
                    case 0x05:
                        followPath(EffectPlayer.anim21Level5);
                        renderY += posY + offsetY;
                        renderX = posX;
                        break;
                }
                break;
            case 22:
                switch (level) {
                    case 0x01:
                        followPath(EffectPlayer.anim22Level1);
                        renderY += posY + offsetY;
                        renderX = posX;
                        break;
                    case 0x02:
                        followPath(EffectPlayer.anim22Level2);
                        renderY += posY + offsetY;
                        renderX = posX;
                        break;
                    case 0x03:
                        followPath(EffectPlayer.anim22Level3);
                        renderY += posY + offsetY;
                        renderX = posX;
                        break;
                    case 0x04:
                        followPath(EffectPlayer.anim22Level4);
                        renderY += posY + offsetY;
                        renderX = posX;
                        break;
                    case 0x05:
                        followPath(EffectPlayer.anim22Level5);
                        renderY += posY + offsetY;
                        renderX = posX;
                        break;
                }
                break;
            case 23:
                switch (level) {
                    case 0x01:
                        followPath(EffectPlayer.anim23Level1);
                        renderY += posY + offsetY;
                        renderX = posX;
                        break;
                    case 0x02:
                        followPath(EffectPlayer.anim23Level2);
                        renderY += posY + offsetY;
                        renderX = posX;
                        break;
                    case 0x03:
                        followPath(EffectPlayer.anim23Level3);
                        renderY += posY + offsetY;
                        renderX = posX;
                        break;
                    case 0x04:
                        followPath(EffectPlayer.anim23Level4);
                        renderY += posY + offsetY;
                        renderX = posX;
                        break;
                    case 0x05:
                        followPath(EffectPlayer.anim23Level5);
                        renderY += posY + offsetY;
                        renderX = posX;
                        break;
                }
                break;
            case 24:
                switch (level) {
                    case 0x01:
                        followPath(EffectPlayer.anim24Level1);
                        renderY += posY + offsetY;
                        renderX = posX;
                        break;
                    case 0x02:
                        followPath(EffectPlayer.anim24Level2);
                        renderY += posY + offsetY;
                        renderX = posX;
                        break;
                    case 0x03:
                        followPath(EffectPlayer.anim24Level3);
                        renderY += posY + offsetY;
                        renderX = posX;
                        break;
                    case 0x04:
                        followPath(EffectPlayer.anim24Level4);
                        renderY += posY + offsetY;
                        renderX = posX;
                        break;
                    case 0x05:
                        followPath(EffectPlayer.anim24Level5);
                        renderY += posY + offsetY;
                        renderX = posX;
                        break;
                }
                break;

            // Walkers use one table per kind regardless of level. followPath moves them in the
            // moving states, so this call both animates and advances them along the path.
            case TYPE_A:
                followPath(EffectPlayer.anim50);
                renderY += posY + offsetY;
                renderX = posX;
                break;
            case TYPE_B:
                followPath(EffectPlayer.anim51);
                renderY += posY + offsetY;
                renderX = posX;
                break;
            case TYPE_C:
                followPath(EffectPlayer.anim52);
                renderY += posY + offsetY;
                renderX = posX;
                break;
            case TYPE_D:
                followPath(EffectPlayer.anim53);
                renderY += posY + offsetY;
                renderX = posX;
                break;
            case TYPE_E:
                followPath(EffectPlayer.anim54);
                renderY += posY + offsetY;
                renderX = posX;
                break;
            case TYPE_F:
                followPath(EffectPlayer.anim55);
                renderY += posY + offsetY;
                renderX = posX;
                break;
            case TYPE_G:
                followPath(EffectPlayer.anim56);
                renderY += posY + offsetY;
                renderX = posX;
                break;
            case TYPE_H:
                followPath(EffectPlayer.anim57);
                renderY += posY + offsetY;
                renderX = posX;
                break;
        }
        // Runs after movement so shots steer towards the position reached this tick.
        updateEffects(effects);
    }

    /**
     * Only the walker kinds change anything here; the cursor and towers keep their sizes and leave
     * bodyBox and weaponBox as they were. Every walker uses 18 by 18 frames, hit width 30 and
     * heightOffset 20, which also sets how far above posY shots aim and effects spawn.
     */
    public void loadSprites() {
        switch (kind) {
            case TYPE_A:
                frameW = 18;
                frameH = 18;

                hitWidth = 30;
                hitDepth = 8;
                offsetY = 0;

                shiftX = 0;
                heightOffset = 20;
                // The flag !facingLeft flips the box to the left of posX when the walker faces
                // left; computeBox reads the second 4-byte half of the frame's record for bodyBox
                // and the first half for weaponBox.
                bodyBox = computeBox(EffectPlayer.boxes50, currentFrame, true, !facingLeft);
                weaponBox = computeBox(EffectPlayer.boxes50, currentFrame, false, !facingLeft);
                break;
            case TYPE_B:
                frameW = 18;
                frameH = 18;

                hitWidth = 30;
                hitDepth = 8;
                offsetY = 0;

                shiftX = 0;
                heightOffset = 20;
                bodyBox = computeBox(EffectPlayer.boxes51, currentFrame, true, !facingLeft);
                weaponBox = computeBox(EffectPlayer.boxes51, currentFrame, false, !facingLeft);
                break;
            case TYPE_C:
                frameW = 18;
                frameH = 18;

                hitWidth = 30;
                hitDepth = 8;
                offsetY = 0;

                shiftX = 0;
                heightOffset = 20;
                bodyBox = computeBox(EffectPlayer.boxes52, currentFrame, true, !facingLeft);
                weaponBox = computeBox(EffectPlayer.boxes52, currentFrame, false, !facingLeft);
                break;
            case TYPE_D:
                frameW = 18;
                frameH = 18;

                hitWidth = 30;
                hitDepth = 8;
                offsetY = 0;

                shiftX = 0;
                heightOffset = 20;
                bodyBox = computeBox(EffectPlayer.boxes53, currentFrame, true, !facingLeft);
                weaponBox = computeBox(EffectPlayer.boxes53, currentFrame, false, !facingLeft);
                break;
            case TYPE_E:
                frameW = 18;
                frameH = 18;

                hitWidth = 30;
                hitDepth = 8;
                offsetY = 0;

                shiftX = 0;
                heightOffset = 20;
                bodyBox = computeBox(EffectPlayer.boxes54, currentFrame, true, !facingLeft);
                weaponBox = computeBox(EffectPlayer.boxes54, currentFrame, false, !facingLeft);
                break;
            case TYPE_F:
                frameW = 18;
                frameH = 18;

                hitWidth = 30;
                hitDepth = 8;
                offsetY = 0;

                shiftX = 0;
                heightOffset = 20;
                bodyBox = computeBox(EffectPlayer.boxes55, currentFrame, true, !facingLeft);
                weaponBox = computeBox(EffectPlayer.boxes55, currentFrame, false, !facingLeft);
                break;
            case TYPE_G:
                frameW = 18;
                frameH = 18;

                hitWidth = 30;
                hitDepth = 8;
                offsetY = 0;

                shiftX = 0;
                heightOffset = 20;
                bodyBox = computeBox(EffectPlayer.boxes56, currentFrame, true, !facingLeft);
                weaponBox = computeBox(EffectPlayer.boxes56, currentFrame, false, !facingLeft);
                break;
            case TYPE_H:
                frameW = 18;
                frameH = 18;

                hitWidth = 30;
                hitDepth = 8;
                offsetY = 0;

                shiftX = 0;
                heightOffset = 20;
                bodyBox = computeBox(EffectPlayer.boxes57, currentFrame, true, !facingLeft);
                weaponBox = computeBox(EffectPlayer.boxes57, currentFrame, false, !facingLeft);
                break;

        }


    }

    /**
     * Rows are laid out as {state, direction, next state, frame ids...}: findShortRowPair matches
     * the first two, frame indexes from position 3, and the row holds length - 3 frames. If no row
     * matches the current state and moveDir, nothing moves or animates.
     */
    public void followPath(short[][] table) {
        int row = findShortRowPair(state, moveDir, table);
        if (row == -1) {
            return;
        }
        currentFrame = table[row][3 + frame];
        switch (state) {
            case 0x0A:
                if (frame == 4) {

                }
                break;
            case STATE_WALK:
                switch (moveDir) {
                    case FACE_UP:
                        slideBy(0, -stepY);
                        break;
                    case FACE_RIGHT:
                        slideBy(stepX, 0);
                        break;
                    case FACE_DOWN:
                        slideBy(0, stepY);
                        break;
                    case 0x04:
                        slideBy(-stepX, 0);
                        break;
                    default:
                        break;
                }
                attackOffsetY = 0;
                break;
        }
        // The frame counter only advances in these game statuses, so on other screens the sprite
        // holds its pose while STATE_WALK still moves it each call.
        if (GameCanvas.gameStatus == GameCanvas.STATE_7 ||

                GameCanvas.gameStatus == GameCanvas.STATE_23 && SaveMenu.page == SaveMenu.pageBuild ||

                GameCanvas.gameStatus == GameCanvas.STATE_23 && SaveMenu.page == SaveMenu.pageUpgrade
                ) {
            frame++;
        }


        // After the last frame a row whose next state equals its own state loops back to frame 0;
        // any other row hands over through setStateId, which also resets frame. Example: {0x15, 2,
        // 0x15, a, b, c, d} has four frames and loops once frame reaches 4.
        if (frame == table[row].length - 3) {
            if (table[row][0] == table[row][2]) {
                frame = 0;
            } else {
                setStateId(table[row][2]);
            }
        }
    }


    /**
     * Same row layout and lookup as the short[][] overload, with three moving states instead of
     * one, facingLeft set by horizontal moves, and a different set of statuses that advance frame.
     */
    void followPath(byte[][] table) {
        int row = findRowPair(state, moveDir, table);
        if (row == -1) {
            return;
        }
        currentFrame = table[row][3 + frame];
        switch (state) {
            case STATE_WALK:
                switch (moveDir) {
                    case FACE_UP:
                        slideBy(0, -stepY);
                        break;
                    case FACE_RIGHT:
                        facingLeft = false;
                        slideBy(stepX, 0);
                        break;
                    case FACE_DOWN:
                        slideBy(0, stepY);
                        break;
                    case 0x04:
                        facingLeft = true;
                        slideBy(-stepX, 0);
                        break;
                }
                attackOffsetY = 0;
                break;
            case 0x19:
                switch (moveDir) {
                    case FACE_UP:
                        // 0x19 moves at half the step with integer division, so a step of 3
                        // becomes 1 and a step of 2 becomes 1.
                        slideBy(0, -stepY / 2);
                        break;
                    case FACE_RIGHT:
                        facingLeft = false;
                        slideBy(stepX / 2, 0);
                        break;
                    case FACE_DOWN:
                        slideBy(0, stepY / 2);
                        break;
                    case 0x04:
                        facingLeft = true;
                        slideBy(-stepX / 2, 0);
                        break;
                }
                attackOffsetY = 0;
                break;
            case 0x26:
                switch (moveDir) {
                    case FACE_UP:
                        slideBy(0, -stepY);
                        break;
                    case FACE_RIGHT:
                        facingLeft = false;
                        slideBy(stepX, 0);
                        break;
                    case FACE_DOWN:
                        slideBy(0, stepY);
                        break;
                    case 0x04:
                        facingLeft = true;
                        slideBy(-stepX, 0);
                        break;
                }
                attackOffsetY = 0;
                break;

        }
        if (GameCanvas.gameStatus == GameCanvas.STATE_7
                || GameCanvas.gameStatus == GameCanvas.STATE_43) {
            frame++;
        }
        if (frame == table[row].length - 3) {
            if (table[row][0] == table[row][2]) {
                frame = 0;
            } else {
                setStateId(table[row][2]);
            }
        }
    }


    /**
     * Recomputes damage for the current level. Reaching maxLevel marks a save as pending.
     */
    public void applyUpgrade() {
        setDamage(kind, level);

        if (level == maxLevel) {
            SaveMenu.savePending = true;
        }
        // The upgrade effect appears heightOffset above posY and takes facing flag 1 when
        // facingLeft.
        GameCanvas2.spawnEffect(posX, posY - heightOffset, (byte) 0x16, facingLeft ? 1 : 0, 0, 0);
    }

    /**
     * No marker is spawned on map 0x10.
     */
    public void emitMarker() {
        if (GameCanvas2.mapIndex == 0x10) {
            return;
        }
        GameCanvas2.spawnEffect(posX, posY + 10 + 5, (byte) 8, facingLeft ? 1 : 0, 0, 0);
    }

    /**
     * Example: rage 22 plus rageGain 4 would be 26, so it is held at 24.
     */
    public void raiseRage() {
        rage += rageGain;
        if (rage > 24) {
            rage = 24;
        }
    }

    /**
     * Returns the first row whose state matches, so later rows with the same state are never
     * found; -1 when none match.
     */
    public int findRow(int state, byte[][] table) {
        for (int row = 0; row < table.length; row++) {
            if (table[row][0] == state) {
                return row;
            }
        }
        return -1;
    }

    /**
     * Same first-match search on both state and direction; callers treat -1 as nothing to play.
     */
    public int findRowPair(int state, int dir, byte[][] table) {
        for (int row = 0; row < table.length; row++) {

            if (table[row][0] == state && table[row][1] == dir) {
                return row;

            }
        }
        return -1;
    }

    public int findShortRowPair(int state, int dir, short[][] table) {
        for (int row = 0; row < table.length; row++) {
            if (table[row][0] == state && table[row][1] == dir) {
                return row;
            }
        }
        return -1;
    }

    public void moveCanvasHome() {
        // Sets the shared canvas's cursorY to 5 and nothing else.
        game.cursorY = 5;
    }

    /**
     * Draws only while cooldown is above 0 and counts cooldown down as it draws. The back strip is
     * a full 32 pixels and the front strip is scaled by hp: 150 of 500 hp gives 32 * 150 / 500 = 9
     * pixels, with the integer division rounding down.
     */
    public void drawHpBar(int x, int y) {
        if (cooldown > 0) {
            cooldown--;
            Renderer.drawRegion(26, x, y, 0, 4, 32, 5, 20, (byte) 0, 1000);
            Renderer.drawRegion(26, x, y, 0, 0, 32 * hp / maxHp,
                    5, 20, (byte) 0, 0x03E9);
        }
    }

    /**
     * Each frame owns 8 bytes in data: top = true reads bytes 4-7, otherwise 0-3. From a quad (a,
     * b, c, d), the width is |a - c|, the height |b - d| and the y is d. Facing right, x is a;
     * otherwise x is -(a + |a - c|), mirroring the box to the other side of posX. Example a 2, b
     * 5, c 10, d 20 not fromLeft gives {-10, 20, 8, 15}.
     */
    int[] computeBox(byte[] data, int index, boolean top, boolean fromLeft) {
        int off = 0;
        if (top) {
            off = 4;
        }
        int[] box = new int[4];
        box[0] = data[off + index * 8] + (fromLeft ? 0
                : Math.abs(data[off + index * 8 + 0] - data[off + index * 8 + 2]));
        box[1] = data[off + index * 8 + 3];
        box[2] = Math.abs(data[off + index * 8 + 0] - data[off + index * 8 + 2]);
        box[3] = Math.abs(data[off + index * 8 + 1] - data[off + index * 8 + 3]);
        if (!fromLeft) {
            box[0] = -box[0];
        }
        return box;
    }

    /**
     * Outlines the body box in red and the weapon box in yellow at the actor's position.
     */
    public void drawBoxes() {

        Renderer.drawRect((byte) 1, posX + bodyBox[0], posY + bodyBox[1], bodyBox[2],
                bodyBox[3], false, 36, 0x00FF0000, 100);
        Renderer.drawRect((byte) 1, posX + weaponBox[0], posY + weaponBox[1], weaponBox[2],
                weaponBox[3], false, 36, 0x00FFFF00, 100);
    }

    /**
     * For the cursor's cell: when a blocker sits there, image 0x10 is drawn at the cell centre
     * with anchor 3, otherwise image 0x0F at the cell's corner with anchor 20. renderSelf repeats
     * the same choice for the cursor kind at depth 50 instead of 1000.
     */
    void drawCellMarker() {
        if (GameCanvas2.layout.blockerAt(posX, posY) != -1) {
            int cx = posX * ScreenLayout.tileW;
            int cy = posY * ScreenLayout.tileH;
            Renderer.drawImage(0x10, cx
                            + ScreenLayout.tileW / 2, cy
                            + ScreenLayout.tileH / 2,
                    3, (byte) 0, 1000);
        } else {
            int cx = posX * ScreenLayout.tileW;
            int cy = posY * ScreenLayout.tileH;
            Renderer.drawImage(0x0F, cx, cy,
                    20, (byte) 0, 1000);
        }
    }

    void drawIcon(int x, int y, int frameId) {
        Renderer.draw(0x21, frameId,
                x,
                y,
                EffectPlayer.stunSheet, EffectPlayer.stunFrames, false, false,
                y
        );


    }

    /**
     * Does nothing while a stun is running, so a second stun never extends the first; frame
     * restarts at 0 so the stun icon starts from its first entry.
     */
    void startStun() {
        if (stunTimer <= 0) {
            stunTimer = stunDuration;
            frame = 0;
        }
    }


    public void renderSelf() {
        // Boxes are refreshed before anything else so they match the frame drawn this call.
        loadSprites();
        if (currentFrame == -1) {
            return;
        }

        // Resolves shots before the stun and death checks, so a hit landing this call can already
        // move the actor to 0x08 and suppress the sprite below.
        updateCombatEffects(effects);

        if (stunTimer > 0) {
            stunTimer--;
            // Entries are indexed by frame, which startStun resets to 0. The table holds 24
            // entries, more than the default stunDuration of 20.
            byte[] stunFrames = {
                    2, 3, 4, 5, 6, 7, 2, 3, 4, 5, 6, 7, 2, 3, 4, 5, 6, 7, 2, 3, 4, 5, 6, 7,};
            drawIcon(posX, posY, stunFrames[frame]);
            return;
        }
        // States 0x13 and 0x08 draw nothing, and neither do kinds outside these cases.
        if (state != 0x13 && state != 0x08) {
            switch (kind) {
                case KIND_CURSOR:
                    if (GameCanvas2.layout.blockerAt(posX, posY) != -1) {
                        int cx = posX * ScreenLayout.tileW;
                        int cy = posY * ScreenLayout.tileH;
                        Renderer.drawImage(0x10, cx
                                        + ScreenLayout.tileW / 2, cy
                                        + ScreenLayout.tileH / 2,
                                3, (byte) 0, 50);
                    } else {
                        int cx = posX * ScreenLayout.tileW;
                        int cy = posY * ScreenLayout.tileH;
                        Renderer.drawImage(0x0F, cx, cy,
                                20, (byte) 0, 50);
                    }

                    break;
                case 20:
                    // Each tower draws its label, then its sprite by level, mirrored when moveDir
                    // is 4, then its range shape if the cursor is on its cell. A level outside 1
                    // to 5 draws only the label and the range.
                    drawLabel(posX - LABEL_OFFSET_X, posY + 2, posY);

                    switch (level) {
                        case 0x01:
                            Renderer.draw(0x39, currentFrame,
                                    posX, posY + attackOffsetY, EffectPlayer.sheet20, EffectPlayer.frames20, moveDir == 4, false,
                                    posY
                            );
                            break;
                        case 0x02:
                            Renderer.draw(0x39, currentFrame,
                                    posX, posY + attackOffsetY, EffectPlayer.sheet20, EffectPlayer.frames20,
                                    moveDir == 4, false, posY);
                            break;
                        case 0x03:
                            Renderer.draw(0x39, currentFrame,
                                    posX, posY + attackOffsetY, EffectPlayer.sheet20, EffectPlayer.frames20,
                                    moveDir == 4, false,
                                    posY);
                            break;
                        case 0x04:
                            Renderer.draw(0x39, currentFrame,
                                    posX, posY + attackOffsetY, EffectPlayer.sheet20, EffectPlayer.frames20, moveDir == 4, false,
                                    posY);
                            break;
                        case 0x05:
                            Renderer.draw(0x39, currentFrame,
                                    posX, posY + attackOffsetY, EffectPlayer.sheet20, EffectPlayer.frames20, moveDir == 4, false,
                                    posY);
                            break;
                    }
                    drawIfOnCell(drawX, drawY, shapeIndex);
                    break;
                case 21:
                    drawLabel(posX - LABEL_OFFSET_X, posY + 2, posY);

                    switch (level) {
                        case 0x01:
                            Renderer.draw(0x3D, currentFrame, posX, posY + attackOffsetY, EffectPlayer.sheet21, EffectPlayer.frames21, moveDir == 4, false, posY);
                            break;
                        case 0x02:
                            Renderer.draw(61, currentFrame, posX, posY + attackOffsetY, EffectPlayer.sheet21, EffectPlayer.frames21, moveDir == 4, false, posY);
                            break;
                        case 0x03:
                            Renderer.draw(0x3D, currentFrame, posX, posY + attackOffsetY, EffectPlayer.sheet21, EffectPlayer.frames21, moveDir == 4, false, posY);
                            break;
                        case 0x04:
                            Renderer.draw(61, currentFrame, posX, posY + attackOffsetY, EffectPlayer.sheet21, EffectPlayer.frames21, moveDir == 4, false, posY);
                            break;
                        case 0x05:
                            Renderer.draw(61, currentFrame, posX, posY + attackOffsetY, EffectPlayer.sheet21, EffectPlayer.frames21, moveDir == 4, false, posY);
                            break;
                    }
                    drawIfOnCell(drawX, drawY, shapeIndex);
                    break;
                case 22:
                    drawLabel(posX - LABEL_OFFSET_X, posY + 2, posY);

                    switch (level) {
                        case 0x01:
                            Renderer.draw(0x3E, currentFrame, posX, posY + attackOffsetY, EffectPlayer.sheet22, EffectPlayer.frames22, moveDir == 4, false, posY);
                            break;
                        case 0x02:
                            Renderer.draw(62, currentFrame, posX, posY + attackOffsetY, EffectPlayer.sheet22, EffectPlayer.frames22, moveDir == 4, false, posY);
                            break;
                        case 0x03:
                            Renderer.draw(0x3E, currentFrame, posX, posY + attackOffsetY,
                                    EffectPlayer.sheet22, EffectPlayer.frames22, moveDir == 4, false,
                                    posY);
                            break;
                        case 0x04:
                            Renderer.draw(62, currentFrame, posX, posY + attackOffsetY, EffectPlayer.sheet22, EffectPlayer.frames22, moveDir == 4, false, posY);
                            break;
                        case 0x05:
                            Renderer.draw(0x3E, currentFrame, posX, posY + attackOffsetY, EffectPlayer.sheet22, EffectPlayer.frames22, moveDir == 4, false, posY);
                            break;
                    }
                    drawIfOnCell(drawX, drawY, shapeIndex);
                    break;
                case 23:
                    drawLabel(posX - LABEL_OFFSET_X, posY + 2, posY);

                    switch (level) {
                        case 0x01:
                            Renderer.draw(0x3F, currentFrame, posX, posY + attackOffsetY, EffectPlayer.sheet23, EffectPlayer.frames23, moveDir == 4, false, posY);
                            break;
                        case 0x02:
                            Renderer.draw(0x3F, currentFrame, posX, posY + attackOffsetY, EffectPlayer.sheet23, EffectPlayer.frames23, moveDir == 4, false, posY);
                            break;
                        case 0x03:
                            Renderer.draw(0x3F, currentFrame, posX, posY + attackOffsetY, EffectPlayer.sheet23, EffectPlayer.frames23, moveDir == 4, false, posY);
                            break;
                        case 0x04:
                            Renderer.draw(0x3F, currentFrame, posX, posY + attackOffsetY, EffectPlayer.sheet23, EffectPlayer.frames23, moveDir == 4, false, posY);
                            break;
                        case 0x05:
                            Renderer.draw(0x3F, currentFrame, posX, posY + attackOffsetY, EffectPlayer.sheet23, EffectPlayer.frames23, moveDir == 4, false, posY);
                            break;
                    }
                    drawIfOnCell(drawX, drawY, shapeIndex);
                    break;

                case 24:
                    drawLabel(posX - LABEL_OFFSET_X, posY + 2, this.posY);

                    switch (level) {
                        case 0x01:
                            // Kind 24 is the one tower with a separate sheet and frame set per
                            // level.
                            Renderer.draw(64, currentFrame, posX, posY + attackOffsetY, EffectPlayer.sheet24Level1, EffectPlayer.frames24Level1, moveDir == 4, false, posY);
                            break;
                        case 0x02:
                            Renderer.draw(0x41, currentFrame, posX, posY + attackOffsetY, EffectPlayer.sheet24Level2, EffectPlayer.frames24Level2, moveDir == 4, false, posY);
                            break;
                        case 0x03:
                            Renderer.draw(0x3A, currentFrame, posX, posY + attackOffsetY,
                                    EffectPlayer.sheet24Level3, EffectPlayer.frames24Level3, moveDir == 4, false, posY);
                            break;
                        case 0x04:
                            Renderer.draw(0x3B, currentFrame, posX, posY + attackOffsetY,
                                    EffectPlayer.sheet24Level4, EffectPlayer.frames24Level4, moveDir == 4, false, posY);
                            break;
                        case 0x05:
                            Renderer.draw(0x3C, currentFrame, posX, posY + attackOffsetY, EffectPlayer.sheet24Level5, EffectPlayer.frames24Level5, moveDir == 4, false, posY);
                            break;
                    }
                    drawIfOnCell(drawX, drawY, shapeIndex);
                    break;

                case TYPE_A:
                    // Walkers draw 10 pixels below posY and put the hp bar 16 pixels left of posX,
                    // half the bar's 32-pixel width, so it is centred 50 pixels above. Walkers in
                    // states other than STATE_WALK, 0x19 and 0x26 get only the label.
                    drawLabel(posX - LABEL_OFFSET_X,
                            posY + 2, posY);
                    if (state == STATE_WALK) {

                        Renderer.draw(22, currentFrame,
                                posX, posY + 10, EffectPlayer.walkSheet50, EffectPlayer.walkFrames50,
                                facingLeft, false, posY);

                        drawHpBar(posX - 16, posY - 50);

                    } else if (state == 0x19) {
                        Renderer.draw(23, currentFrame,
                                posX, posY + 10, EffectPlayer.slowSheet50, EffectPlayer.slowFrames50,
                                facingLeft, false,
                                posY);

                        drawHpBar(posX - 16, posY - 50);

                    } else if (state == 0x26) {
                        Renderer.draw(22, currentFrame,
                                posX, posY + 10, EffectPlayer.walkSheet50, EffectPlayer.walkFrames50,
                                facingLeft, false, posY);

                        drawHpBar(posX - 16, posY - 50);

                    }
                    break;
                case TYPE_B:
                    drawLabel(posX - LABEL_OFFSET_X, posY + 2, posY);
                    if (state == STATE_WALK) {

                        Renderer.draw(22, currentFrame, posX,
                                posY + 10, EffectPlayer.walkSheet51, EffectPlayer.walkFrames51,
                                facingLeft, false, posY
                        );

                        drawHpBar(posX - 16, posY - 50);
                    } else if (state == 0x19) {
                        Renderer.draw(23, currentFrame, posX,
                                posY + 10, EffectPlayer.slowSheet51, EffectPlayer.slowFrames51,
                                facingLeft, false, posY
                        );

                        drawHpBar(posX - 16, posY - 50);
                    } else if (state == 0x26) {
                        Renderer.draw(22, currentFrame, posX,
                                posY + 10, EffectPlayer.walkSheet51,
                                EffectPlayer.walkFrames51, facingLeft,
                                false, posY
                        );
                        drawHpBar(posX - 16, posY - 50);

                    }
                    break;
                case TYPE_C:
                    drawLabel(posX - LABEL_OFFSET_X, posY + 2, this.posY);
                    if (state == STATE_WALK) {

                        Renderer.draw(24, currentFrame, posX,
                                posY + 10, EffectPlayer.walkSheet52, EffectPlayer.walkFrames52,
                                facingLeft, false, posY
                        );
                        drawHpBar(posX - 16, posY - 50);
                    } else if (state == 0x19) {
                        Renderer.draw(25, currentFrame, posX,
                                posY + 10, EffectPlayer.slowSheet52, EffectPlayer.slowFrames52,
                                facingLeft, false, posY
                        );
                        drawHpBar(posX - 16, posY - 50);
                    } else if (state == 0x26) {
                        Renderer.draw(24, currentFrame, posX,
                                posY + 10, EffectPlayer.walkSheet52, EffectPlayer.walkFrames52,
                                facingLeft, false, posY
                        );
                        drawHpBar(posX - 16, this.posY - 50);
                    }
                    break;
                case TYPE_D:
                    drawLabel(posX - LABEL_OFFSET_X,
                            posY + 2, posY);
                    if (state == STATE_WALK) {

                        Renderer.draw(24, currentFrame,
                                posX, posY + 10,
                                EffectPlayer.walkSheet53, EffectPlayer.walkFrames53,
                                facingLeft, false,
                                posY);

                        drawHpBar(posX - 16, posY - 50);
                    } else if (state == 0x19) {
                        Renderer.draw(25, currentFrame,
                                posX, posY + 10, EffectPlayer.slowSheet53, EffectPlayer.slowFrames53,
                                facingLeft, false, posY
                        );
                        drawHpBar(posX - 16, posY - 50);
                    } else if (state == 0x26) {
                        Renderer.draw(24, currentFrame, posX,
                                posY + 10, EffectPlayer.walkSheet53, EffectPlayer.walkFrames53,
                                facingLeft, false, posY
                        );
                        drawHpBar(posX - 16, posY - 50);
                    }
                    break;
                case TYPE_E:
                    drawLabel(posX - LABEL_OFFSET_X,
                            posY + 2, posY);
                    if (state == STATE_WALK) {
                        Renderer.draw(24, currentFrame, posX, posY + 10, EffectPlayer.walkSheet54, EffectPlayer.walkFrames54, facingLeft, false, posY);
                        drawHpBar(posX - 16, posY - 50);
                    } else if (state == 0x19) {

                        Renderer.draw(25, currentFrame,
                                posX, posY + 10,
                                EffectPlayer.slowSheet54, EffectPlayer.slowFrames54,
                                facingLeft, false, posY
                        );
                    } else if (state == 0x26) {
                        Renderer.draw(24, currentFrame, posX,
                                posY + 10, EffectPlayer.walkSheet54, EffectPlayer.walkFrames54,
                                facingLeft, false, posY
                        );
                    }
                    break;
                case TYPE_F:
                    drawLabel(posX - LABEL_OFFSET_X,
                            posY + 2, posY);
                    if (state == STATE_WALK) {
                        Renderer.draw(22, currentFrame,
                                posX, posY + 10, EffectPlayer.walkSheet55, EffectPlayer.walkFrames55,
                                facingLeft, false, posY
                        );
                        drawHpBar(posX - 16, posY - 50);
                    } else if (state == 0x19) {
                        Renderer.draw(23, currentFrame,
                                posX, posY + 10, EffectPlayer.slowSheet55, EffectPlayer.slowFrames55,
                                facingLeft, false, posY
                        );
                        drawHpBar(posX - 16, posY - 50);
                    } else if (state == 0x26) {
                        Renderer.draw(22, currentFrame,
                                posX, posY + 10, EffectPlayer.walkSheet55, EffectPlayer.walkFrames55,
                                facingLeft, false, posY
                        );
                        drawHpBar(posX - 16, posY - 50);
                    }
                    break;
                case TYPE_G:
                    drawLabel(posX - LABEL_OFFSET_X,
                            posY + 2,
                            posY);
                    if (state == STATE_WALK) {
                        Renderer.draw(22, currentFrame,
                                posX, posY + 10, EffectPlayer.walkSheet56, EffectPlayer.walkFrames56,
                                facingLeft, false, posY
                        );
                        drawHpBar(posX - 16, posY - 50);
                    } else if (state == 0x19) {
                        Renderer.draw(23, currentFrame,
                                posX, posY + 10, EffectPlayer.slowSheet56, EffectPlayer.slowFrames56,
                                facingLeft, false, posY
                        );
                        drawHpBar(posX - 16, posY - 50);
                    } else if (state == 0x26) {
                        Renderer.draw(22, currentFrame,
                                posX, posY + 10, EffectPlayer.walkSheet56,
                                EffectPlayer.walkFrames56, facingLeft, false, posY
                        );
                        drawHpBar(posX - 16, posY - 50);
                    }
                    break;
                case TYPE_H:
                    drawLabel(posX - LABEL_OFFSET_X,
                            posY + 2, posY);
                    if (state == STATE_WALK) {
                        Renderer.draw(24, currentFrame, posX, posY + 10, EffectPlayer.walkSheet57, EffectPlayer.walkFrames57, facingLeft, false, posY);
                        drawHpBar(posX - 16, posY - 50);
                    } else if (state == 0x19) {
                        Renderer.draw(25, currentFrame,
                                posX, posY + 10, EffectPlayer.slowSheet57, EffectPlayer.slowFrames57,
                                facingLeft, false, posY
                        );
                        drawHpBar(posX - 16, posY - 50);
                    } else if (state == 0x26) {
                        Renderer.draw(24, currentFrame,
                                posX, posY + 10,
                                EffectPlayer.walkSheet57, EffectPlayer.walkFrames57,
                                facingLeft, false, posY
                        );
                        drawHpBar(posX - 16, posY - 50);
                    }
                    break;
            }
        }

    }

    /**
     * Maps a stage code to a direction, flips between 0x09 and 0x0A on 0xFA, and clears the code
     * on 0x0104. Other codes leave everything unchanged.
     */
    void handleStageCode() {
        switch (GameCanvas2.stageCode) {
            case 0x32:
                setDirection(FACE_UP);
                break;
            case 0x64:
                setDirection(FACE_RIGHT);
                break;
            case 0x96:
                setDirection((byte) 4);
                break;
            case 0xC8:
                setDirection(FACE_DOWN);
                break;
            case 0xFA:
                if (state == 0x09) {
                    setStateId((short) 0x0A);
                } else {
                    setStateId((short) 0x09);
                }
                break;
            case 0x0104:
                GameCanvas2.stageCode = 0;
                break;
        }
    }

    /**
     * Label image 0x12 drawn with depth set by the caller, which passes posY.
     */
    void drawLabel(int x, int y, int depth) {
        Renderer.drawImage(0x12, x, y, 36, (byte) 0,
                depth);
    }

    /**
     * Draws the shape as two halves: the left one plain and the right one with transform 1
     * starting one half-width further right, so they meet at the tower's centre.
     */
    void drawRange(int x, int y, int shape) {
        Renderer.drawClip(0x11, x, y, rangeShapes[shape], 20, (byte) 0, 20);
        Renderer.drawClip(0x11, x + rangeShapes[shape][2], y, rangeShapes[shape],
                20, (byte) 1, 20);
    }

    /**
     * Draws the range only when the tower's cell equals the cell the player cursor points at; the
     * cursor's coordinates are cells, so they are multiplied by the tile size before cellIndex.
     */
    void drawIfOnCell(int x, int y, int shape) {
        if (GameCanvas2.layout.cellIndex(posX, posY) == GameCanvas2.layout.cellIndex(GameCanvas2.player.posX
                * GameCanvas2.layout.tileW,
                GameCanvas2.player.posY * GameCanvas2.layout.tileH)) {
            Renderer.drawClip(17, x, y, rangeShapes[shape], 20, (byte) 0, 20);
            Renderer.drawClip(17, x + rangeShapes[shape][2], y,
                    rangeShapes[shape], 20, (byte) 1, 20);
        }
    }

    /**
     * The keypad digits 2, 4, 6, 8 and 5 share cases with the arrow and fire keys. Nothing happens
     * while paused.
     */
    public void handleKey(int key) {
        if (paused) return;
        // The key flag is recorded before the paused check can end the call later, so
        // updateAutoTarget sees arrow keys pressed through this path.
        GameCanvas.setFlag(key);
        switch (key) {
            case GameCanvas.KEY_SOFT_RIGHT:
                GameCanvas2.effectList.removeAllElements();
                break;
            case GameCanvas.KEY_SOFT_LEFT:
                GameCanvas.resetScene(GameCanvas.STATE_3);
                GameCanvas2.effectList.removeAllElements();
                break;
            case GameCanvas.KEY_FIRE:
            case GameCanvas.KEY_5:
                // While the guide is past its first step and its second counter is below 2, fire
                // is ignored entirely.
                if (GameCanvas.guideSteps[0] > 1 && GameCanvas.guideSteps[1] < 2) {
                    return;
                }
                // A cell with no blocker opens the build page with no pending save; otherwise the
                // actor found on that cell opens the upgrade page, and a cell with no actor does
                // nothing.
                if (GameCanvas2.layout.blockerAt(posX, posY) == -1) {
                    SaveMenu.setPage(SaveMenu.pageBuild);
                    SaveMenu.savePending = false;
                    break;
                }
                int actorIdx = game.findActorAt(posX, posY);
                if (actorIdx == -1) break;
                Actor a = (Hero) game.actors.elementAt(actorIdx);
                if (a.level == a.maxLevel) {
                    SaveMenu.setPage(SaveMenu.pageUpgrade);
                    break;
                }
                SaveMenu.setPage(SaveMenu.pageUpgrade);
                break;
            case GameCanvas.KEY_RIGHT:
            case GameCanvas.KEY_6:
                setDirection(FACE_RIGHT);
                break;
            case GameCanvas.KEY_LEFT:
            case GameCanvas.KEY_4:
                setDirection((byte) 4);
                break;
            case GameCanvas.KEY_DOWN:
            case GameCanvas.KEY_8:
                setDirection(FACE_DOWN);
                break;
            case GameCanvas.KEY_UP:
            case GameCanvas.KEY_2:
                setDirection(FACE_UP);
                break;
            default:
                break;
        }

        // The cursor is clamped to valid cell indices after every key; setDirection only changes
        // moveDir, and the position changes later in updateByState.
        posX = Math.max(0, posX);
        posX = Math.min(posX, GameCanvas2.layout.mapSize[0] - 1);
        posY = Math.max(0, posY);
        posY = Math.min(posY, GameCanvas2.layout.mapSize[1] - 1);
    }

    /**
     * Handles only the four directions, without the fire and soft-key actions of handleKey, with
     * the same flag recording and clamping.
     */
    public void handleKeyLight(int key) {
        if (paused) return;

        GameCanvas.setFlag(key);
        switch (key) {
            case GameCanvas.KEY_RIGHT:
            case GameCanvas.KEY_6:
                setDirection(FACE_RIGHT);
                break;
            case GameCanvas.KEY_LEFT:
            case GameCanvas.KEY_4:
                setDirection((byte) 4);
                break;
            case GameCanvas.KEY_DOWN:
            case GameCanvas.KEY_8:
                setDirection(FACE_DOWN);
                break;
            case GameCanvas.KEY_UP:
            case GameCanvas.KEY_2:
                setDirection(FACE_UP);
                break;
            default:
                break;
        }

        posX = Math.max(0, posX);
        posX = Math.min(posX, GameCanvas2.layout.mapSize[0] - 1);
        posY = Math.max(0, posY);
        posY = Math.min(posY, GameCanvas2.layout.mapSize[1] - 1);
    }


    /**
     * Stops cursor movement by setting moveDir to 0 unless paused or the game is over; the key
     * itself is not read.
     */
    public void tryIdle(int key) {
        if (paused) return;

        if (game.gameOver) {
            return;
        }

        setDirection(FACE_NONE);
    }

    public void updateSpeedBucket() {
        if (frame <= 4) {
            speedBucket = 4;
        } else if (frame <= 9) {
            speedBucket = 9;
        } else {
            speedBucket = 20;
        }
    }

    /**
     * Setting nextState along with state keeps updateByState from treating the change as pending
     * and resetting frame a second time.
     */
    public void setStateId(short id) {
        nextState = id;
        frame = 0;
        state = id;
    }

    /**
     * previousDirection keeps the old moveDir, so rotateDirection and other callers can compare
     * the last two directions.
     */
    public void setDirection(byte dir) {
        previousDirection = moveDir;
        moveDir = dir;
    }

    public void setBaseState(byte newKind) {
        kind = newKind;
    }

    /**
     * hp drops by twice the damage, so damage 5 takes 10. An 8-tick cooldown follows. shotType
     * picks the effect and, on survival, the reaction state.
     */
    public void takeDamage(int damage, int shotType) {
        // A shot landing on an enemy that an earlier shot of the same frame killed does nothing.
        if (hp <= 0) {
            return;
        }
        attackReady = false;
        hp -= damage * 2;
        cooldown = 8;
        if (hp <= 0) {
            setStateId((short) 0x08);

            GameCanvas2.spawnEffect(posX, posY - heightOffset,
                    shotType == 1 ? (byte) 40 :
                            (byte) 8, facingLeft ? 1 : 0, 0, 0);

            // Kills scale with kind: TYPE_A to TYPE_C add 1, TYPE_D to TYPE_G add 2, TYPE_H adds
            // 3, and other kinds add none.
            switch (kind) {
                case TYPE_A:
                case TYPE_B:
                case TYPE_C:
                    game.kills++;
                    break;
                case TYPE_D:
                case TYPE_E:
                case TYPE_F:
                case TYPE_G:
                    game.kills += 2;
                    break;
                case TYPE_H:
                    game.kills += 3;
                    break;
            }
        } else {
            switch (shotType) {
                case 2:
                    GameCanvas2.spawnEffect(posX, posY - heightOffset, (byte) 3, facingLeft ? 1 : 0, 0, 0);
                    break;
                case 3:
                    GameCanvas2.spawnEffect(posX, posY - heightOffset, (byte) 39, facingLeft ? 1 : 0, 0, 0);
                    break;
                default:
                    GameCanvas2.spawnEffect(posX, posY - heightOffset, (byte) 2, facingLeft ? 1 : 0, 0, 0);
                    break;
            }
            // shotType 2 leads to 0x19, which followPath moves at half step. shotType 0, 1 and 3
            // lead to 0x26 at full step. Other values keep the current state.
            if (shotType == 2) {

                setStateId((short) 0x19);
            } else if (shotType == 0) {
                setStateId((short) 0x26);
            } else if (shotType == 1) {
                setStateId((short) 0x26);
            } else if (shotType == 3) {
                setStateId((short) 0x26);
            }
        }
    }

    /**
     * Ignored in states 0x13, 0x08, 0x0C and 0x0D. Armor lowers the damage but never below 1: 5
     * damage against 9 armor still takes 1. Hits during the 15-tick cooldown that follows are
     * dropped entirely.
     */
    public void applyHit(int dmg, int armor) {
        if (state == 0x13 || state == 0x08 || state == 0x0C
                || state == 0x0D) {
            return;
        }
        int net = dmg - armor;
        if (net < 1) net = 1;

        if (cooldown == 0) {
            hp -= net;
            cooldown = 15;

            GameCanvas2.spawnEffect(posX, posY, (byte) 38, facingLeft ? 1 : 0, 0, 0);

            if (hp <= 0) {
                setStateId((short) 0x08);
            } else {
                // A surviving actor enters 0x11, one of the states in which spawnSwing acts.
                setStateId((short) 0x11);
            }
        }
    }

    /**
     * Example at lvl 3: maxHp and maxEnergy 120, damage 80, attack 6, goldDrop 80, xpNeeded 10 +
     * 5·9 = 55.
     */
    public void scaleStats(int lvl) {
        maxHp = 60 + 20 * lvl;
        maxEnergy = 60 + 20 * lvl;
        damage = 50 + 10 * lvl;
        attack = 3 + 1 * lvl;
        defense = 25 + 1 * lvl;
        evade = 25 + lvl;
        critChance = 5 + lvl;
        goldDrop = 20 + 20 * lvl;
        dropChance = 5 * lvl;
        // xpNeeded grows with the square of the level: level 5 needs 10 + 5 * 25 = 135.
        xpNeeded = 10 + 5 * lvl * lvl;
    }


    /**
     * spawn holds {x, y, kind, facing flag, level}; a facing flag of 0 clears facingLeft. spawn[4]
     * is replaced by the random level below, so only the random value reaches the stats. Example
     * at level 3 on map 0: maxHp 270, maxEnergy 75, damage 28, attack 15, lootTier 12. setStateId
     * at the end leaves the hero in 0x15, superseding the earlier 0x09.
     */
    public void loadFromSpawn(short[] spawn) {
        moveSpeed = GameCanvas2.randomInt(15, 25);
        renderX = posX = spawn[0];
        posY = spawn[1];
        renderY = posY;
        kind = (byte) spawn[2];
        if (spawn[3] == 0) {
            facingLeft = false;
        } else {
            facingLeft = true;
        }
        sightRange = 200;
        level = spawn[4];
        state = 0x09;
        nextState = 0x09;
        spawnX = (short) posX;
        spawnY = (short) posY;

        level = GameCanvas2.randomInt(1, 5);
        // Map 0 starts from 240 hp and other maps from 350, plus 10 per level: level 3 on map 2
        // gives 380.
        maxHp = (GameCanvas2.mapIndex == 0 ? 240 : 350) + (level * 10);
        setDirection(FACE_DOWN);

        maxEnergy = 60 + level * 5;

        damage = (5 + level * 3) * 2;

        attack = level * 5;

        lootTier = 4 * level;
        hp = maxHp;
        setStateId(STATE_WALK);
    }

    /**
     * Passes the given point with hitWidth and heightOffset, which loadSprites sets to 30 and 20
     * for walkers; the actor's own position is not among the arguments.
     */
    public boolean hitTest(int x, int y) {

        if (Physics.collides(x, y,
                hitWidth, heightOffset, 36

        )) {
            return true;
        }
        return false;
    }

    /**
     * True when y lies within range of x inclusive and the two vertical values differ by less than
     * 10. Example: x 100, range 20, y 115, py 40, ph 48 gives true.
     */
    public boolean isNear(int x, int y, int range, int py, int ph) {
        if (y <= x + range && y >= x - range) {
            if (Math.abs(ph - py) < 10) {
                return true;
            }
        }
        return false;
    }

    /**
     * Strictly less than range, so values exactly range apart count as out of range.
     */
    public boolean isWithin(int a, int b, int range) {
        if (Math.abs(a - b) < range) {
            return true;
        }
        return false;
    }




    public void updateAutoTarget() {
        // Any left or right flag re-arms attackReady, whatever state the hero is in.
        if (GameCanvas.isFlagSet(GameCanvas.KEY_4) ||
                GameCanvas.isFlagSet(GameCanvas.KEY_LEFT) ||
                GameCanvas.isFlagSet(GameCanvas.KEY_6) ||
                GameCanvas.isFlagSet(GameCanvas.KEY_RIGHT)) {
            attackReady = true;
        }
        // Movement starts only when the hero is settled in 0x09 with nothing pending; left is
        // checked first, so it wins when both sides are flagged.
        if (state == 0x09 && nextState == 0x09) {


            if (GameCanvas.isFlagSet(GameCanvas.KEY_4) ||
                    GameCanvas.isFlagSet(GameCanvas.KEY_LEFT)) {
                facingLeft = true;

                setStateId(STATE_WALK);
            } else

            if (GameCanvas.isFlagSet(GameCanvas.KEY_6)
                    || GameCanvas.isFlagSet(GameCanvas.KEY_RIGHT)) {
                facingLeft = false;

                setStateId(STATE_WALK);
            }
        }
    }

    /**
     * With no current direction the turn is returned as is. Otherwise the result depends only on
     * whether dir is 4: for example turn FACE_RIGHT gives FACE_UP when dir is 4 and FACE_DOWN for
     * any other dir. Unknown turn values come back unchanged.
     */
    int rotateDirection(int dir, int turn) {
        if (dir == 0) {
            return turn;
        }
        switch (turn) {
            case FACE_UP:
                if (dir == 0x04) {
                    return FACE_RIGHT;
                } else {
                    return 0x04;
                }
            case FACE_RIGHT:
                if (dir == 0x04) {
                    return FACE_UP;
                } else {
                    return FACE_DOWN;
                }
            case FACE_DOWN:
                if (dir == 0x04) {
                    return 0x04;
                } else {
                    return FACE_RIGHT;
                }
            case 0x04:
                if (dir == 0x04) {
                    return FACE_DOWN;
                } else {
                    return FACE_UP;
                }
        }
        return turn;
    }

    /**
     * Builds a record in the layout read by updateEffects and updateCombatEffects. The starting
     * age [8] is whatever age passes; the end position [9],[10] starts at 0.
     */
    public void addEffect(int x, int y, int type, int dir, int e, int f, int delay, int damage, int age) {
        int[] effect = new int[11];
        effect[0] = x;
        effect[1] = y;
        effect[2] = type;
        effect[3] = dir;
        effect[4] = e;
        effect[5] = f;
        effect[6] = delay;
        effect[7] = damage;
        effect[8] = age;
        effect[9] = 0;
        effect[10] = 0;
        effects.addElement(effect);
    }

    /**
     * Splits the angle into 30-degree sectors, counting down from 2: below 30 gives 2, 30-59 gives
     * 1, 60-89 gives 0, then 90-119 gives 11 on down to 300-329 giving 4, and 330 or more gives 3.
     * Example: 100 gives 11. The sector ending at 270 includes 270 itself.
     */
    byte angleToDirection(int angle) {
        if (angle < 30) {
            return 0x02;
        }
        if (angle < 60) {
            return 0x01;
        }
        if (angle < 90) {
            return 0;
        }
        if (angle < 120) {
            return 11;
        }
        if (angle < 150) {
            return 10;
        }
        if (angle < 180) {
            return 9;
        }
        if (angle < 210) {
            return 8;
        }
        if (angle < 240) {
            return 7;
        }
        if (angle <= 270) {
            return 6;
        }
        if (angle < 300) {
            return 5;
        }
        if (angle < 330) {
            return 4;
        }
        return 0x03;
    }

    /**
     * Steers shots but never ages them; updateCombatEffects increments age [8], so both must run
     * each tick for a shot to arrive.
     */
    public void updateEffects(Vector vector) {
        for (int index = vector.size() - 1; index >= 0; index--) {
            int[] effect = (int[]) vector.elementAt(index);

            switch (effect[2]) {
                case 0:
                    if (effect[8] == 3) {
                        // dy is negated, turning a target below the shot on screen into a negative
                        // y. The direction is fixed once, when age is exactly 3; types 0 and 2 use
                        // game.bearingToDir and types 1 and 3 use angleToDirection.
                        int angle = Renderer.angle(posX - effect[0], -(posY - effect[1]));

                        effect[3] = game.bearingToDir(angle);
                    }
                    if (effect[8] > 2) {
                        // From age 3 on, each call moves the shot 2 units towards a point
                        // heightOffset above posY, so it follows the hero as it moves.
                        int[] step = GameCanvas2.moveToward(effect[0], effect[1], posX, posY - heightOffset, 2);
                        effect[0] += step[0];
                        effect[1] += step[1];
                    }
                    break;
                case 1:
                    if (effect[8] == 3) {
                        effect[3] = angleToDirection(Renderer.angle(posX - effect[0], -(posY - effect[1])));
                    }
                    if (effect[8] > 2) {
                        int[] step = GameCanvas2.moveToward(effect[0], effect[1], posX, posY - heightOffset, 2);
                        effect[0] += step[0];
                        effect[1] += step[1];
                    }
                    break;
                case 2:
                    if (effect[8] == 3) {
                        int angle = Renderer.angle(posX - effect[0], -(posY - effect[1]));
                        effect[3] = game.bearingToDir(angle);
                    }
                    if (effect[8] > 2) {
                        int[] step = GameCanvas2.moveToward(effect[0], effect[1], posX, posY - heightOffset, 2);
                        effect[0] += step[0];
                        effect[1] += step[1];
                    }
                    break;
                case 3:
                    if (effect[8] == 3) {
                        effect[3] = angleToDirection(Renderer.angle(posX - effect[0], -(posY - effect[1])));
                    }
                    if (effect[8] > 2) {
                        int[] step = GameCanvas2.moveToward(effect[0], effect[1], posX, posY - heightOffset, 2);
                        effect[0] += step[0];
                        effect[1] += step[1];
                    }
                    break;
            }
        }
    }

    /**
     * Ages every shot, draws it once it is old enough, and applies damage on arrival. Records are
     * removed in the same pass, which is why the index counts down.
     */
    public void updateCombatEffects(Vector vector) {
        int arrived = 0;
        int index = vector.size() - 1;
        while (index >= 0) {
            int[] effect = (int[]) vector.elementAt(index);
            arrived = 0;

            switch (effect[2]) {
                case 0:
                case 1:
                case 2:
                    // Types 0-2 arrive on the call that brings age to 5 and snap onto the hero's
                    // aim point. A record added with age 0 is drawn on the fourth and fifth calls
                    // and deals its damage on the fifth.
                    if (++effect[8] == 5) {
                        arrived = 1;
                        effect[0] = posX;
                        effect[1] = posY - heightOffset;
                    }
                    if (effect[8] > 3) {
                        if (effect[2] == 0) {
                            drawPlainShot(effect[0], effect[1], effect[3]);
                        } else if (effect[2] == 1) {
                            drawHeavyShot(effect[0], effect[1], effect[3]);
                        } else if (effect[2] == 2) {
                            drawSlowShot(effect[0], effect[1], effect[3]);
                        }
                    }
                    if (arrived != 0) {
                        // The shot type is passed as shotType, so type 2 leads to 0x19 in
                        // takeDamage; the next line sets 0x19 again for survivors.
                        takeDamage(effect[7], effect[2]);
                        if (effect[2] == 2 && hp > 0) {
                            setStateId((short) 0x19);
                        }
                        vector.removeElementAt(index);
                    }
                    break;
                case 3:
                    // Type 3 waits 3 + delay ticks: with delay 4 it is drawn from age 4 and hits
                    // at age 8, jumping first to the end position in [9] and [10].
                    if (++effect[8] > 3) {
                        if (effect[8] > 3 + effect[6]) {
                            effect[0] = effect[9];
                            effect[1] = effect[10];
                        }
                        drawTrail(effect[0], effect[1], effect[3]);
                    }
                    if (effect[8] > 3 + effect[6]) {
                        // Starts the shared six-tick flash only when none is running, so
                        // overlapping hits do not restart it.
                        if (ScreenLayout.flashTimer < 1) {
                            ScreenLayout.flashTimer = 6;
                        }
                        takeDamage(effect[7], effect[2]);
                        vector.removeElementAt(index);
                    }
                    break;
            }
            index--;
        }
    }

    /**
     * Runs slideBy the given number of times, following turns taken at cell centres, then puts
     * back posX, posY and moveDir and returns where the walker would be. While stunned, slideBy
     * does not move, so the result is the current position.
     */
    int[] predictPosition(int steps) {
        int[] result = new int[2];
        int x = posX;
        int y = posY;
        int dir = moveDir;

        for (int step = 0; step < steps; step++) {
            switch (moveDir) {
                case FACE_UP:
                    slideBy(0, -stepY);
                    break;
                case FACE_RIGHT:
                    facingLeft = false;
                    slideBy(stepX, 0);
                    break;
                case FACE_DOWN:
                    slideBy(0, stepY);
                    break;
                case 0x04:
                    facingLeft = true;
                    slideBy(-stepX, 0);
                    break;
            }
        }
        result[0] = posX;
        result[1] = posY;

        moveDir = dir;
        posX = x;
        posY = y;

        return result;
    }

    /**
     * Distances below 120 in either direction give a flat 11 steps, from the test on (to - from) /
     * 10; longer ones take one step per 12 units plus one. Example: 200 gives 200 / 12 + 1 = 17.
     */
    public int estimateSteps(int from, int to) {
        int steps;
        if (Math.abs((to - from) / 10) < 12) {
            steps = 11;
        } else {
            steps = Math.abs(to - from) / 12 + 1;
        }
        return steps;
    }

    /**
     * Divides the gap and clamps the result to the range -12 .. 12: from 0 to 300 with div 10
     * gives 30, which is cut to 12.
     */
    public int clampedDelta(int from, int to, int div) {
        int delta = (to - from) / div;
        if (delta > 12) {
            delta = 12;
        }
        if (delta < -12) {
            delta = -12;
        }
        return delta;
    }

    /**
     * Integer result of (speed² - 2 * distance) / (2 * speed). Example: speed 10, from 0, to 20
     * gives (100 - 40) / 20 = 3.
     */
    int computeJumpArc(int from, int to, int speed) {
        return (speed * speed - (to - from) * 2) / (2 * speed);
    }

    void drawShadow(int x, int y, int frameId) {
        // Cycles through four 15-by-15 cells with the global frame count and draws at posY + 1
        // depth; the frameId argument is not read.
        Renderer.drawClip(0x4C, x, y, (new int[][]{{0, 0, 15, 15}, {16, 0, 15, 15}, {0, 16, 15, 15}, {16, 16, 15, 15}})[GameCanvas.frameCount % 4], 33, (byte) 0, posY + 1);
    }

    void drawSlowShot(int x, int y, int dir) {
        int frameIndex = 0;
        switch (dir) {
            case 0x01:
                frameIndex = 8;
                break;
            case 2:
                frameIndex = 10;
                break;
            case 3:
                frameIndex = 12;
                break;
            case 4:
                frameIndex = 14;
                break;
            case 5:
                frameIndex = 9;
                break;
            case 6:
                frameIndex = 11;
                break;
            case 7:
                frameIndex = 13;
                break;
            case 8:
                frameIndex = 15;
                break;
        }
    }

    void drawHeavyShot(int x, int y, int dir) {
    }

    /**
     * The shot's direction is used directly as the frame id in the trail sheet, and its y is the
     * depth.
     */
    void drawTrail(int x, int y, int dir) {
        Renderer.draw(0x4A, dir, x, y + attackOffsetY, EffectPlayer.trailSheet, EffectPlayer.trailFrames, false, false, y);
    }

    void drawPlainShot(int x, int y, int dir) {
        int[][] boxes = {{0, 0, 16, 33}, {16, 1, 28, 25}, {44, 1, 28, 25}, {72, 10, 33, 16}};
        int boxIndex = 0;
        int variant = 0;
        switch (dir) {
            case 2:
                boxIndex = 3;
                break;
            case 3:
                boxIndex = 2;
                variant = 0;
                break;
            case 4:
                boxIndex = 1;
                variant = 3;
                break;
            case 5:
                boxIndex = 1;
                break;
            case 6:
                boxIndex = 2;
                break;
            case 7:
                boxIndex = 2;
                variant = 1;
                break;
            case 8:
                boxIndex = 1;
                variant = 1;
                break;
        }
    }

    /**
     * Kinds other than 20-24 leave damage as it is. Example: kind 24 at level 2 gives 50 + 300 =
     * 350; kind 21 at level 1 gives 75.
     */
    void setDamage(int kind, int lvl) {
        switch (kind) {
            case 20:
                damage = 100 * lvl;
                break;
            case 21:
                damage = 100 * lvl - 25;
                break;
            case 22:
                damage = 25 * lvl;
                break;
            case 23:
                damage = 50 * lvl;
                break;
            case 24:
                damage = 50 + 150 * lvl;
                break;
        }
    }

    /**
     * hp is set to 1 at stage level 0, but every walker kind then overwrites it with maxHp, so the
     * 1 stays only for kinds outside this switch. Example: TYPE_D at level 2 gets 500 + 600 =
     * 1100.
     */
    void setBaseStats(int kind, int lvl) {
        if (lvl == 0) {
            hp = 1;
        }
        switch (kind) {
            case TYPE_A:
                maxHp = 200 + 300 * lvl;
                hp = maxHp;
                break;
            case TYPE_B:
                maxHp = 100 + 300 * lvl;
                hp = maxHp;
                break;
            case TYPE_C:
                maxHp = 100 + 350 * lvl;
                hp = maxHp;
                break;
            case TYPE_D:
                maxHp = 500 + 300 * lvl;
                hp = maxHp;
                break;
            case TYPE_E:
                maxHp = 250 + 350 * lvl;
                hp = maxHp;
                break;
            case TYPE_F:
                maxHp = 100 + 250 * lvl;
                hp = maxHp;
                break;
            case TYPE_G:
                maxHp = 200 + 300 * lvl;
                hp = maxHp;
                break;
            case TYPE_H:
                maxHp = 500 + 500 * lvl;
                hp = maxHp;
                break;
        }
    }

    /**
     * Higher values move faster through slideBy. The lvl argument is not read, and the kind
     * constructor remaps TYPE_H to TYPE_E, so a hero built there moves 2 pixels rather than 5.
     */
    void setStepSize(int kind, int lvl) {
        switch (kind) {
            case TYPE_A:
                stepX = 3;
                stepY = 3;
                break;
            case TYPE_B:
                stepX = 3;
                stepY = 3;
                break;
            case TYPE_C:
                stepX = 4;
                stepY = 4;
                break;
            case TYPE_D:
                stepX = 2;
                stepY = 2;
                break;
            case TYPE_E:
                stepX = 2;
                stepY = 2;
                break;
            case TYPE_F:
                stepX = 2;
                stepY = 2;
                break;
            case TYPE_G:
                stepX = 3;
                stepY = 3;
                break;
            case TYPE_H:
                stepX = 5;
                stepY = 5;
                break;
        }
    }
}
