/*
 * Provides a full-screen canvas that draws every frame into an offscreen image and copies it to
 * the screen in one call at the end of paint. App's frame thread queues run on the event thread
 * each frame: run ticks the game in states 3 and 4, then asks for a repaint. paint draws the menus
 * (state 2) or the play view (states 3 and 4), then an error bar on top. Keys are mapped to
 * actions and go to the menu handler or to Game, depending on the state. Texts load once from
 * /texts.txt into groups; loadText fills "%" marks from an argument list that clearArguments and
 * addArgument build.
 */
import java.io.InputStreamReader;
import java.io.Reader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas: screen geometry, the state machine (2 menu, 3 play, 4 attack sequence),
 * drawing helpers over an offscreen buffer, the text table and the keys. Each frame runs on the
 * event thread through run(). Play is drawn by a stand-in for the missing renderer (drawPlay).
 */
public final class Display extends Canvas implements Runnable {
    public static Display canvas;
    public static int state;
    /** The state the in-game menu was opened from. */
    public static int specialState = 3;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int canvasSize;
    /**
     * The point where particles start. drawPlay sets it each frame.
     */
    public static int originX;
    public static int originY;
    /**
     * viewport, menuArea and screenArea cover the whole screen. panelBounds leaves out the bottom
     * 24 pixel rows, which hold the message and HUD lines.
     */
    public static final int[] viewport = new int[4];
    public static final int[] menuArea = new int[4];
    public static final int[] screenArea = new int[4];
    public static final int[] panelBounds = new int[4];
    public static Graphics graphics;
    private static Image buffer;
    public static Image cursorImage;
    public static Image arrowImage;
    public static final int[] cursorOffsets = {0, 1, 2, 1};
    public static boolean clipPending;
    public static boolean barVisible;
    public static int charsetMode;
    /**
     * Characters per wrapped line, worked out for 6-pixel-wide characters.
     */
    public static int lineLength;
    public static final StringBuffer textBuffer = new StringBuffer(256);
    public static final StringBuffer wrapBuffer = new StringBuffer(1024);
    /**
     * The 0-based difficulty that applyChanges stores.
     */
    public static int selection;
    /**
     * The hint shown on screen 26. Left and right cycle it through 0..3.
     */
    public static int hintIndex;
    /**
     * The App.time until which a yellow frame marks a picked-up item.
     */
    public static int itemNotice;
    public static boolean reenterAllowed;
    private static final int HINTS = 4;
    private static String errorText;
    /**
     * textGroups[slot] holds a group number, and texts[slot][index] holds that group's texts.
     */
    private static int[] textGroups;
    private static String[][] texts;
    /**
     * Holds at most 8 arguments for one text.
     */
    private static final Object[] arguments = new Object[8];
    private static int argumentCount;

    public Display() {
        // Full-screen mode is set first so that getWidth and getHeight report the whole screen.
        // sizeChanged is called directly so the buffer exists before the first paint.
        setFullScreenMode(true);
        canvas = this;
        sizeChanged(getWidth(), getHeight());
    }

    protected final void sizeChanged(int width, int height) {
        // A repeated call with an unchanged size keeps the existing buffer and geometry.
        if (buffer != null && width == screenWidth && height == screenHeight) {
            return;
        }
        screenWidth = width;
        screenHeight = height;
        centerX = width / 2;
        setArea(viewport, width, height);
        setArea(menuArea, width, height);
        setArea(screenArea, width, height);
        setArea(panelBounds, width, height - 24);
        // The bottom 24 pixel rows are kept out of the play view for the message and HUD lines.
        World.scale = width;
        World.viewHeight = height - 24;
        // Menu rows start 12 pixels in under the cursor and end before the scroll bar.
        lineLength = (width - 16) / 6;
        // A new image needs a new Graphics, because drawing through the old one would go to the
        // discarded image.
        buffer = Image.createImage(width, height);
        graphics = buffer.getGraphics();
        // The particle scale is rebuilt once the new geometry is in place.
        ParticleSystem.initScale();
    }

    private static void setArea(int[] area, int width, int height) {
        area[0] = 0;
        area[1] = 0;
        area[2] = width;
        area[3] = height;
    }

    public static final void setState(int newState) {
        state = newState;
    }

    /** Closes the menus and enters a state, beginning a game first if none runs and begin is set. */
    public static final void enterState(int newState, boolean begin) {
        // Game.level of 0 means no game is running. Without begin, the call changes nothing; with
        // begin, Game.reset starts a game before the state changes.
        if (Game.level == 0) {
            if (!begin) {
                return;
            }
            Game.reset();
        }
        setState(newState);
        MenuScreen.setScreen(0);
    }

    public static final void exitMenu(boolean begin) {
        // Returns to the state the menu was opened from, which is play unless specialState was
        // changed.
        enterState(specialState, begin);
    }

    public static final void applyChanges() {
        // The selection is 0-based and the difficulty is 1-based: selection 2 gives difficulty 3,
        // which is saved as setting 0.
        Options.difficulty = selection + 1;
        Settings.set(0, Options.difficulty);
    }

    public static final void showError(String text) {
        // The error bar stays until the next key press, since keyPressed clears it. repaintNow
        // paints it at once.
        errorText = text;
        repaintNow();
    }

    /** One frame, run on the event thread. */
    public final void run() {
        // Menus do not tick the game, so play stands still while a menu is shown.
        if (state == 3 || state == 4) {
            Game.tick();
        }
        repaint();
    }

    public static final void repaintNow() {
        canvas.repaint();
        // serviceRepaints waits until the pending paint has finished.
        canvas.serviceRepaints();
    }

    protected final void paint(Graphics g) {
        // The clip is reset each frame because prepareLayer narrows it during drawing.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (state == 2) {
            MenuScreen.paint();
        } else if (state == 3 || state == 4) {
            drawPlay();
        }
        if (errorText != null) {
            setColor(0xffaa0000);
            fillRect(0, 0, screenWidth, 14);
            drawString(errorText, 2, 2, 0);
        }
        // The finished frame is copied to the screen in one call.
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The view stand-in: a top-down grid around the player with each object drawn through
     * World.drawSprite, the player as an arrow, the target's name and hp, the weapon, the
     * particles, the message area and the HUD line.
     */
    private static void drawPlay() {
        int viewBottom = World.viewHeight;
        // Positions use 64 units a tile. For example, playerX 200 is tile 3.
        int tileX = Game.playerX >> 6;
        int tileY = Game.playerY >> 6;
        setColor(0xff000000);
        fillRect(0, 0, screenWidth, screenHeight);
        // Draws a 13 by 13 tile window centred on the player and skips tiles outside the square
        // level.
        for (int y = tileY - 6; y <= tileY + 6; y++) {
            for (int x = tileX - 6; x <= tileX + 6; x++) {
                if (x >= 0 && y >= 0 && x < Level.WIDTH && y < Level.WIDTH) {
                    int tile = Level.tiles[y * Level.WIDTH + x];
                    // A tile is solid when bit 0 is set and bit 0x400 is clear. Bits 12 and up
                    // shift the colour of solid tiles.
                    boolean solid = (tile & 1) != 0 && (tile & 0x400) == 0;
                    setColor(solid ? 0xff505060 + ((tile >> 12) * 0x141000) : 0xff181818);
                    // screenX and screenY divide by 4, so a 64-unit tile spans 16 pixels. Filling
                    // 15 leaves a 1-pixel grid line.
                    fillRect(screenX(x * 64), screenY(y * 64), 15, 15);
                }
            }
        }
        BattleController.drawWeapon(0, 0);
        // Slots 0 and 1 are not drawn here.
        for (int i = 2; i < World.SLOTS; i++) {
            if (Level.units[i] != null || Level.effects[i] != null) {
                // An effect with flag 8 is white. A unit is dark grey when flag 0x10000 is set,
                // and otherwise coloured by category: 2 red, 8 yellow, any other blue. The depth
                // is 1 for units with any 0xf00 flag, 2 for other units and 4 for effects.
                int shade = Level.effects[i] != null && (Level.effects[i].flags & 8) != 0 ? 0xffffff : 0;
                int depth = 4;
                if (Level.units[i] != null) {
                    Entity type = Level.units[i].type;
                    shade = (World.slotFlags[i] & 0x10000) != 0 ? 0x404040 : type.category == 2 ? 0xff3030
                            : type.category == 8 ? 0xffff00 : 0x30c0ff;
                    depth = (World.slotFlags[i] & 0xf00) != 0 ? 1 : 2;
                }
                // Units use sprite 0 and effects use their slot's extra value. Positions are
                // shifted by half a tile, and y is measured up from the bottom of the view.
                World.drawSprite(Level.units[i] != null ? 0 : World.slotExtras[i], 0,
                        screenX(World.data[World.posXOffset + i] - 32) + 8,
                        viewBottom - screenY(World.data[World.posYOffset + i] - 32) - 16 + depth, depth, 0, 0, shade);
            }
        }
        // Adding 7 puts the arrow in the middle of the player's 15-pixel tile.
        int px = screenX(Game.playerX - 32) + 7;
        int py = screenY(Game.playerY - 32) + 7;
        setColor(0xff40ff40);
        // The tip lies along the facing vector divided by 9, and the base corners lie across it
        // divided by 11. For example, facing (0, -64) gives a tip at (px, py - 7) and corners at
        // (px + 5, py) and (px - 5, py).
        graphics.fillTriangle(px + Game.facingX / 9, py + Game.facingY / 9, px - Game.facingY / 11, py + Game.facingX / 11,
                px + Game.facingY / 11, py - Game.facingX / 11);
        // During an attack this is the unit under attack; otherwise it is whatever Game.findTarget
        // picks.
        SlotLink target = BattleController.targetUnit != null ? BattleController.targetUnit : Game.findTarget();
        // While an enemy attacks, its particles rise at the player.
        originX = px;
        originY = py;
        if (target != null) {
            if (BattleController.activeUnit == null) {
                originX = screenX(World.data[World.posXOffset + target.index()] - 32) + 8;
                originY = screenY(World.data[World.posYOffset + target.index()] - 32) + 8;
            }
            Buffers.lineBuffer.setLength(0);
            appendText(target.nameId, Buffers.lineBuffer);
            // Hit points are shown only for category 2.
            if (target.type.category == 2) {
                Buffers.lineBuffer.append(' ').append(target.state.stats.hp).append('/').append(target.state.stats.maxHp);
            }
            drawText(Buffers.lineBuffer, centerX, 2, 16);
        }
        ParticleSystem.render(true);
        setColor(0xff000000);
        // The bottom strip is cleared after the particles, which hides any that were drawn below
        // the view.
        fillRect(0, viewBottom, screenWidth, screenHeight - viewBottom);
        if (App.time < Messages.shownUntil) {
            // The newest wrapped lines, the last just above the HUD line.
            wrapBuffer.setLength(0);
            TextRecordUtil.wrapTextSeparated(LogBuffer.text, lineLength, wrapBuffer, 0, '\n', null);
            int lines = TextRecordUtil.countLines(wrapBuffer);
            String wrapped = wrapBuffer.toString();
            int start = 0;
            // Drops the oldest wrapped lines until at most Messages.LINES remain. For example,
            // with 5 lines and a limit of 3, start moves past the second newline.
            for (; lines > Messages.LINES; lines--) {
                start = wrapped.indexOf('\n', start) + 1;
            }
            // The lines sit in 11-pixel rows, placed so that the last one begins at viewBottom +
            // 1, just above the HUD line at viewBottom + 12. The backing box covers only the rows
            // that extend up into the view.
            fillRect(0, viewBottom - 11 * (lines - 1), screenWidth, 11 * (lines - 1));
            TextMetrics.drawText(wrapBuffer, 2, viewBottom + 1 - 11 * (lines - 1), 0, start, -1);
        }
        drawText(Player.hud, 2, viewBottom + 12, 0);
        if (App.time < Messages.hitDirectionUntil && Messages.hitDirection != 0) {
            Buffers.valueBuffer.setLength(0);
            // hitDirection values 1, 2 and 3 show '>', 'v' and '<'; 0 shows nothing.
            Buffers.valueBuffer.append(">v<".charAt(Messages.hitDirection - 1));
            drawText(Buffers.valueBuffer, screenWidth - 2, viewBottom + 12, 8);
        }
        if (App.time < itemNotice) {
            setColor(0xffffff00);
            graphics.drawRect(0, 0, screenWidth - 1, viewBottom - 1);
        }
        if (Options.overlayEnabled) {
            Buffers.valueBuffer.setLength(0);
            Buffers.valueBuffer.append(BattleController.frameTimer).append("ms");
            drawText(Buffers.valueBuffer, screenWidth - 2, 12, 8);
        }
    }

    private static int screenX(int x) {
        // Positions are taken relative to the corner of the player's tile, so the player's tile is
        // always drawn at centerX - 8 and the view moves a whole tile at a time. For example, with
        // playerX 200 the corner is 192, and x 256 lands 16 pixels right of that.
        return centerX - 8 + ((x - (Game.playerX & ~63)) >> 2);
    }

    private static int screenY(int y) {
        return World.viewHeight / 2 - 8 + ((y - (Game.playerY & ~63)) >> 2);
    }

    /**
     * 1 up, 2 down, 3 left, 4 right, 5 back (right soft key, clear), 6 select, 7 left soft key,
     * 0 anything else.
     */
    public static final int keyAction(int keyCode) {
        if (keyCode == -6) {
            return 7;
        }
        if (keyCode == -7 || keyCode == -8) {
            return 5;
        }
        // Digits, star and hash return 0 before any game-action lookup, because phones often map
        // 2, 4, 6, 8 and 5 to game actions. A digit therefore never moves a cursor.
        if (keyCode >= '0' && keyCode <= '9' || keyCode == '*' || keyCode == '#') {
            return 0;
        }
        switch (canvas.getGameAction(keyCode)) {
        case UP:
            return 1;
        case DOWN:
            return 2;
        case LEFT:
            return 3;
        case RIGHT:
            return 4;
        case FIRE:
            return 6;
        default:
            return 0;
        }
    }

    protected final void keyPressed(int keyCode) {
        int action = keyAction(keyCode);
        // Any key press clears the error bar.
        errorText = null;
        if (state == 2) {
            menuKey(keyCode, action);
        } else if (state == 3) {
            // In state 4 (the attack sequence), keys are ignored.
            Game.keyPressed(keyCode, action);
        }
        repaint();
    }

    private static void menuKey(int keyCode, int action) {
        boolean digit = keyCode >= '0' && keyCode <= '9';
        // On a number-field row, digits, star, hash, clear and actions 5 to 7 go to the field,
        // while up and down still move between rows.
        if ((MenuScreen.items[MenuScreen.selectedIndex].flags & 16) != 0 && MenuScreen.itemCount > 0
                && (digit || action >= 5 || keyCode == '*' || keyCode == '#' || keyCode == -8)) {
            MenuScreen.handleKey(keyCode);
        } else if (digit) {
            // Digits outside a number field feed the cheat-code entry.
            MenuScreen.handleCheatCode(keyCode - '0');
        } else if (action == 1) {
            MenuScreen.selectPrevious();
        } else if (action == 2) {
            MenuScreen.selectNext();
        } else if (action == 3 || action == 4) {
            if (MenuScreen.screenId == 26) {
                // On screen 26, left adds HINTS - 1, which steps back by one modulo 4: for
                // example, 0 becomes 3.
                hintIndex = (hintIndex + (action == 3 ? HINTS - 1 : 1)) % HINTS;
            } else if (action == 3) {
                MenuScreen.moveUpChecked();
            } else {
                MenuScreen.moveDownChecked();
            }
        } else if (action == 6) {
            MenuScreen.selectItem();
        } else if (action == 7) {
            MenuScreen.activateItem();
        } else if (action == 5 && (MenuScreen.screenId == 500 || MenuScreen.lastScreenId == 0)) {
            exitMenu(false);
        } else if (action == 5) {
            MenuScreen.onBack();
        }
    }

    public static final void setColor(int argb) {
        // Graphics.setColor takes only RGB, so the alpha byte in the colour constants is dropped.
        graphics.setColor(argb & 0xffffff);
    }

    public static final void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    public static final void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public static final void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    /** The game's anchors: 8 right, 16 centred on x; 32 centred on y, 2 bottom. */
    public static final void drawImage(Image image, int x, int y, int anchor) {
        if (image != null) {
            // When both bits are set, right alignment wins over centring, and vertical centring
            // wins over bottom alignment.
            int horizontal = (anchor & 8) != 0 ? Graphics.RIGHT : (anchor & 16) != 0 ? Graphics.HCENTER : Graphics.LEFT;
            int vertical = (anchor & 32) != 0 ? Graphics.VCENTER : (anchor & 2) != 0 ? Graphics.BOTTOM : Graphics.TOP;
            graphics.drawImage(image, x, y, horizontal | vertical);
        }
    }

    public static final void drawImageRegion(Image image, int x, int y, int width, int height, int toX, int toY, int transform) {
        // The region is cut to the image's edge. For example, an image 32 pixels wide with x = 24
        // and width 16 draws 8 columns.
        graphics.drawRegion(image, x, y, Math.min(width, image.getWidth() - x), Math.min(height, image.getHeight() - y),
                transform, toX, toY, Graphics.TOP | Graphics.LEFT);
    }

    public static final void drawParticle(int x, int y, int size) {
        // The square is centred on (x, y).
        graphics.fillRect(x - size / 2, y - size / 2, size, size);
    }

    /** Keeps particles above the message and HUD lines while play is not in an attack. */
    public static final void prepareLayer() {
        // clipRect intersects with the current clip, so it can only shrink the area. finishLayer
        // sets the full screen back.
        graphics.clipRect(panelBounds[0], panelBounds[1], panelBounds[2], panelBounds[3]);
    }

    public static final void finishLayer() {
        graphics.setClip(screenArea[0], screenArea[1], screenArea[2], screenArea[3]);
    }

    public static final void drawText(StringBuffer text, int x, int y, int flags) {
        TextMetrics.drawText(text, x, y, flags, 0, -1);
    }

    public static final void drawString(String text, int x, int y, int flags) {
        drawStringStyled(text, x, y, flags, 0, -1);
    }

    public static final void drawStringStyled(String text, int x, int y, int flags, int start, int count) {
        // A new StringBuffer is made on each call.
        TextMetrics.drawText(new StringBuffer(text), x, y, flags, start, count);
    }

    /** The colour box that stands for an icon in "$c" texts. */
    public static final void drawIcon(int code, int x, int y, int flags) {
        // The same code always gives the same colour. Or-ing in 0x404040 keeps every channel at
        // 0x40 or above, so the box never comes out black.
        setColor(0xff000000 | (code * 0x3a5f17 & 0xffffff | 0x404040));
        graphics.fillRect(x, y - 4, 6, 6);
    }

    public static final void drawBackground(int x, int y, int width, int height, byte style) {
        setColor(style == 0 ? 0xff101830 : 0xff103018);
        fillRect(x, y, width, height);
        setColor(0xff405080);
        graphics.drawRect(x, y, width - 1, height - 1);
    }

    /** A bar at the right edge: the thumb spans rows first..last of total. */
    public static final void drawScrollBar(int x, int y, int height, int first, int last, int total, int visible) {
        // The thumb starts at height * first / total and is at least 2 pixels long. For example,
        // height 100, first 10, last 20, total 50 and visible 8 give a thumb at y + 20 that is 16
        // pixels long.
        setColor(0xff303030);
        fillRect(x - 4, y, 3, height);
        setColor(0xffc0c0c0);
        fillRect(x - 4, y + height * first / total, 3, Math.max(2, height * Math.min(last - first, visible) / total));
    }

    /** The slot of a text group: groups are numbered in the order the text file holds them. */
    public static final int textGroupOffset(int group) {
        // Loads the texts on first use. An unknown group falls back to slot 0.
        if (texts == null) {
            loadTexts();
        }
        for (int i = 0; i < textGroups.length; i++) {
            if (textGroups[i] == group) {
                return i;
            }
        }
        return 0;
    }

    /** Reads /texts.txt: lines of group.index=text. */
    public static final void loadTexts() {
        // There is room for 8 groups, each with 1024 indexed texts.
        int[] groups = new int[8];
        String[][] table = new String[8][];
        int count = 0;
        try {
            Reader in = new InputStreamReader(App.openResource("/texts.txt"), "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            do {
                c = in.read();
                // A line is processed at each newline and also at the end of the stream, so a last
                // line without a newline still counts.
                if (c == '\n' || c < 0) {
                    String text = line.toString();
                    int dot = text.indexOf('.');
                    int equals = text.indexOf('=');
                    // Only lines with a group before a dot and an '=' after it are kept; any other
                    // line is skipped. For example, "50.3=Start" stores "Start" as text 3 of group
                    // 50.
                    if (dot > 0 && equals > dot) {
                        int group = Integer.parseInt(text.substring(0, dot));
                        int slot = 0;
                        // Groups take slots in the order they first appear in the file.
                        while (slot < count && groups[slot] != group) {
                            slot++;
                        }
                        if (slot == count) {
                            groups[count] = group;
                            table[count++] = new String[1024];
                        }
                        table[slot][Integer.parseInt(text.substring(dot + 1, equals))] = text.substring(equals + 1);
                    }
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            } while (c >= 0);
            in.close();
        } catch (Exception e) {
            App.fail(e, 20);
        }
        textGroups = groups;
        texts = table;
    }

    public static final void clearArguments() {
        argumentCount = 0;
    }

    /** Numbers and StringBuffers alike; each "%" of a text takes the next. */
    public static final void addArgument(Object argument) {
        // Holds at most 8 arguments. Call clearArguments before building a new set.
        arguments[argumentCount++] = argument;
    }

    /** Appends a text (by group and index) with the arguments in place of its "%" marks. */
    public static final void loadText(short group, short index, StringBuffer out) {
        int slot = textGroupOffset(group);
        String text = texts[slot][index];
        int next = 0;
        // A missing text appends nothing.
        for (int i = 0; text != null && i < text.length(); i++) {
            char c = text.charAt(i);
            // A '%' beyond the given arguments is written out as is, and unused arguments are
            // ignored. loadText does not clear the list, so the same arguments apply to every text
            // until clearArguments is called.
            if (c == '%' && next < argumentCount) {
                Object argument = arguments[next++];
                // A number's minus is written "--", which the text rules show as '-'.
                if (!(argument instanceof StringBuffer) && argument.toString().startsWith("-")) {
                    out.append('-');
                }
                out.append(argument);
            } else {
                out.append(c);
            }
        }
    }

    /** Appends a text by its packed id: group slot << 10 | index. */
    public static final void appendText(int id, StringBuffer out) {
        // The slot in the upper bits is turned back into its group number, and loadText looks the
        // slot up again. For example, id 1027 is index 3 of the group in slot 1.
        loadText((short) textGroups[id >> 10], (short) (id & 1023), out);
    }
}
