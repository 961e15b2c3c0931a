/*
 * Tests enemy turns on a fresh game at difficulty 1, with the player at 999 hp so that several
 * turns of hits cannot kill him. The awake helper takes a level unit by its starting tile, makes
 * it always hit, wakes it and moves it to a chosen tile. The act helper spends one player action
 * by turning in place, then waits for state 3, when every enemy sequence has ended. The tests then
 * read the player's hp and effects, the unit's stats and the lines of the message area.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Enemy turns: woken enemies whose weapon reaches the player attack after each of his actions. */
public class EnemyTest {
    /**
     * These are the device key codes, which are negative; MenuTest uses the same values.
     */
    static final int RIGHT = -4, FIRE = -5;

    @Before
    public void newGame() throws Exception {
        Emulator.newGame();
        Emulator.run(() -> {
            Options.difficulty = 1;
            Player.stats.setMaxHp(999);
            Player.stats.setHp(999);
        });
    }

    /**
     * Difficulty is a static shared across the whole JVM, so it goes back to normal for the next
     * test.
     */
    @After
    public void normal() {
        Options.difficulty = 2;
    }

    /** An enemy that always hits, awake, on a tile. */
    static SlotLink awake(int tileX, int tileY, int onTileX, int onTileY) throws Exception {
        SlotLink enemy = PlayTest.unitAt(tileX, tileY);
        Emulator.run(() -> {
            enemy.state.stats.setSkill(255);
            Level.activate(enemy, true, false);
            // The unit leaves its old tile before taking the new one, so the grid never holds it
            // twice.
            Level.removeFromGrid(enemy);
            Level.placeOnGrid(enemy, onTileX, onTileY);
        });
        return enemy;
    }

    /** One player action (a turn on the spot), then every enemy sequence to its end. */
    static void act() throws Exception {
        Emulator.key(RIGHT);
        Emulator.waitForState(3);
    }

    /** One step of the brute's weapon 12: a critical by a skill of 255, with its power's bonus. */
    static final int STEP = (6 * 2 + (24 - 20) / 2 << 8) * (256 + 12 * (255 - 25) / 5) >> 16;

    @Test
    public void aWokenEnemyAnswersThePlayersAttackAndTheAreaShowsEachMessage() throws Exception {
        SlotLink rat = PlayTest.unitAt(4, 2);
        rat.state.stats.setSkill(255);
        rat.state.stats.setMaxHp(999);
        rat.state.stats.setHp(999);
        // Tips are on only during this attack, so the tip line is added to the area and no other
        // test sees tips.
        Settings.set(1, 1);
        PlayTest.stand(3, 2, 1);
        int hp = Player.stats.hp;
        Emulator.key(FIRE);
        Emulator.waitForState(3);
        Settings.set(1, 0);
        // 0x40000 is the awake-enemy flag that the attack has set on the rat.
        assertTrue((rat.flags & 0x40000) != 0);
        assertTrue(Player.stats.hp < hp);
        String[] lines = LogBuffer.text.toString().split("\n");
        // The area keeps three lines (Messages.LINES), and each message here starts while the one
        // before still shows, so each goes on its own line.
        assertEquals(3, lines.length);
        assertTrue(lines[0].startsWith("Sneak attack! "));
        assertEquals("Tip: a weapon with ammo hits from afar.", lines[1]);
        assertEquals("You take " + (hp - Player.stats.hp) + " damage.", lines[2]);
        // The sleep and sync let a frame draw the area before its pixel is read.
        Thread.sleep(100);
        Emulator.sync();
        assertEquals("the area's top line lies over the view", 0,
                Emulator.pixel(Display.screenWidth - 4, World.viewHeight - 17) & 0xffffff);
    }

    @Test
    public void aMultiStepAttackAddsUpItsStepsAndDifficultyScalesIt() throws Exception {
        awake(5, 9, 6, 5);
        PlayTest.stand(5, 5, 1);
        int hp = Player.stats.hp;
        act();
        // At difficulty 1 the three steps are unscaled: 3 * 44 = 132.
        assertEquals(3 * STEP, hp - Player.stats.hp);
        Options.difficulty = 3;
        hp = Player.stats.hp;
        act();
        // At difficulty 3 half the total is added, plus 2 per level. On level 0 that gives 132 +
        // 66 = 198.
        int total = 3 * STEP + (3 * STEP >> 1) + 2 * Game.level;
        assertEquals("the total is scaled once", total, hp - Player.stats.hp);
        // takeDamage stores the running total, so damageShown equals the whole scaled sequence.
        assertEquals(total, Messages.damageShown);
    }

    @Test
    public void eachStepOfAMultiStepAttackRollsAfresh() throws Exception {
        SlotLink brute = awake(5, 9, 6, 5);
        // Skill 12 lets steps miss, and up to 30 actions give a miss the chance to follow a hit.
        brute.state.stats.setSkill(12);
        PlayTest.stand(5, 5, 1);
        boolean missAfterHit = false;
        for (int i = 0; i < 30 && !missAfterHit; i++) {
            act();
            String[] steps = LogBuffer.text.toString().split("\n");
            assertEquals(3, steps.length);
            // takeDamage shows the running total, so a step that misses repeats the line before
            // it. With only three lines kept, the repeated pair can sit at either position.
            missAfterHit = steps[1].startsWith("You take") && steps[2].equals(steps[1])
                    || steps[0].startsWith("You take") && steps[1].equals(steps[0]);
        }
        assertTrue("a miss after a hit deals nothing for that step", missAfterHit);
    }

    @Test
    public void anEnemyAttacksOnlyAlongAClearLine() throws Exception {
        // The first unit stays where it stands and the rat stands diagonal to the player; neither
        // may land a hit.
        awake(13, 8, 13, 8);
        SlotLink rat = awake(4, 2, 14, 4);
        PlayTest.stand(13, 5, 1);
        int hp = Player.stats.hp;
        act();
        act();
        assertEquals("nothing hits through the wall or from a diagonal", hp, Player.stats.hp);
        Emulator.run(() -> {
            Level.removeFromGrid(rat);
            // On tile 14,5 the rat is beside the player along his row.
            Level.placeOnGrid(rat, 14, 5);
        });
        act();
        assertTrue(Player.stats.hp < hp);
    }

    @Test
    public void theSlamShakesAndThrowsThePlayerBack() throws Exception {
        awake(13, 10, 6, 5);
        PlayTest.stand(5, 5, 1);
        // No wait here, so the loop can watch the effect slots while enemy turns run in state 4.
        Emulator.key(RIGHT);
        boolean slam = false;
        while (Display.state == 4) {
            for (int i = 0; i < World.SLOTS; i++) {
                slam |= Level.effects[i] != null && World.slotExtras[i] == 234;
            }
            Thread.sleep(10);
        }
        assertTrue(slam);
        // A position shifted right by 6 gives its tile, 64 units to a tile.
        assertTrue("pushed away from the ogre", Game.playerX >> 6 < 5);
    }

    @Test
    public void theDrainWeakensThePlayerAndStrengthensTheLeech() throws Exception {
        SlotLink leech = awake(12, 4, 6, 5);
        int power = leech.state.stats.power;
        PlayTest.stand(5, 5, 1);
        act();
        assertTrue(Player.activeEffects[13] > 0);
        assertEquals(power + 3, leech.state.stats.power);
        assertEquals("Your strength is drained!", Emulator.lastMessage());
        // Effect 2 protects from special attacks, so the drain is resisted and the leech gains
        // nothing.
        Emulator.run(() -> Player.activeEffects[2] = 5);
        act();
        assertEquals("You resist the drain.", Emulator.lastMessage());
        assertEquals(power + 3, leech.state.stats.power);
    }

    @Test
    public void theThiefScattersThePlayersGold() throws Exception {
        awake(9, 2, 6, 5);
        PlayTest.stand(5, 5, 1);
        Game.gold = 30;
        act();
        int gold = 0;
        for (int i = 0; i < World.SLOTS; i++) {
            gold += Level.units[i] != null && Level.units[i].type.id == 21 ? 1 : 0;
        }
        // Counts units of type 21; the thief adds one pile, leaving 30 - 25 = 5 gold.
        assertEquals("one more pile of 25: all the gold the player had", 2, gold);
        assertEquals(5, Game.gold);
        // Effect 11 hides the dust.
        assertTrue(Player.activeEffects[11] > 0);
    }

    @Test
    public void theChargerRunsUpToThePlayer() throws Exception {
        SlotLink charger = awake(13, 8, 5, 2);
        PlayTest.stand(5, 5, 1);
        act();
        assertSame(charger, PlayTest.unitAt(5, 4));
        // The unit stands at its tile's centre: 5 * 64 + 32 = 352.
        assertEquals(5 * 64 + 32, World.data[World.posXOffset + charger.index()]);
        assertEquals(4 * 64 + 32, World.data[World.posYOffset + charger.index()]);
    }

    @Test
    public void theGuardRaisesItsShieldEveryOtherTurn() throws Exception {
        SlotLink guard = awake(8, 10, 6, 5);
        PlayTest.stand(5, 5, 1);
        act();
        assertTrue(!guard.isShielded());
        act();
        assertTrue(guard.isShielded());
        assertEquals("Guard raises a shield.", Emulator.lastMessage());
    }

    @Test
    public void aPlayerWhoKeepsStandingThereDiesAndReturnsToTheMainMenu() throws Exception {
        awake(4, 2, 6, 5);
        PlayTest.stand(5, 5, 1);
        Emulator.run(() -> Player.stats.setHp(1));
        act();
        assertEquals(0, Player.stats.hp);
        assertEquals("You die...", Emulator.lastMessage());
        // The angle is kept to show that the right key no longer turns the dead player.
        int angle = Game.playerAngle;
        Emulator.key(RIGHT);
        assertEquals("no more moves", angle, Game.playerAngle);
        // After death the game leaves play for state 2, on the main menu at level 0.
        Emulator.waitForState(2);
        assertEquals(1, MenuScreen.screenId);
        assertEquals(0, Game.level);
    }
}
