import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Midlet extends MIDlet {
    static Midlet instance;
    private Game game;

    public Midlet() {
        // quit() reaches the MIDlet through this instance.
        instance = this;
    }

    protected final void startApp() {
        // on a resume the display keeps what it showed, the game or its high-score table
        if (this.game == null) {
            this.game = new Game();
            Display.getDisplay(this).setCurrent(this.game);
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }

    /**
     * destroyApp runs here, since the platform does not call it after notifyDestroyed.
     */
    static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
