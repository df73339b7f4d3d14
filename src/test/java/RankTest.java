/*
 * Tests ranking through the game and the local rank server, in name order because each test relies
 * on the one before. Test a registers tester, b adds nine players over HTTP and still expects
 * tester first, c stops the server and checks the error line, and d quits from the register form.
 * Quitting from the menu shows a RegisterForm whose commands are fired by name.
 */
import static org.junit.Assert.*;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 7, 10 and 11: quitting into the register form, registering a rank, the rank page. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RankTest {
    @BeforeClass
    public static void launch() throws Exception {
        Emulator.start();
    }

    static RegisterForm quitFromTheMenu() throws Exception {
        Emulator.keys(50, 53);                  // up to Quit
        Emulator.waitFor(() -> Emulator.current() instanceof RegisterForm);
        return (RegisterForm) Emulator.current();
    }

    @Test
    public void a_quitAtLevelFiveRegistersTheNameAndANewStartScreenListsIt() throws Exception {
        Emulator.menu(5);
        RegisterForm form = quitFromTheMenu();
        ((TextField) form.get(0)).setString("tester");
        Emulator.command(form, "registerCommand");
        Form info = RegisterForm.getInfoForm(form);
        // The wait needs both the info form on screen and its second item, which holds the reply
        // text.
        Emulator.waitFor(() -> Emulator.current() == info && info.size() == 2);
        assertEquals("Register OK: tester", ((StringItem) info.get(1)).getText());
        // A fresh start screen reads the rank list again, so the new entry shows there.
        String[] lines = Emulator.get(Emulator.relaunch(0), "rankLines");
        assertArrayEquals(new String[] {"tester: 5 60"}, lines);
    }

    @Test
    public void b_theRankPageListsBestFirstEightAPageAnd4And6Page() throws Exception {
        StringBuilder steps = new StringBuilder();
        // Builds 29 copies of _-1, so each query carries 30 underscore-separated step values:
        // player i sends i for the first and -1 for the rest, for example p1 sends 1_-1_-1 and so
        // on.
        for (int i = 1; i < 30; i++)
            steps.append("_-1");
        for (int i = 1; i <= 9; i++) {
            URL register = new URL("http://127.0.0.1:" + Emulator.port + "/wood/register.php?name=p" + i + "&steps=" + i + steps);
            assertEquals(200, ((HttpURLConnection) register.openConnection()).getResponseCode());
        }
        WoodPuzzleCanvas game = Emulator.menu(0);
        String[] lines = Emulator.get(game, "rankLines");
        // Ten players in all, with tester's entry from the first test sorted ahead of p1.
        assertEquals(10, lines.length);
        assertEquals("tester: 5 60", lines[0]);
        assertEquals("p1: 1 1", lines[1]);
        Emulator.keys(56, 53);                  // Rank
        // Ten lines make two pages, and the static counter holds the current page from 0.
        Emulator.waitFor(() -> WoodPuzzleCanvas.screenState == 6 && (int) Emulator.get(game, "pageCount") == 2);
        Emulator.keys(54);
        Emulator.waitFor(() -> (int) Emulator.get(WoodPuzzleCanvas.class, "counter") == 1);
        Emulator.keys(54, 52);
        // Moving forward with 6 and then back with 4 returns to page 0.
        Emulator.waitFor(() -> (int) Emulator.get(WoodPuzzleCanvas.class, "counter") == 0);
        Emulator.keys(-7);
        Emulator.waitFor(() -> WoodPuzzleCanvas.screenState == 4);
    }

    @Test
    public void c_withTheServerDownTheRankLinesTellTheErrorAndTheGameStillStarts() throws Exception {
        // The server process is stopped and waited on, so the relaunch below finds no server.
        Emulator.servers.destroy();
        Emulator.servers.waitFor();
        RankCanvas start = Emulator.relaunch(0);
        // The first rank line carries the error text, and 5 still enters the game canvas.
        assertEquals("Error - Exception:", ((String[]) Emulator.get(start, "rankLines"))[0]);
        Emulator.keys(53);
        Emulator.waitFor(() -> Emulator.current() instanceof WoodPuzzleCanvas);
    }

    @Test
    public void d_exitOnTheRegisterFormQuits() throws Exception {
        Emulator.menu(5);
        // The exit command is fired with no name entered, and the wait passes once the emulator
        // reports it has ended.
        Emulator.command(quitFromTheMenu(), "exitCommand");
        Emulator.waitFor(Emulator::ended);
    }
}
