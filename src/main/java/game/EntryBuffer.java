/*
 * Growable list of byte arrays; count says how many entries are filled.
 */
package game;

public final class EntryBuffer {
    byte[][] entries = new byte[10][];
    int count = 0;
}
