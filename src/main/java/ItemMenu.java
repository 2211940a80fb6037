import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The panel: the field scene that runs BattleScreen state -10, and the list, preview, dialogue
 * and offer services the shop, inn and battle screens call.
 */
public final class ItemMenu {
    private final BattleScreen battle;

    // Fields BattleScreen, GameScreen and WorkerThread read or set.
    byte index;
    byte sceneType;
    byte category;
    Image[] slots = new Image[3];
    boolean loaded;
    byte page;
    byte offset;
    byte selection;
    byte delay;
    int costs;
    boolean visible;
    StringBuffer[] text;
    byte selected;
    boolean scrolling;
    boolean busy;
    byte pictures;
    Image[] effects;
    boolean active;
    boolean full = true;
    byte progress;
    short[] actionTimers;

    // Battle services.
    Image[][] icons;
    Image[][] itemIcons;
    StringBuffer[] textLines;
    byte scroll;
    byte hitMark;

    // Shop services.
    byte previewHero;
    short[] statBonus = new short[8];
    Vector materials = new Vector();

    ItemMenu(BattleScreen battle) {
        this.battle = battle;
    }

    static byte rowOf(int speaker) {
        return (byte) speaker;
    }

    void update() {
    }

    void paint(Graphics g) {
    }

    void handleKey(int key) {
    }

    void reset() {
    }

    void reset(boolean again) {
    }

    void init() {
    }

    void save() {
    }

    void refresh() {
    }

    void run() {
    }

    void initTimers() {
    }

    void loadScreen(int scene) {
    }

    void drawPanel(Graphics g, int hero, int x, int y, int pose) {
    }

    void setMode(int mode) {
    }

    void setAlign(int anchor) {
    }

    void drawList(StringBuffer[] rows, int x, int y, int width) {
    }

    void restoreMenu(int shopType) {
    }

    void showCategory(int kind, boolean load) {
    }

    void clearPreview() {
    }

    void setPreview(int hero, int slot, int id, int b1, int b2) {
    }

    void buildStatLines(StringBuffer[] labels, int id, int b1, int b2, boolean owned) {
    }

    byte[] materialAt(int i) {
        return (byte[]) materials.elementAt(i);
    }

    void setItem(int row) {
    }

    void drawDialog(String name) {
    }

    void closeText() {
    }

    void showHint(int code, boolean inShop) {
    }
}
