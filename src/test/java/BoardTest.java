import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 5: switches and their bridges, the split switch, the fragile tile. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoardTest {
    @BeforeClass
    public static void launch() throws Exception {
        Emulator.start();
    }

    static byte[][] switches(WoodPuzzleCanvas game) throws Exception {
        GameMap map = Emulator.get(game, "map");
        return map.objectMap;
    }

    /** Waits for the wood to stand in that phase, then checks where it is. */
    static void assertAt(WoodPuzzleCanvas game, int phase, int x, int y) throws Exception {
        Emulator.waitFor(() -> (byte) Emulator.get(game, "phase") == phase);
        assertEquals(9, WoodPuzzleCanvas.screenState);
        assertEquals(x, (byte) Emulator.get(game, "cursorX"));
        assertEquals(y, (byte) Emulator.get(game, "cursorY"));
    }

    @Test
    public void a_roundSwitchTurnsItsBridgeOnAndTheWoodCrossesIt() throws Exception {
        WoodPuzzleCanvas game = Emulator.play(4);
        Emulator.roll(50, 54);      // lying across (2,12), the round switch
        assertEquals(1, switches(game)[0][7]);
        assertEquals(1, switches(game)[0][10]);
        assertEquals("the heavy switch's bridges stay off", 0, switches(game)[1][7]);
        Emulator.roll(56, 54, 54);  // over the bridge tiles (4,10) and (4,9)
        assertAt(game, 0, 4, 9);
    }

    @Test
    public void b_aBridgeThatIsOffDropsTheWood() throws Exception {
        Emulator.play(4);
        Emulator.roll(54, 54);      // upright on (4,10) while its bridge is off
        assertEquals(10, WoodPuzzleCanvas.screenState);
    }

    @Test
    public void c_splitSwitchPartsTheWoodZeroSwapsTheHalvesAndSideBySideTheyJoin() throws Exception {
        WoodPuzzleCanvas game = Emulator.play(9);
        Emulator.roll(54, 54);      // upright on the split switch (4,10)
        assertAt(game, 16, 1, 4);
        assertEquals(7, (byte) Emulator.get(game, "selectX"));
        Emulator.keys(48);
        Emulator.waitFor(() -> (byte) Emulator.get(game, "cursorX") == 7);
        assertEquals(1, (byte) Emulator.get(game, "selectX"));
        Emulator.keys(48);
        Emulator.roll(56, 56, 56, 56, 56);
        assertAt(game, 1, 6, 4);            // the halves joined, lying
    }

    @Test
    public void d_theUprightWoodOnAFragileTileFalls() throws Exception {
        WoodPuzzleCanvas game = Emulator.play(2);
        Emulator.roll(52, 56, 56, 52, 56, 54);
        Emulator.roll(56);          // upright on the fragile tile (5,12)
        Emulator.waitFor(() -> WoodPuzzleCanvas.screenState == 10);
        assertEquals(5, (byte) Emulator.get(game, "cursorX"));
        assertEquals(12, (byte) Emulator.get(game, "cursorY"));
    }
}
