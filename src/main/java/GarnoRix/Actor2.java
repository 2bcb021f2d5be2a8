package GarnoRix;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Actors are the visible elements. The root actor is
 * the stage.
 */
public class Actor2 {
	/**
	 * Caller-defined tick rate in hertz. A rate of zero means
	 * that the actor does not tick.
	 */
	public int rate=0;
	/**
	 * Contained actors. May be null.
	 */
	public Vector children=null;
	/**
	 * Containing actor. May be null.
	 */
	public Actor2 parent=null;
	/**
	 * Actor position in pixels.
	 */
	public Dimension position;
	/**
	 * DirectGraphics manipulation applied when drawing the image;
	 * zero draws it plainly.
	 */
	public int alpha=0;
	/**
	 * Second offset in pixels.
	 */
	public Dimension offset=new Dimension(0,0);
	/**
	 * Size in pixels.
	 */
	public Dimension size;
	/**
	 * Sprite to paint. May be null;
	 */
	public Image image=null;

	public Graphics graphics;

	/**
	 * Font, the default font initially.
	 */
	public Font font=Font.getDefaultFont();
	/**
	 * Label. May be null.
	 */
	public String label=null;

	/**
	 * RGB components, one per entry.
	 */
	public int[] tint=new int[3];
	/**
	 * Internal only: time (in ms) of last tick.
	 */
	public long lastTick=0;

	public Actor2() {
		position=new Dimension(0,0);
		size=new Dimension(20,20);
	}

	/**
	 * This actor's tick method. Override to do things
	 * each tick.
	 */
	public void tick(Actor2 origin, GameEvent event) {
	}

	/**
	 * This actor's event method. The base implementation returns
	 * the event unchanged. Subclasses can override to handle
	 * events.
	 */
	public GameEvent onEvent(Actor2 origin, GameEvent event) {
		// Returning the event lets the tick loop pass it on to tick.
		return event;
	}

	/**
	 * Paint this sprite onto g.
	 */
	public void paint(Actor2 actor, String step, Graphics g) {
	}
}
