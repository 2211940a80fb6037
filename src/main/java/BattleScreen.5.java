import javax.microedition.lcdui.Image;

public final class BattleScreen extends GameUI {

    private byte battleMode;
    private Image[] sprites = null;

    short[][] unitStats = new short[7][10];
    byte[][] charValues = new byte[3][6];
    short[][] actionCounts = new short[3][2];
    byte[][] counters;
    byte[] activeMask = {0, 0, 2, 5, -1};
    private int counter = 0;
    byte[] actionData;
    private byte[] savedPositions = new byte[6];
    private byte slotCount = 0;
    byte[] monsterIds = null;
    byte[][] unitInfo;
    public byte[] flags = null;
    public short bonusPoints = 0;
    public short[] actionTimers;
    public byte[][] actions;
    private short[][] effects = null;
    public byte[][] actionScripts;

    /**
     * stat 1 and 2 read unitStats as current at stat-1 and max at stat+1 (1 gives 0/2, 2 gives
     * 1/3); any other stat reads actionCounts, which has only 3 rows, so unit must then be below
     * 3. Stat 0 would index -1.
     */
    final void drawSlotStats(int x, int y, int width, int height, int unit, int stat) {
        short current;
        short max;
        if (stat < 3) {
            current = this.unitStats[unit][stat - 1];
            max = this.unitStats[unit][stat + 1];
        } else {
            current = this.actionCounts[unit][0];
            max = this.actionCounts[unit][1];
        }
        byte filled = scaleToWidth(current, width - 2, max);
        drawUnitRows(x, y + 18 - 6, width, height, filled, filled, stat);
        drawOutlinedText(new StringBuffer().append(current).append("/").append(max).toString(), x + (width >> 1), y + 3, 17, 0, 0);
    }

    private boolean isHpBelow(byte unit, int percent) {
        // percent is in tenths of the maximum: with a max of 200 and percent 3 the threshold is
        // 60.
        return this.unitStats[unit][0] < this.unitStats[unit][2] * percent / 10;
    }

    private boolean isEnergyBelow(byte unit, int percent) {
        return this.unitStats[unit][1] < this.unitStats[unit][3] * percent / 10;
    }

    /**
     * Only units 0 to 2 whose bit is set in activeMask[2] and whose HP is above 0 compete; the
     * rest count as 127. Ties keep the lower index, and with no eligible unit the result is 0.
     */
    private byte pickLowestGap() {
        byte best = (byte) ((((this.activeMask[2] & (1 << 0)) != 0 && this.unitStats[0][0] > 0) ? (this.unitInfo[0][1] - this.unitInfo[0][0]) : 127) > (((this.activeMask[2] & (1 << 1)) != 0 && this.unitStats[1][0] > 0) ? (this.unitInfo[1][1] - this.unitInfo[1][0]) : 127) ? 1 : 0);
        if ((((this.activeMask[2] & (1 << best)) != 0 && this.unitStats[best][0] > 0) ? (this.unitInfo[best][1] - this.unitInfo[best][0]) : 127) > (((this.activeMask[2] & (1 << 2)) != 0 && this.unitStats[2][0] > 0) ? (this.unitInfo[2][1] - this.unitInfo[2][0]) : 127)) best = 2;
        return best;
    }

    /**
     * Excluded units count as 10000. Unlike pickLowestGap, a tie goes to the higher index, and
     * with no eligible unit the result is 2.
     */
    private byte pickLowestHp() {
        byte best = (byte) ((((this.activeMask[2] & (1 << 0)) != 0 && this.unitStats[0][0] > 0) ? this.unitStats[0][0] : 10000) < (((this.activeMask[2] & (1 << 1)) != 0 && this.unitStats[1][0] > 0) ? this.unitStats[1][0] : 10000) ? 0 : 1);
        if ((((this.activeMask[2] & (1 << best)) != 0 && this.unitStats[best][0] > 0) ? this.unitStats[best][0] : 10000) < (((this.activeMask[2] & (1 << 2)) != 0 && this.unitStats[2][0] > 0) ? this.unitStats[2][0] : 10000)) best = 2;
        return best;
    }

    private boolean hasEffect(byte unit, int effect) {
        return this.effects[unit][effect] != 0;
    }

    /**
     * Effect 2 is deliberately left out of the check, so effects 0, 1, 3, 4 and 14 count.
     */
    private boolean hasAnyEffect(int unit) {
        if (this.effects[unit][14] != 0) return true;
        for (byte i = 0; i < 5; i = (byte) (i + 1)) if (i != 2 && this.effects[unit][i] != 0) return true;
        return false;
    }

    private byte findFirstWithEffect(int effect) {
        for (byte i = 0; i < 3; i = (byte) (i + 1)) if (hasEffect(i, effect)) return i;
        return -1;
    }

    /**
     * fromStart scans party slots 0 to 2, otherwise enemy slots 3 up to slotCount. A slot counts
     * when its HP is below 1; exclude is skipped and -1 means none.
     */
    private byte findFreeSlot(byte exclude, boolean fromStart) {
        byte i = fromStart ? (byte) 0 : (byte) 3;
        while (i < (fromStart ? (byte) 3 : this.slotCount)) {
            byte current = i;
            if (current != exclude && this.unitStats[current][0] < 1) return current;
            i = (byte) (i + 1);
        }
        return -1;
    }

    /**
     * Returns the loop index i, not the slot found for it.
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
     * The two directions test opposite conditions: from the start it finds the first unit at or
     * above the threshold, from 3 the first one below it.
     */
    private byte findSlotByHp(int percent, boolean fromStart) {
        byte i = fromStart ? (byte) 0 : (byte) 3;
        while (i < (fromStart ? (byte) 3 : this.slotCount)) {
            byte current = i;
            if (fromStart && !isHpBelow(current, percent)) return current;
            if (!fromStart && isHpBelow(current, percent)) return current;
            i = (byte) (i + 1);
        }
        return -1;
    }

    private byte countAliveUnits() {
        byte count = 0;
        for (byte i = 0; i < 3; i = (byte) (i + 1)) if (this.unitStats[i][0] > 0) count = (byte) (count + 1);
        return count;
    }

    public final void applySkill(byte attacker, byte target, byte skill, byte power) {
        // Skills above 39 and the listed ones skip the hit roll and always land.
        if (skill <= 39 && skill != 2 && skill != 14 && skill != 17 && skill != 18 && skill != 19 && skill != 21 && skill != 24 && skill != 26 && skill != 27 && skill != 12 && skill != 34 && skill != 35) {
            // hit roll: a miss marks the target with -1 and skips the effect
            byte hitChance;
            // Effect 0 on the target guarantees a hit.
            if (hasEffect(target, 0)) {
                hitChance = 100;
            } else {
                // Only party targets have evasion; each 4 points cost 1% hit chance, so 40 evasion
                // with no flags gives 85.
                byte evasion = (byte) (target < 3 ? this.unitStats[target][9] : (short) 0);
                hitChance = (byte) ((byte) (isFlagSet(target, 9) ? -10 : 0) + 95 + (byte) (isFlagSet(attacker, 10) ? 10 : 0) - (evasion >> 2));
            }
            if (hitChance < randomIndex(100)) {
                // -1 in actionTimers marks a miss.
                this.actionTimers[target] = -1;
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
                this.actionTimers[target] = calculateSkillDamage(attacker, target, skill, power);
                if (skill == 1) {
                    byte chance = (byte) (this.actions[skill][5] + power * this.actions[skill][6]);
                    // The same immunity test recurs below: flag 17 with unitInfo[2] equal to 1, a
                    // flag of its own per effect, or a script entry on the enemy's monster.
                    if (!((isFlagSet(target, 17) && this.unitInfo[target][2] == 1) || isFlagSet(target, 20) || (target >= 3 && this.actionScripts[this.monsterIds[target - 3]][14] == 1)) && randomIndex(100) < chance) {
                        this.effects[target][3] = -120;
                        this.effects[target][8] = 0;
                    }
                } else if (skill == 6) {
                    byte chance = (byte) (this.actions[skill][5] + power * this.actions[skill][6]);
                    // Part of the damage dealt comes back to the attacker as a negative timer, at
                    // least -10: with 80 damage and chance 25 it is -20, with 20 damage it is
                    // raised to -10.
                    this.actionTimers[attacker] = (short) (this.actionTimers[attacker] - (this.actionTimers[target] * chance / 100));
                    if (this.actionTimers[attacker] > -10) this.actionTimers[attacker] = -10;
                }
                break;
            case 2:
            case 21:
            case 24:
                this.actionTimers[target] = calcAttack(attacker, skill, power);
                break;
            case 3:
                this.actionTimers[target] = calculateSkillDamage(attacker, target, skill, power);
                // Only the unit in the slot named by actionData[3] takes full damage; every other
                // target takes chance percent of it.
                if (target != getUnitId(this.actionData[3])) {
                    byte chance = (byte) (this.actions[skill][5] + power * this.actions[skill][6]);
                    this.actionTimers[target] = (short) (this.actionTimers[target] * chance / 100);
                }
                break;
            case 5:
                if (!(isFlagSet(target, 17) && this.unitInfo[target][2] == 1)) {
                    this.effects[target][4] = -120;
                    this.effects[target][17] = (short) power;
                }
                break;
            case 9:
                this.actionTimers[target] = calculateSkillDamage(attacker, target, skill, power);
                if (!((isFlagSet(target, 17) && this.unitInfo[target][2] == 1) || isFlagSet(target, 20) || (target >= 3 && this.actionScripts[this.monsterIds[target - 3]][14] == 1))) {
                    this.effects[target][3] = -120;
                    this.effects[target][8] = 0;
                }
                break;
            case 10:
            case 53:
                this.unitInfo[target][0] = 0;
                resetUnitTimer(target);
                this.unitInfo[target][3] = (byte) 0;
                break;
            case 11:
            case 13:
            case 20:
                this.actionTimers[target] = calculateBasicDamage(attacker, target, skill, power);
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
                if (this.unitStats[target][0] < 1) {
                    this.actionTimers[target] = calcAttack(attacker, skill, power);
                } else {
                    // -4 marks a target that still has HP, so nothing is applied.
                    this.actionTimers[target] = -4;
                }
                if (null != this.unitInfo) {
                    resetUnitTimer(target);
                    this.unitInfo[target][3] = (byte) 0;
                }
                break;
            case 15:
                if (hasEffect(target, 14) && randomIndex(100) < (isFlagSet(attacker, 23) ? 90 : 20)) {
                    // 9999 is used in place of the computed damage.
                    this.actionTimers[target] = (short) 9999;
                } else {
                    this.actionTimers[target] = calculateBasicDamage(attacker, target, skill, power);
                }
                if (!((isFlagSet(target, 17) && this.unitInfo[target][2] == 1) || isFlagSet(target, 18) || hasEffect(target, 13))) {
                    this.effects[target][2] = -120;
                }
                break;
            case 16:
                if ((isFlagSet(target, 17) && this.unitInfo[target][2] == 1) || isFlagSet(target, 22) || (target >= 3 && this.actionScripts[this.monsterIds[target - 3]][15] == 1)) {
                    // -2 marks a target that resists the effect.
                    this.actionTimers[target] = -2;
                } else {
                    this.effects[target][5] = (short) (target >= 3 && this.actionScripts[this.monsterIds[target - 3]][8] == 5 ? -5 : -120);
                    resetUnitTimer(target);
                    this.unitInfo[target][3] = (byte) 0;
                }
                break;
            case 17:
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
                this.actionTimers[target] = calculateBasicDamage(attacker, target, skill, power);
                if (((isFlagSet(target, 17) && this.unitInfo[target][2] == 1) || isFlagSet(target, 18) || (target >= 3 && this.actionScripts[this.monsterIds[target - 3]][12] == 1) || hasEffect(target, 12)) || randomIndex(100) >= 20) break;
                this.effects[target][0] = -120;
                this.effects[target][2] = 0;
                resetUnitTimer(target);
                this.unitInfo[target][3] = (byte) 0;
                break;
            case 23:
                if ((isFlagSet(target, 17) && this.unitInfo[target][2] == 1) || isFlagSet(target, 19) || (target >= 3 && this.actionScripts[this.monsterIds[target - 3]][16] == 1)) {
                    this.actionTimers[target] = -2;
                } else {
                    this.effects[target][14] = -120;
                    this.unitInfo[target][3] = (byte) 0;
                    this.actionTimers[target] = (short) (-this.unitStats[target][2]);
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
                this.actionTimers[target] = calculateBasicDamage(attacker, target, skill, power);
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
                this.actionTimers[target] = (short) (this.unitStats[target][0] >> 1);
                // The target gets half its current HP as its value and the attacker's timer falls
                // by the same amount.
                this.actionTimers[attacker] = (short) (this.actionTimers[attacker] - (this.unitStats[target][0] >> 1));
                break;
            case 31:
                if ((isFlagSet(target, 17) && this.unitInfo[target][2] == 1) || isFlagSet(target, 21) || (target >= 3 && this.actionScripts[this.monsterIds[target - 3]][13] == 1)) {
                    this.actionTimers[target] = -2;
                } else {
                    this.effects[target][1] = -120;
                    resetUnitTimer(target);
                    this.unitInfo[target][3] = (byte) 0;
                }
                break;
            case 32:
                this.effects[target][16] = (short) this.actionData[2];
                resetUnitTimer(target);
                this.unitInfo[target][3] = (byte) 0;
                break;
            case 33:
                // Only party targets can be copied. The attacker must be an enemy, since its
                // script is looked up through monsterIds[attacker - 3].
                if (target >= 3) break;
                // Entries sit in pairs after savedPositions[target]; position 0 reads indexes 2
                // and 3.
                byte charId = this.counters[target][(this.savedPositions[target] + 1) << 1];
                byte monsterAction = this.counters[target][((this.savedPositions[target] + 1) << 1) + 1];
                if (randomIndex(100) < 50) {
                    this.actionScripts[this.monsterIds[attacker - 3]][0] = charId;
                    this.actionData[6] = charId;
                    this.actionScripts[this.monsterIds[attacker - 3]][1] = monsterAction;
                } else {
                    this.actionScripts[this.monsterIds[attacker - 3]][2] = charId;
                    this.actionData[7] = charId;
                    this.actionScripts[this.monsterIds[attacker - 3]][3] = monsterAction;
                }
                break;
            case 34:
            case 35:
                this.unitStats[target][0] = this.unitStats[target][2];
                this.unitInfo[target][3] = (byte) 0;
                break;
            case 36:
                // Leaves the target at exactly 1 HP.
                this.actionTimers[target] = (short) (this.unitStats[target][0] - 1);
                break;
            case 37:
                this.actionTimers[target] = calculateBasicDamage(attacker, target, skill, power);
                this.bonusPoints = (short) 1;
                break;
            case 38:
                this.effects[target][15] = (short) -240;
                break;
            case 39:
                // Swaps HP percentages; bonusPoints serves as scratch and is cleared afterwards.
                // Attacker 50/100 and target 30/200 become 15/100 and 100/200.
                byte attackerHp = (byte) (this.unitStats[attacker][0] * 100 / this.unitStats[attacker][2]);
                this.bonusPoints = (short) (this.unitStats[target][0] * 100 / this.unitStats[target][2]);
                this.unitStats[target][0] = (short) ((attackerHp * this.unitStats[target][2]) / 100);
                this.unitStats[attacker][0] = (short) ((this.bonusPoints * this.unitStats[attacker][2]) / 100);
                this.bonusPoints = (short) 0;
                break;
            case 40:
            case 41:
                this.actionTimers[target] = (short) (-(this.actions[skill][5] * 10));
                break;
            case 42:
            case 43:
                this.bonusPoints = (short) (-(this.actions[skill][5] * 10));
                this.actionTimers[target] = (short) -3;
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
                    this.actionTimers[target] = (short) (-(this.unitStats[target][2] * chance / 10));
                    if (null != this.unitInfo) {
                        resetUnitTimer(target);
                        this.unitInfo[target][3] = (byte) 0;
                    }
                } else {
                    this.actionTimers[target] = -4;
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
        // In battle mode 0, effect 3 on an enemy is always overwritten with -20, whichever case
        // set it.
        if (this.effects != null && this.effects[target][3] != 0 && this.battleMode == 0 && target >= 3) {
            this.effects[target][3] = (short) -20;
        }
    }

    private void resetUnitTimer(byte unit) {
        this.unitInfo[unit][2] = 0;
        // A negative stat 8 counts as 0, so stat 8 of 30 gives 50.
        this.unitInfo[unit][1] = (byte) (80 - (this.unitStats[unit][8] < 1 ? (short) 0 : this.unitStats[unit][8]));
    }

    /**
     * Clears effects 0 to 16 only; 17 to 19 keep their stored power.
     */
    private void resetUnit(int unit) {
        this.unitInfo[unit][3] = 2;
        for (byte i = 16; i > -1; i = (byte) (i - 1)) this.effects[unit][i] = 0;
    }

    private short calculateSkillDamage(byte attacker, byte target, int action, byte skillLevel) {
        byte attackerRegion = (byte) (attacker < 3 ? this.charValues[attacker][0] : this.actionScripts[this.monsterIds[attacker - 3]][9]);
        byte targetRegion = (byte) (target < 3 ? this.charValues[target][0] : this.actionScripts[this.monsterIds[target - 3]][9]);
        int bonus = 0;
        byte skillPower = (byte) (this.actions[action][5] + skillLevel * this.actions[action][6]);
        short attackerAttack = this.unitStats[attacker][4];
        short targetDefense = this.unitStats[target][5];
        short attackerMagic = this.unitStats[attacker][6];
        // Effect 6 raises defense by 20% and takes precedence over effect 10's 15%.
        if (hasEffect(target, 6)) bonus = 20; else if (hasEffect(target, 10)) bonus = 15;
        if (bonus != 0) targetDefense = (short) ((targetDefense * (bonus + 100)) / 100);
        if (action == 4) {
            // Skill 4 ignores skillPower percent of the defense.
            targetDefense = (short) ((targetDefense * (100 - skillPower)) / 100);
        } else if (action == 3) {
            attackerAttack = (short) ((attackerAttack >> 1) + attackerMagic);
        }
        // Attack 100 against defense 200 gives 75, plus 3 per point of region difference: 5
        // against 3 adds 6.
        int baseDamage = ((attackerAttack * (800 - targetDefense)) / 800) + (3 * (attackerRegion - targetRegion));
        if (action == 1) {
            baseDamage = baseDamage * 120 / 100;
        } else if (action == 9 || action == 7) {
            baseDamage <<= 1;
        } else if (action == 8) {
            // Scales with missing HP: at half HP the multiplier is 170%, at full HP 120%.
            baseDamage = baseDamage * ((this.unitStats[attacker][2] - this.unitStats[attacker][0]) * 100 / this.unitStats[attacker][2] + 120) / 100;
        }
        if (isFlagSet(attacker, 28) || isFlagSet(target, 28)) baseDamage = baseDamage * 110 / 100;
        if (hasEffect(target, 0)) {
            // Effect 0 doubles the hit and is used up by it.
            baseDamage <<= 1;
            this.effects[target][0] = (short) 0;
        }
        // critical hit roll; flags[0] records whether it landed
        byte critChance = (byte) (((byte) (attacker < 3 ? this.unitStats[attacker][9] : (short) 0) >> 1) + (byte) (isFlagSet(attacker, 11) ? 10 : 0));
        // flags[0] is 1 after a critical and 0 otherwise; calculateBasicDamage writes -1 instead.
        this.flags[0] = 0;
        byte critMultiplier;
        // Only party attackers get a crit chance from stat 9, half its value, plus 10 with flag
        // 11. A crit multiplies by 1.5, or by 2 with flag 24.
        if (critChance > randomIndex(100)) {
            this.flags[0] = 1;
            critMultiplier = (byte) (isFlagSet(attacker, 24) ? 20 : 15);
        } else {
            critMultiplier = 10;
        }
        int finalDamage = baseDamage * critMultiplier / 10;
        if (hasEffect(attacker, 4)) finalDamage = finalDamage * (100 - (byte) (this.actions[5][5] + this.effects[attacker][17] * this.actions[5][6])) / 100;
        // With flag 29 half the damage is subtracted from bonusPoints, building up over hits;
        // otherwise bonusPoints is reset.
        if (isFlagSet(attacker, 29)) this.bonusPoints = (short) (this.bonusPoints - (finalDamage >> 1)); else this.bonusPoints = (short) 0;
        if (hasEffect(target, 13)) {
            byte dmgBonus = (byte) (this.actions[17][5] + this.effects[target][19] * this.actions[17][6]);
            // Effect 13 on the target sends dmgBonus percent of the damage back onto the
            // attacker's timer.
            this.actionTimers[attacker] = (short) (this.actionTimers[attacker] + (finalDamage * dmgBonus / 100));
        }
        if (isFlagSet(target, 30) && this.effects[target][16] == 0) {
            // The returned hit runs through this method again as action 0 with the roles swapped.
            // That rewrites flags[0] and bonusPoints, so flags[0] ends up holding that roll and
            // bonusPoints is cleared here afterwards.
            this.actionTimers[attacker] = (short) (this.actionTimers[attacker] + calculateSkillDamage(target, attacker, 0, (byte) 0));
            this.bonusPoints = (short) 0;
        }
        // A party attacker in an odd slot deals 10% more. Otherwise a party target in an even slot
        // takes 10% less.
        if (!(attacker < 3 && findUnitSlot(attacker, true) % 2 != 0)) {
            if (target < 3 && findUnitSlot(target, true) % 2 == 0) finalDamage = finalDamage * 9 / 10;
        } else {
            finalDamage = finalDamage * 11 / 10;
        }
        short resultDamage = (short) (finalDamage - computeDamage(target, finalDamage) - randomIndex(4));
        // Damage is never below 1, even after the reduction and the random subtraction.
        return (short) (resultDamage < 1 ? 1 : resultDamage);
    }

    private short calculateBasicDamage(byte attacker, byte target, byte action, byte skillLevel) {
        byte attackerRegion = (byte) (attacker < 3 ? this.charValues[attacker][0] : this.actionScripts[this.monsterIds[attacker - 3]][9]);
        byte targetRegion = (byte) (target < 3 ? this.charValues[target][0] : this.actionScripts[this.monsterIds[target - 3]][9]);
        int bonus = 0;
        byte skillPower = (byte) (this.actions[action][5] + skillLevel * this.actions[action][6]);
        this.flags[0] = -1;
        short attackerMagic = this.unitStats[attacker][6];
        short targetResistance = this.unitStats[target][7];
        if (hasEffect(target, 7)) bonus = 20; else if (hasEffect(target, 11)) bonus = 15;
        if (bonus != 0) targetResistance = (short) ((targetResistance * (bonus + 100)) / 100);
        // Magic 120 against resistance 100 at skillPower 50 gives 60 * 600 * 50 / 10000 = 180
        // before the region term.
        int baseDamage = ((attackerMagic / 2) * (700 - targetResistance)) * skillPower / 10000 + (3 * (attackerRegion - targetRegion));
        if (isFlagSet(attacker, 28) || isFlagSet(target, 28)) baseDamage = baseDamage * 110 / 100;
        // Flag 25 adds 20% only for actions whose entry 1 is positive.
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
        short resultDamage = (short) (baseDamage - computeDamage(target, baseDamage) - randomIndex(4));
        return (short) (resultDamage < 1 ? 1 : resultDamage);
    }

}
