/*
 * Calls GameUtils directly on the level-1 state that New game builds, checking each rule's numbers
 * without key presses. It covers the resource reader and UTF-8 decoding, findPath, traceLine,
 * buildPathTo, shots, healing, addItem, findFreeTile, kill, findEntity, checkLevelComplete, and
 * the player save and load. Tests change statics and units in place, so every test starts from a
 * fresh newGame.
 */
package GarnoRix;

import static GarnoRix.Phone.*;
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules under play, on level 1 as New game builds it: Rix at 1,3 (armor 10, 11 points),
 * the wounded Garno at 1,5, the sentry at 4,4, the patrol at 10,8, barrels at 3,1 and 4,1, walls at
 * 9,4 and 9,5, the papers at 2,4; its records: papers (125), barrel (124), sentry (127), ruins
 * zone (126, needed, mode 2) at 3,6 of 3 by 3.
 */
public class RulesTest {
    /**
     * Fetched by tile after each newGame. Tests set their fields directly to build a case.
     */
    Actor rix, garno, sentry;

    @Before
    public void levelOne() {
        newGame();
        rix = unitAt(1, 3);
        garno = unitAt(1, 5);
        sentry = unitAt(4, 4);
    }

    /**
     * Renders a path as space-separated x,y pairs in the vector's order, so the path from 1,3 to
     * 3,3 reads "3,3 2,3 1,3".
     */
    static String tiles(Vector path) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < path.size(); i++) {
            Dimension d = (Dimension) path.elementAt(i);
            s.append(d.width).append(',').append(d.height).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void packageReaderAndUtf8() {
        // readResource takes a package file and an entry name. A missing entry and a missing
        // package both give null.
        assertEquals("Continue", GameUtils.decodeUtf8(GameUtils.readResource("/texts.bin", "t11", false)));
        assertEquals(720, GameUtils.readResource("/maps2.bin", "data.bin", false).length);
        assertNull("no such entry", GameUtils.readResource("/texts.bin", "t99", false));
        assertNull("no such package", GameUtils.readResource("/nothing.bin", "t1", false));
        // After the byte order mark come a one-byte, a two-byte and a three-byte sequence. They
        // must decode to three characters, with the mark dropped.
        byte[] utf8 = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'a', (byte) 0xC3, (byte) 0xA9, (byte) 0xE2, (byte) 0x82, (byte) 0xAC};
        assertEquals("the byte order mark is skipped", "a\u00e9\u20ac", GameUtils.decodeUtf8(utf8));
    }

    @Test
    public void findPathRunsFromTargetBackToStartAroundWalls() {
        byte[][] m = GarnoRix.tileMap;
        // findPath takes the start x,y, the target x,y and the map. It returns the tiles from the
        // target back to the start, with both ends included.
        assertEquals("3,3 2,3 1,3", tiles(GameUtils.findPath((byte) 1, (byte) 3, (byte) 3, (byte) 3, m)));
        // The walls at 9,4 and 9,5 force a detour from 8,5 to 10,5. Each step may move at most one
        // tile on each axis, and every tile except the last one, the start, must hold 127.
        Vector around = GameUtils.findPath((byte) 8, (byte) 5, (byte) 10, (byte) 5, m);
        assertEquals("10,5", tiles(around).substring(0, 4));
        assertEquals("8,5", tiles(around).substring(tiles(around).length() - 3));
        for (int i = 1; i < around.size(); i++) {
            Dimension a = (Dimension) around.elementAt(i - 1), b = (Dimension) around.elementAt(i);
            assertEquals(127, m[b.width][b.height] & 0xff | (i == around.size() - 1 ? 127 : 0));
            assertTrue(Math.abs(a.width - b.width) <= 1 && Math.abs(a.height - b.height) <= 1);
        }
        // findPath returns null when the start equals the target, or when the target is a wall or
        // a unit.
        assertNull("start is target", GameUtils.findPath((byte) 1, (byte) 3, (byte) 1, (byte) 3, m));
        assertNull("a wall", GameUtils.findPath((byte) 1, (byte) 3, (byte) 9, (byte) 4, m));
        assertNull("a unit", GameUtils.findPath((byte) 1, (byte) 3, (byte) 1, (byte) 5, m));
    }

    @Test
    public void traceLineCollectsCodesActorsOrMarksSight() {
        // The first argument picks the mode. Mode 1 collects one tile code per tile, so the five
        // tiles from 1,1 to 5,1 give five codes, with 19 at the two barrel tiles.
        Vector codes = GameUtils.traceLine(1, GarnoRix.tileMap, null, 1, 1, 5, 1);
        assertEquals("[127, 127, 19, 19, 127]", codes.toString());
        codes = GameUtils.traceLine(1, GarnoRix.tileMap, null, 1, 4, 7, 4);
        // The line from 1,4 toward 7,4 stops at the sentry's tile, 4,4, which reads 125.
        assertEquals("stops at the enemy", "[127, 127, 127, 125]", codes.toString());
        // Mode 2 collects the actors met: from 4,5 going west, only Garno at 1,5.
        Vector units = GameUtils.traceLine(2, GarnoRix.tileMap, null, 4, 5, 0, 5);
        assertEquals(1, units.size());
        assertSame(garno, units.elementAt(0));
        assertEquals(0, GarnoRix.visitMarks[8][8]);
        // Mode 0 returns null and writes into the given array: 1 on each tile along the line and 2
        // on the target.
        assertNull(GameUtils.traceLine(0, GarnoRix.tileMap, GarnoRix.visitMarks, 6, 8, 8, 8));
        assertEquals(1, GarnoRix.visitMarks[7][8]);
        assertEquals("the line ends at the target", 2, GarnoRix.visitMarks[8][8]);
    }

    /**
     * buffs alternates a direction value with a Dimension step, and this prints each pair as
     * "direction, widthxheight".
     */
    static String pairs(Vector queue) {
        StringBuffer s = new StringBuffer("[");
        for (int i = 0; i < queue.size(); i += 2) {
            Dimension d = (Dimension) queue.elementAt(i + 1);
            s.append(i > 0 ? ", " : "").append(queue.elementAt(i)).append(", ").append(d.width).append('x').append(d.height);
        }
        return s.append(']').toString();
    }

    @Test
    public void buildPathToQueuesDirectionAndDistancePairs() {
        rix.pathCache = null;
        // Two pairs are queued, each with a 16-pixel step. The assertions accept either order but
        // no other content.
        assertTrue(GameUtils.buildPathTo(rix, 3, 2));
        assertEquals("right, then up and right, or the other way", "[8, 16x0, 9, 16x16]".length(), pairs(rix.buffs).length());
        assertTrue(pairs(rix.buffs).equals("[8, 16x0, 9, 16x16]") || pairs(rix.buffs).equals("[9, 16x16, 8, 16x0]"));
        rix.buffs.removeAllElements();
        // A wall as the target gives false and queues nothing.
        assertFalse("a wall", GameUtils.buildPathTo(rix, 9, 4));
        assertEquals(0, rix.buffs.size());
    }

    @Test
    public void shotsCostPointsAndRoundsAndHitsHurtStunOrKill() {
        // With 3 points, a shot (cost 4) is refused and all 6 rounds are kept.
        rix.counter = 3;
        assertFalse("too few points", GameUtils.runAction(rix, new int[] {1, 4, 4}));
        assertEquals(6, rix.selectedItem.amount);
        sentry.currentHealth = 4;
        // Points and rounds are refilled each time and the shot repeated until the sentry's health
        // changes. The loop is capped at 40 tries.
        for (int i = 0; i < 40 && sentry.currentHealth == 4; i++) {
            rix.counter = 11;
            rix.selectedItem.amount = 6;
            assertTrue(GameUtils.runAction(rix, new int[] {1, 4, 4}));
            assertEquals(7, rix.counter);
            assertEquals(5, rix.selectedItem.amount);
        }
        // Starting from 4 health, one hit of 1 to 7 leaves health between -3 and 3.
        assertTrue("a die of 7", sentry.currentHealth >= -3 && sentry.currentHealth < 4);
        // At 0 or below the sentry dies: popupType becomes -2 and mobCount falls from 2 to 1.
        // Otherwise it is stunned for 3, 6 or 9 and counter becomes (3 + health) / 2, which is 3
        // at health 3.
        if (sentry.currentHealth < 1) {
            assertEquals(-2, sentry.popupType);
            assertEquals(1, GarnoRix.mobCount);
        } else {
            assertTrue("stunned at health 3 or less", sentry.stunTime == 3 || sentry.stunTime == 6 || sentry.stunTime == 9);
            assertEquals((3 + sentry.currentHealth) / 2, sentry.counter);
        }
    }

    @Test
    public void medkitHealsOnlyTheWounded() {
        // Item 1 of Rix's three starting items is the medkit, with one use.
        Offset medkit = (Offset) rix.items.elementAt(1);
        rix.selectedItem = medkit;
        // Action 2 aimed at 1,3 targets Rix himself. At full health it costs nothing and uses
        // nothing.
        GameUtils.runAction(rix, new int[] {2, 1, 3});
        assertEquals("Rix is not wounded", 11, rix.counter);
        assertEquals(1, medkit.amount);
        GameUtils.runAction(rix, new int[] {2, 1, 5});
        // On Garno the heal costs 4 points, 11 to 7. The emptied medkit is removed from the list.
        assertEquals("8 and 4 to 9, at most 12", 12, garno.currentHealth);
        assertEquals(7, rix.counter);
        assertEquals(0, medkit.amount);
        assertFalse(rix.items.contains(medkit));
    }

    @Test
    public void addItemJoinsAmountsOfOneTypeAndSelectsTheFirst() {
        // An item of a type already held adds to that item's amount: 6 + 3 gives 9, and -2 then
        // gives 7. A new type is appended and shares its stats object with directionTable at that
        // index. For an empty actor, amount 0 leaves selectedItem null, and the first nonzero item
        // becomes selected.
        GameUtils.addItem(rix, 0, 3);
        assertEquals(9, ((Offset) rix.items.elementAt(0)).amount);
        GameUtils.addItem(rix, 0, -2);
        assertEquals(7, ((Offset) rix.items.elementAt(0)).amount);
        GameUtils.addItem(rix, 6, 1);
        assertEquals(4, rix.items.size());
        assertSame(GarnoRix.directionTable[6], ((Offset) rix.items.elementAt(3)).stats);
        Actor empty = new Actor();
        empty.items = new Vector();
        GameUtils.addItem(empty, 2, 0);
        assertNull(empty.selectedItem);
        GameUtils.addItem(empty, 2, 5);
        assertEquals(2, empty.selectedItem.type);
    }

    @Test
    public void findFreeTileAvoidsUnitsItemsAndWalls() {
        // A free tile comes back unchanged. From 2,4, where the papers lie, each of 20 draws must
        // land on a tile that is 127 in both tileMap and itemLayer.
        assertTrue(new Dimension(5, 5).sameSize(GameUtils.findFreeTile(5, 5)));
        for (int i = 0; i < 20; i++) {
            Dimension d = GameUtils.findFreeTile(2, 4);
            assertEquals(127, GarnoRix.tileMap[d.width][d.height]);
            assertEquals(127, GarnoRix.itemLayer[d.width][d.height]);
        }
    }

    /**
     * Counts the map tiles whose itemLayer value equals itemCode.
     */
    static int count(int itemCode) {
        int n = 0;
        for (int x = 0; x < GarnoRix.mapSize.width; x++)
            for (int y = 0; y < GarnoRix.mapSize.height; y++)
                if (GarnoRix.itemLayer[x][y] == itemCode)
                    n++;
        return n;
    }

    @Test
    public void killDropsItemsOnceAndCountsTheLosses() {
        // kill returns false while health is above 0. Once the sentry is dead, its tile reads 127,
        // mobCount drops to 1, totalTime is 9 and one more tile holds item 10. A second kill
        // returns true but changes no count.
        assertFalse(GameUtils.kill(sentry));
        int rounds = count(10);
        sentry.currentHealth = 0;
        assertTrue(GameUtils.kill(sentry));
        assertEquals(127, GarnoRix.tileMap[4][4]);
        assertEquals(1, GarnoRix.mobCount);
        assertEquals("The sentry is down.", GarnoRix.pendingText);
        assertEquals(9, GarnoRix.totalTime);
        assertEquals("the sentry's rounds dropped", rounds + 1, count(10));
        assertTrue("once only", GameUtils.kill(sentry));
        assertEquals(1, GarnoRix.mobCount);
        // Rix holds item 6 and hasPrevLevel is set, so his death must clear hasPrevLevel.
        // spawnCount falls to 1 and Garno becomes the hero.
        GameUtils.addItem(rix, 6, 1);
        GarnoRix.hasPrevLevel = true;
        rix.currentHealth = 0;
        GameUtils.kill(rix);
        assertFalse("the papers are dropped", GarnoRix.hasPrevLevel);
        assertEquals(1, GarnoRix.spawnCount);
        assertSame(garno, GarnoRix.hero);
        // With Garno dead too, maxLayer is expected to be -1.
        garno.currentHealth = -1;
        GameUtils.kill(garno);
        assertEquals("too few left for the zone", -1, GarnoRix.maxLayer);
        assertEquals(9, GarnoRix.totalTime);
    }

    @Test
    public void findEntityMarksEachKindOfRecord() {
        // findEntity gives the record index at a tile for the given code, or -1. Here that is 0
        // for the papers, 1 for the barrel, 2 for the sentry and 3 for the zone. Finding the
        // papers also sets entityData[3] to 1 and shows their message.
        assertEquals(-1, GameUtils.findEntity(new Dimension(2, 5), 125));
        assertEquals("the papers", 0, GameUtils.findEntity(new Dimension(2, 4), 125));
        assertEquals(1, GarnoRix.entityData[3]);
        assertEquals("We have the papers.", GarnoRix.pendingText);
        assertEquals(3, GarnoRix.totalTime);
        assertEquals("the barrel", 1, GameUtils.findEntity(new Dimension(3, 1), 124));
        assertEquals("the sentry", 2, GameUtils.findEntity(sentry.tilePos, 127));
        // the zone counts the squad's cells and needs the whole living squad
        GarnoRix.totalTime = 0;
        // A zone tile with no soldier standing in it gives -1. At 5,8 the record is found either
        // way, but soundOn is set only when entityData[3] is 1. The level then moves on to
        // mapVariant 9.
        GarnoRix.tileMap[3][6] = 126;
        assertEquals(-1, GameUtils.findEntity(new Dimension(3, 6), 126));
        GarnoRix.tileMap[5][8] = 126;
        GarnoRix.entityData[3] = 2;
        assertEquals("the papers are still needed", 3, GameUtils.findEntity(new Dimension(5, 8), 126));
        assertFalse(GarnoRix.soundOn);
        GarnoRix.entityData[3] = 1;
        assertEquals(3, GameUtils.findEntity(new Dimension(5, 8), 126));
        assertTrue(GarnoRix.soundOn);
        assertEquals("the next level", 9, GarnoRix.mapVariant);
        assertEquals("done", 0, GarnoRix.entityData[3 * 9 + 3]);
        assertEquals("The squad reached the ruins.", GarnoRix.pendingText);
    }

    @Test
    public void checkLevelCompleteNeedsTheRecordsAndThePapers() {
        // Completion needs soundOn and hasPrevLevel. Without soundOn, totalTime stays 0; without
        // the papers it becomes 6. With both it returns true, sets totalTime to 2 and clears
        // soundOn. maxLayer of -1 gives false with totalTime 1.
        assertFalse("the zone is open", GameUtils.checkLevelComplete());
        assertEquals(0, GarnoRix.totalTime);
        GarnoRix.soundOn = true;
        assertFalse(GameUtils.checkLevelComplete());
        assertEquals("no papers yet", 6, GarnoRix.totalTime);
        GarnoRix.hasPrevLevel = true;
        assertTrue(GameUtils.checkLevelComplete());
        assertEquals(2, GarnoRix.totalTime);
        assertFalse(GarnoRix.soundOn);
        GarnoRix.maxLayer = -1;
        assertFalse(GameUtils.checkLevelComplete());
        assertEquals("too few left", 1, GarnoRix.totalTime);
    }

    @Test
    public void savePlayersThenLoadPlayersKeepsTheSquad() {
        garno.currentHealth = 0;
        GameUtils.kill(garno);
        // The 2.5 s wait lets Garno's corpse leave the canvas before the check, and then the save.
        sleep(2500);
        assertFalse("the corpse is left", GarnoRix.canvas.root.children.contains(garno));
        assertTrue(GameUtils.savePlayers());
        assertTrue(GameUtils.loadPlayers());
        // Only Rix comes back, with his New game values: 12 of 12 health, 11 of 11 points, armor
        // 10, 5 coins, 6 rounds and 3 items, the last of type 4.
        assertEquals("only the living", 1, GarnoRix.actors.size());
        Actor saved = (Actor) GarnoRix.actors.elementAt(0);
        assertEquals("Rix", saved.name);
        assertEquals(10, saved.armor);
        assertEquals(12, saved.currentHealth);
        assertEquals(12, saved.maxHealth);
        assertEquals(11, saved.counter);
        assertEquals(11, saved.maxMana);
        assertEquals(5, saved.coins);
        assertEquals(3, saved.items.size());
        assertEquals(6, saved.selectedItem.amount);
        assertEquals(4, ((Offset) saved.items.elementAt(2)).type);
    }
}
