/**
 * One particle, pooled in the circular doubly linked lists of Particles.
 */
public final class Particle {
    public Particle prev;
    public Particle next;

    /** Position with 8 fractional bits. */
    public int x;
    public int y;

    /** Velocity. */
    public int vx;
    public int vy;

    /** > 0 a square of that many pixels; < 0 sprite row -size-1 of the particle sheet. */
    public int size;

    /** Gravity accumulator. */
    public int fall;
}
