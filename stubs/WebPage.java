// Stand-in for the app's web page: starts MainActivity under Robolectric as Android does, posts
// each bridge message of a session file to the `androidBridge` interface as Capacitor's JS does,
// plays the `{"stub":…}` lines on the stand-ins, and prints every reply the app sends back.
// Run: mvn -q test -Dtest=WebPage -Dsession=FILE
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.midi.IMidiManager;
import android.media.midi.MidiManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import cloud.renrofen.musicscanner.MainActivity;
import com.getcapacitor.MessageHandler;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebPage {
  ActivityController<MainActivity> app;
  WebView webView;
  MidiService midi;
  private BluetoothAdapter adapter;
  ShadowBluetoothLeScanner scanner;
  private PermissionsRequest answered;
  private final List<String> shown = new ArrayList<>();
  private int callbacks;

  @Test
  public void play() throws Exception {
    open();
    for (String line : Files.readAllLines(Paths.get(System.getProperty("session")))) {
      if (!line.isBlank()) line(line).forEach(System.out::println);
    }
    close().forEach(System.out::println);
  }

  /** Starts the app as Android does. */
  WebPage open() {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "130.0.0.0";
    // The WebView package and its version are fixed here, where Android reports whichever WebView
    // the device has installed.
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    // The MIDI service is a null proxy, so its calls return null, zero or false instead of
    // reaching Android's MIDI service.
    ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class,
        ReflectionHelpers.createNullProxy(IMidiManager.class));
    Application context = RuntimeEnvironment.getApplication();
    midi = Shadow.extract(context.getSystemService(MidiManager.class));
    adapter = context.getSystemService(BluetoothManager.class).getAdapter();
    // Android makes the scanner while Bluetooth is on; keyboards in range advertise to it.
    shadowOf(adapter).setEnabled(true);
    scanner = shadowOf(adapter.getBluetoothLeScanner());
    shadowOf(adapter).setEnabled(false);
    app = Robolectric.buildActivity(MainActivity.class).setup();
    webView = app.get().getBridge().getWebView();
    settle();
    return this;
  }

  /** Plays one session line and returns the replies it brought, in order. */
  List<String> line(String line) throws Exception {
    send(line);
    return replies();
  }

  /** Posts a call to the plugin as the page's JS does, and returns the replies it brought. */
  List<String> call(String method, String options) throws Exception {
    return line("{pluginId:'BluetoothMidi',methodName:'" + method + "',options:" + options + "}");
  }

  /** Plays one session line; what it starts on the main thread waits for the next idle. */
  void send(String line) throws Exception {
    JSONObject message = new JSONObject(line);
    String stub = message.optString("stub", null);
    if (stub == null) {
      // Messages without a callbackId get page-1, page-2 and so on, where Capacitor's JS assigns
      // its own ids.
      if (!message.has("callbackId")) message.put("callbackId", "page-" + ++callbacks);
      MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
      bridge.postMessage(message.toString());
      // Only background loopers run here, so main-thread work waits for the next idle; on Android
      // both threads run at once.
      idleBackground();
    } else if (stub.equals("wait")) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (message.getDouble("seconds") * 1000)));
    } else if (stub.equals("usb")) {
      midi.plug(Keyboard.wired(message.getInt("id"), message.getString("name"), message.optInt("outputs", 1)));
    } else if (stub.equals("unplug")) {
      midi.unplug(message.getInt("id"));
    } else if (stub.equals("ble")) {
      midi.plug(Keyboard.bluetooth(1000 + midi.present.size(), message.getString("address"),
          message.getString("name"), message.optBoolean("pico"), adapter, scanner));
    } else if (stub.equals("play")) {
      JSONArray data = message.getJSONArray("data");
      byte[] bytes = new byte[data.length()];
      for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) data.getInt(i);
      for (Keyboard keyboard : midi.present) {
        if (keyboard.opened > 0) keyboard.play(bytes, message.optLong("timestampNs"));
      }
    } else if (stub.equals("bluetooth")) {
      shadowOf(adapter).setEnabled(message.getBoolean("on"));
    } else if (stub.equals("permission")) {
      answerPermission(message.getBoolean("grant"));
    } else if (stub.equals("picker")) {
      answerPicker(message.optBoolean("cancel"), message.optString("file"));
    } else {
      throw new IllegalArgumentException("Unknown stub line: " + line);
    }
  }

  /** The user answers the permission request that is showing. */
  private void answerPermission(boolean grant) {
    PermissionsRequest request = shadowOf(app.get()).getLastRequestedPermission();
    if (request == null || request == answered) throw new IllegalStateException("No permission request is showing.");
    answered = request;
    String[] permissions = request.requestedPermissions;
    if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permissions);
    int[] results = new int[permissions.length];
    Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    // Every requested permission gets the same answer, whereas on Android the user can grant some
    // and deny others.
    app.get().onRequestPermissionsResult(request.requestCode, permissions, results);
  }

  /**
   * The user answers the save picker that is showing: picks a document backed by a file of this
   * machine, or cancels. The title and type the app proposed are shown before the replies.
   */
  private void answerPicker(boolean cancel, String file) throws JSONException {
    IntentForResult picker = shadowOf(app.get()).getNextStartedActivityForResult();
    if (picker == null) throw new IllegalStateException("No save picker is showing.");
    shown.add(new JSONObject().put("picker", new JSONObject()
        .put("title", picker.intent.getStringExtra(Intent.EXTRA_TITLE)).put("type", picker.intent.getType())).toString());
    if (cancel) {
      shadowOf(app.get()).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
    } else {
      // The chosen document is a content URI built here, whose output goes to a file on this
      // machine rather than to a document provider.
      Uri document = Uri.parse("content://picker/" + Uri.encode(file));
      shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStreamSupplier(document, () -> {
        try {
          Files.createDirectories(Paths.get(file).toAbsolutePath().getParent());
          return new FileOutputStream(file);
        } catch (IOException e) {
          throw new UncheckedIOException(e);
        }
      });
      shadowOf(app.get()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));
    }
  }

  /** Closes the app as when the user leaves it; returns what it sent while closing. */
  List<String> close() {
    if (!app.get().isDestroyed()) app.pause().stop().destroy();
    return replies();
  }

  /** Waits until nothing is left to run, and returns what was shown and replied since last asked. */
  List<String> replies() {
    settle();
    List<String> replies = ((RecordingWebView) Shadow.extract(webView)).replies;
    List<String> taken = new ArrayList<>(shown);
    taken.addAll(replies);
    shown.clear();
    replies.clear();
    return taken;
  }

  /** Runs what the app's background loopers hold (the plugin thread takes its calls), not the main one. */
  static void idleBackground() {
    for (Looper looper : ShadowLooper.getAllLoopers()) {
      if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
    }
  }

  /** Idles every looper until none has work. */
  static void settle() {
    boolean busy = true;
    while (busy) {
      busy = false;
      for (Looper looper : ShadowLooper.getAllLoopers()) {
        ShadowLooper shadow = shadowOf(looper);
        if (!shadow.isIdle()) {
          shadow.idle();
          busy = true;
        }
      }
    }
  }
}
