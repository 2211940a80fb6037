import javax.microedition.lcdui.Image;

/**
 * Battle screen advanced one tick at a time by c(). Unit rows 0 to 2 are the party, and rows from
 * 3 up to slotCount are the monsters.
 */
public final class BattleScreen extends GameUI {

	ItemMenu panel;
	private byte actionState = 0;
	int state = 1;
	int animFrame;

	int gold = 100;

	private Image[] sprites = null;
	/**
	 * Column 0 below 1 marks a unit as down. Column 2 acts as its maximum: it is halved in step 10
	 * and scaled in the flag-32 revival.
	 */
	short[][] unitStats = new short[7][10];
	byte[][] charValues = new byte[3][6];
	/**
	 * Per party member, column 0 is accumulated and column 1 is the amount needed for the next
	 * gain in state 21.
	 */
	short[][] actionCounts = new short[3][2];
	byte[][] counters;
	/**
	 * Index 2 is the per-member bit mask read in state 21.
	 */
	byte[] activeMask = {0, 0, 2, 5, -1};
	private int counter = 0;
	/**
	 * Stays -1 until state 22 sets it to 0.
	 */
	private short fadeLevel = -1;
	byte[] actionData;
	private byte[] actionFlags;
	private byte slotCount = 0;
	/**
	 * monsterIds[unitId - 3] gives the monster's row in actionScripts.
	 */
	byte[] monsterIds = null;
	public byte chapter = -1;
	public byte formationB = -1;
	public byte hitResult;
	public byte actionTick;
	public byte category;
	byte[][] unitInfo;
	/**
	 * One-shot gate for the beginAction moves in the fixed behaviours.
	 */
	private boolean loaded = false;
	public byte[] flags = null;
	public short bonusPoints = 0;
	/**
	 * Per-unit pending change to unitStats column 0, applied in actionState -2.
	 */
	public short[] actionTimers;
	private short[][] positionTable;
	public boolean autoBattle = false;
	private byte idleFlag;
	public byte[][] actions;

	private byte[][][][] effectSequences = new byte[6][][][];
	private short[][] effects = null;
	/**
	 * Columns 0 to 5 are three argument pairs. Column 6 is the first chain step, or a negative
	 * value that selects a fixed behaviour. Column 7 is the second step.
	 */
	public byte[][] actionScripts;
	
	/**
	 * Advances one tick. 11 sets up the round and enters 20. 20 runs unit actions and sub-states.
	 * 21 applies gains once and then loops animFrame. 22 slides and fades. -10 only updates the
	 * panel.
	 */
	public final void c()
	{
		BattleScreen battle;
		switch (this.state) {
		case -10:
			panel.update();
			break;
		case 11:
			// Moving to 20 with actionState 0 makes the next tick start at the battle-end checks
			// and unit stepping. The menu text holds four entries separated by #n.
			this.state = 20;
			this.actionState = 0;
			
			setTextArray(
					"\u653B\u51FB#n\u6280\u80FD#n\u9053\u5177#n\u9003\u8DD1",
					240, 0);
			
			// hitResult picks one of two opening messages and is cleared right after, so each
			// message shows once. State 21 later relies on it being 0.
			if (this.hitResult == -1) {
				showMessage("\u906D\u5230\u602A\u7269\u7684 \u88AD\u51FB\uff01", 0);
			} else if (this.hitResult == 1) {
				showMessage("\u5077\u88AD\u602A\u7269 \u6210\u529F\uff01", 0);
			}
			this.hitResult = 0;
			
			// Chapter 1 or 2 with formationB 0 starts a scripted action before any unit steps.
			if (this.chapter == 1 && this.formationB == 0) {
				beginAction(0, 1, 1);
			} else if (this.chapter == 2 && this.formationB == 0) {
				beginAction(0, 1, 0);
			}
			break;
		case 20:
			switch (this.actionState)
			{
				case 0:
				{
					battle = this;
					// clicked stays true when a battle-end branch ran, and the method then
					// returns. It is cleared when neither side is clear or the panel page opened,
					// and the units still step this tick.
					boolean clicked = true;
					// The monster side is checked first, so when both sides are clear the
					// initBattle(false) branch runs.
					if (battle.isRangeClear(3, battle.slotCount)) {
						battle.initBattle(false);
						battle.autoBattle = false;
					} else if (battle.isRangeClear(0, 3)) {
						if (battle.autoBattle) {
							battle.autoBattle = false;
							battle.initBattle(true);
							battle.resetStats();
						} else if (battle.panel.active) {
							battle.panel.openPage(4, false);
							clicked = false;
						} else {
							// With neither autoBattle nor an active panel, this switches to state
							// 22 with animFrame and fadeLevel at 0. It also sets a three-entry
							// text array whose entries are separated by #n.
							battle.state = 22;
							battle.animFrame = 0;
							battle.fadeLevel = 0;
							battle.hitResult = 1;
							battle.canvas.play(10, false);
							battle.setTextArray("\u6E38\u620F\u7ED3\u675F#n\u7EE7\u7EED\u6E38\u620F#n\u79BB\u5F00\u6E38\u620F", 240, 0);
						}
					} else {
						clicked = false;
					}
					
					if (!clicked) {
						// Only one unit acts per tick: the first stepUnitAction that returns true
						// ends the tick. A unit with effect 8 is stepped a second time in the same
						// pass.
						for (byte position = 0; position < battle.positionTable.length; ++position) {
							byte unit;
							// Positions with no unit (-1), or with a unit whose column 0 is below
							// 1, are skipped.
							if ((unit = battle.getUnitId(position)) != -1 && battle.unitStats[unit][0] >= 1) {
								if (battle.stepUnitAction(position, unit)) {
									return;
								}
								
								if (battle.effects[unit][8] != 0 && battle.stepUnitAction(position, unit)) {
									return;
								}
							}
						}
						break;
					}
					return;
				}
				case 1:
				{
					// This case serves monster units only, because unitId - 3 indexes monsterIds.
					byte unitId = this.getUnitId(this.actionData[2]);
					// A unit holding effect 14 or effect 0 does not choose. Control falls to the
					// end of this case, which resets actionState to 0 and clears
					// unitInfo[unitId][0].
					if (this.effects[unitId][14] == 0 && this.effects[unitId][0] == 0) {
						// Effect 5 overrides the script with a random pick and arguments 0, 0.
						if (this.effects[unitId][5] != 0) {
							this.pickRandomUnit(6, 0, 0);
							return;
						}
						
						// scripted monster: follow the condition chain of its script entry
						if (this.actionScripts[this.monsterIds[unitId - 3]][6] > -1) {
							byte script = this.monsterIds[unitId - 3];
							byte data3, data2;
							this.actionState = -1;
							// The local state counts passes and hides the field of the same name.
							// Pass 1 loads column 6 of the script entry as the step. Pass 2 tries
							// that step and, if it chose nothing, loads column 7. Pass 3 tries
							// column 7 and otherwise loads step 14, which always chooses. A step
							// that chooses sets state to -1 and ends the loop, so at most three
							// steps are tried per turn.
							byte step = 0, state = 2;
							while (state != -1) {
								++state;
								switch (step) {
									case 3:
										// Step 3 targets the first unit carrying effect 0 with
										// arguments 0, 0. It passes when no unit has that effect.
										if ((data3 = this.findFirstWithEffect(0)) != -1) {
											this.assignAction(this.findUnitSlot(data3, true), 0, 0);
											state = -1;
										}
										break;
									case 4:
										// Steps 4, 7, 10 and 11 use the pair in columns 4 and 5.
										// Steps 5, 8, 13 and 14 use columns 0 and 1. Steps 6, 9
										// and 12 use columns 2 and 3.
										if ((data2 = this.findUnitNeedingAid()) != -1) {
											this.assignAction(this.findUnitSlot(data2, true), (int) this.actionScripts[script][4],
													(int) this.actionScripts[script][5]);
											state = -1;
										}
										break;
									case 5:
										if ((data3 = this.findFirstWithEffect(14)) != -1) {
											this.assignAction(this.findUnitSlot(data3, true), (int) this.actionScripts[script][0],
													(int) this.actionScripts[script][1]);
											state = -1;
										}
										break;
									case 6:
									{
										// Step 6 checks party rows 0 to 2 for any of effects 6 to
										// 13. The break leaves only the inner loop.
										for (byte member = 0; member < 3; member++) {
											for (byte effect = 6; effect < 14; effect++) {
												if (this.effects[member][effect] != 0) {
													this.assignAction(this.findUnitSlot(member, true), (int) this.actionScripts[script][2],
															(int) this.actionScripts[script][3]);
													state = -1;
													break;
												}
											}
										}
										break;
									}
									case 7:
										// Step 7 has no condition, so a chain that reaches it
										// always ends here.
										this.assignAction(this.findUnitSlot(this.pickLowestGap(), true), (int) this.actionScripts[script][4],
												(int) this.actionScripts[script][5]);
										state = -1;
										break;
									case 8:
										if (this.findFirstWithEffect(4) == -1) {
											this.assignAction(this.findUnitSlot(1, true), (int) this.actionScripts[script][0],
													(int) this.actionScripts[script][1]);
											state = -1;
										}
										break;
									case 9:
									{
										boolean found = false;
										byte slot;
										// Step 9 scans monster rows from 3 up to slotCount. slot
										// keeps the first match because the loop breaks on it.
										for (slot = 3; slot < this.slotCount; slot++) {
											if (this.hasAnyEffect(slot)) {
												found = true;
												break;
											}
										}
										if (found) {
											this.assignAction(this.findUnitSlot(slot, false), (int) this.actionScripts[script][2],
													(int) this.actionScripts[script][3]);
											state = -1;
										}
										break;
									}
									case 10:
									{
										for (byte slot = 3; slot < this.slotCount; ++slot) {
											// Step 10 picks the first living monster whose column
											// 0 is under half of column 2. With column 2 at 90 the
											// cut is 45, so 44 qualifies and 45 does not.
											if (this.unitStats[slot][0] < this.unitStats[slot][2] >> 1
												&& this.unitStats[slot][0] > 0) {
												this.assignAction(this.findUnitSlot(slot, false), (int) this.actionScripts[script][4],
														(int) this.actionScripts[script][5]);
												state = -1;
												break;
											}
										}
										break;
									}
									case 11:
									{
										// Step 11 checks the acting unit itself, at actionData[2],
										// for effects 6 to 12.
										byte actor = this.getUnitId(this.actionData[2]);
										boolean hasStatus = false;
										for (byte effect = 6; effect < 13; effect++) {
											if (this.effects[actor][effect] != 0) {
												hasStatus = true;
												break;
											}
										}
										if (hasStatus) {
											this.assignAction(this.actionData[2], (int) this.actionScripts[script][4],
													(int) this.actionScripts[script][5]);
											state = -1;
										}
										break;
									}
									case 12:
										if (this.countAliveUnits() > 1) {
											this.pickRandomUnit(6, this.actionScripts[script][2],
													this.actionScripts[script][3]);
											state = -1;
										}
										break;
									case 13:
									{
										// Step 13 fires only when exactly one of the three party
										// rows is above 0.
										byte alive = 0;
										for (byte member = 0; member < 3; member++) {
											if (this.unitStats[member][0] > 0)
												alive++;
										}
										if (alive == 1) {
											this.assignAction(this.findUnitSlot(1, true), (int) this.actionScripts[script][0],
												(int) this.actionScripts[script][1]);
											state = -1;
										}
										break;
									}
									case 14:
									{
										byte chance;
										// Step 14 never passes. Rolls below 40 use arguments 0, 0,
										// and the rest use columns 0 and 1.
										if ((chance = (byte) randomIndex(100)) < 40) {
											data2 = 0;
											data3 = 0;
										} else {
											data2 = this.actionScripts[script][0];
											data3 = this.actionScripts[script][1];
										}
										this.pickRandomUnit(6, data2, data3);
										state = -1;
										break;
									}
									default: break;
								}
								if (state == 3) {
									step = this.actionScripts[script][6];
								} else if (state == 4) {
									step = this.actionScripts[script][7];
								} else if (state == 5) {
									step = 14;
								}
							}
							break;
						}
						
						// A negative column 6 selects one of the fixed behaviours below, keyed by
						// that value. A value with no case chooses nothing this turn.
						byte data0 = this.actionScripts[this.monsterIds[unitId - 3]][6];
						byte data1 = unitId;
						battle = this;
						// One roll per turn feeds every threshold in the chosen case, so nested
						// tests split the same value instead of drawing again. In case -2, take a
						// roll of 25 when isHpBelow(data1, 4) is false and some unit holds effect
						// 4: it falls to the last branch and picks action 3.
						byte roll = (byte) randomIndex(100);
						switch (data0)
						{
							case -2:
								if (battle.isHpBelow(data1, 4) && roll < 60) {
									battle.pickRandomUnit(6, 6, 3);
								} else if (!battle.isHpBelow(data1, 4) && battle.findFirstWithEffect(4) == -1
										&& roll < 50) {
									battle.pickRandomUnit(6, 5, 1);
								} else {
									battle.pickRandomUnit(6, roll < 30 ? 3 : 0, 1);
								}
								break;
							case -16:
							{
								if (battle.isHpBelow(data1, 5)) {
									// loaded gates a one-time move. The first turn isHpBelow holds
									// while loaded is true, beginAction runs and loaded is
									// cleared. The move does not repeat until loaded is set true
									// again. The other cases use the same pattern.
									if (battle.loaded) {
										battle.beginAction(16, -1, 1);
										battle.loaded = false;
										break;
									}
									
									if (battle.isHpBelow(data1, 2)) {
										byte target;
										if (battle.isHpBelow(target = battle.pickLowestHp(), 3)) {
											if (roll < 30) {
												battle.assignAction(battle.findUnitSlot(target,
														true), 39, 1);
											} else if (battle.findFirstWithEffect(15) == -1) {
												battle.pickRandomUnit(6, 38, 1);
											} else {
												battle.pickRandomUnit(6, 11, 5);
											}
										} else {
											battle.pickRandomUnit(6, 11, 5);
										}	
									} else if (roll < 50) {
										battle.pickRandomUnit(6, 3, 5);
									} else {
										byte target;
										if ((target = battle.findUnitNeedingAid()) == -1) {
											if (roll < 50) {
												battle.pickRandomUnit(6, 22, 5);
											} else if (battle.findFirstWithEffect(4) == -1) {
												if (roll < 40) {
													if (battle.findFirstWithEffect(1) == -1) {
														battle.pickRandomUnit(6, 31, 1);
													} else {
														battle.pickRandomUnit(6, 1, 5);
													}
												} else {
													battle.pickRandomUnit(6, 5, 1);
												}
											} else {
												battle.assignAction(battle.findUnitSlot(battle.pickLowestHp(), true), 36, 1);
											}
										} else {
											if (roll < 40) {
												battle.pickRandomUnit(6, 25, 4);
											} else {
												battle.pickRandomUnit(6, 10, 1);
											}
										}
									}	
								} else if (battle.findFirstWithEffect(1) == -1) {
									if (roll < 70) {
										battle.pickRandomUnit(6, 31, 1);
									} else {
										battle.pickRandomUnit(6, 11, 5);
									}
								} else if (roll < 50) {
									battle.pickRandomUnit(6, 3, 5);
								} else {
									byte target;
									if ((target = battle.findUnitNeedingAid()) == -1) {
										battle.pickRandomUnit(6, roll < 50 ? 25 : 13, 4);
									} else if (battle.hasEffect(data1, 7)) {
										if (roll < 40) {
											battle.assignAction(battle.findUnitSlot(target,
													true), 37, 1);
										} else {
											battle.assignAction(battle.findUnitSlot(target,
													true), 1, 5);
										}
									} else {
										if (roll < 30 && !battle.isFlagSet(target, 21)) {
											battle.assignAction(battle.findUnitSlot(target,
													true), 31, 1);
										} else {
											battle.assignAction(battle.findUnitSlot(data1, false), 18, 1);
										}		
									}
								}
								break;
							}
							case -15:
							{
								if (battle.isHpBelow(data1, 5)) {
									if (battle.loaded) {
										battle.beginAction(15, -1, 1);
										battle.loaded = false;
										break;
									}
									
									byte target;
									if ((target = battle.findFreeSlot(data1, false)) != -1) {
										if (roll < 30) {
											battle.pickRandomUnit(6, 4, 4);
										} else {
											battle.assignAction(battle.findUnitSlot(target,
													false), 34, 1);
										}
									} else {
										if (battle.isHpBelow(data1, 4)) {
											if (battle.findFirstWithEffect(15) == -1 && roll < 60) {
												battle.pickRandomUnit(6, 38, 1);
											} else {
												battle.pickRandomUnit(6, 20, 1);
											}
										} else {
											if (roll < 50) {
												battle.pickRandomUnit(6, 3, 5);
											} else {
												if ((target = battle.findUnitNeedingAid()) == -1) {
													if (roll < 50) {
														battle.pickRandomUnit(6, 8, 1);
													} else {
														if (battle.findFirstWithEffect(4) == -1) {
															if (roll < 40) {
																battle.pickRandomUnit(6, 4, 4);
															} else {
																battle.pickRandomUnit(6, 5, 1);
															}
														} else {
															battle.assignAction(battle.findUnitSlot(battle.pickLowestHp(), true),
																	36, 1);
														}
													}
												} else {
													if (roll < 40) {
														battle.pickRandomUnit(6, 25, 1);
													} else {
														battle.pickRandomUnit(6, 10, 1);
													}
												}
											}
										}
									}
								} else {
									byte target;
									if ((target = battle.findFreeSlot(data1, false)) != -1) {
										if (roll < 30) {
											battle.pickRandomUnit(6, 4, 4);
										} else {
											battle.assignAction(battle.findUnitSlot(target,
													false), 34, 1);
										}
									} else {
										if (battle.findFirstWithEffect(1) == -1) {
											if (roll < 50) {
												battle.pickRandomUnit(6, 31, 1);
											} else {
												battle.pickRandomUnit(6, 3, 5);
											}
										} else {
											if (roll < 50) {
												battle.pickRandomUnit(6, 8, 1);
											} else {
												if ((target = battle.findUnitNeedingAid()) == -1) {
													battle.pickRandomUnit(6, roll < 50 ? 22 : 11, 5);
												} else {
													if (battle.isEnergyBelow(target, 2)) {
														battle.pickRandomUnit(6, roll < 50 ? 10 : 0, 1);
													} else {
														battle.assignAction(battle.findUnitSlot(target,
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
								if (battle.findFirstWithEffect(3) == -1) {
									if (roll < 40) {
										battle.pickRandomUnit(6, 3, 3);
									} else {
										battle.pickRandomUnit(6, 1, 4);
									}
								} else if (battle.isHpBelow(data1, 2)) {
									byte target;
									if ((target = battle.findFreeSlot(6, true)) == -1) {
										battle.pickRandomUnit(6, 30, 1);
									} else {
										battle.assignAction(battle.findUnitSlot(target, true), 39, 1);
									}
								} else {
									byte target;
									if ((target = battle.findFirstWithEffect(1)) == -1) {
										if (roll < 50) {
											battle.pickRandomUnit(6, 31, 1);
										} else {
											battle.pickRandomUnit(6, 1, 4);
										}
									} else {
										byte slot;
										// The retry loop below has no cap and ends only when a
										// drawn slot passes every test. With one living unit, the
										// target slot is used directly instead.
										if (battle.countAliveUnits() == 1) {
											slot = battle.findUnitSlot(target, true);
										} else {
											// pick a random living unit other than the actor and the target
											do {
												slot = (byte) randomIndex(6);
											} while (battle.getUnitId(slot) == -1 || battle.unitStats[battle.getUnitId(slot)][0] < 1
													|| slot == battle.actionData[2] || slot == battle.getUnitId(target));
										}
										battle.assignAction(slot, 0, 1);
									}
								}
								break;
							}
							case -5:
							{
								if (battle.isHpBelow(data1, 4)) {
									if (battle.loaded) {
										battle.beginAction(5, -1, 1);
										battle.loaded = false;
										break;
									}
									
									if (battle.hasEffect(data1, 8)) {
										if (roll < 10) {
											battle.pickRandomUnit(6, 28, 1);
										} else {
											if (roll < 40) {
												battle.pickRandomUnit(6, 25, 4);
											} else {
												battle.pickRandomUnit(6, 22, 5);
											}
										}
									} else {
										if (roll < 10) {
											battle.assignAction(battle.findUnitSlot(data1, false), 26, 1);
										} else {
											if (roll < 40) {
												battle.assignAction(battle.findUnitSlot(data1, false), 19, 1);
											} else {
												battle.pickRandomUnit(6, 22, 5);
											}
										}
									}
								} else {
									if (battle.findFirstWithEffect(0) == -1) {
										if (roll < 30) {
											battle.pickRandomUnit(6, 0, 1);
										} else {
											battle.pickRandomUnit(6, 22, 5);
										}
									} else {
										if (battle.hasAnyEffect(data1)) {
											if (roll < 20) {
												battle.assignAction(battle.findUnitSlot(data1, false), 12, 1);
											} else {
												battle.pickRandomUnit(6, 0, 1);
											}
										} else {
											battle.pickRandomUnit(6, 22, 5);
										}
									}
								}	
								break;
							}
							case -4:
							{
								if (battle.isHpBelow(data1, 4)) {
									if (battle.loaded) {
										battle.beginAction(4, -1, 1);
										battle.loaded = false;
										break;
									}
									
									if (battle.hasEffect(data1, 8)) {
										if (roll < 50) {
											battle.assignAction(battle.findUnitSlot(data1, false), 19, 1);
										} else {
											battle.pickRandomUnit(6, 3, 2);
										}
									} else if (battle.findFirstWithEffect(3) == -1) {
										if (roll < 20) {
											battle.pickRandomUnit(6, 9, 1);
										} else {
											battle.pickRandomUnit(6, 1, 4);
										}
									} else {
										if (roll < 30) {
											battle.pickRandomUnit(6, 0, 1);
										} else {
											battle.pickRandomUnit(6, 30, 1);
										}
									}
								} else if (battle.findFirstWithEffect(3) == -1) {
									battle.pickRandomUnit(6, 1, 4);
								} else if (battle.hasAnyEffect(data1)) {
									if (roll < 50) {
										battle.pickRandomUnit(6, 12, 1);
									} else {
										battle.pickRandomUnit(6, 3, 2);
									}
								} else {
									battle.pickRandomUnit(6, 0, 1);
								}
								break;
							}
							case -6:
							{
								if (battle.isHpBelow(data1, 4)) {
									if (battle.loaded) {
										battle.beginAction(6, -1, 1);
										battle.loaded = false;
										break;
									}
									
									byte target;
									if ((target = battle.findFreeSlot(data1, false)) != -1) {
										if (roll < 40) {
											battle.assignAction(battle.findUnitSlot(target,
													false), 35, 1);
										} else {
											battle.pickRandomUnit(6, 3, 2);
										}
									} else {
										if (battle.findUnitNeedingAid() == -1) {
											battle.pickRandomUnit(6, 3, 2);
										} else {
											if (battle.isEnergyBelow(data1, 1)) {
												battle.pickRandomUnit(6, roll < 50 ? 0 : 53, 1);
											} else {
												if (roll < 10) {
													battle.pickRandomUnit(6, 9, 1);
												} else {
													if (roll < 50) {
														battle.pickRandomUnit(6, 3, 2);
													} else {
														battle.pickRandomUnit(6, 37, 1);
													}
												}
											}
										}
									}
								} else {
									if (battle.findFirstWithEffect(3) == -1) {
										if (roll < 30) {
											battle.pickRandomUnit(6, 0, 1);
										} else {
											battle.pickRandomUnit(6, 1, 4);
										}
									} else {
										if (battle.findUnitNeedingAid() == -1) {
											battle.pickRandomUnit(6, 3, 2);
										} else {
											battle.pickRandomUnit(6, roll < 70 ? 0 : 53, 1);
										}
									}
								}
								break;
							}
							case -7:
							{
								if (battle.isHpBelow(data1, 4)) {
									if (battle.loaded) {
										battle.beginAction(7, -1, 1);
										battle.loaded = false;
										break;
									}
									
									if (battle.findFirstWithEffect(0) == -1) {
										battle.pickRandomUnit(6, roll < 30 ? 25 : 0, 4);
									} else {
										if (roll < 10) {
											battle.assignAction(battle.findUnitSlot(data1,
													false), 21, 10);
										} else {
											battle.pickRandomUnit(6, 22, 4);
										}
									}
								} else {
									byte target;
									if ((target = battle.findUnitNeedingAid()) == -1) {
										if (battle.hasEffect(data1, 6)) {
											battle.pickRandomUnit(6, 22, 4);
										} else {
											if (roll < 50) {
												battle.assignAction(battle.findUnitSlot(data1, false), 26, 1);
											} else {
												if (!battle.hasEffect(data1, 8) && roll < 50) {
													battle.assignAction(battle.findUnitSlot(data1, false), 19, 1);
												} else {
													battle.pickRandomUnit(6, 22, 4);
												}
											}
										}
									} else {
										if (roll < 10 && !battle.isFlagSet(target, 21)) {
											battle.assignAction(battle.findUnitSlot(target,
													true), 31, 1);
										} else {
											battle.assignAction(battle.findUnitSlot(target,
													true), 22, 4);
										}
									}
								}
								break;
							}
							case -10:
							{
								if (battle.isHpBelow(data1, 4)) {
									if (battle.loaded) {
										battle.beginAction(10, -1, 1);
										battle.loaded = false;
										break;
									}
									
									if (battle.findFirstWithEffect(2) == -1) {
										if (battle.findFirstWithEffect(1) == -1) {
											if (roll < 20) {
												battle.pickRandomUnit(6, 20, 1);
											} else {
												if (roll < 50) {
													battle.pickRandomUnit(6, 6, 5);
												} else {
													battle.pickRandomUnit(6, 31, 1);
												}
											}
										} else {
											battle.pickRandomUnit(6, 13, 5);
										}
									} else {
										if (roll < 10) {
											battle.pickRandomUnit(6, 0, 1);
										} else {
											if (roll < 30) {
												battle.pickRandomUnit(6, 20, 1);
											} else {
												battle.pickRandomUnit(6, 11, 5);
											}
										}
									}
								} else {
									if (battle.findFirstWithEffect(2) == -1) {
										if (roll < 30) {
											battle.pickRandomUnit(6, 11, 5);
										} else {
											if (roll < 60) {
												battle.pickRandomUnit(6, 13, 5);
											} else {
												battle.pickRandomUnit(6, 0, 1);
											}
										}
									} else {
										byte target;
										if ((target = battle.findFirstWithEffect(14)) == -1) {
											if (roll < 30) {
												battle.pickRandomUnit(6, 20, 1);
											} else {
												battle.pickRandomUnit(6, 23, 1);
											}
										} else {
											if (roll < 50) {
												battle.pickRandomUnit(6, 11, 5);
											} else {
												battle.assignAction(battle.findUnitSlot(target,
														true), 15, 2);
											}
										}
									}
								}
								break;
							}
							case -13:
							{
								byte target;
								if ((target = battle.findFreeSlot(4, false)) == -1) {
									boolean found = false;
									byte slot;
									for (slot = 3; slot < battle.slotCount; ++slot) {
										if (battle.hasAnyEffect(slot)) {
											found = true;
											break;
										}
									}
									
									if (found) {
										battle.assignAction(battle.findUnitSlot(slot, false), 12, 1);
									} else {
										if (battle.findFirstWithEffect(4) == -1) {
											if (roll < 30) {
												battle.pickRandomUnit(6, 11, 3);
											} else {
												battle.pickRandomUnit(6, 5, 3);
											}
										} else {
											if (battle.hasEffect(data1, 7)) {
												battle.pickRandomUnit(6, 25, 2);
											} else {
												battle.assignAction(battle.findUnitSlot(data1,
														false), 18, 1);
											}
										}
									}
								} else {
									if (roll < 50) {
										battle.pickRandomUnit(6, 22, 5);
									} else {
										battle.assignAction(battle.findUnitSlot(target,
												false), 21, 5);
									}
								}
								break;
							}
							case -3:
							{
								if (battle.isHpBelow(data1, 4)) {
									if (battle.loaded) {
										battle.beginAction(3, -1, 1);
										battle.loaded = false;
										break;
									}
									
									if (roll < 10) {
										battle.pickRandomUnit(6, 9, 1);
									} else {
										if (roll < 50) {
											battle.assignAction(battle.findUnitSlot(battle.pickLowestGap(),
													true), 30, 1);
										} else {
											battle.pickRandomUnit(6, 11, 4);
										}
									}
								} else {
									if (battle.findFirstWithEffect(2) == -1) {
										if (roll < 70) {
											battle.pickRandomUnit(6, 11, 4);
										} else {
											battle.pickRandomUnit(6, 0, 1);
										}
									} else {
										if (!battle.hasEffect(data1, 13)) {
											battle.assignAction(battle.findUnitSlot(data1, false), 17, 1);
										} else {
											if (roll < 50) {
												battle.pickRandomUnit(6, 11, 4);
											} else {
												battle.pickRandomUnit(6, 0, 1);
											}
										}
									}
								}
								
								break;
							}
							case -11:
							{
								if (battle.isHpBelow(data1, 5)) {
									if (battle.loaded) {
										battle.beginAction(11, -1, 1);
										battle.loaded = false;
										break;
									}
									
									byte target;
									if ((target = battle.findFreeSlot(data1, false)) != -1) {
										if (battle.findFirstWithEffect(1) == -1) {
											if (roll < 20) {
												battle.assignAction(battle.findUnitSlot(data1, false), 21, 2);
											} else {
												if (roll < 50) {
													battle.pickRandomUnit(6, 31, 1);
												} else {
													battle.assignAction(battle.findUnitSlot(target,
															false), 34, 1);
												}
											}
										} else {
											battle.pickRandomUnit(6, 25, 3);
										}
									} else {
										if (roll < 20) {
											battle.pickRandomUnit(6, 20, 1);
										} else {
											if (roll < 60) {
												battle.pickRandomUnit(6, 11, 4);
											} else {
												battle.pickRandomUnit(6, 22, 4);
											}
										}
									}
								} else {
									byte target;
									if ((target = battle.findFreeSlot(data1, false)) != -1) {
										if (roll < 20) {
											battle.pickRandomUnit(6, 11, 4);
										} else {
											if (roll < 50) {
												battle.pickRandomUnit(6, 25, 3);
											} else {
												battle.assignAction(battle.findUnitSlot(target,
														false), 34, 1);
											}
										}
									} else {
										if ((target = battle.findFirstWithEffect(14)) == -1) {
											if (roll < 50) {
												battle.pickRandomUnit(6, 20, 1);
											} else {
												battle.pickRandomUnit(6, 23, 1);
											}
										} else {
											if (roll < 40) {
												battle.pickRandomUnit(6, 22, 4);
											} else {
												battle.assignAction(battle.findUnitSlot(target,
														true), 15, 2);
											}
										}
									}
								}
								break;
							}
							case -12:
							{
								if (battle.isHpBelow(data1, 5)) {
									if (battle.loaded) {
										battle.beginAction(12, -1, 1);
										battle.loaded = false;
										break;
									}
									
									if (battle.findFirstWithEffect(3) == -1) {
										if (battle.findFirstWithEffect(1) == -1) {
											if (roll < 30) {
												battle.pickRandomUnit(6, 31, 1);
											} else {
												if (roll < 60) {
													battle.pickRandomUnit(6, 9, 1);
												} else {
													battle.pickRandomUnit(6, 1, 4);
												}
											}
										} else {
											battle.pickRandomUnit(6, 1, 4);
										}
									} else {
										if (roll < 20) {
											battle.pickRandomUnit(6, 3, 2);
										} else {
											if (roll < 60) {
												battle.pickRandomUnit(6, 4, 3);
											} else {
												battle.pickRandomUnit(6, 30, 3);
											}
										}
									}
								} else {
									if (battle.findFirstWithEffect(3) == -1) {
										if (roll < 5) {
											battle.pickRandomUnit(6, 9, 1);
										} else {
											if (roll < 35) {
												battle.pickRandomUnit(6, 3, 3);
											} else {
												battle.pickRandomUnit(6, 1, 4);
											}
										}
									} else {
										byte target;
										if ((target = battle.findUnitNeedingAid()) == -1) {
											if (roll < 50) {
												battle.pickRandomUnit(6, 4, 3);
											} else {
												battle.pickRandomUnit(6, 7, 1);
											}
										} else {
											if (roll < 40) {
												battle.pickRandomUnit(6, 3, 2);
											} else {
												battle.assignAction(battle.findUnitSlot(target,
														true), 16, 1);
											}
										}
									}
								}
								break;
							}
							case -1:
							{
								if (roll < 50 && battle.isHpBelow(data1, 2)) {
									battle.assignAction(battle.findUnitSlot(data1, false), 2, 30);
								} else {
									if (roll < 30) {
										battle.pickRandomUnit(6, 1, 2);
									} else {
										battle.pickRandomUnit(6, 0, 0);
									}
								}
								break;
							}
							case -8:
							{
								if (battle.isHpBelow(data1, 4)) {
									if (battle.loaded) {
										battle.beginAction(8, -1, 1);
										battle.loaded = false;
										break;
									}
									
									byte target;
									if ((target = battle.findFreeSlot(data1, false)) != -1) {
										if (battle.findFirstWithEffect(1) == -1) {
											if (roll < 20) {
												battle.assignAction(battle.findUnitSlot(data1, false), 21, 2);
											} else {
												if (roll < 50) {
													battle.pickRandomUnit(6, 31, 1);
												} else {
													battle.assignAction(battle.findUnitSlot(target,
															false), 34, 1);
												}
											}
										} else {
											battle.pickRandomUnit(6, 25, 5);
										}
									} else {
										if (roll < 10) {
											battle.pickRandomUnit(6, 0, 1);
										} else {
											if (roll < 30) {
												battle.pickRandomUnit(6, 13, 5);
											} else {
												battle.pickRandomUnit(6, 22, 5);
											}
										}
									}
								} else {
									byte target;
									if ((target = battle.findFreeSlot(data1, false)) != -1) {
										if (roll < 30) {
											battle.pickRandomUnit(6, 11, 5);
										} else {
											if (roll < 60) {
												battle.pickRandomUnit(6, 25, 5);
											} else {
												battle.assignAction(battle.findUnitSlot(target,
														false), 34, 1);
											}
										}
									} else {
										if ((target = battle.findFirstWithEffect(14)) == -1) {
											if (roll < 30) {
												battle.pickRandomUnit(6, 13, 5);
											} else {
												battle.pickRandomUnit(6, 23, 1);
											}
										} else {
											if (roll < 50) {
												battle.pickRandomUnit(6, 22, 5);
											} else {
												battle.assignAction(battle.findUnitSlot(target,
														true), 15, 2);
											}
										}
									}
								}
								break;
							}
							case -9:
							{
								if (battle.isHpBelow(data1, 4)) {
									if (battle.loaded) {
										battle.beginAction(9, -1, 1);
										battle.loaded = false;
										break;
									}
									
									if (battle.hasEffect(data1, 8)) {
										if (battle.findFirstWithEffect(1) == -1) {
											if (roll < 30) {
												battle.pickRandomUnit(6, 22, 3);
											} else {
												if (roll < 60) {
													battle.pickRandomUnit(6, 3, 3);
												} else {
													battle.pickRandomUnit(6, 31, 1);
												}
											}
										} else {
											battle.pickRandomUnit(6, 30, 2);
										}
									} else {
										if (roll < 10) {
											battle.pickRandomUnit(6, 0, 1);
										} else {
											if (roll < 40) {
												battle.assignAction(battle.findUnitSlot(data1, false), 19, 1);
											} else {
												battle.pickRandomUnit(6, 1, 3);
											}
										}
									}
								} else {
									if (battle.findFirstWithEffect(4) == -1) {
										if (roll < 30) {
											battle.pickRandomUnit(6, 3, 3);
										} else {
											battle.pickRandomUnit(6, 5, 1);
										}
									} else {
										if (battle.findFirstWithEffect(1) == -1) {
											if (roll < 30) {
												battle.pickRandomUnit(6, 3, 3);
											} else {
												battle.pickRandomUnit(6, 31, 1);
											}
										} else {
											if (roll < 50) {
												battle.pickRandomUnit(6, 0, 1);
											} else {
												battle.pickRandomUnit(6, 22, 3);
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
					// This is reached only when the unit skipped its choice. Every choosing path
					// above returns or breaks first.
					this.actionState = 0;
					this.unitInfo[unitId][0] = 0;
					return;
				}
				case 3:
				{
					byte unitId = this.getUnitId(this.actionData[2]);
					// actionTick runs 1, 2, 3, 4 and then restarts at 0, so these steps repeat
					// every four ticks while actionState stays 3.
					if (++this.actionTick == 1) {
						// The column is (cursor + 1) << 1, because + binds tighter than <<. Cursor
						// 0 reads column 2 and cursor 2 reads column 6.
						this.applyCounter(unitId, this.counters[unitId][this.cursor + 1 << 1]);
					} else if (this.actionTick == 3) {
						// Below column 1, the value is reset to 80 minus unitStats column 8, so
						// column 8 at 30 gives 50. At or above column 1 it is capped to column 1.
						if (this.unitInfo[unitId][0] < this.unitInfo[unitId][1]) {
							this.unitInfo[unitId][0] = (byte) (80 - this.unitStats[unitId][8]);
						} else {
							this.unitInfo[unitId][0] = this.unitInfo[unitId][1];
						}
					} else if (this.actionTick == 4) {
						this.actionTick = 0;
					}
					break;
				}
				case 10:
					// This state cycles actionTick through 1 and 2 and back to 0 on the third
					// tick.
					if (++this.actionTick == 3) {
						this.actionTick = 0;
					}
					break;
				case -2:
					// flags[1] drops by 2 per tick, and the resolution runs once it passes -12.
					// From 0 that is the seventh tick (-14), since -12 itself does not qualify.
					if ((this.flags[1] -= 2) < -12) {
						this.flags[1] = 0;
						this.flags[0] = 0;
						this.actionFlags[2] = 0;
						this.actionState = 0;

						if (this.chapter == 1 && this.formationB == 2) {
							this.beginAction(0, 3, 1);
						}

						// An action id of -1 clears the actor's unitInfo column 3. If the target
						// then has no pending timer, the battle is reinitialised and the tick ends
						// without applying any timers.
						if (this.actionData[4] == -1) {
							this.unitInfo[this.getUnitId(this.actionData[2])][3] = 0;
							if (this.actionTimers[this.getUnitId(this.actionData[3])] == 0) {
								this.initBattle(true);
								return;
							}
						}
						// For actions 42 and 43, a negative bonus goes to the unit at
						// actionData[3] instead of the one at actionData[2].
						byte source = (byte) ((this.actionData[4] == 42 || this.actionData[4] == 43) ? 3 : 2);

						// A positive bonus is taken from column 1 of the unit at actionData[3]. A
						// negative one is added to the source unit's column 1, since subtracting
						// -5 adds 5. The bonus is zeroed afterwards so it applies once.
						if (this.bonusPoints > 0) {
							this.unitStats[this.getUnitId(this.actionData[3])][1] -= this.bonusPoints;
						} else if (this.bonusPoints < 0) {
							this.unitStats[this.getUnitId(this.actionData[source])][1] -= this.bonusPoints;
						}
						
						this.bonusPoints = 0;
						byte index;
						for (index = 0; index < this.positionTable.length; ++index) {
							if (this.getUnitId(index) != -1) {
                				// Positive timers lower column 0 by their value. Timers below -5
                				// raise it, so a timer of -20 adds 20. Values from -5 to -1 are
                				// not applied.
                				if (this.actionTimers[this.getUnitId(index)] > 0
                						|| this.actionTimers[this.getUnitId(index)] < -5) {
                					this.unitStats[this.getUnitId(index)][0] -= this.actionTimers[this
                							.getUnitId(index)];
                					// Only a positive timer clears effect 14.
                					if (this.effects[this.getUnitId(index)][14] != 0
                							&& this.actionTimers[this.getUnitId(index)] > 0) {
                						this.effects[this.getUnitId(index)][14] = 0;
                					}
                				}
                				
                				byte entry;
								// With flag 32, a unit brought below 1 gets a roll below 30. If
								// findEntry(0, 8) then finds an entry, the unit is set back to 1
								// and given a timer of minus column 2 times (actions[47][5] / 10).
								// The division truncates first: 25 gives 2, so column 2 at 100
								// gives -200.
								if (this.isFlagSet(this.getUnitId(index), 32) &&
										this.unitStats[this.getUnitId(index)][0] < 1
                						&& randomIndex(100) < 30) {
									if ((entry = (byte) this.findEntry(0, 8)) != -1) {
										// Setting actionState back to -2 replays this countdown,
										// because flags[1] was already reset to 0. On the replayed
										// pass the new timer is below -5, so the loop above adds
										// it to column 0.
										this.actionState = -2;
										this.actionTimers[this.getUnitId(index)] = (short)-(this.unitStats[this
												.getUnitId(index)][2] * (this.actions[47][5] / 10));
										this.swapStats(0, entry, 1);
										this.unitStats[this.getUnitId(index)][0] = 1;
										this.unitInfo[this.getUnitId(index)][3] = 0;
									}
								} else if (this.isFlagSet(this.getUnitId(index), 31) &&
										this.unitStats[this.getUnitId(index)][0] > 0
                						&& this.actionTimers[this.getUnitId(index)] > 0) {
                					// With flag 31, a living unit that just took damage gets a
                					// timer of minus actions[40][5] times 10, so 5 gives -50. This
                					// happens only when findEntry(0, 1) finds an entry, and the
                					// replayed pass applies the timer.
                					if ((entry = (byte) this.findEntry(0, 1)) != -1) {
                						this.actionState = -2;
                						this.actionTimers[this.getUnitId(index)] = (short) -(this.actions[40][5] * 10);
                						this.swapStats(0, entry, 1);
                					}
                				} else {
                					// Every other timer is cleared so a replayed pass does not
                					// apply it again.
                					this.actionTimers[this.getUnitId(index)] = 0;
                				}

                				this.clampStats(this.getUnitId(index));
							}
						}

						this.actionData[2] = 6;

						for (index = 0; index < this.slotCount; ++index) {
							// Units below 1 are reset. Survivors have every effect value below -1
							// turned positive (-3 becomes 3) across columns 15 down to 0, while -1
							// stays as it is.
							if (this.unitStats[index][0] < 1) {
								this.resetUnit(index);
								
							} else {
								byte unit = index;
								battle = this;
								byte effect = 15;

								for (; effect > -1; --effect) {
									if (battle.effects[unit][effect] < -1) {
										battle.effects[unit][effect] = (short) abs(battle.effects[unit][effect]);
									}
								}
							}
						}
					}
					break;
				case -3:
					// animFrame advances only while category is 0 or less. After 13 such ticks
					// from 0, category 0 moves to -1 and a negative category moves to 0.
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
			// This tail runs only on ticks that leave the inner switch by break, not on the
			// returns in cases 0 and 1. Negation swaps the sign each tick and leaves 0 unchanged.
			this.actionFlags[2] = (byte) (-this.actionFlags[2]);
			// A positive offset doubles each tick while under 24 (3, 6, 12, 24) and is then set to
			// -24. A negative offset grows by half its own value each tick.
			if (this.actionFlags[3] != 0) {
				if (this.actionFlags[3] > 0 && this.actionFlags[3] < 24) {
					battle = this;
					battle.actionFlags[3] += battle.actionFlags[3];
				} else if (this.actionFlags[3] > 0) {
					this.actionFlags[3] = -24;
				} else {
					battle = this;
					battle.actionFlags[3] += battle.actionFlags[3] >> 1;
				}
			}
			break;
		case 21:
		{
			// This block runs once. animFrame is 0 only on the first tick here, and the wrap below
			// restarts it at 20, never at 0.
			if (this.hitResult == 0 && this.animFrame == 0) {
				battle = this;

				for (byte member = 0; member < 3; ++member) {
					battle.actionData[member] = -2;
					// A member whose charValues column 0 is 60 has both counters zeroed and gains
					// nothing.
					if (battle.charValues[member][0] == 60) {
						battle.actionCounts[member][0] = battle.actionCounts[member][1] = 0;
					} else if (battle.unitStats[member][0] > 0 && (battle.activeMask[2] & 1 << member) != 0) {
						battle.actionCounts[member][0] += battle.calcDropValue(member, battle.charValues[member][0]);

						// Column 0 accumulates and column 1 is the amount needed. The loop can run
						// several times in one pass and keeps the remainder: 150 against 100
						// leaves 50. The next threshold comes from charValues column 0 plus 1,
						// taken before levelUp runs.
						while (battle.actionCounts[member][0] >= battle.actionCounts[member][1]) {
							battle.actionCounts[member][0] -= battle.actionCounts[member][1];
							battle.actionCounts[member][1] = calcExpForLevel(battle.charValues[member][0]
									+ 1);
							battle.levelUp(member);
							battle.incrementCounter(member, battle.actionData[member]);
						}
					}
				}
			}
			
			++this.animFrame;
			if (this.animFrame > 100) {
				this.animFrame = 20;
			}
			
			if (this.idleFlag != 0) {
				this.idleFlag = shrink(this.idleFlag, 3);
			} 
			break;
		}
		case 22:
			// animFrame climbs by 8 to exactly 160, which takes 20 ticks from 0. Only then does
			// fadeLevel rise by 10 per tick until 150, which takes 15 more ticks.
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

}
