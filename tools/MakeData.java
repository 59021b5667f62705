/*
 * Writes the game's data into src/main/resources: the resource pack /1.png, the image pack /2.png,
 * the battle backdrops /0001.png to /0003.png and the sounds /bg.mid, /hit.wav and /skills.wav,
 * in the layout ResourceCanvas and GameScreen read. Art is plain single-colour placeholders and the
 * sounds are silent. Run from the project's root: java tools/MakeData.java
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * main fills the static tables through the small builder methods, then writes everything out. Each
 * builder returns the new entry's index, which later entries and cells use as a reference.
 */
public class MakeData {
    /**
     * A relative path, and FileOutputStream does not create directories, so this folder must
     * already exist.
     */
    static final String OUT = "src/main/resources/";

    // Images of /2.png: colour and size.
    static final int[][] IMAGES = {
        { 0x3a7d2a, 24, 24 }, // 0 village floor
        { 0x707070, 24, 24 }, // 1 wall
        { 0x8b5a2b, 20, 20 }, // 2 rock
        { 0x2050e0, 16, 20 }, // 3 hero
        { 0xe0c020, 16, 20 }, // 4 merchant
        { 0x9030c0, 16, 20 }, // 5 sage
        { 0xe08020, 16, 20 }, // 6 villager
        { 0xa07010, 16, 16 }, // 7 chest
        { 0x30e060, 16, 12 }, // 8 slime
        { 0xc02020, 24, 28 }, // 9 boss
        { 0xd0d0ff, 8, 8 }, // 10 window pieces
        { 0xffffff, 6, 6 }, // 11 arrows
        { 0x602020, 96, 64 }, // 12 splash
        { 0x203060, 120, 80 }, // 13 title backdrop
        { 0x604020, 160, 16 }, // 14 battle stage
        { 0xe04040, 16, 16 }, // 15 attack icon
        { 0x40c0e0, 16, 16 }, // 16 skill icon
        { 0x40e040, 16, 16 }, // 17 item icon
        { 0xc0c0c0, 16, 16 }, // 18 flee icon
        { 0x404040, 20, 20 }, // 19 icon back plate
        { 0xf0a0a0, 16, 16 }, // 20 status icon
        { 0xa0a0f0, 16, 16 }, // 21 skills icon
        { 0xa0f0a0, 16, 16 }, // 22 equipment icon
        { 0xf0f0a0, 16, 16 }, // 23 items icon
        { 0xa0f0f0, 16, 16 }, // 24 system icon
        { 0x8fbc5a, 24, 24 }, // 25 field floor
        { 0xf0f0a0, 16, 20 }, // 26 hero's second form
        { 0x6b4a2b, 24, 24 }, // 27 fence
    };

    /**
     * Grown only by part, group and set. Main writes them out in the same order, so a returned
     * index is also the entry's position in the pack.
     */
    static List<int[]> parts = new ArrayList<int[]>();
    static List<int[]> groups = new ArrayList<int[]>();
    static List<Object[]> sets = new ArrayList<Object[]>();

    static int part(int image, int w, int h) {
        return part(image, w, h, 0);
    }

    /** flip: 0 plain, 1 and 3 quarter turns, 2 a half turn, 4 and 5 mirrors. */
    static int part(int image, int w, int h, int flip) {
        // Word 0 holds the image id from bit 24 and two 12-bit fields. Word 1 holds flip from bit
        // 24 and w and h in 12 bits each, so part(10, 6, 6) gives a second word of 0x6006.
        parts.add(new int[] { image << 24 | 2048 << 12 | 2048, flip << 24 | w << 12 | h });
        return parts.size() - 1;
    }

    static int part(int image) {
        // The part covers the whole image, using its size from IMAGES.
        return part(image, IMAGES[image][1], IMAGES[image][2]);
    }

    static int entry(int part, int dx, int dy) {
        // dx and dy are biased by 512 into 10-bit fields, so they must stay within -512 to 511.
        // Example: entry(5, -2, 0) is 5 << 20 | 510 << 10 | 512.
        return part << 20 | (dx + 512) << 10 | (dy + 512);
    }

    static int group(int... entries) {
        groups.add(entries);
        // Bit 31 marks a group reference. An entry never sets it while its part index is under
        // 2048.
        return 1 << 31 | (groups.size() - 1);
    }

    static int flags(int delay, int phase, int step, int halfW, int halfH) {
        // Field widths: delay 4 bits, phase 6, step 6, halfW 8, halfH 8.
        return delay | phase << 4 | step << 10 | halfW << 16 | halfH << 24;
    }

    static int set(int flags, int[]... frameGroups) {
        // Flags are boxed with the frame groups and unboxed again when main writes the sets.
        sets.add(new Object[] { flags, frameGroups });
        return sets.size() - 1;
    }

    /** A map actor: idle and walking groups for the four directions, then its portrait. */
    static int actor(int flags, int body) {
        // Nine groups: 0-3 idle and 4-7 walking, one per direction, each only bobbing the body up
        // by 1 or 2 pixels, and 8 a single frame for the portrait.
        int[][] g = new int[9][];
        for (int d = 0; d < 4; d++) {
            g[d] = new int[] { entry(body, 0, 0), entry(body, 0, -1) };
            g[d + 4] = new int[] { entry(body, 0, 0), entry(body, 0, -2) };
        }
        g[8] = new int[] { entry(body, 0, 0) };
        return set(flags, g);
    }

    /** A battle side: idle, attack, second attack or skill, hit or skill, hurt; dir faces the foe. */
    static int fighter(int body, int dir) {
        int[] attack = new int[7];
        int[] strong = new int[7];
        // The lunge goes out to 24 and back. dir flips it sideways (-1 for the hero, 1 for foes),
        // and the strong version also rises by half, so offset 24 lifts by 12.
        int[] offsets = { 0, 8, 16, 24, 16, 8, 0 };
        for (int i = 0; i < 7; i++) {
            attack[i] = entry(body, dir * offsets[i], 0);
            strong[i] = entry(body, dir * offsets[i], -offsets[i] / 2);
        }
        // The five groups in the order the javadoc lists.
        return set(flags(0, 0, 0, 8, 10), new int[] { entry(body, 0, 0), entry(body, 0, -1) }, attack,
                strong, new int[] { entry(body, -2, 0), entry(body, 2, 0), entry(body, 0, 0) },
                new int[] { entry(body, -dir * 4, 0), entry(body, 0, 0) });
    }

    /** A script instruction; see GameScreen.runScript. */
    static int ins(int type, int cond, int opcode, int rest) {
        // type takes bits 28-31, cond 24-27, opcode 20-23, and rest the low 20 bits. Example:
        // ins(7, 1, 6, give(0, 100)) is 7 << 28 | 1 << 24 | 6 << 20 | 600.
        return type << 28 | cond << 24 | opcode << 20 | rest;
    }

    static int show(int layer, int dir) {
        return layer << 12 | dir;
    }

    static int mapChange(int map, int col, int row, int dir) {
        // col and row get 5 bits each and dir 2. Example: mapChange(1, 1, 4, 1) is 4096 + 128 + 16
        // + 1 = 4241.
        return map << 12 | col << 7 | row << 2 | dir;
    }

    static int give(int target, int amount) {
        // amount is biased by 500 into the low 10 bits, so it must lie in -500 to 523. give(0,
        // 100) is 600.
        return target << 10 | (amount + 500);
    }

    static int cell(int ground, int object, int sprite, int script) {
        // Ground, object and sprite take 4 bits each, and the script starts at bit 12, matching
        // the masks map writes.
        return ground | object << 4 | sprite << 8 | script << 12;
    }

    static void ints(DataOutputStream out, int[] a) throws Exception {
        // Null writes a zero count, the same bytes as an empty array.
        if (a == null) {
            out.writeShort(0);
            return;
        }
        out.writeShort(a.length);
        for (int v : a) out.writeInt(v);
    }

    /**
     * No null check here; writeShort keeps only the low 16 bits of each value.
     */
    static void shorts(DataOutputStream out, int[] a) throws Exception {
        out.writeShort(a.length);
        for (int v : a) out.writeShort(v);
    }

    static void strings(DataOutputStream out, String[] a) throws Exception {
        if (a == null) {
            out.writeShort(0);
            return;
        }
        out.writeShort(a.length);
        for (String s : a) out.writeUTF(s);
    }

    /**
     * The image ids the set draws from, then its frame entries and group references.
     */
    static byte[] frameSet(int[] imageIds, int[] frames) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        shorts(out, imageIds);
        ints(out, frames);
        return b.toByteArray();
    }

    /** A record table; field 0 is the name, the others whole ints in value order. */
    static byte[] table(String[] fields, int[][] records) throws Exception {
        // Header: field count, record count, field names, then one descriptor per field. The
        // descriptors use the shape RulesTest's slot builds: 0 is text 0, and each later field f
        // is type 1 at word f - 1, shift 0, width 32.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeShort(fields.length);
        out.writeShort(records.length);
        for (String f : fields) out.writeUTF(f);
        out.writeInt(0);
        for (int f = 1; f < fields.length; f++) out.writeInt(1 | (f - 1) << 8 | 32 << 24);
        out.writeShort(1);
        out.writeShort(fields.length - 1);
        for (int r = 0; r < records.length; r++) {
            // Records are named from field 0 plus the index, such as item7. Index 0 of each record
            // array is skipped, and missing values write 0, so { 0, 3 } means type 3 with every
            // other field 0.
            out.writeUTF(fields[0] + r);
            for (int f = 1; f < fields.length; f++) out.writeInt(f < records[r].length ? records[r][f] : 0);
        }
        return b.toByteArray();
    }

    /**
     * A map or battle scene: grounds are {part, block mask} per ground value, objects and sprites
     * the animation sets per value, scripts the texts and instructions per script id from 1.
     */
    static byte[] map(String name, int[] imageIds, int[][] grounds, int[] objects, int[] sprites,
            Object[][] scripts, int[][] cells) throws Exception {
        // Layout: name, image ids, an empty text array and an empty int array, the grid header and
        // masks, then grounds, object and sprite tables, scripts and the cells.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeUTF(name);
        shorts(out, imageIds);
        strings(out, null);
        ints(out, null);
        // Square grid of 24-pixel cells: ground bits 0-3, objects 4-7, sprites 8-11, scripts 12-19.
        out.write(new byte[] { 0, 0, 4, 8, 12, 20, 24, 0, 24, 0, 24, 24 });
        for (int mask : new int[] { 15, 15, 15, 255, 0 }) out.writeInt(mask);
        out.writeShort(grounds.length);
        for (int[] g : grounds) {
            out.writeShort(g[0]);
            out.writeShort(g[1]);
        }
        for (int[] a : new int[][] { objects, sprites }) {
            out.writeShort(a.length);
            // Set indices go out as single bytes, so each must be under 256.
            for (int v : a) out.writeByte(v);
        }
        out.writeShort(scripts.length);
        for (Object[] s : scripts) {
            strings(out, (String[]) s[0]);
            ints(out, (int[]) s[1]);
        }
        // The width comes from row 0, the height from the row count, one byte each. A map with no
        // cells, such as the battle scene, writes 0 by 0.
        out.writeByte(cells.length == 0 ? 0 : cells[0].length);
        out.writeByte(cells.length);
        for (int[] row : cells) for (int v : row) out.writeInt(v);
        return b.toByteArray();
    }

    /** Lays a map out from rows of characters; each key character names a cell value. */
    static int[][] layout(String[] rows, String keys, int[] values) {
        // Every row gets row 0's length, so a longer row throws. A character missing from keys
        // gives indexOf -1 and also throws.
        int[][] cells = new int[rows.length][rows[0].length()];
        for (int r = 0; r < rows.length; r++)
            for (int c = 0; c < rows[r].length(); c++)
                cells[r][c] = values[keys.indexOf(rows[r].charAt(c))];
        return cells;
    }

    static byte[] png(int colour, int w, int h) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, colour);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    static void write(String name, byte[] data) throws Exception {
        FileOutputStream f = new FileOutputStream(OUT + name);
        f.write(data);
        f.close();
    }

    /** A silent sound: a MIDI file with one empty track, or a WAV of 8-bit silence. */
    static byte[] silence(boolean midi) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        // A standard MIDI file: header chunk of length 6, format 0, one track, 96 ticks per
        // quarter note.
        if (midi) {
            out.writeBytes("MThd");
            out.writeInt(6);
            out.writeShort(0);
            out.writeShort(1);
            out.writeShort(96);
            out.writeBytes("MTrk");
            // A delay of one beat, then the end of the track.
            out.writeInt(4);
            out.write(new byte[] { 0x60, (byte) 0xFF, 0x2F, 0x00 });
            return b.toByteArray();
        }
        // 800 samples at 8000 Hz is a tenth of a second.
        int samples = 800;
        out.writeBytes("RIFF");
        // DataOutputStream writes big-endian and WAV is little-endian, so every number is
        // byte-reversed. The RIFF size is 36 header bytes plus the data.
        out.writeInt(Integer.reverseBytes(36 + samples));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        // PCM format, one channel, 8000 Hz, byte rate 8000 (8000 * 1 channel * 1 byte), block
        // align 1, 8 bits per sample.
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 8));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(samples));
        // 0x80 is the midpoint of unsigned 8-bit PCM, so every sample is silent.
        for (int i = 0; i < samples; i++) out.writeByte(0x80);
        return b.toByteArray();
    }

    static String[] strings() {
        // Each string's index is its text id, and '\n' separates the lines within a text. The %0
        // and %1 markers are the placeholders formatText fills.
        String[] s = new String[23];
        s[0] = "Continue\nNew game\nAbout\nHelp\nCredits\nExit";
        s[1] = "Save\nLoad\nSound: on\nHelp\nQuit to title\nExit";
        s[2] = "A small role-playing game.\nWalk the village, talk to\nits people and face the\nslime and its master\nin the field beyond.";
        s[3] = "Arrows: walk. A new direction turns you, the same one walks.\nKey 1: talk to what is near.\nLeft soft key: menu.\nSelect: confirm.\nRight soft key: back.";
        s[4] = "Press any key\nloss v1.0\n-\nNo saved game.\nGame saved.\nSave failed.";
        s[5] = "OK\nCancel\nNext\nClose";
        s[6] = "Load the saved game?";
        s[7] = "Save the game first?";
        s[8] = "Lv \nXP\nHP\nHP base\nAttack\nDefence\nEvade\nMP base\nMP";
        s[9] = "Hero";
        s[10] = "Skill\nLevel";
        s[11] = "Fire\nStorm\nIce\nHoly";
        s[12] = "Weapon\nArmour";
        s[13] = "Item\nOwned";
        s[14] = "Status\nSkills\nEquip\nItems\nSystem";
        s[15] = "Back\nChange\nBack\nEquip\nBack\nUse\nBack\nBuy\nLeave";
        s[16] = "Attack\nSkill\nItem\nFlee";
        s[17] = "You gain %0 XP.\nYou found gold: \nNothing here.\nGold: \nNot enough gold.\n%0 %1\nBuy this?\n"
                + "Not enough MP.\nYou were defeated.\nLevel up!\n-\n-\nYou cannot flee!\nHP +%0\nMP +%0\nSound: off";
        s[18] = "Item\nPrice";
        StringBuilder names = new StringBuilder("Potion\nEther\nSword\nArmour\nRing\nShield\nCharm\nCrystal\nKey\nMap\n"
                + "Herb\nBerry\nTonic");
        // Thirteen named items plus Relic 13 to Relic 27 give 28 names, one per item record.
        for (int i = 13; i < 28; i++) names.append("\nRelic ").append(i);
        s[19] = names.toString();
        s[20] = "HP\nMP\nPower\nEvade\nAttack\nDefence\nMax HP\nMax MP";
        // New Game shows only line 0 of string 21 (getText(21, 0)), so no '\n' can break it: the
        // seven spaces after "is" fill the panel's second line, and "your" starts the third.
        s[21] = "Long ago, a slime and its master came to the fields. Now it is       your turn to face them.";
        s[22] = "loss\nMade by the loss team.\nArt and sound are placeholders.";
        return s;
    }

    public static void main(String[] args) throws Exception {
        // Parts and sprite groups.
        int floor = part(0), wall = part(1), rock = part(2), hero = part(3), merchant = part(4);
        int sage = part(5), villager = part(6), chest = part(7), slime = part(8), boss = part(9);
        int corner = part(10, 6, 6), edgeH = part(10, 8, 2), edgeV = part(10, 2, 8);
        int arrowV = part(11, 5, 3), arrowH = part(11, 3, 5);
        int splash = part(12), title = part(13), stage = part(14);
        int[] commands = new int[4];
        // part is called inside the loops, so the icons take the next part indices in order.
        for (int i = 0; i < 4; i++) commands[i] = entry(part(15 + i), 0, 0);
        int plate = part(19);
        int[] icons = new int[5];
        for (int i = 0; i < 5; i++) icons[i] = entry(part(20 + i), 0, 0);
        // fenceV is the same 24x4 region with flip 1, a quarter turn.
        int field = part(25), heroForm = part(26), fenceH = part(27, 24, 4), fenceV = part(27, 24, 4, 1);

        int window = group(entry(corner, 0, 0), entry(corner, 0, 0), entry(corner, 0, 0), entry(corner, 0, 0),
                entry(edgeH, 0, -2), entry(edgeV, -2, 0));
        int scroll = group(entry(arrowV, 4, -4), entry(arrowH, 0, -4), entry(arrowH, 0, -4), entry(arrowV, -4, -4));
        int pointers = group(entry(arrowH, -3, 0), entry(arrowH, 3, 0));
        int commandIcons = group(commands);
        int menuIcons = group(icons);

        // Animation sets: map actors, objects, then the battle sides.
        int heroSet = actor(flags(0, 0, 4, 8, 8), hero);
        int merchantSet = actor(flags(4, 1, 0, 10, 10), merchant);
        int sageSet = actor(flags(4, 1, 0, 10, 10), sage);
        int villagerSet = actor(flags(2, 2, 2, 10, 10), villager);
        int chestSet = actor(flags(4, 1, 0, 10, 10), chest);
        int slimeSet = actor(flags(2, 10, 2, 10, 10), slime);
        int bossSet = actor(flags(4, 1, 0, 12, 12), boss);
        int rockSet = set(flags(0, 0, 0, 0, 0), new int[] { entry(rock, 0, 0) });
        int fenceHSet = set(flags(0, 1, 0, 12, 2), new int[] { entry(fenceH, 0, 0) });
        int fenceVSet = set(flags(0, 1, 0, 2, 12), new int[] { entry(fenceV, 0, 0) });
        // The hero and his second form face the foe with -1. The slime and boss appear twice,
        // facing back with 1.
        int[] battleSets = { fighter(hero, -1), fighter(heroForm, -1), fighter(slime, 1), fighter(boss, 1),
            fighter(slime, 1), fighter(boss, 1) };

        // Frame sets: splash, title backdrop, window pieces, unused, battle stage, icons.
        byte[][] frameSets = {
            frameSet(new int[] { 12 }, new int[] { entry(splash, 0, 0) }),
            frameSet(new int[] { 13 }, new int[] { entry(title, 0, 0) }),
            frameSet(new int[] { 10, 11 }, new int[] { window, scroll, pointers }),
            null,
            frameSet(new int[] { 14 }, new int[] { entry(stage, 0, 0) }),
            frameSet(new int[] { 15, 16, 17, 18, 19, 20, 21, 22, 23, 24 },
                    new int[] { commandIcons, entry(plate, 0, 0), menuIcons }),
        };

        // Record tables: enemies (level, HP base, three stats) and the 28 items (type, HP, MP,
        // power, evade, attack, defence, max-HP bonus, price, max-MP bonus).
        byte[] enemies = table(new String[] { "enemy", "level", "hp", "attack", "defence", "evade" },
                new int[][] { { 0, 1, 10, 10, 10, 10 }, { 0, 1, 3, 120, 120, 120 }, { 0, 5, 12, 40, 40, 40 } });
        // Each record defaults to { 0, 3 }, type 3 with all values 0. Example: the sword's { 0, 1,
        // 0, 0, 5, 0, 20, 0, 0, 200 } is type 1, power 5, attack 20, price 200.
        int[][] itemRecords = new int[28][];
        for (int i = 0; i < 28; i++) itemRecords[i] = new int[] { 0, 3 };
        itemRecords[0] = new int[] { 0, 0, 100, 0, 0, 0, 0, 0, 0, 50 };
        itemRecords[1] = new int[] { 0, 0, 0, 50, 0, 0, 0, 0, 0, 80 };
        itemRecords[2] = new int[] { 0, 1, 0, 0, 5, 0, 20, 0, 0, 200 };
        itemRecords[3] = new int[] { 0, 2, 0, 0, 0, 5, 0, 10, 1, 150 };
        itemRecords[7] = new int[] { 0, 4 };
        itemRecords[10] = new int[] { 0, 0, 30, 0, 0, 0, 0, 0, 0, 20 };
        itemRecords[11] = new int[] { 0, 0, 0, 20, 0, 0, 0, 0, 0, 30 };
        itemRecords[12] = new int[] { 0, 0, 60, 20, 0, 0, 0, 0, 0, 60 };
        byte[] items = table(new String[] { "item", "type", "hp", "mp", "power", "evade", "attack", "defence",
            "maxhp", "price", "maxmp" }, itemRecords);

        // Map 0, the village: merchant (script 1), sage (2), villager (3), chest (5: gold, sword and
        // armour once), exit (6, two cells tall);
        // script 4 is left out, as byte 4 of the map's slot is the form-change flag.
        int[][] village = layout(new String[] {
            "############",
            "#..........#",
            "#....m.....#",
            "#..........#",
            "#..r....s..e",
            "#..........e",
            "#......hhhh#",
            "#.c....v.w.#",
            "#......v...#",
            "############" }, "#.mrsehvcw", new int[] { cell(2, 0, 0, 0), cell(1, 0, 0, 0), cell(1, 0, 2, 1),
            cell(1, 1, 0, 0), cell(1, 0, 3, 2), cell(1, 0, 0, 6), cell(1, 2, 0, 0), cell(1, 3, 0, 0),
            cell(1, 0, 5, 5), cell(1, 0, 4, 3) });
        // Position n holds script n + 1. In give, target 0 is gold and target n is item n - 1, as
        // the tests expect: give(3, 1) fills inventory slot 2 with the sword, and give(8, 1) fills
        // slot 7 with the crystal.
        Object[][] villageScripts = {
            { new String[] { "@Welcome, traveller!\n@Have a look at my wares." },
                new int[] { ins(1, 0, 5, show(0, 3)), ins(7, 0, 0, 0), ins(7, 0, 4, 0) } },
            { new String[] { "Take a gift for the road.\nA potion\nThe crystal" },
                new int[] { ins(1, 0, 5, show(0, 3)), ins(7, 0, 12, 0), ins(11, 2, 6, give(1, 1)),
                    ins(11, 3, 6, give(8, 1)), ins(11, 3, 3, 0 << 12 | 4 << 4 | 7) } },
            { new String[] { "@Lovely weather for a walk." },
                new int[] { ins(1, 0, 5, show(0, 3)), ins(7, 0, 0, 0) } },
            { null, null },
            { new String[] { "You found 100 gold!", "The chest is empty." },
                new int[] { ins(1, 0, 5, show(0, 3)), ins(7, 1, 0, 0), ins(7, 1, 6, give(0, 100)),
                    ins(7, 1, 6, give(3, 1)), ins(7, 1, 6, give(4, 1)), ins(7, 1, 3, 0 << 12 | 5 << 4 | 2),
                    ins(7, 2, 0, 1 << 10) } },
            { null, new int[] { ins(4, 0, 1, mapChange(1, 1, 4, 1)) } },
        };

        // Map 1, the field: the way back (script 1, two cells tall), the slime (2, enemy 1), the boss
        // (3, enemy 2).
        int[][] fieldCells = layout(new String[] {
            "##########",
            "#........#",
            "#.....b..#",
            "e........#",
            "e........#",
            "#........#",
            "#....s...#",
            "##########" }, "#.esb", new int[] { cell(2, 0, 0, 0), cell(1, 0, 0, 0), cell(1, 0, 0, 1),
            cell(1, 0, 2, 2), cell(1, 0, 3, 3) });
        // The way back, mapChange(0, 10, 5, 0), lands on column 10 of row 5, the floor cell beside
        // the village exit.
        Object[][] fieldScripts = {
            { null, new int[] { ins(4, 0, 1, mapChange(0, 10, 5, 0)) } },
            { null, new int[] { ins(1, 1, 5, show(1, 0)), ins(4, 0, 9, 0), ins(12, 0, 8, 1 << 10 | 2 << 5 | 2) } },
            { new String[] { "@So you have come at last.\n@Face me!" },
                new int[] { ins(1, 0, 5, show(2, 3)), ins(7, 0, 0, 0), ins(7, 0, 9, 102), ins(12, 0, 9, 101) } },
        };

        // Cell values line up with these arrays one-based. Sprite 2 in the m cell pairs with
        // merchantSet at index 1, and object 1 in the r cell with rockSet at index 0.
        byte[] map0 = map("Village", new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 27 },
                new int[][] { { floor, 0 }, { wall, 15 } }, new int[] { rockSet, fenceHSet, fenceVSet },
                new int[] { heroSet, merchantSet, sageSet, villagerSet, chestSet }, villageScripts, village);
        byte[] map1 = map("Field", new int[] { 25, 1, 3, 8, 9 }, new int[][] { { field, 0 }, { wall, 15 } },
                new int[0], new int[] { heroSet, slimeSet, bossSet }, fieldScripts, fieldCells);
        // The battle scene has no ground, objects, scripts or cells, only the six battle sides as
        // its sprites.
        byte[] battle = map("Battle", new int[] { 3, 8, 9, 26 }, new int[0][], new int[0], new int[] {
            battleSets[0], battleSets[1], battleSets[2], battleSets[3], battleSets[4], battleSets[5] },
                new Object[0][], new int[0][]);

        // The pack's body after the section tables, with each block's offset noted.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeUTF("loss");
        strings(out, strings());
        // The start script places him on map 0, column 2, row 2, the start cell TitleTest checks.
        ints(out, new int[] { ins(0, 0, 1, mapChange(0, 2, 2, 3)) });
        out.writeShort(parts.size());
        for (int[] p : parts) {
            out.writeInt(p[0]);
            out.writeInt(p[1]);
        }
        out.writeShort(groups.size());
        for (int[] g : groups) ints(out, g);
        // The set count is a single byte, so there can be at most 255 sets.
        out.writeByte(sets.size());
        for (Object[] s : sets) {
            out.writeInt((Integer) s[0]);
            int[][] g = (int[][]) s[1];
            out.writeByte(g.length);
            for (int[] frames : g) ints(out, frames);
        }
        int sectionCount = 6;
        // Entry counts of the six sections, fixed before the sections are filled so the body's
        // offsets can be computed. Each entry must match the array later written for its section,
        // or every offset shifts.
        int[] lengths = { 0, 2, 0, IMAGES.length, frameSets.length, 14 };
        int start = 4;
        // Each section costs a 2-byte count plus 4 bytes per entry, after the 4-byte header: 4 + 2
        // + 10 + 2 + 114 + 26 + 58 = 216.
        for (int n : lengths) start += 2 + 4 * n;
        int[][] sections = new int[sectionCount][];
        // Offsets are measured from the start of /1.png: the section tables' size plus what the
        // body holds so far.
        sections[1] = new int[] { start + b.size(), 0 };
        out.write(enemies);
        sections[1][1] = start + b.size();
        out.write(items);
        sections[4] = new int[frameSets.length];
        for (int i = 0; i < frameSets.length; i++) {
            if (frameSets[i] == null) {
                // The empty slot reuses the previous offset. Index 0 must never be null, as there
                // is no earlier one.
                sections[4][i] = sections[4][i - 1];
                continue;
            }
            sections[4][i] = start + b.size();
            out.write(frameSets[i]);
        }
        sections[5] = new int[14];
        int village0 = start + b.size();
        out.write(map0);
        int field1 = start + b.size();
        out.write(map1);
        int battle12 = start + b.size();
        out.write(battle);
        // 14 map slots: slot 1 is the field, 12 and 13 the battle scene, and all the others the
        // village.
        for (int i = 0; i < 14; i++) sections[5][i] = i == 1 ? field1 : i >= 12 ? battle12 : village0;

        // /2.png: each image as a short length and its PNG bytes.
        ByteArrayOutputStream imagePack = new ByteArrayOutputStream();
        DataOutputStream imageOut = new DataOutputStream(imagePack);
        sections[3] = new int[IMAGES.length];
        for (int i = 0; i < IMAGES.length; i++) {
            // Image offsets count from the start of /2.png. Each PNG's length goes in a short, so
            // it must stay under 65536 bytes.
            sections[3][i] = imagePack.size();
            byte[] p = png(IMAGES[i][0], IMAGES[i][1], IMAGES[i][2]);
            imageOut.writeShort(p.length);
            imageOut.write(p);
        }

        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        DataOutputStream packOut = new DataOutputStream(pack);
        // The section count goes in the top byte and the pack's total length in the low 24 bits.
        packOut.writeInt(sectionCount << 24 | (start + b.size()));
        // Sections 0 and 2 are null and so go out as zero counts, matching their lengths of 0.
        for (int[] s : sections) ints(packOut, s);
        packOut.write(b.toByteArray());
        write("1.png", pack.toByteArray());
        write("2.png", imagePack.toByteArray());
        int[] backdrops = { 0x405080, 0x508040, 0x604060 };
        // Names 0001.png to 0003.png; the "000" prefix fits only single-digit numbers.
        for (int i = 0; i < 3; i++) write("000" + (i + 1) + ".png", png(backdrops[i], 240, 320));
        write("bg.mid", silence(true));
        write("hit.wav", silence(false));
        write("skills.wav", silence(false));
    }
}
