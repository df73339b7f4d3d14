/*
 * Launches the game once and goes through the start screen's logo, the info form, the splash and
 * sound choice, the main menu with its wrapping and help, saved progress, and quitting. The tests
 * run in name order: a and b go on from the screen the test before left, while c and d relaunch
 * through Emulator.play with saved progress.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1, 2, 9, 10, 12 and 16: launch, info screen, menus, help, progress kept, quit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LaunchTest {
    @BeforeClass
    public static void launch() throws Exception {
        Emulator.start();
    }

    @Test
    public void a_startScreenShowsTheScaledLogoAndHashShowsTheInfoScreenUntilBack() throws Exception {
        RankCanvas start = (RankCanvas) Emulator.current();
        Image logo = Emulator.get(start, "logo");
        // The logo is scaled to exactly the size of the canvas.
        assertEquals(start.getWidth(), logo.getWidth());
        assertEquals(start.getHeight(), logo.getHeight());
        Emulator.keys(35);
        Emulator.waitFor(() -> Emulator.current() instanceof Form);
        assertEquals("INFO", Emulator.current().getTitle());
        Emulator.command(GMIDlet.class, "backCommand");
        Emulator.waitFor(() -> Emulator.current() == start);
    }

    @Test
    public void b_fiveLeadsThroughSplashAndSoundChoiceToTheMainMenuItsItemsAndHelp() throws Exception {
        Emulator.keys(53);
        Emulator.waitFor(() -> Emulator.current() instanceof WoodPuzzleCanvas && WoodPuzzleCanvas.screenState == 8);
        // Soft key -7 on screen 8 picks sound OFF and leads to the main menu, screen 4.
        Emulator.keys(-7);
        Emulator.waitFor(() -> WoodPuzzleCanvas.screenState == 4);
        Emulator.keys(56, 56, 50, 50, 50);      // down twice, up three times: wraps to Quit
        // counter is the selected menu item. From item 0, down twice gives 2, and up three times
        // passes 0 and wraps to 4, which is Quit; one more up then gives Help at 3.
        Emulator.waitFor(() -> (int) Emulator.get(WoodPuzzleCanvas.class, "counter") == 4);
        Emulator.keys(50, 53);                  // Help
        Emulator.waitFor(() -> WoodPuzzleCanvas.screenState == 7);
        Emulator.keys(-7);
        Emulator.waitFor(() -> WoodPuzzleCanvas.screenState == 4);
    }

    @Test
    public void c_progressSavedIsWhereTheNextLaunchGoesOn() throws Exception {
        // play(7) saves levels 0 to 6 with best steps of 10 plus the level, so level 6 reads 16
        // and level 7, not yet played, reads -1.
        WoodPuzzleCanvas game = Emulator.play(7);
        assertEquals(7, (byte) Emulator.get(game, "level"));
        assertEquals(7, (byte) Emulator.get(game, "highestLevel"));
        assertEquals(16, ((short[]) Emulator.get(game, "bestSteps"))[6]);
        assertEquals(-1, ((short[]) Emulator.get(game, "bestSteps"))[7]);
    }

    @Test
    public void d_quitBelowLevelFiveEndsTheApp() throws Exception {
        Emulator.play(3);
        assertFalse(Emulator.ended());
        // Soft key -6 opens the options menu; 2 then 5 moves up and chooses Main menu.
        Emulator.keys(-6, 50, 53);              // options menu, up to Main menu
        Emulator.waitFor(() -> WoodPuzzleCanvas.screenState == 4);
        Emulator.keys(50, 53);                  // up to Quit
        // With saved progress at level 3, below five, choosing Quit goes to screen 16 and the game
        // then ends.
        Emulator.waitFor(() -> WoodPuzzleCanvas.screenState == 16);
        Emulator.waitFor(Emulator::ended);
    }
}
