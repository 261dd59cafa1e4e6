// Stand-in for a MIDI keyboard: a wired (USB) one with an id, a name and its output ports, or a
// Bluetooth one with an address and a name, which advertises the BLE-MIDI service and offers it
// on its GATT server (a Pico also keeps a diagnostic log of what it plays). What it plays goes to
// every receiver connected to its open output ports.
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiReceiver;
import android.os.Bundle;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

class Keyboard {
  static final UUID BLE_MIDI_SERVICE = UUID.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700");

  final MidiDeviceInfo info;
  final String address;
  final Pico pico;
  /** The receivers connected to its open output ports. */
  final List<MidiReceiver> receivers = new CopyOnWriteArrayList<>();
  int opened;

  private Keyboard(int type, int id, int outputs, String name, String address, Pico pico) {
    Bundle properties = new Bundle();
    properties.putString(MidiDeviceInfo.PROPERTY_NAME, name);
    String[] portNames = new String[outputs];
    info = new MidiDeviceInfo(type, id, 0, outputs, new String[0], portNames, properties, false,
        MidiDeviceInfo.PROTOCOL_UNKNOWN);
    this.address = address;
    this.pico = pico;
  }

  static Keyboard wired(int id, String name, int outputs) {
    return new Keyboard(MidiDeviceInfo.TYPE_USB, id, outputs, name, null, null);
  }

  /** A powered Bluetooth keyboard comes in range: it advertises to the scanner and serves GATT. */
  static Keyboard bluetooth(int id, String address, String name, boolean pico, BluetoothAdapter adapter,
      ShadowBluetoothLeScanner scanner) {
    Keyboard keyboard = new Keyboard(MidiDeviceInfo.TYPE_BLUETOOTH, id, 1, name, address, pico ? new Pico() : null);
    BluetoothDevice device = adapter.getRemoteDevice(address);
    shadowOf(device).setName(name);
    shadowOf(device).setGattConnectionInterceptor(gatt -> {
      ShadowBluetoothGatt server = shadowOf(gatt);
      server.addDiscoverableService(new BluetoothGattService(BLE_MIDI_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY));
      if (keyboard.pico != null) keyboard.pico.serve(server);
      server.notifyConnection(address);
    });
    ScanResult advert = new ScanResult(device, ScanRecord.parseFromBytes(advertisement(name)), -50, 0);
    scanner.addScanResult(advert);
    // A scan already running hears it too.
    for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
      if (scan.scanFilters().stream().anyMatch(filter -> filter.matches(advert))) {
        scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert);
      }
    }
    return keyboard;
  }

  /** Flags, the BLE-MIDI service UUID and the complete local name, as advertising data. */
  private static byte[] advertisement(String name) {
    byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
    ByteBuffer data = ByteBuffer.allocate(3 + 18 + 2 + nameBytes.length).order(ByteOrder.LITTLE_ENDIAN);
    data.put(new byte[] {2, 0x01, 0x06, 17, 0x07});
    data.putLong(BLE_MIDI_SERVICE.getLeastSignificantBits()).putLong(BLE_MIDI_SERVICE.getMostSignificantBits());
    data.put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes);
    return data.array();
  }

  void play(byte[] data, long timestampNs) throws IOException {
    for (MidiReceiver receiver : receivers) receiver.send(data, 0, data.length, timestampNs);
    if (pico != null) pico.record(data, timestampNs);
  }
}
