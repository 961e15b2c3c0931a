/**
 * Plain record of position, size, type, anchor and layer.
 */
public final class Entity {
    public static int version = 1;
    public short x;
    public short y;
    public short width;
    public short height;
    public byte type;
    public byte anchor;
    public byte layer;
    public short id;
    public byte category;
    public byte kind;
    public byte level;
    public int rate;
    public int cost;
    public int limit;
}
