/*
 * Writes every resource file the game reads into the folder named by its one argument: PNG images,
 * MIDI tunes, and binary tables written with DataOutputStream, so shorts and ints are big-endian
 * and strings use writeUTF. main calls one method for each group, and each writes into the shared
 * static dir, which main must set first. The track data comes from two sides: imageSets describes
 * 13 track tiles by their units, turns and lane masks, and tracks builds each level as a list of
 * those tile numbers.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/*
 * Writes the game's resources into the folder given (src/main/resources):
 *   java tools/MakeResources.java src/main/resources
 * Art is plain placeholder blocks; the digit and soft-key strips carry their text.
 */
public class MakeResources {
    /**
     * Set by main before any writing; every file goes here and replaces a file of the same name.
     */
    static File dir;

    public static void main(String[] args) throws Exception {
        // args[0] is required; mkdirs also creates any missing parent folders.
        dir = new File(args[0]);
        dir.mkdirs();
        images();
        imageSets();
        cars();
        tracks();
        font();
        texts();
        write("fr", new byte[] {0, 0, 0, 0});   // packed data: no records, no groups
        write("vo", new byte[] {0, 0});         // vector sprites: none
        music("0.mid", new int[] {60, 64, 67, 72, 67, 64}, 4);
        music("1.mid", new int[] {57, 57, 64, 62, 60, 64}, 3);
        music("2.mid", new int[] {60, 67, 72}, 6);
    }

    static void png(String name, int w, int h, int rgb, String text, int cells) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        // The top byte of rgb is the alpha, so 0x00000000 gives a clear background behind the text
        // strips.
        g.setColor(new Color(rgb, true));
        g.fillRect(0, 0, w, h);
        if (text != null) {
            // One word a cell, separated by '|'
            String[] words = text.split("\\|", -1);
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, h - 2));
            for (int i = 0; i < cells; i++) {
                // Each word starts one pixel into its cell of w / cells pixels, e.g. 96 / 12 = 8
                // for the digits and 320 / 8 = 40 for the soft keys, on a baseline two pixels
                // above the bottom.
                g.drawString(words[i], i * (w / cells) + 1, h - 2);
            }
        }
        g.dispose();
        ImageIO.write(image, "png", new File(dir, name));
    }

    static void images() throws IOException {
        png("logo.png", 120, 60, 0xff2050a0, null, 0);
        png("flag.png", 16, 12, 0xffe0e0e0, null, 0);
        png("wheel.png", 12, 12, 0xff303030, null, 0);
        png("win_cup.png", 40, 40, 0xffd4af37, null, 0);
        png("youlose.png", 40, 40, 0xff803030, null, 0);
        for (int i = 0; i < 3; i++) {
            // Each mirror image steps its colour by 0x202000 from the one before.
            png("Mirror" + i + ".png", 100, 30, 0xff305070 + i * 0x202000, null, 0);
        }
        png("l_1.png", 128, 96, 0xff204080, null, 0);       // splash
        png("l_8.png", 16, 16, 0xffc0c0c0, null, 0);        // lock
        png("l_23.png", 72, 12, 0xff6080a0, null, 0);       // six upgrade icons
        png("l_30.png", 100, 40, 0x00000000, null, 0);      // result board
        png("l_31.png", 14, 14, 0xffffd200, null, 0);       // arrows
        png("l_32.png", 96, 12, 0x00000000, "0|1|2|3|4|5|6|7|8|9||", 12);  // digits
        png("l_41.png", 16, 6, 0xff8c7a4a, null, 0);        // border tile
        png("l_42.png", 320, 14, 0x00000000, "|NO|BACK|OK||MENU||", 8);    // soft keys
    }

    /**
     * The slots imageSets marks as used; images writes an l_<slot>.png for each.
     */
    static final int[] SLOTS = {1, 8, 23, 30, 31, 32, 41, 42};

    static void imageSets() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);       // extra slots
        out.writeByte(43);      // image slots
        // Each of the 43 slots writes a zero frame byte and a count: 1 followed by one more zero
        // byte for a slot in SLOTS, 0 for any other.
        for (int i = 0; i < 43; i++) {
            boolean used = false;
            for (int s : SLOTS) {
                used |= s == i;
            }
            out.writeByte(0);   // one frame: the image is /l_<slot>.png
            out.writeShort(used ? 1 : 0);
            if (used) {
                out.writeByte(0);
            }
        }
        out.writeByte(0);
        out.writeByte(0);
        out.writeShort(0);      // map data
        // Track tiles 0-12: units a tile and the turn at each unit; masks block lanes (bits 0-2).
        int[] units = {1, 4, 3, 2, 1, 4, 3, 2, 1, 1, 1, 1, 1};
        // Each mask row has exactly units[t] entries, since the second tile table writes that
        // count and then the row's bytes. Tiles 4 to 7 repeat the unit counts of tiles 0 to 3 with
        // some lanes blocked, which tracks relies on when it adds 4.
        int[][] masks = {{0}, {0, 0, 0, 0}, {0, 0, 0}, {0, 0}, {1}, {0, 4, 0, 1}, {0, 2, 0}, {4, 0},
                {0}, {0}, {0}, {0}, {0}};
        out.writeShort(0);
        out.writeShort(13);
        for (int t = 0; t < 13; t++) {
            out.writeShort(units[t]);
            for (int u = 0; u < units[t]; u++) {
                // Only the first unit of tiles 9 to 12 turns, tiles 9 and 10 by -1 and tiles 11
                // and 12 by 1; every other unit is straight.
                out.writeByte(u == 0 && t >= 9 ? (t <= 10 ? -1 : 1) : 0);
            }
        }
        out.writeShort(0);
        out.writeShort(13);
        for (int t = 0; t < 13; t++) {
            out.writeShort(units[t]);
            for (int m : masks[t]) {
                out.writeByte(m);
            }
        }
        table(out, new int[] {0, 0, 2, 2, 1, 0, 2, 0, 2, 1, 1, 0, 0});   // mirror image a track
        table(out, new int[] {0, 0, 1, 1, 2, 0, 1, 0, 1, 2, 2, 0, 0});
        table(out, new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11});     // layout a level
        table(out, new int[] {12, 12, 13, 13, 14, 14});                  // speed factors
        table(out, new int[] {60, 64, 68, 72, 76, 80});                  // speed stats
        table(out, new int[] {50, 48, 46, 44, 42, 40});                  // acceleration, tenths
        table(out, new int[] {0, 2, 4, 6, 0, 2, 4, 6, 0, 2, 4, 6});       // start heading a layout
        table(out, new int[0]);                                          // car table
        out.writeShort(0);
        table(out, new int[0]);                                          // sprite table
        out.writeByte(5);       // traffic cars are copies of car 5
        out.writeByte(0);       // the ghost car of car 0
        out.writeShort(1);      // one event: the extra car is car 4
        out.writeByte(0);
        out.writeByte(4);
        write("l", bytes.toByteArray());
    }

    static void table(DataOutputStream out, int[] values) throws IOException {
        // The count is a short but each value goes out as one byte, keeping only its low eight
        // bits; every value written here is below 128.
        out.writeShort(values.length);
        for (int v : values) {
            out.writeByte(v);
        }
    }

    static void cars() throws IOException {
        int[][] colors = {{0xd02020, 0x202020, 0xf0f0f0, 0x2040d0}, {0x2060c0, 0xe0e0e0, 0x802080, 0x20a0a0},
                {0x20a040, 0x101010, 0xe0c020, 0xc06020}, {0xe0c020, 0x606060, 0x20a040, 0xd02020},
                {0x8040c0, 0xc0c0c0, 0x2060c0, 0xe08020}, {0x40a0e0, 0x404040, 0xe0e0e0, 0xa02020}};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Six cars follow the count, each 64 by 28 with baseline 24, then its number of colours
        // and each colour as a 24-bit RGB int.
        out.writeShort(6);
        for (int[] skins : colors) {
            out.writeByte(64);  // width
            out.writeByte(28);  // height
            out.writeByte(24);  // baseline
            out.writeByte(skins.length);
            for (int c : skins) {
                out.writeInt(c);
            }
        }
        write("spr", bytes.toByteArray());
    }

    /*
     * A loop: the start tile, then for each of the eight headings a run of straights and a turn.
     * Runs of opposite headings match, so the loop closes.
     */
    static void tracks() throws IOException {
        ByteArrayOutputStream trx = new ByteArrayOutputStream();
        ByteArrayOutputStream lv = new ByteArrayOutputStream();
        DataOutputStream trxOut = new DataOutputStream(trx);
        DataOutputStream lvOut = new DataOutputStream(lv);
        int[] stages = {0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 4};
        for (int level = 0; level < 12; level++) {
            // For level 0 the runs are 5, 1, 3 and 1, shared by headings k and k + 4; k == 4 gets
            // one more unit, matching the one-unit start tile before the k == 0 run.
            int[] run = {5 + level % 3, 1 + level % 2, 3 + level % 4 / 2, 1 + level / 6};
            ByteArrayOutputStream segments = new ByteArrayOutputStream();
            segments.write(8);
            for (int k = 0; k < 8; k++) {
                int n = run[k % 4] + (k == 4 ? 1 : 0);
                // Obstacle tiles go on every other heading, alternating with the level, and never
                // on level 0.
                boolean obstacles = (k + level) % 2 == 0 && level > 0;
                while (n > 0) {
                    // Splits a run into tiles of 4, 3, 2 and 1 units (tiles 1, 2, 3 and 0): a run
                    // of 6 gives tile 1 then tile 3, a run of 5 gives tile 1 then tile 0.
                    int tile = n >= 4 ? 1 : n == 3 ? 2 : n == 2 ? 3 : 0;
                    n -= tile == 0 ? 1 : 5 - tile;
                    segments.write(obstacles ? tile + 4 : tile);
                }
                // Each heading ends with a turn, tile 11 on even levels and tile 9 on odd ones, so
                // a level turns the same way all eight times.
                segments.write(level % 2 == 0 ? 11 : 9);
            }
            // Each track is its byte count as a short, then its tile numbers one byte each.
            trxOut.writeShort(segments.size());
            trxOut.write(segments.toByteArray());
            // The 4 is the count of bytes that follow in each level record.
            lvOut.writeShort(4);
            lvOut.writeByte(stages[level]);
            lvOut.writeByte(56 + level);    // slowest opponent's speed
            lvOut.writeByte(2);             // each next opponent faster by this
            lvOut.writeByte(1 + level / 4); // traffic cars
        }
        write("trx", trx.toByteArray());
        write("lv", lv.toByteArray());
    }

    static void font() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int[][] styles = {{0, 1, 0, 0xffffff}, {0, 1, 0, 0xffd200}, {0, 0, 8, 0xffffff}};
        out.writeByte(styles.length);
        for (int[] s : styles) {
            out.writeByte(s[0]);    // face
            out.writeByte(s[1]);    // style
            out.writeByte(s[2]);    // size
            out.writeInt(s[3]);     // colour
        }
        write("font", bytes.toByteArray());
    }

    static void texts() throws IOException {
        // texts has 89 entries and labels 67, one past the highest index each uses; fill leaves
        // every index not listed as an empty string, and an index past the end would throw.
        String[] texts = new String[89];
        String[][] t = {{"0", "Yes"}, {"1", "No"}, {"2", "OK"}, {"3", "Exit"}, {"4", "Continue"},
                {"5", "Back"}, {"6", "Main Menu"}, {"9", "Submit Score"}, {"11", "Retry"}, {"12", "Quit"},
                {"14", "About"}, {"15", "Player"}, {"16", "Race"}, {"17", "Language"}, {"18", "English"},
                {"20", "Resume"}, {"24", "Sound: On"}, {"25", "Sound: Off"}, {"27", "Reset Progress"},
                {"28", "High Scores"}, {"29", "Garage"}, {"30", "Submit your best score online?"},
                {"31", "Loading"}, {"33", "No high scores yet"}, {"37", "Locked"}, {"38", "Start"},
                {"50", "Leave the race?"}, {"52", "Visit the more games page now?"},
                {"53", "Do you want to enable sound?"}, {"55", "Quick Race"},
                {"56", "Do you want to exit the game?"}, {"58", "Track"}, {"65", "Game Help"},
                {"66", "Settings"}, {"67", "Clear all saved progress?"}, {"75", "Units"}, {"76", "mph"},
                {"77", "km/h"}, {"79", "Easy"}, {"80", "Medium"}, {"81", "Hard"}, {"82", "Difficulty"},
                {"83", "Wet Track"}, {"84", "Dry Track"}, {"86", "Options"}, {"87", "Tuning"},
                {"88", "Race (Wet)"}};
        fill(texts, t);
        String[] labels = new String[67];
        String[][] l = {{"2", "Speed"}, {"3", "0-100"}, {"4", "Upgrades"},
                {"20", "Career complete! Start a new game?"}, {"21", "Retry the race?"},
                {"22", "A quick red roadster."}, {"23", "A sturdy all-rounder."},
                {"24", "Light and nimble."}, {"25", "Built for dirt and dust."},
                {"26", "Fast after dark."}, {"27", "The fastest of them all."},
                {"66", "Steer clear of the crates on the road."}};
        fill(labels, l);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        strings(out, texts);
        // The file holds three string tables in order: texts, a table of one empty string, then
        // labels; each is a short count and then its strings, each a two-byte length and modified
        // UTF-8.
        strings(out, new String[] {""});
        strings(out, labels);
        write("text__en.txt", bytes.toByteArray());
    }

    static void fill(String[] table, String[][] entries) {
        java.util.Arrays.fill(table, "");
        for (String[] e : entries) {
            table[Integer.parseInt(e[0])] = e[1];
        }
    }

    static void strings(DataOutputStream out, String[] strings) throws IOException {
        out.writeShort(strings.length);
        for (String s : strings) {
            out.writeUTF(s);
        }
    }

    static void music(String name, int[] notes, int ticks) throws Exception {
        // At 4 ticks a quarter note, each note of 0.mid lasts one quarter; notes follow one
        // another with no gap at velocity 90, and the file is written as MIDI type 0.
        Sequence sequence = new Sequence(Sequence.PPQ, 4);
        Track track = sequence.createTrack();
        long tick = 0;
        for (int n : notes) {
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, n, 90), tick));
            tick += ticks;
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, n, 0), tick));
        }
        MidiSystem.write(sequence, 0, new File(dir, name));
    }

    static void write(String name, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        out.write(data);
        out.close();
    }
}
