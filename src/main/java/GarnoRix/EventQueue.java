/*
 * Holds GameEvent objects in first-in, first-out order; each method is synchronized on the queue,
 * so separate threads may enqueue and dequeue.
 */
package GarnoRix;

import java.util.Vector;

public class EventQueue {
    private Vector items = new Vector();

    public synchronized void enqueue(GameEvent gameEvent) {
        this.items.addElement(gameEvent);
    }

    public synchronized void clear() {
        this.items.removeAllElements();
    }

    /**
     * Returns null on an empty queue instead of blocking.
     */
    public synchronized GameEvent dequeue() {
        GameEvent gameEvent = null;
        if (this.items.size() != 0) {
            gameEvent = (GameEvent) this.items.firstElement();
            this.items.removeElementAt(0);
        }
        return gameEvent;
    }
}
