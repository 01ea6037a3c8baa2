/*
 * Plays the story campaign through GameHarness. It reaches a level's briefing from a new game and
 * forces each battle to end by clearing the board down to one enemy next to a hero. The helpers
 * chain together: toIntro starts a new story game, toBriefing moves to a chosen level, and
 * playBriefing pages through the briefing into the battle. After that, heroAttacks ends the battle
 * and report reads the result text. The tests check the saved level start, the menus after a win
 * or a loss, hero experience, the player's change of side after level 5, and the closing screen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The story campaign from the intro through its levels to the closing text.
 */
public class StoryTest {
    private static byte[] progress() {
        return (byte[]) GameHarness.get("progress");
    }

    /**
     * A new story game from the main menu, up to the briefing of the given level. Levels after 0
     * are chosen by setting the story level before the briefing is built again.
     */
    private static void toBriefing(int level) {
        toIntro();
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitForScreen(33);
        if (level != 0) {
            // Writing the level only changes the number. Calling setScreen(33) again builds the
            // briefing's pages and map for the new level.
            progress()[2] = (byte) level;
            GameHarness.call("setScreen", new Class[] {int.class}, new Object[] {Integer.valueOf(33)});
        }
    }

    // a new story game, also when a story save exists
    private static void toIntro() {
        GameHarness.startToMenu();
        GameHarness.choose(0);
        // A saved story game shows screen 12 first, where item 1 starts anew; otherwise the intro
        // on screen 31 comes at once. Polling for either screen avoids waiting on one that never
        // appears.
        while (GameHarness.screen() != 12 && GameHarness.screen() != 31) {
            GameHarness.pause(10);
        }
        if (GameHarness.screen() == 12) {
            GameHarness.choose(1);
        }
        GameHarness.waitForScreen(31);
    }

    private static void playBriefing() {
        // Each FIRE turns one briefing page, and the loop ends when the last page leaves screen
        // 33.
        while (GameHarness.screen() == 33) {
            GameHarness.press(GameHarness.FIRE);
        }
        GameHarness.waitForScreen(71);
    }

    /**
     * Returns the first slot whose type field equals type. It throws when there is none, so a bare
     * call works as an assertion. As these tests use it, a hero's type is its side, and that
     * side's second hero is the side plus 2.
     */
    private static int slotOf(int type) {
        short[][] units = (short[][]) GameHarness.get("units");
        for (int i = 0; i < units.length; i++) {
            if (units[i][2] == type) {
                return i;
            }
        }
        throw new AssertionError("no unit of type " + type);
    }

    /**
     * Leaves one enemy infantry next to the player's first hero, with the given life, and has the
     * hero attack it.
     */
    private static void heroAttacks(int enemyLife, int heroLife) {
        int player = GameHarness.getInt("side");
        short[][] units = (short[][]) GameHarness.get("units");
        byte[][] unitAt = (byte[][]) GameHarness.get("unitAt");
        for (int i = 0; i < units.length; i++) {
            // A type's parity is its side, so every unit of the other side is taken off the grid
            // and its slot emptied. The opponent's count is then zeroed to match.
            if (units[i][2] != -1 && units[i][2] % 2 != player) {
                unitAt[units[i][0]][units[i][1]] = -1;
                units[i][2] = -1;
            }
        }
        ((int[]) GameHarness.get("unitCounts"))[1 - player] = 0;
        short[] hero = GameHarness.unit(slotOf(player));
        hero[4] = (short) heroLife;
        int col = hero[0];
        int row = hero[1];
        // The enemy goes to the right of the hero if that cell is on the map and free, otherwise
        // to the left. For example, a hero in column 8 of a 9-wide map gets column 7.
        int targetCol = col + 1 < unitAt.length && unitAt[col + 1][row] == -1 ? col + 1 : col - 1;
        // 5 - player is the opponent's infantry type: 4 when the player is side 1, and 5 when the
        // player is side 0.
        int enemy = GameHarness.place(5 - player, targetCol, row);
        GameHarness.unit(enemy)[4] = (short) enemyLife;
        // Action 0 of the hero's menu is chosen, then moving the cursor and pressing FIRE picks
        // the enemy; screen 97 follows.
        GameHarness.chooseTarget(col, row, 0);
        GameHarness.cursorTo(targetCol, row);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(97);
    }

    private static String report() {
        // The text lines are read only once frameTick reaches 21. They are joined with '/' so that
        // one indexOf can search all of them.
        while (GameHarness.getInt("frameTick") < 21) {
            GameHarness.pause(20);
        }
        String[] lines = (String[]) GameHarness.get("textLines");
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            text.append(lines[i]).append('/');
        }
        return text.toString();
    }

    @Test
    public void newStoryGameBriefsAndStartsLevelZero() {
        toIntro();
        int offset = ((int[]) GameHarness.get("textViewport"))[5];
        GameHarness.pause(300);
        assertTrue(((int[]) GameHarness.get("textViewport"))[5] < offset);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitForScreen(33);
        assertEquals(0, progress()[2]);
        String[] pages = (String[]) GameHarness.get("pageTexts");
        assertTrue(pages.length > 1);
        assertEquals(9, GameHarness.getInt("mapWidth"));
        // FIRE moves pageIndex from the first page to the second.
        GameHarness.press(GameHarness.FIRE);
        assertEquals(1, GameHarness.getInt("pageIndex"));
        playBriefing();
        assertEquals(1, GameHarness.getInt("side"));
        assertEquals(0, GameHarness.getInt("aiSide"));
        // Byte 0 of record 1 marks a story game. Record 2 has the same four-byte header as the
        // battle save, here with mode 0, side 1 and a 9 by 9 map.
        assertEquals(1, GameHarness.record(1)[0]);
        byte[] start = GameHarness.record(2);
        assertArrayEquals(new byte[] {0, 1, 9, 9}, new byte[] {start[0], start[1], start[2], start[3]});
    }

    @Test
    public void everyLevelBuildsItsMapAndStartsItsBattle() {
        for (int level = 0; level < 12; level++) {
            toBriefing(level);
            assertTrue(((String[]) GameHarness.get("pageTexts")).length > 0);
            playBriefing();
            // The player is side 1 for levels 0 to 5 and side 0 for levels 6 to 11.
            int player = level < 6 ? 1 : 0;
            assertEquals(player, GameHarness.getInt("side"));
            int[] counts = (int[]) GameHarness.get("unitCounts");
            assertTrue(counts[0] > 0 && counts[1] > 0);
            // Both of the player's heroes must be on the board.
            slotOf(player);
            slotOf(player + 2);
        }
    }

    @Test
    public void winningReportsAndContinuesToTheNextLevel() {
        toBriefing(0);
        playBriefing();
        // With the enemy at life 1, the hero's attack wins the battle for side 1.
        heroAttacks(1, 100);
        assertEquals(1, GameHarness.getInt("winner"));
        String text = report();
        assertTrue(text.indexOf("\u6b7c\u654c\u6570\u91cf\uff1a1") >= 0);
        assertTrue(text.indexOf("\u672c\u5173\u5f97\u5206\uff1a100") >= 0);
        assertTrue(text.indexOf("\u5b8c\u80dc") >= 0);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitForScreen(98);
        boolean[] enabled = (boolean[]) GameHarness.get("menuEnabled");
        assertTrue(enabled[0]);
        assertFalse(enabled[2]);
        short[][] rankExp = (short[][]) GameHarness.get("rankExp");
        // Rank and experience are folded into one number, rank times 100 plus experience, so a
        // gain of 100 compares correctly across a rank change. For example, rank 1 with 40 is 140,
        // and after the gain 240 reads back as rank 2 with 40.
        int heroOneExp = rankExp[1][0] * 100 + rankExp[1][1];
        int heroThreeExp = rankExp[3][0] * 100 + rankExp[3][1];
        GameHarness.choose(0);
        GameHarness.waitForScreen(33);
        assertEquals(1, progress()[2]);
        assertEquals(heroOneExp + 100, rankExp[1][0] * 100 + rankExp[1][1]);
        assertEquals(heroThreeExp + 100, rankExp[3][0] * 100 + rankExp[3][1]);
        assertEquals(2, rankExp[0][0]);
        assertEquals(2, rankExp[2][0]);
    }

    @Test
    public void losingTheOwnHeroEndsTheBattleAndQuitSavesTheLevelStart() {
        toBriefing(3);
        playBriefing();
        // This is record 2 as written when level 3's battle began; the quit below must leave it
        // unchanged.
        byte[] start = GameHarness.record(2);
        // Hero life 1 against an enemy at 100 costs the player its hero, which ends the battle
        // with side 0 as the winner.
        heroAttacks(100, 1);
        assertTrue(((Boolean) GameHarness.get("leaderKilled")).booleanValue());
        assertEquals(0, GameHarness.getInt("winner"));
        String text = report();
        assertEquals(-1, text.indexOf("\u672c\u5173\u5f97\u5206"));
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitForScreen(98);
        boolean[] enabled = (boolean[]) GameHarness.get("menuEnabled");
        // After a loss, item 0 is disabled and item 2 is enabled, the reverse of the menu after a
        // win.
        assertFalse(enabled[0]);
        assertTrue(enabled[2]);
        // replay shows the briefing again; quitting from the next defeat saves the level start
        GameHarness.choose(1);
        GameHarness.waitForScreen(33);
        assertEquals(3, progress()[2]);
        playBriefing();
        heroAttacks(100, 1);
        report();
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitForScreen(98);
        GameHarness.choose(2);
        GameHarness.waitForScreen(11);
        assertArrayEquals(start, GameHarness.record(2));
        assertEquals(1, GameHarness.record(1)[0]);

        // the story save continues at that start
        GameHarness.choose(0);
        GameHarness.waitForScreen(12);
        // Item 0 on screen 12 continues the story save, and the map width must match the width
        // stored in its header.
        GameHarness.choose(0);
        GameHarness.waitForScreen(61);
        GameHarness.waitForScreen(71);
        assertEquals(1, GameHarness.getInt("side"));
        assertEquals(start[2], GameHarness.getInt("mapWidth"));
        assertEquals(3, progress()[2]);
    }

    @Test
    public void secondHalfAndFinale() {
        toBriefing(5);
        playBriefing();
        heroAttacks(1, 100);
        report();
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitForScreen(98);
        GameHarness.choose(0);
        GameHarness.waitForScreen(33);
        // Going from level 5 to level 6 resets all four heroes to rank 1 with 0 experience.
        assertEquals(6, progress()[2]);
        short[][] rankExp = (short[][]) GameHarness.get("rankExp");
        for (int hero = 0; hero < 4; hero++) {
            assertEquals(1, rankExp[hero][0]);
            assertEquals(0, rankExp[hero][1]);
        }
        playBriefing();
        assertEquals(0, GameHarness.getInt("side"));
        assertEquals(1, GameHarness.getInt("aiSide"));
        // the standard half-turn count is taken from the opponent's heroes and troops: 9 + 6 + 1
        assertEquals(16, ((int[]) GameHarness.get("battleStats"))[3]);

        // Setting the level to 11 during the battle makes this win the last one. Item 0 then leads
        // to screen 32 instead of a briefing, and leaving that screen clears the story flag both
        // in memory and in record 1.
        progress()[2] = 11;
        heroAttacks(1, 100);
        report();
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitForScreen(98);
        GameHarness.choose(0);
        GameHarness.waitForScreen(32);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitForScreen(11);
        assertEquals(0, progress()[0]);
        assertEquals(0, GameHarness.record(1)[0]);
    }
}
