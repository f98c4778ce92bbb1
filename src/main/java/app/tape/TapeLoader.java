/*
 * Turns a tape image file into a CassetteTape of titles, tones and data blocks. load reads the
 * whole file as unsigned ints and uses the T88 tag parser when the 24-byte header matches.
 * Otherwise it treats the bytes as a raw tape, and .n80 memory images are first rewrapped into
 * monitor records so the raw path can split them like any other file. The raw path sorts each
 * position into BASIC, monitor or DATA by its header and finds where that file ends; the same
 * sorting names the T88 data tags. An image that yields no titles fails with a MessageException.
 */
package app.tape;

import app.util.MessageException;
import app.util.Util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Reads a tape image into a CassetteTape: T88 images by their header, .n80 memory images, and
 * every other file as the raw bytes of the tape, split into BASIC, monitor and DATA files.
 */
public final class TapeLoader {
   
   private static final String T88_HEADER = "PC-8801 Tape Image(T88)";
   
   // Kinds of file, by what starts it.
   private static final int BASIC = 0;
   private static final int MON   = 1;
   private static final int DATA  = 2;
   
   private TapeLoader() {
   }
   
   private static MessageException fail(String what, File file) {
      return new MessageException("TapeLoader", what, file.getPath());
   }
   
   public static CassetteTape load(File file) throws MessageException {
      byte[] bytes;
      try {
         bytes = Files.readAllBytes(file.toPath());
      } catch (IOException e) {
         throw fail("Cannot Read", file);
      }
      // Java bytes are signed, so each one is widened to 0..255 before it is compared with values
      // such as 0xD3 and 0x3A.
      int[] b = new int[bytes.length];
      for (int i = 0; i < b.length; i++) {
         b[i] = bytes[i] & 0xff;
      }
      CassetteTape tape = new CassetteTape();
      if (isT88(b)) {
         loadT88(tape, b, file);
      } else {
         // The extension test ignores case, so MEMORY.N80 is wrapped too; an empty .n80 is left as
         // it is, and loading it ends with No Data.
         if (file.getName().toLowerCase().endsWith(".n80") && b.length > 0) {
            b = wrapN80(b);
         }
         loadRaw(tape, b, file);
      }
      if (tape.getTitleNames().length == 0) {
         throw fail("No Data", file);
      }
      return tape;
   }
   
   // ============================================ raw bytes
   
   /**
    * Each file is one title: a long mark, its blocks, a blank.
    */
   private static void loadRaw(CassetteTape tape, int[] b, File file) {
      int p = 0;
      while (p < b.length) {
         int q;
         int kind = kindAt(b, p);
         String title = titleAt(b, p, kind);
         tape.addTitle(title);
         tape.addLongRate(9600);
         // A BASIC file becomes two blocks, its 16-byte header and then its program, with a
         // further long tone between them; every other kind is a single block.
         if (kind == BASIC) {
            // The search starts after the header, so the header's own run of 0xD3 is not found
            // again.
            q = findNextFile(b, p + 16, 10);
            block(tape, b, p, p + 16, basicLabel(b, p), file);
            tape.addLongRate(480);
            block(tape, b, p + 16, q, "BASIC" + CassetteTape.formatByteCount(q - p - 16), file);
         } else {
            // A monitor file ends where scanMonitor stopped, even when the file is broken, so any
            // bad tail is left for the next pass to read as DATA. DATA ends the way a BASIC
            // program does, except that a header needs 16 bytes left to count.
            q = kind == MON ? scanMonitor(b, p)[0] : findNextFile(b, p, 16);
            block(tape, b, p, q, title + CassetteTape.formatByteCount(q - p), file);
         }
         tape.addShortRate(-1);
         // q is always past p: a header at p makes the kind BASIC or MON, and a monitor scan moves
         // at least 4 bytes, so the loop always advances.
         p = q;
      }
   }
   
   private static void block(CassetteTape tape, int[] b, int p, int q, String label, File file) {
      tape.beginBlock(file.getName(), null, file.lastModified());
      for (int i = p; i < q; i++) {
         tape.write(b[i]);
      }
      tape.endBlock(label);
   }
   
   /**
    * A BASIC header is ten 0xD3 and a 6-byte name; a monitor header is 0x3A, the address high
    * and low, and a checksum, the three summing to 0.
    */
   private static int kindAt(int[] b, int p) {
      // BASIC is checked before monitor. Requiring 16 bytes means that a header cut short near the
      // end is not taken as BASIC.
      if (findBasicHeader(b, p, 16) == p) {
         return BASIC;
      }
      return isMonitorHeader(b, p) ? MON : DATA;
   }
   
   private static boolean isMonitorHeader(int[] b, int p) {
      return p + 4 <= b.length && b[p] == 0x3A && ((b[p + 1] + b[p + 2] + b[p + 3]) & 0xff) == 0;
   }
   
   /**
    * Where a BASIC program or DATA from p ends: at the next BASIC header (with size bytes left)
    * or monitor file that scans whole to its end mark, else the end. A lone monitor header may
    * be a program's bytes.
    */
   private static int findNextFile(int[] b, int p, int size) {
      int q = findBasicHeader(b, p, size);
      // Candidates are tried in order, and the first monitor file that scans to its end mark wins;
      // a header whose scan fails is skipped as ordinary bytes.
      for (int i = p; i < q; i++) {
         if (isMonitorHeader(b, i) && scanMonitor(b, i)[1] >= 0) {
            return i;
         }
      }
      return q;
   }
   
   /**
    * The first index from p where ten 0xD3 start with size bytes left, else the end.
    */
   private static int findBasicHeader(int[] b, int p, int size) {
      // Any run of ten 0xD3 counts, even inside data, so a program that holds such a run is split
      // at that point.
      for (int i = p; i + size <= b.length; i++) {
         int n = 0;
         while (n < 10 && b[i + n] == 0xD3) {
            n++;
         }
         if (n == 10) {
            return i;
         }
      }
      return b.length;
   }
   
   /**
    * BASIC name with trailing 0x00 and spaces dropped, "MON [start-end]" or "DATA".
    */
   private static String titleAt(int[] b, int p, int kind) {
      if (kind == BASIC) {
         int end = p + 16;
         // The name is bytes 10 to 15. Only trailing 0x00 and spaces are trimmed, so A, B, two
         // 0x00 and two spaces give AB.
         while (end > p + 10 && (b[end - 1] == 0x00 || b[end - 1] == ' ')) {
            end--;
         }
         return Util.intsToStringFrom(Arrays.copyOfRange(b, p + 10, end), 0);
      }
      if (kind == MON) {
         // The start is the header's big-endian address, and the end is the address from
         // scanMonitor, which is -1 for a broken file.
         return "MON" + CassetteTape.formatSpan((b[p + 1] << 8) | b[p + 2], scanMonitor(b, p)[1]);
      }
      return "DATA";
   }
   
   private static String basicLabel(int[] b, int p) {
      return "BASIC" + CassetteTape.formatByteArray(Arrays.copyOfRange(b, p, p + 16), 10);
   }
   
   /**
    * Follows the records (0x3A, n, n bytes, checksum; n = 0 ends) of the monitor file whose
    * header is at p. Returns {the index after its end mark, the address after its last byte}; where
    * a record is broken or the bytes run out: {the index of that record, -1}.
    */
   private static int[] scanMonitor(int[] b, int p) {
      int address = (b[p + 1] << 8) | b[p + 2];
      int i = p + 4;
      for (;;) {
         // A record needs its 0x3A, its count, its n data bytes and its checksum inside the array;
         // otherwise the file stops at this record.
         if (i + 3 > b.length || b[i] != 0x3A || i + 3 + b[i + 1] > b.length) {
            return new int[] {i, -1};
         }
         int n = b[i + 1];
         int sum = 0;
         // The checksum covers the count, the data and the checksum byte itself, which together
         // must sum to 0 modulo 256.
         for (int k = i + 1; k < i + 3 + n; k++) {
            sum += b[k];
         }
         if ((sum & 0xff) != 0) {
            return new int[] {i, -1};
         }
         if (n == 0) {
            return new int[] {i + 3, address};
         }
         address += n;
         i += 3 + n;
      }
   }
   
   /**
    * A memory image loaded at 0x8000, in the monitor format with records of at most 255 bytes.
    */
   private static int[] wrapN80(int[] m) {
      // The size is 4 for the header, the data, 3 for each record of up to 255 bytes, and 3 for
      // the end mark: 300 bytes need 2 records, so 4 + 300 + 6 + 3 = 313.
      int[] out = new int[4 + m.length + 3 * ((m.length + 254) / 255) + 3];
      int o = 0;
      out[o++] = 0x3A;
      out[o++] = 0x80;
      out[o++] = 0x00;
      out[o++] = 0x80; // 0x80 + 0x00 + 0x80 = 0x100
      for (int i = 0; i < m.length; i += 255) {
         int n = Math.min(255, m.length - i);
         // The count is part of the sum, so the count, the data and the checksum total 0 modulo
         // 256, which is what scanMonitor checks.
         int sum = n;
         out[o++] = 0x3A;
         out[o++] = n;
         for (int k = i; k < i + n; k++) {
            sum += m[k];
            out[o++] = m[k];
         }
         out[o++] = -sum & 0xff;
      }
      out[o++] = 0x3A;
      out[o++] = 0x00;
      out[o++] = 0x00;
      return out;
   }
   
   // ============================================ T88
   
   private static boolean isT88(int[] b) {
      // The 23 header characters must be followed by a 0x00 byte, and the tags start at offset 24.
      if (b.length < 24 || b[23] != 0) {
         return false;
      }
      for (int i = 0; i < 23; i++) {
         if (b[i] != T88_HEADER.charAt(i)) {
            return false;
         }
      }
      return true;
   }
   
   private static int u16(int[] b, int p) {
      return b[p] | (b[p + 1] << 8);
   }
   
   private static int u32(int[] b, int p) {
      return u16(b, p) | (u16(b, p + 2) << 16);
   }
   
   private static void check(boolean ok, File file) {
      if (!ok) {
         throw fail("Broken T88 Image", file);
      }
   }
   
   /**
    * Tags: u16 id, u16 length, data; 0x0000 ends. A data tag that starts a BASIC or monitor
    * header, or the first one, starts a title, and the tones since the previous data tag follow
    * the title.
    */
   private static void loadT88(CassetteTape tape, int[] b, File file) {
      ArrayList<int[]> tones = new ArrayList<int[]>();
      int titleKind = -1;
      int p = 24;
      for (;;) {
         // Every tag header and body must lie inside the file, so a cut or overlong tag fails the
         // load instead of reading past the end.
         check(p + 4 <= b.length, file);
         int id = u16(b, p);
         int len = u16(b, p + 2);
         p += 4;
         check(p + len <= b.length, file);
         switch (id) {
            case 0x0000:
               addTones(tape, tones);
               return;
               
            case 0x0001: // version
               check(len >= 2, file);
               // The low byte is the minor version: bytes 00 01 give T88 Ver.1.00.
               tape.addLabel("T88 Ver." + Util.toHex(b[p + 1], 1) + "." + Util.toHex(b[p], 2));
               break;
               
            case 0x0100: // blank
            case 0x0102: // space
            case 0x0103: // mark
               check(len >= 8, file);
               // Only the id and the 32-bit count at offset 4 of the tag are kept; the tones wait
               // until the next data tag or the end tag.
               tones.add(new int[] {id, u32(b, p + 4)});
               break;
               
            case 0x0101: { // data
               // The tag body has the count at offset 8, the type at offset 10 and the data from
               // offset 12, and the count must fit inside the tag.
               check(len >= 12 && len >= 12 + u16(b, p + 8), file);
               int[] data = Arrays.copyOfRange(b, p + 12, p + 12 + u16(b, p + 8));
               int type = u16(b, p + 10);
               int kind = kindAt(data, 0);
               String title = titleAt(data, 0, kind);
               // A BASIC or monitor header starts a title, and so does the first data tag whatever
               // it holds; any later plain data joins the current title.
               if (kind != DATA || titleKind < 0) {
                  tape.addTitle(title);
                  titleKind = kind;
               }
               // Tones are flushed after any new title, so the tones before a header's tag,
               // including the leading ones, belong to that header's title.
               addTones(tape, tones);
               // Type bit 8: 1200 baud, else 600; low byte: an 8251 mode byte.
               tape.setSpecFromFields((type & 0x100) != 0 ? 1 : 2,
                                      (3 - ((type >>> 2) & 3)) << 4,
                                      (type & 0x10) == 0 ? 0 : (type & 0x20) != 0 ? 0x200 : 0x100);
               // Type 0x0138 gives the fields 1, (3 - 2) << 4 = 0x10 and 0x200, which the test
               // shows as <1200,7E>; type 0x00CC gives 2, 0 and 0.
               String label;
               if (kind == BASIC) {
                  label = basicLabel(data, 0);
               } else {
                  // After a BASIC header, a data tag is the program.
                  label = (kind == DATA && titleKind == BASIC ? "BASIC" : title)
                          + CassetteTape.formatByteCount(data.length);
               }
               block(tape, data, 0, data.length, CassetteTape.appendSpec(label, tape.getLastSpec()),
                     file);
               break;
            }
         }
         // Unknown tag ids match no case and are skipped by their length.
         p += len;
      }
   }
   
   private static void addTones(CassetteTape tape, ArrayList<int[]> tones) {
      for (int i = 0; i < tones.size(); i++) {
         int[] tone = tones.get(i);
         if (tone[0] == 0x0100) {
            tape.addShortRate(tone[1]);
         } else if (tone[0] == 0x0102) {
            tape.addMediumRate(tone[1]);
         } else {
            tape.addLongRate(tone[1]);
         }
      }
      tones.clear();
   }
}
