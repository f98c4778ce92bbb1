/*
 * Plays one title of a CassetteTape as a byte stream. The constructor starts playback before it
 * counts the title's samples, and read passes tape bytes through until that count is used up.
 * After that, read returns -1 without touching the tape.
 */
package app.tape;

import java.io.InputStream;

/**
 * The samples of one title, as CassetteTape plays them, ending after countSamples of them.
 */
public final class TapeInputStream extends InputStream {
   
   private final CassetteTape tape;
   private final long length;
   private long left;
   
   public TapeInputStream(CassetteTape tape, int title, int runspec, int[][] waves, int fill) {
      this.tape = tape;
      tape.beginPlayback(title, runspec, waves, fill);
      length = tape.countSamples(title, runspec);
      left = length;
   }
   
   public final long length() {
      return length;
   }
   
   public final int read() {
      if (left <= 0) {
         return -1;
      }
      left--;
      return tape.read();
   }
}
