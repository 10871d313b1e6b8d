/**
 * Holds a type, frame, flags and start time for one Node, plus five-entry frame count and time
 * tables.
 */
public final class Mover {

  public int type;
  public int frame;

  public int flags;

  public long startTime;

  public static final byte frameCounts[] = {
    3, 3, 0, 3, 3
  };
  public static final short frameTimes[] = {
    150, 150, 0, 150, 150
  };

  public Node thing;
}
