/*
 * Robolectric tests for the app's startup. The first test opens a WebPage and checks that the
 * activity's bridge holds the BluetoothMidi plugin. It then checks that a getDevices call from the
 * page returns a success reply. The second test passes framework objects (an Intent, a
 * Configuration, the application) through the static methods of
 * BitmapKt$$ExternalSyntheticApiModelOutline0 and checks the results.
 */
import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertThrows;

import android.content.Intent;
import android.content.res.Configuration;
import androidx.core.graphics.BitmapKt$$ExternalSyntheticApiModelOutline0;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  @Test
  public void startBuildsTheBridgeWithThePluginThatAnswersThePage() throws Exception {
    WebPage page = new WebPage().open();
    assertNotNull(page.app.get().getBridge().getPlugin("BluetoothMidi"));
    String reply = String.join("\n", page.call("getDevices", "{}"));
    assertThat(reply, containsString("\"success\":true"));
    // Bluetooth reads as off because nothing here turns the stub adapter on. The other tests do
    // that with a {stub:'bluetooth',on:true} line.
    assertThat(reply, containsString("\"supported\":true,\"bluetoothEnabled\":false"));
    // No keyboard has been plugged in or brought in range, so the list is empty and connected is
    // null.
    assertThat(reply, containsString("\"devices\":[],\"connected\":null"));
    page.close();
  }

  @Test
  public void kotlinHelpersCallTheFramework() {
    Intent intent = new Intent("work");
    assertSame(intent, BitmapKt$$ExternalSyntheticApiModelOutline0.m(intent).getIntent());
    Configuration config = new Configuration();
    BitmapKt$$ExternalSyntheticApiModelOutline0.m(config, Configuration.COLOR_MODE_HDR_YES);
    assertEquals(Configuration.COLOR_MODE_HDR_YES, config.colorMode);
    assertNull(BitmapKt$$ExternalSyntheticApiModelOutline0.m((Object) null));
    assertThrows(ClassCastException.class, () -> BitmapKt$$ExternalSyntheticApiModelOutline0.m((Object) "text"));
    assertEquals("id", BitmapKt$$ExternalSyntheticApiModelOutline0.m(RuntimeEnvironment.getApplication(), "id")
        .setShortLabel("label").build().getId());
  }
}
