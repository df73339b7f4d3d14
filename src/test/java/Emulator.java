import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the stand-in servers from stubs/ and the game in a headless MicroEmulator, the way a
 * player starts it, and works its keys and commands.
 */
final class Emulator {
    static int port;
    static Process servers;

    /** The servers, with the given options, then the MIDlet; waits for the start screen. */
    static void start(String... serverOptions) throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        startServers(serverOptions);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        File jad = File.createTempFile("wood", ".jad");
        try (FileWriter w = new FileWriter(jad)) {
            w.write("MIDlet-Name: Wood Puzzle\nMIDlet-Vendor: Wood Puzzle\nMIDlet-Version: 1.0\n"
                    + "MIDlet-1: Wood Puzzle, , GMIDlet\nRank-Server: http://127.0.0.1:" + port + "\n");
        }
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad.getPath(), "GMIDlet"});
        waitFor(() -> current() instanceof RankCanvas);
    }

    static void startServers(String... options) throws Exception {
        File data = File.createTempFile("ranks", ".txt");
        data.delete();
        List<String> command = new ArrayList<>(Arrays.asList(
                "python3", "stubs/servers.py", "--port", String.valueOf(port), "--data", data.getPath()));
        command.addAll(Arrays.asList(options));
        servers = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/servers.log"))).start();
        Runtime.getRuntime().addShutdownHook(new Thread(servers::destroy));
        waitFor(() -> {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** A new start screen, as the next launch shows it, with progress saved up to the given level. */
    static RankCanvas relaunch(int level) throws Exception {
        short[] steps = new short[35];
        Arrays.fill(steps, (short) -1);
        for (int i = 0; i < level; i++)
            steps[i] = (short) (10 + i);
        GMIDlet.saveRanks(steps, (byte) level);
        WoodPuzzleCanvas.screenState = 2;
        RankCanvas start = new RankCanvas();
        GMIDlet.display.setCurrent(start);
        waitFor(() -> current() == start);
        return start;
    }

    /** From a relaunch through the splash and sound OFF to the main menu. */
    static WoodPuzzleCanvas menu(int level) throws Exception {
        relaunch(level);
        keys(53);
        waitFor(() -> current() instanceof WoodPuzzleCanvas && WoodPuzzleCanvas.screenState == 8);
        keys(-7);
        waitFor(() -> WoodPuzzleCanvas.screenState == 4);
        return (WoodPuzzleCanvas) current();
    }

    /** From the main menu's Start into the level after the one saved. */
    static WoodPuzzleCanvas play(int level) throws Exception {
        WoodPuzzleCanvas game = menu(level);
        keys(53);
        waitFor(() -> WoodPuzzleCanvas.screenState == 9);
        return game;
    }

    /** Rolls the wood with each key in turn, each once the one before has come to rest. */
    static void roll(int... codes) throws Exception {
        for (int code : codes) {
            waitFor(Emulator::resting);
            keys(code);
            waitFor(() -> !resting() || WoodPuzzleCanvas.screenState != 9);
            waitFor(() -> resting() || WoodPuzzleCanvas.screenState != 9);
        }
    }

    static boolean resting() throws Exception {
        byte phase = get(current(), "phase");
        return phase == 0 || phase == 1 || phase == 10 || phase == 16;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return GMIDlet.display == null ? null : GMIDlet.display.getCurrent();
    }

    static void keys(int... codes) {
        for (int code : codes) {
            display().keyPressed(code);
            display().keyReleased(code);
        }
    }

    /** Chooses a command, as a player does on the screen that is showing. */
    static void command(Object owner, String field) throws Exception {
        display().commandAction((Command) get(owner, field), current());
    }

    /** Whether the game has ended: the emulator's launcher has taken its place. */
    static boolean ended() {
        return MIDletBridge.getCurrentMIDlet() != GMIDlet.midlet;
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object target, String name) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(target instanceof Class ? null : target);
    }
}
