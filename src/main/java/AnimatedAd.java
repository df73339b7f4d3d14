/*
 * Holds an ad's click URL and its frames, and returns the frames in a repeating cycle.
 */
import javax.microedition.lcdui.Image;

/**
 * A product object with animated frames.
 */
public final class AnimatedAd
{
	public String url;
	private Image[] frames;
	/**
	 * Starts at -1 so the first nextFrame call returns frame 0.
	 */
	private int frameIdx = -1;
	
	public AnimatedAd(String url, Image[] frames)
	{
		this.url = url;
		this.frames = frames;
	}
	
	public final Image nextFrame()
	{
		frameIdx++;
		
		if(frameIdx >= frames.length)
			frameIdx = 0;
		
		return frames[frameIdx];
	}
}
