/*
 * Plays level 1 to its end with key presses. It then reads the squad saved in record 1 of the
 * SF3players store and checks that the main menu's Continue entry brings back the same level and
 * soldiers. A second test kills both soldiers through GameUtils.kill and expects the main menu
 * with an empty scene. Every test starts with newGame, because the game keeps its state in
 * statics.
 */
package GarnoRix;

import static GarnoRix.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Level 1 won and resumed; the squad lost. */
public class LevelEndTest {

    @Test
    public void levelCompleteSavesTheSquadAndContinueResumesIt() throws Exception {
        newGame();
        Actor rix = unitAt(1, 3);
        // The papers lie at 2,4. Stepping on them sets hasPrevLevel and pendingText, and totalTime
        // stays at 3 until dismiss closes the message.
        cursorTo(2, 4);
        press('5');
        assertEquals("We have the papers.", GarnoRix.pendingText);
        assertEquals(3, GarnoRix.totalTime);
        assertTrue(GarnoRix.hasPrevLevel);
        dismiss();
        cursorTo(3, 6);
        press('5');
        assertEquals("3,6", tile(rix));
        assertEquals(0, GarnoRix.totalTime);
        // '*' selects the next soldier, so the step to 3,7 moves Garno and not Rix. Both soldiers
        // then stand in the ruins zone.
        press('*');
        cursorTo(3, 7);
        press('5');
        assertEquals("The squad reached the ruins.", GarnoRix.pendingText);
        press('5');
        assertEquals("level complete", 2, GarnoRix.totalTime);
        press('5');
        assertEquals("the next briefing", 1, GarnoRix.menuState);
        assertEquals(9, GarnoRix.levelNumber);
        assertEquals("the level reached", 9, GarnoRix.stepPattern[3]);
        // Record 1 is read as raw bytes at fixed offsets. The 10 expected at offset 7 is the same
        // armor that hero.armor shows once Continue has reloaded the squad below.
        RecordStore players = RecordStore.openRecordStore("SF3players", false);
        byte[] saved = players.getRecord(1);
        players.closeRecordStore();
        assertEquals("Rix's armor", 10, saved[7]);
        assertTrue("Rix's rounds and those picked up", saved[0] > 6);
        assertTrue("Rix carries the papers", saved[6] > 0);
        assertEquals("no third soldier", 0, saved[26 + 7]);
        pageThrough();
        idle();
        assertEquals(2, GarnoRix.spawnCount);
        // Main menu, then its first entry Continue, must reload level 9 with both soldiers from
        // the saved record rather than starting over.
        press(SOFT_RIGHT);
        choose(4);
        choose(0);
        assertEquals(1, GarnoRix.menuState);
        pageThrough();
        idle();
        assertEquals(9, GarnoRix.levelNumber);
        assertEquals(2, GarnoRix.spawnCount);
        assertEquals("Rix", GarnoRix.hero.name);
        assertEquals(10, GarnoRix.hero.armor);
    }

    @Test
    public void losingTheSquadShowsTheMessageAndReturnsToMainMenu() {
        newGame();
        Actor rix = unitAt(1, 3), garno = unitAt(1, 5);
        // Health is set to 0 before each kill, because kill returns false for a unit that still
        // has health above 0, as RulesTest checks.
        rix.currentHealth = 0;
        GameUtils.kill(rix);
        garno.currentHealth = 0;
        GameUtils.kill(garno);
        press('5');
        assertEquals("the squad is lost", 1, GarnoRix.totalTime);
        press('5');
        assertEquals(2, GarnoRix.menuState);
        assertEquals(0, GarnoRix.canvas.root.children.size());
    }
}
