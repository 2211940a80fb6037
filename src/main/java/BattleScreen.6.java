import javax.microedition.lcdui.Image;

public final class BattleScreen extends GameUI {

    GamePanel panel;
    byte lastAction = -1;
    private byte actionPhase = 0;
    byte loadStep = 3;
    private byte battleMode;
    int state = 1;
    int animFrame;
    int gold = 100;

    byte itemCount = -1;
    private Image[] images = null;
    private Image background = null;
    private Image background2 = null;
    private byte backgroundType;
    short[][] unitStats = new short[7][10];
    byte[][] charValues = new byte[3][6];
    byte[] activeMask = new byte[]{0, 0, 2, 5, (byte)-1};
    byte[] bagSlots = new byte[]{12, 0, 0, 0};
    private int counter = 0;
    byte[] actionData;
    private byte[] actionFlags;

    byte monsterCount = 0;
    private byte slotCount = 0;

    byte[] monsterIds = null;
    public byte chapter = -1;
    public byte formationB = -1;
    public byte hitResult;
    byte[][] unitInfo;
    private boolean loaded = false;
    private short[][] moveData;
    public byte[] flags = null;
    public short bonusPoints = (short)0;
    public short[] actionTimers;
    public boolean autoBattle = false;
    private SpeedLines animator;
    public int price = 0;
    public byte[][] actions;

    private Image[][] frameImages = new Image[6][];
    byte offsetY = 0;
    private byte[] cooldowns = new byte[15];
    private short[][][][] animations = new short[6][][][];
    private byte[][][][] animFrames = new byte[6][][][];
    private short[][] effects = null;
    private byte[][] bossLayout;
    public byte[][] skillCosts;

    // Shield effect: part of the incoming damage is paid with MP instead
    private int absorbWithMp(byte unit, int damage) {
        int absorbed = 0;
        if(this.effects[unit][12] != 0 && this.unitStats[unit][1] > (short)0) {
            // The percentage is built as a byte, so it must stay within -128..127. MP cost is
            // absorbed / 10. Example: damage 200 at 30% absorbs 60 and costs 6 MP.
            absorbed = damage * (byte)(this.actions[(byte)27][5] + this.effects[unit][18] * this.actions[(byte)27][6]) / 100;
            // Even an absorb below 10 still costs 1 MP.
            if(absorbed / (short)10 < (short)1) {
                short[] stats = this.unitStats[unit];
                stats[1] -= (short)1;
            } else if(this.unitStats[unit][1] >= absorbed / (short)10) {
                short[] stats = this.unitStats[unit];
                stats[1] = (short)(stats[1] - (absorbed / (short)10));
            } else {
                // When MP runs short, the absorb is capped at MP * 10, MP drops to 0 and the
                // shield ends.
                absorbed = this.unitStats[unit][1] * (short)10;
                this.unitStats[unit][1] = (short)0;
                this.effects[unit][12] = 0;
            }
        } else {
            this.effects[unit][12] = 0;
        }

        // Flag 27 adds a flat 23 on top, even when no shield is active.
        return absorbed + (!this.isFlagSet(unit, (byte)27)?0:23);
    }

    private short calcAttack(byte unit, int skill, byte skillLevel){
        byte power = (byte)(this.actions[skill][5] + skillLevel * this.actions[skill][6]);
        short attack = (short)(this.unitStats[unit][6] * power / 30 + (unit < 3?this.charValues[unit][0]:this.skillCosts[this.monsterIds[unit - 3]][9]) * 3 - randomIndex(3));
        return (short)(-attack);
    }

    private short calcDropValue(byte unit, int level){
        if(this.unitStats[unit][0] < 1)return 0;
        if(this.counter == 0)return 1;
        byte index = 0;
        short total = 0;
        // This do-while reads monsterIds[0] before any check, so monsterCount must be at least 1.
        do {
            short value;
            if(this.skillCosts[this.monsterIds[index]][8] == 5) {
                // Type 5 formula. Example: monster level 3 at level 5 gives 20*3*8/10 + 50 = 98.
                // Otherwise (3+9)*(4-5+3)/4 = 6.
                value = (short)(20 * this.skillCosts[this.monsterIds[index]][9] * (10 - level + this.skillCosts[this.monsterIds[index]][9]) / 10 + 50);
            } else {
                value = (short)((this.skillCosts[this.monsterIds[index]][9] + 9) * (4 - level + this.skillCosts[this.monsterIds[index]][9]) / 4);
            }
            value = ((value < 1)?(short)1:value);
            total += value;
        }while(++index < this.monsterCount);

        // This zero is raised back to 1 on the next line.
        if(level >= 40 && this.bagSlots[1] == 0) total = 0;
        // Below level 4 any total over 500 is cut to 300. Flag 35 then doubles the result.
        total = ((total < 1)?(short)1:((level < 4 && total > 500)?(short)300:total));
        return (short)(this.isFlagSet(unit, (byte)35)?(int)(total << 1):total);
    }

    public final boolean anyUnitHasFlag(int flag) {
        return this.isFlagSet((byte)0, flag) || this.isFlagSet((byte)1, flag) || this.isFlagSet((byte)2, flag);
    }

    // Flags are stored as bits in charValues[unit][1..5]
    public final boolean isFlagSet(int unit, int flag) {
        if(unit <= 2 && flag != -1) {
            // flag / 8 picks byte 1..5 of charValues, so valid flags are 0..39. Units above 2
            // never report a flag.
            byte byteIndex = (byte)(flag / (byte)8);
            byte bit = (byte)(flag % (byte)8);
            return (this.charValues[unit][byteIndex + (byte)1] & 1 << bit) != 0;
        } else {
            return false;
        }
    }

    public final void setFlag(byte unit, byte flag, boolean set) {
        byte byteIndex = (byte)(flag / (byte)8);
        byte bit = (byte)(flag % (byte)8);
        if(set) {
            this.charValues[unit][byteIndex + (byte)1] = (byte)(this.charValues[unit][byteIndex + (byte)1] | 1 << bit);
        } else if((this.charValues[unit][byteIndex + (byte)1] & 1 << bit) != 0) {
            this.charValues[unit][byteIndex + (byte)1] = (byte)(this.charValues[unit][byteIndex + (byte)1] ^ 1 << bit);
        }

    }

    public final void toggleSlots(byte unit, boolean ownStats) {
        if(this.isFlagSet(unit, (byte)6)) {
            if(ownStats) {
                this.swapStats(unit, 4, 6);
            } else {
                this.swapGameSlots(2, 4);
            }
        }
        if(this.isFlagSet(unit, (byte)7)) {
            if(ownStats) {
                this.swapStats(unit, 2, 3);
            } else {
                this.swapGameSlots(0, 1);
            }
            // Stats 2 and 3 are the caps for stats 0 and 1. After swapping them the current values
            // may exceed their new caps.
            this.clampStats(unit);
        }
        if(this.isFlagSet(unit, (byte)8))
            if(ownStats) {
                this.swapStats(unit, 5, 7);
            } else {
                this.swapGameSlots(3, 5);
            }
    }

    private void swapGameSlots(int paramA, int paramB) {
        short temp = panel.header[paramA];
        panel.header[paramA] = panel.header[paramB];
        panel.header[paramB] = temp;
    }

    private void swapStats(byte unit, int idx1, int idx2) {
        short temp = this.unitStats[unit][idx1];
        this.unitStats[unit][idx1] = this.unitStats[unit][idx2];
        this.unitStats[unit][idx2] = temp;
    }

    public final void clampStats(byte unit) {
        if(this.unitStats[unit][0] < (short)0) {
            this.unitStats[unit][0] = (short)0;
        } else if(this.unitStats[unit][0] > this.unitStats[unit][2]) {
            this.unitStats[unit][0] = this.unitStats[unit][2];
        }

        if(this.unitStats[unit][1] < (short)0) {
            this.unitStats[unit][1] = (short)0;
        } else if(this.unitStats[unit][1] > this.unitStats[unit][3]) {
            this.unitStats[unit][1] = this.unitStats[unit][3];
        }

    }

    private void drawTiledPanel(Image panelImage, Image tile) {
        fillColorRect(0x5D344C, 0, 0, 240, 320);
        graphics.drawImage(panelImage, 0, this.actionFlags[0] + 18 + 8, 20);

        int tileWidth = 16;
        if(this.backgroundType == (byte)4 || this.backgroundType == (byte)5) {
            tileWidth = 88;
        } else if(this.backgroundType == (byte)1) {
            tileWidth = 32;
        } else if(this.backgroundType == (byte)3) {
            tileWidth = 48;
        }

        // Rounds up so the row covers the full 240 px. Example: width 88 gives 2 tiles plus 1, so
        // 3.
        byte tileCount = (byte)(240 / tileWidth);
        if(240 % tileWidth != 0) {
            ++tileCount;
        }

        for(byte col = (byte)0; col < tileCount; ++col) {
            // For background types 4 and 5, only column 1 is drawn with the angles[4]
            // manipulation.
            directGraphics.drawImage(tile, col * tileWidth, 71 + this.actionFlags[0] + 18 + 8, 0, this.backgroundType != (byte)4 && this.backgroundType != (byte)5 || col != 1?0:(int)this.angles[4]);
        }
        drawHeaderBar(0, 26);
    }

    private boolean matchesTarget(byte slot, byte skill) {
        if(skill == -1) {
            skill = 0;
        }

        // Column 2 of an action selects the target. A positive value targets slot actionData[3].
        // -1 targets the actor's side, -2 the other side, and any other value targets the actor
        // slot. Slots 0..5 are one side and 6..10 the other.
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

    private void setupRightMove(byte unit) {
        this.cooldowns[unit] = (byte)0;
        this.moveData[unit][0] = (short)3;
        // moveData holds a mode, the x distance between the actor and x=120, and the y distance
        // between the actor and target slots.
        this.moveData[unit][1] = (short)(120 - this.positionTable[this.actionData[2]][0]);
        this.moveData[unit][2] = (short)(this.positionTable[this.actionData[3]][1] - this.positionTable[this.actionData[2]][1]);
    }

    private void setupLeftMove(byte unit) {
        this.cooldowns[unit] = (byte)0;
        this.moveData[unit][0] = (short)1;
        this.moveData[unit][1] = (short)(this.positionTable[this.actionData[2]][0] - 120);
        this.moveData[unit][2] = (short)(this.positionTable[this.actionData[2]][1] - this.positionTable[this.actionData[3]][1]);
    }

    private void executeAction(byte unit) {
        this.actionFlags[0] = 0;
        this.actionFlags[1] = 0;
        this.actionFlags[3] = 0;
        // Only action ids up to 39 cost MP: column 3 plus skill level times column 4.
        if(this.actionData[4] <= (short)39) {
            short[] stats = this.unitStats[unit];
            stats[1] = (short)(stats[1] - (this.actions[this.actionData[4]][3] + this.actionData[5] * this.actions[this.actionData[4]][4]));
        }

        // Skills that need an item consume one from the bag
        if(this.actions[this.actionData[4]][0] != -1 && this.actionData[2] < 6) {
            this.removeItem(0, this.findEntry(0, this.actions[this.actionData[4]][0]), 1);
        }

        // Timers are cleared before the skill is applied, so the check on actionFlags[2] below
        // sees only what this action set.
        for(byte i = (byte)0; i < this.slotCount; ++i) {
            this.actionTimers[i] = (short)0;
        }

        this.unitInfo[unit][3] = (byte)0;
        if(this.actions[this.actionData[4]][2] < 0) {
            // Area actions hit every occupied matching slot whose unit has stat 0 of at least 1.
            for(byte slot = (byte)0; slot < this.positionTable.length; ++slot) {
                if(this.getUnitId(slot) != -1 && this.unitStats[this.getUnitId(slot)][0] >= (short)1 && this.matchesTarget(slot, this.actionData[4])) {
                    this.applySkill(unit, this.getUnitId(slot), this.actionData[4], this.actionData[5]);
                }
            }
        } else {
            this.applySkill(unit, this.getUnitId(this.actionData[3]), this.actionData[4], this.actionData[5]);
        }

        this.actionFlags[2] = (byte)(this.actionData[4] == 0 && this.actionTimers[this.getUnitId(this.actionData[3])] > (short)0?2:0);
        this.resetUnitTimer(unit);
        actionPhase = -2;
    }

    public final void drawHitNumber(short value, int x, int y) {
        String text = "";
        int color = 1;

        // Values below -5 show as "+" with color 2. Positive values show as "-". -1, -2 and -4 use
        // fixed text, and -3 shows bonusPoints with its sign inverted. 0 and -5 draw an empty
        // string.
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
            this.drawDigits(panel.icons, text, x, y + this.flags[1] - (value == -3?15:5), color);
        } else {
            this.drawOutlinedText(text, x, y + this.flags[1] - (value == -3?15:5), 33, 0, 0);
        }
    }

    private byte getUnitId(int slot) {
        return (byte)this.positionTable[slot][2];
    }

    private byte findUnitSlot(int unitId, boolean playerSide) {
        byte index = (byte)(playerSide?6:11);
        // The player side scans slots 5 down to 0 and the monster side 10 down to 6. Returns -1 if
        // the unit is not found.
        while((index = (byte)(index - 1)) > (byte)(playerSide?-1:5)) {
            if(unitId == this.getUnitId(index)) {
                return index;
            }
        }

        return (byte)-1;
    }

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
            this.counter = 0;
        }

        SpeedLines.background = new Image[1];
        SpeedLines.background[0] = loadImage("data/l0.png");
        // actionData must already be allocated here, since only loadStageData step 0 creates it.
        for(byte i = (byte)0; i < 3; ++i) {
            this.actionData[i] = (byte)-2;
        }

    }

    private void releaseResources(int stateFlag) {
        // Mode 0 keeps image sets 0 and 1 and drops the per-monster sets 2..5. Mode 1 drops the
        // battle state arrays. Any mode ends with a gc.
        if(stateFlag == 0) {
            this.background = null;
            this.background2 = null;
            this.images = null;
            for(byte i = (byte)2; i < this.frameImages.length; ++i) {
                this.frameImages[i] = null;
                this.animFrames[i] = null;
                this.animations[i] = null;
            }
        } else if(stateFlag == 1) {
            this.actionFlags = null;
            this.unitInfo = null;
            this.actionTimers = null;
            this.flags = null;
            this.effects = null;
            this.animator = null;
            this.positionTable = null;
        }
        System.gc();
    }

    // Per battle slot: x, y and the id of the unit standing there (-1 if empty)
    private short[][] positionTable;

    public final void resetRecords(boolean newMonsters) {
        panel.pictures = 18;
        this.state = 10;
        this.animFrame = 240;
        SpeedLines.reset();
        this.positionTable = null;
        this.positionTable = new short[][]{{204, 117, -1}, {161, 117, -1}, {204, 155, -1}, {161, 155, -1}, {204, 212, -1}, {161, 212, -1}, {30, 107, -1}, {83, 121, -1}, {(short)(this.battleMode == 1?30:60), 148, -1}, {83, 181, -1}, {30, 208, -1}};
        if(newMonsters) {
            this.monsterIds = new byte[this.monsterCount];
        }

        byte[] slotOrder = new byte[]{(byte)8, (byte)9, (byte)7, (byte)10, (byte)6};

        byte slot;
        byte i;
        // Fixed placement uses slotOrder, and random placement needs a free slot among 6..10.
        // Either way monsterCount must not exceed 5, or this fails or the do-while never ends.
        for(i = (byte)0; i < this.monsterCount; ++i) {
            if(newMonsters) {
                this.monsterIds[i] = (byte)this.randomIndex(this.skillCosts.length);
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
        // hitResult is rolled only when battleMode is not 0 and activeMask[1] is not 1. A roll
        // below 10 gives 1. A roll of 10..29 gives -1 unless a unit has flag 16.
        if(this.activeMask[1] != 1 && this.battleMode != 0) {
            if((roll = (byte)this.randomIndex(100)) < 10) {
                this.hitResult = (byte)1;
            } else if(roll < 30 && !this.anyUnitHasFlag(16)) {
                this.hitResult = (byte)-1;
            }
        }

        this.loadStageData((byte)3);
        for(i = (byte)0; i < 3; ++i) {
            // Bit i of activeMask[2] places unit i, and bit i of activeMask[3] picks slot 2i or
            // 2i+1. A negative hitResult swaps that choice. Example: unit 1 with the bit clear and
            // hitResult 0 goes to slot 3.
            if((this.activeMask[2] & 1 << i) != 0) {
                short[][] stats = this.positionTable;
                int index;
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

                stats[index][2] = (short)i;
            }
        }

        new WorkerThread(this, 1);
    }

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

    final void setBattleMode(boolean v) {
        // true selects mode 0, which uses fixed monster slots and no hitResult roll.
        this.battleMode = v ? (byte)0 : (byte)1;
    }

    private void loadStageData(byte step) {
        this.loaded = true;
        panel.busy = true;
        if(step == 0) {
            this.counter = 0;
            // Units 0..2 are the party and 3 onward the monsters, so every per-unit array is sized
            // monsterCount + 3.
            this.slotCount = (byte)(this.monsterCount + 3);
            this.actionData = new byte[9];
            this.actionFlags = new byte[6];
            this.unitInfo = new byte[this.slotCount][7];
            this.actionTimers = new short[this.slotCount];
            this.flags = new byte[this.slotCount + 2];
            this.moveData = new short[this.slotCount][3];
            this.effects = new short[this.slotCount][20];
            this.actionData[2] = (byte)6;
            this.actionData[8] = (byte)6;
            this.stageIndex = 0;
            byte monster;
            byte[][] typeTable = this.readByteMatrix(this.loadResource("data/monType.d", -1));
            for(monster = (byte)0; monster < this.monsterCount; ++monster ) {
                byte type = this.skillCosts[this.monsterIds[monster]][8];
                byte level = this.skillCosts[this.monsterIds[monster]][9];

                for(byte stat = (byte)(typeTable[monster].length - 1); stat >= 0; --stat) {
                    // Column 0 of typeTable goes to stat 2, which clampStats uses as the cap for
                    // stat 0; column n>0 goes to stat n+3. Row "type" is the base and row "type +
                    // 6" the growth per level. Example: type 2, column 0, base 30, growth 5, level
                    // 4 gives 30 + 5*4*10/10 = 50. Type 5 scales column 0 by 10 on both terms.
                    this.unitStats[monster + 3][stat + (stat == 0?2:3)] = (short)(typeTable[type][stat] * (!(type == 5 && stat == 0)?1:10) + typeTable[type + 6][stat] * abs(level) * (stat == 0?(type == 5?100:10):1) / 10);
                }

                // Monster skill tables go to indexes 2 and up, which matches the sets released by
                // releaseResources(0).
                this.loadSkillTable(new StringBuffer().append("battle/mon").append(this.skillCosts[this.monsterIds[monster]][11]).append(".d").toString(), monster + 2);
                // A negative level marks a monster that starts the battle defeated
                if(level > (byte)-1) {
                    this.unitStats[monster + 3][0] = this.unitStats[monster + 3][2];
                } else {
                    this.unitStats[monster + 3][0] =  0;
                    level = (byte)abs(level);
                    // This rewrites the shared skillCosts row, so later lookups of this monster id
                    // see a positive level.
                    this.skillCosts[this.monsterIds[monster]][9] = (byte)abs(this.skillCosts[this.monsterIds[monster]][9]);
                    this.cooldowns[monster + 3] = (byte)this.animations[monster + 2][2].length;
                }

                // A level 4 monster adds 4+6=10, times 3 plus 40, giving 70. calcDropValue returns
                // 1 while this total is still 0.
                this.counter += (level + 6) * 3 + 40;
            }

            for(monster = (byte)0; monster < this.unitInfo.length; ++monster) {
                // The shift applies to the difference. Example: stat 8 of 20 gives 30 here and 60
                // in column 1.
                this.unitInfo[monster][0] = (byte)(80 - this.unitStats[monster][8] >> 1);
                this.unitInfo[monster][1] = (byte)(80 - this.unitStats[monster][8]);
                // hitResult -1 zeroes the player side and 1 zeroes the monster side. Flag 37 then
                // overrides either.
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
            this.stageIndex = 0;
            // Background index comes from panel.timeLimit for battleMode 1 or a boss layout, and
            // from lastAction otherwise. Each type has two images, at 2t and 2t+1.
            this.backgroundType = this.readBytes(this.loadResource("data/map/bj.dat", -1))[this.battleMode == 1 || this.bossLayout != null ? this.panel.timeLimit : this.lastAction];
            this.background = this.loadImageAt("data/battle/bg.i", this.backgroundType << 1);
            this.background2 = this.loadImageAt("data/battle/bg.i", (this.backgroundType << 1) + 1);
            this.loadBuffIcons();
        } else if(step == 2) {
            this.loadMonsterImages();
        } else {
            SpeedLines.track = (byte)(this.battleMode == 1?7:8);
            SpeedLines.setTrack(SpeedLines.track, true);
        }

    }

    public final void drawTradePanel(int y, boolean buying, int mode, int index) {
        drawBeveledBox(66, y - 4, 108, 88, 0);
        graphics.setColor(0x0);
        if(mode < 2 || mode == 3){
            byte count = buying? getCount(mode, index) : getEntry(mode, index)[1];
            // The owned count turns orange when adding itemCount would pass the 99 limit.
            if(this.itemCount + count > 99) {
                graphics.setColor(0xFF9900);
            }
            this.drawStringAt(graphics, new StringBuffer().append("\u73b0\u6709").append(count).append("/99\u4e2a").toString(), 120, y + 4, 17);
            this.drawOutlinedText("-", 74, y + 18 + 14, 0, 10, 0);
            this.drawOutlinedText("+", 166, y + 18 + 14, 24, 10, 0);
            this.drawOutlinedText(new StringBuffer().append("").append(this.itemCount).toString(), 120, y + 18 + 14, 17, 0, 0);
            this.drawArrow(88, y + 18 + 9 + 14, 7, 4, -3);
            this.drawArrow(150, y + 18 + 9 + 14, 7, 4, -4);
            ++spin;
            // spin cycles through -3..4.
            if(this.spin > 4) { this.spin = -3; }

            // The price turns orange only when buying with less gold than price.
            if(this.price <= this.gold || !buying) {
                graphics.setColor(0x0);
            } else {
                graphics.setColor(0xFF9900);
            }
        } else {
            String str = buying?"买入":"卖出";
            if(mode == 4){str = "制造";}
            else if(mode == 6){str = "合成";}
            else if(mode == 7){str = "镶嵌";}
            else if(mode == 8){str = "取出";}

            this.drawStringAt(graphics, new StringBuffer().append("是否").append(str).append("?").toString(), 120, y + 36 - 4, 17);
            this.drawOutlinedText(new StringBuffer().append("").append(this.gold).toString(), 120, y + 54 + 4, 17, 7, 0);
            graphics.drawImage(SpeedLines.frame, 120 - (this.stringWidth(new StringBuffer().append("").append(this.gold).toString()) >> 1) - 2, y + 54 + 4, 24);
        }
        this.drawStringAt(graphics, new StringBuffer().append(buying?"花费":"获得").append(this.price).toString(), 120, y + 18 * (mode < 2 || mode == 3?3:0) + 4, 17);
    }

}
