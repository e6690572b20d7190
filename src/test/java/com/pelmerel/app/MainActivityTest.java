/*
 * Drives MainActivity under Robolectric against a real local HTTP server whose every answer the
 * test scripts. Each incoming request is pushed onto requests, and its handler thread then blocks
 * on replies. So expect first queues the reply, then polls for the request while idling the main
 * looper so the app's callbacks can run and send it. Views are found by walking the decor view for
 * a text or hint prefix, and every tap, touch or row click idles the looper afterwards. setUp
 * installs the Android http handler, starts the server on a free port and writes its address into
 * the preferences before any test builds the activity.
 */
package com.pelmerel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Runs MainActivity as the start does, against a scripted HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /** A request as the scripted server saw it. */
  record Request(String method, String path, String token, JSONObject body) { }

  /**
   * One conversation c1 whose peer has only a phone, shown as its title, and uiLanguage kk, which
   * later shows up as the target language of sent text.
   */
  private static final String ONE_CHAT = "{\"conversations\":[{\"id\":\"c1\",\"peer\":{\"phone\":\"+7 2\",\"uiLanguage\":\"kk\"}}]}";
  /**
   * A translated text row and a 2500 ms voice row with a relative audioUrl; the voice test
   * registers media for url + "/audio/m2", so the app resolves that path against the base URL.
   */
  private static final String TWO_MESSAGES = "{\"messages\":[{\"id\":\"m1\",\"type\":\"text\",\"text\":\"hi\",\"translatedText\":\"[kk] hi\"},"
      + "{\"id\":\"m2\",\"type\":\"voice\",\"text\":\"\",\"translatedText\":\"\",\"durationMs\":2500,\"audioUrl\":\"/audio/m2\"}]}";
  /**
   * Filled by server threads and drained on the test thread by expect and assertNothingSent; the
   * blocking queue makes that hand-off thread-safe.
   */
  private final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();
  /** Each request waits here for the test to script its answer. */
  private final BlockingQueue<String[]> replies = new LinkedBlockingQueue<>();
  private HttpServer server;
  /**
   * Base URL with the ephemeral port; it is saved as baseUrl, and tests also use it as the text
   * that finds the server field.
   */
  private String url;
  private SharedPreferences prefs;
  private MainActivity activity;

  @Before
  public void setUp() throws IOException {
    // Must run before the app's first connection; the JDK's handler would refuse the PATCH to
    // /api/me.
    AndroidHttp.install();
    // Port 0 lets the OS pick a free port, and a backlog of 0 takes the system default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Each handler may block up to 10 s waiting for its scripted reply, so a pool keeps one
    // pending request from stalling the next.
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", exchange -> {
      try {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        // Drops the first seven characters of the header, a scheme prefix such as "Bearer ", so
        // token holds the bare value the tests compare with "tok"; an empty body, as on GET,
        // becomes null.
        requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), auth == null ? null : auth.substring(7), body.isEmpty() ? null : new JSONObject(body)));
        // With no reply within 10 s, reply is null, reply[1] throws, and the catch closes the
        // exchange unanswered, so the app sees a failed connection rather than a hang.
        String[] reply = replies.poll(10, TimeUnit.SECONDS);
        byte[] bytes = reply[1].getBytes(StandardCharsets.UTF_8);
        // The reply array is {status, body}; the status is parsed back from its string form, and
        // the length is sent up front as a fixed-length response.
        exchange.sendResponseHeaders(Integer.parseInt(reply[0]), bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
      } catch (Exception e) { exchange.close(); }
    });
    server.start();
    url = "http://127.0.0.1:" + server.getAddress().getPort();
    prefs = RuntimeEnvironment.getApplication().getSharedPreferences("pelmerel", 0);
    // commit writes synchronously, so both values are in place before start builds the activity;
    // uiLanguage en is why the tests look for English labels.
    prefs.edit().putString("baseUrl", url).putString("uiLanguage", "en").commit();
  }

  /**
   * stop(0) closes at once without waiting for handler threads that are still polling replies.
   */
  @After
  public void tearDown() { server.stop(0); }

  /** Starts the app as the launcher does, once the model loader has reported. */
  private void start() {
    // setup() takes the activity through create, start and resume; each call builds a fresh
    // activity that reads the preferences again, which the restart tests rely on.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    waitFor("Offline speech model failed: asset folder model-cn");
  }

  /** Answers the next request, which a callback on the main looper may send, and returns it. */
  private Request expect(String method, String path, int status, String json) {
    // The reply is queued before waiting, because the handler thread may already be blocked on
    // replies; replies are taken first come, first served, so with two requests outstanding they
    // are not matched to a particular one.
    replies.add(new String[]{String.valueOf(status), json});
    Request[] request = new Request[1];
    // A one-element array lets the lambda keep the polled request; waitFor idles the looper
    // between polls, so a request sent from a main-looper callback still gets out.
    waitFor(() -> (request[0] = requests.poll()) != null);
    // Method and path are compared as one string, so a failure shows both.
    assertEquals(method + " " + path, request[0].method() + " " + request[0].path());
    return request[0];
  }

  /**
   * Waits 300 ms for any request; null means the app sent nothing in that window.
   */
  private void assertNothingSent() throws InterruptedException { assertNull(requests.poll(300, TimeUnit.MILLISECONDS)); }

  /**
   * Runs every task already due on the paused main looper without moving its clock.
   */
  private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  /**
   * Alternates idling the looper and checking the condition every 5 ms, and fails with "timed out"
   * once 10 s have passed.
   */
  private static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10000;
    while (true) {
      idle();
      if (condition.getAsBoolean()) return;
      assertTrue("timed out", System.currentTimeMillis() < end);
      try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
  }

  private void waitFor(String text) { waitFor(() -> find(text) != null); }

  /**
   * Collects depth first in preorder, so find returns the earliest matching view in this order.
   */
  private List<View> views(View view, List<View> all) {
    all.add(view);
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), all);
    return all;
  }

  /** The first view whose text or hint starts with the given text. */
  private TextView find(String text) {
    // A prefix match on text or hint lets a field be found by its placeholder and a label by its
    // start, as "Chats 1" matches "Chats 1" followed by anything, "Chats 10" included.
    for (TextView t : all(TextView.class)) if (t.getText().toString().startsWith(text) || (t.getHint() != null && t.getHint().toString().startsWith(text))) return t;
    return null;
  }

  private <T extends View> List<T> all(Class<T> type) {
    List<T> found = new ArrayList<>();
    // Walks from the decor view on every call, so results reflect the screen as it is now.
    for (View view : views(activity.getWindow().getDecorView(), new ArrayList<>())) if (type.isInstance(view)) found.add(type.cast(view));
    return found;
  }

  /**
   * The text is the assertion message, so a missing view is named in the failure.
   */
  private void tap(String text) { TextView view = find(text); assertNotNull(text, view); view.performClick(); idle(); }

  /**
   * A zero-time, zero-position event with the given action is dispatched straight to the view.
   */
  private void touch(String text, int action) { find(text).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0)); idle(); }

  /**
   * Compares the adapter item's toString for the first ListView on screen, which is what these
   * tests treat as a row's displayed text.
   */
  private String row(int position) { return all(ListView.class).get(0).getAdapter().getItem(position).toString(); }

  /**
   * Fires the list's item click listener with a null view and id 0.
   */
  private void tapRow(int position) { all(ListView.class).get(0).performItemClick(null, position, 0); idle(); }

  private void grantMicrophone() { shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO); }

  /** Logged in, the home screen loads the given conversations. */
  private Request home(String conversations) {
    // A saved token makes start skip the login screen.
    prefs.edit().putString("token", "tok").commit();
    start();
    // The first request after start must be the conversation list.
    return expect("GET", "/api/conversations", 200, conversations);
  }

  /** Logged in, opens the one chat with the given messages. */
  private void openChat(String messages) {
    home(ONE_CHAT);
    waitFor("Chats 1");
    tapRow(0);
    // Tapping the only row opens c1, which must at once fetch its messages.
    expect("GET", "/api/conversations/c1/messages", 200, messages);
    waitFor("Synced messages");
  }

  @Test
  public void startShowsLoginWithoutTokenAndHomeWithIt() throws Exception {
    // Without a token the login screen shows and nothing is sent.
    start();
    assertNotNull(find("Send code"));
    assertNothingSent();

    assertEquals("tok", home("{\"conversations\":[]}").token());
    waitFor("Chats 0");
    assertNotNull(find("Logout"));
  }

  @Test
  public void appliedLanguageShowsAndStaysAfterRestart() {
    start();
    // Index 2 of the first spinner is the choice whose labels are Russian, as the next assertion
    // shows.
    all(Spinner.class).get(0).setSelection(2);
    tap("Apply language");
    assertNotNull(find("Отправить код"));
    // A second activity still shows Russian, so the applied choice was persisted.
    start();
    assertNotNull(find("Отправить код"));
  }

  @Test
  public void sendCodeUsesAndSavesTheServerField() throws Exception {
    // Without a saved baseUrl, the server field is empty and is found by its hint.
    prefs.edit().remove("baseUrl").commit();
    start();
    find("https://www.chat.example").setText(url);
    // Index 1 of the second spinner is the choice that gives countryCode +7 in the request body.
    all(Spinner.class).get(1).setSelection(1);
    find("Phone number").setText("7011234567");
    tap("Send code");
    Request request = expect("POST", "/api/auth/send-code", 200, "{\"ok\":true}");
    // Android's org.json keeps insertion order, so the exact string also checks the key order.
    assertEquals("{\"countryCode\":\"+7\",\"phone\":\"7011234567\"}", request.body().toString());
    waitFor("Code sent");
    assertEquals(url, prefs.getString("baseUrl", null));
  }

  @Test
  public void loginSavesTokenSetsLanguageAndShowsHome() throws Exception {
    start();
    find("Phone number").setText("7011234567");
    find("Code").setText("000000");
    tap("Login");
    // A 400 shows the mapped message and stores no token.
    expect("POST", "/api/auth/verify", 400, "{\"error\":\"invalid_code\"}");
    waitFor("Invalid or expired code");
    assertNull(prefs.getString("token", null));

    find("Code").setText("123456");
    tap("Login");
    // After a good code the calls must come in this order: verify, then PATCH /api/me with the new
    // token, then the conversation list.
    assertEquals("123456", expect("POST", "/api/auth/verify", 200, "{\"token\":\"t1\"}").body().getString("code"));
    Request patch = expect("PATCH", "/api/me", 200, "{}");
    assertEquals("t1", patch.token());
    assertEquals("{\"uiLanguage\":\"en\",\"chatLanguage\":\"zh\"}", patch.body().toString());
    expect("GET", "/api/conversations", 200, "{\"conversations\":[]}");
    waitFor("Chats 0");
    assertEquals("t1", prefs.getString("token", null));
  }

  @Test
  public void conversationListShowsPeersPlaceholderAndReloads() throws Exception {
    // A peer with a nickname is listed by it; one without falls back to its phone.
    home("{\"conversations\":[{\"id\":\"c1\",\"peer\":{\"nickname\":\"Ann\",\"phone\":\"+7 1\"}},{\"id\":\"c2\",\"peer\":{\"phone\":\"+7 2\"}}]}");
    waitFor("Chats 2");
    assertEquals("Ann", row(0));
    assertEquals("+7 2", row(1));

    // Moves the main looper's clock 3.5 s ahead so the timed reload of the list runs.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
    expect("GET", "/api/conversations", 200, "{\"conversations\":[]}");
    // An empty list shows a placeholder row, and tapping it opens the add-contact screen.
    waitFor(() -> "No chats. Tap here to add a contact".equals(row(0)));
    tapRow(0);
    assertNotNull(find("Add and chat"));
  }

  @Test
  public void addContactOpensItsChat() throws Exception {
    home("{\"conversations\":[]}");
    tap("Add contact");
    find("Contact phone").setText("7000");
    tap("Add and chat");
    // No country was picked here, and the body carries countryCode +86.
    Request request = expect("POST", "/api/contacts", 404, "{\"error\":\"user_not_found\"}");
    assertEquals("{\"countryCode\":\"+86\",\"phone\":\"7000\"}", request.body().toString());
    assertEquals("tok", request.token());
    waitFor("用户不存在");

    tap("Add and chat");
    // On success the returned conversation c9 opens directly and loads its messages, and the
    // contact's phone appears on screen.
    expect("POST", "/api/contacts", 200, "{\"conversation\":{\"id\":\"c9\"},\"contact\":{\"id\":\"u2\",\"phone\":\"+86 7000\"}}");
    expect("GET", "/api/conversations/c9/messages", 200, "{\"messages\":[]}");
    waitFor("Synced messages 0");
    assertNotNull(find("+86 7000"));
  }

  @Test
  public void chatShowsTextTranslationVoiceAndPlaceholder() throws Exception {
    openChat(TWO_MESSAGES);
    assertNotNull(find("+7 2"));
    // A text row shows the text, a newline, an arrow and the translation.
    assertEquals("hi\n-> [kk] hi", row(0));
    assertEquals("Voice message. Tap to play 2s", row(1));

    ListView list = all(ListView.class).get(0);
    // The first reload delivers 40 rows, and the list is scrolled to 30; a second reload
    // delivering 41 must leave the first visible row at 30, so reloading keeps the scroll
    // position.
    for (int count : new int[]{40, 41}) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
      expect("GET", "/api/conversations/c1/messages", 200, "{\"messages\":[" + String.join(",", Collections.nCopies(count, "{\"text\":\"hi\"}")) + "]}");
      waitFor(() -> list.getCount() == count);
      if (count == 40) { list.setSelection(30); idle(); }
    }
    assertEquals(30, list.getFirstVisiblePosition());

    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
    expect("GET", "/api/conversations/c1/messages", 200, "{\"messages\":[]}");
    // An empty reload replaces the rows with the placeholder.
    waitFor(() -> "No messages yet. Type and send".equals(row(0)));
  }

  @Test
  public void sendTextClearsInputOnlyAfterSuccess() throws Exception {
    openChat("{\"messages\":[]}");
    // Sending empty input shows a prompt and sends nothing.
    tap("Send");
    assertNotNull(find("Enter text before sending"));
    assertNothingSent();

    find("Release, edit text").setText("hello");
    tap("Send");
    Request request = expect("POST", "/api/conversations/c1/messages", 500, "{\"error\":\"boom\"}");
    // sourceLanguage follows the saved uiLanguage en, and targetLanguage follows the peer's kk.
    assertEquals("{\"text\":\"hello\",\"sourceLanguage\":\"en\",\"targetLanguage\":\"kk\"}", request.body().toString());
    waitFor("boom");
    // After a 500 the server's error text shows, and the input keeps its text.
    assertEquals("hello", find("Release, edit text").getText().toString());

    tap("Send");
    expect("POST", "/api/conversations/c1/messages", 200, "{\"message\":{}}");
    // A successful send is followed by a reload of the messages before "Sent" appears and the
    // input clears.
    expect("GET", "/api/conversations/c1/messages", 200, "{\"messages\":[]}");
    waitFor("Sent");
    assertEquals("", find("Release, edit text").getText().toString());
  }

  @Test
  public void holdToSpeakAsksForMicrophoneThenWaitsForModel() throws Exception {
    grantMicrophone();
    openChat("{\"messages\":[]}");
    // With the permission granted in advance, opening the chat asked for nothing.
    assertNull(shadowOf(activity).getLastRequestedPermission());
    // Revoked after the chat opened, so the next press must ask for it.
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
    touch("Hold to speak", MotionEvent.ACTION_DOWN);
    assertNotNull(find("Allow microphone permission first"));
    assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    touch("Hold to speak", MotionEvent.ACTION_UP);

    grantMicrophone();
    touch("Hold to speak", MotionEvent.ACTION_DOWN);
    // Once granted, the press gets past the permission check and reports that the speech model is
    // loading.
    assertNotNull(find("Offline speech model is loading"));
  }

  @Test
  public void holdToRecordSendsTheVoiceMessage() throws Exception {
    grantMicrophone();
    openChat("{\"messages\":[]}");
    touch("Hold to record", MotionEvent.ACTION_DOWN);
    assertNotNull(find("Recording. Release to send"));
    touch("Hold to record", MotionEvent.ACTION_UP);
    // An immediate release counts as too short, and nothing is sent.
    assertNotNull(find("Recording is too short"));
    assertNothingSent();

    // Empties the cache so the next recording file is its only entry and listFiles()[0] finds it.
    for (File old : activity.getCacheDir().listFiles()) old.delete();
    touch("Hold to record", MotionEvent.ACTION_DOWN);
    byte[] audio = new byte[1500];
    for (int i = 0; i < audio.length; i++) audio[i] = (byte) i;
    // Known bytes (0 to 255, repeating) go into the recording file, so the upload can be compared
    // byte for byte.
    Files.write(activity.getCacheDir().listFiles()[0].toPath(), audio);
    // Holding 450 ms gets past the too-short check and makes durationMs at least 400.
    Thread.sleep(450);
    touch("Hold to record", MotionEvent.ACTION_UP);
    JSONObject body = expect("POST", "/api/conversations/c1/messages", 200, "{\"message\":{}}").body();
    assertEquals("voice", body.getString("type"));
    assertArrayEquals(audio, Base64.getDecoder().decode(body.getString("audioBase64")));
    assertTrue(body.getLong("durationMs") >= 400);
    expect("GET", "/api/conversations/c1/messages", 200, "{\"messages\":[]}");
    waitFor("Sent");
  }

  @Test
  public void tapOnVoiceRowPlaysItsAudio() throws Exception {
    List<ShadowMediaPlayer> players = new ArrayList<>();
    // Collects the shadow of every MediaPlayer the app creates.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    // Media info for the absolute URL, 2500 ms long with no preparation delay, lets the shadow
    // player prepare and start.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url + "/audio/m2"), new ShadowMediaPlayer.MediaInfo(2500, 0));
    openChat(TWO_MESSAGES);
    tapRow(0);
    // Tapping a text row creates no player.
    assertTrue(players.isEmpty());
    tapRow(1);
    assertNotNull(find("Playing voice"));
    assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
  }

  @Test
  public void logoutForgetsTheToken() throws Exception {
    home("{\"conversations\":[]}");
    tap("Logout");
    assertNotNull(find("Send code"));
    // Logout clears the stored token, so a new start shows login again.
    assertNull(prefs.getString("token", null));
    start();
    assertNotNull(find("Send code"));
  }

  @Test
  public void unreachableServerShowsNetworkError() throws Exception {
    int port;
    // Binds a free port and closes it at once, so nothing listens there and a connection fails.
    try (ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
    start();
    // The server field is found by its current text, the saved base URL.
    find(url).setText("http://127.0.0.1:" + port);
    tap("Send code");
    waitFor("Network error");
  }
}
