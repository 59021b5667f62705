package loss;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Starts the game the way a player does, in MicroEmulator's headless host, and drives it with
 * keys. The host runs one MIDlet per JVM, so start() starts it once and later calls return the
 * same Game: tests in one class share one game (surefire forks a fresh JVM per test class).
 */
public final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, KEY_1 = 49;

    private static Game game;
    private final ResourceCanvas canvas;

    private Game(ResourceCanvas canvas) {
        this.canvas = canvas;
    }

    static synchronized Game start() {
        if (game == null) {
            System.setProperty("java.awt.headless", "true");
            // main returns once the MIDlet is built; startApp follows on the emulator's
            // event thread, which also does all the painting.
            org.microemu.app.Headless.main(new String[] {
                    "--rms", "memory", "--appclassloader", "system", "loss.GameMID"});
            long end = System.currentTimeMillis() + 20000;
            while (game == null) {
                Object mid = get(GameMID.class, "instance");
                Object c = mid == null ? null : get(mid, "canvas");
                if (c != null && ((ResourceCanvas) c).isShown()) {
                    game = new Game((ResourceCanvas) c);
                } else if (System.currentTimeMillis() > end) {
                    fail("GameMID did not start within 20 s: no GameMID.instance with its canvas shown");
                } else {
                    pause(20);
                }
            }
        }
        return game;
    }

    ResourceCanvas canvas() { return canvas; }

    /** Null until the splash and the title loading are over. */
    GameScreen screen() { return (GameScreen) get(canvas, "game"); }

    /** 0 splash, 1 title loading, 2/3/4 about/help/credits, 100 title menu, 101 in game. */
    int state() { return (Byte) get(canvas, "state"); }

    /**
     * The lines of the menu runMenu shows (the title menu too) once it polls keys, else null.
     * runMenu clears the keys as it opens, so a press before that is lost, as on a phone.
     */
    String[] menu() {
        String[] lines = (String[]) get(canvas, "overlayLines");
        return lines != null && (Integer) get(canvas, "tick") > 0 ? lines : null;
    }

    /**
     * A tap: holds the key until a poll of the run loop has seen it, releases it and waits until
     * a poll has taken the release, so the next press counts on its own. Each wait gives up after
     * 300 ms, for screens that poll no keys (the splash, loading).
     */
    void press(int key) {
        hold(key);
        Object[] before = keyState();
        waitUpTo(300, 5, () -> !Arrays.equals(before, keyState()));
        release(key);
        waitUpTo(300, 5, () -> (Integer) get(canvas, "pressedKey") == 0);
    }

    void hold(int key) { canvas.keyPressed(key); }

    void release(int key) { canvas.keyReleased(key); }

    /** After a press, every poll (nextKey or resetKeys) changes at least one of these. */
    private Object[] keyState() {
        return new Object[] {get(canvas, "pressedKey"), get(canvas, "heldKeyTimer"), get(canvas, "cooldown")};
    }

    void waitFor(String what, BooleanSupplier cond) {
        if (!waitUpTo(15000, 20, cond)) {
            fail("timed out after 15 s waiting for " + what);
        }
    }

    private static boolean waitUpTo(long ms, long step, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            pause(step);
        }
        return true;
    }

    /** Reads a private, also inherited, field; with a Class as target, a static field. */
    static Object get(Object target, String field) {
        try {
            return field(target, field).get(target instanceof Class ? null : target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String field, Object value) {
        try {
            field(target, field).set(target instanceof Class ? null : target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object target, String name) {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name + " in " + target);
    }

    /** From a fresh start: skips the splash and waits for the title menu. */
    Game title() {
        waitFor("the splash countdown", () -> (Integer) get(canvas, "tick") < 9);
        press(SELECT);
        waitFor("the title menu", () -> menu() != null);
        return this;
    }

    /** In a runMenu menu (the title's too): moves down line times and picks the line. */
    void choose(int line) {
        for (int i = 0; i < line; i++) press(DOWN);
        press(SELECT);
    }

    /** From the title menu: a new game, its opening text closed, the hero free to walk. */
    Game newGame() {
        choose(1);
        closeText();
        waitFor("the village", () -> state() == 101);
        settle();
        return this;
    }

    /** In play on the map: no fade running and the frame loop taking keys. */
    boolean ready() {
        return !(Boolean) get(screen(), "busy") && (Byte) get(canvas, "fadeState") < 0 && !text();
    }

    /**
     * Waits until two frames of play have run, so that the key reset that follows a closed menu
     * or text has happened and the next press counts.
     */
    void settle() {
        waitFor("play", this::ready);
        int start = screen().counters[0];
        waitFor("two frames of play", () -> screen().counters[0] - start >= 2 && ready());
    }

    /**
     * Waits until the frame running now has ended (the next one has begun, or the game is over),
     * for the state that frame still writes after the field a wait has seen.
     */
    void nextFrame() {
        int frame = screen().counters[0];
        waitFor("the next frame", () -> screen().counters[0] != frame || gameOver());
    }

    boolean gameOver() {
        return (Boolean) get(screen(), "gameOver");
    }

    /** A text panel is open. */
    boolean text() {
        return get(canvas, "dialogLines") != null;
    }

    /**
     * Waits for a text panel and for its loop to poll keys (it clears them as it opens), closes
     * it with select and waits until it is gone or replaced; returns its lines joined by spaces.
     */
    String closeText() {
        waitFor("a text panel", this::text);
        Object lines = get(canvas, "dialogLines");
        Object tick = get(canvas, "tick");
        waitFor("the panel's loop", () -> !tick.equals(get(canvas, "tick")));
        press(SELECT);
        waitFor("the panel to close", () -> get(canvas, "dialogLines") != lines);
        return String.join(" ", (String[]) lines);
    }

    /** From the start: walks down to the chest, opens it and returns its texts joined by spaces. */
    String openChest() {
        walk(DOWN, 300);
        press(KEY_1);
        String shown = closeText() + " " + closeText() + " " + closeText();
        settle();
        return shown;
    }

    /** On the map: opens the in-game menu and picks its fifth icon, the system menu. */
    void systemMenu() {
        settle();
        press(SOFT_LEFT);
        waitFor("the in-game menu", () -> screen().screen == 0);
        while ((Byte) get(screen(), "mainMenuIndex") != 4) press(LEFT);
        press(SELECT);
        waitFor("the system menu", () -> menu() != null);
    }

    /** The battle phase: 0 the command bar, 4 skills, 5 items, 6 to 9 the animations. */
    int phase() {
        return (Integer) get(screen(), "phase");
    }

    /** At the battle's command bar, moves to the command and picks it. */
    void command(int index) {
        waitFor("the command bar", () -> phase() == 0 && !text());
        while ((Short) get(screen(), "menuIndex") != index) press(RIGHT);
        press(SELECT);
    }

    /**
     * Attacks until the battle is over, closing its texts, and waits for play after it (the
     * battle's last frame still runs the beaten actor's script) or the game's end; returns them.
     */
    String fight() {
        StringBuilder texts = new StringBuilder();
        waitFor("the battle's end", () -> {
            if (text()) {
                texts.append(closeText()).append(' ');
            } else if (screen().screen == 8 && phase() == 0) {
                command(0);
            }
            return screen().screen != 8 && !text();
        });
        nextFrame();
        if (!gameOver()) settle();
        return texts.toString();
    }

    /**
     * Holds a direction until the hero's x (left, right) or y (up, down) reaches the pixel
     * target, or he stops moving, then releases it and waits until he stands.
     */
    void walk(int key, int target) {
        Hero hero = screen().hero;
        int axis = key == LEFT || key == RIGHT ? 0 : 1;
        int sign = key == RIGHT || key == DOWN ? 1 : -1;
        hold(key);
        int[] last = { hero.position[axis], 0 };
        waitFor("the hero to reach " + target, () -> {
            // The frame loop still walks him two 4-pixel steps after the release.
            if ((target - hero.position[axis]) * sign <= 8) return true;
            last[1] = hero.position[axis] == last[0] ? last[1] + 1 : 0;
            last[0] = hero.position[axis];
            return last[1] > 25;
        });
        release(key);
        waitFor("the hero to stop", () -> hero.state[10] == 0);
    }

    /** The actor on the current map that runs script id. */
    Actor actor(int script) {
        for (Object o : screen().entities) {
            if (((Actor) o).state[8] == script) return (Actor) o;
        }
        throw new AssertionError("no actor with script " + script);
    }

    int mapId() {
        return ((int[]) get(screen(), "counters"))[1] >> 16 & 0xFF;
    }

    int gold() {
        return (Integer) get(screen(), "gold");
    }

    byte[] inventory() {
        return (byte[]) get(screen(), "inventory");
    }

    /** Member 0's row: 1 experience, 2 HP, 8 MP, 10 and 11 equipment; see GameScreen.party. */
    short[] hero() {
        return ((short[][]) get(screen(), "party"))[0];
    }

    /** Calls a private method; arguments of int, boolean and reference types. */
    static Object call(Object target, String name, Object... args) {
        for (java.lang.reflect.Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
