/*
 * Runs the game's battles and the screens around them: shops, equipment crafting, the gem
 * workshop, a paid rest screen that refills the party, battle results and rewards, game over and
 * pause, plus saving and loading through the record store. The int field state picks the screen.
 * updateBattle advances one tick, paint draws one frame and handleKeyPress takes one key, and most
 * states have a branch in each of the three. In battle, positionTable maps eleven field slots (0
 * to 5 on the party side, 6 to 10 on the enemy side) to unit ids. The per-unit arrays (unitStats,
 * unitInfo, effects, hpChanges, moveData) are indexed by unit id, with heroes 0 to 2 and monsters
 * from 3. Each unit fills a gauge in unitInfo until it acts, and actionState then walks the turn
 * through the command menus or a monster script, the name banner, the action animation and the -2
 * phase that applies hpChanges and starts status timers.
 */
import com.nokia.mid.ui.DirectUtils;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Battle screen: unit turns, battle menus and the equipment/item lists shown during a fight
/**
 * Game screen that draws the battle, shop and menu states.
 *
 * Battle screen advanced one tick at a time by updateBattle(). Unit rows 0 to 2 are the party, and rows from
 * 3 up to slotCount are the monsters.
 */
public final class BattleScreen extends GameUI {

    byte mode = 0;

    /**
     * Menu object that owns state -10: it is painted and fed keys there. It also carries data
     * shared with this class, such as statBonus, materials, previewHero, full, textLines and
     * scroll.
     */
    ItemMenu panel;

    /**
     * Index into the background table in data/map/bj.dat, used when battleMode is 0 and no boss
     * layout is loaded. The title menu's quit resets it to -1.
     */
    byte lastAction = -1;

    /**
     * Four wrapped text tables filled by showMessage slots 0 to 3. detailLines is also replaced by
     * loadTitleTexts with the skill or item descriptions. Each screen reads the table it filled,
     * so clearing one to null while its state is still painted would fail.
     */
    StringBuffer[] messageLines;
    StringBuffer[] infoLines;
    StringBuffer[] detailLines;
    StringBuffer[] hintLines;

    /**
     * Values used in battle: 0 gauges run, 1 a monster picks its action, 2 command menu, 3 skill
     * list, 4 item list, 10 choosing an enemy, 12 choosing an ally, -1 the action animation, -2
     * hit numbers rise and results apply, -3 a banner or dialogue.
     */
    private byte actionState = 0; // battle phase state

    /**
     * Read together with loadStep == -1 before the reward page can be left, and before its prompt
     * blinks. Nothing in this class assigns it.
     */
    byte phase = 0;
    /**
     * reloadResources raises it through 3, 5, 7, 9, 13 and 20. State 10 keeps drawing the loading
     * stripes until it reads -1.
     */
    byte loadStep = 3; // loading phase index
    /**
     * 0 for a boss fight and 1 otherwise (see setBattleMode). Mode 0 places monsters in a fixed
     * order, forbids fleeing and cuts effect 3 on monsters to 20 ticks. Mode 1 places monsters at
     * random, allows the ambush roll and shows the monster's level in the target title.
     */
    private byte battleMode;

    /**
     * Screen selector. Negative values are menus (-33 to -28 shop and crafting, -20 rest, -11
     * dimming before initGame, -10 the panel), 10 and 11 load a battle, 20 is the battle, 21 the
     * result pages, 22 game over and 127 pause.
     */
    int state = 1; // current screen state
    int animFrame; // generic frame counter for misc effects

    /**
     * Money, kept in memory as an int. saveState splits it into saveInfo[1..4].
     */
    int gold = 100; // player gold

    byte itemCount = -1; // sub-state of the current screen

    /**
     * Three hero face images loaded from face/t0.i, used in the battle menu and on the result
     * pages.
     */
    public Image[] icons = null;
    /**
     * Two pointer images: [0] marks the cursor row and the selected target, [1] marks a row held
     * as a first choice. drawItemImage chooses between them.
     */
    private Image[] sprites = null;

    /**
     * drawHints draws [0] in the bottom-left corner and [1] in the bottom-right.
     */
    public Image[] images = null;
    private Image[] buffIcons = null; // status effect icons

    /**
     * background is drawn once near the top of the field. background2 is the tile repeated across
     * the field below it.
     */
    private Image background = null;
    private Image background2 = null;

    /**
     * Read from bj.dat. It picks the tile width in drawTiledPanel, and types 4 and 5 also mirror
     * column 1.
     */
    private byte backgroundType;

    /**
     * Row per unit id: three heroes, then up to four monsters. Columns as the code uses them: 0
     * current HP (below 1 means defeated), 1 current MP, 2 and 3 their maxima, 4 and 5 physical
     * attack and defence, 6 and 7 magic and resistance, 8 shortens the action gauge (length 80
     * minus it), 9 adds crit chance and evasion for heroes.
     */
    short[][] unitStats = new short[7][10];

    /**
     * Saved and loaded as record 9 and reseeded from mypro.d by newGame.
     */
    byte[][] levelData = new byte[3][11];

    /**
     * Per hero: [0] is the level, and [1..5] hold flag bits read by isFlagSet, so flags 0 to 39
     * fit. The whole table is record 12.
     */
    byte[][] charValues = new byte[3][6];

    /**
     * Per hero: [0] is experience toward the next level and [1] is the amount that level needs.
     */
    short[][] experience = new short[3][2];

    /**
     * Per hero, pairs of bytes: slot k holds a skill id at 2k and its level at 2k+1. Slot 0 is
     * special: [1] is one more than the number of learned skills. Read from data.d, and only the
     * levels are saved.
     */
    byte[][] skillLists;

    /**
     * Bag lists, each entry a byte array: list 0 consumables and list 1 gems are {id, count}, list
     * 2 equipment is {id, quality, gem}, list 3 is {id, count}, and list 4 holds one 10-byte
     * record. They are saved as records 8 down to 4.
     */
    Vector[] itemLists = new Vector[]{
         new Vector(), new Vector(), new Vector(), new Vector(), new Vector()
     };

    /**
     * Index 2 is the per-member bit mask read in state 21.
     */
    // Bit i of activeMask[2] marks party member i as present
    byte[] activeMask = new byte[]{0, 0, 2, 5, -1};

    // [0] is the panel slot, [1..4] hold gold (low byte first)
    byte[] saveInfo = new byte[]{-1, 0, 0, 0, 0, 0, 5};

    /**
     * [0] is the bag capacity, compared with the entry count of one list by isBagFull. While [1]
     * is 0, heroes at level 40 or above gain no experience. Saved as record 17.
     */
    byte[] bagSlots = new byte[]{12, 0, 0, 0};

    /**
     * Sum of the monster values added up by loadStageData. A value of 0 means the battle counts as
     * lost: the result title, experience and drops all test it. grantRewards adds it to gold.
     */
    private int rewardGold = 0;

    /**
     * In state 22 it grows by 10 to 150 after the bars close, and the menu accepts keys and is
     * drawn once it passes 120.
     */
    private short fadeLevel = -1; // horizontal inset of the transition lines

    /**
     * Battle scratch data: [1] is the pair index into the action's command script, [2] the actor's
     * slot, [3] the target slot, [4] the action id, [5] its level, [6] and [7] skill ids stolen
     * from the party, [8] the last enemy slot chosen. After the battle the same array holds
     * level-up skill indexes in [0..2] and the reward list.
     */
    byte[] actionData;

    private byte[] actionFlags; // [0]=y offset, [1]=special, [2]=x offset, [3]=effect

    /**
     * [0..2] remember each hero's skill-list cursor, and [3..5] each hero's item-list cursor,
     * between turns.
     */
    private byte[] savedPositions = new byte[6];

    byte monsterCount = 0;

    /**
     * Number of heroes whose bit is set in activeMask[2]. The equipment preview shows hero arrows
     * only when it is not 1.
     */
    byte activeCount = 1;

    /**
     * monsterCount + 3, set in loadStageData. Per-unit arrays are sized to it, and loops over
     * every unit id run up to it.
     */
    private byte slotCount = 0;

    /**
     * Per monster, the row of actionScripts it uses. The monster with unit id u is monsterIds[u -
     * 3].
     */
    byte[] monsterIds = null;

    /**
     * actionState to restore when a -3 dialogue closes.
     */
    private byte returnPhase = -1;

    /**
     * chapter and formationB pick the scripted dialogue battle<chapter><formationB>.t.
     * performAction overwrites formationB with the dialogue mode, and initBattle resets both to
     * -1.
     */
    public byte chapter = -1;

    public byte formationB = -1;

    /**
     * Shared byte with several meanings: the ambush result (1 first strike, -1 ambushed), the
     * highlighted row of a menu, the bag category in the shops, and the page of the result screen.
     */
    public byte hitResult;

    /**
     * Secondary cursor: the first material or piece held in crafting and the gem workshop, and a
     * tick counter in actionState 3 and 10.
     */
    public byte cursor2;

    /**
     * In battle, the mode of the last performAction (0 banner, above 0 dialogue). In the shop, the
     * shop category 0 to 2.
     */
    public byte category;

    /**
     * Counter that makes the active hero's frame in the battle menu alternate every two frames.
     */
    private byte blinkTimer;

    /**
     * Per unit id: [0] gauge value, [1] value the gauge moves toward, [2] charge state (0 none, 1
     * charging, 2 releasing), [3] pose, [4] target slot, [5] action id, [6] action level.
     */
    byte[][] unitInfo;

    /**
     * One-shot gate for the performAction moves in the fixed behaviours.
     */
    private boolean specialMovePending = false;

    /**
     * [1] and [2] hold the x and y offsets that updateUnit shrinks while the unit slides toward or
     * away from the centre.
     */
    private short[][] moveData; // [slot][0]=movement state

    /**
     * [0] marks the last damage roll (1 crit, 0 normal, -1 magic). [1] is the rise offset of the
     * hit numbers in phase -2. [unit + 2] counts the frames of a status damage number.
     */
    public byte[] flags = null;
    /**
     * A change to MP column 1 applied in phase -2: a positive value drains the target, a negative
     * value adds its magnitude to the actor or, for actions 42 and 43, to the target.
     */
    public short bonusPoints = 0;
    /**
     * Encoding: a positive value is damage, below -5 is healing, -1 miss, -2 immune, -3 shows
     * bonusPoints, -4 failure. Values -5 to -1 are shown but not applied.
     */
    public short[] hpChanges; // damage shown above each unit
    // Per battle slot: x, y and the id of the unit standing there (-1 if empty)
    private short[][] positionTable; // [slot][0]=x, [slot][1]=y

    /**
     * When set, a party wipe restores the party and ends the battle as a loss instead of going to
     * game over.
     */
    public boolean autoBattle = false;

    /**
     * Draws the speed lines behind a unit while actionFlags[1] is nonzero. reloadResources creates
     * it and releaseResources(1) drops it.
     */
    private SpeedLines animator;
    /**
     * Price of the pending purchase, sale or service. It is set before a confirm step, and
     * trySpend charges it.
     */
    public int price = 0;
    private byte blink = 0;
    /**
     * Alert countdown: positive counts frames after the slide-in, -1 waits for a confirm key, 0
     * means no alert. While it is nonzero handleKeyPress swallows keys.
     */
    byte alertTimer;
    /**
     * Horizontal offset of a sliding panel, shrunk toward 0 each frame. It is used by alerts and
     * by the level-up image.
     */
    private byte slideOffset;
    /**
     * 1 draws the alert low on the screen at y 284, 0 at y 142.
     */
    private byte lowDialog;
    String message; // battle UI text
    byte level;
    private byte[][] extraData; // per-skill command pairs
    /**
     * One row per action id: skills 0 to 39, then items as 39 plus the item id. Columns as used:
     * [0] item consumed or -1, [1] gauge cost percent (1 or more means charged first), [2] target
     * kind, [3] and [4] MP cost base and per level, [5] and [6] power base and per level.
     */
    public byte[][] actions;
    /**
     * Equipment rows: getPrice takes [1] × 100 + [2].
     */
    public byte[][] itemData;
    /**
     * Gem rows: getPrice takes [1] × 100.
     */
    public byte[][] rankData;
    /**
     * Prices of bag list 3 in hundreds.
     */
    private byte[] orderData;
    /**
     * [0] hero names, [1] monster names, [2] skill names.
     */
    StringBuffer[][] nameTexts;
    /**
     * Names per bag kind 0 to 3. [4] holds the affix words used by buildEquipName.
     */
    StringBuffer[][] itemNames;
    StringBuffer[] helpLines;
    /**
     * Animation sheets: [0] skill effects, [1] the heroes, [2..5] one per monster. Sheets 2 and up
     * are released after each battle.
     */
    private Image[][] frameImages = new Image[6][];
    /**
     * Effect request written by setTarget.
     */
    boolean looping = true;
    byte effectId = -2;
    byte offsetX = 0;
    byte offsetY = 0;
    /**
     * Index 7 of frameStep and frameTick is used as the skill script's row cursor and frame tick.
     */
    private byte[] frameStep = new byte[15];
    /**
     * Per-slot frame ticks, paired with frameStep: units use their id, index 7 is the skill script
     * cursor, and unit + 8 plays overlay frames for that unit.
     */
    private byte[] frameTick = new byte[15];
    /**
     * Per sheet, per animation, per row: [0] part-frame index and [1] ticks to hold it.
     */
    private short[][][][] animations = new short[6][][][];
    /**
     * Per sheet, per part-frame, per part: [0] image index minus 100, [1] x, [2] y, [3]
     * orientation code.
     */
    private byte[][][][] animFrames = new byte[6][][][];
    /**
     * Per unit id, 20 status entries. 0 to 16 are timers, and applySkill stores each as a negative
     * value; phase -2 flips it positive and paint then counts it down while gauges run. 16 holds
     * the slot of the unit that set it, and 17 to 19 hold the power levels of effects 4, 12 and
     * 13.
     */
    private short[][] effects = null;
    public byte bossId = 0;
    /**
     * Drop tables of a boss map: [0] gems, also read as equipment qualities, [1] list 3 items, [2]
     * equipment. It is null on normal maps.
     */
    private byte[][] bossLayout;
    /**
     * Shop data from shop<n>.d: [0] equipment on sale, [1] craftable recipes, [2] one byte per
     * recipe used as a text colour and, at -1, a mark for missing materials.
     */
    public byte[][] shopLists = null;
    /**
     * Rows per monster kind. Columns used here: 0 to 5 action and level pairs for the script
     * steps, 6 and 7 behaviour or script steps, 8 type, 9 level, 10 and 11 name or drop ids, 12 to
     * 16 immunity switches.
     */
    public byte[][] actionScripts;

    /**
     * Opens or first creates the record store before anything is loaded, then loads the two
     * pointer images and the hero battle frames. The panel and text tables come later, from init.
     */
    public BattleScreen(GameScreen gameScreen) {
        super();
        screen = gameScreen;
        initRecordStore();

        if (sprites == null) {
            sprites = new Image[2];
        }

        sprites[0] = loadImage("other/finger0.png");
        sprites[1] = loadImage("other/finger1.png");

        loadMyImages();
    }


    /**
     * Readies the title menu: it resets the panel, plays track 9 once, frees memory and scrolls to
     * the top before the screen shows the main menu.
     */
    final void prepare() {
        panel.reset();
        screen.playTrack(9, false);
        System.gc();
        scrollOffset = 0;
        // When saveInfo[0] still holds -1, the cursor starts at 1; otherwise it starts at 0.
        cursor = (byte) (saveInfo[0] == -1 ? 1 : 0);
        screen.showMainMenu();
    }


    /**
     * Restores a saved game, record by record, in the layout saveState writes. Hero flags (record
     * 12) and the party mask (record 14) are not read here. The title menu loads them. It always
     * returns false.
     */
    final boolean loadState() {
        panel.loaded = false;
        panel.page = 1;
        chapter = -1;
        panel.offset = 0;
        panel.reset();
        screen.images = null;

        // panel.init runs before any record is read, so the panel starts from its defaults before
        // the saved values are applied.
        panel.init();

        loadBytes(saveInfo, 13);
        // Rebuilds gold from saveInfo[1..4], low byte first. The & 0xff masks stop negative bytes
        // from sign-extending into the higher bytes. For example, bytes 44, 1, 0, 0 give 0x012C =
        // 300.
        gold = (saveInfo[4] & 0xff) << 24 | (saveInfo[3] & 0xff) << 16 | (saveInfo[2] & 0xff) << 8 | saveInfo[1] & 0xff;

        loadByteMatrix(levelData, 9);

        transferUnitStats(false);

        // Each list is read with its entry length: 2 bytes for consumables, gems and list 3, 3 for
        // equipment, 10 for list 4.
        itemLists[0] = loadVector(8, 2);
        itemLists[1] = loadVector(7, 2);
        itemLists[2] = loadVector(6, 3);
        itemLists[3] = loadVector(5, 2);
        itemLists[4] = loadVector(4, 10);

        level = 25;
        loadShortMatrix(experience, 16);

        loadBytes(bagSlots, 17);

        // The skill levels are merged into skillLists, which must already hold the ids read from
        // data.d.
        transferSkillLists(false);

        // Forgets the current track number, so the next track request plays from the start.
        if (screen.music != null) {
            screen.music.currentMusic = -1;
        }

        panel.refresh();
        System.gc();

        // Skill animations are loaded once and kept across battles, so this returns early on later
        // loads.
        loadSkillImages();

        panel.selection = 0;
        accessRecord(0, null, 4);
        return false;
    }


    /**
     * Writes the whole game to the record store. The setSelection(n, 0) calls between groups set
     * animFrame to 1, 3, 5, 7 and 10 and repaint, so the screen can show progress during the long
     * write.
     */
    final void saveState() {
        setSelection(1, 0);

        panel.save();

        setSelection(3, 0);

        // The panel slot goes into saveInfo[0] before saveInfo is saved.
        saveInfo[0] = panel.index;

        // Splits gold into four bytes, low byte first. This must happen before saveInfo is saved
        // under record 13 below, or the old gold would be written. For example, 300 gives 44, 1,
        // 0, 0.
        saveInfo[1] = (byte) gold;
        saveInfo[2] = (byte) (gold >> 8);
        saveInfo[3] = (byte) (gold >> 16);
        saveInfo[4] = (byte) (gold >>> 24);

        setSelection(5, 0);
        saveBytes(bagSlots, 17);

        saveShortMatrix(experience, 16);
        transferSkillLists(true);

        // Records 14 and 12 are written here, but the title menu's continue branch reads them
        // back, not loadState.
        saveBytes(activeMask, 14);

        saveBytes(saveInfo, 13);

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


    // Only every second entry of each skill list row is persisted.
    private void transferSkillLists(boolean save) {
        // Rows are sized from skillLists before anything is loaded, so data.d must already have
        // been read, or skillLists is null and this fails.
        byte[][] buffer = new byte[3][];
        for (byte i = 0; i < 3; ++i) {
            // Each saved row is half as long as its skill list row. Only the odd indices 1, 3, 5, …
            // are kept. For a row of 7, indices 1, 3 and 5 are stored, and index 6 is dropped.
            buffer[i] = new byte[skillLists[i].length >> 1];

            if (save) {
                for (byte j = (byte) (buffer[i].length - 1); j > -1; --j) {
                    buffer[i][j] = skillLists[i][(j << 1) + 1];
                }
            }
        }

        if (save) {
            saveByteMatrix(buffer, 15);
            return;
        }

        loadByteMatrix(buffer, 15);

        for (byte i = 0; i < 3; ++i) {
            for (byte j = (byte) (buffer[i].length - 1); j > -1; --j) {
                // Loading writes back only the odd indices. Even entries of skillLists keep whatever
                // they already held.
                skillLists[i][(j << 1) + 1] = buffer[i][j];
            }
        }
    }


    // Only the first three rows of unitStats are persisted.
    private void transferUnitStats(boolean save) {
        // One buffer serves both directions: saving copies rows 0 to 2 of unitStats into it, and
        // loading fills it from record 11 and copies it out. Monster rows 3 and up are never
        // stored.
        short[][] buffer = new short[3][unitStats[0].length];

        if (!save) {
            loadShortMatrix(buffer, 11);
        }

        for (byte i = 3 - 1; i > -1; --i) {
            // The arraycopy direction flips with save, so the same loop both gathers and scatters
            // the rows.
            System.arraycopy(save ? unitStats[i] : buffer[i], 0, save ? buffer[i] : unitStats[i], 0, buffer[i].length);
        }

        if (save) {
            saveShortMatrix(buffer, 11);
        }
    }
	
	/**
	 * Advances the current screen by one tick. Only states -10, 11, 20, 21 and 22 do work here.
	 * Status timers, damage-over-time and the action animations run in paint instead, so battle
	 * logic is split between the two methods.
	 */
	public final void updateBattle()
	{
		switch (this.state) {
		case -10:
			panel.update();
			break;
		// State 11 is entered from paint once the loading stripes end. It runs once: it sets the
		// command labels into messageLines, shows the first-strike or ambush alert chosen by
		// resetRecords, and starts the chapter's opening dialogue.
		case 11:
			this.state = 20;
			this.actionState = 0;
			
			showMessage(
					"\u653B\u51FB#n\u6280\u80FD#n\u9053\u5177#n\u9003\u8DD1",
					240, 0);
			
			if (this.hitResult == -1) {
				showAlert("\u906D\u5230\u602A\u7269\u7684 \u88AD\u51FB\uff01", 0);
			} else if (this.hitResult == 1) {
				showAlert("\u5077\u88AD\u602A\u7269 \u6210\u529F\uff01", 0);
			}
			// Cleared so that hitResult can serve from here on as the highlighted row of the
			// command menu.
			this.hitResult = 0;
			
			// Mode 1 opens scripted dialogue. The third argument picks the hero whose name and
			// portrait are shown, and the mode also becomes the new formationB.
			if (this.chapter == 1 && this.formationB == 0) {
				performAction(0, 1, 1);
			} else if (this.chapter == 2 && this.formationB == 0) {
				performAction(0, 1, 0);
			}
			break;
		case 20:
			switch (this.actionState)
			{
				case 0:
				{
					// handled stays true when a battle-end branch ran, and the method then
					// returns. It is cleared when neither side is clear or the panel page opened,
					// and the units still step this tick.
					boolean handled = true;
					// Every monster is down: a win. initBattle(false) keeps rewardGold, so the
					// result pages pay out and award experience.
					if (this.isRangeClear(3, this.slotCount)) {
						this.initBattle(false);
						this.autoBattle = false;
					} else if (this.isRangeClear(0, 3)) {
						if (this.autoBattle) {
							this.autoBattle = false;
							this.initBattle(true);
							this.resetStats();
						} else if (this.panel.active) {
							this.panel.showHint(4, false);
							handled = false;
						} else {
							this.state = 22;
							this.animFrame = 0;
							this.fadeLevel = 0;
							this.hitResult = 1;
							this.screen.playTrack(10, false);
							this.showMessage("\u6E38\u620F\u7ED3\u675F#n\u7EE7\u7EED\u6E38\u620F#n\u79BB\u5F00\u6E38\u620F", 240, 0);
						}
					} else {
						handled = false;
					}
					
					if (!handled) {
						// Each living unit steps its gauge once per tick, and a unit with effect 8
						// steps twice. The first unit whose gauge reaches its target ends the
						// tick, so on a tie the earlier slot in positionTable acts first.
						for (byte position = 0; position < this.positionTable.length; ++position) {
							byte unit;
							if ((unit = this.getUnitId(position)) != -1 && this.unitStats[unit][0] >= 1) {
								if (this.stepUnitAction(position, unit)) {
									return;
								}
								
								if (this.effects[unit][8] != 0 && this.stepUnitAction(position, unit)) {
									return;
								}
							}
						}
						break;
					}
					return;
				}
				// A monster's turn. The actor's slot was stored in actionData[2] by
				// stepUnitAction.
				case 1:
				{
					byte unitId = this.getUnitId(this.actionData[2]);
					// Effects 14 and 0 cost the monster its turn and fall to the reset at the end
					// of this case. Effect 5 forces a basic attack (action 0, level 0) on a random
					// party-side slot.
					if (this.effects[unitId][14] == 0 && this.effects[unitId][0] == 0) {
						if (this.effects[unitId][5] != 0) {
							this.pickRandomUnit(6, 0, 0);
							return;
						}
						
						// scripted monster: follow the condition chain of its script entry
						if (this.actionScripts[this.monsterIds[unitId - 3]][6] > -1) {
							byte script = this.monsterIds[unitId - 3];
							byte data3, data2;
							// The turn defaults to the animation phase. assignAction replaces this
							// with 0 for a charged action, and performAction replaces it with -3
							// for the name banner.
							this.actionState = -1;
							// pass counts the passes: it is 3 on pass 1, 4 on pass 2 and 5 on pass 3.
							// Pass 1 loads column 6 of the script entry as the step. Pass 2 tries
							// that step and, if it chose nothing, loads column 7. Pass 3 tries
							// column 7 and otherwise loads step 14, which always chooses. A step
							// that chooses sets pass to -1 and ends the loop, so at most three
							// steps are tried per turn.
							byte step = 0, pass = 2;
							while (pass != -1) {
								++pass;
								switch (step) {
									// Step 3: a basic attack on the first hero carrying effect 0.
									case 3:
										if ((data3 = this.findFirstWithEffect(0)) != -1) {
											this.assignAction(this.findUnitSlot(data3, true), 0, 0);
											pass = -1;
										}
										break;
									// Step 4: if some hero is charging an action, use script pair
									// 4 and 5 on that hero.
									case 4:
										if ((data2 = this.findUnitNeedingAid()) != -1) {
											this.assignAction(this.findUnitSlot(data2, true), this.actionScripts[script][4],
													this.actionScripts[script][5]);
											pass = -1;
										}
										break;
									// Step 5: use script pair 0 and 1 on the first hero under
									// effect 14.
									case 5:
										if ((data3 = this.findFirstWithEffect(14)) != -1) {
											this.assignAction(this.findUnitSlot(data3, true), this.actionScripts[script][0],
													this.actionScripts[script][1]);
											pass = -1;
										}
										break;
									// Step 6: use pair 2 and 3 on a hero under any of effects 6 to
									// 13.
									case 6:
									{
										for (byte member = 0; member < 3; member++) {
											for (byte effect = 6; effect < 14; effect++) {
												if (this.effects[member][effect] != 0) {
													this.assignAction(this.findUnitSlot(member, true), this.actionScripts[script][2],
															this.actionScripts[script][3]);
													pass = -1;
													break;
												}
											}
										}
										break;
									}
									// Step 7 always chooses: pair 4 and 5 on the hero whose gauge
									// has least left to run, from pickLowestGap.
									case 7:
										this.assignAction(this.findUnitSlot(this.pickLowestGap(), true), this.actionScripts[script][4],
												this.actionScripts[script][5]);
										pass = -1;
										break;
									case 8:
										if (this.findFirstWithEffect(4) == -1) {
											this.assignAction(this.findUnitSlot(1, true), this.actionScripts[script][0],
													this.actionScripts[script][1]);
											pass = -1;
										}
										break;
									// Step 9: the loop runs over monster unit ids 3 up to
									// slotCount - 1, and findUnitSlot turns the first one with a
									// status into its enemy-side slot for pair 2 and 3.
									case 9:
									{
										boolean found = false;
										byte slot;
										for (slot = 3; slot < this.slotCount; slot++) {
											if (this.hasAnyEffect(slot)) {
												found = true;
												break;
											}
										}
										if (found) {
											this.assignAction(this.findUnitSlot(slot, false), this.actionScripts[script][2],
													this.actionScripts[script][3]);
											pass = -1;
										}
										break;
									}
									// Step 10: pair 4 and 5 on the first living monster below half
									// of its maximum HP. For example, 40 of 100 qualifies because
									// 40 < 100 >> 1.
									case 10:
									{
										for (byte slot = 3; slot < this.slotCount; ++slot) {
											if (this.unitStats[slot][0] < this.unitStats[slot][2] >> 1
												&& this.unitStats[slot][0] > 0) {
												this.assignAction(this.findUnitSlot(slot, false), this.actionScripts[script][4],
														this.actionScripts[script][5]);
												pass = -1;
												break;
											}
										}
										break;
									}
									// Step 11: the actor uses pair 4 and 5 on its own slot when it
									// carries any of effects 6 to 12.
									case 11:
									{
										byte actor = this.getUnitId(this.actionData[2]);
										boolean hasStatus = false;
										for (byte effect = 6; effect < 13; effect++) {
											if (this.effects[actor][effect] != 0) {
												hasStatus = true;
												break;
											}
										}
										if (hasStatus) {
											this.assignAction(this.actionData[2], this.actionScripts[script][4],
													this.actionScripts[script][5]);
											pass = -1;
										}
										break;
									}
									// Step 12: pair 2 and 3 on a random party-side slot, but only
									// while more than one hero lives.
									case 12:
										if (this.countAliveUnits() > 1) {
											this.pickRandomUnit(6, this.actionScripts[script][2],
													this.actionScripts[script][3]);
											pass = -1;
										}
										break;
									// Step 13: with exactly one hero left alive, pair 0 and 1 is
									// aimed at hero 1's slot.
									case 13:
									{
										byte alive = 0;
										for (byte member = 0; member < 3; member++) {
											if (this.unitStats[member][0] > 0)
												alive++;
										}
										if (alive == 1) {
											this.assignAction(this.findUnitSlot(1, true), this.actionScripts[script][0],
												this.actionScripts[script][1]);
											pass = -1;
										}
										break;
									}
									case 14:
									{
										// A roll below 40 becomes a basic attack, so 40 of every
										// 100 turns, and the rest use script pair 0 and 1.
										byte chance;
										if ((chance = (byte) randomIndex(100)) < 40) {
											data2 = 0;
											data3 = 0;
										} else {
											data2 = this.actionScripts[script][0];
											data3 = this.actionScripts[script][1];
										}
										this.pickRandomUnit(6, data2, data3);
										pass = -1;
										break;
									}
									default: break;
								}
								if (pass == 3) {
									step = this.actionScripts[script][6];
								} else if (pass == 4) {
									step = this.actionScripts[script][7];
								} else if (pass == 5) {
									step = 14;
								}
							}
							break;
						}
						
						// Fixed behaviours are negative codes in column 6. Each special-move
						// branch passes the code's absolute value to performAction mode -1, which
						// loads bosay<n>.t as the boss's speech.
						byte behaviour = this.actionScripts[this.monsterIds[unitId - 3]][6];
						// One roll per turn feeds every threshold in the chosen case, so nested
						// tests split the same value instead of drawing again. In case -2, take a
						// roll of 25 when isHpBelow(unitId, 4) is false and some unit holds effect
						// 4: it falls to the last branch and picks action 3.
						byte roll = (byte) randomIndex(100);
						switch (behaviour)
						{
							case -2:
								if (this.isHpBelow(unitId, 4) && roll < 60) {
									this.pickRandomUnit(6, 6, 3);
								} else if (!this.isHpBelow(unitId, 4) && this.findFirstWithEffect(4) == -1
										&& roll < 50) {
									this.pickRandomUnit(6, 5, 1);
								} else {
									this.pickRandomUnit(6, roll < 30 ? 3 : 0, 1);
								}
								break;
							case -16:
							{
								// isHpBelow takes tenths, so 5 means below half of the maximum.
								if (this.isHpBelow(unitId, 5)) {
									// specialMovePending gates a one-time move. The first turn
									// isHpBelow holds while it is true, performAction runs and it is
									// cleared. The move does not repeat until specialMovePending is
									// set true again. The other cases use the same pattern.
									if (this.specialMovePending) {
										this.performAction(16, -1, 1);
										this.specialMovePending = false;
										break;
									}
									
									// Below a fifth of the maximum, the behaviour turns to the
									// hero with the lowest HP when that hero is under 30 percent.
									if (this.isHpBelow(unitId, 2)) {
										byte target;
										if (this.isHpBelow(target = this.pickLowestHp(), 3)) {
											if (roll < 30) {
												this.assignAction(this.findUnitSlot(target,
														true), 39, 1);
											} else if (this.findFirstWithEffect(15) == -1) {
												this.pickRandomUnit(6, 38, 1);
											} else {
												this.pickRandomUnit(6, 11, 5);
											}
										} else {
											this.pickRandomUnit(6, 11, 5);
										}	
									} else if (roll < 50) {
										this.pickRandomUnit(6, 3, 5);
									} else {
										byte target;
										if ((target = this.findUnitNeedingAid()) == -1) {
											if (roll < 50) {
												this.pickRandomUnit(6, 22, 5);
											} else if (this.findFirstWithEffect(4) == -1) {
												if (roll < 40) {
													if (this.findFirstWithEffect(1) == -1) {
														this.pickRandomUnit(6, 31, 1);
													} else {
														this.pickRandomUnit(6, 1, 5);
													}
												} else {
													this.pickRandomUnit(6, 5, 1);
												}
											} else {
												this.assignAction(this.findUnitSlot(this.pickLowestHp(), true), 36, 1);
											}
										} else {
											if (roll < 40) {
												this.pickRandomUnit(6, 25, 4);
											} else {
												this.pickRandomUnit(6, 10, 1);
											}
										}
									}	
								} else if (this.findFirstWithEffect(1) == -1) {
									if (roll < 70) {
										this.pickRandomUnit(6, 31, 1);
									} else {
										this.pickRandomUnit(6, 11, 5);
									}
								} else if (roll < 50) {
									this.pickRandomUnit(6, 3, 5);
								} else {
									byte target;
									if ((target = this.findUnitNeedingAid()) == -1) {
										this.pickRandomUnit(6, roll < 50 ? 25 : 13, 4);
									} else if (this.hasEffect(unitId, 7)) {
										if (roll < 40) {
											this.assignAction(this.findUnitSlot(target,
													true), 37, 1);
										} else {
											this.assignAction(this.findUnitSlot(target,
													true), 1, 5);
										}
									} else {
										if (roll < 30 && !this.isFlagSet(target, 21)) {
											this.assignAction(this.findUnitSlot(target,
													true), 31, 1);
										} else {
											this.assignAction(this.findUnitSlot(unitId, false), 18, 1);
										}		
									}
								}
								break;
							}
							case -15:
							{
								// From half HP down, a defeated monster other than this one draws
								// action 34 on its slot 70 times in 100, through findFreeSlot.
								if (this.isHpBelow(unitId, 5)) {
									if (this.specialMovePending) {
										this.performAction(15, -1, 1);
										this.specialMovePending = false;
										break;
									}
									
									byte target;
									if ((target = this.findFreeSlot(unitId, false)) != -1) {
										if (roll < 30) {
											this.pickRandomUnit(6, 4, 4);
										} else {
											this.assignAction(this.findUnitSlot(target,
													false), 34, 1);
										}
									} else {
										if (this.isHpBelow(unitId, 4)) {
											if (this.findFirstWithEffect(15) == -1 && roll < 60) {
												this.pickRandomUnit(6, 38, 1);
											} else {
												this.pickRandomUnit(6, 20, 1);
											}
										} else {
											if (roll < 50) {
												this.pickRandomUnit(6, 3, 5);
											} else {
												if ((target = this.findUnitNeedingAid()) == -1) {
													if (roll < 50) {
														this.pickRandomUnit(6, 8, 1);
													} else {
														if (this.findFirstWithEffect(4) == -1) {
															if (roll < 40) {
																this.pickRandomUnit(6, 4, 4);
															} else {
																this.pickRandomUnit(6, 5, 1);
															}
														} else {
															this.assignAction(this.findUnitSlot(this.pickLowestHp(), true),
																	36, 1);
														}
													}
												} else {
													if (roll < 40) {
														this.pickRandomUnit(6, 25, 1);
													} else {
														this.pickRandomUnit(6, 10, 1);
													}
												}
											}
										}
									}
								} else {
									byte target;
									if ((target = this.findFreeSlot(unitId, false)) != -1) {
										if (roll < 30) {
											this.pickRandomUnit(6, 4, 4);
										} else {
											this.assignAction(this.findUnitSlot(target,
													false), 34, 1);
										}
									} else {
										if (this.findFirstWithEffect(1) == -1) {
											if (roll < 50) {
												this.pickRandomUnit(6, 31, 1);
											} else {
												this.pickRandomUnit(6, 3, 5);
											}
										} else {
											if (roll < 50) {
												this.pickRandomUnit(6, 8, 1);
											} else {
												if ((target = this.findUnitNeedingAid()) == -1) {
													this.pickRandomUnit(6, roll < 50 ? 22 : 11, 5);
												} else {
													if (this.isEnergyBelow(target, 2)) {
														this.pickRandomUnit(6, roll < 50 ? 10 : 0, 1);
													} else {
														this.assignAction(this.findUnitSlot(target,
																true), roll < 40 ? 16 : 37, 1);
													}
												}
											}
										}
									}
								}
								break;
							}
							case -14:
							{
								// This behaviour first makes sure some hero carries effect 3.
								// Until one does, it uses 3 or 1 on a random party slot.
								if (this.findFirstWithEffect(3) == -1) {
									if (roll < 40) {
										this.pickRandomUnit(6, 3, 3);
									} else {
										this.pickRandomUnit(6, 1, 4);
									}
								} else if (this.isHpBelow(unitId, 2)) {
									byte target;
									// findSlotByHp(6, true) returns the first hero at 60 percent
									// of the maximum or more, which then gets action 39.
									if ((target = this.findSlotByHp(6, true)) == -1) {
										this.pickRandomUnit(6, 30, 1);
									} else {
										this.assignAction(this.findUnitSlot(target, true), 39, 1);
									}
								} else {
									byte target;
									if ((target = this.findFirstWithEffect(1)) == -1) {
										if (roll < 50) {
											this.pickRandomUnit(6, 31, 1);
										} else {
											this.pickRandomUnit(6, 1, 4);
										}
									} else {
										byte slot;
										if (this.countAliveUnits() == 1) {
											slot = this.findUnitSlot(target, true);
										} else {
											// pick a random living unit other than the actor and the target
											do {
												slot = (byte) randomIndex(6);
											} while (this.getUnitId(slot) == -1 || this.unitStats[this.getUnitId(slot)][0] < 1
													|| slot == this.actionData[2] || slot == this.getUnitId(target));
										}
										this.assignAction(slot, 0, 1);
									}
								}
								break;
							}
							case -5:
							{
								// Below 40 percent, the choice between plain attacks and self
								// actions turns on whether this monster already has effect 8.
								if (this.isHpBelow(unitId, 4)) {
									if (this.specialMovePending) {
										this.performAction(5, -1, 1);
										this.specialMovePending = false;
										break;
									}
									
									if (this.hasEffect(unitId, 8)) {
										if (roll < 10) {
											this.pickRandomUnit(6, 28, 1);
										} else {
											if (roll < 40) {
												this.pickRandomUnit(6, 25, 4);
											} else {
												this.pickRandomUnit(6, 22, 5);
											}
										}
									} else {
										if (roll < 10) {
											this.assignAction(this.findUnitSlot(unitId, false), 26, 1);
										} else {
											if (roll < 40) {
												this.assignAction(this.findUnitSlot(unitId, false), 19, 1);
											} else {
												this.pickRandomUnit(6, 22, 5);
											}
										}
									}
								} else {
									if (this.findFirstWithEffect(0) == -1) {
										if (roll < 30) {
											this.pickRandomUnit(6, 0, 1);
										} else {
											this.pickRandomUnit(6, 22, 5);
										}
									} else {
										if (this.hasAnyEffect(unitId)) {
											if (roll < 20) {
												this.assignAction(this.findUnitSlot(unitId, false), 12, 1);
											} else {
												this.pickRandomUnit(6, 0, 1);
											}
										} else {
											this.pickRandomUnit(6, 22, 5);
										}
									}
								}	
								break;
							}
							case -4:
							{
								if (this.isHpBelow(unitId, 4)) {
									if (this.specialMovePending) {
										this.performAction(4, -1, 1);
										this.specialMovePending = false;
										break;
									}
									
									if (this.hasEffect(unitId, 8)) {
										if (roll < 50) {
											this.assignAction(this.findUnitSlot(unitId, false), 19, 1);
										} else {
											this.pickRandomUnit(6, 3, 2);
										}
									} else if (this.findFirstWithEffect(3) == -1) {
										if (roll < 20) {
											this.pickRandomUnit(6, 9, 1);
										} else {
											this.pickRandomUnit(6, 1, 4);
										}
									} else {
										if (roll < 30) {
											this.pickRandomUnit(6, 0, 1);
										} else {
											this.pickRandomUnit(6, 30, 1);
										}
									}
								} else if (this.findFirstWithEffect(3) == -1) {
									this.pickRandomUnit(6, 1, 4);
								} else if (this.hasAnyEffect(unitId)) {
									if (roll < 50) {
										this.pickRandomUnit(6, 12, 1);
									} else {
										this.pickRandomUnit(6, 3, 2);
									}
								} else {
									this.pickRandomUnit(6, 0, 1);
								}
								break;
							}
							case -6:
							{
								if (this.isHpBelow(unitId, 4)) {
									if (this.specialMovePending) {
										this.performAction(6, -1, 1);
										this.specialMovePending = false;
										break;
									}
									
									byte target;
									if ((target = this.findFreeSlot(unitId, false)) != -1) {
										if (roll < 40) {
											this.assignAction(this.findUnitSlot(target,
													false), 35, 1);
										} else {
											this.pickRandomUnit(6, 3, 2);
										}
									} else {
										if (this.findUnitNeedingAid() == -1) {
											this.pickRandomUnit(6, 3, 2);
										} else {
											if (this.isEnergyBelow(unitId, 1)) {
												this.pickRandomUnit(6, roll < 50 ? 0 : 53, 1);
											} else {
												if (roll < 10) {
													this.pickRandomUnit(6, 9, 1);
												} else {
													if (roll < 50) {
														this.pickRandomUnit(6, 3, 2);
													} else {
														this.pickRandomUnit(6, 37, 1);
													}
												}
											}
										}
									}
								} else {
									if (this.findFirstWithEffect(3) == -1) {
										if (roll < 30) {
											this.pickRandomUnit(6, 0, 1);
										} else {
											this.pickRandomUnit(6, 1, 4);
										}
									} else {
										if (this.findUnitNeedingAid() == -1) {
											this.pickRandomUnit(6, 3, 2);
										} else {
											this.pickRandomUnit(6, roll < 70 ? 0 : 53, 1);
										}
									}
								}
								break;
							}
							case -7:
							{
								if (this.isHpBelow(unitId, 4)) {
									if (this.specialMovePending) {
										this.performAction(7, -1, 1);
										this.specialMovePending = false;
										break;
									}
									
									if (this.findFirstWithEffect(0) == -1) {
										this.pickRandomUnit(6, roll < 30 ? 25 : 0, 4);
									} else {
										if (roll < 10) {
											this.assignAction(this.findUnitSlot(unitId,
													false), 21, 10);
										} else {
											this.pickRandomUnit(6, 22, 4);
										}
									}
								} else {
									byte target;
									if ((target = this.findUnitNeedingAid()) == -1) {
										if (this.hasEffect(unitId, 6)) {
											this.pickRandomUnit(6, 22, 4);
										} else {
											if (roll < 50) {
												this.assignAction(this.findUnitSlot(unitId, false), 26, 1);
											} else {
												if (!this.hasEffect(unitId, 8) && roll < 50) {
													this.assignAction(this.findUnitSlot(unitId, false), 19, 1);
												} else {
													this.pickRandomUnit(6, 22, 4);
												}
											}
										}
									} else {
										if (roll < 10 && !this.isFlagSet(target, 21)) {
											this.assignAction(this.findUnitSlot(target,
													true), 31, 1);
										} else {
											this.assignAction(this.findUnitSlot(target,
													true), 22, 4);
										}
									}
								}
								break;
							}
							case -10:
							{
								if (this.isHpBelow(unitId, 4)) {
									if (this.specialMovePending) {
										this.performAction(10, -1, 1);
										this.specialMovePending = false;
										break;
									}
									
									if (this.findFirstWithEffect(2) == -1) {
										if (this.findFirstWithEffect(1) == -1) {
											if (roll < 20) {
												this.pickRandomUnit(6, 20, 1);
											} else {
												if (roll < 50) {
													this.pickRandomUnit(6, 6, 5);
												} else {
													this.pickRandomUnit(6, 31, 1);
												}
											}
										} else {
											this.pickRandomUnit(6, 13, 5);
										}
									} else {
										if (roll < 10) {
											this.pickRandomUnit(6, 0, 1);
										} else {
											if (roll < 30) {
												this.pickRandomUnit(6, 20, 1);
											} else {
												this.pickRandomUnit(6, 11, 5);
											}
										}
									}
								} else {
									if (this.findFirstWithEffect(2) == -1) {
										if (roll < 30) {
											this.pickRandomUnit(6, 11, 5);
										} else {
											if (roll < 60) {
												this.pickRandomUnit(6, 13, 5);
											} else {
												this.pickRandomUnit(6, 0, 1);
											}
										}
									} else {
										byte target;
										if ((target = this.findFirstWithEffect(14)) == -1) {
											if (roll < 30) {
												this.pickRandomUnit(6, 20, 1);
											} else {
												this.pickRandomUnit(6, 23, 1);
											}
										} else {
											if (roll < 50) {
												this.pickRandomUnit(6, 11, 5);
											} else {
												this.assignAction(this.findUnitSlot(target,
														true), 15, 2);
											}
										}
									}
								}
								break;
							}
							case -13:
							{
								// findSlotByHp(4, false) returns the first monster below 40
								// percent of its maximum. If there is none, the monster clears a
								// status from an ally that has one.
								byte target;
								if ((target = this.findSlotByHp(4, false)) == -1) {
									boolean found = false;
									byte slot;
									for (slot = 3; slot < this.slotCount; ++slot) {
										if (this.hasAnyEffect(slot)) {
											found = true;
											break;
										}
									}
									
									if (found) {
										this.assignAction(this.findUnitSlot(slot, false), 12, 1);
									} else {
										if (this.findFirstWithEffect(4) == -1) {
											if (roll < 30) {
												this.pickRandomUnit(6, 11, 3);
											} else {
												this.pickRandomUnit(6, 5, 3);
											}
										} else {
											if (this.hasEffect(unitId, 7)) {
												this.pickRandomUnit(6, 25, 2);
											} else {
												this.assignAction(this.findUnitSlot(unitId,
														false), 18, 1);
											}
										}
									}
								} else {
									if (roll < 50) {
										this.pickRandomUnit(6, 22, 5);
									} else {
										this.assignAction(this.findUnitSlot(target,
												false), 21, 5);
									}
								}
								break;
							}
							case -3:
							{
								if (this.isHpBelow(unitId, 4)) {
									if (this.specialMovePending) {
										this.performAction(3, -1, 1);
										this.specialMovePending = false;
										break;
									}
									
									if (roll < 10) {
										this.pickRandomUnit(6, 9, 1);
									} else {
										if (roll < 50) {
											this.assignAction(this.findUnitSlot(this.pickLowestGap(),
													true), 30, 1);
										} else {
											this.pickRandomUnit(6, 11, 4);
										}
									}
								} else {
									if (this.findFirstWithEffect(2) == -1) {
										if (roll < 70) {
											this.pickRandomUnit(6, 11, 4);
										} else {
											this.pickRandomUnit(6, 0, 1);
										}
									} else {
										if (!this.hasEffect(unitId, 13)) {
											this.assignAction(this.findUnitSlot(unitId, false), 17, 1);
										} else {
											if (roll < 50) {
												this.pickRandomUnit(6, 11, 4);
											} else {
												this.pickRandomUnit(6, 0, 1);
											}
										}
									}
								}
								
								break;
							}
							case -11:
							{
								if (this.isHpBelow(unitId, 5)) {
									if (this.specialMovePending) {
										this.performAction(11, -1, 1);
										this.specialMovePending = false;
										break;
									}
									
									byte target;
									if ((target = this.findFreeSlot(unitId, false)) != -1) {
										if (this.findFirstWithEffect(1) == -1) {
											if (roll < 20) {
												this.assignAction(this.findUnitSlot(unitId, false), 21, 2);
											} else {
												if (roll < 50) {
													this.pickRandomUnit(6, 31, 1);
												} else {
													this.assignAction(this.findUnitSlot(target,
															false), 34, 1);
												}
											}
										} else {
											this.pickRandomUnit(6, 25, 3);
										}
									} else {
										if (roll < 20) {
											this.pickRandomUnit(6, 20, 1);
										} else {
											if (roll < 60) {
												this.pickRandomUnit(6, 11, 4);
											} else {
												this.pickRandomUnit(6, 22, 4);
											}
										}
									}
								} else {
									byte target;
									if ((target = this.findFreeSlot(unitId, false)) != -1) {
										if (roll < 20) {
											this.pickRandomUnit(6, 11, 4);
										} else {
											if (roll < 50) {
												this.pickRandomUnit(6, 25, 3);
											} else {
												this.assignAction(this.findUnitSlot(target,
														false), 34, 1);
											}
										}
									} else {
										if ((target = this.findFirstWithEffect(14)) == -1) {
											if (roll < 50) {
												this.pickRandomUnit(6, 20, 1);
											} else {
												this.pickRandomUnit(6, 23, 1);
											}
										} else {
											if (roll < 40) {
												this.pickRandomUnit(6, 22, 4);
											} else {
												this.assignAction(this.findUnitSlot(target,
														true), 15, 2);
											}
										}
									}
								}
								break;
							}
							case -12:
							{
								if (this.isHpBelow(unitId, 5)) {
									if (this.specialMovePending) {
										this.performAction(12, -1, 1);
										this.specialMovePending = false;
										break;
									}
									
									if (this.findFirstWithEffect(3) == -1) {
										if (this.findFirstWithEffect(1) == -1) {
											if (roll < 30) {
												this.pickRandomUnit(6, 31, 1);
											} else {
												if (roll < 60) {
													this.pickRandomUnit(6, 9, 1);
												} else {
													this.pickRandomUnit(6, 1, 4);
												}
											}
										} else {
											this.pickRandomUnit(6, 1, 4);
										}
									} else {
										if (roll < 20) {
											this.pickRandomUnit(6, 3, 2);
										} else {
											if (roll < 60) {
												this.pickRandomUnit(6, 4, 3);
											} else {
												this.pickRandomUnit(6, 30, 3);
											}
										}
									}
								} else {
									if (this.findFirstWithEffect(3) == -1) {
										if (roll < 5) {
											this.pickRandomUnit(6, 9, 1);
										} else {
											if (roll < 35) {
												this.pickRandomUnit(6, 3, 3);
											} else {
												this.pickRandomUnit(6, 1, 4);
											}
										}
									} else {
										byte target;
										if ((target = this.findUnitNeedingAid()) == -1) {
											if (roll < 50) {
												this.pickRandomUnit(6, 4, 3);
											} else {
												this.pickRandomUnit(6, 7, 1);
											}
										} else {
											if (roll < 40) {
												this.pickRandomUnit(6, 3, 2);
											} else {
												this.assignAction(this.findUnitSlot(target,
														true), 16, 1);
											}
										}
									}
								}
								break;
							}
							case -1:
							{
								// Below 20 percent the monster uses action 2 at level 30 on itself
								// half the time. Otherwise it attacks a party slot with action 1
								// or 0.
								if (roll < 50 && this.isHpBelow(unitId, 2)) {
									this.assignAction(this.findUnitSlot(unitId, false), 2, 30);
								} else {
									if (roll < 30) {
										this.pickRandomUnit(6, 1, 2);
									} else {
										this.pickRandomUnit(6, 0, 0);
									}
								}
								break;
							}
							case -8:
							{
								if (this.isHpBelow(unitId, 4)) {
									if (this.specialMovePending) {
										this.performAction(8, -1, 1);
										this.specialMovePending = false;
										break;
									}
									
									byte target;
									if ((target = this.findFreeSlot(unitId, false)) != -1) {
										if (this.findFirstWithEffect(1) == -1) {
											if (roll < 20) {
												this.assignAction(this.findUnitSlot(unitId, false), 21, 2);
											} else {
												if (roll < 50) {
													this.pickRandomUnit(6, 31, 1);
												} else {
													this.assignAction(this.findUnitSlot(target,
															false), 34, 1);
												}
											}
										} else {
											this.pickRandomUnit(6, 25, 5);
										}
									} else {
										if (roll < 10) {
											this.pickRandomUnit(6, 0, 1);
										} else {
											if (roll < 30) {
												this.pickRandomUnit(6, 13, 5);
											} else {
												this.pickRandomUnit(6, 22, 5);
											}
										}
									}
								} else {
									byte target;
									if ((target = this.findFreeSlot(unitId, false)) != -1) {
										if (roll < 30) {
											this.pickRandomUnit(6, 11, 5);
										} else {
											if (roll < 60) {
												this.pickRandomUnit(6, 25, 5);
											} else {
												this.assignAction(this.findUnitSlot(target,
														false), 34, 1);
											}
										}
									} else {
										if ((target = this.findFirstWithEffect(14)) == -1) {
											if (roll < 30) {
												this.pickRandomUnit(6, 13, 5);
											} else {
												this.pickRandomUnit(6, 23, 1);
											}
										} else {
											if (roll < 50) {
												this.pickRandomUnit(6, 22, 5);
											} else {
												this.assignAction(this.findUnitSlot(target,
														true), 15, 2);
											}
										}
									}
								}
								break;
							}
							case -9:
							{
								if (this.isHpBelow(unitId, 4)) {
									if (this.specialMovePending) {
										this.performAction(9, -1, 1);
										this.specialMovePending = false;
										break;
									}
									
									if (this.hasEffect(unitId, 8)) {
										if (this.findFirstWithEffect(1) == -1) {
											if (roll < 30) {
												this.pickRandomUnit(6, 22, 3);
											} else {
												if (roll < 60) {
													this.pickRandomUnit(6, 3, 3);
												} else {
													this.pickRandomUnit(6, 31, 1);
												}
											}
										} else {
											this.pickRandomUnit(6, 30, 2);
										}
									} else {
										if (roll < 10) {
											this.pickRandomUnit(6, 0, 1);
										} else {
											if (roll < 40) {
												this.assignAction(this.findUnitSlot(unitId, false), 19, 1);
											} else {
												this.pickRandomUnit(6, 1, 3);
											}
										}
									}
								} else {
									if (this.findFirstWithEffect(4) == -1) {
										if (roll < 30) {
											this.pickRandomUnit(6, 3, 3);
										} else {
											this.pickRandomUnit(6, 5, 1);
										}
									} else {
										if (this.findFirstWithEffect(1) == -1) {
											if (roll < 30) {
												this.pickRandomUnit(6, 3, 3);
											} else {
												this.pickRandomUnit(6, 31, 1);
											}
										} else {
											if (roll < 50) {
												this.pickRandomUnit(6, 0, 1);
											} else {
												this.pickRandomUnit(6, 22, 3);
											}
										}
									}
								}
								break;
							}
							default:
								break;
						}
						break;
					}
					// Reached when the turn was lost to effect 0 or 14: nothing is assigned, and
					// the gauge restarts from 0 while the other units keep stepping.
					this.actionState = 0;
					this.unitInfo[unitId][0] = 0;
					return;
				}
				// The skill list is open. The gauge preview follows the highlighted skill.
				case 3:
				{
					byte unitId = this.getUnitId(this.actionData[2]);
					// cursor2 runs 1, 2, 3, 4 and then restarts at 0, so these steps repeat
					// every four ticks while actionState stays 3.
					if (++this.cursor2 == 1) {
						// chargeActionGauge lowers the gauge target for a charged skill or the
						// gauge itself for an instant one, so ticks 1 and 2 show the cost.
						this.chargeActionGauge(unitId, this.skillLists[unitId][this.cursor + 1 << 1]);
					} else if (this.cursor2 == 3) {
						// Tick 3 undoes the preview: an instant skill's lowered gauge is refilled
						// to the full length 80 - speed, and a charged skill's target is copied
						// back into the gauge. Together with tick 1 this makes the cost blink.
						if (this.unitInfo[unitId][0] < this.unitInfo[unitId][1]) {
							this.unitInfo[unitId][0] = (byte) (80 - this.unitStats[unitId][8]);
						} else {
							this.unitInfo[unitId][0] = this.unitInfo[unitId][1];
						}
					} else if (this.cursor2 == 4) {
						this.cursor2 = 0;
					}
					break;
				}
				// Enemy target selection. paint hides the targeted units while cursor2 is 0, so
				// the chosen targets blink once every three ticks.
				case 10:
					// This state cycles cursor2 through 1 and 2 and back to 0 on the third
					// tick.
					if (++this.cursor2 == 3) {
						this.cursor2 = 0;
					}
					break;
				case -2:
					// The hit numbers rise 2 px per tick through flags[1]. At -14, after 7 ticks,
					// the test below -12 passes and the results are applied once.
					if ((this.flags[1] -= 2) < -12) {
						this.flags[1] = 0;
						this.flags[0] = 0;
						this.actionFlags[2] = 0;
						this.actionState = 0;

						// The first action resolved in chapter 1 stage 2 opens the stage-3
						// dialogue. actionState is already 0, so closing the dialogue returns to
						// gauge stepping.
						if (this.chapter == 1 && this.formationB == 2) {
							this.performAction(0, 3, 1);
						}

						// An action id of -1 clears the actor's unitInfo column 3. If the target
						// then has no pending HP change, the battle is reinitialised and the tick ends
						// without applying any HP changes.
						if (this.actionData[4] == -1) {
							this.unitInfo[this.getUnitId(this.actionData[2])][3] = 0;
							if (this.hpChanges[this.getUnitId(this.actionData[3])] == 0) {
								this.initBattle(true);
								return;
							}
						}
						byte source = (byte) ((this.actionData[4] == 42 || this.actionData[4] == 43) ? 3 : 2);

						// bonusPoints is an MP change. For example, item 42 with actions[42][5] =
						// 5 sets bonusPoints to -50, and the target gains 50 MP here because
						// source is 3.
						if (this.bonusPoints > 0) {
							this.unitStats[this.getUnitId(this.actionData[3])][1] -= this.bonusPoints;
						} else if (this.bonusPoints < 0) {
							this.unitStats[this.getUnitId(this.actionData[source])][1] -= this.bonusPoints;
						}
						
						this.bonusPoints = 0;
						byte index;
						for (index = 0; index < this.positionTable.length; ++index) {
							if (this.getUnitId(index) != -1) {
                				// Positive changes lower column 0 by their value. Changes below -5
                				// raise it, so a change of -20 adds 20. Values from -5 to -1 are
                				// not applied.
                				if (this.hpChanges[this.getUnitId(index)] > 0
                						|| this.hpChanges[this.getUnitId(index)] < -5) {
                					this.unitStats[this.getUnitId(index)][0] -= this.hpChanges[this
                							.getUnitId(index)];
                					// Only a positive change clears effect 14.
                					if (this.effects[this.getUnitId(index)][14] != 0
                							&& this.hpChanges[this.getUnitId(index)] > 0) {
                						this.effects[this.getUnitId(index)][14] = 0;
                					}
                				}
                				
                				byte entry;
								// With flag 32, a unit brought below 1 gets a roll below 30. If
								// findEntry(0, 8) then finds an entry, the unit is set back to 1
								// and given an HP change of minus column 2 times (actions[47][5] / 10).
								// The division truncates first: 25 gives 2, so column 2 at 100
								// gives -200.
								if (this.isFlagSet(this.getUnitId(index), 32) &&
										this.unitStats[this.getUnitId(index)][0] < 1
                						&& randomIndex(100) < 30) {
									if ((entry = (byte) this.findEntry(0, 8)) != -1) {
										// Setting actionState back to -2 replays this countdown,
										// because flags[1] was already reset to 0. On the replayed
										// pass the new change is below -5, so the loop above adds
										// it to column 0.
										this.actionState = -2;
										this.hpChanges[this.getUnitId(index)] = (short)-(this.unitStats[this
												.getUnitId(index)][2] * (this.actions[47][5] / 10));
										this.removeCount(0, entry, 1);
										this.unitStats[this.getUnitId(index)][0] = 1;
										this.unitInfo[this.getUnitId(index)][3] = 0;
									}
								} else if (this.isFlagSet(this.getUnitId(index), 31) &&
										this.unitStats[this.getUnitId(index)][0] > 0
                						&& this.hpChanges[this.getUnitId(index)] > 0) {
                					// With flag 31, a living unit that just took damage gets an
                					// HP change of minus actions[40][5] times 10, so 5 gives -50. This
                					// happens only when findEntry(0, 1) finds an entry, and the
                					// replayed pass applies the change.
                					if ((entry = (byte) this.findEntry(0, 1)) != -1) {
                						this.actionState = -2;
                						this.hpChanges[this.getUnitId(index)] = (short) -(this.actions[40][5] * 10);
                						this.removeCount(0, entry, 1);
                					}
                				} else {
                					// Every other change is cleared so a replayed pass does not
                					// apply it again.
                					this.hpChanges[this.getUnitId(index)] = 0;
                				}

                				// Keeps column 0 between 0 and column 2, and column 1 between 0
                				// and column 3, after the change.
                				this.clampStats(this.getUnitId(index));
							}
						}

						// The actor slot is parked on 6 until the next unit's gauge fills and
						// stepUnitAction stores the new actor.
						this.actionData[2] = 6;

						// The index is a unit id here. Defeated units take pose 2 and lose every
						// timer, while living units have their fresh timers (stored negative by
						// applySkill, for example -120) made positive so that paint starts
						// counting them down.
						for (index = 0; index < this.slotCount; ++index) {
							if (this.unitStats[index][0] < 1) {
								this.resetUnit(index);
								
							} else {
								byte effect = 15;

								for (; effect > -1; --effect) {
									if (this.effects[index][effect] < -1) {
										this.effects[index][effect] = (short) abs(this.effects[index][effect]);
									}
								}
							}
						}
					}
					break;
				// Message phase. A category 0 banner times out after 12 ticks into the animation
				// phase -1. Dialogue (category above 0) waits for the confirm key in
				// handleKeyPress.
				case -3:
					if (this.category <= 0 && ++this.animFrame > 12) {
						if (this.category == 0) {
							this.actionState = -1;
						} else {
							this.actionState = 0;
						}
					}
					break;
				default:
					break;
			}

			// alternate the blink flags and advance the shake offset
			this.actionFlags[0] = (byte) (-this.actionFlags[0]);
			this.actionFlags[2] = (byte) (-this.actionFlags[2]);
			// A positive offset doubles each tick while under 24 (3, 6, 12, 24) and is then set to
			// -24. A negative offset loses half its own value each tick until it is back at 0.
			if (this.actionFlags[3] != 0) {
				if (this.actionFlags[3] > 0 && this.actionFlags[3] < 24) {
					this.actionFlags[3] += this.actionFlags[3];
				} else if (this.actionFlags[3] > 0) {
					this.actionFlags[3] = -24;
				} else {
					this.actionFlags[3] -= this.actionFlags[3] >> 1;
				}
			}
			break;
		// Result pages. hitResult is the page: 0 is the summary, 1 to 3 are the level-up pages of
		// heroes 0 to 2, 4 is the rewards.
		case 21:
		{
			// Experience is granted once, on the first tick of the summary. actionData[0..2] start
			// at -2, which means no level-up. levelUp writes a skill index or -1 there, and
			// advanceStep skips heroes still at -2.
			if (this.hitResult == 0 && this.animFrame == 0) {

				for (byte member = 0; member < 3; ++member) {
					this.actionData[member] = -2;
					// A member whose charValues column 0 is 60 has both experience columns zeroed and gains
					// nothing.
					if (this.charValues[member][0] == 60) {
						this.experience[member][0] = this.experience[member][1] = 0;
					} else if (this.unitStats[member][0] > 0 && (this.activeMask[2] & 1 << member) != 0) {
						this.experience[member][0] += this.calcExpGain(member, this.charValues[member][0]);

						// A large gain can cross several levels. With 100 gained at level 4 and 90
						// needed, 10 remains, the need becomes calcExpForLevel(5) = 90 and the
						// loop stops.
						while (this.experience[member][0] >= this.experience[member][1]) {
							this.experience[member][0] -= this.experience[member][1];
							this.experience[member][1] = calcExpForLevel(this.charValues[member][0]
									+ 1);
							this.levelUp(member);
							// raiseSkillLevel ignores indexes below 1, so the -1 written by
							// levelUp for even levels changes nothing.
							this.raiseSkillLevel(member, this.actionData[member]);
						}
					}
				}
			}
			
			++this.animFrame;
			// Wrapping from 100 back to 20 keeps the prompt blinking. The experience text only
			// uses animFrame up to 6, so it does not move again.
			if (this.animFrame > 100) {
				this.animFrame = 20;
			}
			
			if (this.slideOffset != 0) {
				this.slideOffset = shrink(this.slideOffset, 3);
			} 
			break;
		}
		// Game over: black bars close 8 px per tick until they meet at 160, then the two lines
		// shrink toward the centre as fadeLevel climbs by 10 to 150.
		case 22:
			if (this.animFrame < 160) {
				this.animFrame += 8;
			} else {
				this.animFrame = 160;
				if (this.fadeLevel < 150) {
					this.fadeLevel += 10;
				}
			}
			break;
		default:
			break;
		}
	}

    /**
     * Draws the current state. Several branches also change state: -20 moves to -10 after its
     * night text, 10 hands over to 11 once loading ends, and -11 dims for four frames before
     * initGame. In state 20 paint also ticks status timers and starts the action animations.
     */
    public final void paint(Graphics gfx) {
        this.graphics = gfx;
        // The direct graphics wrapper is rebuilt from each frame's Graphics, so it always draws
        // into the current context.
        this.directGraphics = DirectUtils.getDirectGraphics(gfx);
        gfx.setFont(screen.font);

        switch (this.state) {
            // Shop main menu: the shop's dialogue text above the menu rows held in infoLines.
            case -33:
                drawWrappedDialog(this.message, 0, 0);
                this.panel.drawList(this.infoLines, 0, 44, 80);
                break;
            case -32:
                // itemCount 2 is browsing the equipment list with a hero preview. Any other value
                // draws the confirm panel in mode 2 over the screen.
                if (this.itemCount == 2) {
                    this.drawScreenFrame(6);
                    this.drawTitle(this.title, 298, 0, 3);
                    this.drawVerticalBar(226, 46, 156, (short) this.cursor, this.shopLists[0].length - 1);
                    this.drawItemList(30, 41, 8, this.shopLists[0].length, 2, 0, false);
                    this.drawOutlinedText("\u4e70\u5165\u88c5\u5907", 10, 7, 0, 9, 0);
                    this.drawGold(227, 6);
                    this.drawEquipPreview(0);
                } else {
                    this.drawTradePanel(70, true, 2, this.cursor);
                }
                this.drawHints(true, true);
                break;
            case -31:
                // itemCount 0 is the recipe list. Otherwise the bag's matching materials are
                // listed, and itemCount -1 adds the confirm panel in mode 4.
                if (this.itemCount == 0) {
                    this.drawScreenFrame(6);
                    this.drawTitle(this.title, 298, 0, 3);
                    this.drawVerticalBar(226, 46, 156, (short) this.cursor, this.shopLists[1].length - 1);
                    this.drawItemList(30, 41, 8, this.shopLists[1].length, 2, 5, false);
                    this.drawOutlinedText(this.detailLines[0].toString(), 5, 8, 0, 9, 0);
                    this.drawOutlinedText(this.detailLines[1].toString(), 77, 8, 0, 0, 0);
                    this.drawGold(227, 6);
                    this.drawEquipPreview(1);
                } else {
                    this.drawScreenFrame(2);
                    this.drawTitle(this.title, 296, 0, 3);
                    this.drawVerticalBar(226, 46, 228, (short) this.cursor, this.panel.materials.size() - 1);
                    this.drawOutlinedText(this.detailLines[0].toString(), 5, 6, 0, 0, 0);
                    this.drawOutlinedText(this.detailLines[1].toString(), 77, 6, 0, 9, 0);
                    this.drawGold(227, 6);
                    this.drawRoundButton(8, 39 + 21 * (this.cursor - this.scrollOffset), 215, 12, 12, 0);
                    // cursor2 is the first material already picked. Its second pointer is drawn
                    // only while its row lies among the seven visible rows.
                    if (this.cursor2 != -1 && this.cursor2 >= this.scrollOffset && this.cursor2 < this.scrollOffset + 7) {
                        this.drawItemImage(30, 42 + 21 * (this.cursor2 - this.scrollOffset), Graphics.TOP | Graphics.RIGHT, 1);
                    }
                    this.drawItemImage(30, 42 + 21 * (this.cursor - this.scrollOffset), Graphics.TOP | Graphics.RIGHT, 0);
                    byte slot = this.scrollOffset;
                    while (slot < this.scrollOffset + 7 && slot < this.panel.materials.size()) {
                        // The && keeps materialAt(cursor2) from being called when cursor2 is -1. A
                        // row is marked when its first value equals the selected entry's first
                        // value.
                        this.drawBagEntry(40, 39 + 21 * (slot - this.scrollOffset), 108, 2, this.panel.materialAt(slot), this.cursor2 != -1 && this.panel.materialAt(slot)[0] == this.panel.materialAt(this.cursor2)[0]);
                        slot++;
                    }
                    if (this.itemCount == -1) {
                        this.drawTradePanel(70, true, 4, this.cursor);
                    }
                }
                this.drawHints(true, true);
                break;
            case -30:
                // The gem workshop: the list of the work (listGemWork), then "是否合成/镶嵌/取出?".
                this.drawScreenFrame(2);
                this.drawOutlinedText(this.infoLines[this.hitResult].toString(), 20, 6, 0, 9, 0);
                this.drawGold(227, 6);
                this.drawVerticalBar(226, 46, 228, (short) this.cursor, this.panel.materials.size() - 1);
                if (this.panel.materials.size() > 0) {
                    this.drawTitle(this.title, 296, 0, 3);
                    this.drawRoundButton(8, 44 + 20 * (this.cursor - this.scrollOffset), 215, 12, 12, 0);
                    this.drawItemImage(29, 42 + 20 * (this.cursor - this.scrollOffset), Graphics.TOP | Graphics.RIGHT, 0);
                }
                for (byte slot = this.scrollOffset; slot < this.scrollOffset + 11 && slot < this.panel.materials.size(); slot++) {
                    // Gems (icon kind 1) are listed when combining or when picking a gem for a
                    // piece. Pieces (kind 2) are listed otherwise.
                    this.drawBagEntry(30, 40 + 20 * (slot - this.scrollOffset), 90, this.hitResult == 1 || this.cursor2 != -1 ? 1 : 2,
                            this.panel.materialAt(slot), false);
                }
                if (this.itemCount == -1) {
                    // hitResult 1 to 3 gives panel modes 6 to 8, which choose the combine, set and
                    // take-out wording.
                    this.drawTradePanel(70, true, 5 + this.hitResult, this.cursor);
                }
                this.drawHints(true, true);
                break;
            case -29:
                this.drawScreenFrame(2);
                this.drawTitle(this.detailLines[this.cursor].toString(), 296, 0, 3);
                this.drawOutlinedText("\u4e70\u5165\u9053\u5177", 20, 6, 0, 9, 0);
                this.drawGold(227, 6);
                this.drawVerticalBar(226, 46, 228, (short) this.cursor, this.itemNames[0].length - 1);
                // Source 4 lists every consumable id in order, so the shop sells item ids 0 to
                // length - 1.
                this.drawItemList(30, 40, 12, this.itemNames[0].length, 0, 4, false);
                if (this.itemCount > -1) {
                    this.drawTradePanel(70, true, 0, this.cursor);
                }
                this.drawHints(true, true);
                break;
            case -28:
                // itemCount -1 is the list of the bag category in hitResult. Any other value shows
                // the quantity panel for the selected entry.
                if (this.itemCount == -1) {
                    this.drawScreenFrame(2);
                    this.drawOutlinedText(this.messageLines[this.hitResult].toString(), 20, 8, 0, 9, 0);
                    this.drawGold(227, 6);
                    this.drawVerticalBar(226, 46, 228, (short) this.cursor, this.itemLists[this.hitResult].size() - 1);
                    if (this.itemLists[this.hitResult].size() > 0) {
                        this.drawItemList(30, 40, 12, this.itemLists[this.hitResult].size(), this.hitResult, -1, false);
                        // List 2 shows the title as its hint, while other lists look up detailLines
                        // by the entry's first value.
                        String hint = this.hitResult != 2 ? this.detailLines[this.getEntry(this.hitResult, this.cursor)[0]].toString() : this.title;
                        this.drawTitle(hint, 298, 0, 3);
                    }
                    // The two arrows show that left and right switch the category, and tilt makes
                    // them wobble.
                    this.drawArrow(6, 14, 7, 4, -3);
                    this.drawArrow(96, 14, 7, 4, -4);
                    if (++this.tilt > 4) this.tilt = -3;
                } else if (this.itemCount > -1) {
                    this.drawTradePanel(70, false, this.hitResult, this.cursor);
                }
                this.drawHints(true, true);
                break;
            case -20:
                // While itemCount is not -1 the rest offer is shown. After payment itemCount is -1
                // and animFrame runs from 4 to 32 while the text moves up, and then the menu
                // returns with an alert.
                if (this.itemCount != -1) {
                    this.drawWrappedDialog(this.message, 0, 0);
                    this.panel.drawList(this.infoLines, 0, 44, 80);
                    this.drawHeaderBar(292, 22);
                    this.drawGold(120 + (this.stringWidth("" + this.gold) >> 1), 294);
                } else if (++this.animFrame == 32) {
                    this.state = -10;
                    this.showAlert("\u72b6\u6001\u6062\u590d", 0);
                } else {
                    fillColorRect(3612673, 0, 0, 240, 320);
                    this.drawOutlinedText("\u4e00\u591c\u8fc7\u53bb\u4e86...", 120, 176 - this.animFrame, Graphics.TOP | Graphics.HCENTER, 0, 1);
                }
                break;
            case 10:
                // reduceByRatio shrinks the stripe value each frame from the 240 set by
                // resetRecords. The stripes stay until loading has finished (loadStep -1) and the
                // value is below 30.
                this.animFrame = reduceByRatio(this.animFrame, 8);
                if (this.loadStep != -1 || this.animFrame >= 30) {
                    this.drawStripes(this.animFrame, 20);
                    break;
                }
                this.state = 11;
                return;
            case 11:
                this.drawTiledPanel(this.background, this.background2);
                break;
            case -11:
                // Four frames of a translucent dark layer build up over the last picture before
                // initGame switches screens.
                if (this.animFrame < 4) {
                    this.directGraphics.setARGBColor(0x50333333);
                    gfx.fillRect(0, 0, 240, 320);
                    ++this.animFrame;
                } else {
                    this.initGame();
                }
                break;
            case 127:
                // Pause screen. Only KEY_NUM0 leaves it (see handleKeyPress).
                this.drawBeveledBox(0, 0, 240, 320, 0);
                gfx.setColor(0xFFC300);
                drawStringAt(gfx, "\u6e38\u620f\u6682\u505c", 120, 158, Graphics.BOTTOM | Graphics.HCENTER);
                drawStringAt(gfx, "\u63090\u952e\u7ee7\u7eed\u6e38\u620f", 120, 162, Graphics.TOP | Graphics.HCENTER);
                break;
            case -10:
                this.panel.paint(gfx);
                break;
            case 20: {
                byte position;

                this.drawTiledPanel(this.background, this.background2);

                for (position = 0; position < this.positionTable.length; ++position) {
                    byte unit;
                    if ((unit = this.getUnitId(position)) != -1) {
                        // During enemy selection, targeted units are skipped while cursor2 is 0,
                        // so they blink.
                        if (this.actionState != 10 || !this.matchesTarget(position, this.unitInfo[this.getUnitId(this.actionData[2])][5]) || this.cursor2 != 0) {
                            if (this.actionFlags[1] != 0) {
                                int bandStart;
                                int intensity;
                                int bandSize;
                                byte direction;
                                // Strong actions (actionFlags[1] above 2) draw speed lines over
                                // half the screen, chosen by the side of actionData[3]. Weaker
                                // ones draw a fixed band whose direction depends on the side of
                                // actionData[2].
                                if (this.actionFlags[1] > 2) {
                                    bandStart = this.actionData[3] < 6 ? 120 : 0;
                                    intensity = 240;
                                    bandSize = 120;
                                    direction = this.actionFlags[1];
                                } else {
                                    bandStart = 30;
                                    intensity = 240;
                                    bandSize = 130;
                                    direction = this.actionData[2] < 6 ? (byte) 1 : (byte) 2;
                                }
                                this.animator.draw(gfx, bandStart, intensity, bandSize, direction);
                            }
                            // Poses 6 to 9 belong to the acting unit's attack, drawn by the
                            // animation code below, so the idle drawing covers only poses below 6.
                            if (this.unitInfo[unit][3] < 6) {
                                // lift raises the target by |actionFlags[3]| and narrows its
                                // shadow. With lift 8 the shadow is 20 wide, drawn from x-10.
                                byte lift = (byte) (this.matchesTarget(position, this.actionData[4]) ? abs(this.actionFlags[3]) : 0);
                                // A unit under effect 14 is drawn as skill frame 46 of sheet 0. It
                                // uses frameStep slot unit + 8, so its own animation counter is
                                // left alone.
                                if (this.effects[unit][14] == 0) {
                                    gfx.setColor(0);

                                    // Movement state 3 is the walk back home. The shadow is drawn
                                    // only near the end of the slide, narrowed by the vertical
                                    // offset.
                                    if (this.moveData[unit][0] == 3) {
                                        if (abs(this.moveData[unit][1]) < 10 && this.moveData[unit][2] < 0) {
                                            gfx.fillArc(
                                                    this.positionTable[position][0] - (24 + ((this.moveData[unit][2] < 0 ? this.moveData[unit][2] : (short) 0) >> 1) >> 1),
                                                    this.positionTable[position][1] - 4,
                                                    24 + ((this.moveData[unit][2] < 0 ? this.moveData[unit][2] : (short) 0) >> 1),
                                                    4,
                                                    0,
                                                    360);
                                        }

                                        this.updateUnit(unit, this.positionTable[position][0], this.positionTable[position][1], 0);
                                    } else if (this.unitStats[unit][0] < 1 && unit > 2) {
                                        this.drawAnimFrame(unit, unit - 1, 2, this.positionTable[position][0], this.positionTable[position][1], false, 0);
                                    } else {
                                        // Heroes use sheet 1 with ten poses each, so hero 2 in
                                        // pose 3 plays frame 23. A monster's pose is the frame of
                                        // its own sheet.
                                        gfx.fillArc(
                                                this.positionTable[position][0] - (24 - (lift >> 1) >> 1),
                                                this.positionTable[position][1] - 4,
                                                24 - (lift >> 1),
                                                4,
                                                0,
                                                360);
                                        // A targeted unit is shifted by actionFlags[2]. A pending
                                        // damage number (flags[unit+2] nonzero) adds a ±1 jitter
                                        // by its parity, so the unit shakes each frame.
                                        this.drawAnimFrame(unit, unit < 3 ? 1 : unit - 1, unit < 3 ? this.unitInfo[unit][3] + unit * 10 : this.unitInfo[unit][3], this.positionTable[position][0] + (this.matchesTarget(position, this.actionData[4]) ? this.actionFlags[2] : (byte) 0) + (this.flags[unit + 2] != 0 ? (this.flags[unit + 2] % 2 == 0 ? 1 : -1) : 0), this.positionTable[position][1] + this.actionFlags[0] - lift, true, 0);
                                        short unitX = this.positionTable[position][0];
                                        int barX;
                                        // Units below 3 get one bar from unitInfo[0] and [1],
                                        // scaled to 24 px out of 80 - unitStats[8]. Other units
                                        // add a bar for unitStats[0] against unitStats[2], with
                                        // the same second bar 3 px lower.
                                        if (unit < 3) {
                                            barX = unitX - 15;
                                            this.drawProgressBar(barX, this.positionTable[position][1], 26, 3, ratio(this.unitInfo[unit][0], 24, 80 - this.unitStats[unit][8]), ratio(this.unitInfo[unit][1], 24, 80 - this.unitStats[unit][8]), 0);
                                        } else {
                                            barX = unitX - 15;
                                            this.drawProgressBar(barX, this.positionTable[position][1], 26, 3, ratio(this.unitStats[unit][0], 24, this.unitStats[unit][2]), ratio(this.unitStats[unit][0], 24, this.unitStats[unit][2]), 1);
                                            this.drawProgressBar(barX, this.positionTable[position][1] + 3, 26, 3, ratio(this.unitInfo[unit][0], 24, 80 - this.unitStats[unit][8]), ratio(this.unitInfo[unit][1], 24, 80 - this.unitStats[unit][8]), 0);
                                        }
                                    }
                                } else {
                                    // The effect 14 overlay is mirrored on party-side slots
                                    // (transform 1 below slot 6).
                                    this.drawAnimFrame(unit + 8, 0, 46, this.positionTable[position][0], this.positionTable[position][1] + this.actionFlags[0], true, position < 6 ? 1 : 0);
                                }

                                if (this.unitStats[unit][0] > 0 && this.moveData[unit][0] != 3) {
                                    short unitX = this.positionTable[position][0];
                                    short unitY = this.positionTable[position][1];
                                    byte statusUnit = this.getUnitId(position);
                                    byte count = 0;

                                    // Effects 0 to 13 have icons. 10 and 11 reuse icons 6 and 7,
                                    // and 12 and 13 use icons 10 and 11, so the 12 cropped icons
                                    // cover them all. 14 and 15 have none.
                                    for (byte effectIndex = 15; effectIndex > -1; effectIndex--) {
                                        if (this.effects[statusUnit][effectIndex] > 0) {
                                            if (effectIndex < 14) {
                                                byte icon = effectIndex;

                                                if (effectIndex == 10) {
                                                    icon = 6;
                                                } else if (effectIndex == 11) {
                                                    icon = 7;
                                                } else if (effectIndex >= 12) {
                                                    icon = (byte) (effectIndex - 2);
                                                }

                                                // Icons stack 10 px apart, moving away from the unit.
                                                if (position < 6) {
                                                    this.graphics.drawImage(this.buffIcons[icon], unitX + 15 - count * 10, unitY, Graphics.BOTTOM | Graphics.RIGHT);
                                                } else {
                                                    this.graphics.drawImage(this.buffIcons[icon], unitX - 15 + count * 10, unitY, Graphics.BOTTOM | Graphics.LEFT);
                                                }

                                                ++count;
                                            }

                                            // Timers count down only while gauges run (actionState
                                            // 0), one step per frame for each active effect, so
                                            // effect timers freeze during menus and animations.
                                            if (this.actionState == 0) {
                                                // Effect 2 deals damage every 60 ticks: a tenth of
                                                // unit 0's column 6, for whichever unit carries it.
                                                // A positive change also ends effect 14.
                                                if (effectIndex == 2 && this.effects[statusUnit][effectIndex] % 60 == 0) {
                                                    this.hpChanges[statusUnit] = (short) (this.unitStats[0][6] / 10);
                                                    this.unitStats[statusUnit][0] -= this.hpChanges[statusUnit];
                                                    this.flags[statusUnit + 2] = 1;
                                                    this.clampStats(statusUnit);
                                                    if (this.effects[statusUnit][14] != 0) {
                                                        this.effects[statusUnit][14] = 0;
                                                    }
                                                }

                                                // Effect 15, applied at 240, kills the unit when it
                                                // reaches 30. It is set to 1 so that the decrement
                                                // below ends it at 0.
                                                if (effectIndex == 15 && this.effects[statusUnit][effectIndex] == 30) {
                                                    this.hpChanges[statusUnit] = 9999;
                                                    this.unitStats[statusUnit][0] = 0;
                                                    this.flags[statusUnit + 2] = 1;
                                                    this.effects[statusUnit][effectIndex] = 1;
                                                }

                                                if (this.unitStats[statusUnit][0] < 1) {
                                                    this.resetUnit(statusUnit);
                                                }

                                                this.effects[statusUnit][effectIndex]--;
                                            }
                                        }
                                    }
                                }

                                // A unit charging an action with an id up to 39 (pose 1) shows
                                // skill frame 45 beside it.
                                if (this.unitInfo[unit][5] <= 39 && this.unitInfo[unit][3] == 1) {
                                    this.drawAnimFrame(unit + 8, 0, 45, this.positionTable[position][0] + 5, this.positionTable[position][1] + this.actionFlags[0], true, 0);
                                }
                            }
                        }

                        // The acting unit's animation is driven from the draw loop: it runs for
                        // the actor's slot and for every slot the action targets.
                        if (this.actionState == -1 && (this.matchesTarget(position, this.actionData[4]) || position == this.actionData[2])) {
                            byte actingUnit = this.getUnitId(this.actionData[2]);
                            // Action 0, the basic attack. Movement state 1 slides the actor to the
                            // target, and state 2 plays the attack pose next to it (25 px to the
                            // right for a hero, 30 px to the left otherwise). When that
                            // non-looping animation ends, the hit is applied and the walk home
                            // starts.
                            if (this.actionData[4] == 0 && position == this.actionData[3]) {
                                if (this.moveData[actingUnit][0] == 1) {
                                    this.updateUnit(actingUnit, 120, this.positionTable[this.actionData[3]][1], 2);
                                } else if (this.moveData[actingUnit][0] == 2 && this.drawAnimFrame(actingUnit, actingUnit < 3 ? 1 : actingUnit - 1, actingUnit < 3 ? this.unitInfo[actingUnit][3] + actingUnit * 10 : this.unitInfo[actingUnit][3], this.positionTable[this.actionData[3]][0] + (actingUnit < 3 && this.effects[actingUnit][1] == 0 ? 25 : -30), this.positionTable[this.actionData[3]][1], false, this.effects[actingUnit][1] != 0 ? 1 : 0)) {
                                    this.executeAction(actingUnit);
                                    this.setupRightMove(actingUnit);
                                }
                            } else if (this.actionData[4] != 0 && this.unitInfo[actingUnit][2] != 0) {
                                boolean done;
                                // Past the last pair the script is finished: the index resets and
                                // the action is applied.
                                if (this.actionData[1] > this.extraData[this.actionData[4]].length - 1) {
                                    this.actionData[1] = 0;
                                    done = true;
                                } else {
                                    byte cmd = this.extraData[this.actionData[4]][this.actionData[1]];
                                    byte arg = this.extraData[this.actionData[4]][this.actionData[1] + 1];
                                    // Skill 15 on a position whose unit lacks effect 14 plays command 58
                                    // anchored at that position instead of its own script.
                                    if (this.actionData[4] == 15 && this.effects[this.getUnitId(position)][14] == 0) {
                                        cmd = 58;
                                        arg = 0;
                                    }

                                    // A defeated unit here only animates for revive skills. Otherwise
                                    // done stays false and the index does not move, so the script
                                    // stalls on this pair.
                                    if (this.unitStats[this.getUnitId(position)][0] > 0 || isReviveSkill(this.actionData[4])) {
                                        // An anchor byte of 0 draws at the slot being handled, 1
                                        // at the actor's slot.
                                        short anchorX = arg == 0 ? this.positionTable[position][0] : this.positionTable[this.actionData[2]][0];
                                        int anchorY = (arg == 0 ? this.positionTable[position][1] : this.positionTable[this.actionData[2]][1]) + this.actionFlags[0];
                                        boolean commandDone;
                                        // A command past the end of the animation table completes
                                        // at once.
                                        if (this.frameStep[7] < this.animations[0][cmd].length) {
                                            byte actor = this.getUnitId(this.actionData[2]);
                                            byte val = (byte) this.animations[0][cmd][this.frameStep[7]][1];
                                            short step = this.animations[0][cmd][this.frameStep[7]][0];

                                            while (true) {
                                                // Rows with a step below 6 on the target's
                                                // position apply at once, and the loop moves to the
                                                // next row in the same frame. Step 0 sets the pose,
                                                // capped at 6 for units above 2. Steps 1 to 4 write
                                                // actionFlags[0] to [3], following the index layout
                                                // on the field.
                                                if (position == this.actionData[3] && step < 6) {
                                                    if (step == 0) {
                                                        if (actor > 2 && val >= 6) {
                                                            this.unitInfo[actor][3] = 6;
                                                        } else {
                                                            this.unitInfo[actor][3] = val;
                                                        }

                                                        this.frameStep[actor] = 0;
                                                    } else if (step == 3 && this.isFlagSet(this.getUnitId(this.actionData[3]), 30) && this.flags[0] != -1) {
                                                        this.unitInfo[actor][3] = val != 0 ? (byte) 6 : (byte) 0;
                                                    } else {
                                                        this.actionFlags[step - 1] = val;
                                                    }
                                                } else {
                                                    if (this.moveData[actor][0] != 2 && this.unitInfo[actor][3] >= 6 && this.unitInfo[actor][3] < 10) {
                                                        if (this.moveData[actor][0] != 1) {
                                                            this.setupLeftMove(actor);
                                                        }

                                                        this.updateUnit(actor, 120, this.positionTable[this.actionData[3]][1], 2);
                                                    } else if (this.moveData[actor][0] == 2 && this.unitInfo[actor][3] < 6) {
                                                        this.setupRightMove(actor);
                                                    } else if (this.moveData[actor][0] == 2 || this.moveData[actor][0] == 0) {
                                                        if (position == this.actionData[3] && this.unitInfo[actor][3] >= 6 && this.unitInfo[actor][3] < 10) {
                                                            this.drawAnimFrame(actor, actor < 3 ? 1 : actor - 1, actor < 3 ? this.unitInfo[actor][3] + actor * 10 : this.unitInfo[actor][3], actor < 3 ? anchorX + 25 : anchorX - 30, anchorY, false, 0);
                                                        }

                                                        // Drawing steps run on the acting unit's position
                                                        // when arg is 1. When arg is 0 they run on the
                                                        // target's position, on every position if
                                                        // actions[skill][2] is -1, or on positions other
                                                        // than the acting unit's.
                                                        if (step > 5 && (arg == 1 && position == this.actionData[2] || arg == 0 && (position == this.actionData[3] || this.actions[this.actionData[4]][2] == -1 || position != this.actionData[2]))) {
                                                            this.drawSkillParts(0, anchorX, anchorY, step, position < 6 ? 1 : 0);
                                                        }

                                                        if (position == this.actionData[3]) {
                                                            this.advanceFrameTick(7, 0, cmd);
                                                        }
                                                    }

                                                    commandDone = false;
                                                    break;
                                                }

                                                this.frameTick[7] = 0;
                                                // frameStep[7] is the row cursor into
                                                // animations[0][cmd]. Once it passes the last row it
                                                // resets to 0 and reports the command finished,
                                                // which advances actionData[1] by one pair.
                                                if (++this.frameStep[7] >= this.animations[0][cmd].length) {
                                                    this.frameStep[7] = 0;
                                                    commandDone = true;
                                                    break;
                                                }

                                                step = this.animations[0][cmd][this.frameStep[7]][0];
                                                val = (byte) this.animations[0][cmd][this.frameStep[7]][1];
                                            }
                                        } else {
                                            // A command with no rows finishes immediately, and the
                                            // next pair is tried on the next frame.
                                            this.frameStep[7] = 0;
                                            commandDone = true;
                                        }

                                        if (commandDone) {
                                            this.actionData[1] = (byte) (this.actionData[1] + 2);
                                        }
                                    }

                                    done = false;
                                }

                                // Ending the script brings the actor home if it walked out, then
                                // applies the action. executeAction sets actionState to -2, so
                                // this runs once.
                                if (done) {
                                    if (this.moveData[actingUnit][0] == 2) {
                                        this.setupRightMove(actingUnit);
                                    }

                                    this.executeAction(actingUnit);
                                }
                            }
                        }

                        // Status damage numbers run for 6 frames, moving 2 px per frame up and
                        // away from the field's centre, and the value is cleared after the last
                        // frame.
                        if (this.flags[unit + 2] > 0 && this.flags[unit + 2] < 7) {
                            this.drawDigits(this.panel.icons, "-" + this.hpChanges[unit], this.positionTable[position][0] + (position < 6 ? -1 : 1) * (this.flags[unit + 2] << 1), this.positionTable[position][1] - (this.flags[unit + 2] << 1), 1);
                            if (++this.flags[unit + 2] > 6) {
                                this.hpChanges[unit] = 0;
                            }
                        }
                    }
                }

                // The command panel is hidden while the skill or item list is open, because those
                // lists draw over the same strip.
                if (this.actionState != 3 && this.actionState != 4) {
                    this.drawMenuPanel(this.getUnitId(this.actionData[2]), 70);
                }

                this.drawBattleOverlay();
            }
            break;
            case 21:
                fillColorRect(6108236, 0, 0, 240, 320);
                // Pages 0 to 3 are drawn by paintResult and page 4 by paintRewards.
                if (hitResult != 4) {
                    this.paintResult(gfx);
                } else if (hitResult == 4) {
                    this.paintRewards(gfx);
                }
                break;
            case 22:
                gfx.setColor(0);
                gfx.fillRect(0, 0, 240, this.animFrame);
                gfx.fillRect(0, 320 - this.animFrame, 240, this.animFrame);
                gfx.setColor(0x32D2EF);
                gfx.drawLine(this.fadeLevel, this.animFrame, 240 - this.fadeLevel, this.animFrame);
                gfx.drawLine(this.fadeLevel, 320 - this.animFrame, 240 - this.fadeLevel, 320 - this.animFrame);
                if (this.fadeLevel > 120) {
                    this.drawBeveledBox(62, 111, 116, 80, 0);
                    this.panel.drawList(this.messageLines, 62, 116, -116);
                }
                break;
        }

        // Alerts are drawn on top of every state, after the state's own drawing.
        if (alertTimer != 0) {
            this.updateMessage();
        }
    }

    /**
     * Draws the preview box for the selected shop or recipe equipment: the hero, the hero-switch
     * arrows, and either the stat changes or a can't-equip line.
     */
    private void drawEquipPreview(int list) {
        drawBeveledBox(20, 220, 200, 68, 0);
        panel.drawPanel(graphics, panel.previewHero, 56, 266, 3);
        if (activeCount != 1) {
            drawArrow(26, 248, 7, 4, -3);
            drawArrow(86, 248, 7, 4, -4);
            if (++tilt > 4) {
                tilt = -3;
            }
        }
        // Parity rule for who may equip: (id / 12 % 2 + hero) must be odd. For id 30, 30 / 12 = 2
        // is even, so only hero 1 qualifies.
        if ((shopLists[list][cursor] / 12 % 2 + panel.previewHero) % 2 == 1) {
            byte line = 0;
            int color = 0;
            // Only stats with a nonzero bonus get a line, 18 px apart: a gain in colour 2 with a
            // plus sign, a loss in colour 6.
            for (byte stat = 0; stat < messageLines.length; stat++) {
                if (panel.statBonus[stat] < 0) {
                    color = 6;
                } else if (panel.statBonus[stat] > 0) {
                    color = 2;
                }
                if (panel.statBonus[stat] != 0) {
                    drawOutlinedText(messageLines[stat].toString(), 110, 223 + line * 18, 0, 0, 0);
                    drawOutlinedText((panel.statBonus[stat] > 0 ? "+" : "") + panel.statBonus[stat], 151,
                            223 + line * 18, 0, color, 0);
                    line++;
                }
            }
            return;
        }
        drawOutlinedText("\u65e0\u6cd5\u88c5\u5907", 110, 238, 0, 10, 0);
    }

    /**
     * Right-aligns the amount at x and puts the coin icon to its left.
     */
    public final void drawGold(int x, int y) {
        drawOutlinedText("" + gold, x, y, Graphics.TOP | Graphics.RIGHT, 7, 0);
        // The coin ends 3 pixels left of the gold text.
        graphics.drawImage(screen.moneyIcon, x - stringWidth("" + gold) - 3, y + 1, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Draws up to rows entries from scrollOffset, 20 px apart, with the highlight bar and pointer
     * on the cursor row. Kinds above 1 share icon set 2. markup is passed to getPrice.
     */
    final void drawItemList(int x, int y, int rows, int count, int kind, int source, boolean markup) {
        drawRoundButton(8, y + 4 + 20 * (cursor - scrollOffset), 215, 12, 12, 0);
        drawItemImage(29, y + 2 + 20 * (cursor - scrollOffset), Graphics.TOP | Graphics.RIGHT, 0);
        for (byte row = scrollOffset; row < scrollOffset + rows && row < count; row++) {
            if (source > -1) {
                byte id;
                if (source == 4) {
                    id = row;
                } else {
                    // Source 4 lists ids 0..count-1 directly. Source 5 takes ids from
                    // shopLists[1] and text colors from shopLists[2]. A negative source reads
                    // itemLists entries.
                    id = shopLists[source == 5 ? 1 : source][row];
                }
                int rowY = y + 20 * (row - scrollOffset);
                // Only recipe lists (source 5) colour their names, from shopLists[2]. The -1 set
                // by markBlockedShop shows a recipe whose materials are missing.
                byte color = source == 5 ? shopLists[2][row] : (byte) 0;
                int textX = 30;
                byte icon = iconIndex(id, (byte) kind);
                graphics.drawImage(panel.itemIcons[kind > 1 ? 2 : kind][icon], textX + 8, rowY + 9, Graphics.HCENTER | Graphics.VCENTER);
                drawOutlinedText(itemNames[kind][id].toString(), textX + 23, rowY - 1, 0, color, 0);
                // The price column sits 108 + 10 px to the right of the icon column.
                drawOutlinedText("" + getPrice(id, kind, markup), textX + 108 + 10, rowY, 0, 0, 0);
            } else {
                drawBagEntry(30, y + 20 * (row - scrollOffset), 90, kind, getEntry(kind, row), false);
            }
        }
    }

    /**
     * Draws one bag row: the icon, then the name and count, or the composed equipment name for
     * kind 2. The entry bytes are {id, count} for kinds 0, 1 and 3.
     */
    final void drawBagEntry(int x, int y, int countX, int kind, byte[] entry, boolean greyed) {
        byte icon = iconIndex(entry[0], (byte) kind);
        int color = 0;
        graphics.drawImage(panel.itemIcons[kind > 1 ? 2 : kind][icon], x + 16, y + 9, Graphics.HCENTER | Graphics.VCENTER);
        if (kind == 2) {
            // Equipment entries are {id, quality, gem}, passed as base, suffix and prefix.
            drawEquipName(x + 20, y, entry[2], entry[1], entry[0], greyed);
            return;
        }
        // Outside battle a consumable is greyed unless isAreaSkill accepts its action id (item id
        // + 39, with item 0 passed as 0). In battle only item 0 is greyed.
        if (state != 20 && kind == 0 && !isAreaSkill(entry[0] == 0 ? 0 : entry[0] + 39)
                || state == 20 && kind == 0 && entry[0] == 0) {
            color = -1;
        }
        drawOutlinedText(itemNames[kind][entry[0]].toString(), x + 30, y, 0, color, 0);
        drawOutlinedText("x" + entry[1], x + 30 + countX, y, 0, color, 0);
    }

    /**
     * The colour comes from the two affix bytes unless the row is greyed. For example, prefix 6
     * and suffix 3 give 6 % 4 + 3 % 4 = 5.
     */
    public final void drawEquipName(int x, int y, byte prefix, byte suffix, byte base, boolean greyed) {
        String name = buildEquipName(prefix, suffix, base).toString();
        int textX = x + 18;
        byte color;
        if (greyed) {
            color = -1;
        } else {
            color = (byte) (prefix % 4 + suffix % 4);
        }
        drawOutlinedText(name, textX, y, 0, color, 0);
    }

    /**
     * Builds prefix word, suffix word with its connector, then base name. The connector follows
     * the prefix alone when the suffix is 0. A suffix of -1 yields only the fixed unidentified
     * text.
     */
    public final StringBuffer buildEquipName(int prefix, int suffix, int base) {
        StringBuffer buffer = new StringBuffer();
        if (suffix > -1) {
            if (prefix != 0) {
                buffer.append((Object) itemNames[4][prefix]);
            }
            if (suffix != 0) {
                buffer.append(itemNames[4][suffix] + "\u7684");
            } else if (prefix != 0) {
                buffer.append("\u7684");
            }
            buffer.append((Object) itemNames[2][base]);
        } else {
            buffer.append("\uff08\u672a\u9274\u5b9a\uff09");
        }
        return buffer;
    }

    /**
     * Maps an item id to its icon column: consumables have one icon each, gems share an icon per 4
     * ids, list 3 items all use icon 6, and equipment shares one per 12 ids, so equipment 30 uses
     * icon 2.
     */
    private static byte iconIndex(byte id, byte kind) {
        if (kind == 0) {
            return id;
        }
        if (kind == 1) {
            return (byte) (id / 4);
        }
        if (kind == 3) {
            return 6;
        }
        return (byte) (id / 12);
    }

    /**
     * A rounded plate with the hero face drawn over it, 8 px in.
     */
    public final void drawPortrait(int index, int x, int y, int transform) {
        drawRoundButton(x - 2, y, 65, 19, 20, 1);
        directGraphics.drawImage(icons[index], x + 6, y + 1, 0, transform);
    }

    /**
     * Draws the overlay for the current actionState: banners, hit numbers, the skill and item
     * lists, and target arrows. Cases 3, 4 and 12 also draw the hint icons at the end.
     */
    private void drawBattleOverlay() {
        switch (actionState) {
            case -3:
                if (category == 0) {
                    drawOutlinedText(message, 120, 4, Graphics.TOP | Graphics.HCENTER, 1, 0);
                    return;
                }
                if (category > 0) {
                    panel.drawDialog(message);
                    return;
                }
                return;
            case -2:
                // A nonzero bonusPoints puts the -3 number (an MP change) over the target when it
                // drains and over the actor when it restores.
                if (bonusPoints != 0) {
                    // For action 37 the target's own damage entry, when not -1, replaces
                    // bonusPoints.
                    if (actionData[4] == 37 && hpChanges[getUnitId(actionData[3])] != -1) {
                        bonusPoints = hpChanges[getUnitId(actionData[3])];
                    }
                    if (bonusPoints > 0) {
                        drawHitNumber((short) -3, positionTable[actionData[3]][0], positionTable[actionData[3]][1]);
                    } else {
                        // Non-positive damage is drawn over the actor (slot in actionData[2]),
                        // except for actions 42 and 43, which draw it over the target.
                        byte infoIndex = (byte) (actionData[4] != 42 && actionData[4] != 43 ? 2 : 3);
                        drawHitNumber((short) -3, positionTable[actionData[infoIndex]][0],
                                positionTable[actionData[infoIndex]][1]);
                    }
                }
                for (byte slot = 0; slot < positionTable.length; slot++) {
                    if (getUnitId(slot) != -1 && hpChanges[getUnitId(slot)] != 0) {
                        drawHitNumber(hpChanges[getUnitId(slot)], positionTable[slot][0], positionTable[slot][1]);
                    }
                }
                return;
            case 0:
                return;
            case 1:
                return;
            case 2:
                return;
            // Skill grid: two columns 105 px apart and rows 20 px apart, with two list entries per
            // row, so row = index >> 1 and column = index % 2.
            case 3:
                {
                    fillColorRect(6108236, 0, 250, 240, 70);
                    drawColorLine(0, 0, 250, 240, 250);
                    drawBeveledBox(2, 252, 236, 65, -2);
                    drawItemImage(25 + 105 * (cursor % 2), 257 + 20 * (cursor - scrollOffset >> 1), Graphics.TOP | Graphics.RIGHT, 0);
                    // The bar's maximum is the last skill index, skillLists[u][1] - 2.
                    drawVerticalBar(226, 257, 50, (short) cursor, skillLists[getUnitId(actionData[2])][1] - 2);
                    // skillLists[u][1] is one more than the spell count. Spell i sits at index 2(i+1),
                    // with its level in the next byte. Two spells share each row, split by row %
                    // 2.
                    for (byte row = scrollOffset; row < scrollOffset + 6 && row < skillLists[getUnitId(actionData[2])][1] - 1; row++) {
                        byte spell;
                        byte color;
                        // Spells equal to actionData[6] or [7] are greyed out.
                        if ((spell = skillLists[getUnitId(actionData[2])][row + 1 << 1]) != actionData[6] && spell != actionData[7]) {
                            color = (byte) (row == cursor ? 8 : 0);
                        } else {
                            color = -1;
                        }
                        byte level = skillLists[getUnitId(actionData[2])][(row + 1 << 1) + 1];
                        drawOutlinedText(nameTexts[2][spell].toString() + level + "\u7ea7",
                                25 + 105 * (row % 2), 253 + 20 * (row - scrollOffset >> 1), 0, color, 0);
                    }
                    byte selectedLevel = skillLists[getUnitId(actionData[2])][(cursor + 1 << 1) + 1];
                    drawHeaderBar(228, 22);
                    byte selectedSpell = skillLists[getUnitId(actionData[2])][cursor + 1 << 1];
                    // MP cost = base + level × step. For example, base 5, step 2 and level 3 cost
                    // 11.
                    drawOutlinedText("\u9b54\u6cd5\uff1a"
                            + (actions[selectedSpell][3] + selectedLevel * actions[selectedSpell][4]),
                            15, 230, 0, 0, 0);
                    String itemName = "\u65e0";
                    // An action with an item cost names that item, otherwise the fixed none text
                    // is shown.
                    if (actions[selectedSpell][0] != -1) {
                        itemName = itemNames[0][actions[selectedSpell][0]].toString();
                    }
                    drawOutlinedText("\u9053\u5177\uff1a" + itemName, 95, 230, 0, 0, 0);
                    drawTitle(detailLines[selectedSpell].toString(), 4, 0, 3);
                    break;
                }
            case 4:
                drawBeveledBox(2, 252, 236, 67, -2);
                // Item list: three rows of bag list 0, with the command row repeated below it.
                drawVerticalBar(226, 258, 50, (short) cursor, itemLists[0].size() - 1);
                if (itemLists[0].size() > 0) {
                    drawItemList(30, 255, 3, itemLists[0].size(), 0, -1, false);
                    drawTitle(detailLines[getEntry(0, cursor)[0]].toString(), 4, 0, 3);
                }
                drawHeaderBar(228, 22);
                for (byte button = 0; button < messageLines.length; button++) {
                    drawOutlinedText(messageLines[button].toString(), 24 + button * 55, 230, 0, hitResult == button ? 8 : 0, 0);
                }
                drawItemImage(21 + 55 * hitResult, 234, Graphics.TOP | Graphics.RIGHT, 1);
                break;
            // Enemy targeting: the title names the target monster, and arrows mark enemy slots 10
            // to 6 that are alive and fit the action's target kind.
            case 10:
                {
                    String title;
                    if (battleMode == 1) {
                        // battleMode 1 shows the name at index 11 plus the level at index 9;
                        // otherwise index 10 is used.
                        title = nameTexts[1][actionScripts[monsterIds[getUnitId(actionData[3]) - 3]][11]].toString()
                                + "  \u7b49\u7ea7" + actionScripts[monsterIds[getUnitId(actionData[3]) - 3]][9];
                    } else {
                        title = nameTexts[1][actionScripts[monsterIds[getUnitId(actionData[3]) - 3]][10]].toString();
                    }
                    drawOutlinedText(title, 120, 4, Graphics.TOP | Graphics.HCENTER, 0, 0);
                    for (byte slot = 10; slot >= 6; slot--) {
                        if (getUnitId(slot) != -1 && unitStats[getUnitId(slot)][0] >= 1) {
                            drawSelectArrow(positionTable[slot][0] + 20, positionTable[slot][1] - 15, slot);
                        }
                    }
                    drawHints(false, true);
                    return;
                }
            // Ally targeting covers party slots 5 to 0. Heroes are marked even when defeated, so
            // revives can reach them. Monsters there only while alive.
            case 12:
                for (byte slot = 5; slot > -1; slot--) {
                    if (getUnitId(slot) != -1 && (getUnitId(slot) <= 2 || unitStats[getUnitId(slot)][0] >= 1)) {
                        drawSelectArrow(positionTable[slot][0] - 20, positionTable[slot][1] - 5, slot);
                    }
                }
                break;
            default:
                return;
        }
        drawHints(false, true);
    }

    /**
     * True when no unit id in [from, to) is alive. A hero whose bit is clear in activeMask[2]
     * counts as absent even with HP left.
     */
    private boolean isRangeClear(int from, int to) {
        for (byte unit = (byte) from; unit < to; unit++) {
            if ((unit >= 3 || (activeMask[2] & 1 << unit) != 0) && unitStats[unit][0] > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Steps one unit's gauge and returns true when the unit starts its turn, which tells
     * updateBattle to stop stepping units this tick.
     */
    private boolean stepUnitAction(byte slot, byte unit) {
        // The gauge moves one step per call toward unitInfo[unit][1], but only while
        // effects[unit][3] is even. An odd value freezes it and the method returns false.
        if (unitInfo[unit][0] != unitInfo[unit][1] && effects[unit][3] % 2 == 0) {
            if (unitInfo[unit][0] > unitInfo[unit][1]) {
                unitInfo[unit][0]--;
            } else {
                unitInfo[unit][0]++;
            }
        } else if (unitInfo[unit][0] == unitInfo[unit][1]) {
            // The gauge has arrived, so this unit acts. A charge state of 1 means an action chosen
            // earlier has finished charging and is released now with its stored target and level.
            actionData[2] = slot;
            if (unitInfo[unit][2] == 1) {
                actionData[3] = unitInfo[unit][4];
                // The chosen target is gone: pick another living one on the same side
                while (getUnitId(actionData[3]) == -1 || unitStats[getUnitId(actionData[3])][0] < 1) {
                    actionData[3] = (byte) (randomIndex(actionData[3] < 6 ? 6 : 5) + (actionData[3] < 6 ? 0 : 6));
                }
                actionData[4] = unitInfo[unit][5];
                actionData[5] = unitInfo[unit][6];
                // Mode 0 shows the name banner first; phase -3 then hands over to the animation.
                performAction(actionData[4], 0, 0);
                return true;
            }
            // The unit's gauge is full. Party members (ids 0..2) get the command menu unless
            // status 0 or 14 skips the turn; enemies move to actionState 1.
            if (unit < 3) {
                actionState = 2;
                hitResult = 0;
                if (effects[unit][0] == 0 && effects[unit][14] == 0) {
                    // Effect 1 makes a hero attack a random living slot anywhere on the field
                    // (range 11) without the menu. Effect 16 makes it attack a party-side slot
                    // while some other hero is down, and otherwise skips the turn.
                    if (effects[unit][1] != 0) {
                        actionState = -1;
                        pickRandomUnit(11, 0, 0);
                    } else if (effects[unit][16] != 0) {
                        if (findFreeSlot(unit, true) == -1) {
                            actionState = 0;
                            unitInfo[unit][0] = 0;
                        } else {
                            actionState = -1;
                            pickRandomUnit(6, 0, 0);
                        }
                    }
                } else {
                    actionState = 0;
                    unitInfo[unit][0] = 0;
                }
                // Some chapter stages open dialogue the first time a hero's menu comes up. Mode 2
                // or 4 then becomes formationB, so it does not repeat.
                if (chapter == 1 && formationB == 1) {
                    performAction(0, 2, 1);
                } else if (chapter == 1 && formationB == 3) {
                    performAction(0, 4, 1);
                } else if (chapter == 2 && formationB == 1) {
                    performAction(0, 2, 0);
                }
            } else {
                actionState = 1;
            }
            return true;
        }
        return false;
    }

    /**
     * Opens the message phase -3 for an action banner (mode 0), boss speech (mode -1) or scripted
     * dialogue (mode above 0). category keeps the mode so the -3 handlers know whether to time out
     * or wait for keys.
     */
    private void performAction(int actionId, int mode, int speaker) {
        if (mode == 0) {
            byte nameIndex;
            if (getUnitId(actionData[2]) < 3) {
                nameIndex = getUnitId(actionData[2]);
            } else {
                nameIndex = actionScripts[monsterIds[getUnitId(actionData[2]) - 3]][battleMode == 1 ? 11 : 10];
            }
            // Heroes are named from nameTexts[0] by id, monsters from nameTexts[1] through script
            // column 11 (battleMode 1) or 10.
            message = nameTexts[getUnitId(actionData[2]) < 3 ? 0 : 1][nameIndex] + "\u4f7f\u7528\u4e86";
            // Ids below 40 are skills from nameTexts[2]; 40 and up are items, so 42 names
            // itemNames[0][3].
            if (actionId < 40) {
                message = message + nameTexts[2][actionId].toString();
            } else {
                message = message + itemNames[0][actionId - 39].toString();
            }
        } else if (mode == -1) {
            // Boss speech treats the actor as an enemy, since its id minus 3 indexes monsterIds.
            // Mode becomes 1 so the text shows as a dialog.
            mode = 1;
            panel.portraitShown = -1;
            message = nameTexts[getUnitId(actionData[2]) < 3 ? 0 : 1][actionScripts[monsterIds[getUnitId(actionData[2]) - 3]][battleMode == 1 ? 11 : 10]].toString();
            // The speech file is wrapped to 175 px lines, which the dialogue then pages through
            // two at a time.
            StringBuffer buffer = readString(loadResource("data/other/bosay" + actionId + ".t", -1));
            panel.textLines = wrapText(buffer.toString(), 175);
            panel.scroll = 0;
            // The current actionState is kept so play can resume after the message actionState -3.
            returnPhase = actionState;
        } else if (mode > 0) {
            panel.portraitShown = 0;
            message = nameTexts[0][speaker].toString();
            panel.setItem(ItemMenu.rowOf(speaker));
            StringBuffer buffer = readString(loadResource("data/other/battle" + chapter + formationB + ".t", -1));
            panel.textLines = wrapText(buffer.toString(), 175);
            // Overwriting formationB with the mode makes each scripted battle dialogue fire only once.
            // Chapter 1 stage 1 becomes stage 2, so the check in stepUnitAction no longer matches.
            // The file name above was already built from the old stage, e.g. "battle11.t".
            formationB = (byte) mode;
            panel.scroll = 0;
            returnPhase = actionState;
        }
        // animFrame restarts so the banner's 12-tick timeout counts from now.
        animFrame = 0;
        category = (byte) mode;
        actionState = -3;
    }

    /**
     * For a revive action it aims at the first defeated hero and returns false. It returns true,
     * after an alert, when every hero is alive, and the caller then drops the choice.
     */
    private boolean tryRevive(int action) {
        if (isReviveSkill(action)) {
            byte member = 0;
            while (unitStats[member][0] >= 1 && ++member < 3) {}
            if (member == 3) {
                showAlert("\u6ca1\u6709\u9700\u8981\u590d\u6d3b\u7684\u5bf9\u8c61\u3002", 0);
                return true;
            }
            actionData[3] = findUnitSlot(member, true);
        }
        return false;
    }

    /**
     * Actions 14, 34, 35 and 47 revive. The ally-target cursor visits only defeated heroes for
     * them.
     */
    private static boolean isReviveSkill(int action) {
        if (action != 14 && action != 47 && action != 35 && action != 34) {
            return false;
        }
        return true;
    }

    private void chooseTarget(int action) {
        // Action 0 and skills whose kind is 2 target the enemy side (actionState 10). Everything else
        // targets the party side (actionState 12) and defaults to the actor itself. Revive skills keep
        // the slot tryRevive already chose.
        if (action != 0 && abs(actions[action][2]) != 2) {
            actionState = 12;
            if (!isReviveSkill(action)) {
                actionData[3] = actionData[2];
            }
            return;
        }
        actionState = 10;
        // The previous enemy target is reused while it lives, so repeated attacks keep aiming at
        // the same monster.
        if (getUnitId(actionData[8]) != -1 && unitStats[getUnitId(actionData[8])][0] >= 1) {
            actionData[3] = actionData[8];
            return;
        }
        // Slots 6..10 are searched at random until a living one is found, so at least one must be
        // alive. The pick is remembered in actionData[8] for the next turn.
        do {
            actionData[3] = (byte) (randomIndex(5) + 6);
        } while (getUnitId(actionData[3]) == -1 || unitStats[getUnitId(actionData[3])][0] < 1);
        actionData[8] = actionData[3];
    }

    /**
     * Backs out of target selection to the list the action came from, using the command row in
     * hitResult: 0 gives the command menu, 1 the skill list, anything else the item list.
     */
    private void selectPhaseByMenu() {
        if (hitResult == 0) {
            actionState = 2;
            return;
        }
        if (hitResult == 1) {
            actionState = 3;
            return;
        }
        actionState = 4;
    }

    /**
     * Range 6 limits the draw to party-side slots 0 to 5, and 11 allows the whole field. It
     * repeats until a living slot other than the actor is drawn, so at least one must exist or it
     * loops forever.
     */
    private void pickRandomUnit(int range, int action, int param) {
        byte target;
        do {
            target = (byte) randomIndex(range);
        } while (getUnitId(target) == -1 || unitStats[getUnitId(target)][0] < 1 || target == actionData[2]);
        assignAction(target, action, param);
    }

    /**
     * Stores the choice in actionData for the immediate path and in unitInfo, so that a charged
     * action can be replayed by stepUnitAction when the gauge finishes. frameStep and movement
     * restart for the new animation.
     */
    private void assignAction(byte target, int action, int param) {
        byte unit = getUnitId(actionData[2]);
        byte[] unitAction = unitInfo[unit];
        actionData[3] = target;
        unitAction[4] = target;
        actionData[4] = unitInfo[unit][5] = (byte) action;
        actionData[5] = unitInfo[unit][6] = (byte) param;
        frameStep[unit] = 0;
        moveData[unit][0] = 0;
        // Actions with actions[action][1] >= 1 are charged first, unless status 9 is set. A
        // non-zero immediate action clears status 9, so the flag skips the charge only once.
        if (actions[action][1] >= 1 && effects[unit][9] == 0) {
            actionState = 0;
            unitInfo[unit][2] = 1;
            unitInfo[unit][3] = 1;
        } else {
            performAction(action, 0, 0);
            unitInfo[unit][2] = 2;
            // A basic attack starts at once: pose 6 and the slide toward the target.
            if (action == 0) {
                unitInfo[unit][3] = 6;
                actionState = -1;
                setupLeftMove(unit);
            } else {
                // Items (ids above 39) use pose 1. The one-time skip granted by effect 9 is used
                // up here.
                if (action > 39) {
                    unitInfo[unit][3] = 1;
                }
                effects[unit][9] = 0;
            }
        }
        chargeActionGauge(unit, (byte) action);
    }

    /**
     * Resets the gauge to full length (80 - speed) and takes the action's cost from it. A charged
     * action lowers the target, so the gauge drains for cost ticks before it fires. An instant
     * action lowers the gauge itself, so the next turn comes cost ticks later.
     */
    private void chargeActionGauge(byte unit, byte action) {
        unitInfo[unit][0] = unitInfo[unit][1] = (byte) (80 - unitStats[unit][8]);
        // Status flag 26 cuts the cost of skills (ids 1..39) to 90%
        byte cost = (byte) (ratio(abs(actions[action][1]), unitInfo[unit][1], 100)
                * (isFlagSet(unit, 26) && action > 0 && action < 40 ? 90 : 100) / 100);
        // The same test as in assignAction decides which of the two values carries the cost.
        if (actions[action][1] >= 1 && effects[unit][9] == 0) {
            unitInfo[unit][1] -= cost;
            return;
        }
        unitInfo[unit][0] -= cost;
    }

    /**
     * Draws the bottom strip: the three hero panels with HP and MP bars, plus the command row when
     * a hero's menu is open.
     */
    private void drawMenuPanel(byte activeUnit, int onPlayer) {
        fillColorRect(6108236, 0, 250, 240, 70);
        drawColorLine(0, 0, 250, 240, 250);
        if (actionState != 2) {
            // Outside actionState 2 activeUnit is forced to 3, hiding the highlight and the menu.
            activeUnit = 3;
        }
        if (activeUnit < 3) {
            // The active hero's frame alternates between two styles every two frames.
            drawBeveledBox(4 + activeUnit * 78, 252, 72, 67, ++blinkTimer % 4 < 2 ? -2 : -3);
            drawHeaderBar(228, 22);
            for (byte button = 0; button < messageLines.length; button++) {
                drawOutlinedText(messageLines[button].toString(), 24 + button * 55, 230, 0, hitResult == button ? 8 : 0, 0);
            }
            drawItemImage(21 + 55 * hitResult, 235, Graphics.TOP | Graphics.RIGHT, 0);
        }
        for (byte member = 0; member < 3; member++) {
            if ((activeMask[2] & 1 << member) != 0) {
                directGraphics.drawImage(icons[member], 12 + member * 80, 258, 0, this.manipulations[4]);
                int gaugeY = 273;
                int gaugeX = 10 + member * 78;
                drawSlotStats(gaugeX, gaugeY, 58, 5, member, 1);
                drawSlotStats(gaugeX, gaugeY + 20, 58, 5, member, 2);
                // Effect 15's timer is shown in seconds (60 ticks each), and its colour flips
                // every frame.
                if (effects[member][15] != 0) {
                    drawOutlinedText("" + effects[member][15] / 60, 34 + member * 78, 254, 0,
                            effects[member][15] % 2 == 0 ? 1 : 0, 1);
                }
            }
        }
    }

    /**
     * stat 1 and 2 read unitStats as current at stat-1 and max at stat+1 (1 gives 0/2, 2 gives
     * 1/3); any other stat reads experience, which has only 3 rows, so unit must then be below
     * 3. Stat 0 would index -1.
     */
    final void drawSlotStats(int x, int y, int width, int height, int unit, int stat) {
        short current;
        short max;
        if (stat < 3) {
            current = this.unitStats[unit][stat - 1];
            max = this.unitStats[unit][stat + 1];
        } else {
            current = this.experience[unit][0];
            max = this.experience[unit][1];
        }
        // The bar fill is the value scaled to the bar's inner width, width - 2.
        byte filled = ratio(current, width - 2, max);
        drawProgressBar(x, y + 18 - 6, width, height, filled, filled, stat);
        drawOutlinedText(new StringBuffer().append(current).append("/").append(max).toString(), x + (width >> 1), y + 3, Graphics.TOP | Graphics.HCENTER, 0, 0);
    }

    /**
     * percent is in tenths: with a maximum of 250 and percent 4 the limit is 100, so 99 HP is
     * below it.
     */
    private boolean isHpBelow(byte unit, int percent) {
        return this.unitStats[unit][0] < this.unitStats[unit][2] * percent / 10;
    }

    /**
     * The same tenths rule for MP, column 1 against column 3.
     */
    private boolean isEnergyBelow(byte unit, int percent) {
        return this.unitStats[unit][1] < this.unitStats[unit][3] * percent / 10;
    }

    /**
     * Returns the hero whose gauge has least left to run, gauge target minus value. Absent or
     * defeated heroes count as 127. Hero 0 beats hero 1 on a tie and hero 2 is kept only when
     * strictly lower. If none qualify, the result is 0.
     */
    private byte pickLowestGap() {
        byte best = (byte) ((((this.activeMask[2] & (1 << 0)) != 0 && this.unitStats[0][0] > 0) ? (this.unitInfo[0][1] - this.unitInfo[0][0]) : 127) > (((this.activeMask[2] & (1 << 1)) != 0 && this.unitStats[1][0] > 0) ? (this.unitInfo[1][1] - this.unitInfo[1][0]) : 127) ? 1 : 0);
        if ((((this.activeMask[2] & (1 << best)) != 0 && this.unitStats[best][0] > 0) ? (this.unitInfo[best][1] - this.unitInfo[best][0]) : 127) > (((this.activeMask[2] & (1 << 2)) != 0 && this.unitStats[2][0] > 0) ? (this.unitInfo[2][1] - this.unitInfo[2][0]) : 127)) best = 2;
        return best;
    }

    /**
     * Returns the living, present hero with the least HP, with others counted as 10000. Hero 1
     * wins a tie with hero 0 and hero 2 wins any tie, so when all three are out it returns 2.
     */
    private byte pickLowestHp() {
        byte best = (byte) ((((this.activeMask[2] & (1 << 0)) != 0 && this.unitStats[0][0] > 0) ? this.unitStats[0][0] : 10000) < (((this.activeMask[2] & (1 << 1)) != 0 && this.unitStats[1][0] > 0) ? this.unitStats[1][0] : 10000) ? 0 : 1);
        if ((((this.activeMask[2] & (1 << best)) != 0 && this.unitStats[best][0] > 0) ? this.unitStats[best][0] : 10000) >= (((this.activeMask[2] & (1 << 2)) != 0 && this.unitStats[2][0] > 0) ? this.unitStats[2][0] : 10000)) best = 2;
        return best;
    }

    private boolean hasEffect(byte unit, int effect) {
        return this.effects[unit][effect] != 0;
    }

    /**
     * True for effect 14 or any of effects 0, 1, 3 and 4. Effect 2 is not counted.
     */
    private boolean hasAnyEffect(int unit) {
        if (this.effects[unit][14] != 0) return true;
        for (byte i = 0; i < 5; i = (byte) (i + 1)) if (i != 2 && this.effects[unit][i] != 0) return true;
        return false;
    }

    /**
     * Looks only at heroes 0 to 2 and returns the first that carries the effect.
     */
    private byte findFirstWithEffect(int effect) {
        for (byte i = 0; i < 3; i = (byte) (i + 1)) if (hasEffect(i, effect)) return i;
        return -1;
    }

    /**
     * Returns the first unit other than exclude whose HP is below 1: heroes 0 to 2 from the start,
     * otherwise monster ids 3 to slotCount - 1.
     */
    private byte findFreeSlot(byte exclude, boolean fromStart) {
        byte i = fromStart ? (byte) 0 : (byte) 3;
        while (i < (fromStart ? (byte) 3 : this.slotCount)) {
            if (i != exclude && this.unitStats[i][0] < 1) return i;
            i = (byte) (i + 1);
        }
        return -1;
    }

    /**
     * Returns the first hero standing on the party side, alive and charging an action (charge
     * state 1). The result is a hero id, not a slot.
     */
    private byte findUnitNeedingAid() {
        for (byte i = 0; i < 3; ) {
            byte slot;
            if ((slot = findUnitSlot(i, true)) != -1 && getUnitId(slot) != -1 && this.unitStats[getUnitId(slot)][0] >= 1 && this.unitInfo[getUnitId(slot)][2] == 1) return i;
            i = (byte) (i + 1);
        }
        return -1;
    }

    /**
     * With fromStart, the first hero at or above the percent. Otherwise the first monster below
     * it. Both use isHpBelow's tenths.
     */
    private byte findSlotByHp(int percent, boolean fromStart) {
        byte i = fromStart ? (byte) 0 : (byte) 3;
        while (i < (fromStart ? (byte) 3 : this.slotCount)) {
            if (fromStart && !isHpBelow(i, percent)) return i;
            if (!fromStart && isHpBelow(i, percent)) return i;
            i = (byte) (i + 1);
        }
        return -1;
    }

    /**
     * Counts heroes with HP above 0, whether or not activeMask includes them.
     */
    private byte countAliveUnits() {
        byte count = 0;
        for (byte i = 0; i < 3; i = (byte) (i + 1)) if (this.unitStats[i][0] > 0) count = (byte) (count + 1);
        return count;
    }

    /**
     * Applies one action from attacker to target, both unit ids. Results go to hpChanges in its
     * encoding, to bonusPoints for MP, and to effect timers stored negative until phase -2 starts
     * them.
     */
    public final void applySkill(byte attacker, byte target, byte skill, byte power) {
        if (skill <= 39 && skill != 2 && skill != 14 && skill != 17 && skill != 18 && skill != 19 && skill != 21 && skill != 24 && skill != 26 && skill != 27 && skill != 12 && skill != 34 && skill != 35) {
            // hit roll: a miss marks the target with -1 and skips the effect
            byte hitChance;
            // Effect 0 on the target makes the hit sure. Otherwise the chance is 95, plus 10 with
            // the attacker's flag 10, minus 10 with the target's flag 9, minus a quarter of a hero
            // target's column 9. Column 9 at 20 gives 90.
            if (hasEffect(target, 0)) {
                hitChance = 100;
            } else {
                byte evasion = (byte) (target < 3 ? this.unitStats[target][9] : (short) 0);
                hitChance = (byte) ((byte) (isFlagSet(target, 9) ? -10 : 0) + 95 + (byte) (isFlagSet(attacker, 10) ? 10 : 0) - (evasion >> 2));
            }
            if (hitChance < randomIndex(100)) {
                // -1 in hpChanges marks a miss.
                this.hpChanges[target] = -1;
                return;
            }
        }
        switch (skill) {
            case 0:
            case 1:
            case 4:
            case 6:
            case 7:
            case 8:
                this.hpChanges[target] = calculateSkillDamage(attacker, target, skill, power);
                if (skill == 1) {
                    // Skill 1 adds effect 3 with chance base + power × step. Base 20, step 5 and
                    // power 2 give 30 percent. Flag 17 while charging, flag 20 or a monster's
                    // column 14 blocks it.
                    byte chance = (byte) (this.actions[skill][5] + power * this.actions[skill][6]);
                    if (!((isFlagSet(target, 17) && this.unitInfo[target][2] == 1) || isFlagSet(target, 20) || (target >= 3 && this.actionScripts[this.monsterIds[target - 3]][14] == 1)) && randomIndex(100) < chance) {
                        // Effects 3 and 8 exclude each other: setting 3 clears 8, and skills 19
                        // and 44 do the reverse.
                        this.effects[target][3] = -120;
                        this.effects[target][8] = 0;
                    }
                } else if (skill == 6) {
                    byte chance = (byte) (this.actions[skill][5] + power * this.actions[skill][6]);
                    // Part of the damage dealt comes back to the attacker as a negative HP change, at
                    // least -10: with 80 damage and chance 25 it is -20, with 20 damage it is
                    // raised to -10.
                    this.hpChanges[attacker] = (short) (this.hpChanges[attacker] - (this.hpChanges[target] * chance / 100));
                    if (this.hpChanges[attacker] > -10) this.hpChanges[attacker] = -10;
                }
                break;
            case 2:
            case 21:
            case 24:
                this.hpChanges[target] = calcHeal(attacker, skill, power);
                break;
            case 3:
                this.hpChanges[target] = calculateSkillDamage(attacker, target, skill, power);
                // Skill 3 hits fully only the chosen target. Others take chance percent, so 80
                // damage at 50 percent becomes 40.
                if (target != getUnitId(this.actionData[3])) {
                    byte chance = (byte) (this.actions[skill][5] + power * this.actions[skill][6]);
                    this.hpChanges[target] = (short) (this.hpChanges[target] * chance / 100);
                }
                break;
            case 5:
                // Effect 4 stores its level in entry 17, which calculateSkillDamage later reads to
                // weaken this unit's attacks.
                if (!(isFlagSet(target, 17) && this.unitInfo[target][2] == 1)) {
                    this.effects[target][4] = -120;
                    this.effects[target][17] = (short) power;
                }
                break;
            case 9:
                this.hpChanges[target] = calculateSkillDamage(attacker, target, skill, power);
                if (!((isFlagSet(target, 17) && this.unitInfo[target][2] == 1) || isFlagSet(target, 20) || (target >= 3 && this.actionScripts[this.monsterIds[target - 3]][14] == 1))) {
                    this.effects[target][3] = -120;
                    this.effects[target][8] = 0;
                }
                break;
            case 10:
            case 53:
                // Skills 10 and 53 empty the target's gauge and cancel any charge, so its turn
                // starts over.
                this.unitInfo[target][0] = 0;
                resetUnitTimer(target);
                this.unitInfo[target][3] = (byte) 0;
                break;
            case 11:
            case 13:
            case 20:
                this.hpChanges[target] = calculateBasicDamage(attacker, target, skill, power);
                // Effect 2 is blocked by flag 17 while charging, by flag 18 or by effect 13.
                if (!((isFlagSet(target, 17) && this.unitInfo[target][2] == 1) || isFlagSet(target, 18) || hasEffect(target, 13))) {
                    this.effects[target][2] = -120;
                }
                break;
            case 12:
            case 48:
                for (byte i = 5; i > -1; i = (byte) (i - 1)) this.effects[target][i] = 0;
                this.effects[target][14] = 0;
                break;
            case 14:
                // Skill 14 heals only a defeated target, and a living one shows the failure mark
                // -4. Either way its gauge is reset.
                if (this.unitStats[target][0] < 1) {
                    this.hpChanges[target] = calcHeal(attacker, skill, power);
                } else {
                    this.hpChanges[target] = -4;
                }
                if (this.unitInfo != null) {
                    resetUnitTimer(target);
                    this.unitInfo[target][3] = (byte) 0;
                }
                break;
            case 15:
                // On a target under effect 14, skill 15 kills outright 20 times in 100, or 90 with
                // the attacker's flag 23. The 9999 is capped by clampStats.
                if (hasEffect(target, 14) && randomIndex(100) < (isFlagSet(attacker, 23) ? 90 : 20)) {
                    this.hpChanges[target] = (short) 9999;
                } else {
                    this.hpChanges[target] = calculateBasicDamage(attacker, target, skill, power);
                }
                if (!((isFlagSet(target, 17) && this.unitInfo[target][2] == 1) || isFlagSet(target, 18) || hasEffect(target, 13))) {
                    this.effects[target][2] = -120;
                }
                break;
            case 16:
                if ((isFlagSet(target, 17) && this.unitInfo[target][2] == 1) || isFlagSet(target, 22) || (target >= 3 && this.actionScripts[this.monsterIds[target - 3]][15] == 1)) {
                    this.hpChanges[target] = -2;
                } else {
                    // Effect 5 lasts 120 ticks, or only 5 on monsters of type 5. While it is set
                    // the hero's skill command shows an alert instead of opening.
                    this.effects[target][5] = (short) (target >= 3 && this.actionScripts[this.monsterIds[target - 3]][8] == 5 ? -5 : -120);
                    resetUnitTimer(target);
                    this.unitInfo[target][3] = (byte) 0;
                }
                break;
            case 17:
                // Effects 12 and 13 exclude each other. Skill 17 sets 13 with its level in 19, and
                // skill 27 sets 12 with its level in 18.
                this.effects[target][12] = (short) 0;
                this.effects[target][13] = (short) -240;
                this.effects[target][19] = (short) power;
                this.effects[target][2] = (short) 0;
                break;
            case 18:
                this.effects[target][7] = (short) -240;
                break;
            case 19:
            case 44:
                this.effects[target][8] = (short) -120;
                this.effects[target][3] = (short) 0;
                break;
            case 22:
            case 25:
                this.hpChanges[target] = calculateBasicDamage(attacker, target, skill, power);
                // After the damage, a 20 percent roll adds effect 0 and resets the gauge, unless
                // flag 17 while charging, flag 18, the monster's column 12 or effect 12 blocks it.
                if (((isFlagSet(target, 17) && this.unitInfo[target][2] == 1) || isFlagSet(target, 18) || (target >= 3 && this.actionScripts[this.monsterIds[target - 3]][12] == 1) || hasEffect(target, 12)) || randomIndex(100) >= 20) break;
                this.effects[target][0] = -120;
                this.effects[target][2] = 0;
                resetUnitTimer(target);
                this.unitInfo[target][3] = (byte) 0;
                break;
            case 23:
                if ((isFlagSet(target, 17) && this.unitInfo[target][2] == 1) || isFlagSet(target, 19) || (target >= 3 && this.actionScripts[this.monsterIds[target - 3]][16] == 1)) {
                    this.hpChanges[target] = -2;
                } else {
                    this.effects[target][14] = -120;
                    this.unitInfo[target][3] = (byte) 0;
                    // Effect 14 comes with a change of minus the maximum, which phase -2 adds to
                    // HP. Only positive changes end effect 14, so this one leaves it set.
                    this.hpChanges[target] = (short) (-this.unitStats[target][2]);
                    resetUnitTimer(target);
                }
                break;
            case 26:
                this.effects[target][6] = (short) -240;
                break;
            case 27:
                this.effects[target][13] = (short) 0;
                this.effects[target][12] = (short) -240;
                this.effects[target][18] = (short) power;
                this.effects[target][0] = (short) 0;
                break;
            case 28:
                this.hpChanges[target] = calculateBasicDamage(attacker, target, skill, power);
                if ((isFlagSet(target, 17) && this.unitInfo[target][2] == 1) || isFlagSet(target, 18) || (target >= 3 && this.actionScripts[this.monsterIds[target - 3]][12] == 1) || hasEffect(target, 12)) break;
                this.effects[target][0] = -120;
                this.effects[target][2] = 0;
                resetUnitTimer(target);
                this.unitInfo[target][3] = (byte) 0;
                break;
            case 29:
                for (byte i = 13; i > 5; i = (byte) (i - 1)) this.effects[target][i] = 0;
                break;
            case 30:
                this.hpChanges[target] = (short) (this.unitStats[target][0] >> 1);
                // The target gets half its current HP as its value and the attacker's HP change falls
                // by the same amount.
                this.hpChanges[attacker] = (short) (this.hpChanges[attacker] - (this.unitStats[target][0] >> 1));
                break;
            case 31:
                if ((isFlagSet(target, 17) && this.unitInfo[target][2] == 1) || isFlagSet(target, 21) || (target >= 3 && this.actionScripts[this.monsterIds[target - 3]][13] == 1)) {
                    this.hpChanges[target] = -2;
                } else {
                    this.effects[target][1] = -120;
                    resetUnitTimer(target);
                    this.unitInfo[target][3] = (byte) 0;
                }
                break;
            case 32:
                // Effect 16 stores the actor's slot. stepUnitAction reads it as the sign that the
                // hero acts on its own.
                this.effects[target][16] = (short) this.actionData[2];
                resetUnitTimer(target);
                this.unitInfo[target][3] = (byte) 0;
                break;
            case 33:
                if (target >= 3) break;
                // A monster steals the skill at the hero's saved skill cursor into its script pair
                // 0/1 or 2/3. actionData[6] or [7] then blocks the hero from casting it. It reads
                // monsterIds[attacker - 3], so the attacker must be a monster.
                byte spell = this.skillLists[target][(this.savedPositions[target] + 1) << 1];
                byte spellLevel = this.skillLists[target][((this.savedPositions[target] + 1) << 1) + 1];
                if (randomIndex(100) < 50) {
                    this.actionScripts[this.monsterIds[attacker - 3]][0] = spell;
                    this.actionData[6] = spell;
                    this.actionScripts[this.monsterIds[attacker - 3]][1] = spellLevel;
                } else {
                    this.actionScripts[this.monsterIds[attacker - 3]][2] = spell;
                    this.actionData[7] = spell;
                    this.actionScripts[this.monsterIds[attacker - 3]][3] = spellLevel;
                }
                break;
            case 34:
            case 35:
                // Skills 34 and 35 set HP straight to the maximum instead of going through
                // hpChanges.
                this.unitStats[target][0] = this.unitStats[target][2];
                this.unitInfo[target][3] = (byte) 0;
                break;
            case 36:
                // Leaves the target at 1 HP: 80 current gives a change of 79.
                this.hpChanges[target] = (short) (this.unitStats[target][0] - 1);
                break;
            case 37:
                this.hpChanges[target] = calculateBasicDamage(attacker, target, skill, power);
                this.bonusPoints = (short) 1;
                break;
            case 38:
                this.effects[target][15] = (short) -240;
                break;
            case 39:
                // Swaps the two units' HP percentages. Attacker 30/100 and target 180/200 (90
                // percent) become 90/100 and 60/200. bonusPoints serves only as scratch here and
                // ends at 0.
                byte attackerHp = (byte) (this.unitStats[attacker][0] * 100 / this.unitStats[attacker][2]);
                this.bonusPoints = (short) (this.unitStats[target][0] * 100 / this.unitStats[target][2]);
                this.unitStats[target][0] = (short) ((attackerHp * this.unitStats[target][2]) / 100);
                this.unitStats[attacker][0] = (short) ((this.bonusPoints * this.unitStats[attacker][2]) / 100);
                this.bonusPoints = (short) 0;
                break;
            case 40:
            case 41:
                // Items 40 and 41 heal ten times column 5, so 8 heals 80.
                this.hpChanges[target] = (short) (-(this.actions[skill][5] * 10));
                break;
            case 42:
            case 43:
                this.bonusPoints = (short) (-(this.actions[skill][5] * 10));
                this.hpChanges[target] = (short) -3;
                break;
            case 45:
                this.effects[target][11] = (short) -120;
                break;
            case 46:
                this.effects[target][10] = (short) -120;
                break;
            case 47:
                byte chance = (byte) (this.actions[skill][5] + power * this.actions[skill][6]);
                if (this.unitStats[target][0] < 1) {
                    // Revives with chance tenths of the maximum HP: chance 5 on a 200 maximum
                    // restores 100.
                    this.hpChanges[target] = (short) (-(this.unitStats[target][2] * chance / 10));
                    if (this.unitInfo != null) {
                        resetUnitTimer(target);
                        this.unitInfo[target][3] = (byte) 0;
                    }
                } else {
                    this.hpChanges[target] = -4;
                }
                break;
            case 49:
                this.effects[target][9] = (short) -120;
                break;
            case 50:
                this.effects[target][0] = (short) 0;
                this.effects[target][2] = (short) 0;
                break;
            case 51:
                this.effects[target][4] = (short) 0;
                this.effects[target][1] = (short) 0;
                break;
            case 52:
                this.effects[target][5] = (short) 0;
                break;
        }
        // On monsters in battleMode 0, effect 3 always ends up at 20 ticks, whatever set it.
        if (this.effects != null && this.effects[target][3] != 0 && this.battleMode == 0 && target >= 3) {
            this.effects[target][3] = (short) -20;
        }
    }

    /**
     * Cancels the charge and sets the gauge target to the full length, counting speed below 1 as
     * 0. The gauge value itself is left to the caller.
     */
    private void resetUnitTimer(byte unit) {
        this.unitInfo[unit][2] = 0;
        this.unitInfo[unit][1] = (byte) (80 - (this.unitStats[unit][8] < 1 ? (short) 0 : this.unitStats[unit][8]));
    }

    /**
     * Pose 2, and timers 0 to 16 cleared. The level entries 17 to 19 stay.
     */
    private void resetUnit(int unit) {
        this.unitInfo[unit][3] = 2;
        for (byte i = 16; i > -1; i = (byte) (i - 1)) this.effects[unit][i] = 0;
    }

    /**
     * Physical damage. Core: attack × (800 - defence) / 800 + 3 × (attacker level - target level).
     * Attack 100, defence 200 and levels 10 against 8 give 75 + 6 = 81 before the multipliers
     * below.
     */
    private short calculateSkillDamage(byte attacker, byte target, int action, byte skillLevel) {
        byte attackerRegion = (byte) (attacker < 3 ? this.charValues[attacker][0] : this.actionScripts[this.monsterIds[attacker - 3]][9]);
        byte targetRegion = (byte) (target < 3 ? this.charValues[target][0] : this.actionScripts[this.monsterIds[target - 3]][9]);
        int bonus = 0;
        byte skillPower = (byte) (this.actions[action][5] + skillLevel * this.actions[action][6]);
        short attackerAttack = this.unitStats[attacker][4];
        short targetDefense = this.unitStats[target][5];
        short attackerMagic = this.unitStats[attacker][6];
        // Effect 6 raises the target's defence by 20 percent and effect 10 by 15 percent.
        if (hasEffect(target, 6)) bonus = 20; else if (hasEffect(target, 10)) bonus = 15;
        if (bonus != 0) targetDefense = (short) ((targetDefense * (bonus + 100)) / 100);
        // Skill 4 ignores skillPower percent of the defence. Skill 3 uses half the attack plus
        // magic.
        if (action == 4) {
            targetDefense = (short) ((targetDefense * (100 - skillPower)) / 100);
        } else if (action == 3) {
            attackerAttack = (short) ((attackerAttack >> 1) + attackerMagic);
        }
        int baseDamage = ((attackerAttack * (800 - targetDefense)) / 800) + (3 * (attackerRegion - targetRegion));
        if (action == 1) {
            baseDamage = baseDamage * 120 / 100;
        } else if (action == 9 || action == 7) {
            baseDamage <<= 1;
        } else if (action == 8) {
            // Skill 8 grows with the HP the attacker has lost: at half HP it deals (50 + 120) /
            // 100, which is 1.7 times.
            baseDamage = baseDamage * ((this.unitStats[attacker][2] - this.unitStats[attacker][0]) * 100 / this.unitStats[attacker][2] + 120) / 100;
        }
        if (isFlagSet(attacker, 28) || isFlagSet(target, 28)) baseDamage = baseDamage * 110 / 100;
        if (hasEffect(target, 0)) {
            baseDamage <<= 1;
            this.effects[target][0] = (short) 0;
        }
        // critical hit roll; flags[0] records whether it landed
        byte critChance = (byte) (((byte) (attacker < 3 ? this.unitStats[attacker][9] : (short) 0) >> 1) + (byte) (isFlagSet(attacker, 11) ? 10 : 0));
        this.flags[0] = 0;
        byte critMultiplier;
        if (critChance > randomIndex(100)) {
            this.flags[0] = 1;
            critMultiplier = (byte) (isFlagSet(attacker, 24) ? 20 : 15);
        } else {
            critMultiplier = 10;
        }
        int finalDamage = baseDamage * critMultiplier / 10;
        // The attacker's effect 4 cuts damage by skill 5's power at the level stored in entry 17.
        if (hasEffect(attacker, 4)) finalDamage = finalDamage * (100 - (byte) (this.actions[5][5] + this.effects[attacker][17] * this.actions[5][6])) / 100;
        // With flag 29 the attacker regains half the damage as MP through a negative bonusPoints.
        // Otherwise bonusPoints is reset.
        if (isFlagSet(attacker, 29)) this.bonusPoints = (short) (this.bonusPoints - (finalDamage >> 1)); else this.bonusPoints = (short) 0;
        if (hasEffect(target, 13)) {
            byte reflectPercent = (byte) (this.actions[17][5] + this.effects[target][19] * this.actions[17][6]);
            // Effect 13 on the target sends reflectPercent of the damage back onto the
            // attacker's HP change.
            this.hpChanges[attacker] = (short) (this.hpChanges[attacker] + (finalDamage * reflectPercent / 100));
        }
        if (isFlagSet(target, 30) && this.effects[target][16] == 0) {
            // With flag 30 and no effect 16, the target strikes back with a basic hit on the
            // attacker. bonusPoints is cleared afterwards because the recursive call may have
            // changed it.
            this.hpChanges[attacker] = (short) (this.hpChanges[attacker] + calculateSkillDamage(target, attacker, 0, (byte) 0));
            this.bonusPoints = (short) 0;
        }
        // A hero on an odd slot (x 161, nearer the enemy) deals 10 percent more. Otherwise a hero
        // target on an even slot (x 204) takes 10 percent less.
        if (!(attacker < 3 && findUnitSlot(attacker, true) % 2 != 0)) {
            if (target < 3 && findUnitSlot(target, true) % 2 == 0) finalDamage = finalDamage * 9 / 10;
        } else {
            finalDamage = finalDamage * 11 / 10;
        }
        // The MP shield and a small random amount are taken off, and at least 1 damage always
        // lands.
        short resultDamage = (short) (finalDamage - absorbWithMp(target, finalDamage) - randomIndex(4));
        return (short) (resultDamage < 1 ? 1 : resultDamage);
    }

    /**
     * Magic damage. Core: (magic / 2) × (700 - resistance) × power / 10000 + 3 × level gap. Magic
     * 100, resistance 100 and power 20 give 60 before the level gap.
     */
    private short calculateBasicDamage(byte attacker, byte target, byte action, byte skillLevel) {
        byte attackerRegion = (byte) (attacker < 3 ? this.charValues[attacker][0] : this.actionScripts[this.monsterIds[attacker - 3]][9]);
        byte targetRegion = (byte) (target < 3 ? this.charValues[target][0] : this.actionScripts[this.monsterIds[target - 3]][9]);
        int bonus = 0;
        byte skillPower = (byte) (this.actions[action][5] + skillLevel * this.actions[action][6]);
        // flags[0] at -1 marks a magic hit, so the number is not coloured as a crit, and effect
        // 13's pose change does not trigger.
        this.flags[0] = -1;
        short attackerMagic = this.unitStats[attacker][6];
        short targetResistance = this.unitStats[target][7];
        // Effect 7 raises resistance by 20 percent and effect 11 by 15 percent.
        if (hasEffect(target, 7)) bonus = 20; else if (hasEffect(target, 11)) bonus = 15;
        if (bonus != 0) targetResistance = (short) ((targetResistance * (bonus + 100)) / 100);
        int baseDamage = ((attackerMagic / 2) * (700 - targetResistance)) * skillPower / 10000 + (3 * (attackerRegion - targetRegion));
        if (isFlagSet(attacker, 28) || isFlagSet(target, 28)) baseDamage = baseDamage * 110 / 100;
        // Flag 25 adds 20 percent to charged actions only.
        if (isFlagSet(attacker, 25) && this.actions[action][1] > 0) baseDamage = baseDamage * 120 / 100;
        if (hasEffect(target, 0)) {
            baseDamage <<= 1;
            this.effects[target][0] = (short) 0;
        }
        if (!(attacker < 3 && findUnitSlot(attacker, true) % 2 != 0)) {
            if (target < 3 && findUnitSlot(target, true) % 2 == 0) baseDamage = baseDamage * 9 / 10;
        } else {
            baseDamage = baseDamage * 11 / 10;
        }
        short resultDamage = (short) (baseDamage - absorbWithMp(target, baseDamage) - randomIndex(4));
        return (short) (resultDamage < 1 ? 1 : resultDamage);
    }

    // Shield effect: part of the incoming damage is paid with MP instead
    private int absorbWithMp(byte unit, int damage) {
        int absorbed = 0;
        if(this.effects[unit][12] != 0 && this.unitStats[unit][1] > 0) {
            absorbed = damage * (byte)(this.actions[27][5] + this.effects[unit][18] * this.actions[27][6]) / 100;
            if(absorbed / 10 < 1) {
                this.unitStats[unit][1] -= 1;
            } else if(this.unitStats[unit][1] >= absorbed / 10) {
                this.unitStats[unit][1] = (short)(this.unitStats[unit][1] - (absorbed / 10));
            } else {
                absorbed = this.unitStats[unit][1] * 10;
                this.unitStats[unit][1] = 0;
                this.effects[unit][12] = 0;
            }
        } else {
            this.effects[unit][12] = 0;
        }

        return absorbed + (!this.isFlagSet(unit, 27)?0:23);
    }

    /**
     * Healing is magic × power / 30 + level × 3, minus a small roll, returned negative so that
     * hpChanges reads it as a heal. Magic 60, power 20 and level 10 give about -70.
     */
    private short calcHeal(byte unit, int skill, byte skillLevel){
        byte power = (byte)(this.actions[skill][5] + skillLevel * this.actions[skill][6]);
        short heal = (short)(this.unitStats[unit][6] * power / 30 + (unit < 3?this.charValues[unit][0]:this.actionScripts[this.monsterIds[unit - 3]][9]) * 3 - randomIndex(3));
        return (short)(-heal);
    }

    /**
     * Experience for one hero: 0 when the hero is down, 1 after a loss, otherwise the sum over all
     * monsters. A level 5 monster of an ordinary type gives (5 + 9) × (4 - 4 + 5) / 4 = 17 to a
     * level 4 hero.
     */
    private short calcExpGain(byte unit, int level){
        if(this.unitStats[unit][0] < 1)return 0;
        if(this.rewardGold == 0)return 1;
        byte index = 0;
        short total = 0;
        do {
            short value;
            if(this.actionScripts[this.monsterIds[index]][8] == 5) {
                value = (short)(20 * this.actionScripts[this.monsterIds[index]][9] * (10 - level + this.actionScripts[this.monsterIds[index]][9]) / 10 + 50);
            } else {
                value = (short)((this.actionScripts[this.monsterIds[index]][9] + 9) * (4 - level + this.actionScripts[this.monsterIds[index]][9]) / 4);
            }
            value = ((value < 1)?1:value);
            total += value;
        }while(++index < this.monsterCount);

        // At level 40 and above the gain is blocked while bagSlots[1] is 0. The clamp below then
        // still gives 1.
        if(level >= 40 && this.bagSlots[1] == 0) total = 0;
        // At least 1, and heroes below level 4 are capped at 300 when over 500. Flag 35 doubles
        // the result.
        total = ((total < 1)?1:((level < 4 && total > 500)?300:total));
        return (short)(this.isFlagSet(unit, 35)?(total << 1):total);
    }

    /**
     * Asks the three heroes only, since monsters carry no flags.
     */
    public final boolean anyUnitHasFlag(int flag) {
        return this.isFlagSet(0, flag) || this.isFlagSet(1, flag) || this.isFlagSet(2, flag);
    }

    // Flags are stored as bits in charValues[unit][1..5]
    public final boolean isFlagSet(int unit, int flag) {
        if(unit <= 2 && flag != -1) {
            byte byteIndex = (byte)(flag / 8);
            byte bit = (byte)(flag % 8);
            return (this.charValues[unit][byteIndex + 1] & 1 << bit) != 0;
        } else {
            return false;
        }
    }

    /**
     * Clearing uses XOR only after the bit is found set, so clearing a clear bit leaves it clear.
     */
    public final void setFlag(byte unit, byte flag, boolean set) {
        byte byteIndex = (byte)(flag / 8);
        byte bit = (byte)(flag % 8);
        if(set) {
            this.charValues[unit][byteIndex + 1] = (byte)(this.charValues[unit][byteIndex + 1] | 1 << bit);
        } else if((this.charValues[unit][byteIndex + 1] & 1 << bit) != 0) {
            this.charValues[unit][byteIndex + 1] = (byte)(this.charValues[unit][byteIndex + 1] ^ 1 << bit);
        }

    }

    /**
     * Flags 6, 7 and 8 swap stat pairs: columns 4 and 6, 2 and 3, 5 and 7 on a hero, or the
     * matching statBonus pairs on the preview. levelUp calls it before and after the growth, so
     * the growth lands on the unswapped columns.
     */
    public final void toggleSlots(byte unit, boolean ownStats) {
        if(this.isFlagSet(unit, 6)) {
            if(ownStats) {
                this.swapStats(unit, 4, 6);
            } else {
                this.swapStatBonus(2, 4);
            }
        }
        if(this.isFlagSet(unit, 7)) {
            if(ownStats) {
                this.swapStats(unit, 2, 3);
            } else {
                this.swapStatBonus(0, 1);
            }
            // After columns 2 and 3 swap, the current HP and MP are clamped to the new maxima.
            this.clampStats(unit);
        }
        if(this.isFlagSet(unit, 8))
            if(ownStats) {
                this.swapStats(unit, 5, 7);
            } else {
                this.swapStatBonus(3, 5);
            }
    }

    private void swapStatBonus(int first, int second) {
        short temp = panel.statBonus[first];
        panel.statBonus[first] = panel.statBonus[second];
        panel.statBonus[second] = temp;
    }

    private void swapStats(byte unit, int idx1, int idx2) {
        short temp = this.unitStats[unit][idx1];
        this.unitStats[unit][idx1] = this.unitStats[unit][idx2];
        this.unitStats[unit][idx2] = temp;
    }

    /**
     * Keeps current HP and MP between 0 and their maxima.
     */
    public final void clampStats(byte unit) {
        if(this.unitStats[unit][0] < 0) {
            this.unitStats[unit][0] = 0;
        } else if(this.unitStats[unit][0] > this.unitStats[unit][2]) {
            this.unitStats[unit][0] = this.unitStats[unit][2];
        }

        if(this.unitStats[unit][1] < 0) {
            this.unitStats[unit][1] = 0;
        } else if(this.unitStats[unit][1] > this.unitStats[unit][3]) {
            this.unitStats[unit][1] = this.unitStats[unit][3];
        }

    }

    /**
     * Fills the backdrop, then draws the top image and a row of tiles whose width depends on
     * backgroundType. 240 / 88 leaves a remainder, so three tiles are drawn.
     */
    private void drawTiledPanel(Image panelImage, Image tile) {
        fillColorRect(0x5D344C, 0, 0, 240, 320);
        graphics.drawImage(panelImage, 0, this.actionFlags[0] + 18 + 8, Graphics.TOP | Graphics.LEFT);

        int tileWidth = 16;
        if(this.backgroundType == (byte)4 || this.backgroundType == (byte)5) {
            tileWidth = 88;
        } else if(this.backgroundType == (byte)1) {
            tileWidth = 32;
        } else if(this.backgroundType == (byte)3) {
            tileWidth = 48;
        }

        byte tileCount = (byte)(240 / tileWidth);
        if(240 % tileWidth != 0) {
            ++tileCount;
        }

        for(byte col = (byte)0; col < tileCount; ++col) {
            // For background types 4 and 5, only column 1 is drawn with manipulations[4]
            // (a horizontal flip).
            directGraphics.drawImage(tile, col * tileWidth, 71 + this.actionFlags[0] + 18 + 8, 0, this.backgroundType != (byte)4 && this.backgroundType != (byte)5 || col != 1?0:(int)this.manipulations[4]);
        }
        drawHeaderBar(0, 26);
    }

    /**
     * Target kinds from actions[...][2]: above 0 the chosen slot, -1 the actor's whole side, -2
     * the other side, any other value the actor itself. A skill of -1 (fleeing) is treated as
     * action 0.
     */
    private boolean matchesTarget(byte slot, byte skill) {
        if(skill == -1) {
            skill = 0;
        }

        if(this.actions[skill][2] > 0) {
            return slot == this.actionData[3];
        } else if(this.actions[skill][2] == -1) {
            return this.actionData[2] < 6?slot < 6:slot >= 6;
        } else if(this.actions[skill][2] == -2) {
            return this.actionData[2] < 6?slot >= 6:slot < 6;
        } else {
            return slot == this.actionData[2];
        }
    }

    /**
     * Movement 3, the walk home. The offsets start at the centre (x 120) and the target's y and
     * shrink to the actor's own slot.
     */
    private void setupRightMove(byte unit) {
        this.frameStep[unit] = (byte)0;
        this.moveData[unit][0] = (short)3;
        this.moveData[unit][1] = (short)(120 - this.positionTable[this.actionData[2]][0]);
        this.moveData[unit][2] = (short)(this.positionTable[this.actionData[3]][1] - this.positionTable[this.actionData[2]][1]);
    }

    /**
     * Movement 1, the approach. The offsets start at the actor's slot relative to the centre and
     * the target's y, and updateUnit shrinks them, then switches to movement 2.
     */
    private void setupLeftMove(byte unit) {
        this.frameStep[unit] = (byte)0;
        this.moveData[unit][0] = (short)1;
        this.moveData[unit][1] = (short)(this.positionTable[this.actionData[2]][0] - 120);
        this.moveData[unit][2] = (short)(this.positionTable[this.actionData[2]][1] - this.positionTable[this.actionData[3]][1]);
    }

    /**
     * Applies the action: it spends MP for skills, uses up a needed item for party-side actors,
     * clears every hpChanges entry, applies the action to one target or to every living slot of an
     * area kind, then starts phase -2.
     */
    private void executeAction(byte unit) {
        this.actionFlags[0] = 0;
        this.actionFlags[1] = 0;
        this.actionFlags[3] = 0;
        if(this.actionData[4] <= (short)39) {
            this.unitStats[unit][1] = (short)(this.unitStats[unit][1] - (this.actions[this.actionData[4]][3] + this.actionData[5] * this.actions[this.actionData[4]][4]));
        }

        // Skills that need an item consume one from the bag
        if(this.actions[this.actionData[4]][0] != -1 && this.actionData[2] < 6) {
            // findEntry returns the bag position of the item, which removeCount takes as its
            // index.
            this.removeCount(0, this.findEntry(0, this.actions[this.actionData[4]][0]), 1);
        }

        for(byte i = (byte)0; i < this.slotCount; ++i) {
            this.hpChanges[i] = (short)0;
        }

        this.unitInfo[unit][3] = (byte)0;
        if(this.actions[this.actionData[4]][2] < 0) {
            for(byte slot = (byte)0; slot < this.positionTable.length; ++slot) {
                if(this.getUnitId(slot) != -1 && this.unitStats[this.getUnitId(slot)][0] >= (short)1 && this.matchesTarget(slot, this.actionData[4])) {
                    this.applySkill(unit, this.getUnitId(slot), this.actionData[4], this.actionData[5]);
                }
            }
        } else {
            this.applySkill(unit, this.getUnitId(this.actionData[3]), this.actionData[4], this.actionData[5]);
        }

        // actionFlags[2] = 2 makes the target shake only after a basic attack that did damage.
        this.actionFlags[2] = (byte)(this.actionData[4] == 0 && this.hpChanges[this.getUnitId(this.actionData[3])] > (short)0?2:0);
        this.resetUnitTimer(unit);
        actionState = -2;
    }

    /**
     * Turns an hpChanges code into text: damage with a minus (colour 0 after a crit), a heal with
     * a plus, fixed words for -1, -2 and -4, and the bonusPoints amount for -3.
     */
    public final void drawHitNumber(short value, int x, int y) {
        String text = "";
        int color = 1;

        if(value < -5) {
            text = new StringBuffer().append("+").append(-value).toString();
            color = 2;
        } else if(value > 0) {
            text = new StringBuffer().append("-").append(value).toString();
            if(this.flags[0] == (byte)1) {
                color = 0;
            }
        } else if(value == -1) {
            text = "\u672a\u547d\u4e2d";
        } else if(value == -2) {
            text = "\u514d\u75ab";
        } else if(value == -3) {
            text = new StringBuffer().append(this.bonusPoints > (short)0?"-":"+").append(abs(this.bonusPoints)).toString();
            color = 3;
        } else if(value == -4) {
            text = "\u5931\u8d25";
        }

        if(value != -1 && value != -2 && value != -4) {
            // Numbers use the digit images and words use text. The -3 line sits 10 px higher so it
            // does not overlap the damage.
            this.drawDigits(panel.icons, text, x, y + this.flags[1] - (value == -3?15:5), color);
        } else {
            this.drawOutlinedText(text, x, y + this.flags[1] - (value == -3?15:5), Graphics.BOTTOM | Graphics.HCENTER, 0, 0);
        }
    }

    private byte getUnitId(int slot) {
        return (byte)this.positionTable[slot][2];
    }

    /**
     * Party side searches slots 5 down to 0, enemy side 10 down to 6. It returns -1 when the unit
     * is not on that side.
     */
    private byte findUnitSlot(int unitId, boolean playerSide) {
        byte index = (byte)(playerSide?6:11);
        while((index = (byte)(index - 1)) > (byte)(playerSide?-1:5)) {
            if(unitId == this.getUnitId(index)) {
                return index;
            }
        }

        return (byte)-1;
    }

    /**
     * Ends the battle and opens the result pages. The battle images are released, the result
     * picture data/l0.png is loaded, and actionData[0..2] are set to -2 so that the experience
     * tick can record level-ups.
     */
    private void initBattle(boolean resetCounter) {
        this.panel.active = true;
        this.state = 21;
        this.chapter = -1;
        this.formationB = -1;
        this.hitResult = (byte)0;
        this.animFrame = 0;
        this.releaseResources(0);
        new WorkerThread(this, 2);
        if(resetCounter) {
            this.rewardGold = 0;
        }

        screen.images = new Image[1];
        screen.images[0] = loadImage("data/l0.png");
        for(byte i = (byte)0; i < 3; ++i) {
            this.actionData[i] = (byte)-2;
        }

    }

    /**
     * Mode 0 drops battle images and monster sheets 2 and up. Mode 1 drops the per-unit battle
     * arrays, so paint's state 20 must not run afterwards.
     */
    private void releaseResources(int releaseMode) {
        if(releaseMode == 0) {
            this.background = null;
            this.background2 = null;
            this.buffIcons = null;
            for(byte i = (byte)2; i < this.frameImages.length; ++i) {
                this.frameImages[i] = null;
                this.animFrames[i] = null;
                this.animations[i] = null;
            }
        } else if(releaseMode == 1) {
            this.actionFlags = null;
            this.unitInfo = null;
            this.hpChanges = null;
            this.flags = null;
            this.effects = null;
            this.animator = null;
            this.positionTable = null;
        }
        System.gc();
    }

    /**
     * Starts a battle: the stripe transition (state 10), a fresh field layout with party slots on
     * the right and enemy slots on the left, monster placement, the ambush roll and hero
     * placement. It then starts battle music.
     */
    public final void resetRecords(boolean newMonsters) {
        panel.pictures = 18;
        this.state = 10;
        this.animFrame = 240;
        screen.flushRepaint();
        this.positionTable = null;
        this.positionTable = new short[][]{{204, 117, -1}, {161, 117, -1}, {204, 155, -1}, {161, 155, -1}, {204, 212, -1}, {161, 212, -1}, {30, 107, -1}, {83, 121, -1}, {(short)(this.battleMode == 1?30:60), 148, -1}, {83, 181, -1}, {30, 208, -1}};
        if(newMonsters) {
            this.monsterIds = new byte[this.monsterCount];
        }

        // In boss mode monsters fill enemy slots in this fixed order, middle first.
        byte[] slotOrder = new byte[]{(byte)8, (byte)9, (byte)7, (byte)10, (byte)6};

        byte slot;
        byte i;
        for(i = (byte)0; i < this.monsterCount; ++i) {
            if(newMonsters) {
                this.monsterIds[i] = (byte)this.randomIndex(this.actionScripts.length);
            }

            if(this.battleMode == 0) {
                this.positionTable[slotOrder[i]][2] = (short)(i + 3);
            } else{
                do {
                    slot = (byte)(this.randomIndex(5) + 6);
                } while(this.positionTable[slot][2] != -1);

                this.positionTable[slot][2] = (short)(i + 3);
            }
        }

        this.hitResult = (byte)0;
        byte roll;
        // Only battleMode 1 rolls, and never while activeMask[1] is 1: 10 in 100 first strike, 20
        // more ambushed unless a hero has flag 16.
        if(this.activeMask[1] != 1 && this.battleMode != 0) {
            if((roll = (byte)this.randomIndex(100)) < 10) {
                this.hitResult = (byte)1;
            } else if(roll < 30 && !this.anyUnitHasFlag(16)) {
                this.hitResult = (byte)-1;
            }
        }

        this.loadStageData((byte)3);
        for(i = (byte)0; i < 3; ++i) {
            if((this.activeMask[2] & 1 << i) != 0) {
                int index;
                // A hero stands on the odd (front) slot 2i + 1 normally and on the even slot 2i
                // when ambushed. A set bit in activeMask[3] reverses this. Hero 1 normally stands
                // on slot 3.
                if((this.activeMask[3] & 1 << i) == 0) {
                    if(this.hitResult >= 0) {
                        index = (i << 1) + 1;
                    } else {
                        index = i << 1;
                    }
                } else if(this.hitResult < 0) {
                    index = (i << 1) + 1;
                } else {
                    index = i << 1;
                }

                this.positionTable[index][2] = (short)i;
            }
        }

        new WorkerThread(this, 1);
    }

    /**
     * Loads a battle's assets in the order the data needs. Step 0 must run first because it sizes
     * the per-unit arrays and reads monster stats. loadStep marks progress for the loading screen.
     */
    final void reloadResources() {
        this.loadStep = 3;
        System.gc();
        this.loadStep = 5;
        this.loadStageData((byte)0);
        this.loadStep = 7;
        this.loadStageData((byte)1);
        this.loadStageData((byte)2);
        this.loadStep = 9;
        this.animator = null;
        this.animator = new SpeedLines();
        this.loadStep = 13;
        this.loadStep = 20;
        this.loadFaceImages();
    }

    final void setBattleMode(boolean bossFight) {
        this.battleMode = bossFight ? (byte)0 : (byte)1;
    }

    /**
     * Builds one part of the battle. Every call re-arms specialMovePending, so each boss speech
     * can play once per battle.
     */
    private void loadStageData(byte step) {
        this.specialMovePending = true;
        panel.busy = true;
        if(step == 0) {
            this.rewardGold = 0;
            // Battle arrays are sized to slotCount, so per-unit indexes run from 0 to monsterCount
            // + 2.
            this.slotCount = (byte)(this.monsterCount + 3);
            this.actionData = new byte[9];
            this.actionFlags = new byte[6];
            this.unitInfo = new byte[this.slotCount][7];
            this.hpChanges = new short[this.slotCount];
            this.flags = new byte[this.slotCount + 2];
            this.moveData = new short[this.slotCount][3];
            this.effects = new short[this.slotCount][20];
            this.actionData[2] = (byte)6;
            this.actionData[8] = (byte)6;
            this.pos = 0;
            byte monster;
            byte[][] typeTable = this.readByteMatrix(this.loadResource("data/monType.d", -1));
            for(monster = (byte)0; monster < this.monsterCount; ++monster ) {
                byte type = this.actionScripts[this.monsterIds[monster]][8];
                byte level = this.actionScripts[this.monsterIds[monster]][9];

                for(byte stat = (byte)(typeTable[monster].length - 1); stat >= 0; --stat) {
                    // Stat 0 of monType.d fills column 2 (maximum HP), and stat s > 0 fills column
                    // s + 3. Row type holds base values and row type + 6 growth per level. Type 0
                    // HP with base 50, growth 20 and level 5 gives 50 + 20 × 5 × 10 / 10 = 150.
                    // Type 5 HP uses ten times the base and ten times the growth.
                    this.unitStats[monster + 3][stat + (stat == 0?2:3)] = (short)(typeTable[type][stat] * (!(type == 5 && stat == 0)?1:10) + typeTable[type + 6][stat] * abs(level) * (stat == 0?(type == 5?100:10):1) / 10);
                }

                // The monster's frame tables go into sheet monster + 2.
                this.loadSkillTable(new StringBuffer().append("battle/mon").append(this.actionScripts[this.monsterIds[monster]][11]).append(".d").toString(), monster + 2);
                // A negative level marks a monster that starts the battle defeated
                if(level > (byte)-1) {
                    this.unitStats[monster + 3][0] = this.unitStats[monster + 3][2];
                } else {
                    this.unitStats[monster + 3][0] =  0;
                    level = (byte)abs(level);
                    // This rewrites the shared actionScripts row, so later lookups of this monster id
                    // see a positive level.
                    this.actionScripts[this.monsterIds[monster]][9] = (byte)abs(this.actionScripts[this.monsterIds[monster]][9]);
                    this.frameStep[monster + 3] = (byte)this.animations[monster + 2][2].length;
                }

                // A level 4 monster adds 4+6=10, times 3 plus 40, giving 70. calcExpGain returns
                // 1 while this total is still 0.
                this.rewardGold += (level + 6) * 3 + 40;
            }

            for(monster = (byte)0; monster < this.unitInfo.length; ++monster) {
                // Gauges start half full. Ambush empties the party's, first strike the monsters',
                // flag 37 fills a hero's, and defeated heroes take pose 2.
                this.unitInfo[monster][0] = (byte)(80 - this.unitStats[monster][8] >> 1);
                this.unitInfo[monster][1] = (byte)(80 - this.unitStats[monster][8]);
                if(this.hitResult == ((byte)-1) && monster < 3 || this.hitResult == ((byte)1) && monster >= 3) {
                    this.unitInfo[monster][0] =  0;
                }

                if(this.isFlagSet((byte)monster, (byte)37)) {
                    this.unitInfo[monster][0] = (byte)(80 - this.unitStats[monster][8]);
                }

                if(monster < 3 && this.unitStats[monster][0] < (short)1) {
                    this.unitInfo[monster][3] = (byte)2;
                }
            }

        } else if(step == 1) {
            this.pos = 0;
            // Background index comes from panel.index for battleMode 1 or a boss layout, and
            // from lastAction otherwise. Each type has two images, at 2t and 2t+1.
            this.backgroundType = this.readBytes(this.loadResource("data/map/bj.dat", -1))[this.battleMode == 1 || this.bossLayout != null ? this.panel.index : this.lastAction];
            this.background = this.loadImageAt("data/battle/bg.i", this.backgroundType << 1);
            this.background2 = this.loadImageAt("data/battle/bg.i", (this.backgroundType << 1) + 1);
            this.loadBuffIcons();
        } else if(step == 2) {
            this.loadMonsterImages();
        } else {
            // Music 7 for battleMode 1 and 8 for boss fights.
            screen.musicTrack = (byte)(this.battleMode == 1?7:8);
            screen.playTrack(screen.musicTrack, true);
        }

    }

    /**
     * Draws the quantity or confirm box. Modes 0, 1 and 3 show owned count, amount and price, with
     * orange warnings over 99 or beyond gold. Other modes ask a yes/no question with the current
     * gold.
     */
    public final void drawTradePanel(int y, boolean buying, int mode, int index) {
        drawBeveledBox(66, y - 4, 108, 88, 0);
        graphics.setColor(0x0);
        if(mode < 2 || mode == 3){
            // When buying, the count comes from the bag by id. When selling, it comes from the
            // entry at index.
            byte count = buying? getCount(mode, index) : getEntry(mode, index)[1];
            if(this.itemCount + count > 99) {
                graphics.setColor(0xFF9900);
            }
            this.drawStringAt(graphics, new StringBuffer().append("\u73b0\u6709").append(count).append("/99\u4e2a").toString(), 120, y + 4, Graphics.TOP | Graphics.HCENTER);
            this.drawOutlinedText("-", 74, y + 18 + 14, 0, 10, 0);
            this.drawOutlinedText("+", 166, y + 18 + 14, Graphics.TOP | Graphics.RIGHT, 10, 0);
            this.drawOutlinedText(new StringBuffer().append("").append(this.itemCount).toString(), 120, y + 18 + 14, Graphics.TOP | Graphics.HCENTER, 0, 0);
            this.drawArrow(88, y + 18 + 9 + 14, 7, 4, -3);
            this.drawArrow(150, y + 18 + 9 + 14, 7, 4, -4);
            ++tilt;
            // tilt cycles through -3..4.
            if(this.tilt > 4) { this.tilt = -3; }

            if(this.price <= this.gold || !buying) {
                graphics.setColor(0x0);
            } else {
                graphics.setColor(0xFF9900);
            }
        } else {
            String verb = buying?"买入":"卖出";
            if(mode == 4){verb = "制造";}
            else if(mode == 6){verb = "合成";}
            else if(mode == 7){verb = "镶嵌";}
            else if(mode == 8){verb = "取出";}

            this.drawStringAt(graphics, new StringBuffer().append("是否").append(verb).append("?").toString(), 120, y + 36 - 4, Graphics.TOP | Graphics.HCENTER);
            this.drawOutlinedText(new StringBuffer().append("").append(this.gold).toString(), 120, y + 54 + 4, Graphics.TOP | Graphics.HCENTER, 7, 0);
            graphics.drawImage(screen.moneyIcon, 120 - (this.stringWidth(new StringBuffer().append("").append(this.gold).toString()) >> 1) - 2, y + 54 + 4, Graphics.TOP | Graphics.RIGHT);
        }
        // Quantity modes put the price on the fourth line (y + 54). Question modes put it on the
        // first.
        this.drawStringAt(graphics, new StringBuffer().append(buying?"花费":"获得").append(this.price).toString(), 120, y + 18 * (mode < 2 || mode == 3?3:0) + 4, Graphics.TOP | Graphics.HCENTER);
    }

	// Key handling for the shop, crafting, battle, battle result and title menus.
	public final void handleKeyPress(int key) {
		// KEY_NUM0 in state 127 restores the saved state. Music restarts unless the screen is 17.
		if (state == 127 && key == Canvas.KEY_NUM0) {
			state = screen.savedFocus;
			if (panel.sceneType != 17) {
				screen.playTrack(screen.musicTrack, true);
			}
			screen.savedFocus = 0;
			panel.loadScreen(panel.sceneType);
			clearKeyPending();
			return;
		}
		// While alertTimer is positive all keys are swallowed. While it is negative, only a
		// confirm clears it, and only when slideOffset is 0.
		if (alertTimer > 0) {
			clearKeyPending();
			return;
		}
		if (alertTimer < 0) {
			if (slideOffset == 0 && isSelectKey(key)) {
				alertTimer = 0;
			}
			clearKeyPending();
			return;
		}
		// Each shop, crafting and battle branch below calls clearKeyPending once it consumes a
		// key.
		switch (state) {
		case -33: // shop main menu
			if (screen.canRepeatKey()) {
				return;
			}
			if (isUpDownKey(key)) {
				// The menu range depends on category. The last row leaves the shop and the row
				// before it opens selling, so infoLines must match this range.
				hitResult = stepCycle(hitResult, 1, category == 1 ? 5 : category == 0 ? 3 : 4, key);
				break;
			}
			// Before a branch changes state, kind keeps the shop category, because hitResult is
			// reused below.
			if (isSelectKey(key)) {
				if (hitResult == infoLines.length - 1) {
					messageLines = null;
					infoLines = null;
					state = -10;
					shopLists = null;
				} else {
					byte kind = category;
					scrollOffset = 0;
					cursor = 0;
					if (hitResult == infoLines.length - 2) {
						state = -28;
						showMessage("\u5356\u51fa\u9053\u5177#n\u5356\u51fa\u5b9d\u77f3#n\u5356\u51fa\u88c5\u5907#n\u5356\u51fa\u6212\u6307",
								240, 0);
						itemCount = -1;
						hitResult = category;
						panel.showCategory(hitResult, true);
					} else {
						// category picks the sub-state: 0 gives -29, 1 gives -30 and 2 gives -31.
						// For categories 1 and 2, itemCount takes the chosen index: in 2, 1 enters
						// crafting, and any other choice falls through to state-- below, which lands
						// on -32; in 1 it is the gem work.
						state = (byte) (-29 - category);
						itemCount = category > 0 ? hitResult : (byte) -1;
						hitResult = 0;
						this.cursor2 = 0;
						if (category == 2) {
							showMessage("\u751f\u547d#n\u9b54\u6cd5#n\u7269\u653b#n\u7269\u9632#n\u9b54\u653b#n\u9b54\u9632#n\u901f\u5ea6#n\u5e78\u8fd0",
									240, 0);
							panel.previewHero = 1;
							panel.clearPreview();
							// The preview hero starts at 1, with the first recipe or equipment
							// item. The second argument is the item id divided by 24.
							panel.setPreview(panel.previewHero, (byte) (shopLists[itemCount == 1 ? 1 : 0][cursor] / 12 / 2),
									shopLists[itemCount == 1 ? 1 : 0][cursor], (byte) 0, (byte) 0);
							showMessage("\u7269\u653b#n\u9b54\u653b#n\u7269\u9632#n\u7269\u9632#n\u7269\u9632#n\u9b54\u9632",
									240, 1);
							if (itemCount == 1) {
								hitResult = -1;
								showMessage("\u88c5\u5907\u5236\u9020#n>\u9009\u62e9\u6750\u6599", 240, 2);
								itemCount = 0;
								markBlockedShop();
								appendMaterialInfo();
							} else {
								scrollOffset = 0;
								cursor = 0;
								panel.buildStatLines(infoLines, shopLists[0][cursor], (byte) 0, (byte) 0, false);
								state--;
								itemCount = 2;
							}
						}
						if (category != 2) {
							panel.showCategory(kind, true);
						}
						if (category == 1) {
							hitResult = itemCount;
							itemCount = 0;
							this.cursor2 = -1;
							listGemWork(true);
						}
					}
				}
				clearKeyPending();
				break;
			}
			// -7 leaves the shop and drops its tables.
			if (key == -7) {
				messageLines = null;
				infoLines = null;
				detailLines = null;
				state = -10;
				shopLists = null;
				panel.materials = null;
				clearKeyPending();
			}
			break;
		case -32: // buying equipment
			if (screen.canRepeatKey()) {
				return;
			}
			// titleX = 120 restarts the scrolling hint title for the newly selected row.
			titleX = 120;
			if (itemCount > 0 && isUpDownKey(key)) {
				updateCursor(0, shopLists[0].length, 8, key);
				if (itemCount == 2 && shopLists[0].length > 0) {
					if ((shopLists[0][cursor] / 12 % 2 + panel.previewHero) % 2 == 1) {
						panel.clearPreview();
						panel.setPreview(panel.previewHero, (byte) (shopLists[0][cursor] / 12 / 2), shopLists[0][cursor],
								(byte) 0, (byte) 0);
					}
					panel.buildStatLines(infoLines, shopLists[0][cursor], (byte) 0, (byte) 0, false);
				}
				break;
			}
			if (itemCount == 2 && isLeftRightKey(key)) {
				// skip heroes that are not in the party
				do {
					// activeMask[2] is a bitmask of heroes 0..2. The loop stops at the next hero
					// whose bit is set.
					panel.previewHero = stepCycle(panel.previewHero, 0, 2, key);
				} while ((activeMask[2] & 1 << panel.previewHero) == 0);
				if ((shopLists[0][cursor] / 12 % 2 + panel.previewHero) % 2 == 1) {
					panel.clearPreview();
					panel.setPreview(panel.previewHero, (byte) (shopLists[0][cursor] / 12 / 2), shopLists[0][cursor],
							(byte) 0, (byte) 0);
				}
				break;
			}
			if (isSelectKey(key)) {
				if (itemCount == 2) {
					itemCount = -2;
					// itemCount -2 is the confirm-purchase step. A second confirm buys the item and
					// goes back to browsing.
					price = getPrice(shopLists[0][cursor], 2, false);
				} else if (itemCount == -2) {
					// trySpend checks money and room in the equipment list before adding the new
					// piece.
					if (trySpend(2, 0, false)) {
						addCount(2, shopLists[0][cursor], 0);
						showAlert("\u8d2d\u4e70\u5df2\u6210\u529f\uff01", 0);
					}
					itemCount = 2;
				}
				clearKeyPending();
				break;
			}
			if (key == -7) {
				if (itemCount > 0) {
					setSelection(-33, 1);
					panel.restoreMenu(category);
					detailLines = null;
					// itemCount holds the menu index this mode was entered from, so the shop menu
					// reopens on it.
					hitResult = itemCount;
				} else {
					// Backing out of the confirm step turns -2 into 2 and returns to browsing.
					itemCount = (byte) abs(itemCount);
				}
				clearKeyPending();
			}
			break;
		case -31: // crafting equipment from two materials
			if (screen.canRepeatKey()) {
				return;
			}
			titleX = 120;
			if (itemCount != -1 && isUpDownKey(key)) {
				// The recipe list shows 8 rows and the material list 11.
				updateCursor(0, itemCount == 0 ? shopLists[1].length : panel.materials.size(), itemCount == 0 ? 8 : 11, key);
				if (itemCount == 0) {
					appendMaterialInfo();
					if ((shopLists[1][cursor] / 12 % 2 + panel.previewHero) % 2 == 1) {
						panel.clearPreview();
						panel.setPreview(panel.previewHero, (byte) (shopLists[1][cursor] / 12 / 2), shopLists[1][cursor],
								(byte) 0, (byte) 0);
					}
					break;
				}
				panel.buildStatLines(infoLines, panel.materialAt(cursor)[0], panel.materialAt(cursor)[1],
						panel.materialAt(cursor)[2], false);
				break;
			}
			if (itemCount == 0 && isLeftRightKey(key)) {
				do {
					panel.previewHero = stepCycle(panel.previewHero, 0, 2, key);
				} while ((activeMask[2] & 1 << panel.previewHero) == 0);
				if ((shopLists[1][cursor] / 12 % 2 + panel.previewHero) % 2 == 1) {
					panel.clearPreview();
					panel.setPreview(panel.previewHero, (byte) (shopLists[1][cursor] / 12 / 2), shopLists[1][cursor],
							(byte) 0, (byte) 0);
				}
				break;
			}
			if (isSelectKey(key)) {
				if (itemCount == 0) {
					// -1 in shopLists[2] marks a recipe whose materials are short.
					if (shopLists[2][cursor] == -1) {
						showAlert("\u6240\u9700\u6750\u6599\u4e0d\u8db3\uff0c\u4e0d\u80fd\u5236\u9020\u3002", 0);
					} else {
						itemCount = 1;
						hitResult = cursor;
						scrollOffset = 0;
						cursor = 0;
						this.cursor2 = -1;
						panel.materials.removeAllElements();
						// A recipe's two materials are the equipment ids recipe - 7 and recipe -
						// 6, the same two that appendMaterialInfo names.
						byte materialType = (byte) (shopLists[1][hitResult] - 7);
						// collect the materials that fit the chosen recipe
						for (byte slot = (byte) (itemLists[2].size() - 1); slot > -1; slot--) {
							if (getEntry(2, slot)[0] == materialType || getEntry(2, slot)[0] == materialType + 1) {
								byte[] entry;
								(entry = new byte[4])[0] = getEntry(2, slot)[0];
								entry[1] = getEntry(2, slot)[1];
								entry[2] = getEntry(2, slot)[2];
								entry[3] = slot;
								panel.materials.addElement(entry);
							}
						}
						panel.buildStatLines(infoLines, panel.materialAt(cursor)[0], panel.materialAt(cursor)[1],
								panel.materialAt(cursor)[2], false);
					}
				} else if (itemCount == 1) {
					// cursor2 -1 means no first material is held yet. A second pick of the
					// same type as the first is ignored, so the two materials always differ in
					// type.
					if (this.cursor2 != -1) {
						if (panel.materialAt(cursor)[0] != panel.materialAt(this.cursor2)[0]) {
							itemCount = -1;
							price = getPrice(shopLists[1][hitResult], 2, false);
						}
					} else {
						this.cursor2 = cursor;
					}
				} else if (itemCount == -1 && trySpend(0, 0, true)) {
					byte quality;
					// Quality combines the low two bits of both materials' second byte. A nonzero
					// result gets 4 × randomIndex(8) added, which leaves value % 4 unchanged: base 2
					// with a roll of 5 gives 22, and 22 % 4 is still 2.
					if ((quality = (byte) min(getEntry(2, panel.materialAt(this.cursor2)[3])[1] % 4,
							getEntry(2, panel.materialAt(cursor)[3])[1] % 4)) != 0) {
						quality += 4 * randomIndex(8);
					}
					// addCount for equipment adds a new entry {id, quality, 0}.
					addCount(2, shopLists[1][hitResult], quality);
					// remove the later slot first so the earlier index stays valid
					if (panel.materialAt(this.cursor2)[3] < panel.materialAt(cursor)[3]) {
						byte temp = this.cursor2;
						this.cursor2 = cursor;
						cursor = temp;
					}
					String text = "";
					// A gem set in a used material goes back to the gem list.
					if (getEntry(2, panel.materialAt(this.cursor2)[3])[2] > 0) {
						addCount(1, getEntry(2, panel.materialAt(this.cursor2)[3])[2], 1);
						text = "\u5b9d\u77f3\u5df2\u653e\u5165\u80cc\u5305\uff01";
					}
					if (getEntry(2, panel.materialAt(cursor)[3])[2] > 0) {
						addCount(1, getEntry(2, panel.materialAt(cursor)[3])[2], 1);
						text = "\u5b9d\u77f3\u5df2\u653e\u5165\u80cc\u5305\uff01";
					}
					removeCount(2, panel.materialAt(this.cursor2)[3], 0);
					removeCount(2, panel.materialAt(cursor)[3], 0);
					panel.previewHero = 1;
					scrollOffset = 0;
					cursor = 0;
					itemCount = 0;
					markBlockedShop();
					// The hint line back on the recipe list is recipe 0's, as when backing out.
					appendMaterialInfo();
					showAlert(new StringBuffer().append(text).append("\u88c5\u5907\u5236\u9020\u6210\u529f\uff01")
							.toString(), 0);
				}
				clearKeyPending();
				break;
			}
			// Back out one level at a time: the recipe list returns to the shop menu, a held first
			// material is dropped, and the confirm step returns to material picking.
			if (key == -7) {
				if (itemCount == 0) {
					setSelection(-33, 1);
					panel.restoreMenu(category);
					messageLines = null;
				} else if (itemCount == 1 && this.cursor2 != -1) {
					this.cursor2 = -1;
				} else if (itemCount == -1) {
					this.cursor2 = -1;
					itemCount = 1;
				} else {
					scrollOffset = 0;
					cursor = 0;
					itemCount = 0;
					appendMaterialInfo();
				}
				clearKeyPending();
			}
			break;
		case -30: // gem workshop: hitResult 1 combines two equal gems, 2 sets a gem, 3 takes it out
			if (screen.canRepeatKey()) {
				return;
			}
			titleX = 120;
			if (itemCount != -1 && isUpDownKey(key)) {
				updateCursor(0, panel.materials.size(), 11, key);
				listGemWork(false);
				break;
			}
			if (isSelectKey(key)) {
				if (itemCount != -1 && panel.materials.size() > 0) {
					byte[] entry = panel.materialAt(cursor);
					if (hitResult == 2 && this.cursor2 == -1) {
						// cursor2 keeps the bag slot of the piece while a gem is chosen for it.
						this.cursor2 = entry[3];
						itemCount = 1;
						listGemWork(true);
					} else {
						// The work costs a tenth of the price of the gem made, set or taken out.
						itemCount = -1;
						// For example, a gem priced 2000 costs 200 to work.
						price = getPrice((byte) (hitResult == 1 ? entry[0] + 1 : hitResult == 2 ? entry[0] : entry[2]), 1, false) / 10;
					}
				} else if (itemCount == -1) {
					byte[] entry = panel.materialAt(cursor);
					byte gem = (byte) (hitResult == 1 ? entry[0] + 1 : hitResult == 2 ? entry[0] : entry[2]);
					// Combining and taking out add a gem, so both are refused at 99 of that gem.
					if (hitResult != 2 && getCount(1, gem) >= 99) {
						showAlert("\u6570\u91cf\u5df2\u5230\u4e0a\u9650", 0);
						itemCount = 0;
					} else if (hitResult == 2 ? trySpend(0, 0, true) : trySpend(1, gem, hitResult == 1 && entry[1] == 2)) {
						if (hitResult == 1) {
							removeCount(1, entry[3], 2);
							addCount(1, gem, 1);
							showAlert("\u5408\u6210\u6210\u529f\uff01", 0);
						} else if (hitResult == 2) {
							getEntry(2, this.cursor2)[2] = gem;
							removeCount(1, entry[3], 1);
							showAlert("\u9576\u5d4c\u6210\u529f\uff01", 0);
						} else {
							getEntry(2, entry[3])[2] = 0;
							addCount(1, gem, 1);
							showAlert("\u5b9d\u77f3\u5df2\u653e\u5165\u80cc\u5305\uff01", 0);
						}
						this.cursor2 = -1;
						itemCount = 0;
						listGemWork(true);
					} else {
						// After a failed payment, setting returns to the gem choice and the other
						// works return to the list.
						itemCount = (byte) (hitResult == 2 ? 1 : 0);
					}
				}
				clearKeyPending();
				break;
			}
			if (key == -7) {
				if (itemCount == 0) {
					byte menuRow = hitResult;
					setSelection(-33, 1);
					panel.restoreMenu(category);
					hitResult = menuRow;
					detailLines = null;
				} else if (itemCount == 1) {
					this.cursor2 = -1;
					itemCount = 0;
					listGemWork(true);
				} else {
					itemCount = (byte) (hitResult == 2 ? 1 : 0);
				}
				clearKeyPending();
			}
			break;
		case -29: // buying items
			if (screen.canRepeatKey()) {
				return;
			}
			titleX = 120;
			if (itemCount == -1 && isUpDownKey(key)) {
				updateCursor(0, itemNames[0].length, 12, key);
				break;
			}
			if (itemCount > 0 && isLeftRightKey(key)) {
				// The quantity cycles between 1 and 99 and the price is recomputed for it.
				itemCount = stepCycle(itemCount, 1, 99, key);
				price = getPrice(cursor, 0, false) * itemCount;
				break;
			}
			if (isSelectKey(key)) {
				if (itemCount == -1) {
					itemCount = 1;
					price = getPrice(cursor, 0, false);
				} else if (itemCount > 0) {
					// Checks run in order: money, then bag room for a new entry, then the 99 cap.
					if (price > gold) {
						showAlert("\u91d1\u94b1\u4e0d\u8db3", 0);
						panel.showHint(0, true);
					} else if (isBagFull(0, cursor)) {
						showAlert("\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\u3002", 0);
						if (bagSlots[0] < 60) {
							panel.showHint(2, true);
						}
					} else if (itemCount + getCount(0, cursor) > 99) {
						showAlert("\u6570\u91cf\u5df2\u5230\u4e0a\u9650", 0);
					} else {
						addCount(0, cursor, itemCount);
						itemCount = -1;
						gold -= price;
						showAlert("\u8d2d\u4e70\u5df2\u6210\u529f", 0);
					}
				}
				clearKeyPending();
				break;
			}
			if (key == -7) {
				if (itemCount == -1) {
					setSelection(-33, 1);
					panel.restoreMenu(category);
					detailLines = null;
				} else {
					itemCount = -1;
				}
				clearKeyPending();
			}
			break;
		case -28: // selling items
			if (screen.canRepeatKey()) {
				return;
			}
			if (itemCount == -1 && isUpDownKey(key)) {
				titleX = 120;
				updateCursor(0, itemLists[hitResult].size(), 12, key);
				if (hitResult == 2 && itemLists[hitResult].size() > 0) {
					panel.buildStatLines(infoLines, getEntry(hitResult, cursor)[0], getEntry(hitResult, cursor)[1],
							getEntry(hitResult, cursor)[2], true);
				}
				break;
			}
			if (isLeftRightKey(key)) {
				titleX = 120;
				if (hitResult != 2 && itemCount > 0) {
					// Selling quantities cycle from 1 up to the count held, and the return is a
					// tenth of the full price.
					itemCount = stepCycle(itemCount, 1, getEntry(hitResult, cursor)[1], key);
					price = getPrice(getEntry(hitResult, cursor)[0], (int) hitResult, false) * itemCount;
					price /= 10;
					break;
				}
				if (itemCount == -1) {
					// Only categories 0 to itemLists.length - 2 can be sold; the last vector is
					// never offered.
					hitResult = stepCycle(hitResult, 0, itemLists.length - 2, key);
					// The new list starts at its top: the cursor may lie past its end.
					cursor = 0;
					scrollOffset = 0;
					panel.showCategory(hitResult, true);
				}
				break;
			}
			if (isSelectKey(key)) {
				// Confirm on an empty category returns without calling clearKeyPending.
				if (itemLists[hitResult].size() == 0) {
					return;
				}
				if (itemCount == -1) {
					itemCount = 1;
					price = getPrice(getEntry(hitResult, cursor)[0], (int) hitResult, false);
					price /= 10;
				} else if (itemCount > 0) {
					removeCount((int) hitResult, (int) cursor, (int) itemCount);
					itemCount = -1;
					gold += price;
					// After a sale empties the last row, the cursor steps back onto the new last
					// item, and scrollOffset follows it if needed.
					if (cursor > 0 && cursor >= itemLists[hitResult].size()) {
						cursor--;
						if (cursor < scrollOffset) {
							scrollOffset = cursor;
						}
					}
					if (hitResult == 2 && itemLists[hitResult].size() > 0) {
						panel.buildStatLines(infoLines, getEntry(hitResult, cursor)[0], getEntry(hitResult, cursor)[1],
								getEntry(hitResult, cursor)[2], true);
					}
				}
				clearKeyPending();
				break;
			}
			if (key == -7) {
				if (itemCount == -1) {
					setSelection(-33, 1);
					panel.restoreMenu(category);
					hitResult = (byte) (infoLines.length - 2);
					detailLines = null;
					messageLines = null;
				} else {
					itemCount = -1;
				}
				clearKeyPending();
			}
			break;
		case -20:
			if (isUpDownKey(key)) {
				// XOR with 3 toggles hitResult between 1 and 2.
				hitResult ^= 3;
			} else if (itemCount != -1 && isSelectKey(key)) {
				if (hitResult == 1) {
					// Paying starts the night sequence in paint from frame 4 and refills every
					// hero.
					if (trySpend(0, 0, true)) {
						animFrame = 4;
						itemCount = -1;
						resetStats();
					} else {
						state = -10;
					}
				} else {
					state = -10;
				}
			} else if (key == -7) {
				state = -10;
			}
			clearKeyPending();
			break;
		case -10:
			// State -10 passes every key to the panel.
			panel.handleKey(key);
			break;
		case 20: // battle commands
			{
				if (!screen.canRepeatKey()) {
					switch (this.actionState) {
					case -3:
						if (this.category > 0 && isSelectKey(key)) {
							this.clearKeyPending();
							// Dialogue pages advance two lines per confirm. With 5 lines, scroll
							// goes 0 then 2, and the second confirm closes it and restores the
							// saved phase.
							if (this.panel.scroll + 2 >= this.panel.textLines.length - 1) {
								this.panel.scroll = -1;
								this.panel.textLines = null;
								this.actionState = this.returnPhase;
								this.panel.closeText();
								this.animFrame = 0;
								break;
							}
							this.panel.scroll += 2;
						}
						break;
					case 2:
						if (isLeftRightKey(key)) {
							this.hitResult = stepCycle(this.hitResult, 0, this.messageLines.length - 1, key);
							break;
						}
						if (isSelectKey(key)) {
							this.clearKeyPending();
							switch (this.hitResult) {
							case 0:
								// Attack is action 0. chooseTarget opens enemy selection on the
								// remembered enemy.
								this.unitInfo[this.getUnitId(this.actionData[2])][5] = 0;
								this.cursor2 = 0;
								this.chooseTarget(0);
								break;
							case 1:
								// Effect 5 blocks the skill list.
								if (this.effects[this.getUnitId(this.actionData[2])][5] != 0) {
									this.showAlert("\u6c89\u9ed8\u4e2d\u65e0\u6cd5\u4f7f\u7528\u6280\u80fd\uff01",
											0);
									break;
								}
								this.actionState = 3;
								// Reopens the list at this hero's last skill.
								this.cursor = this.savedPositions[this.getUnitId(this.actionData[2])];
								// Skills sit in a two-column grid. scrollOffset is (cursor / 3) << 1,
								// so cursor 7 gives 4. It is then clamped so the three visible
								// rows stay inside the list.
								this.scrollOffset = (byte) (this.cursor / 3 << 1);
								if (this.skillLists[this.getUnitId(this.actionData[2])][1] - 1 < 4) {
									this.scrollOffset = 0;
								} else if (this.scrollOffset >= this.skillLists[this.getUnitId(this.actionData[2])][1] - 3) {
									this.scrollOffset -= 2;
								}
								this.loadTitleTexts("data/other/a4.t");
								// The gauge preview for the highlighted skill starts at once.
								this.chargeActionGauge(this.getUnitId(this.actionData[2]),
										this.skillLists[this.getUnitId(this.actionData[2])][this.cursor + 1 << 1]);
								this.cursor2 = 0;
								break;
							case 2:
								this.actionState = 4;
								this.loadTitleTexts("data/other/a0.t");
								// The item list shows three rows. The saved cursor is clamped into
								// the list, and scrollOffset is clamped so the last page stays full.
								this.cursor = this.scrollOffset = this.savedPositions[3 + this.getUnitId(this.actionData[2])];
								if (this.cursor >= this.itemLists[0].size()) {
									this.cursor = (byte) (this.itemLists[0].size() - 1);
								} else if (this.cursor < 0) {
									this.cursor = 0;
								}
								if (this.itemLists[0].size() < 3) {
									this.scrollOffset = 0;
									break;
								}
								if (this.scrollOffset + 3 >= this.itemLists[0].size()) {
									this.scrollOffset = (byte) (this.itemLists[0].size() - 3);
								}
								break;
							case 3:
								// Boss fights (battleMode 0) refuse to flee and show a waiting
								// alert.
								if (this.battleMode == 0) {
									this.showAlert("\u65e0\u6cd5\u9003\u8dd1", -1);
									break;
								}
								// Fleeing is a -1 action aimed at the actor itself. Phase -2 then
								// ends the battle unless the actor's change is nonzero.
								this.actionData[3] = this.actionData[2];
								this.actionData[4] = -1;
								this.actionData[5] = 0;
								this.unitInfo[this.getUnitId(this.actionData[2])][3] = 1;
								this.unitInfo[this.getUnitId(this.actionData[2])][0] = 0;
								this.resetUnitTimer(this.getUnitId(this.actionData[2]));
								this.actionState = -2;
								// battleMode 0 refuses outright. Mode 1 leaves hpChanges alone
								// when passive 38 is present or randomIndex(100) is below 50. Every
								// other case, including any other mode, marks the actor -4.
								if (this.battleMode == 1
										&& (this.isFlagSet(this.getUnitId(this.actionData[3]), 38) || randomIndex(100) < 50)) {
									break;
								}
								this.hpChanges[this.getUnitId(this.actionData[3])] = -4;
								break;
							default:
								break;
							}
						}
						break;
					case 3: // skill list
						{
							this.clearKeyPending();
							byte skillCount = (byte) (this.skillLists[this.getUnitId(this.actionData[2])][1] - 1);
							this.titleX = 120;
							if (key == -1) {
								if (this.cursor - 2 < 0) {
									// Wrapping up from the top row jumps to the last row in the
									// same column. With 6 skills, cursor 1 becomes 6 - 2 + 1 = 5.
									// With 8 skills, cursor 0 becomes 6 and scrollOffset becomes (8 /
									// 3 - 1) << 1 = 2.
									this.cursor = (byte) ((skillCount - 1) % 2 != 0 && skillCount >= 5
											? skillCount - 2 + this.cursor : skillCount - 1 - this.cursor);
									this.scrollOffset = (byte) (skillCount < 7 ? 0 : skillCount / 3 - 1 << 1);
									break;
								}
								this.cursor -= 2;
								if (this.cursor < this.scrollOffset) {
									this.scrollOffset -= 2;
								}
								break;
							}
							if (key == -2) {
								if (this.cursor + 2 > skillCount - 1) {
									this.cursor = (byte) (this.cursor % 2 == 0 ? 0 : 1);
									this.scrollOffset = 0;
									break;
								}
								this.cursor += 2;
								// Six skills are visible, three rows of two, so the view scrolls
								// once the cursor passes scrollOffset + 5.
								if (this.cursor > this.scrollOffset + 5) {
									this.scrollOffset += 2;
								}
								break;
							}
							if (isLeftRightKey(key)) {
								this.cursor += this.cursor % 2 != 0 ? -1 : 1;
								if (this.cursor > skillCount - 1) {
									this.cursor = (byte) (skillCount - 1);
								}
								break;
							}
							if (isSelectKey(key)) {
								// The cursor is remembered before any alert, so the list reopens
								// here next time.
								this.savedPositions[this.getUnitId(this.actionData[2])] = this.cursor;
								byte skillId = this.skillLists[this.getUnitId(this.actionData[2])][this.cursor + 1 << 1];
								byte skillLevel = this.skillLists[this.getUnitId(this.actionData[2])][(this.cursor + 1 << 1) + 1];
								// A skill whose id equals actionData[6] or actionData[7] cannot be
								// cast.
								if (skillId != this.actionData[6] && skillId != this.actionData[7]) {
									this.unitInfo[this.getUnitId(this.actionData[2])][5] = skillId;
									this.unitInfo[this.getUnitId(this.actionData[2])][6] = skillLevel;
									byte mpCost = (byte) (this.actions[skillId][3] + skillLevel * this.actions[skillId][4]);
									if (this.unitStats[this.getUnitId(this.actionData[2])][1] - mpCost < 0) {
										this.showAlert("\u9b54\u6cd5\u503c\u4e0d\u8db3\uff0c\u65e0\u6cd5\u65bd\u653e\u8be5\u6280\u80fd\uff01",
												0);
										break;
									}
									// A actions[id][0] other than -1 names a category 0 item
									// that must be in the bag.
									if (this.actions[skillId][0] != -1 && this.findEntry(0, this.actions[skillId][0]) == -1) {
										this.showAlert("\u9053\u5177\u4e0d\u8db3\uff0c\u65e0\u6cd5\u65bd\u653e\u8be5\u6280\u80fd\uff01",
												0);
										break;
									}
									// When tryRevive returns true, nothing else happens here.
									if (!this.tryRevive((int) skillId)) {
										this.chargeActionGauge(this.getUnitId(this.actionData[2]),
												this.skillLists[this.getUnitId(this.actionData[2])][this.cursor + 1 << 1]);
										this.chooseTarget(skillId);
										this.cursor2 = 0;
										this.clearKeyPending();
									}
									break;
								}
								this.showAlert("\u6280\u80fd\u5df2\u88ab\u76d7\u53d6\uff0c\u65e0\u6cd5\u65bd\u653e\u8be5\u6280\u80fd\uff01",
										0);
								break;
							}
							if (key == -7) {
								this.savedPositions[this.getUnitId(this.actionData[2])] = this.cursor;
								this.actionState = 2;
								this.detailLines = null;
								// Backing out refills the gauge that the preview changed.
								this.unitInfo[this.getUnitId(this.actionData[2])][0] = this.unitInfo[this.getUnitId(this.actionData[2])][1] = (byte) (80
										- this.unitStats[this.getUnitId(this.actionData[2])][8]);
								this.clearKeyPending();
							}
							break;
						}
					case 4: // item list
						if (isUpDownKey(key)) {
							this.titleX = 120;
							this.updateCursor(0, this.itemLists[0].size(), 3, key);
							break;
						}
						if (isSelectKey(key) && this.itemLists[0].size() != 0) {
							this.clearKeyPending();
							// A revive item with no one to revive leaves the list open.
							if (this.getEntry(0, this.cursor)[0] != 0 && this.tryRevive(this.getEntry(0, this.cursor)[0] + 39)) {
								break;
							}
							// The item's action id is item id + 39, at level 0.
							this.savedPositions[3 + this.getUnitId(this.actionData[2])] = this.cursor;
							this.unitInfo[this.getUnitId(this.actionData[2])][5] = (byte) (this.getEntry(0, this.cursor)[0] + 39);
							this.unitInfo[this.getUnitId(this.actionData[2])][6] = 0;
							this.chooseTarget(this.unitInfo[this.getUnitId(this.actionData[2])][5]);
							break;
						}
						if (key == -7) {
							this.actionState = 2;
							this.detailLines = null;
							this.savedPositions[3 + this.getUnitId(this.actionData[2])] = this.cursor;
							this.clearKeyPending();
						}
						break;
					case 10: // choosing an enemy target
						// Enemies occupy slots 6..10. Cycling skips empty slots and those with
						// stat 0 below 1, and it is offered only for action 3 or skills of target
						// kind 2. actionData[8] remembers the last enemy picked.
						if (this.actionData[3] > -1 && (this.unitInfo[this.getUnitId(this.actionData[2])][5] == 3
								|| this.actions[this.unitInfo[this.getUnitId(this.actionData[2])][5]][2] == 2) && isUpDownKey(key)) {
							do {
								this.actionData[3] = stepCycle(this.actionData[3], 6, 10, key);
							} while (this.getUnitId(this.actionData[3]) == -1 || this.unitStats[this.getUnitId(this.actionData[3])][0] < 1);
							this.actionData[8] = this.actionData[3];
							break;
						}
						if (isSelectKey(key)) {
							this.assignAction(this.actionData[3], (int) this.unitInfo[this.getUnitId(this.actionData[2])][5],
									(int) this.unitInfo[this.getUnitId(this.actionData[2])][6]);
							this.clearKeyPending();
							break;
						}
						if (key == -7) {
							this.selectPhaseByMenu();
							this.clearKeyPending();
						}
						break;
					case 12: // choosing an ally target
						// Cycling is offered only for single-ally actions (kind 1). Revive actions
						// stop on defeated heroes and every other action on living ones.
						if (this.actionData[3] > -1 && this.actions[this.unitInfo[this.getUnitId(this.actionData[2])][5]][2] == 1 && isUpDownKey(key)) {
							do {
								this.actionData[3] = stepCycle(this.actionData[3], 0, 5, key);
							} while (this.getUnitId(this.actionData[3]) == -1 || this.unitStats[this.getUnitId(this.actionData[3])][0] < 1
									&& !isReviveSkill((int) this.unitInfo[this.getUnitId(this.actionData[2])][5]) || this.unitStats[this.getUnitId(this.actionData[3])][0]
									> 0 && isReviveSkill((int) this.unitInfo[this.getUnitId(this.actionData[2])][5]));
							break;
						}
						if (isSelectKey(key)) {
							this.assignAction(this.actionData[3], (int) this.unitInfo[this.getUnitId(this.actionData[2])][5],
									(int) this.unitInfo[this.getUnitId(this.actionData[2])][6]);
							this.clearKeyPending();
							break;
						}
						if (key == -7) {
							this.selectPhaseByMenu();
							this.clearKeyPending();
						}
						break;
					default:
						break;
					}
				}
				break;
			}
		case 21: // battle result
			{
				clearKeyPending();
				// KEY_NUM5 advances the result pages only after 10 frames. Index 4 is the final
				// page, and grantRewards runs as soon as it is reached.
				if (key == Canvas.KEY_NUM5 && this.animFrame >= 10) {
					if (this.hitResult == 0) {
						this.panel.clearPreview();
						this.showMessage("\u751f\u547d#n\u7269\u653b#n\u9b54\u653b#n\u901f\u5ea6#n\u9b54\u6cd5#n\u7269\u9632#n\u9b54\u9632#n\u5e78\u8fd0",
								240, 0);
						this.advanceStep();
						if (this.hitResult == 4) {
							this.grantRewards();
						}
						break;
					}
					if (this.hitResult != 4) {
						this.panel.clearPreview();
						this.advanceStep();
						if (this.hitResult == 4) {
							this.grantRewards();
						}
						break;
					}
					// Leaving the rewards: battle data is dropped and the map's data is reloaded
					// before state -11 fades back to the map.
					if (this.phase == 2 && this.loadStep == -1) {
						this.state = -11;
						this.messageLines = null;
						this.panel.effects = null;
						this.actionData = null;
						this.monsterIds = null;
						this.screen.images = null;
						this.loadMap(this.panel.index, true);
						int levelUpHint = 0;
						this.hitResult = 0;
						while (this.hitResult < 3) {
							if (this.unitStats[this.hitResult][0] >= 1 && (this.activeMask[2] & 1 << this.hitResult) != 0) {
								// Flags 33 and 34 restore a fifth of the maximum HP and MP after
								// each battle.
								if (this.isFlagSet(this.hitResult, 33)) {
									this.unitStats[this.hitResult][0] += this.unitStats[this.hitResult][2] / 5;
								}
								if (this.isFlagSet(this.hitResult, 34)) {
									this.unitStats[this.hitResult][1] += this.unitStats[this.hitResult][3] / 5;
								}
								this.clampStats(this.hitResult);
								// Hint 3 is shown when a present, living hero has reached level 40
								// while bagSlots[1] is still 0, which is where experience stops.
								if (this.charValues[this.hitResult][0] >= 40 && this.bagSlots[1] == 0) {
									levelUpHint = 1;
								}
							}
							this.hitResult++;
						}
						if (levelUpHint != 0) {
							this.panel.showHint(3, false);
						}
					}
				}
				break;
			}
		case 22: // title menu
			clearKeyPending();
			// Input is ignored until fadeLevel passes 120.
			if (fadeLevel > 120 && isUpDownKey(key)) {
				hitResult = stepCycle(hitResult, 1, 2, key);
				break;
			}
			if (fadeLevel > 120 && isSelectKey(key)) {
				// Row 2 quits to the title. Both release modes run, and the screen returns to its
				// state 10.
				if (hitResult == 2) {
					releaseResources(0);
					this.releaseResources(1);
					animFrame = 0;
					lastAction = -1;
					screen.state = 10;
					screen.progress = 0;
					screen.musicTrack = 0;
					screen.images = null;
					break;
				}
				if (screen.musicOn) {
					screen.stopMusic();
				}
				// With no save (saveInfo[0] still -1) this row calls screen.saveGame instead of
				// loading.
				if (saveInfo[0] == -1) {
					screen.saveGame();
					break;
				}
				loadByteMatrix(charValues, 12);
				loadBytes(activeMask, 14);
				// activeCount is recounted from the loaded party mask.
				activeCount = 0;
				for (byte hero = 2; hero > -1; hero--) {
					if ((activeMask[2] & 1 << hero) != 0) {
						activeCount++;
					}
				}
				loadFaceImages();
				screen.loadMoneyIcon();
				screen.startGame();
			}
			break;
		default:
			break;
		}
		if (state == -10 && isSelectKey(key)) {
			clearKeyPending();
		}
	}

     /**
      * Charges the price field, which the caller sets beforehand. type and itemId are only used to
      * ask isBagFull.
      */
     public final boolean trySpend(int type, int itemId, boolean allowNoStorage) {
        // Succeeds when the price is affordable and isBagFull is false. With allowNoStorage,
        // affordability alone is enough. On failure the alert code is 0 for too little money and 2
        // for no room.
        if (gold >= price && !this.isBagFull(type, itemId) || allowNoStorage && gold >= price) {
            gold -= price;
            return true;
        }
        if (gold < price) {
            this.showAlert("金钱不足！", 0);
        } else {
            this.showAlert("背包空间不足。", 0);
        }
        panel.showHint(gold < price ? 0 : 2, true);
        return false;
    }

     /**
      * Refills HP and MP of all three heroes to their maxima.
      */
     public final void resetStats() {
        for (byte j = 0; j < 3; ++j) {
            this.unitStats[j][0] = this.unitStats[j][2];
            this.unitStats[j][1] = this.unitStats[j][3];
        }
    }

    /**
     * The list of the gem workshop (-30) in panel.materials, entries as in crafting {id, count or
     * quality, gem, bag slot}: for hitResult 1 the gems held twice or more below the top level
     * (id % 4 is the level), for 2 the pieces without a gem, then (cursor2 holding the piece's
     * slot) the gems but gem 0, which byte 2 of a piece cannot hold (0 is no gem), for 3 the
     * pieces with a gem. With rebuild the list is made anew from the top; the hint line follows
     * the cursor: a gem's description, a piece's buildStatLines.
     */
    private void listGemWork(boolean rebuild) {
        boolean gems = hitResult == 1 || this.cursor2 != -1;
        if (rebuild) {
            cursor = 0;
            scrollOffset = 0;
            panel.materials.removeAllElements();
            byte kind = (byte) (gems ? 1 : 2);
            for (byte slot = 0; slot < itemLists[kind].size(); slot++) {
                byte[] entry = getEntry(kind, slot);
                // Combining lists gems held at least twice below level 3 (id % 4 < 3). Choosing a
                // gem lists every gem but id 0. The piece lists show pieces with a gem for
                // hitResult 3 and without one otherwise.
                if (hitResult == 1 ? entry[1] > 1 && entry[0] % 4 < 3 : gems ? entry[0] > 0 : entry[2] > 0 == (hitResult == 3)) {
                    panel.materials.addElement(new byte[]{entry[0], entry[1], gems ? 0 : entry[2], slot});
                }
            }
        }
        if (panel.materials.size() > 0) {
            byte[] entry = panel.materialAt(cursor);
            if (gems) {
                title = detailLines[entry[0]].toString();
            } else {
                panel.buildStatLines(infoLines, entry[0], entry[1], entry[2], true);
            }
        }
    }

    /**
     * Rebuilds the stat lines for the highlighted recipe and appends its two material names, ids
     * recipe - 7 and recipe - 6, to the title.
     */
    private void appendMaterialInfo() {
        this.panel.buildStatLines(this.infoLines, this.shopLists[1][this.cursor], (byte) 0, (byte) 0, false);
        this.title = new StringBuffer().append(this.title).append("【材料1:#8").append(this.itemNames[2][this.shopLists[1][this.cursor] - 7])
                .append("#1,材料2:#8").append(this.itemNames[2][this.shopLists[1][this.cursor] - 6]).append("#1】").toString();
    }

    /**
     * Text entries are separated by #n, and each slot replaces one of the four line tables.
     */
    public final void showMessage(String text, int lineWidth, int slot) {
        if (slot == 0) {
            this.messageLines = this.wrapText(text, lineWidth);
            return;
        }
        if (slot == 1) {
            this.infoLines = this.wrapText(text, lineWidth);
            return;
        }
        if (slot == 2) {
            this.detailLines = this.wrapText(text, lineWidth);
            return;
        }
        if (slot == 3) {
            this.hintLines = this.wrapText(text, lineWidth);
        }
    }

    /**
     * pos is reset because the read helpers continue from it.
     */
    public final void loadTitleTexts(String resource) {
        this.pos = 0;
        this.detailLines = this.readStrings(this.loadResource(resource, -1));
    }

    /**
     * Base prices: consumables use ten times their action's column 3 (item 0 is fixed at 999),
     * gems rank × 100, list 3 items order × 100, equipment [1] × 100 + [2]. markup raises gems by
     * 2.5 times and the rest by 1.5 times, so 200 becomes 300.
     */
    public final short getPrice(byte id, int category, boolean markup) {
        short value = 0;
        if (category == 0) {
            value = (short) (id == 0 ? 999 : this.actions[id + 39][3] * 10);
        } else if (category == 1) {
            value = (short) (this.rankData[id][1] * 100);
        } else if (category == 3) {
            value = (short) (this.orderData[id] * 100);
        } else if (category == 2) {
            value = (short) (this.itemData[id][1] * 100 + this.itemData[id][2]);
        }
        if (markup) {
            return (short) (category == 1 ? value * 25 / 10 : value * 15 / 10);
        }
        return value;
    }

    /**
     * Arrows point left on party slots and are mirrored on enemy slots.
     */
    private void drawSelectArrow(int x, int y, byte slot) {
        // For cells of kind 3 the arrow appears only on the slot stored in actionData[3].
        if (this.unitInfo[this.getUnitId(this.actionData[2])][5] == 3 && slot != this.actionData[3]) {
            return;
        }
        if (!this.matchesTarget(slot, this.unitInfo[this.getUnitId(this.actionData[2])][5])) {
            return;
        }
        // the offset counter cycles from -3 to 3 so the arrow bobs sideways
        if (++this.blink > 3) {
            this.blink = -3;
        }
        // abs turns -3..3 into offsets 3,2,1,0,1,2,3.
        this.directGraphics.drawImage(this.sprites[0], x + this.abs(this.blink), y, Graphics.BOTTOM | Graphics.HCENTER, slot < 6 ? 0 : this.manipulations[4]);
    }

    /**
     * Starts a new game from data.d and mypro.d: fresh hero stats, levels, flags and experience,
     * and empty bag lists except the one record in list 4.
     */
    public final void newGame() {
        this.loadData();
        this.chapter = -1;
        this.activeCount = 1;
        this.levelData = null;
        this.charValues = null;
        this.activeMask = null;
        this.panel.loaded = false;
        this.panel.page = 1;
        // activeMask[4] restarts at 0 rather than the field's initial -1.
        this.activeMask = new byte[]{0, 0, 2, 5, 0};
        // mypro.d holds, in order, hero stats, levelData, charValues and experience. pos must be
        // reset before reading it.
        byte[] data = this.loadResource("data/mypro.d", -1);
        this.pos = 0;
        short[][] stats = this.readShortMatrix(data, 0);
        this.levelData = this.readByteMatrix(data);
        this.charValues = this.readByteMatrix(data);
        this.experience = this.readShortMatrix(data, 0);
        // Only the three hero rows of unitStats are seeded from the file.
        for (byte j = 2; j > -1; --j) {
            System.arraycopy(stats[j], 0, this.unitStats[j], 0, stats[j].length);
        }
        for (byte j = (byte) (this.itemLists.length - 1); j >= 0; --j) {
            this.itemLists[j].removeAllElements();
        }
        this.itemLists[4].addElement(new byte[10]);
    }

     /**
      * Returns the count held for an item id, 0 when none is held.
      */
     public final byte getCount( int type, int itemId) {
         int index;
        if ((index = this.findEntry(type, itemId)) != -1) {
            return this.getEntry(type, index)[1];
        }
		
        return 0;
    }

     /**
      * Lists other than 2 stack into an existing entry. No cap is applied here; the shop handlers
      * test 99 before calling. Equipment always gets a new entry whose second byte is the given
      * amount, used as quality.
      */
     public final void addCount( int type, int itemId, int amount) {
         int index;
        if (type != 2) {
            if ((index = this.findEntry(type, itemId)) != -1) {
                this.getEntry(type, index)[1] += amount;
                return;
            }
            this.itemLists[type].addElement(new byte[]{(byte)itemId, (byte)amount});
            return;
        }
        this.itemLists[type].addElement(new byte[]{(byte)itemId, (byte)amount, 0 });
    }

     public final void removeCount(int type, int index, int amount) {
        // Here index is a list position, not an item id. Type 2 entries are always removed outright.
        // Other entries are removed only once their count drops below 1.
        if (type != 2 && (this.getEntry(type, index)[1] -= amount) >= 1) {
            return;
        }
        this.itemLists[type].removeElementAt(index);
    }

     final byte[] getEntry( int type, int index) {
        return (byte[])this.itemLists[type].elementAt(index);
    }

     /**
      * The first parameter selects the bag list (the type) and the second is the item id to match.
      * The search runs from the end, so the last matching index is returned; -1 means the list
      * holds no such id.
      */
     private  int findEntry( int type, int itemId) {
        if (this.itemLists[type].size() == 0) {
            return -1;
        }
        for (int k = this.itemLists[type].size() - 1; k > -1; --k) {
            if (itemId == this.getEntry(type, k)[0]) {
                return k;
            }
        }
        return -1;
    }

     /**
      * Switches the host screen to its state 30 and this one to the panel, resetting the panel's
      * selection and delay.
      */
     final void initGame() {
		screen.state=30;
        this.state = -10;
        if (this.panel != null) {
            this.panel.delay = 6;
            this.panel.selected = 0;
        }
        if (this.panel != null) {
            this.panel.reset(false);
        }
    }

    public final byte[] loadDataFile(int index) {
        return this.loadResource("4", index);
    }

     public final void showAlert( String message,  int type) {
        this.message = message;
        this.slideOffset = 120;
        this.lowDialog = 0;
        // type 0 shows the dialog at y 142 for 15 frames and type 1 does the same at y 284
        // instead. type -1 keeps it until alertTimer changes. Any other type leaves alertTimer
        // as it was.
        if (type == 0) {
            this.alertTimer = 15;
            return;
        }
        if (type == -1) {
            this.alertTimer = -1;
            return;
        }
        if (type == 1) {
            this.alertTimer = 15;
            this.lowDialog = 1;
            return;
        }
    }

    /**
     * Draws the current alert each frame. A timed alert slides in until slideOffset is 0 and then
     * counts down 15 frames. A waiting alert only slides in and stays until a confirm key clears
     * it.
     */
    final void updateMessage() {
        if (this.alertTimer > 0) {
            this.drawWrappedDialog(this.message, this.lowDialog == 0 ? 142 : 284, this.slideOffset);
            // The countdown starts only after slideOffset has shrunk to 0.
            if (this.slideOffset == 0) {
                --this.alertTimer;
                return;
            }
            this.slideOffset = shrink(this.slideOffset, 3);
            return;
        }
        if (this.alertTimer < 0) {
            this.drawWrappedDialog(this.message, 142, this.slideOffset);
            if (this.slideOffset != 0) {
                this.slideOffset = shrink(this.slideOffset, 3);
                return;
            }
        }
    }

    private void loadMonsterImages() {
        this.pos = 0;
        byte[] frameCounts = this.readBytes(this.loadResource("data/monN.d", -1));
        for (byte j = 0; j < this.monsterCount; ++j) {
            // The frame count for each monster comes from monN.d, indexed by column 11 of its
            // block row. Slots 2 and up of frameImages hold monsters, so monsterCount can be at most 4.
            this.frameImages[j + 2] = new Image[frameCounts[this.actionScripts[this.monsterIds[j]][11]]];
            for ( byte k = 0; k < this.frameImages[j + 2].length; ++k) {
                this.frameImages[j + 2][k] = this.loadImageAt(new StringBuffer().append("data/battle/mon").append(this.actionScripts[this.monsterIds[j]][11]).append(".i").toString(), k);
            }
        }
    }

    /**
     * The heroes share sheet 1: 94 frames from my.i, with ten poses per hero.
     */
    private void loadMyImages() {
        if (this.frameImages[1] == null) {
            this.frameImages[1] = new Image[94];
        }
        for ( byte j = 0; j < this.frameImages[1].length; ++j) {
            this.frameImages[1][j] = this.loadImageAt("data/battle/my.i", j);
        }
        this.loadSkillTable("battle/my.d", 1);
    }

     final void drawHints( boolean left,  boolean right) {
        if (left) {
            this.graphics.drawImage(this.images[0], 0, 320, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (right) {
            this.graphics.drawImage(this.images[1], 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

     /**
      * help.t holds helpLines, nameTexts and itemNames in that order, and the panel is created
      * only after every table is loaded.
      */
     final void init() {
        /* 加载数据 */
        byte[] data = this.loadResource("data/help.t", -1);
        this.pos = 0;
        this.helpLines = this.readStrings(data);
        nameTexts = this.readStringMatrix(data);
        itemNames = this.readStringMatrix(data);
        this.loadData();
        screen.playTrack(9,true);
		panel = new ItemMenu(this);
    }

    /**
     * data.d is read in a fixed order, and pos is reset first because each read continues where
     * the last ended.
     */
    private void loadData() {
        byte[] data = this.loadResource("data/data.d", -1);
        this.pos = 0;
        this.actions = this.readByteMatrix(data);
        this.skillLists = this.readByteMatrix(data);
        this.itemData = this.readByteMatrix(data);
        this.rankData = this.readByteMatrix(data);
        this.orderData = this.readBytes(data);
        this.extraData = this.readByteMatrix(data);
    }

    /**
     * Reads one sheet's part frames and animation rows from the same file, in that order.
     */
    private void loadSkillTable(String file, int sheet) {
        byte[] data = this.loadResource(new StringBuffer().append("data/").append(file).toString(), -1);
        this.pos = 0;
        this.animFrames[sheet] = this.readByteMatrix3D(data);
        this.animations[sheet] = this.readShort3D(data, 0);
    }

    /**
     * Draws the summary page (hitResult 0) or one hero's level-up page (1 to 3). The prompt blinks
     * five frames out of nine after frame 9.
     */
    private void paintResult(Graphics g) {
        drawHeaderBar(3, 30);
        drawOutlinedText(new StringBuffer().append("战斗").append(this.rewardGold == 0 ? "失败" : "胜利").toString(), 2, 8, 0, 5, 0);
        if (this.animFrame > 9 && (this.animFrame % 9) >= 0 && (this.animFrame % 9) <= 4) {
            drawOutlinedText("按5键继续", 240, 8, Graphics.TOP | Graphics.RIGHT, 0, 0);
        }
        for (byte j = 0; this.hitResult == 0 && j < 3; ++j) {
            // activeMask[2] is a bitmask of the heroes included in the summary, one bit per hero
            // index.
            if ((this.activeMask[2] & 1 << j) != 0) {
                this.drawBeveledBox(0, 65 + j * 83, 240, 58, 0);
                drawOutlinedText(this.nameTexts[0][j].toString(), 29, 69 + j * 83, Graphics.TOP | Graphics.HCENTER, 10, 0);
                this.drawPortrait(j, 172, 53 + j * 83, this.manipulations[4]);
                drawOutlinedText(new StringBuffer().append("等级 ").append(this.charValues[j][0]).toString(), 65, 69 + j * 83, 0, 0, 0);
                drawOutlinedText("经验 ", 65, 95 + j * 83, 0, 0, 0);
                this.drawSlotStats(105, 92 + j * 83, 92, 4, j, 3);
                // The gain shown is recomputed with the level before the battle (one lower for a
                // hero that levelled), and it rises up to 6 px over the first frames.
                drawOutlinedText(new StringBuffer().append("+").append(calcExpGain(j, this.actionData[j] == -2 ? this.charValues[j][0] : this.charValues[j][0] - 1)).toString(), 30, 99 + j * 83 - (this.animFrame < 6 ? this.animFrame : 6), Graphics.TOP | Graphics.HCENTER, 2, 0);
            }
        }
        if (this.hitResult != 0) {
             byte j = (byte)(this.hitResult - 1);
            this.drawBeveledBox(0, 65, 240, 58, 0);
            drawOutlinedText(this.nameTexts[0][j].toString(), 29, 69, Graphics.TOP | Graphics.HCENTER, 10, 0);
            this.drawPortrait(j, 172, 53, this.manipulations[4]);
            drawOutlinedText(new StringBuffer().append("升到").append(this.charValues[j][0]).append("级！").toString(), 83, 69, 0, 8, 0);
			
			// The level-up picture slides in from the right by slideOffset.
			g.drawImage(screen.images[0], 120+this.slideOffset, 135, Graphics.TOP | Graphics.HCENTER);
            if (this.actionData[j] > -1) {
                // skillLists[j] holds pairs: the even byte indexes the skill name, and the odd byte is
                // 1 for a newly learned skill and otherwise marks an upgrade.
                drawColoredText(new StringBuffer().append(this.skillLists[j][(this.actionData[j] << 1) + 1] == 1 ? "#9学会#5" : "").append(this.nameTexts[2][this.skillLists[j][this.actionData[j] << 1]].toString()).append(this.skillLists[j][(this.actionData[j] << 1) + 1] == 1 ? "" : "#9升级").toString(), 40, 95, 5, 0);
            }
            this.drawBeveledBox(0, 174, 240, 136, 0);
            // Stat labels fill two columns of four, and each nonzero statBonus is drawn beside its
            // label.
            for ( byte k = 0; k < this.messageLines.length; ++k) {
                drawOutlinedText(this.messageLines[k].toString(), 37 + (k < 4 ? 0 : 104), 184 + 28 * (k < 4 ? k : k - 4), 0, 0, 0);
                if (this.panel.statBonus[k] != 0) {
                    drawOutlinedText(new StringBuffer().append("+").append(this.panel.statBonus[k]).toString(), 73 + (k < 4 ? 0 : 104), 184 + 28 * (k < 4 ? k : k - 4), 0, 2, 0);
                }
            }
        }
    }

    /**
     * Draws the rewards page: the gem drop in actionData[0], then up to four (kind, id) pairs in
     * actionData[1..8] that hold an id of 0 or more, and the gold.
     */
    private void paintRewards(Graphics g) {
        drawHeaderBar(3, 30);
        drawOutlinedText("战斗奖励", 2, 8, 0, 5, 0);
	if (this.phase == 2 && this.loadStep == -1 && ((this.animFrame % 9) >= 0 && (this.animFrame % 9) <= 4)) {
            drawOutlinedText("按5键继续", 240, 8, Graphics.TOP | Graphics.RIGHT, 0, 0);
        }
        drawBeveledBox(0, 63, 240, 190, 0);
        if (this.actionData[0] > -1) {
            g.drawImage(panel.itemIcons[1][iconIndex(this.actionData[0], (byte) 1)], 84, 87, Graphics.HCENTER | Graphics.VCENTER);
            drawOutlinedText(this.itemNames[1][this.actionData[0]].toString(), 94, 78, 0, 0, 0);
        }
         byte k = 0;
        for (byte index = 0; index < 4; ++index) {
            if (this.actionData[(index << 1) + 2] >= 0) {
                 byte row = (byte)(this.actionData[(index << 1) + 1] > 1 ? 2 : this.actionData[(index << 1) + 1]);
				 byte col = this.iconIndex(this.actionData[(index << 1) + 2], this.actionData[(index << 1) + 1]);
                g.drawImage(panel.itemIcons[row][col], 84, 116 + k * 28, Graphics.HCENTER | Graphics.VCENTER);
                if (this.actionData[(index << 1) + 1] == 2) {
                    // The label for a type 2 reward comes from the last entry in bag list 2.
                    drawEquipName(76, 107 + k * 28, this.getEntry(2, this.itemLists[2].size() - 1)[2], this.getEntry(2, this.itemLists[2].size() - 1)[1], this.getEntry(2, this.itemLists[2].size() - 1)[0], false);
                } else {
                    drawOutlinedText(this.itemNames[this.actionData[(index << 1) + 1]][this.actionData[(index << 1) + 2]].toString(), 94, 107 + k * 28, 0, 0, 0);
                }
                ++k;
            }
        }
        this.drawBeveledBox(0, 268, 240, 35, 0);
        if (this.rewardGold > 0) {
            drawOutlinedText(new StringBuffer().append("获得金：").append(this.rewardGold).toString(), 120, 275, Graphics.TOP | Graphics.HCENTER, 7, 0);
        }
    }

    /**
     * Walks hitResult through heroes 0 to 2 for the level-up screens. A hero whose actionData entry is -2 is
     * skipped by recursing. Once hitResult is 3 the next call sets it to 4, and recursion goes at most
     * three deep.
     */
    private void advanceStep() {
        if (this.hitResult == 3) {
            this.hitResult = 4;
            return;
        }
        if (this.actionData[this.hitResult++] != -2) {
             byte hero;
            if ((hero = (byte)(this.hitResult - 1)) == 0) {
                // These gains must match levelUp's growth for the same hero. statBonus[0..2] mirror
                // unitStats columns 2, 4 and 6, statBonus[4..6] mirror columns 3, 5 and 7, and statBonus[3]
                // and statBonus[7] mirror columns 8 and 9. paintResult shows 0-3 in the left column
                // and 4-7 in the right.
                this.panel.statBonus[0] = 6;
                this.panel.statBonus[4] = 9;
                this.panel.statBonus[1] = 2;
                this.panel.statBonus[5] = 3;
                this.panel.statBonus[2] = 6;
                this.panel.statBonus[6] = 5;
			} else if (hero == 1) {
                this.panel.statBonus[0] = 9;
                this.panel.statBonus[4] = 6;
                this.panel.statBonus[1] = 6;
                this.panel.statBonus[5] = 5;
                this.panel.statBonus[2] = 2;
                this.panel.statBonus[6] = 4;
            } else if (hero == 2) {
                this.panel.statBonus[0] = 7;
                this.panel.statBonus[4] = 8;
                this.panel.statBonus[1] = 3;
                this.panel.statBonus[5] = 4;
                this.panel.statBonus[2] = 4;
                this.panel.statBonus[6] = 5;
            }
            if ((this.charValues[hero][0] - 1) % 10 == 0) {
                this.panel.statBonus[3] = 1;
            }
            if ((this.charValues[hero][0] - 1) % 5 == 0) {
                this.panel.statBonus[7] = 1;
            }
            this.slideOffset = 120;
            return;
        }
        this.advanceStep();
    }

    /**
     * Rolls drops into the bag and actionData, adds the gold, and reports drops lost to a full
     * bag. releaseResources(1) runs first, so the battle arrays are gone from here on.
     */
    private void grantRewards() {
        this.releaseResources(1);
        this.hitResult = 4;
        for ( byte j = 0; j < 4; ++j) {
            this.actionData[(j << 1) + 2] = -1;
        }
        if (this.bossLayout == null) {
            if (this.rewardGold != 0) {
                // A normal win always drops a gem of the lowest level (ids 0, 4, 8 up to 28).
                this.actionData[0] = (byte)(this.randomIndex(8) << 2);
                if (this.isBagFull(1, this.actionData[0])) {
                    // panel.full is inverted: false marks that a drop had no room and was lost.
                    // It is set back to true after the message below.
                    this.panel.full = false;
                } else {
                    this.addCount(1, this.actionData[0], 1);
                }
            }
            for ( byte j = 0; j < this.monsterCount; ++j) {
                // Each monster then has a 5 in 100 chance to drop consumable column 10 of its
                // script row.
                if (this.rewardGold != 0 && this.randomIndex(100) < 5) {
                    this.actionData[(j << 1) + 1] = 0;
                    this.actionData[(j << 1) + 2] = this.actionScripts[this.monsterIds[j]][10];
                    if (this.actionData[(j << 1) + 2] != -1) {
                        if (this.isBagFull(0, this.actionData[(j << 1) + 2])) {
                            this.panel.full = false;
                        } else {
                            this.addCount(0, this.actionData[(j << 1) + 2], 1);
                        }
                    }
                } else {
                    this.actionData[(j << 1) + 2] = -1;
                }
            }
        } else if (this.rewardGold != 0) {
            // A boss gives a gem from bossLayout[0], an equipment piece from bossLayout[2] with a
            // quality drawn from bossLayout[0], and a list 3 item from bossLayout[1].
            this.actionData[0] = this.bossLayout[0][this.randomIndex(this.bossLayout[0].length)];
            if (this.isBagFull(1, this.actionData[0])) {
                this.panel.full = false;
            } else {
                this.addCount(1, this.actionData[0], 1);
            }
             byte roll = (byte)this.randomIndex(100);
            this.actionData[1] = 2;
            // roll / 10 turns the 0-99 value into one of ten buckets, so bossLayout[2] and bossLayout[1]
            // need at least ten entries.
            this.actionData[2] = this.bossLayout[2][roll / 10];
            if (this.actionData[2] != -1 && this.isBagFull(2, this.actionData[2])) {
                this.panel.full = false;
            } else if (this.actionData[2] != -1) {
                this.addCount(2, this.actionData[2], this.bossLayout[0][this.randomIndex(this.bossLayout[0].length)]);
            }
            roll = (byte)this.randomIndex(100);
            this.actionData[3] = 3;
            this.actionData[4] = this.bossLayout[1][roll / 10];
            if (this.actionData[4] != -1 && this.isBagFull(3, this.actionData[4])) {
                this.panel.full = false;
            } else if (this.actionData[4] != -1) {
                this.addCount(3, this.actionData[4], 1);
            }
        }
        if (anyUnitHasFlag(36)) {
            // Flag 36 adds 10 percent gold: 150 becomes 165.
            this.rewardGold = this.rewardGold * 110 / 100;
        }
        this.gold += this.rewardGold;
		System.out.println(!this.panel.full);
        if (!this.panel.full) {
            this.showAlert("背包已满，道具消失。", 0);
            if (this.bagSlots[0] < 60) {
                panel.showHint(2, true);
            }
            this.panel.full = true;
        }
    }

    /**
     * Raises one hero a level: fixed growth per hero, a column 8 point every ten levels and a
     * column 9 point every five, a full refill, and the skill picked up at odd levels.
     */
    public final void levelUp( byte hero) {
        this.toggleSlots(hero, true);
        ++this.charValues[hero][0];
		System.out.println("------------- me = "+hero);
        // stat growth per hero
        if (hero == 0) {
            this.unitStats[hero][2] += 6;
            this.unitStats[hero][3] += 9;
            this.unitStats[hero][4] += 2;
            this.unitStats[hero][5] += 3;
            this.unitStats[hero][6] += 6;
            this.unitStats[hero][7] += 5;
        } else if (hero == 1) {
            this.unitStats[hero][2] += 9;
            this.unitStats[hero][3] += 6;
            this.unitStats[hero][4] += 6;
            this.unitStats[hero][5] += 5;
            this.unitStats[hero][6] += 2;
            this.unitStats[hero][7] += 4;
        } else if (hero == 2) {
            this.unitStats[hero][2] += 7;
            this.unitStats[hero][3] += 8;
            this.unitStats[hero][4] += 3;
            this.unitStats[hero][5] += 4;
            this.unitStats[hero][6] += 4;
            this.unitStats[hero][7] += 5;
        }
        // (level - 1) % 10 == 0 fires on reaching 11, 21 and so on, and % 5 fires on 6, 11, 16 and
        // so on.
        if ((this.charValues[hero][0] - 1) % 10 == 0) {
            ++this.unitStats[hero][8];
        }
        if ((this.charValues[hero][0] - 1) % 5 == 0) {
            ++this.unitStats[hero][9];
        }
        this.unitStats[hero][0] = this.unitStats[hero][2];
        this.unitStats[hero][1] = this.unitStats[hero][3];
        this.toggleSlots(hero, true);
        // Only odd levels below 58 fetch a skill. The index is (level - 3) >> 1, so level 3 reads
        // entry 0 and level 57 reads entry 27. Otherwise -1 marks no skill, which paintResult
        // tests with actionData[j] > -1.
        if (this.charValues[hero][0] < 58 && this.charValues[hero][0] % 2 == 1) {
            this.pos = 0;
            byte[] data = this.readBytes(this.loadResource(new StringBuffer().append("data/other/skillup").append(hero).append(".d").toString(), -1));
            this.actionData[hero] = data[this.charValues[hero][0] - 3 >> 1];
        } else {
            this.actionData[hero] = -1;
        }
    }

    // Experience needed to reach the given level
    public static short calcExpForLevel(int level) {
        short expNeeded = (short) ((level < 10 ? 30 + (level * 12) :
                level < 30 ? ((level * level) / 10 + (24 * level)) :
                        level < 40 ? (level * level) + 1 :
                                level < 50 ? ((level * level) * 11) / 10 + 1 : ((level * level) * 12) / 10 + 1));
        return expNeeded;
    }

    /**
     * Learning sets level 1 and bumps the skill count in skillLists[hero][1], and a known skill
     * gains a level. Indexes below 1 are ignored.
     */
    public final void raiseSkillLevel(byte hero, byte skill) {
        if (skill < 1) {
            return;
        }
        if (skillLists[hero][(skill << 1) + 1] == 0) {
            skillLists[hero][(skill << 1) + 1] = 1;
            skillLists[hero][1]++;
        } else {
            skillLists[hero][(skill << 1) + 1]++;
        }
    }

    final void loadFaceImages() {
        if (icons == null) {
            icons = new Image[3];
        }
        for (byte i = 0; i < icons.length; i = (byte) (i + 1)) {
            icons[i] = loadImageAt("face/t0.i", i);
        }
    }

    final void drawItemImage(int x, int y, int anchor, int imageIndex) {
        graphics.drawImage(sprites[imageIndex], x, y, anchor);
    }

    /**
     * Loads the skill sheet once: 110 images from skill0.i and 107 from skill1.i into one array of
     * 217. The two part tables are merged with the first at the front and the second filling the
     * end.
     */
    final void loadSkillImages() {
        if (frameImages[0] != null) {
            return;
        }
        frameImages[0] = new Image[217];
        for (int i = 0; i < 110; i++) {
            frameImages[0][i] = loadImageAt("data/battle/skill0.i", i);
        }
        for (int i = 110; i < 217; i++) {
            frameImages[0][i] = loadImageAt("data/battle/skill1.i", i - 110);
        }
        byte[] data = loadResource("data/battle/skill.d", -1);
        pos = 0;
        byte[][][] entries = readByteMatrix3D(data);
        byte[][][] entries2 = readByteMatrix3D(data);
        // All skill animation rows come from the file's third table, which indexes the merged part
        // tables.
        animations[0] = readShort3D(data, 0);
        animFrames[0] = null;
        animFrames[0] = new byte[entries.length + entries2.length][][];
        for (int i = entries.length - 1; i > -1; i--) {
            animFrames[0][i] = new byte[entries[i].length][];
            for (int k = entries[i].length - 1; k > -1; k--) {
                animFrames[0][i][k] = new byte[entries[i][k].length];
                System.arraycopy(entries[i][k], 0, animFrames[0][i][k], 0, entries[i][k].length);
            }
        }
        int srcIdx = entries2.length - 1;
        int dstIdx = animFrames[0].length - 1;
        while (srcIdx > -1) {
            animFrames[0][dstIdx] = new byte[entries2[srcIdx].length][];
            for (int k = entries2[srcIdx].length - 1; k > -1; k--) {
                animFrames[0][dstIdx][k] = new byte[entries2[srcIdx][k].length];
                System.arraycopy(entries2[srcIdx][k], 0, animFrames[0][dstIdx][k], 0, entries2[srcIdx][k].length);
            }
            srcIdx--;
            dstIdx--;
        }
    }

    /**
     * Draws the slot's current animation row and advances it. It returns true once a non-looping
     * animation has passed its last row, or for an empty one, and callers use that to move to the
     * next step.
     */
    public final boolean drawAnimFrame(int slot, int sheet, int frame, int x, int y, boolean pingPong, int transform) {
        if (frameStep[slot] >= animations[sheet][frame].length) {
            if (!pingPong || animations[sheet][frame].length == 0) {
                return true;
            }
            frameStep[slot] = 0;
        }
        drawSkillParts(sheet, x, y, animations[sheet][frame][frameStep[slot]][0], transform);
        advanceFrameTick(slot, sheet, frame);
        return false;
    }

    /**
     * Moves to the next row once the row's hold count in [1] has been drawn.
     */
    private void advanceFrameTick(int slot, int sheet, int frame) {
        if (++frameTick[slot] >= animations[sheet][frame][frameStep[slot]][1]) {
            frameStep[slot]++;
            frameTick[slot] = 0;
        }
    }

    /**
     * Shrinks both offsets toward 0 and draws the walking animation at the offset point. When both
     * reach 0 the unit enters nextState and its animation restarts.
     */
    private void updateUnit(byte slotIndex, int x, int y, int nextState) {
        moveData[slotIndex][1] = reduceByRatio(moveData[slotIndex][1], 3);
        moveData[slotIndex][2] = reduceByRatio(moveData[slotIndex][2], 5);
        drawAnimFrame(slotIndex, slotIndex < 3 ? 1 : slotIndex - 1, slotIndex < 3 ? 0 + (slotIndex * 10) : 0,
                x + moveData[slotIndex][1], y + moveData[slotIndex][2], true, 0);
        if (moveData[slotIndex][1] == 0 && moveData[slotIndex][2] == 0) {
            moveData[slotIndex][0] = (short) nextState;
            frameStep[slotIndex] = 0;
        }
    }

    /**
     * Draws every part of one part frame. Adding 100 lets signed bytes from -100 reach image
     * indexes up to 227, dirSign mirrors the x offset, and frameMap turns the part's orientation
     * into anchor and transform for the chosen direction.
     */
    private void drawSkillParts(int sheet, int x, int y, short frameIndex, int transform) {
        for (byte i = 0; i < animFrames[sheet][frameIndex].length; i = (byte) (i + 1)) {
            directGraphics.drawImage(frameImages[sheet][animFrames[sheet][frameIndex][i][0] + 100],
                    x + (animFrames[sheet][frameIndex][i][1] * dirSign[transform]),
                    y + animFrames[sheet][frameIndex][i][2],
                    anchorTable[frameMap[transform][animFrames[sheet][frameIndex][i][3]]],
                    manipulations[frameMap[transform][animFrames[sheet][frameIndex][i][3]]]);
        }
    }

    /**
     * Stores an effect request and restarts counter 0.
     */
    public final void setTarget(int effect, byte x, byte y, boolean loop) {
        frameStep[0] = 0;
        effectId = (byte) effect;
        offsetX = x;
        offsetY = y;
        looping = loop;
    }

    /**
     * Crops the 12 status icons, 10 by 10 each, once per load.
     */
    private void loadBuffIcons() {
        if (buffIcons != null) {
            return;
        }
        Image fullImage = loadImage("ico/buff.png");
        buffIcons = new Image[12];
        for (byte i = 0; i < buffIcons.length; i = (byte) (i + 1)) {
            buffIcons[i] = cropFrame(fullImage, i, 10, 10, 0);
        }
    }

    /**
     * True for actions 2, 14, 21, 24 and 47 and for 40 to 43. The bag uses it to decide which
     * consumables stay usable outside battle.
     */
    static boolean isAreaSkill(int skillId) {
        if (skillId != 2 && skillId != 14 && skillId != 21 && skillId != 24 && skillId != 47) {
            if (skillId <= 39 || skillId >= 44) {
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Category 0 sets animFrame and repaints. Category 1 passes through state -10 for the repaint
     * and then takes actionCode as the new state.
     */
    public final void setSelection(int actionCode, int category) {
        if (category == 0) {
            animFrame = actionCode;
        } else if (category == 1) {
            state = -10;
        }
        screen.flushRepaint();
        if (category == 1) {
            state = (byte) actionCode;
        }
    }

    /**
     * On first run the store is filled with 22 one-byte records, so every later save has a record
     * to overwrite. saveInfo[0] = -1 marks no save game.
     */
    private void initRecordStore() {
        try {
            streamStore = RecordStore.openRecordStore("stream_d", true);
            if (streamStore.getNumRecords() < 1) {
                for (byte i = 0; i < 22; i = (byte) (i + 1)) {
                    streamStore.addRecord(new byte[]{1}, 0, 1);
                }
                saveInfo[0] = -1;
                saveBytes(saveInfo, 13);
                saveBytes(bagSlots, 17);
            }
            streamStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * -1 totals lists 0 to 3. List 4 is never counted toward the capacity.
     */
    final short countBagEntries(int category) {
        short total = 0;
        if (category == -1) {
            for (byte i = (byte) (itemLists.length - 2); i > -1; i = (byte) (i - 1)) {
                total = (short) (total + itemLists[i].size());
            }
        } else {
            total = (short) itemLists[category].size();
        }
        return total;
    }

    /**
     * A list is full when its entry count reaches bagSlots[0]. An id already held stacks and is
     * never refused, but equipment always needs a new entry.
     */
    public final boolean isBagFull(int category, int itemId) {
        if (category != 2) {
            if (findEntry(category, itemId) == -1) {
                if (countBagEntries(category) >= bagSlots[0]) {
                    return true;
                }
                return false;
            }
            return false;
        }
        if (countBagEntries(category) >= bagSlots[0]) {
            return true;
        }
        return false;
    }

    /**
     * Adds or removes a hero from the party mask and recounts activeCount.
     */
    public final void setFlag(int hero, boolean enable) {
        if (enable) {
            activeMask[2] = (byte) (activeMask[2] | (1 << hero));
        } else if ((activeMask[2] & (1 << hero)) != 0) {
            activeMask[2] = (byte) (activeMask[2] ^ (1 << hero));
        }
        activeCount = 0;
        for (byte i = 2; i > -1; i = (byte) (i - 1)) {
            if ((activeMask[2] & (1 << i)) != 0) {
                activeCount = (byte) (activeCount + 1);
            }
        }
    }

    /**
     * A normal map file holds the monster table, then bossId. A boss map holds the monster table,
     * then the boss drop layout.
     */
    public final void loadMap(int index, boolean isNormal) {
        pos = 0;
        byte[] data = loadResource(new StringBuffer().append("data/map/").append(isNormal ? "mp" : "boss").append(index).append(".d").toString(), -1);
        actionScripts = readByteMatrix(data);
        if (!isNormal) {
            bossLayout = readByteMatrix(data);
        } else {
            bossLayout = null;
            bossId = readBytes(data)[0];
        }
    }

    public final void loadShop(int shopId) {
        pos = 0;
        shopLists = readByteMatrix(loadResource(new StringBuffer().append("data/map/shop").append(shopId).append(".d").toString(), -1));
    }

    /**
     * Sets shopLists[2][i] to -1 when either material of recipe i is missing from the equipment
     * list, otherwise 0.
     */
    private void markBlockedShop() {
        // The mark is cleared again once both materials are in the bag (bought in the same visit).
        for (byte i = (byte) (shopLists[1].length - 1); i > -1; i = (byte) (i - 1)) {
            shopLists[2][i] = (byte) (findEntry(2, shopLists[1][i] - 7) == -1
                    || findEntry(2, shopLists[1][i] - 6) == -1 ? -1 : 0);
        }
    }
}
