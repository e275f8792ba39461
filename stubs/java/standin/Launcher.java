/*
 * STAND-IN for starting the app on a device: the README's start command runs this under
 * Robolectric. It starts the stand-in server, launches MainActivity, plays the page's part to
 * hand it a title or channel ("vod <did> <episode> <seconds>" or "live <channel> <seconds>" in
 * the system property "launch"), runs the clock, then prints each window's texts and saves a
 * PNG of it under target/screens/.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import androidx.media3.ui.PlayerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import net.calmelia.torbox.MainActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
  @Test public void launch() throws Exception {
    String[] args = System.getProperty("launch", "vod 101 0 30").trim().split("\\s+");
    System.setProperty("standin.print", "true");
    System.setProperty("standin.pace", "10");
    Host.device();
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
    Host.signIn();
    MainActivity main = Host.launch();
    boolean live = args[0].equals("live");
    JSONObject payload = live ? Host.request("/api/play/live", new JSONObject().put("id", args[1]))
        : Host.request("/api/play/vod", new JSONObject().put("did", Integer.parseInt(args[1])).put("episode", Integer.parseInt(args[2])));
    Host.call(main, "play", payload.toString());
    Host.run(0.05);
    ActivityController<? extends Activity> player = Host.startRequested(main);
    Host.run(Double.parseDouble(args[args.length - 1]));
    // A press on the remote, as a person would make to see the controls; with nothing focused it
    // goes to the player view.
    PlayerView view = Host.find(player.get().getWindow().getDecorView(), PlayerView.class);
    for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
      KeyEvent press = new KeyEvent(action, KeyEvent.KEYCODE_DPAD_UP);
      if (player.get().getCurrentFocus() != null) player.get().dispatchKeyEvent(press);
      else view.dispatchKeyEvent(press);
    }
    Host.run(1);
    File screens = new File("target/screens");
    screens.mkdirs();
    int window = 0;
    for (View root : Host.windows()) {
      System.out.println("== window " + window + " ==");
      for (String text : Host.texts(root)) System.out.println("  " + text);
      if (root.getWidth() <= 0 || root.getHeight() <= 0) continue;
      Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(bitmap));
      File file = new File(screens, String.join("-", args) + "-" + window++ + ".png");
      try (FileOutputStream output = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, output); }
      System.out.println("  screenshot: " + file);
    }
    player.get().finish();
    player.pause().stop().destroy();
    Host.run(1);
    Host.returnResult(main, player.get());
    System.out.println("page heard: " + Host.lastEvent(main));
  }
}
