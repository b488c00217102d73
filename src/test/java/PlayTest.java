/*
 * Drives stage 0 of a new game from real key events and checks the result through the game's
 * fields. Most tests go through play(), which holds the rivals still and waits for play to begin,
 * then move the hero by holding keys or by writing posX and posY with Game.place. Cells are 24
 * pixels square, so an actor's cell is posY / 24 and posX / 24. The game advances on its own
 * thread in real time, so every effect of a step is awaited with Game.waitFor rather than asserted
 * at once.
 */
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Play on stage 0, from the keys, through BomberCanvas as the MIDlet joins it. */
public class PlayTest
{
    /**
     * Set by each test, so tearDown can end whichever MIDlet the test started.
     */
    private Game game;
    private Object hero;

    @After
    public void tearDown() throws Exception
    {
        game.exit();
    }

    /** New game with the rivals held still, up to play. */
    private void play() throws Exception
    {
        // Two SELECTs on the title menu open Start and choose New game.
        game = Game.newGame();
        // The rivals are frozen before play starts, so none has moved or laid a bomb by the time
        // the test takes control.
        game.freezeRivals();
        game.untilPlay();
        // The hero is object 0 in the canvas's objects array.
        hero = game.hero();
    }

    private int heroNum(String name) throws Exception
    {
        return Game.num(hero, name);
    }

    /** Holds the key until the hero's field stops changing. */
    private void walk(int key, String field) throws Exception
    {
        game.hold(key);
        // Starts at Integer.MIN_VALUE, so the first check can never count as still.
        int[] last = {Integer.MIN_VALUE};
        Game.waitFor("the hero to stop", () -> {
            int now = heroNum(field);
            boolean still = now == last[0];
            last[0] = now;
            // Each reading is about 300 ms apart, so two equal readings mean the hero has stood
            // still for that long while the key is held, not merely between two frames.
            Thread.sleep(300);
            return still;
        });
        game.release(key);
    }

    @Test
    public void newGameShowsTheIntroThenTheTitleThenPlayWithTheHud() throws Exception
    {
        game = Game.newGame();
        // After the two SELECTs the game shows the stage intro, state 11, before play begins.
        assertEquals(11, game.state());
        Object intro = Game.get(game.canvas, "introScreen");
        int start = Game.num(Game.get(intro, "hero"), "posX");
        Game.waitFor("the intro hero walking", () -> Game.num(Game.get(intro, "hero"), "posX") > start + 10);
        assertEquals(0, Game.num(game.canvas, "stageNo", 0));
        Game.waitFor("play", () -> game.state() == 1);
        // Play starts with transitionState 0 while the stage title slides in; untilPlay then waits
        // for it to reach -1.
        assertEquals(0, Game.num(game.canvas, "transitionState"));
        Game.waitFor("the title sliding in", () -> Game.num(game.canvas, "textX") <= 64);
        game.untilPlay();
        Game.waitFor("the HUD raised", () -> Game.num(game.canvas, "hudPos", 0) == 103);
        int time = Game.num(game.canvas, "secondsLeft");
        // The clock has already run during the intro and the title, so the count is below 240 but
        // has not dropped by 40 seconds.
        assertTrue(time > 200 && time <= 240);
    }

    @Test
    public void heroWalksIsStoppedByBlocksAndTheViewFollowsWithinTheMap() throws Exception
    {
        play();
        // row 0 is open up to the block at column 5: the hero stops one pixel short of it, and the
        // view has scrolled since the hero passed four fifths of it
        walk(Game.RIGHT, "posX");
        // With half-width 10, posX 109 puts the hero's right edge at 119, the last pixel before
        // the block at column 5, which starts at 120.
        assertEquals(5 * 24 - 1 - 10, heroNum("posX"));
        assertEquals(5 * 24 - 1 - 102, Game.num(game.canvas, "scrollX"));
        // KEY4 walks left like LEFT: the hero stops with its left edge at pixel 0, and the view
        // returns to the map's left edge.
        walk(Game.KEY4, "posX");
        assertEquals(0, Game.num(game.canvas, "scrollX"));
        assertEquals(10, heroNum("posX"));
        walk(Game.UP, "posY");
        // Row 0 is the top row, so UP stops the hero against the map's top edge, and the view does
        // not scroll above it.
        assertEquals(20, heroNum("posY"));
        assertEquals(0, Game.num(game.canvas, "scrollY"));
    }

    @Test
    public void heroSlidesRoundACornerItOnlyClips() throws Exception
    {
        play();
        // 4 px right of the cell's centre the hero's box clips the block at row 1, column 1
        Game.set(hero, "posX", 16);
        game.hold(Game.KEY8);
        Game.waitFor("the hero past row 1", () -> heroNum("posY") > 60);
        game.release(Game.KEY8);
        // Moving down nudged the hero left to 13, whose right edge at 23 is one pixel short of
        // column 1, and it passed the block without stopping.
        assertEquals(13, heroNum("posX"));
    }

    @Test
    public void hudSlidesAwayWhileTheHeroStandsUnderIt() throws Exception
    {
        play();
        Game.waitFor("the HUD raised", () -> Game.num(game.canvas, "hudPos", 0) == 103);
        // Setting posY to 115 puts the hero over the HUD's band near the bottom of the screen, so
        // the HUD slides down to 128; moving the hero back to row 0 raises it again.
        Game.set(hero, "posY", 115);
        Game.waitFor("the HUD lowered", () -> Game.num(game.canvas, "hudPos", 0) == 128);
        Game.set(hero, "posY", 23);
        Game.waitFor("the HUD raised again", () -> Game.num(game.canvas, "hudPos", 0) == 103);
    }

    @Test
    public void fiveLaysABombUpToTheLimitThatExplodesAfterItsFuse() throws Exception
    {
        play();
        // SELECT lays a bomb like KEY5: it enters dynamicObjects, and cell 0,0 takes the value 35
        // while the bomb lies there.
        game.press(Game.SELECT);
        Vector bombs = game.bombs();
        assertEquals(1, bombs.size());
        assertEquals(35, game.cell(0, 0));
        // The hero's starting bomb limit is 1, so a second bomb is refused while the first is
        // still down.
        game.press(Game.KEY5);
        assertEquals(1, bombs.size());
        Object bomb = bombs.elementAt(0);
        game.hold(Game.DOWN);
        // posY 71 is the bottom of row 2, two rows below the bomb, which is beyond a flame of
        // length 1.
        Game.waitFor("the hero out of reach", () -> heroNum("posY") >= 3 * 24 - 1);
        game.release(Game.DOWN);
        Game.waitFor("the explosion", () -> Game.num(bomb, "state") == 1);
        // flame length 1 in every direction: animation length * 4 + arm + 1
        int[][] arms = (int[][]) Game.get(bomb, "grid");
        for (int arm = 0; arm < 4; arm++)
            assertEquals(4 + arm + 1, arms[arm][1]);
        Game.waitFor("the flames to end", () -> bombs.isEmpty());
        assertEquals(0, game.cell(0, 0));
        // Once the flames end the cell is open again and the hero's bomb count drops back to 0;
        // lives stay at the starting 2 because the flames missed the hero.
        assertEquals(0, heroNum("bombsPlaced"));
        assertEquals(2, heroNum("lives"));
    }

    @Test
    public void flamesAreCutByBlocksBreakBreakablesAndSetOffOtherBombs() throws Exception
    {
        play();
        // Length 2 and a limit of 2 let two bombs lie at once, with flames long enough to reach
        // two cells away.
        Game.set(hero, "flameLength", (byte) 2);
        Game.set(hero, "bombLimit", (byte) 2);
        int objects = Game.num(game.canvas, "totalObjects");
        Game.place(hero, 0, 3);
        game.press(Game.KEY5);
        Vector bombs = game.bombs();
        Object first = bombs.elementAt(0);
        // Waiting for the fuse to reach 12 before laying the second bomb means the second still
        // has a long fuse left when the first explodes.
        Game.waitFor("half the fuse", () -> Game.num(first, "fuse") <= 12);
        // Column 1 is two cells left of the first bomb, inside its left flame of length 2.
        Game.place(hero, 0, 1);
        game.press(Game.KEY5);
        Object second = bombs.elementAt(1);
        // Row 2, column 0 lies outside both bombs' flames, so the hero keeps its lives.
        Game.place(hero, 2, 0);
        Game.waitFor("the first explosion", () -> Game.num(first, "state") == 1);
        int[][] arms = (int[][]) Game.get(first, "grid");
        // up: off the map, full length 2; down: the solid block right below cuts it to 0; left:
        // full length; right: reaches into the breakable block two cells away
        assertEquals(2 * 4 + 1, arms[0][1]);
        // With length 0 and arm 1, the code is 0 * 4 + 1 + 1 = 2.
        assertEquals(0 * 4 + 2, arms[1][1]);
        assertEquals(2 * 4 + 3, arms[2][1]);
        assertEquals(2 * 4 + 4, arms[3][1]);
        // the second bomb goes off while the first one's flames still burn
        Game.waitFor("the second explosion", () -> Game.num(second, "state") == 1);
        assertTrue(bombs.contains(first));
        Game.waitFor("the broken block gone", () -> game.cell(0, 5) == 0);
        // The breakable block was counted among the objects, so breaking it removes exactly one.
        assertEquals(objects - 1, Game.num(game.canvas, "totalObjects"));
        assertEquals(2, heroNum("lives"));
    }

    @Test
    public void rivalsFindTheirWayLayBombsAndRunClear() throws Exception
    {
        // No freezeRivals here: the rivals move and lay bombs on their own.
        game = Game.newGame();
        game.untilPlay();
        Vector bombs = game.bombs();
        Object[] bomb = new Object[1];
        Game.waitFor("a rival's bomb", () -> {
            for (int i = 0; i < bombs.size(); i++)
            {
                Object b = bombs.elementAt(i);
                // Keeps the last bomb in the list whose owner is not the hero, so any rival's bomb
                // will do.
                if (Game.get(b, "owner") != game.hero())
                    bomb[0] = b;
            }
            return bomb[0] != null;
        });
        Object rival = Game.get(bomb[0], "owner");
        Game.waitFor("its explosion", () -> Game.num(bomb[0], "state") == 1);
        int row = Game.num(bomb[0], "row");
        int col = Game.num(bomb[0], "col");
        // The rival's cell comes from its pixel position, the same way as the hero's.
        int rivalRow = Game.num(rival, "posY") / 24;
        int rivalCol = Game.num(rival, "posX") / 24;
        // A Manhattan distance over 1 means the rival is neither on its bomb's cell nor on a cell
        // next to it.
        assertTrue("the rival stands clear of its bomb", Math.abs(rivalRow - row) + Math.abs(rivalCol - col) > 1);
        // State 2 is the hit state, as the hero's loss of a life shows below.
        assertTrue(Game.num(rival, "state") != 2);
    }

    /** Lays a bomb on the rival's cell with the hero and steps the hero away. */
    private void bomb(Object rival) throws Exception
    {
        // held before it stands: a rival back from a lost life decides on its first standing frame
        Game.set(rival, "waitFrames", (byte) 127);
        Game.waitFor("the rival standing", () -> Game.num(rival, "state") == 0);
        // Laying on the rival's own cell makes sure the flame covers it, whichever way the rival
        // would have gone.
        Game.place(hero, Game.num(rival, "posY") / 24, Game.num(rival, "posX") / 24);
        game.press(Game.KEY5);
        // The hero is moved to the corner before the fuse ends, so only the rival is hit.
        Game.place(hero, 0, 0);
    }

    @Test
    public void aRivalLosesALifeComesBackOnAnEmptyCellAndGoesAfterItsLast() throws Exception
    {
        play();
        Object rival = game.object(2);
        // Two lives let the rival come back once before its last life is lost.
        Game.set(rival, "lives", (byte) 2);
        bomb(rival);
        // Losing a life replaces the actor in slot 2 with a new object, so the test waits for the
        // slot's contents to change.
        Game.waitFor("the rival back", () -> game.object(2) != rival);
        Object back = game.object(2);
        assertEquals(1, Game.num(back, "lives"));
        // State 4 is the coming-back state, the same one the hero passes through after losing a
        // life.
        assertEquals(4, Game.num(back, "state"));
        assertEquals(0, game.cell(Game.num(back, "row"), Game.num(back, "col")));
        assertTrue(java.util.Arrays.asList((Object[]) Game.get(game.canvas, "renderList")).contains(back));
        bomb(back);
        Game.waitFor("the rival gone", () -> Game.num(game.canvas, "npcCount") == 1);
        // With the rival gone the spawn range starts one slot earlier, at index 2.
        assertEquals(1, Game.num(game.canvas, "firstSpawnIndex") - 1);
    }

    @Test
    public void flamesCostTheHeroALifeAndTheLastOneEndsTheGame() throws Exception
    {
        play();
        // The bomb is laid on the hero's own cell and the hero never moves, so its flames reach
        // the hero.
        game.press(Game.KEY5);
        Game.waitFor("the hero hit", () -> heroNum("state") == 2);
        Game.waitFor("the hero back", () -> heroNum("state") == 4);
        assertEquals(1, heroNum("lives"));
        Game.waitFor("the hero standing", () -> heroNum("state") == 0);
        // With no lives left, the next hit ends the game instead of bringing the hero back.
        Game.set(hero, "lives", (byte) 0);
        game.press(Game.KEY5);
        Game.waitFor("game over", () -> heroNum("state") == -1);
        // the text falls and settles, then the prompt shows
        Game.waitFor("the text settled", () -> Game.num(game.canvas, "playerStats", 7) == 1);
        assertEquals(55, Game.num(game.canvas, "playerStats", 4));
    }

    @Test
    public void runningOutOfTimeEndsTheGame() throws Exception
    {
        play();
        // One second left makes the clock run out within about a second of play.
        Game.set(game.canvas, "secondsLeft", 1);
        Game.waitFor("game over", () -> heroNum("state") == -1);
        assertEquals(0, Game.num(game.canvas, "secondsLeft"));
        // The hero's lives are untouched, so the game ended on time alone.
        assertEquals(2, heroNum("lives"));
    }

    @Test
    public void theLastRivalGoneClearsTheStageAndTheNextLoadsWrappingAtTen() throws Exception
    {
        play();
        // Stage 9 is played with the stage-0 map already loaded, so clearing it leads to stage 10.
        Game.set(game.canvas, "stageNo", new byte[] {9, 0});
        // A limit of 2 lets both rivals be bombed without waiting for the first bomb to end.
        Game.set(hero, "bombLimit", (byte) 2);
        bomb(game.object(1));
        bomb(game.object(2));
        Game.waitFor("the stage cleared", () -> Game.num(game.canvas, "transitionState") == 1);
        // Clearing the stage puts its message into the first slot of messages.
        assertEquals("恭喜过关", ((String[]) Game.get(game.canvas, "messages"))[0]);
        Game.waitFor("the next stage's intro", () -> game.state() == 11);
        game.untilPlay();
        assertEquals(10, Game.num(game.canvas, "stageNo", 0));
        // stage 10 reads stage 0's file again
        assertEquals(11, Game.num(game.canvas, "mapCols"));
        // Stage 0's map has 11 columns and two rivals.
        assertEquals(2, Game.num(game.canvas, "npcCount"));
    }

    @Test
    public void rightSoftKeyAndLeavingTheScreenPause() throws Exception
    {
        play();
        // The right soft key toggles between play, state 1, and pause, state 5.
        game.press(Game.RIGHT_SOFT);
        assertEquals(5, game.state());
        // while paused the keys move nothing
        game.hold(Game.RIGHT);
        assertEquals(0, heroNum("state"));
        assertEquals(0, heroNum("moveX"));
        game.release(Game.RIGHT);
        game.press(Game.RIGHT_SOFT);
        assertEquals(1, game.state());
        // hideNotify, which the platform calls when the canvas leaves the screen, pauses the game
        // in the same way.
        game.call(game.canvas, "hideNotify");
        assertEquals(5, game.state());
        game.press(Game.RIGHT_SOFT);
        assertEquals(1, game.state());
    }

    @Test
    public void inGameMenuContinuesAndGoesBackToTheTitleMenu() throws Exception
    {
        play();
        game.press(Game.LEFT_SOFT);
        // The left soft key opens the in-game menu, state 12; SELECT on its first item returns to
        // play.
        assertEquals(12, game.state());
        game.press(Game.SELECT);
        assertEquals(1, game.state());
        game.press(Game.LEFT_SOFT);
        game.press(Game.DOWN);
        // KEY5 chooses the second item, which leads back to the title menu at menu state 0.
        game.press(Game.KEY5);
        assertEquals(4, game.state());
        assertEquals(0, game.menuState());
        // Going back reloads the title's cover image.
        assertTrue(((Object[]) Game.get(game.title(), "coverImage"))[0] != null);
        // the title menu works again: Start opens its submenu
        game.press(Game.SELECT);
        assertEquals(6, game.menuState());
    }

    @Test
    public void inGameMenuExits() throws Exception
    {
        play();
        game.press(Game.LEFT_SOFT);
        // The third item ends the MIDlet, so its context is gone.
        game.press(Game.DOWN);
        game.press(Game.DOWN);
        game.press(Game.SELECT);
        assertNull(MIDletBridge.getMIDletContext(game.midlet));
    }
}
