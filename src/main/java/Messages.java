/**
 * The message area of play (LogBuffer.text, group 0 texts, a message a line) and the mark of the
 * direction the last hit came from.
 */
public final class Messages {
    public static int hitDirection;
    public static int hitDirectionUntil;
    public static int damageShown;
    /** App.time until which the message area shows. */
    public static int shownUntil;
    /** The lines the message area shows. */
    public static final int LINES = 3;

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
        if (Settings.tips() == 1) {
            Display.loadText(group, id, beginMessage());
            endMessage();
        }
    }

    /**
     * A message begun while another still shows goes on a new line after it, the oldest line going
     * when the area is full; otherwise the area starts afresh.
     */
    public static final StringBuffer beginMessage() {
        StringBuffer text = LogBuffer.text;
        if (App.time < shownUntil && text.length() > 0) {
            if (TextRecordUtil.countLines(text) >= LINES) {
                text.delete(0, text.toString().indexOf('\n') + 1);
            }
            text.append('\n');
        } else {
            text.setLength(0);
        }
        return text;
    }

    public static final void endMessage() {
        shownUntil = App.time + 2000;
    }
}
