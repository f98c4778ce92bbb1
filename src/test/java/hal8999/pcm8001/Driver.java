/*
 * Works a MainWindow from the test thread as a user would. Every read or change of Swing state
 * goes through onEdt, which runs it on the event dispatch thread and returns its result or
 * rethrows its exception, and until polls such checks against a deadline. Private window fields
 * are read by reflection through get, and menu items are found by their label path. Modal dialogs
 * are answered by queuing the click and then polling for the window it opens.
 */
package hal8999.pcm8001;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import app.tape.Settings;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/** Drives a MainWindow as a user would, for the tests. */
final class Driver {

  final MainWindow window;

  private Driver(MainWindow window) {
    this.window = window;
  }

  /** The window as the start class makes it, behind its expiry check. */
  static Driver open(File dir, String cfgText, File src) throws Exception {
    // The cfg file is written only when cfgText is given; with null, the window gets a path to a
    // file that this method never creates.
    File cfg = new File(dir, "test.cfg");
    if (cfgText != null) {
      Files.writeString(cfg.toPath(), cfgText);
    }
    return new Driver(onEdt(() -> {
      MainWindow w = new MainWindow(new Settings(cfg, src == null ? null : src.getPath()));
      w.setVisible(true);
      return w;
    }));
  }

  static <T> T onEdt(Callable<T> task) throws Exception {
    // Calling invokeAndWait from the event dispatch thread throws an Error, so a task already on
    // that thread runs directly; this lets until and nested helpers call onEdt from inside other
    // tasks.
    if (SwingUtilities.isEventDispatchThread()) {
      return task.call();
    }
    // A lambda cannot assign locals, so the result and any thrown Exception travel out in a list
    // and an array, and the Exception is rethrown on the calling thread. An AssertionError is not
    // an Exception, so it escapes the lambda and invokeAndWait reports it wrapped in an
    // InvocationTargetException.
    List<T> result = new ArrayList<>();
    Exception[] error = new Exception[1];
    SwingUtilities.invokeAndWait(() -> {
      try {
        result.add(task.call());
      } catch (Exception e) {
        error[0] = e;
      }
    });
    if (error[0] != null) {
      throw error[0];
    }
    return result.get(0);
  }

  static void until(String what, Callable<Boolean> done) throws Exception {
    // Polls every 20 ms for up to one minute; the deadline is checked only after a false result,
    // so a check that turns true late still passes.
    long end = System.currentTimeMillis() + 60000;
    while (!onEdt(done)) {
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting for " + what);
      }
      Thread.sleep(20);
    }
  }

  @SuppressWarnings("unchecked")
  <T> T get(String field) throws Exception {
    // The cast to T is unchecked, so a field of another type fails at the caller's assignment with
    // a ClassCastException.
    Field f = MainWindow.class.getDeclaredField(field);
    f.setAccessible(true);
    return onEdt(() -> (T) f.get(window));
  }

  /** The menu item at a path of labels, e.g. "Configure", "Sample Rate", "22050Hz". */
  JMenuItem item(String... path) throws Exception {
    return onEdt(() -> {
      JMenuBar bar = window.getJMenuBar();
      JMenuItem item = null;
      // There is no break, so when two menus share a label the last one wins.
      for (int i = 0; i < bar.getMenuCount(); i++) {
        if (bar.getMenu(i).getText().equals(path[0])) {
          item = bar.getMenu(i);
        }
      }
      for (int p = 1; p < path.length; p++) {
        JMenu menu = (JMenu) item;
        item = null;
        for (int i = 0; i < menu.getItemCount(); i++) {
          // JMenu.getItem gives null for separators, hence the null check.
          if (menu.getItem(i) != null && menu.getItem(i).getText().equals(path[p])) {
            item = menu.getItem(i);
          }
        }
      }
      assertTrue(item != null, String.join(" > ", path));
      return item;
    });
  }

  void click(String... path) throws Exception {
    JMenuItem item = item(path);
    onEdt(() -> {
      item.doClick(0);
      return null;
    });
  }

  /** Clicks the item that opens a file chooser, and chooses file in it. */
  void choose(File file, String... path) throws Exception {
    JMenuItem item = item(path);
    // The item opens a modal chooser, and its nested event loop would block an onEdt call, so the
    // click is queued and the chooser is found by polling every showing window.
    SwingUtilities.invokeLater(() -> item.doClick(0));
    JFileChooser[] chooser = new JFileChooser[1];
    until("a file chooser", () -> {
      for (Window w : Window.getWindows()) {
        if (w.isShowing() && find(w, JFileChooser.class) != null) {
          chooser[0] = find(w, JFileChooser.class);
        }
      }
      return chooser[0] != null;
    });
    onEdt(() -> {
      chooser[0].setSelectedFile(file);
      chooser[0].approveSelection();
      return null;
    });
  }

  static <T> T find(Container c, Class<T> type) {
    // Searches depth-first in component order; the first match wins, and null means none was
    // found.
    for (Component x : c.getComponents()) {
      if (type.isInstance(x)) {
        return type.cast(x);
      }
      T found = x instanceof Container ? find((Container) x, type) : null;
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /** Chooses the title at index in the title list. */
  void selectTitle(int index) throws Exception {
    JComboBox<?> titles = get("titleCombo");
    onEdt(() -> {
      titles.setSelectedIndex(index);
      return null;
    });
  }

  /** The progress bar's text. */
  String progress() throws Exception {
    JProgressBar bar = get("progressBar");
    return onEdt(bar::getString);
  }

  boolean enabled(String field) throws Exception {
    JComponent c = get(field);
    return onEdt(c::isEnabled);
  }

  void dispose() throws Exception {
    onEdt(() -> {
      window.dispose();
      return null;
    });
  }

  /** Saves the chosen title with File > Save As, and waits until it is written. */
  byte[] export(File file) throws Exception {
    choose(file, "File", "Save As...");
    TapePlayer player = get("player");
    // Returns only once the player has stopped and fileMenu is enabled again; the returned bytes
    // are the whole file, header included.
    until("the export", () -> !player.isRunning() && enabled("fileMenu"));
    return Files.readAllBytes(file.toPath());
  }

  /** Runs mainClass with args in a new JVM on this classpath; returns its exit code and output. */
  static Object[] runJava(File dir, String mainClass, String... args) throws Exception {
    List<String> command = new ArrayList<>(List.of(
        new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), mainClass));
    command.addAll(List.of(args));
    // Uses this JVM's java binary and classpath, so test classes such as ExitMain can be started.
    // Stderr is merged into stdout and read to the end before waitFor, so the child cannot stall
    // on a full pipe; the result is the Integer exit code and the String output.
    Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    return new Object[] {p.waitFor(), out};
  }
}
