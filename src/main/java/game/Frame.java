package game;

/**
 * Actor that adds a rectangle and a speed.
 */
public final class Frame extends Actor{

    public short left;
    public short top;
    public short width2;
    public short height2;
    public short speed;
    public short itemKind;
    public int itemFlag;
    public short delay;

}
