/*
 * Routes every http URL connection in this JVM to Android's okhttp handler, so tests connect as on
 * a device; later calls do nothing.
 */
package com.pelmerel.app;

import java.net.URL;

/**
 * The host's part of a device: http URLs go to Android's own implementation, which android-all
 * holds, as they do on a phone. The JDK's refuses PATCH. The factory can be set once per JVM.
 */
final class AndroidHttp {
  private static boolean installed;

  static synchronized void install() {
    if (installed) return;
    // Returning null for any other protocol keeps the JDK's default handlers for https and the
    // rest.
    URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) ? new com.android.okhttp.HttpHandler() : null);
    installed = true;
  }
}
