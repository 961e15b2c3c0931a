/**
 * The menu screens as data: each screen's rows (label and value text ids, flags, status text,
 * target screen and back target) and the pool of texts that rows with flag 4096 show.
 */
public final class Buffers {
    /**
     * Shared text buffers. Display.drawPlay fills lineBuffer with the target's name and
     * valueBuffer with short values each frame, so their contents last only until the next use.
     */
    public static final StringBuffer scratch = new StringBuffer(256);
    public static final StringBuffer lineBuffer = new StringBuffer(128);
    public static final StringBuffer valueBuffer = new StringBuffer(64);
    /** The row chosen on screens 24, 119 (a difficulty), 102 (a class) and 501 (a weapon). */
    public static int pendingSelection = -1;
    /**
     * Set when a difficulty row is picked on screen 24 or 119, and cleared each time one of those
     * screens opens.
     */
    public static boolean changed;
    /**
     * Cleared whenever a number-field screen (309 or 151) opens.
     */
    public static boolean freshInput;
    /**
     * Texts that rows show as values, refilled per screen. setupScreen resets poolCount, so pool
     * ids are valid only until the next setupScreen.
     */
    private static final String[] pool = new String[MenuScreen.items.length];
    private static int poolCount;
    /**
     * targets[i] is the screen that row i leads to, or -1 for none.
     */
    private static final int[] targets = new int[MenuScreen.items.length];
    /**
     * The screen to return to from screen 200. It starts as the main menu.
     */
    private static int debugReturn = 1;
    private static final int CLASSES = 8;
    /** A title row: unselectable, centred between padding glyphs. */
    private static final int TITLE = 1 | 8 | 64;

    /**
     * Clears the rows, selection, scroll, pool and targets, then builds the rows of one screen. At
     * the end it stores the back target in lastScreenId. Screen 201 is the exception: it reads
     * lastScreenId as its own back target and keeps it, so its parent (102 or 501) stays known.
     */
    public static final void setupScreen(int screen) {
        MenuScreen.itemCount = 0;
        MenuScreen.layoutMode = 1;
        MenuScreen.iconSelected = null;
        MenuScreen.selectedIndex = 0;
        MenuScreen.scrollOffset = 0;
        // Row 0 is blanked first, so a screen that adds no rows still has an empty first row.
        MenuScreen.items[0].setLayout(MenuScreen.EMPTY_MARKER, MenuScreen.EMPTY_MARKER, 0);
        poolCount = 0;
        for (int i = 0; i < targets.length; i++) {
            targets[i] = -1;
        }
        // Most screens go back to the main menu. A value of -1 means there is no back target.
        int back = 1;
        switch (screen) {
        case 1:
            back = -1;
            // Level 0 marks that no game is running. Display.enterState then refuses to enter play
            // unless begin is set.
            Game.level = 0;
            MenuScreen.layoutMode = 0;
            add(352, -1, TITLE, -1, -1);
            add(1, -1, 8, -1, 102);
            // The continue row is disabled (flag 4) when there is no save. activate ignores
            // disabled rows.
            add(2, -1, 8 | 32 | (Game.hasSave() ? 0 : 4), -1, -1);
            add(3, -1, 8, -1, 3);
            add(4, -1, 8, -1, 26);
            add(5, -1, 8, -1, 24);
            add(6, -1, 8, -1, 27);
            // A label of -1 adds a blank spacer row.
            add(-1, -1, 0, -1, -1);
            add(7, -1, 8 | 32, -1, -1);
            break;
        case 3:
            MenuScreen.layoutMode = 5;
            loadText(300);
            break;
        case 24:
        case 119:
            if (screen == 119) {
                back = 500;
            }
            add(81, -1, TITLE, -1, -1);
            // Rows 1..4 stand for difficulties 1..4, and each row's offset keeps its 0-based
            // index. For example, difficulty 2 marks row 2 with flag 2048, sets pendingSelection
            // to 1 and puts the cursor on row 2.
            for (int i = 0; i < 4; i++) {
                add(10 + i, -1, i == Options.difficulty - 1 ? 2048 : 0, 110 + i, -1);
                MenuScreen.items[i + 1].offset = i;
            }
            pendingSelection = Options.difficulty - 1;
            MenuScreen.selectedIndex = pendingSelection + 1;
            changed = false;
            break;
        case 26:
            MenuScreen.layoutMode = 0;
            MenuScreen.iconSelected = World.placeholder;
            add(32, -1, 8, -1, 1);
            break;
        case 27:
            MenuScreen.iconSelected = World.placeholder;
            loadText(301);
            break;
        case 102:
            add(80, -1, TITLE, -1, -1);
            // Every class row leads to 201, which describes the class that onSelectionChanged left
            // in pendingSelection.
            for (int i = 0; i < CLASSES; i++) {
                add(50 + i, -1, 0, 150 + i, 201);
                MenuScreen.items[i + 1].offset = i;
            }
            pendingSelection = Player.characterClass;
            MenuScreen.selectedIndex = pendingSelection + 1;
            break;
        case 201:
            // lastScreenId still holds the screen that opened this one. Coming from 102, the
            // screen describes the class bonus and offers confirm label 30 (start). Coming from
            // elsewhere, such as 501, it describes unit stats and offers label 31 (equip).
            back = MenuScreen.lastScreenId;
            boolean start = back == 102;
            MenuScreen.loadItems(0, start ? BattleController.describeBonus(pendingSelection)
                    : BattleController.describeUnitStats(pendingSelection));
            add(start ? 30 : 31, -1, 32, -1, -1);
            // The cursor starts on the confirm row, which is added last.
            MenuScreen.selectedIndex = MenuScreen.itemCount - 1;
            break;
        case 200:
            // Returning from field 309 with a value above zero adds item 4 in that amount, once,
            // because savedValue is cleared. Any other screen that opens 200, apart from its own
            // two fields, becomes the new return target.
            if (MenuScreen.previousScreenId == 309 && MenuScreen.savedValue > 0) {
                Game.addItem(4, 0, MenuScreen.savedValue, true);
                MenuScreen.savedValue = 0;
            } else if (MenuScreen.previousScreenId != 309 && MenuScreen.previousScreenId != 151) {
                debugReturn = MenuScreen.previousScreenId;
            }
            back = debugReturn;
            add(83, -1, TITLE, -1, -1);
            add(40, -1, 0, -1, 309);
            add(41, -1, 0, -1, 151);
            break;
        case 309:
        case 151:
            back = 200;
            MenuScreen.inputText.setLength(0);
            freshInput = false;
            // Flag 16 makes the row a number field. Display.menuKey sends digits and the confirm
            // and back keys to MenuScreen.handleKey.
            add(screen == 309 ? 42 : 41, -1, 16, -1, 200);
            break;
        case 500:
            back = -1;
            add(82, -1, TITLE, -1, -1);
            add(20, -1, 8 | 32, 120, -1);
            add(21, -1, 8, 121, 501);
            add(22, -1, 8 | 32, 122, -1);
            add(5, -1, 8, 123, 119);
            add(24, -1, 8, 124, 1);
            break;
        case 501:
            back = 500;
            add(21, -1, TITLE, -1, -1);
            // Lists weapons 0..10 whose bit is set in unlockedMask. A weapon that uses ammo
            // (column 5 of its row is not 0) shows its ammo count as a pool text, and flag 8192
            // tells add that the value is a pool id. The equipped weapon is marked with 2048.
            for (int weapon = 0; weapon < 11; weapon++) {
                if ((Game.unlockedMask & 1 << weapon) != 0) {
                    int ammoType = BattleController.weaponStats[weapon * 10 + 5];
                    int value = -1;
                    if (ammoType != 0) {
                        value = storeText(String.valueOf(Player.ammo[ammoType]));
                    }
                    add(60 + weapon, value, (weapon == Player.stats.weapon ? 2048 : 0) | (value >= 0 ? 8192 : 0), -1, 201);
                    MenuScreen.items[MenuScreen.itemCount - 1].offset = weapon;
                }
            }
            MenuScreen.selectedIndex = 1;
            // The first listed weapon starts out as the pending choice, matching the cursor on row
            // 1.
            pendingSelection = MenuScreen.items[1].offset;
            break;
        }
        if (screen != 201) {
            MenuScreen.lastScreenId = back;
        }
    }

    /** A row: label (group 50), value (group 50, a pool id with flag 8192, or -1), status text. */
    private static void add(int label, int value, int flags, int status, int target) {
        // Texts are referred to by packed ids: group slot << 10 | index. For example, label 3 in a
        // group at slot 1 becomes 1027, and Display.appendText unpacks it.
        int group = Display.textGroupOffset(50) << 10;
        if (label < 0) {
            MenuScreen.items[MenuScreen.itemCount].setLayout(MenuScreen.EMPTY_MARKER, MenuScreen.EMPTY_MARKER, flags);
            targets[MenuScreen.itemCount++] = target;
            return;
        }
        // A value is one of three things: absent (-1), a pool id passed as is (flag 8192), or a
        // text index packed with group 50.
        int valueId = value < 0 ? MenuScreen.EMPTY_MARKER : (flags & 8192) != 0 ? value : group | value;
        MenuScreen.items[MenuScreen.itemCount].setAll(group | label, valueId, flags, 0,
                status < 0 ? MenuScreen.EMPTY_MARKER : group | status);
        targets[MenuScreen.itemCount++] = target;
    }

    private static void loadText(int id) {
        StringBuffer text = new StringBuffer();
        Display.loadText((short) 50, (short) id, text);
        MenuScreen.loadItems(0, text);
    }

    /** The screen a row leads to, or -1. A number field asks it on confirm: the seed field sets the seed. */
    public static final int targetScreen(int screen, int index) {
        // On the seed field, confirming parses the typed digits and seeds the random generator
        // before the target is returned.
        if (screen == 151 && screen == MenuScreen.screenId) {
            App.setSeed(Long.parseLong(MenuScreen.inputText.toString().trim()));
        }
        // Asking about any screen other than the current one gives -1, so a call made after a
        // screen change leads nowhere.
        return screen == MenuScreen.screenId && index < MenuScreen.itemCount ? targets[index] : -1;
    }

    /** Rows that act in place (flag 32), known by their label; a disabled row (flag 4) does not. */
    public static final void activate(int screen, int index) {
        if ((MenuScreen.items[index].flags & 4) != 0) {
            return;
        }
        // Masking with 1023 drops the group slot, leaving the text index that names the row.
        int label = MenuScreen.items[index].label & 1023;
        if (label == 2) {
            // Play is entered only when Game.load reports success. Because begin is false,
            // enterState does nothing while Game.level is still 0.
            if (Game.load()) {
                Display.enterState(3, false);
            }
        } else if (label == 7) {
            // destroyApp clears the frame thread, which ends the loop; notifyDestroyed then tells
            // the platform that the MIDlet is done.
            App.instance.destroyApp(true);
            App.instance.notifyDestroyed();
        } else if (label == 20) {
            Display.exitMenu(false);
        } else if (label == 22) {
            // The menu is closed before saving, so the game is back in the state the menu was
            // opened from.
            Display.exitMenu(false);
            Game.save();
        } else if (label == 30) {
            // Label 30 appears only on screen 201 reached from class choice. It stores the chosen
            // class and closes the menus with setScreen(0), as Display.enterState does.
            Player.characterClass = pendingSelection;
            MenuScreen.setScreen(0);
        } else if (label == 31) {
            // Label 31 equips the weapon whose number the selected row's offset held, then
            // rebuilds the HUD text so it shows the new weapon.
            Player.stats.weapon = pendingSelection;
            Player.refreshHud();
            Display.exitMenu(false);
        }
    }

    public static final void onSelectionChanged(int screen, int index) {
        // On the difficulty screens, the moved cursor also moves the single 2048 mark: every row
        // loses the flag and only the new row gets it.
        if (screen == 24 || screen == 119) {
            for (int i = 0; i < MenuScreen.itemCount; i++) {
                MenuScreen.items[i].flags &= ~2048;
            }
            MenuScreen.items[index].flags |= 2048;
            changed = true;
        }
        // On these four screens, a row's offset is the value being chosen (difficulty, class or
        // weapon), and it becomes the pending choice.
        if (screen == 24 || screen == 119 || screen == 102 || screen == 501) {
            pendingSelection = MenuScreen.items[index].offset;
        }
    }

    public static final void resetSelection() {
        pendingSelection = -1;
    }

    /** Paging is locked where the rows are settings or a number field. */
    public static final boolean isPageDownLocked(int screen) {
        // Difficulty lists and number fields do not page.
        return screen == 24 || screen == 119 || screen == 309 || screen == 151;
    }

    public static final boolean isPageUpLocked(int screen) {
        return isPageDownLocked(screen);
    }

    public static final int storeText(String text) {
        pool[poolCount] = text;
        return poolCount++;
    }

    public static final void appendText(int id, StringBuffer out) {
        out.append(pool[id]);
    }
}
