/**
 * The message area shown during play; Messages writes it and closing the menus clears it.
 */
public final class LogBuffer {
    public static StringBuffer text = new StringBuffer(128);
}
