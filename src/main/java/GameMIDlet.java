/*
 * Starts the game from the constructor. Depending on nameEntryEnabled, it either shows a name form
 * or calls startGame with an empty name. startGame builds a BomberCanvas, displays it and starts
 * it, and destroyApp stops that canvas before notifying the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet
{
    public BomberCanvas gamecanvas;
    public NameInputForm nameEntryScreen;
    public boolean nameEntryEnabled;


    public GameMIDlet()
    {
        nameEntryEnabled = false;
        if(nameEntryEnabled)
        {
            nameEntryScreen = new NameInputForm(this, "enter name");
            Display.getDisplay(this).setCurrent(nameEntryScreen);
        } else
        {
            startGame("");
        }
    }

    public final void pauseApp()
    {
    }

    public final void startApp()
    {
    }

    public final void exit()
    {
        destroyApp(true);
    }

    public final void destroyApp(boolean cond)
    {
        // gamecanvas is set only by startGame, so destroyApp depends on startGame having run
        // first.
        gamecanvas.stopGame();
        notifyDestroyed();
    }

    public final void startGame(String name)
    {
        nameEntryScreen = null;
        gamecanvas = new BomberCanvas(this, name);
        Display.getDisplay(this).setCurrent(gamecanvas);
        gamecanvas.startGame();
    }
}
