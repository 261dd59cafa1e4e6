/*
 * Robolectric tests for how the BluetoothMidi plugin finds, connects and listens to keyboards,
 * driven through a WebPage. Before each test the page is opened, listeners are added for four
 * event names, and a wired keyboard "Stage 88" with id 7 is plugged in. That keyboard is kept in
 * stage so tests can check its open count. Tests feed stub lines through run, which can turn
 * Bluetooth on, bring a keyboard in range, answer the permission prompt, let time pass or play
 * bytes. They call plugin methods through call and match the JSON text of the results and events
 * that come back.
 */
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.WindowManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyboardsTest {
  /**
   * The plugin's id for a Bluetooth keyboard is "ble:" followed by its address, the same address
   * that IN_RANGE uses.
   */
  private static final String BLE = "ble:C0:FF:EE:00:00:01";
  /**
   * Feeding this line brings the Bluetooth keyboard into range. If a Bluetooth connect for that
   * address is already waiting, it also completes that connect, as the switching test shows.
   */
  private static final String IN_RANGE = "{stub:'ble',address:'C0:FF:EE:00:00:01',name:'PicoMIDI'}";
  /**
   * JUnit makes a new test instance for every test, so each test gets its own WebPage.
   */
  private final WebPage page = new WebPage();
  /**
   * The wired keyboard plugged in by start. Its opened count falls back to 0 once every handle the
   * plugin held on it is closed.
   */
  private Keyboard stage;

  @Before
  public void start() throws Exception {
    page.open();
    // These are the event names whose payloads the tests match: deviceFound entries,
    // {"connected":...} changes, note data and {"scanning":...}.
    for (String event : new String[] {"deviceFound", "connectionChanged", "midiMessage", "scanStateChanged"}) {
      page.call("addListener", "{eventName:'" + event + "'}");
    }
    page.line("{stub:'usb',id:7,name:'Stage 88'}");
    // Index 0 is Stage 88 because it is the first keyboard plugged in, and MidiService.present
    // keeps keyboards in the order they arrive.
    stage = page.midi.present.get(0);
  }

  @After
  public void close() {
    page.close();
  }

  /**
   * Each line's output is joined and then ended with a newline, so a line that produced nothing
   * still adds "\n". That is why silent steps are checked against exactly "\n".
   */
  private String run(String... lines) throws Exception {
    StringBuilder out = new StringBuilder();
    for (String line : lines) out.append(String.join("\n", page.line(line))).append('\n');
    return out.toString();
  }

  /**
   * An empty string means nothing came back yet, for example while a call waits on the permission
   * prompt. Otherwise the method's result and any events it caused are joined with newlines.
   */
  private String call(String method, String options) throws Exception {
    return String.join("\n", page.call(method, options));
  }

  /**
   * Granting both Nearby permissions up front lets scan and connect go ahead without the prompt
   * that the permission stub line answers.
   */
  private void grant() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
  }

  /**
   * Reads the keep-screen-on bit from the activity window's flags.
   */
  private boolean screenKeptOn() {
    return (page.app.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
  }

  @Test
  public void getDevicesListsWiredKeyboardsWithOutputsAndTheConnectedOne() throws Exception {
    grant();
    // "Silent" has no output ports, and the expected list below leaves it out, so only keyboards
    // with outputs are listed.
    run("{stub:'usb',id:8,name:'Silent',outputs:0}", "{stub:'bluetooth',on:true}", IN_RANGE);
    call("connect", "{id:'" + BLE + "'}");
    // The connected Bluetooth keyboard appears only under connected. The devices array holds just
    // Stage 88.
    assertThat(call("getDevices", "{}"), containsString("\"supported\":true,\"bluetoothEnabled\":true,"
        + "\"picoDiagnosticsSupported\":true,\"midiFileExportSupported\":true,"
        + "\"devices\":[{\"id\":\"midi:7\",\"name\":\"Stage 88\",\"transport\":\"USB\",\"connected\":false}],"
        + "\"connected\":{\"id\":\"" + BLE + "\",\"name\":\"PicoMIDI\",\"transport\":\"Bluetooth\"}"));
  }

  @Test
  public void scanAsksForNearbyPermissionListsKeyboardsAndStopsAfter12Seconds() throws Exception {
    run("{stub:'bluetooth',on:true}", IN_RANGE);
    // Without permission the call returns nothing at first. Its result and the found devices
    // arrive when the prompt is answered.
    assertEquals("", call("startScan", "{}"));
    String found = run("{stub:'permission',grant:true}");
    assertThat(found, containsString("{\"id\":\"midi:7\",\"name\":\"Stage 88\",\"transport\":\"USB\",\"connected\":false}"));
    assertThat(found, containsString("{\"id\":\"" + BLE + "\",\"name\":\"PicoMIDI\",\"transport\":\"Bluetooth\",\"connected\":false}"));
    assertThat(found, containsString("\"methodName\":\"startScan\",\"success\":true,\"data\":{\"scanning\":true}"));
    // After 11.9 seconds there is still no scan change. Another 0.2 seconds passes the 12-second
    // limit, which brings {"scanning":false}.
    assertThat(run("{stub:'wait',seconds:11.9}"), not(containsString("scanning")));
    assertThat(run("{stub:'wait',seconds:0.2}"), containsString("{\"scanning\":false}"));
    assertTrue(page.scanner.getActiveScans().isEmpty());
  }

  @Test
  public void scanIsRefusedWithoutPermissionOrWithBluetoothOff() throws Exception {
    call("startScan", "{}");
    // The scan waits on the prompt, and denying it turns into this error.
    assertThat(run("{stub:'permission',grant:false}"), containsString("Bluetooth permission was not granted."));
    grant();
    // With permission granted but the stub adapter still off, the refusal comes back at once.
    assertThat(call("startScan", "{}"), containsString("Turn Bluetooth on, then try Find devices again."));
  }

  @Test
  public void connectOpensTheKeyboardKeepsTheScreenOnAndResolvesTheSameIdAtOnce() throws Exception {
    // A first connect gives both a {"connected":true} event and the method result.
    String out = call("connect", "{id:'midi:7'}");
    assertThat(out, containsString("{\"connected\":true,\"id\":\"midi:7\",\"name\":\"Stage 88\"}"));
    assertThat(out, containsString("\"methodName\":\"connect\",\"success\":true,\"data\":{\"id\":\"midi:7\",\"name\":\"Stage 88\"}"));
    assertTrue(screenKeptOn());
    // Connecting again to the id already connected resolves from the current connection. It sends
    // no event and opens nothing more, so stage.opened stays 1.
    out = call("connect", "{id:'midi:7'}");
    assertThat(out, not(containsString("connected")));
    assertThat(out, containsString("\"data\":{\"id\":\"midi:7\",\"name\":\"Stage 88\"}"));
    assertEquals(1, stage.opened);
    // Id 99 was never plugged in, so it is refused.
    assertThat(call("connect", "{id:'midi:99'}"), containsString("That MIDI device is no longer available."));
  }

  @Test
  public void switchingKeyboardsClosesTheOldOneOnlyAfterTheNewOneOpened() throws Exception {
    call("connect", "{id:'midi:7'}");
    run("{stub:'bluetooth',on:true}");
    // Permission is not granted yet, so the connect waits on the prompt.
    assertEquals("", call("connect", "{id:'" + BLE + "'}"));
    // Granting permission does not connect yet, because the keyboard is not in range.
    assertThat(run("{stub:'permission',grant:true}"), not(containsString("connected")));
    // While that connect is pending, a repeat for the same id and a connect to another id are both
    // refused.
    assertThat(call("connect", "{id:'" + BLE + "'}"), containsString("That keyboard is already connecting."));
    assertThat(call("connect", "{id:'midi:8'}"), containsString("Another keyboard is still connecting."));
    // Bringing the keyboard in range completes the connect. Stage 88's disconnect event must
    // appear in the output before the Bluetooth keyboard's connected event.
    String out = run(IN_RANGE);
    int closed = out.indexOf("{\"connected\":false,\"id\":\"midi:7\"}");
    assertTrue(out, closed >= 0 && closed < out.indexOf("{\"connected\":true,\"id\":\"" + BLE + "\",\"name\":\"PicoMIDI\"}"));
    // Stage 88's handle was closed, so nothing holds it open any more.
    assertEquals(0, stage.opened);
  }

  @Test
  public void aKeyboardThatNeverOpensIsRefusedAfter20SecondsAndItsLateOpenIsClosed() throws Exception {
    grant();
    run("{stub:'bluetooth',on:true}");
    call("connect", "{id:'" + BLE + "'}");
    // After 19.9 seconds run returns only its own newline, so nothing has happened yet. Another
    // 0.2 seconds passes the 20-second limit.
    assertEquals("\n", run("{stub:'wait',seconds:19.9}"));
    assertThat(run("{stub:'wait',seconds:0.2}"), containsString("The keyboard did not finish connecting."));
    // The keyboard arrives in range after the refusal. Its late open produces no connected event.
    assertThat(run(IN_RANGE), not(containsString("connected")));
    // Index 1 is the Bluetooth keyboard, added after Stage 88. An opened count of 0 means its late
    // handle was closed.
    assertEquals(0, page.midi.present.get(1).opened);
    assertThat(call("getDevices", "{}"), containsString("\"connected\":null"));
  }

  @Test
  public void notesArriveWithTheirTimeAndWithoutRealTimeBytes() throws Exception {
    call("connect", "{id:'midi:7'}");
    // Byte 248 is a MIDI real-time byte and is dropped. 2500000 ns divided by 1,000,000 gives
    // timestampMs 2.5.
    assertThat(run("{stub:'play',data:[144,60,100,248],timestampNs:2500000}"),
        containsString("\"data\":{\"data\":[144,60,100],\"timestampMs\":2.5}"));
    // This play line gives no timestampNs, so the event carries data only.
    assertThat(run("{stub:'play',data:[128,60,0]}"), containsString("\"data\":{\"data\":[128,60,0]}"));
    // A message made only of real-time bytes yields no event at all.
    assertEquals("\n", run("{stub:'play',data:[248,250,253]}"));
  }

  @Test
  public void disconnectLetsTheKeyboardGoAndCancelsAPendingConnect() throws Exception {
    call("connect", "{id:'midi:7'}");
    // Disconnect sends the disconnected event, releases the handle, clears the keep-screen-on flag
    // and stops delivering notes.
    String out = call("disconnect", "{}");
    assertThat(out, containsString("{\"connected\":false,\"id\":\"midi:7\"}"));
    assertThat(out, containsString("\"methodName\":\"disconnect\",\"success\":true"));
    assertEquals(0, stage.opened);
    assertFalse(screenKeptOn());
    assertEquals("\n", run("{stub:'play',data:[144,60,100]}"));
    grant();
    run("{stub:'bluetooth',on:true}");
    // Bluetooth is on and permission is granted, but the keyboard is not in range, so this connect
    // stays pending. The disconnect call's output then carries that connect's "Connection
    // cancelled." refusal.
    call("connect", "{id:'" + BLE + "'}");
    assertThat(call("disconnect", "{}"), containsString("Connection cancelled."));
  }

  @Test
  public void aKeyboardPluggedInIsFoundAndTheConnectedOnePulledOutIsDisconnected() throws Exception {
    // Plugging in a wired keyboard after start is reported as a found device.
    assertThat(run("{stub:'usb',id:9,name:'Travel 25'}"),
        containsString("{\"id\":\"midi:9\",\"name\":\"Travel 25\",\"transport\":\"USB\",\"connected\":false}"));
    call("connect", "{id:'midi:9'}");
    // Unplugging the connected keyboard sends a disconnected event for its id.
    assertThat(run("{stub:'unplug',id:9}"), containsString("{\"connected\":false,\"id\":\"midi:9\"}"));
  }

  @Test
  public void closingTheAppRefusesAPendingConnectStopsTheScanAndLetsTheKeyboardGo() throws Exception {
    grant();
    call("connect", "{id:'midi:7'}");
    run("{stub:'bluetooth',on:true}");
    call("connect", "{id:'" + BLE + "'}");
    call("startScan", "{}");
    // close returns everything sent while the page shuts down: the pending connect's refusal, the
    // scan stop and Stage 88's disconnect.
    String out = String.join("\n", page.close());
    assertThat(out, containsString("App closed while the keyboard was connecting."));
    assertThat(out, containsString("{\"scanning\":false}"));
    assertThat(out, containsString("{\"connected\":false,\"id\":\"midi:7\"}"));
    assertTrue(page.scanner.getActiveScans().isEmpty());
    assertEquals(0, stage.opened);
  }
}
