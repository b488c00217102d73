/*
 * Every test starts a fresh MIDlet at the main menu and ends it afterwards, so no menu, high-score
 * or settings state is shared between tests. Each step goes through Game.press, which calls the
 * canvas's keyPressed and keyReleased directly on the test's thread, so the title screen's fields
 * can be read back by reflection right after a press without waiting.
 */
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import javax.microedition.lcdui.Image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The main menu's items, chosen from the keys through OpeningScreen as BomberCanvas joins it. */
public class MenuTest
{
    private Game game;
    private Object title;

    @Before
    public void setUp() throws Exception
    {
        // The MIDlet has already run its logo and opening here, so the title screen is at menu
        // state 0 with the selector on item 0.
        game = Game.atMenu();
        title = game.title();
    }

    @After
    public void tearDown() throws Exception
    {
        // Ending the MIDlet lets the next test's Game.start wait for a MIDlet other than this one.
        game.exit();
    }

    /**
     * Only presses DOWN, so it reaches the item only from the selector at or above it; when the
     * selector already sits on the item, it just presses SELECT.
     */
    private void choose(int item) throws Exception
    {
        while (Game.num(title, "selectorId") < item)
            game.press(Game.DOWN);
        game.press(Game.SELECT);
    }

    private int window() throws Exception
    {
        // Packs the visible range into one number as scrollTop * 10 + scrollEnd, so 2 means rows
        // 0..2, 13 rows 1..3 and 35 rows 3..5; this works while both stay below 10.
        return Game.num(title, "scrollTop") * 10 + Game.num(title, "scrollEnd");
    }

    @Test
    public void selectionScrollsTheThreeRowWindow() throws Exception
    {
        // rows 0..2 shown: only the down arrow (items below)
        assertEquals(2, window());
        // KEY8 moves the selector down like DOWN: two presses put it on item 2, still inside rows
        // 0..2.
        game.press(Game.KEY8);
        game.press(Game.DOWN);
        assertEquals(2, window());
        game.press(Game.DOWN);
        assertEquals(13, window());
        // From item 3, two presses reach item 5 and the other two show that the selector does not
        // wrap past the last item.
        for (int i = 0; i < 4; i++)
            game.press(Game.DOWN);
        // the last item: the window stops at rows 3..5, only the up arrow remains
        assertEquals(5, Game.num(title, "selectorId"));
        assertEquals(35, window());
        game.press(Game.UP);
        // UP and KEY2 bring the selector to item 3, still inside rows 3..5, so the window stays
        // put.
        game.press(Game.KEY2);
        assertEquals(35, window());
        game.press(Game.UP);
        assertEquals(24, window());
        // From item 2, two presses reach item 0 and the extra two show that the selector does not
        // wrap above the first item.
        for (int i = 0; i < 4; i++)
            game.press(Game.UP);
        assertEquals(0, Game.num(title, "selectorId"));
        assertEquals(2, window());
    }

    @Test
    public void highScoresShowTheStoredTable() throws Exception
    {
        // Both tables are static fields on the canvas class, so the arrays read here are the same
        // ones the high-score screen fills.
        int[] scores = (int[]) game.canvasClass.getField("highScores").get(null);
        String[] names = (String[]) game.canvasClass.getField("highNames").get(null);
        scores[0] = 1;
        names[0] = "XYZ";
        // Overwriting entry 0 first proves that opening the screen reloads the table from the
        // store instead of showing what is in memory.
        choose(1);
        assertEquals(1, game.menuState());
        // the table is read back from the "bomber" store, seeded with the defaults
        assertEquals(500, scores[0]);
        assertEquals("FAN", names[0]);
        // SELECT does nothing on this screen; only the right soft key returns to the menu.
        game.press(Game.SELECT);
        assertEquals(1, game.menuState());
        game.press(Game.RIGHT_SOFT);
        assertEquals(0, game.menuState());
    }

    @Test
    public void subScreensDarkenTheBackdrop() throws Exception
    {
        choose(1);
        // Paints the high-score screen straight into an offscreen image, so the result can be
        // checked without the emulator's display.
        Image screen = Image.createImage(128, 128);
        game.call(title, "paint", screen.getGraphics());
        int[] pixel = new int[1];
        // the menu's sky blue 0x0878e8 under a half-black layer
        screen.getRGB(pixel, 0, 1, 2, 40, 1, 1);
        // Halving each channel of 0x0878e8 gives 0x04, 0x3c and 0x74, which is the expected
        // colour.
        assertEquals(0x043c74, pixel[0] & 0xffffff);
    }

    @Test
    public void settingsFlipMusicCycleDifficultyAndSaveOnLeaving() throws Exception
    {
        choose(2);
        assertEquals(2, game.menuState());
        int music = Game.num(game.canvas, "musicOn");
        game.press(Game.SELECT);
        // SELECT on the first row flips musicOn between 0 and 1, and KEY5 flips it back.
        assertEquals(music ^ 1, Game.num(game.canvas, "musicOn"));
        game.press(Game.KEY5);
        assertEquals(music, Game.num(game.canvas, "musicOn"));
        game.press(Game.DOWN);
        // The difficulty starts at 0 and each SELECT on the second row steps it, wrapping from 2
        // back to 0.
        for (int expected : new int[] {1, 2, 0, 1})
        {
            game.press(Game.SELECT);
            assertEquals(expected, Game.num(game.canvas, "difficulty"));
        }
        int[] scores = (int[]) game.canvasClass.getField("highScores").get(null);
        String[] names = (String[]) game.canvasClass.getField("highNames").get(null);
        // Puts a score of 450 in the last slot, so that saving must sort it above the 400 entry.
        scores[4] = 450;
        names[4] = "BOB";
        game.press(Game.RIGHT_SOFT);
        assertEquals(0, game.menuState());
        assertEquals(2, Game.num(title, "selectorId"));
        // leaving saved the table, sorted: High scores reads it back from the store
        scores[1] = 0;
        // UP moves the selector from 2 to 1, so choose(1) presses SELECT at once.
        game.press(Game.UP);
        choose(1);
        assertEquals(450, scores[1]);
        assertEquals("BOB", names[1]);
        assertEquals(400, scores[2]);
    }

    private Object textPanel(int item, int infoIndex) throws Exception
    {
        // Reads the expected text before the panel opens, from the title screen's info array.
        String text = (String) Game.at(title, "info", infoIndex);
        choose(item);
        assertEquals(item, game.menuState());
        Object panel = Game.get(title, "textPanel");
        StringBuilder all = new StringBuilder();
        for (String line : (String[]) Game.get(panel, "lines"))
            all.append(line);
        // Whitespace is stripped on both sides, because the panel wraps the text into lines and
        // drops the spaces at the breaks.
        assertEquals(text.replaceAll("\\s", ""), all.toString().replaceAll("\\s", ""));
        return panel;
    }

    @Test
    public void helpShowsTheFirstTextAndScrollsWithinIt() throws Exception
    {
        Object panel = textPanel(3, 0);
        int top = Game.num(panel, "textY");
        int content = Game.num(panel, "contentHeight");
        // At the top, UP leaves textY unchanged.
        game.press(Game.UP);
        assertEquals(top, Game.num(panel, "textY"));
        game.press(Game.DOWN);
        // Each scroll step moves the text up by 10 pixels.
        assertEquals(top - 10, Game.num(panel, "textY"));
        game.press(Game.KEY2);
        assertEquals(top, Game.num(panel, "textY"));
        int presses = 0;
        // KEY8 scrolls like DOWN; the loop stops once the thumb reaches the content height, which
        // marks the bottom of the text.
        while (Game.num(panel, "thumbPos") < content)
        {
            game.press(Game.KEY8);
            presses++;
        }
        int bottom = Game.num(panel, "textY");
        // Every press in the loop moved the text a full 10 pixels, so no step was shortened before
        // the bottom.
        assertEquals(top - 10 * presses, bottom);
        game.press(Game.DOWN);
        assertEquals(bottom, Game.num(panel, "textY"));
        game.press(Game.RIGHT_SOFT);
        assertEquals(0, game.menuState());
    }

    @Test
    public void aboutShowsTheSecondText() throws Exception
    {
        textPanel(4, 1);
        game.press(Game.RIGHT_SOFT);
        assertEquals(0, game.menuState());
    }

    @Test
    public void exitEndsTheMidlet() throws Exception
    {
        // The game loop thread is taken before Exit, because after that the MIDlet's state is
        // gone.
        Thread loop = (Thread) Game.get(game.canvas, "gameThread");
        choose(5);
        assertNull(MIDletBridge.getMIDletContext(game.midlet));
        // Exit must stop the loop as well as clear the MIDlet's context; join gives it 5 seconds.
        loop.join(5000);
        assertFalse(loop.isAlive());
    }

    @Test
    public void startOpensTheNewGameContinueSubmenu() throws Exception
    {
        choose(0);
        assertEquals(6, game.menuState());
        // The submenu has two items, so the second DOWN stays on item 1.
        game.press(Game.DOWN);
        game.press(Game.DOWN);
        assertEquals(1, Game.num(title, "selectorId"));
        game.press(Game.RIGHT_SOFT);
        assertEquals(0, game.menuState());
        // Leaving the submenu returns to menu state 0 with the selector reset to Start, and the
        // game state stays 4 throughout.
        assertEquals(0, Game.num(title, "selectorId"));
        assertTrue(game.state() == 4);
    }
}
