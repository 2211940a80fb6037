import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class BattleScreen extends GameUI {

    byte mode = 0;

    ItemMenu panel;

    byte lastState = -1;

    StringBuffer[] nameLines;
    StringBuffer[] descLines;
    StringBuffer[] infoLines;
    StringBuffer[] hintLines;

    private byte actionState = 0;

    byte phase = 0;
    byte loadStep = 3;
    private byte stage;

    int state = 1;
    int animFrame;

    int gold = 100;

    byte itemCount = -1;

    public Image[] icons = null;
    private Image[] sprites = null;

    public Image[] hintImages = null;
    private Image[] images = null;

    private Image background = null;
    private Image background2 = null;

    private byte backgroundType;

    short[][] unitStats = new short[7][10];

    byte[][] levelData = new byte[3][11];

    byte[][] charValues = new byte[3][6];

    short[][] actionCounts = new short[3][2];

    byte[][] counters;

    Vector[] itemLists = new Vector[]{
         new Vector(), new Vector(), new Vector(), new Vector(), new Vector()
     };

    byte[] activeMask = new byte[]{0, 0, 2, 5, -1};

    // [0] is the panel slot, [1..4] hold gold (low byte first)
    byte[] settings = new byte[]{-1, 0, 0, 0, 0, 0, 5};

    byte[] bagSlots = new byte[]{12, 0, 0, 0};

    private int counter = 0;

    private short fadeLevel = -1;

    byte[] actionData;

    private byte[] actionFlags;

    private byte[] savedPositions = new byte[6];

    byte animStep = 0;

    byte activeCount = 1;

    private byte slotCount = 0;

    byte[] monsterIds = null;

    private byte returnMode = -1;

    public byte chapter = -1;

    public byte formationB = -1;

    public byte hitResult;

    public byte cursor2;

    public byte category;

    private byte blinkTimer;

    byte[][] unitInfo;

    private boolean loaded = false;

    private short[][] moveData;

    public byte[] resultData = null;
    public short resultValue = 0;
    public short[] resultValues;
    private short[][] positionData;

    public boolean lastHitBoss = false;

    private Animation animation;
    public int score = 0;
    private byte menuIndex = 0;
    byte selectedUnit;
    private byte targetIndex;
    private byte turnIndex;
    String message;
    byte msgTimer;
    private byte[][] enemyData;
    public byte[][] groupData;
    public byte[][] slotData;
    public byte[][] rankData;
    private byte[] orderData;
    StringBuffer[][] nameTexts;
    StringBuffer[][] descTexts;
    StringBuffer[] menuTexts;
    private Image[][] frameImages = new Image[6][];
    boolean visible = true;
    byte selectedRow = -2;
    byte selectedColumn = 0;
    byte pageIndex = 0;
    private byte[] startOffsets = new byte[15];
    private byte[] endOffsets = new byte[15];
    private short[][][][] frameCoords = new short[6][][][];
    private byte[][][][] frameFlags = new byte[6][][][];
    private short[][] pathData = null;
    public byte round = 0;
    private byte[][] mapData;
    public byte[][] battleData = null;
    public byte[][] resultTable;

    public BattleScreen(GameScreen THIS) {
        super();
        canvas = THIS;
        initRecordStore();

        if (null == sprites) {
            sprites = new Image[2];
        }

        sprites[0] = loadImage("other/finger0.png");
        sprites[1] = loadImage("other/finger1.png");

        loadMyImages();
    }


    final void prepare() {
        panel.reset();
        canvas.playTrack(9, false);
        System.gc();
        scrollOffset = 0;
        // When settings[0] still holds -1, the cursor starts at 1; otherwise it starts at 0.
        cursor = (byte) (settings[0] == -1 ? 1 : 0);
        canvas.showMainMenu();
    }


    final boolean loadState() {
        panel.loaded = false;
        panel.page = 1;
        chapter = -1;
        panel.offset = 0;
        panel.reset();
        canvas.images = null;

        panel.init();

        // Settings must be loaded before gold is rebuilt from them on the next line.
        loadBytes(settings, 13);
        // Rebuilds gold from settings[1..4], low byte first. The & 0xff masks stop negative bytes
        // from sign-extending into the higher bytes. For example, bytes 44, 1, 0, 0 give 0x012C =
        // 300.
        gold = (settings[4] & 0xff) << 24 | (settings[3] & 0xff) << 16 | (settings[2] & 0xff) << 8 | settings[1] & 0xff;

        loadByteMatrix(levelData, 9);

        transferUnitStats(false);

        itemLists[0] = loadVector(8, 2);
        itemLists[1] = loadVector(7, 2);
        itemLists[2] = loadVector(6, 3);
        itemLists[3] = loadVector(5, 2);
        itemLists[4] = loadVector(4, 10);

        msgTimer = 25;
        loadShortMatrix(actionCounts, 16);

        loadBytes(bagSlots, 17);

        transferCounters(false);

        if (canvas.music != null) {
            canvas.music.track = -1;
        }

        panel.refresh();
        System.gc();

        loadSkillImages();

        panel.selection = 0;
        accessRecord(0, null, 4);
        return false;
    }


    final void saveState() {
        setSelection(1, 0);

        panel.save();

        setSelection(3, 0);

        // The panel slot goes into settings[0] before settings is saved.
        settings[0] = panel.currentSlot;

        // Splits gold into four bytes, low byte first. This must happen before settings is saved
        // under record 13 below, or the old gold would be written. For example, 300 gives 44, 1,
        // 0, 0.
        settings[1] = (byte) gold;
        settings[2] = (byte) (gold >> 8);
        settings[3] = (byte) (gold >> 16);
        settings[4] = (byte) (gold >>> 24);

        setSelection(5, 0);
        saveBytes(bagSlots, 17);

        saveShortMatrix(actionCounts, 16);
        transferCounters(true);

        saveBytes(activeMask, 14);

        saveBytes(settings, 13);

        saveByteMatrix(charValues, 12);

        setSelection(7, 0);
        transferUnitStats(true);

        saveByteMatrix(levelData, 9);

        saveVector(itemLists[0], 8);
        saveVector(itemLists[1], 7);
        saveVector(itemLists[2], 6);
        saveVector(itemLists[3], 5);
        saveVector(itemLists[4], 4);

        setSelection(10, 0);

        accessRecord(0, null, 4);
    }


    // Only every second entry of each counter row is persisted.
    private void transferCounters(boolean save) {
        byte[][] stats = new byte[3][];
        for (byte i = 0; i < 3; ++i) {
            // Each saved row is half as long as its counter row. Only the odd indices 1, 3, 5, …
            // are kept. For a row of 7, indices 1, 3 and 5 are stored, and index 6 is dropped.
            stats[i] = new byte[counters[i].length >> 1];

            if (save) {
                for (byte j = (byte) (stats[i].length - 1); j > -1; --j) {
                    stats[i][j] = counters[i][(j << 1) + 1];
                }
            }
        }

        if (save) {
            saveByteMatrix(stats, 15);
            return;
        }

        loadByteMatrix(stats, 15);

        for (byte i = 0; i < 3; ++i) {
            for (byte j = (byte) (stats[i].length - 1); j > -1; --j) {
                // Loading writes back only the odd indices. Even entries of counters keep whatever
                // they already held.
                counters[i][(j << 1) + 1] = stats[i][j];
            }
        }
    }


    // Only the first three rows of unitStats are persisted.
    private void transferUnitStats(boolean save) {
        // Only rows 0–2 of unitStats are copied. Rows 3–6 are never saved or loaded here. Row
        // width follows unitStats[0].
        short[][] stats0 = new short[3][unitStats[0].length];

        if (!save) {
            loadShortMatrix(stats0, 11);
        }

        for (byte i = (byte) (3 - 1); i > -1; --i) {
            // The save flag picks the copy direction: unitStats to the buffer when saving, the
            // buffer to unitStats when loading.
            System.arraycopy(save ? unitStats[i] : stats0[i], 0, save ? stats0[i] : unitStats[i], 0, stats0[i].length);
        }

        if (save) {
            saveShortMatrix(stats0, 11);
        }
    }
}
