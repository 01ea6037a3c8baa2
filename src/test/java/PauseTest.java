import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Nothing runs while the MIDlet is paused or the canvas hidden, and it comes back without
 * stale keys and with a full redraw. The story intro scrolls a pixel a tick, which shows whether
 * the loop runs.
 */
public class PauseTest {
    private static int scroll() {
        return ((int[]) GameHarness.get("textViewport"))[5];
    }

    @Test
    public void pauseHoldsTheLoopAndResumeDropsStaleKeys() {
        GameHarness.startToMenu();
        GameHarness.choose(0);
        GameHarness.waitForScreen(31);
        GameMidlet midlet = (GameMidlet) GameHarness.get("midlet");
        midlet.pauseApp();
        GameHarness.pause(250);
        int offset = scroll();
        GameHarness.canvas().keyPressed(GameHarness.SOFT_LEFT);
        GameHarness.pause(400);
        assertEquals(offset, scroll());
        assertEquals(31, GameHarness.screen());
        GameHarness.set("needsRedraw", Boolean.FALSE);
        midlet.startApp();
        assertEquals(-1, GameHarness.getInt("pressedAction"));
        assertEquals(-1, GameHarness.getInt("heldAction"));
        assertTrue(((Boolean) GameHarness.get("needsRedraw")).booleanValue());
        GameHarness.pause(400);
        assertTrue(scroll() < offset);
        assertEquals(31, GameHarness.screen());

        // hiding the canvas pauses it too, and showing it resumes
        GameHarness.canvas().hideNotify();
        GameHarness.pause(250);
        offset = scroll();
        GameHarness.pause(300);
        assertEquals(offset, scroll());
        GameHarness.canvas().showNotify();
        GameHarness.pause(300);
        assertTrue(scroll() < offset);
    }
}
