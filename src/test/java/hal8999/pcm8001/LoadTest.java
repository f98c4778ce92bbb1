/*
 * Checks what the window shows after opening tape images built in memory by the TapeBytes helpers:
 * the title bar, the info and data text areas, the title list and whether playing is offered.
 * Images arrive as the start path, through File > Open, through a drop, or broken in three ways.
 * Each test leaves its window to the after-each disposal.
 */
package hal8999.pcm8001;

import static app.tape.TapeBytes.basic;
import static app.tape.TapeBytes.bytes;
import static app.tape.TapeBytes.cat;
import static app.tape.TapeBytes.data;
import static app.tape.TapeBytes.monitor;
import static app.tape.TapeBytes.t88;
import static app.tape.TapeBytes.tone;
import static app.tape.TapeBytes.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Opening tape images in the window and listing their titles. */
class LoadTest {

  @TempDir
  File dir;

  private Driver driver;

  @AfterEach
  void dispose() throws Exception {
    driver.dispose();
  }

  private File tapeT88() throws Exception {
    // Builds two titles: a BASIC program HELLO followed by a 120-byte data block, then a 256-byte
    // monitor block at C000, which the window lists as C000-C0FF (C000 + 256 - 1).
    return write(dir, "tape.t88", t88(tone(0x103, 9600), data(0x00CC, basic("HELLO", 0)),
        tone(0x103, 480), data(0x00CC, bytes(120, 1)), tone(0x100, 4800),
        tone(0x103, 9600), data(0x01CC, monitor(0xC000, bytes(256, 0)))));
  }

  private String text(String area) throws Exception {
    JTextArea a = driver.get(area);
    return Driver.onEdt(a::getText);
  }

  private List<String> titles() throws Exception {
    JComboBox<?> combo = driver.get("titleCombo");
    return Driver.onEdt(() -> {
      // Copies the combo's items on the event dispatch thread; each item is expected to be a
      // String.
      String[] items = new String[combo.getItemCount()];
      for (int i = 0; i < items.length; i++) {
        items[i] = (String) combo.getItemAt(i);
      }
      return List.of(items);
    });
  }

  @Test
  void imageGivenAsSrcLoads() throws Exception {
    driver = Driver.open(dir, null, tapeT88());
    assertEquals("pcm8001 [tape.t88]", Driver.onEdt(driver.window::getTitle));
    assertEquals("T88 Ver.1.00\n\t#1 : HELLO\n\t#2 : MON [C000-C0FF]", text("infoArea"));
    assertEquals(List.of("1 : HELLO", "2 : MON [C000-C0FF]"), titles());
    assertEquals("#1 : HELLO\n\tBASIC [HELLO ]<600,8N>\n\tBASIC (120byte)<600,8N>",
        text("dataArea"));
    assertTrue(driver.enabled("playButton"));
    assertTrue(driver.item("File", "Save As...").isEnabled());
  }

  @Test
  void choosingAnotherTitleShowsItsBlocks() throws Exception {
    driver = Driver.open(dir, null, tapeT88());
    // Index 1 is the second title, so the data area switches to the monitor block.
    driver.selectTitle(1);
    assertEquals("#2 : MON [C000-C0FF]\n\tMON [C000-C0FF] (269byte)<1200,8N>", text("dataArea"));
  }

  @Test
  void fileMenuOpenAndDropLoad() throws Exception {
    driver = Driver.open(dir, null, null);
    File cmt = write(dir, "two.cmt", cat(basic("ONE", 10), basic("TWO", 20)));
    driver.choose(cmt, "File", "Open...");
    assertEquals("pcm8001 [two.cmt]", Driver.onEdt(driver.window::getTitle));
    assertEquals(List.of("1 : ONE", "2 : TWO"), titles());

    File n80 = write(dir, "memory.n80", bytes(16, 0));
    File other = write(dir, "notes.txt", bytes(16, 0));
    // A drop event made by hand: getTransferable yields a file list, and the accept and complete
    // calls do nothing, so drop can be called directly without a real drag.
    DropTargetDropEvent drop = new DropTargetDropEvent(
        new DropTarget().getDropTargetContext(), new Point(), DnDConstants.ACTION_COPY,
        DnDConstants.ACTION_COPY) {
      public Transferable getTransferable() {
        return new Transferable() {
          public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] {DataFlavor.javaFileListFlavor};
          }

          public boolean isDataFlavorSupported(DataFlavor flavor) {
            return flavor.equals(DataFlavor.javaFileListFlavor);
          }

          public Object getTransferData(DataFlavor flavor) {
            // notes.txt comes first in the list, so the title checks below hold only if the drop
            // passes over it and loads memory.n80.
            return List.of(other, n80);
          }
        };
      }

      public void acceptDrop(int action) {
      }

      public void dropComplete(boolean success) {
      }
    };
    Driver.onEdt(() -> {
      driver.window.drop(drop);
      return null;
    });
    assertEquals("pcm8001 [memory.n80]", Driver.onEdt(driver.window::getTitle));
    // The 16 bytes are listed from 8000 to 800F (8000 + 16 - 1).
    assertEquals(List.of("1 : MON [8000-800F]"), titles());
  }

  @Test
  void unreadableEmptyOrCutImagesShowTheError() throws Exception {
    // A T88 header followed by one tone; cutting its last 3 bytes gives the broken image, while
    // missing.cmt is never written and empty.cmt has no bytes.
    byte[] whole = cat("PC-8801 Tape Image(T88)\0".getBytes(), tone(0x103, 9600));
    File[] images = {new File(dir, "missing.cmt"), write(dir, "empty.cmt", new byte[0]),
        write(dir, "cut.t88", java.util.Arrays.copyOf(whole, whole.length - 3))};
    String[] reasons = {"Cannot Read", "No Data", "Broken T88 Image"};
    for (int i = 0; i < images.length; i++) {
      // Each image gets its own window, disposed at the end of the loop; the after-each method
      // then disposes the last one a second time.
      driver = Driver.open(dir, null, images[i]);
      assertEquals("* ERROR *", driver.progress());
      assertEquals("TapeLoader : " + reasons[i] + " : " + images[i].getPath(), text("infoArea"));
      assertFalse(driver.enabled("playButton"));
      driver.dispose();
    }
  }
}
