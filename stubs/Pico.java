// Stand-in for the PicoMIDI keyboard's diagnostic GATT service: it logs what the keyboard plays
// (one 24-byte record a message, the newest 128), keeps the 304-byte "PMDG" status snapshot of
// that log current, and pages a captured copy of the log through its events characteristic.
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.UUID;
import org.robolectric.shadows.ShadowBluetoothGatt;

class Pico {
  static final int RECORD = 24;
  static final int MAX_RECORDS = 128;
  static final int PAGE = 384;

  final BluetoothGattService service = new BluetoothGattService(
      UUID.fromString("9e5d0001-6a7b-4c8d-9e0f-123456789abc"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
  final BluetoothGattCharacteristic control = characteristic("9e5d0002", BluetoothGattCharacteristic.PROPERTY_WRITE);
  final BluetoothGattCharacteristic status = characteristic("9e5d0003", BluetoothGattCharacteristic.PROPERTY_READ);
  final BluetoothGattCharacteristic events = characteristic("9e5d0004", BluetoothGattCharacteristic.PROPERTY_READ);
  private final ArrayDeque<byte[]> log = new ArrayDeque<>();
  private long played;
  private byte[] capture = new byte[0];

  Pico() {
    status.setValue(snapshot());
  }

  private BluetoothGattCharacteristic characteristic(String prefix, int property) {
    BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
        UUID.fromString(prefix + "-6a7b-4c8d-9e0f-123456789abc"), property,
        property == BluetoothGattCharacteristic.PROPERTY_READ
            ? BluetoothGattCharacteristic.PERMISSION_READ : BluetoothGattCharacteristic.PERMISSION_WRITE);
    service.addCharacteristic(characteristic);
    return characteristic;
  }

  /** Logs one message: its time in nanoseconds, its length and up to 15 of its bytes. */
  void record(byte[] data, long timestampNs) {
    ByteBuffer record = ByteBuffer.allocate(RECORD).order(ByteOrder.LITTLE_ENDIAN);
    record.putLong(timestampNs).put((byte) data.length).put(data, 0, Math.min(data.length, RECORD - 9));
    if (log.size() == MAX_RECORDS) log.removeFirst();
    log.addLast(record.array());
    played++;
    status.setValue(snapshot());
  }

  private byte[] snapshot() {
    int bytes = log.size() * RECORD;
    ByteBuffer value = ByteBuffer.allocate(304).order(ByteOrder.LITTLE_ENDIAN);
    value.put("PMDG".getBytes(StandardCharsets.US_ASCII)).putShort((short) 1).putShort((short) 304);
    value.putLong(played);
    value.putShort(28, (short) log.size()).putShort(30, (short) RECORD).putShort(32, (short) PAGE)
        .putShort(34, (short) ((bytes + PAGE - 1) / PAGE));
    return value.array();
  }

  /** Serves the diagnostic service on a new GATT connection and answers writes to control. */
  void serve(ShadowBluetoothGatt server) {
    server.addDiscoverableService(service);
    BluetoothGattCallback client = server.getGattCallback();
    server.setGattCallback(new BluetoothGattCallback() {
      @Override
      public void onConnectionStateChange(BluetoothGatt gatt, int status, int state) {
        client.onConnectionStateChange(gatt, status, state);
      }

      @Override
      public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        client.onServicesDiscovered(gatt, status);
      }

      @Override
      public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic written, int status) {
        if (written == control) command(written.getValue());
        client.onCharacteristicWrite(gatt, written, status);
      }

      @Override
      public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic read, int status) {
        client.onCharacteristicRead(gatt, read, status);
      }

      @Override
      public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic read, byte[] value, int status) {
        client.onCharacteristicRead(gatt, read, value, status);
      }
    });
  }

  /** Command 1 captures the log for paging; command 2 with a little-endian index selects a page. */
  private void command(byte[] value) {
    if (value[0] == 1) {
      ByteArrayOutputStream all = new ByteArrayOutputStream();
      log.forEach(all::writeBytes);
      capture = all.toByteArray();
    } else if (value[0] == 2) {
      int start = ((value[1] & 0xff) | (value[2] & 0xff) << 8) * PAGE;
      events.setValue(Arrays.copyOfRange(capture, start, Math.min(start + PAGE, capture.length)));
    }
  }
}
