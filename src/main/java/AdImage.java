/*
 * Holds one decoded ad frame image; the delay argument is accepted but not stored.
 */
import javax.microedition.lcdui.Image;

/**
 * Ad frame object.
 */
final class AdImage
{
	public Image image;
	
	public AdImage(Image image, int delay)
	{
		this.image = image;
	}
}
