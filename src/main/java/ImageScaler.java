/*
 * Loads and caches the program's images and replays queued drawing commands. An index below 300
 * names an entry in a fixed table loaded lazily from /images/; any other index selects mapImages
 * by index modulo 300. The draw* methods do not paint: each writes its parameters into the
 * parallel arrays at slot cursor and appends that slot to order, and drawItem later paints one
 * slot onto a Graphics. scale resizes an image by nearest-neighbour sampling through one-pixel
 * clipped draws.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageScaler {
    private static String[] imageNames;
    /**
     * Cache parallel to imageNames; entries stay null until first requested.
     */
    private static Image[] images = new Image[(imageNames = new String[] {
            "bg0",
            "bg1",
            "bg2",
            "bg3",
            "bg4",
            "bg5",
            "bg6",
            "logo",
            "sp1",
            "quadrel0",
            "quadrel1",
            "quadrel2",
            "quadrel3",
            "quadrel4",
            "quadrel5",
            "over",
            "sound",
            "sp",
            "fl",
            "win",
            "lost",
            "move",
            "menuchar",
            "culvert",
            "culvert0",
            "culvert_pu",
            "quadrel6",
            "quadrel7" }).length];

    private static Image[] mapImages;
    private static int cursor = 0;
    /**
     * Queued slots in the order they were added; count is the number of entries written.
     */
    public static int[] order = new int[300];
    public static short count = 0;

    /**
     * Parallel arrays indexed by slot. Each draw call fills only the fields its drawType uses, so
     * the other fields keep values from an earlier use of the slot.
     */
    private static short[] regionX = new short[300];
    private static short[] regionY = new short[300];
    private static short[] regionWidth = new short[300];
    private static short[] regionHeight = new short[300];
    private static short[] posX = new short[300];
    private static short[] posY = new short[300];
    private static short[] shapeWidth = new short[300];
    private static short[] shapeHeight = new short[300];
    private static short[] arcWidth = new short[300];
    private static short[] arcHeight = new short[300];
    /**
     * Depth per slot as given by the caller; drawItem does not read it.
     */
    static short[] depths = new short[300];

    private static short[] imageIndex = new short[300];
    private static int[] anchor = new int[300];
    private static byte[] transform = new byte[300];
    private static boolean[] filled = new boolean[300];
    private static int[] color = new int[300];
    private static String[] text = new String[300];
    private static byte[] drawType = new byte[300];

    /**
     * Loads on first use; if loading fails the entry stays null, and the next call tries again.
     */
    public static Image getImage(int i) {
        Image img;
        if ((img = images[i]) == null) {
            images[i] = loadImage(imageNames[i]);
            img = images[i];
        }
        return img;
    }

    /**
     * Scales in two nearest-neighbour passes, first width into an intermediate of the source
     * height, then height. Steps are 16.16 fixed point and start at half a step, so each target
     * pixel samples the centre of its span: from 100 to 50 pixels the step is 2.0 and columns 1,
     * 3, 5 … are taken.
     */
    public static Image scale(Image src, int targetWidth, int targetHeight) {
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        Image target = Image.createImage(targetWidth, srcHeight);
        Graphics g = target.getGraphics();

        // Horizontal scaling
        int stepX = (srcWidth << 16) / targetWidth;
        int xRemainder = stepX / 2;
        for (int x = 0; x < targetWidth; x++) {
            // A one-pixel clip with the source shifted left by the sampled column copies just that
            // column to x.
            g.setClip(x, 0, 1, srcHeight);
            g.drawImage(src, x - (xRemainder >> 16), 0, Graphics.TOP | Graphics.LEFT);
            xRemainder += stepX;
        }

        // Vertical scaling
        Image finalImg = Image.createImage(targetWidth, targetHeight);
        Graphics finalGfx = finalImg.getGraphics();
        // The same sampling as above, applied row by row to the intermediate image.
        int stepY = (srcHeight << 16) / targetHeight;
        int yRemainder = stepY / 2;
        for (int y = 0; y < targetHeight; y++) {
            finalGfx.setClip(0, y, targetWidth, 1);
            finalGfx.drawImage(target, 0, y - (yRemainder >> 16), Graphics.TOP | Graphics.LEFT);
            yRemainder += stepY;
        }

        return finalImg;
    }

    private static Image loadImage(String imgPath) {
        try {
            Image img;
            // Only "bg6" loads as a JPEG. The == test compares references, which match when the
            // name comes from the imageNames literal, since string literals are interned.
            if (imgPath == "bg6")
                img = Image.createImage("/images/" + imgPath + ".jpg");
            else
                img = Image.createImage("/images/" + imgPath + ".png");
            return img;
        } catch (Exception ioe) {
            return null;
        }
    }

    public static void freeImage(int img) {
        // Always drops the cached "bg6" image, whatever index is passed.
        ImageScaler.images[6] = null;
    }

    /**
     * Replaces the cache with an empty array of the same size, so every image reloads on next use.
     */
    public static void releaseAll() {
        ImageScaler.images = null;
        ImageScaler.images = new Image[imageNames.length];
    }

    /**
     * Queues text as drawType 4; the font choice travels in shapeWidth: 0 large, 1 medium,
     * anything else small.
     */
    public static void drawString(byte unused, String str, int x, int y, int fontSize, int align, int color, int depth) {
        text[cursor] = str;
        drawType[cursor] = 4;
        posX[cursor] = (short) x;
        posY[cursor] = (short) y;
        shapeWidth[cursor] = (short) fontSize;
        anchor[cursor] = align;
        ImageScaler.color[cursor] = color;
        depths[cursor] = (short) depth;
        enqueue();
    }

    /**
     * Queues a rectangle as drawType 1, anchored at its top-left corner.
     */
    public static void fillRect(byte unused, int x, int y, int width, int height, boolean fill, int unusedValue,
            int color, int depth) {
        drawType[cursor] = 1;
        posX[cursor] = (short) x;
        posY[cursor] = (short) y;
        shapeWidth[cursor] = (short) width;
        shapeHeight[cursor] = (short) height;
        anchor[cursor] = Graphics.TOP | Graphics.LEFT;
        ImageScaler.color[cursor] = color;
        filled[cursor] = fill;
        depths[cursor] = (short) depth;
        enqueue();
    }

    /**
     * Loads the image at once to record its full size as the region; an index of 300 or more
     * selects a map image.
     */
    public static void drawImage(int imgIndex, int x, int y, int anchorVal, byte unused, int depth) {
        Image img = (imgIndex < 300) ? getImage(imgIndex) : getMapImage(imgIndex);
        int imgWidth = img.getWidth();
        int imgHeight = (imgIndex < 300) ? getImage(imgIndex).getHeight() : getMapImage(imgIndex).getHeight();

        imageIndex[cursor] = (short) imgIndex;
        posX[cursor] = (short) x;
        posY[cursor] = (short) y;
        regionX[cursor] = 0;
        regionY[cursor] = 0;
        regionWidth[cursor] = (short) imgWidth;
        regionHeight[cursor] = (short) imgHeight;
        anchor[cursor] = anchorVal;
        transform[cursor] = 0;
        depths[cursor] = (short) depth;
        drawType[cursor] = 5;
        enqueue();
    }

    public static void drawRegion(int imgIndex, int x, int y, int regX, int regY, int regW, int regH, int anchorVal,
            byte unused, int depth) {
        imageIndex[cursor] = (short) imgIndex;
        posX[cursor] = (short) x;
        posY[cursor] = (short) y;
        regionX[cursor] = (short) regX;
        regionY[cursor] = (short) regY;
        regionWidth[cursor] = (short) regW;
        regionHeight[cursor] = (short) regH;
        anchor[cursor] = anchorVal;
        transform[cursor] = 0;
        depths[cursor] = (short) depth;
        drawType[cursor] = 5;
        enqueue();
    }

    /**
     * region holds x, y, width and height as bytes, so each value is limited to -128..127.
     */
    public static void drawRegion(int imgIndex, int x, int y, byte[] region, int ignore, byte unused, int depth) {
        int rx = region[0], ry = region[1], rw = region[2], rh = region[3];
        imageIndex[cursor] = (short) imgIndex;
        posX[cursor] = (short) x;
        posY[cursor] = (short) y;
        regionX[cursor] = (short) rx;
        regionY[cursor] = (short) ry;
        regionWidth[cursor] = (short) rw;
        regionHeight[cursor] = (short) rh;
        anchor[cursor] = Graphics.TOP | Graphics.LEFT;
        transform[cursor] = 0;
        depths[cursor] = (short) depth;
        drawType[cursor] = 5;
        enqueue();
    }

    /**
     * Ignores its image and depth arguments: it always queues image 22 ("menuchar") at depth 3.
     */
    public static void drawRegion(int ignoreImg, int x, int y, int[] region, int ignore1, byte ignore2,
            int ignore3) {
        int rx = region[0], ry = region[1], rw = region[2], rh = region[3];
        int imgIdx = 22;
        imageIndex[cursor] = (short) imgIdx;
        posX[cursor] = (short) x;
        posY[cursor] = (short) y;
        regionX[cursor] = (short) rx;
        regionY[cursor] = (short) ry;
        regionWidth[cursor] = (short) rw;
        regionHeight[cursor] = (short) rh;
        anchor[cursor] = Graphics.TOP | Graphics.LEFT;
        transform[cursor] = 0;
        depths[cursor] = 3;
        drawType[cursor] = 5;
        enqueue();
    }

    /**
     * Anchored bottom-left, so y is where the region's bottom edge lands.
     */
    public static void drawRegion(int imgIndex, int x, int y, short[] region, int ignore, byte unused, int depth) {
        short rx = region[0], ry = region[1], rw = region[2], rh = region[3];
        int anchorVal = Graphics.BOTTOM | Graphics.LEFT;
        imageIndex[cursor] = (short) imgIndex;
        posX[cursor] = (short) x;
        posY[cursor] = (short) y;
        regionX[cursor] = rx;
        regionY[cursor] = ry;
        regionWidth[cursor] = rw;
        regionHeight[cursor] = rh;
        anchor[cursor] = anchorVal;
        transform[cursor] = 0;
        depths[cursor] = (short) depth;
        drawType[cursor] = 5;
        enqueue();
    }

    /**
     * Records the slot, then advances cursor, wrapping to 0 after slot 299 so slots are reused
     * ring-fashion.
     */
    private static void enqueue() {
        order[count++] = cursor;
        if (++cursor == 300)
            cursor = 0;
    }

    /**
     * Paints one queued slot: type 0 is a round rectangle, 1 a rectangle, 2 an arc, 4 text and 5
     * an image region; other types draw nothing. Shapes and text reset the clip to the full screen
     * first.
     */
    public static void drawItem(Graphics g, int idx) {
        short x = posX[idx];
        short y = posY[idx];
        switch (drawType[idx]) {
            case 0:
                g.setClip(0, 0, WoodPuzzleCanvas.screenWidth, WoodPuzzleCanvas.screenHeight);
                int drawY = y;
                // Any anchor other than top-left is treated as bottom, so the shape is drawn
                // shapeHeight above y.
                if (anchor[idx] != (Graphics.TOP | Graphics.LEFT))
                    drawY = y - shapeHeight[idx];
                g.setColor(color[idx]);
                if (filled[idx])
                    g.fillRoundRect(x, drawY, shapeWidth[idx], shapeHeight[idx], arcWidth[idx], arcHeight[idx]);
                else
                    g.drawRoundRect(x, drawY, shapeWidth[idx], shapeHeight[idx], arcWidth[idx], arcHeight[idx]);
                break;
            case 1:
                g.setClip(0, 0, WoodPuzzleCanvas.screenWidth, WoodPuzzleCanvas.screenHeight);
                drawY = y;
                if (anchor[idx] != (Graphics.TOP | Graphics.LEFT))
                    drawY = y - shapeHeight[idx];
                g.setColor(color[idx]);
                if (filled[idx])
                    g.fillRect(x, drawY, shapeWidth[idx], shapeHeight[idx]);
                else
                    g.drawRect(x, drawY, shapeWidth[idx], shapeHeight[idx]);
                break;
            case 2:
                g.setClip(0, 0, WoodPuzzleCanvas.screenWidth, WoodPuzzleCanvas.screenHeight);
                drawY = y;
                if (anchor[idx] != (Graphics.TOP | Graphics.LEFT))
                    drawY = y - shapeHeight[idx];
                g.setColor(color[idx]);
                if (filled[idx])
                    g.fillArc(x, drawY, shapeWidth[idx], shapeHeight[idx], arcWidth[idx], arcHeight[idx]);
                else
                    g.drawArc(x, drawY, shapeWidth[idx], shapeHeight[idx], arcWidth[idx], arcHeight[idx]);
                break;
            case 4:
                String disp = text[idx];
                short size = shapeWidth[idx];
                int justify = anchor[idx];
                int col = color[idx];
                switch (size) {
                    case 0:
                        g.setFont(WoodPuzzleCanvas.largeFont);
                        break;
                    case 1:
                        g.setFont(WoodPuzzleCanvas.mediumFont);
                        break;
                    default:
                        g.setFont(WoodPuzzleCanvas.smallFont);
                        break;
                }
                g.setClip(0, 0, WoodPuzzleCanvas.screenWidth, WoodPuzzleCanvas.screenHeight);
                g.setColor(col);
                g.drawString(disp, x, y, justify);
                // The slot's text is dropped after drawing, so the queue does not keep the String.
                text[idx] = null;
                break;
            case 5:
                short imgIdx = imageIndex[idx];
                short sx = regionX[idx];
                short sy = regionY[idx];
                short sw = regionWidth[idx];
                short sh = regionHeight[idx];
                int anchorVal = anchor[idx];
                byte trans = transform[idx];
                Image img = (imgIdx < 300) ? getImage(imgIdx) : getMapImage(imgIdx);
                int flip = Sprite.TRANS_NONE;
                // Transform codes 1-3 map to mirror, mirror plus 180 degrees and 180 degrees; any
                // other code draws unchanged.
                switch (trans) {
                    case 1:
                        flip = Sprite.TRANS_MIRROR;
                        break;
                    case 2:
                        flip = Sprite.TRANS_MIRROR_ROT180;
                        break;
                    case 3:
                        flip = Sprite.TRANS_ROT180;
                        break;
                }
                // Empty regions and those with a negative origin are skipped, and regions running
                // past the image are trimmed: for a 40-pixel-wide image with sx 30 and sw 20, sw
                // becomes 10. This keeps the call within the image bounds that Graphics.drawRegion
                // requires.
                if (sw <= 0 || sh <= 0 || sx < 0 || sy < 0)
                    return;
                if ((sx + sw) > img.getWidth())
                    sw = (short) (img.getWidth() - sx);
                if ((sy + sh) > img.getHeight())
                    sh = (short) (img.getHeight() - sy);
                g.drawRegion(img, sx, sy, sw, sh, flip, x, y, anchorVal);
                break;
            default:
                return;
        }
    }

    /**
     * True when bit bitIndex of val is set, e.g. val 5 with bit 2 gives true.
     */
    public static boolean testBit(short val, byte bitIndex) {
        return ((val >> bitIndex) & 1) == 1;
    }

    /**
     * Indices of 300 or more map to tiles, e.g. 302 selects mapImages[2].
     */
    private static Image getMapImage(int imgIndex) {
        return ImageScaler.mapImages[imgIndex % 300];
    }

    /**
     * Loads each named tile from /images/map/, leaving a tile null if it fails to load. The array
     * is kept only in mapImages; the method itself returns null.
     */
    public static Image[] loadMapImages(String[] names) {
        ImageScaler.mapImages = new Image[names.length];
        for (int i = 0; i < names.length; i++) {
            try {
                ImageScaler.mapImages[i] = Image.createImage("/images/map/" + names[i] + ".png");
            } catch (IOException ioe) {
                System.out.println("Map Tilte Error");
                ioe.printStackTrace();
            }
        }
        return null;
    }
}
