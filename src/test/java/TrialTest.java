/*
 * Seeds the trial store with 10 launches, then checks that launching shows a Form, that no thread
 * runs PipeCanvas code 300 ms on, that game stays null and that the count stays 10.
 */
import javax.microedition.lcdui.Form;

import org.junit.Test;

import static org.junit.Assert.*;

/** A used-up trial, in a JVM of its own: the trial screen and no game. */
public class TrialTest extends Host {
  @Test
  public void aUsedUpTrialShowsTheTrialScreenAndNoGame() throws Exception {
    open();
    write("TrialOnLaunches", new byte[] { 10 });
    assertTrue(launch() instanceof Form);
    Thread.sleep(300);
    for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
      for (StackTraceElement frame : stack) {
        assertNotEquals("a game thread runs", "PipeCanvas", frame.getClassName());
      }
    }
    assertNull(game);
    assertArrayEquals(new byte[] { 10 }, record("TrialOnLaunches"));
  }
}
