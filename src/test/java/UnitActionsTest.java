/*
 * Drives the game through GameHarness to check the actions offered once a unit has been picked and
 * left in place. Each test builds a cleared two-player board with twoPlayerBoard, places units by
 * code and cell, opens the menu with pickAndStay or chooseTarget, and asserts on the harness's raw
 * arrays. The tests use menu entries 1 to 3 for the hero actions, 4 to occupy, 5 to recruit and 6
 * to rest. Screen 71 is the map that every action is awaited to return to.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The action menu after a move: support by the heroes that have it, occupying a town
 * or village, recruiting on an own town, and resting.
 */
public class UnitActionsTest {
    /**
     * Starts a versus game with no computer side, empties the board and zeroes progress[5] before
     * the two units are placed.
     */
    private static void twoPlayerBoard() {
        GameHarness.startToMenu();
        GameHarness.startVersus(false);
        GameHarness.clearBoard();
        ((byte[]) GameHarness.get("progress"))[5] = 0;
        // units that keep the turn with each side
        GameHarness.place(4, 0, 8);
        GameHarness.place(5, 8, 8);
    }

    /**
     * Switches the acting side by writing the harness field directly, so the second and third
     * checks run for side 1 without ending a turn.
     */
    private static void actAs(int side) {
        GameHarness.set("side", Integer.valueOf(side));
    }

    @Test
    public void defendAssistAndHeal() {
        twoPlayerBoard();
        short[][] rankExp = (short[][]) GameHarness.get("rankExp");
        int defender = GameHarness.place(0, 2, 2);
        int ally = GameHarness.place(4, 2, 3);
        GameHarness.pickAndStay(2, 2);
        // For this hero only entry 1 is enabled and entries 2 and 3 stay off, so which action
        // entries show depends on the unit picked.
        boolean[] enabled = (boolean[]) GameHarness.get("menuEnabled");
        assertTrue(enabled[1]);
        assertFalse(enabled[2]);
        assertFalse(enabled[3]);
        GameHarness.choose(1);
        GameHarness.waitForScreen(72);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(71);
        // Entry 1 leaves -2 in element 7 of the adjacent ally and clears element 8 of the acting
        // unit.
        assertEquals(-2, GameHarness.unit(ally)[7]);
        assertEquals(0, GameHarness.unit(defender)[8]);
        // 6 experience, less the hero's rank in an action
        assertEquals(5, rankExp[0][1]);

        actAs(1);
        GameHarness.place(1, 5, 5);
        int friend = GameHarness.place(5, 6, 5);
        // chooseTarget opens entry 2 for the unit at (5,5), which gives the neighbour +2 in
        // element 7, the opposite sign from entry 1.
        GameHarness.chooseTarget(5, 5, 2);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(71);
        assertEquals(2, GameHarness.unit(friend)[7]);

        // This rank of 2 is the 2 in the expected heal: 40 + 5 * (6 + 2) = 80 in element 4 of the
        // wounded unit.
        rankExp[3][0] = 2;
        GameHarness.place(3, 5, 2);
        int wounded = GameHarness.place(7, 5, 1);
        GameHarness.unit(wounded)[4] = 40;
        GameHarness.chooseTarget(5, 2, 3);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(71);
        assertEquals(40 + 5 * (6 + 2), GameHarness.unit(wounded)[4]);
    }

    @Test
    public void occupyATown() {
        twoPlayerBoard();
        GameHarness.setTerrain(4, 4, 4, 0);
        GameHarness.place(4, 4, 4);
        // The cell starts as code 4 with flag 0. After entry 4 its flag reads 1, the value
        // recruitBesideTheHero uses to mark side 0's own town.
        GameHarness.pickAndStay(4, 4);
        GameHarness.choose(4);
        GameHarness.waitForScreen(71);
        assertEquals(1, ((byte[][]) GameHarness.get("cellFlags"))[4][4]);
    }

    @Test
    public void recruitBesideTheHero() {
        twoPlayerBoard();
        int[] gold = (int[]) GameHarness.get("gold");
        GameHarness.setTerrain(4, 4, 4, 1);
        GameHarness.place(0, 4, 4);
        gold[0] = 50;
        GameHarness.pickAndStay(4, 4);
        GameHarness.choose(5);
        GameHarness.waitForScreen(75);
        // The recruit screen opens on type 4.
        assertEquals(4, GameHarness.getInt("recruitType"));
        // too little gold: the warning, and the next key only dismisses it
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertTrue(((Boolean) GameHarness.get("showWarning")).booleanValue());
        GameHarness.press(GameHarness.FIRE);
        assertFalse(((Boolean) GameHarness.get("showWarning")).booleanValue());
        // LEFT from 4 gives 10, and two RIGHT presses from 10 give 6, so the choices are not
        // stepped one type at a time.
        GameHarness.press(GameHarness.LEFT);
        assertEquals(10, GameHarness.getInt("recruitType"));
        GameHarness.press(GameHarness.RIGHT, 2);
        assertEquals(6, GameHarness.getInt("recruitType"));

        gold[0] = 500;
        // With 500 gold the same key now opens screen 76, and UP then FIRE puts the recruit on the
        // cell above the hero, read back through unitAt[4][3].
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitForScreen(76);
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(71);
        short[] recruit = GameHarness.unit(((byte[][]) GameHarness.get("unitAt"))[4][3]);
        assertEquals(6, recruit[2]);
        assertEquals(0, recruit[8]);
        // Type 6 costs 120 here, leaving 380, and the new unit starts with element 8 at 0.
        assertEquals(500 - 120, gold[0]);
        assertEquals(3, ((int[]) GameHarness.get("unitCounts"))[0]);
    }

    @Test
    public void fullArmyWarns() {
        twoPlayerBoard();
        GameHarness.setTerrain(4, 4, 4, 1);
        GameHarness.place(0, 4, 4);
        ((int[]) GameHarness.get("gold"))[0] = 500;
        ((int[]) GameHarness.get("unitCounts"))[0] = 32;
        // With 32 units for side 0, recruiting is refused even with 500 gold: the warning shows
        // and the screen stays at 75.
        GameHarness.pickAndStay(4, 4);
        GameHarness.choose(5);
        GameHarness.waitForScreen(75);
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertTrue(((Boolean) GameHarness.get("showWarning")).booleanValue());
        assertEquals(75, GameHarness.screen());
    }

    @Test
    public void restEndsTheUnitsTurn() {
        twoPlayerBoard();
        // Entry 6 ends the unit's turn: element 8 goes to 0 and element 0 still reads 4.
        int slot = GameHarness.place(8, 4, 4);
        GameHarness.pickAndStay(4, 4);
        GameHarness.choose(6);
        GameHarness.waitForScreen(71);
        assertEquals(0, GameHarness.unit(slot)[8]);
        assertEquals(4, ((short) GameHarness.unit(slot)[0]));
    }
}
