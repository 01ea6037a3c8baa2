/*
 * Sets up a versus board where the computer's side 1 can finish off a weakened enemy, take a
 * village and recruit from its own town. The test then ends the player's turn and waits for the
 * computer to hand the turn back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * On the computer's turn every ready unit is planned and carried out, then the turn passes
 * back to the player.
 */
public class ComputerTurnTest {
    @Test
    public void computerAttacksCapturesAndRecruits() {
        GameHarness.startToMenu();
        GameHarness.startVersus(true);
        GameHarness.clearBoard();
        ((byte[]) GameHarness.get("progress"))[5] = 0;
        // This side 0 infantry is at 10 life and stands next to side 1 infantry at (2, 1).
        int weak = GameHarness.place(4, 1, 1);
        GameHarness.unit(weak)[4] = 10;
        GameHarness.place(4, 0, 8);
        GameHarness.place(5, 2, 1);
        // A neutral village next to the side 1 unit at (5, 5). Its flag becomes 2 once side 1
        // holds it.
        GameHarness.setTerrain(5, 4, 5, 0);
        GameHarness.setTerrain(5, 3, 8, 0);
        GameHarness.place(5, 5, 5);
        GameHarness.setTerrain(7, 7, 4, 2);
        // A town already flagged for side 1, with a side 1 hero on it and 1000 gold, so side 1 can
        // recruit.
        GameHarness.place(1, 7, 7);
        ((int[]) GameHarness.get("gold"))[1] = 1000;
        GameHarness.endTurn();
        long end = System.currentTimeMillis() + 60000;
        // Waits until the turn is back with side 0 and screen 71 is showing. It fails after a
        // minute.
        while (GameHarness.getInt("side") == 1 || GameHarness.screen() != 71) {
            GameHarness.pause(50);
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the computer's turn did not end");
            }
        }
        assertEquals(-1, ((byte[][]) GameHarness.get("unitAt"))[1][1]);
        assertEquals(1, ((int[]) GameHarness.get("unitCounts"))[0]);
        assertEquals(1, ((int[]) GameHarness.get("battleStats"))[2]);
        assertEquals(2, ((byte[][]) GameHarness.get("cellFlags"))[5][4]);
        // Side 1 placed three units, plus one recruit.
        assertEquals(4, ((int[]) GameHarness.get("unitCounts"))[1]);
    }
}
