/**
 * The message line of play (LogBuffer.text, group 0 texts) and the mark of the direction the last
 * hit came from.
 */
public final class Messages {
    public static int hitDirection;
    public static int hitDirectionUntil;
    public static int damageShown;
    /** App.time until which the message line shows. */
    public static int shownUntil;

    public static final void show(short id) {
        showFor(id, 2);
    }

    public static final void showFor(short id, int seconds) {
        Display.loadText((short) 0, id, beginMessage());
        shownUntil = App.time + seconds * 1000;
    }

    /** A message whose "%" is a unit's name. */
    public static final void showNamed(SlotLink unit, short id) {
        Display.clearArguments();
        Display.textBuffer.setLength(0);
        Display.appendText(unit.nameId, Display.textBuffer);
        Display.addArgument(Display.textBuffer);
        show(id);
    }

    /** Tips show only while the in-game tips are on. */
    public static final void showTip(short group, short id) {
        if (Settings.current() == 1) {
            Display.loadText(group, id, beginMessage());
            endMessage();
        }
    }

    public static final StringBuffer beginMessage() {
        LogBuffer.text.setLength(0);
        return LogBuffer.text;
    }

    public static final void endMessage() {
        shownUntil = App.time + 2000;
    }
}
