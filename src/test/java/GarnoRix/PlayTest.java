/*
 * Drives level 1 through key presses only, as a player would. Before each test, newGame builds a
 * fresh level and the three units are fetched by their start tiles. The tests cover the map cursor
 * with its action icon and scrolling, walking through the fog, shooting, items, squad commands and
 * the enemies' turn. Action points live in counter: Rix starts each turn with 11.
 */
package GarnoRix;

import static GarnoRix.Phone.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Play on level 1: Rix at 1,3 and the wounded Garno at 1,5; an enemy at 4,4; barrels at 3,1 and 4,1. */
public class PlayTest {
    Actor rix, garno, enemy;

    @Before
    public void levelOne() {
        newGame();
        rix = unitAt(1, 3);
        garno = unitAt(1, 5);
        enemy = unitAt(4, 4);
    }

    @Test
    public void cursorMovesScrollsShowsPanelAndActionIcon() {
        assertEquals("1,3", cursor());
        // '6' moves the cursor one tile right and DOWN one tile down, so 1,3 becomes 2,4.
        press('6');
        press(DOWN);
        assertEquals("2,4", cursor());
        // audio.selectedIndex is the action icon for the tile under the cursor. The assertion
        // labels give the values used here: 0 fog, 1 blocked, 2 attack, 3 walk, 4 heal and 5 use.
        assertEquals("use: the papers lie here", 5, GarnoRix.audio.selectedIndex);
        press('2');
        assertEquals("walk", 3, GarnoRix.audio.selectedIndex);
        cursorTo(4, 4);
        assertEquals("attack", 2, GarnoRix.audio.selectedIndex);
        assertSame("unit panel", enemy, GarnoRix.pendingActor);
        cursorTo(11, 4);
        assertEquals("fog", 0, GarnoRix.audio.selectedIndex);
        // At 11,4 the cursor is on the last column of the 12-wide map, and emptySize.width is
        // expected to be -16.
        assertEquals("the map scrolled to its right edge", -16, GarnoRix.emptySize.width);
        // '*' selects Garno, and the cursor jumps to his tile, so the walk to the wall at 1,9
        // starts from 1,5.
        press('*');
        cursorTo(1, 9);
        assertEquals("blocked: a wall", 1, GarnoRix.audio.selectedIndex);
    }

    @Test
    public void walkSpendsPointsAlongThePathAndLiftsTheFog() {
        assertEquals(0, GarnoRix.visitMarks[5][3]);
        cursorTo(2, 3);
        press('5');
        assertEquals("2,3", tile(rix));
        assertEquals(10, rix.counter);
        assertTrue(GarnoRix.visitMarks[5][3] != 0);
        // '#' crouches Rix for 2 points, taking him from 10 to 8. Crouched, each tile costs 2, so
        // the step to 3,2 leaves 6.
        press('#');
        assertEquals(8, rix.counter);
        cursorTo(3, 2);
        press('5');
        assertEquals("crouched: two points a tile", "3,2", tile(rix));
        assertEquals(6, rix.counter);
        // Neither target moves Rix or costs points: 9,2 is six tiles away and 8,9 is still fogged.
        // counter stays at 6.
        cursorTo(9, 2);
        press('5');
        assertEquals("six tiles away", "3,2", tile(rix));
        cursorTo(8, 9);
        press('5');
        assertEquals("unseen fog", "3,2", tile(rix));
        assertEquals(6, rix.counter);
    }

    @Test
    public void attackSpendsPointsAndARoundAndShowsTheResult() {
        cursorTo(4, 4);
        press('5');
        // A shot costs 4 points (11 to 7) and one round (6 to 5).
        assertEquals(7, rix.counter);
        assertEquals(5, rix.selectedItem.amount);
        assertTrue("popup: damage, miss, down or dead", enemy.popupType != 0 || enemy.currentHealth < 1);
        // popupType -1 goes with a miss, which leaves the enemy's health at 10.
        assertEquals(enemy.popupType == -1, enemy.currentHealth == 10);
        dismiss();
        // the barrel: a hit sets it off, and the blast sets off the barrel beside it
        cursorTo(4, 1);
        press('5');
        // The shot at the barrel takes 4 more points, 7 to 3. After a 2.5 s wait, the test treats
        // 124 at 4,1 as the exploded barrel and expects 3,1 to match.
        assertEquals(3, rix.counter);
        sleep(2500);
        boolean exploded = GarnoRix.tileMap[4][1] == 124;
        assertEquals(exploded, GarnoRix.tileMap[3][1] == 124);
        assertEquals("the blast hurts Rix two tiles away", exploded, rix.currentHealth < 12);
    }

    @Test
    public void itemsArePickedUpCycledAndUsed() {
        // Garno walks from 1,5 onto the medkit at 1,7. itemLayer there goes back to 127, his last
        // item is type 3 and his counter ends at 2.
        press('*');
        cursorTo(1, 7);
        press('5');
        assertEquals("1,7", tile(garno));
        assertEquals(127, GarnoRix.itemLayer[1][7]);
        assertEquals("picked up: the medkit", 3, ((Offset) garno.items.lastElement()).type);
        assertEquals(2, garno.counter);
        press('*');
        assertSame(rix, GarnoRix.hero);
        // The first '0' raises the item strip, and the next two step along it to Rix's type 4
        // item.
        press('0');
        assertTrue("strip raised", GarnoRix.effects.waiting);
        press('0');
        press('0');
        assertEquals(4, rix.selectedItem.type);
        cursorTo(1, 3);
        // Using type 4 on Rix's own tile sets pauseFlag and costs 6 points, 11 to 5.
        press('5');
        assertTrue("the whole map shown", GarnoRix.pauseFlag);
        assertEquals(5, rix.counter);
        // Three more presses of '0' bring the selection round to the medkit, type 3.
        press('0');
        press('0');
        press('0');
        assertEquals(3, rix.selectedItem.type);
        cursorTo(1, 7);
        assertEquals("heal", 4, GarnoRix.audio.selectedIndex);
        // The heal costs 4 points, 5 to 1, and the spent medkit leaves Rix with 2 of his 3 items.
        press('5');
        assertTrue(garno.currentHealth > 8);
        assertEquals(1, rix.counter);
        assertEquals("the used medkit is gone", 2, rix.items.size());
    }

    @Test
    public void squadCommandsSelectCrouchAndShowTheMap() {
        press('*');
        assertSame(garno, GarnoRix.hero);
        assertEquals("1,5", cursor());
        int frame = garno.baseFrame;
        // '#' toggles isSummoned and changes baseFrame. It takes 2 points from Garno, leaving 4.
        press('#');
        assertTrue(garno.isSummoned);
        assertEquals(4, garno.counter);
        assertTrue(frame != garno.baseFrame);
        press('#');
        assertFalse(garno.isSummoned);
        press('*');
        assertSame(rix, GarnoRix.hero);
        // '9' toggles showMinimap on and then off.
        press('9');
        assertTrue(GarnoRix.showMinimap);
        press('9');
        assertFalse(GarnoRix.showMinimap);
    }

    @Test
    public void endTurnHandsOverToTheEnemiesAndBack() {
        Actor patrol = unitAt(10, 8);
        cursorTo(2, 3);
        press('5');
        // A stun set by hand keeps the sentry from acting. SOFT_LEFT ends the turn, and press
        // waits until a squad soldier is selected again. The summed health must be unchanged: Rix
        // 12 plus Garno 8, less 8, gives 12.
        enemy.stunTime = 6;
        press(SOFT_LEFT);
        assertSame(rix, GarnoRix.hero);
        assertTrue("the patrol walked", !"10,8".equals(tile(patrol)));
        assertEquals("points restored", 11, rix.counter);
        assertTrue("stun counted down", enemy.stunTime < 6);
        assertEquals("the stunned enemy did not act", 12, rix.currentHealth + garno.currentHealth - 8);
    }
}
