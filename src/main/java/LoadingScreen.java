/*
 * Shows the logo for a fixed number of frames, then hands control to the opening screen. The owner
 * calls render once per frame and timer counts those calls. During phaseIn the logo is drawn in a
 * 78-pixel band, and during phaseOut in an 84-pixel band. At the end the logo is released and the
 * owner switches to the opening menu with gameState 4.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScreen
{

    public BomberCanvas owner;
    public short width;
    public short height;
    private Image logoImage;
    public boolean phaseIn = true;
    public boolean phaseOut = false;
    private byte timer = 0;

    public LoadingScreen(short width, short height, BomberCanvas owner)
    {
        this.width = width;
        this.height = height;
        this.owner = owner;
        init();
    }

    private void init()
    {
        BomberCanvas.lastEvent = "Loading.init";
        logoImage = GameUtils.loadImage("/Image/logo40.png");
        timer = 0;
    }

    public final void render(Graphics graphics)
    {
        BomberCanvas.lastEvent = "Loading.render";
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, width, height);
        try
        {
            if(phaseIn)
            {
                graphics.setClip(0, (height - 78) / 2, width, 78);
                // Anchor 17 is HCENTER|TOP; the image top sits 84 pixels above the clip band, so
                // only its lower rows can show.
                graphics.drawImage(logoImage, width / 2, (height - 78) / 2 - 84, 17);
                // timer is tested before the increment below, so phaseIn draws with timer 0 to 20.
                // The reset is followed by that increment, so phaseOut starts at 1 and hands off
                // on its 40th call.
                if(timer == 20)
                {
                    phaseIn = false;
                    phaseOut = true;
                    timer = 0;
                }
            } else
            if(phaseOut)
            {
                graphics.setClip(0, (height - 84) / 2, width, 84);
                graphics.drawImage(logoImage, width / 2, (height - 84) / 2, 17);
                if(timer == 40)
                {
                    timer = 0;
                    cleanup();
                    System.out.println("resLoading init");
                    owner.createIntro();
                    owner.isHighScore = false;
                    owner.listScreen = new OpeningScreen(width, height, owner);
                    BomberCanvas.gameState = 4;
                    System.gc();
                }
            }
            timer++;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    private void cleanup()
    {
        BomberCanvas.lastEvent = "Loading.clean";
        logoImage = null;
        System.gc();
    }
}
