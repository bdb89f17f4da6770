/*
 * Runs a fighting game's fighter-select screen, the save record, resource bundle reading,
 * projectile hits, the super gauge and HUD, and sound cues, all as static helpers. Per-game data
 * lives in the BattleState passed to each method, while the bundle reader keeps its open stream,
 * byte position, chunk tables and resource cache in static fields of BattleState. openBundle must
 * run before seekTo; seekTo then places the stream at a block, and readBlock or readStringTable
 * reads it. saveState and loadState move a 63-byte saveBuffer to and from a record store. The
 * select-screen code shares the selected, pickSide, pick and hideName values between handleInput
 * and drawScreen.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * Has only static members. The implemented interfaces make constants such as Palette.colors,
 * Palette.sizes and FontMap.fontIndex available, though the code also names them in full.
 */
public final class GameHelper implements Palette, FontMap, Portraits {

    /**
     * Starts a pick with the side-0 cursor on cell 0 and side 1 empty (-1), so drawScreen shows no
     * second cursor or name yet. handleInput and drawScreen index selected by pickSide (0 or 1),
     * so the array must keep exactly two entries.
     */
    static void initCursor(BattleState state) {
        state.selected = new int[2];
        state.selected[0] = 0;
        state.selected[1] = -1;
        state.pickSide = 0;
    }

    /**
     * Cells 0-2 form the top row and 3-5 the bottom row. Cell 6 is the random choice below them.
     * Cell 4 is never selectable. Pick side 0 chooses the first slot; side 1 chooses the second
     * when gameMode is 1.
     */
    static void handleInput(BattleState state) {
        // Any of three keys counts as confirm. KEY_OK below is tested first, so a back step and a
        // confirm can both run in one frame.
        boolean confirm = BattleState.isPressed(BattleState.KEY_FIRE) || BattleState.isPressed(BattleState.KEY_START) || BattleState.isPressed(9);
        // The back key leaves the screen from side 0 and returns to side 0 from side 1.
        if (BattleState.isPressed(BattleState.KEY_OK)) {
            switch (state.pickSide) {
                case 0:
                    // On screens 23 and 277, leaving marks the current opponent's slot as defeated
                    // and writes the save record first. The return that follows skips confirm and
                    // cursor handling for this frame.
                    if (state.screen == 23 || state.screen == 277) {
                        state.defeated[state.opponent.kind] = true;
                        saveState(state);
                    }
                    state.changeScene((byte) 1, 24);
                    return;
                // Stepping back from side 1 clears its choice. Control then falls through, so a
                // confirm key held in the same frame acts on side 0.
                case 1:
                    // Side 1's cursor is cleared to -1 so drawScreen stops drawing its frame and
                    // name. In gameMode 1 the player's kind is reset to -1, and drawScreen then
                    // shows the side-0 cursor cell again instead of the chosen fighter.
                    state.selected[state.pickSide] = -1;
                    state.pickSide--;
                    if (state.gameMode == 1) {
                        state.player.kind = -1;
                    }
                    state.pick = 0;
                    break;
            }
        }
        // Confirm stores the highlighted cell as the side's fighter kind, then moves on to the
        // next side or leaves the screen.
        if (confirm) {
            playEffect(state, 6);
            if (state.pickSide == 0) {
                // Cell 6 is the random cell, so the current pick replaces both the kind and the
                // cursor. Example: cursor 6 with pick 3 gives player.kind 3 and selected[0] 3, and
                // the cursor then sits on slot 3.
                state.player.kind = (byte) state.selected[state.pickSide];
                if (state.player.kind == 6) {
                    state.selected[state.pickSide] = (state.player.kind = (byte) state.pick);
                }
            } else if (state.gameMode == 1) {
                state.opponent.kind = (byte) state.selected[state.pickSide];
                if (state.opponent.kind == 6) {
                    state.selected[state.pickSide] = (state.opponent.kind = (byte) state.pick);
                }
            }
            // In gameMode 1 the first confirm moves to side 1 with its cursor on cell 0, and the
            // second switches to screen 55, where drawScreen shows only the stage label. Other
            // modes leave after one confirm and go to screen 18.
            if (state.gameMode == 1) {
                if (state.pickSide == 1) {
                    state.changeScreen(55);
                    return;
                }
                state.pickSide = 1;
                state.selected[state.pickSide] = 0;
            } else {
                // After a lost match, menuState 1 is used and selected[1] takes the current
                // opponent's kind, so drawScreen keeps showing that opponent. Otherwise menuState
                // is 2.
                if (state.matchLost) {
                    state.matchLost = false;
                    state.menuState = 1;
                    state.selected[1] = state.opponent.kind;
                } else {
                    state.menuState = 2;
                }
                state.changeScreen(18);
                state.stateTime = state.now;
            }
        }
        int next;
        // Left (key 5) is refused when the target would be -1, 2 or 5, so the cursor never wraps
        // from the start of a row to the end of the row above, and the random cell never moves
        // left. Cell 4 is skipped: from cell 5, left lands on 3.
        if (BattleState.isPressed(5) && (next = state.selected[state.pickSide] - 1) != -1 && next != 2 && next != 5) {
            state.selected[state.pickSide]--;
            while (state.selected[state.pickSide] == 4) {
                state.selected[state.pickSide]--;
            }
            playEffect(state, 5);
        }
        // Right (key 7) is refused at targets 0, 3, 6 and 7, so it never wraps to the next row and
        // never enters or leaves the random cell. From cell 3 it skips 4 and lands on 5.
        if (BattleState.isPressed(7) && (next = state.selected[state.pickSide] + 1) != 0 && next != 3 && next != 6 && next != 7) {
            state.selected[state.pickSide]++;
            while (state.selected[state.pickSide] == 4) {
                state.selected[state.pickSide]++;
            }
            playEffect(state, 5);
        }
        // Up from the random cell subtracts 2 to reach 4, and the skip loop then takes 3 more,
        // landing on cell 1. From the bottom row it subtracts 3, for example 5 to 2. The top row
        // ignores the key.
        if (BattleState.isPressed(3)) {
            if (state.selected[state.pickSide] == 6) {
                state.selected[state.pickSide] = state.selected[state.pickSide] - 2;
                while (state.selected[state.pickSide] == 4) {
                    state.selected[state.pickSide] = state.selected[state.pickSide] - 3;
                }
                playEffect(state, 5);
            } else if (state.selected[state.pickSide] - 3 >= 0) {
                state.selected[state.pickSide] = state.selected[state.pickSide] - 3;
                while (state.selected[state.pickSide] == 4) {
                    state.selected[state.pickSide] = state.selected[state.pickSide] - 3;
                }
                playEffect(state, 5);
            }
        }
        // Down adds 3, and a result of 4 adds 3 more: from 1 it goes to 4, then to 7, which is
        // clamped to 6. From 0 it goes to 3, from 5 to 8, then to 6. The sound plays only below 9,
        // so pressing down on cell 6 (giving 9) stays silent.
        if (BattleState.isPressed(6)) {
            state.selected[state.pickSide] = state.selected[state.pickSide] + 3;
            while (state.selected[state.pickSide] == 4) {
                state.selected[state.pickSide] = state.selected[state.pickSide] + 3;
            }
            // The check runs before the clamp below, so it sees the unclamped value.
            if (state.selected[state.pickSide] < 9) {
                playEffect(state, 5);
            }
            if (state.selected[state.pickSide] > 6) {
                state.selected[state.pickSide] = 6;
            }
        }
        // While the random cell is highlighted, the pick is re-rolled every fifth tick. The loop
        // starts from the current pick and repeats until nextRandom() % 6 gives a different slot
        // that is not 4, so each re-roll visibly changes the shown fighter.
        if (state.selected[state.pickSide] == 6 && state.tick % 5 == 0) {
            // random slot: pick a different one, never slot 4
            int choice;
            for (choice = state.pick; choice == state.pick || choice == 4; choice = state.nextRandom() % 6) {
            }
            state.pick = choice;
        }
    }

    /**
     * Fills a cell one pixel inside the outline that drawBorder draws at the same x and y. Colours
     * are packed RGB ints for the device Graphics object.
     */
    private static void fillCell(BattleState state, int cellIndex, int x, int y, int w, int h) {
        state.graphics.setColor(52991);
        // A flagged slot is greyed unless it is the side-0 cursor; -1 always gives the default
        // colour.
        if (cellIndex != -1 && cellIndex != state.selected[0] && state.fighterFlags[cellIndex][2] == 1) {
            state.graphics.setColor(12303291);
        }
        state.graphics.fillRect(x + 1, y + 1, w, h);
    }

    /**
     * Draws each edge from one pixel past the corner to one pixel short of the next corner, so the
     * four corner pixels stay unset. The right and bottom edges sit at x + w and y + h, matching
     * fillCell's one-pixel inset.
     */
    private static void drawBorder(BattleState state, int x, int y, int w, int h) {
        state.graphics.setColor(16777215);
        state.graphics.drawLine(x + 1, y, x + w - 1, y);
        state.graphics.drawLine(x + 1, y + h, x + w - 1, y + h);
        state.graphics.drawLine(x, y + 1, x, y + h - 1);
        state.graphics.drawLine(x + w, y + 1, x + w, y + h - 1);
    }

    /**
     * Draws the selection screen.
     */
    static void drawScreen(BattleState state, int frame) {
        // Bit 256 of screen adds an extra layer pass and clears it.
        if ((state.screen & 256) != 0) {
            if (BattleState.fullRedraw) {
                state.setColor(0, 0, 0, true);
                state.fillRect(0, 0, state.viewWidth, state.viewH);
            }
            state.endEntryPass(false);
        }
        // The background and title are repainted only in frames with fullRedraw set. Other frames
        // draw over what is already on screen.
        if (BattleState.fullRedraw) {
            state.setColor(0, 0, 120, true);
            state.fillRect(0, 0, state.viewWidth, state.viewH);
        }
        if (BattleState.fullRedraw) {
            // Sprites for the screen are loaded in the same full-redraw frame, before any
            // sprites[14] or sprites[15] lookup below.
            Combat.loadSprites(state);
        }
        if (state.screen != 55 && BattleState.fullRedraw) {
            state.drawText(state.texts[14], BattleState.centerX, 10, (short) state.fontId, 32);
        }
        // left edge of the centred portrait grid
        int gridLeft = (BattleState.screenWidth - 171) / 2 - 12;
        // The grid starts at y = 80, with rows 40 pixels apart. Example: a screen width of 240
        // gives gridLeft = 69 / 2 - 12 = 22.
        int cellX = gridLeft;
        int cellY = 80;
        // All portrait cells take their size from frame 0 of sprite set 14.
        int w = state.sprites[14].getWidth(0);
        int h = state.sprites[14].getHeight(0);
        int count = 0;
        String label = "";
        // Screen 55 skips the grid and all cursor and name drawing and shows only the stage label
        // further down.
        if (state.screen != 55) {
            int j = 0;
            while (true) {
                int i = j;
                if (i < state.fighterCount) {
                    int frameIndex = 0;
                    // Flag 0 (set by initBoard for roster slots) decides whether a slot's portrait
                    // is drawn. Slots outside the roster still advance the grid position.
                    if (state.fighterFlags[i][0] == 1) {
                        if (state.inRoster[i] && BattleState.fullRedraw) {
                            fillCell(state, i, cellX, cellY, w, h);
                        }
                        // The side-0 cursor cell always uses the normal frame i. Other cells use
                        // the alternate frame i + 6 when flag 2 is set, or when flag 3 is set on
                        // any tick not divisible by 25, which makes flag-3 cells flash the normal
                        // frame once every 25 ticks.
                        if (i != state.selected[0]) {
                            if (state.fighterFlags[i][2] == 1) {
                                frameIndex = 1;
                            }
                            if (state.fighterFlags[i][3] == 1 && state.tick % 25 != 0) {
                                frameIndex = 1;
                            }
                        }
                        if (frameIndex != 0) {
                            if (BattleState.fullRedraw) {
                                state.sprites[14].draw(state.graphics, i + 6, cellX, cellY, 0, 0, 0);
                            }
                        } else if (BattleState.fullRedraw) {
                            state.sprites[14].draw(state.graphics, i + 0, cellX, cellY, 0, 0, 0);
                        }
                        // Flag-2 cells other than the side-0 cursor get two diagonal lines across
                        // them. initBoard sets this flag on slot 4.
                        if (i != state.selected[0] && state.fighterFlags[i][2] == 1) {
                            if (BattleState.fullRedraw) {
                                state.graphics.setColor(16711680);
                                state.graphics.drawLine(cellX, cellY, cellX + w, cellY + h);
                                state.graphics.drawLine(cellX, cellY + h, cellX + w, cellY);
                            }
                        }
                    }
                    // The outline depends only on roster membership, not on flag 0.
                    if (state.inRoster[i] && BattleState.fullRedraw) {
                        drawBorder(state, cellX, cellY, w, h);
                    }
                    // Columns step a fixed 69 pixels and wrap after three cells. Example: cells 0,
                    // 1 and 2 sit at gridLeft, gridLeft + 69 and gridLeft + 138, and cell 3
                    // returns to gridLeft at y = 120.
                    cellX += 57 + 12;
                    count++;
                    if (count == 3) {
                        count = 0;
                        cellX = gridLeft;
                        cellY += 40;
                    }
                    j = i + 1;
                } else {
                    break;
                }
            }
        }
        // After six slots the loop has wrapped twice, leaving cellX at gridLeft and cellY at 160.
        // This extra step puts the preview cell in the middle column of the row below the grid, at
        // gridLeft + 69.
        cellX += 57 + 12;
        if (state.screen != 55) {
            // On the random cell the preview uses the pick's larger frame (17 + pick), with the
            // box grown by how much frame 17 exceeds frame 0. It is drawn every frame, not only on
            // full redraw, so the cycling pick is always current. hideName is then set for the
            // name and portrait code below.
            if (state.selected[state.pickSide] == 6) {
                int polaroidWidth = state.sprites[14].getWidth(17) - w;
                int polaroidHeight = state.sprites[14].getHeight(17) - h;
                label = state.fighterLabels[state.pick];
                fillCell(state, -1, cellX - 6, cellY - 1, w + polaroidWidth, h + polaroidHeight);
                state.sprites[14].draw(state.graphics, 17 + state.pick, cellX, cellY - 1, 0, 0, 0);
                drawBorder(state, cellX - 5, cellY - 1, w + polaroidWidth, h + polaroidHeight);
                BattleState.hideName = true;
            } else {
                label = state.fighterLabels[state.selected[state.pickSide]];
                if (BattleState.fullRedraw) {
                    fillCell(state, -1, cellX, cellY, w, h);
                    state.sprites[14].draw(state.graphics, 12, cellX, cellY, 0, 0, 0);
                    drawBorder(state, cellX, cellY, w, h);
                }
                BattleState.hideName = false;
            }
        }
        if (state.screen != 55) {
            // The active side's label goes 40 pixels left of centre for side 0 and 40 pixels right
            // for side 1, each with its own anchor.
            if (state.pickSide == 0) {
                if (BattleState.fullRedraw && !BattleState.hideName) {
                    state.drawText(label, BattleState.centerX - 40, 165, (short) state.fontId, 64);
                }
            } else if (BattleState.fullRedraw && !BattleState.hideName) {
                state.drawText(label, BattleState.centerX + 40, 165, (short) state.fontId, 16);
            }
            // The other side's name is drawn as well: in gameMode 1 the chosen player's name
            // appears on the left, and otherwise the opponent's name appears on the right once
            // selected[1] is set. Each is still drawn while hideName is set, provided the other
            // side's cursor is on the random cell.
            if (state.gameMode == 1) {
                if (state.player.kind != -1) {
                    String name = state.fighterLabels[state.player.kind];
                    if (BattleState.fullRedraw && (!BattleState.hideName || state.selected[1] == 6)) {
                        state.drawText(name, BattleState.centerX - 40, 165, (short) state.fontId, 64);
                    }
                }
            } else if (state.selected[1] > -1) {
                String selectedName = state.fighterLabels[state.selected[1]];
                if (BattleState.fullRedraw && (!BattleState.hideName || state.selected[0] == 6)) {
                    state.drawText(selectedName, BattleState.centerX + 40, 165, (short) state.fontId, 16);
                }
            }
        }
        if (state.screen != 55) {
            // Each side with a cursor gets a frame over its cell. Once the player's kind is
            // chosen, the side-0 cursor is moved to that kind, so a resolved random choice shows
            // on the real slot.
            for (int i = 0; i < 2; i++) {
                if (state.selected[i] > -1) {
                    if (i == 0 && state.player.kind != -1) {
                        state.selected[i] = state.player.kind;
                    }
                    int index = state.selected[i];
                    int y = 80;
                    int x2 = gridLeft;

                    int outerX;
                    int outerW = state.sprites[14].getWidth(17);
                    int outerH = state.sprites[14].getHeight(17);
                    int innerW = state.sprites[14].getWidth(0);
                    int innerH = state.sprites[14].getHeight(0);
                    // The larger frame 17 is centred over a frame-0 cell by half the size
                    // difference plus one pixel. Example: outer 60 and inner 50 give deltaW 5 and
                    // deltaX 6, so cell 1 is framed from (gridLeft + 62) - 6.
                    int deltaW = (outerW - innerW) / 2;
                    int deltaH = (outerH - innerH) / 2;
                    int deltaX = deltaW + 1;
                    int deltaY = deltaH + 1;
                    switch (index) {
                        case 0:
                        case 1:
                        case 2:
                            outerX = x2 + (index * (innerW + 12));
                            y = 80 - deltaY;
                            x2 = outerX - deltaX;
                            break;
                        case 3:
                        case 4:
                        case 5:
                            outerX = x2 + ((index - 3) * (innerW + 12));
                            y = 80 + innerH + 12 - deltaY;
                            x2 = outerX - deltaX;
                            break;
                        case 6:
                            outerX = x2 + (index * (innerW + 12) << 1);
                            y = 80 - deltaY;
                            x2 = outerX - deltaX;
                            break;
                    }
                    // The enlarged highlight is drawn only while BattleState.cursorShown is set.
                    // It is cleared after side 1's cursor is drawn, so the highlight appears in at
                    // most one call per time it is set.
                    if (BattleState.cursorShown) {
                        fillCell(state, -1, x2, y, outerW + 1, outerH);
                        state.sprites[14].draw(state.graphics, index + 17, x2 + 6, y - 1, 0, 0, 3);
                        drawBorder(state, x2 + 1, y, outerW, outerH);
                    }
                    // The cursor sprite frame is the side number, 0 or 1.
                    state.sprites[14].draw(state.graphics, i, true, x2, y, 0);
                    if (i == 1) {
                        BattleState.cursorShown = false;
                    }
                }
            }
        }
        // Portrait frames are 0-5 while a side is still choosing (the cursor cell, or the pick on
        // the random cell) and 6 + kind once the player's kind is set. Example: no kind, cursor 6,
        // pick 2 gives 2; player.kind 3 gives 9.
        int enemyMode = 0;
        int enemy = -1;
        int player = state.player.kind == -1 ? state.selected[0] == 6 ? 0 + state.pick : 0 + state.selected[0] : 6 + state.player.kind;
        // enemyMode 1 switches the right-hand portrait to palette 1 when both sides show the same
        // slot. A set opponent kind takes precedence over side 1's cursor.
        if (state.opponent.kind != -1) {
            if (state.opponent.kind == state.player.kind || state.opponent.kind == state.selected[0]) {
                enemyMode = 1;
            }
            enemy = state.player.kind == -1 ? 0 + state.opponent.kind : 6 + state.opponent.kind;
        } else if (state.selected[1] != -1) {
            if (state.selected[1] == state.player.kind || (state.selected[1] == 6 && state.pick == state.player.kind)) {
                enemyMode = 1;
            }
            enemy = state.selected[1] == 6 ? 0 + state.pick : 0 + state.selected[1];
        }
        // Portraits follow the same hideName rule as the names, with the other side's random cell
        // allowing them through.
        if (player != -1 && BattleState.fullRedraw && (!BattleState.hideName || state.selected[1] == 6)) {
            state.sprites[15].setPalette(0);
            state.sprites[15].draw(state.graphics, player, 50, 300, 0);
            state.sprites[15].setVisible(player, true);
        }
        if (enemy != -1 && BattleState.fullRedraw && (!BattleState.hideName || state.selected[0] == 6)) {
            state.sprites[15].setPalette(enemyMode);
            state.sprites[15].draw(state.graphics, enemy, 190, 300, 1);
            // When both portraits use the same frame index, only the player's call marks that
            // frame visible.
            if (player != enemy) {
                state.sprites[15].setVisible(enemy, true);
            }
        }
        // Seven labels indexed by stageChoice, so stageChoice must stay within 0-6.
        String[] stageLabels = {state.texts[91], state.texts[94], state.texts[92], state.texts[92], state.texts[94], state.texts[95], state.texts[96]};
        if (state.screen == 55) {
            state.drawText(state.texts[78], BattleState.centerX, 25, (short) state.fontId, 32);
            state.sprites[16].draw(state.graphics, 0, BattleState.centerX, 95, 0);
            state.drawText(stageLabels[state.stageChoice], BattleState.centerX, 90, (short) 1, 32);
        }
        // Static parts are drawn only in the frame in which fullRedraw is set; clearing it skips
        // them until it is set again.
        if (BattleState.fullRedraw) {
            BattleState.fullRedraw = false;
        }
    }

    /**
     * Counts roster slots among the first six that are not yet defeated. Example: all six in the
     * roster with slots 4 and 1 defeated gives 4.
     */
    static int countAvailable(BattleState state) {
        int count = 0;
        for (int i = 0; i < 6; i++) {
            if (state.inRoster[i] && !state.defeated[i]) {
                count++;
            }
        }
        return count;
    }

    /**
     * Slot 5 is forced when defeatedCount equals maxRounds. Otherwise there must be a living,
     * unflagged slot other than 5, or the loop never ends. A forcedTarget other than -1 overrides
     * the result.
     */
    static void chooseTarget(BattleState state) {
        int slot;
        if (state.defeatedCount == BattleState.maxRounds) {
            slot = 5;
        } else {
            // Re-rolls nextRandom() % fighterCount until the slot is not 5, has no flag 2
            // (initBoard sets it on slot 4) and is in the roster.
            do {
                slot = state.nextRandom() % state.fighterCount;
            } while (slot == 5 || state.fighterFlags[slot][2] != 0 || !state.inRoster[slot]);
        }
        // Palette index 1 also makes getProjectileSprite use sprite set 8 for the opponent.
        state.opponent.paletteIdx = 1;
        // The rolled slot is still computed, and consumes a random number, when forcedTarget
        // overrides it.
        if (state.forcedTarget != -1) {
            state.selected[1] = state.forcedTarget;
        } else {
            state.selected[1] = slot;
        }
        if (state.forcedTarget != -1) {
            state.opponent.kind = (byte) state.forcedTarget;
        } else {
            state.opponent.kind = (byte) slot;
        }
    }

    /**
     * Rebuilds six slots of four flags, replacing any earlier array. Flag 0 follows inRoster,
     * flags 1 and 2 are cleared, and flag 3 keeps the array's initial 0. The flags drive
     * drawScreen's portrait frames and chooseTarget's filter.
     */
    static void initBoard(BattleState state) {
        state.fighterCount = 6;
        state.fighterFlags = new int[6][4];
        for (int i = 0; i < 6; i++) {
            if (state.inRoster[i]) {
                state.fighterFlags[i][0] = 1;
                state.fighterFlags[i][1] = 0;
                state.fighterFlags[i][2] = 0;
            } else {
                state.fighterFlags[i][0] = 0;
                state.fighterFlags[i][1] = 0;
                state.fighterFlags[i][2] = 0;
            }
        }
        // Slot 4 gets flag 2 here, which greys and crosses its cell and keeps chooseTarget from
        // picking it.
        state.fighterFlags[4][2] = 1;
    }

    /**
     * fontId indexes FontMap.fontIndex, which names the sprite set that holds that font. The same
     * lookup is used by the three text methods below.
     */
    static int measureText(BattleState state, char[] chars, short fontId) {
        return state.sprites[FontMap.fontIndex[fontId]].stringWidth(new String(chars));
    }

    /**
     * A '|' in text is drawn as a space.
     */
    static void drawChar(BattleState state, char ch, int x, int y, short fontId) {
        char[] chars = new char[1];
        if (ch == '|') {
            ch = ' ';
        }
        chars[0] = ch;
        state.sprites[FontMap.fontIndex[fontId]].drawString(state.graphics, new String(chars), x, y, 0);
    }

    /**
     * String.trim removes leading and trailing characters at or below the space character before
     * drawing. The method returns 1 however long the text is.
     */
    static int drawTextLine(BattleState state, char[] chars, int x, int y, short fontId, int anchor) {
        String text = new String(chars);
        text = text.trim();
        state.sprites[FontMap.fontIndex[fontId]].drawString(state.graphics, text, x, y, anchor);
        return 1;
    }

    /**
     * The wrap width is right - left, and left and right are used only for that. The result is
     * whatever the font's drawWrapped returns.
     */
    static int drawWrappedText(BattleState state, String text, int x, int y, int left, int right, short fontId, int anchor) {
        return state.sprites[FontMap.fontIndex[fontId]].drawWrapped(state.graphics, text, x, y, right - left, anchor);
    }

    /**
     * Little-endian: the first byte is the lowest. Example: bytes 16, 39, 0, 0 give 16 + 39 × 256
     * = 10000.
     */
    private static int readInt32(InputStream stream) throws IOException {
        int b1 = stream.read();
        int b2 = stream.read();
        int b3 = stream.read();
        int b4 = stream.read();
        return (b1 & 255) | ((b2 & 255) << 8) | ((b3 & 255) << 16) | ((b4 & 255) << 24);
    }

    /**
     * Loops because one read call may return fewer bytes than asked. It fills data from index 0
     * and returns length even when an exception ends the loop early.
     */
    private static int readFully(InputStream stream, byte[] data, int offset, int length) {
        int pos = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                int n = stream.read(data, pos, remaining);
                remaining -= n;
                pos += n;
            }
            return length;
        } catch (Exception e) {
            return length;
        }
    }

    /**
     * Decodes 1-, 2- and 3-byte UTF-8 sequences into at most length chars, since each char uses at
     * least one byte. Example: bytes 195, 169 give (3 << 6) | 41 = 233.
     */
    private static String decodeUtf8(byte[] data, int offset, int length) {
        char[] chars = new char[length];
        int j = 0;
        int end = offset + length;
        for (int i = offset; i < end; i++) {
            int lead = data[i] & 255;
            // A clear top bit means a one-byte character, copied as is.
            if ((lead & 128) == 0) {
                chars[j++] = (char) data[i];
            } else if ((lead & 224) == 224 && i + 2 < end
                    && ((data[i + 1] & 255) & 192) == 128 && ((data[i + 2] & 255) & 192) == 128) {
                int b1 = data[i + 1] & 255;
                int b2 = data[i + 2] & 255;
                chars[j++] = (char) ((lead & 15) << 12 | (b1 & 63) << 6 | (b2 & 63));
                i += 2;
            } else if ((lead & 192) != 192 || i + 1 >= end) {
                return "";
            } else {
                int b1 = data[i + 1] & 255;
                if ((b1 & 192) != 128) {
                    return "";
                }
                chars[j++] = (char) ((lead & 31) << 6 | (b1 & 63));
                i++;
            }
        }
        return new String(chars, 0, j);
    }

    /**
     * Reads a table laid out as an int count, then count end offsets (the start of entry 0 is an
     * implied 0), then offsets[count] bytes of text. Entry i covers bytes offsets[i] up to
     * offsets[i + 1]. Any exception, including an unsupported encoding name, returns null for the
     * whole table.
     */
    private static String[] readStringTable(InputStream stream) {
        String[] result;
        try {
            // Example: count 2 with offsets 3 and 3 reads three data bytes, giving a 3-byte entry
            // 0 and an empty entry 1, which becomes null.
            int count = readInt32(stream);
            int[] offsets = new int[count + 1];
            for (int i = 1; i < count + 1; i++) {
                offsets[i] = readInt32(stream);
            }
            byte[] data = new byte[offsets[count]];
            readFully(stream, data, 0, data.length);
            result = new String[count];
            for (int i = 0; i < count; i++) {
                // A zero-length entry yields null rather than an empty string, so callers must
                // check each element.
                int len = offsets[i + 1] - offsets[i];
                if (len == 0) {
                    result[i] = null;
                } else if (BattleState.useUtf8) {
                    if (BattleState.encoding.equals("UTF-8")) {
                        result[i] = decodeUtf8(data, offsets[i], len);
                    } else {
                        result[i] = new String(data, offsets[i], len, BattleState.encoding);
                    }
                } else {
                    result[i] = new String(data, offsets[i], len, BattleState.encoding);
                }
            }
            System.gc();
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Loads block 3 + kind from bundle "/20" into the player's or opponent's quote array, so kind
     * must be a valid slot. A read failure inside readStringTable stores null.
     */
    static void loadQuotes(BattleState state, boolean forPlayer) {
        try {
            if (forPlayer) {
                state.playerQuotes = loadStrings(state, 3 + state.player.kind);
                return;
            }
            state.opponentQuotes = loadStrings(state, 3 + state.opponent.kind);
        } catch (Exception ex) {
        }
    }

    /**
     * Opens (or reuses) the bundle, seeks to the block and reads it as a string table. closeStream
     * then drops the stream and resets bytesRead, so the next seekTo on this bundle reopens it.
     */
    public static String[] loadStrings(BattleState state, int index) {
        openBundle("/20");
        seekTo(index);
        String[] strings = readStringTable(BattleState.bundleStream);
        closeStream();
        System.gc();
        return strings;
    }

    /**
     * Sets loaded to 1, which openResource needs before it returns any stream.
     */
    static void openBundle(String name) {
        BattleState.loaded = 1;
        int i = 0;
        // The header is reread only when the name differs from the open bundle or either is null.
        // seekTo clears bundleName to force a reread of chunk 0.
        if (BattleState.bundleName == null || name == null || name.compareTo(BattleState.bundleName) != 0) {
            closeStream();
            System.gc();
            BattleState.bundleName = name;
            // The header holds two little-endian shorts, totalSize and chunkCount, then chunkCount
            // shorts giving each chunk's first block index, followed by chunk 0's offset table.
            BattleState.bundleStream = openResource(name);
            BattleState.totalSize = (short) readShort();
            BattleState.chunkCount = (short) readShort();
            BattleState.chunkOffsets = new short[BattleState.chunkCount];
            while (i < BattleState.chunkCount) {
                BattleState.chunkOffsets[i] = (short) readShort();
                i++;
            }
            BattleState.chunkIndex = 0;
            loadChunkTable();
        }
    }

    /**
     * Reads from the shared bundle stream and adds length to bytesRead even when a read fails,
     * because seekTo uses bytesRead as the stream's position.
     */
    private static int readBytes(byte[] data, int offset, int length) {
        int pos = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                int n = BattleState.bundleStream.read(data, pos, remaining);
                remaining -= n;
                pos += n;
            }
        } catch (Exception e) {
        }
        BattleState.bytesRead += length;
        return length;
    }

    /**
     * Returns 0 when read throws and -1 at end of stream, counting one byte in bytesRead either
     * way.
     */
    private static int readByte() {
        int value = 0;
        try {
            value = BattleState.bundleStream.read();
        } catch (Exception e) {
        }
        BattleState.bytesRead++;
        return value;
    }

    /**
     * Little-endian 16-bit value from the bundle stream. Example: bytes 4, 1 give 260.
     */
    private static int readShort() {
        return (readByte() & 255) | ((readByte() & 255) << 8);
    }

    /**
     * Little-endian 32-bit value from the shared bundle stream, counted in bytesRead. readInt32
     * takes the stream as a parameter instead.
     */
    private static int readInt() {
        return (readByte() & 255) | ((readByte() & 255) << 8) | ((readByte() & 255) << 16) | ((readByte() & 255) << 24);
    }

    /**
     * Reads a typed array. The header byte holds the shape in its high four bits and the kind in
     * its low three bits, and bit 3 selects a 2-byte length over a 1-byte length. Any exception
     * returns null.
     */
    static Object readObject(InputStream in) {
        Object obj = null;
        try {
            int bits = readUnsignedByte(in);
            int shape = bits >> 4;
            int kind = bits & 7;
            // Example: header 26 gives shape 1, kind 2 and bit 3 set, so a 2-byte length follows
            // and the int array is filled from signed 16-bit values.
            int length = (bits & 8) != 0 ? readUnsignedShort(in) : readUnsignedByte(in);
            switch (kind) {
                case 0:
                    byte[] bytes = new byte[length];
                    for (int i = 0; i < length; i++) {
                        bytes[i] = (byte) readUnsignedByte(in);
                    }
                    obj = bytes;
                    break;
                case 1:
                    short[] shorts = new short[length];
                    // Shape 0 stores each byte sign-extended. Otherwise 16-bit little-endian
                    // values are cast to short. For kind 2, shape 1 reads 16-bit values and other
                    // shapes read 32-bit values.
                    if (shape == 0) {
                        for (int i = 0; i < length; i++) {
                            shorts[i] = (byte) readUnsignedByte(in);
                        }
                    } else {
                        for (int i = 0; i < length; i++) {
                            shorts[i] = (short) readUnsignedShort(in);
                        }
                    }
                    obj = shorts;
                    break;
                case 2:
                    int[] values = new int[length];
                    if (shape == 0) {
                        for (int i = 0; i < length; i++) {
                            values[i] = (byte) readUnsignedByte(in);
                        }
                    } else if (shape == 1) {
                        for (int i = 0; i < length; i++) {
                            values[i] = (short) readUnsignedShort(in);
                        }
                    } else {
                        for (int i = 0; i < length; i++) {
                            values[i] = readInt32(in);
                        }
                    }
                    obj = values;
                    break;
                default:
                    // nested arrays: element type from the low bits, depth from the shape
                    int nestedType = kind & 3;
                    Object[] nested;
                    // Kinds 3-7 build nested arrays. kind & 3 selects byte for 0, short for 1 and
                    // int for anything else, and shape 2 makes a two-level array while other
                    // shapes make three levels. Each element is read by a recursive call.
                    if (nestedType != 0) {
                        if (nestedType != 1) {
                            if (shape == 2) {
                                nested = new int[length][];
                            } else {
                                nested = new int[length][][];
                            }
                        } else if (shape == 2) {
                            nested = new short[length][];
                        } else {
                            nested = new short[length][][];
                        }
                    } else if (shape == 2) {
                        nested = new byte[length][];
                    } else {
                        nested = new byte[length][][];
                    }
                    for (int i = 0; i < length; i++) {
                        nested[i] = readObject(in);
                    }
                    obj = nested;
                    break;
            }
        } catch (Exception e) {
        }
        return obj;
    }

    /**
     * seekTo has already consumed the block's first byte into lastByte, so the array holds only
     * the bytes after it.
     */
    static byte[] readBlock(int index) {
        int size = seekTo(index);
        byte[] data = new byte[size];
        readBytes(data, 0, data.length);
        return data;
    }

    /**
     * bytesRead is advanced before skipping. The loop repeats because skip may skip fewer bytes
     * than asked.
     */
    private static void skipBytes(int length) {
        if (length == 0) {
            return;
        }
        BattleState.bytesRead += length;
        try {
            int remaining = length;
            while (remaining > 0) {
                remaining = (int) (remaining - BattleState.bundleStream.skip(remaining));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Counts successful reads in byteCount, which is separate from the bundle's bytesRead. It
     * returns -1 at end of stream.
     */
    private static int readUnsignedByte(InputStream stream) throws IOException {
        int b = stream.read();
        if (b >= 0) {
            BattleState.byteCount++;
        }
        return b;
    }

    /**
     * Little-endian 16-bit value, not added to either byte counter.
     */
    private static int readUnsignedShort(InputStream stream) throws IOException {
        int b1 = stream.read();
        int b2 = stream.read();
        return (b1 & 255) | ((b2 & 255) << 8);
    }

    /**
     * Returns a stream for a named resource, or null unless openBundle has set loaded to 1. The
     * resource is read fully into memory and returned as a ByteArrayInputStream.
     */
    private static InputStream openResource(String name) {
        InputStream in = null;
        if (BattleState.loaded == 1) {
            // The index is built once from "/999": an int count, then for each entry a name
            // length, the name bytes and an int size. Keys are "/" + name, mapped to the entry's
            // position and size. The build reads through bundleStream and closes it, so any stream
            // the caller had there is replaced.
            if (BattleState.resourceIndex == null) {
                BattleState.resourceIndex = new Hashtable();
                BattleState.resourceSizes = new Hashtable();
                try {
                    BattleState.bundleStream = getResourceStream("/999");
                    int count = readInt();
                    BattleState.resourceData = new byte[count][];
                    for (int i = 0; i < count; i++) {
                        int nameLen = readInt();
                        byte[] nameBytes = new byte[nameLen];
                        readFully(BattleState.bundleStream, nameBytes, 0, nameLen);
                        String entryName = new String(nameBytes);
                        int entrySize = readInt();
                        BattleState.resourceIndex.put("/" + entryName, new Integer(i));
                        BattleState.resourceSizes.put("/" + entryName, new Integer(entrySize));
                    }
                    closeStream();
                    System.gc();
                } catch (Exception e) {
                }
            }
            // The name must be in the index, since intValue is called on the lookup result without
            // a check.
            int index = ((Integer) BattleState.resourceIndex.get(name)).intValue();
            if (BattleState.resourceData[index] == null) {
                int size = ((Integer) BattleState.resourceSizes.get(name)).intValue();
                BattleState.resourceData[index] = new byte[size];
                try {
                    BattleState.bundleStream = getResourceStream(name);
                    readFully(BattleState.bundleStream, BattleState.resourceData[index], 0, size);
                    BattleState.bundleStream.close();
                    BattleState.bundleStream = null;
                } catch (Exception e2) {
                }
            }
            in = new ByteArrayInputStream(BattleState.resourceData[index]);
            // The cache slot is cleared once wrapped, so the next open of the same name reads the
            // resource again.
            BattleState.resourceData[index] = null;
        }
        return in;
    }

    /**
     * The leading '/' in names makes Class.getResourceAsStream look from the root of the class
     * path. It returns null when the resource is absent.
     */
    private static InputStream getResourceStream(String name) {
        return GameHelper.class.getResourceAsStream(name);
    }

    /**
     * bytesRead is reset even when no stream is open, so position counting restarts at 0 for
     * whatever stream is opened next.
     */
    static void closeStream() {
        if (BattleState.bundleStream != null) {
            try {
                BattleState.bundleStream.close();
            } catch (Exception e) {
            }
            BattleState.bundleStream = null;
        }
        BattleState.bytesRead = 0;
    }

    /**
     * Reads the offset table for the current chunk. The entry count is the next chunk's first
     * index minus this one's, or totalSize for the last chunk. One extra int is read so the last
     * block also has an end offset. Example: chunk starts {0, 10} with totalSize 25 give chunk 1
     * fifteen entries and sixteen ints.
     */
    private static void loadChunkTable() {
        int entryCount;
        if (BattleState.chunkIndex == BattleState.chunkCount - 1) {
            entryCount = BattleState.totalSize - BattleState.chunkOffsets[BattleState.chunkIndex];
        } else {
            entryCount = BattleState.chunkOffsets[BattleState.chunkIndex + 1] - BattleState.chunkOffsets[BattleState.chunkIndex];
        }
        BattleState.chunkTable = new int[entryCount + 1];
        for (int i = 0; i < entryCount + 1; i++) {
            BattleState.chunkTable[i] = readInt();
        }
    }

    /**
     * Picks the last chunk whose first index is at or below the block index. Example: chunk starts
     * {0, 10, 20} and index 14 give chunk 1 and local entry 4.
     */
    static int seekTo(int index) {
        int chunk = BattleState.chunkCount - 1;
        while (chunk >= 0 && BattleState.chunkOffsets[chunk] > index) {
            chunk--;
        }
        // Changing chunk reopens the bundle itself for chunk 0 (clearing bundleName forces
        // openBundle to reread the header and table). Other chunks open the file named bundleName
        // + "." + chunk and read its table.
        if (BattleState.chunkIndex != chunk) {
            BattleState.chunkIndex = chunk;
            closeStream();
            System.gc();
            if (BattleState.chunkIndex == 0) {
                String name = BattleState.bundleName;
                BattleState.bundleName = null;
                openBundle(name);
            } else {
                BattleState.bundleStream = openResource(BattleState.bundleName + "." + BattleState.chunkIndex);
                loadChunkTable();
            }
        } else if (BattleState.bundleStream == null) {
            if (BattleState.chunkIndex == 0) {
                String name = BattleState.bundleName;
                BattleState.bundleName = null;
                openBundle(name);
            } else {
                BattleState.bundleStream = openResource(BattleState.bundleName + "." + BattleState.chunkIndex);
            }
        }
        // The table gives the block's byte offset and, from the next entry, its size.
        int localOffset = index - BattleState.chunkOffsets[BattleState.chunkIndex];
        int start = BattleState.chunkTable[localOffset];
        int size = BattleState.chunkTable[localOffset + 1] - BattleState.chunkTable[localOffset];
        int skipTo = start;
        // Streams only move forward. When bytesRead is past the target, the stream is reopened and
        // the whole offset is skipped; otherwise only the gap is skipped. Example: bytesRead 100
        // and start 160 skip 60; bytesRead 200 reopens and skips 160.
        if (BattleState.bytesRead != skipTo) {
            if (BattleState.bytesRead > skipTo) {
                closeStream();
                if (BattleState.chunkIndex == 0) {
                    BattleState.bundleStream = openResource(BattleState.bundleName);
                } else {
                    BattleState.bundleStream = openResource(BattleState.bundleName + "." + BattleState.chunkIndex);
                }
            } else {
                skipTo -= BattleState.bytesRead;
            }
            skipBytes(skipTo);
        }
        // A non-empty block's first byte goes to lastByte, and the returned size counts only the
        // bytes after it. An empty block returns 0 with nothing read.
        if (size > 0) {
            BattleState.lastByte = readByte() & 255;
            size--;
        }
        return size;
    }

    /**
     * Opens the record store, creating it if absent.
     */
    private static boolean openStore(BattleState state, String name) {
        try {
            state.store = RecordStore.openRecordStore(name, true);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Fails when the store does not exist, which saveData and loadData use to tell a first save
     * from a later one.
     */
    private static boolean openReadStore(BattleState state, String name) {
        try {
            state.store = RecordStore.openRecordStore(name, false);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Closes whatever store the last open call left in state.store.
     */
    private static boolean closeStore(BattleState state) {
        try {
            state.store.closeRecordStore();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * The first save creates the store and adds a record, which becomes record 1 in a new record
     * store. Later saves overwrite record 1. The first 63 bytes of data are written, and the store
     * is closed on both success and failure.
     */
    private static boolean saveData(BattleState state, String name, byte[] data, int length) {
        try {
            if (!openReadStore(state, name)) {
                openStore(state, name);
                state.store.addRecord(data, 0, 63);
            } else {
                state.store.setRecord(1, data, 0, 63);
            }
        } catch (Exception ex) {
            closeStore(state);
            return false;
        }
        closeStore(state);
        return true;
    }

    /**
     * Copies record 1 into data and accepts it only at exactly 63 bytes. A missing store returns
     * false with data untouched.
     */
    private static boolean loadData(BattleState state, String name, byte[] data, int length) {
        byte[] record;
        if (!openReadStore(state, name)) {
            return false;
        }
        try {
            record = state.store.getRecord(1);
            System.arraycopy(record, 0, data, 0, record.length);
        } catch (Exception ex) {
            closeStore(state);
            return false;
        }
        closeStore(state);
        if (record == null) {
            return false;
        }
        if (record.length != 63) {
            return false;
        }

        return true;
    }

    /**
     * Writes the 63-byte save record. Bytes 0-5 are defeated flags. Bytes 6-9 (score), 10-29 (five
     * scores) and 46-49 (total score) are big-endian ints. Bytes 30-44 hold five three-character
     * names. Bytes 45, 50 and 51 are option values. Bytes 53-59 and 62 are flags. Bytes 60 and 61
     * are never written here. Returns false if there is no buffer.
     */
    static boolean saveState(BattleState state) {
        // Without a buffer nothing is written, and loadState depends on the same buffer.
        if (state.saveBuffer == null) {
            return false;
        }
        state.saveBuffer[0] = (byte) (state.defeated[0] ? 1 : 0);
        state.saveBuffer[1] = (byte) (state.defeated[1] ? 1 : 0);
        state.saveBuffer[2] = (byte) (state.defeated[2] ? 1 : 0);
        state.saveBuffer[3] = (byte) (state.defeated[3] ? 1 : 0);
        state.saveBuffer[4] = (byte) (state.defeated[4] ? 1 : 0);
        state.saveBuffer[5] = (byte) (state.defeated[5] ? 1 : 0);
        // Each int is stored big-endian. Example: 70000 becomes bytes 0, 1, 17, 112.
        state.saveBuffer[6] = (byte) (state.score >>> 24);
        state.saveBuffer[7] = (byte) (state.score >> 16);
        state.saveBuffer[8] = (byte) (state.score >> 8);
        state.saveBuffer[9] = (byte) state.score;
        state.saveBuffer[10] = (byte) (state.scores[0] >>> 24);
        state.saveBuffer[11] = (byte) (state.scores[0] >> 16);
        state.saveBuffer[12] = (byte) (state.scores[0] >> 8);
        state.saveBuffer[13] = (byte) state.scores[0];
        state.saveBuffer[14] = (byte) (state.scores[1] >>> 24);
        state.saveBuffer[15] = (byte) (state.scores[1] >> 16);
        state.saveBuffer[16] = (byte) (state.scores[1] >> 8);
        state.saveBuffer[17] = (byte) state.scores[1];
        state.saveBuffer[18] = (byte) (state.scores[2] >>> 24);
        state.saveBuffer[19] = (byte) (state.scores[2] >> 16);
        state.saveBuffer[20] = (byte) (state.scores[2] >> 8);
        state.saveBuffer[21] = (byte) state.scores[2];
        state.saveBuffer[22] = (byte) (state.scores[3] >>> 24);
        state.saveBuffer[23] = (byte) (state.scores[3] >> 16);
        state.saveBuffer[24] = (byte) (state.scores[3] >> 8);
        state.saveBuffer[25] = (byte) state.scores[3];
        state.saveBuffer[26] = (byte) (state.scores[4] >>> 24);
        state.saveBuffer[27] = (byte) (state.scores[4] >> 16);
        state.saveBuffer[28] = (byte) (state.scores[4] >> 8);
        state.saveBuffer[29] = (byte) state.scores[4];
        // Each name contributes three chars cast to single bytes, so only the low byte of each
        // char is kept.
        state.saveBuffer[30] = (byte) state.names[0][0];
        state.saveBuffer[31] = (byte) state.names[0][1];
        state.saveBuffer[32] = (byte) state.names[0][2];
        state.saveBuffer[33] = (byte) state.names[1][0];
        state.saveBuffer[34] = (byte) state.names[1][1];
        state.saveBuffer[35] = (byte) state.names[1][2];
        state.saveBuffer[36] = (byte) state.names[2][0];
        state.saveBuffer[37] = (byte) state.names[2][1];
        state.saveBuffer[38] = (byte) state.names[2][2];
        state.saveBuffer[39] = (byte) state.names[3][0];
        state.saveBuffer[40] = (byte) state.names[3][1];
        state.saveBuffer[41] = (byte) state.names[3][2];
        state.saveBuffer[42] = (byte) state.names[4][0];
        state.saveBuffer[43] = (byte) state.names[4][1];
        state.saveBuffer[44] = (byte) state.names[4][2];
        // Bytes 45, 50 and 51 come from the first three items of menu 1. loadState reads back 45
        // and 50.
        state.saveBuffer[45] = state.menus[1].items[0].value;
        state.saveBuffer[46] = (byte) (state.totalScore >>> 24);
        state.saveBuffer[47] = (byte) (state.totalScore >> 16);
        state.saveBuffer[48] = (byte) (state.totalScore >> 8);
        state.saveBuffer[49] = (byte) state.totalScore;
        state.saveBuffer[50] = state.menus[1].items[1].value;
        state.saveBuffer[51] = state.menus[1].items[2].value;
        state.saveBuffer[52] = 0;
        if (state.firstRun) {
            state.saveBuffer[53] = 1;
        } else {
            state.saveBuffer[53] = 0;
        }
        // On screens 24 and 41 bytes 54 and 55 are left as they were, so the previously saved
        // fighter kinds stay in the buffer.
        if (state.screen != 24 && state.screen != 41) {
            // -2 marks a pending state instead of a slot; hasNoProgress checks for it.
            state.saveBuffer[54] = state.matchLost ? -2 : state.player.kind;
            state.saveBuffer[55] = state.opponent.kind;
        }
        // Each flag is stored as 1 or 0. loadState treats only 1 as true.
        if (state.saveFlags[0]) {
            state.saveBuffer[56] = 1;
        } else {
            state.saveBuffer[56] = 0;
        }
        if (state.saveFlags[1]) {
            state.saveBuffer[57] = 1;
        } else {
            state.saveBuffer[57] = 0;
        }
        if (state.saveFlags[2]) {
            state.saveBuffer[58] = 1;
        } else {
            state.saveBuffer[58] = 0;
        }
        if (BattleState.musicOn) {
            state.saveBuffer[59] = 1;
        } else {
            state.saveBuffer[59] = 0;
        }
        if (state.savedPaused) {
            state.saveBuffer[62] = 1;
        } else {
            state.saveBuffer[62] = 0;
        }
        // The same record store name is used by loadState.
        return saveData(state, "GloftSTFI", state.saveBuffer, 63);
    }

    static boolean loadState(BattleState state) {
        // When no valid record exists, the first two option items get defaults on a first run or
        // buffer values otherwise, the third is set to 0, and the record is written at once, so
        // the result is saveState's.
        if (!loadData(state, "GloftSTFI", state.saveBuffer, 63)) {
            state.menus[1].items[0].value = state.firstRun ? 1 : state.saveBuffer[45];
            state.menus[1].items[1].value = state.firstRun ? 0 : state.saveBuffer[50];
            if (state.firstRun) {
                state.saveBuffer[45] = 1;
                state.saveBuffer[50] = 0;
            }
            state.menus[1].items[2].value = 0;
            return saveState(state);
        }
        // Each defeated flag is true only for a stored 1.
        state.defeated[0] = state.saveBuffer[0] == 1;
        state.defeated[1] = state.saveBuffer[1] == 1;
        state.defeated[2] = state.saveBuffer[2] == 1;
        state.defeated[3] = state.saveBuffer[3] == 1;
        // Slot 4 counts as defeated whatever the record holds, as in resetState.
        state.defeated[4] = true;
        state.defeated[5] = state.saveBuffer[5] == 1;
        // Each byte is masked after shifting to undo sign extension. Example: byte -1 shifted by
        // 16 is masked to 16711680, contributing only its own 8 bits.
        state.score = ((state.saveBuffer[6] << 24) & -16777216) | ((state.saveBuffer[7] << 16) & 16711680) | ((state.saveBuffer[8] << 8) & 65280) | (state.saveBuffer[9] & 255);
        state.scores[0] = ((state.saveBuffer[10] << 24) & -16777216) | ((state.saveBuffer[11] << 16) & 16711680) | ((state.saveBuffer[12] << 8) & 65280) | (state.saveBuffer[13] & 255);
        state.scores[1] = ((state.saveBuffer[14] << 24) & -16777216) | ((state.saveBuffer[15] << 16) & 16711680) | ((state.saveBuffer[16] << 8) & 65280) | (state.saveBuffer[17] & 255);
        state.scores[2] = ((state.saveBuffer[18] << 24) & -16777216) | ((state.saveBuffer[19] << 16) & 16711680) | ((state.saveBuffer[20] << 8) & 65280) | (state.saveBuffer[21] & 255);
        state.scores[3] = ((state.saveBuffer[22] << 24) & -16777216) | ((state.saveBuffer[23] << 16) & 16711680) | ((state.saveBuffer[24] << 8) & 65280) | (state.saveBuffer[25] & 255);
        state.scores[4] = ((state.saveBuffer[26] << 24) & -16777216) | ((state.saveBuffer[27] << 16) & 16711680) | ((state.saveBuffer[28] << 8) & 65280) | (state.saveBuffer[29] & 255);
        state.names[0][0] = (char) state.saveBuffer[30];
        state.names[0][1] = (char) state.saveBuffer[31];
        state.names[0][2] = (char) state.saveBuffer[32];
        state.names[1][0] = (char) state.saveBuffer[33];
        state.names[1][1] = (char) state.saveBuffer[34];
        state.names[1][2] = (char) state.saveBuffer[35];
        state.names[2][0] = (char) state.saveBuffer[36];
        state.names[2][1] = (char) state.saveBuffer[37];
        state.names[2][2] = (char) state.saveBuffer[38];
        state.names[3][0] = (char) state.saveBuffer[39];
        state.names[3][1] = (char) state.saveBuffer[40];
        state.names[3][2] = (char) state.saveBuffer[41];
        state.names[4][0] = (char) state.saveBuffer[42];
        state.names[4][1] = (char) state.saveBuffer[43];
        state.names[4][2] = (char) state.saveBuffer[44];
        // A 0 terminator at index 3 means each name array must hold at least four chars.
        state.names[0][3] = 0;
        state.names[1][3] = 0;
        state.names[2][3] = 0;
        state.names[3][3] = 0;
        state.names[4][3] = 0;
        state.menus[1].items[0].value = state.saveBuffer[45];
        state.totalScore = ((state.saveBuffer[46] << 24) & -16777216) | ((state.saveBuffer[47] << 16) & 16711680) | ((state.saveBuffer[48] << 8) & 65280) | (state.saveBuffer[49] & 255);
        state.menus[1].items[1].value = state.saveBuffer[50];
        state.firstRun = state.saveBuffer[53] == 1;
        // The kinds come back as stored, so a saved -2 marker in byte 54 becomes the player's kind
        // here.
        state.player.kind = state.saveBuffer[54];
        state.opponent.kind = state.saveBuffer[55];
        if (state.saveBuffer[56] == 1) {
            state.saveFlags[0] = true;
        } else {
            state.saveFlags[0] = false;
        }
        if (state.saveBuffer[57] == 1) {
            state.saveFlags[1] = true;
        } else {
            state.saveFlags[1] = false;
        }
        if (state.saveBuffer[58] == 1) {
            state.saveFlags[2] = true;
        } else {
            state.saveFlags[2] = false;
        }
        if (state.saveBuffer[59] == 1) {
            BattleState.musicOn = true;
        } else {
            BattleState.musicOn = false;
        }
        state.savedPaused = state.saveBuffer[62] == 1;
        return true;
    }

    /**
     * Clears the three save flags and all defeated flags except slot 4, and zeroes score and
     * points. The high-score table and names are kept.
     */
    static void resetState(BattleState state) {
        for (int i = 0; i < 3; i++) {
            state.saveFlags[i] = false;
        }
        for (int j = 0; j < 6; j++) {
            state.defeated[j] = false;
        }
        state.defeated[4] = true;
        // chooseTarget compares defeatedCount with maxRounds to decide when slot 5 is forced.
        state.defeatedCount = 0;
        // Only slot 4 is set at this point, so defeatedCount always ends at 1 here.
        for (int k = 0; k < 6; k++) {
            if (state.defeated[k]) {
                state.defeatedCount++;
            }
        }
        state.score = 0;
        state.points = 0;
    }

    static void newGame(BattleState state) {
        resetState(state);
        state.menus[1].items[0].value = 1;
        state.menus[1].items[1].value = 0;
        // The default high-score table runs from 40000 down to 5000, each entry paired with a
        // three-letter name below.
        state.scores[0] = 40000;
        state.scores[1] = 30000;
        state.scores[2] = 20000;
        state.scores[3] = 10000;
        state.scores[4] = 5000;
        BattleState.copyString(state.names[0], "SFA");
        BattleState.copyString(state.names[1], "CAP");
        BattleState.copyString(state.names[2], "COM");
        BattleState.copyString(state.names[3], "MOB");
        BattleState.copyString(state.names[4], "ILE");
        state.savedPaused = false;
        state.firstRun = true;
        // Kind -1 means no fighter chosen, which drawScreen and handleInput treat as an empty
        // side. Nothing here writes the record store.
        state.player.kind = -1;
        state.opponent.kind = -1;
    }

    /**
     * Returns true only when no living slot is defeated, score is 0, and the saved byte 54 is not
     * -2.
     */
    static boolean hasNoProgress(BattleState state) {
        // Any defeated roster slot, or a non-zero score, returns false at once.
        for (int i = 0; i < 6; i++) {
            if ((state.inRoster[i] && state.defeated[i]) || state.score != 0) {
                return false;
            }
        }
        // saveState writes -2 into byte 54 after a lost match.
        if (state.saveBuffer[54] == -2) {
            return false;
        }
        return true;
    }

    /**
     * Sprite set 7 + paletteIdx: the opponent, given palette 1 by chooseTarget, uses set 8.
     */
    static Sprite getProjectileSprite(BattleState state, Fighter fighter) {
        return state.sprites[7 + fighter.paletteIdx];
    }

    /**
     * Checks the attacker's projectile against the defender's current hit boxes and, on contact,
     * applies damage or a block, spawns a hit burst and resets the projectile. Several early
     * returns skip the check entirely.
     */
    static void checkProjectileHit(BattleState state, Fighter attacker, Fighter defender) {
        if ((state.screen & 512) != 0) {
            return;
        }
        // A frame of Byte.MAX_VALUE marks the projectile as inactive.
        if (attacker.projectile.frame == Byte.MAX_VALUE) {
            return;
        }
        if (state.screen == 1154) {
            return;
        }
        // Projectiles more than 32768 world units away horizontally are not tested against boxes.
        if (BattleState.abs(attacker.projectile.worldX - defender.worldX) > 32768) {
            return;
        }
        // Defenders in states 6-8, or in actions 29-31 or 44, are skipped.
        if (defender.state == 6 || defender.state == 7 || defender.state == 8 || defender.action == 29 || defender.action == 30 || defender.action == 31 || defender.action == 44) {
            return;
        }
        // State 5 with altitude above zero is skipped as well.
        if (defender.state == 5 && defender.altitude > 0) {
            return;
        }
        // Column 2 of the projectile's projectileInfo row is its power, and a power of 0 never
        // hits.
        int power = FighterData.projectileInfo[attacker.projectile.kind][2];
        if (power == 0) {
            return;
        }
        // In guard mode 2 the defender is switched to action 7 or 6 with its horizontal speed
        // stopped, depending on state 0 or 1 (or state 5 with action 27 or 28). The attacker's
        // charge is cleared even before any overlap is tested.
        if (defender.guardMode == 2) {
            if (defender.state == 0 || (defender.state == 5 && defender.action == 27)) {
                Combat.setAction(state, defender, (byte) 7);
                defender.hVel = 0;
            } else if (defender.state == 1 || (defender.state == 5 && defender.action == 28)) {
                Combat.setAction(state, defender, (byte) 6);
                defender.hVel = 0;
            }
            Combat.clearCharge(attacker);
        }
        // 1 = hit, -2 = blocked
        int damage = 0;
        // The projectile's box is bounds[0] wide and bounds[1] tall, with its top at y +
        // bounds[3]. When direction is not 0 the box extends left of x by its width.
        int boxTop = attacker.projectile.y + attacker.projectile.bounds[3];
        int boxHeight = attacker.projectile.bounds[1];
        int boxLeft = attacker.projectile.x - (attacker.projectile.direction == 0 ? 0 : attacker.projectile.bounds[0]);
        int boxWidth = attacker.projectile.bounds[0];
        // The defender's current frame comes from action and frame, and each of its boxes is
        // tested. Box types 3, 4 and 5 are ignored.
        int frame = Combat.selectSprites(state, defender).getFrame(defender.action, defender.frame);
        int boxCount = Combat.selectSprites(state, defender).countBoxes(frame);
        for (int m = 0; m < boxCount; m++) {
            int box = Combat.selectSprites(state, defender).getBox(frame, m);
            // getBoxType is called again for each comparison with the same arguments.
            if (BattleScene.getBoxType(state, defender, box) != 3 && BattleScene.getBoxType(state, defender, box) != 4 && BattleScene.getBoxType(state, defender, box) != 5) {
                int fw = Combat.selectSprites(state, defender).getPartWidth(box);
                int fh = Combat.selectSprites(state, defender).getPartHeight(box);
                int frameLeft;
                int frameTop;
                // A defender facing 1 is mirrored: a part's x is measured back from the sprite's
                // right edge, screenX + spriteWidth - partX - width.
                if (defender.facing == 0) {
                    frameLeft = defender.screenX + Combat.selectSprites(state, defender).getPartX(frame, m);
                    frameTop = defender.screenY + Combat.selectSprites(state, defender).getPartY(frame, m);
                } else {
                    frameLeft = defender.screenX - Combat.selectSprites(state, defender).getPartX(frame, m) + FighterData.spriteWidth[defender.kind] - fw;
                    frameTop = defender.screenY + Combat.selectSprites(state, defender).getPartY(frame, m);
                }
                if (Combat.rectsOverlap(boxLeft, boxTop, boxWidth, boxHeight, frameLeft, frameTop, fw, fh)) {
                    // Overlapping a type 2 or 10 box sets -2, and later hits cannot replace it, so
                    // a block outweighs a hit whatever the box order.
                    if (BattleScene.getBoxType(state, defender, box) != 2 && BattleScene.getBoxType(state, defender, box) != 10) {
                        if (damage != -2) {
                            damage = 1;
                        }
                    } else {
                        damage = -2;
                    }
                }
            }
        }
        // No overlap leaves the projectile and defender untouched.
        if (damage == 0) {
            return;
        }
        // A defender already in action 6 or 7, including one just switched by guard mode 2, turns
        // any contact into a block with its own sound.
        if (defender.action == 7 || defender.action == 6) {
            playEffect(state, 11);
            damage = -2;
        }
        // Power above 300 deals power - 300, above 100 deals power - 100, and otherwise 1.
        // Example: 340 gives 40, 150 gives 50 and 80 gives 1. A block stays -2.
        if (damage == 1) {
            if (power > 300) {
                damage = power - 300;
            } else if (power > 100) {
                damage = power - 100;
            }
        }
        // A charged projectile sets both values to 20 × superLevel, even when blocked. Example:
        // level 2 gives 40.
        if (attacker.projectile.charged) {
            damage = 20 * attacker.superLevel;
            power = 20 * attacker.superLevel;
            Combat.clearCharge(attacker);
        }
        // A block reaches applyHit as damage -2 together with the power. Only positive damage
        // updates lastHitTime.
        Combat.applyHit(state, defender, damage, power, -1, -1);
        if (damage > 0) {
            state.lastHitTime = state.now;
        }
        defender.hit = true;
        attacker.hitLanded = true;
        // Only a hit, not a block, plays sound 9 and starts the burst, placed 8960 world units
        // ahead or 10240 behind depending on the projectile's direction.
        if (damage != -2) {
            playEffect(state, 9);
            attacker.burst.frame = 0;
            if (attacker.projectile.direction == 0) {
                attacker.burst.worldX = attacker.projectile.worldX + 8960;
            } else {
                attacker.burst.worldX = attacker.projectile.worldX - 10240;
            }
            // Converts between world units and pixels with the arena ratio: world × arenaWidth /
            // arenaUnits gives pixels, and the burst's altitude uses the inverse.
            attacker.projectile.x = attacker.projectile.worldX * state.arenaWidth / state.arenaUnits;
            attacker.burst.altitude = attacker.projectile.y * state.arenaUnits / state.arenaWidth;
            attacker.burst.type = 4;
            attacker.burst.frameCount = state.sprites[6].frameCount(attacker.burst.type);
            attacker.burst.pending = true;
        }
        // The projectile is reset and its kind advanced by one, so the next lookup uses the
        // following projectileInfo row, which must exist.
        attacker.projectile.frame = 0;
        attacker.projectile.speed = 0;
        attacker.projectile.phase = 0;
        attacker.projectile.kind++;
        attacker.projectile.animation = 1;
    }

    /**
     * Adds to the super gauge and clamps it at 100.
     */
    static void addSuperGauge(BattleState state, Fighter fighter, int amount) {
        int gain = amount;
        // CPU fighters gain half, rounded down by integer division: 5 becomes 2.
        if (fighter.cpu) {
            gain /= 2;
        }
        fighter.superGauge += gain;
        // With noCharge set, a human fighter's gauge is filled to 100 on any call.
        if (state.noCharge && !fighter.cpu) {
            fighter.superGauge = 100;
        }
        if (fighter.superGauge > 100) {
            fighter.superGauge = 100;
        }
    }

    /**
     * Clears charging, freeze, level and gauge for both fighters.
     */
    static void clearSuperState(BattleState state) {
        state.player.charging = false;
        state.player.superFreeze = false;
        state.player.superLevel = 0;
        state.player.superGauge = 0;
        state.opponent.charging = false;
        state.opponent.superFreeze = false;
        state.opponent.superLevel = 0;
        state.opponent.superGauge = 0;
    }

    /**
     * Returns without playing when the sound is missing or option item 2 of menu 1 (saved in byte
     * 51) is non-zero.
     */
    static void playSound(BattleState state, int id, int arg) {
        if (BattleState.isSoundMissing(id) || state.menus[1].items[2].value != 0) {
            return;
        }
        // Only ids 0-32 play, all on channel 0. Id 24 has its volume set to the music volume
        // first.
        if (id >= 0 && id < 33) {
            if (id == 24) {
                SoundManager.setVolume(id, Settings.musicVolume);
            }
            SoundManager.playSound(0, id, 1, 100, 0);
        }
    }

    /**
     * Reports whether channel 0 is busy, whatever id is passed. That is the channel playSound
     * uses. An exception counts as not playing.
     */
    static boolean isSoundPlaying(int id) {
        try {
            return SoundManager.isChannelPlaying(0);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Plays a sound unless it is missing, or another sound holds channel 0 and this id is not one
     * of 6 or 19-23.
     */
    static void playEffect(BattleState state, int id) {
        if (BattleState.isSoundMissing(id)) {
            return;
        }
        // While channel 0 is busy, ids 6 and 19-23 still start and other ids are dropped.
        if (isSoundPlaying(0) && id != 6 && id != 22 && id != 23 && id != 19 && id != 20 && id != 21) {
            return;
        }
        playSound(state, id, 0);
    }

    /**
     * Draws the screen base and the player's super gauge, skipping everything when screen bit 4096
     * is set unless loadPhase is 6. Screen 8 closes the entry pass before drawing and flushes
     * afterwards.
     */
    static void drawHud(BattleState state) {
        if ((state.screen & 4096) != 0 && state.loadPhase != 6) {
            return;
        }
        if (state.screen == 8) {
            state.endEntryPass(true);
        }
        if (!state.paintPending) {
            // The base is drawn only when no paint is pending. On screens 26657, 26912 and 26914
            // it is drawn once after clearPending, over a screen filled with colour 0, 40 pixels
            // lower, and then clearPending is reset.
            switch (state.screen) {
                case 26657:
                case 26912:
                case 26914:
                    if (BattleState.clearPending) {
                        state.graphics.setColor(0);
                        state.graphics.fillRect(0, 0, BattleState.screenWidth, BattleState.screenHeight);
                        state.drawScreenBase(state.baseId, state.screenX, 40 + state.viewY);
                        BattleState.clearPending = false;
                        break;
                    }
                    break;
                case 51099:
                case 51100:
                    state.drawScreenBase(state.baseId, state.screenX, state.viewY);
                    break;
                default:
                    state.drawScreenBase(state.baseId, state.screenX, state.viewY);
                    break;
            }
        }
        // blinkFrame steps every 15 ticks between 1 and 2 and indexes Palette.colors for the full
        // gauge's flashing strip.
        if (state.tick % 15 == 0) {
            state.blinkFrame++;
            if (state.blinkFrame > 2) {
                state.blinkFrame = 1;
            }
        }
        Fighter fighter = state.player;
        // The gauge is left out on the five listed screens.
        switch (state.screen) {
            case 16427:
            case 26657:
            case 26912:
            case 26914:
            case 51100:
                break;
            default: {
                // super gauge grows leftwards from x = 167 in three 24-pixel segments
                int barWidth = fighter.superGauge * 72 / 100;
                // 100 gauge points map to 72 pixels, three 24-pixel segments at x 95, 119 and 143.
                // Completed segments are drawn whole and the current one partly. Example: gauge 70
                // gives a 50-pixel bar from x 117, then the two completed segments are drawn over
                // it.
                int gaugeLevel = 0;
                // gaugeLevel counts completed segments (0-3) and selects the level frame of sprite
                // set 13 drawn below.
                if (fighter.superGauge < 33) {
                    // Example: a gauge of 50 gives a 36-pixel bar from x = 131 to 167.
                    int barX = 167 - barWidth;
                    state.graphics.setColor(48127);
                    state.graphics.fillRect(barX, 303, barWidth, 6);
                } else if (fighter.superGauge >= 33 && fighter.superGauge < 66) {
                    int barX = 167 - barWidth;
                    state.graphics.setColor(65280);
                    state.graphics.fillRect(barX, 303, barWidth, 6);
                    state.graphics.setColor(48127);
                    state.graphics.fillRect(143, 303, 24, 6);
                    gaugeLevel = 1;
                } else if (fighter.superGauge >= 66 && fighter.superGauge < 100) {
                    int barX = 167 - barWidth;
                    state.graphics.setColor(16711680);
                    state.graphics.fillRect(barX, 303, barWidth, 6);
                    state.graphics.setColor(65280);
                    state.graphics.fillRect(119, 303, 24, 6);
                    state.graphics.setColor(48127);
                    state.graphics.fillRect(143, 303, 24, 6);
                    gaugeLevel = 2;
                } else if (fighter.superGauge >= 100) {
                    state.graphics.setColor(16711680);
                    state.graphics.fillRect(95, 303, 24, 6);
                    state.graphics.setColor(65280);
                    state.graphics.fillRect(119, 303, 24, 6);
                    state.graphics.setColor(48127);
                    state.graphics.fillRect(143, 303, 24, 6);
                    // At 100 a 75-pixel strip above the bar flashes between two palette colours.
                    state.graphics.setColor(Palette.colors[state.blinkFrame]);
                    state.graphics.fillRect(93, 294, 75, 6);
                    // Frame 4 is centred in the strip using Palette.sizes[2] as its width.
                    // Example: a width of 35 gives x = 95 + 40 / 2 = 115.
                    state.sprites[13].draw(state.graphics, 4, 95 + (75 - Palette.sizes[2] >> 1), 294, 0, 0, 0);
                    gaugeLevel = 3;
                }
                // The gauge frame and level digit are drawn after the bars so they lie on top.
                state.sprites[12].draw(state.graphics, 0, 81, 302, 0, 0, 0);
                state.sprites[13].draw(state.graphics, gaugeLevel + 0, 79, 298, 0, 0, 0);
                break;
            }
        }
        // Screen 8 pushes the finished frame out with flush.
        if (state.screen == 8) {
            state.flush();
        }
    }
}
