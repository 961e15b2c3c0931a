/*
 * Tests that the game state and the settings survive a round trip through the "game" and
 * "settings" record stores. Each test deletes both stores afterwards, so no saved game carries
 * over to the next test. One test checks the byte layouts of `SpriteSlot` and `Unit` directly in
 * memory. Another checks how the main menu's Continue item depends on a saved game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.After;
import org.junit.Test;

/** Save, Continue and the settings, in record stores. */
public class SaveTest {
    static final int UP = -1, LEFT = -3, FIRE = -5, SOFT_LEFT = -6;

    @After
    public void deleteStores() throws Exception {
        TextRecordUtil.deleteStore("game");
        TextRecordUtil.deleteStore("settings");
    }

    @Test
    public void continueFindsTheGameAsItWasSaved() throws Exception {
        Emulator.newGame();
        SlotLink rat = PlayTest.unitAt(4, 2);
        // These values are set before saving; the changes made after saving must be undone by
        // Continue.
        rat.state.stats.setHp(20);
        rat.state.stats.setPower(30);
        Emulator.key(LEFT, UP, UP);
        Emulator.key(SOFT_LEFT);
        MenuTest.choose("Save");
        assertEquals(3, Display.state);
        assertEquals("Game saved.", Emulator.lastMessage());
        // This step after saving moves the player, so finding him back at tile (2, 3) shows the
        // position came from the save.
        Emulator.key(UP);
        rat.state.stats.setHp(5);
        Player.activeEffects[8] = 3;
        Emulator.key(SOFT_LEFT);
        MenuTest.choose("Quit");
        assertEquals(1, MenuScreen.screenId);
        MenuTest.choose("Continue");
        assertEquals(3, Display.state);
        // Shifting right by 6 divides a coordinate by 64, giving the tile.
        assertEquals(2, Game.playerX >> 6);
        assertEquals(3, Game.playerY >> 6);
        assertEquals(0, Game.playerAngle);
        SlotLink saved = PlayTest.unitAt(4, 2);
        assertEquals(10, saved.type.id);
        assertEquals(20, saved.state.stats.hp);
        assertEquals("the unit's whole stats", 30, saved.state.stats.power);
        // The field is a short, and `(short) 0xe000` is -8192.
        assertEquals((short) 0xe000, saved.state.flags);
        assertEquals("nothing of the game left", 0, Player.activeEffects[8]);
    }

    @Test
    public void aUnitStandingOnRemainsIsStillFoundAfterContinue() throws Exception {
        Emulator.newGame();
        SlotLink rat = PlayTest.unitAt(4, 2);
        SlotLink barrel = PlayTest.unitAt(12, 7);
        Emulator.run(() -> {
            // Removing the barrel with `true` leaves remains on tile (12, 7), where the rat is
            // then placed before the save and load.
            barrel.remove(true);
            Level.removeFromGrid(rat);
            Level.placeOnGrid(rat, 12, 7);
            Game.save();
            Game.load();
        });
        assertEquals(10, PlayTest.unitAt(12, 7).type.id);
    }

    @Test
    public void withNoSavedGameContinueIsDisabled() throws Exception {
        Emulator.mainMenu();
        assertEquals("Continue", MenuTest.label(2));
        // Bit 4 of an item's flags is set while no game is saved.
        assertTrue((MenuScreen.items[2].flags & 4) != 0);
        Emulator.newGame();
        Emulator.run(Game::save);
        Emulator.mainMenu();
        assertEquals(0, MenuScreen.items[2].flags & 4);
    }

    @Test
    public void slotAndUnitLayoutsRoundTrip() throws Exception {
        SpriteSlot slot = new SpriteSlot();
        slot.kind = 3;
        slot.mode = 2;
        slot.subtype = 15;
        slot.priority = 1;
        slot.counter = 31;
        slot.timer = 1023;
        Unit unit = new Unit(500, 10, 20, 30);
        unit.weapon = 6;
        unit.setHp(321);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        slot.write(out);
        unit.write(out, true);
        unit.write(out, false);
        // The slot takes 4 bytes, a full unit 8 and an hp-only unit 2.
        assertEquals(4 + 8 + 2, bytes.size());
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        SpriteSlot read = new SpriteSlot();
        read.read(in);
        assertEquals(3, read.kind);
        assertEquals(2, read.mode);
        assertEquals(15, read.subtype);
        assertEquals(1, read.priority);
        assertEquals(31, read.counter);
        assertEquals(1023, read.timer);
        Unit full = new Unit();
        full.read(in, true);
        assertEquals(20, full.power);
        assertEquals(30, full.skill);
        assertEquals(10, full.agility);
        assertEquals(6, full.weapon);
        assertEquals(500, full.maxHp);
        assertEquals(321, full.hp);
        // Built with 1s so that reading hp only can be seen to leave power unchanged.
        Unit hpOnly = new Unit(500, 1, 1, 1);
        hpOnly.read(in, false);
        assertEquals(321, hpOnly.hp);
        assertEquals(1, hpOnly.power);
    }

    @Test
    public void settingsAreWrittenAndReadBackAtStart() throws Exception {
        Emulator.start();
        Options.difficulty = 4;
        // Each setting is stored as one int, in index order, in the first record of "settings".
        Settings.set(0, 4);
        Settings.set(1, 1);
        DataInputStream stored = TextRecordUtil.readFirstRecord("settings");
        assertEquals(4, stored.readInt());
        assertEquals(1, stored.readInt());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream earlierRun = new DataOutputStream(bytes);
        // Writes a record with difficulty 3 and tips 0, which `Settings.load` must apply.
        earlierRun.writeInt(3);
        earlierRun.writeInt(0);
        TextRecordUtil.writeRecord("settings", bytes.toByteArray());
        Settings.load();
        assertEquals(3, Options.difficulty);
        assertEquals(0, Settings.tips());
        // Restores the difficulty the other tests expect.
        Options.difficulty = 2;
    }
}
