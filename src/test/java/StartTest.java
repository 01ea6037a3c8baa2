import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * The MIDlet starts in the emulator, passes the three splashes on its own and shows the
 * main menu with its five items.
 */
public class StartTest {
    @Test
    public void splashesLeadToTheMainMenu() {
        GameHarness.start();
        GameHarness.waitForScreen(2);
        GameHarness.waitForScreen(3);
        GameHarness.waitForScreen(11);
        assertArrayEquals(new String[] {"\u5267\u60c5\u6a21\u5f0f", "\u5bf9\u6218\u6a21\u5f0f", "\u6e38\u620f\u9009\u9879",
                "\u5e2e\u52a9", "\u9000\u51fa"}, (String[]) GameHarness.get("menuItems"));
        // the settings store was made with its three records at the second splash, with the
        // sound on, so the title splash started the music
        assertEquals(6, GameHarness.record(1).length);
        assertEquals(Player.STARTED, ((Player) GameHarness.get("bgmPlayer")).getState());
    }
}
