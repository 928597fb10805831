/**
 * Base of every unit on the map (Hero): the cursor (kind 0), the towers (kinds 20-24) and the
 * enemies (kinds 0x32-0x39). Holds the fields Hero and its callers share.
 */
public abstract class Actor {
    public byte kind;//种类
    public int posX;
    public int posY;
    public short state;
    public int frame;
    /** Towers are built at level 1 and upgraded up to maxLevel (共五级). */
    public int level = 1;
    public int maxLevel = 5;
    public int moveDir;
    public int renderX;
    public int renderY;
    public boolean facingLeft;
    public boolean active = true;
    public boolean dialogOpen;

    public int hp;
    public int maxHp;
    public int energy;
    public int maxEnergy;
    public int damage;
    public short spawnX;
    public short spawnY;

    public int offsetY;
    public int frameW;
    public int frameH;
    public int hitWidth;
    public int hitDepth;
    public int shiftX;
    public int heightOffset;

    public int attack;
    public int defense;
    public int evade;
    public int critChance;
    public int goldDrop;
    public int dropChance;
    public int xpNeeded;
    public int sightRange;
    public int lootTier;
    public int speed;
    public int experience;
    public int gold;
    public int kills;
    public int score;
    public int wave;
    public int buildCount;

    /** The cursor keeps the lives; a level starts with startLives and startMoney. */
    public int lives = 20;
    public int startLives = 20;
    public int startMoney = 200;

    public abstract void scaleStats(int lvl);

    /** Recomputes the stats for the current level. */
    public void refreshStats() {
        scaleStats(level);
    }
}
