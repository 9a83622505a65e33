/*
 * Drives a running game through an Emulator with key presses and reads or overwrites its static
 * fields and object fields by class name and field name to check the shops, the equipment and item
 * tabs of the in-game menu, and the save slots. Each test gets a fresh game from newGame and stops
 * the emulator afterwards. The helpers read the map sprite of the first hero (leader) apart from
 * its stats in the party (hero), and they press fixed key sequences whose counts match the menu
 * layouts the assertions expect.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The in-game menu, the shops and the save slots, played with the keys. */
public class MenuTest {
    private static final String GC = "unnamed.GameCanvas";
    private static final String GMS = "unnamed.GameMenuScreen";
    /**
     * Recreated for every test by newGame and stopped by tearDown, so no state carries between
     * tests.
     */
    private Emulator emu;

    @Before
    public void newGame() {
        emu = Emulator.newGame();
    }

    @After
    public void tearDown() {
        emu.stop();
    }

    private Object leader() {
        // Element 0 of the canvas's heroes array is the sprite whose x, y and facing the tests
        // move on the map.
        return emu.at(emu.get(GC, "heroes"), 0);
    }

    private Object hero() {
        // Element 0 of party holds the stats (hp, attack, defense, speed) that items and equipment
        // change.
        return emu.at(emu.get(GC, "party"), 0);
    }

    private int gold() {
        return emu.getInt("unnamed.Player2", "gold");
    }

    /** Puts the leader 22 px above the thing at (x, y), facing down (0 faces up), and presses OK. */
    private void faceAndPressOk(int x, int y, int facing) {
        emu.setField(leader(), "x", x);
        // Facing 0 puts the leader 22 px below the target and any other value 22 px above it.
        emu.setField(leader(), "y", facing == 0 ? y + 22 : y - 22);
        emu.setField(leader(), "frameOffset", facing);
        emu.setField(leader(), "facingDir", facing);
        // Gives the game loop time to pick up the new position before the key press.
        Emulator.sleep(200);
        emu.press(Emulator.FIRE);
    }

    private void talkTo(int npcId) {
        Object npcs = emu.get(GC, "npcs");
        // Only row 0 of the npcs array is searched, so an NPC found only in other rows ends in the
        // AssertionError.
        for (int i = 0; i < emu.length(emu.at(npcs, 0)); i++) {
            Object npc = emu.at(npcs, 0, i);
            // Dead NPCs are skipped, and the first living one with a matching spriteId is used.
            if ((Boolean) emu.field(npc, "alive") && (Integer) emu.field(npc, "spriteId") == npcId) {
                faceAndPressOk((Integer) emu.field(npc, "x"), (Integer) emu.field(npc, "y"), 1);
                // State 3 is the shop; the helper fails the test at once if talking does not open
                // it.
                assertTrue("the merchant opens the shop", emu.waitState(3));
                return;
            }
        }
        throw new AssertionError("map 1 has no NPC " + npcId);
    }

    private String message() {
        return (String) emu.get(GMS, "statusMessage");
    }

    @Test
    public void itemShopBuysAndSellsAndAPotionHealsTheHero() {
        talkTo(2);
        emu.press(Emulator.FIRE, Emulator.FIRE, Emulator.FIRE); // buy, the potion, one piece
        // The game starts with too little gold, so the first purchase only sets the status message
        // and leaves potion slot 0 empty (-1).
        assertEquals("\u91d1\u94b1\u4e0d\u8db3", message());
        assertEquals(-1, emu.at(emu.get("unnamed.Player2", "smallEntries"), 0, 0));
        emu.set("unnamed.Player2", "gold", 100);
        emu.press(Emulator.FIRE, Emulator.FIRE, Emulator.RIGHT, Emulator.FIRE); // two pieces
        assertEquals("\u8d2d\u4e70\u6210\u529f", message());
        // Two potions take 100 down to 60, so one potion costs 20.
        assertEquals(60, gold());
        Object potion = emu.at(emu.get("unnamed.Player2", "smallEntries"), 0);
        // Column 0 of a small-item slot holds the item id (1 here, -1 when empty) and column 4
        // holds the count.
        assertEquals(1, emu.at(potion, 0));
        assertEquals(2, emu.at(potion, 4));
        emu.press(Emulator.FIRE, Emulator.SOFT2, Emulator.RIGHT, Emulator.FIRE, Emulator.FIRE, Emulator.FIRE); // sell one
        assertEquals("\u51fa\u552e\u6210\u529f", message());
        // Selling one potion raises 60 to 70: 10, half of the 20 paid.
        assertEquals("selling pays half the price", 70, gold());
        assertEquals(1, emu.at(potion, 4));
        // Dismisses the message and backs out of the shop twice to reach the map (state 0).
        emu.press(Emulator.FIRE, Emulator.SOFT2, Emulator.SOFT2);
        assertTrue(emu.waitState(0));

        // With hp at 10, the potion's effect shows as the jump to 110 below, 100 points.
        emu.setField(hero(), "hp", 10);
        emu.press(Emulator.SOFT2, Emulator.RIGHT, Emulator.RIGHT); // menu, items tab
        assertEquals(2, emu.getInt(GC, "gameState"));
        emu.press(Emulator.FIRE, Emulator.FIRE, Emulator.FIRE, Emulator.FIRE); // the potion, use, on hero 0
        assertEquals("\u4f7f\u7528\u6210\u529f", message());
        assertEquals(110, emu.field(hero(), "hp"));
        assertEquals("the potion is used up", -1, emu.at(potion, 0));
        emu.press(Emulator.FIRE, Emulator.SOFT2, Emulator.SOFT2);
        // The menu closes through a transition, so the test waits up to 2 s for gameState 0 or 1
        // instead of checking at once.
        assertTrue(Emulator.waitUntil(() -> emu.getInt(GC, "gameState") <= 1, 2000));
    }

    @Test
    public void equippingAWeaponRaisesAttackAndTakingItOffLowersIt() {
        emu.set("unnamed.Player2", "gold", 500);
        // 500 gold is enough for the sword, whose 100 price brings it to 400.
        talkTo(4);
        emu.press(Emulator.FIRE, Emulator.RIGHT, Emulator.FIRE, Emulator.FIRE); // buy, weapons, the wooden sword
        assertEquals(400, gold());
        emu.press(Emulator.FIRE, Emulator.SOFT2, Emulator.FIRE); // back, and buy again: the first category
        // Reopening the buy list starts on the first category again, whose first entry is item 3.
        assertEquals("the cloth of the first category", 3, emu.at(emu.get(GMS, "listIds"), 0));
        emu.press(Emulator.SOFT2, Emulator.SOFT2);
        assertTrue(emu.waitState(0));
        int attack = (Integer) emu.field(hero(), "attack");
        // Opens the menu, goes to the equipment tab and equips the second bag row on hero 0.
        emu.press(Emulator.SOFT2, Emulator.RIGHT, Emulator.FIRE, Emulator.DOWN, Emulator.FIRE, Emulator.FIRE, Emulator.FIRE);
        assertEquals("\u88c5\u5907\u6210\u529f", message());
        assertEquals(attack + 5, emu.field(hero(), "attack"));
        // Equipment row 0 is hero 0; column 1 is the weapon slot and holds item 0, the sword,
        // while worn.
        assertEquals(0, emu.at(emu.get("unnamed.Player2", "equipment"), 0, 1));
        emu.press(Emulator.FIRE, Emulator.FIRE, Emulator.RIGHT, Emulator.FIRE); // take it off
        assertEquals(attack, emu.field(hero(), "attack"));
        assertEquals(-1, emu.at(emu.get("unnamed.Player2", "equipment"), 0, 1));
        // Unequipping puts item 0 back into bag slot 0 and frees the weapon slot (-1).
        assertEquals("the sword is back in the bag", 0, emu.at(emu.get("unnamed.Player2", "entries"), 0, 0));
    }

    @Test
    public void aSpeedDrinkRaisesSpeedByItsSpeedValue() {
        // Replaces row 8 of the item table with a drink whose only effect is 7 in column 6, so 50
        // speed must become 57 and nothing else changes.
        Array.set(emu.get("unnamed.ResourceLoader", "itemTable"), 8,
                new int[] {8, 3, 0, 20, 0, 0, 7, 0, 0, 0, 0, 0, 0, 126}); // speed 7 (column 6), no HP
        // Puts item 8 into the bag through Player2.register so the items tab lists it first.
        emu.call("unnamed.Player2", "register", 8, 3, 0, 0, true, -1);
        emu.setField(hero(), "speed", 50);
        emu.press(Emulator.SOFT2, Emulator.RIGHT, Emulator.RIGHT); // menu, items tab
        emu.press(Emulator.FIRE, Emulator.FIRE, Emulator.FIRE, Emulator.FIRE); // the drink, use, on hero 0
        assertEquals("\u4f7f\u7528\u6210\u529f", message());
        assertEquals(57, emu.field(hero(), "speed"));
    }

    @Test
    public void takingOffTheHerosClothWithAFullBagKeepsItOnAndItsDefence() {
        // Adds item 3 (the cloth) so equipping row 0 raises defence by 3.
        emu.call("unnamed.Player2", "register", 3, 21, 0, 0, true, -1);
        int defence = (Integer) emu.field(hero(), "defense");
        emu.press(Emulator.SOFT2, Emulator.RIGHT, Emulator.FIRE, Emulator.FIRE, Emulator.FIRE, Emulator.FIRE); // row 0: the cloth
        assertEquals("\u88c5\u5907\u6210\u529f", message());
        assertEquals(defence + 3, emu.field(hero(), "defense"));
        // Fills every empty bag slot with item 0, count 11, so taking the cloth off has nowhere to
        // put it.
        for (int[] slot : (int[][]) emu.get("unnamed.Player2", "entries")) {
            if (slot[0] == -1) {
                slot[0] = 0; // the bag full of swords
                slot[1] = 11;
            }
        }
        emu.press(Emulator.FIRE, Emulator.FIRE, Emulator.RIGHT, Emulator.FIRE); // take it off
        // With no free slot the unequip is refused: the cloth stays in equipment row 0, column 0,
        // and the +3 defence is kept.
        assertEquals("the cloth stays on", 3, emu.at(emu.get("unnamed.Player2", "equipment"), 0, 0));
        assertEquals(defence + 3, emu.field(hero(), "defense"));
    }

    private void openSystemPage() {
        emu.press(Emulator.SOFT2);
        // The system page is tab 5; when the menu opens on another tab, one LEFT press is expected
        // to reach it.
        if (emu.getInt(GMS, "selectedTab") != 5) {
            emu.press(Emulator.LEFT);
        }
        emu.press(Emulator.FIRE);
    }

    private void saveInSlotOne(boolean overwrite) {
        openSystemPage();
        emu.press(Emulator.FIRE, Emulator.FIRE);
        // A slot that already holds a save asks for confirmation, and FIRE answers yes.
        if (overwrite) {
            emu.press(Emulator.FIRE); // yes, overwrite
        }
        assertEquals("\u4fdd\u5b58\u6210\u529f", message());
        emu.press(Emulator.FIRE, Emulator.SOFT2, Emulator.SOFT2);
        assertTrue(Emulator.waitUntil(() -> emu.getInt(GC, "gameState") <= 1, 2000));
    }

    /**
     * Compares the game with the state saved before it was changed: position, map 1, 123 gold, 50
     * hp, the potion from the box and the box still opened (status byte 1, one id in openedIds).
     */
    private void assertRestored(int x, int y) {
        assertTrue("back on the map", emu.waitState(0));
        assertEquals(1, emu.call("unnamed.MapRenderer", "getMapId"));
        assertEquals(x, emu.field(leader(), "x"));
        assertEquals(y, emu.field(leader(), "y"));
        assertEquals(123, gold());
        assertEquals(50, emu.field(hero(), "hp"));
        assertEquals("the box's potion", 1, emu.at(emu.get("unnamed.Player2", "smallEntries"), 0, 4));
        assertEquals("the box stays opened", 1, emu.invoke(emu.get("unnamed.TreasureBox", "openedIds"), "size"));
        assertEquals((byte) 1, emu.field(emu.at(emu.get("unnamed.TreasureBox", "boxes"), 0), "status"));
    }

    @Test
    public void aSavedGameLoadsFromTheMenuAndFromTheTitleButAnEmptySlotDoesNot() {
        // Walks right until x reaches 330, then up until y is at most 86, to stand at the treasure
        // box.
        emu.walk(Emulator.RIGHT, "x", v -> v >= 330); // to the box
        emu.walk(Emulator.UP, "y", v -> v <= 86);
        emu.press(Emulator.FIRE);
        // State 13 follows opening the box; FIRE closes it and returns to the map.
        assertTrue(emu.waitState(13));
        emu.press(Emulator.FIRE);
        assertTrue(emu.waitState(0));
        emu.set("unnamed.Player2", "gold", 123);
        emu.setField(hero(), "hp", 50);
        int x = (Integer) emu.field(leader(), "x");
        int y = (Integer) emu.field(leader(), "y");
        saveInSlotOne(false);
        assertEquals("\u5361\u8fea\u5229\u6751", ((String[]) emu.get("unnamed.ResourceLoader", "slotDetails"))[0]);
        // The slot title is two-digit pairs split by a slash, two spaces and a colon.
        assertTrue(((String[]) emu.get("unnamed.ResourceLoader", "slotTitles"))[0].matches("\\d\\d/\\d\\d  \\d\\d:\\d\\d"));

        // Moves the leader 60 px and drops gold to 5 so loading must visibly restore both.
        emu.setField(leader(), "x", x - 60);
        emu.set("unnamed.Player2", "gold", 5);
        openSystemPage();
        emu.press(Emulator.DOWN, Emulator.FIRE, Emulator.FIRE); // load, slot one
        assertRestored(x, y);

        // Slot one is now in use, so saving asks to overwrite.
        saveInSlotOne(true); // a loaded game saved again
        openSystemPage();
        emu.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE, Emulator.FIRE); // back to the title
        assertTrue(Emulator.waitUntil(() -> emu.getInt(GC, "topState") == 3, 2000));
        // Picks load game on the title menu and then slot two, which holds no save.
        emu.press(Emulator.DOWN, Emulator.FIRE, Emulator.DOWN, Emulator.FIRE); // load game, slot two
        Emulator.sleep(300);
        assertEquals("an empty slot is not loaded", 3, emu.getInt(GC, "topState"));
        // Moves up to slot one, whose save restores the same state as the load from the menu.
        emu.press(Emulator.UP, Emulator.FIRE);
        assertRestored(x, y);
    }
}
