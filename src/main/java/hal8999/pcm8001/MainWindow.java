/*
 * Runs the main window of a cassette-tape image player. It loads a tape image chosen in the Open
 * dialog or dropped on the text areas, lists the image's titles in a combo box and shows the image
 * summary and the selected title's events. It drives a TapePlayer to play, pause, stop or export
 * to WAV. Settings from the Configure and Default menus stay in fields and reach the player only
 * when a play or export starts. The player thread reports through onState, which runs on the Swing
 * event thread and calls updateStatus, the one place that switches buttons, menus and drop targets
 * between idle, busy, paused and error.
 */
package hal8999.pcm8001;

import app.tape.CassetteTape;
import app.tape.Settings;
import app.tape.TapeLoader;
import app.util.MessageException;
import app.util.StateHandler;
import app.util.SwingUtil;
import app.util.Util;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.filechooser.FileFilter;

public final class MainWindow extends JFrame
    implements StateHandler, DropTargetListener, ActionListener {
  /**
   * Maps the Default menu's radio index to the baud code passed to the player and read by
   * baudDescription: index 0 gives code 5 (shown as 110 baud), and index 3 gives code 2 (shown as
   * 600 baud).
   */
  private static final int[] baudCodes = {5, 4, 3, 2, 1};

  private static final String[] extensions = {".cmt", ".t88", ".cas", ".bas", ".bin", ".cmu",
      ".n80"};
  /**
   * Used by the Open dialog, by drop handling and by the startup check on currentFile, so all
   * three accept the same extensions.
   */
  private static final FileFilter tapeFilter = SwingUtil.createExtensionFilter(
      "cmt,t88,cas,bas,bin,cmu - CassetteTape Image", extensions);
  private static final FileFilter waveFilter =
      SwingUtil.createSuffixFilter("wav - Wave File", ".wav");

  /**
   * The playback settings below are copied into the player only by startPlayback or startExport,
   * so a menu change takes effect at the next play or export.
   */
  private TapePlayer player;
  private int sampleRate;
  private boolean phase;
  private int speed;
  private int baud;
  private int bufferSize;
  private int mode;
  private int wave;

  /**
   * Set to null when the last load failed.
   */
  private CassetteTape tapeImage;
  /**
   * Created at startup only when playFile is set, and rejected as a choice in the Open dialog.
   */
  private File tmpDir;
  /**
   * Passed as the playback file. When it is null the player streams straight from the tape image;
   * otherwise the player first writes a WAV here and plays that.
   */
  private File playFile;
  private File currentFile; // 作業しているﾌｧｲﾙ
  private File waveFile;

  private ImageIcon playIcon;
  private ImageIcon pauseIcon;

  private DropTarget[] dropTargets;
  private JComboBox titleCombo;
  private JTextArea infoArea;
  private JTextArea dataArea;
  private JProgressBar progressBar;
  private JButton playButton;
  private JButton stopButton;
  private JMenu fileMenu;
  private JMenu configMenu;
  private JMenu defaultMenu;
  private JMenuItem saveItem;
  /**
   * Stays false while loadTape empties and refills the combo box, so the comboBoxChanged events
   * this fires are ignored by actionPerformed.
   */
  private boolean loaded;
  private int dataFormat = 191; // formatEvents() に渡す表示形式 (0xBF)

  /**
   * コンストラクタ
   *
   * @param settings
   */
  public MainWindow(Settings settings) {
    super();
    SwingUtil.setLookAndFeel(this, settings.lookAndFeel);

    phase = settings.phase;
    sampleRate = settings.sampleRate.getValue();
    speed = settings.speed.getValue();
    baud = baudCodes[settings.baud.getValue()];
    bufferSize = settings.bufferSize.getValue();
    mode = settings.mode.getValue();
    wave = settings.wave.getValue();
    tmpDir = settings.tmpDir;
    playFile = settings.playFile;
    currentFile = settings.currentFile;
    waveFile = settings.waveFile;

    // A remembered file that is not a tape image is swapped for its folder, so loadTape sees a
    // directory and starts with no file loaded.
    if (currentFile.isFile() && !tapeFilter.accept(currentFile)) {
      // テープイメージ以外のファイルの場合はその親ディレクトリを使う
      currentFile = currentFile.getParentFile();
    }

    // The window is the player's StateHandler, so every player state arrives back through onState.
    player = new TapePlayer(this);

    if (playFile != null) {
      tmpDir.mkdirs();
    }

    int row = 18;
    int col = 80;
    String digit12Font = "Monospaced";
    int digit12FontSize = 12;

    // ---- コントロール部 CREATE
    final Class cls = this.getClass();

    playIcon = new ImageIcon(cls.getResource("/res/play.png"));
    pauseIcon = new ImageIcon(cls.getResource("/res/pause.png"));

    playButton = new JButton(playIcon);
    playButton.setActionCommand("PLAY"); // [PLAY|PAUSE]
    playButton.setEnabled(false);
    playButton.addActionListener(this);

    stopButton = new JButton(new ImageIcon(cls.getResource("/res/stop.png")));
    stopButton.setActionCommand("STOP");
    stopButton.setEnabled(false);
    stopButton.addActionListener(this);

    titleCombo = new JComboBox();
    titleCombo.setEnabled(false);

    final Font font = titleCombo.getFont();
    Font titleFont = new Font(digit12Font, Font.PLAIN, font.getSize());
    titleCombo.setFont(titleFont);
    titleCombo.removeAllItems();
    titleCombo.addItem("-- No Title --");
    titleCombo.addActionListener(this);

    // ---- 情報表示部 CREATE

    infoArea = new JTextArea(row, col);
    infoArea.setEditable(false);
    SwingUtil.ensureMinimumMargins(infoArea, 4, 4, 4, 4);

    final Font font12 = infoArea.getFont();
    Font digitFont12 = new Font(digit12Font, font12.getStyle(), digit12FontSize);
    infoArea.setFont(digitFont12);
    infoArea.setTabSize(2);
    infoArea.setText(null);
    // ﾃｷｽﾄｴﾘｱの長さをﾁｪｯｸし、短い場合は長いほうにあわせる

    final Dimension infoAreaSize = infoArea.getPreferredSize();
    // If 80 columns measure under 400 pixels, both areas widen to 120 columns; col is reassigned
    // here, so dataArea below uses the same width.
    if (infoAreaSize.width < 400) {
      infoArea.setColumns(col = 120);
    }
    // 部品作成1:ｽｸﾛｰﾙﾊﾟﾈﾙ1
    JScrollPane jsp1 =
        new JScrollPane(infoArea, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
            JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

    dataArea = new JTextArea(12, col);
    dataArea.setEditable(false);
    dataArea.setFont(digitFont12);
    dataArea.setTabSize(2);
    dataArea.setText(null);
    SwingUtil.ensureMinimumMargins(dataArea, 4, 4, 4, 4);

    // 部品作成2:ｽｸﾛｰﾙﾊﾟﾈﾙ2
    JScrollPane jsp2 =
        new JScrollPane(dataArea, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
            JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

    JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, jsp1, jsp2);

    // ---- ﾌﾟﾛｸﾞﾚｽﾊﾞｰ CREATE
    progressBar = new JProgressBar();
    progressBar.setStringPainted(true); // 文字列をﾍﾞﾝｷｸﾞﾗﾌ上に表示
    // While idle, the progress bar shows the default baud text; updateStatus puts it back after
    // each stop.
    progressBar.setString(baudDescription());
    progressBar.setValue(0);

    // ---- PlayerControl CREATE

    JPanel playerPanel = new JPanel(new BorderLayout());
    playerPanel.add(stopButton, BorderLayout.WEST);
    playerPanel.add(playButton, BorderLayout.EAST);

    JPanel controlPanel = new JPanel(new BorderLayout());
    controlPanel.add(titleCombo, BorderLayout.CENTER);
    controlPanel.add(playerPanel, BorderLayout.EAST);

    // ---- メニュー CREATE

    JMenuBar menuBar = new JMenuBar();

    {
      // [F]ile
      fileMenu = new JMenu("File");
      fileMenu.setMnemonic('F');
      SwingUtil.createMenuItem(this, fileMenu, "Open...", "+Open", null);
      fileMenu.addSeparator();
      saveItem = SwingUtil.createMenuItem(this, fileMenu, "Save As...", "+Save", null);
      fileMenu.addSeparator();
      SwingUtil.createMenuItem(this, fileMenu, "Exit", "Exit", null);
      menuBar.add(fileMenu);
    }
    {
      // [C]onfig
      configMenu = new JMenu("Configure");
      configMenu.setMnemonic('C');
      SwingUtil.createRadioGroup(this, configMenu, settings.mode, "Mode=");
      configMenu.addSeparator();
      SwingUtil.createRadioGroup(this, configMenu, settings.wave, "Wave=");
      configMenu.addSeparator();
      SwingUtil.createCheckBoxMenuItem(this, configMenu, "Out of Phase", "Phase", phase, null);
      configMenu.addSeparator();
      JMenu subMenu;
      subMenu = new JMenu("Sample Rate");
      SwingUtil.createRadioGroup(this, subMenu, settings.sampleRate, "SR=");
      configMenu.add(subMenu);
      configMenu.addSeparator();
      subMenu = new JMenu("Play Speed");
      SwingUtil.createRadioGroup(this, subMenu, settings.speed, "speed=");
      configMenu.add(subMenu);
      configMenu.addSeparator();
      subMenu = new JMenu("Buffer Size");
      SwingUtil.createRadioGroup(this, subMenu, settings.bufferSize, "Buffer=");
      configMenu.add(subMenu);
      menuBar.add(configMenu);
    }
    {
      // [D]efault
      defaultMenu = new JMenu("Default");
      defaultMenu.setMnemonic('D');
      SwingUtil.createRadioGroup(this, defaultMenu, settings.baud, "baud=");
      menuBar.add(defaultMenu);
    }
    {
      // [H]elp
      JMenu helpMenu = new JMenu("Help");
      helpMenu.setMnemonic('H');
      SwingUtil.createMenuItem(this, helpMenu, "About...", "+About", null);
      menuBar.add(helpMenu);
    }

    // All three targets are switched on and off together by setControls, so no drop can load a new
    // tape while one is playing.
    dropTargets = new DropTarget[3];
    dropTargets[0] = new DropTarget(infoArea, this);
    dropTargets[1] = new DropTarget(dataArea, this);
    dropTargets[2] = new DropTarget(splitPane, this);

    setTitle("pcm8001");
    final Toolkit toolkit = Toolkit.getDefaultToolkit();
    setIconImage(toolkit.getImage(cls.getResource("/res/pcm8001.png")));
    setJMenuBar(menuBar);

    final Container contentPane = getContentPane();
    contentPane.add(controlPanel, BorderLayout.NORTH);
    contentPane.add(splitPane, BorderLayout.CENTER);
    contentPane.add(progressBar, BorderLayout.SOUTH);

    // GUI を構築
    pack();

    Dimension screenSize = toolkit.getScreenSize();
    Dimension ps = getPreferredSize();
    // Centers the window horizontally and places it one third down; for example, a 1920x1080
    // screen and an 800x600 window give (560, 160).
    setLocation((screenSize.width - ps.width) / 2, (screenSize.height - ps.height) / 3);
    // Runs last because it fills widgets created above.
    loadTape();
  }

  /**
   * アプリケーション終了
   */
  private void exit() {
    // Asks the player to stop, then polls every 10 ms until its thread has ended, so the audio
    // line and stream are closed before Util.quit.
    if (player.isRunning()) {
      setTitle("closing...");
    }
    player.stopPlayback();
    try {
      while (player.isRunning()) {
        Thread.sleep(10L);
      }
    } catch (InterruptedException e) {
      Util.abnormalEnd(null, e);
    }
    Util.quit();
  }

  /**
   * 作業中のﾌｧｲﾙからテープイメージを読み込み、表示を更新する。
   */
  private void loadTape() {

    // Cleared first so combo events fired while the list is rebuilt are ignored.
    this.loaded = false;

    final File currentFile = this.currentFile;
    // A directory means no tape is chosen; the controls stay off until a file is opened or
    // dropped.
    if (currentFile.isDirectory()) {
      setTitle("pcm8001 [-- No File --]");
      playButton.setEnabled(false);
      saveItem.setEnabled(false);
      titleCombo.setEnabled(false);
      return;
    } else {
      setTitle(new StringBuffer("pcm8001 [").append(currentFile.getName()).append("]").toString());
      titleCombo.removeAllItems();
      infoArea.setText(null);
      infoArea.setRows(0);
      dataArea.setText(null);
      dataArea.setRows(0);
      {
        try {
          tapeImage = TapeLoader.load(currentFile);
        } catch (MessageException e) {
          playButton.setEnabled(false);
          titleCombo.setEnabled(false);
          titleCombo.addItem("-- No Title --");
          titleCombo.setSelectedIndex(0);
          Util.logExceptionMessage(null, e);
          infoArea.append(e.getMessage());
          tapeImage = null;
          updateStatus(127);
          return;
        }
        String[] titleNames;

        int digits;
        StringBuffer items = new StringBuffer(256);
        infoArea.append(Util.removeLineEnding(tapeImage.formatAll(0)));
        infoArea.setCaretPosition(0);
        // digits is the width of the largest title number, used to pad every number to that width;
        // for example, 12 titles give width 2, so the first item reads " 1 : " followed by the
        // name.
        digits = Util.digitCount((titleNames = tapeImage.getTitleNames()).length);
        for (int i = 0; i < titleNames.length; i++) {
          items.append(Util.padLeftSpaces(i + 1, digits))
              .append(" : ")
              .append(titleNames[i]);
          titleCombo.addItem(items.toString());
          items.setLength(0);
        }
        // Set before selecting index 0, so that selection event passes the guard in
        // actionPerformed, shows title 0's events and resets the controls through updateStatus(0).
        loaded = true;
        titleCombo.setSelectedIndex(0);
      }
    }
  }

  /**
   * 再生ステータスの切り替え
   *
   * @param state
   */
  private void updateStatus(int state) {
    int progress;
    int second;

    // Codes 0 to 6 and 127 are fixed states sent by TapePlayer; every other value is a packed
    // progress report. States 0 and 6 fall through to the idle reset at the end; all others return
    // early.
    switch (state) {
      case 0: // 停止
        break;
      case 1: // 初期化中
        setControls(false, false, false, false, null);
        return;
      case 2: // Waveファイル出力中
        progressBar.setString("Wait...");
        return;
      case 3: // 再生準備
        // While playing, the play button carries PAUSE, and only it and stop stay enabled.
        this.playButton.setActionCommand("PAUSE");
        setControls(false, false, false, false, pauseIcon);
        return;
      case 4: // 再生開始
        progressBar.setValue(0);
        return;
      case 5: // ポーズ
        this.saveItem.setEnabled(false);
        // ﾌﾟﾚｲﾎﾞﾀﾝを「再生」に設定
        this.playButton.setActionCommand("PLAY");
        // Paused: play and stop are enabled, and titles and drops are allowed, but the Configure
        // and Default menus and Save are locked until the player is stopped.
        setControls(true, false, false, true, playIcon);
        return;
      case 6: // 再生終了
        // Closes the finished player's stream before the idle reset.
        player.exit();
        break;
      case 127: // エラー
        progressBar.setValue(0);
        progressBar.setString("* ERROR *");
        setControls(true, true, true, false, null);
        return;
      default : // bit8-14: 進捗(%), bit15-: 残り秒数
        // Example: 50% with 125 seconds left arrives as (50<<8)|(125<<15) = 4108800; this gives
        // progress 50, 2 minutes and 5 seconds, shown as "2:05".
        progress = (state >>> 8) & 127;
        int minutes = (state >>> 15) / 60;
        if ((second = (state >>> 15) - minutes * 60) < 10) {
          progressBar.setString(new StringBuffer().append(minutes).append(":0").append(second).toString());
        } else {
          progressBar.setString(new StringBuffer().append(minutes).append(":").append(second).toString());
        }
        progressBar.setValue(progress);
        return;
    }

    // Idle state after a stop or a finished play: every control is enabled and the bar shows the
    // default baud text again.
    this.saveItem.setEnabled(true);
    progressBar.setString(baudDescription());
    progressBar.setValue(0);
    this.playButton.setActionCommand("PLAY");
    setControls(true, true, true, true, playIcon);
  }

  /**
   * GUIコントロールの設定
   */
  private void setControls(boolean dropTargetActive, boolean configMenuEnabled,
      boolean defaultMenuEnabled, boolean titleComboEnabled, ImageIcon playButtonIcon) {

    // A null icon means nothing can be played, so play and stop are both disabled.
    if (playButtonIcon == null) {
      playButton.setEnabled(false);
      stopButton.setEnabled(false);
    } else {
      playButton.setIcon(playButtonIcon);
      playButton.setEnabled(true);
      stopButton.setEnabled(true);
    }

    for (int i = 0; i < dropTargets.length; i++) {
      dropTargets[i].setActive(dropTargetActive);
    }

    // The File menu follows the drop targets, so opening a file is blocked exactly when dropping
    // one is.
    fileMenu.setEnabled(dropTargetActive);
    configMenu.setEnabled(configMenuEnabled);
    defaultMenu.setEnabled(defaultMenuEnabled);
    // Save As is offered only when titles can be picked and the Configure menu is open, which is
    // only the idle state.
    saveItem.setEnabled(titleComboEnabled && configMenuEnabled);
    titleCombo.setEnabled(titleComboEnabled);

  }

  /**
   * 既定ボーレートの説明文を返す。
   */
  private String baudDescription() {
    String baudText;

    switch (baud) {
      case 5 :
        baudText = "Default : 110baud (-x2:220baud)";
        break;
      case 4 :
        baudText = "Default : 150baud (-x2:300baud)";
        break;
      case 3 :
        baudText = "Default : 300baud (-x2:600baud)";
        break;
      case 1 :
        baudText = "Default : 1200baud (-x2:2400baud)";
        break;

      case 2 :
      default :
        baudText = "Default : 600baud (-x2:1200baud)";
        break;
    }
    return baudText;
  }

  /**
   * ウィンドウが閉じられる時にアプリケーションを終了する。
   *
   * @param e
   */
  protected final void processWindowEvent(WindowEvent e) {
    // Only window closing is handled, and the superclass handler is not called, so closing always
    // goes through exit() and its wait for the player.
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      exit();
    }
  }

  /* >>>>>>>>>> DropTargetListener >>>>>>>>>> */
  public final void dragEnter(DropTargetDragEvent dtde) {
  }

  public final void dragOver(DropTargetDragEvent dtde) {
  }

  public final void dropActionChanged(DropTargetDragEvent dtde) {
  }

  public final void dragExit(DropTargetEvent dte) {
  }

  public final void drop(DropTargetDropEvent dtde) {

    // Accepts as a copy before reading the file list; dropComplete is then always reported as
    // successful, even when no file qualified.
    dtde.acceptDrop(DnDConstants.ACTION_COPY);
    try {
      Transferable tr;
      if ((tr = dtde.getTransferable()).isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
        List fileList = (List) tr.getTransferData(DataFlavor.javaFileListFlavor);
        for (Iterator it = fileList.iterator(); it.hasNext();) {
          File file;
          // Only the first dropped entry that is a regular file with a tape extension is loaded;
          // the rest are ignored.
          if ((file = (File) it.next()).isFile() && tapeFilter.accept(file)) {
            currentFile = file;
            loadTape();
            break;
          }
        }
      }
    } catch (UnsupportedFlavorException e) {
      Util.abnormalEnd(null, e);
    } catch (IOException e) {
      Util.abnormalEnd(null, e);
    }
    dtde.dropComplete(true);
    toFront();

  }

  /* <<<<<<<<<< DropTargetListener <<<<<<<<<< */

  /* >>>>>>>>>> ActionListener >>>>>>>>>> */
  public final void actionPerformed(ActionEvent e) {

    String cmd;
    if ((cmd = e.getActionCommand()) == null) {
      return;
    }
    // Commands starting with "+" come from dialog-opening menu items and are followed by a
    // repaint.
    if (cmd.startsWith("+")) {
      {
        File file;

        // Open...
        if (cmd.equals("+Open")) {
          if ((file = SwingUtil.showOpenFileChooser(this, null, tapeFilter, this.currentFile)) != null) {
            // Choosing the temporary folder is only logged, and the current tape stays loaded.
            if (file.equals(this.tmpDir)) {
              // 「-TMP」ディレクトリ
              Util.logError(null, "'-TMP' Directory");
            } else {
              this.currentFile = file;
              this.loadTape();
            }
          }
        } else if (cmd.equals("+Save")) {
          if ((file = SwingUtil.showSaveFileChooser(this, null, waveFilter, this.waveFile, ".wav")) != null) {
            // An export is not started while the player thread is alive; the chosen file is then
            // dropped without updating waveFile.
            if (player.isRunning()) {
              return;
            }
            waveFile = file;
            // Combo indexes are 0-based, while the player takes 1-based track numbers.
            int trackIndex = titleCombo.getSelectedIndex() + 1;
            player.startExport(file, tapeImage, trackIndex, baud, mode, wave, phase, sampleRate,
                speed);
          }
        }

        // [H]elp
        else if (cmd.equals("+About")) {
          SwingUtil.showMessageDialog(this, pcm8001.VERSION,
              "Copyright (c)2002-2021 Taro EXAMPLE", "pcm8001 - PC-8001 TapeImage Player");
        }
      }
      repaint();
      return;
    }

    // [F]ile
    if (cmd.equals("Exit")) {
      exit();
      return;

    }
    // [C]onfig
    else if (cmd.startsWith("Mode=")) {
      // The Configure and Default values are only stored here; the player receives them at the
      // next play or export.
      mode = Util.getInt(cmd);
      return;
    } else if (cmd.startsWith("Wave=")) {
      wave = Util.getInt(cmd);
      return;
    } else if (cmd.equals("Phase")) {
      phase = !phase;
      return;
    }

    else if (cmd.startsWith("Buffer=")) {
      bufferSize = Util.getInt(cmd);

      return;

    }

    else if (cmd.startsWith("SR=")) {
      sampleRate = Util.getInt(cmd);

      return;

    } else if (cmd.startsWith("speed=")) {
      speed = Util.getInt(cmd);
      return;

    }
    // [D]efault
    else if (cmd.startsWith("baud=")) {
      // The menu value indexes baudCodes, and the progress bar text is refreshed at once to show
      // the new default.
      baud = baudCodes[Util.getInt(cmd)];
      progressBar.setString(baudDescription());
      return;

    }
    // ----------BUTTON
    else if (cmd.equals("PLAY")) {
      // A second PLAY while the thread is alive is ignored. After a pause the thread has ended, so
      // this path resumes.
      if (player.isRunning()) {
        // 現在、再生処理 が動いていればなにもしない。
        return;
      }
      int track = titleCombo.getSelectedIndex() + 1;
      player.startPlayback
          (playFile, tapeImage, track, baud, mode, wave, phase, sampleRate, speed, bufferSize);

      return;

    } else if (cmd.equals("PAUSE")) {
      // Only clears the player's running flag; the player thread then reports state 5 or 6.
      player.stopPlayback();
      return;
    } else {
      if (cmd.equals("STOP")) {
        // 停止処理は下で行う
      } else if (cmd.equals("comboBoxChanged") && this.loaded) {
        if (tapeImage != null) {
          String dataText = tapeImage
              .formatEvents(this.titleCombo.getSelectedIndex(), dataFormat);
          dataArea.setText(null);
          dataArea.setRows(0);
          dataArea.append(Util.removeLineEnding(dataText));
          dataArea.setCaretPosition(0);
        }
      } else {
        // Any other command, including combo events while loaded is false, is ignored.
        return;
      }
    }

    // Shared by STOP and title changes: the player's stream is closed (or, while the line is open,
    // the loop is told to finish) and the controls return to idle.
    player.exit();
    updateStatus(0);
  }

  /* <<<<<<<<<< ActionListener <<<<<<<<<< */

  /**
   * 状態通知を受ける。
   *
   * @param state
   */
  public final void onState(int state) {
    // Called on the Swing event thread through the StateRunnable that TapePlayer posts with
    // invokeLater.
    updateStatus(state);
  }

}
