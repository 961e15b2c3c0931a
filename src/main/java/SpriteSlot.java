/*
 * Holds one slot's links, frame coordinates, flags and a Unit, and packs its small fields into one
 * int for saving. write and read must use the same layout: kind, mode and subtype in 4 bits each
 * from bit 0, priority and counter in 5 bits from bits 12 and 17, and timer in 10 bits from bit
 * 22.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SpriteSlot {
    public static int defaultLevel = 1;
    public SlotLink primary;
    public SlotLink secondary;
    public SlotLink quaternary;
    public SlotLink tertiary;

    public int counter;
    public int priority;
    public int timer;

    public byte kind;
    public byte mode;
    public byte subtype;

    public short flags;
    public short stateFlags;
    public Unit stats = new Unit();
    public int frameX;
    public int frameY;
    public int frameZ;
    public int moveFlags;

    /**
     * When stateFlags bit 4 is set, the stats' scaleStats is called with false before all state
     * flags are zeroed.
     */
    public final void clearFlags() {
        if (0 != (stateFlags & 4)) {
            stats.scaleStats(false);
        }

        stateFlags = 0;
    }

    public final void clear() {
        primary = secondary = quaternary = tertiary = null;
        frameX = frameY = frameZ = 0;
        flags = 0;
        clearFlags();
    }

    public final void write(DataOutputStream out) throws IOException {
        // Each value must fit its bit width, since none is masked; kind 3, mode 2, priority 1 pack
        // to 3 + 32 + 4096 = 4131.
        out.writeInt(kind
                | mode << 4
                | subtype << 8
                | priority << 12
                | counter << 17
                | timer << 22);
    }

    public final void read(DataInputStream in) throws IOException {
        int packed = in.readInt();
        kind = (byte) (packed & 0xf);
        mode = (byte) (packed >> 4 & 0xf);
        subtype = (byte) (packed >> 8 & 0xf);
        priority = packed >> 12 & 0x1f;
        counter = packed >> 17 & 0x1f;
        timer = packed >> 22 & 0x3ff;
    }

    public final void clearValues() {
        kind = mode = subtype = 0;
        counter = priority = timer = 0;
    }

}
