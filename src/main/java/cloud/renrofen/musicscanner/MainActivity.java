/*
 * Starts the Capacitor bridge activity with the Bluetooth MIDI plugin registered.
 */
package cloud.renrofen.musicscanner;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Registered before super.onCreate so the bridge built there includes the plugin.
    registerPlugin(BluetoothMidiPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
