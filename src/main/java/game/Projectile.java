/*
 * Actor subtype that declares no members of its own.
 */
package game;

public final class Projectile extends Actor {
}
