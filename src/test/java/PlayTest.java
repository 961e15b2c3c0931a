/*
 * JUnit tests that drive the game through the Emulator with key presses and check what an attack
 * does to the level and its units. Before each test a new game starts on level 1. The `stand`
 * helper places the player and turns him, and `fire` presses the fire key and waits until the
 * display is back in state 3. Tests that call `Unit.resolveAttack` or `Unit.computeDamage`
 * directly reset the static `BattleController.effectFlags` before each call, because each call's
 * result is read back from that shared field and from `pendingPayout`.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Play: the level, the player's attack and what it does to each kind of target. */
public class PlayTest {
    /**
     * Negative key codes passed to `Emulator.key`.
     */
    static final int UP = -1, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6;

    /** A new game on a level where no noise wakes the sleepers: a test meets the enemies it wakes. */
    @Before
    public void newGame() throws Exception {
        Emulator.newGame();
        // Set after `newGame`, so every test runs on level 1 whatever level `newGame` leaves.
        Game.level = 1;
    }

    static SlotLink unitAt(int tileX, int tileY) {
        // Tiles are 64 units wide, so `tileX * 64 + 32` is the tile's centre; tile (4, 2) is
        // looked up at (288, 160).
        return Level.unitAt(tileX * 64 + 32, tileY * 64 + 32, -1);
    }

    /** Puts the player on a tile and turns him with the keys to face an angle. */
    static void stand(int tileX, int tileY, int angle) throws Exception {
        Emulator.run(() -> {
            // `units[1]` is moved as the player's unit, so it is taken off its old tile before
            // being put on the new one.
            Level.removeFromGrid(Level.units[1]);
            Level.placeOnGrid(Level.units[1], tileX, tileY);
        });
        // Each RIGHT press turns the player one step, so `angle` must be one he can reach or the
        // loop never ends. From later uses, angle 0 faces -y, 1 faces +x and 2 faces +y.
        while (Game.playerAngle != angle) {
            Emulator.key(RIGHT);
        }
    }

    static void fire() throws Exception {
        Emulator.key(FIRE);
        // Waiting for state 3 lets the attack finish before the caller asserts on its effects.
        Emulator.waitForState(3);
    }

    @Test
    public void theUserWalksToTheRatAndHitsIt() throws Exception {
        Emulator.mainMenu();
        MenuTest.choose("New game");
        MenuTest.choose("Warrior");
        MenuTest.choose("Start");
        assertEquals(3, Display.state);
        SlotLink rat = unitAt(4, 2);
        // From the start tile these keys bring the player to face the rat at tile (4, 2).
        Emulator.key(LEFT, UP, UP, UP, RIGHT, UP);
        assertSame(rat, Game.findTarget());
        fire();
        assertTrue(rat.state.stats.hp < rat.state.stats.maxHp);
        // The test takes 30 as the rat's starting hp, so `30 - hp` is the damage dealt, which
        // `records[3]` must at least hold.
        assertTrue("the damage dealt is recorded", Player.records[3] >= 30 - rat.state.stats.hp);
        // The same bit the wake-up tests check on a woken enemy.
        assertTrue((rat.flags & 0x40000) != 0);
        Emulator.key(SOFT_LEFT);
        assertEquals(500, MenuScreen.screenId);
        MenuTest.choose("Resume");
        assertEquals(3, Display.state);
    }

    @Test
    public void resolveAttackHitsMissesAndRejectsOutOfRange() throws Exception {
        // The argument order is maxHp, agility, power, skill, as `slotAndUnitLayoutsRoundTrip`
        // reads back. This attacker has skill 255.
        Unit attacker = new Unit(100, 10, 20, 255);
        Unit target = new Unit(100, 10, 10, 10);
        attacker.weapon = 11;
        BattleController.effectFlags = 0;
        // A squared distance of `64 * 64` is one tile.
        Unit.resolveAttack(attacker, target, false, 64 * 64, 11);
        assertEquals("a skilled attacker always hits critically", 2, BattleController.effectFlags & 3);
        // Worked numbers: 255 - 25 = 230, 12 * 230 / 5 = 552, so 6 * 2 * 808 = 9696, and 9696 >> 8
        // = 37.
        assertEquals("twice the maximum, raised by the skill", 6 * 2 * (256 + 12 * (255 - 25) / 5) >> 8,
                BattleController.pendingPayout);
        BattleController.effectFlags = 0;
        // At three tiles (`192 * 192`) the attack is rejected: only flag 512 is set and nothing is
        // paid out.
        Unit.resolveAttack(attacker, target, false, 192 * 192, 11);
        assertEquals(512, BattleController.effectFlags);
        assertEquals(0, BattleController.pendingPayout);
        // With bit 8 preset, the same three-tile attack is not rejected and hits critically.
        BattleController.effectFlags = 8;
        Unit.resolveAttack(attacker, target, false, 192 * 192, 11);
        assertEquals(2, BattleController.effectFlags & 3);
        attacker.setSkill(0);
        target.setAgility(255);
        int hits = 0;
        // Skill 0 against agility 255. Each result adds its low two bits, so the sum over 200
        // tries stays under 10 only if hits are rare.
        for (int i = 0; i < 200; i++) {
            BattleController.effectFlags = 0;
            Unit.resolveAttack(attacker, target, false, 64 * 64, 11);
            hits += BattleController.effectFlags & 3;
        }
        assertTrue("a floor of 1 keeps a tiny chance", hits < 10);
        // Presetting 0x800 makes the attack land even at these odds.
        BattleController.effectFlags = 0x800;
        Unit.resolveAttack(attacker, target, false, 64 * 64, 11);
        assertTrue("an unaware target is always hit up close", (BattleController.effectFlags & 3) != 0);
    }

    @Test
    public void damageRollsBetweenMinAndMaxAndMeetsImmunityAndDifficulty() throws Exception {
        Unit attacker = new Unit(100, 10, 20, 10);
        Unit target = new Unit(100, 10, 10, 10);
        attacker.weapon = 12;
        boolean varied = false;
        for (int i = 0; i < 50; i++) {
            BattleController.effectFlags = 0;
            int damage = Unit.computeDamage(attacker, target, false, -1);
            // Weapon 12 rolls from 3 up to 5.
            assertTrue(damage >= 3 && damage < 6);
            varied |= damage != 3;
        }
        assertTrue("damage is rolled", varied);
        // With the critical bit preset, the damage is a fixed 12 rather than a roll.
        BattleController.effectFlags = 2;
        assertEquals(12, Unit.computeDamage(attacker, target, false, -1));
        attacker.weapon = 9;
        attacker.setSkill(255);
        BattleController.effectFlags = 0;
        // With skill 255 the attack lands, but weapon 9 against this target sets bit 128 and pays
        // nothing.
        Unit.resolveAttack(attacker, target, false, 64 * 64, 9);
        assertTrue("an immune target is hit for nothing", (BattleController.effectFlags & 128) != 0);
        assertEquals(0, BattleController.pendingPayout);
        attacker.setSkill(10);
        attacker.weapon = 4;
        Options.difficulty = 4;
        BattleController.effectFlags = 0;
        int hardest = Unit.computeDamage(attacker, target, false, -1);
        // Difficulty is restored before asserting, so the other tests see 2 again.
        Options.difficulty = 2;
        assertTrue(hardest >= 6 && hardest < 14);
        // `rangeIndex` maps a squared distance to a band: 0 gives 0, one tile gives 1, and any
        // larger value is capped at 15.
        assertEquals(0, BattleController.rangeIndex(0));
        assertEquals(1, BattleController.rangeIndex(64 * 64));
        assertEquals(15, BattleController.rangeIndex(Integer.MAX_VALUE));
    }

    @Test
    public void ammoIsSpentWarnedAndRunsOut() throws Exception {
        // Weapon 5 draws on `ammo[1]`.
        Player.stats.weapon = 5;
        Player.ammo[1] = 3;
        stand(11, 7, 1);
        SlotLink barrel = unitAt(12, 7);
        fire();
        assertEquals(2, Player.ammo[1]);
        assertEquals("2 shots left.", Emulator.lastMessage());
        assertNull("a barrel breaks", unitAt(12, 7));
        // The broken barrel's slot keeps bit 0x10000 in `World.slotFlags`.
        assertTrue((World.slotFlags[barrel.index()] & 0x10000) != 0);
        Player.ammo[1] = 0;
        stand(4, 1, 1);
        // With no ammo, nothing waits for an attack; the game stays in state 3 and shows a
        // message.
        Emulator.key(FIRE);
        assertEquals(3, Display.state);
        assertEquals("Out of ammo!", Emulator.lastMessage());
    }

    @Test
    public void aKilledEnemyLeavesTheGridAndTheRing() throws Exception {
        SlotLink rat = unitAt(4, 2);
        rat.state.stats.setHp(1);
        stand(3, 2, 1);
        fire();
        assertEquals(0, rat.state.stats.hp);
        assertNull(unitAt(4, 2));
        // The units form a ring linked through `state.primary`, starting and ending at
        // `firstUnit`. The dead rat must no longer be linked into it.
        for (SlotLink unit = Level.firstUnit.state.primary; unit != Level.firstUnit; unit = unit.state.primary) {
            assertTrue(unit != rat);
        }
        // The rat's slot in `units` still refers to it after death.
        assertSame(rat, Level.units[rat.index()]);
    }

    @Test
    public void eachKindOfTargetIsTreatedByItsCategory() throws Exception {
        int gold = Game.gold;
        stand(4, 1, 1);
        fire();
        // The pick-up at tile (5, 1) is worth 25 gold.
        assertEquals(gold + 25, Game.gold);
        assertEquals("You pick it up.", Emulator.lastMessage());
        assertNull(unitAt(5, 1));

        stand(3, 7, 2);
        assertTrue(!Level.isFree(3, 8));
        fire();
        assertTrue("the crate's tile is cleared", Level.isFree(3, 8));

        stand(10, 8, 1);
        assertTrue(!Level.isFree(10, 6));
        fire();
        assertTrue("the switch opens the door", Level.isFree(10, 6));

        stand(6, 3, 1);
        fire();
        assertTrue("only twin blades open the cracked wall", !Level.isFree(7, 3));
        // A type-20 unit is created at tile (7, 3); the index is row-major, y * WIDTH + x. With
        // weapon 1 the next shot clears the wall.
        Emulator.run(() -> Level.createUnit(Level.freeSlot(), 20, 3 * Level.WIDTH + 7));
        Player.stats.weapon = 1;
        fire();
        assertTrue(Level.isFree(7, 3));
    }

    @Test
    public void aFartherPickUpRaisesItsParticlesAtThatRangesScale() throws Exception {
        Player.stats.weapon = 5;
        // From tile (3, 1) facing +x, the pick-up at (5, 1) is two tiles away.
        stand(3, 1, 1);
        fire();
        assertEquals("You pick it up.", Emulator.lastMessage());
        // Two tiles off, sizes up to 4 scale by 235/256 twice and by the screen's 352/256: 5.
        assertEquals(5, ParticleSystem.maxSize);
    }

    @Test
    public void theNoiseOfAFightWakesASleeperNearby() throws Exception {
        SlotLink leech = unitAt(12, 4);
        SlotLink charger = unitAt(13, 8);
        Emulator.run(() -> {
            // At `Level.DEPTH` the noise of the fight wakes sleepers. Hp of 999 keeps both
            // fighters alive for up to 40 shots.
            Game.level = Level.DEPTH;
            leech.state.stats.setMaxHp(999);
            leech.state.stats.setHp(999);
            Player.stats.setMaxHp(999);
            Player.stats.setHp(999);
        });
        stand(12, 5, 0);
        // The loop stops as soon as the charger at tile (13, 8) is woken.
        for (int i = 0; i < 40 && (charger.flags & 0x40000) == 0; i++) {
            fire();
        }
        assertTrue((charger.flags & 0x40000) != 0);
        // The woken charger has none of the 0xe000 bits that `SaveTest` finds on the sleeping rat
        // after Continue.
        assertTrue((charger.state.flags & 0xe000) == 0);
    }

    @Test
    public void grenadesSplashTheTilesAroundTheTarget() throws Exception {
        SlotLink ogre = unitAt(13, 10);
        SlotLink charger = unitAt(13, 8);
        Emulator.run(() -> {
            ogre.state.stats.setMaxHp(999);
            ogre.state.stats.setHp(999);
            // The charger is moved to (13, 9), next to the ogre at (13, 10), so only the grenade's
            // splash can reach it.
            Level.removeFromGrid(charger);
            Level.placeOnGrid(charger, 13, 9);
            Player.stats.setSkill(255);
            Player.stats.weapon = 6;
        });
        // From (11, 10) facing +x, the shot goes toward the ogre.
        stand(11, 10, 1);
        fire();
        assertTrue(ogre.state.stats.hp < 999);
        assertTrue(charger.state.stats.hp < charger.state.stats.maxHp);
        assertTrue("splash wakes the enemy", (charger.flags & 0x40000) != 0);
    }
}
