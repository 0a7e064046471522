package game;

/**
 * Adds the last recorded pixel position to Actor.
 */
public final class TrackedActor extends Actor {
    public int lastX;
    public int lastY;
}
