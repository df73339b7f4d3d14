/*
 * Plays one MIDI file from /music/ on an endless loop, first stopping and closing whatever was
 * playing; any failure goes to the game log.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's music, looped.
 */
public final class MusicPlayer
{
	Player player = null;
	
	public void play(int index)
	{
		stop();
		try
		{
			player = Manager.createPlayer(getClass().getResourceAsStream("/music/" + index + ".mid"), "audio/midi");
			// With a loop count of -1 the track repeats until stop is called.
			player.setLoopCount(-1);
			player.start();
		}
		catch(Exception e)
		{
			GMIDlet.logMessage("MusicPlayer: " + e.toString());
		}
	}
	
	public void stop()
	{
		if(player == null)
			return;
		try
		{
			player.stop();
		}
		catch(Exception e)
		{
			GMIDlet.logMessage("MusicPlayer: " + e.toString());
		}
		player.close();
		player = null;
	}
}
