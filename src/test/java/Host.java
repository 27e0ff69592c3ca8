/*
 * Drives the warm MIDlet inside a headless MicroEmulator: open prepares the emulator, then launch
 * or start runs the MIDlet and keeps its PipeCanvas in game. Every key goes through press, which
 * calls the handlers directly and then blocks until a tick has consumed the latches and the game
 * thread sleeps again, so assertions read settled fields. Fields are changed only inside set,
 * which pauses the game first. The emulator and game are static, so one JVM holds one launched
 * game.
 */
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import static org.junit.Assert.assertTrue;

/**
 * Runs warm in MicroEmulator without a window, as org.microemu.app.Headless does, with in-memory
 * record stores, and drives the game through its canvas's key handlers.
 */
class Host {
  /** The soft key codes: -6 sets softRight and -7 softLeft. */
  static final int SOFT_RIGHT = -6, SOFT_LEFT = -7;
  /**
   * Taken out of a Headless in open; launch asks it to start the MIDlet.
   */
  static Common emulator;
  /**
   * Set by launch only when the current screen is a PipeCanvas, so it stays null behind any other
   * screen, such as the trial Form.
   */
  static PipeCanvas game;

  static void open() throws Exception {
    // Headless keeps its Common in a private field, read here by reflection.
    Field field = Headless.class.getDeclaredField("emulator");
    field.setAccessible(true);
    emulator = (Common) field.get(new Headless());
    // Asks for record stores kept in memory, the system class loader and the MIDlet class warm.
    emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system", "warm")),
        new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
  }

  /** Starts the MIDlet as the host does and answers what it puts on the display. */
  static Displayable launch() throws Exception {
    emulator.initMIDlet(true);
    Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
    until("a screen shows", () -> display.getCurrent() != null);
    if (display.getCurrent() instanceof PipeCanvas) {
      game = (PipeCanvas) display.getCurrent();
    }
    return display.getCurrent();
  }

  /** Launches and passes the splash and the title intro to the title menu. */
  static void start() throws Exception {
    launch();
    // State 8 with cursor 1 is where the title intro stops and waits; any key, here 0, then leads
    // to the title menu, state 1.
    until("the title waits for a key", () -> state() == 8 && (int) get("cursor") == 1);
    press(Canvas.KEY_NUM0);
    at(1);
  }

  static void until(String what, BooleanSupplier condition) throws InterruptedException {
    // Each wait polls every 5 ms and fails after 15 seconds with an assertion naming what it
    // waited for.
    long end = System.currentTimeMillis() + 15000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
      Thread.sleep(5);
    }
  }

  /** Waits until the game thread sleeps between two ticks of run(). */
  static void settle() throws InterruptedException {
    until("a tick ends", () -> {
      // Settled means the topmost frames are java.lang.Thread methods such as sleep and the first
      // frame below them is named run. For [Thread.sleep, run, ...], i becomes 1 and frame 1 is
      // run. A stack of only Thread frames, or the empty stack of a dead thread, never counts.
      StackTraceElement[] stack = ((Thread) get("thread")).getStackTrace();
      int i = 0;
      while (i < stack.length && stack[i].getClassName().equals("java.lang.Thread")) {
        i++;
      }
      return i > 0 && i < stack.length && stack[i].getMethodName().equals("run");
    });
  }

  static boolean latched() {
    // All latches back at zero or false means a tick has read and cleared the press.
    return game.keyBits != 0 || game.keyFire || game.keyUp || game.keyDown || game.keyLeft || game.keyRight
        || game.softLeft || game.softRight;
  }

  /** Presses and releases a key, and waits until a tick has taken it. */
  static void press(int... keys) throws InterruptedException {
    for (int key : keys) {
      // Both handlers run at once, so the game sees the key only through the latches the next tick
      // reads. Waiting for them to clear, and then for that tick to end, keeps presses apart.
      game.keyPressed(key);
      game.keyReleased(key);
      until("key " + key + " is taken", () -> !latched());
      settle();
    }
  }

  /** Turns the level wheel and waits until it stands still. */
  static void turn(int key) throws InterruptedException {
    press(key);
    until("the wheel stops", () -> game.rotateCount == 0 && game.slideCount == 0);
  }

  /** Waits for a state with no transition under way. */
  static void at(int state) throws InterruptedException {
    // stage 0 means no transition is running; a paused game counts as not there yet.
    until("state " + state, () -> state() == state && game.stage == 0 && !(boolean) get("paused"));
    settle();
  }

  /** Pauses the game as losing the screen does; once the tick under way ends, ticks leave fields alone. */
  static void freeze() throws InterruptedException {
    game.hideNotify();
    settle();
  }

  static void thaw() throws InterruptedException {
    // Fire ends a pause, as the pause test in PlayTest shows.
    press(Canvas.KEY_NUM5);
  }

  static int state() {
    return (byte) get("state");
  }

  static void down(int cursor) throws InterruptedException {
    // Only steps down with key 8, relying on the menu's wrap to reach items above.
    while ((int) get("cursor") != cursor) {
      press(Canvas.KEY_NUM8);
    }
  }

  /** Opens an item of the title menu: 0 new game, 1 load, 2 help, 3 exit. */
  static void choose(int item) throws InterruptedException {
    down(item);
    press(Canvas.KEY_NUM5);
  }

  /** Brings the game back to the title menu the way a player would. */
  static void toTitle() throws InterruptedException {
    while (true) {
      until("no transition", () -> game.stage == 0);
      settle();
      // A paused game is resumed first, and the loop starts over so the wait runs again.
      if ((boolean) get("paused")) {
        thaw();
        continue;
      }
      // Each pass takes one step toward state 1. In the in-game menu, state 6, the list (menuSel
      // 0) fires item 4, help (menuSel 1) leaves by the soft key, and a message is fired away. The
      // time-out menu, state 7, fires item 1, and any other state backs out with the soft key.
      switch (state()) {
        case 1:
          return;
        case 6:
          if (game.menuSel == 0) {
            down(4);
            press(Canvas.KEY_NUM5);
          } else {
            press(game.menuSel == 1 ? SOFT_LEFT : Canvas.KEY_NUM5);
          }
          break;
        case 7:
          down(1);
          press(Canvas.KEY_NUM5);
          break;
        default:
          press(SOFT_LEFT);
          break;
      }
    }
  }

  /** From the title: a new game, the wheel, level 0's room, then its board. */
  static void toBoard() throws InterruptedException {
    toTitle();
    choose(0);
    at(2);
    press(Canvas.KEY_NUM5);
    at(5);
    press(SOFT_LEFT);
    at(0);
  }

  /**
   * Lays a board, frozen: the inlet row runs to the T at (5, 9), which feeds outlet (5, 8) and goes
   * on up column 7 to outlet (7, 1). (0, 9) stands turned away from the inlet, so fire there floods.
   */
  static void craft() {
    // The whole 10 by 12 grid is cleared, lit flags too, so nothing from the dealt board joins the
    // flow.
    for (int x = 0; x < 10; x++) {
      for (int y = 0; y < 12; y++) {
        game.tileTypes[x][y] = 0;
        game.tileLit[x][y] = false;
      }
    }
    for (int x = 0; x < 7; x++) {
      game.tileTypes[x][9] = 10;
    }
    // The row's first tile becomes mask 5, under the cursor; one fire turns it to 10 and joins the
    // row.
    game.tileTypes[0][9] = 5;
    game.tileTypes[5][9] = 14;
    game.tileTypes[5][8] = 5;
    game.tileTypes[7][9] = 12;
    for (int y = 2; y < 9; y++) {
      game.tileTypes[7][y] = 5;
    }
    game.tileTypes[7][1] = 9;
    game.cursorX = 0;
    game.cursorY = 9;
    // A full timer keeps the board from timing out while a test works on it.
    game.timeLeft = game.maxTime;
  }

  /** Pauses, sets fields, resumes. */
  static void set(Runnable change) throws InterruptedException {
    // Frozen first so no tick writes over the new values; thaw lets ticks run on from them.
    freeze();
    change.run();
    thaw();
  }

  static Object get(String name) {
    try {
      Field field = PipeCanvas.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(game);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** The colour of the game's frame at a point, and of a flat placeholder picture. */
  static int pixel(int x, int y) {
    int[] rgb = new int[1];
    ((Image) get("frameImage")).getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xFFFFFF;
  }

  static int colour(String picture) throws Exception {
    // The top-left pixel of a picture on the test class path, masked the same way; a one-colour
    // picture gives its only colour.
    return ImageIO.read(Host.class.getResource(picture)).getRGB(0, 0) & 0xFFFFFF;
  }

  static byte[] record(String store) throws Exception {
    RecordStore rs = RecordStore.openRecordStore(store, true);
    // Takes the record just before getNextRecordID, the newest while none are deleted, or null for
    // an empty store; opening creates a missing store.
    byte[] data = rs.getNumRecords() == 0 ? null : rs.getRecord(rs.getNextRecordID() - 1);
    rs.closeRecordStore();
    return data;
  }

  static void write(String store, byte[] data) throws Exception {
    RecordStore rs = RecordStore.openRecordStore(store, true);
    rs.addRecord(data, 0, data.length);
    rs.closeRecordStore();
  }
}
