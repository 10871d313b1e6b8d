/**
 * A node linking an actor and a shape to other nodes, with bounding box values.
 */
public final class Node {
    // -------------------------------------------------------------------------
    // Fields
    // -------------------------------------------------------------------------

    /** The actor associated with this node. */
    public Actor owner;

    /** Parent node. */
    public Node parent;

    /** The shape associated with this node. */
    public BspNode shape;

    /** Minimum X coordinate of this node's bounding box. */
    public int minX;

    /** Minimum Y coordinate of this node's bounding box. */
    public int minY;

    /** Maximum X coordinate of this node's bounding box. */
    public int maxX;

    /** Maximum Y coordinate of this node's bounding box. */
    public int maxY;

    /** Next node in a linked list of nodes. */
    public Node next;
}
