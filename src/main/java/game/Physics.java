/*
 * Final subclass of Turret that adds no members of its own.
 */
package game;

public final class Physics extends Turret {

}
