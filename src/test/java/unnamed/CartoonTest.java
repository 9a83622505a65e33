package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Cartoons by their triggers, the quest steps and their rewards, the ending. */
public class CartoonTest {
    private static final String GC = "unnamed.GameCanvas";
    private Emulator emu;
    private Object hero;

    /** New game, through the intro and the quest dialog, east to the harbour (map 2) and its arrival cartoon. */
    @Before
    public void toTheHarbour() {
        emu = Emulator.newGame();
        // The lead hero, whose x and y the walks watch.
        hero = emu.at(emu.get(GC, "heroes"), 0);
        assertTrue(emu.walk(Emulator.DOWN, "y", v -> v >= 200));
        // The walk ends on the map change, not at a coordinate.
        assertTrue(emu.walk(Emulator.RIGHT, "x", v -> emu.call("unnamed.MapRenderer", "getMapId").equals(2)));
        // cartoon 4 plays on arrival: the stranger's two pages, then the hero's own (kind 2) dialog
        assertTrue(emu.waitState(11));
        assertEquals(4, emu.getInt("unnamed.CartoonPlayer", "cartoonIndex"));
        emu.press(Emulator.FIRE, Emulator.FIRE);
        assertTrue(emu.waitState(11));
        emu.press(Emulator.FIRE);
        assertTrue(emu.waitState(0));
        assertEquals("the stranger (a cartoon actor) is gone", Boolean.FALSE, emu.field(npc(1), "alive"));
    }

    @After
    public void tearDown() {
        emu.stop();
    }

    private Object npc(int i) {
        return emu.at(emu.get(GC, "npcs"), 0, i);
    }

    @Test
    public void talkingToTheMerchantPlaysHisCartoonAndFinishesTheQuestStep() {
        assertEquals(0, emu.getInt("unnamed.Player2", "gold"));
        // the merchant (NPC 2) stands at (234, 160): come from below
        assertTrue(emu.walk(Emulator.LEFT, "x", v -> v <= 234));
        emu.walk(Emulator.UP, "y", v -> v <= 176);
        emu.press(Emulator.FIRE);
        assertTrue("the talk starts cartoon 2", emu.waitState(11));
        assertEquals(2, emu.getInt("unnamed.CartoonPlayer", "cartoonIndex"));
        assertEquals("the hero walked to his start spot", 200, emu.field(hero, "y"));
        emu.press(Emulator.FIRE, Emulator.FIRE);
        assertTrue("gold reward tip", emu.waitState(15));
        assertEquals("\u83b7\u5f97  300\u91d1\u5e01", emu.get(GC, "tipTitle"));
        assertEquals(300, emu.getInt("unnamed.Player2", "gold"));
        assertEquals("the merchant walked up, then was teleported", 149, emu.field(npc(0), "y"));
        emu.press(Emulator.FIRE);
        // Each tip appears only after the previous one is dismissed, so the title is polled rather
        // than read once.
        assertTrue(Emulator.waitUntil(() -> "\u83b7\u5f97 1000\u7ecf\u9a8c".equals(emu.get(GC, "tipTitle")), 3000));
        assertTrue("exp raises the level", (Integer) emu.field(emu.at(emu.get(GC, "party"), 0), "level") > 1);
        emu.press(Emulator.FIRE);
        assertTrue(Emulator.waitUntil(() -> "\u83b7\u5f97 \u65c5\u4eba\u62ab\u98ce1\u4e2a".equals(emu.get(GC, "tipTitle")), 3000));
        assertEquals("the item is in the bag", 11, emu.at(emu.get("unnamed.Player2", "entries"), 0, 0));
        emu.press(Emulator.FIRE);
        assertTrue("the goto skips to the story page", emu.waitState(20));
        emu.press(Emulator.FIRE, Emulator.FIRE);
        assertTrue(emu.waitState(15));
        emu.press(Emulator.FIRE);
        // end action 0, then quest step 0 ends (its end cartoon is 2): 1000 gold and step 1's dialog
        assertTrue("next quest step's dialog", emu.waitState(6));
        // The step is set as a byte, so the comparison goes through intValue.
        assertEquals(1, ((Number) emu.call("unnamed.TaskFlow", "getCurrentStep")).intValue());
        assertEquals(1300, emu.getInt("unnamed.Player2", "gold"));
        assertEquals("\u83b7\u5f97  1000\u91d1\u5e01", emu.get(GC, "tipTitle"));
        emu.press(Emulator.FIRE);
        assertTrue(emu.waitState(0));
        assertEquals(Boolean.FALSE, emu.get("unnamed.CartoonPlayer", "playing"));
    }

    @Test
    public void aDoorWithACartoonPlaysItInsteadOfOpening() {
        // door 2 back to the village has cartoon 5 while quest step 0 runs
        emu.walk(Emulator.RIGHT, "x", v -> emu.getInt(GC, "gameState") == 10);
        assertTrue(emu.waitState(11));
        assertEquals(5, emu.getInt("unnamed.CartoonPlayer", "cartoonIndex"));
        emu.press(Emulator.FIRE);
        assertTrue(emu.waitState(0));
        assertEquals(2, emu.call("unnamed.MapRenderer", "getMapId"));
        assertEquals("the hero stands at the cartoon's spot, off the door", 404, emu.field(hero, "x"));
    }

    @Test
    public void aCartoonThatIsNotTheStepsStartLeavesTheStepUnstartedAndOpensNoQuestDialog() {
        byte[] states = (byte[]) emu.get("unnamed.TaskFlow", "stepStates");
        // Changed in place, because the array is the live one that update reads.
        states[0] = 0; // quest step 0 not started (its start is cartoon 0) when cartoon 4 ends
        // Runs on the event thread so the update does not race the game loop.
        emu.onEventThread(() -> emu.call("unnamed.TaskFlow", "update"));
        // The step stays unstarted, and no quest dialog (state 6) opens.
        assertEquals(0, states[0]);
        assertEquals(0, emu.getInt(GC, "gameState"));
    }

    @Test
    public void theLastStepsAreaCartoonLeadsThroughItsBattleAndSceneChangeToTheGoldenCityAndTheEnding() {
        // quest step 17 running with three heroes, the golden city's first cartoons (19, 20) seen, the party in
        // the sea temple (map 29): as a save of that time restores it
        runStep(17);
        byte[] played = (byte[]) emu.get("unnamed.CartoonPlayer", "playedFlags");
        // Marked as played so these cartoons do not fire again on arrival at the golden city.
        played[19] = 1;
        played[20] = 1;
        placeParty(3, 29, 192, 280);
        // the temple's north (64..320, 0..80) is cartoon 48's area; its end action is a battle
        emu.walk(Emulator.UP, "y", v -> emu.getInt(GC, "gameState") == 10);
        assertTrue(emu.waitState(11));
        assertEquals(48, emu.getInt("unnamed.CartoonPlayer", "cartoonIndex"));
        emu.press(Emulator.FIRE);
        emu.winBattle();
        // after the battle cartoon 49, whose scene change takes the party to map 30, where cartoon 50 ends step 17
        assertTrue(emu.waitState(11));
        assertEquals(49, emu.getInt("unnamed.CartoonPlayer", "cartoonIndex"));
        emu.press(Emulator.FIRE);
        assertTrue(emu.waitState(11));
        assertEquals(50, emu.getInt("unnamed.CartoonPlayer", "cartoonIndex"));
        assertEquals(30, emu.call("unnamed.MapRenderer", "getMapId"));
        emu.press(Emulator.FIRE);
        assertTrue("step 18 opens its dialog", emu.waitState(6));
        assertEquals(18, ((Number) emu.call("unnamed.TaskFlow", "getCurrentStep")).intValue());
        emu.press(Emulator.FIRE);
        // north to the golden city: step 18's cartoon 51 and its battle, then 52 and end action 5, the ending
        emu.walk(Emulator.UP, "y", v -> emu.getInt(GC, "gameState") == 10);
        assertTrue(emu.waitState(11));
        assertEquals(51, emu.getInt("unnamed.CartoonPlayer", "cartoonIndex"));
        emu.press(Emulator.FIRE);
        assertTrue(emu.inFight());
        // The cartoon's battle uses the scripted enemy, not a random one.
        assertEquals("the golden city's boss", 13, emu.getInt(GC, "scriptedEnemyId"));
        emu.winBattle();
        assertTrue(emu.waitState(11));
        assertEquals(52, emu.getInt("unnamed.CartoonPlayer", "cartoonIndex"));
        emu.press(Emulator.FIRE);
        assertTrue("end action 5: the ending", emu.waitState(4));
        assertTrue(Emulator.waitUntil(() -> emu.get(GC, "endingLines") != null, 3000));
        // The ending scrolls slowly, so this waits up to 30 s.
        assertTrue("the ending scrolls back to the title", Emulator.waitUntil(() -> emu.getInt(GC, "topState") == 3, 30000));
    }

    @Test
    public void theCaveQuestCountsBeatenMapEnemiesAndKeepsThemGone() {
        // quest step 7 running with three heroes in the valley village (map 10), as a save of that time restores it
        runStep(7);
        ((byte[]) emu.get("unnamed.CartoonPlayer", "playedFlags"))[17] = 1; // arrival cartoon
        placeParty(3, 10, 240, 216);
        // the village's south (252..370, 300..368) is cartoon 18's area: it ends step 7, step 8 counts 21 cave enemies
        emu.walk(Emulator.RIGHT, "x", v -> v >= 300);
        emu.walk(Emulator.DOWN, "y", v -> emu.getInt(GC, "gameState") == 10);
        assertTrue(emu.waitState(11));
        assertEquals(18, emu.getInt("unnamed.CartoonPlayer", "cartoonIndex"));
        emu.press(Emulator.FIRE);
        assertTrue(emu.waitState(6));
        emu.press(Emulator.FIRE);
        assertEquals(8, ((Number) emu.call("unnamed.TaskFlow", "getCurrentStep")).intValue());
        // Back up out of the area before heading west to the cave (map 11).
        emu.walk(Emulator.UP, "y", v -> v <= 216);
        assertTrue(emu.walk(Emulator.LEFT, "x", v -> emu.call("unnamed.MapRenderer", "getMapId").equals(11)));
        // the first cave: an enemy (at 240, 160) that touches the party opens a battle, and the win counts
        emu.walk(Emulator.UP, "y", v -> v <= 160);
        // topState 5 is the battle the touching enemy opens.
        assertTrue(emu.walk(Emulator.LEFT, "x", v -> emu.getInt(GC, "topState") == 5));
        emu.winBattle();
        assertEquals(1, emu.getInt("unnamed.TaskFlow", "progress"));
        // out to the village and back (more enemies may be beaten on the way): the beaten ones stay gone
        walkTo(Emulator.RIGHT, 10);
        walkTo(Emulator.LEFT, 11);
        // Wins on the way add to progress, so the count is read after the round trip.
        int beaten = emu.getInt("unnamed.TaskFlow", "progress");
        Object records = emu.get("unnamed.TaskFlow", "progressRecords");
        Object enemies = emu.at(emu.get(GC, "npcs"), 1);
        int alive = 0;
        for (int i = 0; i < 7; ++i) {
            alive += Boolean.TRUE.equals(emu.field(emu.at(enemies, i), "alive")) ? 1 : 0;
        }
        // Map 11's group holds 7 enemies. With 2 beaten, 5 remain alive.
        assertEquals(7 - beaten, alive);
        for (int i = 0; i < beaten; ++i) {
            // Each record is map id and enemy index, here always map 11.
            assertEquals(11, emu.at(records, i, 0));
            assertEquals(Boolean.FALSE, emu.field(emu.at(enemies, (Integer) emu.at(records, i, 1)), "alive"));
        }
    }

    /** Quest steps before step done, step running, as a save of that time restores them. */
    private void runStep(int step) {
        byte[] states = (byte[]) emu.get("unnamed.TaskFlow", "stepStates");
        for (int i = 0; i < step; ++i) {
            // 2 means done, 1 means running.
            states[i] = 2;
        }
        states[step] = 1;
        emu.call("unnamed.TaskFlow", "setCurrentStep", (byte) step);
    }

    /**
     * The party of heroes on map at x, y, as a loaded save puts it; till changeState has loaded the map, the game
     * loop stands still (as while loading) and races none of this.
     */
    private void placeParty(int heroCount, int map, int x, int y) {
        // While loading is set, the game loop does not step, so the fields below change unseen.
        emu.set("unnamed.ResourceLoader", "loading", true);
        Emulator.sleep(200); // a frame under way ends
        emu.call(GC, "setPartySize", heroCount);
        emu.setField(hero, "x", x);
        emu.setField(hero, "y", y);
        emu.call("unnamed.Player2", "resetTrail");
        emu.call("unnamed.MapRenderer", "setMapId", map);
        // State 4 loads the map set above. State 0 means it is running.
        emu.call(GC, "changeState", 4);
        assertTrue(emu.waitState(0));
    }

    /** Walks until the map changes to map, winning the battles on the way. */
    private void walkTo(int key, int map) {
        // A walk cut short by a battle, or ending in one, wins it and walks on. Only a plain
        // arrival leaves the loop.
        while (!emu.walk(key, "x", v -> emu.call("unnamed.MapRenderer", "getMapId").equals(map) || emu.getInt(GC, "topState") == 5)
                || emu.getInt(GC, "topState") == 5) {
            emu.winBattle();
        }
        // State 1 follows the map change.
        assertTrue(emu.waitState(1));
    }

    @Test
    public void anAreaCartoonChangesTheSceneAndTheNextStepsCartoonJoinsAHero() {
        // quest step 3 running, as a save of that time restores it; door 2 then leads back to the village
        runStep(3);
        // Step 3's door leads back to map 1, the village.
        assertTrue(emu.walk(Emulator.RIGHT, "x", v -> emu.call("unnamed.MapRenderer", "getMapId").equals(1)));
        assertTrue(emu.waitState(0));
        // the north of the village (193..283, 0..141) is cartoon 10's area
        emu.walk(Emulator.LEFT, "x", v -> v <= 240);
        emu.walk(Emulator.UP, "y", v -> emu.getInt(GC, "gameState") == 10);
        assertTrue(emu.waitState(11));
        assertEquals(10, emu.getInt("unnamed.CartoonPlayer", "cartoonIndex"));
        emu.press(Emulator.FIRE);
        // end action 2: map 2, the hero where cartoon 11's row puts him; step 4 opens its dialog
        assertTrue(emu.waitState(6));
        assertEquals(2, emu.call("unnamed.MapRenderer", "getMapId"));
        assertEquals(4, ((Number) emu.call("unnamed.TaskFlow", "getCurrentStep")).intValue());
        assertTrue("step 4's text", ((String[]) emu.get(GC, "dialogLines"))[0].indexOf("\u540c\u4f34") > 0);
        emu.press(Emulator.FIRE);
        assertTrue("cartoon 11 plays on the map in step 4", emu.waitState(11));
        assertEquals(11, emu.getInt("unnamed.CartoonPlayer", "cartoonIndex"));
        // Cartoon 11 added the hero while it played.
        assertEquals("the second hero joined", 2, emu.getInt(GC, "partySize"));
        emu.press(Emulator.FIRE);
        assertTrue("cartoon 11 ends step 4, step 5 opens", emu.waitState(6));
        assertEquals(5, ((Number) emu.call("unnamed.TaskFlow", "getCurrentStep")).intValue());
    }
}
