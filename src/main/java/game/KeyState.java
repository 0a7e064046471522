/*
 * KeyState turns raw key codes into slot bits, using the row of a keyMap table loaded from a
 * resource that the current state selects. press sets a slot in both the press mask and the held
 * mask; releases are queued and only take effect in applyReleases, which clears held bits and
 * starts negative timers. tick ages every slot's timer once per frame. The direction queries read
 * slots 1 to 4 from the press mask or the timers, and the press mask keeps its bits until
 * clearPressed.
 */
package game;

public final class KeyState
{
    /**
     * One row per state; each entry is the slot, 0 to 23, that a key position maps to.
     */
    private static byte[][] keyMap;
    private static byte[] keyChars;
    /**
     * bitMasks[slot] is 1 << slot, one per slot for 24 slots.
     */
    public static int[] bitMasks;
    /**
     * [0] holds presses since the last clearPressed, [1] holds keys currently down.
     */
    private int[] pressed;
    /**
     * Positive values count frames held, wrapping from 127 back to 1; negative values count frames
     * since release until -128 turns them to 0.
     */
    public int[] timers;
    private byte state;
    /**
     * [0] flags that releases are queued, [1] is the mask of slots to release.
     */
    private int[] pendingRelease;
    
    public KeyState(final String name, final int bufferSize) {
        try {
            final byte[] data = new byte[171];
            GameUtil.readResource(data, name, 0);
            final int[] pos = { 0 };
            // pos is a shared read cursor advanced by each read, so keyChars must be read before
            // keyMap.
            KeyState.keyChars = GameUtil.readByteArray(data, pos);
            KeyState.keyMap = GameUtil.readByte2D(data, pos);
            KeyState.bitMasks = new int[24];
            this.timers = new int[24];
            for (int slot = 0; slot < KeyState.bitMasks.length; ++slot) {
                KeyState.bitMasks[slot] = 1 << slot;
            }
            this.pressed = new int[2];
            this.pendingRelease = new int[2];
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public final void setState(final byte state) {
        this.state = state;
        // Changing the state clears every mask and timer, so no key stays held across a change of
        // mapping.
        this.reset();
    }
    
    public final void reset() {
        this.pressed = new int[2];
        this.timers = new int[this.timers.length];
        this.pendingRelease = new int[2];
    }
    
    public final void press(final int key) {
        final int index = this.keyIndex(key);
        this.pressed[0] |= 1 << index;
        this.pressed[1] |= 1 << index;
        // A timer still counting up keeps its count; a zero or negative one (recently released)
        // restarts at 1.
        if (this.timers[index] <= 0) {
            this.timers[index] = 1;
        }
    }

  public final int keyIndex(int key) {
        byte[] mapRow = this.keyMap[state];
        int result = 0;
        // Key position: '#' is 12, '*' is 13, digits '0' to '9' are 14 to 23, other codes are
        // their position in keyChars plus one, and unknown codes are 0. Example: '5' (53) gives
        // position 19; the returned slot is keyMap[state][19].
        if (key == 35) {
            result = 12;
        } else if (key == 42) {
            result = 13;
        } else if (key >= 48 && key <= 57) {
            result = key - 34;
        } else {
            int i = 0;
            while (i < keyChars.length && key != keyChars[i]) {
                i++;
            }
            if (i < keyChars.length) {
                result = i + 1;
            }
        }
        return mapRow[result];
    }
    
    public final void tick() {
        for (int i = 0; i < this.timers.length; i++) {
            if (this.timers[i] > 0) {
                this.timers[i]++;
                if (this.timers[i] >= 128) {
                    this.timers[i] = 1;
                }
            } else if (this.timers[i] < 0) {
                this.timers[i]--;
                if (this.timers[i] <= -128) {
                    this.timers[i] = 0;
                }
            }
        }
    }
    
    public final int getPressed() {
        return this.pressed[0];
    }
    
    public final int getHeld() {
        return this.pressed[1];
    }
    
    public final void clearPressed() {
        this.pressed[0] = 0;
    }
    
    /**
     * Queuing defers the release to applyReleases, so a key pressed and released within one frame
     * is still seen as pressed.
     */
    public final void queueRelease(final int key) {
        final int index = this.keyIndex(key);
        this.pendingRelease[0] = 1;
        this.pendingRelease[1] |= 1 << index;
    }
    
    public final void applyReleases() {
        if (this.pendingRelease[0] == 1) {
            this.pressed[1] &= ~this.pendingRelease[1];
            for (int i = 0; i < this.timers.length; ++i) {
                // Each released slot's timer is set to -1, which tick then counts further down.
                if ((this.pendingRelease[1] & 1 << i) != 0x0) {
                    this.timers[i] = -1;
                }
            }
            this.pendingRelease[0] = 0;
            this.pendingRelease[1] = 0;
        }
    }
    
    public final byte pressedDirection() {
        int minIndex = -1;
        int minTimer = Integer.MAX_VALUE;
        // Only slots 1-4 are checked, and the result is shifted down by one to 0-3. It returns -1
        // when none of those keys was pressed since the last frame, so a press counts once however
        // many frames it is held.
        for (int i = 1; i < 5; ++i) {
            // The smallest timer wins, that is the most recently pressed key, and the lower slot
            // wins ties.
            if (this.timers[i] < minTimer && (this.pressed[0] & 1 << i) != 0) {
                minTimer = this.timers[i];
                minIndex = i - 1;
            }
        }
        return (byte)minIndex;
    }
    
    public final byte repeatedDirection() {
        int minIndex = -1;
        int minTimer = Integer.MAX_VALUE;
        for (int i = 1; i < 5; ++i) {
            // A held key repeats when its timer is 1, 6, 11 and so on: on the first frame, then
            // every 5 frames; the most recently pressed key wins.
            if (this.timers[i] < minTimer && this.timers[i] > 0 && this.timers[i] % 5 == 1) {
                minTimer = this.timers[i];
                minIndex = i - 1;
            }
        }
        return (byte)minIndex;
    }
}
