/**
 * A short-lived sprite in one World slot, such as a hit flash; it ends when its frames run out.
 * Flag 8 marks a hit effect.
 */
public final class Effect {
    public int flags;
    public int index;
}
