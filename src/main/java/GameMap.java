import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The board of a level: its tiles, its switches and the view over it.
 * A tile is 0 where there is no floor; bit 13 marks a bridge, bit 14 a fragile tile
 * and bit 15 the goal; the low bits pick the tile's image.
 */
public final class GameMap
{
	public static int viewX = 0;
	public static int viewY = 0;
	public static int shakeFrames = 0;
	private static Random random = new Random();
	
	public byte[][] objectMap = null;		//Switches: {kind, state, x, y, mode, then x, y, on per bridge}
	public short[][] tiles = null;			//tiles[y][x]
	private int screenWidth;
	private int screenHeight;
	
	//One character per tile in the map files: no floor, floor, bridge, fragile, goal
	private static final String TILE_CHARS = ".#BFG";
	
	public GameMap(int screenWidth, int screenHeight)
	{
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		ImageScaler.loadMapImages(new String[] {"floor", "bridge", "fragile", "goal"});
	}
	
	/**
	 * Read the map of a level from /maps/(level + 1).txt.
	 */
	public void loadMap(int level)
	{
		StringBuffer sb = new StringBuffer();
		try
		{
			InputStream is = getClass().getResourceAsStream("/maps/" + (level + 1) + ".txt");
			int ch = 0;
			while((ch = is.read()) >= 0)
			{
				if(ch != '\r')
					sb.append((char)ch);
			}
			is.close();
		}
		catch(Exception e)
		{
			GMIDlet.logMessage("loadMap: " + e.toString());
		}
		
		String data = sb.toString().trim();
		int rows = 1, width = 0, column = 0;
		for(int i = 0; i < data.length(); i++)
		{
			if(data.charAt(i) == '\n')
			{
				rows++;
				column = 0;
			}
			else if(++column > width)
				width = column;
		}
		
		tiles = new short[rows][width];
		int x = 0, y = 0;
		for(int i = 0; i < data.length(); i++)
		{
			if(data.charAt(i) == '\n')
			{
				y++;
				x = 0;
				continue;
			}
			int kind = TILE_CHARS.indexOf(data.charAt(i));
			if(kind >= 2)
				tiles[y][x] = (short)(kind | 1 << (11 + kind));
			else if(kind == 1)
				tiles[y][x] = 1;
			x++;
		}
	}
	
	public boolean isEmpty(int y, int x)
	{
		return tiles[y][x] == 0;
	}
	
	/**
	 * A bridge: walkable only while its bridge is on.
	 */
	public boolean isBridge(int y, int x)
	{
		return ImageScaler.testBit(tiles[y][x], (byte) 13);
	}
	
	/**
	 * A fragile tile: gives way under the upright wood.
	 */
	public boolean isFragile(int y, int x)
	{
		return ImageScaler.testBit(tiles[y][x], (byte) 14);
	}
	
	/**
	 * The goal.
	 */
	public boolean isGoal(int y, int x)
	{
		return ImageScaler.testBit(tiles[y][x], (byte) 15);
	}
	
	/**
	 * Height of a tile; the boards are flat.
	 */
	public int getTileLevel(int y, int x)
	{
		return 0;
	}
	
	public int toScreenX(int px)
	{
		return px + 24 - screenWidth / 2;
	}
	
	public int toScreenY(int py)
	{
		return py - screenHeight / 2;
	}
	
	/**
	 * Move the view a step toward centring the board point.
	 */
	public void followTarget(int px, int py)
	{
		viewX += (toScreenX(px) - viewX) / 4;
		viewY += (toScreenY(py) - viewY) / 4;
	}
	
	public static void resetView(int x, int y)
	{
		viewX = x;
		viewY = y;
	}
	
	/**
	 * Jolt the view while the screen shakes.
	 */
	public void updateShake()
	{
		if(shakeFrames > 0)
		{
			int jolt = (shakeFrames & 1) == 0 ? 4 : -4;
			viewX += jolt;
			viewY += jolt;
			shakeFrames--;
		}
	}
	
	public static int randomInt(int n)
	{
		return random.nextInt(n);
	}
	
	/**
	 * Queue the floor tiles under the wood; a bridge only while it is on.
	 */
	public void render(Graphics g)
	{
		//A fragile tile under the upright wood gives way a few frames on
		if(WoodPuzzleCanvas.dropFlag >= 0 && ++WoodPuzzleCanvas.dropFlag > 3)
		{
			WoodPuzzleCanvas.dropFlag = -1;
			shakeFrames = 10;
			WoodPuzzleCanvas.setScreen((byte) 10);
		}
		
		g.setColor(0);
		g.fillRect(0, 0, WoodPuzzleCanvas.screenWidth, WoodPuzzleCanvas.screenHeight);
		
		for(int y = 0; y < tiles.length; y++)
		{
			for(int x = 0; x < tiles[y].length; x++)
			{
				if(isEmpty(y, x))
					continue;
				//A bridge is off while a switch holds it off
				boolean off = false;
				for(int i = 0; isBridge(y, x) && objectMap != null && i < objectMap.length; i++)
				{
					for(int j = 5; objectMap[i][0] != 1 && j + 2 < objectMap[i].length; j += 3)
					{
						if(objectMap[i][j] == x && objectMap[i][j + 1] == y && objectMap[i][j + 2] != 1)
							off = true;
					}
				}
				if(off)
					continue;
				int screenY = ((x + y - 2) << 3) - ((getTileLevel(y, x) << 3) - 16);
				ImageScaler.drawImage(299 + (tiles[y][x] & 7), ((x - y) << 4) - viewX, screenY - viewY, Graphics.TOP | Graphics.LEFT, (byte) 0, 0);
			}
		}
	}
}
