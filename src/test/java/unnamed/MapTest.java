/*
 * Plays map 1 of a fresh new game through the emulator: drawing, walking against walls and a trap,
 * tile animation, talking, opening the box, and the doors between map 1 and the field map. Each
 * test starts with Emulator.newGame and stops the emulator afterwards. The leader's position is
 * read fresh through x() and y(), and tests hold keys with walk until a position or map condition
 * holds.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** New game to map 1, walking, walls, traps, talking, the box and the doors. */
public class MapTest {
    private static final String GC = "unnamed.GameCanvas";
    private Emulator emu;
    private Object hero;

    @Before
    public void newGame() {
        emu = Emulator.newGame();
        // The leader is the first of the heroes, and its x and y fields are what walk watches.
        hero = emu.at(emu.get(GC, "heroes"), 0);
    }

    @After
    public void tearDown() {
        emu.stop();
    }

    private int x() {
        return (Integer) emu.field(hero, "x");
    }

    private int y() {
        return (Integer) emu.field(hero, "y");
    }

    @Test
    public void newGameShowsTheHeroOnMapOne() {
        assertEquals(1, emu.call("unnamed.MapRenderer", "getMapId"));
        assertEquals("\u5361\u8fea\u5229\u6751", emu.get(GC, "mapName"));
        int[] pixel = new int[1];
        // Screen coordinates are map coordinates minus the camera; the pixel sampled is 4 above
        // the hero's y.
        int sx = x() - emu.getInt("unnamed.MapRenderer", "camX");
        int sy = y() - 4 - emu.getInt("unnamed.MapRenderer", "camY");
        emu.invoke(emu.get(GC, "screen"), "getRGB", pixel, 0, 1, sx, sy, 1, 1);
        // The mask drops the alpha byte returned by getRGB.
        assertEquals("the leader's walker is drawn", 0x3050E0, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void keysMoveTheHeroAndWallsAndTrapsStopHim() {
        int x0 = x();
        assertTrue(emu.walk(Emulator.LEFT, "x", v -> v <= x0 - 20));
        // Walking left must not change y.
        assertEquals(130, y());
        // Unchecked on purpose: the wall may stop the hero before y reaches 24, so walk can time
        // out and the range check below decides.
        emu.walk(Emulator.UP, "y", v -> v <= 16 + 8);
        int top = y();
        assertTrue("the top wall stops the hero", top >= 16 && top <= 40);
        // down the left side to the trap at (120, 300)
        assertTrue("at " + x() + "," + y(), emu.walk(Emulator.DOWN, "y", v -> v >= 240));
        assertTrue(emu.walk(Emulator.LEFT, "x", v -> v <= 120));
        // Left unchecked as well: the trap is meant to stop the hero before y reaches 300, so this
        // walk times out.
        emu.walk(Emulator.DOWN, "y", v -> v >= 300);
        assertTrue("the trap stops the hero, y = " + y(), y() < 292);
        emu.set("unnamed.Trap", "traps", null); // no trap table, as think() allows
        int x1 = x();
        // With the trap table null the map must still run.
        assertTrue("the hero still walks", emu.walk(Emulator.RIGHT, "x", v -> v >= x1 + 20));
    }

    @Test
    public void animatedTilesDrawInTheLastRowAndColumnWithTheirOwnFrames() {
        String mr = "unnamed.MapRenderer";
        emu.set(mr, "frameCounter", 6);
        emu.call(mr, "animFrame", 2);
        assertEquals("a two-frame animation leaves the count to a four-frame one", 2, emu.call(mr, "animFrame", 4));
        // the camera at map 1's bottom right: row 21 and column 23 are the last on screen
        emu.setField(hero, "x", 370);
        emu.setField(hero, "y", 340);
        // The camera rests at (144, 32), so tile (23, 21) draws at 23 * 16 - 144 = 224, 21 * 16 -
        // 32 = 304; adding 8 samples its middle, (232, 312), inside the 240 x 320 image.
        assertTrue(Emulator.waitUntil(() -> emu.getInt(mr, "lastX") == 144 && emu.getInt(mr, "lastY") == 32, 3000));
        emu.set(mr, "cells", new byte[][] {{0, 100}});
        emu.set(mr, "anims", new byte[][] {{1, 2}});
        ((byte[][]) emu.get(mr, "tiles"))[21][23] = -127; // cell 0: its upper layer is animation 0
        // A new mutable image is white, so any other colour at the sampled pixel comes from
        // drawAnimated.
        Image image = Image.createImage(240, 320);
        emu.call(mr, "drawAnimated", image.getGraphics());
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 23 * 16 - 144 + 8, 21 * 16 - 32 + 8, 1, 1);
        assertNotEquals("the corner tile's animation is drawn", 0xFFFFFF, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void talkingToTheVillagerOpensHisDialog() {
        // the villager (NPC 1) stands at (120, 150): come from the right, facing left
        assertTrue(emu.walk(Emulator.DOWN, "y", v -> v >= 150));
        // Stopping at x 148 leaves the hero right of the villager at 120, facing left after
        // walking left.
        assertTrue(emu.walk(Emulator.LEFT, "x", v -> v <= 148));
        emu.press(Emulator.FIRE);
        assertTrue(emu.waitState(6));
        assertEquals(1, emu.field(emu.get(GC, "talkTarget"), "spriteId"));
        String[] lines = (String[]) emu.get(GC, "dialogLines");
        assertTrue(lines[0].indexOf("\u6751\u6c11") > 0);
        emu.press(Emulator.FIRE, Emulator.FIRE);
        assertTrue(emu.waitState(0));
    }

    @Test
    public void theBoxGivesItsItemOnce() {
        assertTrue(emu.walk(Emulator.RIGHT, "x", v -> v >= 330));
        assertTrue(emu.walk(Emulator.UP, "y", v -> v <= 86));
        emu.press(Emulator.FIRE);
        assertTrue("reward popup", emu.waitState(13));
        Object slot = emu.at(emu.get("unnamed.Player2", "smallEntries"), 0);
        // Entries 0 and 4 of the first small entry are read after the first opening; entry 4 is
        // read again below to show a second FIRE adds nothing.
        assertEquals(1, emu.at(slot, 0));
        assertEquals(1, emu.at(slot, 4));
        emu.press(Emulator.FIRE);
        assertTrue(emu.waitState(0));
        emu.press(Emulator.FIRE);
        // A second FIRE on the opened box changes no state, so a fixed pause replaces waitState
        // before gameState is checked.
        Emulator.sleep(300);
        assertEquals(0, emu.getInt(GC, "gameState"));
        assertEquals("an opened box gives nothing more", 1, emu.at(slot, 4));
    }

    @Test
    public void doorsLeadToTheFieldAndBack() {
        assertTrue(emu.walk(Emulator.LEFT, "x", v -> v <= 194));
        assertTrue(emu.walk(Emulator.DOWN, "y", v -> emu.call("unnamed.MapRenderer", "getMapId").equals(3)));
        assertTrue("field map is state 1", emu.waitState(1));
        // Arriving on the field map puts the hero at x 40 with frameOffset 3.
        assertEquals(40, x());
        assertEquals(3, emu.field(hero, "frameOffset"));
        assertTrue(emu.walk(Emulator.LEFT, "x", v -> emu.call("unnamed.MapRenderer", "getMapId").equals(1)));
        assertTrue(emu.waitState(0));
        // Coming back through the door puts the hero at (192, 320) on map 1.
        assertEquals(192, x());
        assertEquals(320, y());
    }
}
