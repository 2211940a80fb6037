import java.util.Vector;
import javax.microedition.lcdui.Image;

// Battle screen: unit turns, battle menus and the equipment/item lists shown during a fight
public final class BattleScreen extends GameUI {
    ItemMenu session;
    StringBuffer[] menuButtons;
    StringBuffer[] actionText;
    StringBuffer[] itemDescriptions;
    private byte state = 0;
    byte lag = 3;
    private byte nameVariant;
    int screenMode = 1;
    int messageTimer;
    int gold = 100;
    public Image[] icons = null;
    short[][] playerAttrs = new short[7][10];
    byte[][] moves;
    Vector[] bag = {new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>()};
    // Bit i of activeCharacters[2] marks party member i as present
    byte[] activeCharacters = {0, 0, 2, 5, -1};
    private int counter = 0;
    byte[] actionInfo;
    byte animSpeed = 1;
    byte[] enemyTypes = null;
    private byte savedState = -1;
    public byte chapter = -1;
    public byte stage = -1;
    public byte menuIndex;
    public byte messageMode;
    private byte blinkTimer;
    byte[][] unitActions;
    private short[][] unitTimers;
    public short pendingDamage = 0;
    public short[] unitDamage;
    private short[][] slotPositions;
    public boolean autoBattle = false;
    byte battleMode;
    public byte[][] skillTable;
    StringBuffer[][] nameTables;
    StringBuffer[][] itemNames;
    private Image[][] animImages = new Image[6][];
    byte pendingResult = -2;
    private byte[] unitCounters = new byte[15];
    private short[][][][] effectFrameArray = new short[6][][][];
    private byte[][][][] effectActionArray = new byte[6][][][];
    private short[][] unitStatus = null;
    public byte[][] equipLists = null;
    public byte[][] enemyData;

    private void drawEquipPreview(int list) {
        drawBeveledBox(20, 220, 200, 68, 0);
        session.drawFrame(graphics, session.frameIndex, 56, 266, 3);
        if (animSpeed != 1) {
            drawArrow(26, 248, 7, 4, -3);
            drawArrow(86, 248, 7, 4, -4);
            // The arrow offset cycles from -3 up to 4.
            if (++arrowPhase > 4) {
                arrowPhase = -3;
            }
        }
        // The preview shows only when equipment group parity (id / 12) plus the frame index is
        // odd. For example, id 25 gives group 2 (even), so stat changes show on odd frames.
        if ((equipLists[list][cursor] / 12 % 2 + session.frameIndex) % 2 == 1) {
            byte line = 0;
            int color = 0;
            for (byte stat = 0; stat < menuButtons.length; stat++) {
                // color is only read for non-zero bonuses, and every non-zero bonus sets it first.
                if (session.statBonus[stat] < 0) {
                    color = 6;
                } else if (session.statBonus[stat] > 0) {
                    color = 2;
                }
                if (session.statBonus[stat] != 0) {
                    drawOutlinedText(menuButtons[stat].toString(), 110, 223 + line * 18, 0, 0, 0);
                    drawOutlinedText((session.statBonus[stat] > 0 ? "+" : "") + session.statBonus[stat], 151,
                            223 + line * 18, 0, color, 0);
                    line++;
                }
            }
            return;
        }
        drawOutlinedText("\u65e0\u6cd5\u88c5\u5907", 110, 238, 0, 10, 0);
    }

    public final void drawGold(int x, int y) {
        drawOutlinedText("" + gold, x, y, 24, 7, 0);
        // Anchor 24 is TOP|RIGHT, so the coin ends 3 pixels left of the gold text.
        graphics.drawImage(Assets.coinIcon, x - textWidth("" + gold) - 3, y + 1, 24);
    }

    final void drawItemList(int x, int y, int rows, int count, int kind, int source, boolean plain) {
        drawHighlight(8, y + 4 + 20 * (cursor - scrollTop), 215, 12, 12, 0);
        drawItemImage(29, y + 2 + 20 * (cursor - scrollTop), 24, 0);
        for (byte row = scrollTop; row < scrollTop + rows && row < count; row++) {
            if (source > -1) {
                byte id;
                if (source == 4) {
                    id = row;
                } else {
                    // Source 4 lists ids 0..count-1 directly. Source 5 takes ids from
                    // equipLists[1] and text colors from equipLists[2]. A negative source reads
                    // bag entries.
                    id = equipLists[source == 5 ? 1 : source][row];
                }
                int rowY = y + 20 * (row - scrollTop);
                byte color = source == 5 ? equipLists[2][row] : (byte) 0;
                int textX = 30;
                byte icon = iconIndex(id, (byte) kind);
                // Kinds above 1 share icon sheet 2.
                graphics.drawImage(session.itemIcons[kind > 1 ? 2 : kind][icon], textX + 8, rowY + 9, 3);
                drawOutlinedText(itemNames[kind][id].toString(), textX + 23, rowY - 1, 0, color, 0);
                drawOutlinedText("" + getItemCount(id, kind, plain), textX + 108 + 10, rowY, 0, 0, 0);
            } else {
                drawBagEntry(30, y + 20 * (row - scrollTop), 90, kind, getBagEntry(kind, row), false);
            }
        }
    }

    final void drawBagEntry(int x, int y, int countX, int kind, byte[] entry, boolean plain) {
        byte icon = iconIndex(entry[0], (byte) kind);
        int color = 0;
        graphics.drawImage(session.itemIcons[kind > 1 ? 2 : kind][icon], x + 16, y + 9, 3);
        if (kind == 2) {
            drawEquipName(x + 20, y, entry[2], entry[1], entry[0], plain);
            return;
        }
        // Items are checked under their action id, item id + 39, so item 3 is action 42. Outside
        // screen mode 20 a disallowed item is greyed; in mode 20 only item 0 is greyed.
        if (screenMode != 20 && kind == 0 && !isItemAllowed(entry[0] == 0 ? 0 : entry[0] + 39)
                || screenMode == 20 && kind == 0 && entry[0] == 0) {
            color = -1;
        }
        drawOutlinedText(itemNames[kind][entry[0]].toString(), x + 30, y, 0, color, 0);
        drawOutlinedText("x" + entry[1], x + 30 + countX, y, 0, color, 0);
    }

    public final void drawEquipName(int x, int y, byte prefix, byte suffix, byte base, boolean plain) {
        String name = buildEquipName(prefix, suffix, base).toString();
        int textX = x + 18;
        byte color;
        if (plain) {
            color = -1;
        } else {
            // Java's remainder keeps the sign: prefix 5 and suffix 2 give 1 + 2 = 3, and a
            // negative suffix lowers the result.
            color = (byte) (prefix % 4 + suffix % 4);
        }
        drawOutlinedText(name, textX, y, 0, color, 0);
    }

    public final StringBuffer buildEquipName(int prefix, int suffix, int base) {
        StringBuffer buffer = new StringBuffer();
        // A negative suffix marks unidentified equipment, shown with fixed placeholder text.
        // Prefix and suffix 0 mean no affix.
        if (suffix > -1) {
            if (prefix != 0) {
                buffer.append((Object) itemNames[4][prefix]);
            }
            if (suffix != 0) {
                // A joining character is added after the suffix, or after the prefix alone when
                // there is no suffix.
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

    private static byte iconIndex(byte id, byte kind) {
        if (kind == 0) {
            return id;
        }
        if (kind == 1) {
            // Four item ids share one icon; kinds other than 0, 1 and 3 use twelve, e.g. id 25
            // gives icon 2.
            return (byte) (id / 4);
        }
        if (kind == 3) {
            return 6;
        }
        return (byte) (id / 12);
    }

    public final void drawPortrait(int index, int x, int y, int transform) {
        drawHighlight(x - 2, y, 65, 19, 20, 1);
        directGraphics.drawImage(icons[index], x + 6, y + 1, 0, transform);
    }

    private void drawBattleOverlay() {
        switch (state) {
            case -3:
                if (messageMode == 0) {
                    drawOutlinedText(message, 120, 4, 17, 1, 0);
                    return;
                }
                if (messageMode > 0) {
                    session.drawDialog(message);
                    return;
                }
                return;
            case -2:
                if (pendingDamage != 0) {
                    // For action 37 the target's own damage entry, when not -1, replaces
                    // pendingDamage.
                    if (actionInfo[4] == 37 && unitDamage[getUnitId(actionInfo[3])] != -1) {
                        pendingDamage = unitDamage[getUnitId(actionInfo[3])];
                    }
                    if (pendingDamage > 0) {
                        drawDamage((short) -3, slotPositions[actionInfo[3]][0], slotPositions[actionInfo[3]][1]);
                    } else {
                        // Non-positive damage is drawn over the actor (slot in actionInfo[2]),
                        // except for actions 42 and 43, which draw it over the target.
                        byte infoIndex = (byte) (actionInfo[4] != 42 && actionInfo[4] != 43 ? 2 : 3);
                        drawDamage((short) -3, slotPositions[actionInfo[infoIndex]][0],
                                slotPositions[actionInfo[infoIndex]][1]);
                    }
                }
                for (byte slot = 0; slot < slotPositions.length; slot++) {
                    if (getUnitId(slot) != -1 && unitDamage[getUnitId(slot)] != 0) {
                        drawDamage(unitDamage[getUnitId(slot)], slotPositions[slot][0], slotPositions[slot][1]);
                    }
                }
                return;
            case 0:
                return;
            case 1:
                return;
            case 2:
                return;
            case 3:
                {
                    fillColorRect(6108236, 0, 250, 240, 70);
                    drawColorLine(0, 0, 250, 240, 250);
                    drawBeveledBox(2, 252, 236, 65, -2);
                    drawItemImage(25 + 105 * (cursor % 2), 257 + 20 * (cursor - scrollTop >> 1), 24, 0);
                    drawScrollBar(226, 257, 50, (short) cursor, moves[getUnitId(actionInfo[2])][1] - 2);
                    // moves[u][1] is one more than the spell count. Spell i sits at index 2(i+1),
                    // with its level in the next byte. Two spells share each row, split by row %
                    // 2.
                    for (byte row = scrollTop; row < scrollTop + 6 && row < moves[getUnitId(actionInfo[2])][1] - 1; row++) {
                        byte spell;
                        byte color;
                        // Spells equal to actionInfo[6] or [7] are greyed out.
                        if ((spell = moves[getUnitId(actionInfo[2])][row + 1 << 1]) != actionInfo[6] && spell != actionInfo[7]) {
                            color = (byte) (row == cursor ? 8 : 0);
                        } else {
                            color = -1;
                        }
                        byte level = moves[getUnitId(actionInfo[2])][(row + 1 << 1) + 1];
                        drawOutlinedText(nameTables[2][spell].toString() + level + "\u7ea7",
                                25 + 105 * (row % 2), 253 + 20 * (row - scrollTop >> 1), 0, color, 0);
                    }
                    byte selectedLevel = moves[getUnitId(actionInfo[2])][(cursor + 1 << 1) + 1];
                    drawHeaderBar(228, 22);
                    byte selectedSpell = moves[getUnitId(actionInfo[2])][cursor + 1 << 1];
                    drawOutlinedText("\u9b54\u6cd5\uff1a"
                            + (skillTable[selectedSpell][3] + selectedLevel * skillTable[selectedSpell][4]),
                            15, 230, 0, 0, 0);
                    String itemName = "\u65e0";
                    // -1 means the spell needs no item.
                    if (skillTable[selectedSpell][0] != -1) {
                        itemName = itemNames[0][skillTable[selectedSpell][0]].toString();
                    }
                    drawOutlinedText("\u9053\u5177\uff1a" + itemName, 95, 230, 0, 0, 0);
                    drawDescription(itemDescriptions[selectedSpell].toString(), 4, 0, 3);
                    break;
                }
            case 4:
                drawBeveledBox(2, 252, 236, 67, -2);
                drawScrollBar(226, 258, 50, (short) cursor, bag[0].size() - 1);
                if (bag[0].size() > 0) {
                    drawItemList(30, 255, 3, bag[0].size(), 0, -1, false);
                    drawDescription(itemDescriptions[getBagEntry(0, cursor)[0]].toString(), 4, 0, 3);
                }
                drawHeaderBar(228, 22);
                for (byte button = 0; button < menuButtons.length; button++) {
                    drawOutlinedText(menuButtons[button].toString(), 24 + button * 55, 230, 0, menuIndex == button ? 8 : 0, 0);
                }
                drawItemImage(21 + 55 * menuIndex, 234, 24, 1);
                break;
            case 10:
                {
                    String title;
                    if (nameVariant == 1) {
                        // nameVariant 1 shows the name at index 11 plus the level at index 9;
                        // otherwise index 10 is used.
                        title = nameTables[1][enemyData[enemyTypes[getUnitId(actionInfo[3]) - 3]][11]].toString()
                                + "  \u7b49\u7ea7" + enemyData[enemyTypes[getUnitId(actionInfo[3]) - 3]][9];
                    } else {
                        title = nameTables[1][enemyData[enemyTypes[getUnitId(actionInfo[3]) - 3]][10]].toString();
                    }
                    drawOutlinedText(title, 120, 4, 17, 0, 0);
                    for (byte slot = 10; slot >= 6; slot--) {
                        if (getUnitId(slot) != -1 && playerAttrs[getUnitId(slot)][0] >= 1) {
                            drawTargetMarker(slotPositions[slot][0] + 20, slotPositions[slot][1] - 15, slot);
                        }
                    }
                    drawBattleHud(false, true);
                    return;
                }
            case 12:
                for (byte slot = 5; slot > -1; slot--) {
                    // Party members are marked even when down, so revive skills can target them.
                    if (getUnitId(slot) != -1 && (getUnitId(slot) <= 2 || playerAttrs[getUnitId(slot)][0] >= 1)) {
                        drawTargetMarker(slotPositions[slot][0] - 20, slotPositions[slot][1] - 5, slot);
                    }
                }
                break;
            default:
                return;
        }
        drawBattleHud(false, true);
    }

    private boolean isRangeClear(int from, int to) {
        for (byte unit = (byte) from; unit < to; unit++) {
            // Party members count only when their presence bit is set; enemies (ids 3 and up)
            // always count. Any living unit in the range makes it not clear.
            if ((unit >= 3 || (activeCharacters[2] & 1 << unit) != 0) && playerAttrs[unit][0] > 0) {
                return false;
            }
        }
        return true;
    }

    private boolean stepUnitAction(byte slot, byte unit) {
        // The gauge moves one step per call toward unitActions[unit][1], but only while
        // unitStatus[unit][3] is even. An odd value freezes it and the method returns false.
        if (unitActions[unit][0] != unitActions[unit][1] && unitStatus[unit][3] % 2 == 0) {
            if (unitActions[unit][0] > unitActions[unit][1]) {
                unitActions[unit][0]--;
            } else {
                unitActions[unit][0]++;
            }
        } else if (unitActions[unit][0] == unitActions[unit][1]) {
            actionInfo[2] = slot;
            if (unitActions[unit][2] == 1) {
                actionInfo[3] = unitActions[unit][4];
                // The chosen target is gone: pick another living one on the same side
                while (getUnitId(actionInfo[3]) == -1 || playerAttrs[getUnitId(actionInfo[3])][0] < 1) {
                    // Slots 0..5 are one side and 6..10 the other, so the replacement target stays
                    // on the original side. This loop never ends if that side has no living unit.
                    actionInfo[3] = (byte) (randomIndex(actionInfo[3] < 6 ? 6 : 5) + (actionInfo[3] < 6 ? 0 : 6));
                }
                actionInfo[4] = unitActions[unit][5];
                actionInfo[5] = unitActions[unit][6];
                performAction(actionInfo[4], 0, 0);
                return true;
            }
            // The unit's gauge is full. Party members (ids 0..2) get the command menu unless
            // status 0 or 14 skips the turn; enemies move to state 1.
            if (unit < 3) {
                state = 2;
                menuIndex = 0;
                if (unitStatus[unit][0] == 0 && unitStatus[unit][14] == 0) {
                    // Status 1 makes a party member use action 0 on a random living unit in any of
                    // the 11 slots. Status 16 targets slots 0..5 instead, or skips the turn when
                    // findFreeSlot finds nothing.
                    if (unitStatus[unit][1] != 0) {
                        state = -1;
                        pickRandomUnit(11, 0, 0);
                    } else if (unitStatus[unit][16] != 0) {
                        if (findFreeSlot(unit, true) == -1) {
                            state = 0;
                            unitActions[unit][0] = 0;
                        } else {
                            state = -1;
                            pickRandomUnit(6, 0, 0);
                        }
                    }
                } else {
                    state = 0;
                    unitActions[unit][0] = 0;
                }
                if (chapter == 1 && stage == 1) {
                    performAction(0, 2, 1);
                } else if (chapter == 1 && stage == 3) {
                    performAction(0, 4, 1);
                } else if (chapter == 2 && stage == 1) {
                    performAction(0, 2, 0);
                }
            } else {
                state = 1;
            }
            return true;
        }
        return false;
    }

    private void performAction(int actionId, int mode, int speaker) {
        if (mode == 0) {
            byte nameIndex;
            if (getUnitId(actionInfo[2]) < 3) {
                nameIndex = getUnitId(actionInfo[2]);
            } else {
                nameIndex = enemyData[enemyTypes[getUnitId(actionInfo[2]) - 3]][nameVariant == 1 ? 11 : 10];
            }
            message = nameTables[getUnitId(actionInfo[2]) < 3 ? 0 : 1][nameIndex] + "\u4f7f\u7528\u4e86";
            // Ids below 40 are skills from nameTables[2]; 40 and up are items, so 42 names
            // itemNames[0][3].
            if (actionId < 40) {
                message = message + nameTables[2][actionId].toString();
            } else {
                message = message + itemNames[0][actionId - 39].toString();
            }
        } else if (mode == -1) {
            // Boss speech treats the actor as an enemy, since its id minus 3 indexes enemyTypes.
            // Mode becomes 1 so the text shows as a dialog.
            mode = 1;
            session.hitMark = -1;
            message = nameTables[getUnitId(actionInfo[2]) < 3 ? 0 : 1][enemyData[enemyTypes[getUnitId(actionInfo[2]) - 3]][nameVariant == 1 ? 11 : 10]].toString();
            StringBuffer buffer = readString(loadResource("data/other/bosay" + actionId + ".t", -1));
            session.textLines = wrapText(buffer.toString(), 175);
            session.scroll = 0;
            // The current state is kept so play can resume after the message state -3.
            savedState = state;
        } else if (mode > 0) {
            session.hitMark = 0;
            message = nameTables[0][speaker].toString();
            session.setItem(ItemMenu.rowOf(speaker));
            StringBuffer buffer = readString(loadResource("data/other/battle" + chapter + stage + ".t", -1));
            session.textLines = wrapText(buffer.toString(), 175);
            // Overwriting stage with the mode makes each scripted battle dialogue fire only once.
            // Chapter 1 stage 1 becomes stage 2, so the check in stepUnitAction no longer matches.
            // The file name above was already built from the old stage, e.g. "battle11.t".
            stage = (byte) mode;
            session.scroll = 0;
            savedState = state;
        }
        messageTimer = 0;
        messageMode = (byte) mode;
        state = -3;
    }

    private boolean tryRevive(int action) {
        if (isReviveSkill(action)) {
            byte member = 0;
            // member stops at the first party member with attribute 0 below 1. Reaching 3 means
            // all three are up, so the revive is cancelled with a message and true.
            while (playerAttrs[member][0] >= 1 && ++member < 3) {}
            if (member == 3) {
                showMessage("\u6ca1\u6709\u9700\u8981\u590d\u6d3b\u7684\u5bf9\u8c61\u3002", 0);
                return true;
            }
            actionInfo[3] = findUnitSlot(member, true);
        }
        return false;
    }

    private static boolean isReviveSkill(int action) {
        // Ids 14, 34 and 35 are skills; 47 lies in the item range (item 8).
        if (action != 14 && action != 47 && action != 35 && action != 34) {
            return false;
        }
        return true;
    }

    private void chooseTarget(int action) {
        // Action 0 and skills whose kind is 2 target the enemy side (state 10). Everything else
        // targets the party side (state 12) and defaults to the actor itself. Revive skills keep
        // the slot tryRevive already chose.
        if (action != 0 && kindOf((int) skillTable[action][2]) != 2) {
            state = 12;
            if (!isReviveSkill(action)) {
                actionInfo[3] = actionInfo[2];
            }
            return;
        }
        state = 10;
        if (getUnitId(actionInfo[8]) != -1 && playerAttrs[getUnitId(actionInfo[8])][0] >= 1) {
            actionInfo[3] = actionInfo[8];
            return;
        }
        // Slots 6..10 are searched at random until a living one is found, so at least one must be
        // alive. The pick is remembered in actionInfo[8] for the next turn.
        do {
            actionInfo[3] = (byte) (randomIndex(5) + 6);
        } while (getUnitId(actionInfo[3]) == -1 || playerAttrs[getUnitId(actionInfo[3])][0] < 1);
        actionInfo[8] = actionInfo[3];
    }

    private void selectPhaseByMenu() {
        if (menuIndex == 0) {
            state = 2;
            return;
        }
        if (menuIndex == 1) {
            state = 3;
            return;
        }
        state = 4;
    }

    private void pickRandomUnit(int range, int action, int param) {
        byte target;
        do {
            target = (byte) randomIndex(range);
        } while (getUnitId(target) == -1 || playerAttrs[getUnitId(target)][0] < 1 || target == actionInfo[2]);
        assignAction(target, action, param);
    }

    private void assignAction(byte target, int action, int param) {
        byte unit = getUnitId(actionInfo[2]);
        byte[] unitAction = unitActions[unit];
        actionInfo[3] = target;
        // The target, action and parameter are stored in the unit's own row as well, so
        // stepUnitAction can replay a charged action when its gauge fills.
        unitAction[4] = target;
        actionInfo[4] = unitActions[unit][5] = (byte) action;
        actionInfo[5] = unitActions[unit][6] = (byte) param;
        unitCounters[unit] = 0;
        unitTimers[unit][0] = 0;
        // Actions with skillTable[action][1] >= 1 are charged first, unless status 9 is set. A
        // non-zero immediate action clears status 9, so the flag skips the charge only once.
        if (skillTable[action][1] >= 1 && unitStatus[unit][9] == 0) {
            state = 0;
            unitActions[unit][2] = 1;
            unitActions[unit][3] = 1;
        } else {
            performAction(action, 0, 0);
            unitActions[unit][2] = 2;
            if (action == 0) {
                unitActions[unit][3] = 6;
                state = -1;
                resetUnitTimer(unit);
            } else {
                if (action > 39) {
                    unitActions[unit][3] = 1;
                }
                unitStatus[unit][9] = 0;
            }
        }
        chargeActionGauge(unit, (byte) action);
    }

    private void chargeActionGauge(byte unit, byte action) {
        unitActions[unit][0] = unitActions[unit][1] = (byte) (80 - playerAttrs[unit][8]);
        // Status flag 26 cuts the cost of skills (ids 1..39) to 90%
        byte cost = (byte) (findEntry(kindOf((int) skillTable[action][1]), unitActions[unit][1], 100)
                * (isFlagSet(unit, 26) && action > 0 && action < 40 ? 90 : 100) / 100);
        // A charged action lowers the target [1], so [0] steps down to it and the queued action
        // fires. An immediate action lowers [0], so [0] steps back up before the unit's next turn.
        // For example, with attribute 8 at 30 and a cost of 20, a charged action gives [0]=50,
        // [1]=30; an immediate one gives [0]=30, [1]=50.
        if (skillTable[action][1] >= 1 && unitStatus[unit][9] == 0) {
            unitActions[unit][1] -= cost;
            return;
        }
        unitActions[unit][0] -= cost;
    }

    private void drawMenuPanel(byte panel, int onPlayer) {
        fillColorRect(6108236, 0, 250, 240, 70);
        drawColorLine(0, 0, 250, 240, 250);
        if (state != 2) {
            // Outside state 2 the panel is forced to 3, hiding the highlight and the menu.
            panel = 3;
        }
        if (panel < 3) {
            // The highlight alternates every two frames.
            drawBeveledBox(4 + panel * 78, 252, 72, 67, ++blinkTimer % 4 < 2 ? -2 : -3);
            drawHeaderBar(228, 22);
            for (byte button = 0; button < menuButtons.length; button++) {
                drawOutlinedText(menuButtons[button].toString(), 24 + button * 55, 230, 0, menuIndex == button ? 8 : 0, 0);
            }
            drawItemImage(21 + 55 * menuIndex, 235, 24, 0);
        }
        for (byte member = 0; member < 3; member++) {
            if ((activeCharacters[2] & 1 << member) != 0) {
                directGraphics.drawImage(icons[member], 12 + member * 80, 258, 0, this.angles[4]);
                int gaugeY = 273;
                int gaugeX = 10 + member * 78;
                drawGauge(gaugeX, gaugeY, 58, 5, member, 1);
                drawGauge(gaugeX, gaugeY + 20, 58, 5, member, 2);
                if (unitStatus[member][15] != 0) {
                    // The remaining time is shown divided by 60, e.g. 150 shows 2; the color flips
                    // with its parity.
                    drawOutlinedText("" + unitStatus[member][15] / 60, 34 + member * 78, 254, 0,
                            unitStatus[member][15] % 2 == 0 ? 1 : 0, 1);
                }
            }
        }
    }
}
