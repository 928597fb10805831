/*
 * Runs the build and upgrade-or-sell pages drawn over the game scene, and saves and loads four
 * game slots through one MIDP record store. On those pages, key presses place, upgrade or remove
 * Hero actors on the player's tile and charge or refund game.money. paint and handleKey both
 * branch on the static page that setPage sets, and completed build and upgrade actions hand
 * control back by setting GameCanvas status STATE_7. initCosts must run before either page is
 * used, because the price and refund tables stay null until then. The static byte tables slotData
 * and slotFlags hold counted entries that helper methods merge, remove and turn into player stat
 * bonuses, and each save record writes them with the player's stats in a fixed order that loading
 * reads back in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SaveMenu {

    /**
     * Canvas whose scene, actor list, money and findActorAt this class reads and changes on every
     * page.
     */
    GameCanvas2 game;
    /**
     * Per-id stat rows: applyBonuses reads column 3 for attack, 4 for defense and 6 for speed,
     * using the id stored in column 0 of a slotFlags row.
     */
    static short[][] charStats;
    /**
     * Indexed by the id held in column 0 of a slotData row, as drawHeader does.
     */
    static String[] names;
    static String labels[];
    /**
     * Build prices for the five build choices, indexed by slotCounts[1]; also shown as the upgrade
     * price for kinds 20, 21, 22 and 24.
     */
    static short costs[];
    /**
     * Only index 3 is read, by drawUpgradePanel for kind 23, whose upgrade price differs from its
     * build price.
     */
    static short upgradeCosts[];
    /**
     * refunds[kind − 20][level − 1]: sell values for the five buildable kinds at levels 1–5; each
     * row grows with level.
     */
    static short refunds[][];
    /**
     * Written as the last int of every save record and restored by loadGame.
     */
    static int saveLimit = 50;
    /**
     * The build kinds 20–24 that handleBuildKey writes into layout tiles share their values with
     * tilePort through tileSwamp below.
     */
    public static final byte MAX_TILE = 30;
    public static final byte tileEmpty = 0;
    public static final byte tileWall = 1;
    public static final byte tileDoor = 2;
    public static final byte tileWater = 3;
    public static final byte tileRock = 4;
    public static final byte tileTree = 5;
    public static final byte tileRoad = 6;
    public static final byte tileBridge = 7;
    public static final byte tileRuin = 8;
    public static final byte tileShrine = 11;
    public static final byte tileFarm = 12;
    public static final byte tileMine = 13;
    public static final byte tileForest = 14;
    public static final byte tileCave = 15;
    public static final byte tileTower = 16;
    public static final byte tileGate = 17;
    public static final byte tileMarket = 18;
    public static final byte tileCastle = 19;
    public static final byte tilePort = 20;
    public static final byte tileVillage = 21;
    public static final byte tileHill = 22;
    public static final byte tileLake = 23;
    public static final byte tileSwamp = 24;
    public static final byte tilePeak = 25;

    public static final byte tileDesert = 26;
    public static final byte tileIce = 27;
    public static final byte tileLava = 28;
    /**
     * Same text as the store name that openStore passes as a literal, so changing this field alone
     * does not rename the store.
     */
    String saveKey = "kbz";
    public static final int maxLevel = 10;
    /**
     * Fourteen shared cursors: index 1 is the build choice (0–4), 2 the slotFlags row moved by
     * moveFlagToSlots, 3 the slotData row shown by drawHeader and adjusted by removeEntry, and 6
     * the selected save slot (0–3).
     */
    static int slotCounts[] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,};
    /**
     * kindA to kindC are used by buttonShapes as row indices into Hero.rangeShapes.
     */
    static final byte kindA = 0;
    static final byte kindB = 1;
    static final byte kindC = 2;
    static final byte kindD = 3;
    static final byte kindE = 4;
    static final byte kindF = 5;
    static final byte kindG = 6;
    static final byte kindH = 7;
    static final byte kindI = 8;
    static final byte kindJ = 9;
    static final byte kindK = 10;
    static final byte kindL = 11;
    static final byte kindM = 12;

    /**
     * Chooses the branch in paint and handleKey; only pageBuild and pageUpgrade draw anything or
     * take keys here.
     */
    static int page;
    public static final int pageBuild = 0;
    public static final int pageMap = 2;
    public static final int pageShop = 3;
    public static final int pageSave = 4;
    public static final int pageLoad = 5;
    public static final int pageHelp = 6;
    public static final int pageUpgrade = 7;

    /**
     * Image id drawn under the build panel for each build choice, indexed by slotCounts[1].
     */
    int iconIds[] = {
            55,
            78,
            77,
            28,
            27,
    };
    /**
     * Source rectangles {x, y, w, h} in image 45, one per build button, drawn over a button while
     * money is below its price.
     */
    int buttonRects[][] = {
            {19, 0, 33, 45},
            {57, 0, 33, 45},
            {0, 46, 33, 45},
            {39, 46, 33, 45},
            {77, 46, 33, 45},
    };
    /**
     * Range shape row per build choice, passed to the player's drawRange to preview the area of
     * the selected build.
     */
    static byte buttonShapes[] = {
            kindA,
            kindB,
            kindA,
            kindB,
            kindC,
    };
    /**
     * Set by drawUpgradePanel on each draw and read there to pick the button overlay; when no
     * actor stands on the tile it keeps its last value.
     */
    static boolean upgradeBlocked = false;
    /**
     * Actor kind per build choice; the same byte is stored in the new Hero and in the map tile.
     */
    static byte buildKinds[] = {
            20,
            21,
            22,
            23,
            24,
    };
    /**
     * 1 selects upgrade, 0 selects sell; it also indexes the two-entry cursorOffsets in
     * drawUpgradePanel, so it must stay 0 or 1.
     */
    static int mode = 1;
    boolean dirty;

    public static final byte colorNone = 0;
    public static final byte colorA = 3;
    public static final byte colorB = 4;
    public static final byte colorC = 5;
    public static final byte colorD = 6;

    public static final byte colorE = 10;
    public static final byte colorF = 11;

    public static final byte dirOff = 0;
    public static final byte dirUp = 1;
    public static final byte dirDown = 2;

    public static final byte maxSlots = 50;

    public static final byte slotNone = 0;
    public static final byte slotOne = 1;
    public static final byte slotTwo = 2;
    public static final byte slotThree = 3;

    int palette[] = {0xffffff, 0x6366f4, 0xfc00ff, 0xfffc00
    };

    /**
     * 40 rows of 30 bytes: column 0 holds an id, column 1 a value that must also match for two
     * entries to merge, and column 2 a count. Filled rows sit at the front, because countFilled
     * stops at the first row whose count is below 1.
     */
    static byte slotData[][] = new byte[40][30];

    static final int slotCount = 4;
    static final int slotRows = 4;

    static int autoSaveDelay = 10;
    static boolean savePending;
    int selection;

    /**
     * Three rows of 30 bytes: column 0 holds an id whose tens digit picks the stat in
     * applyBonuses, column 2 a count that must be positive for a bonus, and column 10 a tier.
     */
    static byte slotFlags[][] = new byte[3][30];
    /**
     * Per save slot: year mod 100, month, day, hour, minute, second and player level. A zero month
     * marks a slot that was never saved.
     */
    static byte saveTimes[][] = new byte[4][7];

    /**
     * Refreshed at the start of each save so the slot time is the moment of saving.
     */
    Calendar calendar;
    /**
     * Opened by openStore at the start of saveGame and loadGame and closed before they return on
     * their normal paths.
     */
    RecordStore store;

    public SaveMenu(GameCanvas2 game) {
        this.game = game;
    }

    /**
     * Must run before handleBuildKey, drawUpgradePanel or an upgrade by key, which index these
     * arrays. The last refunds column is also the fixed sum paid when a level-5 actor at its top
     * level is sold.
     */
    public void initCosts() {
        costs = new short[]{35, 45, 45, 15, 80};
        upgradeCosts = new short[]{35, 45, 45, 35, 80};
        refunds = new short[][]{{20, 50, 75, 95, 110},
                {30, 60, 80, 100, 120},
                {30, 60, 80, 100, 120},
                {10, 15, 25, 40, 55},
                {60, 100, 130, 150, 180}
        };

    }

    public void onTick(int status, int select, int select2) {
    }

    public static void setPage(int toPage) {
        // STATE_23 is set before the page changes, so paint and handleKey pick up the new page on
        // the next pass.
        GameCanvas.setStatus(GameCanvas.STATE_23);
        page = toPage;
    }

    /**
     * Pages other than build and upgrade leave the frame untouched here, because only those two
     * draw the scene and their panel.
     */
    public void paint(Graphics g) {
        switch (page) {
            case pageBuild: {
                game.drawScene(g, false);
                drawBuildPanel(70 + ScreenLayout.originX, 60 + ScreenLayout.originY);
                // Icon of the current build choice, 100 pixels under the panel's anchor.
                Renderer.drawImage(iconIds[slotCounts[1]], 60 + ScreenLayout.originX, 60 + ScreenLayout.originY + 100, 20, (byte) 0, 1000);
                break;
            }
            case pageUpgrade: {
                game.drawScene(g, false);
                // the panel is shifted inward at the left and right map edges
                if (GameCanvas2.player.posX == 0) {
                    // At column 0 the x is 0 × tileW − 16 + 50 = 34, so the panel starts on screen
                    // instead of at −16.
                    drawUpgradePanel(GameCanvas2.player.posX * ScreenLayout.tileW
                            - 16 + 50, GameCanvas2.player.posY
                            * ScreenLayout.tileH + 46);
                    break;
                }
                if (GameCanvas2.player.posX == 14) {
                    // At column 14 the panel moves 50 pixels left of its usual place.
                    drawUpgradePanel(GameCanvas2.player.posX * ScreenLayout.tileW
                            - 16 - 50, GameCanvas2.player.posY
                            * ScreenLayout.tileH + 46);
                    break;
                }
                drawUpgradePanel(GameCanvas2.player.posX * ScreenLayout.tileW
                        - 16, GameCanvas2.player.posY
                        * ScreenLayout.tileH + 46);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Keys reach only the build or upgrade handler; all other pages ignore them here.
     */
    public void handleKey(int key) {

        switch (page) {
            case pageBuild: {
                handleBuildKey(key);
                break;
            }
            case pageUpgrade: {
                handleUpgradeKey(key);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Greys out each button whose price is above money, then draws the panel, the cursor on the
     * current choice and a range preview around the player's tile. The thresholds 35, 45, 15 and
     * 80 repeat costs[], so a price change must be made in both places.
     */
    void drawBuildPanel(int centerX, int centerY) {
        if (game.money < 35) {
            Renderer.drawClip(45, centerX + 18, centerY, buttonRects[0], 20, (byte) 0, 1001);
        }
        if (game.money < 45) {
            Renderer.drawClip(45, centerX + 56, centerY, buttonRects[1], 20, (byte) 0, 1001);
            Renderer.drawClip(45, centerX, centerY + 45, buttonRects[2], 20, (byte) 0, 1001);
        }
        if (game.money < 15) {
            Renderer.drawClip(45, centerX + 38, centerY + 45, buttonRects[3], 20, (byte) 0, 1001);
        }
        if (game.money < 80) {
            Renderer.drawClip(45, centerX + 76, centerY + 45, buttonRects[4], 20, (byte) 0, 1001);
        }
        Renderer.drawImage(44, centerX, centerY, 20, (byte) 0, 1000);

        int cursorOffsets[][] = {{35, -2},
                {72, -2},
                {17, 40},
                {53, 40},
                {91, 40}
        };
        // slotCounts[1] is the build choice kept in 0–4 by handleBuildKey.
        int selection = slotCounts[1];

        // cursorOffsets has five rows, matching the 0–4 range of slotCounts[1].
        drawCursor(centerX + cursorOffsets[selection][0],
                centerY + cursorOffsets[selection][1], 1002);

        // Starts at the pixel centre of the player's tile; the shape's columns 2 and 3 then pull
        // the origin left and up before drawRange.
        int actorX = GameCanvas2.player.posX * ScreenLayout.tileW
                + ScreenLayout.tileW / 2;
        actorX -= Hero.rangeShapes[buttonShapes[selection]][2];

        int actorY = GameCanvas2.player.posY * ScreenLayout.tileH
                + ScreenLayout.tileH / 2;
        actorY -= Hero.rangeShapes[buttonShapes[selection]][3] / 2;

        GameCanvas2.player.drawRange(actorX, actorY,
                buttonShapes[selection]);
    }

    /**
     * Draws the panel, then, for an actor on the player's tile, the upgrade price on the right and
     * the refund on the left, and sets upgradeBlocked when money is below the upgrade price or the
     * actor is at maxLevel. Worked case: kind 21 at level 2 with 40 money shows 45 and 60 and
     * blocks the upgrade.
     */
    void drawUpgradePanel(int x, int y) {
        Renderer.drawRegion(47, x, y - 8, 0, 0, 28, 47, 3, (byte) 0, 1000);

        // -1 means the tile is empty: no numbers are drawn and upgradeBlocked keeps its previous
        // value.
        int index = game.findActorAt(GameCanvas2.player.posX, GameCanvas2.player.posY);
        if (index != -1) {
            // The cast assumes every element of game.actors is a Hero.
            Hero target = (Hero) game.actors
                    .elementAt(index);
            switch (target.kind) {
                case 20:
                    Renderer.drawNumber(51, costs[0], x + 54, y + 16, 8, 1, 36, 1001, 7, 0);

                    // refunds is indexed by kind − 20 and level − 1. Only levels 1–5 show a
                    // value.
                    if (target.level == 1)
                        Renderer.drawNumber(51, refunds[0][0], x - 3, y + 15, 8, 1, 36, 1001, 7, 0);
                    else if (target.level == 2)
                        Renderer.drawNumber(51, refunds[0][1], x - 3, y + 15, 8, 1, 36, 1001, 7, 0);
                    else if (target.level == 3) {
                        Renderer.drawNumber(51, refunds[0][2], x - 3, y + 15, 8, 1, 36, 1001, 7, 0);
                    } else if (target.level == 4) {
                        Renderer.drawNumber(51, refunds[0][3], x - 3, y + 15, 8, 1, 36, 1001, 7, 0);
                    } else if (target.level == 5) {
                        Renderer.drawNumber(51, refunds[0][4], x - 3, y + 15, 8, 1, 36, 1001, 7, 0);
                    }
                    // 35 is the same threshold handleUpgradeKey checks before charging for kind
                    // 20.
                    if (game.money >= 35 && target.level != target.maxLevel) {
                        upgradeBlocked = false;
                        break;
                    }
                    upgradeBlocked = true;
                    break;
                case 21:
                    Renderer.drawNumber(51, costs[1], x + 54, y + 16, 8, 1, 36, 1001, 7, 0);

                    if (target.level == 1)
                        Renderer.drawNumber(51, refunds[1][0], x - 3, y + 15, 8, 1, 36, 1001, 7, 0);
                    else if (target.level == 2)
                        Renderer.drawNumber(51, refunds[1][1], x - 3, y + 15, 8, 1, 36, 1001, 7, 0);
                    else if (target.level == 3) {
                        Renderer.drawNumber(51, refunds[1][2], x - 3, y + 15, 8, 1, 36, 1001, 7, 0);
                    } else if (target.level == 4) {
                        Renderer.drawNumber(51, refunds[1][3], x - 3, y + 15, 8, 1, 36, 1001, 7, 0);
                    } else if (target.level == 5) {
                        Renderer.drawNumber(51, refunds[1][4], x - 3, y + 15, 8, 1, 36, 1001, 7, 0);
                    }
                    if (game.money >= 45 && target.level != target.maxLevel) {
                        upgradeBlocked = false;
                        break;
                    }
                    upgradeBlocked = true;
                    break;
                case 22:
                    Renderer.drawNumber(51, costs[2], x + 54, y + 16, 8, 1, 36, 1001, 7, 0);

                    if (target.level == 1)
                        Renderer.drawNumber(51, refunds[2][0], x - 3, y + 15, 8, 1, 36, 1001, 7, 0);
                    else if (target.level == 2)
                        Renderer.drawNumber(51, refunds[2][1], x - 3, y + 15, 8, 1, 36, 1001, 7, 0);
                    else if (target.level == 3) {
                        Renderer.drawNumber(51, refunds[2][2], x - 3, y + 15, 8, 1, 36, 1001, 7, 0);
                    } else if (target.level == 4) {
                        Renderer.drawNumber(51, refunds[2][3], x - 3, y + 15, 8, 1, 36, 1001, 7, 0);
                    } else if (target.level == 5) {
                        Renderer.drawNumber(51, refunds[2][4], x - 3, y + 15, 8, 1, 36, 1001, 7, 0);
                    }
                    if (game.money >= 45 && target.level != target.maxLevel) {
                        upgradeBlocked = false;
                        break;
                    }
                    upgradeBlocked = true;
                    break;
                case 23:
                    Renderer.drawNumber(51, upgradeCosts[3], x + 54, y + 16, 8, 1, 36, 1001, 7, 0);

                    if (target.level == 1)
                        Renderer.drawNumber(51, refunds[3][0], x - 3, y + 15, 8, 1, 36, 1001, 7, 0);
                    else if (target.level == 2)
                        Renderer.drawNumber(51, refunds[3][1], x - 3, y + 15, 8, 1, 36, 1001, 7, 0);
                    else if (target.level == 3) {
                        Renderer.drawNumber(51, refunds[3][2], x - 3, y + 15, 8, 1, 36, 1001, 7, 0);
                    } else if (target.level == 4) {
                        Renderer.drawNumber(51, refunds[3][3], x - 3, y + 15, 8, 1, 36, 1001, 7, 0);
                    } else if (target.level == 5) {
                        Renderer.drawNumber(51, refunds[3][4], x - 3, y + 15, 8, 1, 36, 1001, 7, 0);
                    }
                    // Kind 23 is blocked against its upgrade price of 35, not its build price of
                    // 15.
                    if (game.money >= 35 && target.level != target.maxLevel) {
                        upgradeBlocked = false;
                        break;
                    }
                    upgradeBlocked = true;
                    break;
                case 24:
                    Renderer.drawNumber(51, costs[4], x + 54, y + 16, 8, 1, 36, 1001, 7, 0);

                    if (target.level == 1)
                        Renderer.drawNumber(51, refunds[4][0], x - 3, y + 15, 8, 1, 36, 1001, 7, 0);
                    else if (target.level == 2)
                        Renderer.drawNumber(51, refunds[4][1], x - 3, y + 15, 8, 1, 36, 1001, 7, 0);
                    else if (target.level == 3) {
                        Renderer.drawNumber(51, refunds[4][2], x - 3, y + 15, 8, 1, 36, 1001, 7, 0);
                    } else if (target.level == 4) {
                        Renderer.drawNumber(51, refunds[4][3], x - 3, y + 15, 8, 1, 36, 1001, 7, 0);
                    } else if (target.level == 5) {
                        Renderer.drawNumber(51, refunds[4][4], x - 3, y + 15, 8, 1, 36, 1001, 7, 0);
                    }
                    if (game.money >= 80 && target.level != target.maxLevel) {
                        upgradeBlocked = false;
                        break;
                    }
                    upgradeBlocked = true;
                    break;
                default:
                    break;
            }

        }
        // Blocked draws region x 28 and then region x 58 on top of it; otherwise only region x 28
        // is drawn.
        if (upgradeBlocked) {
            Renderer.drawRegion(47, x + 58, y - 8, 28, 0, 29, 47, 3, (byte) 0, 1000);
            Renderer.drawRegion(47, x + 58, y - 8, 58, 0, 29, 47, 3, (byte) 0, 1000);
        } else {
            Renderer.drawRegion(47, x + 58, y - 8, 28, 0, 29, 47, 3, (byte) 0, 1000);
        }

        // Row 0 marks the sell side at the panel's left, row 1 the upgrade side 59 pixels to the
        // right; drawHighlight lifts the marker a further 20 pixels.
        int cursorOffsets[][] = {{0, -18}, {59, -17}};
        drawHighlight(x + cursorOffsets[mode][0], y + cursorOffsets[mode][1], 1000);
    }

    /**
     * Left and right move the build choice, confirm buys it when affordable, and soft right closes
     * the page unless the menu is open.
     */
    public void handleBuildKey(int key) {
        switch (key) {
            case GameCanvas.KEY_SOFT_RIGHT: {
                if (GameCanvas.menuOpen) {
                    return;
                }
                GameCanvas.setStatus(GameCanvas.STATE_7);
                break;
            }
            case GameCanvas.KEY_FIRE:
            case GameCanvas.KEY_5: {
                // The price is checked against costs[], but the amount taken below depends on the
                // kind of actor found on the cell. Kinds 20–24 map to 35, 45, 45, 15 and 80. These
                // numbers repeat costs[] and the thresholds in drawBuildPanel, so all three must
                // change together.
                if (game.money >= costs[slotCounts[1]]) {
                    // buildKinds holds the actor kinds 20–24 for the five build choices. The
                    // same kind is written both to the new actor and to the map tile under the
                    // hero.
                    game.actors.addElement(new Hero(GameCanvas2.player.posX,
                            GameCanvas2.player.posY,
                            buildKinds[slotCounts[1]]));
                    // cellIndex takes pixel coordinates, so the tile position is multiplied by the
                    // tile size first.
                    GameCanvas2.layout.tiles[GameCanvas2.layout.cellIndex(GameCanvas2.player.posX * ScreenLayout.tileW,
                            GameCanvas2.player.posY * ScreenLayout.tileH)] = buildKinds[slotCounts[1]];

                    // If findActorAt returns -1, the actor and tile are still placed but nothing
                    // is charged.
                    int index = game.findActorAt(GameCanvas2.player.posX, GameCanvas2.player.posY);
                    if (index != -1) {
                        switch (((Hero) game.actors.elementAt(index)).kind) {
                            case 20:
                                game.money -= 35;
                                break;
                            case 21:
                                game.money -= 45;
                                break;
                            case 22:
                                game.money -= 45;
                                break;
                            case 23:
                                game.money -= 15;
                                break;
                            case 24:
                                game.money -= 80;
                                break;
                            default:
                                break;
                        }
                    }
                    if (game.money == 0) game.money = 0;
                    // The page closes only after a purchase; with too little money the key leaves
                    // the page open.
                    GameCanvas.setStatus(GameCanvas.STATE_7);
                }
                break;
            }
            case GameCanvas.KEY_RIGHT:
            case GameCanvas.KEY_6: {
                // The build choice stays within 0–4. It indexes the five-entry arrays iconIds,
                // buttonShapes, costs, buildKinds and the cursor offsets in drawBuildPanel.
                if (slotCounts[1] < 4) {
                    slotCounts[1]++;
                }
                break;
            }
            case GameCanvas.KEY_LEFT:
            case GameCanvas.KEY_4: {
                // The choice stops at 0, the lower end of the 0–4 range.
                if (slotCounts[1] > 0) {
                    slotCounts[1]--;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Right picks upgrade, left picks sell (subject to the guide check), confirm applies the mode
     * to the actor on the player's tile, and soft right leaves once the guide allows.
     */
    public void handleUpgradeKey(int key) {
        switch (key) {
            case GameCanvas.KEY_SOFT_RIGHT: {
                // Leaving this page is refused until guideSteps[3] reaches 2.
                if (GameCanvas.guideSteps[3] < 2)
                    return;
                GameCanvas.setStatus(GameCanvas.STATE_7);
                break;
            }
            case GameCanvas.KEY_FIRE:
            case GameCanvas.KEY_5: {
                // An empty tile leaves the page open and changes nothing.
                int index = game.findActorAt(GameCanvas2.player.posX, GameCanvas2.player.posY);
                if (index == -1) {
                    break;
                }
                Hero target = (Hero) game.actors.elementAt(index);
                // An actor at its top level can only be sold. In that case the refund is given
                // only at level 5, and it matches the last column of refunds for that kind.
                if (target.level == target.maxLevel) {
                    // At maxLevel only selling does anything. If maxLevel is not 5, such a sale
                    // removes the actor but pays nothing, since every case below tests level 5.
                    if (mode == 0) {
                        game.actors.removeElementAt(index);
                        // -1 marks the tile as empty after the actor is removed.
                        GameCanvas2.layout.tiles[GameCanvas2.layout.cellIndex(GameCanvas2.player.posX * ScreenLayout.tileW,
                                GameCanvas2.player.posY * ScreenLayout.tileH)] = -1;
                        switch (target.kind) {
                            case 20:
                                if (target.level == 5)
                                    game.money += 110;
                                break;

                            case 21:
                                if (target.level == 5)
                                    game.money += 120;
                                break;

                            case 22:
                                if (target.level == 5)
                                    game.money += 120;
                                break;

                            case 23:
                                if (target.level == 5)
                                    game.money += 55;
                                break;

                            case 24:
                                if (target.level == 5)
                                    game.money += 180;
                                break;

                            default:
                                break;
                        }
                    }
                    // Even when mode is 1, pressing confirm on a top-level actor closes the page
                    // without a purchase.
                    GameCanvas.setStatus(GameCanvas.STATE_7);
                    break;
                }
                // This branch runs only below maxLevel, since the top level returned above. Money
                // is checked before it is taken, so a shortfall changes neither money nor level
                // but still closes the page.
                if (mode == 1) {
                    switch (target.kind) {
                        case 20:
                            if (game.money >= 35) {
                                game.money -= 35;
                                target.level++;
                                target.applyUpgrade();
                            }
                            break;

                        case 21:
                            if (game.money >= 45) {
                                game.money -= 45;
                                target.level++;
                                target.applyUpgrade();
                            }
                            break;

                        case 22:
                            if (game.money >= 45) {
                                game.money -= 45;
                                target.level++;
                                target.applyUpgrade();
                            }
                            break;

                        // Kind 23 costs 15 to place but 35 per upgrade, which is why
                        // drawUpgradePanel shows upgradeCosts[3] for it.
                        case 23:
                            if (game.money >= 35) {
                                game.money -= 35;
                                target.level++;
                                target.applyUpgrade();
                            }
                            break;

                        case 24:
                            if (game.money >= 80) {
                                game.money -= 80;
                                target.level++;
                                target.applyUpgrade();
                            }
                            break;

                        default:
                            break;
                    }
                } else if (mode == 0) {
                    // Selling removes the actor and sets its tile to -1. The refund for levels 1–4
                    // equals refunds[kind − 20][level − 1], the value drawUpgradePanel shows beside
                    // the panel.
                    game.actors.removeElementAt(index);
                    GameCanvas2.layout.tiles[GameCanvas2.layout.cellIndex(GameCanvas2.player.posX * ScreenLayout.tileW,
                            GameCanvas2.player.posY * ScreenLayout.tileH)] = -1;
                    switch (target.kind) {
                        case 20:
                            // Worked case: kind 20 at level 3 pays 75, which is refunds[0][2]. A
                            // level 5 that is below maxLevel matches no branch here and pays
                            // nothing.
                            if (target.level == 1)
                                game.money += 20;
                            else if (target.level == 2)
                                game.money += 50;
                            else if (target.level == 3)
                                game.money += 75;
                            else if (target.level == 4)
                                game.money += 95;
                            break;

                        case 21:
                            if (target.level == 1)
                                game.money += 30;
                            else if (target.level == 2)
                                game.money += 60;
                            else if (target.level == 3)
                                game.money += 80;
                            else if (target.level == 4)
                                game.money += 100;
                            break;

                        case 22:
                            if (target.level == 1)
                                game.money += 30;
                            else if (target.level == 2)
                                game.money += 60;
                            else if (target.level == 3)
                                game.money += 80;
                            else if (target.level == 4)
                                game.money += 100;
                            break;

                        case 23:
                            if (target.level == 1)
                                game.money += 10;
                            else if (target.level == 2)
                                game.money += 15;
                            else if (target.level == 3)
                                game.money += 25;
                            else if (target.level == 4)
                                game.money += 40;
                            break;

                        case 24:
                            if (target.level == 1)
                                game.money += 60;
                            else if (target.level == 2)
                                game.money += 100;
                            else if (target.level == 3)
                                game.money += 130;
                            else if (target.level == 4)
                                game.money += 150;
                            break;

                        default:
                            break;
                    }
                }
                // Any confirm that finds an actor closes the page, whether or not money changed.
                GameCanvas.setStatus(GameCanvas.STATE_7);
                break;
            }
            case GameCanvas.KEY_RIGHT:
            case GameCanvas.KEY_6: {
                // Upgrade mode can always be chosen; only the move to sell is guarded.
                mode = 1;
                break;
            }
            case GameCanvas.KEY_LEFT:
            case GameCanvas.KEY_4: {
                // Switching to sell mode is refused while guideSteps[2] is above 1 and
                // guideSteps[3] is below 2.
                if (GameCanvas.guideSteps[2] > 1 && GameCanvas.guideSteps[3] < 2)
                    return;
                mode = 0;
                break;
            }
            default:
                break;
        }
    }

    public void onSlotChanged(int status, int select, int select2) {
    }

    public void onSelect(int status, int select2) {
    }

    public void onScroll(int status, int select) {
    }

    public void onBack(int status) {
    }

    /**
     * Runs scaleStats for the player's level first, then adds a bonus for each slotFlags row with
     * a positive count. Ids 0–9 raise attack, 10–19 defense and 20–29 speed, and other tens digits
     * add nothing.
     */
    public void applyBonuses() {
        GameCanvas2.player.scaleStats(GameCanvas2.player.level);
        for (int i = 0; i < slotFlags.length; i++) {
            int grade = slotFlags[i][0] / 10;
            // Tiers fall through, so with a base value v of 10: tier 0 adds 10, tier 1 adds 15,
            // tier 2 adds 20 and tier 3 adds 30. Tiers outside 0–3 add nothing.
            int tier = slotFlags[i][10];
            if (slotFlags[i][2] > 0) {
                switch (grade) {
                    case 0:
                        switch (tier) {
                            case 3:
                                GameCanvas2.player.attack += charStats[slotFlags[i][0]][3];
                                //falls through
                            case 2:
                                GameCanvas2.player.attack += charStats[slotFlags[i][0]][3] / 2;
                                //falls through
                            case 1:
                                GameCanvas2.player.attack += charStats[slotFlags[i][0]][3] / 2;
                                //falls through
                            case 0:
                                GameCanvas2.player.attack += charStats[slotFlags[i][0]][3];
                                break;
                        }
                        break;
                    case 1:
                        switch (tier) {
                            case 3:
                                GameCanvas2.player.defense += charStats[slotFlags[i][0]][4];
                                //falls through
                            case 2:
                                GameCanvas2.player.defense += charStats[slotFlags[i][0]][4] / 2;
                                //falls through
                            case 1:
                                GameCanvas2.player.defense += charStats[slotFlags[i][0]][4] / 2;
                                //falls through
                            case 0:
                                GameCanvas2.player.defense += charStats[slotFlags[i][0]][4];
                                break;
                        }
                        break;
                    case 2:
                        switch (tier) {
                            case 3:
                                GameCanvas2.player.speed += charStats[slotFlags[i][0]][6];
                                //falls through
                            case 2:
                                GameCanvas2.player.speed += charStats[slotFlags[i][0]][6] / 2;
                                //falls through
                            case 1:
                                GameCanvas2.player.speed += charStats[slotFlags[i][0]][6] / 2;
                                //falls through
                            case 0:
                                GameCanvas2.player.speed += charStats[slotFlags[i][0]][6];
                                break;
                        }
                        break;
                }
            }
        }
    }

    /**
     * Returns the first row whose column 0 equals element, or -1 when none does or the array has
     * no rows.
     */
    public static int findIndex(int element, byte[][] array) {
        int index = -1;
        if (array.length <= 0) return -1;
        for (int i = 0; i < array.length; i++) {
            if (array[i][0] == element) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Counts only the leading run of rows with count ≥ 1. Counts {2, 1, 0, 3} give 2, because the
     * row after the gap is never reached.
     */
    public static byte countFilled(byte[][] array) {
        byte foundCount = 0;
        for (int i = 0; i < array.length; i++) {
            if (array[i][2] >= 1) {
                foundCount++;
            } else break;
        }

        return foundCount;
    }

    /**
     * A count above 1 is only decremented; otherwise the row is removed by shifting the later rows
     * up. Whatever array is passed, the slotCounts[3] check looks for id 32 in slotData.
     */
    public static void removeEntry(int index, byte[][] array) {
        byte foundCount = countFilled(array);
        if (foundCount < 1) return;
        if (array[index][2] > 1) {
            array[index][2]--;
            return;
        }
        if (findIndex(32, slotData) < slotCounts[3] && findIndex(32, slotData) != -1) {
            slotCounts[3]--;
        }

        // When every row is filled, the last row is left as a copy, and zeroing its count ends the
        // filled run one row earlier.
        if (foundCount == array.length) {
            for (int i = index; i < foundCount - 1; i++) {
                for (int j = 0; j < 30; j++) {
                    array[i][j] = array[i + 1][j];
                }
            }
            array[foundCount - 1][2] = 0;
        } else {
            // When the array is not full, the first unfilled row is copied up too, so its zero
            // count closes the run. Counts {1, 1, 1, 0} with index 0 become {1, 1, 0, 0}.
            try {
                for (int i = index; i < foundCount; i++) {
                    for (int j = 0; j < 30; j++) {
                        array[i][j] = array[i + 1][j];
                    }
                }
            } catch (Exception e) {
                System.out.println("i:");

            }

        }
    }

    /**
     * Cuts text into pieces of exactly numOfChars characters, with a shorter last piece.
     * "abcdefghij" with 4 gives "abcd", "efgh" and "ij". An empty string gives an empty array, and
     * a negative width makes substring throw.
     */
    public static String[] wrapText(String text, int numOfChars) {
        Vector pieces = new Vector();
        while (!text.equals("")) {
            if (text.length() > numOfChars) {
                pieces.addElement(text.substring(0, numOfChars));
                text = text.substring(numOfChars);
            } else {
                pieces.addElement(text);
                text = "";
            }
        }
        String[] results = new String[pieces.size()];
        for (int i = 0; i < pieces.size(); i++) {
            results[i] = (String) pieces.elementAt(i);
        }
        return results;
    }

    /**
     * Draws each wrapped line twice, in colour 0 and then in white one pixel right and down, with
     * lines spaced the font height plus 3 pixels.
     */
    public void drawWrapped(int x, int y, String s, int margin) {
        int charWidth = GameCanvas.FONT_20.charWidth('字');
        int h = GameCanvas.FONT_20.getHeight();
        // Characters per line come from the width of a full-width glyph. With margin 10 and a
        // 12-pixel glyph, (176 − 20) / 12 = 13 characters. A glyph wider than the available width
        // gives 0 and never returns from wrapText.
        String lines[] = wrapText(s, (176 - margin * 2) / charWidth);
        int offset = margin;
        for (int i = 0; i < lines.length; i++) {
            Renderer.drawText((byte) 4, lines[i], x + offset,
                    y + (h + 3) * i, Graphics.TOP | Graphics.LEFT, 0, 30);
            Renderer.drawText((byte) 4, lines[i], x + offset + 1,
                    y + 1 + (h + 3) * i, Graphics.TOP | Graphics.LEFT, 0xffffff, 30);
        }
    }

    /**
     * Draws the entry in the slotData row chosen by slotCounts[3], and below it the name for that
     * row's id wrapped with a 10-pixel margin.
     */
    public void drawHeader(int x, int y, int z) {
        int row = slotCounts[slotThree];
        readSkill(x + 30, y + 60, slotData[row][0], slotData[row][1]);

        byte charNum = slotData[row][0];
        drawWrapped(x, y + 125, names[charNum], 10);
    }

    public void readSkill(int buttonX, int buttonY, int index, int level) {
        short cD = charStats[index][8];
    }

    public void readTier(int buttonX, int buttonY, int index, int level) {
        int grade = charStats[index][0] / 10;
    }

    /**
     * Focused buttons get a light fill, a dark outline inset by 1 and a light fill inset by 2;
     * unfocused ones get two dark fills. The label is drawn only when close is true, centred and 2
     * pixels below the top.
     */
    public void drawButton(int x, int y, int w, int h, String label, boolean focus, int color, boolean close) {
        if (focus) {
            Renderer.drawRect((byte) 1, x, y, w, h, true, 20, 0xFFD27E, 11);
            Renderer.drawRect((byte) 1, x + 1, y + 1, w - 3, h - 3, false, 20, 0x8C4900, 11);
            Renderer.drawRect((byte) 1, x + 2, y + 2, w - 4, h - 4, true, 20, 0xFFD27E, 11);
        } else {
            Renderer.drawRect((byte) 1, x, y, w, h, true, 20, 0x8C4900, 20);
            Renderer.drawRect((byte) 1, x + 1, y + 1, w - 2, h - 2, true, 20, 0x8C4900, 20);
        }
        if (close) Renderer.drawText((byte) 4, label, x + w / 2, y + 2, Graphics.TOP | Graphics.HCENTER, color, 12);

    }

    public void onUpdate(int status, int select, int select2) {
    }

    /**
     * Fixed 8 characters per line and 20 pixels between lines, with no shadow copy.
     */
    public static void drawMultiline(int x, int y, String text, int color) {
        String[] lines = wrapText(text, 8);
        for (int i = 0; i < lines.length; i++) {
            Renderer.drawText((byte) 4, lines[i], x, y + i * 20, Graphics.TOP | Graphics.LEFT, color, 20);
        }
    }

    /**
     * Moves the entry in the slotFlags row at slotCounts[2] into slotData. A filled row with the
     * same nonzero id and the same column 1 gets its count raised; otherwise the entry goes into
     * the first unfilled row. With slotData full and no match, nothing is added, although the
     * flag's id has already been set to 0.
     */
    public void moveFlagToSlots() {
        byte id = slotFlags[slotCounts[2]][0];
        slotFlags[slotCounts[2]][0] = 0;
        byte filled = countFilled(slotData);
        for (int i = 0; i < filled; i++) {
            // Column 1 of the flag row is still intact here, because only column 0 was cleared
            // above.
            if (slotData[i][0] > 0 && slotData[i][0] == id
                    && slotData[i][1] == slotFlags[slotCounts[2]][1]) {
                slotData[i][2]++;
                return;
            }
        }
        if (filled != slotData.length) {
            slotData[filled][0] = id;
            slotData[filled][1] = slotFlags[slotCounts[2]][1];
            slotData[filled][2] = 1;
        }
    }

    /**
     * Four slot buttons with the one at slotCounts[6] focused, and a box showing that slot's save
     * time and level, or the empty marker when its month is 0.
     */
    public void drawSaveSlots(int startX, int startY, int depth) {
        String[] slotNames = new String[]{
                "存档1", "存档2", "存档3", "存档4"};

        for (int i = 0; i < slotNames.length; i++) {
            drawButton(startX + 12, startY + 30 + i * 40, 52, 25, slotNames[i], slotCounts[6] == i, 0, true);
        }

        // Only the year gets a leading zero, so year 5 shows "05" while a month of 3 stays "3".
        String info[] = {"存档于", "" + (saveTimes[slotCounts[6]][0] < 10 ? "0" : "") + saveTimes[slotCounts[6]][0] + "年" + saveTimes[slotCounts[6]][1] + "月"
                , "" + saveTimes[slotCounts[6]][2] + "日" + saveTimes[slotCounts[6]][3] + "时", "" + saveTimes[slotCounts[6]][4] + "分",
                "等级:" + saveTimes[slotCounts[6]][6]};
        int pad = 8;


        drawButton(startX + 70 + pad, startY + 30, 82, 145, "", false, 0, true);
        if (saveTimes[slotCounts[6]][1] != 0) {
            for (int i = 0; i < info.length; i++) {
                drawLabel(startX + 80 + pad, startY + 50 + 20 * i, info[i], depth + 2);
            }

        } else {
            drawLabel(startX + 70 + 40 + pad, startY + 50, "空", depth + 2);
        }
    }

    public void drawLabel(int x, int y, String text, int depth) {
        // Identity comparison: centring applies only when the interned literal itself is passed,
        // as drawSaveSlots does. A string built at run time with the same text is drawn
        // left-aligned.
        Renderer.drawText((byte) 4, text, x, y + 1, text == "空" ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT, 0, depth + 1);

    }

    /**
     * Up and down wrap the slot cursor within 0–3, soft right returns to the previous status, and
     * confirm loads or saves the selected slot.
     */
    public void handleSaveKey(int key) {
        switch (key) {
            case GameCanvas.KEY_SOFT_RIGHT: {
                GameCanvas.setStatus(GameCanvas.previousStatus);
                break;
            }
            case GameCanvas.KEY_SOFT_LEFT:
            case GameCanvas.KEY_FIRE:
            case GameCanvas.KEY_5: {
                // In STATE_31 the confirm key loads the selected slot. In any other status it
                // saves over that slot.
                if (GameCanvas.gameStatus == GameCanvas.STATE_31) {
                    // The result of loadGame is not checked, so status STATE_1 follows even when
                    // reading failed.
                    loadGame(slotCounts[6], true);
                    // A never-saved slot leaves the game data to resetData instead of stale
                    // values.
                    if (saveTimes[slotCounts[6]][1] == 0) {
                        GameCanvas2.saveData.resetData();
                    }
                    GameCanvas.setStatus(GameCanvas.STATE_1);
                    break;
                }
                // Saving keeps the current status, so the slot list stays on screen with its new
                // time.
                saveGame(slotCounts[6]);
                break;
            }
            case GameCanvas.KEY_DOWN:
            case GameCanvas.KEY_8: {
                if (slotCounts[6] < 3) slotCounts[6]++;
                else slotCounts[6] = 0;
                break;
            }
            case GameCanvas.KEY_UP:
            case GameCanvas.KEY_2: {
                if (slotCounts[6] > 0) slotCounts[6]--;
                else slotCounts[6] = 3;
                break;
            }
            default:
                break;
        }

    }

    private void openStore() {
        try {
            // true creates the store when it does not exist. If opening fails, store keeps
            // whatever it held before.
            store = RecordStore.openRecordStore("kbz", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Record layout: 7 time bytes, int level, 40 × 30 slotData bytes, 3 × 30 slotFlags bytes, byte
     * stage, then four ints for experience, gold, kills and saveLimit, which comes to 1318 bytes.
     * Slot n is written to record n + 1, since record store ids start at 1.
     */
    public void saveGame(int saveID) {
        openStore();
        calendar = Calendar.getInstance();

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream dataOutput = new DataOutputStream(bytes);

            // The in-memory slot time changes before the write, so the slot list shows it even if
            // storing then fails.
            saveTimes[saveID][0] = (byte) (calendar.get(Calendar.YEAR) % 100);
            saveTimes[saveID][1] = (byte) (calendar.get(Calendar.MONTH) + 1);
            saveTimes[saveID][2] = (byte) calendar.get(Calendar.DAY_OF_MONTH);
            saveTimes[saveID][3] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
            saveTimes[saveID][4] = (byte) calendar.get(Calendar.MINUTE);
            saveTimes[saveID][5] = (byte) calendar.get(Calendar.SECOND);
            // The byte copy is used for display; the full int level follows in the record.
            saveTimes[saveID][6] = (byte) GameCanvas2.player.level;
            dataOutput.write(saveTimes[saveID]);
            dataOutput.writeInt(GameCanvas2.player.level);

            for (int i = 0; i < slotData.length; i++) {
                dataOutput.write(slotData[i]);
            }
            for (int i = 0; i < slotFlags.length; i++) {
                dataOutput.write(slotFlags[i]);
            }
            dataOutput.writeByte(GameCanvas2.stage);
            dataOutput.writeInt(GameCanvas2.player.experience);
            dataOutput.writeInt(GameCanvas2.player.gold);
            dataOutput.writeInt(GameCanvas2.player.kills);
            dataOutput.writeInt(saveLimit);

            byte[] data = bytes.toByteArray();
            bytes.close();
            dataOutput.close();
            try {
                // setRecord throws when record saveID + 1 does not exist, which sends control to
                // the block that creates the records.
                store.setRecord(saveID + 1, data, 0, data.length);
            } catch (Exception e) {
                // the store is still empty: create all four slot records, the other three
                // blank (a zero month marks a slot as never saved)
                for (int i = 0; i < 4; i++) {
                    store.addRecord(i == saveID ? data : new byte[data.length], 0, data.length);
                }
            }


            store.closeRecordStore();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns true for an empty store (after resetData), for a never-saved slot, or after a full
     * read, and false on any store or read error. With loadLocation false only the 7 time bytes
     * are read, which is enough for the slot list.
     */
    public boolean loadGame(int saveID, boolean loadLocation) {
        openStore();

        try {
            if (store.getNumRecords() < 1) {
                GameCanvas2.saveData.resetData();
                System.out.println("getNumRecords()=" + store.getNumRecords());
                store.closeRecordStore();
                return true;
            }
        } catch (Exception e2) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e1) {
            }
            return false;
        }


        try {
            // The reads below must follow the same order and sizes that saveGame writes.
            byte[] readData = store.getRecord(saveID + 1);
            ByteArrayInputStream byteInput = new ByteArrayInputStream(readData);
            DataInputStream dataInput = new DataInputStream(byteInput);

            dataInput.read(saveTimes[saveID]);
            if (loadLocation) {
                // A zero month stops before the game fields, so the current level, tables and
                // stats stay as they were.
                if (saveTimes[saveID][1] == 0) {
                    byteInput.close();
                    dataInput.close();
                    store.closeRecordStore();
                    return true;
                }
                GameCanvas2.player.level = dataInput.readInt();

                for (int i = 0; i < slotData.length; i++) {
                    dataInput.read(slotData[i]);

                }
                for (int i = 0; i < slotFlags.length; i++) {
                    dataInput.read(slotFlags[i]);
                }

                GameCanvas2.stage = dataInput.readByte();
                GameCanvas2.player.experience = dataInput.readInt();
                GameCanvas2.player.gold = dataInput.readInt();
                GameCanvas2.player.kills = dataInput.readInt();
                // Last field of the record, matching the last writeInt in saveGame.
                saveLimit = dataInput.readInt();

                System.out.println("read db");
            }

            byteInput.close();
            dataInput.close();
            store.closeRecordStore();
            return true;
        } catch (Exception e) {

            e.printStackTrace();
            return false;
        }

    }

    /**
     * Raises the count in column 2 and overwrites the id and tier. Index is not checked against
     * countFilled, so the caller must pass a row inside or directly after the filled run.
     */
    public static void addEntry(int index, byte[][] array, byte element, byte tier) {

        array[index][2]++;
        array[index][0] = element;
        array[index][10] = tier;


    }

    public static void drawPanel(int x, int y, int w, int h, int depth, boolean focused, String txt, int color) {

        // Three fills, each 1 pixel shorter at the top and bottom, stack into dark, orange and
        // light bands.
        Renderer.drawRect((byte) 1, x, y, w, h, true, 20, 0x690000, depth);
        Renderer.drawRect((byte) 1, x, y + 1, w, h - 2, true, 20, 0xFF6C00, depth);
        Renderer.drawRect((byte) 1, x, y + 2, w, h - 4, true, 20, 0xFFE89E, depth);

        Renderer.drawText((byte) 4, txt, x + w / 2 + 1, y + 6,
                Graphics.TOP | Graphics.HCENTER, color, depth);

    }

    public void onLoad(int status, int select, int select2, int select3) {
    }

    public void drawCursor(int x, int y, int depth) {
        // frameCount / 2 % 2 moves the cursor 0 or 1 pixel, changing every two frames: frames 0–1
        // give 0, frames 2–3 give 1.
        Renderer.drawImage(42, x, y + GameCanvas.frameCount / 2 % 2, 33, (byte) 0, depth);
    }

    public void drawHighlight(int x, int y, int depth) {
        // Same bobbing image as drawCursor, but 20 pixels higher.
        Renderer.drawImage(42, x, y - 20 + GameCanvas.frameCount / 2 % 2, 33, (byte) 0, depth);
    }
}
