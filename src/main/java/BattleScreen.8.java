import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen extends GameUI {

     StringBuffer[] menuTexts;
     StringBuffer[] hintTexts;
     StringBuffer[] titleTexts;
     StringBuffer[] helpTexts;
     byte cursor = 0;
     ItemMenu session;
     byte difficulty = 3;
     int repeatCount = 1;
     int frame;
     int timeLimit = 100;
     private Image itemImages[] = null;
    public Image[] thumbs = null;
    private Image background = null;
    private Image overlay = null;
     short[][] grid = new short[7][10];
     byte[][] codes = new byte[3][11];
     byte[][] flagTable = new byte[3][6];
     short[][] pairs = new short[3][2];
     byte[][] pixels;
     Vector[] queues = new Vector[]{new Vector(), new Vector(), new Vector(), new Vector(), new Vector()};
     byte[] header = {0, 0, 2, 5, -1};
     byte[] footer = {12, 0, 0, 0};
     private int counter = 0;

    byte[] path;
    private byte[] tileData;
    byte animStep = 0;
    byte animSpeed = 1;
    byte[] monsterIds = null;
    public byte pending = -1;
    public byte mark;
    byte[][] cellMap;
    private boolean paused = false;
     public short width = 0;
     public int price = 0;
    private byte blink = 0;
     byte row;
     private byte col;
     private byte total;
     String title;
    private byte[][] maskA;
    public byte[][] maskB;
    public byte[][] maskC;
     public byte[][] maskD;
     private byte[] maskE;
     StringBuffer[][] labelsA;
     StringBuffer[][] labelsB;
     StringBuffer[] labels;
    private Image[][] frames = new Image[6][];
    byte fill = 0;
    byte edge = 0;
    private short[][][][] spriteSets = new short[6][][][];
    private byte[][][][] spriteData = new byte[6][][][];
    public byte bonus = 0;
    private byte[][] blockMap;
    public byte[][] blocks = null;
    public byte[][] blockIds;

     public final boolean trySpend(int type, int unitId, boolean allowNoStorage) {
        // Succeeds when the price is affordable and canQueue reports room. With allowNoStorage,
        // affordability alone is enough. On failure the alert code is 0 for too little money and 2
        // for no room.
        if (timeLimit >= price && !this.canQueue(type, unitId) || allowNoStorage && timeLimit >= price) {
            timeLimit -= price;
            return true;
        }
        if (timeLimit < price) {
            this.showMessage("金钱不足！", 0);
        } else {
            this.showMessage("背包空间不足。", 0);
        }
        session.showAlert(timeLimit < price ? 0 : 2, true);
        return false;
    }

     public final void resetStats() {
        for (byte j = 0; j < 3; ++j) {
            // Columns 0 and 1 are refilled from columns 2 and 3 for each of the three heroes.
            this.grid[j][0] = this.grid[j][2];
            this.grid[j][1] = this.grid[j][3];
        }
    }

    private void appendMaterialInfo() {
        this.session.fillDetails(this.hintTexts, this.blocks[1][this.selectedIndex], (byte) 0, (byte) 0, false);
        // The two material names sit at block id - 7 and block id - 6, so the id must be at least
        // 7.
        this.infoText = new StringBuffer().append(this.infoText).append("【材料1:#8").append(this.labelsB[2][this.blocks[1][this.selectedIndex] - 7])
                .append("#1,材料2:#8").append(this.labelsB[2][this.blocks[1][this.selectedIndex] - 6]).append("#1】").toString();
    }

    public final void setWrappedText(String text, int lineWidth, int slot) {
        // Slots outside 0-3 are ignored.
        if (slot == 0) {
            this.menuTexts = this.wrapText(text, lineWidth);
            return;
        }
        if (slot == 1) {
            this.hintTexts = this.wrapText(text, lineWidth);
            return;
        }
        if (slot == 2) {
            this.titleTexts = this.wrapText(text, lineWidth);
            return;
        }
        if (slot == 3) {
            this.helpTexts = this.wrapText(text, lineWidth);
        }
    }

    public final void loadTitleTexts(String resource) {
        this.pos = 0;
        this.titleTexts = this.readStrings(this.loadResource(resource, -1));
    }

    public final short getPrice(byte id, int category, boolean markup) {
        short value = 0;
        if (category == 0) {
            value = (short) (id == 0 ? 999 : this.maskB[id + 39][3] * 10);
        } else if (category == 1) {
            value = (short) (this.maskD[id][1] * 100);
        } else if (category == 3) {
            value = (short) (this.maskE[id] * 100);
        } else if (category == 2) {
            value = (short) (this.maskC[id][1] * 100 + this.maskC[id][2]);
        }
        if (markup) {
            // Integer maths: category 1 gets a 2.5x markup and the others 1.5x, so a base of 40
            // becomes 100 or 60. Results above 32767 wrap when cast to short. An unknown category
            // prices at 0.
            return (short) (category == 1 ? value * 25 / 10 : value * 15 / 10);
        }
        return value;
    }

    private void drawSelectArrow(int x, int y, byte slot) {
        // For cells of kind 3 the arrow appears only on the slot stored in path[3].
        if (this.cellMap[this.cellIndexOf(this.path[2])][5] == 3 && slot != this.path[3]) {
            return;
        }
        if (!this.canTarget(slot, this.cellMap[this.cellIndexOf(this.path[2])][5])) {
            return;
        }
        // the offset counter cycles from -3 to 3 so the arrow bobs sideways
        if (++this.blink > 3) {
            this.blink = -3;
        }
        // abs turns -3..3 into offsets 3,2,1,0,1,2,3. Anchor 33 is BOTTOM|HCENTER.
        this.directGraphics.drawImage(this.itemImages[0], x + this.abs((int) this.blink), y, 33, slot < 6 ? 0 : this.transforms[4]);
    }

    public final void newGame() {
        this.loadData();
        this.pending = -1;
        this.animSpeed = 1;
        this.codes = null;
        this.flagTable = null;
        this.header = null;
        this.session.opened = false;
        this.session.page = 1;
        // header[4] restarts at 0 rather than the field's initial -1.
        this.header = new byte[]{0, 0, 2, 5, 0};
        byte[] data = this.loadResource("data/mypro.d", -1);
        // Reads are positional, so pos must be reset and the matrices read in this exact file
        // order.
        this.pos = 0;
        short[][] stats = this.readShortMatrix(data, 0);
        this.codes = this.readByteMatrix(data);
        this.flagTable = this.readByteMatrix(data);
        this.pairs = this.readShortMatrix(data, 0);
        // Only the three hero rows of grid are seeded from the file.
        for (byte j = 2; j > -1; --j) {
            System.arraycopy(stats[j], 0, this.grid[j], 0, stats[j].length);
        }
        for (byte j = (byte) (this.queues.length - 1); j >= 0; --j) {
            this.queues[j].removeAllElements();
        }
        // Queue 4 always restarts with a single zeroed 10-byte entry.
        this.queues[4].addElement(new byte[10]);
    }

     public final byte getCount( int type, int itemId) {
         int j;
        if ((j = this.findEntry(type, itemId)) != -1) {
            return this.getEntry(type, j)[1];
        }
		
        return 0;
    }

     public final void addCount( int type, int itemId, int amount) {
         int i;
        if (type != 2) {
            if ((i = this.findEntry(type, itemId)) != -1) {
                this.getEntry(type, i)[1] += amount;
                return;
            }
            this.queues[type].addElement(new byte[]{(byte)itemId, (byte)amount});
            return;
        }
        // Type 2 entries are never merged. Each call appends a new three-byte entry whose third
        // byte starts at 0. Other types add to an existing entry with the same id. Ids and counts
        // are stored as bytes, so values above 127 wrap.
        this.queues[type].addElement(new byte[]{(byte)itemId, (byte)amount, (byte)0 });
    }

     public final void removeCount(int type, int i, int amount) {
        // Here i is a list index, not an item id. Type 2 entries are always removed outright.
        // Other entries are removed only once their count drops below 1.
        if (type != 2 && (this.getEntry(type, i)[1] -= amount) >= 1) {
            return;
        }
        int row = i;
        this.queues[type].removeElementAt(row);
    }

     final byte[] getEntry( int j, int l) {
        return (byte[])this.queues[j].elementAt(l);
    }

     /**
      * The first parameter selects the queue (the type) and the second is the item id to match.
      * The search runs from the end, so the last matching index is returned; -1 means the queue
      * holds no such id.
      */
     private  int findEntry( int itemId, int j) {
        if (this.queues[itemId].size() == 0) {
            return -1;
        }
        for (int k = this.queues[itemId].size() - 1; k > -1; --k) {
            if (j == this.getEntry(itemId, k)[0]) {
                return k;
            }
        }
        return -1;
    }

     final void initGame() {
		SpeedLines.speed=30;
        this.repeatCount = -10;
        if (this.session != null) {
            this.session.delay = 6;
            this.session.index = 0;
        }
        if (this.session != null) {
            this.session.reset(false);
        }
    }

    public final byte[] loadDataFile(int index) {
        return this.loadResource("4", index);
    }

     public final void showMessage( String title,  int type) {
        this.title = title;
        this.col = 120;
        this.total = 0;
        // type 0 shows the dialog for 15 frames and type 1 does the same with the wider 284
        // dialog. type -1 keeps it until row changes. Any other type leaves row as it was.
        if (type == 0) {
            this.row = 15;
            return;
        }
        if (type == -1) {
            this.row = -1;
            return;
        }
        if (type == 1) {
            this.row = 15;
            this.total = 1;
            return;
        }
    }

    final void updateMessage() {
        if (this.row > 0) {
            this.drawWrappedDialog(this.title, this.total == 0 ? 142 : 284, this.col);
            // The countdown starts only after col has shrunk to 0.
            if (this.col == 0) {
                --this.row;
                return;
            }
            this.col = shrink(this.col, 3);
            return;
        }
        if (this.row < 0) {
            this.drawWrappedDialog(this.title, 142, this.col);
            if (this.col != 0) {
                this.col = shrink(this.col, 3);
                return;
            }
        }
    }

    private void loadMonsterImages() {
        this.pos = 0;
        byte[] image = this.readBytes(this.loadResource("data/monN.d", -1));
        for (byte j = 0; j < this.animStep; ++j) {
            // The frame count for each monster comes from monN.d, indexed by column 11 of its
            // block row. Slots 2 and up of frames hold monsters, so animStep can be at most 4.
            this.frames[j + 2] = new Image[image[this.blockIds[this.monsterIds[j]][11]]];
            for ( byte k = 0; k < this.frames[j + 2].length; ++k) {
                this.frames[j + 2][k] = this.loadImageAt(new StringBuffer().append("data/battle/mon").append(this.blockIds[this.monsterIds[j]][11]).append(".i").toString(), k);
            }
        }
    }

    private void loadMyImages() {
        if (null == this.frames[1]) {
            this.frames[1] = new Image[94];
        }
        for ( byte j = 0; j < this.frames[1].length; ++j) {
            this.frames[1][j] = this.loadImageAt("data/battle/my.i", j);
        }
        this.loadSkillTable("battle/my.d", 1);
    }

     final void drawHints( boolean flag,  boolean flag2) {
        if (flag) {
            // Anchors 36 and 40 pin the hints to the bottom-left and bottom-right corners.
            this.graphics.drawImage(this.thumbs[0], 0, 320, 36);
        }
        if (flag2) {
            this.graphics.drawImage(this.thumbs[1], 240, 320, 40);
        }
    }

     final void init() {
        /* 加载数据 */
        byte[] data = this.loadResource("data/help.t", -1);
        this.pos = 0;
        this.labels = this.readStrings(data);
        labelsA = this.readStringMatrix(data);
        labelsB = this.readStringMatrix(data);
        // loadData runs before the ItemMenu is built.
        this.loadData();
        SpeedLines.setMode(9,true);
		session = new ItemMenu(this);
    }

    private void loadData() {
        byte[] data = this.loadResource("data/data.d", -1);
        this.pos = 0;
        this.maskB = this.readByteMatrix(data);
        this.pixels = this.readByteMatrix(data);
        this.maskC = this.readByteMatrix(data);
        this.maskD = this.readByteMatrix(data);
        this.maskE = this.readBytes(data);
        this.maskA = this.readByteMatrix(data);
    }

    private void loadSkillTable(String list, int id) {
        byte[] data = this.loadResource(new StringBuffer().append("data/").append(list).toString(), -1);
        this.pos = 0;
        this.spriteData[id] = this.readByteMatrix3D(data);
        this.spriteSets[id] = this.readShort3D(data, 0);
    }

    private void paintResult(Graphics g) {
        drawHeaderBar(3, 30);
        drawOutlinedText(new StringBuffer().append("战斗").append(this.counter == 0 ? "失败" : "胜利").toString(), 2, 8, 0, 5, 0);
        // Shows the prompt for 5 of every 9 frames to make it blink, and only after the first 9
        // frames.
        if (this.frame > 9 && (this.frame % 9) >= 0 && (this.frame % 9) <= 4) {
            drawOutlinedText("按5键继续", 240, 8, 24, 0, 0);
        }
        for (byte j = 0; this.mark == 0 && j < 3; ++j) {
            // header[2] is a bitmask of the heroes included in the summary, one bit per hero
            // index.
            if ((this.header[2] & 1 << j) != 0) {
                this.drawBeveledBox(0, 65 + j * 83, 240, 58, 0);
                drawOutlinedText(this.labelsA[0][j].toString(), 29, 69 + j * 83, 17, 10, 0);
                this.drawPortrait(j, 172, 53 + j * 83, this.transforms[4]);
                drawOutlinedText(new StringBuffer().append("等级 ").append(this.flagTable[j][0]).toString(), 65, 69 + j * 83, 0, 0, 0);
                drawOutlinedText("经验 ", 65, 95 + j * 83, 0, 0, 0);
                this.drawSlotStats(105, 92 + j * 83, 92, 4, j, 3);
                // The gain text rises by up to 6 pixels over the first frames.
                drawOutlinedText(new StringBuffer().append("+").append(calcDropValue(j, this.path[j] == -2 ? (int) this.flagTable[j][0] : this.flagTable[j][0] - 1)).toString(), 30, 99 + j * 83 - (this.frame < 6 ? this.frame : 6), 17, 2, 0);
            }
        }
        if (this.mark != 0) {
             byte j = (byte)(this.mark - 1);
            this.drawBeveledBox(0, 65, 240, 58, 0);
            drawOutlinedText(this.labelsA[0][j].toString(), 29, 69, 17, 10, 0);
            this.drawPortrait(j, 172, 53, this.transforms[4]);
            drawOutlinedText(new StringBuffer().append("升到").append(this.flagTable[j][0]).append("级！").toString(), 83, 69, 0, 8, 0);
			
			g.drawImage(SpeedLines.background[0], 120+this.col, 135, 17);
            if (this.path[j] > -1) {
                // pixels[j] holds pairs: the even byte indexes the skill name, and the odd byte is
                // 1 for a newly learned skill and otherwise marks an upgrade.
                drawColoredText(new StringBuffer().append(this.pixels[j][(this.path[j] << 1) + 1] == 1 ? "#9学会#5" : "").append(this.labelsA[2][this.pixels[j][this.path[j] << 1]].toString()).append(this.pixels[j][(this.path[j] << 1) + 1] == 1 ? "" : "#9升级").toString(), 40, 95, 5, 0);
            }
            this.drawBeveledBox(0, 174, 240, 136, 0);
            for ( byte k = 0; k < this.menuTexts.length; ++k) {
                // Eight entries are laid out as two columns of four, 104 px apart, with rows 28 px
                // apart.
                drawOutlinedText(this.menuTexts[k].toString(), 37 + (k < 4 ? 0 : 104), 184 + 28 * (k < 4 ? (int) k : k - 4), 0, 0, 0);
                if (this.session.header[k] != 0) {
                    drawOutlinedText(new StringBuffer().append("+").append(this.session.header[k]).toString(), 73 + (k < 4 ? 0 : 104), 184 + 28 * (k < 4 ? (int) k : k - 4), 0, 2, 0);
                }
            }
        }
    }

    private void paintRewards(Graphics g) {
        drawHeaderBar(3, 30);
        drawOutlinedText("战斗奖励", 2, 8, 0, 5, 0);
	if (this.cursor == 2 && this.difficulty == -1 && ((this.frame % 9) >= 0 && (this.frame % 9) <= 4)) {
            drawOutlinedText("按5键继续", 240, 8, 24, 0, 0);
        }
        drawBeveledBox(0, 63, 240, 190, 0);
        if (this.path[0] > -1) {
            g.drawImage(session.itemImages[1][getPower(this.path[0], (byte) 1)], 84, 87, 3);
            drawOutlinedText(this.labelsB[1][this.path[0]].toString(), 94, 78, 0, 0, 0);
        }
         byte k = 0;
        for (byte index = 0; index < 4; ++index) {
            if (this.path[(index << 1) + 2] >= 0) {
                 byte row = (byte)(this.path[(index << 1) + 1] > 1 ? 2 : this.path[(index << 1) + 1]);
				 byte col = this.getPower(this.path[(index << 1) + 2], this.path[(index << 1) + 1]);
                g.drawImage(session.itemImages[row][col], 84, 116 + k * 28, 3);
                if (this.path[(index << 1) + 1] == 2) {
                    // The label for a type 2 reward comes from the last entry in queue 2.
                    drawActionLabel(76, 107 + k * 28, this.getEntry(2, this.queues[2].size() - 1)[2], this.getEntry(2, this.queues[2].size() - 1)[1], this.getEntry(2, this.queues[2].size() - 1)[0], false);
                } else {
                    drawOutlinedText(this.labelsB[this.path[(index << 1) + 1]][this.path[(index << 1) + 2]].toString(), 94, 107 + k * 28, 0, 0, 0);
                }
                ++k;
            }
        }
        this.drawBeveledBox(0, 268, 240, 35, 0);
        if (this.counter > 0) {
            drawOutlinedText(new StringBuffer().append("获得金：").append(this.counter).toString(), 120, 275, 17, 7, 0);
        }
    }

    /**
     * Walks mark through heroes 0 to 2 for the level-up screens. A hero whose path entry is -2 is
     * skipped by recursing. Once mark is 3 the next call sets it to 4, and recursion goes at most
     * three deep.
     */
    private void advanceStep() {
        if (this.mark == 3) {
            this.mark = 4;
            return;
        }
        if (this.path[this.mark++] != -2) {
             byte step;
            if ((step = (byte)(this.mark - 1)) == 0) {
                // These gains must match levelUp's growth for the same hero. header[0..2] mirror
                // grid columns 2, 4 and 6, header[4..6] mirror columns 3, 5 and 7, and header[3]
                // and header[7] mirror columns 8 and 9. paintResult shows 0-3 in the left column
                // and 4-7 in the right.
                this.session.header[0] = 6;
                this.session.header[4] = 9;
                this.session.header[1] = 2;
                this.session.header[5] = 3;
                this.session.header[2] = 6;
                this.session.header[6] = 5;
			} else if (step == 1) {
                this.session.header[0] = 9;
                this.session.header[4] = 6;
                this.session.header[1] = 6;
                this.session.header[5] = 5;
                this.session.header[2] = 2;
                this.session.header[6] = 4;
            } else if (step == 2) {
                this.session.header[0] = 7;
                this.session.header[4] = 8;
                this.session.header[1] = 3;
                this.session.header[5] = 4;
                this.session.header[2] = 4;
                this.session.header[6] = 5;
            }
            if ((this.flagTable[step][0] - 1) % 10 == 0) {
                this.session.header[3] = 1;
            }
            if ((this.flagTable[step][0] - 1) % 5 == 0) {
                this.session.header[7] = 1;
            }
            this.col = 120;
            return;
        }
        this.advanceStep();
    }

    private void startBattle() {
        this.releaseResources(1);
        this.mark = 4;
        for ( byte j = 0; j < 4; ++j) {
            this.path[(j << 1) + 2] = -1;
        }
        if (this.blockMap == null) {
            if (this.counter != 0) {
                // The shift makes the drop id a multiple of 4.
                this.path[0] = (byte)(this.randomIndex(8) << 2);
                if (this.canQueue(1, this.path[0])) {
                    // session.full is inverted: false marks that a drop had no room and was lost.
                    // It is set back to true after the message below.
                    this.session.full = false;
                } else {
                    this.addCount(1, this.path[0], 1);
                }
            }
            for ( byte j = 0; j < this.animStep; ++j) {
                // Each monster has a 5 in 100 chance to drop its item, and only when gold was won.
                // That item id comes from column 10 of its block row.
                if (this.counter != 0 && this.randomIndex(100) < 5) {
                    this.path[(j << 1) + 1] = 0;
                    this.path[(j << 1) + 2] = this.blockIds[this.monsterIds[j]][10];
                    if (this.path[(j << 1) + 2] != -1) {
                        if (this.canQueue(0, this.path[(j << 1) + 2])) {
                            this.session.full = false;
                        } else {
                            this.addCount(0, this.path[(j << 1) + 2], 1);
                        }
                    }
                } else {
                    this.path[(j << 1) + 2] = -1;
                }
            }
        } else if (this.counter != 0) {
            this.path[0] = this.blockMap[0][this.randomIndex(this.blockMap[0].length)];
            if (this.canQueue(1, this.path[0])) {
                this.session.full = false;
            } else {
                this.addCount(1, this.path[0], 1);
            }
             byte j = (byte)this.randomIndex(100);
            this.path[1] = 2;
            // j / 10 turns a 0-99 roll into one of ten buckets, so blockMap[2] and blockMap[1]
            // need at least ten entries.
            this.path[2] = this.blockMap[2][j / 10];
            if (this.path[2] != -1 && this.canQueue(2, this.path[2])) {
                this.session.full = false;
            } else if (this.path[2] != -1) {
                this.addCount(2, this.path[2], this.blockMap[0][this.randomIndex(this.blockMap[0].length)]);
            }
            j = (byte)this.randomIndex(100);
            this.path[3] = 3;
            this.path[4] = this.blockMap[1][j / 10];
            if (this.path[4] != -1 && this.canQueue(3, this.path[4])) {
                this.session.full = false;
            } else if (this.path[4] != -1) {
                this.addCount(3, this.path[4], 1);
            }
        }
        if (anyUnitHasFlag(36)) {
            // Integer 10% gold bonus, for example 95 becomes 104.
            this.counter = (int)(this.counter * 110 / 100);
        }
        this.timeLimit += this.counter;
		System.out.println(!this.session.full);
        if (!this.session.full) {
            this.showMessage("背包已满，道具消失。", 0);
            if (this.footer[0] < 60) {
                session.showAlert(2, true);
            }
            this.session.full = true;
        }
    }

    public final void levelUp( byte cont) {
        this.toggleSlots(cont, true);
        ++this.flagTable[cont][0];
		System.out.println("------------- me = "+cont);
        // stat growth per hero
        if (cont == 0) {
            this.grid[cont][2] += 6;
            this.grid[cont][3] += 9;
            this.grid[cont][4] += 2;
            this.grid[cont][5] += 3;
            this.grid[cont][6] += 6;
            this.grid[cont][7] += 5;
        } else if (cont == 1) {
            this.grid[cont][2] += 9;
            this.grid[cont][3] += 6;
            this.grid[cont][4] += 6;
            this.grid[cont][5] += 5;
            this.grid[cont][6] += 2;
            this.grid[cont][7] += 4;
        } else if (cont == 2) {
            this.grid[cont][2] += 7;
            this.grid[cont][3] += 8;
            this.grid[cont][4] += 3;
            this.grid[cont][5] += 4;
            this.grid[cont][6] += 4;
            this.grid[cont][7] += 5;
        }
        // Counts the level reached: level 11, 21 and so on add to column 8, and level 6, 11, 16
        // and so on add to column 9, so level 11 raises both.
        if ((this.flagTable[cont][0] - 1) % 10 == 0) {
            ++this.grid[cont][8];
        }
        if ((this.flagTable[cont][0] - 1) % 5 == 0) {
            ++this.grid[cont][9];
        }
        this.grid[cont][0] = this.grid[cont][2];
        this.grid[cont][1] = this.grid[cont][3];
        this.toggleSlots(cont, true);
        // Only odd levels below 58 fetch a skill. The index is (level - 3) >> 1, so level 3 reads
        // entry 0 and level 57 reads entry 27. Otherwise -1 marks no skill, which paintResult
        // tests with path[j] > -1.
        if (this.flagTable[cont][0] < 58 && this.flagTable[cont][0] % 2 == 1) {
            // The skill table is read from position 0, so pos must be reset first.
            this.pos = 0;
            byte[] data = this.readBytes(this.loadResource(new StringBuffer().append("data/other/skillup").append(cont).append(".d").toString(), -1));
            this.path[cont] = data[this.flagTable[cont][0] - 3 >> 1];
        } else {
            this.path[cont] = -1;
        }
    }
}
