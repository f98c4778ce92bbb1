/*
 * Builds the starting settings once, from an optional properties file over built-in defaults, with
 * a source file named on the command line taking precedence for the current file. Each menu
 * setting becomes a ChoiceGroup, which selects the entry whose value equals the cfg text and
 * otherwise selects the default. The class also writes the header of an 8-bit mono WAVE file, in
 * little-endian order through writeLE.
 */
package app.tape;

import app.util.ChoiceGroup;
import app.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The starting settings: the cfg file (a properties file keyed by these field names) over the
 * defaults, and the source file of the command line.
 */
public final class Settings {
   
   public String      lookAndFeel;
   public boolean     phase;
   public ChoiceGroup sampleRate;
   public ChoiceGroup speed;
   public ChoiceGroup baud;
   public ChoiceGroup bufferSize;
   public ChoiceGroup mode;
   public ChoiceGroup wave;
   public File        tmpDir;
   public File        playFile;
   public File        currentFile;
   public File        waveFile;
   
   public Settings(File cfg, String src) {
      Properties p = new Properties();
      // A missing cfg is not an error: every key then reads as null and every setting takes its
      // default. A read failure is only logged, so construction goes on with whatever the
      // Properties hold.
      if (cfg.isFile()) {
         try (InputStream in = new FileInputStream(cfg)) {
            p.load(in);
         } catch (IOException e) {
            Util.logWarning(cfg.getPath(), e.toString());
         }
      }
      String dir = System.getProperty("user.dir");
      
      lookAndFeel = text(p, "lookAndFeel");
      // Boolean.parseBoolean gives false for an absent (null) key and gives true only for "true"
      // in any case.
      phase = Boolean.parseBoolean(text(p, "phase"));
      // The cfg must hold the bare value: sampleRate=22050 selects 22050Hz, but the label 22050Hz
      // matches no value, so 44100 is kept.
      sampleRate = new ChoiceGroup(new String[] {"11025Hz", "22050Hz", "44100Hz", "48000Hz"},
                                   new int[] {11025, 22050, 44100, 48000}, 44100,
                                   text(p, "sampleRate"));
      speed = new ChoiceGroup(new String[] {"90%", "100%", "110%", "120%"},
                              new int[] {90, 100, 110, 120}, 100, text(p, "speed"));
      // Indices into MainWindow's baud codes.
      baud = new ChoiceGroup(new String[] {"110baud", "150baud", "300baud", "600baud",
                                           "1200baud"},
                             new int[] {0, 1, 2, 3, 4}, 3, text(p, "baud"));
      bufferSize = new ChoiceGroup(new String[] {"100ms", "200ms", "500ms", "1000ms"},
                                   new int[] {100, 200, 500, 1000}, 200, text(p, "bufferSize"));
      mode = new ChoiceGroup(new String[] {"Normal", "Mark Only"}, new int[] {0, 1}, 0,
                             text(p, "mode"));
      wave = new ChoiceGroup(new String[] {"Schmitt", "Square", "Sine"}, new int[] {0, 1, 2}, 0,
                             text(p, "wave"));
      
      // The directory is -TMP under the working directory; only the path is built here, and
      // nothing is created.
      tmpDir = new File(dir, "-TMP");
      // An absent key falls back to pcm8001.wav in tmpDir and an empty value yields null; waveFile
      // behaves the same, but its fallback is already null.
      playFile = file(p, "playFile", new File(tmpDir, "pcm8001.wav"));
      // A source named on the command line overrides the cfg's currentFile; when both are absent
      // or empty, the working directory is used.
      String current = src != null ? src : text(p, "currentFile");
      currentFile = new File(current == null || current.length() == 0 ? dir : current);
      waveFile = file(p, "waveFile", null);
   }
   
   private static String text(Properties p, String key) {
      String value = p.getProperty(key);
      return value == null ? null : value.trim();
   }
   
   /**
    * The cfg's file, fallback when the key is absent, null when it is empty.
    */
   private static File file(Properties p, String key, File fallback) {
      String value = text(p, key);
      if (value == null) {
         return fallback;
      }
      return value.length() == 0 ? null : new File(value);
   }
   
   // ============================================
   
   /**
    * The 44-byte RIFF/WAVE header of 8-bit unsigned mono PCM with length data bytes.
    */
   public static void writeWaveHeader(OutputStream out, int sampleRate, long length)
         throws IOException {
      out.write(new byte[] {'R', 'I', 'F', 'F'});
      // The RIFF size counts everything after its own field, which is the 44 header bytes less 8
      // plus the data: a length of 1000 gives 1036.
      writeLE(out, 36 + length, 4);
      out.write(new byte[] {'W', 'A', 'V', 'E', 'f', 'm', 't', ' '});
      writeLE(out, 16, 4);          // fmt chunk size
      writeLE(out, 1, 2);           // PCM
      writeLE(out, 1, 2);           // mono
      writeLE(out, sampleRate, 4);
      writeLE(out, sampleRate, 4);  // bytes per second
      writeLE(out, 1, 2);           // bytes per frame
      writeLE(out, 8, 2);           // bits per sample
      out.write(new byte[] {'d', 'a', 't', 'a'});
      writeLE(out, length, 4);
   }
   
   private static void writeLE(OutputStream out, long value, int bytes) throws IOException {
      // Writes the low bytes of value, least significant first, and drops any higher ones: 44100
      // (0xAC44) in 4 bytes gives 44 AC 00 00.
      for (int i = 0; i < bytes; i++) {
         out.write((int) (value >>> (8 * i)) & 0xff);
      }
   }
}
