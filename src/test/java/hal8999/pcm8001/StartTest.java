/*
 * Runs the start class in a separate JVM with command-line options and checks its console output
 * and exit code.
 */
package hal8999.pcm8001;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start class, run as a user runs it. */
class StartTest {

  @TempDir
  File dir;

  private String run(String... args) throws Exception {
    // Returns only the output text, index 1 of runJava's result.
    return (String) Driver.runJava(dir, "hal8999.pcm8001.pcm8001", args)[1];
  }

  @Test
  void helpPrintsTheBannerAndUsageAndEnds() throws Exception {
    String out = run("-help");
    assertTrue(out.contains("|      pcm8001 - PC-8001 TapeImage Player      |"), out);
    assertTrue(out.contains("|          Release 6.15 (Ver. 6.6.23)          |"), out);
    assertTrue(out.contains("usage : java -jar"), out);
    assertFalse(out.contains("expired"), out);
  }

  @Test
  void versionPrintsTheImageKinds() throws Exception {
    String out = run("-version");
    assertTrue(out.contains("|           + T88 : PC-8801 Tape Image         |"), out);
    assertTrue(out.contains("|             CMT CAS BAS BIN CMU : Raw        |"), out);
    assertFalse(out.contains("usage"), out);
  }

  @Test
  void everyOtherStartStopsAtTheExpiryCheck() throws Exception {
    // An unknown option is reported as a warning and the start goes on to the expiry check, which
    // ends the JVM with code 1 and no stack trace in the output.
    Object[] result = Driver.runJava(dir, "hal8999.pcm8001.pcm8001", "-x", "tape.cmt");
    String out = (String) result[1];
    assertTrue(out.contains("[WARNING] -x : Unknown Option"), out);
    assertTrue(out.contains("This release has expired."), out);
    assertFalse(out.contains("Exception"), out);
    assertEquals(1, result[0]);
  }
}
