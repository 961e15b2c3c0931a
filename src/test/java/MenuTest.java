/*
 * Drives the menus through the emulator with device key codes, starting from the main menu. The
 * label helper resolves a row's text id to its string. moveTo presses down until the selected row
 * has the wanted label, and choose also presses fire. The tests check screen ids, paging, status
 * text, options applied on back, hints, number fields, and cheat codes typed as digits on a menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The menus, driven by the device's key codes from the main menu. */
public class MenuTest {
    /**
     * Game and soft keys are negative codes; digits are sent as their character codes, for example
     * '3' is 51.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;

    @Before
    public void mainMenu() throws Exception {
        Emulator.mainMenu();
    }

    static String label(int row) {
        StringBuffer text = new StringBuffer();
        // A row's label is a text id, so its words come through Display.appendText.
        Display.appendText(MenuScreen.items[row].label, text);
        return text.toString();
    }

    /** Moves down to the row with the label, as a user would. */
    static void moveTo(String text) throws Exception {
        // The loop stops after itemCount presses, so a label that is not present fails at the
        // assertion instead of looping forever.
        for (int i = 0; i < MenuScreen.itemCount && !label(MenuScreen.selectedIndex).equals(text); i++) {
            Emulator.key(DOWN);
        }
        assertEquals(text, label(MenuScreen.selectedIndex));
    }

    static void choose(String text) throws Exception {
        moveTo(text);
        Emulator.key(FIRE);
    }

    @Test
    public void upAndDownWrapAndSkipTitleAndEmptyRows() throws Exception {
        assertEquals("New game", label(MenuScreen.selectedIndex));
        Emulator.key(UP);
        // Up from the first row wraps to the last one.
        assertEquals("Exit", label(MenuScreen.selectedIndex));
        Emulator.key(DOWN);
        assertEquals("New game", label(MenuScreen.selectedIndex));
        // Six downs from New game reach Exit, since title and empty rows are skipped.
        Emulator.key(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
        assertEquals("Exit", label(MenuScreen.selectedIndex));
    }

    @Test
    public void longTextPagesWithinItsLimitsAndShowsAScrollBar() throws Exception {
        choose("How to play");
        assertEquals(3, MenuScreen.screenId);
        Thread.sleep(100);
        Emulator.sync();
        assertTrue(MenuScreen.itemCount > 20);
        // The sleep and sync let the page draw; the pixel near the top right is the scroll bar's
        // 0xc0c0c0 grey.
        assertEquals(0xc0c0c0, Emulator.pixel(Display.screenWidth - 3, 2) & 0xffffff);
        Emulator.key(RIGHT);
        // One right moves the view by a page, more than a single row.
        int page = MenuScreen.scrollOffset;
        assertTrue(page > 1);
        Emulator.key(RIGHT, RIGHT, RIGHT);
        // Paging stops so that at least a page of rows stays in view.
        assertTrue(MenuScreen.scrollOffset <= MenuScreen.itemCount - page);
        Emulator.key(LEFT, LEFT, LEFT, LEFT);
        assertEquals(0, MenuScreen.scrollOffset);
    }

    @Test
    public void selectGoesToTheTargetAndBackReturns() throws Exception {
        choose("New game");
        assertEquals(102, MenuScreen.screenId);
        Emulator.key(DOWN, FIRE);
        assertEquals(201, MenuScreen.screenId);
        Emulator.key(SOFT_RIGHT);
        assertEquals(102, MenuScreen.screenId);
        Emulator.key(SOFT_RIGHT);
        assertEquals(1, MenuScreen.screenId);
        // Leaving the menus sets pendingSelection back to -1.
        assertEquals(-1, Buffers.pendingSelection);
        choose("About");
        Emulator.key(DOWN, FIRE);
        // About's second row is plain text, so fire leaves screen 27 unchanged.
        assertEquals("a row of text leads nowhere", 27, MenuScreen.screenId);
    }

    @Test
    public void aClassPenaltyShowsItsMinus() throws Exception {
        choose("New game");
        choose("Rogue");
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < MenuScreen.itemCount; i++) {
            // Only rows with flag 4096 are collected, each preceded by a space, so the penalty
            // line can be found in the class's description.
            if ((MenuScreen.items[i].flags & 4096) != 0) {
                Buffers.appendText(MenuScreen.items[i].label, text.append(' '));
            }
        }
        assertTrue(text.toString(), text.indexOf("Power bonus -2.") >= 0);
    }

    @Test
    public void statusBarCutsALongDescriptionToThreeLines() throws Exception {
        choose("New game");
        moveTo("Monk");
        StringBuffer status = new StringBuffer();
        MenuScreen.items[MenuScreen.selectedIndex].formatText(status);
        String text = status.toString();
        // Two newlines mean three lines; the text ends in char 127 where the cut was made.
        assertEquals(2, text.length() - text.replace("\n", "").length());
        assertEquals((char) 127, text.charAt(text.length() - 1));
    }

    @Test
    public void classChoiceStartsTheGameAndWeaponsEquip() throws Exception {
        choose("New game");
        choose("Monk");
        choose("Start");
        assertEquals(3, Display.state);
        assertEquals(7, Player.characterClass);
        for (int i = 0; i < 10; i++) {
            // Monk is class 7, so its ten weapon stats are copied from App.meleeStats starting at
            // 7 * 10 = 70.
            assertEquals(App.meleeStats[70 + i], BattleController.weaponStats[i]);
        }
        Emulator.key(SOFT_LEFT);
        // In play, soft left opens the in-game menu, screen 500.
        assertEquals(500, MenuScreen.screenId);
        choose("Weapons");
        choose("Pistol");
        assertEquals(201, MenuScreen.screenId);
        Emulator.key(SOFT_LEFT);
        assertEquals(3, Display.state);
        // Choosing Pistol equips weapon 5.
        assertEquals(5, Player.stats.weapon);
        Emulator.key(SOFT_LEFT, SOFT_RIGHT);
        assertEquals("back leaves the in-game menu", 3, Display.state);
    }

    @Test
    public void optionsApplyTheDifficultyOnBack() throws Exception {
        choose("Options");
        assertEquals("Normal", label(MenuScreen.selectedIndex));
        Emulator.key(RIGHT);
        // Right changes the choice while the row's label still reads Normal.
        assertEquals("Normal", label(MenuScreen.selectedIndex));
        Emulator.key(DOWN);
        // The choice waits in Buffers.pendingSelection and is applied to Options.difficulty as 3
        // only when back is pressed.
        assertEquals(2, Buffers.pendingSelection);
        assertTrue(Buffers.changed);
        assertTrue((MenuScreen.items[MenuScreen.selectedIndex].flags & 2048) != 0);
        Emulator.key(SOFT_RIGHT);
        assertEquals(1, MenuScreen.screenId);
        assertEquals(3, Options.difficulty);
        // Difficulty is shared across tests, so it is put back to normal here.
        Options.difficulty = 2;
    }

    @Test
    public void hintsTurnWithLeftAndRightAndHowToPlayTurnsTipsOn() throws Exception {
        choose("Hints");
        assertEquals(26, MenuScreen.screenId);
        Emulator.key(RIGHT);
        assertEquals(1, Display.hintIndex);
        Emulator.key(LEFT, LEFT);
        // Two lefts from hint 1 go to 0, then wrap to 3.
        assertEquals(3, Display.hintIndex);
        Emulator.key(FIRE);
        assertEquals(1, MenuScreen.screenId);
        choose("About");
        assertEquals(27, MenuScreen.screenId);
        Emulator.key(SOFT_RIGHT);
        // Back from About resets the hint to 0.
        assertEquals(0, Display.hintIndex);
        // Tips are turned off first, so the test shows that opening How to play turns them on.
        Settings.set(1, 0);
        choose("How to play");
        assertEquals(1, Settings.tips());
    }

    @Test
    public void numberFieldsTakeDigitsEraseAndConfirm() throws Exception {
        // Typing 3666 on the main menu opens the debug menu, screen 200.
        Emulator.key('3', '6', '6', '6');
        assertEquals(200, MenuScreen.screenId);
        int money = Game.gold;
        choose("Money");
        // CLEAR erases the last digit, so 123 becomes 12.
        Emulator.key('1', '2', '3', CLEAR);
        assertEquals("12", MenuScreen.inputText.toString().trim());
        Emulator.key(FIRE);
        assertEquals(200, MenuScreen.screenId);
        assertEquals(money + 12, Game.gold);
        choose("Money");
        // Erasing past an empty field leaves it with the gold unchanged.
        Emulator.key('5', CLEAR, CLEAR);
        assertEquals(200, MenuScreen.screenId);
        assertEquals(money + 12, Game.gold);
        choose("Seed");
        Emulator.key('1', '2', '3', FIRE);
        // After three digits the seed goes on to a second field, screen 151, and the ten digits
        // together set the seed to 1234567890.
        assertEquals(151, MenuScreen.screenId);
        Emulator.key('4', '5', '6', '7', '8', '9', '0', FIRE);
        assertEquals(200, MenuScreen.screenId);
        int first = App.random();
        App.setSeed(1234567890L);
        assertEquals(first, App.random());
        App.setSeed(42L);
        int next = App.random();
        App.setSeed(42L);
        choose("Seed");
        Emulator.key('1', '2', '3', '4', '5', '6', '7', '8', '9', '0', SOFT_RIGHT);
        assertEquals(200, MenuScreen.screenId);
        // Back discards the typed digits, so the random sequence continues from seed 42.
        assertEquals("back leaves the seed as it was", next, App.random());
        Emulator.key(SOFT_RIGHT);
        assertEquals(1, MenuScreen.screenId);
    }

    @Test
    public void cheatCodesEachHaveTheirEffect() throws Exception {
        Emulator.key('4', '3', '3', '2');
        // 4332 unlocks all eleven bits, 2047 = 2^11 - 1, and gives at least 1000 gold.
        assertEquals(2047, Game.unlockedMask);
        assertTrue(Game.gold >= 1000);
        boolean overlay = Options.overlayEnabled;
        Emulator.key('6', '9', '6', '9');
        assertEquals(!overlay, Options.overlayEnabled);
        // 6969 toggles the overlay back, and 1711 turns tracing on; a second 1711 turns it off.
        Emulator.key('6', '9', '6', '9', '1', '7', '1', '1');
        assertEquals(overlay, Options.overlayEnabled);
        assertTrue(Options.traceEnabled);
        Emulator.key('1', '7', '1', '1');
        assertFalse(Options.traceEnabled);
        Emulator.key('1', '6', '6', '6');
        assertEquals(3, Display.state);
        // 1666 starts play at the deepest level.
        assertEquals(Level.DEPTH, Game.level);
        Emulator.key(SOFT_LEFT);
        assertEquals(500, MenuScreen.screenId);
        // 3366 in the in-game menu returns to play.
        Emulator.key('3', '3', '6', '6');
        assertEquals(3, Display.state);
        int gold = Game.gold;
        // 3666 typed in play opens the debug menu, and back from it resumes the game.
        Emulator.key('3', '6', '6', '6');
        choose("Money");
        Emulator.key('5', FIRE, SOFT_RIGHT);
        assertEquals("back from the debug menu goes on with the game", 3, Display.state);
        assertEquals(gold + 5, Game.gold);
    }
}
