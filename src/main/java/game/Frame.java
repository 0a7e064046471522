/*
 * Actor subtype that only holds short frame fields and an integer flag.
 */
package game;

public final class Frame extends Actor{

    public short left;
    public short sourceIndex;
    public short width2;
    public short effectKind;
    public short speed;
    public short itemKind;
    public int itemFlag;
    public short delay;

}
