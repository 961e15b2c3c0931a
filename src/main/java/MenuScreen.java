import javax.microedition.lcdui.Image;

public final class MenuScreen {

	public static int ticks = 0;
	public static final int EMPTY_MARKER = (Display.textGroupOffset(50) << 10) | 305;
	public static Image iconNormal;
	public static Image iconHighlight;
	public static int contentHeight;		// Extra vertical offset of the item list in layout mode 8
	public static Image iconSelected;
	public static int inputLength = 10;		// Width of the inline numeric input field
	public static boolean skipNextKey;	// One-shot: when set, the next back action is ignored
	public static int savedValue;			// Number of the selected item, kept when confirming on screen 309
	public static DialogText[] items = new DialogText[50];
	public static int itemCount;
	public static StringBuffer textBuffer = new StringBuffer(512);
	private static int keyBuffer;	// Digits typed so far, matched against the numeric cheat codes
	public static int screenId;
	public static int previousScreenId;
	public static int lastScreenId;
	public static int selectedIndex;
	public static int scrollOffset;	// First visible row of the list
	public static int layoutMode;
	private static int visibleRows;	// Number of list rows that fit in the viewport
	public static int pendingCount;
	private static int MODE_NONE = 0;
	private static int MODE_ACTIVE = 1;	// Set once a cursor sprite was drawn; the clip area is restored afterwards
	private static int currentMode;
	public static StringBuffer inputText = new StringBuffer(8);	// Buffer for the numeric entry field being composed inline
	private static int[] clipRect = new int[4];

	/**
	 * Clears the menu item pool and resets the navigation state.
	 * <p>Allocates a fresh {@link DialogText} for every slot of the item pool,
	 * then clears the header icon, the current screen id, the back target,
	 * the selection, scroll window, layout mode, visible-row count and key
	 * buffer.</p>
	 *
	 * @return always {@code true}
	 */
	public static final boolean reset() {
		for (int i = 0; i < items.length; i++)
			items[i] = new DialogText();
		itemCount = 0;
		iconSelected = null;
		screenId = 0;
		lastScreenId = -1;
		selectedIndex = 0;
		scrollOffset = 0;
		layoutMode = 0;
		visibleRows = 0;
		keyBuffer = 0;
		return true;
	}

	/**
	 * Returns text horizontally centred on the screen using the {@code 0x80}
	 * padding glyph, into the shared {@link Display#textBuffer}.
	 * <p>Computes the left padding that centres {@code text} (plus two extra
	 * padding glyphs for its delimiters) within the line length, then emits
	 * padding, a space-padded text run (or three padding glyphs if the text is
	 * null/empty) and more padding. The buffer is cleared and refilled on each
	 * call.</p>
	 *
	 * @param text the string to centre; null or empty yields three padding glyphs
	 * @return the reusable {@link Display#textBuffer} holding the centred string
	 */
	public static final StringBuffer centerText(String text) {
		Display.textBuffer.setLength(0);

		int textLength = (text != null ? text.length() : 0);
		// The two extra glyphs account for the spaces or padding around the text. For example,
		// with lineLength 20 and a 6-character text, padding is 6 on each side, giving 6 + 8 + 6 =
		// 20. A negative result adds no padding.
		int padding = (Display.lineLength - (textLength + 2)) / 2;
		for (int i = 0; i < padding; i++)
			Display.textBuffer.append('\u0080');
		if (text != null && text.length() > 0) {
			Display.textBuffer.append(' ');
			Display.textBuffer.append(text);
			Display.textBuffer.append(' ');
		} else {
			Display.textBuffer.append('\u0080');
			Display.textBuffer.append('\u0080');
			Display.textBuffer.append('\u0080');
		}
		for (int i = 0; i < padding; i++)
			Display.textBuffer.append('\u0080');
		return Display.textBuffer;
	}

	/**
	 * Accumulates a typed digit and checks the numeric cheat codes.
	 * <p>Appends {@code key} to {@code keyBuffer} as a new decimal digit and
	 * compares the running number with the known codes (3666, 1666, 4332,
	 * 3366, 6969 and 1711), each of which triggers its own debug action.</p>
	 *
	 * @param key the digit (0-9) being entered
	 * @return {@code true} for the codes 3666, 1666, 6969 and 1711;
	 *         {@code false} otherwise
	 */
	public static final boolean handleCheatCode(int key) {
		// The number grows by one decimal digit per key and is cleared only when a code matches or
		// on select, activate, or a screen change. Unmatched digits therefore keep building a
		// longer number.
		keyBuffer = keyBuffer * 10 + key;
		if (keyBuffer == 3666) {
			keyBuffer = 0;
			selectedIndex = 0;
			scrollOffset = 0;
			MenuScreen.setScreen(200);
			return true;
		} else if (keyBuffer == 1666) {
			Display.enterState(Display.specialState, true);
			return true;
		} else if (keyBuffer == 4332) {
			// Debug code: grants items and resources.
			Game.unlockedMask = 2047;
			Game.upgradeMask = 511;
			for (int i = 0; i < 7; i++)
				Game.addItem(3, i, 10, false);
			for (int i = 0; i < 15; i++) {
				if (i == 14)
					Game.addItem(0, i, 1, false);
				else
					Game.addItem(0, i, 5, false);
				Display.itemNotice = 0;
			}
			Game.bonusUnlocked = true;
			Game.addItem(4, 0, 1000, false);
			Game.rank = 4;
			Player.stats.setHp(Player.stats.maxHp);
			Player.refreshHud();
			keyBuffer = 0;
		} else if (keyBuffer == 3366) {
			// This code returns false even though it matched. The menu is left only when a screen
			// of 100 or above is showing.
			keyBuffer = 0;
			if (screenId >= 100)
				Display.exitMenu(false);
			return false;
		} else if (keyBuffer == 6969) {
			keyBuffer = 0;
			Options.overlayEnabled = !Options.overlayEnabled;
			return true;
		} else if (keyBuffer == 1711) {
			keyBuffer = 0;
			Options.traceEnabled = !Options.traceEnabled;
			return true;
		}
		return false;
	}

	public static final void selectNext() {
		moveCursor(1);
	}

	public static final void selectPrevious() {
		moveCursor(-1);
	}

	/**
	 * Steps forward one item at a time, bounded by {@link #visibleRows}.
	 * <p>Bails out early if {@code Buffers.isPageDownLocked} reports the screen
	 * as locked. Then it repeatedly calls {@link #moveCursor} toward the last
	 * item, stopping either when already at the end or when the cursor wraps to
	 * a lower index (the sign of having looped past the last item). In that
	 * wrap case it undoes the overshoot by a single {@code moveCursor(-1)},
	 * keeping the selection on the final item instead of wrapping to the
	 * top.</p>
	 */
	public static final void moveDownChecked() {
		if (Buffers.isPageDownLocked(screenId))
			return;
		int previousIndex = selectedIndex;
		// Each step goes through moveCursor, so skipped entries and scroll updates behave exactly
		// as for single steps. The loop advances at most one page of visibleRows items.
		for (int i = 0; i < visibleRows && selectedIndex != itemCount - 1; i++) {
			moveCursor(1);
			// A lower index means moveCursor wrapped to the top. Stepping back once lands on the
			// last selectable item rather than the first.
			if (selectedIndex < previousIndex) {
				moveCursor(-1);
				return;
			}
		}
	}

	/**
	 * Steps back one item at a time, bounded by {@link #visibleRows}. Mirrors
	 * {@link #moveDownChecked}: bails if {@code Buffers.isPageUpLocked} reports
	 * the screen as locked, and undoes a wrap past the first item with
	 * {@code moveCursor(1)}.
	 */
	public static final void moveUpChecked() {
		if (Buffers.isPageUpLocked(screenId))
			return;
		int previousIndex = selectedIndex;
		for (int i = 0; i < visibleRows && selectedIndex != 0; i++) {
			moveCursor(-1);
			// An index at or above the start means the cursor wrapped to the bottom. Stepping
			// forward once lands on the first selectable item.
			if (selectedIndex >= previousIndex) {
				moveCursor(1);
				return;
			}
		}
	}

	/**
	 * Handles a Fire/Use press on the currently selected item.
	 * <p>Clears the key buffer and resets the mode to {@code MODE_NONE}. If the
	 * selected item is disabled (bit 2 of flags) it does nothing and returns
	 * {@code false}. Otherwise it asks {@code Buffers.targetScreen} for the
	 * target screen for this (screen, item) pair: if found (and it is not
	 * merely re-entering the same screen, unless {@code Display.reenterAllowed}
	 * is set) it navigates there via {@link #setScreen}; if no screen is
	 * defined but the item has the activate flag (bit 5) it delegates to
	 * {@link #activateItem} and returns {@code true}.</p>
	 *
	 * @return {@code true} if the item was activated in place; {@code false}
	 *         if it navigated, was ignored or is disabled
	 */
	public static final boolean selectItem() {
		keyBuffer = 0;
		currentMode = MODE_NONE;
		if ((items[selectedIndex].flags & 4) != 0)
			return false;
		int target;
		// A target of -1 or less means the pair has no screen. Re-entering the current screen is
		// ignored unless Display.reenterAllowed is set, in which case the item may fall through to
		// the activate flag.
		if ((target = Buffers.targetScreen(screenId, selectedIndex)) >= 0 && (
		((target != screenId || Display.reenterAllowed))))
			setScreen(target);
		else if ((items[selectedIndex].flags & 32) != 0) {
			activateItem();
			return true;
		}
		return false;
	}

	/**
	 * Runs the selected item's activation when no target screen exists.
	 * <p>Does nothing for layouts 5 and 7. Otherwise clears the key buffer; an
	 * item with flag bit 5 is handed to {@code Buffers.activate}, any other item
	 * without flag bit 10 goes through {@link #selectItem}.</p>
	 */
	public static final void activateItem() {
		// Layouts 5 and 7 only scroll and have no active item
		if (layoutMode == 5 || layoutMode == 7)
			return;
		keyBuffer = 0;
		int flagsValue;
		// Bit 5 (32) hands the item to Buffers.activate. Any other item without bit 10 (1024) goes
		// back through selectItem, where bit 2 still blocks disabled items.
		if (((flagsValue = items[selectedIndex].flags) & 32) != 0)
			Buffers.activate(screenId, selectedIndex);
		else if ((flagsValue & 1024) == 0)
			selectItem();
		return;
	}

	/**
	 * Handles a back press, returning to {@link #lastScreenId}.
	 * <p>Consumes a pending {@code skipNextKey} and stops. Otherwise, when a
	 * back target exists, runs screen-specific cleanup (screens 17/102, 24/119
	 * and 27/28) before switching with {@link #setScreen}. Screens 24 and 119
	 * wait half a second unless {@code Buffers.changed} is already set.</p>
	 */
	public static final void onBack() {
		// This one-shot flag swallows exactly one back press. handleKey clears it before
		// navigating.
		if (skipNextKey) {
			skipNextKey = false;
			return;
		}

		if (lastScreenId != -1) {
			switch (screenId) {

			case 102:
			case 17:
				Buffers.resetSelection();
				break;

			case 24:
			case 119:
				Display.selection = Buffers.pendingSelection;
				// When no change is pending yet, the thread blocks for half a second to give
				// Buffers.changed a chance to be set before it is checked again. Interruption is
				// ignored.
				if (!Buffers.changed) {
					try {
						Thread.sleep(500);
					} catch (Exception e) {
					}
					;
				}
				if (Buffers.changed) {
					Display.applyChanges();
					Buffers.changed = false;
				}
				break;

			case 27:
			case 28:
				Display.hintIndex = 0;
				break;
			}

			setScreen(lastScreenId);
		}
	}

	/**
	 * Moves the cursor up/down by {@code dir}, wrapping and skipping empty or
	 * flagged entries. Also maintains the scroll window.
	 * <p>Resets mode to {@code MODE_NONE}. Layouts 5 and 7 instead scroll the
	 * whole viewport between 0 and {@code itemCount - visibleRows} and treat
	 * the scroll offset as the cursor. For normal layouts it advances the
	 * index, wrapping around the ends (down at the end goes to 0, up at 0 goes
	 * to the last item) and skipping entries whose flag bit 0 is set or whose
	 * text id is {@code EMPTY_MARKER}; if it cannot find a valid stop it
	 * restores the old index. It then adjusts {@code scrollOffset} so the
	 * selected row stays within the {@code visibleRows} window, and finally
	 * reports the selection to {@code Buffers.onSelectionChanged}.</p>
	 *
	 * @param dir the movement direction: {@code -1} for up, {@code +1} for down
	 */
	private static final void moveCursor(int dir) {
		currentMode = MODE_NONE;

		int previousIndex = selectedIndex;

		// In layouts 5 and 7 the list scrolls as a whole and the selection simply follows
		// scrollOffset. The offset is clamped to the range 0 to itemCount - visibleRows.
		if (layoutMode == 5 || layoutMode == 7) {
			if (dir < 0 && scrollOffset > 0) {
				scrollOffset += dir;
			} else if (dir > 0 && scrollOffset < itemCount - visibleRows) {
				scrollOffset += dir;
			}
			selectedIndex = scrollOffset;
		} else {
			// The loop exits only on an item whose text id is not EMPTY_MARKER and whose flag bit
			// 0 is clear, or through the wrap branch below. Down from the last item wraps to 0,
			// and up from 0 wraps to itemCount - 1.
			do {
				selectedIndex += dir;
				if (selectedIndex < itemCount && selectedIndex >= 0) {
					if ((items[selectedIndex].label != EMPTY_MARKER) && ((items[selectedIndex].flags & 1) == 0)) {
						break;
					}
				} else {
					if (selectedIndex < 0)
						selectedIndex = itemCount - 1;
					else
						selectedIndex = 0;
					// After wrapping to the other end, the scan keeps walking in the same
					// direction past empty or flagged entries. If it reaches the far end with no
					// stop, the old index is restored so the cursor never rests on an unselectable
					// item.
					while ((items[selectedIndex].label == EMPTY_MARKER)
							|| ((items[selectedIndex].flags & 1) != 0)) {
						if (((selectedIndex == 0) && (dir < 0))
								|| ((selectedIndex == itemCount - 1) && (dir > 0))) {
							selectedIndex = previousIndex;
							return;
						}
						selectedIndex += dir;
					}
					break;
				}
			} while ((items[selectedIndex].label == EMPTY_MARKER)
					|| ((items[selectedIndex].flags & 1) != 0));

			// Moving up, the window is pulled back so the selected row stays on screen. A wrap
			// from 0 to the last item instead pushes the window down so that item becomes the
			// bottom row. For example, with visibleRows 5, selectedIndex 12 and scrollOffset 0,
			// scrollOffset becomes 8.
			if ((visibleRows != 0) && (dir < 0)) {
				if (selectedIndex - visibleRows + 1 > scrollOffset)
					scrollOffset = selectedIndex - visibleRows + 1;
				else if (selectedIndex < scrollOffset)
					scrollOffset = selectedIndex;
			} else if ((visibleRows != 0)) {
				if (selectedIndex > scrollOffset + visibleRows - 1)
					scrollOffset = selectedIndex - visibleRows + 1;
				else if (scrollOffset > selectedIndex)
					scrollOffset = selectedIndex;
			}
		}
		Buffers.onSelectionChanged(screenId, selectedIndex);
	}

	/**
	 * Handles a key press on a screen with an inline numeric input field.
	 * <p>Digits are shifted into the fixed-width {@code inputText} buffer; when
	 * {@code Buffers.freshInput} is set the buffer restarts with that digit.
	 * Confirm keys (action 6 or 7, or '#') look up the target screen unless the
	 * field is empty (screen 151 needs exactly ten digits). Erase keys (-8 or
	 * '*') drop the last digit, or clear the field when
	 * {@code Buffers.freshInput} is set; erasing a field whose value was
	 * already zero returns to {@link #lastScreenId}, as does action 5.</p>
	 *
	 * @param key the key code pressed
	 */
	public static final void handleKey(int key) {

		DialogText item = items[selectedIndex];
		int target = -1;
		currentMode = MODE_NONE;

		// Digits keep the field right-aligned and exactly inputLength characters wide: it is
		// padded on the left, trimmed from the front, then the oldest position is dropped and the
		// new digit appended. With inputLength 10, the field "       123" becomes "      1234"
		// after a 4.
		if (key >= '0' && key <= '9') {
			if (inputText.length() < inputLength)
				inputText.insert(0, ' ');
			while (inputText.length() > inputLength)
				inputText.deleteCharAt(0);
			// The first digit after Buffers.freshInput replaces the whole field instead of being
			// shifted in.
			if (Buffers.freshInput) {
				inputText.setLength(0);
				inputText.append((char) ('0' + (key - '0')));
				item.offset = parseNumber(inputText.toString());
				Buffers.freshInput = false;
				return;
			}
			// When the field already holds inputLength digits, further digits are ignored.
			if (inputText.toString().trim().length() < inputLength) {
				inputText.deleteCharAt(0);
				inputText.append((char) ('0' + (key - '0')));
				item.offset = parseNumber(inputText.toString());
			}
			;
			return;
		}

		int category;
		if ((category = Display.keyAction(key)) == 6 || key == '#' || category == 7) {
			int length;
			// An empty field never confirms. Screen 151 also requires exactly ten digits.
			if ((length = inputText.toString().trim().length()) == 0
					|| (screenId == 151 && length != 10)) {
				return;
			}
			skipNextKey = false;
			if (screenId == 309)
				savedValue = items[selectedIndex].offset;
			target = Buffers.targetScreen(screenId, selectedIndex);
		} else if (key == -8 || key == '*')
			if (Buffers.freshInput) {
				inputText.setLength(0);
				item.offset = 0;
				Buffers.freshInput = false;
				return;
			} else {
				// Erasing pads the field to full width, shifts in a space at the front and cuts it
				// back to inputLength, so the last digit drops off.
				while (inputText.length() < inputLength)
					inputText.insert(0, ' ');
				inputText.insert(0, ' ');
				inputText.setLength(inputLength);
				int oldOffset = item.offset;
				item.offset = parseNumber(inputText.toString());
				// Erasing the last remaining digit keeps the screen open. Only an erase on a field
				// that was already zero goes back to lastScreenId.
				if (item.offset == 0) {
					if (oldOffset != 0)
						return;
					target = lastScreenId;
				}
				;
			}
		else if (category == 5)
			target = lastScreenId;
		if (target >= 0 && target != screenId) {
			skipNextKey = false;
			setScreen(target);
		}
	}

	/**
	 * Switches to another screen; {@code 0} closes the menu.
	 * <p>Clears the key buffer and mode and applies a setting change for
	 * screen 3. Entering screen 201 records the current screen as the back
	 * target. A non-zero screen is built by {@code Buffers.setupScreen}, the
	 * cursor is moved onto a selectable item and the display state is set to
	 * 2. Screen 0 clears the viewport, empties the item list and the log text
	 * and, in display state 2, resets the game and switches to state 3.</p>
	 *
	 * @param newScreen the screen id to show; 0 hides all menus
	 */
	public static final void setScreen(int newScreen) {
		keyBuffer = 0;
		currentMode = MODE_NONE;

		if (newScreen == 3 && Settings.tips() != 1)
			Settings.set(1, 1);
		// When a screen of 3 or above, or screen 0, replaces screen 0, the screen area is blanked
		// in black and repainted at once. The inner test admits only a current id below 1, which
		// the outer test already excludes.
		if ((newScreen > 2 || newScreen == 0) && screenId != 0) {
			if (screenId < 2) {
				if (screenId < 1) {
					Display.setColor(-16777216);
					Display.fillRect(-Display.viewport[0], -Display.viewport[1],
							Display.screenArea[2], Display.screenArea[3]
							- (Display.barVisible ? 14 : 0));
					Display.repaintNow();
				}
			}
		}

		// Only screen 201 records the back target. Every other screen keeps the existing
		// lastScreenId.
		if (newScreen == 201)
			lastScreenId = screenId;
		previousScreenId = screenId;
		screenId = newScreen;

		if (screenId != 0) {
			Buffers.setupScreen(screenId);
			// Buffers.setupScreen may have shrunk the list below the old selection, or left it on
			// an unselectable entry. The cursor is moved to a valid item, except on screen 8.
			if (selectedIndex >= itemCount)
				moveCursor(-1);
			else if ((items[selectedIndex].label == EMPTY_MARKER || (items[selectedIndex].flags & 1) != 0) && screenId != 8)
				moveCursor(1);
			Display.setState(2);
		} else {
			Display.setColor(-16777216);
			Display.fillRect(-Display.viewport[0], -Display.viewport[1],
					Display.screenArea[2], Display.screenArea[3]);
			itemCount = 0;
			LogBuffer.text.setLength(0);
			// Closing the menu resets the game and moves to state 3 only while the display is in
			// menu state 2.
			if (Display.state == 2) {
				resetState();
				Display.setState(3);
			}
		}
	}

	/**
	 * Draws the current menu screen.
	 * <p>Draws the background for the screen family, the optional header text
	 * and icon, the value bar of screens 300-307 and 500-509, then the visible
	 * part of the item list with scroll bar, input fields and cursor sprite,
	 * followed by the hint line and the selected item's status bar. Any clip
	 * changed by the cursor sprite is restored at the end.</p>
	 */
	public static final void paint() {
		StringBuffer lineBuffer = Buffers.lineBuffer;
		StringBuffer valueBuffer = Buffers.valueBuffer;
		DialogText item = items[selectedIndex];
		int baseline = 1;
		int yOffset = Display.viewport[1];
		if ((screenId >= 300 && screenId <= 313)
				|| (lastScreenId >= 300 && lastScreenId <= 313)) {
			Display.drawBackground(-Display.viewport[0], (-yOffset), Display.menuArea[2], Display.menuArea[3],
					(screenId != 500) ? (byte) 1 : (byte) 0);
			baseline += (-yOffset + 12);
		} else if (screenId >= 100) {
			Display.drawBackground(-Display.viewport[0], (-yOffset), Display.menuArea[2], Display.menuArea[3], (byte) 0);
			baseline = (-yOffset + 12);
		} else {
			Display.setColor(-16777216);
			if (screenId == 26 || screenId == 27) {
				if (currentMode == MODE_ACTIVE && Display.clipPending)
					Display.graphics.setClip(Display.screenArea[0],
							Display.screenArea[1], Display.screenArea[2],
							Display.screenArea[3]);
				Display.fillRect(-Display.viewport[0], -yOffset,
						Display.menuArea[2], Display.menuArea[3]);
				StringBuffer buffer = new StringBuffer(60);
				Display.loadText((short) 50,
						(short) 352,
						buffer);
				Display.drawText(buffer, Display.centerX,
						baseline - yOffset + 5 + 3,
						48);
				baseline += 11;
				if (iconSelected != null) {
					int iconY = (baseline - yOffset + 7
							+ (iconSelected.getHeight() / 2));
					int iconX = ((Display.viewport[2] - iconSelected
							.getWidth()) >> 2);
					if (screenId == 26) {
						iconX += Display.cursorOffsets[App.time / 100 % 4];
						currentMode = MODE_ACTIVE;
						Display.drawImage(Display.arrowImage, iconX, iconY,
								40);
						drawSprite(Display.viewport[2] - iconX, iconY,
								40);
					}
					Display.drawImage(iconSelected, Display.centerX, iconY,
							48);
					baseline += (15 + iconSelected.getHeight() - yOffset);
				}
				if (screenId == 26) {
					StringBuffer wrapped = new StringBuffer(
							60);
					buffer.setLength(0);
					Display.loadText((short) 50,
							(short) (354 + Display.hintIndex),
							buffer);
					TextRecordUtil.wrapText(buffer, Display.lineLength, wrapped);
					String hintText = wrapped.toString();
					int segStart = 0;
					byte segIndex = 0;
					int bar;
					while ((bar = hintText.indexOf(124,
							segStart)) >= 0) {
						String segment = hintText.substring(segStart, bar);
						Display.drawString(segment, Display.centerX,
								baseline + 11 * segIndex + 5 + 3,
								48);
						segStart = bar + 1;
						segIndex++;
					}
					if (segStart < hintText.length()) {
						String segment = hintText.substring(segStart);
						Display.drawString(segment, Display.centerX,
								baseline + 11 * segIndex + 5 + 3,
								48);
						segIndex++;
					}
					baseline += (segIndex + 1) * 11;
				}
				Display.clipPending = false;
			} else {
				Display.fillRect(-Display.viewport[0], -yOffset,
						Display.menuArea[2], Display.menuArea[3]);
				if (iconSelected != null) {
					Display.drawImage(iconSelected, Display.centerX,
							baseline - yOffset + 7
							+ (iconSelected.getHeight() / 2),
							48);
					baseline += (15 + iconSelected.getHeight() - yOffset);
				}
			}
		}
		int availableHeight = Display.menuArea[3];
		if ((screenId >= 500 && screenId <= 509)
				|| (screenId >= 300 && screenId <= 307)) {
			baseline += 14;
			lineBuffer.setLength(0);
			lineBuffer.append('\u0085');
			lineBuffer.append(Player.stats.hp);
			lineBuffer.append("/");
			lineBuffer.append(Player.stats.maxHp);
			lineBuffer.append(" ");
			lineBuffer.append('\u0086');
			lineBuffer.append(Game.getEnergy());
			lineBuffer.append("/");
			lineBuffer.append(Game.getMaxEnergy());
			Display.drawText(lineBuffer, Display.centerX,
					baseline - 5 - 3,
					48);
			Display.setColor(-16777216);
			Display.drawLine((-Display.viewport[0]), baseline - 3,
					Display.menuArea[2], baseline - 3);
			availableHeight -= 14;
		}
		int textX;
		if (layoutMode == 2) {
			textX = 90;
		} else if (layoutMode == 1) {
			textX = 8;
		} else if (layoutMode == 5) {
			textX = 1;
			baseline = -yOffset + 1;
		} else if (layoutMode == 7) {
			textX = 1;
		} else if (layoutMode == 6) {
			textX = 0;
			baseline = ((Display.viewport[3] - itemCount * 11) / 2);
		} else if (layoutMode == 8) {
			textX = 13;
			baseline = (-yOffset + contentHeight + 12);
		} else if (layoutMode == 9) {
			textX = 0;
		} else {
			textX = Display.menuArea[2] / 2;
		}

		// The status bar takes 35 pixels, the hint 11, and screens of 100 or above reserve another
		// 24. All of these are taken out of the list height before rows are counted.
		int showStatus = (screenId == 18 || screenId == 1 || screenId == 17 || item.status == EMPTY_MARKER
				? 0
						: 1);
		int showHint;
		if (((showHint = ((screenId >= 300 && screenId <= 313) || (screenId == 500))
				? 1
						: 0)) != 0)
			availableHeight -= 11;
		if (showStatus != 0)
			availableHeight -= 35;
		if (screenId >= 100)
			availableHeight -= 24;
		// Rows are 11 pixels high. Any leftover height is split evenly above the list to centre it
		// vertically.
		visibleRows = (availableHeight / 11);
		baseline += ((availableHeight - (visibleRows * 11)) / 2);
		if (visibleRows > 0 && itemCount > visibleRows)
			Display.drawScrollBar(-Display.viewport[0] + Display.menuArea[2], baseline,
					visibleRows * 11, scrollOffset, scrollOffset
					+ visibleRows, itemCount, visibleRows);
		for (int row = scrollOffset; row < itemCount; row++) {
			DialogText other = items[row];
			int textLeft = -Display.viewport[0] + Display.menuArea[2] - 2;
			int indent = 0;
			int extra = 0;
			int useBuffers;
			// Plain rows whose text id is EMPTY_MARKER draw nothing, yet still use a row of
			// height. Flag 4096 takes text from Buffers and flag 64 centres it.
			if ((((useBuffers = ((other.flags & 4096) != 0
					? 1
							: 0)) == 0)
							&& (other.label == EMPTY_MARKER)) && (other.flags & 64) == 0)
				;
			else {
				lineBuffer.setLength(0);
				if ((items[row].flags & 2048) != 0) {
					lineBuffer.append('\u0087');
					lineBuffer.append(" ");
				}
				if (useBuffers != 0)
					Buffers.appendText(items[row].label, lineBuffer);
				else
					Display.appendText(items[row].label, lineBuffer);
				if ((items[row].flags & 2) == 0)
					TextRecordUtil.removeHyphens(lineBuffer);
				if ((items[row].flags & 64) != 0) {
					StringBuffer buffer = centerText(lineBuffer.toString());
					lineBuffer.setLength(0);
					lineBuffer.append(buffer);
				}
				int textPos;
				if ((other.flags & 8) != 0) {
					int halfWidth = TextMetrics.measureWidth(lineBuffer) >> 1;
					if (visibleRows != 0 && itemCount > visibleRows)
						textPos = Display.centerX - 6 - halfWidth;
					else
						textPos = Display.centerX - halfWidth;
				} else {
					textPos = textX - Display.viewport[0];
					int useRawDesc;
					if ((useRawDesc = ((other.flags & 8192) != 0 ? 1 : 0)) != 0
							|| other.value != EMPTY_MARKER
							|| (other.flags & 16) != 0) {
						if (visibleRows > 0 && itemCount > visibleRows)
							textLeft -= 7;
						if ((other.flags & 16) != 0) {
							baseline += 2;
							String underline = "_____________";
							underline = underline.substring(0, inputLength);
							Display.drawStringStyled(underline, textLeft,
									baseline + 2, 9, 0,
									-1);
						}
						valueBuffer.setLength(0);
						if ((other.flags & 16) != 0)
							valueBuffer.append(inputText);
						else if (useRawDesc != 0)
							Buffers.appendText(items[row].value,
									valueBuffer);
						else
							Display.appendText(items[row].value,
									valueBuffer);
						if ((items[row].flags & 2) == 0)
							TextRecordUtil.removeHyphens(valueBuffer);
						Display.drawText(valueBuffer, textLeft - 2, baseline,
								9);
					}
				}
				// The cursor sprite changes the clip, so MODE_ACTIVE is recorded here. The full
				// screen clip is then restored at the end of paint.
				if (layoutMode != 5 && layoutMode != 7
						&& (row == selectedIndex)
						& ((items[row].flags & 1) == 0)) {
					int spriteX = textPos
							+ Display.cursorOffsets[App.time / 100
									% 4];
					currentMode = MODE_ACTIVE;
					clipRect[0] = Display.viewport[0] + textPos - 8;
					clipRect[1] = yOffset + baseline + 5 - 8;
					clipRect[2] = 16;
					clipRect[3] = 16;
					drawSprite(spriteX, baseline + 5,
							40);
					textPos += 4;
				}
				Display.drawText(lineBuffer, textPos, baseline, 0);
				// For disabled items (flag 4), the text is overdrawn with one 0x89 glyph per
				// character.
				if ((items[row].flags & 4) != 0) {
					int length = lineBuffer.length();
					lineBuffer.setLength(0);
					for (int ch = 0; ch < length; ch++) {
						lineBuffer.append('\u0089');
					}
					Display.drawText(lineBuffer, textPos, baseline, 0);
				}
			}
			baseline += 11;
			// With visibleRows 0, every row from scrollOffset onward is drawn.
			if (visibleRows != 0
					&& row == (scrollOffset + visibleRows - 1))
				break;
		}
		if (showHint != 0) {
			lineBuffer.setLength(0);
			Display.clearArguments();
			Display.addArgument(Game.gold);
			Display.loadText((short) 0, (short) 163,
					lineBuffer);
			TextRecordUtil.removeHyphens(lineBuffer);
			int hintOffset = 0;
			if (screenId == 311 || screenId == 312
					|| screenId == 310)
				hintOffset = 30;
			Display.drawText(lineBuffer, 5 + Display.viewport[2] / 2,
					(-Display.viewport[1])
					+ Display.menuArea[3]
							- 33 - 3 - 10
							+ hintOffset,
							18);
		}
		if (showStatus != 0) {
			int barX = (1 - (Display.viewport[0]));
			int barY = (-yOffset) + Display.menuArea[3] - 33 - 4 - 10;
			Display.setColor(-16777216);
			Display.drawLine(-Display.viewport[0], barY + 1,
					Display.menuArea[2], barY + 1);
			Buffers.lineBuffer.setLength(0);
			item.formatText(Buffers.lineBuffer);
			Display.drawText(Buffers.lineBuffer, barX, barY + 4 + 0,
					0);
		}
		if (currentMode == MODE_ACTIVE)
			Display.graphics
			.setClip(Display.screenArea[0],
					Display.screenArea[1],
					Display.screenArea[2],
					Display.screenArea[3]);
		return;
	}

	/**
	 * Fills the item pool with the lines of a wrapped text.
	 * <p>Wraps {@code record} to {@code Display.lineLength} and stores each
	 * '|'-separated line, starting at index {@code start}, as an item with
	 * flags 4098 whose text id comes from {@code Buffers.storeText}. The item
	 * count ends after the last line.</p>
	 *
	 * @param start  the starting index in the static menu item pool
	 * @param record the text to wrap into items
	 */
	public static final void loadItems(int start, StringBuffer record) {
		// Items are written from start onward without a bounds check against the 50-slot pool.
		itemCount = start;
		Display.wrapBuffer.setLength(0);
		TextRecordUtil.wrapText(record, Display.lineLength, Display.wrapBuffer);
		
		String s = Display.wrapBuffer.toString();
		int pos = 0;
		int bar;
		// Each '|' marks a line break made by wrapText. The final segment after the last bar is
		// always stored, even when it is empty.
		while ((bar = s.indexOf('|', pos)) >= 0) {
			items[start++].setAll(Buffers
					.storeText(s.substring(pos, bar)), EMPTY_MARKER, 4098, 0, EMPTY_MARKER);
			pos = bar + 1;
		}
		items[start++].setAll(Buffers.storeText(s.substring(
				pos)), EMPTY_MARKER, 4098, 0, EMPTY_MARKER);
		itemCount = start;
		return;
	}

	/**
	 * Draws the shared cursor sprite at the given position.
	 * <p>Delegates straight to {@link Display#drawImage} using the cursor
	 * image.</p>
	 *
	 * @param x      X position of the sprite
	 * @param y      Y position of the sprite
	 * @param anchor the anchor passed on to {@link Display#drawImage}
	 */
	public static final void drawSprite(int x, int y, int anchor) {
		Display.drawImage(Display.cursorImage, x, y, anchor);
	}

	/**
	 * Parses a numeric string into an integer.
	 * <p>Returns 0 for an empty string; strips leading zeros (keeping one)
	 * before parsing; and parses the trimmed value, returning 0 on a
	 * {@code NumberFormatException} (blank or non-numeric text).</p>
	 *
	 * @param text the string to parse
	 * @return the parsed integer, or 0 if empty/blank/invalid
	 */
	public static final int parseNumber(String text) {
		if (text.length() == 0)
			return 0;
		// Leading zeros are collapsed to a single zero, so "0007" becomes "7" and "000" becomes
		// "0". Blank or non-numeric text yields 0.
		if (text.charAt(0) == '0') {
			int i = 1;
			while (i < text.length() && text.charAt(i) == '0')
				i++;
			text = text.substring(i - 1);
		}
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Resets the game state through {@code Game.reset}.
	 */
	public static final void resetState() {
		Game.reset();
	}
}
