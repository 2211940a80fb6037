import com.nokia.mid.ui.DirectUtils;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen that draws the battle, shop and menu states.
 */
public final class BattleScreen extends GameUI {
    private byte actionState = 0; // battle phase state
    byte loadStep = 3; // loading phase index
    int state = 1; // current screen state
    int animFrame; // generic frame counter for misc effects
    int gold = 100; // player gold
    byte itemCount = -1; // sub-state of the current screen
    public Image[] icons = null;
    private Image[] images = null; // status effect icons
    private Image background = null;
    private Image background2 = null;
    short[][] unitStats = new short[7][10];
    Vector[] itemLists = { new Vector(), new Vector(), new Vector(), new Vector(), new Vector() };
    private int counter = 0;
    private short fadeLevel = -1; // horizontal inset of the transition lines
    byte[] actionData;
    private byte[] actionFlags; // [0]=y offset, [1]=special, [2]=x offset, [3]=effect
    public byte hitResult;
    public byte cursor2;
    byte[][] unitInfo;
    private short[][] moveData; // [slot][0]=movement state
    public byte[] flags = null;
    public short[] actionTimers; // damage shown above each unit
    private short[][] positionTable; // [slot][0]=x, [slot][1]=y
    public boolean autoBattle = false;
    private SpeedLines animator;
    byte row;
    String message; // battle UI text
    byte level;
    private byte[][] extraData; // per-skill command pairs
    public byte[][] actions;
    StringBuffer[][] itemNames;
    StringBuffer[][] items;
    /**
     * Index 7 of cooldowns and frameTick is used as the skill script's row cursor and frame tick.
     */
    private byte[] cooldowns = new byte[15];
    private byte[] frameTick = new byte[15];
    private short[][][][] animations = new short[6][][][];
    private short[][] effects = null;
    public byte[][] costs = null;
    StringBuffer[] itemNames2;
    StringBuffer[] footers;
    StringBuffer[] descLines;
    ItemMenu panel;

    /**
     * Stores the Graphics and its DirectGraphics for the helper draw calls, then paints the screen
     * for the current state.
     */
    public final void paint(Graphics gfx) {
        this.graphics = gfx;
        this.directGraphics = DirectUtils.getDirectGraphics(gfx);
        gfx.setFont(SpeedLines.random);

        switch (this.state) {
            case -33:
                drawMessageScreen(this.message, 0, 0);
                this.panel.drawList(this.footers, 0, 44, 80);
                break;
            case -32:
                if (this.itemCount == 2) {
                    this.drawScreenFrame(6);
                    this.drawHintText(this.title, 298, 0, 3);
                    this.drawScrollBar(226, 46, 156, (short) this.cursor, this.costs[0].length - 1);
                    this.drawUnitRows(30, 41, 8, this.costs[0].length, 2, 0, false);
                    this.drawText("\u4e70\u5165\u88c5\u5907", 10, 7, 0, 9, 0);
                    this.drawGold(227, 6);
                    this.drawEquipPanel(0);
                } else {
                    this.drawTradePanel(70, true, 2, this.cursor);
                }
                this.drawHints(true, true);
                break;
            case -31:
                if (this.itemCount == 0) {
                    this.drawScreenFrame(6);
                    this.drawHintText(this.title, 298, 0, 3);
                    this.drawScrollBar(226, 46, 156, (short) this.cursor, this.costs[1].length - 1);
                    this.drawUnitRows(30, 41, 8, this.costs[1].length, 2, 5, false);
                    this.drawText(this.descLines[0].toString(), 5, 8, 0, 9, 0);
                    this.drawText(this.descLines[1].toString(), 77, 8, 0, 0, 0);
                    this.drawGold(227, 6);
                    this.drawEquipPanel(1);
                } else {
                    this.drawScreenFrame(2);
                    this.drawHintText(this.title, 296, 0, 3);
                    this.drawScrollBar(226, 46, 228, (short) this.cursor, this.panel.queues.size() - 1);
                    this.drawText(this.descLines[0].toString(), 5, 6, 0, 0, 0);
                    this.drawText(this.descLines[1].toString(), 77, 6, 0, 9, 0);
                    this.drawGold(227, 6);
                    // Rows are 21 px apart from y 39. With cursor 3 and scrollOffset 1 the y is
                    // 81.
                    this.drawRoundButton(8, 39 + 21 * (this.cursor - this.scrollOffset), 215, 12, 12, 0);
                    // cursor2 is only highlighted while it lies inside the 7 visible rows,
                    // [scrollOffset, scrollOffset + 7).
                    if (this.cursor2 != -1 && this.cursor2 >= this.scrollOffset && this.cursor2 < this.scrollOffset + 7) {
                        this.drawItemImage(30, 42 + 21 * (this.cursor2 - this.scrollOffset), 24, 1);
                    }
                    this.drawItemImage(30, 42 + 21 * (this.cursor - this.scrollOffset), 24, 0);
                    byte slot = this.scrollOffset;
                    while (slot < this.scrollOffset + 7 && slot < this.panel.queues.size()) {
                        // The && keeps entryAt(cursor2) from being called when cursor2 is -1. A
                        // row is marked when its first value equals the selected entry's first
                        // value.
                        this.drawUnitRow(40, 39 + 21 * (slot - this.scrollOffset), 108, 2, this.panel.entryAt(slot), this.cursor2 != -1 && this.panel.entryAt(slot)[0] == this.panel.entryAt(this.cursor2)[0]);
                        slot++;
                    }
                    if (this.itemCount == -1) {
                        this.drawTradePanel(70, true, 4, this.cursor);
                    }
                }
                this.drawHints(true, true);
                break;
            case -29:
                this.drawScreenFrame(2);
                this.drawHintText(this.descLines[this.cursor].toString(), 296, 0, 3);
                this.drawText("\u4e70\u5165\u9053\u5177", 20, 6, 0, 9, 0);
                this.drawGold(227, 6);
                this.drawScrollBar(226, 46, 228, (short) this.cursor, this.items[0].length - 1);
                this.drawUnitRows(30, 40, 12, this.items[0].length, 0, 4, false);
                if (this.itemCount > -1) {
                    this.drawTradePanel(70, true, 0, this.cursor);
                }
                this.drawHints(true, true);
                break;
            case -28:
                if (this.itemCount == -1) {
                    this.drawScreenFrame(2);
                    this.drawText(this.itemNames2[this.hitResult].toString(), 20, 8, 0, 9, 0);
                    this.drawGold(227, 6);
                    this.drawScrollBar(226, 46, 228, (short) this.cursor, this.itemLists[this.hitResult].size() - 1);
                    // With an empty list no rows or hint are drawn, which also keeps getEntry from
                    // reading a missing cursor entry.
                    if (this.itemLists[this.hitResult].size() > 0) {
                        this.drawUnitRows(30, 40, 12, this.itemLists[this.hitResult].size(), this.hitResult, -1, false);
                        // List 2 shows the title as its hint, while other lists look up descLines
                        // by the entry's first value.
                        String hint = this.hitResult != 2 ? this.descLines[this.getEntry(this.hitResult, this.cursor)[0]].toString() : this.title;
                        this.drawHintText(hint, 298, 0, 3);
                    }
                    this.drawArrow(6, 14, 7, 4, -3);
                    this.drawArrow(96, 14, 7, 4, -4);
                    // tilt cycles through -3 to 4, eight frames per loop.
                    if (++this.tilt > 4) this.tilt = -3;
                } else if (this.itemCount > -1) {
                    this.drawTradePanel(70, false, this.hitResult, this.cursor);
                }
                this.drawHints(true, true);
                break;
            case -20:
                if (this.itemCount != -1) {
                    this.drawMessageScreen(this.message, 0, 0);
                    this.panel.drawList(this.footers, 0, 44, 80);
                    this.drawHeaderBar(292, 22);
                    // The gold is placed 120 plus half its text width. For example, a 20 px wide
                    // amount goes at 130.
                    this.drawGold(120 + (this.stringWidth("" + this.gold) >> 1), 294);
                } else if (++this.animFrame == 32) {
                    this.state = -10;
                    this.showMessage("\u72b6\u6001\u6062\u590d", 0);
                } else {
                    fillColorRect(3612673, 0, 0, 240, 320);
                    this.drawText("\u4e00\u591c\u8fc7\u53bb\u4e86...", 120, 176 - this.animFrame, 17, 0, 1);
                }
                break;
            case 10:
                this.animFrame = reduceByRatio(this.animFrame, 8);
                // Loading keeps the stripes on screen until loadStep is -1 and animFrame has
                // shrunk below 30. The switch frame returns early, so that paint skips the message
                // update at the end.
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
                // Four paints of a translucent grey wash run before the game is initialised.
                if (this.animFrame < 4) {
                    this.directGraphics.setARGBColor(0x50333333);
                    gfx.fillRect(0, 0, 240, 320);
                    ++this.animFrame;
                } else {
                    this.initGame();
                }
                break;
            case 127:
                this.drawBeveledBox(0, 0, 240, 320, 0);
                gfx.setColor(0xFFC300);
                drawStringAt(gfx, "\u6e38\u620f\u6682\u505c", 120, 158, 33);
                drawStringAt(gfx, "\u63090\u952e\u7ee7\u7eed\u6e38\u620f", 120, 162, 17);
                break;
            case -10:
                this.panel.paint(gfx);
                break;
            case 20: {
                byte battleCounter;

                this.drawTiledPanel(this.background, this.background2);
                Graphics g = gfx;
                BattleScreen self = this;

                for (battleCounter = 0; battleCounter < self.positionTable.length; ++battleCounter) {
                    byte slot;
                    // getUnitId gives -1 for an empty position, and nothing is drawn or updated
                    // there.
                    if ((slot = self.getUnitId(battleCounter)) != -1) {
                        // In phase 10, units matching the acting unit's target (unitInfo[...][5])
                        // are skipped while cursor2 is 0, which makes them blink with the cursor.
                        if (self.actionState != 10 || !self.matchesTarget(battleCounter, self.unitInfo[self.getUnitId(self.actionData[2])][5]) || self.cursor2 != 0) {
                            if (self.actionFlags[1] != 0) {
                                SpeedLines anim;
                                Graphics gfx1;
                                int x;
                                int y;
                                int w;
                                byte pad;
                                // Strong actions (actionFlags[1] above 2) draw speed lines over
                                // half the screen, chosen by the side of actionData[3]. Weaker
                                // ones draw a fixed band whose pad depends on the side of
                                // actionData[2].
                                if (self.actionFlags[1] > 2) {
                                    anim = self.animator;
                                    gfx1 = g;
                                    x = self.actionData[3] < 6 ? 120 : 0;
                                    y = 240;
                                    w = 120;
                                    pad = self.actionFlags[1];
                                } else {
                                    anim = self.animator;
                                    gfx1 = g;
                                    x = 30;
                                    y = 240;
                                    w = 130;
                                    pad = self.actionData[2] < 6 ? (byte) 1 : (byte) 2;
                                }
                                anim.draw(gfx1, x, y, w, pad);
                            }
                            if (self.unitInfo[slot][3] < 6) {
                                // temp lifts the target by |actionFlags[3]| and narrows its
                                // shadow. With temp 8 the shadow is 20 wide, drawn from x-10.
                                byte temp = (byte) (self.matchesTarget(battleCounter, self.actionData[4]) ? abs((int) self.actionFlags[3]) : 0);
                                if (self.effects[slot][14] == 0) {
                                    g.setColor(0);

                                    if (self.moveData[slot][0] == 3) {
                                        if (abs(self.moveData[slot][1]) < 10 && self.moveData[slot][2] < 0) {
                                            // The + binds tighter than >>, so this is half of (24
                                            // + moveData[2]/2) and centres the shadow. With
                                            // moveData[2] = -8 the width is 20 and x is the unit x
                                            // minus 10. A positive moveData[2] counts as 0, giving
                                            // the full width of 24.
                                            g.fillArc(
                                                    self.positionTable[battleCounter][0] - (24 + ((self.moveData[slot][2] < 0 ? self.moveData[slot][2] : (short) 0) >> 1) >> 1),
                                                    self.positionTable[battleCounter][1] - 4,
                                                    24 + ((self.moveData[slot][2] < 0 ? self.moveData[slot][2] : (short) 0) >> 1),
                                                    4,
                                                    0,
                                                    360);
                                        }

                                        self.updateUnit(slot, self.positionTable[battleCounter][0], self.positionTable[battleCounter][1], 0);
                                    } else if (self.unitStats[slot][0] < 1 && slot > 2) {
                                        self.drawAnimFrame(slot, slot - 1, 2, self.positionTable[battleCounter][0], self.positionTable[battleCounter][1], false, 0);
                                    } else {
                                        g.fillArc(
                                                self.positionTable[battleCounter][0] - (24 - (temp >> 1) >> 1),
                                                self.positionTable[battleCounter][1] - 4,
                                                24 - (temp >> 1),
                                                4,
                                                0,
                                                360);
                                        // A targeted unit is shifted by actionFlags[2]. A pending
                                        // damage number (flags[slot+2] nonzero) adds a ±1 jitter
                                        // by its parity, so the unit shakes each frame.
                                        self.drawAnimFrame(slot, slot < 3 ? 1 : slot - 1, slot < 3 ? self.unitInfo[slot][3] + slot * 10 : (int) self.unitInfo[slot][3], self.positionTable[battleCounter][0] + (self.matchesTarget(battleCounter, self.actionData[4]) ? self.actionFlags[2] : (byte) 0) + (self.flags[slot + 2] != 0 ? (self.flags[slot + 2] % 2 == 0 ? 1 : -1) : 0), self.positionTable[battleCounter][1] + self.actionFlags[0] - temp, true, 0);
                                        short sx = self.positionTable[battleCounter][0];
                                        byte barSlot = slot;
                                        BattleScreen barSelf = self;
                                        int x;
                                        // Slots below 3 get one bar from unitInfo[0] and [1],
                                        // scaled to 24 px out of 80 - unitStats[8]. Other slots
                                        // add a bar for unitStats[0] against unitStats[2], with
                                        // the same second bar 3 px lower.
                                        if (barSlot < 3) {
                                            x = sx - 15;
                                            barSelf.drawProgressBar(x, self.positionTable[battleCounter][1], 26, 3, ratio((int) barSelf.unitInfo[barSlot][0], 24, 80 - barSelf.unitStats[barSlot][8]), ratio((int) barSelf.unitInfo[barSlot][1], 24, 80 - barSelf.unitStats[barSlot][8]), 0);
                                        } else {
                                            x = sx - 15;
                                            barSelf.drawProgressBar(x, self.positionTable[battleCounter][1], 26, 3, ratio((int) barSelf.unitStats[barSlot][0], 24, (int) barSelf.unitStats[barSlot][2]), ratio((int) self.unitStats[barSlot][0], 24, (int) self.unitStats[barSlot][2]), 1);
                                            barSelf.drawProgressBar(x, self.positionTable[battleCounter][1] + 3, 26, 3, ratio((int) barSelf.unitInfo[barSlot][0], 24, 80 - barSelf.unitStats[barSlot][8]), ratio((int) self.unitInfo[barSlot][1], 24, 80 - self.unitStats[barSlot][8]), 0);
                                        }
                                    }
                                } else {
                                    // While effect 14 is set, frame 46 replaces the body, shadow
                                    // and bars. The last argument is 1 for positions below 6.
                                    self.drawAnimFrame(slot + 8, 0, 46, self.positionTable[battleCounter][0], self.positionTable[battleCounter][1] + self.actionFlags[0], true, battleCounter < 6 ? 1 : 0);
                                }

                                if (self.unitStats[slot][0] > 0 && self.moveData[slot][0] != 3) {
                                    short sx = self.positionTable[battleCounter][0];
                                    short sy = self.positionTable[battleCounter][1];
                                    short sx2 = sx;
                                    byte unit2 = battleCounter;
                                    BattleScreen self0 = self;
                                    byte temp2 = self.getUnitId(unit2);
                                    byte count = 0;

                                    // The loop counts down from 15 so icon stacking order runs
                                    // from the highest effect index. count only grows for drawn
                                    // icons.
                                    for (byte effectIndex = 15; effectIndex > -1; effectIndex--) {
                                        if (self0.effects[temp2][effectIndex] > 0) {
                                            // Effects 14 and 15 have no icon. For the rest the
                                            // icon index is remapped as 10→6, 11→7, 12→10 and
                                            // 13→11, with 0 to 9 unchanged.
                                            if (effectIndex < 14) {
                                                byte frame = effectIndex;

                                                if (effectIndex == 10) {
                                                    frame = 6;
                                                } else if (effectIndex == 11) {
                                                    frame = 7;
                                                } else if (effectIndex >= 12) {
                                                    frame = (byte) (effectIndex - 2);
                                                }

                                                // Icons stack 10 px apart, moving away from the
                                                // unit. Anchor 40 is BOTTOM|RIGHT for positions
                                                // below 6, and 36 is BOTTOM|LEFT for the rest.
                                                if (unit2 < 6) {
                                                    self0.graphics.drawImage(self0.images[frame], sx2 + 15 - count * 10, sy, 40);
                                                } else {
                                                    self0.graphics.drawImage(self0.images[frame], sx2 - 15 + count * 10, sy, 36);
                                                }

                                                ++count;
                                            }

                                            // Effect counters only tick down and deal damage while
                                            // actionState is 0. In other phases the icons are
                                            // still drawn but time is frozen.
                                            if (self0.actionState == 0) {
                                                // Effect 2 takes a tenth of unitStats[0][6] every 60
                                                // ticks. For example, 250 gives 25 damage. Damage
                                                // also clears effect 14 and starts the floating
                                                // number.
                                                if (effectIndex == 2 && self0.effects[temp2][effectIndex] % 60 == 0) {
                                                    self0.actionTimers[temp2] = (short) (self0.unitStats[0][6] / 10);
                                                    self0.unitStats[temp2][0] -= self0.actionTimers[temp2];
                                                    self0.flags[temp2 + 2] = 1;
                                                    self0.clampStats(temp2);
                                                    if (self0.effects[temp2][14] != 0) {
                                                        self0.effects[temp2][14] = 0;
                                                    }
                                                }

                                                // When effect 15 reaches 30 it knocks the unit out
                                                // at once and shows 9999. The counter is set to 1 so
                                                // the decrement below ends it at 0.
                                                if (effectIndex == 15 && self0.effects[temp2][effectIndex] == 30) {
                                                    self0.actionTimers[temp2] = 9999;
                                                    self0.unitStats[temp2][0] = 0;
                                                    self0.flags[temp2 + 2] = 1;
                                                    self0.effects[temp2][effectIndex] = 1;
                                                }

                                                if (self0.unitStats[temp2][0] < 1) {
                                                    self0.resetUnit(temp2);
                                                }

                                                self0.effects[temp2][effectIndex]--;
                                            }
                                        }
                                    }
                                }

                                if (self.unitInfo[slot][5] <= 39 && self.unitInfo[slot][3] == 1) {
                                    self.drawAnimFrame(slot + 8, 0, 45, self.positionTable[battleCounter][0] + 5, self.positionTable[battleCounter][1] + self.actionFlags[0], true, 0);
                                }
                            }
                        }

                        if (self.actionState == -1 && (self.matchesTarget(battleCounter, self.actionData[4]) || battleCounter == self.actionData[2])) {
                            byte unit2 = battleCounter;
                            BattleScreen self0 = self;
                            byte temp2 = self.getUnitId(self.actionData[2]);
                            // actionData[4] 0 is the plain attack. Move state 1 walks to x 120,
                            // and state 2 plays the attack pose beside the target's position (x+25
                            // or x-30). executeAction runs only when drawAnimFrame reports true.
                            if (self0.actionData[4] == 0 && unit2 == self0.actionData[3]) {
                                if (self0.moveData[temp2][0] == 1) {
                                    self0.updateUnit(temp2, 120, self0.positionTable[self0.actionData[3]][1], 2);
                                } else if (self0.moveData[temp2][0] == 2 && self0.drawAnimFrame(temp2, temp2 < 3 ? 1 : temp2 - 1, temp2 < 3 ? self0.unitInfo[temp2][3] + temp2 * 10 : (int) self0.unitInfo[temp2][3], self0.positionTable[self0.actionData[3]][0] + (temp2 < 3 && self0.effects[temp2][1] == 0 ? 25 : -30), self0.positionTable[self0.actionData[3]][1], false, self0.effects[temp2][1] != 0 ? 1 : 0)) {
                                    self0.executeAction(temp2);
                                    self0.setupRightMove(temp2);
                                }
                            } else if (self0.actionData[4] != 0 && self0.unitInfo[temp2][2] != 0) {
                                byte actor0 = unit2;
                                BattleScreen self1 = self0;
                                boolean done;
                                // extraData[skill] holds cmd,arg pairs read at actionData[1] and
                                // actionData[1] + 1. Running past the end resets the index and
                                // finishes the action. The pair read assumes the array length is
                                // even.
                                if (self1.actionData[1] > self1.extraData[self1.actionData[4]].length - 1) {
                                    self1.actionData[1] = 0;
                                    done = true;
                                } else {
                                    byte cmd = self1.extraData[self1.actionData[4]][self1.actionData[1]];
                                    byte arg = self1.extraData[self1.actionData[4]][self1.actionData[1] + 1];
                                    // Skill 15 used by an actor without effect 14 plays command 58
                                    // anchored at the actor instead of its own script.
                                    if (self1.actionData[4] == 15 && self1.effects[self1.getUnitId(actor0)][14] == 0) {
                                        cmd = 58;
                                        arg = 0;
                                    }

                                    // A defeated actor only animates for revive skills. Otherwise
                                    // done stays false and the index does not move, so the script
                                    // stalls on this pair.
                                    if (self1.unitStats[self1.getUnitId(actor0)][0] > 0 || isReviveSkill((int) self1.actionData[4])) {
                                        // arg 0 anchors the effect on this position, and any other
                                        // arg anchors it on the acting unit's position.
                                        short sx = arg == 0 ? self1.positionTable[actor0][0] : self1.positionTable[self1.actionData[2]][0];
                                        int sx4 = (arg == 0 ? self1.positionTable[actor0][1] : self1.positionTable[self1.actionData[2]][1]) + self1.actionFlags[0];
                                        short sx3 = sx;
                                        byte unit3 = arg;
                                        byte unit = cmd;
                                        byte actor = actor0;
                                        BattleScreen self2 = self1;
                                        boolean result;
                                        if (self2.cooldowns[7] < self2.animations[0][unit].length) {
                                            byte temp3 = self2.getUnitId(self2.actionData[2]);
                                            byte val = (byte) self2.animations[0][unit][self2.cooldowns[7]][1];
                                            short step = self2.animations[0][unit][self2.cooldowns[7]][0];

                                            while (true) {
                                                // Rows with a step below 6 on the actor's own
                                                // position apply at once, and the loop moves to the
                                                // next row in the same frame. Step 0 sets the pose,
                                                // capped at 6 for slots above 2. Steps 1 to 4 write
                                                // actionFlags[0] to [3], following the index layout
                                                // on the field.
                                                if (actor == self2.actionData[3] && step < 6) {
                                                    if (step == 0) {
                                                        if (temp3 > 2 && val >= 6) {
                                                            self2.unitInfo[temp3][3] = 6;
                                                        } else {
                                                            self2.unitInfo[temp3][3] = val;
                                                        }

                                                        self2.cooldowns[temp3] = 0;
                                                    } else if (step == 3 && self2.isFlagSet(self2.getUnitId(self2.actionData[3]), 30) && self2.flags[0] != -1) {
                                                        self2.unitInfo[temp3][3] = val != 0 ? (byte) 6 : (byte) 0;
                                                    } else {
                                                        self2.actionFlags[step - 1] = val;
                                                    }
                                                } else {
                                                    if (self2.moveData[temp3][0] != 2 && self2.unitInfo[temp3][3] >= 6 && self2.unitInfo[temp3][3] < 10) {
                                                        if (self2.moveData[temp3][0] != 1) {
                                                            self2.setupLeftMove(temp3);
                                                        }

                                                        self2.updateUnit(temp3, 120, self2.positionTable[self2.actionData[3]][1], 2);
                                                    } else if (self2.moveData[temp3][0] == 2 && self2.unitInfo[temp3][3] < 6) {
                                                        self2.setupRightMove(temp3);
                                                    } else if (self2.moveData[temp3][0] == 2 || self2.moveData[temp3][0] == 0) {
                                                        if (actor == self2.actionData[3] && self2.unitInfo[temp3][3] >= 6 && self2.unitInfo[temp3][3] < 10) {
                                                            self2.drawAnimFrame(temp3, temp3 < 3 ? 1 : temp3 - 1, temp3 < 3 ? self2.unitInfo[temp3][3] + temp3 * 10 : (int) self2.unitInfo[temp3][3], temp3 < 3 ? sx3 + 25 : sx3 - 30, sx4, false, 0);
                                                        }

                                                        // Drawing steps run on the acting unit's position
                                                        // when arg is 1. When arg is 0 they run on the
                                                        // actor's position, on every position if
                                                        // actions[skill][2] is -1, or on positions other
                                                        // than the acting unit's.
                                                        if (step > 5 && (unit3 == 1 && actor == self2.actionData[2] || unit3 == 0 && (actor == self2.actionData[3] || self2.actions[self2.actionData[4]][2] == -1 || actor != self2.actionData[2]))) {
                                                            self2.drawSkillParts(0, sx3, sx4, step, actor < 6 ? 1 : 0);
                                                        }

                                                        if (actor == self2.actionData[3]) {
                                                            self2.advanceFrameTick(7, 0, unit);
                                                        }
                                                    }

                                                    result = false;
                                                    break;
                                                }

                                                self2.frameTick[7] = 0;
                                                // cooldowns[7] is the row cursor into
                                                // animations[0][cmd]. Once it passes the last row it
                                                // resets to 0 and reports the command finished,
                                                // which advances actionData[1] by one pair.
                                                if (++self2.cooldowns[7] >= self2.animations[0][unit].length) {
                                                    self2.cooldowns[7] = 0;
                                                    result = true;
                                                    break;
                                                }

                                                step = self2.animations[0][unit][self2.cooldowns[7]][0];
                                                val = (byte) self2.animations[0][unit][self2.cooldowns[7]][1];
                                            }
                                        } else {
                                            self2.cooldowns[7] = 0;
                                            result = true;
                                        }

                                        if (result) {
                                            self1.actionData[1] = (byte) (self1.actionData[1] + 2);
                                        }
                                    }

                                    done = false;
                                }

                                if (done) {
                                    if (self0.moveData[temp2][0] == 2) {
                                        self0.setupRightMove(temp2);
                                    }

                                    self0.executeAction(temp2);
                                }
                            }
                        }

                        // Damage numbers rise for flag values 1 to 6, moving 2 px per value
                        // outward and upward. At 3 that is 6 px. Past 6 the shown damage is
                        // cleared.
                        if (self.flags[slot + 2] > 0 && self.flags[slot + 2] < 7) {
                            self.drawDigits(self.panel.icons, "-" + self.actionTimers[slot], self.positionTable[battleCounter][0] + (battleCounter < 6 ? -1 : 1) * (self.flags[slot + 2] << 1), self.positionTable[battleCounter][1] - (self.flags[slot + 2] << 1), 1);
                            if (++self.flags[slot + 2] > 6) {
                                self.actionTimers[slot] = 0;
                            }
                        }
                    }
                }

                // The command menu is hidden during phases 3 and 4.
                if (this.actionState != 3 && this.actionState != 4) {
                    this.drawMenuPanel(this.getUnitId(this.actionData[2]), 70);
                }

                this.drawScreen();
            }
            break;
            case 21:
                fillColorRect(6108236, 0, 0, 240, 320);
                // hitResult 4 shows the rewards page, and every other value shows the battle
                // result.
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
                // The item box only appears once the transition lines have been inset past the
                // centre.
                if (this.fadeLevel > 120) {
                    this.drawBeveledBox(62, 111, 116, 80, 0);
                    this.panel.drawList(this.itemNames2, 62, 116, -116);
                }
                break;
        }

        // Pending battle text advances on every paint except the frame that leaves the loading
        // state.
        if (row != 0) {
            this.updateMessage();
        }
    }
}
