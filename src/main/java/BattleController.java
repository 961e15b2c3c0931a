/**
 * Runs one attack exchange, either the player striking a target or a unit striking the player or
 * another unit, as a state machine advanced one tick at a time. beginAttack stores the attacker,
 * target, weapon and step count in static fields and sets Display state 4; each later runTurn call
 * goes to runPlayerTurn when activeUnit is null and to runEnemyTurn otherwise, returning 1 while
 * the exchange continues and 0 when it ends. Within a turn, pendingAction 0 resolves a hit and
 * sets a deadline from the weapon's speed byte, after which action 1 applies removals and clears
 * state. The class also draws the held weapon, spawns particle bursts, builds weapon and bonus
 * text, and buckets distances through thresholds, which initStatRecords fills.
 */
public final class BattleController {

    public static int tickSpeed = 1;
    /**
     * Squared-distance bucket edges filled by initStatRecords; entry k is (64 * (k + 1)) squared,
     * so rangeIndex counts distance in steps of 64 units.
     */
    public static final int thresholds[] = new int[16];
    public static final short[] classBonuses = App.classBonuses;
    private static final short[] typeWeapons = App.typeWeapons;
    private static final byte[] spriteOffsets = App.spriteOffsets;
    private static final byte[] statRecordData = App.statRecordData;
    /**
     * Attacking unit; null means the player is the attacker, which routes runTurn to
     * runPlayerTurn.
     */
    public static SlotLink activeUnit;
    /**
     * Unit being hit; null means a unit is attacking the player, which selects the player-damage
     * path in runEnemyTurn and finishMove.
     */
    public static SlotLink targetUnit;
    /**
     * Target's state cached by beginAttack, read for hp, flags and stats throughout the exchange.
     */
    private static SpriteSlot targetCell;
    /**
     * Attacker's state cached by beginAttack; null while the player attacks.
     */
    private static SpriteSlot currentCell;
    private static int targetKind;
    private static int targetCategory;
    /**
     * Turn sub-step: 0 resolves a hit, 1 runs cleanup, and -1 (set at the end of a resolve) waits
     * until App.time passes actionDeadline, when queuedAction is copied in. Any other value makes
     * the turn methods return 1 without doing work.
     */
    public static int pendingAction;
    /**
     * App.time after which queuedAction replaces pendingAction; 0 means nothing is scheduled.
     */
    private static int actionDeadline;
    private static int queuedAction;
    private static boolean removeTarget;
    private static int damage;
    /**
     * Damage summed over every step of the exchange; reset on each player resolve or before the
     * first enemy step. A negative sum heals a unit target in applyAttackResult.
     */
    private static int accumulatedDamage;
    private static int hpAfterHit;
    /**
     * Sum of tickIncrement over the exchange's steps; runEnemyTurn subtracts it from player energy
     * when an attack on the player lands.
     */
    private static int accumulatedRate;
    /**
     * 0 for a miss, 1 for a hit, 2 for a critical; for a non-unit target it holds canTargetUnit's
     * 0 or 1. applyAttackResult returns early on 0.
     */
    private static int resultKind;
    /**
     * App.time at which the current step's delay ends, computed from weapon column 9; drawWeapon
     * zeroes it while player effect 8 is active.
     */
    private static int nextTickTime;
    private static int attackWeapon;
    private static int weaponRow;
    /**
     * Written into bits 0x0f00 of the attacker's slot flags by runEnemyTurn and reset to 0 in its
     * cleanup.
     */
    private static int spriteVariant;
    /**
     * Steps left in the current enemy attack, seeded from weapon column 8; each resolve consumes
     * one, and reaching 0 triggers finishMove and queues the cleanup action.
     */
    private static int remainingSteps;
    private static boolean critical;
    private static boolean attackResolved;
    /**
     * Selects the wider upward velocity and a non-zero spread in spawnHitParticles; set by
     * hitParticleCount for close kills and by applyAttackResult for category 9 targets.
     */
    public static boolean splashMode;
    /**
     * Step count at beginAttack, compared with remainingSteps so runEnemyTurn resets its totals
     * only before the first step.
     */
    private static int initialSteps;
    /**
     * Milliseconds spent in the last drawWeapon call: set to the start time on entry and to the
     * elapsed time on exit.
     */
    public static int frameTimer;
    /**
     * Color for the hit particles, chosen by unitColor or by the status change applyWeaponEffects
     * makes.
     */
    private static int messageColor;
    /**
     * World point of the attack, used to place the impact effect and as the push origin for weapon
     * 6's splash.
     */
    private static int targetX;
    private static int targetY;
    /**
     * Adds 2 to the push applied to a surviving target; true for weapon 6 and sometimes set for
     * class 5 on a damaging hit.
     */
    private static boolean knockback;
    public static final byte[] weaponStats = App.weaponStats;
    public static final byte[] meleeStats = App.meleeStats;
    /**
     * 51 stat records built from four bytes each by initStatRecords; runEnemyTurn reads entry 27
     * plus the attacker's level as a baseline.
     */
    public static Unit[] statRecords = new Unit[51];
    /**
     * Squared distance from player to target, and its bucket from rangeIndex, recorded on each
     * player resolve and passed to the particle popups.
     */
    private static int targetDistance;
    private static int targetRange;
    /**
     * Five falling particles stored column-wise: indices 0 to 4 hold a value from particleSeeds, 5
     * to 9 a sprite parameter of 5 or 6, 10 to 14 an x of 0 to 127, and 15 to 19 the current y.
     */
    private static short[] particleData = new short[20];
    /**
     * Outcome bits read after Unit.resolveAttack: bit 1 marks a hit and bit 2 a critical. This
     * class also sets 0x100, 0x400 and 0x800 from target state before the roll, and splashDamageAt
     * sets 8.
     */
    public static int effectFlags;
    /**
     * Damage from the last Unit.resolveAttack call, read right after each call and scaled in
     * splashDamageAt.
     */
    public static int pendingPayout;
    /**
     * Added to accumulatedRate after each resolved step, and subtracted from player energy per
     * splash hit on the player.
     */
    public static int tickIncrement;
    public static int critChance;
    public static int hitChance;
    private static final short[] particleSeeds = App.particleSeeds;
    // Marks how far the current turn step has progressed.
    public static int stepPhase;
    private static final short[] hitMasks = App.hitMasks;
    /**
     * Shared output of describeUnitStats and describeBonus; each call clears it, so a returned
     * buffer is overwritten by the next call.
     */
    private static StringBuffer messageBuffer = new StringBuffer(256);

    /**
     * Scales weapon column 4 by 2.56 and subtracts 1: a byte of 100 gives 6553600 / 25600 - 1 =
     * 255, which describeUnitStats turns into 99 percent.
     */
    public static final short accuracy(int weapon) {
        return (short) ((weaponStats[weapon * 10 + 4] << 16) / 25600 - 1);
    }

    /**
     * Same scaling as accuracy, applied to weapon column 7.
     */
    public static final short penetration(int weapon) {
        return (short) ((weaponStats[weapon * 10 + 7] << 16) / 25600 - 1);
    }

    /**
     * Builds statRecords from 204 bytes of statRecordData and fills thresholds, then clears the
     * critical and resolved flags; it returns true on every path.
     */
    public static final boolean initStatRecords() {
        int i = 0;
        for (int j = 0; j < 51; j++) {
            // The first byte of each record is multiplied by 10 before it becomes the first Unit
            // field; the other three bytes pass through unchanged.
            statRecords[j] = new Unit(10 * statRecordData[i + 0], statRecordData[i
                    + 1], statRecordData[i + 2], statRecordData[i + 3]);
            i += 4;
        }

        // Example: k = 0 gives 4096, k = 3 gives 65536 (256 units, the alert radius in
        // handleNearbyThreat) and k = 15 gives 1048576.
        for (int k = 0; k < 16; k++)
            thresholds[k] = 64 * (k + 1) * (64 * (k + 1));

        critical = false;
        attackResolved = false;
        return true;
    }

    /**
     * Starts an exchange. A null attacker means the player attacks; a null target means the unit
     * attacks the player; if either is null, Player.resetCombat runs first. Each non-null unit
     * gets flag 0x200000. The weapon comes from the player's stats or the attacker's state, its
     * row offset and step count (column 8) are stored, turn timers are zeroed, and Display
     * switches to state 4 so runTurn is driven afterwards.
     */
    public static final void beginAttack(SlotLink attacker, SlotLink target, int x, int y) {
        targetX = x;
        targetY = y;
        activeUnit = attacker;
        targetUnit = target;
        if (activeUnit == null || targetUnit == null)
            Player.resetCombat();
        if (activeUnit != null)
            activeUnit.flags |= 0x200000;
        if (targetUnit != null)
            targetUnit.flags |= 0x200000;
        // && binds tighter than ||, so the default screen is requested when there is no target, or
        // when the player attacks a category 2 target.
        if (targetUnit == null || activeUnit == null && targetUnit.type.category == 2) {
            Player.pendingScreen = Player.defaultScreen;
            Player.screenChanged = true;
        }
        if (targetUnit != null) {
            targetCategory = targetUnit.type.category;
            targetKind = targetUnit.type.kind;
            targetCell = targetUnit.state;
        } else {
            // Without a target the kind, category and cell are zeroed so values from the previous
            // exchange are not reused.
            targetKind = 0;
            targetCategory = 0;
            targetCell = null;
        }
        if (activeUnit == null) {
            attackWeapon = Player.stats.weapon;
            currentCell = null;
        } else {
            currentCell = activeUnit.state;
            attackWeapon = currentCell.stats.weapon;
            // Variant 4 when the attacker uses the second entry of its type's typeWeapons row, 3
            // for weapons 14 and 33, and 2 otherwise; runEnemyTurn may override it for kind 5.
            if (attackWeapon == getWeapon(activeUnit.type, 1))
                spriteVariant = 4;
            else if (attackWeapon == 14 || attackWeapon == 33)
                spriteVariant = 3;
            else
                spriteVariant = 2;
        }
        // Each weaponStats row is 10 bytes wide, so this is the offset of the weapon's row.
        weaponRow = attackWeapon * 10;
        pendingAction = 0;
        actionDeadline = 0;
        nextTickTime = 0;
        // Weapon 6 knocks back on every hit that leaves the target alive; the flag may also be set
        // later for class 5.
        knockback = attackWeapon == 6;
        remainingSteps = weaponStats[weaponRow + 8];
        // Weapon 28 gets a single step instead of its table count whenever App.random() is even.
        if (attackWeapon == 28 && App.random() % 2 == 0)
            remainingSteps = 1;
        // A kind 5 attacker with state flag 0x800 also gets exactly one step.
        if (activeUnit != null && activeUnit.type.kind == 5 && (currentCell.flags & 0x800) != 0)
            remainingSteps = 1;
        initialSteps = remainingSteps;
        Display.setState(4);
    }

    /**
     * Picks a particle color for a unit from the first matching test: kind 16, then state bit 2,
     * then state bit 8, then flag 0x80000 or kind 4, then kind 3 by level (0, 1 or any other),
     * kind 15, kind 8 by level, and finally kind 2 against everything else. Order matters: a kind
     * 3 unit with state bit 2 set gets the state-bit color, not its level color.
     */
    private static final int unitColor(SlotLink unit) {
        byte kind = unit.type.kind;
        if (unit.type.kind == 16)
            return -4947873;
        if (0 != (unit.state.stateFlags & 2))
            return -5592321;
        if (0 != (unit.state.stateFlags & 8))
            return -21846;
        if ((unit.flags & 0x80000) != 0 || kind == 4)
            return -2434342;
        if (unit.type.kind == 3) {
            if (unit.type.level == 0)
                return -9921504;
            if (unit.type.level == 1)
                return -9860818;
            else
                return -8310100;
        }
        if (unit.type.kind == 15)
            return -10076466;
        if (unit.type.kind == 8) {
            if (unit.type.level == 0)
                return -4947873;
            if (unit.type.level == 1)
                return -8087229;
            else
                return -5266021;
        }
        return kind != 2 ? -16729344 : -7965607;
    }

    /**
     * Below level 5 it does nothing. Otherwise it walks the ring of units linked through
     * state.primary from Level.firstUnit and alerts the first category 2 unit of kind below 11
     * that has any of state flags 0xe000, lies within thresholds[3] of the point, and wins a roll
     * where the low byte of App.random() is under 85. At most one unit is alerted per call; the
     * walk stops on returning to firstUnit or reaching null.
     */
    private static final void handleNearbyThreat(int x, int y) {
        if (Game.level <= 4) {
            return;
        }
        SlotLink unit;
        if ((unit = Level.firstUnit) == null) {
            return;
        }
        SlotLink next;
        do {
            next = unit.state.primary;
            if (unit.type.category == 2 && 0 != (unit.state.flags & 0xe000) && unit.type.kind < 11) {
                // The point is the cursor position runPlayerTurn passes in.
                int distance = unit.distanceSq(x, y);
                if (distance < thresholds[3] && (App.random() & 0xff) < 85) {
                    Level.alertUnit(unit);
                    return;
                }
            }
        } while ((unit = next) != Level.firstUnit && next != null);
    }

    /**
     * Applies the weapon's status change to the target on a damaging hit. It edits a local copy of
     * stateFlags and writes it back once at the end. Immune targets are kind 4 or flag 0x80000;
     * resistant ones are those plus kinds 8 and 9. Weapon 0 affects only kinds 13 and 14 holding
     * state flag 1; weapon 10 is blocked only by immunity; weapons 3 and 9 (mask 0x208) and 5 to 7
     * (mask 0xe0) are blocked by resistance; weapon 8 applies in every case.
     */
    private static final void applyWeaponEffects() {
        SpriteSlot state;
        short bits = (state = targetUnit.state).stateFlags;
        boolean immune = targetKind == 4 || (targetUnit.flags & 0x80000) != 0;
        int resistant;
        if (!immune && targetKind != 8 && targetKind != 9) {
            resistant = 0;
        } else {
            resistant = 1;
        }
        int weaponBit = 1 << attackWeapon;
        if (attackWeapon == 0) {
            if ((targetKind == 14 || targetKind == 13)
                    && 0 != (state.flags & 1)) {
                state.flags &= ~1;
                bits |= 0x6010;
            }
        } else if (attackWeapon == 10) {
            if (immune) {
                Messages.show((short) 64);
            } else {
                short raised;
                // Weapon 10 sets 0x100 on kind 7 and 0x180 on others, adds 2, then clears 0x1808,
                // which removes the bits weapons 5 to 7 set.
                if (targetKind == 7)
                    raised = (short) (bits | 0x100);
                else
                    raised = (short) (bits | 0x180);
                bits = (short) (raised | 2);
                bits = (short) (bits & ~0x1808);
                messageColor = -10066177;
                Messages.show((short) 65);
                state.clearValues();
            }
        } else if ((weaponBit & 0x208) != 0) {
            if (resistant != 0) {
                Messages.show((short) 64);
            } else {
                bits |= 0x61;
                messageColor = -10027162;
                Messages.show((short) 66);
            }
        } else if (attackWeapon == 8) {
            bits |= 0x604;
            state.stats.scaleStats(true);
            Messages.show((short) 67);
        } else if ((weaponBit & 0xe0) != 0 && resistant == 0) {
            // Weapons 5, 6 and 7 set 0x1808 and clear 0x182, undoing weapon 10's bits; this branch
            // shows no message.
            bits |= 0x1808;
            bits &= ~0x182;
            messageColor = -154;
        }
        state.stateFlags = bits;
    }

    /**
     * Handles a player attack in two timed actions. Action 0 clears the totals, rolls the hit (for
     * units) or checks reach (for other targets), computes damage, applies it through
     * applyAttackResult, shows the result message and parks pendingAction at -1 until the weapon
     * delay passes. Action 1 refreshes the HUD and level, applies tile changes, removes the target
     * if marked and returns 0 to end the exchange. While waiting it returns 1.
     */
    private static final int runPlayerTurn() {
        // Promotes the queued action once App.time passes the deadline; the deadline is zeroed and
        // queuedAction set to -1 so the promotion happens once.
        if (actionDeadline != 0 && App.time > actionDeadline) {
            pendingAction = queuedAction;
            actionDeadline = 0;
            queuedAction = -1;
        }
        stepPhase = 2;
        if (pendingAction == 0) {
            accumulatedDamage = 0;
            accumulatedRate = 0;
            resultKind = 0;
            splashMode = false;
            hpAfterHit = 0;
            critical = false;
            attackResolved = false;
            effectFlags = 0;
            damage = 0;
            removeTarget = false;
            // The distance is measured from the player's position, while canTargetUnit measures
            // from the cursor.
            targetDistance = targetUnit.distanceSq(Game.playerX, Game.playerY);
            targetRange = rangeIndex(targetDistance);
            // Ammo warnings apply only to non-unit targets whose weapon has an ammo type in column
            // 5, at multiples of column 6. With column 6 = 2, ammo 1 shows 68, 3 shows 69 with
            // argument 1, 5 shows 70 with 2, 7 shows 70 with 3, and 8 or more shows nothing.
            if (targetCategory == 2) {
                messageColor = unitColor(targetUnit);
            } else if (weaponStats[weaponRow + 5] != 0) {
                byte ammoCount = Player.ammo[weaponStats[weaponRow + 5]];
                Display.clearArguments();
                if (ammoCount < weaponStats[weaponRow + 6])
                    Messages.show((short) 68);
                else if (ammoCount < weaponStats[weaponRow + 6] * 2) {
                    Display.addArgument(1);
                    Messages.show((short) 69);
                } else if (ammoCount < weaponStats[weaponRow + 6] * 3) {
                    Display.addArgument(2);
                    Messages.show((short) 70);
                } else if (ammoCount < weaponStats[weaponRow + 6] * 4) {
                    Display.addArgument(3);
                    Messages.show((short) 70);
                }
            }
            // For unit targets, bits 0x100, 0x400 and 0x800 are added from the target's flags
            // before the roll; bits 1 and 2 are read afterwards as hit and critical.
            if (targetCategory == 2) {
                stepPhase = 3;
                if ((targetUnit.flags & 0x80000) != 0)
                    effectFlags |= 0x100;
                if ((targetCell.flags & 1) != 0)
                    effectFlags |= 0x400;
                if ((targetUnit.state.flags & 0xe000) != 0)
                    effectFlags |= 0x800;
                stepPhase = 4;
                // Player stats attack the target's stats at the player's squared distance, passing
                // the target kind; the outcome lands in effectFlags and the amount in
                // pendingPayout.
                Unit.resolveAttack(Player.stats, targetCell.stats, false, Player.distanceSq(targetUnit), targetKind);
                if ((effectFlags & 3) != 0) {
                    // Marks the hit unit with 0x4000000, cleared again in action 1.
                    targetUnit.flags |= 0x4000000;
                    int slot = targetUnit.index();
                    // On a hit, whenever the low bit of App.nextRandom() is set the target's
                    // 0x20000 slot flag is toggled, except for kind 2 or a target with state flag
                    // 0x800.
                    if (targetKind != 2 && (targetCell.flags & 0x800) == 0 && (App.nextRandom() & 1) != 0)
                        World.slotFlags[slot] ^= 0x20000;
                    Player.missStreak = 0;
                    if ((effectFlags & 2) != 0) {
                        critical = true;
                        resultKind = 2;
                    } else {
                        resultKind = 1;
                    }
                    attackResolved = true;
                    damage = pendingPayout;
                    // hpAfterHit is a projection used by hitParticleCount to size the kill burst; the
                    // actual hp change happens later in applyAttackResult.
                    hpAfterHit = targetCell.stats.hp - damage;
                    stepPhase = 5;
                    if (damage > 0 && attackResolved) {
                        // records[3] keeps a running sum of dealt damage and records[2] the
                        // largest single hit.
                        Player.records[3] += damage;
                        if (damage > Player.records[2])
                            Player.records[2] = damage;
                        // Class 5 gains knockback when App.nextRandom() is below 128, and the
                        // target is marked 0x10000000 until action 1 clears it.
                        if (Player.characterClass == 5 && App.nextRandom() < 128) {
                            knockback = true;
                            targetUnit.flags |= 0x10000000;
                        }
                    }
                }
            } else {
                stepPhase = 6;
                resultKind = canTargetUnit(targetUnit);
                // Non-unit targets take no roll: damage is the midpoint of columns 0 and 1, with
                // the minimum cut by a quarter on difficulty 4. Example: min 8 and max 20 give 8 +
                // 6 = 14; on difficulty 4 min becomes 6 and damage 6 + 7 = 13.
                int minDamage = weaponStats[weaponRow + 0];
                if (Options.difficulty == 4)
                    minDamage -= minDamage >> 2;
                damage = minDamage + (weaponStats[weaponRow + 1] - minDamage) / 2;
            }
            stepPhase = 7;
            accumulatedDamage += damage;
            accumulatedRate += tickIncrement;
            // The delay is 10 times column 9, halved to 5 times while player effect 3 is active;
            // column 9 = 30 adds 300 or 150 to App.time.
            if (Player.activeEffects[3] > 0)
                nextTickTime = App.time + 5 * weaponStats[weaponRow + 9];
            else
                nextTickTime = App.time + 10 * weaponStats[weaponRow + 9];
            stepPhase = 8;
            // applyAttackResult can zero accumulatedDamage (kinds 13 and 14 holding state flag 1,
            // or weapons 8 and 10), which sends this turn into the no-damage message branch below.
            applyAttackResult();
            stepPhase = 9;
            handleNearbyThreat(Game.cursorX, Game.cursorY);
            if (accumulatedDamage == 0) {
                stepPhase = 10;
                if (Player.activeEffects[8] == 0) {
                    if (targetCategory == 2) {
                        // The level factor is the target's strength multiplier out of 256: 400,
                        // 320 or 256.
                        int levelFactor;
                        if (targetUnit.type.level == 2)
                            levelFactor = 400;
                        else if (targetUnit.type.level == 1)
                            levelFactor = 320;
                        else
                            levelFactor = 256;
                        // The target's attack plus a quarter of its defence, scaled by the level
                        // factor as a fraction of 256 (1.0, 1.25 or 1.5625), is compared with the
                        // player's attack.
                        int margin = Player.stats.power - (levelFactor * (targetCell.stats.power + targetCell.stats.agility / 4 << 8) >> 16);
                        boolean noticed = false;
                        // No roll for a kind 13 or 14 target holding state flag 1. Otherwise a
                        // negative margin is noticed unless App.nextRandom() is below 11, and a
                        // non-negative margin is noticed only when it is below 11.
                        if ((targetUnit.state.flags & 1) == 0
                                || targetKind != 14 && targetKind != 13) {
                            if (margin < 0) {
                                if (App.nextRandom() < 11)
                                    noticed = false;
                                else
                                    noticed = true;
                            } else if (App.nextRandom() < 11)
                                noticed = true;
                            else
                                noticed = false;
                        }
                        stepPhase = 11;
                        // The inner else belongs to the innermost if, so when effectFlags bit 1 is
                        // set nothing is shown here; message 72 names the target only if noticed
                        // and the target has neither state bit 2 nor effect bit 0x800.
                        if ((effectFlags & 0x80) != 0)
                            Messages.show((short) 64);
                        else if ((effectFlags & 0x200) != 0)
                            Messages.show((short) 71);
                        else if ((effectFlags & 1) == 0)
                            if (noticed && 0 == (targetUnit.state.stateFlags & 2) && 0 == (effectFlags & 0x800)) {
                                Display.clearArguments();
                                Display.textBuffer.setLength(0);
                                Display.appendText(targetUnit.nameId, Display.textBuffer);
                                Display.addArgument(Display.textBuffer);
                                Messages.show((short) 72);
                            } else {
                                Messages.show((short) 74);
                            }
                    } else if (attackWeapon != 10) {
                        // For non-unit targets with nothing dealt, weapon 10 shows no message.
                        Messages.show((short) 76);
                    }
                }
            } else {
                stepPhase = 12;
                // Damage text is a prefix for bit 0x800 or a critical, then the total as argument
                // to text 80, built inside one Messages.beginMessage and endMessage pair.
                if (targetCategory == 2) {
                    StringBuffer buffer = Messages.beginMessage();
                    Display.clearArguments();
                    if (0 != (effectFlags & 0x800))
                        Display.loadText((short) 0, (short) 77, buffer);
                    else if (critical)
                        Display.loadText((short) 0, (short) 79, buffer);
                    Display.addArgument(accumulatedDamage);
                    Display.loadText((short) 0, (short) 80, buffer);
                    Messages.endMessage();
                    // Removal is only marked here; it runs in action 1 after the delay. A non-unit
                    // target is marked whenever canTargetUnit accepted it.
                    if (targetCell.stats.hp <= 0)
                        removeTarget = true;
                } else if (resultKind != 0)
                    removeTarget = true;
            }
            stepPhase = 13;
            // -1 parks the turn until nextTickTime, after which queuedAction 1 becomes the cleanup
            // action.
            pendingAction = -1;
            queuedAction = 1;
            actionDeadline = nextTickTime;
            // The particle target time is ParticleSystem.startTime plus 200 plus App.random() %
            // 200.
            ParticleSystem.setTarget(ParticleSystem.startTime + 200 + App.random() % 200);
            Display.repaintNow();
            return 1;
        }
        if (pendingAction == 1) {
            stepPhase = 14;
            Player.refreshHud();
            stepPhase = 15;
            ParticleSystem.clearAll();
            stepPhase = 56;
            Level.refresh(64);
            stepPhase = 57;
            // Mask 0xebffffff clears 0x10000000 and 0x4000000, the marks set during action 0.
            if (targetUnit != null && targetUnit.type.category == 2)
                targetUnit.flags &= 0xebffffff;
            stepPhase = 16;
            // A category 7 kind 4 target hit by weapon 1 changes the tile ahead of the cursor
            // (cursor plus facing, shifted down 6 to tile units) unless its slot (low 16 bits of
            // flags minus 1) has flag 0x400000.
            if (targetCategory == 7 && targetKind == 4 && attackWeapon == 1) {
                stepPhase = 17;
                int slot = (targetUnit.flags & 0xffff) - 1;
                if ((World.slotFlags[slot] & 0x400000) == 0) {
                    stepPhase = 18;
                    int tileBits = Game.pickTileFlags(61440);
                    Level.setTile(Game.cursorX + Game.facingX >> 6, Game.cursorY + Game.facingY >> 6, tileBits | 0x400, true);
                }
            } else if (targetCategory == 9 && targetKind == 16) {
                // A category 9 kind 16 target sets the tile under its stored position to 61440.
                int slot = targetUnit.index();
                Level.setTile(World.data[World.posXOffset + slot] >> 6, World.data[World.posYOffset + slot] >> 6, 61440, true);
            }
            if (removeTarget) {
                stepPhase = 19;
                targetUnit.remove(true);
            }
            stepPhase = 20;
            // The weapon 0 tip is shown once, guarded by Player.tipShown.
            if (attackWeapon == 0 && !Player.tipShown && targetCategory == 2) {
                Messages.showTip((short) 0, (short) 190);
                Player.tipShown = true;
            }
            Display.repaintNow();
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Handles a unit's attack, which may take several steps. Each action 0 may move the unit
     * (weapons 14 and 33), sets its sprite variant, rolls against the player or deals 1 to a unit
     * target, consumes a step and schedules either another action 0 or the cleanup action 1.
     * Totals carry across steps, so messages, damage and energy loss use running sums. Action 1
     * resets the sprite bits, removes a marked target and ends the exchange.
     */
    private static final int runEnemyTurn() {
        stepPhase = 21;
        if (actionDeadline != 0 && App.time > actionDeadline) {
            pendingAction = queuedAction;
            actionDeadline = 0;
            queuedAction = -1;
        }
        if (pendingAction == 0) {
            stepPhase = 22;
            // Totals reset only before the first step, so a hit on any step keeps attackResolved
            // true for the rest of the exchange.
            if (remainingSteps == initialSteps) {
                accumulatedDamage = 0;
                accumulatedRate = 0;
                resultKind = 0;
                effectFlags = 0;
                critical = false;
                attackResolved = false;
                removeTarget = false;
            }
            int slot = activeUnit.index();
            stepPhase = 23;
            // Weapons 14 and 33 first move the unit to the tile beside the cursor on its own side,
            // sharing the cursor's column if the unit is in it and otherwise the unit's row.
            // Example: unit tile (3,5) and cursor tile (3,9) give destination (3,8) and frame
            // point (224,544).
            if (attackWeapon == 14 || attackWeapon == 33) {
                stepPhase = 24;
                if (Level.selectedUnit != null)
                    Level.setSlotFlag(16, (Level.selectedUnit.flags & 0xffff) - 1, true);
                int unitTileX = World.data[slot + World.posXOffset] >> 6;
                int unitTileY = World.data[slot + World.posYOffset] >> 6;
                int cursorTileX = Game.cursorX >> 6;
                int cursorTileY = Game.cursorY >> 6;
                int destX;
                int destY;
                if (unitTileX == cursorTileX) {
                    destX = unitTileX;
                    if (unitTileY < cursorTileY)
                        destY = cursorTileY - 1;
                    else
                        destY = cursorTileY + 1;
                } else {
                    destY = unitTileY;
                    if (unitTileX < cursorTileX)
                        destX = cursorTileX - 1;
                    else
                        destX = cursorTileX + 1;
                }
                activeUnit.state.frameX = 32 + (destX << 6);
                activeUnit.state.frameY = 32 + (destY << 6);
                stepPhase = 25;
                // Until the world position matches the frame target, the unit is marked moving
                // with variant 2 and the method returns 1 without consuming a step, so this block
                // runs again on later ticks.
                if (World.data[slot + World.posXOffset] != activeUnit.state.frameX
                        || World.data[slot + World.posYOffset] != activeUnit.state.frameY) {
                    World.slotFlags[slot] = World.slotFlags[slot] & ~0xf00 | 0x200;
                    Level.dirty = true;
                    activeUnit.state.moveFlags |= 2;
                    return 1;
                }
                stepPhase = 26;
                // On arrival the world position equals the frame target, so unitTileX and
                // unitTileY are the destination tile used to re-place the unit on the grid.
                Level.removeFromGrid(activeUnit);
                Level.placeOnGrid(activeUnit, unitTileX, unitTileY);
                stepPhase = 27;
                activeUnit.state.moveFlags &= ~2;
            }
            // Kind 5 uses variant 4 with state flag 0x800; otherwise 2 on its last step and 3
            // before it, toggling slot flag 0x20000 each step. Kind 7, or any kind when
            // App.random() is even, clears 0x20000 unless it is kind 1; the remaining cases set
            // it.
            if (activeUnit.type.kind == 5) {
                if ((currentCell.flags & 0x800) != 0) {
                    spriteVariant = 4;
                } else {
                    if (remainingSteps == 1)
                        spriteVariant = 2;
                    else
                        spriteVariant = 3;
                    World.slotFlags[slot] ^= 0x20000;
                }
            } else if (activeUnit.type.kind == 7 || (App.random() & 1) == 0) {
                if (activeUnit.type.kind != 1)
                    World.slotFlags[slot] &= ~0x20000;
            } else {
                World.slotFlags[slot] |= 0x20000;
            }
            stepPhase = 28;
            // Bits 0x0f00 of the slot flags hold the sprite variant; mode 6 keeps its own.
            if (currentCell.mode != 6)
                World.slotFlags[slot] = World.slotFlags[slot] & ~0xf00 | spriteVariant << 8;
            // Only weapons with a non-zero maximum in column 1 roll or deal damage; others go
            // straight to the step count.
            if (weaponStats[weaponRow + 1] > 0) {
                if (targetUnit == null) {
                    stepPhase = 29;
                    // Each step's roll decides that step alone; the totals still add up.
                    effectFlags &= ~3;
                    Unit.resolveAttack(currentCell.stats, Player.stats, true, Player.distanceSq(activeUnit), -1);
                    // While player effect 15 has charges, each roll is voided and one charge used;
                    // reaching zero ends effect 1.
                    if (Player.activeEffects[15] > 0) {
                        effectFlags = 0;
                        stepPhase = 30;
                        if (--Player.activeEffects[15] == 0)
                            Player.endEffect(1);
                        Player.refreshHud();
                    }
                    if ((effectFlags & 3) != 0) {
                        if ((effectFlags & 2) != 0) {
                            critical = true;
                            resultKind = 2;
                        } else {
                            resultKind = 1;
                        }
                        attackResolved = true;
                        damage = pendingPayout;
                    } else {
                        damage = 0;
                    }
                } else {
                    // A unit attacking another unit hits for exactly 1 without a roll.
                    resultKind = 1;
                    damage = 1;
                }
                stepPhase = 31;
                accumulatedDamage += damage;
                accumulatedRate += tickIncrement;
            }
            remainingSteps--;
            // Weapon 22 spawns effect 234 at the attacker's frame point with 4 frames and size 48
            // on each step, and vibrates.
            if (attackWeapon == 22) {
                stepPhase = 32;
                Effect effect = Level.spawnEffect(234, currentCell.frameX, currentCell.frameY, 32);
                World.data[World.frameOffset + effect.index] = 4;
                World.data[World.sizeOffset + effect.index] = 48;
                Game.vibrate(1000, 3, 0);
            }
            stepPhase = 33;
            // The last step calls finishMove, which does its work only when the target is the
            // player.
            if (remainingSteps == 0) {
                stepPhase = 34;
                finishMove();
            }
            stepPhase = 35;
            // Weapon 19 applies the attacker's state timer to itself and skips the player-damage
            // handling; a unit target with any other weapon is marked for removal.
            if (attackWeapon == 19) {
                stepPhase = 36;
                activeUnit.applyEffect(currentCell.timer);
            } else if (targetUnit == null) {
                // The hit-direction indicator points from the player's view toward the attacker
                // for 500 units of App.time.
                stepPhase = 37;
                Messages.hitDirection = Player.directionTo(Game.playerX, Game.playerY, Game.playerAngle, World.data[World.posXOffset + slot], World.data[World.posYOffset + slot]);
                Messages.hitDirectionUntil = App.time + 500;
                if (attackResolved) {
                    stepPhase = 38;
                    // Energy loss and damage use the running totals accumulated over all steps so
                    // far.
                    Player.adjustEnergy(-accumulatedRate);
                    if (accumulatedDamage > 0) {
                        int dealt = accumulatedDamage;
                        // Difficulty 1 uses the total as is; difficulty 2 adds half plus the
                        // level, and any other difficulty adds half plus twice the level. Example:
                        // total 10 at level 3 gives 18 on difficulty 2 and 21 on difficulty 3.
                        if (Options.difficulty != 1) {
                            int bonus = Game.level << 1;
                            if (Options.difficulty == 2)
                                bonus = Game.level;
                            dealt += (accumulatedDamage >> 1) + bonus;
                        }
                        Player.takeDamage(dealt, activeUnit);
                        // Returning 0 here ends the exchange at once, skipping the special effects
                        // and scheduling below.
                        if (Player.stats.hp == 0)
                            return 0;
                    } else {
                        Messages.damageShown = 0;
                        accumulatedDamage = 0;
                    }
                    stepPhase = 39;
                    // Weapons 27, 17 (level 2 attackers only) and 30 add effects on a hit, each
                    // blocked with its own message while player effect 2 is active.
                    if (attackWeapon == 27) {
                        if (Player.activeEffects[2] > 0) {
                            Messages.show((short) 86);
                        } else {
                            stepPhase = 40;
                            // Drain is 3 when state bit 4 is set and 5 otherwise; the player side
                            // calls tryApply(13, -drain, drain), and drain - 2 (1 or 3) is then
                            // added to the attacker's agility, power and skill while its agility
                            // is under its base record's plus 45. The attacker also heals by the
                            // total damage.
                            int drain = 0 == (activeUnit.state.stateFlags & 4) ? 5 : 3;
                            Player.tryApply(13, -drain, drain);
                            Player.refreshHud();
                            drain -= 2;
                            Unit baseStats = statRecords[27 + activeUnit.type.level];
                            if (currentCell.stats.agility < baseStats.agility + 45) {
                                currentCell.stats.setAgility(currentCell.stats.agility
                                        + drain);
                                currentCell.stats.setPower(currentCell.stats.power
                                        + drain);
                                currentCell.stats.setSkill(currentCell.stats.skill
                                        + drain);
                            }
                            currentCell.stats.setHp(currentCell.stats.hp
                                    + accumulatedDamage);
                            Messages.show((short) 87);
                            stepPhase = 41;
                        }
                    } else if (attackWeapon == 17 && activeUnit.type.level == 2) {
                        if (Player.activeEffects[2] > 0) {
                            Messages.show((short) 81);
                        } else if (Player.tryApply(9, -6, 5)) {
                            stepPhase = 42;
                            Player.refreshHud();
                            Player.notifyHit(activeUnit, false);
                            Messages.show((short) 82);
                            stepPhase = 43;
                        }
                    } else if (attackWeapon == 30) {
                        if (Player.activeEffects[2] > 0) {
                            Messages.show((short) 84);
                        } else {
                            stepPhase = 44;
                            // Weapon 30 spawns items and, when tryApply(11, 5, 10) succeeds, adds
                            // 10 to World.bonusCounter and heals the attacker by twice the total
                            // damage.
                            Level.spawnItems(0, 2, 61440);
                            if (Player.tryApply(11, 5, 10)) {
                                stepPhase = 45;
                                World.bonusCounter += 10;
                                Player.refreshHud();
                                activeUnit.state.stats.setHp(
                                        activeUnit.state.stats.hp
                                                + accumulatedDamage * 2);
                                Messages.show((short) 85);
                            }
                            stepPhase = 46;
                        }
                    } else if (accumulatedDamage <= 0) {
                        // Other weapons that land with no damage show message 88.
                        Messages.show((short) 88);
                    }
                } else {
                    stepPhase = 47;
                    Messages.damageShown = 0;
                    // Message 73 is shown when App.nextRandom() is below (skillLevel - 1) * 25,
                    // which is 0 at skill 1 and 50 at skill 3; otherwise message 75 names the
                    // attacker.
                    int missChance = (Player.skillLevel - 1) * 25;
                    if (App.nextRandom() < missChance) {
                        Messages.show((short) 73);
                    } else {
                        stepPhase = 48;
                        Display.clearArguments();
                        Display.textBuffer.setLength(0);
                        Display.appendText(activeUnit.nameId, Display.textBuffer);
                        Display.addArgument(Display.textBuffer);
                        Messages.show((short) 75);
                        stepPhase = 49;
                    }
                }
            } else {
                removeTarget = true;
            }
            stepPhase = 50;
            // Every enemy step waits 10 times column 9, with no halving for effect 3.
            nextTickTime = App.time + 10 * weaponStats[weaponRow + 9];
            pendingAction = -1;
            // More steps queue another action 0; the last step queues cleanup.
            if (remainingSteps > 0)
                queuedAction = 0;
            else
                queuedAction = 1;
            actionDeadline = nextTickTime;
            Display.repaintNow();
            return 1;
        }
        if (pendingAction == 1) {
            stepPhase = 51;
            // Vibrates only if a damage figure was shown during the exchange.
            if (Messages.damageShown > 0)
                Game.vibrate(0, 0, 150);
            int slot = activeUnit.index();
            // Resets the slot's sprite-variant bits to 0 now that the attack is over.
            World.slotFlags[slot] = World.slotFlags[slot] & ~0xf00 | 0;
            stepPhase = 52;
            if (removeTarget) {
                stepPhase = 53;
                targetUnit.remove(false);
            }
            stepPhase = 54;
            Game.pendingHits = 0;
            Messages.hitDirection = 0;
            Messages.hitDirectionUntil = 0;
            // The attacker's state gets flag 0x400 once its attack has finished.
            currentCell.flags |= 0x400;
            Level.refresh(64);
            Display.repaintNow();
            stepPhase = 55;
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Fills particle i from one App.random() value: the low 2 bits pick one of four particleSeeds
     * entries, bit 8 picks 5 or 6, bits 16 to 22 give x in 0 to 127, and startY sets y.
     */
    private static final void reseedParticle(int i, short startY) {
        int seed = App.random();
        particleData[i + 0] = particleSeeds[seed & 3];
        int bits = seed >> 8;
        particleData[i + 5] = (short) (5 + bits % 2);
        particleData[i + 10] = (short) (bits >> 8 & 0x7f);
        particleData[i + 15] = startY;
    }

    public static final void initParticles() {
        // Initial heights are spread over the view height.
        for (int i = 0; i < 5; i++)
            reseedParticle(i, (short) (App.random() % World.viewHeight));
    }

    /**
     * Draws the player's held weapon sprite, ammo overlays and falling particles, horizontally
     * centred in the viewport. The sprite id is 1 + weapon; offsets come from spriteOffsets with
     * four bytes per weapon, bytes 0 and 1 for the normal pose and 2 and 3 for the alternate one,
     * each with 64 taken off y. Nothing is drawn in display state 12, when the weapon is hidden or
     * with no weapon.
     */
    public static final void drawWeapon(int offsetX, int offsetY) {
        int frame = 0;
        int drawFlags = 0;
        int weapon;
        int spriteBase = (weapon = Player.stats.weapon) * 4;
        int centerX = Display.viewport[2] / 2;
        // Scale is World.scale times 2 as an 8.8 fixed-point factor: a World.scale of 128 gives
        // 256, drawing offsets at 1:1.
        int scale = (World.scale << 16) / 32768;
        if (Display.state == 12 || Player.weaponVisible == 0 || weapon == -1)
            return;
        if (offsetY < 0)
            offsetY = offsetY % 2 != 1 ? 2 : 0;
        frameTimer = App.timeMillis();
        // Flag 256 is passed while a unit's exchange has a non-zero damage or rate total and is
        // not in cleanup.
        if (activeUnit != null && accumulatedDamage + accumulatedRate > 0 && pendingAction != 1)
            drawFlags = 256;
        int spriteX;
        int spriteY;
        // Poses in priority: effect 8 (alternate pose, flag 0x20 and nextTickTime cleared), the
        // player's own attack waiting for cleanup (frame 1), weapon 4 while crouching (frame 2),
        // else the normal pose in frame 0.
        if (Player.activeEffects[8] != 0) {
            drawFlags |= 0x20;
            spriteX = spriteOffsets[spriteBase + 2];
            spriteY = spriteOffsets[spriteBase + 3] - 64;
            nextTickTime = 0;
        } else if (Display.state == 4 && activeUnit == null && queuedAction == 1) {
            spriteX = spriteOffsets[spriteBase + 2];
            spriteY = spriteOffsets[spriteBase + 3] - 64;
            frame = 1;
        } else if (Player.stats.weapon == 4 && Player.crouching) {
            spriteX = spriteOffsets[spriteBase + 2];
            spriteY = spriteOffsets[spriteBase + 3] - 64;
            frame = 2;
        } else {
            spriteX = spriteOffsets[spriteBase + 0];
            spriteY = spriteOffsets[spriteBase + 1] - 64;
        }
        boolean mirrored = false;
        // Weapon 1 mirrors by Player.alternateHand, which applyAttackResult flips after each unit
        // hit. Weapons 2 and 3 (mask 0xc) check aim outside state 4: it is blocked by a nearest
        // enemy beyond thresholds[0] that is category 3, or category 2 and either not kind 2 or
        // flagged 0x200000.
        if (Player.stats.weapon == 1)
            mirrored = Player.alternateHand;
        else if ((1 << Player.stats.weapon & 0xc) != 0) {
            if (Display.state != 4) {
                SlotLink enemy = Player.nearestEnemy;
                Player.aimClear = true;
                if (enemy != null && enemy.distanceSq(Game.playerX, Game.playerY) > thresholds[0] && (enemy.type.category == 2
                        && (enemy.type.kind != 2 || 0 != (enemy.flags & 0x200000)) || enemy.type.category == 3))
                    Player.aimClear = false;
            }
            // A blocked aim in frame 1 switches to frame 2 and adds 5 to spriteY.
            if (!Player.aimClear && frame == 1) {
                frame = 2;
                spriteY += 5;
            }
        }
        int mirrorFlags = 0;
        if (mirrored) {
            spriteX = -spriteX;
            mirrorFlags |= 0x20000;
        }
        // Adding 255 before the shift rounds the scaled offset up; screenX is then clamped at 0.
        int screenX = centerX + ((spriteX + offsetX) * scale + 255 >> 8);
        int screenY = 0 - (spriteY + offsetY);
        if (screenX < 0)
            screenX = 0;
        // In frame 0, weapons 5, 6, 8, 9 and 10 (mask 0x760) holding less ammo than column 6 shift
        // by 10, and 5 and 6 switch to frame 1. Weapon 4 draws frame 0 here and frame 1 again
        // below, so both layers appear.
        if (frame == 0) {
            if ((1 << weapon & 0x760) != 0
                    && Player.ammo[weaponStats[weapon * 10 + 5]] < weaponStats[weapon * 10 + 6]) {
                screenY -= 10;
                if ((1 << weapon & 0x60) != 0)
                    frame = 1;
            } else if (weapon == 4) {
                World.drawSprite(1 + weapon, frame, screenX, screenY, 0, drawFlags, mirrorFlags, 0);
                frame = 1;
            }
        }
        World.drawSprite(1 + weapon, frame, screenX, screenY, 0, drawFlags, mirrorFlags, 0);
        // viewScale is the viewport width times 2 in 8.8, used for the overlay x offsets of 24 or
        // 18.
        int viewScale = (Display.viewport[2] << 16) / 32768;
        // Overlays appear only in frame 0 with ammo left: sprite 130 for weapons 5 and 6, and
        // sprites 14, 15 and 16 for weapons 10, 9 and 8.
        if (frame == 0 && Player.ammo[weaponStats[weapon * 10 + 5]] > 0)
            if (weapon == 5 || weapon == 6) {
                screenY += 70;
                World.drawSprite(130, 0, screenX + (24 * viewScale >> 8), screenY, 4, drawFlags, mirrorFlags, 64);
            } else if ((1 << weapon & 0x700) != 0) {
                screenY += 20;
                if (weapon == 10)
                    World.drawSprite(14, 0, screenX + (18 * viewScale >> 8), screenY, 3, drawFlags, mirrorFlags, 112);
                else if (weapon == 9)
                    World.drawSprite(15, 0, screenX + (18 * viewScale >> 8), screenY, 3, drawFlags, mirrorFlags, 112);
                else if (weapon == 8)
                    World.drawSprite(16, 0, screenX + (18 * viewScale >> 8), screenY, 3, drawFlags, mirrorFlags, 112);
            }
        // When particles are enabled and effect 11 is not active, each of the five particles is
        // drawn with a jitter of -4 to 3 on its x, falls by 10 * scale >> 8 per frame, and is
        // reseeded at y -96 when drawSprite returns true.
        if (World.particlesEnabled != 0 && Player.activeEffects[11] <= 0) {
            int particle = 5;
            while (--particle >= 0) {
                int jitter = -4 + (App.nextRandom() & 7);
                // (v << 8) * scale >> 16 equals v * scale >> 8, and adding 65280 rounds up. With
                // scale 256, x 80 and jitter 0 the particle sits 16 right of centre.
                int particleX = centerX + ((-64 + particleData[particle + 10] + jitter << 8) * scale + 65280 >> 16);
                short particleY = particleData[particle + 15];
                particleData[particle + 15] += 10 * scale >> 8;
                if (World.drawSprite(237, 0, particleX, particleY + 64, particleData[particle + 5], 0, 0, particleData[particle + 0]))
                    reseedParticle(particle, (short) -96);
            }

        }
        frameTimer = App.timeMillis() - frameTimer;
    }

    public static final int runTurn() {
        if (activeUnit == null)
            return runPlayerTurn();
        else
            return runEnemyTurn();
    }

    /**
     * Returns 1 when the player's current weapon reaches the unit and may affect it, else 0. Range
     * is bucketed from the cursor and must lie between column 2 and column 3, where a maximum
     * above 1 is widened by 2 (3 becomes 5, 1 stays 1). The unit needs flag 0x20000, and a
     * category 10 unit also needs the weapon's bit in hitMasks for its level.
     */
    private static final int canTargetUnit(SlotLink unit) {
        int row = Player.stats.weapon * 10;
        int range = rangeIndex(unit.distanceSq(Game.cursorX, Game.cursorY));
        int maxRange;
        if ((maxRange = weaponStats[row + 3]) > 1)
            maxRange += 2;
        if (range < weaponStats[row + 2] || range > maxRange)
            return 0;
        if ((unit.flags & 0x20000) != 0) {
            if (unit.type.category == 10) {
                if ((hitMasks[unit.type.level] & 1 << Player.stats.weapon) != 0)
                    return 1;
                else
                    return 0;
            } else {
                return 1;
            }
        } else {
            return 0;
        }
    }

    /**
     * The popup methods set ParticleSystem's shared static parameters and then spawn at once;
     * fields a method leaves unset keep the last caller's values. This one spawns 15 particles and
     * keeps the previous shape.
     */
    public static final void showPopup(int range, int color) {
        ParticleSystem.minVx = -85;
        ParticleSystem.maxVx = 85;
        ParticleSystem.minVy = -160;
        ParticleSystem.maxVy = -100;
        ParticleSystem.minX = -16;
        ParticleSystem.maxX = 16;
        ParticleSystem.minY = -9;
        ParticleSystem.maxY = 11;
        ParticleSystem.color = color;
        ParticleSystem.gravity = 1;
        ParticleSystem.minSize = 1;
        ParticleSystem.maxSize = 4;
        ParticleSystem.sharedStart = false;
        ParticleSystem.spawn(15, 0, range);
    }

    public static final void showDefaultPopup(int color, int range, int shape) {
        // Spawns 30 particles with second argument 5 and range fixed at 1, using the given shape.
        ParticleSystem.minVy = -20;
        ParticleSystem.minVx = -20;
        ParticleSystem.maxVx = 20;
        ParticleSystem.maxVy = -10;
        ParticleSystem.minY = -16;
        ParticleSystem.minX = -16;
        ParticleSystem.maxY = 16;
        ParticleSystem.maxX = 16;
        ParticleSystem.color = color;
        ParticleSystem.gravity = 6;
        ParticleSystem.minSize = 1;
        ParticleSystem.maxSize = 4;
        ParticleSystem.sharedStart = false;
        ParticleSystem.shape = (byte) shape;
        ParticleSystem.spawn(30, 5, 1);
    }

    public static final void showDamagePopup(int range) {
        // Spawns 25 particles in shape 3 with a fixed color; the second argument is 10 at range 1
        // and 0 elsewhere.
        ParticleSystem.minVx = -95;
        ParticleSystem.maxVx = 95;
        ParticleSystem.minVy = -180;
        ParticleSystem.maxVy = -75;
        ParticleSystem.minX = -8;
        ParticleSystem.maxX = 8;
        ParticleSystem.minY = 6;
        ParticleSystem.maxY = ParticleSystem.minY + 8;
        ParticleSystem.color = -8102599;
        ParticleSystem.gravity = 12;
        ParticleSystem.minSize = 1;
        ParticleSystem.maxSize = 4;
        ParticleSystem.sharedStart = false;
        ParticleSystem.shape = 3;
        ParticleSystem.spawn(25, range != 1 ? 0 : 10, range);
    }

    private static final int hitParticleCount(int range) {
        // Particle count from the damage's share of max hp in 8.8: damage * 256 / maxHp, then
        // times 48. Example: 25 of 100 gives 64, then 3072, which rounds to 12 particles.
        int scaled = ((damage << 16) / (targetCell.stats.maxHp << 8)) * 12288 >> 8;
        if (damage == 0)
            return 0;
        // A projected kill doubles the count. A kill meeting the long test (state flag 4 clear and
        // any of state bit 2, state flag 2, kind 2, or a critical on a kind other than 9 or 4
        // lacking flag 0x80000 and unshielded) sets splashMode at range 1 or less for kinds other
        // than 8, else triples the count (24 becomes 72); it also marks the unit 0x410000 and its
        // slot 0x10000 and counts records[5].
        if (hpAfterHit <= 0) {
            scaled = scaled * 512 >> 8;
            if ((targetUnit.state.flags & 4) == 0
                    && (0 != (targetCell.stateFlags & 2)
                            || 0 != (targetUnit.state.flags & 2)
                            || targetKind == 2
                            || critical
                            && targetKind != 9
                            && targetKind != 4
                            && (targetUnit.flags & 0x80000) == 0
                            && !targetUnit.isShielded())) {
                if (targetKind != 8 && range <= 1)
                    splashMode = true;
                else {
                    splashMode = false;
                    scaled *= 3;
                }
                targetUnit.flags |= 0x410000;
                Player.records[5]++;
                int slot = targetUnit.index();
                World.slotFlags[slot] |= 0x10000;
            }
        }
        int rounded;
        // Adding 128 rounds to the nearest whole particle, and the floor of 256 keeps at least 1
        // for any non-zero damage.
        if ((rounded = scaled + 128) < 256)
            rounded = 256;
        return rounded >> 8;
    }

    public static final void showHitPopup(int range, int color, int count) {
        spawnHitParticles(range, color, count, 0);
    }

    private static final void spawnHitParticles(int range, int color, int count, int offsetY) {
        // A count of -1 takes the count from hitParticleCount, so its side effects (splashMode,
        // kill marks, records) happen here; offsetY shifts the vertical spawn band.
        if (count == -1)
            count = hitParticleCount(range);
        ParticleSystem.minVx = -150;
        ParticleSystem.maxVx = 100;
        if (splashMode) {
            ParticleSystem.minVy = -175;
            ParticleSystem.maxVy = -75;
        } else {
            ParticleSystem.minVy = -160;
            ParticleSystem.maxVy = -60;
        }
        ParticleSystem.minX = -12;
        ParticleSystem.maxX = 12;
        ParticleSystem.minY = -14 + offsetY;
        ParticleSystem.maxY = 16 + offsetY;
        ParticleSystem.color = color;
        ParticleSystem.gravity = 10;
        ParticleSystem.minSize = 1;
        ParticleSystem.maxSize = 4;
        ParticleSystem.sharedStart = false;
        // Splash uses spread 5, or 3 for a target with state bit 2, which also uses shape 2; kinds
        // 2, 3 and 15 use shape 3 and others 0. With no target or cell the shape stays as last
        // set.
        int spread = splashMode ? 5 : 0;
        if (targetUnit != null && targetCell != null) {
            if (0 != (targetCell.stateFlags & 2)) {
                ParticleSystem.shape = 2;
                if (spread > 0)
                    spread = 3;
            } else if (targetUnit.type.kind == 2 || targetUnit.type.kind == 3
                    || targetUnit.type.kind == 15)
                ParticleSystem.shape = 3;
            else
                ParticleSystem.shape = 0;
        }
        ParticleSystem.spawn(count, spread, range);
    }

    public static final void showLargePopup(int color, int range) {
        // Spawns 45 particles with no gravity and sets no velocity or shape, so those keep
        // whatever the previous popup set.
        ParticleSystem.minX = -44;
        ParticleSystem.maxX = 44;
        ParticleSystem.minY = -44;
        ParticleSystem.maxY = 44;
        ParticleSystem.color = color;
        ParticleSystem.gravity = 0;
        ParticleSystem.minSize = 1;
        ParticleSystem.maxSize = 4;
        ParticleSystem.sharedStart = false;
        ParticleSystem.spawn(45, 0, range);
    }

    private static final void showWidePopup(int range, int color, int count) {
        // Spawns count particles with velocities up to 300 in every direction; applyAttackResult
        // uses it for the burst when a kind 13 or 14 target turns a hit back.
        ParticleSystem.minVx = -300;
        ParticleSystem.maxVx = 300;
        ParticleSystem.minVy = -300;
        ParticleSystem.maxVy = 300;
        ParticleSystem.minX = -8;
        ParticleSystem.maxX = 8;
        ParticleSystem.minY = -8;
        ParticleSystem.maxY = 8;
        ParticleSystem.color = color;
        ParticleSystem.gravity = 1;
        ParticleSystem.minSize = 1;
        ParticleSystem.maxSize = 4;
        ParticleSystem.sharedStart = false;
        ParticleSystem.spawn(count, 0, range);
    }

    /**
     * Applies a resolved player hit. It activates an inactive unit target, spawns the weapon's
     * impact effect at targetX and targetY, and on a miss clears the unit's 0xe000 state flags and
     * returns. On a hit it dispatches by target category: units take damage, status changes,
     * pushes and weapon 6 splash, or heal on a negative total; category 10 transforms its slot
     * data, 8 is collected with an award, and 9 bursts into particles. It ends by switching hands
     * for weapon 1.
     */
    private static final void applyAttackResult() {
        int spriteId = 0;
        if (targetUnit.state != null && targetUnit.type.category == 2
                && (targetUnit.flags & 0x40000) == 0)
            Level.activate(targetUnit, true, false);
        int size = 64;
        int height = 48;
        int frames = 5;
        // Weapon 0 uses sprite 243 at size 32; 8, 10 and 9 use sprites 16, 14 and 15 at size 48
        // with 3 frames and height 56; 5 and 6 use sprite 16 at size 40. Other weapons spawn no
        // effect.
        if (attackWeapon == 0) {
            spriteId = 243;
            size = 32;
        } else if (attackWeapon == 8) {
            spriteId = 16;
            size = 48;
            frames = 3;
            height += 8;
        } else if (attackWeapon == 10) {
            spriteId = 14;
            size = 48;
            frames = 3;
            height += 8;
        } else if (attackWeapon == 9) {
            spriteId = 15;
            size = 48;
            frames = 3;
            height += 8;
        } else if (attackWeapon == 5 || attackWeapon == 6) {
            spriteId = 16;
            size = 40;
        }
        if (spriteId != 0) {
            Effect effect = Level.spawnEffect(spriteId, targetX, targetY, height);
            effect.flags |= 8;
            World.data[World.sizeOffset + effect.index] = (short) size;
            World.data[World.frameOffset + effect.index] = (short) frames;
        }
        if (resultKind == 0) {
            if (null != targetUnit && targetCategory == 2)
                targetUnit.state.flags &= ~0xe000;
            return;
        }
        // Kinds 13 and 14 holding state flag 1 turn damage from any weapon but 0 back on the
        // player: weapons 8 and 9 try effects 10 and 9 unless effect 2 blocks them, 10 tries
        // effect 8, and others show message 90.
        if (targetCategory == 2) {
            if (accumulatedDamage > 0
                    && (targetKind == 14 || targetKind == 13) && attackWeapon != 0
                    && (targetUnit.state.flags & 1) != 0) {
                // Zeroing the total skips the damage block below and later sends runPlayerTurn to
                // its no-damage messages.
                accumulatedDamage = 0;
                boolean hasEffect = true;
                boolean applied = false;
                switch (attackWeapon) {
                case 8:
                    if (Player.activeEffects[2] > 0) {
                        Messages.show((short) 89);
                    } else {
                        applied = Player.tryApply(10, -6, 3);
                    }
                    break;

                case 9:
                    if (Player.activeEffects[2] > 0) {
                        Messages.show((short) 83);
                    } else {
                        applied = Player.tryApply(9, -6, 5);
                    }
                    break;

                case 10:
                    applied = Player.tryApply(8, 0, 3);
                    break;

                default:
                    hasEffect = false;
                    Messages.showFor((short) 90, 3);
                    break;
                }
                if (hasEffect) {
                    Messages.showFor((short) 91, 3);
                    if (applied)
                        Player.refreshHud();
                }
                showWidePopup(targetRange, -16736273, 32);
            }
            if (accumulatedDamage > 0) {
                applyWeaponEffects();
                // && binds first: weapons 8 and 10 deal no damage except to a kind 12 target with
                // state flag 0x40.
                if (attackWeapon != 10 && attackWeapon != 8 || targetKind == 12 && (targetUnit.state.flags & 0x40) != 0) {
                    targetUnit.applyDamage(accumulatedDamage);
                    // Display state 17 suppresses the hit burst.
                    if (Display.state != 17)
                        showHitPopup(targetRange, messageColor, -1);
                } else {
                    // The target still receives an applyDamage call with 0, and the zeroed total
                    // reaches runPlayerTurn.
                    targetUnit.applyDamage(0);
                    accumulatedDamage = 0;
                }
                if (targetCell.stats.hp > 0) {
                    int push = 0;
                    // Knockback gives a push of 2. Otherwise class 7, when App.nextRandom() is
                    // below 32, puts an unshielded target without state bit 2 that is not already
                    // in mode 4 into mode 4 for 3 + App.random() % 3 and names it in message 92.
                    if (knockback) {
                        push += 2;
                    } else if (Player.characterClass == 7 && 0 == (targetCell.stateFlags & 2)
                            && targetCell.mode != 4
                            && !targetUnit.isShielded()
                            && App.nextRandom() < 32) {
                        int slot = targetUnit.index();
                        World.slotFlags[slot] &= ~0xf00;
                        targetCell.clearValues();
                        targetCell.mode = 4;
                        targetCell.timer = 3 + App.random() % 3;
                        Display.clearArguments();
                        Display.textBuffer.setLength(0);
                        Display.appendText(targetUnit.nameId,
                                Display.textBuffer);
                        Display.addArgument(Display.textBuffer);
                        Messages.show((short) 92);
                    }
                    // Weapon 6 adds 1, so with its knockback the push is 3; the eight tiles around
                    // the target take splash at a quarter of the rolled payout (16384 of 65536).
                    if (attackWeapon == 6) {
                        int tileX = targetX >> 6;
                        int tileY = targetY >> 6;
                        int centerScale = 65536;
                        push++;
                        if (targetCategory != 2) {
                            tileX = targetX + (Game.facingX >> 2) >> 6;
                            tileY = targetY + (Game.facingY >> 2) >> 6;
                            splashDamageAt(tileX, tileY, centerScale, targetX, targetY, 1);
                        }
                        splashDamageAt(tileX - 1, tileY, 16384, targetX, targetY, 1);
                        splashDamageAt(tileX + 1, tileY, 16384, targetX, targetY, 1);
                        splashDamageAt(tileX, tileY - 1, 16384, targetX, targetY, 1);
                        splashDamageAt(tileX, tileY + 1, 16384, targetX, targetY, 1);
                        splashDamageAt(tileX - 1, tileY + 1, 16384, targetX, targetY, 1);
                        splashDamageAt(tileX + 1, tileY + 1, 16384, targetX, targetY, 1);
                        splashDamageAt(tileX + 1, tileY - 1, 16384, targetX, targetY, 1);
                        splashDamageAt(tileX - 1, tileY - 1, 16384, targetX, targetY, 1);
                    }
                    // Targets with state bit 2 are never pushed.
                    if (0 != (targetCell.stateFlags & 2))
                        push = 0;
                    if (push > 0 && targetUnit != null) {
                        // The push runs between Player.beginPush and Player.endPush, away from the
                        // player's position.
                        Player.beginPush();
                        targetUnit.pushFrom(Game.playerX,
                                Game.playerY, push);
                        Player.endPush();
                    }
                }
            } else if (accumulatedDamage < 0) {
                // Healing is capped at max hp. Example: hp 80, max 100, total -30: 110 exceeds
                // 100, so the total becomes -20 and hp ends at 100; the 0xe000 flags are then
                // cleared.
                if (targetCell.stats.hp - accumulatedDamage > targetCell.stats.maxHp)
                    accumulatedDamage = -(targetCell.stats.maxHp - targetCell.stats.hp);
                targetCell.stats.setHp(targetCell.stats.hp
                        - accumulatedDamage);
                targetCell.flags &= ~0xe000;
            }
        } else if (targetCategory == 10) {
            // Flag 0x2000000 chooses whether the unit transforms its slot flags or its slot
            // extras.
            int slot = targetUnit.index();
            if ((targetUnit.flags & 0x2000000) == 0)
                World.slotFlags[slot] = targetUnit.transformFlags(World.slotFlags[slot]);
            else
                World.slotExtras[slot] = targetUnit
                        .transformExtra(World.slotExtras[slot]);
        } else if (targetCategory == 8) {
            showPopup(targetRange, -3355648);
            Level.collect(targetUnit);
            Messages.show((short) 93);
            Player.award(2);
        } else if (targetCategory == 9) {
            // Category 9 targets burst with the spawn band shifted by 16: 15 particles in splash
            // mode, or 30 without splash for kinds 8 and 16; the slot gets flag 0x10000.
            int count = 15;
            int slot = targetUnit.index();
            World.slotFlags[slot] |= 0x10000;
            splashMode = true;
            messageColor = unitColor(targetUnit);
            if (targetUnit.type.kind == 8 || targetUnit.type.kind == 16) {
                splashMode = false;
                count = 30;
            }
            spawnHitParticles(targetRange, messageColor, count, 16);
        }
        if (Player.stats.weapon == 1 && targetCategory == 2)
            Player.alternateHand = !Player.alternateHand;
    }

    private static final void splashDamageAt(int tileX, int tileY, int scale, int fromX, int fromY, int push) {
        // Deals a weapon 6 splash share at one tile after setting effectFlags to 8. If the player
        // stands there, the player rolls against its own stats at distance 0 and takes the scaled
        // payout plus the step's energy cost. Otherwise a unit there with flag 0x20000 and not
        // category 9 is handled: with state it is activated, rolled against, damaged, pushed from
        // fromX and fromY and announced, then removed if its hp reaches 0 or below; without state,
        // category 10 and 8 stay and any other is removed.
        effectFlags = 8;
        if (Game.playerX >> 6 == tileX && Game.playerY >> 6 == tileY) {
            Unit.resolveAttack(Player.stats, Player.stats, true, 0, -1);
            // scale is 16.16 fixed point: 16384 takes a quarter, so a payout of 20 becomes 5.
            pendingPayout = pendingPayout * scale >> 16;
            Player.notifyHit(null, false);
            if (pendingPayout > 0) {
                Player.takeDamage(
                        pendingPayout,
                        null);
                Player.adjustEnergy(-tickIncrement);
            }
        } else {
            SlotLink unit;
            if ((unit = Level.unitAt(tileX << 6, tileY << 6, 30397)) != null && unit.type.category != 9 && (unit.flags & 0x20000) != 0)
                if (unit.state != null) {
                    unit.flags |= 0x200000;
                    if ((unit.flags & 0x40000) == 0)
                        Level.activate(unit, true, false);
                    Unit.resolveAttack(Player.stats, unit.state.stats, false, Player.distanceSq(unit), unit.type.kind);
                    pendingPayout = pendingPayout * scale >> 16;
                    if (pendingPayout > 0) {
                        // A damaged unit has its 0x1808 state bits cleared and then only bit 8 of
                        // that set restored.
                        unit.state.stateFlags &= ~0x1808;
                        unit.state.stateFlags |= 8;
                        unit.applyDamage(pendingPayout);
                        unit.pushFrom(fromX, fromY, push);
                        Display.textBuffer.setLength(0);
                        Display.appendText(unit.nameId, Display.textBuffer);
                        Display.clearArguments();
                        Display.addArgument(Display.textBuffer);
                        Display.addArgument(pendingPayout);
                        if (unit.state.stats.hp <= 0) {
                            Messages.show((short) 94);
                            unit.remove(true);
                        } else {
                            Messages.show((short) 95);
                        }
                    }
                } else if (unit.type.category != 8)
                    if (unit.type.category == 10)
                        return;
                    else
                        unit.remove(true);
        }
    }

    public static final StringBuffer describeUnitStats(int weapon) {
        // Builds the text for the weapon whose row the argument selects: base damage (column 0),
        // accuracy as a percentage, range as one value or min to max (columns 2 and 3), then an
        // extra line for weapons 7, 3, 0, 10, 9 and 8. Text goes into the shared messageBuffer.
        int offset = weapon * 10;
        messageBuffer.setLength(0);
        Display.clearArguments();
        Display.addArgument(weaponStats[offset + 0]);
        Display.loadText((short) 0, (short) 96, messageBuffer);
        Display.clearArguments();
        // accuracy is out of 256, so * 100 >> 8 gives a percentage: 255 becomes 99.
        Display.addArgument(accuracy(weapon) * 100 >> 8);
        Display.loadText((short) 0, (short) 97, messageBuffer);
        Display.clearArguments();
        Display.addArgument(weaponStats[offset + 2]);
        if (weaponStats[offset + 2] != weaponStats[offset + 3]) {
            Display.addArgument(weaponStats[offset + 3]);
            Display.loadText((short) 0, (short) 98, messageBuffer);
        } else {
            Display.loadText((short) 0, (short) 99, messageBuffer);
        }
        if (weapon == 7)
            Display.loadText((short) 0, (short) 100, messageBuffer);
        else if (weapon == 3)
            Display.loadText((short) 0, (short) 101, messageBuffer);
        else if (weapon == 0)
            Display.loadText((short) 0, (short) 102, messageBuffer);
        else if (weapon == 10)
            Display.loadText((short) 0, (short) 103, messageBuffer);
        else if (weapon == 9)
            Display.loadText((short) 0, (short) 104, messageBuffer);
        else if (weapon == 8)
            Display.loadText((short) 0, (short) 105, messageBuffer);
        return messageBuffer;
    }

    public static final StringBuffer describeBonus(int characterClass) {
        messageBuffer.setLength(0);
        // -1 skips the two class values and leaves only text 108.
        if (characterClass != -1) {
            Display.clearArguments();
            Display.addArgument(Player.bonusValue(characterClass, 0));
            Display.loadText((short) 0, (short) 106, messageBuffer);
            Display.clearArguments();
            Display.addArgument(Player.bonusValue(characterClass, 1));
            Display.loadText((short) 0, (short) 107, messageBuffer);
        }
        Display.loadText((short) 0, (short) 108, messageBuffer);
        return messageBuffer;
    }

    public static final int rangeIndex(int distanceSq) {
        // Returns the first bucket whose edge exceeds the squared distance, or 15 past
        // thresholds[14]. Example: 10000 is not below 4096 but is below 16384, giving 1.
        for (int j = 0; j < thresholds.length - 1; j++)
            if (distanceSq < thresholds[j])
                return j;

        return thresholds.length - 1;
    }

    public static final void endBattle() {
        // Clears both units and sets pendingAction to 1; with activeUnit null, runTurn next
        // dispatches to runPlayerTurn.
        pendingAction = 1;
        activeUnit = null;
        targetUnit = null;
    }

    private static final void finishMove() {
        // Runs after a unit's last step and acts only when the player was the target. It refreshes
        // the hit-direction indicator and hint deadline, then, if any step hit for damage,
        // notifies the player, lifts the attacker off the grid, pushes Level.units[1] for weapons
        // 22, 32 and 33, and puts the attacker back at its tile. Without a damaging hit it sets
        // damageShown to -1.
        if (targetUnit != null)
            return;
        int slot = activeUnit.index();
        Messages.hitDirection = Player.directionTo(Game.playerX, Game.playerY, Game.playerAngle, World.data[World.posXOffset + slot],
                World.data[World.posYOffset + slot]);
        Messages.hitDirectionUntil = App.time + 500;
        if (Messages.hitDirection != 0)
            Game.hintDeadline = Messages.hitDirectionUntil + 1;
        if (attackResolved && accumulatedDamage > 0) {
            Player.notifyHit(activeUnit, true);
            // If activeUnit is null after notifyHit, the grid work is skipped.
            if (activeUnit == null)
                return;
            SlotLink mover = Level.units[1];
            Level.removeFromGrid(activeUnit);
            // Weapons 22 and 33 push away from the attacker's frame point, with strength 2 when
            // targetRange is 1 and 1 otherwise.
            if (attackWeapon == 22 || attackWeapon == 33) {
                mover.pushFrom(currentCell.frameX, currentCell.frameY,
                        targetRange == 1 ? 2 : 1);
            } else if (attackWeapon == 32) {
                // Weapon 32 pushes from a point one tile beside the cursor: the attacker-to-cursor
                // delta picks the axis and slot flag 0x20000 picks the side. Example: flag set,
                // cursor y 130 and the attacker directly to its right give destY ((130 >> 6) + 1)
                // << 6 = 192.
                int deltaX = Game.cursorX - World.data[World.posXOffset + slot];
                int deltaY = Game.cursorY - World.data[World.posYOffset + slot];
                int destX;
                int destY;
                if ((World.slotFlags[slot] & 0x20000) != 0) {
                    if (deltaX < 0 && deltaY == 0) {
                        destX = Game.cursorX;
                        destY = (Game.cursorY >> 6) + 1 << 6;
                    } else if (deltaX > 0 && deltaY == 0) {
                        destX = Game.cursorX;
                        destY = (Game.cursorY >> 6) - 1 << 6;
                    } else if (deltaX == 0 && deltaY < 0) {
                        destX = (Game.cursorX >> 6) - 1 << 6;
                        destY = Game.cursorY;
                    } else {
                        destX = (Game.cursorX >> 6) + 1 << 6;
                        destY = Game.cursorY;
                    }
                } else if (deltaX < 0 && deltaY == 0) {
                    // With the flag clear each case mirrors the flag-set one, swapping +1 and -1.
                    destX = Game.cursorX;
                    destY = (Game.cursorY >> 6) - 1 << 6;
                } else if (deltaX > 0 && deltaY == 0) {
                    destX = Game.cursorX;
                    destY = (Game.cursorY >> 6) + 1 << 6;
                } else if (deltaX == 0 && deltaY < 0) {
                    destX = (Game.cursorX >> 6) + 1 << 6;
                    destY = Game.cursorY;
                } else {
                    destX = (Game.cursorX >> 6) - 1 << 6;
                    destY = Game.cursorY;
                }
                mover.pushFrom(destX, destY, 1);
            }
            // tileIndex is row-major, so % WIDTH and / WIDTH recover column and row.
            Level.placeOnGrid(activeUnit, activeUnit.tileIndex % Level.WIDTH,
                    activeUnit.tileIndex / Level.WIDTH);
        } else {
            Messages.damageShown = -1;
        }
    }

    public static final int getWeapon(Entity type, int index) {
        // typeWeapons holds nine entries per kind and three per level: kind 2, level 1, index 1
        // reads entry 1 + 18 + 3 = 22.
        return typeWeapons[index + type.kind * 9 + type.level * 3];
    }

    public static final void loadMeleeStats(int characterClass) {
        // Row 0 of weaponStats is the same array as App.weaponStats, so rewriting it per class
        // makes weapon 0's row follow the last class loaded everywhere.
        int row = characterClass * 10;
        // Copies the class's row of meleeStats into row 0 of weaponStats.
        for (int k = 0; k < 10; k++)
            weaponStats[0 + k] = meleeStats[row + k];

    }
}
