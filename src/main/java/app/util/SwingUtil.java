/*
 * Builds Swing menus, file filters and file choosers, and shows simple dialogs. All menu items go
 * through addItem, which sets the action command that the listener later reads, so the commands of
 * a radio group carry its ChoiceGroup values. The choosers start from a current file or directory
 * and return null when the user does not approve.
 */
package app.util;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

/**
 * Helpers that build and show Swing parts.
 */
public final class SwingUtil {
   
   private SwingUtil() {
   }
   
   /**
    * null keeps the default look and feel.
    */
   public static void setLookAndFeel(JFrame frame, String className) {
      if (className == null) {
         return;
      }
      // A look and feel that fails to load is only logged, and the previous one stays.
      // updateComponentTreeUI is needed so that the frame's existing components take on the new
      // look.
      try {
         UIManager.setLookAndFeel(className);
         SwingUtilities.updateComponentTreeUI(frame);
      } catch (Exception e) {
         Util.logWarning(className, e.toString());
      }
   }
   
   /**
    * Takes directories and files whose name ends, in any case, with one of the extensions.
    */
   public static FileFilter createExtensionFilter(final String description,
                                                  final String[] extensions) {
      return new FileFilter() {
         public boolean accept(File file) {
            // Directories pass so that the user can browse into them.
            if (file.isDirectory()) {
               return true;
            }
            // Both the name and the extension are lower-cased, so .T88 and .t88 match each other
            // in either direction.
            String name = file.getName().toLowerCase();
            for (int i = 0; i < extensions.length; i++) {
               if (name.endsWith(extensions[i].toLowerCase())) {
                  return true;
               }
            }
            return false;
         }
         
         public String getDescription() {
            return description;
         }
      };
   }
   
   /**
    * A filter with a single suffix, matched the same way as an extension.
    */
   public static FileFilter createSuffixFilter(String description, String suffix) {
      return createExtensionFilter(description, new String[] {suffix});
   }
   
   public static void ensureMinimumMargins(JTextArea area, int top, int left, int bottom,
                                           int right) {
      Insets m = area.getMargin();
      // Each side only grows: a side already wider than asked keeps its width.
      area.setMargin(new Insets(Math.max(m.top, top), Math.max(m.left, left),
                                Math.max(m.bottom, bottom), Math.max(m.right, right)));
   }
   
   // ============================================
   
   private static JMenuItem addItem(JMenuItem item, ActionListener listener, JMenu menu,
                                    String command, KeyStroke accelerator) {
      item.setActionCommand(command);
      // A null accelerator leaves the item without a keyboard shortcut.
      item.setAccelerator(accelerator);
      item.addActionListener(listener);
      menu.add(item);
      return item;
   }
   
   public static JMenuItem createMenuItem(ActionListener listener, JMenu menu, String label,
                                          String command, KeyStroke accelerator) {
      return addItem(new JMenuItem(label), listener, menu, command, accelerator);
   }
   
   public static JMenuItem createCheckBoxMenuItem(ActionListener listener, JMenu menu,
                                                  String label, String command,
                                                  boolean selected, KeyStroke accelerator) {
      return addItem(new JCheckBoxMenuItem(label, selected), listener, menu, command,
                     accelerator);
   }
   
   /**
    * One radio item per choice, in one group; each item's command is prefix + its value.
    */
   public static void createRadioGroup(ActionListener listener, JMenu menu, ChoiceGroup choices,
                                       String prefix) {
      // The ButtonGroup keeps exactly one item selected at a time, and the item selected at first
      // is choices.selected.
      ButtonGroup group = new ButtonGroup();
      for (int i = 0; i < choices.values.length; i++) {
         JMenuItem item = new JRadioButtonMenuItem(choices.labels[i], i == choices.selected);
         group.add(item);
         // With a prefix such as SR=, the command SR=44100 can be read back by Util.getInt.
         addItem(item, listener, menu, prefix + choices.values[i], null);
      }
   }
   
   // ============================================
   
   private static JFileChooser createChooser(String title, FileFilter filter, File current) {
      JFileChooser chooser = new JFileChooser();
      chooser.setDialogTitle(title);
      chooser.setFileFilter(filter);
      // A directory opens the chooser there, while a file is preselected instead.
      if (current != null && current.isDirectory()) {
         chooser.setCurrentDirectory(current);
      } else if (current != null) {
         chooser.setSelectedFile(current);
      }
      return chooser;
   }
   
   /**
    * The chosen file, or null.
    */
   public static File showOpenFileChooser(Component parent, String title, FileFilter filter,
                                          File current) {
      JFileChooser chooser = createChooser(title, filter, current);
      // Cancel, closing the dialog or an error all give null.
      if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
         return null;
      }
      return chooser.getSelectedFile();
   }
   
   /**
    * The chosen file, suffix added when its name lacks it, or null.
    */
   public static File showSaveFileChooser(Component parent, String title, FileFilter filter,
                                          File current, String suffix) {
      JFileChooser chooser = createChooser(title, filter, current);
      if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
         return null;
      }
      File file = chooser.getSelectedFile();
      // The check ignores case: with the suffix .wav, song becomes song.wav, while SONG.WAV is
      // kept as it is.
      if (!file.getName().toLowerCase().endsWith(suffix.toLowerCase())) {
         file = new File(file.getParentFile(), file.getName() + suffix);
      }
      return file;
   }
   
   public static void showMessageDialog(Component parent, String line1, String line2,
                                        String title) {
      // The two strings are shown as two lines of one information message.
      JOptionPane.showMessageDialog(parent, new String[] {line1, line2}, title,
                                    JOptionPane.INFORMATION_MESSAGE);
   }
}
