/*
 * Runs one combat action at a time as a frame-driven state machine whose whole state lives in
 * static fields. begin records the attacker and target, picks the action type and shot count, and
 * switches the screen to state 2. tick is then called each frame and routes to advance when the
 * player attacks (null attacker) or to advanceDefense when a monster acts. Both pass through phase
 * 0 setup, phase 1 timed shots that flip a strike pose and add up damage, and phase 2, which
 * applies the totals and posts messages. The remaining methods draw the weapon sprite, classify
 * hits and configure particle bursts.
 */
import javax.microedition.lcdui.Graphics;

public final class BattleAction {

    /**
     * Null while the player is attacking; tick uses this to choose between advance and
     * advanceDefense.
     */
    public static Actor attacker;
    /**
     * In advanceDefense a null target means the player is being attacked.
     */
    public static Actor target;
    /**
     * 0 is setup, 1 runs the shots and 2 resolves the totals; begin resets it to 0.
     */
    public static int phase;
    /**
     * Phase entered once frameTime passes phaseEndTime; only ever set to 2.
     */
    public static int nextPhase;
    /**
     * Zero while shots are still running. After the last shot it holds the time at which phase 1
     * hands over to nextPhase. In the player's phase 2 it is reused as a 1000 ms pause.
     */
    public static long phaseEndTime;
    /**
     * Damage of the current shot only; the running sums are in the two totals below.
     */
    public static int primaryDamage;
    public static int totalPrimaryDamage;
    public static int secondaryDamage;
    public static int totalSecondaryDamage;
    /**
     * Zero means a miss. A value of 2 on the first shot turns on critical.
     */
    public static int hitResult;
    /**
     * Time of the next strike-pose flip: 250 ms after setup, then ten times the table delay after
     * each flip.
     */
    public static long phaseDeadline;
    /**
     * Row index into actionTable and AttackProfile.profiles; 18 marks a monster raise.
     */
    public static int actionType;
    /**
     * Counts down once per resolved shot. When it still equals the starting count from the tables,
     * the current shot is the first.
     */
    public static int remainingShots;
    public static boolean critical;
    /**
     * True during the strike half of each shot; drawWeapon then draws the flipped firing frame.
     */
    public static boolean strikeToggled;
    /**
     * Set only by computeHitScale, and cleared again in the player's phase 0.
     */
    public static boolean overkill;
    public static long cooldownEnd;
    /**
     * Zero when no shot is pending. Otherwise it is 150 ms after a strike, when that shot's
     * sounds, effects and countdown resolve.
     */
    public static long hitDeadline;
    /**
     * Picked in the player's phase 0 for category 1 targets and used as the hit particle colour.
     */
    public static int highlightColor;

    // Six bytes per weapon: shot count, shot delay (x10 ms), idle x/y offset, firing x/y offset.
    public static final byte[] actionTable = {
        1, 30, 20, 25, 20, 0, 1, 50, 0, 15, 0, 0, 1, 35, 0, 15, 0, 0, 1, 35, 0, 12, 0, 0,
        3, 15, 0, 15, 0, 0, 1, 40, 0, 15, 0, 0, 3, 10, 0, 15, 0, 0, 1, 50, 0, 15, 0, 0,
        1, 50, 0, 13, 0, 5, 1, 40, 20, 15, 20, 8, 1, 40, 20, 15, 20, 8, 1, 40, 20, 15, 20, 8
    };

    // Two bytes per monster subtype: shot count, shot delay (x10 ms).
    public static final byte[] monsterActionTable = {
        1, 50, 1, 50, 3, 20, 1, 50, 3, 25, 1, 50, 3, 25, 1, 30, 1, 50, 1, 50, 1, 50, 1, 50, 1, 50, 3, 25
    };

    /**
     * 1 to 4 by distance band, or -1 when out of range; passed as the range to particle bursts,
     * and -1 suppresses hit effects.
     */
    public static int rangeTier;
    /**
     * Squared distance to the target, set by computeRange and fed into the hit and damage rolls.
     */
    public static int distanceSq;

    /**
     * Starts an action. A null attacker means the player attacks with the current weapon.
     * Otherwise a monster acts with actionType 18 when flag bit 16777216 is set, or else with the
     * second or first of its two Stats.monsterActionTypes entries, chosen by bit 8388608.
     */
    public static final void begin(Actor newAttacker, Actor newTarget) {
        attacker = newAttacker;
        target = newTarget;
        if (attacker == null) {
            actionType = PlayerState2.currentWeapon;
        } else if ((attacker.flags & 16777216) != 0) {
            actionType = 18;
        } else if ((attacker.flags & 8388608) != 0) {
            actionType = Stats.monsterActionTypes[attacker.info.subtype * 2 + 1];
        } else {
            actionType = Stats.monsterActionTypes[attacker.info.subtype * 2];
        }
        // Phase 0 makes the next tick run the setup branch, which resets the timers and totals.
        phase = 0;
        phaseDeadline = 0L;
        strikeToggled = false;
        if (attacker != null) {
            // Monsters take their shot count from monsterActionTable by subtype; the player takes it
            // from actionTable by weapon.
            remainingShots = monsterActionTable[attacker.info.subtype * 2 + 0];
        } else {
            remainingShots = actionTable[actionType * 6 + 0];
        }
        // The screen enters state 2, which drawWeapon checks before using the firing offsets.
        HudRenderer.messageCount = 0;
        GameScreen.setState(2);
    }

    /**
     * Advances the player's attack by one frame. It returns true only when the action is finished:
     * at once in phase 2 unless a category 1 target survives, or after a further 1000 ms pause if
     * it does.
     */
    public static final boolean advance() {
        if (phase == 0) {
            strikeToggled = false;
            overkill = false;
            phase = 1;
            phaseDeadline = GameScreen.frameTime + 250L;
            hitDeadline = 0L;
            totalPrimaryDamage = 0;
            totalSecondaryDamage = 0;
            hitResult = 0;
            critical = false;
            if (!GameScreen.slowBlit) {
                GameScreen.requestUpdate();
            }
            // Must run before any roll, since distanceSq feeds the hit and damage calls and
            // rangeTier gates the effects.
            computeRange();
            AttackProfile profile = AttackProfile.profiles[actionType];
            if (target.info.category == 1) {
                StringBuffer msg = HudRenderer.nextMessageSlot();
                msg.append("Attacking");
                msg.append((char) 127);
                // Warns by how many whole shots the ammo still covers. With ammoCost 2 and ammo 5,
                // the checks 5<2 and 5<4 fail and 5<6 holds, so the text reads "2 shots left!".
                // Ammo at four times the cost or more adds nothing.
                if (profile.ammoCost != 0) {
                    byte ammoCount;
                    if ((ammoCount = PlayerState2.ammo[profile.type]) < profile.ammoCost) {
                        msg.append(" (Last shot!)");
                    } else if (ammoCount < profile.ammoCost * 2) {
                        msg.append(" (1 shot left!)");
                    } else if (ammoCount < profile.ammoCost * 3) {
                        msg.append(" (2 shots left!)");
                    } else if (ammoCount < profile.ammoCost * 4) {
                        msg.append(" (3 shots left!)");
                    }
                }
                HudRenderer.commitDefaultMessage();
                // The colour depends on the subtype and value pair; every other target gets the
                // last colour.
                if (target.info.subtype == 6 && target.info.value == 467) {
                    highlightColor = -16777029;
                } else if (target.info.subtype == 11 && target.info.value == 467) {
                    highlightColor = -16728064;
                } else {
                    highlightColor = -4521984;
                }
            } else if (profile.ammoCost != 0) {
                byte ammoCount;
                if ((ammoCount = PlayerState2.ammo[profile.type]) < profile.ammoCost) {
                    HudRenderer.queueMessage("Last shot!");
                } else if (ammoCount < profile.ammoCost * 2) {
                    HudRenderer.queueMessage("1 shot left!");
                } else if (ammoCount < profile.ammoCost * 3) {
                    HudRenderer.queueMessage("2 shots left!");
                } else if (ammoCount < profile.ammoCost * 4) {
                    HudRenderer.queueMessage("3 shots left!");
                }
            }
            return false;
        }
        if (phase == 1) {
            int damageScale;
            // A nonzero phaseEndTime means every shot has been fired. After phaseDeadline the
            // strike pose is cleared, and after phaseEndTime the phase moves on.
            if (phaseEndTime != 0L) {
                if (GameScreen.frameTime > phaseDeadline) {
                    if (strikeToggled) {
                        if (!GameScreen.slowBlit) {
                            GameScreen.requestUpdate();
                        }
                        strikeToggled = false;
                    }
                    if (GameScreen.frameTime > phaseEndTime) {
                        phase = nextPhase;
                        phaseEndTime = 0L;
                    }
                }
            } else {
                // A flip only happens once the previous shot has resolved and hitDeadline is back
                // at zero. Flips alternate strike and rest, so each shot takes two flips.
                if (hitDeadline == 0L && GameScreen.frameTime > phaseDeadline) {
                    strikeToggled = !strikeToggled;
                    // In slowBlit mode only the first strike frame forces a redraw.
                    if (!GameScreen.slowBlit || strikeToggled && remainingShots == actionTable[actionType * 6 + 0]) {
                        GameScreen.requestUpdate();
                    }
                    if (strikeToggled) {
                        hitDeadline = GameScreen.frameTime + 150L;
                        secondaryDamage = 0;
                        primaryDamage = 0;
                        // 8.8 fixed point: 256 is 1.0 and berserk 768 is 3.0.
                        damageScale = PlayerState2.berserkTimer != 0 ? 768 : 256;
                        if (target.info.category == 1) {
                            hitResult = Stats.rollHit(PlayerState2.stats, AttackProfile.profiles[actionType], target.body.stats, distanceSq);
                            if (hitResult != 0) {
                                // Critical can only be rolled on the first shot. Once set, it
                                // stays for every later shot of the action and doubles damageScale: 256
                                // becomes 512, and berserk 768 becomes 1536.
                                if (hitResult == 2 && remainingShots == actionTable[actionType * 6 + 0]) {
                                    critical = true;
                                }
                                int[] damageValues;
                                primaryDamage = (damageValues = Stats.computeDamageSplit(PlayerState2.stats, AttackProfile.profiles[actionType], target.body.stats, critical ? damageScale * 512 >> 8 : damageScale, distanceSq))[0];
                                secondaryDamage = damageValues[1];
                            }
                        } else {
                            // For other targets, damage is computed whether or not checkHitType
                            // hits. hitResult then decides the effects and the phase 2 outcome.
                            hitResult = checkHitType(target, distanceSq);
                            if (target.info.subtype == 4) {
                                int[] damageValues;
                                primaryDamage = (damageValues = Stats.computeDamageSplit(PlayerState2.stats, AttackProfile.profiles[actionType], Stats.defaultStats, critical ? damageScale * 512 >> 8 : damageScale, distanceSq))[0];
                                secondaryDamage = damageValues[1];
                            } else {
                                // Sets noStats secondaryA to about 176/256 of the player's
                                // secondaryB. For 100: (25600*176)>>16 = 68.
                                Stats.noStats.setSecondaryA(((PlayerState2.stats.getSecondaryB() << 8) * 176) >> 16);
                                int[] damageValues;
                                primaryDamage = (damageValues = Stats.computeDamageSplit(PlayerState2.stats, AttackProfile.profiles[actionType], Stats.noStats, critical ? damageScale * 512 >> 8 : damageScale, distanceSq))[0];
                                secondaryDamage = damageValues[1];
                            }
                        }
                        totalPrimaryDamage += primaryDamage;
                        totalSecondaryDamage += secondaryDamage;
                    }
                    // For example, a delay byte of 35 gives 350 ms until the next flip.
                    phaseDeadline = GameScreen.frameTime + 10 * actionTable[actionType * 6 + 1];
                }
                if (hitDeadline != 0L && GameScreen.frameTime > hitDeadline) {
                    int soundId;
                    // Slot 2 plays once per action, on the first shot.
                    if (remainingShots == actionTable[actionType * 6 + 0]) {
                        SoundManager.playSlot(2);
                    }
                    if (hitResult != 0) {
                        soundId = -1;
                        // Picks an animation id for WorldState.startAnim: action 7, action 8, or
                        // the final shot of action 6.
                        if (actionType == 7) {
                            soundId = 1;
                        } else if (actionType == 8) {
                            soundId = 4;
                        } else if (actionType == 6 && remainingShots == 1) {
                            soundId = 5;
                        }
                        if (soundId != -1) {
                            Node targetThing;
                            // The low 16 bits of target.flags hold a 1-based index into
                            // MapRenderer.things.
                            WorldState.startAnim(soundId, (targetThing = MapRenderer.things[(target.flags & 65535) - 1]).x, targetThing.y).flags |= 4;
                        }
                        if (rangeTier != -1) {
                            if (target.info.category == 1) {
                                // Action 6 shows its hit effect only on the final shot. The
                                // overkill mark for action 4 also waits for its final shot.
                                if (actionType != 6 || remainingShots == 1) {
                                    showAttackEffect(rangeTier, highlightColor, -1);
                                    if (overkill && (actionType != 4 || remainingShots == 1)) {
                                        MapRenderer.things[(target.flags & 65535) - 1].typeFlags |= 65536;
                                        if (!GameScreen.slowBlit) {
                                            GameScreen.requestUpdate();
                                        }
                                    }
                                }
                            } else if (target.info.category == 12) {
                                if (target.info.subtype == 3) {
                                    setupSpellIcon(-4473925);
                                } else if (target.info.subtype == 4 || target.info.subtype == 2) {
                                    setupRaiseIcon(rangeTier);
                                }
                            } else if (target.info.category == 10) {
                                setupAttackIcon(rangeTier, -3355648);
                            }
                        }
                    } else if (actionType == 4 && overkill && target.info.category == 1 && remainingShots == 1) {
                        showAttackEffect(rangeTier, highlightColor, -1);
                        MapRenderer.things[(target.flags & 65535) - 1].typeFlags |= 65536;
                        GameScreen.requestUpdate();
                    }
                    // The end is timed from phaseDeadline, which already lies one flip delay
                    // ahead, plus 200 ms.
                    if (--remainingShots == 0) {
                        phaseEndTime = phaseDeadline + 200L;
                        nextPhase = 2;
                    }
                    hitDeadline = 0L;
                }
            }
        } else if (phase == 2) {
            strikeToggled = false;
            // Zero means this is the first tick in phase 2, so the outcome is resolved exactly
            // once here.
            if (phaseEndTime == 0L) {
                GameScreen.requestUpdate();
                // With zero total damage, a category 1 target hit by any weapon other than 1 reads
                // "Missed!"; every other case reads "No effect!".
                if (totalPrimaryDamage + totalSecondaryDamage == 0) {
                    if (target.info.category == 1 && PlayerState2.currentWeapon != 1) {
                        HudRenderer.queueMessage("Missed!");
                    } else {
                        HudRenderer.queueMessage("No effect!");
                    }
                } else {
                    StringBuffer msg;
                    if (target.info.category == 1) {
                        msg = HudRenderer.nextMessageSlot();
                        if (critical) {
                            msg.append("Crit! ");
                        }
                        msg.append(totalPrimaryDamage + totalSecondaryDamage);
                        msg.append(" damage!");
                        // Damage is applied before the message is committed, so a kill appends "
                        // died!" to the same line.
                        target.applyDamage(totalPrimaryDamage, totalSecondaryDamage);
                        if (target.body.stats.getPrimaryA() <= 0) {
                            msg.append(" ");
                            msg.append((Object) target.info.name);
                            msg.append(" died!");
                            HudRenderer.commitDefaultMessage();
                            target.activate();
                        } else {
                            HudRenderer.commitDefaultMessage();
                        }
                    } else if (hitResult != 0) {
                        if (target.info.subtype == 4) {
                            msg = HudRenderer.nextMessageSlot();
                            int i;
                            // Flag bit 4194304 picks which of the two WorldState.targetHealth values
                            // this target draws down.
                            if ((target.flags & 4194304) != 0) {
                                i = 1;
                            } else {
                                i = 0;
                            }
                            // The message is chosen before the subtraction. A health of 30 hit for
                            // 30 reads "destroyed!", drops to 0 and activates the target.
                            if (WorldState.targetHealth[i] > totalPrimaryDamage + totalSecondaryDamage) {
                                msg.append("Hit ");
                                msg.append((Object) target.info.name);
                                msg.append(" for ");
                                msg.append(totalPrimaryDamage + totalSecondaryDamage);
                                msg.append(" damage!");
                            } else {
                                msg.append((Object) target.info.name);
                                msg.append(" destroyed!");
                            }
                            HudRenderer.commitDefaultMessage();
                            WorldState.targetHealth[i] -= totalPrimaryDamage + totalSecondaryDamage;
                            if (WorldState.targetHealth[i] <= 0) {
                                target.activate();
                            }
                        } else {
                            target.activate();
                        }
                    } else if (actionType == 1) {
                        HudRenderer.queueMessage("No effect!");
                    } else {
                        HudRenderer.queueMessage("Missed!");
                    }
                    // Actions 7 and 8 splash half of each total around the target, using integer
                    // division (15 becomes 7), unless flag bit 2097152 is set. They differ only in
                    // the boolean argument.
                    if (hitResult != 0 && (target.flags & 2097152) == 0) {
                        Node targetThing;
                        if (actionType == 7) {
                            WorldState.explodeArea((targetThing = MapRenderer.things[(target.flags & 65535) - 1]).x, targetThing.y, totalPrimaryDamage / 2, totalSecondaryDamage / 2, false, attacker == null);
                        } else if (actionType == 8) {
                            WorldState.explodeArea((targetThing = MapRenderer.things[(target.flags & 65535) - 1]).x, targetThing.y, totalPrimaryDamage / 2, totalSecondaryDamage / 2, true, attacker == null);
                        }
                    }
                }
                // Only a category 1 target that is still alive holds the action open for another
                // second. Otherwise cooldownEnd is set and the action ends now.
                if (target.info.category == 1 && target.body.stats.getPrimaryA() > 0) {
                    phaseEndTime = GameScreen.frameTime + 1000L;
                } else {
                    cooldownEnd = GameScreen.frameTime + 1000L;
                    return true;
                }
            } else if (GameScreen.frameTime > phaseEndTime) {
                phaseEndTime = 0L;
                return true;
            }
        }
        return false;
    }

    /**
     * Advances a monster's action by one frame against the player (null target) or, for action 18,
     * against another actor. It returns true only when phase 2 has resolved.
     */
    public static final boolean advanceDefense() {
        switch (phase) {
            case 0:
                strikeToggled = false;
                phase = 1;
                phaseDeadline = GameScreen.frameTime + 250L;
                hitDeadline = 0L;
                totalPrimaryDamage = 0;
                totalSecondaryDamage = 0;
                hitResult = 0;
                critical = false;
                StringBuffer msg;
                if (actionType == 18) {
                    (msg = HudRenderer.nextMessageSlot()).append((Object) attacker.info.name);
                    msg.append(" casts raise");
                    msg.append((char) 127);
                    HudRenderer.commitDefaultMessage();
                } else {
                    (msg = HudRenderer.nextMessageSlot()).append((Object) attacker.info.name);
                    msg.append(" attacks");
                    msg.append((char) 127);
                    HudRenderer.commitDefaultMessage();
                }
                break;
            case 1:
                Node attackerThing;
                // After the last shot, bits 9 to 12 of the attacker's typeFlags are cleared (mask
                // -7681). Phase 1 ends once phaseEndTime passes.
                if (phaseEndTime != 0L) {
                    if (GameScreen.frameTime > phaseDeadline) {
                        (attackerThing = MapRenderer.things[(attacker.flags & 65535) - 1]).typeFlags &= -7681;
                        if (GameScreen.frameTime > phaseEndTime) {
                            phase = nextPhase;
                            phaseEndTime = 0L;
                        }
                    }
                    break;
                } else if (hitDeadline == 0L && GameScreen.frameTime > phaseDeadline) {
                    strikeToggled = !strikeToggled;
                    if (strikeToggled) {
                        (attackerThing = MapRenderer.things[(attacker.flags & 65535) - 1]).typeFlags &= -7681;
                        // Bit 9 marks the strike pose on the attacker's map thing; the rest half
                        // of each flip clears it again.
                        attackerThing.typeFlags |= 512;
                        hitDeadline = GameScreen.frameTime + 150L;
                        if (target == null) {
                            // Rolled at distance 0 with no berserk factor; a critical doubles the
                            // scale from 256 to 512.
                            hitResult = Stats.rollHit(attacker.body.stats, AttackProfile.profiles[actionType], PlayerState2.stats, 0);
                            if (hitResult != 0) {
                                if (hitResult == 2 && remainingShots == monsterActionTable[attacker.info.subtype * 2 + 0]) {
                                    critical = true;
                                }
                                int[] damageValues;
                                primaryDamage = (damageValues = Stats.computeDamageSplit(attacker.body.stats, AttackProfile.profiles[actionType], PlayerState2.stats, critical ? 512 : 256, 0))[0];
                                secondaryDamage = damageValues[1];
                            } else {
                                secondaryDamage = 0;
                                primaryDamage = 0;
                            }
                        } else {
                            // A monster acting on an actor always counts one primary damage as a
                            // hit.
                            hitResult = 1;
                            primaryDamage = 1;
                            secondaryDamage = 0;
                        }
                        totalPrimaryDamage += primaryDamage;
                        totalSecondaryDamage += secondaryDamage;
                    } else {
                        (attackerThing = MapRenderer.things[(attacker.flags & 65535) - 1]).typeFlags &= -7681;
                    }
                    // Unlike advance, a redraw is requested on every flip.
                    GameScreen.requestUpdate();
                    phaseDeadline = GameScreen.frameTime + 10 * monsterActionTable[attacker.info.subtype * 2 + 1];
                }
                if (hitDeadline != 0L && GameScreen.frameTime > hitDeadline) {
                    if (target == null && hitResult != 0) {
                        // Every shot that hits the player shows the indicator as it resolves.
                        PlayerState2.showHitIndicator(attacker);
                    }
                    if (--remainingShots == 0) {
                        // The monster's final shot ends phase 1 350 ms after it resolves.
                        phaseEndTime = GameScreen.frameTime + 350L;
                        nextPhase = 2;
                    }
                    hitDeadline = 0L;
                }
                break;
            case 2:
                strikeToggled = false;
                // Clears bit 16 of the attacker's flags (mask -65537).
                attacker.flags &= -65537;
                if (target == null) {
                    if (totalPrimaryDamage + totalSecondaryDamage == 0) {
                        HudRenderer.queueMessage("Dodged!");
                    } else {
                        // Applied once, with the totals of all shots.
                        PlayerState2.takeDamage(totalPrimaryDamage, totalSecondaryDamage);
                    }
                } else if (actionType == 18) {
                    Node targetThing = MapRenderer.things[(target.flags & 65535) - 1];
                    // Raising only works when nothing else occupies the spot.
                    if (WorldState.findObjectMatching(targetThing.x, targetThing.y, 16263) == null) {
                        // Clears bit 24 and bits 9 to 12 of typeFlags.
                        targetThing.typeFlags &= 0xfeffe1ff;
                        // Sets bit 18 and clears bit 25 of the target's flags. primaryA is then
                        // restored from primaryB and primaryC from primaryD.
                        target.flags |= 262144;
                        target.flags &= -33554433;
                        target.body.stats.setPrimaryA(target.body.stats.getPrimaryB());
                        target.body.stats.setPrimaryC(target.body.stats.getPrimaryD());
                        target.body.attackTarget = null;
                        WorldState.enqueueActive(target);
                        // tile is row-major with 32 columns; tile 70 links at (6, 2).
                        WorldState.linkObject(target, target.tile % 32, target.tile / 32);
                        StringBuffer raiseMsg;
                        (raiseMsg = HudRenderer.nextMessageSlot()).append((Object) target.info.name);
                        raiseMsg.append(" is revived!");
                        HudRenderer.commitDefaultMessage();
                        // Run after relinking, so the cursor target reflects the revived actor.
                        GameScreen.findTargetUnderCursor();
                    } else {
                        HudRenderer.queueMessage("Raise failed!");
                    }
                } else {
                    target.activate();
                }
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Draws the current weapon sprite (id 240 plus the weapon) only if weaponMask is nonzero. It
     * uses the firing offsets while the player's action is in progress, and the idle offsets
     * otherwise.
     */
    public static final void drawWeapon(Graphics g, int tx, int ty) {
        if (PlayerState2.weaponMask != 0) {
            int flip = 0;
            byte originX;
            byte originY;
            if (GameScreen.state == 2 && attacker == null && phase != 2) {
                originX = actionTable[PlayerState2.currentWeapon * 6 + 4];
                originY = actionTable[PlayerState2.currentWeapon * 6 + 5];
                if (strikeToggled) {
                    flip = 1;
                }
            } else {
                originX = actionTable[PlayerState2.currentWeapon * 6 + 2];
                originY = actionTable[PlayerState2.currentWeapon * 6 + 3];
            }
            // mult is screenWidth*2, so an offset v maps to v*screenWidth/128 pixels. The 64-unit
            // weapon space therefore spans half the screen width.
            int mult = (MapRenderer.screenWidth << 16) / 32768;
            // Adding 65280 before the shift rounds up. For screenWidth 240, originX 20 and tx 0:
            // ((-12<<8)*480+65280)>>16 = -22.
            MapRenderer.drawScaledSprite(240 + PlayerState2.currentWeapon, flip != 0 ? 1 : 0, GameScreen.centerX + (((originX + tx - 32 << 8) * mult + 65280) >> 16), MapRenderer.screenHeight - (((64 - (originY + ty) << 8) * mult + 65280) >> 16));
        }
    }

    /**
     * Returns true while the action is still running and false on the frame it finishes.
     */
    public static final boolean tick(Graphics g) {
        boolean done;
        if (BattleAction.attacker == null) {
            done = BattleAction.advance();
        } else {
            done = BattleAction.advanceDefense();
        }
        if (!done) {
            return true;
        }
        return false;
    }

    /**
     * On a successful roll it returns 1, never 2, so this path cannot make a critical. The result
     * is nonzero only for actors with flag bit 18 set, and then only with the matching weapon.
     */
    public static final int checkHitType(Actor actor, int distanceSq) {
        AttackProfile profile = AttackProfile.profiles[PlayerState2.currentWeapon];
        // Sets noStats secondaryC to about 204/256 of the player's secondaryD. For 100:
        // (25600*204)>>16 = 79.
        Stats.noStats.setSecondaryC(((PlayerState2.stats.getSecondaryD() << 8) * 204) >> 16);
        int hitResult;
        if ((hitResult = Stats.rollHit(PlayerState2.stats, profile, Stats.noStats, distanceSq)) == 0) {
            return 0;
        }
        // Category 10 needs weapon 1, subtype 3 needs weapon 0, and any other flagged actor needs
        // a weapon other than 1.
        if (actor != null && (actor.flags & 262144) != 0) {
            if (actor.info.category == 10) {
                return PlayerState2.currentWeapon == 1 ? 1 : 0;
            }
            if (actor.info.subtype == 3) {
                return PlayerState2.currentWeapon == 0 ? 1 : 0;
            }
            return PlayerState2.currentWeapon == 1 ? 0 : 1;
        }
        return 0;
    }

    /**
     * Each particle helper writes the shared Particles settings and then calls spawnBurst. A
     * setting a helper does not write keeps the value from the previous burst.
     */
    public static final void setupAttackIcon(int range, int color) {
        Particles.speedMinX = -85;
        Particles.speedMaxX = 85;
        Particles.speedMinY = -160;
        Particles.speedMaxY = -100;
        Particles.originMinX = -16;
        Particles.originMaxX = 16;
        Particles.originMinY = -9;
        Particles.originMaxY = 11;
        Particles.color = color;
        Particles.gravity = 1;
        Particles.sizeMin = 1;
        Particles.sizeMax = 4;
        Particles.cullRadius = 0;
        Particles.sharedOrigin = false;
        Particles.spawnBurst(15, range, false);
    }

    public static final void setupSpellIcon(int color) {
        Particles.speedMinX = -150;
        Particles.speedMaxX = 100;
        Particles.speedMinY = -200;
        Particles.speedMaxY = -100;
        Particles.originMinX = -6;
        Particles.originMaxX = 6;
        Particles.originMinY = -6;
        Particles.originMaxY = 6;
        Particles.color = color;
        Particles.gravity = 10;
        Particles.sizeMin = 1;
        Particles.sizeMax = 4;
        Particles.cullRadius = 0;
        Particles.sharedOrigin = false;
        Particles.spawnBurst(15, 1, false);
    }

    public static final void setupRaiseIcon(int range) {
        Particles.speedMinX = -75;
        Particles.speedMaxX = 75;
        Particles.speedMinY = -150;
        Particles.speedMaxY = -75;
        Particles.originMinX = -6;
        Particles.originMaxX = 6;
        Particles.originMinY = 9;
        Particles.originMaxY = 26;
        Particles.originMaxY = Particles.originMinY + 1;
        Particles.color = -4473925;
        Particles.gravity = 12;
        Particles.sizeMin = 1;
        Particles.sizeMax = 4;
        Particles.cullRadius = 0;
        Particles.sharedOrigin = true;
        Particles.spawnBurst(15, range, false);
    }

    // Scales the hit effect by damage relative to the target's total health; flags overkill kills.
    public static final int computeHitScale(int range) {
        int totalHp = target.body.stats.getPrimaryB();
        // Health from primaryD only counts while primaryC is positive.
        if (target.body.stats.getPrimaryC() > 0) {
            totalHp += target.body.stats.getPrimaryD();
        }
        int basePct;
        basePct = ((primaryDamage + secondaryDamage) << 16) / (totalHp << 8);
        int boosted = basePct * 12288 >> 8;
        int pctLeft;
        // If the shot leaves nothing, boosted is doubled.
        if ((pctLeft = target.body.stats.getPrimaryA() + target.body.stats.getPrimaryC() - primaryDamage - secondaryDamage) <= 0) {
            boosted = boosted * 512 >> 8;
            // Overkill needs range tier 1 and a remainder at or below about -0.4 times primaryB
            // (with primaryB 40: (2621440/637)>>8 = 16, so -16 or lower), or target subtype 13. It
            // also sets bit 17 on the target's flags.
            if (range == 1 && (pctLeft <= -(((target.body.stats.getPrimaryB() << 16) / 637) >> 8) || target.info.subtype == 13)) {
                overkill = true;
                target.flags |= 131072;
            }
        }
        int scale;
        // The result never falls below 1.
        if ((scale = boosted + 128) < 256) {
            scale = 256;
        }
        return scale >> 8;
    }

    /**
     * A scale of -1 means it is computed from the shot. For action 1 with a target, only subtype 4
     * gets a burst, and no hit scale or overkill is computed.
     */
    public static final void showAttackEffect(int range, int color, int scale) {
        if (scale == -1) {
            if (target != null && actionType == 1) {
                if (target.info.subtype == 4) {
                    setupAttackIcon(range, -3355444);
                }
                return;
            }
            scale = computeHitScale(range);
        }
        Particles.speedMinX = -150;
        Particles.speedMaxX = 100;
        // Overkill shifts both vertical speed bounds by 15 toward negative.
        if (overkill) {
            Particles.speedMinY = -175;
            Particles.speedMaxY = -75;
        } else {
            Particles.speedMinY = -160;
            Particles.speedMaxY = -60;
        }
        Particles.originMinX = -6;
        Particles.originMaxX = 6;
        Particles.originMinY = -9;
        Particles.originMaxY = 11;
        Particles.color = color;
        Particles.gravity = 10;
        Particles.sizeMin = 1;
        Particles.sizeMax = 4;
        Particles.cullRadius = 0;
        Particles.sharedOrigin = false;
        // The final argument is true only for an overkill, and for action 4 only on its last shot.
        Particles.spawnBurst(scale, range, overkill && (actionType != 4 || remainingShots == 1));
    }

    public static final void setupBlockIcon() {
        Particles.speedMinX = -150;
        Particles.speedMaxX = 75;
        Particles.speedMinY = -100;
        Particles.speedMaxY = -50;
        Particles.originMinX = 10;
        Particles.originMaxX = 30;
        Particles.originMinY = 15;
        Particles.originMaxY = 35;
        Particles.color = -7864320;
        Particles.gravity = 8;
        Particles.sizeMin = 1;
        Particles.sizeMax = 4;
        Particles.cullRadius = 0;
        Particles.sharedOrigin = false;
        Particles.spawnBurst(15, 1, false);
    }

    /**
     * This helper does not write the speed bounds, so they keep their earlier values. It is also
     * the only helper that sets cullRadius and the offset fields to nonzero values.
     */
    public static final void setupSummonIcon(int range) {
        Particles.originMinX = -44;
        Particles.originMaxX = 44;
        Particles.originMinY = -44;
        Particles.originMaxY = 44;
        Particles.color = range;
        Particles.gravity = 0;
        Particles.sizeMin = 1;
        Particles.sizeMax = 4;
        Particles.cullRadius = 6;
        Particles.offsetX = 0;
        Particles.offsetY = 15;
        Particles.sharedOrigin = false;
        Particles.spawnBurst(45, 1, false);
    }

    /**
     * Squared-distance bands: up to 64² gives tier 1, 128² tier 2, 192² tier 3 and 256² tier 4,
     * with anything farther left at -1. For example, 20000 falls in tier 3.
     */
    public static final void computeRange() {
        distanceSq = target.distanceSqTo(GameScreen.currentX, GameScreen.currentY);
        rangeTier = -1;
        if (distanceSq <= 4096) {
            rangeTier = 1;
            return;
        }
        if (distanceSq <= 16384) {
            rangeTier = 2;
            return;
        }
        if (distanceSq <= 36864) {
            rangeTier = 3;
            return;
        }
        if (distanceSq <= 65536) {
            rangeTier = 4;
        }
    }
}
