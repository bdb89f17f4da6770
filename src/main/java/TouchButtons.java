/*
 * Turns touch input into key events and menu selections for the game canvas. pressAt, dragAt and
 * tapAt store the latest touch point and a state code in static fields, and updateButtons later
 * reads them. updateButtons works in stages: it sets up the current screen's on-screen buttons and
 * controls, fires the first matching button, then rebuilds the screen's TouchRegion list and hands
 * the stored point to findRegion. findRegion either updates selection fields on the canvas or
 * sends the region's key. Once a touch is used, the code sets state to -1 and moves the stored
 * point off-screen, so the same touch does not act again on later frames.
 */
import javax.microedition.lcdui.Graphics;

/**
 * All data is static and shared through the canvas reference, so every caller works on one touch
 * state whatever instance they hold.
 */
final class TouchButtons {


    /**
     * Every method dereferences this, so the constructor must run before any touch call or
     * updateButtons.
     */
    private static GameCanvas canvas;
    /**
     * Touch state code: 2 after pressAt, 1 after dragAt, 0 after tapAt, and -1 once the touch has
     * been used or missed. Only state 1 fires buttons and region keys; states 0 and 2 only change
     * selections.
     */
    public static int state    = -1;
    /**
     * The starting value -9999 lies outside every rectangle tested here, so nothing registers a
     * hit before the first touch. After use, the point is moved to -333 or -3333 for the same
     * reason.
     */
    public static int touchX   = -9999;
    public static int touchY   = -9999;
    /**
     * Countdown for delayed (type 101) regions: findRegion sends their key only once this is zero
     * or less. Within this class it is only ever set back to 6.
     */
    public static int idrp     = 6;
    /**
     * True only after dragAt. handleKey uses it to decide whether to release the key it holds.
     */
    private static boolean dragging  = false;
    public static boolean clicked   = false;
    public static boolean moved  = false;
    /**
     * Set while a delayed region is waiting for idrp to run out. While it is set, screen 17
     * selection changes are skipped. It clears when the touch misses every region or the key
     * fires.
     */
    public static boolean idf    = false;
    /**
     * Key last pressed through handleKey. The screen 1153 fallback releases it when no left
     * control is under the touch.
     */
    private static int lePressedKey;
    /**
     * Key that handleKey currently holds down, or -100 for none. Comparing against it stops a key
     * from being pressed again on every frame while the touch stays on one control.
     */
    private static int LEclickedWindow = -100;
    public static boolean sideMenuOpened    = false;
    public static boolean panelEnabled  = false;
    /**
     * Right edge used to place button 13. For example, 400 with buttonsWidth 55 puts the button at
     * x 345.
     */
    public static int sliderXoffset;
    public static int buttonsWidth     = 55;
    public static int buttonsHeight    = 45;
    /**
     * Set whenever a listed screen is transitioning. On screen 1153, the first frame after the
     * transition clears it and skips the controls, so one frame passes with no control handling.
     */
    private static boolean idn  = false;
    /**
     * Key of the left and right control under the touch on screen 1153, or -1 for none. These
     * values pick the highlight sprite frames.
     */
    private static int DRLastSelectedLe = -1;
    private static int DRLastSelectedRi = -1;
    /**
     * While the side menu is open, this switches from a button-12 soft key to a hit test on the
     * bar rectangle.
     */
    public static boolean wMGClicked   = false;
    /**
     * Region index last seen under a state 1 touch on screen 17. The first such touch only records
     * it. A later change of region restarts GameCanvas.animFrame.
     */
    private static int LErecW  = -1;
    /**
     * Pseudo key code sent through handleKey for the confirm area. On release it sets
     * GameCanvas.confirmPending instead of calling keyReleased.
     */
    private static int confirmKeyCode = 500;
    /**
     * One x, y, width, height rectangle per slot, written by setRegionHit and zeroed by
     * clearRegion. Slots 0 to 5 hold the screen 1153 left controls, and slot 13 holds a
     * full-screen area.
     */
    private static int[][] recs = {
            { -1, -1, -1, -1 },
            { -1, -1, -1, -1 },
            { -1, -1, -1, -1 },
            { -1, -1, -1, -1 },
            { -1, -1, -1, -1 },
            { -1, -1, -1, -1 },
            { -1, -1, -1, -1 },
            { -1, -1, -1, -1 },
            { -1, -1, -1, -1 },
            { -1, -1, -1, -1 },
            { -1, -1, -1, -1 },
            { -1, -1, -1, -1 },
            { -1, -1, -1, -1 },
            { -1, -1, -1, -1 }
    };
    /**
     * Column 5 above zero marks a row active, and column 4 is the code sent to canvas.keyPressed.
     * Column 6 is set to 100 by setButton, and the hit loop calls keyReleased only when it is not
     * 100. Lower rows are tested first.
     */
    private static int[][] buttons = {
            // x,  y,   width, height, keyCode, isActive, flag
            { -1,  -1,  -1,    -1,     48,      0,       0   },  // 0-9
            { -1,  -1,  -1,    -1,     49,      0,       0   },
            { -1,  -1,  -1,    -1,     50,      0,       0   },
            { -1,  -1,  -1,    -1,     51,      0,       0   },
            { -1,  -1,  -1,    -1,     52,      0,       0   },
            { -1,  -1,  -1,    -1,     53,      0,       0   },
            { -1,  -1,  -1,    -1,     54,      0,       0   },
            { -1,  -1,  -1,    -1,     55,      0,       0   },
            { -1,  -1,  -1,    -1,     56,      0,       0   },
            { -1,  -1,  -1,    -1,     57,      0,       0   },
            { -1,  -1,  -1,    -1,     35,      0,       0   },  // #
            { -1,  -1,  -1,    -1,     42,      0,       0   },  // *
            { -1,  -1,  -1,    -1,     -6,      0,       0   },  // soft key 1
            { -1,  -1,  -1,    -1,     -7,      0,       0   }   // soft key 2
    };
    /**
     * Regions for the current screen, rebuilt by updateButtons. THoldCounter counts the filled
     * entries and TouchRange is the capacity.
     */
    private static TouchRegion[] Touch   = null;
    private static int TouchRange   = 0;
    /**
     * Starts at -1, and allocRegions and clearRegions both set it to 0. Because findRegion's loop
     * runs only while q is below this count, a -1 matches nothing.
     */
    private static int THoldCounter   = -1;

    /**
     * Stores the canvas in the static field, so the most recently constructed instance decides
     * which canvas every static method uses.
     */
    public TouchButtons(GameCanvas canvas) {
        TouchButtons.canvas = canvas;
    }

    /**
     * Records a press with state 2, which later only moves selections. On screen 42 the point goes
     * straight to GameLogic, and the region stages there just reset state to -1.
     */
    static void pressAt(int x, int y) {
        dragging = false;
        clicked = false;
        moved = true;
        touchX = x;
        touchY = y;
        state = 2;
        if (canvas.screenId == 42) {
            GameLogic.onTouchDown(touchX, touchY);
        }
    }

    /**
     * Sets state 1, the only state that fires buttons and region keys. It also sets dragging, so
     * the next handleKey call releases its held key.
     */
    static void dragAt(int x, int y) {
        dragging = true;
        moved = false;
        clicked = false;
        touchX = x;
        touchY = y;
        state = 1;
        if (canvas.screenId == 42) {
            GameLogic.onTouchDrag(touchX, touchY);
        }
    }

    /**
     * Sets state 0: findRegion will only update selections for this touch, never send a key.
     */
    static void tapAt(int x, int y) {
        clicked = true;
        dragging = false;
        moved = false;
        touchX = x;
        touchY = y;
        state = 0;
        if (canvas.screenId == 42) {
            GameLogic.onTouchTap(touchX, touchY);
        }
    }

    /**
     * A row counts as active only while column 5 is positive, which setButton sets and resetButton
     * clears.
     */
    private static boolean isButtonActive(int buttonId) {
        if (buttons[buttonId][5] > 0)
            return true;

        return false;
    }

    /**
     * Clears only the active and flag columns. The old rectangle stays, but the hit loop ignores
     * it because it also requires the row to be active.
     */
    public static void resetButton(int buttonId) {
        buttons[buttonId][5] = 0;
        buttons[buttonId][6] = 0;
    }

    public static void clearRegion(int regionId) {
        recs[regionId][0] = 0;
        recs[regionId][1] = 0;
        recs[regionId][2] = 0;
        recs[regionId][3] = 0;
    }

    /**
     * Always marks the row active with flag 100. A button set here therefore gets keyPressed but
     * no keyReleased from the hit loop.
     */
    private static void setButton(int buttonId, int x, int y, int width, int height, int alpha) {
        buttons[buttonId][0] = x;
        buttons[buttonId][1] = y;
        buttons[buttonId][2] = width;
        buttons[buttonId][3] = height;
        buttons[buttonId][5] = 1;
        buttons[buttonId][6] = 100;
    }

    /**
     * Both edges are inclusive, so a width of 125 at x 138 covers x 138 through 263, which is 126
     * pixels.
     */
    private static boolean hitButton(int buttonId, int x, int y) {
        if (x >= buttons[buttonId][0] &&
                x <= buttons[buttonId][0] + buttons[buttonId][2] &&
                y >= buttons[buttonId][1] &&
                y <= buttons[buttonId][1] + buttons[buttonId][3])
            return true;
        else
            return false;
    }

    public static void resetButtons() {
        for (int i = 0; i < buttons.length; i++) {
            resetButton(i);
        }
    }

    /**
     * Replaces any earlier list, so the regions from the previous frame or screen are dropped.
     * addRegion must follow this call.
     */
    private static void allocRegions(int count) {
        Touch = new TouchRegion[count];
        TouchRange = count;
        THoldCounter = 0;
    }

    /**
     * With Touch null, addRegion ignores calls until the next allocRegions, and findRegion returns
     * -1 without touching state.
     */
    public static void clearRegions() {
        Touch = null;
        THoldCounter = 0;
    }

    /**
     * Calls beyond the capacity are silently dropped, so entries past the allocated count never
     * exist.
     */
    private static void addRegion(int x, int y, int width, int height, int keyCode, int touchType) {
        if (THoldCounter == TouchRange || Touch == null)
            return;

        Touch[THoldCounter] = new TouchRegion(x, y, width, height, keyCode, touchType);
        THoldCounter++;
    }

    /**
     * Sends the key with no release, then drops the region list and sets state to -1. Nothing else
     * can match on this frame.
     */
    private static void pressKey(int keyCode) {
        canvas.keyPressed(keyCode);
        clearRegions();
        state = -1;
    }

    /**
     * Works in two steps. First, a key that differs from the held one is pressed once and
     * remembered. Then, if dragAt has set dragging, the key is released (or the confirm flag is
     * set), holdTimer is zeroed, and the touch point moves off-screen. For example, pressAt on a
     * control presses key 49 once, later frames on the same control do nothing, and after dragAt
     * the next call releases 49.
     */
    static void handleKey(int keyCode) {
        if (LEclickedWindow != keyCode) {
            canvas.keyPressed(keyCode);
            lePressedKey = keyCode;
            state = 2;
            LEclickedWindow = keyCode;
        }
        if (dragging) {
            if (keyCode == confirmKeyCode) {
                GameCanvas.confirmPending = true;
            } else {
                canvas.keyReleased(keyCode);
            }
            GameCanvas.holdTimer = 0;
            LEclickedWindow = -100;
            state = -1;
            touchX = -333;
            touchY = -333;
        }
    }

    /**
     * Records the bounds in recs[regionId] as a side effect, then tests the stored touch point
     * with inclusive edges, like hitRect.
     */
    public static boolean setRegionHit(int regionId, int x, int y, int width, int height) {
        // Устанавливаем границы активной области
        recs[regionId][0] = x;
        recs[regionId][1] = y;
        recs[regionId][2] = width;
        recs[regionId][3] = height;

        // Если свайп/тач попал в эту область
        if (touchX >= x && touchX <= x + width && touchY >= y && touchY <= y + height) {
            return true;
        }

        return false;
    }

    /**
     * Same inclusive test as setRegionHit but records nothing. It uses the stored static touch
     * point, not arguments.
     */
    public static boolean hitRect(int x, int y, int width, int height) {
        // Если свайп/тач попал в эту область
        if (touchX >= x && touchX <= x + width && touchY >= y && touchY <= y + height) {
            return true;
        }

        return false;
    }

    /**
     * The parameters shadow the static point. Regions are scanned in list order and the first
     * match wins, so with inclusive edges a shared border goes to the lower index. For example, on
     * screen 17, x 120 lies on both columns 80 to 120 and 120 to 160, and picks region 0. A miss
     * resets idf, idrp and state. It returns the matched index, or -1, which updateButtons does
     * not use.
     */
    private static int findRegion(int touchX, int touchY) {
        int i = -1;
        if (Touch != null) {
            for (int q = 0; q < THoldCounter; q++) {
                if (touchX >= Touch[q].x &&
                        touchX <= Touch[q].x + Touch[q].width &&
                        touchY >= Touch[q].y &&
                        touchY <= Touch[q].y + Touch[q].height) {
                    i = q;
                    break;
                }
            }
            if (i < 0) {
                idf = false;
                idrp = 6;
                state = -1;
            }
            if (i >= 0) {
                // A tap only moves the selection for the current screen. No key is sent.
                if (state == 0) { // TOUCH_TAP

                    switch (canvas.screenId) {
                        case 24:
                            {
                                if (canvas.slotIndex == 1) {
                                    canvas.slots[canvas.slotIndex].selection = (byte)(i);
                                } else if (canvas.slotIndex == 2) {
                                    // In slot 2 the region index is shifted by slotOffset, so
                                    // region 1 with an offset of 3 selects entry 4.
                                    canvas.slots[canvas.slotIndex].selection = (byte)(i + GameCanvas.slotOffset);
                                }
                            }
                            break;
                        case 17:
                            {
                                // Skipped while subMode is -1 or a delayed press is pending.
                                // subMode 0 and 1 also copy the index into slotA or slotB.
                                if (canvas.subMode != -1 && !idf) {
                                    if (canvas.slots[canvas.slotIndex].selection != (byte)(i))
                                        GameCanvas.animFrame = 0;
                                    canvas.slots[canvas.slotIndex].selection = (byte)(i);
                                    if (canvas.subMode == 0) canvas.slotA.value = (byte)(i);
                                    if (canvas.subMode == 1) canvas.slotB.value = (byte)(i);
                                }
                            }break;
                        case 3:
                        case 12:
                        case 5:
                        case 11:
                        case 6:
                        case 8:
                        case 400:
                        case 6422:
                        case 4103:
                        case 6154:
                        case 1153:
                        case 1154:
                        case 269:
                        case 270:
                        case 271:
                        case 128:
                        case 132:
                        case 6409:
                            // altMode decides whether the index goes to selectB instead of
                            // selectA.
                            if (!canvas.altMode)
                                canvas.selectA = (byte)(i);
                            else
                                canvas.selectB = (byte)(i);
                            break;
                        case 35:
                        case 36:
                        case 25:
                        case 40:
                        case 41:
                        case 49:
                            canvas.selectC = (byte)(i);
                            break;
                        case 42:
                            state = -1;
                            break;
                        case 16427:
                            canvas.selectB = (byte)(i);
                            break;
                        case 51098:
                        case 51099:
                            canvas.selectA = (byte)(i);
                            break;
                        case 51100:
                            // 65 is ASCII 'A', so the 26 keyboard regions map to 'A' through 'Z'.
                            GameCanvas.pendingChar = 65 + i;
                            break;
                    }
                } else if (state == 1) { // TOUCH_DRAG

                    // A drag updates the selection the same way, and then the matched region's
                    // type decides which key, if any, is sent.
                    switch (canvas.screenId) {
                        case 24:
                            {
                                if (canvas.slotIndex == 1) {
                                    canvas.slots[canvas.slotIndex].selection = (byte)(i);
                                } else if (canvas.slotIndex == 2) {
                                    canvas.slots[canvas.slotIndex].selection = (byte)(i + GameCanvas.slotOffset);
                                }
                            }break;
                        case 17:
                            {
                                if (canvas.subMode != -1 && !idf) {
                                    // This break leaves the switch, so the first drag on screen 17
                                    // only records the region. The type handler below still runs.
                                    if (LErecW < 0) {
                                        LErecW = (byte)(i);
                                        break;
                                    }
                                    if (LErecW != (byte)(i)) {
                                        LErecW = (byte)(i);
                                        GameCanvas.animFrame = 0;
                                    }

                                    canvas.slots[canvas.slotIndex].selection = (byte)(i);
                                    if (canvas.subMode == 0) canvas.slotA.value = (byte)(i);
                                    if (canvas.subMode == 1) canvas.slotB.value = (byte)(i);
                                }
                            }break;

                        case 3:
                        case 12:
                        case 5:
                        case 11:
                        case 6:
                        case 8:
                        case 400:
                        case 6422:
                        case 4103:
                        case 6154:
                        case 1153:
                        case 1154:
                        case 269:
                        case 270:
                        case 271:
                        case 128:
                        case 132:
                        case 6409:
                            {
                                if (!canvas.altMode)
                                    canvas.selectA = (byte)(i);
                                else
                                    canvas.selectB = (byte)(i);
                            }break;
                        case 16427: {
                                canvas.selectB = (byte)(i);
                            }break;
                        case 35:
                        case 36:
                        case 25:
                        case 40:
                        case 41:
                        case 49:
                        {
                            canvas.selectC = (byte)(i);
                        }break;
                        case 42:
                            {
                                state = -1;
                            }break;
                    }



                    // TOUCH TYPES HANDLER
                    if (Touch[i].type == 101) {            // delayed press
                        // A delayed press marks itself pending and fires only once idrp has run
                        // out. After firing it clears pending and resets the countdown to 6.
                        idf = true;
                        if (idrp <= 0) {
                            pressKey(Touch[i].key);
                            idf = false;
                            idrp = 6;
                        }
                    } else if (Touch[i].type == 102) {    // make press
                        // When canvas.pressState is 1 no key is sent. In any other case the key is
                        // pressed at once.
                        if (canvas.pressState == 1) {
                            if (!idf && canvas.subMode != 0) {
                            }
                        } else
                            pressKey(Touch[i].key);
                    } else if (Touch[i].type == 103) {    // selector
                        // The selector type records the letter and the time and flags a pending
                        // tap instead of pressing a key. It sets state to -1 but keeps the region
                        // list.
                        GameCanvas.lastChar = 65 + i;
                        GameCanvas.pendingChar = 65 + i;
                        GameCanvas.lastTapTime = System.currentTimeMillis();
                        GameCanvas.tapPending = true;
                        state = -1;
                    } else {
                        // Any other region type presses its key at once.
                        pressKey(Touch[i].key);
                    }
                } else if (state == 2) { // TOUCH_PRESS
                    // A press only moves the selection. Unlike a tap, on screen 17 it does not
                    // restart animFrame.
                    switch (canvas.screenId) {
                        case 24:
                            {
                                if (canvas.slotIndex == 1) {
                                    canvas.slots[canvas.slotIndex].selection = (byte)(i);
                                } else if (canvas.slotIndex == 2) {
                                    canvas.slots[canvas.slotIndex].selection = (byte)(i + GameCanvas.slotOffset);
                                }
                            }break;
                        case 17:
                            {

                                if (canvas.subMode != -1 && !idf) {
                                    canvas.slots[canvas.slotIndex].selection = (byte)(i);
                                    if (canvas.subMode == 0) canvas.slotA.value = (byte)(i);
                                    if (canvas.subMode == 1) canvas.slotB.value = (byte)(i);
                                }
                            }break;

                        case 3:
                        case 12:
                        case 5:
                        case 11:
                        case 6:
                        case 8:
                        case 400:
                        case 6422:
                        case 4103:
                        case 6154:
                        case 1153:
                        case 1154:
                        case 269:
                        case 270:
                        case 271:
                        case 128:
                        case 132:
                        case 6409:
                            {
                                if (!canvas.altMode)
                                    canvas.selectA = (byte)(i);
                                else
                                    canvas.selectB = (byte)(i);
                            }break;
                        case 16427:
                            {
                                canvas.selectB = (byte)(i);
                            }break;
                        case 35:
                        case 36:
                        case 25:
                        case 40:
                        case 41:
                        case 49:
                        {
                            canvas.selectC = (byte)(i);
                        }break;
                        case 42:
                            {
                                state = -1;
                            }break;
                    }
                }
            }

        }
        return i;
    }

    /**
     * Runs in four stages: screen buttons and controls, soft-key buttons 12 and 13, the button hit
     * loop, then the region list and findRegion. When a button fires, it sets state to -1 and
     * moves the touch off-screen, so the region stage sees no hit.
     */
    public final void updateButtons() {
        switch (canvas.screenId) {
            case 17: {
                // Button 11 sends '*' (key 42). Here it sits at x 138 and y 149, covering 125 by
                // 35.
                if (canvas.phase == 5)
                    setButton(11, 51 + 87, 105 + 44, 125, 35, 100);

            } break;
            case 52: {
                // One button spanning 0 to 400 on both axes sends key 53 for a drag anywhere.
                setButton(5, 0, 0, 400, 400, 100);
            } break;
            case 24: {
                // Slots 1 and 3 get no arrows. Slots 5 and 6 get left and right buttons (keys 52
                // and 54), starting at x -18 and so partly off-screen. Slots 2 and 7 to 12 get top
                // and bottom buttons (keys 50 and 56). Any other slot, including 0 and 4, gets
                // buttons 2 and 8 in the lower corners.
                if (canvas.slotIndex == 5 || canvas.slotIndex == 6
                        || canvas.slotIndex == 7 || canvas.slotIndex == 10
                        || canvas.slotIndex == 8|| canvas.slotIndex == 9
                        || canvas.slotIndex == 11 || canvas.slotIndex == 12
                        || canvas.slotIndex == 1 || canvas.slotIndex == 2
                        || canvas.slotIndex == 3
                ) {
                    if (canvas.slotIndex == 2) {
                        setButton(2, 175, 8, 50, 50, 100);
                        setButton(8, 175, 158, 50, 50, 100);
                    }else if (canvas.slotIndex == 3 || canvas.slotIndex == 1) {
                        // no arrow buttons here
                    }else if (canvas.slotIndex == 5 || canvas.slotIndex == 6) {
                        setButton(4, -18, 64, 60, 60, 100);
                        setButton(6, 350 + 5, 64, 60, 60, 100);
                    }else {
                        setButton(2, 175, 8, 50, 50, 100);
                        setButton(8, 175, 158, 50, 50, 100);
                    }
                } else {
                    setButton(2, 1, 144, 50, 50, 100);
                    setButton(8, 350, 144, 50, 50, 100);
                }
            } break;
            case 55: {
                // Left button 4, right button 6 and a wide middle button 5, all 95 high.
                setButton(4, 47 + 18, 50, 50, 95, 100);
                setButton(6, 264 + 18, 50, 50, 95, 100);
                setButton(5, 99 + 18, 50, 165, 95, 100);
            }break;
            case 1153: {
                // Regions and buttons are cleared on every frame here, so only these controls
                // react to the touch. Left controls are tested in slot order 0, 1, 2, 4, 3, 5, and
                // the first hit wins.
                if (!canvas.transitioning) {
                    clearRegions();
                    resetButtons();

                    if (!idn) {
                        // LEFT CONTROLS
                        if (setRegionHit(0, 5, 64 + 4, 40, 40)) {
                            handleKey(49);
                            DRLastSelectedLe = 49;
                        } else if (setRegionHit(1, 46, 64 + 4, 40, 40)) {
                            handleKey(50);
                            DRLastSelectedLe = 50;
                        } else if (setRegionHit(2, 87, 64 + 4, 50, 40)) {
                            handleKey(51);
                            DRLastSelectedLe = 51;
                        } else if (setRegionHit(4, 46, 150, 40, 40)) {
                            handleKey(56);
                            DRLastSelectedLe = 56;
                        } else if (setRegionHit(3, 5, 105 + 4, 40, 40)) {
                            handleKey(52);
                            DRLastSelectedLe = 52;
                        } else if (setRegionHit(5, 87, 105 + 4, 50, 40)) {
                            handleKey(54);
                            DRLastSelectedLe = 54;
                        } else {
                            // With no left control hit, the last left key is released every frame,
                            // and the held marker is cleared so a new hit presses again. A key held
                            // on a right control since the last frame is left to the right side.
                            DRLastSelectedLe = -1;
                            if (LEclickedWindow != DRLastSelectedRi) {
                                canvas.keyReleased(lePressedKey);
                                LEclickedWindow = -100;
                            }
                        }
                        Graphics graphics = canvas.graphics;
                        // Frame 0 is the left pad at rest, and a highlight frame is drawn over it
                        // for the key in DRLastSelectedLe.
                        canvas.sprites[25].draw(graphics, 0, 10, 75, 0);
                        if (DRLastSelectedLe == 49) {
                            canvas.sprites[25].draw(graphics, 5, 10, 75, 0);
                        } else if (DRLastSelectedLe == 51) {
                            canvas.sprites[25].draw(graphics, 6, 10, 75, 0);
                        } else if (DRLastSelectedLe == 50) {
                            canvas.sprites[25].draw(graphics, 1, 10, 75, 0);
                        } else if (DRLastSelectedLe == 56) {
                            canvas.sprites[25].draw(graphics, 2, 10, 75, 0);
                        } else if (DRLastSelectedLe == 52) {
                            canvas.sprites[25].draw(graphics, 3, 10, 75, 0);
                        } else if (DRLastSelectedLe == 54) {
                            canvas.sprites[25].draw(graphics, 4, 10, 75, 0);
                        } else if (DRLastSelectedLe == 55) {
                            canvas.sprites[25].draw(graphics, 7, 10, 75, 0);
                        } else if (DRLastSelectedLe == 57) {
                            canvas.sprites[25].draw(graphics, 8, 10, 75, 0);
                        }

                        // RIGHT CONTROLS

                        if (hitRect(225 + 85, 86 + 17, 40, 40)) {
                            handleKey(53);
                            DRLastSelectedRi = 53;
                        } else if (hitRect(180 + 85, 86 + 42, 40, 40)) {
                            handleKey(57);
                            DRLastSelectedRi = 57;
                        } else if (hitRect(265 + 90, 86 + 42, 40, 40)) {
                            handleKey(35);
                            DRLastSelectedRi = 35;
                        } else if (hitRect(225 + 85, 86 + 67, 40, 40)) {
                            handleKey(48);
                            DRLastSelectedRi = 48;
                        } else if (hitRect(257 + 3 + 90, -11 + 71, 40, 40)) {
                            handleKey(-7);
                            DRLastSelectedRi = -7;
                        } else if (hitRect(50 + 85, 86 + 64, 120, 40)) {
                            handleKey(confirmKeyCode);
                        } else {
                            DRLastSelectedRi = -1;
                        }

                        Graphics g = canvas.graphics;
                        // Draws the right-hand sprites at rest, then one highlight chosen by
                        // DRLastSelectedRi.
                        canvas.sprites[25].draw(g, 21, 347 + 3, -6 + 9 + 57, 0);

                        canvas.sprites[25].draw(g, 12, 165 + 100, 86 + 42, 0);
                        canvas.sprites[25].draw(g, 13, 180 + 130, 86 + 17, 0);
                        canvas.sprites[25].draw(g, 10, 265 + 90, 86 + 42, 0);
                        canvas.sprites[25].draw(g, 9, 225 + 85, 86 + 67, 0);
                        if (DRLastSelectedRi == 57) canvas.sprites[25].draw(g, 18, 165 + 100, 86 + 42, 0);
                        else if (DRLastSelectedRi == 53) canvas.sprites[25].draw(g, 19, 180 + 130, 86 + 17, 0);
                        else if (DRLastSelectedRi == 35) canvas.sprites[25].draw(g, 16, 265 + 90, 86 + 42, 0);
                        else if (DRLastSelectedRi == 48) canvas.sprites[25].draw(g, 15, 225 + 85, 86 + 67, 0);
                        else if (DRLastSelectedRi == -7) canvas.sprites[25].draw(g, 22, 374 - 24, -6 + 9 + 57, 0);
                    } else {
                        // Runs on the first frame after a transition: it clears idn and skips the
                        // controls for that one frame.
                        idn = false;
                    }
                }
            } break;
            default:
                break;
        }


        // With the side menu open, either a drag inside the bar rectangle sends the left soft key,
        // or button 12 is set in the top-left corner. With the menu closed, button 12 is switched
        // off.
        if (sideMenuOpened) {
            if (wMGClicked) {
                // Check if panel area is hit
                if (hitRect(0, 32 + 10, GameCanvas.barWidth, GameCanvas.barHeight)) {
                    if (dragging) {
                        handleKey(-6); // left soft key
                    }
                }
            } else {
                setButton(12, 0, 0, buttonsWidth, buttonsHeight, 100);
            }
        } else {
            resetButton(12);
        }

        // Button 13 sends the right soft key. On screen 51100 it takes the size of sprite 28 frame
        // 12 at x 250. Elsewhere it ends at sliderXoffset.
        if (panelEnabled) {
            if (canvas.screenId == 51100) {
                setButton(13, 250, 35,
                        canvas.sprites[28].frameWidth(12),
                        canvas.sprites[28].frameHeight(12),
                        100);
            } else {
                setButton(13, sliderXoffset - buttonsWidth, 0, buttonsWidth, buttonsHeight, 100);
            }
        } else {
            resetButton(13);
        }

        // The point is copied because the loop may move touchX and touchY off-screen while later
        // rows are still being tested.
        int hitX = touchX;
        int hitY = touchY;
        // Only a drag fires a button. The firing then deactivates every row, so no later row can
        // fire too. If an active button is hit without state 1, the scan stops there.
        for (int i = 0; i < buttons.length; i++) {
            if (isButtonActive(i) && hitButton(i, hitX, hitY) && state == 1) {
                canvas.keyPressed(buttons[i][4]);
                if (buttons[i][6] != 100) {
                    canvas.keyReleased(buttons[i][4]);
                }
                state = -1;
                resetButtons();
                state = -1;
                touchX = -3333;
                touchY = -3333;
            } else if (hitButton(i, hitX, hitY) && isButtonActive(i)) {
                break;
            }
        }



        switch (canvas.screenId) {
            case 3:
            case 11:
            case 12:
            case 6154:
            case 6422:
                // These screens treat a drag anywhere on the 400 by 400 area as key 53 when not
                // transitioning, then fall through to the transition handling.
                if (!canvas.transitioning && setRegionHit(13, 0, 0, 400, 400)) {
                    handleKey(53);
                }
                // fall through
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
            case 6409: {
                // Without altMode, a transition uses the five default rows. The return ends
                // updateButtons here.
                if (canvas.transitioning && !canvas.altMode) {
                    idn = true;
                    buildDefaultRegions();
                    findRegion(touchX, touchY);
                    return;
                }
                // With altMode, subState 0 and 1 build the same two rows. Any other subState adds
                // no regions on this frame.
                if (canvas.transitioning && canvas.altMode) {
                    idn = true;
                    if (canvas.subState == 0) {
                        allocRegions(2);
                        addRegion(85 + 15, 76 + 4, 200, 32, 53, 101);
                        addRegion(85 + 15, 108 + 4, 200, 32, 53, 101);
                        findRegion(touchX, touchY);
                    } else if (canvas.subState == 1) {
                        allocRegions(2);
                        addRegion(85 + 15, 76 + 4, 200, 32, 53, 101);
                        addRegion(85 + 15, 108 + 4, 200, 32, 53, 101);
                        findRegion(touchX, touchY);
                    }
                }
                } break;
            case 51100:
            {
                // Builds four staggered keyboard rows. The first row has 7 keys from x 30, the
                // second 6 from x 50, then 7 and 6 again, each row 32 lower starting at y 65. The
                // 26 keys fill the 26 allocated slots, one per letter.
                clearRegions();
                allocRegions(26);
                int yi = 3 + 62;
                int xi = 50;
                int cc = 5 + 1;
                for (int u = 0; u < 4; u++) {
                    if ((u % 2) != 0) {
                        cc--;
                        xi += 20;
                    } else {
                        cc++;
                        xi -= 20;
                    }
                    for (int j = 0; j < cc; j++) {
                        addRegion(xi + 50 * j, yi + 32 * u, 40, 30, 53, 103);
                    }
                }
                findRegion(touchX, touchY);
            }break;
            case 51098:
            case 51099:
            {
                // These screens reuse the five default rows, and a tap or press selects into
                // selectA.
                buildDefaultRegions();
                findRegion(touchX, touchY);
            }break;
            case 16427:
            {
                // Two delayed-press rows, 34 high, one directly under the other, both sending key
                // 53.
                allocRegions(2);
                addRegion(120, 92, 160, 34, 53, 101);
                addRegion(120, 92 + 34, 160, 34, 53, 101);
                findRegion(touchX, touchY);
            }break;
            case 40:
            {

                // Two rows of 190 by 32 from y 90, for selectC, both delayed key 53.
                allocRegions(2);
                addRegion(85 + 20, 90, 190, 32, 53, 101);
                addRegion(85 + 20, 90 + 32, 190, 32, 53, 101);
                findRegion(touchX, touchY);
            }break;
            case 35:
            {
                // Two rows at y 115 and 147, both delayed key 53.
                allocRegions(2);
                addRegion(85 + 15, 76 + 39, 200, 32, 53, 101);
                addRegion(85 + 15, 108 + 39, 200, 32, 53, 101);
                findRegion(touchX, touchY);
            }break;
            case 36:
            {
                // A single delayed row at y 165. Its index is always 0, so selectC becomes 0.
                allocRegions(1);
                addRegion(85 + 35, 76 + 39 + 50, 160, 34, 53, 101);
                findRegion(touchX, touchY);
            }break;
            case 25:
            {
                // A single row at y 136, 140 wide.
                allocRegions(1);
                addRegion(85 + 45, 33 + 4 + 39 + 60, 140, 30, 53, 101);
                findRegion(touchX, touchY);
            }break;
            case 41:
            {
                // Two rows at y 85 and 117, 180 wide.
                allocRegions(2);
                addRegion(85 + 25, 76 + 9, 180, 32, 53, 101);
                addRegion(85 + 25, 108 + 9, 180, 32, 53, 101);
                findRegion(touchX, touchY);
            }break;
            case 49:
            {
                // Two rows at y 104 and 136, 160 wide.
                allocRegions(2);
                addRegion(85 + 35, 33 + 4 + 39 + 28, 160, 32, 53, 101);
                addRegion(85 + 35, 33 + 4 + 39 + 60, 160, 32, 53, 101);
                findRegion(touchX, touchY);
            }break;
            case 42:
                {
                    // Screen 42 takes touches through GameLogic directly, so here the touch is
                    // only marked used.
                    state = -1;
                }break;

            case 24:
            {
                // Slot 0 has one wide region. Its key is 54 when the selected item has a count
                // above zero, and 53 otherwise.
                if (canvas.slotIndex == 0) {
                    allocRegions(1);
                    if (canvas.slots[canvas.slotIndex].items[canvas.slots[canvas.slotIndex].selection].count > 0)
                        addRegion(85 - 25, 33 + 42 + 75, 280, 55, 54, 101);
                    else
                        addRegion(85 - 25, 33 + 42 + 75, 280, 55, 53, 101);
                    findRegion(touchX, touchY);
                } else if (canvas.slotIndex == 1) {
                    // One row per item, 35 high, with room for 4. addRegion drops any items after
                    // the fourth.
                    allocRegions(4);
                    for (int i = 0; i < canvas.slots[1].itemCount; i++) {
                        addRegion(111, 45 + 35*i, 178, 35, 53, 101);
                    }
                    findRegion(touchX, touchY);
                } else if (canvas.slotIndex == 2) {
                    // Three rows 34 high. findRegion adds slotOffset to the matched index.
                    allocRegions(3);
                    for (int i = 0; i < 3; i++) {
                        addRegion(118, 45 + 34*i, 165, 34, 53, 101);
                    }
                    findRegion(touchX, touchY);
                }
            }break;
            case 17:
            {
                // Six columns 40 wide from x 80 to 320 and 113 high. Adjacent columns share one
                // border pixel, which goes to the left column.
                allocRegions(6);
                for (int i = 0; i < 6; i++) {
                    addRegion(85 - 5 + i*40, 33 + 2, 40, 113, 53, 101);
                }
                findRegion(touchX, touchY);
            }break;
        }
    }

    /**
     * Five rows at x 100, 200 wide, starting at y 10, 45, 80, 115 and 150. Each sends key 53 as a
     * delayed press.
     */
    private void buildDefaultRegions() {
        allocRegions(5);
        for (int i = 0; i < 5; i++) {
            addRegion(85 + 15, 10 + 35 * i, 200, 32, 53, 101);
        }
    }

}
