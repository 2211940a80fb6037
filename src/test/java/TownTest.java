/*
 * Drives the town's shop and inn menus with key presses and checks gold, bag counts and UI state
 * on game.ui. open starts a new game, travels by choosing row 1 once per place index, then picks a
 * field-menu row by its label, which it finds by reading ItemMenu's private rows through
 * reflection. row presses DOWN until hitResult matches and then confirms. alert checks the message
 * and waits for alertTimer to reach 0, because keys pressed before then are swallowed. Each test
 * sets up its case by writing gold, counts, flags and gem slots straight into game.ui.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The town: shop menu, buy, sell, buy equipment, craft, gem workshop, inn. */
public class TownTest extends Player {
    /**
     * pick compares the SHOP and INN labels with the field menu's rows, and each place constant is
     * the number of choose(1) steps that open takes to get there.
     */
    static final String SHOP = "\u5546\u5e97", INN = "\u65c5\u5e97";
    static final int VILLAGE = 0, OLD_TOWN = 2, MOUNTAIN = 3;

    /** A new game, travel on to a place, open one of its rows. */
    void open(int place, String label) throws Exception {
        newGame();
        for (int i = 0; i < place; i++) {
            choose(1);
        }
        pick(label);
    }

    /** Chooses the field row with this label. */
    void pick(String label) throws Exception {
        // rows is private, so it is read through reflection from game.ui.panel, and that panel
        // must be an ItemMenu when pick runs, or get fails.
        java.lang.reflect.Field f = ItemMenu.class.getDeclaredField("rows");
        f.setAccessible(true);
        StringBuffer[] rows = (StringBuffer[]) f.get(game.ui.panel);
        for (int i = 0; i < rows.length; i++) {
            if (rows[i].toString().equals(label)) {
                choose(i);
                return;
            }
        }
        // Reaching this line means that no row matched, and the label becomes the failure message.
        throw new AssertionError(label);
    }

    /** Moves the shop menu to a row and confirms it. */
    void row(int row) throws Exception {
        // hitResult is checked before each press, so a row that is already selected is confirmed
        // without moving, and the test fails after 8 DOWNs instead of looping forever.
        for (int i = 0; game.ui.hitResult != row; i++) {
            assertTrue("row " + row + " in state " + game.ui.state, i < 8);
            emu.press(DOWN);
        }
        emu.press(FIRE);
    }

    /** The alert shown, then waits until it is gone (keys are swallowed meanwhile). */
    void alert(String text) throws Exception {
        assertEquals(text, game.ui.message);
        Emulator.waitUntil(() -> {
            // field throws checked exceptions, so inside the lambda they are rethrown unchecked as
            // AssertionError.
            try {
                return field(game.ui, "alertTimer") == 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 10000);
    }

    /** Goes back from the purchase offer that may follow 金钱不足 or a full bag (issue 6). */
    void dismissOffer() throws Exception {
        // RIGHT_SOFT is pressed only when the UI is in state -10, so the call does nothing in any
        // other state.
        if (game.ui.state == -10) {
            emu.press(RIGHT_SOFT);
        }
    }

    void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            emu.press(key);
        }
    }

    @Test
    public void shopMenuRowsOpenAndLeave() throws Exception {
        open(VILLAGE, SHOP);
        assertEquals(-33, game.ui.state);
        assertEquals("\u6b22\u8fce\u5149\u4e34\uff01", game.ui.message);
        assertEquals("heading, buy, sell, leave", 4, game.ui.infoLines.length);
        assertEquals(1, game.ui.hitResult);
        // UP from row 1 goes to 3, not to 0, so the heading row is skipped when the cursor wraps.
        emu.press(UP);
        assertEquals("wraps to the last row", 3, game.ui.hitResult);
        emu.press(DOWN);
        assertEquals(1, game.ui.hitResult);
        emu.press(FIRE);
        assertEquals(-29, game.ui.state);
        emu.press(RIGHT_SOFT);
        assertEquals(-33, game.ui.state);
        assertEquals("back on the row it left", 1, game.ui.hitResult);
        // Row 3 leaves the shop for the field state -10, and back from a freshly opened shop menu
        // also returns to -10.
        row(3);
        assertEquals(-10, game.ui.state);
        pick(SHOP);
        assertEquals(-33, game.ui.state);
        emu.press(RIGHT_SOFT);
        assertEquals(-10, game.ui.state);
    }

    @Test
    public void buyItemsWithQuantity() throws Exception {
        open(VILLAGE, SHOP);
        row(1);
        emu.press(DOWN);
        assertEquals("小药水", 1, game.ui.cursor);
        emu.press(FIRE);
        assertEquals(1, game.ui.itemCount);
        assertEquals(30, game.ui.price);
        // The price is 30 times the count: two RIGHTs take the count from 1 to 3, which gives 90.
        press(RIGHT, 2);
        assertEquals(90, game.ui.price);
        // Three LEFTs from 3 give 2, then 1, then 99, and two RIGHTs from 99 give 1, then 2.
        press(LEFT, 3);
        assertEquals("1 - 1 wraps to 99", 99, game.ui.itemCount);
        press(RIGHT, 2);
        assertEquals(2, game.ui.itemCount);
        emu.press(FIRE);
        alert("\u8d2d\u4e70\u5df2\u6210\u529f");
        // Starting from 200 gold, two items at 30 each cost 60, which leaves 140.
        assertEquals(140, game.ui.gold);
        assertEquals(2, game.ui.getCount(0, 1));
    }

    @Test
    public void buyChecksGoldRoomAndStackLimit() throws Exception {
        open(VILLAGE, SHOP);
        row(1);
        emu.press(FIRE);
        // The first row costs more than the 200 gold held, so the purchase is refused and neither
        // gold nor count changes.
        assertEquals("金符 costs 999", 999, game.ui.price);
        emu.press(FIRE);
        alert("\u91d1\u94b1\u4e0d\u8db3");
        assertEquals(200, game.ui.gold);
        assertEquals(0, game.ui.getCount(0, 0));
        dismissOffer();
        emu.press(RIGHT_SOFT);
        // With 98 already held, a count of 2 would pass the limit of 99, and the LEFT back to 1
        // then succeeds: 99 held, and 200 - 50 = 150 gold.
        game.ui.addCount(0, 3, 98);
        press(DOWN, 3);
        emu.press(FIRE);
        emu.press(RIGHT);
        emu.press(FIRE);
        alert("\u6570\u91cf\u5df2\u5230\u4e0a\u9650");
        emu.press(LEFT);
        emu.press(FIRE);
        alert("\u8d2d\u4e70\u5df2\u6210\u529f");
        assertEquals(99, game.ui.getCount(0, 3));
        assertEquals("魔法水 is 50", 150, game.ui.gold);
        // With bagSlots[0] set to 1, the next purchase is refused for lack of room, and gold and
        // count stay unchanged.
        game.ui.bagSlots[0] = 1;
        emu.press(DOWN);
        emu.press(FIRE);
        emu.press(FIRE);
        alert("\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\u3002");
        assertEquals(150, game.ui.gold);
        assertEquals(0, game.ui.getCount(0, 4));
    }

    @Test
    public void sellPaysATenthAndRemovesTheEntry() throws Exception {
        open(VILLAGE, SHOP);
        game.ui.addCount(0, 2, 3);
        game.ui.addCount(0, 1, 5);
        game.ui.addCount(3, 2, 1);
        // Three of item 2, five of item 1 and one entry in list 3 are on sale here.
        row(2);
        assertEquals(-28, game.ui.state);
        assertEquals("items first in the item shop", 0, game.ui.hitResult);
        emu.press(DOWN);
        emu.press(FIRE);
        // The sell price is a tenth of the buying price: 30 / 10 = 3.
        assertEquals("a tenth of 30", 3, game.ui.price);
        // The count wraps at the 5 owned: three RIGHTs give 4, and two more give 5, then 1. The
        // two LEFTs at 264 go from 1 to 5, then 4.
        press(RIGHT, 3);
        assertEquals(4, game.ui.itemCount);
        press(RIGHT, 2);
        assertEquals("no more than the 5 owned, wrapping", 1, game.ui.itemCount);
        press(LEFT, 2);
        emu.press(FIRE);
        // Selling four at 3 each gives 200 + 12 = 212 gold, and 5 - 4 = 1 is left.
        assertEquals("30 x 4 / 10", 212, game.ui.gold);
        assertEquals(1, game.ui.getCount(0, 1));
        // Three RIGHTs move from list 0 to list 3, and the cursor restarts at 0 there.
        press(RIGHT, 3);
        assertEquals("rings", 3, game.ui.hitResult);
        assertEquals("the one ring, not the row the items list was on", 0, game.ui.cursor);
        emu.press(FIRE);
        emu.press(FIRE);
        assertEquals("智慧戒 800 sells for 80", 292, game.ui.gold);
        // Back on the items list, row 1 holds the last single item, which sells for 3, giving 292
        // + 3 = 295. Its row is removed, so the cursor falls back to 0.
        press(LEFT, 3);
        emu.press(DOWN);
        emu.press(FIRE);
        emu.press(FIRE);
        assertEquals(295, game.ui.gold);
        assertEquals("the row is gone", 1, game.ui.itemLists[0].size());
        assertEquals("the cursor steps back onto the last row", 0, game.ui.cursor);
    }

    @Test
    public void buyEquipmentWithPreview() throws Exception {
        open(OLD_TOWN, SHOP);
        game.ui.setFlag(0, true);
        row(2);
        assertEquals(-32, game.ui.state);
        assertEquals("木剑 on 石勇: 物攻+4", 4, game.ui.panel.statBonus[2]);
        // The bonus sits between the colour markers #3 and #1.
        assertEquals("\u6728\u5251 \u7269\u653b#3+4#1", game.ui.title);
        game.ui.title = "#3\u94c1\u5251"; // a title that opens with a colour marker
        emu.frames(2);
        // One marker's width is taken off the title and 15 is added, then the result is centred in
        // 240 by halving the remaining space with >> 1.
        int width = game.ui.stringWidth(game.ui.title) - game.ui.stringWidth("#1") + 15;
        assertEquals("centred, less its one marker", (240 - width) >> 1, game.ui.titleX);
        // Seven DOWNs reach shop item 25, and statBonus then holds its eight stat deltas, the -1
        // speed being shown with the #7 marker.
        press(DOWN, 7);
        assertEquals("铁甲", 25, game.ui.shopLists[0][game.ui.cursor]);
        short[] iron = {20, 0, 0, 6, 0, 0, -1, 0};
        for (int i = 0; i < 8; i++) {
            assertEquals(iron[i], game.ui.panel.statBonus[i]);
        }
        assertEquals("\u94c1\u7532 \u751f\u547d#3+20#1 \u7269\u9632#3+6#1 \u901f\u5ea6#7-1#1", game.ui.title);
        emu.press(RIGHT);
        assertEquals("林雪 is in the party now", 0, game.ui.panel.previewHero);
        // Four UPs from item 25 reach item 12, and while hero 0 is previewed its bonus appears at
        // index 1.
        press(UP, 4);
        assertEquals("木杖", 12, game.ui.shopLists[0][game.ui.cursor]);
        assertEquals("林雪 wears it: 魔法+5", 5, game.ui.panel.statBonus[1]);
        emu.press(LEFT);
        assertEquals(1, game.ui.panel.previewHero);
        emu.press(FIRE);
        assertEquals(-2, game.ui.itemCount);
        assertEquals(50, game.ui.price);
        // Paying 50 leaves 150 gold, and the bought item 12 becomes the first entry of bag list 2.
        emu.press(FIRE);
        alert("\u8d2d\u4e70\u5df2\u6210\u529f\uff01");
        assertEquals(150, game.ui.gold);
        assertEquals(12, game.ui.getEntry(2, 0)[0]);
    }

    /** 木剑 (with 良蓝玉 set) and 铁剑 make 精铁剑 for 300; the gem comes back. */
    @Test
    public void craftFromTwoMaterials() throws Exception {
        open(OLD_TOWN, SHOP);
        // Entry 0 gets gem 5 in its byte 2, so crafting must return that gem to list 1.
        game.ui.gold = 1000;
        game.ui.addCount(2, 0, 2);
        game.ui.addCount(2, 1, 7);
        game.ui.getEntry(2, 0)[2] = 5;
        row(1);
        assertEquals(-31, game.ui.state);
        assertEquals(0, game.ui.itemCount);
        emu.press(FIRE);
        assertEquals(2, game.ui.panel.materials.size());
        emu.press(FIRE);
        emu.press(FIRE);
        // Once the first pick is taken, picking the same material again leaves itemCount at 1.
        assertEquals("a second pick of the same kind is ignored", 1, game.ui.itemCount);
        emu.press(DOWN);
        emu.press(FIRE);
        assertEquals("精铁剑's price", 300, game.ui.price);
        emu.press(FIRE);
        alert("\u5b9d\u77f3\u5df2\u653e\u5165\u80cc\u5305\uff01\u88c5\u5907\u5236\u9020\u6210\u529f\uff01");
        // 1000 - 300 = 700 gold, and the two materials are replaced by one entry.
        assertEquals(700, game.ui.gold);
        assertEquals(1, game.ui.itemLists[2].size());
        byte[] made = game.ui.getEntry(2, 0);
        assertEquals(7, made[0]);
        // 2 % 4 = 2 and 7 % 4 = 3, so the lower is 2, and adding a multiple of 4 keeps the
        // remainder 2.
        assertEquals("the lower of 2 % 4 and 7 % 4, plus 4 x a roll", 2, made[1] % 4);
        assertEquals(1, game.ui.getCount(1, 5));
        assertEquals("its materials are gone again", -1, game.ui.shopLists[2][0]);
        assertTrue("the hint is recipe 0's again", game.ui.title.startsWith("\u7cbe\u94c1\u5251 "));
    }

    @Test
    public void craftNeedsBothMaterialsBoughtInTheSameVisit() throws Exception {
        open(OLD_TOWN, SHOP);
        game.ui.gold = 1000;
        row(1);
        emu.press(FIRE);
        // Nothing has been bought on this visit, so crafting is refused before any pick.
        alert("\u6240\u9700\u6750\u6599\u4e0d\u8db3\uff0c\u4e0d\u80fd\u5236\u9020\u3002");
        assertEquals(0, game.ui.itemCount);
        emu.press(RIGHT_SOFT);
        row(2);
        emu.press(FIRE);
        emu.press(FIRE);
        alert("\u8d2d\u4e70\u5df2\u6210\u529f\uff01");
        emu.press(DOWN);
        emu.press(FIRE);
        emu.press(FIRE);
        alert("\u8d2d\u4e70\u5df2\u6210\u529f\uff01");
        // The two pieces cost 1000 - 830 = 170.
        assertEquals(830, game.ui.gold);
        emu.press(RIGHT_SOFT);
        assertEquals(-33, game.ui.state);
        emu.press(UP);
        emu.press(FIRE);
        assertEquals(-31, game.ui.state);
        // Once both pieces are held, shopLists[2][0] holds recipe 0 instead of -1.
        assertEquals("木剑 and 铁剑 are in the bag", 0, game.ui.shopLists[2][0]);
        emu.press(FIRE);
        assertEquals(1, game.ui.itemCount);
        // With 100 gold against a price of 300, crafting is refused and both pieces stay in the
        // bag.
        game.ui.gold = 100;
        emu.press(FIRE);
        emu.press(DOWN);
        emu.press(FIRE);
        emu.press(FIRE);
        alert("\u91d1\u94b1\u4e0d\u8db3\uff01");
        assertEquals(2, game.ui.itemLists[2].size());
    }

    @Test
    public void gemWorkshopCombinesSetsAndTakesOut() throws Exception {
        open(MOUNTAIN, SHOP);
        // Three of gem 4, one of gem 8 and one equipment entry are set up, and only gem 4, held
        // more than once, can be combined.
        game.ui.addCount(1, 4, 3);
        game.ui.addCount(1, 8, 1);
        game.ui.addCount(2, 0, 0);
        row(1);
        assertEquals(-30, game.ui.state);
        assertEquals("only 蓝玉 is held twice", 1, game.ui.panel.materials.size());
        emu.press(FIRE);
        assertEquals("a tenth of 良蓝玉's 200", 20, game.ui.price);
        emu.press(FIRE);
        alert("\u5408\u6210\u6210\u529f\uff01");
        // Combining uses two of gem 4 to make one of gem 5 and costs 20, leaving 180 gold.
        assertEquals(1, game.ui.getCount(1, 4));
        assertEquals(1, game.ui.getCount(1, 5));
        assertEquals(180, game.ui.gold);
        emu.press(RIGHT_SOFT);
        assertEquals(-33, game.ui.state);
        assertEquals(1, game.ui.hitResult);
        row(2);
        emu.press(FIRE);
        assertEquals("the gems to set", 3, game.ui.panel.materials.size());
        emu.press(DOWN);
        emu.press(FIRE);
        assertEquals("黄玉: 100 / 10", 10, game.ui.price);
        emu.press(FIRE);
        alert("\u9576\u5d4c\u6210\u529f\uff01");
        // Setting gem 8 costs 10 and moves it from the bag into byte 2 of the equipment entry.
        assertEquals(8, game.ui.getEntry(2, 0)[2]);
        assertEquals(0, game.ui.getCount(1, 8));
        assertEquals("no piece without a gem is left", 0, game.ui.panel.materials.size());
        emu.press(RIGHT_SOFT);
        row(3);
        // The attack shown is the piece's 4 plus the gem's 2.
        assertEquals("the gem's affix and 物攻 +4 +2", "\u91d1\u7684\u6728\u5251 \u7269\u653b#3+6#1", game.ui.title);
        emu.press(FIRE);
        emu.press(FIRE);
        alert("\u5b9d\u77f3\u5df2\u653e\u5165\u80cc\u5305\uff01");
        // Taking the gem out also costs 10 (170 - 10 = 160) and puts gem 8 back into the bag.
        assertEquals(0, game.ui.getEntry(2, 0)[2]);
        assertEquals(1, game.ui.getCount(1, 8));
        assertEquals(160, game.ui.gold);
    }

    @Test
    public void innRestoresHpAndMp() throws Exception {
        open(VILLAGE, INN);
        assertEquals(-20, game.ui.state);
        // Hero 1 is set to 10 HP and 0 MP, so the restore can be seen.
        game.ui.unitStats[1][0] = 10;
        game.ui.unitStats[1][1] = 0;
        emu.press(DOWN);
        assertEquals(2, game.ui.hitResult);
        emu.press(UP);
        emu.press(FIRE);
        // The first inn row costs 30, taking gold from 200 to 170, and HP and MP are restored to
        // 150 and 20.
        assertEquals(170, game.ui.gold);
        Emulator.waitUntil(() -> game.ui.state == -10, 5000);
        alert("\u72b6\u6001\u6062\u590d");
        assertEquals(150, game.ui.unitStats[1][0]);
        assertEquals(20, game.ui.unitStats[1][1]);
        // With 20 gold against the price of 30, the stay is refused and nothing is restored.
        game.ui.gold = 20;
        game.ui.unitStats[1][0] = 10;
        pick(INN);
        emu.press(FIRE);
        alert("\u91d1\u94b1\u4e0d\u8db3\uff01");
        assertEquals(-10, game.ui.state);
        assertEquals(20, game.ui.gold);
        assertEquals(10, game.ui.unitStats[1][0]);
    }
}
