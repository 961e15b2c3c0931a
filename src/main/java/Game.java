import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The running game: the player's place and facing, the inventory, the turn order of play
 * (state 3) and attack sequences (state 4), and the saved game. level is the level's number
 * (Level.DEPTH) while a game runs, 0 when none does.
 */
public final class Game {
    private static final String SAVE_STORE = "game";
    public static int level;
    public static int playerX;
    public static int playerY;
    /** 0 north, 1 east, 2 south, 3 west. */
    public static int playerAngle;
    public static int facingX;
    public static int facingY;
    /** Where the player stands, from which attacks are made. */
    public static int cursorX;
    public static int cursorY;
    public static int hintDeadline;
    public static int pendingHits;
    public static int[] flags = new int[16];
    public static int threatCount;
    /** The player's hits in a row; while it runs, enemy hits meet the terrain's defence. */
    public static int combo;
    public static int unlockedMask;
    public static int upgradeMask;
    public static boolean bonusUnlocked;
    public static int rank;
    /** The player's money. */
    public static int gold;
    private static final SlotLink[] attackers = new SlotLink[World.SLOTS];
    private static int attackerCount;
    private static int nextAttacker;

    /** Begins a new game of the chosen class on the level. */
    public static final void reset() {
        level = Level.DEPTH;
        threatCount = 0;
        gold = 0;
        unlockedMask = 0x63;
        BattleController.loadMeleeStats(Player.characterClass);
        Player.stats = new Unit(100 + Player.bonusValue(Player.characterClass, 0), 12,
                20 + Player.bonusValue(Player.characterClass, 1), 14);
        Player.skillLevel = rank + 1;
        Player.energy = getMaxEnergy();
        for (int i = 0; i < Player.ammo.length; i++) {
            Player.ammo[i] = 0;
        }
        Player.ammo[1] = 20;
        Player.ammo[2] = 4;
        Level.load();
        start();
    }

    /** Play begins, with no effect, record or tip left from a game before. */
    private static void start() {
        combo = 0;
        for (int i = 0; i < Player.activeEffects.length; i++) {
            Player.activeEffects[i] = 0;
        }
        for (int i = 0; i < Player.records.length; i++) {
            Player.records[i] = 0;
        }
        Player.tipShown = false;
        attackerCount = nextAttacker = 0;
        turn(playerAngle);
        BattleController.endBattle();
        ParticleSystem.clearAll();
        BattleController.initParticles();
        Player.refreshHud();
        Display.specialState = 3;
    }

    public static final int getEnergy() {
        return Player.energy;
    }

    public static final int getMaxEnergy() {
        return Player.stats.skill * 5;
    }

    /** The material of the player's tile. */
    public static final int getMode() {
        return Level.tiles[(playerY >> 6) * Level.WIDTH + (playerX >> 6)] >> 12 & 3;
    }

    public static final int getTerrainBonus(int mode, int extra) {
        return extra + 2 + mode;
    }

    /** The tile ahead of the cursor, masked. */
    public static final int pickTileFlags(int mask) {
        return Level.tiles[(cursorY + facingY >> 6) * Level.WIDTH + (cursorX + facingX >> 6)] & mask;
    }

    /** Vibrates for the duration, or for the short one when the duration is 0. */
    public static final void vibrate(int duration, int strength, int shortDuration) {
        javax.microedition.lcdui.Display.getDisplay(App.instance).vibrate(duration != 0 ? duration : shortDuration);
    }

    /** Kind 0 ammo of a type, 3 turns of an effect, 4 money. */
    public static final void addItem(int kind, int index, int count, boolean notify) {
        if (kind == 0) {
            Player.ammo[index] = (byte) TextRecordUtil.clamp(Player.ammo[index] + count, 0, Player.MAX_AMMO);
        } else if (kind == 3) {
            Player.activeEffects[index] += count;
        } else if (kind == 4) {
            gold += count;
        }
        if (notify) {
            Display.itemNotice = App.time + 1000;
        }
        Player.refreshHud();
    }

    private static void turn(int angle) {
        playerAngle = angle & 3;
        facingX = TextRecordUtil.facingStep(playerAngle * 2);
        facingY = TextRecordUtil.facingStep(playerAngle * 2 + 1);
    }

    /** The first target on the facing line, up to ten tiles ahead, or null. */
    public static final SlotLink findTarget() {
        SlotLink unit = firstOnLine(playerX, playerY, facingX, facingY);
        return unit != null && (unit.flags & 0x20000) != 0 ? unit : null;
    }

    /** The unit on the first tile that is not free along a line, up to ten tiles on; null at a wall. */
    private static SlotLink firstOnLine(int x, int y, int stepX, int stepY) {
        for (int i = 0; i < 10; i++) {
            x += stepX;
            y += stepY;
            if (!Level.isFree(x >> 6, y >> 6)) {
                return Level.unitAt(x, y, -1);
            }
        }
        return null;
    }

    /** Keys of play: step, turn, attack, the in-game menu and the codes. */
    public static final void keyPressed(int keyCode, int action) {
        if (Player.stats.hp == 0) {
            return;
        }
        if (keyCode >= '0' && keyCode <= '9') {
            MenuScreen.handleCheatCode(keyCode - '0');
        } else if (action == 1 || action == 2) {
            int step = action == 1 ? 1 : -1;
            int tileX = (playerX + step * facingX) >> 6;
            int tileY = (playerY + step * facingY) >> 6;
            if (Level.isFree(tileX, tileY)) {
                Level.removeFromGrid(Level.units[1]);
                Level.placeOnGrid(Level.units[1], tileX, tileY);
                endAction();
            }
        } else if (action == 3 || action == 4) {
            turn(playerAngle + (action == 3 ? -1 : 1));
            endAction();
        } else if (action == 6) {
            attack();
        } else if (action == 5 || action == 7) {
            Display.specialState = Display.state;
            MenuScreen.setScreen(500);
        }
    }

    /** Fire: spends a shot of the held weapon's ammo and attacks the target ahead. */
    private static void attack() {
        SlotLink target = findTarget();
        if (target == null) {
            Messages.show((short) 118);
            return;
        }
        int row = Player.stats.weapon * 10;
        int ammoType = BattleController.weaponStats[row + 5];
        if (ammoType != 0) {
            if (Player.ammo[ammoType] < BattleController.weaponStats[row + 6]) {
                Messages.show((short) 68);
                return;
            }
            Player.ammo[ammoType] -= BattleController.weaponStats[row + 6];
        }
        Level.selectedUnit = target;
        int slot = target.index();
        BattleController.beginAttack(null, target, World.data[World.posXOffset + slot], World.data[World.posYOffset + slot]);
    }

    /**
     * After each player action: a turn of the effects, stunned and shielded enemies count down,
     * and the awake enemies whose weapon reaches the player along a clear line attack one after
     * another.
     */
    private static void endAction() {
        Player.tickEffects();
        attackerCount = nextAttacker = 0;
        SlotLink unit = Level.firstUnit;
        if (unit != null) {
            do {
                SpriteSlot state = unit.state;
                if (state.mode == 4 && --state.timer <= 0) {
                    state.mode = 0;
                } else if ((state.flags & 1) != 0 && state.counter > 0 && --state.counter == 0) {
                    state.flags &= ~1;
                }
                if (unit.type.category == 2 && (unit.flags & 0x40000) != 0 && state.mode != 4) {
                    attackers[attackerCount++] = unit;
                }
            } while ((unit = unit.state.primary) != Level.firstUnit && unit != null);
        }
        nextAttack();
    }

    private static void nextAttack() {
        while (nextAttacker < attackerCount) {
            SlotLink enemy = attackers[nextAttacker++];
            int alternate = BattleController.getWeapon(enemy.type, 1);
            enemy.state.stats.weapon = BattleController.getWeapon(enemy.type, alternate != 0 && enemy.state.subtype == 1 ? 1 : 0);
            int row = enemy.state.stats.weapon * 10;
            int band = BattleController.rangeIndex(Player.distanceSq(enemy));
            int tileX = enemy.tileIndex % Level.WIDTH;
            int tileY = enemy.tileIndex / Level.WIDTH;
            int dx = (playerX >> 6) - tileX;
            int dy = (playerY >> 6) - tileY;
            // Only along its row or column, with nothing between it and the player.
            boolean inLine = (dx == 0 || dy == 0) && firstOnLine(tileX * 64 + 32, tileY * 64 + 32,
                    dx > 0 ? 64 : dx < 0 ? -64 : 0, dy > 0 ? 64 : dy < 0 ? -64 : 0) == Level.units[1];
            if (Level.units[enemy.index()] == enemy && enemy.state.stats.hp > 0 && inLine
                    && band >= BattleController.weaponStats[row + 2] && band <= BattleController.weaponStats[row + 3]) {
                if (alternate != 0) {
                    enemy.state.subtype ^= 1;
                }
                int slot = enemy.index();
                BattleController.beginAttack(enemy, null, World.data[World.posXOffset + slot], World.data[World.posYOffset + slot]);
                return;
            }
        }
        BattleController.endBattle();
        Display.setState(3);
    }

    /** One frame of play: moves, the attack sequence, and the end of a game lost. */
    public static final void tick() {
        Level.refresh(16);
        if (Display.state == 4 && BattleController.runTurn() == 0) {
            if (Player.stats.hp == 0) {
                BattleController.endBattle();
                Display.setState(3);
            } else if (BattleController.activeUnit == null) {
                combo = (BattleController.effectFlags & 3) != 0 ? combo + 1 : 0;
                endAction();
            } else {
                nextAttack();
            }
        }
        if (Player.stats.hp == 0 && level != 0 && App.time > Messages.shownUntil) {
            level = 0;
            MenuScreen.setScreen(1);
        }
    }

    /** The level, the player and each unit's slot, in one record store. */
    public static final void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(playerX >> 6);
            out.writeShort(playerY >> 6);
            out.writeByte(playerAngle);
            out.writeInt(gold);
            out.writeInt(unlockedMask);
            out.writeByte(Player.characterClass);
            out.writeShort(Player.energy);
            Player.stats.write(out, true);
            out.write(Player.ammo);
            for (int i = 0; i < Level.tiles.length; i++) {
                out.writeShort(Level.tiles[i]);
            }
            for (int i = 2; i < World.SLOTS; i++) {
                SlotLink unit = Level.units[i];
                if (unit != null) {
                    out.writeShort(i);
                    out.writeShort(unit.type.id);
                    out.writeShort(unit.tileIndex);
                    out.writeInt(unit.flags);
                    out.writeInt(World.slotFlags[i]);
                    out.writeShort(unit.state.flags);
                    out.writeShort(unit.state.stateFlags);
                    unit.state.write(out);
                    unit.state.stats.write(out, true);
                }
            }
            out.writeShort(-1);
            TextRecordUtil.writeRecord(SAVE_STORE, bytes.toByteArray());
            Messages.show((short) 119);
        } catch (Exception e) {
            App.fail(e, 86);
        }
    }

    public static final boolean hasSave() {
        return TextRecordUtil.storeExists(SAVE_STORE);
    }

    /** Continues the saved game; false when it cannot be read. */
    public static final boolean load() {
        try {
            DataInputStream in = TextRecordUtil.readFirstRecord(SAVE_STORE);
            int tileX = in.readShort();
            int tileY = in.readShort();
            playerAngle = in.readByte();
            gold = in.readInt();
            unlockedMask = in.readInt();
            Player.characterClass = in.readByte();
            BattleController.loadMeleeStats(Player.characterClass);
            Player.energy = in.readShort();
            Player.stats = new Unit();
            Player.stats.read(in, true);
            in.readFully(Player.ammo);
            Level.clear();
            for (int i = 0; i < Level.tiles.length; i++) {
                Level.tiles[i] = in.readShort();
            }
            Level.placeOnGrid(Level.units[1], tileX, tileY);
            int slot;
            while ((slot = in.readShort()) >= 0) {
                SlotLink unit = Level.createUnit(slot, in.readShort(), in.readShort());
                unit.flags = in.readInt();
                World.slotFlags[slot] = in.readInt();
                unit.state.flags = in.readShort();
                unit.state.stateFlags = in.readShort();
                unit.state.read(in);
                unit.state.stats.read(in, true);
                if ((unit.flags & 0x20000) == 0) {
                    unit.flags |= 0x20000;
                    unit.remove((World.slotFlags[slot] & 0x10000) != 0);
                }
            }
            level = Level.DEPTH;
            World.particlesEnabled = 1;
            start();
            return true;
        } catch (Exception e) {
            App.fail(e, 87);
            return false;
        }
    }
}
