/*
 * Each update moves an actor by its velocity and counts life down. Once life reaches zero, mode is
 * set to -1.
 */
package game;

public final class Particle extends Actor {
    int velX;
    int velY;
    int life;
    int victimKind;
    byte[] digits;
    int collision;


    public final void update(int seed) {
        if (life > 0) {
            offsetX += velX;
            offsetY += velY;
            // Animations below 10 drift sideways at random every fifth tick and fall faster every
            // second tick. Animations 10 to 19 rise at 10 or 5 per tick.
            if (curAnim < 10) {
                velX += (life % 5 == 0 ? GameUtil.randomUpTo(seed, 2) - 1 : 0);
                velY += (life % 2 == 0 ? 1 : 0);
            } else if (curAnim >= 10 && curAnim < 20) {
                velX = 0;
                velY = -10 + (life % 2 == 0 ? 5 : 0);
                if (velY > 0) velY = 0;
            }
            snapToGrid((byte) 24, (byte) 24);
            life--;
        } else mode = -1;
    }

}
