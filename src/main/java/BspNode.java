/**
 * A node of the map's BSP tree.
 */
public final class BspNode {
    /** Bounding box, used for culling. */
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;

    /** Low 16 bits the split position; bit 16 split on x, bit 17 split on y; neither bit = leaf. */
    public int splitInfo;

    /**
     * Inner node: low = child for coordinate > split, high = child for <= split. Leaf: low = first
     * line, high = line count.
     */
    public int children;

    /** Head of the leaf's thing list, chained through Node.nextInLeaf. */
    public Node nodeList;
}
