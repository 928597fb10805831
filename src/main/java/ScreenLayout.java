/**
 * The screen origin and the map in play: 15x20 cells of 16 px. Each cell holds one byte: -1 free
 * ground where towers may be built, 1-4 a path heading (up, right, down, left) that an enemy takes
 * when it crosses the cell centre, 0 the path's end, 20-24 a built tower.
 */
public class ScreenLayout {
    public static int originX = 0;
    public static int originY = 0;
    public static final int tileW = 16;
    public static final int tileH = 16;
    public static int[] mapSize = { 15, 20 };
    /** Frames left of the flash a landing missile starts. */
    public static int flashTimer = 0;

    /** The maps of all levels, read once from /dat/maps.txt. */
    static String[] mapRows;

    public byte[] tiles = new byte[mapSize[0] * mapSize[1]];
    public boolean locked;

    public static void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    /** Index of the cell under pixel (x, y). */
    public int cellIndex(int x, int y) {
        return (y / tileH) * mapSize[0] + x / tileW;
    }

    /** The tile at cell (col, row): -1 where the cursor may build. */
    public int blockerAt(int col, int row) {
        return tiles[row * mapSize[0] + col];
    }

    /**
     * Loads map n: '.' free ground, U R D L path headings, E the path's end. Maps are 20 lines of
     * 15 characters, one after another.
     */
    public void load(int n) {
        if (mapRows == null) {
            mapRows = GameCanvas.splitLines(GameCanvas.loadText("maps.txt"), "\n");
        }
        for (int row = 0; row < mapSize[1]; row++) {
            String line = mapRows[n * mapSize[1] + row];
            for (int col = 0; col < mapSize[0]; col++) {
                tiles[row * mapSize[0] + col] = (byte) (".EURDL".indexOf(line.charAt(col)) - 1);
            }
        }
        locked = false;
    }
}
