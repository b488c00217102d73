/*
 * Calls the canvas's own rule methods directly, by name and argument count, while the game is
 * paused in state 5, so that the game thread does not change the grid or the object tables between
 * a call and its checks. The rivals are frozen as well, so no rival decides on its own during a
 * test. The last test only starts the MIDlet to reach its class loader and drives a SpriteSheet on
 * its own.
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules play rests on, run in the started game while it is paused. */
public class RulesTest
{
    private Game game;

    @After
    public void tearDown() throws Exception
    {
        game.exit();
    }

    private void pausedPlay() throws Exception
    {
        game = Game.newGame();
        game.freezeRivals();
        game.untilPlay();
        game.press(Game.RIGHT_SOFT);
        // The pause takes effect through the canvas state, so the test waits for state 5 before
        // calling any rule.
        Game.waitFor("the pause", () -> game.state() == 5);
    }

    private byte[][] grid() throws Exception
    {
        // Each row is cloned because cloning only the outer array would still share the rows the
        // game writes into.
        byte[][] grid = (byte[][]) Game.get(game.canvas, "tileGrid");
        byte[][] copy = new byte[grid.length][];
        for (int i = 0; i < grid.length; i++)
            copy[i] = grid[i].clone();
        return copy;
    }

    @Test
    public void pathFindingLeavesARouteOfOpenNeighboursAndRestoresTheGrid() throws Exception
    {
        pausedPlay();
        Object rival = game.object(1);
        byte[][] before = grid();
        // The search may mark cells while it runs, but the grid must match the copy taken before
        // the call.
        assertTrue((Boolean) game.call(game.canvas, "findPath", rival, (byte) 0, (byte) 0));
        assertArrayEquals(before, grid());
        Stack history = (Stack) Game.get(rival, "history");
        int row = Game.num(rival, "row");
        int col = Game.num(rival, "col");
        // Popping starts next to the rival, and each step must be one open cell away from the
        // previous one.
        while (!history.isEmpty())
        {
            byte[] step = (byte[]) history.pop();
            assertEquals(1, Math.abs(step[0] - row) + Math.abs(step[1] - col));
            row = step[0];
            col = step[1];
            assertEquals(0, before[row][col]);
        }
        // The last step is the target 0,0, so the bottom of the stack holds the destination.
        assertEquals(0, row + col);
        // a block's cell is never reached, and one is already where it stands
        assertFalse((Boolean) game.call(game.canvas, "findPath", rival, (byte) 1, (byte) 1));
        assertArrayEquals(before, grid());
        assertFalse((Boolean) game.call(game.canvas, "findPath", rival, (byte) Game.num(rival, "row"), (byte) Game.num(rival, "col")));
    }

    private void checkInStep() throws Exception
    {
        int total = Game.num(game.canvas, "totalObjects");
        // The objects array holds the hero first, then the rivals, then the spawned blocks from
        // firstSpawnIndex on.
        assertEquals(total, 1 + Game.num(game.canvas, "npcCount") + Game.num(game.canvas, "spawnCount"));
        Object[] objects = (Object[]) Game.get(game.canvas, "objects");
        List<Object> drawn = new ArrayList<>(Arrays.asList((Object[]) Game.get(game.canvas, "renderList")).subList(0, total));
        for (int i = 0; i < total; i++)
        {
            assertEquals(i, Game.num(objects[i], "slot"));
            // Removing each object from the copy once means a missing or doubled entry in the
            // render list fails the check.
            assertTrue(drawn.remove(objects[i]));
        }
    }

    @Test
    public void removingObjectsKeepsTheRangesAndTheRenderListInStep() throws Exception
    {
        pausedPlay();
        int first = Game.num(game.canvas, "firstSpawnIndex");
        int blocks = Game.num(game.canvas, "spawnCount");
        // A spawned block: removing it clears its grid cell and shrinks only the block range.
        Object block = game.object(first + 3);
        int row = Game.num(block, "row");
        int col = Game.num(block, "col");
        game.call(game.canvas, "removeObject", first + 3);
        assertEquals(blocks - 1, Game.num(game.canvas, "spawnCount"));
        assertEquals(0, game.cell(row, col));
        checkInStep();
        Object rival = game.object(2);
        // the rival's bomb outlives the shift of its slot: it ends on its own owner
        assertTrue((Boolean) game.call(game.canvas, "tryPlaceBomb", rival));
        Game.place(rival, 2, 10);
        // Removing rival 1 moves every later object down one slot, so rival 2 moves into slot 1
        // and the block range starts one slot earlier.
        game.call(game.canvas, "removeObject", 1);
        assertEquals(1, Game.num(game.canvas, "npcCount"));
        assertEquals(first - 1, Game.num(game.canvas, "firstSpawnIndex"));
        assertEquals(rival, game.object(1));
        checkInStep();
        // Unpausing lets the bomb's fuse run down.
        game.press(Game.RIGHT_SOFT);
        Game.waitFor("the rival's bomb to end", () -> game.bombs().isEmpty());
        // The bomb still found its owner after the shift, so the rival's own bomb count went back
        // to 0.
        assertEquals(0, Game.num(rival, "bombsPlaced"));
    }

    @Test
    public void aRivalThatLaysABombRunsToACellOutOfItsFlames() throws Exception
    {
        pausedPlay();
        Object rival = game.object(2);
        Stack history = (Stack) Game.get(rival, "history");
        // With no route left in its history, advanceActor makes a fresh decision, and laying a
        // bomb is part of it.
        history.removeAllElements();
        // on row 0, column 7: the block at column 5 opens the search; column 6 lies in the flame
        Game.place(rival, 0, 7);
        game.call(game.canvas, "advanceActor", rival);
        assertEquals(35, game.cell(0, 7));
        // The bottom of the history stack is the route's destination; when the history is empty
        // the pivot holds it instead.
        byte[] target = (byte[]) (history.isEmpty() ? Game.get(rival, "pivot") : history.firstElement());
        // Column 8 is next to the bomb at column 7, so the chosen cell is column 9.
        assertArrayEquals(new byte[] {0, 9}, target);
    }

    @Test
    public void spriteSheetStepsFramesByTheirDurationsAndReportsTheWrap() throws Exception
    {
        // The MIDlet only has to be loaded: SpriteSheet lives in its class loader.
        game = Game.start("memory");
        Object sheet = game.midlet.getClass().getClassLoader().loadClass("SpriteSheet")
            .getConstructor(short.class, short.class).newInstance((short) 128, (short) 128);
        game.call(sheet, "loadSprite", "smoke", 0);
        // state[0] is the frame, and state[3] counts calls within it; -1 marks no animation set
        // yet.
        int[] state = {-1, -1, -1, 0};
        // Switching to a new animation starts it from zero and returns false.
        assertFalse((Boolean) game.call(sheet, "setAnim", 0, false, state, true));
        assertArrayEquals(new int[] {0, 0, 0, 0}, state);
        // smoke: frames 0, 1, 0, 1, three calls each
        for (int call = 1; call < 12; call++)
        {
            assertFalse((Boolean) game.call(sheet, "advanceAnim", state));
            // Calls 1 and 2 show frame 0, calls 3 to 5 frame 1, calls 6 to 8 frame 0 and calls 9
            // to 11 frame 1, which is call / 3 % 2.
            assertEquals(call / 3 % 2, state[0]);
        }
        // The twelfth call passes the end of the frames, returns true and starts over at zero.
        assertTrue((Boolean) game.call(sheet, "advanceAnim", state));
        assertArrayEquals(new int[] {0, 0, 0, 0}, state);
        // This single step sets state[3] to 1, so the next calls can show whether setAnim keeps it
        // or clears it.
        game.call(sheet, "advanceAnim", state);
        // the same animation without a reset keeps its place and returns the caller's default
        assertTrue((Boolean) game.call(sheet, "setAnim", 0, false, state, true));
        assertEquals(1, state[3]);
        // Passing true for the second argument restarts the same animation, clearing state[3].
        game.call(sheet, "setAnim", 0, true, state, true);
        assertEquals(0, state[3]);
    }
}
