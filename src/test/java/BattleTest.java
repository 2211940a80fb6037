/*
 * Plays the game in an emulator from the field scene into battles and checks the results, mostly
 * by reading private fields through reflection. Tests start a new game, take the travel row one
 * place on, and rig the random source so the monster count, rows, slots and the ambush roll come
 * out fixed; playUntil then steps frames and presses fire at commands, target choice, dialogue and
 * result pages. rig swaps GameUI's static random for a Random that serves queued values first. The
 * @After hook restores real randomness after each test. f, get and call reach private members of
 * BattleScreen and the panel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;

/** Battles from the field's 探索 and 挑战首领 rows, then the damage, hit, EXP and reward rules. */
public class BattleTest extends Player {
    /**
     * The same values as ItemMenu's private row actions, so they must change with those constants.
     */
    static final int TRAVEL_ON = 1, SAVE = 3, EXPLORE = 5, BOSS = 6;

    /** randomIndex draws these values first, then rest (real randomness while rest is -1). */
    static void rig(int rest, int... values) throws Exception {
        // Only nextInt() is overridden, so queued values reach the game only through that call.
        // They are used in order; after that every draw is rest, or a real random int while rest
        // is negative. rig(50) makes every draw 50, and rig(-1, 70) gives 70 once, then real
        // values.
        member(GameUI.class, "random").set(null, new Random() {
            int i;
            public int nextInt() {
                return i < values.length ? values[i++] : rest < 0 ? super.nextInt() : rest;
            }
        });
    }

    @After
    public void unrig() throws Exception {
        // Runs after every test, so a rigged sequence never carries into the next one.
        rig(-1);
    }

    static Field member(Class<?> owner, String name) throws Exception {
        // getDeclaredField finds only fields the class itself declares. get looks at
        // owner.getClass(), so the runtime class must declare the field.
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(Object owner, String name) throws Exception {
        return member(owner.getClass(), name).get(owner);
    }

    BattleScreen ui;

    @Override
    void toField() throws Exception {
        super.toField();
        ui = game.ui;
    }

    /** A BattleScreen number field; phase() is actionState, the battle's sub-state. */
    int f(String name) {
        try {
            return field(game.ui, name);
        } catch (Exception e) {
            // The checked exception is wrapped so that f can be used inside the BooleanSupplier
            // lambdas that until and playUntil take.
            throw new AssertionError(e);
        }
    }

    int phase() {
        return f("actionState");
    }

    void keys(int... codes) throws Exception {
        for (int k : codes) {
            emu.press(k);
        }
    }

    /** Calls a BattleScreen method by name, numbers passed as the parameter types ask. */
    int call(String name, Object... args) throws Exception {
        for (Method m : BattleScreen.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                for (int i = 0; i < args.length; i++) {
                    // Reflection does not narrow int to byte, so each Integer is turned into a
                    // Byte where the parameter is byte; other arguments pass unchanged. The first
                    // method with a matching name and argument count is used, so same-arity
                    // overloads would be ambiguous. A void method returns 0.
                    args[i] = m.getParameterTypes()[i] == byte.class ? (Object) ((Integer) args[i]).byteValue() : args[i];
                }
                m.setAccessible(true);
                Object r = m.invoke(game.ui, args);
                return r == null ? 0 : ((Number) r).intValue();
            }
        }
        throw new NoSuchMethodException(name);
    }

    void until(BooleanSupplier done) throws Exception {
        Emulator.waitUntil(done, 30000);
    }

    /** 探索 at 幽暗森林; the set-up draws count-1, row and slot-6 per monster, then the ambush roll. */
    void explore(int... setup) throws Exception {
        // The queued draws are used up by choosing the explore row; rig(-1) then lets the battle
        // itself roll freely.
        rig(-1, setup);
        choose(EXPLORE);
        rig(-1);
        toBattle();
    }

    /** Waits for state 20 and the end of the tick that entered it, which goes on to the opening alert. */
    void toBattle() throws Exception {
        until(() -> ui.state == 20);
        // One more frame lets the tick that entered state 20 finish before the test looks at the
        // battle.
        emu.frames(1);
    }

    void newExplore(int... setup) throws Exception {
        newGame();
        choose(TRAVEL_ON);
        explore(setup);
    }

    /** Plays on, confirming commands (攻击 on the remembered target), dialogues and result pages. */
    void playUntil(BooleanSupplier done) throws Exception {
        // A 60-second wall-clock budget; a battle that never reaches done fails the assertion
        // instead of hanging.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("the battle goes on", System.currentTimeMillis() < end);
            int p = ui.state == 20 ? phase() : 0;
            // Fire is pressed only when no alert is running. The phases are 2 (commands), 10
            // (target), -3 (a dialogue, only while category is above 0), or a result page once
            // animFrame reaches 10. p is 0 outside state 20, so the phase checks apply only in
            // battle; any other frame just advances.
            if (ui.alertTimer == 0 && (p == 2 || p == 10 || p == -3 && ui.category > 0 || ui.state == 21 && ui.animFrame >= 10)) {
                keys(FIRE);
            } else {
                emu.frames(1);
            }
        }
    }

    void toCommands() throws Exception {
        playUntil(() -> ui.state == 20 && phase() == 2);
    }

    void alert(String text) throws Exception {
        assertEquals(text, ui.message);
        until(() -> ui.alertTimer == 0);
    }

    @Test
    public void exploreStartsARandomBattleWithThePlacesMonsters() throws Exception {
        newGame();
        choose(TRAVEL_ON);
        rig(-1, 0, 0, 2, 5); // one monster, row 0 of mp1.d, slot 8; roll 5: the party surprises it
        choose(EXPLORE);
        assertEquals("stripes", 10, ui.state);
        toBattle();
        assertEquals(1, ui.monsterCount);
        assertEquals("青狼", ui.nameTexts[1][ui.actionScripts[ui.monsterIds[0]][11]].toString());
        assertEquals("偷袭怪物 成功！", ui.message);
    }

    @Test
    public void attackStrikesTheChosenMonsterAndKillsIt() throws Exception {
        newExplore(1, 0, 2, 1, 4, 15); // 青狼 at slot 8, 毒蛇 at slot 10; ambushed
        assertEquals("遭到怪物的 袭击！", ui.message);
        toCommands();
        // Row 0 is the attack command.
        assertEquals("攻击", 0, ui.hitResult);
        keys(FIRE);
        assertEquals(10, phase());
        // Which slot the target cursor starts on is not assumed. If it starts at 8, one DOWN
        // reaches 10; if it starts at 10, a second DOWN brings it back. Either way the strike goes
        // to slot 10, the unit at index 4 whose hpChanges and HP are checked below.
        int first = ui.actionData[3];
        keys(DOWN);
        assertEquals(first == 8 ? 10 : 8, ui.actionData[3]);
        if (first == 10) {
            keys(DOWN);
        }
        // With every draw at 50 the attack hits and is not critical.
        rig(50); // a hit, no critical
        keys(FIRE);
        until(() -> phase() == -2);
        rig(-1);
        assertEquals("-N (the ambushed hero is in slot 2)", 23, ui.hpChanges[4]);
        until(() -> phase() != -2);
        assertEquals(0, ui.unitStats[4][0]);
        toCommands();
        keys(FIRE, DOWN);
        // With slot 10 dead, DOWN no longer leaves slot 8.
        assertEquals("only the living", 8, ui.actionData[3]);
    }

    @Test
    public void skillGridCastsAndRefusesInWords() throws Exception {
        newExplore(0, 0, 2, 50);
        ui.raiseSkillLevel((byte) 1, (byte) 3); // 石勇 knows 铁壁, which needs a 铁甲丹
        short[][] effects = (short[][]) get(ui, "effects");
        toCommands();
        // Set only once the commands show, so the silence is in force when the skill row is
        // chosen; clearing it lets the cast go through.
        effects[1][5] = 120;
        keys(RIGHT, FIRE);
        alert("沉默中无法使用技能！");
        effects[1][5] = 0;
        keys(FIRE);
        assertEquals(3, phase());
        assertEquals("造成1.2倍物理伤害，有几率使敌人迟缓。", ui.detailLines[1].toString());
        ui.unitStats[1][1] = 3;
        keys(FIRE);
        alert("魔法值不足，无法施放该技能！");
        ui.unitStats[1][1] = 20;
        keys(DOWN, FIRE);
        alert("道具不足，无法施放该技能！");
        keys(UP, FIRE);
        assertEquals(10, phase());
        keys(FIRE);
        assertEquals("石勇使用了重击", ui.message);
        until(() -> phase() == -2);
        // 20 MP before the cast and 16 after: the skill cost 4.
        assertEquals(16, ui.unitStats[1][1]);
    }

    @Test
    public void itemHealsAndItsCountDrops() throws Exception {
        newExplore(0, 0, 2, 50);
        // Two of item 1 to heal with, and one of item 8, whose use is refused while nobody is
        // down.
        ui.addCount(0, 1, 2);
        ui.addCount(0, 8, 1);
        ui.unitStats[1][0] = 60;
        toCommands();
        keys(RIGHT, RIGHT, FIRE);
        assertEquals(4, phase());
        assertEquals("恢复一名同伴50点生命。", ui.detailLines[1].toString());
        keys(DOWN, FIRE);
        alert("没有需要复活的对象。");
        keys(UP, FIRE);
        assertEquals("an ally", 12, phase());
        keys(FIRE);
        until(() -> phase() == -2);
        // A negative hpChanges entry is the heal shown as a gain. HP goes from 60 to 110, and the
        // item count drops from 2 to 1.
        assertEquals("+50", -50, ui.hpChanges[1]);
        until(() -> phase() != -2);
        assertEquals(110, ui.unitStats[1][0]);
        assertEquals(1, ui.getCount(0, 1));
    }

    @Test
    public void escapeFailsOrSucceedsInARandomBattle() throws Exception {
        newExplore(0, 0, 2, 50);
        toCommands();
        keys(LEFT);
        // LEFT from attack wraps to row 3, the escape command.
        assertEquals(3, ui.hitResult);
        // A first draw of 70 makes the escape fail and a draw of 10 makes it succeed; a fled
        // battle pays rewardGold 0.
        rig(-1, 70);
        keys(FIRE);
        until(() -> phase() == -2);
        assertEquals("失败", -4, ui.hpChanges[1]);
        toCommands();
        keys(LEFT);
        rig(-1, 10);
        keys(FIRE);
        until(() -> ui.state == 21 && ui.animFrame > 0);
        assertEquals("战斗失败", 0, f("rewardGold"));
    }

    @Test
    public void monsterActsByItsScriptRow() throws Exception {
        newGame();
        choose(TRAVEL_ON);
        rig(63, 0, 1, 3, 50); // 毒蛇 alone at slot 9; then every draw is 63: its 毒咒 (step 14), a hit
        choose(EXPLORE);
        until(() -> ui.state == 20 && phase() == -3);
        assertEquals("毒蛇使用了毒咒", ui.message);
        // The teal of the status icon is absent before the poison and drawn two frames after it
        // lands.
        assertFalse(teal());
        until(() -> phase() == -2);
        assertEquals(2, ui.hpChanges[1]);
        until(() -> phase() == 0);
        assertTrue("poisoned", ((short[][]) get(ui, "effects"))[1][2] > 0);
        emu.frames(2);
        assertTrue("its icon", teal());
    }

    boolean teal() throws Exception { // the colour of ico/buff.png
        return java.util.Arrays.stream(emu.screen()).anyMatch(p -> (p & 0xffffff) == 0x00c8c8);
    }

    @Test
    public void bossBattleTalksCannotBeFledAndIsGoneOnceBeaten() throws Exception {
        newGame();
        choose(TRAVEL_ON);
        choose(BOSS);
        until(() -> ui.state == 20 && phase() == -3);
        assertEquals("石勇", ui.message);
        assertTrue(ui.panel.textLines[0].toString().startsWith("这就是森林"));
        keys(FIRE);
        assertNull("closed", ui.panel.textLines);
        toCommands();
        keys(LEFT, FIRE);
        assertEquals("无法逃跑", ui.message);
        until(() -> ui.alertTimer < 0 && f("slideOffset") == 0);
        keys(FIRE);
        assertEquals(0, ui.alertTimer);
        keys(RIGHT); // back to 攻击
        // Index 4 is attack (26 in the damage test). At 1 the boss survives long enough to speak
        // at low HP; 200 at 903 ends the fight.
        ui.unitStats[1][4] = 1;
        ui.unitStats[3][0] = 30; // 狼王 below 40 %: he speaks on his turn
        playUntil(() -> phase() == -3 && "狼王".equals(ui.message));
        assertTrue(ui.panel.textLines[0].toString().startsWith("嗷呜"));
        assertEquals("no portrait", -1, ui.panel.portraitShown);
        ui.unitStats[1][4] = 200;
        playUntil(() -> ui.state == -10);
        assertFalse(rows().contains("挑战首领"));
        // The save stores the beaten-boss bits in record bytes 1 and 2 (ItemMenu.save), and init
        // reads them back. So after a relaunch and a load, the boss row must still be missing at
        // place 1.
        choose(SAVE);
        emu = Emulator.relaunch(RPGMIDlet.class);
        game = (GameScreen) emu.current();
        until(() -> game.state == 1);
        // The right soft key opens state 11 and '0' moves to state 60, where two fires continue
        // into the load preview.
        keys(RIGHT_SOFT);
        until(() -> game.state == 11);
        keys('0');
        until(() -> game.state == 60);
        keys(FIRE, FIRE); // 继续, the load preview
        toField();
        assertEquals(1, ui.panel.index);
        assertFalse(rows().contains("挑战首领"));
    }

    String rows() throws Exception {
        // rows is the panel's private row list; Arrays.toString joins the texts of its
        // StringBuffers.
        return java.util.Arrays.toString((Object[]) get(ui.panel, "rows"));
    }

    @Test
    public void victoryGivesExpLevelUpPageAndRewards() throws Exception {
        newExplore(0, 0, 2, 50);
        ui.charValues[1][0] = 2;
        // Level 2 with 50 EXP against a threshold of 54. A gain of 7 levels up and leaves 50 + 7 -
        // 54 = 3.
        ui.experience[1][0] = 50; // 4 short of level 3
        ui.unitStats[3][0] = 1;
        playUntil(() -> ui.state == 21 && ui.animFrame >= 10);
        assertEquals("战斗胜利", 61, f("rewardGold"));
        assertEquals(0, ui.hitResult);
        assertEquals("50 + 7 - 54", 3, ui.experience[1][0]);
        keys(FIRE);
        assertEquals("石勇's page, not 林雪's", 2, ui.hitResult);
        assertEquals(3, ui.charValues[1][0]);
        assertEquals("生命", ui.messageLines[0].toString());
        assertEquals("+9", 9, ui.panel.statBonus[0]);
        assertEquals(159, ui.unitStats[1][2]);
        assertEquals("学会铁壁", 1, ui.skillLists[1][7]);
        keys(FIRE);
        assertEquals(4, ui.hitResult);
        assertEquals(1, ui.getCount(1, ui.actionData[0]));
        until(() -> ui.loadStep == -1);
        keys(FIRE);
        until(() -> ui.state == -10);
        assertEquals(261, ui.gold);
    }

    /** The hero at 1 HP against a tough 青狼 that strikes first: game over. */
    void wipe() throws Exception {
        // A setup roll of 15 lets the monster strike first, as in the ambushed explore above. 999
        // HP keeps it alive while the hero at 1 HP falls, reaching state 22.
        explore(0, 0, 2, 15);
        ui.unitStats[1][0] = 1;
        ui.unitStats[3][0] = 999;
        playUntil(() -> ui.state == 22);
    }

    @Test
    public void gameOverContinuesFromTheSaveOrAnewAndLeavesToTheTitle() throws Exception {
        newGame();
        choose(TRAVEL_ON);
        wipe();
        assertEquals("游戏结束", ui.messageLines[0].toString());
        keys(DOWN);
        assertEquals("fading", 1, ui.hitResult);
        until(() -> f("fadeLevel") > 120);
        keys(DOWN);
        assertEquals("离开游戏", 2, ui.hitResult);
        // These keys start a new game, checked by the party being back at place 0.
        keys(DOWN, FIRE);
        toField();
        assertEquals("new game", 0, ui.panel.index);
        choose(TRAVEL_ON);
        ui.gold = 345;
        choose(SAVE);
        ui.gold = 999;
        // The save holds 345 gold at place 1. After the next wipe, a single fire continues from
        // the save and the 999 set after saving is gone.
        wipe();
        until(() -> f("fadeLevel") > 120);
        keys(FIRE);
        toField();
        assertEquals(1, ui.panel.index);
        assertEquals("the save", 345, ui.gold);
        wipe();
        until(() -> f("fadeLevel") > 120);
        // The last DOWN, FIRE leads out to the title screen, state 11.
        keys(DOWN, FIRE);
        until(() -> game.state == 11);
    }

    @Test
    public void damageHitExpAndRewardRules() throws Exception {
        newExplore(0, 0, 2, 50); // 石勇 (atk 26, luck 6, odd slot 3) and a level-1 青狼 (atk 10, def 4)
        toCommands();
        assertEquals("the weakest hero, here the only one", 1, call("pickLowestHp"));
        rig(50);
        assertEquals("26*796/800 +10% -2", 25, call("calculateSkillDamage", 1, 3, 0, 0));
        assertEquals("重击 x1.2", 31, call("calculateSkillDamage", 1, 3, 1, 0));
        assertEquals("10*786/800 -2", 7, call("calculateSkillDamage", 3, 1, 0, 0));
        rig(0);
        assertEquals("critical x1.5", 40, call("calculateSkillDamage", 1, 3, 0, 0));
        // The attacker's hit chance is 95 %, so a draw of 96 misses (hpChanges -1). Against the
        // hero with luck 6 the chance is 94 %, so 95 misses and 94 hits for 7, the 10*786/800 -2
        // value above.
        rig(96);
        call("applySkill", 1, 3, 0, 0);
        assertEquals("95 % hit: 未命中", -1, ui.hpChanges[3]);
        rig(95);
        call("applySkill", 3, 1, 0, 0);
        assertEquals("luck 6: 94 %", -1, ui.hpChanges[1]);
        rig(94);
        call("applySkill", 3, 1, 0, 0);
        assertEquals(7, ui.hpChanges[1]);
        assertEquals("(1+9)*(4-1+1)/4", 10, call("calcExpGain", 1, 1));
        assertEquals("at least 1", 1, call("calcExpGain", 1, 5));
        ui.setFlag((byte) 1, (byte) 35, true);
        assertEquals("passive 35", 20, call("calcExpGain", 1, 1));
        assertEquals(302, BattleScreen.calcExpForLevel(12));
        ui.unitStats[1][4] = 0;
        assertEquals("never below 1", 1, call("calculateSkillDamage", 1, 3, 0, 0));
        rig(-1);
        ui.unitStats[1][4] = 26;
        for (int gem = 1; gem <= 12; gem++) {
            // The ids skip every multiple of 4. Gem 4 becomes id 5, and gem 12 becomes 12 + 11/3 =
            // 15; this is what the label means by none of grade 0.
            ui.addCount(1, gem + (gem - 1) / 3, 1); // a full bag of gems, none of grade 0
        }
        ui.unitStats[3][0] = 1;
        playUntil(() -> ui.state == 21 && ui.animFrame >= 10);
        // Gem 12 is not kept because the bag is full, so its count stays 0 and the full-bag
        // message shows. The potion still arrives, since item 1 goes to kind 0.
        rig(-1, 3, 2); // gem 12 drops, and the wolf's 小药水 (the 5 % roll)
        keys(FIRE);
        assertEquals(4, ui.hitResult);
        assertEquals("(1+6)*3+40", 261, ui.gold);
        assertEquals(1, ui.getCount(0, 1));
        assertEquals(0, ui.getCount(1, 12));
        assertEquals("背包已满，道具消失。", ui.message);
    }
}
