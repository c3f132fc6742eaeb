/*
 * Builds every binary resource the game loads, reading text sources from the directory in the
 * first argument and writing into the directory in the second. main sets src and out first,
 * because text, lines and the map reader resolve against src and pack writes into out. Most
 * outputs go through pack, which wraps a list of byte arrays in an offset-indexed container.
 * Entries are built with Bin for little-endian bytes and UTF-16LE text, or with Be for the
 * big-endian data.bin tables. Images are flat-colour PNGs and every sound entry is one tiny MIDI
 * file.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/** Writes every /res/ file of the game from the readable sources in src/main/resdata. */
public class ResourceGenerator {
	static File src, out;

	/** One flat colour per sprite bank 0..40 (hero green, enemies red/orange/purple, pickups cyan, exit yellow). */
	static final int[] BANK_COLOURS = { 0x2E8B57, 0xC03030, 0xE06020, 0x9030A0, 0x556B2F, 0x8B4513, 0xFFA500, 0x404040,
			0xFFFFFF, 0xA0522D, 0xFF4500, 0xB0B0B0, 0xFF8C00, 0xF0F0F0, 0x00CED1, 0x4682B4, 0xFFE080, 0xE0E0A0, 0x708090,
			0x2F4F4F, 0x303030, 0x909090, 0xC8A060, 0x806040, 0x6080A0, 0xA0A060, 0x505080, 0x60A060, 0xA060A0, 0xE0C040,
			0xFFFF00, 0x80FF80, 0x8080FF, 0xC0C080, 0x60C0C0, 0xC06060, 0x6060C0, 0xA0A0A0, 0x808000, 0x008080, 0x87CEFA };
	/**
	 * A character's position here is its tile id ('.' 0, '#' 1, '=' 2), and COLLISION is indexed
	 * by that same id.
	 */
	static final String TILES = ".#=";
	static final int[] COLLISION = { 0, 4, 1 };

	public static void main(String[] args) throws Exception {
		// Headless mode lets BufferedImage and ImageIO run without a display.
		System.setProperty("java.awt.headless", "true");
		src = new File(args[0]);
		out = new File(args[1]);
		out.mkdirs();
		List<byte[]> e = new ArrayList<>();
		// Ids 0 to 40 use their own bank except 8 and 16, which fall back to bank 40 like every id
		// from 41 to 69; for example, id 7 uses bank 7 and id 55 uses bank 40.
		for (int id = 0; id < 70; id++)
			e.add(animation(id < 41 && id != 8 && id != 16 ? id : 40));
		pack("a.bin", e);
		e = new ArrayList<>();
		for (int bank = 0; bank < 41; bank++)
			e.add(spriteBank(bankSize(bank)));
		pack("t.bin", e);
		// The bank index is capped at 40, so all ten images of file 4 (indices 40 to 49) are bank
		// 40.
		for (int f = 0; f < 5; f++) {
			e = new ArrayList<>();
			for (int i = 0; i < 10; i++) {
				int bank = Math.min(f * 10 + i, 40);
				e.add(png(bankSize(bank), bankSize(bank), BANK_COLOURS[bank]));
			}
			pack("actorPng" + f + ".bin", e);
		}
		e = new ArrayList<>();
		// Maps are read as map0, map1 and so on up to the first missing number, so a gap in the
		// numbering ends the list there.
		for (int m = 0; new File(src, "maps/map" + m + ".txt").exists(); m++)
			e.add(map(Files.readAllLines(new File(src, "maps/map" + m + ".txt").toPath())));
		pack("m.bin", e);
		// One 48x16 image made of three 16-pixel-wide strips side by side.
		pack("mpng.bin", List.of(png(16, 16, 0xC2B280, 0x5A5A5A, 0x8B7D5B)));
		pack("data.bin", data());
		pack("text.bin", List.of(text("help0.txt"), text("help1.txt")));
		e = new ArrayList<>();
		// Task entries 0 to 8 are empty texts with zero lines, and entry 9 is the ending.
		for (int i = 0; i < 9; i++)
			e.add(text(null));
		e.add(text("ending.txt"));
		pack("task.bin", e);
		e = new ArrayList<>();
		// Each channel steps without carrying into the next for i up to 11; for example, i = 11
		// adds 0x6E5842 to give 0x8E8882.
		for (int i = 0; i < 12; i++)
			e.add(png(80, 80, 0x203040 + i * 0x0A0806));
		pack("cg.bin", e);
		e = new ArrayList<>();
		for (int i = 0; i < 9; i++)
			e.add(png(8, 8, 0x808080));
		e.add(png(240, 320, 0x1E3020));
		pack("other.bin", e);
		// Width, height and colour of l0.png to l3.png, which are written as plain files rather
		// than packed.
		int[][] splash = { { 160, 80, 0x203060 }, { 40, 20, 0x606060 }, { 160, 100, 0x305030 }, { 200, 120, 0x603020 } };
		for (int i = 0; i < 4; i++)
			Files.write(new File(out, "l" + i + ".png").toPath(), png(splash[i][0], splash[i][1], splash[i][2]));
		// A minimal Standard MIDI file: a six-byte header for format 0 with one track at 96 ticks
		// per quarter note, then a five-byte track that holds only an end-of-track event after the
		// variable-length delta 0x83 0x00, which is 384 ticks.
		byte[] midi = new Bin().b('M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 5,
				0x83, 0, 0xFF, 0x2F, 0).toByteArray();
		pack("sound.bin", List.of(midi, midi, midi));
		for (int f = 0; f < 5; f++) {
			e = new ArrayList<>();
			for (int i = 0; i < 10; i++) {
				File s = new File(src, "scripts/" + (f * 10 + i) + ".txt");
				// A missing script reads as empty, so its entry holds only the FF FE mark. CR is
				// stripped before LF becomes CRLF, so existing CRLF line ends do not turn into CR
				// CR LF.
				String t = s.exists() ? new String(Files.readAllBytes(s.toPath()), StandardCharsets.UTF_8) : "";
				e.add(new Bin().b(0xFF, 0xFE).utf16(t.replace("\r", "").replace("\n", "\r\n")).toByteArray());
			}
			pack("script" + f + ".bin", e);
		}
	}

	static int bankSize(int bank) {
		return bank == 8 || bank == 16 ? 8 : 16;
	}

	/** a.bin entry: one 16x16 box part, 64 sequences of 8 sub-frames, collision box (-6, 6, -8, 0). */
	static byte[] animation(int bank) {
		// b keeps only the low eight bits of each int, so -8 and -12 are stored as 0xF8 and 0xF4.
		Bin b = new Bin().b(0, bank).le(1, 2).le(1, 2).le(0, 2).b(-8, -12).le(64, 2);
		for (int s = 0; s < 64; s++)
			b.b(-6, 6, -8, 0).le(8, 2).b(0, 0, 0, 0, 0, 0, 0, 0);
		// Negative shorts go out in two's complement, so -16 becomes F0 FF.
		return b.le(-16, 2).le(16, 2).le(-32, 2).le(8, 2).toByteArray();
	}

	/** t.bin entry: 128 frames, all the whole (square) image. */
	static byte[] spriteBank(int size) {
		Bin b = new Bin().le(0, 2).le(128, 2);
		for (int i = 0; i < 128; i++)
			b.le(0, 2).le(0, 2).b(size, size);
		return b.toByteArray();
	}

	/** m.bin entry from a text grid: '.' floor, '#' wall (collision 4), '=' low wall (collision 1). */
	static byte[] map(List<String> g) {
		// Width is taken from the first row only, while every row is written in full, so the grid
		// must be rectangular for the two layers to line up.
		int w = g.get(0).length(), h = g.size();
		Bin b = new Bin().b(0, 0).le(w, 2).le(h, 2).b(16, 16);
		for (String row : g)
			for (char c : row.toCharArray())
				b.b(tile(c));
		b.b(0, 0, 8, 8);
		for (String row : g) {
			// Each collision row starts with a byte 1, so the row "#.=" becomes 1, 4, 0, 1.
			b.b(1);
			for (char c : row.toCharArray())
				b.b(COLLISION[tile(c)]);
		}
		return b.toByteArray();
	}

	static int tile(char c) {
		// Any character outside TILES, a space included, stops the whole build with an exception.
		if (TILES.indexOf(c) < 0)
			throw new IllegalArgumentException("bad map char " + c);
		return TILES.indexOf(c);
	}

	/** data.bin entries 0..7, big-endian as GameData and GameWorld read them. */
	static List<byte[]> data() throws IOException {
		List<byte[]> e = new ArrayList<>();
		// One Be serves every entry, and bytes() returns what was written and empties the buffer,
		// so each e.add receives only its own table.
		Be d = new Be();
		// Entry 0 holds, for each enemy row, its name and nine numbers: columns 5 to 7 as single
		// bytes and the rest as shorts.
		List<String[]> t = table("enemies.txt");
		d.writeByte(t.size());
		for (String[] r : t) {
			d.writeUTF(r[0]);
			for (int i = 1; i < 10; i++)
				if (i >= 5 && i <= 7)
					d.writeByte(n(r[i]));
				else
					d.writeShort(n(r[i]));
		}
		e.add(d.bytes());
		// Entry 1: its count byte counts lines, while each line adds one short for each number
		// before any '#'.
		List<String> upgrades = lines("upgrades.txt");
		d.writeByte(upgrades.size());
		for (String r : upgrades)
			for (String v : r.split("#")[0].trim().split("\\s+"))
				d.writeShort(n(v));
		e.add(d.bytes());
		t = table("shop.txt");
		d.writeByte(t.size());
		for (String[] r : t) {
			d.writeByte(n(r[0]));
			d.writeShort(n(r[1]));
			d.writeByte(n(r[2]));
			d.writeByte(n(r[3]));
			d.writeUTF(r[4]);
			d.writeUTF(r[5]);
		}
		e.add(d.bytes());
		List<List<int[]>> levels = new ArrayList<>();
		List<int[]> heads = new ArrayList<>();
		for (String l : lines("levels.txt")) {
			// Text after '#' is dropped and the word "level" removed before parsing, so "level 2 4
			// 7 1" yields {2, 4, 7, 1}. Header lines must number levels 0, 1, 2 in order, and a
			// record line before the first header makes get(-1) throw.
			int[] v = ints(l.split("#")[0].replace("level", ""));
			if (l.startsWith("level")) {
				if (v[0] != levels.size())
					throw new IllegalArgumentException("level " + v[0] + " out of order");
				heads.add(v);
				levels.add(new ArrayList<>());
			} else
				levels.get(levels.size() - 1).add(v);
		}
		// Entry 3: mission row i pairs with level i, whose spawn records of types 1 to 3 are
		// counted as its enemies; a mission row with no matching level throws.
		t = table("missions.txt");
		d.writeByte(t.size());
		for (int i = 0; i < t.size(); i++) {
			String[] r = t.get(i);
			int enemies = 0;
			for (int[] rec : levels.get(i))
				if (rec[0] >= 1 && rec[0] <= 3)
					enemies++;
			d.writeByte(n(r[0]));
			d.writeUTF(r[1]);
			d.writeShort(enemies);
			d.writeShort(0);
			d.writeUTF("");
			d.writeShort(n(r[2]));
			d.writeShort(n(r[3]));
			d.writeUTF("");
			d.writeUTF("");
			d.writeUTF(r[6]);
		}
		e.add(d.bytes());
		// Entry 4: each level writes its map index, its script id, then a length-prefixed list of
		// the remaining numbers. For example, {2, 4, 7, 1} writes 4, 7, 1, 1, and GameWorld.load
		// reads these back in that order.
		d.writeByte(heads.size());
		for (int[] h : heads) {
			d.writeByte(h[1]);
			d.writeByte(h[2]);
			d.writeByte(h.length - 3);
			for (int i = 3; i < h.length; i++)
				d.writeByte(h[i]);
		}
		e.add(d.bytes());
		for (List<int[]> recs : levels) {
			d.writeByte(recs.size());
			for (int[] r : recs) {
				// The length is r.length + 2 because x and y each grow from one value to two
				// bytes. Tile coordinates become pixel centres: tile x 3 becomes 3 * 16 + 8 = 56.
				d.writeByte(r.length + 2);
				d.write(new Bin().b(r[0]).le(r[1] * 16 + 8, 2).le(r[2] * 16 + 8, 2).b(r[3], r[4]).toByteArray());
				for (int i = 5; i < r.length; i++)
					d.writeByte(r[i]);
			}
		}
		e.add(d.bytes());
		// Entry 6 reuses the missions table, taking its name and columns 4 and 5.
		d.writeByte(t.size());
		for (String[] r : t) {
			d.writeUTF(r[1]);
			d.writeShort(n(r[4]));
			d.writeShort(n(r[5]));
		}
		e.add(d.bytes());
		t = table("orders.txt");
		d.writeByte(t.size());
		for (String[] r : t) {
			d.writeByte(n(r[0]));
			d.writeByte(n(r[1]));
			d.writeUTF(r[2]);
			d.writeUTF(r[3]);
		}
		e.add(d.bytes());
		return e;
	}

	/** text.bin/task.bin entry: header (lines, lines per page, x, y, line step, byte length) + UTF-16LE, "\r\n" lines. */
	static byte[] text(String name) throws IOException {
		List<String> l = name == null ? List.of() : Files.readAllLines(new File(src, "texts/" + name).toPath());
		String s = String.join("\r\n", l);
		// The length field counts bytes, two per char: "ab\r\ncd" has 6 chars and gives 12.
		return new Bin().le(l.size(), 2).b(12, 10, 30, 20).le(s.length() * 2, 2).utf16(s).toByteArray();
	}

	/** Pack container: u32 N = entries + 1, N offsets (the last one = total length, the sentinel), data; LE. */
	static void pack(String name, List<byte[]> entries) throws IOException {
		// Entries of 3 and 5 bytes give N = 3, then offsets 0, 3 and 8, then the 8 data bytes: 24
		// bytes in all.
		Bin b = new Bin().le(entries.size() + 1, 4);
		int off = 0;
		for (byte[] x : entries) {
			b.le(off, 4);
			off += x.length;
		}
		b.le(off, 4);
		for (byte[] x : entries)
			b.write(x);
		Files.write(new File(out, name).toPath(), b.toByteArray());
	}

	/** Opaque PNG made of w-by-h strips side by side, one per colour. */
	static byte[] png(int w, int h, int... colours) throws IOException {
		// The strip index is x / w, so with w = 16, columns 16 to 31 take the second colour.
		BufferedImage img = new BufferedImage(w * colours.length, h, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < h; y++)
				img.setRGB(x, y, colours[x / w]);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(img, "png", o);
		return o.toByteArray();
	}

	/** Non-blank lines that do not start with '#'. */
	static List<String> lines(String name) throws IOException {
		List<String> l = new ArrayList<>();
		// Only lines whose first character is '#' are skipped, so an indented '#' line is kept.
		for (String s : Files.readAllLines(new File(src, name).toPath()))
			if (!s.isBlank() && !s.startsWith("#"))
				l.add(s);
		return l;
	}

	static List<String[]> table(String name) throws IOException {
		List<String[]> t = new ArrayList<>();
		// String.split drops trailing empty fields, so a row ending in "||" yields fewer columns
		// than it shows.
		for (String s : lines(name))
			t.add(s.split("\\|"));
		return t;
	}

	static int n(String s) {
		// Surrounding whitespace is allowed; any other non-numeric text throws
		// NumberFormatException.
		return Integer.parseInt(s.trim());
	}

	static int[] ints(String s) {
		String[] p = s.trim().split("\\s+");
		int[] v = new int[p.length];
		for (int i = 0; i < p.length; i++)
			v[i] = n(p[i]);
		return v;
	}

	static class Bin extends ByteArrayOutputStream {
		Bin b(int... v) {
			for (int x : v)
				write(x);
			return this;
		}

		/**
		 * Writes the n low bytes of v, lowest first: le(0x1234, 2) gives 34 12.
		 */
		Bin le(int v, int n) {
			for (int i = 0; i < n; i++)
				write(v >> 8 * i);
			return this;
		}

		Bin utf16(String s) {
			for (char c : s.toCharArray())
				le(c, 2);
			return this;
		}
	}

	static class Be extends DataOutputStream {
		Be() {
			super(new ByteArrayOutputStream());
		}

		/**
		 * Returns everything written since the last call, then empties the buffer for the next
		 * entry.
		 */
		byte[] bytes() {
			byte[] b = ((ByteArrayOutputStream) out).toByteArray();
			((ByteArrayOutputStream) out).reset();
			return b;
		}
	}
}
