/*
 * Static helpers shared across the program: logging to the console and standard error in one
 * format, process exits, a release expiry check, and small routines for formatting and parsing
 * text, hex and menu commands.
 */
package app.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Console output, logging, exits and small text helpers.
 */
public final class Util {
   
   private Util() {
   }
   
   // ============================================
   
   public static void println(String s) {
      System.out.println(s);
   }
   
   /**
    * One line: the level, the source when not null, and the message.
    */
   private static void log(String level, String source, String msg) {
      // Lines look like [WARNING] source : message, and the source part is left out when the
      // source is null.
      StringBuffer out = new StringBuffer("[").append(level).append("] ");
      if (source != null) {
         out.append(source).append(" : ");
      }
      System.err.println(out.append(msg).toString());
   }
   
   public static void logInfo(String source, String msg) {
      log("INFO", source, msg);
   }
   
   public static void logWarning(String source, String msg) {
      log("WARNING", source, msg);
   }
   
   public static void logError(String source, String msg) {
      log("ERROR", source, msg);
   }
   
   public static void logErrorException(String source, Throwable e) {
      log("ERROR", source, e.toString());
      // The stack trace follows the one-line log entry on standard error.
      e.printStackTrace();
   }
   
   public static void logExceptionMessage(String source, MessageException e) {
      log("ERROR", source, e.getMessage());
   }
   
   public static void abnormalEnd(String source, Throwable e) {
      logErrorException(source, e);
      // Exit status 1 marks a failure, while quit exits with 0.
      System.exit(1);
   }
   
   public static void quit() {
      System.exit(0);
   }
   
   public static void printJavaInfo() {
      println(new StringBuffer("Java ")
              .append(System.getProperty("java.version"))
              .append(" (").append(System.getProperty("java.vendor")).append(") ")
              .append(System.getProperty("os.name")).append(" ")
              .append(System.getProperty("os.arch"))
              .toString());
   }
   
   // ============================================
   
   /**
    * Milliseconds from now to the end of the day written yyyyMMdd after the colon of release,
    * negative once it has passed.
    */
   public static long timeUntilExpiry(String name, String release) {
      // The text after the first colon is parsed as yyyyMMdd; with no colon, indexOf gives -1 and
      // the whole string is parsed. Text in any other form throws DateTimeParseException.
      LocalDate last = LocalDate.parse(release.substring(release.indexOf(':') + 1),
                                       DateTimeFormatter.BASIC_ISO_DATE);
      // The end is midnight after that day in the system's time zone, so the whole last day still
      // counts as valid.
      long end = last.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
      return end - System.currentTimeMillis();
   }
   
   /**
    * True, after saying so, when the release has expired.
    */
   public static boolean checkExpiry(long diff) {
      // A difference of exactly zero counts as not yet expired.
      if (diff >= 0) {
         return false;
      }
      println("This release has expired.");
      return true;
   }
   
   // ============================================
   
   public static String beforeColon(String s) {
      int i = s.indexOf(':');
      return i < 0 ? s : s.substring(0, i);
   }
   
   public static String padRight(String s, int width) {
      StringBuffer out = new StringBuffer(s);
      // The method only pads, so a longer string comes back unchanged.
      while (out.length() < width) {
         out.append(' ');
      }
      return out.toString();
   }
   
   public static String padLeftSpaces(int value, int width) {
      StringBuffer out = new StringBuffer().append(value);
      // Pads on the left: 7 at width 3 gives two spaces followed by 7.
      while (out.length() < width) {
         out.insert(0, ' ');
      }
      return out.toString();
   }
   
   /**
    * Decimal digits of value: 12 gives 2, 0 gives 1.
    */
   public static int digitCount(int value) {
      // The sign is ignored, so -12 also gives 2.
      return String.valueOf(Math.abs(value)).length();
   }
   
   /**
    * Upper-case hex, zero-padded to at least digits.
    */
   public static String toHex(int value, int digits) {
      // Negative values print as their 32-bit two's complement, so -1 gives FFFFFFFF.
      StringBuffer out = new StringBuffer(Integer.toHexString(value).toUpperCase());
      while (out.length() < digits) {
         out.insert(0, '0');
      }
      return out.toString();
   }
   
   public static String intsToStringFrom(int[] a, int from) {
      StringBuffer out = new StringBuffer();
      for (int i = from; i < a.length; i++) {
         // Each int becomes one char, so the values 65 and 66 give AB.
         out.append((char) a[i]);
      }
      return out.toString();
   }
   
   public static String indentLines(String s, String indent) {
      // The first line is indented too, and a trailing newline leaves the indent alone on the last
      // line.
      return indent + s.replace("\n", "\n" + indent);
   }
   
   public static String removeLineEnding(String s) {
      // Only one ending is removed, and CRLF is checked before a lone LF or CR.
      if (s.endsWith("\r\n")) {
         return s.substring(0, s.length() - 2);
      }
      if (s.endsWith("\n") || s.endsWith("\r")) {
         return s.substring(0, s.length() - 1);
      }
      return s;
   }
   
   /**
    * The int after the first '=': "SR=44100" gives 44100.
    */
   public static int getInt(String command) {
      // With no '=' the whole command is parsed, and any non-digit text throws
      // NumberFormatException.
      return Integer.parseInt(command.substring(command.indexOf('=') + 1));
   }
}
