/**
 * A point in world space; z is the texture coordinate along a wall.
 */
public final class Point3 {
    public int x;
    public int y;
    public int z;
}
