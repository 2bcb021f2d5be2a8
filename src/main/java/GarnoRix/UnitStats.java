/*
 * Mutable record of one unit's small values, kept as bytes except score; the constructor sets
 * three of them and zeroes the rest.
 */
package GarnoRix;

public class UnitStats {

	public byte type;
	public byte level;
	public byte rank;
	public byte ammo;
	public byte armor;
	public byte speed;
	public int score;
	public byte state;
	public byte parentY;

	public UnitStats(byte type,byte level,byte rank) {
		this.type=type;this.level=level;this.rank=rank;
		ammo=0;armor=0;speed=0;score=0;state=0;
	}
}
