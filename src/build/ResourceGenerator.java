/*
 * Turns the text sources in a data directory into seven binary sections: sounds rendered as small
 * WAV files, generated font atlases and flat-colour images packed as indexed PNG data, three
 * language text tables, animation part lists and image-need bitmaps. main reads each source with
 * lines, passes the lines to the matching builder, and wraps the item arrays of snd, gfx and the
 * texts in the offset table; ani and need lay out their own bytes. The builders share words for
 * comment stripping, error for located messages, and le, be and chunk for byte order. Missing
 * sound or text ids stop the build, while missing image ids get a default block.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;

/**
 * Builds the packed resource sections that ResourceCache reads (snd, gfx, txt, txtSP, txtFR, ani,
 * need) from the plain-text sources in src/main/data. Run with the JDK source launcher:
 * java src/build/ResourceGenerator.java dataDir outDir
 */
public class ResourceGenerator
{
   // 5x8 bitmap font: character, width, then 8 rows as hex (bit 4 = left column). Rows 0-6 are
   // the cap height, row 7 the descender.
   static final String[] FONT = {
      "A50E11111F11111100", "B51E11111E11111E00", "C50E11101010110E00", "D51E11111111111E00", "E51F10101E10101F00", "F51F10101E10101000",
      "G50E11101711110F00", "H51111111F11111100", "I31C08080808081C00", "J50702020202120C00", "K51112141814121100", "L51010101010101F00",
      "M5111B151511111100", "N51111191513111100", "O50E11111111110E00", "P51E11111E10101000", "Q50E11111115120D00", "R51E11111E14121100",
      "S50F10100E01011E00", "T51F04040404040400", "U51111111111110E00", "V511111111110A0400", "W51111111515150A00", "X511110A040A111100",
      "Y511110A0404040400", "Z51F01020408101F00", "050E11131519110E00", "15040C040404040E00", "250E11010204081F00", "351F02040201110E00",
      "4502060A121F020200", "551F101E0101110E00", "650608101E11110E00", "751F01020408080800", "850E11110E11110E00", "950E11110F01020C00",
      "a500000E010F110F00", "b510101E1111111E00", "c500000E1010100E00", "d501010F1111110F00", "e500000E111F100E00", "f406081E0808080800",
      "g500000F11110F010E", "h510101E1111111100", "i30800180808081C00", "j4020006020202120C", "k41010121418141200", "l31808080808081C00",
      "m500001A1515151500", "n500001E1111111100", "o500000E1111110E00", "p500001E11111E1010", "q500000F11110F0101", "r50000161910101000",
      "s500000F100E011E00", "t408081E0808080600", "u50000111111110F00", "v500001111110A0400", "w50000111115150A00", "x50000110A040A1100",
      "y500001111110F010E", "z500001F0204081F00", "\u00e9502040E111F100E00", "!11010101010001000", "\"31414000000000000", "#50A0A1F0A1F0A0A00",
      "$5040F140E051E0400", "%51819020408130300", "&50C12140815120D00", "'11010000000000000", "(30408101010080400", ")31008040404081000",
      "*50004150E15040000", "+50004041F04040000", ",20000000000080810", "-40000001E00000000", ".10000000000001000", "/50001020408100000",
      ":10000100000100000", ";20000080000080810", "<40204081008040200", "=400001E001E000000", ">41008040204081000", "?50E11010204000400",
      "@50E11171517100E00", "[31C10101010101C00", "\\50010080402010000", "]31C04040404041C00", "^5040A110000000000", "`21008000000000000",
      "{30408081008080400", "|11010101010101000", "}31008080408081000", "~50000081502000000",
   };

   // Fill and shadow colour of fonts 0..11. Font 10 draws unselected menu rows, 11 the selected
   // row, 8 scores, 9 bonus popups.
   static final int[][] FONT_COLOURS = {
      {0xFFFFFF, 0x000000}, {0xC0C0C0, 0x000000}, {0xFFFF80, 0x000000}, {0xFFFFFF, 0x000000},
      {0xFFFFFF, 0x000000}, {0xFFFFFF, 0x000000}, {0xFFFFFF, 0x000000}, {0xFFFFFF, 0x000000},
      {0xFFD040, 0x000000}, {0x80FF80, 0x000000}, {0xC0C0FF, 0x000000}, {0xFFFF00, 0x000000}
   };
   /**
    * Image ids below this count are the generated fonts, one per FONT_COLOURS row; gfx.txt may
    * only describe ids from here up to IMAGE_COUNT - 1.
    */
   static final int FONT_COUNT = 12;
   /**
    * Each count fixes the number of items in its section, so ids run from 0 to the count minus
    * one.
    */
   static final int IMAGE_COUNT = 171;
   static final int TEXT_COUNT = 99;
   static final int SOUND_COUNT = 16;
   /**
    * Each atlas row holds the 8 glyph rows plus one for the shadow drawn one pixel lower.
    */
   static final int LINE_HEIGHT = 9;
   /**
    * Glyph cells wrap to a new atlas row rather than pass this width.
    */
   static final int ATLAS_WIDTH = 128;

   /**
    * Expects the data directory, then the output directory; each section is written as soon as it
    * is built, so a builder that throws leaves the sections before it already written.
    */
   public static void main(String[] args) throws IOException
   {
      Path data = Paths.get(args[0]);
      Path out = Paths.get(args[1]);
      Files.createDirectories(out);
      Files.write(out.resolve("snd"), table(sounds(lines(data, "snd.txt"))));
      Files.write(out.resolve("gfx"), table(images(lines(data, "gfx.txt"))));
      Files.write(out.resolve("txt"), table(texts("txt_EN.txt", lines(data, "txt_EN.txt"))));
      Files.write(out.resolve("txtSP"), table(texts("txt_ES.txt", lines(data, "txt_ES.txt"))));
      Files.write(out.resolve("txtFR"), table(texts("txt_FR.txt", lines(data, "txt_FR.txt"))));
      Files.write(out.resolve("ani"), ani(lines(data, "ani.txt")));
      Files.write(out.resolve("need"), need(lines(data, "need.txt")));
   }

   static List<String> lines(Path dir, String name) throws IOException
   {
      return Files.readAllLines(dir.resolve(name), StandardCharsets.UTF_8);
   }

   // The line without its '#' comment, split into words; null when nothing is left.
   static String[] words(String line)
   {
      int hash = line.indexOf('#');
      String s = (hash < 0 ? line : line.substring(0, hash)).trim();
      // Splitting the trimmed text on runs of whitespace yields no empty words.
      return s.length() == 0 ? null : s.split("\\s+");
   }

   static RuntimeException error(String file, int line, String message)
   {
      // Line indices are zero-based, so one is added to report the line number as an editor shows
      // it.
      return new RuntimeException(file + ":" + (line + 1) + ": " + message);
   }

   // Table container: u16 LE count of offsets (items + 1), u32 LE offsets relative to the end of
   // the table, then the items.
   static byte[] table(byte[][] items)
   {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // One more offset than items: the last equals the total item size, so a reader gets item i's
      // length as offset i+1 minus offset i. Items of 3 and 5 bytes give n = 3, offsets 0, 3, 8
      // and a 14-byte header.
      int n = items.length + 1;
      // ByteArrayOutputStream.write keeps only the low 8 bits, so these two calls store n as u16
      // little-endian.
      out.write(n);
      out.write(n >> 8);
      int offset = 0;
      for (int i = 0; i < n; i++)
      {
         for (int b = 0; b < 4; b++)
            out.write(offset >> (8 * b));
         // The final pass writes the closing offset and has no item to add.
         if (i < items.length)
            offset += items[i].length;
      }
      for (byte[] item : items)
         out.write(item, 0, item.length);
      return out.toByteArray();
   }

   // ---- snd: "<id> <noteMs> <freqHz> ..." (0 = rest), each item a tiny 8 kHz 8-bit mono WAV ----

   static byte[][] sounds(List<String> lines)
   {
      // Indexed by sound id, so an id outside 0..15 throws.
      byte[][] items = new byte[SOUND_COUNT][];
      for (int l = 0; l < lines.size(); l++)
      {
         String[] w = words(lines.get(l));
         if (w == null)
            continue;
         // Word 0 is the id, word 1 the length of every note in milliseconds, and each later word
         // one note's frequency.
         int id = Integer.parseInt(w[0]);
         int ms = Integer.parseInt(w[1]);
         ByteArrayOutputStream pcm = new ByteArrayOutputStream();
         for (int k = 2; k < w.length; k++)
         {
            int freq = Integer.parseInt(w[k]);
            // At 8000 samples per second a note lasts 8 * ms samples; 100 ms gives 800, of which
            // the last 80 are silent.
            int samples = 8 * ms;
            // The on/off test flips every 8000 / (2 * freq) samples, so one period is 8000 / freq
            // samples: 400 Hz toggles every 10 samples.
            for (int s = 0; s < samples; s++)
            {
               // Square wave, with the last 10% of each note silent so repeated notes stay apart.
               boolean on = freq > 0 && s < samples * 9 / 10 && (s * freq * 2 / 8000) % 2 == 0;
               // Unsigned 8-bit PCM centres on 0x80, so rests and gaps write 0x80 and the square
               // wave swings 0x28 either side of it.
               pcm.write(freq > 0 && s < samples * 9 / 10 ? (on ? 0xA8 : 0x58) : 0x80);
            }
         }
         // A later line with the same id replaces the earlier sound.
         items[id] = wav(pcm.toByteArray());
      }
      // Every id from 0 to SOUND_COUNT - 1 needs a line; a gap stops the build.
      for (int i = 0; i < SOUND_COUNT; i++)
         if (items[i] == null)
            throw new RuntimeException("snd.txt: sound " + i + " missing");
      return items;
   }

   static byte[] wav(byte[] pcm)
   {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ascii(out, "RIFF");
      // The RIFF size counts everything after this field: 36 header bytes from "WAVE" through the
      // data size, plus the samples.
      le(out, 36 + pcm.length, 4);
      ascii(out, "WAVEfmt ");
      // A 16-byte fmt body is the plain PCM form.
      le(out, 16, 4);
      le(out, 1, 2);     // PCM
      le(out, 1, 2);     // mono
      le(out, 8000, 4);  // sample rate
      // Byte rate is sample rate times block align, 8000 * 1.
      le(out, 8000, 4);  // byte rate
      le(out, 1, 2);     // block align
      le(out, 8, 2);     // bits per sample
      ascii(out, "data");
      le(out, pcm.length, 4);
      out.write(pcm, 0, pcm.length);
      return out.toByteArray();
   }

   static void ascii(ByteArrayOutputStream out, String s)
   {
      // Writes the low byte of each char, so only ASCII tags come out as written.
      for (int i = 0; i < s.length(); i++)
         out.write(s.charAt(i));
   }

   /**
    * Least significant byte first; write drops all but the low 8 bits of each shifted value.
    */
   static void le(ByteArrayOutputStream out, int v, int bytes)
   {
      for (int b = 0; b < bytes; b++)
         out.write(v >> (8 * b));
   }

   /**
    * Most significant byte first, as the packed PNG sizes and chunk lengths use.
    */
   static void be(ByteArrayOutputStream out, int v, int bytes)
   {
      for (int b = bytes - 1; b >= 0; b--)
         out.write(v >> (8 * b));
   }

   // ---- gfx: fonts 0..11 are generated; "<id> <w> <h> <RRGGBB>" for the rest ----

   static byte[][] images(List<String> lines)
   {
      // Per image id the parsed width, height and RGB colour; null where gfx.txt has no line.
      int[][] spec = new int[IMAGE_COUNT][];
      for (int l = 0; l < lines.size(); l++)
      {
         String[] w = words(lines.get(l));
         if (w == null)
            continue;
         int id = Integer.parseInt(w[0]);
         // Ids 0..11 belong to the generated fonts and cannot be described here.
         if (id < FONT_COUNT || id >= IMAGE_COUNT || w.length != 4)
            throw error("gfx.txt", l, "expected <id 12..170> <width> <height> <RRGGBB>");
         // The colour word is read as hex; a repeated id keeps its last line.
         spec[id] = new int[] {Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3], 16)};
      }
      byte[][] items = new byte[IMAGE_COUNT][];
      for (int id = 0; id < IMAGE_COUNT; id++)
      {
         if (id < FONT_COUNT)
         {
            items[id] = font(id);
            continue;
         }
         // Missing ids get an 8x8 block with a colour derived from the id.
         int[] s = spec[id] != null ? spec[id] : new int[] {8, 8, (id * 0x9E3779) & 0xFFFFFF};
         // The pixels are all zero and the palette holds one colour, so every pixel shows that
         // colour; no font table and no transparency.
         items[id] = packedPng(s[0], s[1], null, new int[] {s[2]}, false, new byte[s[0] * s[1]]);
      }
      return items;
   }

   // Packed indexed PNG as loadImage expects it: palette-candidate count 1, u16 BE width and
   // height, then chunks as u32 BE length + body (font table, PLTE, optional tRNS, IDAT).
   static byte[] packedPng(int w, int h, byte[] fontTable, int[] palette, boolean transparent0, byte[] pixels)
   {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write(1);
      be(out, w, 2);
      be(out, h, 2);
      // Only font images carry this chunk, and it comes before PLTE.
      if (fontTable != null)
         chunk(out, fontTable);
      ByteArrayOutputStream plte = new ByteArrayOutputStream();
      // Each palette colour takes 3 bytes, red first.
      for (int c : palette)
         be(plte, c, 3);
      chunk(out, plte.toByteArray());
      if (transparent0)
         chunk(out, new byte[] {0});
      ByteArrayOutputStream raw = new ByteArrayOutputStream();
      for (int y = 0; y < h; y++)
      {
         // Each scanline starts with filter byte 0 (no filter), as PNG image data requires; pixels
         // hold one palette index per byte, w per row, so they need at least w * h bytes.
         raw.write(0);
         raw.write(pixels, y * w, w);
      }
      // Deflater without the nowrap flag writes a zlib stream, the form PNG IDAT data uses.
      Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
      deflater.setInput(raw.toByteArray());
      deflater.finish();
      ByteArrayOutputStream idat = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      // deflate fills at most 4096 bytes per call, so the loop drains output until finish has
      // flushed it all.
      while (!deflater.finished())
         idat.write(buf, 0, deflater.deflate(buf));
      chunk(out, idat.toByteArray());
      return out.toByteArray();
   }

   /**
    * Chunks here carry only a big-endian length and the body, with no PNG type tag or CRC.
    */
   static void chunk(ByteArrayOutputStream out, byte[] body)
   {
      be(out, body.length, 4);
      out.write(body, 0, body.length);
   }

   // Font image: glyph atlas (palette 0 transparent, 1 fill, 2 shadow one pixel down-right) plus
   // the font table: u16 LE glyph count, u16 LE line height, then per glyph u16 LE char, part
   // count, x offset, advance and one part (srcX, srcY, w, h, dx, dy).
   static byte[] font(int id)
   {
      // Every font holds every FONT glyph; fonts differ only in colours and, for 10 and 11,
      // advance.
      int count = FONT.length;
      int[] cellX = new int[count];
      int[] cellY = new int[count];
      int x = 0;
      int y = 0;
      for (int g = 0; g < count; g++)
      {
         // The second character is the width digit; the cell is one column wider for the shadow,
         // so a width-5 glyph takes 6 atlas columns.
         int cw = FONT[g].charAt(1) - '0' + 1;
         if (x + cw > ATLAS_WIDTH)
         {
            x = 0;
            y += LINE_HEIGHT;
         }
         cellX[g] = x;
         cellY[g] = y;
         x += cw;
      }
      // The last atlas row ends one LINE_HEIGHT below its top.
      int atlasHeight = y + LINE_HEIGHT;
      byte[] pixels = new byte[ATLAS_WIDTH * atlasHeight];
      ByteArrayOutputStream table = new ByteArrayOutputStream();
      // One more than FONT holds, for the space glyph appended after the loop.
      le(table, count + 1, 2);
      le(table, LINE_HEIGHT, 2);
      for (int g = 0; g < count; g++)
      {
         String f = FONT[g];
         int w = f.charAt(1) - '0';
         // The shadow (2) is drawn first, one pixel down and right, then the fill (1) over it, so
         // the fill wins where both cover a pixel.
         for (int layer = 2; layer >= 1; layer--)
            for (int r = 0; r < 8; r++)
            {
               // Row r is the two hex digits at 2 + 2r; bit 0x10 is column 0, so 0x11 at width 5
               // sets columns 0 and 4.
               int bits = Integer.parseInt(f.substring(2 + 2 * r, 4 + 2 * r), 16);
               for (int c = 0; c < w; c++)
                  if ((bits & (0x10 >> c)) != 0)
                  {
                     int s = layer == 2 ? 1 : 0;
                     pixels[(cellY[g] + r + s) * ATLAS_WIDTH + cellX[g] + c + s] = (byte) layer;
                  }
            }
         // Record: char, one part, x offset 0, advance, then the part's source cell, size and zero
         // draw offset.
         le(table, f.charAt(0), 2);
         table.write(1);
         table.write(0);
         // Fonts 10 and 11 draw each glyph one pixel further left per string index, so their
         // advance is one pixel wider to keep a gap between glyphs.
         table.write(w + (id == 10 || id == 11 ? 2 : 1));
         table.write(cellX[g]);
         table.write(cellY[g]);
         // The part is w + 1 wide and LINE_HEIGHT tall, taking in the shadow column and row.
         table.write(w + 1);
         table.write(LINE_HEIGHT);
         table.write(0);
         table.write(0);
      }
      // '_' is looked up as ' ': a partless glyph whose advance plus spacing equals the space width.
      le(table, ' ', 2);
      table.write(0);
      table.write(0);
      table.write(2);
      int[] colours = FONT_COLOURS[id];
      // Palette order matches the pixel values written above: 0 transparent, 1 the fill colour, 2
      // the shadow colour.
      return packedPng(ATLAS_WIDTH, atlasHeight, table.toByteArray(), new int[] {0, colours[0], colours[1]}, true, pixels);
   }

   // ---- txt: "<id>: text" with \n for a forced line break; plain ASCII only ----

   static byte[][] texts(String file, List<String> lines)
   {
      // Indexed by text id, so an id outside 0..98 throws, and a repeated id keeps its last line.
      byte[][] items = new byte[TEXT_COUNT][];
      for (int l = 0; l < lines.size(); l++)
      {
         String line = lines.get(l);
         // Only lines starting with '#' are comments here; a '#' inside a text is kept, unlike in
         // words.
         if (line.trim().length() == 0 || line.startsWith("#"))
            continue;
         int colon = line.indexOf(':');
         // Everything before the first colon is the id; a line with no colon fails here.
         int id = Integer.parseInt(line.substring(0, colon).trim());
         String text = line.substring(colon + 1);
         // Only one space after the colon is dropped; further leading spaces stay in the text.
         if (text.startsWith(" "))
            text = text.substring(1);
         // The two characters backslash and n become one newline.
         text = text.replace("\\n", "\n");
         // Characters above 126 stop the build, so the US-ASCII encoding below meets no unmappable
         // character.
         for (int i = 0; i < text.length(); i++)
            if (text.charAt(i) > 126)
               throw error(file, l, "non-ASCII character in text " + id);
         items[id] = text.getBytes(StandardCharsets.US_ASCII);
      }
      // Every id 0..98 must appear in each language file.
      for (int i = 0; i < TEXT_COUNT; i++)
         if (items[i] == null)
            throw new RuntimeException(file + ": text " + i + " missing");
      return items;
   }

   // ---- ani: see src/main/data/ani.txt ----

   static class Anim
   {
      /**
       * Parts reused across frames, 6 bytes each; each frame holds 6-byte parts and 2-byte refs
       * into this list.
       */
      List<byte[]> shared = new ArrayList<byte[]>();
      List<List<byte[]>> frames = new ArrayList<List<byte[]>>();
   }

   static byte[] ani(List<String> lines)
   {
      // List position is the anim id; ids skipped in the file become empty Anim entries.
      List<Anim> anims = new ArrayList<Anim>();
      Anim anim = null;
      List<byte[]> frame = null;
      for (int l = 0; l < lines.size(); l++)
      {
         String[] w = words(lines.get(l));
         if (w == null)
            continue;
         String k = w[0];
         if (k.equals("anim") && w.length == 2)
         {
            int id = Integer.parseInt(w[1]);
            // Requiring id >= size rejects repeated and descending ids; the cap keeps the count
            // within one byte.
            if (id < anims.size() || id > 126)
               throw error("ani.txt", l, "anim ids must ascend and be at most 126");
            while (anims.size() <= id)
               anims.add(new Anim());
            anim = anims.get(id);
            // A new anim closes the open frame, so part and ref lines need a frame line first.
            frame = null;
         }
         else if (k.equals("shared") && w.length == 6 && anim != null)
            anim.shared.add(part(w, 15, "ani.txt", l));
         else if (k.equals("frame") && w.length == 1 && anim != null)
         {
            frame = new ArrayList<byte[]>();
            anim.frames.add(frame);
         }
         else if (k.equals("part") && w.length == 6 && frame != null)
            frame.add(part(w, 7, "ani.txt", l));
         else if (k.equals("ref") && w.length == 3 && frame != null)
         {
            int index = Integer.parseInt(w[1]);
            int z = Integer.parseInt(w[2]);
            if (index < 0 || index >= anim.shared.size() || z < -1 || z > 127)
               throw error("ani.txt", l, "bad shared index or z");
            // The high bit marks a ref and the low seven bits hold the shared index, then z as a
            // signed byte; index 3 with z 5 gives 0x83 0x05.
            frame.add(new byte[] {(byte) (0x80 | index), (byte) z});
         }
         else
            throw error("ani.txt", l, "expected anim/shared/frame/part/ref with the right fields");
      }
      // The section always lists at least 44 animations.
      while (anims.size() < 44)
         anims.add(new Anim());
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write(anims.size());
      for (int a = 0; a < anims.size(); a++)
      {
         Anim an = anims.get(a);
         String where = "anim " + a + ": ";
         if (an.frames.size() > 127 || an.shared.size() > 127)
            throw new RuntimeException(where + "at most 127 frames and 127 shared parts");
         // With zero or one frame the short form is written: a 1, the part count and the parts,
         // with no shared list or refs. The long form has at least two frames, so a leading 1
         // marks the short form.
         if (an.frames.size() <= 1)
         {
            List<byte[]> parts = an.frames.isEmpty() ? new ArrayList<byte[]>() : an.frames.get(0);
            if (!an.shared.isEmpty() || parts.size() > 127)
               throw new RuntimeException(where + "a single frame has no shared parts and at most 127 parts");
            out.write(1);
            out.write(parts.size());
            for (byte[] p : parts)
            {
               if (p.length != 6)
                  throw new RuntimeException(where + "a single frame cannot use ref");
               out.write(p, 0, 6);
            }
            continue;
         }
         // Long form: frame count, shared count, the shared parts, then per frame three zero
         // bytes, its entry count and its entries.
         out.write(an.frames.size());
         out.write(an.shared.size());
         for (byte[] p : an.shared)
            out.write(p, 0, 6);
         for (List<byte[]> parts : an.frames)
         {
            // Frame size counts 6 bytes per part and 2 per ref.
            int bytes = 0;
            for (byte[] p : parts)
               bytes += p.length;
            if (parts.size() > 127 || bytes > 6000)
               throw new RuntimeException(where + "a frame holds at most 127 parts and 6000 bytes");
            out.write(0);
            out.write(0);
            out.write(0);
            out.write(parts.size());
            for (byte[] p : parts)
               out.write(p, 0, p.length);
         }
      }
      return out.toByteArray();
   }

   // 48 bits, most significant first: type:4 x:11 y:11 resId:16 z:6; fields wider than 5 bits
   // are sign-magnitude.
   static byte[] part(String[] w, int maxType, String file, int line)
   {
      // Type is stored plain in 4 bits; maxType keeps it below 16.
      int type = Integer.parseInt(w[1]);
      if (type < 0 || type > maxType)
         throw error(file, line, "type must be 0.." + maxType);
      // Fields pack from the top: type at bit 44, x at 33, y at 22, resId at 6, z at 0; sm keeps
      // each value inside its width, so no field spills into the next.
      long v = ((long) type << 44) | (sm(w[2], 11, file, line) << 33) | (sm(w[3], 11, file, line) << 22)
            | (sm(w[4], 16, file, line) << 6) | sm(w[5], 6, file, line);
      byte[] b = new byte[6];
      // Byte 0 takes bits 40..47, so the 48 bits come out big-endian.
      for (int i = 0; i < 6; i++)
         b[i] = (byte) (v >> (8 * (5 - i)));
      return b;
   }

   static long sm(String s, int bits, String file, int line)
   {
      int v = Integer.parseInt(s);
      // The field's top bit is the sign and the rest the magnitude: with 11 bits the limit is
      // 1024, values run -1023..1023, and -3 becomes 1024 | 3 = 1027.
      int limit = 1 << (bits - 1);
      if (v <= -limit || v >= limit)
         throw error(file, line, s + " does not fit " + bits + " sign-magnitude bits");
      return v >= 0 ? v : limit | -v;
   }

   // ---- need: "<row> <id or a-b> ...", row -1 = global row, 0..35 = states ----

   static byte[] need(List<String> lines)
   {
      // Row 0 is the global row and rows 1..36 the states; 22 bytes give 176 bits, enough for ids
      // 0..170.
      byte[][] rows = new byte[37][22];
      for (int l = 0; l < lines.size(); l++)
      {
         String[] w = words(lines.get(l));
         if (w == null)
            continue;
         // Shifting by one maps the global row -1 to index 0.
         int row = Integer.parseInt(w[0]) + 1;
         if (row < 0 || row > 36)
            throw error("need.txt", l, "row must be -1..35");
         for (int k = 1; k < w.length; k++)
         {
            int dash = w[k].indexOf('-');
            // A word with a dash is an inclusive range, so 5-7 marks 5, 6 and 7.
            int from = Integer.parseInt(dash < 0 ? w[k] : w[k].substring(0, dash));
            int to = dash < 0 ? from : Integer.parseInt(w[k].substring(dash + 1));
            if (from < 0 || to >= IMAGE_COUNT || from > to)
               throw error("need.txt", l, "image ids must be 0..170");
            for (int id = from; id <= to; id++)
               rows[row][id >> 3] |= 1 << (id & 7);
         }
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // The global row comes first with no link, so the section is 22 + 36 * 24 = 886 bytes.
      out.write(rows[0], 0, 22);
      for (int r = 1; r <= 36; r++)
      {
         // Every state row is stored directly (link 0).
         out.write(0);
         out.write(0);
         out.write(rows[r], 0, 22);
      }
      return out.toByteArray();
   }
}
