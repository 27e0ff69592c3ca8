/*
 * Plays to level 1 and exits in one launch, then launches again: solving a crafted board with
 * progressCount 3 and visits 6 sets maxLevel 1, and exit shows cp.png while exitGame runs and
 * saves 0,0,0,1 to warm2. On the next launch the wheel stops at level 1.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/** Reaching level 1, exiting from the title, and the next start, in a JVM of its own. */
public class ExitTest extends Host {
  @Test
  public void exitSavesTheLevelReachedShowsCpAndTheNextStartOpensIt() throws Exception {
    open();
    start();
    toBoard();
    set(() -> {
      craft();
      game.progressCount = 3;
      game.visits = 6;
    });
    press(Canvas.KEY_NUM5);
    at(5);
    assertEquals(1, game.maxLevel);
    toTitle();
    Object midlet = MIDletBridge.getCurrentMIDlet();
    choose(3);
    // Samples the frame while exitGame is on the game thread's stack, while its picture still
    // shows.
    until("cp.png shows", () -> {
      for (StackTraceElement frame : ((Thread) get("thread")).getStackTrace()) {
        if (frame.getMethodName().equals("exitGame")) {
          return true;
        }
      }
      return false;
    });
    assertEquals(colour("/cp.png"), pixel(64, 64));
    until("the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    assertArrayEquals(new byte[] { 0, 0, 0, 1 }, record("warm2"));

    start();
    assertEquals(1, game.maxLevel);
    choose(0);
    at(2);
    turn(Canvas.KEY_NUM6);
    assertEquals(1, game.level);
    turn(Canvas.KEY_NUM6);
    assertEquals(1, game.level);
    press(Canvas.KEY_NUM5);
    at(5);
    assertEquals(1, game.level);
  }
}
