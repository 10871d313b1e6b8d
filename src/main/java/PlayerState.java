public final class PlayerState {

  public Stats sector;

  public Actor target;
  public Actor focus;
  public Actor lastHit;

  public Actor pending;

  public int armorTicks;
  public int ammoCount;
  public int ammoTotal;

  // reset clears the actor references and counters.
  public final void reset() {
    focus = null;
    target = null;
    pending = null;
    lastHit = null;
    ammoTotal = 0;
    ammoCount = 0;
    armorTicks = 0;
  }
}
