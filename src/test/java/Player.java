import static org.junit.Assert.assertEquals;

import org.junit.After;

/** Plays the game through the emulator with key codes; the tests share these steps. */
abstract class Player {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = 53;

    Emulator emu;
    GameScreen game;

    @After
    public void close() {
        if (emu != null) {
            emu.close();
        }
    }

    /** Launches, waits through the splash to the music prompt and answers it. */
    void launch(int musicKey) throws Exception {
        emu = Emulator.start(RPGMIDlet.class);
        game = (GameScreen) emu.current();
        assertEquals(0, game.state);
        Emulator.waitUntil(() -> game.state == 1, 10000);
        emu.press(FIRE);
        assertEquals("only the soft keys answer the prompt", 1, game.state);
        emu.press(musicKey);
        Emulator.waitUntil(() -> game.state == 11, 5000);
    }

    void toMenu() throws Exception {
        launch(RIGHT_SOFT);
        emu.press('0');
        Emulator.waitUntil(() -> game.state == 60, 5000);
    }

    void moveTo(int row) throws Exception {
        while (game.ui.cursor != row) {
            emu.press(DOWN);
        }
    }

    /** 新游戏, confirm, then waits through the loading screen to the field scene. */
    void newGame() throws Exception {
        toMenu();
        moveTo(1);
        emu.press(FIRE);
        emu.press(FIRE);
        toField();
    }

    void toField() throws Exception {
        Emulator.waitUntil(() -> game.state == 30 && game.ui.state == -10, 15000);
        emu.frames(8);
    }

    /** Moves the field scene's highlight to a row and runs it. */
    void choose(int row) throws Exception {
        while (game.ui.hitResult != row) {
            emu.press(DOWN);
        }
        emu.press(FIRE);
    }

    static int field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return ((Number) f.get(owner)).intValue();
    }
}
