/*
 * Walks the main menu's help and options screens through GameHarness and checks the fields they
 * change. The help test opens each of the four pages, scrolls the long one, and backs out to the
 * main menu. The options test toggles two settings and checks that each change reaches both the
 * progress array and settings record 1 at once. It then checks that reloading the settings reads
 * the new values back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * From the main menu: the help pages, the options and leaving the game.
 */
public class MenusTest {
    @Test
    public void helpPagesScrollAndGoBack() {
        GameHarness.startToMenu();
        GameHarness.choose(3);
        GameHarness.waitForScreen(19);
        assertEquals(4, ((String[]) GameHarness.get("menuItems")).length);
        for (int page = 0; page < 4; page++) {
            GameHarness.choose(page);
            GameHarness.waitForScreen(20);
            String[] lines = (String[]) GameHarness.get("textLines");
            assertTrue(lines.length > 1);
            if (page == 1) {
                // the rules run past the screen, so down scrolls them and up brings them back
                int[] view = (int[]) GameHarness.get("textViewport");
                GameHarness.press(GameHarness.DOWN, 2);
                assertTrue(view[5] < 0);
                GameHarness.press(GameHarness.UP, 2);
                assertEquals(0, view[5]);
            }
            GameHarness.press(GameHarness.SOFT_RIGHT);
            GameHarness.waitForScreen(19);
        }
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForScreen(11);
    }

    @Test
    public void optionsAreSavedAtOnce() {
        GameHarness.startToMenu();
        // Both objects are held from before the changes, so the later asserts see what the game
        // did to these same instances.
        byte[] progress = (byte[]) GameHarness.get("progress");
        Player music = (Player) GameHarness.get("bgmPlayer");
        GameHarness.choose(2);
        GameHarness.waitForScreen(18);
        // the backlight item is shown but never selected
        assertFalse(((boolean[]) GameHarness.get("menuEnabled"))[1]);
        // DOWN lands on item 2, so the disabled item 1 is passed over.
        GameHarness.press(GameHarness.DOWN);
        assertEquals(2, GameHarness.getInt("menuSelected"));

        // The sound starts on, so the first choice of item 0 turns it off and stops the music, and
        // the second choice turns it back on. Each time, byte 3 of record 1 follows at once.
        GameHarness.choose(0);
        assertEquals(0, progress[3]);
        assertEquals(0, GameHarness.record(1)[3]);
        assertTrue(music.getState() != Player.STARTED);
        GameHarness.choose(0);
        assertEquals(1, progress[3]);
        assertEquals(Player.STARTED, music.getState());
        assertEquals(1, GameHarness.record(1)[3]);

        // Item 2 sets byte 5 to 0 and relabels its own menu entry.
        GameHarness.choose(2);
        assertEquals(0, progress[5]);
        assertEquals(0, GameHarness.record(1)[5]);
        assertEquals("\u52a8\u753b\uff1a\u5173", ((String[]) GameHarness.get("menuItems"))[2]);
        // what the second splash reads at the next start
        GameHarness.call("loadProgress", new Class[0], new Object[0]);
        byte[] loaded = (byte[]) GameHarness.get("progress");
        // loadProgress builds a new array from record 1, so the values below come from storage
        // rather than from the array changed above.
        assertNotSame(progress, loaded);
        assertEquals(0, loaded[5]);
        assertEquals(1, loaded[3]);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForScreen(11);
    }
}
