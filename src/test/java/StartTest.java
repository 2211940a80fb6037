/*
 * Plays the start-up, title and main menu through the emulator that the Player base class
 * supplies, pressing key codes and then checking fields of game, some of them private and read
 * through field(). Each test first reaches its screen with launch or toMenu, and menu rows are
 * reached with moveTo before FIRE confirms them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start, the title and the main menu, driven by key codes as a player would. */
public class StartTest extends Player {
    @Test
    public void splashThenPromptLeftSoftTurnsMusicOn() throws Exception {
        // The left soft key pressed at the prompt is expected to start music at volume 30.
        launch(LEFT_SOFT);
        assertTrue(game.musicOn);
        assertEquals(30, game.volume);
        assertNotNull("the title art is loaded", game.images[0]);
    }

    @Test
    public void titleKeyZeroOpensMenuOnNewGameWithoutSave() throws Exception {
        launch(RIGHT_SOFT);
        assertFalse(game.musicOn);
        emu.press(FIRE);
        // Only '0' leaves the title, and the switch to state 60 is polled for up to 5000 ms
        // instead of being checked at once.
        assertEquals("any key but 0 is ignored", 11, game.state);
        emu.press('0');
        Emulator.waitUntil(() -> game.state == 60, 5000);
        assertEquals(0, field(game, "subState"));
        assertEquals(1, game.ui.cursor);
    }

    @Test
    public void menuMovesTwoRowsAtATimeAndWraps() throws Exception {
        toMenu();
        emu.press(DOWN);
        assertEquals(2, game.ui.cursor);
        assertEquals(1, game.ui.scrollOffset);
        emu.press(UP);
        emu.press(UP);
        emu.press(UP);
        // Three UPs from row 2 end on row 5, so moving up past the top wraps to the bottom, and
        // the scroll offset follows to 4.
        assertEquals(5, game.ui.cursor);
        assertEquals(4, game.ui.scrollOffset);
        byte tilt = game.ui.tilt;
        emu.frames(2);
        assertTrue("the arrows animate", tilt != game.ui.tilt);
        emu.press(RIGHT_SOFT);
        assertEquals("back does nothing in the menu", 0, field(game, "subState"));
    }

    @Test
    public void soundStepsVolumeAndZeroStopsMusic() throws Exception {
        toMenu();
        moveTo(2);
        // Each FIRE on the sound row takes the next value in this cycle, and musicOn must be true
        // exactly when the volume is not zero.
        int[] steps = {30, 60, 90, 0};
        for (int volume : steps) {
            emu.press(FIRE);
            assertEquals(volume, game.volume);
            assertEquals(volume != 0, game.musicOn);
        }
    }

    @Test
    public void helpPagesAboutTextAndBack() throws Exception {
        toMenu();
        moveTo(3);
        emu.press(FIRE);
        assertEquals(4, field(game, "subState"));
        assertTrue("about.t fills more than one page", game.ui.messageLines.length > 7);
        // The buffer is 262 bytes: a count of 1, then the length 130, which is -126 as a signed
        // byte, then 130 two-byte chars.
        byte[] entry = new byte[2 + 2 * 130]; // one entry of 130 chars: its length byte reads negative
        entry[0] = 1;
        entry[1] = (byte) 130;
        // readStrings reads from ui.pos and leaves it after what it read, so resetting pos to 0
        // lets the next assertion expect all 262 bytes to be consumed.
        game.ui.pos = 0;
        assertEquals(130, game.ui.readStrings(entry)[0].length());
        assertEquals(entry.length, game.ui.pos);
        emu.frames(2);
        emu.press(RIGHT);
        assertEquals(1, field(game, "pageIndex"));
        emu.press(RIGHT_SOFT);
        assertEquals(0, field(game, "subState"));
        assertNull(game.ui.messageLines);
    }

    @Test
    public void aboutShowsCreditAndBack() throws Exception {
        toMenu();
        moveTo(4);
        emu.press(FIRE);
        assertEquals(5, field(game, "subState"));
        assertEquals(5, game.ui.messageLines.length);
        emu.press(RIGHT_SOFT);
        assertEquals(0, field(game, "subState"));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        toMenu();
        moveTo(5);
        emu.press(FIRE);
        assertTrue(emu.awaitDestroyed(5000));
        assertEquals(101, game.state);
    }
}
