/*
 * Picks an ad, downloads its images, and keeps a trial counter in a record store. selectAd draws a
 * provider number from 1 to 3. Provider 1 is built from fixed click and image URLs. The others
 * fetch an HTML page with fetchPage, cut the click link and image URL out of it with the matching
 * parse method, and load the frames with loadImages; any exception falls back to the fixed-URL ad.
 * The trial state is record 1 of the store, written as siteID:adID-count: checkTrial creates,
 * reads and counts it, saveTrial writes it and resetTrial sets the count to 0. Static state is
 * shared by all calls: a log buffer, and a flag set when the platform refuses network access.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Analysis advertisement, check trail state.
 * 
 */
public final class AdManager
{
	/**
	 * Set by fetchPage when the platform refuses network access; RankCanvas.startGame reads it to
	 * block play.
	 */
	public static boolean securityBlocked = false;
	/**
	 * Each appendLog call adds one line and nothing trims it, so it grows for the life of the
	 * class.
	 */
	public static StringBuffer log = new StringBuffer();
	private static Random random = new Random();
	
	/**
	 * Logging.
	 * @param message
	 */
	private static void appendLog(String message)
	{
		log.append(message+"\n");
	}
	
	/**
	 * The click link starts 6 characters after "href=", past the opening quote, and ends one
	 * character before "><img", dropping the closing quote. The image URL comes from after
	 * "location=" when present, otherwise from 10 past "<img src=", and ends one before " alt". A
	 * missing marker makes substring throw, which is rethrown as a plain Exception so selectAd
	 * falls back.
	 */
	private static AnimatedAd parseLocationAd(String data) throws Exception
	{
		int index_1 = -1, index_2 = -1;
		String clickURL = null, strImg = null;
		
		AnimatedAd newProduct = null;
		
		try
		{	
			// For the input <a href="u"><img…, "href=" is at 3, so the start is 9; "><img" is at
			// 11, so the end is 10, giving "u".
			clickURL = data.substring(data.indexOf("href=")+6, data.indexOf("><img")-1);
			// Turns escaped ampersands in the page back into real query separators.
			clickURL = StringUtil.replace(clickURL, "&amp;", "&");
			index_1 = -1;
			index_2 = -1;
			
			if(data.indexOf("location=") != -1)
				strImg = data.substring(data.indexOf("location=")+9, data.indexOf(" alt")-1);
			else
				strImg = data.substring(data.indexOf("<img src=")+10, data.indexOf(" alt")-1);
			
			appendLog("clickURL="+clickURL);
			appendLog("strImg="+strImg);
		}
		catch(StringIndexOutOfBoundsException siob)
		{
			throw new Exception("StringIndexOutOfBoundsException");
		}
		
		// Runs outside the try, so network and decoding errors reach the caller unchanged.
		Image[] images = loadImages(strImg);
		
		newProduct = new AnimatedAd(clickURL, images);
		
		return newProduct;
	}
	
	/**
	 * The image URL begins 5 characters after "src=", just past its opening quote, and runs to the
	 * next quote. Unlike parseLocationAd, no "&amp;" unescaping is done.
	 */
	private static AnimatedAd parseSrcAd(String data) throws Exception
	{
		int index_1 = -1, index_2 = -1;
		String clickURL = null, strImg = null;
		
		AnimatedAd newProduct = null;
		
		try
		{	
			index_1 = data.indexOf("href=");
			index_2 = data.indexOf("><img");
			clickURL = data.substring(index_1+6, index_2-1);
			index_1 = -1;
			index_2 = -1;
			
			// Now -1 and get ".gif"
			index_1 = data.indexOf("src=");
			// Searching from 6 past "src=" skips the opening quote at +4, so the URL is at least
			// one character long.
			index_2 = data.indexOf("\"", index_1+6);
			strImg = data.substring(index_1+5, index_2);
			
			appendLog("clickURL="+clickURL);
			appendLog("strImg="+strImg);
		}
		catch(StringIndexOutOfBoundsException siob)
		{
			throw new Exception("StringIndexOutOfBoundsException");
		}
		
		Image[] images = loadImages(strImg);
		
		newProduct = new AnimatedAd(clickURL, images);
		
		return newProduct;
	}
	
	/**
	 * The click link ends one character before the first ">" anywhere in the page. If any
	 * substring fails and "href=" was found, the link is cut again up to the next quote and a
	 * fixed image URL is used; without "href=" the error is rethrown.
	 */
	private static AnimatedAd parseMojivaAd(String data) throws Exception
	{
		// Declared outside the try so the catch can log how far the marker search got.
		int index_1 = -1, index_2 = -1, index_3 = -1, index_4 = -1;
		String clickURL = null, strImg = null;
		
		AnimatedAd newProduct = null;
		
		try
		{
			index_1 = data.indexOf("href=");
			index_2 = data.indexOf(">");
			clickURL = data.substring(index_1+6, index_2-1);
			
			if(data.indexOf("location=") != -1)
			{
				index_3 = data.indexOf("location=");
				index_4 = data.indexOf(" alt");
				
				strImg = data.substring(index_3+9, index_4-1);
			}
			else
			{
				// Now -1 and get ".gif"
				index_3 = data.indexOf("src=");
				index_4 = data.indexOf("\"", index_3+6);
				strImg = data.substring(index_3+5, index_4);
			}
			
			appendLog("clickURL="+clickURL);
			appendLog("strImg="+strImg);
		}
		catch(StringIndexOutOfBoundsException siob)
		{
			appendLog(index_1+" "+index_2+" "+index_3+" "+index_4);
			if(index_1 == -1)
				throw new Exception("StringIndexOutOfBoundsException");
			
			// Fall back to the link up to the closing quote and a fixed image
			index_2 = data.indexOf(34, index_1+6);
			appendLog("index_2="+index_2);
			clickURL = data.substring(index_1+6, index_2);
			appendLog("clickURL="+clickURL);
			
			strImg = "http://ads.example/mojiva.gif";
			Image[] images = loadImages(strImg);
			newProduct = new AnimatedAd(clickURL, images);
			
			return newProduct;
		}
		
		Image[] images = loadImages(strImg);
		newProduct = new AnimatedAd(clickURL, images);
		
		return newProduct;
	}
	
	/**
	 * Needs no page fetch. It returns null when the image download fails, and selectAd passes that
	 * null on.
	 */
	private static AnimatedAd buzzCityAd()
	{
		AnimatedAd newProduct = null;
		String clickURL = "http://click.buzzcity.net/click.php?partnerid=YOUR_PARTNER_ID";
		String strImg = "http://ads.buzzcity.net/show.php?partnerid=YOUR_PARTNER_ID";
		
		try
		{
			Image[] images = loadImages(strImg);
		
			newProduct = new AnimatedAd(clickURL, images);
		}
		catch(Exception e)
		{
			appendLog(e.toString());
		}
		
		return newProduct;
	}
	
	/**
	 * Returns an ad or null. The platform name goes into provider 3's request as the ua parameter.
	 */
	public static AnimatedAd selectAd(String siteID, int dummy)
	{
		AnimatedAd newProduct = null;
		// Falls back to "J2ME" when the property is missing or empty.
		String adType = System.getProperty("microedition.platform");
		if(adType == null || adType.length() == 0)
			adType = "J2ME";
		
		int adSelect = randomInt(1, 3);
		appendLog("adSelect = "+adSelect);
		
		String urlName = "";
		switch(adSelect)
		{
			case 1:
			return buzzCityAd();
			case 2:
			// A fresh random ID is sent with each request as r.id.
			String newSiteID = randomSiteId();
			urlName = "http://adfonic.net/js/YOUR_ADFONIC_SLOT_ID?r.id="+newSiteID;
			break;
			case 3:
			urlName = "http://www.mojiva.com/adstatic.php?site=YOUR_SITE_ID&zone=YOUR_ZONE_ID&adstype=2&ua="+adType;
			break;
			default:
			break;
		}
		
		try
		{
			appendLog("urlName = "+urlName);
			// fetchPage throws on any status but 200 and on a security refusal; both land in the
			// catch below.
			String data = fetchPage(urlName);
			appendLog(data);

			if(adSelect == 1)
				newProduct = parseLocationAd(data);
			if(adSelect == 2)
				newProduct = parseSrcAd(data);
			if(adSelect == 3)
				newProduct = parseMojivaAd(data);
		}
		catch(Exception e)
		{
			appendLog(e.toString());
			appendLog("use BuzzCity");
			// The fallback can also return null if its image fails to load.
			newProduct = buzzCityAd();
		}
		
		return newProduct;
	}
	
	/**
	 * Returns "WO" followed by 8 random uppercase letters A–Z, ten characters in all. It never
	 * contains ':' or '-', so the trial record can be split on those characters.
	 */
	private static String randomSiteId()
	{
		char[] temp1 = new char[26];
		char[] temp2 = new char[8];
		for(int i = 0; i < temp1.length; i++)
			temp1[i] = (char)(i+65);
		for(int i = 0; i < temp2.length; i++)
			temp2[i] = temp1[randomInt(0, 25)];
		
		return "WO"+new String(temp2);
	}
	
	/**
	 * Drops the first two characters, then maps each remaining char c to the last digit of c/10 +
	 * c%8. For example 'A' (65) gives 6 + 1 = 7, so "WOA" gives "7". A string shorter than two
	 * characters throws.
	 */
	public static String decodeSiteId(String siteId)
	{
		char[] temp = siteId.substring(2).toCharArray();
		int[] base = new int[temp.length];
		String adIDDecode = "";
		for(int i = 0; i < temp.length; i++)
		{
			base[i] = temp[i]/10 + temp[i]%8;
			adIDDecode += String.valueOf(base[i] - base[i]/10*10);
		}
		return adIDDecode;
	}
	
	/**
	 * With no record yet, it creates one with count 1 and returns "OK". "OK" is also returned when
	 * the adID is not the placeholder, and on any error. With the placeholder adID it returns
	 * siteID when count is at least 5 or addUp is false; otherwise it increments the count and
	 * returns "TRIAL". Example: count 4 with addUp true saves 5 and returns "TRIAL", and the next
	 * such call returns siteID.
	 */
	public static String checkTrial(boolean addUp)
	{
		String rs = "OK";
		
		try
		{
			// The record must fit in 100 bytes; a larger one makes getRecord throw, and the method
			// returns "OK".
			byte[] data = new byte[100];
			RecordStore db = RecordStore.openRecordStore("MuTouWood", true);
			
			if(db.getNumRecords() < 1)
			{
				String siteID = randomSiteId();
				String adID = "########";
				int count = 0;
				
				//Close the record store
				db.closeRecordStore();
				
				saveTrial(siteID, adID, 1);
				decodeSiteId(siteID);
			}
			else
			{
				int dataLength = db.getRecord(1, data, 0);
				String record = new String(data, 0, dataLength);
				
				int colon = record.indexOf(":");
				int rear = record.indexOf("-");
				String siteID = record.substring(0, colon);
				String adID = record.substring(colon + 1, rear);
				// A malformed count throws NumberFormatException, which leaves rs as "OK".
				int count = Integer.parseInt(record.substring(rear + 1));

				//Close the record store
				db.closeRecordStore();
				
				if(adID.equals("########"))
				{
					if(count >= 5)
						rs = siteID;
					else if(addUp)
					{
						count++;
						saveTrial(siteID, adID, count);
						rs = "TRIAL";
					}
					else
						rs = siteID;
				}
			}
		}
		catch(Exception e)
		{
			appendLog(e.toString());
		}
		
		appendLog(rs);
		
		return rs;
	}
	
	/**
	 * Opens the store without creating it, so a missing store only produces a log line. The same
	 * store name is used by RankCanvas, which reads record 2 for ranks; this method touches only
	 * record 1.
	 */
	public static void saveTrial(String siteID, String adID, int count)
	{
		try
		{
			RecordStore db = RecordStore.openRecordStore("MuTouWood", false);
		
			String record = siteID + ":" + adID + "-" + count;
			
			byte[] newRecord = record.getBytes();
			
			//Save record
			if(db.getNumRecords() == 0)
				db.addRecord(newRecord, 0, newRecord.length);
			else
				db.setRecord(1, newRecord, 0, newRecord.length);
			
			//Close the record store
			db.closeRecordStore();
		}
		catch(Exception e)
		{
			appendLog(e.toString());
		}
	}
	
	/**
	 * Zeroes the count only while the adID is the placeholder; an empty store is left without a
	 * record.
	 */
	public static void resetTrial()
	{
		try
		{
			byte[] data = new byte[100];
			RecordStore db = RecordStore.openRecordStore("MuTouWood", true);
			
			if(db.getNumRecords() < 1)
			{
			}
			else
			{
				int dataLength = db.getRecord(1, data, 0);
				String record = new String(data, 0, dataLength);
				
				int colon = record.indexOf(":");
				int rear = record.indexOf("-");
				String siteID = record.substring(0, colon);
				String adID = record.substring(colon + 1, rear);
				int count = Integer.parseInt(record.substring(rear + 1));

				//Close the record store
				db.closeRecordStore();
				
				if(adID.equals("########"))
					saveTrial(siteID, adID, 0);
			}
		}
		catch(Exception e)
		{
			appendLog(e.toString());
		}
	}
	
	/**
	 * Load animated frames from url address.
	 * @param strImg
	 * @return
	 */
	private static Image[] loadImages(String strImg) throws Exception
	{
		String fileFormat = "";
		HttpConnection urlconnection = null;
		DataInputStream is = null;
		Image[] images = null;
		
		try
		{
	      int status;
	      
			urlconnection = (HttpConnection)Connector.open(strImg);
			status = urlconnection.getResponseCode();
	      if (status != HttpConnection.HTTP_OK &&
	          status != HttpConnection.HTTP_MOVED_TEMP) 
	      { 
	        throw new IOException("HTTP Response Code = " + status);
	      }

	      // getLength reports -1 when the server sends no length.
	      int contLength = (int)urlconnection.getLength();
			String type = urlconnection.getType();
			appendLog("loadImage status="+status+" type="+type+" len="+contLength);
			
			if (type.equals("image/png"))
				fileFormat = ".png";
	      else if (type.equals("image/jpeg"))
	        fileFormat = ".jpg";
	      else if (type.equals("image/gif"))
	        fileFormat = ".gif";
	      else
	        fileFormat = ".jpg";
	      
	      is = urlconnection.openDataInputStream();
	      
	      // Only a GIF may start on what has come: its decoder reads the stream to the end
	      if(contLength <= 0 && fileFormat.equals(".gif"))
			  contLength = is.available();

	      if (contLength > 0) 
	      {
	  			if (fileFormat.equals(".gif"))
	  			{
	  				appendLog("GifDecoder");
	  				GifDecoder gd = new GifDecoder();
	  				if(is == null)
	  					appendLog("is is null");
	  				status = gd.read(is);
	  				int fc = gd.getFrameCount();
	  				appendLog("status="+status+" frameCount="+fc);
	  				// A nonzero decoder status or zero frames counts as a failure.
	  				if(status != 0 || fc == 0)
	  					throw new IOException("GifDecoder status = " + status);
	  				images = new Image[fc];
	  				for(int i = 0; i < fc; i++)
	  					images[i] = gd.getFrame(i);
	  			}
	  			else
	  			{
	  				// readBytes insists on exactly contLength bytes.
	  				byte[] raw = readBytes(is, contLength);
		        	images = new Image[1];
		        	images[0] = Image.createImage(raw,0,raw.length);
	  			}
	  			
	  			return images;
		    }
		    else
		    {
	  				// Length unknown: read byte by byte into a fixed buffer until end of stream
	  				byte bTemp = 0;
	  				boolean bFileNotEnd = true;
	  				// 40960 bytes; a longer body is cut off at this size before decoding.
	  				int nMaxSize = 1024*40;
	  				byte[] raw = new byte[nMaxSize];
	  				int nRealSize = 0;
	  				while(bFileNotEnd && nRealSize < nMaxSize)
	  				{
	  					try
	  					{
	  						// readByte throws EOFException at end of stream, which ends the loop.
	  						bTemp = is.readByte();
	  						raw[nRealSize++] = bTemp;
	  					}
	  					catch(EOFException eofe)
	  					{
	  						bFileNotEnd = false;
	  					}
	  				}
	      		
	  				appendLog("count="+nRealSize);
        	images = new Image[1];
        	images[0] = Image.createImage(raw,0,nRealSize);
	  			
		    		return images;
	        }
	   		
		}
	    finally
	    {
			if (is != null)
			{
				is.close();
				is = null;
			}
				
	        if (urlconnection != null)
	        {
	        	urlconnection.close();
	        	urlconnection = null;
	        }
	    }
	}
	
	/**
	 * Reads in chunks of at most 1024 bytes until length bytes have arrived; early end of stream
	 * throws. With full reads, 2500 bytes arrive as 1024, 1024 and 452.
	 */
	private static byte[] readBytes(DataInputStream is, int length) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int remaining = length;
		while(remaining > 0)
		{
			int n = is.read(buf, 0, Math.min(buf.length, remaining));
			if(n < 0)
				throw new EOFException();
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
	
	/**
	 * Get ad from url address.
	 * @param strURL
	 * @return
	 * @throws Exception
	 */
	private static String fetchPage(String strURL) throws Exception
	{
		HttpConnection urlconnection = null;
		InputStreamReader inputstreamreader = null;
		String strPage = null;
		
		try
	    {
			urlconnection = (HttpConnection)Connector.open(strURL);
			int status = urlconnection.getResponseCode();
			if (status != HttpConnection.HTTP_OK)
			{
				throw new Exception("HTTP Response Code = " + status);
			}

			String type = urlconnection.getType();
			appendLog("type = "+type);
			if (type.indexOf("text/html") != -1)
			{
			}

			inputstreamreader = new InputStreamReader(urlconnection.openInputStream(),"UTF-8");
		
			StringBuffer sb = new StringBuffer();
			int ch = 0;
			while ((ch = inputstreamreader.read()) >= 0)
			{
				sb.append((char)ch);
			}
			strPage = sb.toString();
		
			appendLog("strLength=" + strPage.length());
	    }
		catch(SecurityException se)
		{
			securityBlocked = true;
			appendLog(se.toString());
			throw new Exception("SecurityException = " + se.toString());
		}
	    finally
	    {
			if (inputstreamreader != null)
				inputstreamreader.close();
			if (urlconnection != null)
				urlconnection.close();
	    }
		
		return strPage;
	}
	
	/**
	 * Returns a value in [start, end] inclusive, from |nextInt| mod the span plus start. For (1,
	 * 3) the span is 3, so a draw of 10 gives 10 % 3 + 1 = 2.
	 */
	private static int randomInt(int start, int end)
	{
		int i = random.nextInt();
		if(i < 0)
			i = -i;
		return ((i % (end + 1 - start)) + start);
	}
}
