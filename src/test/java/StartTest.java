import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest
{
    private Game game;

    @After
    public void tearDown() throws Exception
    {
        game.exit();
    }

    @Test
    public void logoThenOpeningThenMenuOnFive() throws Exception
    {
        game = Game.start("memory");
        Game.waitFor("the logo", () -> game.state() == 0);
        Game.waitFor("the title screen", () -> game.state() == 4);
        Object title = game.title();
        assertEquals(title.getClass().getName(), "OpeningScreen");
        assertEquals(7, game.menuState());
        // the 5 key is taken only once every clip has played: before that it is ignored
        game.press(Game.KEY5);
        assertEquals(7, game.menuState());
        Game.waitFor("the four clips", () -> (Integer) Game.get(title, "opCount") == 4);
        // the cloud stays where its clip left it: its bottom edge on the clip's last value
        short[][][] anim = (short[][][]) Game.get(title, "anim");
        Image screen = Image.createImage(128, 128);
        game.call(title, "paint", screen.getGraphics());
        int[] pixel = new int[2];
        screen.getRGB(pixel, 0, 1, 64, anim[1][anim[1].length - 1][0] - 1, 1, 1);
        ((Image) Game.get(title, "cloudImg")).getRGB(pixel, 1, 1, 0, 0, 1, 1);
        assertEquals(pixel[1] & 0xffffff, pixel[0] & 0xffffff);
        game.press(Game.UP);
        assertEquals(7, game.menuState());
        game.press(Game.KEY5);
        assertEquals(0, game.menuState());
        assertEquals(4, game.state());
    }
}
