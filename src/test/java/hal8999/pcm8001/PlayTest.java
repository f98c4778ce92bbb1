/*
 * Plays two short titles through Java Sound and compares what reaches the output line with the WAV
 * data the window renders. The file named by the pcm8001.audioOut property receives the bytes
 * written to the line, while TEMPORARY is the WAV file the window plays from. The progress bar,
 * the player and the play button tell when playback has started, paused and ended.
 */
package hal8999.pcm8001;

import static app.tape.TapeBytes.basic;
import static app.tape.TapeBytes.bytes;
import static app.tape.TapeBytes.cat;
import static app.tape.TapeBytes.monitor;
import static app.tape.TapeBytes.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.tape.CassetteTape;
import app.tape.TapeLoader;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JProgressBar;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Play, Pause and Stop through the sound-card stand-in, and Save As WAV. */
class PlayTest {

  @TempDir
  File dir;

  private Driver driver;

  @AfterEach
  void dispose() throws Exception {
    driver.dispose();
  }

  /** Two short titles, played at 120 %. */
  private void open(String cfg) throws Exception {
    File image = write(dir, "two.cmt", cat(monitor(0xC000, bytes(1, 0)), basic("HI", 1)));
    driver = Driver.open(dir, "speed=120\n" + cfg, image);
  }

  /** Where the stand-in writes what it is given from the next play on. */
  private File heard(String name) {
    File file = new File(dir, name);
    // This is a JVM-wide property, read when a line is opened, so it must be set before Play; it
    // stays set for later tests.
    System.setProperty("pcm8001.audioOut", file.getPath());
    return file;
  }

  private void press(String button) throws Exception {
    JButton b = driver.get(button);
    Driver.onEdt(() -> {
      b.doClick(0);
      return null;
    });
  }

  private int progress() throws Exception {
    JProgressBar bar = driver.get("progressBar");
    return Driver.onEdt(bar::getValue);
  }

  private boolean stopped() throws Exception {
    TapePlayer player = driver.get("player");
    // Stopped means the player is no longer running, the progress text is back to the Default
    // label and Play is enabled again.
    return !player.isRunning() && driver.progress().startsWith("Default")
        && driver.enabled("playButton");
  }

  private static final File TEMPORARY =
      new File(System.getProperty("user.dir"), "-TMP/pcm8001.wav");

  /** The sound data of the temporary WAV file that plays. */
  private static byte[] temporary() throws Exception {
    byte[] b = Files.readAllBytes(TEMPORARY.toPath());
    return Arrays.copyOfRange(b, 44, b.length);
  }

  /** Plays the chosen title to its end; returns the texts the progress bar showed. */
  private Set<String> playToTheEnd() throws Exception {
    Set<String> shown = new LinkedHashSet<>();
    press("playButton");
    // Waits first for the progress text to leave the Default label, so the end check cannot pass
    // before playback starts.
    Driver.until("the play to start", () -> !driver.progress().startsWith("Default"));
    Driver.until("the play to end", () -> {
      // Each entry is the text plus the value, as in "0:02 45%"; the linked set keeps first-seen
      // order and drops repeats.
      shown.add(driver.progress() + " " + progress() + "%");
      return stopped();
    });
    return shown;
  }

  @Test
  void playsThroughTheTemporaryWavFile() throws Exception {
    open("");
    File heard = heard("heard.raw");
    Set<String> shown = playToTheEnd();
    // At least one reading must show an elapsed time of 0:01 to 0:04 with a progress of 1 to 99 %.
    assertTrue(shown.stream().anyMatch(s -> s.matches("0:0[1-4] [1-9][0-9]?%")), "" + shown);
    assertArrayEquals(temporary(), Files.readAllBytes(heard.toPath()));
  }

  @Test
  void playsStraightFromTheImageWhenPlayFileIsEmpty() throws Exception {
    open("playFile=\n");
    byte[] saved = driver.export(new File(dir, "saved.wav"));
    saved = Arrays.copyOfRange(saved, 44, saved.length);
    // File.lastModified gives 0 for a file that does not exist, so this check also holds when the
    // temporary file was never made.
    long before = TEMPORARY.lastModified();
    File heard = heard("heard.raw");
    playToTheEnd();
    assertArrayEquals(saved, Files.readAllBytes(heard.toPath()));
    assertEquals(before, TEMPORARY.lastModified());
  }

  @Test
  void pauseResumesWhereItStoppedAndStopEndsPlayback() throws Exception {
    open("");
    File first = heard("first.raw");
    press("playButton");
    Driver.until("30 %", () -> progress() >= 30);
    // A second press pauses, and the play button's action command turns back to PLAY once the
    // pause has taken effect.
    press("playButton");
    JButton play = driver.get("playButton");
    Driver.until("the pause", () -> play.getActionCommand().equals("PLAY"));
    long paused = first.length();
    Thread.sleep(500);
    // Nothing may be written to the line during the half-second pause.
    assertEquals(paused, first.length());
    press("playButton");
    Driver.until("60 %", () -> progress() >= 60);
    press("stopButton");
    Driver.until("the stop", this::stopped);
    byte[] all = temporary();
    byte[] part = Files.readAllBytes(first.toPath());
    // The stopped play must hold more bytes than it had at the pause and fewer than the whole
    // title, and it must be a prefix of the whole title.
    assertTrue(part.length > paused && part.length < all.length, part.length + " of " + all.length);
    assertArrayEquals(Arrays.copyOf(all, part.length), part);

    driver.selectTitle(1);
    File second = heard("second.raw");
    playToTheEnd();
    byte[] title2 = temporary();
    assertFalse(Arrays.equals(all, title2));
    assertArrayEquals(title2, Files.readAllBytes(second.toPath()));
  }

  @Test
  void saveAsWritesTheChosenTitleAsWav() throws Exception {
    open("");
    driver.selectTitle(1);
    byte[] wav = driver.export(new File(dir, "title2.wav"));
    CassetteTape tape = TapeLoader.load(new File(dir, "two.cmt"));
    int[][] waves = CassetteTape.buildWaveTables(0, 0, false, 44100, 120);
    tape.beginPlayback(2, 2, waves, 128);
    // length is the sample count for the same title and settings; at 8-bit mono each sample is one
    // byte, so the RIFF size is 36 + length and the file is 44 + length.
    int length = tape.countSamples(2, 2);
    ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
    assertEquals("RIFF", new String(wav, 0, 4));
    assertEquals(36 + length, header.getInt(4));
    assertEquals("WAVEfmt ", new String(wav, 8, 8));
    assertEquals(16, header.getInt(16));
    assertEquals(1, header.getShort(20)); // PCM
    assertEquals(1, header.getShort(22)); // mono
    assertEquals(44100, header.getInt(24));
    // The byte rate equals the sample rate because each frame is one byte, and the block align at
    // offset 32 is 1.
    assertEquals(44100, header.getInt(28));
    assertEquals(1, header.getShort(32));
    assertEquals(8, header.getShort(34));
    assertEquals("data", new String(wav, 36, 4));
    assertEquals(length, header.getInt(40));
    assertEquals(44 + length, wav.length);
  }

  @Test
  void titleThatCannotBeRenderedShowsTheError() throws Exception {
    open("");
    // The folder named missing is never created, so the WAV cannot be written and the progress bar
    // shows the error.
    driver.choose(new File(dir, "missing/out.wav"), "File", "Save As...");
    Driver.until("the error", () -> driver.progress().equals("* ERROR *"));
  }
}
