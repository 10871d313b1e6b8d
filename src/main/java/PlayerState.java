public final class PlayerState {

  public Stats stats;

  public Actor next;
  public Actor prev;
  public Actor nextQueued;

  public Actor attackTarget;

  public int goalX;
  public int goalY;
  public int chaseSteps;

  // reset clears the actor links, the goal position and the chase step count.
  public final void reset() {
    prev = null;
    next = null;
    attackTarget = null;
    nextQueued = null;
    chaseSteps = 0;
    goalY = 0;
    goalX = 0;
  }
}
