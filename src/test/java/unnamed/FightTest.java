/*
 * Drives battles through Emulator only: each test starts a fresh new game on map 1 and stops the
 * emulator afterwards, so no state carries over between tests. A battle starts in one of two ways:
 * the hero walks into a field enemy, or the test writes the encounter statics on GameCanvas and
 * starts effect 25 through Effect.setup. The tests then watch topState, fightState and menuHero,
 * and check rewards on Player2, the enemies and the tip title. Fields are read and written by
 * reflection on the running game's classes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A map enemy opens a battle; attacks win it with exp and gold; skills cost MP or are refused; losing fades out. */
public class FightTest {
    private static final String GC = "unnamed.GameCanvas";
    private Emulator emu;
    private Object soldier;

    @Before
    public void newGame() {
        emu = Emulator.newGame();
        // The party's first member is taken once per test; later tests change its hp, attack or mp
        // before the fight and read level, mp and status afterwards.
        soldier = emu.at(emu.get(GC, "party"), 0);
    }

    @After
    public void tearDown() {
        emu.stop();
    }

    /** The encounter as the map hands it over: enemy data, then effect 25, whose end starts the battle. */
    private void encounter(int enemyCount) {
        // The int autoboxes to Integer, which suits an int field; a byte field would need a Byte
        // here.
        emu.set(GC, "encounterSize", enemyCount);
        emu.set(GC, "encounterGroup", 51);
        // Emulator.invoke finds setup by name and by arguments: the three ints box to Integer and
        // fit int parameters.
        emu.call("unnamed.Effect", "setup", emu.get(GC, "encounterEffect"), 25, 200, 200);
        assertTrue(emu.inFight());
    }

    private boolean menuOpen() {
        // attackUntilOver treats menuHero >= 0 as an open command menu, so 0 here means the first
        // hero's menu is waiting for input.
        return Emulator.waitUntil(() -> emu.getInt(GC, "menuHero") == 0, 10000);
    }

    @Test
    public void touchingTheFieldEnemyOpensABattleThatAttacksWinBackToTheMap() {
        Object hero = emu.at(emu.get(GC, "heroes"), 0);
        emu.keyDown(Emulator.LEFT);
        assertTrue(Emulator.waitUntil(() -> (Integer) emu.field(hero, "x") <= 194, 10000));
        emu.keyUp(Emulator.LEFT);
        emu.keyDown(Emulator.DOWN);
        assertTrue(Emulator.waitUntil(() -> emu.call("unnamed.MapRenderer", "getMapId").equals(3), 10000));
        emu.keyUp(Emulator.DOWN);
        assertTrue(emu.waitState(1));
        // The enemy object is kept so its alive flag can be checked again after the return to the
        // map.
        Object enemy = emu.at(emu.get(GC, "npcs"), 1, 0);
        emu.keyDown(Emulator.RIGHT);
        assertTrue("the hero runs into the field enemy", Emulator.waitUntil(() -> !(Boolean) emu.field(enemy, "alive"), 10000));
        emu.keyUp(Emulator.RIGHT);
        assertTrue("effect 25, then the battle", emu.inFight());
        int count = emu.length(emu.get(GC, "enemies"));
        // The battle's enemy array must be as long as the encounter size the map chose.
        assertEquals(emu.getInt(GC, "encounterSize"), count);
        emu.attackUntilOver();
        assertTrue("won, back on the field with the reward tip", emu.waitState(16));
        assertEquals(4, emu.getInt(GC, "topState"));
        // Gold is expected to come only from this battle, at 25 per enemy: two enemies give 50.
        assertEquals(count * 25, emu.getInt("unnamed.Player2", "gold"));
        assertTrue("level 1 needs 15 exp, each enemy gives 18 or more", (Integer) emu.field(soldier, "level") > 1);
        emu.press(Emulator.FIRE);
        assertTrue(emu.waitState(1));
        assertFalse("the beaten enemy stays gone", (Boolean) emu.field(enemy, "alive"));
    }

    @Test
    public void aSkillSpendsItsMpAndIsRefusedWithoutEnough() {
        encounter(1);
        assertTrue(menuOpen());
        emu.press(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE, Emulator.FIRE); // skill 2: 50 MP, the hero has 40
        // The refused skill leaves the same hero's menu open in fightState 11 with its MP
        // untouched.
        assertEquals(11, emu.getInt(GC, "fightState"));
        assertEquals(0, emu.getInt(GC, "menuHero"));
        assertEquals(40, emu.field(soldier, "mp"));
        emu.press(Emulator.FIRE); // the "not enough" note closes
        emu.press(Emulator.UP, Emulator.FIRE, Emulator.FIRE); // skill 1: 30 MP
        // The field holds a Byte, so the expected value is cast; an int 11 would box to Integer
        // and never equal it.
        assertEquals((byte) 11, emu.field(soldier, "status"));
        // 40 - 30 = 10, but the MP drops only once the skill resolves, so it is polled.
        assertTrue(Emulator.waitUntil(() -> (Integer) emu.field(soldier, "mp") == 10, 5000));
    }

    @Test
    public void losingFadesOutToTheTitle() {
        // With 1 HP the soldier falls to the three enemies, so the loop ends with a loss rather
        // than a win.
        emu.setField(soldier, "hp", 1);
        encounter(3);
        emu.attackUntilOver();
        assertEquals(7, emu.getInt(GC, "fightState"));
        assertTrue(Emulator.waitUntil(() -> emu.getInt(GC, "topState") == 3, 5000));
    }

    @Test
    public void twoBossesGiveTheRewardOfBoth() {
        // 500 attack lets plain attacks beat both bosses.
        emu.setField(soldier, "attack", 500);
        emu.set(GC, "scriptedEnemyCount", 2); // a scripted battle: two of boss 13
        emu.set(GC, "scriptedEnemyId", 13);
        emu.call("unnamed.Effect", "setup", emu.get(GC, "encounterEffect"), 25, 200, 200);
        assertTrue(emu.inFight());
        int exp = 0;
        for (int i = 0; i < 2; i++) {
            int level = (Integer) emu.field(emu.at(emu.get(GC, "enemies"), i), "level");
            // Expected exp is the sum of level squared times 6: two level-10 bosses would give 600
            // + 600 = 1200.
            exp += level * level * 6;
        }
        emu.attackUntilOver();
        assertTrue(emu.waitState(16));
        // The actual title is the failure message, so a wrong reward shows its text.
        assertTrue((String) emu.get(GC, "tipTitle"), ((String) emu.get(GC, "tipTitle")).startsWith("\u83b7\u5f97 " + exp + "\u7ecf\u9a8c"));
    }

    /** Presses OK until the cartoon's dialog (gameState 11) is closed. */
    private void readDialog() {
        // Each FIRE turns a page; the 200 ms pause lets the next page or the closing take effect
        // before gameState is read again.
        while (emu.getInt(GC, "gameState") == 11) {
            emu.press(Emulator.FIRE);
            Emulator.sleep(200);
        }
    }

    @Test
    public void theGoldenCitysCartoonBattleIsFollowedByItsCartoonAndTheRetreatToTheVillage() {
        assertTrue(emu.walk(Emulator.LEFT, "x", v -> v <= 194));
        assertTrue(emu.walk(Emulator.DOWN, "y", v -> emu.call("unnamed.MapRenderer", "getMapId").equals(3)));
        assertTrue(emu.waitState(1));
        for (int i = 0; i < 2; i++) {
            emu.setField(emu.at(emu.get(GC, "npcs"), 1, i), "alive", false); // the field's enemies were beaten
        }
        // With both field enemies gone, walking right reaches map 32 without a battle.
        assertTrue(emu.walk(Emulator.RIGHT, "x", v -> emu.call("unnamed.MapRenderer", "getMapId").equals(32)));
        assertTrue("cartoon 19 plays on arrival", emu.waitState(11));
        readDialog();
        assertTrue("its end action starts a battle", emu.inFight());
        assertEquals(13, emu.getInt(GC, "scriptedEnemyId"));
        assertEquals(1, emu.length(emu.get(GC, "enemies")));
        emu.winBattle();
        assertTrue("the after-battle cartoon 20", emu.waitState(11));
        assertEquals(20, emu.getInt("unnamed.CartoonPlayer", "cartoonIndex"));
        readDialog();
        assertTrue("changeState(9): the party is back in the village and the game goes on", emu.waitState(0));
        assertEquals(1, emu.call("unnamed.MapRenderer", "getMapId"));
        assertEquals(234, emu.field(emu.at(emu.get(GC, "heroes"), 0), "x"));
    }
}
