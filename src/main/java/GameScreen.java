/*
 * Runs the game screen as a FullCanvas whose run loop and paint method both switch on one integer
 * state: 0 splash, 1 music prompt, 10 and 11 title, 20 loading, 30 the main state handled by ui,
 * 60 menu, 70 pause. Each frame of about 60 ms the loop first services pending music, then
 * advances the state's logic, then handles the key recorded by keyPressed, then forces a
 * synchronous repaint. keyPressed only records lastKey and sets keyPending, so a key the handler
 * leaves pending is handled again on the next frame. Most drawing, resource loading and record
 * access go through the BattleScreen held in ui, and hideNotify and showNotify park the state as
 * 100 or -123 and restore it.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameScreen extends FullCanvas implements Runnable {
   final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   RPGMIDlet midlet;
   BattleScreen ui;
   /**
    * Besides the visible states, 100 marks state 30 hidden and -123 marks state 11 or 60 hidden,
    * both set by hideNotify.
    */
   int state;
   /**
    * Sub-screen inside state 60: 0 main menu, 1 load preview, 2 new-game confirmation, 4 text from
    * data/about.t, 5 the message opened from menu entry 4.
    */
   private int subState;
   private boolean exitRequested = false;
   /**
    * Set by keyPressed and cleared by keyReleased, hideNotify, cycleVolume or the handlers; while
    * it stays true the same lastKey is processed again on every frame.
    */
   static boolean keyPending;
   /**
    * Frames left before a held key may act again, counted down once per frame at the end of the
    * loop.
    */
   private byte repeatDelay = 0;
   /**
    * Delay armed for the next repeat: starts at 6, drops by one per repeat down to 1, and
    * keyReleased resets it to 6.
    */
   private byte repeatRate = 6;
   private static int lastKey;
   MusicPlayer music;
   boolean musicOn = false;
   /**
    * Result of the last MusicPlayer.play call; while it is false, run drops pending music instead
    * of starting it.
    */
   private boolean musicPlaying = true;
   /**
    * Volume in steps of 30 (0, 30, 60 or 90) as cycled by cycleVolume; 0 goes with musicOn false.
    */
   byte volume = 30;
   byte musicTrack = 9;
   String[] menuItems = null;
   /**
    * Page count for drawPagedList and its key handlers; it is recomputed on every paint of a paged
    * list.
    */
   private byte pageCount = 0;
   private byte pageIndex = 0;
   public static Image backBuffer;
   public static Graphics backGraphics;
   private long frameStart = 0L;
   private long frameTime = 0L;
   /**
    * Counts paints in state 0 and is reset to 0 when the splash ends; menu subState 1 only lets -7
    * return to the menu while it is 0.
    */
   private byte splashTimer;
   /**
    * ui.state from before the canvas was hidden in state 30, kept when showNotify replaces
    * ui.state with 127.
    */
   int savedFocus = 0;
   /**
    * State to return to from the pause screen 70, stored by hideNotify and reset to 0 on resume.
    */
   private int savedState = 0;
   /**
    * Tells subState 4 whether -7 goes back to state 30 or to the main menu.
    */
   private boolean returnToGame = false;
   Image[] images = null;
   private short[][] tileData;
   private short[][][] spriteData;
   private short[][][] animFrames;
   /**
    * Bar progress 0..51 in state 20, but on the title and menu screens it is the y position of the
    * first animation layer, sliding from 320 to 240.
    */
   int progress = 0;
   /**
    * Row of animFrames that drives the second layer: 1 plays once after loadTitleScreen, then
    * drawAnimation switches to 2, which loops; run treats 2 as the title intro being done.
    */
   private byte phase = 0;
   /**
    * animIndex and animTimer step through animFrames[0], secondIndex and secondTimer through
    * animFrames[phase]; each entry holds a frame id at [0] and a hold count at [1].
    */
   private byte animIndex;
   private byte animTimer;
   private byte secondIndex;
   private byte secondTimer;
   Image moneyIcon = null;

   public GameScreen(RPGMIDlet midlet) {
      this.midlet = midlet;
      this.ui = new BattleScreen(this);
   }

   public final void run() {
      try {
         // Any exception reaches the outer catch and ends this loop, so the thread stops after
         // printing it.
         while(!this.exitRequested) {
            this.frameStart = System.currentTimeMillis();
            if (this.music != null && this.musicOn) {
               // A musicId above -1 marks pending music. A MusicPlayer loopCount of -1 loops it
               // forever. A positive value restarts a single play when the player is not STARTED
               // and counts down. Zero, or a failed play, clears musicId.
               if (this.music.musicId > -1) {
                  if (this.musicPlaying) {
                     if (this.music.loopCount == -1 && this.music.player != null) {
                        this.music.player.setLoopCount(-1);
                        this.music.start();
                        this.music.musicId = -1;
                     } else if (this.music.loopCount > 0 && this.music.player != null && this.music.player.getState() != Player.STARTED) {
                        this.music.player.setLoopCount(1);
                        this.music.start();
                        this.music.loopCount--;
                     } else if (this.music.loopCount == 0) {
                        this.music.musicId = -1;
                     }
                  } else {
                     this.music.musicId = -1;
                  }
               }
            }

            switch(this.state) {
            case 10:
               this.loadTitleScreen();
               break;
            case 11:
               // Once the intro reaches phase 2, saveInfo is loaded with id 13 and ui.prepare
               // runs, the same steps as pressing 0; they repeat on every frame while the state
               // stays 11.
               if (this.phase == 2) {
                  this.ui.loadBytes(this.ui.saveInfo, 13);
                  this.ui.prepare();
               }
               break;
            case 20:
               // progress climbs to 40 by itself and goes on to 51 only after ui.loadStep is -1,
               // so the bar waits at 40*176/50 = 140 px until loading ends.
               if (this.progress < 40) {
                  ++this.progress;
               } else if (this.ui.loadStep == -1 && this.progress < 51) {
                  ++this.progress;
               }

               if (this.ui.phase == 0 || this.ui.phase == 3) {
                  // The load is finished only when the loader is idle (-1), the bar has passed 50
                  // and ui.phase is 0 or 3; these steps run on each frame where all three hold.
                  if (this.ui.loadStep == -1 && this.progress > 50) {
                     this.ui.accessRecord(0, null, 4);
                     this.ui.initGame();
                     this.ui.panel.category = this.ui.category;
                  }
               }
               break;
            case 30:
               this.ui.updateBattle();
            }

            // States without a case here leave keyPending set.
            if (keyPending) {
               keyHandling:
               switch(this.state) {
               case 1:
                  // -6 (left soft key) turns music on and -7 (right soft key) leaves it off; any
                  // other key is dropped.
                  if (lastKey == -6 || lastKey == -7) {
                     this.musicOn = lastKey == -6;
                     this.state = 10;
                     // The player is created once and kept on later passes through this state.
                     if (this.music == null) {
                        this.music = new MusicPlayer(this);
                     }

                     this.music.volumeLevel = this.volume;
                     backGraphics = (backBuffer = Image.createImage(256, 336)).getGraphics();
                     this.ui.init();
                     if (this.musicOn) {
                        // Turning music on after a volume of 0 restores the first step, 30.
                        if (this.volume == 0) {
                           this.volume = 30;
                        }

                        this.music.volumeLevel = this.volume;
                     } else {
                        this.volume = 0;
                        this.music.volumeLevel = 0;
                     }
                  }

                  this.ui.clearKeyPending();
                  break;
               case 11:
                  // 0 skips the title intro with the same steps run takes once phase reaches 2.
                  if (lastKey == KEY_NUM0) {
                     this.ui.loadBytes(this.ui.saveInfo, 13);
                     this.ui.prepare();
                  }

                  this.ui.clearKeyPending();
                  break;
               case 30:
                  this.ui.handleKeyPress(lastKey);
                  break;
               case 60:
                  switch(this.subState) {
                  case 0:
                     // canRepeatKey returns true while a held key is throttled, so only
                     // unthrottled frames move the cursor or select; the held key stays pending
                     // and repeats faster the longer it is held.
                     if (!this.canRepeatKey()) {
                        if (BattleScreen.isUpDownKey(lastKey)) {
                           // The 2 matches the two rows drawMenu shows at once.
                           this.ui.updateCursor(0, this.menuItems.length, 2, lastKey);
                        } else if (BattleScreen.isSelectKey(lastKey)) {
                           this.ui.clearKeyPending();
                           switch(this.ui.cursor) {
                           case 0:
                              // saveInfo[0] of -1 means no stored location, so the first entry
                              // starts afresh through saveGame; otherwise party values, mask and
                              // faces are loaded for the preview in subState 1.
                              if (this.ui.saveInfo[0] == -1) {
                                 this.saveGame();
                                 if (this.musicOn) {
                                    this.stopMusic();
                                 }
                              } else {
                                 this.ui.loadByteMatrix(this.ui.charValues, 12);
                                 this.ui.loadBytes(this.ui.activeMask, 14);
                                 this.ui.activeCount = 0;

                                 // Counts the set bits among the low three of activeMask[2], one
                                 // per party slot; mask 5 (binary 101) gives 2.
                                 for(byte slot = 2; slot > -1; --slot) {
                                    if ((this.ui.activeMask[2] & 1 << slot) != 0) {
                                       ++this.ui.activeCount;
                                    }
                                 }

                                 this.ui.loadFaceImages();
                                 this.loadMoneyIcon();
                                 this.ui.animFrame = 0;
                                 this.subState = 1;
                              }
                              break;
                           case 1:
                              // subState 2 waits for select, which calls saveGame, or for -7,
                              // which returns to the menu.
                              this.subState = 2;
                              this.ui.showMessage("\u8fd9\u5c06\u6e05\u9664\u60a8\u4e4b\u524d\u7684\u6240\u6709\u8bb0\u5f55\uff0c\u662f\u5426\u7ee7\u7eed\uff1f", 204, 0);
                              break;
                           case 2:
                              // The track restarts at the new volume; when the cycle has reached
                              // 0, musicOn is false and playTrack does nothing.
                              this.cycleVolume(0);
                              this.playTrack(this.musicTrack, true);
                              break;
                           case 3:
                              this.showAbout(false);
                              break;
                           case 4:
                              this.subState = 5;
                              this.pageIndex = 0;
                              this.pageCount = 1;
                              this.ui.showMessage("\u9f99\u795e\u4f20\u8bf4#n\u5f00\u53d1\u5546\uff1a#n\u793a\u4f8b\u5de5\u4f5c\u5ba4#n\u5ba2\u670d\u7535\u8bdd#n010-00000000", 204, 0);
                              break;
                           case 5:
                              this.exitRequested = true;
                              this.midlet.destroyApp(true);
                           }
                        } else if (lastKey == -7) {
                           break;
                        }
                     }
                     break keyHandling;
                  case 1:
                     // Select in the preview starts the loaded game after the menu images and
                     // strings are released.
                     if (BattleScreen.isSelectKey(lastKey)) {
                        if (this.musicOn) {
                           this.stopMusic();
                        }

                        this.images = null;
                        this.menuItems = null;
                        this.startGame();
                     } else if (this.splashTimer == 0 && lastKey == -7) {
                        this.showMainMenu();
                     }

                     this.ui.clearKeyPending();
                     break keyHandling;
                  case 2:
                     if (BattleScreen.isSelectKey(lastKey)) {
                        this.saveGame();
                        if (this.musicOn) {
                           this.stopMusic();
                        }

                        this.ui.messageLines = null;
                     } else if (lastKey == -7) {
                        this.subState = 0;
                        this.ui.messageLines = null;
                     }

                     this.ui.clearKeyPending();
                     break keyHandling;
                  case 4:
                     // -7 closes the text: back to state 30 with the panel reset and hitResult 4
                     // when opened from the game, otherwise to the main menu.
                     if (lastKey == -7) {
                        this.ui.messageLines = null;
                        if (this.returnToGame) {
                           this.state = 30;
                           this.ui.panel.setMode(1);
                           this.ui.panel.setAlign(Graphics.TOP | Graphics.HCENTER);
                           this.ui.panel.refresh();
                           this.ui.hitResult = 4;
                        } else {
                           this.showMainMenu();
                        }
                     } else if (BattleScreen.isUpDownKey(lastKey) || BattleScreen.isLeftRightKey(lastKey)) {
                        // stepCycle gets bounds 0 and pageCount-1, where pageCount comes from the
                        // last drawPagedList.
                        this.pageIndex = BattleScreen.stepCycle(this.pageIndex, 0, this.pageCount - 1, lastKey);
                     }

                     this.ui.clearKeyPending();
                     break keyHandling;
                  case 5:
                     if (lastKey == -7) {
                        this.menuItems = null;
                        this.showMainMenu();
                     } else if (BattleScreen.isUpDownKey(lastKey) || BattleScreen.isLeftRightKey(lastKey)) {
                        this.pageIndex = BattleScreen.stepCycle(this.pageIndex, 0, this.pageCount - 1, lastKey);
                     }
                     // Unlike the other cases, this break only leaves the inner switch, so
                     // clearKeyPending below runs.
                     break;
                  default:
                     // Other sub-states keep the key pending.
                     break keyHandling;
                  }

                  this.ui.clearKeyPending();
                  break;
               case 70:
                  if (this.state == 70) {
                     // Only 0 resumes: savedState comes back and music restarts unless
                     // ui.panel.sceneType is 17.
                     if (lastKey == KEY_NUM0) {
                        this.state = this.savedState;
                        if (this.ui.panel.sceneType != 17) {
                           this.playTrack(this.musicTrack, true);
                        }

                        this.savedState = 0;
                        this.ui.clearKeyPending();
                     }
                  }
               }
            }

            // With this countdown, a delay of N armed by canRepeatKey blocks the next N-1 frames.
            if (this.repeatDelay > 0) {
               --this.repeatDelay;
            }

            this.flushRepaint();
            // keep a fixed frame length of about 60 ms
            this.frameTime = System.currentTimeMillis() - this.frameStart;
            if (this.frameTime < 60L) {
               Thread.sleep(60L - this.frameTime);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public final void loadTitleScreen() {
      this.ui.panel.reset();
      this.images = null;
      this.images = new Image[1];
      this.images[0] = this.ui.loadImage("data/0.png");
      this.ui.pos = 0;
      byte[] data = this.ui.loadResource("data/0.data", -1);
      this.tileData = this.ui.readShortMatrix(data, 2);
      this.spriteData = this.ui.readShort3D(data, 2);
      this.animFrames = this.ui.readShort3D(data, 2);
      this.state = 11;
      this.progress = 320;
      this.animIndex = 0;
      this.animTimer = 0;
      this.secondTimer = 0;
      this.secondIndex = 0;
      this.phase = 1;
   }

   final void showMainMenu() {
      this.pageIndex = 0;
      this.phase = 2;
      this.progress = 241;
      this.menuItems = null;
      this.menuItems = new String[]{"\u7ee7  \u7eed", " \u65b0\u6e38\u620f ", "\u58f0\u97f3    ", "\u5e2e  \u52a9", "\u5173  \u4e8e", "\u9000  \u51fa"};
      this.state = 60;
      this.subState = 0;
   }

   protected final void paint(Graphics g) {
      try {
         // ui draws through this Graphics, so it is set before any ui call on every paint.
         this.ui.graphics = g;
         g.setFont(this.font);
         g.setClip(0, 0, 240, 320);
         switch(this.state) {
         case 0: {
            if (this.images == null) {
               this.images = new Image[1];
               // /01.png is shown while splashTimer is 0 to 15, then /02.png, which is loaded each
               // time images has been cleared.
               if (this.splashTimer == 0) {
                  try {
                     g.setColor(0);
                     g.fillRect(0, 0, 240, 320);

                     try {
                        this.images[0] = Image.createImage("/01.png");
                     } catch (Exception e) {
                        e.printStackTrace();
                     }
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               } else {
                  g.setColor(0);
                  g.fillRect(0, 0, 240, 320);

                  try {
                     this.images[0] = Image.createImage("/02.png");
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }
            }

            g.drawImage(this.images[0], 120, 160, Graphics.VCENTER | Graphics.HCENTER);
            // From 15 on, images is cleared after each draw, so the next paint takes the /02.png
            // branch.
            if (this.splashTimer >= 15) {
               this.images = null;
            }

            // Post-increment: the test sees 31 on the 32nd paint; then the two other/ images are
            // loaded once and the music prompt in state 1 follows.
            if (this.splashTimer++ > 30) {
               this.images = null;
               this.splashTimer = 0;
               if (this.ui.images == null) {
                  this.ui.images = new Image[2];

                  for(byte index = 0; index < this.ui.images.length; ++index) {
                     this.ui.images[index] = this.ui.loadImage("other/" + index + ".png");
                  }
               }

               this.state = 1;
               this.ui.graphics = g;
            }
            break;
         }
         case 1:
            this.ui.fillColorRect(0, 0, 0, 240, 320);
            g.setColor(16740908);
            BattleScreen.drawStringAt(g, "\u662f\u5426\u6253\u5f00\u97f3\u4e50", 120, 160, Graphics.TOP | Graphics.HCENTER);
            BattleScreen.drawStringAt(g, "\u5426", 236, 320, Graphics.BOTTOM | Graphics.RIGHT);
            BattleScreen.drawStringAt(g, "\u662f", 4, 320, Graphics.BOTTOM | Graphics.LEFT);
            break;
         case 10:
            break;
         case 11:
            this.ui.fillColorRect(0, 0, 0, 240, 320);
            this.drawAnimation(g);
            this.ui.drawContinuePrompt(120, 318, 33, 9);
            break;
         case 20: {
            this.ui.fillColorRect(0, 0, 0, 240, 320);
            this.ui.drawOutlinedText("\u5c0f\u63d0\u793a", 120, 20, Graphics.TOP | Graphics.HCENTER, 9, 0);
            this.ui.drawWrappedText(this.ui.title, 120, 43, 13);
            // progress runs up to 50, scaled to the 176 px bar
            short barWidth = (short)((short)this.progress * 176 / 50);
            this.ui.fillColorRect(5643776, 30, 280, 180, 8);
            this.ui.fillColorRect(9064449, 32, 282, 176, 4);
            // Progress 25 gives 25*176/50 = 88 px of fill.
            this.ui.fillColorRect(14329100, 32, 282, barWidth, 4);
            if (this.ui.panel != null && this.ui.panel.slots[0] != null) {
               this.ui.panel.category = 4;
               // The panel's slot-0 figure is drawn at the bar's leading edge, x = barWidth + 32.
               this.ui.panel.drawPanel(g, 0, barWidth + 32, 286, 5);
            }
            break;
         }
         case 30:
            this.ui.paint(g);
            break;
         case 60:
            switch(this.subState) {
            case 0:
               this.ui.fillColorRect(0, 0, 0, 240, 320);
               this.drawAnimation(g);
               this.drawMenu(g, 66, 150);
               this.ui.drawHints(true, false);
               break;
            case 1:
               this.drawAnimation(g);
               this.drawSaveLoad(g, false);
               this.ui.drawHints(true, true);
               break;
            case 2: {
               this.ui.drawBeveledBox(0, 272, 240, 48, 0);
               g.setColor(13955327);
               this.drawPagedList(g, this.ui.messageLines, (byte)8, 120, 276, Graphics.TOP | Graphics.HCENTER);
               this.ui.drawHints(true, true);
               break;
            }
            case 4:
               this.ui.drawBeveledBox(0, 0, 240, 320, 0);
               g.setColor(0);
               this.drawPagedList(g, this.ui.messageLines, (byte)7, 18, 22, 0);
               this.ui.drawHints(false, true);
               break;
            case 5:
               this.ui.drawBeveledBox(0, 0, 240, 320, 0);
               g.setColor(16761600);
               // Centres the block for the menu's item count: the shift applies after the
               // subtraction, so 6 items give (320-132)>>1 = 94.
               this.drawPagedList(g, this.ui.messageLines, (byte)8, 120, 320 - 22 * this.menuItems.length >> 1, Graphics.TOP | Graphics.HCENTER);
               this.ui.drawHints(false, true);
               break;
            default:
               break;
            }
            break;
         case 70:
            this.ui.drawBeveledBox(0, 0, 240, 320, 0);
            g.setColor(16761600);
            BattleScreen.drawStringAt(g, "\u6e38\u620f\u6682\u505c", 120, 158, Graphics.BOTTOM | Graphics.HCENTER);
            BattleScreen.drawStringAt(g, "\u63090\u952e\u7ee7\u7eed\u6e38\u620f", 120, 162, Graphics.TOP | Graphics.HCENTER);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private void drawMenu(Graphics g, int x, int y) {
      this.ui.drawBeveledBox(66, 150, 108, 57, 1);
      g.setColor(13955327);

      // Draws two entries from ui.scrollOffset; row r's text sits at y 161+18r and the cursor's
      // button at 150+18(r+1)-2, which is 166 for row 0.
      for(byte item = this.ui.scrollOffset; item < this.ui.scrollOffset + 2 && item < this.menuItems.length; ++item) {
         if (item == this.ui.cursor) {
            this.ui.drawRoundButton(71, 150 + (item + 1 - this.ui.scrollOffset) * 18 - 2, 96, 12, 12, 0);
            this.ui.drawItemImage(76, 150 + (item + 1 - this.ui.scrollOffset) * 18 - 2, 0, 0);
         }

         this.ui.drawOutlinedText(this.menuItems[item], 120, 161 + (item - this.ui.scrollOffset) * 18, Graphics.TOP | Graphics.HCENTER, item == this.ui.cursor ? 9 : 10, 0);
         // the sound entry also shows the volume level
         if (item == 2) {
            this.ui.drawSignal(127, 164 + (item - this.ui.scrollOffset) * 18, this.volume, item == this.ui.cursor ? 13543794 : 13158600);
         }
      }

      this.ui.drawArrow(120, 152, 7, 4, -1);
      this.ui.drawArrow(120, 205, 7, 4, -2);
      // tilt advances once per draw and wraps from 5 to -3, so it cycles through eight values.
      if (++this.ui.tilt > 4) {
         this.ui.tilt = -3;
      }

   }

   private void drawPagedList(Graphics g, StringBuffer[] lines, byte pageSize, int x, int y, int align) {
      byte first;
      for(byte line = first = (byte)(pageSize * this.pageIndex); line < first + pageSize && line < lines.length; ++line) {
         BattleScreen.drawStringAt(g, lines[line].toString(), x, y + (line - first) * 20, align);
      }

      if (lines.length >= pageSize) {
         // Ceiling division: 17 lines at 8 per page give 2 + 1 = 3 pages; fewer lines than
         // pageSize give one page with no indicator or arrows.
         this.pageCount = (byte)(lines.length / pageSize + (lines.length % pageSize != 0 ? 1 : 0));
         BattleScreen.drawStringAt(g, new StringBuffer().append(this.pageIndex + 1).append("/").append(this.pageCount).toString(), 120, 318, Graphics.BOTTOM | Graphics.HCENTER);
         this.ui.drawArrow(66, 308, 7, 4, -3);
         this.ui.drawArrow(174, 308, 7, 4, -4);
         if (++this.ui.tilt > 4) {
            this.ui.tilt = -3;
         }
      } else {
         this.pageCount = 1;
      }

   }

   protected final void hideNotify() {
      // Dropping the pending key and the repeat delay keeps a key from firing on return.
      keyPending = false;
      this.repeatDelay = 0;
      // State 30 is parked as 100 and resumes directly; states 11 and 60 are parked as -123 with
      // savedState kept and come back through pause state 70, with state 11 first running the
      // steps that pressing 0 runs.
      if (this.state == 30) {
         this.state = 100;
      } else if (this.state == 11) {
         this.ui.prepare();
         this.ui.loadBytes(this.ui.saveInfo, 13);
         this.savedState = this.state;
         this.state = -123;
      } else if (this.state == 60) {
         this.savedState = this.state;
         this.state = -123;
      }

      if (this.musicOn) {
         this.stopMusic();
      }

   }

   protected final void showNotify() {
      if (this.state == 100) {
         this.state = 30;
         // ui.state is forced to 127 on return; an existing 127 is not saved over savedFocus.
         if (this.ui.state != 127) {
            this.savedFocus = this.ui.state;
            this.ui.state = 127;
         }
      } else if (this.state == -123) {
         this.state = 70;
      }

   }

   protected final void keyPressed(int keyCode) {
      // number keys 2/8/4/6 act as directions, FIRE acts as key 5
      switch(keyCode) {
      case -5:
         keyCode = KEY_NUM5;
         break;
      case KEY_NUM2:
         keyCode = -1;
         break;
      case KEY_NUM4:
         keyCode = -3;
         break;
      case KEY_NUM6:
         keyCode = -4;
         break;
      case KEY_NUM8:
         keyCode = -2;
      }

      // Only the latest key is kept, so a second press before the loop runs replaces the first.
      lastKey = keyCode;
      keyPending = true;
   }

   /**
    * Enters loading state 20 with progress 0, picks a hint, paints the loading screen at once,
    * then creates a WorkerThread with ui and 3; run finishes the load once ui.loadStep is -1.
    */
   public final void startGame() {
      this.ui.panel.costs = 0;
      this.progress = 0;
      this.state = 20;
      this.ui.panel.visible = false;
      this.ui.panel.text = null;
      this.ui.panel.selected = 0;
      this.ui.panel.scrolling = false;
      this.loadHint();
      this.flushRepaint();
      new WorkerThread(this.ui, 3);
   }

   private void loadHint() {
      this.ui.pos = 0;
      StringBuffer[] hints = this.ui.readStrings(this.ui.loadResource("data/other/hint.t", -1));
      // One hint is picked for the loading screen, which paints ui.title.
      this.ui.title = hints[BattleScreen.randomIndex(hints.length)].toString();
   }

   final void showAbout(boolean returnToGame) {
      this.state = 60;
      this.subState = 4;
      this.returnToGame = returnToGame;
      this.pageIndex = 0;
      this.pageCount = 1;
      this.menuItems = null;
      this.ui.pos = 0;
      this.ui.showMessage(this.ui.readStrings(this.ui.loadResource("data/about.t", -1))[0].toString(), 204, 0);
   }

   final void loadMoneyIcon() {
      // The icon is loaded once and kept; drawSaveLoad draws it beside the gold.
      if (this.moneyIcon != null) {
         return;
      }
      this.moneyIcon = this.ui.loadImage("ico/money.png");
   }

   public final void saveGame() {
      this.phase = 0;
      this.progress = 0;
      // A null result from accessRecord starts a new game; any other result shows an alert and leaves
      // the menu as it is.
      if (this.ui.accessRecord(0, null, 5) == null) {
         this.images = null;
         // -1 in saveInfo[0] is the marker the menu tests to pick this path, and saveBytes writes
         // it with id 13.
         this.ui.saveInfo[0] = -1;
         this.ui.saveBytes(this.ui.saveInfo, 13);
         this.ui.loadBytes(this.ui.bagSlots, 17);
         this.images = null;
         this.menuItems = null;
         // Menu images and strings are released and a GC is requested before the worker is
         // created.
         System.gc();
         this.loadMoneyIcon();
         this.ui.panel.costs = 0;
         this.progress = 0;
         this.state = 20;
         this.loadHint();
         this.flushRepaint();
         // Same loading path as startGame but with argument 0, and the panel is made visible.
         new WorkerThread(this.ui, 0);
         this.ui.panel.visible = true;
      } else {
         this.ui.showAlert("\u5b58\u50a8\u7a7a\u95f4\u4e0d\u8db3\uff01", 0);
      }
   }

   protected final void keyReleased(int keyCode) {
      keyPending = false;
      this.repeatDelay = 0;
      this.repeatRate = 6;
   }

   public final boolean canRepeatKey() {
      // Returns true while the held key must wait; at delay 0 it returns false (act now) and arms
      // the next delay from repeatRate, so with run's countdown the gaps are 6, 5, 4, 3, 2 frames
      // and then every frame until keyReleased resets the rate.
      if (this.repeatDelay == 0) {
         this.repeatDelay = this.repeatRate;
         if (this.repeatRate > 1) {
            --this.repeatRate;
         }

         return false;
      } else {
         return true;
      }
   }

   private void drawAnimation(Graphics g) {
      // The index wraps before drawing, so between draws it may equal the length.
      if (this.animIndex >= this.animFrames[0].length) {
         this.animIndex = 0;
      }

      this.ui.drawFramesShort(g, this.images[0], this.tileData, this.spriteData, this.animFrames[0][this.animIndex][0], 120, this.progress, 0);
      // The timer must exceed the hold count, so an entry with hold h shows for h+1 draws.
      if (++this.animTimer > this.animFrames[0][this.animIndex][1]) {
         ++this.animIndex;
         this.animTimer = 0;
      }

      // While progress is 242 or more, the first layer slides up 2 px per draw and the second
      // layer is not drawn; from 320 it takes 40 draws to reach 240.
      if (this.progress < 242) {
         if (this.secondIndex >= this.animFrames[this.phase].length) {
            this.secondIndex = 0;
            // Phase 1 plays through once, then the second layer loops phase 2.
            if (this.phase != 2) {
               this.phase = 2;
            }
         }

         this.ui.drawFramesShort(g, this.images[0], this.tileData, this.spriteData, this.animFrames[this.phase][this.secondIndex][0], 120, 2, 0);
         if (++this.secondTimer > this.animFrames[this.phase][this.secondIndex][1]) {
            ++this.secondIndex;
            this.secondTimer = 0;
         }
      } else {
         this.progress -= 2;
      }
   }

   public final void drawSaveLoad(Graphics g, boolean isSave) {
      this.ui.drawBeveledBox(72, 78, 96, 24, 0);
      this.ui.drawOutlinedText(isSave ? "\u4fdd\u5b58\u8fdb\u5ea6" : "\u8bfb\u53d6\u8fdb\u5ea6", 120, 81, Graphics.TOP | Graphics.HCENTER, 4, 0);
      this.ui.drawBeveledBox(6, 107, 228, 58, 0);

      for(byte slot = 0; slot < 3; ++slot) {
         // Only slots whose bit is set in activeMask[2] are drawn, at x 60, 120 and 180 with level
         // charValues[slot][0].
         if ((this.ui.activeMask[2] & 1 << slot) != 0) {
            g.drawImage(this.ui.icons[slot], 60 * (slot + 1), 140, Graphics.BOTTOM | Graphics.HCENTER);
            g.setColor(13955327);
            BattleScreen.drawStringAt(g, new StringBuffer().append(this.ui.charValues[slot][0]).append("\u7ea7").toString(), 60 * (slot + 1), 144, Graphics.TOP | Graphics.HCENTER);
         }
      }

      this.ui.drawBeveledBox(6, 163, 228, 54, 0);
      g.setColor(13955327);
      // helpLines is indexed by the live panel.index when saving and by the stored saveInfo[0]
      // when loading.
      BattleScreen.drawStringAt(g, new StringBuffer().append("\u5730\u70b9\uff1a ").append(isSave ? this.ui.helpLines[this.ui.panel.index] : this.ui.helpLines[this.ui.saveInfo[0]]).toString(), 120, 188, Graphics.BOTTOM | Graphics.HCENTER);
      int gold = this.ui.gold;
      if (!isSave) {
         // saved gold is packed into bytes 1..4, lowest byte first
         gold = (this.ui.saveInfo[4] & 255) << 24 | (this.ui.saveInfo[3] & 255) << 16 | (this.ui.saveInfo[2] & 255) << 8 | this.ui.saveInfo[1] & 255;
      }

      g.drawImage(this.moneyIcon, 86, 210, Graphics.BOTTOM | Graphics.LEFT);
      this.ui.drawOutlinedText(new StringBuffer().append("").append(gold).toString(), 102, 213, Graphics.BOTTOM | Graphics.LEFT, 2, 0);
      // From animFrame 4 the preview is blacked out with a loading line, and the bar below is
      // drawn after it so it stays visible.
      if (this.ui.animFrame >= 4 && !isSave) {
         this.ui.fillColorRect(0, 0, 0, 240, 320);
         g.setColor(16761600);
         BattleScreen.drawStringAt(g, "\u8f7d\u5165\u4e2d...", 120, 160, Graphics.TOP | Graphics.HCENTER);
      }

      if (this.ui.animFrame > 0) {
         g.setColor(10843140);
         g.fillRoundRect(60, 295, 120, 6, 4, 4);
         g.setColor(16771989);
         g.drawRoundRect(60, 295, 120, 6, 4, 4);
         g.setColor(14662011);
         // Width grows 13 px per frame and is capped: animFrame 5 gives 66, animFrame 10 gives
         // 119+1 = 120.
         g.fillRoundRect(60, 297, (this.ui.animFrame * 13 <= 120 ? this.ui.animFrame * 13 : 119) + 1, 3, 4, 4);
      }

   }

   final void cycleVolume(int step) {
      // Steps 0, 30, 60, 90; 90+30 = 120 exceeds 90 and wraps to 0, which turns music off and
      // stops it.
      this.volume = (byte)(this.volume + 30);
      if (this.volume > 90) {
         this.volume = 0;
      }

      if (this.volume == 0) {
         this.musicOn = false;
         this.stopMusic();
      } else {
         this.musicOn = true;
      }

      this.music.volumeLevel = this.volume;
      // Clearing the key makes one select give one step.
      keyPending = false;
   }

   final void playTrack(int track, boolean restart) {
      if (this.musicOn && this.music != null) {
         // A failed play sets musicPlaying false, so run drops pending music instead of retrying.
         this.musicPlaying = this.music.play(track, this.music.loopCounts[track], restart);
      }

   }

   final void stopMusic() {
      if (this.music != null) {
         this.music.stop();
      }

   }

   final void flushRepaint() {
      // serviceRepaints waits for paint to finish, so each frame's drawing is done before run
      // measures the frame time.
      this.repaint();
      this.serviceRepaints();
   }
}
