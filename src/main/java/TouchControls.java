/*
 * Turns touchscreen input into the key codes and menu selections that the game canvas expects. The
 * three pointer callbacks store a touch position and an action state: 0 on press, 1 on release and
 * 2 on move. updateControls then uses that state to place fixed buttons for the current screen and
 * to rebuild the list of HitRegion rectangles. It hands the touch to handleTouchAt, which updates
 * the canvas selection fields and, on release, sends the region's key. All state is static and
 * shared with the canvas, so the canvas reference must be set through the constructor before any
 * callback or update runs. Keys go out either at once through tapKey or through onKeyEvent, which
 * holds a key until the touch is released.
 */
import javax.microedition.lcdui.Graphics;

final class TouchControls {
    /**
     * Set only by the constructor. Every callback that checks the screen, and every update,
     * dereferences it.
     */
    private static GameCanvas canvas;
    /**
     * Last pointer action: 0 after onTouchPress, 1 after onTouchRelease, and 2 after onTouchMove
     * or after onKeyEvent presses a new key. It becomes -1 once a touch has been consumed or has
     * missed every region.
     */
    public static int actionState = -1;
    /**
     * Starts far outside the 320-wide screen, so no rectangle matches before the first touch.
     * Consumers later park the touch at -333 or -3333 for the same reason.
     */
    public static int touchX = -9999;
    public static int touchY = -9999;
    /**
     * Gate for regions of type 101, which send their key on release only when this is zero or
     * below. handleTouchAt puts it back to 6 when a touch misses every region or when a dwell
     * region fires.
     */
    public static int dwellCount = 6;
    /**
     * True only after onTouchRelease. onKeyEvent uses it to turn a held key into a release, and
     * joystick mode needs it to fire key -6.
     */
    private static boolean isPressed = false;
    public static boolean dragging = false;
    public static boolean tapped = false;
    /**
     * Set while a type 101 region is released on without firing. While it is set, touches on
     * screen 17 stop changing slot selections.
     */
    public static boolean suppressed = false;
    private static int lastKeyCode;
    /**
     * Key currently held through onKeyEvent, or -100 for none. A key is pressed only when it
     * differs from this value.
     */
    private static int pressedKey = -100;
    public static boolean showJoystick = false;
    public static boolean showSlider = false;
    /**
     * Right edge of the slider button. Button 13 is placed so that it ends here.
     */
    public static int sliderBaseX;
    /**
     * Size shared by button 12 (joystick corner) and button 13 (slider) outside the letter screen.
     */
    public static int sliderWidth = 55;
    public static int sliderHeight = 45;
    /**
     * Set while a panel is open on the menu screens. On screen 1153, the first update after the
     * panel closes only clears this flag and skips the keypad for that update.
     */
    private static boolean menuRefresh = false;
    /**
     * Left pad key last touched on screen 1153, or -1. It picks which lit keypad frame is drawn.
     */
    private static int topSelection = -1;
    /**
     * Right-column key last touched on screen 1153, or -1. It selects the lit frame, and the pad's
     * release branch compares it with pressedKey.
     */
    private static int bottomSelection = -1;
    public static boolean joystickMode = false;
    private static int lastSoftValue = -1;

    /**
     * Pseudo key code sent by the keypad's bottom strip. On release, onKeyEvent turns it into
     * GameCanvas.specialKeyPressed instead of a keyReleased call.
     */
    private static int specialKey = 500;

    /**
     * Rectangles of x, y, width and height recorded by isTouchedRegion and zeroed by
     * clearHitRegion. Entries 0 to 5 hold the keypad on screen 1153, and entry 13 holds the
     * full-screen tap area.
     */
    private static int[][] hitRegions = {
        {-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1},
        {-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1},
        {-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1},
        {-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1},
        {-1, -1, -1, -1}, {-1, -1, -1, -1}
    };

    // x, y, width, height, key code, enabled flag, hold flag
    private static int[][] buttons = {
        {-1, -1, -1, -1, 48, 0, 0}, {-1, -1, -1, -1, 49, 0, 0},
        {-1, -1, -1, -1, 50, 0, 0}, {-1, -1, -1, -1, 51, 0, 0},
        {-1, -1, -1, -1, 52, 0, 0}, {-1, -1, -1, -1, 53, 0, 0},
        {-1, -1, -1, -1, 54, 0, 0}, {-1, -1, -1, -1, 55, 0, 0},
        {-1, -1, -1, -1, 56, 0, 0}, {-1, -1, -1, -1, 57, 0, 0},
        {-1, -1, -1, -1, 35, 0, 0}, {-1, -1, -1, -1, 42, 0, 0},
        {-1, -1, -1, -1, -6, 0, 0}, {-1, -1, -1, -1, -7, 0, 0}
    };

    /**
     * Rebuilt for the current screen on each updateControls call. handleTouchAt scans the first
     * regionCount entries in order, so where rectangles overlap the lower index wins.
     */
    private static HitRegion[] regionList = null;
    private static int regionCapacity = 0;
    /**
     * -1 until the first allocation. resetRegions sets it to 0 with a null list, and addRegion
     * then ignores calls until allocateRegions runs again.
     */
    private static int regionCount = -1;

    /**
     * Stores the canvas in a static field, so the most recently built instance decides which
     * canvas all static methods use.
     */
    public TouchControls(GameCanvas gameCanvas) {
        canvas = gameCanvas;
    }

    static void onTouchMove(int x, int y) {
        // map touch coordinates back when the screen is rotated
        if (GameCanvas.mirrored) {
            // The swap maps a raw point (x, y) to (y, 239 - x). For example, a raw touch at (10,
            // 50) becomes (50, 229).
            int t = y;
            y = 240 - (x + 1);
            x = t;
        }
        // A move clears isPressed, so a key held through onKeyEvent stays held while the finger
        // slides.
        isPressed = false;
        dragging = false;
        tapped = true;
        touchX = x;
        touchY = y;
        actionState = 2;
        // On screen 42 the move also goes to GameEvents. updateControls and handleTouchAt only
        // clear actionState on that screen.
        if (canvas.currentScreen == 42) {
            GameEvents.moveEvent(touchX, touchY);
        }
    }

    static void onTouchRelease(int x, int y) {
        if (GameCanvas.mirrored) {
            int t = y;
            y = 240 - (x + 1);
            x = t;
        }
        // Marks a release. Only in state 1 do the button loop and handleTouchAt send keys, and
        // onKeyEvent releases its held key once isPressed is set.
        isPressed = true;
        tapped = false;
        dragging = false;
        touchX = x;
        touchY = y;
        actionState = 1;
        if (canvas.currentScreen == 42) {
            GameEvents.releaseEvent(touchX, touchY);
        }
    }

    static void onTouchPress(int x, int y) {
        if (GameCanvas.mirrored) {
            int t = y;
            y = 240 - (x + 1);
            x = t;
        }
        // State 0 lets handleTouchAt move the highlight under the finger without sending any key.
        dragging = true;
        isPressed = false;
        tapped = false;
        touchX = x;
        touchY = y;
        actionState = 0;
        if (canvas.currentScreen == 42) {
            GameEvents.pressEvent(touchX, touchY);
        }
    }

    /**
     * Column 5 is the enabled flag. enableButton sets it to 1 and disableButton sets it to 0.
     */
    private static boolean isButtonEnabled(int index) {
        if (buttons[index][5] > 0) {
            return true;
        }
        return false;
    }

    /**
     * The rectangle stays in place. Dropping the enabled and hold flags to zero is enough for
     * updateControls to skip the button.
     */
    public static void disableButton(int index) {
        buttons[index][5] = 0;
        buttons[index][6] = 0;
    }

    public static void clearHitRegion(int index) {
        hitRegions[index][0] = 0;
        hitRegions[index][1] = 0;
        hitRegions[index][2] = 0;
        hitRegions[index][3] = 0;
    }

    /**
     * Always sets the hold flag to 100, so a button enabled here is pressed but never released by
     * the button loop in updateControls.
     */
    private static void enableButton(int index, int x, int y, int w, int h, int extra) {
        buttons[index][0] = x;
        buttons[index][1] = y;
        buttons[index][2] = w;
        buttons[index][3] = h;
        buttons[index][5] = 1;
        buttons[index][6] = 100;
    }

    /**
     * Bounds are inclusive at both ends. A 50-wide button at x = 1 answers for x from 1 through
     * 51.
     */
    private static boolean hitButton(int index, int x, int y) {
        if (x >= buttons[index][0] && x <= buttons[index][0] + buttons[index][2]
                && y >= buttons[index][1] && y <= buttons[index][1] + buttons[index][3]) {
            return true;
        }
        return false;
    }

    public static void disableAllButtons() {
        for (int i = 0; i < buttons.length; i++) {
            disableButton(i);
        }
    }

    /**
     * Replaces any earlier list and starts empty. updateControls calls this for each screen it
     * rebuilds, so regions never carry over between updates.
     */
    private static void allocateRegions(int count) {
        regionList = new HitRegion[count];
        regionCapacity = count;
        regionCount = 0;
    }

    /**
     * Nulls the list but keeps regionCapacity, so addRegion drops everything until allocateRegions
     * runs. tapKey calls this so a region that just fired cannot fire again before the layout is
     * rebuilt.
     */
    public static void resetRegions() {
        regionList = null;
        regionCount = 0;
    }

    /**
     * Only x and y reach the region. Each slot is 73 by 50, sends key 53 and has type -1, which
     * handleTouchAt treats as a plain key on release.
     */
    private void addSlot(int x, int y, int w, int h, int code) {
        addRegion(x, y, 73, 50, 53, -1);
    }

    /**
     * Regions beyond the allocated capacity are dropped silently. Screen 24, slot 1 allocates 4,
     * so a fifth row would get no region.
     */
    private static void addRegion(int x, int y, int w, int h, int keyCode, int type) {
        if (regionCount == regionCapacity || regionList == null) {
            return;
        }
        regionList[regionCount] = new HitRegion(x, y, w, h, keyCode, type);
        regionCount++;
    }

    /**
     * Sends a press with no matching release. It then clears the regions and the action state so
     * the same touch is handled only once.
     */
    private static void tapKey(int keyCode) {
        canvas.keyPressed(keyCode);
        resetRegions();
        actionState = -1;
    }

    /**
     * Called on every update while a key area is touched. The first call for a key presses it, and
     * later calls for the same key press nothing until release. A different key is pressed without
     * releasing the previous one.
     */
    static void onKeyEvent(int keyCode) {
        if (pressedKey != keyCode) {
            canvas.keyPressed(keyCode);
            lastKeyCode = keyCode;
            actionState = 2;
            pressedKey = keyCode;
        }
        // On release, the key passed in this call is the one released, the hold time is reset and
        // the touch is parked at -333. That way no area matches on the next update until a new
        // touch arrives.
        if (isPressed) {
            if (keyCode == specialKey) {
                GameCanvas.specialKeyPressed = true;
            } else {
                canvas.keyReleased(keyCode);
            }
            GameCanvas.keyHoldTime = 0;
            pressedKey = -100;
            actionState = -1;
            touchX = -333;
            touchY = -333;
        }
    }

    /**
     * Records the rectangle in hitRegions[index] before testing, even when the touch misses.
     * Bounds are inclusive, as in hitButton.
     */
    public static boolean isTouchedRegion(int index, int x, int y, int w, int h) {
        hitRegions[index][0] = x;
        hitRegions[index][1] = y;
        hitRegions[index][2] = w;
        hitRegions[index][3] = h;
        if (touchX >= x && touchX <= x + w && touchY >= y && touchY <= y + h) {
            return true;
        }
        return false;
    }

    /**
     * Same inclusive test as isTouchedRegion, but it records nothing.
     */
    public static boolean isTouched(int x, int y, int w, int h) {
        if (touchX >= x && touchX <= x + w && touchY >= y && touchY <= y + h) {
            return true;
        }
        return false;
    }

    /**
     * Returns the index of the first region that contains (x, y), or -1 when there is no list or
     * no match. Both the return value and the canvas fields it writes depend on the region order
     * set up by updateControls.
     */
    private static int handleTouchAt(int x, int y) {
        int hit = -1;
        if (regionList == null) {
            return hit;
        }
        for (int i = 0; i < regionCount; i++) {
            HitRegion region = regionList[i];
            int py = y;
            int px = x;
            HitRegion r = region;
            if (px >= r.x && px <= r.x + r.w && py >= r.y && py <= r.y + r.h) {
                hit = i;
                break;
            }
        }
        // A miss resets all per-touch state, so a dwell region has to be touched again from the
        // start.
        if (hit < 0) {
            suppressed = false;
            dwellCount = 6;
            actionState = -1;
        }
        if (hit >= 0) {
            // Press (0) and move (2) only update the canvas selection that belongs to the current
            // screen, so the highlight follows the finger. Release (1) updates it again and then
            // acts on the region's type. Any other state returns the index with no effect.
            switch (actionState) {
                case 0:
                    switch (canvas.currentScreen) {
                        case 3:
                        case 5:
                        case 6:
                        case 8:
                        case 11:
                        case 12:
                        case 128:
                        case 132:
                        case 269:
                        case 270:
                        case 271:
                        case 400:
                        case 1153:
                        case 1154:
                        case 4103:
                        case 6154:
                        case 6409:
                        case 6422:
                            // Menu screens route the index to primarySelect, or to secondarySelect
                            // while secondaryMode is on. The byte cast is lossless because at most
                            // 26 regions exist.
                            if (!canvas.secondaryMode) {
                                canvas.primarySelect = (byte) hit;
                                return hit;
                            }
                            canvas.secondarySelect = (byte) hit;
                            return hit;
                        case 17:
                            // Screen 17 writes the slot selection, plus pendingSlot for subIndex 0
                            // or activeSlot for subIndex 1. suppressed blocks all of it.
                            if (canvas.subIndex != -1 && !suppressed) {
                                canvas.slots[canvas.slotIndex].selected = (byte) hit;
                                if (canvas.subIndex == 0) {
                                    canvas.pendingSlot.value = (byte) hit;
                                }
                                if (canvas.subIndex == 1) {
                                    canvas.activeSlot.value = (byte) hit;
                                    return hit;
                                }
                            }
                            return hit;
                        case 24:
                            if (canvas.slotIndex == 1) {
                                canvas.slots[canvas.slotIndex].selected = (byte) hit;
                                return hit;
                            }
                            if (canvas.slotIndex == 2) {
                                // For slotIndex 2 the stored selection is shifted by
                                // GameCanvas.levelOffset. For example, hit 1 with an offset of 4
                                // stores 5.
                                canvas.slots[canvas.slotIndex].selected = (byte) (hit + GameCanvas.levelOffset);
                            }
                            return hit;
                        case 25:
                        case 35:
                        case 36:
                        case 40:
                        case 41:
                        case 49:
                            canvas.extraSelect = (byte) hit;
                            return hit;
                        case 42:
                            // Screen 42 leaves both switches and reaches the actionState reset at
                            // the end, so a press there goes no further.
                            break;
                        case 16427:
                            canvas.secondarySelect = (byte) hit;
                            return hit;
                        case 51098:
                        case 51099:
                            canvas.primarySelect = (byte) hit;
                            return hit;
                        case 51100:
                            // Same letter code as a release stores, but here only the highlighted
                            // letter changes.
                            GameCanvas.selectedLetter = hit + 65;
                            return hit;
                        default:
                            return hit;
                    }
                    break;
                case 1:
                    switch (canvas.currentScreen) {
                        case 3:
                        case 5:
                        case 6:
                        case 8:
                        case 11:
                        case 12:
                        case 128:
                        case 132:
                        case 269:
                        case 270:
                        case 271:
                        case 400:
                        case 1153:
                        case 1154:
                        case 4103:
                        case 6154:
                        case 6409:
                        case 6422:
                            if (!canvas.secondaryMode) {
                                canvas.primarySelect = (byte) hit;
                                break;
                            }
                            canvas.secondarySelect = (byte) hit;
                            break;
                        case 17:
                            if (canvas.subIndex != -1 && !suppressed) {
                                // Tracks the last index released on screen 17; nothing else here
                                // reads it.
                                if (lastSoftValue != (byte) hit) {
                                    lastSoftValue = (byte) hit;
                                }
                                canvas.slots[canvas.slotIndex].selected = (byte) hit;
                                if (canvas.subIndex == 0) {
                                    canvas.pendingSlot.value = (byte) hit;
                                }
                                if (canvas.subIndex == 1) {
                                    canvas.activeSlot.value = (byte) hit;
                                    break;
                                }
                            }
                            break;
                        case 24:
                            if (canvas.slotIndex == 1) {
                                canvas.slots[canvas.slotIndex].selected = (byte) hit;
                                break;
                            }
                            if (canvas.slotIndex == 2) {
                                canvas.slots[canvas.slotIndex].selected = (byte) (hit + GameCanvas.levelOffset);
                                break;
                            }
                            break;
                        case 25:
                        case 35:
                        case 36:
                        case 40:
                        case 41:
                        case 49:
                            canvas.extraSelect = (byte) hit;
                            break;
                        case 42:
                            // Screen 42 clears the state but still falls into the type handling
                            // below.
                            actionState = -1;
                            break;
                        case 16427:
                            canvas.secondarySelect = (byte) hit;
                            break;
                    }
                    // type 101 only fires its key once dwellCount has run out
                    if (regionList[hit].type == 101) {
                        suppressed = true;
                        // Until the gate opens, the region only sets suppressed and returns the
                        // index. When it fires, tapKey sends the key and clears the regions.
                        if (dwellCount <= 0) {
                            tapKey(regionList[hit].keyCode);
                            suppressed = false;
                            dwellCount = 6;
                        }
                        return hit;
                    }
                    if (regionList[hit].type == 102) {
                        // Type 102 sends nothing while canvas.mode is 1, whatever suppressed and
                        // subIndex hold. In any other mode it sends its key at once.
                        if (canvas.mode == 1) {
                            if (!suppressed && canvas.subIndex != 0) {
                                return hit;
                            }
                            return hit;
                        }
                        tapKey(regionList[hit].keyCode);
                        return hit;
                    }
                    // type 103 is a letter cell on the name entry grid
                    if (regionList[hit].type == 103) {
                        // The cell index plus 65 is the ASCII code, so cell 0 gives A and cell 25
                        // gives Z. The letter is stored with a time stamp and a pending flag for
                        // the canvas to read, and no key is sent.
                        GameCanvas.lastLetter = hit + 65;
                        GameCanvas.selectedLetter = hit + 65;
                        GameCanvas.letterTime = System.currentTimeMillis();
                        GameCanvas.letterPending = true;
                        break;
                    }
                    // Any other type, such as -1 from addSlot, sends its key immediately on
                    // release.
                    tapKey(regionList[hit].keyCode);
                    return hit;
                case 2:
                    switch (canvas.currentScreen) {
                        case 3:
                        case 5:
                        case 6:
                        case 8:
                        case 11:
                        case 12:
                        case 128:
                        case 132:
                        case 269:
                        case 270:
                        case 271:
                        case 400:
                        case 1153:
                        case 1154:
                        case 4103:
                        case 6154:
                        case 6409:
                        case 6422:
                            if (!canvas.secondaryMode) {
                                canvas.primarySelect = (byte) hit;
                                return hit;
                            }
                            canvas.secondarySelect = (byte) hit;
                            return hit;
                        case 17:
                            if (canvas.subIndex != -1 && !suppressed) {
                                canvas.slots[canvas.slotIndex].selected = (byte) hit;
                                // Only a move on screen 17 also records the index in subValues for
                                // the current subIndex.
                                canvas.subValues[canvas.subIndex] = hit;
                                if (canvas.subIndex == 0) {
                                    canvas.pendingSlot.value = (byte) hit;
                                }
                                if (canvas.subIndex == 1) {
                                    canvas.activeSlot.value = (byte) hit;
                                    return hit;
                                }
                            }
                            return hit;
                        case 24:
                            if (canvas.slotIndex == 1) {
                                canvas.slots[canvas.slotIndex].selected = (byte) hit;
                                return hit;
                            }
                            if (canvas.slotIndex == 2) {
                                canvas.slots[canvas.slotIndex].selected = (byte) (hit + GameCanvas.levelOffset);
                            }
                            return hit;
                        case 25:
                        case 35:
                        case 36:
                        case 40:
                        case 41:
                        case 49:
                            canvas.extraSelect = (byte) hit;
                            return hit;
                        case 42:
                            actionState = -1;
                            return hit;
                        case 16427:
                            canvas.secondarySelect = (byte) hit;
                            return hit;
                        default:
                            return hit;
                    }
                default:
                    return hit;
            }
            // Reached after a press on screen 42 or a release on a letter cell, which ends that
            // touch.
            actionState = -1;
        }
        return hit;
    }

    /**
     * Runs the whole touch pipeline for one update in this order: screen buttons, joystick and
     * slider buttons, the button loop, then the region rebuild and handleTouchAt. When a button
     * fires, the loop parks the touch far off screen, so the same release is not also seen by the
     * regions.
     */
    public final void updateControls() {
        TouchControls touch = this;
        switch (canvas.currentScreen) {
            case 17:
                // Sub-state 5 shows button 11, which sends key 42 (KEY_STAR), over the bottom
                // centre.
                if (canvas.subState == 5) {
                    enableButton(11, 97, 180, 126, 45, 100);
                    break;
                }
                break;
            case 24:
                // Slot 2 gets up and down buttons (keys 50 and 56) at x 128. Slots 1 and 3 get
                // none. Slots 5 and 6 get left and right buttons (keys 52 and 54). The remaining
                // listed slots use up and down buttons at x 139.
                if (canvas.slotIndex == 5 || canvas.slotIndex == 6 || canvas.slotIndex == 7
                        || canvas.slotIndex == 10 || canvas.slotIndex == 8 || canvas.slotIndex == 9
                        || canvas.slotIndex == 11 || canvas.slotIndex == 12 || canvas.slotIndex == 1
                        || canvas.slotIndex == 2 || canvas.slotIndex == 3) {
                    if (canvas.slotIndex == 2) {
                        enableButton(2, 128, 10, 50, 45, 100);
                        enableButton(8, 128, 207, 50, 45, 100);
                        break;
                    } else if (canvas.slotIndex == 3 || canvas.slotIndex == 1) {
                        break;
                    } else if (canvas.slotIndex == 5 || canvas.slotIndex == 6) {
                        enableButton(4, 100, 182, 60, 60, 100);
                        enableButton(6, 175, 182, 60, 60, 100);
                        break;
                    } else {
                        enableButton(2, 139, 10, 50, 45, 100);
                        enableButton(8, 139, 200, 50, 45, 100);
                        break;
                    }
                } else {
                    // Slots outside the list put keys 50 and 56 in the bottom-left and
                    // bottom-right corners.
                    enableButton(2, 1, 195, 50, 45, 100);
                    enableButton(8, 270, 195, 50, 45, 100);
                    break;
                }
            case 52:
                // A button covering the whole 320 by 320 screen makes any release on screen 52
                // send key 53.
                enableButton(5, 0, 0, 320, 320, 100);
                break;
            case 55:
                // Left, right and centre strips send keys 52, 54 and 53.
                enableButton(4, 50, 41, 45, 97, 100);
                enableButton(6, 222, 41, 45, 97, 100);
                enableButton(5, 97, 41, 125, 97, 100);
                break;
            case 1153:
                if (!canvas.panelOpen) {
                    // The keypad drives keys itself through onKeyEvent, so regions and buttons are
                    // cleared first. Buttons 12 and 13 can still be enabled again further down.
                    resetRegions();
                    disableAllButtons();
                    if (!menuRefresh) {
                        // The checks run top to bottom and stop at the first match. Each one
                        // records its pad rectangle in hitRegions 0 to 5, even on a miss.
                        if (isTouchedRegion(0, 0, 120, 42, 45)) {
                            topSelection = 49;
                            onKeyEvent(49);
                        } else if (isTouchedRegion(1, 42, 120, 42, 45)) {
                            topSelection = 50;
                            onKeyEvent(50);
                        } else if (isTouchedRegion(2, 82, 120, 67, 45)) {
                            topSelection = 51;
                            onKeyEvent(51);
                        } else if (isTouchedRegion(4, 42, 198, 42, 40)) {
                            topSelection = 56;
                            onKeyEvent(56);
                        } else if (isTouchedRegion(3, 4, 166, 42, 40)) {
                            topSelection = 52;
                            onKeyEvent(52);
                        } else if (isTouchedRegion(5, 82, 166, 67, 40)) {
                            topSelection = 54;
                            onKeyEvent(54);
                        } else {
                            // With no pad key touched, the last key sent is released and
                            // pressedKey reset, so lifting off or sliding off the pad ends a held
                            // key. A key held on a right button since the last frame stays held.
                            topSelection = -1;
                            if (pressedKey != bottomSelection) {
                                canvas.keyReleased(lastKeyCode);
                                pressedKey = -100;
                            }
                        }
                        Graphics graphics = canvas.graphics;
                        // Frame 0 is the unlit pad. The frame for the touched key is drawn over it
                        // at the same spot.
                        canvas.sprites[25].draw(graphics, 0, 15, 135, 0);
                        if (topSelection == 49) {
                            canvas.sprites[25].draw(graphics, 5, 15, 135, 0);
                        } else if (topSelection == 51) {
                            canvas.sprites[25].draw(graphics, 6, 15, 135, 0);
                        } else if (topSelection == 50) {
                            canvas.sprites[25].draw(graphics, 1, 15, 135, 0);
                        } else if (topSelection == 56) {
                            canvas.sprites[25].draw(graphics, 2, 15, 135, 0);
                        } else if (topSelection == 52) {
                            canvas.sprites[25].draw(graphics, 3, 15, 135, 0);
                        } else if (topSelection == 54) {
                            canvas.sprites[25].draw(graphics, 4, 15, 135, 0);
                        } else if (topSelection == 55) {
                            canvas.sprites[25].draw(graphics, 7, 15, 135, 0);
                        } else if (topSelection == 57) {
                            canvas.sprites[25].draw(graphics, 8, 15, 135, 0);
                        }
                        // The right column uses isTouched, so nothing is recorded. The strip from
                        // (100, 200) to (230, 240) sends specialKey and leaves bottomSelection
                        // unchanged.
                        if (isTouched(265, 93, 60, 48)) {
                            bottomSelection = 53;
                            onKeyEvent(53);
                        } else if (isTouched(227, 141, 60, 48)) {
                            bottomSelection = 35;
                            onKeyEvent(35);
                        } else if (isTouched(265, 189, 60, 48)) {
                            bottomSelection = 48;
                            onKeyEvent(48);
                        } else if (isTouched(265, 45, 60, 48)) {
                            bottomSelection = -7;
                            onKeyEvent(-7);
                        } else if (isTouched(100, 200, 130, 40)) {
                            onKeyEvent(specialKey);
                        } else {
                            bottomSelection = -1;
                        }
                        graphics = canvas.graphics;
                        // Draws the four right buttons unlit, then the lit frame for the
                        // selection.
                        canvas.sprites[25].draw(graphics, 21, 270, 50, 0);
                        canvas.sprites[25].draw(graphics, 13, 270, 98, 0);
                        canvas.sprites[25].draw(graphics, 9, 232, 146, 0);
                        canvas.sprites[25].draw(graphics, 9, 270, 194, 0);
                        if (bottomSelection == 57) {
                            canvas.sprites[25].draw(graphics, 19, 270, 98, 0);
                            break;
                        } else if (bottomSelection == 53) {
                            canvas.sprites[25].draw(graphics, 19, 270, 98, 0);
                            break;
                        } else if (bottomSelection == 35) {
                            canvas.sprites[25].draw(graphics, 15, 232, 146, 0);
                            break;
                        } else if (bottomSelection == 48) {
                            canvas.sprites[25].draw(graphics, 15, 270, 194, 0);
                            break;
                        } else {
                            if (bottomSelection == -7) {
                                canvas.sprites[25].draw(graphics, 22, 270, 50, 0);
                            }
                            break;
                        }
                    } else {
                        // First update after a panel closed: the keypad is neither read nor drawn.
                        menuRefresh = false;
                        break;
                    }
                }
                break;
        }
        if (showJoystick) {
            if (joystickMode) {
                // In joystick mode the area fires only on a release inside it. Because isPressed
                // is set, onKeyEvent presses and releases -6 in the same call.
                if (isTouched(5, 40, GameCanvas.joyWidth, GameCanvas.joyHeight) && isPressed) {
                    onKeyEvent(-6);
                }
            } else {
                // Otherwise button 12 covers the top-left corner and sends key -6 on release.
                enableButton(12, 0, 0, sliderWidth, sliderHeight, 100);
            }
        } else {
            disableButton(12);
        }
        if (showSlider) {
            if (canvas.currentScreen == 51100) {
                // On the letter screen the slider button takes the size of frame 12 of sprite 28.
                enableButton(13, 190, 54, canvas.sprites[28].frameWidth(12), canvas.sprites[28].frameHeight(12), 100);
            } else {
                // Right-aligned at sliderBaseX. For example, sliderBaseX 320 with width 55 places
                // the button at x 265.
                enableButton(13, sliderBaseX - sliderWidth, 0, sliderWidth, sliderHeight, 100);
            }
        } else {
            disableButton(13);
        }
        int x = touchX;
        int y = touchY;
        int tx = x;
        for (int i = 0; i < buttons.length; i++) {
            // A button fires only when it is enabled, touched and the action is a release. Buttons
            // enabled here carry hold 100, so they are pressed but not released.
            if (isButtonEnabled(i) && hitButton(i, tx, y) && actionState == 1) {
                int button = i;
                canvas.keyPressed(buttons[button][4]);
                if (buttons[button][6] != 100) {
                    canvas.keyReleased(buttons[button][4]);
                }
                actionState = -1;
                // After firing, every button is disabled and the touch moves to -3333. The
                // remaining buttons and all regions then miss for the rest of this update.
                disableAllButtons();
                actionState = -1;
                touchX = -3333;
                touchY = -3333;
            } else if (hitButton(i, tx, y) && isButtonEnabled(i)) {
                break;
            }
        }
        switch (canvas.currentScreen) {
            case 3:
            case 11:
            case 12:
            case 6154:
            case 6422:
                // On these screens, with the panel closed, any touch inside the full screen goes
                // to onKeyEvent as key 53. The full-screen rectangle is recorded in
                // hitRegions[13], and control then falls through.
                if (!canvas.panelOpen && isTouchedRegion(13, 0, 0, 320, 320)) {
                    onKeyEvent(53);
                }
                // falls through
            case 5:
            case 6:
            case 8:
            case 128:
            case 132:
            case 269:
            case 270:
            case 271:
            case 400:
            case 1153:
            case 1154:
            case 4103:
            case 6409:
                // With a panel open, the default five-row layout is used. In secondary mode,
                // panelState 0 or 1 gets two rows instead, and other states get no regions this
                // update.
                if (canvas.panelOpen) {
                    menuRefresh = true;
                    if (!canvas.secondaryMode) {
                        buildDefaultLayout();
                        handleTouchAt(touchX, touchY);
                        break;
                    } else {
                        switch (canvas.panelState) {
                            case 0:
                                allocateRegions(2);
                                addRegion(57, 94, 207, 32, 53, 101);
                                addRegion(57, 131, 207, 32, 53, 101);
                                handleTouchAt(touchX, touchY);
                                break;
                            case 1:
                                allocateRegions(2);
                                addRegion(57, 94, 207, 32, 53, 101);
                                addRegion(57, 131, 207, 32, 53, 101);
                                handleTouchAt(touchX, touchY);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                }
                break;
            case 17:
                // Seven slots: two rows of three at x 45, 118 and 191 and y 40 and 90, plus one at
                // (124, 182).
                allocateRegions(7);
                for (int row = 0; row < 2; row++) {
                    for (int col = 0; col < 3; col++) {
                        touch.addSlot(45 + col * 73, 40 + row * 50, 73, 50, 53);
                    }
                }
                touch.addSlot(124, 182, 73, 50, 53);
                handleTouchAt(touchX, touchY);
                break;
            case 24:
                switch (canvas.slotIndex) {
                    case 0:
                        // Slot 0 has one bottom region. Its key is 54 when the selected level's
                        // amount is above zero and 53 otherwise.
                        if (canvas.slots[canvas.slotIndex].levels[canvas.slots[canvas.slotIndex].selected].amount > 0) {
                            allocateRegions(1);
                            addRegion(50, 194, 220, 45, 54, 101);
                        } else {
                            allocateRegions(1);
                            addRegion(50, 194, 220, 45, 53, 101);
                        }
                        handleTouchAt(touchX, touchY);
                        break;
                    case 1:
                        allocateRegions(4);
                        // Rows 40 px apart starting at y 50, one per entry in slots[1].count. Any
                        // rows past the fourth are dropped by addRegion.
                        for (int i = 0; i < canvas.slots[1].count; i++) {
                            addRegion(57, 50 + i * 40, 207, 32, 53, 101);
                        }
                        handleTouchAt(touchX, touchY);
                        break;
                    case 2:
                        allocateRegions(4);
                        for (int i = 0; i < 4; i++) {
                            addRegion(57, 50 + i * 40, 207, 32, 53, 101);
                        }
                        handleTouchAt(touchX, touchY);
                        break;
                    default:
                        break;
                }
                break;
            case 25:
                allocateRegions(1);
                addRegion(90, 136, 140, 30, 53, 101);
                handleTouchAt(touchX, touchY);
                break;
            case 35:
                allocateRegions(2);
                addRegion(57, 138, 207, 32, 53, 101);
                addRegion(57, 175, 207, 32, 53, 101);
                handleTouchAt(touchX, touchY);
                break;
            case 36:
                allocateRegions(1);
                addRegion(57, 160, 207, 32, 53, 101);
                handleTouchAt(touchX, touchY);
                break;
            case 40:
                allocateRegions(2);
                addRegion(57, 104, 207, 32, 53, 101);
                addRegion(57, 142, 207, 32, 53, 101);
                handleTouchAt(touchX, touchY);
                break;
            case 41:
                allocateRegions(2);
                addRegion(57, 104, 207, 32, 53, 101);
                addRegion(57, 143, 207, 32, 53, 101);
                handleTouchAt(touchX, touchY);
                break;
            case 42:
                // Screen 42 gets its input through GameEvents in the callbacks, so here the state
                // is only cleared.
                actionState = -1;
                break;
            case 49:
                allocateRegions(2);
                addRegion(57, 114, 207, 32, 53, 101);
                addRegion(57, 153, 207, 32, 53, 101);
                handleTouchAt(touchX, touchY);
                break;
            case 16427:
                allocateRegions(2);
                addRegion(57, 105, 207, 35, 53, 101);
                addRegion(57, 150, 207, 35, 53, 101);
                handleTouchAt(touchX, touchY);
                break;
            case 51098:
            case 51099:
                buildDefaultLayout();
                handleTouchAt(touchX, touchY);
                break;
            case 51100:
                // staggered letter grid: rows alternate between 7 and 6 cells
                resetRegions();
                allocateRegions(26);
                // count and startX change before each row is laid out. Row 0 gets 7 cells from x 5
                // and row 1 gets 6 from x 25, and rows 2 and 3 repeat that, for 26 cells. Rows are
                // 35 px apart from y 100, and cells are 45 px apart.
                int count = 6;
                int startX = 25;
                for (int row = 0; row < 4; row++) {
                    if (row % 2 != 0) {
                        count--;
                        startX += 20;
                    } else {
                        count++;
                        startX -= 20;
                    }
                    for (int col = 0; col < count; col++) {
                        addRegion(startX + col * 45, 100 + row * 35, 40, 30, 53, 103);
                    }
                }
                handleTouchAt(touchX, touchY);
                break;
        }
    }

    /**
     * Five rows 207 by 33 at x 57 and y 20, 60, 100, 140 and 180. Each has type 101 and sends key
     * 53 once the dwell gate opens.
     */
    private void buildDefaultLayout() {
        allocateRegions(5);
        for (int i = 0; i < 5; i++) {
            addRegion(57, 20 + i * 40, 207, 33, 53, 101);
        }
    }
}
