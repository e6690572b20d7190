// Stand-in for Vosk's Android RecognitionListener, which no registry here serves: the callbacks
// that SpeechService delivers on the main thread.
package org.vosk.android;

public interface RecognitionListener {
  void onPartialResult(String hypothesis);
  void onResult(String hypothesis);
  void onFinalResult(String hypothesis);
  void onError(Exception exception);
  void onTimeout();
}
