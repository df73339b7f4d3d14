import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game's MIDlet: shows the start screen and holds what every screen shares.
 */
public final class GMIDlet extends MIDlet implements CommandListener
{
	public static Display display = null;
	public static GMIDlet midlet = null;
	public static AnimatedAd product = null;		//The ad chosen at launch.
	public static StringBuffer log = new StringBuffer();
	static String rankServer = null;				//Rank server address, from the Rank-Server attribute.
	
	private static Displayable infoCaller = null;
	private static Command backCommand = new Command("Back", Command.BACK, 1);
	
	protected void startApp()
	{
		midlet = this;
		display = Display.getDisplay(this);
		rankServer = getAppProperty("Rank-Server");
		if(rankServer == null)
			rankServer = "http://203.0.113.10";
		if(display.getCurrent() == null)
			display.setCurrent(new RankCanvas());
	}
	
	protected void pauseApp()
	{
	}
	
	protected void destroyApp(boolean unconditional)
	{
	}
	
	public static void quitApp()
	{
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}
	
	/**
	 * Logging.
	 * @param message
	 */
	public static void logMessage(String message)
	{
		log.append(message + "\n");
	}
	
	/**
	 * Shows the log; its command goes back to the screen it was called from.
	 */
	public static void showInfo()
	{
		infoCaller = display.getCurrent();
		Form info = new Form("INFO");
		info.append(log.toString());
		info.addCommand(backCommand);
		info.setCommandListener(midlet);
		display.setCurrent(info);
	}
	
	public void commandAction(Command c, Displayable d)
	{
		if(c == backCommand)
			display.setCurrent(infoCaller);
	}
	
	public static void showRegisterForm(String steps)
	{
		display.setCurrent(new RegisterForm(steps));
	}
	
	/**
	 * Save the highest level and the best steps of each level as record 2,
	 * the way RankCanvas reads them.
	 */
	public static void saveRanks(short[] steps, byte highest)
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeByte(highest);
			for(int i = 0; i < 35; i++)
				dos.writeShort(steps[i]);
			dos.close();
			byte[] data = baos.toByteArray();
			
			RecordStore db = RecordStore.openRecordStore("MuTouWood", true);
			//Record 1 is the trial record
			if(db.getNumRecords() == 1)
				db.addRecord(data, 0, data.length);
			else
				db.setRecord(2, data, 0, data.length);
			db.closeRecordStore();
		}
		catch(Exception e)
		{
			logMessage("saveRanks: " + e.toString());
		}
	}
}
