/*
 * Runs a tile-rolling puzzle game on a full-screen MIDP canvas. A background thread requests a
 * repaint every frameDelay milliseconds, and paint and keyPressed both switch on the static
 * screenState, so splash, menus, rank and help pages, stage loading, play, the retry prompt and
 * the finale each have a drawing branch and a key branch. During play a direction key only starts
 * a move by calling changeState with a transition phase and arrived=false. Each later paint
 * advances animStep, and when the frames run out paint moves the cursor tile and calls changeState
 * with arrived=true, which tests the covered tiles against GameMap, counts the step, joins split
 * halves and applies switch rows from map.objectMap. All drawing is queued in ImageScaler with a
 * depth, and flushSprites sorts and draws that queue at the end of each paint, before the optional
 * product frame goes on top; the static counter serves every screen as frame timer, menu row, rank
 * page or level choice, and setScreen resets it to 0.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Implements Runnable so the constructor can start a thread on this canvas whose run loop requests
 * the repaints that drive every animation and timed screen.
 */
public final class WoodPuzzleCanvas extends Canvas implements Runnable {
  /**
   * Milliseconds between repaint requests in run; updateWinAnimation also sleeps twice this long
   * before leaving a finished level.
   */
  private static short frameDelay = 100;
  /**
   * Started at the end of the constructor; nothing in this class stops it, and run loops forever
   * on it.
   */
  private Thread gameThread = null;
  /**
   * Lets the first play-screen paint log the sprite placement once; paint clears it right after
   * writing the three log lines.
   */
  private boolean debugLog = true;
  /**
   * Holds the GameTickTask that the constructor schedules when a product is present; getTimer
   * exposes it.
   */
  private Timer timer = new Timer();
  /**
   * Every key press clears this, which hides the product frame that paint otherwise draws over
   * everything else.
   */
  private boolean adVisible = true;
  /**
   * Milliseconds before the constructor's scheduled GameTickTask runs; getAdDelay exposes it.
   */
  private int adDelay = 10000;
  /**
   * Top edge of the product frame in paint; slideInAd walks it from minus the frame height up to
   * -1 so the frame slides down into view.
   */
  private int adOffsetY = 0;
  private static boolean loaded = false;
  /**
   * Defaults only until the constructor copies getWidth and getHeight; menus, prompts and the
   * loading bar all lay out against these.
   */
  public static int screenWidth = 176;
  public static int screenHeight = 208;
  protected static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  protected static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  protected static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
  /**
   * Screen currently shown; paint and keyPressed both switch on it. Changing it through setScreen
   * keeps lastScreenState and counter in step.
   */
  static byte screenState = 2;
  /**
   * Screen that was active before the last setScreen call; the rank, help and settings screens
   * return to it on key -7.
   */
  private static byte lastScreenState = 2;
  /**
   * Tile grid and per-level switch rows (objectMap) for the current level; it is built with the
   * fixed size 176x208 regardless of the measured screen.
   */
  private GameMap map;
  /**
   * Index of the level being played, 0 to 29, used for startPositions, bestSteps and the switch
   * tables in loadStage; 30 or more leads to the finale screen.
   */
  private byte level = 0;
  /**
   * Highest level reached: updateWinAnimation raises it, keyPressed on screen 13 wraps its choice
   * within 0 to this value, and drawQuit offers rank registration once it is 4 or more.
   */
  private byte highestLevel = 0;
  /**
   * Index 0 is the piece's anchor in map pixels, derived from the cursor tile as
   * x=(cursorX-cursorY)*16 and y=tileToScreenY; index 1 is an extra sprite shift used by some
   * lying poses.
   */
  private int[] pixelX;
  private int[] pixelY;
  /**
   * Row 0 describes the x axis and row 1 the y axis: [k][0] is the cursor coordinate and [k][1]
   * the coordinate of the second tile the piece covers along that axis, or -99 when it covers
   * none. Lying along x from cursorX 5 toward 4 gives {5,4} in row 0 with -99 in row 1's second
   * slot.
   */
  private byte[][] moveBounds;
  /**
   * Tile under the controlled piece: cursorX is the column, checked against map.tiles[0].length,
   * and cursorY the row, checked against map.tiles.length.
   */
  private byte cursorX;
  private byte cursorY;
  /**
   * Tile of the parked half while the piece is split, or -1 in both while it is whole; changeState
   * clears it for most poses.
   */
  private byte selectX;
  private byte selectY;
  /**
   * Source rectangles {x, y, width, height} grouped by sprite set; spriteIndex picks the set and
   * the frames array in paint picks the rectangle. loadLevel builds it on first use.
   */
  private short[][][] spriteFrames;
  /**
   * Pose or animation being shown. Phases 0, 1, 10 and 16 are resting poses that accept direction
   * keys; 15 plays the level-complete sequence; the others are four-frame moves that end by
   * calling changeState with arrived=true.
   */
  private byte phase;
  /**
   * Fewest steps per level, -1 for levels not yet completed; updateWinAnimation lowers it and
   * passes it to GMIDlet.saveRanks, and the finale and quit screens join its first 30 entries.
   */
  private short[] bestSteps;
  /**
   * Steps in this attempt: loadLevel zeroes it, each landing in changeState adds one, and
   * drawTopBar shows it.
   */
  private short stepCount;
  /**
   * Rectangles for digits 0 to 9 in image 21, each 7 pixels wide; drawStepDigits indexes them by
   * digit value.
   */
  private byte[][] digitRects;
  static byte[][] iconRects;
  /**
   * Set to 0 by changeState when the piece rests in phase 0 on a tile that map.isFragile reports;
   * loadLevel puts it back to -1.
   */
  static byte dropFlag = -1;
  /**
   * Switch graphics in image 23, indexed by type*2+state of an objectMap row as drawCulverts
   * computes it.
   */
  private byte[][] culvertRects;
  /**
   * Shared per-screen counter: frames elapsed on timed screens, highlighted row on menus 4 and 5,
   * page on the rank screen, choice on screen 13. setScreen zeroes it.
   */
  private static int counter = 0;
  private static MusicPlayer sound = new MusicPlayer();
  private static boolean soundOn;
  /**
   * Drawing offsets {dx, dy} per switch graphic, filled in by drawCulverts just before each use,
   * with the same index as culvertRects.
   */
  private byte[][] offsets;
  /**
   * Stage-loading progress, advanced once per paint by loadStage; the bar width is
   * loadStep*screenWidth/15 and step 15 finishes loading.
   */
  private byte loadStep;
  /**
   * Retry prompt selection: 0 highlights YES, 1 highlights NO.
   */
  private byte menuChoice;
  private static int paintCount = 0;
  /**
   * Menu rectangles in image 22; keyPressed nulls this when moving between the main and options
   * menus so the next menu builds its own list.
   */
  private int[][] menuRects;
  /**
   * Frame position within the current phase's arrays; changeState resets it to 0.
   */
  private byte animStep;
  /**
   * Sprite offset from the anchor, set per phase; phases that do not set it keep the previous
   * value.
   */
  private byte offsetX;
  private byte offsetY;
  /**
   * Sprite set in spriteFrames and image number passed to ImageScaler; changeState sets the two
   * together for each phase.
   */
  private byte spriteIndex;
  private byte imageIndex;
  /**
   * 35 particles for the level-complete effect, seven fields each: x, y, animation frame 0-2, fall
   * speed, burst x-speed, drift x-speed, burst y-speed.
   */
  private short[][] particles;
  /**
   * Particle clock: 0 respawns every particle, 1 to 4 apply the burst, 5 and up apply falling; it
   * wraps to 0 after 40.
   */
  private int particleTick;
  /**
   * Drawn top to bottom by drawHelp at 14-pixel spacing starting at y=25.
   */
  private static String[] helpLines = new String[]{
    "Move the wood to the",
    "designed space to pass the level",
    "Pass all levels ^_^ super man!",
    "\u2191 2: move the wood upward",
    "\u2193 8: move the wood downward",
    "\u2190 4: move the wood left",
    "\u2192 6: move the wood right",
    "0: split/select half wood!"
  };
  /**
   * Rank lines shown eight per page by drawRankPage; a two-line notice replaces them when the
   * constructor receives null.
   */
  private String[] rankLines = null;
  /**
   * Computed by drawRankPage and read by keyPressed to stop paging past the last page.
   */
  private int pageCount;
  /**
   * Starting tile {cursorX, cursorY} for each of the 30 levels, read by loadLevel.
   */
  private byte[][] startPositions = new byte[][] {
    {1, 1},
    {4, 16},
    {0, 10},
    {3, 13},
    {4, 13},
    {5, 12},
    {1, 1},
    {3, 14},
    {4, 13},
    {4, 13},
    {1, 13},
    {1, 4},
    {5, 11},
    {6, 10},
    {3, 1},
    {2, 9},
    {8, 13},
    {6, 9},
    {1, 13},
    {3, 12},
    {0, 13},
    {2, 6},
    {3, 13},
    {3, 12},
    {7, 10},
    {2, 12},
    {7, 12},
    {5, 3},
    {2, 12},
    {4, 12}
  };

  /**
   * Finds the objectMap row whose switch tile (columns 2 and 3) lies under the piece: first the
   * cursor tile, then (moveBounds[0][1], cursorY) and (cursorX, moveBounds[1][1]) when those
   * second tiles exist, trying all three for one row before the next. With toggle false it returns
   * that row or -1; with toggle true it flips column 1 of that row between 0 and 1. A null
   * objectMap gives -1.
   */
  private int findButtonIndex(boolean toggle) {
    if(this.map.objectMap == null) {
      return -1;
    } else {
      for(int i = 0; i < this.map.objectMap.length; ++i) {
        if(this.cursorX == this.map.objectMap[i][2] && this.cursorY == this.map.objectMap[i][3]) {
          if(!toggle) {
            return i;
          }

          if(this.map.objectMap[i][1] == 0) {
            this.map.objectMap[i][1] = 1;
          } else {
            this.map.objectMap[i][1] = 0;
          }

          return -1;
        }

        // -99 marks an absent second tile, so that case is skipped.
        if(this.moveBounds[0][1] != -99 && this.moveBounds[0][1] == this.map.objectMap[i][2] && this.cursorY == this.map.objectMap[i][3]) {
          if(!toggle) {
            return i;
          }

          if(this.map.objectMap[i][1] == 0) {
            this.map.objectMap[i][1] = 1;
          } else {
            this.map.objectMap[i][1] = 0;
          }

          return -1;
        }

        if(this.moveBounds[1][1] != -99 && this.cursorX == this.map.objectMap[i][2] && this.moveBounds[1][1] == this.map.objectMap[i][3]) {
          if(!toggle) {
            return i;
          }

          if(this.map.objectMap[i][1] == 0) {
            this.map.objectMap[i][1] = 1;
          } else {
            this.map.objectMap[i][1] = 0;
          }

          return i;
        }
      }

      return -1;
    }
  }

  /**
   * Takes the saved bestSteps and highestLevel plus the starting level and rank lines, sizes the
   * per-piece arrays, and starts the repaint thread only at the end so the first paint finds every
   * field it reads already set.
   */
  public WoodPuzzleCanvas(short[] bestSteps, byte highestLevel, byte level, String[] topRanks) {
    this.setFullScreenMode(true);
    this.bestSteps = bestSteps;
    this.highestLevel = highestLevel;
    this.level = level;

    if(topRanks == null) {
      this.rankLines = new String[2];
      this.rankLines[0] = "Can't get rank info:";
      this.rankLines[1] = "Please permit internet access!";
    } else {
      this.rankLines = topRanks;
    }

    // The measured canvas size replaces the static defaults that all layout code reads.
    screenWidth = this.getWidth();
    screenHeight = this.getHeight();
    log(screenWidth + "X" + screenHeight);
    this.pixelX = new int[2];
    this.pixelY = new int[2];
    this.moveBounds = new byte[2][2];
    this.selectX = -1;
    this.selectY = -1;
    this.offsets = new byte[6][2];
    // 35 particles of 7 fields each, as described on the particles field.
    this.particles = new short[35][7];
    this.particleTick = 0;
    this.setFullScreenMode(true);
    this.map = new GameMap(176, 208);

    // The product timer task is scheduled only when a product is present; otherwise the timer
    // holds nothing.
    if(GMIDlet.product != null) {
      this.timer.schedule(new GameTickTask(this), this.adDelay);
    }

    this.gameThread = new Thread(this);
    this.gameThread.start();
  }

  /**
   * Requests a repaint every frameDelay milliseconds, so at the default 100 ms paint runs about
   * ten times a second and every per-frame counter here counts those paints. Exceptions,
   * interruption included, are swallowed so the loop never ends.
   */
  public final void run() {
    while(true) {
      try {
        Thread.sleep(frameDelay);
        this.repaint();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Appends one line to GMIDlet.log.
   */
  public static void log(String m) {
    GMIDlet.log.append(m + "\n");
  }

  /**
   * Draws one frame of the current screen. Most branches only queue items with ImageScaler;
   * flushSprites then draws the queue in depth order, and the product frame, when shown, goes on
   * top of everything.
   */
  protected final void paint(Graphics g) {
    ++paintCount;

    switch(screenState) {
      // Splash screens: drawSplash loads each image and then feeds KEY_NUM0 to keyPressed, so
      // screens 2, 0 and 1 follow one another a frame apart and screen 1 leads to the sound prompt
      // (8).
      case 0:
        this.drawSplash(g, 0);
        break;
      case 1:
        this.drawSplash(g, 1);
        break;
      case 2:
        this.drawSplash(g, 2);
        break;
      // Screen 3 only forwards to the main menu on the next paint.
      case 3:
        setScreen((byte) 4);
        break;
      case 4:
        clearScreen(g, 0);
        this.drawMainMenu(12);
        break;
      case 5:
        clearScreen(g, 0);
        this.drawOptionsMenu(12);
        break;
      case 6:
        this.drawRankPage(g);
        break;
      case 7:
        this.drawHelp(g);
        break;
      case 8:
        clearScreen(g, 0);
        this.drawSoundSettingsScreen(g);
        break;
      case 9:
        this.drawTopBar();
        // The view follows the anchor before the map is rendered, so the map and the piece
        // coordinates below subtract the same GameMap.viewX and viewY.
        this.map.followTarget(this.pixelX[0], this.pixelY[0]);
        this.map.render(g);
        // Phase 15 skips the piece drawing here; updateWinAnimation draws it instead.
        if(this.phase != 15) {
          // frame index into the sprite sheet, plus per-frame position adjustments
          byte[] frames = null;
          byte[] adjustX = null;
          byte[] adjustY = null;

          // Each phase picks a frame list and per-frame x and y adjustments. Moving phases
          // increment animStep before drawing, so a four-frame move shows indices 1, 2 and 3 on
          // three paints; on the fourth, animStep reaches 4, changeState sets the next phase and
          // resets animStep to 0, and index 0 of these old arrays is drawn with the new sprite
          // set.
          switch(this.phase) {
            // Resting one-tile pose; nothing advances until a direction key starts a move.
            case 0:
              frames = new byte[]{0};
              adjustX = new byte[]{0};
              adjustY = new byte[]{0};
              this.pixelX[1] = 0;
              this.pixelY[1] = 0;
              break;
            // Resting pose lying along x; the y axis second tile is kept cleared.
            case 1:
              frames = new byte[]{0};
              adjustX = new byte[]{0};
              adjustY = new byte[]{0};
              this.moveBounds[1][1] = -99;
              break;
            // Phases 2 to 5 tip the one-tile piece over: the cursor moves one tile and the second
            // tile lies one further. Phase 2 from row 7 ends with cursorY 6, moveBounds[1] = {6,5}
            // and phase 10.
            case 2:
              frames = new byte[]{0, 0, 1, 2};
              this.offsetX = 8;
              this.offsetY = 18;
              adjustX = new byte[]{0, 2, 5, 11};
              adjustY = new byte[]{0, -7, -7, -7};
              this.pixelX[1] = 0;
              this.pixelY[1] = 0;

              if(++this.animStep >= frames.length) {
                this.shiftCursorY(-1);
                this.moveBounds[1][0] = this.cursorY;
                this.moveBounds[1][1] = (byte) (this.cursorY - 1);
                this.moveBounds[0][1] = -99;
                this.changeState((byte) 10, true);
              }
              break;
            // Tips toward lower x: cursorX 5 ends as 4 with moveBounds[0] = {4,3} and phase 1.
            case 3:
              frames = new byte[]{0, 1, 2, 3};
              adjustX = new byte[]{0, 0, -7, -12};
              adjustY = new byte[]{0, -7, -7, -7};
              this.pixelX[1] = 0;
              this.pixelY[1] = 0;
              this.offsetX = -8;
              this.offsetY = 18;

              if(++this.animStep >= frames.length) {
                this.shiftCursorX(-1);
                this.moveBounds[0][0] = this.cursorX;
                this.moveBounds[0][1] = (byte) (this.cursorX - 1);
                this.moveBounds[1][1] = -99;
                this.changeState((byte) 1, true);
              }
              break;
            // Tips toward higher y, ending in phase 10 with the second tile at cursorY+1.
            case 4:
              frames = new byte[]{0, 0, 1, 2};
              this.offsetX = -8;
              this.offsetY = 27;
              adjustX = new byte[]{0, 1, -10, -15};
              adjustY = new byte[]{0, -9, -9, 2};
              this.pixelX[1] = 0;
              this.pixelY[1] = 0;

              if(++this.animStep >= frames.length) {
                this.shiftCursorY(1);
                this.moveBounds[1][0] = this.cursorY;
                this.moveBounds[1][1] = (byte) (this.cursorY + 1);
                this.moveBounds[0][1] = -99;
                this.changeState((byte) 10, true);
              }
              break;
            // Tips toward higher x, ending in phase 1 with the second tile at cursorX+1.
            case 5:
              frames = new byte[]{0, 0, 1, 2};
              adjustX = new byte[]{0, 2, 8, 14};
              adjustY = new byte[]{0, -8, -7, 4};
              this.pixelX[1] = 0;
              this.pixelY[1] = 0;
              this.offsetX = 8;
              this.offsetY = 26;

              if(++this.animStep >= frames.length) {
                this.shiftCursorX(1);
                this.moveBounds[0][0] = this.cursorX;
                this.moveBounds[0][1] = (byte) (this.cursorX + 1);
                this.moveBounds[1][1] = -99;
                this.changeState((byte) 1, true);
              }
              break;
            // Phases 6 and 8 roll the x-lying piece one row; only cursorY changes, so the x pair
            // in moveBounds[0] stays valid.
            case 6:
              frames = new byte[]{0, 1, 2, 3};
              adjustX = new byte[]{0, -1, 1, 10};
              adjustY = new byte[]{0, -3, -7, -7};

              if(++this.animStep >= frames.length) {
                this.shiftCursorY(-1);
                this.moveBounds[1][1] = -99;
                this.changeState((byte) 1, true);
              }
              break;
            // Phases 7 and 9 roll the y-lying piece one column; only cursorX changes, so the y
            // pair in moveBounds[1] stays valid.
            case 7:
              frames = new byte[]{0, 1, 2, 3};
              adjustX = new byte[]{0, -4, -9, -13};
              adjustY = new byte[]{0, -3, -7, -7};

              if(++this.animStep >= frames.length) {
                this.shiftCursorX(-1);
                this.moveBounds[0][1] = -99;
                this.changeState((byte) 10, true);
              }
              break;
            case 8:
              frames = new byte[]{0, 3, 2, 1};
              adjustX = new byte[]{0, -8, -16, -17};
              adjustY = new byte[]{0, 1, 1, 6};

              if(++this.animStep >= frames.length) {
                this.shiftCursorY(1);
                this.moveBounds[1][1] = -99;
                this.changeState((byte) 1, true);
              }
              break;
            case 9:
              frames = new byte[]{0, 3, 2, 1};
              adjustX = new byte[]{0, 1, 6, 10};
              adjustY = new byte[]{0, 1, 2, 5};

              if(++this.animStep >= frames.length) {
                this.shiftCursorX(1);
                this.moveBounds[0][1] = -99;
                this.changeState((byte) 10, true);
              }
              break;
            // Resting pose lying along y; the x axis second tile is kept cleared.
            case 10:
              frames = new byte[]{0};
              adjustX = new byte[]{0};
              adjustY = new byte[]{0};
              this.moveBounds[0][1] = -99;
              break;
            // Stands the x-lying piece up on the tile past its lower-x end. With cursorX 5 and
            // second tile 4 the cursor becomes 4 and then 3; with second tile 6 it stays 5 and
            // then becomes 4.
            case 11:
              frames = new byte[]{0, 2, 1, 0};
              this.offsetX = 8;
              this.offsetY = 18;
              this.pixelX[1] = 0;
              this.pixelY[1] = 0;

              // The adjustments depend on which side of the cursor the second tile lies, since the
              // sprite is placed from the cursor tile's anchor.
              if(this.moveBounds[0][1] < this.moveBounds[0][0]) {
                adjustX = new byte[]{0, -19, -24, -28};
                adjustY = new byte[]{0, -6, -16, -16};
              } else {
                adjustX = new byte[]{0, -3, -8, -12};
                adjustY = new byte[]{0, 3, -8, -8};
              }

              if(++this.animStep >= frames.length) {
                if(this.moveBounds[0][1] < this.moveBounds[0][0]) {
                  this.cursorX = this.moveBounds[0][1];
                }

                this.moveBounds[0][1] = -99;
                this.moveBounds[1][1] = -99;
                this.shiftCursorX(-1);
                this.changeState((byte) 0, true);
              }
              break;
            // Mirror of phase 11 toward higher x: cursor 5 with second tile 6 ends on 7. This
            // phase also reasserts sprite set 0 and image 9 on each frame.
            case 12:
              frames = new byte[]{0, 3, 2, 1};

              if(this.moveBounds[0][1] < this.moveBounds[0][0]) {
                adjustX = new byte[]{0, -13, -8, 0};
                adjustY = new byte[]{0, 1, 1, 1};
              } else {
                adjustX = new byte[]{0, 3, 9, 17};
                adjustY = new byte[]{0, 8, 9, 9};
              }

              this.spriteIndex = 0;
              this.imageIndex = 9;
              this.offsetX = 8;
              this.offsetY = 18;
              this.pixelX[1] = 0;
              this.pixelY[1] = 0;

              if(++this.animStep >= frames.length) {
                if(this.moveBounds[0][1] > this.moveBounds[0][0]) {
                  this.cursorX = this.moveBounds[0][1];
                }

                this.moveBounds[0][1] = -99;
                this.moveBounds[1][1] = -99;
                this.shiftCursorX(1);
                this.changeState((byte) 0, true);
              }
              break;
            // Stands the y-lying piece up on the tile past its lower-y end, the same way phase 11
            // works along x.
            case 13:
              frames = new byte[]{0, 2, 1, 0};
              this.offsetX = 8;
              this.offsetY = 18;
              this.pixelX[1] = 0;
              this.pixelY[1] = 0;

              if(this.moveBounds[1][1] < this.moveBounds[1][0]) {
                adjustX = new byte[]{0, 2, 7, 18};
                adjustY = new byte[]{0, -5, -15, -15};
              } else {
                adjustX = new byte[]{0, -14, -8, 2};
                adjustY = new byte[]{0, 3, -7, -7};
              }

              if(++this.animStep >= frames.length) {
                if(this.moveBounds[1][1] < this.moveBounds[1][0]) {
                  this.cursorY = this.moveBounds[1][1];
                }

                this.moveBounds[0][1] = -99;
                this.moveBounds[1][1] = -99;
                this.shiftCursorY(-1);
                this.changeState((byte) 0, true);
              }
              break;
            // Stands the y-lying piece up on the tile past its higher-y end.
            case 14:
              frames = new byte[]{0, 2, 1, 0};
              this.offsetX = 8;
              this.offsetY = 18;
              this.pixelX[1] = 0;
              this.pixelY[1] = 0;

              if(this.moveBounds[1][1] > this.moveBounds[1][0]) {
                adjustX = new byte[]{0, -22, -27, -30};
                adjustY = new byte[]{0, 9, 9, 9};
              } else {
                adjustX = new byte[]{0, -7, -12, -15};
                adjustY = new byte[]{0, 1, 1, 1};
              }

              if(++this.animStep >= frames.length) {
                if(this.moveBounds[1][1] > this.moveBounds[1][0]) {
                  this.cursorY = this.moveBounds[1][1];
                }

                this.moveBounds[0][1] = -99;
                this.moveBounds[1][1] = -99;
                this.shiftCursorY(1);
                this.changeState((byte) 0, true);
              }
              break;
            // Resting pose while split: both second tiles are cleared so only the controlled half
            // is tested on landing.
            case 16:
              frames = new byte[]{0};
              adjustX = new byte[]{0};
              adjustY = new byte[]{0};
              this.moveBounds[0][1] = -99;
              this.moveBounds[1][1] = -99;
              break;
            // Phases 17 to 20 move only the controlled half one tile and return to phase 16; the
            // parked half at selectX and selectY stays put.
            case 17:
              frames = new byte[]{0, 1, 2, 3};
              adjustX = new byte[]{0, -8, -12, -13};
              adjustY = new byte[]{0, -7, -7, -7};
              this.moveBounds[0][1] = -99;
              this.moveBounds[1][1] = -99;

              if(++this.animStep >= frames.length) {
                this.shiftCursorX(-1);
                this.changeState((byte) 16, true);
              }
              break;
            case 18:
              frames = new byte[]{0, 2, 1, 0};
              adjustX = new byte[]{0, -5, -12, -13};
              adjustY = new byte[]{0, 0, 0, 1};
              this.moveBounds[0][1] = -99;
              this.moveBounds[1][1] = -99;

              if(++this.animStep >= frames.length) {
                this.shiftCursorY(1);
                this.changeState((byte) 16, true);
              }
              break;
            case 19:
              frames = new byte[]{0, 0, 1, 2};
              adjustX = new byte[]{0, 2, 5, 11};
              adjustY = new byte[]{0, -7, -7, -7};
              this.moveBounds[0][1] = -99;
              this.moveBounds[1][1] = -99;

              if(++this.animStep >= frames.length) {
                this.shiftCursorY(-1);
                this.changeState((byte) 16, true);
              }
              break;
            case 20:
              frames = new byte[]{0, 3, 2, 1};
              adjustX = new byte[]{0, 2, 4, 8};
              adjustY = new byte[]{0, 0, 0, 1};
              this.moveBounds[0][1] = -99;
              this.moveBounds[1][1] = -99;

              if(++this.animStep >= frames.length) {
                this.shiftCursorX(1);
                this.changeState((byte) 16, true);
              }
              break;
            default:
              break;
          }

          // Logs the computed sprite position once, using the same expressions as the draw call
          // below.
          if(this.debugLog) {
            log("x[0]=" + this.pixelX[0] + " GameMap.setOffX=" + GameMap.viewX + " sx=" + this.offsetX + " adjustX[" + this.animStep + "]=" + adjustX[this.animStep] + " x[1]=" + this.pixelX[1] + " " + (this.pixelX[0] - GameMap.viewX + this.offsetX + adjustX[this.animStep] + this.pixelX[1]));
            log("y[0]=" + this.pixelY[0] + " GameMap.setOffY=" + GameMap.viewY + " sy=" + this.offsetX + " adjustY[" + this.animStep + "]=" + adjustY[this.animStep] + " y[1]=" + this.pixelY[1] + " " + (this.pixelY[0] - GameMap.viewY + this.offsetY + adjustY[this.animStep] + this.pixelY[1]));
            log("img=" + this.imageIndex + " " + this.spriteFrames[this.spriteIndex][frames[this.animStep]][0] + " " + this.spriteFrames[this.spriteIndex][frames[this.animStep]][1] + " " + this.spriteFrames[this.spriteIndex][frames[this.animStep]][2] + " " + this.spriteFrames[this.spriteIndex][frames[this.animStep]][3]);
            this.debugLog = false;
          }

          // Screen position is anchor minus view plus phase offset, per-frame adjustment and extra
          // pose shift. The depth 20+|pixelY[0]| grows with the anchor's distance from y=0, which
          // orders the piece against other queued items in flushSprites.
          ImageScaler.drawRegion(this.imageIndex, this.pixelX[0] - GameMap.viewX + this.offsetX + adjustX[this.animStep] + this.pixelX[1], this.pixelY[0] - GameMap.viewY + this.offsetY + adjustY[this.animStep] + this.pixelY[1], this.spriteFrames[this.spriteIndex][frames[this.animStep]], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 20 + Math.abs(this.pixelY[0]));
          // While split, the parked half is drawn at its own tile with sprite set 6, using the
          // same (x-y)*16 and tileToScreenY mapping as the anchor.
          if(this.selectX != -1 || this.selectY != -1) {
            ImageScaler.drawString((byte) 4, "  XXX", (short) (this.selectX - this.selectY << 4) - GameMap.viewX + this.offsetX, this.tileToScreenY(this.selectX, this.selectY) - GameMap.viewY + this.offsetY, 0, Graphics.BOTTOM | Graphics.LEFT, 16777215, 1000);
            ImageScaler.drawRegion(26, (short) (this.selectX - this.selectY << 4) - GameMap.viewX + this.offsetX, this.tileToScreenY(this.selectX, this.selectY) - GameMap.viewY + this.offsetY, this.spriteFrames[6][0], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 20 + Math.abs(this.tileToScreenY(this.selectX, this.selectY)));
          }
        }

        // Switch graphics for every objectMap row are queued after the piece; depth, not call
        // order, decides what ends up on top.
        this.drawCulverts();
        if(this.phase == 15) {
          this.updateWinAnimation();
        }
        break;
      // Retry screen entered from changeState; counter counts its paints. Frames 1 to 29 shake the
      // map and, from frame 20, slide image 20 down at y=(counter-10)*5, which is 50 at frame 20;
      // from frame 30 the prompt replaces it.
      case 10:
        this.drawTopBar();
        this.map.render(g);
        ++counter;

        if(counter >= 30) {
          GameMap.resetView(0, 0);
          ImageScaler.fillRect((byte) 1, 0, 0, screenWidth, screenHeight, true, 20, 0, 1001);
          ImageScaler.drawString((byte) 4, "Want Try Again?", GameMap.viewX + screenWidth / 2, GameMap.viewY + 40, 0, Graphics.TOP | Graphics.HCENTER, 16777215, 1001);
          ImageScaler.drawString((byte) 4, "YES", GameMap.viewX + screenWidth / 2 - 50, GameMap.viewY + screenHeight - 20, 0, Graphics.TOP | Graphics.HCENTER, this.menuChoice == 0 ? 16711680 : 16777215, 1001);
          ImageScaler.drawString((byte) 4, "NO", GameMap.viewX + screenWidth / 2 + 50, GameMap.viewY + screenHeight - 20, 0, Graphics.TOP | Graphics.HCENTER, this.menuChoice == 1 ? 16711680 : 16777215, 1001);
        } else {
          this.map.updateShake();
          // Image 15 appears only once the shake frames have run out.
          if(GameMap.shakeFrames == 0) {
            ImageScaler.drawImage(15, 0, 0, Graphics.TOP | Graphics.LEFT, (byte) 0, 1000);
          }

          if(counter >= 20) {
            ImageScaler.drawImage(20, (screenWidth - ImageScaler.getImage(20).getWidth()) / 2, (counter - 10) * 5, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 1001);
          }
        }
        break;
      case 11:
      default:
        break;
      case 12:
        this.drawSettingsMenu(g);
        break;
      // Screens 13 and 15 both load the stage over successive paints; loadStage switches to screen
      // 9 when finished.
      case 13:
        clearScreen(g, 0);
        this.drawLevelTitle();
        this.loadStage();
        break;
      case 14:
        // Pause only draws its label; key -7 resumes play.
        ImageScaler.drawString((byte) 4, "PAUSE", screenWidth / 2, screenHeight / 2, 2, Graphics.TOP | Graphics.HCENTER, 16711680, 1);
        break;
      case 15:
        clearScreen(g, 0);
        this.drawLevelTitle();
        this.loadStage();
        break;
      case 16:
        this.drawQuit(g);
        break;
      // Finale: lists bestSteps for levels 0 to 29 in three rows of ten.
      case 17:
        if(counter >= 40) {
          setScreen((byte) 4);
        } else {
          ImageScaler.fillRect((byte) 1, 0, 0, screenWidth, screenHeight, true, 20, 0, 1000);
          ImageScaler.drawString((byte) 4, "Great!You Are A Super Man ^_^", screenWidth / 2, 20, 1, Graphics.TOP | Graphics.HCENTER, 16711680, 1000);
          ImageScaler.drawString((byte) 4, "Press 2 Replay Again.", screenWidth / 2, 40, 1, Graphics.TOP | Graphics.HCENTER, 255, 1000);
          ImageScaler.drawString((byte) 4, "Press 5 Register Rank.", screenWidth / 2, 60, 1, Graphics.TOP | Graphics.HCENTER, 255, 1000);
          ImageScaler.drawString((byte) 4, "Your Move Steps For Each Level Are:", screenWidth / 2, 80, 1, Graphics.TOP | Graphics.HCENTER, 255, 1000);

          for(int i = 0; i < 3; ++i) {
            StringBuffer sb = new StringBuffer();

            for(int j = 0; j < 10; ++j) {
              int thisLevel;
              if((thisLevel = i * 10 + j) < 30) {
                sb.append(this.bestSteps[thisLevel] + " ");
              }
            }

            ImageScaler.drawString((byte) 4, sb.toString(), screenWidth / 2, 100 + i * 15, 1, Graphics.TOP | Graphics.HCENTER, 255, 1000);
          }
        }
    }

    // Draws and empties everything queued this frame, so it must follow every ImageScaler call
    // above.
    flushSprites(g);
    // The product frame is drawn straight to g after the flush, so it covers the game.
    if(GMIDlet.product != null && this.adVisible) {
      g.drawImage(GMIDlet.product.nextFrame(), this.getWidth() / 2, this.adOffsetY, Graphics.TOP | Graphics.HCENTER);
    }

  }

  /**
   * Switches screens: zeroes the shared counter and records the previous screen so screens with a
   * BACK key can return to it. Another call before that BACK overwrites the record.
   */
  public static void setScreen(byte screen) {
    counter = 0;
    lastScreenState = screenState;
    screenState = screen;
  }

  /**
   * Maps a tile to its pixel y in map space: (x+y-2)*8, raised 8 pixels per height step from
   * GameMap.getTileLevel, with level 2 leaving it unchanged. For x=3, y=5 at level 1: 6*8=48,
   * minus (8-16), gives 56.
   */
  private int tileToScreenY(int x, int y) {
    int baseY = (short) (x + y - 2) << 3;
    return baseY - ((this.map.getTileLevel(y, x) << 3) - 16);
  }

  /**
   * Per-level reset run from loadStage step 2 after map.loadMap: places the cursor from
   * startPositions, builds the rectangle tables on first use, fills bestSteps with -1 when none
   * were supplied, clears the step count, pose shift and split, and points the view at the anchor.
   */
  private void loadLevel() {
    this.cursorX = this.startPositions[this.level][0];
    this.cursorY = this.startPositions[this.level][1];

    if(this.digitRects == null) {
      this.digitRects = new byte[][]{
        {0, 26, 7, 10}, {7, 26, 7, 10}, {14, 26, 7, 10}, {21, 26, 7, 10}, {28, 26, 7, 10}, {35, 26, 7, 10}, {42, 26, 7, 10}, {49, 26, 7, 10}, {56, 26, 7, 10}, {63, 26, 7, 10}
      };
      byte[][] lowerDigitRects = new byte[][]{
        {0, 36, 7, 10}, {7, 36, 7, 10}, {14, 36, 7, 10}, {21, 36, 7, 10}, {28, 36, 7, 10}, {35, 36, 7, 10}, {42, 36, 7, 10}, {49, 36, 7, 10}, {56, 36, 7, 10}, {63, 36, 7, 10}
      };
    }

    if(iconRects == null) {
      iconRects = new byte[][]{
        {2, 0, 32, 24}, {42, 0, 32, 24}, {82, 2, 34, 27}, {0, 29, 38, 34}, {42, 35, 35, 43}, {85, 33, 31, 54}
      };
    }

    if(this.spriteFrames == null) {
      this.spriteFrames = new short[][][]{
        {{0, 1, 32, 52}, {32, 2, 46, 50}, {78, 0, 50, 54}, {128, 2, 50, 52}}, {{0, 1, 48, 43}, {49, 1, 53, 43}, {102, 4, 57, 40}, {159, 0, 54, 45}}, {{0, 1, 45, 50}, {46, 12, 50, 35}, {96, 10, 50, 40}}, {{0, 1, 46, 51}, {46, 0, 50, 54}, {96, 0, 50, 52}}, {{0, 0, 48, 43}, {49, 0, 53, 43}, {102, 0, 57, 40}, {160, 0, 54, 45}}, {{0, 0, 45, 49}, {46, 9, 50, 35}, {96, 7, 50, 40}}, {{0, 3, 32, 34}, {32, 8, 38, 29}, {70, 1, 39, 36}, {110, 0, 35, 37}}, {{0, 8, 38, 29}, {39, 1, 39, 36}, {79, 0, 35, 37}}
      };
    }

    if(this.culvertRects == null) {
      this.culvertRects = new byte[][]{
        {0, 0, 24, 11}, {24, 2, 24, 9}, {1, 11, 22, 15}, {23, 13, 22, 13}, {0, 26, 26, 15}, {26, 28, 26, 13}
      };
    }

    // 35 slots of -1 when the constructor received no saved steps.
    if(this.bestSteps == null) {
      this.bestSteps = new short[35];

      for(int i = 0; i < 35; ++i) {
        this.bestSteps[i] = -1;
      }
    }

    this.animStep = 0;
    dropFlag = -1;
    this.stepCount = 0;
    this.pixelX[1] = 0;
    this.pixelY[1] = 0;
    this.selectX = -1;
    this.selectY = -1;
    GameMap.viewX = this.map.toScreenX(this.pixelX[0]);
    GameMap.viewY = this.map.toScreenY(this.pixelY[0]);
    log(this.pixelX[0] + " " + this.pixelY[0] + " " + GameMap.viewX + " " + GameMap.viewY);
  }

  /**
   * Prints every objectMap row to standard output, one row per line; changeState calls it around
   * some switch updates.
   */
  private void dumpMap() {
    for(int i = 0; i < this.map.objectMap.length; ++i) {
      for(int j = 0; j < this.map.objectMap[i].length; ++j) {
        System.out.print(this.map.objectMap[i][j] + " ");
      }

      System.out.println("");
    }

  }

  /**
   * Queues one switch graphic per objectMap row at depth 1. The graphic index is column 0 times 2
   * plus column 1, so toggling column 1 flips between a type's two graphics; type 2 in state 1
   * uses index 5. Position uses the switch tile in columns 2 and 3 with the same mapping as the
   * piece.
   */
  private void drawCulverts() {
    byte[][] culverts;
    if((culverts = this.map.objectMap) == null) {
      return;
    }

    for(int i = 0; i < culverts.length; ++i) {
      byte index;
      switch(index = (byte) ((culverts[i][0] << 1) + culverts[i][1])) {
        case 0:
          this.offsets[0][0] = 12;
          this.offsets[0][1] = 5;
          break;
        case 1:
          this.offsets[1][0] = 12;
          this.offsets[1][1] = 6;
          break;
        case 2:
          this.offsets[2][0] = 12;
          this.offsets[2][1] = 2;
          break;
        case 3:
          this.offsets[3][0] = 13;
          this.offsets[3][1] = 4;
          break;
        case 4:
          this.offsets[4][0] = 11;
          this.offsets[4][1] = 3;
          break;
        case 5:
          this.offsets[5][0] = 11;
          this.offsets[5][1] = 4;
          break;
        default:
          break;
      }

      ImageScaler.drawRegion(23, (short) (culverts[i][2] - culverts[i][3] << 4) - GameMap.viewX + this.offsets[index][0], this.tileToScreenY(culverts[i][2], culverts[i][3]) - GameMap.viewY + this.offsets[index][1], this.culvertRects[index], Graphics.TOP | Graphics.LEFT, (byte) 0, 1);
    }
  }

  /**
   * Fills the whole screen directly on g, outside the ImageScaler queue, so it lies beneath every
   * item flushed later in the same paint.
   */
  private static void clearScreen(Graphics g, int rgbColor) {
    g.setColor(rgbColor);
    g.fillRect(0, 0, screenWidth, screenHeight);
  }

  /**
   * Reached from most unused keys. With no product it does nothing; otherwise it calls
   * AdManager.resetTrial, asks the platform to open the product url and ends the MIDlet even when
   * that request threw.
   */
  private static void openHomepage() {
    if(GMIDlet.product != null) {
      try {
        AdManager.resetTrial();
        GMIDlet.midlet.platformRequest(GMIDlet.product.url);
      } catch (Exception e) {
      }

      GMIDlet.midlet.notifyDestroyed();
    }
  }

  /**
   * Loads the image for the given splash screen through ImageScaler.getImage, then moves on by
   * passing KEY_NUM0 to keyPressed.
   */
  private void drawSplash(Graphics g, int screenIndex) {
    switch(screenIndex) {
      case 0:
        ImageScaler.getImage(17);
        break;
      case 1:
        ImageScaler.getImage(6);
        break;
      case 2:
        ImageScaler.getImage(8);
    }

    if(++counter < 1) {
      clearScreen(g, 16777215);
    } else {
      this.keyPressed(Canvas.KEY_NUM0);
    }

  }

  /**
   * Shows the quitting text for seven paints, then opens the rank registration form with the
   * joined step string when highestLevel is 4 or more, or quits otherwise; any exception also
   * quits.
   */
  private void drawQuit(Graphics g) {
    try {
      clearScreen(g, 0);
      g.setFont(smallFont);
      String m = "Quiting...";
      g.setFont(smallFont);
      ImageScaler.drawString((byte) 4, m, screenWidth / 2, 25, 0, Graphics.TOP | Graphics.HCENTER, 16777215, 1);
      if(++counter <= 7) {
        return;
      }

      if(this.highestLevel >= 4) {
        StringBuffer sb = new StringBuffer();

        // Joins bestSteps[0..29] with underscores and no trailing separator: 12, -1, ..., 7 gives
        // 12_-1_..._7.
        for(int i = 0; i < 30; ++i) {
          if(i <= 28) {
            sb.append(this.bestSteps[i] + "_");
          } else {
            sb.append(this.bestSteps[i]);
          }
        }

        GMIDlet.showRegisterForm(sb.toString());
      } else {
        GMIDlet.quitApp();
      }

    } catch (Exception e) {
      GMIDlet.quitApp();
    }
  }

  /**
   * Does one slice of level loading per paint so the progress bar can grow between slices. Step 1
   * releases cached images, 2 loads the map and resets the level, 3 installs the level's switch
   * rows, 4 and 5 preload images and 15 sets the starting pose; the steps between only extend the
   * bar, so loading takes 16 paints from loadStep 0.
   */
  private void loadStage() {
    // Bar width grows with loadStep: step 5 on a 176-pixel screen is 5*176/15 = 58 pixels.
    ImageScaler.fillRect((byte) 1, 0, screenHeight - 20, this.loadStep * screenWidth / 15, 1, true, 20, 16711680, 11);
    boolean done = false;
    switch(this.loadStep) {
      case 1:
        ImageScaler.releaseAll();
        break;
      case 2:
        ImageScaler.getImage(19);
        ImageScaler.getImage(20);
        log("gameRank=" + this.level);
        // From level 30 the finale is shown instead of loading a map.
        if(this.level >= 30) {
          screenState = 17;
          break;
        }

        this.map.loadMap(this.level);
        this.loadLevel();
        break;
      case 3:
        // Levels not listed below have no switch rows. Row layout: [0] type, [1] graphic state,
        // [2] and [3] switch tile x and y, [4] mode, then from [5] groups of three (x, y, state)
        // for the tiles it controls; changeState reads (length-4)/3 groups. Type 1 rows instead
        // carry two target tiles in [5] to [8].
        this.map.objectMap = null;
        switch(this.level) {
          case 4:
            // Level 4: landing on switch (2,12) flips the states of tiles (4,10) and (4,9) from 0
            // to 1, after which changeState no longer drops the piece there if map.isBridge
            // reports those tiles.
            this.map.objectMap = new byte[][]{{0, 0, 2, 12, 0, 4, 10, 0, 4, 9, 0}, {2, 0, 1, 6, 0, 4, 4, 0, 4, 3, 0}};
            break;
          case 6:
            this.map.objectMap = new byte[][]{{0, 0, 1, 6, 0, 1, 9, 1, 1, 8, 1}, {0, 0, 3, 11, 1, 8, 9, 1, 8, 8, 1}, {0, 0, 5, 8, 2, 8, 9, 1, 8, 8, 1}, {0, 0, 6, 0, 0, 8, 9, 1, 8, 8, 1}
            };
            break;
          case 8:
            this.map.objectMap = new byte[][]{{2, 0, 4, 5, 0, 6, 11, 0}};
            break;
          case 9:
            this.map.objectMap = new byte[][]{{1, 0, 4, 10, 0, 1, 4, 7, 4}};
            break;
          case 10:
            this.map.objectMap = new byte[][]{{1, 0, 1, 1, 0, 1, 2, 1, 12}};
            break;
          case 11:
            this.map.objectMap = new byte[][]{{1, 0, 1, 1, 0, 1, 1, 1, 4}, {0, 0, 9, 8, 0, 1, 10, 0, 1, 9, 0}, {2, 0, 9, 2, 0, 1, 7, 0, 1, 6, 0, 2, 1, 0, 3, 1, 0}
            };
            break;
          case 12:
            this.map.objectMap = new byte[][]{{0, 0, 6, 5, 2, 0, 7, 1, 1, 7, 1}};
            break;
          case 13:
            this.map.objectMap = new byte[][]{{2, 0, 2, 6, 0, 2, 0, 0}, {2, 0, 0, 0, 0, 4, 6, 0}};
            break;
          case 15:
            this.map.objectMap = new byte[][]{{2, 0, 3, 1, 0, 2, 11, 0, 2, 12, 0}, {2, 0, 9, 0, 0, 3, 11, 0, 3, 12, 0}
            };
            break;
          case 16:
            this.map.objectMap = new byte[][]{{1, 0, 5, 7, 0, 1, 1, 8, 13}, {0, 0, 3, 6, 0, 1, 8, 1, 1, 9, 1, 1, 3, 0, 1, 4, 0}, {2, 0, 1, 2, 0, 1, 8, 1, 1, 9, 1, 2, 11, 0, 2, 12, 0}, {0, 0, 7, 3, 2, 8, 5, 1, 8, 4, 1}, {0, 0, 9, 3, 2, 8, 5, 1, 8, 4, 1}
            };
            break;
          case 17:
            this.map.objectMap = new byte[][]{{1, 0, 6, 3, 0, 0, 11, 1, 12}, {1, 0, 1, 10, 0, 1, 12, 1, 10}, {1, 0, 1, 12, 0, 1, 10, 0, 11}, {1, 0, 2, 11, 0, 2, 11, 1, 12}, {1, 0, 0, 11, 0, 1, 5, 1, 7}, {2, 0, 1, 7, 1, 1, 9, 0, 1, 8, 0}, {2, 0, 1, 6, 1, 1, 4, 0, 1, 3, 0}
            };
            break;
          case 18:
            this.map.objectMap = new byte[][]{{0, 0, 8, 13, 0, 7, 6, 0}, {2, 0, 9, 2, 3, 7, 6, 0, 1, 5, 0}, {2, 0, 6, 2, 1, 2, 7, 0}, {2, 0, 3, 1, 1, 6, 8, 0}, {2, 0, 3, 2, 2, 6, 8, 0}
            };
            break;
          case 19:
            this.map.objectMap = new byte[][]{{0, 0, 0, 7, 1, 3, 6, 0, 3, 5, 0}, {0, 0, 6, 6, 1, 3, 2, 0, 3, 1, 0, 8, 12, 0, 8, 13, 0}, {2, 0, 8, 11, 0, 4, 9, 0}, {0, 0, 3, 13, 2, 3, 6, 0, 3, 5, 0}, {0, 0, 1, 12, 2, 3, 2, 0, 3, 1, 0, 8, 12, 0, 8, 13, 0}, {0, 0, 5, 12, 2, 3, 2, 0, 3, 1, 0, 8, 12, 0, 8, 13, 0}
            };
            break;
          case 20:
            this.map.objectMap = new byte[][]{{0, 0, 0, 4, 0, 5, 7, 0, 5, 6, 0}, {0, 0, 5, 4, 2, 9, 12, 1, 9, 11, 1}, {0, 0, 9, 4, 1, 9, 12, 1, 9, 11, 1}};
            break;
          case 21:
            this.map.objectMap = new byte[][]{{0, 0, 2, 7, 2, 1, 9, 1, 1, 8, 1}, {0, 0, 4, 5, 2, 1, 9, 1, 1, 8, 1}, {1, 0, 4, 7, 0, 1, 1, 7, 1}, {0, 0, 6, 2, 0, 6, 4, 0, 6, 3, 0}, {0, 0, 4, 11, 2, 1, 9, 1, 1, 8, 1}, {0, 0, 7, 13, 0, 1, 4, 0, 1, 3, 0}
            };
            break;
          case 22:
            this.map.objectMap = new byte[][]{{2, 0, 5, 6, 0, 9, 11, 0}, {2, 0, 6, 6, 0, 7, 9, 0}};
            break;
          case 23:
            this.map.objectMap = new byte[][]{{0, 0, 3, 9, 2, 3, 1, 0, 7, 11, 0}, {0, 0, 2, 7, 2, 3, 1, 0, 7, 11, 0}, {2, 0, 9, 4, 0, 7, 11, 0, 7, 11, 0}, {2, 0, 9, 11, 0, 3, 1, 0, 3, 1, 0}
            };
            break;
          case 24:
            this.map.objectMap = new byte[][]{{0, 0, 3, 0, 2, 6, 0, 1, 2, 4, 1, 2, 3, 1}, {1, 0, 7, 2, 0, 7, 2, 2, 12}, {0, 0, 1, 1, 0, 6, 13, 0, 6, 12, 0, 9, 6, 0}, {0, 0, 5, 14, 4, 6, 13, 0, 6, 12, 0, 3, 14, 0}, {2, 0, 1, 12, 1, 3, 10, 0}
            };
            break;
          case 25:
            this.map.objectMap = new byte[][]{{2, 0, 3, 13, 1, 1, 10, 0}, {2, 0, 7, 8, 1, 6, 5, 0, 6, 4, 0}, {2, 0, 1, 2, 1, 2, 11, 0, 2, 10, 0}, {2, 0, 2, 8, 1, 7, 6, 0}, {1, 0, 1, 0, 0, 6, 8, 6, 6}
            };
            break;
          case 26:
            this.map.objectMap = new byte[][]{{2, 0, 6, 11, 1, 4, 5, 0, 4, 4, 0}, {0, 0, 8, 5, 3, 3, 6, 0, 6, 9, 1, 6, 8, 1}, {0, 0, 2, 9, 0, 4, 5, 0, 4, 4, 0, 2, 0, 0, 3, 0, 0}};
            break;
          case 27:
            this.map.objectMap = new byte[][]{{0, 0, 1, 6, 2, 3, 11, 1, 3, 10, 1}, {1, 0, 0, 0, 0, 3, 1, 5, 3}, {2, 0, 7, 12, 1, 4, 10, 0, 7, 4, 0}};
            break;
          case 28:
            this.map.objectMap = new byte[][]{{0, 0, 7, 3, 2, 0, 11, 1, 0, 10, 1, 9, 6, 1, 9, 5, 1}, {1, 0, 5, 3, 0, 6, 0, 9, 2}
            };
            break;
          case 29:
            this.map.objectMap = new byte[][]{{2, 0, 5, 13, 1, 3, 4, 1, 3, 3, 1}, {2, 0, 2, 0, 4, 3, 4, 1, 3, 3, 1, 6, 5, 0, 6, 2, 0}, {2, 0, 7, 2, 0, 7, 0, 0}};
            break;
          default:
            break;
        }
        break;
      case 4:
        ImageScaler.getImage(9);
        ImageScaler.getImage(10);
        ImageScaler.getImage(11);
        ImageScaler.getImage(12);
        ImageScaler.getImage(13);
        ImageScaler.getImage(14);
        ImageScaler.getImage(26);
        ImageScaler.getImage(27);
        break;
      case 5:
        ImageScaler.getImage(19);
        ImageScaler.getImage(20);
        ImageScaler.getImage(15);
        ImageScaler.getImage(21);
        break;
      // Final step: resets to phase 0 with sprite set 0 and image 9, takes the cursor as the axis
      // origins and derives the anchor, which relies on the cursor that loadLevel set in step 2.
      case 15:
        counter = 0;
        this.phase = 0;
        this.offsetX = 8;
        this.offsetY = 18;
        this.spriteIndex = 0;
        this.imageIndex = 9;
        this.moveBounds[0][0] = this.cursorX;
        this.moveBounds[1][0] = this.cursorY;
        log("j=" + this.cursorX + " i=" + this.cursorY);
        this.pixelX[0] = (short) (this.cursorX - this.cursorY << 4);
        this.pixelY[0] = this.tileToScreenY(this.cursorX, this.cursorY);
        done = true;
    }

    // Only step 15 ends loading; any other step moves on at the next paint.
    if(done) {
      this.loadStep = 0;
      setScreen((byte) 9);
    } else {
      ++this.loadStep;
    }

  }

  public final void keyReleased(int key) {
  }

  /**
   * Handles keys for the current screen. Keys a screen does not use mostly reach openHomepage;
   * during play, direction keys only act in the resting phases 0, 1, 10 and 16, so presses during
   * a move are dropped.
   */
  public final void keyPressed(int key) {
    // Any key hides the product frame.
    this.adVisible = false;
    switch(screenState) {
      // Splash screens advance on any key; screen 1 also frees its image before the sound prompt.
      case 0:
        setScreen((byte) 1);
        return;
      case 1:
        ImageScaler.freeImage(6);
        setScreen((byte) 8);
        return;
      case 2:
        setScreen((byte) 0);
        return;
      case 3:
        setScreen((byte) 4);
        return;
      // Main menu: counter is the highlighted row, 0 to 4.
      case 4:
        switch(key) {
          case -6:
          case -5:
          case Canvas.KEY_NUM5:
            // Rows open, in order: stage loading, ranks, settings, help and quit.
            switch(counter) {
              case 0:
                counter = 0;
                this.menuRects = null;
                setScreen((byte) 13);
                return;
              case 1:
                counter = 0;
                setScreen((byte) 6);
                return;
              case 2:
                counter = 0;
                setScreen((byte) 12);
                return;
              case 3:
                counter = 0;
                setScreen((byte) 7);
                return;
              case 4:
                counter = 0;
                setScreen((byte) 16);
                return;
              default:
                return;
            }
          case -2:
          case Canvas.KEY_NUM8:
            // Moves down, wrapping 4 back to 0.
            counter = counter >= 4 ? 0 : counter + 1;
            return;
          case -1:
          case Canvas.KEY_NUM2:
            // Moves up, wrapping 0 round to 4.
            counter = counter <= 0 ? 4 : counter - 1;
            return;
          default:
            openHomepage();
            return;
        }
      // Options menu, reached from play with key -6: its rows resume play, open settings, open
      // help or return to the main menu.
      case 5:
        switch(key) {
          case -6:
          case -5:
          case Canvas.KEY_NUM5:
            switch(counter) {
              case 0:
                counter = 0;
                setScreen((byte) 9);
                return;
              case 1:
                counter = 0;
                setScreen((byte) 12);
                return;
              case 2:
                counter = 0;
                setScreen((byte) 7);
                return;
              case 3:
                counter = 0;
                this.menuRects = null;
                setScreen((byte) 4);
              default:
                return;
            }
          case -2:
          case Canvas.KEY_NUM8:
            counter = counter >= 3 ? 0 : counter + 1;
            return;
          case -1:
          case Canvas.KEY_NUM2:
            counter = counter <= 0 ? 3 : counter - 1;
            return;
          default:
            openHomepage();
            return;
        }
      // Rank pages: keys 6 and 4 move within 0..pageCount-1 without wrapping; -7 goes back.
      case 6:
        switch(key) {
          case -4:
          case Canvas.KEY_NUM6:
            if(counter < this.pageCount - 1) {
              ++counter;
            }
            return;
          case -3:
          case Canvas.KEY_NUM4:
            if(counter > 0) {
              --counter;
            }
            return;
          case -7:
            counter = 0;
            setScreen(lastScreenState);
            return;
          default:
            openHomepage();
            return;
        }
      case 7:
        switch(key) {
          case -7:
            counter = 0;
            setScreen(lastScreenState);
            return;
          default:
            openHomepage();
            return;
        }
      // Sound prompt: -6 or -5 turns sound on and starts track 0, -7 leaves it off; both continue
      // to the main menu through screen 3.
      case 8:
        switch(key) {
          case -6:
          case -5:
            soundOn = true;
            sound.play(0);
            setScreen((byte) 3);
            return;
          case -7:
            soundOn = false;
            setScreen((byte) 3);
            return;
          default:
            openHomepage();
            return;
        }
      case 9:
        switch(key) {
          case -7:
            setScreen((byte) 14);
            return;
          case -6:
            setScreen((byte) 5);
            return;
          // Key 6 lowers y: phase 0 tips, phase 1 rolls, phase 10 stands up past the lower-y end
          // and phase 16 moves the controlled half. From phase 0 it starts phase 2, ending lying
          // along y at cursorY-1.
          case -4:
          case Canvas.KEY_NUM6:
            switch(this.phase) {
              case 0:
                this.changeState((byte) 2, false);
                return;
              case 1:
                this.changeState((byte) 6, false);
                return;
              case 10:
                this.changeState((byte) 13, false);
                return;
              case 16:
                this.changeState((byte) 19, false);
                return;
              default:
                return;
            }
          // Key 4 raises y: phase 0 tips, phase 1 rolls, phase 10 stands up past the higher-y end
          // and phase 16 moves the controlled half.
          case -3:
          case Canvas.KEY_NUM4:
            switch(this.phase) {
              case 0:
                this.changeState((byte) 4, false);
                return;
              case 1:
                this.changeState((byte) 8, false);
                return;
              case 10:
                this.changeState((byte) 14, false);
                return;
              case 16:
                this.changeState((byte) 18, false);
                return;
              default:
                return;
            }
          // Key 8 raises x: phase 0 tips, phase 1 stands up past the higher-x end, phase 10 rolls
          // and phase 16 moves the controlled half.
          case -2:
          case Canvas.KEY_NUM8:
            switch(this.phase) {
              case 0:
                this.changeState((byte) 5, false);
                return;
              case 1:
                this.changeState((byte) 12, false);
                return;
              case 10:
                this.changeState((byte) 9, false);
                return;
              case 16:
                this.changeState((byte) 20, false);
                return;
              default:
                return;
            }
          // Key 2 lowers x: phase 0 tips, phase 1 stands up past the lower-x end, phase 10 rolls
          // and phase 16 moves the controlled half.
          case -1:
          case Canvas.KEY_NUM2:
            switch(this.phase) {
              case 0:
                this.changeState((byte) 3, false);
                return;
              case 1:
                this.changeState((byte) 11, false);
                return;
              case 10:
                this.changeState((byte) 7, false);
                return;
              case 16:
                this.changeState((byte) 17, false);
                return;
              default:
                return;
            }
          case Canvas.KEY_POUND:
            GMIDlet.showInfo();
            return;
          // Key 0 while split swaps control: the parked half becomes the cursor and the old cursor
          // is parked, then the axis origins and anchor follow the newly controlled half.
          case Canvas.KEY_NUM0:
            if(this.phase == 16) {
              // swap the controlled piece with the selected one
              byte oldY = this.cursorY;
              byte oldX = this.cursorX;
              this.cursorY = this.selectY;
              this.cursorX = this.selectX;
              this.selectY = oldY;
              this.selectX = oldX;
              this.moveBounds[0][0] = this.cursorX;
              this.moveBounds[1][0] = this.cursorY;
              this.pixelX[0] = (short) (this.cursorX - this.cursorY << 4);
              this.pixelY[0] = this.tileToScreenY(this.cursorX, this.cursorY);
            }
            return;
          default:
            break;
        }
        // Unused play keys reach openHomepage.
        openHomepage();
        return;
      // Retry prompt: keys are ignored until counter reaches 30, the frame the prompt first
      // appears; YES reloads the same level through screen 15 and NO returns to the main menu.
      case 10:
        switch(key) {
          case -4:
          case -3:
          case Canvas.KEY_NUM4:
          case Canvas.KEY_NUM6:
            if(counter < 30) {
              return;
            }

            if(this.menuChoice >= 1) {
              this.menuChoice = 0;
              return;
            }
            this.menuChoice = 1;
            return;
          case -5:
          case Canvas.KEY_NUM5:
            if(counter < 30) {
              return;
            }

            switch(this.menuChoice) {
              case 0:
                setScreen((byte) 15);
                return;
              case 1:
                counter = 0;
                setScreen((byte) 4);
              default:
                return;
            }
          default:
            openHomepage();
            return;
        }
      // Settings: select keys toggle soundOn and start or stop the music to match; -7 returns to
      // the previous screen.
      case 12:
        switch(key) {
          case -7:
            counter = 0;
            setScreen(lastScreenState);
            return;
          case -6:
          case -5:
          case Canvas.KEY_NUM5:
            if(soundOn = !soundOn) {
              sound.play(0);
            } else {
              sound.stop();
            }
          default:
            return;
        }
      // Screen 13: key 5 goes on to screen 15; keys 8 and 2 step counter through 0..highestLevel
      // with wraparound.
      case 13:
        switch(key) {
          case -5:
          case Canvas.KEY_NUM5:
            counter = 0;
            setScreen((byte) 15);
            return;
          case -2:
          case Canvas.KEY_NUM8:
            if(++counter > this.highestLevel) {
              counter = 0;
            }
            return;
          case -1:
          case Canvas.KEY_NUM2:
            if(--counter < 0) {
              counter = this.highestLevel;
            }
            return;
          default:
            return;
        }
      case 14:
        switch(key) {
          case -7:
            setScreen((byte) 9);
            return;
          default:
            openHomepage();
            return;
        }
      // Finale: key 2 wipes bestSteps for 30 levels, resets level and highestLevel to 0 and
      // restarts loading; key 5 opens the rank registration form with the joined step string.
      case 17:
        switch(key) {
          case Canvas.KEY_NUM2:
            for(int i = 0; i < 30; ++i) {
              this.bestSteps[i] = -1;
            }

            this.level = 0;
            this.highestLevel = 0;
            this.loadStep = 0;
            setScreen((byte) 15);
            break;
          case Canvas.KEY_NUM5:
            StringBuffer sb = new StringBuffer();

            for(int i = 0; i < 30; ++i) {
              if(i <= 28) {
                sb.append(this.bestSteps[i] + "_");
              } else {
                sb.append(this.bestSteps[i]);
              }
            }

            GMIDlet.showRegisterForm(sb.toString());
            break;
          default:
            break;
        }
        return;
      default:
        return;
    }
  }

  /**
   * Queues the background, the title, each help line and a BACK label, all at depth 1 except BACK
   * at 111.
   */
  private void drawHelp(Graphics g) {
    clearScreen(g, 0);
    drawBackground();
    g.setFont(mediumFont);
    ImageScaler.drawString((byte) 4, "HELP", screenWidth / 2, 5, 2, Graphics.TOP | Graphics.HCENTER, 65280, 1);
    g.setFont(mediumFont);

    for(int i = 0; i < helpLines.length; ++i) {
      ImageScaler.drawString((byte) 4, helpLines[i], 0, 25 + i * 14, 0, Graphics.TOP | Graphics.LEFT, 16711935, 1);
    }

    ImageScaler.drawString((byte) 4, "BACK", screenWidth, screenHeight, 0, Graphics.BOTTOM | Graphics.RIGHT, 16777215, 111);
  }

  /**
   * Sound prompt with ON at the bottom left and OFF at the bottom right over image 16.
   */
  private void drawSoundSettingsScreen(Graphics g) {
    clearScreen(g, 0);
    ImageScaler.drawString((byte) 4, "Sound ON/OFF", screenWidth / 2, screenHeight / 2 + 20, 0, Graphics.TOP | Graphics.HCENTER, 16777215, 1000);
    ImageScaler.drawImage(16, screenWidth / 2 - 13, screenHeight / 2, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 100);
    ImageScaler.drawString((byte) 4, "OFF", screenWidth - 20, screenHeight - 5, 0, Graphics.BOTTOM | Graphics.LEFT, 16777215, 1000);
    ImageScaler.drawString((byte) 4, "ON", 5, screenHeight - 5, 0, Graphics.BOTTOM | Graphics.LEFT, 16777215, 1000);
  }

  /**
   * Shows soundOn as ON or OFF beside the Sound label; keyPressed on screen 12 toggles it.
   */
  private void drawSettingsMenu(Graphics g) {
    clearScreen(g, 0);
    drawBackground();
    ImageScaler.drawString((byte) 4, "SETTING", screenWidth / 2, 50, 2, Graphics.TOP | Graphics.HCENTER, 65280, 1);
    ImageScaler.drawString((byte) 4, "Sound", screenWidth / 2 - 20, 90, 1, Graphics.TOP | Graphics.HCENTER, 255, 1);
    ImageScaler.drawString((byte) 4, soundOn ? "ON" : "OFF", screenWidth / 2 + 20, 90, 1, Graphics.TOP | Graphics.HCENTER, 255, 1);
    ImageScaler.drawString((byte) 4, "BACK", screenWidth, screenHeight, 0, Graphics.BOTTOM | Graphics.RIGHT, 16777215, 111);
  }

  /**
   * Queues image 0 at the top-left at depth 1, beneath items with larger depths.
   */
  private static void drawBackground() {
    ImageScaler.drawImage(0, 0, 0, Graphics.TOP | Graphics.LEFT, (byte) 0, 1);
  }

  /**
   * Shows highestLevel+1 as the level number over the background.
   */
  private void drawLevelTitle() {
    drawBackground();
    ImageScaler.drawString((byte) 4, "LEVEL: " + (this.highestLevel + 1), screenWidth / 2, 12, 2, Graphics.TOP | Graphics.HCENTER, 16763136, 1);
  }

  /**
   * Queues one region of image 22 per row, centred horizontally and spaced screenHeight/rows apart
   * from y=12. The highlighted row (counter) uses its rectangle as given; the others take the
   * region 95 pixels to its right. At 208 pixels high, 5 rows are 41 pixels apart, so row 2 sits
   * at y=94.
   */
  private void drawMainMenu(int x) {
    drawBackground();
    if(this.menuRects == null) {
      this.menuRects = new int[][]{{0, 4, 93, 20}, {0, 44, 93, 20}, {0, 24, 93, 20}, {0, 64, 93, 20}, {0, 84, 93, 18}};
    }

    for(int i = 0; i < this.menuRects.length; ++i) {
      if(i == counter) {
        ImageScaler.drawRegion(22, (screenWidth - this.menuRects[i][2]) / 2, 12 + i * (screenHeight / this.menuRects.length), this.menuRects[i], Graphics.TOP | Graphics.LEFT, (byte) 0, 3);
      } else {
        ImageScaler.drawRegion(22, (screenWidth - this.menuRects[i][2]) / 2, 12 + i * (screenHeight / this.menuRects.length), this.menuRects[i][0] + 95, this.menuRects[i][1], this.menuRects[i][2], this.menuRects[i][3], Graphics.TOP | Graphics.LEFT, (byte) 0, 3);
      }
    }

  }

  /**
   * Same layout as drawMainMenu with four rows, which at 208 pixels high are 52 apart.
   */
  private void drawOptionsMenu(int x) {
    drawBackground();
    if(this.menuRects == null) {
      this.menuRects = new int[][]{{0, 104, 93, 18}, {0, 24, 93, 20}, {0, 64, 93, 20}, {0, 124, 93, 20}};
    }

    for(int i = 0; i < this.menuRects.length; ++i) {
      if(i == counter) {
        ImageScaler.drawRegion(22, (screenWidth - this.menuRects[i][2]) / 2, 12 + i * (screenHeight / this.menuRects.length), this.menuRects[i], Graphics.TOP | Graphics.LEFT, (byte) 0, 3);
      } else {
        ImageScaler.drawRegion(22, (screenWidth - this.menuRects[i][2]) / 2, 12 + i * (screenHeight / this.menuRects.length), this.menuRects[i][0] + 95, this.menuRects[i][1], this.menuRects[i][2], this.menuRects[i][3], Graphics.TOP | Graphics.LEFT, (byte) 0, 3);
      }
    }

  }

  /**
   * Enters phase type. With arrived false it only picks the sprite set and resets animStep,
   * starting an animation. With arrived true a move has just ended, so it checks every covered
   * tile, switches to the retry screen if any is off the grid, empty or an unsupported bridge, and
   * otherwise counts a step, joins adjacent halves, applies any switch under the piece and
   * recomputes the anchor.
   */
  private void changeState(byte type, boolean arrived) {
    // Each phase group selects a sprite set and image; most also clear the split selection.
    switch(type) {
      case 0:
        if(this.selectX != -1 || this.selectY != -1) {
          this.selectX = -1;
          this.selectY = -1;
        }

        this.spriteIndex = 0;
        this.imageIndex = 9;
        break;
      case 1:
      case 6:
      case 8:
        if(this.selectX != -1 || this.selectY != -1) {
          this.selectX = -1;
          this.selectY = -1;
        }

        this.spriteIndex = 1;
        this.imageIndex = 10;
        break;
      case 2:
      case 14:
        if(this.selectX != -1 || this.selectY != -1) {
          this.selectX = -1;
          this.selectY = -1;
        }

        this.spriteIndex = 3;
        this.imageIndex = 12;
        break;
      // Phases 4 and 13 keep the selection and instead zero the extra pose shift when one exists.
      case 4:
      case 13:
        if(this.selectX != -1 || this.selectY != -1) {
          this.pixelX[1] = 0;
          this.pixelY[1] = 0;
        }

        this.spriteIndex = 5;
        this.imageIndex = 14;
        break;
      case 5:
      case 11:
      case 12:
        if(this.selectX != -1 || this.selectY != -1) {
          this.selectX = -1;
          this.selectY = -1;
        }

        this.spriteIndex = 2;
        this.imageIndex = 11;
        break;
      case 7:
      case 10:
        if(this.selectX != -1 || this.selectY != -1) {
          this.selectX = -1;
          this.selectY = -1;
        }

        this.spriteIndex = 4;
        this.imageIndex = 13;
        break;
      // Split phases keep the selection.
      case 16:
      case 17:
      case 20:
        this.spriteIndex = 6;
        this.imageIndex = 26;
        break;
      case 18:
      case 19:
        this.spriteIndex = 7;
        this.imageIndex = 27;
        break;
      default:
        break;
    }

    // Both paths restart the frame index and record the phase before the landing checks, which may
    // then set phase 15 or start a nested changeState.
    this.animStep = 0;
    this.phase = type;
    if(!arrived) {
      return;
    }

    boolean standing;
    // The labelled block lets the bridge loops jump straight to its end once a drop is found;
    // standing ends true only when every check passes.
    checks: {
      // Already on the retry screen: nothing more is applied.
      if(screenState == 10) {
        standing = false;
      } else if(this.cursorX > this.map.tiles[0].length - 1 || this.cursorX < 0) {
        GameMap.shakeFrames = 10;
        setScreen((byte) 10);
        standing = false;
      } else if(this.cursorY > this.map.tiles.length - 1 || this.cursorY < 0) {
        GameMap.shakeFrames = 10;
        setScreen((byte) 10);
        standing = false;
      } else if(this.map.isEmpty(this.cursorY, this.cursorX)) {
        GameMap.shakeFrames = 10;
        setScreen((byte) 10);
        standing = false;
      } else {
        // Marked only for the one-tile pose on a fragile tile.
        if(this.map.isFragile(this.cursorY, this.cursorX) && this.phase == 0) {
          dropFlag = 0;
        }

        // The second tile, when present, must also be on the grid and not empty.
        if(this.moveBounds[0][1] != -99 && (this.moveBounds[0][1] > this.map.tiles[0].length - 1 || this.moveBounds[0][1] < 0 || this.map.isEmpty(this.cursorY, this.moveBounds[0][1]))) {
          GameMap.shakeFrames = 10;
          setScreen((byte) 10);
          standing = false;
        } else if(this.moveBounds[1][1] != -99 && (this.moveBounds[1][1] > this.map.tiles.length - 1 || this.moveBounds[1][1] < 0 || this.map.isEmpty(this.moveBounds[1][1], this.cursorX))) {
          GameMap.shakeFrames = 10;
          setScreen((byte) 10);
          standing = false;
        } else {
          // For rows other than type 1, a controlled tile whose state is not 1 cannot hold the
          // piece when map.isBridge reports it under any covered tile.
          if(this.map.objectMap != null) {
            for(int button = 0; button < this.map.objectMap.length; ++button) {
              if(this.map.objectMap[button][0] != 1) {
                for(int index = 0; index < (this.map.objectMap[button].length - 4) / 3; ++index) {
                  if(this.map.objectMap[button][7 + index * 3] != 1) {
                    if(this.map.isBridge(this.cursorY, this.cursorX) && this.map.objectMap[button][5 + index * 3] == this.cursorX && this.map.objectMap[button][6 + index * 3] == this.cursorY) {
                      GameMap.shakeFrames = 10;
                      setScreen((byte) 10);
                      standing = false;
                      break checks;
                    }

                    if(this.moveBounds[0][1] != -99 && this.map.isBridge(this.cursorY, this.moveBounds[0][1]) && this.map.objectMap[button][5 + index * 3] == this.moveBounds[0][1] && this.map.objectMap[button][6 + index * 3] == this.cursorY) {
                      GameMap.shakeFrames = 10;
                      setScreen((byte) 10);
                      standing = false;
                      break checks;
                    }

                    if(this.moveBounds[1][1] != -99 && this.map.isBridge(this.moveBounds[1][1], this.cursorX) && this.map.objectMap[button][5 + index * 3] == this.cursorX && this.map.objectMap[button][6 + index * 3] == this.moveBounds[1][1]) {
                      GameMap.shakeFrames = 10;
                      setScreen((byte) 10);
                      standing = false;
                      break checks;
                    }
                  }
                }
              }
            }
          }

          // The goal counts only in the one-tile pose; phase 15 makes paint play the completion
          // sequence, with counter as its clock.
          if(screenState != 10 && this.phase == 0 && this.map.isGoal(this.cursorY, this.cursorX)) {
            counter = 0;
            this.phase = 15;
          }

          standing = true;
        }
      }
    }

    // Each successful landing counts one step, including rolls and moves of one half.
    if(standing) {
      ++this.stepCount;
      // A half landing beside the parked half along y joins into a y-lying piece: cursor (3,5) and
      // parked (3,4) give moveBounds[1] = {5,4} and phase 10, which also clears the selection.
      if(this.cursorX == this.selectX) {
        if(this.cursorY - 1 == this.selectY) {
          this.moveBounds[1][0] = this.cursorY;
          this.moveBounds[1][1] = (byte) (this.cursorY - 1);
          this.moveBounds[0][1] = -99;
          this.changeState((byte) 10, false);
        } else if(this.cursorY + 1 == this.selectY) {
          this.pixelX[1] = -17;
          this.pixelY[1] = 9;
          this.moveBounds[1][0] = this.cursorY;
          this.moveBounds[1][1] = (byte) (this.cursorY + 1);
          this.moveBounds[0][1] = -99;
          this.changeState((byte) 10, false);
        }
      }

      // Along x the halves join into an x-lying piece in phase 1; the pose shift depends on which
      // side the parked half is.
      if(this.cursorY == this.selectY) {
        if(this.cursorX - 1 == this.selectX) {
          this.pixelX[1] = -16;
          this.pixelY[1] = 0;
          this.moveBounds[0][0] = this.cursorX;
          this.moveBounds[0][1] = (byte) (this.cursorX - 1);
          this.moveBounds[1][1] = -99;
          this.changeState((byte) 1, false);
        } else if(this.cursorX + 1 == this.selectX) {
          this.pixelX[1] = 2;
          this.pixelY[1] = 9;
          this.moveBounds[0][0] = this.cursorX;
          this.moveBounds[0][1] = (byte) (this.cursorX + 1);
          this.moveBounds[1][1] = -99;
          this.changeState((byte) 1, false);
        }
      }

      // Flips the graphic state of a switch under the piece first, so the type computed next
      // reflects the new state; this happens on each landing on a switch, in any pose.
      this.findButtonIndex(true);
      if(this.findButtonIndex(false) != -1) {
        // type*2+state: type 0 rows give 0 or 1, type 1 rows 2 or 3, type 2 rows 4 or 5.
        byte culvertType = (byte) ((this.map.objectMap[this.findButtonIndex(false)][0] << 1) + this.map.objectMap[this.findButtonIndex(false)][1]);
        log("checkCulvert type=" + culvertType);
        switch(culvertType) {
          case 0:
          case 1:
            // Type 0 switches act in any pose; column 4 picks how they change the controlled
            // tiles.
            switch(this.map.objectMap[this.findButtonIndex(false)][4]) {
              // Mode 0 toggles every state in the pressed row; in each other row a group whose (x,
              // y) equals the pressed row's group at the same position toggles too. Only as many
              // groups as the shorter row holds are compared.
              case 0:
                for(int i = 0; i < this.map.objectMap.length; ++i) {
                  if(this.findButtonIndex(false) == i) {
                    for(int j = 0; j < (this.map.objectMap[this.findButtonIndex(false)].length - 4) / 3; ++j) {
                      if(this.map.objectMap[this.findButtonIndex(false)][7 + j * 3] == 1) {
                        this.map.objectMap[this.findButtonIndex(false)][7 + j * 3] = 0;
                      } else {
                        this.map.objectMap[this.findButtonIndex(false)][7 + j * 3] = 1;
                      }
                    }
                  } else {
                    for(int j = 0; j < (this.map.objectMap[this.map.objectMap[this.findButtonIndex(false)].length >= this.map.objectMap[i].length ? i : this.findButtonIndex(false)].length - 4) / 3; ++j) {
                      if(this.map.objectMap[i][7 + j * 3] == 1) {
                        if(this.map.objectMap[i][5 + j * 3] == this.map.objectMap[this.findButtonIndex(false)][5 + j * 3] && this.map.objectMap[i][6 + j * 3] == this.map.objectMap[this.findButtonIndex(false)][6 + j * 3]) {
                          this.map.objectMap[i][7 + j * 3] = 0;
                        }
                      } else if(this.map.objectMap[i][5 + j * 3] == this.map.objectMap[this.findButtonIndex(false)][5 + j * 3] && this.map.objectMap[i][6 + j * 3] == this.map.objectMap[this.findButtonIndex(false)][6 + j * 3]) {
                        this.map.objectMap[i][7 + j * 3] = 1;
                      }
                    }
                  }
                }
                break;
              // Mode 1 only sets states to 1: all of the pressed row's, and matching groups at the
              // same position in other rows.
              case 1:
                for(int i = 0; i < this.map.objectMap.length; ++i) {
                  if(this.findButtonIndex(false) == i) {
                    for(int j = 0; j < (this.map.objectMap[this.findButtonIndex(false)].length - 4) / 3; ++j) {
                      if(this.map.objectMap[this.findButtonIndex(false)][7 + j * 3] == 0) {
                        this.map.objectMap[this.findButtonIndex(false)][7 + j * 3] = 1;
                      }
                    }
                  } else {
                    for(int j = 0; j < (this.map.objectMap[this.map.objectMap[this.findButtonIndex(false)].length >= this.map.objectMap[i].length ? i : this.findButtonIndex(false)].length - 4) / 3; ++j) {
                      if(this.map.objectMap[i][5 + j * 3] == this.map.objectMap[this.findButtonIndex(false)][5 + j * 3] && this.map.objectMap[i][6 + j * 3] == this.map.objectMap[this.findButtonIndex(false)][6 + j * 3]) {
                        this.map.objectMap[i][7 + j * 3] = 1;
                      }
                    }
                  }
                }
                break;
              // Mode 2 only sets states to 0: all of the pressed row's, and in other rows any
              // group whose tile equals any group of the pressed row, not just the one at the same
              // position.
              case 2:
                this.dumpMap();

                for(int i = 0; i < this.map.objectMap.length; ++i) {
                  int pressed = this.findButtonIndex(false);
                  log("i=" + i + " h=" + pressed);
                  if(pressed == i) {
                    log("h == i");

                    for(int j = 0; j < (this.map.objectMap[pressed].length - 4) / 3; ++j) {
                      int stateIndex = 7 + j * 3;
                      log("    j=" + j + " map.buttonData[" + pressed + "][" + stateIndex + "]=" + this.map.objectMap[pressed][stateIndex]);
                      if(this.map.objectMap[pressed][stateIndex] == 1) {
                        this.map.objectMap[pressed][stateIndex] = 0;
                      }
                    }
                  } else {
                    for(int j = 0; j < (this.map.objectMap[i].length - 4) / 3; ++j) {
                      int xIndex = 5 + j * 3;
                      int yIndex = 6 + j * 3;
                      int stateIndex = 7 + j * 3;

                      for(int k = 0; k < (this.map.objectMap[pressed].length - 4) / 3; ++k) {
                        if(this.map.objectMap[i][xIndex] == this.map.objectMap[pressed][5 + k * 3] && this.map.objectMap[i][yIndex] == this.map.objectMap[pressed][6 + k * 3]) {
                          this.map.objectMap[i][stateIndex] = 0;
                        }
                      }
                    }
                  }
                }

                this.dumpMap();
                break;
              // Mode 3 works once: like mode 0, except that the pressed row's first group can only
              // go to 1 and its later groups only from 1 to 0; column 4 then becomes -1, so later
              // landings match no mode.
              case 3:
                if(this.map.objectMap[this.findButtonIndex(false)][4] != -1) {
                  for(int i = 0; i < this.map.objectMap.length; ++i) {
                    if(this.findButtonIndex(false) == i) {
                      for(int j = 0; j < (this.map.objectMap[this.findButtonIndex(false)].length - 4) / 3; ++j) {
                        if(this.map.objectMap[this.findButtonIndex(false)][7 + j * 3] == 1) {
                          if(j != 0) {
                            this.map.objectMap[this.findButtonIndex(false)][7 + j * 3] = 0;
                          }
                        } else if(j == 0) {
                          this.map.objectMap[this.findButtonIndex(false)][7 + j * 3] = 1;
                        }
                      }
                    } else {
                      for(int j = 0; j < (this.map.objectMap[this.map.objectMap[this.findButtonIndex(false)].length >= this.map.objectMap[i].length ? i : this.findButtonIndex(false)].length - 4) / 3; ++j) {
                        if(this.map.objectMap[i][7 + j * 3] == 1) {
                          if(this.map.objectMap[i][5 + j * 3] == this.map.objectMap[this.findButtonIndex(false)][5 + j * 3] && this.map.objectMap[i][6 + j * 3] == this.map.objectMap[this.findButtonIndex(false)][6 + j * 3]) {
                            this.map.objectMap[i][7 + j * 3] = 0;
                          }
                        } else if(this.map.objectMap[i][5 + j * 3] == this.map.objectMap[this.findButtonIndex(false)][5 + j * 3] && this.map.objectMap[i][6 + j * 3] == this.map.objectMap[this.findButtonIndex(false)][6 + j * 3]) {
                          this.map.objectMap[i][7 + j * 3] = 1;
                        }
                      }
                    }
                  }

                  this.map.objectMap[this.findButtonIndex(false)][4] = -1;
                }
                break;
              // Mode 4 writes fixed positions of rows 2 and 3; among the tables in loadStage only
              // level 24 has a type 0 row with this mode.
              case 4:
                this.dumpMap();
                this.map.objectMap[3][7] = -1;
                this.map.objectMap[3][10] = -1;
                this.map.objectMap[3][13] = 1;
                this.map.objectMap[2][7] = -1;
                this.map.objectMap[2][10] = -1;
                this.dumpMap();
                break;
              default:
                break;
            }
            break;
          // Type 1 switches act only in the one-tile pose: mode 0 puts the cursor at ([5], [6])
          // and the parked half at ([7], [8]) and enters split phase 16. Level 9's row splits the
          // piece to (1,4) and (7,4).
          case 2:
          case 3:
            if(this.phase == 0) {
              switch(this.map.objectMap[this.findButtonIndex(false)][4]) {
                case 0:
                  int pressed = this.findButtonIndex(false);
                  this.cursorX = this.map.objectMap[pressed][5];
                  this.cursorY = this.map.objectMap[pressed][6];
                  this.selectX = this.map.objectMap[pressed][7];
                  this.selectY = this.map.objectMap[pressed][8];
                  this.changeState((byte) 16, false);
                  break;
                default:
                  break;
              }
            }
            break;
          // Type 2 switches also need the one-tile pose; modes 0 and 1 behave as they do for type
          // 0.
          case 4:
          case 5:
            if(this.phase == 0) {
              switch(this.map.objectMap[this.findButtonIndex(false)][4]) {
                case 0:
                  for(int i = 0; i < this.map.objectMap.length; ++i) {
                    if(this.findButtonIndex(false) == i) {
                      for(int j = 0; j < (this.map.objectMap[this.findButtonIndex(false)].length - 4) / 3; ++j) {
                        if(this.map.objectMap[this.findButtonIndex(false)][7 + j * 3] == 1) {
                          this.map.objectMap[this.findButtonIndex(false)][7 + j * 3] = 0;
                        } else {
                          this.map.objectMap[this.findButtonIndex(false)][7 + j * 3] = 1;
                        }
                      }
                    } else {
                      for(int j = 0; j < (this.map.objectMap[this.map.objectMap[this.findButtonIndex(false)].length >= this.map.objectMap[i].length ? i : this.findButtonIndex(false)].length - 4) / 3; ++j) {
                        if(this.map.objectMap[i][7 + j * 3] == 1) {
                          if(this.map.objectMap[i][5 + j * 3] == this.map.objectMap[this.findButtonIndex(false)][5 + j * 3] && this.map.objectMap[i][6 + j * 3] == this.map.objectMap[this.findButtonIndex(false)][6 + j * 3]) {
                            this.map.objectMap[i][7 + j * 3] = 0;
                          }
                        } else if(this.map.objectMap[i][5 + j * 3] == this.map.objectMap[this.findButtonIndex(false)][5 + j * 3] && this.map.objectMap[i][6 + j * 3] == this.map.objectMap[this.findButtonIndex(false)][6 + j * 3]) {
                          this.map.objectMap[i][7 + j * 3] = 1;
                        }
                      }
                    }
                  }
                  break;
                case 1:
                  for(int i = 0; i < this.map.objectMap.length; ++i) {
                    if(this.findButtonIndex(false) == i) {
                      for(int j = 0; j < (this.map.objectMap[this.findButtonIndex(false)].length - 4) / 3; ++j) {
                        if(this.map.objectMap[this.findButtonIndex(false)][7 + j * 3] == 0) {
                          this.map.objectMap[this.findButtonIndex(false)][7 + j * 3] = 1;
                        }
                      }
                    } else {
                      for(int j = 0; j < (this.map.objectMap[this.map.objectMap[this.findButtonIndex(false)].length >= this.map.objectMap[i].length ? i : this.findButtonIndex(false)].length - 4) / 3; ++j) {
                        if(this.map.objectMap[i][5 + j * 3] == this.map.objectMap[this.findButtonIndex(false)][5 + j * 3] && this.map.objectMap[i][6 + j * 3] == this.map.objectMap[this.findButtonIndex(false)][6 + j * 3]) {
                          this.map.objectMap[i][7 + j * 3] = 1;
                        }
                      }
                    }
                  }
                  break;
                // Mode 2 here clears states only for groups at the same position in other rows.
                case 2:
                  for(int i = 0; i < this.map.objectMap.length; ++i) {
                    if(this.findButtonIndex(false) == i) {
                      for(int j = 0; j < (this.map.objectMap[this.findButtonIndex(false)].length - 4) / 3; ++j) {
                        if(this.map.objectMap[this.findButtonIndex(false)][7 + j * 3] == 1) {
                          this.map.objectMap[this.findButtonIndex(false)][7 + j * 3] = 0;
                        }
                      }
                    } else {
                      for(int j = 0; j < (this.map.objectMap[this.map.objectMap[this.findButtonIndex(false)].length >= this.map.objectMap[i].length ? i : this.findButtonIndex(false)].length - 4) / 3; ++j) {
                        if(this.map.objectMap[i][5 + j * 3] == this.map.objectMap[this.findButtonIndex(false)][5 + j * 3] && this.map.objectMap[i][6 + j * 3] == this.map.objectMap[this.findButtonIndex(false)][6 + j * 3]) {
                          this.map.objectMap[i][7 + j * 3] = 0;
                        }
                      }
                    }
                  }
                  break;
                // One-shot like type 0's mode 3, but the pressed row's first group can only go
                // from 1 to 0 while its later groups toggle; in other rows a matching first group
                // can only be cleared.
                case 3:
                  if(this.map.objectMap[this.findButtonIndex(false)][4] != -1) {
                    for(int i = 0; i < this.map.objectMap.length; ++i) {
                      if(this.findButtonIndex(false) == i) {
                        for(int j = 0; j < (this.map.objectMap[this.findButtonIndex(false)].length - 4) / 3; ++j) {
                          if(this.map.objectMap[this.findButtonIndex(false)][7 + j * 3] == 1) {
                            this.map.objectMap[this.findButtonIndex(false)][7 + j * 3] = 0;
                          } else if(j != 0) {
                            this.map.objectMap[this.findButtonIndex(false)][7 + j * 3] = 1;
                          }
                        }
                      } else {
                        for(int j = 0; j < (this.map.objectMap[this.map.objectMap[this.findButtonIndex(false)].length >= this.map.objectMap[i].length ? i : this.findButtonIndex(false)].length - 4) / 3; ++j) {
                          if(this.map.objectMap[i][7 + j * 3] == 1) {
                            if(this.map.objectMap[i][5 + j * 3] == this.map.objectMap[this.findButtonIndex(false)][5 + j * 3] && this.map.objectMap[i][6 + j * 3] == this.map.objectMap[this.findButtonIndex(false)][6 + j * 3]) {
                              this.map.objectMap[i][7 + j * 3] = 0;
                            }
                          } else if(this.map.objectMap[i][5 + j * 3] == this.map.objectMap[this.findButtonIndex(false)][5 + j * 3] && this.map.objectMap[i][6 + j * 3] == this.map.objectMap[this.findButtonIndex(false)][6 + j * 3] && j != 0) {
                            this.map.objectMap[i][7 + j * 3] = 1;
                          }
                        }
                      }
                    }

                    this.map.objectMap[this.findButtonIndex(false)][4] = -1;
                  }
                  break;
                // Like mode 3 here, except that in the pressed row only groups after the second
                // can go from 0 to 1.
                case 4:
                  if(this.map.objectMap[this.findButtonIndex(false)][4] != -1) {
                    for(int i = 0; i < this.map.objectMap.length; ++i) {
                      if(this.findButtonIndex(false) == i) {
                        for(int j = 0; j < (this.map.objectMap[this.findButtonIndex(false)].length - 4) / 3; ++j) {
                          if(this.map.objectMap[this.findButtonIndex(false)][7 + j * 3] == 1) {
                            this.map.objectMap[this.findButtonIndex(false)][7 + j * 3] = 0;
                          } else if(j > 1) {
                            this.map.objectMap[this.findButtonIndex(false)][7 + j * 3] = 1;
                          }
                        }
                      } else {
                        for(int j = 0; j < (this.map.objectMap[this.map.objectMap[this.findButtonIndex(false)].length >= this.map.objectMap[i].length ? i : this.findButtonIndex(false)].length - 4) / 3; ++j) {
                          if(this.map.objectMap[i][7 + j * 3] == 1) {
                            if(this.map.objectMap[i][5 + j * 3] == this.map.objectMap[this.findButtonIndex(false)][5 + j * 3] && this.map.objectMap[i][6 + j * 3] == this.map.objectMap[this.findButtonIndex(false)][6 + j * 3]) {
                              this.map.objectMap[i][7 + j * 3] = 0;
                            }
                          } else if(this.map.objectMap[i][5 + j * 3] == this.map.objectMap[this.findButtonIndex(false)][5 + j * 3] && this.map.objectMap[i][6 + j * 3] == this.map.objectMap[this.findButtonIndex(false)][6 + j * 3] && j != 0) {
                            this.map.objectMap[i][7 + j * 3] = 1;
                          }
                        }
                      }
                    }

                    this.map.objectMap[this.findButtonIndex(false)][4] = -1;
                  }
                  break;
                default:
                  break;
              }
            }
            break;
          default:
            break;
        }
      }

      // Axis origins and the anchor are recomputed from the final cursor, which a join or a type 1
      // switch may have changed.
      this.moveBounds[0][0] = this.cursorX;
      this.moveBounds[1][0] = this.cursorY;
      this.pixelX[0] = (short) (this.cursorX - this.cursorY << 4);
      this.pixelY[0] = this.tileToScreenY(this.cursorX, this.cursorY);
    }
  }

  /**
   * Moves the cursor column by delta; range checks happen in changeState once the move lands.
   */
  private void shiftCursorX(int delta) {
    this.cursorX = (byte) (this.cursorX + delta);
  }

  /**
   * Moves the cursor row by delta; range checks happen in changeState once the move lands.
   */
  private void shiftCursorY(int delta) {
    this.cursorY = (byte) (this.cursorY + delta);
  }

  /**
   * Queues the step label from image 21 and the step count with its last digit at x=70 and higher
   * digits extending left, both at depth 83.
   */
  private void drawTopBar() {
    ImageScaler.drawRegion(21, 1, 10, 0, 0, 53, 13, Graphics.TOP | Graphics.LEFT, (byte) 0, 83);
    drawStepDigits(this.stepCount, 70, 12, this.digitRects, 21, 0, 83);
  }

  /**
   * Runs once per paint while phase is 15: draws the piece, advances the particles, records the
   * step count as the level's best on a first completion or a lower count, and after 20 paints
   * saves progress and loads the next level or, past level 29, shows the finale.
   */
  private void updateWinAnimation() {
    ImageScaler.drawRegion(this.imageIndex, this.pixelX[0] - GameMap.viewX + this.offsetX, this.pixelY[0] - GameMap.viewY + this.offsetY, 0, 1, 32, 52, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 100);
    int startX = this.pixelX[0] - GameMap.viewX + 40;
    int startY = this.pixelY[0] - GameMap.viewY - 20;
    // Spawn: each particle starts 40 pixels right of and 20 above the anchor on screen, with a
    // random frame, fall speed, burst and drift speeds.
    if(this.particleTick == 0) {
      for(int i = 0; i < this.particles.length; ++i) {
        this.particles[i][0] = (short) startX;
        this.particles[i][1] = (short) startY;
        this.particles[i][2] = (short) GameMap.randomInt(3);
        this.particles[i][3] = (short) (1 + GameMap.randomInt(5));
        this.particles[i][4] = (short) (screenWidth / 2 - GameMap.randomInt(176));
        this.particles[i][5] = (short) (2 - GameMap.randomInt(5));
        // Burst y-speed is S/2 - randomInt(S) with S = screenWidth/2 - |burst x-speed| + 1, so a
        // larger x-speed leaves a smaller span for y.
        this.particles[i][6] = (short) ((screenWidth / 2 - Math.abs(this.particles[i][4]) + 1) / 2 - GameMap.randomInt(screenWidth / 2 - Math.abs(this.particles[i][4]) + 1));
      }
    } else if(this.particleTick < 5) {
      for(int i = 0; i < this.particles.length; ++i) {
        this.particles[i][0] += this.particles[i][4] / 4;
        // y moves by the y-speed squared over 16 with its sign kept: -8 gives -4 per tick.
        this.particles[i][1] += this.particles[i][6] * this.particles[i][6] * (this.particles[i][6] <= 0 ? -1 : 1) / 16;
      }
    } else {
      // After the burst each particle falls at its own speed and jitters sideways around its
      // drift.
      for(int i = 0; i < this.particles.length; ++i) {
        this.particles[i][0] += this.particles[i][5] + (1 - GameMap.randomInt(3));
        this.particles[i][1] += this.particles[i][3];
      }
    }

    if(this.particleTick > 0) {
      for(int i = 0; i < this.particles.length; ++i) {
        // Cycles the frame 0, 1, 2; frame f is the 5x4 region at x=5*f in image 18.
        if(++this.particles[i][2] > 2) {
          this.particles[i][2] = 0;
        }

        ImageScaler.drawRegion(18, this.particles[i][0], this.particles[i][1], this.particles[i][2] * 5, 0, 5, 4, Graphics.TOP | Graphics.LEFT, (byte) 0, 200);
      }
    }

    if(++this.particleTick > 40) {
      this.particleTick = 0;
    }

    // Runs on each completion frame; after the first it changes nothing.
    if(this.bestSteps[this.level] == -1) {
      this.bestSteps[this.level] = this.stepCount;
    }

    if(this.stepCount < this.bestSteps[this.level]) {
      this.bestSteps[this.level] = this.stepCount;
    }

    // After 20 paints: advance the level, raise highestLevel if needed and save before switching
    // screens.
    if(++counter > 20) {
      ++this.level;
      if(this.highestLevel < this.level) {
        this.highestLevel = this.level;
      }

      GMIDlet.saveRanks(this.bestSteps, this.highestLevel);

      try {
        Thread.sleep(frameDelay);
        Thread.sleep(frameDelay);
      } catch (Exception e) {
      }

      if(this.level >= 30) {
        setScreen((byte) 17);
      } else {
        setScreen((byte) 15);
      }
      return;
    }

    // From paint 10 on, image 19 slides down at y=counter*5, which is 50 at paint 10.
    if(counter >= 10) {
      ImageScaler.drawImage(19, (screenWidth - ImageScaler.getImage(19).getWidth()) / 2, counter * 5, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 199);
    }
  }

  /**
   * Draws the lowest digit at x and recurses for the rest, each placed one digit width plus
   * digitGap further left; 0 draws a single zero. For 123 at x=70 with 7-pixel digits: 3 at 70, 2
   * at 63, 1 at 56.
   */
  private static void drawStepDigits(int steps, int x, int y, byte[][] digitRects, int imgIndex, int digitGap, int depth) {
    ImageScaler.drawRegion(imgIndex, x, y, digitRects[steps % 10], Graphics.TOP | Graphics.LEFT, (byte) 0, depth);
    if(steps / 10 > 0) {
      drawStepDigits(steps / 10, x - digitRects[steps % 10][2] - digitGap, y, digitRects, imgIndex, digitGap, depth);
    }

  }

  /**
   * Sorting order[] by ascending depth with a strict comparison keeps equal depths in queue order,
   * so lower depths are drawn first and end up underneath. Resetting count empties the queue for
   * the next paint.
   */
  private void flushSprites(Graphics g) {
    // insertion sort of the queued sprites by depth, then draw in order
    for(int i = 1; i < ImageScaler.count; ++i) {
      if(ImageScaler.depths[ImageScaler.order[i]] < ImageScaler.depths[ImageScaler.order[i - 1]]) {
        int index = ImageScaler.order[i];
        int j = i - 1;

        // Shifts larger-depth entries one slot right until the place for index is found.
        do {
          ImageScaler.order[j + 1] = ImageScaler.order[j];
        } while(--j >= 0 && ImageScaler.depths[index] < ImageScaler.depths[ImageScaler.order[j]]);

        ImageScaler.order[j + 1] = index;
      }
    }

    for(int i = 0; i < ImageScaler.count; ++i) {
      ImageScaler.drawItem(g, ImageScaler.order[i]);
    }

    ImageScaler.count = 0;
  }

  /**
   * Eight lines per page: pageCount = (lines-1)/8+1, so 2 lines make one page and 17 make three.
   * Page p starts at line p*8.
   */
  private void drawRankPage(Graphics g) {
    clearScreen(g, 0);
    drawBackground();
    g.setFont(smallFont);
    this.pageCount = (this.rankLines.length - 1) / 8 + 1;
    // Brings an out-of-range page number back into 0..pageCount-1.
    if(counter >= this.pageCount || counter < 0) {
      counter = (counter + this.pageCount) % this.pageCount;
    }

    int offset = counter << 3;
    ImageScaler.drawString((byte) 4, "TOP SUPER MAN RANK", screenWidth / 2, 2, 2, Graphics.TOP | Graphics.HCENTER, 65280, 111);
    ImageScaler.drawString((byte) 4, "Name Level TotalSteps", screenWidth / 2, 20, 0, Graphics.TOP | Graphics.HCENTER, 16711935, 111);
    ImageScaler.drawString((byte) 4, "=====================", screenWidth / 2, 30, 0, Graphics.TOP | Graphics.HCENTER, 16711935, 111);

    for(int i = 0; i < 8 && offset + i < this.rankLines.length; ++i) {
      ImageScaler.drawString((byte) 4, this.rankLines[offset + i], screenWidth / 2, 40 + i * 15, 0, Graphics.TOP | Graphics.HCENTER, 16711935, 111);
    }

    if(counter != 0) {
      ImageScaler.drawString((byte) 4, "<<             >>", screenWidth / 2, screenHeight - 20, 2, Graphics.TOP | Graphics.HCENTER, 6443727, 111);
    } else if(counter != this.pageCount - 1) {
      ImageScaler.drawString((byte) 4, "<<             >>", screenWidth / 2, screenHeight - 20, 2, Graphics.TOP | Graphics.HCENTER, 6443727, 111);
    }

    ImageScaler.drawString((byte) 4, "BACK", screenWidth, screenHeight, 0, Graphics.BOTTOM | Graphics.RIGHT, 16777215, 111);
  }

  static boolean setAdVisible(WoodPuzzleCanvas canvas, boolean adVisible) {
    canvas.adVisible = true;
    return true;
  }

  /**
   * Slides the product frame down from fully above the screen to y=-1, one pixel per 100 ms with a
   * repaint each step, so a 20-pixel frame takes about 2 seconds; the calling thread is blocked
   * for that time.
   */
  static void slideInAd(WoodPuzzleCanvas canvas) {
    if(GMIDlet.product != null && canvas.adVisible) {
      for(int i = -GMIDlet.product.nextFrame().getHeight(); i < 0; ++i) {
        canvas.adOffsetY = i;
        canvas.repaint();

        try {
          Thread.sleep(100L);
        } catch (Exception e) {
        }
      }

    }
  }

  /**
   * Static accessors that let code holding a canvas reach these private fields.
   */
  static int getAdDelay(WoodPuzzleCanvas canvas) {
    return canvas.adDelay;
  }

  static Timer getTimer(WoodPuzzleCanvas canvas) {
    return canvas.timer;
  }
}
