/*
 * Plays or exports the audio for one title of a cassette-tape image on a separate thread.
 * startPlayback stores the parameters and starts run. run may first write the title to a WAV file
 * through exportWave, then opens either that file or a TapeInputStream built from the image.
 * execute then copies the stream to a SourceDataLine in 10 ms chunks. The UI thread ends the loop
 * through the volatile running flag; a stop of that kind keeps the stream open, so the next
 * startPlayback resumes where it left off. Each state change is posted to the StateHandler on the
 * Swing event thread as an int code.
 */
package hal8999.pcm8001;

import app.tape.CassetteTape;
import app.tape.Settings;
import app.tape.TapeInputStream;
import app.util.MessageException;
import app.util.StateHandler;
import app.util.StateRunnable;
import app.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.SwingUtilities;

/**
 * <pre>
 *
 *順
 * ---
 * 1. サウンドデバイスを開く
 * 2. 再生スレッドを開始する
 * 3. ストップボタンを押す
 * 4. 再生スレッドを停止 <- この時点で、動作中処理は中断しない。(ｽﾚｯﾄﾞは生きてる)
 * 5. サウンドデバイスを閉じる(終了処理)
 * 6. 再生スレッドの終了処理
 * 7. スレッド終了,メインスレッドに状態を通知する。
 * </pre>
 */
public final class TapePlayer implements Runnable {

  private File wavFile;
  private File tapeFile;
  private int speed;
  private int mode;
  private int wave;
  private boolean phase;
  private int sampleRate;
  private int bufferSize;

  private CassetteTape tape;
  private int trackIndex;
  private int baud;

  private InputStream inputStream;
  private SourceDataLine line;
  private AudioFormat format;
  /**
   * Example: 8-bit mono at 44100 Hz gives 1 * 44100 * 10 / 1000 = 441 bytes.
   */
  private int tempBufferSize; // 10ミリ秒分の一時バッファサイズ
  /**
   * Twice tempBufferSize (20 ms). When the line has less free space than this, the loop sleeps 10
   * ms before writing.
   */
  private int lowWater;
  /**
   * Volatile because stopPlayback and exit clear it from the UI thread while execute reads it on
   * the player thread.
   */
  private volatile boolean running;
  /**
   * True when the stream ended or failed, so execute closes the stream through exit instead of
   * keeping it for a resume.
   */
  private boolean finished;
  /**
   * Holds the last reported seconds-left value, not a percentage; -1 forces the first report.
   */
  private int lastProgress;
  private long totalLength;
  private long bytesDone; // 再生完了したバイト数
  private Thread thread;
  /**
   * Set from execute's result: true keeps the stream and format so the next startPlayback skips
   * setup and continues.
   */
  private boolean paused;
  private StateHandler statusListener;

  /**
   * @param listener
   */
  public TapePlayer(StateHandler listener) {
    this.statusListener = listener;
  }

  /**
   * 状態を通知する。
   *
   * @param state
   */
  private void notifyStatus(int state) {
    // Posting through invokeLater keeps the handler's Swing updates on the event thread, whichever
    // thread reports the state.
    SwingUtilities.invokeLater(new StateRunnable(statusListener, state));
  }

  /**
   * 再生スレッドの処理 running = false になるまでループし続ける。
   *
   * @return boolean ポーズ中の場合true
   */
  private boolean execute() {

    byte[] soundData;
    int readSize;
    int secondsLeft;

    // Resets the per-run flags; bytesDone is not reset, so a resumed run continues the progress
    // count.
    running = true;
    finished = false;
    lastProgress = -1;

    try {
      // サウンドデバイス
      this.line = (SourceDataLine) AudioSystem.getLine(
          new DataLine.Info(SourceDataLine.class, this.format));

      // テンポラリバッファ(一時的)
      soundData = new byte[this.tempBufferSize];

      // サウンドデバイスを開く
      line.open(this.format, this.bufferSize);
      // サウンド出力開始
      line.start();

      while (this.running) {
        // Less than 20 ms of free space in the line buffer means the line is well stocked, so the
        // loop sleeps 10 ms first.
        if (line.available() < this.lowWater) {
          Thread.sleep(10L);
        }

        if ((readSize = this.inputStream.read(soundData, 0, this.tempBufferSize)) == -1) {
          // 進捗100%, 残り0秒
          notifyStatus(25600);
          line.drain();
          finished = true;
          break;
        }

        // Remaining bytes divided by sampleRate is seconds for one-byte frames; for example, 88200
        // bytes left at 44100 Hz gives 2. A report is posted only when this whole-second count
        // changes, which limits event-thread traffic.
        if ((secondsLeft = ((int) Math.ceil((double) (totalLength - bytesDone) / sampleRate))) != lastProgress) {
          // bit8-14: 進捗(%), bit15-: 残り秒数
          notifyStatus(
              ((int) (bytesDone * 100L / totalLength) << 8) | (secondsLeft << 15));
          lastProgress = secondsLeft;
        }

        line.write(soundData, 0, readSize);

        bytesDone += readSize;
      }

    } catch (LineUnavailableException e) {
      Util.logErrorException(null, e);
      finished = true;
    } catch (IOException e) {
      Util.logErrorException(null, e);
      finished = true;
    } catch (InterruptedException e) {
      Util.logErrorException(null, e);
      finished = true;
    } finally {
      // The line is always stopped and closed, so a later exit() finds it closed and releases the
      // stream.
      if (line != null && line.isOpen()) {
        line.stop();
        line.flush();
        line.close();
      }
      // Only end of data or a failure closes the stream; a stop through running=false leaves it
      // open for a resume.
      if (finished) {
        exit();
      }
    }
    // The stream is still non-null only after a plain stop, which the caller treats as pause.
    return inputStream != null;
  }

  /**
   * 再生停止の指示をする。
   */
  public final void stopPlayback() {
    // Only clears the flag; the loop notices it at its next pass, and the thread then ends by
    // itself.
    this.running = false;
  }

  /**
   * 終了処理
   */
  public final void exit() {
    // A null line means nothing has been played yet, so there is nothing to release.
    if (line == null) {
      return;
    }
    // While the line is open the player thread still owns the stream, so this only tells the loop
    // to finish; the thread's own exit() call then closes the stream.
    if (line.isOpen()) {
      finished = true;
      running = false;
      return;
    }
    try {
      if (this.inputStream != null) {
        this.inputStream.close();
        this.inputStream = null;
      }
    } catch (IOException e) {
      Util.abnormalEnd(null, e);
    }
    // Clearing paused makes the next startPlayback a fresh start.
    paused = false;
  }

  /**
   * 再生スレッドが動作中 かどうか を返す。
   *
   * @return boolean true:動作中
   */
  public final boolean isRunning() {
    // A paused player reports false, because its thread has ended after sending state 5.
    if (thread != null && thread.isAlive()) {
      return true;
    }
    return false;
  }

  /**
   * 引数で指定されたＣＭＴイメージから Waveファイルを出力をはじめる。 (出力中はメインウィンドウが操作できない)
   *
   * @param file Waveファイル
   * @param tapeImage
   * @param trackIndex
   * @param baud
   * @param mode
   * @param wave
   * @param phase 位相反転フラグ
   * @param sampleRate サンプリングレート
   * @param speed 出力速度(再生側でも設定できる)
   */
  public final void startExport(File file, CassetteTape tapeImage, int trackIndex, int baud,
      int mode, int wave, boolean phase, int sampleRate, int speed) {

    // A bufferSize of -1 marks an export, which startPlayback turns into a wavFile target.
    startPlayback(file, tapeImage, trackIndex, baud, mode, wave, phase, sampleRate, speed, -1);
  }

  /**
   * 再生するデバイスを開き、スレッドを立ち上げ、再生をはじめる。
   *
   * @param file TemporaryFile または Waveファイル
   * @param tapeImage
   * @param trackIndex
   * @param baud
   * @param mode
   * @param wave
   * @param phase
   * @param sampleRate
   * @param speed
   * @param bufferSize
   */
  public final void startPlayback(File file, CassetteTape tapeImage, int trackIndex, int baud,
      int mode, int wave, boolean phase, int sampleRate, int speed, int bufferSize) {

    // Resume: the stored parameters, format and stream are kept, and only a new thread is started.
    if (this.paused) { // ﾎﾟｰｽﾞ中の場合
      this.thread = new Thread(this);
      this.thread.start();
      return;
    }
    // Only one of wavFile and tapeFile is set, and run uses this to choose between export only and
    // export then play.
    if (bufferSize == -1) { // -1の場合はWaveファイルのエクスポート処理
      this.wavFile = file;
      this.tapeFile = null;
    } else { // Waveファイル以外の場合(TemporaryFile) は通常の再生
      this.wavFile = null;
      this.tapeFile = file;
    }
    this.tape = tapeImage;
    this.trackIndex = trackIndex;
    this.baud = baud;
    this.mode = mode;
    this.wave = wave;
    this.phase = phase;
    this.sampleRate = sampleRate;
    this.speed = speed;
    this.bufferSize = bufferSize;
    // 再生カウンタをリセット
    bytesDone = 0L;

    this.thread = new Thread(this);
    this.thread.start();
  }

  /**
   * 再生スレッドのメイン処理
   */
  public final void run() {
    // State 1 disables the controls before any work begins.
    notifyStatus(1);

    File file;

    if (wavFile == null) {
      file = tapeFile;
    } else {
      file = wavFile;
    }

    // A non-null file means a WAV is written first: either the user's export target or the
    // temporary play file.
    if (file != null) {
      // Waveファイル出力
      notifyStatus(2);

      try {
        TapePlayer.exportWave(file, tape, trackIndex, baud, mode, wave, phase, sampleRate,
            speed);
      } catch (MessageException e) {
        Util.logExceptionMessage(null, e);
        notifyStatus(127);
        return;
      }

      if (this.wavFile != null) {
        // エクスポートのみの場合はここで終了
        notifyStatus(0);
        return;
      }
    }

    notifyStatus(3);
    // Setup is skipped on resume, because the format, buffer sizes and stream from the paused run
    // are still valid.
    if (!this.paused) {

      if (file == null) {
        // ＣＭＴイメージからの再生
        Util.logInfo(null, "PLAY > TapeInputStream");

        // 8-bit, mono, unsigned, big-endian, so each frame is one byte, matching what
        // TapeInputStream produces.
        this.format = new AudioFormat(sampleRate, 8, 1, false, true);
        int bytesPerFrame = this.format.getFrameSize();
        this.tempBufferSize = bytesPerFrame * sampleRate * 10 / 1000; // 10msec分(一時的なﾊﾞｯﾌｧｻｲｽﾞ)
        // Turns the stored buffer setting, treated as milliseconds, into bytes; for example, 100
        // at 44100 Hz gives 4410 bytes.
        this.bufferSize = bytesPerFrame * sampleRate * bufferSize / 1000;
        this.lowWater = this.tempBufferSize << 1; // 20msec分

        int[][] waveTable =
            CassetteTape.buildWaveTables(mode, wave, phase, sampleRate, speed);
        TapeInputStream tapeInputStream =
            new TapeInputStream(tape, trackIndex, baud, waveTable, 128);
        totalLength = tapeInputStream.length();

        this.inputStream = tapeInputStream;

      } else {
        // Waveファイルからの再生
        Util.logInfo(null, "PLAY > TemporaryFile");

        try {
          try {
            AudioInputStream audioStream = AudioSystem.getAudioInputStream(file);
            this.format = audioStream.getFormat();
            // The rate is taken from the file's header, so the progress and buffer sizes follow
            // the file rather than the setting.
            this.sampleRate = (int) this.format.getSampleRate();
            int bytesPerFrame = this.format.getFrameSize();

            this.tempBufferSize = bytesPerFrame * this.sampleRate * 10 / 1000; // 10msec分(一時的なﾊﾞｯﾌｧｻｲｽﾞ)
            this.bufferSize = bytesPerFrame * this.sampleRate * bufferSize / 1000;
            this.lowWater = this.tempBufferSize << 1; // 20msec分

            // Frame count used as the length; for one-byte frames this equals the byte count that
            // bytesDone is compared against.
            totalLength = audioStream.getFrameLength(); // 総フレーム数

            inputStream = audioStream;

          } catch (IOException e) {
            throw new MessageException(null, e);
          } catch (UnsupportedAudioFileException e) {
            throw new MessageException(null, e);
          }
        } catch (MessageException e) {
          Util.logExceptionMessage(null, e);
          notifyStatus(127);
          return;
        }
      }

      paused = false;
      notifyStatus(4);
    }

    // true means stopped with the stream kept (state 5); false means finished or failed with the
    // stream closed (state 6).
    paused = this.execute();
    if (paused) {
      notifyStatus(5);
      return;
    }

    notifyStatus(6);
  }

  /**
   * CMTイメージファイルを指定の場所でWaveファイルに出力する。
   *
   * @param wavFile Waveファイル
   * @param tapeImage
   * @param trackIndex
   * @param baud
   * @param mode
   * @param wave
   * @param phase
   * @param sampleRate サンプリングレート
   * @param speed 出力速度(カセット再生 のスピード)
   * @return String
   * @exception MessageException
   */
  private static String exportWave(File wavFile, CassetteTape tapeImage, int trackIndex, int baud,
      int mode, int wave, boolean phase, int sampleRate, int speed)
      throws MessageException {

    TapeInputStream inputStream = null;

    BufferedOutputStream outputStream = null;
    try {
      try {
        int value;
        int[][] waveTable =
            CassetteTape.buildWaveTables(mode, wave, phase, sampleRate, speed);
        inputStream = new TapeInputStream(tapeImage, trackIndex, baud, waveTable, 128);

        // Opened with append false, so an existing file is overwritten.
        outputStream =
            new BufferedOutputStream(new FileOutputStream(wavFile, false));

        // WAVヘッダの書き込み。
        Settings.writeWaveHeader(outputStream, sampleRate, inputStream.length());
        // Copies the generated samples byte by byte after the header, until the stream returns a
        // negative value at its end.
        while ((value = inputStream.read()) >= 0) {
          outputStream.write(value);
        }
      } catch (IOException e) {
        throw new MessageException("pcm8001", e);
      }
    } finally {
      // Output is flushed and closed before the input; close failures end the application through
      // Util.abnormalEnd.
      if (outputStream != null) {
        try {
          outputStream.flush();
          outputStream.close();
        } catch (IOException e) {
          Util.abnormalEnd("pcm8001", e);
        }
      }
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException e) {
          Util.abnormalEnd("pcm8001", e);
        }
      }
    }
    // Always returns an empty string; run ignores the result.
    return "";
  }
}
