public final class Mover {

  public int posX;
  public int posY;

  public int speed;

  public long timer;

  /**
   * Both tables have five entries with zero in the middle slot.
   */
  public static final byte dirTable[] = {
    3, 3, 0, 3, 3
  };
  public static final short stepTable[] = {
    150, 150, 0, 150, 150
  };

  public Node owner;
}
