/*
 * Acts as the MIDlet entry point and as a static store shared by the whole game. startApp builds
 * the canvas and the trig tables, then starts a thread whose run method shows the splash and title
 * screens before handing control to the canvas. Loaders fill the public static fields from packed
 * resources: loadResources reads texts and images, loadMap builds the tile, item and visit layers,
 * loadCheckpointData decodes per-level records, and loadAvatars inserts squad and enemy actors
 * into the canvas root's children. setLevel and showMenu redraw paged text only when pendingReload
 * is set; otherwise they only react to a confirm key, so each call turns at most one page.
 */
package GarnoRix;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GarnoRix extends MIDlet implements Runnable {
    /**
     * Set once run has finished the splash and title screens.
     */
    public static boolean introDone = false;

    public static Display display;

    public static GameCanvas canvas;

    public static GarnoRix instance;

    public static int[] menuLayout;

    public static MapLayer camera;

    public static Hud effects;

    public static Cursor audio;

    public static Actor hero;

    public static Vector actors;

    /**
     * Filled in startApp from the first 360 bytes of data.bin, each entry being the resource byte
     * plus 128 cast back to a byte; the fill loop writes indices 0 to 358.
     */
    public static byte[] cosTable = new byte[360];

    /**
     * Filled alongside cosTable from the next 360 bytes of data.bin, with the same plus-128
     * conversion.
     */
    public static byte[] sinTable = new byte[360];

    /**
     * Same shape as tileMap; loadMap allocates it fresh for each level with every cell at 0, so
     * marks from an earlier level never carry over.
     */
    public static byte[][] visitMarks;

    /**
     * Indexed like tileMap; loadMap moves item codes 10 to 16 here and sets every other cell to
     * Byte.MAX_VALUE.
     */
    public static byte[][] itemLayer;

    /**
     * Main map layer indexed [x][y], where the first index runs over mapSize.width; Byte.MAX_VALUE
     * marks a cell that loadMap cleared or moved to itemLayer.
     */
    public static byte[][] tileMap;

    /**
     * Loaded from texts.bin entries t0 to t40 by loadResources, which skips indices 36 to 38, so
     * those stay null.
     */
    public static String[] texts = new String[41];

    public static String[] menuTexts = new String[3];

    public static Image[] sideImages = new Image[7];

    public static Image[] enemyImages = new Image[19];

    public static Image[] playerImages = new Image[19];

    public static Image[] groundImages = new Image[7];

    public static Image[] itemImages = new Image[4];

    public static Image digitImages[] = new Image[30];

    /**
     * Filled by setLevel: slot 0 gets image "0" with code 0, and slots 1 to 9 get images "10" to
     * "18" with codes 10 to 18; every code is first reset to Byte.MAX_VALUE, so slots 10 to 29
     * keep that value.
     */
    public static byte[] digitCodes = new byte[30];

    public static Image baseTile;

    public static Image clockImage;

    /**
     * Pixel size of one map tile; loadMap multiplies the map's cell counts by it to get the view
     * size.
     */
    public static Dimension tileSize = new Dimension(16, 16);

    public static Dimension mapSize;

    public static String checkpointText;

    public static byte[] pairBuffer = new byte[2];

    public static Dimension emptySize = new Dimension(0, 0);

    public static int counter = 0;

    public static int mobCount = 0;

    public static int spawnCount = 0;

    /**
     * Computed once from tileSize: 16 * 2 / 2 + 16 / 4 = 20.
     */
    public static int barOffset = tileSize.width * 2 / 2 + tileSize.width / 4;

    public static String[] avatarNames = new String[3];

    public static int[][] directionTable = new int[][] { { 0, 7, 4 }, { -1, 5, 3 }, { -2, 4, 2 }, new int[0], new int[0], { 3, 7, 4 }, new int[0] };

    /**
     * Levels at or above this number read their map, checkpoint and avatar entries from
     * /maps2.bin; lower levels read them from /maps1.bin.
     */
    public static int mapSplitLevel = 9;

    /**
     * Set by loadCheckpointData from the byte after the checkpoint text; showMenu checks it for 0
     * together with menu 2.
     */
    public static int mapVariant = 1;

    /**
     * Set by loadCheckpointData to the stored byte minus one.
     */
    public static int startRow = 0;

    public static int levelNumber = 1;

    public static int progressWidth = 0;

    /**
     * Nine bytes per checkpoint record: x, y, kind, and a type byte at offset 3. Offsets 4 to 8
     * are filled only for kind 126, and offset 4 alone for kind Byte.MAX_VALUE.
     */
    public static byte[] entityData;

    public static String[] entityTexts;

    public static String pendingText;

    public static int[] menuIds = new int[] { 19 };

    public static boolean pauseFlag = false;

    public static boolean showMinimap = false;

    public static boolean soundOn = false;

    public static int menuState = 0;

    public static boolean hasPrevLevel = false;

    public static boolean menuOpen = false;

    public static boolean levelLoaded = false;

    public static boolean pendingReload = false;

    public static int selectedIndex = -1;

    /**
     * Cleared by loadCheckpointData when any record's type byte at offset 3 equals 2.
     */
    public static boolean isSafeLevel;

    /**
     * Running maximum of offset 6 over kind-126 records; loadCheckpointData only raises it and
     * never resets it.
     */
    public static int maxLayer;

    public static byte[] stepPattern = new byte[] { 1, 1, 0, 1 };

    public static int tickCount;

    public static int selectedOption = 0;

    public static Actor pendingActor = null;

    public static int totalTime = 0;

    /**
     * Index in the root's children just past the background tiles; loadAvatars inserts actors from
     * here on, so they sit between the background and main tile layers.
     */
    public static int actorOffset;

    /**
     * Draws the level's intro text and waits for it to be read. When pendingReload is set, it
     * resets the digit images, saves team-0 actors into actors if that vector is null, empties the
     * scene and renders the first text page; later calls only react to the confirm key.
     */
    public void setLevel(int level) {
        levelNumber = level;
        if (pendingReload) {
            for (int k = 0; k < digitCodes.length; k++)
                digitCodes[k] = Byte.MAX_VALUE;
            if (digitImages == null) {
                digitImages = new Image[30];
                System.gc();
            }
            digitCodes[0] = 0;
            digitImages[0] = GameUtils.loadImage("0", 3);
            for (int i = 1; i < 10; i++) {
                digitImages[i] = GameUtils.loadImage(String.valueOf((i + 9)), 4);
                digitCodes[i] = (byte)(i + 9);
            }
            levelLoaded = false;
            pauseFlag = false;
            hasPrevLevel = false;
            // Only levels above 1 have a previous level.
            if (levelNumber > 1)
                hasPrevLevel = true;
            // Runs only while actors is null, keeping team-0 actors from the current scene so they
            // outlive the removeAllElements call below; loadAvatars later matches them by name.
            if (actors == null) {
                actors = new Vector();
                int c = canvas.root.children.size();
                for (int j = 0; j < c; j++) {
                    if (canvas.root.children.elementAt(j) instanceof Actor) {
                        Actor e = (Actor)canvas.root.children.elementAt(j);
                        if (e.team == 0)
                            actors.addElement(e);
                    }
                }
            }
            // Drops every tile and actor from the scene, so anything not saved in actors above is
            // gone.
            canvas.root.children.removeAllElements();
            System.gc();
            loadCheckpointText(level);
            pendingReload = false;
            // drawTextPage returns a layout whose first entry is passed back as the start offset
            // of the next page; -1 there means no page follows.
            menuLayout = GameUtils.drawTextPage(canvas.currentGraphics, 2, 2, checkpointText, 16777215, 0, true);
        }
        // A key of type 2 with code -5 or 53 confirms; the key is cleared so one press turns only
        // one page.
        if (canvas.lastKeyType == 2 && (canvas.lastKey == -5 || canvas.lastKey == 53)) {
            canvas.lastKeyType = 0;
            canvas.lastKey = 0;
            if (menuLayout[0] != -1) {
                menuLayout = GameUtils.drawTextPage(canvas.currentGraphics, 2, 2, checkpointText, 16777215, menuLayout[0], true);
            } else {
                // After the last page, the centered prompt from texts[39] is shown and menuState
                // moves to 9.
                drawCenteredText(canvas.currentGraphics, texts[39]);
                menuState = 9;
            }
        }
    }

    /**
     * Pages through text the same way as setLevel. After the last page it takes one of two paths.
     * When mapVariant is 0 and menu is 2, it hands off to GameUtils.handleMenu, passing 6 if
     * menuState is 4 and 5 otherwise. Otherwise it switches menuState to menu and sets
     * pendingReload, so the next screen redraws on its first call.
     */
    public void showMenu(String text, int menu) {
        if (pendingReload) {
            // In state 8 the text is drawn over what is already on screen instead of over a fresh
            // background.
            if (menuState != 8) {
                GameUtils.drawBackground("background");
            }
            menuLayout = GameUtils.drawTextPage(canvas.currentGraphics, 2, 2, text, 16777215, 0, true);
            pendingReload = false;
        }
        if (canvas.lastKeyType == 2 && (canvas.lastKey == -5 || canvas.lastKey == 53)) {
            canvas.lastKeyType = 0;
            canvas.lastKey = 0;
            if (menuLayout[0] != -1) {
                menuLayout = GameUtils.drawTextPage(canvas.currentGraphics, 2, 2, text, 16777215, menuLayout[0], true);
            } else {
                if (mapVariant == 0 && menu == 2) {
                    if (menuState == 4) {
                        GameUtils.handleMenu(6);
                        return;
                    }
                    GameUtils.handleMenu(5);
                    return;
                }
                pendingReload = true;
                menuState = menu;
                checkpointText = null;
            }
        }
    }

    /**
     * Draws text in a rounded box centered on the root size. Example: a 40-pixel-wide string on a
     * 128-pixel-wide root gives itemX = 64 - 20 = 44, so the box starts at 41 and is 47 wide.
     */
    public static void drawCenteredText(Graphics g, String text) {
        // Face 0, style 1 and size 8 are FACE_SYSTEM, STYLE_BOLD and SIZE_SMALL; the width and
        // height below are measured with this font.
        g.setFont(Font.getFont(0, 1, 8));
        int itemWidth = g.getFont().stringWidth(text);
        int itemHeight = g.getFont().getHeight();
        int itemX = canvas.root.size.width / 2 - itemWidth / 2;
        int itemY = canvas.root.size.height / 2 - itemHeight / 2;
        g.setColor(10855803);
        // The fill is one pixel wider and taller than the outline because drawRoundRect covers
        // width + 1 pixels while fillRoundRect covers width.
        g.fillRoundRect(itemX - 3, itemY - 3, itemWidth + 7, itemHeight + 7, 6, 6);
        g.setColor(5793324);
        g.drawRoundRect(itemX - 3, itemY - 3, itemWidth + 6, itemHeight + 6, 6, 6);
        g.setColor(16777215);
        // Anchor 20 is TOP | LEFT, so itemX and itemY are the text's top-left corner.
        g.drawString(text, itemX, itemY, 20);
    }

    /**
     * Grows the loading bar by one pixel per call and repaints. The frame spans 95 pixels, leaving
     * 94 inside. loadResources calls this 94 times (38 texts plus 7, 19, 7, 4 and 19 images), so
     * the fill ends exactly at the frame's inner edge.
     */
    public static void drawProgressBar() {
        Graphics g = canvas.root.graphics;
        int barX = canvas.root.size.width / 2 - 47;
        g.setColor(16777215);
        g.drawRect(barX, canvas.root.size.height - 11, 95, 7);
        g.setColor(10855803);
        // progressWidth is pre-incremented, so the first call already draws a 1-pixel fill; it is
        // never reset here.
        g.fillRect(barX + 1, canvas.root.size.height - 10, ++progressWidth, 6);
        canvas.repaint();
    }

    public static void loadResources() {
        for (int m = 0; m < 41; m++) {
            // Indices 36 to 38 are skipped, leaving those texts null.
            if (m > 38 || m < 36) {
                texts[m] = new String(GameUtils.decodeUtf8(GameUtils.readResource("/texts.bin", "t" + m, false)));
                drawProgressBar();
            }
        }
        // Menu labels and avatar names are copied from fixed text indices, so the texts loop above
        // must finish first.
        menuTexts[0] = new String(texts[25]);
        menuTexts[1] = new String(texts[26]);
        menuTexts[2] = new String(texts[27]);
        avatarNames[0] = texts[33];
        avatarNames[1] = texts[34];
        avatarNames[2] = texts[35];
        for (int k = 0; k < 7; k++) {
            sideImages[k] = GameUtils.loadImage("c" + k, 1);
            drawProgressBar();
        }
        baseTile = GameUtils.loadImage("base_tile", 1);
        clockImage = GameUtils.loadImage("clock", 1);
        for (int j = 0; j < 19; j++) {
            playerImages[j] = GameUtils.loadImage("p" + j, 2);
            drawProgressBar();
        }
        for (int i = 0; i < 7; i++) {
            groundImages[i] = GameUtils.loadImage("g" + i, 1);
            drawProgressBar();
        }
        for (int n = 0; n < 4; n++) {
            itemImages[n] = GameUtils.loadImage("i" + n, 1);
            drawProgressBar();
        }
        for (int index = 0; index < 19; index++) {
            enemyImages[index] = GameUtils.loadImage("e" + index, 2);
            drawProgressBar();
        }
        camera = new MapLayer();
        effects = new Hud();
    }

    /**
     * Builds the scene for one level. Background tiles go in first, then main-layer tiles, with
     * actorOffset recorded between them. The main layer is then cleaned into tileMap, itemLayer
     * and visitMarks.
     */
    public static void loadMap(int level) {
        int mapFile = 1;
        if (level >= mapSplitLevel)
            mapFile = 2;
        String mapPath = "/maps" + mapFile + ".bin";
        byte[] skipCodes = { 10, 11, 12, 13, 14, 15, 16 };
        byte[][] bgData = GameUtils.parseMap(GameUtils.readResource(mapPath, "map-bg" + level + ".bin", false));
        // Width is the first index of the parsed array and height the second; a 20 by 15 map gives
        // a view of 320 by 240 pixels.
        mapSize = new Dimension(bgData.length, bgData[0].length);
        MapLayer.viewWidth = mapSize.width * tileSize.width;
        MapLayer.viewHeight = mapSize.height * tileSize.height;
        GameUtils.addTiles(bgData, tileSize, canvas.root.children);
        // Recorded before the main tiles are added, so actors inserted at this index come between
        // the two tile layers.
        actorOffset = canvas.root.children.size();
        byte[][] mainData = GameUtils.parseMap(GameUtils.readResource(mapPath, "map" + level + ".bin", false));
        GameUtils.addTiles(mainData, tileSize, canvas.root.children);
        tileMap = mainData;
        itemLayer = new byte[mainData.length][mainData[0].length];
        // j runs from the last index down to 0, so the cell at j - 1 is still unmodified when cell
        // j reads it.
        for (int j = tileMap[0].length - 1; j >= 0; j--) {
            for (int k = 0; k < tileMap.length; k++) {
                // prevCol is j - 1 clamped to 0, the neighbouring cell along the second index.
                int prevCol = GameUtils.clamp(j - 1, 0, mapSize.height - 1);
                if (tileMap[k][j] == 76)
                    tileMap[k][j] = Byte.MAX_VALUE;
                // A cell whose neighbour at j - 1 holds 75, 25 or 28 becomes 124. Otherwise, a 75,
                // 25 or 28 cell is cleared when it sits at index 0 or 1 or when its neighbour
                // differs. Example: 75 at j = 3 and j = 4 of one column leaves 124 at j = 4 and
                // Byte.MAX_VALUE at j = 3.
                if (j != 0 && (tileMap[k][prevCol] == 75 || tileMap[k][prevCol] == 25 || tileMap[k][prevCol] == 28)) {
                    tileMap[k][j] = 124;
                } else if ((tileMap[k][j] == 75 || tileMap[k][j] == 25 || tileMap[k][j] == 28) && (

                    prevCol == 0 || tileMap[k][prevCol] != tileMap[k][j] || tileMap[k][prevCol] == Byte.MAX_VALUE)) {
                    tileMap[k][j] = Byte.MAX_VALUE;
                }
                // Every cell defaults to no item before the check below.
                itemLayer[k][j] = Byte.MAX_VALUE;
                // item tiles are moved from the tile map to the item layer
                for (int t = 0; t < skipCodes.length; t++) {
                    if (tileMap[k][j] == skipCodes[t]) {
                        itemLayer[k][j] = tileMap[k][j];
                        tileMap[k][j] = Byte.MAX_VALUE;
                    }
                }
            }
        }
        visitMarks = new byte[mainData.length][mainData[0].length];
        for (int i = 0; i < visitMarks.length; i++) {
            for (int m = 0; m < visitMarks[0].length; m++)
                visitMarks[i][m] = 0;
        }
    }

    /**
     * Reads the checkpoint resource for a level and decodes the bytes before the first zero byte
     * with GameUtils.decodeUtf8 into checkpointText.
     */
    public void loadCheckpointText(int level) {
        int mapFile = 1;
        if (level >= mapSplitLevel)
            mapFile = 2;
        byte[] rawData = GameUtils.readResource("/maps" + mapFile + ".bin", "checkpoints" + level + ".bin", false);
        int k;
        // The scan relies on a zero terminator; without one it runs past the array and throws
        // ArrayIndexOutOfBoundsException.
        for (k = 0; rawData[k] != 0; k++);
        int textLength = k;
        byte[] textBytes = new byte[textLength];
        System.arraycopy(rawData, 0, textBytes, 0, textLength);
        checkpointText = GameUtils.decodeUtf8(textBytes);
    }

    /**
     * Decodes the part of the resource that follows the text read by loadCheckpointText: a zero
     * byte, the mapVariant byte, the startRow byte, then records. Each record is x, y, a kind
     * byte, a zero-terminated text and a type byte, followed by five more bytes only when kind is
     * 126.
     */
    public static void loadCheckpointData(int level) {
        int mapFile = 1;
        if (level >= mapSplitLevel)
            mapFile = 2;
        byte[] rawData = GameUtils.readResource("/maps" + mapFile + ".bin", "checkpoints" + level + ".bin", false);
        int j;
        for (j = 0; rawData[j] != 0; j++);
        isSafeLevel = true;
        mapVariant = rawData[j + 1];
        startRow = rawData[j + 2] - 1;
        int k;
        int itemCount = 0;
        // j is advanced by 3 to the first record, and entityData gets nine bytes for each zero
        // byte found from there to the end.
        for (k = j += 3; k < rawData.length; k++) {
            if (rawData[k] == 0)
                itemCount++;
        }
        // each checkpoint entry takes 9 bytes in entityData
        entityData = new byte[itemCount * 9];
        entityTexts = new String[itemCount];
        k = 0;
        int i = j;
        while (i < rawData.length) {
            entityData[k] = rawData[i];
            entityData[k + 1] = rawData[i + 1];
            entityData[k + 2] = rawData[i + 2];
            // For kind Byte.MAX_VALUE, offset 4 gets the typeId of the actor found at the record's
            // x and y among the root's children, or -1 when none is there, so the result depends
            // on what has already been inserted.
            if (entityData[k + 2] == Byte.MAX_VALUE) {
                Actor a = GameUtils.findActor(entityData[k], entityData[k + 1], canvas.root.children);
                if (a == null) {
                    entityData[k + 4] = -1;
                } else {
                    entityData[k + 4] = (byte)a.typeId;
                }
            }
            int m;
            for (m = 0; rawData[i + 3 + m] != 0; m++);
            entityData[k + 3] = rawData[i + 4 + m];
            if (entityData[k + 3] == 2)
                isSafeLevel = false;
            byte[] textBytes = new byte[m];
            System.arraycopy(rawData, i + 3, textBytes, 0, m);
            // k / 9 is the record number, keeping entityTexts aligned with entityData.
            entityTexts[k / 9] = GameUtils.decodeUtf8(textBytes);
            // Example: kind 126 with text "ab" gives m = 2, the type byte at i + 6, offsets 4 to 8
            // from i + 7 to i + 11, and a 12-byte step; other kinds step 5 + m bytes.
            if (entityData[k + 2] == 126) {
                entityData[k + 4] = rawData[i + 5 + m];
                entityData[k + 5] = rawData[i + 6 + m];
                entityData[k + 6] = rawData[i + 7 + m];
                if (maxLayer < entityData[k + 6])
                    maxLayer = entityData[k + 6];
                entityData[k + 7] = rawData[i + 8 + m];
                entityData[k + 8] = rawData[i + 9 + m];
                i += 10 + m;
            } else {
                i += 5 + m;
            }
            k += 9;
        }
    }

    /**
     * Walks the level's avatar resource and inserts actors into the root's children from
     * actorOffset onward. A squad record (126) either rebuilds a saved actor found in actors by
     * name or, when actors is empty, creates one from the record's stats. An enemy record (125) is
     * followed by coordinate pairs stored in neighbors. Finally actors is emptied and
     * GameUtils.reviveUnits is called.
     */
    public static void loadAvatars(int level) {
        int mapFile = 1;
        if (level >= mapSplitLevel)
            mapFile = 2;
        byte[] rawData = GameUtils.readResource("/maps" + mapFile + ".bin", "avatars" + level + ".bin", false);
        int group = actorOffset;
        int nameIndex = 0;
        Actor source = null;
        // Records are 13 bytes: marker, x, y, armor, maxHealth, currentHealth, counter, coins and
        // five item bytes; the i += 12 steps plus the loop's i++ move past one whole record.
        for (int i = 0; i < rawData.length; i++) {
            // 126 marks a squad member, 125 an enemy
            if (rawData[i] == 126) {
                // Saved squad: records are used only while fewer than actors.size() actors have
                // been spawned; beyond that a record is skipped but still takes a group slot.
                if (actors.size() > 0) {
                    if (actors.size() > spawnCount) {
                        byte found = 0;
                        int m;
                        for (m = 0; m < actors.size(); m++) {
                            source = (Actor)actors.elementAt(m);
                            if (source.name.compareTo(avatarNames[nameIndex]) == 0) {
                                found = 1;
                                break;
                            }
                        }
                        // No saved actor has this name, so the record is skipped while nameIndex
                        // and group still advance, keeping later records matched to later names.
                        if (found == 0) {
                            nameIndex++;
                            group++;
                            i += 12;
                            continue;
                        }
                        Actor a = new Actor(rawData[i + 1], rawData[i + 2], 0, avatarNames[nameIndex], group - actorOffset);
                        // The new actor shares the saved actor's items Vector rather than a copy.
                        a.items = source.items;
                        if (a.items.size() > 0)
                            a.selectedItem = (Offset)a.items.elementAt(0);
                        a.armor = source.armor;
                        a.currentHealth = source.currentHealth;
                        a.maxHealth = source.maxHealth;
                        a.counter = source.counter;
                        a.maxMana = source.maxMana;
                        a.coins = source.coins;
                        a.name = source.name;
                        // Low health: with maxHealth 20 the limit is 20 / 5 + 1 = 5, so health of
                        // 5 or less sets isSummoned and a stunTime of 3 times one more than
                        // GameUtils.randomInt(3).
                        if (a.currentHealth <= a.maxHealth / 5 + 1) {
                            a.stunTime = 3 * (1 + GameUtils.randomInt(3));
                            a.isSummoned = true;
                            a.popupType = -3;
                        }
                        canvas.root.children.insertElementAt(a, group);
                        spawnCount++;
                        nameIndex++;
                    }
                } else {
                    // Fresh squad: names come from avatarNames in spawn order and stats from the
                    // record bytes; maxMana starts equal to counter.
                    Actor a = new Actor(rawData[i + 1], rawData[i + 2], 0, avatarNames[spawnCount], group - actorOffset);
                    a.armor = rawData[i + 3];
                    a.currentHealth = rawData[i + 5];
                    a.maxHealth = rawData[i + 4];
                    a.counter = rawData[i + 6];
                    a.maxMana = a.counter;
                    a.coins = rawData[i + 7];
                    a.items = new Vector();
                    if (a.currentHealth <= a.maxHealth / 5 + 1) {
                        a.stunTime = 3 * (1 + GameUtils.randomInt(3));
                        a.isSummoned = true;
                        a.popupType = -3;
                    }
                    // Bytes i + 8 to i + 12 go to item slots 0 to 4 through GameUtils.addItem.
                    for (int m = i + 8; m < i + 13; m++)
                        GameUtils.addItem(a, m - (i + 8), rawData[m]);
                    if (a.items.size() > 0)
                        a.selectedItem = (Offset)a.items.elementAt(0);
                    canvas.root.children.insertElementAt(a, group);
                    spawnCount++;
                }
                group++;
                i += 12;
            }
            if (rawData[i] == 125) {
                // Enemies join team 1 under the name texts[14] and are counted in mobCount.
                Actor a = new Actor(rawData[i + 1], rawData[i + 2], 1, texts[14], group - actorOffset);
                mobCount++;
                a.armor = rawData[i + 3];
                a.currentHealth = rawData[i + 5];
                a.maxHealth = rawData[i + 4];
                a.counter = rawData[i + 6];
                a.maxMana = a.counter;
                a.coins = rawData[i + 7];
                // Example: counter 5 and armor 3 give a radius of 5 * 2 - 3 = 7.
                a.radius = a.counter * 2 - a.armor;
                a.items = new Vector();
                for (int m = i + 8; m < i + 13; m++)
                    GameUtils.addItem(a, m - (i + 8), rawData[m]);
                if (a.items.size() > 0)
                    a.selectedItem = (Offset)a.items.elementAt(0);
                canvas.root.children.insertElementAt(a, group);
                group++;
                i += 12;
                a.neighbors = new Vector();
                // coordinate pairs follow until the next record marker
                for (; i < rawData.length - 1; i++) {
                    i++;
                    if (rawData[i] >= 125) {
                        i--;
                        break;
                    }
                    a.neighbors.addElement(new Dimension(rawData[i], rawData[i + 1]));
                }
                // With no pairs, the enemy's own tile position becomes its only entry.
                if (a.neighbors.size() == 0)
                    a.neighbors.addElement(new Dimension(a.tilePos.width, a.tilePos.height));
            }
        }
        actors.removeAllElements();
        GameUtils.reviveUnits();
    }

    /**
     * Initialises only on the first call, while canvas is null, so a resume after pauseApp keeps
     * all state and starts no second thread.
     */
    public void startApp() {
        if (canvas == null) {
            GameUtils.loadOptions();
            instance = this;
            canvas = new GameCanvas(this);
            GameCanvas.repaintPaused = true;
            menuState = -1;
            // The trig tables are filled before the thread starts, so run and the game it launches
            // find them ready.
            byte[] rawData = GameUtils.readResource("/maps2.bin", "data.bin", false);
            for (int i = 0; i < 359; i++) {
                cosTable[i] = (byte)(rawData[i] + 128);
                sinTable[i] = (byte)(rawData[i + 360] + 128);
            }
            if (display == null)
                display = Display.getDisplay(this);
            display.setCurrent(canvas);
            (new Thread(this)).start();
        }
    }

    /**
     * Runs on the thread started by startApp. It draws the two splash images for two seconds, then
     * the title over the background, then sets introDone and hands control to canvas.startGame.
     */
    public void run() {
        Graphics g = canvas.root.graphics;
        Actor2 container = canvas.root;
        g.setClip(0, 0, container.size.width, container.size.height);
        Image macronImage;
        g.setColor(16777215);
        g.fillRect(0, 0, container.size.width, container.size.height);
        Image logoImage = GameUtils.loadImage("logo", 1);
        // The second splash image is drawn 33 pixels below the first, at 10 pixels past the
        // vertical centre.
        g.drawImage(logoImage, container.size.width / 2 - 13, container.size.height / 2 - 23, canvas.anchor);
        macronImage = GameUtils.loadImage("macron", 1);
        g.drawImage(macronImage, container.size.width / 2 - 32, container.size.height / 2 - 23 + 33, canvas.anchor);
        canvas.repaint();
        GameUtils.pause(2000L);
        Image titleImage = GameUtils.loadImage("title", 1);
        GameUtils.drawBackground("background");
        g.drawImage(titleImage, container.size.width / 2 - titleImage.getWidth() / 2, container.size.height / 2 - titleImage.getHeight() / 2, canvas.anchor);
        // Dropping the title reference before System.gc lets its memory be reclaimed before the
        // game starts.
        titleImage = null;
        canvas.repaint();
        introDone = true;
        System.gc();
        canvas.startGame();
    }

    /**
     * Forwards pausing to the canvas; before startApp has created the canvas there is nothing to
     * pause.
     */
    public void pauseApp() {
        if (canvas != null)
            canvas.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
        canvas.quit();
        GameUtils.saveOptions();
    }
}
