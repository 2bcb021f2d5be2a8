/*
 * Mutable width and height pair, used for sizes and tile coordinates; sameSize compares both
 * fields.
 */
package GarnoRix;

public class Dimension {
    public int width = 0;

    public int height = 0;

    public Dimension(int w, int h) {
        this.width = w;
        this.height = h;
    }

    public boolean sameSize(Dimension d) {
        if (d.width != this.width || d.height != this.height)
            return false;
        return true;
    }
}
