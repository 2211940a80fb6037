import com.nokia.mid.ui.DirectUtils;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The panel: the field scene that runs BattleScreen state -10, and the list, preview, dialogue
 * and offer services the shop, inn and battle screens call.
 */
public final class ItemMenu {
    // Row actions of the field scene. Rows 1..4 are the same everywhere, so the help screen
    // returns to row 4; the place's own rows follow.
    private static final byte TRAVEL_ON = 1, TRAVEL_BACK = 2, SAVE = 3, HELP = 4, EXPLORE = 5, BOSS = 6, SHOP = 7, INN = 8;

    private final BattleScreen battle;

    /** The place the party stands at: the save's location, the help.t place name, mp<index>.d. */
    byte index;
    /** 0 the field list, 1 the save screen; loadScreen rebuilds it after a pause. */
    byte sceneType;
    /** The pose drawPanel draws the party in. */
    byte category;
    /** The party's faces in party order; slots[0] is the leader. */
    Image[] slots = new Image[3];
    /** False until the scene of a game is set up: by a load (init) or the first refresh. */
    boolean loaded;
    byte page;
    byte offset;
    byte selection;
    /** Frames the field scene ignores keys for after it is entered. */
    byte delay;
    int costs;
    boolean visible;
    StringBuffer[] text;
    byte selected;
    boolean scrolling;
    boolean busy;
    byte pictures;
    Image[] effects;
    /** Set at every battle end; a party wipe then brings the revive offer instead of game over. */
    boolean active;
    boolean full = true;
    byte progress;
    /** Wins per place, counted by run() after each battle. */
    short[] actionTimers;

    /** Digit glyphs for drawDigits: four styles of 0-9, '+', '-'. */
    Image[][] icons;
    /** Icons by kind: 0 items (by id), 1 gems (id / 4), 2 equipment groups (id / 12) and rings at 6. */
    Image[][] itemIcons;
    StringBuffer[] textLines;
    byte scroll;
    /** -1 when the dialogue has no portrait. */
    byte hitMark = -1;
    private byte portrait;

    byte previewHero;
    short[] statBonus = new short[8];
    Vector materials = new Vector();

    /** data/map/place.d, a row per place: explore, boss map, chapter, stage, shop, shop type, inn price / 10. */
    private byte[][] places;
    /** Bit p is set once the boss of place p is beaten. */
    private int beaten;
    private boolean bossFight;
    private byte mode = 1;
    private int anchor = 17;
    private StringBuffer[] rows;
    private byte[] actions;

    ItemMenu(BattleScreen battle) {
        this.battle = battle;
        battle.pos = 0;
        places = battle.readByteMatrix(battle.loadResource("data/map/place.d", -1));
        icons = new Image[4][];
        for (byte style = 0; style < 4; style++) {
            icons[style] = crop("ico/num" + style + ".png", style == 0 ? 12 : 8, style == 0 ? 12 : 10);
        }
        itemIcons = new Image[3][];
        for (byte kind = 0; kind < 3; kind++) {
            itemIcons[kind] = crop("ico/item" + kind + ".png", 16, 16);
        }
    }

    private Image[] crop(String path, int width, int height) {
        Image strip = battle.loadImage(path);
        Image[] parts = new Image[strip.getWidth() / width];
        for (byte i = 0; i < parts.length; i++) {
            parts[i] = battle.cropFrame(strip, i, width, height, 0);
        }
        return parts;
    }

    /** The face row of a speaker in the dialogue box. */
    static byte rowOf(int speaker) {
        return (byte) speaker;
    }

    void update() {
        if (delay > 0) {
            delay--;
        }
    }

    void paint(Graphics g) {
        battle.fillColorRect(0x2f4a2a, 0, 0, 240, 320);
        if (sceneType == 1) {
            battle.screen.drawSaveLoad(g, true);
            return;
        }
        battle.drawHeaderBar(4, 22);
        battle.drawOutlinedText(battle.helpLines[index].toString(), 120, 7, 17, 9, 0);
        for (byte i = 0; i < slots.length && slots[i] != null; i++) {
            g.drawImage(slots[i], 60 * (i + 1), 52, 33);
        }
        drawPanel(g, 0, 120, 92, 5);
        if (mode == 1) {
            drawList(rows, 40, 100, 160);
        }
        battle.drawHeaderBar(294, 22);
        battle.drawGold(227, 298);
        battle.drawHints(true, false);
    }

    void handleKey(int key) {
        if (delay > 0 || rows == null) {
            return;
        }
        if (BattleScreen.isLeftSoftKey(key)) {
            if (!battle.screen.canRepeatKey()) {
                battle.hitResult = BattleScreen.stepCycle(battle.hitResult, 1, rows.length - 1, key);
            }
        } else if (BattleScreen.isSelectKey(key)) {
            act(actions[battle.hitResult]);
        }
    }

    private void act(byte action) {
        byte[] place = places[index];
        switch (action) {
        case TRAVEL_ON:
        case TRAVEL_BACK:
            int next = index + (action == TRAVEL_ON ? 1 : -1);
            if (next >= 0 && next < places.length) {
                index = (byte) next;
                refresh();
            }
            break;
        case SAVE:
            sceneType = 1;
            battle.saveState();
            sceneType = 0;
            break;
        case HELP:
            battle.screen.showAbout(true);
            break;
        case EXPLORE:
            battle.loadMap(index, true);
            battle.setBattleMode(false);
            battle.animStep = (byte) (1 + BattleScreen.randomIndex(4));
            bossFight = false;
            battle.resetRecords(true);
            break;
        case BOSS:
            battle.loadMap(place[1], false);
            battle.setBattleMode(true);
            battle.animStep = (byte) battle.actionScripts.length;
            battle.monsterIds = new byte[battle.animStep];
            for (byte i = 0; i < battle.animStep; i++) {
                battle.monsterIds[i] = i;
            }
            battle.chapter = place[2];
            battle.formationB = place[3];
            bossFight = true;
            battle.resetRecords(false);
            break;
        case SHOP:
            battle.loadShop(place[4]);
            battle.category = place[5];
            if (materials == null) {
                materials = new Vector();
            }
            restoreMenu(place[5]);
            battle.hitResult = 1;
            battle.setSelection(-33, 1);
            break;
        case INN:
            battle.price = place[6] * 10;
            battle.message = "\u4f4f\u5bbf\u4e00\u665a" + battle.price + "\u91d1";
            battle.showMessage("\u65c5\u5e97#n\u4f4f\u5bbf#n\u79bb\u5f00", 240, 1);
            battle.hitResult = 1;
            battle.itemCount = 0;
            battle.state = -20;
        }
    }

    /** Leaves the game before the title, the menu, a load or a new game: back at the first place. */
    void reset() {
        index = 0;
        beaten = 0;
        sceneType = 0;
        active = false;
        bossFight = false;
        slots = new Image[3];
        rows = null;
    }

    /** Enters the field scene: after a new game, a load and every battle. */
    void reset(boolean again) {
        sceneType = 0;
        busy = false;
        battle.hitResult = 1;
        refresh();
    }

    /** Restores the panel's own records of a save: the place and the bosses beaten. */
    void init() {
        if (battle.equipSlots[0] >= 0) {
            index = battle.equipSlots[0];
        }
        byte[] record = battle.accessRecord(1, null, 1);
        if (record != null && record[0] != -1) {
            beaten = (record[1] & 0xff) | (record[2] & 0xff) << 8;
        }
        loaded = true;
    }

    void save() {
        byte[] record = new byte[186];
        record[1] = (byte) beaten;
        record[2] = (byte) (beaten >> 8);
        battle.accessRecord(1, record, 2);
    }

    /** Rebuilds the scene: the party's faces and the rows of the current place. A game no save
     * was loaded into (a new game) starts at the first place. */
    void refresh() {
        if (!loaded) {
            reset();
            loaded = true;
        }
        byte member = 0;
        slots = new Image[3];
        for (byte hero = 0; hero < 3; hero++) {
            if ((battle.activeMask[2] & 1 << hero) != 0 && battle.icons != null) {
                slots[member++] = battle.icons[hero];
            }
        }
        byte[] place = places[index];
        StringBuffer list = new StringBuffer("\u53ef\u4ee5\u505a\u7684\u4e8b#n\u524d\u8fdb#n\u540e\u9000#n\u4fdd\u5b58#n\u5e2e\u52a9");
        byte[] kinds = new byte[9];
        byte count = 5;
        kinds[1] = TRAVEL_ON;
        kinds[2] = TRAVEL_BACK;
        kinds[3] = SAVE;
        kinds[4] = HELP;
        if (place[0] > 0) {
            list.append("#n\u63a2\u7d22");
            kinds[count++] = EXPLORE;
        }
        if (place[1] >= 0 && (beaten & 1 << index) == 0) {
            list.append("#n\u6311\u6218\u9996\u9886");
            kinds[count++] = BOSS;
        }
        if (place[4] >= 0) {
            list.append("#n\u5546\u5e97");
            kinds[count++] = SHOP;
        }
        if (place[6] >= 0) {
            list.append("#n\u65c5\u5e97");
            kinds[count++] = INN;
        }
        actions = kinds;
        rows = battle.wrapText(list.toString(), 240);
        if (battle.hitResult < 1 || battle.hitResult >= rows.length) {
            battle.hitResult = 1;
        }
    }

    /** The field reload after a battle, on the worker while the results show. */
    void run() {
        boolean won = true;
        for (byte i = 0; i < battle.animStep; i++) {
            if (battle.unitStats[i + 3][0] > 0) {
                won = false;
            }
        }
        if (won) {
            actionTimers[index]++;
            if (bossFight) {
                beaten |= 1 << index;
            }
        }
        bossFight = false;
        refresh();
    }

    void initTimers() {
        actionTimers = new short[places.length];
    }

    /** Puts the screen back after a pause. */
    void loadScreen(int scene) {
        sceneType = (byte) scene;
        if (battle.state == -10) {
            refresh();
        }
    }

    /** Draws a hero of the party in the current pose; one not in the party stands for the leader. */
    void drawPanel(Graphics g, int hero, int x, int y, int slot) {
        for (byte i = 0; (battle.activeMask[2] & 1 << hero) == 0 && i < 3; i++) {
            hero = i;
        }
        battle.graphics = g;
        battle.directGraphics = DirectUtils.getDirectGraphics(g);
        battle.drawAnimFrame(slot, 1, category + hero * 10, x, y, true, 0);
    }

    void setMode(int mode) {
        this.mode = (byte) mode;
    }

    void setAlign(int anchor) {
        this.anchor = anchor;
    }

    /**
     * A list whose row 0 is a heading; the highlight follows BattleScreen's menu index. A positive
     * width draws the list's own box, a negative one draws into a box already there.
     */
    void drawList(StringBuffer[] rows, int x, int y, int width) {
        if (width > 0) {
            battle.drawBeveledBox(x, y, width, rows.length * 20 + 8, 1);
        } else {
            width = -width;
        }
        for (byte i = 0; i < rows.length; i++) {
            int rowY = y + 4 + i * 20;
            if (i > 0 && i == battle.hitResult) {
                battle.drawRoundButton(x + 4, rowY - 2, width - 8, 16, 12, 0);
                battle.drawItemImage(x + 8, rowY, 0, 0);
            }
            battle.drawOutlinedText(rows[i].toString(), x + (width >> 1), rowY, anchor, i == 0 ? 4 : i == battle.hitResult ? 9 : 10, 0);
        }
    }

    /** The shop menu of a shop type: the greeting and its rows; the last two rows sell and leave. */
    void restoreMenu(int shopType) {
        battle.message = "\u6b22\u8fce\u5149\u4e34\uff01";
        battle.showMessage(shopType == 0 ? "\u6742\u8d27\u5e97#n\u4e70\u5165\u9053\u5177#n\u5356\u51fa#n\u79bb\u5f00"
                : shopType == 1 ? "\u5b9d\u77f3\u5de5\u574a#n\u5408\u6210\u5b9d\u77f3#n\u9576\u5d4c\u5b9d\u77f3#n\u53d6\u51fa\u5b9d\u77f3#n\u5356\u51fa#n\u79bb\u5f00"
                : "\u94c1\u5320\u94fa#n\u5236\u9020\u88c5\u5907#n\u4e70\u5165\u88c5\u5907#n\u5356\u51fa#n\u79bb\u5f00", 240, 1);
    }

    /** Loads the descriptions of a kind (0 items, 1 gems, 2 equipment, 3 rings), by item id. */
    void showCategory(int kind, boolean load) {
        if (load) {
            battle.loadTitleTexts("data/other/a" + kind + ".t");
        }
    }

    void clearPreview() {
        for (byte i = 0; i < statBonus.length; i++) {
            statBonus[i] = 0;
        }
    }

    void setPreview(int hero, int slot, int id, int b1, int b2) {
    }

    void buildStatLines(StringBuffer[] labels, int id, int b1, int b2, boolean owned) {
    }

    byte[] materialAt(int i) {
        return (byte[]) materials.elementAt(i);
    }

    void setItem(int row) {
        portrait = (byte) row;
    }

    /** The dialogue box of battle sub-state -3: speaker, face and two lines a page. */
    void drawDialog(String name) {
        battle.drawBeveledBox(0, 232, 240, 88, 2);
        if (hitMark >= 0) {
            battle.graphics.drawImage(battle.icons[portrait], 4, 240, 20);
        }
        battle.drawOutlinedText(name, hitMark >= 0 ? 62 : 8, 238, 20, 9, 0);
        for (byte i = 0; i < 2 && textLines != null && scroll + i < textLines.length; i++) {
            battle.drawOutlinedText(textLines[scroll + i].toString(), 8, 262 + i * 20, 20, 0, 0);
        }
    }

    void closeText() {
        hitMark = -1;
    }

    void showHint(int code, boolean inShop) {
        if (code == 4) {
            active = false;
        }
    }
}
