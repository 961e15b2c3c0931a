/**
 * The one level: a 32-wide grid of tiles and the units on it. Units are SlotLinks kept by World
 * slot in units[] (slot 1 is the player's own link) and, while they can be targeted, in the ring
 * that Level.firstUnit walks through SpriteSlot.primary. A tile is solid while bit 1 is set and
 * bit 0x400 (broken or open) is not; bits 0xf000 are its material.
 */
public final class Level {
    public static final int WIDTH = 32;
    /** The level's number: beyond 4, the noise of a fight wakes sleepers nearby (BattleController.handleNearbyThreat). */
    public static final int DEPTH = 5;
    public static final SlotLink[] units = new SlotLink[World.SLOTS];
    public static final Effect[] effects = new Effect[World.SLOTS];
    public static final short[] tiles = new short[WIDTH * WIDTH];
    public static SlotLink firstUnit;
    public static SlotLink selectedUnit;
    public static boolean dirty;
    private static final SlotLink[] grid = new SlotLink[WIDTH * WIDTH];

    /** '#' wall, '+' cracked wall, 'D' door, '=' a crate's block, '.' floor. */
    private static final String[] MAP = {
            "################",
            "#......#.......#",
            "#......#.......#",
            "#......+.......#",
            "#......#.......#",
            "#......#.......#",
            "#......###D#####",
            "#..............#",
            "#..=...........#",
            "#..............#",
            "#..............#",
            "################"};
    /** The player's start tile and facing, then entity id and tile for each unit. */
    private static final short[] CONTENT = {
            2, 5, 1,
            10, 4, 2,
            20, 7, 3,
            21, 5, 1,
            22, 1, 7,
            23, 2, 9,
            24, 12, 7,
            25, 3, 8,
            26, 11, 8,
            11, 5, 9,
            16, 8, 10,
            13, 13, 10,
            12, 13, 8,
            14, 12, 4,
            15, 9, 2};

    /** Builds the level from its table; the player stands on the start tile. */
    public static final void load() {
        clear();
        for (int y = 0; y < MAP.length; y++) {
            for (int x = 0; x < MAP[y].length(); x++) {
                int material = "#+=D".indexOf(MAP[y].charAt(x)) + 1;
                tiles[y * WIDTH + x] = (short) (material == 0 ? 0 : material << 12 | 1);
            }
        }
        placeOnGrid(units[1], CONTENT[0], CONTENT[1]);
        Game.playerAngle = CONTENT[2];
        for (int i = 3; i < CONTENT.length; i += 3) {
            createUnit(freeSlot(), CONTENT[i], CONTENT[i + 2] * WIDTH + CONTENT[i + 1]);
        }
        World.particlesEnabled = 1;
    }

    /** Empties the level but for the player's own link in slot 1. */
    public static final void clear() {
        for (int i = 0; i < World.SLOTS; i++) {
            units[i] = null;
            effects[i] = null;
            World.slotFlags[i] = 0;
            World.slotExtras[i] = 0;
        }
        for (int i = 0; i < grid.length; i++) {
            grid[i] = null;
            tiles[i] = 1;
        }
        firstUnit = null;
        selectedUnit = null;
        SlotLink player = new SlotLink();
        player.flags = 2;
        player.type = EntityTable.findEntityById(1);
        player.nameId = Display.textGroupOffset(1) << 10 | 1;
        player.state = new SpriteSlot();
        player.state.stats = Player.stats;
        units[1] = player;
    }

    /**
     * A unit of the given entity in a slot, on the grid and in the ring; its stats are copied
     * from BattleController.statRecords (kind * 3 + level) and its weapon is the first of its
     * kind's table. Enemies start unaware (status bits 0xe000).
     */
    public static final SlotLink createUnit(int slot, int entityId, int tile) {
        SlotLink unit = new SlotLink();
        Entity type = EntityTable.findEntityById(entityId);
        unit.type = type;
        unit.flags = slot + 1 | 0x20000;
        unit.nameId = Display.textGroupOffset(1) << 10 | entityId;
        unit.state = new SpriteSlot();
        unit.state.stats = BattleController.statRecords[type.kind * 3 + type.level].copy();
        unit.state.stats.weapon = BattleController.getWeapon(type, 0);
        unit.state.timer = type.limit;
        if (type.category == 2) {
            unit.state.flags = (short) 0xe000;
        }
        units[slot] = unit;
        World.slotFlags[slot] = 0;
        World.slotExtras[slot] = 0;
        World.data[World.sizeOffset + slot] = 64;
        if (firstUnit == null) {
            firstUnit = unit;
            unit.state.primary = unit;
        } else {
            unit.state.primary = firstUnit.state.primary;
            firstUnit.state.primary = unit;
        }
        placeOnGrid(unit, tile % WIDTH, tile / WIDTH);
        return unit;
    }

    /** The first slot free of units and effects, from 2; when all are taken, the oldest effect's. */
    public static final int freeSlot() {
        for (int i = 2; i < World.SLOTS; i++) {
            if (units[i] == null && effects[i] == null) {
                return i;
            }
        }
        for (int i = 2; i < World.SLOTS; i++) {
            if (units[i] == null) {
                return i;
            }
        }
        return World.SLOTS - 1;
    }

    public static final boolean isFree(int tileX, int tileY) {
        if (tileX < 0 || tileY < 0 || tileX >= WIDTH || tileY >= WIDTH) {
            return false;
        }
        int tile = tiles[tileY * WIDTH + tileX];
        return grid[tileY * WIDTH + tileX] == null && ((tile & 1) == 0 || (tile & 0x400) != 0);
    }

    public static final void setTile(int tileX, int tileY, int value, boolean dust) {
        tiles[tileY * WIDTH + tileX] = (short) value;
        if (dust) {
            BattleController.showDefaultPopup(-7829368, 1, 0);
        }
        dirty = true;
    }

    public static final void setSlotFlag(int flag, int slot, boolean on) {
        if (on) {
            World.slotFlags[slot] |= flag;
        } else {
            World.slotFlags[slot] &= ~flag;
        }
    }

    /**
     * Puts a unit on a tile's centre, where it is drawn and (SpriteSlot frame position) where it
     * stands; the player's link moves the player (and cursor) too. A unit already on the tile
     * keeps it in the grid.
     */
    public static final void placeOnGrid(SlotLink unit, int tileX, int tileY) {
        unit.tileIndex = tileY * WIDTH + tileX;
        if (grid[unit.tileIndex] == null) {
            grid[unit.tileIndex] = unit;
        }
        World.data[World.posXOffset + unit.index()] = (short) (tileX * 64 + 32);
        World.data[World.posYOffset + unit.index()] = (short) (tileY * 64 + 32);
        unit.state.frameX = tileX * 64 + 32;
        unit.state.frameY = tileY * 64 + 32;
        if (unit == units[1]) {
            Game.playerX = Game.cursorX = tileX * 64 + 32;
            Game.playerY = Game.cursorY = tileY * 64 + 32;
        }
        dirty = true;
    }

    public static final void removeFromGrid(SlotLink unit) {
        if (grid[unit.tileIndex] == unit) {
            grid[unit.tileIndex] = null;
        }
    }

    /** The unit on the tile at x, y whose category's bit is in the mask, or null. */
    public static final SlotLink unitAt(int x, int y, int categoryMask) {
        int tileX = x >> 6;
        int tileY = y >> 6;
        if (tileX < 0 || tileY < 0 || tileX >= WIDTH || tileY >= WIDTH) {
            return null;
        }
        SlotLink unit = grid[tileY * WIDTH + tileX];
        return unit != null && (1 << unit.type.category & categoryMask) != 0 ? unit : null;
    }

    /** A sprite shown at a place for its frames (one each 100 ms; frames start at 1). */
    public static final Effect spawnEffect(int sprite, int x, int y, int height) {
        Effect effect = new Effect();
        effect.index = freeSlot();
        effects[effect.index] = effect;
        World.data[World.posXOffset + effect.index] = (short) x;
        World.data[World.posYOffset + effect.index] = (short) y;
        World.data[World.frameOffset + effect.index] = 1;
        World.data[World.sizeOffset + effect.index] = (short) height;
        World.slotFlags[effect.index] = 0;
        World.slotExtras[effect.index] = sprite;
        return effect;
    }

    /**
     * Scatters the player's own pickups of a kind (gold for 0, else ammo), each worth the entity's
     * rate, on free floor tiles that have none of the mask's bits, as far as the player holds them.
     */
    public static final void spawnItems(int kind, int count, int tileMask) {
        Entity type = EntityTable.findEntity(8, kind);
        for (int tries = 0; count > 0 && tries < 100 && (kind == 0 ? Game.gold : Player.ammo[kind]) >= type.rate; tries++) {
            int tile = App.random() % (MAP.length * WIDTH);
            if ((tiles[tile] & tileMask) == 0 && isFree(tile % WIDTH, tile / WIDTH)) {
                createUnit(freeSlot(), type.id, tile);
                give(type, -type.rate);
                count--;
            }
        }
    }

    /** A pickup taken: its rate in gold (kind 0) or in ammo of its kind. */
    public static final void collect(SlotLink unit) {
        BattleController.showLargePopup(-3355648, BattleController.rangeIndex(Player.distanceSq(unit)));
        give(unit.type, unit.type.rate);
        unit.remove(false);
    }

    /** Gold (kind 0) or ammo of a pickup's kind to the player, or from him when negative. */
    private static void give(Entity type, int amount) {
        if (type.kind == 0) {
            Game.addItem(4, 0, amount, amount > 0);
        } else {
            Game.addItem(0, type.kind, amount, amount > 0);
        }
    }

    /** Marks a unit awake (0x40000); wake clears its unaware bits, announce says so. */
    public static final void activate(SlotLink unit, boolean wake, boolean announce) {
        unit.flags |= 0x40000;
        if (wake) {
            unit.state.flags &= ~0xe000;
        }
        if (announce) {
            Messages.showNamed(unit, (short) 117);
        }
    }

    public static final void alertUnit(SlotLink unit) {
        activate(unit, true, true);
    }

    /**
     * Moves each unit that is on its way (moveFlags bit 2) up to step units toward its
     * SpriteSlot frame position, ages the effects, and finds the player's nearest awake enemy.
     */
    public static final void refresh(int step) {
        int nearest = Integer.MAX_VALUE;
        Player.nearestEnemy = null;
        for (int i = 2; i < World.SLOTS; i++) {
            SlotLink unit = units[i];
            if (unit != null && (unit.state.moveFlags & 2) != 0) {
                World.data[World.posXOffset + i] = (short) approach(World.data[World.posXOffset + i], unit.state.frameX, step);
                World.data[World.posYOffset + i] = (short) approach(World.data[World.posYOffset + i], unit.state.frameY, step);
                dirty = true;
            }
            if (unit != null && unit.type.category == 2 && (unit.flags & 0x60000) == 0x60000
                    && unit.distanceSq(Game.playerX, Game.playerY) < nearest) {
                nearest = unit.distanceSq(Game.playerX, Game.playerY);
                Player.nearestEnemy = unit;
            }
            if (effects[i] != null && App.getFrame() % 3 == 0 && --World.data[World.frameOffset + i] <= 0) {
                effects[i] = null;
            }
        }
    }

    private static int approach(int from, int to, int step) {
        return from < to ? Math.min(from + step, to) : Math.max(from - step, to);
    }
}
