import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class BattleScreen extends GameUI {
	MenuPanel panel;
	byte pendingChoice = -1;
	StringBuffer[] menuLines;
	StringBuffer[] infoLines;
	StringBuffer[] detailLines;
	private byte battlePhase = 0;
	byte battleStage = 0;
	byte battleResult = 3;
	private byte escapeMode;
	int state = 1;
	int frameCounter;
	int gold = 100;
	byte subMode = -1;
	private Image[] faceImages = null;
	private Image backgroundImage = null;
	private Image frameImage = null;
	private byte animFrame;
	short[][] stats = new short[7][10];
	byte[][] heroInfo = new byte[3][6];
	byte[][] skillTable;
	Vector[] inventory = {new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>()};
	byte[] partyFlags = {0, 0, 2, 5, -1};
	byte[] saveInfo = {-1, 0, 0, 0, 0, 0, 5};
	byte[] progress = {12, 0, 0, 0};
	private int idleTicks = 0;
	private short introTimer = -1;
	byte[] turnInfo;
	private byte[] lastCursor = new byte[6];
	byte partySize = 1;
	byte[] battleOrder = null;
	private byte returnPhase = -1;
	public byte index;
	public byte secondIndex;
	public byte shopType;
	byte[][] actions;
	public short eventFlag = 0;
	public short[] actorStatus;
	public int price = 0;
	byte messageState;
	private byte messageLock;
	public byte[][] skillData;
	public byte[][] itemData;
	StringBuffer[][] shopItems;
	byte lastMenu = -2;
	byte pageIndex = 0;
	private short[][] statusEffects = null;
	public byte[][] craftLists = null;

	// Key handling for the shop, crafting, battle, battle result and title menus.
	public final void handleKeyPress(int key) {
		// Key 48 in state 127 restores the saved state. Music restarts unless the screen is 17.
		if (state == 127 && key == 48) {
			state = game.savedState;
			if (panel.screenId != 17) {
				game.playTrack(game.currentTrack, true);
			}
			game.savedState = 0;
			panel.loadScreen(panel.screenId);
			resetInput();
			return;
		}
		// While messageState is positive all keys are swallowed. While it is negative, only a
		// confirm clears it, and only when messageLock is 0.
		if (messageState > 0) {
			resetInput();
			return;
		}
		if (messageState < 0) {
			if (messageLock == 0 && isConfirmKey(key)) {
				messageState = 0;
			}
			resetInput();
			return;
		}
		switch (state) {
		case -33: // shop main menu
			if (game.isBusy()) {
				return;
			}
			if (isVerticalKey(key)) {
				// The menu range depends on shopType. The last row leaves the shop and the row
				// before it opens selling, so infoLines must match this range.
				index = cycleValue((int) index, 1, shopType == 1 ? 5 : shopType == 0 ? 3 : 4, key);
				break;
			}
			if (isConfirmKey(key)) {
				if (index == infoLines.length - 1) {
					menuLines = null;
					infoLines = null;
					state = -10;
					craftLists = null;
				} else {
					byte category = shopType;
					scrollTop = 0;
					cursor = 0;
					if (index == infoLines.length - 2) {
						state = -28;
						setTextLines("\u5356\u51fa\u9053\u5177#n\u5356\u51fa\u5b9d\u77f3#n\u5356\u51fa\u88c5\u5907#n\u5356\u51fa\u6212\u6307",
								240, 0);
						subMode = -1;
						index = shopType;
						panel.showCategory(index, true);
					} else {
						// shopType picks the sub-state: 0 gives -29, 1 gives -30 and 2 gives -31.
						// For shopType 2, subMode takes the chosen index: 1 enters crafting, and
						// any other choice falls through to state-- below, which lands on -32.
						state = (byte) (-29 - shopType);
						subMode = shopType == 2 ? index : (byte) -1;
						index = 0;
						this.secondIndex = 0;
						if (shopType == 2) {
							setTextLines("\u751f\u547d#n\u9b54\u6cd5#n\u7269\u653b#n\u7269\u9632#n\u9b54\u653b#n\u9b54\u9632#n\u901f\u5ea6#n\u5e78\u8fd0",
									240, 0);
							panel.previewHero = 1;
							panel.clearPreview();
							// A craft entry divided by 12 and then by 2 gives the preview's second
							// argument: 30 / 12 = 2, and 2 / 2 = 1.
							panel.setPreview(panel.previewHero, (byte) (craftLists[subMode == 1 ? 1 : 0][cursor] / 12 / 2),
									craftLists[subMode == 1 ? 1 : 0][cursor], (byte) 0, (byte) 0);
							setTextLines("\u7269\u653b#n\u9b54\u653b#n\u7269\u9632#n\u7269\u9632#n\u7269\u9632#n\u9b54\u9632",
									240, 1);
							if (subMode == 1) {
								index = -1;
								setTextLines("\u88c5\u5907\u5236\u9020#n>\u9009\u62e9\u6750\u6599", 240, 2);
								subMode = 0;
								buildCraftList();
								refreshMaterials();
							} else {
								scrollTop = 0;
								cursor = 0;
								panel.buildStatLines(infoLines, craftLists[0][cursor], (byte) 0, (byte) 0, false);
								state--;
								subMode = 2;
							}
						}
						if (shopType != 2) {
							panel.showCategory(category, true);
						}
					}
				}
				resetInput();
				break;
			}
			if (key == -7) {
				menuLines = null;
				infoLines = null;
				detailLines = null;
				state = -10;
				craftLists = null;
				panel.materials = null;
				resetInput();
			}
			break;
		case -32: // buying equipment
			if (game.isBusy()) {
				return;
			}
			repeatDelay = 120;
			if (subMode > 0 && isVerticalKey(key)) {
				scrollList(0, craftLists[0].length, 8, key);
				if (subMode == 2 && craftLists[0].length > 0) {
					// The preview is rebuilt only when (entry / 12) % 2 and previewHero differ in
					// parity. For entry 30 (30 / 12 = 2, even) with previewHero 1, the sum is 1,
					// so it rebuilds.
					if ((craftLists[0][cursor] / 12 % 2 + panel.previewHero) % 2 == 1) {
						panel.clearPreview();
						panel.setPreview(panel.previewHero, (byte) (craftLists[0][cursor] / 12 / 2), craftLists[0][cursor],
								(byte) 0, (byte) 0);
					}
					panel.buildStatLines(infoLines, craftLists[0][cursor], (byte) 0, (byte) 0, false);
				}
				break;
			}
			if (subMode == 2 && isHorizontalKey(key)) {
				// skip heroes that are not in the party
				do {
					// partyFlags[2] is a bitmask of heroes 0..2. The loop stops at the next hero
					// whose bit is set.
					panel.previewHero = cycleValue((int) panel.previewHero, 0, 2, key);
				} while ((partyFlags[2] & 1 << panel.previewHero) == 0);
				if ((craftLists[0][cursor] / 12 % 2 + panel.previewHero) % 2 == 1) {
					panel.clearPreview();
					panel.setPreview(panel.previewHero, (byte) (craftLists[0][cursor] / 12 / 2), craftLists[0][cursor],
							(byte) 0, (byte) 0);
				}
				break;
			}
			if (isConfirmKey(key)) {
				if (subMode == 2) {
					subMode = -2;
					// subMode -2 is the confirm-purchase step. A second confirm buys the item and
					// goes back to browsing.
					price = itemPrice(craftLists[0][cursor], 2, false);
				} else if (subMode == -2) {
					if (checkFunds(2, 0, false)) {
						addItem(2, craftLists[0][cursor], 0);
						showMessage("\u8d2d\u4e70\u5df2\u6210\u529f\uff01", 0);
					}
					subMode = 2;
				}
				resetInput();
				break;
			}
			if (key == -7) {
				if (subMode > 0) {
					switchState(-33, 1);
					panel.restoreMenu(shopType);
					detailLines = null;
					// subMode holds the menu index this mode was entered from, so the shop menu
					// reopens on it.
					index = subMode;
				} else {
					subMode = (byte) flipMode((int) subMode);
				}
				resetInput();
			}
			break;
		case -31: // crafting equipment from two materials
			if (game.isBusy()) {
				return;
			}
			repeatDelay = 120;
			if (subMode != -1 && isVerticalKey(key)) {
				scrollList(0, subMode == 0 ? craftLists[1].length : panel.materials.size(), subMode == 0 ? 8 : 11, key);
				if (subMode == 0) {
					refreshMaterials();
					if ((craftLists[1][cursor] / 12 % 2 + panel.previewHero) % 2 == 1) {
						panel.clearPreview();
						panel.setPreview(panel.previewHero, (byte) (craftLists[1][cursor] / 12 / 2), craftLists[1][cursor],
								(byte) 0, (byte) 0);
					}
					break;
				}
				panel.buildStatLines(infoLines, panel.materialAt(cursor)[0], panel.materialAt(cursor)[1],
						panel.materialAt(cursor)[2], false);
				break;
			}
			if (subMode == 0 && isHorizontalKey(key)) {
				do {
					panel.previewHero = cycleValue((int) panel.previewHero, 0, 2, key);
				} while ((partyFlags[2] & 1 << panel.previewHero) == 0);
				if ((craftLists[1][cursor] / 12 % 2 + panel.previewHero) % 2 == 1) {
					panel.clearPreview();
					panel.setPreview(panel.previewHero, (byte) (craftLists[1][cursor] / 12 / 2), craftLists[1][cursor],
							(byte) 0, (byte) 0);
				}
				break;
			}
			if (isConfirmKey(key)) {
				if (subMode == 0) {
					// -1 in craftLists[2] marks a recipe whose materials are short.
					if (craftLists[2][cursor] == -1) {
						showMessage("\u6240\u9700\u6750\u6599\u4e0d\u8db3\uff0c\u4e0d\u80fd\u5236\u9020\u3002", 0);
					} else {
						subMode = 1;
						index = cursor;
						scrollTop = 0;
						cursor = 0;
						this.secondIndex = -1;
						panel.materials.removeAllElements();
						// A recipe accepts materials of type (recipe - 7) or the type one above
						// it. Slots are scanned from last to first, and entry[3] keeps the
						// inventory slot for later removal.
						byte materialType = (byte) (craftLists[1][index] - 7);
						// collect the materials that fit the chosen recipe
						for (byte slot = (byte) (inventory[2].size() - 1); slot > -1; slot--) {
							if (itemAt(2, slot)[0] == materialType || itemAt(2, slot)[0] == materialType + 1) {
								byte[] entry;
								(entry = new byte[4])[0] = itemAt(2, slot)[0];
								entry[1] = itemAt(2, slot)[1];
								entry[2] = itemAt(2, slot)[2];
								entry[3] = slot;
								panel.materials.addElement(entry);
							}
						}
						panel.buildStatLines(infoLines, panel.materialAt(cursor)[0], panel.materialAt(cursor)[1],
								panel.materialAt(cursor)[2], false);
					}
				} else if (subMode == 1) {
					// secondIndex -1 means no first material is held yet. A second pick of the
					// same type as the first is ignored, so the two materials always differ in
					// type.
					if (this.secondIndex != -1) {
						if (panel.materialAt(cursor)[0] != panel.materialAt(this.secondIndex)[0]) {
							subMode = -1;
							price = itemPrice(craftLists[1][index], 2, false);
						}
					} else {
						this.secondIndex = cursor;
					}
				} else if (subMode == -1 && checkFunds(0, 0, true)) {
					byte quality;
					// Quality combines the low two bits of both materials' second byte. A nonzero
					// result gets 4 × random(8) added, which leaves value % 4 unchanged: base 2
					// with a roll of 5 gives 22, and 22 % 4 is still 2.
					if ((quality = (byte) combineQuality(itemAt(2, panel.materialAt(this.secondIndex)[3])[1] % 4,
							itemAt(2, panel.materialAt(cursor)[3])[1] % 4)) != 0) {
						quality += 4 * random(8);
					}
					addItem(2, craftLists[1][index], quality);
					// remove the later slot first so the earlier index stays valid
					if (panel.materialAt(this.secondIndex)[3] < panel.materialAt(cursor)[3]) {
						byte temp = this.secondIndex;
						this.secondIndex = cursor;
						cursor = temp;
					}
					// Gems fitted to either material go back into category 1 before both materials
					// are removed. The message text is the same whichever one had a gem.
					String text = "";
					if (itemAt(2, panel.materialAt(this.secondIndex)[3])[2] > 0) {
						addItem(1, itemAt(2, panel.materialAt(this.secondIndex)[3])[2], 1);
						text = "\u5b9d\u77f3\u5df2\u653e\u5165\u80cc\u5305\uff01";
					}
					if (itemAt(2, panel.materialAt(cursor)[3])[2] > 0) {
						addItem(1, itemAt(2, panel.materialAt(cursor)[3])[2], 1);
						text = "\u5b9d\u77f3\u5df2\u653e\u5165\u80cc\u5305\uff01";
					}
					removeItem(2, panel.materialAt(this.secondIndex)[3], 0);
					removeItem(2, panel.materialAt(cursor)[3], 0);
					panel.previewHero = 1;
					scrollTop = 0;
					cursor = 0;
					subMode = 0;
					buildCraftList();
					showMessage(new StringBuffer().append(text).append("\u88c5\u5907\u5236\u9020\u6210\u529f\uff01")
							.toString(), 0);
				}
				resetInput();
				break;
			}
			if (key == -7) {
				if (subMode == 0) {
					switchState(-33, 1);
					panel.restoreMenu(shopType);
					menuLines = null;
				} else if (subMode == 1 && this.secondIndex != -1) {
					this.secondIndex = -1;
				} else if (subMode == -1) {
					this.secondIndex = -1;
					subMode = 1;
				} else {
					scrollTop = 0;
					cursor = 0;
					subMode = 0;
					refreshMaterials();
				}
				resetInput();
			}
			break;
		case -29: // buying items
			if (game.isBusy()) {
				return;
			}
			repeatDelay = 120;
			if (subMode == -1 && isVerticalKey(key)) {
				scrollList(0, shopItems[0].length, 12, key);
				break;
			}
			if (subMode > 0 && isHorizontalKey(key)) {
				// The quantity runs from 1 to 99 and the price is recomputed as unit price times
				// quantity.
				subMode = cycleValue((int) subMode, 1, 99, key);
				price = itemPrice(cursor, 0, false) * subMode;
				break;
			}
			if (isConfirmKey(key)) {
				if (subMode == -1) {
					subMode = 1;
					price = itemPrice(cursor, 0, false);
				} else if (subMode > 0) {
					if (price > gold) {
						showMessage("\u91d1\u94b1\u4e0d\u8db3", 0);
						panel.showHint(0, true);
					} else if (isBagFull(0, cursor)) {
						showMessage("\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\u3002", 0);
						if (progress[0] < 60) {
							panel.showHint(2, true);
						}
					} else if (subMode + itemCount(0, cursor) > 99) {
						showMessage("\u6570\u91cf\u5df2\u5230\u4e0a\u9650", 0);
					} else {
						addItem(0, cursor, subMode);
						subMode = -1;
						// Gold is taken only after the item has been added.
						gold -= price;
						showMessage("\u8d2d\u4e70\u5df2\u6210\u529f", 0);
					}
				}
				resetInput();
				break;
			}
			if (key == -7) {
				if (subMode == -1) {
					switchState(-33, 1);
					panel.restoreMenu(shopType);
					detailLines = null;
				} else {
					subMode = -1;
				}
				resetInput();
			}
			break;
		case -28: // selling items
			if (game.isBusy()) {
				return;
			}
			if (subMode == -1 && isVerticalKey(key)) {
				repeatDelay = 120;
				scrollList(0, inventory[index].size(), 12, key);
				if (index == 2 && inventory[index].size() > 0) {
					panel.buildStatLines(infoLines, itemAt(index, cursor)[0], itemAt(index, cursor)[1],
							itemAt(index, cursor)[2], true);
				}
				break;
			}
			if (isHorizontalKey(key)) {
				repeatDelay = 120;
				// Category 2 has no quantity cycling, so gear always sells one at a time.
				if (index != 2 && subMode > 0) {
					subMode = cycleValue((int) subMode, 1, (int) itemAt(index, cursor)[1], key);
					price = itemPrice(itemAt(index, cursor)[0], (int) index, false) * subMode;
					// Selling pays a tenth, using integer division: unit 95 times 3 is 285, which
					// pays 28.
					price /= 10;
					break;
				}
				if (subMode == -1) {
					// Only categories 0 to inventory.length - 2 can be sold; the last vector is
					// never offered.
					index = cycleValue((int) index, 0, inventory.length - 2, key);
					panel.showCategory(index, true);
				}
				break;
			}
			if (isConfirmKey(key)) {
				// Confirm on an empty category returns without calling resetInput.
				if (inventory[index].size() == 0) {
					return;
				}
				if (subMode == -1) {
					subMode = 1;
					price = itemPrice(itemAt(index, cursor)[0], (int) index, false);
					price /= 10;
				} else if (subMode > 0) {
					removeItem((int) index, (int) cursor, (int) subMode);
					subMode = -1;
					gold += price;
					// After a sale empties the last row, the cursor steps back onto the new last
					// item, and scrollTop follows it if needed.
					if (cursor > 0 && cursor >= inventory[index].size()) {
						cursor--;
						if (cursor < scrollTop) {
							scrollTop = cursor;
						}
					}
					if (index == 2 && inventory[index].size() > 0) {
						panel.buildStatLines(infoLines, itemAt(index, cursor)[0], itemAt(index, cursor)[1],
								itemAt(index, cursor)[2], true);
					}
				}
				resetInput();
				break;
			}
			if (key == -7) {
				if (subMode == -1) {
					switchState(-33, 1);
					panel.restoreMenu(shopType);
					// Returning from selling puts the shop cursor back on the sell row.
					index = (byte) (infoLines.length - 2);
					detailLines = null;
					menuLines = null;
				} else {
					subMode = -1;
				}
				resetInput();
			}
			break;
		case -20:
			if (isVerticalKey(key)) {
				// XOR with 3 toggles index between 1 and 2.
				index ^= 3;
			} else if (subMode != -1 && isConfirmKey(key)) {
				if (index == 1) {
					if (checkFunds(0, 0, true)) {
						frameCounter = 4;
						subMode = -1;
						resetBattle();
					} else {
						state = -10;
					}
				} else {
					state = -10;
				}
			} else if (key == -7) {
				state = -10;
			}
			resetInput();
			break;
		case -10:
			panel.handleKey(key);
			break;
		case 20: // battle commands
			{
				int keyCode = key;
				BattleScreen screen = this;
				if (!game.isBusy()) {
					switch (screen.battlePhase) {
					case -3:
						if (screen.shopType > 0 && isConfirmKey(keyCode)) {
							screen.resetInput();
							// Text advances two lines per confirm. Once no further page pair
							// remains, the box closes and control returns to returnPhase.
							if (screen.panel.textLine + 2 >= screen.panel.textPages.length - 1) {
								screen.panel.textLine = -1;
								screen.panel.textPages = null;
								screen.battlePhase = screen.returnPhase;
								screen.panel.closeText();
								screen.frameCounter = 0;
								break;
							}
							screen.panel.textLine += 2;
						}
						break;
					case 2:
						if (isHorizontalKey(keyCode)) {
							screen.index = cycleValue((int) screen.index, 0, screen.menuLines.length - 1, keyCode);
							break;
						}
						if (isConfirmKey(keyCode)) {
							screen.resetInput();
							switch (screen.index) {
							case 0:
								screen.actions[screen.actorIndex(screen.turnInfo[2])][5] = 0;
								screen.secondIndex = 0;
								screen.executeAction(0);
								break;
							case 1:
								if (screen.statusEffects[screen.actorIndex(screen.turnInfo[2])][5] != 0) {
									screen.showMessage("\u6c89\u9ed8\u4e2d\u65e0\u6cd5\u4f7f\u7528\u6280\u80fd\uff01",
											0);
									break;
								}
								screen.battlePhase = 3;
								screen.cursor = screen.lastCursor[screen.actorIndex(screen.turnInfo[2])];
								// Skills sit in a two-column grid. scrollTop is (cursor / 3) << 1,
								// so cursor 7 gives 4. It is then clamped so the three visible
								// rows stay inside the list.
								screen.scrollTop = (byte) (screen.cursor / 3 << 1);
								if (screen.skillTable[screen.actorIndex(screen.turnInfo[2])][1] - 1 < 4) {
									screen.scrollTop = 0;
								} else if (screen.scrollTop >= screen.skillTable[screen.actorIndex(screen.turnInfo[2])][1] - 3) {
									screen.scrollTop -= 2;
								}
								screen.loadText("data/other/a4.t");
								screen.loadSkillText(screen.actorIndex(screen.turnInfo[2]),
										screen.skillTable[screen.actorIndex(screen.turnInfo[2])][screen.cursor + 1 << 1]);
								screen.secondIndex = 0;
								break;
							case 2:
								screen.battlePhase = 4;
								screen.loadText("data/other/a0.t");
								// The item list shows three rows. The saved cursor is clamped into
								// the list, and scrollTop is clamped so the last page stays full.
								screen.cursor = screen.scrollTop = screen.lastCursor[3 + screen.actorIndex(screen.turnInfo[2])];
								if (screen.cursor >= screen.inventory[0].size()) {
									screen.cursor = (byte) (screen.inventory[0].size() - 1);
								} else if (screen.cursor < 0) {
									screen.cursor = 0;
								}
								if (screen.inventory[0].size() < 3) {
									screen.scrollTop = 0;
									break;
								}
								if (screen.scrollTop + 3 >= screen.inventory[0].size()) {
									screen.scrollTop = (byte) (screen.inventory[0].size() - 3);
								}
								break;
							case 3:
								if (screen.escapeMode == 0) {
									screen.showMessage("\u65e0\u6cd5\u9003\u8dd1", -1);
									break;
								}
								screen.turnInfo[3] = screen.turnInfo[2];
								screen.turnInfo[4] = -1;
								screen.turnInfo[5] = 0;
								screen.actions[screen.actorIndex(screen.turnInfo[2])][3] = 1;
								screen.actions[screen.actorIndex(screen.turnInfo[2])][0] = 0;
								screen.finishAction(screen.actorIndex(screen.turnInfo[2]));
								screen.battlePhase = -2;
								// escapeMode 0 refuses outright. Mode 1 leaves actorStatus alone
								// when passive 38 is present or random(100) is below 50. Every
								// other case, including any other mode, marks the actor -4.
								if (screen.escapeMode == 1
										&& (screen.hasPassive(screen.actorIndex(screen.turnInfo[3]), 38) || random(100) < 50)) {
									break;
								}
								screen.actorStatus[screen.actorIndex(screen.turnInfo[3])] = -4;
								break;
							default:
								break;
							}
						}
						break;
					case 3: // skill list
						{
							screen.resetInput();
							byte skillCount = (byte) (screen.skillTable[screen.actorIndex(screen.turnInfo[2])][1] - 1);
							screen.repeatDelay = 120;
							if (keyCode == -1) {
								if (screen.cursor - 2 < 0) {
									// Wrapping up from the top row jumps to the last row in the
									// same column. With 6 skills, cursor 1 becomes 6 - 2 + 1 = 5.
									// With 8 skills, cursor 0 becomes 6 and scrollTop becomes (8 /
									// 3 - 1) << 1 = 2.
									screen.cursor = (byte) ((skillCount - 1) % 2 != 0 && skillCount >= 5
											? skillCount - 2 + screen.cursor : skillCount - 1 - screen.cursor);
									screen.scrollTop = (byte) (skillCount < 7 ? 0 : skillCount / 3 - 1 << 1);
									break;
								}
								screen.cursor -= 2;
								if (screen.cursor < screen.scrollTop) {
									screen.scrollTop -= 2;
								}
								break;
							}
							if (keyCode == -2) {
								if (screen.cursor + 2 > skillCount - 1) {
									// Wrapping down from the bottom returns to the top row in the
									// same column.
									screen.cursor = (byte) (screen.cursor % 2 == 0 ? 0 : 1);
									screen.scrollTop = 0;
									break;
								}
								screen.cursor += 2;
								// Six skills are visible, three rows of two, so the view scrolls
								// once the cursor passes scrollTop + 5.
								if (screen.cursor > screen.scrollTop + 5) {
									screen.scrollTop += 2;
								}
								break;
							}
							if (isHorizontalKey(keyCode)) {
								// Left and right swap columns. With an odd count, moving right
								// from the final skill clamps back onto it.
								screen.cursor += screen.cursor % 2 != 0 ? -1 : 1;
								if (screen.cursor > skillCount - 1) {
									screen.cursor = (byte) (skillCount - 1);
								}
								break;
							}
							if (isConfirmKey(keyCode)) {
								screen.lastCursor[screen.actorIndex(screen.turnInfo[2])] = screen.cursor;
								byte skillId = screen.skillTable[screen.actorIndex(screen.turnInfo[2])][screen.cursor + 1 << 1];
								byte skillLevel = screen.skillTable[screen.actorIndex(screen.turnInfo[2])][(screen.cursor + 1 << 1) + 1];
								// A skill whose id equals turnInfo[6] or turnInfo[7] cannot be
								// cast.
								if (skillId != screen.turnInfo[6] && skillId != screen.turnInfo[7]) {
									screen.actions[screen.actorIndex(screen.turnInfo[2])][5] = skillId;
									screen.actions[screen.actorIndex(screen.turnInfo[2])][6] = skillLevel;
									// The cost is base plus level times the per-level step: base
									// 5, step 3 and level 2 cost 11.
									byte mpCost = (byte) (screen.skillData[skillId][3] + skillLevel * screen.skillData[skillId][4]);
									if (screen.stats[screen.actorIndex(screen.turnInfo[2])][1] - mpCost < 0) {
										screen.showMessage("\u9b54\u6cd5\u503c\u4e0d\u8db3\uff0c\u65e0\u6cd5\u65bd\u653e\u8be5\u6280\u80fd\uff01",
												0);
										break;
									}
									// A skillData[id][0] other than -1 names a category 0 item
									// that must be in the bag.
									if (screen.skillData[skillId][0] != -1 && screen.findItem(0, screen.skillData[skillId][0]) == -1) {
										screen.showMessage("\u9053\u5177\u4e0d\u8db3\uff0c\u65e0\u6cd5\u65bd\u653e\u8be5\u6280\u80fd\uff01",
												0);
										break;
									}
									// When needsTarget returns true, nothing else happens here.
									if (!screen.needsTarget((int) skillId)) {
										screen.loadSkillText(screen.actorIndex(screen.turnInfo[2]),
												screen.skillTable[screen.actorIndex(screen.turnInfo[2])][screen.cursor + 1 << 1]);
										screen.executeAction(skillId);
										screen.secondIndex = 0;
										screen.resetInput();
									}
									break;
								}
								screen.showMessage("\u6280\u80fd\u5df2\u88ab\u76d7\u53d6\uff0c\u65e0\u6cd5\u65bd\u653e\u8be5\u6280\u80fd\uff01",
										0);
								break;
							}
							if (keyCode == -7) {
								screen.lastCursor[screen.actorIndex(screen.turnInfo[2])] = screen.cursor;
								screen.battlePhase = 2;
								screen.detailLines = null;
								// Backing out sets action bytes 0 and 1 to 80 minus stat 8: a stat
								// of 30 gives 50.
								screen.actions[screen.actorIndex(screen.turnInfo[2])][0] = screen.actions[screen.actorIndex(screen.turnInfo[2])][1] = (byte) (80
										- screen.stats[screen.actorIndex(screen.turnInfo[2])][8]);
								screen.resetInput();
							}
							break;
						}
					case 4: // item list
						if (isVerticalKey(keyCode)) {
							screen.repeatDelay = 120;
							screen.scrollList(0, screen.inventory[0].size(), 3, keyCode);
							break;
						}
						if (isConfirmKey(keyCode) && screen.inventory[0].size() != 0) {
							screen.resetInput();
							// Items share the skill tables at an offset of 39. Item 0 never goes
							// through target selection.
							if (screen.itemAt(0, screen.cursor)[0] != 0 && screen.needsTarget(screen.itemAt(0, screen.cursor)[0] + 39)) {
								break;
							}
							screen.lastCursor[3 + screen.actorIndex(screen.turnInfo[2])] = screen.cursor;
							screen.actions[screen.actorIndex(screen.turnInfo[2])][5] = (byte) (screen.itemAt(0, screen.cursor)[0] + 39);
							screen.actions[screen.actorIndex(screen.turnInfo[2])][6] = 0;
							screen.executeAction(screen.actions[screen.actorIndex(screen.turnInfo[2])][5]);
							break;
						}
						if (keyCode == -7) {
							screen.battlePhase = 2;
							screen.detailLines = null;
							screen.lastCursor[3 + screen.actorIndex(screen.turnInfo[2])] = screen.cursor;
							screen.resetInput();
						}
						break;
					case 10: // choosing an enemy target
						// Enemies occupy slots 6..10. Cycling skips empty slots and those with
						// stat 0 below 1, and it is offered only for action 3 or skills of target
						// kind 2. turnInfo[8] remembers the last enemy picked.
						if (screen.turnInfo[3] > -1 && (screen.actions[screen.actorIndex(screen.turnInfo[2])][5] == 3
								|| screen.skillData[screen.actions[screen.actorIndex(screen.turnInfo[2])][5]][2] == 2) && isVerticalKey(keyCode)) {
							do {
								screen.turnInfo[3] = cycleValue((int) screen.turnInfo[3], 6, 10, keyCode);
							} while (screen.actorIndex(screen.turnInfo[3]) == -1 || screen.stats[screen.actorIndex(screen.turnInfo[3])][0] < 1);
							screen.turnInfo[8] = screen.turnInfo[3];
							break;
						}
						if (isConfirmKey(keyCode)) {
							screen.performAction(screen.turnInfo[3], (int) screen.actions[screen.actorIndex(screen.turnInfo[2])][5],
									(int) screen.actions[screen.actorIndex(screen.turnInfo[2])][6]);
							screen.resetInput();
							break;
						}
						if (keyCode == -7) {
							screen.cancelTarget();
							screen.resetInput();
						}
						break;
					case 12: // choosing an ally target
						if (screen.turnInfo[3] > -1 && screen.skillData[screen.actions[screen.actorIndex(screen.turnInfo[2])][5]][2] == 1 && isVerticalKey(keyCode)) {
							do {
								// Allies occupy slots 0..5. Revive skills may land only on actors
								// whose stat 0 is below 1, and all other skills only on actors
								// with stat 0 of at least 1.
								screen.turnInfo[3] = cycleValue((int) screen.turnInfo[3], 0, 5, keyCode);
							} while (screen.actorIndex(screen.turnInfo[3]) == -1 || screen.stats[screen.actorIndex(screen.turnInfo[3])][0] < 1
									&& !isReviveSkill((int) screen.actions[screen.actorIndex(screen.turnInfo[2])][5]) || screen.stats[screen.actorIndex(screen.turnInfo[3])][0]
									> 0 && isReviveSkill((int) screen.actions[screen.actorIndex(screen.turnInfo[2])][5]));
							break;
						}
						if (isConfirmKey(keyCode)) {
							screen.performAction(screen.turnInfo[3], (int) screen.actions[screen.actorIndex(screen.turnInfo[2])][5],
									(int) screen.actions[screen.actorIndex(screen.turnInfo[2])][6]);
							screen.resetInput();
							break;
						}
						if (keyCode == -7) {
							screen.cancelTarget();
							screen.resetInput();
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
				int keyCode = key;
				BattleScreen screen = this;
				resetInput();
				// Key 53 advances the result pages only after 10 frames. Index 4 is the final
				// page, and finishResult runs as soon as it is reached.
				if (keyCode == 53 && screen.frameCounter >= 10) {
					if (screen.index == 0) {
						screen.panel.clearPreview();
						screen.setTextLines("\u751f\u547d#n\u7269\u653b#n\u9b54\u653b#n\u901f\u5ea6#n\u9b54\u6cd5#n\u7269\u9632#n\u9b54\u9632#n\u5e78\u8fd0",
								240, 0);
						screen.advanceResult();
						if (screen.index == 4) {
							screen.finishResult();
						}
						break;
					}
					if (screen.index != 4) {
						screen.panel.clearPreview();
						screen.advanceResult();
						if (screen.index == 4) {
							screen.finishResult();
						}
						break;
					}
					if (screen.battleStage == 2 && screen.battleResult == -1) {
						screen.state = -11;
						screen.menuLines = null;
						screen.panel.effects = null;
						screen.turnInfo = null;
						screen.battleOrder = null;
						screen.game.cache = null;
						screen.loadMap(screen.panel.mapId, true);
						int levelUpHint = 0;
						screen.index = 0;
						while (screen.index < 3) {
							if (screen.stats[screen.index][0] >= 1 && (screen.partyFlags[2] & 1 << screen.index) != 0) {
								if (screen.hasPassive(screen.index, 33)) {
									// Passive 33 restores a fifth of stat 2 to stat 0, so 250
									// gives +50. Passive 34 restores a fifth of stat 3 to stat 1
									// in the same way. clampStats then bounds both.
									screen.stats[screen.index][0] += screen.stats[screen.index][2] / 5;
								}
								if (screen.hasPassive(screen.index, 34)) {
									screen.stats[screen.index][1] += screen.stats[screen.index][3] / 5;
								}
								screen.clampStats(screen.index);
								if (screen.heroInfo[screen.index][0] >= 40 && screen.progress[1] == 0) {
									levelUpHint = 1;
								}
							}
							screen.index++;
						}
						// The hint is shown once, even if several heroes qualify.
						if (levelUpHint != 0) {
							screen.panel.showHint(3, false);
						}
					}
				}
				break;
			}
		case 22: // title menu
			resetInput();
			// Input is ignored until introTimer passes 120.
			if (introTimer > 120 && isVerticalKey(key)) {
				index = cycleValue((int) index, 1, 2, key);
				break;
			}
			if (introTimer > 120 && isConfirmKey(key)) {
				if (index == 2) {
					BattleScreen screen = this;
					initData(0);
					screen.initData(1);
					frameCounter = 0;
					pendingChoice = -1;
					game.screenMode = 10;
					game.fadeStep = 0;
					game.currentTrack = 0;
					game.cache = null;
					break;
				}
				if (game.soundOn) {
					game.stopSound();
				}
				// saveInfo[0] of -1 means there is no save, so a new game starts.
				if (saveInfo[0] == -1) {
					game.newGame();
					break;
				}
				readTable(heroInfo, 12);
				readBytes(partyFlags, 14);
				partySize = 0;
				// The party size is recounted from bits 0..2 of the loaded flags.
				for (byte hero = 2; hero > -1; hero--) {
					if ((partyFlags[2] & 1 << hero) != 0) {
						partySize++;
					}
				}
				applySaveData();
				game.prepare();
				game.resume();
			}
			break;
		default:
			break;
		}
		if (state == -10 && isConfirmKey(key)) {
			resetInput();
		}
	}
}
