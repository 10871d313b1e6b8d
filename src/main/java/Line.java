/**
 * A wall segment of the map.
 */
public final class Line {
    /** Start and end points; not final, the renderer swaps them. */
    public Point3 start = new Point3();
    public Point3 end = new Point3();

    /** The wall index read from the map (7 exit, 9/10 locked/unlocked door). */
    public short texId;

    /** Line flag bits (0x1 two-sided, 0x4 door, 0x40 open, 0x80 seen, ...). */
    public int lineFlags;
}
