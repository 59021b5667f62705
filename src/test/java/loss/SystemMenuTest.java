/*
 * Runs the five lines of the in-game system menu against one game started before all tests. The
 * tests share that game and depend on name order: save and load run before the sound toggle, and
 * quit runs last because it leaves the title showing. The sound test reads the record store named
 * sound directly. It also draws the menu into a recording Graphics to read the label.
 */
package loss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SystemMenuTest {
    private static Game g;

    @BeforeClass
    public static void play() {
        // Shared by every test below; no test starts its own game.
        g = Game.start().title().newGame();
    }

    @Test
    public void a_softRightCancelsTheMenu() {
        g.systemMenu();
        g.press(Game.SOFT_RIGHT);
        g.waitFor("the menu to close", () -> g.menu() == null && g.ready());
        assertEquals(101, g.state());
        assertEquals("back on the map", -1, g.screen().screen);
    }

    @Test
    public void b_loadRestoresWhatSaveWrote() {
        // Save away from the start cell, where a failed load's new game would also put him.
        g.settle();
        // 200 pixels right puts him on column 4 of row 2, the position checked after the load.
        g.walk(Game.RIGHT, 200);
        g.systemMenu();
        g.choose(0);
        assertEquals("Game saved.", g.closeText());
        g.settle();
        // Row 8 after the save, so a successful load shows as the row going back to 2.
        g.walk(Game.DOWN, 300);
        assertEquals(8, g.screen().hero.state[1]);
        g.systemMenu();
        g.choose(1);
        assertEquals("Load the saved game?", g.closeText());
        g.waitFor("the loaded game", () -> g.state() == 101 && g.ready());
        assertEquals("the saved column is back", 4, g.screen().hero.state[0]);
        assertEquals("the saved row is back", 2, g.screen().hero.state[1]);
    }

    @Test
    public void c_soundOffAndOnIsShownAndStored() throws Exception {
        g.systemMenu();
        g.choose(2);
        g.waitFor("sound off", () -> !g.screen().soundOn);
        g.nextFrame();
        assertEquals("stored off", 0, storedSound());
        g.systemMenu();
        List<String> drawn = new ArrayList<>();
        // Records each drawn string and ignores the other calls, so drawMenuList can run without a
        // display.
        Graphics gr = new Graphics() {
            public void drawString(String s, int x, int y, int a) { drawn.add(s); }
            public void setColor(int c) { }
            public void fillRect(int x, int y, int w, int h) { }
            public void setClip(int x, int y, int w, int h) { }
            public void drawImage(Image i, int x, int y, int a) { }
            public void drawRegion(Image i, int sx, int sy, int w, int h, int t, int x, int y, int a) { }
        };
        Game.call(g.canvas(), "drawMenuList", gr, g.menu(), -1, -1, 0, 0);
        // The data's menu line reads "Sound: on", and "Sound: off" is a separate text, so both
        // halves of the check are needed.
        assertTrue("line 2 reads " + drawn, drawn.contains("Sound: off") && !drawn.contains("Sound: on"));
        g.choose(2);
        g.waitFor("sound on", () -> g.screen().soundOn);
        g.nextFrame();
        assertEquals("stored on", 1, storedSound());
    }

    @Test
    public void d_helpOpensAndReturnsToPlay() {
        g.systemMenu();
        g.choose(3);
        g.waitFor("the help screen", () -> g.state() == 3);
        g.press(Game.SOFT_RIGHT);
        g.waitFor("play again", () -> g.state() == 101 && g.ready());
    }

    @Test
    public void e_quitAsksToSaveThenShowsTheTitle() {
        g.systemMenu();
        g.choose(4);
        assertEquals("Save the game first?", g.closeText());
        g.waitFor("the title menu", () -> g.state() == 100 && g.menu() != null);
    }

    /**
     * Opened without creating it, so a store never written makes openRecordStore throw. The
     * finally block closes the store even when the record-count assertion fails.
     */
    private static int storedSound() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("sound", false);
        try {
            assertEquals(1, rs.getNumRecords());
            // Byte 0 of the only record: 1 for on, 0 for off, as the toggle test expects.
            return rs.enumerateRecords(null, null, false).nextRecord()[0];
        } finally {
            rs.closeRecordStore();
        }
    }
}
