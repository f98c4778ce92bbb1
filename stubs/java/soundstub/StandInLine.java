/*
 * STAND-IN for a sound card's output line (see StandInMixerProvider). It plays nothing: it takes
 * the bytes written at the format's real rate, so that writing, available(), drain(), stop and
 * flush take as long as on a device, and appends every byte written to the file that the system
 * property pcm8001.audioOut names, when it is set.
 */
package soundstub;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

final class StandInLine extends StandInMixerProvider.BaseLine implements SourceDataLine {

  private static final long NANOS = 1000000000L;

  private AudioFormat format;
  private int bufferSize;
  private long bytesPerSecond;
  private long queued; // written and not yet played
  private long played;
  private long mark; // System.nanoTime() up to which playing has been counted
  private boolean running;
  private OutputStream out;

  StandInLine() {
    super(StandInMixerProvider.StandInMixer.LINE_INFO);
  }

  public synchronized void open(AudioFormat format, int bufferSize)
      throws LineUnavailableException {
    this.format = format;
    bytesPerSecond = Math.round(format.getFrameRate() * format.getFrameSize());
    this.bufferSize = bufferSize > 0 ? bufferSize : (int) (bytesPerSecond / 2);
    queued = 0;
    played = 0;
    running = false;
    String path = System.getProperty("pcm8001.audioOut");
    if (path != null) {
      try {
        out = new FileOutputStream(path, true);
      } catch (IOException e) {
        throw new LineUnavailableException(e.toString());
      }
    }
    open = true;
  }

  public void open(AudioFormat format) throws LineUnavailableException {
    open(format, 0);
  }

  /** Counts as played what the elapsed time allows while running; time spent idle is not kept. */
  private synchronized void advance() {
    long now = System.nanoTime();
    if (running && queued > 0) {
      long done = Math.min(queued, (now - mark) * bytesPerSecond / NANOS);
      queued -= done;
      played += done;
      mark += done * NANOS / bytesPerSecond;
      if (queued > 0) {
        return;
      }
    }
    mark = now;
  }

  private static boolean pause() {
    try {
      Thread.sleep(1L);
      return true;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return false;
    }
  }

  /** Blocks until all is taken, unless the line is stopped with its buffer full. */
  public int write(byte[] b, int off, int len) {
    int done = 0;
    while (done < len) {
      synchronized (this) {
        advance();
        int room = (int) Math.min(len - done, bufferSize - queued);
        if (room > 0) {
          if (out != null) {
            try {
              out.write(b, off + done, room);
            } catch (IOException e) {
              throw new IllegalStateException(e);
            }
          }
          queued += room;
          done += room;
          continue;
        }
        if (!running || !open) {
          break;
        }
      }
      if (!pause()) {
        break;
      }
    }
    return done;
  }

  /**
   * Returns at once on a stopped line with bytes queued, and also on interrupt, whereas in Java
   * Sound drain on a stopped line blocks until the line runs again and its queue empties.
   */
  public void drain() {
    while (isActive() && pause()) {
      // waits for the queued bytes to play
    }
  }

  public synchronized void flush() {
    queued = 0;
  }

  public synchronized void start() {
    advance();
    running = true;
  }

  public synchronized void stop() {
    advance();
    running = false;
  }

  public synchronized void close() {
    stop();
    if (out != null) {
      try {
        out.close();
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
      out = null;
    }
    open = false;
  }

  public synchronized boolean isRunning() {
    return running;
  }

  public synchronized boolean isActive() {
    advance();
    return running && queued > 0;
  }

  public AudioFormat getFormat() {
    return format;
  }

  public int getBufferSize() {
    return bufferSize;
  }

  public synchronized int available() {
    advance();
    return (int) (bufferSize - queued);
  }

  public int getFramePosition() {
    return (int) getLongFramePosition();
  }

  public synchronized long getLongFramePosition() {
    advance();
    return played / format.getFrameSize();
  }

  public long getMicrosecondPosition() {
    return (long) (getLongFramePosition() * 1000000L / format.getFrameRate());
  }

  public float getLevel() {
    return AudioSystem.NOT_SPECIFIED;
  }
}
