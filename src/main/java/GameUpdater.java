/**
 * Turns one fighter's input or command into an action each call, and separately runs the front-end
 * screens from a shared BattleState. updateFighter reads the player's keys or the computer
 * fighter's command and applies the result: actions through Combat.setAction, velocities from
 * FighterData.moveTable and gauge gains through GameHelper.addSuperGauge. updateMenu reads menu
 * keys first and then repaints the current screen. Both methods read and write BattleState fields,
 * its two fighters and its static display flags, and they call Combat, GameHelper, FighterData and
 * Unlocks for actions, sounds, tables, saves and unlock tests. Each fighter's idleFlag is read by
 * its opponent's updateFighter call, so the order in which the two fighters are updated changes
 * what each one sees. In updateMenu the input half may return before drawing, and the draw half
 * stores page and cursor measurements that the input half reads on the next call.
 */
public final class GameUpdater implements Palette, FontMap, Portraits {
    /**
     * Decides one fighter's action for this frame. The computer fighter acts on fighter.command,
     * where 127 means no command. The player's fighter acts on battle.isFightKeyPressed,
     * battle.checkInput and battle.isFightKeyHeld. Within each block the first matching branch
     * wins, so the order of the checks sets move priority. Any branch that sets actionDone ends
     * the frame's decision.
     */
    static void updateFighter(BattleState battle, Fighter fighter) {
        // Captured only for the player's fighter. It is written to fighter.moveKey only when an
        // action is committed this frame.
        int moveKey = 0;
        // idleFlag and hasMoved start each call cleared, and hasMoved is not set again anywhere in
        // this method. The opponent's call reads this fighter's idleFlag through
        // fighter.opponent.idleFlag, so whether it sees this frame's value depends on which
        // fighter is updated first.
        fighter.idleFlag = 0;
        fighter.hasMoved = false;

        // While screen bit 0x200 is set, the player's fighter takes no action at all. The computer
        // fighter goes on, but close range is switched off further down.
        if ((battle.screen & 0x200) != 0 && !fighter.cpu) {
            // This return comes after the resets above, so the player's fighter leaves with
            // idleFlag 0 and no stored moveKey.
            return;
        }

        // A dizzy fighter takes no action this call, whatever its input or command. Because this
        // return comes before the AI choice, a dizzy computer fighter keeps its old command.
        if (Combat.isDizzy(battle, fighter)) {
            if (fighter.state == 9) {
                fighter.state = 0;
                // Action 47 is requested only on the call where state leaves 9, so later dizzy
                // calls do not request it again unless state returns to 9.
                Combat.setAction(battle, fighter, (byte) 47);
                if (!fighter.cpu) {
                    // The player's slots are cleared here through Combat.clearSlots, the same call
                    // used when a move is committed at the end of the method.
                    Combat.clearSlots(battle);
                }
            }
            // The player's fighter whose input matches pattern 7,7,7,7 while busy has dizzyStart
            // reset to 0.
            if (!fighter.cpu && battle.checkInput((byte) 7, (byte) 7, (byte) 7, (byte) 7, fighter.facing, 0, 1000)) {
                // Only the player's fighter has this input path; the computer fighter's dizzyStart
                // is never touched here.
                fighter.dizzyStart = 0L;
            }
            return;
        }

        // The computer fighter picks a new command once the cooldown has passed since
        // lastDecision. The cooldown is indexed by GameHelper.countAvailable, so
        // FighterData.cooldown needs an entry for every count it can return.
        if (fighter.cpu && battle.now - fighter.lastDecision >= FighterData.cooldown[GameHelper.countAvailable(battle)]) {
            // The command is chosen before the state 7 and noFight checks, so a command picked
            // here can still be wiped back to 127 later in the same call.
            Combat.chooseAiCommand(battle, fighter);
        }

        // While either fighter is in state 7, the computer's command is cleared, so no player move
        // starts.
        if (fighter.cpu && (battle.player.state == 7 || battle.opponent.state == 7)) {
            // The test covers both fighters, so the computer fighter is also held back while it is
            // itself in state 7.
            fighter.command = 127;
        }

        // A running normal attack sets actionDone, and the test below then ends the call. This
        // method only ever sets actionDone to true and never clears it, so a value left true from
        // an earlier call also returns there.
        if (Combat.isNormalAttack(fighter)) {
            fighter.actionDone = true;
        } else if (fighter.state == 2 && (fighter.action < 32 || fighter.action > 41)) {
            // In state 2 any action outside 32 to 41 is replaced by action 20. The specials below
            // that request actions 32, 33, 34, 36 and 39 fall inside that range and are kept,
            // while 43 and 45 are not.
            Combat.setAction(battle, fighter, (byte) 20);
        }

        if (fighter.actionDone) {
            return;
        }

        // For state 3 only the isNormalAttack test above runs; no special, grab, movement or
        // attack branch is reached.
        if (fighter.state == 3) {
            return;
        }

        // Example: a distance of 3000 gives closeRange, 6000 gives midRange and 9000 gives
        // neither. While the opponent's isNormalAttack is true, both stay false at any distance,
        // and the !closeRange test keeps the two flags exclusive.
        boolean closeRange = false;
        boolean midRange = false;
        int dist = Combat.getDistance(battle);
        if (dist < 4096 && !Combat.isNormalAttack(fighter.opponent)) {
            closeRange = true;
        }
        if (!closeRange && dist < 8192 && !Combat.isNormalAttack(fighter.opponent)) {
            midRange = true;
        }

        // State 9 always drops back to 0 here. A computer fighter with no command standing near
        // the opponent gets a fresh command first.
        if (fighter.state == 9) {
            if (fighter.cpu && fighter.command == 127 && (closeRange || midRange)) {
                Combat.chooseAiCommand(battle, fighter);
            }
            fighter.state = 0;
        }

        // moveKey is read from the current slot before the move checks and before
        // Combat.clearSlots runs at commit, so it holds the slot as it was when the move was
        // chosen.
        if (!fighter.cpu) {
            moveKey = battle.slotsState[battle.currentSlot].fightKey;
        }

        // Only the computer fighter gets here with bit 0x200 set, since the player returned at the
        // top. With closeRange false it cannot grab. midRange keeps its value, but it was only
        // used by the state 9 check.
        if ((battle.screen & 0x200) != 0) {
            closeRange = false;
        }

        // The noFight cheat, toggled on screen 50, blocks every computer command for this frame.
        if (battle.noFight && fighter.cpu) {
            fighter.command = 127;
        }

        // Special moves are chosen per kind: kinds 0, 3 and 5 share one block, kinds 1 and 2 have
        // their own, and any other kind skips ahead. A branch that commits ends with break, and
        // the actionDone test after the switch then returns. When nothing matches, the state
        // blocks below decide movement and normal attacks.
        switch (fighter.kind) {
        case 0:
        case 3:
        case 5:
            // The player's supers for kinds 0 and 5 trigger only when no motion is running (phase
            // 127). A gauge of exactly 100 gives level 3, 66 or more gives level 2, and 33 or more
            // gives level 1. A lower gauge falls through to the ordinary moves below.
            if ((fighter.kind == 0 || fighter.kind == 5) && !fighter.cpu
                    && (fighter.state == 0 || fighter.state == 1)
                    && fighter.projectile.frame == 127
                    && battle.checkInput((byte) 0, (byte) 11, (byte) 127, (byte) 127, fighter.facing, 0, 1000)) {
                // The three tiers differ only in the level given to startSuper and in superLevel.
                // Each requests action 32 with loopLimit 5, hVel 0 and projectile speed 4578,
                // which is three times the 1526 used by the ordinary shot.
                if (fighter.superGauge == 100) {
                    Combat.startSuper(battle, fighter, 3);
                    Combat.setAction(battle, fighter, (byte) 32);
                    fighter.actionDone = true;
                    fighter.loopLimit = 5;
                    fighter.hVel = 0;
                    fighter.projectile.speed = 4578;
                    fighter.superLevel = 3;
                    break;
                }
                if (fighter.superGauge >= 66) {
                    Combat.startSuper(battle, fighter, 2);
                    Combat.setAction(battle, fighter, (byte) 32);
                    fighter.actionDone = true;
                    fighter.loopLimit = 5;
                    fighter.hVel = 0;
                    fighter.projectile.speed = 4578;
                    fighter.superLevel = 2;
                    break;
                }
                // With a gauge under 33 no tier matches and there is no break, so the call goes on
                // to the ordinary checks. For example, a gauge of 20 can still fire the shot
                // below, which needs 16, if its own key test passes.
                if (fighter.superGauge >= 33) {
                    Combat.startSuper(battle, fighter, 1);
                    Combat.setAction(battle, fighter, (byte) 32);
                    fighter.actionDone = true;
                    fighter.loopLimit = 5;
                    fighter.hVel = 0;
                    fighter.projectile.speed = 4578;
                    fighter.superLevel = 1;
                    break;
                }
            }

            // Kind 3's super does not test projectile.frame and leaves superLevel unchanged. Its
            // tiers only scale the launch, from vVel 8000 and hVel 1172 at level 1 to 14000 and
            // 2734 at level 3. Level 1 uses the same numbers as the shared action 36 move below.
            if (fighter.kind == 3 && !fighter.cpu
                    && (fighter.state == 0 || fighter.state == 1)
                    && battle.checkInput((byte) 0, (byte) 11, (byte) 127, (byte) 127, fighter.facing, 0, 1000)) {
                if (fighter.superGauge == 100) {
                    Combat.startSuper(battle, fighter, 3);
                    Combat.setAction(battle, fighter, (byte) 36);
                    fighter.actionDone = true;
                    fighter.vVel = 14000;
                    fighter.hVel = 2734;
                    break;
                }
                if (fighter.superGauge >= 66) {
                    Combat.startSuper(battle, fighter, 2);
                    Combat.setAction(battle, fighter, (byte) 36);
                    fighter.actionDone = true;
                    fighter.vVel = 11000;
                    fighter.hVel = 1953;
                    break;
                }
                if (fighter.superGauge >= 33) {
                    Combat.startSuper(battle, fighter, 1);
                    Combat.setAction(battle, fighter, (byte) 36);
                    fighter.actionDone = true;
                    fighter.vVel = 8000;
                    fighter.hVel = 1172;
                    break;
                }
            }

            // Only kind 0 counts its shots. The branch below raises shotCount from 0 to 3 using
            // animation 32. The fourth shot takes this branch instead, with animation 39, and
            // shotCount returns to 0.
            if (fighter.kind == 0
                    && (fighter.state == 0 || fighter.state == 1)
                    && fighter.projectile.frame == 127
                    && fighter.shotCount == 3
                    && ((!fighter.cpu && battle.isFightKeyPressed(9) && !closeRange) || (fighter.cpu && fighter.command == 20))
                    && fighter.superGauge >= 16) {
                // Resetting shotCount here makes kind 0 fire three action 32 shots and then one
                // action 39 shot, repeating every four shots.
                fighter.shotCount = 0;
                battle.playVoice(fighter, 1);
                Combat.setAction(battle, fighter, (byte) 39);
                fighter.actionDone = true;
                fighter.loopLimit = 5;
                fighter.hVel = 0;
                // Both shot branches give the projectile speed 1526; only the animation and the
                // counter reset differ.
                fighter.projectile.speed = 1526;
                break;
            }

            // For kind 0 this is skipped once three shots are counted, so the counter branch above
            // takes over. The player's fighter shoots only outside close range.
            if ((fighter.state == 0 || fighter.state == 1)
                    && fighter.projectile.frame == 127
                    && !(fighter.kind == 0 && fighter.shotCount >= 3)
                    && ((!fighter.cpu && battle.isFightKeyPressed(9) && !closeRange) || (fighter.cpu && fighter.command == 20))
                    && fighter.superGauge >= 16) {
                // Kinds 3 and 5 never touch shotCount, so for them this branch handles every shot.
                if (fighter.kind == 0) {
                    fighter.shotCount++;
                }
                battle.playVoice(fighter, 1);
                Combat.setAction(battle, fighter, (byte) 32);
                fighter.actionDone = true;
                fighter.loopLimit = 5;
                fighter.hVel = 0;
                fighter.projectile.speed = 1526;
                break;
            }

            // This move is shared by kinds 0, 3 and 5 and also allowed in state 2. Key 10 or
            // command 23 requests action 34 with vVel 6400, hVel 1250 and loopLimit 3. The gauge
            // is only compared against 8 here and is never lowered in this method.
            if ((fighter.state == 0 || fighter.state == 1 || fighter.state == 2)
                    && ((!fighter.cpu && battle.isFightKeyPressed(10)) || (fighter.cpu && fighter.command == 23))
                    && fighter.superGauge >= 8) {
                battle.playVoice(fighter, 2);
                Combat.setAction(battle, fighter, (byte) 34);
                fighter.actionDone = true;
                fighter.vVel = 6400;
                fighter.hVel = 1250;
                fighter.loopLimit = 3;
                break;
            }

            // The player's trigger here is pattern 11 within a 500 window, not a held input.
            if ((fighter.state == 0 || fighter.state == 1)
                    && ((!fighter.cpu && battle.checkInput((byte) 11, (byte) 127, (byte) 127, (byte) 127, fighter.facing, 0, 500))
                        || (fighter.cpu && fighter.command == 26))
                    && fighter.superGauge >= 8) {
                // Action 36 launches with vVel 8000 and hVel 1172 and, unlike the action 34 move,
                // leaves loopLimit as it was.
                battle.playVoice(fighter, 2);
                Combat.setAction(battle, fighter, (byte) 36);
                fighter.actionDone = true;
                fighter.vVel = 8000;
                fighter.hVel = 1172;
                break;
            }

            // grab: both fighters enter the grapple state
            if (fighter.state == 0 && closeRange
                    && (fighter.opponent.state == 0 || fighter.opponent.state == 1)
                    && ((!fighter.cpu && battle.isFightKeyPressed(9)) || (fighter.cpu && fighter.command == 19))) {
                // This grab has no break of its own and reaches the one at the end of the block.
                // Key 9 is also the player's shot key, but both shot tests need !closeRange, so
                // inside close range key 9 reaches this grab instead.
                Combat.setAction(battle, fighter, (byte) 45);
                fighter.state = 4;
                fighter.actionDone = true;
                fighter.hVel = 0;
                Combat.setAction(battle, fighter.opponent, (byte) 27);
                fighter.opponent.state = 4;
                fighter.opponent.hVel = 0;
                // Along with state 4, action 27 and hVel 0, the opponent gets knockedDown cleared
                // and ignoreGravity set. The kind 2 grab leaves both of these flags alone.
                fighter.opponent.knockedDown = false;
                fighter.opponent.ignoreGravity = true;
            }
            break;
        // Kind 1's supers, ranged move and grab all put the fighter in state 4, and its supers and
        // ranged move use action 43 with loopLimit 2. Each super tier also needs locked to be
        // false, so a locked fighter with enough gauge falls through to the moves below.
        case 1:
            if ((fighter.state == 0 || fighter.state == 1)
                    && fighter.projectile.frame == 127
                    && !fighter.cpu
                    && battle.checkInput((byte) 0, (byte) 11, (byte) 127, (byte) 127, fighter.facing, 0, 1000)) {
                // Kind 1 uses >= 100, so any gauge of 100 or more gives level 3.
                if (fighter.superGauge >= 100 && !fighter.locked) {
                    // Example: a gauge of 70 fails the first test (70 < 100) and passes the
                    // second, so level 2 starts.
                    Combat.startSuper(battle, fighter, 3);
                    Combat.setAction(battle, fighter, (byte) 43);
                    fighter.actionDone = true;
                    fighter.loopLimit = 2;
                    fighter.hVel = 0;
                    fighter.projectile.speed = 4578;
                    fighter.superLevel = 3;
                    fighter.state = 4;
                    break;
                }
                if (fighter.superGauge >= 66 && !fighter.locked) {
                    Combat.startSuper(battle, fighter, 2);
                    Combat.setAction(battle, fighter, (byte) 43);
                    fighter.actionDone = true;
                    fighter.loopLimit = 2;
                    fighter.hVel = 0;
                    fighter.projectile.speed = 4578;
                    fighter.superLevel = 2;
                    fighter.state = 4;
                    break;
                }
                if (fighter.superGauge >= 33 && !fighter.locked) {
                    Combat.startSuper(battle, fighter, 1);
                    Combat.setAction(battle, fighter, (byte) 43);
                    fighter.actionDone = true;
                    fighter.loopLimit = 2;
                    fighter.hVel = 0;
                    fighter.projectile.speed = 4578;
                    fighter.superLevel = 1;
                    fighter.state = 4;
                    break;
                }
            }

            // The player only: this ranged move uses pattern 9 within a 500 window, and only
            // outside close range.
            if ((fighter.state == 0 || fighter.state == 1)
                    && fighter.projectile.frame == 127
                    && !fighter.cpu
                    && battle.checkInput((byte) 9, (byte) 127, (byte) 127, (byte) 127, fighter.facing, 0, 500)
                    && !closeRange
                    && fighter.superGauge >= 16) {
                // The computer fighter has no command for this move; for kind 1, command 20 leads
                // to the action 32 move below instead.
                battle.playVoice(fighter, 1);
                Combat.setAction(battle, fighter, (byte) 43);
                fighter.actionDone = true;
                fighter.loopLimit = 2;
                fighter.hVel = 0;
                fighter.projectile.speed = 1526;
                fighter.state = 4;
                break;
            }

            // Kind 1's action 32 move sets neither projectile speed nor state, and it does not
            // require projectile.frame to be 127.
            if ((fighter.state == 0 || fighter.state == 1)
                    && ((!fighter.cpu && battle.checkInput((byte) 10, (byte) 127, (byte) 127, (byte) 127, fighter.facing, 0, 500))
                        || (fighter.cpu && fighter.command == 20))
                    && fighter.superGauge >= 8) {
                Combat.setAction(battle, fighter, (byte) 32);
                fighter.actionDone = true;
                fighter.loopLimit = 2;
                fighter.hVel = 0;
                battle.playVoice(fighter, 2);
                break;
            }

            // This grab matches the shared one, but it also sets loopLimit 1 and then calls
            // Combat.advancePosition with the fighter, its opponent, 3084 and -1.
            if (fighter.state == 0 && closeRange
                    && (fighter.opponent.state == 0 || fighter.opponent.state == 1)
                    && ((!fighter.cpu && battle.isFightKeyPressed(9)) || (fighter.cpu && fighter.command == 19))) {
                Combat.setAction(battle, fighter, (byte) 45);
                fighter.state = 4;
                fighter.actionDone = true;
                fighter.loopLimit = 1;
                fighter.hVel = 0;
                Combat.setAction(battle, fighter.opponent, (byte) 27);
                fighter.opponent.state = 4;
                fighter.opponent.hVel = 0;
                fighter.opponent.knockedDown = false;
                fighter.opponent.ignoreGravity = true;
                Combat.advancePosition(battle, fighter, fighter.opponent, 3084, -1);
            }
            break;
        // All of kind 2's super tiers request action 33 with the same hVel 300, vVel 15000 and
        // loopLimit 1. Only the level given to startSuper differs, and superLevel is not set.
        case 2:
            if ((fighter.state == 0 || fighter.state == 1)
                    && fighter.projectile.frame == 127
                    && !fighter.cpu
                    && battle.checkInput((byte) 0, (byte) 11, (byte) 127, (byte) 127, fighter.facing, 0, 1000)) {
                if (fighter.superGauge >= 100 && !fighter.locked) {
                    Combat.startSuper(battle, fighter, 3);
                    Combat.setAction(battle, fighter, (byte) 33);
                    fighter.state = 4;
                    fighter.actionDone = true;
                    fighter.loopLimit = 1;
                    fighter.hVel = 300;
                    fighter.vVel = 15000;
                    break;
                }
                if (fighter.superGauge >= 66 && !fighter.locked) {
                    Combat.startSuper(battle, fighter, 2);
                    Combat.setAction(battle, fighter, (byte) 33);
                    fighter.state = 4;
                    fighter.actionDone = true;
                    fighter.loopLimit = 1;
                    fighter.hVel = 300;
                    fighter.vVel = 15000;
                    break;
                }
                if (fighter.superGauge >= 33 && !fighter.locked) {
                    Combat.startSuper(battle, fighter, 1);
                    Combat.setAction(battle, fighter, (byte) 33);
                    fighter.state = 4;
                    fighter.actionDone = true;
                    fighter.loopLimit = 1;
                    fighter.hVel = 300;
                    fighter.vVel = 15000;
                    break;
                }
            }

            // Kind 2's shot has no close range test, so key 9 shoots at any distance, and its grab
            // below is bound to key 11 rather than 9.
            if ((fighter.state == 0 || fighter.state == 1)
                    && fighter.projectile.frame == 127
                    && ((!fighter.cpu && battle.isFightKeyPressed(9)) || (fighter.cpu && fighter.command == 20))
                    && fighter.superGauge >= 16) {
                battle.playVoice(fighter, 1);
                Combat.setAction(battle, fighter, (byte) 32);
                fighter.state = 4;
                fighter.actionDone = true;
                fighter.loopLimit = 1;
                fighter.hVel = 0;
                fighter.projectile.speed = 1526;
                break;
            }

            // For kind 2 this move also requires altitude below 12000.
            if ((fighter.state == 0 || fighter.state == 1 || fighter.state == 2)
                    && fighter.altitude < 12000
                    && ((!fighter.cpu && battle.isFightKeyPressed(10)) || (fighter.cpu && fighter.command == 23))
                    && fighter.superGauge >= 8) {
                // This ordinary move uses the same action 33 and launch values as the kind 2
                // super, needs a gauge of 8 and puts the fighter in state 4.
                battle.playVoice(fighter, 2);
                Combat.setAction(battle, fighter, (byte) 33);
                fighter.state = 4;
                fighter.actionDone = true;
                fighter.loopLimit = 1;
                fighter.hVel = 300;
                fighter.vVel = 15000;
                break;
            }

            // The kind 2 grab is triggered by the player's input 11. It leaves the opponent's
            // scrolling and facing unchanged.
            if (fighter.state == 0 && closeRange
                    && (fighter.opponent.state == 0 || fighter.opponent.state == 1)
                    && ((!fighter.cpu && battle.isFightKeyPressed(11)) || (fighter.cpu && fighter.command == 19))) {
                Combat.setAction(battle, fighter, (byte) 45);
                fighter.state = 4;
                fighter.actionDone = true;
                fighter.loopLimit = 1;
                fighter.hVel = 0;
                Combat.setAction(battle, fighter.opponent, (byte) 27);
                fighter.opponent.state = 4;
                // Unlike the other grabs, this one leaves the opponent's knockedDown and
                // ignoreGravity as they were.
                fighter.opponent.hVel = 0;
            }
            break;
        // Kind 4, and any kind outside 0 to 5, has no special moves here and goes straight to the
        // state blocks.
        default:
            break;
        }

        // Once an action is chosen, the player's fighter clears its input and keeps the captured
        // slot. The computer fighter clears its command so the same move is not applied again next
        // frame.
        if (fighter.actionDone) {
            if (!fighter.cpu) {
                Combat.clearSlots(battle);
                fighter.moveKey = moveKey;
                return;
            }
            fighter.command = 127;
            return;
        }

        // The state blocks run only when no special was committed. They handle states 5, 2, 1 and
        // 0. Any other state, such as the state 4 set by grabs and supers, goes straight to the
        // final idle rule.
        if (fighter.state == 5) {
            // Actions 27, 28, 7 and 6 are the only ones state 5 reacts to. Any other action in
            // state 5 keeps idleFlag at 0 and does nothing here.
            if (fighter.action == 27 || fighter.action == 28 || fighter.action == 7 || fighter.action == 6) {
                // The player's fighter counts as idle only if the lane matching its own side is
                // free.
                if (fighter.cpu
                        || (!fighter.cpu && ((fighter.facing == 0 && battle.isFightKeyHeld(0)) || (fighter.facing == 1 && battle.isFightKeyHeld(1))))) {
                    fighter.idleFlag = 1;
                }

                // Actions 7 and 6 swap with each other. The player swaps either way with key 3.
                // The computer swaps 7 to 6 when column 1 of its command's aiWeights row is 1, and
                // 6 to 7 when it is 0. The command != 127 test keeps 127 from being used as a row
                // index.
                if (fighter.action == 7
                        && ((!fighter.cpu && battle.isFightKeyPressed(3))
                            || (fighter.cpu && fighter.command != 127 && fighter.aiWeights[fighter.command][1] == 1))) {
                    Combat.setAction(battle, fighter, (byte) 6);
                    fighter.actionDone = true;
                } else if (fighter.action == 6
                        && ((!fighter.cpu && battle.isFightKeyPressed(3))
                            || (fighter.cpu && fighter.command != 127 && fighter.aiWeights[fighter.command][1] == 0))) {
                    Combat.setAction(battle, fighter, (byte) 7);
                    fighter.actionDone = true;
                }
            }
        } else if (fighter.state == 2) {
            // A state 2 fighter with vVel at least 0 and altitude at most 25000 only gets
            // the animation correction and no attack.
            if (fighter.vVel >= 0 && fighter.altitude <= 25000) {
                // Outside 32 to 41 the animation is forced to action 20, the same correction made
                // near the top of the method.
                if (fighter.action < 32 || fighter.action > 41) {
                    Combat.setAction(battle, fighter, (byte) 20);
                }
            } else if ((!fighter.cpu && battle.isFightKeyPressed(7) && closeRange && fighter.opponent.idleFlag != 1 && battle.attackToggle) || (fighter.cpu && fighter.command == 12)) {
                // Traced for the player with the opponent not idle: attackToggle true gives action
                // 21 and flips it to false, and the next press gives action 23 and flips it back,
                // so key 7 alternates between 21 and 23. An idle opponent gives action 22 and sets
                // attackToggle true. The gauge gains are 1, 2 and 3, and here the flips also run
                // for the computer fighter.
                Combat.setAction(battle, fighter, (byte) 21);
                fighter.actionDone = true;
                fighter.command = 127;
                GameHelper.addSuperGauge(battle, fighter, 1);
                battle.attackToggle = !battle.attackToggle;
            } else if ((!fighter.cpu && battle.isFightKeyPressed(7) && fighter.opponent.idleFlag == 1) || (fighter.cpu && fighter.command == 13)) {
                Combat.setAction(battle, fighter, (byte) 22);
                fighter.actionDone = true;
                GameHelper.addSuperGauge(battle, fighter, 2);
                fighter.command = 127;
                battle.attackToggle = true;
            } else if ((!fighter.cpu && battle.isFightKeyPressed(7) && fighter.opponent.idleFlag != 1 && !battle.attackToggle) || (fighter.cpu && fighter.command == 14)) {
                Combat.setAction(battle, fighter, (byte) 23);
                fighter.actionDone = true;
                GameHelper.addSuperGauge(battle, fighter, 3);
                fighter.command = 127;
                battle.attackToggle = !battle.attackToggle;
            } else if ((!fighter.cpu && battle.isFightKeyPressed(6)) || (fighter.cpu && fighter.command == 15)) {
                // Keys 6 and 8 request actions 24 and 26, with gauge gains of 1 and 3. Both flip
                // battle.dirFlag, which this method never reads.
                Combat.setAction(battle, fighter, (byte) 24);
                fighter.actionDone = true;
                fighter.command = 127;
                GameHelper.addSuperGauge(battle, fighter, 1);
                battle.dirFlag = !battle.dirFlag;
            } else if ((!fighter.cpu && battle.isFightKeyPressed(8)) || (fighter.cpu && fighter.command == 17)) {
                Combat.setAction(battle, fighter, (byte) 26);
                fighter.actionDone = true;
                fighter.command = 127;
                GameHelper.addSuperGauge(battle, fighter, 3);
                battle.dirFlag = !battle.dirFlag;
            }
        } else if (fighter.state == 1) {
            // Per kind, moveTable columns 0 and 1 feed the state 0 movement, columns 2 and 3 give
            // the jump hVel and column 4 the jump vVel. Here key 5, or keys 1 and 2 together, take
            // column 2 when facing 0 and column 3 when facing 1. The next branch mirrors this for
            // key 4, or keys 0 and 2. Each jump branch needs action 5.
            if (fighter.action == 5
                    && ((!fighter.cpu && (battle.isFightKeyPressed(5) || (battle.isFightKeyPressed(1) && battle.isFightKeyPressed(2))))
                        || (fighter.cpu && fighter.command == 33))) {
                Combat.setAction(battle, fighter, (byte) 9);
                if (fighter.facing == 0) {
                    fighter.hVel = FighterData.moveTable[fighter.kind][2];
                } else {
                    fighter.hVel = FighterData.moveTable[fighter.kind][3];
                }
                fighter.vVel = FighterData.moveTable[fighter.kind][4];
            } else if (fighter.action == 5
                    && ((!fighter.cpu && (battle.isFightKeyPressed(4) || (battle.isFightKeyPressed(0) && battle.isFightKeyPressed(2))))
                        || (fighter.cpu && fighter.command == 32))) {
                Combat.setAction(battle, fighter, (byte) 9);
                if (fighter.facing == 0) {
                    fighter.hVel = FighterData.moveTable[fighter.kind][3];
                } else {
                    fighter.hVel = FighterData.moveTable[fighter.kind][2];
                }
                fighter.vVel = FighterData.moveTable[fighter.kind][4];
            } else if (fighter.action == 5 && !fighter.cpu && battle.isFightKeyPressed(2)) {
                // A plain key 2 sets only vVel and leaves hVel as it was; state 0's version of
                // this jump sets hVel to 0 first.
                Combat.setAction(battle, fighter, (byte) 9);
                fighter.vVel = FighterData.moveTable[fighter.kind][4];
            } else if (fighter.cpu && fighter.action == 5 && fighter.command != 127 && fighter.aiWeights[fighter.command][1] == 2) {
                // The computer's weight-2 jump always takes column 2, whichever way it faces.
                Combat.setAction(battle, fighter, (byte) 9);
                fighter.hVel = FighterData.moveTable[fighter.kind][2];
                fighter.vVel = FighterData.moveTable[fighter.kind][4];
            } else if ((!fighter.cpu && battle.isFightKeyPressed(7) && battle.attackCycle == 0) || (fighter.cpu && fighter.command == 6)) {
                // For key 7, battle.attackCycle picks the attack: 0 gives action 11, 1 gives 12
                // and 2 gives 13, with gauge gains of 1, 2 and 3. attackCycle is only read in this
                // method, never changed. These attacks start from any state 1 action, not only
                // action 5.
                Combat.setAction(battle, fighter, (byte) 11);
                fighter.actionDone = true;
                fighter.command = 127;
                fighter.hVel = 0;
                GameHelper.addSuperGauge(battle, fighter, 1);
            } else if ((!fighter.cpu && battle.isFightKeyPressed(7) && battle.attackCycle == 1) || (fighter.cpu && fighter.command == 7)) {
                Combat.setAction(battle, fighter, (byte) 12);
                fighter.actionDone = true;
                fighter.command = 127;
                fighter.hVel = 0;
                GameHelper.addSuperGauge(battle, fighter, 2);
            } else if ((!fighter.cpu && battle.isFightKeyPressed(7) && battle.attackCycle == 2) || (fighter.cpu && fighter.command == 8)) {
                Combat.setAction(battle, fighter, (byte) 13);
                fighter.actionDone = true;
                fighter.command = 127;
                fighter.hVel = 0;
                GameHelper.addSuperGauge(battle, fighter, 3);
            } else if ((!fighter.cpu && battle.isFightKeyPressed(6) && (battle.attackCycle == 2 || battle.attackCycle == 1)) || (fighter.cpu && fighter.command == 9)) {
                // Key 6 gives action 17 when attackCycle is 1 or 2 and action 18 when it is 0. Any
                // other attackCycle value lets key 6 fall through to the later checks.
                Combat.setAction(battle, fighter, (byte) 17);
                fighter.actionDone = true;
                fighter.command = 127;
                fighter.hVel = 0;
                GameHelper.addSuperGauge(battle, fighter, 1);
            } else if ((!fighter.cpu && battle.isFightKeyPressed(6) && battle.attackCycle == 0) || (fighter.cpu && fighter.command == 10)) {
                Combat.setAction(battle, fighter, (byte) 18);
                fighter.actionDone = true;
                fighter.command = 127;
                fighter.hVel = 0;
                GameHelper.addSuperGauge(battle, fighter, 2);
            } else if ((!fighter.cpu && battle.isFightKeyPressed(8)) || (fighter.cpu && fighter.command == 11)) {
                // Key 8 gives action 19 with a gauge gain of 3, whatever attackCycle holds.
                Combat.setAction(battle, fighter, (byte) 19);
                fighter.actionDone = true;
                fighter.command = 127;
                fighter.hVel = 0;
                GameHelper.addSuperGauge(battle, fighter, 3);
            } else if (fighter.action == 5
                    && ((!fighter.cpu && ((fighter.facing == 0 && battle.isFightKeyHeld(1)) || (fighter.facing == 1 && battle.isFightKeyHeld(0))))
                        || (fighter.cpu && fighter.command != 127 && fighter.aiWeights[fighter.command][1] == 0))) {
                // From action 5, key 1 when facing 0 or key 0 when facing 1 requests action 10 and
                // stops the fighter. The computer gets the same result from aiWeights column 1
                // being 0.
                Combat.setAction(battle, fighter, (byte) 10);
                fighter.hVel = 0;
            } else if (!fighter.cpu && battle.isFightKeyHeld(0)) {
                // A held key 0 or key 1 that no earlier branch used only stops the fighter.
                // idleFlag is set only for key 0 when facing 0 or key 1 when facing 1, the same
                // pairing as the state 5 rule.
                fighter.hVel = 0;
                if (fighter.facing == 0) {
                    fighter.idleFlag = 1;
                }
            } else if (!fighter.cpu && battle.isFightKeyHeld(1)) {
                fighter.hVel = 0;
                if (fighter.facing == 1) {
                    fighter.idleFlag = 1;
                }
            } else {
                // With no matching input or command, the fighter returns to action 5. Only the
                // computer fighter is marked idle here; the player's stays at 0.
                Combat.setAction(battle, fighter, (byte) 5);
                fighter.hVel = 0;
                if (fighter.cpu) {
                    fighter.idleFlag = 1;
                }
            }
        } else if (fighter.state == 0) {
            // In state 0, the player's movement checks isFightKeyHeld(5) and (4), whereas state 1
            // checks isFightKeyPressed(5) and (4). As in state 1, columns 2 and 3 swap with the
            // side.
            if ((fighter.action == 0 || fighter.action == 1)
                    && ((!fighter.cpu && (battle.isFightKeyHeld(5) || (battle.isFightKeyPressed(1) && battle.isFightKeyPressed(2))))
                        || (fighter.cpu && fighter.command == 33))) {
                Combat.setAction(battle, fighter, (byte) 9);
                if (fighter.facing == 0) {
                    fighter.hVel = FighterData.moveTable[fighter.kind][2];
                } else {
                    fighter.hVel = FighterData.moveTable[fighter.kind][3];
                }
                fighter.vVel = FighterData.moveTable[fighter.kind][4];
            } else if ((fighter.action == 0 || fighter.action == 1)
                    && ((!fighter.cpu && (battle.isFightKeyHeld(4) || (battle.isFightKeyPressed(0) && battle.isFightKeyPressed(2))))
                        || (fighter.cpu && fighter.command == 32))) {
                Combat.setAction(battle, fighter, (byte) 9);
                if (fighter.facing == 0) {
                    fighter.hVel = FighterData.moveTable[fighter.kind][3];
                } else {
                    fighter.hVel = FighterData.moveTable[fighter.kind][2];
                }
                fighter.vVel = FighterData.moveTable[fighter.kind][4];
            } else if ((fighter.action == 1 || fighter.action == 0 || fighter.action == 7)
                    && ((!fighter.cpu && battle.isFightKeyHeld(0)) || (fighter.cpu && fighter.command == 30))) {
                // Held key 0, or command 30, requests action 1. Facing 0 takes column 1 and marks
                // idle; facing 1 takes column 0 and marks idle only for the computer. Action 7
                // keeps its current hVel. The key 1 branch below mirrors this, so for the player
                // column 1 and idle always go together.
                if (fighter.facing == 0) {
                    if (fighter.action != 7) {
                        fighter.hVel = FighterData.moveTable[fighter.kind][1];
                    }
                    fighter.idleFlag = 1;
                } else {
                    if (fighter.action != 7) {
                        fighter.hVel = FighterData.moveTable[fighter.kind][0];
                    }
                    if (fighter.cpu) {
                        fighter.idleFlag = 1;
                    }
                }
                Combat.setAction(battle, fighter, (byte) 1);
            } else if ((fighter.action == 1 || fighter.action == 0 || fighter.action == 7)
                    && ((!fighter.cpu && battle.isFightKeyHeld(1)) || (fighter.cpu && fighter.command == 31))) {
                if (fighter.facing == 0) {
                    if (fighter.action != 7) {
                        fighter.hVel = FighterData.moveTable[fighter.kind][0];
                    }
                    if (fighter.cpu) {
                        fighter.idleFlag = 1;
                    }
                } else {
                    if (fighter.action != 7) {
                        fighter.hVel = FighterData.moveTable[fighter.kind][1];
                    }
                    fighter.idleFlag = 1;
                }
                Combat.setAction(battle, fighter, (byte) 1);
            } else if ((!fighter.cpu && battle.isFightKeyPressed(7) && fighter.opponent.idleFlag != 1 && battle.attackToggle) || (fighter.cpu && fighter.command == 0)) {
                // This is the same three-way choice as the state 2 attacks, with actions 2, 3 and
                // 4, but attackToggle only changes for the player's fighter. With an idle opponent
                // the action 3 branch, which comes first, always takes key 7.
                Combat.setAction(battle, fighter, (byte) 2);
                fighter.hVel = 0;
                fighter.actionDone = true;
                fighter.command = 127;
                GameHelper.addSuperGauge(battle, fighter, 1);
                if (!fighter.cpu) {
                    battle.attackToggle = !battle.attackToggle;
                }
            } else if ((!fighter.cpu && battle.isFightKeyPressed(7) && fighter.opponent.idleFlag == 1) || (fighter.cpu && fighter.command == 1)) {
                Combat.setAction(battle, fighter, (byte) 3);
                fighter.hVel = 0;
                fighter.actionDone = true;
                fighter.command = 127;
                GameHelper.addSuperGauge(battle, fighter, 2);
                if (!fighter.cpu) {
                    battle.attackToggle = true;
                }
            } else if ((!fighter.cpu && battle.isFightKeyPressed(7) && !battle.attackToggle) || (fighter.cpu && fighter.command == 2)) {
                Combat.setAction(battle, fighter, (byte) 4);
                fighter.actionDone = true;
                fighter.command = 127;
                fighter.hVel = 0;
                GameHelper.addSuperGauge(battle, fighter, 3);
                if (!fighter.cpu) {
                    battle.attackToggle = !battle.attackToggle;
                }
            } else if ((!fighter.cpu && battle.isFightKeyPressed(6)) || (fighter.cpu && fighter.command == 3)) {
                // Keys 6 and 8 request actions 14 and 16, with gauge gains of 1 and 3; neither
                // depends on attackToggle.
                Combat.setAction(battle, fighter, (byte) 14);
                fighter.actionDone = true;
                fighter.command = 127;
                fighter.hVel = 0;
                GameHelper.addSuperGauge(battle, fighter, 1);
            } else if ((!fighter.cpu && battle.isFightKeyPressed(8)) || (fighter.cpu && fighter.command == 5)) {
                Combat.setAction(battle, fighter, (byte) 16);
                fighter.actionDone = true;
                fighter.command = 127;
                fighter.hVel = 0;
                GameHelper.addSuperGauge(battle, fighter, 3);
            } else if ((fighter.action == 0 || fighter.action == 1) && !fighter.cpu && battle.isFightKeyPressed(2)) {
                // A plain key 2 from action 0 or 1 jumps straight up: hVel 0, with column 4 as
                // vVel.
                Combat.setAction(battle, fighter, (byte) 9);
                fighter.hVel = 0;
                fighter.vVel = FighterData.moveTable[fighter.kind][4];
            } else if ((fighter.action == 0 || fighter.action == 1)
                    && ((!fighter.cpu && battle.isFightKeyHeld(3))
                        || (fighter.cpu && fighter.command != 127 && fighter.aiWeights[fighter.command][1] == 1))) {
                // Holding key 3, or a command whose aiWeights column 1 is 1, requests action 8 and
                // moves the fighter to state 1. This is the only state change made inside the
                // state blocks.
                Combat.setAction(battle, fighter, (byte) 8);
                fighter.state = 1;
                fighter.hVel = 0;
            } else if (fighter.cpu && fighter.action == 0 && fighter.command != 127
                    && fighter.aiWeights[fighter.command][1] == 2) {
                Combat.setAction(battle, fighter, (byte) 9);
                fighter.hVel = FighterData.moveTable[fighter.kind][2];
                fighter.vVel = FighterData.moveTable[fighter.kind][4];
            } else {
                // When nothing else matches, the fighter stops with action 0. As in state 1, only
                // the computer fighter is marked idle by default.
                fighter.hVel = 0;
                Combat.setAction(battle, fighter, (byte) 0);
                if (fighter.cpu) {
                    fighter.idleFlag = 1;
                }
            }
        }

        // Final idle rule for the computer fighter: any keyCode other than 0, 1, 5, 6, 7, 27 or 28
        // means not idle.
        if (fighter.cpu) {
            if (fighter.action != 0 && fighter.action != 1 && fighter.action != 27 && fighter.action != 28
                    && fighter.action != 5 && fighter.action != 7 && fighter.action != 6) {
                fighter.idleFlag = 0;
                return;
            }
            // A computer fighter holding command 32 or 33 is also not idle while the opponent's
            // projectile is active (frame not 127), 15000 to 40000 away on x, and on the side
            // chosen by the direction test. Example: projectile at 10000 with direction 0 and
            // fighter at 30000 gives a distance of 20000, in range, and a larger fighter x, so
            // idleFlag becomes 0.
            if ((fighter.command == 32 || fighter.command == 33)
                    && fighter.opponent.projectile.frame != 127
                    && BattleState.abs(fighter.opponent.projectile.worldX - fighter.worldX) > 15000
                    && BattleState.abs(fighter.opponent.projectile.worldX - fighter.worldX) < 40000
                    && ((fighter.opponent.projectile.direction == 0 && fighter.worldX > fighter.opponent.projectile.worldX)
                        || (fighter.opponent.projectile.direction == 1 && fighter.worldX < fighter.opponent.projectile.worldX))) {
                fighter.idleFlag = 0;
                return;
            }
            // Every other case, including command 32 or 33 with no such projectile, leaves the
            // computer fighter idle.
            fighter.idleFlag = 1;
            return;
        }
        // A player's fighter that chose an action in the state blocks also keep the captured slot.
        if (fighter.actionDone) {
            // A state-block attack sets actionDone without clearing the slots, unlike a committed
            // special; only moveKey is stored.
            fighter.moveKey = moveKey;
        }
    }

    /**
     * Handles input for the current screen and then, when requested, redraws the menu. In screen
     * 24, menuId picks which menu's cursor, options and navigation apply. The draw pass stores
     * pageHeight, textHeight, cursorY, bannerY and the size of menu 1, and the input code reads
     * them on the next call.
     */
    public static void updateMenu(BattleState battle) {
        // Example: a screenHeight of 320 gives rowSpacing 36, and 100 gives 18. It is used only
        // for the pixel pageSize of a single-entry menu in the draw pass.
        int rowSpacing = BattleState.screenHeight < 128 ? 18 : 36;
        // selected is the row the draw pass highlights. Screen 24 takes it from the cursor. Other
        // screens set a fixed row: 7 from screen 41, 3 from screen 49, and 0 or 2 when returning.
        // The redraw later in this same call then highlights that row.
        int selected = 0;
        // inputLocked starts false on every call; screens 25, 36, 41 and 49 set it true.
        battle.inputLocked = false;
        // confirm is any of fire, start or key 9. Screens 41 and 49 build their own accept test
        // without start.
        boolean confirm = BattleState.isPressed(BattleState.KEY_FIRE) || BattleState.isPressed(BattleState.KEY_START)
                || BattleState.isPressed(9);
        switch (battle.screen) {
        case 24: {
            battle.graphics.setClip(0, 0, BattleState.screenWidth, BattleState.screenHeight);
            if (BattleState.isDirty()) {
                // A dirty screen gets a full redraw and overlay unless key 9 or start is pressed
                // while menuId is not 1 or 2 and the cursor is not on row 4, 6 or 7. Setting
                // bannerY to 0 stops the banner refresh at the end of this method until main menu
                // row 2 is drawn again.
                if ((!BattleState.isPressed(9) && !BattleState.isPressed(BattleState.KEY_START))
                        || battle.menus[battle.menuId].cursor == 4 || battle.menuId == 1
                        || battle.menus[battle.menuId].cursor == 6 || battle.menuId == 2
                        || battle.menus[battle.menuId].cursor == 7) {
                    BattleState.fullRedraw = true;
                    BattleState.showOverlay = true;
                    BattleState.bannerY = 0;
                }
            }
            // Key 6 moves down and key 3 moves up. A single-entry menu moves scrollY by its pixel
            // pageSize; larger menus move the cursor and wrap.
            if (BattleState.isPressed(6)) {
                if (battle.menus[battle.menuId].size == 1) {
                    // One page down keeps one line of overlap, because pageSize - fontSize - 1
                    // is pageSize minus one line. scrollY changes only when the clamped target is
                    // positive.
                    if (BattleState.clampMax(battle.scrollY + battle.menus[battle.menuId].pageSize - battle.fontSize - 1, battle.scrollMax - battle.menus[battle.menuId].pageSize) > 0) {
                        battle.scrollY = BattleState.clampMax(battle.scrollY + battle.menus[battle.menuId].pageSize - battle.fontSize - 1, battle.scrollMax - battle.menus[battle.menuId].pageSize);
                    }
                } else {
                    // Example with size 10, pageSize 8 and top 0: moving the cursor from 7 to 8
                    // reaches top + pageSize, so top becomes 1. From cursor 9, the next press
                    // wraps to cursor 0 and top 0.
                    ++battle.menus[battle.menuId].cursor;
                    if (battle.menus[battle.menuId].cursor >= battle.menus[battle.menuId].size) {
                        battle.menus[battle.menuId].cursor = 0;
                        battle.menus[battle.menuId].top = 0;
                    } else if (battle.menus[battle.menuId].cursor >= battle.menus[battle.menuId].top + battle.menus[battle.menuId].pageSize) {
                        ++battle.menus[battle.menuId].top;
                    }
                }
                // Only menus 0, 1 and 2 play effect 5 when the cursor moves.
                if (battle.menuId == 0 || battle.menuId == 2 || battle.menuId == 1) {
                    GameHelper.playEffect(battle, 5);
                }
            } else if (BattleState.isPressed(3)) {
                if (battle.menus[battle.menuId].size == 1) {
                    battle.scrollY = BattleState.clampMin(battle.scrollY - (battle.menus[battle.menuId].pageSize - battle.fontSize - 1), 0);
                } else {
                    --battle.menus[battle.menuId].cursor;
                    if (battle.menus[battle.menuId].cursor < 0) {
                        battle.menus[battle.menuId].cursor = battle.menus[battle.menuId].size - 1;
                        battle.menus[battle.menuId].top = BattleState.clampMin(battle.menus[battle.menuId].size - battle.menus[battle.menuId].pageSize, 0);
                    } else if (battle.menus[battle.menuId].cursor < battle.menus[battle.menuId].top) {
                        // When the cursor moves above top, the visible window moves up one row.
                        --battle.menus[battle.menuId].top;
                    }
                }
                if (battle.menuId == 0 || battle.menuId == 2 || battle.menuId == 1) {
                    GameHelper.playEffect(battle, 5);
                }
            }
            // selected is read after the moves above, so it already holds this call's row.
            selected = battle.menus[battle.menuId].cursor;
            // The size > 0 test keeps an empty menu from indexing items. Key 7 or confirm steps
            // the value forward and key 5 steps it back, both wrapping; for example, with
            // optionCount 3 the value goes 0, 1, 2, 0.
            if (battle.menus[battle.menuId].size > 0 && battle.menus[battle.menuId].items[selected].optionCount != 0) {
                if (BattleState.isPressed(7) || confirm) {
                    ++battle.menus[battle.menuId].items[selected].value;
                    if (battle.menus[battle.menuId].items[selected].value >= battle.menus[battle.menuId].items[selected].optionCount) {
                        battle.menus[battle.menuId].items[selected].value = 0;
                    }
                    // Only item 2 of menu 1 reacts to a value change: value 0 plays sound 0 after
                    // a 50 ms Thread.sleep on the calling thread, and any other value plays a
                    // click.
                    switch (battle.menuId) {
                    case 1:
                        switch (selected) {
                        case 2:
                            if (battle.menus[battle.menuId].items[selected].value == 0) {
                                try {
                                    Thread.sleep(50L);
                                } catch (Exception ignored) {
                                }
                                GameHelper.playSound(battle, 0, 0);
                            } else {
                                BattleState.playClick();
                            }
                            break;
                        default:
                            break;
                        }
                        break;
                    default:
                        break;
                    }
                } else if (BattleState.isPressed(5)) {
                    --battle.menus[battle.menuId].items[selected].value;
                    if (battle.menus[battle.menuId].items[selected].value < 0) {
                        // Stepping back from 0 wraps to optionCount - 1, for example 2 with three
                        // options.
                        battle.menus[battle.menuId].items[selected].value = (byte) (battle.menus[battle.menuId].items[selected].optionCount - 1);
                    }
                    switch (battle.menuId) {
                    case 1:
                        switch (selected) {
                        case 2:
                            if (battle.menus[battle.menuId].items[selected].value == 0) {
                                try {
                                    Thread.sleep(50L);
                                } catch (Exception ignored) {
                                }
                                GameHelper.playSound(battle, 0, 0);
                            } else {
                                BattleState.playClick();
                            }
                            break;
                        default:
                            break;
                        }
                        break;
                    default:
                        break;
                    }
                }
            }
            // Menu 3 scrolls its text a whole page (238 pixels) per press. Scrolling back stops at
            // the top (aboutY 40).
            if (battle.menuId == 3) {
                if (BattleState.isPressed(7)) {
                    battle.aboutY -= 238;
                    // The about text wraps to page 1 once it has scrolled 1106 pixels or more.
                    // From aboutY 40, four presses give aboutY -912 (952 pixels scrolled, page 5).
                    // A fifth press gives -1150 (1190 pixels), which is past the limit, so aboutY
                    // resets to 40. That matches the fixed "/5" page count drawn below.
                    if (-(battle.aboutY - 40) >= 1106) {
                        battle.aboutY = 40;
                    }
                } else if (BattleState.isPressed(5) && battle.aboutY < 40) {
                    // Scrolling back is allowed only while aboutY is below 40, so one press from
                    // -198 returns to 40 and no press goes above page 1.
                    battle.aboutY += 238;
                }
            }
            switch (battle.menuId) {
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                // Menus 5 to 12 are paged text. Key 7 moves forward by the pageHeight from the
                // last draw, and key 5 moves back while pageY is below 170.
                if (BattleState.isPressed(7)) {
                    // Example with pageHeight 128 and textHeight 300: pageY goes from 170 to 42
                    // and then -86. The next press gives -214, which is 384 scrolled, at least
                    // 300, so it wraps to 170. That makes three pages, matching the drawn page
                    // count.
                    battle.pageY -= BattleState.pageHeight;
                    // pageHeight and textHeight come from the last draw of a text page. Scrolling
                    // one row past the measured text height jumps back to the first page (pageY
                    // 170).
                    if (-(battle.pageY - 170) >= BattleState.textHeight) {
                        battle.pageY = 170;
                    }
                } else if (BattleState.isPressed(5) && battle.pageY < 170) {
                    battle.pageY += BattleState.pageHeight;
                }
                break;
            default:
                break;
            }
            // KEY_OK works as back on every menu except 0. Each back path ends in return, so the
            // draw pass is skipped for this call.
            if (BattleState.isPressed(BattleState.KEY_OK)) {
                if (battle.menuId != 0) {
                    battle.scrolling = false;
                    battle.menus[battle.menuId].top = 0;
                }
                if (battle.menuId != 0) {
                    // With pendingContinue set, backing out of menu 2 leaves the menus for
                    // nextScreen, resets pageY and sets loadPhase 2.
                    if (battle.pendingContinue && battle.menuId == 2) {
                        battle.exitRequested = true;
                        battle.selection = 0;
                        battle.pageY = 170;
                        battle.loadPhase = 2;
                        battle.pendingContinue = false;
                        battle.changeScreen(battle.nextScreen);
                        return;
                    }
                    if (battle.menuId == 1) {
                        // Menu 1 is saved through GameHelper.saveState whether it is left by back
                        // here or by confirming an entry further down.
                        GameHelper.saveState(battle);
                        battle.menuId = 0;
                    } else if (battle.menuId == 2) {
                        battle.menuId = 0;
                    } else if (battle.menuId == 3) {
                        // Menu 3 opened with pendingContinue goes on to screen 36 when extra mode
                        // is unlocked; pendingContinue is cleared either way.
                        if (battle.pendingContinue && Unlocks.hasExtraMode()) {
                            BattleState.playClick();
                            battle.changeScreen(36);
                        } else {
                            battle.menuId = 0;
                        }
                        battle.pendingContinue = false;
                    } else if (battle.menuId != 5 && battle.menuId != 6 && battle.menuId != 7 && battle.menuId != 8 && battle.menuId != 10
                            && battle.menuId != 9 && battle.menuId != 11 && battle.menuId != 12) {
                        // Any other menu goes back through the targetMenu of its last entry, so
                        // these menus need at least one entry, and the last one names where back
                        // leads.
                        battle.menuId = battle.menus[battle.menuId].items[battle.menus[battle.menuId].size - 1].targetMenu;
                    } else {
                        // Text pages 5 to 12 all return to menu 2 and start again at their first
                        // page.
                        battle.menuId = 2;
                        battle.pageY = 170;
                    }
                    // scrollY returns to 0 so the next single-entry view starts at its top.
                    battle.scrollY = 0;
                    return;
                }
            }
            if (confirm) {
                // && binds tighter than ||, so the sound plays on menu 0, on menu 2 without
                // pendingContinue, or on menu 1, and only while sound 0 is not playing. On menu 1
                // only item 2 with value 0 and item 3 make a sound.
                if ((battle.menuId == 0 || battle.menuId == 2 && !battle.pendingContinue || battle.menuId == 1) && !GameHelper.isSoundPlaying(0)) {
                    if (battle.menuId == 1) {
                        if (battle.menus[battle.menuId].items[selected].value == 0 && selected == 2) {
                            try {
                                Thread.sleep(50L);
                            } catch (Exception ignored) {
                            }
                            GameHelper.playSound(battle, 0, 0);
                        } else if (selected == 3) {
                            GameHelper.playEffect(battle, 6);
                        }
                    } else {
                        GameHelper.playEffect(battle, 6);
                    }
                }
                // Menu 3 never navigates on confirm; confirm is set to the KEY_OK state instead.
                if (battle.menuId == 3) {
                    confirm = BattleState.isPressed(BattleState.KEY_OK);
                } else {
                    // A single-entry menu jumps to its only entry's target and returns without
                    // drawing.
                    if (battle.menus[battle.menuId].size == 1) {
                        battle.menuId = battle.menus[battle.menuId].items[0].targetMenu;
                        return;
                    }
                    // Entries with targetMenu 14 do not switch menus here. They fall through to
                    // the per-menu switch below, where menu 0 acts on them by row.
                    if (battle.menus[battle.menuId].items[selected].targetMenu != 14) {
                        // With pendingContinue set, an entry leading to menu 0 leaves for
                        // nextScreen instead. Unlike the back path, this path does not reset
                        // pageY.
                        if (battle.pendingContinue && battle.menus[battle.menuId].items[selected].targetMenu == 0) {
                            battle.exitRequested = true;
                            battle.selection = 0;
                            battle.loadPhase = 2;
                            battle.pendingContinue = false;
                            battle.changeScreen(battle.nextScreen);
                            return;
                        }
                        if (battle.menuId == 1) {
                            GameHelper.saveState(battle);
                        }
                        battle.menuId = battle.menus[battle.menuId].items[selected].targetMenu;
                        // The new menu's cursor starts on row 0, but its top is not reset here.
                        battle.menus[battle.menuId].cursor = 0;
                        battle.scrollY = 0;
                        return;
                    }
                }
            }
            switch (battle.menuId) {
            case 0:
                battle.setSoftKeys((byte) 0, (byte) -1);
                battle.pendingStart = false;
                // Typing the cheat while cheatsOpen is set opens screen 50 and returns before any
                // row is acted on.
                if (battle.cheatsOpen && BattleState.isCheatTyped()) {
                    battle.changeScreen(50);
                    battle.setSoftKeys((byte) -1, (byte) 1);
                    return;
                }
                if (confirm) {
                    // skip entries that are hidden while locked
                    if (!Unlocks.hasExtraMode() && selected >= 2) {
                        // Visible rows are mapped back to fixed case numbers. Without extra mode,
                        // rows 2 and up shift by 2: row 3 becomes case 5, row 6 becomes case 8
                        // (screen 41), and row 2 becomes 4, which has no case.
                        selected += 2;
                    }
                    if (!Unlocks.hasBonusMode() && Unlocks.hasExtraMode() && selected >= 3) {
                        // With extra mode but no bonus mode, rows 3 and up shift by 1, so row 4
                        // becomes case 5 and row 7 becomes case 8. With both unlocked, rows map
                        // one to one.
                        ++selected;
                    }
                    switch (selected) {
                    case 0:
                        // Case 0 loads the saved state. With no progress it starts fresh through
                        // screen 25; otherwise screen 35 asks whether to continue, with selection
                        // 1 preselected.
                        battle.pendingStart = false;
                        GameHelper.loadState(battle);
                        if (GameHelper.hasNoProgress(battle)) {
                            battle.changeScreen(25);
                            break;
                        }
                        battle.changeScreen(35);
                        battle.selection = 1;
                        break;
                    case 1:
                        battle.pendingStart = false;
                        battle.changeScreen(54);
                        break;
                    case 2:
                        // Cases 2 and 3 change to scene 9 with 42 and 44; screen 36 uses the same
                        // scene 9 with 42.
                        battle.changeScene((byte) 9, 42);
                        break;
                    case 3:
                        battle.changeScene((byte) 9, 44);
                        break;
                    case 5:
                        // Case 5 sets the opponent's kind to 2 before changing to scene 6, and
                        // returns so the redraw is skipped.
                        battle.opponent.kind = 2;
                        battle.changeScene((byte) 6, 26912);
                        return;
                    case 8:
                        battle.selection = 1;
                        battle.changeScreen(41);
                        battle.setSoftKeys((byte) 0, (byte) -1);
                        return;
                    default:
                        break;
                    }
                }
                break;
            case 1:
                battle.setSoftKeys((byte) 0, (byte) 1);
                // Item 3 of menu 1 opens screen 49 with confirmed true; there, selection 0 resets
                // the save and starts a new game.
                if (selected == 3 && confirm) {
                    battle.changeScreen(49);
                    battle.confirmed = true;
                    battle.selection = 1;
                }
                break;
            case 2:
                battle.setSoftKeys((byte) 0, (byte) 1);
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                battle.setSoftKeys((byte) -1, (byte) 1);
                break;
            default:
                break;
            }
            break;
        }
        case 25:
            // Screen 25 resets and saves the state, sets the player's kind to -1 and starts scene
            // 3 with 276 in gameMode 0. Screen 54 starts the same scene in gameMode 1 without
            // resetting.
            battle.inputLocked = true;
            battle.gameMode = 0;
            GameHelper.resetState(battle);
            GameHelper.saveState(battle);
            battle.player.kind = -1;
            battle.changeScene((byte) 3, 276);
            return;
        case 35:
            if (BattleState.isDirty()) {
                BattleState.fullRedraw = true;
            }
            battle.setSoftKeys((byte) 0, (byte) 1);
            battle.gameMode = 0;
            // Selection 1 continues from the save. Selection 0 asks for confirmation through
            // screen 49 with confirmed false.
            if (confirm) {
                if (battle.selection == 1) {
                    GameHelper.loadState(battle);
                    // selected is rebuilt as a two-slot array with the player's kind in slot 0.
                    battle.selected = new int[2];
                    battle.selected[0] = battle.player.kind;
                    GameHelper.initBoard(battle);
                    battle.defeatedCount = 0;
                    for (int i = 0; i < 6; i++) {
                        // Every picked slot out of the six is marked in fighterFlags, and
                        // defeatedCount counts them.
                        if (battle.defeated[i]) {
                            battle.fighterFlags[i][2] = 1;
                            battle.defeatedCount++;
                        }
                    }
                    // A save with zero or one defeated fighters starts its score from 0.
                    if (battle.defeatedCount == 0 || battle.defeatedCount == 1) {
                        battle.score = 0;
                    }
                    // With all six defeated, the opponent takes the player's kind and scene 2 with
                    // 51098 starts, the same scene the high score cheat uses.
                    if (battle.defeatedCount == 6) {
                        battle.opponent.kind = battle.player.kind;
                        battle.partyOpen = false;
                        battle.changeScene((byte) 2, 51098);
                        break;
                    }
                    battle.partyOpen = true;
                    // A saved player kind of -2 starts a new game at scene 3 with 276 instead of
                    // continuing.
                    if (battle.player.kind == -2) {
                        battle.player.kind = -1;
                        GameHelper.newGame(battle);
                        GameHelper.initCursor(battle);
                        battle.changeScene((byte) 3, 276);
                        break;
                    }
                    // Otherwise a target is chosen, menuState is set to 1 and scene 3 starts with
                    // 18.
                    GameHelper.chooseTarget(battle);
                    battle.menuState = 1;
                    battle.changeScene((byte) 3, 18);
                    break;
                }
                if (battle.selection == 0) {
                    battle.confirmed = false;
                    battle.changeScreen(49);
                    battle.selection = 1;
                    return;
                }
            } else if (BattleState.isPressed(6)) {
                // With two choices, both keys toggle: down from 1 wraps to 0 and up from 0 wraps
                // to 1.
                battle.selection = battle.selection + 1 > 1 ? 0 : battle.selection + 1;
            } else if (BattleState.isPressed(3)) {
                battle.selection = battle.selection - 1 < 0 ? 1 : battle.selection - 1;
            }
            // KEY_OK returns to screen 24 with row 0 highlighted.
            if (BattleState.isPressed(BattleState.KEY_OK)) {
                battle.changeScreen(24);
                selected = 0;
            }
            break;
        case 36:
            battle.inputLocked = true;
            if (confirm) {
                battle.changeScene((byte) 9, 42);
            }
            break;
        case 41: {
            if (BattleState.isDirty()) {
                BattleState.fullRedraw = true;
            }
            battle.inputLocked = true;
            // Unlike confirm, start does not accept here. The accept test runs before the toggle,
            // so an accept in the same call acts on the old selection.
            boolean accept = BattleState.isPressed(BattleState.KEY_FIRE) || BattleState.isPressed(9);
            if (accept) {
                if (battle.selection == 0) {
                    // Selection 0 exits the game; selection 1 returns to screen 24 with row 7
                    // highlighted.
                    battle.exitGame(true);
                } else {
                    battle.changeScreen(24);
                    selected = 7;
                }
            }
            if (BattleState.isPressed(3) || BattleState.isPressed(6)) {
                battle.selection = (battle.selection + 1) % 2;
            }
            break;
        }
        case 49: {
            if (BattleState.isDirty()) {
                BattleState.fullRedraw = true;
            }
            battle.inputLocked = true;
            // Here the toggle runs before the accept test, the opposite order to screen 41.
            if (BattleState.isPressed(3) || BattleState.isPressed(6)) {
                battle.selection = (battle.selection + 1) % 2;
            }
            boolean accept = BattleState.isPressed(BattleState.KEY_FIRE) || BattleState.isPressed(9);
            if (accept) {
                if (battle.selection == 0) {
                    // With confirmed set (opened from menu 1), accepting selection 0 resets the
                    // state, starts a new game, clears clearFlag, saves, and returns to the
                    // current menu at row 0.
                    if (battle.confirmed) {
                        GameHelper.resetState(battle);
                        GameHelper.newGame(battle);
                        battle.clearFlag = false;
                        GameHelper.saveState(battle);
                        battle.menus[battle.menuId].cursor = 0;
                        battle.menus[battle.menuId].top = 0;
                        battle.changeScreen(24);
                        return;
                    }
                    // Without confirmed (opened from screen 35), accepting selection 0 resets and
                    // saves, sets the player's kind to -1 and starts scene 3 with 276, with
                    // partyOpen false.
                    GameHelper.resetState(battle);
                    battle.player.kind = -1;
                    GameHelper.saveState(battle);
                    battle.partyOpen = false;
                    battle.changeScene((byte) 3, 276);
                    return;
                }
                if (battle.selection == 1) {
                    // Selection 1 returns to where the dialog came from: screen 24 with row 3
                    // highlighted when confirmed, otherwise screen 35.
                    if (battle.confirmed) {
                        selected = 3;
                        battle.changeScreen(24);
                        break;
                    }
                    battle.changeScreen(35);
                }
            }
            break;
        }
        case 50:
            if (BattleState.isDirty()) {
                BattleState.fullRedraw = true;
            }
            // cheatIndex 0 to 5 match the six rows drawn for this screen.
            if (confirm) {
                if (battle.cheatIndex == 0) {
                    battle.invincible = !battle.invincible;
                } else if (battle.cheatIndex == 1) {
                    battle.oneHitKo = !battle.oneHitKo;
                } else if (battle.cheatIndex == 2) {
                    battle.noCharge = !battle.noCharge;
                } else if (battle.cheatIndex == 3) {
                    battle.noFight = !battle.noFight;
                } else if (battle.cheatIndex == 4) {
                    // forcedTarget runs through every name and then -1, which the cheat list shows
                    // as RANDOM.
                    battle.forcedTarget++;
                    // Example with three labels: forcedTarget steps -1, 0, 1, 2, and then 3
                    // reaches the length and wraps to -1.
                    if (battle.forcedTarget >= battle.fighterLabels.length) {
                        battle.forcedTarget = -1;
                    }
                } else if (battle.cheatIndex == 5) {
                    battle.opponent.kind = 2;
                    battle.player.kind = 2;
                    battle.rankAchieved = true;
                    battle.score = 99999;
                    // The score of 99999 is ranked against scores 0 to 4 with a strict >, so a
                    // stored 99999 ranks above it. Result 5 means it beats none of them.
                    if (battle.score > battle.scores[0]) {
                        battle.result = 0;
                    } else if (battle.score > battle.scores[1]) {
                        battle.result = 1;
                    } else if (battle.score > battle.scores[2]) {
                        battle.result = 2;
                    } else if (battle.score > battle.scores[3]) {
                        battle.result = 3;
                    } else if (battle.score > battle.scores[4]) {
                        battle.result = 4;
                    } else {
                        battle.result = 5;
                    }
                    GameHelper.saveState(battle);
                    // The player is switched to computer control before scene 2 with 51098 starts.
                    battle.player.cpu = true;
                    battle.changeScene((byte) 2, 51098);
                }
            } else if (BattleState.isPressed(6)) {
                // Down wraps through cheatCount; up from 0 goes to cheatCount - 1.
                battle.cheatIndex = (battle.cheatIndex + 1) % battle.cheatCount;
            } else if (BattleState.isPressed(3)) {
                battle.cheatIndex--;
                if (battle.cheatIndex < 0) {
                    battle.cheatIndex = battle.cheatCount - 1;
                }
            } else if (BattleState.isPressed(BattleState.KEY_OK)) {
                // With pendingContinue set, back leaves for nextScreen as on the menu back path;
                // otherwise it returns to screen 24 with row 0 highlighted.
                if (battle.pendingContinue) {
                    battle.loadPhase = 2;
                    battle.pageY = 170;
                    battle.pendingContinue = false;
                    battle.changeScreen(battle.nextScreen);
                    break;
                }
                battle.changeScreen(24);
                selected = 0;
            }
            break;
        case 51:
            if (BattleState.isPressed(BattleState.KEY_OK)) {
                // Screen 51 sets screen directly rather than through changeScreen, and highlights
                // row 2.
                battle.screen = 24;
                selected = 2;
            }
            break;
        case 52:
            battle.sprites[3].draw(battle.graphics, 0, BattleState.centerX, BattleState.centerY, 0);
            // The prompt shows for tick % 15 values 6 to 14, nine of every fifteen ticks.
            if (battle.tick % 15 > 5) {
                battle.sprites[0].drawWrapped(battle.graphics, battle.texts[85], BattleState.centerX, BattleState.screenHeight - 180, 238, 3);
            }
            if (!BattleState.isPressed(BattleState.KEY_FIRE) && !BattleState.isPressed(9)) {
                break;
            }
            // Sprite 3 is released once the splash is dismissed. Sound 0 starts only if lastTick
            // is within 2000 ms of startTick.
            battle.sprites[3] = null;
            battle.changeScreen(24);
            if (battle.lastTick - battle.startTick <= 2000L) {
                GameHelper.playSound(battle, 0, 0);
            }
            break;
        case 54:
            battle.player.kind = -1;
            battle.gameMode = 1;
            battle.changeScene((byte) 3, 276);
            return;
        case 777: {
            // The loading bar grows 10 pixels per loaded item. For example, charWidth 2 gives (2 +
            // 1) * 10 + 30 = 60 pixels, centred on centerX.
            int barWidth = (battle.charWidth + 1) * 10 + 10 + 20;
            // The bar sits 35 pixels above the bottom edge.
            int barY = BattleState.screenHeight - 35;
            // loadStep advances by one on each call. Steps 0 to 4 clear the screen and draw the
            // panel with last argument 10, and step 5 draws nothing. Steps 6 to 10 each load one
            // sprite, with null tests so a repeat call does not reload it, and draw the panel with
            // 20, 40, 60, 80 and 100.
            if (BattleState.loadStep < 5) {
                battle.graphics.setColor(0);
                battle.graphics.fillRect(0, 0, BattleState.screenWidth, BattleState.screenHeight);
                Combat.drawPanel(battle, BattleState.centerX - barWidth / 2, barY, barWidth, battle.fontSize + 10, true, 10);
            } else if (BattleState.loadStep == 6) {
                if (battle.sprites[0] == null) {
                    // Bundle /1 is opened before sprite 0 loads and closed after sprite 1. Bundle
                    // /13 is opened before sprite 2 and closed after sprite 22. Because these open
                    // and close calls span several steps, changing the step order changes which
                    // sprites load between them.
                    GameHelper.openBundle("/1");
                    battle.sprites[0] = battle.loadSprite(1, 0, true);
                    battle.sprites[0].setLineHeight(14);
                    battle.sprites[0].setSpacing(1);
                }
                Combat.drawPanel(battle, BattleState.centerX - barWidth / 2, barY, barWidth, battle.fontSize + 10, true, 20);
            } else if (BattleState.loadStep == 7) {
                if (battle.sprites[1] == null) {
                    battle.sprites[1] = battle.loadSprite(2, 1, true);
                    battle.sprites[1].setLineHeight(12);
                    battle.sprites[1].setSpacing(1);
                    GameHelper.closeStream();
                    System.gc();
                }
                Combat.drawPanel(battle, BattleState.centerX - barWidth / 2, barY, barWidth, battle.fontSize + 10, true, 40);
            } else if (BattleState.loadStep == 8) {
                if (battle.sprites[2] == null) {
                    GameHelper.openBundle("/13");
                    battle.sprites[2] = battle.loadSprite(5, 2, true);
                }
                Combat.drawPanel(battle, BattleState.centerX - barWidth / 2, barY, barWidth, battle.fontSize + 10, true, 60);
            } else if (BattleState.loadStep == 9) {
                if (battle.sprites[18] == null) {
                    battle.sprites[18] = battle.loadSprite(3, 18, true);
                }
                Combat.drawPanel(battle, BattleState.centerX - barWidth / 2, barY, barWidth, battle.fontSize + 10, true, 80);
            } else if (BattleState.loadStep == 10) {
                if (battle.sprites[22] == null) {
                    battle.sprites[22] = battle.loadSprite(2, 22, true);
                    GameHelper.closeStream();
                    System.gc();
                }
                Combat.drawPanel(battle, BattleState.centerX - barWidth / 2, barY, barWidth, battle.fontSize + 10, true, 100);
                // Step 10 sets loadDone, so the block below switches to menu 0 on screen 24 in the
                // same call.
                BattleState.loadDone = true;
            }
            if (BattleState.loadDone) {
                battle.menuId = 0;
                battle.changeScreen(24);
                GameHelper.playSound(battle, 0, 0);
                // loadStep is set to 0 and then incremented below, leaving it at 1.
                BattleState.loadStep = 0;
            }
            BattleState.loadStep++;
            break;
        }
        default:
            break;
        }
        // Until loading is done, screen 777 draws only its bar and skips the menu draw.
        if (battle.screen == 777 && !BattleState.loadDone) {
            return;
        }
        // loadDone is cleared once used, so a later visit to screen 777 does not switch screens
        // straight away.
        if (BattleState.loadDone) {
            BattleState.loadDone = false;
        }
        // An empty current menu skips the whole draw pass, whatever screen is shown.
        if (battle.menus[battle.menuId].size == 0) {
            return;
        }
        // The draw pass runs only when showOverlay or fullRedraw is set, and it clears both at the
        // end.
        if (BattleState.showOverlay || BattleState.fullRedraw) {
            // Screen 52 keeps its splash image instead of being cleared to black.
            if (battle.screen != 52) {
                battle.setColor(0, 0, 0, true);
                battle.fillRect(0, 0, battle.viewWidth, battle.viewH);
            }
            if (battle.screen != 51 && battle.screen != 52) {
                if (battle.screen != 36) {
                    Combat.loadSprites(battle);
                }
                if (battle.menuId != 3) {
                    if (BattleState.showOverlay) {
                        battle.sprites[22].draw(battle.graphics, 0, BattleState.centerX, 0, 0);
                    }
                    // Sprite 22 is drawn only with the overlay, but it is ticked on every redraw
                    // outside menu 3.
                    battle.sprites[22].tick(0);
                }
                // y of the first menu row.
                int rowY = 163;
                int menuSelection = -1;
                int textIndex = 0;
                // Every menu except 3 resets aboutY to its top value, so the about pages always
                // reopen at page 1.
                if (battle.menuId != 3) {
                    battle.aboutY = 40;
                }
                switch (battle.menuId) {
                case 3:
                    if (battle.screen != 36) {
                        // Soft key 5 is shown when the about page is reached with pendingContinue
                        // set, since back then leads on as well.
                        if (battle.pendingContinue) {
                            battle.setSoftKeys((byte) -1, (byte) 5);
                        } else {
                            battle.setSoftKeys((byte) -1, (byte) 1);
                        }
                        String title = battle.texts[80];
                        battle.sprites[0].drawString(battle.graphics, title, 122, 20, 3);
                        String aboutText = battle.texts[1] + "v" + BattleState.versionName + battle.texts[2];
                        // Only y 36 to 274 shows the about text, one 238-pixel page, which is also
                        // the step the input code uses.
                        battle.graphics.setClip(0, 36, BattleState.screenWidth, 238);
                        // Page number from the scroll offset, counting from 1. At aboutY 40 it is
                        // page 1; at aboutY -198 it is 238 / 238 + 1 = 2.
                        int page = -(battle.aboutY - 40) / 238 + 1;
                        battle.sprites[1].drawWrapped(battle.graphics, aboutText, BattleState.centerX + 2, battle.aboutY, 220, 17);
                        battle.setClip(0, 0, BattleState.screenWidth, BattleState.screenHeight);
                        battle.sprites[1].drawString(battle.graphics, page + "/" + 5, BattleState.centerX, 305, 17);
                        // Frame 20 of sprite 2 is always drawn at x 137. Frame 19 is drawn at x 94
                        // only from page 2 on, when scrolling back is possible.
                        battle.sprites[2].draw(battle.graphics, 20, 137, 303, 0);
                        if (page != 1 && page <= 5) {
                            battle.sprites[2].draw(battle.graphics, 19, 94, 303, 0);
                        }
                        battle.setClip(0, 0, BattleState.screenWidth, BattleState.screenHeight);
                        battle.flush();
                    }
                    break;
                case 5: {
                    // pageHeight is eight lines of sprite 0; with a lineHeight of 16 that is 128.
                    BattleState.pageHeight = 8 * battle.sprites[0].lineHeight();
                    // The text clip starts at y 166, four pixels above the first page's pageY of
                    // 170.
                    battle.setClip(0, 166, BattleState.screenWidth, BattleState.pageHeight);
                    String helpText = battle.texts[3];
                    // This is the ceiling of textHeight / pageHeight. With textHeight 300 and
                    // pageHeight 128 it gives 2 + 1 = 3 pages. The assignment also stores
                    // textHeight and pageHeight, which the list-scroll input above reads on the
                    // next frame. The text pages therefore scroll by the values from the last
                    // draw, not the current text.
                    int pageCount = (BattleState.textHeight = battle.sprites[0].measureWrapped(helpText, 238)) / BattleState.pageHeight
                            + (BattleState.textHeight % BattleState.pageHeight == 0 ? 0 : 1);
                    // Example: pageY -86 with pageHeight 128 gives 256 / 128 + 1 = page 3.
                    int page = -(battle.pageY - 170) / BattleState.pageHeight + 1;
                    battle.sprites[0].drawWrapped(battle.graphics, helpText, 5, battle.pageY, 238, 16);
                    battle.setClip(0, 0, BattleState.screenWidth, BattleState.screenHeight);
                    battle.sprites[1].drawString(battle.graphics, page + "/" + pageCount, BattleState.centerX, 305, 17);
                    battle.sprites[2].draw(battle.graphics, 20, 142, 303, 0);
                    if (page != 1 && page <= pageCount) {
                        battle.sprites[2].draw(battle.graphics, 19, 89, 303, 0);
                    }
                    // lastTick is refreshed whenever a text page is drawn; screen 52 compares it
                    // with startTick.
                    battle.lastTick = System.currentTimeMillis();
                    // rowY moves near the bottom, for example 320 - 36 + 5 = 289 with a viewH of
                    // 320. The row loop below draws nothing for single-entry menus.
                    rowY = 0 + battle.viewH - 36 + 5;
                    battle.setClip(0, 0, BattleState.screenWidth, BattleState.screenHeight);
                    battle.flush();
                    break;
                }
                // Menus 6 to 12 show text pages 0 to 6 from helpPages; the index is menuId - 6.
                case 6:
                    // textIndex and menuSelection always carry the same value here; menuSelection
                    // stays -1 when no help page is shown.
                    textIndex = 0;
                    menuSelection = 0;
                    break;
                case 7:
                    textIndex = 1;
                    menuSelection = 1;
                    break;
                case 8:
                    textIndex = 2;
                    menuSelection = 2;
                    break;
                case 9:
                    textIndex = 3;
                    menuSelection = 3;
                    break;
                case 10:
                    textIndex = 4;
                    menuSelection = 4;
                    break;
                case 11:
                    textIndex = 5;
                    menuSelection = 5;
                    break;
                case 12:
                    textIndex = 6;
                    menuSelection = 6;
                    break;
                default:
                    break;
                }
                // Same page layout and ceiling page count as menu 5, but the text comes from
                // helpPages.
                if (menuSelection >= 0) {
                    BattleState.pageHeight = 8 * battle.sprites[0].lineHeight();
                    battle.setClip(0, 166, BattleState.screenWidth, BattleState.pageHeight);
                    int pageCount = (BattleState.textHeight = battle.sprites[0].measureWrapped(battle.helpPages[textIndex], 238)) / BattleState.pageHeight
                            + (BattleState.textHeight % BattleState.pageHeight == 0 ? 0 : 1);
                    // Page number from pageY, counting from 1, as in menu 5.
                    int page = -(battle.pageY - 170) / BattleState.pageHeight + 1;
                    battle.sprites[0].drawWrapped(battle.graphics, battle.helpPages[textIndex], 5, battle.pageY, 238, 16);
                    battle.setClip(0, 0, BattleState.screenWidth, BattleState.screenHeight);
                    battle.sprites[1].drawString(battle.graphics, page + "/" + pageCount, BattleState.centerX, 305, 17);
                    battle.sprites[2].draw(battle.graphics, 20, 142, 303, 0);
                    if (page != 1 && page <= pageCount) {
                        battle.sprites[2].draw(battle.graphics, 19, 89, 303, 0);
                    }
                    battle.lastTick = System.currentTimeMillis();
                    rowY = 0 + battle.viewH - 36 + 5;
                    battle.setClip(0, 0, BattleState.screenWidth, BattleState.screenHeight);
                    battle.flush();
                }
                // A negative pageSize resets top before pageSize is recomputed below.
                if (battle.menus[battle.menuId].pageSize < 0) {
                    battle.menus[battle.menuId].top = 0;
                }
                int maxWidth = 0;
                for (int i = 0; i < battle.menus[battle.menuId].size; i++) {
                    if (GameHelper.measureText(battle, battle.menus[battle.menuId].items[i].label, (short) battle.fontId) > maxWidth) {
                        maxWidth = GameHelper.measureText(battle, battle.menus[battle.menuId].items[i].label, (short) battle.fontId);
                    }
                }
                // Menu 1's size is set on every redraw: 4 with hasExtraMenu, else 3. Row 3, which
                // opens the screen 49 reset dialog, therefore exists only then.
                if (battle.hasExtraMenu()) {
                    battle.menus[1].size = 4;
                } else {
                    battle.menus[1].size = 3;
                }
                if (battle.menus[battle.menuId].size == 1) {
                    // For a single-entry menu, pageSize is a pixel height rounded down to whole
                    // lines of fontSize + 1. With viewHeight 320, rowSpacing 36 and fontSize
                    // 15, that is (320 - 36 - 163) / 16 * 16 = 112. The up/down handlers use this
                    // value as a pixel step for scrollY, not as a row count.
                    battle.menus[battle.menuId].pageSize = (0 + battle.viewH - rowSpacing - 163) / (battle.fontSize + 1) * (battle.fontSize + 1);
                } else {
                    // Multi-row menus show up to 8 rows at a time.
                    battle.menus[battle.menuId].pageSize = 8;
                }
                // pageSize never exceeds the entry count of a menu with rows, so the row loop never
                // reads past the last entry; a single-entry menu keeps its pixel step.
                if (battle.menus[battle.menuId].size > 1 && battle.menus[battle.menuId].pageSize > battle.menus[battle.menuId].size) {
                    battle.menus[battle.menuId].pageSize = battle.menus[battle.menuId].size;
                }
                // Arrows appear on menus 0, 1 and 2 only when there are more rows than fit: the up
                // arrow at rowY - 9 and the down arrow below the last visible row.
                if ((battle.menuId == 0 || battle.menuId == 2 || battle.menuId == 1) && battle.menus[battle.menuId].pageSize < battle.menus[battle.menuId].size) {
                    if (battle.menus[battle.menuId].top >= 0) {
                        battle.sprites[2].draw(battle.graphics, 0, true, BattleState.centerX, rowY - 9, 0);
                    }
                    if (1 <= battle.menus[battle.menuId].size) {
                        battle.sprites[2].draw(battle.graphics, 1, true, BattleState.centerX, rowY + 18 * battle.menus[battle.menuId].pageSize + 3, 0);
                    }
                }
                // Rows top to top + pageSize - 1 are drawn, and only for menus with more than one
                // entry; for example, top 1 and pageSize 8 draw rows 1 to 8.
                for (int row = battle.menus[battle.menuId].top; battle.menus[battle.menuId].size > 1 && row < battle.menus[battle.menuId].top + battle.menus[battle.menuId].pageSize; row++) {
                    // Text menus and menu 3 get no highlight bar. The highlighted row's y is kept
                    // in cursorY for the banner refresh at the end of the method.
                    if (row == selected && battle.menuId != 5 && battle.menuId != 6 && battle.menuId != 7 && battle.menuId != 10 && battle.menuId != 8
                            && battle.menuId != 9 && battle.menuId != 12 && battle.menuId != 11 && battle.menuId != 3) {
                        battle.fillRect(0, rowY - 4, BattleState.screenWidth, battle.fontSize + 8, 10789888);
                        BattleState.cursorY = rowY;
                        if (battle.menus[battle.menuId].items[row].optionCount > 0) {
                            // Option arrows sit 40 pixels either side of x viewWidth - 45 on row
                            // 0, and 35 pixels on other rows.
                            if (selected == 0) {
                                battle.sprites[2].draw(battle.graphics, 6, true, 0 + battle.viewWidth - 45 - 40, rowY + 4, 0);
                                battle.sprites[2].draw(battle.graphics, 7, true, 0 + battle.viewWidth - 45 + 40, rowY + 4, 0);
                            } else {
                                battle.sprites[2].draw(battle.graphics, 6, true, 0 + battle.viewWidth - 45 - 35, rowY + 4, 0);
                                battle.sprites[2].draw(battle.graphics, 7, true, 0 + battle.viewWidth - 45 + 35, rowY + 4, 0);
                            }
                        }
                    }
                    // Menu 1 rows are drawn at x 10 with anchor 16; every other menu draws them at
                    // centerX with anchor 32.
                    if (battle.menuId != 1) {
                        // On the main menu with extra mode, row 2 carries a banner. Sprite 17 is
                        // loaded from bundle /13 the first time it is needed, and bannerY records
                        // the row for later refreshes, until bonusShown is set.
                        if (row == 2 && battle.menuId == 0 && Unlocks.hasExtraMode()) {
                            if (!BattleState.bonusShown) {
                                if (battle.sprites[17] == null) {
                                    GameHelper.openBundle("/13");
                                    battle.sprites[17] = battle.loadSprite(0, 17, true);
                                    GameHelper.closeStream();
                                    System.gc();
                                }
                                BattleState.bannerY = rowY;
                                battle.sprites[17].draw(battle.graphics, 0, true, 207, rowY + 3, 0, 0, 0);
                            }
                            // Main menu row 2 with extra mode, and row 3 of any menu except 1 when
                            // bonus mode is unlocked, are drawn with palette 2. Palette 0 is
                            // restored after each row.
                            battle.sprites[0].setPalette(2);
                        } else if (row == 3 && Unlocks.hasBonusMode()) {
                            battle.sprites[0].setPalette(2);
                        } else {
                            battle.sprites[0].setPalette(0);
                        }
                        if (row == 2 && battle.menuId == 0 && Unlocks.hasExtraMode()) {
                            if (BattleState.bonusShown) {
                                GameHelper.drawTextLine(battle, battle.menus[battle.menuId].items[row].label, BattleState.centerX, rowY, (short) battle.fontId, 32);
                            } else {
                                GameHelper.drawTextLine(battle, battle.menus[battle.menuId].items[row].label, BattleState.centerX, rowY, (short) battle.fontId, 32);
                            }
                        } else {
                            GameHelper.drawTextLine(battle, battle.menus[battle.menuId].items[row].label, BattleState.centerX, rowY, (short) battle.fontId, 32);
                        }
                        battle.sprites[0].setPalette(0);
                    } else {
                        GameHelper.drawTextLine(battle, battle.menus[battle.menuId].items[row].label, 10, rowY, (short) battle.fontId, 16);
                    }
                    // Each row with options shows options[value] at x viewWidth - 45, so value
                    // must stay below the options length, which the wrapping above keeps within
                    // optionCount.
                    if (battle.menus[battle.menuId].items[row].optionCount > 0) {
                        if (battle.menuId == 1) {
                            if (row > 0) {
                                GameHelper.drawTextLine(battle, battle.menus[battle.menuId].items[row].options[battle.menus[battle.menuId].items[row].value], 0 + battle.viewWidth - 45, rowY, (short) battle.fontId, 32);
                            } else {
                                GameHelper.drawTextLine(battle, battle.menus[battle.menuId].items[row].options[battle.menus[battle.menuId].items[row].value], 0 + battle.viewWidth - 45, rowY, (short) battle.fontId, 32);
                            }
                        } else {
                            GameHelper.drawTextLine(battle, battle.menus[battle.menuId].items[row].options[battle.menus[battle.menuId].items[row].value], 0 + battle.viewWidth - 45, rowY, (short) battle.fontId, 32);
                        }
                    }
                    // Rows are 18 pixels apart. The down arrow above uses the same spacing:
                    // rowY + 18 * pageSize + 3 lands just below the last visible row.
                    rowY += 18;
                }
                // Dialog screens draw their box over the menu list: screen 35 uses dialog 2, 36
                // dialog 3, 41 dialog 5 and 49 dialog 8.
                if (battle.screen != 25) {
                    if (battle.screen == 35) {
                        Combat.drawDialog(battle, 2);
                    } else if (battle.screen == 36) {
                        battle.setSoftKeys((byte) 0, (byte) -1);
                        Combat.drawDialog(battle, 3);
                    } else if (battle.screen == 41) {
                        battle.setSoftKeys((byte) -1, (byte) -1);
                        Combat.drawDialog(battle, 5);
                    } else if (battle.screen == 49) {
                        battle.setSoftKeys((byte) -1, (byte) -1);
                        Combat.drawDialog(battle, 8);
                    }
                }
                // The cheat screen clears the whole view again and draws its own list in place of
                // the menu.
                if (battle.screen == 50) {
                    battle.setColor(0, 0, 0, true);
                    battle.fillRect(0, 0, battle.viewWidth, battle.viewH);
                    battle.drawText("FILTHY CHEAT", BattleState.centerX, 0 + battle.fontSize + 2, (short) battle.fontId, 32);
                    // The shift binds after the addition, so this is (fontSize + 2) * 2. With
                    // fontSize 14, listTop is 32 and the first cheat row sits at y 52. Rows are
                    // 18 apart, and the '+' marker uses cheatIndex * 18, so it lines up with the
                    // selected row.
                    int listTop = battle.fontSize + 2 << 1;
                    GameHelper.drawChar(battle, '+', 10, listTop + 20 + battle.cheatIndex * 18, (short) battle.fontId);
                    // Rows sit at listTop + 20 up to listTop + 110 in steps of 18, one for each
                    // cheatIndex from 0 to 5.
                    battle.drawText("INVINCIBLE : " + (battle.invincible ? "ON" : "OFF"), BattleState.centerX, listTop + 20, (short) battle.fontId, 32);
                    battle.drawText("1 HIT KO : " + (battle.oneHitKo ? "ON" : "OFF"), BattleState.centerX, listTop + 38, (short) battle.fontId, 32);
                    battle.drawText("NO CHARGE TIME : " + (battle.noCharge ? "ON" : "OFF"), BattleState.centerX, listTop + 56, (short) battle.fontId, 32);
                    battle.drawText("NO FIGHTING ENEMY : " + (battle.noFight ? "ON" : "OFF"), BattleState.centerX, listTop + 74, (short) battle.fontId, 32);
                    battle.drawText("FIGHT WITH ENEMY : " + (battle.forcedTarget == -1 ? "RANDOM" : battle.fighterLabels[battle.forcedTarget]), BattleState.centerX, listTop + 92, (short) battle.fontId, 32);
                    battle.drawText("GO TO HIGH SCORE", BattleState.centerX, listTop + 110, (short) battle.fontId, 32);
                }
            }
            BattleState.fullRedraw = false;
            BattleState.showOverlay = false;
        }
        // Outside the redraw pass, every call on the main menu with extra mode refreshes just the
        // banner area while bannerY is set and bonusShown is not. Splash and dialog screens are
        // skipped.
        if (battle.screen != 52 && battle.screen != 35 && battle.screen != 49 && battle.screen != 41 && battle.menuId == 0 && Unlocks.hasExtraMode() && BattleState.bannerY != 0 && !BattleState.bonusShown) {
            // The clip is a 30 by 20 box around the banner. Background, highlight bar and banner
            // are drawn inside it, so the full-width fillRect only reaches that box.
            battle.setClip(202, BattleState.bannerY - 5, 30, 20);
            battle.sprites[18].draw(battle.graphics, 0, 0, 0, 0);
            battle.fillRect(0, BattleState.cursorY - 4, BattleState.screenWidth, battle.fontSize + 8, 10789888);
            battle.sprites[17].draw(battle.graphics, 0, true, 207, BattleState.bannerY + 3, 0, 0, 0);
            // The clip set above is not reset before the method returns.
            battle.repaint();
        }
    }
}
