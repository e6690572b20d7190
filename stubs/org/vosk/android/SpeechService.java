// Stand-in for Vosk's Android SpeechService, which no registry here serves: reads the microphone
// with AudioRecord and feeds it to the real org.vosk.Recognizer, delivering results on the main
// thread.
package org.vosk.android;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import org.vosk.Recognizer;

public class SpeechService {
  private final Recognizer recognizer;
  private final AudioRecord recorder;
  private final int bufferSize;
  private final Handler main = new Handler(Looper.getMainLooper());
  private Thread thread;
  private volatile boolean running;

  public SpeechService(Recognizer recognizer, float sampleRate) throws IOException {
    this.recognizer = recognizer;
    int rate = (int) sampleRate;
    bufferSize = Math.max(AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), rate / 5 * 2);
    try {
      recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
    } catch (RuntimeException e) { throw new IOException("cannot open the microphone", e); }
    if (recorder.getState() != AudioRecord.STATE_INITIALIZED) { recorder.release(); throw new IOException("cannot open the microphone"); }
  }

  /** Returns false when a reading thread already runs. */
  public boolean startListening(RecognitionListener listener) {
    // Unlike Vosk's SpeechService, which also offers a startListening overload with a timeout that
    // ends in onTimeout, this stub has no timeout and never calls onTimeout.
    if (thread != null) return false;
    running = true;
    thread = new Thread(() -> read(listener));
    thread.start();
    return true;
  }

  private void read(RecognitionListener listener) {
    byte[] buffer = new byte[bufferSize];
    try {
      recorder.startRecording();
      while (running) {
        int count = recorder.read(buffer, 0, buffer.length);
        if (count < 0) throw new IOException("microphone read failed: " + count);
        if (count == 0) continue;
        if (recognizer.acceptWaveForm(buffer, count)) { String result = recognizer.getResult(); main.post(() -> listener.onResult(result)); }
        else { String partial = recognizer.getPartialResult(); main.post(() -> listener.onPartialResult(partial)); }
      }
      recorder.stop();
      String result = recognizer.getFinalResult();
      main.post(() -> listener.onFinalResult(result));
    } catch (Exception e) {
      main.post(() -> listener.onError(e));
    }
  }

  /** Ends the reading thread, which then delivers the final result. */
  public boolean stop() {
    if (thread == null) return false;
    running = false;
    try { thread.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    thread = null;
    return true;
  }

  public void shutdown() { stop(); recorder.release(); }
}
