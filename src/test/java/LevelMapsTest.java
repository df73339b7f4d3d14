/*
 * Loads each of the 30 levels by painting the game until it reaches screen state 9, then checks
 * its map: the start tile, the switch records in objectMap, and the goal tiles. A breadth-first
 * roll over plain floor shows that the goal can be reached standing upright. A second test queues
 * rectangles with ImageScaler.fillRect at different depths, paints once and reads pixels back. The
 * emulator must be started first.
 */
import static org.junit.Assert.*;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The 30 level maps and the board's draw queue, as the game loads and draws them. */
public class LevelMapsTest {
    @BeforeClass
    public static void launch() throws Exception {
        Emulator.start();
    }

    @Test
    public void everyLevelHoldsItsStartSwitchesAndBridgesAndAGoalReachedUpright() throws Exception {
        Image screen = Image.createImage(176, 220);
        for (int level = 0; level < 30; level++) {
            WoodPuzzleCanvas game = new WoodPuzzleCanvas(null, (byte) 29, (byte) level, null);
            WoodPuzzleCanvas.setScreen((byte) 15);
            // Loading happens only through paint calls, so the loop keeps painting until state 9,
            // and a level that never gets there leaves the test spinning.
            while (WoodPuzzleCanvas.screenState != 9)
                game.paint(screen.getGraphics());
            GameMap map = Emulator.get(game, "map");
            String at = "level " + (level + 1);
            int startX = (byte) Emulator.get(game, "cursorX"), startY = (byte) Emulator.get(game, "cursorY");
            Set<Integer> blocked = new HashSet<>();
            assertFloor(map, startX, startY, at + " start");
            // A null objectMap counts as no switches. Bytes 2 and 3 hold the switch x and y. Kind
            // 1 then carries two split targets, and any other kind carries three-byte groups whose
            // first two bytes are a bridge tile's x and y.
            for (byte[] s : map.objectMap == null ? new byte[0][] : map.objectMap) {
                assertFloor(map, s[2], s[3], at + " switch");
                // Switch tiles go into blocked with the same x<<8|y key that plain uses, so the
                // roll search never steps on one.
                blocked.add(s[2] << 8 | s[3]);
                if (s[0] == 1) {
                    assertFloor(map, s[5], s[6], at + " split target");
                    assertFloor(map, s[7], s[8], at + " split target");
                } else {
                    // j + 2 < s.length stops at the last whole group, and isBridge, like isEmpty,
                    // takes y first.
                    for (int j = 5; j + 2 < s.length; j += 3)
                        assertTrue(at + " bridge", map.isBridge(s[j + 1], s[j]));
                }
            }
            int goals = 0;
            for (int y = 0; y < map.tiles.length; y++)
                for (int x = 0; x < map.tiles[y].length; x++)
                    if (map.isGoal(y, x)) {
                        goals++;
                        assertTrue(at + " goal reached upright", reachedUpright(map, blocked, startX, startY, x, y));
                    }
            // Exactly one goal is allowed per level, and every goal found must pass the reach
            // check above.
            assertEquals(at + " goals", 1, goals);
        }
    }

    @Test
    public void theDrawQueueDrawsInDepthOrder() throws Exception {
        Image screen = Image.createImage(176, 220);
        WoodPuzzleCanvas game = new WoodPuzzleCanvas(null, (byte) 0, (byte) 0, null);
        WoodPuzzleCanvas.setScreen((byte) 11);  // a screen that queues nothing of its own
        // The last argument sets the depth: the higher one is drawn on top whatever the queuing
        // order, so red at 5 covers green at 3, which covers blue at 1.
        ImageScaler.fillRect((byte) 1, 0, 0, 176, 110, true, 20, 0x00FF00, 3);
        ImageScaler.fillRect((byte) 1, 0, 0, 176, 50, true, 20, 0xFF0000, 5);
        ImageScaler.fillRect((byte) 1, 0, 0, 176, 220, true, 20, 0x0000FF, 1);
        ImageScaler.fillRect((byte) 1, 100, 150, 40, 40, false, 20, 0xFFFFFF, 7);   // an outline at x 100
        game.paint(screen.getGraphics());
        int[] pixel = new int[1];
        int[][] expected = {{20, 10, 0xFF0000}, {20, 80, 0x00FF00}, {20, 200, 0x0000FF},
                {100, 170, 0xFFFFFF}, {120, 170, 0x0000FF}, {20, 170, 0x0000FF}};
        for (int[] e : expected) {
            screen.getRGB(pixel, 0, 1, e[0], e[1], 1, 1);
            assertEquals("x=" + e[0] + " y=" + e[1], e[2], pixel[0] & 0xFFFFFF);
        }
        // Painting empties the queue.
        assertEquals(0, ImageScaler.count);
    }

    static void assertFloor(GameMap map, int x, int y, String what) {
        // Only the upper bounds are checked, against the width of row 0.
        assertTrue(what, y < map.tiles.length && x < map.tiles[0].length && !map.isEmpty(y, x)
                && !map.isBridge(y, x) && !map.isFragile(y, x));
    }

    /** Rolls from the start over plain floor only: no bridge, fragile tile or switch. */
    static boolean reachedUpright(GameMap map, Set<Integer> blocked, int startX, int startY, int goalX, int goalY) {
        // Each state is x, y and kind: 0 is upright on one tile, 1 lies on x and x+1, 2 lies on y
        // and y+1. Each move is dx, dy and the new kind; for example, upright at (3,3), the move
        // {1, 0, 1} lies on x 4 and 5, and from there {2, 0, 0} stands up at x 6.
        int[][][] moves = {
            {{0, -2, 2}, {0, 1, 2}, {1, 0, 1}, {-2, 0, 1}},     // upright
            {{0, -1, 1}, {0, 1, 1}, {2, 0, 0}, {-1, 0, 0}},     // lying along x
            {{1, 0, 2}, {-1, 0, 2}, {0, 2, 0}, {0, -1, 0}}};    // lying along y
        Set<Integer> seen = new HashSet<>();
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        queue.add(new int[] {startX, startY, 0});
        while (!queue.isEmpty()) {
            int[] s = queue.poll();
            // Only the upright state counts, so lying across the goal does not.
            if (s[0] == goalX && s[1] == goalY && s[2] == 0)
                return true;
            for (int[] m : moves[s[2]]) {
                int x = s[0] + m[0], y = s[1] + m[1], kind = m[2];
                int x2 = kind == 1 ? x + 1 : x, y2 = kind == 2 ? y + 1 : y;
                // Both covered tiles must be plain, and seen packs x, y and kind so that each
                // state is queued once.
                if (plain(map, blocked, x, y) && plain(map, blocked, x2, y2) && seen.add((x << 16) | (y << 8) | kind))
                    queue.add(new int[] {x, y, kind});
            }
        }
        return false;
    }

    static boolean plain(GameMap map, Set<Integer> blocked, int x, int y) {
        // The lower bounds are checked too, since a move can take x or y below zero.
        return x >= 0 && y >= 0 && y < map.tiles.length && x < map.tiles[0].length && !map.isEmpty(y, x)
                && !map.isBridge(y, x) && !map.isFragile(y, x) && !blocked.contains(x << 8 | y);
    }
}
