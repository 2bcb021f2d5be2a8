package GarnoRix;

/**
 * Pair of values; add changes only amount.
 */
public class Offset {
	public int type;
	public int amount;
	public int[] stats;

	public Offset(int type, int amount) {
		this.type=type;
		this.amount=amount;
	}

	public void add(int value) {
		amount+=value;
	}
}
