package GarnoRix;

/**
 * Pair of values; add changes only dy.
 */
public class Offset {
	public int dx;
	public int dy;
	public int[] coords;

	public Offset(int dx, int dy) {
		this.dx=dx;
		this.dy=dy;
	}

	public void add(int value) {
		dy+=value;
	}
}
