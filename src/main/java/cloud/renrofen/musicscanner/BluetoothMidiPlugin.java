/*
 * Bridges MIDI keyboards to a Capacitor web layer on Android. It lists wired and system MIDI
 * devices through MidiManager, finds Bluetooth LE MIDI keyboards with a filtered scan, opens one
 * device at a time and forwards its incoming bytes as midiMessage events. Most reads and changes
 * of the device maps, connection state and pending connect are posted to the main looper, where
 * open results, timeouts and device callbacks are also delivered, so a counter of connection
 * attempts can mark late results as stale. A connect runs beginConnect, then the platform open,
 * then finishOpen, which opens the output ports and emits connectionChanged. Two file exports
 * share one fileSavePending flag and pass their data to a document-picker callback through the
 * saved plugin call.
 */
package cloud.renrofen.musicscanner;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Base64;
import android.view.WindowManager;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Declares two permission aliases: startScan and connect request nearby, which holds the scan and
 * connect permissions, on Android 12 (API S) and newer, while startScan requests location on older
 * releases.
 */
@CapacitorPlugin(
    name = "BluetoothMidi",
    permissions = {
        @Permission(
            alias = "nearby",
            strings = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
        ),
        @Permission(
            alias = "location",
            strings = Manifest.permission.ACCESS_FINE_LOCATION
        )
    }
)
public class BluetoothMidiPlugin extends Plugin {
    // The only scan filter, so scan results are limited to devices that advertise this service
    // UUID.
    private static final UUID BLE_MIDI_SERVICE = UUID.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700");
    // A scan lasts 12 seconds unless it is stopped earlier; scanTimeout is posted with this delay.
    private static final long SCAN_MILLIS = 12_000;
    // A connect that gets no open result within 20 seconds is rejected by the timeout that
    // beginConnect posts.
    private static final long CONNECT_MILLIS = 20_000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Devices seen in scan results or looked up by address, keyed as ble: followed by the
    // Bluetooth address; connect reads this map before it falls back to an address lookup.
    private final Map<String, BluetoothDevice> bluetoothDevices = new LinkedHashMap<>();
    // Non-Bluetooth MIDI devices with at least one output port, keyed as midi: followed by the
    // platform device id; collectSystemDevices rebuilds the map and the device callback adds and
    // removes entries.
    private final Map<String, MidiDeviceInfo> systemDevices = new LinkedHashMap<>();
    // Output ports of openDevice that are wired to receiver; closeConnectedDevice disconnects,
    // closes and empties them.
    private final List<MidiOutputPort> outputPorts = new ArrayList<>();
    // Held as a single Runnable so removeCallbacks in stopScanning cancels the same instance that
    // beginScan posted.
    private final Runnable scanTimeout = this::stopScanning;
    private MidiManager midiManager;
    private MidiDevice openDevice;
    // pendingConnectCall and pendingConnectId are set only from beginConnect until the attempt
    // ends by result, timeout, failure or cancel; connect rejects new calls while they are set.
    private PluginCall pendingConnectCall;
    private String pendingConnectId;
    // The timeout runnable of the pending attempt, kept so clearPendingConnect can remove it.
    private Runnable connectTimeout;
    // Raised by beginConnect and again on timeout, failConnect and cancelPendingConnect, so a
    // callback whose captured attempt no longer matches is stale. Example: attempt 3 times out,
    // the counter becomes 4, and a late open result for attempt 3 is closed in finishOpen.
    private long connectionAttempt;
    // connectedId, connectedName and connectedTransport are set together only after finishOpen has
    // opened at least one output port, and closeConnectedDevice clears them together.
    private String connectedId;
    private String connectedName;
    private String connectedTransport;
    private BluetoothLeScanner scanner;
    // Shared by both save flows so only one document picker is open at a time; it is set before
    // the picker starts and cleared in each result callback or when the picker fails to start.
    private boolean fileSavePending;
    // Non-null while a diagnostics read runs; the read's completion clears it, and
    // closeConnectedDevice cancels a running reader.
    private PicoDiagnosticsReader picoReader;

    private final MidiManager.DeviceCallback deviceCallback = new MidiManager.DeviceCallback() {
        @Override
        public void onDeviceAdded(MidiDeviceInfo deviceInfo) {
            // Bluetooth-type devices are skipped because Bluetooth keyboards are listed from the
            // BLE scan under ble: ids instead.
            if (deviceInfo.getOutputPortCount() < 1 || deviceInfo.getType() == MidiDeviceInfo.TYPE_BLUETOOTH) {
                return;
            }
            String id = "midi:" + deviceInfo.getId();
            systemDevices.put(id, deviceInfo);
            // The device that is already open stays in the map but emits no deviceFound event.
            if (isOpenDevice(deviceInfo)) return;
            emitDevice(id, midiName(deviceInfo), transportName(deviceInfo), id.equals(connectedId));
        }

        @Override
        public void onDeviceRemoved(MidiDeviceInfo deviceInfo) {
            // Removal is not filtered by type, so when the platform drops an opened Bluetooth
            // device the connection is also closed.
            systemDevices.remove("midi:" + deviceInfo.getId());
            if (isOpenDevice(deviceInfo)) closeConnectedDevice();
        }
    };

    private final MidiReceiver receiver = new MidiReceiver() {
        @Override
        public void onSend(byte[] data, int offset, int count, long timestamp) {
            JSArray bytes = new JSArray();
            // Reads count bytes from offset as unsigned values 0 to 255, because Java bytes are
            // signed and a byte such as 0x90 would otherwise read as -112.
            for (int i = offset; i < offset + count; i++) {
                int value = data[i] & 0xff;
                // Skip system real-time bytes 0xF8-0xFD.
                if (value >= 0xf8 && value <= 0xfd) continue;
                bytes.put(value);
            }
            // A buffer made only of skipped real-time bytes sends no event.
            if (bytes.length() == 0) return;
            JSObject event = new JSObject();
            event.put("data", bytes);
            // Platform MIDI timestamps are in nanoseconds, so dividing by one million gives
            // milliseconds: 5000000 becomes 5.0. A timestamp of zero or less is left out.
            if (timestamp > 0) event.put("timestampMs", timestamp / 1_000_000.0);
            notifyListeners("midiMessage", event);
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            String id = "ble:" + device.getAddress();
            // A repeated result for the same address overwrites the entry, and every result emits
            // deviceFound, so listeners can receive the same id many times.
            bluetoothDevices.put(id, device);
            String scanName = null;
            // The advertised name is only a fallback; safeBluetoothName prefers the device's own
            // name when connect permission is held.
            if (result.getScanRecord() != null) scanName = result.getScanRecord().getDeviceName();
            emitDevice(id, safeBluetoothName(device, scanName), "Bluetooth", id.equals(connectedId));
        }

        @Override
        public void onScanFailed(int errorCode) {
            // stopScanning emits a plain scanning-false event, and the next line sends a second
            // one that carries the error code.
            stopScanning();
            emitScanState(false, "Bluetooth scan failed (code " + errorCode + ").");
        }
    };

    @Override
    public void load() {
        // MidiManager can be null on devices without MIDI support; the entry points that use it
        // check for null.
        midiManager = (MidiManager) getContext().getSystemService(Context.MIDI_SERVICE);
        if (midiManager != null) {
            // Callbacks are delivered on the main looper, the same thread that most state changes
            // here are posted to.
            midiManager.registerDeviceCallback(deviceCallback, mainHandler);
        }
    }

    @PluginMethod
    public void getDevices(PluginCall call) {
        // Runs on the main thread, where the device callback changes the device maps.
        mainHandler.post(() -> {
            JSObject result = new JSObject();
            result.put("supported", midiManager != null);
            result.put("bluetoothEnabled", bluetoothEnabled());
            result.put("picoDiagnosticsSupported", true);
            result.put("midiFileExportSupported", true);
            // collectSystemDevices rebuilds systemDevices and also emits deviceFound for each
            // listed device, so a plain query also feeds the event listeners.
            result.put("devices", collectSystemDevices());

            // Connection details are reported only when both an id and an open device exist, with
            // default labels when the name or transport is null.
            if (connectedId != null && openDevice != null) {
                JSObject connected = new JSObject();
                connected.put("id", connectedId);
                connected.put("name", connectedName == null ? "MIDI keyboard" : connectedName);
                connected.put("transport", connectedTransport == null ? "MIDI" : connectedTransport);
                result.put("connected", connected);
            } else {
                result.put("connected", JSONObject.NULL);
            }
            call.resolve(result);
        });
    }

    @PluginMethod
    public void startScan(PluginCall call) {
        if (midiManager == null) {
            call.reject("Bluetooth MIDI needs Android 6 or newer.");
            return;
        }
        // Android 12 and newer need the nearby permissions to scan, and older releases need fine
        // location. A missing grant is requested, and the call resumes in scanPermissionResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && getPermissionState("nearby") != PermissionState.GRANTED) {
            requestPermissionForAlias("nearby", call, "scanPermissionResult");
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && getPermissionState("location") != PermissionState.GRANTED) {
            requestPermissionForAlias("location", call, "scanPermissionResult");
        } else {
            // beginScan is posted so that scanner and the device maps change on the main looper.
            mainHandler.post(() -> beginScan(call));
        }
    }

    @PermissionCallback
    private void scanPermissionResult(PluginCall call) {
        // Rechecks the same alias that startScan requested, chosen by the same API level test.
        String required = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? "nearby" : "location";
        if (getPermissionState(required) != PermissionState.GRANTED) {
            call.reject("Bluetooth permission was not granted.");
            return;
        }
        beginScan(call);
    }

    // Checks the adapter, then its enabled state, then the scanner, each with its own rejection,
    // before any scan state changes.
    private void beginScan(PluginCall call) {
        BluetoothManager manager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null) {
            call.reject("This device has no Bluetooth adapter.");
            return;
        }
        if (!adapter.isEnabled()) {
            call.reject("Turn Bluetooth on, then try Find devices again.");
            return;
        }
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            call.reject("Bluetooth scanning is not available right now.");
            return;
        }

        // stopScanning ends any earlier scan and its timeout, emits scanning false and sets
        // scanner to null, so the scanner must be fetched again on the next line.
        stopScanning();
        scanner = adapter.getBluetoothLeScanner();
        // Bluetooth results start empty for each scan, while the system device list is refreshed
        // and emitted again.
        bluetoothDevices.clear();
        collectSystemDevices();
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(BLE_MIDI_SERVICE)).build();
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        // Only advertisements that carry the BLE_MIDI_SERVICE UUID reach scanCallback; low-latency
        // mode spends more power for quicker discovery in the short scan window.
        scanner.startScan(Collections.singletonList(filter), settings, scanCallback);
        emitScanState(true, null);
        // The scan stops itself after SCAN_MILLIS unless stopScanning removes this runnable first.
        mainHandler.postDelayed(scanTimeout, SCAN_MILLIS);

        JSObject result = new JSObject();
        result.put("scanning", true);
        // Resolves as soon as scanning starts; devices arrive later as deviceFound events.
        call.resolve(result);
    }

    @PluginMethod
    public void stopScan(PluginCall call) {
        mainHandler.post(() -> {
            // stopScanning emits scanning false even when no scan was running.
            stopScanning();
            call.resolve();
        });
    }

    @PluginMethod
    public void connect(PluginCall call) {
        if (midiManager == null) {
            call.reject("This Android device does not support MIDI.");
            return;
        }
        // The connection state is read and changed on the main thread only, where open results
        // and timeouts run.
        mainHandler.post(() -> {
            // A missing id becomes an empty string, which matches no device and ends in the
            // not-available rejection below.
            String id = call.getString("id", "");
            // Connecting to the device that is already open resolves at once without reopening it;
            // for Bluetooth the name falls back to connectedName when the device is not in the
            // cache.
            if (id.equals(connectedId) && openDevice != null) {
                JSObject result = new JSObject();
                result.put("id", id);
                result.put("name", id.startsWith("ble:") ? safeBluetoothName(bluetoothDevices.get(id), connectedName) : midiName(openDevice.getInfo()));
                call.resolve(result);
                return;
            }
            // Only one attempt runs at a time, and the message tells a repeat of the same id apart
            // from a different device.
            if (pendingConnectCall != null) {
                call.reject(id.equals(pendingConnectId)
                    ? "That keyboard is already connecting."
                    : "Another keyboard is still connecting. Wait a moment or disconnect it first.");
                return;
            }

            if (id.startsWith("ble:")) {
                // Below Android 12 hasConnectPermission is always true. A missing grant resumes in
                // connectPermissionResult, which calls connect again.
                if (!hasConnectPermission()) {
                    requestPermissionForAlias("nearby", call, "connectPermissionResult");
                    return;
                }
                BluetoothDevice cached = bluetoothDevices.get(id);
                // A device missing from the scan cache is looked up by the text after the ble:
                // prefix and then cached for later connects.
                BluetoothDevice bluetoothDevice = cached == null ? remoteDevice(id.substring("ble:".length())) : cached;
                if (bluetoothDevice != null && cached == null) bluetoothDevices.put(id, bluetoothDevice);
                if (bluetoothDevice == null) {
                    call.reject("That keyboard is no longer in the scan results. Find devices again.");
                    return;
                }
                // The scan is stopped before the open, which also emits scanning false.
                stopScanning();
                // beginConnect marks the attempt as pending and posts the timeout before the open
                // call, so the attempt number that the callback captures is the current one.
                long attempt = beginConnect(call, id);
                try {
                    // The open result is delivered through mainHandler to finishOpen with the
                    // captured attempt. The name is resolved now and passes no fallback, so it is
                    // the device's own name or the generic label.
                    midiManager.openBluetoothDevice(bluetoothDevice, device -> finishOpen(call, attempt, id, safeBluetoothName(bluetoothDevice, null), device), mainHandler);
                } catch (RuntimeException err) {
                    // failConnect clears the pending state and timeout that beginConnect set, so a
                    // failed start does not block later connects.
                    failConnect(call, attempt, "Android could not start the Bluetooth MIDI connection. Try finding the keyboard again.");
                }
            } else {
                MidiDeviceInfo info = systemDevices.get(id);
                if (info == null) {
                    // A miss refreshes the system list once, in case the device appeared after the
                    // last refresh.
                    collectSystemDevices();
                    info = systemDevices.get(id);
                }
                // Copied into an effectively final local so the lambda can capture it.
                MidiDeviceInfo deviceInfo = info;
                if (deviceInfo == null) {
                    call.reject("That MIDI device is no longer available.");
                    return;
                }
                long attempt = beginConnect(call, id);
                try {
                    midiManager.openDevice(deviceInfo, device -> finishOpen(call, attempt, id, midiName(deviceInfo), device), mainHandler);
                } catch (RuntimeException err) {
                    failConnect(call, attempt, "Android could not start the MIDI connection. Unplug the keyboard and try again.");
                }
            }
        });
    }

    @PermissionCallback
    private void connectPermissionResult(PluginCall call) {
        if (!hasConnectPermission()) {
            call.reject("Bluetooth permission was not granted.");
        } else {
            // connect posts to the main looper again, so every check reruns with the new grant.
            connect(call);
        }
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        // The pending attempt is cancelled first, on the main thread like the open results, so an
        // open that finishes later is closed and not adopted.
        mainHandler.post(() -> {
            cancelPendingConnect("Connection cancelled.");
            // Nothing is emitted when no device was connected, because closeConnectedDevice sends
            // connectionChanged only for a non-null id.
            closeConnectedDevice();
            call.resolve();
        });
    }

    @PluginMethod
    public void readPicoDiagnostics(PluginCall call) {
        mainHandler.post(() -> {
            // The checks run on the main looper, so they see the same connection state as connect
            // and finishOpen.
            if (!hasConnectPermission()) {
                call.reject("Grant Nearby devices permission before reading the Pico log.");
                return;
            }
            if (picoReader != null) {
                call.reject("A Pico log read is already running.");
                return;
            }
            // A read needs a finished Bluetooth connection: no pending attempt, an open device and
            // a ble: id.
            if (pendingConnectCall != null || openDevice == null || connectedId == null || !connectedId.startsWith("ble:")) {
                call.reject("Connect PicoMIDI over Bluetooth first, then read its log.");
                return;
            }
            // A BluetoothDevice for the connected address is fetched for the reader; null means
            // the adapter is missing or off, or the address is invalid.
            BluetoothDevice device = remoteDevice(connectedId.substring("ble:".length()));
            if (device == null) {
                call.reject("The connected Bluetooth device is unavailable.");
                return;
            }
            // The completion clears picoReader first so a new read can start. It then rejects with
            // the reader's error, or resolves with status and events as unsigned byte arrays.
            picoReader = new PicoDiagnosticsReader(mainHandler, (status, events, err) -> {
                picoReader = null;
                if (err != null) { call.reject(err); return; }
                JSObject result = new JSObject();
                result.put("status", unsignedBytes(status));
                result.put("events", unsignedBytes(events));
                try {
                    // App version fields are added when the package lookup succeeds; a
                    // NameNotFoundException just leaves them out.
                    PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
                    result.put("nativeBuild", info.versionCode);
                    result.put("nativeVersion", info.versionName);
                } catch (PackageManager.NameNotFoundException ignored) { }
                call.resolve(result);
            });
            picoReader.start(getContext(), device);
        });
    }

    // Converts signed Java bytes to values 0 to 255, so a byte of -1 becomes 255.
    private JSArray unsignedBytes(byte[] bytes) {
        JSArray out = new JSArray();
        for (byte b : bytes) out.put(b & 0xff);
        return out;
    }

    @PluginMethod
    public void savePicoDiagnosticLog(PluginCall call) {
        // Posted so that fileSavePending is read and set on the main looper, as savePracticeMidi
        // does.
        mainHandler.post(() -> savePicoFile(call));
    }

    private void savePicoFile(PluginCall call) {
        String json = call.getString("json");
        // Missing JSON, or JSON longer than 200000 characters, is rejected before parsing.
        if (json == null || json.length() > 200_000) {
            call.reject("Invalid Pico log size.");
            return;
        }
        // Only accept the Cadensa Pico diagnostic log format.
        try {
            // An absent format field fails this comparison, and malformed JSON throws into the
            // catch.
            if (!"cadensa-pico-diagnostics-v1".equals(new JSONObject(json).optString("format"))) {
                call.reject("Not a Cadensa Pico diagnostic log.");
                return;
            }
        } catch (Exception e) { call.reject("Invalid Pico log JSON."); return; }
        // The pending check comes after validation, so bad input is rejected even while a picker
        // is open.
        if (fileSavePending) { call.reject("Finish the current file save first."); return; }
        fileSavePending = true;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/json");
        // The suggested title carries the current epoch milliseconds, so each suggested name
        // differs.
        intent.putExtra(Intent.EXTRA_TITLE, "cadensa-pico-log-" + System.currentTimeMillis() + ".json");
        // The JSON stays in the call's data, and the saved call carries it to picoLogSaved.
        try { startActivityForResult(call, intent, "picoLogSaved"); }
        catch (RuntimeException e) { fileSavePending = false; call.reject("Android could not open the file-save picker."); }
    }

    @ActivityCallback
    private void picoLogSaved(PluginCall call, ActivityResult result) {
        // Cleared first so that a lost or failed result still frees the picker for the next save.
        fileSavePending = false;
        // Without the saved call there is no JSON to write and no caller to answer.
        if (call == null) return;
        Intent data = result.getData();
        JSObject out = new JSObject();
        // A cancelled picker or a missing URI resolves with saved false rather than a rejection.
        if (result.getResultCode() != Activity.RESULT_OK || data == null || data.getData() == null) {
            out.put("saved", false);
            call.resolve(out);
            return;
        }
        // The wt mode opens the chosen document for writing and truncates it, so an existing file
        // is replaced rather than partly overwritten.
        try (OutputStream stream = getContext().getContentResolver().openOutputStream(data.getData(), "wt")) {
            if (stream == null) throw new IOException("No output stream");
            // Reads again the JSON that savePicoFile checked, from the call's data.
            stream.write(call.getString("json", "").getBytes(StandardCharsets.UTF_8));
            out.put("saved", true);
            call.resolve(out);
        } catch (Exception e) {
            call.reject("The file could not be saved. Your log is still stored in Cadensa; try another folder.");
        }
    }

    @PluginMethod
    public void savePracticeMidi(PluginCall call) {
        String base64 = call.getString("base64");
        // 2800000 Base64 characters allow about 2100000 decoded bytes, since every four characters
        // decode to three bytes.
        if (base64 == null || base64.length() > 2_800_000) {
            call.reject("MIDI file is too large to export here.");
            return;
        }
        // Check the MIDI header, stage the bytes in the app cache and keep only
        // the cache file name in the call data.
        final File cacheFile;
        try {
            // Decoding runs before the post to the main looper; malformed Base64 throws
            // IllegalArgumentException, which the catch below handles.
            byte[] midi = Base64.decode(base64, Base64.NO_WRAP);
            // Requires at least 22 bytes and the MThd tag that opens a standard MIDI file.
            if (midi.length < 22 || midi[0] != 'M' || midi[1] != 'T' || midi[2] != 'h' || midi[3] != 'd') {
                call.reject("Not a MIDI performance file.");
                return;
            }
            // The fixed name prefix lets practiceMidiSaved check the stored name and, when the
            // call is lost, find the staged files.
            cacheFile = File.createTempFile("cadensa-midi-", ".mid", getContext().getCacheDir());
            try (OutputStream staged = new FileOutputStream(cacheFile)) {
                staged.write(midi);
            }
            call.getData().remove("base64");
            call.getData().put("cacheFile", cacheFile.getName());
        } catch (Exception preparationError) {
            call.reject("Could not prepare the MIDI file. Your local take is unchanged.");
            return;
        }
        // The temporary file belongs to this call from here on. Every path deletes it: the two
        // rejects below, or practiceMidiSaved in its finally block, or by its prefix when the call
        // is lost.
        mainHandler.post(() -> {
            // A save already in progress rejects this one and deletes its staged file at once.
            if (fileSavePending) {
                cacheFile.delete();
                call.reject("Finish the current file save first.");
                return;
            }
            fileSavePending = true;
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("audio/midi");
            // Every character other than letters, digits, dot, underscore and hyphen becomes a
            // hyphen; for example, my take 1 becomes my-take-1, then my-take-1.mid.
            String requested = call.getString("name", "cadensa-take.mid").replaceAll("[^a-zA-Z0-9._-]", "-");
            intent.putExtra(Intent.EXTRA_TITLE, requested.endsWith(".mid") ? requested : requested + ".mid");
            try { startActivityForResult(call, intent, "practiceMidiSaved"); }
            catch (RuntimeException err) {
                fileSavePending = false;
                cacheFile.delete();
                call.reject("Android could not open the MIDI file-save picker.");
            }
        });
    }

    @ActivityCallback
    private void practiceMidiSaved(PluginCall call, ActivityResult result) {
        // Declared outside the try so the finally block can delete whichever staged file was
        // resolved.
        File source = null;
        try {
            // Cleared before any return, so every path frees the picker.
            fileSavePending = false;
            if (call == null) {
                // The call and its file name are lost, so the staged files are found by their prefix.
                File[] staged = getContext().getCacheDir().listFiles((dir, name) -> name.startsWith("cadensa-midi-"));
                if (staged != null) for (File file : staged) file.delete();
                return;
            }
            String cacheName = call.getString("cacheFile", "");
            // Only a bare file name with the staging prefix is accepted, which keeps the path
            // inside the cache directory; a name that holds a slash or backslash is rejected.
            if (!cacheName.startsWith("cadensa-midi-") || cacheName.contains("/") || cacheName.contains("\\")) {
                call.reject("The temporary MIDI file is unavailable. Export your local take again.");
                return;
            }
            source = new File(getContext().getCacheDir(), cacheName);
            Intent data = result.getData();
            JSObject out = new JSObject();
            // A cancelled picker resolves with saved false, and the finally block still deletes
            // the staged file.
            if (result.getResultCode() != Activity.RESULT_OK || data == null || data.getData() == null) {
                out.put("saved", false);
                call.resolve(out);
                return;
            }
            // Copies the staged file into the chosen document in 8 KB chunks, with the document
            // truncated by wt; both streams close before the result is sent.
            try (FileInputStream stream = new FileInputStream(source);
                 OutputStream output = getContext().getContentResolver().openOutputStream(data.getData(), "wt")) {
                if (output == null) throw new IOException("No output stream");
                byte[] buffer = new byte[8192];
                int read;
                while ((read = stream.read(buffer)) != -1) output.write(buffer, 0, read);
            } catch (Exception ioError) {
                // The return still runs the finally block, so the staged file is removed on
                // failure too.
                call.reject("Could not save the MIDI file. Your local take is unchanged.");
                return;
            }
            out.put("saved", true);
            call.resolve(out);
        } finally {
            if (source != null) source.delete();
        }
    }

    // Starts a new attempt: the counter rises, the call and id are recorded, and a timeout is
    // posted. The returned number is captured by the open callback and compared in finishOpen and
    // failConnect.
    private long beginConnect(PluginCall call, String id) {
        long attempt = ++connectionAttempt;
        pendingConnectCall = call;
        pendingConnectId = id;
        connectTimeout = () -> {
            // A timeout that outlived its attempt does nothing. Otherwise it clears the pending
            // state and raises the counter, so a later open result for this attempt is closed in
            // finishOpen.
            if (attempt != connectionAttempt || pendingConnectCall != call) return;
            pendingConnectCall = null;
            pendingConnectId = null;
            connectTimeout = null;
            connectionAttempt++;
            call.reject("The keyboard did not finish connecting. Keep it awake, then try again.");
        };
        mainHandler.postDelayed(connectTimeout, CONNECT_MILLIS);
        return attempt;
    }

    private void finishOpen(PluginCall call, long attempt, String id, String name, MidiDevice device) {
        // A result for a timed-out, failed or cancelled attempt, or for a call that was replaced,
        // is closed at once so the device is not left open.
        if (attempt != connectionAttempt || pendingConnectCall != call) {
            closeDeviceQuietly(device);
            return;
        }
        // The pending state and timeout are cleared first, so the rejections further down do not
        // block new connects.
        clearPendingConnect();
        if (device == null) {
            call.reject("Android could not open this MIDI keyboard. Make sure it is awake and not connected to another device.");
            return;
        }
        // Closes any earlier connection, which also sends a disconnected event for its id, before
        // the new device is adopted.
        closeConnectedDevice();
        openDevice = device;
        MidiDeviceInfo info = device.getInfo();
        try {
            // Each output port is opened and wired to receiver, and a port that returns null is
            // skipped.
            for (int port = 0; port < info.getOutputPortCount(); port++) {
                MidiOutputPort output = device.openOutputPort(port);
                if (output == null) continue;
                output.connect(receiver);
                outputPorts.add(output);
            }
        } catch (RuntimeException err) {
            // connectedId is still null at this point, so this close sends no connectionChanged
            // event.
            closeConnectedDevice();
            call.reject("The keyboard connected, but Android could not open its MIDI output. Wake it and try again.");
            return;
        }
        // A device that exposes no usable output is closed and rejected.
        if (outputPorts.isEmpty()) {
            closeConnectedDevice();
            call.reject("The device connected but did not expose a MIDI output.");
            return;
        }
        connectedId = id;
        connectedName = name;
        // Bluetooth ids report Bluetooth directly; other devices map their MidiDeviceInfo type.
        connectedTransport = id.startsWith("ble:") ? "Bluetooth" : transportName(info);
        // The screen stays on until closeConnectedDevice turns the flag off.
        setKeepScreenOn(true);

        JSObject connectEvent = new JSObject();
        connectEvent.put("connected", true);
        connectEvent.put("id", id);
        connectEvent.put("name", name);
        notifyListeners("connectionChanged", connectEvent);

        JSObject result = new JSObject();
        result.put("id", id);
        result.put("name", name);
        call.resolve(result);
    }

    // Rebuilds systemDevices from MidiManager with the same filter as onDeviceAdded and emits
    // deviceFound for each entry. Without MidiManager the map stays empty and an empty array is
    // returned.
    private JSArray collectSystemDevices() {
        JSArray devices = new JSArray();
        systemDevices.clear();
        if (midiManager == null) return devices;
        for (MidiDeviceInfo info : midiManager.getDevices()) {
            if (info.getOutputPortCount() < 1 || info.getType() == MidiDeviceInfo.TYPE_BLUETOOTH) continue;
            String id = "midi:" + info.getId();
            systemDevices.put(id, info);
            JSObject device = deviceObject(id, midiName(info), transportName(info), id.equals(connectedId));
            devices.put(device);
            notifyListeners("deviceFound", device);
        }
        return devices;
    }

    // The same shape is used for deviceFound events and for the getDevices list.
    private JSObject deviceObject(String id, String name, String transport, boolean connected) {
        JSObject value = new JSObject();
        value.put("id", id);
        value.put("name", name);
        value.put("transport", transport);
        value.put("connected", connected);
        return value;
    }

    private void emitDevice(String id, String name, String transport, boolean connected) {
        notifyListeners("deviceFound", deviceObject(id, name, transport, connected));
    }

    // The error key is present only for a failure.
    private void emitScanState(boolean scanning, String error) {
        JSObject event = new JSObject();
        event.put("scanning", scanning);
        if (error != null) event.put("error", error);
        notifyListeners("scanStateChanged", event);
    }

    // Compares platform device ids, so a different MidiDeviceInfo object for the same device still
    // matches.
    private boolean isOpenDevice(MidiDeviceInfo info) {
        return openDevice != null && openDevice.getInfo().getId() == info.getId();
    }

    // Removes the posted timeout and clears the pending call and id without touching the counter;
    // failConnect and cancelPendingConnect raise the counter themselves.
    private void clearPendingConnect() {
        if (connectTimeout != null) mainHandler.removeCallbacks(connectTimeout);
        connectTimeout = null;
        pendingConnectCall = null;
        pendingConnectId = null;
    }

    // Rejects only while this attempt is still current, so an attempt that already finished or
    // timed out is not answered twice.
    private void failConnect(PluginCall call, long attempt, String message) {
        if (attempt != connectionAttempt || pendingConnectCall != call) return;
        connectionAttempt++;
        clearPendingConnect();
        call.reject(message);
    }

    // Raising the counter before clearing makes any open result still on its way stale, so
    // finishOpen closes that device instead of adopting it.
    private void cancelPendingConnect(String message) {
        PluginCall pending = pendingConnectCall;
        if (pending == null) return;
        connectionAttempt++;
        clearPendingConnect();
        pending.reject(message);
    }

    // Used for devices that are being discarded, so close errors are ignored.
    private void closeDeviceQuietly(MidiDevice device) {
        if (device == null) return;
        try { device.close(); } catch (IOException ignored) { }
    }

    private void stopScanning() {
        mainHandler.removeCallbacks(scanTimeout);
        // stopScan needs the scan permission on newer Android, so the call is skipped without it,
        // and runtime errors from it are ignored.
        if (scanner != null && hasScanPermission()) {
            try { scanner.stopScan(scanCallback); } catch (RuntimeException ignored) { }
        }
        // scanner is always cleared and scanning false is always emitted, even if no scan was
        // running.
        scanner = null;
        emitScanState(false, null);
    }

    private void closeConnectedDevice() {
        // A running diagnostics read is cancelled first, because readPicoDiagnostics only runs on
        // an open Bluetooth connection.
        PicoDiagnosticsReader reader = picoReader;
        if (reader != null) reader.cancel();
        // The id is kept so that the disconnected event can name the device after the fields are
        // cleared.
        String closedId = connectedId;
        connectedId = null;
        connectedName = null;
        connectedTransport = null;
        setKeepScreenOn(false);
        // Each port is disconnected from receiver before it closes; an IOException on one port
        // skips that port's remaining step but not the other ports.
        for (MidiOutputPort output : outputPorts) {
            try {
                output.disconnect(receiver);
                output.close();
            } catch (IOException ignored) { }
        }
        outputPorts.clear();
        if (openDevice != null) {
            try { openDevice.close(); } catch (IOException ignored) { }
            openDevice = null;
        }
        if (closedId != null) {
            JSObject event = new JSObject();
            event.put("connected", false);
            event.put("id", closedId);
            notifyListeners("connectionChanged", event);
        }
    }

    // Keeps the screen awake while a keyboard is connected.
    private void setKeepScreenOn(boolean enabled) {
        if (getActivity() == null) return;
        // Window flags are changed on the UI thread, and the activity is checked again inside
        // because it may be gone by the time the runnable runs.
        getActivity().runOnUiThread(() -> {
            if (getActivity() == null || getActivity().getWindow() == null) return;
            if (enabled) getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
    }

    private BluetoothDevice remoteDevice(String address) {
        BluetoothManager manager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // checkBluetoothAddress accepts only the upper-case, colon-separated form. A missing
        // adapter, an adapter that is off, a bad address or a permission error all return null, so
        // callers handle only null.
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return null;
        }
        try {
            if (!adapter.isEnabled()) {
                return null;
            }
            return adapter.getRemoteDevice(address);
        } catch (IllegalArgumentException | SecurityException err) {
            return null;
        }
    }

    private boolean bluetoothEnabled() {
        BluetoothManager manager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // A SecurityException from the adapter counts as Bluetooth being off.
        try { return adapter != null && adapter.isEnabled(); } catch (SecurityException err) { return false; }
    }

    private boolean hasScanPermission() {
        // Uses the same permission that startScan requests for the running API level.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Manifest.permission.BLUETOOTH_SCAN : Manifest.permission.ACCESS_FINE_LOCATION;
        return ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasConnectPermission() {
        // Before Android 12 there is no runtime connect permission, so the result is true there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
            || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    // Picks the device's own name when connect permission allows reading it, then a non-blank
    // fallback, then a generic label. For example, a null device with a blank fallback gives
    // Bluetooth MIDI keyboard.
    private String safeBluetoothName(BluetoothDevice device, String fallback) {
        if (device == null) return fallback == null || fallback.trim().isEmpty() ? "Bluetooth MIDI keyboard" : fallback;
        if (hasConnectPermission()) {
            try {
                String deviceName = device.getName();
                if (deviceName != null && !deviceName.trim().isEmpty()) return deviceName;
            } catch (SecurityException ignored) { }
        }
        return fallback == null || fallback.trim().isEmpty() ? "Bluetooth MIDI keyboard" : fallback;
    }

    private String midiName(MidiDeviceInfo info) {
        Bundle properties = info.getProperties();
        // Tries the name, product and manufacturer properties in that order and returns the first
        // non-blank value.
        for (String key : new String[] { MidiDeviceInfo.PROPERTY_NAME, MidiDeviceInfo.PROPERTY_PRODUCT, MidiDeviceInfo.PROPERTY_MANUFACTURER }) {
            String value = properties.getString(key);
            if (value != null && !value.trim().isEmpty()) return value;
        }
        return "MIDI keyboard";
    }

    private String transportName(MidiDeviceInfo info) {
        if (info.getType() == MidiDeviceInfo.TYPE_BLUETOOTH) return "Bluetooth";
        if (info.getType() == MidiDeviceInfo.TYPE_USB) return "USB";
        // Types other than Bluetooth and USB get the generic MIDI label.
        return "MIDI";
    }

    @Override
    protected void handleOnDestroy() {
        // The callback is removed first, so device additions and removals are no longer delivered
        // during teardown.
        if (midiManager != null) midiManager.unregisterDeviceCallback(deviceCallback);
        // A pending connect is rejected and its attempt made stale, so a late open result is
        // closed rather than adopted.
        cancelPendingConnect("App closed while the keyboard was connecting.");
        stopScanning();
        closeConnectedDevice();
    }
}
