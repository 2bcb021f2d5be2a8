/*
 * Static helpers for a tile-based game on the MIDP platform. They cover resource and record-store
 * loading, map parsing, line tracing, A* pathing, attack and heal rolls, unit selection, a
 * per-unit decision state machine, and menu and wrapped-text drawing. Nearly every method reads or
 * writes the static fields of GarnoRix, so call order matters. moveCursor fills the hero's
 * pathCache and the cursor's selectedIndex, buildPathTo turns a path into direction/offset pairs
 * in an actor's buffs, and applyTileAction consumes those pairs one step per call. Units that are
 * not team 0 are driven by updateState, which recurses through states held in each actor's
 * cooldown until the unit moves or its counter is spent. Tile codes 125 and 126 mark tiles holding
 * actors, and 127 marks an open tile.
 */
package GarnoRix;

import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public abstract class GameUtils {

    /**
     * Single shared generator behind randomInt, so every dice roll and random offset draws from
     * one sequence.
     */
    private static Random random = new Random();

    /**
     * These arrays alternate values in even/odd pairs. Every even entry is an action id that
     * handleMenu handles, and the odd entry is a GarnoRix.texts index, which is the layout
     * drawMenu reads.
     */
    public static int[] slotPairsA = {1, 11, 12, 12, 12, 13, 4, 16, 3, 15, 5, 17, 6, 18};
    public static int[] slotPairsB = {1, 19, 14, 20, 4, 21, 2, 22, 11, 23, 6, 24};
    /**
     * The text ids 25, 26 and 27 paired with actions 7, 8 and 9 are the option labels that
     * saveOptions rebuilds after each toggle.
     */
    public static int[] optionPairs = {7, 25, 8, 26, 9, 27, 10, 28};

    public static int randomInt(int max) {
	// Treats the int as an unsigned 32-bit value, multiplies by max and keeps the top 32 bits,
	// which gives 0..max-1 without a modulo. For example, max 6 with the unsigned value 2^31 gives
	// 6*2^31 >> 32 = 3. A max of 0 always yields 0.
	return (int) ((random.nextInt() & 0xFFFFFFFFL) * max >> 32);
    }

    public static void pause(long timeout) {
	// Busy-waits on the clock instead of sleeping, so the calling thread is occupied for the whole
	// timeout; a zero or negative timeout returns at once.
	if (timeout > 0) {
	    long currentTime = System.currentTimeMillis();
	    while (System.currentTimeMillis() - currentTime < timeout);
	}
    }

    public static Image loadImage(String resId, int resourceSet) {
	byte[] rawImg = null;
	// Each resourceSet is its own archive, so set 3 reads /gfx3.bin; the entry inside it is found
	// by resId.
	rawImg = readResource("/gfx" + resourceSet + ".bin", resId, false);
	// Precondition: the entry must exist, because readResource returns null when it is missing and
	// rawImg.length then throws.
	return Image.createImage(rawImg, 0, rawImg.length);
    }

    public static boolean intersects(Dimension pos1, Dimension size1, Dimension pos2, Dimension size2) {
	// The Dimensions act as points here, with width as x and height as y. The comparisons are
	// strict, so boxes that only share an edge do not intersect: pos1 x 0 with size 16 against
	// pos2 x 16 fails 0+16 > 16.
	if (pos1.width < pos2.width + size2.width && pos1.height < pos2.height + size2.height) {
	    if (pos1.width + size1.width > pos2.width && pos1.height + size1.height > pos2.height) {
		return true;
	    }
	}
	return false;
    }

    /**
     * Sort child objects in canvas or layer using the bubble sort algorithm.
     * 
     * @param c vector downcasted to Actor2
     * @param startSlot first slot to sort
     * @param offset items count from vector end
     */
    public static void sortByX(Vector c, int startSlot, int offset) {
	// Passes repeat until one makes no swap. Each pass compares neighbours from startSlot up to
	// endSlot, which leaves the last offset elements untouched; for example, size 10 with offset 2
	// sorts indexes startSlot..7.
	boolean flag = true;
	Actor2 obj1, obj2;
	int endSlot = c.size() - 1 - offset;
	while (flag == true) {
	    flag = false;
	    for (int a = startSlot; a < endSlot; a++) {
		obj1 = (Actor2) c.elementAt(a);
		obj2 = (Actor2) c.elementAt(a + 1);
		// The sort key is the bottom edge, position.height + size.height, so elements lower on
		// screen end up later in the vector. Equal keys never swap, so their relative order is
		// kept.
		if (obj1.position.height + obj1.size.height > obj2.position.height + obj2.size.height) {
		    c.setElementAt(obj1, a + 1);
		    c.setElementAt(obj2, a);
		    flag = true;
		}
	    }
	}
    }

    /**
     * Read uncompressed file from resource package.
     */
    public static byte[] readResource(String fileName, String resId, boolean saveHandle) {
	byte[] data = null, buff;
	DataInputStream in;
	InputStream is;
	String token;
	int size, nameLength, entryLength;

	// Archive layout as read here: a two-byte big-endian value, then entries made of a one-byte
	// name length, the name bytes, a two-byte big-endian data length and the data.
	try {
	    is = GarnoRix.instance.getClass().getResourceAsStream(fileName);
	    if (is == null) {
		return data;
	    }
	    in = new DataInputStream(is);
	    //scan limit from the header
	    size = in.read() * 256 + in.read();
	    // The loop counter adds only each entry's data length, so the header value bounds the
	    // running total of data bytes walked; name bytes are not counted.
	    for (int a = 0; a < size; a += entryLength) {
		//read length of next file name
		nameLength = in.read();
		buff = new byte[nameLength];
		for (int b = 0; b < nameLength; b++) {
		    buff[b] = in.readByte();
		}
		//read file name and compare it with requested file
		token = new String(buff);
		buff = null;

		entryLength = in.read() * 256 + in.read();
		// The name bytes were turned into a String with the platform default encoding, and
		// compareTo returning 0 means exact equality with resId.
		if (resId.compareTo(token) == 0) {
		    data = new byte[entryLength];
		    //read the file if it matches
		    for (int b = 0; b < entryLength; b++) {
			data[b] = in.readByte();
		    }
		    is.close();
		    return data;
		}
		//go to next file if file name doesn't match
		in.skipBytes(entryLength);
	    }
	    is.close();
	    return null;
	} catch (Exception x) {
	    // Any I/O failure, such as a truncated archive, is printed and yields null, the same
	    // result as a missing archive or entry.
	    System.out.println("EXCEPTION " + x.getMessage());
	    return null;
	}
    }

    /**
     * Performs one action chosen by params[0]. Action 1 attacks tile (params[1], params[2]) with
     * the selected item, 2 heals the actor on that tile, 3 sets movement from the direction bits
     * with the pixel offset in params[1..2], 4 selects a team 0 unit, and 5 faces direction
     * params[1]. Only action 1 can return false, when the counter is below the item cost stats[2]
     * or the item amount is spent. Every other path returns true, even when action 2 does nothing.
     */
    public static boolean runAction(Actor actor, int[] params) {
	int distance;

	switch (params[0]) {
	    case 1:
		if (actor.counter < actor.selectedItem.stats[2] || actor.selectedItem.amount <= 0) {
		    return false;
		}
		int tx = params[1];
		int ty = params[2];
		Actor target = findActor(tx, ty, actor.parent.children);
		if (actor.team == 1) {
		    // Only team 1 attackers pull the camera onto the target tile.
		    centerCamera((Actor2) target);
		}

		// The shake shifts GarnoRix.emptySize.width, the view offset that centerCamera also
		// writes, 3 pixels left and back twice, rendering and flushing each frame. The saved value
		// is restored afterwards.
		GarnoRix.audio.selectedIndex = -1;
		int savedFocus = GarnoRix.emptySize.width;
		GarnoRix.selectedIndex = GarnoRix.effects.popupY;
		//shake the view
		for (int a = 0; a < 2; a++) {
		    GarnoRix.emptySize.width -= 3;
		    GarnoRix.canvas.renderFrame(GarnoRix.canvas.currentGraphics);
		    GarnoRix.canvas.repaint();
		    GarnoRix.canvas.serviceRepaints();
		    GarnoRix.emptySize.width += 3;
		    GarnoRix.canvas.renderFrame(GarnoRix.canvas.currentGraphics);
		    GarnoRix.canvas.repaint();
		    GarnoRix.canvas.serviceRepaints();
		}
		GarnoRix.selectedIndex = -1;
		GarnoRix.emptySize.width = savedFocus;

		// The counter cost is charged only while GarnoRix.mobCount is nonzero, but the item amount
		// drops on every attack.
		if (GarnoRix.mobCount != 0) {
		    actor.counter -= actor.selectedItem.stats[2];
		}
		actor.selectedItem.amount--;
		byte spot;

		// Mode 1 of traceLine returns the map codes along the line. That line can stop early at an
		// actor tile, and the last entry is left out of the barrier count through cycles2.
		Vector tiles = traceLine(1, GarnoRix.tileMap, null, actor.tilePos.width, actor.tilePos.height, tx, ty);
		if (tiles != null) {
		    boolean success = false;
		    int roll = rollDice(1, 100);
		    int barriers = 0;
		    int cycles2 = tiles.size() - 1;

		    int errMax = actor.selectedItem.stats[0];
		    int hitVal = actor.selectedItem.stats[1];

		    boolean sky = false;
		    for (int a = 0; a < cycles2; a++) {
			spot = ((Byte) tiles.elementAt(a)).byteValue();
			// Codes below 125 count as barriers, but only the first 124 on the line counts,
			// because once sky is set each later 124 adds one and removes it again. For example,
			// codes 3, 124, 124 give 2 barriers.
			if (spot < 125) {
			    barriers++;
			    if (sky && spot == 124) {
				barriers--;
			    }
			    if (spot == 124) {
				sky = true;
			    }
			}
		    }
		    // With two or more barriers success stays false here, so only a natural roll below 6
		    // can still hit.
		    if (barriers < 2) {
			// A coin-based modifier computed with integer division that truncates toward zero:
			// coins 3 gives -5, coins 4 gives -25/10 = -2, and coins 5 gives 0.
			distance = (-50 + (actor.coins - 3) * 25) / 10;
			int itug = 0;
			if (actor.isSummoned) {
			    itug = 1;
			}
			int urra = 0;
			if (target != null && target.isSummoned) {
			    urra = 1;
			}
			int min = 0;
			if (barriers != 0) {
			    min = 1;
			}
			// The hit threshold falls by a penalty for each tile past the first. Example: cycles2
			// 3, coins 3, errMax 2, no barriers and no summoned flags gives 100 - 2*(10+5-2) = 74,
			// so rolls 1-73 hit. A roll of 100 is set to hit here, but the over-94 rule below
			// clears it again.
			if (roll < 100 - (cycles2 - 1) * (10 - distance - itug - errMax + min * 10 + urra * 3) || roll == 100) {
				success = true;
			}
		    }

		    // The natural-roll limits run after the formula and override it: rolls 1-5 always hit
		    // and rolls 95-100 always miss.
		    if (roll < 6) {
			success = true;
		    }
		    if (roll > 94) {
			success = false;
		    }

		    if (success) {
			if (target == null) {
			    // A hit on a tile without an actor sets the timer of the effect on that tile whose
			    // kind equals the tile's map code to GarnoRix.barOffset; such an effect must exist
			    // there.
			    findEffect(tx, ty, actor.parent.children, GarnoRix.tileMap[tx][ty]).timer = GarnoRix.barOffset;
			} else {
			    // Damage is 1..hitVal, doubled when the hit roll was exactly 20.
			    int dice = rollDice(1, hitVal);
			    if (roll == 20) {
				dice *= 2;
			    }
			    target.currentHealth -= dice;

			    // Falling to a fifth of maxHealth plus one or lower stuns the target for 3, 6 or 9
			    // and sets isSummoned; for example, maxHealth 20 stuns at 5 or less.
			    if (target.currentHealth <= target.maxHealth / 5 + 1) {
				target.stunTime = 3 * (1 + randomInt(3));
				target.popupTimer = 0;
				target.popupType = -3;
				target.isSummoned = true;
			    }
			    // The target's counter is reset to (armor + currentHealth) / 2, the same formula
			    // reviveUnits uses.
			    target.counter = (target.armor + target.currentHealth) / 2;
			    // kill sets its own popup on death, so the damage popup is set only for survivors.
			    if (!kill(target)) {
				target.popupTimer = 0;
				target.popupType = dice;
			    }
			}
		    } else if (target != null) {
			// popupType -1 marks a miss on the target.
			target.popupTimer = 0;
			target.popupType = -1;
		    }
		    // The HUD is redrawn and the cursor re-evaluated on the attacked tile, so its offered
		    // action reflects the new state.
		    GarnoRix.effects.drawHud();
		    moveCursor(tx, ty);
		}
		break;

	    case 2:
		// Precondition: an actor must stand on the tile, because findActor returns null otherwise.
		target = findActor(params[1], params[2], actor.parent.children);
		// Nothing is spent when the target is at full health, the item is used up, or the healer
		// has 3 or less counter; the method still returns true.
		if (target.currentHealth >= target.maxHealth
		    || actor.selectedItem.amount <= 0
		    || actor.counter <= 3) {

		    break;
		}
		actor.selectedItem.amount--;
		int temp = target.currentHealth;
		// Heals 1d6+3, capped at maxHealth; for example, 10 of 20 with a roll of 4 becomes 17.
		target.currentHealth = Math.min(target.maxHealth, target.currentHealth + rollDice(1, 6) + 3);
		// For a heal, the target's maxMana is recomputed from the new health; its counter is left
		// unchanged.
		target.maxMana = (target.armor + target.currentHealth) / 2;
		// With no mobs left, reviveUnits refills every actor instead of charging the healer 4.
		if (GarnoRix.mobCount == 0) {
		    reviveUnits();
		} else {
		    actor.counter -= 4;
		}
		// Lifting a unit above the stun threshold ends its stun and turns it to face code 8
		// through action 5; popupValue holds the health actually gained.
		if (target.currentHealth > target.maxHealth / 5 + 1) {
		    target.stunTime = 0;
		    runAction(target, new int[]{5, 8});
		    target.popupValue = target.currentHealth - temp;
		    target.popupTimer = 0;
		    target.popupType = -4;
		}
		GarnoRix.effects.drawHud();
		moveCursor(params[1], params[2]);
		break;

	    case 3:
		// Each bit test overwrites the one before, so bits 1 and 2 together give down, and 4 and 8
		// together give right. Combined codes from buildPathTo, such as 5 (up and left) or 10
		// (down and right), set both axes.
		actor.dirX = 0;
		actor.dirY = 0;

		//direction bits: 1 up, 2 down, 4 left, 8 right
		if ((actor.direction & 1) == 1) {
		    actor.dirY = -1;
		}
		if ((actor.direction & 2) == 2) {
		    actor.dirY = 1;
		}
		if ((actor.direction & 4) == 4) {
		    actor.dirX = -1;
		}
		if ((actor.direction & 8) == 8) {
		    actor.dirX = 1;
		}
		// moveOffset holds the pixel distance still to travel, taken from the Dimension that
		// buildPathTo stores next to each direction.
		actor.moveOffset.width = params[1];
		actor.moveOffset.height = params[2];
		break;

	    case 4:
		// Runs the same team 0 selection that checkDeath uses when a round of team 1 turns ends.
		selectActor(GarnoRix.canvas.root.children, 0);
		break;

	    case 5:
		// Two tables, one for each value of isSummoned. Entries 0 and 1 are the baseFrame for up
		// and down; entries 2-3 and 4-5 are attackSpeed and baseFrame pairs for the left-ward and
		// right-ward facings.
		int[] rotateHer = {7, 0, 3, 3, 3, 3};
		int[] rotateMob = {16, 10, 2, 13, 2, 13};
		int[] rotate;
		if (actor.isSummoned) {
		    rotate = rotateMob;
		} else {
		    rotate = rotateHer;
		}
		actor.direction = params[1];
		// Up (1) and down (2) keep attackSpeed 2 and restart the animation at frame 0. Codes 4, 5
		// and 6 take the left-ward pair and 8, 9 and 10 the right-ward pair. Any other code
		// changes only direction and attackSpeed.
		actor.attackSpeed = 2;

		switch (actor.direction) {
		    case 1:
			actor.frameOffset = 0;
			actor.baseFrame = rotate[0];
			break;
		    case 2:
			actor.frameOffset = 0;
			actor.baseFrame = rotate[1];
			break;
		    case 4:
			actor.attackSpeed = rotate[2];
			actor.baseFrame = rotate[3];
			break;
		    case 5:
			actor.attackSpeed = rotate[2];
			actor.baseFrame = rotate[3];
			break;
		    case 6:
			actor.attackSpeed = rotate[2];
			actor.baseFrame = rotate[3];
			break;
		    case 8:
			actor.attackSpeed = rotate[4];
			actor.baseFrame = rotate[5];
			break;
		    case 9:
			actor.attackSpeed = rotate[4];
			actor.baseFrame = rotate[5];
			break;
		    case 10:
			actor.attackSpeed = rotate[4];
			actor.baseFrame = rotate[5];
			break;
		}
		// Keeps frameOffset inside the new animation length, restarting at 1 when the new
		// attackSpeed is shorter.
		if (actor.frameOffset > actor.attackSpeed) {
		    actor.frameOffset = 1;
		}
		break;
	}
	return true;
    }

    /**
     * Roll dice and sum the results.
     * 
     * @param times Number of times to roll.
     * @param dice Number of dice faces.
     * @return Sum of the roll.
     */
    public static int rollDice(int times, int dice) {
	// Each roll adds 1..dice from randomInt, so 2d6 ranges from 2 to 12; times 0 returns 0.
	int roll = 0;
	for (int a = 0; a < times; a++) {
	    roll += randomInt(dice) + 1;
	}
	return roll;
    }

    /**
     * Find in actors by map position.
     * 
     * @param mapX Map X coordinate.
     * @param mapY Map Y coordinate.
     * @param c Vector to search.
     * @return Reference to a game unit or null if it wasn't found.
     */
    public static Actor findActor(int mapX, int mapY, Vector c) {
	Actor object1;
	Dimension object2;
	// Linear scan that skips non-Actor children and returns the first Actor whose tilePos equals
	// the tile under sameSize. When two actors share a tile, the earlier one in the vector wins.
	for (int a = 0; a < c.size(); a++) {
	    if (c.elementAt(a) instanceof Actor) {
		object1 = (Actor) c.elementAt(a);
		object2 = new Dimension(mapX, mapY);
		if (object1.tilePos.sameSize(object2)) {
		    return object1;
		}
	    }
	}
	return null;
    }

    /**
     * Matches the first Effect whose pixel offset equals the tile coordinates times
     * GarnoRix.tileSize. A frameId of 0 or more also requires effect.kind to equal it, while -1
     * accepts any kind; null is returned when nothing matches.
     */
    public static Effect findEffect(int mapX, int mapY, Vector c, int frameId) {
	Effect effect;
	Dimension dim1;
	for (int a = 0; a < c.size(); a++) {
	    if (c.elementAt(a) instanceof Effect) {
		effect = (Effect) c.elementAt(a);
		dim1 = new Dimension(GarnoRix.tileSize.width * mapX, GarnoRix.tileSize.height * mapY);
		if (frameId > -1) {
		    if (effect.kind == frameId && effect.offset.sameSize(dim1)) {
			return effect;
		    }
		} else if (effect.offset.sameSize(dim1)) {
		    return effect;
		}
	    }
	}
	return null;
    }

    /**
     * Add an item to an actor's inventory.
     * 
     * @param type Item type to add.
     * @param amount Amount of items to add, can be a negative value.
     */
    public static void addItem(Actor actor, int type, int amount) {
	Offset item;

	// An amount of 0 changes nothing, not even the selected item.
	if (amount == 0) {
	    return;
	}

	boolean noun = false;
	// Every existing entry of that type receives the amount. When none exists, a new Offset is
	// appended with its stats row from GarnoRix.directionTable[type], so a negative amount with no
	// entry creates one holding that negative count.
	for (int a = 0; a < actor.items.size(); a++) {
	    item = (Offset) actor.items.elementAt(a);
	    if (item.type == type) {
		item.add(amount);
		noun = true;
	    }
	}
	if (!noun) {
	    item = new Offset(type, amount);
	    item.stats = GarnoRix.directionTable[type];
	    actor.items.addElement(item);
	    // The first item an actor receives becomes its selected item.
	    if (actor.items.size() == 1) {
		actor.selectedItem = (Offset) actor.items.elementAt(0);
	    }
	}
    }

    /**
     * Create effects for map codes below 124, loading missing images into the cache.
     * 
     * @param mapData
     * @param tileSize
     * @param c vector to populate
     */
    public static void addTiles(byte[][] mapData, Dimension tileSize, Vector c) {
	// GarnoRix.digitCodes records which code each GarnoRix.digitImages slot holds; an entry of 127
	// marks a free slot.
	byte[] cache = GarnoRix.digitCodes;

	int slot = 0;
	boolean found = false;
	for (int a = 0; a < mapData.length; a++) {
	    for (int b = 0; b < mapData[a].length; b++) {
		byte code = mapData[a][b];
		// Codes 124 and above are not turned into effects here.
		if (code < 124) {
		    found = false;
		    // The search stops at the first slot already holding this code or at the first free
		    // slot. If it finds neither, slot keeps the value carried from the previous tile plus
		    // one.
		    for (int c2 = 0; c2 < cache.length; c2++) {
			if (cache[c2] == code) {
			    slot = c2;
			    found = true;
			    break;
			} else if (cache[c2] == 127) {
			    slot = c2;
			    break;
			}
		    }
		    if (!found) {
			// The archive depends on the code: codes below 10 come from set 3, codes 10 to 19 from
			// set 4, and the rest from set 5. The entry name is the code in decimal, so code 12
			// reads entry "12" from /gfx4.bin.
			if (code < 10) {
			    GarnoRix.digitImages[slot] = GameUtils.loadImage(String.valueOf(code), 3);
			} else if (code < 20) {
			    GarnoRix.digitImages[slot] = GameUtils.loadImage(String.valueOf(code), 4);
			} else {
			    GarnoRix.digitImages[slot] = GameUtils.loadImage(String.valueOf(code), 5);
			}
			cache[slot] = code;
		    }
		    // The first map index is x and the second is y, matching how tileMap, itemLayer and
		    // visitMarks are indexed throughout.
		    c.addElement(new Effect(code, a * tileSize.width, b * tileSize.height, 0, 0, slot));
		    slot++;
		}
	    }
	}
    }

    public static byte[][] parseMap(byte[] buff) {
	// buff[0] sizes the first dimension and buff[1] the second, followed by the cells with the
	// second index running fastest. For example, header 2, 3 fills out[0][0..2] from buff[2..4]
	// and out[1][0..2] from buff[5..7]. The sizes are signed bytes, so they must stay within
	// 1..127.
	byte[][] out = new byte[(int) buff[0]][(int) buff[1]];
	int slot = 2;
	for (int a = 0; a < buff[0]; a++) {
	    for (int b = 0; b < buff[1]; b++) {
		out[a][b] = buff[slot++];
	    }
	}
	return out;
    }

    public static void centerCamera(Actor2 focus) {
	Actor2 canvas = GarnoRix.canvas.root;
	// A map wider than the canvas is scrolled so the focus sits on the middle whole tile column:
	// canvas 176, tile 16 and focus offset 320 give -320 + 5*16 = -240. A narrower map is centred
	// instead, so a 128-pixel map on a 176-pixel canvas gives 88 - 64 = 24.
	if (GarnoRix.audio.mapWidthPx > canvas.size.width) {
	    GarnoRix.emptySize.width = 0 - focus.offset.width + (canvas.size.width / GarnoRix.tileSize.width / 2) * GarnoRix.tileSize.width;
	} else {
	    GarnoRix.emptySize.width = canvas.size.width / 2 - (GarnoRix.audio.mapWidthPx / 2);
	}
	// The vertical offset follows the same two rules using heights.
	if (GarnoRix.audio.mapHeightPx > canvas.size.height) {
	    GarnoRix.emptySize.height = 0 - focus.offset.height + (canvas.size.height / GarnoRix.tileSize.height / 2) * GarnoRix.tileSize.height;
	} else {
	    GarnoRix.emptySize.height = canvas.size.height / 2 - (GarnoRix.audio.mapHeightPx / 2);
	}

	// The result lives in emptySize and is copied into the camera layer's offset, then the HUD is
	// redrawn.
	GarnoRix.camera.offset.width = GarnoRix.emptySize.width;
	GarnoRix.camera.offset.height = GarnoRix.emptySize.height;
	GarnoRix.effects.drawHud();
    }

    public static void selectActor(Vector c, int selectMob) {
	// Nothing happens when maxLayer is -1 or when the requested team has no units left; spawnCount
	// counts team 0 and mobCount counts team 1.
	if (GarnoRix.maxLayer == -1
	    || (selectMob == 0 && GarnoRix.spawnCount == 0)
	    || (selectMob == 1 && GarnoRix.mobCount == 0)) {

	    return;
	}
	boolean sign = false;
	boolean checkState = false;
	boolean flag = false;
	int counter = 0;

	// When selection passes from a team 1 hero back to team 0, that hero is deselected. The loop
	// then looks only for the actor whose typeId matches GarnoRix.tickCount, which holds the last
	// team 0 selection.
	if (GarnoRix.hero != null && GarnoRix.hero.team == 1 && selectMob == 0) {
	    GarnoRix.hero.setSelected(false);
	    sign = true;
	}

	Actor actor;

	for (int a = 0; a < c.size(); a++) {
	    if (!(c.elementAt(a) instanceof Actor)) {
		continue;
	    }
	    actor = (Actor) c.elementAt(a);
	    if (sign) {
		if (actor.typeId == GarnoRix.tickCount) {
		    counter = a;
		    break;
		}
	    } else {
		// Otherwise the first unselected unit of the team is kept as a fallback; team 1 units
		// qualify only while their counter is above 0.
		if (actor.team == selectMob && !flag && !actor.isSelected
		    && (actor.team == 0 || actor.team == 1 && actor.counter > 0)) {
		    counter = a;
		    flag = true;
		}
		// Every selected actor passed is deselected, and the first unselected team member after it
		// replaces the fallback, so repeated calls cycle forward through the vector.
		if (actor.isSelected) {
		    actor.setSelected(false);
		    checkState = true;
		    // Passing a selected unit of the other team after a candidate is found ends the search
		    // early.
		    if (actor.team != selectMob && flag) {
			break;
		    }
		} else if (actor.team == selectMob && !actor.isSelected && checkState && flag) {
		    counter = a;
		    break;
		}
	    }
	}
	// Index 0 counts as not found, so the child at index 0 is never chosen. With no candidate, the
	// hero is cleared and the search repeats; because hero is now null, the tickCount branch is
	// skipped.
	if (counter > 0) {
	    actor = ((Actor) c.elementAt(counter));
	    actor.setSelected(true);
	    // Choosing a team 0 unit records its typeId, moves the cursor onto it and centres the
	    // camera. A team 1 unit is centred only while pauseFlag is set.
	    if (actor.team == 0) {
		GarnoRix.tickCount = actor.typeId;
		GameUtils.moveCursor(actor.tilePos.width, actor.tilePos.height);
		GameUtils.centerCamera((Actor2) actor);
	    } else if (GarnoRix.pauseFlag) {
		GameUtils.centerCamera((Actor2) actor);
	    }
	} else {
	    GarnoRix.hero = null;
	    selectActor(c, selectMob);
	}
    }

    public static void moveCursor(int mapX, int mapY) {
	GarnoRix.pendingActor = null;

	// Coordinates are clamped into the map, so -2 becomes 0 and mapSize.width becomes width-1.
	mapX = Math.max(0, Math.min(GarnoRix.mapSize.width - 1, mapX));
	mapY = Math.max(0, Math.min(GarnoRix.mapSize.height - 1, mapY));

	Cursor cursor = GarnoRix.audio;
	Actor actor = GarnoRix.hero;
	cursor.lastPosition = new Dimension(cursor.offset.width, cursor.offset.height);
	cursor.offset.width = mapX * GarnoRix.tileSize.width;
	cursor.offset.height = mapY * GarnoRix.tileSize.height;
	cursor.cursorTile = new Dimension(cursor.getViewColumns(), cursor.getViewRows());
	// On the bottom map row the bar offset is -6; elsewhere it is the cursor height.
	if (cursor.cursorTile.height == GarnoRix.mapSize.height - 1) {
	    cursor.barOffsetY = -6;
	} else {
	    cursor.barOffsetY = cursor.size.height;
	}
	cursor.selectedIndex = 0;
	cursor.chargeAmount = 0;
	byte tileId = GarnoRix.tileMap[cursor.cursorTile.width][cursor.cursorTile.height];

	// For team 0, an unrevealed tile (visitMarks 0) offers nothing, unless levelLoaded or
	// pauseFlag is set.
	if (GarnoRix.visitMarks[mapX][mapY] == 0 && actor.team == 0 && !GarnoRix.levelLoaded && !GarnoRix.pauseFlag) {
	    actor.pathCache = null;
	    cursor.selectedIndex = 0;
	    return;
	}

	// Team 0 is also offered nothing on tiles more than 5 away on either axis, except tiles coded
	// 125 or 19.
	if (actor.team == 0
	    && tileId != 125
	    && tileId != 19) {

	    int u = Math.abs(actor.tilePos.width - mapX);
	    int v = Math.abs(actor.tilePos.height - mapY);
	    if (u > 5 || v > 5) {
		actor.pathCache = null;
		cursor.selectedIndex = 0;
		return;
	    }
	}
	// Only open tiles get a path. findPath returns null for the rejected start/target cases and an
	// empty vector when the search never reaches the target.
	if (tileId == 127) {
	    actor.pathCache = findPath((byte) (actor.tilePos.width), (byte) (actor.tilePos.height), (byte) (cursor.cursorTile.width), (byte) (cursor.cursorTile.height), GarnoRix.tileMap);
	} else {
	    actor.pathCache = null;
	}
	// Item type 5 costs 2 counter when levelLoaded is set and 4 otherwise. The cost is written
	// into the item's stats before the checks below read stats[2].
	if (actor.selectedItem != null && actor.selectedItem.type == 5) {
	    if (GarnoRix.levelLoaded) {
		actor.selectedItem.stats[2] = 2;
	    } else {
		actor.selectedItem.stats[2] = 4;
	    }
	}

	try {
	    switch (tileId) {
		case 124:
		    cursor.selectedIndex = 1;
		    break;
		case 125:
		    Actor target = findActor(cursor.cursorTile.width, cursor.cursorTile.height, GarnoRix.canvas.root.children);
		    GarnoRix.pendingActor = target;
		    cursor.timerStart = 0;
		    // An attack is offered only on an unhidden target, by an unstunned hero, with a
		    // selected item of type 0-2 or 5 whose cost and amount are covered. The counter and
		    // amount tests are the same ones that runAction action 1 applies.
		    if (target.isHidden
			|| actor.stunTime != 0
			|| actor.selectedItem == null
			|| (actor.selectedItem.type >= 3 && actor.selectedItem.type != 5)
			|| actor.counter < actor.selectedItem.stats[2]
			|| actor.selectedItem.amount <= 0) {

			GarnoRix.pendingActor = null;
			cursor.selectedIndex = 0;
			break;
		    }
		    cursor.selectedIndex = 2;
		    cursor.chargeAmount = actor.selectedItem.stats[2];
		    break;
		case 126:
		    target = findActor(cursor.cursorTile.width, cursor.cursorTile.height, GarnoRix.canvas.root.children);
		    // pendingActor and timerStart are set for an actor tile only while effects.frameCount
		    // is nonzero.
		    if (GarnoRix.effects.frameCount != 0) {
			GarnoRix.pendingActor = target;
			cursor.timerStart = System.currentTimeMillis();
		    }
		    // A heal is offered under the limits that runAction action 2 enforces: item type 3,
		    // amount left, counter above 3 and a wounded target.
		    if (actor.selectedItem != null && actor.selectedItem.type == 3
			&& actor.selectedItem.amount > 0
			&& actor.counter > 3
			&& target.currentHealth < target.maxHealth) {

			cursor.selectedIndex = 4;
			cursor.chargeAmount = 4;
		    }
		    // On the hero's own tile, item type 4 or 5 with counter above 5 offers index 5 at cost
		    // 6, replacing any heal offer set just above.
		    if (target == actor
			&& actor.selectedItem != null
			&& actor.selectedItem.type == 4
			&& actor.counter > 5) {

			cursor.chargeAmount = 6;
			cursor.selectedIndex = 5;
		    }
		    if (target == actor
			&& actor.selectedItem != null
			&& actor.selectedItem.type == 5
			&& actor.counter > 5) {

			cursor.chargeAmount = 6;
			cursor.selectedIndex = 5;
		    }
		    break;
		// An open tile offers movement when its path is non-empty; a null pathCache throws, and
		// the catch below handles it.
		case 127:
		    if (actor.pathCache.size() != 0) {
			cursor.selectedIndex = 3;
		    }
		    break;
	    }
	    Effect menuIcon;
	    // For codes below 91, menuIds is walked looking for an effect of each listed kind on the
	    // tile. With an item selected, the first match offers index 2 at the item cost for types
	    // 0-2 or 5, and index 0 for other types. Each pass that ends without a match leaves index
	    // 1.
	    if (tileId < 91) {
		for (int a = 0; a < GarnoRix.menuIds.length; a++) {
		    menuIcon = GameUtils.findEffect(cursor.cursorTile.width, cursor.cursorTile.height, GarnoRix.canvas.root.children, GarnoRix.menuIds[a]);
		    if (GarnoRix.menuIds[a] == menuIcon.kind && actor.selectedItem != null) {
			if (actor.selectedItem.type < 3 || actor.selectedItem.type == 5) {
			    cursor.chargeAmount = actor.selectedItem.stats[2];
			    cursor.selectedIndex = 2;
			    break;
			}
			cursor.selectedIndex = 0;
			break;
		    }
		    cursor.selectedIndex = 1;
		}
	    }
	    // An item lying on the tile overrides all of the above: index 5 when the path is non-empty
	    // and the counter covers its length plus one, otherwise 0.
	    if (GarnoRix.itemLayer[cursor.cursorTile.width][cursor.cursorTile.height] != 127) {
		if (actor.pathCache.size() > 0 && actor.counter >= actor.pathCache.size() + 1) {
		    cursor.selectedIndex = 5;
		} else {
		    cursor.selectedIndex = 0;
		}
	    }
	} catch (Exception x) {
	    // Any exception inside the block, such as a null pathCache, target or effect, leaves
	    // selectedIndex at 1.
	    cursor.selectedIndex = 1;
	}
    }

    /**
     * One A* expansion over a grid indexed [x][y]. As used here, rank and level hold a node's own
     * x and y, score and parentY hold its parent's coordinates, speed is the cost so far, armor
     * the heuristic, and state their sum.
     */
    public static void expandPath(byte startX, byte startY, byte targetX, byte targetY, UnitStats[][] aNode, Vector open, Vector closed, Vector path) {
	int nextG = 1000;
	UnitStats currNode;
	UnitStats other;
	byte tX = 0;
	byte tY = 0;
	int newCost;
	Dimension mapSize = GarnoRix.mapSize;

	byte curX = (byte) (clamp(startX, 0, mapSize.width));
	byte curY = (byte) (clamp(startY, 0, mapSize.height));

	currNode = aNode[curX][curY];

	// Upper bounds are exclusive, so clamping them to width and height keeps neighbours within
	// 0..width-1. The 3x3 block includes the current node itself.
	for (byte a = (byte) (clamp(curY - 1, 0, mapSize.height)); a < (byte) (clamp(curY + 2, 0, mapSize.height)); a++) {
	    for (byte b = (byte) (clamp(curX - 1, 0, mapSize.width)); b < (byte) (clamp(curX + 2, 0, mapSize.width)); b++) {
		int closedIndex = closed.indexOf(aNode[b][a]);
		// Only open tiles (type 127) that are not yet closed are considered.
		if (aNode[b][a].type == 127 && closedIndex == -1) {
		    int openIndex = open.indexOf(aNode[b][a]);
		    if (openIndex == -1) {
			aNode[b][a].score = curX;
			aNode[b][a].parentY = curY;
			// Straight steps cost 10 and diagonal steps 14. The heuristic is the Manhattan
			// distance times 10, so a neighbour 3 across and 2 down from the target gets 50.
			if (b != curX && a != curY) {
			    newCost = 14;
			} else {
			    newCost = 10;
			}
			aNode[b][a].speed = (byte) (aNode[curX][curY].speed + newCost);
			aNode[b][a].armor = (byte) ((Math.abs(targetX - b) + Math.abs(targetY - a)) * 10);
			aNode[b][a].state = (byte) (aNode[b][a].speed + aNode[b][a].armor);
			open.addElement(aNode[b][a]);
		    } else {
			other = (UnitStats) open.elementAt(openIndex);
			// Skips the open entry that is the current node itself; for any other entry, a cheaper
			// route through the current node re-parents it.
			if (other.rank != curX || other.level != curY) {
			    if (b != curX && a != curY) {
				newCost = 14;
			    } else {
				newCost = 10;
			    }
			    byte cost = (byte) (currNode.speed + newCost);
			    if (cost < other.speed) {
				other.score = curX;
				other.parentY = curY;
				other.speed = cost;
				other.armor = (byte) ((Math.abs(b - targetX) + Math.abs(a - targetY)) * 10);
				other.state = (byte) (aNode[b][a].speed + aNode[b][a].armor);
			    }
			}
		    }
		}
	    }
	}

	// The current node moves from open to closed, so closed[0] is always the start node, which the
	// path rebuild below stops at.
	open.removeElement(currNode);
	closed.addElement(currNode);
	for (int a = 0; a < open.size(); a++) {
	    other = (UnitStats) open.elementAt(a);
	    // Finding the target in the open list builds the path target-first: the target, each
	    // parent in turn, and finally the start. Clearing open ends findPath's loop.
	    if (other.rank == targetX && other.level == targetY) {
		path.addElement(new Dimension(other.rank, other.level));
		UnitStats first = (UnitStats) closed.elementAt(0);
		//walk back through parents to the start node
		while (other.score != first.rank || other.parentY != first.level) {
		    byte px = (byte) other.score;
		    byte py = other.parentY;
		    path.addElement(new Dimension(px, py));
		    other = aNode[px][py];
		}
		path.addElement(new Dimension(other.score, other.parentY));
		open.removeAllElements();
		return;
	    }
	    // Otherwise the open node with the lowest total is expanded next; with <=, the last of
	    // equal totals wins. Its coordinates go to GarnoRix.pairBuffer for findPath's next call.
	    // When open is empty, 0,0 is written and the loop stops.
	    if (other.state <= nextG) {
		nextG = other.state;
		tX = other.rank;
		tY = other.level;
	    }
	}
	GarnoRix.pairBuffer[0] = tX;
	GarnoRix.pairBuffer[1] = tY;
    }

    public static int clamp(int index, int min, int max) {
	// Limits index to min..max inclusive; for example, clamp(-1, 0, 9) is 0 and clamp(12, 0, 9) is
	// 9.
	return Math.max(min, Math.min(max, index));
    }

    /**
     * Find a path from one node to another in a simple grid map using A-star.
     * 
     * @param startX Start position X.
     * @param startY Start position Y.
     * @param targetX Target position X.
     * @param targetY Target position Y.
     * @param m Pathing map.
     * @return Vector of nodes, null if start and target are equal or not usable.
     */
    public static Vector findPath(byte startX, byte startY, byte targetX, byte targetY, byte[][] m) {
	// The start must be an actor tile (code 125 or above), the target must be an open 127 tile,
	// and the two must differ.
	if (startX == targetX && startY == targetY || m[startX][startY] < 125 || m[targetX][targetY] != 127) {
	    return null;
	}
	Vector openSet = new Vector();
	Vector closedSet = new Vector();
	Vector resPath = new Vector();
	// A fresh node grid is built for each search from the map codes, so no score survives between
	// searches.
	UnitStats[][] node = new UnitStats[m.length][m[0].length];
	for (byte a = 0; a < m.length; a++) {
	    for (byte b = 0; b < m[0].length; b++) {
		node[a][b] = new UnitStats(m[a][b], b, a);
	    }
	}
	// GarnoRix.pairBuffer hands over the next node to expand: it is seeded with the start here and
	// overwritten by each expandPath call.
	GarnoRix.pairBuffer[0] = startX;
	GarnoRix.pairBuffer[1] = startY;

	// openEmpty starts at -1, so the first expansion runs even though open is still empty. After
	// that the loop runs while open holds nodes, and the result stays empty if the target is never
	// reached.
	int openEmpty = -1;
	while (openSet.size() > openEmpty) {
	    openEmpty = 0;
	    expandPath(GarnoRix.pairBuffer[0], GarnoRix.pairBuffer[1], targetX, targetY, node, openSet, closedSet, resPath);
	    System.gc();
	}
	return resPath;
    }

    public static boolean buildPathTo(Actor actor, int targetX, int targetY) {
	Vector path, nodes;
	// A pathCache filled by moveCursor takes priority, and targetX and targetY are then not used.
	if (actor.pathCache != null) {
	    nodes = actor.pathCache;
	} else {
	    nodes = findPath((byte) actor.tilePos.width, (byte) actor.tilePos.height, (byte) targetX, (byte) targetY, GarnoRix.tileMap);
	}
	if (nodes == null || nodes.size() == 0) {
	    return false;
	}
	path = nodes;
	Dimension sX = new Dimension(actor.offset.width, actor.offset.height);
	int vX, vY;
	Dimension findDirection;
	Integer directionFound;
	// The path runs target-first with the start last. The walk therefore begins at index size-2,
	// the first step after the start, and ends at the target at index 0.
	for (int a = path.size() - 2; a >= 0; a--) {
	    findDirection = (Dimension) path.elementAt(a);
	    // vX and vY are pixel deltas from the position reached so far. With 16-pixel tiles and the
	    // actor at (32,32), next node (3,2) gives vX 16 and vY 0, which means direction 8 and
	    // offset (16,0).
	    vX = findDirection.width * GarnoRix.tileSize.width - sX.width;
	    vY = findDirection.height * GarnoRix.tileSize.height - sX.height;
	    sX.width += vX;
	    sX.height += vY;
	    directionFound = new Integer(0);
	    // Direction codes are the bit sums that runAction action 3 reads: 1 up, 2 down, 4 left, 8
	    // right, and 5, 6, 9 and 10 for diagonals; 0 means no movement.
	    if (vX == 0 && vY < 0) {
		directionFound = new Integer(1);
	    }
	    if (vX == 0 && vY > 0) {
		directionFound = new Integer(2);
	    }
	    if (vX > 0 && vY == 0) {
		directionFound = new Integer(8);
	    }
	    if (vX < 0 && vY == 0) {
		directionFound = new Integer(4);
	    }
	    if (vX > 0 && vY > 0) {
		directionFound = new Integer(10);
	    }
	    if (vX < 0 && vY < 0) {
		directionFound = new Integer(5);
	    }
	    if (vX > 0 && vY < 0) {
		directionFound = new Integer(9);
	    }
	    if (vX < 0 && vY > 0) {
		directionFound = new Integer(6);
	    }
	    // Pairs are appended to buffs without clearing it, so the callers here empty buffs
	    // beforehand.
	    actor.buffs.addElement(directionFound);
	    actor.buffs.addElement(new Dimension(Math.abs(vX), Math.abs(vY)));
	}
	return true;
    }

    public static boolean checkLevelComplete() {
	int a;
	// With maxLayer at -1 the result is totalTime 1 and the level is not complete.
	if (GarnoRix.maxLayer == -1) {
	    GarnoRix.effects.messageTimer = 1;
	    GarnoRix.totalTime = 1;
	    return false;
	}
	// While soundOn is false, completion is blocked on a safe level or by any 9-byte entity record
	// whose state byte is 2.
	if (!GarnoRix.soundOn) {
	    if (GarnoRix.isSafeLevel) {
		return false;
	    }
	    for (a = 0; a < GarnoRix.entityData.length; a += 9) {
		if (GarnoRix.entityData[a + 3] == 2) {
		    return false;
		}
	    }
	}

	GarnoRix.effects.messageTimer = 1;
	// With startRow 0 and no hasPrevLevel, the result is totalTime 6 and the level is not
	// complete.
	if (GarnoRix.startRow == 0 && !GarnoRix.hasPrevLevel) {
	    GarnoRix.totalTime = 6;
	    return false;
	}

	// Completion clears soundOn and reports totalTime 2; this is the only path that returns true.
	GarnoRix.soundOn = false;
	GarnoRix.totalTime = 2;

	return true;
    }

    /**
     * Walks entityData in 9-byte records, updating the state byte at offset 3 and queuing the
     * record's text, and returns the record number a/9 or -1. Bytes as used here: 0-1 tile x,y; 2
     * event kind; 3 state; 4-5 area width and height, or a typeId for kind 127; 6 count threshold;
     * 7 mode; 8 next mapVariant.
     */
    public static int findEntity(Dimension pos, int event) {
	Dimension eventPoint = new Dimension(0, 0);

	for (int a = 0; a < GarnoRix.entityData.length; a += 9) {
	    eventPoint.width = GarnoRix.entityData[a];
	    eventPoint.height = GarnoRix.entityData[a + 1];

	    // For event 126 the record's area is scanned for tiles coded 126. Once the count reaches
	    // byte 6, the record can fire, but only while its state byte is above 0.
	    if (GarnoRix.entityData[a + 2] == 126 && event == 126) {
		//event from code in map, find number of codes in range
		int eventCount = 0;
		for (int b = eventPoint.width; b < eventPoint.width + GarnoRix.entityData[a + 4]; b++) {
		    for (int c = eventPoint.height; c < eventPoint.height + GarnoRix.entityData[a + 5]; c++) {
			if (GarnoRix.tileMap[b][c] == 126) {
			    eventCount++;
			    if (eventCount < GarnoRix.entityData[a + 6]) {
				continue;
			    }
			    // Mode 2 also needs the count to equal spawnCount and no other pending record: one
			    // with state 2 that is either kind 126 with a different mode or any other kind.
			    // When such a record exists, this record's number is returned without firing it.
			    if (GarnoRix.entityData[a + 7] == 2 && GarnoRix.entityData[a + 3] > 0 && eventCount == GarnoRix.spawnCount) {
				for (int d = 0; d < GarnoRix.entityData.length; d += 9) {
				    if (GarnoRix.entityData[d + 3] == 2 && GarnoRix.entityData[d + 2] == 126 && GarnoRix.entityData[d + 7] != 2
						    || GarnoRix.entityData[d + 3] == 2 && GarnoRix.entityData[d + 2] != 126) {
					return a / 9;
				    }
				}
				// Firing in mode 2 sets soundOn, clears the state and takes the next mapVariant
				// from byte 8.
				GarnoRix.soundOn = true;
				GarnoRix.entityData[a + 3] = 0;
				GarnoRix.mapVariant = GarnoRix.entityData[a + 8];

				GarnoRix.pendingText = GarnoRix.entityTexts[a / 9];

				GarnoRix.totalTime = 3;
				GarnoRix.effects.messageTimer = 1;
				return a / 9;
			    } else if (GarnoRix.entityData[a + 7] != 2 && GarnoRix.entityData[a + 3] > 0) {
				GarnoRix.entityData[a + 3] = 0;

				GarnoRix.pendingText = GarnoRix.entityTexts[a / 9];

				GarnoRix.totalTime = 3;
				GarnoRix.effects.messageTimer = 1;
				return a / 9;
			    }
			}
		    }
		}
	    } else {
		// Event 127 matches the actor standing on pos by its typeId, so an actor must be on that
		// tile.
		if (GarnoRix.entityData[a + 2] == 127 && event == 127) {
		    Actor actor = GameUtils.findActor(pos.width, pos.height, GarnoRix.canvas.root.children);
		    if (GarnoRix.entityData[a + 4] == actor.typeId) {
			GarnoRix.entityData[a + 3] = 1;
			return a / 9;
		    }
		}

		// All other events need an exact tile match and the same kind. The text is shown only
		// while the hero is on team 0.
		if (eventPoint.width == pos.width && eventPoint.height == pos.height) {
		    if (GarnoRix.entityData[a + 2] == event) {
			GarnoRix.entityData[a + 3] = 1;
			if (GarnoRix.hero.team == 0) {
			    GarnoRix.pendingText = GarnoRix.entityTexts[a / 9];
			    GarnoRix.totalTime = 3;
			    GarnoRix.effects.messageTimer = 1;
			}
			return a / 9;
		    }
		}
	    }
	}
	return -1;
    }

    public static void applyTileAction(Actor actor) {
	byte position;

	// Team 1 units get a stride of 16 while hidden and 4 otherwise.
	if (actor.team == 1) {
	    if (!actor.isHidden) {
		actor.stride.width = 4;
		actor.stride.height = 4;
	    } else {
		actor.stride.width = 16;
		actor.stride.height = 16;
	    }
	}

	// Pending buffs hold pairs of a direction then an offset. Each call consumes one pair, facing
	// first and then moving, and keeps the camera layer's rate at 20 during steps and 0 otherwise.
	if (actor.buffs.size() > 0) {
	    runAction(actor, new int[]{5, ((Integer) actor.buffs.elementAt(0)).intValue()});
	    actor.buffs.removeElementAt(0);
	    runAction(actor, new int[]{3, ((Dimension) actor.buffs.elementAt(0)).width, ((Dimension) actor.buffs.elementAt(0)).height});
	    actor.buffs.removeElementAt(0);
	    ((MapLayer) GarnoRix.camera).rate = 20;
	    return;
	}
	((MapLayer) GarnoRix.camera).rate = 0;

	position = GarnoRix.itemLayer[actor.tilePos.width][actor.tilePos.height];

	// Item layer code c yields item type c - 10. Code 13 gives exactly one item, while any other
	// code gives 1..10; for example, code 12 gives 1..10 of type 2.
	if (position != 127) {
	    if (position == 13) {
		addItem(actor, position - 10, 1);
	    } else {
		addItem(actor, (int) (position - 10), GameUtils.randomInt(10) + 1);
	    }

	    // A pickup costs 2 counter while mobs remain.
	    if (GarnoRix.mobCount != 0) {
		actor.counter -= 2;
	    }

	    GarnoRix.effects.drawHud();
	    // Code 16 sets hasPrevLevel, which checkLevelComplete needs when startRow is 0.
	    if (position == 16) {
		GarnoRix.hasPrevLevel = true;
		if (!GarnoRix.isSafeLevel) {
		    checkLevelComplete();
		}
	    }

	    // After event 125 is checked, the item's effect is removed, the item layer cell is
	    // reopened, and the children are re-sorted from actorOffset with the last two left in
	    // place.
	    GameUtils.findEntity(actor.tilePos, 125);
	    actor.parent.children.removeElement(findEffect(actor.tilePos.width, actor.tilePos.height, actor.parent.children, position));
	    GarnoRix.itemLayer[actor.tilePos.width][actor.tilePos.height] = 127;
	    sortByX(actor.parent.children, GarnoRix.actorOffset, 2);
	}
	// Team 0 refreshes the cursor on its own tile and checks map events only while no message is
	// pending (totalTime 0).
	if (actor.team == 0) {
	    GarnoRix.audio.followCamera = true;
	    moveCursor(actor.tilePos.width, actor.tilePos.height);
	    if (GarnoRix.totalTime == 0) {
		GameUtils.findEntity(actor.tilePos, 126);
	    }
	} else {
	    // Team 1 advances its waypoint cyclically when the cursor sits on it, then re-enters the
	    // state machine at state 0 for its next decision.
	    if (GarnoRix.audio.offset.sameSize(actor.offset)) {
		actor.moveTarget++;
		if (actor.moveTarget > actor.neighbors.size() - 1) {
		    actor.moveTarget = 0;
		}
	    }
	    moveCursor(actor.tilePos.width, actor.tilePos.height);
	    actor.cooldown = 0;
	    updateState(actor);
	}
    }

    /**
     * Move on a line and detect non-walkable tiles or other actors on the way.
     * 
     * @param lookFor mode: 1 - collect map codes on the way, 2 to 4 - collect
     * actors on the way.
     * @param targetCheck map to check
     * @param visitMarks unit awareness map, marked instead of collecting when not null
     * @param cX Start point X.
     * @param cY Start point Y.
     * @param tX Target point X.
     * @param tY Target point Y.
     * @return Vector of Byte or Actor objects, null when marking visitMarks stops early.
     */
    public static Vector traceLine(int lookFor, byte[][] targetCheck, byte[][] visitMarks, int cX, int cY, int tX, int tY) {
	// Endpoints are clamped into the map and cast to byte before tracing.
	Dimension d = GarnoRix.mapSize;
	Vector vertBuff = new Vector();
	cX = (byte) clamp(cX, 0, d.width - 1);
	cY = (byte) clamp(cY, 0, d.height - 1);
	tX = (byte) clamp(tX, 0, d.width - 1);
	tY = (byte) clamp(tY, 0, d.height - 1);
	int dx = Math.abs(tX - cX);
	int dy = Math.abs(tY - cY);
	int foundCount = 0;
	int incX = (cX > tX) ? -1 : 1;
	int incY = (cY > tY) ? -1 : 1;
	// Bresenham stepping. For example, (0,0) to (4,2) visits (0,0), (1,0), (2,1), (3,1), (4,2):
	// dx+1 tiles, including both ends.
	if (dx >= dy) {
	    int err = 2 * dy - dx;
	    int incE = 2 * dy;
	    int incNe = 2 * dy - 2 * dx;
	    while (dx >= 0) {
		foundCount++;
		// Re-clamping at each step keeps indexes inside the map.
		cX = (byte) clamp(cX, 0, d.width - 1);
		cY = (byte) clamp(cY, 0, d.height - 1);
		tX = (byte) clamp(tX, 0, d.width - 1);
		tY = (byte) clamp(tY, 0, d.height - 1);
		// Marking mode ends at the first tile that is still unmarked and either below 127 or the
		// end tile; that tile gets 1 on the map border and 2 inside. Reaching the end tile also
		// ends the trace, with null returned in both cases. Every other tile passed is marked 1.
		if (visitMarks != null) {
		    if ((targetCheck[cX][cY] < 127 || cX == tX && cY == tY) && visitMarks[cX][cY] == 0) {
			if (cX == 0 || cY == 0 || cX == d.width - 1 || cY == d.height - 1) {
			    visitMarks[cX][cY] = 1;
			} else {
			    visitMarks[cX][cY] = 2;
			}
			return null;
		    } else if (cX == tX && cY == tY) {
			return null;
		    }
		    visitMarks[cX][cY] = 1;
		    //trace and return fields
		} else {
		    // Mode 1 collects every code in order. It stops right after an actor tile matching
		    // hero.team (125 for team 0, 126 for team 1), including that tile.
		    if (lookFor == 1) {
			vertBuff.addElement(new Byte((byte) targetCheck[cX][cY]));
			if (targetCheck[cX][cY] == 125 && GarnoRix.hero.team == 0
				|| targetCheck[cX][cY] == 126 && GarnoRix.hero.team == 1) {

			    return vertBuff;
			}
		    }
		    // Modes above 1 collect actors on 126 tiles. Modes 2 and 4 drop summoned actors past
		    // the first two tiles, but only while hero.team is 1; mode 3 never keeps summoned
		    // actors. foundCount is 1 on the start tile.
		    if (lookFor > 1) {
			if (targetCheck[cX][cY] == 126) {
			    Actor target2 = findActor(cX, cY, GarnoRix.canvas.root.children);
			    if ((lookFor == 2 || lookFor == 4) && (!target2.isSummoned || foundCount <= 2 || GarnoRix.hero.team != 1)) {
				vertBuff.addElement(target2);
			    }
			    if (lookFor == 3 && !target2.isSummoned) {
				vertBuff.addElement(target2);
			    }
			}
		    }
		}
		if (err > 0) {
		    cX += incX;
		    cY += incY;
		    err += incNe;
		} else {
		    cX += incX;
		    err += incE;
		}

		dx--;
	    }
	} else {
	    // The steep branch is the same with the roles of x and y swapped: y advances every step
	    // and x only when err is positive.
	    int err = 2 * dx - dy;
	    int incE = 2 * dx;
	    int incNe = 2 * dx - 2 * dy;
	    while (dy >= 0) {
		foundCount++;
		cX = (byte) clamp(cX, 0, d.width - 1);
		cY = (byte) clamp(cY, 0, d.height - 1);
		tX = (byte) clamp(tX, 0, d.width - 1);
		tY = (byte) clamp(tY, 0, d.height - 1);
		if (visitMarks != null) {
		    if ((targetCheck[cX][cY] < 127 || cX == tX && cY == tY) && visitMarks[cX][cY] == 0) {
			if (cX == 0 || cY == 0 || cX == d.width - 1 || cY == d.height - 1) {
			    visitMarks[cX][cY] = 1;
			} else {
			    visitMarks[cX][cY] = 2;
			}
			return null;
		    } else if (cX == tX && cY == tY) {
			return null;
		    }
		    visitMarks[cX][cY] = 1;
		} else {
		    if (lookFor == 1) {
			vertBuff.addElement(new Byte((byte) targetCheck[cX][cY]));
			if (targetCheck[cX][cY] == 125 && GarnoRix.hero.team == 0
				|| targetCheck[cX][cY] == 126 && GarnoRix.hero.team == 1) {

			    return vertBuff;
			}
		    }
		    if (lookFor > 1) {
			if (targetCheck[cX][cY] == 126) {
			    Actor target2 = findActor(cX, cY, GarnoRix.canvas.root.children);
			    if ((lookFor == 2 || lookFor == 4) && (!target2.isSummoned || foundCount <= 2 || GarnoRix.hero.team != 1)) {
				vertBuff.addElement(target2);
			    }
			    if (lookFor == 3 && !target2.isSummoned) {
				vertBuff.addElement(target2);
			    }
			}
		    }
		}
		if (err > 0) {
		    cX += incX;
		    cY += incY;
		    err += incNe;
		} else {
		    cY += incY;
		    err += incE;
		}
		dy--;
	    }
	}
	return vertBuff;
    }

    /**
     * Casts rays of length reach + 1 ending at start + length * table[angle] / 127 from cosTable
     * and sinTable. seekType 4 sweeps all round in steps of 11; others a half circle from direction
     * - 90 to direction + 90 in steps of 10, with 0 taken as 360. Repeated endpoints are skipped
     * and each object is kept once.
     */
    public static Vector findTargets(Actor currActor, int reach, int seekType) {
	Vector results = new Vector();
	int s1, d, px = 0, py = 0, angle;

	// Type 4 casts 33 rays at 1, 12, ..., 353. Otherwise, heading 90 gives 18 rays from 0 to 170,
	// and direction 0 becomes 360, so its angles 270..440 wrap through a % 360.
	if (seekType == 4) {
	    s1 = 1;
	    d = 360;
	    angle = 11;
	} else {
	    int heading;
	    // Here direction holds an angle: updateState sets 0, 90, 180 or 270 before calling.
	    if (currActor.direction == 0) {
		heading = 360;
	    } else {
		heading = currActor.direction;
	    }
	    angle = 10;

	    s1 = heading - 90;
	    d = heading + 90;
	}

	int fX = currActor.tilePos.width;
	int fY = currActor.tilePos.height;
	reach++;

	int tx, ty;
	for (int a = s1; a < d; a += angle) {
	    // Table entries are scaled by 127, so with reach 3 (now 4) an entry of 127 puts the
	    // endpoint 4 tiles out. Endpoints may fall outside the map, which traceLine clamps.
	    tx = fX + reach * GarnoRix.cosTable[a % 360] / 127;
	    ty = fY + reach * GarnoRix.sinTable[a % 360] / 127;

	    // Only the previous ray's endpoint is compared, so repeats that are not adjacent are
	    // traced again.
	    if (tx == px && ty == py) {
		continue;
	    }
	    Vector aims = traceLine(seekType, GarnoRix.tileMap, null, fX, fY, tx, ty);
	    for (int b = 0; b < aims.size(); b++) {
		// indexOf keeps each collected object once across all rays.
		if (results.indexOf(aims.elementAt(b)) != -1) {
		    continue;
		}
		results.addElement(aims.elementAt(b));
	    }
	    px = tx;
	    py = ty;

	}
	return results;
    }

    public static void scanRange(Actor actor, int range) {
	int px = 0, py = 0, angle = 22, tx, ty;
	int fX = actor.tilePos.width;
	int fY = actor.tilePos.height;
	range++;
	// Casts 17 rays at 0, 22, ..., 352, each marking GarnoRix.visitMarks out to range+1 tiles
	// through traceLine's marking mode.
	for (int a = 0; a < 360; a += angle) {
	    tx = fX + range * GarnoRix.cosTable[a] / 127;
	    ty = fY + range * GarnoRix.sinTable[a] / 127;

	    if (tx == px && ty == py) {
		continue;
	    }
	    traceLine(0, GarnoRix.tileMap, GarnoRix.visitMarks, fX, fY, tx, ty);

	    px = tx;
	    py = ty;
	}
    }

    public static boolean updateIdle(Actor actor) {
	// A stunned unit ends its turn at once: counter 0, state 0, then re-entry.
	if (actor.stunTime != 0) {
	    actor.counter = 0;
	    actor.cooldown = 0;
	    updateState(actor);
	    return false;
	}
	if (GarnoRix.pauseFlag) {
	    GarnoRix.audio.followCamera = false;
	}
	// neighbors holds waypoint tiles, and moveTarget indexes the current one.
	Dimension next = (Dimension) actor.neighbors.elementAt(actor.moveTarget);
	// With a single waypoint that the unit already stands on, it ends its turn and reports
	// success.
	if (actor.neighbors.size() == 1 && actor.tilePos.sameSize(next)) {
	    actor.counter = 0;
	    actor.cooldown = 0;
	    updateState(actor);
	    return true;
	} else {
	    // Otherwise the destination is a free tile around the waypoint; findFreeTile returns the
	    // waypoint itself when it is free.
	    next = findFreeTile(next.width, next.height);
	}
	// Pathing targets cursor.cursorTile, the clamped tile moveCursor settled on, and buffs are
	// emptied so only the new path is queued.
	moveCursor(next.width, next.height);
	actor.buffs.removeAllElements();
	if (buildPathTo(actor, GarnoRix.audio.cursorTile.width, GarnoRix.audio.cursorTile.height)) {
	    // The camera centres on the unit when it lies outside its parent's box and pauseFlag is
	    // set.
	    if (!intersects(actor.position, actor.size, actor.parent.position, actor.parent.size) && GarnoRix.pauseFlag) {
		GameUtils.centerCamera((Actor2) actor);
	    }
	    applyTileAction(actor);
	    return true;
	}
	return false;
    }

    public static boolean checkDeath(Actor actor) {
	// A spent counter ends this unit's turn and bumps GarnoRix.counter. When that count reaches
	// mobCount, every unit is refilled, pauseFlag and selectedOption are cleared and team 0 is
	// selected; otherwise the next team 1 unit is selected.
	if (actor.counter <= 0) {
	    GarnoRix.counter++;
	    GarnoRix.audio.followCamera = true;

	    if (GarnoRix.counter >= GarnoRix.mobCount) {
		reviveUnits();
		GarnoRix.pauseFlag = false;
		GarnoRix.selectedOption = 0;
		selectActor(GarnoRix.canvas.root.children, 0);
	    } else {
		selectActor(GarnoRix.canvas.root.children, 1);
	    }
	    return true;
	}
	return false;
    }

    public static void updateState(Actor actor) {
	boolean flag;
	Actor target;

	// State is kept in actor.cooldown: 0 checks whether the turn is over (coins 0 empties the
	// counter), 1 looks for targets, 2 patrols, 3 attacks, and 4 approaches. Each transition
	// recurses into this method.
	switch (actor.cooldown) {
	    default:
		break;
	    case 0:
		if (actor.coins == 0) {
		    actor.counter = 0;
		}
		if (checkDeath(actor)) {
		    break;
		}
		actor.cooldown = 1;
		updateState(actor);
		break;
	    case 1:
		// Faces 0, 90, 180 and 270 in turn. An attackable target (mode 2 within attackRange) leads
		// to state 3; otherwise one within radius (mode 3) leads to state 4. The first facing that
		// finds something wins and stays set.
		for (int quarter = 0; quarter < 4; quarter++) {
		    actor.direction = quarter * 90;
		    if (findTargets(actor, actor.attackRange, 2).size() != 0) {
			actor.cooldown = 3;
			updateState(actor);
			return;
		    } else if (findTargets(actor, actor.radius, 3).size() != 0) {
			actor.cooldown = 4;
			updateState(actor);
			return;
		    }
		}
		actor.cooldown = 2;
		updateState(actor);
		break;
	    case 2:
		flag = updateIdle(actor);
		// flag comes from a single updateIdle call. On failure the loop only runs moveTarget past
		// the last waypoint; then it is reset to 0 and the turn ends.
		do {
		    if (flag) {
			return;
		    }
		    actor.moveTarget++;
		} while (actor.moveTarget <= actor.neighbors.size() - 1);
		actor.moveTarget = 0;
		actor.counter = 0;
		moveCursor(actor.tilePos.width, actor.tilePos.height);
		actor.cooldown = 0;
		updateState(actor);
		break;
	    case 3:
		GarnoRix.audio.followCamera = false;
		target = (Actor) findTargets(actor, actor.attackRange, 2).elementAt(0);
		// Redraws every 100 ms until the target's popup has cleared (popupType 0), so a new attack
		// does not start over a running popup.
		while (target.popupType != 0) {
		    GameUtils.pause(100);
		    GarnoRix.canvas.renderFrame(GarnoRix.canvas.currentGraphics);
		    GarnoRix.canvas.repaint();
		    GarnoRix.canvas.serviceRepaints();
		}
		if (!runAction(actor, new int[]{1, target.tilePos.width, target.tilePos.height})) {
		    actor.buffs.removeAllElements();
		    Dimension targetCell = null;
		    // When the attack cannot be paid for, a roll of 75-100 ends the turn, 51-74 steps
		    // toward the target, and 1-50 steps toward the current waypoint.
		    int chance = rollDice(1, 100);
		    if (chance > 50) {
			if (chance >= 75) {
			    actor.counter = 0;
			    actor.cooldown = 0;
			    updateState(actor);
			    return;
			}
			targetCell = new Dimension(target.tilePos.width, target.tilePos.height);
		    } else {
			targetCell = (Dimension) actor.neighbors.elementAt(actor.moveTarget);
		    }
		    // The target's own tile is occupied, so a free tile around it is used instead.
		    if (!actor.tilePos.sameSize(targetCell)) {
			targetCell = findFreeTile(targetCell.width, targetCell.height);
		    }
		    moveCursor(targetCell.width, targetCell.height);
		    buildPathTo(actor, GarnoRix.audio.cursorTile.width, GarnoRix.audio.cursorTile.height);
		    if (actor.buffs.size() > 1 && actor.stunTime == 0) {
			// setSize(2) keeps only the first direction/offset pair, so the unit moves one tile
			// per decision. Without a step, because there is no path or the unit is stunned, the
			// counter is emptied so state 0 ends the turn.
			actor.buffs.setSize(2);
			applyTileAction(actor);//moving and other events
			return;
		    } else {
			actor.counter = 0;
		    }
		}
		// After an attack the machine returns to state 0, which decides again with the reduced
		// counter.
		actor.cooldown = 0;
		updateState(actor);
		break;
	    case 4:
		GarnoRix.audio.followCamera = false;
		// Closes in on the first mode 3 target one tile at a time, under the same one-step rule as
		// state 3.
		target = (Actor) findTargets(actor, actor.radius, 3).elementAt(0);
		actor.buffs.removeAllElements();

		Dimension targetCell = new Dimension(target.tilePos.width, target.tilePos.height);
		if (!actor.tilePos.sameSize(targetCell)) {
		    targetCell = findFreeTile(targetCell.width, targetCell.height);
		}
		moveCursor(targetCell.width, targetCell.height);
		buildPathTo(actor, targetCell.width, targetCell.height);
		if (actor.buffs.size() > 1 && actor.stunTime == 0) {
		    actor.buffs.setSize(2);
		    applyTileAction(actor);
		    return;
		} else {
		    actor.counter = 0;
		}
		actor.cooldown = 0;
		updateState(actor);
		break;
	}
    }

    public static Dimension findFreeTile(int centerX, int centerY) {
	Dimension dim = new Dimension(centerX, centerY);
	Dimension mapSize = GarnoRix.mapSize;
	int span = 3;
	int loops = 0;

	// A tile is free when both tileMap and itemLayer hold 127, and a free centre is returned
	// unchanged. Offsets are random within -span/2..span/2. Once the tries exceed span squared,
	// span grows by 2, so span 3 covers -1..1 until the 10th try and span 5 then covers -2..2. The
	// loop runs until a free tile is found.
	while (GarnoRix.tileMap[dim.width][dim.height] != 127 || GarnoRix.itemLayer[dim.width][dim.height] != 127) {

	    loops++;

	    dim.width = GameUtils.clamp(centerX + (-(span / 2) + GameUtils.randomInt(span)), 0, mapSize.width - 1);
	    dim.height = GameUtils.clamp(centerY + (-(span / 2) + GameUtils.randomInt(span)), 0, mapSize.height - 1);

	    if (loops > span * span) {
		span += 2;
	    }
	}
	return dim;
    }

    public static void reviveUnits() {
	Vector c = GarnoRix.canvas.root.children;
	Actor actor;
	// For each stunned actor, the stun counts down by one. At zero, or whenever no mobs remain,
	// health becomes maxHealth/5+3, team 1 drops isSummoned, and the actor faces code 8.
	for (int a = 0; a < c.size(); a++) {
	    if (c.elementAt(a) instanceof Actor) {
		actor = (Actor) c.elementAt(a);
		if (actor.stunTime != 0) {
		    actor.stunTime--;
		    if (actor.stunTime == 0 || GarnoRix.mobCount == 0) {
			actor.stunTime = 0;
			actor.currentHealth = actor.maxHealth / 5 + 3;
			if (actor.team == 1) {
			    actor.isSummoned = false;
			}
			runAction(actor, new int[]{5, 8});
			GarnoRix.effects.drawHud();
		    }
		}
		// The counter is refilled to (armor + currentHealth) / 2 and maxMana is set to the same
		// value; for example, armor 10 and health 14 give 12.
		actor.counter = (actor.armor + actor.currentHealth) / 2;
		actor.maxMana = actor.counter;
	    }
	}
    }

    /**
     * Draws one frame of an expanding ring blast and damages tiles as its front passes. tint[0]
     * holds the ring offset, tint[1] the total expansion and tint[2] the ring spacing; all three
     * are written back at the end.
     */
    public static void applyEffect(Effect effect) {
	Graphics graphics = effect.parent.graphics;
	Dimension explodePos = new Dimension(effect.position.width + effect.size.width / 2, effect.position.height + effect.size.height / 2);
	int raio = effect.tint[0];
	int raio2 = effect.tint[1];
	int raio3 = effect.tint[2];
	// The offset grows by 4 per frame and wraps to 0 once past the spacing, adding one spacing to
	// the expansion; with spacing 16, the offset runs 0, 4, ..., 16 and then wraps.
	raio += 4;
	if (raio > raio3) {
	    raio = 0;
	    raio2 += raio3;
	}
	graphics.setStrokeStyle(Graphics.DOTTED);
	int sX = effect.offset.width / GarnoRix.tileSize.width;
	int sY = effect.offset.height / GarnoRix.tileSize.height;

	// One ring is drawn per spacing step up to the expansion. The colour's green part is
	// step*(255/barOffset), so barOffset must be nonzero.
	for (int step = raio2 / raio3; step > -1; step--) {
	    graphics.setColor(255, step * (255 / GarnoRix.barOffset), 0);
	    int ringRadius = step * raio3 + raio;
	    // When a ring's base radius equals position2.width, only the border of the square of tiles
	    // that far from the effect tile is hit; one tile gives a 3x3 square starting one tile left
	    // and up. position2 then grows by a tile, so the next hit reaches one square further out.
	    if (step * raio3 == effect.position2.width) {
		Dimension scanArea = new Dimension(effect.position2.width / GarnoRix.tileSize.width * 2 + 1, effect.position2.height / GarnoRix.tileSize.height * 2 + 1);
		int startX = (effect.offset.width - effect.position2.width) / GarnoRix.tileSize.width;
		int startY = (effect.offset.height - effect.position2.height) / GarnoRix.tileSize.height;
		Dimension mapSize = GarnoRix.mapSize;

		Actor hit;
		for (int tx = 0; tx < scanArea.width; tx++) {
		    for (int ty = 0; ty < scanArea.height; ty++) {
			int curX = startX + tx;
			int curY = startY + ty;
			if (!(curX >= 0 && curX < mapSize.width && curY >= 0 && curY < mapSize.height)) {
			    continue;
			}
			//only the outer ring of the scan area is hit
			if (!(curX <= startX || curX >= startX + scanArea.width - 1 || curY <= startY || curY >= startY + scanArea.height - 1)) {
			    continue;
			}

			// Actor tiles lose 3 health, get their mana ceiling recomputed and their counter
			// capped to it, and are stunned below the threshold. Tiles coded 19 start their
			// effect's timer.
			switch (GarnoRix.tileMap[curX][curY]) {
			    default:
				break;
			    case 125:
			    case 126:
				hit = findActor(curX, curY, effect.parent.children);
				hit.currentHealth -= 3;
				hit.maxMana = (hit.armor + hit.currentHealth) / 2;
				hit.counter = Math.min(hit.maxMana, hit.counter);
				if (hit.currentHealth < hit.maxHealth / 5 + 1) {
				    hit.stunTime = 3 * (1 + randomInt(3));
				    hit.isSummoned = true;
				}
				if (!kill(hit)) {
				    hit.popupTimer = 0;
				    hit.popupType = 3;
				}
				GarnoRix.effects.drawHud();
				break;
			    case 19:
				findEffect(curX, curY, effect.parent.children, -1).timer = GarnoRix.barOffset;
				break;
			}
		    }
		}
		effect.position2.width += GarnoRix.tileSize.width;
		effect.position2.height += GarnoRix.tileSize.height;
	    }
	    graphics.drawArc(explodePos.width - ringRadius, explodePos.height - ringRadius,
		    ringRadius * 2, ringRadius * 2, 0, 360);
	    // Two extra copies of the ring are drawn with a random 0..9 pixel jitter.
	    graphics.drawArc(explodePos.width - ringRadius + GameUtils.randomInt(10), explodePos.height - ringRadius + GameUtils.randomInt(10),
		    ringRadius * 2, ringRadius * 2, 0, 360);
	    graphics.drawArc(explodePos.width - ringRadius + GameUtils.randomInt(10), explodePos.height - ringRadius + GameUtils.randomInt(10),
		    ringRadius * 2, ringRadius * 2, 0, 360);
	}
	graphics.setStrokeStyle(Graphics.SOLID);
	effect.tint[0] = raio;
	effect.tint[1] = raio2;
	effect.tint[2] = raio3;
    }

    public static boolean kill(Actor actor) {
	// popupType -2 marks an actor already handled, so repeated calls return true without dropping
	// items again.
	if (actor.popupType == -2) {
	    return true;
	}

	Offset item;
	int floor = actor.tilePos.width, floor2 = actor.tilePos.height;

	// Only health below 1 counts as a kill.
	if (actor.currentHealth < 1) {
	    actor.popupTimer = 0;
	    actor.popupType = -2;
	    int putIndex = actor.parent.children.indexOf(actor);

	    // A kind 127 entity record for this actor supplies the message text; otherwise the pending
	    // text is cleared.
	    int id = findEntity(actor.tilePos, 127);
	    if (id > -1) {
		GarnoRix.pendingText = GarnoRix.entityTexts[id];
	    } else {
		GarnoRix.pendingText = null;
	    }

	    //drop carried items around the fallen actor
	    for (int b = 0; b < actor.items.size(); b++) {
		// Each carried item drops on a free tile near the actor as code 10 + type, the reverse of
		// applyTileAction's code - 10. nn is the last digitCodes slot holding that code, or 0 if
		// there is none. The drop is inserted at the actor's index, so it precedes the actor in
		// the vector.
		item = (Offset) actor.items.elementAt(b);
		int nm = 10 + item.type;
		// Dropping item type 6 clears hasPrevLevel and sets menuOpen.
		if (item.type == 6) {
		    GarnoRix.hasPrevLevel = false;
		    GarnoRix.menuOpen = true;
		}
		Dimension ph = GameUtils.findFreeTile(floor, floor2);
		int nn = 0;
		for (int c = 0; c < GarnoRix.digitCodes.length; c++) {
		    if (GarnoRix.digitCodes[c] == nm) {
			nn = c;
		    }
		}
		Effect d = new Effect(nm, ph.width * GarnoRix.tileSize.width, ph.height * GarnoRix.tileSize.height, 0, 0, nn);
		actor.parent.children.insertElementAt(d, putIndex);
		GarnoRix.itemLayer[ph.width][ph.height] = (byte) nm;
	    }

	    // The fallen actor's tile becomes open again.
	    GarnoRix.tileMap[floor][floor2] = 127;
	    // A team 0 loss below maxLayer sets maxLayer to -1, which makes checkLevelComplete and
	    // selectActor stop early, and empties the hero's counter. Losing the last team 0 unit
	    // queues a message; otherwise a fallen hero hands selection on.
	    if (actor.team == 0) {
		GarnoRix.spawnCount--;
		if (GarnoRix.spawnCount < GarnoRix.maxLayer) {
		    GarnoRix.maxLayer = -1;
		    GarnoRix.hero.counter = 0;
		}
		if (GarnoRix.spawnCount == 0) {
		    GarnoRix.effects.messageTimer = 1;
		    GarnoRix.totalTime = 1;
		} else if (GarnoRix.hero == actor) {
		    selectActor(actor.parent.children, 0);
		}
	    } else {
		GarnoRix.mobCount--;
		if (GarnoRix.mobCount == 0) {
		    reviveUnits();
		}
	    }
	    // totalTime 9 overwrites the 1 set when the last team 0 unit falls.
	    GarnoRix.effects.messageTimer = 1;
	    GarnoRix.totalTime = 9;
	    return true;
	}
	return false;
    }

    /**
     * Draw wrapped text on the graphics context.
     * 
     * @param g Graphics to draw on.
     * @param textX Horizontal cursor minimum position.
     * @param textY Vertical cursor position.
     * @param text Text to draw.
     * @param textColor Text color, RGB value in int format (0x00RRGGBB).
     * @param offset Index of first character in text.
     * @param anchored Whether to draw the background image first.
     * @return Offset to continue from or -1 when done, box width and box height.
     */
    public static int[] drawTextPage(Graphics g, int textX, int textY, String text, int textColor, int offset, boolean anchored) {
	int cutIndex = offset;
	boolean newLine;
	GameCanvas gameHandle = GarnoRix.canvas;

	Actor2 feed = gameHandle.root;
	Dimension source = feed.size;

	// When anchored is true, the root image is drawn first and a repaint is requested.
	if (anchored) {
	    g.drawImage(feed.image, 0, 0, gameHandle.anchor);
	    gameHandle.repaint();
	}

	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	int fontPadding = font.getHeight() + 1;
	int spaceWidth = font.charWidth(' ');

	g.setColor(textColor);
	g.setFont(font);

	String line = "";
	String word;
	// Words are split on single spaces starting at offset. A text with no space from offset onward
	// skips the loop, so only the last line and the footer are drawn.
	int cutIndexNext = text.indexOf(' ', offset);
	int cursorX = textX;
	int cursorY = textY;
	int squareX = textX;
	int squareY = textY;

	while (cutIndexNext != -1) {
	    word = text.substring(cutIndex, cutIndexNext);
	    newLine = false;
	    // A word that would pass width - textX starts a new line, so textX acts as the margin on
	    // both sides.
	    if (cursorX + font.stringWidth(word) - textX > source.width - 2 * textX) {
		g.drawString(line, textX, cursorY, gameHandle.anchor);
		line = "";
		newLine = true;
		cursorY += fontPadding;
		squareY = Math.max(squareY, cursorY);
		cursorX = textX;
	    }
	    // The token "^/" forces a line break, unless the wrap above has just broken the line.
	    if (word.compareTo("^/") == 0) {
		if (!newLine) {
		    g.drawString(line, textX, cursorY, gameHandle.anchor);
		    line = "";
		    cursorY += fontPadding;
		    squareY = Math.max(squareY, cursorY);
		    cursorX = textX;
		}
	    } else if (cursorY - textY > source.height - 3 * fontPadding && cutIndexNext < text.length()) {
		// The page is full once the text has dropped more than the height minus three lines below
		// textY. The method then returns cutIndex so the next call resumes at this word. The
		// footer texts[2] goes at the screen bottom while totalTime is 0, and just under the text
		// otherwise.
		if (GarnoRix.totalTime == 0) {
		    g.drawString(GarnoRix.texts[2], textX, source.height - fontPadding, gameHandle.anchor);
		} else {
		    g.drawString(GarnoRix.texts[2], textX, squareY + 1, gameHandle.anchor);
		}
		return new int[]{cutIndex, Math.max(squareX - textX, font.stringWidth(GarnoRix.texts[2]) + 4), squareY + fontPadding - textY};
	    } else {
		line += word + " ";
		cursorX += font.stringWidth(word) + spaceWidth;
		squareX = Math.max(squareX, cursorX);
	    }
	    // The last word is handled with cutIndexNext set to text.length, and the loop ends after
	    // it.
	    if (cutIndexNext == text.length()) {
		break;
	    }
	    cutIndex = cutIndexNext + 1;
	    cutIndexNext = text.indexOf(' ', cutIndex);
	    if (cutIndexNext == -1) {
		cutIndexNext = text.length();
	    }
	}
	g.drawString(line, textX, cursorY, gameHandle.anchor);
	if (GarnoRix.totalTime == 0) {
	    g.drawString(GarnoRix.texts[2], textX, source.height - fontPadding, gameHandle.anchor);
	} else {
	    g.drawString(GarnoRix.texts[2], textX, squareY + 1, gameHandle.anchor);
	}
	// -1 signals that the whole text is shown. The width is the widest line or the footer plus 4,
	// whichever is larger, and the height runs from textY to just below the last line.
	return new int[]{-1, Math.max(squareX - textX, font.stringWidth(GarnoRix.texts[2]) + 4), squareY + fontPadding - textY};
    }

    /**
     * Runs the menu action with this id and sets pendingReload so drawMenu repaints; actions 6, 7,
     * 8, 9 and 13 return before that.
     */
    public static void handleMenu(int itemPointed) {
	try {
	    switch (itemPointed) {
		case 1:
		    // Action 1 with no level loaded takes mapVariant from stepPattern[3], reloads the
		    // saved players and sets state 1; with a level loaded, it clears the last key and sets
		    // state 0.
		    if (GarnoRix.canvas.root.children.size() == 0) {
			GarnoRix.mapVariant = GarnoRix.stepPattern[3];
			GarnoRix.canvas.root.children.removeAllElements();
			loadPlayers();
			GarnoRix.menuState = 1;
		    } else {
			GarnoRix.canvas.lastKey = 0;
			GarnoRix.canvas.lastKeyType = 0;
			GarnoRix.menuState = 0;
		    }
		    break;

		case 2:
		    // Action 2 drops all level data, draws the background, sets state 1 and then runs
		    // action 13 to reset the saved players.
		    GarnoRix.mapVariant = 1;
		    GarnoRix.canvas.root.children.removeAllElements();
		    GarnoRix.tileMap = null;
		    GarnoRix.itemLayer = null;
		    GarnoRix.entityData = null;
		    GarnoRix.visitMarks = null;
		    GarnoRix.digitImages = null;
		    GarnoRix.hero = null;
		    GarnoRix.showMinimap = false;
		    System.gc();
		    drawBackground("background");
		    GarnoRix.menuState = 1;
		    GarnoRix.canvas.queue.clear();
		    handleMenu(13);
		    break;

		case 3:
		    GarnoRix.canvas.menuIndex = 0;
		    GarnoRix.menuState = 5;
		    break;

		case 4:
		    if (GarnoRix.canvas.root.children.size() == 0) {
			// Texts are read from /texts.bin by entry name and decoded as UTF-8.
			GarnoRix.checkpointText = new String(decodeUtf8(readResource("/texts.bin", "t37", false)));
			GarnoRix.menuState = 3;
		    } else {
			GarnoRix.checkpointText = new String(decodeUtf8(readResource("/texts.bin", "t38", false)));
			drawBackground(null);
			GarnoRix.menuState = 7;
		    }
		    break;

		case 5:
		    GarnoRix.checkpointText = new String(decodeUtf8(readResource("/texts.bin", "t36", false)));
		    GarnoRix.menuState = 4;
		    break;

		case 6:
		    // Action 6 ends the MIDlet through destroyApp and notifyDestroyed.
		    GarnoRix.canvas.midlet.destroyApp(true);
		    GarnoRix.canvas.midlet.notifyDestroyed();
		    return;

		case 7:
		    // Actions 7 to 9 each flip one of the first three stepPattern flags and save the
		    // options.
		    if (GarnoRix.stepPattern[0] == 1) {
			GarnoRix.stepPattern[0] = 0;
		    } else {
			GarnoRix.stepPattern[0] = 1;
		    }
		    saveOptions();
		    return;

		case 8:
		    try {
			if (GarnoRix.stepPattern[1] == 1) {
			    GarnoRix.stepPattern[1] = 0;
			    // Action 8 also sets DeviceControl light 0 to 0 or 100; any exception from that
			    // call is ignored, so the flag is still saved.
			    DeviceControl.setLights(0, 0);
			} else {
			    GarnoRix.stepPattern[1] = 1;
			    DeviceControl.setLights(0, 100);
			}
		    } catch (Exception x) {
		    }
		    saveOptions();
		    return;

		case 9:
		    if (GarnoRix.stepPattern[2] == 1) {
			GarnoRix.stepPattern[2] = 0;
		    } else {
			GarnoRix.stepPattern[2] = 1;
		    }
		    saveOptions();
		    return;

		case 10:
		    GarnoRix.canvas.menuIndex = 4;
		    GarnoRix.menuState = 2;
		    break;

		// Action 11 drops the level data like action 2, but it goes to state 2 and leaves the
		// saved players alone.
		case 11:
		    GarnoRix.canvas.menuIndex = 0;
		    GarnoRix.canvas.root.children.removeAllElements();
		    GarnoRix.tileMap = null;
		    GarnoRix.itemLayer = null;
		    GarnoRix.entityData = null;
		    GarnoRix.visitMarks = null;
		    GarnoRix.digitImages = null;
		    GarnoRix.hero = null;
		    GarnoRix.showMinimap = false;
		    GarnoRix.mapVariant = 1;
		    System.gc();
		    drawBackground("background");

		    GarnoRix.menuState = 2;
		    GarnoRix.canvas.queue.clear();
		    break;

		case 12:
		    // Action 12 with menuIndex 1 resets the saved players and uses mapVariant 1; otherwise
		    // it uses 100.
		    if (GarnoRix.canvas.menuIndex == 1) {
			handleMenu(13);
			GarnoRix.mapVariant = 1;
		    } else {
			GarnoRix.mapVariant = 100;
		    }
		    GarnoRix.canvas.root.children.removeAllElements();
		    System.gc();
		    GarnoRix.menuState = 1;
		    break;

		case 13:
		    try {
			// Action 13 sets stepPattern[3] and overwrites record 1 of SF3players with 65 zero
			// bytes, adding the record first when the store is empty because setRecord needs it to
			// exist.
			GarnoRix.stepPattern[3] = 1;
			saveOptions();
			byte[] set = new byte[65];

			RecordStore db = RecordStore.openRecordStore("SF3players", true);
			if (db.getNumRecords() == 0) {
			    db.addRecord(set, 0, set.length);
			}
			db.setRecord(1, set, 0, set.length);
			db.closeRecordStore();
		    } catch (Exception e8) {
		    }
		    return;

		case 14:
		    GarnoRix.canvas.midlet.loadCheckpointText(GarnoRix.levelNumber);
		    drawBackground(null);
		    GarnoRix.canvas.menuIndex = 0;
		    GarnoRix.menuState = 7;
		    break;
	    }
	} catch (Exception utf8Err) {
	    // Any exception from an action is printed, and pendingReload is still set afterwards.
	    System.out.println("UTF-8 ERROR! " + utf8Err.getMessage());
	}
	GarnoRix.pendingReload = true;
    }

    /**
     * itemCount is the number of pairs in menuItems: even entries are action ids and odd entries
     * are GarnoRix.texts indexes.
     */
    public static void drawMenu(Graphics g, int posX, int posY, int pointedItem, int[] menuItems) {
	GameCanvas gameHandle = GarnoRix.canvas;
	int baseHeight;
	int baseWidth = 0;
	Actor2 feed;
	int itemCount = menuItems.length / 2;
	int itemsToLoad;
	Font font = null;

	// Drawing happens only while pendingReload is set; it is cleared afterwards until a key is
	// handled or handleMenu runs.
	if (GarnoRix.pendingReload) {
	    feed = gameHandle.root;
	    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	    Font font2 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	    baseHeight = font.getHeight();
	    g.drawImage(feed.image, 0, 0, gameHandle.anchor);
	    // The framed box is drawn only while a level is loaded. Its width is the widest label in
	    // the bold font plus 10.
	    if (GarnoRix.canvas.root.children.size() != 0) {
		for (int a = 1; a < menuItems.length; a += 2) {
		    itemsToLoad = menuItems[a];
		    int tmp = font2.stringWidth(GarnoRix.texts[itemsToLoad]) + 10;
		    if (baseWidth < tmp) {
			baseWidth = tmp;
		    }
		}
		g.setColor(7833668);
		g.fillRoundRect(posX - 5, posY - 5, baseWidth, itemCount * baseHeight + 10, 6, 6);
		g.setColor(5793324);
		g.drawRoundRect(posX - 4, posY - 4, baseWidth - 2, itemCount * baseHeight + 8, 6, 6);
		g.setColor(10066312);
		g.drawRoundRect(posX - 5, posY - 5, baseWidth, itemCount * baseHeight + 10, 6, 6);
	    }
	    for (int a = 1; a < menuItems.length; a += 2) {
		itemsToLoad = menuItems[a];
		// a/2 is the pair index; the pointed item is drawn bold and yellow.
		if (a / 2 == pointedItem) {
		    g.setFont(font2);
		    g.setColor(255, 255, 0);
		} else {
		    g.setFont(font);
		    g.setColor(255, 255, 255);
		}
		g.drawString(GarnoRix.texts[itemsToLoad], posX, posY + a / 2 * baseHeight, gameHandle.anchor);
	    }
	    GarnoRix.pendingReload = false;
	}
	// 56, 50 and 53 are the MIDP codes for keys 8, 2 and 5, which move down, move up and select
	// here, alongside -2, -1 and -5.
	if (gameHandle.lastKeyType == 2) {
	    switch (gameHandle.lastKey) {
		case -2:
		case 56:
		    gameHandle.menuIndex++;
		    break;
		case -1:
		case 50:
		    gameHandle.menuIndex--;
		    break;
		case -5:
		case 53:
		    // Select runs the action of the current pair before any wrap below.
		    handleMenu(menuItems[gameHandle.menuIndex * 2]);
		    break;
	    }
	    // The index wraps at both ends, so moving down from the last item returns to 0.
	    if (gameHandle.menuIndex == itemCount) {
		gameHandle.menuIndex = 0;
	    }
	    if (gameHandle.menuIndex < 0) {
		gameHandle.menuIndex = itemCount - 1;
	    }
	    gameHandle.lastKey = 0;
	    gameHandle.lastKeyType = 0;
	    GarnoRix.pendingReload = true;
	}
    }

    /**
     * Save game options to RMS.
     */
    public static boolean saveOptions() {
	// setRecord needs record 1 to exist, and loadOptions adds it on first run. Any failure returns
	// false and leaves the labels unchanged.
	try {
	    RecordStore db = RecordStore.openRecordStore("SF3options", true);
	    db.setRecord(1, GarnoRix.stepPattern, 0, GarnoRix.stepPattern.length);
	    db.closeRecordStore();
	} catch (Exception ex) {
	    return false;
	}
	String tmp;
	// Rebuilds the labels texts[25+a] for every option except the last. Option 2 appends texts[29]
	// or texts[30] and the others texts[32] or texts[31], for 0 and nonzero; for example, option 0
	// off gives menuTexts[0] + texts[32].
	for (int a = 0; a < GarnoRix.stepPattern.length - 1; a++) {
	    if (GarnoRix.stepPattern[a] == 0) {
		if (a == 2) {
		    tmp = GarnoRix.texts[29];
		} else {
		    tmp = GarnoRix.texts[32];
		}
	    } else if (a == 2) {
		tmp = GarnoRix.texts[30];
	    } else {
		tmp = GarnoRix.texts[31];
	    }
	    GarnoRix.texts[25 + a] = GarnoRix.menuTexts[a] + tmp;
	}
	return true;
    }

    public static boolean savePlayers() {
	int a, b;
	int slot;
	GameCanvas gameHandle = GarnoRix.canvas;
	Actor actor;
	Offset offset;
	// Each avatar gets a 13-byte block: bytes 0-6 hold item amounts by type, then armor,
	// currentHealth, maxHealth, counter, maxMana and coins. Values are cast to byte, so anything
	// outside -128..127 wraps.
	byte[] set = new byte[GarnoRix.avatarNames.length * 13];

	for (a = 0; a < GarnoRix.avatarNames.length; a++) {
	    for (b = 0; b < gameHandle.root.children.size(); b++) {
		if (!(gameHandle.root.children.elementAt(b) instanceof Actor)) {
		    continue;
		}
		actor = (Actor) gameHandle.root.children.elementAt(b);
		// Actors are matched to blocks by name. Avatars with no actor stay all zero, which
		// loadPlayers treats as absent because the armor byte is 0.
		if (GarnoRix.avatarNames[a].compareTo(actor.name) != 0) {
		    continue;
		}
		slot = 13 * a;

		for (int c = 0; c < actor.items.size(); c++) {
		    offset = (Offset) actor.items.elementAt(c);
		    // Item types must be 0..6 to land inside the block's item bytes.
		    set[slot + offset.type] = (byte) offset.amount;
		}
		slot += 7;
		set[slot] = (byte) actor.armor;
		slot++;
		set[slot] = (byte) actor.currentHealth;
		slot++;
		set[slot] = (byte) actor.maxHealth;
		slot++;
		set[slot] = (byte) actor.counter;
		slot++;
		set[slot] = (byte) actor.maxMana;
		slot++;
		set[slot] = (byte) actor.coins;
	    }
	}

	try {
	    RecordStore db = RecordStore.openRecordStore("SF3players", true);
	    // An empty store gets the record added first, then record 1 is overwritten either way.
	    if (db.getNumRecords() == 0) {
		db.addRecord(set, 0, set.length);
	    }
	    db.setRecord(1, set, 0, set.length);
	    db.closeRecordStore();
	} catch (Exception ex) {
	    return false;
	}
	return true;
    }

    public static boolean loadPlayers() {
	try {
	    RecordStore db = RecordStore.openRecordStore("SF3players", true);
	    // An empty store returns false and leaves GarnoRix.actors as it was.
	    if (db.getNumRecords() == 0) {
		db.closeRecordStore();
		return false;
	    }
	    byte[] set = db.getRecord(1);
	    Actor mate;
	    Actor store;

	    // GarnoRix.actors is replaced with a new vector, so earlier entries are dropped.
	    GarnoRix.actors = new Vector();
	    for (int a = 0; a < set.length; a += 13) {
		// Blocks whose armor byte is 0 are skipped as empty.
		if (set[a + 7] != 0) {
		    store = new Actor();
		    mate = store;

		    mate.items = new Vector();
		    mate.name = GarnoRix.avatarNames[a / 13];
		    mate.team = 0;
		    // Positive amounts go through addItem, so the first item becomes selected and each
		    // entry gets its stats row.
		    for (int b = 0; b < 7; b++) {
			if (set[a + b] > 0) {
			    addItem(mate, b, (int) set[a + b]);
			}
		    }
		    mate.armor = set[a + 7];
		    mate.currentHealth = set[a + 8];
		    mate.maxHealth = set[a + 9];
		    mate.counter = set[a + 10];
		    mate.maxMana = set[a + 11];
		    mate.coins = set[a + 12];
		    GarnoRix.actors.addElement(mate);
		}
	    }
	    db.closeRecordStore();
	} catch (Exception ex) {
	    return false;
	}
	return true;
    }

    /**
     * Load game options from RMS.
     */
    public static boolean loadOptions() {
	try {
	    RecordStore db = RecordStore.openRecordStore("SF3options", true);
	    // On first run the default stepPattern is stored as record 1; later runs replace the
	    // stepPattern array with the stored bytes.
	    if (db.getNumRecords() == 0) {
		db.addRecord(GarnoRix.stepPattern, 0, GarnoRix.stepPattern.length);
	    } else {
		GarnoRix.stepPattern = db.getRecord(1);
	    }
	    db.closeRecordStore();
	} catch (Exception ex) {
	    return false;
	}
	return true;
    }

    /**
     * Fill image screen with background graphics.
     * @param bgName Background graphics name, or null for a plain black screen.
     */
    public static void drawBackground(String bgName) {
	Actor2 feed = GarnoRix.canvas.root;
	Image img;
	// Clears the screen image to black; a null name stops there.
	feed.graphics.setColor(0);
	feed.graphics.fillRect(0, 0, feed.size.width, feed.size.height);
	if (bgName == null) {
	    return;
	}
	img = GameUtils.loadImage(bgName, 1);
	// The image from archive set 1 is centred, so a 120-pixel-wide image on a 176-pixel screen
	// starts at x 28.
	feed.graphics.drawImage(img, feed.size.width / 2 - img.getWidth() / 2, feed.size.height / 2 - img.getHeight() / 2, GarnoRix.canvas.anchor);
	bgName = null;
    }

    public static String decodeUtf8(byte[] utf8) {
	int len = utf8.length;
	// The output is never longer than the input, so len chars are always enough.
	char[] chars = new char[len];
	int cp;
	int ci = 0;
	int i = 0;
	while (i < len) {
	    cp = utf8[i] & 0xFF; // Convert to unsigned
	    if (cp < 128) { // ASCII chars, same in UTF-8
		chars[ci++] = (char) cp; // 1 byte
		i++;
	    } else if (cp < 224) { // 110xxxxx 10xxxxxx
		// Two-byte form: C3 A9 gives (3 << 6) | 0x29 = 0xE9. Every lead byte from 128 to 223 takes
		// this branch.
		chars[ci++] = (char) (((cp & 0x1F) << 6) | (utf8[++i] & 0x3F)); // 2 bytes
		i++;
	    } else { // 3 bytes
		// Three-byte form, taking 4 bits from the lead byte. EF BB BF gives 0xFEFF (65279), the
		// byte order mark, which is dropped. Every lead byte from 224 up takes this branch.
		cp = ((cp & 0xF) << 12) | ((utf8[++i] & 0x3F) << 6) | (utf8[++i] & 0x3F);
		i++;
		// skip the byte order mark
		if (cp == 65279) {
		    continue;
		}
		chars[ci++] = (char) cp;
	    }
	}
	return new String(chars, 0, ci);
    }
}
