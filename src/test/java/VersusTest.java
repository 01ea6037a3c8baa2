/*
 * Plays versus games from the main menu through GameHarness and checks the random map and the
 * starting armies they produce. The menu path differs by mode: the computer game passes screens
 * 13, 14 and 15, while the two-player game skips 14. The last choice on screen 15 sets the map
 * size: 1 gives 12 and 2 gives 15. count and checkMap read the terrain and cellFlags arrays,
 * indexed by column then row. The last test plays out a one-hit battle in both modes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Versus games on random maps, against the computer with either side or for two players.
 */
public class VersusTest {
    /**
     * Counts cells whose terrain equals code. A negative flag ignores cellFlags; any other flag
     * must also match.
     */
    private static int count(int code, int flag) {
        byte[][] terrain = (byte[][]) GameHarness.get("terrain");
        byte[][] flags = (byte[][]) GameHarness.get("cellFlags");
        int found = 0;
        for (int col = 0; col < terrain.length; col++) {
            for (int row = 0; row < terrain[col].length; row++) {
                if (terrain[col][row] == code && (flag < 0 || flags[col][row] == flag)) {
                    found++;
                }
            }
        }
        return found;
    }

    /**
     * Expects a square map of the given size, at least one cell each of codes 1 and 3, and at
     * least size cells of codes 2 and 3 together. Code 4 must appear under both flag 1 and flag 2,
     * code 8 must appear exactly as often as code 5, and each side must start with four units.
     */
    private static void checkMap(int size) {
        assertEquals(size, GameHarness.getInt("mapWidth"));
        assertEquals(size, GameHarness.getInt("mapHeight"));
        assertTrue(count(1, -1) > 0);
        assertTrue(count(2, -1) + count(3, -1) >= size);
        assertTrue(count(3, -1) > 0);
        assertTrue(count(4, 1) > 0 && count(4, 2) > 0);
        assertTrue(count(5, -1) > 0);
        assertEquals(count(5, -1), count(8, -1));
        int[] counts = (int[]) GameHarness.get("unitCounts");
        assertEquals(4, counts[0]);
        assertEquals(4, counts[1]);
    }

    @Test
    public void againstTheComputerAsQi() {
        GameHarness.startToMenu();
        GameHarness.choose(1);
        GameHarness.waitForScreen(13);
        GameHarness.choose(0);
        GameHarness.waitForScreen(14);
        GameHarness.choose(1);
        GameHarness.waitForScreen(15);
        GameHarness.choose(1);
        GameHarness.waitForScreen(71);
        // These choices give the player side 1 and the computer side 0.
        assertEquals(1, GameHarness.getInt("side"));
        assertEquals(0, GameHarness.getInt("aiSide"));
        checkMap(12);
    }

    @Test
    public void twoPlayersOnTheLargeMap() {
        GameHarness.startToMenu();
        GameHarness.choose(1);
        GameHarness.waitForScreen(13);
        GameHarness.choose(1);
        GameHarness.waitForScreen(15);
        GameHarness.choose(2);
        GameHarness.waitForScreen(71);
        assertEquals(0, GameHarness.getInt("side"));
        // An aiSide of -1 marks a game with no computer side.
        assertEquals(-1, GameHarness.getInt("aiSide"));
        checkMap(15);
        // the turn passes to the other player, not to the computer
        GameHarness.endTurn();
        GameHarness.waitForScreen(71);
        assertEquals(1, GameHarness.getInt("side"));
    }

    /**
     * In versus games the last enemy unit gone ends the battle; against the computer the
     * report comes first, and either way the versus save is cleared and the title follows.
     */
    @Test
    public void battleEndClearsTheVersusSave() {
        // Runs the computer game first, then the two-player game, each from a fresh start.
        for (int computer = 1; computer >= 0; computer--) {
            GameHarness.startToMenu();
            GameHarness.startVersus(computer == 1);
            ((byte[]) GameHarness.get("progress"))[1] = 1;
            GameHarness.clearBoard();
            ((byte[]) GameHarness.get("progress"))[5] = 0;
            GameHarness.place(4, 4, 4);
            int enemy = GameHarness.place(5, 5, 4);
            // One point in element 4 lets the single action 0 from (4,4) remove the last enemy,
            // which opens screen 97 with side 0 as the winner.
            GameHarness.unit(enemy)[4] = 1;
            GameHarness.chooseTarget(4, 4, 0);
            GameHarness.press(GameHarness.FIRE);
            GameHarness.waitForScreen(97);
            assertEquals(0, GameHarness.getInt("winner"));
            if (computer == 1) {
                // Against the computer, the report is read only once frameTick reaches 21, polled
                // with pause(20). Its last line must end with the two given characters before FIRE
                // dismisses it.
                while (GameHarness.getInt("frameTick") < 21) {
                    GameHarness.pause(20);
                }
                String[] lines = (String[]) GameHarness.get("textLines");
                assertTrue(lines[lines.length - 1].endsWith("\u5b8c\u80dc"));
                GameHarness.press(GameHarness.FIRE);
            }
            // Both modes end on screen 11.
            GameHarness.waitForScreen(11);
            assertEquals(0, GameHarness.record(1)[1]);
        }
    }
}
