/*
 * Moves four entries down the main menu, confirms with the left soft key, then polls every 20 ms
 * for up to five seconds.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * 退出 on the main menu ends the loop and the MIDlet is destroyed.
 */
public class ExitTest {
    @Test
    public void exitDestroysTheMidlet() {
        GameHarness.startToMenu();
        Object midlet = GameHarness.get("midlet");
        GameHarness.press(GameHarness.DOWN, 4);
        GameHarness.canvas().keyPressed(GameHarness.SOFT_LEFT);
        long end = System.currentTimeMillis() + 5000;
        // Both must end: the running flag is false, and the bridge no longer returns this MIDlet.
        while (((Boolean) GameHarness.get("running")).booleanValue() || MIDletBridge.getCurrentMIDlet() == midlet) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet was not destroyed");
            }
            GameHarness.pause(20);
        }
    }
}
