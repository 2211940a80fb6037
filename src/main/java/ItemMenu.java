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
    /** sceneType of an offer: what the game gives only for a purchase, by showHint's code. */
    private static final byte OFFER = 2;
    static final String[] OFFERS = {"\u91d1\u94b1\u4e0d\u8db3\u3002\u662f\u5426\u8d2d\u4e70\u4e00\u4e07\u91d1\uff1f", "",
            "\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\u3002\u662f\u5426\u8d2d\u4e70\u80cc\u5305\u6269\u5145\u5341\u4e8c\u683c\uff1f",
            "\u7b49\u7ea7\u5df2\u8fbe\u56db\u5341\u7ea7\u4e0a\u9650\u3002\u662f\u5426\u8d2d\u4e70\u89e3\u9664\u7b49\u7ea7\u4e0a\u9650\uff1f",
            "\u5168\u961f\u9635\u4ea1\u3002\u662f\u5426\u8d2d\u4e70\u590d\u6d3b\uff0c\u5168\u5458\u6062\u590d\u7ee7\u7eed\u6218\u6597\uff1f"};
    /** The purchase server's answer for a paid offer; any other answer grants nothing. */
    private static final String PAID = "\u5df2\u4ed8\u8d39";

    private final BattleScreen battle;

    /** The place the party stands at: the save's location, the help.t place name, mp<index>.d. */
    byte index;
    /** 0 the field list, 1 the save screen, 2 an offer; loadScreen rebuilds it after a pause. */
    byte sceneType;
    /** The offer shown (showHint's code), the battle state it returns to, and whether the
     * purchase menu was opened for it. */
    private byte offer;
    private int offerReturn;
    private boolean buying;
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
    /** The field scene's row; the list's highlight (BattleScreen.hitResult) follows it. */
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
    short[] winsPerPlace;

    /** Digit glyphs for drawDigits: four styles of 0-9, '+', '-'. */
    Image[][] icons;
    /** Icons by kind: 0 items (by id), 1 gems (id / 4), 2 equipment groups (id / 12) and rings at 6. */
    Image[][] itemIcons;
    StringBuffer[] textLines;
    byte scroll;
    /** -1 when the dialogue has no portrait. */
    byte portraitShown = -1;
    private byte portrait;

    byte previewHero;
    short[] statBonus = new short[8];
    private static final String STAT_NAMES = "\u751f\u547d\u9b54\u6cd5\u7269\u653b\u7269\u9632\u9b54\u653b\u9b54\u9632\u901f\u5ea6\u5e78\u8fd0";
    Vector materials = new Vector();

    /** data/map/place.d, a row per place: explore, boss map, chapter, stage, shop, shop type, inn price / 10. */
    private byte[][] places;
    /** Bit p is set once the boss of place p is beaten. */
    private int beaten;
    private boolean bossFight;
    private byte mode = 1;
    private int anchor = Graphics.TOP | Graphics.HCENTER;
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
        } else if (sceneType == 1) {
            sceneType = 0;
        }
        // hitResult is the menu index of the screen an offer returns to, so only the field moves it.
        if (sceneType == 0) {
            battle.hitResult = selected;
        }
    }

    void paint(Graphics g) {
        battle.fillColorRect(0x2f4a2a, 0, 0, 240, 320);
        if (sceneType == 1) {
            battle.screen.drawSaveLoad(g, true);
            return;
        }
        if (sceneType == OFFER) {
            battle.drawWrappedDialog(OFFERS[offer], 120, 0);
            battle.drawOutlinedText("\u8d2d\u4e70", 4, 298, 36, 9, 0);
            battle.drawOutlinedText("\u8fd4\u56de", 236, 298, 40, 9, 0);
            battle.drawHints(true, true);
            return;
        }
        battle.drawHeaderBar(4, 22);
        battle.drawOutlinedText(battle.helpLines[index].toString(), 120, 7, Graphics.TOP | Graphics.HCENTER, 9, 0);
        for (byte i = 0; i < slots.length && slots[i] != null; i++) {
            g.drawImage(slots[i], 60 * (i + 1), 52, Graphics.BOTTOM | Graphics.HCENTER);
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
        if (sceneType == OFFER) {
            // Accepting hands the offer to the purchase menu; the game comes back through the
            // pause screen, whose key 0 calls loadScreen.
            if (BattleScreen.isSelectKey(key)) {
                buying = true;
                MenuScreen.offer = offer;
                MenuScreen.resultReady = false;
                DisplayManager.getInstance(battle.screen.midlet, battle.screen.midlet.getAppProperty("Billing-URL"),
                        battle.screen.midlet.getAppProperty("Billing-Client-ID"));
                DisplayManager.showMenu(battle.screen);
            } else if (key == -7) {
                endOffer();
            }
            battle.clearKeyPending();
            return;
        }
        if (delay > 0 || rows == null) {
            return;
        }
        if (BattleScreen.isUpDownKey(key)) {
            if (!battle.screen.canRepeatKey()) {
                battle.hitResult = selected = BattleScreen.stepCycle(selected, 1, rows.length - 1, key);
            }
        } else if (BattleScreen.isSelectKey(key)) {
            // The key is used up here: the screen a row opens must not take it as well.
            battle.clearKeyPending();
            act(actions[selected]);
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
            // The save screen stays up for the delay once the records are written.
            sceneType = 1;
            battle.saveState();
            delay = 10;
            break;
        case HELP:
            battle.screen.showAbout(true);
            break;
        case EXPLORE:
            battle.loadMap(index, true);
            battle.setBattleMode(false);
            battle.monsterCount = (byte) (1 + BattleScreen.randomIndex(4));
            bossFight = false;
            battle.resetRecords(true);
            break;
        case BOSS:
            battle.loadMap(place[1], false);
            battle.setBattleMode(true);
            battle.monsterCount = (byte) battle.actionScripts.length;
            battle.monsterIds = new byte[battle.monsterCount];
            for (byte i = 0; i < battle.monsterCount; i++) {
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
        buying = false;
        active = false;
        bossFight = false;
        slots = new Image[3];
        rows = null;
    }

    /** Enters the field scene: after a new game, a load and every battle. */
    void reset(boolean again) {
        sceneType = 0;
        busy = false;
        refresh();
    }

    /** Restores the panel's own records of a save: the place and the bosses beaten. */
    void init() {
        if (battle.saveInfo[0] >= 0) {
            index = battle.saveInfo[0];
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
        if (selected < 1 || selected >= rows.length) {
            selected = 1;
        }
        battle.hitResult = selected;
    }

    /** The field reload after a battle, on the worker while the results show. */
    void run() {
        boolean won = true;
        for (byte i = 0; i < battle.monsterCount; i++) {
            if (battle.unitStats[i + 3][0] > 0) {
                won = false;
            }
        }
        if (won) {
            winsPerPlace[index]++;
            if (bossFight) {
                beaten |= 1 << index;
            }
        }
        bossFight = false;
        // No refresh() here: it puts hitResult (the result page of state 21) on a field row before
        // the first result tick grants the EXP; reset(false) rebuilds the scene when the field is entered.
    }

    void initWins() {
        winsPerPlace = new short[places.length];
    }

    /** Puts the screen back after a pause. */
    void loadScreen(int scene) {
        sceneType = (byte) scene;
        if (sceneType == OFFER) {
            if (buying) {
                if (MenuScreen.resultReady && !MenuScreen.requestFailed && PAID.equals(ResultForm.text)) {
                    grant();
                }
                MenuScreen.resultReady = false;
                endOffer();
            }
            return;
        }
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

    /** The shop menu of a shop type: the greeting and its rows, the highlight on the first (a
     * screen left from another row puts it back after this); the last two rows sell and leave. */
    void restoreMenu(int shopType) {
        battle.message = "\u6b22\u8fce\u5149\u4e34\uff01";
        battle.showMessage(shopType == 0 ? "\u6742\u8d27\u5e97#n\u4e70\u5165\u9053\u5177#n\u5356\u51fa#n\u79bb\u5f00"
                : shopType == 1 ? "\u5b9d\u77f3\u5de5\u574a#n\u5408\u6210\u5b9d\u77f3#n\u9576\u5d4c\u5b9d\u77f3#n\u53d6\u51fa\u5b9d\u77f3#n\u5356\u51fa#n\u79bb\u5f00"
                : "\u94c1\u5320\u94fa#n\u5236\u9020\u88c5\u5907#n\u4e70\u5165\u88c5\u5907#n\u5356\u51fa#n\u79bb\u5f00", 240, 1);
        battle.hitResult = 1;
    }

    /** Loads the descriptions of a kind (0 items, 1 gems, 2 equipment, 3 rings), by item id. The
     * sell screen shows equipment with the line of buildStatLines instead, made here for the
     * entry under the cursor. */
    void showCategory(int kind, boolean load) {
        if (load) {
            battle.loadTitleTexts("data/other/a" + kind + ".t");
        }
        if (kind == 2 && battle.itemLists[2].size() > 0) {
            byte[] entry = battle.getEntry(2, battle.cursor);
            buildStatLines(battle.infoLines, entry[0], entry[1], entry[2], true);
        }
    }

    void clearPreview() {
        for (byte i = 0; i < statBonus.length; i++) {
            statBonus[i] = 0;
        }
    }

    /**
     * The preview of piece id on a hero: its stats with the piece on minus its stats now. Nothing
     * in the game puts a piece on (the ten-byte list 4 is never read), so the stats now hold no
     * piece and the change is what the piece adds (addStats); then the hero's passive swaps.
     */
    void setPreview(int hero, int slot, int id, int quality, int gem) {
        addStats(statBonus, id, quality, gem);
        battle.toggleSlots((byte) hero, false);
    }

    /**
     * What a piece adds, in statBonus order (HP, MP, atk, def, mag, res, speed, luck): its row of
     * the equipment table from column 3, and a quality or gem above 0 as the gem of
     * that id adds (gem table row {stat, price / 100, amount}); the affix names of both are the
     * gem ids too. An unidentified piece (quality below 0) adds its row only.
     */
    private void addStats(short[] into, int id, int quality, int gem) {
        for (byte i = 0; i < 8; i++) {
            into[i] = battle.itemData[id][3 + i];
        }
        if (quality > 0) {
            into[battle.rankData[quality][0]] += battle.rankData[quality][2];
        }
        if (gem > 0) {
            into[battle.rankData[gem][0]] += battle.rankData[gem][2];
        }
    }

    /**
     * The hint line of a piece in GameUI's title: its name (buildEquipName, with the affixes of
     * the quality and the gem) and each stat it changes, gains in colour 2 (#3) and losses in
     * colour 6 (#7) as in the preview box; an unidentified piece shows its name only. The line
     * is the same for shop stock and bag pieces (owned): stock has quality and gem at 0. labels is the
     * slot-1 list, which on the sell screen holds the shop's rows, so the stat names are here.
     */
    void buildStatLines(StringBuffer[] labels, int id, int quality, int gem, boolean owned) {
        StringBuffer line = battle.buildEquipName(gem, quality, id);
        short[] stats = new short[8];
        addStats(stats, id, quality, gem);
        for (byte i = 0; quality > -1 && i < 8; i++) {
            if (stats[i] != 0) {
                line.append(' ').append(STAT_NAMES.substring(i * 2, i * 2 + 2)).append(stats[i] > 0 ? "#3+" : "#7")
                        .append(stats[i]).append("#1");
            }
        }
        battle.title = line.toString();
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
        if (portraitShown >= 0) {
            battle.graphics.drawImage(battle.icons[portrait], 4, 240, Graphics.TOP | Graphics.LEFT);
        }
        battle.drawOutlinedText(name, portraitShown >= 0 ? 62 : 8, 238, Graphics.TOP | Graphics.LEFT, 9, 0);
        for (byte i = 0; i < 2 && textLines != null && scroll + i < textLines.length; i++) {
            battle.drawOutlinedText(textLines[scroll + i].toString(), 8, 262 + i * 20, Graphics.TOP | Graphics.LEFT, 0, 0);
        }
    }

    void closeText() {
        portraitShown = -1;
    }

    /**
     * Offers what the game gives only for a purchase: 0 gold (when gold runs short), 2 a bigger
     * bag, 3 the level cap lifted, 4 a revive of the wiped party. The offer scene runs in state -10
     * and returns to the state it was called in.
     */
    void showHint(int code, boolean inShop) {
        if (code == 4) {
            active = false;
        }
        offer = (byte) code;
        offerReturn = battle.state;
        sceneType = OFFER;
        battle.state = -10;
    }

    /** Back to where the offer was made; a screen the field opens (the inn, the shops) stands over
     * the field scene again, painted once by setSelection with the field's row highlighted. */
    private void endOffer() {
        sceneType = 0;
        buying = false;
        if (offerReturn < 0) {
            byte row = battle.hitResult;
            battle.hitResult = selected;
            battle.setSelection(offerReturn, 1);
            battle.hitResult = row;
        } else {
            battle.state = offerReturn;
        }
    }

    /** What a paid offer gives: 10000 gold, 12 more bag slots (up to 60), no level cap, a revive
     * (updateBattle then runs initBattle(true) and resetStats()). */
    private void grant() {
        if (offer == 0) {
            battle.gold += 10000;
        } else if (offer == 2 && battle.bagSlots[0] < 60) {
            battle.bagSlots[0] += 12;
        } else if (offer == 3) {
            battle.bagSlots[1] = 1;
        } else if (offer == 4) {
            battle.autoBattle = true;
        }
    }
}
