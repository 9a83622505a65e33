/*
 * Starts the MIDlet in an Emulator and walks the opening states of GameCanvas.topState: 0 for the
 * sound prompt, 1 for the snow intro, 3 for the title menu. The tests check the menu music player,
 * the exit and help entries of the title menu, and that music keeps working when one tune's player
 * is missing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/** Sound prompt, snow intro, title menu with its music, exit ends the MIDlet. */
public class StartTest {
    /**
     * Set by each test through Emulator.start and stopped in tearDown.
     */
    private Emulator emu;

    @After
    public void tearDown() {
        emu.stop();
    }

    @Test
    public void startShowsTitleAndExitEndsTheMidlet() {
        emu = Emulator.start();
        assertEquals(0, emu.getInt("unnamed.GameCanvas", "topState"));
        emu.press(Emulator.FIRE); // sound on
        assertTrue(Emulator.waitUntil(() -> emu.getInt("unnamed.GameCanvas", "topState") == 1, 3000));
        // The intro runs on its own here, so the wait allows up to 15 s.
        assertTrue("snow intro ends in the title menu",
                Emulator.waitUntil(() -> emu.getInt("unnamed.GameCanvas", "topState") == 3, 15000));
        assertNotNull(emu.at(emu.get("unnamed.ResourceLoader", "uiImages"), 0));
        // Player 3 of the MusicPlayer array is the one started for the title menu.
        Object menuPlayer = emu.at(emu.get("unnamed.MusicPlayer", "players"), 3);
        assertTrue("menu music plays", Emulator.waitUntil(() -> (Integer) emu.invoke(menuPlayer, "getState") == Player.STARTED, 3000));
        emu.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN);
        // Three DOWN presses move from entry 0 to entry 3, the exit entry.
        assertEquals(3, emu.getInt("unnamed.ResourceLoader", "menuIndex"));
        emu.press(Emulator.FIRE);
        assertTrue("exit ends the MIDlet", Emulator.waitUntil(() -> emu.destroyed(), 3000));
    }

    @Test
    public void aTuneThatFailedToLoadLeavesTheOthersPlaying() {
        emu = Emulator.start();
        // A null slot in players is how a tune that failed to load shows up.
        Array.set(emu.get("unnamed.MusicPlayer", "players"), 1, null); // fight.mid did not load
        emu.press(Emulator.FIRE, Emulator.FIRE); // sound on, skip the snow
        assertTrue(Emulator.waitUntil(() -> emu.getInt("unnamed.GameCanvas", "topState") == 3, 3000));
        Object menuPlayer = emu.at(emu.get("unnamed.MusicPlayer", "players"), 3);
        assertTrue("menu music plays", Emulator.waitUntil(() -> (Integer) emu.invoke(menuPlayer, "getState") == Player.STARTED, 3000));
        emu.call("unnamed.MusicPlayer", "stopMusic");
        // Stopping a started player brings it back to PREFETCHED, so the menu tune is stopped, not
        // closed.
        assertEquals(Player.PREFETCHED, emu.invoke(menuPlayer, "getState"));
    }

    @Test
    public void soundOffKeepsTheTitleSilentAndHelpReturns() {
        emu = Emulator.start();
        emu.press(Emulator.SOFT2); // sound off
        assertTrue(Emulator.waitUntil(() -> emu.getInt("unnamed.GameCanvas", "topState") == 1, 3000));
        emu.press(Emulator.FIRE); // skip the snow
        assertTrue(Emulator.waitUntil(() -> emu.getInt("unnamed.GameCanvas", "topState") == 3, 3000));
        assertEquals(Boolean.FALSE, emu.get("unnamed.MusicPlayer", "musicEnabled"));
        emu.press(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        // Entry 2 of the title menu opens page 1, whose text is split into more than one line.
        assertTrue(Emulator.waitUntil(() -> emu.getInt("unnamed.ResourceLoader", "menuPage") == 1, 2000));
        assertTrue(((String[]) emu.get("unnamed.GameCanvas", "pageLines")).length > 1);
        emu.press(Emulator.SOFT2);
        assertTrue(Emulator.waitUntil(() -> emu.getInt("unnamed.ResourceLoader", "menuPage") == 0, 2000));
    }
}
