package com.pelmerel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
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

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /** A request as the scripted server saw it. */
  static final class Request {
    final String method, path, token; final JSONObject body;
    Request(String method, String path, String token, JSONObject body) { this.method = method; this.path = path; this.token = token; this.body = body; }
  }

  private HttpServer server;
  private String url;
  private final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();
  /** Each request waits here for the test to script its answer. */
  private final BlockingQueue<String[]> replies = new LinkedBlockingQueue<>();
  private SharedPreferences prefs;
  private MainActivity activity;

  @Before
  public void setUp() throws IOException {
    AndroidHttp.install();
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      try {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), auth == null ? null : auth.substring("Bearer ".length()), body.isEmpty() ? null : new JSONObject(body)));
        String[] reply = replies.poll(10, TimeUnit.SECONDS);
        byte[] bytes = (reply == null ? "{}" : reply[1]).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(reply == null ? 500 : Integer.parseInt(reply[0]), bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
      } catch (Exception e) { exchange.close(); }
    });
    server.start();
    url = "http://127.0.0.1:" + server.getAddress().getPort();
    prefs = RuntimeEnvironment.getApplication().getSharedPreferences("pelmerel", 0);
    prefs.edit().putString("baseUrl", url).putString("uiLanguage", "en").commit();
  }

  @After
  public void tearDown() { server.stop(0); }

  // --- helpers: start, reply, find, tap ---

  /** Starts the app as the launcher does, once the model loader has reported. */
  private void start() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    waitFor(() -> find("Offline speech model failed") != null);
  }

  private Request reply(int status, String json) throws InterruptedException {
    replies.add(new String[]{String.valueOf(status), json});
    Request request = requests.poll(10, TimeUnit.SECONDS);
    assertNotNull("no request", request);
    return request;
  }

  private Request expect(String method, String path, int status, String json) throws InterruptedException {
    Request request = reply(status, json);
    assertEquals(method + " " + path, request.method + " " + request.path);
    return request;
  }

  private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  private static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10000;
    while (true) {
      idle();
      if (condition.getAsBoolean()) return;
      assertTrue("timed out", System.currentTimeMillis() < end);
      try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
  }

  private void waitForText(String text) { waitFor(() -> find(text) != null); }

  /** The first view whose text or hint starts with the given text. */
  private <T extends View> T find(String text) { return find(activity.getWindow().getDecorView(), text); }

  @SuppressWarnings("unchecked")
  private static <T extends View> T find(View view, String text) {
    if (view instanceof TextView) {
      TextView t = (TextView) view;
      if (t.getText().toString().startsWith(text) || (t.getHint() != null && t.getHint().toString().startsWith(text))) return (T) view;
    }
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { T found = find(((ViewGroup) view).getChildAt(i), text); if (found != null) return found; }
    return null;
  }

  private void tap(String text) { View view = find(text); assertNotNull(text, view); view.performClick(); idle(); }

  private void type(String hint, String value) { TextView view = find(hint); view.setText(value); }

  private ListView list() { return find(activity.getWindow().getDecorView(), ListView.class); }

  private static ListView find(View view, Class<ListView> type) {
    if (type.isInstance(view)) return type.cast(view);
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { ListView found = find(((ViewGroup) view).getChildAt(i), type); if (found != null) return found; }
    return null;
  }

  private String row(int position) { return list().getAdapter().getItem(position).toString(); }

  private void loggedIn() { prefs.edit().putString("token", "tok").commit(); }

  // --- one test a job ---

  @Test
  public void startShowsLoginWithoutTokenAndHomeWithIt() throws Exception {
    start();
    assertNotNull(find("Send code"));
    assertNotNull(find("Login"));
    assertTrue(requests.isEmpty());

    loggedIn();
    start();
    Request request = expect("GET", "/api/conversations", 200, "{\"conversations\":[]}");
    assertEquals("tok", request.token);
    waitForText("Chats 0");
    assertNotNull(find("Logout"));
  }
}
