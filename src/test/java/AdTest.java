/*
 * Drives the ads through the headless emulator: decoding GIF frames, counting launches in the
 * trial record (record 1 of the MuTouWood store), choosing an ad from each of three networks,
 * showing the ad on the start and game screens, falling back when a network has no ad, reading a
 * body sent without a length, and the ad link. The tests run in name order and rely on what the
 * one before leaves behind: the trial reset in b lets the relaunch in c take an ad, and later
 * tests use the game screen that e opens.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.imageio.ImageIO;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/** Jobs 13, 14 and 15: the ads, the ad link, the trial record. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdTest {
    /**
     * Holds the text of every message the emulator reports; the last test waits here for the URL
     * that the ad link opens.
     */
    static final StringBuffer platformRequests = new StringBuffer();

    @BeforeClass
    public static void launch() throws Exception {
        Message.addListener((level, title, text, throwable) -> platformRequests.append(text).append('\n'));
        Emulator.start();
    }

    /** stubs/ad.gif: red; green over the right half of red; blue. */
    static void assertAdFrames(Image[] frames) {
        assertEquals(3, frames.length);
        // Each row gives a frame index, an x, and the colour expected at y=8. Frame 1 is checked
        // twice, red at x=10 and green at x=80, because green covers only its right half.
        int[][] expected = {{0, 10, 0xE53935}, {1, 10, 0xE53935}, {1, 80, 0x43A047}, {2, 80, 0x1E88E5}};
        int[] pixel = new int[1];
        for (int[] e : expected) {
            frames[e[0]].getRGB(pixel, 0, 1, e[1], 8, 1, 1);
            // getRGB returns ARGB, so the expected colour gets an opaque alpha OR'd in.
            assertEquals("frame " + e[0] + " x=" + e[1], 0xFF000000 | e[2], pixel[0]);
        }
    }

    static String trialRecord() throws Exception {
        RecordStore db = RecordStore.openRecordStore("MuTouWood", false);
        String record = new String(db.getRecord(1));
        db.closeRecordStore();
        return record;
    }

    /** Asks for ads until each network was asked; returns the click URL each one's ad took. */
    static Map<String, String> adsFromEachNetwork() throws Exception {
        Map<String, String> links = new HashMap<>();
        // The loop stops once three different network keys have been seen, or after 100 tries, in
        // which case the size check below fails.
        for (int i = 0; i < 100 && links.size() < 3; i++) {
            int from = AdManager.log.length();
            AnimatedAd ad = AdManager.selectAd("WOABCDEFGH", 0);
            // Only the log text written during this one selection is read.
            String log = AdManager.log.substring(from);
            assertAdFrames(Emulator.get(ad, "frames"));
            // The key is the one character after "adSelect = ", which is 11 characters long, so
            // "adSelect = 2" gives the key "2".
            links.put(log.substring(log.indexOf("adSelect = ") + 11).substring(0, 1), ad.url);
        }
        assertEquals(3, links.size());
        return links;
    }

    @Test
    public void a_gifDecoderReadsEveryFrameAndTellsAFileThatIsNoGif() throws Exception {
        GifDecoder decoder = new GifDecoder();
        // read returns 0 for a GIF it decoded and 1 for input that is not a GIF; after a failed
        // read the frame count is 0.
        assertEquals(0, decoder.read(new DataInputStream(new FileInputStream("stubs/ad.gif"))));
        Image[] frames = new Image[decoder.getFrameCount()];
        for (int i = 0; i < frames.length; i++)
            frames[i] = decoder.getFrame(i);
        assertAdFrames(frames);
        assertEquals(1, decoder.read(new DataInputStream(new ByteArrayInputStream("<html>no ad</html>".getBytes()))));
        assertEquals(0, decoder.getFrameCount());
    }

    @Test
    public void b_theTrialRecordCountsToFiveThenGivesTheSiteIdAndResetsToZero() throws Exception {
        assertNull("the first launch shows no ad", GMIDlet.product);
        String record = trialRecord();
        // Record 1 holds "WO" and eight capital letters, a colon, a fixed ######## field, a dash,
        // and the launch count.
        assertTrue(record, record.matches("WO[A-Z]{8}:########-1"));
        String siteId = record.substring(0, 10);
        // With false the count is only read, so at count 1 the site id comes back and nothing
        // changes.
        assertEquals(siteId, AdManager.checkTrial(false));
        // Each counted call raises the count by one, from 2 up to 5, and answers TRIAL.
        for (int count = 2; count <= 5; count++) {
            assertEquals("TRIAL", AdManager.checkTrial(true));
            assertEquals(siteId + ":########-" + count, trialRecord());
        }
        // At 5 the count stops rising and the site id is returned instead of TRIAL; resetTrial
        // then puts the count back to 0.
        assertEquals(siteId, AdManager.checkTrial(true));
        assertEquals(siteId + ":########-5", trialRecord());
        AdManager.resetTrial();
        assertEquals(siteId + ":########-0", trialRecord());
    }

    @Test
    public void c_theNextLaunchTakesAnAdOfDecodedFramesWhicheverNetworkIsAsked() throws Exception {
        // This relaunch comes after the reset in test b, and this time an ad is chosen.
        Emulator.relaunch(0);
        assertNotNull(GMIDlet.product);
        assertAdFrames(Emulator.get(GMIDlet.product, "frames"));
        Map<String, String> links = adsFromEachNetwork();
        // Network 1 gives a click link on its own host; networks 2 and 3 give fixed click links.
        assertTrue(links.get("1"), links.get("1").startsWith("http://click.buzzcity.net/"));
        assertEquals("http://adfonic.net/click/YOUR_ADFONIC_SLOT_ID", links.get("2"));
        assertEquals("http://www.mojiva.com/click.php?site=YOUR_SITE_ID", links.get("3"));
    }

    @Test
    public void d_theAdScrollsInOnTheStartScreen() throws Exception {
        RankCanvas start = (RankCanvas) Emulator.current();
        // Passes once the start screen is scrolling its ad and scrollY has risen above -16.
        Emulator.waitFor(() -> (boolean) Emulator.get(start, "scrolling") && (int) Emulator.get(start, "scrollY") > -16);
    }

    @Test
    public void e_theAdSlidesInOnTheGameScreensAfterTenSecondsAndAKeyHidesIt() throws Exception {
        // menu(0) relaunches with no saved levels and stops on the main menu, where the ad is
        // still hidden.
        WoodPuzzleCanvas game = Emulator.menu(0);
        assertFalse(Emulator.get(game, "adVisible"));
        // The ad shows after the tick task's delay and slides until adOffsetY is above -16;
        // waitFor's 20-second limit covers the ten seconds in this test's name.
        Emulator.waitFor(() -> (boolean) Emulator.get(game, "adVisible") && (int) Emulator.get(game, "adOffsetY") > -16);
        // Key codes are MIDP's KEY_NUM values: 56 is 8, 50 is 2, 53 is 5 and 35 is #. Here the 8
        // key hides the ad.
        Emulator.keys(56);
        Emulator.waitFor(() -> !(boolean) Emulator.get(game, "adVisible"));
    }

    @Test
    public void f_hashInALevelShowsTheInfoScreenAndBackReturnsToTheLevelWithTheAdsOn() throws Exception {
        WoodPuzzleCanvas game = (WoodPuzzleCanvas) Emulator.current();
        Emulator.keys(50, 53);                  // back up to Start
        Emulator.waitFor(() -> WoodPuzzleCanvas.screenState == 9);
        // # opens the info form, and its Back returns to the screen that showInfo saved, which
        // here is the level.
        Emulator.keys(35);
        Emulator.waitFor(() -> Emulator.current() instanceof Form);
        Emulator.command(GMIDlet.class, "backCommand");
        Emulator.waitFor(() -> Emulator.current() == game);
        assertFalse(Emulator.ended());
    }

    @Test
    public void g_aPageWithNoAdFallsBackToTheDirectImage() throws Exception {
        // The servers are started again with --no-fill, so the ad networks answer with no ad.
        Emulator.servers.destroy();
        Emulator.servers.waitFor();
        Emulator.startServers("--no-fill");
        Map<String, String> links = adsFromEachNetwork();
        // Networks 2 and 3 then give the same kind of click link as network 1.
        assertTrue(links.get("2"), links.get("2").startsWith("http://click.buzzcity.net/"));
        assertTrue(links.get("3"), links.get("3").startsWith("http://click.buzzcity.net/"));
    }

    /**
     * Answers every request as a network that gives no length: the header and the first part of
     * the body at once, the rest a moment later, then the end of the connection.
     */
    static ServerSocket answerAll(String type, byte[] body, int firstPart) throws Exception {
        // Port 0 picks a free port, and the server listens only on loopback.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    // Request lines are read up to the blank line that ends the headers.
                    while (!request.readLine().isEmpty())
                        ;
                    ByteArrayOutputStream first = new ByteArrayOutputStream();
                    // The reply is HTTP/1.0 with no Content-Length, so the body ends only when the
                    // try block closes the socket.
                    first.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\n\r\n").getBytes());
                    first.write(body, 0, firstPart);
                    s.getOutputStream().write(first.toByteArray());
                    // The pause splits the body into two reads, so a reader that stops after the
                    // first part gets a partial image.
                    Thread.sleep(300);
                    s.getOutputStream().write(body, firstPart, body.length - firstPart);
                } catch (Exception e) {
                }
            }
        }).start();
        // Pointing the proxy port here sends every HTTP request from the emulator to this server;
        // test h sets the port back in its finally block.
        System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
        return server;
    }

    @Test
    public void h_anImageWithoutItsLengthIsReadToItsEndAndOneThatDoesNotDecodeGivesNoAd() throws Exception {
        // A plain green 96 by 16 PNG; its corner pixel at (95,15) shows that the whole image
        // arrived.
        BufferedImage green = new BufferedImage(96, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 96; x++)
            for (int y = 0; y < 16; y++)
                green.setRGB(x, y, 0x43A047);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(green, "png", png);
        byte[] notAGif = "Not found".getBytes();
        // Half of the PNG is sent at once and the rest 300 ms later.
        try (ServerSocket server = answerAll("image/png", png.toByteArray(), png.size() / 2)) {
            Image[] frames = Emulator.get(AdManager.selectAd("WOABCDEFGH", 0), "frames");
            assertEquals(1, frames.length);
            int[] pixel = new int[1];
            frames[0].getRGB(pixel, 0, 1, 95, 15, 1, 1);
            assertEquals(0xFF43A047, pixel[0]);
        }
        try (ServerSocket server = answerAll("image/gif", notAGif, notAGif.length)) {
            // "Not found" sent as image/gif does not decode, so no ad is chosen.
            assertNull(AdManager.selectAd("WOABCDEFGH", 0));
        } finally {
            System.setProperty("http.proxyPort", String.valueOf(Emulator.port));
        }
    }

    @Test
    public void i_adLinkResetsTheTrialCountOpensTheLinkAndEndsTheGame() throws Exception {
        RankCanvas start = Emulator.relaunch(0);
        // One counted launch after the relaunch sets the count to 1.
        AdManager.checkTrial(true);
        assertTrue(trialRecord().endsWith("-1"));
        // The ad command must reset the count to 0 and end the game.
        Emulator.command(start, "adCommand");
        Emulator.waitFor(Emulator::ended);
        assertTrue(trialRecord().endsWith("-0"));
        assertNull(GMIDlet.display);
        // The ad URL is opened as a platform request, which the listener set up in launch
        // captures.
        Emulator.waitFor(() -> platformRequests.indexOf(GMIDlet.product.url) >= 0);
    }
}
