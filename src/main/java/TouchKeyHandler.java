/*
 * Translates pointer input into the key presses and selection changes that GameCanvas already
 * handles for keypad play. Press, drag and release handlers store the latest pointer position and
 * a touchMode, rotating coordinates first when BattleState.flipped is set. Each frame,
 * updateTouchInput registers the on-screen buttons for the current game.screen and fires the key
 * of any pressed button. It then builds that screen's list of touch regions and hands the pointer
 * to findRegionAt. Depending on touchMode and the region's action code, findRegionAt moves a menu
 * cursor or selection, records a tapped letter, or sends a key to game. All state is static and
 * shared between the handlers and the per-frame pass.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Turns pointer events into MIDP key presses for GameCanvas. All state is static and shared. Each
 * frame, updateTouchInput rebuilds buttons and regions for game.screen and tests the last pointer
 * position against them.
 */
final class TouchKeyHandler
{

    /**
     * Shared by every static method; it is set only by the constructor, so an instance must exist
     * before the first pointer event, since each handler reads game.screen.
     */
    private static BattleState game;
// Touch state
    public static int touchMode = -1;
    /**
     * Starts far off-screen so no button or region matches before the first touch; later resets
     * use other off-screen values for the same purpose.
     */
    public static int pointerX = -9999;
    public static int pointerY = -9999;
    /**
     * Hold countdown for regions with action 101; findRegionAt fires their key only when it is at
     * or below zero and puts it back to 6 afterwards or when the pointer misses every region.
     */
    public static int holdCounter = 6;
    /**
     * True only between a press and the next drag or release; it makes handleKey finish a full tap
     * and gates the swipe slider.
     */
    private static boolean freshPress = false;
    /**
     * Set only by onPointerRelease, while freshPress is set only by onPointerPress.
     */
    public static boolean pointerReleased = false;
    /**
     * Set only by drags; press and release clear it.
     */
    public static boolean pointerMoving = false;
    /**
     * Set while a region with action 101 is being pressed; on screen 17 it stops release, press
     * and drag from changing the pick.
     */
    public static boolean holdPending = false;
    /**
     * Last key sent by handleKey, released on screen 1153 when the pointer leaves every direction
     * rect.
     */
    private static int lastKeyCode;
    /**
     * Key that handleKey last pressed; a repeat call with the same code skips keyPressed. -100
     * marks no key held.
     */
    private static int lastHeldKey = -100;
    /**
     * When set, updateTouchInput gives the left panel either a swipe slider or button 12 in the
     * top-left corner.
     */
    public static boolean leftPanelVisible = false;
    public static boolean rightPanelVisible = false;
    /**
     * Right edge of the right panel; button 13 spans panelWidth pixels to its left.
     */
    public static int panelRightX;
    public static int panelWidth = 55;
    public static int panelHeight = 45;
    private static boolean inGameMenu = false;    // in-game menu is active
    /**
     * Direction key picked on screen 1153 this frame, or -1; it chooses which highlight frame of
     * sprite 25 is drawn.
     */
    private static int selectedLeftKey = -1;
    /**
     * Action key picked on screen 1153, or -1; it keeps its value from earlier frames until
     * another button or a miss changes it.
     */
    private static int selectedRightKey = -1;
    /**
     * Chooses between the slider test and a fixed corner button for the left panel.
     */
    public static boolean swipeEnabled = false;
    private static int lastSelectedSlot = -1;
    /**
     * Set by press, drag and handleKey; release leaves it unchanged.
     */
    public static boolean inputReceived = false;
    private static int menuKeyCode = 500;    // key code that requests the menu
// 14 hit-test rects: {x, y, w, h} each
    private static int[][] hitRects = {
        {-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1},
        {-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1},
        {-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1},
        {-1, -1, -1, -1}, {-1, -1, -1, -1}
    };
// 14 button entries: {x, y, w, h, keyCode, active, state}
    private static int[][] buttonTable = {
        {-1, -1, -1, -1, Canvas.KEY_NUM0, 0, 0}, {-1, -1, -1, -1, Canvas.KEY_NUM1, 0, 0}, {-1, -1, -1, -1, Canvas.KEY_NUM2, 0, 0}, {-1, -1, -1, -1, Canvas.KEY_NUM3, 0, 0},
        {-1, -1, -1, -1, Canvas.KEY_NUM4, 0, 0}, {-1, -1, -1, -1, Canvas.KEY_NUM5, 0, 0}, {-1, -1, -1, -1, Canvas.KEY_NUM6, 0, 0}, {-1, -1, -1, -1, Canvas.KEY_NUM7, 0, 0},
        {-1, -1, -1, -1, Canvas.KEY_NUM8, 0, 0}, {-1, -1, -1, -1, Canvas.KEY_NUM9, 0, 0}, {-1, -1, -1, -1, Canvas.KEY_POUND, 0, 0}, {-1, -1, -1, -1, Canvas.KEY_STAR, 0, 0},
        {-1, -1, -1, -1, -6, 0, 0}, {-1, -1, -1, -1, -7, 0, 0}
    };
// Touch region array (dynamic)
    private static TouchRegion[] regions = null;
    /**
     * Size of the current regions array; storeRegion drops any region beyond it.
     */
    private static int regionCapacity = 0;
    /**
     * Number of regions filled so far; findRegionAt scans only indices below it.
     */
    private static int regionCount = -1;


    /**
     * Stores the game in a static field, so the last constructed instance serves every handler.
     */
    public TouchKeyHandler(BattleState canvas)
    {
        game = canvas;
    }
    
    // ─── Pointer events ──────────────────────────────────────

    static void onPointerDrag(int x, int y)
    {
        // Drag keeps the pointer live with touchMode 2, which lets findRegionAt move highlights
        // without firing keys.
        inputReceived = true;
        if (BattleState.flipped)
        {
            int tmp = y;
            // Rotates the touch a quarter turn for the flipped layout: the new x is the old y and
            // the new y is 239 minus the old x, so a touch at (10, 50) becomes (50, 229).
            y = 240 - (x + 1);
            x = tmp;
        }
        // Clearing freshPress here means a press that turns into a drag no longer counts as a tap
        // in handleKey.
        freshPress = false;
        pointerReleased = false;
        pointerMoving = true;
        pointerX = x;
        pointerY = y;
        touchMode = 2;
        // Screen 42 passes raw touch tracking to TouchFeedback; updateTouchInput and findRegionAt
        // set touchMode to -1 there, so no keys fire from regions on that screen.
        if (game.screen == 42)
        {
            TouchFeedback.drag(pointerX, pointerY);
        }
    }

    /**
     * Starts a touch with touchMode 1, the only mode in which the button loop and region actions
     * fire keys; the position rotates the same way as a drag.
     */
    static void onPointerPress(int x, int y)
    {
        inputReceived = true;
        if (BattleState.flipped)
        {
            int tmp = y;
            y = 240 - (x + 1);
            x = tmp;
        }
        // Only this handler sets freshPress, which handleKey uses to turn a held key into a
        // complete press and release.
        freshPress = true;
        pointerMoving = false;
        pointerReleased = false;
        pointerX = x;
        pointerY = y;
        touchMode = 1;
        if (game.screen == 42)
        {
            TouchFeedback.press(pointerX, pointerY);
        }
    }

    /**
     * Release keeps the final position with touchMode 0, so findRegionAt can still settle a
     * highlight on the region under the lifted finger.
     */
    static void onPointerRelease(int x, int y)
    {
        if (BattleState.flipped)
        {
            int tmp = y;
            y = 240 - (x + 1);
            x = tmp;
        }
        pointerReleased = true;
        freshPress = false;
        pointerMoving = false;
        pointerX = x;
        pointerY = y;
        touchMode = 0;
        if (game.screen == 42)
        {
            TouchFeedback.release(pointerX, pointerY);
        }
    }
    
    // ─── Button table operations ─────────────────────────────

    private static boolean isButtonActive(int index)
    {
        // An entry is live only while its column 5 is positive; setButton writes 1 and resetButton
        // writes 0.
        if (buttonTable[index][5] > 0) return true;
        return false;
    }

    /**
     * Clears the active flag and state but keeps the rectangle and key code, so a later setButton
     * can reuse the slot.
     */
    public static void resetButton(int index)
    {
        buttonTable[index][5] = 0;
        buttonTable[index][6] = 0;
    }

    /**
     * Zeros the stored rectangle; with the inclusive edge test a zero rectangle still matches the
     * single point (0, 0).
     */
    public static void clearHitRect(int index)
    {
        hitRects[index][0] = 0;
        hitRects[index][1] = 0;
        hitRects[index][2] = 0;
        hitRects[index][3] = 0;
    }

    /**
     * Writes the rectangle and marks the entry active with state 100; the button loop skips
     * keyReleased for that state, so such a button sends only keyPressed.
     */
    private static void setButton(int index, int x, int y, int w, int h, int mode)
    {
        buttonTable[index][0] = x;
        buttonTable[index][1] = y;
        buttonTable[index][2] = w;
        buttonTable[index][3] = h;
        buttonTable[index][5] = 1;
        buttonTable[index][6] = 100;
    }

    /**
     * Edges are inclusive, so a button of width 50 at x 1 matches x values 1 through 51, which is
     * 51 pixels.
     */
    private static boolean isPointInButton(int index, int x, int y)
    {
        if (x >= buttonTable[index][0] && x <= buttonTable[index][0] + buttonTable[index][2])
        {
            if (y >= buttonTable[index][1] && y <= buttonTable[index][1] + buttonTable[index][3])
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Run after any button fires, so one press triggers at most one button per frame.
     */
    public static void resetAllButtons()
    {
        for (int i = 0; i < buttonTable.length; i++)
        {
            resetButton(i);
        }
    }

    // ─── Region array operations ─────────────────────────────

    private static void allocRegions(int capacity)
    {
        // Replaces any earlier list and restarts the count at zero; every screen layout calls it
        // before its storeRegion calls.
        regions = new TouchRegion[capacity];
        regionCapacity = capacity;
        regionCount = 0;
    }

    /**
     * With regions null, storeRegion does nothing and findRegionAt finds no hit until allocRegions
     * runs again.
     */
    public static void clearRegions()
    {
        regions = null;
        regionCount = 0;
    }

    /**
     * Stores a region with action -1, so a tap on it goes to the default single key press in
     * findRegionAt.
     */
    private void addRegion(int x, int y, int w, int h, int keyCode)
    {
        storeRegion(x, y, w, h, keyCode, -1);
    }

    /**
     * Once the array is full, or after clearRegions, extra regions are dropped without error; the
     * first stored region has priority in the hit test.
     */
    private static void storeRegion(int x, int y, int w, int h, int keyCode, int action)
    {
        if (regionCount == regionCapacity || regions == null) return;
        // Region order matters because findRegionAt returns the index, and callers use that index
        // as a menu row, cursor or letter offset.
        regions[regionCount] = new TouchRegion(x, y, w, h, keyCode, action);
        regionCount++;
    }
    
    // ─── Key simulation ──────────────────────────────────────

    private static void fireKeyAndClear(int keyCode)
    {
        // Clearing the regions means the tap cannot match again this frame, and touchMode -1 makes
        // the next pass ignore the old pointer until a new event arrives.
        game.keyPressed(keyCode);
        clearRegions();
        touchMode = -1;
    }

    /**
     * Sends a simulated key, pressing it once however often it is called while the same key is
     * held, and completing the tap when the touch is a fresh press.
     */
    static void handleKey(int keyCode)
    {
        inputReceived = true;
        // Comparing with lastHeldKey lets this be called every frame while a finger rests on a
        // button without sending repeated keyPressed calls.
        if (lastHeldKey != keyCode)
        {
            game.keyPressed(keyCode);
            lastKeyCode = keyCode;
            touchMode = 2;
            lastHeldKey = keyCode;
        }
        // freshPress is set only by onPointerPress, so a fresh press makes this a full tap: press
        // above, then release, then the state reset below.
        if (freshPress)
        {
            // The menu code is never forwarded as a release; it only raises
            // BattleState.menuRequested.
            if (keyCode == menuKeyCode)
            {
                BattleState.menuRequested = true;
            }
            else
            {
                game.keyReleased(keyCode);
            }
            // The reset clears the pending key and the held key, so the next touch presses again.
            BattleState.pendingKey = 0;
            lastHeldKey = -100;
            touchMode = -1;
            // Moving the pointer to negative coordinates keeps later tests this frame and in
            // following frames from matching any rectangle whose origin is at zero or above.
            pointerX = -333;
            pointerY = -333;
        }
    }
    
    // ─── Hit-test registry ───────────────────────────────────

    public static boolean updateHitRect(int index, int x, int y, int w, int h)
    {
        // Records the rectangle in the registry slot and reports whether the current pointer lies
        // inside it, edges included; screen 1153 uses this for its direction pad.
        hitRects[index][0] = x;
        hitRects[index][1] = y;
        hitRects[index][2] = w;
        hitRects[index][3] = h;
        if (pointerX >= x && pointerX <= x + w)
        {
            if (pointerY >= y && pointerY <= y + h) return true;
        }
        return false;
    }

    /**
     * Same inclusive test as updateHitRect but records nothing, e.g. the rectangle (262, 107, 50,
     * 36) matches pointer x 262 to 312 and y 107 to 143.
     */
    public static boolean isPointerIn(int x, int y, int w, int h)
    {
        if (pointerX >= x && pointerX <= x + w)
        {
            if (pointerY >= y && pointerY <= y + h) return true;
        }
        return false;
    }
    
    // ─── Main hit-test / dispatch ────────────────────────────

    private static int findRegionAt(int px, int py)
    {
        // Returns the index of the first region containing the pointer, or -1; it also acts on the
        // hit according to touchMode and game.screen, and returns -1 when no region list exists.
        int found = -1;
        if (regions != null)
        {
            // Loop over regions looking for pointer hit
            for (int i = 0; i < regionCount; i++)
            {
                TouchRegion r = regions[i];
                if (px >= r.x && px <= r.x + r.width)
                {
                    if (py >= r.y && py <= r.y + r.height)
                    {
                        found = i;
                        break;
                    }
                }
            }
            // If no hit found, release all touch state
            if (found < 0)
            {
                // A miss cancels any hold in progress and drops the touch, so dragging off a 101
                // region stops its countdown.
                holdPending = false;
                holdCounter = 6;
                touchMode = -1;
            }
            if (found >= 0)
            {
                switch (touchMode)
                {
                    case 0:     // Release
                    {
                        // On release, the region under the finger becomes the highlight on each
                        // listed screen; no key is sent.
                        switch (game.screen)
                        {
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
                            {
                                // While a confirmation is pending, the same region index goes to
                                // game.choice rather than game.menuSel.
                                if (!game.confirmPending)
                                {
                                    game.menuSel = found;
                                }
                                else
                                {
                                    game.choice = found;
                                }
                            }
                            break;
                            case 17:
                            {
                                // holdPending is set while a 101 region is held; while it is
                                // set, the screen 17 selection does not move.
                                if (game.pickSide != -1 && !holdPending)
                                {
                                    // On screen 17 the region index doubles as the kind value of
                                    // the side being picked, pickSide 0 for the player and 1 for
                                    // the opponent.
                                    game.menus[game.menuId].cursor = found;
                                    if (game.pickSide == 0)
                                    {
                                        game.player.kind = (byte) found;
                                    }
                                    if (game.pickSide == 1)
                                    {
                                        game.opponent.kind = (byte) found;
                                    }
                                }
                            }
                            break;
                            case 24:
                            {
                                if (game.menuId == 1)
                                {
                                    game.menus[game.menuId].cursor = found;
                                }
                                else if (game.menuId == 2)
                                {
                                    // In menu 2 the rows are relative to the scrolled top, so with
                                    // top 3 a touch on row 1 puts the cursor on item 4.
                                    game.menus[game.menuId].cursor = found + game.menus[game.menuId].top;
                                }
                            }
                            break;
                            case 25:
                            case 35:
                            case 36:
                            case 40:
                            case 41:
                            case 49:
                            {
                                game.selection = found;
                            }
                            break;
                            case 42:
                            {
                                touchMode = -1;
                            }
                            break;
                            case 51098:
                            case 51099:
                            {
                                game.menuSel = found;
                            }
                            break;
                            case 51100:
                            {
                                // Letter regions map to found plus 65, so region 3 yields 68.
                                BattleState.tappedLetter = found + 65;
                            }
                            break;
                            case 16427:
                            {
                                game.choice = found;
                            }
                            break;
                        }
                    }
                    break;
                    case 1:     // Press / tap
                    {
                        // A press first moves the same highlight as a release would, then runs the
                        // region's action below.
                        switch (game.screen)
                        {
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
                            {
                                if (!game.confirmPending)
                                {
                                    game.menuSel = found;
                                }
                                else
                                {
                                    game.choice = found;
                                }
                            }
                            break;
                            case 17:
                            {
                                if (game.pickSide != -1 && !holdPending)
                                {
                                    // lastSelectedSlot records the last slot pressed on screen 17.
                                    if (lastSelectedSlot != found)
                                    {
                                        lastSelectedSlot = found;
                                    }
                                    game.menus[game.menuId].cursor = found;
                                    if (game.pickSide == 0)
                                    {
                                        game.player.kind = (byte) found;
                                    }
                                    if (game.pickSide == 1)
                                    {
                                        game.opponent.kind = (byte) found;
                                    }
                                }
                            }
                            break;
                            case 24:
                            {
                                if (game.menuId == 1)
                                {
                                    game.menus[game.menuId].cursor = found;
                                }
                                else if (game.menuId == 2)
                                {
                                    game.menus[game.menuId].cursor = found + game.menus[game.menuId].top;
                                }
                            }
                            break;
                            case 25:
                            case 35:
                            case 36:
                            case 40:
                            case 41:
                            case 49:
                            {
                                game.selection = found;
                            }
                            break;
                            case 16427:
                            {
                                game.choice = found;
                            }
                            break;
                            case 42:
                            {
                                touchMode = -1;
                            }
                            break;
                            default:
                            {
                            }
                            break;
                        }
                        // ── After-highlight action dispatch ────────────────
                        if (regions[found].action == 101)
                        {
                            // Key-repeat action: highlight, then fire key on hold expiry
                            holdPending = true;
                            if (holdCounter <= 0)
                            {
                                fireKeyAndClear(regions[found].keyCode);
                                holdPending = false;
                                holdCounter = 6;
                            }
                            // This break leaves the touchMode switch, so the default key press
                            // below does not run for held regions.
                            break;
                        }
                        if (regions[found].action == 102)
                        {
                            // One-shot: fires unless phase is 1
                            if (game.pressState == 1)
                            {
                                break;
                            }
                            fireKeyAndClear(regions[found].keyCode);
                            break;
                        }
                        if (regions[found].action == 103)
                        {
                            // Slot-tap: record selection index
                            BattleState.lastSelected = found + 65;
                            BattleState.tappedLetter = found + 65;
                            BattleState.lastTapTime = System.currentTimeMillis();
                            BattleState.letterTapped = true;
                            touchMode = -1;
                            break;
                        }
                        // Default: fire key once
                        fireKeyAndClear(regions[found].keyCode);
                    }
                    break;
                    case 2:     // Drag
                    {
                        // A drag only moves highlights so the user can slide across rows; nothing
                        // here fires a key.
                        switch (game.screen)
                        {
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
                            {
                                if (!game.confirmPending)
                                {
                                    game.menuSel = found;
                                }
                                else
                                {
                                    game.choice = found;
                                }
                            }
                            break;
                            case 17:
                            {
                                if (game.pickSide != -1 && !holdPending)
                                {
                                    // While the cursor sits on slot 4, the placeholder in the
                                    // screen 17 grid, dragging leaves the cursor and game.selected
                                    // alone but still updates the kind.
                                    if (game.menus[game.menuId].cursor != 4)
                                    {
                                        game.menus[game.menuId].cursor = found;
                                        game.selected[game.pickSide] = found;
                                    }
                                    if (game.pickSide == 0)
                                    {
                                        game.player.kind = (byte) found;
                                    }
                                    if (game.pickSide == 1)
                                    {
                                        game.opponent.kind = (byte) found;
                                    }
                                }
                            }
                            break;
                            case 24:
                            {
                                if (game.menuId == 1)
                                {
                                    game.menus[game.menuId].cursor = found;
                                }
                                else if (game.menuId == 2)
                                {
                                    game.menus[game.menuId].cursor = found + game.menus[game.menuId].top;
                                }
                            }
                            break;
                            case 16427:
                            {
                                game.choice = found;
                            }
                            break;
                            case 25:
                            case 35:
                            case 36:
                            case 40:
                            case 41:
                            case 49:
                            {
                                game.selection = found;
                            }
                            break;
                            case 42:
                            {
                                touchMode = -1;
                                break;
                            }
                            default:
                            {
                            }
                            break;
                        }

                    }
                    break;
                    default:
                    {
                    }
                    break;
                }
            }
        }
        return found;
    }
    
    // ─── Screen layout builder ───────────────────────────────

    public final void updateTouchInput()
    {
        // Screen-specific button registration
        switch (game.screen)
        {
            // Screen 17 adds button 11, which sends KEY_STAR, only in sub-state 5.
            case 17:
            {
                if (game.subState == 5)
                {
                    setButton(11, 97, 180, 126, 45, 100);
                }
            }
            break;
            case 24:
            {
                // Menus 0, 4 and any menuId above 12 get side buttons 4 and 6 at the bottom
                // corners; menu 2 gets them stacked in the middle; menus 5 and 6 get larger ones;
                // menus 7 to 12 get buttons 2 and 8 at the top and bottom; menus 1 and 3 get none.
                if (game.menuId != 5 && game.menuId != 6 && game.menuId != 7
                        && game.menuId != 10 && game.menuId != 8
                        && game.menuId != 9 && game.menuId != 11
                        && game.menuId != 12 && game.menuId != 1
                        && game.menuId != 2 && game.menuId != 3)
                {
                    setButton(4, 1, 195, 50, 45, 100);
                    setButton(6, 270, 195, 50, 45, 100);
                }
                else if (game.menuId == 2)
                {
                    setButton(4, 128, 10, 50, 45, 100);
                    setButton(6, 128, 207, 50, 45, 100);
                }
                else if (game.menuId == 5 || game.menuId == 6)
                {
                    setButton(4, 100, 180, 60, 60, 100);
                    setButton(6, 175, 180, 60, 60, 100);
                }
                else if (game.menuId != 1 && game.menuId != 3)
                {
                    setButton(2, 139, 10, 50, 45, 100);
                    setButton(8, 139, 200, 50, 45, 100);
                }
            }
            break;
            case 52:
            {
                // Full-screen button
                setButton(5, 0, 0, 320, 320, 100);
            }
            break;
            case 55:
            {
                // Buttons 4 and 6 flank the centre button 5, sending KEY_NUM4, KEY_NUM6 and
                // KEY_NUM5.
                setButton(4, 50, 41, 45, 97, 100);
                setButton(6, 222, 41, 45, 97, 100);
                setButton(5, 97, 41, 125, 97, 100);
            }
            break;
            case 1153:
            {
                // Screen 1153 draws an on-screen pad and tests it directly each frame instead of
                // using regions, while the in-game menu is closed.
                if (!game.menuOpen)
                {
                    // Reset regions and buttons before hit-testing
                    clearRegions();
                    resetAllButtons();
                    // inGameMenu is set while the menu is open, so the first frame after it closes
                    // skips the pad and only clears the flag.
                    if (!inGameMenu)
                    {
                        // Rectangles are tried in order and the first match wins; at x 42 both
                        // slot 0 and slot 1 match, so KEY_NUM1 is chosen.
                        if (updateHitRect(0, 0, 115, 42, 45))
                        {
                            selectedLeftKey = Canvas.KEY_NUM1;
                            handleKey(Canvas.KEY_NUM1);
                        }
                        else if (updateHitRect(1, 42, 115, 42, 45))
                        {
                            selectedLeftKey = Canvas.KEY_NUM2;
                            handleKey(Canvas.KEY_NUM2);
                        }
                        else if (updateHitRect(2, 82, 115, 52, 45))
                        {
                            selectedLeftKey = Canvas.KEY_NUM3;
                            handleKey(Canvas.KEY_NUM3);
                        }
                        else if (updateHitRect(4, 42, 189, 42, 40))
                        {
                            selectedLeftKey = Canvas.KEY_NUM8;
                            handleKey(Canvas.KEY_NUM8);
                        }
                        else if (updateHitRect(3, 2, 161, 42, 40))
                        {
                            selectedLeftKey = Canvas.KEY_NUM4;
                            handleKey(Canvas.KEY_NUM4);
                        }
                        else if (updateHitRect(5, 82, 161, 52, 40))
                        {
                            selectedLeftKey = Canvas.KEY_NUM6;
                            handleKey(Canvas.KEY_NUM6);
                        }
                        else
                        {
                            // Leaving every direction rectangle releases the last key handleKey
                            // sent, which stops a held direction.
                            selectedLeftKey = -1;
                            game.keyReleased(lastKeyCode);
                        }
                        // Draw left-side key sprite and highlight
                        Graphics graphics = game.graphics;
                        // Frame 0 of sprite 25 is the base pad; a highlight frame for the chosen
                        // direction is drawn over it at the same position.
                        game.sprites[25].draw(graphics, 0, 15, 135, 0);
                        if (selectedLeftKey == Canvas.KEY_NUM1)
                        {
                            game.sprites[25].draw(graphics, 5, 15, 135, 0);
                        }
                        else if (selectedLeftKey == Canvas.KEY_NUM3)
                        {
                            game.sprites[25].draw(graphics, 6, 15, 135, 0);
                        }
                        else if (selectedLeftKey == Canvas.KEY_NUM2)
                        {
                            game.sprites[25].draw(graphics, 1, 15, 135, 0);
                        }
                        else if (selectedLeftKey == Canvas.KEY_NUM8)
                        {
                            game.sprites[25].draw(graphics, 2, 15, 135, 0);
                        }
                        else if (selectedLeftKey == Canvas.KEY_NUM4)
                        {
                            game.sprites[25].draw(graphics, 3, 15, 135, 0);
                        }
                        else if (selectedLeftKey == Canvas.KEY_NUM6)
                        {
                            game.sprites[25].draw(graphics, 4, 15, 135, 0);
                        }
                        else if (selectedLeftKey == Canvas.KEY_NUM7)
                        {
                            game.sprites[25].draw(graphics, 7, 15, 135, 0);
                        }
                        else if (selectedLeftKey == Canvas.KEY_NUM9)
                        {
                            game.sprites[25].draw(graphics, 8, 15, 135, 0);
                        }
                        // ── Right-side action buttons ──────
                        if (isPointerIn(262, 107, 50, 36))
                        {
                            selectedRightKey = Canvas.KEY_NUM5;
                            handleKey(Canvas.KEY_NUM5);
                        }
                        else if (isPointerIn(226, 153, 50, 36))
                        {
                            selectedRightKey = Canvas.KEY_POUND;
                            handleKey(Canvas.KEY_POUND);
                        }
                        else if (isPointerIn(262, 199, 50, 36))
                        {
                            selectedRightKey = Canvas.KEY_NUM0;
                            handleKey(Canvas.KEY_NUM0);
                        }
                        else if (isPointerIn(262, 51, 50, 36))
                        {
                            selectedRightKey = -7;
                            handleKey(-7);
                        }
                        else if (isPointerIn(120, 205, 60, 35))
                        {
                            // This rectangle sends the menu code, which handleKey turns into a
                            // menu request on a fresh press.
                            handleKey(menuKeyCode);
                        }
                        else
                        {
                            selectedRightKey = -1;
                        }
                        // Draw right-side button sprites
                        game.sprites[25].draw(graphics, 19, 265, 54, 0);
                        game.sprites[25].draw(graphics, 12, 265, 110, 0);
                        game.sprites[25].draw(graphics, 9, 229, 156, 0);
                        game.sprites[25].draw(graphics, 9, 265, 202, 0);
                        // Highlight pressed button
                        if (selectedRightKey == Canvas.KEY_NUM9)
                        {
                            game.sprites[25].draw(graphics, 17, 265, 110, 0);
                        }
                        else if (selectedRightKey == Canvas.KEY_NUM5)
                        {
                            game.sprites[25].draw(graphics, 17, 265, 110, 0);
                        }
                        else if (selectedRightKey == Canvas.KEY_POUND)
                        {
                            game.sprites[25].draw(graphics, 13, 229, 156, 0);
                        }
                        else if (selectedRightKey == Canvas.KEY_NUM0)
                        {
                            game.sprites[25].draw(graphics, 13, 265, 202, 0);
                        }
                        else if (selectedRightKey == -7)
                        {
                            game.sprites[25].draw(graphics, 20, 265, 54, 0);
                        }
                    }
                    else
                    {
                        inGameMenu = false;
                    }
                }
            }
            break;
        }

        // Swipe menu buttons
        if (leftPanelVisible)
        {
            // With swipe enabled, a fresh press inside the slider area sends key -6 through
            // handleKey rather than registering button 12.
            if (swipeEnabled)
            {
                if (isPointerIn(5, 40, BattleState.sliderWidth, BattleState.sliderHeight) && freshPress)
                {
                    handleKey(-6);
                }
            }
            else
            {
                setButton(12, 0, 0, panelWidth, panelHeight, 100);
            }
        }
        else
        {
            // Hidden panels have their buttons switched off so the loop below ignores them.
            resetButton(12);
        }
        if (rightPanelVisible)
        {
            if (game.screen == 51100)
            {
                // On screen 51100, button 13 takes the size of frame 12 of sprite 28 instead of
                // the panel size.
                setButton(13, 265, 70, game.sprites[28].getWidth(12), game.sprites[28].getHeight(12), 100);
            }
            else
            {
                setButton(13, panelRightX - panelWidth, 0, panelWidth, panelHeight, 100);
            }
        }
        else
        {
            resetButton(13);
        }
        // ── Pointer coordinates used by the button loop ───────
        int x = pointerX;
        int y = pointerY;
        // ── Button loop ─────────────────────────────────────
        for (int i = 0; i < buttonTable.length; i++)
        {
            // A button fires only on a press, never on drag or release, and only if it is active
            // and contains the pointer.
            if (isButtonActive(i) && isPointInButton(i, x, y) && touchMode == 1)
            {
                // Fire button action (touchMode 1 = pointer press)
                game.keyPressed(buttonTable[i][4]);
                if (buttonTable[i][6] != 100)
                {
                    game.keyReleased(buttonTable[i][4]);
                }
                // After firing, all buttons are deactivated, so later iterations find none active
                // and no second button fires from the same press.
                touchMode = -1;
                resetAllButtons();
                touchMode = -1;
                pointerX = -3333;
                pointerY = -3333;
                continue;
            }
            // A pointer resting on an active button without a fresh press stops the scan, so no
            // later button is examined.
            if (isPointInButton(i, x, y) && isButtonActive(i))
            {
                break;
            }
        }
        // Screen-specific touch regions
        switch (game.screen)
        {
        case 3:
        case 11:
        case 12:
        case 6154:
        case 6422:
        {
            // These screens treat a press anywhere as KEY_NUM5 while the menu is closed, then fall
            // through to the shared menu handling.
            if (!game.menuOpen)
            {
                if (updateHitRect(13, 0, 0, 320, 320))
                {
                    handleKey(Canvas.KEY_NUM5);      // key '5'
                }
            }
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
        {
            // With the menu open, the screens above share one layout: five rows normally, or two
            // rows when a confirmation is pending.
            if (game.menuOpen)
            {
                // Marks that the menu was open, which makes screen 1153 skip its pad for one frame
                // after it closes.
                inGameMenu = true;
                if (!game.confirmPending)
                {
                    layoutDefaultRegions();
                    findRegionAt(pointerX, pointerY);
                    // Leaves the outer switch straight after the default rows are handled.
                    break;
                }
                // Only menu modes 0 and 1 get rows during confirmation; other modes build no new
                // regions here.
                switch (game.menuMode)
                {
                    case 0:
                    {
                        allocRegions(2);
                        storeRegion(57, 94, 207, 32, Canvas.KEY_NUM5, 101);
                        storeRegion(57, 131, 207, 32, Canvas.KEY_NUM5, 101);
                        findRegionAt(pointerX, pointerY);
                    }
                    break;
                    case 1:
                    {
                        allocRegions(2);
                        storeRegion(57, 94, 207, 32, Canvas.KEY_NUM5, 101);
                        storeRegion(57, 131, 207, 32, Canvas.KEY_NUM5, 101);
                        findRegionAt(pointerX, pointerY);
                    }
                    break;
                    default:
                    {
                        break;
                    }
                }
            }
        }
        break;
        case 17:
        {
            // 3x2 grid of regions; position (1,1) is an empty placeholder
            {
                // Seven slots: a 3 by 2 grid stored row by row, then one more below it, so the
                // placeholder gets index 4 and the extra one index 6.
                allocRegions(7);
                for (int row = 0; row < 2; row++)
                {
                    for (int col = 0; col < 3; col++)
                    {
                        if (row == 1 && col == 1)
                        {
                            // A zero-size region fills index 4 so the slots after it keep the
                            // indices that findRegionAt uses as kind values.
                            addRegion(0, 0, 0, 0, 0);
                        }
                        else
                        {
                            // Columns start at x 45, 118 and 191, and rows at y 40 and 90, each 73
                            // by 50.
                            addRegion(45 + col * 73, 40 + row * 50, 73, 50, Canvas.KEY_NUM5);
                        }
                    }
                }
                addRegion(124, 182, 73, 50, Canvas.KEY_NUM5);
                findRegionAt(pointerX, pointerY);
            }
        }
        break;
        case 24:
        {
            switch (game.menuId)
            {
                case 0:
                {
                    // The single bottom region sends KEY_NUM6 when the current item has options
                    // and KEY_NUM5 otherwise.
                    if (game.menus[game.menuId].items[game.menus[game.menuId].cursor].optionCount > 0)
                    {
                        allocRegions(1);
                        storeRegion(50, 194, 220, 45, Canvas.KEY_NUM6, 101);
                    }
                    else
                    {
                        allocRegions(1);
                        storeRegion(50, 194, 220, 45, Canvas.KEY_NUM5, 101);
                    }
                    findRegionAt(pointerX, pointerY);
                }
                break;
                case 1:
                {
                    // Up to 4 rows, spaced 40px
                    allocRegions(4);
                    // The array holds four regions, so if the menu has more than four items
                    // storeRegion drops the rest.
                    for (int i = 0; i < game.menus[1].size; i++)
                    {
                        storeRegion(57, 50 + i * 40, 207, 32, Canvas.KEY_NUM5, 101);
                    }
                    findRegionAt(pointerX, pointerY);
                }
                break;
                case 2:
                {
                    // 4 rows, spaced 40px
                    allocRegions(4);
                    // Always four rows; findRegionAt adds the menu's scroll top to the row index.
                    for (int i = 0; i < 4; i++)
                    {
                        storeRegion(57, 50 + i * 40, 207, 32, Canvas.KEY_NUM5, 101);
                    }
                    findRegionAt(pointerX, pointerY);
                }
                break;
                default:
                {
                }
                break;
            }
        }
        break;
        case 25:
        {
            allocRegions(1);
            storeRegion(90, 136, 140, 30, Canvas.KEY_NUM5, 101);
            findRegionAt(pointerX, pointerY);
        }
        break;
        case 35:
        {
            allocRegions(2);
            storeRegion(57, 138, 207, 32, Canvas.KEY_NUM5, 101);
            storeRegion(57, 175, 207, 32, Canvas.KEY_NUM5, 101);
            findRegionAt(pointerX, pointerY);
        }
        break;
        case 36:
        {
            allocRegions(1);
            storeRegion(57, 160, 207, 32, Canvas.KEY_NUM5, 101);
            findRegionAt(pointerX, pointerY);
        }
        break;
        case 40:
        {
            allocRegions(2);
            storeRegion(57, 104, 207, 35, Canvas.KEY_NUM5, 101);
            storeRegion(57, 145, 207, 35, Canvas.KEY_NUM5, 101);
            findRegionAt(pointerX, pointerY);
        }
        break;
        case 41:
        {
            allocRegions(2);
            storeRegion(57, 104, 207, 32, Canvas.KEY_NUM5, 101);
            storeRegion(57, 143, 207, 32, Canvas.KEY_NUM5, 101);
            findRegionAt(pointerX, pointerY);
        }
        break;
        case 42:
        {
            // Screen 42 builds no regions and drops the touch, since its input goes through
            // TouchFeedback in the pointer handlers.
            touchMode = -1;
        }
        break;
        case 49:
        {
            allocRegions(2);
            storeRegion(57, 114, 207, 32, Canvas.KEY_NUM5, 101);
            storeRegion(57, 153, 207, 32, Canvas.KEY_NUM5, 101);
            findRegionAt(pointerX, pointerY);
        }
        break;
        case 16427:
        {
            allocRegions(2);
            storeRegion(57, 105, 207, 35, Canvas.KEY_NUM5, 101);
            storeRegion(57, 150, 207, 35, Canvas.KEY_NUM5, 101);
            findRegionAt(pointerX, pointerY);
        }
        break;
        case 51098:
        case 51099:
        {
            // Screens 51098 and 51099 reuse the five-row layout; a release or drag there sets
            // game.menuSel.
            layoutDefaultRegions();
            findRegionAt(pointerX, pointerY);
        }
        break;
        case 51100:
        {
            // Grid layout menu: alternating rows of 7 and 6 regions
            clearRegions();
            // Rows alternate between 7 and 6 cells: rowLength starts at 6 and startX at 25, so
            // rows begin at x 5, 25, 5, 25, giving 7 + 6 + 7 + 6 = 26 regions, exactly the
            // capacity.
            allocRegions(26);
            int rowLength = 6;
            int startX = 25;
            for (int row = 0; row < 4; row++)
            {
                if (row % 2 != 0)
                {
                    rowLength--;
                    startX += 20;
                }
                else
                {
                    rowLength++;
                    startX -= 20;
                }
                for (int col = 0; col < rowLength; col++)
                {
                    // Cells are 40 by 30 on a 45-pixel pitch, with rows 35 pixels apart from y
                    // 100; each uses action 103, so a press records found plus 65 as the letter.
                    storeRegion(startX + col * 45, 100 + row * 35, 40, 30, Canvas.KEY_NUM5, 103);
                }
            }
            findRegionAt(pointerX, pointerY);
        }
        break;
        default:
        {
            break;
        }
        // end switch
        }
    }

    /**
     * Five rows 33 pixels high, starting at y 20, 60, 100, 140 and 180, each held with action 101
     * before KEY_NUM5 fires.
     */
    private void layoutDefaultRegions()
    {
        allocRegions(5);
        for (int i = 0; i < 5; i++)
        {
            storeRegion(57, 20 + i * 40, 207, 33, Canvas.KEY_NUM5, 101);
        }
    }
}
