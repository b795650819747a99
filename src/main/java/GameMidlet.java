import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import billing.Billing;

/**
 * The program's start. It creates the one GameScreen, shows it and starts its game thread. The
 * trial version's purchase check asks the billing service whether the full version was bought.
 */
public class GameMidlet extends MIDlet {
    public static GameMidlet instance;
    private GameScreen screen;

    public GameMidlet() {
        instance = this;
    }

    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen(this);
            Display.getDisplay(this).setCurrent(screen);
            GameScreen.gameThread.start();
        } else {
            Display.getDisplay(this).setCurrent(screen);
        }
    }

    protected void pauseApp() {
    }

    /** Stops the game and ends the program. */
    public void destroyApp(boolean unconditional) {
        GameScreen.stopGame();
        notifyDestroyed();
    }

    /** Asks the billing service to buy the full version. */
    public void requestUnlock() {
        Billing.purchase();
    }

    /** Whether the full version was bought. */
    public boolean isUnlocked() {
        return Billing.isPaid();
    }
}
