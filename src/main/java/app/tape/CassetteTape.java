/*
 * Holds a cassette image as an ordered list of typed events: label, title, gap, short, mid and
 * long tones, framing spec and data block. It plays that list back either as raw block bytes or as
 * synthesized audio samples. Recording calls add events, and block data is captured by beginBlock,
 * write and endBlock into a reusable buffer; formatEvents renders the same list as a text listing.
 * seekTitle puts read() in byte mode, returning block values in event order. beginPlayback
 * installs tables from buildWaveTables so read() returns one sample per call: a fill-value leader,
 * short tones as fill, mid and long tones as repeated wave tables, and each block byte framed with
 * start, data, parity and stop bits. Both modes share cursor fields, wrap to event 0 after the
 * last event, and countSamples estimates a title's sample count from the same tables.
 */
package app.tape;

import app.util.MessageException;
import app.util.Util;
import java.util.Arrays;

public final class CassetteTape {
   
   /**
    * One flag bit per event type, indexed by type code: title 0x20, gap 0x10, short 0x08, mid
    * 0x04, long 0x02, block 0x01, while labels and run-specs get none. The status field and
    * formatEvents' last use the same bits, and beginPlayback masks with 0x0F to find the first
    * short, mid, long or block event.
    */
   private static final int[] typeBits = {
         0x00, 0x20, 0x10, 0x08, 0x04, 0x02, 0x00, 0x01,
      };

   // ============================================
   
   private static final int[] bitCounts = new int[256];
   static {
      // Bit counts of 0..15; a byte's count is the sum of its two nibble counts, e.g. 0xB5 gives
      // nibble[0xB] = 3 plus nibble[5] = 2, so 5. nextBit indexes the table with block values to
      // form the parity bit, so those values must lie within 0..255 when parity is on.
      int[] nibble = {0, 1, 1, 2, 1, 2, 2, 3, 1, 2, 2, 3, 2, 3, 3, 4};
      for (int i = 0; i < 256; i++) {
         bitCounts[i] = nibble[i >>> 4] + nibble[i & 0xf];
      }
   }
   
   /**
    * Never returns normally: it always throws a MessageException tagged "Cassette", so code after
    * an err call runs only when the check passed.
    */
   private static void err(String msg) throws MessageException {
      throw new MessageException("Cassette", msg);
   }
   
   // ============================================
   
   private static int normalizeShortRate(int b) {
      // -1 stands for no value and becomes 4800. The Mid and Long variants below behave the
      // same.
      if (b == -1) {
         return 4800;
      } else
      return b;     
   }
   
   private static int normalizeMidRate(int b) {
      if (b == -1) {
         return 4800;
      } else
      return b;     
   }
   
   private static int normalizeLongRate(int b) {
      if (b == -1) {
         return 4800;
      } else
      return b;     
   }
   
   /**
    * Maps the -1 "no spec" marker to 0, which the spec decoders read as the default rate code with
    * 8 data bits and no parity.
    */
   private static int zeroIfNone(int b) {
      if (b == -1) {
         return 0;
      } else
      return b;     
   }
   
   /**
    * Turns a rate code into the bit width that setupFrame and countSamples use: 1 gives 1, 3 gives
    * 4, 4 gives 8, 5 gives 11, and 2 or any other code gives 2. That result serves as the width
    * for specs whose low three bits are 0, 6 or 7.
    */
   private static int codeToWidth(int code) {
      switch (code) {
         case 3:  return 4;
         case 4:  return 8;
         case 5:  return 11;
         case 1:  return 1;
         default: return 2;
      }
   }

   // ============================================
   
   public static String appendSpec(String s, int spec) {
      // Appends the spec's label to s; for example spec 0x112 appends "<600,7O>".
      return new StringBuffer()
             .append(s)
             .append(formatSpec(spec))
             .toString();
   }
   
   public static String appendSpecSuffix(String s, int spec, String suffix) {
      return new StringBuffer()
             .append(s)
             .append(formatSpec(spec))
             .append(suffix)
             .toString();
   }
   
   /**
    * -1 becomes 0 before decoding, so an unset spec prints as "<*,8N>" rather than the
    * question-mark form; rateLabel reads bits 0..3 and framingLabel bits 4..11.
    */
   public static String formatSpec(int spec) {
      int s = zeroIfNone(spec);
      return new StringBuffer()
             .append(rateLabel(s))
             .append(framingLabel(s))
             .toString();
   }
   
   /**
    * Skips the -1 mapping, so passing -1 for both prints "<?8:?>"; each helper reads only its own
    * bits, so the two arguments may carry unrelated bits.
    */
   public static String formatSpecParts(int speed, int framing) {
      return new StringBuffer()
             .append(rateLabel(speed))
             .append(framingLabel(framing))
             .toString();
   }
   
   /**
    * Bit 3 selects the x2 labels and the low three bits pick the rate, with 0, 6 and 7 shown as
    * "*". Example: 0x0B has bit 3 set and code 3, giving "<x2:600".
    */
   private static String rateLabel(int spec) {
      String speedStr;
      if (spec == -1) {
         speedStr = "<?";
      } else
      if ((spec & 0x08) == 0) {
         switch (spec & 7) {
            case 1:  speedStr = "<1200"; break;
            case 2:  speedStr = "<600";  break;
            case 3:  speedStr = "<300";  break;
            case 4:  speedStr = "<150";  break;
            case 5:  speedStr = "<110";  break;
            default: speedStr = "<*"; break;
         }
      } else {
         switch (spec & 7) {   
            case 1:  speedStr = "<x2:2400"; break;
            case 2:  speedStr = "<x2:1200"; break;
            case 3:  speedStr = "<x2:600";  break;
            case 4:  speedStr = "<x2:300";  break;
            case 5:  speedStr = "<x2:220";  break;
            default: speedStr = "<x2:*"; break;
         }
      }
      return speedStr;
   }
   
   /**
    * Bits 4..7 give the data bit count (1 is 7, 2 is 6, 3 is 5, anything else 8) and bits 8..11
    * the parity (1 is O, 2 is E, else N), the same decoding setupFrame applies. Example: 0x230
    * gives ",5E>".
    */
   private static String framingLabel(int spec) {
      String framingStr;
      if (spec == -1) {
         framingStr = "8:?>";
      } else {
         switch (spec & 0xf0) {
            case 0x10: framingStr = ",7"; break;
            case 0x20: framingStr = ",6"; break;
            case 0x30: framingStr = ",5"; break;
            default:   framingStr = ",8"; break;
         }
         switch (spec & 0xf00) {
            case 0x100: framingStr = framingStr + "O>"; break;
            case 0x200: framingStr = framingStr + "E>"; break;
            default:    framingStr = framingStr + "N>"; break;
         }
      }
      return framingStr;
   }

   public static String formatByteArray(int[] a, int n) {
      return new StringBuffer(" [")
             .append(Util.intsToStringFrom(a, n))
             .append("]")
             .toString();
   }
   
   public static String bracket(String s) {
      return new StringBuffer(" [")
             .append(s)
             .append("]")
             .toString();
   }
   
   /**
    * b is an exclusive end, so the printed range stops at b - 1; a negative b prints "????"
    * instead.
    */
   public static String formatSpan(int a, int b) {
      return new StringBuffer(" [")
             .append(Util.toHex(a, 2))
             .append("-")
             .append(b < 0 ? "????" : Util.toHex(b - 1, 2))
             .append("]")
             .toString();
   }
   
   /**
    * b is decremented first so it is the inclusive end; the value in parentheses is that end plus
    * c. Example: a = 0x10, b = 0x20, c = 4 prints the values 0x10, 0x1F and 0x23.
    */
   public static String formatSpanPlusTail(int a, int b, int c) {
      b--;
      return new StringBuffer(" [")
             .append(Util.toHex(a, 2))
             .append("-")
             .append(Util.toHex(b, 2))
             .append("(")
             .append(Util.toHex(b + c, 2))
             .append("?)]")
             .toString();
   }
   
   /**
    * Same range as formatSpan, with c appended after a comma.
    */
   public static String formatSpanWithCount(int a, int b, int c) {
      return new StringBuffer(" [")
             .append(Util.toHex(a, 2))
             .append("-")
             .append(b < 0 ? "????" : Util.toHex(b - 1, 2))
             .append(",")
             .append(Util.toHex(c, 2))
             .append("]")
             .toString();
   }
   
   /**
    * Produces text such as " (12byte)", with no space before "byte"; formatByteCountPlus gives "
    * (12 + 3byte)".
    */
   public static String formatByteCount(int n) {
      return new StringBuffer(" (")
             .append(n)
             .append("byte)")
             .toString();
   }
   
   public static String formatByteCountPlus(int n, int extra) {
      return new StringBuffer(" (")
             .append(n)
             .append(" + ")
             .append(extra)
             .append("byte)")
             .toString();
   }

   // ============================================
   
   public CassetteTape() {
      this(0xff);
   }
   
   /**
    * Starts empty with no block open (writePos -1), with room for 32 events, 16 labels, titles and
    * blocks, and a 65536-entry capture buffer; every array grows on demand.
    */
   public CassetteTape(int i) {
      blockCount = 0;
      titleCount = 0;
      labelCount = 0;
      eventCount = 0;
      writePos   = -1;
      currentBlock = 0;
      currentTitle = 0;
      eventIndex   = 0;
      blockPos     = 0;
      blockSeq     = 0;
      events    = new int    [32][];
      labels    = new String [16];
      titles    = new String [16][];
      allocateBlocks(16);
      sampleBuffer = new int[65536];
   }
   
   /**
    * Each event is a {type, data} pair. data is a label, title or block index for types 0, 1 and
    * 7, a duration for types 2..5 and a spec word for type 6. The table grows by 32 slots when
    * full.
    */
   private void addEvent(int type, int data) {
      if (eventCount == events.length) {
         int[][] tmp = events;
         events = new int[eventCount + 32][];
         System.arraycopy(tmp, 0, events, 0, eventCount);
      }
      events[eventCount] = new int[] {type, data};
      eventCount++;
   }
   
   /**
    * Consecutive tone events of one type merge by summing data, so addShortRate(100) twice yields
    * one short event of 200; any other event in between starts a new one.
    */
   private void addOrMergeEvent(int type, int data) {
      int index = eventCount - 1;
      if (index >= 0 && events[index][0] == type) {
         events[index][1] += data;
      } else {
         addEvent(type, data);
      }
   }
   
   /**
    * The label event stores the label's index, not its text; only full listings (title -1) print
    * labels.
    */
   public final void addLabel(String label) {
      if (labelCount == labels.length) {
         String[] temp = labels;
         labels = new String[labelCount + 16];
         System.arraycopy(temp, 0, labels, 0, labelCount);
      }
      labels[labelCount] = label;
      addEvent(0, labelCount); // Label
      labelCount++;
   }
   
   /**
    * Titles are stored 0-based as {name, details, extra, note}; formatEvents prints index + 1, and
    * seekTitle and beginPlayback take the 1-based number.
    */
   public final void addTitle(String title) {
      if (titleCount == titles.length) {
         String[][] temp = titles;
         titles = new String[titleCount + 16][];
         System.arraycopy(temp, 0, titles, 0, titleCount);
      }
      titles[titleCount] = new String[] {title, null, null, null};
      addEvent(1, titleCount); // Title
      titleCount++;
   }
   
   /**
    * Adds to the details slot of the newest title, starting it on the first call; ignored until a
    * title exists. formatEvents prints this slot only for the selected title.
    */
   public final void appendTitleName(String part) {
      if (titleCount == 0) {
         return;
      }
      if (titles[titleCount - 1][1] == null) {
         titles[titleCount - 1][1] = part;
         return;
      }
      titles[titleCount - 1][1] = new StringBuffer()
                                     .append(titles[titleCount - 1][1])
                                     .append(part)
                                     .toString();
   }
   
   /**
    * Overwrites slot 2 of the newest title; ignored when there are no titles. setTitleNote does
    * the same for slot 3.
    */
   public final void setTitleExtra(String s) {
      if (titleCount == 0) {
         return;
      }
      titles[titleCount - 1][2] = s;
   }
   
   public final void setTitleNote(String note) {
      if (titleCount == 0) {
         return;
      }
      titles[titleCount - 1][3] = note;
   }
   
   /**
    * Replaces all five per-block arrays with empty ones of the given size, so a caller that grows
    * them must copy the old entries back, as endBlock does.
    */
   private void allocateBlocks(int size) {
      blocks         = new int[size][];
      blockTitles    = new String  [size];
      blockFileNames = new String  [size];
      blockTypes     = new String  [size];
      blockTimestamps= new long    [size];
   }
   
   /**
    * Ignored while a block is open, so the first names stay.
    */
   public final void beginBlock(String fileName, String fileType, long timestamp) {
      if (writePos >= 0) {
         return;
      }
      // Setting 0 both opens the block and restarts capture at index 0, so every block reuses
      // sampleBuffer from its start.
      writePos = 0;
      this.fileName      = fileName;
      this.fileType      = fileType;
      this.fileTimestamp = timestamp;
   }
   
   /**
    * Dropped when no block is open; the buffer grows by 32768 entries when full.
    */
   public final void write(int data) {
      if (writePos == -1) {
         return;
      }
      if (writePos == sampleBuffer.length) {
         int[] tmp = sampleBuffer;
         sampleBuffer = new int[writePos + 32768];
         System.arraycopy(tmp, 0, sampleBuffer, 0, writePos);
      }
      sampleBuffer[writePos++] = data;
   }
   
   /**
    * An empty capture is discarded with no block and no event; otherwise the block is stored under
    * the next index together with its label, file name, type and timestamp.
    */
   public final void endBlock(String label) {
      if (writePos == -1) {
         return;
      }
      String  type      = fileType;
      int     size      = writePos;
      
      if (size == 0) {
         writePos = -1;
         return;
      }
      // Copied to an exact-size array because the next beginBlock writes over sampleBuffer from
      // index 0.
      int[] block = new int[size];
      for (int i = 0; i < size; i++) {
         block[i] = sampleBuffer[i];
      }
      // Growing rebuilds all five parallel arrays 16 larger and copies the old rows, keeping
      // existing block indices valid for events already recorded.
      if (blockCount == blocks.length) {
         int[][]  oldBlocks     = blocks;
         String[] oldTitles     = blockTitles;
         String[] oldFileNames  = blockFileNames;
         String[] oldTypes      = blockTypes;
         long[]   oldTimestamps = blockTimestamps;
         allocateBlocks(blockCount + 16);
         for (int i = 0; i < blockCount; i++) {
            blocks[i]         = oldBlocks[i];
            blockTitles[i]    = oldTitles[i];
            blockFileNames[i] = oldFileNames[i];
            blockTypes[i]     = oldTypes[i];
            blockTimestamps[i]= oldTimestamps[i];
         }
      }
      blocks         [blockCount] = block;
      blockTitles    [blockCount] = label; // not fileType
      blockFileNames [blockCount] = fileName;
      blockTypes     [blockCount] = type;
      
      // Share an equal type string already stored for an earlier block
      if (type != null) {
         // Stops early when the identical reference is already stored; otherwise the first equal
         // earlier string replaces type, so equal types end up as one shared object.
         for (int i = 0; i < blockCount && type != blockTypes[i]; i++) {
            if (type.equals(blockTypes[i])) {
               blockTypes[blockCount] = blockTypes[i];
               break;
            }
         }
      }
      
      blockTimestamps[blockCount] = fileTimestamp;
      // Blocks are added only here and each gets one block event carrying its index.
      addEvent(7, blockCount); // Block
      blockCount++;
      // Closing resets writePos, so later writes are dropped until the next beginBlock.
      writePos = -1;
   }
   
   /**
    * Ends any open block with a null label; does nothing if none is open.
    */
   public final void close() {
      endBlock(null);
   }
   
   /**
    * Gaps never merge; in sample playback they only set a status bit and produce no samples, and
    * countSamples adds nothing for them.
    */
   public final void addGap(int mSec) {
      addEvent(2, mSec);
   }
   
   /**
    * -1 becomes 4800 before merging, so each call with an unset length adds 4800.
    */
   public final void addShortRate(int b) {
      b = normalizeShortRate(b);
      addOrMergeEvent(3, b);
   }
   
   public final void addMediumRate(int b) {
      b = normalizeMidRate(b);
      addOrMergeEvent(4, b);
   }
   
   public final void addLongRate(int b) {
      b = normalizeLongRate(b);
      addOrMergeEvent(5, b);
   }
   
   private int lastSpec = -1;
   
   /**
    * Records the spec as given, -1 included; both playback modes map -1 to 0 when they reach the
    * event.
    */
   public final void setSpec(int b) {
      lastSpec = b;
      addEvent(6, lastSpec);
   }
   
   /**
    * Keeps only bits 4..11 of m (data-bit and parity codes) and forces rate code 2; an m of -1
    * counts as 0. Example: m = 0x110 gives 0x112, shown as "<600,7O>".
    */
   public final void setSpecWithMode(int b, int m) {
      if (m == -1) {
         m = 0;
      }
      lastSpec = 0x0002 | (m & 0xFF0);
      addEvent(6, lastSpec);
   }
   
   /**
    * Each argument must already sit in its own field (f bits 0..3, p bits 4..7, r bits 8..11),
    * since they are masked but not shifted. All three -1 records -1; otherwise each -1 counts as
    * 0. Example: 3, 0x20, 0x200 give 0x223, shown as "<300,6E>".
    */
   public final void setSpecFromFields(int f, int p, int r) {
      if (f == -1 && p == -1 && r == -1) {
         lastSpec = -1;
      } else {
         if (f == -1) {
            f = 0;
         }
         if (p == -1) {
            p = 0;
         }
         if (r == -1) {
            r = 0;
         }
         lastSpec = (f & 0x000F) | (p & 0x00F0) | (r & 0x0F00);
      }
      addEvent(6, lastSpec);
   }

   public final int getLastSpec() {
      return lastSpec;
   }
   
   /**
    * With title >= 0, only events from that title's event up to the next title are listed, and
    * events before the first title are skipped. last collects typeBits-style flags since the
    * previous block, starting at 0x80, and a block's label is printed only if last shares a bit
    * with formatType. A formatType of 0 also selects the deeper indentation.
    */
   public final String formatEvents(int title, int formatType) {
      int digits = Util.digitCount(titleCount);
      StringBuffer out = new StringBuffer();
      String eol = "\n";
      int last = 0x80;
      int curTitle = -1;
      for (int i = 0; i < eventCount; i++) {
         int data = events[i][1];
         if (title >= 0) {
            if (eventType(i) == 1) {
               curTitle = data;
               if (curTitle > title) {
                  break;
               }
            }
            if (curTitle < title) {
               continue;
            }
         }
         switch (eventType(i)) {
            case 0: // Label
               if (title == -1) {
                  out.append(labels[data]).append(eol);
               }
               break;
            case 1: // Title
               String indent1, indent2;
               if (formatType == 0) {
                  indent1 = "\t#";
                  indent2 = "\t\t";
               } else {
                  indent1 = "#";
                  indent2 = "\t";
               }
               out.append(indent1)
                  .append(Util.padLeftSpaces(data + 1, digits))
                  .append(" : ")
                  .append(titles[data][0])
                  .append(eol);
               // Details are shown only for the selected title, never in a full listing, since
               // data is never -1.
               if (data == title && titles[data][1] != null) {
                  out.append(Util.indentLines(titles[data][1], indent2))
                     .append(eol);
               }
               // Example: with formatType 0x20 a block is listed only if a title came since the
               // previous block, so the listing shows the first block of each title.
               last |= 0x20;
               break;
            case 2: // Gap
               last |= 0x10;
               break;
            case 3: // Short
               last |= 0x08;
               break;
            case 4: // Mid
               last |= 0x04;
               break;
            case 5: // Long
               last |= 0x02;
               break;
            case 7: // Block
               if ((last & formatType) > 0) {
                  out.append("\t").append(blockTitles[data]).append(eol);
               }
               // Resetting to 0x01 means a block that directly follows another is listed only when
               // formatType has bit 0 set.
               last = 0x01;
               break;
         }
      }
      return out.toString();
   }
   
   public final String formatAll(int formatType) {
      return formatEvents(-1, formatType);
   }
   
   /**
    * Entry i is the title that formatEvents prints as number i + 1.
    */
   public final String[] getTitleNames() {
      String[] n = new String[titleCount];
      for (int i = 0; i < titleCount; i++) {
         n[i] = titles[i][0];
      }
      return n;
   }
   
   private int eventType(int i) {
      return events[i][0];
   }
   
   /**
    * Without wave tables (after seekTitle) returns the next block value; with them (after
    * beginPlayback) returns the next audio sample. Both modes walk the event list by themselves
    * and continue from event 0 after the last event, setting status bit 0x80.
    */
   public final int read() {
      if (waveTables != null) {
         // Leader: beginPlayback sets fillRemaining to (9600 * cycleSamples >>> 2) - 1, so with
         // 37-sample cycles 88800 fill samples come first, the same as the base * 2400 that
         // countSamples starts from.
         if (fillRemaining >= 0) {
            fillRemaining--;
            return fillValue;
         }
         // remaining -1 means the current event is used up; the loop moves to the next event that
         // yields samples, applying titles and run-specs on the way.
         if (remaining == -1) {
            loop : for (;;) {
               eventIndex++;
            
               // Wraps to event 0, so playback goes on past the selected title through the whole
               // tape.
               if (eventIndex == eventCount) {
                  eventIndex = 0;
                  currentTitle = 0;
                  blockSeq = 0;
                  runIndex = 0;
                  status |= 0x80;
               }
                  
               int data = events[eventIndex][1];
            
               spec : {
                  block : {
                     switch (eventType(eventIndex)) {
                        case 1: { // Title
                           currentTitle = data;
                           blockSeq = 0;
                           runIndex = 0;
                           // statusMask holds back the flag when the look-ahead already raised it
                           // and cleared the bit from the mask.
                           status |= 0x20 & statusMask;
                           // A title resets framing: break spec leads to frameSpec =
                           // zeroIfNone(-1) = 0 and setupFrame, then the loop moves on.
                           data = -1; // default spec for the new title
                           fillRemaining = -1;
                           break spec;
                        }
                           
                        // Gaps raise their status bit and yield no samples.
                        case 2: // Gap
                           status |= 0x10;
                           continue;
                           
                        case 3: { // Short
                           status |= 0x08;
                           int b = normalizeShortRate(data);
                           
                           // Short tones play as fill samples: b / 4 zero-wave cycles, plus one
                           // sync length if bit 1 of b is set. Example: b = 4800 at the plain rate
                           // gives 1200 * 37 - 1 = 44399, i.e. 44400 samples.
                           remaining = (b >>> 2) * cycleSamples +
                                       ((b & 2) >>> 1) * syncSamples - 1;
                                       
                           // A length that comes to no samples (b below 4 with bit 1 clear) skips
                           // the event.
                           if (remaining == -1) {
                              continue;
                           }
                           break;
                        }
                           
                        case 4: // Mid
                           status |= 0x04;
                           
                           // Counts zero-wave cycles: b / 4 at the plain rate and b / 2 at x2,
                           // whose tables are about half as long, so b = 4800 plays 1200 or 2400
                           // cycles.
                           remaining = (normalizeMidRate(data) >>> dataShift) - 1;
                           
                           if (remaining == -1) {
                              continue;
                           }
                           break;
                           
                        case 5: // Long
                           status |= 0x02;
                           
                           // Each one-wave table holds two cycles and takes 2 off remaining. A
                           // sync table ends the tone only if the count lands exactly on 0. With b
                           // = 4800 at the plain rate, remaining starts at 2399 and lands on -1
                           // after 1200 tables, so no sync plays.
                           remaining = (normalizeLongRate(data) >>> syncShift) - 1; 
                           
                           if (remaining == -1) {
                              continue;
                           }
                           break;
                           
                        case 6: // Run-spec
                           break spec;
                           
                        case 7: // Block
                           // Loads the first byte's frame at once. remaining starts at the byte
                           // count; nextBit takes one per byte loaded and one more after the last,
                           // reaching -1 when the block is done.
                           blockStartIdx = eventIndex;
                           
                           runIndex = ++blockSeq;
                           currentBlock = data;
                           blockCode = currentBlock;
                           blockPos     = 0;
                           status |= 0x01 & statusMask;
                           statusMask |= 0x1;
                           remaining = blocks[currentBlock].length;
                           nextBit();
                           break block;
                           
                        default:
                           continue;
                     }
                     
                     // Look ahead for the next block event
                     if (blockCode == currentBlock) {
                        blockStartIdx = eventIndex;
                        scan : for (;;) {
                           blockStartIdx++;
                           
                           if (blockStartIdx == eventCount) {
                              blockStartIdx = 0;
                              runIndex = 0;
                              status |= 0x80;
                           }
                           switch (eventType(blockStartIdx)) {
                              case 1: {
                                 runIndex = 0;
                                 status |= 0x20;
                                 statusMask &= ~0x20;
                                 break;
                              }
                              case 7: {
                                 runIndex++;
                                 blockCode = events[blockStartIdx][1];
                                 status |= 0x01;
                                 statusMask &= ~0x01;
                                 break scan;
                              }
                           }
                        }
                     }
                  }
                  // A newly entered event starts at the top of its wave table.
                  arrayIndex = 0;
                  break loop;
               }
               
               // Title or run-spec: decode the spec into the framing fields before moving to the
               // next event.
               frameSpec = zeroIfNone(data);
               setupFrame();
            }
         }
         int data;
         // Produces the sample for the current event; block events (type 7) take the default
         // branch.
         switch (eventType(eventIndex)) {
            case 4:
               // Mid tone: zero-wave cycles, one off remaining per full table.
               data = zeroWave[arrayIndex++];
               if (arrayIndex == zeroWave.length) {
                  arrayIndex = 0;
                  remaining--;
               }
               break;
               
            case 5:
               if (remaining > 0) {
                  data = oneWave[arrayIndex++];
                  if (arrayIndex == oneWave.length) {
                     arrayIndex = 0;
                     remaining -= 2;
                  }
                  break;
               } else {
                  // When remaining reaches 0, one sync table plays and remaining becomes -1 at its
                  // end.
                  data = syncWave[arrayIndex++];
                  if (arrayIndex == syncWave.length) {
                     remaining = -1;
                  }
                  break;
               }
               
            case 3:
               // Short tone: the fill value, one count per sample.
               data = fillValue;
               remaining--;
               break;
               
            default:
               // Each bit plays its wave table bitWidth times, then the word shifts right to the
               // next bit; after the frame's last bit nextBit loads the next byte. Example: plain
               // rate, width 8, 37-sample tables give 296 samples per bit.
               data = activeWave[arrayIndex++];
               if (arrayIndex == activeWave.length) {
                  if (--repeatCount == 0) {
                     if (--bitsLeft == 0) {
                        nextBit();
                     } else {
                        currentWord >>>= 1;
                        activeWave = waveChoices[currentWord & 1];
                        repeatCount = bitWidth;
                     }
                  }
                  arrayIndex = 0;
               }
               break;
         }
         return data;
         
      } else {
         
         // Byte mode: at the end of a block, events are stepped through processEvent until the
         // next block event; tone lengths met on the way add up in timeAccum, reset here first.
         int data = blocks[currentBlock][blockPos];
         blockPos++;
         if (blockPos == blocks[currentBlock].length) {
            timeAccum = 0;
            eventIndex++;
            for (;;) {
               if (eventIndex == eventCount) {
                  eventIndex = 0;
               }
               // Only reached after a wrap; title, block counter and block reset and status bit
               // 0x80 is set before event 0 is processed.
               if (eventIndex == 0) {
                  currentTitle = 0;
                  blockSeq = 0;
                  currentBlock = 0;
                  status |= 0x80;
               }
               if (processEvent()) {
                  break;
               }
               eventIndex++;
            }
         }
         return data;
      }
   }
   
   /**
    * Switches read() to byte mode and moves to the first block of title n (1-based) by feeding
    * events from the title onward to processEvent. Reaching another title or the end of the list
    * before a block throws, and so does a tape with no blocks.
    */
   public final void seekTitle(int n) throws MessageException {
      waveTables = null;
      if (blockCount == 0) {
         err("No Data");
      }
      boolean failed = true;
      int title = n - 1;
      for (eventIndex = 0; eventIndex < eventCount; eventIndex++) {
         if (events[eventIndex][0] == 1) {
            if (events[eventIndex][1] == title) {
               break;
            }
         }
      }
      if (eventIndex != eventCount) {
         loop : while (eventIndex < eventCount) {
            if (processEvent()) {
               failed = false;
               break loop;
            }
            // processEvent has already applied a following title, so this title has no blocks.
            if (currentTitle != title) {
               break loop;
            }
            eventIndex++;
         }
      }
      if (failed) {
         throw new MessageException(
            "Cassette",
            "Titlt/Data Not Found",
            new StringBuffer("Title No.").append(n).toString()
         );
      }
   }
   
   /**
    * Applies one event to the byte-mode state and returns true only for a block event, which
    * becomes the block read() returns from, starting at its first byte. Tone events add their
    * length to timeAccum; titles reset it and set frameSpec to -1.
    */
   private boolean processEvent() {
      int data = events[eventIndex][1];
      switch (eventType(eventIndex)) {
         case 6: // Run-Spec
            frameSpec = zeroIfNone(data);
            break;
            
         case 1: // Title
            currentTitle = data;
            blockSeq = 0;
            status |= 0x20;
            frameSpec = -1;
            timeAccum = 0;
            break;
            
         case 7: // Block
            blockSeq++;
            currentBlock = data;
            blockPos = 0;
            status |= 0x01;
            return true;
            
         case 2: // Gap
            status |= 0x10;
            break;
            
         case 3: // Short
            status |= 0x08;
            timeAccum += normalizeShortRate(data);
            break;
            
         case 4: // Mid
            status |= 0x04;
            timeAccum += normalizeMidRate(data);
            break;
            
         case 5: // Long
            status |= 0x02;
            timeAccum += normalizeLongRate(data);
            break;
      }
      return false;
   }

   // ============================================

   private static byte[] generateWave(
         int type, boolean invert, int len, int variant) {   
      
      // Builds len samples holding variant cycles of the chosen shape; angle is 2π * variant / len
      // per sample, so variant 0 gives one value throughout. invert false adds π, which negates
      // the wave. Values are formed around -128 and wrapped by the byte cast, and buildWaveTables
      // reads them back unsigned.
      byte[] buf = new byte[len];
      double bias = invert ? 0 : Math.PI;
      double angle = 2 * Math.PI * variant / len;

      switch (type) {

         default:
         case 0: // Schmitt
            if (variant == 0) {
               Arrays.fill(buf, (byte)-0x80);
               return buf;
            }
            for (int x = 0; x < len; x++) {
               // Two levels, 0x26 and 0xDB; within ±0.01 of a sine zero crossing the cosine's sign
               // picks the level.
               byte val = (Math.sin(angle * x + bias) < -0.01) ? (byte)0x26 :
                          (Math.sin(angle * x + bias) >  0.01) ? (byte)0xDB :
                          (Math.cos(angle * x + bias) >  0.0 ) ? (byte)0xDB : (byte)0x26;
               buf[x] = val;
            }
            break;
            
         case 1: // Square
            for (int x = 0; x < len; x++) {
               double wave = 0;
               for (int h = 0; h < 3; h++) {
                  // Sums the first three odd harmonics (1, 3, 5) of a square wave, then scales by
                  // 4/π and 90.17.
                  wave += (1.0 / (2.0*h + 1)) * Math.sin(angle * (2*h + 1) * x + bias);
               }
               buf[x] = (byte)(wave * (4.0/Math.PI) * 90.17 - 0x80);
            }
            break;
            
         case 2: // Sine
            for (int x = 0; x < len; x++) {
               // Example: sin = 1 gives 127 - 128 = -1, read back as 255; sin = -1 gives -255,
               // which the byte cast wraps to 1.
               buf[x] = (byte)(Math.sin(angle * x + bias) * 127 - 0x80);
            }
            break;
      }
      return buf;
   }

   public static int[][] buildWaveTables(
         int mode, int waveform, boolean phase, int sampleRate, int speed) {
            
      // Returns six unsigned tables used by setupFrame and countSamples; a higher speed shortens
      // every table.
      byte[][] buf = new byte[6][];
      // Sample rate 44100 and speed 100 (%) give lengths 37, 18 and 9.
      int len12 = (int)Math.round(sampleRate / (12d * speed));
      int len24 = (int)Math.round(sampleRate / (24d * speed));
      int len48 = (int)Math.round(sampleRate / (48d * speed));
      
      // 0..2: zero, one and sync waves for plain speed; 3..5: the same for x2
      switch (mode) {
   
         // Mode 1 makes both zero waves flat (variant 0); otherwise a zero wave is one cycle per
         // table. One waves hold two cycles and sync waves one cycle at the next shorter length.
         case 1:
            buf[0] = generateWave(waveform, phase, len12, 0);
            buf[1] = generateWave(waveform, phase, len12, 2);
            buf[2] = generateWave(waveform, phase, len24, 1);
            buf[3] = generateWave(waveform, phase, len24, 0);
            buf[4] = generateWave(waveform, phase, len24, 2);
            buf[5] = generateWave(waveform, phase, len48, 1);
            break;
   
         default:
            buf[0] = generateWave(waveform, phase, len12, 1);
            buf[1] = generateWave(waveform, phase, len12, 2);
            buf[2] = generateWave(waveform, phase, len24, 1);
            buf[3] = generateWave(waveform, phase, len24, 1);
            buf[4] = generateWave(waveform, phase, len24, 2);
            buf[5] = generateWave(waveform, phase, len48, 1);
            break;
      }
      
      int[][] data = new int[buf.length][];
      for (int i = 0; i < buf.length; i++) {
         byte[] src = buf[i];
         int[] dest = data[i] = new int[src.length];
         for (int j = 0; j < dest.length; j++) {
            // Reads the signed bytes back as 0..255.
            dest[j] = (src[j] < 0) ? src[j] & 0xff : src[j];
         }
      }
      return data;
   }

   // ============================================

   public final void beginPlayback(
         int titleNo, int runspec, int[][] waves, int fillVal) throws MessageException {
            
      // Switches read() to sample mode for title titleNo (1-based). It installs the tables, finds
      // the title and replays the events after it up to the first short, mid, long or block event,
      // so framing and counts are set, then arms the fill leader. runspec gives the width for rate
      // codes 0, 6 and 7. Throws with no blocks or no such title.
      defaultWidth   = codeToWidth(runspec);
                  
      waveTables = waves;
      fillValue = fillVal;
      
      boolean failed = true; 
      if (blockCount == 0) {
         err("No Data");
      }
      
      int n;
      
      // Run start index for each event, scanned from the end
      
      runStarts = new int[eventCount];
      
      boolean sawBlock = false;
      boolean inRun = false;
      boolean afterTitle = false;
      int start = 0;
      // Scans from the last event back; label and run-spec events leave the scan state alone and
      // take the current start.
      for (int i = eventCount - 1; i >= 0; i--) {
      
         int type = eventType(i);
         
         if (type != 0 && type != 6) {
            if (afterTitle) {
               start = i + 1;
               inRun = false;
               sawBlock = false;
               afterTitle = false;
            } else {
               if (inRun && sawBlock) {
                  start = i + 1;
               }
               inRun = false;
               if (type == 7) {
                  sawBlock = true;
               } else
               if (type == 1) {
                  afterTitle = true;
               }
            }
         }
         runStarts[i] = start;
      }
      
      // Find title, skip to first block or gap after
      
      int title = titleNo - 1;
      // All status flags are enabled again before the look-ahead narrows the mask.
      statusMask = 0xff;
      for (eventIndex = 0; eventIndex < eventCount; eventIndex++) {
         if (eventType(eventIndex) == 1) {
            n = events[eventIndex][1];
            if (n == title) {
               currentTitle = n;
               blockSeq = 0;
               runIndex = 0;
               status |= 0x20;
               // A title starts with spec 0 framing.
               frameSpec = zeroIfNone(-1);
               setupFrame();
               break;
            }
         }
      }
      
      if (eventIndex != eventCount) {
         n = eventIndex;
         // n is the first short, mid, long or block event from the title on, wrapping to event 0;
         // a block event exists because blockCount > 0 was checked and each block has one.
         while ((typeBits[eventType(n)] & 0x0F) <= 0) {
            n++;
            if (n == eventCount) {
               n = 0;
            }
         }
         for (;;) {
            eventIndex++;
            
            if (eventIndex == eventCount) {
               eventIndex = 0;
               currentTitle = 0;
               blockSeq = 0;
               runIndex = 0;
               status |= 0x80;
            }
         
            int data = events[eventIndex][1];
         
            switch (eventType(eventIndex)) {
               // Labels change nothing and can never be n.
               default: continue;
                  
               case 1: { // Title
                  currentTitle = data;
                  blockSeq = 0;
                  runIndex = 0;
                  status |= 0x20;
                  // No break: a title falls into the run-spec case with data -1, so framing resets
                  // to spec 0.
                  data = -1;
               }
                  
               case 6: // Run-spec
                  frameSpec = zeroIfNone(data);
                  setupFrame();
                  break;
                  
               case 2: // Gap
                  status |= 0x10;
                  break;
                  
               case 3: // Short
                  int b = normalizeShortRate(data);
                  status |= 0x08;
               
                  remaining = (b >>> 2) * cycleSamples +
                              ((b & 2) >>> 1) * syncSamples - 1;
                  break;
                  
               case 4: // Mid
                  b = normalizeMidRate(data);
                  status |= 0x04;
                  
                  remaining = (b >>> dataShift) - 1;
                  break;
                  
               case 5: // Long
                  b = normalizeLongRate(data);
                  status |= 0x02;
                  
                  remaining = (b >>> syncShift) - 1; 
                  break;
                  
               case 7: // Block
                  runIndex = ++blockSeq;
                  currentBlock = data;
                  blockCode = currentBlock;
                  status |= 0x01;
                  remaining = blocks[currentBlock].length;
                  break;
            }
            
            // At the first sample-producing event, start at the table's beginning, then either
            // look ahead for the upcoming block (tone) or load the block's first byte (block).
            if (eventIndex == n) {
               blockPos = 0;
               arrayIndex = 0;
               
               if (eventType(eventIndex) != 7) {
                  blockStartIdx = eventIndex;
                  scan : for (;;) {
                     blockStartIdx++;
                     
                     if (blockStartIdx == eventCount) {
                        blockStartIdx = 0;
                        blockCode = 0;
                        status |= 0x80;
                     }
                     switch (eventType(blockStartIdx)) {
                        case 1: {
                           runIndex = 0;
                           status |= 0x20;
                           statusMask &= ~0x20;
                           break;
                        }
                        case 7: {
                           runIndex++;
                           blockCode = events[blockStartIdx][1];
                           status |= 0x01;
                           statusMask &= ~0x01;
                           break scan;
                        }
                     }
                  }
               } else {
                  blockStartIdx = eventIndex;
                  nextBit();
               }
                  
               // The leader length is in samples and follows cycleSamples, so x2 framing (doubled
               // 18-sample zero length, 36) gives a similar duration.
               fillRemaining = (9600 * cycleSamples >>> 2) - 1;
               failed = false;
               break;
            }
         }
      }
      if (failed) {
         throw new MessageException(
            "Cassette",
            "Titlt/Data Not Found",
            new StringBuffer("Title No.").append(titleNo).toString()
         );
      }
   }
   
   // ======================================================================
   
   private void nextBit() {
      // Loads the next block byte into currentWord as a full frame sent LSB first: start bit 0 at
      // bit 0, then the data bits, an optional parity bit and the stop bits from markBits or
      // spaceBits. At the block's end it only decrements remaining, which then reaches -1.
      if (blockPos == blocks[currentBlock].length) {
         remaining--;
         return;
      }
      
      currentWord = blocks[currentBlock][blockPos++];
      remaining--;
      
      if (parity >= 0) {
         // Parity code 1 makes the total count of ones odd, 0 makes it even. Example: 0x41 has two
         // ones, so odd parity puts (1 + 2) & 1 = 1 at bit dataBits.
         currentWord |= ((parity + bitCounts[currentWord]) & 1) << dataBits;
      }
         
      if (blockPos == blocks[currentBlock].length) {
         
         // For the block's last byte, run-spec events are skipped to see whether a long tone comes
         // next; if so the frame stops after its first stop bit (stopStart bits) and the tone
         // follows straight on.
         boolean syncFollows = false;
         for (int i = eventIndex + 1; i < eventCount; i++) {
            if (eventType(i) == 6) {
               continue;
            }
            syncFollows = (eventType(i) == 5);
            break;
         }
         if (syncFollows) {
            currentWord = (currentWord << 1) | markBits;
            bitsLeft = stopStart;
         } else {
            currentWord = (currentWord << 1) | spaceBits;
            bitsLeft = frameBits;
         }
      } else {
         // Example: 0x41 with 8 data bits, no parity and width 8 gives (0x41 << 1) | 0x600 =
         // 0x682, sent as 0, 1,0,0,0,0,0,1,0, 1,1: eleven bits.
         currentWord = (currentWord << 1) | spaceBits;
         bitsLeft = frameBits;
      }
      
      // Bit value 0 picks the zero wave and 1 the one wave, each played bitWidth times.
      activeWave = waveChoices[currentWord & 1];
      repeatCount = bitWidth;
   }
   
   /**
    * Decodes frameSpec into the framing fields and points the wave fields at the plain (tables
    * 0..2) or x2 (tables 3..5) set; every sample-mode path calls it after changing frameSpec.
    */
   private void setupFrame() {
   
      switch (frameSpec & 0x07) {
         case 1: bitWidth =  1; break;
         case 2: bitWidth =  2; break;
         case 3: bitWidth =  4; break;
         case 4: bitWidth =  8; break;
         case 5: bitWidth = 11; break;
         default: bitWidth = defaultWidth; break;
      }
      
      // At x2, cycleSamples and syncSamples are doubled table lengths, so leader and short lengths
      // stay close to the plain rate's (36 against 37, sync 18 in both at 44100 and speed 100).
      // The smaller shifts halve the divisor for mid and long counts.
      if ((frameSpec & 0x08) == 0) { // 1200bd
         
         waveChoices[0] = waveTables[0];
         waveChoices[1] = waveTables[1];
         zeroWave  = waveTables[0];
         oneWave   = waveTables[1];
         syncWave  = waveTables[2];
         cycleSamples = zeroWave.length;
         syncSamples = syncWave.length;
         dataShift = 2;
         syncShift = 1;
         
      } else { // 2400bd
         
         waveChoices[0] = waveTables[3];
         waveChoices[1] = waveTables[4];
         zeroWave  = waveTables[3];
         oneWave   = waveTables[4];
         syncWave  = waveTables[5];
         cycleSamples = zeroWave.length << 1;
         syncSamples  = syncWave.length << 1;
         dataShift = 1;
         syncShift = 0;
      }
      
      switch (frameSpec & 0xF0) {
         case 0x10: dataBits = 7; break;
         case 0x20: dataBits = 6; break;
         case 0x30: dataBits = 5; break;
         default:   dataBits = 8; break;
      }
      
      switch (frameSpec & 0xF00) {
         case 0x100: parity = 1; break;
         case 0x200: parity = 0; break;
         default:    parity = -1; break;
      }

      int stopCount = stopBitCount(bitWidth);
      // stopStart is one past the first stop bit (start + data + parity + 1), and frameBits adds
      // stopBitCount further stop bits. Example: 8 data bits, no parity, width 8 give stopStart 10
      // and frameBits 11.
      stopStart = 1 + dataBits + (parity == -1 ? 0 : 1) + 1;
      frameBits = stopStart + stopCount;
      
      // markBits holds only the first stop bit; spaceBits adds the further stop bits up to
      // frameBits.
      markBits  = 0;
      int bit = stopStart - 1;
      while (bit < stopStart) {
         markBits |= 1 << bit;
         bit++;
      }
      spaceBits = markBits;
      while (bit < frameBits) {
         spaceBits |= 1 << bit;
         bit++;
      }
   }
   
   /**
    * Width 11 gets two stop bits beyond the first, every other width one.
    */
   private static int stopBitCount(int widthCode) {
      int stopCount;
      switch (widthCode) {
         default:
         case 4:
         case 8:
            stopCount = 1;
            break;
         case 11:
            stopCount = 2;
            break;
      }
      return stopCount;
   }
   
   // ======================================================================

   public final int countSamples(int titleNo, int spec) {

      // Estimates the samples read would produce for titleNo using the installed tables, so
      // beginPlayback must have run first. It starts with the leader (base * 2400, 88800 for
      // 37-sample tables) and adds each tone and block of the title. title starts at 0, so title 1
      // also counts events before the first title event.
      int[][] waves = this.waveTables;
   
      int defaultWidth = codeToWidth(spec);
      
      int total = eventCount;
      int base = waves[0].length; // 1200bd
      int syncBase = waves[2].length; // 1200bd
      int syncBase48 = waves[5].length; // 2400bd
      int cycleSamples = base;
      int syncSamples = syncBase;
      int numSamples = base * 2400;
      int target = titleNo - 1;
      int title = 0;
      
      int frameSamples = 0;
      int stopSamples = 0;
      
      for (int i = 0; i < total; i++) {
            
         int type = eventType(i);
         
         int data = events[i][1];
         
         if (type == 1) { // Title
            title = data;
            if (title > target) {
               break;
            }
         }
         
         if (title >= target) {
               
            switch (type) {
                  
               case 1: // Title
                  data = -1;
                  break;
                  
               case 3: { // Short
                  int b = normalizeShortRate(data);
                  numSamples += (b >>> 2) * cycleSamples +
                                ((b & 2) >>> 1) * syncSamples;
                  continue;
               }
                  
               case 4: // Mid
                  numSamples += (normalizeMidRate(data) >>> 2) * cycleSamples;
                  continue;
                  
               case 5: { // Long
                  int b = normalizeLongRate(data);
                  numSamples += (b >>> 2) * cycleSamples +
                                ((b & 2) >>> 1) * syncSamples;
                  continue;
               }
                 
               case 6: // Run-spec
                  break;
               
               case 7: { // Block
                  // Each byte costs frameSamples; when a long tone follows, the last frame's
                  // further stop bits are subtracted, as nextBit leaves them out.
                  numSamples += blocks[data].length * frameSamples;
                  boolean syncFollows = false;
                  for (int n = i + 1; n < total; n++) {
                     if (eventType(n) == 6) {
                        continue;
                     }
                     syncFollows = (eventType(n) == 5);
                     break;
                  }
                  if (syncFollows) {
                     numSamples -= stopSamples;
                  }
                  continue;
               }
               
               default:
                  continue;
            }
            
            // Only titles (as spec 0) and run-specs get here, to recompute the per-frame sizes.
            data = zeroIfNone(data);
            
            int unitSamples;
            if ((data & 0x08) == 0) { // 1200bd
               
               unitSamples = base;
               cycleSamples = base;
               syncSamples = syncBase;
               
            } else { // 2400bd
               
               // At x2 the bit table is waves[3], whose length equals waves[2] (both round
               // sampleRate / (24 * speed)), so syncBase serves as the bit length.
               unitSamples = syncBase;
               cycleSamples = syncBase << 1;
               syncSamples  = syncBase48 << 1;
            }
            
            int bitWidth;
            switch (data & 0x07) {
               case 1: bitWidth =  1; break;
               case 2: bitWidth =  2; break;
               case 3: bitWidth =  4; break;
               case 4: bitWidth =  8; break;
               case 5: bitWidth = 11; break;
               default: bitWidth = defaultWidth; break;
            }
            
            int dataBits;
            switch (data & 0xF0) {
               case 0x10: dataBits = 7; break;
               case 0x20: dataBits = 6; break;
               case 0x30: dataBits = 5; break;
               default:   dataBits = 8; break;
            }
            
            int parity;
            switch (data & 0xF00) {
               case 0x100: parity = 1; break;
               case 0x200: parity = 0; break;
               default:    parity = -1; break;
            }
      
            int stopCount = stopBitCount(bitWidth);
            
            // Example: 8 data bits, no parity, width 8 at the plain rate give (8 + 1 + 1 + 1) * 37
            // * 8 = 3256 samples per byte.
            frameSamples = (dataBits + 1 + (parity == -1 ? 0 : 1) + 1 + stopCount)
                             * unitSamples * bitWidth;
            stopSamples  = stopCount * unitSamples * bitWidth;
         }
      }
         
      return numSamples;   
   }
   
   // ======================================================================
   
   private int[][] events;
   
   /**
    * Count of used entries in events, each a {type, data} pair in tape order.
    */
   private int                eventCount;
   private String[]           labels;
   private int                labelCount;
   
   /**
    * Rows of {name, details, extra, note}; the first titleCount are used.
    */
   private String[][]         titles;
   private int                titleCount;
   
   /**
    * Block data and the four parallel arrays below share one index, the data of a type 7 event.
    */
   private int[][]            blocks;
   private String[]           blockTitles; // not necessarily equal to fileName
   private String[]           blockFileNames;
   private String[]           blockTypes;
   private long[]             blockTimestamps;
   private int                blockCount;
   
   /**
    * Capture buffer for the open block; writePos is -1 with no block open, else the next free
    * slot.
    */
   private int[]              sampleBuffer;
   private int                writePos;
   
   private String             fileName;
   private String             fileType;
   private long               fileTimestamp;
   
   /**
    * Cursor into events, shared by both read modes, seekTitle and beginPlayback; nextBit reads it
    * to look past a block.
    */
   private int                eventIndex; 
   private int                currentTitle;
   private int                currentBlock;
   private int                blockPos;
   /**
    * Byte mode: tone lengths summed since the last title or block end.
    */
   private int                timeAccum;
   
   /**
    * Spec in force: bits 0..2 rate code, bit 3 x2, bits 4..7 data bits, bits 8..11 parity; -1 only
    * after a title in byte mode.
    */
   private int                frameSpec;
   
   private int                blockSeq;
   
   private int                defaultWidth;
   
   private int                fillValue;
   /**
    * Leader samples left minus one; -1 when no leader is pending.
    */
   private int                fillRemaining = -1;
   
   private int[]              runStarts;
   private int                blockStartIdx;
   private int                blockCode;
   private int                runIndex;
   /**
    * Title and block bits allowed into status in sample mode; the look-ahead clears them.
    */
   private int                statusMask = 0xFF;
   
   /**
    * Framing from setupFrame: table repeats per bit, data bits, parity (-1 none, 1 odd, 0 even),
    * stop masks and frame lengths in bits.
    */
   private int                bitWidth;
   private int                dataBits;
   private int                parity;
   private int                markBits;
   private int                spaceBits;
   private int                stopStart;
   private int                frameBits;
   
   /**
    * Countdown for the current event: samples for short tones, cycles for mid and long tones,
    * bytes for blocks; -1 means the event is finished.
    */
   private int                remaining;
   /**
    * Frame being sent, shifted right once per bit; bitsLeft counts its bits left and repeatCount
    * the table plays left for the current bit.
    */
   private int                currentWord;
   private int                bitsLeft;
   private int                repeatCount;
   
   /**
    * Position in the wave table being played.
    */
   private int                arrayIndex;
   
   private int[][]            waveTables;
   private int[]              zeroWave;
   private int[]              oneWave;
   private int[]              syncWave;
   /**
    * Index 0 holds the zero wave and 1 the one wave, picked by the current bit.
    */
   private int[][]            waveChoices = new int[2][];
   private int[]              activeWave;
   
   /**
    * Samples per zero-wave cycle and per sync, doubled at x2; used for short tones and the leader.
    */
   private int                cycleSamples;
   private int                syncSamples;
   
   /**
    * Right shifts turning a mid or long tone's length into a cycle count: 2 and 1 at the plain
    * rate, 1 and 0 at x2.
    */
   private int                dataShift;
   private int                syncShift;
   
   /**
    * Flags of event kinds met, using typeBits' values, plus 0x80 when the event list wraps; bits
    * are only ever ORed in.
    */
   private int                status;
   
}
