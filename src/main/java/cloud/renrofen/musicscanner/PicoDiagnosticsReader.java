/*
 * Downloads a diagnostic snapshot and event log from the device over a separate BLE GATT
 * connection, and reports the outcome through Completion. start opens the connection and arms a
 * timeout. The GATT callbacks post each event to the handler, which moves a string phase through
 * connect, discover, capture, status, select, page and verify. After a status read validates the
 * snapshot header, each page is fetched by writing its number to the control characteristic and
 * reading the events characteristic, and then the status is read again and must match byte for
 * byte. Every path ends in finish, which acts at most once, cancels the timeout and closes the
 * connection.
 */
package cloud.renrofen.musicscanner;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;

/** Reads the Pico's diagnostic log over its own GATT connection. */
final class PicoDiagnosticsReader {
    /**
     * Success passes the snapshot, the joined event bytes and a null error; failure passes null
     * arrays and a message.
     */
    interface Completion {
        void finish(byte[] snapshot, byte[] events, String error);
    }

    private static final UUID SERVICE = UUID.fromString("9e5d0001-6a7b-4c8d-9e0f-123456789abc");
    private static final UUID CONTROL = UUID.fromString("9e5d0002-6a7b-4c8d-9e0f-123456789abc");
    private static final UUID STATUS = UUID.fromString("9e5d0003-6a7b-4c8d-9e0f-123456789abc");
    private static final UUID EVENTS = UUID.fromString("9e5d0004-6a7b-4c8d-9e0f-123456789abc");

    /**
     * Every GATT callback is reposted here, so callback-driven changes to phase, the page counters
     * and the characteristics run on this handler's thread.
     */
    private final Handler handler;
    private final Completion completion;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic control;
    private BluetoothGattCharacteristic statusChar;
    private BluetoothGattCharacteristic eventsChar;
    private final ByteArrayOutputStream events = new ByteArrayOutputStream();
    private byte[] snapshot;
    /**
     * Names the step waiting for a callback; each callback acts only when phase matches what it
     * expects, so late or stray replies are dropped.
     */
    private String phase = "connect";
    /**
     * Total expected log length: the snapshot's event count times 24 bytes.
     */
    private int eventBytes;
    private int pageCount;
    /**
     * Index of the next page to select, which also equals the number of pages already appended to
     * events.
     */
    private int page;
    private int pageSize;
    /**
     * Set by finish; once true, current() rejects every callback and later finish calls do
     * nothing.
     */
    private boolean done;

    /**
     * Armed for 45 seconds by start and removed in finish; if it fires first, the read ends with
     * this error.
     */
    private final Runnable timeout = () -> fail("Pico log read timed out. Keep the Pico powered, then try again. Your MIDI connection has not been deliberately disconnected.");
    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            handler.post(() -> {
                if (!current(g)) return;
                // A non-success status or a disconnect ends the read in any phase.
                if (status != BluetoothGatt.GATT_SUCCESS || state == BluetoothProfile.STATE_DISCONNECTED) {
                    fail("The Pico diagnostic link closed (Bluetooth status " + status + "). Keep its power on and retry.");
                } else if (state == BluetoothProfile.STATE_CONNECTED && phase.equals("connect")) {
                    // Reached only from connect, so a repeated connected event cannot restart
                    // discovery in the middle of a download.
                    phase = "discover";
                    try {
                        if (!g.discoverServices()) fail("Could not discover Pico services.");
                    } catch (RuntimeException e) {
                        // A RuntimeException here, such as a SecurityException when Bluetooth
                        // permission is missing, becomes a failure instead of a crash.
                        fail("Could not discover Pico services. Check Bluetooth permission.");
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> {
                if (!current(g) || !phase.equals("discover")) return;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail("Pico service discovery failed (" + status + ").");
                    return;
                }
                BluetoothGattService service = g.getService(SERVICE);
                if (service == null) {
                    fail("This keyboard does not expose Pico diagnostics. Check that firmware 1.1.0 or newer is installed; Android may need to rediscover services after flashing.");
                    return;
                }
                control = service.getCharacteristic(CONTROL);
                statusChar = service.getCharacteristic(STATUS);
                eventsChar = service.getCharacteristic(EVENTS);
                if (control == null || statusChar == null || eventsChar == null) {
                    fail("The Pico diagnostic service is incomplete.");
                    return;
                }
                // Command byte 1 requests a capture; when the write succeeds, the status
                // characteristic is read.
                write(new byte[]{1}, "capture");
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g,
                BluetoothGattCharacteristic characteristic, int status) {
            handler.post(() -> {
                // Writes to other characteristics are ignored; the next read depends on whether
                // this write was the capture or a page selection.
                if (!current(g) || !characteristic.getUuid().equals(CONTROL)) return;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail("Pico rejected a diagnostic request (" + status + ").");
                } else if (phase.equals("capture")) {
                    read(statusChar, "status");
                } else if (phase.equals("select")) {
                    read(eventsChar, "page");
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g,
                BluetoothGattCharacteristic characteristic, int status) {
            // Older Android releases call this overload and leave the value on the characteristic;
            // newer ones call the overload below, which passes the value directly.
            byte[] value = characteristic.getValue();
            handleRead(g, characteristic.getUuid(), value == null ? null : value.clone(), status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g,
                BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            handleRead(g, characteristic.getUuid(), value == null ? null : value.clone(), status);
        }

        // The value arrives already cloned, so the posted task keeps the bytes exactly as
        // received.
        private void handleRead(BluetoothGatt g, UUID uuid, byte[] value, int status) {
            handler.post(() -> {
                // In the page phase only events reads count; in every other phase only status
                // reads are accepted.
                if (!current(g) || !uuid.equals(phase.equals("page") ? EVENTS : STATUS)) return;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail("Pico log read failed (" + status + ").");
                    return;
                }
                received(value);
            });
        }
    };

    PicoDiagnosticsReader(Handler handler, Completion completion) {
        this.handler = handler;
        this.completion = completion;
    }

    void start(Context context, BluetoothDevice device) {
        handler.postDelayed(timeout, 45_000);
        try {
            // autoConnect is false, so this is a direct connection attempt over LE rather than a
            // background wait.
            gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
            if (gatt == null) fail("Android could not open the Pico diagnostic service.");
        } catch (RuntimeException e) {
            fail("Android could not access Pico Bluetooth diagnostics. Check Nearby devices permission.");
        }
    }

    /**
     * Ends the read with an error unless it has already finished.
     */
    void cancel() {
        fail("Pico log read cancelled because the MIDI connection changed.");
    }

    private void fail(String error) {
        finish(null, null, error);
    }

    /**
     * Guarded by done so the completion runs once even when failures race, such as a failed write
     * followed by the timeout.
     */
    private void finish(byte[] snap, byte[] log, String error) {
        if (done) return;
        done = true;
        handler.removeCallbacks(timeout);
        if (gatt != null) {
            try { gatt.close(); } catch (RuntimeException ignored) {}
            // Clearing gatt makes current() reject any callback still queued from the closed
            // connection.
            gatt = null;
        }
        completion.finish(snap, log, error);
    }

    /**
     * Filters out callbacks from a closed or earlier connection and any that arrive after finish.
     */
    private boolean current(BluetoothGatt g) {
        return !done && g == gatt;
    }

    /**
     * Reads an unsigned little-endian 16-bit value: bytes 0x30, 0x01 at o give 0x0130 = 304.
     */
    private static int u16(byte[] b, int o) {
        return (b[o] & 0xff) | ((b[o + 1] & 0xff) << 8);
    }

    private void write(byte[] value, String nextPhase) {
        // phase is set before the request is issued so the callback already sees the new step.
        phase = nextPhase;
        try {
            control.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            control.setValue(value);
            if (!gatt.writeCharacteristic(control)) {
                fail("Android could not start a Pico log request. Try again after practice.");
            }
        } catch (RuntimeException e) {
            fail("Pico log request failed. Check the Bluetooth connection.");
        }
    }

    private void read(BluetoothGattCharacteristic characteristic, String nextPhase) {
        phase = nextPhase;
        try {
            if (!gatt.readCharacteristic(characteristic)) {
                fail("Android could not start reading the Pico log.");
            }
        } catch (RuntimeException e) {
            fail("Pico log read failed. Keep the Pico powered and retry.");
        }
    }

    private void selectPage() {
        // Command 2 followed by the page number, low byte first: page 300 becomes {2, 0x2C, 0x01}.
        write(new byte[]{2, (byte) page, (byte) (page >> 8)}, "select");
    }

    private void received(byte[] value) {
        if (value == null) {
            fail("Pico returned an empty diagnostic value.");
            return;
        }
        // Offsets 28, 30, 32 and 34 hold the event count, event size, page size and page count.
        if (phase.equals("status")) {
            // 304-byte "PMDG" snapshot, version 1, 24-byte events (at most 128), 384-byte pages
            if (value.length != 304 || (value[0] & 0xff) != 'P' || (value[1] & 0xff) != 'M'
                    || (value[2] & 0xff) != 'D' || (value[3] & 0xff) != 'G'
                    || u16(value, 4) != 1 || u16(value, 6) != 304
                    || u16(value, 30) != 24 || u16(value, 28) > 128
                    || u16(value, 32) != 384) {
                fail("Unsupported or incomplete Pico diagnostic format. Use firmware 1.1.0 or newer and retry.");
                return;
            }
            // Copied for comparison with the verify read.
            snapshot = value.clone();
            pageCount = u16(value, 34);
            pageSize = u16(value, 32);
            eventBytes = u16(value, 28) * 24;
            // The page count must be the ceiling of eventBytes over pageSize: 20 events give 480
            // bytes and (480 + 383) / 384 = 2 pages.
            if (pageCount != (eventBytes + pageSize - 1) / pageSize) {
                fail("Pico returned inconsistent log page counts.");
                return;
            }
            // With no events there is nothing to page through, so the read goes straight to
            // verification.
            if (pageCount == 0) read(statusChar, "verify");
            else selectPage();
        } else if (phase.equals("page")) {
            // Every page is full except possibly the last: for 480 bytes, page 0 expects 384 and
            // page 1 expects 480 - 384 = 96.
            int expected = Math.min(pageSize, eventBytes - page * pageSize);
            if (value.length != expected) {
                fail("Pico log page was truncated. No incomplete log was saved; please retry.");
                return;
            }
            // Pages are appended in order, so events ends up holding one contiguous log.
            events.write(value, 0, value.length);
            page++;
            if (page < pageCount) selectPage();
            else read(statusChar, "verify");
        } else if (phase.equals("verify")) {
            // The status is read again so a log that changed mid-download is rejected
            if (!Arrays.equals(value, snapshot)) {
                fail("Pico snapshot changed during download. Please read the log again.");
                return;
            }
            // Reached only when the header, every page and the repeated status read have all
            // passed their checks.
            finish(snapshot, events.toByteArray(), null);
        }
    }
}
