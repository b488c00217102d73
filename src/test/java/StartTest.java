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
        game.press(Game.UP);
        assertEquals(7, game.menuState());
        game.press(Game.KEY5);
        assertEquals(0, game.menuState());
        assertEquals(4, game.state());
    }
}
