/**
 * The player: stats (a Unit whose weapon is the held one), ammo by type, status effects (turns
 * left, by index; 2 protects from special attacks, 3 hastens, 8 lowers the weapon, 11 hides the
 * dust, 15 absorbs hits) and the records (0 score, 2 best hit, 3 damage dealt, 5 kills).
 */
public final class Player {
    public static final int MAX_AMMO = 99;
    public static Unit stats = new Unit();
    public static byte[] ammo = new byte[15];
    public static int[] activeEffects = new int[16];
    private static final int[] effectAmounts = new int[16];
    public static int[] records = new int[8];
    public static int characterClass;
    public static int skillLevel = 1;
    public static int energy;
    public static int missStreak;
    public static int weaponVisible = 1;
    public static boolean tipShown;
    public static boolean crouching;
    public static boolean alternateHand;
    public static boolean aimClear = true;
    public static SlotLink nearestEnemy;
    public static int defaultScreen = 3;
    public static int pendingScreen;
    public static boolean screenChanged;
    /** The HUD line: hp, energy and the held weapon's ammo. */
    public static final StringBuffer hud = new StringBuffer(40);

    public static final void resetCombat() {
        Messages.damageShown = 0;
        Game.pendingHits = 0;
    }

    /** The squared distance from the player, which Unit.resolveAttack takes as its distance. */
    public static final int distanceSq(SlotLink unit) {
        return unit.distanceSq(Game.playerX, Game.playerY);
    }

    public static final int bonusValue(int characterClass, int index) {
        return BattleController.classBonuses[characterClass * 2 + index];
    }

    public static final void refreshHud() {
        hud.setLength(0);
        hud.append('\u0085').append(stats.hp).append('/').append(stats.maxHp);
        hud.append(" \u0086").append(energy).append('/').append(Game.getMaxEnergy());
        int ammoType = BattleController.weaponStats[stats.weapon * 10 + 5];
        if (ammoType != 0) {
            hud.append(" #").append(ammo[ammoType]);
        }
    }

    /**
     * The damage of the running attack sequence so far: the part not taken yet comes off the hp,
     * and the whole is shown.
     */
    public static final void takeDamage(int amount, SlotLink from) {
        if (amount > Messages.damageShown) {
            stats.setHp(stats.hp - (amount - Messages.damageShown));
        }
        Messages.damageShown = amount;
        Display.clearArguments();
        Display.addArgument(amount);
        Messages.show((short) 112);
        BattleController.showDamagePopup(1);
        refreshHud();
        if (stats.hp == 0) {
            Messages.showFor((short) 113, 3);
        }
    }

    public static final void adjustEnergy(int amount) {
        energy = TextRecordUtil.clamp(energy + amount, 0, Game.getMaxEnergy());
        refreshHud();
    }

    /**
     * Starts a status effect for some turns, each of which changes the energy by the amount;
     * false when it runs already.
     */
    public static final boolean tryApply(int effect, int amount, int turns) {
        if (activeEffects[effect] > 0) {
            return false;
        }
        activeEffects[effect] = turns;
        effectAmounts[effect] = amount;
        return true;
    }

    /** One turn of every running effect. */
    public static final void tickEffects() {
        for (int i = 0; i < activeEffects.length; i++) {
            if (activeEffects[i] > 0) {
                adjustEnergy(effectAmounts[i]);
                if (--activeEffects[i] == 0) {
                    endEffect(i);
                }
            }
        }
    }

    public static final void endEffect(int effect) {
        activeEffects[effect] = 0;
        effectAmounts[effect] = 0;
        Messages.show((short) 114);
        refreshHud();
    }

    /** A hit taken: counted, its attacker remembered, and a damaging one ends the player's combo. */
    public static final void notifyHit(SlotLink attacker, boolean damaging) {
        Game.pendingHits++;
        if (attacker != null) {
            nearestEnemy = attacker;
        }
        if (damaging) {
            Game.combo = 0;
        }
    }

    /**
     * Where a point lies seen from a place facing an angle (0 north, 1 east, 2 south, 3 west):
     * 0 ahead, 1 right, 2 behind, 3 left.
     */
    public static final int directionTo(int x, int y, int angle, int pointX, int pointY) {
        int dx = pointX - x;
        int dy = pointY - y;
        int direction;
        if (Math.abs(dx) > Math.abs(dy)) {
            direction = dx > 0 ? 1 : 3;
        } else {
            direction = dy > 0 ? 2 : 0;
        }
        return direction - angle & 3;
    }

    public static final void award(int points) {
        records[0] += points;
    }

    /** The player leaves the grid while pushing, and takes his tile again after. */
    public static final void beginPush() {
        Level.removeFromGrid(Level.units[1]);
    }

    public static final void endPush() {
        Level.placeOnGrid(Level.units[1], Game.playerX >> 6, Game.playerY >> 6);
    }
}
