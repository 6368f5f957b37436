// A plain stand-in for the phone's audio output taking 16-bit PCM: Robolectric's own AudioTrack
// shadow (extended here, so everything else stays as Robolectric has it) accepts byte and
// ByteBuffer writes, but write(short[]...) returned 0. Here a short write takes all the samples,
// blocks for about their play time (a blocking write) and counts them.
//
// A test reads the samples written in this test with ShadowAudioTrack.samplesWritten(); the count
// belongs to the test's application, so it starts at 0 in each test.
package standin;

import android.app.Application;
import android.media.AudioTrack;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(AudioTrack.class)
public class ShadowAudioTrack extends org.robolectric.shadows.ShadowAudioTrack {
  private static long samples;
  private static Application samplesApp;

  @RealObject AudioTrack track;

  /** Samples (shorts) written to any AudioTrack in the current test. */
  public static synchronized long samplesWritten() { return samplesApp == RuntimeEnvironment.getApplication() ? samples : 0; }

  private static synchronized void count(long written) {
    if (samplesApp != RuntimeEnvironment.getApplication()) { samples = 0; samplesApp = RuntimeEnvironment.getApplication(); }
    samples += written;
  }

  // Reached from write(short[], int, int) and write(short[], int, int, int) after their checks.
  @Implementation
  protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
    count(sizeInShorts);
    if (isBlocking && sizeInShorts > 0) {
      int rate = track.getSampleRate() > 0 ? track.getSampleRate() : 44100;
      int channels = Math.max(1, track.getChannelCount());
      long micros = sizeInShorts * 1_000_000L / channels / rate;
      try { Thread.sleep(micros / 1000, (int) (micros % 1000) * 1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }
    return sizeInShorts;
  }
}
