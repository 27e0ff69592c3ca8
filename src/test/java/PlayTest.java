/*
 * Launches the game once for the class, and before every test toTitle brings it back to the title
 * menu. Setup samples the splash colours and where the title intro stops. Tests enter their screen
 * by keys, use set to lay boards or counters, and assert the fields and pixels the game leaves.
 * All tests share one game, so any test that changes maxLevel, level, progress or counters puts
 * them back at its end.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The game as MicroEmulator runs it: one launch, then each job from the title menu. */
public class PlayTest extends Host {
  /** The image index of each tile mask, as newLevel and the turn in updateBoard give it. */
  static final int[] IMAGE = { -1, -1, -1, 5, -1, 1, 4, 8, -1, 2, 0, 9, 3, 6, 7, 10 };
  /**
   * Distinct colours seen at (64, 64) while the splash, state 10, shows, in first-seen order.
   */
  static Set<Integer> splashColours = new LinkedHashSet<>();
  static int introTop;

  @BeforeClass
  public static void launchTheGame() throws Exception {
    open();
    launch();
    // Samples every 20 ms, so each splash picture is caught if it shows longer than that.
    while (state() == 10) {
      splashColours.add(pixel(64, 64));
      Thread.sleep(20);
    }
    until("the title waits for a key", () -> state() == 8 && (int) get("cursor") == 1);
    introTop = game.slideIndex;
    // Half a second on, the title must still be in state 8, so it waits for a key rather than
    // moving on.
    Thread.sleep(500);
    assertEquals("the title waits", 8, state());
    press(Canvas.KEY_NUM0);
    at(1);
  }

  @Before
  public void fromTheTitle() throws InterruptedException {
    toTitle();
  }

  @Test
  public void aPassedTrialCheckCountsTheLaunchAndStartsTheGame() throws Exception {
    // The in-memory store starts empty in a new JVM, so one counted launch leaves the byte 1.
    assertArrayEquals(new byte[] { 1 }, record("TrialOnLaunches"));
    assertTrue(((Thread) get("thread")).isAlive());
  }

  @Test
  public void splashShowsRlThenCpThenTheTitleSlidesInAndWaits() throws Exception {
    assertTrue(splashColours.toString(), splashColours.containsAll(Arrays.asList(colour("/rl.png"), colour("/cp.png"))));
    assertEquals(25, introTop);
  }

  @Test
  public void titleMenuWrapsAndOpensByFireOrSoftKey() throws InterruptedException {
    down(0);
    // The raw codes -1 and -2 move the cursor up and down: up from 0 wraps to 3 and down from 3 to
    // 0. Keys 4 and 6 do the same, and the right soft key opens item 0, the wheel.
    press(-1);
    assertEquals(3, get("cursor"));
    press(-2);
    assertEquals(0, get("cursor"));
    press(Canvas.KEY_NUM4);
    assertEquals(3, get("cursor"));
    press(Canvas.KEY_NUM6);
    assertEquals(0, get("cursor"));
    assertEquals(4, ((String[]) get("menuItems")).length);
    press(SOFT_RIGHT);
    at(2);
  }

  @Test
  public void wheelGoesBackByTheSoftKeyAndFireOpensTheChosenLevelsRoom() throws InterruptedException {
    choose(0);
    at(2);
    press(SOFT_LEFT);
    at(1);
    choose(0);
    at(2);
    set(() -> game.maxLevel = 1);
    turn(Canvas.KEY_NUM6);
    press(Canvas.KEY_NUM5);
    at(5);
    assertEquals(1, game.level);
    // Level 1's room loads its picture into bigImages[7] and has one pipe cell.
    assertNotNull(game.bigImages[7]);
    assertEquals(1, game.pipeCells.length);
    set(() -> game.maxLevel = 0);
  }

  @Test
  public void wheelTurnsBackFromLockedLevelsBothWays() throws InterruptedException {
    choose(0);
    at(2);
    set(() -> game.maxLevel = 0);
    // With maxLevel 0 the wheel turns back to level 0 from either direction. With maxLevel 1, the
    // first turn right reaches 1 and the second, past it, turns back to 1.
    turn(Canvas.KEY_NUM6);
    assertEquals(0, game.level);
    turn(Canvas.KEY_NUM4);
    assertEquals(0, game.level);
    assertEquals(0, get("cursor"));
    set(() -> game.maxLevel = 1);
    turn(Canvas.KEY_NUM6);
    turn(Canvas.KEY_NUM6);
    assertEquals(1, game.level);
    set(() -> game.maxLevel = 0);
  }

  @Test
  public void roomFigureRisesBobsAndSinksToTheBoardAndScrolls() throws InterruptedException {
    choose(0);
    at(2);
    press(Canvas.KEY_NUM5);
    at(5);
    // animPhase 2 follows the rise. Key 2 scrolls to -5, two presses of 8 move it to 5, and fire
    // starts the sink, phase 3, which ends on the board, state 0.
    until("the figure has risen", () -> game.animPhase == 2);
    press(Canvas.KEY_NUM2);
    assertEquals(-5, game.scrollY);
    press(Canvas.KEY_NUM8, Canvas.KEY_NUM8);
    assertEquals(5, game.scrollY);
    press(Canvas.KEY_NUM5);
    assertEquals(3, game.animPhase);
    at(0);
  }

  @Test
  public void boardCursorMovesFireTurnsAPipeAndTheFlowSolvesTheBoard() throws InterruptedException {
    toBoard();
    int time = game.timeLeft;
    // Both timeLeft and barWidth must fall on their own before any key is pressed.
    until("the timer runs", () -> game.timeLeft < time && game.barWidth < 86);
    press(Canvas.KEY_NUM6);
    assertEquals(1, game.cursorX);
    set(() -> {
      craft();
      game.progressCount = 0;
    });
    press(Canvas.KEY_NUM5);
    // Fire turned mask 5 at (0, 9) into 10, joining the inlet row. The flood lights the row, the
    // T, outlet (5, 8) and column 7 from row 9 up to 1. (8, 9), fed by nothing, stays dark.
    assertEquals(10, game.tileTypes[0][9]);
    assertTrue(game.levelDone);
    assertEquals(1, game.progressCount);
    for (int y = 1; y < 10; y++) {
      assertTrue("column 7, row " + y, game.tileLit[7][y]);
    }
    assertTrue(game.tileLit[0][9] && game.tileLit[5][8]);
    assertFalse(game.tileLit[8][9]);
    until("a new board", () -> !game.levelDone);
    assertEquals(0, state());
  }

  @Test
  public void everyFourthBoardVisitsTheRoomAndTheSeventhVisitMovesOnAfterTheFinale() throws Exception {
    toBoard();
    set(() -> {
      craft();
      game.progressCount = 3;
      game.visits = game.visitsDone = 0;
    });
    press(Canvas.KEY_NUM5);
    at(5);
    assertEquals(4, game.progressCount);
    assertEquals(1, game.visits);
    press(SOFT_LEFT);
    at(0);
    set(() -> {
      craft();
      // progressCount 27 and visits 6 make this the seventh visit. The finale picture wdImg/3.png
      // shows at (70, 10), then level 1's room opens with maxLevel 1 and both counters back at 0.
      game.progressCount = 27;
      game.visits = 6;
    });
    press(Canvas.KEY_NUM5);
    int finale = colour("/wdImg/3.png");
    until("the finale shows", () -> pixel(70, 10) == finale);
    at(5);
    assertEquals(1, game.level);
    assertEquals(1, game.maxLevel);
    assertEquals(0, game.progressCount);
    assertEquals(0, game.visits);
    press(SOFT_LEFT);
    at(0);
    set(() -> {
      // setLevelPaths follows every change of level so the outlets match it. Finishing the seventh
      // visit on level 3 goes round to level 0 and raises progress to 1, while maxLevel stays 1.
      game.level = 3;
      game.setLevelPaths();
      craft();
      game.progressCount = 3;
      game.visits = 6;
      game.progress = 0;
    });
    press(Canvas.KEY_NUM5);
    at(5);
    assertEquals(0, game.level);
    assertEquals(1, game.progress);
    assertEquals(1, game.maxLevel);
    press(SOFT_LEFT);
    at(0);
    assertEquals(196, game.maxTime);
    set(() -> game.progress = game.maxLevel = 0);
  }

  @Test
  public void keyNineDealsAFreshBoard() throws InterruptedException {
    toBoard();
    press(Canvas.KEY_NUM6);
    // Key 6 first moves the cursor off column 0, so the reset by key 9 can be seen.
    byte[][] before = copy(game.tileTypes);
    press(Canvas.KEY_NUM9);
    at(0);
    assertFalse(Arrays.deepEquals(before, game.tileTypes));
    assertEquals(0, game.cursorX);
    // A fresh board refills the timer; up to 3 units may tick away before the check.
    assertTrue(game.timeLeft > game.maxTime - 3);
  }

  @Test
  public void timeOutOffersRetryOrExit() throws InterruptedException {
    toBoard();
    set(() -> game.timeLeft = 0);
    at(7);
    assertEquals(2, ((String[]) get("menuItems")).length);
    byte[][] before = copy(game.tileTypes);
    // In the time-out menu, item 0 deals a fresh board with a full timer. Item 1, reached with key
    // 8, goes to the title and its four items.
    press(Canvas.KEY_NUM5);
    at(0);
    assertFalse(Arrays.deepEquals(before, game.tileTypes));
    assertTrue(game.timeLeft > game.maxTime - 3);
    set(() -> game.timeLeft = 0);
    at(7);
    press(Canvas.KEY_NUM8, Canvas.KEY_NUM5);
    at(1);
    assertEquals(4, ((String[]) get("menuItems")).length);
  }

  @Test
  public void inGameMenuResumesTheSameBoardOrRetries() throws InterruptedException {
    toBoard();
    byte[][] before = copy(game.tileTypes);
    int time = game.timeLeft;
    press(SOFT_LEFT);
    at(6);
    // The in-game menu has five items. The soft key resumes the same board, whose timer lost at
    // most 3 units meanwhile, while fire on item 0 deals a new one.
    assertEquals(5, ((String[]) get("menuItems")).length);
    press(SOFT_LEFT);
    at(0);
    assertTrue(Arrays.deepEquals(before, game.tileTypes));
    assertTrue(game.timeLeft <= time && game.timeLeft > time - 4);
    press(SOFT_LEFT);
    at(6);
    press(Canvas.KEY_NUM5);
    at(0);
    assertFalse(Arrays.deepEquals(before, game.tileTypes));
  }

  @Test
  public void saveWritesTheRecordInOrderAndLoadOpensTheSavedRoom() throws Exception {
    try {
      // With no save, load from the title (item 1) opens the wheel, and load in the in-game menu
      // shows a message with menuSel 2, which fire dismisses.
      RecordStore.deleteRecordStore("warm");
    } catch (RecordStoreNotFoundException nothingSaved) { }
    choose(1);
    at(2);
    toBoard();
    press(SOFT_LEFT);
    at(6);
    down(1);
    press(Canvas.KEY_NUM5);
    assertEquals(2, game.menuSel);
    assertEquals("\u672A\u627E\u5230\u6570\u636E", game.message);
    press(Canvas.KEY_NUM5);
    set(() -> {
      // Each saved field differs, so the order in the record can be read back.
      game.level = 3;
      game.visitsDone = 2;
      game.progressCount = 5;
      game.progress = 1;
    });
    down(2);
    press(Canvas.KEY_NUM5);
    // Save, item 2, writes level, visitsDone, progressCount and progress as four ints in that
    // order.
    assertEquals("\u4FDD\u5B58\u5B8C\u6210", game.message);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(record("warm")));
    assertArrayEquals(new int[] { 3, 2, 5, 1 }, new int[] { in.readInt(), in.readInt(), in.readInt(), in.readInt() });
    set(() -> game.level = game.visitsDone = game.progressCount = game.progress = 0);
    // Load restores all four from the record, sets visits to visitsDone and opens level 3's room.
    press(Canvas.KEY_NUM5);
    down(1);
    press(Canvas.KEY_NUM5);
    at(5);
    assertArrayEquals(new int[] { 3, 2, 2, 5, 1 },
        new int[] { game.level, game.visitsDone, game.visits, game.progressCount, game.progress });
    toTitle();
    set(() -> game.level = game.progressCount = 0);
    // With a save present, load from the title goes straight to the room; level 3 has two pipe
    // cells.
    choose(1);
    at(5);
    assertEquals(3, game.level);
    assertEquals(2, game.pipeCells.length);
    set(() -> game.progress = game.progressCount = 0);
  }

  @Test
  public void helpPagesWrapAndTheSoftKeyGoesBack() throws InterruptedException {
    choose(2);
    at(4);
    // Help pages run 0 to 6: up from 0 wraps to 6, and two steps down from 6 wrap to 1.
    assertEquals(0, get("cursor"));
    press(Canvas.KEY_NUM2);
    assertEquals(6, get("cursor"));
    press(Canvas.KEY_NUM8, Canvas.KEY_NUM8);
    assertEquals(1, get("cursor"));
    press(SOFT_LEFT);
    at(1);
    toBoard();
    press(SOFT_LEFT);
    at(6);
    down(3);
    press(Canvas.KEY_NUM5);
    // Help from the in-game menu, item 3, opens inside it with menuSel 1 and the same page wrap;
    // the soft key returns to the list, menuSel 0.
    until("help opens", () -> game.menuSel == 1 && game.stage == 0);
    press(Canvas.KEY_NUM2);
    assertEquals(6, get("cursor"));
    press(SOFT_LEFT);
    until("the list is back", () -> game.menuSel == 0 && game.stage == 0);
  }

  @Test
  public void pauseHoldsTheTimerUntilFireOrTheSoftKey() throws InterruptedException {
    toBoard();
    // The right soft key pauses and holds timeLeft, and a second press resumes. Losing the screen
    // through hideNotify pauses again until fire.
    press(SOFT_RIGHT);
    assertTrue((boolean) get("paused"));
    int time = game.timeLeft;
    Thread.sleep(500);
    assertEquals(time, game.timeLeft);
    press(SOFT_RIGHT);
    assertFalse((boolean) get("paused"));
    game.hideNotify();
    settle();
    assertTrue((boolean) get("paused"));
    press(Canvas.KEY_NUM5);
    assertFalse((boolean) get("paused"));
  }

  // The rules the jobs rest on.

  @Test
  public void floodStopsAtTheBoardsEdgesAndAtCycles() throws InterruptedException {
    toBoard();
    set(() -> {
      craft();
      game.progressCount = 0;
      game.tileTypes[5][7] = 15;
      game.tileTypes[7][5] = 15;
      game.tileTypes[6][5] = 15;
      game.tileTypes[1][9] = 11;
      game.tileTypes[1][10] = 6;
      game.tileTypes[2][10] = 12;
      game.tileTypes[2][9] = 11;
    });
    press(Canvas.KEY_NUM5);
    assertTrue(game.levelDone);
    assertTrue(game.tileLit[1][10] && game.tileLit[2][10] && game.tileLit[2][9]);
    assertFalse("above row 8 left of the strip", game.tileLit[5][7]);
    assertFalse("left of the strip above row 8", game.tileLit[6][5]);
  }

  @Test
  public void twoOutletsMustBothBeLitAndOpenTowardTheRoom() throws InterruptedException {
    toBoard();
    set(() -> {
      // Level 2 has two outlets. Mask 3 at (7, 1) is lit but not open toward the room, so the
      // board is done only once fire turns it to 9.
      game.level = 2;
      game.setLevelPaths();
      craft();
      game.progressCount = 0;
      game.tileTypes[7][1] = 3;
    });
    press(Canvas.KEY_NUM5);
    assertTrue(game.tileLit[7][1] && game.tileLit[5][8]);
    assertFalse(game.levelDone);
    set(() -> {
      game.cursorX = 7;
      game.cursorY = 1;
    });
    press(Canvas.KEY_NUM5);
    assertEquals(9, game.tileTypes[7][1]);
    assertTrue(game.levelDone);
    until("a new board", () -> !game.levelDone);
    set(() -> {
      game.level = 0;
      game.setLevelPaths();
    });
  }

  @Test
  public void fireTurnsClockwiseAndEveryMaskHasItsImage() throws InterruptedException {
    toBoard();
    // Every tile in the L, with x from 7 or y from 8 up to row 10, must show the image IMAGE gives
    // for its mask.
    for (int x = 0; x < 10; x++) {
      for (int y = 0; y < 11; y++) {
        if (x >= 7 || y >= 8) {
          assertEquals(IMAGE[game.tileTypes[x][y]], game.tileImageIndex[x][y]);
        }
      }
    }
    for (int start : new int[] { 3, 5, 7, 15 }) {
      set(() -> {
        for (boolean[] column : game.tileLit) {
          Arrays.fill(column, false);
        }
        game.tileTypes[8][3] = (byte) start;
        game.tileImageIndex[8][3] = IMAGE[start];
        game.cursorX = 8;
        game.cursorY = 3;
        game.timeLeft = game.maxTime;
      });
      for (int turn = 0; turn < 4; turn++) {
        int mask = game.tileTypes[8][3];
        press(Canvas.KEY_NUM5);
        // Moves bit 1 to 8, 2 to 1, 4 to 2 and 8 to 4, so four turns come back round: 3 becomes 9,
        // then 12, 6 and 3.
        int turned = (mask & 4) >> 1 | (mask & 2) >> 1 | (mask & 1) << 3 | (mask & 8) >> 1;
        assertEquals("turn of " + mask, turned, game.tileTypes[8][3]);
        assertEquals("image of " + turned, IMAGE[turned], game.tileImageIndex[8][3]);
      }
    }
  }

  @Test
  public void randomTileHasTwoOpeningsOrMore() {
    Set<Byte> seen = new LinkedHashSet<>();
    // 5000 draws must give exactly the eleven masks with two or more bits set; Set equality
    // ignores the two sets' orders.
    for (int i = 0; i < 5000; i++) {
      seen.add(PipeCanvas.randomTile());
    }
    assertEquals(new LinkedHashSet<>(Arrays.asList((byte) 3, (byte) 5, (byte) 6, (byte) 7, (byte) 9, (byte) 10,
        (byte) 11, (byte) 12, (byte) 13, (byte) 14, (byte) 15)), new java.util.TreeSet<>(seen));
  }

  @Test
  public void cursorWrapsInsideTheL() throws InterruptedException {
    toBoard();
    // Each step is a key, then the expected x and y. Left of column 7 only rows 8 to 10 exist, so
    // up from 8 wraps to 10 and down from 10 to 8; across, columns 0 and 9 wrap into each other.
    // Above row 8 the cursor keeps to columns 7 to 9, wrapping from 7 to 9.
    int[][] steps = {
        { Canvas.KEY_NUM2, 0, 8 }, { Canvas.KEY_NUM2, 0, 10 }, { Canvas.KEY_NUM8, 0, 8 },
        { Canvas.KEY_NUM4, 9, 8 }, { Canvas.KEY_NUM6, 0, 8 }, { Canvas.KEY_NUM4, 9, 8 },
        { Canvas.KEY_NUM2, 9, 7 }, { Canvas.KEY_NUM4, 8, 7 }, { Canvas.KEY_NUM4, 7, 7 },
        { Canvas.KEY_NUM4, 9, 7 }, { Canvas.KEY_NUM6, 7, 7 }, { Canvas.KEY_NUM8, 7, 8 },
        { Canvas.KEY_NUM4, 6, 8 } };
    for (int[] step : steps) {
      press(step[0]);
      assertArrayEquals(step[1] + "," + step[2], new int[] { step[1], step[2] }, new int[] { game.cursorX, game.cursorY });
    }
    set(() -> {
      // Column 8 runs rows 0 to 10, so up from 0 wraps to 10 and down wraps back.
      game.cursorX = 8;
      game.cursorY = 0;
    });
    press(Canvas.KEY_NUM2);
    assertEquals(10, game.cursorY);
    press(Canvas.KEY_NUM8);
    assertEquals(0, game.cursorY);
  }

  @Test
  public void timeLimitShrinksWithProgressButNeverUnder34() throws InterruptedException {
    toBoard();
    set(() -> {
      game.progress = 1;
      game.visitsDone = 2;
      game.progressCount = 5;
    });
    // Key 9 deals a board and sets its limit: 178 with progress 1, visitsDone 2 and progressCount
    // 5, and never under 34, as progress 50 shows.
    press(Canvas.KEY_NUM9);
    at(0);
    assertEquals(178, game.maxTime);
    set(() -> game.progress = 50);
    press(Canvas.KEY_NUM9);
    at(0);
    assertEquals(34, game.maxTime);
    set(() -> game.progress = game.visitsDone = game.progressCount = 0);
  }

  static byte[][] copy(byte[][] board) {
    // Each column is cloned, since cloning only the outer array would share columns with the live
    // board.
    byte[][] copy = new byte[board.length][];
    for (int x = 0; x < board.length; x++) {
      copy[x] = board[x].clone();
    }
    return copy;
  }
}
