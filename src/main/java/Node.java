/**
 * A thing on the map: its position, type and flag bits, its actor and its BSP leaf.
 */
public final class Node {
    // -------------------------------------------------------------------------
    // Fields
    // -------------------------------------------------------------------------

    /** The actor this thing belongs to. */
    public Actor owner;

    /** Next thing in the same BSP leaf. */
    public Node nextInLeaf;

    /** The BSP leaf this thing is linked into. */
    public BspNode leaf;

    /** X position. */
    public int x;

    /** Y position. */
    public int y;

    /** Type (bits 0-8), frame (bits 9-12) and flag bits. */
    public int typeFlags;

    /** View depth key, rewritten every frame to sort the draw list. */
    public int sortKey;

    /** Next thing in the far-to-near draw list. */
    public Node next;
}
