// Stand-in for Android's MIDI service (MidiManager) and the MidiDevice and MidiOutputPort handles
// it gives out. It answers from the keyboards present at that moment: wired ones plugged in, and
// Bluetooth ones in range, which it opens by address (and lists while open). Callbacks and opens
// are posted on the handler given, as Android does.
import android.bluetooth.BluetoothDevice;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(MidiManager.class)
public class MidiService {
  final List<Keyboard> present = new ArrayList<>();
  private final Map<MidiManager.DeviceCallback, Handler> callbacks = new LinkedHashMap<>();
  /** Bluetooth opens waiting for a keyboard with their address to come in range. */
  private final List<Waiting> waiting = new ArrayList<>();

  private record Waiting(String address, MidiManager.OnDeviceOpenedListener listener, Handler handler) {}

  @Implementation
  protected void registerDeviceCallback(MidiManager.DeviceCallback callback, Handler handler) {
    // In this stub a null handler delivers callbacks on the main looper. Android's MidiManager
    // leaves the thread unspecified when no handler is given.
    callbacks.put(callback, handler == null ? new Handler(Looper.getMainLooper()) : handler);
  }

  @Implementation
  protected void unregisterDeviceCallback(MidiManager.DeviceCallback callback) {
    callbacks.remove(callback);
  }

  @Implementation
  protected MidiDeviceInfo[] getDevices() {
    return present.stream().filter(k -> k.address == null || k.opened > 0).map(k -> k.info).toArray(MidiDeviceInfo[]::new);
  }

  @Implementation
  protected void openDevice(MidiDeviceInfo info, MidiManager.OnDeviceOpenedListener listener, Handler handler) {
    Keyboard keyboard = present.stream().filter(k -> k.address == null && k.info.getId() == info.getId()).findFirst().orElse(null);
    post(handler, () -> listener.onDeviceOpened(keyboard == null ? null : open(keyboard)));
  }

  @Implementation
  protected void openBluetoothDevice(BluetoothDevice device, MidiManager.OnDeviceOpenedListener listener, Handler handler) {
    waiting.add(new Waiting(device.getAddress(), listener, handler));
    connectWaiting();
  }

  void plug(Keyboard keyboard) {
    present.add(keyboard);
    if (keyboard.address == null) announce(keyboard, true);
    else connectWaiting();
  }

  void unplug(int id) {
    for (Keyboard keyboard : present) {
      if (keyboard.address == null && keyboard.info.getId() == id) {
        present.remove(keyboard);
        announce(keyboard, false);
        return;
      }
    }
  }

  private void connectWaiting() {
    for (Waiting open : new ArrayList<>(waiting)) {
      for (Keyboard keyboard : present) {
        if (open.address.equals(keyboard.address)) {
          waiting.remove(open);
          post(open.handler, () -> open.listener.onDeviceOpened(open(keyboard)));
          break;
        }
      }
    }
  }

  private MidiDevice open(Keyboard keyboard) {
    if (keyboard.opened++ == 0 && keyboard.address != null) announce(keyboard, true);
    MidiDevice device = Shadow.newInstanceOf(MidiDevice.class);
    Device handle = Shadow.extract(device);
    handle.keyboard = keyboard;
    handle.service = this;
    return device;
  }

  private void release(Keyboard keyboard) {
    if (--keyboard.opened == 0 && keyboard.address != null) announce(keyboard, false);
  }

  private void announce(Keyboard keyboard, boolean added) {
    callbacks.forEach((callback, handler) -> handler.post(() -> {
      if (added) callback.onDeviceAdded(keyboard.info);
      else callback.onDeviceRemoved(keyboard.info);
    }));
  }

  /**
   * Opens with no handler also run on the main looper here. For that case Android leaves the
   * thread unspecified as well.
   */
  private static void post(Handler handler, Runnable task) {
    (handler == null ? new Handler(Looper.getMainLooper()) : handler).post(task);
  }

  /** An open keyboard: its output ports carry what it plays; close lets go of it. */
  @Implements(MidiDevice.class)
  public static class Device {
    Keyboard keyboard;
    MidiService service;
    private boolean closed;

    @Implementation
    protected MidiDeviceInfo getInfo() {
      return keyboard.info;
    }

    @Implementation
    protected MidiOutputPort openOutputPort(int number) {
      if (closed || number >= keyboard.info.getOutputPortCount()) return null;
      MidiOutputPort port = Shadow.newInstanceOf(MidiOutputPort.class);
      ((Port) Shadow.extract(port)).keyboard = keyboard;
      return port;
    }

    @Implementation
    protected void close() {
      if (closed) return;
      closed = true;
      service.release(keyboard);
    }
  }

  /** One output port of an open keyboard. */
  @Implements(MidiOutputPort.class)
  public static class Port {
    Keyboard keyboard;
    private final List<MidiReceiver> receivers = new CopyOnWriteArrayList<>();

    @Implementation
    protected void onConnect(MidiReceiver receiver) {
      receivers.add(receiver);
      keyboard.receivers.add(receiver);
    }

    @Implementation
    protected void onDisconnect(MidiReceiver receiver) {
      receivers.remove(receiver);
      keyboard.receivers.remove(receiver);
    }

    @Implementation
    protected void close() {
      receivers.forEach(this::onDisconnect);
    }
  }
}
