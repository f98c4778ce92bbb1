/*
 * STAND-IN for a sound card, for machines that have none (Java Sound finds no mixer there).
 * Not part of pcm8001 and never in its jar: it is on the test classpath and on the README's
 * run command for such machines. One mixer with PCM SourceDataLines that take what is written
 * at the format's real rate and, when the system property pcm8001.audioOut names a file,
 * append every byte written to it.
 */
package soundstub;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public final class StandInMixerProvider extends MixerProvider {

  static final Mixer.Info INFO =
      new Mixer.Info("Stand-in Mixer", "pcm8001 stubs", "Sound card stand-in", "1.0") {};

  private static final Mixer MIXER = new StandInMixer();

  public Mixer.Info[] getMixerInfo() {
    return new Mixer.Info[] {INFO};
  }

  public Mixer getMixer(Mixer.Info info) {
    if (info != null && !info.equals(INFO)) {
      throw new IllegalArgumentException("not this provider's mixer: " + info);
    }
    return MIXER;
  }

  /** The mixer: hands out a new line for each PCM SourceDataLine asked for. */
  static final class StandInMixer extends BaseLine implements Mixer {

    static final Line.Info LINE_INFO = new DataLine.Info(SourceDataLine.class,
        new AudioFormat(AudioSystem.NOT_SPECIFIED, 8, 1, false, false));

    StandInMixer() {
      super(new Line.Info(Mixer.class));
    }

    public Mixer.Info getMixerInfo() {
      return INFO;
    }

    public Line.Info[] getSourceLineInfo() {
      return new Line.Info[] {LINE_INFO};
    }

    public Line.Info[] getTargetLineInfo() {
      return new Line.Info[0];
    }

    public Line.Info[] getSourceLineInfo(Line.Info info) {
      return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
    }

    public Line.Info[] getTargetLineInfo(Line.Info info) {
      return new Line.Info[0];
    }

    public boolean isLineSupported(Line.Info info) {
      if (!info.getLineClass().isAssignableFrom(SourceDataLine.class)) {
        return false;
      }
      if (info instanceof DataLine.Info) {
        for (AudioFormat f : ((DataLine.Info) info).getFormats()) {
          AudioFormat.Encoding e = f.getEncoding();
          if (!e.equals(AudioFormat.Encoding.PCM_UNSIGNED)
              && !e.equals(AudioFormat.Encoding.PCM_SIGNED)) {
            return false;
          }
        }
      }
      return true;
    }

    public Line getLine(Line.Info info) throws LineUnavailableException {
      if (!isLineSupported(info)) {
        throw new LineUnavailableException("not supported: " + info);
      }
      return new StandInLine();
    }

    public int getMaxLines(Line.Info info) {
      return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
    }

    /**
     * This is always empty, even while lines from getLine are open, whereas a Java Sound mixer
     * lists its currently open source lines here.
     */
    public Line[] getSourceLines() {
      return new Line[0];
    }

    public Line[] getTargetLines() {
      return new Line[0];
    }

    public void synchronize(Line[] lines, boolean maintainSync) {
      throw new IllegalArgumentException("no synchronization");
    }

    public void unsynchronize(Line[] lines) {
      throw new IllegalArgumentException("no synchronization");
    }

    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
      return false;
    }
  }

  /** What every line has: open state, and no controls or listeners. */
  abstract static class BaseLine implements Line {

    private final Line.Info info;
    boolean open;

    BaseLine(Line.Info info) {
      this.info = info;
    }

    public Line.Info getLineInfo() {
      return info;
    }

    public void open() throws LineUnavailableException {
      open = true;
    }

    public void close() {
      open = false;
    }

    public boolean isOpen() {
      return open;
    }

    public Control[] getControls() {
      return new Control[0];
    }

    public boolean isControlSupported(Control.Type control) {
      return false;
    }

    public Control getControl(Control.Type control) {
      throw new IllegalArgumentException("no controls");
    }

    /**
     * Listeners are dropped, so open and close never send the OPEN and CLOSE LineEvents that Java
     * Sound lines deliver to registered listeners.
     */
    public void addLineListener(LineListener listener) {
    }

    public void removeLineListener(LineListener listener) {
    }
  }
}
