package GarnoRix;

import static org.junit.Assert.fail;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator without a window, in this JVM, and presses its keys as a
 * player does. The game keeps its state in statics, so each test class gets a JVM of its own.
 */
public class Phone {
    /**
     * These are the negative key codes the emulated device sends for its soft, arrow and fire
     * keys.
     */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    public interface Condition {
        boolean holds();
    }

    /**
     * Starts GarnoRix.GarnoRix once and waits for the main menu. MicroEmulator's EventDispatcher
     * now and then throws a NullPointerException when a repaint from another thread meets its own
     * paint; at start-up that ends the MIDlet's loading thread, which is then run again.
     */
    public static synchronized void start() {
        // Later calls in the same JVM find the MIDlet running and return at once.
        if (MIDletBridge.getCurrentMIDlet() == null && GarnoRix.canvas == null) {
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                public void uncaughtException(Thread t, Throwable e) {
                    e.printStackTrace();
                    // A restart happens only for the EventDispatcher NullPointerException and only
                    // before the main menu is reached. progressWidth is reset so the loading bar
                    // counts from 0 again.
                    if (e instanceof NullPointerException && GarnoRix.menuState != 2
                            && e.getStackTrace()[0].getClassName().startsWith("org.microemu.device.ui.EventDispatcher")) {
                        GarnoRix.progressWidth = 0;
                        new Thread(GarnoRix.instance).start();
                    }
                }
            });
            new Thread(new Runnable() {
                public void run() {
                    // The memory record store gives each JVM an empty save state.
                    Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "GarnoRix.GarnoRix"});
                }
            }).start();
            waitFor("the main menu", new Condition() {
                public boolean holds() {
                    return GarnoRix.canvas != null && GarnoRix.menuState == 2;
                }
            });
        }
    }

    public static void waitFor(String what, Condition c) {
        // Any wait longer than 20 seconds fails the test.
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end)
                fail("waited for " + what + " in state " + GarnoRix.menuState);
            sleep(20);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses and releases one key, then waits until the game has taken it and stands still. */
    public static void press(int key) {
        GarnoRix.canvas.keyPressed(key);
        GarnoRix.canvas.keyReleased(key);
        // The pause gives the game thread time to take the key before polling starts.
        sleep(250);
        waitFor("the game to settle", new Condition() {
            public boolean holds() {
                // In play the wait ends at once; elsewhere it waits while lastKeyType is 2.
                return GarnoRix.canvas.lastKeyType != 2 || GarnoRix.menuState == 0;
            }
        });
        idle();
    }

    /** Presses each key: digits as characters, '*' and '#' too. */
    public static void keys(String keys) {
        for (int i = 0; i < keys.length(); i++)
            press(keys.charAt(i));
    }

    /** Waits while a soldier walks, the enemies move or a level is built. */
    public static void idle() {
        waitFor("the squad's turn", new Condition() {
            public boolean holds() {
                // Outside states 0 and 9 there is nothing to wait for. In play, the wait lasts
                // until the camera stops and the hero is on team 0.
                return GarnoRix.menuState != 0 && GarnoRix.menuState != 9
                        || GarnoRix.camera.rate == 0 && GarnoRix.hero != null && GarnoRix.hero.team == 0;
            }
        });
        sleep(150);
    }

    /** From the main menu: the entry at index, chosen with 8 and 5. */
    public static void choose(int index) {
        // Only 8 is pressed, so the index is reached through wrap-around whatever the start.
        while (GarnoRix.canvas.menuIndex != index)
            press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM5);
    }

    /** Pages a text with 5 until the state changes from the one it shows. */
    public static void pageThrough() {
        int state = GarnoRix.menuState;
        // The loop stops after 20 presses or once the MIDlet has ended.
        for (int i = 0; i < 20 && GarnoRix.menuState == state && MIDletBridge.getCurrentMIDlet() != null; i++)
            press(Canvas.KEY_NUM5);
    }

    /** The main menu, as the in-game menu's Main menu entry leaves it. */
    public static void mainMenu() {
        start();
        if (GarnoRix.menuState == 0) {
            press(SOFT_RIGHT);
            choose(4);
        }
        waitFor("the main menu", new Condition() {
            public boolean holds() {
                return GarnoRix.menuState == 2;
            }
        });
        // The pointer is reset so choose counts from the first entry.
        GarnoRix.canvas.menuIndex = 0;
    }

    /** New game from the main menu: the level 1 briefing paged, the level built. */
    public static void newGame() {
        mainMenu();
        choose(1);
        pageThrough();
        idle();
    }

    /** The tile of the map cursor. */
    public static String cursor() {
        return GarnoRix.audio.cursorTile.width + "," + GarnoRix.audio.cursorTile.height;
    }

    public static String tile(Actor a) {
        return a.tilePos.width + "," + a.tilePos.height;
    }

    /** The unit at a tile, or null. */
    public static Actor unitAt(int x, int y) {
        return GameUtils.findActor(x, y, GarnoRix.canvas.root.children);
    }

    /** Closes the messages that are showing with 5. */
    public static void dismiss() {
        // The loop stops after 10 presses, even if messages remain.
        for (int i = 0; i < 10 && GarnoRix.totalTime > 0; i++)
            press('5');
    }

    /** Moves the map cursor to a tile with the arrow keys. */
    public static void cursorTo(int x, int y) {
        // The cursor gets at most 30 steps before the test fails.
        for (int i = 0; i < 30 && !cursor().equals(x + "," + y); i++)
            cursorStep(x, y);
        if (!cursor().equals(x + "," + y))
            fail("the cursor stays at " + cursor());
    }

    static void cursorStep(int x, int y) {
        // Each press moves one tile, across first and then down or up.
        if (GarnoRix.audio.cursorTile.width < x)
            press(RIGHT);
        else if (GarnoRix.audio.cursorTile.width > x)
            press(LEFT);
        else if (GarnoRix.audio.cursorTile.height < y)
            press(DOWN);
        else
            press(UP);
    }
}
