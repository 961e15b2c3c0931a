/**
 * One object of the level: its entity type, its saved slot state (whose primary is the next unit
 * of the Level.firstUnit ring) and its grid tile. The low 16 bits of flags hold the World slot plus
 * one; 0x20000 makes it a target and 0x40000 marks an awake enemy.
 */
public final class SlotLink {
    public int flags;
    public Entity type;
    public SpriteSlot state;
    public int nameId;
    public int tileIndex;

    public final int index() {
        return (flags & 0xffff) - 1;
    }

    public final int distanceSq(int x, int y) {
        int dx = World.data[World.posXOffset + index()] - x;
        int dy = World.data[World.posYOffset + index()] - y;
        return dx * dx + dy * dy;
    }

    /**
     * Takes the unit off the grid and out of the ring. With remains its sprite stays as a wreck
     * (slot flag 0x10000); without, its slot is freed.
     */
    public final void remove(boolean remains) {
        if (Level.units[index()] != this) {
            return;
        }
        Level.removeFromGrid(this);
        if (state.primary == this) {
            Level.firstUnit = null;
        } else if (state.primary != null) {
            SlotLink previous = this;
            while (previous.state.primary != this) {
                previous = previous.state.primary;
            }
            previous.state.primary = state.primary;
            if (Level.firstUnit == this) {
                Level.firstUnit = state.primary;
            }
        }
        state.primary = null;
        flags &= ~0x60000;
        if (Level.selectedUnit == this) {
            Level.selectedUnit = null;
        }
        if (remains) {
            World.slotFlags[index()] |= 0x10000;
        } else {
            Level.units[index()] = null;
        }
        Level.dirty = true;
    }

    public final void applyDamage(int amount) {
        state.stats.setHp(state.stats.hp - amount);
    }

    /** Status bit 1: the raised shield of kinds 13 and 14. */
    public final boolean isShielded() {
        return (state.flags & 1) != 0;
    }

    /**
     * Moves the unit up to the given number of free tiles straight away from a point, along the
     * axis on which it lies farther from it.
     */
    public final void pushFrom(int fromX, int fromY, int tiles) {
        int dx = World.data[World.posXOffset + index()] - fromX;
        int dy = World.data[World.posYOffset + index()] - fromY;
        int stepX = 0;
        int stepY = 0;
        if (Math.abs(dx) >= Math.abs(dy)) {
            stepX = dx > 0 ? 1 : dx < 0 ? -1 : 0;
        } else {
            stepY = dy > 0 ? 1 : -1;
        }
        int tileX = tileIndex % Level.WIDTH;
        int tileY = tileIndex / Level.WIDTH;
        while (tiles-- > 0 && (stepX != 0 || stepY != 0) && Level.isFree(tileX + stepX, tileY + stepY)) {
            tileX += stepX;
            tileY += stepY;
        }
        Level.removeFromGrid(this);
        Level.placeOnGrid(this, tileX, tileY);
    }

    /** A switch: opens its door (the entity's rate is the door's tile) and flips its sprite. */
    public final int transformFlags(int slotFlags) {
        openDoor();
        return slotFlags ^ 0x20000;
    }

    /** A switch that counts its uses in its extra word. */
    public final int transformExtra(int extra) {
        openDoor();
        return extra + 1;
    }

    private void openDoor() {
        int door = type.rate;
        Level.setTile(door % Level.WIDTH, door / Level.WIDTH, Level.tiles[door] & 0xf000 | 0x400, true);
        Messages.show((short) 115);
    }

    /** Weapon 19: the unit raises its shield for the given number of turns. */
    public final void applyEffect(int turns) {
        state.flags |= 1;
        state.counter = turns;
        Messages.showNamed(this, (short) 116);
    }
}
