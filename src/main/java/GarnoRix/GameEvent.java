package GarnoRix;

/**
 * Used by actors when they choose to fire an event. Holds
 * state for the event.
 */
public class GameEvent {
	public int type;
	public int code;
	public long time;
	public Actor2 source;
	/**
	 * Type 1 is a tick, 2 a key press, 3 a key release and 4 a key repeat; code holds the key
	 * code.
	 */
	public GameEvent(Actor2 origin, int type, int code, long time) {
		this.type=type;
		this.time=time;
		this.source=origin;
		this.code=code;
	}
}
