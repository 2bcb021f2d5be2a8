/*
 * Checks the screens outside play: start-up, the main menu pointer, New game, Training, Help,
 * About and Options. Every test begins at the main menu through Phone.mainMenu, which also sets
 * menuIndex to 0, so choose steps from the first entry. New game must reset the stored level and
 * write an all-zero squad record. The options must flip their flags, relabel their texts and
 * survive a reload through loadOptions.
 */
package GarnoRix;

import static GarnoRix.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The screens around play: start-up, the main menu and the screens it opens. */
public class MenuTest {

    @Before
    public void atMainMenu() {
        mainMenu();
    }

    @Test
    public void startUpShowsLogoTitleLoadingBarAndMainMenu() {
        assertTrue(GarnoRix.introDone);
        // one pixel of the loading bar for each text and picture loaded
        assertEquals(94, GarnoRix.progressWidth);
        assertEquals("Continue", GarnoRix.texts[11]);
        assertEquals(2, GarnoRix.menuState);
    }

    @Test
    public void mainMenuPointerMovesAndWraps() {
        // From index 0, '2' wraps to the last entry, 6, and '8' wraps back to 0. DOWN moves the
        // same way as '8'.
        press('2');
        assertEquals(6, GarnoRix.canvas.menuIndex);
        press('8');
        assertEquals(0, GarnoRix.canvas.menuIndex);
        press(DOWN);
        assertEquals(1, GarnoRix.canvas.menuIndex);
    }

    @Test
    public void newGameResetsProgressAndBuildsLevelOne() throws Exception {
        // stepPattern[3] holds the level reached. Setting it to 9 first shows that New game puts
        // it back to 1.
        GarnoRix.stepPattern[3] = 9;
        choose(1);
        assertEquals(1, GarnoRix.menuState);
        assertEquals(1, GarnoRix.levelNumber);
        assertEquals(1, GarnoRix.stepPattern[3]);
        RecordStore players = RecordStore.openRecordStore("SF3players", false);
        // After New game, record 1 must hold exactly 65 bytes, all of them zero.
        assertArrayEquals(new byte[65], players.getRecord(1));
        players.closeRecordStore();
        pageThrough();
        idle();
        assertEquals(0, GarnoRix.menuState);
        assertEquals(12, GarnoRix.mapSize.width);
        assertEquals(2, GarnoRix.spawnCount);
        assertEquals(2, GarnoRix.mobCount);
        assertEquals("Rix", GarnoRix.hero.name);
        // visitMarks is indexed [x][y]. Tiles near the squad's start are marked nonzero, while
        // 10,8 far away stays 0.
        assertTrue("seen around the squad", GarnoRix.visitMarks[2][3] != 0);
        assertEquals("fog far away", 0, GarnoRix.visitMarks[10][8]);
        assertTrue(GarnoRix.canvas.root.children.contains(GarnoRix.effects));
    }

    @Test
    public void trainingStartsLevel100AndItsEndReturnsToMainMenu() {
        // Training is entry 2. It loads level 100, which has no enemies (mobCount 0).
        choose(2);
        assertEquals(100, GarnoRix.levelNumber);
        pageThrough();
        idle();
        assertEquals(0, GarnoRix.menuState);
        assertEquals(0, GarnoRix.mobCount);
        // both soldiers into the flag zone
        cursorTo(3, 2);
        press('5');
        press('*');
        cursorTo(3, 4);
        press('5');
        // totalTime reads 3 after the second soldier enters the flag zone. The next press gives 2,
        // with texts[40] as the completion message, and a last press returns to the main menu.
        assertEquals(3, GarnoRix.totalTime);
        press('5');
        assertEquals(GarnoRix.texts[40], "Training complete.");
        assertEquals(2, GarnoRix.totalTime);
        press('5');
        assertEquals(2, GarnoRix.menuState);
    }

    @Test
    public void helpAndAboutPageBackToMainMenu() {
        // Help (entry 3) and About (entry 5) each show a paged text in menuState 3 and 4. Paging
        // past the end returns to state 2.
        choose(3);
        assertEquals(3, GarnoRix.menuState);
        assertTrue(GarnoRix.checkpointText.startsWith("Help"));
        pageThrough();
        assertEquals(2, GarnoRix.menuState);
        choose(5);
        assertEquals(4, GarnoRix.menuState);
        assertTrue(GarnoRix.checkpointText.startsWith("GarnoRix"));
        pageThrough();
        assertEquals(2, GarnoRix.menuState);
    }

    @Test
    public void optionsSwitchShowTheirStateAndAreKept() throws Exception {
        // Entries 0 to 2 of Options each flip one of stepPattern[0..2] between 0 and 1 and rewrite
        // the matching text, texts[25] to texts[27]. Entry 3 goes back to the main menu.
        choose(4);
        assertEquals(5, GarnoRix.menuState);
        String[] before = {GarnoRix.texts[25], GarnoRix.texts[26], GarnoRix.texts[27]};
        byte[] state = {GarnoRix.stepPattern[0], GarnoRix.stepPattern[1], GarnoRix.stepPattern[2]};
        for (int i = 0; i < 3; i++) {
            choose(i);
            assertEquals(1 - state[i], GarnoRix.stepPattern[i]);
            assertFalse(before[i].equals(GarnoRix.texts[25 + i]));
        }
        // The labels read the new value: stepPattern[0] equal to 1 means sound is on, so flipping
        // it from 1 gives "Sound: off". For hints it is the reverse: flipping stepPattern[2] from
        // 0 gives "Hints: hidden".
        assertEquals(state[0] == 1 ? "Sound: off" : "Sound: on", GarnoRix.texts[25]);
        assertEquals(state[2] == 0 ? "Hints: hidden" : "Hints: shown", GarnoRix.texts[27]);
        // what a restart reads back
        GarnoRix.stepPattern = new byte[] {state[0], state[1], state[2], 1};
        // loadOptions must overwrite the old values just put back in place with the flipped ones
        // from the store, so each flag ends at 1 minus its old value.
        assertTrue(GameUtils.loadOptions());
        assertEquals(1 - state[0], GarnoRix.stepPattern[0]);
        assertEquals(1 - state[2], GarnoRix.stepPattern[2]);
        choose(3);
        assertEquals(2, GarnoRix.menuState);
    }
}
