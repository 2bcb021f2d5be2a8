/*
 * Takes one game through every entry of the in-game menu and checks menuState after each one: 0 in
 * play, 6 the menu, 7 a paged text, 1 a briefing and 2 the main menu. The right soft key opens the
 * menu, and so does hideNotify on the canvas. The entries are chained in one test, so each step
 * starts from the state the step before left.
 */
package GarnoRix;

import static GarnoRix.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The in-game menu: the right soft key or lost focus opens it; each entry, Exit last. */
public class InGameMenuTest {

    @Test
    public void inGameMenuEntries() {
        newGame();
        press(SOFT_RIGHT);
        assertEquals(6, GarnoRix.menuState);
        choose(0);
        assertEquals("Continue", 0, GarnoRix.menuState);
        press(SOFT_RIGHT);
        choose(1);
        assertEquals("Briefing", 7, GarnoRix.menuState);
        assertTrue(GarnoRix.checkpointText.startsWith("Level 1"));
        pageThrough();
        assertEquals(0, GarnoRix.menuState);
        press(SOFT_RIGHT);
        choose(2);
        assertEquals("Help", 7, GarnoRix.menuState);
        pageThrough();
        assertEquals(0, GarnoRix.menuState);
        // Rix walks one tile from 1,3 before New game, so seeing him back at 1,3 afterwards shows
        // that the level was built again.
        cursorTo(2, 3);
        press('5');
        assertEquals("2,3", tile(GarnoRix.hero));
        GarnoRix.canvas.hideNotify();
        assertEquals("focus lost", 6, GarnoRix.menuState);
        choose(3);
        assertEquals("New game", 1, GarnoRix.menuState);
        pageThrough();
        idle();
        assertEquals("1,3", tile(GarnoRix.hero));
        press(SOFT_RIGHT);
        choose(4);
        assertEquals("Main menu", 2, GarnoRix.menuState);
        // Leaving for the main menu must empty the canvas root's children.
        assertEquals(0, GarnoRix.canvas.root.children.size());
        choose(1);
        pageThrough();
        idle();
        press(SOFT_RIGHT);
        choose(5);
        assertNull("Exit", MIDletBridge.getCurrentMIDlet());
    }
}
