/*
 * Keeps two integer settings in memory and mirrors them to one record store. Set changes one value
 * and rewrites the whole array as consecutive ints. Load reads the ints back in the same order and
 * then copies the difficulty into Options.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The settings kept across starts in their own record store: 0 the difficulty, 1 the in-game
 * tips (1 on).
 */
public final class Settings {
    private static final String STORE = "settings";
    private static final int[] values = {2, 0};

    public static final void set(int key, int value) {
        values[key] = value;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Every value is rewritten, not just the changed one, so the record always holds the
            // full array in index order.
            for (int i = 0; i < values.length; i++) {
                out.writeInt(values[i]);
            }
            TextRecordUtil.writeRecord(STORE, bytes.toByteArray());
        } catch (Exception e) {
            App.fail(e, 84);
        }
    }

    /** The tips setting. */
    public static final int tips() {
        return values[1];
    }

    public static final void load() {
        if (TextRecordUtil.storeExists(STORE)) {
            try {
                DataInputStream in = TextRecordUtil.readFirstRecord(STORE);
                for (int i = 0; i < values.length; i++) {
                    values[i] = in.readInt();
                }
            } catch (Exception e) {
                App.fail(e, 85);
            }
        }
        // This also runs when no store exists, so a first start gets the default difficulty of 2.
        Options.difficulty = values[0];
    }
}
