/*
 * Tests that play the game through the emulator with Player's key steps and check GameScreen and
 * its ui fields after each key, reading private ones by reflection through field. Each test starts
 * through Emulator.start, which wipes every record store, except that the save test relaunches to
 * keep its save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** New game, the field scene, save and continue, help in play and pause. */
public class PlayTest extends Player {
    /**
     * Values of the field scene's highlight, game.ui.hitResult, which choose moves to with DOWN
     * before pressing FIRE.
     */
    static final int TRAVEL_ON = 1, TRAVEL_BACK = 2, SAVE = 3, HELP = 4;

    @Test
    public void newGameConfirmLoadsFreshPartyOnTheField() throws Exception {
        toMenu();
        moveTo(1);
        emu.press(FIRE);
        // FIRE on row 1 opens the confirm box, subState 2; of the two FIREs below, the first
        // reopens it and the second confirms.
        assertEquals(2, field(game, "subState"));
        emu.press(RIGHT_SOFT);
        assertEquals("back on the confirm box returns to the menu", 0, field(game, "subState"));
        emu.press(FIRE);
        emu.press(FIRE);
        assertEquals("the loading screen", 20, game.state);
        assertNotNull("with a tip", game.ui.title);
        toField();
        assertEquals(200, game.ui.gold);
        assertEquals("the party of data/mypro.d", 2, game.ui.activeMask[2]);
        assertEquals(0, game.ui.panel.index);
        assertNotNull("the leader", game.ui.panel.slots[0]);
    }

    @Test
    public void continueWithoutSaveStartsNewGame() throws Exception {
        toMenu();
        emu.press(UP);
        emu.press(FIRE);
        assertEquals(20, game.state);
        toField();
        assertEquals(200, game.ui.gold);
    }

    @Test
    public void fieldRowsTravelOnAndBack() throws Exception {
        newGame();
        emu.press(DOWN);
        assertEquals(2, game.ui.hitResult);
        choose(TRAVEL_ON);
        assertEquals(1, game.ui.panel.index);
        choose(TRAVEL_BACK);
        assertEquals(0, game.ui.panel.index);
        choose(TRAVEL_BACK);
        assertEquals("the first place has nothing before it", 0, game.ui.panel.index);
    }

    @Test
    public void saveThenContinueAfterRestartRestoresPlaceAndGold() throws Exception {
        newGame();
        choose(TRAVEL_ON);
        game.ui.gold = 345;
        choose(SAVE);
        // Waits until animFrame reaches 10; the asserts below check that the save screen is still
        // up and saveInfo[0] is 1.
        Emulator.waitUntil(() -> game.ui.animFrame == 10, 5000);
        assertEquals("the save screen shows while it stays", 1, game.ui.panel.sceneType);
        assertEquals(1, game.ui.saveInfo[0]);

        // relaunch keeps the record stores, so the save made above survives.
        emu = Emulator.relaunch(RPGMIDlet.class);
        game = (GameScreen) emu.current();
        Emulator.waitUntil(() -> game.state == 1, 10000);
        // The music prompt and the '0' step are done by hand here because Player.launch calls
        // Emulator.start, which would wipe the save.
        emu.press(RIGHT_SOFT);
        Emulator.waitUntil(() -> game.state == 11, 5000);
        emu.press('0');
        Emulator.waitUntil(() -> game.state == 60, 5000);
        assertEquals("the cursor starts on 继续", 0, game.ui.cursor);
        emu.press(FIRE);
        // With a save, FIRE on 继续 opens the load preview; RIGHT_SOFT backs out, then two FIREs
        // reopen and confirm it.
        assertEquals("the load preview", 1, field(game, "subState"));
        emu.press(RIGHT_SOFT);
        assertEquals(0, field(game, "subState"));
        emu.press(FIRE);
        emu.press(FIRE);
        toField();
        assertEquals(1, game.ui.panel.index);
        assertEquals(345, game.ui.gold);
        assertEquals(2, game.ui.activeMask[2]);
    }

    @Test
    public void helpInPlayReturnsToTheField() throws Exception {
        newGame();
        choose(HELP);
        assertEquals(60, game.state);
        assertEquals(4, field(game, "subState"));
        emu.press(RIGHT_SOFT);
        assertEquals(30, game.state);
        assertEquals(-10, game.ui.state);
        assertEquals(HELP, game.ui.hitResult);
    }

    @Test
    public void pauseInPlayAndOnTheMenu() throws Exception {
        newGame();
        // hide and show deliver hideNotify then showNotify: in play the ui state becomes 127 and
        // only '0' leaves it, back to -10.
        emu.hide();
        emu.show();
        assertEquals(127, game.ui.state);
        emu.press(FIRE);
        assertEquals("only 0 resumes", 127, game.ui.state);
        emu.press('0');
        assertEquals(-10, game.ui.state);

        toMenu();
        // On the menu the same pair moves the game state to 70, and '0' returns it to 60.
        emu.hide();
        emu.show();
        assertEquals(70, game.state);
        emu.press('0');
        assertEquals(60, game.state);
    }
}
