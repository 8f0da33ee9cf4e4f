/*
 * Runs the app once and prints what happens instead of asserting: it grants the Bluetooth
 * permission, plugs in a display, a USB printer and a USB scale, then posts each line of the file
 * named by the requests property and prints each request with its reply. Before each request it
 * pairs a fresh Bluetooth socket and refills both scales, and it marks a newly opened customer
 * screen as loaded. At the end it prints what each device received and what the customer screen
 * last showed.
 */
package space.welnovan.pos;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothSocket;
import android.hardware.usb.UsbConstants;
import android.webkit.WebView;

import host.ShadowUsb;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** The README's start, not a test: the README says what it does. */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
  @Test
  public void start() throws Exception {
    // This CR LF ended line is what both scales answer to every request; the scale property
    // replaces the default.
    byte[] weight = (System.getProperty("scale", "ST,GS,+0001.250kg") + "\r\n").getBytes();
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    App.plugDisplay();
    App app = new App();
    app.plugUsb("/dev/bus/usb/001/002", "USB printer", UsbConstants.USB_CLASS_PRINTER, true);
    app.plugUsb("/dev/bus/usb/001/003", "USB scale", UsbConstants.USB_CLASS_CDC_DATA, true);
    ByteArrayOutputStream bluetooth = new ByteArrayOutputStream();
    WebView loaded = null;
    for (String line : Files.readAllLines(Paths.get(System.getProperty("requests")))) {
      // The shadow's one Bluetooth socket stays closed once closed: each request gets a fresh one.
      ShadowBluetoothDevice.reset();
      BluetoothSocket socket = App.pairBluetooth();
      // Both scales get the weight again before each request, since a read consumes it.
      shadowOf(socket).getInputStreamFeeder().write(weight);
      ShadowUsb.ANSWERS.put("/dev/bus/usb/001/003", new ByteArrayInputStream(weight));
      System.out.println("> " + line);
      app.post(System.getProperty("origin", App.ORIGIN), true, line);
      System.out.println("< " + app.reply(new JSONObject(line).getInt("id")));
      // Only a newly opened screen is marked finished, once, so held display updates reach it.
      if (App.showing() && App.screen() != loaded) {
        // A new customer screen's page loads, as in a real WebView.
        loaded = App.screen();
        shadowOf(loaded).getWebViewClient().onPageFinished(loaded, null);
      }
      InputStream sink = shadowOf(socket).getOutputStreamSink();
      // Only this request's bytes are drained, and they are appended to one stream so all
      // Bluetooth output prints together.
      bluetooth.write(sink.readNBytes(sink.available()));
    }
    ShadowUsb.SENT.forEach((device, sent) -> System.out.println(device + " received: " + escape(sent.toByteArray())));
    System.out.println(App.BLUETOOTH + " received: " + escape(bluetooth.toByteArray()));
    if (loaded != null) {
      System.out.println("Customer screen " + (App.showing() ? "shows " : "closed; it showed ")
          + shadowOf(loaded).getLastLoadedUrl() + ", last script: " + shadowOf(loaded).getLastEvaluatedJavascript());
    }
  }

  /** Printable ASCII as it is, other bytes (ESC/POS commands) as \xNN. */
  private static String escape(byte[] bytes) {
    StringBuilder text = new StringBuilder();
    // Bytes from 0x20 to 0x7e print as characters; ESC prints as \x1b, and a negative byte such as
    // -1 prints as \xff.
    for (byte b : bytes) text.append(b >= 0x20 && b < 0x7f ? "" + (char) b : String.format("\\x%02x", b));
    return text.toString();
  }
}
