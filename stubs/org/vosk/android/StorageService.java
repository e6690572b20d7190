// Stand-in for Vosk's Android StorageService, which no registry here serves: copies a model folder
// out of the app's assets into its storage and opens it with the real org.vosk.Model.
package org.vosk.android;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.vosk.Model;

public class StorageService {
  public interface Callback<R> { void onComplete(R result); }

  /** Unpacks in the background and delivers the model, or the error, on the main thread. */
  public static void unpack(Context context, String sourcePath, String targetPath, Callback<Model> completeCallback, Callback<IOException> errorCallback) {
    Handler main = new Handler(Looper.getMainLooper());
    AssetManager assets = context.getAssets();
    // Unlike Vosk's StorageService, which unpacks under the external files folder and skips
    // copying when the stored uuid file matches, this stub uses the internal files folder and
    // copies every time.
    File target = new File(context.getFilesDir(), targetPath);
    new Thread(() -> {
      try {
        String[] names = assets.list(sourcePath);
        if (names == null || names.length == 0) throw new IOException("asset folder " + sourcePath + " is missing or empty");
        copy(assets, sourcePath, target);
        Model model = new Model(target.getAbsolutePath());
        main.post(() -> completeCallback.onComplete(model));
      } catch (IOException e) {
        main.post(() -> errorCallback.onComplete(e));
      }
    }).start();
  }

  /** A path that lists no entries is a file; a folder is copied entry by entry. */
  private static void copy(AssetManager assets, String path, File target) throws IOException {
    String[] names = assets.list(path);
    if (names != null && names.length > 0) {
      if (!target.isDirectory() && !target.mkdirs()) throw new IOException("cannot create " + target);
      for (String name : names) copy(assets, path + "/" + name, new File(target, name));
      return;
    }
    try (InputStream in = assets.open(path); OutputStream out = new FileOutputStream(target)) { in.transferTo(out); }
  }
}
