import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import billing.BillingServer;
import com.sun.net.httpserver.HttpServer;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import javax.microedition.lcdui.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The purchase offers: the panel's offer scene, the online menu and the billing stand-in. */
public class PurchaseTest extends Player {
    static final String JAD = "stubs/billing/RPGMIDlet.jad";
    static final int INN = 6, EXPLORE = 5, TRAVEL_ON = 1, SELECT = -5; // SELECT: the emulator's fire key on a List
    static final int HERO = 1; // the party of data/mypro.d
    static final String PAID = "\u5df2\u4ed8\u8d39";
    HttpServer billing;
    int[] inn; // the inn box as the field opens it

    /** The stand-in on a free port (a running game may hold the JAD's), and the start command's
     *  JAD properties for the MIDlet with that port in the url. */
    @Before
    public void startBilling() throws Exception {
        String url = BillingServer.property(JAD, BillingServer.URL_KEY);
        billing = BillingServer.start(url.replaceFirst(":\\d+/", ":0/"), BillingServer.UNPAID);
        String local = url.replaceFirst(":\\d+/", ":" + billing.getAddress().getPort() + "/");
        File jad = File.createTempFile("billing", ".jad");
        jad.deleteOnExit();
        Files.write(jad.toPath(), new String(Files.readAllBytes(Paths.get(JAD)), "UTF-8").replace(url, local).getBytes("UTF-8"));
        Emulator.propertiesJad(jad.getPath());
        // A phone runs each launch with fresh classes; this JVM keeps the singleton (and display)
        // of an earlier test's MIDlet.
        java.lang.reflect.Field instance = DisplayManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stopBilling() {
        if (billing != null) {
            billing.stop(0);
        }
    }

    /** Waits for the panel's offer scene (after any alert) and checks its code. */
    void offer(int code) throws Exception {
        Emulator.waitUntil(() -> game.ui.state == -10 && game.ui.panel.sceneType == 2 && game.ui.alertTimer == 0, 5000);
        assertEquals(code, field(game.ui.panel, "offer"));
    }

    /** 住宿 at the inn of the first place with no gold: 金钱不足 and the gold offer. */
    void innOffer() throws Exception {
        game.ui.gold = 0;
        choose(INN);
        emu.frames(4);
        inn = emu.screen();
        emu.press(FIRE);
        offer(0);
    }

    /** Back at the inn as the field opened it: its box over the field scene, none of the offer's
     *  banner and labels or the pause screen around it. */
    void backAtTheInn() throws Exception {
        assertEquals(-20, game.ui.state);
        emu.frames(4);
        int[] now = emu.screen();
        // Below the inn's message box (it now says 金钱不足！).
        int top = 24 * Emulator.WIDTH;
        assertTrue(Arrays.equals(Arrays.copyOfRange(inn, top, inn.length), Arrays.copyOfRange(now, top, now.length)));
    }

    /** Travels to the forest and wins a battle there (the monsters' HP set to 0). */
    void winBattle() throws Exception {
        if (game.ui.panel.index == 0) {
            choose(TRAVEL_ON);
        }
        choose(EXPLORE);
        Emulator.waitUntil(() -> game.ui.state == 20, 10000);
        for (int i = 3; i < game.ui.unitStats.length; i++) {
            game.ui.unitStats[i][0] = 0;
        }
        Emulator.waitUntil(() -> game.ui.state == 21, 10000);
    }

    /** A battle in the forest the party loses (its HP set to 0). */
    void loseBattle() throws Exception {
        choose(EXPLORE);
        Emulator.waitUntil(() -> game.ui.state == 20, 10000);
        game.ui.unitStats[HERO][0] = 0;
    }

    /** Results of a won battle with the bag overflowing and the hero at the level-40 cap. */
    void resultsAtCaps() throws Exception {
        game.ui.charValues[HERO][0] = 40;
        game.ui.panel.full = false;
        pages();
    }

    /** Turns the result pages until they end. */
    void pages() throws Exception {
        for (int page = 0; game.ui.state == 21; page++) {
            assertTrue("the result pages end", page < 10);
            emu.frames(12);
            emu.press(FIRE);
        }
    }

    /** Accepts the offer, buys in the menu, reads the answer, goes back and continues from the pause. */
    String buy() throws Exception {
        String text = ItemMenu.OFFERS[field(game.ui.panel, "offer")];
        emu.press(LEFT_SOFT);
        Emulator.waitUntil(() -> emu.current() instanceof MenuScreen, 5000);
        List menu = (List) emu.current();
        assertEquals(text, menu.getString(0));
        emu.press(SELECT);
        Emulator.waitUntil(() -> emu.current() == menu && !text.equals(menu.getString(0)), 5000);
        String answer = menu.getString(0);
        emu.press(SELECT);
        Emulator.waitUntil(() -> emu.current() == game && game.ui.state == 127, 5000);
        emu.press('0');
        return answer;
    }

    @Test
    public void eachOfferDeclinedReturnsWhereItWasWithNothingGranted() throws Exception {
        newGame();
        innOffer();
        emu.press(RIGHT_SOFT);
        backAtTheInn();
        assertEquals(0, game.ui.gold);
        emu.press(RIGHT_SOFT);
        winBattle();
        resultsAtCaps();
        offer(2);
        emu.press(RIGHT_SOFT);
        assertEquals("back on the results", 21, game.ui.state);
        assertEquals("on the page it left", 4, game.ui.hitResult);
        resultsAtCaps();
        offer(3);
        emu.press(RIGHT_SOFT);
        toField();
        assertEquals(0, game.ui.panel.sceneType);
        assertEquals(12, game.ui.bagSlots[0]);
        assertEquals(0, game.ui.bagSlots[1]);
        loseBattle();
        offer(4);
        emu.press(RIGHT_SOFT);
        Emulator.waitUntil(() -> game.ui.state == 22, 5000);
    }

    @Test
    public void acceptPostsThroughTheMenuAndBackResumesTheGame() throws Exception {
        newGame();
        innOffer();
        assertEquals("\u672a\u4ed8\u8d39", buy());
        assertEquals("offer=0&client=rpg-demo", RequestThread.postBody);
        backAtTheInn();
        assertEquals(0, game.ui.panel.sceneType);
        assertEquals(0, game.ui.gold);
    }

    @Test
    public void unpaidReviveEndsInGameOver() throws Exception {
        newGame();
        winBattle();
        pages();
        toField();
        loseBattle();
        offer(4);
        assertEquals("\u672a\u4ed8\u8d39", buy());
        Emulator.waitUntil(() -> game.ui.state == 22, 5000);
    }

    @Test
    public void paidAnswerGrantsEachOffer() throws Exception {
        // Only here: the stand-in on the same port answering paid.
        int port = billing.getAddress().getPort();
        billing.stop(0);
        billing = BillingServer.start(BillingServer.property(JAD, BillingServer.URL_KEY).replaceFirst(":\\d+/", ":" + port + "/"), PAID);
        newGame();
        innOffer();
        assertEquals("\u5df2\u4ed8\u8d39", buy());
        assertEquals(10000, game.ui.gold);
        emu.press(RIGHT_SOFT);
        winBattle();
        resultsAtCaps();
        offer(2);
        buy();
        assertEquals(21, game.ui.state);
        assertEquals("twelve more bag slots", 24, game.ui.bagSlots[0]);
        resultsAtCaps();
        offer(3);
        buy();
        assertEquals("the level cap lifted", 1, game.ui.bagSlots[1]);
        toField();
        loseBattle();
        offer(4);
        buy();
        Emulator.waitUntil(() -> game.ui.state == 21, 5000);
        assertTrue("revived", game.ui.unitStats[HERO][0] > 0);
    }

    @Test
    public void answerWithoutALengthIsReadToItsEnd() throws Exception {
        int port = billing.getAddress().getPort();
        billing.stop(0);
        billing = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        billing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0); // chunked, no Content-Length
            new DataOutputStream(exchange.getResponseBody()).writeUTF(BillingServer.UNPAID);
            exchange.close();
        });
        billing.start();
        newGame();
        innOffer();
        assertEquals("\u672a\u4ed8\u8d39", buy());
    }

    @Test
    public void serverDownShowsTheFailureAndBackResumes() throws Exception {
        billing.stop(0);
        billing = null;
        newGame();
        innOffer();
        assertEquals("\u8fde\u63a5\u5931\u8d25", buy());
        assertEquals(-20, game.ui.state);
        assertEquals(0, game.ui.gold);
    }
}
