/*
 * Checks TextPager's line breaking by loading it from a started game's class loader, building a
 * 128 by 128 pager and laying text into an 80 by 60 box with the default font. Each test reads
 * back the lines array and measures it with that same Font.
 */
import javax.microedition.lcdui.Font;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** TextPager's line breaking, in the started MIDlet's class loader with the device's font. */
public class TextPagerTest
{
    private Game game;
    private Object pager;
    private final Font font = Font.getDefaultFont();

    @Before
    public void setUp() throws Exception
    {
        game = Game.start("memory");
        pager = game.midlet.getClass().getClassLoader().loadClass("TextPager")
            .getConstructor(int.class, int.class, boolean.class).newInstance(128, 128, true);
    }

    @After
    public void tearDown() throws Exception
    {
        game.exit();
    }

    private String[] layout(String text) throws Exception
    {
        game.call(pager, "layout", 0, 0, 80, 60, font, text, 0xffffff, null);
        return (String[]) Game.get(pager, "lines");
    }

    @Test
    public void wordsAreNeverSplitAndEveryLineFits() throws Exception
    {
        String text = "the quick brown fox jumps over the lazy dog again and again";
        String[] lines = layout(text);
        assertTrue(lines.length > 2);
        // 75 pixels rounded down to whole B widths: with a 6-pixel B, 75 - 3 = 72.
        int width = 75 - 75 % font.charWidth('B');
        StringBuilder joined = new StringBuilder();
        for (String line : lines)
        {
            assertTrue(line, font.stringWidth(line.trim()) <= width);
            joined.append(line.trim()).append(' ');
        }
        // Trimmed lines rejoined, with space runs collapsed, must give back the text, so no word
        // was cut or lost.
        assertEquals(text, joined.toString().trim().replaceAll(" +", " "));
    }

    @Test(timeout = 30000)
    public void aWordWiderThanTheLineTakesALineOfItsOwn() throws Exception
    {
        String word = "abcdefghijklmnopqrstuvwxyz";
        String[] lines = layout("ab " + word + " cd");
        // The 26-letter word is wider than the line, so it stands alone between ab and cd.
        assertEquals(3, lines.length);
        assertEquals(word, lines[1].trim());
        assertEquals("cd", lines[2].trim());
    }

    @Test
    public void newlineEndsTheLineAndCrLfAddsNoEmptyLine() throws Exception
    {
        String[] lines = layout("ab\ncd");
        assertEquals(2, lines.length);
        assertEquals("ab", lines[0].trim());
        assertEquals("cd", lines[1].trim());
        // For two lines the expected height is 4 + (2 + h) * 2 + 2, so a 12-pixel font gives 34.
        assertEquals(2, layout("ab\r\ncd").length);
        // the content height, and so the scroll range, follows the line count
        assertEquals(4 + (2 + font.getHeight()) * 2 + 2, Game.num(pager, "contentHeight"));
    }
}
