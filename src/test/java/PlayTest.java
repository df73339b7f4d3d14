/*
 * Plays levels through Emulator key presses, with JUnit running the methods in name order on one
 * emulator. It wins the first level in two rolls, loses the second level and answers the lost
 * screen both ways, then walks the pause and options screens reached by the soft keys.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 3, 4 and 6: play a level, win it, fall off, pause and the options menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void launch() throws Exception {
        Emulator.start();
    }

    @Test
    public void a_uprightOnTheGoalWinsAndLoadsTheNextLevel() throws Exception {
        WoodPuzzleCanvas game = Emulator.play(0);
        Emulator.roll(56);
        // Waiting for the step count makes sure the first roll is counted before the second is
        // sent.
        Emulator.waitFor(() -> (short) Emulator.get(game, "stepCount") == 1);
        Emulator.roll(56);
        // The win sets level to 1 and returns the game to state 9, the playing state.
        Emulator.waitFor(() -> (byte) Emulator.get(game, "level") == 1 && WoodPuzzleCanvas.screenState == 9);
        assertEquals(2, ((short[]) Emulator.get(game, "bestSteps"))[0]);
        RecordStore db = RecordStore.openRecordStore("MuTouWood", false);
        byte[] saved = db.getRecord(2);
        db.closeRecordStore();
        // Record 2 holds the highest level index in byte 0 and the best steps of level 1 as a
        // big-endian short in bytes 1 and 2, here 0 and 2.
        assertEquals("highest level saved", 1, saved[0]);
        assertEquals("best steps of level 1 saved", 2, saved[1] << 8 | saved[2]);
    }

    @Test
    public void b_rollingOffTheBoardShowsTheLostScreenWhereYesReplaysAndNoGoesToTheMenu() throws Exception {
        WoodPuzzleCanvas game = Emulator.play(1);
        Emulator.roll(50);
        // The roll itself sets the lost state 10, before any wait.
        assertEquals(10, WoodPuzzleCanvas.screenState);
        Emulator.waitFor(() -> (int) Emulator.get(WoodPuzzleCanvas.class, "counter") >= 30);
        Emulator.keys(53);
        Emulator.waitFor(() -> WoodPuzzleCanvas.screenState == 9);
        // Yes puts the block back on the start tile, x 4 and y 16, with the step count reset.
        assertEquals(4, (byte) Emulator.get(game, "cursorX"));
        assertEquals(16, (byte) Emulator.get(game, "cursorY"));
        assertEquals(0, (short) Emulator.get(game, "stepCount"));

        Emulator.roll(50);
        Emulator.waitFor(() -> (int) Emulator.get(WoodPuzzleCanvas.class, "counter") >= 30);
        // 6 moves the choice to No and 5 confirms it, which leads to the menu, state 4.
        Emulator.keys(54, 53);
        Emulator.waitFor(() -> WoodPuzzleCanvas.screenState == 4);
    }

    @Test
    public void c_rightSoftPausesAndLeftSoftOpensTheOptionsMenu() throws Exception {
        Emulator.play(1);
        Emulator.keys(-7);
        Emulator.waitFor(() -> WoodPuzzleCanvas.screenState == 14);
        Emulator.keys(-7);
        Emulator.waitFor(() -> WoodPuzzleCanvas.screenState == 9);
        Emulator.keys(-6);
        Emulator.waitFor(() -> WoodPuzzleCanvas.screenState == 5);
        Emulator.keys(53);
        Emulator.waitFor(() -> WoodPuzzleCanvas.screenState == 9);
        Emulator.keys(-6, 56, 53);
        Emulator.waitFor(() -> WoodPuzzleCanvas.screenState == 12);
        // Right soft on Setting goes back to the options menu.
        Emulator.keys(-7);
        Emulator.waitFor(() -> WoodPuzzleCanvas.screenState == 5);
        Emulator.keys(56, 56, 53);
        Emulator.waitFor(() -> WoodPuzzleCanvas.screenState == 7);
        // From state 7, the keys -7, three 8s and 5 end at the main menu, state 4.
        Emulator.keys(-7, 56, 56, 56, 53);
        Emulator.waitFor(() -> WoodPuzzleCanvas.screenState == 4);
    }
}
