/*
 * Start screen that shows a scaled logo, a banner ad that slides in and out, and launches the
 * game. The constructor checks the trial and picks an ad if none is loaded. It then reads local
 * ranks and fetches server rank lines, all before the first paint, and starts the ScrollTask
 * cycle. ScrollTask alternates between sliding the banner in through animateScroll and hiding it.
 * Keys and commands start the game, open the ad link or exit. The ad, the display and the MIDlet
 * are shared through GMIDlet statics.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Display ad and rank data.
 * 
 */
public final class RankCanvas extends Canvas implements CommandListener, ItemCommandListener
{
	/**
	 * A single timer thread; each ScrollTask run schedules the next.
	 */
	private Timer timer = new Timer();
	/**
	 * True while the banner is shown; paint draws the ad only then.
	 */
	private boolean scrolling = false;
	/**
	 * Milliseconds between toggles.
	 */
	private int delay = 5000;
	/**
	 * Top edge of the banner, stepped from minus the frame height up to -1.
	 */
	private int scrollY = 0;
	private Image logo = null;
	private byte maxRank = 0;
	private byte gameRank = 0;
	/**
	 * 35 shorts from record 2. It stays null when that record is absent and is passed as is to the
	 * game canvas.
	 */
	private short[] ranks = null;
	private String[] rankLines = null;			//Result analysis.
	
	private Command startCommand = new Command("Start", Command.OK, 1);
	private Command adCommand = new Command("AdLink", Command.SCREEN, 1);
	private Command exitCommand = new Command("Exit", Command.EXIT, 1);
	
	public RankCanvas()
	{
		setFullScreenMode(true);
		addCommand(startCommand);

		// With false the count is never incremented, so this returns "OK" or a site ID.
		String adKey = AdManager.checkTrial(false);
		if(GMIDlet.product == null && adKey != "OK")
			GMIDlet.product = AdManager.selectAd(adKey, 0);
		if(GMIDlet.product != null)
			addCommand(adCommand);
		
		if(ranks == null)
			loadRecords();
		// A blocking network call made inside the constructor.
		loadRankData();
		setCommandListener(this);
		
		try
		{
			// Scaled to the full canvas size.
			logo = ImageScaler.scale(Image.createImage("/images/logo.png"),getWidth(),getHeight());
		}
		catch(java.io.IOException ioe)
		{
			System.out.println("Can't create image.\n" + ioe.toString());
		}
		// The first toggle, after delay, shows the banner.
		timer.schedule(new ScrollTask(),delay);
	}
	
	/**
	 * Load rank data from server.
	 */
	private void loadRankData()
	{
		String url = GMIDlet.rankServer + "/wood/rank.php";
		
		try
		{
			HttpConnection con = (HttpConnection)Connector.open(url, Connector.READ);
			int responeCode = con.getResponseCode();
			if(responeCode != 200 && responeCode != 100)
				throw new IOException("HTTP response code: " + responeCode);
			InputStreamReader inputstreamreader = new InputStreamReader(con.openInputStream(),"UTF-8");
			StringBuffer sb = new StringBuffer();
			int ch = 0;
			while ((ch = inputstreamreader.read()) >= 0)
			{
				sb.append((char)ch);
			}
			
			String response = sb.toString();
			GMIDlet.logMessage("response=" + response);

			// Rows are separated by '^', and the element after the last '^' is skipped. Each row
			// is name_score_score…, and -1 scores are ignored. Example: "bob_10_-1_5^" gives the
			// single line "bob: 2 15".
			String[] data = split(response, "^");
			
			GMIDlet.logMessage("loadRankData: data.length=" + data.length);
			
			// A response with no '^' splits into one element and produces the server-error line.
			if(data.length > 1)
			{
				rankLines = new String[data.length - 1];
				for(int j = 0; j < data.length - 1; j++)
				{
					String line = data[j];
					System.out.println(line);
					String[] segment = split(line,"_");
					StringBuffer sbTemp = new StringBuffer();
					int lev = 0;
					int scr = 0;
					sbTemp.append(segment[0] + ": ");
					
					for(int k = 1; k < segment.length; k++)
					{
						// A non-numeric segment throws, and the generic catch replaces the lines
						// with an error.
						int y = Integer.parseInt(segment[k]);
						if(y != -1)
						{
							scr += y;
							lev++;
						}
					}
					sbTemp.append(lev + " " + scr);
					
					rankLines[j] = sbTemp.toString();
				}
			}
			else
			{
				rankLines = new String[1];
				rankLines[0] = new String("Sever Error: Can't get rank data.");
			}
				
			inputstreamreader.close();
			con.close();
		}
		catch(java.lang.SecurityException se)
		{
			rankLines = new String[3];
			rankLines[0] = new String("Error - Exception:");
			rankLines[1] = se.toString();
			rankLines[2] = new String("Please allow internet access!");
			return;
		}
		catch(Exception e)
		{
			rankLines = new String[2];
			rankLines[0] = new String("Error - Exception:");
			rankLines[1] = e.toString();
			return;
		}
	}
	
	/**
	 * Splits data to analysis.
	 * @param data
	 * @param Delim
	 * @return String array.
	 */
	private static String[] split(String data, String Delim) 
	{
		String res[] = null;
		int DelimLength = Delim.length();
		boolean ends = data.endsWith(Delim);
		int i = 0, index;
		String dataCopy = data;

		while ((index = dataCopy.indexOf(Delim)) >= 0) 
		{
			String tmp[] = res;
			i++;
			res = new String[i];
			if (i > 1) 
			{
				for (int j = 0; j < tmp.length; j++) 
				{
					res[j] = tmp[j];
				}
			}
			res[i - 1] = dataCopy.substring(0, index);
			dataCopy = dataCopy.substring(index + DelimLength);
		}
		if (dataCopy.length() >= 0 || ends) 
		{
			String tmp[] = res;
			i++;
			res = new String[i];
			if (i > 1) 
			{
				for (int j = 0; j < tmp.length; j++) 
				{
					res[j] = tmp[j];
				}
			}
			res[i - 1] = dataCopy;
		}
		return res;
	}
	
	/**
	 * Load rank data from local record store.
	 */
	private void loadRecords()
	{
		try
		{
			//Open the Rank record store
			RecordStore db = RecordStore.openRecordStore("MuTouWood", true);

			GMIDlet.logMessage("db.getNumRecords()=" +  db.getNumRecords());

			if(db.getNumRecords() != 2)
			{
				//Close the record store
				db.closeRecordStore();
				return;
			}
			//Read data from the record store
			byte[] data = db.getRecord(2);

			GMIDlet.logMessage("data length=" + data.length);

			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			maxRank = dis.readByte();

			// Play starts at the highest rank reached.
			gameRank = maxRank;
			if(ranks == null)
				ranks = new short[35];
			
			GMIDlet.logMessage("In readDB:\nMAXRank=" + maxRank+" gameRank=" +gameRank+" "+ranks.length);
			for(int i = 0; i < ranks.length; i++)
			{
				ranks[i] = dis.readShort();
				if(ranks[i] != -1)
					GMIDlet.logMessage("Num["+i+"]="+ranks[i]);
			}
			//Close the data streams
			dis.close();
			
			//Close the record store
			db.closeRecordStore();
		}
		catch (IOException e)
		{
			GMIDlet.logMessage("readDB: " + e.toString());
		}
		catch (RecordStoreException e)
		{
			GMIDlet.logMessage("readDB: RecordStoreException " + e.toString());
		}
		catch(NullPointerException npe)
		{
			GMIDlet.logMessage("readDB: NullPointerException " + npe.toString());
		}
	}
	
	/**
	 * Paint function.
	 */
	protected final void paint(Graphics g)
	{
		g.setColor(0xffffff);
		g.fillRect(0,0,getWidth(),getHeight());
		
		g.drawImage(logo, getWidth()/2, getHeight()/2, Graphics.HCENTER|Graphics.VCENTER);
		
		if(GMIDlet.product != null && scrolling)
			g.drawImage(GMIDlet.product.nextFrame(), getWidth()/2, scrollY, Graphics.TOP|Graphics.HCENTER);
	}
	
	protected final void keyPressed(int keyCode)
	{
		int gameAction = getGameAction(keyCode);
		String keyName = getKeyName(keyCode);
		
		// FIRE, SELECT or 5 starts the game; END or 9 quits; # shows info; 1 opens the ad link.
		if (gameAction == Canvas.FIRE || keyName.equals("FIRE") || keyName.equals("SELECT") || keyCode == Canvas.KEY_NUM5)
		{
			startGame();
		}
		else if (gameAction == Canvas.UP || keyName.equals("UP") || keyCode == Canvas.KEY_NUM2)
		{
			// Navigation and soft keys have no action on this screen
		}
		else if (gameAction == Canvas.DOWN || keyName.equals("DOWN") || keyCode == Canvas.KEY_NUM8)
		{
		}
		else if (gameAction == Canvas.LEFT || keyName.equals("LEFT") || keyCode == Canvas.KEY_NUM4)
		{
		}
		else if (gameAction == Canvas.RIGHT || keyName.equals("RIGHT") || keyCode == Canvas.KEY_NUM6)
		{
		}
		else if (keyName.equals("SOFT1") || keyName.equals("SOFT2"))
		{
		}
		else if (keyName.equals("END") || keyCode == Canvas.KEY_NUM9)
		{
			//quit
			GMIDlet.display = null;
			GMIDlet.midlet.notifyDestroyed();
		}
		else if(keyName.equals("#") || keyCode == Canvas.KEY_POUND)
			GMIDlet.showInfo();
		else if(keyCode == Canvas.KEY_NUM1)
			RankCanvas.openAdLink();
	}
	
	/**
	 * Resets the trial count, asks the platform to open the ad URL, then exits whatever happens.
	 * With no ad the URL lookup throws inside the try, and the MIDlet still exits.
	 */
	private static void openAdLink()
	{
		//go to product link
		try
		{
			AdManager.resetTrial();
			GMIDlet.midlet.platformRequest(GMIDlet.product.url);
		}
		catch(Exception e)
		{
		}
		GMIDlet.display = null;
		GMIDlet.midlet.notifyDestroyed();
	}
	
	public final void commandAction(Command c,Item i)
	{
		if(c == adCommand)
			openAdLink();
	}
	
	/**
	 * Shows a notice instead of the game if fetchPage was refused network access; otherwise it
	 * hands the local ranks and server lines to the game canvas.
	 */
	private void startGame()
	{
		if(AdManager.securityBlocked)
		{
			Form outputDisplay = new Form("INFO");
			outputDisplay.append("Need Internet Connection To Play This Game.");
			outputDisplay.append("Please allow internet access!");
			outputDisplay.addCommand(exitCommand);
			outputDisplay.setCommandListener(this);
			GMIDlet.display.setCurrent(outputDisplay);
			return;
		}

		WoodPuzzleCanvas mc = new WoodPuzzleCanvas(ranks,maxRank,gameRank,rankLines);
		GMIDlet.display.setCurrent(mc);
	}
	
	/**
	 * Do the action when press command.
	 */
	public final void commandAction(Command c,Displayable d)
	{
		if(c == adCommand)
			openAdLink();
		else if(c == startCommand)
			startGame();
		else if(c == exitCommand)
		{
			//quit
			GMIDlet.display = null;
			GMIDlet.midlet.notifyDestroyed();
		}
	}
	
	/**
	 * Alternately shows the scrolling advertisement and hides it again.
	 */
	private class ScrollTask extends TimerTask
	{
		public final void run()
		{
			if(scrolling)
			{
				scrolling = false;
				RankCanvas.this.repaint();
			}
			else
			{
				scrolling = true;
				RankCanvas.this.animateScroll();
			}
			
			timer.schedule(new ScrollTask(),delay);
		}
	}
	
	/**
	 * Display rolling product advertisement.
	 */
	private void animateScroll()
	{
		if(GMIDlet.product != null && scrolling)
		{
			// Steps y from minus the frame height to -1 at 100 ms per step; a 50-pixel frame takes
			// about 5 s. Reading the height calls nextFrame, which also advances the frame.
			for(int y = -GMIDlet.product.nextFrame().getHeight(); y < 0; y++)
			{
				scrollY = y;
				RankCanvas.this.repaint();
				try
				{
					Thread.sleep(100);
				} catch(Exception e){}
			}
		}
	}
}
