/*
 * Checks what a new turn brings and how units move, on a cleared versus board driven through
 * GameHarness. The first test builds owned towns, villages and farmland, lets side 1 end its turn,
 * and checks side 0's gold, healing and per-unit counters. The second opens a unit's move range,
 * walks the unit and undoes the move, cycles through ready units with * and #, and holds an arrow
 * key to repeat it. The third checks which terrain each of three unit types can reach.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * What a new turn brings, and moving a unit over the terrain its class may cross.
 */
public class TurnTest {
    @Test
    public void turnStartPaysHealsAndCountsDown() {
        GameHarness.startToMenu();
        GameHarness.startVersus(false);
        GameHarness.clearBoard();
        // side 0 owns a town and a village with free farmland, and a village whose farmland is taken
        GameHarness.setTerrain(1, 1, 4, 1);
        GameHarness.setTerrain(4, 1, 5, 1);
        GameHarness.setTerrain(4, 2, 8, 0);
        GameHarness.setTerrain(7, 1, 5, 1);
        GameHarness.setTerrain(7, 2, 8, 0);
        GameHarness.setTerrain(4, 7, 4, 2);
        int onTown = GameHarness.place(4, 1, 1);
        int onVillage = GameHarness.place(6, 4, 1);
        int onFarm = GameHarness.place(8, 7, 2);
        int enemyOnTown = GameHarness.place(5, 4, 7);
        // All four units start at life 50, so any healing shows as a rise above 50.
        GameHarness.unit(onTown)[4] = 50;
        GameHarness.unit(onVillage)[4] = 50;
        GameHarness.unit(onFarm)[4] = 50;
        GameHarness.unit(enemyOnTown)[4] = 50;
        GameHarness.unit(onTown)[7] = -2;
        GameHarness.unit(onVillage)[7] = 2;
        GameHarness.unit(enemyOnTown)[7] = 2;
        int[] gold = (int[]) GameHarness.get("gold");
        gold[0] = 0;
        GameHarness.unit(onFarm)[8] = 0;
        // side 1 ends its turn from the game menu
        GameHarness.set("side", Integer.valueOf(1));
        GameHarness.endTurn();
        GameHarness.waitForScreen(71);
        assertEquals(0, GameHarness.getInt("side"));
        assertEquals(50 + 20, gold[0]);
        // Healing depends on the cell. The unit on the town gains 30 to reach 80, and the unit on
        // the village gains 20 to reach 70. The unit on the farmland gains nothing, and the enemy
        // on its own town is not healed at side 0's turn start.
        assertEquals(80, GameHarness.unit(onTown)[4]);
        assertEquals(70, GameHarness.unit(onVillage)[4]);
        assertEquals(50, GameHarness.unit(onFarm)[4]);
        assertEquals(50, GameHarness.unit(enemyOnTown)[4]);
        // Field 7 moves one step toward 0 from either sign, but only for side 0's units: -2
        // becomes -1, 2 becomes 1, and the enemy's 2 stays.
        assertEquals(-1, GameHarness.unit(onTown)[7]);
        assertEquals(1, GameHarness.unit(onVillage)[7]);
        assertEquals(2, GameHarness.unit(enemyOnTown)[7]);
        // Field 8 of the unit on the farmland goes from 0 to 1.
        assertEquals(1, GameHarness.unit(onFarm)[8]);
    }

    @Test
    public void moveWalkAndUndo() {
        GameHarness.startToMenu();
        GameHarness.startVersus(false);
        GameHarness.clearBoard();
        GameHarness.place(5, 8, 8);
        GameHarness.place(4, 0, 8);
        // infantry: 14 points, land costs 3
        int slot = GameHarness.place(4, 4, 4);
        GameHarness.cursorTo(4, 4);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(72);
        byte[][][] range = (byte[][][]) GameHarness.get("moveRange");
        // range[col][row][0] is the points left on reaching a cell, or -1 where the unit cannot
        // reach. Reaching (4,0) takes 4 steps costing 12, which leaves 2. (6,2) is also 4 steps
        // away. (7,2) is 5 steps, costing 15, which is more than 14.
        assertEquals(2, range[4][0][0]);
        assertEquals(2, range[6][2][0]);
        assertEquals(-1, range[7][2][0]);
        // back on the range returns to the unit choice
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForScreen(71);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(72);
        // Two steps right and one step up take the cursor to (6,3).
        GameHarness.press(GameHarness.RIGHT, 2);
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(63);
        assertEquals(6, GameHarness.unit(slot)[0]);
        assertEquals(3, GameHarness.unit(slot)[1]);
        // back on the action menu undoes the move
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForScreen(72);
        // Undo puts the unit back at (4,4) and restores both cells of unitAt.
        assertEquals(4, GameHarness.unit(slot)[0]);
        assertEquals(4, GameHarness.unit(slot)[1]);
        assertEquals(slot, ((byte[][]) GameHarness.get("unitAt"))[4][4]);
        assertEquals(-1, ((byte[][]) GameHarness.get("unitAt"))[6][3]);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForScreen(71);

        // * and # step back and forth through the side's ready units, column by column
        GameHarness.press(GameHarness.POUND);
        assertEquals(0, GameHarness.getInt("cursorCol"));
        assertEquals(8, GameHarness.getInt("cursorRow"));
        GameHarness.press(GameHarness.STAR);
        assertEquals(4, GameHarness.getInt("cursorCol"));
        assertEquals(4, GameHarness.getInt("cursorRow"));
        // a held arrow repeats: more than the one step of the press
        GameHarness.canvas().keyPressed(GameHarness.DOWN);
        GameHarness.pause(650);
        GameHarness.canvas().keyReleased(GameHarness.DOWN);
        GameHarness.pause(200);
        assertTrue(GameHarness.getInt("cursorRow") >= 6);
    }

    @Test
    public void terrainLimitsEachClass() {
        GameHarness.startToMenu();
        GameHarness.startVersus(false);
        GameHarness.clearBoard();
        GameHarness.place(5, 8, 8);
        // Every row of columns 5 and 3 is changed, so no path can go around the river or the
        // mountain.
        for (int row = 0; row < 9; row++) {
            GameHarness.setTerrain(5, row, 2, 0);
            GameHarness.setTerrain(3, row, 6, 0);
        }
        GameHarness.setTerrain(4, 3, 7, 0);
        int[][] expected = {
            // type, may cross the river at (5,4), may cross the mountain at (3,4), may enter the forest
            {4, 0, 1, 1},
            {8, 1, 0, 1},
            {10, 0, 0, 0}
        };
        for (int i = 0; i < expected.length; i++) {
            // Each type is placed at (4,4) in turn and its move range is read.
            int slot = GameHarness.place(expected[i][0], 4, 4);
            GameHarness.cursorTo(4, 4);
            GameHarness.press(GameHarness.FIRE);
            GameHarness.waitForScreen(72);
            byte[][][] range = (byte[][][]) GameHarness.get("moveRange");
            assertEquals(expected[i][1] == 1, range[5][4][0] >= 0);
            assertEquals(expected[i][2] == 1, range[3][4][0] >= 0);
            assertEquals(expected[i][3] == 1, range[4][3][0] >= 0);
            GameHarness.press(GameHarness.SOFT_RIGHT);
            GameHarness.waitForScreen(71);
            ((byte[][]) GameHarness.get("unitAt"))[4][4] = -1;
            GameHarness.unit(slot)[2] = -1;
        }
    }
}
