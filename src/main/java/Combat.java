final class Combat implements Palette, FontMap, Portraits {
    /**
     * Places follower relative to anchor: d1 is measured forward along the anchor's facing, then
     * the follower's own advanceOffsets row shifts it by column 0 or 1 depending on which way the
     * follower faces, and a non-negative d2 sets altitude as anchor altitude plus d2 minus column
     * 2. For example, anchor at worldX 10000 facing 0 with d1 4000 puts the follower at 14000
     * before its own offset is added.
     */
    static void advancePosition(BattleState battle, Fighter anchor, Fighter follower, int d1, int d2) {
        if (anchor.facing == 0) {
            follower.worldX = anchor.worldX + d1;
        } else {
            follower.worldX = anchor.worldX - d1;
        }
        if (follower.facing == 0) {
            follower.worldX += FighterData.advanceOffsets[follower.kind][0];
        } else {
            follower.worldX -= FighterData.advanceOffsets[follower.kind][1];
        }
        // A negative d2 (callers pass -1) leaves the follower's altitude untouched, though it is
        // still passed through battle.limit with 0 below.
        if (d2 >= 0) {
            follower.altitude = anchor.altitude + d2 - FighterData.advanceOffsets[follower.kind][2];
        }
        follower.altitude = battle.clampMin(follower.altitude, 0);
    }

    /**
     * Same placement as advancePosition but with the retreatOffsets table, and the horizontal
     * offset is subtracted for both facings rather than added for facing 0.
     */
    private static void retreatPosition(BattleState battle, Fighter anchor, Fighter follower, int d1, int d2) {
        if (anchor.facing == 0) {
            follower.worldX = anchor.worldX + d1;
        } else {
            follower.worldX = anchor.worldX - d1;
        }
        if (follower.facing == 0) {
            follower.worldX -= FighterData.retreatOffsets[follower.kind][0];
        } else {
            follower.worldX -= FighterData.retreatOffsets[follower.kind][1];
        }
        if (d2 >= 0) {
            follower.altitude = anchor.altitude + d2 - FighterData.retreatOffsets[follower.kind][2];
        }
        follower.altitude = battle.clampMin(follower.altitude, 0);
    }

    /**
     * True for the actions treated as airborne attacks; checkCollision uses this to ignore such
     * attacks while their animation is playing backwards (phase 1).
     */
    static boolean isNormalAttack(Fighter f) {
        switch (f.action) {
            case 2: case 3: case 4: case 11: case 12: case 13:
            case 14: case 15: case 16: case 17: case 18:
            case 19: case 21: case 22: case 23: case 24:
            case 25: case 26:
                return true;
            default:
                return false;
        }
    }

    /**
     * True only for actions 21 to 26; checkCollision and applyHit use it to give these actions
     * fixed block and knock-back rules.
     */
    private static boolean isAirAttack(Fighter f) {
        switch (f.action) {
            case 21: case 22: case 23: case 24: case 25: case 26:
                return true;
            default:
                return false;
        }
    }

    /**
     * Plays effect 12 and arms all three popups of the fighter with staggered start times of now,
     * now plus 100 and now plus 200 ms, so drawEffects reveals them one after another; each later
     * popup is shifted sideways by 10 to 17 pixels and rises at its own speed.
     */
    private static void spawnEffects(BattleState battle, Fighter f) {
        GameHelper.playEffect(battle, 12);
        f.popups[0].frame = 0;
        f.popups[0].startTime = battle.now;
        // Popups are centred on the width of sprite part 0 and start at the ground line, 30 pixels
        // above the bottom of the view; projectToScreen later recomputes y from altitude.
        f.popups[0].x = f.screenX + (selectSprites(battle, f).getPartWidth(0) >> 1);
        f.popups[0].y = battle.viewY + battle.viewHeight - 20 - 10;
        // altitude is the popup's height in the same fixed-point units as a fighter's, so 8191
        // maps to (8191*80)>>16 = 9 pixels above the ground line once projectToScreen runs.
        f.popups[0].altitude = 8191;
        f.popups[0].speed = 10000;
        f.popups[1].frame = 0;
        f.popups[1].startTime = battle.now + 100L;
        f.popups[1].x = f.screenX + (selectSprites(battle, f).getPartWidth(0) >> 1);
        if (f.facing == 0) {
            // nextRandom() & 7 adds 0 to 7, so this popup lands 10 to 17 pixels behind the
            // fighter's facing, while popup 2 below goes the opposite way.
            f.popups[1].x -= 10 + (battle.nextRandom() & 7);
        } else {
            f.popups[1].x += 10 + (battle.nextRandom() & 7);
        }
        f.popups[1].y = battle.viewY + battle.viewHeight - 20 - 10;
        f.popups[1].altitude = 8191;
        f.popups[1].speed = 13000;
        f.popups[2].frame = 0;
        f.popups[2].startTime = battle.now + 200L;
        f.popups[2].x = f.screenX + (selectSprites(battle, f).getPartWidth(0) >> 1);
        if (f.facing == 0) {
            f.popups[2].x += 10 + (battle.nextRandom() & 7);
        } else {
            f.popups[2].x -= 10 + (battle.nextRandom() & 7);
        }
        f.popups[2].y = battle.viewY + battle.viewHeight - 20 - 10;
        f.popups[2].altitude = 8191;
        f.popups[2].speed = 8000;
    }


    /**
     * Both fighters share sprites[4] when they are the same kind, so a mirror match uses one sheet
     * and drawPlayer tells them apart by palette; otherwise the enemy uses sprites[5].
     */
    static Sprite selectSprites(BattleState battle, Fighter f) {
        if (f == battle.player || battle.opponent.kind == battle.player.kind) {
            return battle.sprites[4];
        }
        return battle.sprites[5];
    }

    /**
     * Advances one fighter for one frame: guard decay, the per-kind scripted branches that react
     * to the current action, step and frame, ground bounce, gravity and landing, state 5 slide
     * recovery, horizontal motion along the facing, and the guard mode choice. It must run after
     * drawPlayer has advanced loops and frame and before actionStarted and hitLanded are needed
     * again, because it clears both at the end.
     */
    static void updateUnit(BattleState battle, Fighter f) {
        // With flag bit 0x200 set the player's fighter is frozen entirely; the computer fighter
        // keeps updating.
        if ((battle.screen & 0x200) != 0 && !f.cpu) {
            return;
        }
        // Any update of the player's fighter turns on countHits, which applyDamage reads before
        // adding to hits and bonusHits.
        if (!f.cpu) {
            battle.countHits = true;
        }
        // The damage trail drains by 2 while above 25 and by 1 otherwise, combined with
        // frameTime>>6 through battle.clampMin, and is then kept from going negative.
        if (f.damageTrail > 0) {
            f.damageTrail -= battle.clampMin(f.damageTrail > 25 ? 2 : 1, (int) (battle.frameTime >> 6));
            f.damageTrail = battle.clampMin(f.damageTrail, 0);
        }
        // State 3 is forced by setAction for actions whose loop mode is 3, so those actions skip
        // scripts, physics and movement until drawPlayer moves the fighter on to its follow-up
        // action.
        if (f.state == 3) {
            return;
        }
        // State 4 clears dizzyStart every update, which isDizzy treats as the timer
        // having started long ago.
        if (f.state == 4) {
            f.dizzyStart = 0L;
        }
        battle.updateCamera(f);
        switch (f.kind) {
            case 0: case 3: case 5:
                // Kinds 0, 3 and 5 share one script; action 33, and for kind 0 also action 40,
                // take the projectile branch in the else part below.
                if (f.action != 33 && (f.kind != 0 || f.action != 40)) {
                    // Once action 20 in state 4 reaches altitude 12800, the fighter switches to
                    // action 35 and is held in the air with gravity and movement off; 12800 is 15
                    // pixels above ground after the 80/65536 projection.
                    if (f.action == 20 && f.state == 4 && f.altitude >= 12800) {
                        setAction(battle, f, (byte) 35);
                        f.altitude = battle.clampMin(12800, f.altitude);
                        f.ignoreGravity = true;
                        f.canMove = false;
                    } else if (f.action == 35 && f.loops == f.loopLimit) {
                        setAction(battle, f, (byte) 20);
                        f.state = 2;
                        f.inAir = true;
                        f.altitude = battle.clampMin(12800, f.altitude);
                        f.vVel = -FighterData.moveTable[f.kind][5];
                        f.canMove = true;
                        f.ignoreGravity = false;
                    } else if ((f.kind == 3 && f.action == 40 || f.action == 37) && f.hVel != 0) {
                        // slide back towards zero horizontal speed
                        if (f.hVel < 0) {
                            // Friction of 391 per 64 time units pulls hVel back towards zero
                            // without crossing it; with frameTime 32, hVel -3000 becomes -3000 +
                            // ((391*32)>>6) = -2805.
                            f.hVel = (int) (f.hVel + (391L * battle.frameTime >> 6));
                            if (f.hVel > 0) {
                                f.hVel = 0;
                            }
                        } else if (f.hVel > 0) {
                            f.hVel = (int) (f.hVel - (391L * battle.frameTime >> 6));
                            if (f.hVel < 0) {
                                f.hVel = 0;
                            }
                        }
                    } else if ((f.kind == 3 && f.action == 40 || f.action == 37) && f.vVel <= 0) {
                        // This is reached only once hVel is already zero, because the branch above
                        // catches non-zero hVel first; when vertical speed is no longer positive
                        // the fighter moves to action 38 and any charge is cleared.
                        setAction(battle, f, (byte) 38);
                        if (f.charging) {
                            clearCharge(f);
                        }
                    } else if (f.action == 45 && f.frame == 1 && f.opponent.action != 29) {
                        setAction(battle, f.opponent, (byte) 29);
                        flipDirection(battle, f.opponent);
                        flipDirection(battle, f);
                        retreatPosition(battle, f, f.opponent, 4608, 55328);
                    } else if (f.action == 46 && f.opponent.state != 8 && f.opponent.state != 7) {
                        f.loopLimit = 1;
                        f.opponent.state = 8;
                        f.opponent.vVel = 8000;
                        f.opponent.hVel = -3000;
                        // The damage value comes from column 4 of the action's info row, the same
                        // value checkCollision reads.
                        applyDamage(battle, f.opponent, f.actionInfo[f.action][4]);
                        if (f.opponent.health <= 0) {
                            f.opponent.state = 7;
                        }
                        f.opponent.ignoreGravity = false;
                    } else if (f.action == 46 && f.loops == f.loopLimit) {
                        setAction(battle, f, (byte) 0);
                        f.state = 0;
                    }
                } else {
                    // A shot is spawned only when no projectile of this fighter is active (frame
                    // 127), on loop 0, and on the first update after entering the action, since
                    // setAction sets actionStarted and the end of this method clears it.
                    if (f.projectile.frame == 127 && f.loops == 0 && f.actionStarted) {
                        if (f.facing == 0) {
                            // worldX is a world position 18000 units ahead of the body; facing 1
                            // measures from the far edge of the body width so the shot starts on
                            // the leading side.
                            f.projectile.worldX = f.worldX + 18000;
                        } else {
                            f.projectile.worldX = f.worldX + FighterData.bodySize[f.kind][0] - 18000;
                        }
                        f.projectile.direction = f.facing;
                        // Projectile x is the screen projection of worldX, the same scaling
                        // projectToScreen applies every frame.
                        f.projectile.x = f.projectile.worldX * battle.arenaWidth / battle.arenaUnits;
                        f.projectile.y = f.screenY - 53;
                        // Kinds other than 3 firing from action 40 get projectile kind 23; kind 3
                        // and action 33 get kind 0, which is flagged as hit when the fighter is
                        // charging.
                        if (f.kind != 3 && f.action != 33) {
                            f.projectile.kind = 23;
                            f.projectile.animation = 0;
                        } else {
                            f.projectile.kind = 0;
                            f.projectile.animation = 0;
                            if (f.charging) {
                                f.projectile.charged = true;
                            }
                        }
                        // frame and phase 0 restart the projectile animation; drawEffects
                        // advances phase and derives frame from it.
                        f.projectile.frame = 0;
                        f.projectile.phase = 0;
                    }
                    // When the action runs out of steps the fighter returns to action 10.
                    if (f.loops == f.loopLimit) {
                        setAction(battle, f, (byte) 10);
                    }
                }
                break;
            case 1:
                switch (f.action) {
                    case 43:
                        f.attacking = true;
                        // Kind 1 fires on step 1 while frame is still 0; frame is forced to 1 and
                        // progress set to match, so the next drawPlayer pass continues from frame
                        // 1 instead of snapping back.
                        if (f.projectile.frame == 127 && f.loops == 1 && f.frame == 0) {
                            if (f.frame < 1) {
                                f.frame = 1;
                                // progress is a 16-bit fraction of the animation; with 4 frames,
                                // (1<<16)/4 = 16384, which drawPlayer maps back to frame
                                // (16384*4)>>16 = 1.
                                f.progress = (f.frame << 16) / selectSprites(battle, f).frameCount(f.action);
                            }
                            if (f.facing == 0) {
                                f.projectile.worldX = f.worldX + 20000;
                            } else {
                                f.projectile.worldX = f.worldX + FighterData.bodySize[f.kind][0] - 20000;
                            }
                            f.projectile.direction = f.facing;
                            f.projectile.x = f.projectile.worldX * battle.arenaWidth / battle.arenaUnits;
                            f.projectile.y = f.screenY - 58;
                            f.projectile.kind = 21;
                            f.projectile.animation = 0;
                            f.projectile.frame = 0;
                            f.projectile.phase = 0;
                            if (f.charging) {
                                f.projectile.charged = true;
                            }
                        }
                        if (f.loops == f.loopLimit) {
                            setAction(battle, f, (byte) 10);
                        }
                        break;
                    case 33:
                    case 35:
                        if (f.loops == f.loopLimit) {
                            // At the end of action 33 or 35, up to three rollHit checks with
                            // ranges 500, 350 and 250 are tried in order; the first that passes
                            // while the super gauge is at least 8 restarts action 33 with two
                            // steps and plays attack 2, otherwise the fighter returns to action
                            // 10.
                            if (battle.checkInput((byte) 10, (byte) 127, (byte) 127, (byte) 127, f.facing, 0, 500) && f.superGauge >= 8) {
                                f.loops = 0;
                                f.loopLimit = 2;
                                setAction(battle, f, (byte) 33);
                                battle.playVoice(f, 2);
                            } else if (battle.checkInput((byte) 10, (byte) 127, (byte) 127, (byte) 127, f.facing, 0, 350) && f.superGauge >= 8) {
                                f.loops = 0;
                                f.loopLimit = 2;
                                setAction(battle, f, (byte) 33);
                                battle.playVoice(f, 2);
                            } else if (battle.checkInput((byte) 10, (byte) 127, (byte) 127, (byte) 127, f.facing, 0, 250) && f.superGauge >= 8) {
                                f.loops = 0;
                                f.loopLimit = 2;
                                setAction(battle, f, (byte) 33);
                                battle.playVoice(f, 2);
                            } else {
                                setAction(battle, f, (byte) 10);
                            }
                        }
                        break;
                    case 38:
                        // When action 38 ends the fighter is on the ground again in action 39 with
                        // all motion zeroed; until then, on its first update, it is held just off
                        // the ground with gravity and movement disabled.
                        if (f.loops == f.loopLimit) {
                            setAction(battle, f, (byte) 39);
                            f.hVel = 0;
                            f.vVel = 0;
                            f.altitude = 0;
                            f.ignoreGravity = false;
                            f.canMove = true;
                        } else if (f.actionStarted) {
                            f.altitude = battle.clampMin(f.altitude, 1);
                            f.ignoreGravity = true;
                            f.canMove = false;
                        }
                        break;
                    case 40:
                        // Action 40 waits for a confirmed hit (hitLanded, set by
                        // checkCollision) before jumping off into action 20.
                        if (f.hitLanded) {
                            setAction(battle, f, (byte) 20);
                            f.state = 2;
                            f.vVel = 10000;
                            // jump away from the screen edge the opponent is near
                            if (f.opponent.screenX + battle.screenX < 3 ||
                                    BattleState.screenWidth - battle.screenX - f.opponent.screenX - FighterData.spriteWidth[f.opponent.kind] < 3) {
                                // hVel is relative to facing, because the move at the end of this
                                // method adds it for facing 0 and subtracts it for facing 1, so
                                // -2000 jumps backwards.
                                f.hVel = -2000;
                            } else {
                                f.hVel = 2000;
                            }
                        }
                        break;
                    case 46:
                        // For kind 1, action 46 first grabs the opponent on its first update, then
                        // on frame 1 releases it with damage, and returns to action 10 when the
                        // last step ends.
                        if (f.loops == f.loopLimit) {
                            setAction(battle, f, (byte) 10);
                        } else if (f.actionStarted) {
                            // The grab turns both fighters round and places the opponent 15360
                            // units away at a d2 of 21840.
                            setAction(battle, f.opponent, (byte) 29);
                            flipDirection(battle, f.opponent);
                            flipDirection(battle, f);
                            retreatPosition(battle, f, f.opponent, 15360, 21840);
                        } else if (f.frame == 1 && f.opponent.ignoreGravity) {
                            setAction(battle, f.opponent, (byte) 44);
                            f.opponent.state = 8;
                            f.opponent.altitude = 0;
                            f.opponent.hVel = 0;
                            f.opponent.vVel = 0;
                            f.opponent.ignoreGravity = false;
                            f.opponent.knockedDown = true;
                            f.opponent.reverse = true;
                            // A d2 of -1 keeps the opponent's altitude, which was just set to 0.
                            retreatPosition(battle, f, f.opponent, 16640, -1);
                            spawnEffects(battle, f.opponent);
                            applyDamage(battle, f.opponent, f.actionInfo[f.action][4]);
                            f.opponent.burst.frame = 0;
                            f.opponent.burst.worldX = f.worldX;
                            // The burst is placed in world units and marked pending;
                            // projectToScreen projects it to screen x and y on its next call and
                            // clears pending.
                            f.opponent.burst.worldX += f.facing == 0 ? 16640 : -4096;
                            f.opponent.burst.altitude = 8000;
                            f.opponent.burst.type = 0;
                            f.opponent.burst.frameCount = 4;
                            f.opponent.burst.pending = true;
                            if (f.opponent.health <= 0) {
                                f.opponent.state = 7;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (f.action) {
                    case 19:
                        // Kind 2 drops its attacking lock on frame 2 of action 19, which lets
                        // checkCollision test that action again.
                        if (f.attacking && f.frame == 2) {
                            f.attacking = false;
                        }
                        break;
                    case 33:
                        // Action 33 ends in a fall: charge is cleared, then action 20, state 2 and
                        // inAir are set.
                        if (f.loops == f.loopLimit) {
                            if (f.charging) {
                                clearCharge(f);
                            }
                            setAction(battle, f, (byte) 20);
                            f.state = 2;
                            f.inAir = true;
                        }
                        break;
                    case 45:
                        // Action 45 lifts the opponent into action 27 with gravity off on frame 0,
                        // placing it 4000 ahead at a d2 of 66976, then switches it to action 29 on
                        // frame 1.
                        if (f.frame == 0) {
                            setAction(battle, f.opponent, (byte) 27);
                            f.opponent.ignoreGravity = true;
                            f.opponent.knockedDown = false;
                            advancePosition(battle, f, f.opponent, 4000, 66976);
                        } else if (f.frame == 1) {
                            setAction(battle, f.opponent, (byte) 29);
                        }
                        break;
                    case 32:
                        // Action 32 fires its projectile only on the last step and only if none is
                        // active, then returns the fighter to action 0, state 0.
                        if (f.projectile.frame == 127 && f.loops == f.loopLimit) {
                            if (f.facing == 0) {
                                f.projectile.worldX = f.worldX + 11520;
                            } else {
                                f.projectile.worldX = f.worldX + FighterData.bodySize[f.kind][0] - 11520;
                            }
                            f.projectile.direction = f.facing;
                            f.projectile.x = f.projectile.worldX * battle.arenaWidth / battle.arenaUnits;
                            f.projectile.y = f.screenY - 67;
                            f.projectile.kind = 2;
                            f.projectile.animation = 0;
                            f.projectile.frame = 0;
                            f.projectile.phase = 0;
                            setAction(battle, f, (byte) 0);
                            f.state = 0;
                        }
                        break;
                    case 46:
                        if (f.loops == f.loopLimit) {
                            setAction(battle, f, (byte) 0);
                            f.state = 0;
                        } else if (f.actionStarted && f.opponent.state != 8) {
                            setAction(battle, f.opponent, (byte) 44);
                            f.opponent.state = 8;
                            f.opponent.altitude = 0;
                            f.opponent.hVel = 0;
                            f.opponent.vVel = 0;
                            if (f.facing == 0) {
                                retreatPosition(battle, f, f.opponent, 6656, -1);
                            } else {
                                retreatPosition(battle, f, f.opponent, -6656, -1);
                            }
                            spawnEffects(battle, f.opponent);
                            f.opponent.burst.frame = 0;
                            f.opponent.burst.worldX = f.worldX;
                            f.opponent.burst.altitude = 8000;
                            f.opponent.burst.type = 0;
                            f.opponent.burst.frameCount = 4;
                            f.opponent.burst.pending = true;
                            applyDamage(battle, f.opponent, f.actionInfo[f.action][4]);
                            // Setting endTime makes drawPlayer stop advancing animations from this
                            // frame on.
                            battle.endTime = battle.now;
                            if (f.opponent.health <= 0) {
                                f.opponent.state = 7;
                            }
                            f.opponent.knockedDown = true;
                            f.opponent.ignoreGravity = false;
                            f.opponent.reverse = true;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // A fighter landing on frame 1 of action 44 bounces: the first bounce, marked by reverse,
        // is higher and faster; the second is smaller and sets flipped, which the landing code
        // below uses to choose the final action.
        if (f.action == 44 && f.frame == 1 && f.altitude == 0) {
            // bounce once after hitting the ground
            if (f.reverse) {
                f.hVel = -1500;
                f.vVel = 8000;
                f.flipped = false;
                f.reverse = false;
            } else {
                f.hVel = -750;
                f.vVel = 6000;
                f.flipped = true;
                f.knockedDown = true;
                f.canMove = true;
            }
        }
        // Gravity runs while the fighter is rising, above ground, or in action 29, unless
        // ignoreGravity is set by a scripted hold.
        if ((f.vVel > 0 || f.altitude > 0 || f.action == 29) && !f.ignoreGravity) {
            // Altitude changes by vVel scaled by frameTime/64; vVel 14000 with frameTime 64 raises
            // altitude by 14000 units, about 17 pixels on screen.
            f.altitude = (int) (f.altitude + (f.vVel * battle.frameTime >> 6));
            // Actions 29 and 44 fall with a fixed gravity of 2000; every other action uses the
            // fighter's own physics constant in column 5.
            if (f.action == 29 || f.action == 44) {
                f.vVel = (int) (f.vVel - (2000L * battle.frameTime >> 6));
            } else {
                f.vVel = (int) (f.vVel - (FighterData.moveTable[f.kind][5] * battle.frameTime >> 6));
            }
            if (f.altitude <= 0) {
                // landed
                f.altitude = 0;
                f.hVel = 0;
                // State 6 lands into action 31; the state is written again after setAction so it
                // stays 6.
                if (f.state == 6) {
                    setAction(battle, f, (byte) 31);
                    f.state = 6;
                } else if (f.action == 29 && (f.state == 7 || f.state == 8) && !f.flipped) {
                    // setAction may overwrite state with 3 when the new action's loop mode is 3,
                    // so the prior state is saved and restored.
                    byte savedState = f.state;
                    setAction(battle, f, (byte) 44);
                    f.state = savedState;
                    spawnEffects(battle, f);
                } else if (f.action == 29 && f.state == 7 && f.flipped) {
                    setAction(battle, f, (byte) 30);
                    f.flipped = false;
                } else if (f.action == 29 && f.state == 8 && f.flipped) {
                    setAction(battle, f, (byte) 31);
                    f.state = 6;
                    f.flipped = false;
                    if (f.dizzyStart == 1L) {
                        f.dizzyStart = battle.now;
                        battle.sprites[6].setAnimation(3);
                    }
                } else if (f.state == 5) {
                    setAction(battle, f, (byte) 10);
                    f.state = 6;
                } else if (f.kind != 1 || f.action != 43) {
                    setAction(battle, f, (byte) 10);
                }
                // All per-attack and per-hit flags are cleared on touchdown so the next action
                // starts fresh.
                f.locked = false;
                f.recovering = false;
                f.noPush = false;
                f.hurt = false;
                f.landReset = false;
                f.blocking = false;
                f.cornered = false;
                // inAir is cleared only outside battle.isMoveKeyHeld(zone).
                if (!battle.isMoveKeyHeld(f.moveKey)) {
                    f.inAir = false;
                }
            }
        }
        // State 5 is the pushed-back state from applyHit: a falling action 29 switches to action
        // 20, and hit or guard actions slide until hVel reaches zero.
        if (f.state == 5) {
            if (f.action == 29) {
                if (f.vVel < 0) {
                    setAction(battle, f, (byte) 20);
                }
            } else if (f.action == 28 || f.action == 6 || f.action == 27 || f.action == 7 || f.action == 0) {
                // hVel is negative while sliding back and rises by 391 per 64 time units; from
                // -1800 at frameTime 64 it takes five frames to reach zero.
                f.hVel = (int) (f.hVel + (391L * battle.frameTime >> 6));
                if (f.hVel >= 0) {
                    f.hVel = 0;
                    // Actions 28 and 6 recover into action 5 with state 1; actions 27 and 7
                    // recover into action 0 with state 0; action 0 only stops.
                    if (f.action == 28 || f.action == 6) {
                        f.state = 1;
                        setAction(battle, f, (byte) 5);
                    } else if (f.action == 27 || f.action == 7) {
                        f.state = 0;
                        setAction(battle, f, (byte) 0);
                    }
                    f.noPush = false;
                }
            }
        }
        // Horizontal motion follows facing: with hVel -1800, frameTime 64 and facing 0, worldX
        // drops by 1800; facing 1 moves it the other way by the same amount.
        f.worldX += f.facing == 0 ? (int) (f.hVel * battle.frameTime >> 6) :
                -((int) (f.hVel * battle.frameTime >> 6));
        if (f.opponent.cpu) {
            // The player's guard mode is cleared once this fighter's action has no damage or has
            // already landed, and its projectile is idle.
            if (f.opponent.guardMode != 0 && (f.actionInfo[f.action][4] == 0 || f.hitLanded) && f.projectile.frame == 127) {
                f.opponent.guardMode = 0;
            }
            // When the player faces this fighter and has no guard mode, one is rolled: after a
            // landed hit 75% give mode 2, otherwise the chance comes from the guardChance table
            // indexed by GameHelper.countAvailable.
            if (f.opponent.idleFlag == 1 && f.opponent.guardMode == 0) {
                if (f.hitLanded) {
                    f.opponent.guardMode = battle.nextRandom() % 100 < 75 ? (byte) 2 : (byte) 3;
                } else {
                    f.opponent.guardMode = battle.nextRandom() % 100 < FighterData.guardChance[GameHelper.countAvailable(battle)] ?
                            (byte) 2 : (byte) 3;
                }
            } else if (f.opponent.idleFlag == 0) {
                f.opponent.guardMode = 0;
            }
        }
        // The player's fighter's guard mode simply follows idleFlag: 2 when it is 1,
        // otherwise 3; checkCollision makes a mode 2 defender guard.
        if (!f.cpu) {
            f.guardMode = f.idleFlag == 1 ? (byte) 2 : (byte) 3;
        }
        // hitLanded and actionStarted live for one update only, so branches that test them fire
        // once per hit or per action change.
        f.hitLanded = false;
        f.actionStarted = false;
    }

    /**
     * Draws frame 11 or 12 of sprites[2] at the fighter's feet, 35 pixels above the bottom of the
     * view, under the same skip rules as drawPlayer; frame 12 is used once height reaches 80.
     */
    static void drawShadow(BattleState battle, Fighter f) {
        if ((battle.screen & 0x2000) != 0) {
            return;
        }
        if ((battle.screen & 0x200) != 0 && !f.cpu) {
            return;
        }
        // Flags 269 to 271 hide a fighter with no health once either fighter's matchState is 2;
        // flags 6154, 6409 and 6422 show only fighters whose matchState is 2.
        switch (battle.screen) {
            case 269:
            case 270:
            case 271:
                if (battle.player.wins != 2 && battle.opponent.wins != 2 || f.health > 0) {
                    break;
                }
                return;
            case 6154:
            case 6409:
            case 6422:
                if (f.wins != 2) {
                    return;
                }
                break;
        }
        int frameId = 0;
        if (f.boundsWidth < 80) {
            frameId = 11;
        } else {
            frameId = 12;
        }
        // The marker is centred by half of height and shifted by offset and the kind's
        // labelOffset; for facing 1 the sprite width is added and the shifts are mirrored.
        int baseX = battle.screenX + f.screenX;
        if (f.facing == 0) {
            // For flags 51098 to 51101 the marker is drawn and the method returns at once.
            if (battle.screen == 51099 || battle.screen == 51098 || battle.screen == 51100 || battle.screen == 51101) {
                battle.sprites[2].draw(battle.graphics, frameId, baseX + (f.boundsWidth >> 1) + f.boundsX +
                        FighterData.labelOffset[f.kind], battle.viewY + battle.viewHeight - 20 - 15, 0);
                return;
            }
            if (!battle.paused) {
                battle.sprites[2].draw(battle.graphics, frameId, baseX + (f.boundsWidth >> 1) +
                        f.boundsX + FighterData.labelOffset[f.kind], battle.viewY + battle.viewHeight - 20 - 15, 0);
            }
        } else {
            if (battle.screen == 51099 || battle.screen == 51098 || battle.screen == 51100 || battle.screen == 51101) {
                battle.sprites[2].draw(battle.graphics, frameId, baseX - (f.boundsWidth >> 1) +
                                FighterData.spriteWidth[f.kind] - f.boundsX - FighterData.labelOffset[f.kind],
                        battle.viewY + battle.viewHeight - 20 - 15, 1);
                return;
            }
            if (!battle.paused) {
                battle.sprites[2].draw(battle.graphics, frameId, baseX - (f.boundsWidth >> 1) + FighterData.spriteWidth[f.kind] -
                        f.boundsX - FighterData.labelOffset[f.kind], battle.viewY + battle.viewHeight - 20 - 15, 1);
            }
        }
    }

    /**
     * Draws the fighter's current animation frame and then advances its animation by one frame's
     * worth of progress. progress runs from 0 to 65534 as a 16-bit fraction of the action, and
     * frame is derived from it at the end. Loop mode 0 counts a step and restarts, mode 1 plays
     * forwards then backwards, and mode 3 switches to the follow-up action from actionInfo.
     */
    static void drawPlayer(BattleState battle, Fighter f) {
        try {
            if ((battle.screen & 0x2000) != 0) {
                return;
            }
            if ((battle.screen & 0x200) != 0 && !f.cpu) {
                return;
            }
            switch (battle.screen) {
                case 269:
                case 270:
                case 271:
                    if (battle.player.wins != 2 && battle.opponent.wins != 2 || f.health > 0) {
                        break;
                    }
                    return;
                case 6154:
                case 6409:
                case 6422:
                    if (f.wins != 2) {
                        return;
                    }
                    break;
            }
            // frameCount here returns the action's frame count, which scales progress into frame
            // numbers.
            int frameCount = selectSprites(battle, f).frameCount(f.action);
            // Column 3 of the action info times 100 is the progress rate; zero means the action is
            // drawn but never advances.
            int speed = f.actionInfo[f.action][3] * 100;
            short loopMode = f.actionInfo[f.action][2];
            int spriteFrame = selectSprites(battle, f).getFrame(f.action, f.frame);
            Sprite sprite = selectSprites(battle, f);
            // In a mirror match the non-player fighter shares the same sheet and is told apart by
            // palette 1, unless flag bit 0x200 is set.
            if (battle.player.kind == battle.opponent.kind && f != battle.player && (battle.screen & 0x200) == 0) {
                sprite.setPalette(1);
            } else {
                sprite.setPalette(0);
            }
            if (battle.screen == 51099 || battle.screen == 51100 || battle.screen == 51098 || battle.screen == 51101) {
                if (f.facing == 0) {
                    sprite.draw(battle.graphics, spriteFrame, battle.screenX + f.screenX, f.screenY, 0, 0, 0);
                } else {
                    // Facing 1 draws mirrored with flag 1 and is anchored at the sprite's far
                    // edge, so both facings cover the same screen span.
                    sprite.draw(battle.graphics, spriteFrame, battle.screenX + f.screenX + FighterData.spriteWidth[f.kind], f.screenY, 1, 0, 0);
                }
            } else if (f.facing == 0) {
                sprite.draw(battle.graphics, spriteFrame, battle.screenX + f.screenX, f.screenY, 0, 0, 0);
            } else {
                sprite.draw(battle.graphics, spriteFrame, battle.screenX + f.screenX + FighterData.spriteWidth[f.kind], f.screenY, 1, 0, 0);
            }
            // Animation does not advance while the battle has ended, is paused, while the player
            // starts a super (for the opponent only), or while the fighter itself starts one,
            // which also sets pauseCombat.
            if (speed == 0) {
                return;
            }
            if (battle.endTime != 0L) {
                return;
            }
            if (battle.paused) {
                return;
            }
            if (f == battle.opponent && battle.player.superFreeze) {
                return;
            }
            if (f.superFreeze) {
                battle.pauseCombat = true;
                return;
            }
            // advance the animation forwards (phase 0) or backwards (phase 1)
            if (f.phase == 0) {
                // A moving fighter in state 4 advances by speed times frameTime/64; every other
                // case uses BattleScene.scaleSpeed with the frame count.
                if (f.state == 4 && f.hVel != 0) {
                    f.progress = (int) (f.progress + (speed * battle.frameTime >> 6));
                } else {
                    f.progress += BattleScene.scaleSpeed(battle, speed, frameCount);
                }
                // The pass is complete when progress reaches 65534, the same cap the clamp below
                // uses.
                if (f.progress >= 65534) {
                    if (loopMode == 0) {
                        // A fighter still in the air at the end of a one-shot action is handed
                        // back to a standing (action 5 for state 1), falling (action 20 for state
                        // 2) or neutral (action 0) action.
                        if (!f.cpu && f.inAir && f.state != 4) {
                            if (f.state == 1) {
                                setAction(battle, f, (byte) 5);
                                f.inAir = false;
                            } else if (f.state == 2) {
                                setAction(battle, f, (byte) 20);
                            } else {
                                // setAction returns false when the fighter is already in action 0,
                                // so the restart of the animation is done by hand here.
                                if (!setAction(battle, f, (byte) 0)) {
                                    f.progress = 0;
                                    f.loops = (short) (f.loops + 1);
                                    f.actionStarted = true;
                                }
                                f.inAir = false;
                            }
                        } else if (f.cpu && f.inAir && f.state != 4) {
                            if (f.state == 1) {
                                setAction(battle, f, (byte) 5);
                                f.inAir = false;
                            } else if (f.state == 2) {
                                setAction(battle, f, (byte) 20);
                            } else {
                                setAction(battle, f, (byte) 0);
                                f.inAir = false;
                            }
                        } else {
                            // Subtracting rather than zeroing keeps the overshoot, so a fast rate
                            // does not lose time across the wrap.
                            f.progress -= 65534;
                            f.loops = (short) (f.loops + 1);
                            f.actionStarted = true;
                            f.recovering = false;
                        }
                    } else if (loopMode == 1) {
                        // Loop mode 1 turns round at the end; with 4 frames progress becomes
                        // (65536/4 - 1)*3 = 49149, which maps to frame 2, so the last frame is not
                        // shown twice.
                        f.phase = 1;
                        if (frameCount != 0) {
                            f.progress = (65536 / frameCount - 1) * (frameCount - 1);
                        }
                    } else if (loopMode == 3) {
                        // Column 0 sets the new state unless it is 255; column 1 names the action
                        // to continue with.
                        if (f.actionInfo[f.action][0] != 255) {
                            f.state = (byte) f.actionInfo[f.action][0];
                        }
                        setAction(battle, f, (byte) f.actionInfo[f.action][1]);
                    }
                }
            } else if (f.phase == 1) {
                if (f.state == 4 && f.hVel != 0) {
                    f.progress = (int) (f.progress - (speed * battle.frameTime >> 6));
                } else {
                    f.progress -= BattleScene.scaleSpeed(battle, speed, frameCount);
                }
                // The backward pass ends at zero; loop mode 0 pins progress to the end and counts
                // a step.
                if (f.progress <= 0) {
                    if (loopMode == 0) {
                        f.progress = 65534;
                        f.loops = (short) (f.loops + 1);
                    } else if (loopMode == 1) {
                        if (!f.cpu && f.inAir && f.state != 4) {
                            if (f.state == 1) {
                                setAction(battle, f, (byte) 5);
                                f.inAir = false;
                            } else if (f.state == 2) {
                                setAction(battle, f, (byte) 20);
                            } else {
                                if (!setAction(battle, f, (byte) 0)) {
                                    f.phase = 0;
                                    if (frameCount != 0) {
                                        // Restarting forwards at 65536/frameCount + 1 skips frame
                                        // 0; with 4 frames that is 16385, frame 1.
                                        f.progress = 65536 / frameCount + 1;
                                    }
                                    f.loops = (short) (f.loops + 1);
                                }
                                f.inAir = false;
                            }
                        } else if (f.cpu && f.inAir && f.state != 4) {
                            if (f.state == 1) {
                                setAction(battle, f, (byte) 5);
                                f.inAir = false;
                            } else if (f.state == 2) {
                                setAction(battle, f, (byte) 20);
                            } else {
                                if (!setAction(battle, f, (byte) 0)) {
                                    f.phase = 0;
                                    if (frameCount != 0) {
                                        f.progress = 65536 / frameCount + 1;
                                    }
                                    f.loops = (short) (f.loops + 1);
                                }
                                f.inAir = false;
                            }
                        } else {
                            f.phase = 0;
                            if (frameCount != 0) {
                                f.progress = 65536 / frameCount + 1;
                            }
                            f.loops = (short) (f.loops + 1);
                            f.recovering = false;
                        }
                    } else if (loopMode == 3) {
                        if (f.actionInfo[f.action][0] != 255) {
                            f.state = (byte) f.actionInfo[f.action][0];
                        }
                        setAction(battle, f, (byte) f.actionInfo[f.action][1]);
                    }
                }
            }
            // progress is kept within 0 to 65534 so the frame below stays between 0 and frameCount
            // - 1; progress 49149 with 4 frames gives (49149*4)>>16 = 2.
            if (f.progress < 0) {
                f.progress = 0;
            } else if (f.progress > 65534) {
                f.progress = 65534;
            }
            f.frame = f.progress * frameCount >> 16;
        } catch (Exception ex) {
        }
    }

    /**
     * Changes a fighter's action, playing its sound effects and resetting animation fields;
     * returns false and changes nothing when the action is already current. Callers that need a
     * restart of the same action do it themselves, as drawPlayer does.
     */
    static boolean setAction(BattleState battle, Fighter f, byte act) {

        if (f.action == act) {
            return false;
        }
        // Actions 2 to 4 and 11 to 26 play effect 7 on entry.
        if ((act == 2) || (act == 3) || (act == 4)) {
            GameHelper.playEffect(battle, 7);
        } else if ((act == 11) || (act == 12) || (act == 13)) {
            GameHelper.playEffect(battle, 7);
        } else if ((act == 21) || (act == 22) || (act == 23)) {
            GameHelper.playEffect(battle, 7);
        } else if ((act == 14) || (act == 15) || (act == 16)) {
            GameHelper.playEffect(battle, 7);
        } else if ((act == 17) || (act == 18) || (act == 19)) {
            GameHelper.playEffect(battle, 7);
        } else if ((act == 24) || (act == 25) || (act == 26)) {
            GameHelper.playEffect(battle, 7);
        }
        int lowEffect;
        int midEffect;
        int highEffect;
        // Effects 25 to 27 are used for the player, and for the enemy when both are the same kind
        // or the pair is kinds 0 and 3; other enemies use 29 to 31.
        if (f == battle.player) {
            lowEffect = 25;
            midEffect = 26;
            highEffect = 27;
        } else {
            if ((battle.player.kind == 0 && battle.opponent.kind == 3) || (battle.player.kind == 3 && battle.opponent.kind == 0) || (battle.player.kind == battle.opponent.kind)) {
                lowEffect = 25;
                midEffect = 26;
                highEffect = 27;
            } else {
                lowEffect = 29;
                midEffect = 30;
                highEffect = 31;
            }
        }
        int effect = -1;
        // Each kind maps a few of its actions to the low, mid or high effect chosen above; kind 1
        // action 32 also plays effect 8, and kinds 0 and 3 play effect 7 for actions 34 and 45.
        switch (f.kind) {
            case 0:
            case 3:
                if (act == 32 || act == 39) {
                    effect = midEffect;
                    break;
                } else if (act == 45 || act == 34) {
                    GameHelper.playEffect(battle, 7);
                } else if (act == 36) {
                    effect = highEffect;
                    break;
                }
                break;
            case 1:
                if (act == 43) {
                    effect = midEffect;
                    break;
                } else if (act == 32) {
                    effect = lowEffect;
                    GameHelper.playEffect(battle, 8);
                    break;
                } else if (act == 45) {
                    effect = lowEffect;
                    break;
                }
                break;
            case 2:
                if (act == 32) {
                    effect = midEffect;
                    break;
                } else if (act == 45) {
                    effect = lowEffect;
                    break;
                } else if (act == 33) {
                    effect = highEffect;
                    break;
                }
                break;
            case 5:
                if (act == 32 || act == 36) {
                    effect = lowEffect;
                    break;
                } else if (act == 34) {
                    effect = lowEffect;
                    break;
                } else if (act == 45) {
                    effect = lowEffect;
                    break;
                }
                break;
        }
        if (effect != -1) {
            GameHelper.playEffect(battle, effect);
        }
        // Entering an action restarts it from the first frame of the forward pass and raises
        // actionStarted for the next updateUnit.
        f.action = act;
        f.phase = 0;
        f.frame = 0;
        f.progress = 0;
        f.loops = 0;
        f.actionStarted = true;
        // A loop mode of 3 forces state 3, which makes updateUnit return early until the animation
        // finishes.
        if (f.actionInfo[act][2] == 3) {
            f.state = 3;
        }
        // For the player, any state other than 2 clears inAir.
        if (f.cpu) {
            switch (f.state) {
                default: {
                    f.inAir = false;
                    break;
                }
                case 2: {
                    break;
                }
            }
        }
        // Returning to action 0 or 5 releases the per-action hit lock so the next attack can
        // connect.
        if (f.action == 0 || f.action == 5) {
            f.attacking = false;
        }
        return true;
    }

    /**
     * Tests two rectangles for overlap on both axes, with touching edges counting as overlap; for
     * example x 0 width 10 and x 10 width 5 overlap, while x 0 width 10 and x 11 width 5 do not.
     */
    static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if ((x2 < x1 || (x2 > x1 + w1 && x2 >= x1)) && (x2 >= x1 || (x2 + w2 < x1 && x2 + w2 < x1))) {
            return false;
        }
        if ((y2 < y1 || (y2 > y1 + h1 && y2 >= y1)) && (y2 >= y1 || (y2 + h2 < y1 && y2 + h2 < y1))) {
            return false;
        }
        return true;
    }

    /**
     * Tests f's attack boxes against g's body boxes for the current frames and writes the outcome
     * to data[0]: 0 for no contact, -1 for a block, -2 for a block of a heavy hit, or the hit's
     * strength. damage[0] gets the raw damage code and effectX/effectY the spark position; the
     * one-element arrays are output slots. A connecting hit also locks f against hitting again in
     * the same action.
     */
    static void checkCollision(BattleState battle, Fighter f, Fighter g, int[] data, int[] damage,
                               int[] effectX, int[] effectY) {
        short s = 0;
        data[0] = 0;
        effectX[0] = 0;
        effectY[0] = 0;
        // Damage codes carry a class in the hundreds: 100 to 199, 200 to 299, 400 to 499 and so on
        // each get different block rules below, and only the remainder is used as strength.
        damage[0] = f.actionInfo[f.action][4];
        if (damage[0] == 0) {
            return;
        }
        // locked, attacking and recovering are set by a previous connect in this action and
        // cleared by setAction or landing, giving one hit per action.
        if (f.locked) {
            return;
        }
        if (f.attacking) {
            return;
        }
        if (f.recovering) {
            return;
        }
        // An airborne attack cannot connect while its animation is playing backwards.
        if (isNormalAttack(f) && f.phase == 1) {
            return;
        }
        // A guarding defender (guardMode 2) is put into crouch guard action 6 against state 1
        // attackers and into action 7 when standing or sliding in action 27; a 200-range hit also
        // forces state 1.
        if (g.guardMode == 2) {
            if (f.state == 1 || (damage[0] > 200 && damage[0] < 300)) {
                g.state = 1;
            }
            if (g.state == 0 || (g.state == 5 && g.action == 27)) {
                setAction(battle, g, (byte) 7);
                g.hVel = 0;
            }
            if (f.state == 1) {
                setAction(battle, g, (byte) 6);
                g.hVel = 0;
            }
        }
        // Box lists come from the frame currently shown; the attacker's boxes are used only when
        // BattleScene.getBoxType gives one of the listed attack types, and the defender's
        // type 3 boxes never take hits.
        int attackFrame = selectSprites(battle, f).getFrame(f.action, f.frame);
        int defendFrame = selectSprites(battle, g).getFrame(g.action, g.frame);
        int attackBoxes = selectSprites(battle, f).countBoxes(attackFrame);
        int defendBoxes = selectSprites(battle, g).countBoxes(defendFrame);
        for (int i = 0; i < attackBoxes; ++i) {
            int attackBox = selectSprites(battle, f).getBox(attackFrame, i);
            if ((s = BattleScene.getBoxType(battle, f, attackBox)) != 1 && s != 4 && s != 7 && s != 8 && s != 9 && s != 11 && s != 12 && s != 14) {
                continue;
            }
            for (int j = 0; j < defendBoxes; ++j) {
                int defendBox = selectSprites(battle, g).getBox(defendFrame, j);
                if (BattleScene.getBoxType(battle, g, defendBox) == 3) {
                    continue;
                }
                int width = selectSprites(battle, f).getPartWidth(attackBox);
                int height = selectSprites(battle, f).getPartHeight(attackBox);
                int width2 = selectSprites(battle, g).getPartWidth(defendBox);
                int height2 = selectSprites(battle, g).getPartHeight(defendBox);
                int attackX;
                int attackY;
                // For facing 1 the part's x is mirrored inside the sprite width, matching how
                // drawPlayer draws flipped sprites.
                if (f.facing == 0) {
                    attackX = f.screenX + selectSprites(battle, f).getPartX(attackFrame, i);
                    attackY = f.screenY + selectSprites(battle, f).getPartY(attackFrame, i);
                } else {
                    attackX = f.screenX - selectSprites(battle, f).getPartX(attackFrame, i) + FighterData.spriteWidth[f.kind] - width;
                    attackY = f.screenY + selectSprites(battle, f).getPartY(attackFrame, i);
                }
                int defendX;
                int defendY;
                if (g.facing == 0) {
                    defendX = g.screenX + selectSprites(battle, g).getPartX(defendFrame, j);
                    defendY = g.screenY + selectSprites(battle, g).getPartY(defendFrame, j);
                } else {
                    defendX = g.screenX - selectSprites(battle, g).getPartX(defendFrame, j) + FighterData.spriteWidth[g.kind] - width2;
                    defendY = g.screenY + selectSprites(battle, g).getPartY(defendFrame, j);
                }
                if (rectsOverlap(attackX, attackY, width, height, defendX, defendY, width2, height2)) {
                    // The spark sits at the defender box's near edge for facing 0 or far edge for
                    // facing 1, at the vertical middle of the attack box.
                    effectX[0] = defendX + (g.facing == 0 ? width2 : 0);
                    effectY[0] = attackY + (selectSprites(battle, f).getPartHeight(attackBox) >> 1);
                    // a guarding box turns the hit into a block
                    if (BattleScene.getBoxType(battle, g, defendBox) == 2 || BattleScene.getBoxType(battle, g, defendBox) == 10) {
                        data[0] = -1;
                    } else {
                        // A block found earlier is not turned back into a hit by another box of
                        // the same attack box.
                        if (data[0] == -1) {
                            continue;
                        }
                        data[0] = 1;
                    }
                }
            }
            // The first attack box that touches anything decides the result; later attack boxes
            // are not tested.
            if (data[0] != 0) {
                break;
            }
        }

        if (data[0] == 0) {
            return;
        }
        // Damage of 100 or more, except action 35 of kinds 0, 3 and 5, keeps the box result except
        // for the 200 and 400 classes handled here.
        if (damage[0] >= 100 && (f.action != 35 || (f.kind != 0 && f.kind != 3 && f.kind != 5))) {
            if (damage[0] <= 100 || damage[0] >= 200) {
                // A 200-class hit is blocked only by action 6 and lands against anything else,
                // whatever the boxes said.
                if (damage[0] > 200 && damage[0] < 300) {
                    if (g.action == 6) {
                        data[0] = -1;
                    } else {
                        data[0] = 1;
                    }
                } else if (damage[0] > 400 && damage[0] < 500 && g.action == 19) {
                    data[0] = 0;
                    return;
                }
            }
        } else {
            // Below 100 the block rule depends on the attack: jump attacks and action 35 of kinds
            // 0, 3 and 5 are blocked by either guard action 6 or 7.
            boolean standingAttack;
            switch (f.action) {
                case 2:
                case 3:
                case 4:
                case 14:
                case 15:
                case 16:
                    standingAttack = true;
                    break;
                default:
                    standingAttack = false;
                    break;
            }
            if (!standingAttack && (f.action != 35 || (f.kind != 0 && f.kind != 3 && f.kind != 5))) {
                // Actions 21 to 26 are blocked only by action 7.
                if (isAirAttack(f)) {
                    if (g.action == 7) {
                        data[0] = -1;
                    } else {
                        data[0] = 1;
                    }
                } else {
                    boolean lowAttack;
                    switch (f.action) {
                        case 11:
                        case 12:
                        case 13:
                        case 17:
                        case 18:
                        case 19:
                            lowAttack = true;
                            break;
                        default:
                            lowAttack = false;
                            break;
                    }
                    // Low attacks 11 to 13 are blocked by both guard actions, while 17 to 19 are
                    // blocked by action 6 but hit through action 7.
                    if (lowAttack) {
                        if (g.action == 6) {
                            data[0] = -1;
                        }
                        if (g.action == 7) {
                            if (f.action == 11 || f.action == 12 || f.action == 13) {
                                data[0] = -1;
                            }
                            if (f.action == 17 || f.action == 18 || f.action == 19) {
                                data[0] = 1;
                            }
                        }
                    } else if (g.action == 6 && f.altitude > 0) {
                        data[0] = 1;
                    }
                }
            } else if (g.action == 7 || g.action == 6) {
                data[0] = -1;
            }
        }
        // The attack box type can override the result: types 7 and 14 are blocked by either guard,
        // 8 only by action 7, 9 only by action 6, and 10 always hits.
        if (s == 7 || s == 14) {
            if (g.action == 7 || g.action == 6) {
                data[0] = -1;
            }
        } else if (s == 8) {
            if (g.action == 7) {
                data[0] = -1;
            }
        } else if (s == 9) {
            if (g.action == 6) {
                data[0] = -1;
            }
        } else if (s == 10) {
            data[0] = 1;
        }
        // Blocking a 100-class or 300-and-above hit gives -2, which applyDamage turns into a fixed
        // 4 point loss.
        if (data[0] == -1) {
            if ((damage[0] > 100 && damage[0] < 200) || damage[0] > 300) {
                data[0] = -2;
            }
        } else if (data[0] == 1) {
            // A hit's strength is the code's remainder: 215 becomes 15, while a code below 100 is
            // used as it is.
            if (damage[0] > 100) {
                data[0] = damage[0] % 100;
            } else {
                data[0] = damage[0];
            }
        }
        // Which lock is set depends on f's state: state 2 locks, states 0 and 1 set attacking,
        // anything else sets recovering.
        f.hitLanded = true;
        g.noPush = false;
        if (f.state == 2) {
            f.locked = true;
        } else if (f.state == 0 || f.state == 1) {
            f.attacking = true;
        } else {
            f.recovering = true;
        }
    }

    /**
     * True while less than 5000 ms have passed since dizzyStart; during a combat pause dizzyStart
     * is pushed forward by frameTime so the window does not run out. When the window has expired,
     * dizzyStart is cleared to 0 unless it holds the marker value 1.
     */
    static boolean isDizzy(BattleState battle, Fighter f) {
        if (battle.pauseCombat && battle.now - f.dizzyStart < 5000L) {
            f.dizzyStart += battle.frameTime;
            return true;
        }
        if (battle.now - f.dizzyStart < 5000L) {
            return true;
        }
        if (f.dizzyStart != 1L) {
            f.dizzyStart = 0L;
        }
        return false;
    }

    /**
     * Applies hit points to f and tracks combo and score, but only when screen equals 1153;
     * otherwise nothing happens at all. hp above 0 is a hit strength, -2 a heavy block costing 4,
     * -1 a plain block that only resets combo.
     */
    private static void applyDamage(BattleState battle, Fighter f, short hp) {
        if (battle.screen != 1153) {
            return;
        }
        // A hit on the computer fighter adds a bonus outside mode 1: 10 points below 10, rising in
        // steps of 10 per two hp up to 50 below 18, and 100 from 18 up; the score then goes
        // through clampMax with 99999.
        if (f.cpu && hp > 0) {
            if (battle.gameMode != 1) {
                if (hp < 10) {
                    battle.addBonus(10);
                } else if (hp < 12) {
                    battle.addBonus(20);
                } else if (hp < 14) {
                    battle.addBonus(30);
                } else if (hp < 16) {
                    battle.addBonus(40);
                } else if (hp < 18) {
                    battle.addBonus(50);
                } else {
                    battle.addBonus(100);
                }
                battle.score = BattleState.clampMax(battle.score, 99999);
            }
        }
        int amount;
        if (hp > 0) {
            amount = hp;
        } else if (hp == -2) {
            amount = 4;
        } else if (hp == -1) {
            f.combo = 0;
            return;
        } else {
            amount = 0;
        }
        // Damage to the player's fighter, except heavy blocks, is scaled by damageScale indexed
        // by the value of menus[1].items[0].value, as a fraction of 256.
        if (!f.cpu && hp != -2) {
            amount = amount * FighterData.damageScale[battle.menus[1].items[0].value] / 256;
        }
        // Two thirds of the amount is lost: hp 15 costs (30)/3 = 10 health and adds 10 to guard.
        int loss = (amount << 1) / 3;
        if (battle.invincible && !f.cpu) {
            loss = 0;
        }
        // With playerInvulnerable set, a hit on the player costs exactly 96.
        if (battle.oneHitKo && f.cpu) {
            loss = 96;
        }
        f.damageTrail += loss;
        f.health -= loss;
        // Inside the cooldown window the combo and the window are reset before the new hit counts.
        if (isDizzy(battle, f)) {
            f.combo = 0;
            f.dizzyStart = 0L;
        }
        // Hits above 2 within 1500 ms of the last one add to the combo; otherwise the combo
        // restarts at this hit's value, which applyHit compares with 32.
        if (hp > 2 && battle.now - f.lastHitTime <= 1500L) {
            f.combo += hp;
        } else {
            f.combo = hp;
        }
        f.lastHitTime = battle.now;
        // Health is floored at 0, and the part of the loss below zero is taken back off guard.
        if (f.health < 0) {
            f.damageTrail += f.health;
            f.health = 0;
        }
        if (f.cpu && hp != -2) {
            battle.lastHitTime = battle.now;
            if (battle.countHits) {
                battle.hits++;
                battle.bonusHits += hp;
            }
            // When the player's health equals 96 and bonusBanner is 0, a 300 bonus is added
            // outside mode 1 and bonusBanner is set to 30, so it is not repeated until something
            // clears it.
            if (battle.player.health == 96) {
                if (battle.bonusBanner == 0L) {
                    if (battle.gameMode != 1) {
                        battle.addBonus(300);
                    }
                    battle.bonusBanner = 30L;
                }
            }
        }
    }


    /**
     * Clears the charge and the projectile's hit flag; called when a charged shot ends, leaves the
     * screen or lands.
     */
    static void clearCharge(Fighter f) {
        f.charging = false;
        f.superLevel = 0;
        f.projectile.charged = false;
    }

    /**
     * Applies the outcome of checkCollision to f, the defender: damage via applyDamage, a hit or
     * block spark, then knock-back chosen in order by defeat, being airborne, a full combo, and
     * the damage class, falling back to a ground push-back. amount 0 means no contact and does
     * nothing.
     */
    static void applyHit(BattleState battle, Fighter f, int amount, int hitType, int hitX, int hitY) {
        if (amount == 0) {
            return;
        }
        // When the attacker of kind 2, 3 or 4 is charging or has superFreeze set, damage becomes
        // 20 per superLevel, so level 3 deals 60, and the charge is reset or marked spent.
        if ((f.opponent.charging || f.opponent.superFreeze) &&
                (f.opponent.kind == 3 || f.opponent.kind == 2 || f.opponent.kind == 4)) {
            // a charged attack deals damage by its charge level
            int chargeDamage = 20 * f.opponent.superLevel;
            if (f.opponent.charging) {
                clearCharge(f.opponent);
            } else {
                f.opponent.chargeSpent = true;
            }
            amount = chargeDamage;
            hitType = chargeDamage;
        }
        // Any scripted hold on the defender is released before the reaction is chosen.
        f.ignoreGravity = false;
        f.knockedDown = true;
        f.canMove = true;
        applyDamage(battle, f, (short) amount);
        // strength is the code's remainder: 815 drops by 700 to 115 and then 115 % 100 gives 15;
        // codes from 801 to 899 are the only ones shifted first.
        int strength = hitType;
        if (hitType > 800 && strength < 900) {
            strength -= 700;
        }
        if (strength > 100) {
            strength %= 100;
        }
        // hitX -1 means no spark position; otherwise a negative amount (a block) shows spark type
        // 1 for four frames and effect 11, and a hit shows type 0 for 2, 3 or 4 frames as strength
        // exceeds 8 and 12.
        if (hitX != -1) {
            f.burst.frame = 0;
            f.burst.x = hitX;
            f.burst.y = hitY;
            if (amount < 0) {
                f.burst.type = 1;
                f.burst.frameCount = 4;
                GameHelper.playEffect(battle, 11);
            } else {
                GameHelper.playEffect(battle, 9);
                f.burst.type = 0;
                if (strength <= 8) {
                    f.burst.frameCount = 2;
                } else if (strength <= 12) {
                    f.burst.frameCount = 3;
                } else {
                    f.burst.frameCount = 4;
                }
            }
        } else {
            f.burst.type = 0;
        }
        // A defeated defender is launched into action 29 with state 7, which the landing code in
        // updateUnit turns into the final fall.
        if (f.health <= 0) {
            f.hVel = -1562;
            f.vVel = 14000;
            f.state = 7;
            setAction(battle, f, (byte) 29);
            return;
        }
        // A defender already in the air is always relaunched; hits above 300 send it down in state
        // 8, lighter ones in state 5.
        if (f.altitude > 0) {
            if (hitType > 300) {
                f.hVel = -1172;
                f.vVel = 12000;
                setAction(battle, f, (byte) 29);
                f.state = 8;
            } else {
                f.hVel = -1172;
                f.vVel = 14000;
                setAction(battle, f, (byte) 29);
                f.state = 5;
            }
            return;
        }
        // A combo of 32 or more knocks the defender down, clears the combo and sets dizzyStart to
        // the marker 1 that updateUnit turns into a cooldown window on landing.
        if (f.combo >= 32 && amount > 2) {
            f.hVel = -1172;
            f.vVel = 12000;
            setAction(battle, f, (byte) 29);
            f.state = 8;
            f.combo = 0;
            f.dizzyStart = 1L;
            return;
        }
        if (amount > 0 && hitType > 500 && hitType < 600) {
            f.hVel = -1172;
            f.vVel = 12000;
            setAction(battle, f, (byte) 29);
            f.state = 8;
            return;
        }
        // state is written before setAction here, so setAction's player rule sees state 6 and
        // clears inAir.
        if (amount > 0 && hitType > 200 && hitType < 300) {
            f.hVel = -1719;
            f.vVel = 10000;
            f.state = 6;
            setAction(battle, f, (byte) 29);
            return;
        }
        // Ground push-back speed grows with strength (-1800 below 12, -2400 below 16, -3000
        // above), but attacks in actions 21 to 26 always use -1800.
        if (isAirAttack(f.opponent)) {
            f.hVel = -1800;
        } else {
            if (strength < 12) {
                f.hVel = -1800;
            } else if (strength < 16) {
                f.hVel = -2400;
            } else {
                f.hVel = -3000;
            }
        }
        f.vVel = 0;
        // These popups have speed 0, so unlike spawnEffects they stay at their starting height.
        f.popups[0].frame = 0;
        f.popups[0].startTime = battle.now;
        f.popups[0].x = f.screenX + (selectSprites(battle, f).getPartWidth(0) >> 1);
        f.popups[0].y = battle.viewY + battle.viewHeight - 20 - 10;
        f.popups[0].altitude = 8191;
        f.popups[0].speed = 0;
        f.popups[1].frame = 0;
        f.popups[1].startTime = battle.now + 100L;
        f.popups[1].x = f.screenX + (selectSprites(battle, f).getPartWidth(0) >> 1);
        if (f.facing == 0) {
            f.popups[1].x -= battle.nextRandom() & 7;
        } else {
            f.popups[1].x += battle.nextRandom() & 7;
        }
        f.popups[1].y = battle.viewY + battle.viewHeight - 20 - 10;
        f.popups[1].altitude = 8191;
        f.popups[1].speed = 0;
        // A real hit, not a block, gives both fighters 2 through addSuperGauge and shows recoil
        // action 28 for state 1 or 27 otherwise.
        if (amount > 0) {
            GameHelper.addSuperGauge(battle, f, 2);
            GameHelper.addSuperGauge(battle, f.opponent, 2);
            if (f.state == 1) {
                setAction(battle, f, (byte) 28);
            } else {
                setAction(battle, f, (byte) 27);
            }
        }
        // State 5 makes updateUnit slide the defender back to a stop and then restore a neutral
        // action.
        f.state = 5;
        f.inAir = false;
    }

    /**
     * Starts a super: sets superFreeze and superLevel on f and pauses combat for a hitPause of 20;
     * the player's fighter also spends super gauge of 33, 66 or 100 for levels 1 to 3, none for
     * other levels, and none at all while invincible is set.
     */
    static void startSuper(BattleState battle, Fighter f, int level) {
        battle.pauseCombat = true;
        battle.hitPause = 20;
        f.superFreeze = true;
        f.superLevel = level;
        int cost = 0;
        switch (level) {
            case 1: {
                cost = 33;
                break;
            }
            case 2: {
                cost = 66;
                break;
            }
            case 3: {
                cost = 100;
                break;
            }
        }
        if (!battle.invincible && !(f.cpu)) {
            f.superGauge -= cost;
        }
    }

    /**
     * Chooses the computer fighter's next move in command from distance, the opponent's state and
     * its weight table. It dodges incoming shots first, then either makes a weighted pick among
     * table entries in range or chooses a walk or jump towards or away from the opponent. 127
     * means no action.
     */
    static void chooseAiCommand(BattleState battle, Fighter f) {
        f.lastDecision = battle.now;
        // With flag bit 0x200 set, a fighter in a non-neutral action near the outer quarters of
        // the screen on the ground is turned to face the middle and nothing else is chosen this
        // time.
        if ((battle.screen & 0x200) != 0) {
            f.lastDecision = 0L;
            if (battle.screen == 51098) {
                f.command = 127;
                return;
            }
            if (f.action != 1 && f.action != 0 && f.action != 5 && f.action != 10 && f.action != 8) {
                if (f.screenX < BattleState.screenWidth / 4 - battle.screenX &&
                        f.altitude == 0 && f.facing == 1) {
                    f.facing = 0;
                    return;
                }
                if (f.screenX > BattleState.screenWidth * 3 / 4 -
                        FighterData.spriteWidth[battle.opponent.kind] - battle.screenX &&
                        f.altitude == 0 && f.facing == 0) {
                    f.facing = 1;
                    return;
                }
            }
        }
        if (battle.screen == 1154) {
            f.command = 127;
            return;
        }
        // react to an incoming projectile
        if (f.opponent.projectile.frame != 127) {
            int gap;
            // A shot moving towards +x that is 15000 to 40000 units behind this fighter triggers
            // action 32; the mirrored case triggers 33.
            if (f.opponent.projectile.direction == 0) {
                if ((gap = f.worldX - f.opponent.projectile.worldX) > 15000 && gap < 40000) {
                    f.command = 32;
                    return;
                }
            } else if (f.opponent.projectile.direction == 1 &&
                    (gap = f.opponent.projectile.worldX - f.worldX) > 15000 && gap < 40000) {
                f.command = 33;
                return;
            }
        }

        // Each of the first 30 rows is a candidate when its range column times 1000 covers the
        // distance; in state 2 only rows with column 1 equal to 2 qualify, and a row's weight is
        // tripled when column 3 matches the opponent's state.
        int count = 0;
        int total = 0;
        int distance = BattleState.abs(f.worldX - f.opponent.worldX);
        for (int i = 0; i < 30; ++i) {
            if (f.aiWeights[i][0] * 1000 >= distance) {
                if (f.state == 2 && f.aiWeights[i][1] != 2) {
                    continue;
                }
                if (f.opponent.state == f.aiWeights[i][3]) {
                    total += f.aiWeights[i][2] * 3;
                } else {
                    total += f.aiWeights[i][2];
                }
                battle.candidates[count] = (byte) i;
                ++count;
            }
        }
        // The chance of using the table shrinks with distance: threshold 192 within 15000 units,
        // 64 up to 40000, and 10 beyond.
        int roll = battle.nextRandom();
        int threshold;
        if (distance > 40000) {
            threshold = 10;
        } else if (distance > 15000) {
            threshold = 64;
        } else {
            threshold = 192;
        }
        int pick;
        if (total > 0 && roll < threshold) {
            // weighted pick among the candidate actions
            pick = battle.nextRandomInt() % total;
            // The pick walks cumulative weights: with weights 5 and 30, total 35 and pick 20, the
            // first sum 5 is passed and the second row wins at sum 35.
            int sum = 0;
            for (int j = 0; j < count; ++j) {
                if (f.opponent.state == f.aiWeights[battle.candidates[j]][3]) {
                    sum += f.aiWeights[battle.candidates[j]][2] * 3;
                } else {
                    sum += f.aiWeights[battle.candidates[j]][2];
                }
                if (pick >= sum) {
                    continue;
                }
                f.command = battle.candidates[j];
                break;
            }
        } else {
            // Otherwise rows 30 and 32 weigh a move of type 30/31 against 32/33, and the pair
            // member is chosen by which side the opponent is on.
            int weightSum = ((f.opponent.state != f.aiWeights[30][3]) ? f.aiWeights[30][2] : (f.aiWeights[30][2] * 3)) +
                    ((f.opponent.state != f.aiWeights[32][3]) ? f.aiWeights[32][2] : (f.aiWeights[32][2] * 3));
            if (battle.nextRandom() % weightSum < ((f.opponent.state != f.aiWeights[30][3]) ? f.aiWeights[30][2] : (f.aiWeights[30][2] * 3))) {
                if (f.worldX > f.opponent.worldX) {
                    f.command = 30;
                } else {
                    f.command = 31;
                }
            } else {
                if (f.worldX > f.opponent.worldX) {
                    f.command = 32;
                } else {
                    f.command = 33;
                }
            }
            // Close up the chosen direction is often reversed: the swap threshold is 192 within
            // 15000 units, 64 up to 40000, and 0 beyond.
            int swapThreshold;
            if (distance > 40000) {
                swapThreshold = 0;
            } else if (distance > 15000) {
                swapThreshold = 64;
            } else {
                swapThreshold = 192;
            }
            if ((pick = battle.nextRandom()) < swapThreshold) {
                if (f.command == 30) {
                    f.command = 31;
                } else if (f.command == 31) {
                    f.command = 30;
                } else if (f.command == 32) {
                    f.command = 33;
                } else if (f.command == 33) {
                    f.command = 32;
                }
            }
        }
        // Leftover state 5 on a neutral action is turned back into standing (0) or state 1 so the
        // new move starts from a usable state.
        if (f.action == 0 && f.state == 5) {
            f.state = 0;
        }
        if (f.action == 5 && f.state == 5) {
            f.state = 1;
        }
        // Table entries 21 and 22 collapse to 20, 24 and 25 to 23, and 27 and 28 to 26.
        if (f.command == 21 || f.command == 22) {
            f.command = 20;
        }
        if (f.command == 24 || f.command == 25) {
            f.command = 23;
        }
        if (f.command == 27 || f.command == 28) {
            f.command = 26;
        }
        // With flag bit 0x200 set, choice 30 is replaced by a random action from 20 to 29 and
        // choice 32 by the random index itself, 0 to 9.
        if ((battle.screen & 0x200) != 0) {
            byte[] array = {20, 21, 22, 23, 24, 25, 26, 27, 28, 29};
            byte b = (byte) (battle.nextRandom() % array.length);
            if (f.command == 30) {
                f.command = array[b];
            }
            if (f.command == 32) {
                f.command = b;
            }
        }
    }

    /**
     * Draws and then advances the fighter's hit spark, projectile and three popups, plus a marker
     * over its head during the dizzy window when screen equals 1153. Frame 127 marks an
     * inactive effect; advancing stops while paused.
     */
    static void drawEffects(BattleState battle, Fighter f) {
        if ((battle.screen & 0x2000) != 0) {
            return;
        }
        if ((battle.screen & 0x200) != 0 && !f.cpu) {
            return;
        }
        if (f.burst.frame < 127) {
            battle.sprites[6].draw(battle.graphics, f.burst.type, f.burst.frame, battle.screenX + f.burst.x,
                    f.burst.y, 0, 0, 0);
            // While a spark is shown and the fighter faces the opponent in guard mode 2,
            // addSuperGauge is called with 1 each drawn frame.
            if (f.idleFlag == 1 && f.guardMode == 2) {
                GameHelper.addSuperGauge(battle, f, 1);
            }
        }
        if (f.projectile.frame < 127) {
            Sprite s = GameHelper.getProjectileSprite(battle, f);
            // The projectile's frame comes from its 16-bit phase times the frame count of its
            // sprite, the same scheme as fighter progress.
            f.projectile.frame = f.projectile.phase * s.frameCount(f.projectile.animation) >> 16;
            int[] data = new int[4];
            // The frame's bounds are cached in projectile.bounds, whose first entry is used below
            // to tell when the shot has left the screen.
            s.getBounds(data, GameHelper.getProjectileSprite(battle, f).getFrame(f.projectile.animation, f.projectile.frame), 0, 0, 0);
            f.projectile.bounds[0] = data[2];
            f.projectile.bounds[1] = data[3];
            f.projectile.bounds[2] = s.getWidth(f.projectile.animation, f.projectile.frame, 0, 0);
            f.projectile.bounds[3] = s.getHeight(f.projectile.animation, f.projectile.frame, 0, 0) + data[1];
            if (f.projectile.direction == 0) {
                s.draw(battle.graphics, f.projectile.animation, f.projectile.frame, battle.screenX + f.projectile.x, f.projectile.y, 0, 0, 0);
            } else {
                s.draw(battle.graphics, f.projectile.animation, f.projectile.frame, battle.screenX + f.projectile.x, f.projectile.y, 1, 0, 0);
            }
        }
        for (int i = 0; i < 3; ++i) {
            if (f.popups[i].frame < 127 && battle.now > f.popups[i].startTime) {
                battle.sprites[6].draw(battle.graphics, 2, f.popups[i].frame, battle.screenX + f.popups[i].x, f.popups[i].y, 0, 0, 0);
            }
        }
        if (isDizzy(battle, f) && battle.screen == 1153) {
            Sprite s = battle.sprites[6];
            if (f.facing == 0) {
                s.draw(battle.graphics, 3, true, battle.screenX + f.screenX + (FighterData.spriteWidth[f.kind] >> 1) +
                        FighterData.dizzyMarkerShift[f.kind], f.screenY - ((FighterData.bodySize[f.kind][1] * 80) >> 16) - 3, 0);
            } else {
                s.draw(battle.graphics, 3, true, battle.screenX + f.screenX + (FighterData.spriteWidth[f.kind] >> 1) -
                        FighterData.dizzyMarkerShift[f.kind], f.screenY - ((FighterData.bodySize[f.kind][1] * 80) >> 16) - 3, 1);
            }
        }
        // Drawing above also happens while paused; only the advancing below is skipped.
        if (battle.paused) {
            return;
        }
        // A spark shows one frame per draw and turns itself off after frameCount frames.
        if (f.burst.frame < 127) {
            ++f.burst.frame;
            if (f.burst.frame >= f.burst.frameCount) {
                f.burst.frame = 127;
            }
        }
        // The projectile loops by phase; on reaching the end kind 6 becomes kind 7 and restarts,
        // and kinds whose projectileInfo column 2 is 0 stop.
        if (f.projectile.frame < 127) {
            f.projectile.phase += BattleScene.scaleSpeed(battle, FighterData.projectileInfo[f.projectile.kind][1], FighterData.projectileInfo[f.projectile.kind][0]);
            if (f.projectile.phase >= 65534) {
                f.projectile.phase = 0;
                if (f.projectile.kind == 6) {
                    f.projectile.kind = 7;
                    f.projectile.frame = 0;
                    f.projectile.phase = 0;
                } else if (FighterData.projectileInfo[f.projectile.kind][2] == 0) {
                    f.projectile.frame = 127;
                }
            }
        }
        // The shot moves by its speed scaled by frameTime/64 in world units along its direction,
        // and is switched off, releasing any charge, once its screen position leaves the screen.
        if (f.projectile.frame < 127) {
            if (f.projectile.direction == 0) {
                f.projectile.worldX += (int) (f.projectile.speed * battle.frameTime >> 6);
            } else {
                f.projectile.worldX -= (int) (f.projectile.speed * battle.frameTime >> 6);
            }
            // the projectile left the screen
            if (f.projectile.x + f.projectile.bounds[0] <= 0 || f.projectile.x - BattleState.abs(battle.screenX) >= BattleState.screenWidth) {
                f.projectile.frame = 127;
                if (f.charging) {
                    clearCharge(f);
                }
            }
        }
        // Each started popup shows its next frame until it reaches the frame count in row 11 of
        // projectileInfo, and rises by speed scaled by frameTime/64.
        for (int i = 0; i < 3; ++i) {
            if (f.popups[i].frame < 127 && battle.now > f.popups[i].startTime) {
                ++f.popups[i].frame;
                if (f.popups[i].frame >= FighterData.projectileInfo[11][0]) {
                    f.popups[i].frame = 127;
                }
                f.popups[i].altitude = (int) (f.popups[i].altitude + (f.popups[i].speed * battle.frameTime >> 6));
            }
        }
    }

    /**
     * lastFacing catches up with facing only while no projectile is active.
     */
    private static void syncDirection(BattleState battle, Fighter f) {
        if (f.facing != f.prevFacing && f.projectile.frame == 127) {
            f.prevFacing = f.facing;
        }
    }

    /**
     * Toggles facing between 0 and 1; other values are left as they are.
     */
    static void flipDirection(BattleState battle, Fighter f) {
        if (f.facing == 1) {
            f.facing = 0;
        } else if (f.facing == 0) {
            f.facing = 1;
        }
        syncDirection(battle, f);
    }

    /**
     * Keeps the fighter turned towards its opponent, but only when it is in a neutral action or
     * the opponent has just landed a hit. onLeft records whether the fighter stands to the
     * opponent's left; nothing changes while flag bit 0x200 is set.
     */
    static void faceOpponent(BattleState battle, Fighter f, boolean opponentPos) {
        if ((battle.screen & 0x200) != 0) {
            return;
        }
        syncDirection(battle, f);
        f.onLeft = f.worldX < f.opponent.worldX;
        if (!f.opponent.hitLanded && f.action != 1 && f.action != 0 && f.action != 5 && f.action != 10
                && f.action != 8 && (battle.player.kind != 4 || f.action != 37)
                && (battle.opponent.kind != 4 || f.action != 37)) {
            return;
        }
        // A kind 4 fighter's actions 36 and 37, on either side, never cause a turn.
        if (battle.player.kind == 4 && (f.action == 37 || f.opponent.action == 37 || f.action == 36 ||
                f.opponent.action == 36) || (battle.opponent.kind == 4 && (f.action == 37 ||
                f.opponent.action == 37 || f.action == 36 || f.opponent.action == 36))) {
            return;
        }
        if (f.worldX > f.opponent.worldX && f.facing == 0) {
            flipDirection(battle, f);
        } else if (f.worldX < f.opponent.worldX && f.facing == 1) {
            flipDirection(battle, f);
        }
    }

    /**
     * Returns the horizontal gap between the two bodies in world units: the right fighter's x plus
     * its body width minus its bodyInset, less the left fighter's x plus its bodyInset.
     * onLeft, and failing that the player's facing, decides which fighter counts as the left one.
     */
    static int getDistance(BattleState battle) {
        if (battle.player.onLeft) {
            return battle.opponent.worldX + FighterData.bodySize[battle.opponent.kind][0] - FighterData.bodyInset[battle.opponent.kind] -
                    (battle.player.worldX + FighterData.bodyInset[battle.player.kind]);
        }
        if (battle.opponent.onLeft) {
            return battle.player.worldX + FighterData.bodySize[battle.player.kind][0] - FighterData.bodyInset[battle.player.kind] -
                    (battle.opponent.worldX + FighterData.bodyInset[battle.opponent.kind]);
        }
        if (battle.player.facing == 0) {
            return battle.opponent.worldX + FighterData.bodySize[battle.opponent.kind][0] - FighterData.bodyInset[battle.opponent.kind] -
                    (battle.player.worldX + FighterData.bodyInset[battle.player.kind]);
        }
        return battle.player.worldX + FighterData.bodySize[battle.player.kind][0] - FighterData.bodyInset[battle.player.kind] -
                (battle.opponent.worldX + FighterData.bodyInset[battle.opponent.kind]);
    }

    /**
     * Clamps the fighter between 1280 units from the left stage edge and 1280 units short of 61440
     * on the right, after adding the scroll offset. A fighter being knocked back into the edge
     * while rising or grounded pushes its opponent away by the amount it overshot, unless flipped
     * or noPush is set or the opponent moves backwards.
     */
    static void clampToStage(BattleState battle, Fighter f) {
        if (f.state == 4 && f.hVel == 0) {
            return;
        }
        int bodyWidth = FighterData.bodySize[f.kind][0];
        int rightLimit = 61440;
        // screenX is turned into world units by shifting left 16 and dividing by 256, which is the
        // same as multiplying by 256.
        int scroll = (battle.screenX << 16) / 256;
        int overshoot;
        // keep the fighter inside the stage, pushing the opponent back when knocked into a wall
        if ((overshoot = f.worldX + bodyWidth + scroll - rightLimit) > -1280) {
            f.worldX = rightLimit - 1280 - scroll - bodyWidth;
            if ((f.state == 5 || f.state == 8 || f.state == 6 || f.state == 7) &&
                    (f.vVel > 0 || f.altitude == 0) && !f.flipped && !f.noPush && f.opponent.hVel >= 0) {
                f.opponent.worldX -= overshoot;
            }
            return;
        }
        int leftPos;
        // On the left the pushed opponent moves by leftPos, the position relative to the edge,
        // which is below 1280 and negative when the fighter passed the edge.
        if ((leftPos = f.worldX + scroll) < 1280) {
            f.worldX = -scroll + 1280;
            if ((f.state == 5 || f.state == 8 || f.state == 6 || f.state == 7) && (f.vVel > 0 || f.altitude == 0) && !f.flipped && !f.noPush &&
                    f.opponent.hVel >= 0) {
                f.opponent.worldX -= leftPos;
            }
        }
    }

    /**
     * Projects the fighter, its projectile, its started popups and any pending spark from world
     * units to screen pixels; it must run before drawing each frame. The ground line is 20 pixels
     * above the bottom of the view.
     */
    static void projectToScreen(BattleState battle, Fighter f) {
        // Height is altitude times 80 over 65536, so altitude 65536 is 80 pixels up and 12800 is
        // 15.
        f.screenY = battle.viewY + battle.viewHeight - 20 - ((f.altitude * 80) >> 16);
        f.screenX = f.worldX * battle.arenaWidth / battle.arenaUnits;
        f.projectile.x = f.projectile.worldX * battle.arenaWidth / battle.arenaUnits;
        for (int i = 0; i < 3; ++i) {
            if (f.popups[i].frame < 127 && battle.now > f.popups[i].startTime) {
                f.popups[i].y = battle.viewY + battle.viewHeight - 20 - ((f.popups[i].altitude * 80) >> 16);
            }
        }
        // A spark placed in world units by a script is converted once and then keeps its screen
        // position.
        if (f.burst.pending) {
            f.burst.y = battle.viewY + battle.viewHeight - 20 - ((f.burst.altitude * 80) >> 16);
            f.burst.x = f.burst.worldX * battle.arenaWidth / battle.arenaUnits;
            f.burst.pending = false;
        }
    }

    /**
     * Resets all four slots to frame 127 with zero counter and time.
     */
    static void clearSlots(BattleState battle) {
        for (int i = 0; i < 4; ++i) {
            battle.slotsState[i].fightKey = 127;
            battle.slotsState[i].counter = 0;
            battle.slotsState[i].time = 0L;
        }
    }

    /**
     * Loads sprite 18 from bundle "/13" on first use, closes the stream and asks for garbage
     * collection, then draws it full-screen whenever hudVisible is set.
     */
    static void loadSprites(BattleState battle) {

        if (battle.sprites[18] == null) {
            GameHelper.openBundle("/13");
            battle.sprites[18] = battle.loadSprite(3, 18, true);
            GameHelper.closeStream();
            System.gc();
        }
        if (BattleState.hudVisible) {
            battle.graphics.setClip(0, 0, BattleState.screenWidth, BattleState.screenHeight);
            battle.sprites[18].draw(battle.graphics, 0, 0, 0, 0);
        }
    }

    /**
     * Fills a panel, optionally fills fillPct percent of its width from the left, then draws two
     * one-pixel rings with cut corners, each one pixel further out. With width 100 and fillPct 40,
     * the first 40 pixels are filled.
     */
    static void drawPanel(BattleState battle, int x, int y, int width, int height, boolean withBorder, int fillPct) {
        battle.setColor(32, 56, 80, true);
        battle.fillRect(x, y, width, height);
        battle.setClip(0, 0, BattleState.screenWidth, BattleState.screenHeight);
        if (fillPct != 0) {
            battle.setColor(172, 84, 0, true);
            battle.fillRect(x, y, width * fillPct / 100, height);
        }
        // Each ring grows the box by one pixel on every side; the four single-point lines draw the
        // inner corner pixels.
        --x;
        --y;
        width += 2;
        height += 2;
        battle.setColor(0, 92, 148, false);
        battle.drawLine(x + 1, y, x + width - 2, y);
        battle.drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
        battle.drawLine(x, y + 1, x, y + height - 2);
        battle.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 2);
        battle.drawLine(x + 1, y + 1, x + 1, y + 1);
        battle.drawLine(x + 1, y + height - 2, x + 1, y + height - 2);
        battle.drawLine(x + width - 2, y + 1, x + width - 2, y + 1);
        battle.drawLine(x + width - 2, y + height - 2, x + width - 2, y + height - 2);
        --x;
        --y;
        width += 2;
        height += 2;
        battle.setColor(136, 172, 0, false);
        battle.drawLine(x + 1, y, x + width - 2, y);
        battle.drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
        battle.drawLine(x, y + 1, x, y + height - 2);
        battle.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 2);
        battle.drawLine(x + 1, y + 1, x + 1, y + 1);
        battle.drawLine(x + 1, y + height - 2, x + 1, y + height - 2);
        battle.drawLine(x + width - 2, y + 1, x + width - 2, y + 1);
        battle.drawLine(x + width - 2, y + height - 2, x + width - 2, y + height - 2);
    }

    /**
     * Draws a dialog selected by notify: sizes a panel, draws it, prints the wrapped message,
     * highlights the row at selection, and prints the option labels. Cases 0, 2, 3, 4, 5, 7, 8, 9
     * and 10 are laid out; any other value leaves the panel sizes at 0.
     */
    static void drawDialog(BattleState battle, int notify) {
        int selection = 0;
        int y = 0;
        int panelWidth = 0;
        int panelHeight = 0;
        loadSprites(battle);
        switch (notify) {
            case 0: {
                // Width comes from six characters of margin on each side of the centre; with
                // centerX 120, charWidth 7 and screenWidth 240, margin is 72 and the panel 96 wide
                // before 40 is added.
                int margin = BattleState.centerX - (battle.charWidth + 1) * 6;
                y = BattleScene.getHudOffset(battle, (short) 6);
                panelWidth = BattleState.screenWidth - margin * 2;
                panelHeight = 20 + (battle.fontSize + 8) * 6 + 16;
                selection = battle.menuSel;
                break;
            }
            case 2: {
                int margin = BattleState.centerX - (battle.charWidth + 1) * 6;
                y = BattleScene.getHudOffset(battle, (short) 6);
                panelWidth = BattleState.screenWidth - margin * 2;
                // Addition binds before the shift, so (fontSize + 8) << 3 is eight rows of text
                // height.
                panelHeight = 9 + (battle.fontSize + 8 << 3) - 20;
                selection = battle.selection;
                break;
            }
            case 3: {
                int margin = BattleState.centerX - (battle.charWidth + 1) * 6;
                y = BattleScene.getHudOffset(battle, (short) 6);
                panelWidth = BattleState.screenWidth - margin * 2;
                panelHeight = 9 + (battle.fontSize + 8) * 6 + 23;
                selection = 0;
                break;
            }
            case 4: {
                int margin = BattleState.centerX - (battle.charWidth + 1) * 6;
                y = BattleScene.getHudOffset(battle, (short) 6);
                panelWidth = BattleState.screenWidth - margin * 2;
                panelHeight = 9 + (battle.fontSize + 1) * 7 + 14;
                selection = battle.selection;
                break;
            }
            case 5: {
                int margin = BattleState.centerX - (battle.charWidth + 1) * 6;
                y = BattleScene.getHudOffset(battle, (short) 6);
                panelWidth = BattleState.screenWidth - margin * 2;
                panelHeight = 9 + (battle.fontSize + 8) * 5;
                selection = battle.selection;
                break;
            }
            case 7: {
                int margin = BattleState.centerX - (battle.charWidth + 1) * 6;
                y = BattleScene.getHudOffset(battle, (short) 6);
                panelWidth = BattleState.screenWidth - margin * 2;
                panelHeight = 6 + (battle.fontSize + 8) * 5;
                selection = battle.choice;
                break;
            }
            case 8: {
                int margin = BattleState.centerX - (battle.charWidth + 1) * 6;
                y = BattleScene.getHudOffset(battle, (short) 6);
                panelWidth = BattleState.screenWidth - margin * 2;
                panelHeight = 9 + (battle.fontSize + 8 << 3) - 10;
                selection = battle.selection;
                break;
            }
            case 9: {
                int margin = BattleState.centerX - (battle.charWidth + 1 << 3);
                y = BattleScene.getHudOffset(battle, (short) 6);
                panelWidth = BattleState.screenWidth - margin * 2;
                panelHeight = 9 + (battle.fontSize + 8 << 3);
                selection = battle.selection;
                break;
            }
            case 10: {
                int margin = BattleState.centerX - (battle.charWidth + 1) * 6;
                y = BattleScene.getHudOffset(battle, (short) 6);
                panelWidth = BattleState.screenWidth - margin * 2;
                panelHeight = 6 + (battle.fontSize + 8) * 5;
                selection = battle.choice;
                break;
            }
            default: {
                break;
            }
        }
        panelWidth += 40;
        int cx = BattleState.centerX;
        switch (notify) {
            case 0: {
                if (BattleState.hudVisible) {
                    drawPanel(battle, cx - panelWidth / 2, y, panelWidth, panelHeight, true, 0);
                }
                break;
            }
            case 4: {
                drawPanel(battle, cx - panelWidth / 2, y, panelWidth, panelHeight, true, 0);
                break;
            }
            case 7: {
                drawPanel(battle, cx - panelWidth / 2, y, panelWidth, panelHeight, true, 0);
                break;
            }
            default: {
                drawPanel(battle, cx - panelWidth / 2, y, panelWidth, panelHeight, true, 0);
                break;
            }
        }
        // Text starts 20 pixels below the panel top; drawWrappedText's return value is the height
        // used, which pushes the options below the message.
        y += 20;
        int textWidth = panelWidth - 14;
        int textHeight = 0;
        switch (notify) {
            case 0: {
                y = y + 3 + battle.fontSize + 1 - 8;
                break;
            }
            case 2: {
                int lineY = y + 3 + battle.fontSize + 8;
                y = lineY + 3 + GameHelper.drawWrappedText(battle, battle.texts[66], cx, lineY + 5, cx, cx + textWidth, (short) battle.fontId, 3) - 15;
                break;
            }
            case 3: {
                int lineY = y + battle.fontSize + 20;
                GameHelper.drawWrappedText(battle, battle.texts[12], cx, lineY, cx, cx + textWidth + 20, (short) battle.fontId, 3);
                y = lineY + 3 + (battle.fontSize + 1) * 5;
                break;
            }
            case 4: {
                int lineY = y + battle.fontSize - 5;
                y = lineY + 3 + GameHelper.drawWrappedText(battle, battle.texts[68], cx, lineY + 5, cx, cx + textWidth, (short) battle.fontId, 3);
                break;
            }
            case 5: {
                int lineY = y + battle.fontSize - 4;
                y = lineY + 3 + GameHelper.drawWrappedText(battle, battle.texts[63], cx, lineY, cx, cx + textWidth, (short) battle.fontId, 3);
                break;
            }
            case 7: {
                if (battle.menuMode == 1) {
                    textHeight = GameHelper.drawWrappedText(battle, battle.texts[63], cx, y + 7, cx, cx + textWidth, (short) battle.fontId, 3);
                } else if (battle.menuMode == 0) {
                    textHeight = GameHelper.drawWrappedText(battle, battle.texts[64], cx, y + 7, cx, cx + textWidth, (short) battle.fontId, 3);
                    y -= 6;
                }
                // For language 1 and 0 different messages are shown; language 0 also moves the
                // options up by 6 pixels.
                y = y + 3 + textHeight + 2;
                selection = battle.choice;
                break;
            }
            case 8: {
                int lineY = y - 15 + 5 * battle.fontSize - 4;
                cx = BattleState.centerX;
                y = lineY + GameHelper.drawWrappedText(battle, battle.texts[69], cx, lineY, cx, cx + textWidth, (short) battle.fontId, 3) - 20;
                break;
            }
            case 9: {
                int lineY = y + 3 + battle.fontSize + 1;
                y = lineY + 3 + GameHelper.drawWrappedText(battle, "SWITCH THE DISPLAY TO LANDSCAPE MODE AND OPEN KEYBOARD TO CONTINUE GAME", cx,
                        lineY, cx, cx + textWidth, (short) battle.fontId, 3);
                break;
            }
            case 10: {
                int lineY = y + battle.fontSize - 5;
                y = lineY + GameHelper.drawWrappedText(battle, battle.texts[152], cx, lineY, cx, cx + textWidth, (short) battle.fontId, 3) - 7;
                break;
            }
            default: {
                break;
            }
        }
        // Options are laid out one row of fontSize + 8 apart from y, so the highlight bar for
        // selection n starts n rows down.
        int left = cx - textWidth / 2;
        y += 5;
        battle.setColor(10789888, true);
        // highlight bar behind the selected option
        if (notify == 0 && BattleState.hudVisible && selection == 1) {
            battle.fillRect(left - 10 + 2, y + (battle.fontSize + 8) * selection - 4, textWidth + 22 - 6, battle.fontSize + 8, 10789888);
            battle.sprites[2].draw(battle.graphics, 6, true, 142, y + (battle.fontSize + 8) * selection + 4, 0);
            battle.sprites[2].draw(battle.graphics, 7, true, 191, y + (battle.fontSize + 8) + 4, 0);
        } else if (notify != 6 && notify != 9 && (notify != 0 || BattleState.hudVisible)) {
            battle.fillRect(left - 10 + 2, y + (battle.fontSize + 8) * selection - 4, textWidth + 22 - 6, battle.fontSize + 8, 10789888);
        }
        switch (notify) {
            case 0: {
                if (BattleState.hudVisible) {
                    battle.drawText(battle.texts[70], BattleState.centerX, y, (short) battle.fontId, 32);
                    int lineY = y + battle.fontSize + 8;
                    battle.drawText(battle.texts[28], left + 20, lineY, (short) battle.fontId, 16);
                    // The second row of dialog 0 shows the label picked by
                    // menus[1].items[2].value, the value updateSoundPrompt writes when confirming.
                    GameHelper.drawTextLine(battle, battle.menus[1].items[2].options[battle.menus[1].items[2].value], left + textWidth - 25, lineY, (short) battle.fontId, 32);
                    lineY += battle.fontSize + 8;
                    battle.drawText(battle.texts[9], BattleState.centerX, lineY, (short) battle.fontId, 32);
                    lineY += battle.fontSize + 8;
                    battle.drawText(battle.texts[71], BattleState.centerX, lineY, (short) battle.fontId, 32);
                    lineY += battle.fontSize + 8;
                    battle.drawText(battle.texts[13], BattleState.centerX, lineY, (short) battle.fontId, 32);
                    return;
                }
                break;
            }
            case 2: {
                battle.drawText(battle.texts[90], BattleState.centerX, y, (short) battle.fontId, 32);
                int lineY = y + battle.fontSize + 8;
                battle.drawText(battle.texts[89], BattleState.centerX, lineY, (short) battle.fontId, 32);
                return;
            }
            case 3: {
                battle.drawText(battle.texts[22], BattleState.centerX, y, (short) battle.fontId, 32);
                return;
            }
            case 4: {
                battle.drawText(battle.texts[20], BattleState.centerX, y, (short) battle.fontId, 32);
                int lineY = y + battle.fontSize + 8;
                battle.drawText(battle.texts[21], BattleState.centerX, lineY, (short) battle.fontId, 32);
                return;
            }
            case 5: {
                battle.drawText(battle.texts[20], BattleState.centerX, y, (short) battle.fontId, 32);
                int lineY = y + battle.fontSize + 8;
                battle.drawText(battle.texts[21], BattleState.centerX, lineY, (short) battle.fontId, 32);
                return;
            }
            case 7: {
                battle.drawText(battle.texts[20], BattleState.centerX, y, (short) battle.fontId, 32);
                int lineY = y + (battle.fontSize + 8);
                battle.drawText(battle.texts[21], BattleState.centerX, lineY, (short) battle.fontId, 32);
                return;
            }
            case 8: {
                battle.drawText(battle.texts[20], BattleState.centerX, y, (short) battle.fontId, 32);
                int lineY = y + battle.fontSize + 8;
                battle.drawText(battle.texts[21], BattleState.centerX, lineY, (short) battle.fontId, 32);
                break;
            }
            case 10: {
                battle.drawText(battle.texts[20], BattleState.centerX, y, (short) battle.fontId, 32);
                int lineY = y + (battle.fontSize + 8);
                battle.drawText(battle.texts[21], BattleState.centerX, lineY, (short) battle.fontId, 32);
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Handles input for dialog 4, the sound question: fire or key 5 confirms, storing selection
     * into menus[1].items[2].value, queuing the init load and clearing the soft keys; down and up
     * toggle between the two options. Any touch forces hudVisible for this draw only, and the flag
     * is cleared after drawing.
     */
    static void updateSoundPrompt(BattleState battle) {
        boolean pressed = false;
        if (BattleState.isPressed(BattleState.KEY_FIRE)) {
            pressed = true;
        } else {
            if (BattleState.isPressed(BattleState.KEY_START)) {
                pressed = true;
            } else {
                if (BattleState.isPressed(9)) {
                    pressed = true;
                }
            }
        }
        // The left soft key sets pressed but is excluded here, so it alone never confirms.
        if (pressed && !BattleState.isPressed(BattleState.KEY_START)) {
            battle.menus[1].items[2].value = (byte) battle.selection;
            battle.changeScene((byte) 4, 52);
            battle.setSoftKeys((byte) -1, (byte) -1);
            return;
        }
        if (BattleState.isPressed(6) || BattleState.isPressed(3)) {
            // Modulo 2 makes the selection wrap between options 0 and 1.
            battle.selection = (battle.selection + 1) % 2;
        }
        if (BattleState.touchActive()) {
            BattleState.hudVisible = true;
        }
        drawDialog(battle, 4);
        BattleState.hudVisible = false;
    }
}
