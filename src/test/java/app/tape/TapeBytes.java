/*
 * Builds test inputs in the exact layouts that TapeLoader parses: raw BASIC and monitor files, and
 * T88 images made of little-endian tags. The pieces nest, so t88 wraps tone and data tags, and a
 * data tag can carry basic or monitor bytes.
 */
package app.tape;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Builds tape images for the tests. */
public final class TapeBytes {

   public static byte[] cat(byte[]... parts) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (byte[] p : parts) {
         out.write(p, 0, p.length);
      }
      return out.toByteArray();
   }

   public static byte[] bytes(int length, int seed) {
      byte[] b = new byte[length];
      for (int i = 0; i < length; i++) {
         // A repeating pattern that steps by 7 and is cut to a byte, so different seeds give
         // different contents.
         b[i] = (byte) (i * 7 + seed);
      }
      return b;
   }

   /** Ten D3h, the name padded to 6, then a program of length bytes. */
   public static byte[] basic(String name, int length) {
      byte[] head = new byte[16];
      for (int i = 0; i < 16; i++) {
         // Names longer than 6 characters are cut, and shorter ones are padded with spaces.
         head[i] = (byte) (i < 10 ? 0xD3 : i - 10 < name.length() ? name.charAt(i - 10) : ' ');
      }
      return cat(head, bytes(length, 1));
   }

   /** A monitor file at address: header, records of at most 255 bytes, end mark. */
   public static byte[] monitor(int address, byte[] data) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write(0x3A);
      out.write(address >> 8);
      out.write(address & 0xff);
      // The header checksum makes the address's high byte, its low byte and the checksum sum to 0
      // modulo 256.
      out.write(-((address >> 8) + address) & 0xff);
      for (int i = 0; i < data.length; i += 255) {
         int n = Math.min(255, data.length - i);
         // The record checksum covers the count as well as the data, matching
         // TapeLoader.scanMonitor.
         int sum = n;
         out.write(0x3A);
         out.write(n);
         for (int k = i; k < i + n; k++) {
            out.write(data[k]);
            sum += data[k] & 0xff;
         }
         out.write(-sum & 0xff);
      }
      out.write(new byte[] {0x3A, 0, 0}, 0, 3);
      return out.toByteArray();
   }

   static byte[] le(long value, int bytes) {
      byte[] b = new byte[bytes];
      for (int i = 0; i < bytes; i++) {
         b[i] = (byte) (value >> (8 * i));
      }
      return b;
   }

   public static byte[] tag(int id, byte[] data) {
      return cat(le(id, 2), le(data.length, 2), data);
   }

   /** A blank (0x100), space (0x102) or mark (0x103) tag of ticks. */
   public static byte[] tone(int id, int ticks) {
      // Four zero bytes come first, then the tick count at offset 4, where loadT88 reads it.
      return tag(id, cat(le(0, 4), le(ticks, 4)));
   }

   public static byte[] data(int type, byte[] bytes) {
      // Eight zero bytes come first, then the count at offset 8 and the type at offset 10, then
      // the data from offset 12.
      return tag(0x0101, cat(le(0, 4), le(0, 4), le(bytes.length, 2), le(type, 2), bytes));
   }

   /** Header, version 1.00, the tags, end tag. */
   public static byte[] t88(byte[]... tags) {
      // The 23-character header and its 0x00 fill the 24 bytes that isT88 checks, and the version
      // bytes 00 01 read as 1.00.
      return cat("PC-8801 Tape Image(T88)\0".getBytes(), tag(1, le(0x100, 2)), cat(tags),
            tag(0, new byte[0]));
   }

   public static File write(File dir, String name, byte[] b) throws IOException {
      File f = new File(dir, name);
      Files.write(f.toPath(), b);
      return f;
   }
}
