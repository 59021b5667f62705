/*
 * Calls GameScreen and ResourceCanvas rules directly on one shared new game: level and skill
 * thresholds, collision, script type and condition matching, script opcodes, item and gold tests,
 * camera clamping and key repeat. The canvas is hidden once for the whole class, so the calls run
 * on the test thread without the frame loop writing at the same time. Each test puts back the
 * fields it changes, so the tests can run in any order.
 */
package loss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under the jobs, called on the GameScreen of a new game in the village (map 0). The
 * canvas is hidden first (hideNotify), so the run loop only sleeps and nothing races the calls.
 */
public class MapRulesTest {
    private static Game g;
    private static GameScreen s;

    @BeforeClass
    public static void startHidden() {
        g = Game.start().title().newGame();
        s = g.screen();
        // The tick count still rises while hidden; waiting two more ticks lets a frame that was
        // already under way finish before any test touches the screen.
        g.canvas().hideNotify();
        int from = (Integer) Game.get(g.canvas(), "tick");
        g.waitFor("the run loop to idle", () -> (Integer) Game.get(g.canvas(), "tick") >= from + 2);
    }

    /**
     * Packs an instruction: type in bits 28-31, condition in 24-27, opcode in 20-23 and its
     * argument in the low 20 bits; for example ins(5, 0, 10, 201) is 0x50A000C9.
     */
    private static int ins(int type, int cond, int opcode, int rest) {
        return type << 28 | cond << 24 | opcode << 20 | rest;
    }

    /**
     * Passes the run's type, condition and slot to runScript with null as the fifth argument and
     * returns its result, which type 4 runs use to report a match.
     */
    private static boolean run(int type, int cond, int slot, Actor actor, int... script) {
        return s.runScript(script, type, cond, slot, null, actor);
    }

    /** Runs a script that opens a text panel on another thread, closes the panel, returns it. */
    private static String runWithText(int... script) throws InterruptedException {
        // A text panel blocks the script until it is closed, so the script runs on its own thread
        // while this one presses select.
        Thread t = new Thread(() -> run(5, 0, 0, null, script));
        t.start();
        g.waitFor("a text panel", g::text);
        String shown = String.join(" ", (String[]) Game.get(g.canvas(), "dialogLines"));
        // A press in the instant before the panel clears the keys is lost, so press again.
        for (int i = 0; i < 5 && t.isAlive(); i++) {
            g.press(Game.SELECT);
            t.join(1000);
        }
        assertFalse("the panel closed and the script ended", t.isAlive());
        return shown;
    }

    private static int level(int xp) {
        return (Integer) Game.call(s, "levelForXp", xp);
    }

    @Test
    public void levelsFollowTheThresholds() {
        // Pairs of {xp, level}: 10 xp reach level 1, 25 reach level 2 and 14290 reach the top
        // level 16, which is also what 30000 and -1 give.
        int[][] xpLevels = { { 0, 0 }, { 9, 0 }, { 10, 1 }, { 25, 2 }, { 14289, 15 }, { 14290, 16 },
            { 30000, 16 }, { -1, 16 } };
        for (int[] c : xpLevels) assertEquals("xp " + c[0], c[1], level(c[0]));
        // Member 0's row for skill 1; index 1 is its use count, which is overwritten for each case
        // and put back at the end.
        short[] uses = ((short[][][]) Game.get(s, "skillState"))[0][1];
        short before = uses[1];
        // Pairs of {uses, level}: 30 uses give level 1, 129 give 3, and 130 reach the cap of 4
        // that 999 keeps.
        int[][] skillLevels = { { 0, 0 }, { 29, 0 }, { 30, 1 }, { 129, 3 }, { 130, 4 }, { 999, 4 } };
        for (int[] c : skillLevels) {
            uses[1] = (short) c[0];
            assertEquals("skill 1 uses " + c[0], c[1], Game.call(s, "getSkillLevel", 0, 1));
        }
        uses[1] = before;
    }

    @Test
    public void collisionWithTerrainObjectsActorsAndTheEdge() {
        // Actors are found by script id: 2 the sage, 1 the merchant, 6 the exit.
        Actor sage = g.actor(2), merchant = g.actor(1), exit = g.actor(6);
        // A blocked box returns the blocker: the moving actor itself for terrain or the map's
        // edge, the other actor when it collides with one, null when free. Cells are 24 px, so
        // (36,36) lies in cell (1,1).
        assertNull("a free box on (1,1)", s.findEntityAt(36, 36, 8, 8, sage, false));
        assertSame("a box reaching into the wall", sage, s.findEntityAt(30, 36, 8, 8, sage, false));
        assertSame("the rock blocks the corner of its cell", sage, s.findEntityAt(74, 98, 1, 1, sage, false));
        assertSame("the fence box, 12 wide", sage, s.findEntityAt(170, 156, 1, 1, sage, false));
        assertNull("but only 2 high", s.findEntityAt(180, 147, 2, 2, sage, false));
        assertSame("the merchant's box", merchant, s.findEntityAt(132, 60, 8, 8, sage, false));
        byte shown = merchant.state[7];
        // state[7] -1 hides an actor; the old value is restored so later tests still see the
        // merchant.
        merchant.state[7] = -1;
        assertNull("a hidden actor does not collide", s.findEntityAt(132, 60, 8, 8, sage, false));
        merchant.state[7] = shown;
        assertNull("floor inside the exit cell", s.findEntityAt(270, 108, 8, 8, exit, false));
        // Map 0 is 288 px wide, so a box at x 284 reaches past its right edge.
        assertSame("a box past the map's right edge", exit, s.findEntityAt(284, 108, 8, 8, exit, false));

        // Floor (ground 1) gets mask 5: the top-left and bottom-right quarters of cell (4,3),
        // x 96-120 and y 72-96, block, each inset by 2 px.
        s.tileMasks[1] = 5;
        // The finally block puts the floor's mask back even when an assertion fails, because later
        // tests walk on this floor.
        try {
            assertSame("top-left", sage, s.findEntityAt(102, 78, 2, 2, sage, false));
            assertSame("bottom-right", sage, s.findEntityAt(114, 90, 2, 2, sage, false));
            assertNull("top-right", s.findEntityAt(114, 78, 2, 2, sage, false));
            assertNull("bottom-left", s.findEntityAt(102, 90, 2, 2, sage, false));
            assertNull("the inset", s.findEntityAt(108, 78, 1, 1, sage, false));
        } finally {
            s.tileMasks[1] = 0;
        }
    }

    @Test
    public void scriptConditionsPickTheInstructions() {
        int[] flags = (int[]) Game.get(s, "flags");
        // Opcode 10 sets flag bits 1-10 to bit 0; flags 100 to 104 are bits 4 to 8 of flags[3].
        int[] script = { ins(5, 0, 10, 100 << 1 | 1), ins(5, 3, 10, 101 << 1 | 1),
            ins(5, 8 | 3, 10, 102 << 1 | 1), ins(6, 0, 10, 103 << 1 | 1) };
        // Each case is {type, condition, slot, expected flags[3]}. With type 5, condition 3 and
        // slot 0, the two plain type-5 lines set flags 100 and 101 (0x10 | 0x20 = 0x30). Condition
        // 2 with slot 3 runs the first line and the 8|3 line (0x10 | 0x40). Condition 7 runs none
        // of them, and type 6 runs only its own line (0x80).
        int[][] cases = { { 5, 3, 0, 0x30 }, { 5, 2, 3, 0x50 }, { 5, 7, 3, 0 }, { 6, 3, 3, 0x80 } };
        for (int[] c : cases) {
            flags[3] = 0;
            assertFalse(run(c[0], c[1], c[2], null, script));
            assertEquals("type " + c[0] + ", condition " + c[1] + ", slot " + c[2], c[3], flags[3]);
        }
        flags[3] = 0;
        // For type 4, runScript returns true only when an instruction matched; only the first call
        // sets flag 104, bit 8.
        assertTrue("a type 4 match", run(4, 0, 0, null, ins(4, 0, 10, 104 << 1 | 1)));
        assertFalse("no type 4 match", run(4, 2, 0, null, ins(4, 1, 10, 104 << 1 | 1)));
        assertEquals(0x100, flags[3]);
        flags[3] = -1;
        // Argument bit 0 is the new value; writing 0 to flag 100 clears bit 4 and leaves every
        // other bit set.
        run(5, 0, 0, null, ins(5, 0, 10, 100 << 1));
        assertEquals("clearing a flag keeps the others", ~0x10, flags[3]);
        flags[3] = 0;
    }

    @Test
    public void scriptOpcodesChangeTheRun() throws InterruptedException {
        // saveSlots[0] is map 0's slot, which opcodes 3 and 8 write.
        byte[] slot = ((byte[][]) Game.get(s, "saveSlots"))[0];
        // The argument holds the map in bits 12 and up, the byte index in bits 4-11 and the value
        // in bits 0-3; slot[6] staying 1 shows only byte 7 changed.
        run(5, 0, 0, null, ins(5, 0, 3, 0 << 12 | 7 << 4 | 5));
        assertEquals("opcode 3 writes slot byte 7 of map 0", 5, slot[7]);
        assertEquals(1, slot[6]);
        slot[7] = 1;

        Game.set(s, "gold", 400);
        // In opcode 6, item field 0 is gold, with the amount offset by 500: 600 adds 100 and 470
        // takes 30, so 400 becomes 470. The ±250 ends of the range scale to ±5000, as the next two
        // calls show.
        run(5, 0, 0, null, ins(5, 0, 6, 600), ins(5, 0, 6, 470));
        assertEquals("gold +100 - 30", 470, g.gold());
        run(5, 0, 0, null, ins(5, 0, 6, 750));
        assertEquals("+250 means +5000", 5470, g.gold());
        run(5, 0, 0, null, ins(5, 0, 6, 250));
        assertEquals("-250 means -5000", 470, g.gold());
        short[] hero = g.hero();
        g.inventory()[0] = 0;
        g.inventory()[2] = 1;
        // Equipping item 2 in hero()[10] lets the test see that losing the sword unequips it.
        hero[10] = 2;
        // Item field 1 changes inventory[0] and field 3 changes inventory[2], each shown in a
        // panel; 502 adds 2 and 499 takes 1.
        assertEquals("Potion +2", runWithText(ins(5, 0, 6, 1 << 10 | 502)));
        assertEquals("Sword -1", runWithText(ins(5, 0, 6, 3 << 10 | 499)));
        assertArrayEquals(new byte[] { 2, 0, 0 }, java.util.Arrays.copyOf(g.inventory(), 3));
        assertEquals("a removed item is unequipped", -1, hero[10]);

        Actor merchant = g.actor(1);
        byte shown = merchant.state[7];
        // Value 3 sits in bits 5-9 and index 1 in bits 0-4; the opcode stores the value in slot
        // byte 1 and hides the actors tied to index 1.
        run(5, 0, 0, null, ins(5, 0, 8, 0 << 10 | 3 << 5 | 1));
        assertEquals("opcode 8 stores the value", 3, slot[1]);
        assertEquals("and hides the actors of that index", -1, merchant.state[7]);
        merchant.state[7] = shown;
        slot[1] = 1;

        // mapTiles is indexed [row][column], and the cell's old value is kept to undo the change.
        int cell = s.mapTiles[3][4];
        // Column in bits 15 and up, row in bits 10-14, layer in bits 7-9 (0 ground, 1 object) and
        // the value below; the object keeps only its low 4 bits, so 17 is stored as 1 in bits 4-7.
        run(5, 0, 0, null, ins(5, 0, 14, 4 << 15 | 3 << 10 | 0 << 7 | 2), ins(5, 0, 14, 4 << 15 | 3 << 10 | 1 << 7 | 17));
        assertEquals("ground 2 and object 17 & 15 in cell (4,3)", cell & ~0xFF | 1 << 4 | 2, s.mapTiles[3][4]);
        s.mapTiles[3][4] = cell;

        int[] counters = s.counters;
        // From a script that is not the map's own table, opcode 2 sets the low 16 bits of
        // counters[2].
        run(5, 0, 0, null, ins(5, 0, 2, 1234));
        assertEquals("countdown 4 is the low half", 1234, counters[2]);
        int[] own = { ins(5, 0, 2, 99) };
        int[] table = s.scriptTables[0];
        s.scriptTables[0] = own;
        // The same opcode run from scriptTables[0] itself writes the high half instead; the table
        // is put back at once.
        s.runScript(own, 5, 0, 0, null, null);
        s.scriptTables[0] = table;
        assertEquals("the map's own table starts countdown 5", 99 << 16 | 1234, counters[2]);
        short timer = merchant.position[2];
        // With an actor passed in, opcode 2 sets that actor's position[2] timer and leaves
        // counters[2] alone.
        run(5, 0, 0, merchant, ins(5, 0, 2, 77));
        assertEquals("with an actor it sets its timer", 77, merchant.position[2]);
        assertEquals(99 << 16 | 1234, counters[2]);
        merchant.position[2] = timer;
        counters[2] = 0;
    }

    @Test
    public void itemAndGoldTestsRerunTheScriptWithType9Or10() {
        // Opcode 11 tests item << 8 | amount, where item 0 is gold and item 1 is inventory[0]. The
        // script then goes on with its type 9 lines when the player holds enough, or its type 10
        // lines otherwise: 255 gold pass a test for 255, and 2 potions pass for 2 but fail for 3.
        int[] flags = (int[]) Game.get(s, "flags");
        Game.set(s, "gold", 255);
        g.inventory()[0] = 2;
        // {item << 8 | amount, expected flags: 0x4000 from type 9 (it holds), 0x8000 from type 10}
        int[][] cases = { { 0 << 8 | 255, 0x4000 }, { 0 << 8 | 200, 0x4000 }, { 1 << 8 | 2, 0x4000 },
            { 1 << 8 | 3, 0x8000 } };
        for (int[] c : cases) {
            flags[3] = 0;
            run(5, 0, 0, null, ins(5, 0, 11, c[0]), ins(9, 0, 10, 110 << 1 | 1), ins(10, 0, 10, 111 << 1 | 1));
            assertEquals("test " + Integer.toHexString(c[0]), c[1], flags[3]);
        }
        Game.set(s, "gold", 254);
        flags[3] = 0;
        run(5, 0, 0, null, ins(5, 0, 11, 255), ins(9, 0, 10, 110 << 1 | 1), ins(10, 0, 10, 111 << 1 | 1));
        assertEquals("254 gold fail a test for 255", 0x8000, flags[3]);
        flags[3] = 0;
    }

    @Test
    public void cameraCentresAndClampsToTheMap() {
        // cameraPos holds the visible cell range in 2-5, the pixel offset in 6 and 7, and the map
        // size in 8 and 9.
        short[] cam = s.cameraPos;
        short[] clip = (short[]) Game.get(s, "clipBounds");
        assertEquals("map 0 is 288 by 240", 288, cam[8]);
        assertEquals(240, cam[9]);
        // Cell (6,4) centred puts the map's top edge above the clip's top: no clamp.
        assertTrue(s.moveCamera(6, 4, true, false));
        assertEquals("cell (6,4) at the clip's centre", (clip[0] + clip[2]) / 2, 156 + cam[6]);
        assertEquals((clip[1] + clip[3]) / 2, 108 + cam[7]);
        assertTrue(cam[7] > 0 && cam[7] < clip[1]);
        assertArrayEquals("visible cells", new short[] { (short) ((clip[0] - cam[6]) / 24),
            (short) ((clip[1] - cam[7]) / 24), (short) ((clip[2] - cam[6] + 23) / 24),
            (short) ((clip[3] - cam[7] + 23) / 24) }, java.util.Arrays.copyOfRange(cam, 2, 6));
        // The same centre again returns false unless the fourth argument forces the update.
        assertFalse("unchanged", s.moveCamera(156, 108, false, false));
        assertTrue("forced", s.moveCamera(156, 108, false, true));

        assertTrue(s.moveCamera(0, 0, false, false));
        assertEquals("the left edge at the clip", clip[0], cam[6]);
        assertEquals("the top edge at the clip", clip[1], cam[7]);
        assertEquals(0, cam[2]);
        assertEquals(0, cam[3]);
        // Past the far corner the offsets clamp, so the last visible cells are 288 / 24 = 12 and
        // 240 / 24 = 10.
        s.moveCamera(400, 400, false, false);
        assertEquals("the right edge at the clip", clip[2], 288 + cam[6]);
        assertEquals("the bottom edge at the clip", clip[3], 240 + cam[7]);
        assertEquals(12, cam[4]);
        assertEquals(10, cam[5]);
        // Puts the camera back on the hero for the tests after this one.
        s.moveCamera(s.hero.position[0], s.hero.position[1], false, true);
    }

    private static int poll() {
        // Each call is one poll, as the run loop would make.
        return (Integer) Game.call(g.canvas(), "nextKey");
    }

    private static int[] polls(int n) {
        int[] keys = new int[n];
        for (int i = 0; i < n; i++) keys[i] = poll();
        return keys;
    }

    @Test
    public void heldKeysRepeatAfterADelay() {
        ResourceCanvas c = g.canvas();
        // Clears whatever key state earlier tests left behind.
        c.resetKeys();
        c.keyPressed(Game.RIGHT);
        // -1000 is the poll result while a held key waits out its repeat delay.
        assertArrayEquals("once, four waits, then every poll",
                new int[] { -4, -1000, -1000, -1000, -1000, -4, -4 }, polls(7));
        c.keyReleased(Game.RIGHT);
        assertArrayEquals(new int[] { -4, 0 }, polls(2));
        // A release leaves one more poll with the old key, then 0, and starts a cooldown of 15.
        assertEquals("the cooldown after a release", (byte) 15, Game.get(c, "cooldown"));
        c.keyPressed(Game.LEFT);
        assertArrayEquals("a press in the cooldown repeats at once", new int[] { -3, -3 }, polls(2));
        c.keyReleased(Game.LEFT);
        // 17 polls run down the cooldown of 15, so the next press gets the full delay again.
        polls(17);
        c.keyPressed(Game.LEFT);
        assertArrayEquals("after the cooldown the delay is back", new int[] { -3, -1000 }, polls(2));
        c.keyReleased(Game.LEFT);
        polls(1);
        c.resetKeys();
        c.keyPressed(Game.SELECT);
        c.keyReleased(Game.SELECT);
        // A press and release between two polls are still reported once.
        assertArrayEquals("a tap between two polls counts once", new int[] { -5, 0 }, polls(2));
        // Leaves no key state behind for the tests that follow.
        c.resetKeys();
    }
}
