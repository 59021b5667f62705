/*
 * Opens the title menu, picks its exit line and checks that the canvas's worker thread ends,
 * exitRequested is set and GameMID.instance is cleared.
 */
package loss;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitOnTheTitleDestroysTheMidletAndEndsTheRunLoop() {
        Game g = Game.start().title();
        Thread worker = (Thread) Game.get(g.canvas(), "worker");
        assertTrue(worker.isAlive());
        // Five downs from the top line, then select.
        g.choose(5);
        g.waitFor("the run loop to end", () -> !worker.isAlive());
        assertTrue("exit was requested", (Boolean) Game.get(g.canvas(), "exitRequested"));
        assertNull("the MIDlet is gone", Game.get(GameMID.class, "instance"));
    }
}
