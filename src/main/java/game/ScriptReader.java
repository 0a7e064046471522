/*
 * Steps through a private copy of a byte-coded script one operation at a time. readOp decodes the
 * opcode at pos into opcode, count and operands, then moves pos past it. opStart keeps where that
 * operation began, so retry can replay it. jumpTo, skip, readJump and reset move the read position
 * between operations. isEnd reports once pos reaches the end of the script.
 */
package game;

public final class ScriptReader {
    public short waitCount = -1;
    public short repeatCount = 0;
    private short opStart = 0;
    public short pos = 0;
    private short cursor = 0;
    public byte[] script = null;
    public int opcode = 0;
    public int count = 0;
    public byte[][] operands = null;


    public ScriptReader(byte[] data) {
        script = new byte[data.length];
        System.arraycopy(data, 0, script, 0, data.length);
        pos = opStart;
    }

    public final boolean isEnd() {
        boolean val = false;
        if (pos >= script.length) val = true;
        return val;
    }

    /**
     * Opcode 3 and the long case list read a count byte and then that many one-byte operands.
     * Opcodes 18, 24, 25 and 48 read sized operands. Opcode 26 reads one fixed 2-byte operand. Any
     * other opcode takes only its own byte and leaves count and operands as the previous operation
     * left them.
     */
    public final void readOp() {
        opStart = pos;
        cursor = pos;
        opcode = script[pos];
        cursor++;
        switch (opcode) {
            case 3:
                count = script[cursor];
                operands = new byte[count][];
                cursor++;
                for (int i = 0; i < count; i++) {
                    operands[i] = new byte[1];
                    System.arraycopy(script, cursor, operands[i], 0, operands[i].length);
                    cursor++;
                }
                break;
            case 1:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 17:
            case 19:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 39:
            case 40:
            case 41:
            case 42:
            case 46:
            case 47:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
                count = script[cursor];
                operands = new byte[count][];
                cursor++;
                for (int i = 0; i < count; i++) {
                    operands[i] = new byte[1];
                    System.arraycopy(script, cursor, operands[i], 0, operands[i].length);
                    cursor++;
                }
                break;
            case 18:
            case 24:
            case 25:
            case 48:
                count = script[cursor];
                operands = new byte[count][];
                cursor++;
                for (int i = 0; i < count; i++) {
                    // Each sized operand is a 4-byte size followed by size * 2 bytes. A size of 3
                    // copies 6 bytes and moves cursor 10 in total.
                    byte[] dataSize = new byte[4];
                    System.arraycopy(script, cursor, dataSize, 0, dataSize.length);
                    cursor += 4;
                    int size = GameUtil.readInt(dataSize);
                    operands[i] = new byte[size << 1];
                    System.arraycopy(script, cursor, operands[i], 0, operands[i].length);
                    cursor += size << 1;
                }
                break;
            case 26:
                operands = new byte[1][2];
                System.arraycopy(script, cursor, operands[0], 0, operands[0].length);
                cursor += 2;
                break;
        }
        // pos moves only after decoding, so opStart still marks this operation's start.
        pos = cursor;
    }

    /**
     * Returns to the start of the last operation read and counts the attempt. resetRepeat sets the
     * count back to zero.
     */
    public final void retry() {
        pos = opStart;
        repeatCount++;
    }

    public final void resetRepeat() {
        repeatCount = 0;
    }

    /**
     * Moves relative to cursor, not pos. The two differ after retry, because retry rewinds only
     * pos.
     */
    public final void skip(int bytes) {
        cursor += bytes;
        opStart = pos = cursor;
    }

    public final void reset() {
        cursor = 0;
        pos = 0;
        opStart = 0;
    }

    /**
     * Moves to an absolute position in the script; the next readOp starts there.
     */
    public final void jumpTo(int target) {
        cursor = (short) target;
        opStart = pos = cursor;
    }

    /**
     * jumpIdx 0 or 1 picks one of two 2-byte offsets at cursor, as readOp leaves it. The offset
     * counts from the byte after the table: with the table at 40 and an offset of 6, the next
     * operation starts at 50. opStart is left where it was.
     */
    public final void readJump(int jumpIdx, int opCount) {
        // reads the chosen 2-byte offset, steps over the 4-byte jump table, then jumps by the offset
        byte[] offset = new byte[2];
        System.arraycopy(script, cursor + jumpIdx * 2, offset, 0, offset.length);
        cursor += 4;
        short dist = GameUtil.readShort(offset);
        cursor += dist;
        pos = cursor;
    }
}
