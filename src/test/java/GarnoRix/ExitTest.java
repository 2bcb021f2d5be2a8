/*
 * Starts the MIDlet, moves to index 6 of the main menu and chooses it, then expects MicroEmulator
 * to report no current MIDlet.
 */
package GarnoRix;

import static GarnoRix.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitFromMainMenuEndsTheProgram() {
        start();
        assertNotNull(MIDletBridge.getCurrentMIDlet());
        choose(6);
        assertNull(MIDletBridge.getCurrentMIDlet());
    }
}
