/*
 * Runs a timed pipe-rotation puzzle on one full-screen canvas with its own thread: run sleeps,
 * calls updateState when no transition half is playing, renders the whole frame into an off-screen
 * image and has paint copy it out. Key callbacks only set flags and bit masks, which the update
 * methods read and reset with clearKeys. Screen changes go through a shared transition: an update
 * method sets nextState and calls startTransition, drawTransition covers the screen and raises
 * stage to 2, the next updateState of the old state frees and loads images and sets state, and the
 * uncover half then returns stage to 0. On the board, rotating tiles lets floodPath light pipes
 * from the inlet; solving every outlet counts a board, every fourth board opens a room scene, and
 * seven room visits move play to the next level. Game progress and the highest level reached are
 * kept in two record stores.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Keeps every piece of game state in fields. loopIndex and innerIndex are shared counters used by
 * nearly every loop here, including floodPath and the image loaders, so a loop that uses one must
 * not call a method that also uses it before the loop ends.
 */
public class PipeCanvas extends FullCanvas implements Runnable
{
  /**
   * The owning midlet, kept only so exitGame can call exitApp on it.
   */
  private static warm app = null;
  private static Thread thread = null;
  /**
   * Off-screen frame: every draw method paints through frameGraphics into frameImage, and paint
   * only copies the finished image, so a frame is never shown half drawn.
   */
  private static Image frameImage = null;
  private static Graphics frameGraphics = null;
  /**
   * Fixed 128 by 128 drawing area; the frame buffer is created with these sizes, and much of the
   * layout uses hard-coded pixel positions inside it.
   */
  private int width = 128;
  private int height = 128;
  private int originX = 0;
  private int originY = 0;
  /**
   * One small system font for all text; fontHeight spaces the menu rows, the pause box and the
   * loading boxes.
   */
  private static Font fontFace = Font.getFont(Font.FACE_SYSTEM,
                                                              Font.STYLE_PLAIN,
                                                              Font.SIZE_SMALL);
  private static int fontHeight = fontFace.getHeight();
  /**
   * Shared generator for tiles, background streaks and the transition choice. nextInt may be
   * negative, so callers shift right by one unsigned before taking a remainder to keep results
   * non-negative.
   */
  private static Random random = new Random();
    
  //==============================================================================
  // Anchor constants
  //==============================================================================

  static int anchorTopLeft = Graphics.TOP | Graphics.LEFT;
  /**
   * Anchor shorthands passed to drawImage and drawString; each combines one horizontal and one
   * vertical flag as those calls require.
   */
  static int anchorTopCenter = Graphics.TOP | Graphics.HCENTER;
  static int anchorTopRight = Graphics.TOP | Graphics.RIGHT;
  static int anchorLeftCenter = Graphics.LEFT | Graphics.VCENTER;
  static int anchorCenter = Graphics.HCENTER | Graphics.VCENTER;
  static int anchorRightCenter = Graphics.RIGHT | Graphics.VCENTER;
  static int anchorBottomLeft = Graphics.BOTTOM | Graphics.LEFT;
  static int anchorBottomCenter = Graphics.BOTTOM | Graphics.HCENTER;
  static int anchorBottomRight = Graphics.BOTTOM | Graphics.RIGHT;
  /**
   * Set by hideNotify, which the right soft key also calls in play. While set, updateState only
   * waits for fire or the right soft key and render draws just the pause box.
   */
  private boolean paused;
  /**
   * Screen states for the switches in updateState and render. state is the one running now;
   * nextState is the one an update method switches to when a transition reaches stage 2.
   */
  static final byte STATE_BOARD = 0,
                    STATE_TITLE_MENU = 1,
                    STATE_LEVEL_WHEEL = 2,
                    STATE_HELP = 4,
                    STATE_ROOM = 5,
                    STATE_GAME_MENU = 6,
                    STATE_RETRY_MENU = 7,
                    STATE_TITLE_INTRO = 8,
                    STATE_SPLASH = 10;
  private byte state = STATE_BOARD;
  private byte nextState = STATE_BOARD;
  
  /**
   * Soft key icons, three loaded by loadTitleAssets and picked through leftIcon and rightIcon.
   */
  Image[] cmdIcons;
  Image[] menuIcons;
  /**
   * titleImages by index: [0] drawn centred by drawBackground, [1] anchored to the bottom edge,
   * [2] anchored to the top edge.
   */
  Image[] titleImages;
  Image[] titleFrames;
  /**
   * Sixteen images from base.40, addressed only by fixed index in drawBoard, drawRoom and
   * drawGrid.
   */
  Image[] baseImages;
  Image[] sltImages;
  /**
   * pipeImages 0 to 10 are tile faces chosen through tileImageIndex, and 11 to 13 are the inlet
   * and the two outlet ends; pipe2Images holds eleven lit faces with the same indices, swapped in
   * by drawGrid once a board is solved.
   */
  Image[] pipeImages,
          pipe2Images;
  /**
   * Eight room images for the current level from big.dat, placed by frameCoords with the same
   * index; index 0 is flashed during the arrival animation and the others are shown as visits go
   * on.
   */
  Image[] bigImages;
  Image cpImage;
  Image smallImage;
  private int loopIndex;
  private int innerIndex;
  /**
   * Reused by each state: menu row on menus, page on help, phase in the intro, tick count on the
   * splash, and animation ticks in the room and after a board is solved.
   */
  private int cursor = 0;
  int recordId;
  /**
   * Board cursor column and row; it starts on the inlet cell, column 0 row 9.
   */
  int cursorX = 0;
  int cursorY = 9;
  /**
   * The board uses columns 0 to 9 and rows 0 to 10, minus the block with column below 7 and row
   * below 8. newLevel, drawGrid, floodPath and cursor movement all skip that block, so its cells
   * are never generated or lit.
   */
  int boardSplitX = 7,
      boardSplitY = 8;
  /**
   * Outlets as column and row pairs, replaced per level by setLevelPaths. An outlet with row below
   * boardSplitY sits left of its cell; one at or below that row sits above its cell.
   */
  int[][] pipeCells = { {7, 1} };
  final int startCol = 0,
            endCol = 9;
  /**
   * True once floodPath finds every outlet lit; updateBoard then ignores input and plays the
   * solved animation.
   */
  boolean levelDone = false;
  /**
   * Room animation phase: 1 moves the image up, 2 waits, 3 moves it down; read by updateRoom and
   * drawRoom.
   */
  byte animPhase = 1;
  /**
   * Each tile is a mask of its open sides: 1 south, 2 east, 4 north, 8 west, as floodPath reads
   * them. Arrays are indexed [column][row]; row 11 is never generated and stays 0, so the south
   * check toward it never matches.
   */
  byte[][] tileTypes = new byte[10][12];
  /**
   * Face image per tile, rebuilt from tileTypes whenever a type is set, by the same switch in
   * newLevel and updateBoard.
   */
  int[][] tileImageIndex = new int[10][12];
  /**
   * Tiles reached from the inlet; cleared and refilled through floodPath.
   */
  boolean[][] tileLit = new boolean[10][12];
  /**
   * Timer bar length in pixels, 86 when full; updateBoard recomputes it from timeLeft each tick.
   */
  int barWidth = 86;
  /**
   * Pick the run loop delay: fastSleep gives 30 ms for screens with streaks, slowSleep gives the
   * level's entry in delays, and neither gives 100 ms.
   */
  boolean fastSleep = false,
          slowSleep = false;
  /**
   * Completed passes through all four levels; each pass costs 4 ticks of time limit in newLevel.
   */
  int progress = 0;
  /**
   * Per-level tick length in ms during play, indexed by level, so level must stay 0 to 3.
   */
  int[] delays = {160,
                  130,
                  150,
                  110};
  /**
   * Base ticks per board before newLevel subtracts its penalties; maxTime is the limit for the
   * current board and timeLeft counts it down.
   */
  int timeLimit = 200;
  int maxTime = timeLimit;
  int timeLeft = 0;
  /**
   * Ten background streaks: [0] is a fixed x, [1] the y that dropPipes moves down one pixel per
   * tick.
   */
  int dropPos[][] = {
      { 6,
        0},
      { 16,
        0},
      { 22,
        0},
      { 26,
        0},
      { 29,
        0},
      { 97,
        0},
      { 100,
        0},
      { 104,
        0},
      { 110,
        0},
      { 120,
        0}
  };
  /**
   * Ticks of parking left before a parked streak restarts; one counter shared by all streaks.
   */
  int dropCounter;
  /**
   * Game menu sub-screen: 0 option list, 1 help pages, 2 message box. menuNextSel is the one to
   * show when the next transition reaches stage 2; while the two differ, that transition only
   * swaps sub-screens.
   */
  byte menuSel = 0;
  byte menuNextSel = 0;
  /**
   * Text for the intro prompt and for the game menu message box.
   */
  String message = "";
  /**
   * Twenty-one points around a closed loop, the last equal to the first. The four wheel slots rest
   * at points 0, 5, 10 and 15; adding or subtracting the animation step to these indices moves
   * every slot along the loop.
   */
  final int pathPoints[][] = {
      { 64,
        81},
      { 79,
        80},
      { 88,
        76},
      { 95,
        72},
      { 100,
        66},
      { 102,
        58},
      { 100,
        50},
      { 95,
        44},
      { 88,
        40},
      { 79,
        36},
      { 64,
        35},
      { 48,
        36},
      { 38,
        40},
      { 32,
        44},
      { 27,
        50},
      { 25,
        58},
      { 27,
        66},
      { 32,
        72},
      { 38,
        76},
      { 48,
        80},
      { 64,
        81}
  };
  /**
   * Wheel animation steps: rotateCount moves slots forward and slideCount backward; each counts
   * from 1 up to 5 and is 0 when idle.
   */
  int rotateCount;
  int slideCount;
  /**
   * Room image positions as [level][image][x or y], with the image index matching bigImages;
   * drawRoom subtracts scrollY from each y.
   */
  final int frameCoords[][][] = {
      {
        { 53,
          28},
        { 26,
          12},
        { 38,
          45},
        { 43,
          99},
        { 39,
          182},
        { 39,
          41},
        { 45,
          30},
        { 34,
          6}
      },
      {
        { 58,
          29},
        { 21,
          12},
        { 58,
          59},
        { 50,
          147},
        { 59,
          86},
        { 58,
          44},
        { 61,
          45},
        { 49,
          43}
      },
      {
        { 62,
          15},
        { 40,
          1},
        { 41,
          51},
        { 46,
          123},
        { 42,
          75},
        { 50,
          120},
        { 58,
          29},
        { 41,
          27}
      },
      {
        { 79,
          21},
        { 10,
          10},
        { 38,
          72},
        { 7,
          148},
        { 52,
          35},
        { 71,
          5},
        { 76,
          38},
        { 42,
          34}
      }
  };
  /**
   * Room view scroll, kept between -10 and 80 by updateRoom.
   */
  int scrollY;
  /**
   * Current level, 0 to 3; it indexes delays, frameCoords, levelNames, smallSizes and the byte
   * length tables.
   */
  int level;
  /**
   * Highest level reached, stored alone in the second record store; the wheel does not rest on a
   * level above it.
   */
  int maxLevel;
  /**
   * visits counts room visits in this level and rises on entering the room; visitsDone catches up
   * when the room is left. While they differ, drawRoom plays the arrival animation.
   */
  int visitsDone;
  int visits;
  /**
   * Boards solved in this level, up to 28; it is also the height in pixels of the red fill in the
   * thermometer.
   */
  int progressCount;
  
  /**
   * Single-bit values of keyBits and keyMask; updateRoom reads BIT_4 (up) and BIT_256 (down) and
   * updateBoard reads BIT_512 (key 9).
   */
  static final int BIT_1 = 1,
                   BIT_2 = 2,
                   BIT_4 = 4,
                   BIT_8 = 8,
                   BIT_16 = 16,
                   BIT_32 = 32,
                   BIT_64 = 64,
                   BIT_128 = 128,
                   BIT_256 = 256,
                   BIT_512 = 512,
                   BIT_1024 = 1024,
                   BIT_2048 = 2048,
                   BIT_4096 = 4096,
                   BIT_8192 = 8192,
                   BIT_16384 = 16384,
                   BIT_32768 = 32768,
                   BIT_65536 = 65536,
                   BIT_131072 = 131072,
                   BIT_262144 = 262144;
  /**
   * keyBits collects presses until clearKeys; keyMask gets the same bits but any key release
   * empties it. Bits: 1 key 0, 2 key 1, 4 up, 8 key 3, 0x10 left, 0x20 fire, 0x40 right, 0x80 key
   * 7, 0x100 down, 0x200 key 9, 0x400 star, 0x800 pound.
   */
  int keyBits;
  int keyMask;
  int gameAction;
  /**
   * Latched direction, fire and soft key presses; an update method acts on a flag and then calls
   * clearKeys.
   */
  boolean keyUp;
  boolean keyDown;
  boolean keyLeft;
  boolean keyRight;
  boolean keyFire;
  boolean softRight;
  boolean softLeft;
  /**
   * Index into cmdIcons for each soft key label; 9 draws none.
   */
  private int leftIcon;
  private int rightIcon;
  /**
   * Four images for the last board of a level, drawn by drawBoard when progressCount reaches 28.
   */
  Image[] wdImages;
  /**
   * Two uses: the intro slide offset, and in the game menu a flag where 1 means returning to the
   * board must build a new board.
   */
  int slideIndex;
  Image backgroundImage;
  /**
   * Current screen points of the four wheel slots, each taken from pathPoints; slot 3 at rest is
   * the bottom point and holds the selected level.
   */
  int[][] pathRows = { pathPoints[10],
                       pathPoints[5],
                       pathPoints[15],
                       pathPoints[0] };
  /**
   * sltImages entry drawn in each slot, kept so that slot 3 holds image number level.
   */
  int[] pathOrder = { 2,
                      3,
                      1,
                      0 };
  /**
   * Name drawn under the wheel for each level.
   */
  String[] levelNames = { "\u5B9E\u4E60\u751F",
                          "\u89C1\u4E60\u751F",
                          "\u62A4\u58EB",
                          "\u62A4\u58EB\u957F" };
  /**
   * Animation tick used by the menus, the wheel arrows and the intro prompt; each user wraps it at
   * its own length.
   */
  int frameCounter;
  /**
   * Byte lengths of the four level images packed back to back in small.40, in level order.
   */
  int[] smallSizes = { 406,
                       444,
                       739,
                       686 };
  /**
   * Byte lengths of the 32 images in big.dat, eight per level in level order; loadBigImages sums
   * those before a level to seek to it.
   */
  int[] levelBytes = { 227, 2557, 893, 904, 309, 1051, 189, 340,
                       274, 2753, 423, 810, 253, 673, 142, 718,
                       371, 2009, 341, 316, 526, 373, 204, 817,
                       280, 3082, 730, 271, 672, 356, 190, 690 };
  /**
   * Ticks spent with under 30 ticks left; its parity flashes the timer bar and shakes the figure
   * image.
   */
  int wobbleCount;
  /**
   * Positions where drawBoard places eight copies of wdImages[2].
   */
  int[][] bubblePos = { { 28, 20 },
                        { 63, 26 },
                        { 37, 39 },
                        { 62, 44 },
                        { 78, 66 },
                        { 70, 82 },
                        { 50, 74 },
                        { 30, 68 } };
  String[] menuItems;
  /**
   * Transition phase: 0 none, 1 covering the screen, 2 covered, when the next updateState switches
   * screens and raises it, 3 uncovering. run calls updateState only on 0 and 2 and drawTransition
   * only on 1 and 3.
   */
  byte stage;
  /**
   * 0 to 4 picks the cover effect and drawTransition adds 5 for the matching uncover effect; the
   * trans fields hold its rectangle or size.
   */
  int transitionType;
  int transX;
  int transY;
  int transW;
  int transH;
  int transSize;
  /**
   * Transition step sizes: bars move half of cellSize per frame, squares are cellSizeAlt apart,
   * and gridSize gives the number of squares or columns.
   */
  final int cellSize = 22;
  final int cellSizeAlt = 22;
  final int gridSize = 12;
  /**
   * Asks drawTransition to draw a loading box on the frame that finishes covering the screen.
   */
  boolean showLoading;
  
  // Generate a random tile type, excluding certain values
  static byte randomTile() {
    // Draws 2 to 15, then maps 2, 4 and 8 to 3, 5 and 15, so only the eleven types with two or
    // more openings occur, matching the eleven cases of the face switch. For example 20 after the
    // shift gives 20 % 14 + 2 = 8, which becomes 15.
    int type = ((random.nextInt() >>> 1) % 14) + 2;
    if (type == 2) {
      type = 3;
    } else if (type == 4) {
      type = 5;
    } else if (type == 8) {
      type = 15;
    }
    return (byte)type;
  }

  // Save current game data to record store
  boolean saveGame() {
    try {
      // Write level, visitsDone, and progress to stream
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      // The record holds four ints, 16 bytes: level, visitsDone, progressCount and progress.
      // loadGame reads them back in this order, so the two must change together.
      dos.writeInt(level);
      dos.writeInt(visitsDone);
      dos.writeInt(progressCount);
      dos.writeInt(progress);
      byte[] data = baos.toByteArray();

      // Open or create record store
      RecordStore rs = RecordStore.openRecordStore("warm", true);

      // When the store is empty the record is added; otherwise the record whose id equals the
      // record count is overwritten, which is id 1 while the store holds the single record this
      // adds.
      if (rs.getNumRecords() == 0) {
        recordId = rs.addRecord(data, 0, data.length);
      } else {
        recordId = rs.getNumRecords();
        rs.setRecord(recordId, data, 0, data.length);
      }
      rs.closeRecordStore();
      dos.close();
      baos.close();
    }
    catch (Exception e) {
      // Any failure returns false, and updateGameMenu picks its message from the result.
      return false;
    }
    System.gc();
    return true;
  }
  
  // Load saved game data from record store
  boolean loadGame() {
    // Reads back the record saveGame writes; fields read before a failure keep their new values.
    try {
      // Open or create record store
      RecordStore rs = RecordStore.openRecordStore("warm", true);

      // The id before the next free id is the last one added; with one record that is 1.
      recordId = rs.getNextRecordID();
      if (recordId > 0) {
        recordId--;
      }
      // An empty store returns false so callers fall back: updateTitle opens the level wheel and
      // updateGameMenu shows a message.
      if (rs.getNumRecords() == 0) {
        rs.closeRecordStore();
        return false;
      }

      // Read bytes from record store
      byte[] data = rs.getRecord(recordId);
      rs.closeRecordStore();

      // Read level, visitsDone, and progress from stream
      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      DataInputStream dis = new DataInputStream(bais);
      level = dis.readInt();
      // The saved count fills both visits and visitsDone, so the room scene opened after loading
      // has no pending visit.
      visits = dis.readInt();
      visitsDone = visits;
      progressCount = dis.readInt();
      progress = dis.readInt();
      dis.close();
      bais.close();
    }
    catch (Exception e) {
      return false;
    }
    System.gc();
    return true;
  }
  
  // Save the maximum level number reached to record store
  void saveMaxLevel() {
    // Same add-or-overwrite scheme as saveGame, in its own store holding one int; failures are
    // ignored and maxLevel is then not kept.
    try {
      // Write max level to stream
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      dos.writeInt(maxLevel);
      byte[] data = baos.toByteArray();

      // Open or create record store
      RecordStore rs = RecordStore.openRecordStore("warm2", true);


      if (rs.getNumRecords() == 0) {
        recordId = rs.addRecord(data, 0, data.length);
      } else {
        recordId = rs.getNumRecords();
        rs.setRecord(recordId, data, 0, data.length);
      }
      rs.closeRecordStore();
      dos.close();
      baos.close();
    }
    catch (Exception e) {
    }
    System.gc();
  }
  
  // Load maximum level number from record store
  void loadMaxLevel() {
    // Leaves maxLevel unchanged, 0 at start, when the store is empty or reading fails.
    try {
      // Open or create record store
      RecordStore rs = RecordStore.openRecordStore("warm2", true);

      recordId = rs.getNextRecordID();
      if (recordId > 0) {
        recordId--;
      }

      if (rs.getNumRecords() == 0) {
        rs.closeRecordStore();
        return;
      }

      // Read bytes from record store
      byte[] data = rs.getRecord(recordId);
      rs.closeRecordStore();

      // Read max level from stream
      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      DataInputStream dis = new DataInputStream(bais);
      maxLevel = dis.readInt();
      dis.close();
      bais.close();
    }
    catch (Exception e) {
    }
    System.gc();
  }
  
  // Handle keyboard and special key input for canvas
  protected void keyPressed(int key) {
    // Number, star, pound and the two soft key codes are matched first; any other code goes
    // through getGameAction, which may map it to a direction or fire. If that call throws,
    // gameAction stays 0 and nothing is set.
    switch(key) {
      default:
        gameAction = 0;
        try {
          gameAction = getGameAction(key);
        }
        catch (Exception exception) {}
        switch(gameAction) {
          case FIRE:
            keyFire = true;
            keyBits |= 0x20;
            keyMask |= 0x20;
            break;
  
          case UP:
            keyUp = true;
            keyBits |= 4;
            keyMask |= 4;
            // Pressing a direction clears the opposite one, so both never stand together. Keys
            // 1 and 9, and 3 and 7, are paired the same way.
            keyBits &= ~0x100;
            keyMask &= ~0x100;
            break;

          case DOWN:
            keyDown = true;
            keyBits |= 0x100;
            keyMask |= 0x100;
            keyBits &= ~4;
            keyMask &= ~4;
            break;

          case LEFT:
            keyLeft = true;
            keyBits |= 0x10;
            keyMask |= 0x10;
            keyBits &= ~0x40;
            keyMask &= ~0x40;
            break;

          case RIGHT:
            keyRight = true;
            keyBits |= 0x40;
            keyMask |= 0x40;
            keyBits &= ~0x10;
            keyMask &= ~0x10;
            break;
        }
        break;

      case KEY_NUM2:
        keyUp = true;
        keyBits |= 4;
        keyMask |= 4;
        keyBits &= ~0x100;
        keyMask &= ~0x100;
        break;

      case KEY_NUM4:
        keyLeft = true;
        keyBits |= 0x10;
        keyMask |= 0x10;
        keyBits &= ~0x40;
        keyMask &= ~0x40;
        break;

      case KEY_NUM6:
        keyRight = true;
        keyBits |= 0x40;
        keyMask |= 0x40;
        keyBits &= ~0x10;
        keyMask &= ~0x10;
        break;

      case KEY_NUM8:
        keyDown = true;
        keyBits |= 0x100;
        keyMask |= 0x100;
        keyBits &= ~4;
        keyMask &= ~4;
        break;

      case KEY_NUM5:
        keyFire = true;
        keyBits |= 0x20;
        keyMask |= 0x20;
        break;

      case KEY_POUND:
        keyBits |= 0x800;
        keyMask |= 0x800;
        break;

      case KEY_STAR:
        keyBits |= 0x400;
        keyMask |= 0x400;
        break;

      case KEY_NUM0:
        keyBits |= 1;
        keyMask |= 1;
        break;

      case KEY_NUM1:
        keyBits |= 2;
        keyMask |= 2;
        keyBits &= ~0x200;
        keyMask &= ~0x200;
        break;

      case KEY_NUM3:
        keyBits |= 8;
        keyMask |= 8;
        keyBits &= ~0x80;
        keyMask &= ~0x80;
        break;

      case KEY_NUM7:
        keyBits |= 0x80;
        keyMask |= 0x80;
        keyBits &= ~8;
        keyMask &= ~8;
        break;

      case KEY_NUM9:
        keyBits |= 0x200;
        keyMask |= 0x200;
        keyBits &= ~2;
        keyMask &= ~2;
        break;

      // Raw codes -6 and -7 set the soft key flags and no bits.
      case -6:
        softRight = true;
        break;

      case -7:
        softLeft = true;
        break;
    }
  }

  // Reset key masks when a key is released
  protected void keyReleased(int key) {
    // Releasing any key empties keyMask, so a held key counts as held only until some key goes up;
    // keyBits and the flags are untouched.
    keyMask = 0;
  }

  /**
   * This clears latched presses but not keyMask, so a held direction keeps scrolling in updateRoom
   * after clearKeys.
   */
  void clearKeys() {
    keyBits = 0;
    keyFire = false;
    keyUp = false;
    keyRight = false;
    keyDown = false;
    keyLeft = false;
    softRight = false;
    softLeft = false;
  }
  
  // Draw text with outline for visibility
  void drawOutlinedText(String text, int textColor, int outlineColor, int x, int y, int anchor) {
    // The outline color is drawn one pixel right, down and diagonally before the text color on
    // top, so the outline shows on the right and lower edges.
    frameGraphics.setColor(outlineColor);
    frameGraphics.drawString(text, x + 1, y, anchor);
    frameGraphics.drawString(text, x, y + 1, anchor);
    frameGraphics.drawString(text, x + 1, y + 1, anchor);
    frameGraphics.setColor(textColor);
    frameGraphics.drawString(text, x, y, anchor);
  }
  
  // Main game loop for rendering and updates
  public void run() {
    try {
      // Runs until an exception escapes the outer try; errors inside one frame are caught so they
      // do not stop the loop.
      do {
        Thread.yield();
        // A transition half in progress (odd stage) or fastSleep gives 30 ms frames; play uses the
        // level's delay and anything else 100 ms.
        if (!fastSleep && (stage & 1) != 1) {
          if (slowSleep) {
            Thread.sleep(delays[level]);
          } else {
            Thread.sleep(100L);
          }
        } else {
          Thread.sleep(30L);
        }
        
        try {
          // Game logic runs only on stage 0 or 2, so input and timers stop while the screen is
          // being covered or uncovered.
          if ((stage & 1) == 0) {
            updateState();
          }
          // The transition is drawn over the rendered frame, then the buffer is shown, and
          // serviceRepaints waits for paint before the next tick.
          render();
          if ((stage & 1) == 1) {
            drawTransition();
          }
          repaint();
          serviceRepaints();
        } catch (Exception e) { }
      } while (true);
    } catch (Exception e1) { }
  }
  
  // Update logic based on current game state
  void updateState() {
    // While paused only fire or the right soft key resumes; nothing else updates.
    if (paused) {
      if (keyFire | softRight) {
        clearKeys();
        paused = false;
      }
      return;
    }

    switch(state) {
      case STATE_BOARD:
        updateBoard();
        break;

      case STATE_TITLE_MENU:
        updateTitle();
        break;

      case STATE_LEVEL_WHEEL:
        updateLevelWheel();
        break;

      case STATE_HELP:
        updateHelp();
        break;

      case STATE_ROOM:
        updateRoom();
        break;

      case STATE_GAME_MENU:
        updateGameMenu();
        break;

      case STATE_RETRY_MENU:
        updateRetryMenu();
        break;

      case STATE_TITLE_INTRO:
        updateIntro();
        break;

      case STATE_SPLASH:
        updateLoading();
        break;
    }
  }

  // Paint the frame buffer to the screen
  protected void paint(Graphics g) {
    g.drawImage(frameImage, 0, 0, 0);
  }
  
  // Render the current frame based on game state
  void render() {
    // Every frame starts from black and the state then draws its whole screen.
    frameGraphics.setColor(0);
    frameGraphics.fillRect(0, 0, width, height);
    frameGraphics.setFont(fontFace);
    if (paused) {
      frameGraphics.setColor(0x444444);
      // Odd lines only, across seven font heights, give a striped backdrop 96 pixels wide behind
      // the three pause lines.
      for (loopIndex = 0; loopIndex < 7 * fontHeight; loopIndex ++) {
        if (loopIndex % 2 == 1) {
          frameGraphics.drawLine((width >> 1) - 48, (height >> 1) - fontHeight * 3 + loopIndex, (width >> 1) + 48, (height >> 1) - fontHeight * 3 + loopIndex);
        }
      }
      
      frameGraphics.setColor(0xFFFFFF);
      drawOutlinedText("\u6D41\u6C13\u6696\u6C14\u5DE5", 0xFFFFFF, 0x666666, width >> 1, (height >> 1) - (fontHeight << 1), anchorTopCenter);
      drawOutlinedText("\u6E38\u620F\u6682\u505C...", 0xFFFFFF, 0x666666, width >> 1, (height >> 1) + (fontHeight >> 1), anchorTopCenter);
      drawOutlinedText("\u6309\uff15\u952E\u7EE7\u7EED", 0xFFFFFF, 0x666666, width >> 1, (height >> 1) + (fontHeight << 1), anchorTopCenter);
      return;
    }
    switch(state) {
      case STATE_BOARD:
        drawBoard();
        break;

      case STATE_GAME_MENU:
        drawGameMenu();
        break;

      case STATE_ROOM:
        drawRoom();
        break;

      case STATE_RETRY_MENU:
        drawRetryMenu();
        break;

      case STATE_TITLE_MENU:
        drawMainMenu();
        break;

      case STATE_LEVEL_WHEEL:
        drawLevelWheel();
        break;

      case STATE_TITLE_INTRO:
        drawIntro();
        break;

      case STATE_HELP:
        drawBackground();
        frameGraphics.drawImage(titleImages[2], width >> 1, 0, anchorTopCenter);
        drawHelpText();
        
        
        frameGraphics.drawImage(titleImages[1], width >> 1, height - 2, anchorBottomCenter);
        break;

      case STATE_SPLASH:
        drawSplash();
        break;
    }
    
    // Soft key icons go last so they sit on top of any screen.
    if (leftIcon != 9) {
      frameGraphics.drawImage(cmdIcons[leftIcon], originX + 2, height, anchorBottomLeft);
    }
    if (rightIcon != 9) {
      frameGraphics.drawImage(cmdIcons[rightIcon], width - 2, height, anchorBottomRight);
    }
  }
  
  // Draw help text screen
  void drawHelpText() {
    String s = "";
    String s2[] = {
                    "\u6E38\u620F\u73A9\u6CD5",
                    "\u6309\u952E\u4F7F\u7528",
                    "\u53D1\u884C\u4FE1\u606F",
                    "\u7248\u6743\u6240\u6709"
                  };
    String s3[] = {
                    "\u6696\u6C14\u7BA1\u6709\u4E00\u4E2A\u5165",
                    "\u6C14\u53E3\uFF0C\u51FA\u6C14\u53E3\u7684",
                    "\u4E2A\u6570\u968F\u7740\u7EA7\u522B\u800C",
                    "\u589E\u52A0\u3002\u9650\u5B9A\u7684\u65F6",
                    "\u95F4\u5185\uFF0C\u628A\u5165\u53E3\u4E0E",
                    "\u6240\u6709\u7684\u51FA\u53E3\u63A5\u901A",
                    "\u540E\uFF0C\u6696\u6C14\u8FDB\u5165\u623F",
                    "\u95F4\uFF0C\u623F\u95F4\u7684\u6E29\u5EA6",
                    "\u4F1A\u4E0A\u5347\u3002\u5F53\u6E29\u5EA6",
                    "\u4E0A\u5347\u5230\u4E00\u5B9A\u5EA6\u6570",
                    "\u65F6\uFF0C\u663E\u793A\u623F\u5185\u7684",
                    "\u4EBA\u7684\u6E29\u5EA6\u53CD\u5E94\u3002",
                    "",
                    "",
                    "",
                    "2(\u4E0A)\u30018(\u4E0B)\u3001",
                    "4(\u5DE6)\u30016(\u53F3)\uFF0C",
                    "\u53EF\u4EE5\u63A7\u5236\u65B9\u5411\u548C",
                    "\u9009\u62E9\u83DC\u5355\uFF0C\u6309\u952E",
                    "5\u3001\u786E\u5B9A\u952E\uFF0C\u8868",
                    "\u793A\u786E\u5B9A\u3002\u6E38\u620F\u4E2D",
                    "\u5DE6\u952E\u6682\u505C\u30019\u952E\u91CD",
                    "\u8BD5\u30015\u952E\u65CB\u8F6C\uFF0C\u6BCF",
                    "\u6B21\u6309\u952E\uFF0C\u7BA1\u5B50\u987A",
                    "\u65F6\u9488\u8F6C90\u5EA6\u3002  ",
                    "\u793A\u4F8B\u516C\u53F8",
                    "www.publisher.example",
                    "\u5BA2\u670D\u4FE1\u606F",
                    "000-00000000",
                    "support@publisher.example",
                    " ",
                    "\u6837\u672C\u5DE5\u4F5C\u5BA4",
                    " ",
                    "www.studio.example",
                    " ",
                    };
    frameGraphics.setColor(0xFFFFFF);
    // cursor is the page, 0 to 6; each page shows five body lines starting at cursor * 5, which
    // fits the 35 body lines. Pages 0 to 2 share the first heading, 3 and 4 the second, and 5 and
    // 6 get one each.
    for (loopIndex = 0; loopIndex < 5; loopIndex ++) {
      if (cursor < 3) {
        s = s2[0];
      } else if (cursor < 5) {
        s = s2[1];
      } else if (cursor < 6) {
        s = s2[2];
      } else if (cursor < 7) {
        s = s2[3];
      }
      frameGraphics.drawString(s, width >> 1, 18, anchorTopCenter);
      frameGraphics.drawString("==================", width >> 1, 16 + (fontHeight + 3), anchorTopCenter);
      
      // Body lines start two rows below the heading, one row being fontHeight + 3 pixels.
      frameGraphics.drawString(s3[loopIndex + (cursor * 5)], width >> 1, 15 + ((fontHeight + 3) * loopIndex) + ((fontHeight + 3) * 2), anchorTopCenter);
    }
  }
  
  // Draw the splash image on a white background
  void drawSplash() {
    frameGraphics.setColor(0xFFFFFF);
    frameGraphics.fillRect(originX, originY, width, height);
    frameGraphics.drawImage(cpImage, width >> 1, height >> 1, anchorCenter);
  }
  
  // Update loading sequence
  void updateLoading() {
    // cursor counts splash ticks from -1. At 8 the first image is replaced by cp.png and at 18
    // loading begins, so each image shows for about ten ticks. A missing cp.png jumps straight to
    // 18 in the same call, and the constructor starts at 7 when rl.png is missing so the first
    // tick goes to cp.png.
    if (++cursor == 8) {
      cpImage = null;
      try {
        cpImage = Image.createImage("/cp.png");
      } catch (IOException e) {
        cursor = 18;
      }
      System.gc();
    }
    if (cursor == 18) {
      // loadTitleAssets blocks this thread, so the loading text is drawn and pushed to the screen
      // directly before it starts.
      frameGraphics.setColor(0);
      frameGraphics.fillRect(0, 0, width, height);
      frameGraphics.setColor(0xFFFFFF);
      frameGraphics.drawString("\u8F7D\u5165\u6570\u636E...", width >> 1, height >> 1, anchorTopCenter);
      repaint();
      serviceRepaints();
      cpImage = null;
      message = "\u6309\u4EFB\u610F\u952E\u7EE7\u7EED";
      loadTitleAssets();
      System.gc();
      state = STATE_TITLE_INTRO;
    }
  }
  
  // Start the game thread
  void startThread() {
    thread = new Thread(this);
    thread.start();
  }
  
  // Save the max level, show the splash and exit the application
  void exitGame() {
    // Hides the soft key icons, stores maxLevel, shows cp.png on white for one second and then
    // asks the midlet to exit.
    setIcons(9, 9);
    saveMaxLevel();
    titleImages = null;
    System.gc();
    frameGraphics.setColor(0xFFFFFF);
    frameGraphics.fillRect(originX, originY, width, height);
    try {
      cpImage = Image.createImage("/cp.png");
    } catch (Exception ignored) { }
    frameGraphics.drawImage(cpImage, width >> 1, height >> 1, anchorCenter);
    cpImage = null;
    repaint();
    serviceRepaints();
    try {
      Thread.sleep(1000L);
    } catch (InterruptedException ignored) { }
    clearKeys();
    app.exitApp();
  }
  
  private void setIcons(int left, int right) {
    leftIcon = left;
    rightIcon = right;
  }

  /**
   * Called by the platform when the canvas is hidden and by the game on the right soft key. It
   * only acts when not already paused, and clears input so the key that paused does not also
   * resume.
   */
  protected void hideNotify() {
    if (!paused) {
      paused = true;
      keyMask = 0;
      clearKeys();
    }
  }

  /**
   * Input is cleared on return to the screen so keys pressed elsewhere are dropped; the game stays
   * paused until fire or the right soft key.
   */
  protected void showNotify() {
    keyMask = 0;
    clearKeys();
    System.gc();
  }

  /**
   * Enters the splash state, loads the first splash image, reads maxLevel, creates the frame
   * buffer and only then starts the thread, because render and paint need frameGraphics and
   * frameImage to exist.
   */
  public PipeCanvas(warm midlet) {
    setIcons(9, 9);
    state = STATE_SPLASH;
    cursor = -1;

    try {
      cpImage = Image.createImage("/rl.png");
    } catch (Exception e) {
      // cursor 7 makes the first splash tick load cp.png at once.
      cursor = 7;
    }
    loadMaxLevel();
    app = midlet;
    frameImage = Image.createImage(width, height);
    frameGraphics = frameImage.getGraphics();
    frameGraphics.setFont(fontFace);
    System.gc();
    startThread();
  }

  
  // Load multiple images with given prefix
  public Image[] loadImages(String prefix, int count) {
    // Loads prefix + index + .png for each index; any failure returns null instead of a partial
    // array.
    Image[] images = new Image[count];
    try {
      for (loopIndex = 0; loopIndex < count; loopIndex++) {
        images[loopIndex] = Image.createImage(prefix + loopIndex + ".png");
      }
    }
    catch (Exception e) {
      return null;
    }
    return images;
  }
  
  // Load image sequence from asset file
  public Image[] loadImageSeq(String path, int[] sizes) {
    // Reads images stored back to back in one resource, each exactly sizes[i] bytes, so sizes must
    // match the file's order and lengths. Any failure returns null.
    InputStream is = null;
    byte[] buffer = null;
    Image[] images = new Image[sizes.length];
    
    try
    {
      is = getClass().getResourceAsStream(path);
      for (loopIndex = 0; loopIndex < sizes.length; loopIndex++) {
        buffer = new byte[sizes[loopIndex]];
        is.read(buffer);
        images[loopIndex] = Image.createImage(buffer, 0, buffer.length);
        buffer = null;
        System.gc();
      }

      is.close();
    }
    catch (Exception e)
    {
      return null;
    }

    return images;
  }
  
  // Load assets for title screen
  void loadTitleAssets() {
    // Resets the background streaks, which also selects fast frames, then loads the soft key
    // icons, the two intro frames and the menu images.
    dropPipes(true);
    cmdIcons = loadImages("/icmd", 3);
    try
    {
      titleFrames = new Image[2];
      titleFrames[0] = Image.createImage("/Title1.png");
      titleFrames[1] = Image.createImage("/Title2.png");
    } catch (IOException ignore) { }
    loadMenuItems();
    cursor = 0;
    frameCounter = 0;
  }
  
  // Release loaded images to free memory
  void releaseImages() {
    // Drops everything the board and room draw except bigImages, before menu images are loaded.
    baseImages = null;
    pipeImages = null;
    backgroundImage = null;
    smallImage = null;
    wdImages = null;
    pipe2Images = null;
    System.gc();
  }
  
  // Load pipe-related images if not loaded
  void loadPipeImages() {
    // Each set loads only when absent, so returning to play keeps what is already in memory.
    if (baseImages == null) {
      baseImages = loadImageSeq("/base.40", new int[]{ 198,
                                                       107,
                                                       112,
                                                       166,
                                                       139,
                                                       109,
                                                       418,
                                                       476,
                                                       158,
                                                       193,
                                                       159,
                                                       192,
                                                       169,
                                                       146,
                                                       88,
                                                       88
      });
      System.gc();
    }
    if (pipeImages == null) {
      pipeImages = loadImageSeq("/pipe1.40", new int[]{ 146,
                                                        134,
                                                        166,
                                                        168,
                                                        168,
                                                        169,
                                                        153,
                                                        172,
                                                        154,
                                                        170,
                                                        162,
                                                        181,
                                                        144,
                                                        130
      });
      System.gc();
    }
  }
  
  // Load menu-related images and items
  void loadMenuItems() {
    if (titleImages == null) {
      try
      {
        titleImages = new Image[3];
        titleImages[0] = Image.createImage("/Title0.png");
        titleImages[1] = Image.createImage("/Title3.png");
        titleImages[2] = Image.createImage("/Title4.png");
      }
      catch (Exception e) { }
    }
    if (menuIcons == null) {
      menuIcons = loadImages("/mcmd", 3);
    }

    // The item list follows nextState: five items for the game menu, two for the retry menu and
    // the four title items otherwise. updateBoard sets nextState before calling this.
    if (nextState == STATE_GAME_MENU) {
      menuItems = new String[]{ "\u91CD  \u8BD5",
                                "\u8F7D  \u5165",
                                "\u4FDD  \u5B58",
                                "\u5E2E  \u52A9",
                                "\u9000  \u51FA"
      };
    } else if (nextState == STATE_RETRY_MENU) {
      menuItems = new String[]{ "\u91CD  \u8BD5",
                                "\u9000  \u51FA"
      };
    } else {
      menuItems = new String[]{ "\u65B0\u6E38\u620F",
                                "\u8F7D  \u5165",
                                "\u5E2E  \u52A9",
                                "\u9000  \u51FA"
      };
    }

    cursor = 0;
  }
  
  // Release menu-related images to free memory
  void releaseMenu() { 
    titleImages = null;
    menuIcons = null;
    sltImages = null;
    System.gc();
  }
  
  // Wait for a key, then transition and exit the application
  void handleOverlay() {
    // Same stage pattern as the other update methods: fire or a soft key starts a transition, and
    // at stage 2 the game exits.
    dropPipes(false);
    if (stage == 2) {
      clearKeys();
      exitGame();
      stage++;
      return;
    }
    if (keyFire || softRight || softLeft) {
      clearKeys();
      startTransition();
    }
  }
  
  // Update the level selection wheel
  void updateLevelWheel() {
    dropPipes(false);
    if (stage == 2) {
      // Entering play from the wheel: menu images go, outlets are set for the chosen level, visit
      // counts reset, and background, board and room images load for that level, since the room is
      // the first screen.
      if (nextState == STATE_ROOM) {
        releaseMenu();
        setLevelPaths();
        visits = visitsDone = 0;
        loadBackground();
        loadPipeImages();
        loadBigImages();
        setIcons(0, 2);
        slowSleep = true;
        fastSleep = false;
        cursor = 0;
      }
      state = nextState;
      stage++;
      return;
    }
    // Forward rotation: ticks 2 to 4 place each slot rotateCount points ahead of its rest point;
    // on tick 5 the count resets to 0, so slots snap back to their rest points and pathOrder is
    // rotated instead, showing the new level at the bottom.
    if (rotateCount != 0) {
      if (++rotateCount == 5) {
        rotateCount = 0;
        clearKeys();
        level = cursor;
        // Locked levels rotate back
        if (level > maxLevel) {
          // For example with maxLevel 1, moving right from level 1 lands on 2, so cursor goes back
          // to 1 and a backward slide returns the wheel to it.
          cursor--;
          slideCount = 1;
        }
        // Each layout is 2, 3, 1, 0 rotated so that slot 3 holds image number level.
        switch (level) {
          case 0:
            pathOrder[0] = 2;
            pathOrder[1] = 3;
            pathOrder[2] = 1;
            pathOrder[3] = 0;
            break;

          case 1:
            pathOrder[0] = 3;
            pathOrder[1] = 0;
            pathOrder[2] = 2;
            pathOrder[3] = 1;
            break;

          case 2:
            pathOrder[0] = 0;
            pathOrder[1] = 1;
            pathOrder[2] = 3;
            pathOrder[3] = 2;
            break;

          case 3:
            pathOrder[0] = 1;
            pathOrder[1] = 2;
            pathOrder[2] = 0;
            pathOrder[3] = 3;
            break;
        }
      }
      pathRows[0] = pathPoints[10 + rotateCount];
      pathRows[1] = pathPoints[5 + rotateCount];
      pathRows[2] = pathPoints[15 + rotateCount];
      pathRows[3] = pathPoints[rotateCount];
    } else if (slideCount != 0) {
      if (++slideCount == 5) {
        clearKeys();
        slideCount = 0;
        level = cursor;
        // Locked levels rotate back
        if (level > maxLevel) {
          // Sliding back from level 0 wraps to 3; if that is locked the wheel rotates forward to 0
          // again. For example with maxLevel 0, left gives 3 and then 0.
          cursor = 0;
          rotateCount = 1;
        }
        pathRows[0] = pathPoints[10];
        pathRows[1] = pathPoints[5];
        pathRows[2] = pathPoints[15];
        pathRows[3] = pathPoints[0];
        switch (level) {
          case 0:
            pathOrder[0] = 2;
            pathOrder[1] = 3;
            pathOrder[2] = 1;
            pathOrder[3] = 0;
            break;

          case 1:
            pathOrder[0] = 3;
            pathOrder[1] = 0;
            pathOrder[2] = 2;
            pathOrder[3] = 1;
            break;

          case 2:
            pathOrder[0] = 0;
            pathOrder[1] = 1;
            pathOrder[2] = 3;
            pathOrder[3] = 2;
            break;

          case 3:
            pathOrder[0] = 1;
            pathOrder[1] = 2;
            pathOrder[2] = 0;
            pathOrder[3] = 3;
            break;
        }
      } else {
        // Backward slide uses the same timing but moves each slot slideCount points back; slot 3
        // counts down from point 20, which equals point 0, to stay inside the array.
        pathRows[0] = pathPoints[10 - slideCount];
        pathRows[1] = pathPoints[5 - slideCount];
        pathRows[2] = pathPoints[15 - slideCount];
        pathRows[3] = pathPoints[20 - slideCount];
      }
    } else {
      // frameCounter cycles 0-5 and drives the bounce of the two arrows in drawLevelWheel.
      if (++frameCounter == 6) {
        frameCounter = 0;
      }
      if (softLeft) {
        clearKeys();
        nextState = STATE_TITLE_MENU;
        setIcons(0, 9);
        startTransition();
      }
      // Fire or the right soft key starts play on the shown level; the switch itself happens when
      // the transition reaches stage 2.
      if (softRight | keyFire) {
        clearKeys();
        nextState = STATE_ROOM;
        startTransition();
        showLoading = true;
      }
      // Left and right wrap the choice over 0 to 3 and start the backward slide or forward
      // rotation; level itself changes only when the animation ends.
      if (keyLeft) {
        clearKeys();
        if (--cursor < 0) {
          cursor = 3;
        }
        slideCount = 1;
      }
      if (keyRight) {
        clearKeys();
        if (++cursor > 3) {
          cursor = 0;
        }
        rotateCount = 1;
      }
    }
  }
  
  // Update title screen menu state
  void updateTitle() {
    dropPipes(false);
    if (stage == 2) {
      // At stage 2 the screen is covered, so the chosen title item is acted on: 0 new game, 1
      // load, 2 help, 3 exit.
      switch (cursor) {
        case 0:
          openLevelWheel();
          break;

        case 1:
          // A failed load falls back to the wheel. On success level comes from the save, so it is
          // read before background, outlets and room images are chosen, and newLevel builds the
          // board that follows the room.
          if (!loadGame()) {
            openLevelWheel();
          } else {
            releaseMenu();
            loadBackground();
            setLevelPaths();
            loadPipeImages();
            loadBigImages();
            newLevel();
            fastSleep = false;
            slowSleep = true;
            state = STATE_ROOM;
            setIcons(0, 2);
          }
          break;

        case 2:
          state = STATE_HELP;
          dropPipes(true);
          cursor = 0;
          setIcons(9, 1);
          break;

        case 3:
          exitGame();
          break;
      }
      stage++;
      return;
    }
    if (keyFire || softRight) {
      clearKeys();
      startTransition();
      // Loading takes long, so only the load item asks for the loading box.
      if (cursor == 1) {
        showLoading = true;
      }
      frameCounter = 0;
    }
    if (keyUp || keyLeft) {
      clearKeys();
      // Post-decrement: cursor 0 becomes -1 and is then set to 3; the down branch wraps 3 to 0 the
      // same way.
      if (cursor-- == 0) {
        cursor = 3;
      }
      frameCounter = 0;
    }
    if (keyDown || keyRight) {
      clearKeys();
      if (cursor++ == 3) {
        cursor = 0;
      }
      frameCounter = 0;
    }
    // frameCounter runs 0 to 8; drawMainMenu shifts the arrow by one pixel for values above 3.
    if (++frameCounter == 9) {
      frameCounter = 0;
    }
  }

  // Update the help screen
  void updateHelp() {
    dropPipes(false);
    if (stage == 2) {
      state = STATE_TITLE_MENU;
      setIcons(0, 9);
      stage++;
      return;
    }
    // Pages 0 to 6 wrap both ways.
    if (keyUp) {
      clearKeys();
      if (cursor-- == 0) {
        cursor = 6;
      }
    }
    if (keyDown) {
      clearKeys();
      if (cursor++ == 6) {
        cursor = 0;
      }
    }
    if (softLeft) {
      clearKeys();
      cursor = 0;
      startTransition();
    }
  }
  
  // Draw the level selection wheel
  void drawLevelWheel() {
    drawBackground();
    frameGraphics.drawImage(titleImages[2], width >> 1, 0, anchorTopCenter);
    frameGraphics.drawImage(titleImages[1], width >> 1, height - 2, anchorBottomCenter);

    for (loopIndex = 0; loopIndex < 4; loopIndex++) {
      // Each slot draws its level image and the frame sltImages[4]; sltImages[5] goes over slots 0
      // to 2 at rest and over all slots while moving, which leaves the selected slot without it.
      frameGraphics.drawImage(sltImages[pathOrder[loopIndex]], pathRows[loopIndex][0], pathRows[loopIndex][1], anchorCenter);
      frameGraphics.drawImage(sltImages[4], pathRows[loopIndex][0], pathRows[loopIndex][1], anchorCenter);
      if (rotateCount != 0 | slideCount != 0 | loopIndex < 3) {
        frameGraphics.drawImage(sltImages[5], pathRows[loopIndex][0], pathRows[loopIndex][1], anchorCenter);
      }
    }

    // frameCounter 3 and 4 of its 0 to 5 cycle pull both arrows one pixel inward.
    if (frameCounter > 2 & frameCounter < 5) {
      frameGraphics.drawImage(menuIcons[0], (width >> 1) - 44, height - 18, anchorCenter);
      frameGraphics.drawImage(menuIcons[1], (width >> 1) + 44, height - 18, anchorCenter);
    } else {
      frameGraphics.drawImage(menuIcons[0], (width >> 1) - 45, height - 18, anchorCenter);
      frameGraphics.drawImage(menuIcons[1], (width >> 1) + 45, height - 18, anchorCenter);
    }

    frameGraphics.setColor(0xFFFFFF);
    // A white rounded box with a black one two pixels inside forms the border around the level
    // name.
    frameGraphics.fillRoundRect((width >> 1) - 30, (height - 18) - (fontHeight >> 1) - 2, 60, fontHeight + 4, 9, 9);
    frameGraphics.setColor(0);
    frameGraphics.fillRoundRect((width >> 1) - 28, (height - 18) - (fontHeight >> 1) - 1, 56, fontHeight + 2, 9, 9);
    drawOutlinedText(levelNames[level], 0xFFFFFF, 0x666666, width >> 1, (height - 18) - (fontHeight >> 1), anchorTopCenter);
  }
  
  // Draw the sliding title intro
  void drawIntro() {
    drawBackground();
    frameGraphics.setColor(0xFFF0E2);
    // slideIndex * 4 is the y of the title's bottom edge, reaching 100 at slideIndex 25; the light
    // box fills behind the frames at the same offset.
    frameGraphics.fillRect((width >> 1) - 30, (slideIndex * 4) - 50, 60, 40);
    frameGraphics.drawImage(titleFrames[0], width >> 1, slideIndex * 4, anchorBottomCenter);
    frameGraphics.drawImage(titleFrames[1], width >> 1, (slideIndex * 4) - 32, anchorCenter);
    frameGraphics.drawImage(titleImages[1], width >> 1, height - 2, anchorBottomCenter);
    // frameCounter runs 0 to 16 in phase 1, so the prompt shows on ticks 6 to 16 and blinks.
    if (frameCounter > 5) {
      frameGraphics.drawString(message, width >> 1, height - fontHeight, anchorBottomCenter);
    }
    
    // In phase 2 the four title items move in from the right, each 16 pixels from the next; item 0
    // starts at x 205, off screen, at slideIndex 25 and stops at 100 when slideIndex reaches 4.
    if (cursor == 2) {
      for (loopIndex = 0; loopIndex < 4; loopIndex += 1) {
        frameGraphics.setColor(0x888888);
        frameGraphics.fillRect((slideIndex * 5) + ((5 - loopIndex) << 4) - 6, 40 + (loopIndex * (fontHeight + 2)), 60, fontHeight);
        frameGraphics.setColor(0xFFFFFF);
        frameGraphics.drawString(menuItems[loopIndex], (slideIndex * 5) + ((5 - loopIndex) << 4), 41 + (loopIndex * (fontHeight + 2)), anchorTopLeft);
      }
    }
  }
  
  // Update intro sequence state
  void updateIntro() {
    dropPipes(false);
    // cursor is the intro phase: 0 slides the title down, 1 waits for a key, 2 slides back into
    // the menu. Phase 1 is checked before 0, so the tick that ends the slide takes no key, while a
    // key in phase 1 starts the slide back on the same tick.
    if (cursor == 1) {
      if (++frameCounter == 17) {
        frameCounter = 0;
      }
      if (keyBits != 0 | softRight | softLeft) {
        clearKeys();
        frameCounter = 1;
        cursor = 2;
      }
    }
    if (cursor == 0) {
      if (slideIndex == 25) {
        clearKeys();
        cursor = 1;
      } else {
        slideIndex++;
      }
    }
    if (cursor == 2) {
      if (slideIndex == 4) {
        // The intro frames are needed only here, so they are freed before the title menu.
        titleFrames = null;
        state = STATE_TITLE_MENU;
        setIcons(0, 9);
        cursor = 0;
      } else {
        slideIndex--;
      }
    }
  }
  
  // Draw main menu screen
  void drawMainMenu() {
    drawBackground();
    frameGraphics.drawImage(titleImages[2], width >> 1, 0, anchorTopCenter);
    // Rows are fontHeight + 5 apart from y 31; the selected row is pale yellow with black text and
    // the others grey with white.
    for (loopIndex = 0; loopIndex < 4; loopIndex += 1) {
      if (loopIndex == cursor) {
        frameGraphics.setColor(0xFFFFAA);
        frameGraphics.fillRect((width >> 1) - 30, 31 + (loopIndex * (fontHeight + 5)), 60, fontHeight + 3);
        frameGraphics.setColor(0);
        frameGraphics.drawString(menuItems[loopIndex], width >> 1, 32 + (loopIndex * (fontHeight + 5)), anchorTopCenter);
      } else {
        frameGraphics.setColor(0x888888);
        frameGraphics.fillRect((width >> 1) - 30, 31 + (loopIndex * (fontHeight + 5)), 60, fontHeight + 3);
        frameGraphics.setColor(0xFFFFFF);
        frameGraphics.drawString(menuItems[loopIndex], width >> 1, 32 + (loopIndex * (fontHeight + 5)), anchorTopCenter);
      }
    }

    if (frameCounter > 3) {
      frameGraphics.drawImage(menuIcons[2], (width >> 1) + 20, 41 + (cursor * (fontHeight + 5)), anchorCenter);
    } else {
      frameGraphics.drawImage(menuIcons[2], (width >> 1) + 21, 42 + (cursor * (fontHeight + 5)), anchorCenter);
    }

    frameGraphics.drawImage(titleImages[1], width >> 1, height - 2, anchorBottomCenter);
  }
  
  // Release board-related images to free memory
  void releaseBoard() {
    baseImages = null;
    pipeImages = null;
    System.gc();
  }
  
  // Release small-related images to free memory
  void releaseSmall() {
    smallImage = null;
    wdImages = null;
    System.gc();
  }
  
  // Load small images for level display
  void loadSmallImage() {
    // Also loads the final-board images and lit pipe faces if they were released, then seeks past
    // earlier levels' images in small.40 and reads this level's.
    if (wdImages == null) {
      wdImages = loadImages("/wdImg/", 4);
    }
    if (pipe2Images == null) {
      pipe2Images = loadImageSeq("/pipe2.40", new int[]{ 146,
                                                         134,
                                                         165,
                                                         167,
                                                         169,
                                                         168,
                                                         157,
                                                         172,
                                                         158,
                                                         170,
                                                         162
      });
    }
    System.gc();
    InputStream is = null;
    byte[] buffer = null;
    int skip = 0;

    try {
      is = getClass().getResourceAsStream("/small.40");

      // Level 2 skips 406 + 444 = 850 bytes, then reads the 739-byte image.
      for (loopIndex = 0; loopIndex < level; loopIndex++) {
        skip += smallSizes[loopIndex];
      }

      is.skip(skip);
      buffer = new byte[smallSizes[level]];
      is.read(buffer);
      smallImage = null;
      smallImage = Image.createImage(buffer, 0, buffer.length);
      buffer = null;
      System.gc();
      is.close();
      System.gc();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  // Load background image for game board
  void loadBackground() {
    try {
      backgroundImage = null;
      // Level 2 has its own background; the other levels share bg0.
      if (level == 2) {
        backgroundImage = Image.createImage("/bg1.png");
      } else {
        backgroundImage = Image.createImage("/bg0.png");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  // Unload large images to free memory
  void releaseBig() { 
    bigImages = null;
    System.gc();
  }
  
  // Load large images for gameplay
  void loadBigImages() {
    InputStream is = null;
    byte[] buffer = null;
    int skip = 0;
    // Scroll returns to the top each time room images load.
    scrollY = 0;

    try {
      is = getClass().getResourceAsStream("/big.dat");

      // Earlier levels' images are skipped by summing their lengths: level 1 skips the first
      // eight, 6470 bytes, then reads the next eight.
      for (loopIndex = 0; loopIndex < (level << 3); loopIndex += 1) {
        skip += levelBytes[loopIndex];
      }
      is.skip(skip);
      bigImages = null;
      bigImages = new Image[8];

      for (loopIndex = 0; loopIndex < 8; loopIndex++) {
        buffer = null;
        buffer = new byte[levelBytes[(level << 3) + loopIndex]];
        is.read(buffer);
        bigImages[loopIndex] = Image.createImage(buffer, 0, buffer.length);
        buffer = null;
      }

      System.gc();
      is.close();
      is = null;
    } catch (Exception exception) { }

    levelDone = false;
  }
  
  // Reset the selection wheel and open level selection
  void openLevelWheel() {
    // This puts the wheel in its level-0 layout, the same as case 0 in updateLevelWheel, and opens
    // it with no visits counted.
    pathRows[0] = pathPoints[10];
    pathRows[1] = pathPoints[5];
    pathRows[2] = pathPoints[15];
    pathRows[3] = pathPoints[0];
    pathOrder[0] = 2;
    pathOrder[1] = 3;
    pathOrder[2] = 1;
    pathOrder[3] = 0;
    state = STATE_LEVEL_WHEEL;
    dropPipes(true);
    rotateCount = 0;
    slideCount = 0;
    level = 0;
    visits = 0;
    visitsDone = 0;
    // Six wheel images are loaded once and kept until releaseMenu: four level images, the frame
    // and the overlay.
    if (sltImages == null) {
      sltImages = loadImageSeq("/slt.dat", new int[]{ 582,
                                                      567,
                                                      526,
                                                      641,
                                                      298,
                                                      116});
    }
    setIcons(0, 1);
  }
  
  // Set pipe cell paths for the current level
  void setLevelPaths() {
    // Levels 0 and 1 have one outlet, left of column 7 row 1; levels 2 and 3 add one above column
    // 5 row 8. Any other level keeps the previous outlets.
    switch (level) {
      case 0:
      case 1:
        pipeCells = new int[][] {
          {
            7,
            1
          }
        };
        break;

      case 2:
      case 3:
        pipeCells = new int[][] {
          {
            7,
            1
          }, {
            5,
            8
          }
        };
        break;
    }
  }
  
  // Initialize new level board and state
  void newLevel() {
    // The time limit drops by 4 ticks per completed cycle (progress), 4 per room visit in this
    // level (visitsDone) and 2 per solved board, but never goes below 34. For example, progress 0,
    // visitsDone 3 and progressCount 5 give 200 - 12 - 10 = 178 ticks.
    maxTime = timeLimit - ((progress + visitsDone) << 2) - (progressCount << 1);
    if (maxTime < 34) {
      maxTime = 34;
    }
    timeLeft = maxTime;
    barWidth = 86;
    levelDone = false;
    cursorX = 0;
    cursorY = 9;
    // Fills columns 0 to 9 and rows 0 to 10 outside the cut-out block with random tiles and clears
    // their lit flags.
    for (loopIndex = 0; loopIndex < gridSize - 2; loopIndex++) {
      for (innerIndex = 0; innerIndex < gridSize - 1; innerIndex++) {
        if (!(loopIndex < boardSplitX & innerIndex < boardSplitY)) {
          tileTypes[loopIndex][innerIndex] = randomTile();
          tileLit[loopIndex][innerIndex] = false;

          // Face index for each type, the same switch as after a rotation in updateBoard; for
          // example 10, open west and east, uses face 0, and 5, open north and south, uses face 1.
          switch (tileTypes[loopIndex][innerIndex]) {
            case 5:
              tileImageIndex[loopIndex][innerIndex] = 1;
              break;

            case 14:
              tileImageIndex[loopIndex][innerIndex] = 7;
              break;

            case 7:
              tileImageIndex[loopIndex][innerIndex] = 8;
              break;

            case 9:
              tileImageIndex[loopIndex][innerIndex] = 2;
              break;

            case 15:
              tileImageIndex[loopIndex][innerIndex] = 10;
              break;

            case 11:
              tileImageIndex[loopIndex][innerIndex] = 9;
              break;

            case 12:
              tileImageIndex[loopIndex][innerIndex] = 3;
              break;

            case 6:
              tileImageIndex[loopIndex][innerIndex] = 4;
              break;

            case 10:
              tileImageIndex[loopIndex][innerIndex] = 0;
              break;

            case 13:
              tileImageIndex[loopIndex][innerIndex] = 6;
              break;

            case 3:
              tileImageIndex[loopIndex][innerIndex] = 5;
              break;
          }
        }
      }

    }

    // Resets the low-time and animation counters for the new board.
    wobbleCount = 0;
    frameCounter = 0;
    cursor = 0;
    // The inlet feeds column 0 row 9 from the west, so the board starts lit if that tile opens
    // west (bit 8).
    if (tileTypes[0][9] >> 3 == 1) {
      tileLit[0][9] = true;
      floodPath(0, 9, 8);
    }
  }
  
  // Recursive flood fill to light connected pipes
  void floodPath(int x, int y, int from) {
    // Once every outlet is lit, pending recursive calls return at once.
    if (levelDone) {
      return;
    }
    innerIndex = 0;
    // Counts outlets in order while they are lit, stopping at the first unlit one, and counts only
    // those whose tile opens toward the outlet: west for an outlet beside its cell, north for one
    // above. All must pass; with two outlets, the first lit and open west and the second unlit,
    // the count is 1 and the board is not solved.
    for (loopIndex = 0; loopIndex < pipeCells.length && tileLit[pipeCells[loopIndex][0]][pipeCells[loopIndex][1]]; loopIndex++) {
      if (pipeCells[loopIndex][1] < boardSplitY) {
        if (tileTypes[pipeCells[loopIndex][0]][pipeCells[loopIndex][1]] >> 3 == 1) {
          innerIndex++;
        }
      } else if ((tileTypes[pipeCells[loopIndex][0]][pipeCells[loopIndex][1]] & 4) == 4) {
        innerIndex++;
      }
    }
    if (innerIndex == pipeCells.length) {
      // Solving counts a board toward progressCount and restarts cursor for the solved animation
      // in updateBoard.
      levelDone = true;
      progressCount++;
      cursor = 0;
      return;
    }

    // Callers only pass a from side this tile opens toward, so XOR clears it and leaves the exits.
    // Entering type 14 (north, east, west) from the west gives 6: north and east.
    int conn = from ^ tileTypes[x][y]; // Connection bit

    // Directional flood logic
    // Check north
    if ((conn & 4) == 4 && (y > boardSplitY | x >= boardSplitX & y > 0) && !tileLit[x][y - 1] && (tileTypes[x][y - 1] & 1) == 1) {
      tileLit[x][y - 1] = true;
      floodPath(x, y - 1, 1);
    }
    // Check south
    if ((conn & 1) == 1 && y < 11 && !tileLit[x][y + 1] && (tileTypes[x][y + 1] & 4) == 4) {
      tileLit[x][y + 1] = true;
      floodPath(x, y + 1, 4);
    }
    // Check west
    if ((conn & 8) == 8 && (x > boardSplitX | y >= boardSplitY & x > 0) && !tileLit[x - 1][y] && (tileTypes[x - 1][y] & 2) == 2) {
      tileLit[x - 1][y] = true;
      floodPath(x - 1, y, 2);
    }
    // Check east
    if ((conn & 2) == 2 && x < 9 && !tileLit[x + 1][y] && (tileTypes[x + 1][y] & 8) == 8) {
      tileLit[x + 1][y] = true;
      floodPath(x + 1, y, 8);
    }
  }
  
  // Update the room scene shown after a stage is cleared
  void updateRoom() {
    // Leaving the room scene: visitsDone takes up the visit just counted before newLevel, so the
    // next time limit already includes it. Room images are released before the small image loads
    // to keep peak memory low.
    if (stage == 2) {
      clearKeys();
      visitsDone = visits;
      state = nextState;
      setIcons(0, 2);
      releaseBig();
      loadSmallImage();
      newLevel();
      stage++;
      animPhase = 1;
      cursor = 0;
      return;
    }
    switch (animPhase) {
      // Phase 1 moves the image up 3 pixels a tick until cursor passes 20, seven ticks from 0, or
      // fire skips ahead.
      case 1:
        if ((cursor += 3) > 20 | keyFire) {
          clearKeys();
          animPhase = 2;
          cursor = 0;
        }
        break;

      case 2:
        // Phase 2 flips cursor between 0 and 1 so the image bobs while waiting for fire.
        if (++cursor == 2) {
          cursor = 0;
        }
        if (keyFire) {
          clearKeys();
          animPhase = 3;
        }
        break;

      case 3:
        // Phase 3 moves the image back down and then starts the transition to the board.
        if ((cursor += 3) > 20 | keyFire) {
          clearKeys();
          nextState = STATE_BOARD;
          startTransition();
        }
        break;
    }
    // The right soft key pauses the room as it does the board.
    if (softRight) {
      clearKeys();
      hideNotify();
      return;
    }
    // The left soft key skips the rest of the room scene.
    if (softLeft) {
      clearKeys();
      nextState = STATE_BOARD;
      startTransition();
      return;
    }
    // keyMask lets a held direction keep scrolling 5 pixels per tick; up stops at -10 and down at
    // 80.
    if (keyUp | (keyMask & BIT_4) != 0) {
      clearKeys();
      if ((scrollY -= 5) < -10) {
        scrollY = -10;
      }
    }
    if (keyDown | (keyMask & BIT_256) != 0) {
      clearKeys();
      if ((scrollY += 5) > 80) {
        scrollY = 80;
      }
    }
  }
  
  // Draw the room scene
  void drawRoom() {
    frameGraphics.setColor(0x282828);
    frameGraphics.fillRect(originX, originY, width, height);
    frameGraphics.drawImage(backgroundImage, 2, -2, anchorTopLeft);
    frameGraphics.setColor(0xFFFFFF);
    frameGraphics.fillRect(75, 5, 4, 30);
    frameGraphics.setColor(0xFF0000);
    // Thermometer: a 30-pixel white tube from y 5 to 35 with progressCount pixels of red from the
    // bottom, so 28 boards nearly fill it.
    frameGraphics.fillRect(75, (35 - progressCount), 4, progressCount);
    frameGraphics.drawImage(baseImages[4], 76, 5, anchorTopCenter);

    // The animated image's y follows animPhase: 84 - cursor going up, 68 - cursor while bobbing,
    // 64 + cursor going down.
    switch (animPhase) {
      case 1:
        frameGraphics.drawImage(baseImages[6], 18, 84 - cursor, anchorTopCenter);
        break;

      case 2:
        frameGraphics.drawImage(baseImages[6], 18, 68 - cursor, anchorTopCenter);
        break;

      case 3:
        frameGraphics.drawImage(baseImages[6], 18, 64 + cursor, anchorTopCenter);
        break;
    }

    frameGraphics.setColor(0x282828);
    // The strip under the board is cleared before the frame pieces and grid are drawn over it.
    frameGraphics.fillRect(0, 91, 100, 40);
    frameGraphics.drawImage(baseImages[0], width >> 1, 0, anchorTopCenter);
    frameGraphics.drawImage(baseImages[13], width >> 1, height, anchorBottomCenter);
    frameGraphics.drawImage(baseImages[14], 0, 0, anchorTopLeft);
    frameGraphics.drawImage(baseImages[15], width, 0, anchorTopRight);
    drawGrid();
    drawTimerBar();

    // Frames 1 to 6-visitsDone are drawn as they stand, and frame 7-visitsDone is the current one.
    // With visitsDone 0, frames 1-7 all show; with visitsDone 6, only frame 1 shows.
    for (loopIndex = 1; loopIndex < 7 - visitsDone; loopIndex++) {
      frameGraphics.drawImage(bigImages[loopIndex], frameCoords[level][loopIndex][0], frameCoords[level][loopIndex][1] - scrollY, anchorTopLeft);
    }

    // On arrival visits is already one ahead. During phase 1 the current frame shows until
    // cursor 12, then only on ticks 12 and 18, together with frame 0.
    if (visits != visitsDone) {
      if (animPhase == 1) {
        if (cursor < 12) {
          frameGraphics.drawImage(bigImages[7 - visitsDone], frameCoords[level][7 - visitsDone][0], frameCoords[level][7 - visitsDone][1] - scrollY, anchorTopLeft);
        } else if (cursor == 12 | cursor == 18) {
          frameGraphics.drawImage(bigImages[0], frameCoords[level][0][0], frameCoords[level][0][1] - scrollY, anchorTopLeft);
          frameGraphics.drawImage(bigImages[7 - visitsDone], frameCoords[level][7 - visitsDone][0], frameCoords[level][7 - visitsDone][1] - scrollY, anchorTopLeft);
        }
      }
    } else {
      frameGraphics.drawImage(bigImages[7 - visitsDone], frameCoords[level][7 - visitsDone][0], frameCoords[level][7 - visitsDone][1] - scrollY, anchorTopLeft);
    }
  }
  
  // Draw board screen
  void drawBoard() {
    frameGraphics.setColor(0x282828);
    frameGraphics.fillRect(originX, originY, width, height);
    frameGraphics.drawImage(backgroundImage, 2, -2, anchorTopLeft);
    // Level 2 places the small image elsewhere and without baseImages[5].
    if (level == 2) {
      frameGraphics.drawImage(smallImage, 56, 73, anchorBottomCenter);
    } else {
      frameGraphics.drawImage(baseImages[5], 20, 64, anchorCenter);
      frameGraphics.drawImage(smallImage, 20, 65, anchorBottomCenter);
    }
    // On the solved board that brings progressCount to 28 the thermometer is replaced: ticks 0 and
    // 1 draw wdImages[0] and [1] shifting left and down, and from tick 2 wdImages[3] with eight
    // copies of wdImages[2].
    if (levelDone & progressCount == 28) {
      if (cursor >= 2) {
        frameGraphics.drawImage(wdImages[3], 66, 8, anchorTopCenter);
        for (loopIndex = 0; loopIndex < 8; loopIndex++) {
          frameGraphics.drawImage(wdImages[2], bubblePos[loopIndex][0], bubblePos[loopIndex][1], anchorCenter);
        }
      } else {
        frameGraphics.drawImage(wdImages[cursor], 76 - (cursor << 1), 5 + cursor, anchorTopCenter);
      }
    } else {
      frameGraphics.setColor(0xFFFFFF);
      frameGraphics.fillRect(75, 5, 4, 30);
      frameGraphics.setColor(0xFF0000);
      frameGraphics.fillRect(75, (35 - progressCount), 4, progressCount);
      frameGraphics.drawImage(baseImages[4], 76, 5, anchorTopCenter);
    }
    // Under 30 ticks a white bar grows from the left; shift binds looser than minus, so the width
    // is (43 - timeLeft) << 1, 28 at 29 ticks left and 86 at 0.
    if (!levelDone & timeLeft < 30) {
      frameGraphics.drawImage(baseImages[3], 43 - timeLeft << 1, 3, anchorTopCenter);
      frameGraphics.setColor(0xFFFFFF);
      frameGraphics.fillRect(0, 3, 43 - timeLeft << 1, 86);
    }
    // wobbleCount 1 to 7 raises baseImages[7] 3 pixels a tick, from y 79 to 61; after that it
    // stays at 62 while baseImages[8] jitters one pixel by parity, and at 0 baseImages[6] stands
    // at 86.
    if (wobbleCount > 0 & wobbleCount < 8) {
      frameGraphics.drawImage(baseImages[7], 18, 82 - wobbleCount * 3, anchorTopCenter);
    } else {
      if (wobbleCount > 7) {
        frameGraphics.drawImage(baseImages[7], 18, 62, anchorTopCenter);
        frameGraphics.drawImage(baseImages[8], 26, 76 + wobbleCount % 2, anchorCenter);
      } else {
        frameGraphics.drawImage(baseImages[6], 18, 86, anchorTopCenter);
      }
    }
    frameGraphics.setColor(0x282828);
    frameGraphics.fillRect(0, 91, 100, 40);
    frameGraphics.drawImage(baseImages[0], width >> 1, 0, anchorTopCenter);
    frameGraphics.drawImage(baseImages[13], width >> 1, height, anchorBottomCenter);
    frameGraphics.drawImage(baseImages[14], 0, 0, anchorTopLeft);
    frameGraphics.drawImage(baseImages[15], width, 0, anchorTopRight);
    drawGrid();
    drawTimerBar();
    // The cursor uses the same cell centre as drawGrid, column * 11 + 17 and row * 11 + 9, and is
    // hidden once the board is solved.
    if (!levelDone) {
      frameGraphics.drawImage(baseImages[2], (cursorX * 11) + 17, (cursorY * 11) + 9, anchorCenter);
    }
  }
  
  // Draw timer bar during gameplay
  void drawTimerBar() {
    frameGraphics.setColor(0xAAAAAA);
    frameGraphics.fillRect(3, 3, 86, 2);
    frameGraphics.setColor(0xFFFF00);
    // Below 30 ticks the bar alternates red and yellow with wobbleCount parity.
    if (timeLeft < 30 & wobbleCount % 2 == 1) {
      frameGraphics.setColor(0xFF0000);
    }
    frameGraphics.fillRect(3, 2, barWidth, 3);
  }
  
  // Draw game grid and pipes
  void drawGrid() {
    for (loopIndex = 0; loopIndex < gridSize - 2; loopIndex++) {
      for (innerIndex = 0; innerIndex < gridSize - 1; innerIndex++) {
        if (!(loopIndex < boardSplitX & innerIndex < boardSplitY)) {
          frameGraphics.drawImage(baseImages[1], (loopIndex * 11) + 17, (innerIndex * 11) + 9, anchorCenter);
          // Unsolved boards use normal faces. Once solved, lit tiles show pipe2Images except where
          // cursor % 3 is 1, so over the solved ticks they flash back on ticks 1, 4, 7 and 10.
          if (!levelDone | levelDone & (!tileLit[loopIndex][innerIndex] | tileLit[loopIndex][innerIndex] & cursor % 3 == 1)) {
            frameGraphics.drawImage(pipeImages[tileImageIndex[loopIndex][innerIndex]], (loopIndex * 11) + 17, (innerIndex * 11) + 9, anchorCenter);
          } else {
            frameGraphics.drawImage(pipe2Images[tileImageIndex[loopIndex][innerIndex]], (loopIndex * 11) + 17, (innerIndex * 11) + 9, anchorCenter);
          }
        }
      }
    }
    // The inlet is drawn just left of column 0 row 9, whose centre is x 17, y 108.
    frameGraphics.drawImage(pipeImages[11], 12, 108, anchorRightCenter);
    for (loopIndex = 0; loopIndex < pipeCells.length; loopIndex++) {
      // An outlet with row below 8 is drawn right-anchored 5 pixels left of its cell centre; once
      // solved, puffs from baseImages 9 and 10 swap with cursor parity around it.
      if (pipeCells[loopIndex][1] < boardSplitY) {
        frameGraphics.drawImage(pipeImages[12], (pipeCells[loopIndex][0] * 11) + 12, (pipeCells[loopIndex][1] * 11) + 9, anchorRightCenter);
        if (levelDone) {
          frameGraphics.drawImage(baseImages[9 + (cursor % 2)], (pipeCells[loopIndex][0] * 11) + -34, (pipeCells[loopIndex][1] * 11) + 10, anchorRightCenter);
          frameGraphics.drawImage(baseImages[9 + ((cursor + 1) % 2)], (pipeCells[loopIndex][0] * 11) + -11, pipeCells[loopIndex][1] * 11, anchorRightCenter);
          frameGraphics.drawImage(baseImages[9 + ((cursor + 2) % 2)], (pipeCells[loopIndex][0] * 11) + -11, (pipeCells[loopIndex][1] * 11) + 20, anchorRightCenter);
          frameGraphics.drawImage(baseImages[9 + ((cursor + 3) % 2)], (pipeCells[loopIndex][0] * 11) + -20, (pipeCells[loopIndex][1] * 11) + 10, anchorRightCenter);
          frameGraphics.drawImage(baseImages[9 + ((cursor + 4) % 2)], (pipeCells[loopIndex][0] * 11) + -34, (pipeCells[loopIndex][1] * 11) + 10, anchorRightCenter);
        }
      } else {
        // An outlet lower down is drawn bottom-anchored 5 pixels above its cell centre, with puffs
        // from baseImages 11 and 12.
        frameGraphics.drawImage(pipeImages[13], (pipeCells[loopIndex][0] * 11) + 17, (pipeCells[loopIndex][1] * 11) + 4, anchorBottomCenter);
        if (levelDone) {
          frameGraphics.drawImage(baseImages[11 + (cursor % 2)], (pipeCells[loopIndex][0] * 11) + 17, (pipeCells[loopIndex][1] * 11) - 6, anchorBottomCenter);
          frameGraphics.drawImage(baseImages[11 + ((cursor + 1) % 2)], (pipeCells[loopIndex][0] * 11) + 20, pipeCells[loopIndex][1] * 11, anchorBottomCenter);
          frameGraphics.drawImage(baseImages[11 + ((cursor + 2) % 2)], (pipeCells[loopIndex][0] * 11) + 17, (pipeCells[loopIndex][1] * 11) - 14, anchorBottomCenter);
          frameGraphics.drawImage(baseImages[11 + ((cursor + 3) % 2)], (pipeCells[loopIndex][0] * 11) + 10, pipeCells[loopIndex][1] * 11, anchorBottomCenter);
          frameGraphics.drawImage(baseImages[11 + ((cursor + 4) % 2)], (pipeCells[loopIndex][0] * 11) + 20, (pipeCells[loopIndex][1] * 11) - 16, anchorBottomCenter);
        }
      }
    }
  }
  
  // Animate falling drops on the background
  void dropPipes(boolean init) {
    // Init scatters each streak at y 0 to 199, so some start parked below the screen, picks a
    // counter of 0 to 39 and switches to fast frames.
    if (init) {
      for (innerIndex = 0; innerIndex < 10; innerIndex++) {
        dropPos[innerIndex][1] = ((random.nextInt() >>> 1) % 200);
      }
      dropCounter = ((random.nextInt() >>> 1) % 40);
      fastSleep = true;
      slowSleep = false;
    } else {
      for (innerIndex = 0; innerIndex < 10; innerIndex++) {
        // A drop past the bottom is parked at height + 5. Each parked drop counts dropCounter
        // down, and the one that takes it to zero or below restarts at the top with a new random
        // count.
        if (dropPos[innerIndex][1]++ > height + 5) {
          if (--dropCounter <= 0) {
            dropCounter = ((random.nextInt() >>> 1) % 40);
            dropPos[innerIndex][1] = 0;
          } else {
            dropPos[innerIndex][1] = height + 5;
          }
        }
      }
    }
  }
  
  // Draw decorative background
  void drawBackground() {
    // Background image first, then a full-height blue line at each streak x, then a three-pixel
    // light dot at its y.
    frameGraphics.drawImage(titleImages[0], (width >> 1), (height >> 1), anchorCenter);
    for (loopIndex = 0; loopIndex < 10; loopIndex++) {
      frameGraphics.setColor(0xFF);
      frameGraphics.drawLine(dropPos[loopIndex][0], 0, dropPos[loopIndex][0], height);
    }

    for (loopIndex = 0; loopIndex < 10; loopIndex++) {
      frameGraphics.setColor(0xDDDDDD);
      frameGraphics.drawLine(dropPos[loopIndex][0], dropPos[loopIndex][1], dropPos[loopIndex][0], dropPos[loopIndex][1] + 1);
      frameGraphics.setColor(0xCCCCCC);
      frameGraphics.drawLine(dropPos[loopIndex][0], dropPos[loopIndex][1] + 1, dropPos[loopIndex][0], dropPos[loopIndex][1] + 2);
      frameGraphics.drawLine(dropPos[loopIndex][0], dropPos[loopIndex][1] - 1, dropPos[loopIndex][0], dropPos[loopIndex][1]);
    }
  }
  
  // Draw the retry/exit menu shown after time runs out
  void drawRetryMenu() {
    drawBackground();
    frameGraphics.drawImage(titleImages[2], width >> 1, 0, anchorTopCenter);
    frameGraphics.drawImage(titleImages[1], width >> 1, height - 2, anchorBottomCenter);
    // Two rows from y 60, with the same highlight and arrow style as the title menu.
    for (loopIndex = 0; loopIndex < 2; loopIndex += 1) {
      if (loopIndex == cursor) {
        frameGraphics.setColor(0xFFFFAA);
        frameGraphics.fillRect((width >> 1) - 30, 60 + (loopIndex * (fontHeight + 5)), 60, fontHeight + 3);
        frameGraphics.setColor(0);
        frameGraphics.drawString(menuItems[loopIndex], width >> 1, 61 + (loopIndex * (fontHeight + 5)), anchorTopCenter);
      } else {
        frameGraphics.setColor(0x888888);
        frameGraphics.fillRect((width >> 1) - 30, 60 + (loopIndex * (fontHeight + 5)), 60, fontHeight + 3);
        frameGraphics.setColor(0xFFFFFF);
        frameGraphics.drawString(menuItems[loopIndex], width >> 1, 61 + (loopIndex * (fontHeight + 5)), anchorTopCenter);
      }
    }

    if (frameCounter > 3) {
      frameGraphics.drawImage(menuIcons[2], (width >> 1) + 20, 70 + (cursor * (fontHeight + 5)), anchorCenter);
    } else {
      frameGraphics.drawImage(menuIcons[2], (width >> 1) + 21, 71 + (cursor * (fontHeight + 5)), anchorCenter);
    }
  }
  
  // Update the retry/exit menu shown after time runs out
  void updateRetryMenu() {
    dropPipes(false);
    if (stage == 2) {
      // Retry keeps the level and outlets of the timed-out board, so only images reload before
      // newLevel builds a fresh board.
      switch (cursor) {
        case 0:
          releaseMenu();
          loadBackground();
          loadPipeImages();
          loadSmallImage();
          newLevel();
          state = STATE_BOARD;
          fastSleep = false;
          slowSleep = true;
          setIcons(0, 1);
          break;

        // Going back to the title only swaps the item list; titleImages and menuIcons stay loaded
        // from the retry menu.
        case 1:
          menuItems = new String[] {
                                     "\u65B0\u6E38\u620F",
                                     "\u8F7D  \u5165",
                                     "\u5E2E  \u52A9",
                                     "\u9000  \u51FA"
          };
          cursor = 0;
          state = STATE_TITLE_MENU;
          break;
      }
      stage++;
      return;
    }
    if (keyFire || softRight) {
      clearKeys();
      startTransition();
      // Retry loads board images, so it asks for the loading box.
      if (cursor == 0) {
        showLoading = true;
      }
    }
    if (keyUp) {
      clearKeys();
      if (--cursor < 0) {
        cursor = 1;
      }
    }
    if (keyDown) {
      clearKeys();
      if (++cursor > 1) {
        cursor = 0;
      }
    }
    if (++frameCounter == 9) {
      frameCounter = 0;
    }
  }
  
  // Draw the in-game menu
  void drawGameMenu() {
    drawBackground();
    frameGraphics.drawImage(titleImages[2], width >> 1, 0, anchorTopCenter);
    // Sub-screen 2 draws the option list with the message box over it.
    switch (menuSel) {
      case 0:
        drawOptionList();
        break;
      case 1:
        drawHelpText();
        break;
      case 2:
        drawOptionList();
        frameGraphics.setColor(0xFFFFFF);
        frameGraphics.fillRoundRect((width >> 1) - 46, (height >> 1) - (fontHeight >> 1) - 2, 92, fontHeight + 4, 8, 8);
        frameGraphics.setColor(0);
        frameGraphics.fillRoundRect((width >> 1) - 44, (height >> 1) - (fontHeight >> 1) - 1, 88, fontHeight + 2, 7, 7);
        drawOutlinedText(message, 0xFFFF00, 0xAAAAAA, width >> 1, (height >> 1) - (fontHeight >> 1), anchorTopCenter);
        break;
    }
    frameGraphics.drawImage(titleImages[1], width >> 1, height - 2, anchorBottomCenter);
  }
  
  // Draw option list for the in-game menu
  void drawOptionList() {
    // Five rows from y 27, with the same highlight scheme as the title menu.
    for (loopIndex = 0; loopIndex < 5; loopIndex += 1) {
      if (loopIndex == cursor) {
        frameGraphics.setColor(0xFFFFAA);
        frameGraphics.fillRect((width >> 1) - 30, 27 + (loopIndex * (fontHeight + 5)), 60, fontHeight + 3);
        frameGraphics.setColor(0);
        frameGraphics.drawString(menuItems[loopIndex], width >> 1, 28 + (loopIndex * (fontHeight + 5)), anchorTopCenter);
      } else {
        frameGraphics.setColor(0x888888);
        frameGraphics.fillRect((width >> 1) - 30, 27 + (loopIndex * (fontHeight + 5)), 60, fontHeight + 3);
        frameGraphics.setColor(0xFFFFFF);
        frameGraphics.drawString(menuItems[loopIndex], width >> 1, 28 + (loopIndex * (fontHeight + 5)), anchorTopCenter);
      }
    }

    if (frameCounter > 3) {
      frameGraphics.drawImage(menuIcons[2], (width >> 1) + 20, 37 + (cursor * (fontHeight + 5)), anchorCenter);
    } else {
      frameGraphics.drawImage(menuIcons[2], (width >> 1) + 21, 38 + (cursor * (fontHeight + 5)), anchorCenter);
    }
  }
  
  // Update the in-game menu
  void updateGameMenu() {
    dropPipes(false);
    // At stage 2 a changed menuNextSel only swaps the sub-screen and sets its soft key icons;
    // otherwise the game leaves for nextState.
    if (stage == 2) {
      cursor = 0;
      if (menuSel != menuNextSel) {
        menuSel = menuNextSel;
        switch (menuSel) {
          case 0:
            setIcons(0, 1);
            break;

          case 1:
            setIcons(9, 1);
            break;

          case 2:
            setIcons(0, 9);
            break;
        }
      } else {
        switch (nextState) {
          case STATE_BOARD:
            releaseMenu();
            // Back to the board reloads what releaseImages dropped. The board is rebuilt only when
            // retry set slideIndex to 1; resuming keeps it as it was.
            loadBackground();
            loadPipeImages();
            loadSmallImage();
            if (slideIndex == 1) {
              newLevel();
            }
            setIcons(0, 2);
            fastSleep = false;
            slowSleep = true;
            break;

          case STATE_TITLE_MENU:
            // Going to the title sets the item list directly, because loadMenuItems is not called
            // on this path.
            menuItems = new String[] {
                                       "\u65B0\u6E38\u620F",
                                       "\u8F7D  \u5165",
                                       "\u5E2E  \u52A9",
                                       "\u9000  \u51FA"
            };
            setIcons(0, 9);
            cursor = 0;
            break;

          case STATE_ROOM:
            // After a load the saved level is already set, so outlets and images for it load here
            // and the room opens first.
            slowSleep = true;
            fastSleep = false;
            releaseMenu();
            setLevelPaths();
            loadBackground();
            loadPipeImages();
            loadBigImages();
            setIcons(0, 2);
            break;
        }
        state = nextState;
      }
      stage++;
      return;
    }
    switch (menuSel) {
      case 0:
        // The left soft key resumes the board.
        if (softLeft) {
          clearKeys();
          nextState = STATE_BOARD;
          startTransition();
          showLoading = true;
        }
        if (softRight | keyFire) {
          clearKeys();
          switch (cursor) {
            case 0:
              slideIndex = 1;
              nextState = STATE_BOARD;
              startTransition();
              showLoading = true;
              break;

            // Load runs immediately and overwrites level and the counts; on success the screen
            // switches at stage 2, on failure the message box opens without a transition.
            case 1:
              if (loadGame()) {
                nextState = STATE_ROOM;
                startTransition();
                showLoading = true;
              } else {
                message = "\u672A\u627E\u5230\u6570\u636E";
                menuSel = 2;
                setIcons(0, 9);
              }
              break;

            // Save writes at once, then the message box opens with the result and no transition.
            case 2:
              if (!saveGame()) {
                message = "\u65E0\u6CD5\u4FDD\u5B58";
              } else {
                message = "\u4FDD\u5B58\u5B8C\u6210";
              }
              menuSel = 2;
              setIcons(0, 9);
              break;

            case 3:
              // Help opens as a sub-screen through a transition, with fresh streaks.
              menuNextSel = 1;
              dropPipes(true);
              startTransition();
              break;

            case 4:
              nextState = STATE_TITLE_MENU;
              startTransition();
              break;
          }
        }
        if (keyUp) {
          clearKeys();
          if (cursor-- == 0) {
            cursor = 4;
          }
        }
        if (keyDown) {
          clearKeys();
          if (cursor++ == 4) {
            cursor = 0;
          }
        }
        break;

      case 1:
        if (softLeft) {
          clearKeys();
          menuNextSel = 0;
          startTransition();
        }
        // Help pages wrap over 0 to 6 as on the title help screen.
        if (keyUp) {
          clearKeys();
          if (cursor-- == 0) {
            cursor = 6;
          }
        }
        if (keyDown) {
          clearKeys();
          if (cursor++ == 6) {
            cursor = 0;
          }
        }
        break;

      case 2:
        // Fire or the right soft key closes the message box back to the list.
        if (softRight | keyFire) {
          clearKeys();
          menuSel = 0;
          setIcons(0, 1);
        }
        break;
    }
    if (++frameCounter == 9) {
      frameCounter = 0;
    }
  }
  
  // Update gameplay board state (main logic)
  void updateBoard() {
    // Transition handling when stage == 2
    if (stage == 2) {
      // The key 9 restart returns to this same state, so a fresh board is built while the screen
      // is covered.
      if (nextState == STATE_BOARD) {
        newLevel();
      }
      // Count the room visit; every seventh visit moves on to the next level
      if (nextState == STATE_ROOM) {
        // visits counts room visits in this level. The seventh visit moves to the next level,
        // and after level 3 play goes back to 0 with progress raised. Four boards per visit times
        // seven visits gives the 28 checked in drawBoard. Outlets and background follow the level,
        // so they reload before the room images.
        if (++visits == 7) {
          if (level++ == 3) {
            level = 0;
            progress++;
          }
          if (level > maxLevel) {
            maxLevel = level;
          }
          progressCount = 0;
          visits = visitsDone = 0;
          setLevelPaths();
          loadBackground();
        }
        frameCounter = 0;
        releaseSmall();
        loadBigImages();
        setIcons(0, 1);
      }
      // Board images are released first to make room for menu images; slideIndex 0 means resume
      // unless retry is then chosen.
      if (nextState == STATE_GAME_MENU) {
        releaseImages();
        slideIndex = 0;
        loadMenuItems();
        setIcons(0, 1);
      }
      // Timed out: the streaks reset and the two-item menu loads.
      if (nextState == STATE_RETRY_MENU) {
        releaseImages();
        dropPipes(true);
        loadMenuItems();
        setIcons(0, 9);
      }
      state = nextState;
      stage++;
      return;
    }

    // Level completion logic
    if (levelDone) {
      // Solved: input is ignored and cursor counts the 11-tick animation; at 11, every fourth
      // solved board goes to the room and the others get a new board at once. For example
      // progressCount 4 goes to the room and 5 does not.
      clearKeys();
      if (cursor < 11) {
        cursor++;
      } else if (cursor == 11) {
        if (progressCount % 4 == 0) {
          nextState = STATE_ROOM;
          startTransition();
          setIcons(0, 2);
        } else {
          newLevel();
        }
      }
      return;
    }

    // Key input handling
    if (softRight) {
      clearKeys();
      hideNotify();
      return;
    }
    // Key 9 rebuilds the board through a transition; keyBits is used, so it acts once per press.
    if ((keyBits & BIT_512) != 0) {
      clearKeys();
      nextState = STATE_BOARD;
      startTransition();
      showLoading = true;
      return;
    }
    // The left soft key opens the game menu.
    if (softLeft) {
      clearKeys();
      dropPipes(true);
      slideIndex = 0;
      nextState = STATE_GAME_MENU;
      startTransition();
      showLoading = true;
      return;
    }
    // Moves skip the cut-out and wrap: in columns below 7, up from row 8 goes to row 10, and
    // elsewhere row 0 goes to 10. For example column 3 row 8 moves up to row 10.
    if (keyUp) {
      clearKeys();
      if (cursorX < boardSplitX) {
        if (cursorY == boardSplitY) {
          cursorY = 10;
        } else {
          cursorY--;
        }
      } else if (cursorY == 0) {
        cursorY = 10;
      } else {
        cursorY--;
      }
      return;
    }
    // Down mirrors up: row 10 goes to row 8 in the left columns and to row 0 elsewhere.
    if (keyDown) {
      clearKeys();
      if (cursorX < boardSplitX) {
        if (cursorY == 10) {
          cursorY = boardSplitY;
        } else {
          cursorY++;
        }
      } else if (cursorY == 10) {
        cursorY = 0;
      } else {
        cursorY++;
      }
      return;
    }
    // In rows 0 to 7 left wraps from column 7 to 9; in lower rows it wraps from 0 to 9.
    if (keyLeft) {
      clearKeys();
      if (cursorY < boardSplitY) {
        if (cursorX == boardSplitX) {
          cursorX = 9;
        } else {
          cursorX--;
        }
      } else if (cursorX == 0) {
        cursorX = 9;
      } else {
        cursorX--;
      }
      return;
    }
    // Right mirrors left: column 9 goes to 7 in rows 0 to 7 and to 0 in lower rows.
    if (keyRight) {
      clearKeys();
      if (cursorY < boardSplitY) {
        if (cursorX == 9) {
          cursorX = boardSplitX;
        } else {
          cursorX++;
        }
      } else if (cursorX == 9) {
        cursorX = 0;
      } else {
        cursorX++;
      }
      return;
    }
    if (keyFire) {
      clearKeys();
      // Type 15 opens all four sides and rotating leaves it 15, so the press is skipped.
      if (tileTypes[cursorX][cursorY] == 15) {
        return;
      }
      // Rotate tile type
      tileTypes[cursorX][cursorY] = (byte) (((tileTypes[cursorX][cursorY] & 1) << 3) | (tileTypes[cursorX][cursorY] >> 1));
      switch (tileTypes[cursorX][cursorY]) {
        case 5:
          tileImageIndex[cursorX][cursorY] = 1;
          break;
        case 14:
          tileImageIndex[cursorX][cursorY] = 7;
          break;
        case 7:
          tileImageIndex[cursorX][cursorY] = 8;
          break;
        case 9:
          tileImageIndex[cursorX][cursorY] = 2;
          break;
        case 15:
          tileImageIndex[cursorX][cursorY] = 10;
          break;
        case 11:
          tileImageIndex[cursorX][cursorY] = 9;
          break;
        case 12:
          tileImageIndex[cursorX][cursorY] = 3;
          break;
        case 6:
          tileImageIndex[cursorX][cursorY] = 4;
          break;
        case 10:
          tileImageIndex[cursorX][cursorY] = 0;
          break;
        case 13:
          tileImageIndex[cursorX][cursorY] = 6;
          break;
        case 3:
          tileImageIndex[cursorX][cursorY] = 5;
          break;
      }
      // Update lit cells after rotation
      if (tileLit[cursorX][cursorY]) {
        for (loopIndex = 0; loopIndex < gridSize - 2; loopIndex++) {
          for (innerIndex = 0; innerIndex < gridSize - 1; innerIndex++) {
            tileLit[loopIndex][innerIndex] = false;
          }
        }
        if (tileTypes[0][9] >> 3 == 1) {
          tileLit[0][9] = true;
          floodPath(0, 9, 8);
        }
      } else {
        // An unlit tile may now join the path: the inlet cell connects to the inlet, and others to
        // a lit neighbour that opens back toward them, with the same bounds as floodPath. The
        // first match floods onward with that side as from; its return skips this tick's timer
        // step.
        if (cursorX == 0 && cursorY == 9 && tileTypes[cursorX][cursorY] >> 3 == 1) {
          tileLit[0][9] = true;
          floodPath(0, 9, 8);
          return;
        }
        if ((tileTypes[cursorX][cursorY] & 8) == 8 && (cursorX > boardSplitX | cursorY >= boardSplitY & cursorX > 0) && tileLit[cursorX - 1][cursorY] && (tileTypes[cursorX - 1][cursorY] & 2) == 2) {
          tileLit[cursorX][cursorY] = true;
          floodPath(cursorX, cursorY, 8);
          return;
        }
        if ((tileTypes[cursorX][cursorY] & 2) == 2 && cursorX < 9 && tileLit[cursorX + 1][cursorY] && (tileTypes[cursorX + 1][cursorY] & 8) == 8) {
          tileLit[cursorX][cursorY] = true;
          floodPath(cursorX, cursorY, 2);
          return;
        }
        if ((tileTypes[cursorX][cursorY] & 4) == 4 && (cursorY > boardSplitY | cursorX >= boardSplitX & cursorY > 0) && tileLit[cursorX][cursorY - 1] && (tileTypes[cursorX][cursorY - 1] & 1) == 1) {
          tileLit[cursorX][cursorY] = true;
          floodPath(cursorX, cursorY, 4);
          return;
        }
        if ((tileTypes[cursorX][cursorY] & 1) == 1 && cursorY < 11 && tileLit[cursorX][cursorY + 1] && (tileTypes[cursorX][cursorY + 1] & 4) == 4) {
          tileLit[cursorX][cursorY] = true;
          floodPath(cursorX, cursorY, 1);
          return;
        }
      }
    }
    // Time out logic
    if (timeLeft == 0) {
      nextState = STATE_RETRY_MENU;
      fastSleep = true;
      slowSleep = false;
      startTransition();
      return;
    }
    if (timeLeft < 30) {
      wobbleCount++;
    }
    timeLeft--;
    // Bar length scales with time left; 89 ticks of 178 gives 86 * 89 / 178 = 43 pixels.
    barWidth = (86 * timeLeft) / maxTime;
  }

  // Initialize transition effect
  void startTransition() {
    // Starts covering with stage 1 and a random effect 0 to 4 with its start geometry; the
    // matching uncover effect continues from the values covering leaves in these fields.
    stage = 1;
    transitionType = ((random.nextInt() >>> 1) % 5);
    switch (transitionType) {
      case 0:
        transX = 0;
        transY = height;
        transW = width;
        transH = 0;
        break;
      case 1:
        transX = width;
        transY = 0;
        transW = 0;
        transH = height;
        break;
      case 2:
        transSize = 0;
        break;
      case 3:
        transSize = 0;
        // Type 3 uses columns 11 pixels wide.
        transW = cellSize / 2;
        break;
      case 4:
        transX = width >> 1;
        transY = 0;
        transW = 0;
        transH = height;
        break;
    }
  }

  // Draw transition effect frame by frame
  void drawTransition() {
    frameGraphics.setColor(0);
    // Input is cleared every transition frame, so keys pressed during it are dropped.
    clearKeys();
    switch (transitionType) {
      case 0:
        // Bars from the top and bottom grow 11 pixels a frame; on a 128-pixel screen the seventh
        // frame draws 66 each and ends the cover.
        frameGraphics.fillRect(transX, 0, transW, transH);
        frameGraphics.fillRect(transX, transY, transW, transH);
        transY -= cellSize / 2;
        transH += cellSize / 2;
        if (transH - cellSize / 2 > height >> 1) {
          stage++;
          transitionType += 5;
        }
        break;
      case 1:
        frameGraphics.fillRect(0, transY, transW, transH);
        frameGraphics.fillRect(transX, transY, transW, transH);
        transX -= cellSize / 2;
        transW += cellSize / 2;

        if (transW - cellSize / 2 > width >> 1) {
          stage++;
          transitionType += 5;
        }
        break;
      case 2:
        // A 12 by 12 grid of squares 22 apart grows 6 pixels a frame until squares drawn 24 wide
        // close the gaps.
        for (loopIndex = 0; loopIndex < gridSize; loopIndex++) {
          for (innerIndex = 0; innerIndex < gridSize; innerIndex++) {
            frameGraphics.fillRect(cellSizeAlt * loopIndex, cellSizeAlt * innerIndex, transSize, transSize);
          }
        }
        transSize += 6;
        if (transSize - 6 > cellSize) {
          stage++;
          transitionType += 5;
        }
        break;
      case 3:
        for (loopIndex = 0; loopIndex < gridSize; loopIndex++) {
          // Columns are 11 wide; the one at x 0 divides transSize by 1 and fills first, the one at
          // x 121 divides by 12 and fills last.
          frameGraphics.fillRect((transW * (gridSize - loopIndex)) - transW,
              originY, transW, transSize / (gridSize - loopIndex));
        }
        transSize += (height >> 1) + 6;
        if (transSize > transW * gridSize * gridSize) {
          stage++;
          transitionType += 5;
        }
        break;
      case 4:
        // A band from the centre widens 22 pixels a frame until it passes both edges.
        frameGraphics.fillRect(transX, transY, transW, transH);
        transX -= cellSize / 2;
        transW += cellSize;
        if (transX + cellSize / 2 < 0) {
          stage++;
          transitionType += 5;
        }
        break;
      case 5:
        // Uncover effects 5 to 9 run the covers backward from where they stopped and set stage to
        // 0 when done.
        frameGraphics.fillRect(transX, 0, transW, transH);
        frameGraphics.fillRect(transX, transY, transW, transH);
        transY += cellSize / 2;
        transH -= cellSize / 2;
        if (transH < 0) {
          stage = 0;
          clearKeys();
        }
        break;
      case 6:
        frameGraphics.fillRect(0, transY, transW, transH);
        frameGraphics.fillRect(transX, transY, transW, transH);
        transX += cellSize / 2;
        transW -= cellSize / 2;
        if (transW < 0) {
          stage = 0;
          clearKeys();
        }
        break;
      case 7:
        for (loopIndex = 0; loopIndex < gridSize; loopIndex++) {
          for (innerIndex = 0; innerIndex < gridSize; innerIndex++) {
            frameGraphics.fillRect(cellSizeAlt * loopIndex,
                cellSizeAlt * innerIndex, transSize, transSize);
          }
        }
        transSize -= 5;
        if (transSize < 0) {
          stage = 0;
          clearKeys();
        }
        break;
      case 8:
        for (loopIndex = 0; loopIndex < gridSize; loopIndex++) {
          frameGraphics.fillRect(transW * loopIndex,
              originY, transW, transSize / (gridSize - loopIndex));
        }
        transSize -= (height >> 1) + 2;
        if (transSize < 0) {
          stage = 0;
          clearKeys();
        }
        break;
      case 9:
        frameGraphics.fillRect(transX, transY, transW, transH);
        transX += cellSize / 2;
        transW -= cellSize;
        if (transX > width >> 1) {
          stage = 0;
          clearKeys();
        }
        break;
    }
    // The loading box is drawn once, on the frame that finishes covering, so it stays on screen
    // while the next updateState loads images.
    if (showLoading & stage == 2) {
      frameGraphics.setColor(0xDDDDDD);
      frameGraphics.fillRoundRect((width >> 1) - 44, (height >> 1) -
          (fontHeight >> 1) - 2, 88, fontHeight + 4, 8, 8);
      frameGraphics.setColor(0x333333);
      frameGraphics.fillRoundRect((width >> 1) - 42, (height >> 1) -
          (fontHeight >> 1) - 1, 84, fontHeight + 2, 7, 7);
      drawOutlinedText("\u88C5\u8F7D\u6570\u636E...", 0xFFFFFF,
                                     0x666666, width >> 1,
                                     (height >> 1) - (fontHeight >> 1),
                                     anchorTopCenter);
      showLoading = false;
    }
  }
}
