/*
 * Drives the game by key codes past the sound prompt, then uses reflected fields to check that the
 * music player is started with its MIDI sequencer running. It then checks that OFF on the Setting
 * screen closes the player and clears the field, and that ON builds a new running player.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.sound.midi.Sequencer;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 8: sound ON plays the music looped, and Setting turns it off and on. */
public class MusicTest {
    @BeforeClass
    public static void launch() throws Exception {
        Emulator.start();
    }

    static Player player() throws Exception {
        // The static sound field is read again on each call, so after OFF or ON it returns the
        // current player or null.
        MusicPlayer sound = Emulator.get(WoodPuzzleCanvas.class, "sound");
        return sound.player;
    }

    /** Started, and the emulator's MIDI sequencer under it really runs. */
    static boolean playing(Player player) throws Exception {
        Sequencer sequencer = Emulator.get(player, "sequencer");
        return player.getState() == Player.STARTED && sequencer != null && sequencer.isRunning();
    }

    @Test
    public void soundOnStartsTheMusicAndSettingStopsAndRestartsIt() throws Exception {
        Emulator.keys(53);
        Emulator.waitFor(() -> WoodPuzzleCanvas.screenState == 8);
        Emulator.keys(-6);                      // ON
        Emulator.waitFor(() -> WoodPuzzleCanvas.screenState == 4);
        Player music = player();
        assertTrue(playing(music));

        Emulator.keys(56, 56, 53);              // Setting
        Emulator.waitFor(() -> WoodPuzzleCanvas.screenState == 12);
        Emulator.keys(53);                      // OFF
        // The old player is checked only after the field has gone null, when it must already be
        // closed.
        Emulator.waitFor(() -> player() == null);
        assertEquals(Player.CLOSED, music.getState());
        Emulator.keys(53);                      // ON again
        // A new player has to come up and run its sequencer again.
        Emulator.waitFor(() -> player() != null && playing(player()));
    }
}
