/*
 * Enemy subtype that adds one public integer, value, starting at zero.
 */
package game;

public final class Counter extends Enemy {
    public int value = 0;

    public Counter() {
        value = 0;
    }
}
