/*
 * Implements a phone-code chat client as a single activity that builds every screen in code
 * (login, conversation list, add contact, chat) and exchanges JSON with an HTTP server. Screens
 * switch by replacing the root layout, and the shared status, list and input fields are reassigned
 * to the newest screen's widgets. A self-reposting poller reloads messages while a conversation is
 * open, and otherwise reloads the conversation list. Requests run in submission order on one
 * background thread and hand parsed JSON back to the main thread through a Callback, where
 * failures become status text. Voice comes in two forms: offline Vosk recognition that types into
 * the input box, and recorded clips sent as base64 voice messages.
 */
package com.pelmerel.app;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;
import org.vosk.android.RecognitionListener;
import org.vosk.android.SpeechService;
import org.vosk.android.StorageService;

public class MainActivity extends Activity {
  private static final String DEFAULT_BASE_URL = "https://www.chat.example";
  private SharedPreferences prefs;
  /**
   * Prefix for every request path and for voice playback URLs; it is read when each request runs,
   * so a changed server applies to the next call.
   */
  private String baseUrl;
  /**
   * Bearer token from login; null means logged out, and request then sends no Authorization
   * header.
   */
  private String token;
  /**
   * One of "zh", "en", "ru" or "kk", as produced by languageCode or defaultLanguage; it picks the
   * UI strings and is sent as the message sourceLanguage.
   */
  private String uiLanguage;
  /**
   * A single worker thread, so requests finish in the order they were queued, e.g. the language
   * patch after login runs after verify.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * Main-looper handler: request callbacks and the poller run here, so they may touch views.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  private LinearLayout root;
  private TextView status;
  private EditText input;
  private ListView list;
  /**
   * The open chat; non-null switches the poller to message loading, and showHome clears it.
   */
  private JSONObject activeConversation;
  /**
   * List rows are built from this array in order, so a tapped position indexes straight into it;
   * one placeholder row is added when it is empty.
   */
  private JSONArray conversations = new JSONArray();
  /**
   * Same position mapping as conversations, used by playMessageAudio.
   */
  private JSONArray currentMessages = new JSONArray();
  private MediaRecorder mediaRecorder;
  private File recordingFile;
  /**
   * Wall-clock start of the current recording in ms, used to compute the clip duration.
   */
  private long recordingStartedAt;
  private Model voskModel;
  private SpeechService speechService;
  /**
   * Guards against starting a second recognition; cleared on release, error, timeout or a final
   * non-empty result.
   */
  private boolean voiceListening = false;
  /**
   * Reposts itself every 3500 ms until removed, so every screen switch removes it before posting
   * again to keep a single chain running. Each tick loads quietly (showCount false).
   */
  private final Runnable poller = new Runnable() {
    public void run() {
      if (activeConversation != null) {
        loadMessages(false);
      } else if (token != null && list != null) {
        loadConversations(false);
      }
      main.postDelayed(this, 3500L);
    }
  };

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Private preferences hold baseUrl, token and uiLanguage across launches.
    prefs = getSharedPreferences("pelmerel", MODE_PRIVATE);
    baseUrl = prefs.getString("baseUrl", DEFAULT_BASE_URL);
    token = prefs.getString("token", null);
    // With no saved choice, the language comes from the device locale.
    uiLanguage = prefs.getString("uiLanguage", defaultLanguage());
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      // The grant is not awaited here; startVoiceInput and startAudioMessage check the permission
      // again on every press.
      requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 10);
    }
    // Unpacking starts now and finishes asynchronously; until it does, voskModel stays null and
    // voice input reports that the model is loading.
    loadOfflineModel();
    // A saved token skips the login screen.
    if (token == null) showLogin(); else showHome();
  }

  protected void onDestroy() {
    // Stop the poller first so no new requests are queued, release the recognizer and model, then
    // interrupt any running request.
    main.removeCallbacks(poller);
    resetSpeechService();
    if (voskModel != null) voskModel.close();
    io.shutdownNow();
    super.onDestroy();
  }

  /**
   * Every screen starts from a fresh root set as the content view, discarding the previous
   * widgets; each caller then reassigns status and, where used, list and input.
   */
  private void base() {
    root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(16), dp(16), dp(16), dp(12));
    root.setBackgroundColor(Color.rgb(247, 250, 249));
    setContentView(root);
  }

  private void showLogin() {
    base();
    TextView title = text("PelmeRel", 30, true);
    Spinner uiLanguageBox = languageSpinner();
    Button applyLanguage = button(t("apply_language"));
    TextView subtitle = text(t("login_title"), 16, false);
    EditText serverBox = edit(t("server")); serverBox.setText(baseUrl);
    Spinner country = countrySpinner();
    EditText phone = edit(t("phone")); phone.setInputType(InputType.TYPE_CLASS_PHONE);
    EditText code = edit(t("code")); code.setInputType(InputType.TYPE_CLASS_NUMBER);
    Button sendCode = button(t("send_code"));
    Button login = button(t("login"));
    status = text("", 14, false);
    root.addView(title); root.addView(uiLanguageBox); root.addView(applyLanguage); root.addView(subtitle); root.addView(serverBox); root.addView(country); root.addView(phone); root.addView(code); root.addView(sendCode); root.addView(login); root.addView(status);
    // Rebuilding the login screen makes every t() label pick up the new language; typed phone and
    // code are not kept.
    applyLanguage.setOnClickListener(v -> { uiLanguage = languageCode(uiLanguageBox); prefs.edit().putString("uiLanguage", uiLanguage).apply(); showLogin(); });
    sendCode.setOnClickListener(v -> {
      // The server address is taken and saved only when a code is requested; login then uses
      // whatever baseUrl already holds.
      baseUrl = serverBox.getText().toString().trim(); prefs.edit().putString("baseUrl", baseUrl).apply();
      // No token exists yet, so this request goes out without authorization.
      post("/api/auth/send-code", jsonPhone(country, phone), null, json -> status(t("code_sent")));
    });
    login.setOnClickListener(v -> {
      try {
        JSONObject body = jsonPhone(country, phone); body.put("code", code.getText().toString().trim());
        // The token is stored before the language patch is queued, so the patch is authorized; the
        // patch runs on the same executor after verify.
        post("/api/auth/verify", body, null, json -> { token = json.getString("token"); prefs.edit().putString("token", token).apply(); patchMeLanguage(); showHome(); });
      } catch (Exception e) { status(e.getMessage()); }
    });
  }

  private void showHome() {
    // Clearing activeConversation puts the poller back in list mode.
    activeConversation = null; main.removeCallbacks(poller); base();
    LinearLayout top = row(); Button refresh = button(t("refresh")); Button addContact = button(t("add_contact")); Button logout = button(t("logout"));
    // Width 0 with weight 1 for each of the three buttons splits the row into equal thirds.
    top.addView(refresh, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    top.addView(addContact, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    top.addView(logout, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    list = new ListView(this); status = text(t("conversations"), 14, false);
    // Height 0 with weight 1 lets the list fill the space left under the buttons and status.
    root.addView(top); root.addView(status); root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    refresh.setOnClickListener(v -> loadConversations(true));
    addContact.setOnClickListener(v -> showAddContact());
    // Only the token is dropped; the server is not called.
    logout.setOnClickListener(v -> { prefs.edit().remove("token").apply(); token = null; showLogin(); });
    list.setOnItemClickListener((parent, viewItem, position, id) -> {
      try {
        // When there are no conversations, the placeholder row sits at position 0 while
        // conversations.length() is 0, so tapping it opens the add-contact screen.
        if (position >= conversations.length()) { showAddContact(); return; }
        activeConversation = conversations.getJSONObject(position); showChat();
      } catch (Exception e) { status(e.getMessage()); }
    });
    // Load once with the count shown, then start a fresh poller whose first tick comes 3.5 s
    // later.
    loadConversations(true); main.removeCallbacks(poller); main.postDelayed(poller, 3500L);
  }

  private void showAddContact() {
    base(); Spinner country = countrySpinner(); EditText phone = edit(t("contact_phone")); Button save = button(t("add_start")); Button back = button(t("back")); status = text("", 14, false);
    root.addView(text(t("add_contact"), 24, true)); root.addView(country); root.addView(phone); root.addView(save); root.addView(back); root.addView(status);
    // The contact object is stored as "peer" so peerName and peerLanguage read it the same way as
    // for conversations from the list.
    save.setOnClickListener(v -> post("/api/contacts", jsonPhone(country, phone), token, json -> { activeConversation = json.getJSONObject("conversation"); activeConversation.put("peer", json.getJSONObject("contact")); showChat(); }));
    back.setOnClickListener(v -> showHome());
  }

  private void showChat() {
    base();
    TextView title = text(peerName(activeConversation), 22, true);
    Button back = button(t("back_conversations")); list = new ListView(this); input = edit(t("input_hint"));
    Button voice = button(t("voice_button")); Button voiceRecord = button(t("voice_send_button")); Button send = button(t("send"));
    status = text(t("translation_status"), 13, false);
    root.addView(title); root.addView(back); root.addView(status); root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1)); root.addView(input); root.addView(voice); root.addView(voiceRecord); root.addView(send);
    back.setOnClickListener(v -> showHome());
    // Press and hold: DOWN starts recognition and UP or CANCEL stops it. Returning true for DOWN
    // keeps the rest of the gesture on this button, so the release is delivered here.
    voice.setOnTouchListener((v, event) -> {
      if (event.getAction() == MotionEvent.ACTION_DOWN) { startVoiceInput(); return true; }
      if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) { stopVoiceInput(); return true; }
      return true;
    });
    // Same hold gesture, but it records an audio clip and sends it on release.
    voiceRecord.setOnTouchListener((v, event) -> {
      if (event.getAction() == MotionEvent.ACTION_DOWN) { startAudioMessage(); return true; }
      if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) { stopAndSendAudioMessage(); return true; }
      return true;
    });
    // The position indexes currentMessages; the empty-list placeholder is past the array end and
    // is ignored by playMessageAudio.
    list.setOnItemClickListener((parent, item, position, id) -> playMessageAudio(position));
    send.setOnClickListener(v -> sendMessage());
    // Same load-then-poll start as the home screen, now in message mode because activeConversation
    // is set.
    loadMessages(true); main.removeCallbacks(poller); main.postDelayed(poller, 3500L);
  }

  private void startVoiceInput() {
    // A repeated DOWN while already listening is ignored.
    if (voiceListening) return;
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) { requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 10); status(t("mic_permission")); return; }
    if (voskModel == null) { status(t("model_loading")); return; }
    try {
      // Any earlier service is stopped and shut down before a new one is made, so only one
      // recognizer holds the microphone.
      resetSpeechService();
      // Recognizer and service both run at 16000 Hz.
      Recognizer recognizer = new Recognizer(voskModel, 16000.0f);
      speechService = new SpeechService(recognizer, 16000.0f);
      // The boolean from startListening becomes voiceListening; false shows the busy message
      // below.
      voiceListening = speechService.startListening(new RecognitionListener() {
        public void onPartialResult(String hypothesis) { applyVoskResult(hypothesis, false); }
        public void onResult(String hypothesis) { applyVoskResult(hypothesis, true); }
        public void onFinalResult(String hypothesis) { applyVoskResult(hypothesis, true); }
        // On error the service is discarded, so the next press builds a new one.
        public void onError(Exception exception) { voiceListening = false; resetSpeechService(); status(t("voice_error") + exception.getMessage()); }
        // A timeout is handled like releasing the button.
        public void onTimeout() { stopVoiceInput(); }
      });
      status(t(voiceListening ? "listening" : "voice_busy"));
    } catch (Exception e) { voiceListening = false; resetSpeechService(); status(t("voice_error") + e.getMessage()); }
  }

  /**
   * Stops only while listening, then focuses the input so the recognized text can be edited before
   * sending.
   */
  private void stopVoiceInput() { if (speechService != null && voiceListening) speechService.stop(); voiceListening = false; if (input != null) input.requestFocus(); status(t("edit_then_send")); }
  /**
   * Stop and shutdown each have their own try, so a failing stop still lets shutdown run; the
   * field is nulled so the next press builds anew.
   */
  private void resetSpeechService() { if (speechService != null) { try { speechService.stop(); } catch (Exception ignored) {} try { speechService.shutdown(); } catch (Exception ignored) {} speechService = null; } }
  /**
   * Unpacks the bundled "model-cn" asset folder into storage named "model" and then loads it; the
   * result callback is what sets voskModel.
   */
  private void loadOfflineModel() { StorageService.unpack(this, "model-cn", "model", model -> { voskModel = model; status(t("model_ready")); }, error -> status(t("model_error") + error.getMessage())); }
  /**
   * Final results carry "text" and partial ones "partial"; either replaces the input text and
   * moves the cursor to the end. A non-empty final result stops recognition, so one press gives
   * one utterance, while an empty final result keeps listening. Unparsable JSON is ignored.
   */
  private void applyVoskResult(String json, boolean done) { try { JSONObject result = new JSONObject(json); String text = result.optString("text", ""); if (text.isEmpty()) text = result.optString("partial", ""); if (!text.isEmpty() && input != null) { input.setText(text); input.setSelection(input.getText().length()); } if (done && !text.isEmpty()) { if (speechService != null) speechService.stop(); voiceListening = false; if (input != null) input.requestFocus(); status(t("edit_then_send")); } } catch (Exception ignored) {} }

  private void sendMessage() {
    // Source is the user's own UI language and target is the peer's; on success the input is
    // cleared and messages reload without the count.
    try { String text = input.getText().toString().trim(); if (text.isEmpty()) { status(t("text_required")); return; } status(t("sending")); JSONObject body = new JSONObject(); body.put("text", text); body.put("sourceLanguage", uiLanguage); body.put("targetLanguage", peerLanguage()); post("/api/conversations/" + activeConversation.getString("id") + "/messages", body, token, json -> { input.setText(""); loadMessages(false); status(t("sent")); });
    } catch (Exception e) { status(e.getMessage()); }
  }

  private void startAudioMessage() {
    // The permission is checked on every press, as in startVoiceInput.
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) { requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 10); status(t("mic_permission")); return; }
    // The temp .m4a file lives in the cache dir; MediaRecorder needs the source, format, encoder,
    // prepare, start order used here. Any failure releases the recorder.
    try { recordingFile = File.createTempFile("pelmerel-voice-", ".m4a", getCacheDir()); mediaRecorder = new MediaRecorder(); mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC); mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4); mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC); mediaRecorder.setAudioEncodingBitRate(64000); mediaRecorder.setAudioSamplingRate(16000); mediaRecorder.setOutputFile(recordingFile.getAbsolutePath()); mediaRecorder.prepare(); mediaRecorder.start(); recordingStartedAt = System.currentTimeMillis(); status(t("recording_voice")); } catch (Exception e) { cleanupRecorder(); status(t("record_error") + e.getMessage()); }
  }

  private void stopAndSendAudioMessage() {
    // Duration is measured before stopping; Math.max keeps it non-negative if the clock moves
    // backwards.
    long duration = Math.max(0, System.currentTimeMillis() - recordingStartedAt);
    // stop can throw when almost nothing was recorded; the recorder is released in every case.
    try { if (mediaRecorder != null) mediaRecorder.stop(); } catch (Exception ignored) { } finally { cleanupRecorder(); }
    // Clips under 1000 bytes or shorter than 400 ms are dropped, e.g. a 300 ms tap is deleted and
    // reported as too short.
    if (recordingFile == null || !recordingFile.exists() || recordingFile.length() < 1000 || duration < 400) { if (recordingFile != null) recordingFile.delete(); status(t("record_too_short")); return; }
    // The whole file is read into memory and sent as base64 without line breaks, with empty text,
    // type "voice" and the measured durationMs.
    try { byte[] bytes = readFile(recordingFile); JSONObject body = new JSONObject(); body.put("type", "voice"); body.put("text", ""); body.put("audioMime", "audio/mp4"); body.put("durationMs", duration); body.put("audioBase64", Base64.encodeToString(bytes, Base64.NO_WRAP)); body.put("sourceLanguage", uiLanguage); body.put("targetLanguage", peerLanguage()); status(t("sending")); post("/api/conversations/" + activeConversation.getString("id") + "/messages", body, token, json -> { loadMessages(false); status(t("sent")); });
    } catch (Exception e) { status(t("record_error") + e.getMessage()); } finally { recordingFile.delete(); }
  }

  /**
   * Releases and forgets the recorder; a release failure is ignored, so the field is always
   * nulled.
   */
  private void cleanupRecorder() { if (mediaRecorder != null) { try { mediaRecorder.release(); } catch (Exception ignored) {} mediaRecorder = null; } }
  /**
   * read may return fewer bytes than asked, so it loops until the file length is filled; on early
   * end of stream the remaining bytes stay zero.
   */
  private byte[] readFile(File file) throws Exception { int length = (int) file.length(); byte[] bytes = new byte[length]; try (FileInputStream stream = new FileInputStream(file)) { int offset = 0; while (offset < length) { int read = stream.read(bytes, offset, length - offset); if (read < 0) break; offset += read; } } return bytes; }
  /**
   * audioUrl is a path joined to baseUrl. Preparation is asynchronous, the prepared listener
   * starts playback and the completion listener releases the player; messages without audio are
   * ignored.
   */
  private void playMessageAudio(int position) { try { if (position >= currentMessages.length()) return; JSONObject message = currentMessages.getJSONObject(position); String url = message.optString("audioUrl", ""); if (url.isEmpty()) return; MediaPlayer player = new MediaPlayer(); player.setDataSource(baseUrl + url); player.setOnCompletionListener(MediaPlayer::release); player.prepareAsync(); player.setOnPreparedListener(MediaPlayer::start); status(t("playing_voice")); } catch (Exception e) { status(t("play_error") + e.getMessage()); } }

  /**
   * Default form shows the count in the status line.
   */
  private void loadConversations() { loadConversations(true); }
  /**
   * Rows are peer names in server order; an empty result shows one placeholder row, and the count
   * is written only when showCount is true.
   */
  private void loadConversations(boolean showCount) { get("/api/conversations", token, json -> { conversations = json.getJSONArray("conversations"); List<String> titles = new ArrayList<>(); for (int i = 0; i < conversations.length(); i++) titles.add(peerName(conversations.getJSONObject(i))); if (titles.isEmpty()) titles.add(t("empty_conversations")); setRows(titles); if (showCount) status(t("conversations") + " " + conversations.length()); }); }
  /**
   * A list that already shows rows is refilled in place, so a reload keeps its scroll position.
   */
  @SuppressWarnings("unchecked")
  private void setRows(List<String> titles) { ArrayAdapter<String> rows = (ArrayAdapter<String>) list.getAdapter(); if (rows == null) list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles)); else { rows.clear(); rows.addAll(titles); } }
  /**
   * A voice row shows whole seconds with a minimum of 1, e.g. 2500 ms gives "2s" and 300 ms gives
   * 0, raised to "1s". A text row shows the original and, if present, the translation on a second
   * line after an arrow.
   */
  private void loadMessages(boolean showCount) { try { get("/api/conversations/" + activeConversation.getString("id") + "/messages", token, json -> { currentMessages = json.getJSONArray("messages"); List<String> titles = new ArrayList<>(); for (int i = 0; i < currentMessages.length(); i++) { JSONObject m = currentMessages.getJSONObject(i); if ("voice".equals(m.optString("type"))) { int seconds = Math.max(1, m.optInt("durationMs", 0) / 1000); titles.add(t("voice_message") + " " + seconds + "s"); } else { String translated = m.optString("translatedText", ""); titles.add(m.optString("text") + (translated.isEmpty() ? "" : "\n-> " + translated)); } } if (currentMessages.length() == 0) titles.add(t("empty_messages")); setRows(titles); if (showCount) status(t("synced_messages") + " " + currentMessages.length()); }); } catch (Exception e) { status(e.getMessage()); } }

  /**
   * The country code is the spinner text before its first space, e.g. "+7 ..." gives "+7", so both
   * "+7" entries send the same code. Checked JSON errors are rethrown unchecked.
   */
  private JSONObject jsonPhone(Spinner country, EditText phone) { try { JSONObject body = new JSONObject(); body.put("countryCode", country.getSelectedItem().toString().split(" ")[0]); body.put("phone", phone.getText().toString().trim()); return body; } catch (Exception e) { throw new RuntimeException(e); } }
  /**
   * The first space-separated token of each entry is the dialing code read by jsonPhone.
   */
  private Spinner countrySpinner() { Spinner c = new Spinner(this); String[] codes = {"+86 中国", "+7 哈萨克斯坦", "+7 俄罗斯", "+1 USA"}; c.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, codes)); return c; }
  /**
   * Entry order must match languageCode: 0 zh, 1 en, 2 ru, 3 kk; any other value selects 0.
   */
  private Spinner languageSpinner() { Spinner spinner = new Spinner(this); spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"中文", "English", "Русский", "Қазақша"})); if ("en".equals(uiLanguage)) spinner.setSelection(1); else if ("ru".equals(uiLanguage)) spinner.setSelection(2); else if ("kk".equals(uiLanguage)) spinner.setSelection(3); else spinner.setSelection(0); return spinner; }
  private String languageCode(Spinner spinner) { int position = spinner.getSelectedItemPosition(); if (position == 1) return "en"; if (position == 2) return "ru"; if (position == 3) return "kk"; return "zh"; }
  /**
   * Matches on the locale tag prefix, e.g. "ru-RU" gives "ru"; any language not listed falls back
   * to "zh".
   */
  private String defaultLanguage() { String lang = Locale.getDefault().toLanguageTag().toLowerCase(Locale.ROOT); if (lang.startsWith("kk")) return "kk"; if (lang.startsWith("ru")) return "ru"; if (lang.startsWith("en")) return "en"; return "zh"; }
  /**
   * The chat language is "kk" for a Chinese UI and "zh" otherwise; the result is ignored and
   * failures are silent.
   */
  private void patchMeLanguage() { if (token == null) return; try { JSONObject body = new JSONObject(); body.put("uiLanguage", uiLanguage); body.put("chatLanguage", "zh".equals(uiLanguage) ? "kk" : "zh"); patch("/api/me", body, token, json -> {}); } catch (Exception ignored) {} }
  /**
   * The peer's own uiLanguage is the translation target; without it, the same zh/kk rule as
   * patchMeLanguage applies.
   */
  private String peerLanguage() { JSONObject peer = activeConversation == null ? null : activeConversation.optJSONObject("peer"); if (peer == null) return "zh".equals(uiLanguage) ? "kk" : "zh"; return peer.optString("uiLanguage", "zh".equals(uiLanguage) ? "kk" : "zh"); }
  /**
   * Shows the nickname, else the phone, else the generic contact label.
   */
  private String peerName(JSONObject conversation) { JSONObject peer = conversation.optJSONObject("peer"); if (peer == null) return t("contact"); return peer.optString("nickname", peer.optString("phone", t("contact"))); }

  /**
   * Runs on the main thread and may throw; request turns any exception into status text.
   */
  interface Callback { void call(JSONObject json) throws Exception; }
  private void get(String path, String token, Callback callback) { request("GET", path, null, token, callback); }
  private void post(String path, JSONObject body, String token, Callback callback) { request("POST", path, body, token, callback); }
  private void patch(String path, JSONObject body, String token, Callback callback) { request("PATCH", path, body, token, callback); }
  /**
   * Runs on the io thread; a JSON body is written only when one is given, so GET sends none.
   */
  private void request(String method, String path, JSONObject body, String token, Callback callback) {
    io.execute(() -> { try {
      HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + path).openConnection();
      // Connect timeout is 15 s and read timeout 20 s; the JSON content type header is set even on
      // GET.
      conn.setConnectTimeout(15000); conn.setReadTimeout(20000); conn.setRequestMethod(method); conn.setRequestProperty("Content-Type", "application/json; charset=utf-8"); if (token != null) conn.setRequestProperty("Authorization", "Bearer " + token);
      if (body != null) { conn.setDoOutput(true); try (OutputStream os = conn.getOutputStream()) { os.write(body.toString().getBytes(StandardCharsets.UTF_8)); } }
      StringBuilder sb = new StringBuilder();
      // Status 400 and above reads the error stream instead. Lines are joined without separators,
      // which is harmless for JSON, and the connection is closed in all cases.
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream(), StandardCharsets.UTF_8))) { String line; while ((line = reader.readLine()) != null) sb.append(line); } finally { conn.disconnect(); }
      // The body must be a JSON object; anything else throws and ends up in the catch below as a
      // status message.
      JSONObject response = new JSONObject(sb.toString());
      // The server's "error" code becomes a localized message, e.g. "unauthorized" maps to the
      // session-expired text.
      if (conn.getResponseCode() >= 400) throw new RuntimeException(friendlyError(response.optString("error", "request failed")));
      // Success is handed to the main thread, where the callback may update views.
      main.post(() -> { try { callback.call(response); } catch (Exception e) { status(e.getMessage()); } });
    } catch (Exception e) { main.post(() -> status(friendlyError(e.getMessage()))); } });
  }

  /**
   * Checks substrings in this order and the first match wins, e.g. a message containing "timeout"
   * becomes the network error text; unmatched messages are shown as they are.
   */
  private String friendlyError(String error) { if (error == null) return t("request_failed"); if (error.contains("invalid_code")) return t("invalid_code"); if (error.contains("unauthorized")) return t("unauthorized"); if (error.contains("cannot_add_self")) return t("cannot_add_self"); if (error.contains("text_required")) return t("text_required"); if (error.contains("user_not_found")) return t("user_not_found"); if (error.contains("Failed to connect") || error.contains("timeout")) return t("network_error"); return error; }
  /**
   * A null language is treated as Chinese.
   */
  private String t(String key) { String lang = uiLanguage == null ? "zh" : uiLanguage; if ("en".equals(lang)) return tEn(key); if ("ru".equals(lang)) return tRu(key); if ("kk".equals(lang)) return tKk(key); return tZh(key); }
  /**
   * The last table in the fallback chain; an unknown key is returned unchanged.
   */
  private String tZh(String key) { switch (key) { case "login_title": return "手机号验证码登录"; case "server": return "服务器地址"; case "apply_language": return "应用语言"; case "phone": return "手机号"; case "code": return "验证码"; case "send_code": return "发送验证码"; case "login": return "登录"; case "code_sent": return "验证码已发送"; case "contact": return "联系人"; case "back_conversations": return "返回会话"; case "translation_status": return "在线翻译：中文 / English / Русский / Қазақша"; case "voice_button": return "按住讲话 / 松开文字"; case "input_hint": return "松开后编辑文字，再点击发送"; case "send": return "发送"; case "refresh": return "刷新"; case "add_contact": return "添加联系人"; case "logout": return "退出"; case "conversations": return "会话"; case "contact_phone": return "联系人手机号"; case "add_start": return "添加并开始聊天"; case "back": return "返回"; case "recording_voice": return "正在录音，松开发送"; case "mic_permission": return "请允许麦克风权限后再按住讲话"; case "record_error": return "录音失败："; case "voice_send_button": return "按住录音发送"; case "record_too_short": return "录音太短"; case "voice_message": return "语音消息，点击播放"; case "playing_voice": return "正在播放语音"; case "play_error": return "播放失败："; case "text_required": return "请输入文字后再发送"; case "sending": return "发送中..."; case "sent": return "已发送"; case "request_failed": return "请求失败"; case "invalid_code": return "验证码不正确或已过期"; case "unauthorized": return "登录已过期，请重新登录"; case "cannot_add_self": return "不能添加自己"; case "user_not_found": return "用户不存在"; case "network_error": return "网络连接失败，请检查服务器或网络"; case "empty_conversations": return "暂无会话，点击这里添加联系人"; case "empty_messages": return "还没有消息，输入文字后点击发送"; case "synced_messages": return "已同步消息"; case "voice_detected": return "已检测到声音"; case "voice_no_match": return "没有识别到语音，请再说一次"; case "edit_then_send": return "已切换文字输入，可以编辑后发送"; case "voice_error": return "语音识别失败："; case "speech_unavailable": return "当前手机没有可用语音识别服务"; case "speech_fallback": return "已打开系统语音输入"; case "voice_permission_error": return "没有麦克风权限"; case "voice_audio_error": return "麦克风录音失败，请重试"; case "voice_network_error": return "语音识别网络异常，离线语音包仍需继续集成"; case "listening": return "正在听，请讲话"; case "voice_busy": return "语音识别忙，请松开后再按住"; case "recognizing": return "识别中..."; case "model_loading": return "离线语音模型正在加载，稍等几秒再按住讲话"; case "model_ready": return "离线语音已就绪"; case "model_error": return "离线语音模型加载失败："; default: return key; } }
  /**
   * Missing keys fall back to Chinese, e.g. "request_failed" and "unauthorized".
   */
  private String tEn(String key) { switch (key) { case "login_title": return "Phone code login"; case "server": return "Server URL"; case "apply_language": return "Apply language"; case "phone": return "Phone number"; case "code": return "Code"; case "send_code": return "Send code"; case "login": return "Login"; case "code_sent": return "Code sent"; case "contact": return "Contact"; case "back_conversations": return "Back to chats"; case "translation_status": return "Online translation: Chinese / English / Russian / Kazakh"; case "voice_button": return "Hold to speak / release to text"; case "input_hint": return "Release, edit text, then send"; case "send": return "Send"; case "refresh": return "Refresh"; case "add_contact": return "Add contact"; case "logout": return "Logout"; case "conversations": return "Chats"; case "contact_phone": return "Contact phone"; case "add_start": return "Add and chat"; case "back": return "Back"; case "recording_voice": return "Recording. Release to send"; case "mic_permission": return "Allow microphone permission first"; case "record_error": return "Recording failed: "; case "voice_send_button": return "Hold to record and send"; case "record_too_short": return "Recording is too short"; case "voice_message": return "Voice message. Tap to play"; case "playing_voice": return "Playing voice"; case "play_error": return "Playback failed: "; case "text_required": return "Enter text before sending"; case "sending": return "Sending..."; case "sent": return "Sent"; case "invalid_code": return "Invalid or expired code"; case "cannot_add_self": return "You cannot add yourself"; case "network_error": return "Network error"; case "empty_conversations": return "No chats. Tap here to add a contact"; case "empty_messages": return "No messages yet. Type and send"; case "synced_messages": return "Synced messages"; case "voice_detected": return "Voice detected"; case "edit_then_send": return "Text mode. Edit and send"; case "speech_unavailable": return "No speech recognition service on this phone"; case "speech_fallback": return "Opened system speech input"; case "listening": return "Listening. Please speak"; case "recognizing": return "Recognizing..."; case "model_loading": return "Offline speech model is loading. Try again in a few seconds"; case "model_ready": return "Offline speech is ready"; case "model_error": return "Offline speech model failed: "; default: return tZh(key); } }
  /**
   * Missing keys go to English and then to Chinese.
   */
  private String tRu(String key) { switch (key) { case "login_title": return "Вход по SMS-коду"; case "server": return "Адрес сервера"; case "apply_language": return "Применить язык"; case "phone": return "Телефон"; case "code": return "Код"; case "send_code": return "Отправить код"; case "login": return "Войти"; case "code_sent": return "Код отправлен"; case "contact": return "Контакт"; case "back_conversations": return "Назад к чатам"; case "voice_button": return "Удерживать для речи / отпустить для текста"; case "input_hint": return "Отпустите, отредактируйте текст и отправьте"; case "send": return "Отправить"; case "refresh": return "Обновить"; case "add_contact": return "Добавить контакт"; case "logout": return "Выйти"; case "conversations": return "Чаты"; case "contact_phone": return "Телефон контакта"; case "add_start": return "Добавить и начать чат"; case "back": return "Назад"; case "voice_send_button": return "Удерживать для записи"; case "empty_conversations": return "Чатов нет. Нажмите, чтобы добавить контакт"; case "empty_messages": return "Сообщений нет. Введите текст"; case "listening": return "Слушаю, говорите"; case "recognizing": return "Распознавание..."; default: return tEn(key); } }
  /**
   * Missing keys go through Russian, English and Chinese, e.g. "sending" resolves to the English
   * "Sending...".
   */
  private String tKk(String key) { switch (key) { case "login_title": return "SMS кодпен кіру"; case "server": return "Сервер мекенжайы"; case "apply_language": return "Тілді қолдану"; case "phone": return "Телефон"; case "code": return "Код"; case "send_code": return "Код жіберу"; case "login": return "Кіру"; case "code_sent": return "Код жіберілді"; case "contact": return "Контакт"; case "back_conversations": return "Чаттарға қайту"; case "voice_button": return "Сөйлеу үшін басып тұрыңыз"; case "input_hint": return "Жіберер алдында мәтінді өңдеңіз"; case "send": return "Жіберу"; case "refresh": return "Жаңарту"; case "add_contact": return "Контакт қосу"; case "logout": return "Шығу"; case "conversations": return "Чаттар"; case "contact_phone": return "Контакт телефоны"; case "add_start": return "Қосу және чат бастау"; case "back": return "Артқа"; case "voice_send_button": return "Жазып жіберу үшін басыңыз"; case "empty_conversations": return "Чат жоқ. Контакт қосу үшін басыңыз"; case "empty_messages": return "Хабар жоқ. Мәтін енгізіңіз"; case "listening": return "Тыңдап тұрмын, сөйлеңіз"; case "recognizing": return "Тану..."; default: return tRu(key); } }

  /**
   * Multi-line input with padding converted from dp.
   */
  private EditText edit(String hint) { EditText e = new EditText(this); e.setHint(hint); e.setSingleLine(false); e.setPadding(dp(12), dp(10), dp(12), dp(10)); return e; }
  private Button button(String text) { Button b = new Button(this); b.setText(text); return b; }
  /**
   * Size is in sp, as setTextSize takes by default; bold is optional.
   */
  private TextView text(String value, int size, boolean bold) { TextView t = new TextView(this); t.setText(value); t.setTextSize(size); t.setTextColor(Color.rgb(20, 38, 36)); t.setGravity(Gravity.CENTER_VERTICAL); t.setPadding(0, dp(6), 0, dp(6)); if (bold) t.setTypeface(Typeface.DEFAULT_BOLD); return t; }
  private LinearLayout row() { LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); return row; }
  /**
   * Writes to whichever status view the current screen created; a null field is skipped.
   */
  private void status(String value) { if (status != null) status.setText(value); }
  /**
   * Converts dp to pixels and rounds to nearest, e.g. 5 dp at density 1.5 gives 7.5 + 0.5 = 8 px.
   */
  private int dp(int dp) { return (int) (dp * getResources().getDisplayMetrics().density + 0.5f); }
}
