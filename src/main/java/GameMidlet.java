/*
 * Routes the device's MIDlet lifecycle callbacks to static WarCanvas calls that start, pause and
 * stop the game.
 */
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    protected final void startApp() {
        WarCanvas.startGame(this);
    }

    protected final void pauseApp() {
        WarCanvas.pause();
    }

    protected final void destroyApp(boolean unconditional) {
        WarCanvas.stopGame();
    }
}
