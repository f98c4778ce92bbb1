/*
 * Checks the window's menus and starting choices, how cfg keys set them, and that each choice
 * reaches the exported WAV, by comparing exports. About is opened through a queued click and read
 * from its dialog. Exit and closing the window run in a separate JVM, since they end the process.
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
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.tape.CassetteTape;
import app.tape.Settings;
import app.tape.TapeInputStream;
import app.tape.TapeLoader;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Settings and the main window: its menus, the cfg file, About and Exit. */
class MainWindowTest {

  @TempDir
  File dir;

  private Driver driver;

  @AfterEach
  void dispose() throws Exception {
    // exitAndClosingTheWindowEndTheProgram never opens a driver, so it is null there.
    if (driver != null) {
      driver.dispose();
    }
  }

  private File image() throws Exception {
    // Builds two titles: a 1-byte monitor block at C000 and a BASIC program HI.
    return write(dir, "two.cmt", cat(monitor(0xC000, bytes(1, 0)), basic("HI", 1)));
  }

  private boolean selected(String... path) throws Exception {
    return driver.item(path).isSelected();
  }

  private int rate(byte[] wav) {
    // Reads the low two bytes of the little-endian sample-rate field at offset 24, which covers
    // rates up to 65535; for example 44100 is 0xAC44, read as 0x44 | 0xAC << 8.
    return (wav[24] & 0xff) | (wav[25] & 0xff) << 8;
  }

  @Test
  void opensWithNoFileTheMenusAndTheDefaults() throws Exception {
    driver = Driver.open(dir, null, null);
    assertEquals("pcm8001 [-- No File --]", Driver.onEdt(driver.window::getTitle));
    // item asserts that each label path exists, so this loop fails on a missing menu entry.
    for (String[] item : new String[][] {{"File", "Open..."}, {"File", "Save As..."},
        {"File", "Exit"}, {"Configure", "Mark Only"}, {"Configure", "Square"},
        {"Help", "About..."}}) {
      driver.item(item);
    }
    assertTrue(selected("Configure", "Normal"));
    assertTrue(selected("Configure", "Schmitt"));
    assertFalse(selected("Configure", "Out of Phase"));
    assertTrue(selected("Configure", "Sample Rate", "44100Hz"));
    assertTrue(selected("Configure", "Play Speed", "100%"));
    assertTrue(selected("Configure", "Buffer Size", "200ms"));
    assertTrue(selected("Default", "600baud"));
    assertEquals("Default : 600baud (-x2:1200baud)", driver.progress());
  }

  @Test
  void cfgSetsTheStartingChoicesThatExportUses() throws Exception {
    driver = Driver.open(dir, "sampleRate=22050\nbaud=1\nwave=2\nphase=true\nmode=1\n"
        + "speed=110\nbufferSize=1000\n", image());
    assertTrue(selected("Configure", "Mark Only"));
    assertTrue(selected("Configure", "Sine"));
    assertTrue(selected("Configure", "Out of Phase"));
    assertTrue(selected("Configure", "Sample Rate", "22050Hz"));
    assertTrue(selected("Configure", "Play Speed", "110%"));
    assertTrue(selected("Configure", "Buffer Size", "1000ms"));
    assertTrue(selected("Default", "150baud"));
    assertEquals("Default : 150baud (-x2:300baud)", driver.progress());

    byte[] wav = driver.export(new File(dir, "out.wav"));
    assertEquals(22050, rate(wav));
    // Title 1 at 150 baud (code 4), Mark Only, Sine, out of phase, 22050 Hz, 110 %.
    TapeInputStream expected = new TapeInputStream(TapeLoader.load(image()), 1, 4,
        CassetteTape.buildWaveTables(1, 2, true, 22050, 110), 128);
    // The 44-byte header is skipped, so the comparison covers every sample byte the window wrote.
    assertArrayEquals(expected.readAllBytes(), Arrays.copyOfRange(wav, 44, wav.length));
  }

  @Test
  void cfgValueThatIsNoChoiceGivesTheDefault() throws Exception {
    // Values outside the menu choices, or not in the expected form, leave the defaults in place.
    driver = Driver.open(dir, "sampleRate=12345\nbaud=9\nwave=Sine\nphase=yes\n", null);
    assertTrue(selected("Configure", "Sample Rate", "44100Hz"));
    assertTrue(selected("Configure", "Schmitt"));
    assertFalse(selected("Configure", "Out of Phase"));
    assertEquals("Default : 600baud (-x2:1200baud)", driver.progress());
  }

  @Test
  void eachMenuChoiceChangesTheNextExport() throws Exception {
    driver = Driver.open(dir, null, image());
    byte[] last = driver.export(new File(dir, "0.wav"));
    assertEquals(44100, rate(last));
    String[][] choices = {{"Configure", "Mark Only"}, {"Configure", "Sine"},
        {"Configure", "Out of Phase"}, {"Configure", "Sample Rate", "11025Hz"},
        {"Configure", "Play Speed", "120%"}, {"Default", "1200baud"}};
    for (int i = 0; i < choices.length; i++) {
      // Choices accumulate: each click changes one more setting, and every export must differ from
      // the one before it.
      driver.click(choices[i]);
      byte[] wav = driver.export(new File(dir, (i + 1) + ".wav"));
      assertFalse(Arrays.equals(last, wav), String.join(" > ", choices[i]));
      last = wav;
    }
    assertEquals(11025, rate(last));
    assertEquals("Default : 1200baud (-x2:2400baud)", driver.progress());
  }

  @Test
  void aboutShowsTheVersionAndCopyright() throws Exception {
    driver = Driver.open(dir, null, null);
    JDialog[] about = new JDialog[1];
    // The dialog is modal, so a click made through onEdt would block until the dialog closes; the
    // click is queued instead, and the first showing JDialog found is taken.
    SwingUtilities.invokeLater(() -> {
      try {
        driver.item("Help", "About...").doClick(0);
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    Driver.until("the About dialog", () -> {
      for (Window w : Window.getWindows()) {
        if (w.isShowing() && w instanceof JDialog) {
          about[0] = (JDialog) w;
        }
      }
      return about[0] != null;
    });
    assertEquals("pcm8001 - PC-8001 TapeImage Player", about[0].getTitle());
    JOptionPane pane = Driver.find(about[0].getContentPane(), JOptionPane.class);
    assertNotNull(pane);
    assertArrayEquals(new String[] {pcm8001.VERSION, "Copyright (c)2002-2021 Taro EXAMPLE"},
        (Object[]) pane.getMessage());
    Driver.onEdt(() -> {
      about[0].dispose();
      return null;
    });
  }

  @Test
  void exitAndClosingTheWindowEndTheProgram() throws Exception {
    for (String how : new String[] {"Exit", "close"}) {
      Object[] result = Driver.runJava(dir, ExitMain.class.getName(), how);
      // The child's output is shown when the exit code is not 0.
      assertEquals(0, result[0], how + ": " + result[1]);
    }
  }

  /** Opens the window behind the expiry check, then chooses File > Exit or closes it. */
  public static final class ExitMain {
    public static void main(String[] args) throws Exception {
      SwingUtilities.invokeAndWait(() -> {
        // none.cfg is resolved against the working directory, the test's temporary folder, where
        // no such file is written.
        MainWindow w = new MainWindow(new Settings(new File("none.cfg"), null));
        w.setVisible(true);
        if (args[0].equals("Exit")) {
          // Exit is reached by position, component 4 of the first menu, not by its label.
          w.getJMenuBar().getMenu(0).getItem(4).doClick(0);
        } else {
          w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
        }
      });
      // If neither action ends the JVM within ten seconds, exit code 3 makes the test fail.
      Thread.sleep(10000);
      System.exit(3);
    }
  }
}
