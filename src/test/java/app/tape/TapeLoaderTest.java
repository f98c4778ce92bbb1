/*
 * Loads images built by TapeBytes from a temporary directory and checks the titles, block labels,
 * specs and sample counts that CassetteTape reports. There is one test for each path: T88 tags,
 * raw bytes split by header, and an .n80 memory image wrapped into monitor records.
 */
package app.tape;

import static app.tape.TapeBytes.basic;
import static app.tape.TapeBytes.bytes;
import static app.tape.TapeBytes.cat;
import static app.tape.TapeBytes.data;
import static app.tape.TapeBytes.monitor;
import static app.tape.TapeBytes.t88;
import static app.tape.TapeBytes.tag;
import static app.tape.TapeBytes.tone;
import static app.tape.TapeBytes.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.util.MessageException;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The loader's rules for T88, raw and .n80 images. */
class TapeLoaderTest {
   
   @TempDir
   File dir;
   
   /** 48000 Hz at 100 %: 40 samples a 1200 Hz wave. */
   private static final int[][] WAVES = CassetteTape.buildWaveTables(0, 0, false, 48000, 100);
   
   private long samples(CassetteTape tape, int title) {
      // Counts the samples through TapeInputStream, which starts playback of the title before it
      // counts.
      return new TapeInputStream(tape, title, 2, WAVES, 128).length();
   }
   
   @Test
   void t88TagsGiveTitlesLabelsSpecsAndTones() throws Exception {
      // The 0x7777 tag is unknown and is skipped. The types map to specs as follows: 0x00CC to
      // 600,8N, 0x0138 to 1200,7E, 0x0014 to 600,6O and 0x0000 to 600,5N.
      byte[] image = t88(
            tone(0x100, 4800), tone(0x103, 9600), data(0x00CC, basic("HELLO", 0)),
            tag(0x7777, new byte[5]),
            tone(0x103, 480), data(0x0138, bytes(10, 3)),
            tone(0x100, 48000),
            data(0x0014, monitor(0xC000, bytes(10, 5))),
            data(0x0000, bytes(3, 9)));
      // A T88 by its header, whatever the extension.
      CassetteTape tape = TapeLoader.load(write(dir, "tape.bin", image));
      // The last data tag holds plain data, so it joins title 2 instead of starting a title of its
      // own.
      assertEquals("T88 Ver.1.00\n\t#1 : HELLO\n\t#2 : MON [C000-C009]\n", tape.formatAll(0));
      assertEquals("#1 : HELLO\n\tBASIC [HELLO ]<600,8N>\n\tBASIC (10byte)<1200,7E>\n",
                   tape.formatEvents(0, 191));
      assertEquals("#2 : MON [C000-C009]\n\tMON [C000-C009] (20byte)<600,6O>\n"
                   + "\tDATA (3byte)<600,5N>\n", tape.formatEvents(1, 191));
      assertEquals("T88 Ver.1.00\n#1 : HELLO\n\tBASIC [HELLO ]<600,8N>\n\tBASIC (10byte)<1200,7E>\n"
                   + "#2 : MON [C000-C009]\n\tMON [C000-C009] (20byte)<600,6O>\n"
                   + "\tDATA (3byte)<600,5N>\n", tape.formatAll(191));
      // The 10 s blank before the monitor header belongs to title 2.
      assertTrue(samples(tape, 1) < 6 * 48000, "title 1: " + samples(tape, 1));
      assertTrue(samples(tape, 2) > 12 * 48000, "title 2: " + samples(tape, 2));
      
      byte[] overrun = t88(data(0x00CC, bytes(10, 0)));
      // Offset 42 is the data tag's count: 24 header bytes, the 6-byte version tag, 4 bytes of tag
      // id and length, then 8 bytes into the body. A count of eleven exceeds the 10 bytes present.
      overrun[24 + 6 + 4 + 8] = 11; // count past the tag's end
      MessageException e = assertThrows(MessageException.class,
            () -> TapeLoader.load(write(dir, "overrun.t88", overrun)));
      assertTrue(e.getMessage().startsWith("TapeLoader : Broken T88 Image : "), e.getMessage());
   }
   
   @Test
   void rawBytesSplitIntoBasicMonitorAndDataFiles() throws Exception {
      byte[] broken = monitor(0xD000, bytes(300, 2));
      // Offset 309 is 4 header bytes, plus the first record's 258 bytes, plus its 0x3A and count,
      // plus 45 data bytes.
      broken[4 + 258 + 2 + 45] ^= 1; // the second record's checksum
      // DATA and a BASIC program end at a whole monitor file, not at a lone monitor header.
      byte[] image = cat(monitor(0xC000, bytes(256, 0)), broken, monitor(0xE000, bytes(10, 3)),
                         basic("AB\0\0", 5), Arrays.copyOf(broken, 4),
                         monitor(0xF000, bytes(20, 1)), basic("WORLD", 30));
      CassetteTape tape = TapeLoader.load(write(dir, "tape.cmt", image));
      // The broken file stops at its second record, so its remaining 51 bytes become title 3,
      // DATA. Title 5 takes in the lone copy of the header, because the scan from it fails.
      assertEquals("\t#1 : MON [C000-C0FF]\n\t#2 : MON [D000-????]\n\t#3 : DATA\n"
                   + "\t#4 : MON [E000-E009]\n\t#5 : AB\n\t#6 : MON [F000-F013]\n\t#7 : WORLD\n",
                   tape.formatAll(0));
      // 269 bytes are 4 for the header, 258 for the 255-byte record, 4 for the 1-byte record and 3
      // for the end mark.
      assertEquals("#1 : MON [C000-C0FF]\n\tMON [C000-C0FF] (269byte)\n",
                   tape.formatEvents(0, 191));
      assertEquals("#2 : MON [D000-????]\n\tMON [D000-????] (262byte)\n",
                   tape.formatEvents(1, 191));
      assertEquals("#3 : DATA\n\tDATA (51byte)\n", tape.formatEvents(2, 191));
      // The 9 bytes are the 5-byte program plus the 4-byte lone header, up to the whole monitor
      // file at F000.
      assertEquals("#5 : AB\n\tBASIC [AB\0\0  ]\n\tBASIC (9byte)\n", tape.formatEvents(4, 191));
      // Lead-in 96000, mark 9600: 96000, header 16 * 880 less its stop bit 80, mark 480: 4800,
      // program 30 * 880, blank 4800: 48000.
      assertEquals(96000 + 96000 + 14080 - 80 + 4800 + 26400 + 48000, samples(tape, 7));
   }
   
   @Test
   void n80IsWrappedIntoMonitorRecordsAt8000() throws Exception {
      byte[] memory = bytes(300, 4);
      CassetteTape tape = TapeLoader.load(write(dir, "memory.N80", memory));
      // 300 bytes at 0x8000 take two records, so the block is 4 + 300 + 6 + 3 = 313 bytes.
      assertEquals("#1 : MON [8000-812B]\n\tMON [8000-812B] (313byte)\n",
                   tape.formatEvents(0, 191));
      byte[] expected = monitor(0x8000, memory);
      // After seekTitle(1), the tape's bytes must equal a monitor file built independently by
      // TapeBytes.
      tape.seekTitle(1);
      for (int i = 0; i < expected.length; i++) {
         assertEquals(expected[i] & 0xff, tape.read(), "byte " + i);
      }
   }
}
