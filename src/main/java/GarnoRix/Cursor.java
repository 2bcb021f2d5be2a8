/*
 * Draws the cursor and the hero's overlays (planned path, health bar, fog over unvisited tiles,
 * range markers and an action-cost bar), then scrolls the map so the cursor stays inside a margin
 * of the view. paint does all the work. It places the cursor at its map offset plus the scroll
 * offset mapOffset and draws in a fixed order, so the later fog covers anything drawn earlier on
 * unvisited tiles. paint reads selectedIndex, chargeAmount, cursorTile, lastPosition and
 * timerStart but never sets them, except that it resets selectedIndex to 0 when hero.counter
 * cannot pay the shown cost.
 */
package GarnoRix;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Cursor extends Actor2 {

    /**
     * When false, paint never changes mapOffset, so the map stays put while the cursor moves.
     */
    public boolean followCamera = true;
    /**
     * Cursor offset that the scroll step compares with: the map shifts by offset minus
     * lastPosition on each axis.
     */
    public Dimension lastPosition;
    /**
     * Scroll margin one tile in from the root view's origin; adding bottomRight gives the far edge
     * that triggers scrolling.
     */
    public Dimension topLeft;
    public Dimension bottomRight;
    public int mapWidthPx;
    public int mapHeightPx;
    public Dimension cursorTile;
    /**
     * When positive, and selectedIndex is not 3, this replaces the path length as the cost shown
     * in the bar.
     */
    public int chargeAmount = 0;
    /**
     * Index into GarnoRix.sideImages for the cursor image; paint falls back to 0 when the cost is
     * too high.
     */
    public int selectedIndex = 0;
    public int barOffsetY;
    public long timerStart;
    public Image tileImage = GameUtils.loadImage("m", 1);
    /**
     * Scroll offset added to every map pixel coordinate; paint clamps it to the range from -(map
     * pixels minus view pixels) to 0.
     */
    public Dimension mapOffset = GarnoRix.emptySize;

    public Cursor() {
        this.size.width = GarnoRix.tileSize.width;
        this.size.height = GarnoRix.tileSize.height;
        // The cost bar is drawn one tile height below the cursor's top edge.
        this.barOffsetY = this.size.height;
        this.topLeft = new Dimension(GarnoRix.canvas.root.position.width + 1 * GarnoRix.tileSize.width, GarnoRix.canvas.root.position.height + 1 * GarnoRix.tileSize.height);
        this.bottomRight = new Dimension(GarnoRix.canvas.root.size.width - 2 * GarnoRix.tileSize.width, GarnoRix.canvas.root.size.height - 2 * GarnoRix.tileSize.height);
        this.mapWidthPx = GarnoRix.tileSize.width * GarnoRix.mapSize.width;
        this.mapHeightPx = GarnoRix.tileSize.height * GarnoRix.mapSize.height;
    }

    /**
     * Integer division of the map-space offset by the tile size, for example an offset of 40 with
     * 16-pixel tiles gives 2.
     */
    public int getViewColumns() {
        return this.offset.width / GarnoRix.tileSize.width;
    }

    public int getViewRows() {
        return this.offset.height / GarnoRix.tileSize.height;
    }

    public void paint(Actor2 actor, String str, Graphics graphics) {
        int width;
        int height;
        int index;
        int column;

        // Only the "show" event draws anything.
        if (str != "show") {
            return;
        }
        // the pending actor is cleared four seconds after the timer was started
        if (this.timerStart > 0 && System.currentTimeMillis() - this.timerStart > 4000) {
            this.timerStart = 0;
            GarnoRix.pendingActor = null;
        }
        // Screen position is the map-space offset shifted by the current scroll.
        this.position.width = this.offset.width + this.mapOffset.width;
        this.position.height = this.offset.height + this.mapOffset.height;
        Actor hero = GarnoRix.hero;
        graphics = this.parent.graphics;
        Dimension tileSize = GarnoRix.tileSize;
        int heroMaxMana = hero.maxMana;
        int pathCost = 0;
        // The path is drawn only while an action is selected, the hero is on team 0 and it has a
        // cached path.
        if (this.selectedIndex != 0 && hero != null && hero.team == 0 && hero.pathCache != null) {
            // When the hero is summoned the cost counts double, so a 3-step path needs counter 6
            // instead of 3; if counter is short, the selection drops back to 0.
            pathCost = hero.pathCache.size() - 1;
            if ((hero.isSummoned || pathCost > hero.counter)
                    && (!hero.isSummoned || pathCost * 2 > hero.counter)) {
                this.selectedIndex = 0;
            } else {
                int pathIndex = 0;
                // The element at index pathCost is never drawn; the segment from index pathCost-1
                // runs to the hero's pixel position instead, and the +8 offsets join points 8
                // pixels in from each tile corner.
                while (pathIndex < pathCost) {
                    Dimension point = (Dimension) hero.pathCache.elementAt(pathIndex);
                    int pointX = (point.width * tileSize.width) + this.mapOffset.width + 8;
                    int pointY = (point.height * tileSize.height) + this.mapOffset.height + 8;
                    graphics.setColor(255);
                    if (pathIndex < pathCost - 1) {
                        Dimension nextPoint = (Dimension) hero.pathCache.elementAt(pathIndex + 1);
                        index = pathIndex;
                        graphics.drawLine(pointX, pointY, (nextPoint.width * tileSize.width) + this.mapOffset.width + 8, (nextPoint.height * tileSize.height) + this.mapOffset.height + 8);
                    } else {
                        index = pathIndex;
                        graphics.drawLine(pointX, pointY, hero.position.width + 8, hero.position.height + 8);
                    }
                    // Point 0 gets only its line, with no circle marker.
                    if (index != 0) {
                        graphics.setColor(255);
                        graphics.fillArc(pointX - 4, pointY - 4, 8, 8, 0, 359);
                        graphics.setColor(16776960);
                        graphics.fillRect(pointX - 1, pointY - 1, 2, 2);
                    }
                    pathIndex = index + 1;
                }
            }
        }
        // A negative selectedIndex, or a hero not on team 0, hides the cursor image.
        if (hero.team == 0 && this.selectedIndex >= 0) {
            this.image = GarnoRix.sideImages[this.selectedIndex];
        } else {
            this.image = null;
        }
        // Each health point is one pixel wide; the bar sits 6 pixels above the hero, with
        // currentHealth drawn over the full maxHealth bar.
        if (hero.team == 0) {
            graphics.setColor(0);
            graphics.drawRect(hero.position.width - 1, hero.position.height - 7, hero.maxHealth + 1, 3);
            graphics.setColor(255);
            graphics.fillRect(hero.position.width, hero.position.height - 6, hero.maxHealth, 2);
            graphics.setColor(65280);
            graphics.fillRect(hero.position.width, hero.position.height - 6, hero.currentHealth, 2);
        }
        if (!GarnoRix.pauseFlag) {
            Dimension viewPosition = this.parent.position;
            Dimension viewSize = new Dimension(this.parent.size.width, this.parent.size.height);
            // unvisited tiles are blacked out in horizontal runs
            int runLength = 0;
            int tileY = 0;
            int lastTileX = 0;
            int row = 0;
            while (row < GarnoRix.mapSize.height) {
                for (column = 0; column < GarnoRix.mapSize.width; column++) {
                    int tileX = (GarnoRix.tileSize.width * column) + this.mapOffset.width;
                    tileY = (GarnoRix.tileSize.height * row) + this.mapOffset.height;
                    // Only tiles overlapping the parent's view are considered, so runs never
                    // extend off screen.
                    if (GameUtils.intersects(viewPosition, viewSize, new Dimension(tileX, tileY), GarnoRix.tileSize)) {
                        lastTileX = tileX;
                        int mark = GarnoRix.visitMarks[column][row];
                        if (mark != 0) {
                            // A visited tile (mark 1 or 2) ends the pending run, which is filled
                            // just to its left; for example, unvisited columns 3 and 4 followed by
                            // visited column 5 fill 2 tile widths ending at column 5's x.
                            if (mark == 1 || mark == 2) {
                                if (runLength != 0) {
                                    graphics.setColor(0);
                                    graphics.fillRect(tileX - (GarnoRix.tileSize.width * runLength), tileY, GarnoRix.tileSize.width * runLength, GarnoRix.tileSize.height);
                                    runLength = 0;
                                }
                                if (GarnoRix.visitMarks[column][row] == 2) {
                                    graphics.drawImage(this.tileImage, lastTileX, tileY, GarnoRix.canvas.anchor);
                                }
                            }
                        } else {
                            runLength++;
                        }
                    }
                }
                // A run still open at the row's end is filled up to the right edge of the last
                // tile seen.
                if (runLength != 0) {
                    graphics.setColor(0);
                    graphics.fillRect((lastTileX + GarnoRix.tileSize.width) - (GarnoRix.tileSize.width * runLength), tileY, GarnoRix.tileSize.width * runLength, GarnoRix.tileSize.height);
                }
                for (int markerColumn = 0; markerColumn < GarnoRix.mapSize.width; markerColumn++) {
                    int markerX = (GarnoRix.tileSize.width * markerColumn) + this.mapOffset.width;
                    // Tiles with value 125 get marker image 6 when they lie within the hero's
                    // radius on both axes but beyond attackRange on at least one; anchor 20 is
                    // TOP|LEFT.
                    if (GarnoRix.tileMap[markerColumn][row] == 125 && hero.team == 0) {
                        int distX = Math.abs(hero.tilePos.width - markerColumn);
                        int distY = Math.abs(hero.tilePos.height - row);
                        if (distX <= hero.radius && distY <= hero.radius && (distX > hero.attackRange || distY > hero.attackRange)) {
                            graphics.drawImage(GarnoRix.sideImages[6], markerX, tileY, 20);
                        }
                    }
                }
                row++;
                runLength = 0;
            }
        }
        // The cost bar shows for selections 2 to 5, or when the cursor is on the hero's own tile
        // while counter is positive.
        if (this.selectedIndex > 1 && this.selectedIndex < 6 && hero != null && hero.team == 0 || this.cursorTile.sameSize(hero.tilePos) && hero.counter > 0) {
            if (this.selectedIndex == 3 || this.chargeAmount <= 0) {
                if (hero.isSummoned) {
                    pathCost *= 2;
                }
            } else {
                pathCost = this.chargeAmount;
            }
            // Selection 5 without a charge adds 2 to the cost; these 2 cells are drawn red below.
            if (this.selectedIndex == 5 && this.chargeAmount == 0) {
                pathCost += 2;
            }
            // An unaffordable cost cancels the selection and swaps the image at once, without
            // waiting for the next frame.
            if (pathCost > hero.counter) {
                this.selectedIndex = 0;
                this.image = GarnoRix.sideImages[this.selectedIndex];
            } else {
                graphics.setColor(5263440);
                graphics.drawRect(this.position.width, this.position.height + this.barOffsetY, heroMaxMana * 3, 5);
                graphics.fillRect(this.position.width + 1, this.position.height + this.barOffsetY + 1, hero.counter * 3, 4);
                // Each cell is 2 pixels wide at a 3-pixel pitch. For counter 6 and cost 4 under
                // selection 5, cells 0 and 1 stay yellow, cells 2 and 3 are red, and cells 4 and 5
                // are red only if the cursor tile's item is 127.
                for (int barCell = 0; barCell < heroMaxMana; barCell++) {
                    if (barCell < hero.counter) {
                        if (barCell < hero.counter - pathCost) {
                            graphics.setColor(16776960);
                        } else if (this.selectedIndex == 3) {
                            graphics.setColor(255);
                        } else if (this.selectedIndex != 5 || barCell >= hero.counter - (pathCost - 2)) {
                            if (GarnoRix.itemLayer[this.cursorTile.width][this.cursorTile.height] != 127) {
                                graphics.setColor(255);
                            } else {
                                graphics.setColor(16711680);
                            }
                        } else {
                            graphics.setColor(16711680);
                        }
                        graphics.fillRect(this.position.width + 1 + (barCell * 3), this.position.height + this.barOffsetY + 1, 2, 4);
                    }
                }
            }
        }
        if (this.followCamera && (GarnoRix.hero.team == 0 || GarnoRix.pauseFlag)) {
            // Scrolling is skipped on an axis where the whole map already fits in the parent view.
            if (this.mapWidthPx > actor.parent.size.width) {
                int viewX = this.position.width;
                width = this.topLeft.width + this.bottomRight.width;
                // Scrolling happens only once the cursor has crossed the far margin or left the
                // near margin entirely.
                if (viewX >= width || this.position.width + this.size.width <= this.topLeft.width) {
                    this.mapOffset.width -= this.offset.width - this.lastPosition.width;
                    // The offset is clamped so that, for a 320-pixel map in a 240-pixel view, it
                    // stays between -80 and 0 and never shows space past the map edges.
                    this.mapOffset.width = Math.max(-((GarnoRix.mapSize.width * GarnoRix.tileSize.width) - actor.parent.size.width), Math.min(0, this.mapOffset.width));
                    this.position.width = this.offset.width + this.mapOffset.width;
                }
            }
            if (this.mapHeightPx > actor.parent.size.height) {
                int viewY = this.position.height;
                height = this.topLeft.height + this.bottomRight.height;
                if (viewY >= height || this.position.height + this.size.height <= this.topLeft.height) {
                    this.mapOffset.height -= this.offset.height - this.lastPosition.height;
                    this.mapOffset.height = Math.max(-((GarnoRix.mapSize.height * GarnoRix.tileSize.height) - actor.parent.size.height), Math.min(0, this.mapOffset.height));
                    this.position.height = this.offset.height + this.mapOffset.height;
                }
            }
        }
    }
}
