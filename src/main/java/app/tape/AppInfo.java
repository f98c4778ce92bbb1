/*
 * Holds the fixed lines of the version banner, one per kind of tape image read; the class cannot
 * be instantiated.
 */
package app.tape;

/**
 * What this build reads, for the -version banner.
 */
public final class AppInfo {
   
   /**
    * One line per kind of image that TapeLoader reads, each at most 25 characters.
    */
   public static final String[] VERSION_ITEMS = {
         "T88 : PC-8801 Tape Image",
         "N80 : Memory Image 8000h-",
         "CMT CAS BAS BIN CMU : Raw",
      };
   
   private AppInfo() {
   }
}
