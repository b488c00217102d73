/*
 * Drives a running game through reflection to check end-of-game scoring, high-score name entry and
 * the "bomber" record store, including a restart on a file-backed store. Each test starts its own
 * Game on a memory or file store, and tearDown exits whichever instance the field holds last. The
 * static highScores and highNames arrays on the canvas class are the in-memory table, and the
 * tests compare them with what the store gives back. The default table is 500, 400, 300, 200, 100,
 * each named FAN.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Scoring, name entry and the "bomber" record store, through BomberCanvas and RecordStorage. */
public class ScoreTest
{
    /**
     * The restart test reassigns this field, so tearDown exits the second instance rather than the
     * one already exited.
     */
    private Game game;

    @BeforeClass
    public static void emulatorHome() throws Exception
    {
        // MicroEmulator keeps its file record stores under the user's home
        System.setProperty("user.home", Files.createTempDirectory("bomber").toString());
    }

    @After
    public void tearDown() throws Exception
    {
        game.exit();
    }

    /**
     * Field.get hands back the live static array, so writes to it change the game's own table.
     */
    private int[] scores() throws Exception
    {
        return (int[]) game.canvasClass.getField("highScores").get(null);
    }

    private String[] names() throws Exception
    {
        return (String[]) game.canvasClass.getField("highNames").get(null);
    }

    private Object play(String rms) throws Exception
    {
        game = Game.newGame(rms);
        game.freezeRivals();
        game.untilPlay();
        return game.hero();
    }

    /** Ends the game on the hero's last life, with the time left, and waits for the prompt. */
    private void loseLastLife(Object hero) throws Exception
    {
        // The hero's state of -1 marks game over, and playerStats[7] of 1 marks the prompt.
        Game.set(hero, "lives", (byte) 0);
        game.press(Game.KEY5);
        Game.waitFor("game over", () -> Game.num(hero, "state") == -1);
        Game.waitFor("the prompt", () -> Game.num(game.canvas, "playerStats", 7) == 1);
    }

    /** Ends the game with the time run out, and waits for the prompt. */
    private void runOutOfTime(Object hero) throws Exception
    {
        // With one second left the clock runs out on its own, and the wait needs game over and the
        // prompt at once.
        Game.set(game.canvas, "secondsLeft", 1);
        Game.waitFor("the prompt", () -> Game.num(hero, "state") == -1 && Game.num(game.canvas, "playerStats", 7) == 1);
    }

    private void enterName() throws Exception
    {
        // The twelve presses must leave the name buffer reading ZCB; SELECT then confirms it.
        for (int key : new int[] {Game.UP, Game.RIGHT, Game.DOWN, Game.KEY8, Game.KEY6, Game.RIGHT, Game.KEY2, Game.DOWN, Game.DOWN, Game.LEFT, Game.KEY4, Game.LEFT})
            game.press(key);
        assertEquals("ZCB", new String((char[]) game.canvasClass.getField("nameChars").get(null)));
        game.press(Game.SELECT);
    }

    @Test
    public void gameOverScoresCoinsAndTimeAndANewHighScoreTakesAName() throws Exception
    {
        Object hero = play("memory");
        Object carried = Game.get(Game.get(game.canvas, "introScreen"), "hero");
        // a silver coin counts 150 and a copper one 100
        ((int[]) Game.get(carried, "coinCounts"))[1] = 1;
        ((int[]) Game.get(carried, "coinCounts"))[2] = 1;
        loseLastLife(hero);
        int time = Game.num(game.canvas, "secondsLeft");
        game.press(Game.KEY5);
        // One silver and one copper coin give 150 + 100 = 250, and the seconds left are added, so
        // 200 seconds give 450.
        assertEquals(250 + time, Game.num(game.canvas, "totalScore"));
        assertEquals(3, game.state());
        // State 3 is name entry and rank is a 0-based slot: 1 means below 500 and above 400, so
        // this needs between 150 and 250 seconds left, and the old 100 drops off the end.
        assertEquals(1, Game.num(game.canvas, "rank"));
        enterName();
        assertEquals(4, game.state());
        assertEquals(0, game.menuState());
        assertEquals("ZCB", names()[1]);
        // the sorted table was saved: High scores reads it back from the store
        names()[1] = "XYZ";
        scores()[1] = 0;
        // DOWN then SELECT opens High scores; slot 1 coming back as ZCB and 250 + time shows the
        // table was stored before the menu was opened.
        game.press(Game.DOWN);
        game.press(Game.SELECT);
        assertArrayEquals(new String[] {"FAN", "ZCB", "FAN", "FAN", "FAN"}, names());
        assertArrayEquals(new int[] {500, 250 + time, 400, 300, 200}, scores());
    }

    @Test
    public void aTotalThatBeatsNoEntryGoesStraightToTheMenu() throws Exception
    {
        Object hero = play("memory");
        // With no coins the total falls short of every entry, so state 4 with menu state 0, the
        // main menu, follows at once and the table is untouched.
        runOutOfTime(hero);
        game.press(Game.KEY5);
        assertEquals(4, game.state());
        assertEquals(0, game.menuState());
        assertArrayEquals(new int[] {500, 400, 300, 200, 100}, scores());
    }

    @Test
    public void aTieRanksBelowTheEqualEntry() throws Exception
    {
        Object hero = play("memory");
        runOutOfTime(hero);
        // The total is set after game over but before KEY5 is read, so the ranking uses 200 rather
        // than the played score.
        Game.set(game.canvas, "totalScore", 200);
        game.press(Game.KEY5);
        // Tying slot 3's 200 puts the entry at slot 4, below the equal one, pushing out 100; AAA
        // is the name before any entry.
        assertEquals(4, Game.num(game.canvas, "rank"));
        assertArrayEquals(new int[] {500, 400, 300, 200, 200}, scores());
        assertArrayEquals(new String[] {"FAN", "FAN", "FAN", "FAN", "AAA"}, names());
    }

    @Test
    public void theTableAndTheStageReachedOutliveARestart() throws Exception
    {
        Object hero = play("file");
        Game.set(hero, "bombLimit", (byte) 2);
        for (int i = 1; i <= 2; i++)
        {
            Object rival = game.object(i);
            // Positions are pixels on a 24-pixel grid, so dividing by 24 gives the rival's tile,
            // passed row first.
            Game.place(hero, Game.num(rival, "posY") / 24, Game.num(rival, "posX") / 24);
            game.press(Game.KEY5);
        }
        Game.place(hero, 0, 0);
        Game.waitFor("stage 2", () -> game.state() == 11);
        game.freezeRivals();
        game.untilPlay();
        game.freezeRivals();
        // The hero is looked up again after the stage change rather than reused.
        hero = game.hero();
        loseLastLife(hero);
        game.press(Game.KEY5);
        enterName();
        // Starting again on the same file store is the restart: the table must still hold ZCB, and
        // play must resume at stageNo[0] of 1, the second stage, on a 13-column map.
        game.exit();

        game = Game.atMenu("file");
        game.press(Game.DOWN);
        game.press(Game.SELECT);
        assertTrue(Arrays.asList(names()).contains("ZCB"));
        game.press(Game.RIGHT_SOFT);
        game.press(Game.UP);
        game.press(Game.SELECT);
        game.press(Game.DOWN);
        game.press(Game.SELECT);
        game.untilPlay();
        assertEquals(1, Game.num(game.canvas, "stageNo", 0));
        assertEquals(13, Game.num(game.canvas, "mapCols"));
    }

    @Test
    public void aFirstStartSeedsTheStoreWithTheDefaultTable() throws Exception
    {
        game = Game.start("memory");
        RecordStore store = RecordStore.openRecordStore("bomber", false);
        // Record IDs start at 1: record 1 is the 8-byte header, record 2 the table as five ints
        // then one UTF string of the five names run together.
        assertEquals(2, store.getNumRecords());
        assertEquals(8, store.getRecord(1).length);
        DataInputStream table = new DataInputStream(new ByteArrayInputStream(store.getRecord(2)));
        for (int score : new int[] {500, 400, 300, 200, 100})
            assertEquals(score, table.readInt());
        assertEquals("FANFANFANFANFAN", table.readUTF());
        store.closeRecordStore();
    }

    @Test
    public void sortingKeepsEachNameWithItsScore() throws Exception
    {
        game = Game.start("memory");
        // The two 300s keep their input order, BBB before DDD, and each name moves with its value.
        int[] values = {100, 300, 200, 300};
        String[] names = {"AAA", "BBB", "CCC", "DDD"};
        game.midlet.getClass().getClassLoader().loadClass("RecordStorage")
            .getMethod("sortByValue", int[].class, String[].class).invoke(null, values, names);
        assertArrayEquals(new int[] {300, 300, 200, 100}, values);
        assertArrayEquals(new String[] {"BBB", "DDD", "CCC", "AAA"}, names);
    }

    @Test
    public void aSavedHeaderAndTableLoadBackAsTheyWere() throws Exception
    {
        game = Game.start("memory");
        Object storage = game.midlet.getClass().getClassLoader().loadClass("RecordStorage")
            .getConstructor(String.class).newInstance("roundtrip");
        // The first load on the new roundtrip store is given a default header, names and values
        // before save writes the real ones.
        game.call(storage, "load", new byte[] {0, 0}, new String[] {"FAN", "FAN"}, new int[] {2, 1});
        game.call(storage, "save", new byte[] {7, 3}, new String[] {"LOW", "TOP"}, new int[] {5, 9});
        byte[] header = new byte[2];
        String[] names = {"???", "???"};
        int[] values = new int[2];
        // Fresh arrays get the header unchanged but the pairs highest first, 9 with TOP then 5
        // with LOW, so the table is sorted on its way through save and load.
        game.call(storage, "load", header, names, values);
        assertArrayEquals(new byte[] {7, 3}, header);
        assertArrayEquals(new String[] {"TOP", "LOW"}, names);
        assertArrayEquals(new int[] {9, 5}, values);
    }
}
