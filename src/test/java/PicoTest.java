/*
 * Robolectric tests for reading the PicoMIDI diagnostic log over Bluetooth with
 * readPicoDiagnostics. Before each test the page is opened, the stub adapter is turned on and both
 * Nearby permissions are granted, so connect succeeds as soon as the keyboard is in range. A Pico
 * keyboard keeps a status snapshot and serves its captured log in pages. The tests check the
 * status and events arrays returned, the refusals, and what happens when a read overlaps with a
 * second read, new playing or a disconnect. Where a test must act while a read is still running,
 * it sends the raw READ request with page.send and steps the loopers itself.
 */
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.startsWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PicoTest {
  /**
   * pico:true gives the Bluetooth keyboard the Pico diagnostic service along with BLE-MIDI.
   */
  private static final String PICO = "{stub:'ble',address:'C0:FF:EE:00:00:01',name:'PicoMIDI',pico:true}";
  /**
   * The raw request form of readPicoDiagnostics, used with page.send when a test must act before
   * the read finishes.
   */
  private static final String READ = "{pluginId:'BluetoothMidi',methodName:'readPicoDiagnostics',options:{}}";
  private final WebPage page = new WebPage();

  @Before
  public void start() throws Exception {
    page.open();
    page.line("{stub:'bluetooth',on:true}");
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
  }

  @After
  public void close() {
    page.close();
  }

  /**
   * Brings the keyboard in range first, so the connect that follows opens it at once.
   */
  private void connect(String keyboard) throws Exception {
    page.line(keyboard);
    page.call("connect", "{id:'ble:C0:FF:EE:00:00:01'}");
  }

  private void play(int messages) throws Exception {
    // Message i plays note i % 128 so every note number stays in 0 to 127. For example, message 99
    // plays note 99.
    for (int i = 0; i < messages; i++) page.line("{stub:'play',data:[144," + (i % 128) + ",100]}");
  }

  private String read() throws Exception {
    return String.join("\n", page.call("readPicoDiagnostics", "{}"));
  }

  /** Runs the app's background loopers, and then one task of the main looper. */
  private void runMainTask() {
    WebPage.idleBackground();
    shadowOf(Looper.getMainLooper()).runOneTask();
  }

  @Test
  public void readsThePicoLogInPages() throws Exception {
    connect(PICO);
    play(100);
    JSONObject data = new JSONObject(page.call("readPicoDiagnostics", "{}").get(0)).getJSONObject("data");
    // From Pico.snapshot: "PMDG" gives the ASCII values 80,77,68,71, then the little-endian shorts
    // 1 (giving 1,0) and 304 (giving 48,1).
    assertThat(data.getJSONArray("status").toString(), startsWith("[80,77,68,71,1,0,48,1,"));
    assertEquals(304, data.getJSONArray("status").length());
    JSONArray events = data.getJSONArray("events");
    // 100 records of 24 bytes give 2400 bytes. That is 6 full pages of 384 bytes (2304) plus 96.
    assertEquals(2400, events.length());
    // The last of 7 pages is 96 bytes; its last record holds the 100th message: 3 bytes, note 99.
    assertEquals("3,144,99,100", String.join(",", events.getString(2384), events.getString(2385),
        events.getString(2386), events.getString(2387)));
    assertEquals(1, data.getInt("nativeBuild"));
    assertEquals("1.0", data.getString("nativeVersion"));
  }

  @Test
  public void aPicoThatPlayedNothingHasNoPages() throws Exception {
    connect(PICO);
    // With no records the snapshot reports 0 pages, so nothing is downloaded.
    assertThat(read(), containsString("\"events\":[]"));
  }

  @Test
  public void readsAreRefusedWithoutABluetoothPicoConnection() throws Exception {
    // There is no connection yet.
    assertThat(read(), containsString("Connect PicoMIDI over Bluetooth first, then read its log."));
    page.line("{stub:'usb',id:7,name:'Stage 88'}");
    page.call("connect", "{id:'midi:7'}");
    // A USB connection does not count.
    assertThat(read(), containsString("Connect PicoMIDI over Bluetooth first, then read its log."));
    // The Bluetooth keyboard is not in range, so this connect stays pending and the read is still
    // refused.
    page.call("connect", "{id:'ble:C0:FF:EE:00:00:01'}");
    assertThat(read(), containsString("Connect PicoMIDI over Bluetooth first, then read its log."));
    // A plain BLE keyboard arriving completes the pending connect, but it has no diagnostic
    // service.
    page.line("{stub:'ble',address:'C0:FF:EE:00:00:01',name:'Plain BLE'}");
    assertThat(read(), containsString("This keyboard does not expose Pico diagnostics."));
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    // The permission check is reached only once a Bluetooth connection exists.
    assertThat(read(), containsString("Grant Nearby devices permission before reading the Pico log."));
  }

  @Test
  public void aSecondReadIsRefusedWhileOneRuns() throws Exception {
    connect(PICO);
    page.send(READ);
    // The first read is still running when the second call arrives. Its output holds both the
    // refusal and the first read's result with its status.
    String out = read();
    assertThat(out, containsString("A Pico log read is already running."));
    assertThat(out, containsString("\"status\":[80,77,68,71"));
  }

  @Test
  public void aLogThatChangesDuringTheDownloadIsRefused() throws Exception {
    connect(PICO);
    play(40);
    Pico pico = page.midi.present.get(0).pico;
    page.send(READ);
    while (pico.events.getValue() == null) runMainTask();
    // One more message changes the status snapshot mid-download, because Pico.record rewrites it
    // on every message.
    page.send("{stub:'play',data:[144,60,100]}");
    assertThat(String.join("\n", page.replies()), containsString("Pico snapshot changed during download."));
  }

  @Test
  public void aDisconnectDuringTheReadCancelsIt() throws Exception {
    connect(PICO);
    play(40);
    page.send(READ);
    BluetoothDevice pico = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:01");
    while (shadowOf(pico).getBluetoothGatts().isEmpty()) runMainTask();
    assertThat(String.join("\n", page.call("disconnect", "{}")),
        containsString("Pico log read cancelled because the MIDI connection changed."));
  }
}
