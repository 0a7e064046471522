package game;

/**
 * Adds the last recorded pixel position to Actor.
 */
public final class TrackedActor extends Actor {
    public int lastX;
    public int lastY;
    // A warp leads to targetMap, arriving at its entry targetEntry.
    public byte targetMap;
    public byte targetEntry;
    public int frameDelay;
}
