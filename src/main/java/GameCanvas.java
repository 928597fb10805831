/*
 * Runs the game's full-screen MIDP canvas as a state machine keyed on the static gameStatus byte:
 * paint draws the screen for the current state and advances its per-frame timer, and keyPressed
 * handles keys for the same state, usually by moving a selection or calling setStatus. setStatus
 * is the shared switch point. It zeroes stateTimer and menuIndex, which many states reuse as a
 * frame counter or as the highlighted item, so code that assigns either after calling setStatus
 * overrides that reset. Game data lives in the GameCanvas2 model and the SaveMenu built by the
 * constructor. Each paint ends by depth-sorting and drawing the entries held in Physics. The
 * current level and the unlocked-level flags persist as one record in the RMS store named tdsg.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Only one instance is expected: the constructor stores itself in the static instance field and
 * creates the shared model and saveMenu, and the static helpers below reach the model through
 * those fields.
 */
public final class GameCanvas extends Canvas {
	public static byte removeMark = 0;
	/**
	 * keyPressed always computes a rotated copy of the direction and digit keys, but while this is
	 * false it throws that copy away and dispatches the raw key.
	 */
	boolean mapNumberKeys = false;//是否重映射方向键
	
	//屏幕大小
	public static final int SCREEN_WIDTH = 240;
	public static final int SCREEN_HEIGHT = 320;
	//字体大小
	protected static final Font FONT_20 = Font.getFont(
			Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	//按键值
	public static final int KEY_UP = -1;
	public static final int KEY_DOWN = -2;
	public static final int KEY_LEFT = -3;
	public static final int KEY_RIGHT = -4;
	public static final int KEY_SOFT_LEFT = -6;
	public static final int KEY_SOFT_RIGHT = -7;
	public static final int KEY_FIRE = -5;	
	/**
	 * Digit, star and pound keys use their character codes, as MIDP reports them, so KEY_0 is 48,
	 * KEY_9 is 57, KEY_STAR is 42 and KEY_POUND is 35.
	 */
	public static final byte KEY_0 = (byte) '0';
	public static final byte KEY_1 = (byte) '1';
	public static final byte KEY_2 = (byte) '2';
	public static final byte KEY_3 = (byte) '3';
	public static final byte KEY_4 = (byte) '4';
	public static final byte KEY_5 = (byte) '5';
	public static final byte KEY_6 = (byte) '6';
	public static final byte KEY_7 = (byte) '7';
	public static final byte KEY_8 = (byte) '8';
	public static final byte KEY_9 = (byte) '9';
	public static final byte KEY_STAR = (byte) '*';
	public static final byte KEY_POUND = (byte) '#';
	
	//游戏状态
	protected static final byte STATE_M3 = (byte) -3;//开机画面
	/**
	 * paint and keyPressed each switch on these values. A state with no case in one of the
	 * switches simply draws nothing of its own or ignores keys there.
	 */
	protected static final byte STATE_M2 = (byte) -2;//开机logo页面
	protected static final byte STATE_M1 = (byte) -1;//开机logo页面
	protected static final byte STATE_0 = 0;//开机logo页面
	protected static final byte STATE_1 = 1;//关卡载入
	protected static final byte STATE_2 = 2;//主菜单页面
	protected static final byte STATE_3 = 3;//游戏菜单页面-暂停
	protected static final byte STATE_4 = 4;//游戏设置页面
	protected static final byte STATE_5 = 5;//游戏帮助页面
	protected static final byte STATE_6 = 6;//游戏关于页面
	protected static final byte STATE_7 = 7;//游戏主界面页面
	protected static final byte STATE_8 = 8;//重试选择页面
	protected static final byte STATE_9 = 9;
	protected static final byte STATE_10 = 10;
	protected static final byte STATE_11 = 11;//关卡选择界面
	protected static final byte STATE_12 = 12;
	protected static final byte STATE_14 = 14;//旋转收起过渡，结束后进入游戏
	protected static final byte STATE_15 = 15;//旋转过渡，结束后进入下一关或结算
	protected static final byte STATE_16 = 16;
	protected static final byte STATE_17 = 17;//过场图片，结束后回主菜单
	protected static final byte STATE_18 = 18;//通关字幕
	protected static final byte STATE_19 = 19;//过关后选择下一关或主菜单
	protected static final byte STATE_20 = 20;//失败后选择重试或主菜单
	protected static final byte STATE_21 = 21;//感谢使用后退出
	protected static final byte STATE_22 = 22;//故事文字
	protected static final byte STATE_25 = 25;//建造引导页面
	protected static final byte STATE_23 = 23;//存档读档页面
	protected static final byte STATE_24 = 24;
	protected static final byte STATE_30 = 30;//存档读档操作页面（存档）
	protected static final byte STATE_31 = 31;//存档读档操作页面（读档）
	protected static final byte STATE_32 = 32;
	protected static final byte STATE_33 = 33;//开启音乐询问页面
	protected static final byte STATE_34 = 34;//加载页面
	protected static final byte STATE_35 = 35;
	protected static final byte STATE_36 = 36;
	protected static final byte STATE_37 = 37;
	protected static final byte STATE_38 = 38;
	protected static final byte STATE_39 = 39;
	protected static final byte STATE_40 = 40;//提示列表
	protected static final byte STATE_41 = 41;
	protected static final byte STATE_42 = 42;//圆圈过渡页面
	protected static final byte STATE_43 = 43;
	protected static final byte STATE_44 = 44;
	protected static final byte STATE_45 = 45;//黑屏，按键返回游戏
	protected static final byte STATE_60 = 60;//返回主菜单确认页面
	protected static final byte STATE_61 = 61;
	protected static final byte STATE_62 = 62;//备用
	protected static final byte STATE_70 = 70;//退出页面
	protected static final byte STATE_71 = 71;//确定退出
	protected static final byte STATE_73 = 73;
	//菜单
	
	String[] categoryNames = new String[] { "属性", "装备", "物品", "任务", "存档" };
	String[] actionNames = new String[] { "查看", "使用", "分解", "丢弃", "取消" };
	String[] shortActionNames = new String[] { "查看", "丢弃", "取消" };
	/**
	 * Starting at STATE_M3 makes the first frames show IntroScreens.paintLogo and pass keys to
	 * IntroScreens.
	 */
	static byte gameStatus = (byte) -3;//游戏状态
	/**
	 * paint records STATE_2, STATE_3 or STATE_7 here, so the settings, help, about and exit
	 * screens return to whichever of the main menu, pause menu or play screen was shown last.
	 * setStatus also skips its slot-count reset while this holds STATE_62.
	 */
	static byte previousStatus = (byte) -3;//上一个游戏状态
	/**
	 * Zeroed by every setStatus call. Animated states count frames in it, while the pause menu,
	 * help pages, retry choice, return confirmation and level select use it as the selected item
	 * or page.
	 */
	static int stateTimer = 0;//计时
	/**
	 * Selected entry for the main menu and for the retry and next-level button pairs. It wraps at
	 * the ends of menuItems or retryItems.
	 */
	static int menuIndex = 0;//菜单选择
	static boolean firstRun = true;
	/**
	 * Incremented once per paint; the loading walker animation picks frame frameCount % 4 from it.
	 */
	public static int frameCount = 0;	//总计时
	public static boolean isPaused = false;//暂停
	public static boolean soundEnabled = false;//音效

	static GameCanvas2 model;//游戏模型层
	static GameCanvas instance;//游戏显示层
	/**
	 * True only when the system property platform is the exact text null; a missing property
	 * leaves it false because the comparison is made on the literal.
	 */
	boolean isPlatformNull;
	
	static SaveMenu saveMenu;
	boolean navUp;
	boolean navDown;
	private int pendingCount = 0;
	/**
	 * Its length of 6 bounds menuIndex on the main menu, and drawMainMenu maps each index to a
	 * strip row through its own order array.
	 */
	String[] menuItems = { "新游戏", "继续游戏", "游戏设置", "更多游戏", "游戏关于", "退出" };//主菜单选项
	/**
	 * Its length of 2 bounds menuIndex in both STATE_8 and STATE_19.
	 */
	String[] retryItems = { "再试一次", "主菜单" };
	int[][] slotRects = { { 0, 0, 32, 31 }, { 0, 0, 32, 31 },
			{ 0, 0, 32, 31 }, { 0, 0, 32, 31 }, { 0, 0, 32, 31 },
			{ 0, 0, 32, 31 }, { 0, 0, 32, 31 }, { 0, 0, 32, 31 },
			{ 0, 0, 32, 31 }, { 0, 0, 32, 31 }, { 0, 0, 32, 31 },
			{ 0, 0, 32, 31 }, { 0, 0, 32, 31 }, { 0, 0, 32, 31 },
			{ 0, 0, 32, 31 }, { 0, 0, 32, 31 }, { 0, 0, 32, 31 },
			{ 0, 0, 32, 31 }, { 0, 0, 32, 31 } };
	int[][] anchorPoints = { { 70, 177 }, { 92, 182 }, { 105, 167 }, { 97, 146 },
			{ 88, 122 }, { 96, 100 }, { 105, 86 }, { 126, 94 }, { 147, 87 },
			{ 172, 84 }, { 193, 83 }, { 215, 78 }, { 200, 97 }, { 194, 119 },
			{ 194, 142 }, { 180, 161 }, { 185, 185 }, { 197, 203 },
			{ 220, 199 } };
	/**
	 * One flag per level index 0 to 14, with only level 0 open at first. STATE_19 sets the flag
	 * for the level just reached, and saveGame and loadGame write and read all 15 in array order.
	 */
	boolean[] unlocked = { true, false, false, false, false, false, false,
			false, false, false, false, false, false, false, false };
	/**
	 * Its length of 5 bounds the pause-menu selection kept in stateTimer; drawPauseMenu draws the
	 * wheel rows in the order 0, 2, 1, 4, 3.
	 */
	String[] pauseItems = { "返回游戏", "游戏设置", "游戏帮助", "游戏关于", "返回菜单" };//游戏暂停界面
	int visibleCount = 10;
	byte lastKey = 0;
	/**
	 * Entered only through hideNotify; any key then restores savedStatus directly.
	 */
	protected static final byte STATE_50 = 50;//暂停页面

	/**
	 * The constructor gives these a layout-based start, but paint sets both to 0 at the top of
	 * every frame before any screen reads them.
	 */
	int offsetX;
	int offsetY;
	boolean needsRedraw;
	int lastLoggedStatus;

	String[] messages;
	int cursor;
	/**
	 * drawMainMenu clears this every frame. When it is set, drawStoryText scrolls an empty story
	 * and a confirm in STATE_22 goes to STATE_18 instead of STATE_17.
	 */
	boolean introDone;
	/**
	 * Index into textLines, chosen at random each time setStatus enters STATE_1 and read by
	 * drawIntroScroll.
	 */
	static int pickIndex = 0;
	/**
	 * Seven empty lines until the constructor replaces them with the non-empty lines of num.txt.
	 */
	static String[] textLines = { "", "", "", "", "", "", "" };
	byte[][] mapBytes;
	String[][] rowTexts;
	public static final String[] characterNames = { "玛丽", "爷爷", "蛋糕老人", "鬼妖蝶",
			"巫婆" };
	static final int CELL_COUNT = 9;
	static final int CHOICE_COUNT = 2;
	static int counter;
	/**
	 * Read by handleBack; every value ends in STATE_7, and only 4 and 8 also change model state.
	 */
	static byte pendingBack;
	static byte lastBuild;
	/**
	 * Set by the first confirm key in STATE_10, and cleared again when KEY_0 runs handleBack.
	 */
	boolean confirmPending;
	static final byte MODE_ONE = 1;
	int scrollOffset;
	int boundLeft;
	int boundRight;
	int boundTop;
	int boundBottom;
	/**
	 * colorTextLines and colorTextColors are parallel arrays of equal length with one character
	 * per entry, filled by parseColorText and read by drawColorText.
	 */
	static String[] colorTextLines;
	static char[] colorTextColors;
	static boolean keyLock;
	/**
	 * Raised by confirm keys and consumed on the next paint by drawMainMenu. In the pause menu
	 * paint raises it every frame, so a confirm key there acts at once.
	 */
	static boolean selectPending;
	/**
	 * With cellSize 8, cellPad 1 and a 240x320 screen, the constructor derives cellsPerRow 30,
	 * visibleCols 11 and bufferCols 28.
	 */
	byte cellSize;
	byte cellPad;
	byte maxSteps;
	int cellsPerRow;
	int visibleCols;
	int[] columnCounts;
	int bufferCols;

	// ===== 关于文本（静态） =====
	private static final String[] aboutLines = { "游戏名称：", "坦克大决战",
			"（终极塔防）", "发行商：", "示范发行", "网络有限公司", "开发商：样例工作室",
			"示范发行网络", "有限公司为", "坦克大决战", "(终极塔防)游戏",
			"的软件著作权人", "样例工作室授权示范", "发行网络有", "限", "公司在中国大陆从",
			"事本游戏的商业运营。", "样例工作室同时负责处",
			"理本游戏运营的相关", "客户服务及技术支持", "客服电话：", "12345678900",
			"客服邮箱 :", "support", "@mail.example" };
	/**
	 * Computed on each help-screen paint. keyPressed reads it for page wrapping, so before the
	 * first help paint it is 0 and right or left simply leave the page at 0.
	 */
	private int helpPages;

	// ===== 帮助文本（静态） =====
	final static String[] helpLines = { "方向键右/数字键6：", "向右移动", "方向键左/数字键4：",
			"向左移动", "方向键上/数字键2：", "向上移动", "方向键下/数字键8：", "向下移动", "确定键/数字键5：",
			"选择建造", "左软键：系统菜单", "右软键：返回", "炮塔：近战攻击单位，", "等级越高伤害越高，",
			"共五级", "干扰车：远程攻击单位，", "攻击敌方时附带减速效",
			"果，效果随单位升级得", "到提升，共五级", "坦克：远程攻击单位，",
			"等级越高伤害越高，", "共五级", "指挥飞机：辅助单位，提升",
			"周围单位的攻击力,共五级", "导弹车：远程攻击单位，",
			"能对限定范围内的敌人造", "成大面积伤害，,等级越",
			"高威力越大，共五级。" };

	int pressedAt;

	static SoundPlayer soundPlayer = new SoundPlayer();

	boolean pendingSound;
	/**
	 * Set by the sound prompt and toggled in settings. startMusic does nothing while it is false,
	 * and stopMusic acts only while it is false.
	 */
	static boolean soundOn;
	/**
	 * hideNotify stores gameStatus here only when hidden is false, so a second hide before a key
	 * press does not overwrite it with STATE_50.
	 */
	byte savedStatus;
	boolean hidden;
	int holdCount;
	/**
	 * -1 means no direction; STATE_44 sets 0 for left, 1 for right, 2 for up and 3 for down, and
	 * every key release resets it.
	 */
	byte pointerDir;
	/**
	 * listReturn and listItems are filled by showList and read by drawList while STATE_40 is
	 * active.
	 */
	static byte listReturn;

	static String[] listItems;
	int scaleX;
	int scaleY;
	static int[] pixelBuffer = new int[SCREEN_WIDTH * SCREEN_HEIGHT];//240*320，用于绘制纯色半透明浮层的缓存
	int lastTick;
	short[][] mapCells;
	short[][] mapLayer;
	/**
	 * Bit mask with one bit per key as given by flagOfKey; hideNotify clears it because releases
	 * that happen while hidden are not seen.
	 */
	static int keyFlags;
	/**
	 * Four hint texts indexed by guideStep; guideTextRects uses the same index to pick the clip
	 * that drawGuideHint draws.
	 */
	String[] guideTexts;
	int[][] guideTextRects;
	/**
	 * One slot per guide step: 0 not yet shown, 1 showing in STATE_25, 2 finished.
	 */
	static int[] guideSteps = { 0, 0, 0, 0 };
	int guideStep;
	int buildPage;
	static int fontHeight;
	/**
	 * The map cell, column 3 and row 3, on which every guide step is confirmed and around which
	 * the hint is drawn.
	 */
	static final int[] guideCell = { 3, 3 };
	/**
	 * Cycles 0, 1, 2 so the guide arrow moves down by up to 2 pixels and back.
	 */
	int blinkFrame;
	static boolean menuOpen;
	/**
	 * Four 21x21 source clips for the fixed title pieces; flashRects holds four growing clips used
	 * on the newest piece.
	 */
	int[][] pieceRects;
	int[][] flashRects;
	int pieceY;
	/**
	 * Six x positions 30 pixels apart, one per title piece: four fixed pieces and then the tens
	 * and ones digits.
	 */
	int[] pieceX;
	/**
	 * Set when a level starts from the main menu or the next-level button. While set, play keys
	 * are ignored and the level 0 guide is not triggered, until drawLevelTitle clears it after
	 * frame 28.
	 */
	boolean inTransition;

	/**
	 * Digits of the one-based level number, written by drawTitlePiece on each call, so level index
	 * 8 gives 0 and 9.
	 */
	static int tensDigit = 0;
	static int onesDigit = 0;
	
	public GameCanvas() {
		// These start 32 and 50 pixels inside the layout origin, though paint zeroes both on every
		// frame.
		offsetX = ScreenLayout.originX + 16 + 16;
		offsetY = ScreenLayout.originY + 25 + 25;
		lastLoggedStatus = 0;
		messages = null;
		cursor = 0;
		scrollOffset = -100;
		boundLeft = 340;
		boundRight = 340;
		boundTop = 340;
		boundBottom = 340;
		cellSize = 8;
		cellPad = 1;
		maxSteps = 3;
		// 240 / 8 = 30 cells per row, then 320 / 30 + 1 = 11 columns, and 11 * 1 + 30 / 2 + 2 = 28
		// buffer columns.
		cellsPerRow = SCREEN_WIDTH / cellSize;
		visibleCols = SCREEN_HEIGHT / cellsPerRow + 1;
		columnCounts = new int[visibleCols];
		bufferCols = visibleCols * cellPad + cellsPerRow / 2 + 2;
		pressedAt = 0;
		holdCount = 0;
		pointerDir = -1;
		scaleX = 1;
		scaleY = 1;
		mapCells = null;
		mapLayer = null;
		guideTexts = (new String[] {
				"\u9009\u4E2D\u7A7A\u5730\u5EFA\u9020", "\u9009\u62E9\u5EFA\u9020\u58EB\u5175",
				"\u5347\u7EA7\u63D0\u5347\u653B\u51FB\u529B",
				"\u6218\u6597\u5F00\u59CB" });
		guideTextRects = (new int[][] { { 0, 0, 83, 13 }, { 0, 14, 83, 13 },
				{ 0, 28, 85, 13 }, { 0, 42, 85, 13 } });
		buildPage = 0;
		pieceRects = (new int[][] { { 0, 0, 21, 21 }, { 21, 0, 21, 21 },
				{ 42, 0, 21, 21 }, { 63, 0, 21, 21 } });
		flashRects = (new int[][] { { 0, 0, 16, 16 }, { 17, 0, 24, 24 },
				{ 42, 0, 32, 32 }, { 75, 0, 34, 34 } });
		pieceY = 150;
		pieceX = (new int[] { 39, 69, 99, 129, 159, 189 });
		inTransition = false;
		this.setFullScreenMode(true);//设置为全屏模式
		// instance is published before the model and SaveMenu are created, so their constructors
		// can already reach it through the static field.
		instance = this;
		model = new GameCanvas2();
		saveMenu = new SaveMenu(model);
		fontHeight = FONT_20.getHeight();
		isPlatformNull = false;
		// Comparing from the literal means a missing property returns false instead of throwing.
		if ("null".equals(System.getProperty("platform"))) {
			isPlatformNull = true;
		}
		// num.txt is read from /dat and split on newlines; each resulting line is one intro text
		// that setStatus can pick for STATE_1.
		textLines = splitLines(loadText("num.txt"), "\n");
		IntroScreens.init();
	}
	
	public static void setStatus(byte state) {// 设置状态
		
		// Every state change starts with a zero timer and first menu entry, so callers that want
		// another value must assign it after this call.
		stateTimer = 0;
		menuIndex = 0;
		if (state == STATE_1) {
			// Picked before gameStatus changes, so drawIntroScroll already finds a valid index on
			// its first frame.
			pickIndex = model.random(textLines.length);//随机选一段开场文字
		}
		gameStatus = state;
		// Entering the save screen, the main menu or play clears every SaveMenu.slotCounts entry
		// except index 8, unless the previous state was STATE_62.
		if ((state == STATE_23 || state == STATE_2 || state == STATE_7)
				&& previousStatus != STATE_62) {
			for (int i = 0; i < SaveMenu.slotCounts.length; i++) {
				if (i != 8) {
					SaveMenu.slotCounts[i] = 0;
				}
			}
		}
		return;
	}

	/**
	 * Draws image 41 at the layout origin as the frame behind the menu and settings screens.
	 */
	private void drawFrameBorder() {
		Renderer.drawImage(41, ScreenLayout.originX, ScreenLayout.originY, 20,
				(byte) 0, 1);
	}

	/**
	 * Leaves play for a menu state (3: the pause menu); the draw queue is emptied.
	 */
	public static void resetScene(byte state) {
		Physics.clear();
		setStatus(state);
	}

	public void paintLevelSelect(Graphics g) {

	}
	
	/**
	 * Keys only raise selectPending; the choice is applied here on the next paint, which also
	 * draws the six-entry wheel with the current highlight.
	 */
	public void drawMainMenu(Graphics g) {//新的游戏菜单
		introDone = false;
		fillScreen(g, 0x0);
		// order[i] is the strip row drawn for entry i, so entries 2 and 3 and entries 4 and 5 show
		// each other's artwork rows.
		int[] order = { 0, 1, 3, 2, 5, 4 };
		drawFrameBorder();
		drawMenuWheel(120,290,order,menuIndex,1000);
		if (selectPending) {
			switch (menuIndex) {
			case 0:
				// A stored save is loaded first so its level and unlocked flags survive; resetData
				// then clears score, slot data and wave but does not touch the level.
				if(hasSave()){
					loadGame();
				}
				inTransition = true;
				resetData();
				setStatus(STATE_1);
				break;
			case 1:
				setStatus(STATE_73);
				break;
			case 2:				
				setStatus(STATE_4);
				break;
			case 3:
				setStatus(STATE_5);
				break;
			case 4:
				setStatus(STATE_6);
				break;
			case 5:
				setStatus(STATE_70);
				break;
			}
			// setStatus has already zeroed menuIndex; this clears it again along with the pending
			// flag so the next key starts fresh.
			menuIndex = 0;
			selectPending = false;
		}
	}
	
	/**
	 * Entry i sits at y = cy - 45 - (4 - i) * 30, so with cy 290 the six entries run from 125 to
	 * 275. Unselected entries come from source x 0 at width 70, and the selected one is drawn last
	 * from source x 72 at width 72.
	 */
	public void drawMenuWheel(int cx, int cy, int[] order, int selected, int alpha) {
		for (int i = 0; i < 6; i++) {
			if (i!=selected){
				Renderer.drawRegion(40, cx, cy-45-(4-i)*30, 0, order[i]*22, 70, 22, 33, (byte) 0, alpha);
			}
		}
		Renderer.drawRegion(40, cx, cy-45-(4-selected)*30, 72, order[selected]*22, 72, 22, 33, (byte) 0, alpha);	
	}
	
	/**
	 * Same layout as drawMenuWheel with five entries, but the strip columns are swapped:
	 * unselected entries come from x 72 and the selected one from x 0. With cy 305 the rows run
	 * from 140 to 260.
	 */
	public void drawSideWheel(int cx, int cy, int[] order, int selected, int alpha) {
		for (int i = 0; i < 5; i++) {
			if (i!=selected){
				Renderer.drawRegion(49, cx, cy-45-(4-i)*30, 72, order[i]*22, 69, 22, 33, (byte) 0, alpha);
			}
		}
		Renderer.drawRegion(49, cx, cy-45-(4-selected)*30, 0, order[selected]*22, 69, 22, 33, (byte) 0, alpha);
	}

	/**
	 * The selection comes from stateTimer, which keyPressed moves in STATE_3; the x and y
	 * arguments are not read.
	 */
	private void drawPauseMenu(Graphics g, int x, int y) {
		drawFrameBorder();
		drawSideWheel(120,305,new int[] {0,2,1,4,3},stateTimer,1000);		
	}

	public static void fillScreen(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
	}

	/**
	 * The timer advances before y is computed, so the block starts at 315 and rises 5 pixels per
	 * frame until it stops at -20 from frame 68 on. On the 101st frame the main menu takes over.
	 */
	private void drawEndingCredits() {
		stateTimer++;
		int y = SCREEN_HEIGHT - stateTimer * 5;
		if (y < -20) {
			y = -20;
		}
		if (stateTimer <= 100) {
			String[] lines = { 
					"玛丽最终打败", 
					"了邪恶的巫婆", 
					"破碎了她统治", 
					"世界的阴谋", 
					"世界重现光明", 
					"她发誓要以生命", 
					"守护世界的", 
					"和平和光明……", 
					"     ", 
					"     ", 
					"     ", 
					"恭喜通关", };
			for (int i = 0; i < lines.length; i++) {
				Renderer.drawText((byte) 4, lines[i],
						SCREEN_WIDTH / 2, y + i * 20, 
						Graphics.BOTTOM | Graphics.HCENTER, 0xFFFFFF, 0);
			}
		} else {
			setStatus(STATE_2);
		}
	}

	/**
	 * Fills white, or black for STATE_M1. On the 20th call it feeds KEY_0 into keyPressed, which
	 * advances STATE_M2 to STATE_M1, STATE_M1 to STATE_34 and STATE_0 to STATE_2.
	 */
	private void drawLogo(Graphics g, int mode) {
		
		fillScreen(g, 0xFFFFFF);//底色
		Image img = null;
		switch (mode) {
		case STATE_M1:
			fillScreen(g, 0);
			break;
		default:
			break;
		}
		if (++stateTimer < 20) {
			if (img != null) {
				g.drawImage(img, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2,
						Graphics.HCENTER | Graphics.VCENTER);
			}
		} else {
			keyPressed(KEY_0);
		}
	}

	/**
	 * Nearest-neighbour scaling. Two error accumulators per axis, stepped max(source, target)
	 * times, decide when the source and target indices advance, so each target row and column maps
	 * to one source row and column.
	 */
	public static Image scaleImage(Image src, int width, int height) {
		int srcWidth = src.getWidth();
		int srcHeight = src.getHeight();
		int[] srcPixels = new int[srcWidth * srcHeight];//原图
		src.getRGB(srcPixels, 0, srcWidth, 0, 0, srcWidth, srcHeight);
		int[] rowMap = new int[height];//目标行对应的源行
		int[] colMap = new int[width];//目标列对应的源列
		int srcRow = 0;
		int dstRow = 0;
		int rowErrSrc = 0;
		int rowErrDst = 0;
		// Worked case: source height 2 and target 4 gives 4 steps, and the loop fills rowMap as 0,
		// 0, 1, 1.
		int rowSteps = srcHeight > height ? srcHeight : height;
		// The loop runs one extra time; its final write lands on the last target row before dstRow
		// moves past it.
		for (int i = 0; i <= rowSteps; i++) {
			rowMap[dstRow] = srcRow;
			rowErrSrc += srcHeight;
			rowErrDst += height;
			if (rowErrSrc > rowSteps) {
				rowErrSrc -= rowSteps;
				srcRow++;
			}
			if (rowErrDst > rowSteps) {
				rowErrDst -= rowSteps;
				dstRow++;
			}
		}
		int srcCol = 0;
		int dstCol = 0;
		int colErrSrc = 0;
		int colErrDst = 0;
		int colSteps = srcWidth > width ? srcWidth : width;
		for (int i = 0; i <= colSteps; i++) {
			colMap[dstCol] = srcCol;
			colErrSrc += srcWidth;
			colErrDst += width;
			if (colErrSrc > colSteps) {
				colErrSrc -= colSteps;
				srcCol++;
			}
			if (colErrDst > colSteps) {
				colErrDst -= colSteps;
				dstCol++;
			}
		}
		int[] newBuffer = new int[width * height];//新图
		int dstOffset = 0;
		int srcOffset = 0;
		int lastRow = -1;
		for (int y = 0; y < height; y++) {
			// When a target row maps to the same source row as the previous one, the finished
			// previous target row is copied instead of being sampled again.
			if (lastRow != rowMap[y]) {
				// srcOffset points at the mapped source row before it is sampled.
				srcOffset = rowMap[y] * srcWidth;
				for (int x = 0; x < width; x++) {
					newBuffer[dstOffset + x] = srcPixels[srcOffset + colMap[x]];
				}
			} else {
				// 与上一行相同，直接复制
				System.arraycopy(newBuffer, dstOffset - width, newBuffer, dstOffset, width);
			}
			lastRow = rowMap[y];
			dstOffset += width;
		}
		// With processAlpha false the returned image is fully opaque, whatever alpha the source
		// pixels carried.
		return Image.createRGBImage(newBuffer, width, height, false);
	}

	public void paintB(Graphics g) {

	}

	/**
	 * Logs each state change once, then dispatches on gameStatus; every branch leaves drawing
	 * entries that flushDrawQueue sorts and draws at the end.
	 */
	protected void paint(Graphics g) {
		if (gameStatus != lastLoggedStatus) {
			lastLoggedStatus = gameStatus;
			System.out.println("gameStatus:" + gameStatus + "  "
					+ stateTimer);
		}
		frameCount++;
		g.setFont(FONT_20);

		// Zeroed every frame, so the settings, help and about screens are placed from the layout
		// origin alone.
		offsetX = 0;
		offsetY = 0;
		if (needsRedraw) {
		}

		switch (gameStatus) {
		case STATE_M3://-3
			IntroScreens.paintLogo(g);
			stateTimer++;
			break;
		case STATE_M2://-2
			drawLogo(g, STATE_M2);
			break;
		case STATE_M1://-1
			drawLogo(g, STATE_M1);
			break;
		case STATE_0://0
			drawLogo(g, STATE_0);
			break;
		case STATE_1: {//1
			// The level intro keeps resetting tick, lives to 20 and money to 200 on every frame it
			// runs.
			model.tick = 0;
			model.player.lives = 20;
			model.money = 200;
			drawIntroScroll(g);
			break;
		}
		case STATE_2: {//2
			ScreenLayout.setOrigin(0, 0);
			previousStatus = STATE_2;

			fillScreen(g, 0x0);

			drawMainMenu(g);
			firstRun = true;
			cursor = 0;
			model.player.lives = 20;
			model.money = 200;
			model.tick = 0;
			break;
		}
		case STATE_3://3游戏菜单页面-暂停/选项
			previousStatus = STATE_3;
			drawPauseMenu(g, 76, offsetY);
			// Keeping this raised lets the first confirm key in STATE_3 act at once.
			if (!selectPending) {
				selectPending = true;
			}
			break;
		case STATE_4:
			fillScreen(g, 0x0);
			drawSettings(g, ScreenLayout.originX + offsetX,
					ScreenLayout.originY + offsetY);
			break;
		case STATE_5://帮助
			fillScreen(g, 0x0);
			drawHelpMenu(g, ScreenLayout.originX + offsetX, ScreenLayout.originY + offsetY);
			break;
		case STATE_6://关于
			fillScreen(g, 0x0);
			drawCredits(g, offsetX, offsetY);
			break;
		case STATE_7: {//7
			previousStatus = STATE_7;
			model.update();//移动
			model.drawScene(g, true);//绘制
			
			// The tutorial guide only runs on the first level and waits for the level title
			// animation to finish.
			if (model.level == 0 && !inTransition) {
				model.guide.tryTrigger();
			}
			if (inTransition) {
				drawLevelTitle(1000);
			}
			Renderer.drawRegion(39, ScreenLayout.originX+5, ScreenLayout.originY + SCREEN_HEIGHT - 1,
					0, 0, 35, 19, 36, (byte) 0, 50);
			break;
		}
		case STATE_8: {//8
			
			model.drawScene(g, true);
			Renderer.drawImage(38,ScreenLayout.originX+20,ScreenLayout.originY+50,20,(byte)0,1000);
			drawRetryButtons(ScreenLayout.originX,ScreenLayout.originY, menuIndex,1000);
			break;
		}
		case STATE_10: {//10
			
			model.player.refreshStats();
			model.drawScene(g, true);
			break;
		}
		case STATE_11: {//11
			
			paintLevelSelect(g);
			break;
		}

		case STATE_12://12
			model.update();
			model.drawScene(g, true);
			break;

		case STATE_14://14
			model.update();
			model.drawScene(g, true);
			drawSpinIntroTail(g);
			break;
		case STATE_15://15
			drawSpinIntro(g);
			break;
		case STATE_16:
			drawTransition(g);
			break;
		case STATE_17://17
			drawSplash(g);
			break;
		case STATE_18://18
			fillScreen(g, 0x0);
			drawEndingCredits();
			break;
		case STATE_19: {//19
			
			model.drawScene(g, true);
			stateTimer++;
			if (stateTimer > 2) {
				stateTimer = 0;
			}
			// stateTimer counts 1, 2, then wraps to 0, so image 80 shows on one frame in three and
			// image 81 on the other two.
			if (stateTimer == 0) {
				Renderer.drawImage(80,ScreenLayout.originX+20,ScreenLayout.originY+50,
						20,(byte)0,1000);
			} else{
				Renderer.drawImage(81,ScreenLayout.originX+20,ScreenLayout.originY+50,
						20,(byte)0,1000);
			}
			drawNextButtons(ScreenLayout.originX,ScreenLayout.originY, menuIndex,1000);
			break;
		}
		case STATE_20://20
			fillScreen(g, 0x0);
			drawEmptyFrame(g);
			break;
		case STATE_21://21
			fillScreen(g, 0x0);
			drawThanks(g);
			break;
		case STATE_22://22
			drawStoryText(g);
			break;
		case STATE_23: {//存档读档
			
			fillScreen(g, 0x0);
			saveMenu.paint(g);
			Renderer.drawRegion(39, ScreenLayout.originX+5, ScreenLayout.originY + SCREEN_HEIGHT - 1,
					0, 0, 35, 19, 36, (byte) 0, 50);
			break;
		}
		case STATE_25:
			model.update();
			model.drawScene(g, true);
			drawGuideHint(ScreenLayout.originX+24, ScreenLayout.originY + 60);
			// Held at false with a zero wave timer on every guide frame; the last guide step sets
			// battleStarted and returns to play.
			model.battleStarted = false;
			model.waveTimer = 0;
			Renderer.drawRegion(39, ScreenLayout.originX+5, ScreenLayout.originY + SCREEN_HEIGHT - 1,
					0, 0, 35, 19, 36, (byte) 0, 50);
			break;
		// STATE_30 falls through to share drawing with STATE_31; only the left soft-key text
		// depends on which of the two is active.
		case STATE_30:
			
		case STATE_31:
			fillScreen(g, 0x0);
			saveMenu.drawSaveSlots(offsetX, offsetY, 100);
			drawSoftKeys(
					(gameStatus == STATE_30) ? "\u5B58\u6863" : "\u8BFB\u6863",
					"\u8FD4\u56DE");
			break;
		case STATE_33://开启音乐界面
			drawSoundPrompt(g);
			break;
		case STATE_34:
			drawStartScreen(g);
			break;
		case STATE_40:
			drawList(offsetX, offsetY+50);
			break;
		case STATE_42://圆圈过渡页面
			drawCircleSpin(g);
			break;
		case STATE_45:
			fillScreen(g, 0x0);
			break;
		case STATE_50:
			fillScreen(g, 0x0);
			Renderer.drawText((byte) 4,
					"\u6682   \u505C", ScreenLayout.originX+120,
					ScreenLayout.originY+160 - 10, Graphics.TOP
							| Graphics.HCENTER , 0xFFFFFF, 1);
			Renderer.drawText((byte) 4,
					"\u6309\u4EFB\u610F\u952E\u7EE7\u7EED", ScreenLayout.originX+120,
					ScreenLayout.originY+160 + 20, Graphics.TOP
							| Graphics.HCENTER , 0xFFFFFF, 1);
			break;
		case STATE_60:
			fillScreen(g, 0x0);
			drawReturnMenu(g);
			break;
		case STATE_62:
			paintB(g);
			break;
		case STATE_70:
			IntroScreens.paintExit(g);
			break;
		case STATE_71:
			IntroScreens.paintConfirm(g);
			break;
		case STATE_73:
			IntroScreens.paintPrompt(g);
			break;
		default:
			break;
		}
		// Drawn after the switch so entries queued by any branch appear; the debug overlay for
		// STATE_10 goes on top afterwards.
		flushDrawQueue(g);
		if (gameStatus == STATE_10) {
			drawDebugOverlay(g,0, 0);
		}
	}

	/**
	 * Two button backgrounds sit at x and x + 120, y + 270. Both labels are drawn from source x 0,
	 * and the selected one is drawn again from source x 75 at the same place.
	 */
	public void drawRetryButtons(int x, int y, int menuIndex, int alpha) {
		Renderer.drawImage(43, x + 40 - 40, y + 190 + 80, 20,
				(byte) 0, alpha);
		Renderer.drawImage(43, x + 190 - 70,
				y + 190 + 80, 20, (byte) 0, alpha);

		final int[][] COORDINATES = { { 60, 283 }, { 190, 283 } };
		Renderer.drawRegion(72, x + COORDINATES[0][0],y +
				COORDINATES[0][1], 0,43,73, 21, 3,
				(byte) 0, alpha);
		Renderer.drawRegion(72, x + COORDINATES[1][0],y +
				 COORDINATES[1][1], 0,65,73, 21, 3,
				(byte) 0, alpha);
		switch (menuIndex) {
		case 0:
			Renderer.drawRegion(72, x + COORDINATES[menuIndex][0],
					y + COORDINATES[menuIndex][1], 75, 44, 73, 21, 3,
					(byte) 0, alpha+1);
			break;
		case 1:
			Renderer.drawRegion(72, x + COORDINATES[menuIndex][0],
					y + COORDINATES[menuIndex][1], 75, 65, 73, 21, 3,
					(byte) 0, alpha+1);
			break;
		}
	}

	/**
	 * Same layout as drawRetryButtons, with label rows 21 and 66 at width 75 and height 22.
	 */
	public void drawNextButtons(int x, int y, int menuIndex, int alpha) {
		Renderer.drawImage(43, x + 40 - 40, y + 190 + 80, 20,
				(byte) 0, alpha);
		Renderer.drawImage(43, x + 190 - 70,
				y + 190 + 80, 20, (byte) 0, alpha);

		final int[][] COORDINATES = { { 60, 283 }, { 190, 283 } };
		Renderer.drawRegion(72, x + COORDINATES[0][0],y +
				COORDINATES[0][1], 0,21,75, 22, 3,
				(byte) 0, alpha);
		Renderer.drawRegion(72, x + COORDINATES[1][0],y +
				 COORDINATES[1][1], 0,66,75, 22, 3,
				(byte) 0, alpha);
		switch (menuIndex) {
		case 0:
			Renderer.drawRegion(72, x + COORDINATES[menuIndex][0],
					y + COORDINATES[menuIndex][1], 75, 20, 75, 22, 3,
					(byte) 0, alpha+1);
			break;
		case 1:
			Renderer.drawRegion(72, x + COORDINATES[menuIndex][0],
					y + COORDINATES[menuIndex][1], 75, 66, 75, 22, 3,
					(byte) 0, alpha+1);
			break;
		}
	}

	public void drawEmptyFrame(Graphics g) {
		if (stateTimer == 0) {

		}
	}
	
	/**
	 * Draws straight to g through Physics.drawString: the title centred, then the two choices in
	 * the bottom-left and bottom-right corners. The choice itself is held in stateTimer by
	 * keyPressed.
	 */
	public void drawReturnMenu(Graphics g){
		Physics.drawString(g, "\u56de\u4e3b\u83dc\u5355", 120, 160,
				Graphics.BOTTOM | Graphics.HCENTER,
				0xFFFFFF);
		Physics.drawString(g, "\u662f", 0, SCREEN_HEIGHT, Graphics.BOTTOM
				| Graphics.LEFT, 0xFFFFFF);
		Physics.drawString(g, "\u5426", SCREEN_WIDTH, SCREEN_HEIGHT, Graphics.BOTTOM
				| Graphics.RIGHT, 0xFFFFFF);
	}

	/**
	 * A player in state 21 or 9 is deactivated and pinned to state 21. The stage-clear transition
	 * STATE_15 starts on exactly the 20th call after the last status change.
	 */
	public void checkPassCondition() {
		
		if (model.player.state == 21 || model.player.state == 9) {
			model.player.active = false;
			model.player.setStateId((short)21);
		}
		stateTimer++;
		if(stateTimer==20){
			System.out.println("pass");
			setStatus(STATE_15);
		}
		return;
	}

	private void drawTransition(Graphics g) {
		
		setStatus(STATE_7);
		return;

	}

	/**
	 * The story is cut into 9-character lines that start at y 310 and rise 4 pixels per frame.
	 * After 100 frames the splash screen STATE_17 follows, and confirm keys only act once 30
	 * frames have passed.
	 */
	public void drawStoryText(Graphics g) {
		fillScreen(g, 0x0);
		g.setColor(0xFFEA5F);
		String story;
		if (introDone) {
			story = "";
		} else {
			story = "\u90aa\u6076\u7684\u5deb\u5a46\u63a7\u5236\u4e86\u6574\u4e2a\u9b54\u6cd5\u5730\u57df\uff0c\u60f3\u501f\u6b64\u7814\u7a76\u66f4\u90aa\u6076\u7684\u9b54\u6cd5\u7edf\u6cbb\u8fd9\u4e2a\u4e16\u754c\u3002\u539f\u672c\u5584\u826f\u7684\u86cb\u7cd5\u8001\u4eba\u4e5f\u88ab\u5979\u65bd\u4e86\u9b54\u6cd5\uff0c\u66ff\u5979\u638c\u7ba1\u7740\u9b54\u6cd5\u5c0f\u5f84\u7684\u5165\u53e3\u3002\u7237\u7237\u7684\u751f\u65e5\u5c31\u8981\u6765\u4e34\uff0c\u53ef\u662f\u5deb\u5a46\u7684\u63a7\u5236\u8fd8\u6ca1\u6709\u6446\u8131\uff0c\u739b\u4e3d\u8e0f\u4e0a\u4e86\u5f81\u9014\u2026\u2026";
		}
		Vector lines = wrapText(story, 9);
		int y = 310 - stateTimer * 4;
		for (int i = 0; i < lines.size(); i++) {//绘制故事
			g.drawString((String) lines.elementAt(i),
					SCREEN_WIDTH / 2, y + i * 20,
					Graphics.TOP | Graphics.HCENTER);
		}
		stateTimer++;
		if (stateTimer > 100) {
			setStatus(STATE_17);
		}
		// The black band is painted after the text, so lines are hidden while they are in the
		// bottom 30 pixels.
		g.setColor(0x000000);
		g.fillRect(0,SCREEN_HEIGHT-30, SCREEN_WIDTH, 30);
		return;

	}

	/**
	 * Left text is anchored bottom-left 5 pixels in and right text bottom-right 5 pixels in, both
	 * one pixel above the bottom edge.
	 */
	public static void drawSoftKeys(String left, String right) {
		if (left != "") {
			Renderer.drawText((byte) 4, left, ScreenLayout.originX+5,
					ScreenLayout.originY+SCREEN_HEIGHT - 1,
					Graphics.BOTTOM | Graphics.LEFT, 0xFFEA5F, 50);
		}
		if (right != "") {
			Renderer.drawText((byte) 4,
					right,
					ScreenLayout.originX+SCREEN_WIDTH - 5, ScreenLayout.originY+SCREEN_HEIGHT - 1,
					Graphics.BOTTOM | Graphics.RIGHT, 0xFFEA5F, 50);
		}

	}

	/**
	 * Level loading screen: the random intro text in 10-character lines, a walker and a progress
	 * bar whose width is stateTimer * 145 / 20, so frame 10 gives 72 pixels and frame 20 the full
	 * 145.
	 */
	public void drawIntroScroll(Graphics g) {// 关卡载入页面
		fillScreen(g, 0x0);
		
		model.animateIntro(stateTimer);
		
		Vector lines = wrapText(textLines[pickIndex], 10);//文本
		for (int i = 0; i < lines.size(); i++) {
			Renderer.drawText((byte) 4, (String) lines.elementAt(i),
					ScreenLayout.originX+SCREEN_WIDTH / 2, ScreenLayout.originY + i * 25 + 20 + 10,
					Graphics.TOP | Graphics.HCENTER , 0xC036C7, 200);
		}
		int[][] walkerFrames = { { 0, 1, 30, 8 }, { 31, 0, 30, 8 }, { 0, 11, 30, 8 },
				{ 31, 12, 30, 8 } };
		
		//小人移动动画
		Renderer.drawClip(37, ScreenLayout.originX+40 + stateTimer * 145 / 20,ScreenLayout.originY+265, walkerFrames[frameCount % 4], 33, (byte) 0, 21);
		
		//进度条
		Renderer.drawRegion(36, ScreenLayout.originX+43,ScreenLayout.originY+256, 0, 0, stateTimer * 145 / 20, 10, 20, (byte) 0, 20);
		
		//进度条底框
		Renderer.drawRegion(35, ScreenLayout.originX+40,ScreenLayout.originY+255,0,0,151, 13, 20, (byte) 0, 19);
		// Once the timer reaches 21 the game moves to play and music starts if soundOn is set.
		stateTimer++;
		if (stateTimer >=21) {
			setStatus(STATE_7);
			startMusic();
		}

	}
	
	public void drawBlank(Graphics g, int x, int y) {
	}

	public void drawPanel(int x, int y, int w, int h) {
	}
	
	/**
	 * Cuts text into fixed chunks of textWidth characters without looking for word breaks, so 23
	 * characters at 10 give 10, 10 and 3. An empty string gives an empty vector, and textWidth
	 * must be positive or the text never gets shorter.
	 */
	public static Vector wrapText(String text, int textWidth ) {
		Vector vector = new Vector();
		while (!text.equals ("") ) {//切割成字符串
			if (text.length () >textWidth ) {
				vector.addElement (text.substring (0, textWidth));
				text=text.substring (textWidth);
				continue ;
			}
			vector.addElement (text);
			text="";
		}
		return vector;
	}

	public void drawOverlay(Graphics g, int depth, int effect, int alpha) {

	}

	public void drawGhost(Graphics g, int index, int type, int level) {

	}
	
	public void drawDebugOverlay(Graphics g, int param1, int param2) {
	}

	public void setColorText(String text) {
		parseColorText(text);
		return;

	}

	/**
	 * One character per cell, eight per row: entry 9 lands in column 1 of row 1. Cells are as wide
	 * as one CJK character and 2 pixels taller than the font.
	 */
	public void drawColorText(Graphics g) {
		int charWidth = FONT_20.charWidth('\u5B57');
		int lineHeight = FONT_20.getHeight() + 2;
		for (int i = 0; i < colorTextLines.length; i++) {
			g.setColor(colorOf(colorTextColors[i]));
			g.drawString(colorTextLines[i], 10 + (i % 8) * charWidth,
					20 + (i / 8) * lineHeight, 20);
		}

	}

	/**
	 * A, and any code not listed, give the same pale yellow.
	 */
	public static int colorOf(char colorCode) {//返回字符颜色
		switch (colorCode) {
		case 'R':
			return 0xFF0000;
		case 'G':
			return 0x00FF00;
		case 'B':
			return 0x0000FF;
		case 'A':
			return 0xFFEA5F;//浅黄色
		default:
			return 0xFFEA5F;
		} 
	}

	/**
	 * A # and the character after it are a colour code and take no cell, so each # lowers the
	 * count by 2. For ab#Rcd that gives 4 cells, a and b in A and c and d in R. A # must not be
	 * the last character.
	 */
	public static void parseColorText(String text) {
		int textLength = text.length();

		int validCharCount = textLength;
		for (int i = 0; i < textLength; i++) {//统计有效字符数
			if (text.charAt(i) == '#') {// 跳过#
				validCharCount -= 2;
			}
		}
		colorTextLines = new String[validCharCount];
		colorTextColors = new char[validCharCount];
		int index = 0;
		char currentColor = 'A';
		for (int i = 0; i < textLength; i++) {
			char ch = text.charAt(i);
			if (ch == '#') {// #后为颜色码
				ch = text.charAt(++i);
				currentColor = ch;
			} else {// 字符对应颜色
				colorTextLines[index] = ch + "";
				colorTextColors[index] = currentColor;
				index++;
			}
		}

	}

	/**
	 * Every value ends in play; value 4 also closes the player dialog and value 8 unlocks the
	 * layout, then keyLock is released.
	 */
	public void handleBack() {
		switch (pendingBack) {
		case 4:
			model.player.dialogOpen = false;
			setStatus(STATE_7);
			break;
		case 8:
			setStatus(STATE_7);
			model.layout.locked = false;
			break;
		case 11:
			setStatus(STATE_7);
			break;
		case 13:
			setStatus(STATE_7);
			break;
		case 17:
			setStatus(STATE_7);
			break;
		default:
			setStatus(STATE_7);
		}
		keyLock = false;

	}

	/**
	 * Frames 0 to 10 grow a black arc over the screen. On frame 11 the outcome is chosen: no lives
	 * gives the retry screen, nextLevel 99 or -1 gives the ending text, and any other value
	 * reloads level 21 if needed and then loads nextLevel through STATE_1.
	 */
	private void drawSpinIntro(Graphics g) {//旋转过渡
		GameMIDlet.frameDelay = 80;
		int limit = 10;
		if (stateTimer <= limit) {
			drawCircleSweep(stateTimer, limit, ScreenLayout.originX-200+120, 
					ScreenLayout.originY-200+160,
					false);
		} else {
			ScreenLayout.setOrigin(0, 0);
			model.player.active = false;
			if (model.player.lives<=0) {
				Physics.clear();
				System.out.println("in");
				setStatus(STATE_20);
				return;
			}
			if(model.nextLevel==99){
				setStatus(STATE_18);
			} else if(model.nextLevel==-1) {
				Physics.clear();
				setStatus(STATE_18);
			}else {
				if(model.level==21){
					model.refresh(true);
				}
				// model.level is only changed after setStatus has picked the intro text. The
				// stateTimer++ below still runs after setStatus, so STATE_1 begins at timer 1.
				setStatus(STATE_1);
				model.level = model.nextLevel;
			}
		}
		stateTimer++;
		// columnCounts[0] grows every frame, and each later entry grows once the one before it
		// exceeds cellPad, 1, so the count spreads one column further about every other frame.
		columnCounts[0]++;
		for (int i = 0; i < columnCounts.length - 1; i++) {
			if (columnCounts[i] > cellPad) {
				columnCounts[i + 1]++;
			}
		}

		return;

	}
	
	/**
	 * Frames 0 to 10 shrink the arc over the running game; then play resumes and firstRun is
	 * cleared. The timer increment after setStatus means STATE_7 starts at 1.
	 */
	private void drawSpinIntroTail(Graphics g) {//旋转撤离
		int limit = 10;
		if (stateTimer <= limit) {
			drawCircleSweep(stateTimer,limit, ScreenLayout.originX-200+120, 
					ScreenLayout.originY-200+160,
					true);
			
		} else {
			setStatus(STATE_7);
			firstRun = false;
		}
		stateTimer++;
	}
	
	/**
	 * With shrink true the black arc shrinks from 360 degrees to 0. With shrink false frame is
	 * mirrored, so the arc grows from 0 to 360. The centre is always the fixed screen centre.
	 */
	public void drawCircleSweep(int frame, int limit, int cx, int cy, boolean shrink) {
		if (!shrink) {
			frame = limit - frame;
		}
		// With a limit of 10 each frame sweeps 36 degrees. limit must not be 0.
		int step = 360/limit;
		// The arc starts at 90 degrees and sweeps (limit - frame) * step. Shrinking at frame 3 of
		// 10 gives 252 degrees; growing mirrors frame to 7, giving 108.
		Renderer.drawShape((byte) 2, ScreenLayout.originX-200+120,
				ScreenLayout.originY-200+160, 400, 400, 90, ( limit - frame )* step, 
				true,20, 0x0, 3000);
	}
	
	/**
	 * Four arcs start at 0, 90, 180 and 270 degrees and each sweeps stateTimer * 9, so at frame 10
	 * they reach 90 degrees each and cover the full circle. Play follows on the next frame.
	 */
	public void drawCircleSpin(Graphics g) {
		if (stateTimer < 11) {
			for (int i = 0; i < 4; i++) {
				Renderer.drawShape((byte) 2, ScreenLayout.originX-200+120,
						ScreenLayout.originY-200+160,
						400, 400,90*i, stateTimer * 9, 
						true,20, 0x0, 3000);
			}
		} else {
			setStatus(STATE_7);
		}
		stateTimer++;
	}

	/**
	 * stateTimer is bumped once per drawn line, 25 times per frame, so y = 320 - stateTimer / 6
	 * rises about 4 pixels per frame. The scroll restarts when the counter passes 5000.
	 */
	public void drawCredits(Graphics g, int offsetX, int offsetY) {
		fillScreen(g, 0x0);
		g.setColor(0xFFEA5F);
		int y = SCREEN_HEIGHT - (stateTimer / 6);
		int lineSpacing = 25;
		for (int i = 0; i < aboutLines.length; i++) {
			Renderer.drawText((byte) 4, aboutLines[i],
					ScreenLayout.originX+SCREEN_WIDTH / 2, ScreenLayout.originY+y + (lineSpacing / 5) + i
							* lineSpacing, Graphics.TOP
							| Graphics.HCENTER , 0xFFFFFF, 1);
			stateTimer++;
			if (stateTimer > 5000) {
				stateTimer = 0;
			}
			g.setColor(0x000000);
			g.fillRect(0, SCREEN_HEIGHT - 20, SCREEN_WIDTH, 20);
		}
		drawSoftKeys("", "\u8FD4\u56DE");
	}

	/**
	 * Reads /dat/filename in 2048-byte chunks and decodes the bytes as UTF-8. A missing resource
	 * returns an empty string.
	 */
	static String loadText(String filename) {
		String chars = "";
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		int length = 0;
		byte[] data = new byte[2048];
		try {
			InputStream is = GameCanvas.class.getResourceAsStream(
					"/dat/" + filename);
			if (is != null) {
				while ((length = is.read(data)) > 0) {
					dos.write(data, 0, length);
				}
				byte[] newdata = baos.toByteArray();
				// chars is set before the debug prints, so if they throw on a text shorter than 4
				// characters the decoded text is still returned.
				chars = new String(newdata, "UTF-8");

				System.out.println("strReturn:" + chars + "  "
						+ chars.length());
				System.out.println("bbb:" + chars.substring(0, 1));
				System.out.println("bbb:" + chars.substring(1, 2));
				System.out.println("bbb:" + chars.substring(1, 4));
				is.close();
			} else {
				System.out.println("null");
			}
			dos.close();
			baos.close();
		} catch (Exception e) {

			System.out.println("txt load error:" + filename);

			e.printStackTrace();
		}
		return chars;
	}



	/**
	 * Scanning starts at index 1, so the first character of text never appears in any line. A
	 * carriage return before each delimiter is dropped, each line is trimmed and blank lines are
	 * skipped.
	 */
	public static String[] splitLines(String text,
			String delim) {
		Vector vector = new Vector();
		int start=1;
		int index=0;
		boolean done;
		 done = false;
		while (!done) {
			 index = text.indexOf(delim, start);
			if (index == - 1 ) {
				 index = text.length();
				 done=true ;
			}
			int wordEnd = index;
			// Worked case: for xa CR LF CR LF b the result is a and b, with the empty middle line
			// skipped and the leading x never read.
			if (index > 0 && text.charAt(index - 1) == '\r') {
				wordEnd--;
			}
			String line = text.substring(start, wordEnd).trim();
			if (line.equals ("") == false ) {
				vector.addElement (line);
			}
			start=index+ 1;
		}
		String[] items = new String[vector.size()];//每行文字存入String数组
		vector.copyInto(items);
		vector=null;

		return items;

	}

	private void drawHelpMenu(Graphics g, int offsetX, int offsetY) {
		int itemsPerPage = 4;
		// The 28 help lines at 4 per page give (28 - 1) / 4 + 1 = 7 pages.
		helpPages = (helpLines.length - 1) / itemsPerPage + 1;
		if (stateTimer >= helpPages || stateTimer < 0) {
			// Brings the page back into range, so -1 becomes 6 and 7 becomes 0.
			stateTimer = (stateTimer + helpPages) % helpPages;//调整为合法值
		}
		int index = stateTimer * itemsPerPage;
		fillScreen(g, 0x0);
		Renderer.drawText((byte) 4, "\u6e38\u620f\u5e2e\u52a9",
				ScreenLayout.originX+121, ScreenLayout.originY+60,
				Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 111);
		// Lines are spaced 24 pixels apart starting at y 80, and the last page may hold fewer than
		// four.
		for (int i = 0; i < itemsPerPage && index + i < helpLines.length; i++) {//每页四行
			Renderer.drawText((byte) 4,
					helpLines[index + i],
					ScreenLayout.originX+SCREEN_WIDTH / 2, 80 + i * (itemsPerPage + 20) + ScreenLayout.originY,
					Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 111);
		}
		// The left arrow is hidden on the first page and the right arrow on the last.
		if (stateTimer != 0) {//左
			Renderer.drawText((byte) 4, "<<", 119+ScreenLayout.originX, 
					285+ScreenLayout.originY, Graphics.RIGHT | Graphics.BOTTOM,
					0xFFFFFF, 111);
		}
		if (stateTimer != helpPages - 1) {
			Renderer.drawText((byte) 4, ">>", 
					121+ScreenLayout.originX, 285+ScreenLayout.originY, Graphics.LEFT | Graphics.BOTTOM,
					0xFFFFFF, 111);
		}
		drawSoftKeys("", "\u8FD4\u56DE");
	}

	private void drawThanks(Graphics g) {
		ScreenLayout.setOrigin(0, 0);
		final String[] thanks = { "\u611f\u8c22\u4f7f\u7528" };
		g.setFont(FONT_20);
		for (int i = 0; i < thanks.length; i++) {
			Renderer.drawText((byte) 4, thanks[i],
					SCREEN_WIDTH / 2, 40 + i * 20,
					Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 1);
		}
		// After 30 frames of the thank-you text the MIDlet quits.
		if (++stateTimer > 30) {
			GameMIDlet.quit();
		}
	}

	private void drawSettings(Graphics g, int offsetX, int offsetY) {//游戏设置
		drawFrameBorder();
		fillScreen(g, 0x0);
		Renderer.drawText((byte) 4, "\u6e38\u620f\u8bbe\u7f6e",
				89+offsetX + 40, 80 + offsetY, 17, 0xFFFFFF, 1);
		Renderer.drawText(
				(byte) 4,
				"\u58f0\u97f3  " + (soundOn ? "\u5f00" : "\u5173"),
				128+offsetX, 140 + offsetY, Graphics.TOP | Graphics.HCENTER,
				0xFFFFFF, 1);
		drawSoftKeys("\u8BBE\u7F6E", "\u8FD4\u56DE");
	}

	/**
	 * Returns max - 1 below 0, 0 above max - 1, and in-range values unchanged. In-range values
	 * pass through a byte cast, so they only come back unchanged up to 127.
	 */
	public int wrapIndex(int val, int max) {
		int result = (byte) val;
		if (val < 0) {
			result = max - 1;
		}
		if (val > max - 1) {
			result = 0;
		}
		return result;
	}

	public static void startMusic() {
		if(!soundOn){
			return;
		}
		// Plays track model.random(4), and only while soundOn is set.
		soundPlayer.play(model.random(4));
		
	}

	/**
	 * Returns early while sound is on, so it only stops playback after soundOn has been set to
	 * false, as the settings toggle does before calling it.
	 */
	public void stopMusic() {
		if(soundOn){
			return;
		}
		soundPlayer.stop();
	}

	public void keyPressed(int gameKey) {
		
		int keyCode = gameKey;
		// The model receives every key first, raw and before any remapping or state check.
		model.handleKey(keyCode);
		switch (gameKey) {
		case KEY_RIGHT:
			keyCode = KEY_UP;
			break;
		case KEY_LEFT:
			keyCode = KEY_DOWN;
			break;
		case KEY_DOWN:
			keyCode = KEY_RIGHT;
			break;
		case KEY_UP:
			keyCode = KEY_LEFT;
			break;
		case KEY_2:
			keyCode = KEY_4;
			break;
		case KEY_4:
			keyCode = KEY_8;
			break;
		case KEY_6:
			keyCode = KEY_2;
			break;
		case KEY_8:
			keyCode = KEY_6;
			break;
		default:
			break;
		}
		
		// Without remapping, the rotated code computed above is dropped and the raw key is used.
		if(!mapNumberKeys){
			keyCode = gameKey;
		}
		
		switch (gameStatus) {
		case STATE_M3://-3
			IntroScreens.keyPressed(keyCode);
			break;
		// Any key skips the startup screens: STATE_M2 to STATE_M1, STATE_M1 to loading, STATE_0 to
		// the main menu.
		case STATE_M2://-2
			setStatus(STATE_M1);
			return;
		case STATE_M1://-1
			setStatus(STATE_34);
			return;
		case STATE_0:
			setStatus(STATE_2);
			return;
		case STATE_2:
			switch (keyCode) {
			case KEY_SOFT_LEFT://左软
			case KEY_FIRE:
			case KEY_5:
				// The main menu choice is applied by drawMainMenu on the next paint, not here.
				if (!selectPending) {
					selectPending = true;
				}
				break;
			case KEY_RIGHT:
			case KEY_DOWN:
			case KEY_6:
			case KEY_8:
				navDown = true;
				// Down from the last of the six entries wraps to the first, and up from the first
				// wraps to the last.
				if (menuIndex < menuItems.length - 1) {
					menuIndex++;
				} else {
					menuIndex = 0;
				}
				break;
			case KEY_LEFT:
			case KEY_UP:
			case KEY_2:
			case KEY_4:
				navUp = true;
				if (menuIndex > 0) {
					menuIndex--;
				} else {
					menuIndex = menuItems.length - 1;
				}
				break;
			}
			break;
		case STATE_3:
			switch (keyCode) {
			case KEY_SOFT_RIGHT:
				setStatus(STATE_7);
				return;
			case KEY_SOFT_LEFT:
			case KEY_FIRE:
			case KEY_5:
				if (selectPending) {
					// In the pause menu stateTimer holds the highlighted entry: 0 resumes, 1 to 3
					// open settings, help and about, and 4 clears the scene before asking to
					// return to the main menu.
					switch (stateTimer) {
					case 0:
						setStatus(STATE_7);
						break;
					case 1:
						setStatus(STATE_4);
						break;
					case 2:
						setStatus(STATE_5);
						break;
					case 3:
						setStatus(STATE_6);
						break;
					case 4:
						Physics.clear();
						setStatus(STATE_60);
						break;
					}
					selectPending = false;
					stateTimer = 0;
				}
				break;
			case KEY_RIGHT:
			case KEY_DOWN:
			case KEY_6:
			case KEY_8:
				if (stateTimer < pauseItems.length - 1) {
					stateTimer++;
				} else {
					stateTimer = 0;
				}
				break;
			case KEY_LEFT:
			case KEY_UP:
			case KEY_2:
			case KEY_4:
				if (stateTimer > 0) {
					stateTimer--;
				} else {
					stateTimer = pauseItems.length - 1;
				}
				break;
			}
			break;
		case STATE_4://设置，声音选择
			switch (keyCode) {
			case KEY_SOFT_RIGHT:
				// Settings return to whichever of the main menu, pause menu or play screen paint
				// last recorded.
				setStatus(previousStatus);
				break;
			case KEY_SOFT_LEFT:
			case KEY_FIRE:
			case KEY_5:
				// Toggles sound and starts or stops music to match the new setting.
				soundOn = !soundOn;
				if (soundOn) {
					startMusic();
				} else {
					stopMusic();
				}
				break;
			}
			break;
		case STATE_5:// 帮助
			switch (keyCode) {
			case KEY_SOFT_LEFT:
			case KEY_SOFT_RIGHT:
				stateTimer = 0;
				setStatus(previousStatus);
				break;
			case KEY_RIGHT:
			case KEY_6:
				if (stateTimer < helpPages - 1) {
					stateTimer++;
				} else {
					stateTimer = 0;
				}
				break;
			case KEY_LEFT:
			case KEY_4:
				if (stateTimer > 0) {
					stateTimer--;
				} else {
					stateTimer = helpPages - 1;
				}
				break;
			}
			break;
		case STATE_6://关于
			switch (keyCode) {
			case KEY_SOFT_LEFT:
			case KEY_SOFT_RIGHT:
				setStatus(previousStatus);
				break;
			}
			break;
		case STATE_7://游戏页面
		case STATE_43:
			// Play keys are dropped while the level title animation runs.
			if (inTransition) {
				break;
			}
			model.player.handleKey(keyCode);
			break;
		case STATE_8:
			switch (keyCode) {
			case KEY_SOFT_LEFT:
			case KEY_FIRE:
			case KEY_5:
				if (!selectPending) {
					selectPending = true;
				}
				switch (menuIndex) {
				case 0:
					// Retry resets lives, money and tick to their starting values and reloads the
					// same level.
					model.player.lives = 20;
					model.money = 200;
					model.tick = 0;
					setStatus(STATE_1);
					break;
				case 1:
					setStatus(STATE_2);
					break;
				}
				selectPending = false;
				break;
			case KEY_RIGHT:
			case KEY_DOWN:
			case KEY_6:
			case KEY_8:
				navDown = true;
				if (menuIndex < retryItems.length - 1) {
					menuIndex++;
				} else {
					menuIndex = 0;
				}
				break;
			case KEY_LEFT:
			case KEY_UP:
			case KEY_2:
			case KEY_4:
				navUp = true;
				if (menuIndex > 0) {
					menuIndex--;
				} else {
					menuIndex = retryItems.length - 1;
				}
				break;
			}
			break;
		case STATE_9:
			switch (keyCode) {
			case KEY_SOFT_LEFT:
				setStatus(STATE_7);
				break;
			}
			break;
		case STATE_17:
			// The splash only answers keys once stateTimer has reached 84.
			if (stateTimer >= 84) {
				Physics.clear();
				setStatus(STATE_2);
			}
			break;
		case STATE_19:
			switch (keyCode) {
			case KEY_SOFT_LEFT:
			case KEY_FIRE:
			case KEY_5:
				if (!selectPending) {
					selectPending = true;
				}
				switch (menuIndex) {
				case 0:
					// Level 14 is the last: below it the level index grows, its flag is set,
					// progress is saved and the next intro starts. With 15 flags, index level + 1
					// never exceeds 14.
					if (model.level < 14) {
						inTransition = true;
						model.level++;
						unlocked[model.level] = true;
						saveGame();
						model.tick = 0;
						setStatus(STATE_1);
					} else {
						setStatus(STATE_2);
					}
					break;
				case 1:
					setStatus(STATE_2);
					break;
				}
				selectPending = false;
				break;
			case KEY_RIGHT:
			case KEY_DOWN:
			case KEY_6:
			case KEY_8:
				navDown = true;
				if (menuIndex < retryItems.length - 1) {
					menuIndex++;
				} else {
					menuIndex = 0;
				}
				break;
			case KEY_LEFT:
			case KEY_UP:
			case KEY_2:
			case KEY_4:
				navUp = true;
				if (menuIndex > 0) {
					menuIndex--;
				} else {
					menuIndex = retryItems.length - 1;
				}
				break;
			}
			break;
		case STATE_20:
			switch (keyCode) {
			case KEY_SOFT_RIGHT:
				setStatus(STATE_2);
				break;
			case KEY_SOFT_LEFT:
			case KEY_FIRE:
			case KEY_5:
				Physics.clear();
				// stateTimer holds the choice: 0 restarts the level with the player's starting
				// lives and money, and 1 goes to the main menu. Both are assigned after setStatus
				// so its reset does not undo them.
				switch (stateTimer) {
				case 0:
					setStatus(STATE_1);
					model.player.lives = model.player.startLives;
					model.money = model.player.startMoney;
					break;
				case 1:
					setStatus(STATE_2);
					break;
				}
				stateTimer = 0;
				break;
			case KEY_RIGHT:
			case KEY_DOWN:
			case KEY_6:
			case KEY_8:
				if (stateTimer < 1) {
					stateTimer++;
				} else {
					stateTimer = 0;
				}
				break;
			case KEY_LEFT:
			case KEY_UP:
			case KEY_2:
			case KEY_4:
				if (stateTimer > 0) {
					stateTimer--;
				} else {
					stateTimer = 1;
				}
				break;
			}
			break;
		case STATE_22:
			switch (keyCode) {
			case KEY_SOFT_LEFT:
			case KEY_FIRE:
			case KEY_5:
				// Keys only act after 30 frames of the story scroll.
				if (stateTimer > 30) {
					if (introDone) {
						setStatus(STATE_18);
						messages = null;
					} else {
						messages = null;
						setStatus(STATE_17);
					}
				}
				break;
			}
			break;
		case STATE_23:
			saveMenu.handleKey(keyCode);
			break;
		case STATE_25:
			handleGuideKey(keyCode);
			break;
		case STATE_30:
		case STATE_31:
			saveMenu.handleSaveKey(keyCode);
			break;
		case STATE_10: {
			switch (keyCode) {
			case KEY_FIRE:
			case KEY_DOWN:
			case KEY_5:
			case KEY_8:
				if (!confirmPending) {
					confirmPending = true;
					stateTimer = 0;
				}
				break;
			case KEY_0:
				handleBack();
				confirmPending = false;
				stateTimer = 0;
				break;
			}
			break;
		}
		case STATE_11:
			switch (keyCode) {
			case KEY_SOFT_LEFT:
			case KEY_FIRE:
			case KEY_5:
				if (!selectPending) {
					selectPending = true;
				}
				// stateTimer is the level being chosen in level select.
				model.level = (byte) stateTimer;
				resetData();
				setStatus(STATE_1);
				break;
			case KEY_SOFT_RIGHT:
				setStatus(STATE_2);
				break;
			case KEY_RIGHT:
			case KEY_DOWN:
			case KEY_6:
			case KEY_8:
				stateTimer++;
				// The cursor stops at 14, and moving onto a locked level steps it straight back.
				if (stateTimer > 14) {
					stateTimer = 14;
				}
				if (!unlocked[stateTimer]) {
					stateTimer--;
				}
				break;
			case KEY_LEFT:
			case KEY_UP:
			case KEY_2:
			case KEY_4:
				stateTimer--;
				if (stateTimer < 0) {
					stateTimer = 0;
				}
				break;
			}
			break;
		case STATE_33://开启音乐界面
			switch (keyCode) {
			case KEY_SOFT_LEFT:
			case KEY_FIRE:
			case KEY_5:
				// Either answer records the sound choice and goes to the loading screen.
				soundOn = true;
				setStatus(STATE_34);
				break;
			case KEY_SOFT_RIGHT:
				soundOn = false;
				setStatus(STATE_34);
				break;
			}
			break;
		case STATE_35:
			switch (keyCode) {
			case KEY_SOFT_LEFT:
			case KEY_FIRE:
			case KEY_5:
				setStatus(STATE_36);
				return;
			case KEY_SOFT_RIGHT:
				setStatus(STATE_23);
				return;
			}
			break;
		case STATE_36:
			switch (keyCode) {
			case KEY_SOFT_RIGHT:
				setStatus(previousStatus);
				return;
			case KEY_LEFT:
			case KEY_RIGHT:
			case KEY_6:
			case KEY_4:
				// Flips the choice between 0 and 1.
				stateTimer ^= 1;
				break;
			}
			break;
		case STATE_44:
			model.handleKey(keyCode);
			switch (keyCode) {
			case KEY_RIGHT:
			case KEY_6:
				pointerDir = 1;
				break;
			case KEY_LEFT:
			case KEY_4:
				pointerDir = 0;
				break;
			case KEY_DOWN:
			case KEY_8:
				pointerDir = 3;
				break;
			case KEY_UP:
			case KEY_2:
				pointerDir = 2;
				break;
			}
			break;
		case STATE_45:
			setStatus(STATE_7);
			return;
		case STATE_50:
			startMusic();
			// Assigned directly instead of through setStatus, so the state resumes with its
			// stateTimer and menuIndex unchanged.
			gameStatus = savedStatus;
			hidden = false;
			break;
		case STATE_60:
			switch (keyCode) {
			case KEY_SOFT_LEFT:
			case KEY_FIRE:
			case KEY_5:
				// stateTimer 0 confirms the return to the main menu and clears the scene; 1 goes
				// back to the pause menu.
				switch (stateTimer) {
				case 0:
					setStatus(STATE_2);
					Physics.clear();
					break;
				case 1:
					setStatus(STATE_3);
					break;
				}
				stateTimer = 0;
				break;
			case KEY_SOFT_RIGHT:
				setStatus(STATE_3);
				return;
			case KEY_RIGHT:
			case KEY_DOWN:
			case KEY_6:
			case KEY_8:
				if (stateTimer < 1) {
					stateTimer++;
				} else {
					stateTimer = 0;
				}
				break;
			case KEY_LEFT:
			case KEY_UP:
			case KEY_2:
			case KEY_4:
				if (stateTimer > 0) {
					stateTimer--;
				} else {
					stateTimer = 1;
				}
				break;
			}
			break;
		case STATE_70:
			switch (keyCode) {
			case KEY_SOFT_LEFT:
			case KEY_FIRE:
			case KEY_5:
				// Confirm leaves the exit screen for the last recorded state; the right soft key
				// calls quit and then shows STATE_71.
				setStatus(previousStatus);
				return;
			case KEY_SOFT_RIGHT:
				GameMIDlet.quit();
				setStatus(STATE_71);
				return;
			}
			break;
		case STATE_71:
			switch (keyCode) {
			case KEY_SOFT_LEFT:
			case KEY_FIRE:
			case KEY_5:
				// The exit mode is set before quit is called.
				GameMIDlet.setExitMode(1);
				GameMIDlet.quit();
				break;
			case KEY_SOFT_RIGHT:
				GameMIDlet.quit();
				return;
			}
			break;
		case STATE_73:
			switch (keyCode) {
			case KEY_SOFT_LEFT:
				GameMIDlet.setExitMode(0);
				GameMIDlet.quit();
				break;
			case KEY_SOFT_RIGHT:
				setStatus(STATE_2);
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Releasing a key always clears its flag and the pointer direction; in play and guide states
	 * the player also gets a chance to go idle and the hold counter restarts.
	 */
	public void keyReleased(int gameKey) {
		pointerDir = -1;
		if (gameStatus == STATE_7 || gameStatus == STATE_43 || gameStatus == STATE_25) {
			model.player.tryIdle(gameKey);
			clearFlag(gameKey);
			holdCount = 0;
		}
		clearFlag(gameKey);
	}

	public void drawBlank2(Graphics g, int x, int y, int a, int b) {

	}

	/**
	 * Draws the Physics entries in depth order, then sets the count to 0 so each frame starts with
	 * an empty queue.
	 */
	private void flushDrawQueue(Graphics g) {
		sortDrawQueue();
		for(int i=0;i< Physics.count;i++) {
			Physics.drawEntry(g, Physics.order[i]);
		}
		Physics.count=0;
	}

	// 按深度对绘制队列做插入排序
	private void sortDrawQueue() {
		// Insertion sort on the index array Physics.order by Physics.depth. The strict comparisons
		// keep entries of equal depth in the order they were added; depths 5, 2, 7 come out as 2,
		// 5, 7.
		for(int top = 1,selected = 0,current = 0 ; top<Physics.count; top++) {
			if( Physics.depth[Physics.order[top]]<Physics.depth[Physics.order[top-1]]) {
				current = Physics.order[top];
				selected = top-1;
				do {
					Physics.order[selected+1]=Physics.order[selected];
				}while (--selected>=0&&Physics.depth[current]<Physics.depth[Physics.order[selected]]) ;
				Physics.order[selected+1]=current;
			}
		}
	}	    
	
	public void showNotify() {
	}

	/**
	 * On hide the current state is saved unless already hidden, the paused screen takes over,
	 * sound stops and all held key flags are cleared.
	 */
	public void hideNotify() {
		if (!hidden) {
			savedStatus = gameStatus;
		}
		hidden = true;
		gameStatus = STATE_50;
		soundPlayer.stop();
		keyFlags = 0;
		return;
	}

	/**
	 * flag adds a black rectangle 2 pixels larger and a cyan rounded rectangle 1 pixel larger.
	 * Three nested fills, each 1 pixel further in, are always drawn.
	 */
	public static void drawFrame(int x, int y, int w, int h,
			int alpha, boolean flag) {
		if (flag) {
			Renderer.drawRect((byte) 1, x - 2,y- 2, w + 4, h + 4, true,
					20 , 0x000000, alpha);
			Renderer.drawShape((byte) 0, x -1,y- 1, w + 2, h + 2, 4, 4, true,
					20 , 0x57F9FF, alpha);
		}
		Renderer.drawShape((byte) 0, x,y, w, h, 4, 4, true,
				20 , 0xA51A24, alpha);
		Renderer.drawShape((byte) 0, x + 1,y+ 1, w - 2, h - 2, 4, 4,
				true,20 , 0xFFEC5F, alpha);
		Renderer.drawRect((byte) 1, x + 2,y+ 2, w - 4, h - 4, true,
				20 , 0xFF8000, alpha);
	}

	/**
	 * The list shows in STATE_40 for about 10 frames and then returns to returnStatus.
	 */
	public static void showList(String[] items, byte returnStatus) {
		listReturn = returnStatus;
		listItems = items;
		setStatus(STATE_40);
	}

	/**
	 * The list is drawn 32 pixels left of x, and after more than 10 frames setStatus returns to
	 * listReturn.
	 */
	public void drawList(int x, int y) {
		drawListBox(x-32, y, SCREEN_WIDTH,
				25 * listItems.length + 1, listItems, 20);
		if (++stateTimer > 10) {
			setStatus(listReturn);
			return;
		}

	}
	
	/**
	 * Nothing is drawn while the model has any popup open. The height argument is replaced by 25
	 * pixels per item plus 1, and each text is drawn twice, a grey copy offset by one pixel under
	 * the white one.
	 */
	public static void drawListBox(int x, int y, int w, int h, String[] items,
			int alpha) {
		if (model.popupCount > 0) {
			return;
		}
		h = 25 * items.length + 1;
		Renderer.drawRect((byte) 1, x, y, w, h, true, 20 , 0x613838, alpha);
		Renderer.drawRect((byte) 1, x, y + 1, w, h - 2, true, 20 , 0x613838, alpha);
		Renderer.drawRect((byte) 1, x, y + 2, w, h - 4, true, 20 , 0x57A2D7, alpha);
		for (int i = 0; i < items.length; i++) {
			Renderer.drawText((byte) 4, items[i], x + w / 2 + 1, y + 3
					+ 25 * i + 1, 17, 0xB2B3AF, alpha);
			Renderer.drawText((byte) 4, items[i], x + w / 2, y + 3 + 25 * i,
					17, 0xFFFFFF, alpha);
		}
	}

	public static final String intToString(int i) {
		return new Integer(i).toString();
	}

	/**
	 * An active line is drawn one pixel lower than an inactive one.
	 */
	public void drawLine(int alpha, boolean isActive, int x, int y, String text, int color) {
		Renderer.drawText((byte) 4, text, x,
				isActive ? y + 1 : y, 20, color, alpha + 1);
	}

	public void drawSoundPrompt(Graphics g) {//开启音乐前的界面
		fillScreen(g, 0x0);
		Renderer.drawImage(50,ScreenLayout.originX+SCREEN_WIDTH / 2 - 15,
				ScreenLayout.originY+SCREEN_HEIGHT / 2 - 10, 36,
				(byte) 0, 20);
		Renderer.drawText((byte) 4,
				"\u662F\u5426\u5F00\u542F\u97F3\u4E50",
				SCREEN_WIDTH / 2, 160, 17, 0xFFEA5F, 50);
		drawSoftKeys("\u662F", "\u5426");
	}

	/**
	 * Loading screen with the same walker and bar as the level intro. It loads costs on frame 3
	 * and effects on frame 6, then on frame 21 moves to the splash screen and starts music if
	 * sound is on.
	 */
	public void drawStartScreen(Graphics g) {
		fillScreen(g, 0x0);
		int[][] walkerFrames = { { 0, 1, 30, 8 }, { 31, 0, 30, 8 }, { 0, 11, 30, 8 },
				{ 31, 12, 30, 8 } };
		Renderer.drawClip(37, ScreenLayout.originX+40 + stateTimer * 145 / 20,
				ScreenLayout.originY+265, walkerFrames[frameCount % 4], 33, (byte) 0, 21);
		Renderer.drawRegion(36, ScreenLayout.originX+43, ScreenLayout.originY+256, 0, 0, stateTimer
				* 145 / 20, 10, 20, (byte) 0, 20);
		Renderer.drawRegion(35, ScreenLayout.originX+40, ScreenLayout.originY+255,
				0, 0, 151, 13, 20, (byte) 0, 19);
		stateTimer++;
		switch (stateTimer) {
		case 3:
			saveMenu.initCosts();
			break;
		case 6:
			EffectPlayer.load();
			break;
		case 21:
			setStatus(STATE_17);
			if(soundOn){
				startMusic();
			}
			break;
		}

	}

	/**
	 * Fills all 76800 entries with one ARGB value whose alpha is 255 * maxAlpha / step, so
	 * maxAlpha 1 and step 2 give 127. w times h must not exceed the buffer, and rows are read w
	 * entries apart.
	 */
	public static void drawAlphaRect(Graphics g, int x, int y, int w,
			int h, int maxAlpha, int step, int color) {
		for (int i = 0; i < pixelBuffer.length; i++) {
			pixelBuffer[i] = (255 * maxAlpha / step) << 24 | (color & 0xffffff);
		}
		g.drawRGB(pixelBuffer, 0, w, x, y, w, h, true);
	}

	/**
	 * The green channel becomes the grey level and alpha is forced to opaque. getRGB reports ARGB,
	 * so only a pixel equal to 0x00FFFFFF is skipped; opaque white goes through the conversion and
	 * stays white since its green is 255.
	 */
	public static int[] toGrayscale(Image image) {
		int[] pixels = new int[image.getWidth() * image.getHeight()];//面积
		image.getRGB(pixels, 0, image.getWidth(), 0, 0,
				image.getWidth(), image.getHeight()
						);
		
		for (int i = 0; i < pixels.length; i++) {//遍历像素
			int g = (pixels[i] & 0x0000ff00) >> 8;
			if (pixels[i] != 0xFFFFFF) {//非白色时变灰
				pixels[i] = 0xFF000000 | g << 16 | g << 8 | g;//用绿色分量作为灰度值
			}

		}
		return pixels;
	}

	/**
	 * Clears per-run data before a new game or chosen level: score, the slot arrays of SaveMenu,
	 * wave 1, the model cache and the build count. The level itself is kept, and
	 * SaveMenu.applyBonuses runs last on the fresh data.
	 */
	public void resetData() {
		System.out.println("in");
		model.player.score = 0;
		// Each pass replaces the whole array, so the net effect is fresh 40x30 and 5x30 arrays.
		for (int i = 0; i < saveMenu.slotData.length; i++) {
			saveMenu.slotData = new byte[40][30];
		}
		for (int i = 0; i < saveMenu.slotFlags.length; i++) { 
			saveMenu.slotFlags = new byte[5][30];
		}
		model.player.wave = 1;
		model.cache = null;
		model.player.buildCount = 0;
		saveMenu.applyBonuses();
	}

	public void drawSplash(Graphics g) {
		fillScreen(g, 0x0);
		byte frames[] = { 0x38, 0x38, 0x38, 0x38, 0x38, 0x38, 0x38, 0x38, 0x38,
				0x38, 0x38, 0x38, 0x38, 0x38, 0x38, 0x38, 0x38, 0x38, 0x38,
				0x38 };
		Renderer.drawImage(56, ScreenLayout.originX, ScreenLayout.originY, 20,
				(byte) 0, 1);
		if (stateTimer > 0x28) {
		}
		// frames holds 20 entries, so the splash lasts (20 - 1) * 2 = 38 frames before the main
		// menu.
		if (++stateTimer >= (frames.length - 1) * 2) {
			setStatus(STATE_2);
		}
	}
	
	/**
	 * Each key gets its own bit. Keys not listed, such as star and pound, map to 0, so setFlag and
	 * clearFlag leave the mask as it is for them and isFlagSet returns false.
	 */
	public static int flagOfKey(int keyCode) {
		switch (keyCode) {
		case KEY_UP:
			return 1;
		case KEY_DOWN:
			return 2;
		case KEY_LEFT:
			return 4;
		case KEY_RIGHT:
			return 8;
		case KEY_FIRE:
			return 64;
		case KEY_SOFT_LEFT:
			return 16;
		case KEY_SOFT_RIGHT:
			return 32;
		case KEY_0:
			return 128;
		case KEY_1:
			return 256;
		case KEY_2:
			return 512;
		case KEY_3:
			return 1024;
		case KEY_4:
			return 2048;
		case KEY_5:
			return 4096;
		case KEY_6:
			return 8192;
		case KEY_7:
			return 16384;
		case KEY_8:
			return 32768;
		case KEY_9:
			return 65536;
		}
		return 0;
	}

	public static boolean isFlagSet(int keyCode) {
		return (keyFlags & flagOfKey(keyCode)) != 0;
	}

	public static void setFlag(int keyCode) {
		keyFlags |= flagOfKey(keyCode);
	}

	public static void clearFlag(int keyCode) {
		keyFlags &= (~flagOfKey(keyCode));
	}

	public void drawBlank3(int x, int y, int alpha) {

	}

	/**
	 * Only in play and from the second frame on, it starts the first guide step whose slot is
	 * still 0; finished steps are passed over.
	 */
	public void tryTrigger() {
		if (gameStatus != STATE_7) {
			return;
		}
		stateTimer++;
		if (stateTimer < 2) {
			return;
		}
		int step;
		for (step = 0; step < guideSteps.length; step++) {
			if (guideSteps[step] != 2) {
				if (guideSteps[step] == 0) {
					startGuideStep(step);
					return;
				}
			}
		}
	}
	
	/**
	 * Places the hint at the centre of guide cell (3, 3) in tile units, so a 24-pixel tile gives a
	 * centre of 84. The text clip and box sit above and left of it, and the arrow bobs by
	 * blinkFrame. The offset arguments are not read.
	 */
	public void drawGuideHint(int offsetX, int offsetY) {
		int maxLineLen = 0;
		int cellX = guideCell[0];
		int cellY = guideCell[1];
		int centerX = cellX * ScreenLayout.tileW + ScreenLayout.tileW / 2;
		int centerY = cellY * ScreenLayout.tileH + ScreenLayout.tileH / 2;
		Vector lines = wrapText(guideTexts[guideStep], 10);
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			if (line.length() > maxLineLen) {
				maxLineLen = line.length();
			}
			Renderer.drawClip(82, centerX - 40 - 3, centerY - 30 - 12,
					guideTextRects[guideStep], 20, (byte)0, 201);
		}
		stateTimer++;
		Renderer.drawImage(34,
				centerX - 40 - 3 - 10,
				centerY - 30 - 12 - 10, 20, (byte) 0, 200);
		Renderer.drawImage(42, centerX , centerY + blinkFrame,33, (byte) 0, 200);
		blinkFrame++;
		if (blinkFrame > 2) {
			blinkFrame = 0;
		}
	}

	/**
	 * Only a step still at 0 starts: it becomes the current hint, the game switches to STATE_25,
	 * and the step is marked as showing.
	 */
	public void startGuideStep(int index) {
		if (guideSteps[index] == 0) {
			guideStep = index;
			setStatus(STATE_25);
			guideSteps[index] = 1;
			stateTimer = 0;
		}
	}
	
	static boolean isSameCell(int ax, int ay, int bx, int by) {
		return ax == bx && ay == by;
	}
	
	/**
	 * The cursor moves first, so a confirm key counts on the cell the cursor reaches with this
	 * key. A step finishes only while its slot is at 1 and confirm is pressed on guideCell (3, 3).
	 */
	public void handleGuideKey(int gameKey ) {//建塔
		
		// The player cursor moves first, so the cell check below uses the position after this key.
		model.player.handleKeyLight( gameKey );
		if ( guideSteps[ 0 ] == 1
				&& ( gameKey == KEY_5 || gameKey == KEY_FIRE )
				&&
				isSameCell(
						guideCell[ 0 ],
						guideCell[ 1 ],
						model.player.posX,//地图X坐标
						model.player.posY
				)
		) {
			guideSteps[ 0 ] = 2;
			setStatus( STATE_7 );
		}
		// Each block checks a different step; since startGuideStep marks only one step as showing
		// at a time, at most one of them fires per key.
		if ( guideSteps[ 1 ] == 1
				&& ( gameKey == KEY_5 || gameKey == KEY_FIRE )
				&&
				isSameCell(
						guideCell[ 0 ],
						guideCell[ 1 ],
						model.player.posX,//地图X坐标
						model.player.posY
				)
		) {
			guideSteps[ 1 ] = 2;
			setStatus( STATE_7 );
			// Step 1 ends with the build page open.
			menuOpen = true;
			SaveMenu.setPage( SaveMenu.pageBuild );
		}
		if ( guideSteps[ 2 ] == 1
				&& ( gameKey == KEY_5 || gameKey == KEY_FIRE )
				&&
				isSameCell(
						guideCell[ 0 ],
						guideCell[ 1 ],
						model.player.posX,//地图X坐标
						model.player.posY
				)
		) {
			guideSteps[ 2 ] = 2;
			setStatus( STATE_7 );
			// Step 2 switches SaveMenu to mode 1 and opens the upgrade page.
			SaveMenu.mode = 1;
			menuOpen = false;
			SaveMenu.setPage( SaveMenu.pageUpgrade );
		}
		if ( guideSteps[ 3 ] == 1
				&& ( gameKey == KEY_5 || gameKey == KEY_FIRE )
				&&
				isSameCell(
						guideCell[ 0 ],
						guideCell[ 1 ],
						model.player.posX,//地图X坐标
						model.player.posY
				)
		) {
			// The last step releases the battle that STATE_25 held back.
			model.battleStarted = true;
			guideSteps[ 3 ] = 2;
			setStatus( STATE_7 );
		}
	}

	
	/**
	 * The yellow copy is drawn first, one pixel down and right, with the red text over it.
	 */
	public void drawShadowText(String text, int x, int y, int anchor,
			int alpha) {
		Renderer.drawText((byte) 4, text, x + 1, 
				y + 1, anchor, 0xEDFB07, alpha);
		Renderer.drawText((byte) 4, text, x, y,
				anchor, 0xF61C06, alpha);
	}

	/**
	 * Record layout: one byte for the level, one boolean for battleStarted, then the 15 unlocked
	 * flags, 17 bytes in all; loadGame must read them in the same order.
	 */
	public void saveGame() {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(byteArrayOutputStream);
		try {
			dos.writeByte(model.level);
			dos.writeBoolean(model.battleStarted);
			for (int i = 0; i < unlocked.length; i++) {
				dos.writeBoolean(unlocked[i]);
			}
			System.out.println("存档============="+model.level);
			byte[] saveBuffer = byteArrayOutputStream.toByteArray();
			RecordStore rs = RecordStore.openRecordStore("tdsg", true);
			// The first save adds the record, which takes ID 1 in a new store, and later saves
			// overwrite record 1.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(saveBuffer, 0, saveBuffer.length);
			} else {
				rs.setRecord(1, saveBuffer, 0, saveBuffer.length);
			}
			dos.close();
			rs.closeRecordStore();
			byteArrayOutputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opening with createIfNecessary false throws when the store does not exist, leaving rs null
	 * and the result false. A store that exists but holds no record still counts as a save.
	 */
	public boolean hasSave() {
		boolean found=true;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("tdsg", false);
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(rs==null){
			System.out.println("4982");
			found = false;
		}
		rs = null;
		return found;
	}

	/**
	 * Reads back the layout written by saveGame. Any failure, such as a missing store or record 1,
	 * is printed and leaves the fields read so far in place.
	 */
	public void loadGame() {
		RecordStore rs = null; 
		try {
			rs = RecordStore.openRecordStore("tdsg", false);
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
					rs.getRecord(1));
			DataInputStream dis = new DataInputStream(byteArrayInputStream);
			model.level = dis.readByte();
			model.battleStarted = dis.readBoolean();
			for (int i = 0; i < unlocked.length; i++) {
				unlocked[i] = dis.readBoolean();
			}
			
			System.out.println("读档============="+model.level);
			System.out.println("读档11111111111111111"+unlocked[model.level]);
			
			byteArrayInputStream.close();
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(rs==null){
			System.out.println("4982");
		}
		rs = null;
	}

	void drawIndicator(int alpha) {
		Renderer.drawImage(32, 120 , 160,	3, (byte) 0, alpha + 40);
	}

	/**
	 * One more piece of the level title appears every 2 frames, up to 6, and the newest alternates
	 * with stateTimer % 2. After frame 28 inTransition clears, which lets play keys and the level 0
	 * guide run again.
	 */
	void drawLevelTitle(int alpha) {
		final int MAX_VISIBLE = 6;
		drawIndicator(alpha);
		stateTimer++;
		// One piece per two frames: frame 1 shows one, frame 5 three, and from frame 10 on all
		// six.
		int visible = stateTimer / 2 + 1;
		int phase = stateTimer % 2;// 闪烁更新
		for (int i = 0; i < visible && i < MAX_VISIBLE; i++) {
			int x = pieceX[i];
			if (i == visible - 1) {
				drawTitlePieceFlash(x, pieceY, phase, i , alpha + 51);
			} else {
				drawTitlePiece(x, pieceY, i, alpha + 51);
			}
		}
		if (stateTimer > 28) {
			inTransition = false;
		}
	}

	/**
	 * phase selects the flash clip from flashRects; the plain piece is only drawn under it when
	 * phase is 2 or more.
	 */
	void drawTitlePieceFlash(int x, int y, int phase, int index, int alpha) {
		if (phase >= 2) {
			drawTitlePiece(x, y, index, alpha);
		}
		if (phase < 4) {
			Renderer.drawClip(
					29, x + 10,
					y + 10,
					flashRects[ phase ],
					3, (byte) 0, alpha + 1
					);
		}

	}
	
	/**
	 * Pieces 0 to 3 are fixed clips; pieces 4 and 5 show the tens and ones of the one-based level,
	 * so level index 0 shows 0 and 1.
	 */
	void drawTitlePiece(int x, int y, int index, int alpha) {
		tensDigit = (model.level + 1) / 10;
		onesDigit = (model.level + 1) % 10;
		switch (index) {
		case 0:
		case 1:
		case 2:
		case 3:
			Renderer.drawClip(31,x,y,
					pieceRects[index],20, (byte) 0,alpha);
			break;
		case 4:
			drawNumber(x,y+2,tensDigit,8,alpha);
			break;
		case 5:
			drawNumber(x,y+2,onesDigit,8,alpha);
			break;
		}
	}
	
	/**
	 * Counts digits by repeated division, with 0 counted as one digit, then draws from the ones
	 * place leftwards. For 305 the 5 goes at x + 40, the 0 at x + 20 and the 3 at x.
	 */
	void drawNumber(int x, int y,int value, int alignment,int alpha) {
		int digitImage=30;
		int wordWidth = 20;// 单个字符宽度
		int wordHeight = 16;// 单个字符高度
		int digitCount = 0;
		for(int i=value;i>0;i/=10) {
			digitCount++;
		}
		if(digitCount==0) {
			digitCount=1;
		}
		int remaining = value;
		for(int i=0;i<digitCount;i++) {// 从个位开始由右向左绘制
			drawDigit(x+(digitCount-i-1)*wordWidth,y,wordWidth,wordHeight,digitImage,remaining%10,alpha);
			remaining/=10;
		}
	}
	
	/**
	 * A digit's image is taken from x = digit * w in sheet digitImage.
	 */
	private void drawDigit(int x, int y, int w, int h, int digitImage, int actualDigit, int alpha) {
		Renderer.drawRegion(digitImage, x, y, actualDigit*w, 0, w, h, 20 , (byte) 0, alpha);
	}

}
