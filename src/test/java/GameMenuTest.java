/*
 * Drives the battle's game menu through GameHarness and reads the game's fields by name after each
 * step. The first test builds a cleared versus board and then works through the menu items in
 * turn: unit info, terrain info, options, ending side 0's turn, and save and quit. It then checks
 * the settings record and the layout of the save record. The second test saves a battle it has
 * changed by hand, continues it from the main menu, and checks that each array comes back equal.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The game menu of a battle, and a saved battle continued as it was saved.
 */
public class GameMenuTest {
    @Test
    public void infoOptionsEndTurnAndSaveAndQuit() {
        GameHarness.startToMenu();
        GameHarness.startVersus(false);
        GameHarness.clearBoard();
        GameHarness.place(4, 0, 8);
        GameHarness.place(5, 8, 8);
        int hero = GameHarness.place(0, 4, 4);
        // Terrain type 6 at (5,5) is the value that the terrain info below has to report.
        GameHarness.setTerrain(5, 5, 6, 0);

        GameHarness.cursorTo(4, 4);
        GameHarness.openGameMenu();
        GameHarness.choose(1);
        GameHarness.waitForScreen(64);
        assertEquals(9, GameHarness.getInt("infoIndex"));
        String text = (String) GameHarness.get("message");
        assertTrue(text.indexOf("\u751f\u547d\uff1a100") >= 0);
        assertTrue(text.indexOf("\u8499\u82cd") >= 0);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForScreen(71);

        GameHarness.cursorTo(5, 5);
        GameHarness.openGameMenu();
        // Cell (5,5) holds no unit, so item 1 is disabled there. Item 2 shows the terrain instead,
        // and infoIndex 6 matches the type 6 that setTerrain gave this cell.
        assertFalse(((boolean[]) GameHarness.get("menuEnabled"))[1]);
        GameHarness.choose(2);
        GameHarness.waitForScreen(64);
        assertEquals(6, GameHarness.getInt("infoIndex"));
        assertTrue(((String) GameHarness.get("message")).startsWith("\u5c71\u5ddd//\u51cf\u5c11\u4f24\u5bb3\uff1a30"));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(71);

        // Item 3 opens screen 18, the same screen the main menu's options item opens. Backing out
        // lands on screen 62, whose item 0 ends side 0's turn by way of screen 61, so the board
        // comes back with side 1 to move.
        GameHarness.openGameMenu();
        GameHarness.choose(3);
        GameHarness.waitForScreen(18);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForScreen(62);
        GameHarness.choose(0);
        GameHarness.waitForScreen(61);
        GameHarness.waitForScreen(71);
        assertEquals(1, GameHarness.getInt("side"));

        GameHarness.openGameMenu();
        // Item 4 saves and goes to the main menu. It sets progress[1] both in memory and in record
        // 1, and it writes the battle to record 3, which is 1421 bytes here.
        GameHarness.choose(4);
        GameHarness.waitForScreen(11);
        assertEquals(1, ((byte[]) GameHarness.get("progress"))[1]);
        assertEquals(1, GameHarness.record(1)[1]);
        // The hero's 18-byte record starts after the 4 header bytes and 225 more bytes. For a hero
        // in slot 2, the checked byte is 4 + 225 + 36 + 11 = 276, inside its sixth short.
        byte[] save = GameHarness.record(3);
        assertEquals(1421, save.length);
        // vsMode, side, width, height
        assertArrayEquals(new byte[] {1, 1, 9, 9}, new byte[] {save[0], save[1], save[2], save[3]});
        // the hero's attack, field 5 of its nine shorts
        assertEquals(50, save[4 + 225 + 18 * hero + 11]);
    }

    @Test
    public void continueRestoresTheSavedBattle() {
        GameHarness.startToMenu();
        GameHarness.startVersus(true);
        int[] gold = (int[]) GameHarness.get("gold");
        // Gold and the first unit's fields 4 and 8 are set by hand before saving, so equal values
        // after continuing must have come through the save.
        gold[0] = 321;
        short[][] units = (short[][]) GameHarness.get("units");
        units[0][4] = 33;
        units[0][8] = 0;
        byte[][] terrain = (byte[][]) GameHarness.get("terrain");
        byte[][] flags = (byte[][]) GameHarness.get("cellFlags");
        // Cloned so that later changes to the live array cannot shift the expected values along
        // with it.
        int[] stats = ((int[]) GameHarness.get("battleStats")).clone();
        GameHarness.openGameMenu();
        GameHarness.choose(4);
        GameHarness.waitForScreen(11);

        // From the main menu, item 1 reaches screen 12, where item 0 continues the saved battle
        // through screen 61 and back to 71.
        GameHarness.choose(1);
        GameHarness.waitForScreen(12);
        GameHarness.choose(0);
        GameHarness.waitForScreen(61);
        GameHarness.waitForScreen(71);
        assertEquals(0, GameHarness.getInt("side"));
        assertEquals(1, GameHarness.getInt("aiSide"));
        assertEquals(321, ((int[]) GameHarness.get("gold"))[0]);
        assertArrayEquals(stats, (int[]) GameHarness.get("battleStats"));
        short[][] restored = (short[][]) GameHarness.get("units");
        for (int i = 0; i < units.length; i++) {
            assertArrayEquals(units[i], restored[i]);
        }
        byte[][] restoredTerrain = (byte[][]) GameHarness.get("terrain");
        byte[][] restoredFlags = (byte[][]) GameHarness.get("cellFlags");
        for (int col = 0; col < terrain.length; col++) {
            assertArrayEquals(terrain[col], restoredTerrain[col]);
            assertArrayEquals(flags[col], restoredFlags[col]);
        }
        assertEquals(0, restored[0][8]);
    }
}
