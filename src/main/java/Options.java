public final class Options {
    /** 1 easy .. 4 hardest. */
    public static int difficulty = 2;
    /** Draws BattleController.frameTimer over play. */
    public static boolean overlayEnabled;
    /** App.fail prints stack traces. */
    public static boolean traceEnabled;
}
