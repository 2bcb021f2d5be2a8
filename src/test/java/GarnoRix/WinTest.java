/*
 * Sets stepPattern[3] to 9 and chooses Continue, which loads level 9 with three soldiers. Each
 * soldier is then moved from column 1 to the zone. The test follows the win text (menuState 8)
 * through About to the end of the MIDlet.
 */
package GarnoRix;

import static GarnoRix.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class WinTest {

    @Test
    public void lastLevelsEndShowsTheWinThenAboutThenEnds() {
        start();
        GarnoRix.stepPattern[3] = 9;
        choose(0);
        pageThrough();
        idle();
        assertEquals(9, GarnoRix.levelNumber);
        assertEquals(3, GarnoRix.spawnCount);
        // Each pass moves the selected soldier to 3,2, 3,4 or 3,6, and '*' then selects the next
        // one. The last soldier needs no switch.
        for (int y = 2; y <= 6; y += 2) {
            assertEquals(1, GarnoRix.hero.tilePos.width);
            cursorTo(3, y);
            press('5');
            if (y < 6)
                press('*');
        }
        assertEquals("Everyone to the truck!", GarnoRix.pendingText);
        press('5');
        press('5');
        assertEquals("the win", 8, GarnoRix.menuState);
        assertSame(GarnoRix.texts[7], GarnoRix.checkpointText);
        pageThrough();
        assertEquals("About", 4, GarnoRix.menuState);
        assertNotNull(MIDletBridge.getCurrentMIDlet());
        pageThrough();
        assertNull(MIDletBridge.getCurrentMIDlet());
    }
}
